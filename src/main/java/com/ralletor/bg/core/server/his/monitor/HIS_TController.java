/*
 * Runs the history monitor screen: it builds the panel, the table model with its scroll data
 * reader, the menu and the actions, and sends user commands to the table model. These commands are
 * report, archive, delete, import, cancel, filter management and column selection. Report,
 * archive, import and whole-filter deletes each run on a new daemon thread, and each worker clears
 * the busy flag when it ends. The model reports query progress as "QUERY" property events, and
 * ScrollPageHandler turns these into controller states and status text. The constructor builds the
 * panel and actions, init must run before start or any command because it creates the model and
 * builds the panel, and BGFree releases everything and nulls the references.
 */
package com.ralletor.bg.core.server.his.monitor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilterManagerDialog;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class HIS_TController implements BG_IFreeable
{
    /**
     * Controller-level states kept in iState by setStatus; they are separate from the negative
     * query codes the table model reports, which ScrollPageHandler translates into these.
     */
    protected static final short UNINITIALIZED = 0;
    protected static final short RETRIEVING = 1;
    protected static final short ERROR = 3;
    protected static final short EXCEPTION = 4;
    protected static final short FINISHED = 5;
    protected static final short CANCELED = 6;
    protected static final short XMLEXCEPTION = 7;
    private HIS_TMenu iMenu;
    private HIS_TTableModel iTableModel;
    /**
     * Last state passed to setStatus; being RETRIEVING is what enables the action at index 8 in
     * updateEnabledState.
     */
    private short iState = UNINITIALIZED;
    /**
     * Created once by createActions and read by fixed index in updateEnabledState; null after
     * BGFree until createActions runs again.
     */
    private Action[] iActions;
    private HIS_TActions iHistoryActions;
    private HIS_TPanel iHistoryPanel;
    /**
     * While true, updateEnabledState treats the selection as empty and ListSelectionHandler skips
     * its updates.
     */
    private boolean iBusy = false;
    private PL_TProxyProvider iProxyProvider;
    /**
     * Listens to whichever table model is current; cancelQuery moves it from the old model to the
     * replacement.
     */
    private ScrollPageHandler iScrollPageHandler;

    /**
     * Builds the panel with a back reference and creates the actions, but creates no table model;
     * init must run before any method that uses iTableModel.
     */
    HIS_TController(PL_TProxyProvider aProxyProvider)
    {
        iProxyProvider = aProxyProvider;
        iHistoryPanel = new HIS_TPanel(this);
        createActions();
    }

    /**
     * Adds the scroll handler to the new model before any query can fire events, then builds the
     * panel and only afterwards adds the selection listener, because the table comes from the
     * built panel.
     */
    public void init()
    {
        HIS_TScrollDataReader lHistoryDataReader = new HIS_TScrollDataReader();
        iScrollPageHandler = new ScrollPageHandler();
        iTableModel = new HIS_TTableModel(lHistoryDataReader);
        iTableModel.addPropertyChangeListener(iScrollPageHandler);
        // Does nothing when the constructor already created the actions, because createActions
        // checks for null.
        createActions();

        // The menu may already exist if getMenus ran before init.
        if(iMenu == null)
            iMenu = new HIS_TMenu(iActions, this);

        iHistoryPanel.build();
        iHistoryPanel.getTable().getSelectionModel().addListSelectionListener(new ListSelectionHandler());

    }

    /**
     * Applies the default settings from HIS_TUserPreferences, not stored user settings, so the
     * column layout starts from the defaults.
     */
    public void start()
    {
        applyUserSettings(HIS_TUserPreferences.getDefaultSettings());
    }

    public short getState()
    {
        return iState;
    }

    /**
     * Safe to call before init for menu building: the actions and menu are created lazily, and the
     * same menu is reused on later calls.
     */
    public JMenu[] getMenus()
    {
        createActions();

        if(iMenu == null)
        {
            iMenu = new HIS_TMenu(iActions, this);
        }

        return iMenu.getMenus();
    }

    /**
     * Has no bounds check; an ID outside the actions array throws ArrayIndexOutOfBoundsException.
     */
    public Action getAction(int anID)
    {
        return iActions[anID];
    }

    public Action[] getActions()
    {
        return iActions;
    }

    public HIS_TPanel getPanel()
    {
        return iHistoryPanel;
    }

    public HIS_TTableModel getTableModel()
    {
        return iTableModel;
    }

    public BG_TSearchField getSearchField()
    {
        return getPanel().getSearchField();
    }

    public PL_TScopeBar getScopeBar()
    {
        return getPanel().getScopeBar();
    }

    public PL_ISearchHandler getSearchHandler()
    {
        return getPanel().getSearchHandler();
    }

    public HIS_TMenu getMenu()
    {
        return iMenu;
    }

    /**
     * Captures only the column layout, under the key "Columns"; when the table returns no columns
     * the map is empty, and applyUserSettings then passes null columns to the table.
     */
    public Hashtable<String, Object> getCurrentSettings()
    {
        Hashtable<String, Object> lHashtable = new Hashtable<>();
        Vector lVector = iHistoryPanel.getTable().getColumns();

        if(lVector != null)
        {
            lHashtable.put("Columns", lVector);
        }

        return lHashtable;
    }

    /**
     * A null map falls back to the defaults, and the "Columns" value must be a Vector or the cast
     * throws ClassCastException; the busy cursor is cleared in finally, so it clears even if
     * column setup fails.
     */
    public void applyUserSettings(Map<String, Object> aMap)
    {
        BGUtilities.setGlobalBusyOn(iHistoryPanel);

        try
        {
            Map<String, Object> lMap = aMap;

            if(lMap == null)
                lMap = HIS_TUserPreferences.getDefaultSettings();

            Vector lColumnVector = (Vector) lMap.get("Columns");

            iHistoryPanel.getTable().initializeTableColumns(lColumnVector);
        }
        finally
        {
            BGUtilities.setGlobalBusyOff(iHistoryPanel);
        }
    }

    /**
     * Removes the listener, then disposes the model and frees the panel and actions, then nulls
     * the references. Exceptions are only printed, so a failure partway through skips the nulling
     * and leaves the remaining references set.
     */
    @Override
    public void BGFree()
    {
        try
        {
            if(iTableModel != null)
            {
                iTableModel.removePropertyChangeListener(iScrollPageHandler);
                iTableModel.dispose();
            }

            if(iHistoryPanel != null)
                iHistoryPanel.BGFree();

            if(iHistoryActions != null)
                iHistoryActions.BGFree();

            iActions = null;
            iHistoryActions = null;
            iMenu = null;
            iTableModel = null;
            iHistoryPanel = null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The model refreshes itself; status and busy updates come back through ScrollPageHandler.
     */
    protected void refresh()
    {
        iTableModel.refreshModel();
    }

    /**
     * Turns on the global busy cursor and the controller busy flag before checking the selection;
     * each early exit clears both, and once a worker starts, the worker clears them.
     */
    protected void report()
    {
        BGUtilities.setGlobalBusyOn(iHistoryPanel);
        BG_TURL lURL = null;

        try
        {
            setBusy(true);

            // Null means the user has already been told to select entries.
            DB_TFilterSet lTaskFilterSet = getSelectedFilter();

            if(lTaskFilterSet == null)
            {
                setBusy(false);
                BGUtilities.setGlobalBusyOff(iHistoryPanel);

                return;
            }

            // A null URL means the dialog was dismissed.
            lURL = iHistoryPanel.showXMLDialog(Loc.translate("his.toolbar.report"));

            if(lURL != null)
            {
                ReportWorker lWorker = new ReportWorker(lURL, lTaskFilterSet);
                Thread lThread = new Thread(lWorker);

                // A daemon thread, so a running report does not keep the JVM alive.
                lThread.setDaemon(true);
                lThread.start();
            }
            else
            {
                setBusy(false);
                BGUtilities.setGlobalBusyOff(iHistoryPanel);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            setBusy(false);
            BGUtilities.setGlobalBusyOff(iHistoryPanel);
            Msg.error(iHistoryPanel, Loc.translate("his.error.couldnotgeneratexml"));
        }
    }

    /**
     * Same flow as report, but it uses only the controller busy flag and not the global busy
     * cursor.
     */
    protected void archive()
    {
        BG_TURL lURL = null;

        try
        {
            setBusy(true);

            DB_TFilterSet lTaskFilterSet = getSelectedFilter();

            if(lTaskFilterSet == null)
            {
                setBusy(false);
                return;
            }

            lURL = iHistoryPanel.showXMLDialog(Loc.translate("his.action.archive.dlgtitle"));

            if(lURL != null)
            {
                ArchiveWorker lWorker = new ArchiveWorker(lURL, lTaskFilterSet);
                Thread lThread = new Thread(lWorker);

                lThread.setDaemon(true);
                lThread.start();
            }
            else
            {
                setBusy(false);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // lURL is still null if the failure came before the dialog returned, so the text
            // "null" goes into the message.
            Msg.error(iHistoryPanel, Loc.translate("his.caption.archivefailed", lURL == null ? "null" : lURL.toString2(), e.getMessage()));
            setBusy(false);
        }
    }

    /**
     * Asks for confirmation first, and only a CANCEL reply stops here. If every row is selected, a
     * worker thread deletes by filter set; otherwise each selected ID is deleted on the calling
     * thread without setting busy.
     */
    protected void delete()
    {
        try
        {
            if(Msg.yesc(iHistoryPanel, Loc.translate("his.info.delete"), Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc.translate("applications.caption.DELETE")) == Msg.CANCEL)
            {
                BGUtilities.setGlobalBusyOff(iHistoryPanel);
                return;
            }

            Object lTasksToDelete = getSelectedTasks();

            if(lTasksToDelete == null)
            {
                BGUtilities.setGlobalBusyOff(iHistoryPanel);
                return;
            }

            // getSelectedTasks returns the model's filter set when every row is selected, and
            // otherwise a Vector of IDs.
            if(lTasksToDelete instanceof DB_TFilterSet)
            {
                DB_TFilterSet lTaskFilterSet = (DB_TFilterSet) lTasksToDelete;
                setBusy(true);

                Thread lWorker = new Thread(new DeleteWorker(lTaskFilterSet), "DeleteThread");

                lWorker.setDaemon(true);
                lWorker.start();
            }
            else
            {
                Vector lVector = (Vector) lTasksToDelete;

                // Unchecked cast: every element must be a String, or the loop throws
                // ClassCastException.
                for(String nString : (Vector<String>) lVector)
                {
                    iTableModel.delete(nString);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            setBusy(false);
            Msg.error(iHistoryPanel, Loc.translate("his.caption.deletefailed", e.getMessage()));
        }
    }

    /**
     * Sets busy before the dialog so actions are disabled while it is open; a dismissed dialog
     * clears busy at once, and otherwise ImportWorker clears it.
     */
    protected void importXml()
    {
        try
        {
            setBusy(true);

            BG_TURL lURL = iHistoryPanel.showXMLDialog(Loc.translate("his.action.import.dlgtitle"));

            if(lURL != null)
            {
                ImportWorker lWorker = new ImportWorker(lURL);
                Thread lThread = new Thread(lWorker);

                lThread.setDaemon(true);
                lThread.start();
            }
            else
            {
                setBusy(false);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Msg.error(iHistoryPanel, Loc.translate("his.caption.importfailed", e.getMessage()));
            setBusy(false);
        }
    }

    /**
     * Acts only while the model reports -3, the code ScrollPageHandler maps to RETRIEVING. Instead
     * of stopping the running model, it swaps in a new model with the same predicate, points the
     * table at it and disposes the old one.
     */
    protected void cancelQuery()
    {
        if(iTableModel.getState() != -3)
            return;

        // Detached first so that events from the abandoned model no longer change the controller's
        // status.
        iTableModel.removePropertyChangeListener(iScrollPageHandler);

        if(iTableModel.getState() == -3 || iTableModel.getState() == -7)
        {
            iHistoryPanel.setBusy(false);
        }

        // Replace the running model by a fresh one that keeps the same predicate
        HIS_TTableModel lTempModel = iTableModel;
        HIS_TScrollDataReader lHistoryDataReader = new HIS_TScrollDataReader();

        iTableModel = new HIS_TTableModel(lHistoryDataReader);
        iTableModel.addPropertyChangeListener(iScrollPageHandler);
        // Copying the predicate makes the next refresh run the same query on the new model.
        iTableModel.setPredicate(lTempModel.getPredicate());
        iHistoryPanel.getTable().setHistoryModel(iTableModel);
        // Disposed only after the table has switched to the new model.
        lTempModel.dispose();

        // CANCELED clears the busy flag through setStatus, and the enablement call below then also
        // disables the cancel action, since the state is no longer RETRIEVING.
        setStatus(CANCELED, Loc.translate("his.status.canceled"));
        updateEnabledState();
    }

    /**
     * A new filter provider and dialog are created on each call, with the panel's window as
     * parent.
     */
    protected void manageFilters()
    {
        Window lParent = SwingUtilities.getWindowAncestor(getPanel());
        HIS_TFilterProvider lFilterProvider = new HIS_TFilterProvider();
        PL_TFilterManagerDialog lFilterManagerDialog = new PL_TFilterManagerDialog(lParent, lFilterProvider, false);

        lFilterManagerDialog.setVisible(true);
    }

    protected void selectColumns()
    {
        Window lParent = BGUtilities.WindowForComponent(getPanel());
        BG_TColumnSelectionDialog lColumnDialog = new BG_TColumnSelectionDialog(lParent, iHistoryPanel.getTable(), 18);

        lColumnDialog.ShowDialog();
    }

    PL_TProxyProvider getProxyProvider()
    {
        return iProxyProvider;
    }

    /**
     * Assumes the model's reader is a HIS_TScrollDataReader, as init and cancelQuery create it. It
     * restarts the server, then refreshes. On failure it shows the error, and the finally block
     * still clears the busy cursor despite the return.
     */
    void restartHistoryServer()
    {
        BGUtilities.setGlobalBusyOn(iHistoryPanel);

        try
        {
            HIS_TScrollDataReader lDataReader = (HIS_TScrollDataReader) iTableModel.getTableDataReader();

            lDataReader.restartHistoryServer();
            refresh();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Msg.error(iHistoryPanel, Loc.translate("his.error.COULDNOTRESTARTSERVER", e.getMessage()));

            return;
        }
        finally
        {
            BGUtilities.setGlobalBusyOff(iHistoryPanel);
        }
    }

    /**
     * Synchronized, and creates HIS_TActions only while iActions is null, so repeated calls reuse
     * one set; both fields are set together so iHistoryActions always matches iActions.
     */
    private synchronized void createActions()
    {
        if(iActions == null)
        {
            iHistoryActions = new HIS_TActions(this);
            iActions = iHistoryActions.getActions();
        }
    }

    /**
     * Only RETRIEVING sets busy; UNINITIALIZED and the end states clear it, and an unknown ID
     * keeps the busy flag but still updates iState and the status text.
     */
    private void setStatus(short anID, String aString)
    {
        iState = anID;

        switch(anID)
        {
            case HIS_TController.UNINITIALIZED:
            {
                setBusy(false);
                break;
            }

            case HIS_TController.RETRIEVING:
            {
                setBusy(true);
                break;
            }

            case HIS_TController.ERROR:
            case HIS_TController.EXCEPTION:
            case HIS_TController.FINISHED:
            case HIS_TController.CANCELED:
            case HIS_TController.XMLEXCEPTION:
            {
                setBusy(false);
                break;
            }

            default:
                break;
        }

        iHistoryPanel.setStatus(aString);
    }

    /**
     * Every change to busy recomputes action enablement.
     */
    private void setBusy(boolean aBusy)
    {
        iBusy = aBusy;
        updateEnabledState();
    }

    /**
     * When the selection covers every row, the model's whole filter set is returned instead of
     * IDs. For example, 20 of 20 rows gives the filter set, while 3 of 20 gives those 3 IDs. An
     * empty table with no selection matches 0 == 0 and also gives the filter set, not the error.
     */
    private Object getSelectedTasks()
    {
        int[] lSelectedRows = iHistoryPanel.getTable().getSelectedRows();

        if(lSelectedRows.length == iTableModel.getRowCount())
            return iTableModel.getFilterSet();
        else if(lSelectedRows.length == 0)
        {
            Msg.error(iHistoryPanel, Loc.translate("his.error.selectentries"));

            return null;
        }
        else
        {
            return iTableModel.getSelectedIDs(lSelectedRows);
        }
    }

    /**
     * Same selection rule as getSelectedTasks, but a partial selection is turned into a filter set
     * built from the selected rows.
     */
    private DB_TFilterSet getSelectedFilter() throws Exception
    {
        int[] lSelectedRows = iHistoryPanel.getTable().getSelectedRows();

        if(lSelectedRows.length == iTableModel.getRowCount())
            return iTableModel.getFilterSet();
        else if(lSelectedRows.length == 0)
        {
            Msg.error(iHistoryPanel, Loc.translate("his.error.selectentries"));

            return null;
        }
        else
        {
            return iTableModel.getSelectedFilterSet(lSelectedRows);
        }
    }

    /**
     * While busy, the selection counts as empty, so every selection-dependent action is disabled.
     * The action at index 8 follows only the RETRIEVING state, so it stays enabled during a busy
     * query.
     */
    private void updateEnabledState()
    {
        int[] lSelectedIx = null;

        if(!iBusy)
        {
            lSelectedIx = iHistoryPanel.getTable().getSelectedRows();
        }
        else
        {
            lSelectedIx = new int[0];
        }

        // Cancel depends on the state, not on iBusy, so a running query can still be cancelled.
        boolean lCancel = (getState() == RETRIEVING);
        boolean lShowXMLEnabled = false;
        // The action at index 9 needs exactly one selected row whose cached value in column 13 or
        // column 12 is non-empty; for example, a row with "" in column 13 and a value in column 12
        // still enables it.
        if(lSelectedIx.length == 1)
        {
            // Both cached values must be Strings or null, or the casts throw ClassCastException.
            String lBgStationId = (String) iTableModel.getValueInCacheAt(lSelectedIx[0], 13);
            String lHisStationId = (String) iTableModel.getValueInCacheAt(lSelectedIx[0], 12);
            if((lBgStationId != null && !lBgStationId.equals("")) || (lHisStationId != null && !lHisStationId.equals("")))
            {
                lShowXMLEnabled = true;
            }
        }


        iActions[9].setEnabled(lShowXMLEnabled);
        iActions[0].setEnabled(!iBusy && lSelectedIx.length == 1);
        iActions[7].setEnabled(!iBusy);
        iActions[8].setEnabled(lCancel);
        iActions[2].setEnabled(!iBusy && lSelectedIx.length > 0);
        iActions[1].setEnabled(!iBusy && lSelectedIx.length > 0);
        iActions[11].setEnabled(!iBusy && lSelectedIx.length > 0);
        iActions[3].setEnabled(!iBusy);
    }

    /**
     * Ignores selection changes while busy; when busy clears, setBusy recomputes enablement from
     * the current selection.
     */
    private class ListSelectionHandler implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            if(!iBusy)
                updateEnabledState();
        }
    }

    /**
     * Reacts only to "QUERY" events whose new value is an Integer. The first switch sets the
     * controller state and text, and the second switch drives the panel's busy indicator on its
     * own. For example, -7 sets FINISHED, which clears the controller's busy flag, yet keeps the
     * panel busy.
     */
    private class ScrollPageHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent aPropertyChangeEvent)
        {
            if(aPropertyChangeEvent.getPropertyName().equals("QUERY"))
            {
                int lResult = (Integer) aPropertyChangeEvent.getNewValue();

                switch(lResult)
                {
                    case -3:
                    {
                        setStatus(RETRIEVING, Loc.translate("his.status.retrievingrecords..."));
                        break;
                    }

                    case -10:
                    case -9:
                    case -7:
                    {
                        // The row count decides singular or plural text: 1 row uses
                        // "his.status.found", and 0 or 5 rows use "his.status.founds".
                        int lRowCount = iTableModel.getRowCount();
                        if(lRowCount == 1)
                            setStatus(FINISHED, Loc.translate("his.status.found", lRowCount));
                        else
                            setStatus(FINISHED, Loc.translate("his.status.founds", lRowCount));
                        break;
                    }

                    case -6:
                    {
                        setStatus(EXCEPTION, Loc.translate("his.status.failed"));
                        break;
                    }

                    case -1:
                    {
                        setStatus(UNINITIALIZED, Loc.translate("his.status.noquerydefined"));
                        break;
                    }

                    // Any other code resets to UNINITIALIZED with empty text and leaves the panel
                    // busy indicator as it was.
                    default:
                        setStatus(UNINITIALIZED, "");
                        break;
                }

                switch(lResult)
                {
                    case -10:
                    case -9:
                    case -6:
                    {
                        iHistoryPanel.setBusy(false);
                        break;
                    }

                    case -3:
                    case -7:
                    {
                        iHistoryPanel.setBusy(true);
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs off the event thread. On failure it uses invokeAndWait, so the thread waits for the
     * error runnable to finish on the event thread before the finally block queues the busy reset.
     */
    private class ReportWorker implements Runnable
    {
        private DB_TFilterSet iFilter;
        private BG_TURL iURL;

        public ReportWorker(BG_TURL aURL, DB_TFilterSet aFilter)
        {
            iURL = aURL;
            iFilter = aFilter;
        }

        @Override
        public void run()
        {
            try
            {
                if(iURL != null && iFilter != null)
                {
                    iTableModel.generateReport(iURL, iFilter);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                ErrorMessageWorker lErrorWorker = new ErrorMessageWorker(Loc.translate("his.caption.reportwrittenfailed", iURL, e.getMessage()));

                try
                {
                    SwingUtilities.invokeAndWait(lErrorWorker);
                }
                catch(Exception ie)
                {
                    ie.printStackTrace();
                }
            }
            finally
            {
                // The reset is queued to the event thread, so it runs after any error message and
                // clears both the busy flag and the global cursor set by report.
                SwingUtilities.invokeLater(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        setBusy(false);
                        BGUtilities.setGlobalBusyOff(iHistoryPanel);
                    }
                });
            }
        }
    }

    /**
     * Restores history from the chosen URL; a failure shows a message that names the URL, and busy
     * is cleared in finally on this worker thread.
     */
    private class ImportWorker implements Runnable
    {
        private BG_TURL iURL;

        public ImportWorker(BG_TURL aURL)
        {
            iURL = aURL;
        }

        @Override
        public void run()
        {
            try
            {
                if(iURL != null)
                {
                    iTableModel.restore(iURL);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                ErrorMessageWorker lErrorWorker = new ErrorMessageWorker(Loc.translate("his.caption.restorefailed", iURL));

                try
                {
                    SwingUtilities.invokeAndWait(lErrorWorker);
                }
                catch(Exception ie)
                {
                    ie.printStackTrace();
                }
            }
            finally
            {
                setBusy(false);
            }
        }
    }

    /**
     * Wraps a message so that worker threads can show it on the event thread.
     */
    private class ErrorMessageWorker implements Runnable
    {
        private String iMessage;

        public ErrorMessageWorker(String aMessage)
        {
            iMessage = aMessage;
        }

        @Override
        public void run()
        {
            Msg.error(iHistoryPanel, iMessage);
        }
    }

    /**
     * After archiving, it asks on the event thread whether to delete. invokeAndWait blocks the
     * worker until the reply is stored, so getReply is read only after the user answers. An
     * exception in archive jumps to catch and skips the question.
     */
    private class ArchiveWorker implements Runnable
    {
        private DB_TFilterSet iFilter;
        private BG_TURL iURL;

        public ArchiveWorker(BG_TURL aURL, DB_TFilterSet aFilter)
        {
            iURL = aURL;
            iFilter = aFilter;
        }

        @Override
        public void run()
        {
            try
            {
                if(iURL != null && iFilter != null)
                {
                    iTableModel.archive(iURL, iFilter);
                }

                // Ask on the event thread whether the archived entries should be deleted
                DeleteYesNoWorker lDeleteWorker = new DeleteYesNoWorker();
                SwingUtilities.invokeAndWait(lDeleteWorker);
                int lAnswer = lDeleteWorker.getReply();

                // Only a reply of 0 deletes the entries of the archived filter set; any other
                // reply keeps them.
                if(lAnswer == 0)
                {
                    iTableModel.delete(iFilter);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                ErrorMessageWorker lErrorWorker = new ErrorMessageWorker(Loc.translate("his.caption.archivefailed", iURL, e.getMessage()));

                try
                {
                    SwingUtilities.invokeAndWait(lErrorWorker);
                }
                catch(Exception ie)
                {
                    ie.printStackTrace();
                }
            }
            finally
            {
                setBusy(false);
            }
        }
    }

    /**
     * Deletes every entry that matches the filter set on this worker thread, then clears busy in
     * finally whether or not the delete succeeded.
     */
    private class DeleteWorker implements Runnable
    {
        private DB_TFilterSet iFilter;

        public DeleteWorker(DB_TFilterSet aFilter)
        {
            iFilter = aFilter;
        }

        @Override
        public void run()
        {
            try
            {
                iTableModel.delete(iFilter);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                ErrorMessageWorker lErrorWorker = new ErrorMessageWorker(Loc.translate("his.error.deletefailed", e.getMessage()));

                try
                {
                    SwingUtilities.invokeAndWait(lErrorWorker);
                }
                catch(Exception ie)
                {
                    ie.printStackTrace();
                }
            }
            finally
            {
                setBusy(false);
            }
        }
    }

    /**
     * run fills iReply on the event thread, and the archive worker reads it after invokeAndWait
     * returns; iReply is 0 until run executes.
     */
    private class DeleteYesNoWorker implements Runnable
    {
        private int iReply;

        @Override
        public void run()
        {
            iReply = Msg.yesno(iHistoryPanel, Loc.translate("his.label.deleteafterarchive"));
        }

        public int getReply()
        {
            return iReply;
        }
    }
}
