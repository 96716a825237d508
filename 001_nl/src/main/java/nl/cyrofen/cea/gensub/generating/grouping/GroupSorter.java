package nl.cyrofen.cea.gensub.generating.grouping;

import nl.cyrofen.util.Graph;

/**
 * Sort children in a Section.
 *
 */
class GroupSorter extends GroupingVisitor.Abstract {
    private Graph d_graph = null;
    private TrackDependencies d_tracker;
    private String d_error = "";

    /** Constructor
     * @param tracker is a tracker that visited the model before.
     */
    public GroupSorter(TrackDependencies tracker) {
        d_tracker = tracker;
    }

    /**
     * Sections named "Epriseuser", or with "Aspects" in their name, keep their written order.
     */
    public void visit(Section section) {
        if ( section.name().equals("Epriseuser") || section.name().indexOf("Aspects")!=-1 ) {
            // don't sort group Aspects ...
            return;
        }
        // Sorting needs an acyclic dependency graph; a cycle leaves the section unsorted and is
        // recorded as an error.
        d_graph = d_tracker.getGraph(section.name());
        if (!d_graph.isCyclic()) {
            section.sortChildren(d_graph);
        } else {
            d_error += "Cycle detected in section " + section.name()
                    + " in graph " + d_graph;
        }
    }

    /**
     * Null means no cycle was found; otherwise the messages are concatenated without separators.
     */
    public String getError() {
        if ( d_error.equals("") )
            return null;
        return d_error;
    }

}
