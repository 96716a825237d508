/*
 * Gives each of the seven dimensions its own row type linking a dimension to an aspect. Each
 * subclass fixes its table name, sends itself to its matching handle overload, and lists the two
 * tables its row points into. The private constructor limits the subclasses to the nested classes.
 */
package nl.cyrofen.cea.gensub.generating.model;

/**
 * GemAspectMember
 * Dimension that has an aspect (a name/value pair from the grouping's *Aspects sections);
 * row in gem_<dimension>aspectmember: the dimension's index, then the aspect's index.
 */
public abstract class GemAspectMember extends GemMember
{
  /**
   * Passes the references to GemMember in row column order, dimension first and aspect second.
   */
  private GemAspectMember(String tablename, Reference dimension, Reference aspect)
  {
    super(tablename, dimension, aspect);
  }

  /***********************************************************************
   * GemAspectMember of EventType
   */
  public static class EventType extends GemAspectMember
  {
    public EventType(Reference eventtype, Reference aspect)
    {
      super("gem_eventtypeaspectmember", eventtype, aspect);
    }

    public void accept(GemItemService service)
    {
      // Inside the nested class, this has that class's static type, so the call binds to
      // handle(GemAspectMember.EventType). Every subclass repeats this method for the same reason.
      service.handle(this);
    }

    public GemTable[] dependsOn()
    {
      // Both tables are listed because the row holds an index into each; a fresh array is returned
      // on every call.
      return new GemTable[]{
        GemDimension.EVENTTYPE,
        GemTable.ASPECT};
    }
  }

  /***********************************************************************
   * GemAspectMember of Period
   */
  public static class Period extends GemAspectMember
  {
    public Period(Reference period, Reference aspect)
    {
      super("gem_periodaspectmember", period, aspect);
    }

    public void accept(GemItemService service)
    {
      service.handle(this);
    }

    public GemTable[] dependsOn()
    {
      return new GemTable[]{
        GemDimension.PERIOD,
        GemTable.ASPECT};
    }
  }

  /***********************************************************************
   * GemAspectMember of Source
   */
  public static class Source extends GemAspectMember
  {
    public Source(Reference source, Reference aspect)
    {
      super("gem_sourceaspectmember", source, aspect);
    }

    public void accept(GemItemService service)
    {
      service.handle(this);
    }

    public GemTable[] dependsOn()
    {
      return new GemTable[]{
        GemDimension.SOURCE,
        GemTable.ASPECT};
    }
  }

  /***********************************************************************
   * GemAspectMember of Object
   */
  public static class Object extends GemAspectMember
  {
    public Object(Reference object, Reference aspect)
    {
      super("gem_objectaspectmember", object, aspect);
    }

    public void accept(GemItemService service)
    {
      service.handle(this);
    }

    public GemTable[] dependsOn()
    {
      return new GemTable[]{
        GemDimension.OBJECT,
        GemTable.ASPECT};
    }
  }

  /***********************************************************************
   * GemAspectMember of Platform
   */
  public static class Platform extends GemAspectMember
  {
    public Platform(Reference platform, Reference aspect)
    {
      super("gem_platformaspectmember", platform, aspect);
    }

    public void accept(GemItemService service)
    {
      service.handle(this);
    }

    public GemTable[] dependsOn()
    {
      return new GemTable[]{
        GemDimension.PLATFORM,
        GemTable.ASPECT};
    }
  }

  /***********************************************************************
   * GemAspectMember of Origin
   */
  public static class Origin extends GemAspectMember
  {
    public Origin(Reference origin, Reference aspect)
    {
      super("gem_originaspectmember", origin, aspect);
    }

    /**
     * Goes to handle(GemAspectMember.Origin), which in AbstractGemItemService leads to
     * handleAspectMember, not to the Platform path that origin dimensions take.
     */
    public void accept(GemItemService service)
    {
      service.handle(this);
    }

    public GemTable[] dependsOn()
    {
      // Depends on the origin dimension table, not the platform one, even though origin dimensions
      // are handled as platforms.
      return new GemTable[]{
        GemDimension.ORIGIN,
        GemTable.ASPECT};
    }
  }

  /***********************************************************************
   * GemAspectMember of Target
   */
  public static class Target extends GemAspectMember
  {
    public Target(Reference target, Reference aspect)
    {
      super("gem_targetaspectmember", target, aspect);
    }

    public void accept(GemItemService service)
    {
      service.handle(this);
    }

    public GemTable[] dependsOn()
    {
      // As with origins, a target row depends on its own dimension table, GemDimension.TARGET.
      return new GemTable[]{
        GemDimension.TARGET,
        GemTable.ASPECT};
    }
  }
}
