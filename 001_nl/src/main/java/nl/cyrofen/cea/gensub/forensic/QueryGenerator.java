/*
 * Turns a parsed QueryNode tree into a Lucene Query by visiting it. Single nodes become prefix,
 * phrase or term queries, and compound nodes become boolean queries, with a fresh child generator
 * for each subnode. The result sits in d_query between a handle call and its read. When enabled, a
 * Categorizer picks the field from the term instead of using the node's field.
 */
package nl.cyrofen.cea.gensub.forensic;

import java.io.StringReader;
import java.util.Iterator;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/** Visitor to generate a Lucene Query. */
class QueryGenerator implements QueryNode.Visitor {
  
  private Categorizer d_categorizer = null;
 
  public QueryGenerator useCategorizer(boolean use) {
    if (use) 
      d_categorizer = new Categorizer.Simple();
    else
      d_categorizer = null;
    return this;
  }
  
  private Query d_query;

  /** {@inheritDoc} */
  public void handle(QueryNode.SingleNode node) {
    String fieldname = node.field();
    if (d_categorizer != null) {
      fieldname = d_categorizer.categorize(node.term());
    }
    if (fieldname == null)
      fieldname = "";

    // Unquoted wildcard terms become prefix queries; otherwise a term holding spaces, such as "web
    // server", becomes a phrase of "web" then "server" in that field.
    if (node.wildcard() && !node.quoted()) {
      d_query = new PrefixQuery(new Term(fieldname, node.term()));
    } else {
      String[] terms = node.term().split(" ");
      if (terms.length > 1) {
        PhraseQuery pq = new PhraseQuery();
        for (int index = 0; index < terms.length; index++) {
          pq.add(new Term(fieldname, terms[index]));
        }
        d_query = pq;
      } else {
        d_query = new TermQuery(new Term(fieldname, node.term()));
      }
    }
  }

  /** {@inheritDoc} */
  public void handle(QueryNode.CompoundNode node) {
    BooleanQuery bq = new BooleanQuery();
    Iterator qnodes = node.nodes().iterator();
    while (qnodes.hasNext()) {
      QueryGenerator qg = new QueryGenerator().useCategorizer(d_categorizer != null);

      QueryNode subnode = (QueryNode)qnodes.next();
      subnode.accept(qg);
      Query subquery = qg.d_query;

      // Each subquery is required under AND and optional under OR; none is prohibited.
      bq.add(subquery, node.operation() == QueryNode.Operation.AND, false);
    }
    d_query = bq;
  }
  
  /**
   * Parses a query into a lucene query.
   */
  public Query parse(String query) throws ParseException {
    QueryNode qn = new QueryParser(new StringReader(query)).parse();
    qn.accept(this);
    Query result = d_query;
    // Cleared so the next parse starts with no leftover query.
    d_query = null;
    return result;
  }
}
