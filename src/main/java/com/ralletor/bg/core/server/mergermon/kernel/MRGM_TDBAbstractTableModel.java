/*
 * Feeds a Swing table from the merge database: rows are the entries of one selected pool, or of
 * all pools of a selected device, laid out pool after pool. Two parallel vectors hold the shown
 * pool ids and, per pool, a vector of two-element arrays pairing an entry id with the column
 * values a subclass builds in StoreValuesAt. Row numbers are global, so getValueAt, IsAltColor and
 * the change handlers walk the per-pool vectors, adding sizes to find a pool and an offset within
 * it. DBChanged applies entry and pool change events in place and fires matching row-range events
 * instead of a full refresh.
 */
package com.ralletor.bg.core.server.mergermon.kernel;

import com.ralletor.bg.core.server.merger.MRG_IMergeDB;
import com.ralletor.bg.core.server.merger.MRG_TDBG;
import com.ralletor.bg.core.server.merger.MRG_TEntry;
import com.ralletor.bg.core.server.merger.MRG_TPool;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/** generic converter for the super structure between the database and the
    TableModel */
public abstract class MRGM_TDBAbstractTableModel extends javax.swing.table.AbstractTableModel
        implements MRGM_IDBEventListener {

    // data attributes
    private Object iDummyRow[];
    /**
     * Source of pools and entries; an MRGM_TBGMDB instance lets AddPool fetch all entries of a
     * pool in one call.
     */
    private MRG_IMergeDB iMergeDB;
    /**
     * Set only while a device is selected; pool change events are applied only then.
     */
    private String iDevice;
    /**
     * Ids of the shown pools, index-aligned with iEntriesPerPool; both are always changed
     * together.
     */
    private Vector iPoolIds;
    /**
     * One vector per shown pool, each holding {entry id, column values} arrays in display order.
     */
    private Vector iEntriesPerPool;

    /** init the mergertable with their column names */
    public MRGM_TDBAbstractTableModel(MRG_IMergeDB pMergeDB, Object pDummyRow[]) {
        super();
        iMergeDB = pMergeDB;
        // The dummy row supplies a value per column for rows past the end and for null cells, so
        // it needs an element for every table column.
        iDummyRow = pDummyRow;
        iPoolIds = new Vector(20);
        iEntriesPerPool = new Vector(20);
        Reset(true);
    }

    /** if the pool gets selected in the database tree */
    public void SetPool(String pPoolId) {
        // A null pool clears the table; otherwise the selection is replaced by that single pool
        // and one full refresh is fired.
        if (pPoolId == null)
            Reset(true);
        else {
            // Reset(false) avoids firing a refresh for the empty state before the pool is loaded.
            Reset(false);
            AddPool(pPoolId);
            fireTableDataChanged();
        }
    }

    public void SetDevice(String pDeviceId) {
        if (pDeviceId == null)
            Reset(true);
        else {
            // Pools are appended in the order the key vector returns them, so pool boundaries
            // follow that order.
            Reset(false);
            iDevice = pDeviceId;
            // retrieve the poolindices accordingly (base selection)
            Vector vPools = MRGM_TBGMDB.HashtableKeys2Vector(iMergeDB.GetDevice(pDeviceId).GetPooles());
            for (int i = 0; i < vPools.size(); i++) {
                AddPool((String) vPools.elementAt(i));
            }
            fireTableDataChanged();
        }
    }

    /** visuals update only if pFireEvent is set ! */
    private void Reset(boolean pFireEvent){
        // The device is cleared too, so pool change events are ignored until SetDevice runs again.
        iDevice = null;
        iPoolIds.removeAllElements();
        iEntriesPerPool.removeAllElements();
        if (pFireEvent){
            fireTableDataChanged();
        }
    }

     /** no list redraw --> caller has to take care ! */
    private void AddPool(String pPoolId) {
        // The pool is appended after those already shown, so its rows start at the previous row
        // count.
        MRG_TPool pool = iMergeDB.GetPool(pPoolId);
        Vector vIds = pool.GetEntries();
        Vector vToFill = new Vector(vIds.size() + 40); // if the pool gets entries access it will be faster
        // Id and entry vector are appended together to keep the two vectors index-aligned.
        iPoolIds.addElement(pPoolId);
        iEntriesPerPool.addElement(vToFill);

        if (iMergeDB instanceof MRGM_TBGMDB) { //extended
            MRG_TEntry en[] = ((MRGM_TBGMDB) iMergeDB).GetEntries(vIds);
            AddEntries(vToFill, en);
        } else { // standard (non-extended --> debug)
            for (int k = 0; k < vIds.size(); k++) {
                MRG_TEntry e = iMergeDB.GetEntry((String) vIds.elementAt(k));
                // AddEntry skips a null entry, so an id the database cannot resolve yields no row.
                AddEntry(vToFill, e);
            }
        }
    }

    /**
     * Sums the per-pool sizes on every call; e.g. pools of 3 and 5 entries give 8 rows.
     */
    public int getRowCount() {
        // sum up the amount of all pools
        int iAmount = 0;
        for (int k = 0; k < iEntriesPerPool.size(); k++) {
            Vector v = (Vector) iEntriesPerPool.elementAt(k);
            iAmount += v.size();
        }
        return iAmount;

    }

    /**
     * Finds the pool whose range holds the global row: with pools of 3 and 5 entries, row 4 fails
     * 4 < 3, moves iPoolStart to 3, then passes 4 < 8 and reads entry 1 of the second pool.
     */
    public Object getValueAt(int row, int col) {
        int iPoolIndex = 0;
        int iPoolStart = 0;
        int iEntryIndex = -1;
        Vector vEntries = null;
        // get the pool (based on global index)
        while (iPoolIndex < iEntriesPerPool.size()) {
            Vector v = (Vector) iEntriesPerPool.elementAt(iPoolIndex);
            if (row < iPoolStart + v.size()) {
                iEntryIndex = row;
                iEntryIndex -= iPoolStart;
                vEntries = v;
                break;
            }
            iPoolStart += v.size();  // uses the last vector of the upper loop
            iPoolIndex++;
        }
        // A row past the last pool gets the dummy row's value for that column.
        if (vEntries == null) {
            return iDummyRow[col];
        }
        Object value = null;
        try {
            Object[] data = (Object[]) vEntries.elementAt(iEntryIndex);
            // Element 0 of each stored array is the entry id; element 1 holds the column values
            // from StoreValuesAt.
            value = ((Object[]) data[1])[col];
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null cell or a failed lookup falls back to the dummy value for that column.
        return value == null ? iDummyRow[col] : value;
    }

    /**
     * Rows of odd-numbered pools are alternate, so neighbouring pools differ; with pools of 3 and
     * 5 entries, rows 3 to 7 are alternate, and rows past the end take the parity of the pool
     * count.
     */
    public final boolean IsAltColor(int pRow){
        int iPoolIndex = 0;
        int iPoolStart = 0;
        while (iPoolIndex < iEntriesPerPool.size()) {
            Vector v = (Vector) iEntriesPerPool.elementAt(iPoolIndex);
            if (pRow < iPoolStart + v.size()) {
                break;
            }
            iPoolStart += v.size();  // uses the last vector of the upper loop
            iPoolIndex++;
        }
        return iPoolIndex % 2 == 1;
    }

    /** a database change took place --> the typ of the event is interesting ! */
    public void DBChanged(MRGM_TDBEvent pEvent) {
        MRG_TDBG.TypeC(2, this, "DBChanged event :" + pEvent.GetType());
        // Entry events are applied to each shown pool named in the event, and iIndex tracks each
        // pool's first global row so the fired ranges are table-wide.
        if (pEvent.GetType() == MRGM_TDBEvent.sEntriesChanged) { //changes
            int iIndex = 0;
            Hashtable hashPools = (Hashtable) pEvent.GetParam1();
            for (int k = 0; k < iPoolIds.size(); k++) {
                Vector vChanges = (Vector) hashPools.get((String) iPoolIds.elementAt(k));
                Vector vc = (Vector) iEntriesPerPool.elementAt(k);
                if (vChanges != null) {
                    ProcessEntryInfo(vc, vChanges, iIndex);
                }
                // The offset uses the pool's size after processing, because the following pool's
                // rows now start after the changed pool.
                iIndex += vc.size();
            }
        } else if (pEvent.GetType() == MRGM_TDBEvent.sPoolsChanged && iDevice != null) { // pooles
            Vector vNewDevicePoolInfo = null;
            Vector vDeletedDevicePoolInfo = null;
            // NEW
            Hashtable hashNew = (Hashtable) pEvent.GetParam1();
            if (hashNew != null)
                vNewDevicePoolInfo = (Vector) hashNew.get(iDevice);
            // DELETED
            Hashtable hashDeleted = (Hashtable) pEvent.GetParam2();
            if (hashDeleted != null) {
                vDeletedDevicePoolInfo = (Vector) hashDeleted.get(iDevice);
            }

            // Either argument may be null when the device has no new or no deleted pools.
            ProcessPoolInfo(vNewDevicePoolInfo, vDeletedDevicePoolInfo);
        }
        MRG_TDBG.TypeC(2, this, "DBChanged" + " done");
    }

    /** update the tabled entry info */
    protected void ProcessEntryInfo(Vector pPoolEntries, Vector pChangeInfo, int iOffset) {
        // The change vector holds new entries at index 0, deleted ids at 1 and changed entries at
        // 2; deletes run first, so the later insert and update indices refer to the shrunk vector.
        MRG_TDBG.TypeC(2, this, "ProcessEntryInfo");
        //PatchId , Properties
        Vector vDeleted = (Vector) pChangeInfo.elementAt(1);
        Vector vNew = (Vector) pChangeInfo.elementAt(0);
        Vector vChanged = (Vector) pChangeInfo.elementAt(2);

        if (MRG_TDBG.OnLevel(2)) {
            MRG_TDBG.TypeC(2, this,
                    new StringBuffer(200).append("ProcessEntryInfo : del:").append(vDeleted.size()).append(
                    " new:").append(vNew.size()).append(" upd:").append(vChanged.size()).toString());
        }
        // delete first
        if (vDeleted != null && vDeleted.size() > 0) {
            for (int k = 0; k < vDeleted.size(); k++) {
                String pId = (String) vDeleted.elementAt(k);
                int iOldEntryIndex = FindId(pPoolEntries, pId);
                if (iOldEntryIndex >= 0) {
                    pPoolEntries.removeElementAt(iOldEntryIndex);
                    // Each removal is fired at once with the current offset, so later indices stay
                    // in step with the table.
                    fireTableRowsDeleted(iOffset + iOldEntryIndex, iOffset + iOldEntryIndex);
                }
            }
        }
        // new entries (could also be wrongly new registered pictures --> check here !)
        if (vNew != null && vNew.size() > 0) {
            // iBase is the first index new rows take and iHighest starts one below it, growing by
            // AddEntry's 0 or 1; e.g. base 4 with two added entries fires rows 4 to 5 plus the
            // offset.
            int iBase = pPoolEntries.size();
            int iHighest = iBase - 1;
            for (int k = 0; k < vNew.size(); k++) {
                MRG_TEntry en = (MRG_TEntry) vNew.elementAt(k);
                int iIndex = FindId(pPoolEntries, en.GetId());
                if (iIndex >= 0) { // --> this picture exists in the pool
                    // update instead
                    if (vChanged == null) vChanged = new Vector(vNew.size());  // if not already done
                    vChanged.addElement(en);
                } else {
                    iHighest += AddEntry(pPoolEntries, en); // highest entries in this pool
                }
            }
            if (iHighest >= iBase) { // meaning some entry was added at least
                fireTableRowsInserted(iOffset + iBase, iOffset + iHighest);
            }
        }
        // updates
        if (vChanged != null && vChanged.size() > 0) {
            for (int k = 0; k < vChanged.size(); k++) {
                MRG_TEntry en = (MRG_TEntry) vChanged.elementAt(k);
                int iIndex = FindId(pPoolEntries, en.GetId());
                // Ids not found in this pool are skipped without an event.
                if (iIndex < 0) {
                    continue;
                }
                Object[] arrV = (Object[]) pPoolEntries.elementAt(iIndex);
                // Only the values are replaced; the row keeps its position and id.
                arrV[1] = StoreValuesAt(en);
                fireTableRowsUpdated(iOffset + iIndex, iOffset + iIndex);
            }
        }
        MRG_TDBG.TypeC(2, this, "ProcessEntryInfo" + " done");
    }


    /** update the tabled pool info */
    protected void ProcessPoolInfo(Vector pDevicePoolInfo, Vector pDeletedPooles) {
        // Element 0 of the device's new-pool info is the vector of added pool ids; deleted pools
        // are removed before new ones are appended at the end.
        MRG_TDBG.TypeC(2, this, "ProcessPoolInfo");
        Vector vNewPooleInfo = null;

        if (pDevicePoolInfo != null) {
            vNewPooleInfo = (Vector) pDevicePoolInfo.elementAt(0);
        }

        if (pDeletedPooles != null && MRG_TDBG.OnLevel(2)) {
            MRG_TDBG.TypeC(2, this,
                    new StringBuffer(200).append("ProcessPoolInfo : del:").append(pDeletedPooles.size()).toString());
        }
        if (vNewPooleInfo != null && MRG_TDBG.OnLevel(2)) {
            MRG_TDBG.TypeC(2, this,
                    new StringBuffer(200).append("ProcessPoolInfo : new:").append(vNewPooleInfo.size()).toString());
        }
        // Holds the first row of the most recently removed pool, so the rows after it can be
        // refreshed once.
        int iMinIndex = -1;
        // delete first
        if (pDeletedPooles != null) {
            for (int k = 0; k < pDeletedPooles.size(); k++) {
                // iBase is recounted for each deleted id because earlier removals shifted the
                // later pools.
                int iBase = 0;
                String pId = (String) pDeletedPooles.elementAt(k);
                for (int i = 0; i < iPoolIds.size(); i++) {
                    Vector vDelete = (Vector) iEntriesPerPool.elementAt(i);
                    if (pId.equals(iPoolIds.elementAt(i))) { // equal id ?
                        iPoolIds.removeElementAt(i);
                        iEntriesPerPool.removeElementAt(i);
                        if (vDelete.size() > 0) {
                            fireTableRowsDeleted(iBase, iBase + vDelete.size() - 1);
                        }
                        iMinIndex = iBase;
                        break;
                    }
                    iBase += vDelete.size();
                }
            }
            // Rows that moved up are redrawn; e.g. removing a 3-row pool at row 0 from 8 rows
            // leaves 5 and refreshes rows 0 to 4.
            if (iMinIndex >= 0 && iMinIndex < getRowCount()) {
                fireTableRowsUpdated(iMinIndex, getRowCount() - 1);
            }
        }
        // new pools
        if (vNewPooleInfo != null) {
            // Added pools land at the end, so the inserted range runs from the old row count to
            // the new last row.
            int iBase = getRowCount();
            for (int k = 0; k < vNewPooleInfo.size(); k++) {
                AddPool((String) vNewPooleInfo.elementAt(k));
            }
            if (getRowCount() > iBase) {
                fireTableRowsInserted(iBase, getRowCount() - 1);
            }
        }

        MRG_TDBG.TypeC(2, this, "ProcessPoolInfo" + " done");
    }

    // ********************** PRIVATE

    /** -1 == ,not found */
    private final static int FindId(Vector pPoolEntries, String pId) {
        // Linear scan comparing ids with compareTo; it stops at the first match and returns -1
        // when the id is absent.
        int iIndex = -1;
        for (int k = 0; iIndex < 0 && k < pPoolEntries.size(); k++) {
            Object[] arrV = (Object[]) pPoolEntries.elementAt(k);
            if (pId.compareTo((String) arrV[0]) == 0) {
                iIndex = k;
            }
        }
        return iIndex;
    }

    /** returns the added amount (success) (=(!)null) */
    private final int AddEntry(Vector pVector, MRG_TEntry pNewEntry) {
        // Returns 1 when a row was appended and 0 for a null entry, so callers can sum the
        // additions.
        int iResult = 1;
        if (pNewEntry != null) {
            Object[] arrV = new Object[2];
            arrV[0] = pNewEntry.GetId(); // Id as locator
            arrV[1] = StoreValuesAt(pNewEntry);
            pVector.addElement(arrV);
        } else {
            iResult = 0;
        }
        return iResult;
    }

    /// returns the added amount
    private final int AddEntries(Vector pVector, MRG_TEntry newEntries[]) {
        // Null slots in the array add nothing to the total.
        int iResult = 0;
        for (int i = 0; i < newEntries.length; i++) {
            iResult += AddEntry(pVector, newEntries[i]);
        }
        return iResult;
    }

    // ************ the client must implement these

    /** puts the interessting properties into several column sections
        ! the number and type of these entities is fixed for all entries !!  */
    public abstract Object[] StoreValuesAt(MRG_TEntry pEntry);

    /**
     * Renders nested properties: a nested vector is rendered recursively and joined with "&", a
     * Hashtable contributes its "Color" value joined with "+", and other elements are skipped. The
     * separator is left out only for element 0, e.g. two Hashtables with colours A and B give
     * "A+B".
     */
    public static String InkAsString(Vector pProps) {
        StringBuffer sRet = new StringBuffer(100); // max length is abt 10 color strings
        for (int k = 0; k < pProps.size(); k++) {
            if (pProps.elementAt(k) instanceof Vector) {
                if (k > 0) sRet.append("&");
                sRet.append(InkAsString((Vector) pProps.elementAt(k)));
            } else if (pProps.elementAt(k) instanceof Hashtable) {
                if (k > 0) sRet.append("+");
                sRet.append((String) ((Hashtable) pProps.elementAt(k)).get("Color"));
            }
        }
        return sRet.toString();
    }


}
