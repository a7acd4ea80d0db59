/*
 * Single-column Swing table model that lists ticket proxies from a ticket monitor, limited to the
 * tasks of one job. setTasks fills the rows from the monitor's global and job tickets whose task
 * ID is in the set. setWorkflowNodes appends one proxy per node without filtering. An inner
 * listener, registered in the constructor, adds and removes rows as the monitor reports changes
 * until dispose detaches it.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.dorviza.wf.ui.WFE_TApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class TGFS_TTicketTableModel extends AbstractTableModel {
    private TGFS_TTicketMonitor mTicketMonitor;
    private HashSet<String> mTasks;
    private BG_TJFRef mJob;
    private TicketHandler mTicketHandler;
    private ArrayList<TGFS_ITicketProxy> mTickets;

    public TGFS_TTicketTableModel(TGFS_TTicketMonitor ticketMonitor) {
        super();

        mTicketMonitor = ticketMonitor;
        mTickets       = new ArrayList<TGFS_ITicketProxy>();
        mTasks         = new HashSet<String>();

        // The monitor holds this listener until dispose is called.
        mTicketHandler = new TicketHandler();
        mTicketMonitor.addTicketListener(mTicketHandler);
    }

    /**
     * Supply a set of tasknames (not workflow nodes) for a given job. Only
     * tickets of these tasks are added to this table.
     */
    public void setTasks(Vector<?> tasks, BG_TJFRef job) {
        // The task set only grows, and rows already in the table are kept, so each call appends to
        // the current rows.
        mTasks.addAll((Collection<? extends String>)tasks);
        mJob = job;

        // Reserves room for every global and job ticket, the most the two loops can add.
        mTickets.ensureCapacity  (  mTicketMonitor.getGlobalTickets().size()
                                  + mTicketMonitor.getJobTickets(job.GetJID()).size());

        // Copy all tickets to the table that are relevant for this job and this
        // workflow.
        for (TGFS_ITicketProxy ticket : mTicketMonitor.getGlobalTickets()) {
            if(mTasks.contains(ticket.getTask().getID())) {
                mTickets.add(ticket);
            }
        }

        for (TGFS_ITicketProxy ticket : mTicketMonitor.getJobTickets(job.GetJID())) {
            if(mTasks.contains(ticket.getTask().getID())) {
                mTickets.add(ticket);
            }
        }

        fireTableDataChanged();
    }

    /**
     * Supply a list of WorkflowNodes. The tickets associated with the supplied
     * WorkflowNodes are added to this table.
     */
    public void setWorkflowNodes(WFE_TApplication[] nodes) {
        for (WFE_TApplication node : nodes) {
            // Proxies are looked up by the node's type and are not checked against the task set.
            mTickets.add(mTicketMonitor.getTicketProxy(node.getType()));
        }

        fireTableDataChanged();
    }

    public int getRowCount()    { return mTickets.size(); }
    public int getColumnCount() { return 1; }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // The column is ignored; the cell value is the proxy itself.
        return mTickets.get(rowIndex);
    }

    /** Call this method when the object shall not be used anymore. */
    public void dispose() {
        if(mTicketMonitor != null) {
            mTicketMonitor.removeTicketListener(mTicketHandler);
            mTicketMonitor = null;
        }
    }

    private class TicketHandler implements TGFS_TTicketMonitor.TicketListener {
        public void ticketAdded(TGFS_TTicketMonitor.TicketEvent evt) {
            if(mTasks.contains(evt.getTicket().getTask().getID())) {
                String jidFromTicketName = TGFS_TTicket.JobFolderFromTicketName(evt.getTicket().getID());
                // Accepts tickets whose name yields no job folder, or whose folder equals the
                // current job's JID. With no job set, only such jobless tickets are added.
                if(jidFromTicketName == null || (mJob != null && mJob.GetJID().equals(jidFromTicketName))) {
                    int index = mTickets.size();
                    mTickets.add(evt.getTicket());
                    fireTableRowsInserted(index,index);
                }
            }
        }

        public void ticketUpdated(TGFS_TTicketMonitor.TicketEvent evt) {
        }

        public void ticketRemoved(TGFS_TTicketMonitor.TicketEvent evt) {
            // indexOf uses equals, so only the first matching row is removed.
            int index = mTickets.indexOf(evt.getTicket());

            if(index >= 0) {
                mTickets.remove(index);
                fireTableRowsDeleted(index, index);
            }
        }
    }
}
