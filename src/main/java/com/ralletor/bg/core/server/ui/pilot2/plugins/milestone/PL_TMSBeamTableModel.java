/*
 * Supplies the rows of a two-column, paged job table, fetched from a job service on a configured
 * host. The table model wraps a private data reader. The base model calls the reader to open a
 * query, fetch pages, and close or cancel the query, and it turns each fetched job wrapper into a
 * job element for its cache. setHost has to be called before the first query opens, because the
 * reader builds its proxy from the host at that moment.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;

import java.util.Date;

class PL_TMSBeamTableModel extends BG_TTableModel<PL_TJobElement>
{
  private static class MyDataReader implements BG_ITableDataReader
  {
    /**
     * Created lazily by the first openQuery and dropped by cancelQuery, so the next query
     * reconnects.
     */
    private J_TProxy    iJobProxy;
    private boolean     iQueryStarted = false;
    private String      iHost;

    public MyDataReader()
    {
    }

    public void setHost(String pHost)
    {
      iHost = pHost;
    }

    @Override
    public int getChunkSize()
    {
      return getIntValueFromCFS("Resources/PilotPlus/MSOverview2/ChunckSize", 100, true);
    }

    @Override
    public int getCacheSize()
    {
      return getIntValueFromCFS("Resources/PilotPlus/MSOverview2/CacheSize", 100, true);
    }

    @Override
    public int openQuery(DB_TFilterSet pFilterSet, short[] pSortKeys) throws Exception
    {
      // A query that is still open is closed first, so one reader never holds two server-side
      // queries at once.
      if (iQueryStarted)
        closeQuery();

      try
      {
        if (iJobProxy == null)
        {
          // Waits a single second for the host, then builds the proxy with whatever host is set by
          // then.
          if (iHost == null)
          {
            System.out.println("Waiting on Host injection...");
            try
            {
              Thread.sleep(1000);
            }
            catch (Exception ex)
            {
            }
            System.out.println("Host injection:" + iHost);
          }
          iJobProxy = new J_TProxy(iHost);
        }
        // The count returned when the server query opens goes back to the base model as the row
        // total.
        int c = iJobProxy.QueryJobsOpen(pFilterSet, pSortKeys);
        iQueryStarted = true;
        return c;
      }
      catch (Exception ex)
      {
        // The flag is cleared on failure, so getPage returns null instead of reading from a query
        // that never opened.
        iQueryStarted = false;
        throw ex;
      }
    }

    @Override
    public Object[] getPage(int pOffset, int pCount) throws Exception
    {
      // Stays null, and is returned as null, when no query is open.
      Object[] data = null;
      if (iQueryStarted)
      {
        data = iJobProxy.QueryJobs(pOffset, pCount);
      }
      return data;
    }

    @Override
    public void closeQuery()
    {
      try
      {
        if (iJobProxy != null)
          iJobProxy.QueryJobsClose();
        // If closing throws, the exception is only printed and the flag stays true.
        iQueryStarted = false;
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }

    @Override
    public void cancelQuery()
    {
      iQueryStarted = false;
      if (iJobProxy != null)
      {
        iJobProxy.CancelConnection();
        iJobProxy = null;
      }
    }
  }

  public static final short sColName   = 0;
  public static final short sColBeam   = 1;
  public static final short sColCount  = 2;

  PL_TMSBeamTableModel()
  {
    super(new MyDataReader());
  }

  void setHost(String pHost)
  {
    MyDataReader r = (MyDataReader) getTableDataReader();
    r.setHost(pHost);
  }

  @Override
  public PL_TJobElement convertToCacheData(Object pData)
  {
    J_TJobWrapper wrapper = (J_TJobWrapper) pData;
    return new PL_TJobElement(wrapper);
  }

  /*
   * @see javax.swing.table.TableModel#getColumnName(int)
   */
  @Override
  public String getColumnName(int pColumn)
  {
    return " ";
  }

  public int getColumnWidth(int pColumn)
  {
    // Widths per column: 40 for the name, 600 for the beam, and 2 for any other index.
    switch (pColumn)
    {
      case sColName:
        return 40;
      case sColBeam:
        return 600;
    }
    return 2;
  }

  /*
   * @see com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel#getColumnCount()
   */
  @Override
  public int getColumnCount()
  {
    return sColCount;
  }

  /*
   * @see javax.swing.table.TableModel#getColumnClass(int)
   */
  @Override
  public Class<?> getColumnClass(int pColumn)
  {
    switch (pColumn)
    {
      case sColName:
        return String.class;
      case sColBeam:
        return Object[].class;
    }
    return null;
  }

  /*
   * @see com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel#getValueAt(int, int)
   */
  @Override
  public Object getValueAt(int pGlobalRow, int pColumn)
  {
    // Display columns are mapped onto the job element's own columns. The name column shows element
    // column 1. The beam column packs element column 0 as a String and element column 7 as a Date
    // into a two-item array, which matches the Object[] class reported for that column.
    if (pColumn == sColName)
      return super.getValueAt(pGlobalRow, 1);
    if (pColumn == sColBeam)
    {
      Object[] data = new Object[2];
      data[0] = (String) super.getValueAt(pGlobalRow, 0);
      data[1] = (Date) super.getValueAt(pGlobalRow, 7);
      return data;
    }
    return super.getValueAt(pGlobalRow, pColumn);
  }
}
