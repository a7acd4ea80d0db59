package com.ralletor.bg.pack.flexibles.flexcad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

/**
 * The CAD editor's decimal field (stiffness, roundness) under a locale whose decimal separator is a
 * comma: the text it shows for its own value must parse back.
 */
public class DecimalFieldTest
{
	@Test
	public void readsBackItsOwnValueUnderACommaLocale()
	{
		Locale before = Locale.getDefault();
		// set before the class is first used: its format is made when the class loads
		Locale.setDefault(Locale.GERMANY);
		try
		{
			DecimalField field = new DecimalField(4, 0.0, 10.0, 0.0);
			field.setDecimalValue(2.5);
			assertTrue(field.getText(), field.parse(true));
			assertEquals(2.5, field.getValue(), 0.0);
		}
		finally
		{
			Locale.setDefault(before);
		}
	}
}
