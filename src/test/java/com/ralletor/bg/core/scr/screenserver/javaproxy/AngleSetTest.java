/*
 * Builds an offset angle set of six angles and checks that spot inks 1 and 2 take the fifth and
 * sixth angles, 30 and 60, after the four process angles.
 */
package com.ralletor.bg.core.scr.screenserver.javaproxy;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class AngleSetTest
{
	@Test
	public void firstSpotInkTakesTheAngleAfterCMYK() throws Exception
	{
		Vector<Double> angles = new Vector<Double>(Arrays.asList(15.0, 75.0, 0.0, 45.0, 30.0, 60.0));
		AngleSet set = new AngleSet("Offset", AngleSet.AngleSetType.offset, angles);
		assertEquals(30.0, set.getAngleSpot(1), 0.0);
		assertEquals(60.0, set.getAngleSpot(2), 0.0);
	}
}
