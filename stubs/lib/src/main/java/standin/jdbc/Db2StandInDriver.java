/*
 * Stand-in for the DB2 JDBC driver (com.ibm.db2.jcc.DB2Driver) and the DB2 server behind it.
 * It accepts the URLs the Db2 dialect builds, jdbc:db2://host:port/<database>, and opens the H2
 * database <standin.dbdir>/<database> (system property, else the environment variable STANDIN_DBDIR,
 * so that the scripts a program runs reach the same one; default ../db) in DB2 mode, shared between
 * processes (AUTO_SERVER, on loopback). Host, port, user and password are not used. On connect it
 * creates the procedures of Db2Procedures that are missing, and the statements it runs go
 * through Db2Script, which does the DB2-only parts. VALUE, KEY and OFFSET are column names, as on
 * DB2; result sets report DB2's type names (VARCHAR, CHAR, CLOB) for H2's.
 */
package standin.jdbc;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class Db2StandInDriver implements Driver
{
	private static final String PREFIX = "jdbc:db2://";

	/** DB2's names of H2's types. */
	private static final Map<Object, Object> DB2_TYPES = Map.of(
			"CHARACTER VARYING", "VARCHAR", "CHARACTER", "CHAR", "CHARACTER LARGE OBJECT", "CLOB" );

	static
	{
		// the H2 server of AUTO_SERVER listens on, and is reached through, loopback only
		if ( System.getProperty( "h2.bindAddress" ) == null )
			System.setProperty( "h2.bindAddress", "127.0.0.1" );
		try
		{
			DriverManager.registerDriver( new Db2StandInDriver() );
		}
		catch ( SQLException e )
		{
			throw new ExceptionInInitializerError( e );
		}
	}

	public boolean acceptsURL( String url )
	{
		return url != null && url.startsWith( PREFIX );
	}

	public Connection connect( String url, Properties info ) throws SQLException
	{
		if ( !acceptsURL( url ) )
			return null;
		// jdbc:db2://host:port/DATABASE[:property=value;...]
		String database = url.substring( url.indexOf( '/', PREFIX.length() ) + 1 ).split( "[:;]" )[ 0 ];
		// Any properties after the database name are cut off by the split above and never used,
		// while the DB2 driver applies them to the connection.
		String dir = System.getenv( "STANDIN_DBDIR" );
		File file = new File( System.getProperty( "standin.dbdir", dir == null ? "../db" : dir ), database );
		Connection h2 = DriverManager.getConnection( "jdbc:h2:" + file.getAbsolutePath()
				+ ";MODE=DB2;AUTO_SERVER=TRUE;NON_KEYWORDS=VALUE,KEY,OFFSET;SCHEMA_SEARCH_PATH=PUBLIC", "SA", "" );
		Db2Procedures.create( h2 );
		return (Connection)wrap( Connection.class, h2, h2 );
	}

	/**
	 * The connection hands out statements whose execute and executeUpdate(String) go through
	 * Db2Script, and callable statements whose module routines Db2Script names; the type names of
	 * their result sets are DB2's. Everything else is H2's own.
	 */
	private static Object wrap( Class type, Object target, Connection h2 )
	{
		InvocationHandler handler = ( proxy, method, args ) -> {
			if ( target instanceof Statement && args != null && args.length == 1
					&& ( method.getName().equals( "execute" ) || method.getName().equals( "executeUpdate" ) ) )
			{
				String sql = Db2Script.run( h2, (String)args[ 0 ] );
				if ( sql == null )
					return method.getName().equals( "execute" ) ? (Object)Boolean.FALSE : (Object)Integer.valueOf( 0 );
				args = new Object[] { sql };
			}
			if ( method.getName().equals( "prepareCall" ) )
				args[ 0 ] = Db2Script.module( (String)args[ 0 ] );
			Object result = invoke( method, target, args );
			if ( method.getName().equals( "createStatement" ) )
				return wrap( Statement.class, result, h2 );
			if ( result instanceof ResultSet )
				return wrap( ResultSet.class, result, h2 );
			if ( result instanceof ResultSetMetaData )
				return wrap( ResultSetMetaData.class, result, h2 );
			if ( method.getName().equals( "getColumnTypeName" ) )
				return DB2_TYPES.getOrDefault( result, result );
			return result;
		};
		return Proxy.newProxyInstance( Db2StandInDriver.class.getClassLoader(), new Class[] { type }, handler );
	}

	private static Object invoke( Method method, Object target, Object[] args ) throws Throwable
	{
		try
		{
			return method.invoke( target, args );
		}
		catch ( InvocationTargetException e )
		{
			throw e.getCause();
		}
	}

	public DriverPropertyInfo[] getPropertyInfo( String url, Properties info ) { return new DriverPropertyInfo[ 0 ]; }
	/**
	 * A fixed version of 1.0, where the DB2 driver reports the number of its own release.
	 */
	public int getMajorVersion() { return 1; }
	public int getMinorVersion() { return 0; }
	public boolean jdbcCompliant() { return false; }
	public Logger getParentLogger() { return Logger.getLogger( "standin.jdbc" ); }
}
