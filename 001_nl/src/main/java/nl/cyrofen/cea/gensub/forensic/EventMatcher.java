package nl.cyrofen.cea.gensub.forensic;

import java.io.StringReader;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;

/**
 * Decides whether a platform event matches a query, term by term on the event's properties.
 * A term with a field (field:term) is checked on that property: its value (a date in the
 * TIMESTAMP form) is lower-cased and split on whitespace; a prefix term (term*) matches a token
 * that starts with it, a quoted term matches a run of consecutive tokens, any other term must
 * equal a token. A missing property does not match. A term without a field can only be decided
 * by the lucene search; it counts as the value given to assumeNonSpecificFieldsMatch.
 */
class EventMatcher implements QueryNode.Visitor {
	private QueryNode d_query;
	private boolean d_assumenonspecific;
	private PlatformEvent d_event;
	private boolean d_result;

	void setQuery(String query) throws ParseException {
		// If parsing throws, the previous query stays in force.
		d_query=new QueryParser(new StringReader(query)).parse();
	}

	void assumeNonSpecificFieldsMatch(boolean assume) {
		d_assumenonspecific=assume;
	}

	/**
	 * Synchronized because the event and the result of a match are kept in fields. setQuery must
	 * have been called first.
	 */
	synchronized boolean match(PlatformEvent pe) {
		d_event=pe;
		d_query.accept(this);
		d_event=null;
		return d_result;
	}

	public void handle(QueryNode.SingleNode node) {
		if(node.field()==null) {
			d_result=d_assumenonspecific;
			return;
		}
		Object value=d_event.getProperty(node.field());
		if(value==null) {
			d_result=false;
			return;
		}
		if(value instanceof Date) {
			// Dates use the scanner's TIMESTAMP form, so a date term has to be written in that
			// form.
			value=PlatformEventScanner.TIMESTAMP.format((Date)value);
		}
		// Only the value is lower-cased, not the term, so terms must be lower case to match.
		// "Admin Logon" gives "admin" and "logon".
		String[] tokens=value.toString().toLowerCase().trim().split("\\s+");
		d_result=false;
		if(node.quoted()) {
			String[] terms=node.term().trim().split("\\s+");
			// A phrase with more terms than the value has tokens never matches. "failed logon"
			// matches the tokens "user failed logon" from position 1.
			for(int start=0;start+terms.length<=tokens.length && !d_result;start++) {
				int index=0;
				while(index<terms.length && tokens[start+index].equals(terms[index])) index++;
				d_result=index==terms.length;
			}
		} else {
			for(int index=0;index<tokens.length && !d_result;index++) {
				d_result=node.wildcard() ? tokens[index].startsWith(node.term())
						: tokens[index].equals(node.term());
			}
		}
	}

	public void handle(QueryNode.CompoundNode node) {
		boolean and=node.operation()==QueryNode.Operation.AND;
		// AND starts true and stops at the first false; OR starts false and stops at the first
		// true. An empty AND gives true and an empty OR false.
		boolean result=and;
		for(Iterator nodes=node.nodes().iterator();nodes.hasNext() && result==and;) {
			((QueryNode)nodes.next()).accept(this);
			result=d_result;
		}
		d_result=result;
	}

	/**
	 * @return true if the query has a term without a field
	 */
	boolean isNonSpecific() {
		// A null entry in the collection stands for the terms without a field.
		return fieldsOf(true).contains(null);
	}

	/**
	 * @return the field names the query uses
	 */
	Collection fields() {
		return fieldsOf(false);
	}

	private Collection fieldsOf(final boolean withnonspecific) {
		// A LinkedHashSet keeps the order of first use and drops duplicate fields.
		final Collection result=new LinkedHashSet();
		d_query.accept(new QueryNode.Visitor() {
			public void handle(QueryNode.SingleNode node) {
				if(node.field()!=null || withnonspecific) result.add(node.field());
			}
			public void handle(QueryNode.CompoundNode node) {
				for(Iterator nodes=node.nodes().iterator();nodes.hasNext();) {
					((QueryNode)nodes.next()).accept(this);
				}
			}
		});
		return result;
	}
}
