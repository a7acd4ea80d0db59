/*
 * Fetches one device's status properties and queue through the device proxy on a SwingWorker and
 * keeps the latest results. refresh creates a Retriever, which reports queue state 1 to the given
 * observer at once. Its background step pulls properties, then the queue. Its done step runs on
 * the event dispatch thread: it merges the properties, replaces the queue vector, fires a CHANGED
 * queue event and reports 0, or on any failure empties the queue, fires CHANGED and reports 2.
 * Queue and connection listeners share one EventListenerList.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.genidp;

import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IQueueStateObserver;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

public class D_TGENIDPQueueMonitor {

  private DEV_TDevice mDevice;

  private DEV_TProxy mProxy;

  /**
   * Replaced as a whole by each completed fetch rather than changed in place, so a vector obtained
   * earlier from getQueue keeps the older contents.
   */
  private Vector<Hashtable<String, Object>> mQueue;

  /**
   * Merged across fetches: names seen before but absent from a later fetch keep their older value.
   */
  private Hashtable<String, Object> mProperties;

  private EventListenerList mListeners;

  public D_TGENIDPQueueMonitor(DEV_TDevice device, DEV_TProxy proxy) {
    super();
    mQueue = new Vector<Hashtable<String, Object>>();
    mProperties = new Hashtable<String, Object>();
    mListeners = new EventListenerList();
    mDevice = device;
    mProxy = proxy;
  }

  public void addQueueListener(QueueListener listener) {
    mListeners.add(QueueListener.class, listener);
  }

  public void removeQueueListener(QueueListener listener) {
    mListeners.remove(QueueListener.class, listener);
  }

  public void addConnectionListener(ConnectionListener listener) {
    mListeners.add(ConnectionListener.class, listener);
  }

  public void removeConnectionListener(ConnectionListener listener) {
    mListeners.remove(ConnectionListener.class, listener);
  }

  public DEV_TDevice getDevice() {
    return mDevice;
  }

  public Vector<Hashtable<String, Object>> getQueue() {
    // Returns the live vector, not a copy; callers such as the list model read it again after each
    // CHANGED event.
    return mQueue;
  }

  public Hashtable<String, Object> getProperties() {
    return mProperties;
  }

  /**
   * Linear search comparing id with each entry's "ID" value: with entries whose ID values are "a"
   * and "b", indexOf("b") gives 1 and an unknown id gives -1. A null id throws
   * NullPointerException.
   */
  public int indexOf(String id) {
    Hashtable<String, Object> entry;
    for (int idx = 0; idx < mQueue.size(); idx++) {
      entry = mQueue.get(idx);
      if (id.equals(entry.get("ID"))) {
        return idx;
      }
    }
    return -1;
  }

  public void refresh(D_IQueueStateObserver observer) {
    SwingWorker<Hashtable<String, Object>, Void> retriever;
    try {
      retriever = new Retriever(observer);
      // Each call starts a new worker, so overlapping refreshes can finish in either order and the
      // last one to finish decides the stored data.
      retriever.execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void dispose() {

  }

  protected void fireQueueEvent(QueueEvent event) {
    Object[] listeners = mListeners.getListenerList();
    // EventListenerList stores class and listener in alternating slots, so the step is 2 and the
    // listener sits at idx+1. Walking backwards notifies the most recently added listener first.
    // An operation value outside the four constants reaches no listener.
    for (int idx = listeners.length - 2; idx >= 0; idx -= 2) {
      if (listeners[idx] == QueueListener.class) {
        switch (event.getOperation()) {
          case QueueEvent.ADDED :
            ((QueueListener)listeners[idx+1]).queueAdded(event);
            break;
          case QueueEvent.UPDATED :
            ((QueueListener)listeners[idx+1]).queueUpdated(event);
            break;
          case QueueEvent.REMOVED :
            ((QueueListener)listeners[idx+1]).queueRemoved(event);
            break;
          case QueueEvent.CHANGED :
            ((QueueListener)listeners[idx+1]).queueChanged(event);
            break;
        }
      }
    }
  }
  
  protected void fireConnectionEvent(ConnectionEvent event) {
    Object[] listeners = mListeners.getListenerList();
    for (int idx = listeners.length - 2; idx >= 0; idx -= 2) {
      if (listeners[idx] == ConnectionListener.class) {
        switch (event.getID()) {
          case ConnectionEvent.CONNECTION_LOST :
            ((ConnectionListener)listeners[idx+1]).connectionLost(event);
            break;
          case ConnectionEvent.CONNECTION_RESTORED :
            ((ConnectionListener)listeners[idx+1]).connectionRestored(event);
            break;
        }
      }
    }
  }
  
  /**
   * Gets the JDF Device properties
   * 
   * @return the JDF Device properties
   */
  private Hashtable<String, Object> retrieveProperties() throws Exception
  {
    // Waits on the proxy's result with get(); an exception here propagates out of doInBackground
    // and lands in the failure branch of done.
    Map<String, ?> devStatus = mProxy.getJDFDeviceStatusAsync(mDevice).get();
    // Hashtable rejects null keys and values, so a status map containing one makes this throw.
    return new Hashtable<String, Object>(devStatus);
  }

  /**
   * Gets the JDF Device queue
   * 
   * @return the devices queue
   */
  private Vector<Hashtable<String, Object>> retrieveQueue() throws Exception {
    List<Map<String, Object>> queue = mProxy.getJDFDeviceQueueAsync(mDevice).get();
    // Each entry becomes its own Hashtable object, separate from the map objects in the proxy's
    // result.
    Vector<Hashtable<String, Object>> newQueue = new Vector<Hashtable<String, Object>>(queue.size());
    for (Map<String, Object> hm : queue)  {
      newQueue.add(new Hashtable<String, Object>(hm));
    }
    return newQueue;
  }

  public interface QueueListener extends EventListener {

    void queueAdded(QueueEvent event);

    void queueUpdated(QueueEvent event);

    void queueRemoved(QueueEvent event);

    void queueChanged(QueueEvent event);

  }

  public class ConnectionEvent extends EventObject {
    
    public static final int CONNECTION_LOST = 0;
    
    public static final int CONNECTION_RESTORED = 1;
    
    private int mID;
    
    public ConnectionEvent(Object source, int id) {
      super(source);
      mID = id;
    }
    
    public int getID() {
      return mID;
    }
  }
  
  public interface ConnectionListener extends EventListener {
    
    void connectionLost(ConnectionEvent event);
    
    void connectionRestored(ConnectionEvent event);
  }

  public static class QueueEvent extends EventObject {

    public static final int ADDED = 0;
    public static final int UPDATED = 1;
    public static final int REMOVED = 2;
    public static final int CHANGED = 3;

    private int mOperation;

    private int mIndex;

    private Hashtable<String, Object> mQueue;

    private Hashtable<String, Object> mOldQueue;

    public QueueEvent(Object source, int operation) {
      // Index -1 and null entries mark an event that refers to the whole queue, as with the
      // CHANGED events fired by done.
      this(source, operation, -1, null);
    }

    public QueueEvent(Object source, int operation, int index, Hashtable<String, Object> queue) {
      this(source, operation, index, queue, null);
    }

    public QueueEvent(Object source, int operation, int index, Hashtable<String, Object> queue, Hashtable<String, Object> oldQueue) {
      super(source);
      mOperation = operation;
      mIndex = index;
      mQueue = queue;
      mOldQueue = oldQueue;
    }

    public int getOperation() {
      return mOperation;
    }

    public int getIndex() {
      return mIndex;
    }

    public Hashtable<String, Object> getQueueEntry() {
      return mQueue;
    }

    public Hashtable<String, Object> getOldQueueEntry() {
      return mOldQueue;
    }

  }

  private class Retriever extends SwingWorker<Hashtable<String, Object>, Void> {
    
    private D_IQueueStateObserver mObserver;
    
    public Retriever(D_IQueueStateObserver observer) {
      mObserver = observer;
      // Runs in the constructor, so the observer hears state 1 on the calling thread before the
      // worker is executed.
      mObserver.queueStateUpdate(D_TGENIDPQueueMonitor.this, mDevice, 1);
    }
    
    protected Hashtable<String, Object> doInBackground() throws Exception {
      Hashtable<String, Object> data = new Hashtable<String, Object>();

      data.put("properties", retrieveProperties());
      data.put("queue", retrieveQueue());

      return data;
    }

    protected void done() {
      try {
        // get() rethrows any failure from doInBackground wrapped in ExecutionException, which
        // sends control to the catch block before anything is stored.
        Hashtable<String, Object> data = this.get();

        Hashtable<String, Object> properties = (Hashtable<String, Object>) data.get("properties");
        Vector<Hashtable<String, Object>> queue = (Vector<Hashtable<String, Object>>) data.get("queue");

        // Store each retrieved property and fire a property change event for it
        Iterator<Map.Entry<String, Object>> iter = properties.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<String, Object> entry = iter.next();
          String name = entry.getKey();
          Object oldValue = mProperties.get(name);
          Object newValue = entry.getValue();
          mProperties.put(name, newValue);
          // firePropertyChange resolves to SwingWorker's own method, so it notifies listeners
          // registered on this worker.
          firePropertyChange(name, oldValue, newValue);
        }

        mQueue = queue;
        // CHANGED carries no index or entry, so listeners must read getQueue again to see the new
        // contents.
        fireQueueEvent(new QueueEvent(D_TGENIDPQueueMonitor.this, QueueEvent.CHANGED));
        mObserver.queueStateUpdate(D_TGENIDPQueueMonitor.this, mDevice, 0);

      } catch (Exception e) {
        e.printStackTrace();
        // On failure the properties keep their previous values but the queue is emptied, so views
        // show no entries.
        mQueue = new Vector<Hashtable<String, Object>>();
        fireQueueEvent(new QueueEvent(D_TGENIDPQueueMonitor.this, QueueEvent.CHANGED));
        mObserver.queueStateUpdate(D_TGENIDPQueueMonitor.this, mDevice, 2);
      }
    }
  }
}
