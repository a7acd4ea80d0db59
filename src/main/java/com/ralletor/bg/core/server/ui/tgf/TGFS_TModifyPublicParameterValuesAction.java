package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterHelper;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Action that modifies workflow parameter values of live tickets without saving any data.
 *
 */
class TGFS_TModifyPublicParameterValuesAction extends AbstractAction {
	private final TGFS_TSWFTHandler iHandler;
	private final TGFS_TSimplePanelBuilder iSimplePanelBuilder;
	private final TGFS_TDataInputModel iDataInputModel;
	
	/**
	 * Constructor
	 * @param aHandler             the SWFT handler that connects to live ticket and updates
	 *                             the views correspondingly
	 * @param aProxyProvider       a proxy provider to read ticket input data from
	 * @param aDataInputModel      a data input model that contains the instance whose data is to be
	 *                             modified
	 */
	public TGFS_TModifyPublicParameterValuesAction(TGFS_TSWFTHandler aHandler,
			PL_TProxyProvider aProxyProvider, TGFS_TDataInputModel aDataInputModel) {
		super(Loc.translate("tgf.tit.ModifyPublicParameterValues") + "...");
		this.iHandler = aHandler;
		// Built once and reused on every invocation. Only the inputs are refreshed per call.
		this.iSimplePanelBuilder = createSWFTSimplePanelBuilder(aProxyProvider, aHandler);
		this.iDataInputModel = aDataInputModel;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// refresh the inputs from the current data input model
		BG_TFileInfo[] iInputs = (BG_TFileInfo[])this.iDataInputModel.getData();
		this.iSimplePanelBuilder.setInputs(iInputs);

		Window ancestor = SwingUtilities.getWindowAncestor(this.iHandler.getView());
		
		TGFS_TModifyPublicParameterValuesDialog dialog = 
			new TGFS_TModifyPublicParameterValuesDialog(ancestor, this.iSimplePanelBuilder, this.iHandler);
		
		// show dialog
		dialog.setVisible(true);
		dialog.dispose();
		dialog = null;
	}
	
	/**
	 * Creates a simple panel builder for the SWFT handler
	 * @param aProxyProvider    the proxy provider
	 * @param aSWFTHandler      the SWFT handler
	 * @return  SWFT simple panel builder
	 */
	private static TGFS_TSimplePanelBuilder createSWFTSimplePanelBuilder(
			PL_TProxyProvider aProxyProvider, TGFS_TSWFTHandler aSWFTHandler) {
		// workflow handler
		TGFS_TSimplePanelBuilder swftSimpleBuilder = 
			TGFS_TSimplePanelBuilder.createDefaultBuilder(aProxyProvider);
		
		// set new SWFT helper factory
		AT_ISWFTPPHelperFactory factory = swftSimpleBuilder.getSWFTPPHelperFactory();
		// Wraps the builder's own factory. Live-ticket parameters go to the in-memory BTS nodes,
		// and all other tickets still reach the original factory.
		swftSimpleBuilder.setSWFTPPHelperFactory(new TGFS_TMemorySWFTHelperFactory(factory, aSWFTHandler));
		
		return swftSimpleBuilder;
	}
	
	/**
	 * Custom dialog that is used to display a panel that is similar to the input tab of TTO BGT and
	 * allows to set public parameter values (i.e. workflow parameters). However, no changes are
	 * persisted.
	 *
	 */
	private static class TGFS_TModifyPublicParameterValuesDialog extends BG_TOptionDialog {		  
		private static final Dimension sMinimumSize = new Dimension(400, 300);

		private JPanel iOptionsPanel;
		private ActionListener iActionListener = null;
		private final TGFS_TSWFTHandler iHandler;
		private TGFS_TSimplePanelBuilder iSimplePanelBuilder = null;
		 
