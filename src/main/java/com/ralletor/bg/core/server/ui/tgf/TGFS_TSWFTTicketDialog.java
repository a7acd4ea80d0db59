/*
 * Swing option dialog for editing a ticket, backed by a TGFS_TNewTicketModel that holds the ticket
 * data and the named actions the buttons run. build() creates the model and lays out an
 * outdated-ticket banner above the options panel, then adds a save-as button, an advanced
 * pull-down menu, help, yes and cancel. When first shown without a ticket spec, setVisible()
 * starts a worker that hops from a daemon thread back onto the event thread to run the model's
 * add-in call. yes() runs the model's "SC" action after, in referenced mode, checking permissions
 * and asking whether to save as a copy; cancel() runs "QD"; dispose() releases the model and
 * panels.
 */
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
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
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

public class TGFS_TSWFTTicketDialog extends BG_TOptionDialog
{
	/**
	 * Registers the "tgf" and "tgc" localization databases once, when the class loads, before any
	 * Loc.translate call below; a failure is only printed, so class loading continues.
	 */
	static 
	{
		try 
		{
			Loc.addDatabase("tgf");
			Loc.addDatabase("tgc");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	/**
	 * Takes the shuttle-mode flag from TGFS_TUtl.isShuttleMode() and otherwise behaves like the
	 * five-argument constructor.
	 */
	public TGFS_TSWFTTicketDialog(Window window, PL_TProxyProvider pProxyProvider, TGF_TAbstractOptionsModel jpModel, TGFS_TViewOptionsModel viewOptionsModel)
	{
		this(window, pProxyProvider, jpModel, viewOptionsModel, TGFS_TUtl.isShuttleMode());
	}
	/**
	 * Always builds in the sCtxHF ticket context; the shuttleMode flag is handed to build(), which
	 * passes it on to the model's constructor.
	 */
	public TGFS_TSWFTTicketDialog(Window window, PL_TProxyProvider pProxyProvider, TGF_TAbstractOptionsModel jpModel, TGFS_TViewOptionsModel viewOptionsModel, boolean shuttleMode)
	{
		super(window);
		build(TGFS_TNewTicketModel.sCtxHF, pProxyProvider, jpModel, viewOptionsModel, shuttleMode);
	}
	
	/**
	 * Throws on every call; one of the window-based constructors has to be used instead.
	 */
	@Deprecated
	public TGFS_TSWFTTicketDialog(Window window, Byte ticketCtx)
	{
		throw new UnsupportedOperationException("Deprecated: use new Constructors");
	}
	/**
	 * Takes no owner window and relies on the parent's no-argument constructor; unlike the other
	 * constructors, the caller chooses the ticket context.
	 */
	@Deprecated
	public TGFS_TSWFTTicketDialog(Byte ticketCtx, PL_TProxyProvider pProxyProvider, TGF_TAbstractOptionsModel jpModel, TGFS_TViewOptionsModel viewOptionsModel)
    {
		build(ticketCtx, pProxyProvider, jpModel, viewOptionsModel, TGFS_TUtl.isShuttleMode());
    }
	
    @Override
	public void setVisible(boolean cv)
    {
        // Acts only on the hidden-to-visible transition and only while the model has no ticket
        // spec; calling it again while the dialog is visible starts nothing.
        if (cv && !this.isVisible())
        {
            if (iModel.GetTicSpec() == null)
            {
                Thread t = new Thread(new AddTicketWorker(false));
                // Daemon, so this short helper thread never keeps the JVM alive.
                t.setDaemon(true);
                t.start();
            }
        }
        // The worker is started before the parent shows the dialog, so its event-thread task is
        // queued while the dialog opens.
        super.setVisible(cv);
    }

    public void SetFileTypes(String aFTypes[])
    {
        iModel.SetFileTypes(aFTypes);
    }

    public void Set(final BG_TJFRef aJobRef, final AT_TTicket aTic, final String aTicSp, final BG_TFileInfo[] aFiles)
    {
        // The busy indicator wraps model.set, and the finally block clears it even when set
        // throws.
        BGUtilities.setGlobalBusyOn(getContentPane());

        try { iModel.set(aJobRef, aTic, aTicSp, aFiles); }
        finally { BGUtilities.setGlobalBusyOff(getContentPane()); }
    }
   
    public AT_TTicket GetResult()
    {
        return iModel.GetResult();
    }
    
    public enum Mode
    {
    	EDIT_COPIED_TICKET,
    	EDIT_REFERENCED_TICKET
    }
    
    public void setMode(Mode pMode)
    {
    	iMode = pMode;
    }
    public Mode getMode()
    {
    	return iMode;
    }
    /**
     * In copied mode a save always produces a copy; in referenced mode the answer is the flag last
     * set by yes().
     */
    public boolean isSaveAsCopy()
    {
    	if (Mode.EDIT_REFERENCED_TICKET.equals(iMode))
    	{
    		return iSaveAsCopy;
    	}
    	else // copied ticket.
    	{
    		return true;
    	}
    }
    public void setJobParamsSupported(boolean pSupported)
    {
    	iModel.iMain.getTicketJPModel().SetJPSupported(pSupported);
    }
    
    /**
     * Hands the same creator to both the SWFT model and the output parameter mapping action, so
     * both use it.
     */
    void setWorkflowParameterCreator(TGFS_IWorkflowParameterCreator pCreator)
    {
    	iModel.iMain.getSWFTModel().setWorkflowParameterCreator(pCreator);
    	iModel.iMain.GetOutputParameterMappingAction().setWorkflowParameterCreator(pCreator);
    }

    @Override
	public void yes()
    {
    	BGUtilities.commitWindow(this);
    	// Defaults to YES, so in copied mode the save action runs without any question.
    	BG_TOptionPane.Option result = BG_TOptionPane.Option.YES;
    	if (Mode.EDIT_REFERENCED_TICKET.equals(iMode))
    	{
    		String referencedTicketName = iModel.GetTicSpec();
    		String referencedJobName = null;
    		if (referencedTicketName!=null)
    		{
    			referencedJobName = TGFS_TTicket.JobFolderFromTicketName(referencedTicketName);
    		}
    		// Without the general "tgf.manage" right, saving a referenced ticket needs both a job
    		// folder derived from the ticket name and the "tgf.manage.job" right; a ticket name
    		// with no job folder is refused with the "tgf.manage" message.
    		if (!BG_TPerm.UAR("tgf.manage"))
    		{
				if (referencedJobName==null)
				{
					BG_EUARException.Msg(this, new BG_EUARException("tgf.manage"));
					return;
				}
    			if (!BG_TPerm.UAR("tgf.manage.job"))
    			{
    				BG_EUARException.Msg(this, new BG_EUARException("tgf.manage.job"));
    				return;
    			}
    		}

    		// Reset before asking, so an answer other than YES leaves the ticket marked as not
    		// saved as a copy.
    		iSaveAsCopy = false;
    		
    		AT_TTicket currTic  = iModel.iMain.getOptionsModel().getCurrentTicket();
    		boolean isLocked    = currTic.Locked();
			boolean isDefault   = TGFS_TTicket.IsDefaultTicketName(currTic.Name());
			boolean allowTForm  = !(isLocked||isDefault);
			
	    	if (!allowTForm)
	    	{
	    		// a default or locked referenced ticket can only be saved as a copy
	    		BG_TSaveChangesAlertDialog dialog = new BG_TSaveChangesAlertDialog(this);
	    		dialog.setTitle( Loc.translate("bswfedit.dlg.alterreftic.tit"));
    			dialog.setMessage( Loc.translate("tgf.bswfedit.dlg.alterdefref.message") );
    			// Shows the locked-ticket info when the ticket is locked, otherwise the
    			// default-ticket info; a ticket that is both locked and default gets the locked
    			// text.
    			String dInfo = isLocked ? Loc.translate("tgf.bswfedit.dlg.alterlockedref.info") : Loc.translate("tgf.bswfedit.dlg.alterdefref.info");
    			dialog.setInfo( dInfo);
    			dialog.getYesButton().setText(Loc.translate("bswfedit.btn.sac"));
    			dialog.pack();
    			dialog.setLocationRelativeTo( null);
    			dialog.setVisible(true);    			
    			result = dialog.getOption();
    			// Here YES means the save-as-copy button, so it always sets the copy flag.
    			if (BG_TOptionPane.Option.YES.equals(result))
    			{
    				iSaveAsCopy = true;
    			}
	    	}
	    	else
	    	{
	    		// ask whether to alter the referenced ticket; the checkbox selects saving as a copy
	    		JCheckBox cbox = new JCheckBox(Loc.translate("bswfedit.dlg.alterreftic.checkbox"));
	    		cbox.setBorder(BorderFactory.createEmptyBorder());

	    		BG_TSaveChangesAlertDialog dialog = new BG_TSaveChangesAlertDialog(this);
				dialog.setTitle( Loc.translate("bswfedit.dlg.alterreftic.tit"));	    		
	    		dialog.setMessage(Loc.translate("bswfedit.dlg.alterreftic.message"));
				dialog.setInfo(Loc.translate("bswfedit.dlg.alterreftic.info"));
				dialog.setOptionalContent(cbox);
    			dialog.pack();
    			dialog.setLocationRelativeTo(null);
    			dialog.setVisible(true);
    			
    			result = dialog.getOption(); 
    			if (BG_TOptionPane.Option.YES.equals(result))
    			{
    				// The checkbox only counts when the user confirms; with it unticked, the
    				// referenced ticket itself is saved.
    				iSaveAsCopy = cbox.isSelected();
    			}
	    	}
	    		    	
    	}
    	
    	// Example: for a referenced, unlocked ticket, YES with the box ticked sets iSaveAsCopy to
    	// true and the "SC" action runs. Any answer other than YES or NO, such as closing the
    	// alert, does nothing and leaves this dialog open.
    	if (BG_TOptionPane.Option.YES.equals(result))
    	{
    		Action act = (iModel.GetAction("SC"));
    		// Fires the model's save action as if the yes button had been pressed, using the
    		// action's own command key.
    		act.actionPerformed(new ActionEvent(getYesButton(), ActionEvent.ACTION_PERFORMED, (String)act.getValue(Action.ACTION_COMMAND_KEY)));
			// The parent yes() runs only if the save action has already hidden the dialog; if the
			// action left it open, the dialog stays up.
			if (!this.isVisible())
			{
	 			super.yes();
			}    		
    	}
    	else if (BG_TOptionPane.Option.NO.equals(result))
    	{
    		// NO from the alert discards the changes the same way the cancel button does: it runs
    		// the "QD" action and closes.
    		cancel();
    	}
    }

    @Override
	public void cancel()
    {
        // Runs the model's "QD" action before the parent closes the dialog.
        Action act = (iModel.GetAction("QD"));
        act.actionPerformed(new ActionEvent(getCancelButton(), ActionEvent.ACTION_PERFORMED, (String)act.getValue(Action.ACTION_COMMAND_KEY)));
        super.cancel();
    }
    @Override
	public void dispose()
    {
        // The window is disposed first, then the banner, content pane components and model are
        // freed; iModel is null afterwards, so no method that uses it may be called after dispose.
        super.dispose();
        BGFree();
    }

	void AddPropertyChangeListner(PropertyChangeListener pPropertyChangeListener) 
	{
		iModel.addPropertyChangeListener(pPropertyChangeListener);
	}
    
    /**
     * The shuttle-mode flag arrives here as pReadOnly and goes to the model's constructor; the
     * model must exist before the panel, banner and actions that read it are created.
     */
    private void build(Byte ticketCtx, PL_TProxyProvider pProxyProvider, TGF_TAbstractOptionsModel jpModel, TGFS_TViewOptionsModel viewOptionsModel, boolean pReadOnly)
	{
        this.setHeightForWidth( true );
        iModel = new TGFS_TNewTicketModel(ticketCtx, true, pProxyProvider, pReadOnly);
        iModel.setSWFTModel(jpModel);
        iModel.setViewOptionsModel(viewOptionsModel);
        iMainPanel = new TicketOptionsPanel(iModel);
        iBanner = new TGFS_TOutdatedBanner();
        if(BG_TSystem.WINDOWS)
        {
            iBanner.setTopBorderPainted(true);
        }
        iBanner.setVisible(false);
        // The dialog's original content insets move onto p1's border and the dialog's own insets
        // become zero, so the banner in p2 spans the full width while the options panel keeps the
        // usual margin.
        Insets contentInsets = this.getContentInsets();
        setContentInsets(new Insets(0, 0, 0, 0));
        JPanel p1 = new JPanel(new BorderLayout());
        p1.setOpaque(false);
        p1.setBorder(new EmptyBorder(contentInsets));

        p1.add(iMainPanel, BorderLayout.CENTER);
        JPanel p2 = new JPanel(new BorderLayout());
        p2.setOpaque(false);
        p2.add(iBanner, BorderLayout.PAGE_START);
        p2.add(p1, BorderLayout.CENTER); 
        this.setContent(p2);

        Action act = iModel.iMain.getHelpAction();
        // The help button appears only when the model supplies a help action.
        if (act != null)
        {
            getHelpButton().setVisible(true);
            getHelpButton().addActionListener(act);
        }
        iSaveAsButton = new BG_TButton(iModel.GetAction("SA"));
        addActionButton(iSaveAsButton);
        
		BG_TPullDownButton wPullDownButton = new BG_TPullDownButton(Loc.translate("tgf.men.Adv"));
		wPullDownButton.setPullDownMenu(new TicketActionsMenu());
		addActionButton(wPullDownButton);        
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);
        
        // The minimum size is set before pack(), so packing does not shrink the dialog below 600
        // by 480.
        setMinimumSize(new Dimension(600, 480));
        pack();
        // Panel post-initialization runs only after pack(), once the layout has given the
        // components their sizes.
        iMainPanel.PostInitialization();
        WindowHandler wh = new WindowHandler();
        addWindowListener(wh);
        iBanner.setOptionsModel(iModel.iMain.getOptionsModel());
        iBanner.setTicketStepModel(iModel.iMain.getTicketStepModel());
	}
	/**
	 * On the first opening, moves focus to the root pane's default button, so a default button
	 * must already exist.
	 */
	private class WindowHandler extends WindowAdapter
    {
        @Override
		public void windowOpened(WindowEvent e)
        {
            getRootPane().getDefaultButton().requestFocusInWindow();
        }
    }
    private void BGFree()
    {
        iBanner.dispose();
        BG_TFree.BGFree(getContentPane());
        if (iModel != null) iModel.BGFree();
        iMainPanel = null;
        iModel = null;
    }
    /**
     * Wraps TGFS_TTicketOptionsPanel2 and registers on the model so that BGFree can detach it
     * again; its propertyChange does nothing.
     */
    private static class TicketOptionsPanel extends JPanel implements PropertyChangeListener, BG_IFreeable
    {
        public TicketOptionsPanel(TGFS_TNewTicketModel pModel)
        {
            iModel = pModel;
            iModel.addPropertyChangeListener(this);

            iOptionsPanel = new TGFS_TTicketOptionsPanel2(iModel.iMain, (byte)3);
            iOptionsPanel.setBorder(null);

            setLayout(new BorderLayout());
            add(iOptionsPanel, BorderLayout.CENTER);
        }

        @Override
		public void propertyChange(PropertyChangeEvent e)
        {
        }

        @Override
		public void BGFree()
        {
            // Detaches from the model before dropping its references, so the model no longer holds
            // this panel.
            if (iModel != null) iModel.removePropertyChangeListener(this);

            iModel = null;
            iOptionsPanel = null;
        }

        void PostInitialization()
        {
            iOptionsPanel.PostInitialization();
        }

        private TGFS_TNewTicketModel iModel;
        private TGFS_TTicketOptionsPanel2 iOptionsPanel;
    }
    
	/**
	 * Advanced pull-down menu whose items are rebuilt every time it opens, so they follow the
	 * current license and output parameters.
	 */
	private class TicketActionsMenu extends JPopupMenu
	{
		public TicketActionsMenu()
		{
			addPopupMenuListener(new PopupMenuHandler());
		}
		
		private class PopupMenuHandler implements PopupMenuListener
		{

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent pE)
			{
				TicketActionsMenu.this.removeAll();
				// The notification-rules item and its separator are shown for any license value
				// except 1.
				if (TGFS_TNotificationModel.GetLicense()!= 1)
				{
					JMenuItem wItem= TicketActionsMenu.this.add(iModel.iMain.GetNotificationListener());
					wItem.setText(Loc.translate("tgf.bswfedit.notifrules") + "...");
					wItem.setIcon(null);
					TicketActionsMenu.this.addSeparator();
				}
				TicketActionsMenu.this.add(iModel.iMain.GetPublicParametersAction());
				TGFS_TOutputParameterMappingAction outParamMappingAction = iModel.iMain.GetOutputParameterMappingAction();
				// The output-mapping item is enabled only when the action reports output
				// parameters, and this is checked again each time the menu opens.
				outParamMappingAction.setEnabled(outParamMappingAction.hasOutputParameters());
				TicketActionsMenu.this.add(outParamMappingAction); 
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent pPopupMenuEvent) {}

			@Override
			public void popupMenuCanceled(PopupMenuEvent pPopupMenuEvent) {}
			
		}
		
	}
	
