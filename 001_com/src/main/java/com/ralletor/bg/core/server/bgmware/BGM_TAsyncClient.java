package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

public class BGM_TAsyncClient {

    private static BG_TUInt32 sNxt = new BG_TUInt32(10L);
    // use thread factory => daemon thread => permit vm to exit when no real / non daemon
    // threads left
    private static ScheduledThreadPoolExecutor sTimeoutService;

    static final String sMethCancelARPC = "CancelARPC";
    static final String sAsyncRPCId = "AsyncRPCId";
    static final String sAsyncResponse = "AsyncResponse";
    static final String sAsyncTotalTime = "ATT";
    static final String sAsyncProcessTime = "APT";

    private static Vector<BGM_IInvocationListener> sInvocationListeners;

    /**
     * Weak references keep this registry from holding clients alive. Entries for collected clients
     * stay until CancelConnection removes them and are skipped when listed.
     */
    private static Vector<WeakReference<BGM_TAsyncClient>> sAsyncClients = new Vector<WeakReference<BGM_TAsyncClient>>();

    private WeakReference<BGM_TAsyncClient> iWeakThis;

    private String iHost;
    private String iName;
    private String iClientIdf;

    private int iId;

    private SocketChannel iSocketR; // used to receive responses to ARPC invocations
    private SocketChannel iSocketW; // used to send ARPC invocations

    private BGM_TByteArrayOutputStream iBuf;

    private Hashtable<String, TResponse<?>> iCallBacks;

    private TReader iReader;

    /**
     * Returns a snapshot of the live clients; later registrations do not change it.
     */
    public static BGM_TAsyncClient[] getAsyncClients() {
        synchronized (sAsyncClients) {
            int len1 = sAsyncClients.size();
            int j = 0;
            BGM_TAsyncClient[] a = new BGM_TAsyncClient[len1];
            /**
             * Collected references are skipped; the array is trimmed afterwards
             * when some of them were found.
             */
            for (int i = 0; i < len1; i++) {
                a[j] = sAsyncClients.elementAt(i).get();
                /* get the real object out of the WeakReference */
                if (a[j] != null) {
                    /* keep only the clients that were not GC'd */
                    j = j + 1;
                }
            }
            // Trimmed only when collected entries were skipped, e.g. 5 entries with 2 collected
            // give an array of 3.
            BGM_TAsyncClient[] b = (len1 != j) ? Arrays.copyOf(a, j) : a;
            return b;
        }
    }

    /**
     * Method invocation events are applied to altogether existent clients. So no 'per client' invocation listeners.
     * @param iBGM_IInvocationListener
     */
    public synchronized static void addInvocationListener(
            BGM_IInvocationListener iBGM_IInvocationListener) {

        if (sInvocationListeners == null) {
            sInvocationListeners = new Vector<BGM_IInvocationListener>();
        }

        sInvocationListeners.add(iBGM_IInvocationListener);
    }

    /**
     * Remove existing invocation listener.
     * @param iBGM_IInvocationListener
     */
    public synchronized static void removeInvocationListener(
            BGM_IInvocationListener iBGM_IInvocationListener) {
        if (sInvocationListeners == null) {
            return;
        }

        sInvocationListeners.remove(iBGM_IInvocationListener);

        // An empty list is dropped so that completions skip building invocation events.
        if (sInvocationListeners.isEmpty()) {
            sInvocationListeners = null;
        }

    }

    /**
     * Asynchronous client, that makes use of two socket
     * channels, one for reading (R) and one for writing (W).
     * @param iHost
     * @param iName
     */
    public BGM_TAsyncClient(String iHost, String iName) {
        this.iHost = iHost;
        this.iName = iName;
        // Null when the property is not set.
        this.iClientIdf = (String) System.getProperties().get("bgmware.clientidf");
        synchronized (sNxt) {
            iId = sNxt.intValue();
            sNxt.setValue(iId + 1000);
        }

        iCallBacks = new Hashtable<String, TResponse<?>>(40);
        iBuf = new BGM_TByteArrayOutputStream(2048);

        // registered so all live clients can be enumerated
        iWeakThis = new WeakReference<BGM_TAsyncClient>(this);
        sAsyncClients.add(iWeakThis);
    }

    /**
     * Name of the server that was registered towards the server container.
     * @return servername
     */
    public String GetServerName() {
        return iName;
    }

