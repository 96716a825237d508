package nl.cyrofen.util.inifile;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

// ----------------------------------------------------------------------------------

 /**
	Table data read from an ini section.
 
	---- IniFile-format ----
	
 	[Data.0]
	columns = varchar,varchar,int,bigdecimal,timestamp
	row0 = Smith, Anna, 15, 0.01,2000-01-01 08:01:02
	row1 = Brown, Tom, 15,0,NULL
	row2 = ........
	row3 = ........
 */
public class IniSectionDbData
{
	public static final String STR_SECTION_DATA = "Data";
	public static final String STR_KEY_TYPES = "columns";
	public static final String STR_KEY_ROW = "row";
	public static final String 
		STR_INTEGER = "int", 
		STR_NUMBER = "number", 
		STR_BIGDECIMAL = "bigdecimal", 
		STR_TIMESTAMP = "timestamp",  // [2000-01-01 08:01:02]
		STR_STRING = "string",
		STR_VARCHAR = "varchar", 
		STR_NULL = "null"; // special for which no value is 'null'
	//
	IniSection d_iniSection; // config file Section
	List d_vTypes; // Column Types
	
	/**
	 * Constructor
	 */
	public IniSectionDbData(IniSection iniSection)
	{
		d_iniSection = iniSection;
		d_vTypes = getTypes();
	}
	
	/**
	 * Column Types
	 */
	private List getTypes()
	{
		String strTypes = getValue(STR_KEY_TYPES);
		// A section without a non-blank columns key can't be built; the type list also sets how
		// many values each row must have.
		if(null == strTypes || strTypes.trim().length() == 0)
			throw new IllegalArgumentException("no column types defined in .ini[" + name() + "]");
		//
		return Arrays.asList(strTypes.split(","));
	}
	
	/**
	 * fill list with table row values
	 */
	public List getRow(String CmdString, int iCmdLine)
	{
		String strValues = getValue(iCmdLine);
		if(strValues!=null) {
			return getRow(CmdString,strValues);
		} else
			
		return null;
	}
	
	/**
	 * fill list with table row values
	 */
	private List getRow(String strID, String strValues)
	{
		List vRow = null;
		//
		if(strValues != null) {
			vRow = new Vector();	
			StringTokenizer tok = new StringTokenizer(strValues,",",false);
			//
			if( tok.countTokens() != d_vTypes.size() )
				throw new IllegalArgumentException( " " + strID + ": row not complete" + " (values=" + strValues + "; types=" + d_vTypes + " )" );
				//
				// Loop thru tokens
				// row0 = Smith, Anna, 15, 0.01,2000-01-01 08:01:02
				int iColumn = 0;
				while( tok.hasMoreTokens() && ( vRow != null ) ) {
					String strValue = tok.nextToken().trim();
					// Types are trimmed and matched ignoring case; "null" in any case gives a null
					// cell for every type.
					String strType = d_vTypes.get( iColumn ).toString(); strType = strType.trim();
					//
					if(strType.equalsIgnoreCase( STR_VARCHAR ) || strType.equalsIgnoreCase( STR_STRING )) {
						vRow.add( isNull( strValue ) ? null : strValue );
					} else
					if(strType.equalsIgnoreCase( STR_INTEGER ) || strType.equalsIgnoreCase( STR_NUMBER )) {
						Integer iValue = null;
						try
						{	iValue = isNull( strValue ) ? null:new Integer( strValue ); }
						catch( Exception exNumber )
						{
							throw new IllegalArgumentException( " " + strID + " : " + exNumber + ": " + strValue );
						}
						vRow.add( iValue );
					} else
					if(strType.equalsIgnoreCase( STR_BIGDECIMAL )) {
						BigDecimal bdValue = null;
						try
						{	bdValue = isNull( strValue ) ? null:new BigDecimal( strValue ); }
						catch( Exception exNumber )
						{
							throw new IllegalArgumentException( " " + strID + " : " + exNumber + ": " + strValue );
						}
						vRow.add( bdValue );
					} else
					if( strType.equalsIgnoreCase( STR_TIMESTAMP ) ) {
						vRow.add( isNull( strValue ) ? null : getTimestamp( strValue ) );
					}
					else {
						throw new IllegalArgumentException( "" + strID + "" 
																																			+ "unknown data type: " + strType );
					}
					//
					iColumn++;
				}	// end loop ( while ) thru tokens

		} // (strValues != null)
		return vRow;
	}
	
	/**
	 * value represents the <b>NULL</b> value?
	 */
	private boolean isNull( String strValue )
	{
		return STR_NULL.equalsIgnoreCase( strValue );
	}
	
	protected static final Timestamp getTimestamp( String strValue )
	{
		if( strValue == null) return null;
		//
		Timestamp ts = null;
		// Parsing uses Timestamp.valueOf in the JVM default time zone, and formatting uses the same
		// zone, so reading and writing back agree.
		try	{	ts = Timestamp.valueOf( strValue ); return ts;	}
		catch( Exception e ) 
		{throw new IllegalArgumentException( "" + strValue + "" + " as " + TIMEDATEFORMAT_UTC + " => " + e );}
	}

	private static final String TIMEDATEFORMAT_UTC = "yyyy-MM-dd HH:mm:ss";
	public static final String getTimestamp( Timestamp ts )
	{
		String strResult = null;
		if( ts != null )
			strResult = new SimpleDateFormat( TIMEDATEFORMAT_UTC ).format( ts );
		return strResult;
	}
	

	// methods mapping to File Section
	/**
	 * getValue(int) calls getValue(String)
	 */
	public String getValue( int index )
	{ return d_iniSection.getValue( STR_KEY_ROW + index ); }
	
	/**
	 * getValue(String) maps to file section
	 */
	public String getValue( String key )
	{ return d_iniSection.getValue( key ); }
	
	/**
	 * name maps to file section
	 */
	public String name()
	{ return d_iniSection.name(); }
	

	/**
	 * getDataSection
	 */
	public static IniSectionDbData getDataSection (IniFile ini, int index )
	{
		// Data sections are named "Data." + index, e.g. Data.0; null means there is no such
		// section.
		IniSection iniSection = ini.getSection( STR_SECTION_DATA + "." + index );
		if(iniSection != null) {
			return new IniSectionDbData( iniSection );
		}
		return null;
	}
	
	/**
	 * getSection
	 */
	public static IniSection getSection(IniFile ini, int index ) {
		return ini.getSection( STR_SECTION_DATA + "." + index );
	}
	
}   // end class IniSectionDbData
