/*
 * Acts as the visitor side of the model: it has one handle overload per concrete item class, and
 * each class's accept calls handle(this). Overloads are chosen at compile time from the static
 * type of this in accept. A new concrete class therefore needs both its own overload here and its
 * own accept override, and every implementation of the interface then has to supply that overload.
 */
package nl.cyrofen.cea.gensub.generating.model;

/*
 GemItemService
 Something that can act on a GemItem (things that can be sent to the database)
 */
public interface GemItemService
{

  void handle(GemTable.Stream item);

  void handle(GemTable.Chunk item);

  void handle(GemTable.ChunkMember item);

  void handle(GemTable.Person item);

  void handle(GemTable.Event item);

  void handle(GemTable.SuccessClass item);

  void handle(GemTable.Aspect item);

  void handle(GemTable.ObjectType item);

  void handle(GemTable.PlatformType item);

  void handle(GemTable.TimeZone item);

  void handle(GemTable.TimeDetail item);

  void handle(GemTable.TimeDetailMember item);

  void handle(GemTable.EventDetail item);

  void handle(GemTable.EventDetailMember item);

  void handle(GemAspectMember.EventType item);

  void handle(GemAspectMember.Period item);

  void handle(GemAspectMember.Source item);

  void handle(GemAspectMember.Object item);

  void handle(GemAspectMember.Platform item);

  void handle(GemAspectMember.Origin item);

  void handle(GemAspectMember.Target item);

  /**
   * Origin and Target each have their own overload even though they extend Platform, which is why
   * each overrides accept.
   */
  void handle(GemDimension.EventType item);

  void handle(GemDimension.Period item);

  void handle(GemDimension.Source item);

  void handle(GemDimension.Object item);

  void handle(GemDimension.Platform item);

  void handle(GemDimension.Origin item);

  void handle(GemDimension.Target item);

  void handle(GemGroup.Source item);

  void handle(GemGroup.Platform item);

  void handle(GemGroup.Origin item);

  void handle(GemGroup.Target item);

  void handle(GemGroup.Object item);

  void handle(GemGroup.EventType item);

  void handle(GemGroup.Period item);

  void handle(GemMember.Source item);

  void handle(GemMember.Platform item);

  void handle(GemMember.Target item);

  void handle(GemMember.Origin item);

  void handle(GemMember.Object item);

  void handle(GemMember.EventType item);

  void handle(GemMember.Period item);

  void handle(GemMeta.PolicyRule item);

  void handle(GemMeta.AttentionRule item);

  void handle(GemMeta.AttentionCase item);

  void handle(GemMeta.Property item);
}
