package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
   Client class for invoking RPCs with the advanced RPC (ARPC)
   technique. Such an invokation never blocks the thread it is invoked from.

   <ul>
   <li>To make a ARPC, call ARPC with a request as method parameter.</li>
   <li>The result is delivered as response in the CompletableFuture object returned by ARPC.
       You may block on get from it to be notified of the response. Additionally you may attach a 
       CompletableFuture.BiConsumer to get notified when the response is available.
       </li>
   <li>If query does not complete in time, the CompletableFuture will be cancelled.</li>
   </ul>

   Here an example of how to make an ARPC and wait for the response:<br/>
   <code>
   int timeout = 5000; // Timeout in ms. (Set to 0 or negative for no timeout)<br/>
   Object response = client.ARPC(timeout, "MethodName", Parameter1, Parameter2).get();<br/>
   </code>
*/
public class BGM_TAsyncClient {

    final static String sMethCancelARPC = "CancelARPC";

    final static String sAsyncRPCId = "AsyncRPCId";

    final static String sAsyncResponse = "AsyncResponse";

    final static String sAsyncException = "AsyncException";

    final static String sAsyncFrameData = "AFD";

    final static String sAsyncFrameEnd = "AFE";

    final static String sAsyncTotalTime = "ATT";

    final static String sAsyncProcessTime = "APT";

    private static BG_TUInt32 sNxt = new BG_TUInt32(10L);

    private static ScheduledThreadPoolExecutor sTimeoutService;

    private static Vector<BGM_IInvocationListener> sInvocationListeners;

    private static Vector<WeakReference<BGM_TAsyncClient>> sAsyncClients = new Vector<WeakReference<BGM_TAsyncClient>>(); 

    private WeakReference<BGM_TAsyncClient> iWeakThis;

    private String iHost;

    private String iName;

    private int iId; // next client id for channel R

    private String iClientIdf;
    
    private String iUserAgent;

    private BGM_TAuthenticator iAuthenticator;
    
    /**
     * Tunneling defaults to on only when system property bgm.usetunnel is exactly "1".
     */
    private boolean iTunnel = "1".equals(System.getProperty("bgm.usetunnel"));

    private SocketChannel iSocketR; // connection for receiving responses

    private SocketChannel iSocketW; // connection for sending requests

    private BGM_TByteArrayOutputStream iBuf; // buffer used for writing on socketW

    private TReader iReader; // thread reading from iSocketR

    private TEndPoint iEndPoint;

    private Hashtable<String,TResponse<?>> iCallBacks; // contains TResponse objects mapped to id

    private StackTraceElement[] iStackTrace;

    private long iInvocationCount=0;

    public static BGM_TAsyncClient[] getAsyncClients() {
	synchronized(sAsyncClients) {
	    int size = sAsyncClients.size();
	    int valid = 0;
	    BGM_TAsyncClient[] clients = new BGM_TAsyncClient[size];
	    for(int i=0;i<size;i++) {
		clients[valid] = sAsyncClients.elementAt(i).get();
		if(clients[valid]!=null) valid++;
	    }
	    // Cleared references leave a tail of nulls; the array is trimmed to the live clients only.
	    if(size!=valid) clients = Arrays.copyOf(clients,valid);
	    return clients;
	}
    }

    /**
       Adds an invocation listener.
       @param	aInvocationListener
    */
    public static synchronized void addInvocationListener(BGM_IInvocationListener aInvocationListener) {
        if(sInvocationListeners==null) sInvocationListeners = new Vector<BGM_IInvocationListener>();
        sInvocationListeners.add(aInvocationListener);
    }

    /**
       Removes an invocation listener.
       @param	aInvocationListener
    */
    public static synchronized void removeInvocationListener(BGM_IInvocationListener aInvocationListener) {
        if(sInvocationListeners==null) return;
        sInvocationListeners.remove(aInvocationListener);
        if(sInvocationListeners.isEmpty()) sInvocationListeners = null;
    }

