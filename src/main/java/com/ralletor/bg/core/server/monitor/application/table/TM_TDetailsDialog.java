/*
 * Shows a details panel for the task selected in a TM_TTable, in a dialog kept once per owner
 * window. showDetailsDialog builds the dialog and registers it in a static map by owner. It then
 * restores any size and position remembered for that owner, shows the current selection and
 * follows later selection changes through a list selection listener. Closing runs through dispose,
 * which saves the geometry back into the static settings map, and through a window listener that
 * removes the selection listener and the map entry.
 */
package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.view.TM_TDetailsGUI;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TM_TDetailsDialog extends JDialog
{
	/**
	 * Mapped to the close action in showDetailsDialog, so menu-shortcut+D closes the dialog while
	 * it has focus.
	 */
	public static final KeyStroke ACCELERATOR_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
	public static final String CLOSE_ACTION_COMMAND = "detailsDialogCloseAction";

	/**
	 * Open dialog per owner window; filled by showDetailsDialog and emptied by WindowClosedHandler
	 * when that dialog closes.
	 */
	private static Hashtable<Window, TM_TDetailsDialog> sDialogs  = new Hashtable<Window, TM_TDetailsDialog>();
	/**
	 * Size and position remembered per owner, so they outlive the disposed dialog and are
	 * reapplied by the next showDetailsDialog for that owner.
	 */
	private static Hashtable<Window, Hashtable<String, Object>> sUserSettings = new Hashtable<Window, Hashtable<String, Object>>();

	private TM_TDetailsGUI iDetailsPanel;
	private TM_TTable iTable;

	private ListSelectionHandler	iListSelectionHandler = new ListSelectionHandler();

	public static TM_TDetailsDialog getDetailsDialog(Window aOwner)
	{
		return sDialogs.get(aOwner);
	}

	public static void showDetailsDialog(TM_TTable aTable, Window aOwner)
	{
		TM_TDetailsDialog dialog = new TM_TDetailsDialog(aTable, aOwner);
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ACCELERATOR_KEY, CLOSE_ACTION_COMMAND);
		sDialogs.put(aOwner, dialog);
		dialog.addWindowListener(new WindowClosedHandler());

		Hashtable<String, Object> settings = sUserSettings.get(aOwner);
		if (settings!=null)
		{
			dialog.setUserSettings(settings);
		}

		dialog.setTask(aTable.getSelectedTask());

		dialog.installListeners();
		// Showing the window while it is not focusable keeps focus in the owner; focusability is
		// restored right after it appears.
		dialog.setFocusableWindowState(false);
		dialog.setVisible(true);
		dialog.setFocusableWindowState(true);
	}

	/**
	 * Prefers the live geometry of an open dialog; otherwise returns what was stored for the
	 * owner, or null if nothing was.
	 */
	public static Hashtable<String, Object> getUserSettings(Window aOwner)
	{
		TM_TDetailsDialog dialog = getDetailsDialog(aOwner);
		if (dialog!=null)
		{
			return dialog.getUserSettings();
		}
		return sUserSettings.get(aOwner);
	}

	/**
	 * A null map clears the stored settings for the owner instead of storing null.
	 */
	public static void setUserSettings(Window aOwner, Hashtable<String, Object> aSettings)
	{
		if (aSettings==null)
		{
			sUserSettings.remove(aOwner);
		}
		else
		{
			sUserSettings.put(aOwner, aSettings);
		}
	}

	public void close()
	{
		// Goes through the normal closing path, so DISPOSE_ON_CLOSE disposes the dialog and
		// WindowClosedHandler cleans up, just as when the user closes the window.
		dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	@Override
	public void dispose()
	{
		// Geometry is saved before the panel and content are freed, so the next dialog for this
		// owner reopens at the same size and place.
		setUserSettings(getOwner(), getUserSettings());
		iDetailsPanel.close();
		BG_TFree.BGFree(getContentPane());
		super.dispose();
	}

	private TM_TDetailsDialog(TM_TTable aTable, Window aOwner)
	{
		super(aOwner);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		iTable = aTable;
		build();
	}

	private void setTask(TM_TTask aTask)
	{
		iDetailsPanel.SetTask(aTask);
	}

	private Hashtable<String, Object> getUserSettings()
	{
		Hashtable<String, Object> ret = new Hashtable<String, Object>();

		Dimension size = getSize();
		ret.put("SizeX", size.width);
		ret.put("SizeY", size.height);

		Point pos = this.getLocation();
		ret.put("PosX", pos.x);
		ret.put("PosY", pos.y);
		return ret;
	}

	/**
	 * Values must be Integers, as getUserSettings writes them; the position is applied only when
	 * both size keys are present as well.
	 */
	private void setUserSettings(Hashtable<String, Object> aSettings)
	{
		if (aSettings.containsKey("SizeX") && aSettings.containsKey("SizeY"))
		{
			int sizeX = (Integer)aSettings.get("SizeX");
			int sizeY = (Integer)aSettings.get("SizeY");

			setSize(new Dimension(sizeX, sizeY));

			if (aSettings.containsKey("PosX") && aSettings.containsKey("PosY"))
			{
				int x = (Integer)aSettings.get("PosX");
				int y = (Integer)aSettings.get("PosY");
				BG_TSwingUtilities.setWindowLocation(this, new Point(x, y));
			}
		}
	}

	private void installListeners()
	{
		iTable.getSelectionModel().addListSelectionListener(iListSelectionHandler);
	}

	private void uninstallListeners()
	{
		iTable.getSelectionModel().removeListSelectionListener(iListSelectionHandler);
	}

	private void build()
	{
		this.setTitle(Loc.translate("monitor.title.details"));

		getRootPane().putClientProperty("Window.style", "small");

		int modifiers = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), CLOSE_ACTION_COMMAND);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, modifiers), CLOSE_ACTION_COMMAND);
		getRootPane().getActionMap().put(CLOSE_ACTION_COMMAND, new DetailsDialogCloseAction());

		iDetailsPanel = new TM_TDetailsGUI(true);
		iDetailsPanel.init(null);

		getContentPane().setLayout(new BorderLayout(5,5));
		getContentPane().add(BorderLayout.CENTER, iDetailsPanel);

		// pack runs first so the top-right placement below can use the real width: on a 1920-pixel
		// screen a 500-pixel dialog lands at x 1420, and Math.max keeps x at 0 when the dialog is
		// wider than the screen.
		this.pack();
		this.setMinimumSize(new Dimension(400, 300));

		// put the window at top right
		setLocation(Math.max(0, this.getToolkit().getScreenSize().width - this.getSize().width), 0);
	}

	private class DetailsDialogCloseAction extends AbstractAction
	{
		@Override
		public void actionPerformed(ActionEvent aEvent)
		{
			close();
		}
	}

	private class ListSelectionHandler implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			// Events sent while the selection is still changing are skipped, so the panel is
			// refreshed once per finished change.
			if (!e.getValueIsAdjusting())
			{
				iDetailsPanel.SetTask(iTable.getSelectedTask());
			}
		}
	}

	/**
	 * Static, so it holds no dialog itself; it acts only when the event source is a
	 * TM_TDetailsDialog.
	 */
	private static class WindowClosedHandler extends WindowAdapter
	{
		@Override
		public void windowClosed(WindowEvent aEvent)
		{
			if (aEvent.getSource() instanceof TM_TDetailsDialog)
			{
				TM_TDetailsDialog dialog = (TM_TDetailsDialog)aEvent.getSource();
				// Detaches from the table's selection model so the closed dialog stops receiving
				// selection updates.
				dialog.uninstallListeners();
				Window owner = dialog.getOwner();
				sDialogs.remove(owner);
			}
		}
	}

}
