package nl.cyrofen.cea.esa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import nl.cyrofen.cea.gensub.database.DatabaseIF;
import nl.cyrofen.cea.gensub.generating.gemdbstate.GemDbStateService;
import nl.cyrofen.cea.gensub.generating.model.EventAnalyzer;
import nl.cyrofen.cea.gensub.generating.model.EventInfo;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.util.IniProperties;

/**
 * API class for the Event Situation Analyzer
 * Contains the main entry routings for the ESA program.
 * Implements the EventAnalyzer interface.
 * Ruleset for this class is obtained from a file
 */

public class Esa implements EventAnalyzer
{
	private LogSink d_log;
	private EsaRuleSet d_ruleset = null;
	private DatabaseIF d_database = null;
	private GemDbStateService d_state = null;
	
	/**
	 * Constructor for an ESA object
	 * @param ruleFile (String)
	 * 	 The filename of the GEN file to be used 
	 * @param sigFile (String)
	 * 	 The fileName of the SGN file to be used
	 * @param log (LogSink)
	 *   The logging interface
	 * @param database (DatabaseIF)
	 *   The database interface
	 * @param state (GemDbStateService)
	 *   The service interface
	*/

	public Esa(
    final String ruleFile, 
    final String sigFile, 
    final LogSink log, 
    final DatabaseIF database, 
    final GemDbStateService state )
	{
		d_log = log;
		d_database = database;
		d_state = state;
		// With two different files, the sig file (when present) is parsed first and the rule file second. Each
		// call replaces d_ruleset, so only the rule set from ruleFile stays in use.
		if(! ruleFile.equals( sigFile ) )
		{
			if(new File(sigFile).exists())
				setRuleFile(sigFile);
			setRuleFile(ruleFile);
		}
		else
			setRuleFile(ruleFile);
	}

	/**
	* Attempts to initialize a parser with the named file
	* and if it succeeds, sets the rulefile; if not an EsaException
	* is thrown
	* @param ruleFile (String)
	*	 The name of the rulefile
	*/
    @SuppressWarnings("nls")
	private void setRuleFile(String ruleFile)
	{
	    try{
			final IniProperties properties =
				new IniProperties("RuleReader", "nl.cyrofen.cea.esa");
			// Falls back to ISO-8859-1 when the ini file sets no encoding.
			String encoding = properties.getProperty("encoding");
			if(encoding == null)
				encoding = "ISO-8859-1";

			// The file stream is not closed here, not even when parsing fails.
			final ParsRule parser =
				new ParsRule(
					new InputStreamReader(
						new FileInputStream(ruleFile), encoding
						)
					);
			d_ruleset = parser.parseRuleFile();
			// Initialization needs the database, the state and the log, so these fields must be
			// set before setRuleFile is called.
			this.d_ruleset.initialize(d_database,d_state, d_log);	
			}catch(TokenMgrError tme){
				// All checked parse and read failures are wrapped in the unchecked EsaException,
				// and the constructor does not catch it.
				throw new EsaException("Tokenize error; "+tme.getMessage());
			}catch(ParseException pe){
				throw new EsaException("Parse error; "+pe.getMessage());
			}catch(IOException e){
				throw new EsaException("Error reading "+ruleFile);
			}
	}

	// Javadoc inherited
	public void analyze(final EventInfo report)
	{
		this.d_ruleset.analyze(report);
	}

	// Javadoc inherited
	public void flush(final boolean txCommit)
	{
	}
}
