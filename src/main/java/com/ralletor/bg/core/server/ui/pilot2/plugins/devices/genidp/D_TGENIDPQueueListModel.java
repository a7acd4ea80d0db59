/*
 * Swing list model that mirrors a queue monitor's entries as D_TQueueEntry items for one device.
 * The constructor copies the monitor's current queue and then subscribes. After that, the inner
 * handler applies each added, updated, removed or changed event to its own vector and fires the
 * matching list event; dispose unsubscribes. Event indexes are used as given, so they must match
 * positions in this model's vector.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.genidp;

import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.dorviza.server.dev.clt.DEV_TDevice;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractListModel;

public class D_TGENIDPQueueListModel extends AbstractListModel<D_TQueueEntry> {

  private D_TGENIDPQueueMonitor mQueueMonitor;
  
  private Vector<D_TQueueEntry> mQueueEntries;
  
  private QueueHandler mQueueHandler;
  
  private DEV_TDevice mDevice;

  public D_TGENIDPQueueListModel(D_TGENIDPQueueMonitor queueMonitor, DEV_TDevice device) {
    super();
    mQueueMonitor = queueMonitor;
    mDevice = device;

    mQueueEntries = new Vector<D_TQueueEntry>();
    Iterator<Hashtable<String, Object>> iter = mQueueMonitor.getQueue().iterator();
    while (iter.hasNext()) {
      Hashtable<String, Object> entry = iter.next();
      mQueueEntries.add(new D_TQueueEntry(device, entry));

    }
    mQueueHandler = new QueueHandler();
    // Registered only after the snapshot is built, so the first event applies on top of a complete
    // list.
    mQueueMonitor.addQueueListener(mQueueHandler);
  }
  
  public int getSize() {
    return mQueueEntries.size();
  }

  public D_TQueueEntry getElementAt(int index) {
    return mQueueEntries.get(index);
  }
  
  public void dispose() {
    // Without this the monitor keeps a reference to the handler and goes on updating this model.
    mQueueMonitor.removeQueueListener(mQueueHandler);
  }
  
  private class QueueHandler implements D_TGENIDPQueueMonitor.QueueListener {

    public void queueAdded(D_TGENIDPQueueMonitor.QueueEvent event) {
      Hashtable<String, Object> entry = event.getQueueEntry();
      int index = event.getIndex();
      mQueueEntries.add(index, new D_TQueueEntry(mDevice, entry));
      fireIntervalAdded(D_TGENIDPQueueListModel.this, index, index);
    }

    public void queueUpdated(D_TGENIDPQueueMonitor.QueueEvent event) {
      Hashtable<String, Object> entry = event.getQueueEntry();
      int index = event.getIndex();
      // Updates the existing wrapper in place instead of replacing it, so the item object at that
      // index stays the same.
      mQueueEntries.get(index).setProperties(entry);
      fireContentsChanged(D_TGENIDPQueueListModel.this, index, index);
    }

    public void queueRemoved(D_TGENIDPQueueMonitor.QueueEvent event) {
      int index = event.getIndex();
      mQueueEntries.remove(index);
      fireIntervalRemoved(D_TGENIDPQueueListModel.this, index, index);
    }

    public void queueChanged(D_TGENIDPQueueMonitor.QueueEvent event) {
      int oldSize = mQueueEntries.size();
      // Rebuilds from scratch: for example, 3 old entries and 2 new ones fire a removal of 0 to 2
      // and then an addition of 0 to 1; the size checks avoid firing an interval ending at -1 for
      // an empty list.
      if (oldSize > 0) {
        mQueueEntries.clear();
        fireIntervalRemoved(D_TGENIDPQueueListModel.this, 0, oldSize - 1);
      }
      Vector<Hashtable<String, Object>> queue = mQueueMonitor.getQueue();
      if (!queue.isEmpty()) {
        for (int idx = 0; idx < queue.size(); idx++) {
          Hashtable<String, Object> entry = queue.get(idx);
          mQueueEntries.add(idx, new D_TQueueEntry(mDevice, entry));
        }
        fireIntervalAdded(D_TGENIDPQueueListModel.this, 0, mQueueEntries.size() - 1);
      }
    }
  }
}
