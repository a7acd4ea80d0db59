package com.ralletor.bg.core.server.templatenames;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * A time smart name format: text outside the % specifiers is printed as it is.
 */
public class T_TTimeFormatterTest
{
	@Test
	public void keepsTextAroundSpecifiers() throws Exception
	{
		// noon: %I gives 12 on the 12-hour clock
		Calendar noon = new GregorianCalendar(2024, Calendar.MARCH, 5, 12, 30);
		assertEquals("Job_2024-03-05 12:30 O'Neil", T_TTimeFormatter.format(noon.getTime(), "Job_%Y-%m-%d %I:%M O'Neil"));
	}
}
