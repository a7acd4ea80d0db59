/*
 * Supplies the rows and column headers of a Swing table that lists merge queue image entries, with
 * pages read through the nested data reader from a proxy to the provider's host. Event broker
 * events of type MQPlugIn keep loaded rows current: the broker handler drops unrelated operations
 * and hands the rest to a one-thread executor. There each event is narrowed to the selected queue,
 * and the row changes are then posted to the Swing event thread. Custom field column names are
 * cached and reset whenever the custom fields monitor reports a change. dispose must be called to
 * unregister both listeners.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TDefaultCacheDataComparator;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

public class PL_TMQImagesTableModel extends BG_TTableModel<MQ_TQEntryWrapper> {

    private PL_IMQImagesFilterContext iFilterContext;
    private String[] iCustomFieldNames;
    private List<Short> iGroupingKeyColumns;
    private CustomFieldsChangeHandler iCustomFieldsChangeHandler;
    private EventBrokerHandler iEventBrokerHandler;
    private NamedExecutor iExecutor;

    public PL_TMQImagesTableModel(PL_TProxyProvider aPLProxyProvider) {
        super(new ImagesDataReader());
        setSuspended(true);
        // custom field columns
        iGroupingKeyColumns = new ArrayList<>(Arrays.asList(
                (short) 15,
                (short) 16,
                (short) 17,
                (short) 18,
                (short) 19
        ));
        // One background thread handles broker events one at a time, so changes reach the event
        // thread in the order they arrived.
        iExecutor = new NamedExecutor("PL_TMQImagesTableModel Updater");
        try {
            // A failure here is only printed, and construction goes on.
            Hashtable lFilterSet = new Hashtable(1);
            //set filter (to prevent receiving non mergequeue related events)
            lFilterSet.put("Type", "MQPlugIn");
            BG_TEBListener.GetInstance().AddFilter(lFilterSet);
        }catch (Exception e) {
            e.printStackTrace();
        }
        
        iEventBrokerHandler = new EventBrokerHandler();
        try {           
            // If registration fails, the table still loads through queries but no longer follows
            // live changes.
            BG_TEBListener.GetInstance().AddEBListener(iEventBrokerHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        iCustomFieldsChangeHandler = new CustomFieldsChangeHandler();
        try{
            PL_TMQCustomFieldsMonitor.getInstance().addPropertyChangeListener(iCustomFieldsChangeHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The reader was created before the provider was available, so its host is set here;
        // openQuery builds its proxy from this host.
        ImagesDataReader lDataReader = (ImagesDataReader) getTableDataReader();
        lDataReader.setHost(aPLProxyProvider.GetHost());
    }

    /**
     * Read on both the executor thread (queue filter) and the event thread (include check); null
     * disables both filters.
     */
    public void setFilterContext(PL_IMQImagesFilterContext aFilterContext) {
        iFilterContext = aFilterContext;

    }

    @Override
    public MQ_TQEntryWrapper convertToCacheData(Object aObject) {
        // A non-null object that is not an MQ_TQEntryWrapper throws ClassCastException.
        return aObject != null ? (MQ_TQEntryWrapper) aObject : null;
    }

    @Override
    public synchronized String getColumnName(int aColumnIndex) {
        String lRetValue;
        switch (aColumnIndex) {
            case 0:
                lRetValue = Loc.translate("mergequeues.header.ID");
                break;
            case 1:
                lRetValue = Loc.translate("mergequeues.header.JOB_ID");
                break;
            case 2:
                lRetValue = Loc.translate("mergequeues.header.CREATOR");
                break;
            case 3:
                lRetValue = Loc.translate("mergequeues.header.ON_HOLD");
                break;
            case 4:
                lRetValue = Loc.translate("mergequeues.header.FORCE_OUT");
                break;
            case 5:
                lRetValue = Loc.translate("mergequeues.header.ORDER_ID");
                break;
            case 6:
                lRetValue = Loc.translate("mergequeues.header.JOB_DESCRIPTION");
                break;
            case 7:
                lRetValue = Loc.translate("mergequeues.header.CUSTOMER_ID");
                break;
            case 8:
                lRetValue = Loc.translate("mergequeues.header.CUSTOMER_NAME");
                break;
            case 9:
                lRetValue = Loc.translate("mergequeues.header.QUEUE_NAME");
                break;
            case 10:
                lRetValue = Loc.translate("mergequeues.header.INK");
                break;
            case 11:
                lRetValue = Loc.translate("mergequeues.header.FOLDER");
                break;
            case 12:
                lRetValue = Loc.translate("mergequeues.header.FILE_NAME");
                break;
            case 13:
                lRetValue = Loc.translate("mergequeues.header.STATE");
                break;
            case 14:
                lRetValue = Loc.translate("mergequeues.header.ID_ON_PLATE");
                break;

            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // Columns 15 to 19 take custom names by their position in iGroupingKeyColumns; for
                // example, column 17 is at index 2, so it shows the third custom field name.
                lRetValue = getCustomFieldNames()[iGroupingKeyColumns.indexOf((short) aColumnIndex)];
                break;
            case 20:
                lRetValue = Loc.translate("mergequeues.header.SUBMIT_DATE");
                break;
            case 21:
                lRetValue = Loc.translate("mergequeues.header.DUE_DATE");
                break;
            case 23:
                lRetValue = Loc.translate("mergequeues.header.RESOLUTION");
                break;
            case 24:
                lRetValue = Loc.translate("mergequeues.header.IMAGING_TECHNOLOGY");
                break;
            case 25:
                lRetValue = Loc.translate("mergequeues.header.CUTTING_FLOW");
                break;
            case 26:
                lRetValue = Loc.translate("mergequeues.header.ROTATION");
                break;
            case 31:
                lRetValue = Loc.translate("mergequeues.header.HEIGHT");
                break;
            case 32:
                lRetValue = Loc.translate("mergequeues.header.WIDTH");
                break;
            case 33:
                lRetValue = Loc.translate("mergequeues.header.LABEL");
                break;
            // Indexes with no case, such as 22, 27 to 30 or anything above 33, get an empty
            // header.
            default:
                lRetValue = "";
        }

        return lRetValue;
    }

    @Override
    public int getColumnCount() {
        // The count comes from the shared column array, not from the switch above.
        int lRetValue = PL_IIF.sMQImgsCols.length;
         return lRetValue;
    }
    
    /**
     * Maps grouping slot 0 to 4 onto table column 15 to 19; any other slot throws
     * IndexOutOfBoundsException from List.get.
     */
    public int getGroupingKeyColumnIndex(int aIndex) {
        return iGroupingKeyColumns.get(aIndex);
    }
    
    public String[] getCustomFieldNames() {
        if (iCustomFieldNames == null) {
            // Built lazily, and rebuilt after CustomFieldsChangeHandler clears it.
            iCustomFieldNames = getCustomFieldNames(PL_TMQCustomFieldsMonitor.getInstance().getCustomFieldNames());
        }
        return iCustomFieldNames;
    }
    
    @Override
    public void dispose() {
        // Each removal has its own try, so a failure in one still lets the other removal and
        // super.dispose run.
        try {
            BG_TEBListener.GetInstance().RemoveEBListener(iEventBrokerHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            PL_TMQCustomFieldsMonitor.getInstance().removePropertyChangeListener(iCustomFieldsChangeHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        super.dispose();
    }
    
    private String[] getCustomFieldNames(String[] aTooltips) {
        // The copy keeps the monitor's array unchanged; each null slot gets a numbered default
        // label counted from 1, so a null at index 0 becomes custom field 1.
        String[] lReturnValue = aTooltips.clone();
        
        for (int i = 0; i < lReturnValue.length; i++) {
            if (lReturnValue[i] == null) {
                lReturnValue[i] = Loc.translate("mergequeues.header.CUSTOM_FIELD", i + 1);
            }
        }
                
        return lReturnValue;        
    }
    
    /**
     * Runs on the executor thread so that the queue filtering stays off the event thread. Table
     * changes are posted with invokeLater because Swing models must change only on the event
     * thread.
     */
    private class EventHandler implements Runnable {

        private Hashtable<?, ?> iEvent;

        public EventHandler(Hashtable<?, ?> aEvent) {
            iEvent = aEvent;
        }
        
        @Override
        public void run() {
            Object lOperation = iEvent.get("Operation");
            if ("MQEntryCreated".equals(lOperation)) {
                // instPerMQ maps each queue name to a vector of its entries.
                Hashtable<String, Vector<MQ_TQEntryWrapper>> lFilteredEntries = filter((Hashtable) iEvent.get("instPerMQ"));
                
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        BG_TDefaultCacheDataComparator lComparator = null;
                        // The comparator follows the current sort order, so new rows are placed
                        // where the sort puts them; with no sort order, null is passed to insert.
                        short[] lSortFields = getSortOrder();
                        if (lSortFields != null) {
                            lComparator = new BG_TDefaultCacheDataComparator(lSortFields);
                        }
                        for (Vector<MQ_TQEntryWrapper> lQueueEntries : lFilteredEntries.values()) {
                            for (MQ_TQEntryWrapper lQueueEntry : lQueueEntries) {
                                // New entries must pass both the queue filter and the context's
                                // own include check.
                                if (iFilterContext == null || iFilterContext.include(lQueueEntry)) {
                                    insert(lComparator, lQueueEntry, false);
                                }
                            }
                        }
                    }
                });
            } else if ("mqe-onholdch".equals(lOperation)
                    || "mqe-forceout".equals(lOperation)
                    || "mqe-rejected".equals(lOperation)) {
                Hashtable<String, Vector<MQ_TQEntryWrapper>> lFilteredEntries = filter((Hashtable) iEvent.get("instPerMQ"));
                
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        for (Vector<MQ_TQEntryWrapper> lQueueEntries : lFilteredEntries.values()) {
                            for (MQ_TQEntryWrapper lQueueEntry : lQueueEntries) {
                                // Only entries already in the cache are replaced and repainted; a
                                // negative row means the entry is not loaded and the change is
                                // ignored.
                                int lRow = getRowForUniqueIDInCache(lQueueEntry.GetUniqueID());
                                if (lRow >= 0) {
                                    updateObjectForUniqueIDInCache(lQueueEntry.GetUniqueID(), lQueueEntry);
                                    fireTableRowsUpdated(lRow, lRow);
                                }
                            }
                        }
                    }
                });
            } else if ("MQEntryDeleted".equals(lOperation)) {
                // Deletions skip the queue filter; all IDs from every queue are merged so one
                // removeAll call handles the whole event.
                Hashtable lIdsPerMQ = (Hashtable) iEvent.get("idsPerMQ");
                Vector<String> lIDs = new Vector<>();
                for (Vector<String> lEntryIDs : (Collection<Vector<String>>) lIdsPerMQ.values()) {
                    lIDs.addAll(lEntryIDs);
                }
                
                String[] lAllIDsArray = new String[lIDs.size()];
                lIDs.toArray(lAllIDsArray);
                
                
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        removeAll(lAllIDsArray);
                    }
                });
            }
        }

        private Hashtable<String, Vector<MQ_TQEntryWrapper>> filter(Hashtable<String, Vector<MQ_TQEntryWrapper>> aEntriesPerQueue) {
            // Returns the input unchanged when there is no context, no queue name, or the
            // all-queues marker.
            if (iFilterContext == null 
                    || iFilterContext.getQueueName() == null
                    || "@@ALL_MERGE_QUEUES@@".equals(iFilterContext.getQueueName())) {
                
                return aEntriesPerQueue;
            }
            // For any other name, the result holds only that queue's entries; for example, with
            // queue "A" selected, an event for "A" and "B" keeps "A" only, and an event without
            // "A" yields an empty table.
            Hashtable<String, Vector<MQ_TQEntryWrapper>> lFilteredEntries = new Hashtable<>();
            Vector<MQ_TQEntryWrapper> lMQEntries = aEntriesPerQueue.get(iFilterContext.getQueueName());
            if (lMQEntries != null) {
                lFilteredEntries.put(iFilterContext.getQueueName(), lMQEntries);
            }
            
            return lFilteredEntries;
        }
    }
    
    private class EventBrokerHandler implements EB_IHandler {

        @Override
        public void HandleEvent(Hashtable<?, ?> lEvent) {
            // The type is checked again here, so other event types are ignored even if the broker
            // filter was not set.
            if (!"MQPlugIn".equals(lEvent.get("Type"))) {
                return;
            }
            
            Object lOperation = lEvent.get("Operation");
            // Only the five operations that EventHandler acts on are queued; all others return
            // here on the broker's thread.
            if (!"MQEntryCreated".equals(lOperation)
                && !"MQEntryDeleted".equals(lOperation)
                && !"mqe-onholdch".equals(lOperation)
                && !"mqe-forceout".equals(lOperation)
                && !"mqe-rejected".equals(lOperation)) {
                    return;
            }
            
            iExecutor.submit(new EventHandler(lEvent));
        }
    }
    
    private class CustomFieldsChangeHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent aEvent) {
            // Clearing the cache makes the next header lookup read the names again; the structure
            // change makes the table ask for its columns anew.
            iCustomFieldNames = null;
            fireTableStructureChanged();
        }
    }

    private static class ImagesDataReader implements BG_ITableDataReader {

        private String iHost;
        private PL_TProxy iPLProxy;
        /**
         * Guards getPage; it is cleared after a close, a cancel or a failed open.
         */
        private boolean iQueryStarted = false;
        
        void setHost(String aHost) {
            iHost = aHost;
        }
        
        @Override
        public int getChunkSize() {
            // Rows are fetched 100 at a time, and the cache holds 100.
            return 100;
        }

        @Override
        public int getCacheSize() {
            return 100;
        }

        @Override
        public int openQuery(DB_TFilterSet aFilterSet, short[] aSortFields) throws Exception {
            int lRetValue = 0;
            
            // An open query is closed first, so each new filter or sort starts a fresh server
            // query.
            if (iQueryStarted) {
                closeQuery();
            }
            try {
                // The proxy is made once for iHost and reused until cancelQuery drops it.
                if (iPLProxy == null) {
                    iPLProxy = new PL_TProxy(iHost);
                }
                lRetValue = iPLProxy.QueryMQImgsOpen(aFilterSet, aSortFields);
                iQueryStarted = true;
            } catch (Exception e) {
                // On failure the flag is cleared so that getPage returns null rather than reading
                // a broken query, and the exception still reaches the caller.
                iQueryStarted = false;
                throw e;
            }
            return lRetValue;
        }

        @Override
        public Object[] getPage(int aStartRow, int aLength) throws Exception {
            // Returns null when no query is open or when the proxy has no result; otherwise the
            // result vector is copied into an array.
            if (iQueryStarted) {
                Vector lQueryResult = iPLProxy.QueryMQImgs(aStartRow, aLength);
                if (lQueryResult == null) {
                    return null;
                } else {
                    return lQueryResult.toArray(new Object[lQueryResult.size()]);
                }
            } else
                return null;
        }

        @Override
        public void closeQuery() {
            try {
                if (iPLProxy != null) {
                    // A close error is only printed; the finally block still marks the query
                    // closed, and the proxy is kept.
                    iPLProxy.QueryMQImgsClose();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                iQueryStarted = false;
            }
        }

        @Override
        public void cancelQuery() {
            if (iPLProxy != null) {
                // Dropping the proxy makes the next openQuery build a new connection.
                iPLProxy.CancelConnection();
                iPLProxy = null;
            }
            iQueryStarted = false;
        }

    }
    
    private static class NamedExecutor extends ThreadPoolExecutor {
        
        
        
        public NamedExecutor(String aName) {
            // No core threads, at most one worker and an unbounded queue: tasks wait in FIFO order
            // for a single thread, which exits after 60 idle seconds and is recreated on the next
            // submit.
            super(0, 1,
                    60L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new NamedThreadFactory(aName));
        }
        
        private static class NamedThreadFactory implements ThreadFactory {
            private String mName;

            public NamedThreadFactory(String aName) {
                mName = aName;
            }
            public Thread newThread(Runnable aRunnable) {
                Thread lThread = new Thread(aRunnable, mName);
                // As a daemon thread, the updater does not keep the JVM running.
                lThread.setDaemon(true);
                return lThread;
            }
        }
        
    }
}
