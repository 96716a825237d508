/*
 * Models the dimension rows of the GEM space, with one nested class per dimension kind. Each kind
 * is bound to its own table and exposes its index as a single key field plus a list of value
 * fields. String values go through GemField.string in the constructors, so whatever StringFixer is
 * installed on GemField rewrites them, with the column name in view, before they are stored. Each
 * kind dispatches itself to its own GemItemService.handle overload in accept, names the tables it
 * refers to in dependsOn, and builds the GemAspectMember of its kind. Origin and Target reuse
 * Platform's storage with their own tables and columns.
 */
package nl.cyrofen.cea.gensub.generating.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/*
 GemDimension
 Abstract class that represents a point in the N-dimensional GEM space
 */
public abstract class GemDimension extends GemTable
{
  /**
   * Stays null until getAspects first creates an empty HashMap. setAspects may replace it with any
   * map, including null, and the next getAspects turns that back into an empty map.
   */
  Map d_aspects;

  /**
   * Setters return this so calls can be chained, e.g. dim.setAspects(m).setSignificance(3).
   */
  public GemDimension setAspects(Map aspects)
  {
    d_aspects = aspects;
    return this;
  }

  public Map getAspects()
  {
    if (d_aspects == null)
      d_aspects = new HashMap();
    return d_aspects;
  }

  /**
   * Starts as an empty ArrayList, but unlike getAspects, getGroups hands back whatever setGroups
   * stored, so after setGroups(null) it returns null.
   */
  Collection d_groups = new ArrayList();

  public GemDimension setGroups(Collection groups)
  {
    d_groups = groups;
    return this;
  }

  public Collection getGroups()
  {
    return d_groups;
  }

  int d_significance;

  public GemDimension setSignificance(int significance)
  {
    d_significance = significance;
    return this;
  }

  public int getSignificance()
  {
    return d_significance;
  }

  /**
   * Protected, so only subclasses build dimensions, each passing its own table name up to
   * GemTable.
   */
  protected GemDimension(String tablename)
  {
    super(tablename);
  }

  /**
   * Constructs, but does not add, a GemAspectMember of the same type as this dimension.
   *
   * @param dimension  Dimension that is member of aspect
   * @param aspect  Aspect that has this dimension as member
   * @return instance of GemAspectMember
   */
  public abstract GemAspectMember newAspectMember(Reference dimension, Reference aspect);

  /*******************************************************************
   * EventType
   * EventClass of Event
   */
  public static final EventType EVENTTYPE = new EventType("mainclass", "eventclass", new Reference(0L));

  public static class EventType extends GemDimension
  {
    final String d_mainclass;
    final String d_eventclass;
    final Reference d_successclass;

    public EventType(String mainclass, String eventclass, Reference successclass)
    {
      super("gem_eventtype");
      // getValueFields() is called here only to get the eventclass column descriptor. string()
      // runs the raw argument through the installed StringFixer with that column name, and the
      // stored value is the fixed result. Index 0 is eventclass and index 1 is mainclass, so
      // reordering getValueFields would fix each value under the other column.
      d_eventclass = getValueFields()[0].string(eventclass).value();
      d_mainclass = getValueFields()[1].string(mainclass).value();
      d_successclass = successclass;
    }

    public final String mainclass()
    {
      return d_mainclass;
    }

    public final String eventclass()
    {
      return d_eventclass;
    }

    public final Reference successclass()
    {
      return d_successclass;
    }

    public final GemAspectMember newAspectMember(Reference dimension, Reference aspect)
    {
      return new GemAspectMember.EventType(dimension, aspect);
    }

    /**
     * Each kind overrides accept so that this has its own static type and the compiler picks the
     * matching handle overload.
     */
    public void accept(GemItemService service)
    {
      service.handle(this);
    }

    /**
     * Names the shared success class table, which this row refers to through its successclassix
     * column.
     */
    public GemTable[] dependsOn()
    {
      return new GemTable[]{
        GemTable.SUCCESSCLASS};
    }

    public GemField[] getKeyFields()
    {
      // The key is one numeric column holding d_index; number() stores the decimal string, so
      // index 42 gives eventtypeix "42".
      return new GemField[]{new GemField("eventtypeix").number(d_index)};
    }

    public GemField[] getValueFields()
    {
      return new GemField[]{
        new GemField("eventclass").tablename(d_tablename).string(d_eventclass),
        new GemField("eventmainclass").tablename(d_tablename).string(d_mainclass),
        new GemField("successclassix").tablename(d_tablename)
      };
    }
  }
  /***********************************************************************
   ***********************************************************************
   * Period
   * Timewindow or moment in time of GemEvent
   */
  public static final Period PERIOD = new Period(new Date(0L), new Reference(0L));

