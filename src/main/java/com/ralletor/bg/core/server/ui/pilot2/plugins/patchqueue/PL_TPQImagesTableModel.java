/*
 * Table model for patch queue images, filled by a paged and cached query. ImagesDataReader opens,
 * pages, closes and cancels that query through a proxy it creates for the host. handleEvent
 * applies broker events to cached rows on the Swing event thread: proposal, state and error-key
 * changes update rows in place, deletions remove rows, and creations insert entries that pass the
 * optional filter context, placed by the current sort order. The entries whose state changed are
 * passed to an optional consumer.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.patchqueue;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PQ_TProxy;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PQ_TQEntryWrapper;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TDefaultCacheDataComparator;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public class PL_TPQImagesTableModel extends BG_TTableModel<PQ_TQEntryWrapper> {
  /**
   * Optional; while it is null, every created entry is inserted.
   */
  private PL_IPQImagesFilterContext mFilterContext;
  /**
   * Called only with a non-empty list of entries that were found in the cache and updated.
   */
  private Consumer<List<PQ_TQEntryWrapper>> mEntriesStateChangedConsumer;

  public PL_TPQImagesTableModel(final PL_TProxyProvider proxyProvider) {
    super(new ImagesDataReader(proxyProvider.GetHost()));
    setSuspended(true);
    try {
      // Only the broker filter is registered here; no listener is added, so events reach this
      // model only through handleEvent.
      Hashtable<String, String> eventFilter = new Hashtable<String, String>(1);
      eventFilter.put("Type", "PQPlugIn");
      BG_TEBListener.GetInstance().AddFilter(eventFilter);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setFilterContext(final PL_IPQImagesFilterContext context) {
    mFilterContext = context;
  }

  @Override
  public int getColumnCount() {
    // Every column of sPQImgsCols is counted, including the ones getColumnName leaves without a
    // header.
    return PL_IIF.sPQImgsCols.length;
  }

  /**
   * Searches only the rows currently cached, from begin to end inclusive, so entries of the group
   * outside the cache are not returned. submitGroupID must not be null.
   */
  public List<PQ_TQEntryWrapper> getSubmitGroupEntriesInCache(final String submitGroupID) {
    List<PQ_TQEntryWrapper> lst = new ArrayList<PQ_TQEntryWrapper>();
    int begin = getCacheBegin();
    int end = getCacheEnd();
    for (int row = begin; row <= end; row++) {
      PQ_TQEntryWrapper entry = getObjectInCacheAt(row);
      if (submitGroupID.equals(entry.getGroupId())) {
        lst.add(entry);
      }
    }
    return lst;
  }

  @Override
  public PQ_TQEntryWrapper convertToCacheData(final Object rawDBData) {
    // Rows from getPage are expected to be entry wrappers already; anything else throws
    // ClassCastException.
    return (PQ_TQEntryWrapper) rawDBData;
  }

  @Override
  public String getColumnName(final int column) {
    // Header indexes match the sPQImgsCols indexes used by the filter templates. Columns 0, 6, 13
    // to 18 and any index above 20 get an empty header.
    switch (column) {
      case 3:
        return Loc.translate("patchqueue.header.FILE_NAME");
      case 7:
        return Loc.translate("patchqueue.header.HEIGHT");
      case 1:
        return Loc.translate("patchqueue.header.INK");
      case 2:
        return Loc.translate("patchqueue.header.FOLDER");
      case 4:
        return Loc.translate("patchqueue.header.SUBMIT_DATE");
      case 5:
        return Loc.translate("patchqueue.header.RESOLUTION");
      case 8:
        return Loc.translate("patchqueue.header.WIDTH");
      case 9:
        return Loc.translate("patchqueue.header.PWFFILE");
      case 10:
        return Loc.translate("patchqueue.header.WORKFLOW");
      case 11:
        return Loc.translate("patchqueue.header.SELECTED_PROPOSAL");
      case 12:
        return Loc.translate("patchqueue.header.STATE");
      case 20:
          return Loc.translate("patchqueue.header.ORDER_ID");
      case 19:
          return Loc.translate("patchqueue.header.JOB_ID_INT");
      default:
        return "";
    }
  }

  @Override
  public void dispose() {
    super.dispose();
  }

  private static class ImagesDataReader implements BG_ITableDataReader {

    private PQ_TProxy mPQProxy;
    private String mHost;
    /**
     * True from a successful openQuery until closeQuery or cancelQuery; while it is false, getPage
     * returns null.
     */
    private boolean mQueryStarted;

    public ImagesDataReader(final String host) {
      mHost = host;
    }

    @Override
    public int getCacheSize() {
      // The cache and each fetched chunk both hold 100 rows.
      return 100;
    }

    @Override
    public int getChunkSize() {
      return 100;
    }

    @Override
    public int openQuery(final DB_TFilterSet filterSet, final short[] sortOrder)
            throws Exception {
      // Reopening closes the previous query first, so at most one query is open at a time.
      if (mQueryStarted) {
        closeQuery();
      }
      // The proxy is created on first use, and again after cancelQuery has dropped it.
      if (mPQProxy == null) {
        mPQProxy = new PQ_TProxy(mHost);
      }
      int result = mPQProxy.QueryPQImgsOpen(filterSet, sortOrder);
      // Set only after the open call returns; if that call throws, the flag keeps its earlier
      // value.
      mQueryStarted = true;
      return result;
    }

    @Override
    public Object[] getPage(final int start, final int lines) throws Exception {
      if (mQueryStarted) {
        Vector<?> vec = mPQProxy.QueryPQImgs(start, lines);
        if (vec != null) {
          return vec.toArray(new Object[vec.size()]);
        }
      }
      return null;
    }

    @Override
    public void closeQuery() {
      try {
        if (mPQProxy != null) {
          mPQProxy.QueryPQImgsClose();
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // The flag is cleared even when closing throws.
        mQueryStarted = false;
      }
    }

    @Override
    public void cancelQuery() {
      if (mPQProxy != null) {
        // The connection is dropped along with the proxy, so the next openQuery starts a new
        // connection.
        mPQProxy.CancelConnection();
        mPQProxy = null;
      }
      mQueryStarted = false;
    }
  }

  public void setEntriesStateChangedConsumer(final Consumer<List<PQ_TQEntryWrapper>> notifyConsumer) {
    mEntriesStateChangedConsumer = notifyConsumer;
  }
  
  public void handleEvent(Hashtable<?, ?> ev) {

    // Every change runs through invokeLater, so cache updates and table events happen on the Swing
    // event thread. For deletions and creations, the ID or entry list is extracted from the event
    // before scheduling.
    Object operation = ev.get("Operation");
    if ("pqe-selpropch".equals(operation)) {
      SwingUtilities.invokeLater(
              () -> updateSelectedProposal((String) ev.get("pqe-id"), (Number) ev.get("newValue"))
      );
    } else if ("pqe-statech".equals(operation)) {
      SwingUtilities.invokeLater(
              () -> updateState(
                      PL_IIF.toList(ev.get("pqe-ids"), String.class), 
                      (String) ev.get("newValue"))
      );
    } else if ("pqe-errorkeych".equals(operation)) {
      SwingUtilities.invokeLater(
              () -> updateErrorKey(
                      PL_IIF.toList(ev.get("pqe-ids"), String.class), 
                      (String) ev.get("newValue"))
      );      
    } else if ("pqe-del".equals(operation)) {
      final List<String> list = PL_IIF.toList(ev.get("pqe-ids"), String.class);
      SwingUtilities.invokeLater(() -> removeAll(list.toArray(new String[list.size()])));
      
    } else if ("pqe-created".equals(operation)) {
      final List<PQ_TQEntryWrapper> list = PL_IIF.toList(ev.get("pqe-entries"), PQ_TQEntryWrapper.class);
      SwingUtilities.invokeLater(() -> {
        // A comparator built from the current sort order places new rows; it stays null when no
        // sort order is set.
        BG_TDefaultCacheDataComparator comparator = null;
        short[] sortOrder = getSortOrder();
        if (sortOrder != null) {
          comparator = new BG_TDefaultCacheDataComparator(sortOrder);
        }
        for (final PQ_TQEntryWrapper entry : list) {
          // Entries the filter context rejects are skipped and never enter the cache.
          if (mFilterContext != null && !mFilterContext.include(entry)) {
            continue;
          }
          insert(comparator, entry, false);
        }
      });
    }
  }
  
  private void updateSelectedProposal(final String uniqueID, final Number proposal) {
    // Returns -1 when the ID is not cached, and the event is ignored; a null proposal is ignored
    // as well.
    int row = getRowForUniqueIDInCache(uniqueID);
    if (row >= 0) {
      PQ_TQEntryWrapper entry = getObjectInCacheAt(row);
      if (entry == null || proposal == null) {
        return;
      }
      entry.setSelectedProposal(proposal.intValue());
      entry.ClearDirtyFlags();
      updateObjectForUniqueIDInCache(entry.GetUniqueID(), entry);
      fireTableRowsUpdated(row, row);
    }
  }

  private void updateErrorKey(final List<String> ids, final String errorKey) {
    // IDs that are not in the cache are skipped; no consumer is notified for error-key changes.
    for (final String id : ids) {
      int idx = getRowForUniqueIDInCache(id);
      if (idx >= 0) {
        PQ_TQEntryWrapper entry = getObjectInCacheAt(idx);
        if (entry == null) {
          continue;
        }
        entry.setErrorKey(errorKey);
        entry.ClearDirtyFlags();
        updateObjectForUniqueIDInCache(entry.GetUniqueID(), entry);
        fireTableRowsUpdated(idx, idx);
      }
    }
  }

  private void updateState(final List<String> ids, final String newState) {
    // Updated entries are collected and reported in one call after all rows are updated. For
    // example, if the IDs are [a, b, c] and b is not cached, the consumer receives the entries for
    // a and c.
    List<PQ_TQEntryWrapper> entries = new ArrayList<>(ids.size());
    for (final String id : ids) {
      int idx = getRowForUniqueIDInCache(id);
      if (idx >= 0) {
        PQ_TQEntryWrapper entry = getObjectInCacheAt(idx);
        if (entry == null) {
          continue;
        }
        entry.setState(newState);
        entry.ClearDirtyFlags();
        updateObjectForUniqueIDInCache(entry.GetUniqueID(), entry);
        fireTableRowsUpdated(idx, idx);
        entries.add(entry);
      }
    }
    if (entries.size() > 0 && mEntriesStateChangedConsumer != null) {
      mEntriesStateChangedConsumer.accept(entries);
    }
  }
}
