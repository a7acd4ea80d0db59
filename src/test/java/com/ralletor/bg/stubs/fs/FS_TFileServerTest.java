package com.ralletor.bg.stubs.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file server stand-in (FS_TFileServer, "FileServer") started as a child JVM with the BGMD
 * stand-in, called through FS_TProxy on a local folder: listing, file info, type by extension,
 * folder and file operations.
 */
public class FS_TFileServerTest
{
	private static StubProcesses sRun;

	@BeforeClass
	public static void start() throws Exception
	{
		// BGMD is started before the file server; sRun keeps both processes until stop closes
		// them.
		sRun = new StubProcesses(null);
		sRun.StartBGMD().StartServer(FS_TFileServer.sServerName, FS_TFileServer.class.getName());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// sRun stays null when the constructor in start throws, so there is nothing to close.
		if (sRun != null)
		{
			sRun.close();
		}
	}

	private static BG_TURL Url(File f) throws Exception
	{
		return BG_TURL.LocalToBG_TURL(f.getAbsolutePath());
	}

	@Test
	public void worksOnLocalFolders() throws Exception
	{
		File dir = new File(sRun.DataRoot(), "files");
		dir.mkdirs();
		Files.write(new File(dir, "a.pdf").toPath(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(dir, "b.txt").toPath(), "hello".getBytes(StandardCharsets.US_ASCII));

		FS_TProxy fs = new FS_TProxy(StubProcesses.sHost);
		try
		{
			BG_TList<BG_TFileInfo> all = fs.Children(Url(dir));
			List<String> names = new ArrayList<>();
			for (BG_TFileInfo i : all)
			{
				names.add(new File(i.GetURL().LocalName()).getName());
			}
			// The check covers both the names and their order: exactly a.pdf then b.txt.
			assertEquals("[a.pdf, b.txt]", names.toString());
			// The mask "*.pdf" keeps only a.pdf of the two files.
			assertEquals(1, fs.Children(Url(dir), "*.pdf").size());

			// b.txt holds "hello", five ASCII bytes, so its size is 5.0.
			assertEquals(5.0, fs.GetFileInfo(Url(new File(dir, "b.txt"))).GetSize(), 0.0);
			assertEquals("PDF", fs.TypeByExtension(Url(new File(dir, "a.pdf"))));

			assertTrue(fs.CreateFolder(Url(dir), "sub"));
			assertTrue(fs.DirectoryExists(Url(new File(dir, "sub"))));
			// The copy lands in sub, which the CreateFolder call above made.
			assertTrue(fs.CopyTheFile(Url(new File(dir, "b.txt")), Url(new File(dir, "sub/c.txt"))));
			assertEquals("hello", new String(Files.readAllBytes(new File(dir, "sub/c.txt").toPath()),
					StandardCharsets.US_ASCII));
			assertTrue(fs.DeleteTheFile(Url(new File(dir, "b.txt"))));
			assertFalse(new File(dir, "b.txt").exists());
			assertFalse(fs.FileExists(Url(new File(dir, "b.txt"))));
			// sub still holds c.txt at this point.
			assertTrue(fs.DeleteFolder(Url(new File(dir, "sub")), true));
			assertFalse(new File(dir, "sub").exists());
		}
		finally
		{
			// Runs even when an assertion fails, so the proxy's connection is always ended.
			fs.CancelConnection();
		}
	}
}
