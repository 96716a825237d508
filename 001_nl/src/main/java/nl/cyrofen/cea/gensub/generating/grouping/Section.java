/*
 * Holds the Targets of one section and keeps at most one target per name: a target whose name is
 * already present has its rule sets appended to the existing target instead. match tests each
 * target in child order. Each matching non-AspectTarget appends a GemGroup, named after it, to the
 * same list that later targets read as their groups. That order dependence is why sortChildren
 * reorders targets from a dependency graph.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.cyrofen.cea.gensub.generating.model.AbstractGemItemService;
import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.GemGroup;
import nl.cyrofen.cea.gensub.generating.model.GemItem;
import nl.cyrofen.util.Graph;

public class Section extends GroupingNode implements Comparable
{	
	public Section(String name,Collection targets)
	{
		d_name = name;
        // Checks the raw name before aliasing, so both "TimeDepend" and "PeriodGroup" count as
        // period sections.
        d_isperiodsection = name.indexOf("Period") != -1 || name.indexOf("Time") != -1;
		// Goes through the overriding add, so duplicate names are merged. d_uniquetargets already
		// exists because field initializers run before this body.
		Iterator i = targets.iterator();
		while(i.hasNext())
		{
			Target target = (Target) i.next(); 
			add(target);
		}
	}
	
	public void accept(GroupingVisitor v)
	{
		v.visit(this);		
	}
    
    public void add(GroupingNode n)
    {
        Target target = (Target) n;
        if ( d_uniquetargets.containsKey(target.name()))
		{
			Target sametarget = (Target) d_uniquetargets.get(target.name());
         	sametarget.addRuleSets(target.getRuleSets());
        }
        else
		{
	        d_uniquetargets.put(target.name(),target);
    	    super.add(target);
		}
    }

    public int removeChild(GroupingNode n)
    {
        // Keeps the name map in step with the children, so a later target with this name is added
        // rather than merged.
        d_uniquetargets.remove(((Target)n).name());
        return super.removeChild(n);
    }
	
	public void combine(Section other)
	{
		Collection othertargets = other.getTargets();
		for(Iterator i = othertargets.iterator();i.hasNext();)
		{
			Target target = (Target) i.next();			
        	// Same merge rule as add. Targets with new names are added as the same objects, so
        	// they then belong to both sections.
        	if ( d_uniquetargets.containsKey(target.name()))
			{
				Target sametarget = (Target) d_uniquetargets.get(target.name());
        	 	sametarget.addRuleSets(target.getRuleSets());
        	}
        	else
			{
        		d_uniquetargets.put(target.name(),target);
        		super.add(target);
			}
		}
	}

	final Map d_uniquetargets = new HashMap();
	String d_name;
    boolean d_isperiodsection = false;
	
	public String name() 
	{
		// For example, "EventDepend" gives "EventGroup"; any name not in ALIAS is returned
		// unchanged.
		return alias(d_name);
	}
	
    public boolean hasDependent()
    {
        if ( name().equals("Epriseuser")) return false;
        for (int i=0;i<getChildCount();i++)
        {
            Target target = (Target) getChildAt(i); 
            if ( target.hasDependent()) return true;        
        }
        return false;
    }
    public String dependentName()
    {
    	// Expects an aliased name ending in Group: "SourceGroup" gives "SourceDepend". A name
    	// shorter than five characters throws StringIndexOutOfBoundsException.
    	return name().substring(0,name().length()-"Group".length())+"Depend";
    }
    
	public Collection getTargets()
	{
		return Collections.unmodifiableList(d_children);
	}
	
	public Target getTarget(String name)
	{
	    return (Target) d_uniquetargets.get(name);
	}
    
    /**
     * Visitor that turns an item into a group of the matching kind. makeGroup stores the list and
     * name in fields, and the item's accept dispatches to the handle overload for its dimension
     * type, which appends the group. The section's single instance is reused, and its fields are
     * overwritten on each call.
     */
    private class GroupMaker extends AbstractGemItemService
    {
        Collection d_results;
        String d_name = null;
        
        void makeGroup(Collection list,GemItem item,String name)
        {
            d_results = list;
            d_name = name;
            item.accept(this);
        }

        public void handle(GemDimension.Object x)
        {
            d_results.add(new GemGroup.Object(d_name));
        }

        public void handle(GemDimension.EventType x)
        {
        	d_results.add(new GemGroup.EventType(d_name));
        }

        public void handle(GemDimension.Period x)
        {
        	d_results.add(new GemGroup.Period(d_name));
        }
       
        public void handle(GemDimension.Source x)
        {
        	d_results.add(new GemGroup.Source(d_name));
        }
        
        public void handle(GemDimension.Platform x)
        {
        	d_results.add(new GemGroup.Platform(d_name));
        }
        
        public void handle(GemDimension.Origin x)
        {
        	d_results.add(new GemGroup.Origin(d_name));
        }
        
        public void handle(GemDimension.Target x)
        {
        	d_results.add(new GemGroup.Target(d_name));
        }
    }

    GroupMaker d_groupmaker = new GroupMaker();
    
	public void match(GemItem item,Collection list)
	{
        Target target;
        for(Iterator i = iterator();i.hasNext();)
        {
            target = (Target) i.next();
            if (target.match(item,list) && !(target instanceof AspectTarget))
            {
                d_groupmaker.makeGroup(list,item,target.name());
            }
        }
	}
    
    public void find(List list,GemItem source)
    {
        Target target;
        for(Iterator i = iterator();i.hasNext();)
        {
            target = (Target) i.next();
            // Unlike match, the list receives the matching Target objects themselves. The same
            // list is also passed as groups to the later targets.
            if (target.match(source,list))
            {
                list.add(target);
            }
        }
    }
 
    private static final Map ALIAS = new HashMap();
    static
    {
        ALIAS.put("TimeDepend","TimeGroup");
        ALIAS.put("SourceDepend","SourceGroup");
        ALIAS.put("EventDepend","EventGroup");
        ALIAS.put("EvpliDepend","EvpliGroup");
        ALIAS.put("ObjectDepend","ObjectGroup");
    }
    
    private String alias(String sectiontype)
    {
        String result = (String) ALIAS.get(sectiontype);
        if (result == null)
            return sectiontype;
        return result;
    }
	
	public int compareTo(Object o)
	{
		return name().compareTo(((Section)o).name());
	}

	public String toString()
	{
		return name();
	}

    /**
     * Replaces the children by the topologically sorted nodes of the dependency graph.
     */
    public void sortChildren(Graph dependencies)
    {
        d_children.clear();
        d_children.addAll(dependencies.topologicalSort());
    }
}
