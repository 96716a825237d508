package nl.cyrofen.cea.gensub.scanning.regex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningException;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.util.Table;
import nl.cyrofen.util.TableManager;
import nl.cyrofen.util.inifile.IniSection;

/**
 * Binary files class that reads data from a byte array and matches it.
 *
 * <p> Matching is done by a BinaryMatcher, which is given the <i>tokens</i>
 * and <i>special</i> tables of this scanner. The byte order, time zero and
 * time divider are read from the <i>BinarySource</i> table.
 *
 * <p> Data can be accessed (out of the GSL parser) using indexed references.
 */

public class BinaryFile extends GSL_Scanner {

       /** Tablename for the Binary Source */
       public static final String TBL_BS_NAME = "BinarySource";

       /** Column name for the key */
       public static final String TBL_BSKEY_NAME= "name";

       /** Column name for the value */
       public static final String TBL_BSKEY_VALUE= "value";

       /** Default tablename for the tokens */
       public static final String TBL_TOKENS_NAME = "tokens";

       /** Default tablename for special tokens like floats and mul. */
       public static final String TBL_FACTORS_NAME = "special";

       /** 
	* BinarySourceKey_DivTime:
	* The time divider converts the time units to milliseconds.
	*/
       public static final String BSKEY_DIVTIME = "time_divider";

       /** 
	* BinarySourceKey_zTime:
	* The time zero is the date/time set to timestamp zero. 
	* This should be in the format: d MMM yyyy HH:mm:ss zzz
	*/
       public static final String BSKEY_ZTIME = "time_zero";

       /** 
	* BinarySourceKey_Encoding:
	* The encoding describes the byte order of integers,
	* it can be set to "big endian" or "little endian".
	*/
       public static final String BSKEY_ENCODING= "integer_encoding";

       /** Big endian encoding. */
       public static final String STR_ENCODING_BE = "big endian";
       /** Little endian encoding. */
       public static final String STR_ENCODING_LE = "little endian";


       /**
        * Per-element state: the regex and a BinaryMatcher built from this scanner's token and
        * special tables.
        */
       private class BinaryState {

	       String d_regex = "";
	       BinaryMatcher d_matcher = null;
	       Table d_tblTokens = null;
	       Table d_tblFactors = null;

	       private BinaryState(String regex) 
		       throws ScanningInitialisationException {
		       setRegexp(regex);
	       }

	       public String getRegexp() {
		       return d_regex;
	       }


	       /**
		* Set the regexp to <i>regex</i>.
		* @param regex the regular expression for the binary match
		*/
	       public void setRegexp(String regex) 
		       throws ScanningInitialisationException {
		       try {
			       d_regex=regex;
			       // Tables are looked up once and reused when the regex is set again.
			       if (d_tblTokens==null) d_tblTokens=getTableManager(TBL_TOKENS_NAME);
			       if (d_tblFactors==null) d_tblFactors=getTableManager(TBL_FACTORS_NAME);
			       d_matcher = new BinaryMatcher(regex, d_tblTokens,d_tblFactors);
		       } catch (Exception e) {
			       // On failure the state is cleared so a half-built matcher is never used.
			       d_regex=null;
			       d_matcher=null;
			       throw new ScanningInitialisationException(getGSLFilename()+":"+e.getMessage());
		       }
	       }


	       public String toString() {
		       return ",\""+d_regex+"\"]\n";
	       }
       }

       private Table getTableManager(String tableName) {
	       // Tables are keyed by name plus this scanner's hash code, so each scanner instance
	       // reads its own tables.
	       return TableManager.getTableManager().getTable(tableName+this.hashCode());

       }

