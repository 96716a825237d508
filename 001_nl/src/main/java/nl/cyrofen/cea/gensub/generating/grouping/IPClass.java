package nl.cyrofen.cea.gensub.generating.grouping;

/**
 * This class gets one block of an IP address at a time; a block is either
 * a single number like 192 or a range like 192-255.
 */
public class IPClass {

	private int dIndex;  // index of first unprocessed String character
	private boolean dError; // set when no more values can be read
	private String dString; // contains the dotted IP number or mask
	private boolean dValueLeft; // calculate next num after returning true in valueLeft()
	private int dValue1;  // one ip value output after valueLeft() has returned true
	private int dValue2;  // end of the range, equal to dValue1 for a single number
	
	public IPClass( ) {}
	
	public IPClass( String aValue ) {
		dIndex = 0;
		dError = false;
		dString = aValue;
		dValueLeft = true;
	}
	
	private boolean calculateValue( )
	{				    				
		// After the last block dIndex is -1, so the next call sets the error flag.
		if ( dError || dIndex == -1 ) { 
			dError = true;
			return false;
		}
		int lNewIndex = dString.indexOf( '.', dIndex );
		String lSub;
		
		if ( lNewIndex == -1 ) {
			lSub = dString.substring( dIndex );
			dIndex = -1;
		}
		else {
			lSub = dString.substring( dIndex, lNewIndex );
			dIndex = lNewIndex+1;
		}
		
		int lDashIndex = lSub.indexOf( '-' );
		if ( lDashIndex == -1 ) {
			// A non-numeric block throws NumberFormatException, which IPMask.match turns into no
			// match.
			Integer lValue = new Integer( lSub );		
			dValue1 = lValue.intValue();
			dValue2 = dValue1;
		}
		else {
			String lSub1 = lSub.substring( 0, lDashIndex );
			String lSub2 = lSub.substring( lDashIndex+1 );
			Integer lValue1 = new Integer( lSub1 );
			Integer lValue2 = new Integer( lSub2 );		
			dValue1 = lValue1.intValue();
			dValue2 = lValue2.intValue();
		}
		// Returns false for the last block, yet that block's values are already set.
		return ( lNewIndex != -1 );
	}

	public boolean valueLeft( )
	{
		if ( dError || !dValueLeft )
		{
			// no values left (or following error)
			return false;
		}
		// The values for this call are computed here, so getValue is valid right after a true
		// result.
		dValueLeft = calculateValue( );
		return true;
	}

	public boolean valueInError( )
	{
		return dError;
	}

	public boolean doesMask( IPClass aValue ) {
		// true if all bits of this value are also set in the other value
		return (dValue1 & aValue.getValue()) == dValue1;
	}
	public boolean doesMatch( IPClass aValue ) {
		// aValue has to be in the range given by the class range
		return dValue1 <= aValue.getValue() && aValue.getSecondValue() <= dValue2;
	}
	

	public int getValue( )
	{
		return dValue1;
	}
	public int getSecondValue( )
	{
		return dValue2;
	}
}
