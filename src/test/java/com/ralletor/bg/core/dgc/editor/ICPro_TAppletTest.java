package com.ralletor.bg.core.dgc.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.indust.bgenv.bgenvjni.BGEnvJni;
import com.ralletor.bg.core.server.ui.general.BG_TWelcomeWindow;
import com.ralletor.bg.stubs.GuiProcess;
import com.ralletor.bg.stubs.StubProcesses;

import java.awt.Color;
import java.awt.Frame;
import java.awt.print.PageFormat;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

import org.junit.Test;

/**
 * The curve editor (C8) under an X display. Started as its main starts it, it asks the licence
 * library (the flexjni stand-in of stubs/native, which licenses no feature) for its basic
 * feature, and shows the message that no licence was found. Started behind the check (at the code
 * main runs after it, with the basic feature), its window opens on the DGC folder of the data
 * root, as the curve library (the ccurvejni stand-in) finds it, and lists the curves there.
 */
public class ICPro_TAppletTest
{
	/** What ICPro_TApplet.init does after its licence check, with the basic feature (0x100). */
	public static final class BehindLicenceCheck
	{
		public static void main(String[] args) throws Exception
		{
			ICPro_TFeaturesManager fm = new ICPro_TFeaturesManager(0x100, false);
			BG_TWelcomeWindow welcomeWindow = ICPro_TApplWindow.CreateAboutWindow(null, fm);
			BGEnvJni.BG_EnvironmentSetupEx(false);
			welcomeWindow.setVisible(true, true);
			ICPro_TApplWindow window = new ICPro_TApplWindow(fm);
			window.setVisible(true);
			window.setExtendedState(Frame.MAXIMIZED_BOTH);
			welcomeWindow.setVisible(false);
			// the lists its open, preview and reference choices offer
			System.out.println("CURVES " + window.GetListOfAllCurves());
			System.out.println("REFDGCS " + window.GetListOfRefDgc());
		}
	}

	private static String Run(StubProcesses run, String titleRegex, String mainClass) throws Exception
	{
		try (GuiProcess gui = new GuiProcess())
		{
			String icons = new File(StubProcesses.Root(), "stubs/client/dat/icons").getPath();
			return gui.Run(run.Log("ICPro_TApplet"),
					Arrays.asList("-Ddev.dat.icons=" + icons, "-Duser.home=" + run.DataRoot().getPath(),
							"-DDATAROOT=" + run.DataRoot().getPath()),
					titleRegex, mainClass);
		}
	}

