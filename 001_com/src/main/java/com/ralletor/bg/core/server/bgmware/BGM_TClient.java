/*
 * Connects to a server over TCP, either directly by host and port or by asking a pooled helper
 * client on port 8088 of a host to locate a named server. Once connected it exchanges
 * length-framed blocks through BGM_TSupport. The server opens with a version, revision and name,
 * then answers each request table with a status object and a result that may be gzip-compressed.
 * RPC reconnects lazily whenever the socket is null, retries I/O failures, resends calls answered
 * with BGM_ETryAgain, and reports timing to static invocation listeners. Shared static state holds
 * a weak registry of clients, lookup pools keyed by identification and host, a name-to-address map
 * used when DNS is bypassed, and settings read from system properties. Two setup methods open an
 * extra data channel, one by connecting out and one by accepting a call-back.
 */
package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observer;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Each instance owns at most one socket at a time, and every request on it is serialized through
 * the synchronized RPC method.
 */
public class BGM_TClient
{
    /**
     * Method name sent as the second request on the extra channel opened by SetupConnection2.
     */
    final static String sMethMakeConnectionWith2    = "MakeConnectionWith2";
    
    
    /**
     * Default identification shared by the process; the constructor fills it from the runtime
     * MXBean name, or "java" if that fails, when SetClientIdentification has not set it first.
     */
    private static String sClientIdentification = null;
    
    
    /**
     * When true, Reconnect and every RPC print their target and request to standard output.
     */
    private static boolean sDoRPCLogging   = false;
    /**
     * When true, each retried RPC prints the attempt count, the request and the stack trace of the
     * I/O failure.
     */
    private static boolean sDoRPCRetriesExceptionLogging   = false;

    /**
     * Set only by the static initializer; when true, RPC delays after every response through
     * slowDown.
     */
    private static boolean sSimulateSlowConnection = false;

    /**
     * Null means no listener is registered; RPC checks this before taking timestamps, and
     * removeInvocationListener sets it back to null when the last listener leaves.
     */
    private static Vector<BGM_IInvocationListener> sInvocationListeners;


    /**
     * Held weakly so the registry never keeps a client alive. The constructor adds each entry and
     * only CancelConnection removes one; cleared entries stay until then.
     */
    private static Vector<WeakReference<BGM_TClient>> sClients = new Vector<WeakReference<BGM_TClient>>();

    // Latency of slow connection simulation in ms
    private static int sSimulatedLatency   = 160;

    // Bandwidth of slow connection simulation in Kbits/s
    private static int sSimulatedBandwidth = 1800;

    
    /**
     * Key under which the local socket address is stored inside the cookie table.
     */
    static final String sClientCookieKey = "CLIENT";
    /**
     * Request key that carries the cookie table when cookies are enabled.
     */
    public  static final String sCookieKey = "COOKIE";

    
    /**
     * Mode values a caller can pass as pMode; SetConnectionAddress stores it and FindServerAddress
     * forwards it unchanged to the LocateEx lookup.
     */
    public static final int StartAsNeeded = 0;
    public static final int WaitUntilStarted = 1;
    public static final int OnlyUpAndRunning = 2;

    /**
     * Passed to Socket.connect, where 0 means wait without limit for the TCP connection.
     */
    private int iSocketConnectionTimeout = 0;
    /**
     * Number of extra tries Reconnect allows after the first failure. With the default 5, up to
     * six connects are tried, and a value of 0 or less makes Reconnect throw at once.
     */
    private int iConnectAttempts;    
    /**
     * Pause in milliseconds between failed connect tries.
     */
    private int iConnectInterval;
    /**
     * Read timeout in milliseconds for RPC overloads that take none; 120000 ms before any factor
     * is applied.
     */
    private int iDefaultTimeOut = 120 * 1000;
    /**
     * Read timeout for the server greeting during Reconnect; the invocation events also carry it.
     */
    private int iConnectTimeOut = 15 * 1000;
    /**
     * Number of I/O failures RPC tolerates, reconnecting after each, before it rethrows.
     */
    private int iRPCRetries = BGM_TSupport.RPC_ATTEMPTS;
    
    /**
     * Host of the server in direct mode, or host of the lookup service when iName is set.
     */
    private String iHost;
    /**
     * Non-null selects lookup mode in Reconnect and is checked against the name in the server
     * greeting.
     */
    private String iName;
    private int iInstance;
    private int iMode;
    
    /**
     * Stays 0 in lookup mode, where the port comes from the located address.
     */
    private int iPort;
    
    /**
     * Null means not connected; RPC then calls Reconnect before sending.
     */
    private Socket iSocket;
    private boolean iCookieEnabled = false;
    /**
     * Created on the first cookie-enabled call and reused for all later calls.
     */
    private Hashtable<String,String> iCookie;
    /**
     * Local "address:port" of the current socket, renewed on every connect and sent as the CLIENT
     * cookie.
     */
    private String iCltIdf;
    /**
     * Sent to the server after each connect, used as the lookup pool key, and prefixed to error
     * messages.
     */
    private String iClientIdf;
    /**
     * Log prefix rebuilt by each Reconnect from the name, or from the port in direct mode.
     */
    private String iRPCLogId = "";

    
    /**
     * Reusable output buffer with an initial 4096 bytes, handed to WriteBlock for every request.
     */
    private BGM_TByteArrayOutputStream iBuffer;
    /**
     * Parser reused across calls. It is re-pointed at each response and detached again in the RPC
     * finally block.
     */
    private BG_TInputStream iBGInStream;
    
    /**
     * Kept so CancelConnection removes exactly this client's registry entry.
     */
    private WeakReference<BGM_TClient> iWeakThis;

    /**
     * Told Boolean.TRUE after every successful connect.
     */
    private Observer iConnObserver;


    /**
     * Copies the live clients under the registry lock, packing them to the front and trimming the
     * array when some references were cleared. Three entries with the middle one collected give an
     * array of two; the cleared entry itself stays in sClients.
     */
    public static BGM_TClient[] getClients() {
        synchronized(sClients) {
            int size = sClients.size();
            int newsize=0;
            BGM_TClient[] result = new BGM_TClient[size];
            for (int i=0; i<size; i++) {
                result[newsize] = sClients.elementAt(i).get();
                if (result[newsize]!=null) {
                    newsize++;
                }
            }
            if(size!=newsize) {
                result = Arrays.copyOf(result, newsize);
            }
            return result;
        }
    }

    public static void SetRPCLogging(boolean pDoLogging)
    {
        sDoRPCLogging = pDoLogging;
    }

    public static void SetRPCRetriesExceptionLogging(boolean pDoLogging)
    {
    	sDoRPCRetriesExceptionLogging = pDoLogging;
    }

    /**
     * Also published as system property bgmware.clientidf, ignoring any failure. Only clients
     * constructed afterwards pick it up, because the constructor copies the value.
     */
    public static void SetClientIdentification(String pIdentification)
    {
        sClientIdentification = pIdentification;
        
        try
        {
            if (pIdentification != null)
            {
                System.getProperties().put("bgmware.clientidf", pIdentification);
            }
        }
        catch (Throwable tThrowable) {}
    }

    /**
     * Read when a lookup pool is created, so it affects only pools made after this call.
     */
    public static void SetBGMDProxyPoolSize(int pPoolSize)
    {
        sBGMDProxyPoolSize = pPoolSize;
    }

    /**
     * Connect timeout in milliseconds used by every Socket.connect in Reconnect.
     */
    public int getSocketConnectionTimeout() {
		return iSocketConnectionTimeout;
	}


	public void setSocketConnectionTimeout(int socketConnectionTimeout) {
		this.iSocketConnectionTimeout = socketConnectionTimeout;
	}


	/**
	 * The observer receives Boolean.TRUE each time Reconnect succeeds.
	 */
	public void setConnectionObserver(Observer pObserver)
    {
        iConnObserver = pObserver;
    }
    
    
    //-----------------------
    