    /**
       Creates a client for ARPC for a specific server. The actual connection
       to the server is created in a lazy manner with the first
       ARPC

       @param	aHost	Typically, specifies the host name, optionally family name,
       of the net device the connection is made through.
       <br/>
       Example values: localhost, eth0, server.example
       @param	aName	Used to specify the host the client wants to connect to (virtual hosting).
       The server must have a corresponding HostConfiguration.
    */
    public BGM_TAsyncClient(String aHost, String aName) {
        if("1".equals(System.getProperty("bgmtclient.stacktrace"))) {
            try {
                iStackTrace = Thread.currentThread().getStackTrace();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
	iHost = aHost;
	iName = aName;
	iClientIdf = System.getProperty("bgmware.clientidf"); // Default might be null
	iUserAgent = System.getProperty("bgmware.useragent");
	// Each client reserves a block of 1000 ids; sNxt starts at 10, so clients get 10, 1010, 2010
	// and so on.
	synchronized (sNxt) {
	    iId = sNxt.intValue();
	    sNxt.setValue(iId+1000);
	}
	iCallBacks = new Hashtable<String,TResponse<?>>(40);
	iBuf = new BGM_TByteArrayOutputStream(2048);
	// Only a weak reference is registered, so the static list does not keep clients from being
	// collected.
	iWeakThis = new WeakReference<BGM_TAsyncClient>(this);
	sAsyncClients.add(iWeakThis);
    }

    /**
     * Set an authenticator that will be used to add an authorization header to all
     * requests.
     * @param aAuthenticator
     */
    public void setAuthenticator(BGM_TAuthenticator aAuthenticator) {
	iAuthenticator = aAuthenticator;
    }

    /**
       If set to true, communicate through a WebSocket tunnel. The default is taken
       from the system property "bgm.usetunnel".
       @param t True if the tunnel should be used, otherwise false
     */
    public void setTunnelingEnabled(boolean t) {
	iTunnel = t;
    }

    /**
       Determines whether or not the WebSocket tunnel is used for bgm-communication
       
       @return true if BGM is communicating via the tunnel, otherwise false
     */
    public boolean isTunnelingEnabled() {
	return iTunnel;
    }

    /**
       Returns the name of the target server this client is connected to.

       @return		The name of the target server this client is connected to.
    */
    public String GetServerName() {
        return iName;
    }

    /**
        Retrieves the identification sent to the server (if any)
       when the connection was established.

       @return The identification sent to the server.
     */
    public String GetIdentification() {
	return iClientIdf;
    }

    /**
     * Perform a request asynchronously. The result is delivered as 
       response in the CompletableFuture object returned by this method.
       @param aRequest Get the destination and timeout from the request object and use it for this ARPC call.
     * @return
     */
    public CompletableFuture<?> ARPC(BGM_TRequest aRequest) throws Exception {
        return ARPC(aRequest.getTimeout(), aRequest.getRequest());
    }

    /**
       Perform a request asynchronously by invoking the passed method with the passed parameters.
       The result is delivered as response in the CompletableFuture object returned by this
       method. An implementation looks typically like this:
       <pre>
         CompletableFuture future = ARPC(timeout, "Method", parameters);
	 future.whenComplete((result,exception)->if(exception!=null) handleError(exception);
       </pre>
       {@see ARPC(int, Map<String,Object>)}

       @param	aTimeOut	Timeout in ms. Set to 0 or negative for no timeout
       @param	aMethod		Name of the invoked method.
       @param	aParameters	Parameters for the invoked method.
       @exception Exception if the request could not be forwarded
     */
    public CompletableFuture<?> ARPC(int aTimeOut, String aMethod, Object ... aParameters) throws Exception {

	return ARPC(BGM_TRequest.builder().timeout(aTimeOut).method(aMethod, aParameters).build());
    }

    /**
	    Perform a request asynchronously. The result is delivered as 
       response in the CompletableFuture object returned by this
       method. An implementation looks typically like this:
       <pre>
         CompletableFuture future = ARPC(timeout, request);
	 future.whenComplete((result,exception) -> if(exception!=null) handleError(exception);
       </pre>
       <br/><b>If the returned query is not complete after the time specified by aTimeout,
       it is cancelled and a cancellation request is sent to the server.</b>

       @param	aTimeOut The allowed maximum time in milliseconds
       to get the response. Set to 0 or negative for no timeout.

       @param	aRequest The very request to be send to server.
       @exception Exception if the request could not be forwarded
    */
    public synchronized CompletableFuture<?> ARPC(int aTimeOut, Map<String, Object> aRequest) throws Exception {

	// Counts calls since creation or the last Reset, which sets it back to zero.
	iInvocationCount++;

	// Connections are opened lazily here, on the first call after creation or after a Reset.
	Initialize(); // setup the connections

	TResponse<Object> response = new TResponse<Object>(aTimeOut, aRequest);
	
	// The callback must be registered before sending, since the reply can arrive on the reader
	// thread before this method returns.
	aRequest.put(sAsyncRPCId, registerCallBack(response));

	// Wrap message to tunnel
	if(iTunnel) {
	    try {
		iEndPoint.send(aRequest);				
	    } catch (Exception e) {
		// Reset fails every pending future, including this one, before the caller gets the
		// exception.
		Reset(e);
		throw new Exception("Problem forwarding request.", e);
	    }
	} else {
	    // iBuf is shared by all writers, so a block is serialized and written under its lock.
	    synchronized (iBuf) {
		try {
		    BGM_TSupport.WriteBlock(iSocketW.socket(), iBuf, aRequest);
		} catch (Exception e) {
		    Reset(e);
		    throw new Exception("Problem forwarding request.", e);
		}
	    }
	}

	return response;
    }

    /**
       Returns a stack trace indicating where in the application this object were created.
       The stack trace is only be available if the System property "bgmtclient.stacktrace" is set to "1".
       @return the stack trace or null if not available.
     */
    public StackTraceElement[] getStackTrace() {
	return iStackTrace;
    }

    /**
       Returns the invocation count for this client.

       @return how many calls have been made to this client instance
     */
    public long getInvocationCount() {
	return iInvocationCount;
    }

    public void ResetConnection() {
	Reset(null);
    }

    /**
       Close the underlying sockets and frees any used resources.
     */
    public void CancelConnection() {
	// Removing the weak reference takes the client out of getAsyncClients at once.
	sAsyncClients.remove(iWeakThis);

	if(iTunnel) {
	    try {
		if(iEndPoint!=null) {
		    iEndPoint.close();
		    iEndPoint = null;
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	} else {
	    if(iReader!=null) {
		// Stop closes channel R, which ends the reader loop; the loop then runs Reset and fails
		// pending futures.
		iReader.Stop();
	    }

	    CloseSocketW();
	}
    }

    /**
       Establish a connection if none is yet present
     */
    private synchronized void Initialize() throws Exception {

	if(iTunnel) {
	    if(iEndPoint==null) {
		TEndPoint ep = new TEndPoint();
		// may throw an exception
		ep.connect();
		iEndPoint = ep;
	    }
	} else {

	    if (iReader == null) {

		// Generate a nr. for this pair of sockets
		// channels use even nrs in the naming
		iId += 2;
		String cookie = BG_TUtils.UniqueID();

		// Make first connection for channel R
		BGM_TClient clientR = new BGM_TClient();
		clientR.setTunnelingEnabled(false);
		clientR.SetIdentification(iClientIdf);
		clientR.SetConnectionAddress(iHost, iName);
		clientR.Reconnect();
		// Initialize adds 2 per connection pair, so R gets an even id and W the next odd one: from
		// 10 the first pair is 12 and 13.
		Integer idR = iId;
		// The socket arrives through TObserver.update; the helper client is only used for this
		// setup and is cancelled right after.
		clientR.SetupConnection2(new TObserver(idR), idR, cookie);
		clientR.CancelConnection();

		iReader = new TReader();

		// create a daemon thread for reading from the socket	

		Thread t = new Thread(iReader, "BGM_TAsyncClientR-" + iName + System.currentTimeMillis() % 1000);
		// Daemon thread, so an open client does not keep the JVM alive.
		t.setDaemon(true);
		t.start();

		// Make second connection for channel W
		CloseSocketW();

		// Any previous W channel was closed just before, so a null iSocketW below means this setup
		// failed.
		BGM_TClient clientW = new BGM_TClient();
		clientW.setTunnelingEnabled(false);
		clientW.SetIdentification(iClientIdf);
		clientW.SetConnectionAddress(iHost, iName);
		clientW.Reconnect();
		// Generate the next nr for this pair of sockets
		// channels use odd nrs in the concatenated name
		Integer idW = iId + 1;
		clientW.SetupConnection2(new TObserver(idW), idW, cookie);
		clientW.CancelConnection();

		if(iSocketW==null) {
		    throw new Exception("No communication channel(W) could be established.");
		}

	    }
	}
    }

    /**
       Discards the connection
     */
    private synchronized void Reset(Throwable aThrowable) {

	// Pending callbacks are moved out under the table lock so they can be failed after the
	// connections are closed; responses arriving meanwhile find no entry.
	Hashtable<String,TResponse<?>> callbacks = new Hashtable<String,TResponse<?>>();
	
	synchronized(iCallBacks) {
	    callbacks.putAll(iCallBacks);
	    iCallBacks.clear();
	}

	try {

	    if(iTunnel) {
		if(iEndPoint!=null) {
		    iEndPoint.close();
		    iEndPoint = null;
		}
	    } else {
		// This will kill the reader thread (if alive)
		if(iReader!=null) iReader.Stop();
		CloseSocketR();

		// delete the reader variable
		iReader = null; 

		// Closes the socket used to send the ARPC
		CloseSocketW();
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	}

	// Every pending future fails with this exception; the cause is null for a deliberate reset.
	Exception ex = new Exception("Connection reset.", aThrowable);

	for(Enumeration<TResponse<?>> i = callbacks.elements(); i.hasMoreElements();) {
	    TResponse<?> response = i.nextElement();
	    response.completeExceptionally(ex);
	}
	
	iInvocationCount = 0L;

    }

    /**
       Closes socketR.
     */
    private void CloseSocketR() {
	SocketChannel s = iSocketR;
	// The field is cleared before closing; closing the channel also ends a blocked read in the
	// reader thread.
	iSocketR = null;
	if (s != null) {
	    try {
		s.socket().close();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    /**
       Closes socketW
     */
    private void CloseSocketW() {
	SocketChannel s = iSocketW;
	iSocketW = null;
	if (s != null){
	    try {
		s.socket().close();
	    } catch (Exception e) {
	    }
	}
    }

    private class TEndPointConfigurator extends ClientEndpointConfig.Configurator {
	public void beforeRequest(Map<String,List<String>> aHeaders) {
	    aHeaders.put("Host",Arrays.asList(new String[]{iHost}));
	    if(iUserAgent!=null) {
		aHeaders.put("User-Agent",Arrays.asList(new String[] {iUserAgent}));
	    }	    
	    // A client-specific authenticator takes precedence over the global instance; with neither,
	    // no authorization header is sent.
	    BGM_TAuthenticator auth = iAuthenticator!=null?
		iAuthenticator:BGM_TAuthenticator.getInstance();
	    if(auth!=null) {
		BGM_TBasicHeader h = auth.getAuthorizationHeader(iHost);
		if(h!=null) {
		    aHeaders.put(h.getName(),Arrays.asList(new String[] {h.getValue()}));
		}
	    }
	}
    }

    /**
       All communication with the server is done via this end point if tunneling is set to true.
     */
    private class TEndPoint extends Endpoint {

	/*
	  The WebSocket session to the server.
	 */
	private Session iSession;

	/*
	  Sets up a connection of the client.
	 */	
	public void connect() throws Exception {
	    URI uri = new URI("wss://" + iHost + "/ae/arpc/" + iName);
	    ClientEndpointConfig.Builder builder = ClientEndpointConfig.Builder.create();
	    builder.configurator(new TEndPointConfigurator());
	    ClientEndpointConfig configuration = builder.build();
	    BGM_TWebSocketContainerProvider.getWebSocketContainer().connectToServer(this, configuration, uri);
	}
  
	/*
	  Sends an object as a binary stream
	 */	
  	public void send(Object aObject) throws Exception {		
	    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	    BG_TOutputStream bgout = new BG_TOutputStream(outStream); 
            bgout.WriteObject(aObject);
            ByteBuffer buffer = ByteBuffer.wrap(outStream.toByteArray());
            iSession.getBasicRemote().sendBinary(buffer);
	}

        /*
         * Closes the Session
         */
	public void close() throws IOException {
	    if(iSession!=null) iSession.close();
	}
		
        /*
         * Called when a new connection has been established to the given Endpoint
         */
	@Override	
	public void onOpen(Session aSession,EndpointConfig aConfig) {
	    // Store Session
	    iSession = aSession;
	    // Idle limit of 181000 ms, i.e. 181 seconds without traffic.
	    iSession.setMaxIdleTimeout(181000L);
            // Add Handler for binary messages
	    iSession.addMessageHandler(new BinaryMessageHandler());
	}

        /*
         * Called when the connection has been terminated for the given Endpoint
         */		
        @Override
	public void onClose(Session aSession, CloseReason aCloseReason) {
	    // A closed session fails all pending futures; the close reason, if any, becomes the cause.
	    RuntimeException rt = (aCloseReason!=null)?new RuntimeException(aCloseReason.toString()):null;
	    Reset(rt);
	}

        /*
         * Called when an error occurs on the given Endpoint
         */
	@Override
	public void onError(Session session,Throwable aThrowable) {
	    if (aThrowable != null) {
		System.err.println("BGM_TAsyncClient - onError");
		aThrowable.printStackTrace();
	    }
	}

        /*
         * Handler for binary messages received from the server
         */
	private class BinaryMessageHandler implements MessageHandler.Whole<ByteBuffer> {
	    public void onMessage(ByteBuffer aBuffer)  {
		try {
		    byte[] arr = aBuffer.array();
		    onResponse(arr,aBuffer.arrayOffset(),aBuffer.limit());
		} catch (Exception e) {
		    e.printStackTrace();
		    // A message that cannot be handled resets the whole connection, failing every pending
		    // call.
		    Reset(e);
		}
	    }
	}

    }

    /**
       Set the socket after connection between bgm and client has been
       done. If an exception has occured, print the message
     */
    private class TObserver implements Observer {

	private int iMdf;

	private TObserver(int aMdf) {
	    iMdf = aMdf;
	}

	public void update(Observable aO, Object aObj) {
	    // On a setup error no socket is stored; for W, Initialize detects this by iSocketW staying
	    // null.
	    if (aObj instanceof Exception) {
		System.out.println("Problem during Setup2Connection:");
		((Exception) aObj).printStackTrace();
	    } else {
		// The id parity set in Initialize decides the role: even ids receive responses (R), odd
		// ids send requests (W).
		if (iMdf % 2 == 0) {
		    setAsyncSocketR((SocketChannel) aObj);
		} else if(iMdf % 2 == 1) {
		    setAsyncSocketW((SocketChannel) aObj);
		}
	    }
	}
    }

    /**
       Sets the socket to read responses from.
       @param	aSocketChannel	The socket will be assigned to iSocketR variable.
     */
    private void setAsyncSocketR(SocketChannel aSocketChannel) {
	iSocketR = aSocketChannel;
    }


    /**
       Sets the socket to send requests on.
       @param	aSocketChannel	The socket will be assigned to iSocketW variable.
     */
    private void setAsyncSocketW(SocketChannel aSocketChannel) {
	iSocketW = aSocketChannel;
	// keep latency small
	try {
	    // Disables Nagle's algorithm so small request blocks are sent at once.
	    iSocketW.socket().setTcpNoDelay(true);
	} catch (SocketException e) {
	    e.printStackTrace();
	}
    }


    /**
       @param	aCallBack The very response CompletableFuture object for waiting.
     */
    private String registerCallBack(TResponse<?> aCallBack) {
	return registerCallBack(aCallBack, BG_TUtils.UniqueID());
    }

    /**
       @param	aCallBack The very response CompletableFuture object for waiting.
     */
    private String registerCallBack(TResponse<?> aCallBack, String aId) {
	iCallBacks.put(aId, aCallBack);
	return aId;
    }

    /**
       @param	aId The request id which corresponds the response CompletableFuture object for waiting.
     */
    private TResponse<?> removeCallBack(String aId) {
	// A null id, as in a response without sAsyncRPCId, matches no callback.
	return (aId!=null)?iCallBacks.remove(aId):null;
    }

    /**
       Callback method to be called by the {@link TReader} or the tunnel end point when a response has been received.
       The Map object as a result will be set as result to the CompletableFuture object on the other side.

       @param	aBuf	The buffer holding the response map objects.
     */
    private synchronized void onResponse(byte[] aBuf,int aOff,int aLen) throws Exception {
	ByteArrayInputStream resin = new ByteArrayInputStream(aBuf,aOff,aLen);
	BG_TInputStream in = new BG_TInputStream(resin);
	@SuppressWarnings("unchecked")
	Map<String, Object> response = (Map<String, Object>) in.ReadObject();
	String id = (String) response.get(sAsyncRPCId);
	TResponse<?> responsecc = removeCallBack(id);
	// No entry means the request was cancelled, timed out or reset; such late responses are
	// dropped.
	if (responsecc != null) {
	    BG_TDataBlock frameData = (BG_TDataBlock) response.get(sAsyncFrameData);
	    if(frameData!=null) {
		responsecc.onFrame(frameData.GetData());
		// removeCallBack above took the entry out, so it is put back under the same id to receive
		// the next frame.
		registerCallBack(responsecc, id);
		return;
	    } else {
		BG_TDataBlock frameEnd = (BG_TDataBlock) response.get(sAsyncFrameEnd);
		if(frameEnd!=null) {
		    // Appends the final chunk and returns all chunks concatenated in arrival order.
		    byte[] frames = responsecc.onFrameEnd(frameEnd.GetData());
		    registerCallBack(responsecc, id);
		    // The joined frames form one complete response map and are parsed again as if they had
		    // arrived in a single block.
		    onResponse(frames,0,frames.length);
		    return;
		}
	    } 

	    Object r = null;
	    boolean zipped = Boolean.TRUE.equals(response.get("PZIPPED"));
	    boolean isException = Boolean.TRUE.equals(response.get(sAsyncException));
	    if (!zipped) {
		r = response.get(sAsyncResponse);
	    } else {
		// When zipped, the payload follows the map in the same stream and is gzip-compressed; the
		// result is read from there instead of from sAsyncResponse.
		GZIPInputStream gzin = new GZIPInputStream(resin);
		BufferedInputStream bin = new BufferedInputStream(gzin);
		in.SetInputStream(bin);
		try {
		    r = in.ReadObject();
		} finally {
		    bin.close();
		}
	    }
	    // Timing values stay -1 when the server did not send them.
	    int totalTime = -1;
	    Number totalMs = (Number)response.get(sAsyncTotalTime);
	    if(totalMs!=null) totalTime = totalMs.intValue();
	    int processTime = -1;
	    Number processMs = (Number)response.get(sAsyncProcessTime);
	    if(processMs!=null) processTime = processMs.intValue();
	    // An exception sent by the server is turned into a Throwable, so completeRequest fails the
	    // future with it.
	    if (isException) r = BG_TUtils.toResultException(r);
	    responsecc.completeRequest(r, zipped, aBuf.length, processTime, totalTime);
	}
    }

    /**
       Called by TResponse while canceling.
       If a response has been already received, then its beyond current ARPC request.
     */
    private synchronized void onCancel(String aId) {
        // Removing the callback makes any later response for this id be ignored.
        removeCallBack(aId);
    }

    private static synchronized ScheduledThreadPoolExecutor getTimeoutService() {
	if(sTimeoutService==null) {
	    // One shared daemon thread handles timeouts for all clients; tasks still delayed at
	    // shutdown are dropped.
	    sTimeoutService = new ScheduledThreadPoolExecutor(1,new TTimeoutServiceThreadFactory());
	    sTimeoutService.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
	} 
	return sTimeoutService;
    }

    private static synchronized void fireInvocationEvent(BGM_TInvocationEvent aEvent) {
	// Only called from notifyListeners, which first checks that sInvocationListeners is not null.
	for(BGM_IInvocationListener l:sInvocationListeners) {
	    l.methodInvoked(aEvent);
	}
    }

    private static class TTimeoutServiceThreadFactory implements ThreadFactory {
	public Thread newThread(Runnable aRunnable) {
	    Thread t = new Thread(aRunnable,"BGM_TAsyncClient-TimeoutService");
	    t.setDaemon(true);
	    return t;
	}
    }

    private class TResponse<V extends Object > extends CompletableFuture<V> {

        /**
	   Relevant to the ARPC(Map) method and object for communication between client and server.
	 */
	private Map<String, Object> iRequest;

        private List<byte[]> iFrames;

        private long iBeginTimeMillis;

        private int iTimeout;

        private ScheduledFuture<?> iTimeoutFuture;

        public TResponse(int aTimeout, Map<String,Object> aRequest) {
            iTimeout = aTimeout;
	    iRequest = aRequest;
            iBeginTimeMillis = System.currentTimeMillis();

	    // A timeout of 0 or less schedules nothing, so the call waits indefinitely.
	    if(aTimeout>0) {
		iTimeoutFuture = getTimeoutService().schedule(new TimeoutTask(),aTimeout,TimeUnit.MILLISECONDS); 
	    }
	    
	    // Exceptional completions (timeout, cancel, reset, server exception) are reported here
	    // with size 0 and times -1; successful ones are reported by completeRequest.
	    whenComplete((v,e)->{
		    if(e!=null) {
			notifyListeners(e,false,0,-1,-1);
		    }
		}
		);
        }

	/**
	   For canceling the outstanding request.
	   A cancellation request is sent to the server unless this request is itself a cancellation.
	   The client is locked before this future, in the same order as the reader delivering a
	   response.
	*/
	public boolean cancel(boolean aMayInterruptIfRunning) {
	    synchronized(BGM_TAsyncClient.this) {
	    synchronized(this) {
	    if(!isDone()) {
		Object id = iRequest.get(sAsyncRPCId);
		try {
		    // A cancellation is not itself cancelled on the server, which would repeat endlessly;
		    // CancelARPC gets a fixed 20000 ms timeout.
		    if(id!=null && !sMethCancelARPC.equals(iRequest.get("M"))) {
			ARPC(20000, sMethCancelARPC, id);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		    
		// The callback is removed before the future is cancelled, so a late reply finds nothing to
		// complete.
		onCancel((String)id);
	    }
	    return super.cancel(aMayInterruptIfRunning);
	    }
	    }
	}

        private synchronized void onFrame(byte[] aFrame) {
            if(iFrames==null) iFrames = new ArrayList<byte[]>();
            iFrames.add(aFrame);
        }
        
        private synchronized byte[] onFrameEnd(byte[] aFinalFrame) {
            onFrame(aFinalFrame);
            // Total length is the sum of all chunks, e.g. chunks of 3 and 5 bytes give an 8-byte
            // result.
            int length = 0;
            for(byte[] a:iFrames) {
                length+=a.length;
            }
            byte[] b = new byte[length];
            int pos=0;
            for(byte[] a:iFrames) {
                System.arraycopy(a,0,b,pos,a.length);
                pos+=a.length;
            }
            // Cleared so a later frame sequence on the same future starts from empty.
            iFrames = null;
            return b;
        }

        /**
           Callback from BGMAsyncClient to indicate that response has been received.
         */
        private synchronized boolean completeRequest(Object aResult, boolean aZipped, int aSize, int aProcessTime, int aRoundTripTime) {

	    // A timed out or cancelled future ignores a late result.
	    if(this.isCompletedExceptionally()) return false;

            try {
                if(iTimeoutFuture!=null) {
                    iTimeoutFuture.cancel(true);
                    // purge drops the cancelled task from the queue instead of leaving it until
                    // its delay expires.
                    getTimeoutService().purge();
                    iTimeoutFuture = null;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
	    
	    // For a Throwable, listeners are notified by the whenComplete hook set in the constructor,
	    // not here.
	    if(aResult instanceof Throwable) {
		return completeExceptionally((Throwable)aResult);
	    } else {
		boolean r = complete((V)aResult);
		notifyListeners(aResult,aZipped,aSize,aProcessTime,aRoundTripTime);
		return r;
	    }
        }

        private void notifyListeners(Object aResult, boolean aIsZipped, int aSize, int aProcessTime, int aRoundTripTime) {
	    synchronized(BGM_TAsyncClient.this) {
		if(sInvocationListeners!=null) {
		    try {
			// Client-side round trip, measured from creation of the future, separate from the
			// server-reported aRoundTripTime.
			long roundTripTime = System.currentTimeMillis() - iBeginTimeMillis;
			fireInvocationEvent(new BGM_TInvocationEvent(BGM_TAsyncClient.this, 
								     iTimeout, 
								     iRequest, 
								     aResult, 
								     aIsZipped, 
								     roundTripTime, 
								     aProcessTime, 
								     aRoundTripTime, 
								     aSize, 
								     1));
		    } catch(Exception e) {
			e.printStackTrace();
		    }
		}
	    }
	}
        
        private class TimeoutTask implements Runnable {
            public void run() {
                // Times out by cancelling, which also sends CancelARPC to the server.
                TResponse.this.cancel(true);
            }
        }
        
    }
    
    /**
       This daemon thread reads objects from a socket when the
       BGMAsyncServer has answered to a forward request.
    */
    private class TReader implements Runnable {
	
	private boolean iContinue=true;

	void Stop() {
	    // Cleared before closing so the resulting AsynchronousCloseException is treated as a
	    // normal stop and not printed.
	    iContinue = false;
	    CloseSocketR();	
	}

	public void run() {
	    Exception ex = null;
	    try {
		while (iContinue) {
		    byte [] buf = BGM_TSupport.ReadBlock(iSocketR.socket());
		    onResponse(buf,0,buf.length);
		}
	    } catch(AsynchronousCloseException e) {
		if(iContinue) {
		    e.printStackTrace();
		    ex = e;
		}
	    } catch (Exception e) {
		e.printStackTrace();
		ex = e;
	    }
	    // Any exit from the loop of the current reader resets the client; ex stays null when Stop
	    // ended the read. A reader already replaced by a reset leaves the new channels alone.
	    synchronized(BGM_TAsyncClient.this) {
		if(iReader==this) Reset(ex);
	    }
	}
    }
}
