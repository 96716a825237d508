/*
 * Builds a two-way table between originator and logon name by walking the grouping tree as a
 * visitor. Each rule set is scanned for "match" rules on the fields originator and logonname, and
 * a rule set that supplies both values adds one pair. Lookups try the exact key, then its
 * uppercase form, then a domain-stripped name, and fall back to a caller-given default.
 * getInstance hands out one lazily created shared table, so pairs from every grouping it visits
 * accumulate until cleartable().
 */
package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.HashMap;
import java.util.Map;

/** builds a table from originator to logon name and vice versa
 * out of the match rules of the grouping
 */
public class GroupingInfoTable
extends GroupingVisitor.Abstract
{
	String d_originator;
	String d_logonname;
	static GroupingInfoTable s_instance = null;
	Map toName = new HashMap();
	Map toOriginator = new HashMap();
	/**
	 * Both values are cleared before descending, so a pair is only recorded when both come from
	 * rules inside this same rule set; a rule set with just one of them adds nothing.
	 */
	public void visit(RuleSet ruleset)
	{
		d_originator = null;
		d_logonname = null;
		super.visit(ruleset);
		if ((d_originator != null) && (d_logonname != null))
			add(d_originator,d_logonname);	
	}
	public void visit(Rule rule)
	{
		if (rule.getFunction().equals("match"))
		{
			if (rule.getField().name().equals("originator"))
			{
				d_originator = rule.getValue();			
			}
			else if (rule.getField().name().equals("logonname"))
			{
				d_logonname = rule.getValue();
			}
		}
		// Descent continues after recording, although the Abstract base treats a rule as a leaf
		// and does nothing more.
		super.visit(rule);
	}
	public void cleartable()
	{
		toName.clear();
		toOriginator.clear();
	}
	public static GroupingInfoTable getInstance()
	{
		if (s_instance == null)
			s_instance = new GroupingInfoTable();
		return s_instance;	
	}

	/**
	 * Stores the pair in both directions; a repeated originator or logon name overwrites its
	 * earlier entry, so count() reports distinct originators.
	 */
	public void add(String originator, String logonname)
	{
		toName.put(originator, logonname);
		toOriginator.put(logonname, originator);
	}

	public int count()
	{
		return toName.size();
	}
	public String originatorToLogonName(Object originator)
	{
		return originatorToLogonName(originator, originator);
	}
	public String originatorToLogonName(Object originator,Object defaultvalue)
	{
		Object result = defaultvalue;
		// The key is the string form of the argument, so a null originator looks up "null"; with
		// no match the default is returned as a string, or null if the default is null.
		String key = String.valueOf(originator);
		if (toName.containsKey(key))
		{
			result = toName.get(key);
		}
		return result == null ? (String)null : String.valueOf(result);
	}
	public String logonNameToOriginator(Object logonname)
	{
		return logonNameToOriginator(logonname, logonname);
	}
	public String logonNameToOriginator(Object logonname,Object defaultvalue)
	{
		Object result = defaultvalue;
		String key = String.valueOf(logonname); 
		if (toOriginator.containsKey(key))
		{
			result = toOriginator.get(key);
		}
		else if (toOriginator.containsKey(key.toUpperCase()))
		{
			result = toOriginator.get(key.toUpperCase());
		}
		else
		{
			if ((key.indexOf('@') != -1) && (key.indexOf('\\') != -1) && (key.indexOf('\\') < key.indexOf('@')))
			{
				// try userprincipal name
				String upn = key.substring(key.indexOf('\\')+1).toUpperCase();
				if (toOriginator.containsKey(upn))
				{	
					result = toOriginator.get(upn);
				}
			}
		}

		return result == null ? (String)null : String.valueOf(result);
	} 
}
