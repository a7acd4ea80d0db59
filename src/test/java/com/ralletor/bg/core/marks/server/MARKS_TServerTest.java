package com.ralletor.bg.core.marks.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MarksServer started as the README says (BGMD and config server replacements first), its folder
 * given by the config server (bg_data_marks under a temporary data root); List, Save, Get and
 * Delete through the project's proxy MARKS_TProxy.
 */
public class MARKS_TServerTest
{
	private static StubProcesses sRun;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		sRun.StartBGMD().StartCFS().StartServer(MARKS_IIF.sServerName
				, MARKS_TServer.class.getName());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (sRun != null)
		{
			sRun.close();
		}
	}

	@Test
	public void listSaveGetDelete() throws Exception
	{
		MARKS_TProxy proxy = new MARKS_TProxy(StubProcesses.sHost);
		try
		{
			byte[] marks = "%!PS mark set".getBytes(StandardCharsets.UTF_8);

			// the smart mark that ships (stubs/shares), put in the folder when the config server made it
			assertEquals(Arrays.asList("RegistrationMarks"), Arrays.asList(proxy.List()));
			// name first, then the type (the order MarksServer reads them in)
			proxy.Save("cropmarks", MARKS_IIF.sTypeGRS, marks);
			assertEquals(Arrays.asList("RegistrationMarks", "cropmarks"), Arrays.asList(proxy.List(MARKS_IIF.sTypeGRS)));
			assertArrayEquals(marks, proxy.Get("cropmarks", MARKS_IIF.sTypeGRS));

			// the file is in the folder the config server gave the server
			File file = new File(sRun.DataRoot(), "bg_data_marks_v010/dat/cropmarks.grs");
			assertTrue(sRun.Output(MARKS_IIF.sServerName), file.isFile());
			assertEquals(file.getCanonicalPath()
					, proxy.GetURL("cropmarks", MARKS_IIF.sTypeGRS).LocalName());

			proxy.Delete("cropmarks", MARKS_IIF.sTypeGRS);
			assertEquals(1, proxy.List(MARKS_IIF.sTypeGRS).length);
			assertFalse(file.exists());
		}
		finally
		{
			proxy.CancelConnection();
		}
	}

	@Test
	public void listsPdfDynamicMarks() throws Exception
	{
		MARKS_TProxy proxy = new MARKS_TProxy(StubProcesses.sHost);
		try
		{
			// what the imaging options panel asks for (IE_GeneralPanel)
			assertEquals(0, proxy.List("PDFDMK").length);
			proxy.Save("slug", MARKS_IIF.sTypePDFDMK, "dmk".getBytes(StandardCharsets.UTF_8));
			assertEquals(Arrays.asList("slug"), Arrays.asList(proxy.List("PDFDMK")));
			assertTrue(new File(sRun.DataRoot(), "bg_data_marks_v010/DynamicMarks/PDF/slug.dmk").isFile());
		}
		finally
		{
			proxy.CancelConnection();
		}
	}
}
