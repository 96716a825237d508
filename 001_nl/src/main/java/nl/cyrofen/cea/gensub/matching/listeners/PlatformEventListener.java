package nl.cyrofen.cea.gensub.matching.listeners;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.matching.Reservoir;
import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;

/** 
 * Listener interface for platform events.
 */

public interface PlatformEventListener {
    /**
     * This method is called for every event that is matched
     * in the subscription.
     *
     * @param event the matched event
     * @param incarnation the event matcher instance for this event
     */

    void hear(PlatformEvent event, final Incarnation incarnation);

    /**
     * Configure the listener with the generation definition.
     * @param incarnation from the engine with subscription details
     */

    void configure(final Incarnation incarnation, final Reservoir reservoir);

    /**
     * This method is called by the engine whenever it is terminated
     *
     */

    void finish();
}
