package com.ralletor.bg.core.dgc.editor;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.stubs.GuiProcess;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * The curve editor (C8) started as its main starts it, under an X display: it asks the licence
 * library (the flexjni stand-in of stubs/native, which licenses no feature) for its basic
 * feature, and shows the message that no licence was found.
 */
public class ICPro_TAppletTest
{
	@Test
	public void saysItHasNoLicence() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null); GuiProcess gui = new GuiProcess())
		{
			String icons = new File(StubProcesses.Root(), "stubs/client/dat/icons").getPath();
			String out = gui.Run(run.Log("ICPro_TApplet"),
					Arrays.asList("-Ddev.dat.icons=" + icons, "-Duser.home=" + run.DataRoot().getPath()),
					"ERR_LICENSE_BASICNOTFOUND", ICPro_TApplet.class.getName());
			assertTrue(out, out.contains("No license for Curve Pilot"));
			assertTrue(out, out.contains("PROBE WINDOW dgceditor.appl.ERR_LICENSE_BASICNOTFOUND.ErrTitle"));
			assertTrue(out, out.contains("PROBE TEXT dgceditor.appl.ERR_LICENSE_BASICNOTFOUND.ErrMsg"));
		}
	}
}
