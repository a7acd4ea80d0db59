package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.util.Hashtable;

import org.junit.Assume;
import org.junit.Test;

/**
 * The milestone overview opens in week view, the view button selected at start; "Today" and the
 * stored "View" preference reuse the days shown.
 */
public class PL_TMSOverviewBeamsViewTest
{
	@Test
	public void aNewViewShowsAndStoresTheWeek() throws Exception
	{
		Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
		PL_TMSOverviewBeamsView view = new PL_TMSOverviewBeamsView(new PL_TMSModel());
		assertEquals(7, ((Hashtable<?, ?>) view.getUserPreferences()).get("View"));
	}
}
