/*
 * Commits "1,500" in a grouping, US-symbol field, then checks the parsed value and the text shown
 * afterwards.
 */
package com.ralletor.bg.core.server.ui.general;

import static org.junit.Assert.assertEquals;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.junit.Test;

/** A number typed with a thousands separator keeps its value when committed. */
public class BG_TNumericTextFieldTest
{
	@Test
	public void groupingSeparatorIsNotTakenAsDecimalPoint()
	{
		// US symbols fix ',' as the grouping separator and '.' as the decimal point, whatever the
		// machine's locale.
		BG_TNumericTextField field = new BG_TNumericTextField(new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.US)));
		field.setMax(10000);
		field.setText("1,500");
		field.commitEdit();

		assertEquals(1500, ((Number) field.getValue()).doubleValue(), 1e-9);
		assertEquals("1,500", field.getText());
	}
}
