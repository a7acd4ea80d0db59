/*
 * Holds a job's barcodes as table rows and records each change in three pending lists, iToAdd,
 * iToUpd and iToDel, until Save sends them to the job server. SetJID reloads the rows through the
 * job parameter monitor and clears the lists. SetTemplateJID replaces the rows with a template
 * job's barcodes and queues the job's own barcodes for deletion. Save ends by calling SetJID, so
 * the table then shows what was stored. The panel's AddRow, UpdRow and DelRow calls never put a
 * pending add into the update or delete list.
 */
package com.ralletor.bg.pack.lwbrix_addons.barcode.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobParamMonitor;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

/**
 * This is the <code>TableModel</code> of the <code>barcode panel</code>. As ever it is an <code>AbstractTableModel</code> with the following special
 * things:
 * <ul>
 *  <li> Data is not found in a <code>vector</code> but in an <code>ArrayList</code>.
 *  <li> <code>void SetJID(String jid)</code> reads data from the <code>database</code> into the table.
 *  <li> <code>Object GetClipBoardData()</code> returns data of the table to be put into the clip board
 *  <li> <code>void Save(jid)</code> stores data from the table into the <code>database</code>
 * </ul>
 */
public class Barcode_TTableModel extends AbstractTableModel
{
    /**
     * Column keys, translated by getColumnName; the single column shows the barcode type.
     */
    private String iColNames[] = {
                      "bc.col.type"
    };

    private String iJID;
    /**
     * Rows shown in the table; the three lists below hold the changes made since the last load.
     */
    private ArrayList<Barcode> iContents = new ArrayList<Barcode>(10);
    private ArrayList<Barcode> iToDel = new ArrayList<Barcode>(5);
    private ArrayList<Barcode> iToAdd = new ArrayList<Barcode>(5);
    private ArrayList<Barcode> iToUpd = new ArrayList<Barcode>(5);



    Barcode_TTableModel()
    {
        super();
    }

    public int getColumnCount()
    {
        return iColNames.length;
    }

    public String getColumnName(int columnIndex)
    {
        return Loc.translate(iColNames[columnIndex]);
    }

    public Class<?> getColumnClass(int columnIndex)
    {
        return String.class;
    }

    public int getRowCount()
    {
        return iContents.size();
    }

  /**
   * Types of all rows in table order, duplicates included and null rows skipped, for the dialog to
   * check against.
   */
  public ArrayList<String> GetUsedTypes()
  {
    ArrayList<String> list = new ArrayList<String>(getRowCount());
    for(int i=0; i<getRowCount(); i++) {
      Barcode b = getRawValue(i);
      if(b!=null)
        list.add(b.getType());
    }
    return list;
  }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Object value = null;
        // A null row yields null, and any column other than 0 yields null.
        Barcode b = iContents.get(rowIndex);
        String type = null;
        if(b!=null) {
          type = b.getType();
        }

