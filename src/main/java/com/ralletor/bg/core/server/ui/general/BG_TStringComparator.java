package com.ralletor.bg.core.server.ui.general;

import java.text.Collator;
import java.util.Comparator;

/**
 * Utility class for String comparisons.
 */
public class BG_TStringComparator
{
	/**
	 * Immutable Comparator for string that compares alphanumerically (upper and lower case letters
	 * of the same base letter are considered equal).
	 */
	public static final Comparator<String> ALPHA_NUMERIC_ORDER = new AlphaNumericComparator();
	
	/**
	 * Immutable Comparator for strings that compares alphanumerically using natural order
	 */
	public static final Comparator<String> NATURAL_ORDER = new NaturalComparator();
	/**
	 * Blocks calls to instantiate this class.
	 */
	private BG_TStringComparator()
	{}

	/**
	 * Collator based comparator that only looks at base letters.
	 */
	private static class AlphaNumericComparator
	implements Comparator<String>
	{
		/**
		 * The collator takes the default locale when the class is first initialized and keeps it
		 * for as long as the constant lives.
		 */
		private Collator iCollator = Collator.getInstance();

		public AlphaNumericComparator()
		{
			// PRIMARY strength ignores case and accent differences, so "a", "A" and "á" compare
			// equal.
			iCollator.setStrength(Collator.PRIMARY);
		}

		public int compare(final String pString1, final String pString2)
		{
			return iCollator.compare(pString1, pString2);
		}
	}
	
	/**
	 * Comparator that compares embedded numbers by their value and all other characters
	 * case insensitively. When two strings are otherwise equal, the one with more leading
	 * zeros in its numbers sorts first.
	 */
	private static class NaturalComparator
	implements Comparator<String>
	{
		public int compare(final String pFirstString, final String pSecondString)
		{
			int lFirstIndex = 0;
			int lSecondIndex = 0;
			int lFirstCount = 0;
			int lSecondCount = 0;
			int lResult = 0;
			// charAt returns 0 past the end. That 0 marks the end of a string, so a string holding
			// a real char 0 is treated as ending there.
			char lFirstChar = charAt(pFirstString, lFirstIndex);
			char lSecondChar = charAt(pSecondString, lSecondIndex);

			while (true)
			{
				if ((Character.isDigit(lFirstChar)
						&& Character.isDigit(lSecondChar)))
				{
					// handle numeric comparison, skipping leading zeros
					while (lFirstChar == '0')
					{
						// Skipped zeros add up over every number in the string. They only break
						// ties at the end.
						lFirstCount++;
						lFirstIndex++;
						lFirstChar = charAt(pFirstString, lFirstIndex);
					}

					while (lSecondChar == '0')
					{
						lSecondCount++;
						lSecondIndex++;
						lSecondChar = charAt(pSecondString, lSecondIndex);
					}

					// With leading zeros stripped, the number with more digits is larger. Equal
					// lengths are decided by the first digit that differs, which lResult keeps
					// while the scan runs on. Example: "a12" vs "a9" records -1 at 1 vs 9, then
					// "a9" runs out of digits, so the result is 1.
					while (Character.isDigit(lFirstChar)
							|| Character.isDigit(lSecondChar))
					{
						if (!Character.isDigit(lFirstChar))
						{
							// first number has fewer digits, so it is smaller
							return -1;
						}

						if (!Character.isDigit(lSecondChar))
						{
							// second number has fewer digits, so it is smaller
							return 1;
						}

						if (lFirstChar < lSecondChar)
						{
							if (lResult == 0)
							{
								lResult = -1;
							}
						}
						else if (lFirstChar > lSecondChar)
						{
							if (lResult == 0)
							{
								lResult = 1;
							}
						}
						else if ((lFirstChar == 0) && (lSecondChar == 0))
						{
							// Both strings ended inside equal numbers, so the tie is broken by the
							// zero count below.
							break;
						}

						lFirstIndex++;
						lFirstChar = charAt(pFirstString, lFirstIndex);

						lSecondIndex++;
						lSecondChar = charAt(pSecondString, lSecondIndex);
					}

					if (0 != lResult)
					{
						return lResult;
					}
				}

				// both strings ended: decide by the number of skipped leading zeros
				if ((lFirstChar == 0) && (lSecondChar == 0))
				{
					// Example: "a01" vs "a1" counts 1 and 0 zeros and returns -1, so the form with
					// more zeros sorts first.
					return lSecondCount - lFirstCount;
				}

				if (lFirstChar != lSecondChar)
				{
					// compare alpha numerically
					lFirstChar = Character.toUpperCase(lFirstChar);
					lSecondChar = Character.toUpperCase(lSecondChar);

					if (lFirstChar != lSecondChar)
					{
						lFirstChar = Character.toLowerCase(lFirstChar);
						lSecondChar = Character.toLowerCase(lSecondChar);

						if (lFirstChar != lSecondChar)
						{
							// An ended string has char 0, so a prefix sorts before any longer
							// string.
							return lFirstChar - lSecondChar;
						}
					}
				}

				lFirstIndex++;
				lFirstChar = charAt(pFirstString, lFirstIndex);
				lSecondIndex++;
				lSecondChar = charAt(pSecondString, lSecondIndex);
			}
		}

		private static char charAt(final String s, final int i)
		{
			if (i >= s.length())
			{
				return 0;
			}
			else
			{
				return s.charAt(i);
			}
		}
	}
}
