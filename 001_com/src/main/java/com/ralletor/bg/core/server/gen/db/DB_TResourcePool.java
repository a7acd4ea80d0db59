package com.ralletor.bg.core.server.gen.db;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Pools resources of type T: CheckOut hands out a free one or creates one, CheckIn returns it.
 * Free resources carry the time they were checked in, checked-out ones the time they were issued.
 * One daemon cleaner thread expires idle ones and trims the free ones down to the maximum; it is
 * started only when an expiration time or a maximum above 0 is set.
 */
public abstract class DB_TResourcePool<T>
{
	private static final String sDefaultName = "ResourceWatcher";
	
	private long				iExpirationTime;
	private int					iMaxSize;
	private Hashtable<T,Long>	iLocked, iUnLocked;
	private TCleanUpper			iCleanUpper;

	private boolean				iStopped;
	private int					iOccOutOfResources   = 0;
	private int					iOccResourceCreation = 0;
	private int					iOccResourceUsage	 = 0;

	private final String		iName;

	private static int sCnt = 1;
	/**
	 * The counter is raised before it is returned, so the first cleaner thread gets suffix 2.
	 */
	private static synchronized int Cnt()
	{
		sCnt++;
		return sCnt;
	}

	
	public DB_TResourcePool(long expirationTime, int maxSize, int initialCapacity)
	{
		this(	sDefaultName,
				expirationTime,
				maxSize,
				initialCapacity
				);
	}
	
	public DB_TResourcePool(String aName, long expirationTime, int maxSize, int initialCapacity)
	{
		iName = aName;
		iStopped = false;
		iExpirationTime = expirationTime;
		iMaxSize = maxSize;
		iLocked = new Hashtable<T, Long>(initialCapacity);
		iUnLocked = new Hashtable<T, Long>(initialCapacity);
	}

	public void SetExpirationTime(long aExpirationTime)
	{
		iExpirationTime = aExpirationTime;
		TriggerCleanUpper();
	}
	
	public void SetMaximum(int aNr)
	{
		iMaxSize = aNr;
		TriggerCleanUpper();
	}
	
	/**
	 * When maxSize greater than 0, its the maximum for resources( checked out + unused )
	 * @return the maximum number of resources( checked out + unused )
	 */
	public int GetMaxSize()
	{
		return iMaxSize;
	}


	public long GetExpirationTime()
	{
		return iExpirationTime;
	}
	
	// ---------- statistical info -----------
	
	public int GetNumberOfCheckedOut()
	{
		return iLocked.size();
	}
	
	public int GetNumberOfFree()
	{
		return iUnLocked.size();
	}
	
	int GetTimesOutOfResource()
	{
		return iOccOutOfResources;
	}
	
	int GetTimesResourceCreation()
	{
		return iOccResourceCreation;
	}
	
	/**
	 * get some info (in a human readable format) for debugging purpose
	 * @return the lines of debug info
	 */
	public Vector<String> GetDebugInfo()
	{
		Vector<String> info = new Vector<String>(8);
		info.addElement("Resource Expiration: " + this.GetExpirationTime());
		info.addElement("Resource Maximum: " + this.GetMaxSize());
		info.addElement("Resource    Used: " + this.GetNumberOfCheckedOut());
		info.addElement("Resource  UnUsed: " + this.GetNumberOfFree());
		info.addElement("Times Resource Created               : " + this.GetTimesResourceCreation());
		info.addElement("Times no Resource available from pool: " + this.GetTimesOutOfResource());
		info.addElement("Times Resource Used                  : " + iOccResourceUsage);
		return info;
	}
	

	// cleaning up
	
	/**
	 * shut down the resources
	 * 
	 * @param grace 
	 * 		  when true then wait until all checked out Resource are also freed
	 *        otherwise don't wait
	 */
	public synchronized void ShutDown(boolean grace)
	{
		// true maps to 0 (wait until every checked-out resource is back), false maps to -1 (don't
		// wait).
		this.ShutDown(grace ? 0 : -1);
	}
	