		/**
		 * Constructor
		 * @param aParent                      the parent window of this dialog
		 * @param aSimplePanelBuilder          the input panel builder that builds a panel which
		 *                                     looks like the input tab of a ticket
		 * @param aHandler                     the SWFT handler that connects to live ticket and
		 *                                     updates the views correspondingly
		 */
		public TGFS_TModifyPublicParameterValuesDialog(Window aParent, 
									                   TGFS_TSimplePanelBuilder aSimplePanelBuilder,
									                   TGFS_TSWFTHandler aHandler) {
			super(aParent);	
			this.iHandler = aHandler;
			// Order matters. build() creates iOptionsPanel, which setTicket fills. Sizing comes
			// after the content exists, so pack() can measure it.
			init(aSimplePanelBuilder);
			build();

			// initialize with current (live) ticket
			setTicket(this.iHandler.getMain().getOptionsModel().getCurrentTicket());
			
			 setMinimumSize(sMinimumSize);
			 pack();
			 setLocationRelativeTo(null);
			 // Runs after pack(). ensureInitialSize runs last, so on a small screen the 75 percent
			 // cap wins over the minimum size.
			 ensureMinimumSize();
			 ensureInitialSize();
		}
		
		/**
		 * Common init method for constructors
		 * @param aSimplePanelBuilder         the input panel builder that builds a panel which
		 *                                    looks like the input tab of a ticket
		 */
		private void init(TGFS_TSimplePanelBuilder aSimplePanelBuilder) {
			setModal(true);			
			setTitle(Loc.translate("tgf.tit.ModifyPublicParameterValues"));
			this.iSimplePanelBuilder = aSimplePanelBuilder;
		}
		
		private void build() {
			this.iOptionsPanel = new JPanel(new BorderLayout());
			this.iOptionsPanel.setOpaque(false);
			setContent(this.iOptionsPanel);
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);

