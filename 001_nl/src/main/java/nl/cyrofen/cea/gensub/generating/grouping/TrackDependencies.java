/*
 * Visitor that builds one dependency Graph per section name. Each AspectTarget and Group becomes a
 * node, and each dependent rule adds an edge from the target it names to the target containing it,
 * so a topological sort puts referenced groups first. Graphs persist across groupings.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.HashMap;
import java.util.Map;

import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.util.Graph;

class TrackDependencies extends GroupingVisitor.Abstract
{
  private Graph d_graph = null;
  private Map d_graphmap = new HashMap();
  private Section d_section = null;
  private Target d_target = null;
  private String d_name = "";

  public TrackDependencies()
  {
  }

  public void visit( GroupingImpl grouping )
  {
    d_name = grouping.d_groupingname;
    super.visit( grouping );
  }

  public void visit( Section section )
  {
    if( !section.name().equals( "Epriseuser" ) )
    {
      d_section = section;
      d_graph = (Graph)d_graphmap.get( section.name() );
      if( d_graph == null )
      {
        d_graph = new Graph();
        d_graphmap.put( section.name(), d_graph );
      }
      super.visit( section );
    }
  }

  public void visit( AspectTarget target )
  {
    d_target = target;
    d_graph.addNode( target );
    super.visit( target );
  }

  public void visit( Group group )
  {
    d_target = group;
    d_graph.addNode( group );
    super.visit( group );
  }

  public void visit( Rule rule )
  {
    if( rule.isDependent() )
    {
      // Looks up the target only within the current section, e.g. a rule in B with value A adds
      // the edge A to B. This relies on d_section and d_target being set by the enclosing visits.
      Target group = d_section.getTarget( rule.getValue() );
      if( group != null )
      {
        d_graph.addNode( group );
        d_graph.addDirectedEdge( group, d_target );
      }
      else
      {
        MainLogger.warning("Grouping:" + d_name + " Rule uses unknown group:[" + rule.getValue() + "]" );
      }
    }
  }

  public Graph getGraph( String sectionname )
  {
    // Also makes this the current graph. Returns null for a section that was never visited.
    d_graph = (Graph)d_graphmap.get( sectionname );
    return d_graph;
  }

}
