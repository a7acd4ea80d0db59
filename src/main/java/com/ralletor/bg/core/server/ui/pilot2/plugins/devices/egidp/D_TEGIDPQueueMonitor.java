/*
 * Keeps a client-side snapshot of one device's status properties and job queue, and tells
 * listeners when that snapshot changes. A call to refresh starts a background Retriever that
 * fetches the status map and then the queue list through the proxy. Back on the Swing event
 * thread, it merges the properties into mProperties, replaces mQueue wholesale and fires a CHANGED
 * queue event. The observer passed to refresh is told state 1 when the fetch starts and state 0 or
 * 2 when it ends. Queue and connection listeners share one EventListenerList, keyed by listener
 * class.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.egidp;

import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IQueueStateObserver;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

public class D_TEGIDPQueueMonitor
{
  private DEV_TDevice mDevice;
  private DEV_TProxy mProxy;
  /**
   * Replaced with a new Vector on every refresh, never edited in place.
   */
  private Vector<Hashtable<String, Object>> mQueue = new Vector();
  private Hashtable<String, Object> mProperties = new Hashtable();
  private EventListenerList mListeners = new EventListenerList();
  
  public D_TEGIDPQueueMonitor(DEV_TDevice device, DEV_TProxy proxy)
  {
    this.mDevice = device;
    this.mProxy = proxy;
  }
  
  public void addQueueListener(D_TEGIDPQueueMonitor.QueueListener listener)
  {
    this.mListeners.add(D_TEGIDPQueueMonitor.QueueListener.class, listener);
  }
  
  public void removeQueueListener(D_TEGIDPQueueMonitor.QueueListener listener)
  {
    this.mListeners.remove(D_TEGIDPQueueMonitor.QueueListener.class, listener);
  }
  
  public void addConnectionListener(D_TEGIDPQueueMonitor.ConnectionListener listener)
  {
    this.mListeners.add(D_TEGIDPQueueMonitor.ConnectionListener.class, listener);
  }
  
  public void removeConnectionListener(D_TEGIDPQueueMonitor.ConnectionListener listener)
  {
    this.mListeners.remove(D_TEGIDPQueueMonitor.ConnectionListener.class, listener);
  }
  
  public DEV_TDevice getDevice()
  {
    return this.mDevice;
  }
  
  /**
   * Returns the live vector. A caller that keeps this reference after a later refresh still holds
   * the old snapshot, because refresh assigns a new vector instead of changing this one.
   */
  public Vector<Hashtable<String, Object>> getQueue()
  {
    return this.mQueue;
  }
  
  public Hashtable<String, Object> getProperties()
  {
    return this.mProperties;
  }
  
  /**
   * Linear scan that returns the first entry whose "ID" value equals jobId. For example, with IDs
   * [a, b, a], indexOf("a") returns 0. A null jobId throws NullPointerException as soon as the
   * queue has any entry.
   */
  public int indexOf(String jobId)
  {
    for (int i = 0; i < this.mQueue.size(); i++) {
      if (jobId.equals(((Hashtable)this.mQueue.get(i)).get("ID"))) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * The observer must not be null, because the Retriever constructor calls it on this thread
   * before execute. A NullPointerException from that call is caught and printed here, and no fetch
   * starts.
   */
  public void refresh(D_IQueueStateObserver observer)
  {
    try
    {
      new Retriever(observer).execute();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void dispose() {}
  
  protected void fireQueueEvent(D_TEGIDPQueueMonitor.QueueEvent event)
  {
    // getListenerList returns class/listener pairs as [class0, l0, class1, l1, ...]. Walking
    // backwards two at a time checks each class slot at i and casts the listener at i+1, so the
    // most recently added listener is notified first.
    Object[] listeners = this.mListeners.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == D_TEGIDPQueueMonitor.QueueListener.class) {
        // Operation codes 0 to 3 match QueueEvent.ADDED, UPDATED, REMOVED and CHANGED. Any other
        // code notifies no listener.
        switch (event.getOperation())
        {
        case 0: 
          ((D_TEGIDPQueueMonitor.QueueListener)listeners[(i + 1)]).queueAdded(event);
          break;
        case 1: 
          ((D_TEGIDPQueueMonitor.QueueListener)listeners[(i + 1)]).queueUpdated(event);
          break;
        case 2: 
          ((D_TEGIDPQueueMonitor.QueueListener)listeners[(i + 1)]).queueRemoved(event);
          break;
        case 3: 
          ((D_TEGIDPQueueMonitor.QueueListener)listeners[(i + 1)]).queueChanged(event);
        }
      }
    }
  }
  
  protected void fireConnectionEvent(D_TEGIDPQueueMonitor.ConnectionEvent event)
  {
    Object[] listeners = this.mListeners.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == D_TEGIDPQueueMonitor.ConnectionListener.class) {
        // Other IDs notify no one.
        switch (event.getID())
        {
        case D_TEGIDPQueueMonitor.ConnectionEvent.CONNECTION_LOST: 
          ((D_TEGIDPQueueMonitor.ConnectionListener)listeners[(i + 1)]).connectionLost(event);
          break;
        case D_TEGIDPQueueMonitor.ConnectionEvent.CONNECTION_RESTORED: 
          ((D_TEGIDPQueueMonitor.ConnectionListener)listeners[(i + 1)]).connectionRestored(event);

        }
      }
    }
  }
  
  private Hashtable<String, Object> retrieveProperties()
    throws Exception
  {
    // Blocks the calling thread until the asynchronous status request completes. It is only called
    // from doInBackground, so the Swing thread does not wait.
    Map hash = (Map)this.mProxy.getJDFDeviceStatusAsync(this.mDevice).get();
    // Copying into a Hashtable makes a null key or null value in the returned map throw
    // NullPointerException. That fails the whole refresh.
    return new Hashtable(hash);
  }
  
  private Vector<Hashtable<String, Object>> retrieveQueue()
    throws Exception
  {
    List list = (List)this.mProxy.getJDFDeviceQueueAsync(this.mDevice).get();
    Vector<Hashtable<String, Object>> queue = new Vector(list.size());
    // Each entry is copied into its own Hashtable, and the proxy's order is kept, so indexOf
    // positions follow the device's order.
    for (Map map : (List<Map<String, Object>>)list) {
      queue.add(new Hashtable(map));
    }
    return queue;
  }
  
  private class Retriever
    extends SwingWorker<Hashtable<String, Object>, Void>
  {
    private D_IQueueStateObserver mObserver;
    
    public Retriever(D_IQueueStateObserver observer)
    {
      this.mObserver = observer;
      // Runs in the constructor, on the thread that calls refresh, so the observer sees state 1
      // before any background work starts.
      this.mObserver.queueStateUpdate(D_TEGIDPQueueMonitor.this, D_TEGIDPQueueMonitor.this.mDevice, 1);
    }
    
    protected Hashtable<String, Object> doInBackground()
      throws Exception
    {
      // Properties are fetched before the queue, one after the other. If either fetch throws,
      // get() in done() throws ExecutionException and the failure branch runs.
      Hashtable<String, Object> result = new Hashtable();
      result.put("properties", D_TEGIDPQueueMonitor.this.retrieveProperties());
      result.put("queue", D_TEGIDPQueueMonitor.this.retrieveQueue());
      return result;
    }
    
    protected void done()
    {
      try
      {
        Hashtable<String, Object> result = (Hashtable)get();
        Hashtable<String, Object> properties = (Hashtable)result.get("properties");
        Vector<Hashtable<String, Object>> queue = (Vector)result.get("queue");
        // Merge, not replace: keys missing from the new result keep their earlier values. Old
        // {A:1, B:2} plus new {A:3} gives {A:3, B:2}.
        for (Map.Entry<String, Object> entry : properties.entrySet())
        {
          String key = entry.getKey();
          Object oldValue = D_TEGIDPQueueMonitor.this.mProperties.get(key);
          Object newValue = entry.getValue();
          D_TEGIDPQueueMonitor.this.mProperties.put(key, newValue);
          
          // This is SwingWorker's own firePropertyChange. It reaches listeners registered on this
          // worker, not the monitor's mListeners.
          firePropertyChange(key, oldValue, newValue);
        }
        // Assigned after the property merge and before the CHANGED event, so queue listeners read
        // the new vector through getQueue.
        D_TEGIDPQueueMonitor.this.mQueue = queue;
        D_TEGIDPQueueMonitor.this.fireQueueEvent(new D_TEGIDPQueueMonitor.QueueEvent(D_TEGIDPQueueMonitor.this, 3));
        
        this.mObserver.queueStateUpdate(D_TEGIDPQueueMonitor.this, D_TEGIDPQueueMonitor.this.mDevice, 0);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // On failure the queue is emptied while mProperties keeps its last values, and listeners
        // still get a CHANGED event so they can clear their views.
        D_TEGIDPQueueMonitor.this.mQueue = new Vector();
        D_TEGIDPQueueMonitor.this.fireQueueEvent(new D_TEGIDPQueueMonitor.QueueEvent(D_TEGIDPQueueMonitor.this, 3));
        
        this.mObserver.queueStateUpdate(D_TEGIDPQueueMonitor.this, D_TEGIDPQueueMonitor.this.mDevice, 2);
      }
    }
  }
  
  public class ConnectionEvent
    extends EventObject
  {
    public static final int CONNECTION_LOST = 0;
    public static final int CONNECTION_RESTORED = 1;
    private int mID;
    
    public ConnectionEvent(Object source, int id)
    {
      super(source);
      this.mID = id;
    }
    
    public int getID()
    {
      return this.mID;
    }
  }
  
  public static abstract interface ConnectionListener
    extends EventListener
  {
    public abstract void connectionLost(D_TEGIDPQueueMonitor.ConnectionEvent aEvent);
    
    public abstract void connectionRestored(D_TEGIDPQueueMonitor.ConnectionEvent aEvent);
  }
  
  public static abstract interface QueueListener
    extends EventListener
  {
    public abstract void queueAdded(D_TEGIDPQueueMonitor.QueueEvent aEvent);
    
    public abstract void queueUpdated(D_TEGIDPQueueMonitor.QueueEvent aEvent);
    
    public abstract void queueRemoved(D_TEGIDPQueueMonitor.QueueEvent aEvent);
    
    public abstract void queueChanged(D_TEGIDPQueueMonitor.QueueEvent aEvent);
  }
  
  public static class QueueEvent
    extends EventObject
  {
    public static final int ADDED = 0;
    public static final int UPDATED = 1;
    public static final int REMOVED = 2;
    public static final int CHANGED = 3;
    private int mOperation;
    private int mIndex;
    private Hashtable<String, Object> mQueue;
    private Hashtable<String, Object> mOldQueue;
    
    /**
     * Used for whole-queue notifications: the index is -1 and both entries are null.
     */
    public QueueEvent(Object source, int operation)
    {
      this(source, operation, -1, null);
    }
    
    public QueueEvent(Object source, int operation, int index, Hashtable<String, Object> entry)
    {
      this(source, operation, index, entry, null);
    }
    
    /**
     * entry is the affected queue row and oldEntry its earlier contents, if any. Both can be null.
     */
    public QueueEvent(Object source, int operation, int index, Hashtable<String, Object> entry, Hashtable<String, Object> oldEntry)
    {
      super(source);
      this.mOperation = operation;
      this.mIndex = index;
      this.mQueue = entry;
      this.mOldQueue = oldEntry;
    }
    
    public int getOperation()
    {
      return this.mOperation;
    }
    
    public int getIndex()
    {
      return this.mIndex;
    }
    
    public Hashtable<String, Object> getQueueEntry()
    {
      return this.mQueue;
    }
    
    public Hashtable<String, Object> getOldQueueEntry()
    {
      return this.mOldQueue;
    }
  }
}
