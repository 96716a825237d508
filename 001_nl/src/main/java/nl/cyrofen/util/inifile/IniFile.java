package nl.cyrofen.util.inifile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Reader / writer for files with .ini format. This class can read
 * files with syntax as described by {@link nl.cyrofen.util.inifile.IniParser}.</p>
 */
public class IniFile implements IniParserClient {

  /**
   * <p>list of {@link IniSection}s</p>
   */
  private List sections;

  /**
   * <p>current section</p>
   */
  private IniSection cursec;

  private IniExceptionCollector d_iniExceptionCollector = null;

  /**
   * <p>Utility constructor.</p>
   */
  public IniFile () {
    sections = new ArrayList();
  }

  /**
   * <p>Primary constructor.</p>
   */
  public IniFile (final Reader reader) throws IniException {
    this ();
    read (reader);
  }

  /**
   * <p>Utility constructor</p>
   */
  public IniFile (final InputStream is) throws IniException {
    this (new InputStreamReader (is));
  }

  /**
   * <p>Utility constructor.</p>
   *
   */
  public IniFile (final InputStream is, final IniExceptionCollector collector)
      throws IniException {
    this ();
    d_iniExceptionCollector = collector;
    read (new InputStreamReader (is));
  }

  /**
   * <p>Read from a reader, i.e. feed lines to the Tokenizer.</p>
   */
  public synchronized void read (final Reader reader) throws IniException {
    IniParser parser = new IniParser(this);
    IniTokenizer tokenizer = new IniTokenizer (parser);
    IniLineReader is = new IniLineReader (tokenizer, reader);
    // A null collector makes the first error end the read by throwing; lines parsed before it
    // remain in the sections.
    is.read (d_iniExceptionCollector);
  }

  /**
   * <p>Write IniFile contents to supplied PrintWriter.</p>
   */
  public void write (final PrintWriter writer) {
    for (Iterator iterator = sections.iterator(); iterator.hasNext();) {
      IniSection iniSection = (IniSection) iterator.next();
      iniSection.write (writer);
    }
  }

  /**
   * <p>Write IniFile to System.out.</p>
   */
  public void write () {
    // Autoflush applies only to println, so output printed with print may stay buffered.
    PrintWriter writer = new PrintWriter (System.out, true);
    for (Iterator iterator = sections.iterator(); iterator.hasNext();) {
      IniSection iniSection = (IniSection) iterator.next();
      iniSection.write (writer);
    }
  }

  /**
   * <p>Return the IniSection with the given name, or null if not found.</p>
   *
   * @param name sectionname to search on.
   * @return an IniSection with this name, or null if not exists.
   */
  public IniSection getSection (final String name) {
    for (Iterator iterator = sections.iterator(); iterator.hasNext();) {
      IniSection section = (IniSection) iterator.next();
      if (section.name().equals(name)) {
        return section;
      }
    }
    return null;
  }

  /**
   * <p>Create a new section with the given name.</p>
   *
   * @param name name of the new section.
   * @return false if the section already exists, true if created ok.
   */
  public boolean createSection (final String name) {
    // The duplicate check is case-sensitive, while setValue and getValue match section names
    // ignoring case.
    if (getSection(name) != null) {
      return false;
    }
    // Every created section is announced on standard output.
    System.out.println ("Adding section " + name);

    // A created section has no comments and is given line number 1 and a header line built from
    // the name.
    sections.add (
        new IniSection(null, name, new ArrayList(), null, 1, "["+name+"]"));

    return true;
  }

  /**
   * <p>Return the IniSection with the given name, or null if not found.</p>
   *
   * @param name name to search on.
   * @return an IniSection with this name, or null if not exists.
   */
  public IniSection getSectionIgnoreCase (final String name) {
    for (Iterator iterator = sections.iterator(); iterator.hasNext();) {
      IniSection section = (IniSection) iterator.next();
      if (section.name().equalsIgnoreCase(name)) {
        return section;
      }
    }
    return null;
  }

