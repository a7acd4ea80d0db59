/*
 * Keeps a client-side cache of smart names grouped by scope, loading each scope from the proxy
 * only when it is first asked for and then keeping it current from event-broker messages.
 * getSmartNames fills in any scope not yet cached, through initializeSmartNames and
 * retrieveSmartNames, and returns the cached vectors. The inner EventBrokerHandler applies create,
 * delete, full-update and attribute-update messages to those same vectors and notifies registered
 * listeners through fireSmartNameEvent. The mSmartNames table is the shared state, and both the
 * request path and the event path lock on it. When the broker connection is restored the cache is
 * emptied so the next request reloads it, and dispose detaches the handler from the broker.
 */
package com.ralletor.bg.core.server.templatenames.monitor;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.templatenames.T_ISmartNameProvider;
import com.ralletor.bg.core.server.templatenames.T_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TSmartName;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.EventListenerList;

public class T_TSmartNameMonitor
    implements T_ISmartNameProvider
{
    /**
     * Used only by retrieveSmartNames to fetch the trees of scopes that are not yet cached.
     */
    private T_TProxy mProxy;

    /**
     * May be null, in which case nothing is registered and the cache changes only by reloading
     * from the proxy.
     */
    private BG_TEBListener mEventBroker;

    /**
     * Stays null when there is no broker or when AddFilter throws, which is why dispose checks it
     * before unregistering.
     */
    private EventBrokerHandler mEventBrokerHandler;

    private EventListenerList mListeners;

    /**
     * Maps scope to its smart names. A key that is present means the scope has been loaded,
     * possibly as an empty vector. A missing key means the scope is loaded on demand. The table is
     * also the lock for every read and change of the cache.
     */
    private Hashtable<String,Vector<T_TSmartName>> mSmartNames;

    public T_TSmartNameMonitor(T_TProxy pProxy,
                               BG_TEBListener pEventBroker)
    {
        mListeners = new EventListenerList();

        mProxy = pProxy;
        mEventBroker = pEventBroker;
        mSmartNames = new Hashtable<String,Vector<T_TSmartName>>();
        if (mEventBroker != null)
        {
            try
            {
                // Asks the broker to pass on only events whose Type is "SN"; HandleEvent checks
                // the type again.
                Hashtable lEventFilter = new Hashtable();
                lEventFilter.put("Type", "SN");
                mEventBroker.AddFilter(lEventFilter);
                
                mEventBrokerHandler = new EventBrokerHandler();
                mEventBroker.AddEBListener(mEventBrokerHandler);
                mEventBroker.addConnectionListener(mEventBrokerHandler);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    
    /**
     * retrieve the smartnames per scope; when a scope is not available, it is initiliazed directly
     */
    public Map<String, List<T_TSmartName>> getSmartNames(List<String> pScopes)
    {
        synchronized (mSmartNames)
        {
            // Loading runs under the same lock as the event handler, so a create or delete event
            // cannot be applied halfway through a load.
            initializeSmartNames(pScopes);

            HashMap<String, List<T_TSmartName>> lResult =
                new HashMap<String, List<T_TSmartName>>(pScopes.size());
            for (String lScope : pScopes)
            {
                // The cached vectors are put in the result as they are, not copied, so later
                // events change the lists the caller already holds. A scope whose load threw maps
                // to null. For example, with scopes ["A","B"], A cached and B absent on the
                // server, B maps to an empty vector.
                lResult.put(lScope, mSmartNames.get(lScope));
            }
            return lResult;
        }
    }

    
    /**
     * Called from connectionRestored, so that changes made while the connection was down are
     * picked up from the proxy on the next read.
     */
    public void refresh()
    {
        synchronized (mSmartNames)
        {
            // Emptying the table makes every scope reload on its next getSmartNames call. The
            // table itself is kept, as it is the lock. Listeners are not told about the reset.
            mSmartNames.clear();
        }
    }
    

    
    /**
     * Listeners are called from HandleEvent while the mSmartNames lock is held, so they run one at
     * a time relative to cache reads and changes.
     */
    public void addSmartNameListener(T_ISmartNameListener pListener)
    {
        mListeners.add(T_ISmartNameListener.class, pListener);
    }
    

    
    public void removeSmartNameListener(T_ISmartNameListener pListener)
    {
        mListeners.remove(T_ISmartNameListener.class, pListener);
    }

    
    /**
     * Removes the connection listener and then the event listener. After this the cache still
     * answers getSmartNames through the proxy, but events no longer update it.
     */
    public void dispose()
    {
        if (mEventBroker != null)
        {
            if (mEventBrokerHandler != null)
            {
                mEventBroker.removeConnectionListener(mEventBrokerHandler);
                mEventBroker.RemoveEBListener(mEventBrokerHandler);
                mEventBrokerHandler = null;
            }
            mEventBroker = null;
        }
    }

    
    /**
     * Listeners are walked from the end of the pair array, so they are notified in reverse order
     * of registration.
     */
    protected void fireSmartNameEvent(T_TSmartNameEvent pEvent)
    {
        Object[] lListeners = mListeners.getListenerList();
        // Each listener occupies two elements - the first is the listener
        // class and the second is the listener instance
        for (int i = lListeners.length - 2; i >= 0; i -= 2)
        {
            if (lListeners[i] == T_ISmartNameListener.class)
            {
                // Operation 0 means added, 1 updated and 2 removed, matching the values passed by
                // EventBrokerHandler. Any other value notifies no one.
                switch (pEvent.getOperation())
                {
                    case 0:
                        ((T_ISmartNameListener) lListeners[i + 1]).smartNameAdded(pEvent);
                        break;
                    case 1:
                        ((T_ISmartNameListener) lListeners[i + 1]).smartNameUpdated(pEvent);
                        break;
                    case 2:
                        ((T_ISmartNameListener) lListeners[i + 1]).smartNameRemoved(pEvent);
                        break;
                }
            }
        }
    }
    

    
    /**
     * The caller must hold the mSmartNames lock. Example: for scopes [A,B,C] with A cached, only
     * {B,C} is requested. If the proxy returns only B, then C is stored as an empty vector and is
     * not asked for again until refresh. If the fetch throws, nothing is stored, so the same
     * scopes are tried again on the next call.
     */
    private void initializeSmartNames(List<String> pScopes)
    {
        // verify which smartnames are not yet loaded
        HashSet<String> lScopesToLoad = new HashSet<String>(pScopes);
        // Set difference: what remains are the requested scopes with no key in the cache.
        lScopesToLoad.removeAll(mSmartNames.keySet());
        if (!lScopesToLoad.isEmpty())
        {
            try
            {
                HashMap<String,Vector<T_TSmartName>> lSmartNames = retrieveSmartNames(lScopesToLoad);
                mSmartNames.putAll(lSmartNames);
                
                // when a smartname scope was not retrieved it does not exist (yet)
                HashSet<String> lUnknownScopes = new HashSet<String>(lScopesToLoad);
                lUnknownScopes.removeAll(lSmartNames.keySet());
                for (String lUnknownScope : lUnknownScopes)
                {
                    mSmartNames.put(lUnknownScope,
                                    new Vector<T_TSmartName>());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    

    
    /**
     * retrieve the smartnames from the server
     */
    private HashMap<String,Vector<T_TSmartName>> retrieveSmartNames(Set<String> pScopes)
        throws Exception
    {
        Vector lScopes = new Vector(pScopes);
        Hashtable lSmartNames = mProxy.getSmartNames(lScopes);
            
        HashMap<String, Vector<T_TSmartName>> lResult = new HashMap<String, Vector<T_TSmartName>>();
        // Each key returned by the proxy is a scope, and its value is a tree whose children are
        // that scope's smart names.
        for (String lScope : (Set<String>)lSmartNames.keySet())
        {
            BG_TTree lTree = (BG_TTree)lSmartNames.get(lScope);
            String[] lNames = lTree.GetChildrenList();
            Vector<T_TSmartName> lSmartNamePerScope = new Vector<T_TSmartName>(lNames.length);
            lResult.put(lScope, lSmartNamePerScope);
            for (String lName : lNames)
            {
                // Each child becomes one T_TSmartName carrying its name, its scope and the child
                // tree as its definition, in the order GetChildrenList gives.
                BG_TTree lDefinition = lTree.GetChild(lName, 47);
                lSmartNamePerScope.add(new T_TSmartName(lName, lScope, lDefinition));
            }
        }
        
        return lResult;
    }
    

    /**
     * return the index of the smartname with the given name
     */
    private int indexOf(String pName,
                        Vector<T_TSmartName> pSmartNames)
    {
        // Linear scan by ID that returns the first match, or -1 when none matches. Every stored ID
        // must be non-null, since equals is called on it.
        for (int lIndex = 0; lIndex < pSmartNames.size(); lIndex++)
        {
            if (pSmartNames.get(lIndex).getID().equals(pName))
            {
                return lIndex;
            }
        }
        return -1;
    }

    
    /**
     * One instance serves both as the event handler and as the connection listener, so both kinds
     * of callback reach the same cache.
     */
    private class EventBrokerHandler
        implements EB_IHandler,
                   EB_IConnectionListener
    {
        public void HandleEvent(Hashtable<?, ?> pEvent)
        {
            if ("SN".equals(pEvent.get("Type")))
            {
                Object lOperation = pEvent.get("Operation");
                // A create is applied only when its scope is already cached. An uncached scope
                // gets its full contents from the proxy when it is first requested.
                if ("sncre".equals(lOperation))
                {
                    String lSmartNameID = (String)pEvent.get("snid");
                    String lSmartNameScope = (String)pEvent.get("snscope");
                    BG_TTree lSmartNameDefinition = (BG_TTree)pEvent.get("sndef");
                    
                    synchronized (mSmartNames)
                    {
                        Vector<T_TSmartName> lSmartNames = mSmartNames.get(lSmartNameScope);
                        // A create for an ID already in the scope is ignored and fires no event.
                        if ((lSmartNames != null) &&
                            (indexOf(lSmartNameID, lSmartNames) == -1))
                        {
                            T_TSmartName lSmartName = new T_TSmartName(lSmartNameID,
                                                                       lSmartNameScope,
                                                                       lSmartNameDefinition);
                            lSmartNames.add(lSmartName);
                        
                            // fire event
                            T_TSmartNameEvent lEvent =
                                new T_TSmartNameEvent(T_TSmartNameMonitor.this,
                                                      0,
                                                      lSmartName);
                            fireSmartNameEvent(lEvent);
                        }
                    }
                }
                else if ("sndel".equals(lOperation))
                {
                    String lSmartNameID = (String)pEvent.get("snid");
                    String lSmartNameScope = (String)pEvent.get("snscope");
                    
                    synchronized (mSmartNames)
                    {
                        Vector<T_TSmartName> lSmartNames = mSmartNames.get(lSmartNameScope);
                        if (lSmartNames != null)
                        {
                            int lIndex = indexOf(lSmartNameID, lSmartNames);
                            if (lIndex >= 0)
                            {
                                // The removed object is the one carried by the event with
                                // operation 2.
                                T_TSmartName lSmartName = lSmartNames.remove(lIndex);
                                // fire event
                                T_TSmartNameEvent lEvent =
                                    new T_TSmartNameEvent(T_TSmartNameMonitor.this,
                                                          2,
                                                          lSmartName);
                                fireSmartNameEvent(lEvent);
                            }
                        }
                    }
                }
                else if ("snupd".equals(lOperation))
                {
                    // the complete definition of the smartname is returned
                    String lSmartNameID = (String)pEvent.get("snid");
                    String lSmartNameScope = (String)pEvent.get("snscope");
                    BG_TTree lSmartNameDefinition = (BG_TTree)pEvent.get("sndef");
                    
                    synchronized (mSmartNames)
                    {
                        Vector<T_TSmartName> lSmartNames = mSmartNames.get(lSmartNameScope);
                        if (lSmartNames != null)
                        {
                            int lIndex = indexOf(lSmartNameID, lSmartNames);
                            if (lIndex >= 0)
                            {
                                // The old entry is removed and the new one is appended, so an
                                // updated name moves to the end of its scope's vector. The event
                                // carries both the new and the old object.
                                T_TSmartName lOldSmartName = lSmartNames.remove(lIndex);
                                T_TSmartName lNewSmartName = new T_TSmartName(lSmartNameID,
                                                                              lSmartNameScope,
                                                                              lSmartNameDefinition);
                                lSmartNames.add(lNewSmartName);

                                // fire event
                                T_TSmartNameEvent lEvent =
                                    new T_TSmartNameEvent(T_TSmartNameMonitor.this,
                                                          1,
                                                          lNewSmartName,
                                                          lOldSmartName);
                                fireSmartNameEvent(lEvent);
                            }
                        }
                    }
                }
                else if ("snattrupd".equals(lOperation))
                {
                    // only the changed attributes are returned; the other attributes have to be copied
                    String lSmartNameID = (String)pEvent.get("snid");
                    String lSmartNameScope = (String)pEvent.get("snscope");
                    Hashtable lSmartNameAttributes = (Hashtable)pEvent.get("snattr");
                    
                    synchronized (mSmartNames)
                    {
                        Vector<T_TSmartName> lSmartNames = mSmartNames.get(lSmartNameScope);
                        if (lSmartNames != null)
                        {
                            int lIndex = indexOf(lSmartNameID, lSmartNames);
                            if (lIndex >= 0)
                            {
                                T_TSmartName lOldSmartName = lSmartNames.remove(lIndex);
                                
                                // A fresh tree is seeded from the old definition with
                                // ImposeStructure. Each pair from snattr is then added as a child,
                                // keyed by attribute name, that wraps the value.
                                BG_TTree lSmartNameDefinition = new BG_TTree(0);
                                BG_TTree.ImposeStructure(lOldSmartName.getDefinition(), lSmartNameDefinition);
                                for (Iterator<Map.Entry> i = lSmartNameAttributes.entrySet().iterator() ; i.hasNext() ;)
                                {
                                    Map.Entry lEntry = i.next();
                                    
                                    lSmartNameDefinition.Add((String)lEntry.getKey(),
                                                             new BG_TTree(lEntry.getValue()));
                                }
                                
                                T_TSmartName lNewSmartName = new T_TSmartName(lSmartNameID,
                                                                              lSmartNameScope,
                                                                              lSmartNameDefinition);
                                lSmartNames.add(lNewSmartName);

                                // fire event
                                T_TSmartNameEvent lEvent =
                                    new T_TSmartNameEvent(T_TSmartNameMonitor.this,
                                                          1,
                                                          lNewSmartName,
                                                          lOldSmartName);
                                fireSmartNameEvent(lEvent);
                            }
                        }
                    }
                }
            }
        }

        public void connectionLost(EB_TConnectionEvent pEvent)
        {
            // nothing to do
        }

        /**
         * Emptying the cache here makes every scope reload from the proxy on its next request.
         */
        public void connectionRestored(EB_TConnectionEvent pEvent)
        {
            refresh();
        }
    }
    
    
}
