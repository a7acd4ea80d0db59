package com.dorviza.server.load.utl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The date-time panel of the load monitor's workflow selection.
 */
public class DateSelectorPanelTest
{
	@Test
	public void dateTimePanelStartsInMode2()
	{
		assertEquals(2, new DateSelectorPanel().GetMode());
	}
}