  /**
   * <p>Set the indicated value in the indicated section.</p>
   *
   * @param section name of the section.
   * @param name name of the value.
   * @param value value.
   * @return true if the value was set, false otherwise.
   */
  public boolean setValue (final String section, final String name, final String value) {
    boolean nameset = false;
    // Stops at the first section with a case-insensitive name match whose setValue reports
    // success; if that fails, later sections with the same name are tried.
    for (Iterator i = sections.iterator(); i.hasNext() && !nameset;) {
      IniSection sect = (IniSection) i.next();
      if (sect.name().equalsIgnoreCase(section)) {
        nameset = sect.setValue(name, value);
      }
    }

    return nameset;
  }

  /**
   * <p>Return the value for the field in given section.</p>
   *
   * @param section name of the section.
   * @param name name of the value.
   * @return The value of the field in the section. Null if not found.
   */
  public String getValue (final String section, final String name) {
    boolean nameset = false;
    String value = null;

    // Stops at the first section with a case-insensitive name match that holds the field; if it
    // lacks the field, later sections with the same name are tried.
    for (Iterator i = sections.iterator(); i.hasNext() && !nameset;) {
      IniSection sect = (IniSection) i.next();
      if (sect.name().equalsIgnoreCase(section)) {
        value = sect.getValue(name);
        nameset = (value != null);
      }
    }

    return value;
  }

  public Iterator iterator () {
    return sections.iterator();
  }

  /**
   * <p>Interface with the underlying parser.</p>
   */
  public void iniSectionBodyLine (final String comment, final List names,
      final List values, final String endComment, final int lineNo,
      final String line) throws IniException {
    // Body lines before any header are errors; with a collector they are recorded and dropped, so
    // parsing continues.
    if (cursec == null) {
      IniException ie = new IniException("line " + lineNo
          + ", no initial sectionheader found (" + line + ")");
      if (d_iniExceptionCollector == null) {
        throw ie;
      } else {
        d_iniExceptionCollector.collect(ie);
      }
    } else {
      cursec.addLine(new IniLine(comment, names, values, endComment, lineNo));
    }
  }

  /**
   * <p>Interface with the IniParser.</p>
   */
  public void iniSectionHeader (final String comment, final String name,
      final List attributes, final String endComment, final int lineNo, final String line) 
      throws IniException {
    // Each header starts a new section, including a repeated name, and later body lines go to it.
    cursec = new IniSection(comment, name,attributes, endComment, lineNo, line);
    sections.add (cursec);
  }

  public boolean equals (final Object obj) {
    // Two IniFile objects are equal when they hold the same sections.
    return (obj instanceof IniFile) && sections.equals(((IniFile) obj).sections);
  }

  public int hashCode () {
    return sections.hashCode();
  }

  /**
   * <p>Write a value to a PrintWriter. If v contains whitespace or other
   * special characters then it is surrounded by quotes; quotes and
   * backslashes in v are preceded by a backslash.</p>
   * 
   * @param writer destination
   * @param v string to write
   */
  public static void writeValue (
      final PrintWriter writer, final String v) {
    // Any of these characters, tab or space forces quotes around the whole value; for example a b
    // is written as "a b".
    String weird = "\\\"[]^$*+:=\t ";
    StringBuffer buffer = new StringBuffer();
    boolean escape = false;
    char c;
    for (int index = 0; index < v.length(); index++) {
      c = v.charAt(index);
      if (weird.indexOf(c) >= 0) {
        escape = true;
      }
      // always escape quotes and backslashes
      if (c == '"' || c=='\\') {
        // Quotes and backslashes are escaped even when no quoting follows, so a\b becomes "a\\b"
        // with surrounding quotes.
        buffer.append('\\');
      }
      buffer.append(c);
    }
    if (escape) {
      writer.print('"');
      writer.print(buffer);
      writer.print('"');
    } else {
      writer.print(buffer);
    }

  }

}
