package com.ralletor.bg.core.server.mergermon.kernel;

import com.ralletor.bg.core.server.merger.MRG_IMergeDB;
import com.ralletor.bg.core.server.merger.MRG_TDBG;
import com.ralletor.bg.core.server.merger.MRG_TEntry;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model holding the entries of one pool or of all the pools of a device.
 * 
 */

public abstract class MRGM_TDBAbstractTableModel extends AbstractTableModel implements
        MRGM_IDBEventListener {

  /**
   * Source of pools and entries; entries go through the faster batch lookup when it is an
   * MRGM_TBGMDB.
   */
  private MRG_IMergeDB iMergeDB;

  /**
   * Fallback values per column, returned for cells without a value.
   */
  private java.lang.Object[] iDummyRow;

  /**
   * Set only by SetDevice; while null, pool add and delete events are ignored.
   */
  private java.lang.String iDevice;

  /**
   * Kept parallel to iEntriesPerPool: index i of both vectors describes the same pool, so they
   * must always be added to and removed from together.
   */
  private java.util.Vector iPoolIds;

  /**
   * One Vector per pool, each holding Object[2] elements {entry id, Object[] column values}; table
   * rows are these vectors laid end to end in pool order.
   */
  private java.util.Vector iEntriesPerPool;

  /**
   * Constructor.
   * @param pMergeDB The database
   * @param pDummyRow The dummy obj arr (see comment for {@link #iDummyRow})
   */
  public MRGM_TDBAbstractTableModel(MRG_IMergeDB pMergeDB, java.lang.Object[] pDummyRow) {
    iMergeDB = pMergeDB;
    iDummyRow = pDummyRow;
    iPoolIds = new java.util.Vector(20);
    iEntriesPerPool = new java.util.Vector(20);
    // Starts empty; the event fired here reaches listeners that the superclass already holds.
    Reset(true);
  }

  /**
   * To set one pool to be used by this model.
   * @param pPoolId Id of the pool.
   */
  public void SetPool(java.lang.String pPoolId) {
    if (pPoolId == null) {
      Reset(true);
    } else {
      // No event here, so the rebuild below reaches listeners as a single data-changed event.
      Reset(false);
      AddPool(pPoolId);
      fireTableDataChanged();
    }
  }

  /**
   * To set one device to be used by this model.
   * @param pDeviceId Id of the device.
   */
  public void SetDevice(java.lang.String pDeviceId) {
    if (pDeviceId == null) {
      Reset(true);
    } else {
      Reset(false);
      iDevice = pDeviceId;
      java.util.Vector xPoolIds =
              MRGM_TBGMDB.HashtableKeys2Vector(iMergeDB.GetDevice(pDeviceId).GetPooles());
      for (int xI = 0; xI < xPoolIds.size(); ++xI) {
        AddPool((java.lang.String) xPoolIds.elementAt(xI));
      }
      fireTableDataChanged();
    }
  }

  /**
   * Clears both parallel vectors together; a null argument to SetPool or SetDevice ends up here
   * with an event.
   */
  private void Reset(boolean pFireEvent) {
    iDevice = null;
    iPoolIds.removeAllElements();
    iEntriesPerPool.removeAllElements();
    if (pFireEvent == true) {
      fireTableDataChanged();
    }
  }

  /**
   * The pool is registered before its entries are filled; entries that resolve to null are
   * skipped.
   */
  private void AddPool(java.lang.String id) {
    java.util.Vector xEntries = iMergeDB.GetPool(id).GetEntries();
    // Leaves room for 40 entries beyond the current ones, for those added later by events.
    java.util.Vector xPoolEntries = new java.util.Vector(xEntries.size() + 40);

    iPoolIds.addElement(id);
    iEntriesPerPool.addElement(xPoolEntries);

    if (iMergeDB instanceof MRGM_TBGMDB) {
      AddEntries(xPoolEntries, ((MRGM_TBGMDB) iMergeDB).GetEntries(xEntries));
    } else {
      for (int xI = 0; xI < xEntries.size(); ++xI) {
        AddEntry(xPoolEntries, iMergeDB.GetEntry((java.lang.String) xEntries.elementAt(xI)));
      }
    }
  }

  /**
   * To get the number of element. Contract with super class.
   * @return Number of elements in the table.
   */
  public int getRowCount() {
    int xCount = 0;
    for (int xI = 0; xI < iEntriesPerPool.size(); ++xI) {
      xCount += ((java.util.Vector) iEntriesPerPool.elementAt(xI)).size();
    }
    return xCount;
  }

  /**
   * To get the value for the requested cell..
   * @param pR Row number, will be the info about the pid of the element.
   * @param pC Column number.
   */
  public java.lang.Object getValueAt(int pR, int pC) {
    // Maps the global row to a pool and a local row. With pools of 3 and 4 entries, row 5 is local
    // row 2 of the second pool.
    java.util.Vector xPoolEntries = null;
    int xPoolIndex = 0;
    int xTotalRows = 0;
    int xRow = -1;

    while (xPoolIndex < iEntriesPerPool.size()) {
      java.util.Vector xEntries_ = (java.util.Vector) iEntriesPerPool.elementAt(xPoolIndex);
      if (pR >= xTotalRows + xEntries_.size()) {
        xTotalRows += xEntries_.size();
        ++xPoolIndex;
        continue;
      }
      xPoolEntries = xEntries_;
      xRow = pR - xTotalRows;
      break;
    }

    // A row past the last pool gets the fallback value of the column.
    if (xPoolEntries == null) {
      return iDummyRow[pC];
    }

    java.lang.Object xRetObj = null;

    try {
      xRetObj = ((java.lang.Object[]) ((java.lang.Object[]) xPoolEntries.elementAt(xRow))[1])[pC];
    }

    catch (java.lang.Exception pE) {
      pE.printStackTrace();
    } finally {
      // A missing cell, or a lookup that threw, also falls back to the column's value in
      // iDummyRow.
      if (xRetObj == null) {
        xRetObj = iDummyRow[pC];
      }
    }

    return xRetObj;
  }

  /**
   * To know if a row of the table is to be colored in an alternate color scheme.
   * @param pR ZERO-BASED Row number.
   */
  public final boolean IsAltColor(int pR) {

    // Colors alternate per pool, not per row: every row of the 2nd, 4th and later even-numbered
    // pools is shown in the alternate color.
    int xPoolIndex = 0;
    int xTotalRows = 0;

    while (xPoolIndex < iEntriesPerPool.size()) {
      java.util.Vector xEntries_ = (java.util.Vector) iEntriesPerPool.elementAt(xPoolIndex);
      if (pR >= xTotalRows + xEntries_.size()) {
        xTotalRows += xEntries_.size();
        ++xPoolIndex;
        continue;
      }
      break;
    }

    return ((xPoolIndex % 2) == 1);
  }

  /**
   * To inform this object about the DB changes.
   * @param pE The event.
   */
  public void DBChanged(MRGM_TDBEvent pE) {
    MRG_TDBG.TypeC(2, this, "DBChanged event :" + pE.GetType());

    // Type 1: parameter 1 maps pool id to a Vector {new, deleted, updated}. xFirstRow grows by
    // each pool's size after it was processed, so later pools are offset by their current row
    // positions.
    if (pE.GetType() == 1) {
      int xFirstRow = 0;
      java.util.Hashtable xEvInfo = (java.util.Hashtable) pE.GetParam1();
      for (int xPoolIndex = 0; xPoolIndex < iPoolIds.size(); ++xPoolIndex) {
        java.util.Vector xInfo = (java.util.Vector) xEvInfo.get((java.lang.String) iPoolIds
                .elementAt(xPoolIndex));
        java.util.Vector xEntries = (java.util.Vector) iEntriesPerPool.elementAt(xPoolIndex);
        if (xInfo != null) {
          ProcessEntryInfo(xEntries, xInfo, xFirstRow);
        }
        xFirstRow += xEntries.size();
      }
    } else if (pE.GetType() == 2 && iDevice != null) {
      java.util.Hashtable xEvInfoA = (java.util.Hashtable) pE.GetParam1();
      java.util.Hashtable xEvInfoDel = (java.util.Hashtable) pE.GetParam2();
      ProcessPoolInfo((java.util.Vector) (xEvInfoA != null ? xEvInfoA.get(iDevice) : null),
              (java.util.Vector) (xEvInfoDel != null ? xEvInfoDel.get(iDevice) : null));
    }

    MRG_TDBG.TypeC(2, this, "DBChanged done");
  }

  /**
   * Steps run in order: deletions, then additions appended at the end of the pool, then updates
   * looked up by id. Row numbers in events are pFirstRow plus the index within the pool.
   */
  protected void ProcessEntryInfo(java.util.Vector pEntries, java.util.Vector pInfo, int pFirstRow) {
    MRG_TDBG.TypeC(2, this, "ProcessEntryInfo");
    java.util.Vector xDeleted = (java.util.Vector) pInfo.elementAt(1);
    java.util.Vector xNew = (java.util.Vector) pInfo.elementAt(0);
    java.util.Vector xUpd = (java.util.Vector) pInfo.elementAt(2);

    if (MRG_TDBG.OnLevel(2)) {
      MRG_TDBG
              .TypeC(
                      2,
                      this,
                      new java.lang.StringBuffer(200).append("ProcessEntryInfo : ").append("del:")
                              .append(xDeleted.size()).append(" new:").append(xNew.size()).append(
                                      " upd:").append(xUpd.size()).toString());
    }

    int xI, xK;

    if (xDeleted != null && xDeleted.size() > 0) {
      for (xK = 0; xK < xDeleted.size(); ++xK) {
        xI = FindId(pEntries, (java.lang.String) xDeleted.elementAt(xK));
        if (xI >= 0) {
          pEntries.removeElementAt(xI);
          fireTableRowsDeleted(pFirstRow + xI, pFirstRow + xI);
        }
      }
    }

    if (xNew != null && xNew.size() > 0) {
      {
        int xFirst = pEntries.size();
        int xLast = xFirst - 1;
        for (xI = 0; xI < xNew.size(); ++xI) {
          // a new entry that is already in the model is handled as an update
          {
            MRG_TEntry xEntry = (MRG_TEntry) xNew.elementAt(xI);
            if (FindId(pEntries, xEntry.GetId()) >= 0) {
              if (xUpd == null) {
                xUpd = new java.util.Vector(xNew.size());
              }
              xUpd.addElement(xEntry);
              continue;
            }
          }

          // AddEntry returns 0 for a null entry, so only rows really added are counted. With 5
          // rows and 3 new of which one is null, rows 5 to 6 are reported.
          xLast += AddEntry(pEntries, (MRG_TEntry) xNew.elementAt(xI));
        }

        if (xLast >= xFirst) {
          fireTableRowsInserted(pFirstRow + xFirst, pFirstRow + xLast);
        }
      }
    }

    if (xUpd != null && xUpd.size() > 0) {
      int xNdx = -1;
      for (xI = 0; xI < xUpd.size(); ++xI) {
        MRG_TEntry xEntry = (MRG_TEntry) xUpd.elementAt(xI);
        xNdx = FindId(pEntries, xEntry.GetId());
        if (xNdx < 0) {
          continue;
        }
        ((java.lang.Object[]) pEntries.elementAt(xNdx))[1] = StoreValuesAt(xEntry);
        fireTableRowsUpdated(pFirstRow + xNdx, pFirstRow + xNdx);
      }
    }
    MRG_TDBG.TypeC(2, this, "ProcessEntryInfo done");
  }

  protected void ProcessPoolInfo(java.util.Vector pPools, java.util.Vector pDel) {
    MRG_TDBG.TypeC(2, this, "ProcessPoolInfo");

    java.util.Vector xNew = null;
    if (pPools != null) {
      xNew = (java.util.Vector) pPools.elementAt(0);
    }

    if (pDel != null && MRG_TDBG.OnLevel(2)) {
      MRG_TDBG.TypeC(2, this, new java.lang.StringBuffer(200).append("ProcessPoolInfo : ").append("del:").append(
              pDel.size()).toString());
    }
    if (xNew != null && MRG_TDBG.OnLevel(2)) {
      MRG_TDBG.TypeC(2, this, new java.lang.StringBuffer(200).append("ProcessPoolInfo : ").append("new:").append(
              xNew.size()).toString());
    }

    // Unknown pool ids are ignored. Rows after a removed pool shift up, so they are reported as
    // updated from the first deleted row to the end.
    if (pDel != null) {
      int xFirstRowInPool;
      int xFirstDelRow = -1;
      for (int xK = 0; xK < pDel.size(); ++xK) {
        xFirstRowInPool = 0;
        String xPoolId = (String) pDel.elementAt(xK);
        int xI = 0;
        while (xI < iPoolIds.size()) {
          java.util.Vector xPool = (java.util.Vector) iEntriesPerPool.elementAt(xI);
          if (!xPoolId.equals(iPoolIds.elementAt(xI))) {
            xFirstRowInPool += xPool.size();
            ++xI;
            continue;
          }
          iPoolIds.removeElementAt(xI);
          iEntriesPerPool.removeElementAt(xI);
          if (xPool.size() > 0) {
            fireTableRowsDeleted(xFirstRowInPool, xFirstRowInPool + xPool.size() - 1);
          }
          xFirstDelRow = xFirstRowInPool;
          break;
        }
      }
      if (xFirstDelRow >= 0 && xFirstDelRow < getRowCount()) {
        fireTableRowsUpdated(xFirstDelRow, getRowCount() - 1);
      }
    }

    if (xNew != null) {
      int xTotalRows;
      xTotalRows = getRowCount();
      for (int xK = 0; xK < xNew.size(); ++xK) {
        AddPool((String) xNew.elementAt(xK));
      }
      if (getRowCount() > xTotalRows) {
        fireTableRowsInserted(xTotalRows, getRowCount() - 1);
      }
    }

    MRG_TDBG.TypeC(2, this, "ProcessPoolInfo done");
  }

  /**
   * To find the position of an entry in the vector of entries of the pool.
   * @param pE Entries of the pool to be checked.
   * @param pId The ID to be found.
   * @return Index of the entry; -1 if not found.
   */
  private final static int FindId(java.util.Vector pE, java.lang.String pId) {
    int xRet = -1;
    int xI;
    for (xI = 0; xRet < 0 && xI < pE.size(); ++xI) {
      if (pId.compareTo(((java.lang.String) ((java.lang.Object[]) pE.elementAt(xI))[0])) == 0) {
        xRet = xI;
      }
    }
    return xRet;
  }

  /**
   * To store the info about the Element.
   * @param pEntries Where to add the element.
   * @param pE The element.
   * @return The number of elements added.
   */
  private final int AddEntry(java.util.Vector pEntries, MRG_TEntry pE) {
    // Returns 1 or 0 so callers can add up the rows actually stored.
    int xAdded = 1;
    if (pE != null) {
      java.lang.Object[] xObjArr = new java.lang.Object[2];
      xObjArr[0] = pE.GetId();
      xObjArr[1] = StoreValuesAt(pE);
      pEntries.addElement(xObjArr);
    } else {
      xAdded = 0;
    }
    return xAdded;
  }

  /**
   * To store the info about the Element.
   * @param pEntries Where to add the elements.
   * @param pE The elements.
   * @return The number of elements added.
   */
  private final int AddEntries(java.util.Vector pEntries, MRG_TEntry[] pE) {
    int xAdded = 0;
    for (int xI = 0; xI < pE.length; ++xI) {
      xAdded += AddEntry(pEntries, pE[xI]);
    }
    return xAdded;
  }

  /**
   * To store the values of the values of the entry.
   * @param pE Entry.
   * @return Arr of the values which represent the entry in the table.
   */
  public abstract java.lang.Object[] StoreValuesAt(MRG_TEntry pE);

  /**
   * To produce a descriptive representation of the ink content of a separation.
   */
  public static java.lang.String InkAsString(java.util.Vector pV) {
    StringBuffer xSB = new StringBuffer(100);
    for (int xI = 0; xI < pV.size(); ++xI) {
      java.lang.Object xCol = pV.elementAt(xI);
      if (xCol instanceof Vector) {
        // new ink component
        if (xI > 0) {
          xSB.append("&");
        }
        xSB.append(MRGM_TDBAbstractTableModel.InkAsString((Vector) xCol));
      } else if (xCol instanceof java.util.Hashtable) {
        java.util.Hashtable xCompo = (java.util.Hashtable) xCol;
        if (xI > 0) {
          xSB.append("+");
        }
        xSB.append((java.lang.String) xCompo.get("Color"));
      }
    }
    return xSB.toString();
  }
}