       /** SetupBinarySourceConfiguration collects and configures variables
	*
	*
	* How the binaryFile parses the file is decided by the Keys inside the
	* BinarySource table, filled with BinarySourceKey_*
	* @param state is a BinaryState object
	* @throws ScanningInitialisationException if the table is missing, the encoding
	* is unknown, the zero value is invalid or the divider (used to set miliseconds) is zero
	*/
       private void setupBinarySourceConfiguration(BinaryState state) 
	       throws ScanningInitialisationException {

	       Table  table = getTableManager(TBL_BS_NAME);
	       if (table!=null) {
		       String integerEncoding=null;
		       String timeZeroString=null;
		       Date timeZero=null;
		       double timeDivider=0;
		       // Defaults
		       try {
			       integerEncoding=(String)table.lookup(TBL_BSKEY_NAME, BSKEY_ENCODING, TBL_BSKEY_VALUE, STR_ENCODING_BE);
		       } catch (Exception e1) {
			       integerEncoding=STR_ENCODING_BE;
		       }
		       try {
			       timeZeroString=(String)table.lookupIfExists(TBL_BSKEY_NAME, BSKEY_ZTIME, TBL_BSKEY_VALUE);
			       // The value must match the pattern set in the constructor, e.g. "1 Jan 2000
			       // 00:00:00 GMT"; a parse failure silently falls back to epoch rather than
			       // throwing.
			       timeZero=d_df.parse(timeZeroString);
		       } catch (Exception e1) {
			       timeZero=new Date(0);
		       }
		       try {
			       // A non-numeric divider falls back to 1, but an explicit 0 parses and is
			       // rejected below.
			       timeDivider=new Double((String)table.lookupIfExists(TBL_BSKEY_NAME, BSKEY_DIVTIME, TBL_BSKEY_VALUE)).doubleValue();
		       } catch (Exception e1) {
			       timeDivider=1;
		       }
		       
		       // Endianness: 2 = big endian, 1 = little endian
		       if (integerEncoding.equals(STR_ENCODING_BE)) {
			       state.d_matcher.setEndianness(2);
		       } else if (integerEncoding.equals(STR_ENCODING_LE)) { 
			       state.d_matcher.setEndianness(1); 
		       }
		       else {
			       throw new ScanningInitialisationException(
					       getGSLFilename()+":"+"value of "+BSKEY_ENCODING+" must be "+
					       "'"+STR_ENCODING_LE+"' or '"+STR_ENCODING_BE+"'"+
					       " value found was"+integerEncoding);
		       }

		       // Time Zero
		       if (timeZero==null) {
			       throw new ScanningInitialisationException(getGSLFilename()+":"+
					       "Invalid "+BSKEY_ZTIME+" specified:"+
					       timeZeroString);
		       } else {
			       state.d_matcher.setTimeZero(timeZero);

		       }

		       // Time Divider
		       if (timeDivider==0) {
			       throw new ScanningInitialisationException(   getGSLFilename()+":"+
					       "Invalid value specified for "+BSKEY_DIVTIME);
		       } else {
			       state.d_matcher.setTimeDivider(timeDivider);

		       }

	       } else {
		       throw new ScanningInitialisationException( getGSLFilename()+":Binary GSL  hasn't defined "+TBL_BS_NAME+" table");
	       }
       }


       /**
	* Copies the endianness, time divider and time zero of the matcher
	* in the given state to <i>matcher</i>.
	*
	* @param state the state of the scanner
	* @param matcher the matcher to initialise
	*/
       void initBinaryMatcher(Object state, BinaryMatcher matcher) { 

	       // The cast requires state to come from setup or setupElement of this class.
	       BinaryState bst = (BinaryState) state;
	       // Copies only configuration values from the element's matcher; the regex of the target
	       // matcher stays as is.
	       matcher.d_endianness = bst.d_matcher.d_endianness; 
	       matcher.d_timedivider = bst.d_matcher.d_timedivider;
	       matcher.d_timezero = bst.d_matcher.d_timezero;

       }

       /**  
	* Date formatter used to initialize scanner.
	* Used by setupBinarySourceConfiguration.
	*/
       private DateFormat  d_df = null;

       /**
	* default constructor.
	* <p>Initialises the time formatter as a SimpleDateFormat with a fixed
	* pattern, US locale and the default time zone.
	*/
       public BinaryFile() {

	       d_df = new SimpleDateFormat("d MMM yyyy HH:mm:ss zzz",Locale.US);
	       // The pattern carries its own zone field; the default zone applies where the parsed
	       // text does not override it.
	       d_df.setTimeZone(TimeZone.getDefault());

       }


       /**  
	* @return the string representation of the script root
	*/ 
       public String toString(){
	       return d_root.toString();
       }

