package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.Iterator;

/**
  * Node in the tree-like structure of a recognition-diagram. This implementation
  * is used to support subnodes. In a concrete application this grouping is used
  * to enforce a match of a lower level node as soon as the upper level (ie. group)
  * is satisfied first.
  *
  * Example:
  * <pre>
  *  [pattern: foo]
  *     zz:patt0=pff:log(":content:word[0]", "aa")  # apply to the log-line
  *
  *     [node: bar1]
  *        zz:node1=pff:log(":content:word[0]", "aa2")
  *
  *     [node: bar2]
  *        zz:node1=pff:log(":content:word[0]", "bb2")
  *
  *     [node: bar3]
  *        zz:node1=pff:log(":content:word[0]", "cc2")
  * </pre>
  *
  * In the above example would there be two main groups: {bar1, bar2, bar3}
  * and {bar3, bar1, bar2} for the {foo} pattern. This is because the three
  * {bar} elements belong to this pattern, only their internal order
  * isn't defined.
  *
  * Since the {bar} items are also nodes, subgrouping is possible. this may help
  * structuring the processing in a readable manner.
  *
  * All non-group (sub)nodes have an {item} definition (leaf) as the lowest part
  * of their hierarchy; this corresponds to the fact that the last element of the
  * <filespec>-part of the corresponding text-file contains a content-line.
  */
public class GSL_Node extends GSL_Element
{
   //-------------------------------------------------------------------------
   //-- Construction
   //-------------------------------------------------------------------------

   /**
     * Construct an LogScanNode having a name, having an empty properties-list and
     * having an empty children list.
     */
   GSL_Node(String n)
   {
      // Children are added afterwards through addElement; their order is the initial trial order
      // in match().
      super(n);
   }

   //-------------------------------------------------------------------------
   //-- Accessing data
   //-------------------------------------------------------------------------

   /**
     * Add a child node or item
     */
   public void addElement(GSL_Element re)
   {
      // Appended children are tried after existing ones; floating children may later move up by
      // promoteChild.
      d_elements.add(re);
   }

   /**
     * Return true
     */
   public boolean getAllowsChildren()
   {
      // Makes match() go on to the children, or return 1 when the node has none.
      return true;
   }

   //-------------------------------------------------------------------------
   //-- Query data
   //-------------------------------------------------------------------------

   /**
     * Get child at position {i}
     */
   public GSL_Element getChildAt(int i)
   {
      // Throws IndexOutOfBoundsException for an index outside 0..size-1.
      return (GSL_Element)d_elements.get(i);
   }

   /**
     * Get enumeration of nodes
     */
   public Iterator nodes()
   {
      // The iterator runs over the live list; promoteChild swaps entries in it during matching.
      return d_elements.iterator();
   }

   /**
     * Return a textual representation of a node.
     */
   public String toString()
   {
      return super.toString("node");
   }
}
