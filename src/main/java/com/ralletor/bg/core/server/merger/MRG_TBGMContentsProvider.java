/*
 * Passes database change events on to remote monitor proxies, on a thread of its own. DBChanged
 * only wraps the event and puts it on a queue, so callers do not wait for delivery. run takes the
 * head of the queue over and over and pushes each event to every registered proxy, and it drops
 * any proxy whose call throws. Listeners are registered by host and port and stored under a
 * generated Integer id. When the queue reports that it is no longer active, run leaves its loop,
 * tells the remaining proxies that the server is gone and empties the table.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.ralletor.bg.core.server.utl.SimpleRequest;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This runnable runs in the BG merging server.
 * It takes the changes of the BGM db and notifies these to
 * the listeners
 *
 */
class MRG_TBGMContentsProvider implements Runnable, MRG_IDBEventListener
{
	/**
	 * Next id to hand out, shared by all instances; the first listener gets 1.
	 */
	private static int sNextId= 1;
	/**
	 * Maps each Integer id to its MRG_TMonitorProxy.
	 */
	private Hashtable iListeners= new Hashtable(10);
	private SimpleQueue iDBEventQueue=new SimpleQueue(20,5);
	MRG_TBGMContentsProvider()
	{
		// The queue is started here, so events can be queued before run begins to consume them.
		this.iDBEventQueue.StartWorking();
	}

	// external entry points

	Integer RegisterListener(String pHost, int pPort)
	{
		int lId= sNextId++;
		Integer lCorrectId= new Integer(lId);  
		try {
			MRG_TMonitorProxy lProxy= new MRG_TMonitorProxy(pHost,pPort);
			synchronized(iListeners){
				iListeners.put(lCorrectId,lProxy);
			}
			MRG_TDBG.TypeC(1,this,"RegisterListener done:"+lId+":host:"+pHost+":port:"+pPort);
		} catch (Exception e) {
			e.printStackTrace();
			// -1 tells the caller that registration failed; the id that was drawn is still used
			// up.
			lCorrectId= new Integer(-1); // indicate error!
		}
		return lCorrectId;
	}

	void UnRegisterListener(Integer pListener)
	{
		MRG_TDBG.TypeC(2,this,"UnRegisterListener:"+pListener);
		Object o= null;
		synchronized( iListeners )
		{
			o= iListeners.remove(pListener);
		}
		MRG_TDBG.TypeC(2,this,"UnRegisterlistener done"+(( o==null)?"unsuccessfully":"succesfully"));
	}

	synchronized void ShutDown()
	{
		MRG_TDBG.TypeC(2,this,"ShutDown notification accepted");
		
		iDBEventQueue.StopWorking();
	}

	boolean IsActive()
	{
		return iDBEventQueue.IsActive();
	}
	
	// internal stuff
	
	public void DBChanged(MRG_TDBEvent pEvent)
	{
		MRG_TDBG.TypeC(2,this,"DBChanged received");
		SimpleQueueEntry lEntry=new SimpleQueueEntry(new SimpleRequest(pEvent));
		iDBEventQueue.AddQueueEntry(lEntry);		
	}

	public void run()
	{
		MRG_TDBG.TypeC(2,this,"Start running");
		boolean lDoRun= true;
		while (lDoRun)
		{
			try
			{
				// A null entry is skipped and the loop simply asks again.
				SimpleQueueEntry lEntry=iDBEventQueue.GetHeadEntry();
				if(lEntry != null)
				{
					DoNotifyMonitors((MRG_TDBEvent)((SimpleRequest)lEntry.GetTaskDescription()).iCommand);
				}
			}
			catch(SimpleQueueNotActiveException e)
			{
				// The queue has stopped, so leave the loop and cancel the listeners below.
				lDoRun=false;
			}
			catch(ThreadDeath td)
			{
			   System.out.println("Threaddeath received");
			   td.printStackTrace();
			   lDoRun= false;
				// ThreadDeath is thrown again so the thread really ends; CancelListeners is then
				// not reached.
				throw td;
			}
			catch (Exception exc)
			{
				// Other failures are printed and the loop goes on with the next event.
				exc.printStackTrace();
			}
		}
		CancelListeners();
		MRG_TDBG.TypeC(2,this,"Stopped running");
	}

	void DoNotifyMonitors(MRG_TDBEvent pEvent)
	{
		if(pEvent == null)
		{
			return;
		}
			 
		MRG_TDBG.TypeC(2,this,"DoNotifyMonitors started:"+iListeners.size());

		if(MRG_TDBG.OnLevel(5))
		{
			try{
				new BG_THumanReadableOutputStream(System.out).WriteObject(pEvent);
			}catch(Exception e) {e.printStackTrace();}
		}

		Enumeration lElems= null;
		Vector lToBeCancelled= null;
		
		// Proxies that fail are gathered and removed after this loop, not while the keys are being
		// enumerated.
		for(lElems= iListeners.keys() ; lElems.hasMoreElements() ; ){
			Integer lListener= (Integer)lElems.nextElement();
			MRG_TMonitorProxy lProxy= (MRG_TMonitorProxy)iListeners.get(lListener);
			try {
				lProxy.DBChanged(pEvent);
			}catch(Exception e)
			{
				e.printStackTrace();

				// bypass error (failing listeners
				// are removed later on)
				if( lToBeCancelled == null )
				{
					lToBeCancelled= new Vector(iListeners.size());
				}
				lToBeCancelled.addElement(lListener);
			}
		}

		if( lToBeCancelled != null )
		{
			for(Enumeration e= lToBeCancelled.elements() ; e.hasMoreElements() ;)
			{
				// Removal goes through UnRegisterListener, so each dropped proxy is logged.
				UnRegisterListener((Integer)e.nextElement());
			}
		}
		MRG_TDBG.TypeC(2,this,"DoNotifyMonitors Done:"+iListeners.size());
	}
	
	void CancelListeners()
	// this method forces all listeners to detach themselfs
	// this is done when the server is being stopped for instance
	{
		MRG_TDBG.TypeC(2,this,"Start CancelListeners : "+this.iListeners.size());
		Enumeration e= iListeners.elements();
		while( e.hasMoreElements() )
		{
			MRG_TMonitorProxy lProxy= (MRG_TMonitorProxy)e.nextElement();
			try{
				// Each proxy is told on its own, so one failure does not stop the others.
				lProxy.WhenMergerServerDead();
			}catch(Exception exc)
			{
				exc.printStackTrace();
			}
		}		
		iListeners.clear();
		MRG_TDBG.TypeC(2,this,"Completed CancelListeners");
	}
}
