/*
 * Stand-in for the functions and stored procedures of the DB2 server that the product's SQL and
 * scripts call, as Java methods that the stand-in driver registers (CREATE ALIAS in schema
 * PUBLIC) when a database does not have them yet. Add a row to PROCEDURES for another one.
 * PACKAGES binds the stored packages of a GEM database (standin.gem.GemPackages), each in a
 * schema named after its package.
 */
package standin.jdbc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.h2.api.ErrorCode;

public class Db2Procedures
{
	private static final String[][] PROCEDURES = {
		{ "\"TIMESTAMP\"", "timestamp" },
		{ "GETOWNER", "getowner" },
		{ "EXECUTE_SQL_IGNORE_ERR", "executeSqlIgnoreErr" },
		{ "TRUNCATE_NOCONST", "truncateNoconst" },
		{ "\"INT\"", "toInt" },
		{ "TO_NUMBER", "toNumber" },
	};

	private static final String[][] PACKAGES = {
		{ "SCOPINGPACKAGE", "SYNCHALLGEMGROUPS", "accept" },
		{ "SCOPINGPACKAGE", "FILLSOURCEOWNER", "accept" },
		{ "SCOPINGPACKAGE", "FILLOBJECTOWNER", "accept" },
		{ "SCOPINGPACKAGE", "FILLPLATFORMOWNER", "accept" },
		{ "SCOPINGPACKAGE", "FILLORIGINOWNER", "accept" },
		{ "SCOPINGPACKAGE", "FILLTARGETOWNER", "accept" },
		{ "SCOPINGPACKAGE", "CALCTABLESTATISTICS", "calcTableStatistics" },
		{ "SCOPINGPACKAGE", "FILLMETATABLECOUNTS", "fillMetaTableCounts" },
		{ "SCOPINGPACKAGE", "FILLMETACHUNK", "fillMetaChunk" },
		{ "THRESHOLDPACKAGE", "CREATESUMMARIZEDTABLES", "accept" },
		{ "DELETEAGGREGATION", "MAIN_PROCEDURE", "deleteAggregation" },
	};

	/** The owner of the product's databases: the stand-in's administrator. */
	private static final String OWNER = "DB2ADMIN";

	static void create( Connection c ) throws SQLException
	{
		try ( Statement st = c.createStatement() )
		{
			for ( String[] p : PROCEDURES )
				st.execute( "CREATE ALIAS IF NOT EXISTS PUBLIC." + p[ 0 ] + " FOR '" + Db2Procedures.class.getName() + "." + p[ 1 ] + "'" );
			for ( String[] p : PACKAGES )
			{
				st.execute( "CREATE SCHEMA IF NOT EXISTS " + p[ 0 ] );
				st.execute( "CREATE ALIAS IF NOT EXISTS " + p[ 0 ] + "." + p[ 1 ] + " FOR 'standin.gem.GemPackages." + p[ 2 ] + "'" );
			}
		}
	}

	/**
	 * TIMESTAMP('yyyy-mm-dd-hh.mm.ss[.ffffff]') and TIMESTAMP('yyyyMMddHHmmss').
	 */
	public static Timestamp timestamp( String s )
	{
		if ( s == null )
			return null;
		s = s.trim();
		if ( s.matches( "\\d{14}" ) )
			s = s.substring( 0, 4 ) + "-" + s.substring( 4, 6 ) + "-" + s.substring( 6, 8 ) + " "
					+ s.substring( 8, 10 ) + ":" + s.substring( 10, 12 ) + ":" + s.substring( 12 );
		return Timestamp.valueOf( s.replaceFirst( "^(\\d{4}-\\d\\d-\\d\\d)[- ](\\d\\d)[.:](\\d\\d)[.:](\\d\\d)", "$1 $2:$3:$4" ) );
	}

	public static String getowner()
	{
		return OWNER;
	}

	/**
	 * Runs the statement and returns its DB2 sqlcode instead of failing: 0, -204 (object not
	 * found), -601 (name exists), -624 (second primary key), 605 (the index exists), or else minus
	 * H2's error code.
	 */
	public static int executeSqlIgnoreErr( Connection c, String sql )
	{
		try ( Statement st = c.createStatement() )
		{
			st.execute( sql );
			return 0;
		}
		catch ( SQLException e )
		{
			switch ( e.getErrorCode() )
			{
				case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_1:
				case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_WITH_CANDIDATES_2:
				case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_DATABASE_EMPTY_1:
				case ErrorCode.INDEX_NOT_FOUND_1:
				case ErrorCode.CONSTRAINT_NOT_FOUND_1:
				case ErrorCode.VIEW_NOT_FOUND_1:
				case ErrorCode.FUNCTION_ALIAS_NOT_FOUND_1:
					return -204;
				case ErrorCode.INDEX_ALREADY_EXISTS_1:
					return 605;
				case ErrorCode.CONSTRAINT_ALREADY_EXISTS_1:
					return sql.toUpperCase().contains( "PRIMARY KEY" ) ? -624 : -601;
				case ErrorCode.TABLE_OR_VIEW_ALREADY_EXISTS_1:
				case ErrorCode.VIEW_ALREADY_EXISTS_1:
					return -601;
				case ErrorCode.SECOND_PRIMARY_KEY:
					return -624;
				default:
					return -e.getErrorCode();
			}
		}
	}

	/**
	 * Empties the table whatever refers to it, unless the database is sliding.
	 */
	public static void truncateNoconst( Connection c, String schema, String table, int sliding ) throws SQLException
	{
		if ( sliding != 0 )
			return;
		String name = quote( schema ) + "." + quote( table );
		try ( Statement st = c.createStatement() )
		{
			st.execute( "ALTER TABLE " + name + " SET REFERENTIAL_INTEGRITY FALSE" );
			st.execute( "TRUNCATE TABLE " + name );
			st.execute( "ALTER TABLE " + name + " SET REFERENTIAL_INTEGRITY TRUE" );
		}
	}

	/**
	 * INT(string): the integer the string holds.
	 */
	public static Integer toInt( String s )
	{
		return s == null ? null : Integer.valueOf( s.trim() );
	}

	/**
	 * TO_NUMBER(string): the number the string holds.
	 */
	public static BigDecimal toNumber( String s )
	{
		return s == null ? null : new BigDecimal( s.trim() );
	}

	/** An identifier as DB2 keeps it unquoted: upper case. */
	private static String quote( String name )
	{
		return "\"" + name.trim().toUpperCase().replace( "\"", "\"\"" ) + "\"";
	}
}
