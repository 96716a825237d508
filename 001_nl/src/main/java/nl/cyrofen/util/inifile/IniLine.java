package nl.cyrofen.util.inifile;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/** This class represents one line in the file.
 * Instances will consist of:
 * <ul>
 * <li>initial comment and separator(s), but only if there are names</li>
 * <li>name(s)</li>
 * <li>separator(s) from names to values</li>
 * <li>value(s)</li>
 * <li>end of line comment</li>
 * </ul>
 */
@SuppressWarnings("all")
public class IniLine {
   String comment = null;
   String eolcomment = null;
   List names = null;
   List values = null;
   int linenumber;

   public IniLine (String c, List n, List v, String ec, int lno) {
      if (c != null)
         this.comment = new String(c);
      if (ec != null)
         this.eolcomment = new String(ec);
      if (n != null)
         this.names = new ArrayList(n);
      // values must be non-null here, while names and comments may be null.
      this.values = new ArrayList(v);
      this.linenumber = lno;
   }

   public String name() {
      // Throws NullPointerException when the line was built without names.
      if (!names.isEmpty())
         return (String)names.get(0);
      else
         return null;
   }

   public String value() {
      if (!values.isEmpty())
         return (String)values.get(0);
      else
         return null;
   }

   public int lineno() {
      return linenumber;
   }

   /** Returns an iteration of all the values setting the line */
   public Iterator values() {
      return values.iterator();
   }

   /** Returns an iteration of all the names setting the line */
   public Iterator names() {
      return names.iterator();
   }

   /** The 'values' list is emptied and the commaDelimited value is parsed
   	 into it's constituent values. If the name does not match one of
   	 this lines' names false is returned and nothing is done, otherwise 
   	 true is returned. */
   public boolean setValue(String name, String commaDelimited) {
      boolean nameset = false;
      int index = 0;
      Iterator i = names.iterator();
   	// Only the first matching name is used; the match ignores case.
   	while (i.hasNext() && !nameset) {
   		String thisname = (String)i.next();
   		if (thisname.equalsIgnoreCase(name)) {
   		   values.clear();
   			// Empty fields are dropped by the tokenizer, so "a,,b" gives two values and a value of
   			// "" leaves the list empty.
   			StringTokenizer st = new StringTokenizer(commaDelimited, ",");
   			while (st.hasMoreElements()) {
   				values.add(index, st.nextToken());
   				index++;
   			}
   			nameset = true;
   		}
   	}
   	return nameset;
   }

   /** Returns a String with all values set to the line
    *  seperated by commas. If the name does not match one of
    *  this lines' names null is returned. */
   public String getValue(String name) {
      String value = null;
      Iterator i = names.iterator();
   	while (i.hasNext() && value == null) {
   		String thisname = (String)i.next();
   		if (thisname.equalsIgnoreCase(name)) {
            StringBuffer valueSB = new StringBuffer();
            Iterator valuesIterator = values.iterator();
            while (valuesIterator.hasNext()) {
               valueSB.append(valuesIterator.next());
               if (valuesIterator.hasNext()) {
                  valueSB.append(",");
               }
            }
            value = valueSB.toString();
   		}
   	}
   	return value;
   }

   public String toString() {
      String result = "";
      String separator = "";
      // A line without names is written as values only, with no "=" and no leading comment.
      if (names != null) {
         separator = "";
         if (this.comment != null)
            result = this.comment;
         Iterator i = names.iterator();
         while (i.hasNext()) {
            result = result + separator;
            // The separator is empty before the first item and "," after, so names join as "a,b".
            if (! ","  .equals(separator))
               separator = ",";
            String s = (String)i.next();
            result = result + s;
         }
         // The first value follows "=", later ones ",", e.g. names [x], values [1,2] give "x=1,2".
         separator = "=";
      }
      Iterator i = values.iterator();
      while (i.hasNext()) {
         result = result + separator;
         if (! ","  .equals(separator))
            separator = ",";
         String s = (String)i.next();
         result = result + s;
      }
      if (this.eolcomment != null)
         result = result + eolcomment;
      return result;
   }

   public void write(PrintWriter os) {
      String seperator = "";
      if (names != null) {
         seperator = "";
         if (comment != null)
            os.print(comment);
         Iterator i = names.iterator();
         while (i.hasNext()) {
            os.print(seperator);
            if (! ","  .equals(seperator))
               seperator = ",";
            String s = (String)i.next();
            os.print(s);
         }
         seperator = "=";
      }
      Iterator i = values.iterator();
      while (i.hasNext()) {
         os.print(seperator);
         if (! ","  .equals(seperator))
            seperator = ",";
         String s = (String)i.next();
         // Values go through IniFile.writeValue, so the written form can differ from toString.
         IniFile.writeValue(os, s);
      }
      if (eolcomment != null)
         os.print(eolcomment);
      os.println("");
   }
}
