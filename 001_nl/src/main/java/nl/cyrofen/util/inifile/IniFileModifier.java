package nl.cyrofen.util.inifile;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * IniFileModifier is a Java utility class
 * specifically designed for Java applets and applications.
 * Its purpose is to encapsulate the functionality of initialization (ini) file
 * loading and parsing and also to provide functions to add and remove sections,
 * keys and values at runtime.
 */
@SuppressWarnings("all")
public class IniFileModifier {
   /** if the file was loaded or not */
   private boolean bLoaded = false;
   /** the stream for loading the data, can be null if no stream is used */
   private InputStream d_stream = null;
   /** name of the file */
   private String   d_name       = null;
   /** used for readback of element names */
   private List     d_sections   = new Vector();

   /** the scale for parsing numbers */
   private static final int DECIMAL_SCALE = 10;

   /** public constructor */
   public IniFileModifier() {
      d_name = "";
   }

   /** public constructor
    * @param _name the name of the file, including the path
    */
   public IniFileModifier(String _name) {
      this();
      d_name = _name;
      bLoaded = load();
   }

   /** public constructor
    * @param _stream the stream
    */
   public IniFileModifier(InputStream _stream) {
      this();
      d_stream = _stream;
      bLoaded = load();
   }

   /** removes all elements
    */
   public void clear() {
      d_sections.clear();
   }

   /** if data is loaded from file
    * @return if the file is loaded
    */
   public boolean isLoaded() {
      return bLoaded;
   }

   /** loads the data from file or stream
    * @return true if all is ok
    */
   public boolean load() {
      clear();
      try {
         BufferedReader inData = null;
         if (d_stream != null) {
            //...open the stream for reading
            inData = new BufferedReader(new InputStreamReader(d_stream));
         } else {
            //...open the file for reading
            inData = new BufferedReader(new FileReader(d_name));
         }
         String sLine = null;
         ReportSection section = null;
         boolean bNext = true;
         // ready() rather than readLine() drives the loop, so a stream that has no data buffered
         // yet ends the parse early.
         while (inData.ready()) {
            //...read first line, could be a section
            if (bNext) {
               sLine = inData.readLine();
               if ((sLine != null)
               && (sLine.trim().startsWith("["))
               && (sLine.trim().endsWith("]"))) {
                  //...create instance and set name
                  section = new ReportSection(sLine);
               }
            }
            // Lines before the first section header never belong to a section and are skipped.
            if (section == null) {
               //...not a section
               continue;
            }
            //...add the new section
            d_sections.add(section);
            //...read on to get the values
            String sName = sLine.trim();
            // After the inner loop stops at a new header, bNext is false, so this test sees that
            // header and the new section is added on the next pass without reading another line.
            if (sName.startsWith("[") && sName.endsWith("]")) {
               //...next = another section, if not then values will get lost!
               bNext = true;
               //...read the following lines up to the next section
               while (inData.ready()) {
                  //...we have to get the elements out
                  sLine = inData.readLine();
                  // A null line is stored as an empty line, which becomes a remark value because
                  // it holds no "=".
                  if (sLine == null) {
                     sLine = "";
                  }
                  //...test for section
                  sName = sLine.trim();
                  if (sName.startsWith("[") && sName.endsWith("]")) {
                     //...create instance and set name
                     section = new ReportSection(sName);
                     //...do not read next
                     bNext = false;
                     // The header just read is kept in sLine and section, so the outer loop adds
                     // it instead of reading past it.
                     break;
                  }
                  //...now add an element name/value pair
                  section.put(new ReportValue(sLine));
               }
            }
         }
         //...close again
         inData.close();
         //...we are ok
         return true;
      } catch (FileNotFoundException exc) {
         log("load:" + exc);
      } catch (IOException exc) {
         log("load:" + exc);
      }
      // Failure leaves d_sections cleared, so a failed reload drops all data held before it.
      return false;
   }