    /**
     * @return corresponding client identification
     */
    public String GetIdentification() {
        return iClientIdf;
    }

    /**
     * Invoke a server component, and do NOT wait for it to return. The response is kept in a future object that
     * can be queried by the client or hooked up with a client provided transform generating an object (from the received
     * object).
     * @param request
     * @return future
     * @throws Exception
     */
    public Future<?> ARPC(BGM_TRequest request) throws Exception {
        return ARPC(request.getTimeout(), request.getRequest(), request.getTransformer());
    }

    /**
     * Construct an ARPC invocation by suppling the arguments as 'vararg' arguments.
     * @param iTimeout
     * @param iMethod
     * @param iArgs
     * @return
     * @throws Exception
     */
    public Future<?> ARPC(int iTimeout, String iMethod, Object... iArgs) throws Exception {
        return ARPC(BGM_TRequest.builder().timeout(iTimeout).method(iMethod, iArgs).build());
    }

    /**
     * Invoke a server component, in case we have no transformer.
     * @param iTimeout
     * @param iRequest
     * @return
     * @throws Exception
     */
    public Future<?> ARPC(int iTimeout, Hashtable<String, Object> iRequest) throws Exception {
        return ARPC(iTimeout, iRequest, null);
    }

    /**
     * The real ARPC invocation, having a timeout.
     * @param iTimeout
     * @param iRequest
     * @param iTransformer
     * @return
     * @throws Exception
     */
    public Future<?> ARPC(int iTimeout, Hashtable<String, Object> iRequest,
                          BGM_ITransformer iTransformer) throws Exception {
        Initialize();

        if (iSocketW == null) {
            throw new Exception("No communication channel(W) could be established.");
        }

        TResponse<?> res = new TResponse<Object>(iTimeout, iRequest, iTransformer);
        // The id is registered before the request is written, so even a fast response finds its
        // callback. The caller's Hashtable is modified by this put.
        iRequest.put(sAsyncRPCId, registerCallBack(res));

        // iBuf is the single serialization buffer of this client. Holding it keeps concurrent ARPC
        // calls from interleaving their blocks.
        synchronized (iBuf) {
            try {
                BGM_TSupport.WriteBlock(iSocketW.socket(), iBuf, iRequest);
            }
            catch (Throwable e) {
                // The new future is already in iCallBacks, so Reset completes it with "Connection
                // reset." before this exception reaches the caller.
                Reset();
                throw new Exception("Problem forwarding request.", e);
            }
        }

        return res;
    }

    /**
     * Reset the connection.
     */
    public void ResetConnection() {
        Reset();
    }


    /**
     * Unregister this client, stop the (R)ead part and close the (W)rite part.
     */
    public void CancelConnection() {
        // Stopping the reader closes the read socket, and the reader's Reset then fails every
        // pending future.
        sAsyncClients.remove(iWeakThis);

        if (iReader != null) {
            iReader.Stop();
        }

        CloseSocketW();
    }

    private synchronized void Initialize() throws Exception {
        if (iReader == null) {
            // iId is always even here: it starts at 10, each client takes a block of 1000, and
            // each setup adds 2. The first client thus uses 12 for the read channel and 13 for the
            // write channel, and TObserver routes the channel it receives by that parity.
            iId += 2; // one for reading, one for writing
            String iKey = BG_TUtils.UniqueID(); // shared key for both connections

            BGM_TClient iClient1 = new BGM_TClient();
            iClient1.SetIdentification(iClientIdf);
            iClient1.SetConnectionAddress(iHost, iName);
            iClient1.Reconnect();

            Integer iMdf = new Integer(iId);
            iClient1.SetupConnection2(new TObserver(iMdf.intValue()), iMdf, iKey);
            iClient1.CancelConnection();

            // The read channel is set up before the reader starts, because run() reads iSocketR
            // right away. If that channel is missing, the read fails and the reader resets the
            // client.
            iReader = new TReader();
            // The suffix is the current milliseconds modulo 1000, so names can repeat. The daemon
            // flag lets the VM exit while the reader is blocked.
            Thread iThread = new Thread(iReader, "BGM_TAsyncClientR-" + iName + System.currentTimeMillis() % 1000);
            iThread.setDaemon(true);
            iThread.start();

            // Any previous write channel is closed before a new one is delivered to iSocketW.
            CloseSocketW(); // close any previous write channel
            BGM_TClient iClient2 = new BGM_TClient();
            iClient2.SetIdentification(iClientIdf);
            iClient2.SetConnectionAddress(iHost, iName);
            iClient2.Reconnect();

            iMdf = new Integer(iId + 1);
            iClient2.SetupConnection2(new TObserver(iMdf.intValue()), iMdf, iKey);
            iClient2.CancelConnection();
        }
    }

