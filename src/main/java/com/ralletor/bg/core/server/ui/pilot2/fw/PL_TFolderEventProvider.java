/*
 * Receives file-change events from the event broker and replays them, in arrival order, as file
 * and folder listener notifications on the Swing event thread. getEventHandler registers a filter
 * on the inner Handler, which drops events lacking the FILEEVENT marker or an Operation and queues
 * the rest in the Dispatcher. The Dispatcher batches queued events and keeps at most one Worker
 * submitted to a one-thread daemon executor. The Worker drains batches and runs each dispatch
 * through invokeAndWait, so listeners see events one at a time.
 */
package com.ralletor.bg.core.server.ui.pilot2.fw;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFolderEventProvider;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

public class PL_TFolderEventProvider extends FS_TFolderEventProvider
{
  private Handler				iHandler;
  private NamedExecutor      iExecutor;
  
	public PL_TFolderEventProvider()
	{
		iHandler = new Handler();
		iExecutor = new NamedExecutor("FolderEvent-Dispatcher");
	}
  
	/**
	 * AddFilter is called on every call, not only the first, before the handler is returned.
	 */
	public PL_IHandler getEventHandler()
	{
		startListening();
		return iHandler;
	}
	
	private void startListening()
	{
		// One-entry table keyed by the same FILEEVENT marker that HandleEBEvent and dispatch check
		// for.
		Hashtable filter = new Hashtable<Object, Object>(1);
		filter.put("FILEEVENT", Boolean.TRUE);
		iHandler.AddFilter(filter);
	}
	
  private class Handler extends PL_IHandler
  {
  	private Dispatcher mDispatcher;
  	
    public Handler()
    {
      super(null);
      mDispatcher = new Dispatcher();
    }
    
    @Override
	public void HandleCEEvent(Hashtable<?, ?> event)
	{
	}
    
    /**
     * Runs on the delivering thread and only validates and queues; all listener work happens later
     * through the Dispatcher.
     */
    @Override
	public void HandleEBEvent(Hashtable<?, ?> event)
	{
		if (!event.containsKey("FILEEVENT"))
			return;

		String operation = (String) event.get("Operation");
		if (operation == null)
			return;

		mDispatcher.add(event);
	}
  }
  
  /**
   * mEvents doubles as the state flag: null means no Worker is pending, and non-null means one is
   * submitted or running and new events just join the list.
   */
  private class Dispatcher
  {
  	private List<Map<?,?>> mEvents;
  	
  	/**
  	 * Example: the first event creates the list and submits a Worker; a second event arriving
  	 * while that Worker runs is only appended and picked up by its next flush.
  	 */
  	public final synchronized void add(Map<?,?> aEvent)
  	{
  		if (mEvents != null)
  		{
  			mEvents.add(aEvent);
  		}
  		else
  		{
  			mEvents = new ArrayList<Map<?,?>>();
  			mEvents.add(aEvent);
  			execute();
  		}
  	}
  	
  	/**
  	 * Copies and clears under the lock, so the Worker iterates a private snapshot while add keeps
  	 * appending to mEvents.
  	 */
  	private final synchronized List<Map<?,?>> flush()
  	{
  		ArrayList<Map<?,?>> list = new ArrayList<Map<?,?>>(mEvents);
  		mEvents.clear();
  		return list;
  	}
  	
  	/**
  	 * Called from the Worker's finally block; events added after its last empty flush trigger a
  	 * new Worker, otherwise the null reset lets the next add start one.
  	 */
  	private final synchronized void done()
  	{
  		if (!mEvents.isEmpty())
  			execute();
  		else
  			mEvents = null;
  	}
  	
  	private void execute()
  	{
  		iExecutor.submit(new Worker());
  	}
  	
