/*
 * Builds one layout on the event dispatch thread. Its proposal carries a device, plate bounds, a
 * fill rate and a drum size, and it has a 400 by 300 preview. The layout is wrapped in a
 * PL_TMQLayoutStack, and a new list's cell renderer is asked for its component; the test passes
 * when that call throws nothing.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** A layouts list as built, before any dimension format is set, renders a layout cell. */
public class PL_TMQLayoutsListTest
{
	@Test
	public void rendersCellWithoutDimensionFormatSet() throws Exception
	{
		// invokeAndWait rethrows a renderer failure wrapped in InvocationTargetException, which
		// fails the test.
		SwingUtilities.invokeAndWait(() -> {
			Hashtable<String, Object> proposal = new Hashtable<String, Object>();
			proposal.put("Device", "A");
			proposal.put("PlateBoundsWidth", 100.0);
			proposal.put("PlateBoundsHeight", 50.0);
			proposal.put("FillRate", 80.0);
			proposal.put("DrumLength", 400.0);
			proposal.put("DrumHeight", 300.0);
			Hashtable<String, Object> layout = new Hashtable<String, Object>();
			layout.put("Proposal", proposal);
			layout.put("PreviewImage", new SoftReference<ImageIcon>(
					new ImageIcon(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB))));
			PL_TMQLayoutsList list = new PL_TMQLayoutsList();
			list.getCellRenderer().getListCellRendererComponent(list, new PL_TMQLayoutStack(layout), 0, false, false);
		});
	}
}
