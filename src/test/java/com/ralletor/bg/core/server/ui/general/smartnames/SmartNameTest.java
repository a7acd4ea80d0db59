package com.ralletor.bg.core.server.ui.general.smartnames;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * The type label of a smart name, translated from the "templates" database on the first load of
 * the class.
 */
public class SmartNameTest
{
	@Test
	public void typeLabelIsTranslated() throws Exception
	{
		File dir = Files.createTempDirectory("loc").toFile();
		Files.write(new File(dir, "templates.properties").toPath(), "templates.type.time=Date\n".getBytes());
		Properties props = new Properties();
		props.setProperty("dev.dat.locale", dir.getPath());
		Loc.SetContextProperties(props);
		SmartName name = new SmartName("date", "General", T_TName.sTime, "Date", null, null, null);
		assertEquals("Date", name.getStrType());
	}
}