   /** stores data to disk
    * @return true if all is ok
    */
   public boolean save() {
      // The file is truncated before any section is written, so an IOException part way leaves a
      // partial file.
      try {
         //...open stream for writing in this mode
         DataOutputStream out = new DataOutputStream(
              new FileOutputStream(d_name, false));
         //...loop through all entries and write them
         for (Iterator e = d_sections.iterator(); ; ) {
            // Only the hasNext/next step is synchronized; writing a section runs outside the lock.
            ReportSection section;
            synchronized (this) {
               if (!e.hasNext()) {
                  break;
               }
               section = (ReportSection)e.next();
            }
            //...write it out
            section.write(out);
         }
         //...close stream
         out.close();
         //...ok
         return true;
      } catch (IOException exc) {
         //...not ok
         log("save:" + exc);
         return false;
      }
   }

   /** reload the data
    * @param _name the new file to load data from, also resets the file name
    * @return true if all is ok
    */
   public boolean reload(String _name) {
      //...set the name
      setName(_name);
      d_stream = null;
      return load();
   }

   /**
    * @return the name of the file
    */
   public String getName() {
      return d_name;
   }

   /** sets the name of the file
    * @param _name name of the file
    */
   public void setName(String _name) {
      d_name = _name;
   }

   /** gets all sections incl. key/value pairs
    * @param _name the name of the section
    * @return an 2d array with all key/value pairs
    */
   public String[][] getSection2String(String _name) {
      //...get the data
      Hashtable section = get(_name);
      if (section == null) {
         //...we are not ok
         return (String[][])null;
      }
      //...create return value
      String[][] sValues = new String[section.size()][2];

      //...fill in the lines
      String sKey   = null;
      String sValue = null;
      Enumeration e = section.keys();
      // Slots are filled from the end, so key order is reversed compared to the enumeration.
      for (int i = section.size() - 1; true; i--) {
         synchronized (section) {
            if (!e.hasMoreElements()) {
               //...no more elements
               break;
            }
            //...next element
            sKey   = (String)e.nextElement();
         }
         sValue = (String)section.get(sKey);
         //...add to the list
         sValues[i][0] = sKey;
         sValues[i][1] = sValue;
      }

      //...we are ok
      return sValues;
   }

   /** gets the names of all sections
    * @return an array of all names
    */
   public String[] getNameSections() {
      //...size might be too big as other sections may be disabled/removed
      String[] temp = new String[d_sections.size()];
      // Remark sections are counted in temp's size but never copied, so temp may have unused slots
      // at the end.
      int index = 0;
      //...create return value
      for (Iterator e = d_sections.iterator(); ; ) {
         ReportSection section;
         synchronized (this) {
            if (!e.hasNext()) {
               break;
            }
            section = (ReportSection)e.next();
         }
         //...skip obsolete
         if (!section.isRemark()) {
            temp[index++] = section.getName();
         }
      }
      //...create the correct size array
      String[] result = new String[index];
      for (int i=0; i < index; i++) {
         result[i] = temp[i];
      }
      //...we are ok
      return result;
   }

   /** returns number of entries in section, ignores 'rem'
    * @param _name the name of the section
    * @return number of entries in section
    */
   public int size(String _name) {
      // Throws NullPointerException when the section does not exist, since get returns null then.
      return get(_name).size();
   }

   /** returns copy of possibilities (name / value) of section
    * possibility = key/value
    * @param _name the name of the section
    * @return table of possibilities and their values
    */
   public Hashtable get(String _name) {
      //...position of the section
      int index = d_sections.indexOf(new ReportSection(_name));
      // Lookup uses ReportSection.equals, which compares lower-cased name hash codes, so section
      // names match case-insensitively.
      if (index == -1) {
         //...not found
         return (Hashtable)null;
      }
      //...get the element
      ReportSection section = (ReportSection)d_sections.get(index);
      //...create return value
      Hashtable result = new Hashtable();
      //...fill in the data
      for (Iterator e = section.elements(); ; ) {
         ReportValue value;
         synchronized (section) {
            if (!e.hasNext()) {
               break;
            }
            value = (ReportValue)e.next();
         }
         //...skip obsolete
         if (!value.isRemark()) {
            // Keys keep the case they were read with, so lookups in the returned table are
            // case-sensitive even though section lookup is not.
            result.put(value.getName(), value.getValue());
         }
      }
      //...we are ok
      return result;
   }

