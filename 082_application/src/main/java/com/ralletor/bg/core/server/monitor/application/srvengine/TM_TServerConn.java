/*
 * Gives the whole process one shared access point to the task-manager server at the host that
 * Finder reports. Read queries run on the caller's thread through a proxy created on first use and
 * return their results directly. Changing requests go through DoAsyncRequest to a TM_TSender queue
 * served by its own low-priority thread. The sender keeps its own TM_TProxy, separate from the one
 * used here for reads.
 */
package com.ralletor.bg.core.server.monitor.application.srvengine;

import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;
import java.util.Vector;

/****************************************************************************
 * 
 * Class: TM_TServerConn
 * 
 * Description: Connection to the server.
 * 
 *  
 ****************************************************************************/
public class TM_TServerConn {

	private static TM_TServerConn sInstance = null;
    
    private String iHost;
 	private TM_TProxy iProxy;
    private TM_TSender iSender;
 	private Thread     iSenderThread;

	/**
	 * Lazy singleton without synchronization. The first successful call starts the sender thread,
	 * and if construction throws, sInstance stays null and a later call tries again.
	 */
	public static TM_TServerConn GetInstance() throws Exception {
		if (sInstance==null) sInstance = new TM_TServerConn();
		return sInstance;
	}

	private TM_TServerConn() throws Exception {
		iHost           = Finder.getHost();
		iSender         = new TM_TSender(iHost);
		iSenderThread   = new Thread(iSender,"SenderThread");
		iSenderThread.setPriority(Thread.MIN_PRIORITY);
		iSenderThread.start();
	}


	public void DoAsyncRequest(TM_TRequest T) {
		// Only queues the request: its outcome is never returned, and errors appear as dialogs
		// raised by the sender.
		iSender.AddQueueEntry(T);
	}

    public Vector GetMessages(String id,int max_msg,int max_error) throws Exception {
    	// Each query method builds the read proxy on first use. If that constructor throws, iProxy
    	// stays null and the next call retries.
    	if (iProxy==null) { 
    		iProxy = new TM_TProxy(iHost);
    	}
    	return iProxy.GetMessages(id,max_msg,max_error);
    }

    public Hashtable GetTaskInfo(String taskID) throws Exception {
    	if (iProxy==null) { 
    		iProxy = new TM_TProxy(iHost);
    	}
    	return iProxy.GetTaskInfo(taskID);
    }

    public AT_TTicket GetTaskTicket(String taskID) throws Exception {
    	if (iProxy==null) { 
    		iProxy = new TM_TProxy(iHost);
    	}
    	return iProxy.GetTaskTicket(taskID);
    }

    public String GetAnnotation(String taskID) throws Exception {
    	if (iProxy==null) { 
    		iProxy = new TM_TProxy(iHost);
    	}
    	return iProxy.GetAnnotation(taskID);
    }

    public int GetCount(DB_TFilterSet filterSet) throws Exception {
    	if (iProxy==null) { 
    		iProxy = new TM_TProxy(iHost);
    	}
    	return iProxy.QueryTasksCount(filterSet);
    }    
    
    public Object[][] QueryTasksWithinWFID(String taskID) throws Exception {
    	if (iProxy==null) { 
    		iProxy = new TM_TProxy(iHost);
    	}
    	return iProxy.QueryTasksInChain(taskID);
    }

}