  public static class Period extends GemDimension
  {
    final Date d_timestamp;
    final Reference d_timezone;

    public Period(Date timestamp, Reference timezone)
    {
      super("gem_period");
      d_timestamp = timestamp;
      d_timezone = timezone;
    }

    /**
     * Leaves the timezone reference null.
     */
    public Period(Date timestamp)
    {
      this(timestamp, null);
    }

    public Date timestamp()
    {
      return d_timestamp;
    }

    public Reference timezone()
    {
      return d_timezone;
    }

    public final GemAspectMember newAspectMember(Reference dimension, Reference aspect)
    {
      return new GemAspectMember.Period(dimension, aspect);
    }

    public void accept(GemItemService service)
    {
      service.handle(this);
    }

    public GemTable[] dependsOn()
    {
      return new GemTable[]{
        GemTable.TIMEZONE};
    }

    public GemField[] getKeyFields()
    {
      return new GemField[]{new GemField("periodix").number(d_index)};
    }

    public GemField[] getValueFields()
    {
      // The timestamp is stored as milliseconds since the epoch from Date.getTime(), e.g. new
      // Date(0L) becomes "0". Both values are numbers, so no StringFixer is involved.
      return new GemField[]{
        new GemField("periodtimestamp").number(timestamp().getTime()),
        new GemField("timezoneix").number(timezone().getIndex())
      };
    }
  }
  /***********************************************************************
   * Platform object. Can be used for reporting office location etc.
   */
  public static final Platform PLATFORM = new Platform("name", new Reference(0L));

  public static class Platform extends GemDimension
  {
    /**
     * Not final, because Target's constructor assigns it a second time.
     */
    String d_name;
    final Reference d_type;

    /**
     * Takes the table name so Origin and Target can reuse this storage. getValueFields() is
     * virtual, so while an Origin or Target is being built the call below already resolves to the
     * subclass's override. The name is then fixed under originname or targetname rather than
     * platformname.
     */
    public Platform(String tablename, String name, Reference type)
    {
      super(tablename);
      d_name = getValueFields()[0].string(name).value();
      d_type = type;
    }

    public Platform(String name, Reference type)
    {
      this("gem_platform", name, type);
    }

    public final String name()
    {
      return d_name;
    }

    public final Reference type()
    {
      return d_type;
    }

    public GemAspectMember newAspectMember(Reference dimension, Reference aspect)
    {
      return new GemAspectMember.Platform(dimension, aspect);
    }

    public void accept(GemItemService service)
    {
      service.handle(this);
    }

    public GemTable[] dependsOn()
    {
      // Origin and Target do not override this, so they also name PLATFORMTYPE.
      return new GemTable[]{PLATFORMTYPE};
    }

    public GemField[] getKeyFields()
    {
      return new GemField[]{new GemField("platformix").number(d_index)};
    }

    public GemField[] getValueFields()
    {
      return new GemField[]{
        new GemField("platformname").tablename(d_tablename).string(d_name),
        new GemField("platformtypeix").tablename(d_tablename)
      };
    }
  }
  /***********************************************************************
   * Origin of GemEvent in dimension space
   * i.e. from what location in the world was this event posted into the gems substrate
   */
  public static final Origin ORIGIN = new Origin("name", new Reference(0L));

  public static class Origin extends Platform
  {
    public Origin(String name, Reference type)
    {
      super("gem_origin", name, type);
    }

    /**
     * Overridden even though Platform.accept has the same body. There, this is typed Platform and
     * would reach handle(GemDimension.Platform), so only this copy routes an Origin to its own
     * overload.
     */
    public final void accept(GemItemService service)
    {
      service.handle(this);
    }

    public GemAspectMember newAspectMember(Reference dimension, Reference aspect)
    {
      return new GemAspectMember.Origin(dimension, aspect);
    }

    public GemField[] getKeyFields()
    {
      return new GemField[]{new GemField("originix").number(d_index)};
    }

    public GemField[] getValueFields()
    {
      return new GemField[]{
        new GemField("originname").tablename(d_tablename).string(d_name),
        new GemField("platformtypeix").tablename(d_tablename)
      };
    }
  }
  /***********************************************************************
   * Target audience for this event in dimension space
   * i.e. to what location in the world did this event apply?
   */
  public static final Target TARGET = new Target("name", new Reference(0L));

  public static class Target extends Platform
  {
    public Target(String name, Reference type)
    {
      super("gem_target", name, type);
      d_name = getValueFields()[0].string(name).value();
    }