  	/**
  	 * Files and Folders map a parent BG_TURL to a Vector of child names; unknown operations fall
  	 * through and fire nothing.
  	 */
  	private void dispatch(Map<?,?> event)
  	{
		if (!event.containsKey("FILEEVENT"))
			return;

		String operation = (String) event.get("Operation");
		if (operation == null)
			return;

		Hashtable files   = (Hashtable) event.get("Files");
		Hashtable folders = (Hashtable) event.get("Folders");

		// New files are reported through fireFilesUpdated, the same call the UPDATED branch uses.
		if ("NEW".equals(operation))
		{
		  if (files != null)
		  {
		    Iterator entries = files.entrySet().iterator();
		    while (entries.hasNext())
		    {
		      Map.Entry entry = (Map.Entry) entries.next();
		      BG_TURL url = (BG_TURL) entry.getKey();
		      Vector list = (Vector) entry.getValue();
		      
		      fireFilesUpdated(url, list);
		    }
		  }
		  
		  if (folders != null)
		  {
		    Iterator entries = folders.entrySet().iterator();
		    while (entries.hasNext())
		    {
		      Map.Entry entry = (Map.Entry) entries.next();
		      BG_TURL url = (BG_TURL) entry.getKey();
		      Vector list = (Vector) entry.getValue();
		      // a "/truetype=" entry gives the type of the folder name that follows it
		      String truetype = null;
		      // Example: ["/truetype=X", "a", "b"] fires a with type X and b with null; a second
		      // "/truetype=" entry right after the first is treated as a folder name.
		      for (java.lang.String name : (Vector<java.lang.String>)list)
		      {
		        if (truetype == null && name.startsWith("/truetype="))
		        {
		          truetype = name.substring("/truetype=".length());
		        }
		        else
		        {
			        BG_TURL url2 = url.Child(name);
			        fireFolderAdded(url2, truetype);
			        truetype = null;
		        }
		      }
		    }
		  }
		}
		else if ("DELETED".equals(operation))
		{
		  if (files != null)
		  {
		    Iterator entries = files.entrySet().iterator();
		    while (entries.hasNext())
		    {
		      Map.Entry entry = (Map.Entry) entries.next();
		      BG_TURL url = (BG_TURL) entry.getKey();
		      Vector list = (Vector) entry.getValue();
		      fireFilesRemoved(url, list);
		    }
		  }

		  if (folders != null)
		  {
		    Iterator entries = folders.entrySet().iterator();
		    while (entries.hasNext())
		    {
		      Map.Entry entry = (Map.Entry) entries.next();
		      BG_TURL url = (BG_TURL) entry.getKey();
		      Vector list = (Vector) entry.getValue();
		      // Deleted folder names carry no "/truetype=" prefix handling; every entry becomes a
		      // child URL.
		      for (int i = 0; i < list.size(); i++)
		      {
		        BG_TURL url2 = url.Child((String) list.elementAt(i));
		        fireFolderRemoved(url2);
		      }
		    }
		  }
		}
		else if ("UPDATED".equals(operation))
		{
		  if (files != null)
		  {
		    Iterator entries = files.entrySet().iterator();
		    while (entries.hasNext())
		    {
		      Map.Entry entry = (Map.Entry) entries.next();
		      BG_TURL url = (BG_TURL) entry.getKey();
		      Vector list = (Vector) entry.getValue();
		      fireFilesUpdated(url, list);
		    }
		  }

		  if (folders != null)
		  {
		    Iterator entries = folders.entrySet().iterator();
		    while (entries.hasNext())
		    {
		      Map.Entry entry = (Map.Entry) entries.next();
		      BG_TURL url = (BG_TURL) entry.getKey();
		      Vector list = (Vector) entry.getValue();
		      String truetype = null;
		      for (java.lang.String name : (Vector<java.lang.String>)list)
		      {
		        if (truetype == null && name.startsWith("/truetype="))
		        {
		          truetype = name.substring("/truetype=".length());
		        }
		        else
		        {
			        BG_TURL url2 = url.Child(name);
			        fireFolderUpdated(url2, truetype);
			        truetype = null;
		        }
		      }
		    }
		  }
		}
		else if ("VIEWFILESCREATED".equals(operation))
		{
		  // Only Files is read for this operation; any Folders table is ignored.
		  if (files != null)
      {
        Iterator entries = files.entrySet().iterator();
        while (entries.hasNext())
        {
          Map.Entry entry = (Map.Entry) entries.next();
          BG_TURL url = (BG_TURL) entry.getKey();
          Vector list = (Vector) entry.getValue();
          fireViewFilesCreated(url, list);
        }
      }
		}
  	}
  	
  	private class Worker implements Runnable
  	{
  		@Override
			public void run()
  		{
  			try
  			{
		  		// Loops until a flush comes back empty, so events added during dispatch are
		  		// handled by the same Worker.
		  		while (true)
		  		{
		  			List<Map<?,?>> events = flush();
		  			if (events.isEmpty())
		  				break;

		  			for (final Map<?,?> event: events)
		  			{
		  				try
		  				{
		  					// invokeAndWait blocks until the listeners finish, so events are
		  					// delivered in order; a failure is printed and the loop moves on to
		  					// the next event.
		  					SwingUtilities.invokeAndWait(new Runnable(){
		  						public void run()
		  						{
		  							dispatch(event);
		  						}
								});
		  				}
		  				catch (Exception e)
		  				{
		  					e.printStackTrace();
		  				}
		  			}
		  		}
  			}
  			finally 
  			{
  				// Runs even if an Error escapes the loop, so the Dispatcher state is always
  				// updated.
  				done();
  			}
			}
  	}
  }
  
  private static class NamedExecutor extends ThreadPoolExecutor
  {
    public NamedExecutor(String aThreadName)
    {
      // Core size 0, maximum 1 and an unbounded queue give at most one thread; submissions wait in
      // the queue, and the thread ends after 60 seconds idle.
      super(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(aThreadName));
    }
    
    private static class NamedThreadFactory implements ThreadFactory
    {
      private String mName;
      
      public NamedThreadFactory(String aThreadName)
      {
        mName = aThreadName;
      }
      
      @Override
      public Thread newThread(Runnable aRunnable)
      {
        Thread thread =  new Thread(aRunnable, mName);
        // Daemon, so a pending dispatcher thread does not keep the JVM alive.
        thread.setDaemon(true);
        return thread;
      }
    }
  }
}
