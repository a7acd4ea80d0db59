/*
 * Drives a window for creating and editing a ticket. It wraps a TGFS_TMain panel, keeps the
 * current ticket spec in a TicketDocument, and registers Swing actions keyed by their action
 * command. It reports title, save and quit events to PropertyChangeListeners. A caller builds the
 * model with a mode, loads a ticket through one of the Set methods, and builds a menu bar from the
 * registered actions. Listeners on the panel's options and step models then switch the save and
 * workflow actions on or off whenever the ticket or the selected step changes. BGFree must be the
 * last call, because it nulls the panel, actions and document that every other method uses.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ticket.AT_TTicketContextFactory;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSizeFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TWindowMenu;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * Extends PropertyChangeSupport so callers can listen for sTicNamProp (the window title),
 * sSaveAsProp, sSavePerformedProp and sQuitPerformedProp. Events are fired with a private source
 * object rather than with this model.
 */
class TGFS_TNewTicketModel extends PropertyChangeSupport implements BG_IFreeable {

    //
    // Constants
    //

    static final Byte sCtxNT = Byte.valueOf((byte) 10);
    /**
     * The mode decides which ticket actions createActions registers. sCtxNT gets new, save, save
     * as and close. sCtxHF gets only the dialog quit action, saves without a confirmation or a
     * name, and skips workflow recalculation after a save. Modes are compared with equals on these
     * shared Byte instances.
     */
    static final Byte sCtxHF = Byte.valueOf((byte) 11);

    /**
     * Counter for generating names of new internal tickets.
     */
    private static int sCounter = 0;
    /**
     * Prefix for internal ticket names built by getNameForNewTicket. For task "X" on the third
     * call the result is "NTICMODEL/X/T3".
     */
    private static final String sAutoTicketName = "NTICMODEL/";

    /**
     * Saving needs this right. Without it a ticket can still be saved into a job folder if
     * sJobTicketUAR is granted; a ticket without a job folder is refused.
     */
    private static final String sUAR = "tgf.manage";
    private static final String sJobTicketUAR = "tgf.manage.job";
    /**
     * Static, so it is shared by every model: a non-empty buffer means a ticket pick dialog is
     * open, and chooseTicket then shows none.
     */
    private static final StringBuffer sLock = new StringBuffer(2);

    /**
     * Wildcard file type list; it also serves as the default of iFileTypes and as the "accept
     * anything" result of getPreviousOutputTypes.
     */
    private static final String[] sAllFileTypes = new String[] { "*" };

    /**
     * Property names fired to listeners; sTicNamProp carries the new window title as its new
     * value.
     */
    static final String sSaveAsProp = "TM_SA";
    static final String sTicNamProp = "tn";
    static final String sSavePerformedProp = "SavePerformed";
    static final String sQuitPerformedProp = "QuitPerformed";

    /**
     * Computed once at class load. Setting "tgf.wf.lic" to 0 or less leaves it false without
     * asking BG_TPerm, which limits the workflow actions in recallWorkflowActions.
     */
    private static boolean sWFLic = false;
    static {
        if (BGUtilities.GetInteger("tgf.wf.lic", 1) > 0) {
            sWFLic = BG_TPerm.FlexInfo("flworkflow");
        }
    }

    /**
     * Constants for the action command of actions.
     * NT is ticket.new, S ticket.save, SA ticket.saveas,
     * and Q ticket.quit.
     */
    static final String sAcNewTicket = "NT";
    /**
     * Icon-only variant of sAcNewTicket; both commands run the same handler.
     */
    static final String sAcNewTicket2 = "NT2";
    static final String sAcTicSave = "S";
    static final String sAcTicSaveAs = "SA";
    /**
     * Save, then close only if the save reported success.
     */
    static final String sAcTicSaveClose = "SC";
    static final String sAcQuit = "Q";
    /**
     * Clears the current ticket selection before closing.
     */
    static final String sAcQuitDlg = "QD";

    /**
     * Commands of the workflow actions: append a step, insert before the current step, delete the
     * current step.
     */
    static final String sAcWFAdd = "+";
    static final String sAcWFIns = "i";
    static final String sAcWFDel = "x";

    //
    // Variables.
    //

    TGFS_TMain iMain;
    /**
     * Read from "tgf.wf.linkout" (default 1). When true, the ticket offered for add or insert is
     * filtered by the output types of the step before the insertion point.
     */
    private boolean iLinkOutput; // Default true

    // Filter menu
    private TGFS_TTicketFilterMenu iFilterMenu;

    // Actions
    private Hashtable<String, Action> iActions;

    // To be set.
    private Byte iMode;
    /**
     * File types used to filter pickable tickets when no earlier step supplies output types.
     * SetFileTypes stores the array as given; getFileTypes hands out a clone.
     */
    private String[] iFileTypes = sAllFileTypes; // Default all
    /**
     * Holds only the spec of the ticket being edited; its short name drives the title and decides
     * whether save overwrites or falls back to Save As.
     */
    private TicketDocument iDocument;
    private boolean iJobEnabled;

    /**
     * Static and synchronized, so concurrent callers in any instance each get a distinct counter
     * value.
     */
    private static synchronized String getNameForNewTicket(String aTaskName) {
        sCounter++;
        return new StringBuilder(80).append(sAutoTicketName).
                                     append(aTaskName).
                                     append("/").
                                     append("T").
                                     append(String.valueOf(sCounter)).toString();
    }

    //
    // Constructor.
    //

    TGFS_TNewTicketModel(Byte aMode, boolean aJobEnabled, 
                         PL_TProxyProvider aProxyProvider) {
       // Takes the shuttle flag from TGFS_TUtl.isShuttleMode().
       this(aMode, aJobEnabled, aProxyProvider, TGFS_TUtl.isShuttleMode());
    }

