/*
 * Checks a cron expression with Quartz's CronExpression, then builds a localized, human-readable
 * sentence from the expression's fields. getString validates first and only then calls format.
 * format splits the string into fields and walks them in a fixed order: seconds, minutes, hours,
 * day of month, month, day of week. Each field is split on commas, and each part is matched as a
 * step, a range, a wildcard, a special form or a single value. Every matching part appends a
 * translated phrase to one shared StringBuilder, so a field's wording can depend on fields already
 * handled or handled later.
 */
package com.ralletor.bg.core.server.ui.general.cron;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import org.quartz.CronExpression;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** Class that can format a CRON string into a human readable description. */
public class BG_TCronFormatter implements BG_IFormatter<String> {

	static {
		// Runs once when the class loads, so the "cron" database is added to Loc before any
		// translate call in this class asks for its keys.
		Loc.addDatabase("cron");
	}

	@Override
	public String getString(String pCron) {
		try {
			Date nextTime = new CronExpression(pCron).getNextValidTimeAfter(new Date());
			if (nextTime == null) {
				return Loc.translate("cron.info.novalidnexttime");
			}
		} catch (Exception ex) {
			// The parser's own message, for example about a bad field value, is returned as if it
			// were the description.
			return ex.getLocalizedMessage();
		}

		try {
			// Kept in its own try so that runtime errors from the parsing below, such as a missing
			// array index, a bad number or an invalid month, become one generic translated
			// message.
			return format(pCron);
		} catch (Exception ex) {
			return Loc.translate("cron.info.couldnotgeneratedescription");
		}
	}

