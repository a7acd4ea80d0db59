package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Plug in that adds a tab and optionally it's own menu and toolbar buttons.
 */
public abstract class PL_IPlugin {

    /**
     * Property name to report status changes to, instances of String
     */
    public static final String STATUS_PROPERTY_NAME = "status";

    /**
     * Property name to report busy changes, instances of Boolean
     */
    public static final String BUSY_PROPERTY_NAME = "busy";

    // action commands
    public static final String sAcNew="new";
    /**
     * The string values are the action command identifiers, and each one must stay unique.
     * Renaming a constant is harmless, but changing its value changes which command it names.
     */
    public static final String sAcOpen="open";
    public static final String sAcOpenInNewTab="openinnewtab";
    public static final String sAcOpenWith="openwith";
    public static final String sAcViewer="viewer";
    public static final String sAcNewWin="newwindow";
    public static final String sAcNewTab="newtab";
    public static final String sAcNewConnection="newconnection";
    public static final String sAcCloseWin="close";
    public static final String sAcCloseTab="closetab";
    public static final String sAcNewFolder="newfolder";
    public static final String sAcUpload="upload";
    public static final String sAcUploadFromFtp="uploadfromftp";
    public static final String sAcRestoreData="restoredata";
    public static final String sAcDuplicate="duplicate";
    public static final String sAcDelete="delete";
    public static final String sAcRename="rename";
    public static final String sAcChangeFileType="changefiletype";
    public static final String sAcProperties="properties";
    public static final String sAcSummary="summary";
    public static final String sAcExit="exit";
    
    public static final String sAcFind="find";
    public static final String sAcSearch="search";
    public static final String sAcUndo="undo";
    public static final String sAcRedo="redo";
    public static final String sAcSelectAll="selectall";
    
    public static final String sAcPrefs="preferences";
    public static final String sAcTasks="viewtasks";
    public static final String sAcToolBar="viewtoolbar";
    public static final String sAcStatusBar="viewstatusbar";
    public static final String sAcViews="viewnavbar";
    public static final String sAcFav="viewfavorites";
    public static final String sAcOrgFav="orgfav";
    public static final String sAcAllTic="alltickets";
    public static final String sAcGlobalTic="globaltickets";
    public static final String sAcJobTic="jobtickets";
    public static final String sAcColumns="columns";
    public static final String sAcRefresh="refresh";
    public static final String sAcSearchCriteria="viewsearchcriteria";
    public static final String sAcJobOverview="joboverview";
    public static final String sAcNoJob="nojob";
    
    public static final String sAcGoToFolder="gotofolder";
    
    public static final String sAcNewJob="newjob";
    public static final String sAcOpenJob="openjob";
    public static final String sAcPropJob="propertiesjob";
    public static final String sAcFindJob="findjob";
    public static final String sAcArchiveJob="archivejob";
    public static final String sAcRestoreJob="restorejob";
    public static final String sAcRemoveJob="removejob";
    public static final String sAcFiltersJob="jobfilters";
    public static final String sAcImportJob="importjob";
    public static final String sAcExportJob="exportjob";
    public static final String sAcShareJob="sharejob";
    public static final String sAcSynchronizeJob="synchronizejob";
    public static final String sAcSynchronizeAllJobs="synchronizealljobs";
    public static final String sAcCleanViewFiles="cleanviewfiles";
    public static final String sAcDetails="details";
    public static final String sAcTFilters="tfilters";
    public static final String sAcShowSelection="showselection";
    public static final String sAcTodolist="todolist";
    public static final String sAcExposeQueues="exposequeues";
    public static final String sAcTableQueues="tablequeues";
    public static final String sAcSmartNames="smartnames";
    public static final String sAcExplorer="explorer";
    public static final String sAcTaskHistory="taskhistory";
    public static final String sAcMergerMonitor="mergermonitor";
    public static final String sAcShLaunchWin="shlaunch";
    public static final String sAcConfigure="configure";
    public static final String sAcConfigure2="configure2";
    public static final String sAcConfigure3="configure3";
    public static final String sAcDiagnostics="diagnostics";
    public static final String sAcQueueMon="queuemonitor";
    public static final String sAcContainers="containers";
    public static final String sAcRips="rips";
    public static final String sAcDevices="devices";
    public static final String sAcCustomers="customers";
    public static final String sAcOrderMaterials="ordermaterials";
    public static final String sAcAccessPoints="accesspoints";
    public static final String sAcStopQueue="stopqueue";
    public static final String sAcStartQueue="startqueue";
    public static final String sAc2HF="2hf";
    public static final String sAcResetHF="resethotfolder";
    public static final String sAcDeActivateHF="deactivatehf";
    public static final String sAcActivateHF="activatehf";
    public static final String sAcEditNotifTempls="editnotiftempls";
    public static final String sAcAbout="about";
    public static final String sAcContents="contents";
    public static final String sAcOnlineHelp="onlinehelp";
    public static final String sAcKnowledgeBase="knowledgebase";
    public static final String sAcShortcuts="shortcuts";
    