	/**
	 * shut down the resources
	 * 
	 * @param grace 
	 * 		  when > 0 then wait max. as many milliseconds
	 *        when = 0 then wait until all checked out Resource are also freed
	 *        otherwise don't wait
	 */
	public synchronized void ShutDown(long grace)
	{
		// Set first, so CheckOut returns null and CheckIn expires returned resources instead of
		// keeping them from here on.
		iStopped = true;
		FreeAllUnLocked();
		if		(iCleanUpper != null)
				iCleanUpper.Stop();
		if		(grace >= 0)
		{
				do {
					if (iLocked.size() <= 0) {
						// no use for waiting
						return;
					}
					// wait releases this monitor, so CheckIn can still run; its notifyAll ends
					// this wait.
					try { this.wait(grace); }
					catch (Throwable swallow) {}
					// With a positive grace there is one wait of at most that many ms. With 0 the
					// loop repeats until nothing is checked out.
					if   (grace > 0) {
						// waited the maximum time once
						break;
					}
				} while (true);
		}
	}
	
	protected Set<T> getCheckedOutResources()
	{
		return Collections.unmodifiableSet(iLocked.keySet());
	}
	
	protected Set<T> getFreeResources()
	{
		return Collections.unmodifiableSet(iUnLocked.keySet());
	}
	
	// ---------- abstracts -----------

	/**
	 * This method will be called to let the actual subclasses create resources
 	 * 
 	 * @return the resource when created ok else null
	 */
	public abstract T  CreateResource();
	
	/**
	 * This method will be called when a resource is requested from the pool
	 * to check validity of the resource to be issued.
 	 * 
	 * @param resource resource to be checked if it is ok to be issued
	 * @return true if resource is ok else false
	 */
	public abstract boolean ValidateResource(T resource);

	/**
	 * the given resource expired. Take actions like closing the resource.
	 * 
	 * @param resource the expired resource
	 */
	public abstract void ExpireResource(T resource);

	// ---------- final area -----------

	// try to reuse an available object form the pool
	public synchronized T CheckOut()
	{
        // All resources taken out in this call get the same issue time.
        long now = System.currentTimeMillis();
        T t = null;
        
        if   (iStopped)
        {
        	return null;
        }

        // search in the free ones
        if   (iUnLocked.size() > 0)
        {
        	Enumeration<T> e = iUnLocked.keys();
        	while (t == null && e.hasMoreElements())
        	{
        		// The candidate leaves the free table before validation. If ValidateResource fails
        		// it is expired and not offered again; if it throws, the candidate is in neither
        		// table.
        		t = e.nextElement();
        		
        		// let's check validity of the found candidate
        		// old objects might be thrown out
        		// exceptions will be passed on
				iUnLocked.remove(t);
        		if	(this.ValidateResource(t))
            	{
            		// it is ok to give the client this object to use
        			iLocked.put(t, new Long(now));
            	}
        		else
        		{
        			// throw it out
        			this.ExpireResource(t);
        			t = null;
        		}
        	}

        }
        
        // Creation goes ahead even when the maximum is reached; reaching it only raises the
        // out-of-resources count, and CheckMaxSize later trims the surplus among the free ones.
        if   (t == null)
        {
        	// create a new one
        	if   (this.NeedSizeChecking())
        	{
        		if   (iLocked.size() + iUnLocked.size() >= iMaxSize)
        		{
        			iOccOutOfResources++;
        		}
        	}
        	else
        	{
        		iOccOutOfResources++;
        	}
       		t = this.CreateResource();
       		iOccResourceCreation++;
           	if   (t != null)
            {
        		// it is ok to give the client this object to use
            	iLocked.put(t, new Long(now));
            }
        }
        
        if   (t != null)
        {
        	// the one that asked technically uses it now
        	iOccResourceUsage++;
        }
        
        // null when the pool is stopped or CreateResource returned null.
        return t;
	}

