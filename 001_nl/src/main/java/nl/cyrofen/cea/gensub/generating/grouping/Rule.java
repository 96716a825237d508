/*
 * A leaf test of the grouping tree: it evaluates an Aspect on an item and its groups, then hands
 * the result and a fixed value string to a Function looked up by name in S_FUNCTIONS. Rules using
 * the registry's in or out instance are flagged dependent, because their value names another
 * group.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import nl.cyrofen.cea.gensub.generating.model.GemItem;

public class Rule extends GroupingNode implements Cloneable
{
	/**
	 * Copies the registry keys into a new Vector, in HashMap iteration order rather than
	 * registration order.
	 */
	public static Vector getAllFunctionsList()
	{
		Vector v = new Vector();
		Collection col = S_FUNCTIONS.keySet();
		Iterator it = col.iterator();
		while(it.hasNext())
		{
			String str = (String) it.next();
			v.add(str);
		}	
		return v;	
	}

	/**
	 * Builds a new Rule that shares the same function, aspect and value objects instead of using
	 * Object.clone.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return new Rule(d_functionobj,d_field,d_value);
	}

	public boolean equals(Object o)
	{
		// Exact class comparison, so a subclass instance never equals a plain Rule. hashCode sums
		// the same three fields to stay consistent with this.
		if (o.getClass() != getClass())
			return false;
		if (o instanceof Rule)
		{
			Rule rule = (Rule) o;
			return 
				d_functionobj.equals(rule.d_functionobj) && 
				d_field .equals( rule.d_field ) && 
				d_value .equals( rule.d_value ) ;  
		}
		return false;
	}
	
	public int hashCode()
	{
		return d_functionobj.hashCode()+d_field.hashCode()+d_value.hashCode();
	}
	
    public Rule(String function,Aspect field,String value)
    {
        // The name must be a registry key: an unknown name gives a null function, which
        // checkIfDependent then dereferences.
        this((Function) S_FUNCTIONS.get(function),field,value);
    }

    public Rule(Function function,Aspect field,String value)
    {
        d_functionobj = function;
        checkIfDependent();
        d_field = field;
        d_value = value;
        // Rules are leaves, and every rule shares the one EMPTY child list.
        d_children = EMPTY;
    }

	public void accept(GroupingVisitor v)
	{
		v.visit(this);
	}
    
    private static final Map S_FUNCTIONS = new HashMap();
    private static final List EMPTY = new ArrayList(0);
    static
    {
        S_FUNCTIONS.put("match",new Match());
        S_FUNCTIONS.put("start",new Start());
        S_FUNCTIONS.put("contain",new Contain());
        S_FUNCTIONS.put("end",new End());
        S_FUNCTIONS.put("in",new In());
        S_FUNCTIONS.put("out",new Out());
        S_FUNCTIONS.put("ipmask",new IPMask());
        S_FUNCTIONS.put("ipmatch",new IPMatch());
        S_FUNCTIONS.put("timerange",new TimeRange());
        S_FUNCTIONS.put("starttime",new CheckTime(0));
        S_FUNCTIONS.put("endtime",new CheckTime(1));
    }
    
    Aspect d_field;
    String d_value;
    Function d_functionobj;
    
    public String getFunction()
    {
        return d_functionobj.toString();
    }
    
    public void setFunction(String f)
    {
        Function newfunc = (Function)S_FUNCTIONS.get(f);
        // Identity comparison is enough because the registry holds one instance per name.
        if ( newfunc != d_functionobj )
        {
            d_functionobj = newfunc;
            checkIfDependent();
        }
    }
    
    /**
     * The initializer runs before any constructor body, so the value the constructors compute
     * through checkIfDependent is not overwritten.
     */
    private boolean d_isdependent = false;    
    
    private void checkIfDependent()
    {
        // In and Out do not override equals, so this tests identity against the registry
        // instances.
        d_isdependent = d_functionobj.equals(S_FUNCTIONS.get("in")) ||
            d_functionobj.equals(S_FUNCTIONS.get("out"));
    }
    
    boolean isDependent()
    {
        return d_isdependent;
    }    
        
    public Aspect getField()
    {
        return d_field;
    }
    
    public void setField(Aspect f)   
    {
        if (!d_field.equals(f))
        {
            d_field = f;
        }
    }
    
    public String getValue()
    {
        return d_value;
    }
    
    public void setValue(String v)
    {
        if (!d_value.equals(v))
        {
            d_value = v;
        }
    }
    
    public boolean match(GemItem item,Collection groups)
    {
        boolean result = false;
        Object aspectValue = d_field.eval(item,groups);
        // A null aspect value never reaches the function, so functions that cast their argument,
        // such as Start or IPMatch, only see non-null values.
        if (aspectValue != null)
        {
            // identity check against the special marker value, which always matches
            result = 
                (aspectValue == "this is a very special string that ...") 
                || d_functionobj.match(aspectValue,d_value);                
        }
        return result;
    }
    
    public String toString()
    {
        return new StringBuffer()
            .append("  ")
            .append(d_functionobj)
            .append(" ")
            .append(d_field)
            .append(" \"")
            .append(d_value)
            .append("\"\n")
            .toString();
    }
}
