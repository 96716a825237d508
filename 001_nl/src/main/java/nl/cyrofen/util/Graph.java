package nl.cyrofen.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The Graph class implements a graph data structure.
 */
public class Graph
{

  /** Map containing graph nodes */
  private Map d_nodes = new HashMap();

  /** Color constant */
  static final int WHITE = 0;

  /** Color constant */
  static final int GREY = 1;

  /** Color constant */
  static final int BLACK = 2;

  /**
   * Graph node
   */
  public class Node
  {

    /** Node name */
    String d_name;

    /** Node object*/
    Object d_object;

    /** Set of connected nodes */
    Set d_targets = new HashSet();

    /** Node color to prevent loops */
    int d_color = WHITE;

    /**
     * Constructor
     * @param object   node object
     */
    Node(Object object)
    {
      // Nodes are identified by the string form of their object. Two different objects with the
      // same string form share one node, and the first object added is kept.
      d_name = String.valueOf(object);
      d_object = object;
    }

    /**
     * Add an edge to a connected node.
     * @param node   node to connect to
     */
    void addTarget(Node node)
    {
      d_targets.add(node);
    }

    /**
     * Returns the node's hash code.
     */
    public int hashCode()
    {
      return d_name.hashCode();
    }

    /**
     * Returns a boolean indicating if the node is equal to the other node.
     * @param other  node to compare to
     */
    public boolean equals(Object other)
    {
      // Assumes other is a Node; any other type throws ClassCastException.
      return d_name.equals(((Node) other).d_name);
    }

    /**
     * Returns a string representation of the graph node.
     */
    public String toString()
    {
      String result = "[";
      for (Iterator nodes = d_targets.iterator(); nodes.hasNext(); )
      {
        Node node = (Node) nodes.next();
        result += node.d_name;
        if (nodes.hasNext())
          result += ",";
      }
      result += "]";
      return result;
    }
  };

  /**
   * Add a node to the graph.
   * @param node object
   */
  public Node addNode(Object node)
  {
    Node graphnode = new Node(node);
    // Adding an object whose name already exists returns the existing node, so edges attach to a
    // single node per name.
    if (d_nodes.containsKey(graphnode.d_name))
    {
      graphnode = (Node) d_nodes.get(graphnode.d_name);
    }
    else
    {
      d_nodes.put(graphnode.d_name, graphnode);
    }
    return graphnode;
  }

  /**
   * The GraphException class represents an
   * exception condition related to the Graph class
   */
  public static class GraphException extends RuntimeException
  {
    /** Constructor */
    GraphException()
    {
    }

    /** Constructor
     * @param message  exception message
     */
    GraphException(String message)
    {
      super(message);
    }
  }

  /**
   * Use depth first search algorithm for doing a topological sort
   * @param node node to sort
   * @param result list containing sorted result set
   */
  private void topologicalSort(Node node, List result)
  {
    // GREY marks a node whose descendants are still being visited. A GREY target is skipped like a
    // BLACK one, so a cycle gives an ordering rather than an error.
    node.d_color = GREY;
    for (Iterator targets = node.d_targets.iterator(); targets.hasNext(); )
    {
      Node target = (Node) targets.next();
      if (target.d_color == WHITE)
      {
        topologicalSort(target, result);
      }
    }
    // The node is put in front after all of its targets, so each node comes before everything it
    // points to.
    result.add(0, node.d_object);
    node.d_color = BLACK;
  }

  /**
   * Perform a topological sort on the graph.
   */
  public List topologicalSort()
  {
    // The keys are visited in descending name order, so the result is the same on every run. For
    // example, with no edges and nodes "a" and "b", "b" is visited first and ends last, which
    // gives [a, b].
    Map sorted = new TreeMap(new Comparator()
      {
        public int compare(Object o1, Object o2)
        {
          return ((Comparable) o2).compareTo(o1);
        }
      });

    sorted.putAll(d_nodes);

    for (Iterator nodes = sorted.values().iterator(); nodes.hasNext(); )
    {
      Node node = (Node) nodes.next();
      node.d_color = WHITE;
    }
    List result = new LinkedList();

    for (Iterator nodes = sorted.values().iterator(); nodes.hasNext(); )
    {
      Node node = (Node) nodes.next();
      if (node.d_color == WHITE)
        topologicalSort(node, result);
    }
    return result;
  }

  /**
   * Add a directed edge to the graph. If the nodes do not yet exist
   * they are added to the graph, then the directed edge is added
   * @param from   origin node
   * @param to     end node
   */
  public void addDirectedEdge(Object from, Object to)
  {
    Node fromnode = addNode(from);
    Node tonode = addNode(to);

    fromnode.addTarget(tonode);
  }

  /**
   * Determine if the graph is cyclic.
   * @param node node to start checking from
   */
  private boolean isCyclic(Node node)
  {
    boolean cyclic = false;
    // BLACK here marks a node on the current search path and is reset to WHITE on the way back.
    // Meeting a BLACK target means a back edge, which is a cycle.
    node.d_color = BLACK;
    for (Iterator targets = node.d_targets.iterator(); targets.hasNext() && ! cyclic; )
    {
      Node target = (Node) targets.next();
      if (target.d_color == BLACK)
        return true;
      cyclic = isCyclic(target);
    }
    node.d_color = WHITE;
    return cyclic;
  }

  /**
   * Determine if the graph is cyclic.
   * @return <code>true</code> if the graph is cyclic
   */
  public boolean isCyclic()
  {
    // Every start node is tried with a fresh path search, so this can take exponential time on
    // dense acyclic graphs.
    for (Iterator nodes = d_nodes.values().iterator(); nodes.hasNext(); )
    {
      Node node = (Node) nodes.next();
      node.d_color = WHITE;
    }

    boolean cyclic = false;
    for (Iterator nodes = d_nodes.values().iterator(); nodes.hasNext() && ! cyclic; )
    {
      Node node = (Node) nodes.next();
      cyclic = isCyclic(node);
    }
    return cyclic;
  }

  /**
   * @return String representing the graph
   */
  public String toString()
  {
    return "nodes:" + d_nodes.toString();
  }
}