   /** returns the value
    * @param _sSection the name of the section
    * @param _sName the name of the key
    * @return the value as string, can be null!
    */
   public String get(String _sSection, String _sName) {
      //...get the data, getting a section does not return 'rem' entries
      Hashtable section = get(_sSection);
      //...check if we have it
      return (section != null ? (String)section.get(_sName) : null);
   }

   /** returns the value
    * @param _sSection the name of the section
    * @param _sName the name of the key
    * @param _sDefault the default value
    * @return the value as string
    */
   public String get(String _sSection, String _sName, String _sDefault) {
      String sValue = get(_sSection, _sName);
      return sValue != null ? sValue : _sDefault;
   }

   /** returns the int value
    * @param _sSection the name of the section
    * @param _sName the name of the key
    * @param iDefault the default value
    * @return the value as int
    */
   public int get(String _sSection, String _sName, int iDefault) {
      String sValue = get(_sSection, _sName);
      // An absent or unparsable value yields the default; "12abc" gives iDefault.
      int iValue = iDefault;
      if (sValue != null) {
         try {
            //...create an int value
            iValue = Integer.parseInt(sValue, DECIMAL_SCALE);
         } catch (NumberFormatException exc) {
            exc.getMessage();
         }
      }
      return iValue;
   }

   /** returns the long value
    * @param _sSection the name of the section
    * @param _sName the name of the key
    * @param lDefault the default value
    * @return the value as long
    */
   public long get(String _sSection, String _sName, long lDefault) {
      String sValue = get(_sSection, _sName);
      long lValue = lDefault;
      if (sValue != null) {
         try {
            //...create a long value
            lValue = Long.parseLong(sValue, DECIMAL_SCALE);
         } catch (NumberFormatException exc) {
            exc.getMessage();
         }
      }
      return lValue;
   }

   /** returns the boolean value
    * @param _sSection the name of the section
    * @param _sName the name of the key
    * @return the value as boolean
    */
   public boolean getBool(String _sSection, String _sName) {
      // Numbers above zero mean true, zero and negatives false; any other text is true only for
      // "true" in any case, e.g. "5" is true, " TRUE " is true, "yes" is false.
      String sValue = get(_sSection, _sName);
      boolean bValue = false;
      if (sValue != null) {
         try {
            //...create a long value
            long l = Long.parseLong(sValue, DECIMAL_SCALE);
            //...value is greater zero
            bValue = l > 0;
         } catch (NumberFormatException exc) {
            //...try for a String value
            bValue = sValue.trim().equalsIgnoreCase("true");
         }
      }
      return bValue;
   }

   /** sets the value
    * @param _sSection the name of the section, does the job!!
    * @param _sName the name of the key, can be null
    * @param _sValue the value as string
    */
   public void put(String _sSection, String _sName, String _sValue) {
      if (_sSection == null) {
         //...no section wanted?
         return;
      }
      //...create section
      ReportSection section = new ReportSection(_sSection);
      //...check if section really exists
      int index = d_sections.indexOf(section);
      // A new section goes at the end of the list, so save writes it last.
      if (index == -1) {
         //...needs to be added
         d_sections.add(section);
      } else {
         //...get the one in the list
         section = (ReportSection)d_sections.get(index);
      }
      //...sub-key given?
      if (_sName != null) {
         //...add the value or replace it if already there
         section.put(_sName, (_sValue != null ? _sValue : ""));
      }
   }

   /** sets the name only
    * @param _sSection the name of the section
    */
   public void put(String _sSection) {
      // Creates the section only; no key is added.
      put(_sSection, null, null);
   }

