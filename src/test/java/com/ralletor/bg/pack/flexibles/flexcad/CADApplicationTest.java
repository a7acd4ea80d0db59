package com.ralletor.bg.pack.flexibles.flexcad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.pack.flexibles.JNI.LicensingContext;
import com.ralletor.bg.pack.flexibles.JNI.Preferences;
import com.ralletor.bg.stubs.GuiProcess;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The 3D flexible packaging editor (C9) under an X display, with the stand-in of its native core
 * library (stubs/native/flexiblesjni), which holds no licence. Started from its main, the licence
 * check refuses: it asks how to license (activate, use a licence server, quit). Started behind the
 * check (at the code main runs after it), the welcome window opens.
 */
public class CADApplicationTest
{
	@Rule
	public TemporaryFolder iTmp = new TemporaryFolder();

	/** What CADApplication.main does, without its licence check. */
	public static final class BehindLicenceCheck
	{
		public static void main(String[] args) throws Exception
		{
			CADApplication.init();
			Preferences.load(CADApplication.getPreferencesFileSpec());
			LicensingContext.initialize();
			// main: checkLicensing(), then
			CADApplication.welcomeScreen(true);
		}
	}

	private String Run(String mainClass) throws Exception
	{
		try (GuiProcess gui = new GuiProcess())
		{
			// the windows have no title
			return gui.Run(iTmp.newFile(), Arrays.asList("-Duser.home=" + iTmp.getRoot().getPath()), "^$", mainClass);
		}
	}

	@Test
	public void refusesTheLicenceAtStart() throws Exception
	{
		String out = Run(CADApplication.class.getName());
		assertTrue(out, out.contains("PROBE TEXT <html>flexcad.license.ChooseLicensingMethod</html>"));
		assertTrue(out, out.contains("PROBE TEXT flexcad.license.Activate"));
		assertTrue(out, out.contains("PROBE TEXT flexcad.license.UseServer"));
		assertTrue(out, out.contains("PROBE TEXT flexcad.label.Quit"));
		assertFalse(out, out.contains("PROBE TEXT flexcad.welcome.CreateNewDocument"));
	}

	@Test
	public void opensTheWelcomeWindowBehindTheCheck() throws Exception
	{
		String out = Run(BehindLicenceCheck.class.getName());
		assertTrue(out, out.contains("PROBE TEXT flexcad.welcome.CreateNewDocument"));
		assertTrue(out, out.contains("PROBE TEXT flexcad.welcome.OpenaRecentDocument"));
		assertTrue(out, out.contains("PROBE TEXT flexcad.welcome.Quit..."));
		// its menu bar
		assertTrue(out, out.contains("PROBE TEXT flexcad.menu.File"));
	}
}
