package com.ralletor.bg.core.server.ui.GenChooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.stubs.StubProcesses;
import com.ralletor.bg.stubs.fs.FS_TFileServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file chooser (GenChooser) of the client screens, under the look and feel of this machine
 * (Metal), on a share of the file server stand-in: it lists the folder it opens on, and Go Up
 * (changeToParentDirectory) goes to the parent folder and lists that.
 */
public class GenChooserTest
{
	private static StubProcesses sRun;

	@BeforeClass
	public static void start() throws Exception
	{
		// getBGProperties below hands the system properties to the client code, so this icon
		// folder setting reaches it through them.
		System.setProperty("dev.dat.icons", new File(StubProcesses.Root(), "stubs/client/dat/icons").getPath());
		sRun = new StubProcesses(null);
		sRun.StartBGMD().StartServer(FS_TFileServer.sServerName, FS_TFileServer.class.getName());
		Context.setContext(new IContext() {
			private String iHost = StubProcesses.sHost;
			public Properties getBGProperties() { return System.getProperties(); }
			public boolean isApplication() { return true; }
			public boolean isApplet() { return false; }
			public URL getCodeBase() { return null; }
			public URL getDocumentBase() { return null; }
			public String getServerHost() { return iHost; }
			public void setServerHost(String aServerHost) { iHost = aServerHost; }
			public String getParameter(String aName) { return null; }
		});
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (sRun != null)
		{
			sRun.close();
		}
	}

	/** The names the chooser's list shows, once it has loaded them. */
	private static List<String> Shown(JFrame frame, int count) throws Exception
	{
		List<String> names = new ArrayList<>();
		// Retries every 100 ms, at most 100 times, until the list holds count names; after that it
		// returns what it last read, so a wrong list shows in the caller's assertion.
		for (int i = 0; i < 100 && names.size() != count; i++)
		{
			Thread.sleep(100);
			// The list model is read on the event thread; names is cleared first so each pass
			// holds a single reading.
			SwingUtilities.invokeAndWait(() -> {
				names.clear();
				JList<?> list = Find(frame.getContentPane(), JList.class);
				for (int j = 0; j < list.getModel().getSize(); j++)
				{
					names.add(((IResource)list.getModel().getElementAt(j)).getName());
				}
			});
		}
		return names;
	}

	/**
	 * Depth-first: returns the first component of the given type, checking each child before
	 * descending into it, or null if there is none.
	 */
	private static <T> T Find(Container c, Class<T> type)
	{
		for (Component k : c.getComponents())
		{
			if (type.isInstance(k))
			{
				return type.cast(k);
			}
			if (k instanceof Container)
			{
				T t = Find((Container)k, type);
				if (t != null)
				{
					return t;
				}
			}
		}
		return null;
	}

	@Test
	public void listsAFolderAndGoesUp() throws Exception
	{
		Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
		File share = new File(sRun.DataRoot(), "share");
		File jobs = new File(share, "jobs");
		jobs.mkdirs();
		new File(share, "a.pdf").createNewFile();
		new File(jobs, "b.pdf").createNewFile();
		new File(jobs, "c.pdf").createNewFile();
		final BG_TURL shareURL = BG_TURL.LocalToBG_TURL(share.getAbsolutePath());
		final BG_TURL jobsURL = BG_TURL.LocalToBG_TURL(jobs.getAbsolutePath());

		// One root, as the resource managers of the screens add a folder of their own as root.
		final FileResourceMgr mgr = new FileResourceMgr() {
			@Override
			protected void findRoots()
			{
				// The single root is the share folder, so the chooser cannot go above it.
				iRoots = new SortVector(new ResourceCompare(), 1);
				iRoots.addElement(new FileResource("share", shareURL, "ACC"));
			}
		};
		final AtomicReference<GenChooser> chooser = new AtomicReference<>();
		final JFrame frame = new JFrame("chooser");
		SwingUtilities.invokeAndWait(() -> {
			GenChooser gc = new GenChooser(mgr);
			chooser.set(gc);
			// The chooser opens on jobs, a subfolder of the root, so it has a parent to go up to.
			gc.setCurrentDirectory(mgr.getResourceForUrl(jobsURL));
			frame.getContentPane().add(gc);
			frame.pack();
			frame.setVisible(true);
		});
		try
		{
			assertEquals("Metal", UIManager.getLookAndFeel().getID());
			assertTrue(chooser.get().getUI() instanceof WindowsGenChooserUI);
			// jobs holds b.pdf and c.pdf, so two names are awaited.
			assertEquals("[b.pdf, c.pdf]", Shown(frame, 2).toString());

			SwingUtilities.invokeAndWait(() -> chooser.get().changeToParentDirectory());
			assertEquals("share", chooser.get().getCurrentDirectory().getName());
			// share holds the folder jobs and a.pdf; the expected order puts the folder first.
			assertEquals("[jobs, a.pdf]", Shown(frame, 2).toString());
		}
		finally
		{
			// Disposed on the event thread even when an assertion fails.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * Under a look and feel the chooser has no UI of its own for (Nimbus here; the same holds for
	 * GTK, the system look and feel of Linux desktops) it is built with the UI Metal uses.
	 */
	@Test
	public void buildsUnderALookAndFeelWithoutItsOwnUI() throws Exception
	{
		Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
		File share = new File(sRun.DataRoot(), "nimbus");
		share.mkdirs();
		final BG_TURL shareURL = BG_TURL.LocalToBG_TURL(share.getAbsolutePath());
		final FileResourceMgr mgr = new FileResourceMgr() {
			@Override
			protected void findRoots()
			{
				iRoots = new SortVector(new ResourceCompare(), 1);
				iRoots.addElement(new FileResource("nimbus", shareURL, "ACC"));
			}
		};
		final AtomicReference<GenChooser> chooser = new AtomicReference<>();
		// Kept so that the finally block puts it back and later tests run under the former look
		// and feel.
		final LookAndFeel before = UIManager.getLookAndFeel();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
				chooser.set(new GenChooser(mgr));
			}
			catch (Exception e)
			{
				// The Runnable cannot throw checked exceptions; invokeAndWait reports this one as
				// an InvocationTargetException.
				throw new RuntimeException(e);
			}
			finally
			{
				try
				{
					UIManager.setLookAndFeel(before);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});
		// Under Nimbus the chooser still gets the same UI class as under Metal.
		assertTrue(chooser.get().getUI() instanceof WindowsGenChooserUI);
	}
}
