package com.dorviza.utl.concur;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Hashtable;

/**
 * A pool of resources of one kind (server proxies, script engines) shared by threads. A resource
 * is borrowed with borrowResource and must be given back with returnResource (in a finally
 * block). Resources are made on demand by createResource and kept for the next borrower.
 * <p>
 * At most <i>size</i> resources are out at a time, or <i>maxSize</i> when that is larger: a
 * borrower beyond that waits until one comes back. A maxSize of 0 or less means the size is the
 * limit.
 * </p>
 * <p>
 * close() closes the free resources that can be closed (AutoCloseable, e.g. server proxies), and
 * those given back later (a borrow after close makes a new resource, closed when it comes back).
 * </p>
 *
 * @param <T> the resource type
 */
public abstract class U_TResourcePool<T> implements Closeable
{
	/**
	 * A borrowed resource; give it back to the pool it came from.
	 */
	public static class TResourceWrapper
	{
		private final Object iResource;

		TResourceWrapper(Object aResource)
		{
			iResource = aResource;
		}

		/**
		 * @return the resource; null when it could not be made
		 */
		public Object getResource()
		{
			return iResource;
		}
	}

	private final String iName;
	private final int iSize;
	private final int iMaxSize;
	private final Deque<T> iFree = new ArrayDeque<T>();
	private int iBorrowed;
	private int iCreated;
	private int iBorrowCount;
	private int iWaitCount;
	private int iPeakBorrowed;
	private boolean iClosed;

	/**
	 * @param aName name of the pool (for debug information)
	 * @param aSize number of resources the pool expects to keep
	 * @param aMaxSize most resources out at a time; 0 or less for aSize
	 */
	public U_TResourcePool(String aName, int aSize, int aMaxSize)
	{
		iName = aName;
		iSize = Math.max(1, aSize);
		iMaxSize = Math.max(iSize, aMaxSize);
	}

	/**
	 * Makes a new resource.
	 *
	 * @return the resource, or null when none can be made
	 */
	public abstract T createResource();

	/**
	 * Hands out a free resource, or a new one; waits while the pool's limit is reached.
	 *
	 * @return the wrapped resource (its resource is null when none could be made)
	 */
	public TResourceWrapper borrowResource() throws InterruptedException
	{
		T resource;
		synchronized (this) {
			if (iBorrowed >= iMaxSize)
				iWaitCount++;
			while (iBorrowed >= iMaxSize)
				wait();
			iBorrowed++;
			iBorrowCount++;
			if (iBorrowed > iPeakBorrowed)
				iPeakBorrowed = iBorrowed;
			resource = iFree.pollFirst();
		}
		if (resource == null) {
			try {
				resource = createResource();
			}
			catch (RuntimeException e) {
				release(null);
				throw e;
			}
			if (resource != null) {
				synchronized (this) {
					iCreated++;
				}
			}
		}
		return new TResourceWrapper(resource);
	}

	/**
	 * Gives a borrowed resource back.
	 */
	public void returnResource(TResourceWrapper aWrapper)
	{
		if (aWrapper == null)
			return;
		@SuppressWarnings("unchecked")
		T resource = (T) aWrapper.getResource();
		release(resource);
	}

	private void release(T aResource)
	{
		boolean kept = false;
		synchronized (this) {
			if (aResource != null && !iClosed && iFree.size() < iMaxSize) {
				iFree.addFirst(aResource);
				kept = true;
			}
			iBorrowed--;
			notifyAll();
		}
		if (aResource != null && !kept)
			closeResource(aResource);
	}

	/**
	 * Closes the free resources; resources given back from now on are closed too.
	 * 
	 * @throws IOException the first problem met in closing a resource
	 */
	public void close() throws IOException
	{
		T[] free;
		synchronized (this) {
			iClosed = true;
			@SuppressWarnings("unchecked")
			T[] all = (T[]) iFree.toArray();
			free = all;
			iFree.clear();
		}
		IOException problem = null;
		for (T resource : free) {
			try {
				if (resource instanceof AutoCloseable)
					((AutoCloseable) resource).close();
			}
			catch (Exception e) {
				if (problem == null)
					problem = e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
		if (problem != null)
			throw problem;
	}

	private static void closeResource(Object aResource)
	{
		if (aResource instanceof AutoCloseable) {
			try {
				((AutoCloseable) aResource).close();
			}
			catch (Exception e) {
				// the resource is dropped anyway
			}
		}
	}

	public String getName()
	{
		return iName;
	}

	/**
	 * @return figures of the pool: Name, Size, MaxSize, Free, Borrowed, PeakBorrowed, Created,
	 *         Borrows, Waits
	 */
	public synchronized Hashtable<String, Object> getDebugInfo()
	{
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		if (iName != null)
			info.put("Name", iName);
		info.put("Size", iSize);
		info.put("MaxSize", iMaxSize);
		info.put("Free", iFree.size());
		info.put("Borrowed", iBorrowed);
		info.put("PeakBorrowed", iPeakBorrowed);
		info.put("Created", iCreated);
		info.put("Borrows", iBorrowCount);
		info.put("Waits", iWaitCount);
		return info;
	}
}
