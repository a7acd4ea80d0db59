/*
 * Keeps a registry of non-modal task detail dialogs, one slot per pair of owner frame and task
 * unique ID. getDialog only looks a slot up. ShowDialog always builds a new dialog, centres it
 * over the frame, registers it and shows it. A dialog closed by its close button or by the W menu
 * shortcut is disposed, and the windowClosed handler then removes its slot. Callers should
 * therefore try getDialog before ShowDialog.
 */
package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.view.TM_TDetailsGUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class DetailsDialog extends JDialog 
{
	/**
	 * Lists are compared element by element in order, so a freshly built [frame, uniqueID] list
	 * finds the entry stored under an equal list. This holds as long as the ID values compare
	 * equal.
	 */
	private static Hashtable<ArrayList<Object>, DetailsDialog> sDialogs = new Hashtable<ArrayList<Object>, DetailsDialog>();
	private TM_TTask mTask;

	/**
	 * Get a dialog for a task
	 */
	public static DetailsDialog getDialog(Frame frame, Hashtable<Object, Object> task) throws Exception
	{
		TM_TTask bgTask = new TM_TTask(task);
		ArrayList<Object> key = new ArrayList<Object>(2);
		key.add(frame);
		key.add(bgTask.GetUniqueID());
		// Returns null when no dialog is registered for this frame and task.
		return sDialogs.get(key);
	} 

	/**
	 * Show a dialog for a task
	 */
	public static DetailsDialog ShowDialog(Frame frame, Hashtable<Object, Object> task) throws Exception
	{
		DetailsDialog dialog = new DetailsDialog(frame, new TM_TTask(task));
		Point location = frame.getLocation();
		Dimension size = frame.getSize();
		// This centres the dialog on the frame. For example, a frame at x=100 that is 1000 wide,
		// with a 700-wide dialog, gives 100+150=250. A frame at x=0 that is only 500 wide gives
		// -100, which is clamped to 0.
		int x = location.x + (size.width - dialog.getSize().width) / 2;
		if (x < 0) x = 0;
		int y = location.y + (size.height - dialog.getSize().height) / 2;
		if (y < 0) y = 0;
		dialog.setLocation(x, y);
		ArrayList<Object> key = new ArrayList<Object>(2);
		key.add(frame);
		key.add(dialog.mTask.GetUniqueID());
		// An existing entry under the same key is replaced, which is why callers should check
		// getDialog first.
		sDialogs.put(key, dialog);
		dialog.addWindowListener(new WindowClosedHandler());
		dialog.setVisible(true);
		return dialog;
	} 

	/**
	 * HIDE THE CONSTRUCTOR; USE getDialog FIRST TO SEE IF A DIALOG ALREADY EXISTS 
	 * RATHER THAN CREATE A NEW INSTANCE!
	 */
	private DetailsDialog(Frame frame, TM_TTask task) 
	{
		super(frame, false);
		mTask = task;
		this.setTitle(Loc.translate("monitor.title.details"));
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		TM_TDetailsGUI detailsGUI = new TM_TDetailsGUI(true);
		detailsGUI.init(null);
		detailsGUI.SetTask(mTask);
		this.getContentPane().setLayout(new BorderLayout(5, 5));
		this.getContentPane().add(detailsGUI, BorderLayout.CENTER);
		this.setSize(700, 400);
		// The menu shortcut mask is Ctrl on most platforms and Command on the Mac, so the shortcut
		// is Ctrl+W or Command+W while the dialog has focus.
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
		this.getRootPane().getActionMap().put("close", new CloseWindowAction());
	}

	private class CloseWindowAction extends AbstractAction
	{
		/**
		 * CloseWindowAction
		 */
		public void actionPerformed(ActionEvent e) 
		{
			// Sending WINDOW_CLOSING takes the same path as the title-bar close button, so
			// DISPOSE_ON_CLOSE disposes the dialog and windowClosed then unregisters it.
			DetailsDialog.this.dispatchEvent(new WindowEvent(DetailsDialog.this, WindowEvent.WINDOW_CLOSING));
		}
	}

	/**
	 * Window Closed Handler
	 */
	private static class WindowClosedHandler extends WindowAdapter
	{
	    public void windowClosed(WindowEvent e) 
	    {
	    	Object obj = e.getSource();
	    	if (obj instanceof DetailsDialog)
	    	{
	    		DetailsDialog dialog = (DetailsDialog) obj;
				ArrayList<Object> key = new ArrayList<Object>(2);
				// getOwner returns the frame given to the constructor, so this rebuilds the key
				// that ShowDialog stored.
				key.add(dialog.getOwner());
				key.add(dialog.mTask.GetUniqueID());
				sDialogs.remove(key);
	    	}
    	}
	}
}
