package com.ralletor.bg.core.server.ui.general.regex;

/**
 * Builds a regular expression from a {@link BG_TRegexPattern}.
 * 
 */
public class BG_TRegexBuilder {
	/**
	 * The private constructor.
	 * 
	 */
	private BG_TRegexBuilder() {
	}
	
	/**
	 * Returns a regular expression for a pattern.
	 * 
	 * @param pattern the pattern to create a regular expression from.
	 * @return a regular expression.
	 */
	public static String getRegex(BG_TRegexPattern pattern) {
		String patternString = pattern.getPattern();
		// Blank lines and a leading or trailing newline are dropped so that no empty alternative
		// is produced, which would match the empty string.
		if (BG_TRegexPattern.NewlinePolicy.OR.equals(pattern.getNewlinePolicy())) {
			// Remove empty lines.
			patternString = patternString.replaceAll("\n+", "\n");
			
			// Remove leading and trailing newline, if any.
			if (patternString.startsWith("\n")) {
				patternString = patternString.substring(1);
			}
			if (patternString.endsWith("\n")) {
				patternString = patternString.substring(0, patternString.length() - 1);
			}
		}
		
		patternString = patternString.replace("\t", "\\t");
		if (BG_TRegexPattern.NewlinePolicy.OR.equals(pattern.getNewlinePolicy())) {
			if (pattern.isExcludePatterns()) {
				// With exclusion every alternative gets its own "$"; the last one gets it from the
				// wrapper below, e.g. "a\nb" becomes "(?!a$|b$).*".
				patternString = patternString.replace("\n", "$|");
			} else {
				patternString = patternString.replace("\n", "|");
			}
		} else {
			patternString = patternString.replace("\n", "\\n");
		}
		
		if (pattern.isExcludePatterns()) {
			patternString = "(?!" + patternString + "$).*";
		}
		
		if (pattern.isCaseInsensitive() || pattern.isDotAll()) {
			StringBuilder builder = new StringBuilder();
			builder.append("(?");
			if (pattern.isCaseInsensitive()) {
				builder.append("i");
			}
			if (pattern.isDotAll()) {
				builder.append("s");
			}
			builder.append(")");
			
			patternString = builder.toString() + patternString;
		}
		
		return patternString;
	}
}