    private void Reset() {
        Reset(null);
    }

    /**
     * A reader passes itself and resets only while it is still the current reader.
     */
    private void Reset(TReader iOwner) {
        // Pending callbacks are moved out under the lock and completed outside it. Callbacks
        // registered after the clear are not failed by this reset.
        Hashtable<String, TResponse<?>> iTemp = new Hashtable<String, TResponse<?>>();
        synchronized (this) {
            if (iOwner != null && iReader != iOwner) {
                return;
            }
            synchronized (iCallBacks) {
                iTemp.putAll(iCallBacks);
                iCallBacks.clear();
            }

            // Closing the read socket makes the reader thread's blocking read fail, so it leaves
            // its loop; its own reset then does nothing, since iReader no longer refers to it.
            // Clearing iReader makes the next ARPC set up both channels again.
            CloseSocketR(); // might be run/interrupted by the run method.
            iReader = null;
            CloseSocketW(); // cancel connection and drop unwritten data
        }

        Exception e = new Exception("Connection reset.");
        Enumeration<?> iEnum = iTemp.elements();
        while (iEnum.hasMoreElements()) {
            TResponse<?> iTFR = (TResponse<?>) iEnum.nextElement();
            iTFR.completeExceptionally(e);
        }
    }

    private void CloseSocketR() {
        // The field is cleared before closing, so a second call does not close the same socket
        // again.
        SocketChannel iSocket = iSocketR;
        iSocketR = null;
        if (iSocket != null) {
            try {
                iSocket.socket().close();
            }
            catch (Throwable e) {
            }
        }
    }

    private void CloseSocketW() {
        SocketChannel iSocket = iSocketW;
        iSocketW = null;
        if (iSocket != null) {
            try {
                iSocket.socket().close();
            }
            catch (Throwable e) {
            }
        }
    }

    private void setAsyncSocketR(SocketChannel s) {
        iSocketR = s;
    }

    private void setAsyncSocketW(SocketChannel s) {
        iSocketW = s;
        try {
            iSocketW.socket().setTcpNoDelay(true);
        }
        catch (SocketException e) {
            e.printStackTrace();
        }
    }

    private String registerCallBack(TResponse<?> iTFR) {
        String iKey = BG_TUtils.UniqueID();
        iCallBacks.put(iKey, iTFR);
        return iKey;
    }

    private TResponse<?> getCallBack(String iKey) {
        // Removing the entry lets each response complete its future at most once. A response
        // without an id yields null and is skipped.
        return (iKey != null) ? iCallBacks.remove(iKey) : null;
    }

    private static synchronized ScheduledThreadPoolExecutor getTimeoutService() {
        if (sTimeoutService == null) {
            // A single daemon thread serves the timeouts of all clients. Delayed tasks still
            // pending are dropped on shutdown.
            sTimeoutService = new ScheduledThreadPoolExecutor(1, new TTimeoutServiceThreadFactory());
            sTimeoutService.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        }
        return sTimeoutService;

    }

    /**
     * Callers check for null first. This method locks the class, as add and remove do, so the list
     * is not replaced while it is iterated.
     */
    private static synchronized void fireInvocationEvent(BGM_TInvocationEvent iEvent) {
        for (BGM_IInvocationListener iBGM_IInvocationListener : sInvocationListeners) {
            iBGM_IInvocationListener.methodInvoked(iEvent);
        }
    }

