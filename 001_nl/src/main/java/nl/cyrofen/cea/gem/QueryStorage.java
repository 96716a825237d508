/*
 * Holds SQL statements in the order added and either copies them into another storage, runs them
 * one at a time against a JDBC Statement or an ExtRdbms, or prints them as a readable script.
 * Printing splits each statement at its first "(" and last ")" and puts one comma-separated item
 * per line, followed by the caller's terminator.
 */
package nl.cyrofen.cea.gem;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import nl.cyrofen.rdbms.RdbmsException;

public class QueryStorage 
{
	List	d_vQueries = null;
	
	public QueryStorage()
	{
		d_vQueries = new Vector();
	}

	/**
	 * Null statements are dropped, so every stored entry can later be cast to String.
	 */
	public void add( String strQ ) 
	{
		if ( strQ != null )
			d_vQueries.add( strQ );
	}

	/**
	 * Entries are copied, not removed, so this storage keeps its own list.
	 */
	public void moveTo( QueryStorage qs )
	{
		for ( Iterator itQ = d_vQueries.iterator(); itQ.hasNext(); )
		{
			String  strQ = (String) itQ.next();
			
			qs.add ( strQ );
		}
	}
		
	public int size() 
	{
		return d_vQueries.size();
	}
	
	public void write( OutputStream os, String terminator )
	{
		PrintWriter pw = new PrintWriter( os );
		write( pw, terminator );
		pw.flush();
	}
	
	public void write( PrintWriter pw, String terminator )
	{
			for ( Iterator itQ = d_vQueries.iterator(); itQ.hasNext(); )
			{
				String  strStmt = (String) itQ.next();
				
				// For "create table t (a int, b int)" the header is "create table t (", the items
				// are "a int" and " b int", and the footer is ")".
				int iOpen	= strStmt.indexOf ( "(" );
				int iClose	= strStmt.lastIndexOf ( ")" );
				
				String strHeader = null;
				String strFooter = null;
				StringTokenizer stCol = null;
				if ( iOpen >= 0 && iClose >= 0 )
				{
					strHeader = strStmt.substring ( 0, iOpen + 1 );
					strFooter = strStmt.substring ( iClose );

					String strColumns = strStmt.substring( iOpen + 1, iClose );
					stCol = new StringTokenizer( strColumns, "," );
				}
				else
				{
					stCol = new StringTokenizer( strStmt, "," );
				}
				
				if ( strHeader != null )
					pw.println ( strHeader );

				pw.print ( stCol.nextToken().trim() );
				
				// once a constraint clause starts, the remaining tokens stay on its line
				for ( boolean bConstraintClause = false ; stCol.hasMoreTokens(); )
				{
					String strToken = stCol.nextToken();
					int iQuote = strToken.indexOf ( "'" );
					
					// A token with a single quote is joined with the next tokens until a closing
					// quote appears, so a literal like 'x,y' stays one item.
					if ( iQuote >= 0 )
					{
						// special quotation case
						//--------------------------
						while ( strToken.lastIndexOf ( "'" ) == iQuote && stCol.hasMoreTokens() )
						{
							strToken += "," + stCol.nextToken();
						}
					}
											
					strToken = strToken.trim();

					if ( !bConstraintClause )
					{
						// Once an item starts with "constraint ", each later item follows it on
						// the same line after a bare comma.
						bConstraintClause = strToken.indexOf( "constraint " ) == 0;
						pw.println ( "," );
						pw.print( strToken );
						continue;
					}
					
					pw.print ( "," );
					pw.print ( strToken );
				}

				if ( strFooter != null )
					pw.println ( strFooter );
				else 
					pw.println ( "" );

				// The terminator gets its own line after each statement.
				pw.println( terminator );
			}
	}

	public void execute( Statement st ) throws SQLException
	{
		for ( Iterator itQ = d_vQueries.iterator(); itQ.hasNext(); )
		{
			String strStmt = itQ.next().toString ();
			st.execute ( strStmt );
		}
	}
	
	public void execute( ExtRdbms dbs ) throws RdbmsException
	{
		for ( Iterator itQ = d_vQueries.iterator(); itQ.hasNext(); )
		{
			String strStmt = (String) itQ.next();
			dbs.execute ( strStmt );
		}
	}
}
