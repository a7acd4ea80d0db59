package com.ralletor.bg.core.server.templatenames.server;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.dorviza.jdf.srv.JDF_TProxy;

import java.util.Hashtable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A class to calculate the usage of smart names. The API for this class is similar to Future objects, but the
 * results, progress updates and exceptions are delivered through {@link #waitForUpdate()}; the get methods are not
 * supported.
 * 
 */
public class T_TUsageReporter implements RunnableFuture<Hashtable<String, Object>>
{

    private T_TUsageCrawler mUsageCrawler;
    /**
     * WAITING until run starts, RUNNING while crawling, RAN once a result or exception is stored,
     * CANCELLED after cancel(). isDone counts both RAN and CANCELLED as finished.
     */
    private static final int WAITING = -1, RUNNING = 0, RAN = 1, CANCELLED = 2;

    private int mState = -1;
    private Hashtable<String, Object> mUpdate;

    /**
     * The constructor for T_TUsageReporter. This object will be used to execute the getUsage request.
     * 
     * @param ticketProxy
     * @param configureProxy
     * @param jdfProxy
     * @param elemProxy
     */
    public T_TUsageReporter(final AT_TProxy ticketProxy, final CFS_TProxy configureProxy, final JDF_TProxy jdfProxy,
            final ELM_TProxy elemProxy)
    {
        // mUpdate is both the shared update map and the lock that every thread here synchronizes
        // and waits on.
        mUpdate = new Hashtable<String, Object>();
        mUsageCrawler = new T_TUsageCrawler();

        // Set all the proxies.
        mUsageCrawler.setTicketProxy(ticketProxy);
        mUsageCrawler.setConfigureProxy(configureProxy);
        mUsageCrawler.setJDFProxy(jdfProxy);
        mUsageCrawler.setElemProxy(elemProxy);
    }

    @Override
    public boolean cancel(final boolean mayInterruptIfRunning)
    {
        // Returns false once finished or already cancelled. mayInterruptIfRunning is ignored; the
        // crawler is told to stop instead.
        if (mState == RAN || mState == CANCELLED)
        {
            return false;
        }

        mUsageCrawler.cancel();
        mState = CANCELLED;
        return true;

    }

    @Override
    public Hashtable<String, Object> get() throws InterruptedException, ExecutionException
    {
        // Results are delivered only through waitForUpdate.
        throw new UnsupportedOperationException("get() is not implemented.");
    }

    @Override
    public Hashtable<String, Object> get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException
    {
        throw new UnsupportedOperationException("get(timout, unit) is not implemented.");
    }

    @Override
    public boolean isCancelled()
    {
        return mState == CANCELLED;
    }

    @Override
    public boolean isDone()
    {
        return mState == CANCELLED || mState == RAN;
    }

    @Override
    public void run()
    {
        try
        {
            // Cancelled before starting: the crawler is never called, and a CancellationException is
            // stored and notified so a waiting caller is released.
            if (isCancelled())
            {
                synchronized(mUpdate)
                {
                    mUpdate.put("exception", new CancellationException());
                    mUpdate.notify();
                }
                return;
            }

            mState = RUNNING;
            Hashtable<?, ?> result = mUsageCrawler.getSmartNameUsage(new Observer());
            synchronized(mUpdate)
            {
                // The result and RAN are set under the lock, so a caller woken by notify sees
                // both.
                mUpdate.put("result", result);
                mState = RAN;
                mUpdate.notify();
            }
            
        }
        catch (Throwable e)
        {
            // Any Throwable, Errors included, ends the run in RAN and is rethrown from
            // waitForUpdate.
            synchronized(mUpdate)
            {
                mUpdate.put("exception", e);
                mState = RAN;
                mUpdate.notify();
            }
        }
    }
    
    /**
     * The Observer implementation for the crawler that will give us updates about the crawl 
     * 
     */
    private class Observer implements T_TUsageCrawler.CrawlerObserver
    {

        /**
         * Only stage and progress reach the caller; the resource count is dropped.
         */
        @Override
        public void updateResourceCount(int count)
        {
            //not needed, of no interest
        }
        @Override
        public void updateResource(int number, String stage)
        {
            synchronized(mUpdate) {
                // Each stage or progress update replaces the previous value under the same key, so
                // a caller that reads late sees only the latest ones.
                mUpdate.put("stage", stage);
                mUpdate.notify();
            }
        }

        @Override
        public void updateProgress(int value)
        {
            synchronized(mUpdate) {
                mUpdate.put("progress", value);
                mUpdate.notify();
            }
        }
        
    }
    
    /**
     * Will put the calling thread in wait mode until an update is ready. <br>
     * An update can be one of these
     * <ul>
     * <li> the result
     * <li> an exception
     * <li> a stage update
     * <li> a progress update
     * </ul>
     * If an exception is encountered during the getUsage then this exception is thrown from the call to waitForUpdate(). <br>
     * @return a Hashtable with 1-n of the values <ul>
     * <li>result : the smart name usage value
     * <li>stage : the name of the current stage
     * <li>progress: a number indicating the progress 
     * </ul>
     */
    public Hashtable<String, Object> waitForUpdate() throws Exception
    {
        Hashtable<String, Object> cmp = new Hashtable<String, Object>();
        
        //is there anything already?
        synchronized (mUpdate)
        {
            // Updates stored since the previous call are returned at once without waiting.
            // Clearing the map means each update goes to exactly one caller.
            if (!mUpdate.isEmpty())
            {
                cmp.putAll(mUpdate);
                mUpdate.clear(); //we handled it, now clear
            }
        }
        
        if (cmp.isEmpty())
        {
            synchronized (mUpdate)
            {
                // wait() gives up the lock until notify() is called. Reading happens in a separate
                // block, so updates that arrive in between are merged into the same returned map.
                while (mUpdate.isEmpty())
                {
                    mUpdate.wait(); //wait until result c.q. update arrives.
                }
            }
            
            //we got something! 
            synchronized (mUpdate)
            {
                cmp.putAll(mUpdate);
                mUpdate.clear(); //we handled it, now clear
            }
            
        }
        
        // An exception outranks everything else in the batch: any result, stage or progress taken
        // with it is discarded. A Throwable that is not an Exception is wrapped, keeping its
        // message and using it as the cause.
        Throwable t = (Throwable) cmp.get("exception");
        if (t != null)
        {
            if(t instanceof Exception) {
                throw (Exception) t;
            } else {
                throw new Exception(t.getMessage(), t);
            }
        }
        return cmp;

    }

}
