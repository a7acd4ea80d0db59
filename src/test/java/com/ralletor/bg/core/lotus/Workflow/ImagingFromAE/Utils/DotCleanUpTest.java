package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The transitional minimum dot of a dot clean-up with two ranges is converted at the transitional
 * ruling, as the main one is at the main ruling.
 */
public class DotCleanUpTest
{
	@Test
	public void convertsTheTransitionalDotAtTheTransitionalRuling() throws Exception
	{
		// 2400 dpi: a cell is 256 pixels at 150 lpi and 64 pixels at 300 lpi.
		DotCleanUp dcu = new DotCleanUp("Black", "process", 8, 150, 4, 300, DotCleanUp.DCUunit.PIXELS);
		assertEquals(3.125, dcu.convertMinDotValue(DotCleanUp.DCUunit.PROCENT, 2400), 1e-9);
		assertEquals(6.25, dcu.convertTransMinDotValue(DotCleanUp.DCUunit.PROCENT, 2400), 1e-9);
	}
}
