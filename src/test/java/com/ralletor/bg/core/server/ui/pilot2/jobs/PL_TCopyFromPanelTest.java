package com.ralletor.bg.core.server.ui.pilot2.jobs;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Copy-from panel with the delete-original option: the original may only be deleted while files
 * and folders are both copied.
 */
public class PL_TCopyFromPanelTest
{
	@Test
	public void reEnablingKeepsDeleteOriginalOffWithoutFiles() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				PL_TCopyFromPanel panel = new PL_TCopyFromPanel(true);
				// Files is unchecked, so delete-original starts disabled.
				panel.setEnabled(false);
				panel.setEnabled(true);
				Field f = PL_TCopyFromPanel.class.getDeclaredField("iCBDelOriginal");
				f.setAccessible(true);
				JCheckBox delOriginal = (JCheckBox) f.get(panel);
				assertFalse(delOriginal.isEnabled());
				// What the user could then tick must not reach the copy.
				delOriginal.setSelected(true);
				assertFalse(panel.GetDeleteOriginal());
			}
			catch (ReflectiveOperationException e)
			{
				throw new RuntimeException(e);
			}
		});
	}
}
