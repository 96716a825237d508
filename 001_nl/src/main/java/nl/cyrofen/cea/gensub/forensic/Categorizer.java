package nl.cyrofen.cea.gensub.forensic;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Categorizer {
	public static class Simple extends Categorizer {
		/**
		 * Simple categorizer that only recognizes timestamps.
		 */
		public String categorize(Object value) {
			@SuppressWarnings("hiding")
			final String DEFAULT="event";
			if (value == null) {
				return DEFAULT;
			}
			if (value instanceof Date) {
				return "timestamp";
			}
			return DEFAULT;
		}
	}
	private class Rule {
		String d_type;
		Matcher d_regexp;

		Rule(String type, String expression) {
			d_type = type;
			// One Matcher is reused for every value, so a Rule must not be used from two threads
			// at once.
			d_regexp = Pattern.compile(expression).matcher("");
		}

		/**
		 * Test the rule.
		 * @param value the value to match
		 * @return the matched type on succes, null otherwise
		 */
		String match(String value) {
			d_regexp.reset(value);
			if (d_regexp.matches()) {
				return d_type;
			} else {
				return null;
			}
		}
	}
	// order is important
	private Rule[] configuration = new Rule[] { new Rule("number",
			"^[+-]?\\d+$"),
			new Rule("ip", "^\\d+\\.\\d+\\.\\d+\\.\\d+$"),
			new Rule("email", "^[a-zA-Z\\._\\-0-9]+@[a-zA-Z\\._\\-0-9]+$"),
			new Rule("url", "^\\w+://\\S+$"),
			new Rule("name", "^\\p{Alpha}[\\p{Alnum}\\.]+$"),
			new Rule(
					"path",
					"^(:?[a-zA-Z]:)?(:?[\\\\/][^\\\\/]+?)*[\\\\/]?")
	};
	/**
	 * Get category for value.
	 *
	 * @param value
	 * @return category for the constant, never null
	 */
	public String categorize(Object value) {
		@SuppressWarnings("hiding")
		final String DEFAULT = "message";
		if (value == null) {
			return DEFAULT;
		}
		if (value instanceof Date) {
			return "timestamp";
		}
		if (value instanceof Number) {
			return "number";
		}
		// Numbers and dates are handled above, so only string forms reach the regex rules.
		String string = String.valueOf(value);
		string = string.trim();
		if (string.equals("")) {
			return DEFAULT;
		}
		for (int index = 0; index < configuration.length; index++) {
			Rule rule = configuration[index];
			String result = rule.match(string);
			if (result != null) {
				// Move the matching rule one place forward
				if (index > 0) {
					// Each hit moves its rule one place earlier, so the order shifts with use and
					// later results can depend on earlier inputs; this is not thread safe.
					configuration[index] = configuration[index - 1];
					configuration[index - 1] = rule;
				}
				return result;
			}
		}
		return DEFAULT;
	}
}
