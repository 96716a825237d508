/*
 * An ArrayList of items that can also hold plain Java values, converting them into items when
 * read, and that serializes its children to XDR. Items and lists call each other recursively for
 * visiting, printing and serialization, and Flattener is the visitor behind the toFlatString
 * methods of both classes.
 */
package nl.cyrofen.cea.chunk;

import java.io.IOException;
import java.util.ArrayList;

/**
 * array list of object value items that can be written to and read from an XDR stream
 */
public class ObjValList extends ArrayList implements XDRSerializable {
	/**
	 * get an object value item
	 */
	public ObjValItem getObjValItem(int i) {
		// Elements that are not items are converted through createFrom on every call; the
		// converted item is not stored back.
		try {
			return (ObjValItem) super.get(i);
		}
		catch (java.lang.ClassCastException notAnObjValItem) {
			return ObjValItem.createFrom(super.get(i));
		}
	}

	/**
	 * Returns the unwrapped value of each item, so code using this as a plain List sees Integers,
	 * Strings and nested lists rather than items.
	 */
	public Object get(int i) {
		try {
			ObjValItem ovi = (ObjValItem)super.get(i);
			return(ovi.getValue());
		}
		catch(java.lang.ClassCastException notAnObjValItem) {
			notAnObjValItem.printStackTrace();
			return super.get(i);
		}
	}

	public String toString() {
		StringBuffer b = new StringBuffer("(");
		for(int i = 0; i < size(); i++) 
			b.append(getObjValItem(i).toString());
		b.append(")");
		return b.toString();
	}
	
	/**
	 * Builds one string from leaf values; lists add no brackets, so nesting is flattened.
	 */
	static class Flattener extends ObjValItem.Visitor {
		String join;
		StringBuffer b = new StringBuffer();
		public Flattener(String aJoin) {
			join = aJoin;
		}
		boolean first = true;
		public void visitItem(ObjValItem item) {
			if (!first)
				b.append(join);
			String itemString = item.getString();
			// A value containing the separator is quoted with double quotes, or single quotes when
			// the separator itself contains a double quote.
			if (itemString.indexOf(join) > -1) {
				if (join.indexOf("\"") > -1)
					itemString = "'" + itemString + "'";
				else
					itemString = "\"" + itemString + "\"";
			}
			b.append(itemString);
			first = false;
		}

		public String toString() {
			return b.toString();
		}
	}
	
	public String toFlatString(String join) {
		Flattener flattener = new Flattener(join);
		accept(flattener);
		return flattener.toString();
	}
	
	public void accept(ObjValItem.Visitor v) {
		for(int i = 0; i < size(); i++) {
			getObjValItem(i).accept (v);
		}
	}
	
	public void writeObject(XDROutputStream xo) throws java.io.IOException{
		writeObject(xo, true);
	}
	
	/**
	 * Layout is child count, then an integer 0, then each child; the buggy flag passes on to the
	 * children and defaults to true here.
	 */
	public void writeObject(XDROutputStream xo, boolean buggy) throws java.io.IOException{
		xo.xdr_integer(size());
		xo.xdr_integer(0); //bug
		for(int i = 0; i < size(); i++) {
			getObjValItem(i).writeObject(xo, buggy);
		}
	}
	
	public void readObject(XDRInputStream xi) throws java.io.IOException{
		readObject(xi, true);
	}
	
	public void readObject(XDRInputStream xi, boolean buggy) throws java.io.IOException{
		int size = xi.xdr_integer();
		// A nonzero second integer is followed by a string, which is read and discarded.
		int objvalclass = xi.xdr_integer(); //bug
		if(objvalclass != 0)
			xi.xdr_string_nullterminated(); // bug reads string
		for(int i = 0; i < size; i++) {
			ObjValItem newobject = new ObjValItem();
			newobject.readObject(xi, buggy);
			add(newobject);
		}
	}

}
