package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

/** The merged plate name of a queue entry, as the CDI queue table's cells show it. */
public class D_TCDIUtilitiesTest
{
	@Test
	public void entryWithoutUrlGivesDashes()
	{
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		assertEquals("--", D_TCDIUtilities.formatMergedPlateName(properties));
		properties.put("URL", "a/b/plate.tif");
		assertEquals("plate.tif", D_TCDIUtilities.formatMergedPlateName(properties));
	}
}
