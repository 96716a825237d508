/*
 * Stand-in for the DB2 command line processor running the product's DB2 scripts (those
 * SqlGenerator -FILE writes: statements ended by a line "!", variables &&DATABASE. and &&<n>.):
 *   Clp <server> <user> <password> <database> <script>...
 * connects to the server that ./gensub.ini names (the product's RdbmsFactory, i.e. the database
 * stand-in, whose Db2Script runs the script text), makes the database current and runs each
 * script. Exit code 0, or 1 at the first script that fails.
 */
package standin.db2;

import java.nio.file.Files;
import java.nio.file.Paths;

import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.IniProperties;

public class Clp
{
	public static void main( String[] args )
	{
		try
		{
			IniProperties.setFilename( "gensub.ini" );
			Rdbms rdbms = RdbmsFactory.getRdbms( args[ 0 ] );
			rdbms.openConnection( args[ 1 ], args[ 2 ] );
			rdbms.changeDatabase( args[ 3 ] );
			for ( int i = 4; i < args.length; i++ )
			{
				String script = new String( Files.readAllBytes( Paths.get( args[ i ] ) ), "UTF-8" );
				if ( !script.trim().isEmpty() )
					rdbms.execute( script );
			}
			rdbms.closeConnection();
		}
		catch ( Exception e )
		{
			System.err.println( "Clp: " + e );
			// This exits 1 on any error, where the db2 command returns 4.
			System.exit( 1 );
		}
		System.exit( 0 );
	}
}
