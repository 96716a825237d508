package nl.cyrofen.cea.gensub.generating.model;

/*
 GemField
 Something that can be reduced to something with a key, a type and a value.
 */

public class GemField
{
  public static final int NUMBER = 0;
  public static final int STRING = 1;

  private String d_name = null;
  private boolean d_nonull = true;
  private String d_tablename = null;
  protected String d_value = null;
  /**
   * Stays -1 until string() or number() sets NUMBER or STRING.
   */
  protected int d_type = -1;

  /**
   * s_fixer is used to 'fix' any string value by doing string replacements
   * or routing a value through a hash algorithm.
   * StringFixing is perfectly allowed to have a global impact on this class.
   */
  private static StringFixer s_fixer = new StringFixer()
  {
    // Returns the value unchanged, null included.
    public String fix(String value, boolean nonull, String defaultvalue, String tablename, String columnname)
    {
      return value;
    }
  };

  public GemField(String fieldname)
  {
    d_name = fieldname;
  }

  public String value()
  {
    return d_value;
  }

  public String name()
  {
    return d_name;
  }

  public int type()
  {
    return d_type;
  }

  /**
   * The fixer sees the table name and no-null flag as they are at this moment, so tablename() and
   * setNoNull() must come first.
   */
  public GemField string(String value)
  {
    d_value = s_fixer.fix(value, d_nonull, "*", d_tablename, d_name);
    d_type = STRING;
    return this;
  }

  /**
   * Never passed to the fixer, e.g. -7 is stored as "-7".
   */
  public GemField number(long value)
  {
    d_value = String.valueOf(value);
    d_type = NUMBER;
    return this;
  }

  GemField tablename(String tableName)
  {
    d_tablename = tableName;
    return this;
  }

  /**
   * Applies to every later string() call in all fields. Values already fixed stay as they are.
   */
  public static void setStringFixer(StringFixer fixer)
  {
    s_fixer = fixer;
  }

  public GemField setNoNull(boolean nonull)
  {
    this.d_nonull = nonull;
    return this;
  }
}
