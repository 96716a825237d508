package nl.cyrofen.util.inifile;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/** The IniSection
  */
public class IniSection {
	private String name; // section name
	private String comment; // comment line before section
	private String eolcomment; // comment at end of line
	private List args;
	private List lines; 
	private int linenumber; // linenumber
	private String line; // line

	/** construction with the section name */
	public IniSection(String startcomment, String sectionname,
					  List arguments, 
					  String eolcomment,
					  int lineno, String l) {
		name = new String(sectionname);
		if(startcomment!=null) comment = new String(startcomment); else comment=null;
		if(eolcomment!=null) this.eolcomment = new String(eolcomment); else this.eolcomment=null;
		args = arguments;
		lines = new ArrayList();

		this.linenumber = lineno;
		line = l;
	}

	/** Add a line to a section */
	public void addLine(IniLine l) {
		lines.add(l);
	}

	/** return the section-name */
	public String name() {
		return name;
	}

	/** return an iterator over the lines of this section */
	public Iterator lines() { return lines.iterator(); }

	/** return an iterator over the Arguments of this section */
	public Iterator arguments() { return args.iterator(); }

	/** return number of arguments */
	public int sizeArgs() { return args.size(); }

	/** return name of argument number i */
	public String getArgName(int i) {
		List elm = (List) args.get(i);
		return (String) elm.get(0);
	}

	/** return value of argument number i */
	public String getArgValue(int i) {
		List elm = (List) args.get(i);
		return (String) elm.get(1);
	}

	/** return unique identifier for this section */
	public String ident() {
		return name;
	}

	/** the set Value method. We iterate over the lines to see if
	  * there is something we can replace with the supplied value.
	  */
	public boolean setValue(String aName, String aVal) {
		boolean nameset = false;
		Iterator i = lines.iterator();
		// Only the first line that accepts the name is changed; the loop stops there.
		while(i.hasNext() && !nameset) {
			IniLine l = (IniLine) i.next();
			nameset = l.setValue(aName, aVal);
		}

		if(!nameset) {
			// subsection did not exist - so append this at the end of this section!
			List names = new ArrayList();
			StringTokenizer st = new StringTokenizer(aName, ",");
			while(st.hasMoreElements())
				names.add(st.nextToken());
			List values = new ArrayList();
			st = new StringTokenizer(aVal, ",");
			while(st.hasMoreElements())
				values.add(st.nextToken());
			// The new line number counts on from the header, e.g. a header on line 10 with 3 lines
			// gives 14; this does not track the real file layout.
			IniLine il = new IniLine("", names, values, "", linenumber+lines.size()+1);
			addLine(il);
		}
		return true; // always true
	}

	/** return the linenumber of the section header line
	  */
	public int lineno() { return linenumber; }

	/** return the section header line
	  */
	public String line() { return line; }

	/** method getValue
	  *  is used to retrieve a value from the section. Iterates
	  *  over all lines - and looks if we find a value.
	  * @return value if found, null if not
	  */
	public String getValue(String name) {
		String value = null;
		Iterator i = lines.iterator();
		// The first line giving a non-null value wins, so for a repeated name the earlier line is
		// used.
		while(i.hasNext() && value==null) {
			IniLine l = (IniLine) i.next();
			value = l.getValue(name);
		}
		return value;
	}

	/** method write
	  *  gets called to write the section to disk. First
	  *  we write the section header, then we ask our
	  *  linecollection to write.
	  */
	public void write(PrintWriter os) {
		String seperator = ":";

		if(comment!=null) os.print(comment);
		os.print("["+name);
		Iterator i = args.iterator();
		while(i.hasNext()) {
			os.print(seperator);
			// The first argument follows the name after ':' and later ones after ',', e.g.
			// [name:a=1,b].
			if(":".equals(seperator)) seperator = ",";

			// Each argument must be an ArrayList of [name, value], as IniParser builds it; other
			// List types throw ClassCastException here.
			List v = (ArrayList) i.next();
			String name = (String) v.get(0);
			String value = (String) v.get(1);
			if(value==null) {
				IniFile.writeValue(os, name);
			} else {
				IniFile.writeValue(os, name);
				os.print("=");
				IniFile.writeValue(os, value);
			}
		}
		os.print("]");
		if(eolcomment != null) os.print(eolcomment);
		os.println("");

		Iterator i1 = lines.iterator();
		while(i1.hasNext()) {
			IniLine l = (IniLine) i1.next();
			l.write(os);
		}
		os.println("");
	}
}