   /** sets the value
    * @param _sSection the name of the section
    * @param _sName the name of the key
    */
   public void put(String _sSection, String _sName) {
      put(_sSection, _sName, "");
   }

   /** sets the int value
    * @param _sSection the name of the section
    * @param _sName the name of the key
    * @param iValue the value as int
    */
   public void put(String _sSection, String _sName, int iValue) {
      put(_sSection, _sName, String.valueOf(iValue));
   }

   /** sets the long value
    * @param _sSection the name of the section
    * @param _sName the name of the key
    * @param lValue the value as long
    */
   public void put(String _sSection, String _sName, long lValue) {
      put(_sSection, _sName, String.valueOf(lValue));
   }

   /** sets the values of a Hashtable
    * @param _sSection the name of the section
    * @param _table the values to put in a section
    */
   public void put(String _sSection, Hashtable _table) {
      //...set the section
      put(_sSection);
      //...hashtable ok?
      if (_table == null) {
         return;
      }
      //...add all values
      String sKey   = null;
      String sValue = null;
      Enumeration e   = _table.keys();
      while (true) {
         synchronized (_table) {
            if (!e.hasMoreElements()) {
               break;
            }
            //...next element
            sKey   = (String)e.nextElement();
         }
         // Each pair goes through put, so keys already present in the section are replaced rather
         // than duplicated.
         sValue = (String)_table.get(sKey);
         //...add the value to the section
         put(_sSection, sKey, sValue);
      }
   }

   /** removes a value
    * @param _sSection the name of the section
    * @param _sName the name of the key
    */
   public void remove(String _sSection, String _sName) {
      //...position of the section
      int index = d_sections.indexOf(new ReportSection(_sSection));
      if (index == -1) {
         //...not found
         return;
      }
      //...get the element
      ReportSection section = (ReportSection)d_sections.get(index);
      //...remove element
      section.remove(_sName);
   }

   /** removes the section
    * @param _sName the name of the section
    */
   public void remove(String _sName) {
      // Removes only the first section whose name matches case-insensitively.
      d_sections.remove(new ReportSection(_sName));
   }

   /** creates a string representation
    * @return the string representation
    */
   public String toString() {
      StringBuffer sb = new StringBuffer();
      //...get all the elements, values ...
      for (Iterator e = d_sections.iterator(); ; ) {
         ReportSection section;
         synchronized (this) {
            if (!e.hasNext()) {
               break;
            }
            section = (ReportSection)e.next();
         }
         //...add key/value pair
         sb.append(section.toString());
      }
      return "IniFile::\n" + sb.toString();
   }

   /**
    * Class to hold the values of a section
    */
   final static class ReportSection {
      /** original line */
      private String d_line;
      /** the name of the section */
      private String d_name   = "";
      /** is section obsolete */
      private boolean d_remark = false;
      /** the values of the section */
      private List d_values   = new Vector();


      /** public constructor
       * @param _line the line
       */
      ReportSection(String _line) {
         // The original text is kept so a remark line can be written back unchanged.
         d_line = _line;
         if (d_line == null) {
            d_line = "";
         }
         //...set name
         setName(d_line);
      }


      /** writes the data to a stream
       * @param _out the stream to write to
       */
      protected void write(DataOutputStream _out) throws IOException {
         if (_out == null) {
            return;
         }
         try {
            //...normalize the line
            if (!d_remark) {
               // Non-remark headers are rebuilt from the name, so extra spacing around the
               // brackets is not kept on save.
               d_line = "[" + d_name + "]";
            }
            //...add first part
            _out.write((d_line + "\n").getBytes());
            //...add values
            for (Iterator e = d_values.iterator(); ; ) {
               ReportValue value;
               synchronized (this) {
                  if (!e.hasNext()) {
                     break;
                  }
                  value = (ReportValue)e.next();
               }
               //...write it out
               value.write(_out);
            }
         } catch (IOException exc) {
            log("writeSection:" + exc);
            throw exc;
         }
      }

