/*
 * Keeps a size-bounded map from string keys to BG_TFileInfo by delegating every map operation to a
 * Cache, and drops entries when the event broker reports file changes. The constructor subscribes
 * an inner handler to events flagged FILEEVENT and to connection changes, and BGFree unsubscribes
 * it from both. The handler rebuilds each changed file's key as the URL's toString2 form, a slash
 * and the file name, so an entry is invalidated only if the caller stored it under a key built the
 * same way. A restored connection clears the whole cache.
 */
package com.ralletor.bg.core.server.products.bs.ui;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.utl.Cache;
import com.ralletor.bg.core.server.utl.CacheListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class FileInfoCache implements BG_IFreeable
{
	private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener
	{
		@SuppressWarnings("unchecked")
		public void HandleEvent(Hashtable<?, ?> ioEv)
		{
			Object fileEvent = ioEv.get("FILEEVENT");

			// Boolean.TRUE.equals also rejects a missing or non-Boolean flag, so every other event
			// is ignored.
			if(!Boolean.TRUE.equals(fileEvent))
			{
				return;
			}

			// Files maps each BG_TURL to a Vector of file names under it; an event without it is
			// ignored.
			Hashtable files = (Hashtable)ioEv.get("Files");
			if(files == null)
			{
				return;
			}

			Iterator it = files.keySet().iterator();
			while(it.hasNext())
			{
				BG_TURL url = (BG_TURL)it.next();
				Vector<String> names = (Vector<String>)files.get(url);

				Iterator<String> nameIt = names.iterator();
				while(nameIt.hasNext())
				{
					String filename = nameIt.next();
					// Each name gets its own try, so a failure is logged and the remaining names
					// are still invalidated.
					try
					{
						// For example, a URL whose toString2 gives U and a file named f.txt yield
						// the key U/f.txt.
						String key = url.toString2() + "/" + filename;
						// remove returns non-null only when an entry was present, so only real
						// invalidations are logged.
						if(remove(key) != null)
						{
							if(ProductLog.isDebug())
							{
								ProductLog.debug("Invalidated FileInfoCache for " + key);
							}
						}
					}
					catch(Exception e)
					{
						ProductLog.error(e);
					}
				}
			}
		}

		public void connectionLost(EB_TConnectionEvent e) { }

		public void connectionRestored(EB_TConnectionEvent e)
		{
			// Changes that happened while disconnected cannot be matched to single keys, so every
			// entry is dropped.
			clear();
		}
	}


	private Cache<String, BG_TFileInfo> iCache;
	private EventBrokerHandler iInvalidator;

	
	public FileInfoCache(int inMaxSize)
	{
		iCache = new Cache<String, BG_TFileInfo>(inMaxSize);

		iInvalidator = new EventBrokerHandler();
		// Registration failures are only logged; the cache still works, but events then never
		// invalidate it.
		try
		{
			Hashtable<String, Boolean> filter = new Hashtable<String, Boolean>(1);
			filter.put("FILEEVENT", Boolean.TRUE);
			Finder.getEBListener().AddFilter(filter);
			Finder.getEBListener().AddEBListener(iInvalidator);
			Finder.getEBListener().addConnectionListener(iInvalidator);
		}
		catch(Exception e)
		{
			ProductLog.error(e);
		}
	}

	
	public void BGFree()
	{
		Finder.getEBListener().RemoveEBListener(iInvalidator);
		Finder.getEBListener().removeConnectionListener(iInvalidator);
	}


	public int Capacity()
	{
		return iCache.Capacity();
	}


	public void clear()
	{
		iCache.clear();
	}


	public Enumeration<BG_TFileInfo> elements()
	{
		return iCache.elements();
	}


    public boolean equals(Object inO)
    {
        return iCache.equals(inO);
    }


	public BG_TFileInfo get(String inKey)
	{
		return iCache.get(inKey);
	}


    public int hashCode()
    {
        return iCache.hashCode();
    }


	public boolean isEmpty()
	{
		return iCache.isEmpty();
	}


	public Enumeration<String> keys()
	{
		return iCache.keys();
	}


	public BG_TFileInfo put(String inKey, BG_TFileInfo inValue)
	{
		return iCache.put(inKey, inValue);
	}


	public BG_TFileInfo remove(String inKey)
	{
		return iCache.remove(inKey);
	}


	public CacheListener SetCacheListener(CacheListener inCacheListener)
	{
		return iCache.SetCacheListener(inCacheListener);
	}


	public int size()
	{
		return iCache.size();
	}
	

	public String toString()
	{
		return iCache.toString();
	}

}
