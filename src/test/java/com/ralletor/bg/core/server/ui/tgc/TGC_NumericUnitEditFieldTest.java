package com.ralletor.bg.core.server.ui.tgc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The relative units convert by the unit's name, also when the name was read back from a ticket. */
public class TGC_NumericUnitEditFieldTest
{
	@Test
	public void convertsPercentNamedByAStoredUnit()
	{
		// the unit option of a saved ticket comes back as a String of its own, equal but not the constant
		String stored = new String(TGC_NumericUnitEditField.UNIT_PERCENT);
		assertEquals(0.5, TGC_NumericUnitEditField.convertValue(TGC_NumericUnitEditField.UNITSET_NAME_RELATIVE
				, 50, stored, TGC_NumericUnitEditField.UNIT_PERCENT_ONE), 1e-9);
		assertEquals(50, TGC_NumericUnitEditField.convertValue(TGC_NumericUnitEditField.UNITSET_NAME_RELATIVE
				, 0.5, TGC_NumericUnitEditField.UNIT_PERCENT_ONE, stored), 1e-9);
	}
}
