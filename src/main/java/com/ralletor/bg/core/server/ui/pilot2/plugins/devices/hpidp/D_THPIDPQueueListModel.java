package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.hpidp;

import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.dorviza.server.dev.clt.DEV_TDevice;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;

/*
 * Represents the HP Indigo Press jobs queue.
 *  
 * */

public class D_THPIDPQueueListModel
        extends AbstractListModel<D_TQueueEntry>
{
    
    /**
     * Monitor that returns a list with all the jobs 
     * currently sent to the HP Indigo Press.
     */
    private D_THPIDPQueueMonitor mQueueMonitor;
    
    /**
     * The HP Indigo Press Device.
     */
    private DEV_TDevice mDevice;
    
    /**
     * List with queue entries.
     */
    private Vector<D_TQueueEntry> mQueueEntries;

    /**
     * Listener that is called when the status has changed.
     */
    private QueueHandler mQueueHandler;

    public D_THPIDPQueueListModel(D_THPIDPQueueMonitor theQueueMonitor, DEV_TDevice theDevice)
    {
        mQueueMonitor = theQueueMonitor;
        mDevice = theDevice;
        
        mQueueEntries = new Vector<D_TQueueEntry>();
        // Seeded from the monitor's current queue, in the same order, before the listener is
        // added.
        for (Hashtable queueEntry : mQueueMonitor.getQueue())
        {
            mQueueEntries.add(new D_TQueueEntry(theDevice, queueEntry));
        }
        
        mQueueHandler = new QueueHandler();
        // Registered for the model's lifetime. dispose() is the only place that unregisters it.
        mQueueMonitor.addQueueListener(mQueueHandler);
    }
    
    @Override
    public int getSize()
    {
        return mQueueEntries.size();
    }
    
    @Override
    public D_TQueueEntry getElementAt(int index)
    {
        return mQueueEntries.get(index);
    }

    /**
     * Dispose the queue model and remove the QueueHandler 
     * from the queue monitor.
     */
    public void dispose()
    {
        mQueueMonitor.removeQueueListener(mQueueHandler);
    }

    /**
     * Listener class that is called when the queue monitor has some news.<br>
     * This class handles the addition, update and remove of jobs.
     */
    private class QueueHandler implements D_THPIDPQueueMonitor.QueueListener
    {

        @Override
        public void queueAdded(D_THPIDPQueueMonitor.QueueEvent theEvent)
        {
            Hashtable queueEntry = theEvent.getQueueEntry();
            int index = theEvent.getIndex();
            // Entries mirror the monitor's order, so the event index must lie in 0..size.
            mQueueEntries.add(index, new D_TQueueEntry(mDevice, queueEntry));
            
            fireIntervalAdded(D_THPIDPQueueListModel.this, index, index);
        }
                
        @Override
        public void queueUpdated(D_THPIDPQueueMonitor.QueueEvent theEvent)
        {
            Hashtable queueEntry = theEvent.getQueueEntry();
            int updateIndex = theEvent.getIndex();
            D_TQueueEntry entryToUpdate = mQueueEntries.get(updateIndex);
            // The existing entry is updated in place rather than replaced.
            entryToUpdate.setProperties(queueEntry);
            
            fireContentsChanged(D_THPIDPQueueListModel.this, updateIndex, updateIndex);
        }

        @Override
        public void queueRemoved(D_THPIDPQueueMonitor.QueueEvent theEvent)
        {
            int index = theEvent.getIndex();
            mQueueEntries.remove(index);
                        
            fireIntervalRemoved(D_THPIDPQueueListModel.this, index, index);
        }

        @Override
        public void queueChanged(D_THPIDPQueueMonitor.QueueEvent theEvent)
        {
            // A full rebuild: all old rows are removed, then the monitor's whole queue is
            // reloaded. For example, 3 old and 5 new entries fire "removed 0-2" and then "added
            // 0-4".
            int originalQueueSize = mQueueEntries.size();
            
            // Skipped when empty, so no interval ending at -1 is fired.
            if (originalQueueSize > 0)
            {
                mQueueEntries.clear();

                fireIntervalRemoved(D_THPIDPQueueListModel.this, 0, (originalQueueSize - 1));
            }
            
            Vector queueEntries = mQueueMonitor.getQueue();
            
            // Skipped when empty, so no interval ending at -1 is fired.
            if (!queueEntries.isEmpty())
            {
                for (int i = 0; i < queueEntries.size(); i++)
                {
                    Hashtable queueEntry = (Hashtable)queueEntries.get(i);
                    mQueueEntries.add(i, new D_TQueueEntry(mDevice, queueEntry));
                }

                fireIntervalAdded(D_THPIDPQueueListModel.this, 0, (mQueueEntries.size() - 1));
            }
        }
        
    }
}
