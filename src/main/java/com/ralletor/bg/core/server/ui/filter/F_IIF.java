/*
 * Holds string constants naming the time units Minutes, Hours, Days and Months, and the words
 * Between, From and To.
 */
package com.ralletor.bg.core.server.ui.filter;

public interface F_IIF
{
	public static final String sMinutes = "Minutes";

	public static final String sHours = "Hours";

	public static final String sDays = "Days";

	public static final String sMonths = "Months";

	public static final String sBetween = "Between";

	public static final String sBetweenFr = "From";

	public static final String sBetweenTo = "To";
}
