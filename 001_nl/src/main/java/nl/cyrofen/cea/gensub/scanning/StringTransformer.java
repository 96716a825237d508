package nl.cyrofen.cea.gensub.scanning;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Transform Strings based on replace patterns. 
 * 
 */
public class StringTransformer {

	List d_regexes = new ArrayList();
	List d_replacements = new ArrayList();
	
	/**
	 * Takes sed-like "/from/to/" text split on slashes that are not escaped; the first part before
	 * the leading slash is ignored.
	 */
	public void add( String fromto) {
		String[] parts = fromto.split("(?<=[^\\\\])/");
		if( parts.length < 3 )
			throw new PatternSyntaxException("Invalid replace expression:", fromto, 1);
		String from = parts[1];
		String to = parts[2];
		// One matcher is kept per pattern and reset for each use, so the instance is not
		// thread-safe.
		d_regexes.add( Pattern.compile(from).matcher( "" ) );
		d_replacements.add( to );
	}
	
	public int patterns() {
		return d_regexes.size();
	}
	
	public String replaceAll(String line)
	{
		if ( ! "".equals( line ) ) {
			for ( int index = 0; index < d_regexes.size(); index++ ) {
				Matcher regex = (Matcher) d_regexes.get( index );
				String to = (String) d_replacements.get( index );
				regex.reset( line );
				// Only the first non-empty match of the first matching pattern is replaced; both sides are
				// then transformed again recursively, so a replacement is never rescanned.
				boolean found = regex.find();
				while ( found && regex.start() == regex.end() )
					found = regex.find();
				if ( found ) {
					String left = line.substring( 0, regex.start() );
					String right = line.substring( regex.end() );
					String match = line.substring( regex.start(), regex.end() );
					String replace = regex.reset( match ).replaceAll( to );
					return replaceAll( left ) + replace + replaceAll( right );
				}
			}
		}			
		return line;
	}
	
}
