/*
 * A GSL scanner for lines shaped as nested lists. Each element's section arguments pair an
 * operator with a regular expression. match evaluates every operator on the line and requires its
 * regex to find a hit in the string form of the result, stopping at the first miss. Operator
 * results and the matchers, with their groups, stay in the element's ListState, so later reference
 * operators read them through getIndexedMatch. d_inheader switches getIndexedMatch between
 * indexing into the raw line and reading those stored results.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.LogSource;
import nl.cyrofen.cea.gensub.scanning.ObjValSource;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.util.inifile.IniSection;

/**
 * <code>ListFile</code> extends the <code>GSL_Scanner</code> class
 * <br>
 * each element evaluates its operators on a list-structured line and
 * matches the results against regular expressions
 * <br>
 *
 */

public class ListFile extends GSL_Scanner
{
    final static        List EMPTY = new ArrayList();
    /**
     * Given as the source to every operator evaluation in match; the constructor links it to this
     * scanner.
     */
    private             LogSource  d_dummysource = new ObjValSource();

    public ListFile()
    {
	super();
	d_dummysource.setScanner(this);
    }

    /**
     * Parallel lists indexed by argument position minus one. d_values is pre-filled with one null
     * per operator so match can set by index.
     */
    private class ListState
    {
        List d_operators   = EMPTY;
        List d_regexps     = EMPTY;
        List d_values      = EMPTY;

        protected ListState(List operators, List values)
        {
            setup(operators,values);
        }

        protected void setup(List operators, List values)
        {
            d_operators = operators;
            d_regexps   = values;
            d_values    = new ArrayList();
            for (int index=0; index<d_operators.size();index++)
            {
                d_values.add(null);
            }
        }

        public String toString()
        {
            StringBuffer response = new StringBuffer();

            Iterator values     = d_regexps.iterator();
            Iterator operators  = d_operators.iterator();

            while (operators.hasNext() && values.hasNext())
            {
                response.append(",");
                response.append(operators.next());
                response.append("=");
                response.append(values.next());		// a java regex matcher
            }

            return response.toString();
        }
    }


    void setupElement(GSL_Element element)
    {
        ListState state = new ListState(new ArrayList(),new ArrayList());
        element.setState(state);
    }

    /**
     * Argument 0 is the name; each later argument is an operator=regex pair. For example,
     * arguments name, op=re give oplist [op] and regexlist [matcher(re)]. When an argument's
     * operator or value fails, it is left out of that list only; match pairs the lists by position
     * and stops at the shorter one.
     */
    void setup(GSL_Element element, IniSection sec)
    {
	ListState state = new ListState(new ArrayList(),new ArrayList());

	if (sec.sizeArgs()==0)
	    {
                collectSIException("line "+sec.lineno()+", "+sec.ident()+": should at least one arguments <name>,[ref expression].. ("+sec.line()+")");
		return;
	    }
	List oplist = new ArrayList(sec.sizeArgs()-1);
	List regexlist=new ArrayList(sec.sizeArgs()-1);
	for (int i=1; i<sec.sizeArgs();i++)
	    {
                try
                    {
                        oplist.add(GSL_OperatorManager.singleton().getOperator(sec.getArgName(i),element));
                    }
                catch(ScanningInitialisationException sie)
                    {
                        collectSIException("line "+sec.lineno()+", "+sie.getMessage()+" ("+sec.getArgName(i)+")");
                    }


		String argval = sec.getArgValue(i);
		if (argval != null)
		    { 
                        Matcher value =Pattern.compile(argval).matcher("");
			regexlist.add(value);
                    }
		else
		    {
			collectSIException("line "+sec.lineno()+",  <ref expression> "+"should  contain value ("+sec.getArgName(i)+")");
		    }
	    }
        state.setup(oplist, regexlist);
        element.setState(state);
    }

    /** true while an operator is evaluated on the raw line */
    boolean d_inheader = false;

    /**
     * All pairs must succeed. find searches for a substring, so a result of "ERR 42" matches the
     * regex "\d+". The result is stored even when find fails.
     */
    boolean match(GSL_Element element, Object lineObject, PlatformEvent pe)
    {
        ListState       state = (ListState)element.getState();
        boolean         result= true;
        Iterator        values  = state.d_regexps.iterator();
        int             index   = 0;
        Iterator        operators=state.d_operators.iterator();

        while (result && operators.hasNext() && values.hasNext())
        {
            GSL_Operator operator = (GSL_Operator)operators.next();
            Matcher       value=(Matcher)values.next();
                    
	    d_inheader=true;	// so that it is able to look up the parts of the header (and whole) of the operator's result
	    Object operatorresult=operator.eval(d_dummysource,lineObject,pe,null);
	    d_inheader=false;
            
            value.reset(String.valueOf(operatorresult));
            result = value.find();
            state.d_values.set(index,operatorresult);
            index++;
        }
        return result;
    }

    /**
     * Returns the buffered line and empties the buffer, so a second call returns null until
     * setLine runs again.
     */
    Object getNextLine(GSL_Element node)
    {
	Object newline=getLine();
	clearLine();
	return newline;
    }

    /**
     * Follows 1-based indices down the nested lists and returns the size of the list reached. For
     * example, indices {2,1} on [a,[[x,y,z]]] reach [x,y,z], giving 3. A bad index or a non-list
     * part gives -1.
     */
    int getDimension(OperCount count, Object line, Object state)
    {
        List result = (List)line;
        try
            {
                for (int i=0;i<count.refixs.length;i++)
                    {
                        Object o=result.get(count.refixs[i]-1);
                        result = (List)o;
                    }
            }
        catch (IndexOutOfBoundsException iobe)
            {
                return -1;
            }
        catch (ClassCastException e) // the referenced part is not a list
            {
                return -1;
            }

        return result.size();
    }

    /**
     * In header mode, 1-based indices walk into the raw line and an index of 0 keeps the current
     * part. Otherwise one index returns the stored operator result at that position (0 returns the
     * whole line), and two indices return a group of the matcher at the first position, for
     * example {1,2} gives group 2 of the first regex after its last find.
     */
    Object getIndexedMatch(OperRef ref, Object line, Object state)
    {
        ListState lstate;
        Object result=line;
        
        lstate=(ListState)state;
        
	if (d_inheader)	// now it's so that it is able to look up the parts of the header (and whole) of the operator
	    {
		for (int i = 0;i<ref.numRefixs;i++)
		    {
                        if (ref.refixs[i] > 0)
			    result=((List)result).get(ref.refixs[i]-1);
		    }
	    }
	else
	    {
		if (ref.numRefixs==1)
		    {
			if (ref.refixs[0]>0)
			    result = lstate.d_values.get(ref.refixs[0]-1);
		    }
		else
		    {
			result = lstate.d_regexps.get(ref.refixs[0]-1);
			result =((Matcher)result).group(ref.refixs[1]);
		    }
	    }
        return result;
    }
};
