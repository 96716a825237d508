package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.Collection;

import nl.cyrofen.cea.gensub.generating.model.GemItem;

/**
 * Entry point for grouping items and for saving and loading the grouping model.
 */
public interface GroupingIF {
    /**
    * Load the model from the <code>fileName</code>
    * @param fileName name of the file
    */
    public void loadState(String fileName);

    /**
    * Create a persistent storage of the model
    * @param fileName name of the file
    */
    public void storeState(String fileName);

    /** Perform the actual grouping
    *
    * @param item     The GemItem to be grouped
    * @return A collection of Target objects to which the item has been signalled.
    */
    public Collection group(GemItem item);

}
