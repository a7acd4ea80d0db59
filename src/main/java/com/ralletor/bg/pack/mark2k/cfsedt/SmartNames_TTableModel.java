/*
 * Shows smartname (template name) definitions as a sortable Swing table, with each name's scope,
 * its kind of action and an example value resolved for the currently selected task. The
 * constructor builds one T_TName bag per scope. It then loads global, system and user definitions
 * from the config server into parallel vectors that hold one entry per row. Values are computed on
 * a background daemon thread: Refresh queues a request, the thread resolves every row and posts
 * table events to the Swing thread. Selecting a task fills every bag from ticket, job, customer
 * and file data. Adding, modifying and removing rows write user definitions back to the config
 * server and update the bags.
 */
package com.ralletor.bg.pack.mark2k.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.session.ProductSmartNameHelper;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Rows are indexes into the parallel vectors iNames, iLocdNames, iScopes, iValueEditable and
 * iDefinitionItems, which stay the same length. View rows from the sorted table are turned into
 * these indexes by getRealRow before any vector is read.
 */
class SmartNames_TTableModel extends BG_ISortTableModel
                             implements PropertyChangeListener, BG_IFreeable {

    /**
     * Localization keys for the four columns, translated on each getColumnName call; index 3 is
     * the value column, the only one isCellEditable may allow.
     */
    private final String[] sColumnNames = { "smartnames.model.Name",
                                            "smartnames.model.Scope", 
                                            "smartnames.model.Action",
                                            "smartnames.model.ExampleValue"};
    /**
     * Parallel to SmartNames_TCFS.scopes: the bag at index i serves the scope at index i, which is
     * how FindTNameBag finds it.
     */
    private T_TName[] iTNameBags;

    static {
        // Runs once when the class loads, so the keys used by getColumnName and getRealValueAt can
        // be translated by any instance.
        Loc.addDatabase("productsm");
    }
    
    /**
     * Holds the list of smartnames of the scopes of the model. Holds only the
     * name, not the scopename/name pair
     */
    private Vector iNames;
    /**
     * Holds a list (Boolean) objects. One for each index from iNames with a 1 to
     * indicate that the value is editable, a 0 indicates an calculated value.
     */
    private Vector iValueEditable;

    /**
     * Per row, one of three things: null, the String "URL" for system URL names, or a Hashtable of
     * a user definition's child values; isUserDefined treats any non-null, non-String entry as
     * user defined.
     */
    private Vector iDefinitionItems;
    /**
     * Scope string of each row, matched against SmartNames_TCFS.scopes to pick the bag and the
     * display label.
     */
    private Vector iScopes;
    /**
     * Resolved value per row; it may be shorter than the row count before the first refresh, in
     * which case getRealValueAt answers "". Resizing is done while holding its own lock.
     */
    private Vector iValues;
    /**
     * Display names from CalcLocalizedName, shown in column 0 instead of the raw names.
     */
    private Vector iLocdNames;
    /**
     * When false, RefreshValueAt stores "" instead of resolving; the new setting takes effect on
     * the next refresh.
     */
    private boolean iCalcEnabled = true;
    /**
     * These three clients are created lazily by the first CreateTName call and shared by every
     * bag; BGFree cancels them.
     */
    private NTF_TProxy         iNtfProxy;
    private BGM_TClient        iTNProxy;
    private BGM_TClient        iBGMDProxy;
    /**
     * Each entry stands for one full recalculation request; the entry's content is never read by
     * the worker.
     */
    private SimpleQueue iRefreshQueue = new SimpleQueue(10, 4);
    /**
     * Worker that drains iRefreshQueue; its thread is only started on the first Refresh call.
     */
    private TRefresher2 iRefresher = new TRefresher2("SmartNameCalculator");

    /**
     * The order matters: the bags must exist before LoadTNameSet defines into them, and all loads
     * finish before the names are handed to the sorting base.
     */
    SmartNames_TTableModel() {
        iNames = new Vector(100);
        iLocdNames = new Vector(100);
        iDefinitionItems = new Vector(100);
        iValueEditable = new Vector(100);
        iScopes = new Vector(100);
        iValues = new Vector(100);
        sortByColumn (0, true);
        // The queue must be active before any Refresh, because the worker loop only runs while
        // IsActive is true.
        iRefreshQueue.StartWorking();

        iTNameBags = new T_TName[SmartNames_TCFS.scopes.length];

        for (int i = 0; i < SmartNames_TCFS.scopes.length; i++) {
            iTNameBags[i] = this.CreateTName();
        }

        //Read the global runtime name bag (filespec, fileurl, smartid, ...)
        String lGlobalName = CalcGlobalName();
        // When the config server has no global entry, CalcGlobalName returns null and the global
        // names are skipped. Otherwise they are defined in every bag.
        if (lGlobalName != null)
            LoadTNameSet("/Resources/" + lGlobalName, true, "Global", true);

        //Read the system name bags
        for (int i = 0; i < SmartNames_TCFS.systemcfsentries.length; i++) {
            // systemcfsentries and systemscopes are paired by index; system names get per-row
            // editability and URL markers from their own Type and Server children.
            LoadTNameSet(SmartNames_TCFS.systemcfsentries[i], true,
                    SmartNames_TCFS.systemscopes[i], false);
        }

        // Read the name bag definitions
        for (int i = 0; i < SmartNames_TCFS.cfsentries.length; i++) {
            // 0==i makes the first user scope's definitions go into every bag, the same way global
            // names do, while its rows keep that scope.
            LoadTNameSet(SmartNames_TCFS.cfsentries[i], false,
                    SmartNames_TCFS.scopes[i], 0==i);
        }
        
        // From here the sorting base works over iNames, and later row additions and removals keep
        // its index in step through addTableElement and removeIndex.
        setTableData (iNames, true);
    }

    /**
     * Stopping the queue first lets the worker leave its loop through
     * SimpleQueueNotActiveException. The connections are then cancelled and cleared, so a later
     * CreateTName would open new ones.
     */
    public void BGFree() {
        iRefreshQueue.StopWorking ();
        if (iNtfProxy      != null) { iNtfProxy.CancelConnection      (); }
        iNtfProxy      = null;
        if (iTNProxy       != null) { iTNProxy .CancelConnection       (); }
        iTNProxy       = null;
        if (iBGMDProxy != null) { iBGMDProxy.CancelConnection (); }
        iBGMDProxy = null;
    }
    
    /**
     * Injects four BGM clients into a new bag under service names. The job server's client is
     * fetched on each call, while the notify, TNServer and port 8088 clients are cached in fields
     * and shared. If any step throws, the bag is still returned with whatever clients were
     * injected before the failure.
     */
    T_TName CreateTName () {
        T_TName r = new T_TName ();
        try {
            String bgm_host = Finder.getHost ();
            r.InjectBGMClient (bgm_host, "ElemServer",
                               Finder.getJobServer ().GetBGMClient ());
            if (iNtfProxy == null) { 
                iNtfProxy = new NTF_TProxy (bgm_host); 
            }
            r.InjectBGMClient (bgm_host, "JNotify",
                               iNtfProxy.GetBGMClient ());
            if (iTNProxy == null) { 
                iTNProxy = new BGM_TClient (bgm_host, "TNServer");
            }
            r.InjectBGMClient (bgm_host, "TNServer",
                               iTNProxy);
            if (iBGMDProxy == null) { 
                iBGMDProxy = new BGM_TClient (bgm_host, 8088); 
            }
            r.InjectBGMClient (bgm_host, "#8088",
                               iBGMDProxy);
        } catch (Exception ex) {
        }
        return r;
    }

    void SetCalculationEnabled(boolean aCalcEnabled) {
        iCalcEnabled = aCalcEnabled;
    }

    /**
     * Reads the server tree name, falling back to a fixed tree name if that call throws, then
     * reads "Resources/<tree>/TemplateNames/global". Any failure of that second read returns null,
     * which makes the constructor skip the global names.
     */
    private static String CalcGlobalName() {
        String aGlobalName = null;
        CFS_TProxy lProxy = Finder.getConfigServer ();
        String aServerTree;
        try {
            aServerTree = lProxy.GetServerTreeName ();
        } catch (Exception ex) {
            ex.printStackTrace ();
            aServerTree = "bg_prog_fastserver_v070"; // Should never be reached
        }
        try {
            aGlobalName = (String) lProxy.Get("Resources/" + aServerTree
                    + "/TemplateNames/global");
        } catch (Exception ex) {
        }
        return aGlobalName;
    }

    /**
     * Returns the user config server entry paired by index with the scope, or null for an unknown
     * scope. The r == null test in the loop stops at the first match.
     */
    private static String FindUserCFSLocation(String aScope) {
        String r = null;
        for (int i = 0; i < SmartNames_TCFS.scopes.length && r == null; i++) {
            if (SmartNames_TCFS.scopes[i].equals(aScope)) {
                r = SmartNames_TCFS.cfsentries[i];
            }
        }
        return r;
    }

    /**
     * Same index matching as FindUserCFSLocation, returning the bag; null for an unknown scope,
     * and most callers call into the result directly.
     */
    T_TName FindTNameBag(String aScope) {
        T_TName r = null;
        for (int i = 0; i < SmartNames_TCFS.scopes.length && r == null; i++) {
            if (SmartNames_TCFS.scopes[i].equals (aScope)) {
                r = iTNameBags[i];
            }
        }
        return r;
    }
    
    /**
     * The constant is on the left of equals, so a null scope simply gives false.
     */
    private static boolean isGlobal(String aScope) {
        return "Global".equals(aScope);
    }
    
    /**
     * Loads the smartname definitions stored at a config server node and
     * defines them in the name bag of the supplied scope. If aAllScopes is
     * true, they are defined in all scope bags (only for global).
     * 
     * If aIsSystem is true, the definitions are system names; otherwise their
     * settings are kept as user definitions.
     */
    private void LoadTNameSet(String aFile, boolean aIsSystem, String aScope,
            boolean aAllScopes) {
        System.out.println("Smartname Definitions loading for " + aFile);
        CFS_TProxy lProxy = Finder.getConfigServer();
        try {
            // The node must be a BG_TTree; anything else throws here and the catch below skips the
            // whole file without adding rows.
            BG_TTree tree = (BG_TTree) lProxy.Get(aFile);
            if (aAllScopes) {
                for (int i = 0; i < SmartNames_TCFS.scopes.length; i++) {
                    // The whole tree is defined at once in each bag. The loop below only builds
                    // the table rows, one per direct child.
                    iTNameBags[i].Define(tree);
                }
            } else {
                FindTNameBag(aScope).Define(tree);
            }

            String[] aChildNames = tree.GetChildrenList();
            for (int i = 0; i < aChildNames.length; ++i) {
                // The name is appended before the row is complete. If a later step throws, the
                // catch trims this partial entry away again.
                iNames.addElement (aChildNames[i]);
                BG_TTree aChild = tree.GetChild(aChildNames[i], '/');
                
                // A system entry with no Type child leaves aType null. The equals calls below then
                // throw, which ends this file's load through the catch.
                String aType = 
                    (String)aChild.GetDataOfChild ("Type", '/');

                if (aIsSystem) {
                    // Editable only if there is no Server child and the type is not Time; for
                    // example, Type "String" without Server is editable, while Type "Time" or any
                    // Server child is not.
                    if (aChild.GetChild ("Server", '/') == null 
                            && !aType.equals ("Time")) { 
                        // Server based and Time values are not editable
                        iValueEditable.addElement(new Boolean(true));
                    } else {
                        iValueEditable.addElement(Boolean.FALSE);
                    }            
                    // URL values are marked so they can be edited as URLs
                    if (aType.equals ("URL")) {
                        // This marker makes setValueAt wrap an edited string in a BG_TURL instead
                        // of storing it as plain text.
                        iDefinitionItems.addElement ("URL");
                    } else {                    
                        iDefinitionItems.addElement (null);
                    }
                } 
                if (!aIsSystem) {
                    String[] aSubNames = aChild.GetChildrenList();
                    // Copies every child's data under its child name, so the definition can later
                    // be shown and edited as a plain key/value table.
                    Hashtable aUserDef = new Hashtable();
                    // Read the child in a hashtable
                    for (int ii = 0; ii < aSubNames.length; ++ii) {
                        aUserDef.put(aSubNames[ii], aChild
                                .GetDataOfChild(aSubNames[ii], '/'));
                    }
                    
                    boolean aIsUserDef =true; 
                    // A Method value counts as a user definition when it is exactly "query" or
                    // "queryj" or starts with "ScopeSN", "XMP" or "XPath"; a null or other Method
                    // does not. Without Method, an Elem, Extract or RegEx key makes it one.
                    // Example: Method "XPathNode" gives true, while a definition with only a Type
                    // key gives false.
                    if (aUserDef.containsKey("Method")) {
                        String aAState = (String) aUserDef.get("Method");
                        if (aAState != null) {
                            if (aAState.equals("query")){              
                                aIsUserDef = true;
                            } else if (aAState.equals("queryj")) {                                
                                aIsUserDef = true;
                            } else if (aAState.startsWith("ScopeSN")) {     
                                aIsUserDef = true;
                            } else if (aAState.startsWith("XMP")) {
                                aIsUserDef = true;
                            } else if (aAState.startsWith("XPath")) {      
                                aIsUserDef = true;
                            } else {
                                aIsUserDef = false;                            
                            }
                        } else {
                            aIsUserDef = false;
                        }
                    } else if (aUserDef.containsKey("Elem")) {
                        aIsUserDef = true;
                    } else if (aUserDef.containsKey("Extract")) {
                        aIsUserDef = true;
                    } else if (aUserDef.containsKey("RegEx")) {
                        aIsUserDef = true; 
                    } else {
                        aIsUserDef = false;                                                
                    }
                    // User-defined rows keep their definition and are edited through it, so their
                    // value cell is read-only. Any other user-scope row has no definition and its
                    // value can be typed in directly.
                    if (aIsUserDef) {
                        //This child is a user defined namebag and can be 
                        // edited
                        iDefinitionItems.addElement(aUserDef);  
                        iValueEditable.addElement(Boolean.FALSE);
                    } else {
                        iDefinitionItems.addElement(null);
                        iValueEditable.addElement(Boolean.TRUE);
                    }
                }
 
                // iScopes is appended only after every other step for the row has worked, so its
                // size counts the complete rows across all files loaded so far.
                iScopes.addElement (aScope);
                iLocdNames.addElement (CalcLocalizedName (aChildNames[i], aScope));
            }
        } catch (Exception ex) {
            // A failure skips the rest of this file. Complete rows already added stay.
            iNames.setSize (iScopes.size ());
            iValueEditable.setSize (iScopes.size ());
            iDefinitionItems.setSize (iScopes.size ());
            ex.printStackTrace ();
        }
    }

    //
    // Definition of the AbstractTable Model
    //

    public int getColumnCount() {
        return sColumnNames.length;
    }

    public String getColumnName(int col) {
        // Translated on every call, so a change of language shows up the next time the header is
        // drawn.
        return Loc.translate(sColumnNames[col]);
    }

    public Class getColumnClass(int col) {
        // Every column, including the value column, is declared as String for rendering and
        // editing.
        return String.class;
    }

    /**
     * This model saves no selection and restores none, so a data change does not keep the selected
     * rows.
     */
    public Vector     saveSelected (int[]  vs) {return null;}
    public void       setSelected  (Vector ks, JTable aView) {}
    public boolean    sortingAllowed (int aCol) {
        return aCol < 3; // Only sorting on the first 3 columns is allowed
    }
    
    void Refresh() {
        // Start does nothing if the worker thread is already running. Each call queues one more
        // entry, and the worker does a full RefreshValues pass for every entry it takes.
        iRefresher.Start();
        iRefreshQueue.AddQueueEntry(new SimpleQueueEntry("R"));
    }

    /**
     * Posted to the Swing thread to fire table events. A negative iFrom fires a whole-table
     * change; otherwise rows iFrom to iTill are reported as updated.
     */
    private class TRefresher implements Runnable {
        private int iFrom;
        private int iTill;

        TRefresher(int aFrom, int aTill) {
            iFrom = aFrom;
            iTill = aTill;
        }

        public void run() {
            if (iFrom >= 0) {
                fireTableRowsUpdated(iFrom, iTill);
            } else {
                fireTableDataChanged();
            }
        }
    }

    /**
     * Background worker that turns queued refresh requests into value recalculations and table
     * events.
     */
    private class TRefresher2 implements Runnable {
        private String iName;

        private Thread iThread;

        TRefresher2(String aName) {
            iName = aName;
        }

        void Start() {
            // Only one worker thread is created; as a daemon thread it doesn't keep the JVM alive
            // on exit.
            if (iThread == null) {
                iThread = new Thread(this, iName);
                iThread.setDaemon(true);
                iThread.start();
            }
        }

        public void run() {
            boolean aRun = true;
            // A failing pass is printed and the loop goes on to the next entry. Only an inactive
            // queue, as after BGFree, ends the thread.
            while (aRun && iRefreshQueue.IsActive()) {
                try {
                    iRefreshQueue.GetHeadEntry();
                    RefreshValues();
                    // After each full pass the whole table is reported as changed, in addition to
                    // the row events RefreshValueAt posted along the way.
                    SwingUtilities.invokeLater(new TRefresher(-1, -1));
                } catch (SimpleQueueNotActiveException ex1) {
                    aRun = false;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // Clearing the reference lets a later Refresh start a new thread once this one has
            // ended.
            iThread = null;
        }
    }

    //
    // Value management
    //

    void RefreshValues() {
        // With no rows there is nothing to resolve, and the existing values are left as they are.
        if (iNames == null || iNames.size() < 1) return;
        synchronized (iValues) {
            // Clears all old values and then pads with nulls to the row count, so rows not yet
            // resolved in this pass show null. The same lock is used by RefreshValueAt.
            iValues.removeAllElements();
            iValues.setSize(iNames.size());
        }
        // Walks the rows by index, not by view order, so rows are resolved in load order.
        for (int i = 0; i < iNames.size(); i++) {
            RefreshValueAt(i);
        }
System.err.println ("=-=-=-=-=-=-=-=-=-=-");
    }

    /**
     * Resolves one row by index. Resizing first covers rows added since the last full pass, so
     * setElementAt below has a slot to write to.
     */
    private void RefreshValueAt(int aIdx) {
        if (iNames == null || iNames.size() < aIdx)
            return;
        
        synchronized (iValues) {
            iValues.setSize(iNames.size());
        }
        if (iCalcEnabled) {
            T_TName lTName = FindTNameBag((String) iScopes.elementAt(aIdx));
            String lName = (String) iNames.elementAt(aIdx);
            try {
System.err.println ("Resolving smartname:" + lName);
                // The name is wrapped as an empty tag and resolved by the bag of the row's scope;
                // for example, the name shortid is resolved as "<shortid/>".
                String aValue = lTName.Resolve("<" + lName + "/>");
                // If resolving throws, the slot keeps its previous content, which is null right
                // after a full RefreshValues reset.
                iValues.setElementAt(aValue, aIdx);
            } catch (Throwable ex) {
System.err.println ("Problem resolving smartname:" + lName);
                ex.printStackTrace();
            }
            // A row update is posted even when resolving failed, so the view redraws that row
            // either way.
            SwingUtilities.invokeLater(new TRefresher(aIdx, aIdx));
        } else {
            // With calculation off the row is blanked, but no table event is posted for it.
            iValues.setElementAt("", aIdx);
        }
    }

    /**
     * Falls back to the raw name when the bag has no localization for it, or when the lookup
     * throws, as with a scope that has no bag.
     */
    private String CalcLocalizedName(String aName, String aScope) {
        String r = aName;
        try {
            String aLocd = FindTNameBag (aScope).GetLocalization (aName);
            if (aLocd != null) {
                r = Loc.translate(aLocd);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return r;
    }

    /**
     * Takes a vector index, not a view row. The scope column maps the scope to its uiscopes label,
     * and the action column maps the definition to an action label. The value column reads
     * iValues, and "???" marks anything not matched.
     */
    public Object getRealValueAt(int row, int column) {
        if (column == 0) { 
            return iLocdNames.elementAt(row); 
        } else if (column == 1) {
            String aScope = (String)iScopes.elementAt(row);
            for (int i=0; i<SmartNames_TCFS.scopes.length; i++) {                
                if (SmartNames_TCFS.scopes[i].equals(aScope)) {
                    return Loc.translate(SmartNames_TCFS.uiscopes[i]);
                }
            }
            return "???";
        } else if (column == 2) {
            // Rows without a Hashtable definition, such as system rows, those marked "URL" and
            // directly editable user rows, all show the system action label.
            if (!isRealUserDefined ( row )) {
                return Loc.translate("smartnames.action.system");
            } else {
                Hashtable a = (Hashtable)iDefinitionItems.elementAt(row);
                if (a.containsKey("Method")) {
                    String aAction = (String) a.get("Method");
                    if (aAction != null) {
                        if (aAction.equals("query")){
                            return Loc.translate("smartnames.action.query");                            
                        } else if (aAction.equals("queryj")) {
                            return Loc.translate("sn.ac.queryj");
                        } else if (aAction.equals("ScopeSNScript")){
                            return Loc.translate("sn.ac.script");
                        } else if (aAction.startsWith("ScopeSN")){
                            return Loc.translate("sn.ac.sysval");
                        } else if (aAction.equals("XMPXPath")){                              
                            return Loc.translate("sn.ac.xmp");
                        } else if (aAction.equals("XPath")){                              
                            return Loc.translate("sn.ac.xml");
                        }
    
                    }
                } else if (a.containsKey("Elem")) {
                    return Loc.translate("smartnames.action.stringextract");
                } else if (a.containsKey("Extract")) {
                    return Loc.translate("smartnames.action.stringextract");
                } else if (a.containsKey("RegEx")) {
                    return Loc.translate("smartnames.action.stringextract");
                } else if (a.containsKey("ElemServer")) {
                    // A definition with an ElemServer key, which only AddElement or
                    // ModifiedElement can store, is shown as a system value.
                    return Loc.translate("sn.ac.sysval");
                }               
                return "???";
            }
        } else { 
            // iValues can be shorter than the row list before the first refresh, so rows beyond
            // its end show an empty value.
            if (row < iValues.size()) {
                return iValues.elementAt(row);
            } else {
                return "";
            }
        }
    }

    public int getRealRow(int aRow) {
        // getIndexes maps each view row of the sorted table to the matching vector index.
        return getIndexes () [aRow];
    }

    Object getScopeAt(int aRow) {
        return iScopes.elementAt (getRealRow (aRow));
    }

    Object getDefinitionAt (int aRow) { 
        return iDefinitionItems.elementAt (getRealRow (aRow)); 
    }
    
    /**
     * Works on a view row; isRealUserDefined below does the same test on a vector index.
     */
    boolean isUserDefined (int aRow) {
        Object aO = iDefinitionItems.elementAt (getRealRow (aRow));
        return aO != null ? (!(aO instanceof String)) : false;
    }
    
    private boolean isRealUserDefined (int aRow) {
        Object aO = iDefinitionItems.elementAt (aRow);
        return aO != null ? (!(aO instanceof String)) : false;
    }
        
    public boolean isCellEditable(int row, int col) {
        // Only the value column can be edited
        if (col < 3) {
            return false;
        } 

        // Read through the view-to-index mapping: true only for system names without Server and
        // Time and for user rows that have no definition Hashtable.
        return ((Boolean) iValueEditable.elementAt (getRealRow (row))).booleanValue();
    }

    /**
     * Changes the value for a TName in the T_Name from the scope
     */
    public void setValueAt(Object value, int row, int column) {
        // Global rows are written to every bag, other rows only to their scope's bag. Rows marked
        // "URL" are stored as a BG_TURL, and an unparsable URL is printed and skipped for that
        // bag. The table is refreshed afterwards, even when the edit failed.
        int aRow = getRealRow (row);
        try {
            String aScope = (String) iScopes.elementAt(aRow);
            
            if (isGlobal(aScope)) {
                for (int i=0; i<SmartNames_TCFS.scopes.length; i++) {
                // Special case for URL (it's the only editable one yet)
                    Object aDef = iDefinitionItems.elementAt (aRow);
                    if (aDef instanceof String && ((String)aDef).equals ("URL"))
                        {
                            try {
                                BG_TURL aURL = new BG_TURL((String) value);
                                iTNameBags[i].SetValue 
                                    ((String)iNames.elementAt(aRow), aURL);
                            } catch (Exception ex) {
                                System.out.println ("Invalid string for URL " 
                                                    + value);
                            }
                        } else {
                            //Update also the local value of the template name bag
                            iTNameBags[i].SetValue 
                                ((String) iNames.elementAt(aRow), 
                                 (String) value);

                            //If set the shortid of the latest selected
                            //task, we fill the values for the template name bag
                            if (((String) iNames.elementAt(aRow)).equals("shortid")) {
                                try {                                    
                                    Hashtable a = 
                                        Finder.getTaskMgrServer().GetTaskInfo((String) value);                                    
                                    ReadFromTask(a);
                                } catch (Exception ev) {
                                    System.out.println 
                                        ("No tasks found matching specified shortid (" 
                                         + (String) value + ")");                            
                                }
                            }                        
                        }                
                }
            } else {
                T_TName aTNameBag = FindTNameBag(aScope);            
                // Special case for URL (it's the only editable one yet)
                Object aDef = iDefinitionItems.elementAt (aRow);                
                if (aDef instanceof String && ((String)aDef).equals ("URL")) {
                    try {
                        BG_TURL aURL = new BG_TURL((String) value);
                        aTNameBag.SetValue ((String)iNames.elementAt(aRow), aURL);
                    } catch (Exception ex) {
                        System.out.println ("Invalid string for URL " + value);
                    }
                } else {
                    aTNameBag.SetValue((String) iNames.elementAt(aRow),
                        (String) value);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Refreshing after every edit also recomputes names derived from the edited one.
        Refresh();
    }

    private void ReadFromTask(Hashtable aTask) {      
        // Uses the TaskID entry of the task info found for the short id and sets up the bags as if
        // that task were selected.
        SetupTemplateBag((String)aTask.get("TaskID"));
    }
    
    public void propertyChange(PropertyChangeEvent aEvent) { 
        // The only one we listen for is the selection 
        String aTID = (String)((Vector)aEvent.getNewValue ()).elementAt (0);
        SetupTemplateBag (aTID);
    }
    
    /**
     * Loads a task's ticket, its optional job and customer, and its first input file, then writes
     * the matching values into every bag. Names not defined in a bag are skipped for that bag, so
     * this never adds a new built-in name. A refresh always follows, even after a failure part way
     * through.
     */
    private void SetupTemplateBag(String aTaskID) {
            J_TJobWrapper aWrapper     = null;
            J_TJobParamWrapper[] aJParams = null;
            J_TCustomerWrapper aCust    = null;
            String   aShortIDStr = null;
            String   aType       = null;
            try {            
                AT_TTicket aTicket = Finder.getTaskMgrServer ().GetTaskTicket (aTaskID);
                String aJobID = aTicket.JID();
                // An empty job id counts as no job, so the job, customer and parameter lookups are
                // skipped.
                if (aJobID != null && aJobID.length() <=0) {
                    aJobID = null;
                }
                if (aJobID != null) {
                    try {
                        J_TProxy aJProx = Finder.getJobServer ();
                        aWrapper = aJProx.GetJob(aJobID);                        
                        
                        if (aWrapper  != null)  {                    
                            aCust = aJProx.GetCustomer(aWrapper.getCustomer());                     
                            aJParams = aJProx.GetJobParameters(aJobID);
                        } 
                    } catch (Exception eC) {
                        eC.printStackTrace();
                    }
                }
                // Empty wrappers let the FillTemplate calls further down run without null checks
                // when there is no job or customer.
                if (aWrapper == null) {                                    
                    aWrapper  = new J_TJobWrapper();             
                }                       
                if (aCust == null) {                    
                    aCust = new J_TCustomerWrapper();
                }                              
                Vector aIns = aTicket.Inputs ();
                BG_TURL aFileU = null;
                // Only the first ticket input is used as the file; with no inputs, the file, type
                // and smartid values below stay null.
                if (aIns.size () > 0) {
                    aFileU = (BG_TURL)aIns.elementAt (0);
                }                
                ProductPart lPart = null;
                if (aFileU != null) {
                  Hashtable q = new Hashtable(2);
                  q.put("SmartID", BG_TAnyNull.sInstance);
                  q.put("SmartIDStr", new BG_TUInt32(36L));
                  q.put("Type", BG_TAnyNull.sInstance);
        
                  Hashtable r = Finder.getFileServer().Query(aFileU, q);
                  Object lO = r.get("Type");
                  // A missing Type becomes "UNKNOWN", and a missing or non-String SmartIDStr
                  // becomes a fixed all-zero id string.
                  if(lO == null)
                    lO = "UNKNOWN";
                  aType = (String)lO;
        
                  lO = r.get("SmartIDStr");
                  if(lO == null || !(lO instanceof String)) {
                    lO = "0000000000";
                  }
                  aShortIDStr = (String)lO;
                  // A failed product lookup leaves lPart null, and fillTemplate below is still
                  // called with it.
                  try {
                    lPart = Finder.getProductProxy()
                            .createProductManager().getProductPartFromURL(aFileU);
                  } catch (Throwable t) {
                    t.printStackTrace();
                  }
                }
                // For each template namebag
                for (int i=0; i<SmartNames_TCFS.scopes.length; i++) {
                    // Cached results are dropped before the new task's values are written, so
                    // later resolves don't return the previous task's values.
                    iTNameBags[i].ClearCaches();
                   
                    /*
                     * Fill the nametemplate for the current product 
                     */
                    ProductSmartNameHelper.fillTemplate(iTNameBags[i], lPart, aJobID);
                     
                    if (iTNameBags[i].IsDefined ("filespec")) {
                        iTNameBags[i].SetValue("filespec", aFileU);
                     }
                    if (iTNameBags[i].IsDefined ("fileurl")) {
                        // fileurl and filelocation both get the parent URL of the input file, and
                        // file gets its file part; all three become null when the task has no
                        // input.
                        iTNameBags[i].SetValue("fileurl", aFileU == null ? null : aFileU.Parent());
                    }
                    if (iTNameBags[i].IsDefined ("filelocation")) {
                        iTNameBags[i].SetValue("filelocation", aFileU == null ? null : aFileU.Parent());
                    }
                    if (iTNameBags[i].IsDefined ("file")) {
                        iTNameBags[i].SetValue("file", aFileU == null ? null : aFileU.FilePart());
                    }                    
                    if (iTNameBags[i].IsDefined ("shortid")) {
                        iTNameBags[i].SetValue("shortid", aTicket.ShortTaskID ());                
                    }
                    if (iTNameBags[i].IsDefined ("id")) {
                        iTNameBags[i].SetValue("id", aTaskID);
                    }
                    if (iTNameBags[i].IsDefined ("wfid")) {
                        iTNameBags[i].SetValue("wfid", aTicket.GetWFID ());
                    }
                    if (iTNameBags[i].IsDefined ("operator")) {
                        iTNameBags[i].SetValue("operator", aTicket.UserName().GetUserId ());
                    }
                    if (iTNameBags[i].IsDefined ("joburl")) {
                        iTNameBags[i].SetValue("joburl",aWrapper.getUrl());
                    }
                    if (iTNameBags[i].IsDefined ("jobfolder")) {
                        iTNameBags[i].SetValue("jobfolder",aTicket.JobFolder());
                    }
                    
                    if (iTNameBags[i].IsDefined ("jobfolderurl")) {
                        iTNameBags[i].SetValue("jobfolderurl",aTicket.JobFolderURL());
                    }                    
                    if (iTNameBags[i].IsDefined ("ticketname")) {
                        // Any "*" is removed from the ticket's short name. A result of exactly
                        // "Default" is replaced by the task's WFLab entry when that entry exists.
                        String aTicketName = aTicket.ShortName();
                        if (aTicketName != null) {
                            aTicketName = T_TName.OmitChars (aTicketName, "*");
                        }
                        if ("Default".equals (aTicketName)) {
                            String ticketname = (String)aTicket.TaskInfo().get("WFLab");
                            if (ticketname != null) {
                                aTicketName = ticketname;
                            }
                        }
                        iTNameBags[i].SetValue("ticketname", aTicketName);
                    }
                    if (iTNameBags[i].IsDefined ("taskname")) {
                        iTNameBags[i].SetValue("taskname",aTicket.TaskName());
                    }
                    
                    // Job and customer values are filled after the ticket-based names, and
                    // filetype and smartid are set after them.
                    aWrapper.FillTemplate(iTNameBags[i]);
                    aCust.FillTemplate(iTNameBags[i]);     
                    if (iTNameBags[i].IsDefined("filetype")) {
                        iTNameBags[i].SetValue("filetype", aType);
                    }                          
                    if (iTNameBags[i].IsDefined("smartid")) {
                        iTNameBags[i].SetValue("smartid", aShortIDStr);
                    }                          
                    //Set all jp_xxx parameter valid for the job
                    // Clear the old ones first
                    String[] aKeys = iTNameBags[i].GetAllKeys();
                    for (int ii = 0; ii < aKeys.length; ii++) {
                        if (aKeys[ii].startsWith("jp.")) {
                            iTNameBags[i].UnDefine(aKeys[ii]);
                        }
                    }                    
                    if (aJParams != null) {
                        J_TProxy.JP2TName(aJParams, iTNameBags[i]);
                    }
                    
                    // containername is looked up from the job folder's parent container. A missing
                    // name becomes "" and a missing URL stays null; if the lookup throws, both
                    // keep their old values.
                    if  (iTNameBags[i].IsDefined("containername")) {
                        BG_TURL aUrl = aTicket.JobFolderURL();
                        if(aUrl != null) {
                            String aName  = null;
                            BG_TURL aURL   = null;
                            try {                    
                                Hashtable aH = 
                                Finder.getContainerServer().FindParentContainer(aUrl);
                                if (aH != null) {
                                    aName  = (String) aH.get("Name");
                                    aURL   = (BG_TURL)aH.get("URL");
                                }
                                if (aName == null) {
                                    aName = "";
                                }
                                iTNameBags[i].SetValue("containername",aName); 
                                iTNameBags[i].SetValue("containerurl", aURL); 
                            } catch (Throwable tt) {
                                // Cannot set it
                                
                            }       
                        }                 
                    }            
                }            
            } catch (Exception ext) {
                ext.printStackTrace();
            }           
            Refresh();
    }
    
    void AddElement(String aName, Hashtable aDef, String aScope) {
        // AddTName only returns false for a null or empty name, so any other name gets a row even
        // if the config server write failed.
        if (AddTName(aName, aDef, aScope)) {
            iScopes.addElement(aScope);
            iLocdNames.addElement (CalcLocalizedName (aName, aScope));
            iValueEditable.addElement(Boolean.FALSE);
            iDefinitionItems.addElement(aDef);
            iValues.addElement("");
            // The name is not appended to iNames here but handed to addTableElement of the sorting
            // base; the row it returns is mapped back to an index before the value is resolved.
            RefreshValueAt(getRealRow(addTableElement(aName)));
        }
    }

    /**
     * Edits a user row in place. The old name is undefined from its bags, and its config server
     * entry is deleted when the scope or the name changed. The definition is then rewritten
     * through AddTName, and the row's vectors are updated at the same index, with the value
     * cleared and resolved again.
     */
    void ModifiedElement(int aRow, String aName, Hashtable aDef, String aScope) {
        int aRealRow = getRealRow (aRow);
        String aOldScope = (String) iScopes.elementAt(aRealRow);
        String aOldName = (String) iNames.elementAt(aRealRow);
        
        // First clean from runtime (quick access) up
        if (isGlobal(aOldScope)) {
            for (int i=0; i<SmartNames_TCFS.scopes.length; i++) {
                iTNameBags[i].UnDefine(aOldName);
            }
        } else {
            FindTNameBag(aOldScope).UnDefine(aOldName);
        }
        // When only the definition changed, the old entry is not deleted here, because AddTName
        // deletes and rewrites the same path anyway.
        if (!aScope.equals(aOldScope)) {
            RemFromCFS (aOldScope, aOldName);
            iScopes.setElementAt(aScope, aRealRow);
        } else if (!aName.equals(aOldName)) {
            RemFromCFS (aOldScope, aOldName);
        }
        // Now add to CFS (source) and runtime (quick access) down
        AddTName(aName, aDef, aScope);
        
        iNames.setElementAt(aName, aRealRow);
        iLocdNames.setElementAt(CalcLocalizedName (aName, aScope), aRealRow);
        iValueEditable.setElementAt(Boolean.FALSE, aRealRow);
        iDefinitionItems.setElementAt(aDef, aRealRow);
        // iValues is written only if it has been sized, so a model that was never refreshed
        // doesn't get an out-of-range write.
        if (iValues.size () > 0) {
            iValues.setElementAt("", aRealRow);
        }
        RefreshValueAt(aRealRow);
        fireTableRowsUpdated (aRow, aRow);
    }

    /**
     * Deletes "<user entry of scope>/<name>". An empty name returns before any delete, and a scope
     * with no user entry is only reported.
     */
    private static void RemFromCFS (String aScope, String aName) {
        String aCFSPath = FindUserCFSLocation (aScope);
        if (aName.length() == 0) return;
        if (aCFSPath == null) {
            System.out.println("Cannot find cfslocation for " + aName);
        } else {
            try {
                CFS_TProxy lProxy = Finder.getConfigServer ();
                lProxy.Delete(aCFSPath + '/' + aName);
            } catch (Exception ex) { 
                ex.printStackTrace ();
            }
        }
    }
    
    /**
     * Removes a row in this order: config server entry, bag definitions, then the same index from
     * every vector. removeIndex then updates the sorting index before the deletion event is fired
     * for the view row.
     */
    void RemElement(int aRow) {
        int aRealRow = getRealRow(aRow);
        String aScope = (String)iScopes.elementAt (aRealRow);
        String aName = (String)iNames.elementAt(aRealRow);        
        RemFromCFS (aScope, aName);
        
        if (isGlobal(aScope)) {
            for (int i=0; i<SmartNames_TCFS.scopes.length; i++) {
                iTNameBags[i].UnDefine(aName);
            }
        } else {
            FindTNameBag(aScope).UnDefine(aName);
        }

        iNames.removeElementAt (aRealRow);
        iLocdNames.removeElementAt (aRealRow);
        iScopes.removeElementAt (aRealRow);
        iValueEditable.removeElementAt (aRealRow);
        iDefinitionItems.removeElementAt (aRealRow);
        // iValues is only shrunk when it has content, matching the guard used in ModifiedElement.
        if (iValues.size () > 0) {
            iValues.removeElementAt (aRealRow);
        }
        removeIndex (aRealRow);
        fireTableRowsDeleted (aRow, aRow);
    }

    /**
     * Writes a definition to the config server and defines it in the bag or bags. Any existing
     * entry at the path is deleted first, and a failed delete is ignored. The branch is created
     * before the tree is set at it. Exceptions are only printed, and the result is true for every
     * non-empty name.
     */
    private boolean AddTName(String aName, Hashtable aDef, String aScope) {
        if (aName == null || aName.length() <= 0) return false;
        try {
            CFS_TProxy aCFS = Finder.getConfigServer ();
            String aPath = FindUserCFSLocation (aScope);
            aPath = aPath + '/' + aName;
            try {
                aCFS.Delete(aPath);    
            } catch (Exception ex){
                // Element doesn't exist -> could have been deleted as a namebag
            }
            // Update CFS 
            BG_TTree aTree = new BG_TTree (aDef);
            aCFS.BranchAt(aPath);
            aCFS.SetAt(aPath, aTree);
            // Add the new tname to the necessary name bags            
            if (isGlobal(aScope)) {
                // Global names go into every bag, as in the constructor's global load.
                for (int i=0; i<SmartNames_TCFS.scopes.length; i++) {
                    iTNameBags[i].Define(aName, aTree);
                }
            } else {                
                FindTNameBag(aScope).Define(aName, aTree); 
            }

        } catch (Exception ex) {
            ex.printStackTrace ();
        }
        return true;
    }

    int SearchForName(String aName) {
        // Returns the vector index of the first row with this name, or -1 when none matches. The
        // same name in two scopes only finds the first row.
        return iNames != null ? iNames.indexOf (aName) : -1;
    }
}