    /**
     * Needed for the same reason as Origin.accept: without it a Target would be handled as a
     * Platform.
     */
    public final void accept(GemItemService service)
    {
      service.handle(this);
    }

    public GemAspectMember newAspectMember(Reference dimension, Reference aspect)
    {
      return new GemAspectMember.Target(dimension, aspect);
    }

    public GemField[] getKeyFields()
    {
      return new GemField[]{new GemField("targetix").number(d_index)};
    }

    public GemField[] getValueFields()
    {
      return new GemField[]{
        new GemField("targetname").tablename(d_tablename).string(d_name),
        new GemField("platformtypeix").tablename(d_tablename)
      };
    }
  }
  /***********************************************************************
   * Source of GemEvent in dimension space
   * i.e. from what individual (source) did this event apply?
   */
  public static final Source SOURCE = new Source("logonname", "realname");

  public static class Source extends GemDimension
  {
    String d_realname;
    final String d_logonname;
    /**
     * Null until setPerson is called; getPerson returns it as is.
     */
    GemTable.Person d_person = null;

    public Source(String logonname, String realname)
    {
      super("gem_source");
      d_logonname = getValueFields()[0].string(logonname).setNoNull(false).value();
      // Column 1 is realname, and realname() returns the fixed value rather than the raw argument.
      d_realname = getValueFields()[1].string(realname).value();
    }

    public final String logonname()
    {
      return d_logonname;
    }

    public final String realname()
    {
      return d_realname;
    }

    /**
     * Associates a Person entity with this Source
     */
    public void setPerson(GemTable.Person person)
    {
      // Replaces the realname the constructor stored with the person's fullname. A null or empty
      // fullname falls back to the logon name, e.g. fullname "" with logon "u17" gives "u17".
      // fullname() is called on person, so the argument must not be null.
      d_person = person;
      d_realname = person.fullname();
      if (d_realname == null || d_realname.equals("")) d_realname = d_logonname;
      // The chosen name goes through the realname column's StringFixer just as in the constructor,
      // so set and constructed names are fixed the same way.
      d_realname = getValueFields()[1].string(d_realname).value();
    }

    /**
     * Finds associated Person entity for this source.
     * returns null if no association
     */
    public GemTable.Person getPerson()
    {
      return d_person;
    }

    public final GemAspectMember newAspectMember(Reference dimension, Reference aspect)
    {
      return new GemAspectMember.Source(dimension, aspect);
    }

    public final void accept(GemItemService service)
    {
      service.handle(this);
    }

    public GemField[] getKeyFields()
    {
      return new GemField[]{new GemField("sourceix").number(d_index)};
    }

    public GemField[] getValueFields()
    {
      return new GemField[]{
        new GemField("logonname").tablename(d_tablename).string(d_logonname),
        new GemField("realname").tablename(d_tablename).string(d_realname)
      };
    }
  }
  /***********************************************************************
   * Object in dimension space
   * i.e. what object (product, class, etc...) was concerned with this event?
   */
  public static final Object OBJECT = new Object(new Reference(0L), "path", "name");

  /**
   * Within GemDimension and its nested classes the simple name Object means this class, so the
   * root type has to be written java.lang.Object there.
   */
  public static class Object extends GemDimension
  {
    final Reference d_type;
    final String d_path;
    final String d_name;

    public Object(Reference type, String path, String name)
    {
      super("gem_object");
      // Index 0 of getValueFields is objectname and index 1 is objectpath, so name and path are
      // each fixed under their own column.
      d_name = getValueFields()[0].string(name).value();
      d_path = getValueFields()[1].string(path).value();
      d_type = type;
    }

    public final String name()
    {
      return d_name;
    }

    public final Reference type()
    {
      return d_type;
    }

    public final String path()
    {
      return d_path;
    }

    public final GemAspectMember newAspectMember(Reference dimension, Reference aspect)
    {
      return new GemAspectMember.Object(dimension, aspect);
    }

    public final void accept(GemItemService service)
    {
      service.handle(this);
    }

    public GemTable[] dependsOn()
    {
      return new GemTable[]{
        GemTable.OBJECTTYPE};
    }

    /**
     * Same one-column numeric key pattern as the other kinds, here objectix holding d_index.
     */
    public GemField[] getKeyFields()
    {
      return new GemField[]{new GemField("objectix").number(d_index)};
    }

    public GemField[] getValueFields()
    {
      return new GemField[]{
        new GemField("objectname").tablename(d_tablename).string(d_name),
        new GemField("objectpath").tablename(d_tablename).string(d_path),
        new GemField("objecttypeix").tablename(d_tablename)
      };
    }
  }
}
