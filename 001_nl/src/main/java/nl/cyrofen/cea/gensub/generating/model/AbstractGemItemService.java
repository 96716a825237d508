/*
 * Gives a visitor over GEM items a default for every handle overload, so a subclass can react to
 * whole kinds of items by overriding one of the five handleX methods instead of each overload. An
 * item's accept(service) calls service.handle(this), so the overload is picked by the item's own
 * class. Here the call then climbs from the specific kind to its general one, ending in
 * handleTable. GeneratingImpl's writer relies on this chain: its handleTable writes every plain
 * row, its handleDimension covers all seven dimension kinds, and its handle(Event) takes events
 * off the chain entirely.
 */
package nl.cyrofen.cea.gensub.generating.model;

/**
 * AbstractGemItemService
 * A GemItemService whose handle methods fall through to the kind of item:
 * dimensions to handleDimension, groups to handleGroup, members to handleMember,
 * aspect members to handleAspectMember (then handleMember), and these, like every other
 * table, to handleTable, which does nothing. Origin and Target are Platforms, so by default
 * they are handled as a Platform. Subclasses override what they need.
 */
public abstract class AbstractGemItemService implements GemItemService
{
  /**
   * This is the empty end of every chain, reached only when no override on the way catches the
   * item, so a subclass that overrides nothing ignores all items.
   */
  public void handleTable(GemTable item)
  {
  }

  public void handleDimension(GemDimension item)
  {
    handleTable(item);
  }

  public void handleGroup(GemGroup item)
  {
    handleTable(item);
  }

  public void handleMember(GemMember item)
  {
    handleTable(item);
  }

  /**
   * This goes through handleMember rather than straight to handleTable, so an override of
   * handleMember also sees aspect members.
   */
  public void handleAspectMember(GemAspectMember item)
  {
    handleMember(item);
  }

  public void handle(GemTable.Stream item)
  {
    handleTable(item);
  }

  public void handle(GemTable.Chunk item)
  {
    handleTable(item);
  }

  public void handle(GemTable.ChunkMember item)
  {
    handleTable(item);
  }

  public void handle(GemTable.Person item)
  {
    handleTable(item);
  }

  public void handle(GemTable.Event item)
  {
    handleTable(item);
  }

  public void handle(GemTable.SuccessClass item)
  {
    handleTable(item);
  }

  public void handle(GemTable.Aspect item)
  {
    handleTable(item);
  }

  public void handle(GemTable.ObjectType item)
  {
    handleTable(item);
  }

  public void handle(GemTable.PlatformType item)
  {
    handleTable(item);
  }

  public void handle(GemTable.TimeZone item)
  {
    handleTable(item);
  }

  public void handle(GemTable.TimeDetail item)
  {
    handleTable(item);
  }

  /**
   * Detail member rows count as members, so they pass handleMember before handleTable, while the
   * TimeDetail and EventDetail values themselves go straight to handleTable.
   */
  public void handle(GemTable.TimeDetailMember item)
  {
    handleMember(item);
  }

  public void handle(GemTable.EventDetail item)
  {
    handleTable(item);
  }

  public void handle(GemTable.EventDetailMember item)
  {
    handleMember(item);
  }

  public void handle(GemAspectMember.EventType item)
  {
    handleAspectMember(item);
  }

  public void handle(GemAspectMember.Period item)
  {
    handleAspectMember(item);
  }

  public void handle(GemAspectMember.Source item)
  {
    handleAspectMember(item);
  }

  public void handle(GemAspectMember.Object item)
  {
    handleAspectMember(item);
  }

  public void handle(GemAspectMember.Platform item)
  {
    handleAspectMember(item);
  }

  public void handle(GemAspectMember.Origin item)
  {
    handleAspectMember(item);
  }

  public void handle(GemAspectMember.Target item)
  {
    handleAspectMember(item);
  }

  public void handle(GemDimension.EventType item)
  {
    handleDimension(item);
  }

  public void handle(GemDimension.Period item)
  {
    handleDimension(item);
  }

  public void handle(GemDimension.Source item)
  {
    handleDimension(item);
  }

  public void handle(GemDimension.Object item)
  {
    handleDimension(item);
  }

  public void handle(GemDimension.Platform item)
  {
    handleDimension(item);
  }

  /**
   * The cast picks the Platform overload at compile time, so a subclass that overrides
   * handle(GemDimension.Platform) also gets origins and targets, unless it overrides
   * handle(GemDimension.Origin) as well.
   */
  public void handle(GemDimension.Origin item)
  {
    handle((GemDimension.Platform) item);
  }

  public void handle(GemDimension.Target item)
  {
    handle((GemDimension.Platform) item);
  }

  public void handle(GemGroup.Source item)
  {
    handleGroup(item);
  }

  public void handle(GemGroup.Platform item)
  {
    handleGroup(item);
  }

  public void handle(GemGroup.Origin item)
  {
    handleGroup(item);
  }

  public void handle(GemGroup.Target item)
  {
    handleGroup(item);
  }

  public void handle(GemGroup.Object item)
  {
    handleGroup(item);
  }

  public void handle(GemGroup.EventType item)
  {
    handleGroup(item);
  }

  public void handle(GemGroup.Period item)
  {
    handleGroup(item);
  }

  public void handle(GemMember.Source item)
  {
    handleMember(item);
  }

  public void handle(GemMember.Platform item)
  {
    handleMember(item);
  }

  public void handle(GemMember.Target item)
  {
    handleMember(item);
  }

  public void handle(GemMember.Origin item)
  {
    handleMember(item);
  }

  public void handle(GemMember.Object item)
  {
    handleMember(item);
  }

  public void handle(GemMember.EventType item)
  {
    handleMember(item);
  }

  public void handle(GemMember.Period item)
  {
    handleMember(item);
  }

  /**
   * For this service the meta rows are plain tables, with no member or dimension step.
   */
  public void handle(GemMeta.PolicyRule item)
  {
    handleTable(item);
  }

  public void handle(GemMeta.AttentionRule item)
  {
    handleTable(item);
  }

  public void handle(GemMeta.AttentionCase item)
  {
    handleTable(item);
  }

  public void handle(GemMeta.Property item)
  {
    handleTable(item);
  }
}
