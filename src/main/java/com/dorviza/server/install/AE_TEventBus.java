/*
 * Queues events submitted through FireEvent in a SimpleQueue and delivers them on one daemon
 * thread, which calls HandleEvent on each registered listener in turn. The thread is created
 * lazily on the first Submit. Stop clears the continue flag, wakes the queue and waits briefly for
 * the thread to drain the queue and exit. The listener list is guarded by its own monitor, and
 * iArr caches a snapshot array that add and remove discard, so delivery loops over the listeners
 * without holding the lock.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Allow consumers to register as AE_IEventListener.
 * Bus will fire events asynchroniously, one at at time.
 * 
 */
class AE_TEventBus
{
	private static Logger sLogger = Logger.getLogger(AE_TEventBus.class);
	
	private ArrayList iListeners = new ArrayList(10);
	/**
	 * Snapshot of iListeners used by DoIt; null means it must be rebuilt under the iListeners
	 * lock.
	 */
	private AE_IEventListener[] iArr;

	private TSender iSender;
	  

	AE_TEventBus()
	{
		super();

		iSender = new TSender("Installer-EventSender");
	}

	void Start()
	{
		iSender.Start();
	}
	
	
	void Stop()
	{
		iSender.Stop();
	}

	
	void addEventListener(AE_IEventListener pListener)
	{
		synchronized(iListeners)
		{
			iListeners.add(pListener);
			iArr = null;
		}
	}


	void removeEventListener(AE_IEventListener pListener)
	{
		synchronized(iListeners)
		{
			iListeners.remove(pListener);
			iArr = null; // will have to re-calculate array also
		}
	}


	void FireEvent(AE_TEvent pEvt)
	{
		// Returns at once; delivery happens later on the sender thread.
		iSender.Submit(pEvt);
	}

	/**
	 * Handle event's asynchronously, uses queue.
	 * Just one thread
	 *
	 */
	private class TSender implements Runnable
	{
		private String iName;
		private SimpleQueue iQueue;
		private Thread iThread = null;
		private boolean iContinue = true;

		
		private TSender(String pNam)
		{
			super();

			iName = pNam;
			int MaxSize = 40;
			int GracePer = 10;
			iQueue =	new SimpleQueue(MaxSize, GracePer);
			iQueue.StartWorking();
		}


		void Submit(AE_TEvent pEvt)
		{
			// Events submitted after Stop are dropped without notice until Start sets the flag
			// again.
			if(iContinue)
			{
				DoStart();
				iQueue.AddQueueEntry(new SimpleQueueEntry(pEvt));
			}
		}


		/**
		 * Only re-enables submission; the thread itself is created by the next Submit.
		 */
		void Start()
		{
			iContinue = true;
		}

		
		private void DoStart()
		{
			if(iThread == null)
			{
				iThread = new Thread(this, iName);
				iThread.setDaemon(true);
				iThread.start();
			}
		}

		
		void Stop()
		{
			// The thread is copied to a local because run sets iThread to null when it finishes.
			Thread byebye = iThread;
			iContinue = false;
			iQueue.StartWorking(); // stop waiting..
			if(byebye != null)
			{
				try
				{
					// Waits at most 600 ms; after that, a non-null iThread means run has not
					// finished and a warning is logged.
					byebye.join(600);
				}
				catch(Throwable ex)
				{
					sLogger.warn("Problem joining thread " + byebye.getName());
				}

				if(iThread != null)
					sLogger.warn("EventBus-sender still running.");
			}
			else
				sLogger.info("EventBus-sender thread already stopped.");
		}
		

		/**
		 * Possibly run this in Thread other than main thread...
		 */
		public void run()
		{
			sLogger.info("run: starting.");

			while(true)
			{
				try
				{
					// The loop ends only when stopping and the queue is empty, so events queued
					// before Stop are still delivered.
					if(!iContinue && iQueue.IsEmpty())
						break;

					SimpleQueueEntry e = null;
	
					e = iQueue.GetHeadEntry();
					if(e != null)
						DoIt((AE_TEvent) e.GetTaskDescription());
				}
				catch(SimpleQueueNotActiveException ex)
				{
					// TODO: ( set iContinue = false )
				}
				catch(Throwable ex)
				{
					sLogger.error("Problem while processing:", ex);
				}
			}
			
			// Clearing the reference lets a later Submit, after Start, create a fresh thread.
			iThread = null;

			sLogger.info("run: finished.");
		}

		void DoIt(AE_TEvent e)
		{
			// A local copy keeps a concurrent add or remove, which nulls iArr, from affecting this
			// delivery.
			AE_IEventListener[] Arr = iArr; // copy array reference so no one interferes.
			if(Arr == null)
			{
				synchronized(iListeners)
				{
					Arr = new AE_IEventListener[iListeners.size()];
					iListeners.toArray(Arr);
					iArr = Arr;
				}
			}
			
			//
			// in de aanroep naar HandleEvent, is iListeners niet gelockt.
			//
			for(int i = 0; i < Arr.length; i++)
			{
				try
				{
					// Each listener call has its own catch, so one failing listener does not stop
					// the others from getting the event.
					Arr[i].HandleEvent(e);
				}
				catch(Throwable ex)
				{
					sLogger.error("Problem processing event in "
												+ Arr[i].getClass().getName(), ex);
				}
			}
		}
	}
}