    private static class TTimeoutServiceThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BGM_TAsyncClient-TimeoutService");
            t.setDaemon(true);
            return t;
        }
    }

    /**
     * Future holding the response of one ARPC invocation.
     * @param <V>
     */
    private class TResponse<V> implements Future<V> {
        private Hashtable<String, Object> iRequest;
        private BGM_ITransformer iTransformer;

        private Object iValue;
        private boolean iDone;
        private long iBeginTimeMillis;
        private int iTimeout;

        private ScheduledFuture<?> iTimeoutFuture;

        // Cleared on a request that itself carries a server-side cancel, so it is not cancelled at
        // the server in turn.
        private volatile boolean iCancelAtServer = true;

        public TResponse(int iTimeout, Hashtable<String, Object> iRequest,
                         BGM_ITransformer iTransformer) {
            this.iTimeout = iTimeout;
            this.iRequest = iRequest;
            this.iTransformer = iTransformer;
            iBeginTimeMillis = System.currentTimeMillis();

            // A timeout of zero or less schedules nothing; the future then completes only on a
            // response, a cancel or a reset.
            if (iTimeout > 0) {
                iTimeoutFuture = getTimeoutService().schedule(new TimeoutTask(), iTimeout,
                        TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public synchronized boolean cancel(boolean mayInterruptIfRunning) {
            if (isDone())
                return false;

            // try to cancel at server side
            try {
                Object id = iRequest.get(sAsyncRPCId);
                if (id != null && iCancelAtServer) {
                    // The server-side cancel is itself an ARPC with a 20 s timeout. It is sent
                    // while this future's lock is held, and the future is completed below whether
                    // or not it succeeds.
                    Future<?> iCancel = ARPC(20 * 1000, sMethCancelARPC, id); // 20 sec
                    if (iCancel instanceof TResponse) {
                        ((TResponse<?>) iCancel).iCancelAtServer = false;
                    }
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            // complete us with a CancellationException => caller will see immediate completion + CancellationException
            complete(new CancellationException());
            return true;
        }

        @Override
        public synchronized boolean isCancelled() {
            if (!isDone()) {
                return false;
            }

            return iValue instanceof CancellationException;
        }

        @Override
        public synchronized boolean isDone() {
            return iDone;
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized V get() throws InterruptedException, ExecutionException {
            // The loop handles spurious wakeups; only complete() sets iDone.
            while (!isDone()) {
                wait();
            }
            if (iValue instanceof Throwable) {
                throw new ExecutionException((Throwable) iValue);
            }
            return (V) iValue;
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized V get(long iTimeout, TimeUnit iTimeUnit) throws InterruptedException,
                ExecutionException, TimeoutException {
            // Waits for at most the given time.
            long iRemaining = iTimeUnit.toNanos(iTimeout);
            long iDeadline = System.nanoTime() + iRemaining;
            while (!isDone() && iRemaining > 0) {
                TimeUnit.NANOSECONDS.timedWait(this, iRemaining);
                iRemaining = iDeadline - System.nanoTime();
            }
            if (!isDone()) {
                throw new TimeoutException();
            }

            if (iValue instanceof Throwable) {
                throw new ExecutionException((Throwable) iValue);
            }
            return (V) iValue;
        }

        public void completeExceptionally(Throwable iThrowable) {
            this.complete(iThrowable);
        }

        public synchronized boolean complete(Object iObject) {
            return complete(iObject, null, false, false, 0, -1, -1);
        }

        /**
         * The first completion wins; later calls return false. With a transformer, the transformed
         * value is stored even if it is null.
         */
        private synchronized boolean complete(Object iValue, Object iTransformed,
                                              boolean iHasTransformer, boolean iZipped, int iResponseSz, int iProcessTime,
                                              int iTotalTime) {
            if (isDone()) {
                return false;
            }
            try {
                this.iValue = iHasTransformer ? iTransformed : iValue;
                this.iDone = true;
                // Waiting threads are woken before the timeout is cancelled and listeners are
                // notified, so a slow listener does not delay get().
                this.notifyAll(); // wake up the threads waiting in get()

                if (iTimeoutFuture != null) {
                    // Cancelling stops the timeout task from cancelling an already answered
                    // request. Purge removes the dead task from the scheduler queue.
                    iTimeoutFuture.cancel(true);
                    getTimeoutService().purge();
                    iTimeoutFuture = null;
                }

                synchronized (BGM_TAsyncClient.this) {
                    if (sInvocationListeners != null) {
                        try {
                            long elapsed = System.currentTimeMillis() - iBeginTimeMillis;
                            fireInvocationEvent(new BGM_TInvocationEvent(BGM_TAsyncClient.this,
                                    iTimeout, iRequest, iValue, iTransformed, iHasTransformer,
                                    iZipped, elapsed, iProcessTime, iTotalTime, iResponseSz, 1));
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }

            return true;
        }

        private BGM_ITransformer getTransformer() {
            return iTransformer;
        }

        private class TimeoutTask implements Runnable {
            @Override
            public void run() {
                // A timeout cancels the request like a caller would, so a timed-out future reports
                // isCancelled() and get() throws CancellationException wrapped in
                // ExecutionException, not TimeoutException.
                TResponse.this.cancel(true);
            }
        }

    }

    /**
     * Receives the set-up channel: even ids give the read channel (R), odd ids the write channel (W).
     */
    private class TObserver implements Observer {
        private int iMdf;

        private TObserver(int iMdf) {
            this.iMdf = iMdf;
        }

        @Override
        public void update(Observable o, Object arg) {
            if (arg instanceof Exception) {
                System.out.println("Problem during Setup2Connection:");
                ((Exception) arg).printStackTrace();
            }
            else {
                if (iMdf % 2 == 0) {
                    BGM_TAsyncClient.this.setAsyncSocketR((SocketChannel) arg);
                }
                else if (iMdf % 2 == 1) {
                    BGM_TAsyncClient.this.setAsyncSocketW((SocketChannel) arg);
                }
            }
        }
    }

    /**
     * Read from (R)
     */
    private class TReader implements Runnable {
        private boolean iContinue;

        private TReader() {
            iContinue = true;
        }

        /**
         * Clearing the flag alone would not end a blocked read; closing the socket does.
         */
        void Stop() {
            iContinue = false;

            // close the read socket to break out of the run
            BGM_TAsyncClient.this.CloseSocketR();
        }

        @Override
        public void run() {
            try {
                while (iContinue) {
                    Object iTransformed = null;
                    Object iAsyncResponse = null;

                    byte[] iArray = BGM_TSupport.ReadBlock(iSocketR.socket());

                    ByteArrayInputStream iArrayIS = new ByteArrayInputStream(iArray);
                    BG_TInputStream iIS = new BG_TInputStream(iArrayIS);

                    Hashtable<?, ?> iResp = (Hashtable<?, ?>) iIS.ReadObject();

                    String iKey = (String) iResp.get(sAsyncRPCId);
                    TResponse<?> iTFR = BGM_TAsyncClient.this.getCallBack(iKey);
                    if (iTFR == null) {
                        // Cancel and timeout do not remove the callback entry, so a late response
                        // is still read here and is then ignored because complete() returns false
                        // for a finished future.
                        continue; // unknown or already completed request
                    }

                    BGM_ITransformer iTransformer = iTFR.getTransformer();
                    boolean iZipped = Boolean.TRUE.equals(iResp.get("PZIPPED"));
                    if (!iZipped) {
                        iAsyncResponse = (Object) iResp.get(sAsyncResponse);
                    }
                    else {
                        // The compressed payload follows the header map in the same block. The
                        // gzip stream continues from where the first ReadObject left iArrayIS.
                        GZIPInputStream iIZ = new GZIPInputStream(iArrayIS);
                        iIS.SetInputStream(new BufferedInputStream(iIZ));
                        iAsyncResponse = iIS.ReadObject();
                    }

                    // Avoid discard of server response in case the transformation
                    // throws an error
                    if (iTransformer != null) {
                        try {
                            iTransformed = iTransformer.transform(iAsyncResponse);
                        }
                        catch (Exception e) {
                            // A transformer failure becomes the stored value, so get() throws it
                            // wrapped in ExecutionException while the raw response still reaches
                            // the listeners.
                            iTransformed = e;
                        }
                    }

                    // -1 marks a time the server did not send.
                    int iTotalTime = -1;
                    Number iTT = (Number) iResp.get(sAsyncTotalTime);
                    if (iTT != null)
                        iTotalTime = iTT.intValue();
                    int iProcessTime = -1;
                    Number iPT = (Number) iResp.get(sAsyncProcessTime);
                    if (iPT != null)
                        iProcessTime = iPT.intValue();

                    iTFR.complete(iAsyncResponse,
                            iTransformed,
                            (iTransformer != null),
                            iZipped,
                            iArray.length,
                            iProcessTime,
                            iTotalTime);
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }

            // Every exit from the loop of the current reader fails all pending futures, whether it
            // came from Stop, a read error or a malformed response; a reader already replaced by a
            // reset leaves the new channels alone.
            BGM_TAsyncClient.this.Reset(this);
        }
    }

}
