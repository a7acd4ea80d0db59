package com.ralletor.bg.core.server.templatenames;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Converts a time format into a SimpleDateFormat pattern and formats a date
 * with it.
 * 
 * Time format specifier: % [E] | [Q] format-character { % [ modifier ]
 * format-character } %%
 */

class T_TTimeFormatter {

	/**
	 * A single instance shared by all calls, with its pattern reapplied on each call.
	 */
	private static SimpleDateFormat sFmt = new SimpleDateFormat();

	static String format(Date pDate, String pFormat) {
		StringBuffer sb = new StringBuffer(50);

		for (int i = 0; i < pFormat.length(); i++) {
			char c = pFormat.charAt(i);
			// Letters and quotes outside % specifiers are quoted, a run of them as one literal
			// with each quote doubled, so applyPattern does not read them as pattern letters. Two
			// quoted parts side by side would print a quote between them. Other characters are
			// copied as they are.
			if (c != '%') {
				if (Character.isLetter(c) || c == '\'') {
					int j = i + 1;
					while (j < pFormat.length() && (Character.isLetter(pFormat.charAt(j)) || pFormat.charAt(j) == '\''))
						j++;
					sb.append('\'').append(pFormat.substring(i, j).replace("'", "''")).append('\'');
					i = j - 1;
				} else {
					sb.append(c);
				}
				continue;
			}
			// A trailing % produces nothing.
			if (++i == pFormat.length())
				break;
			c = pFormat.charAt(i); // next char after %

			// apart from that, all modifiers like +, -, #, 0 are NOT supported
			if (c == 'E')
				i++;
			else if (c == 'Q')
				i++;

			if (i == pFormat.length())
				break;

			// Characters after % that are not handled here produce nothing.
			switch (pFormat.charAt(i)) {
			// @ conversion format-specs:
			// aAbBcdHIjmMpSUWwXxyYzZ%

			case 'a':
				sb.append("EEE");
				break;
			case 'A':
				sb.append("EEEE");
				break;

			case 'b':
				sb.append("MMM");
				break;
			case 'B':
				sb.append("MMMM");
				break;

			case 'c':
				// The value is formatted immediately and inserted as a quoted literal, as also
				// happens for w, X and x.
				sb.append("'");
				sb.append(DateFormat.getDateTimeInstance().format(pDate));
				sb.append("'");
				break;

			case 'd':
				sb.append("dd");
				break;
			case 'H':
				sb.append("HH");
				break;
			case 'I':
				// hh is the hour in the range 1 to 12.
				sb.append("hh");
				break;
			case 'j':
				sb.append("DDD");
				break;
			case 'm':
				sb.append("MM");
				break;
			case 'M':
				sb.append("mm");
				break;
			case 'p':
				// no 'PM' or 'AM' capsulation
				sb.append("a");
				break;

			case 'S':
				sb.append("ss");
				break;
			case 'U':
			case 'W': // WARNING: ww is not an equivalent for W
				sb.append("ww");
				break;
			case 'w':
				// Calendar numbering starts with Sunday as 1, so one is subtracted to give Sunday as 0.
				// A digit needs no quotes, and unquoted it cannot join quoted letters next to it.
				Calendar cal = Calendar.getInstance();
				cal.setTime(pDate);
				sb.append(cal.get(Calendar.DAY_OF_WEEK) - 1);
				break;
			case 'X':
				sb.append("'");
				sb.append(DateFormat.getTimeInstance().format(pDate));
				sb.append("'");
				break;
			case 'x':
				sb.append("'");
				sb.append(DateFormat.getDateInstance().format(pDate));
				sb.append("'");
				break;
			case 'y':
				sb.append("yy");
				break;

			case 'Y':
				sb.append("yyyy");
				break;
			case 'z': // fall
			case 'Z':
				sb.append("zzz");
				break;
			case '%':
				sb.append("%");
				break;
			}
		} // for
		synchronized (sFmt) {
			sFmt.applyPattern(sb.toString());
			return sFmt.format(pDate);
		}
	}

	/**
	 * args[0] is the format string, applied to the current time.
	 */
	static void main(String[] args) {
		try {
			System.out.println(format(new Date(), args[0]));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