	@Test
	public void saysItHasNoLicence() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null))
		{
			String out = Run(run, "ERR_LICENSE_BASICNOTFOUND", ICPro_TApplet.class.getName());
			assertTrue(out, out.contains("No license for Curve Pilot"));
			assertTrue(out, out.contains("PROBE WINDOW dgceditor.appl.ERR_LICENSE_BASICNOTFOUND.ErrTitle"));
			assertTrue(out, out.contains("PROBE TEXT dgceditor.appl.ERR_LICENSE_BASICNOTFOUND.ErrMsg"));
		}
	}

	@Test
	public void opensOnTheDgcFolderBehindTheCheck() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null))
		{
			File dgc = new File(run.DataRoot(), "bg_data_dgc_v010");
			assertTrue(new File(dgc, "refdgc").mkdirs());
			for (String name : new String[] { "press1.dgc", "Strategy.icpro", "old.scrdgc", "sync.prsync",
					"notes.txt", "refdgc/ref1.dgc" })
			{
				assertTrue(new File(dgc, name).createNewFile());
			}
			String out = Run(run, "DGC Folder", BehindLicenceCheck.class.getName());
			assertTrue(out, out.contains("PROBE WINDOW Curve Pilot - [DGC Folder: " + dgc.getPath() + "]"));
			assertTrue(out, out.contains("PROBE TEXT dgceditor.menu.FILE"));
			assertTrue(out, out.contains("PROBE TEXT dgceditor.menu.INSERTROW"));
			assertTrue(out, out.contains("PROBE TEXT dgceditor.menu.TOOLS"));
			assertTrue(out, out.contains("CURVES [<none>, old.scrdgc, press1.dgc, Strategy.icpro, sync.prsync]"));
			assertTrue(out, out.contains("REFDGCS [ref1.dgc]"));
			assertFalse(out, out.contains("notes.txt"));
		}
	}

	/** A preferences file with an empty density mode and no count or separator keeps the defaults. */
	@Test
	public void preferencesWithEmptyOrMissingElementsFallBackToDefaults() throws Exception
	{
		File home = Files.createTempDirectory("icpro_prefs").toFile();
		Files.write(new File(home, "intellicurve_preferences.cfg").toPath(),
				"<intelliCurvePreferences><preferences><densityMode/></preferences></intelliCurvePreferences>"
						.getBytes(StandardCharsets.UTF_8));
		String oldHome = System.getProperty("user.home");
		try
		{
			System.setProperty("user.home", home.getPath());
			ICPro_TPreferencesManager prefs = new ICPro_TPreferencesManager();
			assertEquals(ICPro_TPreferencesManager.sDensityModeDef, prefs.getPreference(ICPro_TPreferencesManager.sDensityMode));
			assertEquals(ICPro_TPreferencesManager.sNoOfShownCompValsDef, prefs.getPreference(ICPro_TPreferencesManager.sNoOfShownCompVals));
			assertEquals(ICPro_TPreferencesManager.sDecimalSepTextFileDef, prefs.getPreference(ICPro_TPreferencesManager.sDecimalSepTextFile));
		}
		finally
		{
			System.setProperty("user.home", oldHome);
			new File(home, "intellicurve_preferences.cfg").delete();
			home.delete();
		}
	}

	@Test
	public void composesAValidColorForNoInks()
	{
		// With no ink to compose, the channels must stay in range: a fully transparent white.
		assertEquals(new Color(255, 255, 255, 0), new PS_TCMSProxy(null).getColor(new PSC_TInk[0]));
	}

	@Test
	public void stopsAtFullBrightnessWhenTheContrastIsOutOfReach()
	{
		// Red at 95 % brightness cannot reach 21:1 on black; the search ends on full red.
		assertEquals(new Color(255, 0, 0), PS_TColorTool.searchClosestColorForContrastRatio(new Color(242, 0, 0), Color.BLACK, 21.0));
	}

	@Test
	public void profilePickerOfASetupWithoutTargetProfilesOffersNone() throws Exception
	{
		PSC_ISetup setup = (PSC_ISetup) Proxy.newProxyInstance(PSC_ISetup.class.getClassLoader(),
				new Class<?>[] { PSC_ISetup.class },
				(proxy, method, args) -> method.getName().equals("GetListOfTargetProfiles") ? new String[0] : null);
		PS_TProfilePickerPanel panel = new PS_TProfilePickerPanel(setup, null);
		JComboBox<?> types = (JComboBox<?>) ((JPanel) panel.getComponent(0)).getComponent(1);
		// choosing the ICC type fills the list with the (no) ICC profiles of the setup
		types.setSelectedIndex(1);
		assertNull(panel.getPickedProfile());
	}

	@Test
	public void printerSplitsAFirstBlockTallerThanAPage() throws Exception
	{
		StringBuilder html = new StringBuilder("<html><body><div>");
		for (int i = 0; i < 200; i++)
		{
			html.append("<p>line ").append(i).append("</p>");
		}
		html.append("</div><p>end</p></body></html>");
		JEditorPane pane = new JEditorPane("text/html", html.toString());
		PageFormat format = new PageFormat();
		PS_TextComponentPrinter printer = new PS_TextComponentPrinter(pane, "", "", pane.getFont(), format, 0);
		assertTrue(printer.getNumberOfPages() > 1);
		// every page but the last is filled to more than half its height: no empty first page and
		// no page holding the whole tall block, of which only one page height would be printed
		for (int i = 0; i < printer.getNumberOfPages() - 1; i++)
		{
			assertTrue("page " + i, printer.getPageFormat(i).getImageableHeight() > format.getImageableHeight() / 2);
		}
	}
}
