package nl.cyrofen.cea.gensub.generating.model;

/**
 * The GEM state: every GemItem seen so far, with the index it was given.
 */
public interface GemDbStateIF
{
  /**
   * @return the reference of an item with the same key as item, or null if none was seen
   */
  Reference getReference(GemItem item);

  /**
   * Gives item the next index of its table and records it.
   *
   * @return the new reference, or null for an item without a key
   */
  Reference create(GemItem item);

  /**
   * Hands a complete event to the event analyzers.
   */
  void finishEvent(GemTable.Event event);

  /**
   * @return the reference the next event will get
   */
  Reference getNextEvent();
}
