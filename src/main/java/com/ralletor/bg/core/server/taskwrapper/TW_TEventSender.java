package com.ralletor.bg.core.server.taskwrapper;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;

import java.io.Closeable;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends queued event-information to the EventBroker. Events are stored in an
 * internal queue and broadcast from a separate daemon thread, so submitting
 * an event does not wait for the sending.
 */
class TW_TEventSender implements Runnable, Closeable
{
	/**
	 * Logger
	 */
	private static Logger sLogger = LoggerFactory.getLogger(TW_TEventSender.class);

	/**
	 * Queue entry operation to report deleted BG-resources.<p>
	 * The second element is an Object-array of lists of BG_TURLs; the first list
	 * holds the deleted folders, the other lists hold deleted files.
	 */
	static final String sOpRptDel = "RD";

	/**
	 * Queue entry operation to report a newly created folder.<p>
	 * The second element is the BG_TURL of the new folder.
	 */
	static final String sOpRptNewFold = "RNF";

	/**
	 * Queue entry operation to broadcast a ready-made event Hashtable.
	 */
	static final String sOpSendEv = "SE";

	/**
	 * Hostname to send the events to.
	 */
	private String 		iHost;

	private boolean		iContinue;

	/**
	 * Null while no sender thread runs; run resets it on exit, so a later Submit starts a new one.
	 */
	private Thread		iThread;

	private LinkedBlockingQueue<Object[]> iEventsToSendQueue;

	TW_TEventSender (String theHost)
	{
		super();
		iContinue=true;
		iHost=theHost;
		iEventsToSendQueue=new LinkedBlockingQueue<Object[]>();
	}

	/**
	 * The array's first element is one of the sOp constants, the second its payload; any other
	 * operation is dropped.
	 */
	void Submit (Object[] theDeletedOrNewEvent)
	{
		Start();
		iEventsToSendQueue.add(theDeletedOrNewEvent);
	}

	private void Start()
	{
		// Also re-arms the loop after close, so submitting again revives sending.
		iContinue=true;
		if (iThread==null)
		{
			synchronized (this)
			{
				// Checked again inside the lock so two concurrent submitters create only one
				// thread.
				if (iThread==null)
				{
					iThread=new Thread (this,"TW_TTask-EBSender");
					// Daemon thread, so events still queued never keep the JVM alive.
					iThread.setDaemon(true);
					iThread.start();
				}
			}
		}
	}

	/**
	 * @see java.io.Closeable#close()
	 */
	@Override
	public void close() throws IOException
	{
		iContinue=false;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		Object[] lSendEvent;
		Object   lOp;
		BG_TURL  lRepositoryURL;
		// One Hashtable is reused for every delete and new-folder event; both Fill methods clear
		// it first.
		Hashtable lEventHT=new Hashtable (5);
		EB_TSender lEB=null;

		while (iContinue)
		{
			try
			{
				// A timed poll instead of take lets the loop see close within about one second
				// even when nothing arrives.
				lSendEvent=iEventsToSendQueue.poll(1, TimeUnit.SECONDS);
				if (lSendEvent==null) 
					continue;
				// The EventBroker connection is opened on the first event and kept until the loop
				// ends.
				if (lEB==null)
					lEB=new EB_TSender (iHost);
				lOp=lSendEvent[0];
				if (sOpRptDel.equals (lOp))
				{
					if (FillDelEvent(lEventHT,(Object[])lSendEvent[1]))
						lEB.Broadcast(lEventHT);
				}
				else if (sOpRptNewFold.equals (lOp))
				{
					lRepositoryURL=(BG_TURL)lSendEvent[1];
					if (FillNewFoldEvent(lEventHT,lRepositoryURL))
						lEB.Broadcast(lEventHT);
				}
				else if (sOpSendEv.equals (lOp))
				{
					lEB.Broadcast((Hashtable)lSendEvent[1]);
				}
			}
			catch (Exception theException)
			{
				// A failure for one event is logged and the loop goes on with the next.
				sLogger.error ("",theException);
			}
		}
		iThread=null;
		if (lEB!=null)
			lEB.CancelConnection();
	}

	/**
	 * Fills the update-event based on the input event-data.
	 * <p>
	 * See {@link #sOpRptDel} for a description of the array of lists
	 * which is handled here.
	 * <p>
	 * Returns if the event has any data in it.
	 */
	private boolean FillDelEvent (Hashtable theEventHT, Object[] theDeletedOrNewEvent)
	{
		boolean lSent=false;
		int     lI;
		List<BG_TURL> lOneDelEvent;
		Iterator<BG_TURL> lDeletedIter;
		BG_TURL lBGRepoURL;
		BG_TURL lParent;
		Hashtable lHT;
		Vector<String> lV;

		theEventHT.clear();
		theEventHT.put("FILEEVENT",Boolean.TRUE);
		theEventHT.put("Operation","DELETED");
		for (lI=0; lI<theDeletedOrNewEvent.length; lI++)
		{
			lOneDelEvent=(List<BG_TURL>)theDeletedOrNewEvent[lI];
			if (lOneDelEvent!=null)
			{
				lHT=(lI>0 && theEventHT.get("Files")!=null) ? (Hashtable)theEventHT.get("Files") : new Hashtable (5);
				// Entries are grouped by parent URL, e.g. a/b and a/c give a mapped to the Vector
				// [b, c].
				lDeletedIter=lOneDelEvent.iterator();
				synchronized (lHT)
				{
					while (lDeletedIter.hasNext())
					{
						try
						{
							lBGRepoURL=lDeletedIter.next();
							lParent=lBGRepoURL.Parent();
							lV=(Vector<String>)lHT.get (lParent);
							if (lV==null)
							{
								// Sized for the case where every entry of the list shares this
								// parent.
								lV=new Vector<String>(lOneDelEvent.size()+1);
								lHT.put (lParent,lV);
							}
							lV.addElement(lBGRepoURL.FileName());
							// True once any entry was added, even if a later one fails.
							lSent=true;
						}
						catch (Exception theException)
						{
							// A bad entry is logged and skipped; the rest of the list is still
							// reported.
							sLogger.error ("",theException);
						}
					}
				}
				if (lI==0)
				{
					if (lHT.size()>0)
						theEventHT.put("Folders",lHT);
					else
						theEventHT.remove("Folders");
				}
				else
				{
					if (lHT.size()>0)
						theEventHT.put("Files",lHT);
					else
						theEventHT.remove("Files");
				}
			}
		}
		return lSent;
	}

	/**
	 * Fills the new-folder event for the given folder URL.
	 * <p>
	 * Returns if the event has any data in it.
	 */
	private boolean FillNewFoldEvent (Hashtable theEventHT, BG_TURL theRepositoryURL)
	{
		boolean lSent=false;
		Hashtable lHT;
		Vector<String> lV;


		theEventHT.clear();
		theEventHT.put("FILEEVENT",Boolean.TRUE);
		theEventHT.put("Operation","NEW");
		lHT=new Hashtable (2);
		lV=new Vector<String> (2);
		theEventHT.put("Folders",lHT);
		try
		{
			lV.addElement(theRepositoryURL.FileName());
			// Same layout as a delete event: parent URL mapped to a one-element Vector with the
			// folder name.
			lHT.put(theRepositoryURL.Parent(),lV);
			lSent=true;
		}
		catch (Exception theException)
		{
			sLogger.error ("",theException);
		}
		return lSent;
	}
}
