package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.dorviza.wf.ui.WFE_TApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * List of ticket proxies for the ticket browser panel. It registers with the monitor on
 * construction, and dispose() must be called to unregister.
 */
public class TGFS_TTicketListModel extends AbstractListModel<TGFS_ITicketProxy> {
    private TGFS_TTicketMonitor mTicketMonitor;
    private HashSet<String> mTasks;
    private BG_TJFRef mJob;
    private TicketHandler mTicketHandler;
    private ArrayList<TGFS_ITicketProxy> mTickets;

    public TGFS_TTicketListModel(TGFS_TTicketMonitor ticketMonitor) {
        mTicketMonitor = ticketMonitor;
        mTickets       = new ArrayList<TGFS_ITicketProxy>();
        mTasks         = new HashSet<String>();

        mTicketHandler = new TicketHandler();
        mTicketMonitor.addTicketListener(mTicketHandler);
    }

    /**
     * Supply a set of tasknames (not workflow nodes) for a given job. Only
     * tickets of these tasks are added to this list.
     */
    public void setTasks(Vector<String> tasks, BG_TJFRef job) {
        mTasks.addAll((Collection<String>)tasks);
        mJob = job;

        int first = mTickets.size();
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

        if (mTickets.size() > first)
            fireIntervalAdded(this, first, mTickets.size() - 1);
    }

    /**
     * Supply a list of WorkflowNodes. The tickets associated with the supplied
     * WorkflowNodes are added to this list.
     */
    public void setWorkflowNodes(WFE_TApplication[] nodes) {
        int first = mTickets.size();
        for (WFE_TApplication node : nodes) {
            mTickets.add(mTicketMonitor.getTicketProxy(node.getType()));
        }

        if (mTickets.size() > first)
            fireIntervalAdded(this, first, mTickets.size() - 1);
    }

    public int getSize() { return mTickets.size(); }

    public TGFS_ITicketProxy getElementAt(int index) {
        return mTickets.get(index);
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
                // A ticket whose name yields no job folder is global and always accepted; a job
                // ticket only when it belongs to the current job.
                if(jidFromTicketName == null || (mJob != null && mJob.GetJID().equals(jidFromTicketName))) {
                    int index = mTickets.size();
                    mTickets.add(evt.getTicket());
                    fireIntervalAdded(TGFS_TTicketListModel.this, index, index);
                }
            }
        }

        public void ticketUpdated(TGFS_TTicketMonitor.TicketEvent evt) {
            int index = mTickets.indexOf(evt.getTicket());

            if(index >= 0) {
                mTickets.set(index, evt.getTicket());
                fireContentsChanged(TGFS_TTicketListModel.this, index, index);
            }
        }

        public void ticketRemoved(TGFS_TTicketMonitor.TicketEvent evt) {
            int index = mTickets.indexOf(evt.getTicket());

            if(index >= 0) {
                mTickets.remove(index);
                fireIntervalRemoved(TGFS_TTicketListModel.this, index, index);
            }
        }
    }
}
