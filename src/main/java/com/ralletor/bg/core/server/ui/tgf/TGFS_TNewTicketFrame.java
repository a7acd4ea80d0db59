/*
 * Builds and runs the window for creating a new ticket. A TGFS_TNewTicketModel owns the actions.
 * The constructor wraps some of those actions in adapters and registers them back, then lays out
 * an outdated-banner, the ticket panel and a button row. Save, Cancel, Escape and the window close
 * button all end in model actions: Cancel and Escape post a window-closing event, which runs the
 * model's "Q" action. BGFree (also reached through dispose) tears everything down, and the frame
 * must not be used afterwards because the model reference is cleared.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TEmptyBorder;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

class TGFS_TNewTicketFrame extends BG_TFrame implements BG_IFreeable {

	static {
		// Runs once at class load, before any constructor, so both databases are added before the
		// constructor calls Loc.translate.
		Loc.addDatabase("tgf");
		Loc.addDatabase("tgc");
	}

	/* ==== #Construction
	 */

	TGFS_TNewTicketFrame(PL_TProxyProvider aProxyProv) {
		// Defaults aNeedsSizing to true; the next constructor then takes shuttle mode from
		// TGFS_TUtl.isShuttleMode().
		this(true, aProxyProv);
	}

	TGFS_TNewTicketFrame(boolean aNeedsSizing, PL_TProxyProvider aProxyProv) {
		this(aNeedsSizing, aProxyProv, TGFS_TUtl.isShuttleMode());
	}

	TGFS_TNewTicketFrame(boolean aNeedsSizing, PL_TProxyProvider aProxyProv, boolean aShuttleMode) {
		super();
		setIconImage(BG_TImageIcon.LoadImageFor("ticket_new_16x16").getImage());
		// Closing is left to WindowClosingHandler, so the window only goes away if the model's "Q"
		// action closes it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setHeightForWidth(true);
		// The model must exist first, because every action below is looked up from it by key.
		iModel = new TGFS_TNewTicketModel(TGFS_TNewTicketModel.sCtxNT, aNeedsSizing, aProxyProv, aShuttleMode);

		final String sCommitAction = "S";
		final Action lCommitAction = iModel.GetAction(sCommitAction);
		// Each commit-type action ("S", "SA", "SC") is wrapped with this frame and registered back
		// with the model under the same action.
		final TGFS_TNewTaskFrame.CommitActionAdapter lCACommit = new TGFS_TNewTaskFrame.CommitActionAdapter(
				lCommitAction, this);
		iModel.RegAction(lCACommit);

		final String sCommitAsAction = "SA";
		final Action lCommitAsAction = iModel.GetAction(sCommitAsAction);
		final TGFS_TNewTaskFrame.CommitActionAdapter lCACommitAs = new TGFS_TNewTaskFrame.CommitActionAdapter(
				lCommitAsAction, this);
		iModel.RegAction(lCACommitAs);

		final String sCommitAcceptAction = "SC";
		final Action lCommitAcceptAction = iModel.GetAction(sCommitAcceptAction);
		final TGFS_TNewTaskFrame.CommitActionAdapter lCACommitAccept = new TGFS_TNewTaskFrame.CommitActionAdapter(
				lCommitAcceptAction, this);
		iModel.RegAction(lCACommitAccept);

		final String sVPlusAction = "+";
		final Action lVPlusAction = iModel.GetAction(sVPlusAction);
		// The "+" and "i" actions are wrapped so that after they run, the window grows to fit any
		// taller content.
		final ResizeActionAdapter lRACVPlus = new ResizeActionAdapter(lVPlusAction, this);
		iModel.RegAction(lRACVPlus);

		final String sInfoAction = "i";
		final Action lVInfoAction = iModel.GetAction(sInfoAction);
		final ResizeActionAdapter lRAVCInfo = new ResizeActionAdapter(lVInfoAction, this);
		iModel.RegAction(lRAVCInfo);

		iMainPanel = new TGFS_TNewTicketPanel(iModel);
		iMainPanel.setBorder(new BG_TEmptyBorder(BG_TOptionDialog.getDefaultContentInsets()));

		iOptionPane = new BG_TOptionPane();
		iOptionPane.setBorder(new BG_TEmptyBorder(BG_TOptionDialog.getDefaultOptionPaneInsets()));

		iOptionPane.getYesButton().setVisible(true);
		iOptionPane.getCancelButton().setVisible(true);
		// The Save button is bound to the "SC" action, not "S". It takes that action's command
		// string here, but its listener is only added after pack().
		final Action lAcceptAction = iModel.GetAction(sCommitAcceptAction);
		iOptionPane.getYesButton().setText(Loc.translate("applications.caption.SAVE"));
		String lActionCmdKey = (String) lAcceptAction.getValue(Action.ACTION_COMMAND_KEY);
		iOptionPane.getYesButton().setActionCommand(lActionCmdKey);

		// help button, not in shuttle mode
		if (!aShuttleMode) {
			// The help button appears only outside shuttle mode, and only if the main model
			// supplies a help action.
			Action lMyHelp = iModel.iMain.getHelpAction();
			if (lMyHelp != null) {
				iOptionPane.getHelpButton().setVisible(true);
				iOptionPane.getHelpButton().addActionListener(lMyHelp);
			}
		}

		final Action lToggleGroupsAction = iMainPanel.getToggleGroupsAction();
		// The button is created even when the action is null, so the later property listener
		// always has a non-null target. It is only added to the button row when the action exists.
		iToggleGroupsButton = new BG_TButton(lToggleGroupsAction);
		if (lToggleGroupsAction != null)
			iOptionPane.addActionButton(iToggleGroupsButton);

		Action lToggleStepsActions = iMainPanel.getToggleStepsAction();
		iToggleStepsButton = new BG_TButton(lToggleStepsActions);
		if (lToggleStepsActions != null)
			iOptionPane.addActionButton(iToggleStepsButton);

		iBanner = new TGFS_TOutdatedBanner();
		// Starts hidden; after setup the banner gets the options and ticket-step models.
		iBanner.setVisible(false);

		Container lCP = getContentPane();
		lCP.setLayout(new BorderLayout());
		lCP.add(iBanner, BorderLayout.PAGE_START);
		lCP.add(iMainPanel, BorderLayout.CENTER);
		lCP.add(iOptionPane, BorderLayout.PAGE_END);

		setJMenuBar(iModel.CreateMenuStructure());

		// Pressing Enter in the window triggers the Save button.
		getRootPane().setDefaultButton(iOptionPane.getYesButton());
		// Kept for DefaultCancelAction, which clicks this button when Escape is pressed.
		iDefaultCancelButton = iOptionPane.getCancelButton();

		setMinimumSize(new Dimension(600, 480));
		pack();
		// Runs after pack(), so the panel's post-initialization sees the frame already laid out.
		iMainPanel.PostInitialization();

		// Set up key bindings
		final KeyStroke lCancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		final String lDefaultCancel = "defaultCancelAction";
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(lCancel, lDefaultCancel);
		getRootPane().getActionMap().put(lDefaultCancel, new DefaultCancelAction());

		// On the macintosh we also have ESC cancel and CMD-. cancel
		if (BG_TSystem.MAC_OS_X) {
			// Uses the platform menu shortcut modifier, so on macOS the menu key plus period maps
			// to the same cancel action as Escape.
			KeyStroke lCancel2 = KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, Toolkit.getDefaultToolkit()
					.getMenuShortcutKeyMask());
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(lCancel2, lDefaultCancel);
		}

		iOptionPane.getYesButton().addActionListener(lAcceptAction);
		iOptionPane.getCancelButton().addActionListener(new CancelButtonHandler());
		addWindowListener(new WindowClosingHandler());
		// Each toggle button is shown or hidden whenever its enabled state changes.
		iToggleStepsButton.addPropertyChangeListener(new ToggleStepsPropertyChangeHandler());
		iToggleGroupsButton.addPropertyChangeListener(new ToggleGroupsPropertyChangeHandler());
		
		// register the widget handlers
		iBanner.setOptionsModel(iModel.iMain.getOptionsModel());
		iBanner.setTicketStepModel(iModel.iMain.getTicketStepModel());

		return;
	}

	/* ==== #Operations
	 */

	public void Set(BG_TJFRef aJobNode, String aContext) {
		// The busy indicator is switched off in finally, so it is cleared even if the model's Set
		// throws.
		BGUtilities.setGlobalBusyOn(getContentPane());
		try {
			iModel.Set(aJobNode, aContext);
		} finally {
			BGUtilities.setGlobalBusyOff(getContentPane());
		}
	}

	public void setVisible(boolean aVisible) {
		super.setVisible(aVisible);
		if (aVisible) {
			// When the frame is shown with no ticket spec yet, the "+" add-in action is run on the
			// model with this frame.
			if (iModel.GetTicSpec() == null) {
				iModel.DosAcWFAddIns("+", this, true);
			}
		}
		return;
	}

	public void setLocationRelativeTo(Component aParent) {
		BG_TSwingUtilities.setWindowLocationRelativeTo(this, aParent);
		return;
	}
	


	@Override
	public void BGFree() {
		iOptionPane.dispose();
		iBanner.dispose();
		if (getJMenuBar() != null)
			BG_TFree.BGFree(getJMenuBar());
		setJMenuBar(null);
		BG_TFree.BGFree(getContentPane());
		iModel.BGFree();
		iMainPanel = null;
		iModel = null;
		super.dispose();
		return;
	}

	public void dispose() {
		// Routes every dispose through BGFree, so generic window cleanup also frees the model.
		BGFree();
	}

	/* ==== #Inquiry
	 */

	void AddPropertyChangeListner(final PropertyChangeListener aListener) {
		iModel.addPropertyChangeListener(aListener);
		return;
	}

	String getTicketSpec() {
		return iModel.GetTicSpec();
	}

	/* ==== #Members
	 */

	private TGFS_TNewTicketModel iModel;
	private TGFS_TNewTicketPanel iMainPanel;
	private BG_TOptionPane iOptionPane;
	private JButton iDefaultCancelButton;
	private JButton iToggleStepsButton;
	private JButton iToggleGroupsButton;
	private TGFS_TOutdatedBanner iBanner;

	private class CancelButtonHandler implements ActionListener {

		/* ==== #Construction
		 */

		CancelButtonHandler() {
			return;
		}

		/* ==== #Operations
		 */

		public void actionPerformed(ActionEvent aEvent) {
			// dispatchEvent delivers the closing event synchronously. Cancel therefore takes
			// exactly the same path as the title-bar close button.
			dispatchEvent(new WindowEvent(TGFS_TNewTicketFrame.this, WindowEvent.WINDOW_CLOSING));
			return;
		}

	}

	private class WindowClosingHandler extends WindowAdapter {

		/* ==== #Construction
		 */

		WindowClosingHandler() {
			return;
		}

		/* ==== #Operations
		 */

		public void windowClosing(WindowEvent aEvent) {
			// Runs the model's "Q" action with the window event's source and id. The action's own
			// command key is used as the command string.
			final Action lQuitAction = iModel.GetAction("Q");
			lQuitAction.actionPerformed(new ActionEvent(aEvent.getSource(), aEvent.getID(),
					(String) lQuitAction.getValue(Action.ACTION_COMMAND_KEY)));
			return;
		}

	}

    private class DefaultCancelAction extends AbstractAction {

		/* ==== #Construction
		 */

		DefaultCancelAction() {
			return;
		}

		/* ==== #Operations
		 */

		public void actionPerformed(ActionEvent aEvent) {
			// Clicks only if the cancel button exists, is enabled and is visible. A hidden or
			// disabled Cancel makes Escape do nothing.
			if (iDefaultCancelButton != null && iDefaultCancelButton.isEnabled()) {
				if (iDefaultCancelButton.isVisible()) {
					// doClick(100) shows the button pressed for 100 ms and fires its listeners.
					// The chain then runs CancelButtonHandler, a window-closing event, and the "Q"
					// action.
					iDefaultCancelButton.doClick(100);
				}
			}
			return;
		}

	}

	private class ToggleStepsPropertyChangeHandler implements PropertyChangeListener {

		/* ==== #Construction
		 */

		ToggleStepsPropertyChangeHandler() {
			return;
		}

		/* ==== #Operations
		 */

		public void propertyChange(PropertyChangeEvent aEvent) {
			final String lPropName = aEvent.getPropertyName();
			// A JButton bound to an action fires "enabled" when the action's enabled state
			// changes. This keeps the button visible only while its action is usable.
			if ("enabled".equals(lPropName)) {
				final boolean lNewEnabled = ((Boolean) aEvent.getNewValue()).booleanValue();
				iToggleStepsButton.setVisible(lNewEnabled);
			}
			return;
		}

	}

	private class ToggleGroupsPropertyChangeHandler implements PropertyChangeListener {

		/* ==== #Construction
		 */

		ToggleGroupsPropertyChangeHandler() {
			return;
		}

		/* ==== #Operations
		 */

		public void propertyChange(PropertyChangeEvent aEvent) {
			final String lPropName = aEvent.getPropertyName();
			if ("enabled".equals(lPropName)) {
				final boolean lNewEnabled = ((Boolean) aEvent.getNewValue()).booleanValue();
				iToggleGroupsButton.setVisible(lNewEnabled);
			}
			return;
		}

	}

	/**
	 * An Action that forwards every call to a delegate. The one addition is that actionPerformed
	 * resizes the given window after the delegate has run.
	 */
	static class ResizeActionAdapter implements Action {

		public ResizeActionAdapter(Action aDelegate, Window aWindow) {
			this.mDelegate = aDelegate;
			this.mWindow = aWindow;
			return;
		}

		/* ==== #Operations
		 */

		public void actionPerformed(java.awt.event.ActionEvent aEvent) {
			mDelegate.actionPerformed(aEvent);
			// The resize comes after the delegate, so it measures the preferred size with whatever
			// content the action added.
			resize();
			return;
		}

		/* ==== #Inquiry
		 */

		public Object getValue(String aKey) {
			return mDelegate.getValue(aKey);
		}

		/* ==== #Manipulation
		 */

		public void putValue(String aKey, Object aValue) {
			mDelegate.putValue(aKey, aValue);
			return;
		}

		public void setEnabled(boolean aEnabled) {
			mDelegate.setEnabled(aEnabled);
			return;
		}

		public boolean isEnabled() {
			return mDelegate.isEnabled();
		}

		public void addPropertyChangeListener(java.beans.PropertyChangeListener aListener) {
			mDelegate.addPropertyChangeListener(aListener);
			return;
		}

		public void removePropertyChangeListener(java.beans.PropertyChangeListener aListener) {
			mDelegate.removePropertyChangeListener(aListener);
			return;
		}

		/* ==== #Helpers
		 */

		// grows the window height to its preferred height, never shrinks it
		private void resize() {
			final Dimension lPPreferredSize = mWindow.getPreferredSize();
			final Dimension lSize = mWindow.getSize();
			// For example, with preferred height 700 and current size 800x520, the window becomes
			// 800x700. With preferred height 400 it stays at 520. The width is never changed.
			if (lPPreferredSize.height > lSize.height) {
				mWindow.setSize(lSize.width, lPPreferredSize.height);
			}
			return;
		}

		private Action mDelegate;
		private Window mWindow;

	}

}
