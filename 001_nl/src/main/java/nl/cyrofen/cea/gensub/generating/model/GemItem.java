package nl.cyrofen.cea.gensub.generating.model;

/**
 * GemItem
 * Something that can be sent once to the database
 */
public interface GemItem
{
  /**
   * Each implementation calls the GemItemService overload for its own concrete type.
   */
  void accept(GemItemService service);
  String getTableName();
  long getIndex();
}
