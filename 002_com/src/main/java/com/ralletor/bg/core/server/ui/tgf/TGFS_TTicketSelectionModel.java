package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleEvaluator;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model which contains the (filtered) job and global tickets.
 * Job tickets are listed first, followed by the global tickets.
 */

public class TGFS_TTicketSelectionModel extends AbstractTableModel implements TGFS_IAvailableActionsChangeListener, BG_IFreeable {

  //BG_EException subclass names
  static private final String sAT_EIllegalPath = "AT_EIllegalPath";
  static private final String sJF_EUnknownJobFolder = "JF_EUnknownJobFolder";

  static private final String sNoUsrDesc = "-";
  static final String sPublicOn = "1";
  static private final String sPublicOff = "0";
  static private final String sLockedOn = "1";
  static private final String sLockedOff = "0";

  /** character used to indicate that the action is a workflow */
  private static final char sWFPlus = '}';

  /** string indicating a workflow */
  static String sWFStr;

  /** index number of the full ticket path */
  protected static final int sFullPath = 0;

  /** index number of the task name */
  static final int sTaskName = 1;

  /** index number of the ticket name */
  static final int sTicketName = 2;

  /** index number of the ticket's task display name */
  public static final int sDisplayName = 3;

  /** index number of the ticket's localized task name */
  static final int sLocTaskName = 4;

  /** index number of the ticket's job folder */
  public static final int sJobFolder = 5;

  /** index number of the ticket's public flag */
  public static final int sIsPublic = 6;

  /** index number of the ticket's user description */
  public static final int sUsrDesc = 7;

  /** index number of the ticket's tags */
  public static final int sTags = 8;

  /** index number of the ticket's modification date */
  public static final int sModificationDate = 9;

  /** index number of the ticket's user */
  public static final int sUser = 10;

  /** cloud status */
  public static final int sCloudStatus = 11;

  /** master location */
  public static final int sMasterLocation = 12;

  /** index number of the ticket's locked flag */
  public static final int sIsLocked = 13;

  /** index number of the person who locked the ticket */
  public static final int sIsLockedBy = 14;

  /** number of data fields for each ticket */
  static final int sAntCols = 15;

  /** column with task name (ascending) */
  static final int sTaskAsc = 0;

  /** column with task name (descending) */
  static final int sTaskDesc = 1;

  /** column with ticket name (ascending) */
  static final int sTickAsc = 2;

  /** column with ticket name (descending) */
  static final int sTickDesc = 3;

  /** column with public (ascending) */
  static final int sPublicAsc = 4;

  /** column with public (descending) */
  static final int sPublicDesc = 5;

  /** column with user description (ascending) */
  static final int sUserDescAsc = 6;

  /** column with user description (descending) */
  static final int sUserDescDesc = 7;

  /** column with tags (ascending) */
  static final int sTagsAsc = 8;

  /** column with tags (descending) */
  static final int sTagsDesc = 9;

  /** column with modification date (ascending) */
  static final int sModificationDateAsc = 10;

  /** column with modification date (descending) */
  static final int sModificationDateDesc = 11;

  /** column with user (ascending) */
  static final int sUserAsc = 12;

  /** column with user (descending) */
  static final int sUserDesc = 13;

  /** column with cloud status (ascending) */
  static final int sCloudStatusAsc = 14;

  /** column with cloud status (descending) */
  static final int sCloudStatusDesc = 15;

  /** column with master location (ascending) */
  static final int sMasterLocationAsc = 16;

  /** column with master location (descending) */
  static final int sMasterLocationDesc = 17;

  /** column with locked by person (ascending) */
  static final int sLockedByAsc = 18;

  /** column with locked by person (descending) */
  static final int sLockedByDesc = 19;

  /** number of columns individually sorted and stored */
  private static final int SORTED_COLUMNS_COUNT = 20;

  private static BG_TImageIcon[] sIcons = null;

  /**
   * used to initialize the model
   */
  private static Object[][] sNoTickets = new Object[0][sAntCols];
  private static int[][] sNoIndices = new int[0][SORTED_COLUMNS_COUNT];
  private static Hashtable<String, String> sLocalizedTaskNames;
  private static int sPreviousSortOrder = sTaskAsc;

  /** include global tickets */
  private boolean iIncludeGlobalTickets;

  /** include job tickets */
  private boolean iIncludeJobTickets;

  /** include workflow tickets */
  private boolean iIncludeWorkflowTickets;

  /** include Default tickets */
  private boolean iIncludeDefaultTickets;

  /** filter for public tickets only */
  private boolean iPublicTicketsOnly;

  /** names of the single columns */
  private String[] iTableColumns;

  /** Data of the global tickets (no filtering) */
  private Object[][] iGlobalTickets;

  /** Data of the job tickets (no filtering) */
  private Object[][] iJobTickets;

  /** Data of the global tickets, filtered */
  private Object[][] iFilteredGlobalTickets;

  /** Data of the job tickets, filtered */
  private Object[][] iFilteredJobTickets;

  /** Boolean array for all 20 columns indicating whether a column is already sorted */
  private boolean[] iGlobalTicketsSortedColumns;

  /** Boolean array for all 20 columns indicating whether a column is already sorted */
  private boolean[] iJobTicketsSortedColumns;

  /** integer indicating which column is currently sorted */
  private int iSortIndex;

  /** 2D Array with rowmappings for contained sorts */
  private int[][] iGlobalTicketsRowMapper;

  /** 2D Array with rowmappings for contained sorts */
  private int[][] iJobTicketsRowMapper;

  /** Vector containing the actions */
  private Vector<String> iTaskNames;

  /** Current jobfolder */
  private BG_TJFRef iCurrentJobFolder;

  /** predicate for filtering */
  private BG_IPredicate iPredicate;

  /** predicate evaluator */
  private BG_TPredicateEvaluator<Object[]> iPredicateEvaluator;

  /** Hashtable mapping localized names to ids */
  private Hashtable<String, String> iLocalizedTaskNamesMap;

  /** unique sorted localized task names */
  private Vector<String> iSortedLocalizedTaskNames;

  /** DateFormat object to transform date to String */
  private DateFormat iDateFormat = new SimpleDateFormat();

   /**
   * Construct a new model, default constructor
   * * Include workflows
   *
   * @param aIncludeJobTickets    include job tickets in list
   * @param aIncludeGlobalTickets include global tickets in list
   */
  public TGFS_TTicketSelectionModel(boolean aIncludeJobTickets, boolean aIncludeGlobalTickets) {
    this(aIncludeJobTickets, aIncludeGlobalTickets, true);
  }

  /**
   * Construct a new model, second constructor
   * * Include public tickets only if TGFS_TUtl.canListPublicTicketsOnly() says so
   *
   * @param aIncludeJobTickets      include job tickets in list
   * @param aIncludeGlobalTickets   include global tickets in list
   * @param aIncludeWorkflowTickets include workflow tickets in list
   */
  public TGFS_TTicketSelectionModel(boolean aIncludeJobTickets, boolean aIncludeGlobalTickets, boolean aIncludeWorkflowTickets) {
    this(aIncludeJobTickets, aIncludeGlobalTickets, aIncludeWorkflowTickets, TGFS_TUtl.canListPublicTicketsOnly());
  }

  /**
   * Construct a new model, third constructor
   *
   * @param aIncludeJobTickets      include job tickets in list
   * @param aIncludeGlobalTickets   include global tickets in list
   * @param aIncludeWorkflowTickets include workflow tickets in list
   * @param aPublicTicketsOnly      list only public tickets
   */
  public TGFS_TTicketSelectionModel(boolean aIncludeJobTickets, boolean aIncludeGlobalTickets, boolean aIncludeWorkflowTickets, boolean aPublicTicketsOnly) {

    iPredicateEvaluator = new BG_TPredicateEvaluator<Object[]>();
    iPredicateEvaluator.setDictionary(new TicketDictionary());

    iPredicateEvaluator.setRuleEvaluator("FileType", new FileTypeEvaluator());
    iPredicateEvaluator.setRuleEvaluator("Tags", new TagsEvaluator());

    iIncludeJobTickets = aIncludeJobTickets;
    iIncludeGlobalTickets = aIncludeGlobalTickets;
    iIncludeWorkflowTickets = aIncludeWorkflowTickets;
    iPublicTicketsOnly = aPublicTicketsOnly;
    iIncludeDefaultTickets = true;
    iSortIndex = 0;
    iGlobalTicketsSortedColumns = new boolean[SORTED_COLUMNS_COUNT];
    iJobTicketsSortedColumns = new boolean[SORTED_COLUMNS_COUNT];
    CalcColHeader();
    // GetTicketIcon also initializes sWFStr and sIcons. Both are needed before getValueAt or the
    // chain name helpers are used.
    GetTicketIcon(0); //init sWFStr
    iTaskNames = new Vector<String>(50);
    iCurrentJobFolder = new BG_TJFRef();
    // Starts with empty lists and notifies, so attached views show no rows until the first recall.
    Reset(true);
  }