    TGFS_TNewTicketModel(Byte aMode, boolean aJobEnabled, 
                         PL_TProxyProvider aProxyProvider, boolean aShuttle) {
        // The event source is a fresh Object, so listeners cannot get this model from the event.
        super(new Object());
        iMode = aMode;
        iJobEnabled = aJobEnabled;
        iDocument = new TicketDocument();
        // The panel gets a back reference to this model and starts with the same active filter as
        // the global TGFS_TTicketFilterModel instance.
        iMain = new TGFS_TMain(true, aShuttle);
        iMain.SetProxyProvider(aProxyProvider);
        iMain.SetOnlyInputCanChange(true);
        iMain.SetNewTicketModel(this);
        iMain.getTicketFilterModel().setActiveTicketFilter(TGFS_TTicketFilterModel.GetInstance().getActiveTicketFilter());
        try {
            // A failure here is only printed; construction goes on.
            iMain.getActions().SetAllActionsAsAvailable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The action table exists before the ticket change listener is added. The handler looks
        // actions up with null checks, so events that arrive before createActions has run do no
        // harm.
        iActions = new Hashtable<String, Action>(10);
        iMain.getOptionsModel().addTicketChangeListener(new TicketChangeHandler());
        createActions();
        // Read per instance, unlike sWFLic, which is read once per class.
        iLinkOutput = (BGUtilities.GetInteger("tgf.wf.linkout", 1) > 0);
        iFilterMenu = new TGFS_TTicketFilterMenu(iMain.getTicketFilterModel());
        // Re-evaluates which workflow actions are enabled whenever the user picks another step.
        iMain.getTicketStepModel().addTicketStepListener(new TicketStepHandler());
    }
    
    /**
     * With a non-null model this registers a fresh Save As action. It replaces any entry under
     * sAcTicSaveAs in the table, so it is added even in sCtxHF mode. It starts disabled until
     * TicketChangeHandler sees a ticket.
     */
    void setSWFTModel(TGF_TAbstractOptionsModel aSWFTModel) {
        iMain.setSWFTModel(aSWFTModel);
        if (aSWFTModel != null) {
            // The platform menu shortcut modifier is combined with Shift for Save As.
            int lM = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
            Action action = new TicketAction(Loc.translate("p.m.SAVA"), sAcTicSaveAs, null, null);
            RegAction(action);
            action.putValue(Action.ACCELERATOR_KEY, 
                            KeyStroke.getKeyStroke(KeyEvent.VK_S, lM | InputEvent.SHIFT_DOWN_MASK));
            action.setEnabled(false);    
        }
    }
    
    void setViewOptionsModel(TGFS_TViewOptionsModel aViewOptionsModel) {
        iMain.setViewOptionsModel(aViewOptionsModel);
    }

    //
    // Access big and small attributes.
    //
    
    Byte GetMode() {
        return iMode;
    }
    
    boolean IsJobEnabled() {
        return iJobEnabled;
    }
    
    void SetFileTypes(String[] aFileTypes) {
        iFileTypes = aFileTypes;
    }

    String[] getFileTypes() {
        return iFileTypes.clone();
    }

    //
    // Main panel setters.
    //
    
    void Set(BG_TJFRef aJobFolder, String aTicSpec) {
        try {
            iMain.SetJobFolder(aJobFolder);
            iMain.FileSelectionChanged(null);
            AT_TTicket ticket = aTicSpec != null? 
                                TGFS_TTicket.LoadTicket(aTicSpec): null;
            iDocument.SetTicSpec(aTicSpec);
            iMain.HandleTicket(ticket, aTicSpec, null);
            updateTicketName();
        } catch (Exception e) { e.printStackTrace(); }
    }
    
    /**
     * Frees the previous internal ticket and stores a copy of aTicket under a generated name. It
     * then loads the ticket back by that spec and hands the loaded one to the panel. With a null
     * aTicket the spec stays null and the panel is given null.
     */
    void Set(BG_TJFRef aJobFolder, AT_TTicket aTicket) {
        try {
            iMain.SetJobFolder(aJobFolder);
            iMain.FileSelectionChanged(null);
            String ticSpec = assignTicket(aTicket);
            AT_TTicket ticket = aTicket;
            if (ticSpec != null) {
               ticket = TGFS_TTicket.LoadTicket(ticSpec);
            }               
            iDocument.SetTicSpec(ticSpec);
            iMain.HandleTicket(ticket, ticSpec, null);
            updateTicketName();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Shows a copy of aTicket under the name aShortName, using the
     * job folder and task name taken from the ticket's name.
     * @param aFiles File infos passed on to the main panel, can be null.
     * @param aShortName Short name for the ticket.
     */
    void set(BG_TJFRef aJobFolder, AT_TTicket aTicket,
             String aShortName, BG_TFileInfo[] aFiles) {

        try {
            iMain.SetJobFolder(aJobFolder);
            freeTicket();
            // Copy the ticket so the given one stays untouched.
            AT_TTicket ticket = (AT_TTicket)UTL_TObjectCopier.Copy(aTicket);
            String ticSpec =  TGFS_TTicket.MakeFullTicketName(
                                       TGFS_TTicket.JobFolderFromTicketName(ticket.Name()),
                                       TGFS_TTicket.TaskNameFromTicketName(ticket.Name()),
                                       aShortName);
            iDocument.SetTicSpec(ticSpec);
            iMain.HandleTicket(ticket, ticket.Name(), aFiles);
            updateTicketName();
        } catch (Exception e) { e.printStackTrace(); }
    }

   
    /**
     * Like Set(BG_TJFRef, AT_TTicket), but hands aTicket itself to the main panel.
     * @param aTicket
     */
    void Set2(BG_TJFRef aJobFolder, AT_TTicket aTicket) {
        try {
            iMain.SetJobFolder(aJobFolder);
            iMain.FileSelectionChanged(null);
            String ticSpec = assignTicket(aTicket);
            iDocument.SetTicSpec(ticSpec);
            iMain.HandleTicket(aTicket, ticSpec, null);
            updateTicketName();
        } catch (Exception e) { e.printStackTrace(); }
    }
    
    //
    // Getter for result.
    //

    AT_TTicket GetResult() {
        return iMain.getOptionsModel().getCurrentTicket();
    }
    
    //
    // Functions to setup menubar.
    //
    
    JMenuBar CreateMenuStructure() {
        // Looks actions up by command, so it must run after construction. The View menu with
        // filter items is added only when jobs are enabled, and a window menu is appended on
        // macOS.
        JMenuBar menuBar = new JMenuBar();
        JMenu menu = new JMenu(Loc.translate("tgf.men.File"));
        menuBar.add(menu);
        menu.add(new JMenuItem(GetAction("NT")));
        menu.add(new JMenuItem(GetAction("S")));
        menu.add(new JMenuItem(GetAction("SA")));
        menu.addSeparator();
        menu.add(new JMenuItem(GetAction("Q")));
        if (IsJobEnabled()) {
            menu = new JMenu(Loc.translate("tgf.men.View"));        
            menuBar.add(menu);
            JRadioButtonMenuItem[] vMenuItems = iFilterMenu.GetMenuItems();
            for (int cnt = 0; cnt < vMenuItems.length; cnt++) {
                menu.add(vMenuItems[cnt]);
            }
        }  
        menu = new JMenu(Loc.translate("tgf.men.Adv"));        
        menuBar.add(menu);
        menu.add(new JMenuItem(iMain.GetPublicParametersAction()));
        if (BG_TSystem.MAC_OS_X) {
           menuBar.add(new BG_TWindowMenu());
        } 
        return menuBar;
    }
    
    //
    // Actions.
    //

    //
    // Getter/Setter for actions.
    //
    
    void RegAction(Action aAction) {
        // Later registrations with the same command replace earlier ones in the table.
        iActions.put((String) aAction.getValue(Action.ACTION_COMMAND_KEY),
                     aAction);
    }

    Action GetAction(String aActionCommand) {
        return iActions.get(aActionCommand);
    }

    /**
     * Lets the user pick a ticket and adds it to the current one as a new step. An append goes
     * after the last step; an insert goes before the current step and renames the result. If there
     * is no current ticket, the picked ticket becomes the current one. If the pick dialog is
     * cancelled or already open, only the title and window focus are touched.
     */
    void DosAcWFAddIns(String aActionCommand, Window aWindow, boolean updateTicketName) {
        TGFS_TOptionsModel oModel = iMain.getOptionsModel();
        String current = iMain.getTicketStepModel().getCurrentTaskName();
        AT_TTicket ticket = oModel.getCurrentTicket();
        String taskName = current;
        // Append works at the end, insert before the current step.
        if (sAcWFAdd.equals(aActionCommand)) {
           taskName = null;
        }
        // Example: with iLinkOutput true and an earlier step whose application outputs types
        // {"X"}, only tickets for tasks that accept "X" are offered. Without linking, any task is
        // offered.
        String[] fileTypes = sAllFileTypes;
        if (iLinkOutput) {
            fileTypes = iFileTypes;
            String[] prevOutTypes = getPreviousOutputTypes(ticket, taskName);
            if (prevOutTypes != null) {
               fileTypes = prevOutTypes;
            }
        }
        String ticSpec = chooseTicket(aWindow, fileTypes);
        if (ticSpec != null) {
           try {
              AT_TTicket ticketNew = TGFS_TTicket.LoadTicket(ticSpec);
              // "*" stays the chain input spec when the picked task has no known application.
              String spec = "*";
              AT_TTicket ticketRes = ticket;
              TGF_TApplication application =  oModel.getCurrentTask();
              int index = 0;
              TGF_TApplication newApp = TGFS_TActions.GetApplication(ticketNew.TaskName());
              if (newApp != null) {
                 spec = TGFS_TTicket.InputSpecForChain(newApp.getInputTypes());
              }
              if (ticket != null) {
                 if (sAcWFAdd.equals(aActionCommand)) {
                    // For an append, only the step index comes back; the current ticket itself is
                    // passed on as the result.
                    index = TGFS_TTicket.AppendStep(ticket, ticketNew, spec);
                 }
                 else {
                    String spec2 = "*";
                    if (application != null) {
                       spec2 = TGFS_TTicket.InputSpecForChain(application.getInputTypes());
                    }
                    // Returns the new ticket at index 0 and the new step's index at index 1.
                    Object[] vResArray = TGFS_TTicket.InsertBeforeStep(ticket,
                                                                       ticketNew,
                                                                       spec,
                                                                       current,
                                                                       spec2);
                    ticketRes = (AT_TTicket) vResArray[0];
                    index = ((Integer) vResArray[1]).intValue();
                    // The inserted chain gets a name in the current job folder under the new
                    // chain's task name, keeping the current short name or "untitled".
                    String viewName = iMain.getTicketModel().getCurrentShortTicketName();
                    if (viewName == null) {
                        viewName = "untitled";
                    }
                    String ticketName = TGFS_TTicket.MakeFullTicketName(iMain.GetCurrJobFolderJID(),
                                                                        ticketRes.TaskName(), viewName);
                    iMain.getTicketModel().NamedTicketSelected(ticketName);
                 }
              }
              // No current ticket: the chosen ticket becomes the current one
              else {
                  // The index stays 0 here, so the step selected below is the picked ticket's
                  // first and only step.
                  application = newApp;
                 ticketRes = ticketNew;
                 iMain.getTicketModel().ChangeTaskName(ticketRes.TaskName());

                 if ( iMode == TGFS_TNewTicketModel.sCtxHF ) {
                        iMain.getTicketModel().ChangeTicketName("NOTuntitled");
                 }

              }
              // The options model gets the result first, then the new step is selected using the
              // index returned by the append or insert.
              oModel.ticketSelectionChanged2(application, ticketRes);
              iMain.getTicketStepModel().SelectedTicketStepChanged(TGFS_TTicketStepModel.DuplTaskName(ticketNew.TaskName(), index));        
           }
           catch (Exception e) {
              e.printStackTrace();
           }          
        }
        // WorkflowAction passes false because it refreshes the title itself after this returns.
        if (updateTicketName) {
            updateTicketName();
        }
        // Brings the editing window back in front after the pick dialog closes.
        if (aWindow != null) {
           aWindow.toFront();
        }
    }
    
    //
    // Getter for ticspec.
    //
    
    String GetTicSpec() {
        return iDocument.GetTicSpec();
    }

    //
    // Free resources.
    //

    public void BGFree() {
        freeTicket();
        iMain.BGFree();
        if (iFilterMenu != null) {
            iFilterMenu.BGFree();
        }
        iDocument = null;
        iActions = null;
        iMain = null;
        iFilterMenu = null;
    }

    /**
     * Reads the current user's "SHOW_DEFTIC" preference; an unset preference means default tickets
     * are shown.
     */
    private void initializeIncludeDefaultTickets() {
         // Initialize properties for showing default tickets
        final Boolean showTickets = (Boolean)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),
                                                                                       "SHOW_DEFTIC");
        boolean vSdt = true;
        if (showTickets != null) {
            vSdt = showTickets.booleanValue();
        }
        iMain.SetIncludeDefaultTickets(vSdt);
    }

    //
    // Private functions.
    //
    
    private String assignTicket(AT_TTicket aTicket) {
        freeTicket();
        String ticSpec = null;
        if (aTicket != null) {
            AT_TTicket ticket = (AT_TTicket) UTL_TObjectCopier.Copy(aTicket);
            ticSpec = TGFS_TTicket.StoreInternalTicket(getNameForNewTicket(aTicket.TaskName()), ticket);
        }
        return ticSpec;
    }
    
    /**
     * Releases the internal ticket the panel currently names, so replaced tickets do not stay
     * stored.
     */
    private void freeTicket() {
        String currentTicket = iMain.getTicketModel().getCurrentNamedTicket();
        if (currentTicket != null) {
            TGFS_TTicket.FreeInternalTicket(currentTicket);
        }
    }

    private void recallWorkflowActionsIfNeeded() {
        if (!TGFS_TNewTicketModel.sCtxHF.equals(iMode)) {
           recallWorkflowActions();
        }
    }

    /**
     * Example: with no ticket, delete and insert are off and add stays on, even without a license,
     * so a first ticket can be picked. With a ticket and a license, all three are on. With a
     * ticket but no license, only delete is on.
     */
    private void recallWorkflowActions() {
        boolean ticActive = true;
        boolean addActive = true;
        boolean insActive = true;
        boolean delActive = true;
        AT_TTicket ticket = iMain.getOptionsModel().getCurrentTicket();
        if (ticket == null) {
            ticActive = false;
            delActive = false;
            insActive = false;
        }
        Action delAction = GetAction(sAcWFDel);
        if (delAction != null) {
            delAction.setEnabled(delActive);
        }
        // Without workflow license no steps can be added to an existing ticket.
        if (!sWFLic && ticActive) {
            insActive = false;
            if (ticket != null) {
                addActive = false;
            }
        }
        Action action = GetAction(sAcWFAdd);
        if (action != null) {
             action.setEnabled(addActive);
        }
        action = GetAction(sAcWFIns);
        if (action != null) {
             action.setEnabled(insActive);
        }
    }
    
    /**
     * Every mode gets save and close plus the three workflow actions, with insert and delete
     * disabled until a ticket exists. Actions registered with a null name show only their icon.
     */
    private void createActions() {
        int meta = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        BG_TImageIcon newIcon = BG_TImageIcon.LoadImageFor("ticket_new_button");
        BG_TImageIcon saveIcon = BG_TImageIcon.LoadImageFor("ticket_save_button");

        // Save and Save As start disabled; TicketChangeHandler turns them on once a ticket is
        // shown.
        if (TGFS_TNewTicketModel.sCtxNT.equals(iMode)) {
            AbstractAction action = new TicketAction(Loc.translate("p.m.NEW"), sAcNewTicket, null, null);
            RegAction(action);
            action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, meta));        
            RegAction(new TicketAction(null, sAcNewTicket2, newIcon, null));

            action = new TicketAction(Loc.translate("p.m.SAV"), sAcTicSave, null, null);
            RegAction(action);
            action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, meta));
            action.setEnabled(false);

            action = new TicketAction(Loc.translate("p.m.SAVA"), sAcTicSaveAs, null, null);
            RegAction(action);
            action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, meta | InputEvent.SHIFT_DOWN_MASK));
            action.setEnabled(false);

            action = new TicketAction(Loc.translate("tgf.caption.CLOSE"), sAcQuit, null, null);
            RegAction(action);
            action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, meta));
        }
        else if (TGFS_TNewTicketModel.sCtxHF.equals(iMode)) {
            RegAction(new TicketAction(null, sAcQuitDlg, null, null));
        }

        RegAction(new TicketAction(Loc.translate("p.m.SC"), sAcTicSaveClose, saveIcon, null));
        RegAction(new WorkflowAction(Loc.translate("tgf.wf.add"), sAcWFAdd, null, null));
        AbstractAction action = new WorkflowAction(Loc.translate("tgf.wf.ins"), sAcWFIns, null, null);
        RegAction(action);
        action.setEnabled(false);
        action = new WorkflowAction(Loc.translate("tgf.wf.del"), sAcWFDel, null, null);
        RegAction(action);
        action.setEnabled(false);
     }

     
     /**
      * Deleting from a ticket that is not a chain clears the whole selection. For a chain, the
      * current step is removed and the shortened chain's task becomes the current action and task
      * name.
      */
     private void DosAcWFDel(Window aWindow) {
        TGFS_TOptionsModel oModel = iMain.getOptionsModel();
        AT_TTicket ticket = oModel.getCurrentTicket();
        if (!TGFS_TTicket.IsChainTicket(ticket)) {
           iMain.getActions().SetCurrentAction(null);
           oModel.ticketSelectionChanged2(null, null);
        }
        else {
           try {
              // Remove the current step from the chain
              AT_TTicket ticketNew = TGFS_TTicket.OmitStep(ticket,
                                                           iMain.getTicketStepModel().getCurrentTaskName());
              iMain.getActions().SetCurrentAction(ticketNew.TaskName());
              iMain.getTicketModel().ChangeTaskName(ticketNew.TaskName());
              oModel.ticketSelectionChanged2(oModel.getCurrentTask(), ticketNew);
           }
           catch (Exception e) {
               e.printStackTrace();
           }
        }
        if (aWindow != null) {
           aWindow.toFront();
        }
    }

    /**
     * Returns the chosen ticket spec, or null if the dialog was cancelled, another pick was
     * already open, or an error was printed. With null file types, the currently available actions
     * are offered; otherwise the union of tasks for those types is offered, minus deprecated ones.
     */
    private String chooseTicket(Window aWindow, String[] aFileTypes) {
        String ticSpec = null;
        boolean ok = false;
        try {
           synchronized(sLock) {
              // Only one ticket pick dialog at a time.
              if (sLock.length() <= 0) {
                 sLock.append("a");
                 ok = true;
              }
           }
           if (ok) {
              Vector aval = iMain.getActions().getCurrentAvailableActions();
              if (aFileTypes != null) {
                 aval = new Vector(30);
                 TGFS_TActions.CalculateAvailableActionsUnion(aFileTypes, aval);
                 // Omit deprecated tasks.
                 TGFS_TActions.OmitDeprecatedTasks(aval);
              }
              // Initialize properties for showing default tickets
              initializeIncludeDefaultTickets();
              ticSpec = TGFS_TTicketPickDialog.PickTicket(aWindow,
                                                          Loc.translate("tgf.tit.wfadd"),
                                                          iMain.GetCurrJobFolder(),
                                                          null,
                                                          aval,
                                                          iMain.getTicketFilterModel().IsIncludeGlobalT(), 
                                                          iMain.getTicketFilterModel().IsIncludeJobT(),
                                                          iMain.IsIncludeDefaultTickets(),
                                                          iMain.getTicketFilterModel().IsPublicTicketsOnly());
           }        
        }
        catch (Exception e) {
           e.printStackTrace();
        }
        finally {
            // Clearing in finally means neither an exception nor a cancel leaves the flag set.
            sLock.setLength(0);
        }
        return ticSpec;
    }
    
    /**
     * Walks backwards from curLev to find the output types that feed the insertion point. A
     * "forktask" step whose "PCCO" parameter is TRUE yields the wildcard; other fork steps are
     * skipped. A step whose application has output types, or any non-transparent step, ends the
     * walk. A transparent step without output types is skipped. Returns null when the walk runs
     * past the first step or no application is found.
     */
    private String[] getPreviousOutputTypes(AT_TTicket ticket, String curLev) {

        // Example: for steps A, B, C with C current, where B is transparent and has no output
        // types, the walk skips B and returns A's output types.
        String prevStep = iMain.getTicketStepModel().CalcPrev(ticket, curLev);
        TGF_TApplication lastApp = null;
        boolean stop = false;
        String[] fLast = null;
        while (!stop) {
           if (prevStep != null) {
              AT_TTicket subTk = TGFS_TTicket.FindStep(ticket, prevStep);
              if (subTk.TaskName().equals("forktask")) {
                 Object defaultSpec = subTk.Parameters().get("PCCO");
                 if (Boolean.TRUE.equals(defaultSpec)) {
                    stop = true;
                    fLast = sAllFileTypes;
                    // With stop set, continue just ends the loop and skips the fLast lookup below.
                    continue;
                 }
                 prevStep = iMain.getTicketStepModel().CalcPrev(ticket, prevStep);
              }
              else {
                 TGF_TApplication theApp = null;
                 boolean stop2 = false;
                 theApp = TGFS_TActions.GetApplication(subTk.TaskName());
                 if (theApp != null) {
                   String[] outTypes = theApp.getOutputTypes();
                   if (outTypes != null && outTypes.length > 0) {
                      stop2 = true;
                   }
                 }
                 if (!stop2 && subTk.Transparency()) {
                    prevStep = iMain.getTicketStepModel().CalcPrev(ticket, prevStep);
                 }
                 else {
                    stop = true;
                    // Output types are looked up again by the step's real task name after the loop
                    // ends.
                    lastApp = TGFS_TActions.GetApplication(TGFS_TTicketStepModel.RealTaskName(prevStep));
                 }
              }
           }
           else {
               stop = true;
           }
        }
        if (fLast == null && lastApp != null) {
            fLast = lastApp.getOutputTypes();
        }
        return fLast;
    }
    
    /**
     * Builds the title as "<short name> - <localized task><workflow suffix>". With a spec of short
     * name "r" and a chain ticket whose task is localized as "T", the title is "r - T" followed by
     * sWFStr. With no ticket it is just "r", or "untitled" when there is no spec. Errors are
     * ignored and keep the labels collected so far.
     */
    private void updateTicketName() {
        String ticketLabel = "";
        String taskLabel = "";
        String wfInfo = "";
        try {
            ticketLabel = iDocument.GetShortName();
            if (ticketLabel == null) {
                ticketLabel = "untitled";
            }
            AT_TTicket ticket = iMain.getOptionsModel().getCurrentTicket();
            if (ticket != null) {
                taskLabel = ticket.TaskName();
                TGF_TApplication app = TGFS_TActions.GetApplication(taskLabel);
                if (app != null) {
                    taskLabel = app.getLocalizedTaskName();
                }
                if (TGFS_TTicket.IsChainTicket(ticket)) {
                   wfInfo = TGFS_TTicketSelectionModel.sWFStr;
                }
            }
        } catch (Exception exc) {
        }
        StringBuilder buffer = new StringBuilder(80);
        buffer.append(ticketLabel);
        if (!taskLabel.isEmpty()) {
            buffer.append(" - ");
            buffer.append(taskLabel);
            buffer.append(wfInfo);
        }
        // PropertyChangeSupport skips events whose old and new values are equal; a fixed old value
        // of "%$" makes it fire each time unless the title is exactly "%$".
        firePropertyChange(sTicNamProp, "%$", buffer.toString());
    }
    
    //
    // Own classes.
    //

    private class TicketAction extends AbstractAction {
        
        /**
         * NAME is set only when given, so the icon-only new action shows no text.
         */
        public TicketAction(String aName, String aActionCommand, Icon aIcon, String aShortDescription) {
            if (aName != null) {
                putValue(Action.NAME, aName);
            }
            putValue(Action.ACTION_COMMAND_KEY, aActionCommand);
            if (aShortDescription != null) {
                putValue(Action.SHORT_DESCRIPTION, aShortDescription);
            }
            if (aIcon != null) {
                putValue(Action.SMALL_ICON, aIcon);
            }
        }

        /**
         * Dispatches on the action command using the window that holds the event source. Every
         * command ends with a title refresh.
         */
        public void actionPerformed(ActionEvent aEvent) {
            String comment = aEvent.getActionCommand();
            Window window = BGUtilities.WindowForComponent((Component)aEvent.getSource());
            if (sAcNewTicket.equals(comment) || sAcNewTicket2.equals(comment)) {
                DosAcNewTicket();
            }
            else if (sAcQuit.equals(comment)) {
                Action action = GetAction(TGFS_TNewTicketModel.sAcTicSave);
                // Outside sCtxHF, an unnamed ticket that can be saved is offered Save As before
                // closing. The window closes whatever Save As returns.
                if (!TGFS_TNewTicketModel.sCtxHF.equals(iMode) && action.isEnabled()) {
                    String shortName = iDocument.GetShortName();
                    if (shortName == null || (shortName.equals("untitled"))) {
                        DosAcTicSaveAs(window);
                    }
                }
                DosAcQuit(window);
            }
            else if (sAcTicSave.equals(comment)) {
                DosAcTicSave(window);
            }
            else if (sAcTicSaveClose.equals(comment)) {
                // The window is closed only when DosAcTicSave returns true, which means the save
                // was neither cancelled nor failed.
                if (DosAcTicSave(window)) {
                    DosAcQuit(window);
                }
            }
            else if (sAcTicSaveAs.equals(comment)) {
                DosAcTicSaveAs(window);
            }
            else if (sAcQuitDlg.equals(comment)) {
                // Clearing the selection makes TicketChangeHandler disable the save actions before
                // the dialog closes.
                iMain.getOptionsModel().ticketSelectionChanged2(null, null);
                DosAcQuit(window);
            }
            updateTicketName();
        }
        
        /**
         * Dialogs are only hidden so their owner can still read them; other windows are also
         * disposed. The quit event fires even with a null window. Old and new values are both
         * null, which PropertyChangeSupport still fires.
         */
        private void DosAcQuit(Window aWindow) {
            if (aWindow != null) {
                aWindow.setVisible(false);
                if (!(aWindow instanceof Dialog)) {
                    aWindow.dispose();
                }
            }
            TGFS_TNewTicketModel.this.firePropertyChange(TGFS_TNewTicketModel.sQuitPerformedProp, null, null);
        }

        /**
         * Opens a separate empty editor in the same job folder and copies this model's listeners
         * onto it, so they hear that window's events too.
         */
        private void DosAcNewTicket() {
            TGFS_TNewTicketFrame ticketFrame = 
                        new TGFS_TNewTicketFrame(iJobEnabled, iMain.GetProxyProvider());
            ticketFrame.Set(iMain.GetCurrJobFolder(), (String) null);
            ticketFrame.setVisible(true);
            ticketFrame.pack();
            ticketFrame.setLocationRelativeTo(null);
            PropertyChangeListener[] listeners = TGFS_TNewTicketModel.this.getPropertyChangeListeners();
            for (int i = 0; i < listeners.length; i++) {
                ticketFrame.AddPropertyChangeListner(listeners[i]);
            }
        }

        /**
         * Returns whether the save went ahead. It needs a current ticket and overwrites the named
         * ticket in place only when it is named, not locked and not the job-less "Default" ticket.
         * In sCtxHF mode it always saves in place, with no prompt or name. Every other case is
         * handed to DosAcTicSaveAs.
         */
        private boolean DosAcTicSave(Window aWindow) {
            boolean newTicket = true;
            TGFS_TOptionsModel oModel = iMain.getOptionsModel();
            AT_TTicket ticket = oModel.getCurrentTicket();
            String shortName = iDocument.GetShortName();
            String ticSpec = iDocument.GetTicSpec();
            boolean isLocked = ticket.Locked();
            String jobFolder = null;
            boolean isDefTic = false;
            if (ticSpec != null) {
                jobFolder = TGFS_TTicket.JobFolderFromTicketName(ticSpec);
                if (jobFolder == null) {
                    isDefTic = shortName.equals("Default");
                }
            }
            if (((shortName != null && !(shortName.equals("untitled"))) && !isLocked && !isDefTic) || sCtxHF.equals(iMode)) {
                try {
                    boolean ok = true;
                    if (!sCtxHF.equals(iMode)) {
                       String message = "tgf.message.TICKET_OVERWRITE_CONFIRM";
                       // Only button 0 saves. Button 1 skips the save yet returns true, so Save
                       // and Close still closes the window. Button 2 returns false and keeps it
                       // open.
                       int button = Msg.yesnoc(aWindow, message);
                       if (button != 0) {
                          ok = false;
                       }
                       if (button == 2) {
                          newTicket = false;
                       }
                    }
                    if (ok) {
                       String spec = null;
                       if (!sCtxHF.equals(iMode)) {
                          // Without sUAR, a ticket outside a job folder is refused, and a job
                          // folder ticket needs sJobTicketUAR.
                          if (!BG_TPerm.UAR(sUAR)) {
                             if (jobFolder == null) {
                                throw new BG_EUARException(sUAR);
                             }
                             else {
                                if (!BG_TPerm.UAR(sJobTicketUAR)) {
                                   throw new BG_EUARException(sJobTicketUAR);
                                }
                             }
                          }
                          String taskName = ticket.TaskName();
                          String ticketName = TGFS_TTicket.MakeFullTicketName(jobFolder,
                                                                              taskName,
                                                                              shortName);                              
                          // The name uses the ticket's current task, which may have changed
                          // through workflow edits; spec keeps the previous spec for the cleanup
                          // below.
                          spec = iDocument.SetTicSpec(ticketName);
                          iMain.getTicketModel().NamedTicketSelected(iDocument.GetTicSpec());
                       }
                       Number size = null;
                       if (!sCtxHF.equals(iMode)) {
                          size = iMain.SaveCurrentTicket();
                          // The save has already happened; a size above 2000000 only triggers a
                          // warning with a link to help.
                          if (size != null && size.longValue() > 2000000L) {
                             BG_TSizeFormatter formatter = new BG_TSizeFormatter();
                             Msg.warn(aWindow, Loc.translate("tgf.message.TICKET_SIZE_WARNING"),
                                              Loc.translate("tgf.info.TICKET_SIZE_WARNING",
                                                            formatter.getString(size),
                                                            formatter.getString(
                                                                    Long.valueOf(2000000L))
                                                           ),
                                              e -> BG_THelpManager.getInstance().openContextHelp("TicketSize"));
                          }
                       }
                       else {
                          iMain.SaveCurrentTicket(null, true, null);
                       }
                       if (!sCtxHF.equals(iMode)) {
                          // Remove the old ticket if it was stored under another task name
                          if (spec != null) {
                             // Example: a ticket stored under task "A" that now has task "B" is
                             // saved under "B", and the copy under "A" is deleted.
                             if (!TGFS_TTicket.TaskNameFromTicketName(spec).equals(ticket.TaskName())) {
                                TGFS_TTicket.DeleteTicket(spec);
                             }
                          }
                          TGFS_TNewTicketModel.this.firePropertyChange(TGFS_TNewTicketModel.sSaveAsProp, Boolean.FALSE, Boolean.TRUE);
                       }
                       recallWorkflowActionsIfNeeded();
                       TGFS_TNewTicketModel.this.firePropertyChange(sSavePerformedProp, Boolean.FALSE, Boolean.TRUE);
                    }
                } catch (BG_EUARException e) {
                   // A missing right is shown as a permission message; other failures are shown
                   // with the cause text and, for the size limit exception, a link to help. Both
                   // make the method return false.
                   newTicket = false;
                   BG_EUARException.Msg(aWindow, e);
                } 
                catch (Exception exc) {
                    newTicket = false;
                    exc.printStackTrace();
                    String name = Loc.translate(TGFS_TTicket.ShortTicketName(
                            iMain.getTicketModel().getCurrentNamedTicket()));
                    String pmessage = exc.getMessage();
                    if (pmessage == null) {
                        pmessage = exc.toString();
                    }
                    String message = Loc.translate("tgf.message.COULD_NOT_SAVE_TICKET",
                                                   name,
                                                   pmessage);
                    ActionListener htmlCallback = null;
                    if (exc instanceof TGFS_ETicketSizeLimitExceededException) {
                        htmlCallback = e -> BG_THelpManager.getInstance().openContextHelp("TicketSize");
                    }
                    Msg.err(aWindow, message, null, null, htmlCallback);
                }
            }
            else {
                return DosAcTicSaveAs(aWindow);
            }
            if (aWindow != null) {
                aWindow.toFront();
            }
            return newTicket;

        }
        
        /**
         * Returns false if the dialog is cancelled or an error occurs, otherwise true. For a task
         * without an application, or one that is not deprecated, it shows the save as dialog
         * prefilled from the ticket and saves under the chosen folder and name. A deprecated task
         * is instead offered a conversion to its replacement task.
         */
        private boolean DosAcTicSaveAs(Window aWindow) {
            boolean newTicket = true;
            try {
                String shortName = iDocument.GetShortName();
                TGFS_TOptionsModel oModel = iMain.getOptionsModel();
                AT_TTicket ticket = oModel.getCurrentTicket();
                String taskName = ticket.TaskName();
                TGF_TApplication app = TGFS_TActions.GetApplication(taskName);
                if (app == null || !app.IsDeprecated()) {
                    TGFS_TTicketSaveAsDialog2 dialog = new TGFS_TTicketSaveAsDialog2(aWindow,
                                                                                      iMain.GetCurrJobFolder(),
                                                                                      shortName);
                    dialog.SetTaskName(taskName);
                    dialog.setPublic(ticket.Public());
                    dialog.setLocked(ticket.Locked());
                    dialog.setLockedBy(ticket.LockedBy());
                    dialog.setTags(ticket.getTags());
                    dialog.setTicketMonitor(TGFS_TTicketMonitor.getRegisteredInstance(iMain.GetProxyProvider()));
                    dialog.SetShowSaveOptions(true);
                    // The dialog result is read by fixed positions: name, job folder, favorite
                    // flag, mark closed flag, targets, copy files flag and user info.
                    Object[] options = dialog.Show();
                    dialog.dispose();
                    dialog = null;
                    shortName = (String) options[0];
                    BG_TJFRef jobFolder = (BG_TJFRef) options[1];
                    Boolean addFavorite = (Boolean) options[2];
                    Boolean markClosed = (Boolean) options[3];
                    String[] targets = (String[])options[4];
                    Boolean copyAssociatedFiles= (Boolean) options[5];
                    BG_TUserInfo userInfo = (BG_TUserInfo) options[6];
                    if (shortName != null) {
                        // Same permission rule as a plain save, but applied to the folder chosen
                        // in the dialog.
                        if (!BG_TPerm.UAR(sUAR)) {
                           if (jobFolder == null) {
                              throw new BG_EUARException(sUAR);
                           }
                           else if (!BG_TPerm.UAR(sJobTicketUAR)) {
                              throw new BG_EUARException(sJobTicketUAR);
                           }
                        }
                        String jid = jobFolder != null ? jobFolder.GetJID() : null;
                        String ticketName = TGFS_TTicket.MakeFullTicketName(jid, taskName, shortName);
                        Number size = iMain.SaveCurrentTicket(ticketName,
                                                              true, 
                                                              markClosed,
                                                              targets,
                                                              copyAssociatedFiles,
                                                              userInfo);
                        if (size != null && size.longValue() > 2000000L) {
                            BG_TSizeFormatter formatter = new BG_TSizeFormatter();
                            Msg.warn(aWindow, Loc.translate("tgf.message.TICKET_SIZE_WARNING"),
                                     Loc.translate("tgf.info.TICKET_SIZE_WARNING",
                                                   formatter.getString(size),
                                                   formatter.getString(Long.valueOf(2000000L))),
                                     e -> BG_THelpManager.getInstance().openContextHelp("TicketSize"));
                       }
                       // The document, ticket model and options model all take the new spec, so a
                       // later plain save overwrites this name.
                       iDocument.SetTicSpec(ticketName);
                       iMain.getTicketModel().NamedTicketSelected(iDocument.GetTicSpec());
                       iMain.getOptionsModel().namedTicketSavedAs(iDocument.GetTicSpec());
                       TGFS_TNewTicketModel.this.firePropertyChange(TGFS_TNewTicketModel.sSaveAsProp, Boolean.FALSE, iDocument.GetTicSpec());
                       if (addFavorite) {
                          String taskNameLoc = null;
                          try {
                             taskNameLoc =
                                    TGFS_TTicketSelectionModel.GetLocalizedTaskName(TGFS_TTicket.ConstructTaskNameForChain(iMain.getOptionsModel().getCurrentTicket()));
                          }
                          catch (Exception e) {
                             e.printStackTrace();
                          }
                          TGFS_TFavoriteTicketModel.GetInstance().AddFavorite(iDocument.GetTicSpec(), taskNameLoc);                       
                       }                        
                       recallWorkflowActionsIfNeeded();
                    }
                    else {
                        newTicket = false;
                    }
                }
                else {
                    // Deprecated task: convert the ticket to its replacement task
                    String replacementTaskName = (String)app.GetDeprecated().GetDataOfChild("Repl", 47);
                    if (replacementTaskName == null) {
                        throw new Exception("No replacement for deprecated defined.");
                    }
                    // Converts a copy, so the current ticket stays unchanged if the user declines
                    // or a step fails. The task name is read back from the copy after SetTicket.
                    AT_ITicketContext factory = AT_TTicketContextFactory.GetInstance().NewInstance(replacementTaskName);      
                    if (factory == null) {
                        throw new Exception("No ticket context registered for " + replacementTaskName);
                    }
                    AT_TTicket ticket2 = (AT_TTicket) UTL_TObjectCopier.Copy(ticket);
                    factory.SetTicket(ticket2);
                    TGF_TApplication app2 = TGFS_TActions.GetApplication(ticket2.TaskName());
                    int ret = Msg.yesno(aWindow, Loc.translate("tgf.msg.CONVERT_DEPRECATED",
                                                    app.getLocalizedTaskName(),
                                                    app2.getLocalizedTaskName()));
                    // On yes, the converted ticket is saved with the same short name and job
                    // folder, and the old one is deleted. The editor is then reloaded from the new
                    // spec. Declining changes nothing and still returns true.
                    if (ret == 0) {
                        String ticketName = iDocument.GetTicSpec();
                        String ticketSpecNew =  TGFS_TTicket.MakeFullTicketName(
                                                   TGFS_TTicket.JobFolderFromTicketName(ticketName),
                                                   ticket2.TaskName(), shortName);
                        TGFS_TTicket.SaveTicket(ticket2, ticketSpecNew);
                        TGFS_TTicket.DeleteTicket(ticketName);      
                        TGFS_TNewTicketModel.this.firePropertyChange(TGFS_TNewTicketModel.sSaveAsProp, Boolean.FALSE, ticketName);              
                        iDocument.SetTicSpec(null);
                        iMain.getTicketModel().NamedTicketSelected(null);
                        Set(iMain.GetCurrJobFolder(), ticketSpecNew);
                    }
                }
            } catch (BG_EUARException e) {
                newTicket = false;
                BG_EUARException.Msg(aWindow, e);                
            } 
            catch (Exception exc) {
                newTicket = false;
                exc.printStackTrace();
                String name = Loc.translate(TGFS_TTicket.ShortTicketName(iMain.getTicketModel().getCurrentNamedTicket()));
                String pmessage = exc.getMessage();
                if (pmessage == null) {
                    pmessage = exc.toString();
                }
                String message = Loc.translate("tgf.message.COULD_NOT_SAVE_TICKET", name, pmessage);
                ActionListener htmlCallback = null;
                if (exc instanceof TGFS_ETicketSizeLimitExceededException) {
                    htmlCallback = e -> BG_THelpManager.getInstance().openContextHelp("TicketSize");
                }
                Msg.err(aWindow, message, null, null, htmlCallback);
            }
            if (aWindow != null) {
                aWindow.toFront();
            }
            return newTicket;        
        }       
    }
        
    /**
     * Its actions start enabled or disabled as createActions and recallWorkflowActions decide; the
     * name goes to the AbstractAction constructor.
     */
    private class WorkflowAction extends AbstractAction {
        
        public WorkflowAction(String aName, String aActionCommand, Icon aIcon, String aShortDescription) {
            super(aName);
            putValue(Action.ACTION_COMMAND_KEY, aActionCommand);
            if (aShortDescription != null) {
                putValue(Action.SHORT_DESCRIPTION, aShortDescription);
            }
            if (aIcon != null) {
                putValue(Action.SMALL_ICON, aIcon);
            }
        }

        public void actionPerformed(ActionEvent aEvent) {
            String comment = aEvent.getActionCommand();
            Window window = BGUtilities.WindowForComponent((Component) aEvent.getSource());
            if (sAcWFAdd.equals(comment) || sAcWFIns.equals(comment)) {
               DosAcWFAddIns(comment, window, false);
            }
            else if (sAcWFDel.equals(comment)) {
               DosAcWFDel(window);
            }
            updateTicketName();
        }
    }
    
    /**
     * Runs whenever the panel shows another ticket. A null ticket disables save, save and close,
     * and save as. In sCtxHF mode any ticket enables all three. Otherwise save and save and close
     * need a task with an application that is not deprecated, while save as needs only a ticket.
     */
    private class TicketChangeHandler implements TGFS_ITicketChangeListener {

        @Override
        public void TicketChanged(AT_TTicket aTicket, TGF_TApplication aNewTask, String aNamedTicket) throws Exception {
            boolean goodTicket = true;
            boolean isNewTicket = true;
            if (aTicket == null) {
                goodTicket = false;
                isNewTicket = false;                
            }
            else if (!TGFS_TNewTicketModel.sCtxHF.equals(iMode)) {
                if (aNewTask == null || aNewTask.IsDeprecated()) {
                    goodTicket = false;
                }
            }
            Action action = GetAction(TGFS_TNewTicketModel.sAcTicSaveClose);
            if (action != null) {
                action.setEnabled(goodTicket);
            }
            action = GetAction(TGFS_TNewTicketModel.sAcTicSave);
            if (action != null) {
                action.setEnabled(goodTicket);
            }
            action = GetAction(TGFS_TNewTicketModel.sAcTicSaveAs);
            if (action != null) {
                action.setEnabled(isNewTicket);
            }
            recallWorkflowActions();
        }
    }
    
    /**
     * The selected step decides where insert and delete act, so their enabling is recomputed on
     * each change.
     */
    private class TicketStepHandler implements TGFS_ITicketStepListener {

        public void TicketStepSelectionChanged(String aShortTaskName) {
            recallWorkflowActions();
        }
    }

    /**
     * Holds just the spec; the short name is derived from it on each call and is null while no
     * spec is set.
     */
    private static class TicketDocument {
        
        private String iTicSpec;

        /**
         * Returns the previous spec, which DosAcTicSave uses to delete a copy stored under an
         * older task name.
         */
        public String SetTicSpec(String aTicSpec) {
            String oldSpec = iTicSpec;
            iTicSpec = aTicSpec;
            return oldSpec;
        }

        public String GetTicSpec() {
            return iTicSpec;
        }

        public String GetShortName() {
            String shortName = null;
            if (iTicSpec != null) {
                shortName = TGFS_TTicket.ShortTicketName(iTicSpec);
            }
            return shortName;
        }
    }
}
