/*
 * Scanner whose lines are nested lists rather than text. Each element's ListState pairs operators,
 * built from the section's argument names, with target values taken from the argument values.
 * match evaluates each operator on the line through a placeholder ObjValSource and requires every
 * result's text to equal its target. getIndexedMatch and getDimension walk the nested list with
 * 1-based indices, falling back to a default value or -1 on bad paths.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.LogSource;
import nl.cyrofen.cea.gensub.scanning.ObjValSource;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.util.inifile.IniSection;

public class RegexListFile extends GSL_Scanner {

	/**
	 * Shared empty list, used only as the initial ListState contents until setup replaces them.
	 */
	private static final List EMPTY= new Vector();

	/**
	 * Source passed to every operator in match; the constructor ties it to this scanner.
	 */
	private LogSource d_dummysource = new ObjValSource();

	public RegexListFile() {
		try {
			d_dummysource.setScanner(this);
			}
		catch (Exception e) {
			System.out.println("exception "+e);
			}
		}

	private class ListState {
		List d_operators = EMPTY;
		List d_values = EMPTY;
	
		protected ListState(List operators, List values) throws ScanningInitialisationException {
			setup(operators, values);
			}

		protected void setup(List operators, List values) throws ScanningInitialisationException {
			d_operators = operators;
			d_values = values;
			}


		public String toString() {
			StringBuffer response=new StringBuffer();
			Iterator values=d_values.iterator();
			Iterator operators=d_operators.iterator();
			while (operators.hasNext() && values.hasNext()){
				response.append(",");
				response.append(operators.next());
				response.append("=");
				response.append(values.next());
				}
			return response.toString();
			}
		}

	void setupElement(GSL_Element node) throws ScanningInitialisationException { 
		ListState ls = new ListState(new Vector(),new Vector());
		node.setState(ls);
		}

	void setup(GSL_Element node, IniSection sec) throws ScanningInitialisationException { 
		ListState ls = new ListState(new Vector(),new Vector());
	
		if (sec.sizeArgs()==0) {
			collectSIException(
				"line "+sec.lineno()+", "+
				sec.ident()+
				": should at least one arguments <name>,[ref expression].. ("+sec.line()+")");
			return;
			}

		// Argument 0 is the element name and arguments from 1 on are operator=value pairs, so both
		// lists are sized one less than the argument count.
		List oplist = new Vector(sec.sizeArgs()-1);
		List vallist = new Vector(sec.sizeArgs()-1);
		for (int i=1;i<sec.sizeArgs();i++){
			// A bad operator or a missing value is collected and the loop goes on, so the
			// remaining arguments are still checked.
			try {
		 		oplist.add(GSL_OperatorManager.singleton().getOperator(sec.getArgName(i), node));
		 		}
			catch (ScanningInitialisationException sie) {
				collectSIException(
					"line "+sec.lineno()+", "+
					sie.getMessage()+	
					" ("+sec.getArgName(i)+")");
				}
			String argval=sec.getArgValue(i);
			if (argval==null){
				collectSIException(
					"line "+sec.lineno()+", "+
					" <ref expression> " +
					"should  contain value ("+sec.getArgName(i)+")");
				}
			else{
				vallist.add(argval);
				}
		 	}

		ls.setup(oplist,vallist);
		node.setState(ls);
		}

	boolean match(GSL_Element node, Object line, PlatformEvent pe) { 
		ListState ls = (ListState)node.getState();
		boolean response=true;
		// The loop stops at the first mismatch or when either list runs out, so a node with no
		// pairs matches every line.
		for (Iterator values=ls.d_values.iterator(), operators=ls.d_operators.iterator(); 
			response &&  operators.hasNext() && values.hasNext(); 
			){
			GSL_Operator op=(GSL_Operator)operators.next();
			String targetvalue=(String)values.next();
			// Previous output is passed as null, so each operator works only from the line and the
			// event.
			Object opres=op.eval(d_dummysource, line, pe, null);
			response=targetvalue.equals(String.valueOf(opres));
			}
		return response;
		}

	Object getNextLine(GSL_Element node) { 
		Object newline = getLine();
		clearLine();
		return newline;
		}


	// Dimensie is de grootte van de (geneste) lijst waar de indices naar wijzen,
	// -1 als de indices niet kloppen
	int getDimension(OperCount oc, Object line, Object state) {
		List result=(List)line;
		try{
			// Indices are 1-based: on [[a],[b,c]], refixs {2} gives size 2, while {2,1} reaches
			// "b", which is not a list, so -1 is returned.
			for (int i=0;i<oc.refixs.length;i++){
				Object o=result.get(oc.refixs[i]-1);
				result=(List)o;
				}
			}
		catch (IndexOutOfBoundsException iobe){
			return -1;
			}
		catch (ClassCastException e){
			return -1;
			}
		return result.size();
		}

	Object getIndexedMatch(OperRef ref, Object line, Object state) {
		Object result=line;
		try{
			// Only the first numRefixs indices are used and zeros are skipped, so {0,2} on [x,y]
			// yields y.
			for (int j=0;j<ref.numRefixs;j++){
				if (ref.refixs[j]>0){ // zero is key
					result=((List)result).get(ref.refixs[j]-1);
					}
				}
			}
		catch (IndexOutOfBoundsException iobe){
			// A bad index or a non-list value yields the default value.
			result=(ref.defaultValue!=null) ? ref.defaultValue : "illegal list dereference used in gsl";
			}
		catch (ClassCastException e){
			result=(ref.defaultValue!=null) ? ref.defaultValue : "illegal list dereference used in gsl";
			}
		return result;
		}
	}