    /**
     * The plugin itself is the event source. PropertyChangeSupport fires nothing when the old and
     * new values are equal and non-null, so repeated identical updates produce no events.
     */
    private PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);
    private String mStatus;
    /**
     * Number of setBusy(true) calls not yet matched by setBusy(false). The plugin counts as busy
     * while this is above zero, so nested operations overlap correctly.
     */
    private int mBusyCounter;

    /**
     * Initialize this plugin
     */
    public abstract void init(PL_IFrameContext aFrameCtx);

    /**
     * Call to show this plugin
     */
    public abstract void show();

    /**
     * Call to hide this plugin
     */
    public abstract void hide();

    /**
     * called when a plugin is removed, the plugin may need to clean up some system resources like
     * temp files.
     */
    public abstract void destroy();

    /**
     * @return the panel, never <i>null</i>
     */
    public abstract JPanel getPanel();

    /**
     * Perform an action
     */
    public void PerformAction(String aActionCommand) {
    }
    
    /**
     * Allow plugins to set an action on their menu items
     * @param aMenuItem the menu item
     * @return the action, null by default
     */
    public Action GetActionForMenuItem(String aMenuItem) { return null; }

    /**
     * Get the menu item for an action
     * @param aActionString the action
     * @return the menu item, null by default
     */
    public JMenuItem getMenuItem(String aActionString) {
        // Subclasses that contribute menu items override this. The base class contributes none.
        return null;
    }

    /**
     * @return the menu, <i>null</i> when not available
     */
    public JMenu GetDedicatedMenu() {
    	return null;
    }

    /**
     * Get an overview of all hidden menu items this plugin wants.
     *
     * @return the names of the hidden menu items, may be null
     */
    public ArrayList<String> GetHiddenMenuItems() {
        return null;
    }

    /**
     * Get the extra menu items of the plugin.
     *
     * @return the extra menu items, may be null
     */
    public Hashtable<String, ArrayList<Object[]>> GetExtraMenuItems() {
        return null;
    }
    
    /**
     * Get an event consumer to handle the selected tasks, done by the plugin. <br>
     * Use by the multi select action
     * @return the consumer, may be null
     */
    public TM_IEventConsumer GetTaskMonitorEventConsumer(){
        return null;
    }
    
      public BG_TOpenWithMenu.BG_IFileSelector GetOpenWithFileSelector() {return null;}
    
    /**
     * get the toolbar items.
     * If you want to get the toolbar plugin after this call, you can only do it with the result of this call
     */
    public Object[] getToolbarItems() {
        return null;
    }
    
    public Object[] getToolbarItems(boolean showIconsAndText) {
        // The default ignores the flag and returns the same items as getToolbarItems().
        return getToolbarItems();
    }
    
    public JMenu[] getToolMenus() {return null;}
    
    /**
     * Is installed plugin that can show a monitor
     */
    public boolean ShowMonitor() {
        return false;
    }

    /**
     * Get the user pref created by this instance. Plugin instances must
     * make sure that ALL plugin instances of this class return the same
     * user pref to retain the semantics of "user" preference node
     * (shared between plugin instances of the same type).
     *
     * @return the user preferences.
     *          If your plugin does not use any user preferences it can <b>safely return null</b> here.
     */
    public Object GetUserPreferences() {
        return null;
    }

    /**
     * Set the user preferences.
     *
     * @param userInfo
     *          All plugin instances of the same class will get the same object.
     */
    public void SetUserPreferences(Object userInfo) {
    }

    /**
     * Get the state of this plugin.
     * @return the state, is never null
     */
    public PL_TPluginState getState(){
        // A new state object is built on each call from GetUserPreferences(). The second value is
        // always null here.
        return new PL_TPluginState(GetUserPreferences(), null);
    }
    
    /**
     * Set the state of this plugin.
     * @param state the state, not null
     */
    public void setState(PL_TPluginState state){
        // Only the user preferences are restored. A null state throws a NullPointerException.
        SetUserPreferences(state.GetUserPreferences());
    }

    /**
     * The recommended dialog size
     * @return the size, is never null
     */
    public Dimension getDialogSize() {
        // Default dialog size is 700 x 500 pixels. Subclasses override this to ask for a different
        // size.
        return new Dimension(700, 500);
    }

    /**
     * Get if this plugin gets a sunken border around the plugin when hosted inside a plugin dialog.
     * @return true when there is a border around the panel/plugin
     */
    public boolean usePanelBorder()
    {
        return true;
    }

    /**
     * Return whether to use a native toolbar when hosted in a plugin dialog.
     * @return true if this plugin wants a native toolbar
     */
    public boolean useNativeToolbar()
    {
        return false;
    }

    /**
     * Get if this plugin want's a status bar.
     * @return true to show a status bar.
     */
    public boolean useStatusBar()
    {
        return false;
    }

    /**
     * Get the search handler for this plugin that supports searching for an item
     * @return the handler, null if not supported
     */
    public PL_ISearchHandler getSearchHandler()
    {
        return null;
    }

    /**
     * Process a request.
     * @param aRequest the Hashtable containing the request to process.
     */
    public void performRequest(Hashtable<String, Object> aRequest)
    {
    }
    
    /**
     * Register a listener to get property change events from the plugin
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        mPropertyChangeSupport.addPropertyChangeListener(l);
    }
    
    /**
     * Remove the listener, see {@link #addPropertyChangeListener(PropertyChangeListener)}
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        mPropertyChangeSupport.removePropertyChangeListener(l);
    }
    
    /**
     * Notify the listerens of property changes
     */
    protected void firePropertyChange(String name, Object oldValue, Object newValue) {
        mPropertyChangeSupport.firePropertyChange(name, oldValue, newValue);
    }
    
    /**
     * Set the status to show in the status bar
     */
    public void setStatus(String aStatus) {
        String oldStatus = mStatus;
        mStatus = aStatus;
        // Listeners receive STATUS_PROPERTY_NAME with the old and new text. Setting the same
        // non-null text again fires no event.
        firePropertyChange(STATUS_PROPERTY_NAME, oldStatus, mStatus);
    }
    
    /**
     * See {@link #setStatus(String)}
     */
    public String getStatus() {
        return mStatus;
    }
    
    /**
     * Set the busy status, to be used by plugins when running an operation in a different thread
     * 
     * @param aIsBusy the busy status
     */
    public void setBusy(boolean aIsBusy) {
        // The busy state is read before the counter changes so the event can report the
        // transition.
        boolean oldBusy = isBusy();

        if (aIsBusy) {
            mBusyCounter++;
        } else {
            mBusyCounter--;
            // A setBusy(false) with no matching setBusy(true) takes the counter below zero and
            // throws.
            if (mBusyCounter < 0) {
                throw new IllegalStateException("unbalanced setBusy(true), setBusy(false) calls. busy counter: " + mBusyCounter);
            }
        }
        
        boolean newBusy = isBusy();
        // Boolean values that are equal are suppressed, so events fire only on the 0 to 1 and 1 to
        // 0 transitions. For example, going from a count of 1 to 2 leaves busy true on both sides
        // and fires nothing.
        firePropertyChange(BUSY_PROPERTY_NAME, oldBusy, newBusy);
    }
    
    /**
     * See {@link #setBusy(boolean)}
     */
    public boolean isBusy() {
        return mBusyCounter > 0;
    }
}