	/**
	 * Creates a description for the given CRON format.
	 * 
	 * @param pCron
	 *            the cron format string, required.
	 * @return the cron description, never <code>null</code>.
	 */
	private String format(String pCron) {
		// Fields are split on single spaces. Six or more parts means a seconds field is present,
		// and seven means a year field. For example "0 15 10 ? * MON-FRI" gives seconds "0",
		// minutes "15", hours "10", day of month "?", month "*" and day of week "MON-FRI".
		String[] parts = pCron.split(" ");
		boolean hasSecondsPart = parts.length >= 6;
		boolean hasYearsPart = parts.length >= 7;

		int iPart = 0;
		// With only five fields the seconds default to "0", which the seconds loop skips and the
		// minute rules read as "seconds don't affect frequency".
		String secondsRef = hasSecondsPart ? parts[iPart++] : "0";
		String minutesRef = parts[iPart++];
		String hoursRef = parts[iPart++];
		String daysOfMonthRef = parts[iPart++];
		String monthsRef = parts[iPart++];
		String daysOfWeekRef = parts[iPart++];
		String yearsRef = hasYearsPart ? parts[iPart++] : "*";

		StringBuilder cronBuilder = new StringBuilder();
		// The builder is still empty here, so the first phrase gets no prefix. Before each later
		// field, split is reset to ", " only if earlier fields produced text.
		String split = cronBuilder.length() == 0 ? "" : ", ";

		for (String secondRef : secondsRef.split(",")) {
			// The length snapshot shows whether this part appended anything, so the joiner
			// switches to "and" only after real text.
			int expressionCountBeforeSecond = cronBuilder.length();
			if (secondRef.equals("")) {
				// don't know what to do with this.
			} else if (secondRef.contains("/")) {
				String[] subParts = secondRef.split("/");
				String startAutRef = subParts[0];
				String everyXRef = subParts[1];
				// For "0/15" the step value 15 fills the every-x-seconds phrase. A start of "0" or
				// "*" adds no information and is left out.
				cronBuilder.append(split + Loc.translate("cron.sentence.everyxseconds", everyXRef));

				// the start is optional
				if (!startAutRef.equals("0") && !startAutRef.equals("*")) {
					// Appended directly after the step phrase with no separator of its own.
					cronBuilder.append(Loc.translate("cron.sentence.startingatxsecondspasttheminute", startAutRef));
				}

			} else if (!secondsRef.equals("0")) {

				// Reached only when the whole seconds field, not just this part, differs from "0".
				if (secondRef.equals("*")) {
					cronBuilder.append(split + Loc.translate("cron.sentence.everysecond"));
				} else if (secondRef.contains("-")) {
					String[] subParts = secondRef.split("-");
					// For "10-20", x is 10 and y is 20. A part like "10-" splits to one element,
					// so subParts[1] throws and getString returns the generic message.
					cronBuilder.append(split + Loc.translate("cron.sentence.secondsxthroughypasttheminute", subParts[0], subParts[1]));
				} else {
					cronBuilder.append(split + Loc.translate("cron.sentence.atxsecondspasttheminute", secondRef));
				}
			}

			boolean expressionAdded = cronBuilder.length() > expressionCountBeforeSecond;
			if (expressionAdded) {
				// Later parts of the same field join with the translated "and", so seconds "5,10"
				// yields two at-x phrases joined by "and".
				split = " " + Loc.translate("cron.sentence.and") + " ";
			}
		}

		split = cronBuilder.length() == 0 ? "" : ", ";
		String[] minuteParts = minutesRef.split(",");
		for (String minuteRef : minuteParts) {
			int expressionCountBeforeMinute = cronBuilder.length();
			if (minuteRef.equals("")) {
				// don't know what to do with this.
			} else if (minuteRef.contains("/")) {

				String[] subParts = minuteRef.split("/");
				String startAutRef = subParts[0];
				String everyXRef = subParts[1];
				// A step of 1 reads as "every minute" rather than "every 1 minutes".
				if (everyXRef.equals("1")) {
					cronBuilder.append(split + Loc.translate("cron.sentence.everyminute"));
				} else {
					cronBuilder.append(split + Loc.translate("cron.sentence.everyxminutes", everyXRef));
				}

				// A start such as "10-20" in "10-20/5" is described as a window of minutes past
				// the hour.
				if (startAutRef.contains("-")) {
					String[] startAtSubParts = startAutRef.split("-");
					cronBuilder.append(Loc.translate("con.sentence.betweenxandypastthehour", startAtSubParts[0], startAtSubParts[1]));
				} else if (!startAutRef.equals("0") && !startAutRef.equals("*")) {
					cronBuilder.append(Loc.translate("cron.sentence.startingatxminutespastthehour", startAutRef));
				}

			} else if (!minutesRef.equals("0")) {
				if (minuteRef.equals("*")) {
					// With non-zero seconds, the seconds phrase already states the frequency, so
					// "every minute" is added only when seconds is "0".
					if (secondsRef.equals("0")) { // when *, seconds has no impact on frequency.
						cronBuilder.append(split + Loc.translate("cron.sentence.everyminute"));
					}
				} else if (minuteRef.contains("-")) {
					String[] subParts = minuteRef.split("-");
					cronBuilder.append(split + Loc.translate("cron.sentence.minutesxthroughypastthehour", subParts[0], subParts[1]));
				} else {
					// a single minute with fixed hours is shown as time of day by the hour part
					boolean matchHourRef = minuteParts.length == 1 && containsListOfNumbers(hoursRef);
					if (!matchHourRef) {
						cronBuilder.append(split + Loc.translate("cron.sentence.atxminutespastthehour", minuteRef));
					}
				}

			}

			boolean expressionAdded = cronBuilder.length() > expressionCountBeforeMinute;
			if (expressionAdded) {
				split = " " + Loc.translate("cron.sentence.and") + " ";
			}
		}

		split = cronBuilder.length() == 0 ? "" : ", ";
		for (String hourRef : hoursRef.split(",")) {
			int expressionCountBeforeHour = cronBuilder.length();
			if (hourRef.equals("")) {
				// don't know what to do with this.
			} else if (hourRef.contains("/")) {

				String[] subParts = hourRef.split("/");
				String startAutRef = subParts[0];
				String everyXRef = subParts[1];

				if ("1".equals(everyXRef)) {
					cronBuilder.append(split + Loc.translate("cron.sentence.everyhour"));
				} else {
					cronBuilder.append(split + Loc.translate("cron.sentence.everyxhours", everyXRef));
				}

				if (startAutRef.contains("-")) {
					String[] startAtSubParts = startAutRef.split("-");

					String start = startAtSubParts[0];
					String end = startAtSubParts[1];

					// The short time style of the default locale. Only the hour and minute of the
					// Date values below appear in its output.
					DateFormat time = java.text.DateFormat.getTimeInstance(DateFormat.SHORT);
					Date startTime = new Date(1979, 8, 9, Integer.parseInt(start), 0, 0);
					// The end uses minute 59, so hours "9-17" read from 9:00 through 17:59 in the
					// locale's short form.
					Date endTime = new Date(1979, 8, 9, Integer.parseInt(end), 59, 0);

					// Prefixed with a space, unlike the starting-at phrase in the next branch.
					cronBuilder.append(" " + Loc.translate("cron.sentence.betweenxandy", time.format(startTime), time.format(endTime)));

				} else if (!startAutRef.equals("0") && !startAutRef.equals("*")) {
					DateFormat time = java.text.DateFormat.getTimeInstance(DateFormat.SHORT);
					Date startTime = new Date(1979, 8, 9, Integer.parseInt(startAutRef), 0, 0);
					cronBuilder.append(Loc.translate("cron.sentence.startingattimeofday", time.format(startTime)));
				}

			} else if (hourRef.equals("*")) {
				// For "0 0 * * * ?" the minutes are "0", so "every hour" is added. With minutes
				// such as "15", the minute phrase already describes the frequency.
				if (minutesRef.equals("0")) { // when *, seconds, minutes has no impact on frequency.
					cronBuilder.append(split + Loc.translate("cron.sentence.everyhour"));
				}
			} else if (hourRef.contains("-")) {
				String[] subParts = hourRef.split("-");
				String start = subParts[0];
				String end = subParts[1];

				DateFormat time = java.text.DateFormat.getTimeInstance(DateFormat.SHORT);
				Date startTime = new Date(1979, 8, 9, Integer.parseInt(start), 0, 0);
				Date endTime = new Date(1979, 8, 9, Integer.parseInt(end), 59, 0);

				String startStr = time.format(startTime);
				String endStr = time.format(endTime);
				// With minutes other than "0" the range is a time window. With minutes "0" it
				// fires once per hour inside the window, hence the every-hour-between wording.
				if (!minutesRef.equals("0")) {
					cronBuilder.append(split + Loc.translate("cron.sentence.betweenxandy", startStr, endStr));
				} else {
					cronBuilder.append(split + Loc.translate("cron.sentence.everyhourbetweenxandy", startStr, endStr));
				}

			} else {
				DateFormat time = java.text.DateFormat.getTimeInstance(DateFormat.SHORT);
				int minuteCount = 0;
				try {
					minuteCount = Integer.parseInt(minutesRef);
				} catch (Exception ex) {
					// ignore
				}
				// For hour "9" and minutes "30" this formats 9:30. A non-numeric hour part makes
				// parseInt throw, which getString reports as the generic message.
				Date startTime = new Date(1979, 8, 9, Integer.parseInt(hourRef), minuteCount, 0);
				cronBuilder.append(split + Loc.translate("cron.sentence.attimeofday", time.format(startTime)));

			}

			boolean expressionAdded = cronBuilder.length() > expressionCountBeforeHour;
			if (expressionAdded) {
				split = " " + Loc.translate("cron.sentence.and") + " ";
			}
		}

		split = cronBuilder.length() == 0 ? "" : ", ";
		for (String dayOfMonthRef : daysOfMonthRef.split(",")) {
			int expressionCountBeforeDayOfMonth = cronBuilder.length();
			// Empty parts come from consecutive commas, as in "1,,15", and add nothing.
			if (dayOfMonthRef.equals("")) { // i don't know what happens...
			} else if (dayOfMonthRef.contains("/")) {

				String[] subParts = dayOfMonthRef.split("/");
				String startAutRef = subParts[0];
				String everyXRef = subParts[1];
				cronBuilder.append(split + Loc.translate("cron.sentence.everyxdays", everyXRef));

				// the start is optional
				if (!startAutRef.equals("1") && !startAutRef.equals("*")) {
					cronBuilder.append(Loc.translate("cron.sentence.startingatdayxofthemonth", startAutRef));
				}

			} else {

				// "*" and "?" place no restriction on the day and add no phrase.
				if (dayOfMonthRef.equals("*") || dayOfMonthRef.equals("?")) {
					// ignore.
				} else if (dayOfMonthRef.contains("-")) {
					String[] subParts = dayOfMonthRef.split("-");
					cronBuilder.append(split + Loc.translate("cron.sentence.beweendayxandyofthemonth", subParts[0], subParts[1]));
				} else if (dayOfMonthRef.contains("L")) {
					if (dayOfMonthRef.equals("L")) {
						cronBuilder.append(split + Loc.translate("cron.sentence.onthelastdayofthemonth"));
					} else {
						// Drops the trailing "L", so "5L" gives "5".
						String dayCountBeforeEndRef = dayOfMonthRef.substring(0, dayOfMonthRef.length() - 1);
						cronBuilder.append(split + Loc.translate("cron.sentence.xdatysbeforethelastdayofthemonth", dayCountBeforeEndRef));
					}
				} else if (dayOfMonthRef.contains("W")) {
					// Drops the trailing "W", so "15W" gives "15" for the nearest-weekday phrase.
					String dayRef = dayOfMonthRef.substring(0, dayOfMonthRef.length() - 1);
					cronBuilder.append(split + Loc.translate("cron.sentence.onnearestweekdayx", dayRef));
				} else {
					cronBuilder.append(split + Loc.translate("cron.sentence.ondayxofthemonth", dayOfMonthRef));
				}

			}

			boolean expressionAdded = cronBuilder.length() > expressionCountBeforeDayOfMonth;
			if (expressionAdded) {
				split = " " + Loc.translate("cron.sentence.and") + " ";
			}
		}

		split = cronBuilder.length() == 0 ? "" : ", ";
		String[] monthParts = monthsRef.split(",");
		for (String monthRef : monthParts) {
			int expressionCountBeforeMonth = cronBuilder.length();
			if (monthRef.equals("")) {
				// don't know what to do with this.
			} else if (monthRef.contains("/")) {

				String[] subParts = monthRef.split("/");
				String start = subParts[0];
				String everyX = subParts[1];
				cronBuilder.append(split + Loc.translate("cron.sentence.everyxmonths", everyX));

				// Month steps count from 1. Any other start is named through formatMonth, so "3/2"
				// reads as every 2 months starting from the March key.
				if (!start.equals("1") && !start.equals("*")) {
					cronBuilder.append(Loc.translate("cron.sentence.startingfromx", formatMonth(start)));
				}

			} else {

				if (monthRef.equals("0")) {
					// ignore. This value is not supported.
				} else if (monthRef.equals("*") || monthRef.equals("?")) {
					// ignore
				} else if (monthRef.contains("-")) {
					String[] subParts = monthRef.split("-");
					String start = subParts[0];
					String end = subParts[1];
					cronBuilder.append(split + Loc.translate("cron.sentence.fromxthroughy", formatMonth(start), formatMonth(end)));
				} else {

					// A lone month uses the "only in" wording. Each month in a list gets plain
					// "in" and is joined by "and".
					if (monthParts.length == 1) {
						cronBuilder.append(split + Loc.translate("cron.sentence.onlyinx", formatMonth(monthRef)));
					} else {
						cronBuilder.append(split + Loc.translate("cron.sentence.inx", formatMonth(monthRef)));
					}

				}

			}

			boolean expressionAdded = cronBuilder.length() > expressionCountBeforeMonth;
			if (expressionAdded) {
				split = " " + Loc.translate("cron.sentence.and") + " ";
			}
		}

		split = cronBuilder.length() == 0 ? "" : ", ";
		String[] daysOfWeekParts = daysOfWeekRef.split(",");
		for (String dayOfWeekRef : daysOfWeekParts) {
			int expressionCountBeforeDayOfWeek = cronBuilder.length();
			if (dayOfWeekRef.equals("")) { // i don't know what happens.
			} else if (dayOfWeekRef.contains("/")) {

				String[] subParts = dayOfWeekRef.split("/");
				String startAutRef = subParts[0];
				String everyXRef = subParts[1];
				// Uses the same every-x-days key as the day-of-month step.
				cronBuilder.append(split + Loc.translate("cron.sentence.everyxdays", everyXRef));

				// the start is optional
				if (!startAutRef.equals("1") && !startAutRef.equals("*")) {
					cronBuilder.append(Loc.translate("cron.sentence.startingondayxofthemonth", startAutRef));
				}

			} else {
				if (dayOfWeekRef.equals("*") || dayOfWeekRef.equals("?")) {
					// ignore.
				} else if (dayOfWeekRef.contains("-")) {
					String[] subParts = dayOfWeekRef.split("-");
					String start = subParts[0];
					String end = subParts[1];
					cronBuilder.append(split + Loc.translate("cron.sentence.fromxthroughy", formatWeekday(start), formatWeekday(end)));
				} else if (dayOfWeekRef.contains("L")) {
					// Drops the trailing "L", so "6L" gives "6", which formatWeekday maps to the
					// "fri" key.
					String day = dayOfWeekRef.substring(0, dayOfWeekRef.length() - 1);
					cronBuilder.append(split + Loc.translate("cron.sentence.onthelastxofthemonth", formatWeekday(day)));
				} else if (dayOfWeekRef.contains("#")) {
					String[] dayParts = dayOfWeekRef.split("#");
					String day = dayParts[0];
					String number = dayParts[1];
					// For "2#3", day "2" maps to "mon" and number "3" becomes the key
					// cron.number.ordinal.3.
					cronBuilder.append(split + Loc.translate("cron.sentence.onthexyofthemonth", formatOrdinal(number), formatWeekday(day)));
				} else {
					// Same lone-value versus list wording as the month field.
					if (daysOfWeekParts.length == 1) {
						cronBuilder.append(split + Loc.translate("cron.sentence.onlyonx", formatWeekday(dayOfWeekRef)));
					} else {
						cronBuilder.append(split + Loc.translate("cron.sentence.onx", formatWeekday(dayOfWeekRef)));
					}
				}

			}

			boolean expressionAdded = cronBuilder.length() > expressionCountBeforeDayOfWeek;
			if (expressionAdded) {
				split = " " + Loc.translate("cron.sentence.and") + " ";
			}
		}

		// Phrases follow field order and use the joiners built above; no closing punctuation is
		// added.
		return cronBuilder.toString();
	}

