/*
 * Finds the ticket of an earlier task that matches the current user, the task type and short name
 * taken from the ticket spec, and the comma-joined input file names. The task monitor is queried
 * first, and the task history is used as a fallback. Each lookup first finds a task ID through a
 * filtered query, then fetches the ticket by that ID. Proxy errors are printed and swallowed, so
 * the caller sees only a ticket or null.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.his.server.HIS_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

/**
 * Retrieve input ticket from a task monitor or task history.
 */
public class TGFS_TPublicParametersHistory
{
    public TGFS_TPublicParametersHistory(PL_TProxyProvider proxyProvider)
    {
        mProxyProvider = proxyProvider;
    }

    /**
     * A ticket from the monitor wins. If no monitor ID is found, or fetching that ticket throws,
     * the history lookup runs next. Null is returned when both fail. The filter checks in the
     * monitor path run outside any try, so missing files or a null spec throw a RuntimeException
     * to the caller.
     */
    public AT_TTicket getTicketFromHistory(BG_TJFRef ref, BG_TFileInfo[] fileInfos, String ticketSpec, AT_TTicket prevTicket)
    {
        AT_TTicket result;
        String electronticket = getTaskIDFromTaskMonitor(ref, fileInfos, ticketSpec, prevTicket);

        if (electronticket != null)
        {
            TM_TProxy proxy = mProxyProvider.GetTMProxy();
            try
            {
                return proxy.GetTaskTicket(electronticket);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        electronticket = getTaskIDFromTaskHistory(ref, fileInfos, ticketSpec, prevTicket);
        if (electronticket != null)
        {
            HIS_TProxy proxy = null;
            try
            {
                proxy = getHISProxy();
                return proxy.GetTicket(electronticket);
            }
            catch (Throwable thr)
            {
                thr.printStackTrace();
            }
        }
        result = null;
        return result;
    }

    /**
     * Returns the first column of the first row as the task ID, ignoring any further rows. Any
     * Throwable, including the filter checks, is printed and turned into null.
     */
    private String getTaskIDFromTaskHistory(BG_TJFRef ref, BG_TFileInfo[] fileInfos, String ticketSpec, AT_TTicket prevTicket)
    {
        String retval = null;

        HIS_TProxy proxy;

        try
        {
            // Make a filter set for task history DB.
            DB_TFilterSet filterSet = createTaskHistoryFilterSet(fileInfos, ticketSpec);

            // Do query with filter set.
            proxy = getHISProxy();
            Object[][] result = proxy.QueryAll(filterSet, new short[]
            { -8 });
            if (result != null && result.length != 0)
            {
                return (String) result[0][0];
            }
            return retval;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Opens a query to get the row count, then fetches rows 1 to count only when that count is
     * positive. QueryTasksClose runs in finally, so the open query is closed even if the count or
     * fetch fails.
     */
    private String getTaskIDFromTaskMonitor(BG_TJFRef ref, BG_TFileInfo[] fileInfos, String ticketSpec, AT_TTicket prevTicket)
    {
        String retval = null;

        DB_TFilterSet filterSet = createTaskMonitorFilterSet(fileInfos, ticketSpec);

        TM_TProxy proxy = mProxyProvider.GetTMProxy();
        Object[][] result = null;
        try
        {
            int count = proxy.QueryTasksOpen(filterSet, new short[]
            { -9 });

            if (count > 0)
            {
                result = proxy.Query(1, count);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                proxy.QueryTasksClose();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // A result with a single row gives null. Otherwise the ID is taken from the first column
        // of the row at index 1, not index 0.
        if (result == null || result.length == 1)
            return retval;

        return (String) result[1][0];
    }

    /**
     * Adds filters in a fixed order: current user, task type, AND, short ticket name, AND, file
     * names, AND. It throws before building anything if no files are given or the spec is null.
     */
    private DB_TFilterSet createTaskMonitorFilterSet(BG_TFileInfo[] fileInfos, String ticketSpec)
    {
        if (fileInfos == null || fileInfos.length == 0)
            throw new RuntimeException("No input files were specified.");

        if (ticketSpec == null)
            throw new RuntimeException("No ticket spec is specified.");

        DB_TFilterSet dbFilterSet = new DB_TFilterSet();

        dbFilterSet.Add(new DB_TFilter(TM_TProxy.ColumnName((short) 6), " = ", UserInfo.Who().toString2()));

        String taskType = TGFS_TTicket.TaskNameFromTicketName(ticketSpec);
        dbFilterSet.Add(new DB_TFilter(TM_TProxy.ColumnName((short) 3), " = ", taskType));

        dbFilterSet.AddAnd();

        String spec = TGFS_TTicket.ShortTicketName(ticketSpec);
        dbFilterSet.Add(new DB_TFilter(TM_TProxy.ColumnName((short) 5), " = ", spec));

        dbFilterSet.AddAnd();

        // The names are joined with commas and no spaces, in array order. For example, files a.dat
        // and b.dat produce "a.dat,b.dat", so the stored value must match that order exactly.
        String fName = fileInfos[0].GetURL().FileName();

        for (int i = 1; i < fileInfos.length; ++i)
        {
            fName += "," + fileInfos[i].GetURL().FileName();
        }
        dbFilterSet.Add(new DB_TFilter(TM_TProxy.ColumnName((short) 7), " = ", fName));

        dbFilterSet.AddAnd();
        return dbFilterSet;
    }

    /**
     * Same checks and filter order as the monitor version, but the column names come from the
     * history proxy.
     */
    private DB_TFilterSet createTaskHistoryFilterSet(BG_TFileInfo[] fileInfos, String ticketSpec)
    {
        if (fileInfos == null || fileInfos.length == 0)
            throw new RuntimeException("No input files were specified.");

        if (ticketSpec == null)
            throw new RuntimeException("No ticket spec is specified.");

        DB_TFilterSet dbFilterSet = new DB_TFilterSet();

        dbFilterSet.Add(new DB_TFilter(HIS_TProxy.ColumnName((short) 10), " = ", UserInfo.Who().toString2()));

        String taskType = TGFS_TTicket.TaskNameFromTicketName(ticketSpec);
        dbFilterSet.Add(new DB_TFilter(HIS_TProxy.ColumnName((short) 2), " = ", taskType));

        dbFilterSet.AddAnd();

        String spec = TGFS_TTicket.ShortTicketName(ticketSpec);
        dbFilterSet.Add(new DB_TFilter(HIS_TProxy.ColumnName((short) 4), " = ", spec));

        dbFilterSet.AddAnd();

        String fName = fileInfos[0].GetURL().FileName();

        for (int i = 1; i < fileInfos.length; ++i)
        {
            fName += "," + fileInfos[i].GetURL().FileName();
        }
        dbFilterSet.Add(new DB_TFilter(HIS_TProxy.ColumnName((short) 7), " = ", fName));

        dbFilterSet.AddAnd();
        return dbFilterSet;
    }


    /**
     * Resolved from the provider on each call rather than cached.
     */
    private HIS_TProxy getHISProxy() throws Exception
    {
         return mProxyProvider.getResource(HIS_TProxy.class);
    }

    private PL_TProxyProvider mProxyProvider = null;
}
