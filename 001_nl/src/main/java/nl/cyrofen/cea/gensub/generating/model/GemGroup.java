/*
 * Models named groups that collect dimensions for reporting, with one nested class per dimension
 * kind. Each kind is stored in its own group table with a name column and a significance column.
 * Each constructor fixes the name through GemField.string under its table's name column, then
 * stores the significance, which defaults to 10. accept routes each kind to its own GemItemService
 * overload. newMember builds the GemMember of the same kind, with the group and dimension
 * references swapped into GemMember's dimension-first order.
 */
package nl.cyrofen.cea.gensub.generating.model;

/**
 * GemGroup
 * represents a group of dimensions
 * needed for reporting
 */
public abstract class GemGroup extends GemTable
{
  /**
   * Holds the name after StringFixer has rewritten it, not the raw constructor argument.
   */
  protected String d_groupname;
  /**
   * Static fields are set before any instance exists, so using DEFAULT_SIGNIFICANCE above its
   * declaration is legal.
   */
  protected int d_significance = DEFAULT_SIGNIFICANCE;
  protected static final int DEFAULT_SIGNIFICANCE = 10;

  /**
   * Unlike GemDimension.setSignificance this returns nothing, so it cannot be chained. The new
   * value appears in the significance column of the next getValueFields call.
   */
  public void setSignificance(int significance) {
    d_significance = significance;
  }

  public int getSignificance() {
    return d_significance;
  }

    /**
     * Private, so only the classes nested in GemGroup can extend it; no group kind can be added
     * outside this class.
     */
    private GemGroup(String tablename)
  {
    super(tablename);
  }

  public String name()
  {
    return d_groupname;
  }

  public String toString()
  {
    // Formats as name:significance, e.g. group "ops" with the default significance gives "ops:10".
    // A null name prints as "null".
    return new StringBuffer().append(d_groupname).append(":").append(d_significance).toString();
  }

  /**
   *    Constructs, but does not add, a GemMember of the same type as this group
   * @param group
   * @param dimension
   * @return instance of GemMember
   */
  public abstract GemMember newMember(Reference group, Reference dimension);
  /*******************************************************************************
   * EventType
   */
  public static final EventType EVENTTYPE = new EventType("name");

  public static class EventType extends GemGroup
  {
    public EventType(String name, int significance) {
      super("gem_eventtypegroup");
      // When getValueFields runs here, d_groupname is still null and d_significance holds the
      // default. Only column 0's string() call matters, because it fixes name under
      // eventtypegroupname. The significance is assigned afterwards and overwrites the default.
      d_groupname = getValueFields()[0].string(name).value();
      d_significance = significance;
    }

    public EventType(String name) {
      // Delegates with DEFAULT_SIGNIFICANCE, so new EventType("x") matches new EventType("x", 10).
      this(name, DEFAULT_SIGNIFICANCE);
    }

    public void accept(GemItemService service)
    {
      service.handle(this);
    }

    public GemMember newMember(Reference group, Reference dimension)
    {
      // The order is swapped because this method takes the group first, while GemMember
      // constructors take the dimension first.
      return new GemMember.EventType(dimension, group);
    }

    public GemField[] getKeyFields()
    {
      // One numeric key column holding d_index, e.g. index 5 gives eventtypegroupix "5".
      return new GemField[]{
        new GemField("eventtypegroupix").number(d_index)};
    }

    public GemField[] getValueFields()
    {
      // Significance goes out as a number column; only the name passes through StringFixer.
      return new GemField[]{
        new GemField("eventtypegroupname").tablename(d_tablename).string(d_groupname),
        new GemField("eventtypegroupsignificance").number(d_significance)};
    }
  }

    /*******************************************************************************
     * Period
     */
    public static final Period PERIOD = new Period("name");
    /**
     * Same layout as EventType, stored in gem_periodgroup with periodgroup-prefixed columns.
     */
    public static class Period extends GemGroup {
        public Period(String name, int significance) {
            super("gem_periodgroup");
            // Fixes the name under periodgroupname before the significance replaces the default.
            d_groupname = getValueFields()[0].string(name).value();
            d_significance = significance;
        }

        public Period(String name) {
            this(name, DEFAULT_SIGNIFICANCE);
        }

        public void accept(GemItemService service) {
            service.handle(this);
        }

    public GemMember newMember(Reference group, Reference dimension)
    {
      // Dimension first, group second, as GemMember constructors expect.
      return new GemMember.Period(dimension, group);
    }

        public GemField[] getKeyFields() {
            return new GemField[]{
                    new GemField("periodgroupix").number(d_index)
            };
        }

        public GemField[] getValueFields() {
            return new GemField[]{
                    new GemField("periodgroupname").tablename(d_tablename).string(d_groupname),
                    new GemField("periodgroupsignificance").number(d_significance)
            };
        }
    }

    /*******************************************************************************
     * Platform
     */
    public static final Platform PLATFORM = new Platform("name");
    /**
     * Same layout again, in gem_platformgroup.
     */
    public static class Platform extends GemGroup {
        public Platform(String name, int significance) {
            super("gem_platformgroup");
            d_groupname = getValueFields()[0].string(name).value();
            d_significance = significance;
        }