	private static String formatOrdinal(String pNumber) {
		// The key is built from the raw text without a range check, so "3" gives
		// "cron.number.ordinal.3".
		return Loc.translate("cron.number." + "ordinal." + pNumber);
	}

	private static String formatMonth(String pMonth) {
		// Index 0 is January, so month number n maps to months[n - 1].
		String[] months = new String[] { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };
		String name = null;

		// try the numeric notation
		try {
			// Out-of-range numbers throw inside this try and are caught here. "13" then falls
			// through to the name lookup, fails there as well, and ends in the final exception.
			int monthNumber = Integer.parseInt(pMonth);
			if (monthNumber < 1 || monthNumber > 12) {
				throw new IllegalArgumentException("not a valid month: " + pMonth);
			}
			name = months[monthNumber - 1];
		} catch (Exception ex) {
			// not recognized as month number.
		}

		// try the month notation
		if (name == null) {
			// Names are matched case-insensitively against three-letter abbreviations only, so
			// "JAN" and "Jan" match while "January" does not.
			String nameCheck = pMonth.toLowerCase(Locale.ROOT);
			int index = Arrays.asList(months).indexOf(nameCheck);
			if (index >= 0) {
				name = months[index];
			}
		}

		if (name == null) {
			throw new IllegalArgumentException("not a valid month: " + pMonth);
		}

		// Both "2" and "FEB" produce the key "cron.month.name.feb".
		return Loc.translate("cron.month." + "name." + name);
	}

