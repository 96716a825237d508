/*
 * An ordered list of Rules that Target.match treats as a conjunction. It also keeps a flag that is
 * true when at least one rule is dependent, meaning it uses in or out.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
*A list of rules to be restricted in ascending precedence order (bad name).
*/
public class RuleSet extends GroupingNode
{
	public RuleSet()
	{
        d_children = new ArrayList();
        checkIfDependent();
	}

	public RuleSet(RuleSet rules)
	{
        // A new list holding the same Rule objects, with the dependency flag recomputed from them.
        d_children = new ArrayList(rules.getRules());
        checkIfDependent();
	}
 
	public void accept(GroupingVisitor v)
	{
		v.visit(this);
	}
	
    public Collection getRules()
    {
        return Collections.unmodifiableList(d_children);
    }

    public void addRules(Collection rules)
    {
        for(Iterator i = rules.iterator();i.hasNext();)
            addRule((Rule) i.next()); 
    }
    
    public void addRule(Rule r)
    {   
        add(r);
        // Here the flag only goes from false to true, so one dependent rule is enough to set it.
        if (!d_isdependent) d_isdependent = r.isDependent();
    }

	public String toString()
	{
        return d_children.toString();
	}
    
    public boolean isEmpty()
    {
        return d_children.size() == 0;
    }
    
    /**
     * Order-sensitive: the sizes must match and the rules must be pairwise equal by position, so
     * the same rules in another order are not equivalent.
     */
    public boolean equivalent(RuleSet rightside)
    {
        RuleSet leftside = this;
        if (leftside == rightside) return true;
        
        if (leftside.d_children.size() != rightside.d_children.size()) return false;

        Iterator left = leftside.iterator();
        Iterator right = rightside.iterator();
        while(left.hasNext() && right.hasNext())
        {
            Rule leftrule = (Rule) left.next();
            Rule rightrule = (Rule) right.next();
            if (!leftrule.equals(rightrule)) return false;
        }
        return true;
    }
            
    boolean d_isdependent = false;
    
    private void checkIfDependent()
    {
        Rule r; 
        // Stops at the first dependent rule, leaving the flag true. An empty set leaves it false.
        for (int i=0;i<getChildCount();i++)
        {
            r = (Rule) getChildAt(i);
            d_isdependent = r.isDependent();
            if ( d_isdependent ) break;
        }
    }
    
    public boolean isDependent()
    {
        return d_isdependent;
    }
}
