package nl.cyrofen.cea.gensub.generating.grouping;

/**
 * This class handles
 * <field>(<dottedip>,<dottedmask>)
 */
public class IPMask implements Function {

	private boolean ipMaskCompare( String aField, String aMask ) {
		IPClass lField = new IPClass( aField );
		IPClass lMask = new IPClass( aMask );
		while ( lField.valueLeft() ) {
			// A mask with fewer blocks than the field matches the remaining blocks.
			if ( !lMask.valueLeft() ) return true;			
			else if ( lMask.valueInError() ) return false; // invalid ipmask
			else if ( lField.valueInError() ) return false; // invalid ip field
			else if ( !lMask.doesMask(lField) ) return false; // this class does not mask the next class
		}
		return true;
	}	

	/**
	 * A non-String field causes a ClassCastException, which is caught and gives no match.
	 */
	public boolean match( Object aField, String aMask ) {
		try {
			String lField = (String)aField;
			return ipMaskCompare( lField, aMask );
		}
		catch( Exception e ) {
			return false; // invalid function params => no match
		}
	}
		
	public String toString( ) {
		return "ipmask";
	}
}