        switch (columnIndex) {
         case 0:
           value = type;
           break;
         default:
           break;
       }
       return value;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }

    String getJID()
    {
      return iJID;
    }

    Barcode getRawValue(int row)
    {
      return iContents.get(row);
    }

    void DelRow(int[] rows)
    {
      // For a selection {2,3,4}, index 2 is removed three times, taking the former rows 2, 3 and 4
      // in that order.
      Barcode bc[] = new Barcode[rows.length];
      int i = 0;
      // the selection is one contiguous interval, so removing at its first index repeatedly removes all of it
      for(int r=0; r<rows.length; r++)
      {
        Barcode b = iContents.remove(rows[0]);
        bc[i++] = b;
      }

      // A pending add was never stored, so it is only dropped. Any other barcode is queued for
      // deletion, and its pending update is dropped.
      for(int r=0; r<bc.length; r++)
      {
        boolean justAdded=false;

        if(iToAdd.contains(bc[r])) {
          justAdded=true;
          iToAdd.remove((bc[r]));
        }
        if(iToUpd.contains(bc[r]))
          iToUpd.remove(bc[r]);

        if(!justAdded)
          iToDel.add(bc[r]);
      }

      // Reports the original interval, for example rows 2 to 4.
      fireTableRowsDeleted(rows[0], rows[rows.length-1]);
    }

    int AddRow(Barcode b)
    {
      // New rows are always appended, so the index is the old size.
      int row = iContents.size();
      iToAdd.add(b);
      iContents.add(b);
      fireTableRowsInserted(row, row);
      return row;
    }

    void UpdRow(Barcode b, int row)
    {
      // A pending add already carries the new state, and a barcode is never queued for update
      // twice.
      if(!(iToAdd.contains(b) || iToUpd.contains(b)))
        iToUpd.add(b);
      fireTableRowsUpdated(row, row);
    }

    /**
     * Discards all pending changes. A load error is printed and keeps whatever rows were read
     * before it; a null jid leaves the table empty.
     */
    void SetJID(String jid)
    {
        iJID = jid;
        iContents.clear();
        iToAdd.clear();
        iToDel.clear();
        iToUpd.clear();
        if(jid !=null) {
            try {
              J_TJobParamWrapper [] bcs = getJobParameterMonitor().getJobParameters(jid, J_TProxy.sJPBCs);

              for(int i=0; i<bcs.length; i++) {
                Barcode b = Barcode.JobParam2Barcode(bcs[i]);
                iContents.add(b);
              }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
        fireTableDataChanged();
    }

    /**
     * The job's stored barcodes go to iToDel and the template's go into both the rows and iToAdd,
     * so a Save replaces one set with the other. These reads go to Finder.getJobServer() directly,
     * and if either one fails, SetJID(iJID) reloads the job and drops the template.
     */
    void SetTemplateJID(String template)
  {
    iToDel.clear();
    iContents.clear();
    iToAdd.clear();
    iToUpd.clear();

    if(iJID!=null) {
      try {
        J_TJobParamWrapper [] bcs = Finder.getJobServer().GetJobParameters(iJID, J_TProxy.sJPBCs);
        for(int i=0; i<bcs.length; i++)
          iToDel.add(Barcode.JobParam2Barcode(bcs[i]));
      }
      catch (Throwable t) {
        t.printStackTrace();
        SetJID(iJID);
        return;
      }
    }

    if(template !=null) {
        try {
          J_TJobParamWrapper [] bcs = Finder.getJobServer().GetJobParameters(template, J_TProxy.sJPBCs);

          for(int i=0; i<bcs.length; i++) {
            Barcode b = Barcode.JobParam2Barcode(bcs[i]);
            iContents.add(b);
            iToAdd.add(b);
          }
        }
        catch (Throwable t) {
            t.printStackTrace();
            SetJID(iJID);
            return;
        }
    }
    fireTableDataChanged();
  }

    /**
     * With a null jid nothing is sent and the pending lists stay. Deletes go first, then updates,
     * then adds. A server exception propagates before the reload, so the lists are kept.
     */
    void Save(String jid) throws Exception
  {
    if(jid ==null)
        return;

    J_TProxy server = Finder.getJobServer();

    if(iToDel.size()>0) {
      server.DelJobParameters(FillInJID(iToDel, jid));
    }
    if(iToUpd.size()>0) {
      server.UpdJobParameters(FillInJID(iToUpd, jid));
    }
    if(iToAdd.size()>0) {
      server.AddJobParameters(FillInJID(iToAdd, jid));
    }
    SetJID(jid);
  }

    Object GetClipBoardData()
  {
      // Returns the live row list, not a copy.
      return iContents;
  }

  //++
  //-- Hidden helper methods.
  //
  private J_TJobParamWrapper[] FillInJID(ArrayList<Barcode> bcs, String jid) throws Exception
  {
    J_TJobParamWrapper[] res = new J_TJobParamWrapper[bcs.size()];
    int i=0;
    for(Iterator<Barcode> iter = bcs.iterator(); iter.hasNext(); i++) {
      Barcode b = iter.next();
      b.setJID(jid);
      res[i] = Barcode.Barcode2JobParam(b);
    }
    return res;
  }


    private PL_TJobParamMonitor getJobParameterMonitor() throws Exception
    {
        // The monitor is fetched anew on each call from the resource container instance.
        return PL_TJobParamMonitor.getInstance(BG_TResourceContainer.getInstance());
    }
}

// End of File