			this.getYesButton().addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						onOK(evt);
					}
				}
			);

			this.getCancelButton().addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						onCancel();
					}
				}
			);
		}
		
		private void onOK(ActionEvent evt) {
			try {
				// The values are captured before apply so the undoable edit can restore them.
				Map oldValues = this.iSimplePanelBuilder.getValues();
				AT_TTicket ticket = this.iSimplePanelBuilder.apply();
				Map newValues = this.iSimplePanelBuilder.getValues();
				// Hidden only after apply succeeds. If apply throws, the dialog stays open with
				// the error shown.
				setVisible(false);
				
				// An unchanged set of values fires no undoable edit.
				if (!oldValues.equals(newValues)) {
					
					// Applies through the same memory-backed factory, so undo and redo also stay
					// unsaved.
					AbstractUndoableEdit ae = new TGFS_TModifyPublicParameterValuesEdit(
						                        ticket, oldValues, newValues, 
						                        iSimplePanelBuilder.getSWFTPPHelperFactory());
					UndoableEditEvent event = new UndoableEditEvent(this, ae);
					this.iHandler.fireUndoableEditEvent(event);
					// disable updating of inputs of already attached tickets when the ticket is
					// launched
					this.iHandler.setUpdateTicketsBeforeLaunchEnabled(false);
				}
				ActionListener al = this.iActionListener;
				if (al != null) {
					ActionEvent actionEvent = new ActionEvent(this, 
							                                  evt.getID(), 
							                                  evt.getActionCommand());
					
					al.actionPerformed(actionEvent);
				}
				
			}
			catch (Throwable t) {
				// Catches Throwable so any failure is reported to the user instead of reaching the
				// event thread.
				Msg.error(this, 
				          Loc.translate("tgf.error.FailedToApplyPublicParameterValues", t.getMessage()), 
				          t);
			}
		}		
		
		private void onCancel() {
			setVisible(false);
		}		
				
		
		private void setTicket(AT_TTicket aTicket) {
			JPanel iPnl = buildOptionsPanel(aTicket);
			// A null panel means building failed and the error was already reported. The dialog
			// then shows an empty content area.
			if (iPnl != null) {
				iPnl.setOpaque(false);
				iPnl.setBorder(BorderFactory.createEmptyBorder());
				this.iOptionsPanel.add(iPnl, BorderLayout.CENTER);
			}
		}
		
				
		/**
		 * Builds a panel that looks like the input tab of the specified ticket
		 * @param aTicket     the ticket whose lines are processed
		 * @return  a panel that allows to enter user input values
		 */
		private JPanel buildOptionsPanel(AT_TTicket aTicket) {						
			this.iSimplePanelBuilder.setTicket(aTicket);
			
			JPanel iInputPanel = null;
			
			try {
				iInputPanel = this.iSimplePanelBuilder.createPanel();
			} catch (Exception e) {
				Msg.error(this, "Failed to build panel", e);
			}
			
			if (iInputPanel != null) {
				// swft simple builder may need to initialize panel with more information
				this.iSimplePanelBuilder.update();
			}
			return iInputPanel;
		}
		
		private void ensureMinimumSize() {
			Dimension size = getSize();
			// Grows only the short side. For example, 350x500 becomes 400x500.
			if (size.height < sMinimumSize.height || size.width < sMinimumSize.width) {
				setSize(new Dimension(Math.max(size.width, sMinimumSize.width),
						              Math.max(size.height, sMinimumSize.height)));

			}
		}
		
		private void ensureInitialSize() {
			Dimension size = getSize();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// limit initial size to be 75 percent of screen size
			int maxWidth = (int) (0.75 * screenSize.width);
			int maxHeight = (int) (0.75 * screenSize.height);
			if (size.height > maxHeight || size.width > maxWidth) {
				setSize(new Dimension(Math.min(size.width, maxWidth), Math.min(size.height, maxHeight)));
			}
		}		
	}
	
	/**
	 * Undoable edit that can be used to modify parameter values of an existing ticket.
	 *
	 */
	private static class TGFS_TModifyPublicParameterValuesEdit extends AbstractUndoableEdit {
		private final Map<String, Object> iOldValues;
		private final Map<String, Object> iNewValues;
		private final AT_TTicket iTicket;
		private final AT_ISWFTPPHelperFactory iSWFTFactory;
		
		/**
		 * Constructor
		 * @param aTicket        the ticket whose values are changed
		 * @param aOldValues     the old parameter values
		 * @param aNewValues     the new parameter values
		 * @param aSWFTFactory   the SWFT helper factory that is eventually used for the parameter update
		 */
		public TGFS_TModifyPublicParameterValuesEdit(AT_TTicket aTicket, 
				                                     Map<String, Object> aOldValues,
				                                     Map<String, Object> aNewValues,
				                                     AT_ISWFTPPHelperFactory aSWFTFactory) {
			this.iTicket = aTicket;
			this.iOldValues = aOldValues;
			this.iNewValues = aNewValues;
			this.iSWFTFactory = aSWFTFactory;
		}
		
		@Override
		public void redo() throws CannotRedoException {
			// super.redo() throws CannotRedoException when redo is not allowed, so the values are
			// applied only in a valid undo/redo state.
			super.redo();
			
			try {
				AT_TPublicParameterHelper.putParameterValues(this.iTicket,
                        this.iNewValues, this.iSWFTFactory);
			} 
			catch (Exception e) {
				// Failures are only printed. The edit still counts as redone.
				e.printStackTrace();
			}		
		}
		
		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			
			try {
				AT_TPublicParameterHelper.putParameterValues(this.iTicket,
                                                             this.iOldValues, this.iSWFTFactory);
			} 
			catch (Exception e) {
				// Failures are only printed. The edit still counts as undone.
				e.printStackTrace();
			}
		}
		
		@Override
		public String getPresentationName() {
			return Loc.translate("tgf.tit.ModifyPublicParameterValues");
		}		
	}
}
