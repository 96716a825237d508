package nl.cyrofen.cea.gem;

import nl.cyrofen.rdbms.RdbmsException;

/**
 * Common prefix class
 */
public abstract class Prefix 
{
	/**
	 * 
	 * Each prefix belongs to a type
	 * in context of constructing database objects.
	 */
	protected String	d_strPrefixType = "";
	/**
	 * Full (long) prefix used when creating tables
	 */
	protected String	d_strPreTableFull = "";
	/**
	 * Short prefix used when creating tables
	 */
	protected String	d_strPreTableShort = "";
	/**
	 * Full (long) prefix used when creating constraints
	 */
	protected String	d_strPreConstFull = "";
	/**
	 * Short prefix used when creating constraints
	 */
	protected String	d_strPreConstShort = "";
	
	/**
	 * Sets the type of prefix
	 * @param strPrefixType Type of prefix
	 */
	protected final void setPrefixType(String strPrefixType)
	{
		d_strPrefixType = strPrefixType;
	}
	
	/**
	 * Sets the new prefix values
	 * @param strPrefixFull Full (long) prefix used when creating tables
	 * @param strPrefixShort Short prefix used when creating tables
	 * @param strConstrPrefixFull Full (long) prefix used when creating constraints
	 * @param strConstrPrefixShort Short prefix used when creating constraints
	 * @throws GemException Raised when a prefix is null
	 */
	protected final void setPrefix( String strPrefixFull, String strPrefixShort, String strConstrPrefixFull, String strConstrPrefixShort ) throws GemException
	{
		d_strPreTableFull = strPrefixFull;
		d_strPreTableShort = strPrefixShort;
		d_strPreConstFull = strConstrPrefixFull;
		d_strPreConstShort = strConstrPrefixShort;
		
		// Fields are assigned before any check, so on a GemException the earlier values are
		// already overwritten; the object may hold a null prefix afterwards.
		checkPrefix( d_strPreTableFull, "full table" );
		checkPrefix( d_strPreConstFull, "full constraint" );
		checkPrefix( d_strPreTableShort, "short table" );
		checkPrefix( d_strPreConstShort, "short constraint" );
	}

	/**
	 * Checks the prefix for correctness
	 * @param strPre Prefix that should be checked
	 * @param strWhat Prefix type used in error messages
	 * @throws GemException Raised when prefix is null
	 */
	protected final static void checkPrefix( String strPre, String strWhat ) throws GemException
	{
		// Only null is rejected; an empty string passes. The message then always ends in "null".
		if ( strPre == null )
			throw new GemException( "incorrect " + strWhat + " prefix: " + strPre );
	}
	
	/**
	 * Set the prefixes for this dialect
	 * @param	rdbms Database connection information
	 * @throws  GemException Raised when prefix is incorrect
	 */ 
	public void setPrefixes( ExtRdbms rdbms ) throws GemException
	{
		try
		{
			// Thrown inside the try, but as a GemException it is not caught by the RdbmsException
			// handler below.
			if ( rdbms == null )
				throw new GemException( "ExtRdbms not initialized yet" ); 

			// Uses the type set by setPrefixType; if that was never called, the lookup is made
			// with the empty type "".
			setPrefix(	rdbms.getDatabaseTablePrefix ( d_strPrefixType ),
						rdbms.getTablePrefix ( d_strPrefixType ),
						rdbms.getDatabaseConstraintPrefix ( d_strPrefixType ),
						rdbms.getConstraintPrefix ( d_strPrefixType )
						);

		}
		catch ( RdbmsException rdbmsEx )
		{
			// Only the exception text is kept; the RdbmsException itself is not attached as a
			// cause.
			throw new GemException( rdbmsEx + "" );
		}
	}
	
}