    /**
     * Two-stage worker. The first run, on the daemon thread, yields and queues a second instance
     * with iAsync true on the Swing event thread. That run calls the model's DosAcWFAddIns with
     * this dialog, so the model call happens on the event thread after setVisible has asked for
     * the dialog.
     */
    private class AddTicketWorker implements Runnable
    {
        public AddTicketWorker(boolean aAsync)
        {
        	this.iAsync =aAsync;
        }

        @Override
		public void run()
        {
            if (iAsync)
            { iModel.DosAcWFAddIns("+", TGFS_TSWFTTicketDialog.this, false); }
            else
            {
                Thread.yield();
                SwingUtilities.invokeLater(new AddTicketWorker(true));
            }
        }

        private boolean iAsync;
    }

	private TGFS_TNewTicketModel iModel;
	private TGFS_TSWFTTicketDialog.TicketOptionsPanel iMainPanel;
	private TGFS_TOutdatedBanner iBanner;
	private JButton iSaveAsButton;
	/**
	 * Defaults to copied mode; setMode must be called before yes() for the referenced-ticket
	 * checks and questions to apply.
	 */
	private Mode iMode = Mode.EDIT_COPIED_TICKET;
	/**
	 * Read only in referenced mode, and set by yes().
	 */
	private boolean iSaveAsCopy;
}
