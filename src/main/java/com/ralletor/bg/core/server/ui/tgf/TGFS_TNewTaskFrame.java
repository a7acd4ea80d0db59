package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_THelpButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.borders.BG_TEmptyBorder;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JMenuBar;
import javax.swing.WindowConstants;

/**
 * JFrame for the task submission dialog
 */
public class TGFS_TNewTaskFrame extends BG_TFrame implements BG_IFreeable
{
    private TGFS_TNewTaskModel iModel;
    private TGFS_TNewTaskPanel iMainPanel;
    private BG_TLineBox iOptionPane;
    private BG_TButton iToggleGroupsButton;
    private final TGFS_ITicketChangeListener iTicketChangeListener;

    /**
     * Constructor for modal dialog without parent.
     * 
     * @param aProxyProvider The proxy provider.
     */
    public TGFS_TNewTaskFrame(PL_TProxyProvider aProxyProvider)
    {
        // With no owner the frame is modal, and shuttle mode is taken from TGFS_TUtl.
        this(null, true, aProxyProvider);
    }

    /**
     * Constructor for dialog with owner.
     * 
     * @param aOwner The parent frame.
     * @param aModal whether the dialog should be modal
     * @param aProxyProvider The proxy provider.
     */
    public TGFS_TNewTaskFrame(Frame aOwner, boolean aModal, PL_TProxyProvider aProxyProvider)
    {
        this(aOwner, aModal, aProxyProvider, TGFS_TUtl.isShuttleMode());
    }

