package com.ralletor.bg.core.server.ui.general.measure;

import static org.junit.Assert.assertEquals;

import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.ralletor.bg.core.server.Localization.Loc;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * A measure field's format with the context the shipped client bg.properties gives (Loc finds the
 * "measure" database of stubs/client/dat/locale through it): it shows unit symbols and reads values
 * typed with them.
 */
public class BG_TUnitFormatSymbolsTest
{
	@Test
	public void showsAndReadsUnitSymbols() throws Exception
	{
		Properties props = new Properties();
		try (InputStream in = new FileInputStream("stubs/client/dat/custom/bg.properties"))
		{
			props.load(in);
		}
		Loc.SetContextProperties(props);
		Unit mm = Unit.getMillimeterUnit();
		BG_TMeasureFormat format = BG_TMeasureFormat.getInstance(mm);
		assertEquals("10 mm", format.format(new Measure(10, mm)));
		assertEquals("KB/s", BG_TUnitFormatSymbols.getInstance().getSymbol(Unit.getKilobytePerSecondUnit()));
		assertEquals(10, ((Measure)format.parseObject("10 mm")).convert(mm).getValue(), 1e-9);
		assertEquals(25.4, ((Measure)format.parseObject("1 in")).convert(mm).getValue(), 1e-9);
	}
}