    /**
     * check in after use
     * 
     * @param t the resource to be checked in
     */
	public synchronized void CheckIn(T t)
	{
		if   (t == null)
		    return;
		
		iLocked.remove(t);
		// After a shutdown returned resources are expired, not pooled, and ShutDown(grace >= 0) is
		// woken to recheck the checked-out count.
		if   (iStopped)
		{
		    this.ExpireResource(t);
		    notifyAll();
		}
		else
		{
    		// The check-in time stored here is what expiration is measured from.
    		iUnLocked.put(t, new Long(System.currentTimeMillis()));
    		this.TriggerCleanUpper();
		}
	}
	
    /**
     * this resource is really not main stream
     * so instead of calling the normal CheckIn of the retrieved resource
     * this one should be used.
     * This resource will be chucked out of the pool
     */
	public synchronized void ThrowOut(T resource)
	{
		if (resource == null)
			return;
		
		// The resource is only dropped from both tables; ExpireResource is not called for it.
		iLocked.remove(resource);
		iUnLocked.remove(resource);
	}
	
	
	private boolean NeedExpChecking()
	{
		return iExpirationTime > 0;
	}

	private boolean NeedSizeChecking()
	{
		return iMaxSize > 0;
	}
	
	/** 
	 * do the checking for size and for expiration time
	 * @return the number of ms to the next check
	 * 	  	   if -1 returned then no next check is expected to be necessary
	 */
	private synchronized long RecallChecking()
	{
    	// -1 or 0 makes the cleaner wait without a timeout until it is triggered again.
    	long nextCheck = -1;
    	
    	if   (NeedExpChecking())
    	{
    		nextCheck = this.CheckExpirationTimes();
    	}
    	if   (NeedSizeChecking())
    	{
    		this.CheckMaxSize();
    	}
    	
    	return nextCheck;
	}
	
	/**
	 * checks the maximum size
	 * if more than maximum then the remainders will be thrown out
	 * 
	 * NOTE: this will ruin the "oldest will disappear"-strategy
	 */
	private synchronized void CheckMaxSize()
	{
		// Example: maximum 10, 4 checked out, 9 free gives 3 free ones to expire. Checked-out ones
		// are never touched, so with 12 checked out all free ones go and the count stays above the
		// maximum.
		int nbrToBeThrownOut = iLocked.size() + iUnLocked.size() - iMaxSize;
		if   (nbrToBeThrownOut > 0)
		{
			// the busy ones will be ignored and the non-busy will be freed
	    	while (nbrToBeThrownOut > 0 && iUnLocked.size() > 0)
	    	{
	    		// A fresh enumeration each pass, since entries are removed while enumerating.
	    		Enumeration<T> enume = iUnLocked.keys();
	        	while (nbrToBeThrownOut > 0 && enume.hasMoreElements()) 
	        	{
	            	T t = enume.nextElement();
	            	iUnLocked.remove(t);
	            	nbrToBeThrownOut--;
	            	this.ExpireResource(t);
	            	t = null;
	        	}
	    	}
		}
	}
	
	/**
	 * check for too old resources in the pool
	 * the too old ones will be freed
	 * @return the number of ms to the next check( 0 when nothing to check )
	 * 			- means: we have checked up to the moment when it returned
	 *         - there might be some to be checked after so many ms has gone
	 */
	@SuppressWarnings("unchecked")
	private synchronized long CheckExpirationTimes()
	{
		long nextCheck = Long.MAX_VALUE;
		long now = System.currentTimeMillis();
		
    	if   (iUnLocked.size() > 0)
    	{
    		Enumeration<T> enume = iUnLocked.keys();
    		int i = 0;
    		// The keys are copied first because CheckExpirationTime removes expired entries from
    		// the table being enumerated.
    		T[] keys = (T[]) new Object[iUnLocked.size()];
    		
    		// need to do this else can get concurrent exceptions
    		// also when created sized enumerated
    		while (enume.hasMoreElements())
    		{
    			keys[i++] = enume.nextElement();
    		}
    		for (i = 0; i < keys.length; i++)
    		{
    			long nextKeyCheck = CheckExpirationTime(keys[i], now);
    			// Expired entries return Long.MAX_VALUE and so never lower the next-check time.
    			if   (nextKeyCheck > 0 && nextKeyCheck < nextCheck)
    			{
    				nextCheck = nextKeyCheck;
    			}
    		}
    	}
    	
    	// No free resource left to watch: 0 tells the cleaner to wait until triggered.
    	if   (nextCheck == Long.MAX_VALUE)
    	    nextCheck = 0;
    	
    	return nextCheck;
	}
	