       /**  
	* Setup an element for main, exit, sub, stop... 
	* @param e the element to put the state in.
	*/ 
       public void setupElement(GSL_Element e) 
	       throws ScanningInitialisationException {
	       // Elements set up this way get a matcher built from an empty regex and keep the
	       // matcher's default byte order and time settings.
	       BinaryState state = new BinaryState("");
	       e.setState(state);
       }

       /**  
	* Setup a rule for an element in the script...
	* @param e the element to put the state in.
	* <p>Calls setupBinarySouceConfiguration to initialise the timezone, divider and endian-ness 
	* @see #setupBinarySourceConfiguration(BinaryState)
	*/ 
       public void setup(GSL_Element e, IniSection sec) 
	       throws ScanningInitialisationException {
	       BinaryState state = new BinaryState("");
	       // A wrong argument count is collected rather than thrown, and the element is left
	       // without a state.
	       if (sec.sizeArgs()!=2) {
		       collectSIException("line "+sec.lineno()+", "+sec.ident()+": should have two arguments <name>,<regex> (" + sec.line() + ")");
		       return;
	       }  

	       String regex=sec.getArgName(1);
	       state.setRegexp(regex);
	       // Must follow setRegexp, since the configuration is written into the matcher it
	       // creates.
	       setupBinarySourceConfiguration(state);
	       e.setState(state);
       }

       /** 
	* Matches the line (a byte array) with the element's matcher;
	* true if the element has no matcher.
	*/ 
       boolean  match(GSL_Element  e,Object  line, PlatformEvent pe) 
	       throws ScanningException {
	       BinaryState state=(BinaryState)e.getState();

	       if (state.d_matcher!=null) {
		       return state.d_matcher.match((byte[]) line);
	       } else {
		       return true;
	       }
       }

       /**
	* Fetches the next line; if none is available, the remainder of the
	* element's matcher is used instead.
	*
	* @param e the element of the script to find the state in
	* @return the next line, or null if there is none
	*/
       Object  getNextLine(GSL_Element  e) {
	       BinaryState bstate=(BinaryState) e.getState();
	       Object newline = getLine();
	       // If buffer was empty -> get remainder from binary file
	       if ((newline==null) && (bstate.d_matcher!=null)) {
		       newline = bstate.d_matcher.getRemainder();
	       }
	       return newline;
       }
  


       /**
	* Get the dimension of the regexp used.
	*
	* @param count not used
	* @param line not used
	* @param state the (iterator) state of the scanner  
	*
	* @return the reference count of the matcher
	*/
       int getDimension(OperCount count, Object line, Object state) {
	       BinaryState bstate=(BinaryState) state;
	       // Only reached through states made here, where a successful setRegexp always leaves a
	       // matcher.
	       return bstate.d_matcher.referenceCount();
       }	


       /**
	* Implements indexing methods for the binary scanner. A negative index
	* counts from the end.
	*  
	* @param ref the reference to lookup in the record
	* @param line that the lookup is done in
	* @param state the scanner's state at this point
	* @return the referenced object, or null on any error
	*/      
       Object getIndexedMatch(OperRef ref, Object line, Object state) {
	       BinaryState bstate=(BinaryState) state;
	       try {
		       int index=ref.refixs[0];
		       if (index<0) {
			       // A negative index counts from the end, e.g. with 5 references, -1 becomes 4.
			       index=bstate.d_matcher.referenceCount()+index;
		       }
		       Object result=bstate.d_matcher.getReference(index);
		       for (int i=1;i<ref.numRefixs;i++) {
			       if (ref.refixs[i]>0) {
				       // Later indexes are 1-based into nested lists, e.g. 2 selects element 1; a
				       // 0 index is skipped and leaves the result unchanged.
				       result=((List)result).get(ref.refixs[i]-1);
			       } else if (ref.refixs[i]<0) {
				       int size=((List)result).size();
				       // A negative nested index counts from the end, e.g. -1 on a list of 3
				       // selects element 2.
				       result=((List)result).get(size+(ref.refixs[i]));
			       }
		       }
		       
		       return result;
	       } catch (Exception e) {
		       // Any bad index or non-list value yields null instead of aborting the match.
		       return null;
	       }
       }

}
