package com.ralletor.bg.core.server.ui.general;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.stubs.GuiProcess;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The demo mains of the ui/general widgets (C16), each opened as its main opens it, under an X
 * display, with the icons of stubs/client/dat/icons (names relative to this package): a window
 * shows, with the text named here where the demo shows one. BG_TButton's demo draws the macOS template images (NSImage://...),
 * which only a Mac has: here their blank placeholders of that folder.
 */
@RunWith(Parameterized.class)
public class BG_TWidgetDemosTest
{
	private static GuiProcess sGui;

	@Parameters(name = "{0}")
	public static Collection<Object[]> Demos()
	{
		return Arrays.asList(new Object[][] {
			{ "BG_TAlertDialog", "Don't Save" },
			{ "BG_TButton", null },
			{ "BG_TDateTextField", null },
			{ "BG_TFormattedTextField", null },
			{ "BG_TGradientComboBox", null },
			{ "json.BG_TJsonPathBuilderDialog", "json.title.jsonpathexpression" },
			{ "BG_TKeyboardBindings", "Unactive" },
			{ "BG_TMultipleComponentsDialog", "Value:" },
			{ "BG_TMultipleTextFieldsDialog", "Full Name:" },
			{ "BG_TOptionDialog", "Favorite Servers:" },
			{ "BG_TOptionFrame", "save the document now" },
			{ "BG_TPreferencesDialog", "Advanced" },
			{ "regex.BG_TRegexBuilderDialog", "regex.title.pattern" },
			{ "regex.BG_TRegexPatternField", "Pattern:" },
			{ "BG_TSourceList", null },
			{ "BG_TTabBar", null },
			{ "BG_TTabbedBar", null },
			{ "BG_TTabbedPanel", "The second options tab" },
			{ "BG_TTagsField", "Tags:" },
			{ "BG_TTextUI", null },
			{ "BG_TTheme", null },
			{ "xml.BG_TXMLPane", "Auto Format" },
			{ "BG_TZeroWidthSplitPaneUI", null },
		});
	}

	private final String iName;
	private final String iText;

	public BG_TWidgetDemosTest(String name, String text)
	{
		iName = name;
		iText = text;
	}

	@BeforeClass
	public static void display() throws Exception
	{
		sGui = new GuiProcess();
	}

	@AfterClass
	public static void close() throws Exception
	{
		if (sGui != null)
		{
			sGui.close();
		}
	}

	@Test
	public void opens() throws Exception
	{
		File log = Files.createTempFile("demo", ".log").toFile();
		try
		{
			String icons = new File(StubProcesses.Root(), "stubs/client/dat/icons").getPath();
			String out = sGui.Run(log, Arrays.asList("-Ddev.dat.icons=" + icons, "-Dprobe.timeout=30000"), "^",
					getClass().getPackage().getName() + "." + iName);
			assertFalse(out, out.contains("PROBE MAIN FAILED"));
			assertTrue(out, out.contains("PROBE WINDOW"));
			if (iText != null)
			{
				assertTrue(out, out.contains("PROBE TEXT " + iText));
			}
		}
		finally
		{
			log.delete();
		}
	}
}
