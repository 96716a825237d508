package nl.cyrofen.cea.gensub.forensic;

/**
 * A field of an event source as kept in the meta index: its name and the type (category) of its
 * values.
 */
public class IndexField {
	private String d_name;
	private String d_type;
	IndexField(String name, String type) {
		d_name=name;
		d_type=type;
	}
	public String name() {
		return d_name;
	}
	public String type() {
		return d_type;
	}
	public boolean equals(Object o) {
		if(!(o instanceof IndexField)) return false;
		IndexField other=(IndexField)o;
		// String.valueOf turns null into "null", so a null name or type equals another null one.
		return String.valueOf(d_name).equals(String.valueOf(other.d_name))
			&& String.valueOf(d_type).equals(String.valueOf(other.d_type));
	}
	public int hashCode() {
		// Builds on the same "null" text as equals, so equal fields always get equal hash codes.
		return (d_name+":"+d_type).hashCode();
	}
}
