package nl.cyrofen.cea.gem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Writes one loader control file per table, <dir><prefix><table>.ctl, that loads the bcp file of
 * that table: UTF-8, fields ending in ',', text in single quotes, columns in table order.
 */
public class ControlFileVisitor extends AbstractVisitor
{
	/**
	 * The date mask of the bcp files, whose dates carry milliseconds.
	 */
	public static final String d_datemask_gem = "YYYY-MM-DD HH24:MI:SS.FF3";

	private String d_strSchema = null;
	private String d_strDatemask = null;
	private String d_strDir = null;

	public ControlFileVisitor( ExtRdbms dbs, String strSchema, String strDatemask )
	{
		this( dbs, strSchema, strDatemask, "./" );
	}

	public ControlFileVisitor( ExtRdbms dbs, String strSchema, String strDatemask, String strDir )
	{
		super( dbs );
		d_strSchema = strSchema;
		// A null mask takes the mask of the GEM bcp files.
		d_strDatemask = strDatemask == null ? d_datemask_gem : strDatemask;
		// The folder is prepended as is, so it must end in a separator, as the default "./" does.
		d_strDir = strDir;
	}

	public void visit( GemDb db ) throws GemException
	{
		setPrefixType( db.prefixType() );
		setPrefixes( d_dbs );
		// The result of mkdirs is not checked; a folder that cannot be made shows up as the
		// IOException of the first table.
		new File( d_strDir ).mkdirs();

		for ( Iterator it = db.tablenames(); it.hasNext(); )
		{
			db.getTable( (String)it.next() ).accept( this );
		}
	}

	public void visit( GemTable table ) throws GemException
	{
		// the short prefix: the loader names the control file after the bcp file, e.g. gem_event
		String strTable = d_strPreTableShort + table.getName();
		try
		{
			// UTF-8 here matches the CHARACTERSET UTF8 line written into the file.
			PrintWriter pw = new PrintWriter( new OutputStreamWriter( new FileOutputStream( d_strDir + strTable + ".ctl" ), "UTF-8" ) );
			pw.println( "LOAD DATA" );
			pw.println( "CHARACTERSET UTF8" );
			pw.println( "APPEND" );
			pw.println( "INTO TABLE " + d_strSchema + "." + strTable );
			pw.println( "FIELDS TERMINATED BY ',' OPTIONALLY ENCLOSED BY \"'\"" );
			pw.println( "TRAILING NULLCOLS" );
			pw.println( "(" );
			for ( Iterator it = table.columnnames(); it.hasNext(); )
			{
				String strColumn = (String)it.next();
				// A comma follows every column but the last. The columnnames order must be the
				// field order of the bcp file.
				pw.println( "  " + strColumn + " " + fieldSpec( table.getColumn( strColumn ).getType() ) + ( it.hasNext() ? "," : "" ) );
			}
			pw.println( ")" );
			pw.close();
		}
		catch ( IOException exIO )
		{
			throw new GemException( "cannot write control file for " + strTable + ": " + exIO );
		}
	}

	/**
	 * Dates take the date mask, text types with a size CHAR(size), anything else CHAR.
	 */
	private String fieldSpec( String strType )
	{
		// A null or blank type ends up as plain CHAR.
		String strLower = strType == null ? "" : strType.trim().toLowerCase();
		// A prefix test, so "date", "timestamp(3)" and "timestamp with time zone" all take the
		// mask.
		if ( strLower.startsWith( "date" ) || strLower.startsWith( "timestamp" ) )
			return "TIMESTAMP \"" + d_strDatemask + "\"";
		int iOpen = strLower.indexOf( '(' );
		int iClose = strLower.indexOf( ')' );
		// "varchar2(255)" gives "CHAR(255)", while "number(10)" and an unsized "clob" give "CHAR".
		// iOpen > 0 rejects a type that starts with "(".
		if ( iOpen > 0 && iClose > iOpen && strLower.matches( "(char|varchar|varchar2|clob)\\s*\\(.*" ) )
			return "CHAR(" + strLower.substring( iOpen + 1, iClose ).trim() + ")";
		return "CHAR";
	}
}
