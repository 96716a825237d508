/*
 * Stand-in for Oracle's SQL*Loader (sqlldr), the way OracleLoader runs it (the script
 * stubs/hosts/bin/sqlldr starts it):
 *   sqlldr parfile=<file holding userid=<user>/<password>@<server>> data=<bcp file> control=<control file> log=<log file> errors=<n>
 *   (userid= may also stand on the command line)
 * The control file is <control file>.ctl as ControlFileVisitor writes it: INTO TABLE <schema>.<table>,
 * FIELDS TERMINATED BY '<c>' OPTIONALLY ENCLOSED BY "<q>" and the columns in record order, each
 * CHAR[(n)] or TIMESTAMP "<mask>". Each line of the data file (UTF-8, as BcpWriter writes it) is one
 * record; a field may be enclosed, a doubled enclosure character stands for one, an empty field is
 * NULL, missing fields at the end are NULL and fields past the columns are ignored. The records go
 * into the table on the server that ./gensub.ini names (the product's RdbmsFactory, i.e. the
 * database stand-in), committed at the end. Every record is tried (OracleLoader allows any number
 * of errors, so errors= is not needed); a record the database refuses is left out. The log file gets
 * the counts and the refused records. Exit code 0 when every record loaded, otherwise 1.
 */
package standin.sqlldr;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.IniProperties;

public class SqlLoader
{
	private static final Pattern TABLE = Pattern.compile( "(?is)INTO\\s+TABLE\\s+(\\S+)" );
	private static final Pattern FIELDS = Pattern.compile( "(?is)TERMINATED\\s+BY\\s+['\"](.)['\"]\\s+OPTIONALLY\\s+ENCLOSED\\s+BY\\s+['\"](.)['\"]" );
	private static final Pattern COLUMNS = Pattern.compile( "(?is)TRAILING\\s+NULLCOLS\\s*\\((.*)\\)" );
	private static final Pattern COLUMN = Pattern.compile( "(?is)\\s*(\\w+)\\s*(?:CHAR(?:\\s*\\(\\s*\\d+\\s*\\))?|TIMESTAMP\\s*\"([^\"]*)\")\\s*" );
	/** The elements of ControlFileVisitor's date mask and their java.time pattern, longest first. */
	private static final String[][] MASK = { { "YYYY", "uuuu" }, { "HH24", "H" }, { "FF3", "SSS" }, { "MM", "M" }, { "DD", "d" }, { "MI", "m" }, { "SS", "s" } };

	public static void main( String[] args )
	{
		System.exit( new SqlLoader().load( args ) );
	}

	private String d_table;
	private char d_separator;
	private char d_enclosure;
	private final List<String> d_columns = new ArrayList<>();
	/** Per column its date format, or null for text. */
	private final List<DateTimeFormatter> d_formats = new ArrayList<>();

	int load( String[] args )
	{
		Map<String, String> parameters = new HashMap<>();
		for ( String arg : args )
			parameters.put( arg.substring( 0, arg.indexOf( '=' ) ).toLowerCase(), arg.substring( arg.indexOf( '=' ) + 1 ) );
		StringBuilder log = new StringBuilder();
		int result = 1;
		try
		{
			// A parameter file holds further keyword=value lines (OracleLoader passes the login in one).
			if ( parameters.containsKey( "parfile" ) )
				for ( String line : Files.readAllLines( Paths.get( parameters.get( "parfile" ) ) ) )
					if ( line.indexOf( '=' ) > 0 )
						parameters.put( line.substring( 0, line.indexOf( '=' ) ).trim().toLowerCase(), line.substring( line.indexOf( '=' ) + 1 ).trim() );
			readControlFile( parameters.get( "control" ) + ".ctl" );
			String userid = parameters.get( "userid" );
			String server = userid.substring( userid.lastIndexOf( '@' ) + 1 );
			String user = userid.substring( 0, userid.indexOf( '/' ) );
			String password = userid.substring( userid.indexOf( '/' ) + 1, userid.lastIndexOf( '@' ) );

			IniProperties.setFilename( "gensub.ini" );
			Rdbms rdbms = RdbmsFactory.getRdbms( server );
			rdbms.openConnection( user, password );
			long loaded = 0, refused = 0;
			Connection c = rdbms.getConnection();
			c.setAutoCommit( false );
			String marks = String.join( ", ", d_columns ).replaceAll( "\\w+", "?" );
			try ( PreparedStatement insert = c.prepareStatement( "INSERT INTO " + d_table + " (" + String.join( ", ", d_columns ) + ") VALUES (" + marks + ")" );
				  BufferedReader data = new BufferedReader( new InputStreamReader( new FileInputStream( parameters.get( "data" ) ), "UTF-8" ) ) )
			{
				String line;
				for ( int record = 1; ( line = data.readLine() ) != null; record++ )
				{
					try
					{
						List<String> fields = fields( line );
						for ( int i = 0; i < d_columns.size(); i++ )
						{
							String field = i < fields.size() ? fields.get( i ) : null;
							insert.setObject( i + 1, field == null || d_formats.get( i ) == null ? field : LocalDateTime.parse( field, d_formats.get( i ) ) );
						}
						insert.executeUpdate();
						loaded++;
					}
					catch ( SQLException | RuntimeException e )
					{
						refused++;
						log.append( "line " + record + " not loaded: " + e.getMessage() + "\n" );
					}
				}
			}
			c.commit();
			rdbms.closeConnection();
			log.append( d_table + ": " + loaded + " loaded, " + refused + " not loaded\n" );
			result = refused == 0 ? 0 : 1;
		}
		catch ( Exception e )
		{
			log.append( "load failed: " + e + "\n" );
		}
		try ( PrintWriter pw = new PrintWriter( parameters.get( "log" ), "UTF-8" ) )
		{
			pw.print( log );
		}
		catch ( Exception e )
		{
			System.err.println( log );
		}
		return result;
	}