    /**
     * Constructor
     *
     * @param aOwner - the owner Frame
     * @param aModal - a boolean indicating whether the dialog should be modal
     * @param aProxyProvider - the aProxyProvider
     * @param aIsShuttleMode - true if this is the TGF shuttle mode
     */
    public TGFS_TNewTaskFrame(Frame aOwner, boolean aModal, PL_TProxyProvider aProxyProvider, boolean aIsShuttleMode)
    {
        setHeightForWidth(true);

        // The check fails fast, before any model or UI is built.
        if (aProxyProvider == null)
            throw new UnsupportedOperationException("Missing ProxyProvider");

        // Both localization databases must be loaded before the first translate call below.
        Loc.addDatabase("tgf");
        Loc.addDatabase("tgc");

        // set icon and title
        setIconImage(BG_TImageIcon.LoadImageFor("task_new_16x16").getImage());
        setTitle(Loc.translate("tgf.cap.newtask"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // init model
        iModel = new TGFS_TNewTaskModel(aModal, aProxyProvider, aIsShuttleMode);

        // Actions must wrap in a CommitActionAdapter to force committing the edited value before going on with the actual action
        Action launchAction = iModel.GetAction("L");
        // The wrapper commits the value being edited in this window before the model's action
        // runs, so a launch sees the value still being typed.
        CommitActionAdapter launchCommitActionAdapter = new CommitActionAdapter(launchAction, this);
        iModel.RegAction(launchCommitActionAdapter);
        
        Action launchShuttleAction = iModel.GetAction("L2");
        CommitActionAdapter launchShuttleCommitActionAdapter = new CommitActionAdapter(launchShuttleAction, this);
        iModel.RegAction(launchShuttleCommitActionAdapter);
        
        Action files2tasksAction = iModel.GetAction("SAT");
        CommitActionAdapter files2tasksCommitActionAdapter = new CommitActionAdapter(files2tasksAction, this);
        iModel.RegAction(files2tasksCommitActionAdapter);
        
        Action filesAndSelectedTasksAction = iModel.GetAction("SATAS");
        CommitActionAdapter filesAndSelectedTasksCommitActionAdapter = new CommitActionAdapter(filesAndSelectedTasksAction, this);
        iModel.RegAction(filesAndSelectedTasksCommitActionAdapter);
        
        // In shuttle mode the option starts out shown. TicketChangeHandler later changes it for
        // each selected ticket.
        iModel.setShowLaunchOneTaskPerFileOption(aIsShuttleMode);

        // create panel
        iMainPanel = new TGFS_TNewTaskPanel(iModel);

        // a new task panel consists of the settings panel and the
        // option pane at the bottom
        Container vContentPane = getContentPane();
        vContentPane.setLayout(new BorderLayout());
        vContentPane.add(iMainPanel, BorderLayout.CENTER);

        // create option pane
        iOptionPane = new BG_TLineBox();
        
        // if shuttle mode is not set, show the help button
        if (!aIsShuttleMode) {

            Action vHelpAction = iModel.iMain.getHelpAction();

            if (vHelpAction != null) {
                iOptionPane.setBorder(new BG_TEmptyBorder(BG_TOptionDialog.getDefaultOptionPaneInsets()));
                
                BG_THelpButton vHelpButton = new BG_THelpButton();
                vHelpButton.addActionListener(vHelpAction);
                iOptionPane.add(Box.createHorizontalGlue());
                iOptionPane.add(vHelpButton);
            }
            else {
                // no top padding for the option pane bar
                Insets optionPaneInsets = BG_TOptionDialog.getDefaultOptionPaneInsets();
                // Only the top inset is zeroed. Left, right and bottom keep their default values.
                optionPaneInsets.top = 0;
                iOptionPane.setBorder(new BG_TEmptyBorder(optionPaneInsets));
            }
        }
        
        // TGFS Shuttle mode
        else {
            Action toggleGroupsAction = iMainPanel.getToggleGroupsAction();
            iToggleGroupsButton = new BG_TButton(toggleGroupsAction);
            iOptionPane.setBorder(new BG_TEmptyBorder(BG_TOptionDialog.getDefaultOptionPaneInsets()));
            iOptionPane.add(iToggleGroupsButton);        
            iToggleGroupsButton.addPropertyChangeListener("enabled", new ToggleGroupsPropertyChangeHandler());
        }
        
        vContentPane.add(iOptionPane, BorderLayout.SOUTH);

        // init menu structure
        JMenuBar vMenuBar = iModel.CreateMenuStructure();
        setJMenuBar(vMenuBar);

        // remove the root pane border
        getRootPane().setBorder(null);

        // PostInitialization runs only after pack(), once the components have their layout sizes.
        pack();

        iMainPanel.PostInitialization();
        
        // specify some minimum size
        setMinimumSize(new Dimension(600, 480));     
        
        if (aIsShuttleMode) {
            // Only shuttle mode follows ticket changes. The final field is null in the other mode.
            iTicketChangeListener = new TicketChangeHandler();
            iModel.iMain.getOptionsModel().addTicketChangeListener(iTicketChangeListener);
        }
        else {
            iTicketChangeListener = null;
        }
    }

    public void Set(AT_TTicket aTicket)
    {
    	// The busy indicator is cleared in finally, even when the model throws.
    	BGUtilities.setGlobalBusyOn(getContentPane());
        try
        {
            if (aTicket != null) {
                iModel.Set(aTicket.TaskID(), aTicket);
                
            }
            else {
                // A null ticket resets the model to an empty file list with no task name and no
                // ticket.
                iModel.Set(new BG_TJFRef(), new BG_TFileInfo[0], null, null);
            }
        }
        finally
        {
            BGUtilities.setGlobalBusyOff(getContentPane());
        }
    }

    
    public void setJob(J_TJobWrapper aJob) {
    	iModel.iMain.GetTaskSubmitter().setJob(aJob);
    }
    
    /**
     * Set filelist, task name and context.
     *
     * @param aContextId the context id of the task
     * @param aTicketFileList the list of files that will become the ticket
     * @param aTaskName the task name
     */
    public void Set(BG_TJFRef aContextId, BG_TFileInfo[] aTicketFileList, String aTaskName)
    {
        Set(aContextId, aTicketFileList, aTaskName, null);        
    }

    /**
     * Set filelist, task name and context.
     *
     * @param aContextId the context id of the task
     * @param aTicketFileList the list of files that will become the ticket
     * @param aTaskName the task name
     * @param aTicket the ticket to edit
     */
    public void Set(BG_TJFRef aContextId, BG_TFileInfo[] aTicketFileList, String aTaskName, AT_TTicket aTicket)
    {
    	BGUtilities.setGlobalBusyOn(getContentPane());
        try
        {
            iModel.Set(aContextId, aTicketFileList, aTaskName, aTicket);

            // enable/disable menu structure
            JMenuBar vMenuBar = getJMenuBar();
            iModel.AdjustMenuStructure(vMenuBar);
            
            // The launch option is updated when the task name resolves to "swft", or always in
            // shuttle mode.
            if("swft".equals(TGFS_TTicket.TaskNameFromTicketName(aTaskName)) || iModel.iMain.isShuttleMode()) {
                updateLaunchSeparateWFsLaunchOption(aTicketFileList);
            }
        }
        finally
        {
        	BGUtilities.setGlobalBusyOff(getContentPane());
        }
    }

    /**
     *
     * @param aContextId the context id of the task
     * @param aResourceFullLocation the resource
     */
    public void Set(BG_TJFRef aContextId, String[] aResourceFullLocation, byte aEntryType)
    {
    	BGUtilities.setGlobalBusyOn(getContentPane());
        try
        {
            // A null context is replaced by an empty BG_TJFRef before it reaches the model.
            if (aContextId == null) aContextId = new BG_TJFRef();
            iModel.Set(aContextId, aResourceFullLocation, aEntryType);
            if (aResourceFullLocation != null)
            {
                int vNumOfLocations = aResourceFullLocation.length;
                // Only the first location is used. For example, {"a", "b"} selects the ticket
                // "a/Default".
                if (vNumOfLocations > 0)
                    iModel.UserChangedTicket2(aResourceFullLocation[0] + "/Default");
            }
        }
        finally
        {
        	BGUtilities.setGlobalBusyOff(getContentPane());
        }
        // This runs after the finally block, so the busy indicator is already off when the file
        // selection window opens.
        ChooseFileAndVisualize();
    }

    public void ForceFil2Job(BG_TURL[] aResourceList, J_TJobWrapper aJob)
    {
        iModel.ForceFil2Job(aResourceList, aJob);
    }

    public void SetTaskLauncher(TGFS_ITaskLauncher aTaskLauncher)
    {
        iModel.iMain.SetTaskLauncher(aTaskLauncher);
    }

    /** 
     * Set the relative location of this frame to the given one.
     */
    @Override
    public void setLocationRelativeTo(Component c)
    {
        BG_TSwingUtilities.setWindowLocationRelativeTo(this, c);
    }

    @Override
    public void BGFree()
    {
        try
        {
            // The listener is only registered in shuttle mode, so it is null otherwise. It is
            // removed before the model is freed because it is reached through iModel.iMain.
            if (iTicketChangeListener != null)
                iModel.iMain.getOptionsModel().removeTicketChangeListener(iTicketChangeListener);
            
            if (getJMenuBar() != null)
                BG_TFree.BGFree(getJMenuBar());
            setJMenuBar(null);
            // free all resources of the content pane
            BG_TFree.BGFree(getContentPane());
            
            // After the first BGFree() call, iModel is null, so a repeated free skips the model.
            if (iModel != null){
                iModel.BGFree();
            }
            iMainPanel = null;
            iModel = null;
            // Call super.dispose() here and never dispose(), because dispose() is overridden to
            // call BGFree() and would recurse without end.
            super.dispose();
        }
        catch (Exception ex)
        {
            // Failures while freeing are printed and swallowed, so the remaining steps of this
            // block after the failing one are skipped.
            ex.printStackTrace();
        }
    }
    
    @Override
    public void dispose() {
        // Any dispose, including DISPOSE_ON_CLOSE from the window close button, goes through
        // BGFree() so that listeners, menus and the model are released.
        BGFree();
    }

    /**
     * Get the UI main object
     * 
     * @return The UI main object
     */
    TGFS_TMain getMain() {
        return iModel.iMain;
    }

    void setProductIDs(String[] aProductIDs) {
        iModel.iMain.setProductIDs(aProductIDs);
    }

    void setProductPartIDs(String[] aProductPartIDs) {
        iModel.iMain.setProductPartIDs(aProductPartIDs);
    }

    void SetAvailableActionsFilter(TGFS_IAvailableActionsFilter aFilter) {
        iModel.iMain.getActions().SetAvailableActionsFilter(aFilter);
    }

    /**
     * Choose a file and visualize the NewTask Frame.
     */
    private void ChooseFileAndVisualize()
    {
        // If the selection returns false, the frame is hidden and freed, and must not be used
        // again.
        boolean vResult = iModel.OpenSelFilWin(this);
        if (!vResult)
        {
            setVisible(false);
            BGFree();
        } else
        {
            // visualize
        	BGUtilities.centerWindow(this);
            setVisible(true);
        }
    }

    private void updateLaunchSeparateWFsLaunchOption(BG_TFileInfo[] aTicketFileList) {
        
        // Errors are printed and swallowed, so Set still finishes and clears the busy indicator.
        try {
            TGFS_TSWFTTaskFrame.updateLaunchSeparateWFsLaunchOption(aTicketFileList, 
                                                                    iModel.iMain.GetProxyProvider().GetJobProxy(), 
                                                                    iModel.iMain.GetTaskSubmitter());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * A wrapper for an Action which commits the edited value before going on with the actual action
     */
    static class CommitActionAdapter implements Action {

        private Action mDelegate;
        private Window mWindow;

        public CommitActionAdapter(final Action aAction, Window aWindow) {
            this.mDelegate = aAction;
            this.mWindow = aWindow;
        }

        public void actionPerformed(ActionEvent e) {
            // The commit has to happen before the delegate runs. Otherwise the action would read
            // the value from before the edit.
            BGUtilities.commitWindow(mWindow);
            mDelegate.actionPerformed(e);
        }

        /**
         * Every other Action method forwards to the delegate, so the enabled state, values and
         * listeners stay those of the wrapped action.
         */
        public Object getValue(String key) {
            return mDelegate.getValue(key);
        }

        public void putValue(String key, Object value) {
            mDelegate.putValue(key, value);
        }

        public void setEnabled(boolean b) {
            mDelegate.setEnabled(b);
        }

        public boolean isEnabled() {
            return mDelegate.isEnabled();
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {
            mDelegate.addPropertyChangeListener(listener);
        }

        public void removePropertyChangeListener(PropertyChangeListener listener) {
            mDelegate.removePropertyChangeListener(listener);
        }
    }

    private class ToggleGroupsPropertyChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent aEvent)
        {
            if ("enabled".equals(aEvent.getPropertyName())) 
            {
                // The button is visible only while its action is enabled.
                final boolean vVisible = (Boolean) aEvent.getNewValue();
                iToggleGroupsButton.setVisible(vVisible);
                
                // Adapt the border since the button might not be visible, depending on the Action state
                final Insets vInsets;
                if (iToggleGroupsButton.isVisible())
                    vInsets = BG_TOptionDialog.getDefaultOptionPaneInsets();
                else 
                    vInsets = new Insets(0, 0, 0, 0);
                // When the button is hidden, the padding is zeroed so that no empty bar stays at
                // the bottom.
                iOptionPane.setBorder(new BG_TEmptyBorder(vInsets));
            }
         }
    }
    
    private class TicketChangeHandler implements TGFS_ITicketChangeListener
    {
        public void TicketChanged(AT_TTicket aTicket, TGF_TApplication aApp, String aTaskName) throws Exception
        {
            if (aTicket != null) {
                // The option is shown only for tickets that accept multiple input. A null ticket
                // leaves it unchanged.
                iModel.setShowLaunchOneTaskPerFileOption(aTicket.CanHandleMultipleInput()); 
            }
        }
    }
}
