package com.ralletor.bg.core.server.ui.TemplateChooser;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.Localization.Loc;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * The type labels of a template, translated from the "templates" database on the first load of the
 * class.
 */
public class TemplateTest
{
	@Test
	public void typeLabelsAreTranslated() throws Exception
	{
		File dir = Files.createTempDirectory("loc").toFile();
		Files.write(new File(dir, "templates.properties").toPath(), "templates.type.url=Link\n".getBytes());
		Properties props = new Properties();
		props.setProperty("dev.dat.locale", dir.getPath());
		Loc.SetContextProperties(props);
		assertEquals("Link", Template.sURL);
	}
}