        public Platform(String name) {
            this(name, DEFAULT_SIGNIFICANCE);
        }

        public void accept(GemItemService service) {
            service.handle(this);
        }

    public GemMember newMember(Reference group, Reference dimension)
    {
      // Swaps into dimension-first order like every newMember here.
      return new GemMember.Platform(dimension, group);
    }

        public GemField[] getKeyFields() {
            return new GemField[]{
                    new GemField("platformgroupix").number(d_index)
            };
        }

        public GemField[] getValueFields() {
            return new GemField[]{
                    new GemField("platformgroupname").tablename(d_tablename).string(d_groupname),
                    new GemField("platformgroupsignificance").number(d_significance)
            };
        }
    }
    /*******************************************************************************
     * Origin
     */
    public static final Origin ORIGIN = new Origin("name");
    /**
     * Same layout, in gem_origingroup.
     */
    public static class Origin extends GemGroup {
        public Origin(String name, int significance) {
            super("gem_origingroup");
            d_groupname = getValueFields()[0].string(name).value();
            d_significance = significance;
        }

        public Origin(String name) {
            this(name, DEFAULT_SIGNIFICANCE);
        }

        public void accept(GemItemService service) {
            service.handle(this);
        }

    public GemMember newMember(Reference group, Reference dimension)
    {
      // Dimension first, group second.
      return new GemMember.Origin(dimension, group);
    }

        public GemField[] getKeyFields() {
            return new GemField[]{
                    new GemField("origingroupix").number(d_index)
            };
        }

        public GemField[] getValueFields() {
            return new GemField[]{
                    new GemField("origingroupname").tablename(d_tablename).string(d_groupname),
                    new GemField("origingroupsignificance").number(d_significance)
            };
        }
    }
    /*******************************************************************************
     * Target
     */
    public static final Target TARGET = new Target("name");

    /**
     * Same layout, in gem_targetgroup.
     */
    public static class Target extends GemGroup {
        public Target(String name, int significance) {
            super("gem_targetgroup");
            d_groupname = getValueFields()[0].string(name).value();
            d_significance = significance;
        }

        public Target(String name) {
            this(name, DEFAULT_SIGNIFICANCE);
        }

        public void accept(GemItemService service) {
            service.handle(this);
        }

    public GemMember newMember(Reference group, Reference dimension)
    {
      return new GemMember.Target(dimension, group);
    }

        public GemField[] getKeyFields() {
            return new GemField[]{
                    new GemField("targetgroupix").number(d_index)
            };
        }

        public GemField[] getValueFields() {
            return new GemField[]{
                    new GemField("targetgroupname").tablename(d_tablename).string(d_groupname),
                    new GemField("targetgroupsignificance").number(d_significance)
            };
        }
    }
    /*******************************************************************************
     * Source
     * This source may be any entity that can be converted to a distinct 'name'
     */
    public static final Source SOURCE = new Source("name");

    /**
     * Same layout, in gem_sourcegroup.
     */
    public static class Source extends GemGroup {
        public Source(String name, int significance) {
            super("gem_sourcegroup");
            d_groupname = getValueFields()[0].string(name).value();
            d_significance = significance;
        }

        public Source(String name) {
            this(name, DEFAULT_SIGNIFICANCE);
        }

        public void accept(GemItemService service) {
            service.handle(this);
        }

    public GemMember newMember(Reference group, Reference dimension)
    {
      // Dimension first, group second.
      return new GemMember.Source(dimension, group);
    }

        public GemField[] getKeyFields() {
            return new GemField[]{
                    new GemField("sourcegroupix").number(d_index)
            };
        }

        public GemField[] getValueFields() {
            return new GemField[]{
                    new GemField("sourcegroupname").tablename(d_tablename).string(d_groupname),
                    new GemField("sourcegroupsignificance").number(d_significance)
            };
        }
    }
    /*******************************************************************************
     * Object
     */
    public static final Object OBJECT = new Object("name");
    /**
     * Inside GemGroup the simple name Object means this nested class, so the root type has to be
     * written java.lang.Object here.
     */
    public static class Object extends GemGroup {
        public Object(String name, int significance) {
            super("gem_objectgroup");
            d_groupname = getValueFields()[0].string(name).value();
            d_significance = significance;
        }

        public Object(String name) {
            this(name, DEFAULT_SIGNIFICANCE);
        }

        public void accept(GemItemService service) {
            service.handle(this);
        }

    public GemMember newMember(Reference group, Reference dimension)
    {
      return new GemMember.Object(dimension, group);
    }

        public GemField[] getKeyFields() {
            return new GemField[]{
                    new GemField("objectgroupix").number(d_index)
            };
        }

        /**
         * Name under objectgroupname through StringFixer; significance as a plain number.
         */
        public GemField[] getValueFields() {
            return new GemField[]{
                    new GemField("objectgroupname").tablename(d_tablename).string(d_groupname),
                    new GemField("objectgroupsignificance").number(d_significance)
            };
        }
    }
}
