/*
 * Checks that updating imaging options records a separation exception when a selected ink's dot
 * shape differs from that of its matching original ink: the selection holds Black in the process
 * book with Ellipse, the originals hold it with Round, so one exception with DOTSHAPE Ellipse is
 * expected.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class ImagingPublicOptionsUpdaterTest
{
	@Test
	public void recordsAKnownDotShapeThatDiffersFromTheDefaultInk()
	{
		Hashtable<String, Object> ink = new Hashtable<String, Object>();
		ink.put("Selected", 1);
		ink.put("GUIInkName", "Black");
		ink.put("Color", "Black");
		ink.put("InkBook", "process");
		ink.put("Dotshape", "Ellipse");
		Vector<Object> row = new Vector<Object>();
		row.add(ink);
		Vector<Object> rows = new Vector<Object>();
		// InkSelection is a vector of rows, each row a vector of ink tables.
		rows.add(row);

		Hashtable<String, Object> defaultInk = new Hashtable<String, Object>();
		defaultInk.put("Color", "Black");
		defaultInk.put("InkBook", "process");
		defaultInk.put("Dotshape", "Round");
		Vector<Object> defaults = new Vector<Object>();
		defaults.add(defaultInk);

		Hashtable<String, Object> options = new Hashtable<String, Object>();
		options.put("InkSelection", rows);
		options.put("ScreenSettingsFromFile", "none");
		options.put("OriginalInks", defaults);

		ImagingPublicOptionsUpdater.updateOptions(options, null, true, null);

		Vector<?> exceptions = (Vector<?>) options.get("SeparationsExceptionsCriteria");
		// A missing key counts as zero entries, so the assertion reports 0 instead of throwing.
		assertEquals(1, exceptions == null ? 0 : exceptions.size());
		assertEquals("Ellipse", ((Hashtable<?, ?>) exceptions.get(0)).get("DOTSHAPE"));
	}
}