	/**
	 * Returns true if the given string only contains numbers and ,
	 * 
	 * @param pValue
	 *            the value to check.
	 * @return true if every comma separated part is a number.
	 */
	private static boolean containsListOfNumbers(String pValue) {
		try {
			// Empty parts, as in "9,,17", make parseInt throw, so the result is false. A single
			// number such as "9" counts as a list.
			String[] parts = pValue.split(",");
			for (String part : parts) {
				Integer.parseInt(part);
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private static String formatWeekday(String pDay) {
		// Numbering runs from 1 for Sunday to 7 for Saturday, matching the Quartz day-of-week
		// numbering.
		String[] weekdays = new String[] { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
		String name = null;

		// try the numeric notation
		try {
			int weekdayNumber = Integer.parseInt(pDay);
			// "0" and "8" are rejected here, then fail the name lookup as well and throw below.
			if (weekdayNumber < 1 || weekdayNumber > 7) {
				throw new IllegalArgumentException("not a valid weekday: " + pDay);
			}
			name = weekdays[weekdayNumber - 1];
		} catch (Exception ex) {
			// not recognized as weekday number.
		}

		// try the weekday notation
		if (name == null) {
			String nameCheck = pDay.toLowerCase(Locale.ROOT);
			int index = Arrays.asList(weekdays).indexOf(nameCheck);
			if (index >= 0) {
				name = weekdays[index];
			}
		}

		if (name == null) {
			throw new IllegalArgumentException("not a valid weekday: " + pDay);
		}

		// Both "MON" and "2" produce the key "cron.weekday.name.mon".
		return Loc.translate("cron.weekday." + "name." + name);
	}

}
