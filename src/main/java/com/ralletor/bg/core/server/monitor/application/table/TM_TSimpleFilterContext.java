/*
 * Supplies filter and sort settings for a TM_TTable, excluding tasks whose column 2 holds "sub"
 * and, when set, restricting to the iJID value. getFilterSet builds the query filter from the
 * stored set plus these conditions. isFiltered runs the matching tests on a single task object.
 * getSorting takes the table model's sort order or a fixed default.
 */
package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

public class TM_TSimpleFilterContext implements TM_IFilterContext
{
    private TM_TTable iTable;
    private String    iJID;
    private DB_TFilterSet iCurrentFilterSet;

    public void setTable(TM_TTable aTable)
    {
        iTable = aTable;
    }

    public void setJID(String aJID)
    {
        iJID = aJID;
    }
    
    public void setFilterSet(DB_TFilterSet aFiterSet)
    {
        iCurrentFilterSet = aFiterSet;
    }

    /**
     * @see com.ralletor.bg.core.server.monitor.application.table.TM_IFilterContext#getFilterSet()
     */
    @Override
    public DB_TFilterSet getFilterSet()
    {
        try
        {
            DB_TFilterSet filterSet;
            if (iCurrentFilterSet == null)
            {
                filterSet = new DB_TFilterSet();
            }
            else
            {
                // The stored set goes through UTL_TObjectCopier.Copy, and the extra filters are
                // added to the result of that call.
                filterSet = (DB_TFilterSet)UTL_TObjectCopier.Copy(iCurrentFilterSet); 
            }
            filterSet.Add(new DB_TFilter(TM_TProxy.ColumnName((short) 2), " != ", "sub"));
            // AddAnd follows only once the set holds more than one entry: starting empty, the
            // column 2 filter gives size 1 and no AddAnd; with iJID set, its filter gives size 2
            // and an AddAnd is added.
            if (filterSet.Size() > 1)
                filterSet.AddAnd();

            if (iJID != null)
            {
                filterSet.Add(new DB_TFilter(TM_TProxy.ColumnName((short) 25), " = ", iJID));
                if (filterSet.Size() > 1)
                    filterSet.AddAnd();
            }                

            return filterSet;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On any failure the error is shown relative to the table and null is returned instead
            // of a filter set.
            Msg.error(iTable, Loc.translate("pilot2.error.couldnotfilter",e.getMessage()), e);
            return null;
        }
    }

    /**
     * @see com.ralletor.bg.core.server.monitor.application.table.TM_IFilterContext#showSubTasks()
     */
    @Override
    public boolean showSubTasks()
    {
        return false;
    }
    
    @Override
    public boolean isFiltered(Object aTask)
    {
        // Returns false for non-task objects and for tasks whose column 2 holds "sub"; with no
        // iJID every other task returns true, otherwise column 27 is compared with iJID ignoring
        // case.
        if (!(aTask instanceof TM_TTask))
            return false;

        TM_TTask task = (TM_TTask)aTask;

        if (!showSubTasks() && "sub".equals(task.GetDataInColumn(2)))
        {
            return false;
        }
        if (iJID == null)
            return true;

        return ((String)task.GetDataInColumn(27)).equalsIgnoreCase(iJID);
    }

    @Override
    public short[] getSorting()
    {
        // Needs setTable to have been called with a table whose model is a TM_TTableModel.
        TM_TTableModel tm = (TM_TTableModel)iTable.getModel();
        short[] sort = tm.getSortOrder();
        // When the model has no sort order, a fixed three-entry default is returned.
        if (sort == null)
        {
            sort = new short[3];
            sort[0] = -28;
            sort[1] = -9;
            sort[2] = -1;
        }
        return sort;
    }
}
