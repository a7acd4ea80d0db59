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

/**
 * The <code>TGFS_TSWFTParametersDialog</code> class implements a dialog to display 
 * parameters of smart workflow templates.  
 * 
 * @see TGFS_TSWFTParametersPanel
 */
public class TGFS_TSWFTParametersDialog extends BG_TOptionDialog
{
	// stores opened dialogs for each frame
	private static Hashtable<Frame, TGFS_TSWFTParametersDialog> sDialogs = new Hashtable<Frame, TGFS_TSWFTParametersDialog>();

	private TGFS_TSWFTParametersPanel iMainPanel;

	/**
	 * This method returns the <code>TGFS_TSWFTParametersDialog</code> for the 
	 * specified <code>Frame</code> or <code>null</code> if this frame does not 
	 * have a opened dialog.
	 * 
	 * @param pFrame the <code>Frame</code> to get the dialog for.
	 * 
	 * @return the <code>TGFS_TSWFTParametersDialog</code> for the specified frame
	 *         or <code>null</code> if this frame does not have a opened dialog.
	 */
	public static TGFS_TSWFTParametersDialog getSWFTParametersDialog(Frame pFrame)
	{
		return (TGFS_TSWFTParametersDialog)sDialogs.get(pFrame);
	}
	
	/**
	 * Shows the <code>TGFS_TSWFTParametersDialog</code> of the specified 
	 * <code>Frame</code>, creating it if the frame does not have one yet.
	 * 
	 * @param pFrame The frame the dialog belongs to.
	 * @param pMainSWFTHandler The smart workflow template handler that is used by the main workflow.
	 * @param pMainWorkflowPath The workflow path to display parameters for in the dialog.
	 * @param pMainWorkflowName The workflow name to display parameters for in the dialog.
	 * @param pSWFTHandler The smart workflow template handler to display parameters for in the dialog.
	 * @param pWorkflowPath The workflow path to display parameters for in the dialog.
	 * @param pWorkflowName The workflow name to display parameters for in the dialog.
	 */
	public static void showSWFTParametersDialog(
			final Frame pFrame,
			TGFS_TSWFTHandler pMainSWFTHandler, String pMainWorkflowPath, String pMainWorkflowName,
			TGFS_TSWFTHandler pSWFTHandler, String pWorkflowPath, String pWorkflowName)
	{
		// At most one dialog exists per frame; an existing one is reused.
		TGFS_TSWFTParametersDialog dialog = getSWFTParametersDialog(pFrame);

		if (dialog == null)
		{
			dialog = new TGFS_TSWFTParametersDialog(pFrame);
			// Set before setSWFTHandler, which refreshes the panel straight away.
			dialog.setMainSWFTHandler(pMainSWFTHandler, pMainWorkflowPath, pMainWorkflowName);
			dialog.setSWFTHandler(pSWFTHandler, pWorkflowPath, pWorkflowName);

			// The entry is dropped in windowClosed, which AWT sends after dispose. A merely hidden
			// dialog stays registered and is shown again below.
			sDialogs.put(pFrame, dialog);

			dialog.addWindowListener(
				new WindowAdapter()
				{
					public void windowClosed(WindowEvent evt)
					{
						// remove in dialog table
						sDialogs.remove(pFrame);
					}
				});
		}
		else if (pSWFTHandler != dialog.getSWFTHandler())
			dialog.setSWFTHandler(pSWFTHandler, pWorkflowPath, pWorkflowName);

		if (!dialog.isVisible())
			dialog.setVisible(true);

		// Also raises a dialog that was already visible.
		dialog.toFront();
	}

	public void setMainSWFTHandler(TGFS_TSWFTHandler pMainHandler, String pMainWorkflowPath, String pMainWorkflowName)
	{
		iMainPanel.setMainSWFTHandler(pMainHandler, pMainWorkflowPath, pMainWorkflowName);
	}

	public void setSWFTHandler(TGFS_TSWFTHandler pHandler, String pWorkflowPath, String pWorkflowName)
	{
		iMainPanel.setSWFTHandler(pHandler, pWorkflowPath, pWorkflowName);
		iMainPanel.refresh();
	}

	public TGFS_TSWFTHandler getSWFTHandler()
	{
		return iMainPanel.getSWFTHandler();
	}

	public void setSWFTContext(TGFS_ISWFTContext pContext)
	{
		iMainPanel.setSWFTContext(pContext);
	}

	public void refresh()
	{
		iMainPanel.refresh();
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.general.BG_TOptionDialog#dispose()
	 */
	public void dispose()
	{
		// Bounds are saved on every dispose. They live in JVM system properties, so they last only
		// for this process and are shared by the dialogs of all frames.
		saveSettings();

		super.dispose();
	}

	/**
	 * Creates a <code>TGFS_TSWFTParametersDialog</code> with the specified 
	 * <code>Frame</code>.
	 * 
	 * @param pFrame The frame the dialog belongs to.
	 */
	private TGFS_TSWFTParametersDialog(Frame pFrame)
	{
		super(pFrame);

		setTitle(Loc.translate("tgf.wfp.title.manageworkflowparameters"));
		getRootPane().putClientProperty("Window.style", "small");

		int menuShortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		// Escape and the platform menu shortcut plus W both cancel the dialog.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "defaultCancelAction");
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, menuShortcut), "defaultCancelAction");
		getRootPane().getActionMap().put("defaultCancelAction", new DefaultCancelAction());

		iMainPanel = new TGFS_TSWFTParametersPanel(this);

		setContent(iMainPanel);
		setContentInsets(new Insets(0,0,0,0));
		setOptionPaneInsets(new Insets(0,0,0,0));
		pack();
		// The packed size becomes the minimum, so the user cannot shrink it below its preferred
		// layout.
		setMinimumSize(getSize());
		// Default placement is the top-right of the screen, clamped to x >= 0. For a 1440-wide
		// screen and a 400-wide dialog, x is 1040. loadSettings overrides this when values were
		// saved.
		setLocation(Math.max(0, getToolkit().getScreenSize().width - getSize().width), 0);

		loadSettings();
	}

	private void saveSettings()
	{
		Dimension d = getSize();
		System.setProperty("pilot.managewfp.dialog.width", Integer.toString(d.width));
		System.setProperty("pilot.managewfp.dialog.height", Integer.toString(d.height));

		Point p = getLocation();
		System.setProperty("pilot.managewfp.dialog.x", Integer.toString(p.x));
		System.setProperty("pilot.managewfp.dialog.y", Integer.toString(p.y));
	}

	private void loadSettings()
	{
		String width = System.getProperty("pilot.managewfp.dialog.width");
		String height = System.getProperty("pilot.managewfp.dialog.height");
		String x = System.getProperty("pilot.managewfp.dialog.x");
		String y = System.getProperty("pilot.managewfp.dialog.y");

		if (width != null && height != null)
		{
			// A non-numeric saved value throws NumberFormatException out of the constructor.
			Dimension d = new Dimension(Integer.valueOf(width).intValue(), Integer.valueOf(height).intValue());
			setSize(d);
		}

		if (x != null && y != null)
		{
			Point p = new Point(Integer.valueOf(x).intValue(), Integer.valueOf(y).intValue());
			setLocation(p);
		}
	}

	/**
	 * This class defines the <code>Action</code> that will get invoked
	 * when the dialog gets cancelled.
	 */
	private class DefaultCancelAction extends AbstractAction
	{
		/**
		 * {@inheritDoc}
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			cancel();
		}
	}
}
