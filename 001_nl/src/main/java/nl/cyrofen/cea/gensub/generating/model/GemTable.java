/*
 * Holds the base class and concrete rows for the generated tables. Each row carries a table name
 * and a numeric index, and exposes its columns through getKeyFields and getValueFields where it
 * has them. Static prototype instances such as STREAM, CHUNK and EVENT stand for whole tables, and
 * dependsOn returns them to name the tables a row refers to. Several constructors store string
 * columns by passing the argument through an element of their own getValueFields, so field order
 * and constructor order must agree. Rows reach a GemItemService through accept, and
 * toString(GemItem) renders any row by reflection.
 */
package nl.cyrofen.cea.gensub.generating.model;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public abstract class GemTable implements GemItem, Serializable {
    protected final String d_tablename;
    /**
     * Not final, so setIndex can assign it after construction; the keyed rows below emit it as
     * their key column.
     */
    protected long d_index;

    public static final String UNKNOWN = "Unknown";
    public static final String EMPTY = "";
    public static final String STAR = "*";
    public static final String UNAVAILABLE = "Unavailable";

    /**
     * Person uses this form to copy its index from its source reference; the other constructors in
     * this file call the one-argument form and start at 0.
     */
    protected GemTable(String tablename, long index) {
        d_tablename = tablename;
        d_index = index;
    }

    protected GemTable(String tablename) {
        this(tablename, 0);
    }

    public abstract void accept(GemItemService service);

    /**
     * Default for rows that refer to no other table: an empty array, never null.
     */
    public GemTable[] dependsOn() {
        return new GemTable[0];
    }

    public final String getTableName() {
        return d_tablename;
    }

    public final long getIndex() {
        return d_index;
    }

    /**
     * Returns this so index assignment can be chained with other calls.
     */
    public final GemItem setIndex(long index) {
        d_index = index;
        return this;
    }

    /**
     * @return Returns the column names that make up the primary key or {@code null}, if the table doesn't have a primary key.
     */
    public GemField[] getKeyFields() {
        return null;
    }

    /**
     * @return Returns the column names that contain the values or {@code null}, if the table doesn't contain values.
     */
    public GemField[] getValueFields() {
        // Constructors that read getValueFields()[i] rely on their own override, since on this
        // default they would throw NullPointerException.
        return null;
    }

    /**
     * Lists every non-static field declared on the row's class and on each superclass, so
     * inherited d_tablename and d_index appear as well.
     */
    public static String toString(GemItem table) {
        Class tableclass = table.getClass();
        String classname = tableclass.getName();
        StringBuffer buffer = new StringBuffer();
        // Keeps the text after the last dot of the binary name, so a nested row prints with its
        // outer class, e.g. GemMeta$Property.
        buffer.append(classname.substring(classname.lastIndexOf(".") + 1));
        buffer.append('(');
        boolean first = true;
        // getSuperclass() returns null past Object, which ends the walk; the interface check also
        // ends it if an interface class is reached.
        while ((tableclass != null) && !Modifier.isInterface(tableclass.getModifiers())) {
            Field[] members = tableclass.getDeclaredFields();
            for (int index = 0; index < members.length; index++) {
                Field member = members[index];
                if (!Modifier.isStatic(member.getModifiers())) {
                    if (!first) {
                        buffer.append(',');
                    } else {
                        first = false;
                    }
                    buffer.append(member.getName());
                    buffer.append('=');
                    try {
                        java.lang.Object value = member.get(table);
                        // Object arrays, such as AttentionRule's Reference[], are turned into a
                        // List so their elements print instead of the array identity.
                        if (value instanceof java.lang.Object[]) {
                            value = Arrays.asList((java.lang.Object[]) value);
                        }
                        buffer.append(value);
                    } catch (IllegalAccessException iae) {
                        // Field.get throws IllegalAccessException for fields this class cannot
                        // access, such as private ones, and the word private is printed in place
                        // of the value.
                        buffer.append("private");
                    }
                }
            }
            tableclass = tableclass.getSuperclass();
        }
        buffer.append(')');
        return buffer.toString();
    }

    /**
     * Fixes the length of a string. If it's too long, it truncates it.
     *
     * @param value        The value
     * @param nonull       Wether the string must be non-null.
     * @param defaultvalue The default value
     * @param length       The expected maximum length
     * @return Returns the {@code value} when it matches the requirements or otherwise the {@code defaultvalue} when it is {@code null} or {@code nonull} is {@code true} and {@code value} is empty or the truncated {@code value} if it was too long.
     */
    public static String fixStringValue(String value, boolean nonull, String defaultvalue, int length) {
        // With length 3: null gives defaultvalue; "" gives defaultvalue only when nonull is true
        // and is otherwise returned as is; "abcdef" gives "abc"; "ab" is returned unchanged. The
        // default itself is never truncated.
        if (value == null) {
            return defaultvalue;
        }
        if (nonull && value.equals(EMPTY)) {
            return defaultvalue;
        }
        if (value.length() > length) {
            return value.substring(0, length);
        }
        return value;
    }

    // ------------------------------------------------------------------
    // Stream
    // ------------------------------------------------------------------
    public static final Stream STREAM = new Stream(new Reference(0), "description");

    public static class Stream extends GemTable {
        final String d_description;
        final Reference d_firstevent;

        public Stream(Reference firstevent, String description) {
            super("gem_stream");
            // A null or empty description becomes Unknown, and a longer one is cut to 100
            // characters.
            d_description = fixStringValue(description, true, UNKNOWN, 100);
            d_firstevent = firstevent;
        }

        public final String description() {
            return d_description;
        }

        public final Reference firstevent() {
            return d_firstevent;
        }

        /**
         * Each concrete row overrides accept so that handle(this) is resolved against its own
         * type.
         */
        public final void accept(GemItemService service) {
            service.handle(this);
        }
    }

    // ------------------------------------------------------------------
    // Chunk(name,start,end)
    // ------------------------------------------------------------------
    public static final Chunk CHUNK = new Chunk("name", new Date(0), new Date(1));

    public static class Chunk extends GemTable {
        final Date d_start;
        final Date d_end;
        final String d_name;

        public Chunk(String name, Date start, Date end) {
            super("gem_chunk");
            // getValueFields() runs while d_name is still null, so the field is built without a
            // name. string(name) then takes the argument, and the name stored is whatever value()
            // returns.
            d_name = getValueFields()[0].string(name).value();
            d_start = start;
            d_end = end;
        }

        public final Date start() {
            return d_start;
        }

        public final Date end() {
            return d_end;
        }

        public final String name() {
            return d_name;
        }

        public final void accept(GemItemService service) {
            service.handle(this);
        }

        /**
         * Reads d_index at call time, so the key reflects any earlier setIndex.
         */
        public GemField[] getKeyFields() {
            return new GemField[]{
                    new GemField("chunkix").number(d_index),
            };
        }

        /**
         * Order matters: the constructor reads element 0 as the name column.
         */
        public GemField[] getValueFields() {
            return new GemField[]{
                    new GemField("chunkname").tablename(d_tablename).string(d_name),
            };
        }
    }

    // ------------------------------------------------------------------
    // ChunkMember(event,chunk,sublog,entry)
    // ------------------------------------------------------------------
    public static class ChunkMember extends GemTable {
        Reference d_event;
        Reference d_chunk;
        int d_sublog;
        int d_entry;

        public ChunkMember(Reference event, Reference chunk, int sublog, int entry) {
            super("gem_chunkmember");
            d_event = event;
            d_chunk = chunk;
            d_sublog = sublog;
            d_entry = entry;
        }

        public Reference event() {
            return d_event;
        }

        public Reference chunk() {
            return d_chunk;
        }

        public int sublog() {
            return d_sublog;
        }

        public int entry() {
            return d_entry;
        }

        public final void accept(GemItemService service) {
            service.handle(this);
        }

        /**
         * A member row refers to an event and a chunk, so it returns the EVENT and CHUNK
         * prototypes.
         */
        public GemTable[] dependsOn() {
            return new GemTable[]{
                    GemTable.EVENT,
                    GemTable.CHUNK
            };
        }
    }

    // ------------------------------------------------------------------
    // Person(source,firstname,fullname,id)
    // ------------------------------------------------------------------
    public static class Person extends GemTable {
        Reference d_source;
        String d_firstname;
        String d_fullname;
        String d_id;

        public Person(Reference source,
                      String firstname,
                      String fullname,
                      String id) {
            // The row index is copied from the source reference, so a person is keyed like its
            // source. A null source throws NullPointerException here.
            super("epriseuser", source.getIndex());
            d_source = source;
            d_firstname = firstname;
            d_fullname = fullname;
            d_id = id;
        }

        public final Reference source() {
            return d_source;
        }

        public final String firstname() {
            return d_firstname;
        }

        public final String fullname() {
            return d_fullname;
        }

        public final String id() {
            return d_id;
        }

        public final void accept(GemItemService service) {
            service.handle(this);
        }
    }

    // ------------------------------------------------------------------
    // SuccessClass(value)
    // ------------------------------------------------------------------
    public static final SuccessClass SUCCESSCLASS = new SuccessClass("value");

    public static class SuccessClass extends GemTable {
        String d_value;

        public SuccessClass(String value) {
            super("gem_successclass");
            // Same pattern as Chunk: element 0 is built before d_value is set, and string(value)
            // supplies the stored value.
            d_value = getValueFields()[0].string(value).value();
        }

        public String value() {
            return d_value;
        }

        public final void accept(GemItemService service) {
            service.handle(this);
        }

        public GemField[] getKeyFields() {
            return new GemField[]{
                    new GemField("successclassix").number(d_index),
            };
        }

        public GemField[] getValueFields() {
            return new GemField[]{
                    new GemField("successclass").tablename(d_tablename).string(d_value),
            };
        }
    }

    // ------------------------------------------------------------------
    // Aspect(name,value)
    // ------------------------------------------------------------------
    public static final Aspect ASPECT = new Aspect("name", "value");

    public static class Aspect extends GemTable {
        String d_name;
        String d_value;

        public Aspect(String name, String value) {
            this("gem_aspect", name, value);
        }

        /**
         * Protected so EventDetail can reuse these two columns under gem_eventdetail. Element 0 is
         * read before d_name is set and element 1 after it, so getValueFields must list name first
         * and value second.
         */
        protected Aspect(String tablename, String name, String value) {
            super(tablename);
            d_name = getValueFields()[0].string(name).value();
            d_value = getValueFields()[1].string(value).value();
        }

        public String name() {
            return d_name;
        }

        public String value() {
            return d_value;
        }

        public void accept(GemItemService service) {
            service.handle(this);
        }

        /**
         * Both Aspect and EventDetail key on the aspectix column, filled from d_index.
         */
        public GemField[] getKeyFields() {
            return new GemField[]{
                    new GemField("aspectix").number(d_index),
            };
        }

        public GemField[] getValueFields() {
            return new GemField[]{
                    new GemField("name").tablename(d_tablename).string(d_name),
                    new GemField("value").tablename(d_tablename).string(d_value),
            };
        }
    }

    // ------------------------------------------------------------------
    // ObjectType(type)
    // ------------------------------------------------------------------
    public static final ObjectType OBJECTTYPE = new ObjectType("type");

    public static class ObjectType extends GemTable {
        String d_type;

        public ObjectType(String type) {
            super("gem_objecttype");
            // The type string passes through the single value field before it is stored.
            d_type = getValueFields()[0].string(type).value();
        }

        public final String type() {
            return d_type;
        }

        public final void accept(GemItemService service) {
            service.handle(this);
        }

        public GemField[] getKeyFields() {
            return new GemField[]{
                    new GemField("objecttypeix").number(d_index),
            };
        }

        public GemField[] getValueFields() {
            return new GemField[]{
                    new GemField("objecttype").tablename(d_tablename).string(d_type),
            };
        }
    }

    // ------------------------------------------------------------------
    // PlatformType(type)
    // ------------------------------------------------------------------
    public static final PlatformType PLATFORMTYPE = new PlatformType("type");

    public static class PlatformType extends GemTable {
        String d_type;

        public PlatformType(String type) {
            super("gem_platformtype");
            // Same single-field pattern as ObjectType, under the platformtypename column.
            d_type = getValueFields()[0].string(type).value();
        }

        public final String type() {
            return d_type;
        }

        public final void accept(GemItemService service) {
            service.handle(this);
        }

        public GemField[] getKeyFields() {
            return new GemField[]{
                    new GemField("platformtypeix").number(d_index),
            };
        }

        public GemField[] getValueFields() {
            return new GemField[]{
                    new GemField("platformtypename").tablename(d_tablename).string(d_type),
            };
        }
    }

    // ------------------------------------------------------------------
    // Event(timestamp,period,object,eventtype,source,platform,target,origin,stream,eventcount)
    // ------------------------------------------------------------------
    public static final Event EVENT =
            new Event(
                    new Date(0),
                    new Reference(0),
                    new Reference(0),
                    new Reference(0),
                    new Reference(0),
                    new Reference(0),
                    new Reference(0),
                    new Reference(0),
                    new Reference(0),
                    0
            );

    /**
     * One event row with references into each dimension, its stream, a timestamp and a count.
     * Significance, failure, exception and details are filled by setters after construction.
     */
    public static class Event extends GemTable {
        Date d_timestamp;
        Reference d_stream;
        Reference d_period;
        Reference d_object;
        Reference d_eventtype;
        Reference d_source;
        Reference d_platform;
        Reference d_target;
        Reference d_origin;
        /**
         * These four stay 0 until setMetaData or setFailure runs; d_details stays null until
         * setDetails.
         */
        int d_significance = 0;
        int d_failure = 0;
        int d_exception = 0;
        int d_eventcount = 0;
        Map d_details = null;

        public Event(Date timestamp,
                     Reference period,
                     Reference object,
                     Reference eventtype,
                     Reference source,
                     Reference platform,
                     Reference target,
                     Reference origin,
                     Reference stream,
                     int eventcount) {
            super("gem_event");
            d_timestamp = timestamp;
            d_period = period;
            d_object = object;
            d_eventtype = eventtype;
            d_source = source;
            d_platform = platform;
            d_target = target;
            d_origin = origin;
            d_stream = stream;
            d_eventcount = eventcount;
        }

        /**
         * Sets the map that holds the event details
         */
        public void setDetails(Map details) {
            d_details = details;
        }

        /**
         * Returns STREAM and the GemDimension prototypes, not the GemGroup ones used by the
         * GemMeta rules.
         */
        public GemTable[] dependsOn() {
            return new GemTable[]{
                    STREAM,
                    GemDimension.EVENTTYPE,
                    GemDimension.PERIOD,
                    GemDimension.SOURCE,
                    GemDimension.OBJECT,
                    GemDimension.PLATFORM,
                    GemDimension.ORIGIN,
                    GemDimension.TARGET
            };
        }

        /**
         * Adds an event detail
         */
        public void addDetail(String key, java.lang.Object value) {
            // Requires setDetails first, since with a null map this throws NullPointerException. A
            // repeated key is joined with "; " rather than overwritten: adding user=alice then
            // user=bob stores "alice; bob", and a third value appends again. Both sides go through
            // String.valueOf, so a stored null reads as "null".
            if (d_details.containsKey(key)) {
                String oldvalue = String.valueOf(d_details.get(key));
                String newvalue = String.valueOf(value);
                d_details.put(key, new StringBuffer().append(oldvalue).append("; ").append(newvalue).toString());
            } else {
                d_details.put(key, value);
            }
        }

        /**
         * Returns the map itself, so a caller's changes act on this event's details.
         */
        public Map getDetails() {
            return d_details;
        }

        /**
         * Sets significance and exception together; failure has its own setter.
         */
        public void setMetaData(int significance, int exception) {
            d_significance = significance;
            d_exception = exception;
        }

        public void setFailure(int failure) {
            d_failure = failure;
        }

        public final Date timestamp() {
            return d_timestamp;
        }

        public final Reference stream() {
            return d_stream;
        }

        public final Reference period() {
            return d_period;
        }

        public final Reference eventtype() {
            return d_eventtype;
        }

        public final Reference object() {
            return d_object;
        }

        public final Reference source() {
            return d_source;
        }

        public final Reference platform() {
            return d_platform;
        }

        public final Reference target() {
            return d_target;
        }

        public final Reference origin() {
            return d_origin;
        }

        public final int significance() {
            return d_significance;
        }

        public final int failure() {
            return d_failure;
        }

        public final int exception() {
            return d_exception;
        }

        public final int eventcount() {
            return d_eventcount;
        }

        public final void accept(GemItemService service) {
            service.handle(this);
        }
    }

    // ------------------------------------------------------------------
    // TimeDetail(name,value)
    // ------------------------------------------------------------------
    public static final TimeDetail TIMEDETAIL = new TimeDetail("name", new Date(0));

    public static class TimeDetail extends GemTable {
        String d_name;
        Date d_value;

        public TimeDetail(String name, Date value) {
            super("gem_timedetail");
            // Only the name passes through a GemField; the date is stored as given and has no
            // value column.
            d_name = getValueFields()[0].string(name).value();
            d_value = value;
        }

        public String name() {
            return d_name;
        }

        public Date value() {
            return d_value;
        }

        public final void accept(GemItemService service) {
            service.handle(this);
        }

        /**
         * Keys on the timeaspectix column, filled from d_index.
         */
        public GemField[] getKeyFields() {
            return new GemField[]{
                    new GemField("timeaspectix").number(d_index),
            };
        }

        public GemField[] getValueFields() {
            return new GemField[]{
                    new GemField("name").tablename(d_tablename).string(d_name),
            };
        }
    }

    // ------------------------------------------------------------------
    // EventDetail(name,value)
    // ------------------------------------------------------------------
    public static final EventDetail EVENTDETAIL = new EventDetail("name", "value");

    /**
     * Reuses Aspect's columns and constructor, changing only the table name to gem_eventdetail and
     * the accept dispatch.
     */
    public static class EventDetail extends Aspect {
        public EventDetail(String name, String value) {
            super("gem_eventdetail", name, value);
        }

        public final void accept(GemItemService service) {
            service.handle(this);
        }
    }

    // ------------------------------------------------------------------
    // TimeDetailMember(event,timedetail)
    // ------------------------------------------------------------------
    public static class TimeDetailMember extends GemMember {
        public TimeDetailMember(Reference event, Reference detail) {
            super("gem_timedetailmember", event, detail);
        }

        public final void accept(GemItemService service) {
            service.handle(this);
        }

        /**
         * A member row links an event to a time detail, so it returns the EVENT and TIMEDETAIL
         * prototypes.
         */
        public GemTable[] dependsOn() {
            return new GemTable[]{
                    GemTable.EVENT,
                    GemTable.TIMEDETAIL
            };
        }
    }

    // ------------------------------------------------------------------
    // EventDetailMember(event,eventdetail)
    // ------------------------------------------------------------------
    public static class EventDetailMember extends GemMember {
        public EventDetailMember(Reference event, Reference detail) {
            super("gem_eventdetailmember", event, detail);
        }

        public final void accept(GemItemService service) {
            service.handle(this);
        }

        /**
         * Same shape as TimeDetailMember, pointing at the EVENTDETAIL prototype instead.
         */
        public GemTable[] dependsOn() {
            return new GemTable[]{
                    GemTable.EVENT,
                    GemTable.EVENTDETAIL
            };
        }
    }

    // ------------------------------------------------------------------
    // TimeZone(name,dstname,offset,dst)
    // ------------------------------------------------------------------
    public static final TimeZone TIMEZONE = new TimeZone("name", "dstname", 0, false);

    public static class TimeZone extends GemTable {
        String d_name;
        String d_dstname;
        int d_offset;
        boolean d_daylightsaving;

        public TimeZone(String name, String dstname, int offset, boolean dst) {
            super("gem_timezone");
            // Element 0 is read while d_name is null, and element 1 after it is set, so name and
            // dstname must stay first and second in getValueFields.
            d_name = getValueFields()[0].string(name).value();
            d_dstname = getValueFields()[1].string(dstname).value();
            d_offset = offset;
            d_daylightsaving = dst;
        }

        public String name() {
            return d_name;
        }

        public String dstname() {
            return d_dstname;
        }

        public int offset() {
            return d_offset;
        }

        public boolean daylightsaving() {
            return d_daylightsaving;
        }

        public final void accept(GemItemService service) {
            service.handle(this);
        }

        public GemField[] getKeyFields() {
            return new GemField[]{
                    new GemField("timezoneix").number(d_index),
            };
        }

        /**
         * The offset is the third value column, as a number; the daylight-saving flag has no
         * column.
         */
        public GemField[] getValueFields() {
            return new GemField[]{
                    new GemField("timezonename").tablename(d_tablename).string(d_name),
                    new GemField("timezonename_dst").tablename(d_tablename).string(d_dstname),
                    new GemField("offset").number(d_offset),
            };
        }
    }
}
