/*
 * Holds one typed value (signed or unsigned integer, float, dotted object id, string, octet
 * string, time, or a nested list) and converts it to text, to a parsed form and to and from an XDR
 * byte stream. The type code in d_objvaltype decides which fields are meaningful: each setter
 * switches the code and fills the matching field, and getters like getString and getUInt derive
 * and cache what is missing. Nested values live in an ObjValList, whose accept, toString and
 * read/write methods call back into these items to walk the tree. Visitor subclasses such as
 * ObjValList.Flattener receive one callback per leaf plus enter/leave calls around each list.
 */
package nl.cyrofen.cea.chunk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class ObjValItem implements Cloneable, XDRSerializable, Comparable {
	

	private static final int MSEC_IN_SEC = 1000;
	/**
	 * Type codes are written as-is to XDR streams, and their numeric order is also the ordering
	 * compareTo uses between items of different types.
	 */
	static final int T_INT = 1;
	static final int T_UINT = 2;
	static final int T_FLOAT = 3;
	static final int T_OBJID = 4;
	static final int T_OBJVAL = 5;
	static final int T_STRING = 6;
	static final int T_OCTSTR = 7;
	static final int T_TIME = 8;
	static final int T_POINTER = 9;

	/**
	 * Indexed directly by the type codes, so index 0 is a placeholder and getType depends on the
	 * codes staying 1 to 9.
	 */
	static final String OBJVALTYPE[] = { "ERROR", "int", "uint", "float",
		"objid", "objval", "string", "octstr", "time", "pointer" };

	/**
	 * A new item starts as an empty list (T_OBJVAL); the list itself is only allocated when
	 * getList is first called.
	 */
	public ObjValItem() {
		d_list = null;
		d_int = 0L;
		d_string = "";
		d_objvaltype = T_OBJVAL;
		d_bytes = null;
		d_time = null;
	}

	public ObjValItem(int i) {
		this();
		set(i);
	}

	/**
	 * With signed false the int is stored through setUint, so its bits are kept as-is rather than
	 * reinterpreted as a non-negative value.
	 */
	public ObjValItem(int i, boolean signed) {
		this();
		if (signed)
			set(i);
		else
			setUint(i);
	}

	public ObjValItem(String s) {
		this();
		set(s);
	}

	public ObjValItem(float f) {
		this();
		set(f);
	}

	/**
	 * Wraps a plain Java value in an item by runtime type; an ObjValItem is returned as the same
	 * instance, and any other type throws ClassCastException.
	 */
	public static ObjValItem createFrom(Object o) {
		if(o instanceof String) 
			return new ObjValItem((String)o);
		if(o instanceof Integer)
			return new ObjValItem(((Integer)o).intValue(), SIGNED);
		if(o instanceof List) {
			ObjValItem item = new ObjValItem();
			item.set((List)o);
			return item;
		} 
		if(o instanceof Float) 
			return new ObjValItem(((Float)o).floatValue());
		if(o instanceof java.util.Date) {
			ObjValItem item = new ObjValItem();
			Date date = (Date) o;
			// Fractions of a second are dropped: a Date at 12500 ms becomes "12.000000", which
			// setTime turns back into 12000 ms.
			int seconds = (int)(date.getTime()/MSEC_IN_SEC);
			item.setTime(seconds + ".000000");
			return item;
		}
		if(o instanceof ObjValItem)
			return (ObjValItem) o;
		throw new ClassCastException();
	}


	/**
	 * Parses the textual item syntax with the generated ChunkParser, propagating its
	 * ParseException.
	 */
	public static ObjValItem createFromString(String s) throws ParseException{
		ChunkParser parser = new ChunkParser(new java.io.StringReader(s));
		return(parser.ObjValItem());
	}

	/**
	 * Leaf callbacks all funnel into visitItem, so a subclass that only overrides visitItem sees
	 * every leaf as a whole item; enterObjVal and leaveObjVal bracket each nested list.
	 */
	public static class Visitor {
		protected void visitItem(ObjValItem item) {
			return;
		}
		public void visitOctString(ObjValItem item, byte[] octets) {
			visitItem(item);
		}
		public void visitString(ObjValItem item, String value) {
			visitItem(item);
		}
		public void visitObjId(ObjValItem item, String value) {
			visitItem(item);
		}
		public void visitInt(ObjValItem item, int value) {
			visitItem(item);
		}
		public void visitUInt(ObjValItem item, long value) {
			visitItem(item);
		}
		public void visitFloat(ObjValItem item, float value) {
			visitItem(item);
		}
		public void visitTime(ObjValItem item, Date date) {
			visitItem(item);
		}
		public void enterObjVal(ObjValItem item, List children) {
		}
		public void leaveObjVal(ObjValItem item, List children) {
		}
	}

	/**
	 * Dispatches on the type code; a T_POINTER item or an unknown code produces no callback at
	 * all.
	 */
	public void accept(Visitor v) {
		switch (d_objvaltype) {
		case T_INT:
			v.visitInt(this, (int) d_int);
			break;
		case T_UINT:
			v.visitUInt(this, getUInt());
			break;
		case T_FLOAT:
			v.visitFloat(this, d_float);
			break;
		case T_OBJID:
			v.visitObjId(this, d_string);
			break;
		// A list item gets enter, then one accept per child (which may recurse), then leave,
		// giving a depth-first walk.
		case T_OBJVAL:
			v.enterObjVal(this, getList());
			getList().accept(v);
			v.leaveObjVal(this, getList());
			break;
		case T_STRING:
			v.visitString(this, getString());
			break;
		case T_OCTSTR:
			v.visitOctString(this, d_bytes);
			break;
		case T_TIME:
			v.visitTime(this, d_time);
			break;
		}
	}

	/**
	 * create an objval of type objid
	 *
	 * @param s
	 * string of the form <br>
	 * 5.4.3.2.1.1
	 * @return
	 * an object value
	 */
	public static ObjValItem objIdCreate(String s) {
		ObjValItem o = new ObjValItem();
		o.setObjId(s);
		return o;
	}

	/**
	 * returns a copy of this object
	 */
	public ObjValItem copy() {
		try {
			return (ObjValItem) clone();
		}
		catch(CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Turns any item back into an empty list, whatever it held before.
	 */
	public void clear() {
		d_objvaltype = T_OBJVAL;
		getList().clear();
	}

	/**
	 * Compares dotted ids numerically part by part, so "1.10" sorts after "1.9". When all shared
	 * parts match, the first id is smaller only if it has fewer remaining parts: "1.2" against
	 * "1.2.3" gives -1.
	 */
	public static int compareObjId(String o1, String o2) {
		int i = 0;
		StringTokenizer st1 = new StringTokenizer(o1, ".");
		StringTokenizer st2 = new StringTokenizer(o2, ".");
		while (st1.hasMoreElements() && st2.hasMoreElements() && i == 0) {
			Integer i1 = Integer.valueOf(st1.nextToken());
			Integer i2 = Integer.valueOf(st2.nextToken());
			i = i1.compareTo(i2);
		}

		if (i == 0) {
			if (st1.countTokens() < st2.countTokens())
				i = -1;
			else
				i = 1;
		}
		return i;
	}


	/**
	 * Equal items give 0; otherwise the type code decides first, and only same-type items compare
	 * by value through getValue or compareObjId.
	 */
	public int compareTo(Object o) {
		if(equals(o))
			return 0;
		if (o instanceof ObjValItem) {
			ObjValItem oi = (ObjValItem) o;

			if (d_objvaltype != oi.d_objvaltype) {
				if (d_objvaltype < oi.d_objvaltype)
					return -1;
				return 1;
			}
			switch (d_objvaltype) {
			case T_OBJVAL:
			case T_STRING:
			case T_INT:
			case T_UINT:
			case T_FLOAT:
			case T_TIME:
				return ((Comparable)getValue()).compareTo(oi.getValue());
			case T_OBJID:
				return compareObjId(d_string, oi.d_string);
			}
		}
		return 1;
	}

	/**
	 * Lists compare element-wise; every other type compares by its string form plus type code, so
	 * int 5 and uint 5 are not equal. An ObjValable is unwrapped to its item before comparing.
	 */
	public boolean equals(Object o) {
		if(o instanceof ObjValItem) {
			ObjValItem oi = (ObjValItem) o;
			if(d_objvaltype == T_OBJVAL)
				return(getList().equals(oi.getList()));
			return(	getString().equals(oi.getString()) && d_objvaltype == oi.d_objvaltype);
		}
			
		if(o instanceof ObjValable)
			return equals(((ObjValable)o).wrappedObjValItem());
		return false;
	}
	

	/**
	 * Returns a boxed or underlying value for the type; unsigned values come back as a Long so
	 * values above the int range stay positive.
	 */
	public Object getValue() {
		switch (d_objvaltype) {
		case T_INT:
			return new Integer((int) d_int);
		case T_UINT:
			return new Long(getUInt());
		case T_FLOAT:
			return new Float(d_float);
		case T_OBJID:
			return d_string;
		case T_OBJVAL:
			return getList();
		case T_STRING:
			return getString();
		case T_OCTSTR:
			return d_bytes;
		case T_TIME:
			return d_time;
		default:
			return this;
		}
	}

	/**
	 * Clearing d_string makes getString rebuild the text from the new number on demand.
	 */
	public void set(int i) {
		d_objvaltype = T_INT;
		d_int = i;
		d_string = null;
	}

	/**
	 * Unlike the int setter, a long stores an unsigned value; d_converted marks d_int as already
	 * valid.
	 */
	public void set(long i) {
		d_objvaltype = T_UINT;
		d_int = i;
		d_converted = true;
		d_string = null;
	}

	public void set(float f) {
		d_objvaltype = T_FLOAT;
		d_float = f;
		d_string = null;
	}

	/**
	 * A cooked string clears the raw form so getRawString re-escapes it on demand.
	 */
	public void set(String s) {
		d_objvaltype = T_STRING;
		d_string = s;
		d_rawstring = null;
	}

	/**
	 * Escaped form of a string value; either this or d_string may be null, and each is derived
	 * from the other when requested.
	 */
	String d_rawstring = null;

	public void setRawString(String s) {
		d_objvaltype = T_STRING;
		d_rawstring = s;
		d_string = null;
	}
	
	public String getRawString() {
		if(d_rawstring == null)
			d_rawstring = ChunkParser.stringify(d_string);
		return d_rawstring;
	}

	public void set(List braces) {
		d_objvaltype = T_OBJVAL;

		// An ObjValList is adopted by reference, so later changes to it show in this item; any
		// other List is copied element by element into the item's own list.
		if (braces instanceof ObjValList)
			d_list = (ObjValList) braces;
		else {
			getList().clear();
			getList().addAll(braces);
		}
	}

	public void add(ObjValItem o) {
		d_objvaltype = T_OBJVAL;
		getList().add(o);
	}

	/**
	 * Adds the whole list as a single nested child item, not its elements one by one.
	 */
	public void add(ObjValList list) {
		d_objvaltype = T_OBJVAL;
		ObjValItem newitem = new ObjValItem();
		newitem.set(list);
		getList().add(newitem);
	}

	public void addAll(ObjValList items) {
		d_objvaltype = T_OBJVAL;
		for (int i = 0; i < items.size(); i++)
			getList().add(items.getObjValItem(i));
	}

	public void setObjId(String s) {
		d_objvaltype = T_OBJID;
		d_string = s;
	}

	/**
	 * Expects colon-separated hex bytes, for example "0a:ff" giving bytes 10 and -1; d_string
	 * keeps the original text for serialization.
	 */
	public void setOctstr(String s) {
		d_objvaltype = T_OCTSTR;
		d_string = s;
		StringTokenizer st = new StringTokenizer(s, ":");
		d_bytes = new byte[st.countTokens()];
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String tok = st.nextToken();
				int j = Integer.parseInt(tok, 16);
				d_bytes[i] = (byte) j;
				i++;
			}
		}
		catch (NumberFormatException nfe) {
			throw new RuntimeException("ObjValItem not an octstring: " + s);
		}
	}

	/**
	 * Stores the int and its decimal text eagerly, so no lazy parse is needed.
	 */
	public void setUint(int i) {
		d_objvaltype = T_UINT;
		d_int = i;
		d_string = String.valueOf(i);
	}

	/**
	 * False means d_int is stale and must be parsed from d_string before use.
	 */
	private boolean d_converted = true;

	/**
	 * Defers parsing: the text is kept and only converted in getUInt on first access.
	 */
	public void setUint(String s) {
		d_objvaltype = T_UINT;
		d_int = 0L;
		d_converted = false;
		d_string = s;
	}

	/**
	 * Takes "seconds.microseconds"; for "12.500000" this gives 12*1000 + 500000/1000 = 12500 ms.
	 * Text without a dot yields time 0.
	 */
	public void setTime(String value) {
		d_objvaltype = T_TIME;
		d_string = value;
		long secs = 0;
		int i = value.lastIndexOf(".");
		long usecs = 0;

		if (i != -1) {
			secs = Long.parseLong(value.substring(0, i));
			usecs = Long.parseLong(value.substring(i + 1));
		}

		long l = secs * MSEC_IN_SEC + usecs / 1000;
		d_time = new Date(l);
	}

	public String getType() {
		return (OBJVALTYPE[d_objvaltype]);
	}

	/**
	 * A negative index counts from the end of the list, so -1 is the last child; a non-list item
	 * returns itself for any index.
	 */
	public ObjValItem get(int i) {
		if(i < 0)
			i = getList().size() + i;
		if (d_objvaltype == T_OBJVAL)
			return getList().getObjValItem(i);
		else
			return this;
	}

	/**
	 * Removes and returns the last child of a list item; non-list items are returned unchanged.
	 */
	public ObjValItem shrink() {
		if(d_objvaltype == T_OBJVAL)
			return (ObjValItem)getList().remove(getList().size() - 1);
		return this;
	}

	public int getInt() {
		switch (d_objvaltype) {
		case T_INT:
			return (int) d_int;
		case T_UINT:
			return (int) getUInt();
		}

		return 0;
	}

	/**
	 * Parses the deferred text from setUint(String) at most once, then caches it in d_int.
	 */
	public long getUInt() {
		switch (d_objvaltype) {
		case T_INT:
			return (long) getInt();
		case T_UINT:
			if (!d_converted) {
				d_int = Long.parseLong(d_string);
				d_converted = true;
			}
			return d_int;
		}
		return 0L;
	}

	public byte[] getData() {
		return d_bytes;
	}

	/**
	 * A null d_string means the text has not been built yet; it is derived from the numeric field
	 * or by unescaping the raw string, then cached.
	 */
	public String getString() {
		if(d_string == null)
			switch (d_objvaltype) {
			case T_INT:
				d_string = String.valueOf(d_int);
				break;
			case T_UINT:
				d_string = String.valueOf(getUInt());
				break;
			case T_FLOAT:
				d_string = String.valueOf(d_float);
				break;
			case T_STRING:
				d_string = ChunkParser.destringify(d_rawstring);
				break;
			}
		return d_string;

	}

	public float getFloat() {
		return d_float;
	}

	public Date getTime() {
		return d_time;
	}

	/**
	 * Strings print in escaped raw form so the output keeps quoting, while lists print their
	 * children in parentheses.
	 */
	public String toString() {
		if(d_objvaltype == T_OBJVAL) {
			StringBuffer b = new StringBuffer();
			b.append("(objval)");
			b.append(getList().toString());
			return b.toString();
		}
		if(d_objvaltype == T_STRING) 
			return new StringBuffer().append("(").append(getType()).append(") ").append(getRawString()).toString();
		return new StringBuffer().append("(").append(getType()).append(") ").append(getString()).toString();
	}
	
	/**
	 * Joins all leaf values of this item, nested lists included, with the given separator.
	 */
	public String toFlatString(String join) {
		ObjValList.Flattener flattener = new ObjValList.Flattener(join);
		accept(flattener);
		return flattener.toString();
	}
	
	public int size() {
		return getList().size();
	}

	/**
	 * Iterates over the children of the list; remove deletes the last returned child and steps the
	 * cursor back so the next child is not skipped.
	 */
	private class Itr implements Iterator {
		int cursor = 0;
		int lastRet = -1;

		public boolean hasNext() {
			return cursor != size();
		}

		public Object next() {
			Object next = getList().getObjValItem(cursor);
			lastRet = cursor++;
			return next;
		}

		public void remove() {
			if (lastRet == -1)
				throw new IllegalStateException();
			try {
				getList().remove(lastRet);
				if (lastRet < cursor)
					cursor--;
				lastRet = -1;
			}
			catch (IndexOutOfBoundsException e) {
				throw new ConcurrentModificationException();
			}
		}
	}

	/**
	 * Lazily creates the child list, so list operations work even on items never set as lists.
	 */
	private ObjValList getList() {
		if(d_list == null)
			d_list = new ObjValList();
		return d_list;
	}

	public Iterator iterator() {
		return new Itr();
	}

	public Enumeration objidElements() {
		return new StringTokenizer(d_string, ".");
	}

	/**
	 * Returns the first id part as a number, for example 5 for "5.4.3", or 0 for an empty id.
	 */
	public Integer objidClass() {
		Enumeration e = objidElements();
		if(e.hasMoreElements())
			return new Integer(e.nextElement().toString());
		return(new Integer(0));
	}
	
	/**
	 * Lists hash by content and other types by their printed form, which matches equals comparing
	 * string form and type.
	 */
	public int hashCode() {
		if(d_objvaltype == T_OBJVAL)
			return getList().hashCode();
		return toString().hashCode();
	}
	
	/**
	 * An IOException during writing is only printed; the bytes written so far are still returned.
	 */
	public byte[] toByteArray() {
		ByteArrayOutputStream byteout = new ByteArrayOutputStream();
		XDROutputStream xdrout = new XDROutputStream(byteout);
		try {
			writeObject(xdrout);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return(byteout.toByteArray());
	}
		
	public static ObjValItem fromByteArray(byte[] bytes) throws IOException {
		ByteArrayInputStream bytein = new ByteArrayInputStream(bytes);
		XDRInputStream xdrin = new XDRInputStream(bytein);
		ObjValItem readitem = new ObjValItem();
		readitem.readObject(xdrin);
		return(readitem);
	}

	public void writeObject(XDROutputStream xo) throws java.io.IOException {
		writeObject(xo, false);
	}
	
	/**
	 * Writes the type code and then the value; with buggy set a list item writes its type code
	 * twice, and readObject with the same flag consumes the extra integer.
	 */
	public void writeObject(XDROutputStream xo, boolean buggy) throws java.io.IOException{
		xo.xdr_integer(d_objvaltype);
		switch(d_objvaltype) {
		case T_INT: 
			xo.xdr_integer((int)d_int);
			break;
		case T_UINT:
			xo.xdr_integer((int) getUInt());
			break;
		case T_FLOAT:
			xo.xdr_float(d_float);
			break;
		case T_OBJID:
			xo.xdr_string_nullterminated(d_string);
			break;
		case T_OBJVAL:
			if(buggy)
				xo.xdr_integer(d_objvaltype);
			getList().writeObject(xo);
			break;
		case T_STRING:
			xo.xdr_string_nullterminated(getString());
			break;
		case T_OCTSTR:
			xo.xdr_string_nullterminated(d_string);
			break;
		case T_TIME:
			// Time goes out as whole seconds plus microseconds derived from the leftover
			// milliseconds, so 12500 ms becomes 12 and 500000.
			long msecs = d_time.getTime();
			xo.xdr_integer((int)(msecs / MSEC_IN_SEC));
			xo.xdr_integer((int)(msecs % MSEC_IN_SEC) * MSEC_IN_SEC);
			break;
		}
	}
	
	public void readObject(XDRInputStream xi) throws java.io.IOException{
		readObject(xi, false);
	}
	
	/**
	 * Must be called with the same buggy flag that was used when writing, or the stream position
	 * drifts for list items.
	 */
	public void readObject(XDRInputStream xi, boolean buggy) throws java.io.IOException{
		d_objvaltype = xi.xdr_integer();
		switch(d_objvaltype) {
		case T_INT: 
			set(xi.xdr_integer());
			break;
		case T_UINT:	
			setUint(xi.xdr_integer());
			break;
		case T_FLOAT:
			set(xi.xdr_float());
			break;
		case T_OBJID:
			setObjId(xi.xdr_string_nullterminated());
			break;
		case T_OBJVAL:
			if(buggy)
				xi.xdr_integer();  //bug
			getList().readObject(xi);
			break;
		case T_STRING:
			set( xi.xdr_string_nullterminated());
			break;
		case T_OCTSTR:
			setOctstr(xi.xdr_string_nullterminated());
			break;
		case T_TIME: 	
			int secs = xi.xdr_integer();
			int usecs = xi.xdr_integer();
			d_time = new Date();
			d_time.setTime((long)secs * MSEC_IN_SEC + usecs / 1000);
			// Rebuilds the text without zero padding, so 500000 microseconds reads back as
			// "12.500000" but 5000 becomes "12.5000".
			d_string = new StringBuffer().append(secs).append(".").append(usecs).toString();
			break;
		}

	}

	/**
	 * Shared preset instances; the set methods change them in place for every holder.
	 */
	public static final boolean SIGNED = true;
	public static final boolean UNSIGNED = false;
	/**
	 * preallocated zero
	 */
	public static final ObjValItem SIGNEDZERO = new ObjValItem(0, SIGNED);
	/**
	 * preallocated zero
	 */
	public static final ObjValItem UNSIGNEDZERO = new ObjValItem(0, UNSIGNED);
	/**
	 * preallocated one
	 */
	public static final ObjValItem SIGNEDONE = new ObjValItem(1, SIGNED);
	/**
	 * preallocated one
	 */
	public static final ObjValItem UNSIGNEDONE = new ObjValItem(1, UNSIGNED);



	/**
	 * Child list of a T_OBJVAL item, null until getList first runs.
	 */
	ObjValList d_list = null;
	/**
	 * Holds both signed and unsigned integers; the type code decides how it is read.
	 */
	long d_int = 0L;
	float d_float;        /* if float */
	/**
	 * Text form of the value, or cached derived text; null means not yet derived.
	 */
	private String d_string = "";
	int d_objvaltype = T_OBJVAL;
	byte d_bytes[] = null;           /* if opaque */
	Date d_time = null;
}
