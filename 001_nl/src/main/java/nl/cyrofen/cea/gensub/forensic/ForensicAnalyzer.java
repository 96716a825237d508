package nl.cyrofen.cea.gensub.forensic;

import java.io.Reader;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WhitespaceTokenizer;

/**
 * Splits values on whitespace and lower-cases them, so that values such as addresses and paths
 * are kept as whole terms, the way QueryGenerator builds its term, prefix and phrase queries.
 */
class ForensicAnalyzer extends Analyzer {
	private QueryNode d_query;

	/**
	 * The field name is ignored, so every field is split on whitespace only and punctuation stays
	 * inside the terms.
	 */
	public TokenStream tokenStream(String field, Reader reader) {
		return new LowerCaseFilter(new WhitespaceTokenizer(reader));
	}

	/**
	 * Keeps the parsed query the analyzer is used for.
	 */
	void setQuery(String query) throws ParseException {
		// A query that does not parse throws, and the query kept before stays in place.
		d_query=new QueryParser(new StringReader(query)).parse();
	}
}
