/*
 * Represents the link rows that place one dimension into one group, with one nested class per
 * dimension kind, each bound to its own member table. A row's own index is the dimension's index,
 * and the group is kept as a separate Reference. Each kind names the shared GemGroup and
 * GemDimension instances of its kind in dependsOn and dispatches itself to its own GemItemService
 * overload.
 */
package nl.cyrofen.cea.gensub.generating.model;

/**
 * GemMember
 * Dimension member of group
 */
public abstract class GemMember extends GemTable
{
  /**
   * Reference to the owning group, set once in the constructor.
   */
  private final Reference d_group;

  protected GemMember(String tablename, Reference dimension, Reference group)
  {
    // The member takes the dimension's index as its own d_index, so dimension must be non-null.
    // For example, a dimension with index 7 gives a member whose dimension() again refers to index
    // 7.
    super(tablename, dimension.getIndex());
    d_group = group;
  }

  public final Reference group()
  {
    return d_group;
  }
  /**
   * Builds a new Reference from d_index on each call rather than keeping the one passed in, so
   * callers get distinct objects with the same index.
   */
  public final Reference dimension()
  {
    return new Reference(d_index);
  }
  /***********************************************************************
   * GemMember of EventType
   */
  public static class EventType extends GemMember
  {
    public EventType(Reference eventtype, Reference group)
    {
      super("gem_eventtypemember", eventtype, group);
    }

    public void accept(GemItemService service)
    {
      service.handle(this);
    }

    /**
     * Names the shared event type group and dimension instances, the two tables this link row
     * points into.
     */
    public GemTable[] dependsOn()
    {
      return new GemTable[]{
        GemGroup.EVENTTYPE, 
        GemDimension.EVENTTYPE};
    }
  }

  /***********************************************************************
   * GemMember of Period
   */
  public static class Period extends GemMember
  {
    public Period(Reference period, Reference group)
    {
      super("gem_periodmember", period, group);
    }

    public void accept(GemItemService service)
    {
      service.handle(this);
    }

    /**
     * Names the shared period group and period dimension instances.
     */
    public GemTable[] dependsOn()
    {
      return new GemTable[]{
        GemGroup.PERIOD,
        GemDimension.PERIOD};
    }
  }

  /***********************************************************************
   * GemMember of Platform
   */
  public static class Platform extends GemMember
  {
    public Platform(Reference platform, Reference group)
    {
      super("gem_platformmember", platform, group);
    }

    public void accept(GemItemService service)
    {
      service.handle(this);
    }

    public GemTable[] dependsOn()
    {
      return new GemTable[]{
        GemGroup.PLATFORM,
        GemDimension.PLATFORM};
    }
  }

  /***********************************************************************
   * GemMember of Origin
   */
  public static class Origin extends GemMember
  {
    public Origin(Reference platform, Reference group)
    {
      super("gem_originmember", platform, group);
    }

    public void accept(GemItemService service)
    {
      service.handle(this);
    }

    public GemTable[] dependsOn()
    {
      return new GemTable[]{
        GemGroup.ORIGIN,
        GemDimension.ORIGIN};
    }
  }

  /***********************************************************************
   * GemMember of Target
   */
  public static class Target extends GemMember
  {
    public Target(Reference platform, Reference group)
    {
      super("gem_targetmember", platform, group);
    }

    public void accept(GemItemService service)
    {
      service.handle(this);
    }

    /**
     * Names the target group and target dimension instances rather than the platform ones, even
     * though the dimension extends Platform.
     */
    public GemTable[] dependsOn()
    {
      return new GemTable[]{
        GemGroup.TARGET,
        GemDimension.TARGET};
    }
  }
  /***********************************************************************
   * GemMember of Source
   * row in gem_sourcemember
   */
  public static class Source extends GemMember
  {
    public Source(Reference source, Reference group)
    {
      super("gem_sourcemember", source, group);
    }

    public void accept(GemItemService service)
    {
      service.handle(this);
    }

    public GemTable[] dependsOn()
    {
      return new GemTable[]{
        GemGroup.SOURCE,
        GemDimension.SOURCE};
    }
  }
  /***********************************************************************
   * GemMember of Object
   * row in gem_objectmember
   */
  public static class Object extends GemMember
  {
    /**
     * Inside GemMember the simple name Object means this nested class, not java.lang.Object.
     */
    public Object(Reference object, Reference group)
    {
      super("gem_objectmember", object, group);
    }

    public void accept(GemItemService service)
    {
      service.handle(this);
    }

    /**
     * Names the shared object group and object dimension instances.
     */
    public GemTable[] dependsOn()
    {
      return new GemTable[]{
        GemGroup.OBJECT,
        GemDimension.OBJECT};
    }
  }

}
