/*
 * Backs a Swing dialog for starting a task: it owns a TGFS_TMain, a table model of input files and
 * a table of actions keyed by command string, and tells the view about changes through
 * property-change events. Each of the outer class's three Set overloads first puts the model into
 * a context (new task, task from a given ticket, or import), and ContextSet enables or disables
 * actions for that context. The files table then filters its files against the current
 * application's input types and hands the matching ones to TGFS_TMain. Menu bars are built from
 * the registered actions, and presses come back through TaskModelAction, which routes each command
 * key to launching, picking, saving, reverting or favorites. BGFree nulls the shared state, so it
 * must be the last call.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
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
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TWindowMenu;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.utl.Pattern;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Model behind the new-task dialog: actions, menus and the list of input files.
 */
class TGFS_TNewTaskModel extends PropertyChangeSupport implements BG_IFreeable {
  
  /**
   * Mode before any Set call. It matches none of the three contexts, so ContextSet would leave
   * every action it controls enabled.
   */
  private static final Byte sCtxUndef = new Byte((byte)1);
  /**
   * Shared by all instances and only changed inside the synchronized NameForNewTicket, so every
   * generated internal ticket name gets its own number.
   */
  private static int sCounter;
  /**
   * Prefix of the names that NameForNewTicket builds for the ticket copies stored by
   * AssignTicketName.
   */
  private static final String sAutoTicketName = "NTASKMODEL/";
  
  /**
   * Context markers kept in iMode. They are compared with equals, and the IMP marker is also
   * compared by reference in DosAcSelFil; they are set by Set(BG_TJFRef, BG_TFileInfo[], String,
   * AT_TTicket), Set(String, AT_TTicket) and Set(BG_TJFRef, String[], byte) respectively.
   */
  static final Byte sCtxNT = new Byte((byte)10);
  static final Byte sCtxTM = new Byte((byte)11);
  static final Byte sCtxIMP = new Byte((byte)12);
  
  /**
   * Action command keys. Each TaskModelAction stores its key as ACTION_COMMAND_KEY, RegAction
   * files it under that key, and actionPerformed dispatches on it, so a key must stay unique among
   * the registered actions.
   */
  static final String sAcNewTask = "NT";
  static final String sAcLaunch = "L";
  static final String sAcLaunch2 = "L2";
  static final String sAcSelFil = "SF";
  static final String sAcQuit = "Q";
  static final String sAcSelAll = "SA";
  static final String sAcSelClr = "SC";
  static final String sAcTOpt = "TO";
  static final String sAcSelTic = "ST";
  static final String sAcSelTic2 = "ST2";
  static final String sAcTicRev = "RT";
  static final String sAcTicSav = "SAT";
  static final String sAcTicSavAs = "SATAS";
  static final String sAcAnno = "AN";
  static final String sAcNoti = "NF";
  static final String sAcShowF1 = "SHF1";
  static final String sAcSavPrefSF = "SHF2";
  static final String sAcApplyJP = "AJP";
  /**
   * Property names for the events this model fires to its listeners; the names below are written
   * as the property name, not as values.
   */
  static final String sChoosenTic = "CT";
  static final String sContextSet = "CTX";
  static final String sInputSectionNeeded = "ISN";
  static final String sShouldShowFiles = "SSF";
  static final String sTitleChange = "TCH";
  /**
   * Written on save of a ticket.
   */
  static final String sSaved = "SAVED"; 
  /**
   * Written on save-as of a ticket.
   */
  static final String sSavedAs = "SAVED AS";
  
  /**
   * Per-user preference key that holds the show-files choice as a Boolean; it is written by the
   * sAcSavPrefSF action and read in the new-task Set overload.
   */
  static final String sPrefShowFiles = "newtask_showfiles";
  
  /**
   * Column indices of the files table, 0 to 3 in this order. FilesTableModel sizes its header
   * array by them and getValueAt dispatches on them.
   */
  static final int sColApplicable = 0;
  static final int sColFilName = sColApplicable + 1;
  static final int sColFilDir = sColFilName + 1;
  static final int sColFilTyp = sColFilDir + 1;
  
  /**
   * Permission names checked with BG_TPerm.UAR when saving. Without the first, only job tickets
   * can be saved, and only if the second is held.
   */
  private static final String sUAR = "tgf.manage";
  private static final String sJobTicketUAR = "tgf.manage.job";
  /**
   * Read once per class load by the static block below. A failing lookup leaves it false, and a
   * configured value above 0 (for example 1) makes it true.
   */
  private static boolean sExclDeprecated = false;
  
  static {
    try {
      sExclDeprecated = BGUtilities.GetInteger("tgf.excldepr.newtask",0) > 0;
    }
    catch (Exception ignore) {
    }
  }
  
  // instance data
  //
  private boolean            iInputSectionNeeded;
  /**
   * Passed on to each further new-task frame opened by the sAcNewTask action.
   */
  private boolean            iJobEnabled = true;
  /**
   * Starts as a plain DefaultButtonModel. CreateMenuStructure replaces it with the show-files
   * checkbox's model and copies over the selected state, so later reads follow the menu item.
   */
  private ButtonModel        iShowFilesModel;
  /**
   * Current context. ContextSet, RecallChoosenTicket, TitleChange, DosAcSelFil, DosAcTicSavAs and
   * the table listener all read it to choose their behavior.
   */
  private Byte               iMode = sCtxUndef;
  /**
   * Null until AdjustMenuStructure creates the job-parameter checkbox. RecallUseJP does nothing
   * while it is null, so shuttle mode never touches it.
   */
  private JCheckBoxMenuItem  iUseJPModel;
  
  /**
   * The central task model; nearly every method delegates to it. It is null after BGFree.
   */
  TGFS_TMain iMain;
  
  /**
   * Triggers actions to occur when user clicks in the ticketlist table.  
   */
  TGFS_TTicketSelectorWatcher iTicketSelectorWatcher;
  
  /**
   * Transient. This is only filled while the new-task dialog is
   * running and fully cleaned on dispose (BGFree) of the dialog.
   */
  private TGFS_TTicketFilterMenu iFilterMenu;
  
  /**
   * Created in CreateActions and not placed in iActions. Menus add it directly, and ContextSet and
   * RecallChoosenTicket switch its enabled state.
   */
  private AddRemoveAsFavoriteAction iAddRemoveAsFavoriteAction;
  /**
   * When set, Trigger hands file changes to the data input of iMain instead of to iMain itself,
   * and DosAcTOpt passes the flag to the annotation handler.
   */
  private boolean             iShowLaunchOneTaskPerFileOption = false;
  /**
   * Maps command keys to actions. GetAction returns null for an unknown key, and Hashtable rejects
   * a null key in RegAction.
   */
  private Hashtable<String, Action>  iActions;
  /**
   * Serves both as the table model and as the selection listener handed out by GetFSTableModel and
   * GetFSSelectionListener.
   */
  private FilesTableModel     iFSModel;
  
  /**
   * Cleared whenever ContextSet enters the new-task context.
   */
  private AT_TTicket          iTic; // if set the ticket that was passed in the HandleTicket call
  
  /** If set, the internal name under which a copy of iTic is stored in TGFS_TTicket.
   */
  private String              iTicName;
  
  //
  // code
  //
  
  TGFS_TNewTaskModel(boolean jobEnabled, PL_TProxyProvider sp) {
    // Takes the shuttle-mode flag from TGFS_TUtl.
    this(jobEnabled, sp, TGFS_TUtl.isShuttleMode());
  }
  
  /**
   * The order matters: the actions must be registered by CreateActions before any Set call reaches
   * ContextSet, which looks up several of them by key.
   */
  TGFS_TNewTaskModel(boolean jobEnabled, PL_TProxyProvider sp, boolean shuttleMode) {
    // The source bean of PropertyChangeSupport is a fresh Object, so events fired here carry that
    // object as source, not this model.
    super(new Object());
    iJobEnabled = jobEnabled;
    // The first argument is always true for this dialog; shuttle mode decides which menus and
    // items are shown later.
    iMain = new TGFS_TMain(true, shuttleMode);
    iActions = new Hashtable<String, Action>(10);
    iFSModel = new FilesTableModel();
    iMain.SetProxyProvider(sp);
    // Applies the static exclusion flag to this TGFS_TMain's actions.
    iMain.getActions().SetExclDeprecated(sExclDeprecated);
    
    iTicketSelectorWatcher = new TGFS_TTicketSelectorWatcher(iMain);
    iTicketSelectorWatcher.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tgf.tit.seltic"));
    
    // copy Active Ticket filter to this dialog
    iMain.getTicketFilterModel().setActiveTicketFilter(TGFS_TTicketFilterModel.GetInstance().getActiveTicketFilter());
    
    // The watcher reports ticket picks through ListSelectionHandler, and every change of the files
    // table runs TableModelHandler.
    iTicketSelectorWatcher.SetListSelectionListener(new ListSelectionHandler());
    iFSModel.addTableModelListener(new TableModelHandler());
    
    // Selected by default, so files are shown until a Set overload or the menu checkbox decides
    // otherwise.
    iShowFilesModel = new DefaultButtonModel();
    iShowFilesModel.setSelected(true);
    
    // Assemble and register actions
    CreateActions();
    // Built on the ticket filter model of this model's own TGFS_TMain, which was just seeded with
    // the globally active filter.
    iFilterMenu = new TGFS_TTicketFilterMenu(iMain.getTicketFilterModel());
    
    // Each ticket-step change refreshes the job-parameter checkbox through RecallUseJP.
    iMain.getTicketStepModel().addTicketStepListener(new TicketStepHandler());
  }
  