      /** returns number of values in section, ignores 'rem'
       * @return the number of values
       */
      public int size() {
         //...loop through values and check for number
         int count = 0;
         for (Iterator e = d_values.iterator(); ; ) {
            ReportValue value;
            synchronized (this) {
               if (!e.hasNext()) {
                  break;
               }
               value = (ReportValue)e.next();
            }
            //...add if not a remark
            if (!value.isRemark()) {
               count++;
            }
         }
         //...rteturn the counted values
         return count;
      }

      /** returns an iterator over the values in a section
       * @return the iterator of the elements
       */
      public Iterator elements() {
         return d_values.iterator();
      }

      /** sets a value in the section
       * @param _value the value to set
       */
      public void put(ReportValue _value) {
         if (_value == null) {
            return;
         }
         //...find value
         int index = d_values.indexOf(_value);
         //...check if not exists, if then add
         if (index == -1) {
            d_values.add(_value);
         } else {
           ((ReportValue)d_values.get(index)).setValue(_value.getValue());
         }
      }

      /** sets a value in the section
       * @param _sName the name or key of the value
       * @param _sValue the value
       */
      public void put(String _sName, String _sValue) {
         // The key is rebuilt into a line and parsed again, so a key holding "=" is cut at its
         // first "=".
         put(new ReportValue(_sName + "=" + _sValue));
      }

      /** removes a value
       * @param _sName the name or key of the value
       */
      public void remove(String _sName) {
         // The probe has an empty value; equality depends only on the name, so any value matches.
         d_values.remove(new ReportValue(_sName + "="));
      }

      /** returns the hash code of the object
       * @return the hashcode of this instance
       */
      public int hashCode() {
         //...is a section itself
         return !d_remark ? d_name.toLowerCase().hashCode():super.hashCode();
      }

      /** compares two objects for equality
       * @param obj the object to test for equality
       * @return true if the given object is equal to this instance
       */
      public boolean equals(Object obj) {
         //...test for empty
         if (obj == null) {
            // Equality rests only on hash codes, so two different names with colliding lower-case
            // hash codes count as equal.
            return false;
         }
         //...trivially compare hashcodes
         return (this.hashCode() == obj.hashCode());
      }

      /** creates a string representation
       * @return the string representation
       */
      public String toString() {
         //...remark?
         if (d_remark) {
            return "";
         }
         //...include section
         StringBuffer sb = new StringBuffer("[" + d_name + "]\n");
         //...get all the elements, values ...
         for (Iterator e = d_values.iterator(); ; ) {
            synchronized (d_values) {
               if (!e.hasNext()) {
                  break;
               }
               sb.append(((ReportValue)e.next()).toString());
            }
         }
         //...return the representation
         return sb.toString();
      }


      /** returns if the section is commented out
       * @return true if the section is a comment
       */
      public boolean isRemark() {
         return d_remark;
      }

      /** gets the name of the section
       * @return the name
       */
      public String getName() {
         return d_name;
      }

      /** sets the name of the section,
       * may be in format [name]
       * @param _name the name
       */
      public void setName(String _name) {
         //...cut of exceeding spaces
         String trimmedName = _name.trim();
         //...test if a remark
         if (   trimmedName.toLowerCase().matches("rem\\b.*")
             || trimmedName.startsWith("#")
             || trimmedName.startsWith(";")
             || trimmedName.startsWith("//")) {
            //...comment only
            d_remark = true;
         } else {
            //...no comment
            d_remark = false;
         }
         //...set name but only if it's not obsolete
         if (!d_remark) {
            d_name = trimmedName;
            //...remove [] if there
            if (d_name.startsWith("[")) {
               //...remove first position
               d_name = d_name.substring(1);
            }
            // Only one bracket is stripped from each end; "[[a]]" becomes "[a]".
            if (d_name.endsWith("]")) {
               //..remove last position
               d_name = d_name.substring(0, d_name.length()-1);
            }
         }
      }

      //-------------------------------------------------------------------

      /** logs an output to System.out
       * @param _log the log string
       */
      private void log(String _log) {
         System.out.println("ReportSection::" + _log);
      }
   }

