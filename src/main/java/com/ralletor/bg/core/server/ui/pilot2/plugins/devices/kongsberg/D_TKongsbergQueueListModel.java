/*
 * Mirrors a Kongsberg queue monitor's queue as a Swing list model. The constructor wraps each
 * hashtable from the monitor's current queue in a D_TQueueEntry for the device, then registers an
 * inner listener. Each monitor event edits the vector at the event's index and fires the matching
 * list-data event so attached views stay in step. Call dispose to unregister the listener; until
 * then, monitor events keep editing the vector.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg;

import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueEvent;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueListener;
import com.dorviza.server.dev.clt.DEV_TDevice;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;

@SuppressWarnings("serial")
public class D_TKongsbergQueueListModel extends AbstractListModel
{
  private D_TKongsbergQueueMonitor mQueueMonitor;
  private DEV_TDevice mDevice;
  /**
   * Positions here must match the monitor's queue indices, because every event handler addresses
   * entries by the event's index.
   */
  private Vector<D_TQueueEntry> mQueueEntries;
  private QueueHandler mQueueHandler;

  public D_TKongsbergQueueListModel(D_TKongsbergQueueMonitor pQueueMonitor, DEV_TDevice pDevice)
  {
    // Store the queue monitor:
    mQueueMonitor = pQueueMonitor;

    // Store the device:
    mDevice = pDevice;

    // Create the queue entries:
    mQueueEntries = new Vector<D_TQueueEntry>();

    // Retrieve the queue entries:
    Vector<Hashtable<String, Object>> lQueue = mQueueMonitor.getQueue();

    // Iterate over the queue:
    for (Hashtable lQueueEntry : lQueue)
      mQueueEntries.add(new D_TQueueEntry(pDevice, lQueueEntry));

    // Create the queue handler:
    mQueueHandler = new QueueHandler();

    // Add the queue handler:
    mQueueMonitor.addQueueListener(mQueueHandler);
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // Public methods
  //
  ///////////////////////////////////////////////////////////////////////////
  public int getSize()
  {
    return (mQueueEntries.size());
  }

  /**
   * Vector.get throws ArrayIndexOutOfBoundsException for an index outside 0 to size minus 1.
   */
  public Object getElementAt(int pIndex)
  {
    return (mQueueEntries.get(pIndex));
  }
  
  public void dispose()
  {
    // Only detaches the listener; the entries already held are left unchanged.
    mQueueMonitor.removeQueueListener(mQueueHandler);
  }
  
  ///////////////////////////////////////////////////////////////////////////
  //
  // Model inner classes
  //
  /////////////////////////////////////////////////////////////////////////// 
  private class QueueHandler implements QueueListener
  {
    /**
     * Inserting at the event index shifts later entries up. For example, adding at 2 in a list of
     * 5 moves the old entry 2 to position 3.
     */
    public void queueAdded(QueueEvent pEvent)
    {
      Hashtable lQueueEntry = pEvent.getQueueEntry();
      int lIndex = pEvent.getIndex();

      // Add entry:
      mQueueEntries.add(lIndex, new D_TQueueEntry(mDevice, lQueueEntry));

      // Send notifications:
      fireIntervalAdded(D_TKongsbergQueueListModel.this, lIndex, lIndex);
    }

    /**
     * The existing wrapper is updated in place rather than replaced, so only a contents-changed
     * event is needed.
     */
    public void queueUpdated(QueueEvent pEvent)
    {
      Hashtable lQueueEntry = pEvent.getQueueEntry();
      int lIndex = pEvent.getIndex();

      // Update entry:
      mQueueEntries.get(lIndex).setProperties(lQueueEntry);

      // Send notifications:
      fireContentsChanged(D_TKongsbergQueueListModel.this, lIndex, lIndex);
    }

    /**
     * The index must name an existing entry, or Vector.remove throws.
     */
    public void queueRemoved(QueueEvent pEvent)
    {
      int lIndex = pEvent.getIndex();
      
      // Remove entry:
      mQueueEntries.remove(lIndex);

      // Send notifications:
      fireIntervalRemoved(D_TKongsbergQueueListModel.this, lIndex, lIndex);
    }

    /**
     * Full resync: the model drops all entries and rebuilds them from getQueue, firing one removal
     * over the old range and one addition over the new range.
     */
    public void queueChanged(QueueEvent pEvent)
    {
      int lModelQueueSize = mQueueEntries.size();

      // Remove all entries:
      if (lModelQueueSize > 0)
      {
        mQueueEntries.clear();

        // Send notifications:
        fireIntervalRemoved(D_TKongsbergQueueListModel.this, 0, lModelQueueSize - 1);
      }

      // Re-enter entries:
      Vector<Hashtable<String, Object>> lQueue = mQueueMonitor.getQueue();

      if (!lQueue.isEmpty()) 
      {
        int lIndex = 0;
  
        for (int i=0; i<lQueue.size(); i++) 
        {
          Hashtable lQueueEntry = lQueue.get(i);

          // Add entry:
          mQueueEntries.add(lIndex, new D_TQueueEntry(mDevice, lQueueEntry));

          // lIndex always equals i, so entries are appended in queue order.
          lIndex++;
        }

        // Send notifications:
        fireIntervalAdded(D_TKongsbergQueueListModel.this, 0, mQueueEntries.size() - 1);
      }
    }
  } // Queue Handler

}
