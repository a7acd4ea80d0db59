package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TPullDownButton;
import com.ralletor.bg.core.server.ui.general.BG_TSaveChangesAlertDialog;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The dialog to create or modify a ticket during the workflow editing session.
 */
public class TGFS_TSWFTTicketDialog extends BG_TOptionDialog {
	
	/** Define the mode of dialog */
	public enum Mode { EDIT_COPIED_TICKET, EDIT_REFERENCED_TICKET; }
	
	static {
		// Both localization databases are loaded once, when the class loads. A failure is printed
		// and swallowed, so the dialog can still be built, but translations from that database are
		// not loaded.
		try {
			Loc.addDatabase("tgf");
			Loc.addDatabase("tgc");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private TGFS_TNewTicketModel iModel;
	private TicketOptionsPanel iMainPanel;
	private TGFS_TOutdatedBanner iBanner;
	
	private JButton iSaveAsButton;
	
	private Mode iMode = Mode.EDIT_COPIED_TICKET;
	
	private boolean iSaveAsCopy;
	
	/**
	 * Create the Ticket dialog.
	 * 
	 * @param iOwner the owner of the dialog.
	 * @param iSWFTProxyProvider Proxy provider.
	 * @param iSWFTModel WorkflowModel.
	 * @param iViewOptionsModel View options model.
	 */
	public TGFS_TSWFTTicketDialog(Window iOwner, PL_TProxyProvider iSWFTProxyProvider, TGF_TAbstractOptionsModel iSWFTModel, TGFS_TViewOptionsModel iViewOptionsModel) {
		// Shuttle mode decides whether edit-form step tickets are displayed.
		this(iOwner, iSWFTProxyProvider, iSWFTModel, iViewOptionsModel, TGFS_TUtl.isShuttleMode());
	}
	
	/**
	 * Create the Ticket dialog.
	 * 
	 * @param iOwner the owner of the dialog.
	 * @param iSWFTProxyProvider Proxy provider.
	 * @param iSWFTModel WorkflowModel.
	 * @param iViewOptionsModel View options model.
	 * @param iDisplayEditFormStepTickets Whether or not to display the editform step tickets.
	 */
	public TGFS_TSWFTTicketDialog(Window iOwner, PL_TProxyProvider iSWFTProxyProvider, TGF_TAbstractOptionsModel iSWFTModel, TGFS_TViewOptionsModel iViewOptionsModel,  boolean iDisplayEditFormStepTickets) {
		super(iOwner);
		build(TGFS_TNewTicketModel.sCtxHF, iSWFTProxyProvider, iSWFTModel, iViewOptionsModel, iDisplayEditFormStepTickets);
	}

	/**
	 * Create the Ticket dialog.
	 * @deprecated use new Constructors.
	 * @param iOwner the owner of the dialog.
	 * @param iContext the context in which it is to be shown.
	 */
	@Deprecated
	public TGFS_TSWFTTicketDialog(final Window iOwner, Byte iContext) {
		// Always throws, so no instance can be built through this signature.
		throw new UnsupportedOperationException("Deprecated: use new Constructors");
	}
	
	/**
	 * Create the Ticket dialog.
	 * @deprecated has been deprecated.
	 * @param iContext the context in which it is to be shown.
	 * @param iSWFTProxyProvider Proxy provider.
	 */
	@Deprecated
	public TGFS_TSWFTTicketDialog(Byte iContext, PL_TProxyProvider iSWFTProxyProvider, TGF_TAbstractOptionsModel iSWFTModel, TGFS_TViewOptionsModel iViewOptionsModel) {
		// Unlike the other working constructor, this one passes no owner and uses the given
		// context instead of sCtxHF.
		build(iContext, iSWFTProxyProvider, iSWFTModel, iViewOptionsModel, TGFS_TUtl.isShuttleMode());
	}
	
	/**
	 * Make visible, and add the ticket specification.
	 */
	@Override
	public void setVisible(boolean iKey) {
		// The specification is added only when a hidden dialog is shown and the model has no
		// ticket spec yet. Hiding, or showing an already visible dialog, never starts a worker.
		boolean lComputeSpec = iKey && !isVisible() && iModel.GetTicSpec() == null;
		if (lComputeSpec) {
			Thread th = new Thread(new AddTicketWorker(false));// first thread will yield to the GUI-thread to come
			// A daemon thread, so a pending worker never keeps the JVM alive.
			th.setDaemon(true);
			th.start();
		}
		super.setVisible(iKey);
	}
	
	public void SetFileTypes(String iSupportedFileTypes[]) {
		iModel.SetFileTypes(iSupportedFileTypes);
	}
	
	public void Set(BG_TJFRef iJF, AT_TTicket iTicket, String iTicPath, BG_TFileInfo iFIs[]) {
		// The finally block turns the busy indicator off even when the model's set call throws.
		BGUtilities.setGlobalBusyOn(getContentPane());
		try {
			iModel.set(iJF, iTicket, iTicPath, iFIs);
		}
		finally {
			BGUtilities.setGlobalBusyOff(getContentPane());
		}
	}
	
	public AT_TTicket GetResult() {
		return iModel.GetResult();
	}
	
	/**
	 * Setup the mode of the dialog.
	 * 
	 * @param iMode Mode of editing tickets.
	 */
	public void setMode (Mode iMode) {
		this.iMode = iMode;
	}
	
	/**
	 * Retrieve the mode the dialog is currently in.
	 * 
	 * @return the mode the dialog is currently in.
	 */
	public Mode getMode() {
		return this.iMode;
	}
	
	/**
	 * If the ticket is saved as a new ticket.
	 * @return <code>true</code> if the referenced ticket dialog is save as a copy. <code>true</code> outside the referenced ticket mode.
	 */
	public boolean isSaveAsCopy() {

		// Outside referenced mode this is always true. In referenced mode it holds what the last
		// yes() decided, and it is false before any yes().
		if (Mode.EDIT_REFERENCED_TICKET.equals(iMode)) {
			return iSaveAsCopy;
		}
		return true;
	}
	
	/**
	 * Can set if the ticket editor supports JP or not.
	 * @param iSupported whether job parameters are supported
	 */
	public void setJobParamsSupported(final boolean iSupported) {
		iModel.iMain.getTicketJPModel().SetJPSupported(iSupported);
	}
	
	/**
	 * Can set a creator that can create the parameter properties, given a parameter Id.
	 * @param iParameterCreator the parameter creator
	 */
	void setWorkflowParameterCreator(final TGFS_IWorkflowParameterCreator iParameterCreator) {
		iModel.iMain.getSWFTModel().setWorkflowParameterCreator(iParameterCreator);
		iModel.iMain.GetOutputParameterMappingAction().setWorkflowParameterCreator(iParameterCreator);
	}
	
	@Override
	public void yes() {
		// Commits pending edits in the window before the model's ticket spec and current ticket
		// are read.
		BGUtilities.commitWindow(this);
		BG_TOptionPane.Option lOption = BG_TOptionPane.Option.YES;
		
		if (Mode.EDIT_REFERENCED_TICKET.equals(iMode)) {
			String lTicket = iModel.GetTicSpec();
			String lJobFolder = null;
			if (lTicket != null) {
				lJobFolder = TGFS_TTicket.JobFolderFromTicketName(lTicket);
			}
			
			// check if we have the rights to be here
			if (!BG_TPerm.UAR("tgf.manage")) {
				if (lJobFolder == null) {
					BG_EUARException.Msg(this,
							new BG_EUARException("tgf.manage"));
					return;
				}
				else {
					if (!BG_TPerm.UAR("tgf.manage.job")) {
						BG_EUARException.Msg(this,
								new BG_EUARException("tgf.manage.job"));
						return;
					}
				}
			}
						
			// Reset before asking, so a NO or cancel answer leaves the ticket saved in place
			// rather than as a copy.
			iSaveAsCopy = false;
			
			AT_TTicket lCurTicket =iModel.iMain.getOptionsModel().getCurrentTicket();
			boolean isDefaultTicketName = TGFS_TTicket.IsDefaultTicketName(lCurTicket.Name());
			boolean isLocked = lCurTicket.Locked();
									
			// Only a named, unlocked ticket may be altered in place. A default-named or locked
			// ticket gets a dialog whose YES button saves as a copy.
			boolean lHandled = !isDefaultTicketName && !isLocked;
			
			if (!lHandled) {
				BG_TSaveChangesAlertDialog lSaveDlg = new BG_TSaveChangesAlertDialog(this);
				lSaveDlg.setTitle(Loc.translate("bswfedit.dlg.alterreftic.tit"));
				lSaveDlg.setMessage(Loc.translate("tgf.bswfedit.dlg.alterdefref.message"));
				lSaveDlg.setInfo(isLocked ? Loc.translate("tgf.bswfedit.dlg.alterlockedref.info")
						: Loc.translate("tgf.bswfedit.dlg.alterdefref.info"));
				lSaveDlg.getYesButton().setText(Loc.translate("bswfedit.btn.sac"));
				lSaveDlg.pack();
				lSaveDlg.setLocationRelativeTo(null);
				lSaveDlg.setVisible(true);
				
				lOption = lSaveDlg.getOption();
				if (BG_TOptionPane.Option.YES.equals(lOption)) {
					iSaveAsCopy = true;
				}
			} 
			else {
				// For an alterable ticket, the checkbox lets the user choose a copy. Its state
				// counts only when the answer is YES.
				JCheckBox lCheckbox = new JCheckBox(Loc
						.translate("bswfedit.dlg.alterreftic.checkbox"));
				lCheckbox.setBorder(BorderFactory.createEmptyBorder());
			
				BG_TSaveChangesAlertDialog lSaveDlg = new BG_TSaveChangesAlertDialog(this);
				lSaveDlg.setTitle(Loc.translate("bswfedit.dlg.alterreftic.tit"));
				lSaveDlg.setMessage(Loc.translate("bswfedit.dlg.alterreftic.message"));
				lSaveDlg.setInfo(Loc.translate("bswfedit.dlg.alterreftic.info"));
				lSaveDlg.setOptionalContent(lCheckbox);
				lSaveDlg.pack();
				lSaveDlg.setLocationRelativeTo(null);
				lSaveDlg.setVisible(true);
				
				lOption = lSaveDlg.getOption();
				if (BG_TOptionPane.Option.YES.equals(lOption)) {
					iSaveAsCopy = lCheckbox.isSelected();
				}
			}
		}
				
		// Outside referenced mode lOption is still YES, so the save action always runs there.
		if (BG_TOptionPane.Option.YES.equals(lOption)) {
			Action lAction = iModel.GetAction("SC");
			lAction.actionPerformed(new ActionEvent(getYesButton(), ActionEvent.ACTION_PERFORMED, (String) lAction
					.getValue(Action.ACTION_COMMAND_KEY)));
			// is the Dialog hasn't been put inVisible then do it now!
			if (!isVisible()) {
				super.yes();
			}
		}
		else if (BG_TOptionPane.Option.NO.equals(lOption)) {
			//cancel only if the answer was no, not if it was cancelled
			cancel();
		}
	}
	
	@Override
	public void cancel() {
		// The model's quit action runs before the dialog itself is cancelled.
		Action quitAction = iModel.GetAction("QD");
		quitAction.actionPerformed(new ActionEvent(getCancelButton(), ActionEvent.ACTION_PERFORMED,
				(String) quitAction.getValue(Action.ACTION_COMMAND_KEY)));
		super.cancel();
	}
	
	@Override
	public void dispose() {
		// BGFree nulls the model, so methods that use iModel must not be called after dispose.
		super.dispose();
		BGFree();
	}
	
	void AddPropertyChangeListner(PropertyChangeListener iListener) {
		iModel.addPropertyChangeListener(iListener);
	}
	
	/**
	 * Construct the Dialog
	 */
	private void build(Byte iCtx, PL_TProxyProvider iSWFTProxyProvider, TGF_TAbstractOptionsModel iSWFTModel, TGFS_TViewOptionsModel iViewOptionsModel, boolean iDisplayEditFormStepTickets) {
		
		setHeightForWidth(true);
		
		// The model.
		iModel = new TGFS_TNewTicketModel(iCtx, true, iSWFTProxyProvider, iDisplayEditFormStepTickets);

		iModel.setSWFTModel(iSWFTModel);
		iModel.setViewOptionsModel(iViewOptionsModel);
		
		
		// The panel that we use
		iMainPanel = new TicketOptionsPanel(iModel);
		
		iBanner = new TGFS_TOutdatedBanner();
		iBanner.setVisible(false);
				
		// The default content insets are read before being zeroed and are reapplied as a border
		// around the main panel only. This lets the banner span the full dialog width.
		Insets lContentInsets = getContentInsets();
		
		setContentInsets(new Insets(0, 0, 0, 0));
				
		// This panel holds/spaces the iMainPanel, via a BorderLayout so that its BG_TOptionDialog-spaced from outside...
		final JPanel lMainPanelParent = new JPanel(new BorderLayout());
		lMainPanelParent.setOpaque(false);
		lMainPanelParent.setBorder(new EmptyBorder(lContentInsets));
		lMainPanelParent.add(iMainPanel, BorderLayout.CENTER);
		
		final JPanel lMainContentPanel = new JPanel(new BorderLayout());
		lMainContentPanel.setOpaque(false);
		lMainContentPanel.add(iBanner, BorderLayout.PAGE_START);
		lMainContentPanel.add(lMainPanelParent, BorderLayout.CENTER);
		setContent(lMainContentPanel);
								
		Action lAction = iModel.iMain.getHelpAction();
		
		// The help button is shown only when the model provides a help action.
		if (lAction != null) {
			getHelpButton().setVisible(true);
			getHelpButton().addActionListener(lAction);
		}
		
		iSaveAsButton = new BG_TButton( iModel.GetAction("SA"));
		addActionButton(iSaveAsButton);
		
		BG_TPullDownButton aPullDownButton = new BG_TPullDownButton(Loc.translate("tgf.men.Adv"));
		aPullDownButton.setPullDownMenu(new TicketActionsMenu());
		addActionButton(aPullDownButton);
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		
		setMinimumSize(new Dimension(600, 480));
		
		pack();
		
		// Runs after pack(). Keep this order when rearranging the construction.
		iMainPanel.PostInitialization();
				
		addWindowListener(new WindowHandler());
		
		// The banner is given its models last, after the panels and window listener exist.
		iBanner.setOptionsModel(iModel.iMain.getOptionsModel());
		iBanner.setTicketStepModel(iModel.iMain.getTicketStepModel());
	}

	/**
	 * Free all.
	 */
	private void BGFree() {
		iBanner.dispose();
		BG_TFree.BGFree(getContentPane());
		// The model may already be null. iBanner is used without a check, so this runs at most
		// once safely per built dialog.
		if (iModel != null) {
			iModel.BGFree();
		}
		iMainPanel=null;
		iModel = null;
	}

	/**
	 * Pulldown menu to add the actions
	 */
	private class TicketActionsMenu extends JPopupMenu {

		public TicketActionsMenu() {
			addPopupMenuListener(new PopupMenuHandler());
		}

		/**
		 * PopupMenuHandler, it dynamically fills the menu.
		 */
		private class PopupMenuHandler implements PopupMenuListener {

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {// noop
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {// noop
			}
			
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// The menu is rebuilt on every opening. removeAll keeps items from accumulating,
				// and the enabled state of the output mapping reflects the current parameters.
				removeAll();
				// The notification rules item and its separator are added only when GetLicense()
				// is not 1.
				if(TGFS_TNotificationModel.GetLicense()!=1) {
					final JMenuItem lItem = add(iModel.iMain.GetNotificationListener());
					lItem.setText(Loc.translate("tgf.bswfedit.notifrules") + "...");
					lItem.setIcon(null);
					addSeparator();
				}
				
				add(iModel.iMain.GetPublicParametersAction());
				final TGFS_TOutputParameterMappingAction lValidation = iModel.iMain.GetOutputParameterMappingAction();
				// The output parameter mapping is enabled only when output parameters exist.
				lValidation.setEnabled(lValidation.hasOutputParameters());
				add(lValidation);
			}
		}// end of PopupMenuHandler

	}// EOCLASS TicketActionsMenu

	/**
	 * An async worker to add the ticket specification.
	 */
	private class AddTicketWorker implements Runnable {
		private boolean iAsync;

		public AddTicketWorker(boolean iAsync) {
			this.iAsync = iAsync;
		}

		@Override
		public void run() {
			// First pass (not async): yield on the background thread, then queue a second worker
			// on the event thread. The second pass does the model work there, after events already
			// queued, such as those from showing the dialog.
			if (iAsync) {
				iModel.DosAcWFAddIns("+", TGFS_TSWFTTicketDialog.this, false);
			} else {
				Thread.yield();
				// SwingUtilities.invokeLater ensures the events previously put in the AWT-event-queue will have been executed
				SwingUtilities.invokeLater(new AddTicketWorker(true));
			}
		}
	}// EOC AddTicketWorker
	
	
	private class WindowHandler extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent iEvent) {
			// focus on the okButton, not on the first-focusable component
			getRootPane().getDefaultButton().requestFocusInWindow();
		}
	}//EOC WindowHandler
	
