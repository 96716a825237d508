/*
 * Decodes a list of SNMP variable bindings into event properties. The input is split on ';' into
 * objects of the form id,type[,value], and each id is turned into a name through a lookup table
 * (by default MIB, with columns identifier and name; up to three arguments override these). That
 * name, with its dots turned into underscores, becomes a property of the PlatformEvent holding the
 * value, and the input is returned unchanged.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;
import java.util.StringTokenizer;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningException;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;
import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.util.TableManager;

public class OperMibDecode implements GSL_Operator
{
	String tablename = "MIB";
	String idcolumn = "identifier";
	String namecolumn = "name";

	public void setArguments(String name, List args, GSL_Element element) throws ScanningInitialisationException
	{
		if (args.size() > 0)
			tablename = args.get(0).toString();
		if (args.size() > 1)
			idcolumn = args.get(1).toString();
		if (args.size() > 2)
			namecolumn = args.get(2).toString();
	}


	/**
	 * Replaces every '.' with '_', e.g. "a.b.c" becomes "a_b_c"; the search can restart at 0
	 * because dots already replaced no longer match.
	 */
	String replaceDots(String id)
	{
		int newpos, pos = 0;
		StringBuffer buffer = new StringBuffer(id);

		newpos = buffer.toString().indexOf('.', pos);

		while (newpos != -1) {
			buffer.setCharAt(newpos, '_');
			newpos = buffer.toString().indexOf('.', pos);
		}

		return buffer.toString();
	}

	public Object eval(Source log, Object line, PlatformEvent pe, Object input) throws ScanningException
	{

		String snmpvalue = (String) input;

		StringTokenizer splitobjects = new StringTokenizer(snmpvalue, ";");

		while (splitobjects.hasMoreElements()) {
			String object = splitobjects.nextToken();

			StringTokenizer tripletsplit = new StringTokenizer(object, ",");
			String id = tripletsplit.nextToken();
			String name = id;
			// skip the type part of the triplet
			tripletsplit.nextToken();
			String value = "";
			if (tripletsplit.hasMoreElements()) // the value part may be absent
				value = tripletsplit.nextToken();

			// Any exception during the lookup is swallowed, and the raw id is kept as the name.
			try {
				name = (String) TableManager.getTableManager().getTable(tablename).lookupIfExists(idcolumn, id, namecolumn);
				if (name == null)
					name = id;
			}
			catch (Exception e) {
			}
			MainLogger.message("OperMibDecode:"+replaceDots(name)+"="+value);
			pe.setProperty(replaceDots(name), value);
		}

		return input;
	}
}