	/**
	 * check if this resource expired
	 * @param key the resource to check
	 * @param now the current time
	 * @return the time for the next check( when positive than we estimate
	 * 			that checking is not necessary during these ms. )
	 * 			Long.MAX_VALUE when the resource expired and was freed
	 */
	private synchronized long CheckExpirationTime(T key, long now)
	{
		// Idle time in ms. Example: expiration 60000, checked in 45000 ms ago gives a next check
		// in 15000 ms; 70000 ms ago expires it.
		long res = now - iUnLocked.get(key).longValue();
	    if   (res > iExpirationTime)
	    {
	    	res = Long.MAX_VALUE;
			iUnLocked.remove(key);
			this.ExpireResource(key);
	    }
	    else
	    {
	    	res = iExpirationTime - res;
	    }
	    return res;
	}

	/**
	 * end the complete resource area by freeing all objects in there
	 */
	public synchronized void FreeAllUnLocked()
	{
    	// Takes one key at a time from a new enumeration until the free table is empty.
    	while (iUnLocked.size() > 0)
    	{
    		Enumeration<T> enume = iUnLocked.keys();
        	if (enume.hasMoreElements()) 
        	{
            	T t = enume.nextElement();
            	iUnLocked.remove(t);
            	this.ExpireResource(t);
            	t = null;
        	}
    	}
	}

	private synchronized void TriggerCleanUpper()
	{
    	// Without an expiration time and a maximum no cleaner thread is made. The trigger wakes
    	// the cleaner so new settings or a new free resource are checked at once.
    	if   (NeedExpChecking() || NeedSizeChecking())
    	{
    		StartCleanUpper();
       		iCleanUpper.Trigger();
    	}
	}

	/**
	 * creates the cleaner the first time and (re)starts it
	 * @return true when the cleaner was created by this call
	 */
	private synchronized boolean StartCleanUpper()
	{
		boolean ok = false;
		// Only one TCleanUpper per pool; later calls just restart it.
		if   (iCleanUpper == null)
		{
			ok = true;
       		iCleanUpper = new TCleanUpper(iName);
		}
   		iCleanUpper.Start();
   		return ok;
	}
	
	private class TCleanUpper implements Runnable
	{
		private boolean iContinue = true;
		private Thread iThread;
		private String  iName;
		
		TCleanUpper(String aName)
		{
			iName = aName;
		}
		
		synchronized void Trigger()
		{
			this.notify();
		}
		synchronized void Stop()
		{
			iContinue = false;
			this.notify();
		}
		synchronized void Start()
		{
			iContinue = true;
			if (iThread == null)
			{
				// Example: name "Users" gives "ResourceWatcher-Users-2"; the default name gives
				// "ResourceWatcher-2".
				String name = (iName != null ? iName : sDefaultName);
				if   (!name.startsWith(sDefaultName))
					name = sDefaultName + "-" + name;
				name += "-" + Cnt();
				
				iThread = new Thread(this, name);
				iThread.setDaemon(true);
				iThread.start();
			}
		}
		public void run()
		{
			// The first wait uses the expiration time; later ones use what RecallChecking
			// computed.
			long timeout = iExpirationTime;
			while (iContinue)
			{
				synchronized(this)
				{
					// A timeout of 0 or less waits until Trigger or Stop calls notify.
					try { if (timeout <= 0) this.wait(); else this.wait(timeout); }
					catch (Throwable swallow) {}
				}
				timeout = RecallChecking();
			}
			// Cleared on exit so a later Start creates a new thread.
			iThread = null;
		}
	};
	

}
