/*
 * Runs scheduled history jobs on a single daemon thread. Any Observable this object is registered
 * with can push a task description; update queues it on a SimpleQueue, and run takes entries off
 * in order. Only the "RemOld" description does anything: it reads the cleanup settings from the
 * configuration server on iHost and, when cleanup is enabled, queues a DelRecs job on the
 * HIS_TWorker. That job covers tasks finished before a cutoff day. setHost and setWorker must be
 * called before such an entry is taken.
 */
package com.ralletor.bg.core.server.his.server;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

class HIS_TSheduledWorker
    implements Runnable, Observer
{
    private static Logger sLogger = Logger.getLogger(HIS_TSheduledWorker.class);

    static final String   sRemoveOld = "RemOld";      //remove old tasks from history



    private String                  iName;
    private String 			       iHost;

    private Thread                  iThread;
    private SimpleQueue             iQueue;
    private HIS_TWorker             iWorker;

    HIS_TSheduledWorker(String aName)
    {
        iName  = aName;
        iQueue = new SimpleQueue(50,10);
        // The queue is started here, so update can add entries before Start creates the thread.
        iQueue.StartWorking();

    }

    void		setHost(String aHost)
    {
    	iHost = aHost;
    }


    void          setWorker(HIS_TWorker aRW)
    {
        iWorker = aRW;
    }

    private void Submit(Observer aObserver, String aDescr)
    {
        // The observer argument is not used; only the description is queued.
        iQueue.AddQueueEntry(new SimpleQueueEntry(aDescr));
    }

    //------------------
    //Observer
    //------------------
    public void update(Observable o, Object arg)
    {
        Submit(null,(String)arg);
    }

    void Start()
    {
        if (iThread == null)
        {
            iThread = new Thread(this,iName);
            iThread.setDaemon(true);
            iThread.start();
        }
    }

    void Stop(long aTO)
    {
        Thread xT = iThread;
        if (xT != null)
        {
            // Stopping the queue makes run leave its loop. The join waits at most aTO
            // milliseconds, and any error from it is ignored.
            iQueue.StopWorking();
            try{xT.join(aTO);}catch(Throwable t){}
        }
    }

    public void run()
    {
        boolean        xContinue = true;
        // The loop ends when the queue is inactive or GetHeadEntry throws
        // SimpleQueueNotActiveException. Any other error is logged and the next entry is read.
        while(xContinue && iQueue.IsActive())
        {
        	SimpleQueueEntry xSQE = null;
        	try{
                xSQE = iQueue.GetHeadEntry();
        		if(xSQE!=null && sRemoveOld.equals(xSQE.GetTaskDescription()))
        		{
        			try{
                        RemoveOldTasks();
        			}
                    catch(Throwable t){
                        sLogger.error("Problem executing Remove old tasks task.",t);
                    }
        		}
        		xSQE = null;
        	}
        	catch(SimpleQueueNotActiveException e){
        		xContinue = false;
        	}
            catch(Throwable t){
                sLogger.error("Problem executing sheduled task.",t);
            }
        }

        sLogger.info("HIS_TSheduledWorker:stopped");
        // Cleared so that a later Start can create a new thread.
        iThread = null;
    }

    private void RemoveOldTasks()
    {
    	CFS_TProxy         xCFS = null;
    	Number xAfterMS       = null;
    	String xParent        = "Servers/HistoryServer/Properties/";
    	String xName1         = "his.task.autocleanup";
    	String xName2         = "his.task.expiredafter";

    	try{
    		xCFS = new CFS_TProxy(iHost);
    		//
    		// read the cleanup settings; the expiry is only used when autocleanup is "1"
    		//
    		String xName = xParent + xName1;
    		Object xResult = xCFS.Get(xName);
    		if("1".equals(xResult))
    		{
    			xName = xParent + xName2;
    			xResult = xCFS.Get(xName);
    			// The expiry may arrive as a Number or as a numeric String. A non-numeric String
    			// throws and is logged by the catch below. Any other result leaves xAfterMS null,
    			// so nothing is deleted.
    			if(xResult != null && xResult instanceof Number)
    			  xAfterMS = (Number)xResult;
    			else if(xResult != null && xResult instanceof String)
    			   xAfterMS = Integer.valueOf((String)xResult);
    		}
    	}
    	catch(Throwable t){
    		sLogger.error("Problem consulting CFS for " +xParent,t);
    	}
    	finally{
    		// The configuration connection is cancelled whether or not reading succeeded.
    		if(xCFS!=null) xCFS.CancelConnection();
    	}

    	//
    	// now construct the filters
    	//
    	if(xAfterMS != null)
    	{
    		Calendar xCal = Calendar.getInstance();
    		// xAfterMS is applied as a number of days. Example: a value of 30 moves the calendar
    		// back 30 days and sets it to 23:59:59, so every task finished before the end of that
    		// day is selected.
    		xCal.add(Calendar.DAY_OF_YEAR , -1 * xAfterMS.intValue());
            xCal.set(Calendar.HOUR_OF_DAY,23);
            xCal.set(Calendar.MINUTE,59);
            xCal.set(Calendar.SECOND,59);
    		//
    		// now build up the filters we need
    		//
    	    DB_TFilterSet xDFS = new DB_TFilterSet();
    		xDFS.Add(new DB_TFilter("Finished"," < ", xCal.getTime()));
    		// The DelRecs job gets no server and RPC pair, so no client is waiting on it.
    		iWorker.Submit("DelRecs",null,xDFS,null, null);
    		                 sLogger.info("RemoveOldTasks requested: "+xCal.getTime());

    	}
    }
}