	private static class TicketOptionsPanel extends JPanel implements PropertyChangeListener,BG_IFreeable {
		// The model
		private TGFS_TNewTicketModel iModel;
		private TGFS_TTicketOptionsPanel2 iOptionsPanel;

		/**
		 * Simple constructor
		 */
		public TicketOptionsPanel(TGFS_TNewTicketModel iModel) {
			this.iModel = iModel;
			this.iModel.addPropertyChangeListener(this);
			// The value 3 is passed as given.
			iOptionsPanel = new TGFS_TTicketOptionsPanel2(this.iModel.iMain, (byte) 3);
			iOptionsPanel.setBorder(null);
			setLayout(new BorderLayout());
			add(iOptionsPanel, BorderLayout.CENTER);
		}
		

		/**
		 * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
		 */
		@Override
		public void BGFree() {
			// After the first call iModel is null, so later calls only re-null the fields.
			if (iModel != null)
				iModel.removePropertyChangeListener(this);
			iModel = null;
			iOptionsPanel = null;
		}


		/**
		 * @see TGFS_TTicketOptionsPanel2#PostInitialization()
		 */
		void PostInitialization() {
			iOptionsPanel.PostInitialization();
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent iEvent) {
		}

		

	}//EOC TicketOptionsPanel
	
}