   /**
    * Class to hold a single value of a section
    */
   final static class ReportValue {
      /** original line */
      private String d_line;
      /** the remark flag */
      private boolean d_remark = false;
      /** the name of the value */
      private String d_name = "";
      /** the value */
      private String d_value = "";


      /** public constructor
       * @param _line the line
       */
      ReportValue(String _line) {
         d_line = _line;
         if (d_line == null) {
            d_line = "";
         }
         // Unlike section names, "rem" here is checked case-sensitively, and "#", ";" and "//"
         // only at the very start of the untrimmed line.
         if (  (d_line.trim().matches("rem\\b.*"))
             ||(d_line.startsWith("#"))
             ||(d_line.startsWith(";"))
             ||(d_line.startsWith("//"))
             ||(d_line.indexOf("=") == -1)) {
            //...comment only
            d_remark = true;
         }
         //...extract name and value only if needed
         if (!d_remark) {
            //...only far first "=" is important
            int i = d_line.indexOf("=");
            // A line ending in "=" keeps the empty default value; "a=" gives name "a", value "".
            if (i+1 < d_line.length()) {
               d_value = d_line.substring(i+1).trim();
            }
            // Only the first "=" splits; "a=b=c" gives name "a" and value "b=c".
            d_name  = d_line.substring(0, i).trim();
         }
      }


      /** writes the data to a stream
       * @param _out the stream to write to
       */
      protected void write(DataOutputStream _out) throws IOException {
         try {
            //...recreate line only if really needed
            if (!d_remark) {
               // Values are trimmed on parse, so spaces around "=" are lost on save.
               d_line = d_name + "=" + d_value;
            }
            //...write to file
            _out.write((d_line + "\n").getBytes());
         } catch (IOException exc) {
            log("writeValue:" + exc);
            throw exc;
         }
      }


      /** returns the hash code of the object
       * @return the hashcode of this instance
       */
      public int hashCode() {
         // Names compare case-insensitively; "Key" and "key" refer to the same value.
         return !d_remark ? d_name.toLowerCase().hashCode():super.hashCode();
      }

      /** compares two objects for equality
       * @param obj the object to test for equality
       * @return true if the given object is equal to this instance
       */
      public boolean equals(Object obj) {
         //...test for empty
         if (obj == null) {
            return false;
         }
         //...trivially compare hashcodes
         return (this.hashCode() == obj.hashCode());
      }

      /** creates a string representation
       * @return the string representation
       */
      public String toString() {
         //...remark?
         return !d_remark ? (d_name + "=" + d_value + "\n") : "";
      }


      /** returns if the value is commented out
       * @return true if the value is a comment
       */
      public boolean isRemark() {
         return d_remark;
      }

      /** gets the name of the value
       * @return the name
       */
      public String getName() {
         return d_name;
      }

      /** sets the name of the value
       * @param _name the name
       */
      public void setName(String _name) {
         d_name = _name;
         //...ensure
         if (d_name == null) {
            d_name = "";
         }
      }

      /** returns the value of the value
       * @return the value
       */
      public String getValue() {
         return d_value;
      }

      /** sets the value of the value
       * @param _value the new value
       */
      public void setValue(String _value) {
         d_value = _value;
         //...ensure
         if (d_value == null) {
            d_value = "";
         }
      }

      //-------------------------------------------------------------------

      /** logs an output to System.out
       * @param _log the log string
       */
      private void log(String _log) {
         System.out.println("ReportValue::" + _log);
      }
   }

   //---------------------------------------------------------------------

   /** logs an output to System.out
    * @param _log the log string
    */
   private void log(String _log) {
      // The hex hash code tells apart log lines of different instances.
      System.out.println("IniFileModifier::" + _log
      + " 0x" + Integer.toHexString(hashCode()));
   }

   /** test if a file exists
    * @param _name the file name
    * @return yes or no
    */
   public static boolean existsFile(String _name) {
      return (new File(_name)).exists();
   }
}
