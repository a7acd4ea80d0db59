/*
 * Holds a pattern's raw text and options, and tests whether a regular expression can be read back
 * into that plain form. isPattern strips the wrapping that BG_TRegexBuilder adds (flag prefix,
 * exclusion lookahead, alternation bars or \n escapes) and then deletes every recognised token
 * with the tokenize pattern. It returns false if a reserved character still remains. The escape
 * pattern and the tokenize patterns are compiled on first use and kept in static fields, with one
 * tokenize pattern per newline policy.
 */
package com.ralletor.bg.core.server.ui.general.regex;

import java.util.regex.Pattern;

/**
 * A regular expression pattern (without all the meta characters needed for regular expression).
 * 
 */
public class BG_TRegexPattern {
	/**
	 * NEWLINE makes BG_TRegexBuilder escape each newline as \n; OR drops empty lines and turns
	 * each remaining line into an alternative.
	 */
	public enum NewlinePolicy {
		NEWLINE,
		OR
	}
	
	/**
	 * Raw text whose newlines are read according to mNewlinePolicy.
	 */
	private String mPattern;
	private NewlinePolicy mNewlinePolicy;
	/**
	 * When set, BG_TRegexBuilder wraps the result in a negative lookahead of the form (?!...$).*.
	 */
	private boolean mExcludePatterns;
	private boolean mCaseInsensitive;
	private boolean mDotAll;
	
	public BG_TRegexPattern(String pattern, NewlinePolicy newlinePolicy, boolean excludePatterns, boolean caseInsensitive, boolean dotAll) {
		mPattern = pattern;
		mNewlinePolicy = newlinePolicy;
		mExcludePatterns = excludePatterns;
		mCaseInsensitive = caseInsensitive;
		mDotAll = dotAll;
	}
	
	public String getPattern() {
		return mPattern;
	}
	
	public NewlinePolicy getNewlinePolicy() {
		return mNewlinePolicy;
	}
	
	public boolean isExcludePatterns() {
		return mExcludePatterns;
	}
	
	public boolean isCaseInsensitive() {
		return mCaseInsensitive;
	}
	
	public boolean isDotAll() {
		return mDotAll;
	}
	
