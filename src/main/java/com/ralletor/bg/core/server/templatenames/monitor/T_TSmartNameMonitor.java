/*
 * Keeps a per-scope cache of smart names, loaded lazily from the proxy and then kept current from
 * event broker messages. getSmartNames fills any unloaded scopes through initializeSmartNames and
 * retrieveSmartNames, then returns the cached lists. The inner handler applies create, delete,
 * update and attribute-update messages only to scopes already cached, and fires the matching event
 * to registered listeners. Cache reads and writes synchronize on mSmartNames. A restored broker
 * connection clears the cache so each scope is reloaded on its next request.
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.EventListenerList;

public class T_TSmartNameMonitor implements T_ISmartNameProvider {

	private T_TProxy mProxy;
	private BG_TEBListener mEventBroker;
	private EventBrokerHandler mEventBrokerHandler;
	private EventListenerList mListeners = new EventListenerList();
	/**
	 * Maps a scope to its names. A key holding an empty Vector means the scope was loaded and had
	 * no names, while an absent key means it has not been loaded. The table also serves as the
	 * lock for every compound cache step.
	 */
	private Hashtable<String, Vector<T_TSmartName>> mSmartNames;

	public T_TSmartNameMonitor(T_TProxy proxy, BG_TEBListener eventBroker) {
		mProxy = proxy;
		mEventBroker = eventBroker;
		mSmartNames = new Hashtable<String, Vector<T_TSmartName>>();
		// Register event broker handler for TSmartNames.
		if (mEventBroker != null) {
			try {
				Hashtable<String, String> filter = new Hashtable<String, String>();
				filter.put("Type", "SN");
				mEventBroker.AddFilter(filter);
				mEventBrokerHandler = new EventBrokerHandler(); 
				mEventBroker.AddEBListener(mEventBrokerHandler);
				mEventBroker.addConnectionListener(mEventBrokerHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The returned map holds the cached Vectors themselves, so later broker events change those
	 * lists in place. A scope whose load failed maps to null. Example: for scopes [A, B] with A
	 * cached, A's existing list and B's freshly loaded one are returned.
	 */
	public Map<String, List<T_TSmartName>> getSmartNames(List<String> scopes) {
		Map<String, List<T_TSmartName>> smartNamesInScopes;
		synchronized (mSmartNames) {
			initializeSmartNames(scopes);
			smartNamesInScopes = new HashMap<String, List<T_TSmartName>>(scopes.size());
			for (String scope : scopes) {
				smartNamesInScopes.put(scope, mSmartNames.get(scope));
			}
		}
		return smartNamesInScopes;
	}

	/**
	 * Clearing makes every scope count as unloaded, so the next getSmartNames call fetches it
	 * again; listeners get no events for this.
	 */
	public void refresh() {
		synchronized (mSmartNames) {
			mSmartNames.clear();
		}
	}

	public void addSmartNameListener(T_ISmartNameListener listener) {
		mListeners.add(T_ISmartNameListener.class, listener);
	}

	public void removeSmartNameListener(T_ISmartNameListener listener) {
		mListeners.remove(T_ISmartNameListener.class, listener);
	}

	/**
	 * The handler can be null here when registration failed in the constructor. Listeners and
	 * cached names remain, and later getSmartNames calls still reach the proxy for unloaded
	 * scopes.
	 */
	public void dispose() {
		if (mEventBroker != null) {
			if (mEventBrokerHandler != null) {
				mEventBroker.removeConnectionListener(mEventBrokerHandler);
				mEventBroker.RemoveEBListener(mEventBrokerHandler);
				mEventBrokerHandler = null;
			}
			mEventBroker = null;
		}
	}

	/**
	 * EventListenerList stores class and listener in alternating slots, so the loop steps by two
	 * from the end and notifies the most recently added listener first. An operation code other
	 * than the three constants reaches no listener. The handler calls this while holding the
	 * mSmartNames lock.
	 */
	protected void fireSmartNameEvent(T_TSmartNameEvent event) {
		Object[] listeners = mListeners.getListenerList();
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i] == T_ISmartNameListener.class) {
				switch (event.getOperation()) {
				case T_TSmartNameEvent.ADDED:
					((T_ISmartNameListener)listeners[i+1]).smartNameAdded(event);
					break;
				case T_TSmartNameEvent.UPDATED:
					((T_ISmartNameListener)listeners[i+1]).smartNameUpdated(event);
					break;
				case T_TSmartNameEvent.REMOVED:
					((T_ISmartNameListener)listeners[i+1]).smartNameRemoved(event);
					break;
				}
			}
		}
	}

	/**
	 * Runs under the mSmartNames lock taken by getSmartNames, so the check for unloaded scopes and
	 * the fill happen as one step. All missing scopes are fetched in a single proxy call.
	 */
	private void initializeSmartNames(List<String> scopes) {
		HashSet<String> scopesToRetrieve = new HashSet<String>(scopes);
		scopesToRetrieve.removeAll(mSmartNames.keySet());
		if (!scopesToRetrieve.isEmpty()) {
			try {
			    HashMap<String, Vector<T_TSmartName>> smartNamesInScopes = this.retrieveSmartNames(scopesToRetrieve);
			    mSmartNames.putAll(smartNamesInScopes);
			    // Scopes the proxy returned nothing for get an empty list, so they count as
			    // loaded, are not fetched again, and later create events for them are applied.
			    // Example: a request for {B, C} answered only for B stores C as empty.
			    HashSet<String> scopesWithoutNames = new HashSet<String>(scopesToRetrieve);
			    scopesWithoutNames.removeAll(smartNamesInScopes.keySet());
			    for (String scope : scopesWithoutNames) {
				    mSmartNames.put(scope, new Vector<T_TSmartName>());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The proxy answers with a raw Hashtable from scope name to a BG_TTree whose child keys are
	 * the smart name IDs. Each child subtree becomes that name's definition. Scopes missing from
	 * the answer are also missing from the result.
	 */
	private HashMap<String, Vector<T_TSmartName>> retrieveSmartNames(Set<String> scopesToRetrieve) throws Exception {
	    Vector<String> scopes = new Vector<String>(scopesToRetrieve);
	    Hashtable smartNamesInScopes = mProxy.getSmartNames(scopes);
	    HashMap<String, Vector<T_TSmartName>> result = new HashMap<String, Vector<T_TSmartName>>();
	    for (Object scopeObject : smartNamesInScopes.keySet()) {
	        String scope = (String)scopeObject;
	        BG_TTree scopeTree = (BG_TTree)smartNamesInScopes.get(scope);
	        String[] smartNameIDs = scopeTree.GetChildrenList();
	        Vector<T_TSmartName> smartNamesList = new Vector<T_TSmartName>(smartNameIDs.length); 
	        result.put(scope, smartNamesList);
	        for (String id : smartNameIDs) {
	            BG_TTree smartName = scopeTree.GetChild(id, 47);
	            smartNamesList.add(new T_TSmartName(id, scope, smartName));
	        }
	    }
		return result;
	}

	/**
	 * Broker callback that keeps the cache in step. Each message is matched on its Operation value
	 * and ignored when its scope is not loaded, or, except for creation, when the ID is not in
	 * that scope.
	 */
	@SuppressWarnings("unchecked")
	private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener {

		public void HandleEvent(Hashtable<?, ?> data) {
			if ("SN".equals(data.get("Type"))) {
				final String SNCREATE = "sncre";
				final String SNDELETE = "sndel";
				final String SNUPDATE = "snupd";
				final String SN_ATTRIBUTE_UPDATE = "snattrupd";
				Object operation = data.get("Operation");
				if (SNCREATE.equals(operation)) {
					// Create event, add the smart name to the local cache.
					String snID = (String)data.get("snid");
					String snScope = (String)data.get("snscope");
					BG_TTree definition = (BG_TTree)data.get("sndef");
					synchronized (mSmartNames) {
						Vector<T_TSmartName> scopeCache = mSmartNames.get(snScope);
						if (scopeCache != null) {
							// The ID check keeps a repeated create message from adding a duplicate
							// entry or firing a second ADDED event.
							if (indexOf(snID, scopeCache) == -1) {
								T_TSmartName smartName = new T_TSmartName(snID, snScope, definition);
								scopeCache.add(smartName);
								T_TSmartNameEvent event = new T_TSmartNameEvent(T_TSmartNameMonitor.this,
										T_TSmartNameEvent.ADDED, smartName);
								fireSmartNameEvent(event);
							}
						} 
					}
				} else if (SNDELETE.equals(operation)) {
					// Delete event, remove the smart name from the local cache.
					String snID = (String)data.get("snid");
					String snScope = (String)data.get("snscope");
					synchronized (mSmartNames) {
						Vector<T_TSmartName> scopeCache = mSmartNames.get(snScope);
						if (scopeCache != null) {
							int index = indexOf(snID, scopeCache);
							if (index >= 0) {
								T_TSmartName smartName = scopeCache.remove(index);
								T_TSmartNameEvent event = new T_TSmartNameEvent(T_TSmartNameMonitor.this,
										T_TSmartNameEvent.REMOVED, smartName);
								fireSmartNameEvent(event);
							}
						}
					}
				} else if (SNUPDATE.equals(operation)) {
					// Update event, replace the smart name in the local cache.
					String snID = (String)data.get("snid");
					String snScope = (String)data.get("snscope");
					BG_TTree definition = (BG_TTree)data.get("sndef");
					synchronized (mSmartNames) {
						Vector<T_TSmartName> scopeCache = mSmartNames.get(snScope);
						if (scopeCache != null) {
							int index = indexOf(snID, scopeCache);
							if (index >= 0) {
								// The entry is removed and the replacement appended, so an updated
								// name moves to the end of its scope list.
								T_TSmartName oldSmartName = scopeCache.remove(index);
								T_TSmartName smartName = new T_TSmartName(snID, snScope, definition);
								scopeCache.add(smartName);
								T_TSmartNameEvent event = new T_TSmartNameEvent(T_TSmartNameMonitor.this,
										T_TSmartNameEvent.UPDATED, smartName, oldSmartName);
								fireSmartNameEvent(event);
							}
						}
					}
				} else if (SN_ATTRIBUTE_UPDATE.equals(operation)) {
					// Attribute update event, apply the changed attributes to a copy of the cached definition.
					String snID = (String)data.get("snid");
					String snScope = (String)data.get("snscope");
					Hashtable<String, Object> changedAttrs = (Hashtable<String, Object>)data.get("snattr");
					synchronized (mSmartNames) {
						Vector<T_TSmartName> scopeCache = mSmartNames.get(snScope);
						if (scopeCache != null) {
							int index = indexOf(snID, scopeCache);
							if (index >= 0) {
								T_TSmartName oldSmartName = scopeCache.remove(index);
								// A fresh tree takes the old definition's structure and then gets
								// each changed attribute added under its key. The event can then
								// carry both the previous and the new name objects.
								BG_TTree newDefinition = new BG_TTree(0);
								BG_TTree.ImposeStructure(oldSmartName.getDefinition(), newDefinition);
								for (Map.Entry<String, Object> attr : changedAttrs.entrySet()) {
								    newDefinition.Add(attr.getKey(), new BG_TTree(attr.getValue()));
								}
								T_TSmartName smartName = new T_TSmartName(snID, snScope, newDefinition);
								scopeCache.add(smartName);
								T_TSmartNameEvent event = new T_TSmartNameEvent(T_TSmartNameMonitor.this,
										T_TSmartNameEvent.UPDATED, smartName, oldSmartName);
								fireSmartNameEvent(event);
							}
						}
					}
				}
			}
		}

		public void connectionLost(EB_TConnectionEvent e) {}

		/**
		 * Clears the whole cache so each scope is reloaded from the proxy on its next request.
		 * connectionLost does nothing, so the cached lists are still served while disconnected.
		 */
		public void connectionRestored(EB_TConnectionEvent e) {
			refresh();
		}

	}
	
	/**
	 * Linear search by ID that returns the position, or -1 when absent; callers use -1 to skip
	 * unknown names.
	 */
	private int indexOf(String snID, Vector<T_TSmartName> smartNames) {
		for (int i = 0; i < smartNames.size(); ++i) {
			if (smartNames.get(i).getID().equals(snID)) {
				return i;
			}
		}
		return -1;
	}

}
