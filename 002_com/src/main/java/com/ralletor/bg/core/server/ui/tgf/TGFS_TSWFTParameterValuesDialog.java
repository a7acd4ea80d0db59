/*
 * Keeps at most one workflow parameter values dialog per Frame and shows the values through a
 * TGFS_TSWFTParameterValuesPanel, to which it forwards handlers and refreshes.
 * showSWFTParameterValuesDialog reuses the dialog stored for the frame in a static table or
 * creates, registers and shows a new one, and a window listener removes the entry once the window
 * is closed. The dialog's size and location are written to system properties on dispose and read
 * back in the constructor, so a later dialog in the same JVM opens with the last saved bounds.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public class TGFS_TSWFTParameterValuesDialog extends BG_TOptionDialog {

	// ------------------------------------------------------------------------
	// PUBLIC STATIC METHODS
	// ------------------------------------------------------------------------

	public static TGFS_TSWFTParameterValuesDialog getSWFTParameterValuesDialog(Frame frame) {
		// Null when no dialog is currently registered for this frame.
		return sDialogs.get(frame);
	}

	public static void showSWFTParameterValuesDialog(Frame frame,
			TGFS_TSWFTHandler mainSWFTHandler, String mainWorkflowPath,
			String mainWorkflowName, TGFS_TSWFTHandler swftHandler,
			String workflowPath, String workflowName) {
		TGFS_TSWFTParameterValuesDialog dialog = getSWFTParameterValuesDialog(frame);
		if (dialog == null) {
			dialog = new TGFS_TSWFTParameterValuesDialog(frame);
			// The main handler is set only when the dialog is created; later calls with a
			// different main handler leave it unchanged.
			dialog.setMainSWFTHandler(mainSWFTHandler, mainWorkflowPath, mainWorkflowName);
			dialog.setSWFTHandler(swftHandler, workflowPath, workflowName);
			sDialogs.put(frame, dialog);
			// Remove dialog when closed
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					// windowClosed fires after dispose, which has already saved the bounds;
					// removing the entry makes the next call build a fresh dialog.
					sDialogs.remove(frame);
				}
			});
		} else if (swftHandler != dialog.getSWFTHandler()) {
			// Only handler identity is compared, so the same handler passed with a different
			// workflow path or name does not update the panel.
			dialog.setSWFTHandler(swftHandler, workflowPath, workflowName);
		}

		// An already visible dialog is not shown again, but toFront still raises it in both cases.
		if (!dialog.isVisible())
			dialog.setVisible(true);
		dialog.toFront();
	}

	// ------------------------------------------------------------------------
	// PUBLIC METHODS
	// ------------------------------------------------------------------------

	public void setMainSWFTHandler(TGFS_TSWFTHandler handler, String workflowPath, String workflowName) {
		iMainPanel.setMainSWFTHandler(handler, workflowPath, workflowName);
	}

	public void setSWFTHandler(TGFS_TSWFTHandler handler, String workflowPath, String workflowName) {
		iMainPanel.setSWFTHandler(handler, workflowPath, workflowName);
		iMainPanel.refresh();
	}

	public TGFS_TSWFTHandler getSWFTHandler() {
		return iMainPanel.getSWFTHandler();
	}

	public void refresh() {
		iMainPanel.refresh();
	}

	// ------------------------------------------------------------------------
	// PUBLIC OVERRIDDEM METHODS
	// ------------------------------------------------------------------------

	@Override
	public void dispose() {
		saveSettings();
		super.dispose();
	}

	// ------------------------------------------------------------------------
	// PRIVATE CONSTRUCTORS
	// ------------------------------------------------------------------------

	private TGFS_TSWFTParameterValuesDialog(Frame frame) {
		super(frame);

		setTitle(Loc.translate("tgf.wfp.title.workflowparametervalues"));

		getRootPane().putClientProperty("Window.style", "small");
		// The menu shortcut mask is the platform's usual modifier, so Escape and modifier+W both
		// run defaultCancelAction, which calls cancel().
		int modifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "defaultCancelAction");
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, modifier), "defaultCancelAction");
		getRootPane().getActionMap().put("defaultCancelAction", new DefaultCancelAction());

		iMainPanel = new TGFS_TSWFTParameterValuesPanel();
		setContent(iMainPanel);
		setContentInsets(new Insets(0, 0, 0, 0));
		setOptionPaneInsets(new Insets(0, 0, 0, 0));

		pack();
		// The packed size becomes the minimum, and the dialog is placed at the top right of the
		// screen; with a 1920 wide screen and a 400 wide dialog x is 1520, and a dialog wider than
		// the screen is clamped to x 0.
		setMinimumSize(getSize());
		setLocation(Math.max(0, getToolkit().getScreenSize().width - getSize().width), 0);

		// Runs after the default placement so saved bounds override it.
		loadSettings();
	}

	/**
	 * System properties last only for the running JVM; nothing is written to disk here.
	 */
	private void saveSettings() {
		Dimension size = getSize();
		System.setProperty("pilot.wfpvalues.dialog.width", Integer.toString(size.width));
		System.setProperty("pilot.wfpvalues.dialog.height", Integer.toString(size.height));
		Point location = getLocation();
		System.setProperty("pilot.wfpvalues.dialog.x", Integer.toString(location.x));
		System.setProperty("pilot.wfpvalues.dialog.y", Integer.toString(location.y));
	}

	private void loadSettings() {
		String width = System.getProperty("pilot.wfpvalues.dialog.width");
		String height = System.getProperty("pilot.wfpvalues.dialog.height");
		String x = System.getProperty("pilot.wfpvalues.dialog.x");
		String y = System.getProperty("pilot.wfpvalues.dialog.y");
		// Values are applied only in pairs, so a saved width without a height is ignored;
		// Integer.valueOf throws NumberFormatException if a property holds a non-number.
		if (width != null && height != null) {
			Dimension size = new Dimension(Integer.valueOf(width), Integer.valueOf(height));
			setSize(size);
		}
		if (x != null && y != null) {
			Point location = new Point(Integer.valueOf(x), Integer.valueOf(y));
			setLocation(location);
		}
	}

    private class DefaultCancelAction extends AbstractAction
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            cancel();
        }
    }

	// ------------------------------------------------------------------------
	// ATTRIBUTES
	// ------------------------------------------------------------------------

	private static Hashtable<Frame, TGFS_TSWFTParameterValuesDialog> sDialogs = new Hashtable<Frame, TGFS_TSWFTParameterValuesDialog>();
	private TGFS_TSWFTParameterValuesPanel iMainPanel;

}
