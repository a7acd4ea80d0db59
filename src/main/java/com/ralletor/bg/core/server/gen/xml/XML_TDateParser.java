package com.ralletor.bg.core.server.gen.xml;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Reads and writes dates in the ISO 8601 form that the XML tickets, the
 * notifications and the task statistics use (the W3C profile):
 * <ul>
 * <li>YYYY, YYYY-MM, YYYY-MM-DD</li>
 * <li>YYYY-MM-DDThh:mm, YYYY-MM-DDThh:mm:ss, YYYY-MM-DDThh:mm:ss.s (any number of fraction digits)</li>
 * </ul>
 * each followed by an optional time zone: Z, +hh:mm, -hh:mm, +hhmm or +hh. A date without a
 * time zone is read in the local time zone. A space may stand for the 'T'.
 * <p>
 * getIsoDate writes the full form in UTC with milliseconds, for example
 * 2019-03-07T14:05:09.250Z, which parse reads back to the same instant.
 */
public class XML_TDateParser
{
	private static final TimeZone sUTC = TimeZone.getTimeZone("UTC");

	private XML_TDateParser()
	{
	}

	/**
	 * Parses an ISO 8601 date.
	 * 
	 * @param pDate the date text
	 * @return the date
	 * @throws InvalidDateException if the text is not an ISO 8601 date
	 */
	public static Date parse(String pDate) throws InvalidDateException
	{
		if (pDate == null)
		{
			throw new InvalidDateException("No date given");
		}
		String lText = pDate.trim();
		TParser lParser = new TParser(pDate, lText);

		int lYear = lParser.number(4);
		int lMonth = 1;
		int lDay = 1;
		int lHour = 0;
		int lMinute = 0;
		int lSecond = 0;
		int lMillis = 0;
		TimeZone lZone = null;

		if (lParser.accept('-'))
		{
			lMonth = lParser.number(2);
			if (lParser.accept('-'))
			{
				lDay = lParser.number(2);
				if (lParser.accept('T') || lParser.accept('t') || lParser.accept(' '))
				{
					lHour = lParser.number(2);
					lParser.expect(':');
					lMinute = lParser.number(2);
					if (lParser.accept(':'))
					{
						lSecond = lParser.number(2);
						if (lParser.accept('.') || lParser.accept(','))
						{
							lMillis = lParser.fraction();
						}
					}
					lZone = lParser.zone();
				}
			}
		}
		if (lZone == null)
		{
			lZone = lParser.zone();
		}
		if (!lParser.atEnd())
		{
			throw new InvalidDateException("Unexpected text in date \"" + pDate + "\"");
		}
		if (lMonth < 1 || lMonth > 12 || lDay < 1 || lDay > 31 || lHour > 24 || lMinute > 59 || lSecond > 60
				|| (lHour == 24 && (lMinute != 0 || lSecond != 0 || lMillis != 0)))
		{
			throw new InvalidDateException("Field out of range in date \"" + pDate + "\"");
		}

		Calendar lCalendar = new GregorianCalendar((lZone == null) ? TimeZone.getDefault() : lZone);
		lCalendar.clear();
		lCalendar.setLenient(true);
		lCalendar.set(lYear, lMonth - 1, 1, 0, 0, 0);
		if (lDay > lCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
		{
			throw new InvalidDateException("No such day in date \"" + pDate + "\"");
		}
		lCalendar.set(Calendar.DAY_OF_MONTH, lDay);
		lCalendar.set(Calendar.HOUR_OF_DAY, lHour);
		lCalendar.set(Calendar.MINUTE, lMinute);
		lCalendar.set(Calendar.SECOND, Math.min(lSecond, 59));
		lCalendar.set(Calendar.MILLISECOND, lMillis);
		return lCalendar.getTime();
	}

	/**
	 * Writes a date as ISO 8601 text in UTC, with milliseconds: yyyy-MM-ddTHH:mm:ss.SSSZ.
	 * 
	 * @param pDate the date
	 * @return the text, or null for a null date
	 */
	public static String getIsoDate(Date pDate)
	{
		if (pDate == null)
		{
			return null;
		}
		Calendar lCalendar = new GregorianCalendar(sUTC);
		lCalendar.setTime(pDate);
		StringBuilder lBuf = new StringBuilder(24);
		append(lBuf, lCalendar.get(Calendar.YEAR), 4);
		lBuf.append('-');
		append(lBuf, lCalendar.get(Calendar.MONTH) + 1, 2);
		lBuf.append('-');
		append(lBuf, lCalendar.get(Calendar.DAY_OF_MONTH), 2);
		lBuf.append('T');
		append(lBuf, lCalendar.get(Calendar.HOUR_OF_DAY), 2);
		lBuf.append(':');
		append(lBuf, lCalendar.get(Calendar.MINUTE), 2);
		lBuf.append(':');
		append(lBuf, lCalendar.get(Calendar.SECOND), 2);
		lBuf.append('.');
		append(lBuf, lCalendar.get(Calendar.MILLISECOND), 3);
		lBuf.append('Z');
		return lBuf.toString();
	}

	private static void append(StringBuilder pBuf, int pValue, int pDigits)
	{
		String lDigits = Integer.toString(pValue);
		for (int i = lDigits.length(); i < pDigits; i++)
		{
			pBuf.append('0');
		}
		pBuf.append(lDigits);
	}

	/**
	 * Reads the fields of one date text from left to right.
	 */
	private static class TParser
	{
		private final String iOriginal;
		private final String iText;
		private int iPos;

		TParser(String pOriginal, String pText)
		{
			iOriginal = pOriginal;
			iText = pText;
			iPos = 0;
		}

		boolean atEnd()
		{
			return iPos >= iText.length();
		}

		boolean accept(char pChar)
		{
			if (!atEnd() && iText.charAt(iPos) == pChar)
			{
				iPos++;
				return true;
			}
			return false;
		}

		void expect(char pChar) throws InvalidDateException
		{
			if (!accept(pChar))
			{
				throw new InvalidDateException("'" + pChar + "' expected at position " + iPos + " in date \"" + iOriginal + "\"");
			}
		}

		/** Reads exactly pDigits digits. */
		int number(int pDigits) throws InvalidDateException
		{
			if (iPos + pDigits > iText.length())
			{
				throw new InvalidDateException("Date \"" + iOriginal + "\" is too short");
			}
			int lValue = 0;
			for (int i = 0; i < pDigits; i++)
			{
				char c = iText.charAt(iPos + i);
				if (c < '0' || c > '9')
				{
					throw new InvalidDateException("Digit expected at position " + (iPos + i) + " in date \"" + iOriginal + "\"");
				}
				lValue = lValue * 10 + (c - '0');
			}
			iPos += pDigits;
			return lValue;
		}

		/** Reads the digits of a fraction of a second and returns it in milliseconds (truncated). */
		int fraction() throws InvalidDateException
		{
			int lStart = iPos;
			int lMillis = 0;
			int lScale = 100;
			while (!atEnd() && Character.isDigit(iText.charAt(iPos)))
			{
				lMillis += (iText.charAt(iPos) - '0') * lScale;
				lScale /= 10;
				iPos++;
			}
			if (iPos == lStart)
			{
				throw new InvalidDateException("Fraction of second expected in date \"" + iOriginal + "\"");
			}
			return lMillis;
		}

		/** Reads an optional time zone designator: Z, +hh:mm, +hhmm or +hh; null when there is none. */
		TimeZone zone() throws InvalidDateException
		{
			if (accept('Z') || accept('z'))
			{
				return sUTC;
			}
			if (atEnd())
			{
				return null;
			}
			char lSign = iText.charAt(iPos);
			if (lSign != '+' && lSign != '-')
			{
				return null;
			}
			iPos++;
			int lHours = number(2);
			int lMinutes = 0;
			if (accept(':'))
			{
				lMinutes = number(2);
			}
			else if (!atEnd())
			{
				lMinutes = number(2);
			}
			if (lHours > 23 || lMinutes > 59)
			{
				throw new InvalidDateException("Time zone out of range in date \"" + iOriginal + "\"");
			}
			int lOffset = (lHours * 60 + lMinutes) * 60 * 1000;
			TimeZone lZone = new java.util.SimpleTimeZone((lSign == '-') ? -lOffset : lOffset, "GMT" + lSign + lHours + ":" + lMinutes);
			return lZone;
		}
	}
}