  /**
   * Free all free-able items.
   */
  public void BGFree() {
    
    // The watcher is freed and nulled first, so a repeated BGFree skips it. The stored internal
    // ticket copy is released before iMain goes away.
    if (iTicketSelectorWatcher != null) {
      iTicketSelectorWatcher.BGFree();
    }
    iTicketSelectorWatcher = null;
    
    FreeTicketName();
    iTicName = null;
    
    // iMain is not checked for null, so a second BGFree call fails here.
    iMain.BGFree();
    
    if (iFilterMenu != null) {
      iFilterMenu.BGFree();
    }
    
    // After this point any method that reaches iMain, iActions or iFSModel throws, so the model
    // must not be used again.
    iActions = null;
    iFSModel = null;
    iMain = null;
    iFilterMenu = null;
    iTic = null;
    iUseJPModel = null;
  }
  
  
  boolean IsJobEnabled() {
    return iJobEnabled;
  }
  
  
  /**
   * Switches to the task-from-ticket context. It loads the ticket's job folder, input types and
   * inputs, and locks the ticket choice. Any exception inside the block is only printed, and the
   * show-files and title updates below still run.
   */
  void Set(String pJID, AT_TTicket tic) {
    
    // Runs before iTic is assigned, so the context switch cannot clear the ticket being set here.
    ContextSet(sCtxTM);
    try {
      iTic = tic;
      // Stores a copy of the ticket under a fresh internal name (for example NTASKMODEL/<task>/T3)
      // and releases any earlier copy.
      AssignTicketName(iTic);
      
      // A ticket without a job folder gets an empty BG_TJFRef, so SetJobFolder always receives an
      // object.
      BG_TJFRef ref = TGFS_TTicket.JobFolderFromTicket(iTic);
      if (ref == null) {
        ref = new BG_TJFRef();
      }
      iMain.SetJobFolder(ref);
      
      // Throws, and so skips the rest of the block, if the ticket's task has no application.
      String[] fts = TGFS_TActions.GetApplication(iTic.TaskName()).getInputTypes();
      Object[] args = TGFS_TTicket.CalcInputsFromTicket(iTic);
      // Fills the table with the ticket's inputs. Trigger then passes the matching ones to iMain
      // before HandleTicket sees them below.
      iFSModel.Set(fts, args);
      // The valid inputs are the files whose type matched the application's input types in the
      // call just above.
      iMain.HandleTicket(iTic, iTicName, iFSModel.GetValidInputs());
      
      // Asked of the flow options after HandleTicket, because the ticket decides whether inputs
      // can be chosen at all.
      iInputSectionNeeded = iMain.getOptionsModel().getCurrentFlowOptionsModel().NeedInputSection();
      
      GetAction(sAcSelFil).setEnabled(iInputSectionNeeded);
      // The old value is always the negation of the new one. PropertyChangeSupport skips events
      // whose old and new values are equal, so this guarantees the event fires.
      firePropertyChange(sInputSectionNeeded,
                         iInputSectionNeeded ? Boolean.FALSE : Boolean.TRUE,
                         iInputSectionNeeded ? Boolean.TRUE : Boolean.FALSE);
      // Refreshes launch, save, revert and favorite enablement for the ticket that is now chosen.
      RecallChoosenTicket();
      
      // The filter radio items cannot change the ticket list while a fixed ticket is in use.
      if (iFilterMenu != null) {
        JRadioButtonMenuItem[] items = iFilterMenu.GetMenuItems();
        for (int i = 0; i < items.length; i++) {
          items[i].setEnabled(false);
        }
      }
      
      // Copies the job's annotation, if the proxy returns one, into the submitter's launch options
      // under the key "annotation".
      if (pJID != null) {
        String anno = iMain.GetProxyProvider().GetTMProxy().GetAnnotation(pJID);
        if (anno != null) {
          TGFS_TTaskSubmitter ts = iMain.GetTaskSubmitter();
          ((TGFS_ITaskLaunchOptionsModel)ts).SetLaunchOption("annotation", anno);
        }
      }
    }
    catch (Exception exc) {
      exc.printStackTrace(); // TODO Logging !!
    }
    
    // In shuttle mode files are hidden, otherwise shown. FireShowFiles reports the change with its
    // old value.
    boolean oldShowFiles = iShowFilesModel.isSelected();
    iShowFilesModel.setSelected(!iMain.isShuttleMode());
    FireShowFiles(oldShowFiles, iShowFilesModel.isSelected());
    TitleChange();
  }
  
  
  /**
   * Set Files and Ticket. Files and ticket are OPTIONAL, so you may pass null for either of them.
   *
   * @param pJobRef the job folder to set.
   * @param extFiles the files to set, may be null.
   * @param pInternalTicketName may be null; otherwise the name of the ticket to handle.
   * @param ticket the ticket to handle; loaded by pInternalTicketName if null.
   */
  void Set(BG_TJFRef pJobRef, BG_TFileInfo[] extFiles, String pInternalTicketName, AT_TTicket ticket) {
    // Switches to the new-task context. This clears any previous ticket and its internal name and
    // re-enables file picking.
    ContextSet(sCtxNT);
    AT_TTicket l_ticket = null;
    try {
      // Job folder and files reach iMain before the ticket is handled, so HandleTicket sees them.
      iMain.SetJobFolder(pJobRef);
      iMain.FileSelectionChanged(extFiles);
      // A ticket is only handled when a name is given. A null ticket with a name is loaded by that
      // name; a ticket without a name is ignored.
      if (pInternalTicketName != null) {
        if (ticket == null) {
          l_ticket = TGFS_TTicket.LoadTicket(pInternalTicketName);
        }
        else {
          l_ticket = ticket;
        }
        iMain.HandleTicket(l_ticket, pInternalTicketName, extFiles);
      }
      
      // With no current application, fts stays null, and ContainedInStrArr then accepts every file
      // type.
      String[] fts = null;
      TGF_TApplication appl = iMain.getActions().getCurrentApplication();
      if (appl != null) {
        fts = appl.getInputTypes();
      }
      // Firing is off while the table is filled, so Trigger only updates the table and does not
      // call FileSelectionChanged again after iMain already received extFiles above.
      iFSModel.SetFire(false);
      iFSModel.Set(fts, extFiles);
      iFSModel.SetFire(true);
      RecallChoosenTicket();
    }
    catch (Exception exc) {
      exc.printStackTrace(); // TODO Logging !!
    }
    
    boolean oldShowFiles = iShowFilesModel.isSelected();
    // With files given outside shuttle mode, the user's saved preference decides, and a missing
    // preference hides the files. Otherwise files are shown unless in shuttle mode.
    if (extFiles != null && extFiles.length > 0 && !iMain.isShuttleMode()) {
      // The cast assumes the preference was saved as a Boolean, which the sAcSavPrefSF action
      // does.
      Boolean prefFiles = (Boolean)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), sPrefShowFiles);
      if(prefFiles == null) {
        iShowFilesModel.setSelected(false);
      }else {
        iShowFilesModel.setSelected(prefFiles.booleanValue());        
      }
    }
    else {
      iShowFilesModel.setSelected(!iMain.isShuttleMode());      
    }
    // Reports the possibly unchanged state. Equal Boolean values produce no event.
    FireShowFiles(oldShowFiles, iShowFilesModel.isSelected());
    TitleChange();
  }
  
  
  /**
   * Switches to the import context. It limits the available actions to the first task name and
   * starts with an empty file list; port_mode is not used. An empty taskNames array fails at the
   * index below, and the exception is only printed.
   */
  void Set(BG_TJFRef jr, String[] taskNames, byte port_mode) {
    ContextSet(sCtxIMP);
    try {
      iMain.SetJobFolder(jr);
      // An empty array, not null, clears the file selection in iMain.
      iMain.FileSelectionChanged(new BG_TFileInfo[0]);
      
      TGFS_TActions acts = iMain.getActions();
      // The full list is registered first, then the current-actions vector is cut down to just the
      // first name.
      acts.SetAvailableActions(taskNames);
      
      String cta = taskNames[0];
      Vector ta = acts.getCurrentAvailableActions();
      // Works on the vector returned by getCurrentAvailableActions, so this only narrows iMain's
      // list if that is the stored vector and not a copy.
      ta.removeAllElements();
      ta.addElement(cta);
      acts.SetCurrentAction(cta);
      
      // Fails if the first task has no registered application; the table then keeps its previous
      // contents.
      String[] fts = TGFS_TActions.GetApplication(cta).getInputTypes();
      BG_TFileInfo[] bgFiles = new BG_TFileInfo[0];
      iFSModel.Set(fts, bgFiles);
    }
    catch (Exception exc) {
      exc.printStackTrace(); // TODO Logging !!
    }
    
    boolean oldShowFiles = iShowFilesModel.isSelected();
    iShowFilesModel.setSelected(!iMain.isShuttleMode());
    FireShowFiles(oldShowFiles, iShowFilesModel.isSelected());
    TitleChange();
  }
  
  
  /**
   * Register a job-files connection.
   *
   * @param inputs the input files
   * @param newJob the newly created job
   */
  void ForceFil2Job(BG_TURL[] inputs, J_TJobWrapper newJob) {
    // Links every input to the same job in the submitter. An empty array links nothing, and a null
    // array throws.
    TGFS_TTaskSubmitter ts = iMain.GetTaskSubmitter();
    for (int i = 0; i < inputs.length; i++) {
      ts.AddFil2JobLink(inputs[i], newJob);
    }
  }
  
  
  TableModel GetFSTableModel() {
    return iFSModel;
  }
  
  ListSelectionListener GetFSSelectionListener() {
    return iFSModel;
  }
  
  
  /**
   * Hands the selection model of the file table to the files model.
   *
   * @param lsm
   */
  void NotifyTableSelectionModel(ListSelectionModel lsm) {
    // Must be called before the table's selection events arrive and before SelectAll or
    // DelSelection, which use this model without a null check.
    iFSModel.iSelectionModel = lsm;
  }
  
  
  /**
   * Delegates to the ticket model; may be null when no named ticket is selected.
   */
  String getCurrentNamedTicket() {
    TGFS_TTicketModel ticketModel = iMain.getTicketModel();
    return ticketModel.getCurrentNamedTicket();
  }
  
  
  /**
   * Switches to the given named ticket.
   *
   * @param pSelectedNamedTicket see {@link TGFS_TTicketModel}
   */
  void UserChangedTicket(String pSelectedNamedTicket) {
    try {
      // Derives the task from the ticket name, switches iMain to that task and ticket, and then
      // refreshes action enablement. Failures are only printed.
      String taskName = TGFS_TTicket.TaskNameFromTicketName(pSelectedNamedTicket);
      iMain.UserChangedSelectedTicket(taskName, pSelectedNamedTicket);
      RecallChoosenTicket();
    }
    catch (Exception exc) {
      exc.printStackTrace(); // TODO Logging !!
    }
  }
  
  
  /**
   * Switches to the picked ticket, if any; the title is refreshed either way.
   *
   * @param pSelectedNamedTicket
   */
  void UserChangedTicket2(String pSelectedNamedTicket) {
    // A null pick, for example a cancelled dialog, skips the switch, but the title is recomputed
    // either way.
    if (pSelectedNamedTicket != null) {
      UserChangedTicket(pSelectedNamedTicket);
    }
    TitleChange();
  }
  
  
  boolean OpenSelFilWin(Frame aFrame) {
    // The cast holds because sAcSelFil is registered as a TaskModelAction in CreateActions.
    TaskModelAction tma = (TaskModelAction)GetAction(TGFS_TNewTaskModel.sAcSelFil);
    return tma.DosAcSelFil(aFrame);
  }
  
  
  boolean OpenSelTicWin(Frame aFrame) {
    TaskModelAction tma = (TaskModelAction)GetAction(TGFS_TNewTaskModel.sAcSelTic);
    return tma.DosAcSelTic(aFrame);
  }
  
  
  /**
   * Builds File, View and, outside shuttle mode, Edit and Advanced menus from the registered
   * actions. Items created in shuttle mode that are not added still affect state; in particular
   * the show-files checkbox always takes over iShowFilesModel.
   */
  JMenuBar CreateMenuStructure() {
    
    JMenuBar b = new JMenuBar();
    
    JMenu featureMenu = new JMenu(Loc.translate("tgf.men.File"));
    b.add(featureMenu);
    
    JMenu editMenu = new JMenu(Loc.translate("tgf.men.Edit"));
    // The Edit menu is always filled below but is only attached to the bar outside shuttle mode.
    if (!iMain.isShuttleMode()) {
      b.add(editMenu);      
    }
    
    JMenu viewMenu = new JMenu(Loc.translate("tgf.men.View"));
    b.add(viewMenu);

    JMenu advMenu = new JMenu(Loc.translate("tgf.men.Adv"));
    if (!iMain.isShuttleMode()) {
      b.add(advMenu);      
    }
    
    JMenuItem mi;
    // On macOS a window menu is added after the Advanced menu.
    if (BG_TSystem.MAC_OS_X) {
       b.add(new BG_TWindowMenu());
    }
    
    mi = new JMenuItem(GetAction(sAcNewTask));
    if (!iMain.isShuttleMode()) {      
      featureMenu.add(mi);
    }
    
    // Launch through the menu uses sAcLaunch2, which carries the Ctrl+Enter accelerator. sAcLaunch
    // has the icon instead.
    mi = new JMenuItem(GetAction(TGFS_TNewTaskModel.sAcLaunch2));
    featureMenu.add(mi);
    
    featureMenu.addSeparator();
    // In shuttle mode file and ticket picking are kept out of the File menu; the actions still
    // exist.
    mi = new JMenuItem(GetAction(sAcSelFil));
    if (!iMain.isShuttleMode()) {
      featureMenu.add(mi);
    }
    mi = new JMenuItem(GetAction(sAcSelTic));
    if (!iMain.isShuttleMode()) {      
      featureMenu.add(mi);
      featureMenu.addSeparator();
    }
    
    // Revert and Quit are shown in every mode; save and save-as only outside shuttle mode.
    mi = new JMenuItem(GetAction(TGFS_TNewTaskModel.sAcTicRev));
    featureMenu.add(mi);
    featureMenu.addSeparator();
    mi = new JMenuItem(GetAction(TGFS_TNewTaskModel.sAcTicSav));
    if (!iMain.isShuttleMode()) {
      featureMenu.add(mi);
    }
    mi = new JMenuItem(GetAction(TGFS_TNewTaskModel.sAcTicSavAs));
    if (!iMain.isShuttleMode()) {
      featureMenu.add(mi);      
      featureMenu.addSeparator();
    }
    mi = new JMenuItem(GetAction(TGFS_TNewTaskModel.sAcQuit));
    featureMenu.add(mi);
    
    // File ops:
    // ---------
    editMenu.add(new JMenuItem(GetAction(sAcSelAll)));
    // Clear-selection starts disabled and is enabled by FilesTableModel.valueChanged while rows
    // are selected.
    editMenu.add(new JMenuItem(GetAction(sAcSelClr)));
    
    // Options ops:
    // ------------
    mi = new JCheckBoxMenuItem(GetAction(TGFS_TNewTaskModel.sAcSavPrefSF));
    // The checkbox is shown only outside shuttle mode, but its model is still used for
    // iShowFilesModel below.
    if (!iMain.isShuttleMode()){
      viewMenu.add(mi);   // iShowFilesModel is 'tied' to this
    }

    // The current state is read before the model is replaced, so whatever a Set overload chose is
    // kept.
    boolean showFiles = iShowFilesModel.isSelected();
    // From here on, toggling the checkbox changes iShowFilesModel directly.
    iShowFilesModel = mi.getModel();
    iShowFilesModel.setSelected(showFiles);
    // The sAcShowF1 action turns every toggle into a sShouldShowFiles event. The checkbox's own
    // action, sAcSavPrefSF, stores the choice as a preference.
    iShowFilesModel.addItemListener((ItemListener)GetAction(TGFS_TNewTaskModel.sAcShowF1));

    // The filter radio items are listed between separators only outside shuttle mode and only when
    // there are any.
    if (!iMain.isShuttleMode()) {      
      JRadioButtonMenuItem[] menuItems = this.iFilterMenu.GetMenuItems();
      if (menuItems != null && menuItems.length > 0) {
        viewMenu.addSeparator();
        for (int i = 0; i < menuItems.length; i++) {
          viewMenu.add(menuItems[i]);
        }
        viewMenu.addSeparator();
      }
    }
    
    // Task options are always shown; they open the annotation handler.
    mi = new JMenuItem(GetAction(sAcTOpt));
    viewMenu.add(mi);
    
    // Adv ops:
    // ---------
    mi = new JMenuItem(iAddRemoveAsFavoriteAction);
    // Favorite toggle and public parameters form the Advanced menu; AdjustMenuStructure later
    // rebuilds the last menu of the bar.
    advMenu.add(mi);
    mi = new JMenuItem(iMain.GetPublicParametersAction());
    advMenu.add(mi);
    
    
    return b;
  }
  
  
  /**
   * Rebuilds the last menu with the favorite and public-parameter items and prepares the job-parameter toggle.
   *
   * @param b
   */
  void AdjustMenuStructure(JMenuBar b) {
    // In shuttle mode the bar is left as CreateMenuStructure built it.
    if (iMain.isShuttleMode()) {
      return;
    }

    // Takes whichever menu is last in the bar and empties it, so the caller must pass a bar whose
    // last menu is the one to rebuild.
    JMenu jm = b.getMenu(b.getMenuCount() - 1);
    // The job-parameter checkbox is created and listened to, but is not added to the menu below.
    JMenuItem mi = new JCheckBoxMenuItem(GetAction(TGFS_TNewTaskModel.sAcApplyJP));
    iUseJPModel = (JCheckBoxMenuItem)mi;
    
    // Its toggles reach the sAcApplyJP action's itemStateChanged, which copies the state into the
    // ticket job-parameter model.
    iUseJPModel.addItemListener((ItemListener)GetAction(TGFS_TNewTaskModel.sAcApplyJP));
    // Cleared before re-adding, so calling this again does not duplicate the favorite and
    // public-parameter items.
    jm.removeAll();
    mi = new JMenuItem(iAddRemoveAsFavoriteAction);
    jm.add(mi);
    mi = new JMenuItem(iMain.GetPublicParametersAction());
    jm.add(mi);
    
    // Sets the new checkbox from the current job-parameter state straight away.
    RecallUseJP();
  }
  
  
  // access of actions
  // -----------------
  
  void RegAction(Action a) {
    // An action with the same command key replaces the earlier one.
    iActions.put((String)a.getValue(Action.ACTION_COMMAND_KEY), a);
  }
  
  Action GetAction(String cmdKey) {
    // Returns null for an unknown key; callers here call methods on the result without checking.
    return iActions.get(cmdKey);
  }
  
  Action getAddRemoveAsFavoriteAction() {
    return iAddRemoveAsFavoriteAction;
  }
  
  void setShowLaunchOneTaskPerFileOption(boolean b) {
    iShowLaunchOneTaskPerFileOption = b;
  }
  
  
  //-----------------------------------------------------------------------------
  // private code
  //-----------------------------------------------------------------------------
  

  // Here the transition from one fixed context to the other is to be controlled!!
  private void ContextSet(Byte pNewContext) {
    
    // The button+menu enablement is done here!
    boolean ntEnabled = true;
    // Each flag starts enabled. Only the branch for the new context turns some off; for example
    // the ticket context disables new-task, save and ticket selection, while import keeps ticket
    // selection on.
    boolean saveEnabled = true;
    boolean selTicEnabled = true;
    
    // The old mode is kept for the sContextSet event below.
    Byte oldMode = iMode;
    iMode = pNewContext;
    // New-task context: drops any fixed ticket and its stored internal copy, re-enables file
    // selection and lets everything, job parameters included, change.
    if (sCtxNT.equals(iMode)) {
      iTic = null;
      FreeTicketName();
      iTicName = null;
      iInputSectionNeeded = true;
      GetAction(sAcSelFil).setEnabled(iInputSectionNeeded);
      
      iMain.SetOnlyInputCanChange(false);
      iMain.getTicketJPModel().SetJPSupported(true);
    }
    else if (sCtxTM.equals(iMode)) {
      ntEnabled = false;
      saveEnabled = false;
      selTicEnabled = false;
      
      iMain.SetOnlyInputCanChange(true);
      iMain.getTicketJPModel().SetJPSupported(false);
    }
    else if (sCtxIMP.equals(iMode)) {
      ntEnabled = false;
      saveEnabled = false;
      iInputSectionNeeded = true;
      iMain.SetOnlyInputCanChange(true);
      iMain.getTicketJPModel().SetJPSupported(false);
    }
    
    // Applied after the branches so that every context leaves the same set of actions in a defined
    // state.
    GetAction(sAcNewTask).setEnabled(ntEnabled);
    
    GetAction(TGFS_TNewTaskModel.sAcTicSav).setEnabled(saveEnabled);
    GetAction(sAcSelTic).setEnabled(selTicEnabled);
    GetAction(TGFS_TNewTaskModel.sAcSelTic2).setEnabled(selTicEnabled);
    iTicketSelectorWatcher.setEnabled(selTicEnabled);
    this.iAddRemoveAsFavoriteAction.setEnabled(saveEnabled);
    
    // Equal old and new modes, for example two new-task Set calls in a row, produce no event.
    firePropertyChange(sContextSet, oldMode, iMode);
  }
  
  
  private void FireShowFiles(boolean old, boolean ne) {
    // Wraps the flags as Boolean constants; equal values fire nothing.
    firePropertyChange(sShouldShowFiles, old ? Boolean.TRUE : Boolean.FALSE, ne ? Boolean.TRUE : Boolean.FALSE);
  }
  
  
  /**
   * Releases the previous internal copy, then stores a deep copy, so later edits of the passed
   * ticket do not reach the stored one.
   */
  private void AssignTicketName(AT_TTicket ticket) {
    FreeTicketName();
    // The copy, not the original, is stored under the generated name.
    AT_TTicket myTic = (AT_TTicket)UTL_TObjectCopier.Copy(ticket);
    iTicName = TGFS_TTicket.StoreInternalTicket(NameForNewTicket(ticket), myTic);
  }
  
  private void FreeTicketName() {
    // Only releases the stored copy; callers null iTicName themselves afterwards.
    if (iTicName != null) {
      TGFS_TTicket.FreeInternalTicket(iTicName);
    }
  }
  
  
  private void RecallChoosenTicket() {
    // The options description decides: an empty description disables launch and save-as. A null
    // description would throw here.
    String currTicketName = iMain.getOptionsModel().getDescription();
    // For example a description "Scan" enables launch, launch2 and save-as.
    boolean ctxSaveEnabled = currTicketName.length() > 0;
    
    GetAction(sAcLaunch).setEnabled(ctxSaveEnabled);
    GetAction(TGFS_TNewTaskModel.sAcLaunch2).setEnabled(ctxSaveEnabled);
    GetAction(TGFS_TNewTaskModel.sAcTicSavAs).setEnabled(ctxSaveEnabled);
    
    // In the ticket context save, revert and favorites stay off even with a description.
    if(sCtxTM.equals(iMode)) {
      ctxSaveEnabled=false; 
    }
    
    // Otherwise they also need a known, non-deprecated application for the current task.
    if (ctxSaveEnabled) {
      String taskName = iMain.getOptionsModel().getCurrentTaskName();
      TGF_TApplication appl = null;
      if (taskName != null) {
        appl = TGFS_TActions.GetApplication(taskName);
      }
      // An unknown task name or a deprecated application turns save, revert and favorites off.
      if (appl == null || appl.IsDeprecated()) {
        ctxSaveEnabled = false;
      }
    }
    
    GetAction(TGFS_TNewTaskModel.sAcTicRev).setEnabled(ctxSaveEnabled);
    GetAction(TGFS_TNewTaskModel.sAcTicSav).setEnabled(ctxSaveEnabled);
    iAddRemoveAsFavoriteAction.setEnabled(ctxSaveEnabled);
    
    // Uses "" as old value, so an empty description fires nothing.
    firePropertyChange(sChoosenTic, "", currTicketName);
    // The job-parameter checkbox is only synced in the new-task context.
    if(sCtxNT.equals(iMode)) {
      RecallUseJP();
    }
  }
  
  
  private void RecallUseJP() {
    // Does nothing until AdjustMenuStructure has created the checkbox.
    if(iUseJPModel != null) {
      iUseJPModel.setSelected(iMain.getTicketJPModel().IsUseJP());
      java.util.ArrayList currJPList = iMain.getTicketJPModel().GetCurrJobParameters();
      // Applying job parameters is only possible when the model has a current list.
      GetAction(sAcApplyJP).setEnabled(currJPList != null);
    }
  }
  
  
  private void CreateActions() {
    
    // The platform menu shortcut modifier, for example Ctrl or Command, is used for every
    // accelerator below.
    int ctrlMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    Action a;
    BG_TImageIcon ici;
    
    ici = BG_TImageIcon.LoadImageFor("launch_task");
    
    // Every action is a TaskModelAction keyed by its command string. Some also get an accelerator,
    // a small icon or an initial disabled state.
    a = new TaskModelAction(Loc.translate("tgf.men.newtask"), sAcNewTask, null, null);
    RegAction(a);
    a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, ctrlMask));
    
    // The icon variant of launch, without accelerator; sAcLaunch2 below carries the accelerator.
    RegAction(new TaskModelAction(Loc.translate("tgf.men.Launch"), sAcLaunch, ici, null));
    
    // Same label as sAcLaunch, with Ctrl+Enter as accelerator.
    a = new TaskModelAction(Loc.translate("tgf.men.Launch"), TGFS_TNewTaskModel.sAcLaunch2, null, null);
    RegAction(a);
    a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, ctrlMask));
    
    a = new TaskModelAction(Loc.translate("tgf.men.selfil"), sAcSelFil, null, null);
    RegAction(a);
    // Shift+Ctrl+A opens the file picker; Ctrl+A alone selects all rows.
    a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, (ctrlMask | InputEvent.SHIFT_DOWN_MASK)));
    
    a = new TaskModelAction(Loc.translate("tgf.men.quit"), sAcQuit, null, null);
    RegAction(a);
    a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, ctrlMask));
    
    a = new TaskModelAction(Loc.translate("tgf.men.selall"), sAcSelAll, null, null);
    RegAction(a);
    a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, ctrlMask));
    
    a = new TaskModelAction(Loc.translate("tgf.men.selclr"), sAcSelClr, null, null);
    RegAction(a);
    // Delete without modifier removes the selected rows.
    a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    // Starts disabled until rows are selected.
    a.setEnabled(false);
    
    a = new TaskModelAction(Loc.translate("tgf.men.taskopt"), sAcTOpt, null, null);
    RegAction(a);
    
    a = new TaskModelAction(Loc.translate("tgf.men.seltic"), sAcSelTic, null, null);
    RegAction(a);
    a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, ctrlMask));
    
    ici = BG_TImageIcon.LoadImageFor("ticket_list");
    // Icon-only variant of ticket selection; it dispatches like sAcSelTic.
    a = new TaskModelAction("", sAcSelTic2, ici, null);
    RegAction(a);
    
    a = new TaskModelAction(Loc.translate("tgf.men.ticrev"),sAcTicRev, null, null);
    RegAction(a);
    a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, ctrlMask));
    
    a = new TaskModelAction(Loc.translate("tgf.men.ticsav"),sAcTicSav, null, null);
    RegAction(a);
    a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, ctrlMask));
    
    a = new TaskModelAction(Loc.translate("tgf.men.ticsava"),sAcTicSavAs, null, null);
    RegAction(a);
    a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, ctrlMask | InputEvent.SHIFT_DOWN_MASK));
    
    // Created here but not registered in iActions; the menus add it directly.
    iAddRemoveAsFavoriteAction = new AddRemoveAsFavoriteAction();
    
    // sAcShowF1 only serves as the item listener on the show-files model; sAcSavPrefSF is the
    // checkbox's own action and saves the preference.
    a = new TaskModelAction(Loc.translate("tgf.men.showfiles"), sAcShowF1, null, null);
    RegAction(a);
    
    // Shares the label of sAcShowF1 because its checkbox stands for the same setting.
    a = new TaskModelAction(Loc.translate("tgf.men.showfiles"), sAcSavPrefSF, null, null);
    RegAction(a);
    
    ici = BG_TImageIcon.LoadImageFor("annotation");
    a = new TaskModelAction("", sAcAnno, ici, null);
    RegAction(a);
    
    // Forwards presses to the notification listener of iMain.
    RegAction(new TaskModelAction("", sAcNoti, null, null));
    
    a = new TaskModelAction(Loc.translate("tgf.men.usejp"),sAcApplyJP, null, null);
    RegAction(a);
  }
  
  private void TitleChange() {
    // Both parts stay empty if nothing applies or if any step throws; the title then shows only
    // the new-task prefix, or nothing in the ticket context.
    String newTitle = "";
    String tJobLabel = "";
    try {
      
      TGFS_TTicketModel tm = iMain.getTicketModel();
      String currNamedTicket = tm.getCurrentNamedTicket();
      
      boolean checkManually = false;
      // For a user-visible named ticket the title is its short name, plus the job-ticket label
      // when the name carries a job folder.
      if (currNamedTicket != null) {
        // Internal names, such as the generated NTASKMODEL ones, are resolved through the current
        // ticket below.
        if (TGFS_TTicket.IsInternalTicketName(currNamedTicket)) {
          // internal names are not shown; the title is taken from the current ticket
          checkManually = true;
        }
        else {
          newTitle = TGFS_TTicket.ShortTicketName(currNamedTicket);
          if (TGFS_TTicket.JobFolderFromTicketName(currNamedTicket) != null) {
            tJobLabel = Loc.translate("tgf.cap.jt");
          }
        }
      }
      // Falls back to the current ticket's own name; an unnamed ticket shows the task name
      // instead.
      if (checkManually) {
        AT_TTicket currTicket = iMain.getOptionsModel().getCurrentTicket();
        if (currTicket != null) {
          String internalName = currTicket.Name();
          if (internalName != null && internalName.length() > 0) {
            newTitle = TGFS_TTicket.ShortTicketName(internalName);
            if (TGFS_TTicket.JobFolderFromTicketName(internalName) != null) {
              tJobLabel = Loc.translate("tgf.cap.jt");
            }
          }
          else { // unnamed ticket: use the localized task name
            
            // Starts with the raw task name and uses the localized one when an application is
            // registered for it.
            newTitle = currTicket.TaskName();
            TGF_TApplication app = TGFS_TActions.GetApplication(newTitle);
            if (app != null) {
              newTitle = app.getLocalizedTaskName();
            }
            // Chain tickets get the workflow label appended.
            if (TGFS_TTicket.IsChainTicket(currTicket)) {
              tJobLabel = TGFS_TTicketSelectionModel.sWFStr;
            }
            
          }
        }
      }
      
    }
    catch (Exception exc) {
    }
    
    StringBuffer sb = new StringBuffer(80);
    // Outside the ticket context the title starts with the localized new-task caption and " - ".
    if (!sCtxTM.equals(iMode)) {
      sb.append(Loc.translate("tgf.cap.newtask"));
      sb.append(" - ");
    }
    if (newTitle.length() > 0) {
      sb.append(newTitle);
      sb.append(tJobLabel);
    }
    // The old value "%$" differs from any normal title, so the event fires every time.
    firePropertyChange(TGFS_TNewTaskModel.sTitleChange, "%$", sb.toString());
  }
  
  
  private void addRemoveAsFavorite(boolean add) {
    // Without a frame, errors are only printed instead of being shown in a dialog.
    addRemoveAsFavorite(add, null);
  }
  
  private void addRemoveAsFavorite(boolean add, Frame parentFrame) {
    String currNamedTicket = iMain.getTicketModel().getCurrentNamedTicket();
    
    // Nothing happens while no named ticket is selected.
    if (currNamedTicket == null) {
      return;
    }
    try {
      if (add) {
        String localizedTaskName = null;
        try {
          // The localized task name is optional. If building it fails, the favorite is still added
          // with a null name.
          String tn = TGFS_TTicket.ConstructTaskNameForChain(iMain.getOptionsModel().getCurrentTicket());
          localizedTaskName = TGFS_TTicketSelectionModel.GetLocalizedTaskName(tn);
        }
        catch (Exception exc) {
          exc.printStackTrace(); // TODO Logging !!
        }
        // Adds under the full named-ticket string; removal below uses the same key.
        TGFS_TFavoriteTicketModel.GetInstance().AddFavorite(currNamedTicket, localizedTaskName);
      }
      else {
        TGFS_TFavoriteTicketModel.GetInstance().RemoveFavorite(currNamedTicket);
      }
    }
    catch (Exception exc) {
      // With a frame the error appears as a dialog, using the message or, if it is null, the
      // exception's text.
      if (parentFrame != null) {
        String msg = exc.getMessage();
        if (msg == null) {
          msg = exc.toString();
        }
        if (add) {
          Msg.error(parentFrame, "tgf.msg.COULD_NOT_ADDFAV", msg, exc);
        }
        else {
          Msg.error(parentFrame, "tgf.msg.COULD_NOT_REMOVEFAV", msg, exc);
        }
      }
      else {
        exc.printStackTrace(); // TODO Logging !!
      }
    }
  }
  
  
  private static synchronized String NameForNewTicket(AT_TTicket ticket) {
    // Incremented before use, so the first name is, for example, NTASKMODEL/<task>/T1.
    sCounter += 1;
    return new StringBuffer(80).append(sAutoTicketName).append(ticket.TaskName()).
      append("/").append("T").append(String.valueOf(sCounter)).toString();
  }
  
  
  // nested classes
  //
  
  private class TaskModelAction extends AbstractAction implements ItemListener {
    
    // runtime data
    private boolean iLockVal = false;
    /**
     * Only the file-selection action has a lock. DosAcSelFil synchronizes on it, so only that
     * action may call it.
     */
    private Byte iLock;
    
    
    public TaskModelAction(String n, String cmdKey, Icon ico, String toolTip) {
      super(n);
      putValue(ACTION_COMMAND_KEY, cmdKey);
      if (toolTip != null) {
        putValue(SHORT_DESCRIPTION, toolTip);
      }
      if (ico != null) {
        putValue(SMALL_ICON, ico);
      }
      if (sAcSelFil.equals(cmdKey)) {
        // Set only for sAcSelFil; other actions keep a null lock.
        iLock = new Byte((byte)5);  // guards against opening the file selection twice
      }
    }
    
    
    /**
     * Reacts only for the show-files and job-parameter keys; other item events are ignored.
     */
    public void itemStateChanged(ItemEvent ie) {
      String acCmdKey = (String)getValue(ACTION_COMMAND_KEY);
      // Passes the negated state as the old value, so every toggle fires sShouldShowFiles.
      if (sAcShowF1.equals(acCmdKey)) {
        FireShowFiles(!iShowFilesModel.isSelected(), iShowFilesModel.isSelected());
      }
      else if (sAcApplyJP.equals(acCmdKey)) {
        // Copies the checkbox state into the ticket job-parameter model.
        iMain.getTicketJPModel().SetUseJP(iUseJPModel.isSelected());
      }
    }
    
    public void actionPerformed(ActionEvent ae) {
      String acCmdKey = ae.getActionCommand();
      
      // Try to find the source-frame for this press
      Frame srcFrame = null;
      // Presses from menu items or buttons resolve to their frame. Other sources leave srcFrame
      // null, and the dialogs below then get a null parent.
      if (ae.getSource() instanceof Component) {
        srcFrame = BGUtilities.FrameForComponent((Component)ae.getSource());
      }
      
      // Opens a new independent new-task frame sharing the proxy provider; it does not affect this
      // model.
      if (sAcNewTask.equals(acCmdKey)) {
        TGFS_TNewTaskFrame ntf = new TGFS_TNewTaskFrame(null, iJobEnabled, iMain.GetProxyProvider());
        BGUtilities.centerWindow(ntf);
        ntf.setVisible(true);
      }
      else if (sAcQuit.equals(acCmdKey)) {
        if (srcFrame != null) {
          // Closes the frame through a window-closing event, so the frame's own close handling
          // runs.
          srcFrame.dispatchEvent(new WindowEvent(srcFrame, WindowEvent.WINDOW_CLOSING));
        }
      }
      else if (sAcLaunch.equals(acCmdKey) || TGFS_TNewTaskModel.sAcLaunch2.equals(acCmdKey)) {
        // Both launch keys share one path.
        DosAcLaunch(ae);
      }
      else if (sAcSelFil.equals(acCmdKey)) {
        // When files were actually added, the submitter's job is cleared.
        boolean addedSomething = DosAcSelFil(srcFrame);
        if (addedSomething) {
          iMain.GetTaskSubmitter().setJob(null);
        }
      }
      else if (sAcSelAll.equals(acCmdKey)) {
        iFSModel.SelectAll();
      }
      else if (sAcSelClr.equals(acCmdKey)) {
        iFSModel.DelSelection();
      }
      else if (sAcTOpt.equals(acCmdKey)) {
        DosAcTOpt(ae);
      }
      else if (sAcSelTic.equals(acCmdKey) || sAcSelTic2.equals(acCmdKey)) {
        DosAcSelTic(srcFrame);
      }
      else if (sAcTicRev.equals(acCmdKey)) {
        DosAcTicRev();
      }
      else if (sAcTicSav.equals(acCmdKey)) {
        DosAcTicSav(srcFrame);
      }
      else if (sAcTicSavAs.equals(acCmdKey)) {
        DosAcTicSavAs(srcFrame);
      }
      else if (sAcAnno.equals(acCmdKey)) {
        DosAcTOpt(ae);
      }
      else if (sAcNoti.equals(acCmdKey)) {
        iMain.GetNotificationListener().actionPerformed(ae);
      }
      else if (sAcSavPrefSF.equals(acCmdKey)) {
        // Stores the current show-files state as the user's preference; failures are only printed.
        try {
          PL_TPreferenceModel prefModel = PL_TPreferenceModel.getInstance();
          Boolean pref = iShowFilesModel.isSelected() ? Boolean.TRUE : Boolean.FALSE;
          prefModel.SavePreference(UserInfo.Who(), sPrefShowFiles, pref);
        }
        catch (Exception exc) {
          exc.printStackTrace();
        }
      }
    }
    
    private void DosAcTOpt(ActionEvent ae) {
      TGFS_TAnnotation annotationHandler = iMain.GetAnnotationListener();
      // Passes the one-task-per-file flag before each press, so changes made by
      // setShowLaunchOneTaskPerFileOption take effect.
      annotationHandler.setShowLaunchOneTaskPerFileOption(iShowLaunchOneTaskPerFileOption);
      annotationHandler.actionPerformed(ae);
    }
    
    private void DosAcLaunch(ActionEvent ae) {
      
      // The launching part is done by TGFS_TTaskSubmitter - only needed additional options are passed in
      try {
        
        String currNamedTicket = iMain.getTicketModel().getCurrentNamedTicket();
        
        TGFS_TTaskSubmitter ts = iMain.GetTaskSubmitter();
        // Adds the option "tmdf" as true before launching; the submitter does the launching
        // itself.
        ts.SetLaunchOption("tmdf", Boolean.TRUE);
        
        // The proxy is fetched before the launch so it is ready for marking the ticket afterwards.
        J_TProxy proxy = iMain.GetProxyProvider().GetJobProxy();
        // The named ticket was read before the launch, so a launch that changes the selection
        // still marks the ticket that was launched.
        ts.GetLaunchAction().actionPerformed(ae);
        
        // Internal names are never marked as used.
        if (currNamedTicket != null && !TGFS_TTicket.IsInternalTicketName(currNamedTicket)) {
          // only mark real tickets
          proxy.MarkTicUsed(UserInfo.Who().toString2(), currNamedTicket);
        }
      }
      catch (Exception exc) {
        exc.printStackTrace(); // TODO Logging !!
      }
    }
    
    
    /** Returns true if files were added. */
    private boolean DosAcSelFil(Frame srcFrame) {
      // Returns true only when the dialog returned at least one file; a cancel or an empty result
      // gives false.
      boolean addedSomething = false;
      boolean doPopup = false;
      try {
        
        // Prevent multiple opening on the window
        synchronized(iLock) {
          // Test-and-set under the lock: a second call while the dialog is open finds the flag set
          // and shows nothing.
          if (iLockVal == false) {
            iLockVal = true;
            doPopup = true;
          }
        }
        // When no input section is needed, or the popup is already open, the method just returns
        // false.
        if (doPopup && iInputSectionNeeded) {
          
          // In the ticket context an application in category "IMPORT_94" makes the picker open as
          // for import; failures there keep the current mode.
          Byte contextPassed = iMode;
          // Test if we are asking to pick the input files from a ticket
          // and whether this ticket is an import ticket
          if(sCtxTM.equals(iMode)) {
            // iTic is set by Set(String, AT_TTicket) in this context, and any error here is caught
            // and printed.
            try {
              String taskName = iTic.TaskName();
              TGF_TApplication currApp = TGFS_TActions.GetApplication(taskName);
              if(currApp.getCategory().equals("IMPORT_94")) {
                contextPassed = sCtxIMP;
              }
            } catch (Exception e) {
              e.printStackTrace(); // TODO Logging !!
            }
          }
          
          // Mode 2 is passed for the import context and 1 otherwise. The reference comparison
          // works because contextPassed is either iMode or the sCtxIMP constant itself.
          TGFS_TURLPickDialog2 tmf = new TGFS_TURLPickDialog2(iMain.GetProxyProvider(), srcFrame,
                                                        contextPassed == sCtxIMP ? (byte)2 : (byte)1);

          // The current job folder is preset except for import.
          if (!sCtxIMP.equals(contextPassed)) {
            tmf.SetJobFolder(iMain.GetCurrJobFolder(), null);
          }
          tmf.setTitle(Loc.translate("tgf.cap.AddFile"));
          BG_TFileInfo[] newFiles = tmf.Show();
          // New files are appended; AddFiles checks their types and notifies iMain through
          // Trigger.
          if (newFiles != null) {
            iFSModel.AddFiles(newFiles);
            if(newFiles.length>0) {
              addedSomething = true;
            }
          }
        }
      }
      catch (Exception exc) {
        exc.printStackTrace();
      }
      finally {
        // Reset in finally, so an exception does not leave the picker blocked.
        iLockVal = false;
      }
      
      // The source frame is brought forward again after the dialog closes.
      if (srcFrame != null) {
        srcFrame.toFront();
      }
      return addedSomething;
    }
    
    
    private boolean DosAcSelTic(Frame aFrame) {
      
      // A missing SHOW_DEFTIC preference means default tickets are included.
      Boolean pref = (Boolean) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "SHOW_DEFTIC");
      boolean includeDefault = pref != null?pref.booleanValue():true;
      
      // Stored in iMain first, then read back from iMain as the dialog argument.
      iMain.SetIncludeDefaultTickets(includeDefault);
      Vector taNames = iMain.getActions().getCurrentAvailableActions();
      // Lists tickets for the currently available tasks and job folder, filtered by the filter
      // model's global, job and public flags, with nothing preselected.
      String selTicket = TGFS_TTicketPickDialog.PickTicket(aFrame,
                                                           Loc.translate("tgf.tit.seltic"),
                                                           iMain.GetCurrJobFolder(),
                                                           null /* no preselection */,
                                                           taNames,
                                                           iMain.getTicketFilterModel().IsIncludeGlobalT(),
                                                           iMain.getTicketFilterModel().IsIncludeJobT(),
                                                           iMain.IsIncludeDefaultTickets(),
                                                           iMain.getTicketFilterModel().IsPublicTicketsOnly());
      
      // Applies the pick, or just refreshes the title on cancel.
      UserChangedTicket2(selTicket);
      // An empty name counts as no pick, although UserChangedTicket2 still tries to apply it.
      return selTicket != null && selTicket.length() > 0;
    }
    
    private void DosAcTicSav(Window srcWindow) {
      
      try {
        AT_TTicket ticket = iMain.getOptionsModel().getCurrentTicket();
        final TGFS_TTicketModel ticketMdl = iMain.getTicketModel();
        String currNamedTicket = ticketMdl.getCurrentNamedTicket();
        // The short name is used only to spot the default ticket.
        String savedTicketName = TGFS_TTicket.ShortTicketName(currNamedTicket);
        
        boolean locked = ticket.Locked();
        
        boolean defaultTicket = false;
        if (currNamedTicket != null) {
          // A ticket counts as default only if its name has no job folder and its short name is
          // exactly "Default".
          if (TGFS_TTicket.JobFolderFromTicketName(currNamedTicket) == null) {
            defaultTicket = savedTicketName.equals("Default");
          }
        }
        
        // Default and locked tickets are not overwritten; save-as runs instead and this method
        // returns.
        boolean doStop = defaultTicket || locked;
        if (doStop) {
          // default and locked tickets go through the save-as dialog
          DosAcTicSavAs(srcWindow);
          return;
        }
        
        // Anything but an explicit yes cancels without saving.
        if (Msg.yesc(srcWindow, Loc.translate("tgf.message.TICKET_OVERWRITE_CONFIRM"),
                     Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE")) != JOptionPane.YES_OPTION) {
          return;
        }
        // Checked only after the user has confirmed the overwrite.
        boolean hasUAR = BG_TPerm.UAR(sUAR);
        
        if (!hasUAR) {
          // without the general right only job tickets may be saved
          if (TGFS_TTicket.JobFolderFromTicketName(iMain.getTicketModel().getCurrentNamedTicket()) == null) {
            // Without the general right a global ticket cannot be saved, and a job ticket still
            // needs the job-ticket right.
            throw new BG_EUARException(sUAR);
          }
          hasUAR = BG_TPerm.UAR(sJobTicketUAR);
          if (!hasUAR) {
            throw new BG_EUARException(sJobTicketUAR);
          }
        }
        
        // On success listeners get sSaved; Boolean false to true always differs, so it always
        // fires.
        iMain.SaveCurrentTicket();
        firePropertyChange(TGFS_TNewTaskModel.sSaved, Boolean.FALSE, Boolean.TRUE);
      }
      catch (BG_EUARException exc) {
        // Missing rights get their own message; other failures show the save error with the short
        // ticket name.
        BG_EUARException.Msg(srcWindow, exc);
      }
      catch (Exception exc) {
        exc.printStackTrace(); // TODO Logging !!
        String currNamedTicket = iMain.getTicketModel().getCurrentNamedTicket();
        String msg = exc.getMessage();
        if (msg == null) {
          msg = exc.toString();
        }
        // The short name is passed through Loc.translate before it is shown.
        Msg.error(srcWindow, "tgf.message.COULD_NOT_SAVE_TICKET",
                  new Object[]{Loc.translate(TGFS_TTicket.ShortTicketName(currNamedTicket)), msg});
      }
      if (srcWindow != null) {
        srcWindow.toFront();
      }
    }
    
    
    private void DosAcTicSavAs(Window srcWindow) {
      final TGFS_TTicketModel ticketMdl = iMain.getTicketModel();
      // An unknown task makes selAppl null, and the deprecation check throws outside the try, so
      // the method fails without a message.
      String taskname = iMain.getOptionsModel().getCurrentTaskName();
      TGF_TApplication selAppl = TGFS_TActions.GetApplication(taskname);
      boolean deprecated = selAppl.IsDeprecated();
      TGF_TApplication appl = null;
      AT_TTicket selTicket = null;
      try { // try to carry between non-deprecated and deprecated nicely.
        // For a deprecated application the ticket copy is adapted to the replacing application,
        // and the ticket is then saved under that application's task.
        if (deprecated) {
          // extract name of substituting application
          String substAppl = (String)selAppl.GetDeprecated().GetDataOfChild("Repl", 47);
          if (substAppl == null) {
            throw new Exception("No replacement for deprecated defined.");
          }
          // ticket context of the substituting application
          AT_ITicketContext ctx = AT_TTicketContextFactory.GetInstance().NewInstance(substAppl);
          if (ctx == null) {
            throw new Exception("No ticket context registered for " + substAppl);
          }
          // Works on a copy, so the current ticket stays unchanged if the dialog is cancelled.
          selTicket = iMain.getOptionsModel().getTicketCopy();
          ctx.SetTicket(selTicket); // adapt the ticket to the substituting application
          // appl is non-null only in this deprecated case; later code uses that to switch the
          // current action.
          appl = TGFS_TActions.GetApplication(selTicket.TaskName());
          taskname = appl.getTaskName();
        }
        
        AT_TTicket currentTicket = null; // only valid in sCtxTM
        String suggestedNameStr = null;
        // Outside the ticket context the suggested name is the short form of the current named
        // ticket, or null if none is selected.
        if (!sCtxTM.equals(iMode)) {
          suggestedNameStr = ticketMdl.getCurrentNamedTicket();
          if (suggestedNameStr != null) {
            suggestedNameStr = TGFS_TTicket.ShortTicketName(suggestedNameStr);
          }
        }
        else {
          // In the ticket context the current ticket's own name is suggested, unless it is a
          // default ticket name.
          currentTicket = iMain.getOptionsModel().getCurrentTicket();
          suggestedNameStr = currentTicket.Name();
          if (suggestedNameStr != null) {
            if (TGFS_TTicket.IsDefaultTicketName(suggestedNameStr)) {
              suggestedNameStr = null; // no suggestion
            }
            else {
              suggestedNameStr = TGFS_TTicket.ShortTicketName(suggestedNameStr);
            }
          }
        }
        
        // The dialog starts from the current ticket's public, lock, lock owner and tags settings
        // and offers the save options.
        TGFS_TTicketSaveAsDialog2 dialog = new TGFS_TTicketSaveAsDialog2(srcWindow, iMain.GetCurrJobFolder(), suggestedNameStr);
        dialog.SetTaskName(taskname);
        dialog.setPublic(iMain.getOptionsModel().getCurrentTicket().Public());
        dialog.setLocked(iMain.getOptionsModel().getCurrentTicket().Locked());
        dialog.setLockedBy(iMain.getOptionsModel().getCurrentTicket().LockedBy());
        dialog.setTags(iMain.getOptionsModel().getCurrentTicket().getTags());
        dialog.setTicketMonitor(TGFS_TTicketMonitor.getRegisteredInstance(iMain.GetProxyProvider()));
        dialog.SetShowSaveOptions(true);
        
        // The dialog is disposed right after answering, before its results are read.
        Object[] answer = dialog.Show();
        dialog.dispose();
        
        String name = null;
        BG_TJFRef ref = null;
        boolean set2fave = false;
        boolean localFlag = false;
        String[] tags = null;
        Boolean publicFlag = null;
        BG_TUserInfo lockedBy = null;
        
        // Answer slots: 0 name, 1 job folder or null, 2 add to favorites, 3 local, 4 tags, 5
        // public, 6 locked-by. Slots 2 and 3 are unboxed, so they must not be null.
        name = (String)answer[0];
        ref = (BG_TJFRef)answer[1];
        set2fave = ((Boolean)answer[2]).booleanValue();
        localFlag = ((Boolean)answer[3]).booleanValue();
        tags = (String[])answer[4];
        publicFlag = (Boolean)answer[5];
        lockedBy = (BG_TUserInfo)answer[6];
        
        String currNamedTicket;
        // A null name means the dialog was cancelled; nothing is saved and no event fires.
        if (name != null) {
          boolean hasUAR = BG_TPerm.UAR(sUAR);
          if (!hasUAR) {
            // A null job folder means a global ticket, which needs the general right. A job ticket
            // without it needs the job-ticket right.
            if (ref == null) { // global tickets only with UAR
              throw new BG_EUARException(sUAR);
            }
            hasUAR = BG_TPerm.UAR(sJobTicketUAR);
            if (!hasUAR) {
              throw new BG_EUARException(sJobTicketUAR);
            }
          }
          
          // The full name combines the job id (or null for global), task and chosen name.
          currNamedTicket = TGFS_TTicket.MakeFullTicketName(ref != null ? ref.GetJID() : null, taskname, name);
          // In the deprecated case the current action and ticket are switched to the replacing
          // application before saving.
          if (appl != null) {  // in deprecated case
            iMain.getActions().SetCurrentAction(taskname);
            iMain.getTicketModel().NamedTicketSelected(currNamedTicket);
            iMain.getOptionsModel().ticketSelectionChanged2(appl, selTicket);
          }
          
          // After saving, the ticket model and options model are both moved to the new name, so
          // later saves overwrite it.
          iMain.SaveCurrentTicket(currNamedTicket, true, Boolean.valueOf(localFlag), tags, publicFlag, lockedBy);
          ticketMdl.NamedTicketSelected(currNamedTicket);
          iMain.getOptionsModel().namedTicketSavedAs(currNamedTicket);
          if (set2fave) {
            // Favorite adding runs without a frame, so its errors are only printed.
            addRemoveAsFavorite(true);
          }
          
          firePropertyChange(TGFS_TNewTaskModel.sSavedAs, Boolean.FALSE, Boolean.TRUE);
        }
      }
      catch (BG_EUARException exc) {
        BG_EUARException.Msg(srcWindow, exc);
      }
      catch (Exception exc) {
        exc.printStackTrace(); // TODO Logging !!
        String currNamedTicket = iMain.getTicketModel().getCurrentNamedTicket();
        String msg = exc.getMessage();
        if (msg == null) {
          msg = exc.toString();
        }
        Msg.error(srcWindow, "tgf.message.COULD_NOT_SAVE_TICKET",
                  new Object[]{Loc.translate(TGFS_TTicket.ShortTicketName(currNamedTicket)), msg});
      }

      // The title is refreshed even after a cancel or an error.
      TitleChange();
      if (srcWindow != null) {
        srcWindow.toFront();
      }
    }
    
    
    private void DosAcTicRev() {
      try {
        // reload the current ticket
        String selectedTaskName = iMain.getActions().getCurrentAction();
        TGFS_TTicketModel ticketMdl = iMain.getTicketModel();
        String selectedNamedTicket = ticketMdl.getCurrentNamedTicket();
        // Reloads the selected named ticket for the current action, dropping unsaved edits;
        // failures are only printed.
        iMain.UserChangedSelectedTicket(selectedTaskName, selectedNamedTicket);
      }
      catch (Exception exc) {
        exc.printStackTrace(); // TODO Logging !!
      }
    }
    
  }  // class TaskModelAction
  
  
  private class AddRemoveAsFavoriteAction extends AbstractAction {
    /**
     * Decides the next press: true adds, false removes. The menu label is kept in step by
     * setAddAsFavorite.
     */
    private boolean  iAddAsFavorite;
    
    public AddRemoveAsFavoriteAction() {
      // Starts in remove mode, so the first press removes the current ticket from the favorites.
      setAddAsFavorite(false);
    }
    
    public void setAddAsFavorite(boolean b) {
      iAddAsFavorite = b;
      if (iAddAsFavorite) {
        putValue(Action.NAME, Loc.translate("p.m.ADDTOFAV"));
      }
      else {
        putValue(Action.NAME, Loc.translate("p.m.REMOVEFROMFAV"));
      }
    }
    
    public void actionPerformed(ActionEvent ae) {
      Frame srcFrame = BGUtilities.FrameForComponent((Component)ae.getSource());
      // Flips the label first, then adds or removes by the previous state; a failed add or remove
      // still leaves the flipped label.
      boolean bef = iAddAsFavorite;
      setAddAsFavorite(!bef);
      addRemoveAsFavorite(bef, srcFrame);
    }
  }
  
  
  // listener
  // --------
  
  private class ListSelectionHandler implements ListSelectionListener {
    
    /** Applies the ticket picked in the ticket selector and hides the selector.
     */
    public void valueChanged(ListSelectionEvent lse) {
      // Acts once per finished selection gesture, not on intermediate adjusting events.
      if (!lse.getValueIsAdjusting()) {
        // The watcher hands out the picked name once; a null pick only hides the window and
        // refreshes the title.
        String selTicketName = iTicketSelectorWatcher.ConsumeSelectedTicket();
        if (selTicketName != null) {
          UserChangedTicket(selTicketName);
        }
        iTicketSelectorWatcher.HideTicketSelectorWindow();
        TitleChange();
      }
    }
    
  } // nested class ListSelectionHandler
  
  private class TableModelHandler implements TableModelListener {
    
    /** Ticket selection is only possible with files in the new-task context. */
    public void tableChanged(TableModelEvent tme) {
      // For example, after the last row is removed the count is 0 and ticket selection is
      // disabled.
      boolean hasFiles = ((TableModel)tme.getSource()).getRowCount() > 0;
      // Only outside the ticket and import contexts does ticket selection follow whether files
      // exist.
      if (!sCtxTM.equals(iMode) && !sCtxIMP.equals(iMode)) {
        iTicketSelectorWatcher.setEnabled(hasFiles);
        GetAction(sAcSelTic).setEnabled(hasFiles);
        GetAction(sAcSelTic2).setEnabled(hasFiles);
      }
      // Runs on every table change, including those from Set, so launch and save enablement always
      // follow the latest files.
      RecallChoosenTicket();
    }
    
  } // nested class TableModelHandler
  
  // file-table-model
  // ----------------
  
  private class FilesTableModel extends AbstractTableModel implements ListSelectionListener {
    
    // runtime data
    private String[]        iTableColumns; // internal representation
    
    /**
     * The whole file-list (can be empty!).
     * <p/>
     * Contains BG_TFileInfo or BG_TURL
     */
    private ArrayList<Object>       iFiles;
    /**
     * The subset of iFiles that are BG_TFileInfo and whose type matches iInpTypes. Bare BG_TURL
     * entries never appear here.
     */
    private ArrayList<BG_TFileInfo>       iFilesOk;
    /**
     * Null accepts every type; set through SetApplicableInputTypes or Set.
     */
    private String[]        iInpTypes;
    
    /**
     * When false, Trigger only updates the table and does not pass files to iMain.
     */
    private boolean         iFire = true;
    
    // set through NotifyTableSelectionModel
    private ListSelectionModel iSelectionModel;
    
    
    public FilesTableModel() {
      super();
      iFiles = new ArrayList<Object>(20);
      iFilesOk = new ArrayList<BG_TFileInfo>(20);
      iTableColumns = new String[4];
      iTableColumns[sColApplicable] = "";
      iTableColumns[sColFilName] = " " + Loc.translate("tgf.col.fn");
      iTableColumns[sColFilDir] = " " + Loc.translate("tgf.col.fd");
      iTableColumns[sColFilTyp] = " " + Loc.translate("tgf.col.ft");
    }
    
    // TableModel impl
    //----------------
    
    public String getColumnName(int col) {
      return iTableColumns[col];
    }
    
    public int getColumnCount() {
      return iTableColumns.length;
    }
    
    public int getRowCount() {
      return iFiles.size();
    }
    
    public Object getValueAt(int row, int column) {
      Object resultObj = null;
      
      // entries are either BG_TFileInfo or a bare BG_TURL
      Object aElem = iFiles.get(row);
      BG_TFileInfo aFi = null;
      BG_TURL aUTR = null;
      if (aElem instanceof BG_TFileInfo) {
        aFi = (BG_TFileInfo)aElem;
        aUTR = aFi.GetURL();
      }
      else {
        aUTR = (BG_TURL)aElem;
      }
      
      // Column 0 shows whether the file currently matches the input types; bare URLs always show
      // false.
      if (column == sColApplicable) {
        if (aFi != null) {
          // contains uses equals, so an equal file listed twice shows true for both rows.
          resultObj = iFilesOk.contains(aFi) ? Boolean.TRUE : Boolean.FALSE;
        }
        else {
          resultObj = Boolean.FALSE;
        }
      }
      else if (column == sColFilName) {
        if (aUTR != null) {
          resultObj = aUTR.FileName();
        }
        else {
          // Without a URL the name, folder and type columns show "?"; bare URLs have no type and
          // always show "?" there.
          resultObj = "?";
        }
      }
      else if (column == sColFilDir) {
        if (aUTR != null) {
          resultObj = aUTR.PathName();
        }
        else {
          resultObj = "?";
        }
      }
      else if (column == sColFilTyp) {
        if (aFi != null) {
          resultObj = aFi.GetFileType();
        }
        else {
          resultObj = "?";
        }
      }
      return resultObj;
    }
    
    
    // TaskModel impl
    //---------------
    
    /**
     * Enables or disables passing file changes on to iMain; the table itself is always notified.
     *
     * @param pFire the fire-toggle
     */
    public void SetFire(boolean pFire) {
      iFire = pFire;
    }
    
    
    // ListSelectionListener impl
    //---------------------------
    
    // 'clear selection' is only enabled while rows are selected
    public void valueChanged(javax.swing.event.ListSelectionEvent lse) {
      // Runs once the selection settles; iSelectionModel must be set before the first event.
      if (!lse.getValueIsAdjusting()) {
        GetAction(TGFS_TNewTaskModel.sAcSelClr).setEnabled(!iSelectionModel.isSelectionEmpty());
      }
    }
    
    
    //-----------
    // my methods
    //-----------
    
    /**
     * Replaces the file list and re-evaluates which files fit the given input types.
     *
     * @param appl the applicable input types, null accepts all
     * @param jobInputs the files, may be null
     */
    public void Set(String[] appl, Object[] jobInputs) {
      // Replaces, not merges, the list; null inputs leave it empty. The matching list is then
      // rebuilt by Recall.
      iFiles.clear();
      if (jobInputs != null) {
        for (int i = 0; i < jobInputs.length; i++) {
          iFiles.add(jobInputs[i]);
        }
      }
      // Recall ends in Trigger, so every Set notifies the table and, if firing is on, iMain.
      SetApplicableInputTypes(appl);
    }
    
    
    public void SetApplicableInputTypes(String[] inputTypes) {
      iInpTypes = inputTypes;
      Recall();
    }
    
    
    /**
     * Appends without checking for duplicates, so the same file can be listed twice. Only the new
     * files are type-checked; existing matches stay.
     */
    public void AddFiles(Object[] aFiles) {
      BG_TFileInfo fi;
      Object urorfi;
      for (int i = 0; i < aFiles.length; i++) {
        urorfi = aFiles[i];
        // Bare URLs are listed but never become valid inputs.
        iFiles.add(urorfi);
        if (urorfi instanceof BG_TFileInfo) {
          fi = (BG_TFileInfo)urorfi;
          if (ContainedInStrArr(iInpTypes, fi.GetFileType())) {  // file added goes directly to the validinpt-list
            iFilesOk.add(fi);
          }
        }
      }
      Trigger();
    }
    
    /**
     * Returns a new array of the files that match the input types.
     * @return
     */
    public BG_TFileInfo[] GetValidInputs() {
      // A new array each call, so callers may keep or change it without affecting the table.
      BG_TFileInfo[] fis = new BG_TFileInfo[iFilesOk.size()];
      iFilesOk.toArray(fis);
      return fis;
    }
    
    
    public void DelSelection() {
      // Collects the objects in the selected rows, which are then removed by value.
      ArrayList<Object> otherFiles = new ArrayList<Object>(iFiles.size()+1);
      for (int i = 0; i < iFiles.size(); i++) {
        // For example, with rows 0 and 2 selected out of three, the objects in rows 0 and 2 are
        // removed and only the middle one stays.
        if (iSelectionModel.isSelectedIndex(i)) {
          otherFiles.add(iFiles.get(i));
        }
      }
      // No selection means no removal and no Trigger.
      if (otherFiles.size() > 0) {
        Object[] remFileObjs = new Object[otherFiles.size()];
        otherFiles.toArray(remFileObjs);
        RemFiles(remFileObjs);
      }
    }
    
    
    public void SelectAll() {
      // Selects every row by index; on an empty table the interval is 0 to -1.
      iSelectionModel.addSelectionInterval(0, getRowCount() - 1);
    }
    
    
    // PRIVATE methods
    //----------------
    
    private void RemFiles(Object[] removeFiles) {
      for (int i = 0; i < removeFiles.length; i++) {
        // ArrayList.remove(Object) drops only the first equal entry, so one removal takes out one
        // copy of a listed duplicate.
        iFiles.remove(removeFiles[i]);
        iFilesOk.remove(removeFiles[i]);
      }
      Trigger();
    }
    
    
    // triggers the fire
    private void Trigger() {
      // The table always repaints; the listener then reruns ticket-selection enablement.
      fireTableDataChanged();
      // With firing on, the valid inputs go to the data input when one-task-per-file is shown, and
      // to iMain otherwise.
      if (iFire) {
        if(iShowLaunchOneTaskPerFileOption){
          iMain.getDataInput().FileSelectionChanged(GetValidInputs());
        }else {
          iMain.FileSelectionChanged(GetValidInputs());          
        }
      }
    }
    
    
    /**
     * Recomputes the matching files and notifies the listeners.
     */
    private void Recall() {
      BG_TFileInfo fi;
      Object urorfi;
      // Rebuilt from scratch, so a type change can both add and drop matches.
      iFilesOk.clear();
      for (int i = 0; i < iFiles.size(); i++) {
        urorfi = iFiles.get(i);
        if (urorfi instanceof BG_TFileInfo) {
          fi = (BG_TFileInfo)urorfi;
          if (ContainedInStrArr(iInpTypes, fi.GetFileType())) {
            iFilesOk.add(fi);
          }
        }
      }
      Trigger();
    }
    
    
    // without input types every file type fits
    private boolean ContainedInStrArr(String[] inputTypes, String url) {
      // Stops at the first input type that matches; an empty type array matches nothing.
      boolean found = false;
      if (inputTypes != null) {
        for (int i = 0; i < inputTypes.length && !found; i++) {
          // Each input type is passed to Pattern.matches together with the file type; the first
          // match ends the loop.
          found = Pattern.matches(url, inputTypes[i]);
        }
      }
      else {
        // A null array means no restriction: every file type fits.
        found = true;
      }
      return found;
    }
    
  } // class FilesTableModel
  
  
  private class TicketStepHandler implements TGFS_ITicketStepListener {
    
    public void TicketStepSelectionChanged(String selTicket) {
      // Each step change resyncs the job-parameter checkbox and its action's enabled state.
      RecallUseJP();
    }
    
  } // class TicketStepHandler
  
} // class TGFS_TNewTaskModel
