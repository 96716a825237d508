/*
 * Stand-in for the DB2 server's parts that H2 lacks, and for the script runner of the product's
 * DB2 scripts, for the statement text the Db2 dialects send:
 * - script variables: &&DATABASE. is the current schema, &&CEAROOT. the schema of the procedures
 *   (PUBLIC), &&<n>. the script argument n (system property standin.arg.<n>, default 0);
 * - a text holding several statements, separated by lines that hold only the terminator "!";
 * - SET SCHEMA to a schema that does not exist yet (DB2 creates schemas implicitly);
 * - the tablespace clause of CREATE TABLE ... IN <tablespace> (H2 has none);
 * - compound statements BEGIN ATOMIC ... END with DECLARE, SET, CALL, IF ... THEN ... END IF,
 *   SIGNAL and plain statements. A CALL whose last argument is a variable without a value takes
 *   the procedure's result there (its OUT parameter). The block is not atomic;
 * - CALL PUBLIC.TRUNCATE('schema', 'table'), which empties the table (H2 has a function of that name,
 *   so it cannot be an alias);
 * - CALL of a procedure without an argument list;
 * - routines of a module, schema.module.routine, which the stand-in keeps in a schema named after
 *   the module (H2 has no modules).
 */
package standin.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Db2Script
{
	private static final Pattern VARIABLE = Pattern.compile( "&&(\\w+)\\.?" );
	private static final Pattern TERMINATOR = Pattern.compile( "(?m)^[ \\t]*![ \\t]*$" );
	private static final Pattern ATOMIC = Pattern.compile( "(?is)BEGIN\\s+ATOMIC\\b(.*)\\bEND" );
	private static final Pattern SET_SCHEMA = Pattern.compile( "(?i)SET\\s+SCHEMA\\s*=?\\s*(\\w+)" );
	private static final Pattern TABLESPACE = Pattern.compile( "(?is)(CREATE\\s+TABLE\\s.*\\))\\s*IN\\s+\\w+" );
	private static final Pattern IF = Pattern.compile( "(?is)IF\\s*(.*?)\\s*\\bTHEN\\b(.*)" );
	private static final Pattern SIGNAL = Pattern.compile( "(?is)SIGNAL\\s+SQLSTATE\\s+'([^']*)'(?:\\s*SET\\s+MESSAGE_TEXT\\s*=(.*))?" );
	private static final Pattern TRUNCATE = Pattern.compile( "(?is)\\{?\\s*CALL\\s+PUBLIC\\.TRUNCATE\\s*\\(\\s*'([^']*)'\\s*,\\s*'([^']*)'\\s*\\)\\s*}?" );
	private static final Pattern NO_ARGUMENTS = Pattern.compile( "(?is)\\{?\\s*CALL\\s+([\\w.]+)\\s*}?" );
	private static final Pattern MODULE = Pattern.compile( "(?i)(\\bCALL\\s+)\\w+\\.(\\w+\\.\\w+\\s*\\()" );
	private static final Pattern TOKEN = Pattern.compile( "'[^']*'|[A-Za-z_][\\w.]*|[^'A-Za-z_]+|'" );

	/**
	 * Runs what H2 cannot run itself and returns null, or returns the one statement to run as it is.
	 */
	static String run( Connection c, String sql ) throws SQLException
	{
		String schema = c.getSchema();
		StringBuilder text = new StringBuilder();
		Matcher m = VARIABLE.matcher( sql );
		while ( m.find() )
		{
			String name = m.group( 1 );
			String value = name.equalsIgnoreCase( "DATABASE" ) ? schema
					: name.equalsIgnoreCase( "CEAROOT" ) ? "PUBLIC"
					: name.matches( "\\d+" ) ? System.getProperty( "standin.arg." + name, "0" ) : m.group();
			m.appendReplacement( text, Matcher.quoteReplacement( value ) );
		}
		m.appendTail( text );
		List<String> parts = new ArrayList<>();
		for ( String part : TERMINATOR.split( text ) )
			if ( !part.trim().isEmpty() )
				parts.add( part.trim() );
		if ( parts.size() == 1 )
			return special( c, parts.get( 0 ) ) ? null : parts.get( 0 );
		for ( String part : parts )
			if ( !special( c, part ) )
				execute( c, part );
		return parts.isEmpty() ? sql : null;
	}

	/**
	 * The call of a module routine as a call of the routine in the module's schema.
	 */
	static String module( String sql )
	{
		return MODULE.matcher( sql ).replaceFirst( "$1$2" );
	}

	private static void execute( Connection c, String sql ) throws SQLException
	{
		try ( Statement st = c.createStatement() )
		{
			st.execute( sql );
		}
	}

	/**
	 * Runs a statement that needs the stand-in, telling whether it did.
	 */
	private static boolean special( Connection c, String part ) throws SQLException
	{
		Matcher m;
		if ( ( m = ATOMIC.matcher( part ) ).matches() )
			atomic( c, m.group( 1 ) );
		else if ( ( m = SET_SCHEMA.matcher( part ) ).matches() )
		{
			execute( c, "CREATE SCHEMA IF NOT EXISTS \"" + m.group( 1 ).toUpperCase() + "\"" );
			execute( c, part );
		}
		else if ( ( m = TABLESPACE.matcher( part ) ).matches() )
			execute( c, m.group( 1 ) );
		else if ( ( m = TRUNCATE.matcher( part ) ).matches() )
			execute( c, "TRUNCATE TABLE \"" + m.group( 1 ).toUpperCase() + "\".\"" + m.group( 2 ).toUpperCase() + "\"" );
		else if ( ( m = NO_ARGUMENTS.matcher( part ) ).matches() )
			execute( c, "CALL " + m.group( 1 ) + "()" );
		else
			return false;
		return true;
	}

	private static void atomic( Connection c, String body ) throws SQLException
	{
		Map<String, Object> vars = new HashMap<>();
		Deque<Boolean> active = new ArrayDeque<>();
		active.push( Boolean.TRUE );
		for ( String stmt : split( body, ';', false ) )
		{
			stmt = stmt.trim();
			Matcher m = IF.matcher( stmt );
			if ( stmt.matches( "(?is)END\\s+IF" ) )
			{
				active.pop();
				continue;
			}
			if ( m.matches() )
			{
				active.push( active.peek() && ( (Number)value( c, vars, "CASE WHEN " + m.group( 1 ) + " THEN 1 ELSE 0 END" ) ).intValue() == 1 );
				stmt = m.group( 2 ).trim();
			}
			if ( stmt.isEmpty() || !active.peek() )
				continue;
			String word = stmt.split( "\\s+" )[ 0 ].toUpperCase();
			// A DEFAULT clause is not looked at: the variable always starts null, unlike DB2,
			// which starts it at the default, and a null variable is taken as a CALL's OUT target.
			if ( word.equals( "DECLARE" ) )
				vars.put( stmt.split( "\\s+" )[ 1 ].toUpperCase(), null );
			else if ( word.equals( "SET" ) )
				vars.put( stmt.substring( 3, stmt.indexOf( '=' ) ).trim().toUpperCase(), value( c, vars, stmt.substring( stmt.indexOf( '=' ) + 1 ) ) );
			else if ( ( m = SIGNAL.matcher( stmt ) ).matches() )
				throw new SQLException( m.group( 2 ) == null ? "signalled" : String.valueOf( value( c, vars, m.group( 2 ) ) ), m.group( 1 ) );
			else if ( word.equals( "CALL" ) )
				call( c, vars, stmt );
			else
				try ( PreparedStatement ps = bind( c, vars, stmt ) )
				{
					ps.execute();
				}
		}
	}

	private static void call( Connection c, Map<String, Object> vars, String stmt ) throws SQLException
	{
		List<String> args = split( stmt.substring( stmt.indexOf( '(' ) + 1, stmt.lastIndexOf( ')' ) ), ',', true );
		String out = args.get( args.size() - 1 ).trim().toUpperCase();
		boolean bOut = vars.containsKey( out ) && vars.get( out ) == null;
		if ( bOut )
			stmt = stmt.substring( 0, stmt.indexOf( '(' ) + 1 ) + String.join( ",", args.subList( 0, args.size() - 1 ) ) + ")";
		try ( PreparedStatement ps = bind( c, vars, stmt ) )
		{
			if ( ps.execute() && bOut )
			{
				ResultSet rs = ps.getResultSet();
				vars.put( out, rs.next() ? rs.getObject( 1 ) : null );
			}
		}
	}

	private static Object value( Connection c, Map<String, Object> vars, String expr ) throws SQLException
	{
		try ( PreparedStatement ps = bind( c, vars, "SELECT " + expr ); ResultSet rs = ps.executeQuery() )
		{
			rs.next();
			return rs.getObject( 1 );
		}
	}

	/**
	 * Prepares the statement with its variables as parameters.
	 */
	private static PreparedStatement bind( Connection c, Map<String, Object> vars, String stmt ) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		List<Object> values = new ArrayList<>();
		Matcher m = TOKEN.matcher( stmt );
		while ( m.find() )
		{
			String token = m.group();
			if ( vars.containsKey( token.toUpperCase() ) )
			{
				sql.append( '?' );
				values.add( vars.get( token.toUpperCase() ) );
			}
			else
				sql.append( token );
		}
		PreparedStatement ps = c.prepareStatement( sql.toString() );
		for ( int i = 0; i < values.size(); i++ )
			ps.setObject( i + 1, values.get( i ) );
		return ps;
	}

	/**
	 * Splits at sep outside quotes (and, if asked, outside parentheses).
	 */
	private static List<String> split( String s, char sep, boolean nested )
	{
		List<String> parts = new ArrayList<>();
		boolean quoted = false;
		int depth = 0, from = 0;
		for ( int i = 0; i < s.length(); i++ )
		{
			char ch = s.charAt( i );
			if ( ch == '\'' )
				quoted = !quoted;
			else if ( !quoted && nested && ( ch == '(' || ch == ')' ) )
				depth += ch == '(' ? 1 : -1;
			else if ( !quoted && depth == 0 && ch == sep )
			{
				parts.add( s.substring( from, i ) );
				from = i + 1;
			}
		}
		parts.add( s.substring( from ) );
		return parts;
	}
}
