/*
 * Maps a value through a named TableManager table. setArguments stores the table, key column,
 * value column and an optional default, and eval returns the value-column entry of the row whose
 * key matches the input. The table is found lazily and cached together with the Source it came
 * from, and subclasses reuse these fields and setupTable.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;
import nl.cyrofen.util.Table;
import nl.cyrofen.util.TableManager;

public class OperLookup implements GSL_Operator
{
	String name;
	String tablename;
	String keyColumn;
	String valueColumn;
	String defaultValue;
	Source d_oldlog = null;
	Table d_table = null;

	protected OperLookup()
	{
	}

	public void setArguments(String opername, List args, GSL_Element element) throws ScanningInitialisationException
	{
		if (args.size() != 3 && args.size() != 4)
			throw new ScanningInitialisationException("illegal lookup arguments");
		try {
			name = opername;
			tablename = (String) args.get(0);
			keyColumn = (String) args.get(1); 
			valueColumn = (String) args.get(2);
			defaultValue = args.size()>3? (String)args.get(3) : null;
		}
		catch (Exception e) {
			throw new ScanningInitialisationException("illegal reference argument");
		}
	}

	/**
	 * Tries the table named by the table name plus the scanner's hash code first, so a scanner can
	 * have its own copy, then the shared table of that name; if neither exists it throws a
	 * RuntimeException.
	 */
	protected void setupTable(Source log)
	{
		if (log != null) {
			GSL_Scanner scanner = (GSL_Scanner) log.getScanner();
			if (scanner != null)
				d_table = TableManager.getTableManager().getTable(tablename+scanner.hashCode());
		}
		if (d_table == null)
			d_table = TableManager.getTableManager().getTable(tablename);
		if (d_table == null)
			throw new RuntimeException("non-existent table: " + tablename);
	}

	public Object eval(Source log, Object line, PlatformEvent pe, Object input)
	{
		Object result;
		if (input == null)
			result = (defaultValue == null)? "" : defaultValue;
		else {
			if (d_table == null) {
				setupTable(log);
				d_oldlog = log;
			}
			else {
				// A different Source may lead to a different per-scanner table, so the table is
				// resolved again.
				if (log != d_oldlog) {
					d_table = null;
					setupTable(log);
					d_oldlog = log;
				}
			}
			result = d_table.lookup(keyColumn, String.valueOf(input), valueColumn, defaultValue);
			// With no matching row the result is the default if one was given, else the input
			// itself; e.g. input 7 with no row for "7" and no default returns 7.
			if (result == null)
				result = (defaultValue == null)? input : defaultValue;
		}
		return result;
	}

	public String toString()
	{
		String result = name + "+" + tablename+"+"+keyColumn+"+"+valueColumn;
		if (defaultValue != null)
			result = result + "+" + defaultValue;
		return result;
	}
}