  /**
   * Initialize the static icons.
   */
  public static BG_TImageIcon GetTicketIcon(int aIndex) {
    if (sIcons == null) {
      sIcons = new BG_TImageIcon[3];
      sIcons[0] = new BG_TImageIcon("f_ticket_global");
      sIcons[1] = new BG_TImageIcon("f_jtick");
      sIcons[2] = new BG_TImageIcon("f_ticket_global_locked");
      // The workflow suffix is built here together with the icons, once per class, using the
      // translation active at that time.
      sWFStr = " " + Loc.translate("tgf.cap.wf");
    }
    return sIcons[aIndex];
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getColumnCount()
   */
  public int getColumnCount() {
    return iTableColumns.length;
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getColumnName(int)
   */
  public String getColumnName(int columnIndex) {
    return iTableColumns[columnIndex];
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getRowCount()
   */
  public int getRowCount() {
    // Rows are laid out as all filtered job tickets followed by all filtered global tickets.
    return iFilteredJobTickets.length + iFilteredGlobalTickets.length;
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getValueAt(int, int)
   */
  public Object getValueAt(int aRow, int aColumn) {
    Object aValue = null;

    if (aColumn == 0) {
      BG_TImageIcon icon = null;
      // Job rows use icon 1 and global rows icon 0, matching the job-first row layout.
      icon = sIcons[aRow < iFilteredJobTickets.length ? 1 : 0];
      aValue = icon;
    } else if (aColumn == 1) {
      // sTickAsc equals sTicketName (2), so this column reads the ticket name field.
      aValue = GetVal(aRow, sTickAsc);
    } else if (aColumn == 2) {
      aValue = GetVal(aRow, sLocTaskName);
    } else if (aColumn == 3) {
      aValue = GetVal(aRow, sIsPublic);
    } else if (aColumn == 4) {
      aValue = GetVal(aRow, sUsrDesc);
    } else if (aColumn == 5) {
      aValue = GetVal(aRow, sTags);
    } else if (aColumn == 6) {
      aValue = GetVal(aRow, sModificationDate);
    } else if (aColumn == 7) {
      aValue = GetVal(aRow, sUser);
    } else if (aColumn == 8) {
      aValue = GetVal(aRow, sCloudStatus);
    } else if (aColumn == 9) {
      aValue = GetVal(aRow, sMasterLocation);
    } else if (aColumn == 10) {
      aValue = GetVal(aRow, sIsLockedBy);
    }

    return aValue;
  }

  /**
   * @param aRow the row index to get the icon for
   * @return the ticket icon at the given index
   */
  public BG_TImageIcon getIconAt(int aRow) {
    return (BG_TImageIcon) getValueAt(aRow, 0);
  }

  /**
   * Replacement for getValueAt in classes which use this model.
   * The column is a data field index (see sFullPath etc.).
   */
  public Object getRawValueAt(int aRow, int aColumn) {
    Object aValue = GetVal(aRow, aColumn);
    return aValue;
  }

  /**
   * @param aRow a row index
   * @return the task name at the given index
   */
  public final String getTaskNameAt(int aRow) {
    return (String) GetVal(aRow, sTaskName);
  }

  /**
   * @param aRow a row index
   * @return the ticket name at the given index
   */
  public final String getTicketNameAt(int aRow) {
    return (String) GetVal(aRow, sTicketName);
  }


  public final String getCloudStatus(int aRow) {
    return (String) GetVal(aRow, sCloudStatus);
  }

  /**
   * @param aRow a row index
   * @return the pathified name ticket at the given index
   */
  public final String getFullTicketNameAt(int aRow) {
    return (String) GetVal(aRow, sFullPath);
  }

  /**
   * @param aRow a row index
   * @return the task name in localized format at the given index
   */
  public final String getLocalizedTaskNameAt(int aRow) {
    return (String) GetVal(aRow, sLocTaskName);
  }

  /**
   * @param aRow a row index
   * @return the localized display name at the given index
   */
  public final String getDisplayNameAt(int aRow) {
    return (String) GetVal(aRow, sDisplayName);
  }

  /**
   * Returns TRUE if the ticket at the row is a workflow ticket.
   * @param aRow a row index
   * @return whether the ticket is a chain
   */
  public boolean isChainTicketAt(int aRow) {
    return isChainTaskName(getDisplayNameAt(aRow)) != null;
  }

  /**
   * @param aRow a row index
   * @return whether the ticket at the row is public or not
   */
  public final boolean isPublicAt(int aRow) {
    return (sPublicOn.equals(GetVal(aRow, sIsPublic)));
  }

  /**
   * @return true if the ticket is locked
   */
  public final boolean isLockedAt(int aRow) {
    return (sLockedOn.equals(GetVal(aRow, sIsLocked)));
  }

  /**
   * @param aRow a row index
   * @return the user that locked the ticket
   */
  public BG_TUserInfo getLockedByAt(int aRow) {
    return (BG_TUserInfo)GetVal(aRow, sIsLockedBy);
  }

  /**
   * @param aRow a row index
   * @return the user description of the ticket at the given index
   */
  public final String getUsrDescAt(int aRow) {
    return (String) GetVal(aRow, sUsrDesc);
  }

  public String getMasterLocation(int aRow) {
    return (String) GetVal(aRow, sMasterLocation);
  }

  /**
   * React on changes in the available actions.
   *
   * @param aActions newly available actions
   */
  public void AvailableActionsChanged(Vector<String> aActions) throws Exception {
    TGFS_TDBG.TypeC(2, this, "AvailableActionsChanged started");
    // Task names must be updated before Recall, since both lists are queried per entry of
    // iTaskNames.
    setTaskNames(aActions);
    Recall();
    TGFS_TDBG.TypeC(2, this, "AvailableActionsChanged done");
  }

  /**
   * Set the current jobfolder for which we are requesting tickets
   *
   * @param aJF reference to a JF
   */
  public void SetJobFolder(BG_TJFRef aJF) throws Exception {
    SetJobFolder(aJF, true);
  }

  /**
   * Set the current jobfolder for which we are requesting tickets
   *
   * @param aJF     reference to a JF
   * @param aRecall wether to recall the job folder
   */
  public void SetJobFolder(BG_TJFRef aJF, boolean aRecall) throws Exception {
    // SetRef reports whether the folder changed; the job tickets are recalled only on a change and
    // when aRecall is set.
    boolean aDifferent = iCurrentJobFolder.SetRef(aJF);
    iCurrentJobFolder.Normalize();

    if (aDifferent && aRecall) {
      TGFS_TDBG.TypeC(1, this, "SetJobFolder:" + (iCurrentJobFolder.Name() == null ? "null" : iCurrentJobFolder.Name()));
      RecallJFTickets(true);
    }
  }

  /**
   * Returns the (cached) localized name of a task or of a chain of tasks.
   *
   * @param aID task id, or ';'-separated task ids of a chain
   * @return localized name, or null if one of the tasks is unknown
   */
  public static final String GetLocalizedTaskName(String aID) {
    // The cache is static and shared by all models. Only successful lookups are stored, so an
    // unknown task is looked up again on the next call.
    if (sLocalizedTaskNames == null) {
      sLocalizedTaskNames = new Hashtable<String, String>(20);
    }
    String aLocName = (String) sLocalizedTaskNames.get(aID);

    if (aLocName == null) {
      StringTokenizer st = new StringTokenizer(aID, ";", false);
      StringBuffer aResult = new StringBuffer(80);
      int aNbAction = 0;
      while (st.hasMoreTokens()) {
        String aActionID = st.nextToken();
        TGF_TApplication app = TGFS_TActions.GetApplication(aActionID);
        // One unknown task in a chain makes the whole name unavailable, and callers must handle
        // null.
        if (app == null) return null;
        if (aNbAction > 0) {
          // Chain parts are joined with sWFPlus. Task ids "a;b" become "<loc a>}<loc b>", which
          // getChainTaskName later shortens.
          aResult.append(sWFPlus);
        }
        aResult.append(app.getLocalizedTaskName());
        aNbAction++;
      }
      aLocName = aResult.toString();
      sLocalizedTaskNames.put(aID, aLocName);
    }
    return aLocName;
  }

  /**
   * Return tags in single string format
   *
   * @param aTags list with tags
   * @return tags string
   */
  public static final String GetTags(List<String> aTags) {
    String aTagString;

    // A null or empty list gives "", and a single tag is returned as is; otherwise the tags are
    // joined with ", ", which TagsEvaluator splits again.
    if (aTags == null || aTags.isEmpty()) {
      aTagString = "";
    } else if (aTags.size() == 1) {
      aTagString = (String) aTags.get(0);
    } else {
      StringBuilder aBuffer = new StringBuilder();

      for (int i = 0; i < aTags.size(); i++) {
        if (i > 0) aBuffer.append(", ");
        aBuffer.append(aTags.get(i));
      }

      aTagString = aBuffer.toString();
    }

    return aTagString;
  }

  /**
   * Return tags in single string format
   *
   * @param aTags array with tags
   * @return tags string
   */
  public static final String GetTags(String[] aTags) {
    String aTagString;

    if (aTags == null || aTags.length == 0) {
      aTagString = "";
    } else if (aTags.length == 1) {
      aTagString = aTags[0];
    } else {
      // Several tags are joined by the list version, so both forms produce identical text.
      aTagString = GetTags(Arrays.asList(aTags));
    }

    return aTagString;
  }

  public void BGFree() {
    Reset(false);
    iSortedLocalizedTaskNames = null;
    iLocalizedTaskNamesMap = null;
    iCurrentJobFolder = null;
  }

  /**
   * Reset all lists to empty and optionally notify listeners to update
   *
   * @param aNotify whether to notify tablemodel listeners
   */
  protected void Reset(boolean aNotify) {
    iTaskNames.removeAllElements();
    // The shared zero-length arrays are never written into, so every empty model can reuse them.
    iJobTickets = sNoTickets;
    iGlobalTickets = sNoTickets;
    iFilteredJobTickets = sNoTickets;
    iFilteredGlobalTickets = sNoTickets;
    iJobTicketsRowMapper = sNoIndices;
    iGlobalTicketsRowMapper = sNoIndices;
    if (aNotify) fireTableDataChanged();
  }

  /**
   * Get the row number for the given task and full ticket spec.
   *
   * @param aTask       the task name
   * @param aFullTicket the ticket path
   * @return desired row number or -1 if not found
   */
  protected int FindRow(String aTask, String aFullTicket) {
    int aResult = -1;
    // aTask and aFullTicket must not be null. Rows are searched in view order, and the first match
    // wins.
    for (int i = 0; i < this.getRowCount(); i++) {
      if (aTask.equals(GetVal(i, TGFS_TTicketSelectionModel.sTaskName)) && aFullTicket.equals(GetVal(i, TGFS_TTicketSelectionModel.sFullPath))) {
        aResult = i;
        break;
      }
    }
    return aResult;
  }

  /**
   * Recall all tickets.
   */
  protected void Recall() throws Exception {
    TGFS_TDBG.TypeC(2, this, "Recall started");
    // Both sections are reloaded without notifying, and listeners are told once afterwards.
    RecallJFTickets(false);
    RecallGTickets(false);
    fireTableDataChanged();
    TGFS_TDBG.TypeC(2, this, "Recall done");
  }

  /**
   * Initialize the model with the given entries of the tickets
   *
   * @param aPathSpecs array with full ticket path specs
   */
  protected synchronized void SetRows(String[] aPathSpecs) {
    Vector<Object[]> aGlobals = new Vector<Object[]>(aPathSpecs.length);
    Vector<Object[]> aJobs = new Vector<Object[]>(aPathSpecs.length);
    Object[] aRow = null;

    for (int i = 0; i < aPathSpecs.length; i++) {
      aRow = new Object[sAntCols];
      aRow[sFullPath] = aPathSpecs[i];
      aRow[sTicketName] = TGFS_TTicket.ShortTicketName(aPathSpecs[i]);
      aRow[sJobFolder] = TGFS_TTicket.JobFolderFromTicketName(aPathSpecs[i]);
      // Only fully resolved names can be loaded. Other names get their task from the name itself
      // and fall back to the raw task id when no localization exists.
      if (T_TName.IsFullyResolved(aPathSpecs[i])) {
        AT_TTicket aTicket;
        try {
          aTicket = TGFS_TTicket.LoadTicket(aPathSpecs[i]);
        } catch (Throwable aExcp) {
          aTicket = null;
        }
        // A ticket that cannot be loaded still gets a row, with placeholder task texts.
        if (aTicket == null) {
          aRow[sTaskName] = "??";
          aRow[sLocTaskName] = "????????";
          aRow[sDisplayName] = "???";
        } else {
          aRow[sTaskName] = TGFS_TTicket.ConstructTaskNameForChain(aTicket);
          aRow[sLocTaskName] = GetLocalizedTaskName((String) aRow[sTaskName]);
          // An unknown task in the ticket's chain is marked with a distinct placeholder.
          if (aRow[sLocTaskName] == null) {
            aRow[sLocTaskName] = "!???????";
            aRow[sDisplayName] = aRow[sLocTaskName];
          } else {
            if (TGFS_TTicket.IsChainTicket(aTicket)) {
              aRow[sDisplayName] = getChainTaskName((String) aRow[sLocTaskName]);
            } else {
              aRow[sDisplayName] = aRow[sLocTaskName];
            }
          }
        }
      } else {
        aRow[sTaskName] = TGFS_TTicket.TaskNameFromTicketName(aPathSpecs[i]);
        String aLochTn = GetLocalizedTaskName((String) aRow[sTaskName]);
        aRow[sLocTaskName] = aLochTn == null ? aRow[sTaskName] : aLochTn;
        aRow[sDisplayName] = aRow[sLocTaskName];
      }
      if (aRow[sJobFolder] == null) {
        aGlobals.addElement(aRow);
      } else {
        aJobs.addElement(aRow);
      }
    }
    // Reset runs after the rows are built and also empties iTaskNames. The rows are placed
    // directly into the filtered arrays, leaving the unfiltered arrays empty.
    Reset(false);
    if (aJobs.size() > 0) {
      iFilteredJobTickets = new Object[aJobs.size()][sAntCols];
      iJobTicketsRowMapper = new int[aJobs.size()][SORTED_COLUMNS_COUNT];
      // nothing sorted:
      for (int i = 0; i < iJobTicketsSortedColumns.length; i++) {
        iJobTicketsSortedColumns[i] = false;
      }
      int aTel = 0;
      Object[] aData = null;
      for (Enumeration<Object[]> en = aJobs.elements(); en.hasMoreElements();) {
        aData = (Object[]) en.nextElement();
        for (int i = 0; i < aData.length; i++) {
          iFilteredJobTickets[aTel][i] = aData[i];
        }
        aTel++;
      }
    }
    if (aGlobals.size() > 0) {
      iFilteredGlobalTickets = new Object[aGlobals.size()][sAntCols];
      iGlobalTicketsRowMapper = new int[aGlobals.size()][SORTED_COLUMNS_COUNT];
      // nothing sorted:
      for (int i = 0; i < iGlobalTicketsSortedColumns.length; i++) {
        iGlobalTicketsSortedColumns[i] = false;
      }
      int aTel = 0;
      Object[] aData = null;
      for (Enumeration<Object[]> en = aGlobals.elements(); en.hasMoreElements();) {
        aData = (Object[]) en.nextElement();
        for (int i = 0; i < aData.length; i++) {
          iFilteredGlobalTickets[aTel][i] = aData[i];
        }
        aTel++;
      }
    }
    fireTableDataChanged();
  }

  /**
   * Add an additional rows within this model
   *
   * @param aRows array with rows
   */
  protected synchronized void AddRows(Object[] aRows) {
    Vector<Object[]> aGlobals = new Vector<Object[]>(aRows.length);
    Vector<Object[]> aJobs = new Vector<Object[]>(aRows.length);
    Object[] aRow = null;

    for (int i = 0; i < aRows.length; i++) {
      aRow = (Object[]) aRows[i];
      // A row with a job folder goes to the job section. Each row must have sAntCols entries.
      if (aRow[sJobFolder] != null) aJobs.addElement(aRow);
      else aGlobals.addElement(aRow);
    }

    if (aJobs.size() > 0) {
      int aNewSize = iFilteredJobTickets.length + aJobs.size();
      Object[][] aNew = new Object[aNewSize][sAntCols];
      iJobTicketsRowMapper = new int[aNewSize][SORTED_COLUMNS_COUNT];
      // nothing sorted:
      for (int i = 0; i < iJobTicketsSortedColumns.length; i++) {
        iJobTicketsSortedColumns[i] = false;
      }
      // New rows are appended after the existing filtered rows. Only the filtered arrays grow, so
      // a later refilter rebuilds from iJobTickets and iGlobalTickets without them.
      System.arraycopy(iFilteredJobTickets, 0, aNew, 0, iFilteredJobTickets.length);
      int aTel = iFilteredJobTickets.length;
      Object[] aData = null;
      for (Enumeration<Object[]> en = aJobs.elements(); en.hasMoreElements();) {
        aData = (Object[]) en.nextElement();
        for (int i = 0; i < aData.length; i++) {
          aNew[aTel][i] = aData[i];
        }
        aTel++;
      }
      iFilteredJobTickets = aNew;
    }
    if (aGlobals.size() > 0) {
      int aNewSize = iFilteredGlobalTickets.length + aGlobals.size();
      Object[][] aNew = new Object[aNewSize][sAntCols];
      iGlobalTicketsRowMapper = new int[aNewSize][SORTED_COLUMNS_COUNT];
      // nothing sorted:
      for (int i = 0; i < iGlobalTicketsSortedColumns.length; i++) {
        iGlobalTicketsSortedColumns[i] = false;
      }
      System.arraycopy(iFilteredGlobalTickets, 0, aNew, 0, iFilteredGlobalTickets.length);
      int aTel = iFilteredGlobalTickets.length;
      Object[] aData = null;
      for (Enumeration<Object[]> en = aGlobals.elements(); en.hasMoreElements();) {
        aData = (Object[]) en.nextElement();
        for (int i = 0; i < aData.length; i++) {
          aNew[aTel][i] = aData[i];
        }
        aTel++;
      }
      iFilteredGlobalTickets = aNew;
    }
    fireTableDataChanged();
  }

  /**
   * Remove the rows with the given indices from within this model
   *
   * @param aIndices array with indices of rows to be removed
   */
  protected synchronized void RemoveRows(int[] aIndices) {
    int i;
    int aGlobalsRem = 0;
    int aJobsRem = 0;
    for (i = 0; i < aIndices.length; i++) {
      if (aIndices[i] >= iFilteredJobTickets.length) {
        aGlobalsRem++;
      } else {
        aJobsRem++;
      }
    }
    // Each index removes exactly one row, so aIndices must hold distinct, in-range view rows.
    // Indices at or above the job count belong to the global section.
    Object[][] aNewJobs = new Object[iFilteredJobTickets.length - aJobsRem][sAntCols];
    Object[][] aNewGlobals = new Object[iFilteredGlobalTickets.length - aGlobalsRem][sAntCols];

    int aTel = 0;
    for (i = 0; i < iFilteredJobTickets.length; i++) {
      if (!Contains(aIndices, i)) {
        for (int j = 0; j < sAntCols; j++) {
          // Rows are copied through GetVal, so the surviving rows are stored in the currently
          // displayed order. The mappers are then rebuilt from the identity.
          aNewJobs[aTel][j] = GetVal(i, j);
        }
        aTel++;
      }
    }
    aTel = 0;
    for (i = 0; i < iFilteredGlobalTickets.length; i++) {
      if (!Contains(aIndices, i + iFilteredJobTickets.length)) {
        for (int j = 0; j < sAntCols; j++) {
          aNewGlobals[aTel][j] = GetVal(i + iFilteredJobTickets.length , j);
        }
        aTel++;
      }
    }

    iFilteredJobTickets = aNewJobs;
    iFilteredGlobalTickets = aNewGlobals;

    // The old mappers refer to the old arrays; fresh ones with all flags cleared force a re-sort
    // on the next read.
    iJobTicketsRowMapper = new int[iFilteredJobTickets.length][SORTED_COLUMNS_COUNT];
    iGlobalTicketsRowMapper = new int[iFilteredGlobalTickets.length][SORTED_COLUMNS_COUNT];
    // nothing sorted:
    for (i = 0; i < iJobTicketsSortedColumns.length; i++) iJobTicketsSortedColumns[i] = false;
    for (i = 0; i < iGlobalTicketsSortedColumns.length; i++) iGlobalTicketsSortedColumns[i] = false;

    fireTableDataChanged();
  }

  /**
   * Check whether integer is contained within integer array
   *
   * @param aIndices integer array
   * @param aInt     the int that potentially is in the array
   * @return whether integer is contained within int[]
   */
  protected boolean Contains(int[] aIndices, int aInt) {
    boolean aRet = false;
    for (int i = 0; i < aIndices.length && !aRet; i++) {
      if (aIndices[i] == aInt) aRet = true;
    }
    return aRet;
  }

  /**
   * Set the include job tickets flag and adjust display
   *
   * @param aJobTickets flag to include jobticks
   */
  void SetIncludeJFTickets(boolean aJobTickets) {
    // Only the headers follow; the ticket lists are reloaded by a later recall.
    iIncludeJobTickets = aJobTickets;
    CalcColHeader();
  }

  /**
   * Set the include global tickets flag and adjust display
   *
   * @param aGTickets flag to include global tick
   */
  void SetIncludeGTickets(boolean aGTickets) {
    iIncludeGlobalTickets = aGTickets;
    CalcColHeader();
  }

  /**
   * Set include Default tickets flag and adjust display
   *
   * @param aDefs flag to include Default tickets
   */
  void SetIncludeDefTickets(boolean aDefs) {
    // Refilters only when the flag actually changes.
    boolean aRecall = iIncludeDefaultTickets != aDefs;

    iIncludeDefaultTickets = aDefs;
    if (aRecall) updateFilter();
  }

  /**
   * Set public tickets only flag
   *
   * @param aPublicTicketsOnly flag to show only public tickets
   */
  void SetPublicTicketsOnly(boolean aPublicTicketsOnly) {
    iPublicTicketsOnly = aPublicTicketsOnly;
    CalcColHeader();
  }

  /**
   * @return Whether public tickets only are displayed
   */
  public boolean IsPublicTicketsOnly() {
    return iPublicTicketsOnly;
  }

  /**
   * Set a predicate, refilter the tickets with it
   * and repercuss the change in the tables.
   *
   * @param aPredicate
   */
  void setPredicate(BG_IPredicate aPredicate) {
    iPredicate = aPredicate;
    filterJobTickets();
    filterGlobalTickets();
    fireTableDataChanged();
  }

  void updateFilter() {
    try {
      filterJobTickets();
      filterGlobalTickets();
      fireTableDataChanged();
    } catch (Throwable aException) {
      aException.printStackTrace();
    }
  }

  /**
   * Find a given ticket spec in the model.
   *
   * @param aFullTicketSpec string representing full ticket spec
   * @return index to tickets or -1 if not found
   */
  int findBySpec(String aFullTicketSpec) {
    int aRet = -1;

    // A null spec is never found.
    if (aFullTicketSpec == null) return aRet;

    for (int i = 0; i < getRowCount(); i++) {
      if (aFullTicketSpec.equals(getFullTicketNameAt(i))) {
        // Found
        aRet = i;
        break;
      }
    }
    return aRet;
  }

  /**
   * Shared by all models because the field is static.
   */
  static int GetPreviousSortOrder() {
    return sPreviousSortOrder;
  }

  /**
   * Sort by a column
   *
   * @param aColumn   the column to sort
   * @param aTaskSort sort ascending if true, else desc
   */
  void SortByColumn(int aColumn, boolean aTaskSort) {
    // Clicking the icon column does not sort. It switches global tickets on or off, and the
    // current sort index is kept.
    if (aColumn == 0) {
      //Icon click: toggles the global tickets
      iIncludeGlobalTickets = aTaskSort;
      try {
        RecallGTickets(false);
      } catch (Throwable aExcp) {
        // If loading fails, the global section is shown empty instead of propagating the error.
        iFilteredGlobalTickets = sNoTickets;
      }
    } else {
      if (aColumn == 1) {
        iSortIndex = aTaskSort ? sTickAsc : sTickDesc;
      } else if (aColumn == 2) {
        iSortIndex = aTaskSort ? sTaskAsc : sTaskDesc;
      } else if (aColumn == 3) {
        iSortIndex = aTaskSort ? sPublicAsc : sPublicDesc;
      } else if (aColumn == 4) {
        iSortIndex = aTaskSort ? sUserDescAsc : sUserDescDesc;
      } else if (aColumn == 5) {
        iSortIndex = aTaskSort ? sTagsAsc : sTagsDesc;
      } else if (aColumn == 6) {
        iSortIndex = aTaskSort ? sModificationDateAsc : sModificationDateDesc;
      }  else if (aColumn == 7) {
        iSortIndex = aTaskSort ? sUserAsc : sUserDesc;
      } else if (aColumn == 8) {
        iSortIndex = aTaskSort ? sCloudStatusAsc : sCloudStatusDesc;
      } else if (aColumn == 9) {
        iSortIndex = aTaskSort ? sMasterLocationAsc : sMasterLocationDesc;
      } else if (aColumn == 10) {
        iSortIndex = aTaskSort ? sLockedByAsc : sLockedByDesc;
      }
      // Remembered statically, so a model created later can start with the same order through
      // GetPreviousSortOrder.
      sPreviousSortOrder = iSortIndex;

      // The mapping is built eagerly here so that the first paint after the notification does not
      // have to sort.
      if (!iJobTicketsSortedColumns[iSortIndex]) {
        DoCurrSort(true, iSortIndex);
      }

      if (!iGlobalTicketsSortedColumns[iSortIndex]) {
        DoCurrSort(false, iSortIndex);
      }
    }
    fireTableDataChanged();
  }

  /**
   * Render the ticket row of the table
   *
   * @param aRow    the row index to render
   * @param aTicket the ticket to render
   */
  void RecallRow(int aRow, AT_TTicket aTicket) {
    // aRow is a view row; values are written through SetVal into the data row currently displayed
    // there. Any failure is printed and the row stays partly updated.
    try {
      String aLochTn = GetLocalizedTaskName(TGFS_TTicket.ConstructTaskNameForChain(aTicket));
      String aTags = GetTags(aTicket.getTags());
      Date aDate = aTicket.CreationTime();
      BG_TUserInfo aUser = aTicket.UserName();
      BG_TUserInfo aLockUser = aTicket.LockedBy();
      String aDisplayName = aLochTn;
      if (TGFS_TTicket.IsChainTicket(aTicket)) {
        aDisplayName = getChainTaskName(aLochTn);
      }
      String aLockedStr = aTicket.Locked() ? sLockedOn : sLockedOff;
      // The date is stored as formatted text here, so this row's date no longer compares as a Date
      // when sorting.
      String aModificationDateStr = "--";
      if (aDate != null) {
        aModificationDateStr = iDateFormat.format(aDate);
      }

      String aUserStr = "--";
      if (aUser != null) {
        aUserStr = aUser.toUIString();
      }

      String aCloudStatusStr = "";
      String aMasterLocationStr = "";

      String aLockedByStr = "--";
      if (aLockUser != null) {
        aLockedByStr = aLockUser.toUIString();
      }

      SetVal(aRow, sLocTaskName, aLochTn);
      SetVal(aRow, sDisplayName, aDisplayName);
      SetVal(aRow, sIsLocked, aLockedStr);
      SetVal(aRow, sIsLockedBy, aLockedByStr);
      SetVal(aRow, sIsPublic, aTicket.Public() ? sPublicOn : sPublicOff);
      SetVal(aRow, sUsrDesc, aTicket.GetUsrDescription());
      SetVal(aRow, sTags, aTags);
      SetVal(aRow, sModificationDate, aModificationDateStr);
      SetVal(aRow, sUser, aUserStr);
      SetVal(aRow, sCloudStatus, aCloudStatusStr);
      SetVal(aRow, sMasterLocation, aMasterLocationStr);
    } catch (Throwable aException) {
      aException.printStackTrace();
    }
  }

  /**
   * Set the job tickets of the model.
   *
   * @param aNotify wether to notify tablemodel listeners
   */
  void RecallJFTickets(boolean aNotify) throws Exception {
    Vector<Object> aVec = iIncludeJobTickets ? CalcJFTicketList(iTaskNames, iCurrentJobFolder, iIncludeWorkflowTickets) : null;
    if (aVec != null && aVec.size() > 0) {
      // A non-empty result replaces the unfiltered list and refilters it. An empty or disabled
      // list leaves both arrays empty.
      iJobTickets = consecutiveListToTableData(aVec);
      filterJobTickets();
    } else {
      iJobTickets = sNoTickets;
      iFilteredJobTickets = sNoTickets;
    }
    if (aNotify) {
      fireTableDataChanged();
    }
  }

  /**
   * Set the global tickets of the model.
   *
   * @param aNotify wether to notify tablemodel listeners
   */
  void RecallGTickets(boolean aNotify) throws Exception {
    Vector<Object> aVec = iIncludeGlobalTickets ? CalcGTicketList(iTaskNames, iIncludeWorkflowTickets) : null;
    if (aVec != null && aVec.size() > 0) {
      iGlobalTickets = consecutiveListToTableData(aVec);
      filterGlobalTickets();
    } else {
      iGlobalTickets = sNoTickets;
      iFilteredGlobalTickets = sNoTickets;
    }
    if (aNotify) {
      fireTableDataChanged();
    }
  }

  /**
   * Set the context within which this model will be explored. This includes
   * the indication of which job folder is current, the current available actions,
   * which ticket types should be retrieved (local versus global).
   *
   * @param aActions      the current available actions
   * @param aJobFolder    the current job folder (may be null)
   * @param aInputJF      include input job tickets or not
   * @param aInputG       include input global tickets or not
   * @param aInputDefault include input Default tickets or not
   * @param aPublicTicketsOnly only include public tickets flag
   */
  void SetContext(Vector<String> aActions, BG_TJFRef aJobFolder, boolean aInputJF, boolean aInputG, boolean aInputDefault, boolean aPublicTicketsOnly) throws Exception {
    // The flags are set first because AvailableActionsChanged recalls both lists using them.
    SetIncludeJFTickets(aInputJF);
    SetIncludeGTickets(aInputG);
    SetPublicTicketsOnly(aPublicTicketsOnly);
    iIncludeDefaultTickets = aInputDefault;
    // No recall here, because AvailableActionsChanged below recalls the job tickets anyway.
    SetJobFolder(aJobFolder, false);
    AvailableActionsChanged(aActions);
  }

  /**
   * This method sets the table header based on the
   * public-only and job/global ticket flags
   */
  private void CalcColHeader() {
    // In public-only mode only the ticket and task columns exist. getValueAt is then never asked
    // for columns above 2.
    String[] aCols = !iPublicTicketsOnly ?
      new String[] { "TicketGallery", "Task", "Public", "Description", "Tags", "ModificationDate", "User", "CloudStatus",  "MasterLocation", "LockedBy"} :
      new String[] { "TicketGallery", "Task"};

    // When only one scope is shown, the first header names that scope instead of the generic
    // gallery title.
    if (iIncludeGlobalTickets && !iIncludeJobTickets) {
      aCols[0] = "gticketsonly";
    } else if (!iIncludeGlobalTickets && iIncludeJobTickets) {
      aCols[0] = "jfticketsonly";
    }

    iTableColumns = new String[1 + aCols.length];
    // View column 0 holds the icon and has no title, so the data column headers start at 1.
    iTableColumns[0] = "";
    for (int i = 0; i < aCols.length; i++) {
      iTableColumns[1 + i] = Loc.translate("tgf.column." + aCols[i]);
    }
    fireTableStructureChanged();
  }

  /**
   * Lazy sort: the mapping for iSortIndex is built the first time a cell of that section is read
   * after the data or sort changed. View rows below iFilteredJobTickets.length are job tickets,
   * and the rest are global tickets offset by that length. For example, with 3 job rows, view row
   * 5 is global mapper row 2.
   */
  private final Object GetVal(int aRow, int aColumn) {
    if (aRow < iFilteredJobTickets.length) {
      if (!iJobTicketsSortedColumns[iSortIndex]) {
        DoCurrSort(true, iSortIndex);
      }
      return iFilteredJobTickets[iJobTicketsRowMapper[aRow][iSortIndex]][aColumn];
    } else {
      if (!iGlobalTicketsSortedColumns[iSortIndex]) {
        DoCurrSort(false, iSortIndex);
      }
      // The global section is addressed from zero, so the job row count is subtracted before
      // mapping.
      int aMappedRow = iGlobalTicketsRowMapper[aRow - iFilteredJobTickets.length][iSortIndex];
      return iFilteredGlobalTickets[aMappedRow][aColumn];
    }
  }

  /**
   * aRow is a view row and goes through the same sort mapping as GetVal, so the write lands in the
   * data row that is currently displayed at aRow.
   */
  private final void SetVal(int aRow, int aColumn, String aStr) {
    if (aRow < iFilteredJobTickets.length) {
      if (!iJobTicketsSortedColumns[iSortIndex]) {
        DoCurrSort(true, iSortIndex);
      }
      iFilteredJobTickets[iJobTicketsRowMapper[aRow][iSortIndex]][aColumn] = aStr;
    } else {
      if (!iGlobalTicketsSortedColumns[iSortIndex]) {
        DoCurrSort(false, iSortIndex);
      }
      iFilteredGlobalTickets[iGlobalTicketsRowMapper[aRow - iFilteredJobTickets.length][iSortIndex]][aColumn] = aStr;
    }
  }

  /**
   * Sort by the given index for the indicated tickets.
   * The ascending and descending mapping of a column are computed together.
   *
   * @param aJobTickets flag whether we want to sort Job tickets or globals
   * @param aSortIndex  integer indicating the column index to be sorted.
   */
  private void DoCurrSort(boolean aJobTickets, int aSortIndex) {
    boolean[] aSortedCols;
    int[][] aRowMapper;
    Object[][] aVectors;
    int i;
    if (aJobTickets) {
      aSortedCols = iJobTicketsSortedColumns;
      aRowMapper = iJobTicketsRowMapper;
      aVectors = iFilteredJobTickets;
    } else {
      aSortedCols = iGlobalTicketsSortedColumns;
      aRowMapper = iGlobalTicketsRowMapper;
      aVectors = iFilteredGlobalTickets;
    }

    // Clear every flag because the sort below permutes entire mapper rows and scrambles the
    // mappings of all other columns. Only the ascending/descending pair computed here stays valid.
    for (i = 0; i < aSortedCols.length; i++) {
      aSortedCols[i] = false;
    }

    if (aSortIndex == sTaskAsc || aSortIndex == sTaskDesc) {
      for (i = 0; i < aRowMapper.length; i++) {
        // Seed the ascending column with the identity mapping (row i refers to data row i). The
        // comparator reads this column to find which data row a mapper row stands for.
        aRowMapper[i][sTaskAsc] = i;
      }
      sort(aRowMapper, sTaskAsc, aVectors);
      for (i = 0; i < aRowMapper.length; i++) {
        // The descending mapping is the ascending one read backwards. With three rows and
        // ascending [2, 0, 1], descending becomes [1, 0, 2]. Sorting a column therefore also gives
        // its opposite direction for free.
        aRowMapper[i][sTaskDesc] = aRowMapper[aRowMapper.length - 1 - i][sTaskAsc];
      }
      aSortedCols[sTaskAsc] = true;
      aSortedCols[sTaskDesc] = true;
    } else if (aSortIndex == sTickAsc || aSortIndex == sTickDesc) {
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sTickAsc] = i;
      }
      sort(aRowMapper, sTickAsc, aVectors);
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sTickDesc] = aRowMapper[aRowMapper.length - 1 - i][sTickAsc];
      }
      aSortedCols[sTickAsc] = true;
      aSortedCols[sTickDesc] = true;
    } else if (aSortIndex == sPublicAsc || aSortIndex == sPublicDesc) {
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sPublicAsc] = i;
      }
      sort(aRowMapper, sPublicAsc, aVectors);
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sPublicDesc] = aRowMapper[aRowMapper.length - 1 - i][sPublicAsc];
      }
      aSortedCols[sPublicAsc] = true;
      aSortedCols[sPublicDesc] = true;
    } else if (aSortIndex == sUserDescAsc || aSortIndex == sUserDescDesc) {
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sUserDescAsc] = i;
      }
      sort(aRowMapper, sUserDescAsc, aVectors);
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sUserDescDesc] = aRowMapper[aRowMapper.length - 1 - i][sUserDescAsc];
      }
      aSortedCols[sUserDescAsc] = true;
      aSortedCols[sUserDescDesc] = true;
    } else if (aSortIndex == sTagsAsc || aSortIndex == sTagsDesc) {
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sTagsAsc] = i;
      }
      sort(aRowMapper, sTagsAsc, aVectors);
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sTagsDesc] = aRowMapper[aRowMapper.length - 1 - i][sTagsAsc];
      }
      aSortedCols[sTagsAsc] = true;
      aSortedCols[sTagsDesc] = true;
    } else if (aSortIndex == sModificationDateAsc || aSortIndex == sModificationDateDesc) {
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sModificationDateAsc] = i;
      }
      sort(aRowMapper, sModificationDateAsc, aVectors);
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sModificationDateDesc] = aRowMapper[aRowMapper.length - 1 - i][sModificationDateAsc];
      }
      aSortedCols[sModificationDateAsc] = true;
      aSortedCols[sModificationDateDesc] = true;
    } else if (aSortIndex == sUserAsc || aSortIndex == sUserDesc) {
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sUserAsc] = i;
      }
      sort(aRowMapper, sUserAsc, aVectors);
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sUserDesc] = aRowMapper[aRowMapper.length - 1 - i][sUserAsc];
      }
      aSortedCols[sUserAsc] = true;
      aSortedCols[sUserDesc] = true;
    } else if (aSortIndex == sCloudStatusAsc || aSortIndex == sCloudStatusDesc) {
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sCloudStatusAsc] = i;
      }
      sort(aRowMapper, sCloudStatusAsc, aVectors);
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sCloudStatusDesc] = aRowMapper[aRowMapper.length - 1 - i][sCloudStatusAsc];
      }
      aSortedCols[sCloudStatusAsc] = true;
      aSortedCols[sCloudStatusDesc] = true;
    } else if (aSortIndex == sMasterLocationAsc || aSortIndex == sMasterLocationDesc) {
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sMasterLocationAsc] = i;
      }
      sort(aRowMapper, sMasterLocationAsc, aVectors);
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sMasterLocationDesc] = aRowMapper[aRowMapper.length - 1 - i][sMasterLocationAsc];
      }
      aSortedCols[sMasterLocationAsc] = true;
      aSortedCols[sMasterLocationDesc] = true;
    } else if (aSortIndex == sLockedByAsc || aSortIndex == sLockedByDesc) {
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sLockedByAsc] = i;
      }
      sort(aRowMapper, sLockedByAsc, aVectors);
      for (i = 0; i < aRowMapper.length; i++) {
        aRowMapper[i][sLockedByDesc] = aRowMapper[aRowMapper.length - 1 - i][sLockedByAsc];
      }
      aSortedCols[sLockedByAsc] = true;
      aSortedCols[sLockedByDesc] = true;
    }
  }

  private void sort(int[][] aRowMap, int aRowMapCol, Object[][] aDataVector) {
    // Empty data leaves the mapper untouched, and the mapper is then zero-length too.
    if (aDataVector == null || aDataVector.length <= 0) {
      return;
    }

    // Only the ascending index of each pair reaches this method. It is translated to the data
    // field it sorts on; the task sort uses the display name, where chains carry the workflow
    // suffix.
    int aColumn = 0;
    if (aRowMapCol == sTickAsc) {
      aColumn = sTicketName;
    } else if (aRowMapCol == sTaskAsc) {
      aColumn = sDisplayName;
    } else if (aRowMapCol == sPublicAsc) {
      aColumn = sIsPublic;
    } else if (aRowMapCol == sUserDescAsc) {
      aColumn = sUsrDesc;
    } else if (aRowMapCol == sTagsAsc) {
      aColumn = sTags;
    } else if (aRowMapCol == sModificationDateAsc) {
      aColumn = sModificationDate;
    } else if (aRowMapCol == sUserAsc) {
      aColumn = sUser;
    } else if (aRowMapCol == sCloudStatusAsc) {
      aColumn = sCloudStatus;
    } else if (aRowMapCol == sMasterLocationAsc) {
      aColumn = sMasterLocation;
    } else if (aRowMapCol == sLockedByAsc) {
      aColumn = sIsLockedBy;
    }

    TicketArrayComparator taComp = new TicketArrayComparator(aDataVector, aColumn, aRowMapCol);
    // Arrays.sort reorders whole int[] rows of the mapper, so every other column in a row moves
    // along with the column being sorted. That is why DoCurrSort clears all sorted flags first and
    // marks only the pair it just rebuilt.
    java.util.Arrays.sort(aRowMap, taComp);
  }

  /**
   * Filter the job tickets and put the result in the filtered job tickets
   */
  private void filterJobTickets() {
    // Default job tickets are always kept; only global tickets follow iIncludeDefaultTickets.
    iFilteredJobTickets = applyFilter(iPredicate, true, iJobTickets, iPublicTicketsOnly);
    iJobTicketsRowMapper = new int[iFilteredJobTickets.length][SORTED_COLUMNS_COUNT];

    // The filtered array was replaced, so every cached sort mapping is stale.
    for (int i = 0; i < iJobTicketsSortedColumns.length; i++) {
      iJobTicketsSortedColumns[i] = false;
    }
  }

  /**
   * Filter the global tickets and put the result in the filtered global tickets
   */
  private void filterGlobalTickets() {
    iFilteredGlobalTickets = applyFilter(iPredicate, iIncludeDefaultTickets, iGlobalTickets, iPublicTicketsOnly);
    iGlobalTicketsRowMapper = new int[iFilteredGlobalTickets.length][SORTED_COLUMNS_COUNT];

    for (int i = 0; i < iGlobalTicketsSortedColumns.length; i++) {
      iGlobalTicketsSortedColumns[i] = false;
    }

  }

  /**
   * Filters passed ticket data according to given predicate
   *
   * @param aPredicate        ticket predicate (type of contents: Object[])
   * @param aIncludeDefaults  whether to include Default tickets or not
   * @param aPublicTicketOnly whether to show public tickets only
   * @param aData             ticket data
   * @return filtered data set
   */
  private Object[][] applyFilter(BG_IPredicate aPredicate, boolean aIncludeDefaults, Object[][] aData, boolean aPublicTicketOnly) {
    // Rows are marked in three passes (Default, public, predicate), and each pass only tests rows
    // still accepted. The output keeps the input order and copies the field references into new
    // arrays, leaving aData unchanged.
    int[] aAccepted = new int[aData.length];
    int aNbAccepted = 0;
    // start with all tickets accepted
    for (int i = 0; i < aAccepted.length; ++i) {
      aAccepted[i] = 1;
      ++aNbAccepted;
    }
    if (!aIncludeDefaults) {
      for (int i = 0; i < aAccepted.length; ++i) {
        if (aAccepted[i] > 0) {
          if ("Default".equals(aData[i][sTicketName])) {
            aAccepted[i] = 0;
            --aNbAccepted;
          }
        }
      }
    }

    if (aPublicTicketOnly) {
      for (int i = 0; i < aAccepted.length; ++i) {
        if (aAccepted[i] > 0) {
          // The public field must be non-null here, which holds for rows built by CalcTicketList2
          // ("0" or "1").
          if (aData[i][sIsPublic].equals(sPublicOff)) {
            aAccepted[i] = 0;
            --aNbAccepted;
          }
        }
      }
    }

    if (aPredicate != null) {
      for (int i = 0; i < aAccepted.length; ++i) {
        if (aAccepted[i] > 0) {
          // The evaluator resolves rule keys through TicketDictionary and uses FileTypeEvaluator
          // or TagsEvaluator for the "FileType" and "Tags" rules.
          if (!iPredicateEvaluator.evaluate(aData[i], aPredicate)) {
            aAccepted[i] = 0;
            --aNbAccepted;
          }
        }
      }
    }

    // aNbAccepted was decremented once per rejected row, so it equals the number of rows still
    // marked.
    Object[][] aResult = new Object[aNbAccepted][sAntCols];
    int aResIndex = 0;
    for (int i = 0; i < aAccepted.length; ++i) {
      if (aAccepted[i] > 0) {
        for (int j = 0; j < sAntCols; j++) {
          aResult[aResIndex][j] = aData[i][j];
        }
        ++aResIndex;
      }
    }
    return aResult;
  }

  /**
   * Set the task names in this model, sorted by their localized names.
   *
   * @param aActions the ids of the available tasks
   */
  private void setTaskNames(Vector<String> aActions) {
    if (iLocalizedTaskNamesMap == null) {
      iLocalizedTaskNamesMap = new Hashtable<String, String>();
    } else iLocalizedTaskNamesMap.clear();
    if (iSortedLocalizedTaskNames == null) {
      iSortedLocalizedTaskNames = new Vector<String>(50);
    } else iSortedLocalizedTaskNames.removeAllElements();

    String aID = null;
    for (Enumeration<String> en = aActions.elements(); en.hasMoreElements();) {
      aID = (String) en.nextElement();
      TGF_TApplication aApp = TGFS_TActions.GetApplication(aID);
      if (aApp != null) {
        // The id is appended to the localized name so that two tasks with the same localized name
        // keep separate map entries. Sorting then still orders by the localized name first.
        String aKey = aApp.getLocalizedTaskName() + aID;
        iLocalizedTaskNamesMap.put(aKey, aID);
        iSortedLocalizedTaskNames.addElement(aKey);
      }
    }
    // Case-insensitive order of localized names becomes the order in which tasks are queried and,
    // through that, the task order of the ticket list.
    Collections.sort(iSortedLocalizedTaskNames, String.CASE_INSENSITIVE_ORDER);

    // iTaskNames ends up holding task ids, not localized names. Tasks without an application are
    // left out.
    iTaskNames.removeAllElements();
    for (Enumeration<String> en = iSortedLocalizedTaskNames.elements(); en.hasMoreElements();) {
      aID = (String) en.nextElement();
      iTaskNames.addElement((String) iLocalizedTaskNamesMap.get(aID));
    }
  }

  /**
   * Conversion method of a consecutive list giving the data of the tickets to a natural two dimensional table.
   * The consecutive list holds sAntCols entries per ticket in this order:
   * full path, task name (non loc), ticket name, task name (loc), job folder,
   * displayed name, public, user description, tags, modification date, user,
   * cloud status, master location, locked, locked by.
   * The rows of the table are indexed by sFullPath, sTaskName etc.
   *
   * @param aData an consecutive list
   * @return a two dimensional table
   */
  private static Object[][] consecutiveListToTableData(Vector<Object> aData) {
    Object[][] aNewArray = null;
    // Locked on the vector so a concurrent writer synchronizing on it cannot change it while it is
    // being split into rows.
    synchronized (aData) {
      // Integer division: a trailing incomplete record is dropped. For example, 31 entries give 2
      // rows.
      aNewArray = new Object[aData.size() / sAntCols][sAntCols];
      for (int i = 0; i < aNewArray.length; i++) {
        int aIndex = i * sAntCols;
        aNewArray[i][sFullPath] = aData.elementAt(aIndex + 0);
        aNewArray[i][sTaskName] = aData.elementAt(aIndex + 1);
        aNewArray[i][sTicketName] = aData.elementAt(aIndex + 2);
        aNewArray[i][sLocTaskName] = aData.elementAt(aIndex + 3);
        aNewArray[i][sJobFolder] = aData.elementAt(aIndex + 4);
        aNewArray[i][sDisplayName] = aData.elementAt(aIndex + 5);
        aNewArray[i][sIsPublic] = aData.elementAt(aIndex + 6);
        aNewArray[i][sUsrDesc] = aData.elementAt(aIndex + 7);
        aNewArray[i][sTags] = aData.elementAt(aIndex + 8);
        aNewArray[i][sModificationDate] = aData.elementAt(aIndex + 9);
        aNewArray[i][sUser] = aData.elementAt(aIndex + 10);
        aNewArray[i][sCloudStatus] = aData.elementAt(aIndex + 11);
        aNewArray[i][sMasterLocation] = aData.elementAt(aIndex + 12);
        aNewArray[i][sIsLocked] = aData.elementAt(aIndex + 13);
        aNewArray[i][sIsLockedBy] = aData.elementAt(aIndex + 14);
      }
    }
    return aNewArray;
  }

  /**
   * Method, which calculates all the available tickets for the given jobfolder.
   *
   * @param aActions the actions for which we have to list the tickets
   * @param aCurrJF  the current job folder
   * @return a vector containing informations of the tickets
   */
  private static Vector<Object> CalcJFTicketList(Vector<String> aActions, BG_TJFRef aCurrJF, boolean aIncludeWorkflowTickets) throws Exception {
    // No job folder, or one without a job id, yields no job tickets.
    if (aCurrJF == null) return null;
    String aName = aCurrJF.Name();
    Short aTyp = aCurrJF.GetType();
    String aCurrJFToken = aCurrJF.GetJID();
    BG_TURL aUrl = aCurrJF.GetUrl();
    if (aCurrJFToken == null) return null;
    return CalcTicketList2(aActions, aCurrJFToken, aUrl, aName, aTyp, aIncludeWorkflowTickets);
  }

  /**
   * Method, which calculates all the available global tickets for the given actions.
   *
   * @param aActions the actions for which we have to list the tickets
   * @return a vector containing informations of the tickets
   */
  private static Vector<Object> CalcGTicketList(Vector<String> aActions, boolean aIncludeWorkflowTickets) throws Exception {
    // A null token makes CalcTicketList2 list global tickets.
    return CalcTicketList2(aActions, null, null, null, null, aIncludeWorkflowTickets);
  }

  /**
   * Method, which calculates all the available tickets for the given jobfolder.
   *
   * @param aActions              the actions for which we have to list the tickets
   * @param aCurrJFToken          token of the current job folder (null means globals)
   * @param aCurrUrl              the current Job Server
   * @param aCurrJFName           name of current job folder
   * @param aCurrJFTyp            job folder type
   * @param aIncludeWorkflowTickets should the workflow tickets also be added
   * @return a vector containing informations of the tickets
   */
  private static Vector<Object> CalcTicketList2(Vector<String> aActions, String aCurrJFToken, BG_TURL aCurrUrl, String aCurrJFName, Short aCurrJFTyp, boolean aIncludeWorkflowTickets) throws Exception {
    Vector<Object> aResult = new Vector<Object>(50); // result vector
    String aTaskName;
    String aTickName;
    int aPrLen; // path length
    Hashtable<String, BG_TList<Hashtable<String, Object>>> aGlobalsAll = null;  // global ticket attributes grouped by task id
    BG_TList<Hashtable<String, Object>> aList = null; // list of dicitionaries with ticket info
    Hashtable<String, Object> aAttr; // dictionary with ticket attributes
    Hashtable<String, Hashtable<String, Object>> aResultH = null; // job ticket attributes keyed by "task/name"
    AT_TProxy aJobProxy = null; // ticket server

    for (int aActTel = 0; aActTel < aActions.size(); aActTel++) {
      aTaskName = aActions.elementAt(aActTel);
      // aPrLen is the number of leading characters of the full ticket name that are cut off to
      // obtain the ticket name column. For a global ticket it is the task id plus one separator,
      // so a 5-character id gives 6.
      aPrLen = aTaskName.length() + 1; // Assume global ticket
      String aTickets;
      if (aCurrJFToken != null) {
        aTickets = aCurrJFToken + "/";
        aPrLen += aTickets.length();
        aPrLen += BG_TJFRef.sTypeJFT.equals(aCurrJFTyp)? "jftt://".length(): "jft://".length();
      } else {
        aTickets = null;
      }
      try {
        if (aCurrJFToken == null) { // Global tickets
          if (aJobProxy == null) {
            aJobProxy = Finder.getTicketServer();
          }
          // Global tickets are fetched once for all actions and grouped by task id. Later
          // iterations only look up their own task.
          if (aGlobalsAll == null) {
            aGlobalsAll = retrieveGlobalTickets(aJobProxy, aActions);
          }
          aList = aGlobalsAll.get(aTaskName);
        } else {
          // Job tickets are likewise fetched once per call. For each action, the keys are then
          // scanned for that task's prefix.
          if (aResultH == null) {
            aResultH = retrieveJobTickets(aCurrJFToken);
          }
          // aList is reused across actions in the job branch and emptied before each action.
          if (aList == null) {
            aList = new BG_TList<Hashtable<String, Object>>();
          } else aList.removeAllElements();
          if (aResultH != null) {
            for (Enumeration<String> en = aResultH.keys(); en.hasMoreElements();) { // cycle over named tickets
              String aKey = en.nextElement();
              int aIndx = aKey.indexOf('/');
              // Keys are built in retrieveJobTickets as task id + "/" + ticket name, so the first
              // '/' ends the task id. The remainder is stored back into the attributes as "Name".
              if (aTaskName.equals(aKey.substring(0, aIndx))) {
                aAttr = aResultH.get(aKey);
                aAttr.put("Name", aKey.substring(aIndx + 1));
                aList.addElement(aAttr);
              }
            }
          }
        }

      } catch (BG_EException aExc) {
        // An unknown job folder is reported with the folder name. An illegal path is not rethrown,
        // and any other BG_EException is reported as the ticket server being unreachable.
        if (sJF_EUnknownJobFolder.equalsIgnoreCase(aExc.GetSubClassName())) {
          String aTxt = Loc.translate("tgf.message.UNKNOWNJOBFOLDER", aCurrJFName);
          throw new Exception(aTxt, aExc);
        } else if (!sAT_EIllegalPath.equalsIgnoreCase(aExc.GetSubClassName())) {
          String aTxt = Loc.translate("tgf.fatal.SERVERUNREACHABLE", "TicketServer");
          throw new Exception(aTxt, aExc);
        }
      } catch (Exception aExc) {
        // Any other failure names the job server for job tickets and the ticket server for global
        // tickets.
        String aTxt = Loc.translate("tgf.fatal.SERVERUNREACHABLE", aCurrJFToken != null ? "JobServer" : "TicketServer");
        throw new Exception(aTxt, aExc);
      }

      Hashtable<String, String> aNames = new Hashtable<String, String>(10); // localized names of the chain tickets
      if (aList != null && aList.size() > 0) {
        // Relate name with workflow
        Hashtable<String, Hashtable<String, Object>> aNames2Attr = new Hashtable<String, Hashtable<String, Object>>(10);
        Hashtable<String, Vector<String>> aWorkFlows = new Hashtable<String, Vector<String>>(10);
        for (Enumeration<Hashtable<String, Object>> en = aList.elements(); en.hasMoreElements();) {
          aAttr = en.nextElement();
          String aName = (String) aAttr.get("Name");
          String aDescription = (String) aAttr.get("Description");
          aNames2Attr.put(aName, aAttr);
          // A ';' in the description means the ticket runs a chain of task ids (see
          // getTicketAttributes). Such tickets are dropped when workflows are excluded.
          boolean aIsChain = aDescription.indexOf(';') >= 0;
          if (!aIncludeWorkflowTickets && aIsChain) {
            continue;
          }
          String aLocDescription = GetLocalizedTaskName(aDescription);
          if (aLocDescription == null) {
            // A ticket whose task, or any task of its chain, has no application is left out of the
            // list.
            System.out.println(aName + " " + aDescription + ":" + "omitted because GetLocalizedTaskName failed");
            continue;
          }
          // Tickets are grouped by the name shown in the task column. All chains that start with
          // the same task fall into one group under "first task" + sWFStr.
          String aRepresentative = aIsChain ?
                  getChainTaskName(aLocDescription) : aLocDescription;
          if (aIsChain) {
            aNames.put(aName, aLocDescription);
          }
          Vector<String> aVec = aWorkFlows.get(aRepresentative);
          if (aVec == null) {
            aVec = new Vector<String>(aList.size());
            aWorkFlows.put(aRepresentative, aVec);
          }
          aVec.addElement(aName);
        }
        Vector<String> aFlowNames = new Vector<String>(10);
        for (Enumeration<String> en = aWorkFlows.keys(); en.hasMoreElements();) {
          String aFlow = en.nextElement();
          aFlowNames.addElement(aFlow);
        }
        // Groups are ordered case-insensitively by display name, and tickets within a group by
        // ticket name. This is the order the rows appear in before any column sort.
        Collections.sort(aFlowNames, String.CASE_INSENSITIVE_ORDER);
        for (int aFlowIndx = 0; aFlowIndx < aFlowNames.size(); aFlowIndx++) {
          String aFlow = aFlowNames.elementAt(aFlowIndx);
          synchronized (aResult) {
            Vector aNameVec = aWorkFlows.get(aFlow);
            Collections.sort(aNameVec, String.CASE_INSENSITIVE_ORDER);
            String aNameDef = null;
            for (int aNameIndx = 0; aNameIndx < aNameVec.size(); aNameIndx++) {
              String aName = (String) aNameVec.elementAt(aNameIndx);
              // Only chain tickets have an entry in aNames (their full localized chain). All other
              // tickets use the group name as their localized task name.
              String aDescription = aNames.get(aName);
              Hashtable<String, Object> aAttrs = aNames2Attr.get(aName);
              if (aDescription == null) {
                aDescription = aFlow;
              }
              // For global tickets aCurrJFToken is null.
              aTickName = TGFS_TTicket.MakeFullTicketName(aCurrJFToken, aTaskName, aName);
              // Add info
              aResult.addElement(aTickName);
              aResult.addElement(aTaskName);
              aResult.addElement(aTickName.substring(aPrLen));
              aResult.addElement(aDescription);
              // The job folder entry is null for global tickets. SetRows, AddRows and the "Scope"
              // dictionary key rely on this to tell job tickets from global ones.
              aResult.addElement(aCurrJFToken);
              aResult.addElement(aFlow);

              // Missing Public and Locked attributes count as "0". This keeps the public and
              // locked fields always non-null strings, which applyFilter and the dictionary
              // compare against.
              Boolean aPublic = (Boolean) aAttrs.get("Public");
              if (aPublic == null) {
                aPublic = Boolean.FALSE;
              }

              String aPublicStr = aPublic.booleanValue() ? sPublicOn : sPublicOff;
              String aUsrDesc = (String) aAttrs.get("UsrDesc");
              if (aUsrDesc == null) {
                aUsrDesc = sNoUsrDesc;
              }

              // getTicketAttributes always stores Tags as a Vector, possibly empty, so this cast
              // holds for tickets built there.
              String aTags = GetTags((Vector<String>) aAttrs.get("Tags"));
              Date aDate = (Date) aAttrs.get("ModificationDate");
              BG_TUserInfo aUser = (BG_TUserInfo) aAttrs.get("User");
              String aCloudStatus = (String) aAttrs.get("CloudStatus");
              String aMasterLocation = (String) aAttrs.get("MasterLocation");

              aResult.addElement(aPublicStr);
              aResult.addElement(aUsrDesc);
              aResult.addElement(aTags);
              aResult.addElement(aDate);
              aResult.addElement(aUser);
              aResult.addElement(aCloudStatus);
              aResult.addElement(aMasterLocation);

              Boolean aLockedB = (Boolean) aAttrs.get("Locked");
              if (aLockedB == null) {
                aLockedB = Boolean.FALSE;
              }

              String aLockedStr = aLockedB.booleanValue() ? sLockedOn : sLockedOff;
              BG_TUserInfo aLockedBy = (BG_TUserInfo) aAttrs.get("LockedBy");
              aResult.addElement(aLockedStr);
              aResult.addElement(aLockedBy);
            }
          }
        }
      }
    }
    return aResult;
  }

  /**
   * Check whether input name is a chain name
   *
   * @param aLocalizedName input name
   * @return the workflow suffix if input name is a chain name, else null
   */
  private static String isChainTaskName(String aLocalizedName) {
    // Relies on sWFStr, which is set by GetTicketIcon; a chain display name is recognized by
    // ending in it. aLocalizedName must not be null.
    return aLocalizedName.endsWith(sWFStr) ? sWFStr : null;
  }

  /**
   * Return the chain task name: everything from the first
   * workflow separator on is replaced by the workflow suffix.
   *
   * @param aLocalizedName
   * @return chainName
   */
  private static String getChainTaskName(String aLocalizedName) {
    String aName = aLocalizedName;
    if (aLocalizedName != null) {
      // Only a separator after the first character triggers the replacement. For example,
      // "Trap}Export" becomes "Trap" + sWFStr, that is "Trap " followed by the translated workflow
      // caption.
      int aIndx = aLocalizedName.indexOf(sWFPlus);
      if (aIndx > 0) {
        aName = aLocalizedName.substring(0, aIndx) + sWFStr;
      }
    }
    return aName;
  }


  /**
   * Build ticket attributes hashtable based on ticket proxy
   *
   * @param aTicketProxy input ticket proxy
   * @return hashtable containing ticket attributes
   */
  private static Hashtable<String, Object> getTicketAttributes(TGFS_ITicketProxy aTicketProxy) {
    Hashtable<String, Object> aAttrs;
    TGFS_ITaskProxy aTaskProxy = aTicketProxy.getTask();
    String aTaskID = aTaskProxy.getID();
    // For a chain, "Description" holds the ids of all chain tasks joined by ';'. "TaskName" always
    // holds the first task only.
    if (aTicketProxy.isChain()) {
      StringBuilder aTaskIDBuilder = new StringBuilder();
      TGFS_ITaskProxy[] aChain = aTicketProxy.getChain();

      for (int i = 0; i < aChain.length; i++) {
        if (i > 0)
          aTaskIDBuilder.append(";");

        aTaskIDBuilder.append(aChain[i].getID());
      }

      aTaskID = aTaskIDBuilder.toString();
    }

    aAttrs = new Hashtable<String, Object>();
    aAttrs.put("TaskName", aTaskProxy.getID());

    // Optional attributes are only stored when present, since Hashtable rejects null values.
    // Readers treat a missing key as null.
    if (aTicketProxy.getDescription() != null) {
      aAttrs.put("UsrDesc", aTicketProxy.getDescription());
    }

    aAttrs.put("Description", aTaskID);
    aAttrs.put("Public", aTicketProxy.isPublic());
    aAttrs.put("Locked", aTicketProxy.isLocked());

    if (aTicketProxy.getLockedBy() != null) {
      aAttrs.put("LockedBy", aTicketProxy.getLockedBy());
    }

    // Tags are always stored as a Vector, empty when the ticket has none.
    aAttrs.put("Tags", aTicketProxy.getTags() == null ? (Vector) (new Vector<String>()) : (Vector) (new Vector<String>(Arrays.asList(aTicketProxy.getTags()))));

    if (aTicketProxy.getModificationDate() != null) {
      aAttrs.put("ModificationDate", aTicketProxy.getModificationDate());
    }

    if (aTicketProxy.getUser() != null) {
      aAttrs.put("User", aTicketProxy.getUser());
    }

    aAttrs.put("CloudStatus", aTicketProxy.getCloudStatus());

    if (aTicketProxy.getMasterLocation() != null) {
      aAttrs.put("MasterLocation", aTicketProxy.getMasterLocation());
    }

    aAttrs.put("Name", aTicketProxy.getName());

    return aAttrs;
  }

  /**
   * Fetch list of the job tickets
   *
   * @param aJobFolderToken token of the job folder whom are fetched
   * @return a dictionary of all ticket specs for a given JF
   */
  private static Hashtable<String, Hashtable<String, Object>> retrieveJobTickets(String aJobFolderToken) throws Exception {
    TGFS_ITicketProxy aTicketProxy;
    TGFS_ITaskProxy aTaskProxy;
    TGFS_TTicketMonitor aTicketMonitor = TGFS_TTicketMonitor.getRegisteredInstance(BG_TResourceContainer.getInstance());
    Hashtable<String, Hashtable<String, Object>> aResultH = new Hashtable<String, Hashtable<String, Object>>();
    Hashtable<String, Object> aAttrs;

    for (Iterator<TGFS_ITicketProxy> aItr = aTicketMonitor.getJobTickets(aJobFolderToken).iterator();
         aItr.hasNext();) {
      aTicketProxy = aItr.next();
      aTaskProxy = aTicketProxy.getTask();

      aAttrs = getTicketAttributes(aTicketProxy);
      // Keys are task id + "/" + ticket name; CalcTicketList2 splits them at the first '/'.
      aResultH.put(aTaskProxy.getID() + "/" + aTicketProxy.getName(), aAttrs);
    }

    return aResultH;
  }

  /**
   * Fetch global tickets from the ticket monitor, and group them by task.
   *
   * @param aTicketProxy  ticket server (not used)
   * @param aActions      actions, for which globals are sought
   */
  private static Hashtable<String, BG_TList<Hashtable<String, Object>>> retrieveGlobalTickets(AT_TProxy aTicketProxy, Vector<String> aActions) throws Exception {
    Hashtable<String, BG_TList<Hashtable<String, Object>>> aResultHashtable = new Hashtable<String, BG_TList<Hashtable<String, Object>>>();
    TGFS_ITicketProxy aTicket;

    Collection<TGFS_ITicketProxy> aTickets = TGFS_TTicketMonitor.getRegisteredInstance(BG_TResourceContainer.getInstance()).getGlobalTickets();
    Hashtable<String, Object> aAttrHashtable;
    BG_TList<Hashtable<String, Object>> aAttrList;

    Set<String> aActionSet = new HashSet<String>(aActions);
    String aTask;

    for (Iterator<TGFS_ITicketProxy> aItr = aTickets.iterator(); aItr.hasNext();) {
      aTicket = aItr.next();
      aTask = aTicket.getTask().getID();

      // Tickets of tasks that are not among the requested actions are dropped before their
      // attributes are built.
      if (!aActionSet.contains(aTask))
        continue;

      aAttrHashtable = getTicketAttributes(aTicket);
      aAttrList = aResultHashtable.get(aTask);

      if (aAttrList == null) {
        aAttrList = new BG_TList<Hashtable<String, Object>>();
        aResultHashtable.put(aTask, aAttrList);
      }

      aAttrList.addElement(aAttrHashtable);
    }

    return aResultHashtable;
  }

  /**
   * Compares row mapper entries by the ticket data they refer to.
   */
  private static class TicketArrayComparator implements Comparator<int[]> {
    private Object[][] mData;
    private int mDataIndex;
    private int mViewIndex;

    public TicketArrayComparator(final Object[][] aData, final int aDataIndex, final int aViewIndex) {
      super();
      mData = aData;
      mDataIndex = aDataIndex;
      mViewIndex = aViewIndex;
    }

    public int compare(final int[] aLeft, final int[] aRight) {
      // Both entries come from the same mapper column, mViewIndex. They give the data rows being
      // compared, and mDataIndex selects the field within those rows.
      int aLeftIndex = aLeft[mViewIndex];
      int aRightIndex = aRight[mViewIndex];

      Object aLeftObject = mData[aLeftIndex][mDataIndex];
      Object aRightObject = mData[aRightIndex][mDataIndex];

      // null sorts before not-null:
      if (aLeftObject == null && aRightObject == null) {
        return 0;
      } else if (aLeftObject == null) {
        return -1;
      } else if (aRightObject == null) {
        return 1;
      } else {
        // Strings, dates and users compare by their own type, ignoring case where text is
        // involved. Mixed or other types fall back to toString().
        if (aLeftObject instanceof String && aRightObject instanceof String) {
          return ((String) aLeftObject).compareToIgnoreCase((String) aRightObject);
        } else if (aLeftObject instanceof Date && aRightObject instanceof Date) {
          return ((Date) aLeftObject).compareTo((Date) aRightObject);
        } else if (aLeftObject instanceof BG_TUserInfo && aRightObject instanceof BG_TUserInfo) {
          // Users are ordered by toString2(), which is the same text TicketDictionary returns for
          // User and LockedBy.
          return ((BG_TUserInfo) aLeftObject).toString2().compareToIgnoreCase(((BG_TUserInfo) aRightObject).toString2());
        } else {
          return aLeftObject.toString().compareToIgnoreCase(aRightObject.toString());
        }
      }
    }
  }

  /**
   * Evaluator for the file type rule; the ticket filter uses it too, on ticket proxies.
   */
  static class FileTypeEvaluator<T> implements BG_IRuleEvaluator<T> {

    public boolean evaluate(T aItem, BG_IRule anIRule, String aDictionaryKey, BG_IDictionary<? super T> aBG_IDictionary) {
      if (!(anIRule instanceof BG_TChoiceRule))
        return false;

      BG_TChoiceRule aRule = (BG_TChoiceRule) anIRule;
      String aChoice = (String) aRule.getChoice();
      // null means ALL
      if (aChoice == null)
        return true;

      // The task id comes from the "TaskID" dictionary key (the task name field). A task without
      // an application never matches.
      String aTaskID = (String) aBG_IDictionary.get(aItem, "TaskID");
      TGF_TApplication aApp = TGFS_TActions.GetApplication(aTaskID);
      if (aApp == null)
        return false;

      return include(aApp.getInputTypes(), aChoice);
    }

    /* Returns TRUE if an input type is "*" or equals
     * the chosen type.
     */
    private boolean include(String[] aInputTypes, String aChoice) {
      // An input type "*" accepts any chosen file type.
      for (String aType : aInputTypes) {
        if ("*".equals(aType))
          return true;
        if (aType.equals(aChoice))
          return true;
      }

      return false;
    }
  }

  /**
   * Evaluator for the tags rule.
   */
  private static class TagsEvaluator implements BG_IRuleEvaluator<Object[]> {

    public boolean evaluate(Object[] aItem, BG_IRule anIRule, String aDictionaryKey, BG_IDictionary<? super Object[]> aBG_IDictionary) {
      // Strict type check
      if (!(anIRule instanceof BG_TStringRule))
        return false;

      BG_TStringRule aRule = (BG_TStringRule) anIRule;
      // Tags are stored as one ", "-joined string produced by GetTags.
      String aString = (String) aBG_IDictionary.get(aItem, aDictionaryKey);
      if (aString == null || aString.isEmpty()) {
        // This matches so-called EMPTY rules
        if (BG_TStringRule.Operator.EMPTY.equals(aRule.getOperator())) {
          return true;
        } else {
          return false;
        }
      }

      // We have tags of the ticket, break them
      // into pieces and see if any matches
      if (BG_TStringRule.Operator.CONTAINS.equals(aRule.getOperator())) {
        // Just test the string
        if (aRule.evaluate(aString)) {
          // CONTAINS is tested on the whole joined string; other operators are tested tag by tag.
          return true;
        }
      } else {
        // String may be composed of many tags we need just 1
        String[] aTags = aString.split(", ");

        // A ticket matches when at least one of its tags satisfies the rule. For example, "red,
        // blue" is tested as "red" and "blue".
        for (String aTag : aTags) {
          if (aRule.evaluate(aTag)) {
            return true;
          }
        }
      }

      return false;
    }
  }

  /**
   * Dictionary to map resolve properties of a ticket model entry.
   * <p/>
   * Dictionary keys in use:
   * <ul>
   * <li>TaskType
   * <li>TaskID
   * <li>TicketName
   * <li>ModificationDate
   * <li>User
   * </ul>
   */
  private static class TicketDictionary implements BG_IDictionary<Object[]> {
    public Object get(Object[] aItem, String aDictionaryKey) {
      if ("TaskType".equals(aDictionaryKey))
        return aItem[sDisplayName];
      if ("TicketName".equals(aDictionaryKey))
        return aItem[sTicketName];
      if ("Tags".equals(aDictionaryKey))
        return aItem[sTags];
      if ("Description".equals(aDictionaryKey))
        return aItem[sUsrDesc];
      if ("ModificationDate".equals(aDictionaryKey)) {
        return aItem[sModificationDate];
      }
      if ("User".equals(aDictionaryKey)) {
        // A missing user resolves to an empty string so string rules can still be evaluated.
        BG_TUserInfo aUser = (BG_TUserInfo) aItem[sUser];
        if(aUser==null){
          return "";
        }
        return aUser.toString2();
      }
      if ("CloudStatus".equals(aDictionaryKey)){
        return aItem[sCloudStatus];
      }
      if ("MasterLocation".equals(aDictionaryKey)){
        return aItem[sMasterLocation];
      }
      if ("Public".equals(aDictionaryKey)){
        // Public, Locked and Default resolve to Boolean values, not to the stored "0"/"1" text.
        return sPublicOn.equals(aItem[sIsPublic]);
      }
      if ("Locked".equals(aDictionaryKey)) {
        return sLockedOn.equals(aItem[sIsLocked]);
      }
      if ("LockedBy".equals(aDictionaryKey)) {
        BG_TUserInfo aUser = (BG_TUserInfo) aItem[sIsLockedBy];
        if(aUser==null){
          return "";
        }
        return aUser.toString2();
      }
      if ("Default".equals(aDictionaryKey)) {
        return "Default".equals(aItem[sTicketName]);
      }
      // Scope is derived from the job folder field: null means global.
      if ("Scope".equals(aDictionaryKey)) {
        // Is it a job or global ticket?
        return aItem[sJobFolder] == null ? "global" : "job";
      }
      if ("TaskID".equals(aDictionaryKey)) {
        // TaskID is the task name field, which for chains holds the ';'-joined task ids.
        return aItem[sTaskName];
      }
      return null;
    }
  }

}