	private void readControlFile( String file ) throws Exception
	{
		String text = new String( Files.readAllBytes( Paths.get( file ) ), "UTF-8" );
		Matcher table = TABLE.matcher( text ), fields = FIELDS.matcher( text ), columns = COLUMNS.matcher( text );
		if ( !table.find() || !fields.find() || !columns.find() )
			throw new IllegalArgumentException( "control file " + file + " has no INTO TABLE, FIELDS or columns" );
		d_table = table.group( 1 );
		d_separator = fields.group( 1 ).charAt( 0 );
		d_enclosure = fields.group( 2 ).charAt( 0 );
		for ( String spec : split( columns.group( 1 ) ) )
		{
			Matcher column = COLUMN.matcher( spec );
			if ( !column.matches() )
				throw new IllegalArgumentException( "control file " + file + ": cannot read column " + spec );
			d_columns.add( column.group( 1 ) );
			d_formats.add( column.group( 2 ) == null ? null : DateTimeFormatter.ofPattern( pattern( column.group( 2 ) ) ) );
		}
	}

	/**
	 * The column specifications, separated by commas outside parentheses.
	 */
	private static List<String> split( String list )
	{
		List<String> specs = new ArrayList<>();
		int depth = 0, from = 0;
		for ( int i = 0; i < list.length(); i++ )
		{
			char ch = list.charAt( i );
			depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
			if ( ch == ',' && depth == 0 )
			{
				specs.add( list.substring( from, i ) );
				from = i + 1;
			}
		}
		specs.add( list.substring( from ) );
		return specs;
	}

	/**
	 * The java.time pattern of the control file's date mask; the numbers of a record need not be padded.
	 */
	private static String pattern( String mask )
	{
		StringBuilder pattern = new StringBuilder();
		for ( int i = 0; i < mask.length(); )
		{
			String[] element = null;
			for ( String[] e : MASK )
				if ( mask.regionMatches( true, i, e[ 0 ], 0, e[ 0 ].length() ) && element == null )
					element = e;
			if ( element == null && Character.isLetter( mask.charAt( i ) ) )
				throw new IllegalArgumentException( "date mask " + mask + ": unknown element at " + mask.substring( i ) );
			pattern.append( element == null ? "'" + mask.charAt( i ) + "'" : element[ 1 ] );
			i += element == null ? 1 : element[ 0 ].length();
		}
		return pattern.toString();
	}

	/**
	 * The fields of a record; an empty field is null.
	 */
	private List<String> fields( String line )
	{
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		for ( int i = 0; i <= line.length(); )
		{
			field.setLength( 0 );
			if ( i < line.length() && line.charAt( i ) == d_enclosure )
			{
				for ( i++; i < line.length() && ( line.charAt( i ) != d_enclosure || i + 1 < line.length() && line.charAt( i + 1 ) == d_enclosure ); i++ )
					field.append( line.charAt( i ) == d_enclosure ? line.charAt( i++ ) : line.charAt( i ) );
				if ( i >= line.length() )
					throw new IllegalArgumentException( "no closing " + d_enclosure + " in field " + ( fields.size() + 1 ) );
				i++;
				if ( i < line.length() && line.charAt( i ) != d_separator )
					throw new IllegalArgumentException( "no " + d_separator + " after field " + ( fields.size() + 1 ) );
			}
			else
				for ( ; i < line.length() && line.charAt( i ) != d_separator; i++ )
					field.append( line.charAt( i ) );
			fields.add( field.length() == 0 ? null : field.toString() );
			i++;
		}
		return fields;
	}
}
