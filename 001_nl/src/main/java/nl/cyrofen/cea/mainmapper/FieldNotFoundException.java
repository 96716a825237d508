/*
 * Unchecked exception reporting a missing field, with the table and column joined by a dash.
 */
package nl.cyrofen.cea.mainmapper;

public class FieldNotFoundException extends RuntimeException {
	public FieldNotFoundException( String table, String column ) {
		// For table "orders" and column "id" the message ends "orders-id".
		super( 
			new StringBuffer( "The required field was not found: ")
			.append( table )
			.append( "-" )
			.append( column )
			.toString()
		);
	}
}
