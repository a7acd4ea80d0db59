/*
 * Checks that building a PS_TDocument on a new, empty PSC_TCurveSet leaves its first content
 * component, a PS_ManageCurveSetsPanel, with no children, and that at least one modal dialog
 * appears along the way. A daemon thread polls the open windows every 100 ms and disposes each
 * showing modal dialog on the event queue, so the construction can return instead of waiting for a
 * click.
 */
package com.ralletor.bg.core.dgc.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class PS_ManageCurveSetsPanelTest
{
	/**
	 * A curve set whose strategy cannot be read (the stand-in library has none) gives an error
	 * message from the panel, which stays empty, and one from its document.
	 */
	@Test
	public void staysEmptyAfterAnErrorOnTheStrategy() throws Exception
	{
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		File root = Files.createTempDirectory("ps_panel").toFile();
		new File(root, "bg_data_dgc_v010/refdgc").mkdirs();
		// Both properties point at the fresh temporary folder, with bg_data_dgc_v010/refdgc
		// already made, before the window and document are built.
		System.setProperty("DATAROOT", root.getPath());
		System.setProperty("user.home", root.getPath());
		// plays the user who closes the messages
		AtomicInteger closed = new AtomicInteger();
		Thread closer = new Thread(() -> {
			while (true)
			{
				for (Window w : Window.getWindows())
				{
					if (w.isShowing() && w instanceof Dialog && ((Dialog)w).isModal())
					{
						closed.incrementAndGet();
						// Disposing on the event thread ends the modal show, so the blocked caller
						// goes on.
						SwingUtilities.invokeLater(w::dispose);
					}
				}
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		});
		closer.setDaemon(true);
		closer.start();
		try
		{
			ICPro_TApplWindow window = new ICPro_TApplWindow(new ICPro_TFeaturesManager(0x100, false));
			PS_TDocument document = new PS_TDocument(new PSC_TCurveSet(), window);
			assertEquals(0, ((PS_ManageCurveSetsPanel)document.getContentPane().getComponent(0)).getComponentCount());
		}
		finally
		{
			// Stops the closer: an interrupt during sleep returns at once, and one arriving
			// mid-scan makes the next sleep throw.
			closer.interrupt();
		}
		// A dialog still showing on two polls is counted twice, so this checks only that one
		// appeared, not how many.
		assertTrue(closed.get() > 0);
	}
}
