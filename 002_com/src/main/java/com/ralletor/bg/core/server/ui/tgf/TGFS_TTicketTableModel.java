/*
 * Backs a one-column Swing table whose rows are ticket proxies taken from a ticket monitor. The
 * constructor registers a listener with the monitor, so dispose must be called to unregister it;
 * finalize falls back to dispose if that was skipped. setTasks fills the rows with global and job
 * tickets whose task ID is in the task set. After that, the listener adds or removes rows as the
 * monitor reports changes, filtering with the same task set and job.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.dorviza.wf.ui.WFE_TApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class TGFS_TTicketTableModel extends AbstractTableModel
{
    /**
     * Set to null by dispose, which is how dispose and finalize tell whether the listener is still
     * registered.
     */
    private TGFS_TTicketMonitor mTicketMonitor;
    /**
     * Task IDs a ticket's task must match to be shown. setTasks only adds to this set, and
     * ticketAdded reads it.
     */
    private HashSet<String> mTasks;
    /**
     * Stays null until setTasks runs, and while it is null ticketAdded rejects every job ticket.
     */
    private BG_TJFRef mJob;
    private TicketHandler mTicketHandler;
    /**
     * Row list, where table row i is element i.
     */
    private ArrayList<TGFS_ITicketProxy> mTickets;


    public TGFS_TTicketTableModel(TGFS_TTicketMonitor ticketMonitor)
    {
        mTicketMonitor = ticketMonitor;
        mTickets = new ArrayList<TGFS_ITicketProxy>();
        mTasks = new HashSet<String>();
        mTicketHandler = new TicketHandler();
        mTicketMonitor.addTicketListener(mTicketHandler);
    }

    public void setTasks(Vector<?> tasks, BG_TJFRef jobref)
    {
        // Unchecked cast: the vector's elements are assumed to be task ID strings.
        mTasks.addAll((Collection<String>)tasks);
        mJob = jobref;
        mTickets.ensureCapacity(
                mTicketMonitor.getGlobalTickets().size() +
                mTicketMonitor.getJobTickets(jobref.GetJID()).size());

        // Global tickets go first, then this job's tickets, each group in the monitor's order.
        for (TGFS_ITicketProxy ticketProxy : mTicketMonitor.getGlobalTickets())
        {
            if (mTasks.contains(ticketProxy.getTask().getID()))
                mTickets.add(ticketProxy);
        }
        for (TGFS_ITicketProxy ticketProxy : mTicketMonitor.getJobTickets(jobref.GetJID()))
        {
            if (mTasks.contains(ticketProxy.getTask().getID()))
                mTickets.add(ticketProxy);
        }

        this.fireTableDataChanged();
    }

    public void setWorkflowNodes(WFE_TApplication nodes[])
    {
        for (WFE_TApplication node : nodes)
        {
            // Rows added here skip the task filter.
            mTickets.add(mTicketMonitor.getTicketProxy(node.getType()));
        }
        this.fireTableDataChanged();
    }

    public int getRowCount()
    {
        return mTickets.size();
    }

    public int getColumnCount()
    {
        return 1;
    }

    public Object getValueAt(int row, int col)
    {
        // Only one column exists, so the column index is ignored and each cell is the proxy
        // itself.
        return mTickets.get(row);
    }

    public void dispose()
    {
        if (mTicketMonitor != null)
        {
            mTicketMonitor.removeTicketListener(mTicketHandler);
            mTicketMonitor = null;
        }
    }

    protected void finalize() throws Throwable
    {
        if (mTicketMonitor != null)
        {
            // With assertions enabled this fails when the model is finalized without dispose;
            // otherwise it just disposes.
            assert(false): "The " + TGFS_TTicketTableModel.class.getSimpleName() + " should always be disposed";
            dispose();
        }
        super.finalize();
    }


    private class TicketHandler implements TGFS_TTicketMonitor.TicketListener
    {
        public void ticketAdded(TGFS_TTicketMonitor.TicketEvent e)
        {
            // filter out tickets which should not be added
            if (! mTasks.contains(e.getTicket().getTask().getID()))
                return;

            // A non-null job folder marks a job ticket. For example, a ticket from job "A" is
            // dropped when this model shows job "B".
            String job = TGFS_TTicket.JobFolderFromTicketName(e.getTicket().getID());
            if (job != null)
            {
                // it is a job ticket; only show work tickets for this model's job
                if (mJob == null || !mJob.GetJID().equals(job))
                    return;
            }

            int size = mTickets.size();
            mTickets.add(e.getTicket());
            // The ticket is appended, so its row index equals the old size; for example, with 3
            // rows, row 3 is reported inserted.
            fireTableRowsInserted(size, size);
        }

        public void ticketRemoved(TGFS_TTicketMonitor.TicketEvent e)
        {
            // indexOf matches by equals, and only the first matching row is removed.
            int ix = mTickets.indexOf(e.getTicket());
            if (ix >= 0)
            {
                mTickets.remove(ix);
                fireTableRowsDeleted(ix, ix);
            }
        }

        public void ticketUpdated(TGFS_TTicketMonitor.TicketEvent e)
        {
            // do nothing
        }
    }
}
