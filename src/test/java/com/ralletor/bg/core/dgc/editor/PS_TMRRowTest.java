package com.ralletor.bg.core.dgc.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class PS_TMRRowTest
{
	/** A row and a header on screen given new values lay out their new cells without any other call. */
	@Test
	public void rowAndHeaderOnScreenLayOutTheirNewCells() throws Exception
	{
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		PS_TMRRow row = new PS_TMRRow(new ArrayList<>(Arrays.asList("1")), 20, 50);
		PS_TMRHeader header = new PS_TMRHeader(new ArrayList<>(Arrays.asList("a")));
		JFrame frame = new JFrame();
		try
		{
			SwingUtilities.invokeAndWait(() -> {
				frame.add(row);
				frame.add(header, java.awt.BorderLayout.NORTH);
				frame.pack();
				frame.setVisible(true);
			});
			SwingUtilities.invokeAndWait(() -> row.updatePanel(new ArrayList<>(Arrays.asList("1", "2", "3"))));
			// the layout the row asked for runs on the event queue
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals(3, row.getComponentCount());
			assertTrue(row.isValid());
			assertTrue(row.getComponent(2).getWidth() > 0);
			SwingUtilities.invokeAndWait(() -> header.updatePanel(new ArrayList<>(Arrays.asList("a", "b", "c"))));
			SwingUtilities.invokeAndWait(() -> { });
			assertTrue(header.isValid());
			assertTrue(header.getComponent(2).getWidth() > 0);
		}
		finally
		{
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