    public void SetIdentification(String pIdentification)
    {
        // Takes effect on the next Reconnect, which sends it to the server; it also changes which
        // lookup pool FindServerAddress borrows from.
        iClientIdf = pIdentification;
    }
    
    
    public String GetIdentification()
    {
        return iClientIdf;
    }


    //-----------------------

    
    public static void SetTimeOutFactor(double pFactor)
    {
        System.out.println("BGM_TClient(j):applying timeout factor "+pFactor);
        // The factor stays applied to every later read timeout through CalcTimeOut; for example
        // 1.5 turns the 120000 ms default into 180000 ms.
        sApplyFactor = true;
        sTimeOutFactor = pFactor;
    }

    
    /**
     * Shuts down every lookup pool and empties the map under its lock; the next name lookup builds
     * a fresh pool.
     */
    public static void FreeResources()
    {
        synchronized (sBGMDProxies)
        {
            Iterator<TBGMDResourcePool> tIterator = sBGMDProxies.values().iterator();
            while (tIterator.hasNext())
            {
                TBGMDResourcePool tResourcePool = tIterator.next();
                tResourcePool.ShutDown(-1);
            }
            sBGMDProxies.clear();
        }
    }
    
    
    //-------------------------------------
    
    public BGM_TClient()
    {
        // Defaults allow up to six connect tries, one second apart.
        iConnectAttempts = 5;
        iConnectInterval = 1000;
        // The first instance created fills the shared identification when none has been set; each
        // instance then keeps its own copy.
        if (sClientIdentification == null)
        {
            try
            {
                sClientIdentification = ManagementFactory.getRuntimeMXBean().getName();
            }
            catch (Throwable tThrowable)
            {
                sClientIdentification = "java";
            }
        }
        iClientIdf = sClientIdentification;
        iBuffer = new BGM_TByteArrayOutputStream(0x1000);
        iWeakThis = new WeakReference<BGM_TClient>(this);
        // Registers the weak self-reference so getClients can list this client.
        sClients.add(iWeakThis);
    }
    
    
    /**
     * Locates the named server through the lookup service on pHost with instance 0 and mode 0,
     * then connects immediately.
     */
    public BGM_TClient(String pHost, String pName)
        throws UnknownHostException, IOException, Exception
    {
        this();
        SetConnectionAddress(pHost, pName, 0, 0);
        Reconnect();
    }
    
    
    /**
     * Connects directly to pHost:pPort without a name lookup and without the greeting name check.
     */
    public BGM_TClient(String pHost, int pPort)
        throws UnknownHostException, IOException, Exception
    {
        this();
        SetHostPort(pHost, pPort);
        Reconnect();
    }
    
    
    public void SetConnectionAddress(String pHost, String pName)
    {
        SetConnectionAddress(pHost, pName, 0, 0);
    }
    
    
    /**
     * Only stores the target; an open socket stays in use until it is reset or fails. The port is
     * cleared to 0 because lookup mode takes the port from the located address.
     */
    public void SetConnectionAddress(String pHost, String pName, int pInstance, int pMode)
    {
        iHost = pHost;
        iPort = 0;
        iName = pName;
        iInstance = pInstance;
        iMode = pMode;
    }
    
    
    /**
     * Clears the name so the next Reconnect connects directly and skips the server name check.
     */
    public final void SetHostPort(String pHost, int pPort)
    {
        iHost = pHost;
        iPort = pPort;
        iName = null;
        iInstance = 0;
        iMode = 0;
    }
    
    
    /**
     * Closes and forgets the socket but keeps the client registered; the next RPC reconnects.
     */
    public void ResetConnection()
    {
        if (iSocket != null)
        {
            try
            {
                iSocket.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            iSocket = null;
        }                
    }

    
    /**
     * Also drops the client from the registry, so getClients stops listing it even if a later RPC
     * reconnects it.
     */
    public void CancelConnection()
    {
        sClients.remove(iWeakThis);
        if (iSocket != null)
        {
            try
            {
                iSocket.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            iSocket = null;
        }                
    }

    
    public String GetHost()
    {
        return iHost;
    }
    
    
    public int getPort()
    {
        return iPort;
    }
    
    
    public String GetServerName()
    {
        return iName;
    }
    
    
    public final void SetDefaultTimeOut(int pTimeOut)
    {
        iDefaultTimeOut = pTimeOut;
    }
    
    
    public final int GetDefaultTimeOut()
    {
        return iDefaultTimeOut;
    }
    
    
    public final void SetConnectTimeOut(int pTimeOut)
    {
        iConnectTimeOut = pTimeOut;
    }
    
    
    public final int GetConnectTimeOut()
    {
        return iConnectTimeOut;
    }
    
    
    public void SetCookieEnabled(boolean pEnabled)
    {
        iCookieEnabled = pEnabled;
    }
    
    
    Socket GetSocket()
    {
        return iSocket;
    }

    
    /**
     * Returns null while disconnected instead of failing.
     */
    InputStream GetInputStream()
        throws IOException
    {
        if (iSocket != null)
        {
            return iSocket.getInputStream();
        }
        else
        {
            return null;
        }
    }


    /*
     * ---------------------------------------------------------------------
     * 
     *  Reconnect
     * 
     * ---------------------------------------------------------------------
     */
    
    
    public void Reconnect()
        throws UnknownHostException, IOException, Exception
    {
        // Refuses to run at all when no connect attempts are allowed.
        if (iConnectAttempts <= 0)
        {
            throw new IOException("ConnectAttempts zero");
        }

        // In direct mode with port 8088 the prefix is "BGM_TClient-8088:".
        iRPCLogId = "BGM_TClient-"+(iName!=null ? iName : ""+iPort)+":";
        if (sDoRPCLogging)
        {
            System.out.println(iRPCLogId+"Reconnect");
        }
        
        int tAttempts = 0;
        boolean tConnected = false;
        BGM_TAddress tBGM_TAdress = null;
        try
        {

        	// Each pass builds a fresh socket. Some failures end the loop, some are retried after
        	// a pause, and BGM_ETryAgain restarts it without a pause.
        	while (!tConnected)
        	{
        		// Cleared every pass so the handlers and the final error message see only this
        		// pass's socket and address.
        		iSocket = null;
        		tBGM_TAdress = null;

        		// The name is located again on every pass, so a server that moved between tries is
        		// still found.
        		if (iName != null)
        		{
        			tBGM_TAdress = FindServerAddress(iClientIdf, iHost, iName, iInstance, iMode);
        		}
        		else
        		{
        			tBGM_TAdress = new BGM_TAddress(iHost, iPort, null);
        		}

        		int tServerVersion = 0;
        		int tServerRevision = 0;
        		String tServerName = null;
        		try 
        		{
        			try
        			{
        				String tHostAddr = tBGM_TAdress.Host();
        				// With DNS bypass on, a host name known to sEtcHosts is swapped for its
        				// stored address before connecting.
        				if(sIgnoreDNS){
        					String tResolvedHost = TBGMDResource.GetEtcHosts(tHostAddr);
        					if (tResolvedHost != null) {
        						tHostAddr = tResolvedHost;
        					}
        				}
        				iSocket = new Socket();

        				InetSocketAddress address = null;
        				try {
        					// A null host falls back to the loopback address, which
        					// InetAddress.getByName gives for null.
        					if (tHostAddr!=null) {
        						address = new InetSocketAddress(tHostAddr, tBGM_TAdress.Port());
        					} else {
        						address = new InetSocketAddress(InetAddress.getByName(null), tBGM_TAdress.Port());
        					}
        					iSocket.connect(address, iSocketConnectionTimeout);

        				} catch (IOException e) {
        					// Closes the unconnected socket. UnknownHostException is rethrown
        					// unchanged so the handler below can retry through sEtcHosts. Every
        					// other I/O error is wrapped in a plain IOException, which no longer
        					// matches the timeout or ConnectException handlers and therefore
        					// reaches the generic handler, which retries it.
        					iSocket.close();
        					iSocket = null;
        					if (e instanceof UnknownHostException) {
        						throw e;
        					}
        					throw new IOException("Problem-connecting-to "+tBGM_TAdress+" ("+address+")",e);
        				}
        				// A zero linger makes close reset the connection immediately instead of
        				// draining it; keep-alive follows the bg.keepalive property.
        				iSocket.setSoLinger(true, 0);
        				iSocket.setKeepAlive(sUseKeepAlive);
        			}
        			catch (UnknownHostException e)
        			{

        				String tResolvedHost = null;
        				if(!sIgnoreDNS) {
        					tResolvedHost = TBGMDResource.GetEtcHosts(tBGM_TAdress.Host());
        				}
        				if(tResolvedHost==null) {
        					throw e;
        				}

        				iSocket = new Socket();
        				try {
        					iSocket.connect(
        							new InetSocketAddress(tResolvedHost,tBGM_TAdress.Port()),
        							iSocketConnectionTimeout
        					);
        				} catch (IOException ioex) {
        					// Rethrown unwrapped, so a refused connection here ends Reconnect
        					// through the ConnectException handler and a timeout ends it through
        					// the timeout handler, both without a retry.
        					iSocket.close();
        					iSocket = null;
        					throw ioex;
        				}
        				iSocket.setSoLinger(true, 0);
        				iSocket.setKeepAlive(sUseKeepAlive);
        			}
        			try
        			{
        				if (iSocket!=null)
        				{
        					// Limits the wait for the greeting, scaled by the timeout factor;
        					// failures to set it are ignored.
        					iSocket.setSoTimeout(CalcTimeOut(iConnectTimeOut));
        				}
        			}
        			catch (Exception tSE)
        			{
        			}

        			// Recorded before any request so the CLIENT cookie names this socket's local
        			// endpoint.
        			iCltIdf = Socket2Idf(iSocket);
        			
        			// A greeting that does not arrive in time raises an InterruptedIOException,
        			// which ends Reconnect without a retry.
        			byte[] tByteArray = BGM_TSupport.ReadBlock(iSocket);

        			ByteArrayInputStream tBAStream = new ByteArrayInputStream(tByteArray);
        			BG_TInputStream tBGStream = new BG_TInputStream(tBAStream);

        			// The greeting holds two unsigned 16-bit numbers and a name; any other type
        			// fails the cast and is retried as a generic error.
        			tServerVersion = ((BG_TUInt16)tBGStream.ReadObject()).intValue();
        			tServerRevision = ((BG_TUInt16)tBGStream.ReadObject()).intValue();
        			tServerName = (String)tBGStream.ReadObject();

        			// Lookup mode demands that the server names itself as asked; a mismatch raises
        			// BGM_EVersionConflict, which is never retried.
        			if (iName != null && !iName.equals(tServerName))
        			{
        				String tMessage = iClientIdf+": Connecting to "+iName+" but connected to "+tServerName+"(BGMD: "+tBGM_TAdress+")";
        				System.out.println(iRPCLogId+"Reconnect");
        				BG_EException tBGM_TException = new BG_EException();
        				tBGM_TException.SetSubClassName("BGM_EVersionConflict");
        				tBGM_TException.SetMessage(tMessage);
        				throw tBGM_TException;
        			}

        			// Marked connected before the identification call, so a failure of that call
        			// does not make the loop try again.
        			tConnected = true;

        			// recover socket's identification
        			try
        			{
        				// Failures of this call are ignored, leaving the connection in place.
        				RPC("SetClientIdentification", iClientIdf);
        			}
        			catch (Exception tException)
        			{
        			}
        		}
        		catch (InterruptedIOException tTimeOutException)
        		{
        			// Timeouts close the socket and end Reconnect at once without using the
        			// attempt counter.
        			if (iSocket != null)
        			{
        				iSocket.close();
        				iSocket = null;
        			}
        			throw tTimeOutException;
        		}
        		catch (ConnectException tConnectException)
        		{
        			if (iSocket!=null)
        			{
        				iSocket.close();
        				iSocket = null;
        			}

        			throw tConnectException;
        		}
        		catch (Exception tException)
        		{
        			if (iSocket!=null)
        			{
        				iSocket.close();
        				iSocket = null;
        			}

        			// BGM_EServerStartFailed and BGM_EVersionConflict end Reconnect at once.
        			// BGM_ETryAgain starts a new pass immediately, without counting an attempt or
        			// sleeping. Any other subtype is counted like a plain error.
        			if (tException instanceof BG_EException)
        			{
        				if ("BGM_EServerStartFailed".equals(((BG_EException)tException).GetSubClassName()))
        				{
        					throw tException;
        				}
        				else if ("BGM_EVersionConflict".equals(((BG_EException)tException).GetSubClassName()))
        				{
        					throw tException;
        				}
        				else
        				{
        				    if ("BGM_ETryAgain".equals(((BG_EException)tException).GetSubClassName()))
        				    {
        				        continue;
        				    }
        				}
        			}

        			// Counted per failure: with iConnectAttempts at 1, the first failure raises
        			// the count to 1 and sleeps, and the second failure rethrows.
        			if (tAttempts >= iConnectAttempts)
        			{
        				throw tException;
        			}
        			tAttempts++;

        			// Wait
        			try
        			{
        				// An interrupt only shortens the pause; the loop continues.
        				Thread.sleep(iConnectInterval);
        			}
        			catch (Exception tE) {}
        		}
        		finally
        		{
        			try
        			{
        				if (iSocket!=null)
        				{
        					// Zero means reads block without limit until RPC sets its own per-call
        					// timeout.
        					iSocket.setSoTimeout(0); // restore
        				}
        			}
        			catch (Exception tSE)
        			{
        			}
        		}

        		// Only server version 1 is accepted; any other version raises BGM_EVersionConflict
        		// carrying both version strings.
        		if (tConnected && tServerVersion != 1)
        		{
        			Hashtable<String,String> tData = new Hashtable<String,String>(2);
        			tData.put("Server Version", tServerVersion+"."+tServerRevision);
        			tData.put("Client Version", "1.0");
        			BG_EException tBGM_TException = new BG_EException();
        			tBGM_TException.SetData(tData);
        			tBGM_TException.SetSubClassName("BGM_EVersionConflict");
        			throw tBGM_TException;
        		}

        		if (tConnected && iConnObserver != null)
        		{
        			iConnObserver.update(null, Boolean.TRUE);
        		}
        	}
        	
        }
        catch (Exception tException)
        {
        	StringBuffer tMessage = new StringBuffer(100);
        	if (iClientIdf!=null)
        	{
        		tMessage.append(iClientIdf);
        	}
        	tMessage.append(" BGM_TClient:Reconnect failed to ");

        	if (tBGM_TAdress != null)
        	{
        		tMessage.append(tBGM_TAdress.Host());
        		tMessage.append("(");
        		tMessage.append(tBGM_TAdress.Port());
        		tMessage.append(").");
        	}
        	// In lookup mode the message also names the lookup host, server name and instance.
        	if (iName != null)
        	{
        		// displays address obtained from server too
        		tMessage.append("Address obtained from BGMD at ");
        		tMessage.append(iHost);
        		tMessage.append(" for name:");
        		tMessage.append(iName);
        		tMessage.append("(");
        		tMessage.append(iInstance);
        		tMessage.append(")");
        	}
        	
        	System.err.println(tMessage.toString());

        	throw tException;
        }
        
    }

    
        
    /*
     * ---------------------------------------------------------------------
     * 
     *  FindServerAddress
     * 
     * ---------------------------------------------------------------------
     */

	private static int CalcTimeOut(int pTimeOut)
	{
	    // Math.rint rounds half to even, so 15000 ms with factor 1.5 gives 22500 ms; a timeout of
	    // 0 stays 0 whatever the factor.
	    int rRes = pTimeOut;
	    
	    if (sApplyFactor)
	    {
	        rRes = (int)Math.rint(pTimeOut * sTimeOutFactor);
	    }
	    
	    return rRes;
	}

	
    /**
     * Borrows a pooled lookup client for this identification and host and asks it LocateEx with
     * the name, the instance as an unsigned 16-bit value and the mode as an unsigned 8-bit value.
     * The returned address text is parsed into a BGM_TAddress. A successful resource is checked
     * back in by the finally block; a failed one is thrown out instead.
     */
    private BGM_TAddress FindServerAddress(String pClientIdf, String pHost, String pName, int pInstance, int pMode)
        throws Exception
    {
        BGM_TAddress rRes;
        TBGMDResource tBGMDResource = null;
        
        try
        {
            tBGMDResource = BorrowBGMDResource(pClientIdf, pHost);
            
            String tAddress = (String)tBGMDResource.GetBGMDProxy().RPC(sBGMDLookupTimeOut, "LocateEx", pName, new BG_TUInt16(pInstance), new BG_TUInt8(pMode));
            
            rRes = new BGM_TAddress(tAddress);
            // With DNS bypass on, an address whose host is known in sEtcHosts also records the
            // mapped address.
            if(sIgnoreDNS){
	            String tResolvedHost =
	            		TBGMDResource.GetEtcHosts(rRes.Host());
	            if(tResolvedHost!=null) {
	                rRes.SetResolvedHost(tResolvedHost);
	            }
            }
        }
        catch (Exception tException)
        {
        	// Discards the resource and its connection, then nulls the variable so the finally
        	// block does not check it back in.
        	GiveUpBGMDResource(tBGMDResource);
        	tBGMDResource = null;
            String tMessage = " BGMD-LocateEx failed for "+pName+"-"+pInstance+" on "+pHost; 
        	if (iClientIdf!=null)
        	{
        		tMessage = iClientIdf+tMessage;
        	}
            System.err.println(tMessage);

            throw tException;
        }
        finally
        {
            ReturnBGMDResource(tBGMDResource);
        }
        
        return rRes;
    }

    
    /*
     * ---------------------------------------------------------------------
     * 
     *  RPC
     * 
     * ---------------------------------------------------------------------
     */ 

    public Object RPC(BGM_TRequest pRequest) throws Exception{
    	// The String-based overloads all wrap their arguments through BGM_TRequest.builder and
    	// land here; this one unpacks the timeout, the request table and the transformer.
    	return RPC(pRequest.getTimeout(), pRequest.getRequest(),pRequest.getTransformer());
    }
    public Object RPC(String pMethod)
        throws Exception
    {
        // Reads iDefaultTimeOut at call time, so SetDefaultTimeOut affects later calls.
        return RPC(iDefaultTimeOut, pMethod);
    }
    
    
    public Object RPC(Hashtable pHashtable)
        throws Exception
    {
        return RPC(iDefaultTimeOut, pHashtable);
    }
    
    
    public Object RPC(String pMethod, Object... pParms)
        throws Exception
    {
        return RPC(iDefaultTimeOut, pMethod, pParms);
    }
    
    
    public Object RPC(int pTimeOut, String pMethod)
        throws Exception
    {
        // The cast passes a null parameter array rather than an array holding one null.
        return RPC(pTimeOut, pMethod, (Object[])null);
    }
    
    
    public Object RPC(int pTimeOut, String pMethod, Object... pParms)
        throws Exception
    {
        return RPC(BGM_TRequest.builder().timeout(pTimeOut).method(pMethod, pParms).build());
    }
    
    
    
    
    public synchronized Object RPC(int pTimeOut, Hashtable pRequest)
        throws Exception
    {
        return RPC(pTimeOut,pRequest,null);
    }
    /**
     * Synchronized, so each client runs one call at a time and the socket, output buffer and
     * parser are never shared between threads. Each pass reconnects if needed, attaches the
     * cookie, writes the request, reads one response block and parses a status and a result. It
     * loops again only for BGM_ETryAgain failures or retryable I/O errors.
     */
    public synchronized Object RPC(int pTimeOut, Hashtable pRequest,BGM_ITransformer pTransformer)
            throws Exception
        {
            // tAttempts counts only I/O retries, while tAttemptNbr counts every pass and is
            // reported in events.
            int tAttempts = 0;
            boolean tCompressed = false;
            boolean tSuccess = false;
            Object tResult = null;
            Socket tSocket = null;
            
            
            if (sDoRPCLogging)
            {
                try
                {
                    System.out.println(iRPCLogId+pRequest.get("M")+" - "+pRequest);
                }
                catch (Exception tException1)
                {
                    tException1.printStackTrace();
                }
            }

            int tAttemptNbr = 1;
            // Timestamps are taken only when listeners exist when the call starts.
            long tStartTime=0;
            int tNbrBytesRead = 0;
            if (sInvocationListeners != null)
            {
				tStartTime = System.currentTimeMillis();
            }
            try
            {
	            while (true)
	            {
	                try
	                {
	                    // An I/O error from this lazy reconnect is handled by the retry handler
	                    // below like a failed send.
	                    if (iSocket==null)
	                    {
	                        Reconnect();
	                    }
	
	                    if (iCookieEnabled)
	                    {
	                        // The cookie table persists across calls. Its CLIENT entry is
	                        // refreshed each pass because a reconnect changes the local address,
	                        // and the caller's request table is changed in place to carry it.
	                        if (iCookie==null)
	                        {
	                            iCookie = new Hashtable<String,String>(5);
	                        }
	                        iCookie.put(sClientCookieKey, iCltIdf);
	                        pRequest.put(sCookieKey, iCookie);
	                    }

	                    // Snapshot of the socket used by this pass, so the handlers can tell
	                    // whether Reconnect has replaced it meanwhile.
	                    tSocket = iSocket;
	                    BGM_TSupport.WriteBlock(tSocket, iBuffer, pRequest);
	
	                    try
	                    {
	                        // A timeout of 0 or less leaves the read timeout at whatever it was,
	                        // which after Reconnect means no limit.
	                        if (pTimeOut > 0)
	                        {
	                            tSocket.setSoTimeout(CalcTimeOut(pTimeOut));
	                        }
	                    }
	                    catch (Exception tSE)
	                    {
	                    }
	                    
	                    byte[] tBA = BGM_TSupport.ReadBlock(tSocket);
	                    // Applies the simulated delay only after the whole block has been read, so
	                    // it scales with the response size.
	                    if (sSimulateSlowConnection)
	                    {
	                        slowDown(tBA.length);
	                    }
	                    if (sInvocationListeners != null)
	                    {
	                        tNbrBytesRead = tBA.length;
	                    }
	                    
	                    // At most two parses of the same bytes: the first streams the gzip data
	                    // straight into the parser, and if that throws, the second decompresses
	                    // everything into memory before parsing.
	                    int tParseAttempts = 0;
	                    while (tParseAttempts < 2)
	                    {
	                        tParseAttempts++;
	                        
	                        // parse once
	                        ByteArrayInputStream tBAStream = new ByteArrayInputStream(tBA);
	                        // The same parser is re-pointed at a fresh stream over the response
	                        // bytes on each parse attempt.
	                        if (iBGInStream == null)
	                        {
	                            iBGInStream = new BG_TInputStream(tBAStream);
	                        }
	                        else
	                        {
	                            iBGInStream.SetInputStream(tBAStream);
	                        }
	                        
	                        Object tStatus = iBGInStream.ReadObject();

	                        // first object indicates if method invocation was okay
	                        tCompressed = false;
	                        // The status is either a Boolean or a string whose first character '1'
	                        // means success and whose second character '1' means a compressed
	                        // result. For example "11" is a compressed success, "10" a plain
	                        // success, and a string starting with '0' a failure whose result is
	                        // never compressed.
	                        if (Boolean.TRUE.equals(tStatus))
	                        {
	                            tSuccess = true;
	                        }
	                        else if (Boolean.FALSE.equals(tStatus))
	                        {
	                            tSuccess = false;
	                        }
	                        else
	                        {
	                            String tStatusString = (String)tStatus;
	                            tSuccess = (tStatusString.charAt(0) == '1');
	                            if (tSuccess)
	                            {
	                                tCompressed = (tStatusString.charAt(1) == '1');
	                            }
	                        }


	                        if (tCompressed)
	                        {
	                            // second attempt: decompress everything into a buffer before parsing
	                            if (tParseAttempts > 1)
	                            {
	
	                                // unzip once
	                                GZIPInputStream tGZIPInputStream = new GZIPInputStream(tBAStream);
	                                // Collects the whole inflated result first, starting with
	                                // three times the compressed size; the loop stops when read
	                                // returns -1 at the end of the data.
	                                BGM_TByteArrayOutputStream tBAOStream = new BGM_TByteArrayOutputStream(tBA.length*3);
	                                
	                                int tAvBytes = 1;
	                                byte[] tTmpBuf = new byte[0x2000];
	                                while (tAvBytes > 0)
	                                {
	                                    tAvBytes = tGZIPInputStream.read(tTmpBuf);
	                                    if (tAvBytes > 0)
	                                    {
	                                        tBAOStream.write(tTmpBuf, 0, tAvBytes);
	                                    }
	                                }

	                                // Replaces the shared parser with one over the inflated bytes.
	                                iBGInStream = new BG_TInputStream(new ByteArrayInputStream(tBAOStream.GetBuf()));
	                                tResult = iBGInStream.ReadObject();
	                            }
	                            else
	                            {
	                                // or unzip once
	                                try
	                                {
	                                    GZIPInputStream tGZIPInputStream = new GZIPInputStream(tBAStream);
	                                    BufferedInputStream tBufferedInputStream = new BufferedInputStream(tGZIPInputStream);
	                                    iBGInStream.SetInputStream(tBufferedInputStream);
	                                    
	                                    tResult = iBGInStream.ReadObject();
	
	                                    break;
	                                }
	                                catch (Throwable tThrowable)
	                                {
	                                    // The failure is only logged, and the loop then makes its
	                                    // second parse attempt.
	                                    System.err.println("Problem unzipping RPC-result for "+pRequest.get("M"));
	                                    tThrowable.printStackTrace(System.err);
	                                }
	                            }
	                        }
	                        else
	                        {
	                            tResult = iBGInStream.ReadObject();
	                            break;
	                        }
	                    }

	                    // only a failed call answered with BGM_ETryAgain is sent again
	                    if (tSuccess || !(tResult instanceof BG_EException)
	                            || !"BGM_ETryAgain".equals(((BG_EException)tResult).GetSubClassName()))
	                    {
	                        // A BGM_ETryAgain resend neither reconnects nor uses a retry; only
	                        // tAttemptNbr grows.
	                        break;
	                    }
	                }
	                catch (InterruptedIOException tException2)
	                {
	                    // On a timeout the socket is forgotten only if it is still the current
	                    // one, so the next call reconnects; the timeout is not retried.
	                    if (tSocket == iSocket)
	                    {
	                        iSocket = null;
	                    }
	                    throw tException2;
	                }
	                catch (IOException tException3)
	                {
	                    // Stream decoding errors are rethrown at once, since sending the call
	                    // again would not change the data.
	                    if (tException3 instanceof BG_TStreamException)
	                    {
	                        throw tException3;
	                    }

	                    // With iRPCRetries at 2, the first two I/O failures each reconnect and
	                    // resend, and the third is rethrown, giving three sends at most.
	                    if (tAttempts >= iRPCRetries)
	                    {
	                        throw tException3;
	                    }
	                    else
	                    {
	                    	if (sDoRPCRetriesExceptionLogging)
	                    	{
	                        System.out.println("RPC attempt ("+(tAttempts+1)+" of "+iRPCRetries+") failed for "+iRPCLogId+pRequest.get("M")+" - "+pRequest);
	                        tException3.printStackTrace();
	                    	}
	                    }
	                    tAttempts++;
	                    // An exception from this Reconnect is thrown from inside the handler, so
	                    // it leaves the loop without further retries.
	                    Reconnect();
	                }
	                finally
	                {
	                    // Clears the per-call read timeout after every pass; a failure here,
	                    // including a null socket, is ignored.
	                    try
	                    {
	                        if (pTimeOut > 0)
	                        {
	                            tSocket.setSoTimeout(0); // restore
	                        }
	                    }
	                    catch (Exception tSE)
	                    {
	                    }
	
	                    // Detaches the response bytes from the reused parser after every pass.
	                    if (iBGInStream!=null)
	                    {
	                        iBGInStream.SetInputStream(null);
	                    }
	                }
	                tAttemptNbr++;
	            }
            } catch( Exception e ) {
                
                // Reports the failure with the exception as the result, no byte count and success
                // false, then rethrows it.
                if (sInvocationListeners != null)
                {
                    try
                    {
                        long tEndTime = System.currentTimeMillis();
                        long tDuration = tEndTime - tStartTime;
                        fireInvocationEvent(
                            new BGM_TInvocationEvent(this,
                                                     iConnectTimeOut,
                                                     pRequest,
                                                     e,
                                                     null,
                                                     false,
                                                     tCompressed,
                                                     tDuration,
                                                     -1,
                                                     -1,
                                                     0,
                                                     tAttemptNbr));
                    }
                    catch (Exception tE)
                    {
                        tE.printStackTrace();
                    }
                }
                throw e;
            }


            // A success result goes through the transformer when one is given; a transformer
            // exception is reported with the raw result and then rethrown.
            if (tSuccess)
            {
            	Object tTransformedResult=null;
            	if(pTransformer!=null){
            		try{
            			tTransformedResult = pTransformer.transform(tResult);
            		}catch( Exception e ) {
            			if (sInvocationListeners != null)
            			{
            				try
            				{
            					long tEndTime = System.currentTimeMillis();
            					long tDuration = tEndTime - tStartTime;
            					fireInvocationEvent(
            						new BGM_TInvocationEvent(this,
            								iConnectTimeOut,
            								pRequest,
            								tResult,
            								e,
            								true,
            								tCompressed,
            								tDuration,
            								-1,
            								-1,
            								0,
            								tAttemptNbr));
            				}
            				catch (Exception tE)
            				{
            					tE.printStackTrace();
            				}
            			}
            			throw e;        		
            		}
            	}  
            	
            	if (sInvocationListeners != null)
            	{
            		try
            		{
            			long tEndTime = System.currentTimeMillis();
            			long tDuration = tEndTime - tStartTime;
            			fireInvocationEvent(
            				new BGM_TInvocationEvent(this,
            						iConnectTimeOut,
            						pRequest,
            						tResult,
            						tTransformedResult,
            						pTransformer!=null,
            						tCompressed,
            						tDuration,
            						-1,
            						-1,
            						tNbrBytesRead,
            						tAttemptNbr));
            		}
            		catch (Exception tE)
            		{
            			tE.printStackTrace();
            		}
            	}
            	// With a transformer the transformed value is returned, even when it is null.
            	return pTransformer!=null ? tTransformedResult : tResult;

            }
            else
            {
            	// A failed call turns its result object into an exception, which is thrown after
            	// the listeners are told.
            	Exception tEx = BG_TUtils.toResultException(tResult);
            	
            	if (sInvocationListeners != null)
            	{
            		try
            		{
            			long tEndTime = System.currentTimeMillis();
            			long tDuration = tEndTime - tStartTime;
            			fireInvocationEvent(
            				new BGM_TInvocationEvent(this,
            						iConnectTimeOut,
            						pRequest,
            						tEx,
            						null,
            						false,
            						tCompressed,
            						tDuration,
            						-1,
            						-1,
            						tNbrBytesRead,
            						tAttemptNbr));
            		}
            		catch (Exception tE)
            		{
            			tE.printStackTrace();
            		}
            	}

            	throw tEx;
            }

        }

    
    
    /*
     * ---------------------------------------------------------------------
     * 
     *  Server Debugging Support
     * 
     * ---------------------------------------------------------------------
     */ 
    
    
    public void SetSrvDebugLevel(Integer pDebugLevel)
        throws Exception
    {
    	// Uses a fixed 10 second timeout instead of the default.
    	RPC(10000, "SetDebugLevel", pDebugLevel);
    }
    
    
    /**
     * Probes the socket with a read of up to one second. End of stream or an I/O error means
     * disconnected, and a timeout means still connected. A byte that does arrive is consumed and
     * lost, is logged, and counts as connected.
     */
    public boolean IsDisconnected()
    {
        boolean rResult;
        
        if (iSocket == null)
        {
            rResult = true;
        }
        else
        {
            // Synchronized with RPC, so a probe waits for any call in progress and never reads a
            // response.
            synchronized (this)
            {
                int tTimeout = -1;
                
                try
                {
                    try
                    {
                        tTimeout = iSocket.getSoTimeout();
                        iSocket.setSoTimeout(1000);
                    }
                    catch (Exception tSE)
                    {
                    }
                    
                    int tBlah = iSocket.getInputStream().read();
                    if (tBlah < 0)
                    {
                        rResult = true;
                    }
                    else
                    {
                        System.out.println("BGM_TClient:IsDisconnected test: lost 1 byte:"+tBlah);
                        rResult = false;
                    }
                }
                catch (InterruptedIOException tE)
                {
                    rResult = false;
                }
                catch (IOException tIOException)
                {
                    rResult = true;
                }
                finally
                {
                    // Restores the previous timeout only if it could be read; -1 marks that
                    // reading it failed.
                    if (tTimeout != -1)
                    {
                        try
                        {
                            iSocket.setSoTimeout(tTimeout);
                        }
                        catch (Exception tSE)
                        {
                        }
                    }
                }
            }
        }
        
        return rResult;
    }
    
    
    public void SetRPCRetries(int pRetries)
    {
        iRPCRetries = pRetries;
    }
    
    
    public int GetConnectAttempts()
    {
        return iConnectAttempts;
    }
    
    
    /**
     * Returns this so the setting can be chained, as the lookup client does before connecting.
     */
    public BGM_TClient SetConnectAttempts(int pConnectAttempts)
    {
        iConnectAttempts = pConnectAttempts;
        return this;
    }
    
    
    public int GetConnectInterval()
    {
        return iConnectInterval;
    }
    
    
    public BGM_TClient SetConnectInterval(int pConnectInterval)
    {
        iConnectInterval = pConnectInterval;
        return this;
    }
    
    
    /**
     * Synchronized on the class, the same lock fireInvocationEvent holds, so the list never
     * changes during a dispatch.
     */
    public static synchronized void addInvocationListener(BGM_IInvocationListener l)
    {
        if (sInvocationListeners == null)
        {
            sInvocationListeners = new Vector<BGM_IInvocationListener>();
        }
        sInvocationListeners.add(l);
    }

    
    /**
     * Resets the list to null when it empties, which switches off timing and events in RPC.
     */
    public static synchronized void removeInvocationListener(BGM_IInvocationListener l)
    {
        if (sInvocationListeners == null)
        {
            return;
        }
        sInvocationListeners.remove(l);
        if (sInvocationListeners.isEmpty())
        {
            sInvocationListeners = null;
        }
    }

    
    /**
     * Drops all current listeners and then installs the default one only when enabled; returns
     * null when disabled.
     */
    static synchronized BGM_IInvocationListener InstallDefaultInvocationListener(boolean pEnable)
    {
        BGM_TDefaultInvocationListener rListener = null;
        
        // cleanup
        sInvocationListeners = null;

        // possibly enable
        if (pEnable)
        {
            rListener = new BGM_TDefaultInvocationListener(true);
            addInvocationListener(rListener);
        }

        return rListener;
    }

    
    /**
     * Builds the local IP text, a colon and the local port, or returns null when there is no
     * socket.
     */
    private static String Socket2Idf(Socket pSocket)
    {
        String rRes = null;

        if (pSocket != null)
        {
            StringBuffer tBuffer = new StringBuffer(25);
            tBuffer.append(pSocket.getLocalAddress().getHostAddress());
            tBuffer.append(":");
            tBuffer.append(pSocket.getLocalPort());
        
            rRes = tBuffer.toString();
        }
        
        return rRes;
    }
    
    
    //-------------------------------------
    
    public void SetupConnection2(Observer pObserver, Integer pEncryption) throws Exception {
    	// Same as the three-argument form without the optional second parameter.
    	SetupConnection2(pObserver, pEncryption,null);
	}
    
    /**
     * Needs a current connection, because it opens a second blocking channel to the same remote
     * address. It reads that channel's greeting, identifies itself as the client identification
     * plus "-data", then asks for MakeConnectionWith2 with the encryption value. The connected
     * channel is handed to the observer, and a failure reply closes the channel and throws the
     * converted result.
     */
    public void SetupConnection2(Observer pObserver, Integer pEncryption, String pParm) throws Exception {
    	SocketChannel tSocketChannel = SocketChannel.open(iSocket.getRemoteSocketAddress());    	
    	byte[] tByteArray = BGM_TSupport.ReadBlock(tSocketChannel.socket());
    	
    	ByteArrayInputStream tBAStream = new ByteArrayInputStream(tByteArray);
    	BG_TInputStream tBGStream = new BG_TInputStream(tBAStream);
    	// The greeting is read only to consume it; its version and name are not checked here.
    	int tServerVersion = ((BG_TUInt16)tBGStream.ReadObject()).intValue();
    	int tServerRevision = ((BG_TUInt16)tBGStream.ReadObject()).intValue();
    	String tServerName = (String)tBGStream.ReadObject();    	

    	Hashtable tRequest = new Hashtable(4);
    	tRequest.put("M", "SetClientIdentification");
    	tRequest.put("P1", iClientIdf+"-data");
    	BGM_TSupport.WriteBlock(tSocketChannel.socket(), iBuffer, tRequest);
    	tByteArray = BGM_TSupport.ReadBlock(tSocketChannel.socket());
    	tBAStream = new ByteArrayInputStream(tByteArray);
    	tBGStream = new BG_TInputStream(tBAStream);
    	// Unlike RPC, only a Boolean status is accepted here, and the result is never
    	// decompressed.
    	Boolean tSuccess = Boolean.valueOf(((Boolean)tBGStream.ReadObject()).booleanValue());
    	Object tResult = tBGStream.ReadObject();
    	if (!tSuccess.booleanValue()) {
    		tSocketChannel.close();
    		throw BG_TUtils.toResultException(tResult);
    	}

    	// Reuses the same table for the second request after removing the identification entries.
    	tRequest.clear();
    	tRequest.put("M", sMethMakeConnectionWith2);
    	tRequest.put("P1", pEncryption);
    	if(pParm!=null) {
        	tRequest.put("P2", pParm);
    	}
    	BGM_TSupport.WriteBlock(tSocketChannel.socket(), iBuffer, tRequest);
    	tByteArray = BGM_TSupport.ReadBlock(tSocketChannel.socket());
    	
    	tBAStream = new ByteArrayInputStream(tByteArray);
    	tBGStream = new BG_TInputStream(tBAStream);
    	tSuccess = Boolean.valueOf(((Boolean)tBGStream.ReadObject()).booleanValue());
    	tResult = tBGStream.ReadObject();
    	if (!tSuccess.booleanValue()) {
    		tSocketChannel.close();
    		throw BG_TUtils.toResultException(tResult);
    	}
    	
    	// The observer takes ownership of the open channel.
    	pObserver.update(null, tSocketChannel);
    	return ;
	}    
    
    /**
     * Listens on an ephemeral port of the local host with a backlog of 3, starts an acceptor
     * thread and a 30 second watcher, then asks the server with a 25 second timeout to connect
     * back. The observer gets either the accepted channel or an Exception("TimeOut.") if the
     * watcher fires first.
     */
    public void SetupConnection(Observer pObserver, Integer pEncryption) throws Exception
	{
		ServerSocketChannel tServerSocketChannel = ServerSocketChannel.open();
		tServerSocketChannel.socket().bind(new InetSocketAddress(InetAddress.getLocalHost(),0),3);

		TAcceptor tAcceptor = new TAcceptor(tServerSocketChannel, pObserver);
		TAcceptor tWatcher = new TAcceptor(tAcceptor);

		tAcceptor.Start();
		tWatcher.Start();

		RPC(25000, "MakeConnectionWith", new Object[]{
                		tServerSocketChannel.socket().getInetAddress().getHostAddress(),
                		new Integer(tServerSocketChannel.socket().getLocalPort()),
                		pEncryption});
	}
	
	
	//------------------------------------------------------------------------------------------------------------------------
	
	private static class TAcceptor implements Runnable
    {
		/**
		 * Listening channel for the acceptor; the watcher has none.
		 */
		private ServerSocketChannel iSockCh;
		private Observer iObs;
		/**
		 * True for the accepting thread, false for the watcher.
		 */
		private boolean iTypeDo;
		/**
		 * Non-null while the thread runs; run clears it at the end, which lets Cancel tell whether
		 * the acceptor has already finished.
		 */
		private Thread iThread;
		private String iName;
		private TAcceptor iPartner;

		
		TAcceptor(ServerSocketChannel pSockCh, Observer pObs)
		{
		    // Named after the listening port so log lines from the pair can be matched.
		    iName = "TAcceptor_"+pSockCh.socket().getLocalPort();
		    iSockCh = pSockCh;
			iTypeDo = true;
			iObs = pObs;
		}

		
		TAcceptor(TAcceptor pPartner)
		{
		    // The watcher only keeps its partner, whose channel and observer it touches in Cancel.
		    iName = pPartner.iName+"_watcher";
			iTypeDo = false;
			iPartner = pPartner;
		}
		

		void Start()
		{
			if (iThread == null)
			{
				iThread = new Thread(this, iName);
				// Daemon threads, so a pending accept or watch never keeps the JVM running.
				iThread.setDaemon(true);
			}
			iThread.start();
		}			

		/**
		 * Runs on the watcher thread and is synchronized with the end of the acceptor's run. If
		 * the acceptor is still waiting, its channel is closed, which makes the blocked accept
		 * throw, and the observer is told of the timeout; otherwise it just prints OK.
		 */
		private synchronized void Cancel() throws Exception
		{
			if (iThread!= null)
			{
				System.out.println(iThread.getName()+":timeout !!");
				if (iSockCh != null)
				{
					iSockCh.close();
				}

				if (iObs!= null)
				{
					iObs.update(null, new Exception("TimeOut."));
				}
			}
			else
			{
				System.out.println(Thread.currentThread().getName()+" OK.");
			}
		}
			
		public void run()			
		{
			try
			{
				if (iTypeDo)
				{
					RunDo();
				}
				else
				{
					RunCheck();
                }
			}
			catch (Throwable tThrowable)
			{
			    tThrowable.printStackTrace();
		    }

			// Cleared under the lock that Cancel takes, so Cancel sees either a running acceptor
			// or a finished one.
			synchronized (this)
			{
				iThread = null;
				iSockCh = null;
				iObs = null;
			}
		}

		private void RunDo() throws Exception
		{
		    String tInfo = iSockCh.socket().getInetAddress().getHostAddress()+":"+iSockCh.socket().getLocalPort();
		    System.out.println(iThread.getName()+" listening on:"+tInfo);
			// Accepts exactly one connection and then closes the listener, so no second call-back
			// can arrive.
			SocketChannel tCh = iSockCh.accept();
			iSockCh.close();
			System.out.println(iThread.getName()+" MadeConnectionWith:"+tInfo);
			
			// A blocking channel returns a channel or throws, so this guard only matters for a
			// non-blocking one.
			if (tCh != null)
			{
				iObs.update(null, tCh);
			}
		}// RunDo

		private void RunCheck() throws Exception
		{
		    System.out.println(iThread.getName()+" guarding timeout");
		    
		    // wait for incoming
			try
            {
                // An interrupt ends the wait early and triggers Cancel at once.
                Thread.sleep(30000);
            }
            catch (Throwable tThrowable)
            {
            }
			
			iPartner.Cancel();
		} //RunCheck
		
    } // TAcceptor
	
    
	//--------------------------------------------------------------------------------------------------------------------------
	

	private static Hashtable<String,TBGMDResourcePool> sBGMDProxies = new Hashtable<String,TBGMDResourcePool>(4);
    /**
     * Maps upper-case server names to numeric hosts; filled by UpdEtcHosts and read through
     * GetEtcHosts.
     */
    private static Hashtable<String,String>  sEtcHosts  = new Hashtable<String,String>(4);
    /**
     * Multiplier applied by CalcTimeOut once sApplyFactor is set.
     */
    private static double                    sTimeOutFactor  = 1.0;
    /**
     * Timeout in milliseconds for each LocateEx lookup, taken from property bgm.bgmd.lookup.
     */
    private static int                       sBGMDLookupTimeOut = 90 * 1000;
    private static boolean                   sApplyFactor = false;
    /**
     * Resolve host names through sEtcHosts before relying on DNS.
     */	    
    private static boolean                   sIgnoreDNS = false;
    /**
     * Keep-alive setting for every new socket; property bg.keepalive at 0 or below turns it off.
     */
    private static boolean                   sUseKeepAlive = true;

    /**
     * Passed to each lookup pool when it is constructed.
     */
    private static int                       sBGMDProxyPoolSize = 2;

    
    /**
     * Recognizes a heartbeat purely by the method name stored under key "M".
     */
    public static boolean isHeartbeatRequest(Hashtable<?, ?> pRequest) {
		return "IsKnownListener".equals(pRequest.get("M"));
	}

    
    static 
    {
        //-- experimental ----------------------------------------------------------------------------------------
        
        try
        {
            // The simulation is enabled only when the property is exactly "1".
            if ("1".equals(System.getProperty("bgmtclient.simulateslowconnection")))
            {
                sSimulateSlowConnection = true;
                
                String tLatency = System.getProperty("bgmtclient.simulatedlatency");
                if (tLatency != null)
                {
                    try
                    {
                        // A non-numeric value is printed and the default is kept.
                        sSimulatedLatency = Integer.valueOf(tLatency);
                    }
                    catch (Exception tE)
                    {
                        tE.printStackTrace();
                    }
                }
                System.out.println("Simulated Connection Latency: "+sSimulatedLatency+"ms");
                
                String tBandwidth = System.getProperty("bgmtclient.simulatedbandwidth");
                if (tBandwidth != null)
                {
                    try
                    {
                        sSimulatedBandwidth = Integer.valueOf(tBandwidth);
                    }
                    catch (Exception tE)
                    {
                        tE.printStackTrace();
                    }
                }
                System.out.println("Simulated Connection Bandwidth: "+sSimulatedBandwidth+"Kbit/s");
            }
        }
        catch (Exception tE)
        {
            tE.printStackTrace();
        }
        
        //--------------------------------
        
        String tClock = "java";
        try
        {
            // Runtime name used only to label the configuration log lines.
            tClock = ManagementFactory.getRuntimeMXBean().getName();
        }
        catch (Throwable tThrowable)
        {
        }
        
        try
        {
            String tTOF = System.getProperty("bgm.timeout.fac");
            if (tTOF!=null)
            {
            	// A non-numeric factor throws into the outer catch, which silently skips every
            	// setting after it as well.
            	double tFac = Double.parseDouble(tTOF);
                System.out.println(tClock+" applying bgm.timeout.fac "+tFac);
                SetTimeOutFactor(tFac);
            }

            // Integer.getInteger falls back to the default when the property is missing or not an
            // integer; any value above 0 enables the setting.
            sIgnoreDNS = Integer.getInteger("bgm.ignoredns", 0).intValue()>0;
            if (sIgnoreDNS)
            {
                System.out.println(tClock+" applying bgm.ignoredns ");
            }
            
            sBGMDLookupTimeOut = Integer.getInteger("bgm.bgmd.lookup", 90000);

            sUseKeepAlive = Integer.getInteger("bg.keepalive", 1).intValue()>0;
            if (!sUseKeepAlive)
            {
                System.out.println(tClock+" applying bg.keepalive: "+sUseKeepAlive);
            }

            // Property bgm.proxyselector at 0 removes the process-wide default proxy selector.
            boolean tUseProxySelector = Integer.getInteger("bgm.proxyselector", 1).intValue() > 0;
            if(!tUseProxySelector)
        	{
				ProxySelector.setDefault(null); // null ist not invalid here... -> no selector
				System.out.println(tClock + " applying bgm.proxyselector: Default=null");
			
            }
        }
        catch (Throwable tThrowable)
        {
        }
    }
    
    
	/**
	 * Pool of lookup resources for one identification and host; the pool name combines both for
	 * diagnostics.
	 */
	private static class TBGMDResourcePool extends DB_TResourcePool<TBGMDResource>
	{
	    private String iId;
	    private String iHost;
	    
	    TBGMDResourcePool(String pId, String pName, String pHost)
	    {
	        super("TBGMDProxies-"+pName+"-"+pHost, -1, sBGMDProxyPoolSize, 5);
	        
	        iId = pId;
	        iHost = pHost;
	    }

	    
        /**
         * New resources connect lazily, on the first call to GetBGMDProxy.
         */
        public TBGMDResource CreateResource()
        {
            return new TBGMDResource(iId, iHost);
        }

        
        public boolean ValidateResource(TBGMDResource pResource)
        {
            // Returns true for every resource.
            return true;
        }

        
        public void ExpireResource(TBGMDResource pResource)
        {
            // Frees the resource's connection; any error is printed and swallowed.
            try
            {
                if (pResource != null)
                {
                    pResource.Free();
                }
            }
            catch (Exception tException)
            {
                tException.printStackTrace();
            }
        }
	}
	
	
	//-------------------------------------------------------------

	
	private static TBGMDResourcePool GetBGMDResourcePool(String pService, String pHost)
	{
	    TBGMDResourcePool rBGMDProxy = null;
	    
	    // "localhost" is replaced by the short local host name so that both share one pool
	    String tHost = pHost;
	    if ("localhost".equalsIgnoreCase(pHost))
	    {
            try
            {
                String tLocalHostName = InetAddress.getLocalHost().getHostName();
                // Only a name that does not start with a digit and has no colon is cut to its
                // first label, so "build7.example.org" becomes "build7" while address texts stay
                // whole. An empty name throws inside the try, leaving "localhost" unchanged.
                if (tLocalHostName.indexOf(':') < 0 && !Character.isDigit(tLocalHostName.charAt(0))) // no ipv4/v6
                {
                    int tIdx = tLocalHostName.indexOf('.');
                    if (tIdx > 0)
                    {
                        tLocalHostName = tLocalHostName.substring(0, tIdx);
                    }
                }
                tHost = tLocalHostName;
            }
            catch (Throwable tThrowable) {}
	    }
	    
	    synchronized (sBGMDProxies)
	    {
	        // The host part is upper-cased, so "Build7" and "build7" share one pool, which still
	        // connects with the host text of whichever call created it.
	        String tId = pService+"-"+tHost.toUpperCase();
	        rBGMDProxy = sBGMDProxies.get(tId);
	        if (rBGMDProxy == null)
	        {
	            rBGMDProxy = new TBGMDResourcePool(tId, pService, pHost);
	            sBGMDProxies.put(tId, rBGMDProxy);
	        }
	    }
	    
	    return rBGMDProxy;
	}


    private static TBGMDResource BorrowBGMDResource(String pPoolId, String pHost)
    {
        return GetBGMDResourcePool(pPoolId, pHost).CheckOut();
    }

    
    private static void ReturnBGMDResource(TBGMDResource pResource)
    {
        if (pResource != null)
        {
            // Returns the resource to the pool named by its own id.
            sBGMDProxies.get(pResource.iPoolId).CheckIn(pResource);
        }
    }

    
    private static void GiveUpBGMDResource(TBGMDResource pResource)
    {
        if (pResource != null)
        {
            TBGMDResourcePool tPool = sBGMDProxies.get(pResource.iPoolId);
            // Removes the resource from its pool first, then frees its connection.
            tPool.ThrowOut(pResource);
            tPool.ExpireResource(pResource);
        }
    }

    
	/**
	 * Wraps one lazily created lookup client for a host on port 8088.
	 */
	private static class TBGMDResource 
	{
	    private String iPoolId;
	    private String iHost;
	    private BGM_TClient iBGMDProxy;


	    TBGMDResource(String pPoolId, String pHost)
	    {
	        iPoolId = pPoolId;
	        iHost = pHost;
	    }

	    
	    void Free()
	    {
	        try
	        {
	            // Cancelling also removes the helper client from the registry; any failure is
	            // ignored and the reference is cleared regardless.
	            if (iBGMDProxy != null)
	            {
	                iBGMDProxy.CancelConnection();
	            }
	        }
	        catch (Throwable tThrowable) {}
	        finally
	        {
	            iBGMDProxy = null;
	        }
	    }
	    
	    
	    BGM_TClient GetBGMDProxy() throws Exception
	    {
	        // The helper allows one extra connect attempt, so a dead lookup host costs two tries
	        // one second apart.
	        if (iBGMDProxy==null)
	        {
	            iBGMDProxy = new BGM_TClient();
	            iBGMDProxy.SetConnectAttempts(1);
	            iBGMDProxy.SetHostPort(iHost, 8088);
	            iBGMDProxy.Reconnect();
	            
	            // Runs once per new helper, right after it connects.
	            UpdEtcHosts(iHost, iBGMDProxy);
	        }
	        
	        return iBGMDProxy;
	    }
	      
	    
	    private static void UpdEtcHosts(String pHost, BGM_TClient pBGMDProxy)
	    {
	    	try
	    	{
	    		// A host given purely as digits and dots switches DNS bypass on for the whole
	    		// process and maps the upper-cased MasterServerName reply to that numeric host.
	    		// The first mapping stored for a name wins, errors are ignored, and the bypass
	    		// stays on even if the call fails.
	    		if(Pattern.compile("[\\d\\.]*").matcher(pHost).matches())
	    		{
	    			// set workaround
	    			sIgnoreDNS = true;

	    			// "x.y.z."-pattern (only digits, no name)
	    			String tMasterName = ((String)pBGMDProxy.RPC(15000, "MasterServerName")).toUpperCase();

	    			if(sEtcHosts.get(tMasterName)==null) {

	    				System.out.println("......... DNS-adding "+tMasterName+" "+pHost+" "+sClientIdentification);
	    				sEtcHosts.put(tMasterName,pHost);

	    			}
	    		}
	    	}
	    	catch (Throwable tException)
	    	{
	    	}  
	    }
	    
	    static String GetEtcHosts(String pHost) {
	    	String rValue = null;
	    	try {
	    		// Lookup is case-insensitive because keys are stored upper-case; a null host
	    		// throws inside the try and yields null.
	    		rValue = sEtcHosts.get(pHost.toUpperCase());
		    }
	    	catch (Throwable tException)
	    	{
	    	}
	    	return rValue;
	    }
	}
    
    /**
     * Runs each listener on the calling thread; an exception from a listener stops the dispatch
     * and reaches the caller's catch, which prints it.
     */
    private static synchronized void fireInvocationEvent(BGM_TInvocationEvent pEvent)
    {
        for (BGM_IInvocationListener tListener : sInvocationListeners)
        {
            tListener.methodInvoked(pEvent);
        }
    }

    private static void slowDown(int pBytes)
    {
        try
        {
            Thread.sleep(sSimulatedLatency);
            // The second sleep is bytes divided by bytes per millisecond: 1800 Kbit/s gives 225,
            // so a 45000-byte response waits 160 + 200 = 360 ms in all.
            Thread.sleep(pBytes / (sSimulatedBandwidth / 8));
        }
        catch (InterruptedException tInterruptedException) {}
    }
	
    
    //--------------------------------------------------------------------------------
}