	/**
	 * Returns whether the text is a pattern or just text.
	 * 
	 * @param patternString the text to check.
	 * @param newlinePolicy the newline policy used in the text.
	 * @return true if the text is likely a pattern.
	 */
	public static boolean isPattern(String patternString, NewlinePolicy newlinePolicy) {
		// Only one leading flag group is removed; (?is) does not pass the (?i) test because its
		// fourth character is s, not ).
		if (patternString.startsWith("(?i)")) {
			patternString = patternString.substring(4);
			
		} else if (patternString.startsWith("(?s)")) {
			patternString = patternString.substring(4);
			
		} else if (patternString.startsWith("(?is)") || patternString.startsWith("(?si)")) {
			patternString = patternString.substring(5);
		}
		
		// Check if any pattern characters are used.
		if (NewlinePolicy.OR.equals(newlinePolicy)) {
			// Removes the exclusion wrapper and the $| separators written between excluded lines,
			// e.g. (?!a$|b$).* becomes ab.
			if (patternString.startsWith("(?!") && patternString.endsWith("$).*")) {
				patternString = patternString.substring(3, patternString.length() - 4).replaceAll("\\$\\|", "");
			}
			// A | is removed only when it follows a character other than a backslash, and that
			// character is kept, so \| stays for the tokenize pattern.
			patternString = patternString.replaceAll("([^\\\\])(\\|)", "$1");
		} else {
			// Turns escaped \n back into real newlines, which are not reserved characters.
			patternString = patternString.replaceAll("\\\\n", "\n");
		}
		
		// Tab escapes contain a backslash, so they must be removed before the reserved-character
		// check.
		patternString = patternString.replaceAll("\\\\t", "");
		// Only the first unescaped opening and closing parentheses are dropped; a second pair
		// stays and makes the result false.
		patternString = patternString.replaceFirst("([^\\\\]|^)(\\()", "$1");
		patternString = patternString.replaceFirst("([^\\\\]|^)(\\))", "$1");
		patternString = getTokenizePattern(newlinePolicy).matcher(patternString).replaceAll("");
		// Example: \d{2,5}? is consumed whole by the tokenizer, leaving nothing, so the result is
		// true; a*b leaves * behind, so the result is false.
		if (getEscapePattern().matcher(patternString).find()) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Matches any single reserved regular expression character.
	 */
	private static Pattern mEscapePattern;
	public static Pattern getEscapePattern() {
		if (mEscapePattern == null) {
			mEscapePattern = Pattern.compile("[.*+?#{}\\[\\]\\^|()$*\\\\]");
		}
		return mEscapePattern;
	}
	
	private static Pattern mTokenizePatternOr;
	private static Pattern mTokenizePatternNewline;
	/**
	 * Alternatives are tried left to right, so escaped reserved characters such as \. or \\ come
	 * first, and each class's quantified forms come before its bare form. Under OR a lone | is
	 * also removed.
	 */
	public static Pattern getTokenizePattern(NewlinePolicy newlinePolicy) {
		if ((NewlinePolicy.NEWLINE.equals(newlinePolicy) && mTokenizePatternNewline == null)
				|| (NewlinePolicy.OR.equals(newlinePolicy) && mTokenizePatternOr == null)) {
			StringBuilder builder = new StringBuilder();
			builder.append(createReservedCharactersRegex());
			builder.append("|");
			builder.append(createPatternRegex("\\\\S"));
			builder.append("|");
			builder.append(createPatternRegex("\\[\\^\\\\d\\\\s\\]"));
			builder.append("|");
			builder.append(createPatternRegex("\\."));
			builder.append("|");
			builder.append(createPatternRegex("\\\\D"));
			builder.append("|");
			builder.append(createPatternRegex("\\\\d"));
			builder.append("|");
			builder.append(createPatternRegex("\\\\s"));
			if (NewlinePolicy.OR.equals(newlinePolicy)) {
				builder.append("|");
				builder.append("\\|");
			}
			
			Pattern pattern = Pattern.compile(builder.toString());
			if (NewlinePolicy.OR.equals(newlinePolicy)) {
				mTokenizePatternOr = pattern;
			} else {
				mTokenizePatternNewline = pattern;
			}
		}
		if (NewlinePolicy.NEWLINE.equals(newlinePolicy)) {
			return mTokenizePatternNewline;
		} else {
			return mTokenizePatternOr;
		}
	}
	
	/**
	 * Returns the reserved regular expression characters.
	 * 
	 * @return the reserved regular expression characters.
	 */
	private static char[] getReservedCharacters() {
		return new char[] {
			'.',
			'*',
			'+',
			'?',
			'#',
			'{',		// Index 5.
			'}',
			'[',
			']',
			'^',		// Index 9.
			'|',
			'(',
			')',
			'$',
			'\\'
		};
	}
	
	/**
	 * Builds an alternation with one entry per reserved character, each a literal backslash
	 * followed by that character; the \. in the text is matched by \\\. in the regex.
	 */
	private static String createReservedCharactersRegex() {
		StringBuilder result = new StringBuilder();
		for (char currentCharacter : getReservedCharacters()) {
			if (result.length() > 0) {
				result.append("|");
			}
			
			result.append("\\\\\\").append(currentCharacter);
		}
		return result.toString();
	}
	
	/**
	 * Lists the fragment with each quantifier, optionally lazy, longest first, and ends with the
	 * bare fragment. If the bare form came first, \d{2} would leave {2} behind and isPattern would
	 * return false.
	 */
	private static String createPatternRegex(String stringFragment) {
		StringBuilder result = new StringBuilder();
		
		result.append(stringFragment).append("\\{\\d+,\\d+\\}\\??");
		result.append("|");
		
		result.append(stringFragment).append("\\{\\d+\\,\\}\\??");
		result.append("|");
		
		result.append(stringFragment).append("\\{\\d+\\}\\??");
		result.append("|");
		
		result.append(stringFragment).append("\\*\\??");
		result.append("|");
		
		result.append(stringFragment).append("\\+\\??");
		result.append("|");
		
		result.append(stringFragment).append("\\?\\??");
		result.append("|");
		
		result.append(stringFragment);
		
		return result.toString();
	}
}
