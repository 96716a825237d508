package nl.cyrofen.cea.gensub.generating;

import nl.cyrofen.cea.gensub.generating.model.GemItem;
import nl.cyrofen.cea.gensub.generating.model.Reference;

/**
 * Turns the GEM items that matching makes into GEM rows: each item is created once and its
 * reference returned, also for a later create of an equal item.
 */
public interface GeneratingIF {

    /**
     * An item equal to one created before gets the first item's reference and is not written
     * again.
     */
    Reference create(GemItem item);

    /** The reference the next event created will get. */
    Reference getNextEvent();
}
