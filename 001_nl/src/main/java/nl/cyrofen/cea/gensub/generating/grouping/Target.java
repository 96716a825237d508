/*
 * Abstract named node whose children are RuleSets: match succeeds when any rule set, tried in
 * child order, has all of its rules matching. Subclasses decide hasDependent.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.cyrofen.cea.gensub.generating.model.GemItem;

/**
* Groupings can contain different types of groupnodes.
* Some are derived from the same Value or Type of an object.
* Others are combinations of restrictions.
*/
public abstract class Target extends GroupingNode implements Comparable
{
	String d_name;
	Map d_properties = new HashMap();
	
	protected Target()
	{
	}
	
	public Target(Map group,List rulesets)
	{
		// The name comes from the "name" key, and the whole map, name included, is kept as
		// properties.
		d_name = (String)group.get("name");
		d_properties.putAll(group);
		d_children.addAll(rulesets);
	}

	public Target(String name,List rulesets)
	{
		d_name = name;
		d_children.addAll(rulesets);
	}

	public void accept(GroupingVisitor v)
	{
		v.visit(this);
	}

	public String name()
	{
		// A null or empty name reads as "Unknown".
		if (d_name == null || d_name.length() < 1) 
			return "Unknown";
		return d_name;
	}

	public abstract boolean hasDependent();
	
	public Map getProperties()
	{
		return d_properties;
	}

	public Collection getRuleSets()
	{
		return d_children;
	}

	public void addRuleSets(Collection c)
	{
		for (Iterator i = c.iterator();i.hasNext();)
			add((RuleSet)i.next());
	}
	
	public boolean match(GemItem item,Collection groups)
	{
		boolean result = false;
		int childrensize = d_children.size();
		for (int i = 0; i < childrensize; i++)
		{
			RuleSet ruleset = (RuleSet) d_children.get(i);
			// A rule set with no rules keeps result true and matches every item, while a target
			// with no rule sets never matches. Example: with sets [A,B] and [C] and A failing,
			// promoteChild runs for A, then C passes and the second set is promoted.
			result = true;
			int rulesetsize = ruleset.d_children.size();
			for (int j = 0; j < rulesetsize; j++)
			{
				if (! ((Rule) ruleset.d_children.get(j)).match(item, groups))
				{
					result = false;
					ruleset.promoteChild(j);
					break;
				}
			}
			if (result)
			{
				promoteChild(i);
				return true;
			}
		}
		return false;
	}

	public int compareTo(Object o)
	{
		return d_name.compareTo(((Target)o).name());
	}

	public String toString()
	{
		return name();
	}
}
