/*
 * Gives the monitor a single access point to the task-manager host found by Finder. GetInstance
 * creates it on first call, and its constructor starts the sender on a low-priority thread.
 * DoAsyncRequest hands requests to that thread and returns at once. The query methods call their
 * own lazily created TM_TProxy on the caller's thread, separate from the sender's proxy.
 */
package com.ralletor.bg.core.server.monitor.application.srvengine;

import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;
import java.util.Vector;

public class TM_TServerConn
{
	private static TM_TServerConn sInstance;

	private String                          iHost;
	private TM_TProxy                       iProxy;
	private TM_TSender                      iSender;
	private Thread                          iSenderThread;
	
	/**
	 * Creates the instance on the first call, which also starts the sender thread. Later calls
	 * return the same object.
	 */
	public static TM_TServerConn GetInstance()throws Exception
	{
		if(sInstance==null)
			sInstance = new TM_TServerConn();
		return sInstance;
	}
	
	private TM_TServerConn() throws Exception
	{
		iHost = Finder.getHost();
		iSender = new TM_TSender(iHost);
		iSenderThread = new Thread(iSender, "SenderThread");
		// Minimum priority lets queued commands yield to other threads.
		iSenderThread.setPriority(Thread.MIN_PRIORITY);
		iSenderThread.start();
	}

	public void DoAsyncRequest(TM_TRequest aRequest)
	{
		// Returns before the request runs. Outcomes show up only as error dialogs from the sender.
		iSender.AddQueueEntry(aRequest);
	}

	public Vector<Object> GetMessages(String aTask, int aIdx, int aMax)throws Exception
	{
		// Each query method creates the shared proxy on first use, so the first query made decides
		// when it is built.
		if(iProxy==null)
			iProxy = new TM_TProxy(iHost);
		return iProxy.GetMessages(aTask,aIdx,aMax);
	}
	
	public Hashtable<String,Object> GetTaskInfo(String aTaskId)throws Exception
	{
		if(iProxy==null)
			iProxy = new TM_TProxy(iHost);
		return iProxy.GetTaskInfo(aTaskId);
	}
	
	public AT_TTicket GetTaskTicket(String aTaskId)throws Exception
	{
		if(iProxy==null)
			iProxy = new TM_TProxy(iHost);
		return iProxy.GetTaskTicket(aTaskId);
	}

	public String GetAnnotation(String aTaskId)throws Exception
	{
	   if(iProxy == null)
	     iProxy = new TM_TProxy(iHost);
	   return iProxy.GetAnnotation(aTaskId);
	}

	public int GetCount(DB_TFilterSet aFilter)throws Exception
	{
	   if(iProxy == null)
		 iProxy = new TM_TProxy(iHost);
	   return iProxy.QueryTasksCount(aFilter);
	}
	  
    public Object[][] QueryTasksWithinWFID(String aWFID)throws Exception
    {
       if(iProxy == null)
	     iProxy = new TM_TProxy(iHost);
       return iProxy.QueryTasksInChain(aWFID); 
    }
}
