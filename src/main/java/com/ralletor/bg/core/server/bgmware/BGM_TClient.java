/*
 * Keeps one socket connection to a server and runs request/response calls over it. A call goes
 * either as a length-framed block on a plain TCP socket or, when tunnelling, as an HTTP request
 * over TLS to port 443. A connection is addressed by host and port, or by host and server name;
 * with a name, Reconnect first asks a pooled BGMD proxy client on that host for the server's
 * address through the "LocateEx" call. The RPC methods call Reconnect whenever the socket is null,
 * retry on I/O errors and on a "BGM_ETryAgain" result, and report each call to any registered
 * invocation listeners. All instances share static state: the weak client registry, the BGMD proxy
 * pools, a host table filled from BGMD server names, the timeout factor and the cached SSL socket
 * factories.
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
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class BGM_TClient implements BGM_IClient {
   static final String sMethMakeConnectionWith2 = "MakeConnectionWith2";
   static final String sMethSetClientIdentification = "SetClientIdentification";
   static final String sMethSetCurrentClientIdentification = "scci";
   /**
    * Process-wide identification. The constructor fills it from the runtime MX bean name, or with
    * "java", when it is still null, and each new client copies it into iClientIdf.
    */
   private static String sClientIdentification;
   private static String sUserAgent;
   /**
    * When set, RPC prints every request and Reconnect prints a line, both prefixed with iRPCLogId.
    */
   private static boolean sDoRPCLogging = false;
   private static boolean sDoRPCRetriesExceptionLogging = false;
   private static boolean sSimulateSlowConnection = false;
   private static Vector<BGM_IInvocationListener> sInvocationListeners;
   /**
    * Weak references, so this registry does not keep clients alive. The constructor adds iWeakThis
    * and CancelConnection removes that same reference object. getClients skips entries that have
    * been cleared but leaves them in the vector.
    */
   private static Vector<WeakReference<BGM_TClient>> sClients = new Vector();
   /**
    * With the defaults, a 22500-byte response is delayed by 160 ms plus 22500 / (1800 / 8) = 22500
    * / 225 = 100 ms, so 260 ms in all.
    */
   private static int sSimulatedLatency = 160;
   private static int sSimulatedBandwidth = 1800;
   /**
    * Built lazily by getSSLSocketFactory and cached, one factory for each value of the trust-all
    * switch.
    */
   private static volatile SSLSocketFactory sSSLSocketFactory;
   private static volatile SSLSocketFactory sSSLSocketFactoryTrustAll;
   static final String sClientCookieKey = "CLIENT";
   public static final String sCookieKey = "COOKIE";
   public static final int StartAsNeeded = 0;
   public static final int WaitUntilStarted = 1;
   public static final int OnlyUpAndRunning = 2;
   /**
    * Pools keyed as "clientIdf-HOST" by GetBGMDResourcePool. Creating and clearing pools happens
    * under a lock on this table.
    */
   private static Hashtable<String, TBGMDResourcePool> sBGMDProxies = new Hashtable(4);
   /**
    * Maps an upper-cased server name to the IP text of the BGMD it came from. UpdEtcHosts fills it
    * and GetEtcHosts reads it.
    */
   private static Hashtable<String, String> sEtcHosts = new Hashtable(4);
   /**
    * Used by CalcTimeOut only after SetTimeOutFactor has set sApplyFactor; the default of 1.0
    * alone changes nothing.
    */
   private static double sTimeOutFactor = 1.0;
   private static int sBGMDLookupTimeOut = 90000;
   private static boolean sApplyFactor = false;
   /**
    * When true, Reconnect and FindServerAddress look in the host table before DNS. The
    * bgm.ignoredns property sets it, and UpdEtcHosts sets it the first time a BGMD is addressed by
    * IP.
    */
   private static boolean sIgnoreDNS = false;
   private static boolean sUseKeepAlive = true;
   private static int sBGMDProxyPoolSize = 2;
   /**
    * Pool size and expiration are read only when a pool is constructed, so changing them later
    * affects only pools created afterwards.
    */
   private static long sBGMDProxyPoolExpiriation = 60000L;
   /**
    * Upper bound in milliseconds of the random pause before the single retry that RPC allows after
    * an HTTP 502.
    */
   private static long sHttp502RetryAfter = 3000L;
   private WeakReference<BGM_TClient> iWeakThis;
   /**
    * Zero turns off the idle reset in RPC. RPC sets it to 29000 after each tunnelled response.
    */
   private int iServerIdleTimeout = 0;
   /**
    * -1 means no call has been made yet, so the idle check in the first RPC is skipped.
    */
   private long iLastInvocationTime = -1L;
   /**
    * Passed to Socket.connect. A value of 0 means the connect has no time limit.
    */
   private int iSocketConnectionTimeout = 0;
   private int iConnectAttempts;
   private int iConnectInterval;
   /**
    * Read timeout in milliseconds used by the RPC overloads that take no explicit timeout.
    */
   private int iDefaultTimeOut = 120000;
   /**
    * Read timeout used while setting up a connection, covering the TLS handshake and the server
    * greeting. It is scaled by CalcTimeOut.
    */
   private int iConnectTimeOut = 15000;
   private int iRPCRetries = BGM_TSupport.RPC_ATTEMPTS;
   private StackTraceElement[] iStackTrace;
   private long iInvocationCount = 0L;
   private String iHost;
   private String iName;
   private BGM_TAuthenticator iAuthenticator;
   private int iInstance;
   private int iPort;
   private int iMode;
   private Socket iSocket;
   private boolean iCookieEnabled = false;
   private Hashtable<String, String> iCookie;
   /**
    * The local "address:port" of the current socket, taken by Socket2Idf after each connect. RPC
    * sends it under the CLIENT cookie key.
    */
   private String iCltIdf;
   private String iClientIdf;
   private boolean iIncludeClientIdf = false;
   private String iUserAgent;
   private String iRPCLogId = "";
   /**
    * Reused to serialize every request. The RPC methods are synchronized, so one call at a time
    * writes into it.
    */
   private BGM_TByteArrayOutputStream iBuffer;
   /**
    * Reused across responses. After each attempt its input is detached so it does not hold the
    * response bytes.
    */
   private BG_TInputStream iBGInStream;
   private Consumer<Boolean> iConnObserver;
   /**
    * Tunnelling is on only when bgm.usetunnel is "1". Trust-all defaults to on and is off only
    * when bgm.trustall is set to a value other than "1".
    */
   private boolean iTunnel = "1".equals(System.getProperty("bgm.usetunnel"));
   private boolean iTrustAll = "1".equals(System.getProperty("bgm.trustall", "1"));

   // Applies the tuning options given as system properties.
   static {
      try {
         // The latency and bandwidth properties are read only when this switch is exactly "1". A
         // malformed number prints a stack trace and keeps the default.
         if("1".equals(System.getProperty("bgmtclient.simulateslowconnection"))) {
            sSimulateSlowConnection = true;
            String latency = System.getProperty("bgmtclient.simulatedlatency");
            if(latency != null) {
               try {
                  sSimulatedLatency = Integer.valueOf(latency);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            System.out.println("Simulated Connection Latency: " + sSimulatedLatency + "ms");
            String bandwidth = System.getProperty("bgmtclient.simulatedbandwidth");
            if(bandwidth != null) {
               try {
                  sSimulatedBandwidth = Integer.valueOf(bandwidth);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            System.out.println("Simulated Connection Bandwidth: " + sSimulatedBandwidth + "Kbit/s");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Prefixes the log lines below. It stays "java" when the MX bean cannot be read.
      String processName = "java";

      try {
         processName = ManagementFactory.getRuntimeMXBean().getName();
      } catch (Throwable e) {
         ;
      }

      try {
         String factor = System.getProperty("bgm.timeout.fac");
         if(factor != null) {
            // A malformed factor throws here, and the outer catch swallows it. The settings read
            // after this point then keep their defaults.
            double parsedFactor = Double.parseDouble(factor);
            System.out.println(processName + " applying bgm.timeout.fac " + parsedFactor);
            SetTimeOutFactor(parsedFactor);
         }

         sIgnoreDNS = Integer.getInteger("bgm.ignoredns", 0).intValue() > 0;
         if(sIgnoreDNS) {
            System.out.println(processName + " applying bgm.ignoredns ");
         }

         // Integer.getInteger returns the default when the property is missing or is not a number.
         sBGMDLookupTimeOut = Integer.getInteger("bgm.bgmd.lookup", 90000);
         sUseKeepAlive = Integer.getInteger("bg.keepalive", 1).intValue() > 0;
         if(!sUseKeepAlive) {
            System.out.println(processName + " applying bg.keepalive: " + sUseKeepAlive);
         }

         // A value of zero or less removes the JVM-wide default ProxySelector, which affects every
         // connection in the process and not just this class.
         if(Integer.getInteger("bgm.proxyselector", 1).intValue() <= 0) {
            ProxySelector.setDefault(null);
            System.out.println(processName + " applying bgm.proxyselector: Default=null");
         }
      } catch (Throwable e) {
         ;
      }
   }

   /**
    * Takes a snapshot of the clients still alive. A cleared reference is written into the slot but
    * count does not advance, so the next live client overwrites it. For example, 3 entries with
    * one collected give an array of 2 through Arrays.copyOf.
    */
   public static BGM_TClient[] getClients() {
      synchronized(sClients) {
         int size = sClients.size();
         int count = 0;
         BGM_TClient[] clients = new BGM_TClient[size];

         for(int i = 0; i < size; ++i) {
            clients[count] = (BGM_TClient)((WeakReference)sClients.elementAt(i)).get();
            if(clients[count] != null) {
               ++count;
            }
         }

         BGM_TClient[] result;
         if(size != count) {
            result = Arrays.copyOf(clients, count);
         } else {
            result = clients;
         }

         return result;
      }
   }

   public static void SetRPCLogging(boolean doLogging) {
      sDoRPCLogging = doLogging;
   }

   public static void SetRPCRetriesExceptionLogging(boolean doLogging) {
      sDoRPCRetriesExceptionLogging = doLogging;
   }

   /**
    * Changes only the process-wide value and the system property. Existing clients keep their copy
    * until resetIdentification; Reconnect sends this value directly when iIncludeClientIdf is set.
    */
   public static void SetClientIdentification(String clientIdentification) {
      sClientIdentification = clientIdentification;

      try {
         if(clientIdentification != null) {
            System.getProperties().put("bgmware.clientidf", clientIdentification);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Only clients constructed afterwards pick this up, and RPC uses the user agent only for
    * tunnelled HTTP requests.
    */
   public static void SetUserAgent(String userAgent) {
      sUserAgent = userAgent;

      try {
         if(userAgent != null) {
            System.getProperties().put("bgmware.useragent", userAgent);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void SetBGMDProxyPoolSize(int poolSize) {
      sBGMDProxyPoolSize = poolSize;
   }

   public static void SetBGMDProxyPoolExpiriation(long expiration) {
      sBGMDProxyPoolExpiriation = expiration;
   }

   public int getSocketConnectionTimeout() {
      return this.iSocketConnectionTimeout;
   }

   public void setSocketConnectionTimeout(int timeout) {
      this.iSocketConnectionTimeout = timeout;
   }

   public void setConnectionObserver(Consumer<Boolean> observer) {
      this.iConnObserver = observer;
   }

   public void includeIdentification(boolean include) {
      this.iIncludeClientIdf = include;
   }

   /**
    * A null argument reverts to the process-wide identification instead of storing null.
    */
   public void SetIdentification(String clientIdf) {
      if(clientIdf != null) {
         this.iClientIdf = clientIdf;
      } else {
         this.resetIdentification();
      }

   }

   public void resetIdentification() {
      this.iClientIdf = sClientIdentification;
   }

   public String GetIdentification() {
      return this.iClientIdf;
   }

   /**
    * Requires a connected tunnel socket. With a plain socket the cast fails, and with no socket
    * the call throws.
    */
   public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
      return ((SSLSocket)this.iSocket).getSession().getPeerCertificates();
   }

   public int getRemotePort() {
      return this.iSocket == null?-1:this.iSocket.getPort();
   }

   /**
    * sApplyFactor stays true after this call. Passing 1.0 is the only way to make CalcTimeOut
    * neutral again.
    */
   public static void SetTimeOutFactor(double factor) {
      System.out.println("BGM_TClient(j):applying timeout factor " + factor);
      sApplyFactor = true;
      sTimeOutFactor = factor;
   }

   /**
    * Shuts down and forgets every BGMD pool. A later lookup creates a fresh pool through
    * GetBGMDResourcePool.
    */
   public static void FreeResources() {
      synchronized(sBGMDProxies) {
         Iterator iterator = sBGMDProxies.values().iterator();

         while(iterator.hasNext()) {
            TBGMDResourcePool pool = (TBGMDResourcePool)iterator.next();
            pool.ShutDown(-1L);
         }

         sBGMDProxies.clear();
      }
   }

   /**
    * Opens no connection. Defaults are 5 connect attempts 1000 ms apart, and the creation stack
    * trace is kept for asDebugDict only when bgmtclient.stacktrace is "1".
    */
   public BGM_TClient() {
      if("1".equals(System.getProperty("bgmtclient.stacktrace"))) {
         try {
            this.iStackTrace = Thread.currentThread().getStackTrace();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      this.iConnectAttempts = 5;
      this.iConnectInterval = 1000;
      if(sClientIdentification == null) {
         try {
            sClientIdentification = ManagementFactory.getRuntimeMXBean().getName();
         } catch (Exception e) {
            sClientIdentification = "java";
         }
      }

      this.iClientIdf = sClientIdentification;
      this.iUserAgent = sUserAgent;
      this.iBuffer = new BGM_TByteArrayOutputStream(4096);
      this.iWeakThis = new WeakReference(this);
      sClients.add(this.iWeakThis);
   }

   // Orders clients by server name, then by port.
   static class TComp1 implements Comparator<BGM_TClient> {
      @Override
      public int compare(BGM_TClient client, BGM_TClient other) {
         String name = client.GetServerName();
         String otherName = other.GetServerName();
         // A null server name sorts before any non-null name, two null names are equal, and equal
         // names fall back to comparing ports.
         int result = name != null?(otherName != null?name.compareTo(otherName):1):(otherName == null?0:-1);
         return result != 0?result:Integer.compare(client.getPort(), other.getPort());
      }
   }

   /**
    * Host and Name are left out when null. "Socket" tells whether a socket is currently held, and
    * StackTrace is present only if one was captured in the constructor.
    */
   Hashtable<String, Object> asDebugDict() {
      Hashtable dict = new Hashtable(5);
      if(this.iHost != null) {
         dict.put("Host", this.iHost);
      }

      if(this.iName != null) {
         dict.put("Name", this.iName);
      }

      dict.put("Port", Integer.valueOf(this.iPort));
      dict.put("InvocationCount", Long.valueOf(this.iInvocationCount));
      dict.put("Socket", Boolean.valueOf(this.iSocket != null));
      if(this.iStackTrace != null) {
         ArrayList stackTrace = new ArrayList(this.iStackTrace.length + 1);
         dict.put("StackTrace", stackTrace);

         for(int i = 0; i < this.iStackTrace.length; ++i) {
            stackTrace.add(this.iStackTrace[i].toString());
         }
      }

      return dict;
   }

   /**
    * Connects at once, and any Reconnect failure propagates out of the constructor.
    */
   public BGM_TClient(String host, String name) throws UnknownHostException, IOException, Exception {
      this();
      this.SetConnectionAddress(host, name, 0, 0);
      this.Reconnect();
   }

   public BGM_TClient(String host, int port) throws UnknownHostException, IOException, Exception {
      this();
      this.SetHostPort(host, port);
      this.Reconnect();
   }

   public void setAuthenticator(BGM_TAuthenticator authenticator) {
      this.iAuthenticator = authenticator;
   }

   public BGM_TAuthenticator getAuthenticator() {
      return this.iAuthenticator;
   }

   /**
    * A real change closes the current socket, so the next RPC reconnects over the new transport.
    * Setting the same value does nothing.
    */
   public void setTunnelingEnabled(boolean tunnel) {
      if(this.iTunnel != tunnel) {
         this.iTunnel = tunnel;
         this.ResetConnection();
      }

   }

   public boolean isTunnelingEnabled() {
      return this.iTunnel;
   }

   public void SetConnectionAddress(String host, String name) {
      this.SetConnectionAddress(host, name, 0, 0);
   }

   /**
    * The port is zeroed because the address will come from a BGMD lookup. An already open socket
    * is left as it is until ResetConnection or a failure.
    */
   public void SetConnectionAddress(String host, String name, int instance, int mode) {
      if(host != null && !host.isEmpty()) {
         this.iHost = host;
         this.iPort = 0;
         this.iName = name;
         this.iInstance = instance;
         this.iMode = mode;
      } else {
         throw new IllegalArgumentException("host unspecified");
      }
   }

   /**
    * Clears the server name, so Reconnect dials host:port directly without a BGMD lookup.
    */
   public final void SetHostPort(String host, int port) {
      if(host != null && !host.isEmpty()) {
         this.iHost = host;
         this.iPort = port;
         this.iName = null;
         this.iInstance = 0;
         this.iMode = 0;
      } else {
         throw new IllegalArgumentException("host unspecified");
      }
   }

   /**
    * Unlike CancelConnection, this keeps the client in the registry and also zeroes the invocation
    * count. A close failure is printed and the socket is dropped anyway.
    */
   public void ResetConnection() {
      if(this.iSocket != null) {
         try {
            this.iSocket.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.iSocket = null;
      }

      this.iInvocationCount = 0L;
   }

   public String getClientId() {
      return this.iCltIdf;
   }

   @Override
   public void CancelConnection() {
      sClients.remove(this.iWeakThis);
      if(this.iSocket != null) {
         try {
            this.iSocket.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.iSocket = null;
      }

   }

   public String GetHost() {
      return this.iHost;
   }

   public int getPort() {
      return this.iPort;
   }

   public String GetServerName() {
      return this.iName;
   }

   public int GetInstanceNumber() {
      return this.iInstance;
   }

   public final void SetDefaultTimeOut(int timeOut) {
      this.iDefaultTimeOut = timeOut;
   }

   public final int GetDefaultTimeOut() {
      return this.iDefaultTimeOut;
   }

   public final void SetConnectTimeOut(int timeOut) {
      this.iConnectTimeOut = timeOut;
   }

   public final int GetConnectTimeOut() {
      return this.iConnectTimeOut;
   }

   public void SetCookieEnabled(boolean enabled) {
      this.iCookieEnabled = enabled;
   }

   Socket GetSocket() {
      return this.iSocket;
   }

   InputStream GetInputStream() throws IOException {
      return this.iSocket != null?this.iSocket.getInputStream():null;
   }

   /**
    * Dials host:443 when tunnelling, an address looked up from the BGMD when a name is set, and
    * host:port otherwise. It loops until connected. BGM_EServerStartFailed and
    * BGM_EVersionConflict end it at once, BGM_ETryAgain loops without counting, and other failures
    * sleep iConnectInterval. With 5 attempts, the sixth failure is thrown.
    */
   public void Reconnect() throws UnknownHostException, IOException, Exception {
      // Zero or negative attempts fail before any lookup or dial.
      if(this.iConnectAttempts <= 0) {
         throw new IOException("ConnectAttempts zero");
      } else {
         // Uses the name when set and the port otherwise; name "Calc" gives "BGM_TClient-Calc:"
         // and port 4000 without a name gives "BGM_TClient-4000:".
         this.iRPCLogId = "BGM_TClient-" + (this.iName != null?this.iName:"" + this.iPort) + ":";
         if(sDoRPCLogging) {
            System.out.println(this.iRPCLogId + "Reconnect");
         }

         int attempt = 0;
         boolean connected = false;
         BGM_TAddress address = null;

         try {
            while(!connected) {
               // Each pass starts from a null socket and a fresh address, so a retry repeats the
               // BGMD lookup and picks up a server that has moved.
               this.iSocket = null;
               address = null;
               if(this.iTunnel) {
                  address = new BGM_TAddress(this.iHost, 443, this.iName);
               } else if(this.iName != null) {
                  address = this.FindServerAddress(this.iClientIdf, this.iHost, this.iName, this.iInstance, this.iMode);
               } else {
                  address = new BGM_TAddress(this.iHost, this.iPort, null);
               }

               int serverMajor = 0;
               int serverMinor = 0;

               try {
                  try {
                     try {
                        String host = address.Host();
                        // With sIgnoreDNS the host table wins before DNS is tried. Otherwise the
                        // table is consulted only in the UnknownHostException handler below.
                        if(sIgnoreDNS) {
                           String etcHost = TBGMDResource.GetEtcHosts(host);
                           if(etcHost != null) {
                              host = etcHost;
                           }
                        }

                        if(this.iTunnel) {
                           // The certificate checks use address.Host(), the name that was asked
                           // for, even when host now holds an address from the table.
                           this.iSocket = this.CreateTunnelSocket(address.Host());
                           this.iSocket.setTcpNoDelay(true);
                           InetSocketAddress socketAddress = null;

                           try {
                              if(host != null) {
                                 socketAddress = new InetSocketAddress(host, address.Port());
                              } else {
                                 // A null host dials the loopback address, which is what
                                 // InetAddress.getByName(null) returns.
                                 socketAddress = new InetSocketAddress(InetAddress.getByName(null), address.Port());
                              }

                              this.iSocket.connect(socketAddress, this.iSocketConnectionTimeout);
                              // The handshake runs under the scaled connect timeout. The finally
                              // block further down clears the timeout again.
                              this.iSocket.setSoTimeout(CalcTimeOut(this.iConnectTimeOut));
                              ((SSLSocket)this.iSocket).startHandshake();
                           } catch (IOException connectError) {
                              this.iSocket.close();
                              this.iSocket = null;
                              // UnknownHostException passes through unwrapped so the outer handler
                              // can try the host table. Every other connect error is wrapped in a
                              // plain IOException and later retried.
                              if(connectError instanceof UnknownHostException) {
                                 throw connectError;
                              }
                              throw new IOException("Problem-connecting-to " + address + " (" + socketAddress + ")", connectError);
                           }
                        } else {
                           this.iSocket = new Socket();
                           InetSocketAddress socketAddress = null;

                           try {
                              if(host != null) {
                                 socketAddress = new InetSocketAddress(host, address.Port());
                              } else {
                                 socketAddress = new InetSocketAddress(InetAddress.getByName(null), address.Port());
                              }

                              this.iSocket.connect(socketAddress, this.iSocketConnectionTimeout);
                           } catch (IOException connectError) {
                              this.iSocket.close();
                              this.iSocket = null;
                              if(connectError instanceof UnknownHostException) {
                                 throw connectError;
                              }
                              throw new IOException("Problem-connecting-to " + address + " (" + socketAddress + ")", connectError);
                           }

                           // Linger on with zero time makes close drop unsent data and reset the
                           // connection at once instead of waiting.
                           this.iSocket.setSoLinger(true, 0);
                           this.iSocket.setKeepAlive(sUseKeepAlive);
                        }
                     } catch (UnknownHostException unknownHost) {
                        // fall back to the host table learned from the BGMD
                        String etcHost = null;
                        // With sIgnoreDNS the table was already consulted above, so it is not
                        // looked up a second time.
                        if(!sIgnoreDNS) {
                           etcHost = TBGMDResource.GetEtcHosts(address.Host());
                        }

                        if(etcHost == null) {
                           throw unknownHost;
                        }

                        if(this.iTunnel) {
                           this.iSocket = this.CreateTunnelSocket(address.Host());
                           this.iSocket.setTcpNoDelay(true);

                           try {
                              this.iSocket.connect(new InetSocketAddress(etcHost, 443), this.iSocketConnectionTimeout);
                              this.iSocket.setSoTimeout(CalcTimeOut(this.iConnectTimeOut));
                              ((SSLSocket)this.iSocket).startHandshake();
                           } catch (IOException connectError) {
                              this.iSocket.close();
                              this.iSocket = null;
                              throw connectError;
                           }
                        } else {
                           this.iSocket = new Socket();

                           try {
                              this.iSocket.connect(new InetSocketAddress(etcHost, address.Port()), this.iSocketConnectionTimeout);
                           } catch (IOException connectError) {
                              this.iSocket.close();
                              this.iSocket = null;
                              throw connectError;
                           }

                           this.iSocket.setSoLinger(true, 0);
                           this.iSocket.setKeepAlive(sUseKeepAlive);
                        }
                     }

                     try {
                        if(this.iSocket != null) {
                           // Bounds the wait for the greeting. A timeout there is an
                           // InterruptedIOException, which ends Reconnect without retrying.
                           this.iSocket.setSoTimeout(CalcTimeOut(this.iConnectTimeOut));
                        }
                     } catch (Exception timeoutError) {
                        ;
                     }

                     this.iCltIdf = Socket2Idf(this.iSocket);
                     if(this.iTunnel) {
                        connected = true;
                     } else {
                        // Only plain connections get a greeting block: two UInt16 version numbers
                        // followed by the server name. Tunnelled connections count as connected
                        // once the handshake succeeds.
                        byte[] greeting = BGM_TSupport.ReadBlock(this.iSocket);
                        ByteArrayInputStream greetingBytes = new ByteArrayInputStream(greeting);
                        BG_TInputStream greetingStream = new BG_TInputStream(greetingBytes);
                        serverMajor = ((BG_TUInt16)greetingStream.ReadObject()).intValue();
                        serverMinor = ((BG_TUInt16)greetingStream.ReadObject()).intValue();
                        String serverName = (String)greetingStream.ReadObject();
                        // Reaching a server with a different name than requested raises
                        // BGM_EVersionConflict, which the handler below rethrows without retrying.
                        if(this.iName != null && !this.iName.equals(serverName)) {
                           String message = this.iClientIdf + ": Connecting to " + this.iName + " but connected to " + serverName;
                           message = message + "(BGMD: " + address + ")";
                           System.out.println(this.iRPCLogId + "Reconnect");
                           BG_EException conflict = new BG_EException();
                           conflict.SetSubClassName("BGM_EVersionConflict");
                           conflict.SetMessage(message);
                           throw conflict;
                        }

                        connected = true;

                        try {
                           // Runs through the regular RPC with iSocket already set and retries
                           // off, so it cannot recurse into Reconnect. With iIncludeClientIdf the
                           // process-wide identification is sent instead of this client's.
                           // Failures are ignored.
                           int previousRetries = this.SetRPCRetries(0);
                           try {
                              this.RPC("SetClientIdentification", new Object[]{this.iIncludeClientIdf?sClientIdentification:this.iClientIdf});
                           } finally {
                              this.SetRPCRetries(previousRetries);
                           }
                        } catch (Exception identificationError) {
                           ;
                        }
                     }
                  } catch (InterruptedIOException interrupted) {
                     if(this.iSocket != null) {
                        this.iSocket.close();
                        this.iSocket = null;
                     }

                     throw interrupted;
                  } catch (ConnectException refused) {
                     if(this.iSocket != null) {
                        this.iSocket.close();
                        this.iSocket = null;
                     }

                     throw refused;
                  } catch (Exception failure) {
                     if(this.iSocket != null) {
                        this.iSocket.close();
                        this.iSocket = null;
                     }

                     // Server start failures and version conflicts are final, so they skip the
                     // attempt counter.
                     if(failure instanceof BG_EException && ("BGM_EServerStartFailed".equals(((BG_EException)failure).GetSubClassName()) || "BGM_EVersionConflict".equals(((BG_EException)failure).GetSubClassName()))) {
                        throw failure;
                     }

                     // BGM_ETryAgain loops straight away with neither a sleep nor an attempt
                     // counted.
                     boolean tryAgain = failure instanceof BG_EException && "BGM_ETryAgain".equals(((BG_EException)failure).GetSubClassName());
                     if(!tryAgain) {
                        if(attempt < this.iConnectAttempts) {
                           ++attempt;

                           try {
                              Thread.sleep((long)this.iConnectInterval);
                           } catch (Exception sleepError) {
                              ;
                           }
                        } else {
                           throw failure;
                        }
                     }
                  }
               } finally {
                  try {
                     if(this.iSocket != null) {
                        // Clears the read timeout so later reads by the RPC methods block until
                        // they set their own timeout.
                        this.iSocket.setSoTimeout(0);
                     }
                  } catch (Exception timeoutError) {
                     ;
                  }

               }

               // Only server major version 1 is accepted. A greeting of 2.3, for example, raises a
               // version conflict whose data holds "Server Version" = "2.3" and "Client Version" =
               // "1.0".
               if(!this.iTunnel && connected && serverMajor != 1) {
                  Hashtable versions = new Hashtable(2);
                  versions.put("Server Version", serverMajor + "." + serverMinor);
                  versions.put("Client Version", "1.0");
                  BG_EException conflict = new BG_EException();
                  conflict.SetData(versions);
                  conflict.SetSubClassName("BGM_EVersionConflict");
                  throw conflict;
               }

               if(connected && this.iConnObserver != null) {
                  this.iConnObserver.accept(Boolean.valueOf(true));
               }
            }

         } catch (Exception e) {
            // Builds a diagnostic line on stderr naming the dialled address and, for name lookups,
            // the BGMD host. The original exception is then rethrown unchanged.
            StringBuilder message = new StringBuilder(100);
            if(this.iClientIdf != null) {
               message.append(this.iClientIdf);
            }

            message.append(" BGM_TClient:Reconnect failed to ");
            if(address != null) {
               message.append(address.Host());
               message.append("(");
               message.append(address.Port());
               message.append(").");
            }

            if(!this.iTunnel && this.iName != null) {
               message.append("Address obtained from BGMD at ");
               message.append(this.iHost);
               message.append(" for name:");
               message.append(this.iName);
               message.append("(");
               message.append(this.iInstance);
               message.append(")");
            }

            System.err.println(message.toString());
            throw e;
         }
      }
   }

   /**
    * Example: 15000 ms with a factor of 1.5 gives Math.rint(22500.0) = 22500. Exact halves round
    * to the even neighbour.
    */
   private static int CalcTimeOut(int timeOut) {
      int result = timeOut;
      if(BGM_TClient.sApplyFactor) {
         result = (int)Math.rint((double)timeOut * BGM_TClient.sTimeOutFactor);
      }

      return result;
   }

   /**
    * Borrows a pooled BGMD proxy for this identification and host, gives it this client's
    * tunnelling mode, and calls LocateEx with the name, the instance as UInt16 and the mode as
    * UInt8. On failure the resource is discarded and set to null, so the finally block returns it
    * to the pool only after success.
    */
   private BGM_TAddress FindServerAddress(String clientIdf, String host, String name, int instance, int mode) throws Exception {
      TBGMDResource resource = null;
      BGM_TAddress address;

      try {
         resource = BorrowBGMDResource(clientIdf, host);
         BGM_TClient proxy = resource.GetBGMDProxy();
         proxy.setTunnelingEnabled(this.iTunnel);
         String located = (String)proxy.RPC(sBGMDLookupTimeOut, "LocateEx", new Object[]{name, new BG_TUInt16(instance), new BG_TUInt8(mode)});
         address = new BGM_TAddress(located);
         if(sIgnoreDNS) {
            String etcHost = TBGMDResource.GetEtcHosts(address.Host());
            if(etcHost != null) {
               address.SetResolvedHost(etcHost);
            }
         }
      } catch (Exception e) {
         GiveUpBGMDResource(resource);
         resource = null;
         if(!this.iTunnel) {
            String message = " BGMD-LocateEx failed for " + name + "-" + instance + " on " + host;
            if(this.iClientIdf != null) {
               message = this.iClientIdf + message;
            }

            System.err.println(message);
         }

         throw e;
      } finally {
         ReturnBGMDResource(resource);
      }

      return address;
   }

   /**
    * Every string-method overload below builds a BGM_TRequest and ends here, so the map overload
    * does all the work.
    */
   public Object RPC(BGM_TRequest request) throws Exception {
      return this.RPC(request.getTimeout(), request.getRequest());
   }

   public Object RPC(String method) throws Exception {
      return this.RPC(this.iDefaultTimeOut, method);
   }

   public Object RPC(Map<?, ?> request) throws Exception {
      return this.RPC(this.iDefaultTimeOut, request);
   }

   public Object RPC(String method, Object... params) throws Exception {
      return this.RPC(this.iDefaultTimeOut, method, params);
   }

   public Object RPC(int timeout, String method) throws Exception {
      return this.RPC(timeout, method, (Object[])null);
   }

   public Object RPC(int timeout, String method, Object... params) throws Exception {
      return this.RPC(BGM_TRequest.builder().timeout(timeout).method(method, params).build());
   }

   /**
    * Sends the request, reads the response and decodes a status followed by a result. The status
    * is a Boolean, or a flag string whose first character '1' marks success and whose second '1'
    * marks a gzip result. "11" means a compressed success; "10" and "0…" are read uncompressed. A
    * failed status is turned into an exception.
    */
   @Override
   public synchronized Object RPC(int timeout, Map<?, ?> anyRequest) throws Exception {
      // Callers build requests as Hashtable<String, Object>, Hashtable<Object, Object> or raw maps.
      @SuppressWarnings("unchecked")
      Map<String, Object> request = (Map<String, Object>)anyRequest;
      long previousInvocationTime = this.iLastInvocationTime;
      // The previous time is kept before the update so the idle check compares the gap between two
      // calls.
      this.iLastInvocationTime = System.currentTimeMillis();
      long startTime = 0L;
      if(sInvocationListeners != null) {
         startTime = this.iLastInvocationTime;
      }

      // the server drops idle connections, so start over after a long pause
      if(this.iServerIdleTimeout > 0 && previousInvocationTime >= 0L && this.iLastInvocationTime - previousInvocationTime > (long)this.iServerIdleTimeout) {
         this.ResetConnection();
      }

      // Counts calls, not attempts; retries inside this call do not raise it.
      ++this.iInvocationCount;
      boolean zipped = false;
      boolean success = false;
      Object result = null;
      Socket socket = null;
      if(sDoRPCLogging) {
         try {
            System.out.println(this.iRPCLogId + request.get("M") + " - " + request);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Starts at 1 and rises once per retry. It is reported to listeners as the number of
      // attempts.
      int attempt = 1;
      int responseLength = 0;

      try {
         // At most one retry after an HTTP 502 per call, and that retry also counts against
         // iRPCRetries.
         boolean retried502 = false;
         int retries = 0;

         while(true) {
            try {
               if(this.iSocket == null) {
                  this.Reconnect();
               }

               if(this.iCookieEnabled) {
                  if(this.iCookie == null) {
                     this.iCookie = new Hashtable(5);
                  }

                  // The caller's map is changed in place: it gains a COOKIE entry that carries
                  // this connection's local address.
                  this.iCookie.put("CLIENT", this.iCltIdf);
                  request.put("COOKIE", this.iCookie);
               }

               socket = this.iSocket;
               byte[] response;
               if(this.iTunnel) {
                  String serverName = this.iName;
                  if(serverName == null) {
                     serverName = "BGMD";
                  }

                  BGM_TBasicHeader header = null;
                  // This client's authenticator wins over the global instance. With neither, the
                  // request is sent without an authorization header.
                  BGM_TAuthenticator authenticator = this.iAuthenticator != null?this.iAuthenticator:BGM_TAuthenticator.getInstance();
                  if(authenticator != null) {
                     header = authenticator.getAuthorizationHeader(this.iHost);
                  }

                  BGM_TSupport.WriteHttpRequest(socket, timeout, this.iHost, serverName, this.iUserAgent, header, this.iBuffer, request);
                  // Set after the write, so only the wait for the response is bounded. A timeout
                  // of zero or less leaves the read unbounded.
                  if(timeout > 0) {
                     try {
                        socket.setSoTimeout(CalcTimeOut(timeout));
                     } catch (Exception e) {
                        ;
                     }
                  }

                  response = BGM_TSupport.ReadHttpResponse(socket);
                  this.iServerIdleTimeout = 29000;
               } else {
                  BGM_TSupport.WriteBlock(socket, this.iBuffer, request);
                  if(timeout > 0) {
                     try {
                        socket.setSoTimeout(CalcTimeOut(timeout));
                     } catch (Exception e) {
                        ;
                     }
                  }

                  response = BGM_TSupport.ReadBlock(socket);
               }

               if(sSimulateSlowConnection) {
                  slowDown(response.length);
               }

               if(sInvocationListeners != null) {
                  responseLength = response.length;
               }

               // a compressed result is first read as a stream; if that fails it is unpacked fully on the second pass
               for(int pass = 0; pass < 2; ++pass) {
                  ByteArrayInputStream responseBytes = new ByteArrayInputStream(response);
                  if(this.iBGInStream == null) {
                     this.iBGInStream = new BG_TInputStream(responseBytes);
                  } else {
                     this.iBGInStream.SetInputStream(responseBytes);
                  }

                  // A Boolean status decides success directly. Any other status is cast to String
                  // and read character by character as the flag string.
                  Object status = this.iBGInStream.ReadObject();
                  zipped = false;
                  if(Boolean.TRUE.equals(status)) {
                     success = true;
                  } else if(Boolean.FALSE.equals(status)) {
                     success = false;
                  } else {
                     String flags = (String)status;
                     success = flags.charAt(0) == '1';
                     if(success) {
                        zipped = flags.charAt(1) == '1';
                     }
                  }

                  if(!zipped) {
                     result = this.iBGInStream.ReadObject();
                     break;
                  }

                  // Second pass: the whole stream is unpacked into a buffer that starts at three
                  // times the compressed size, and a fresh input stream is built over it.
                  if(pass > 0) {
                     BGM_TByteArrayOutputStream unzipped = new BGM_TByteArrayOutputStream(response.length * 3);
                     GZIPInputStream gzipStream = new GZIPInputStream(responseBytes);

                     try {
                        byte[] chunk = new byte[8192];
                        int read = 1;

                        while(read > 0) {
                           read = gzipStream.read(chunk);
                           if(read > 0) {
                              unzipped.write(chunk, 0, read);
                           }
                        }
                     } finally {
                        gzipStream.close();
                     }

                     responseBytes = new ByteArrayInputStream(unzipped.GetBuf());
                     this.iBGInStream = new BG_TInputStream(responseBytes);
                     result = this.iBGInStream.ReadObject();
                  } else {
                     // First pass: the result is decoded straight from a buffered gzip stream. If
                     // that throws, the error is printed and the loop re-reads the status and
                     // unpacks on the second pass.
                     try {
                        GZIPInputStream gzipStream = new GZIPInputStream(responseBytes);
                        BufferedInputStream bufferedStream = new BufferedInputStream(gzipStream);
                        this.iBGInStream.SetInputStream(bufferedStream);

                        try {
                           result = this.iBGInStream.ReadObject();
                        } finally {
                           bufferedStream.close();
                        }
                        break;
                     } catch (Throwable e) {
                        System.err.println("Problem unzipping RPC-result for " + request.get("M"));
                        e.printStackTrace(System.err);
                     }
                  }
               }

               // A failed result of BGM_ETryAgain makes the loop reconnect and resend. These
               // rounds do not count against iRPCRetries.
               boolean tryAgain = !success && result instanceof BG_EException && "BGM_ETryAgain".equals(((BG_EException)result).GetSubClassName());
               if(!tryAgain) {
                  break;
               }

               this.Reconnect();
            } catch (InterruptedIOException e) {
               // A timeout drops the socket only if it is still the one this attempt used, so the
               // next call reconnects. The timeout is never retried.
               if(socket == this.iSocket) {
                  this.iSocket = null;
               }

               throw e;
            } catch (BG_TStreamException e) {
               throw e;
            } catch (IOException e) {
               // With iRPCRetries of 2, the first two I/O failures each reconnect and resend, and
               // the third is thrown, so the request is sent three times. An exception from
               // Reconnect here leaves the loop directly.
               if(retries >= this.iRPCRetries) {
                  throw e;
               }

               if(sDoRPCRetriesExceptionLogging) {
                  System.out.println("RPC attempt (" + (retries + 1) + " of " + this.iRPCRetries + ") failed for " + this.iRPCLogId + request.get("M") + " - " + request);
                  e.printStackTrace();
               }

               ++retries;
               this.Reconnect();
            } catch (BGM_THttpException e) {
               if(502 != e.getStatusCode()) {
                  throw e;
               }

               // The 502 retry reuses the same socket without reconnecting, after a random sleep
               // between 0 and sHttp502RetryAfter ms.
               if(retries >= this.iRPCRetries || retried502) {
                  throw e;
               }

               if(sDoRPCRetriesExceptionLogging) {
                  System.out.println("RPC attempt (" + (retries + 1) + " of " + this.iRPCRetries + ") failed for " + this.iRPCLogId + request.get("M") + " - " + request);
                  e.printStackTrace();
               }

               if(sHttp502RetryAfter > 0L) {
                  Thread.sleep((long)(Math.random() * (double)sHttp502RetryAfter));
               }

               retried502 = true;
               ++retries;
            } finally {
               // If the first Reconnect failed, socket is still null. Errors from this reset,
               // including that case, are ignored.
               if(timeout > 0) {
                  try {
                     socket.setSoTimeout(0);
                  } catch (Exception e) {
                     ;
                  }
               }

               if(this.iBGInStream != null) {
                  this.iBGInStream.SetInputStream(null);
               }

            }

            ++attempt;
         }
      } catch (Exception e) {
         if(sInvocationListeners != null) {
            try {
               long elapsed = System.currentTimeMillis() - startTime;
               fireInvocationEvent(new BGM_TInvocationEvent(this, this.iConnectTimeOut, request, e, zipped, elapsed, -1L, -1L, 0, attempt));
            } catch (Exception listenerError) {
               listenerError.printStackTrace();
            }
         }

         throw e;
      }

      if(!success) {
         // The server's error result is converted to an exception. It is reported to listeners
         // with the response length, then thrown.
         Exception resultException = BG_TUtils.toResultException(result);
         if(sInvocationListeners != null) {
            try {
               long elapsed = System.currentTimeMillis() - startTime;
               fireInvocationEvent(new BGM_TInvocationEvent(this, this.iConnectTimeOut, request, resultException, zipped, elapsed, -1L, -1L, responseLength, attempt));
            } catch (Exception listenerError) {
               listenerError.printStackTrace();
            }
         }

         throw resultException;
      } else {
         if(sInvocationListeners != null) {
            try {
               long elapsed = System.currentTimeMillis() - startTime;
               fireInvocationEvent(new BGM_TInvocationEvent(this, this.iConnectTimeOut, request, result, zipped, elapsed, -1L, -1L, responseLength, attempt));
            } catch (Exception listenerError) {
               listenerError.printStackTrace();
            }
         }

         return result;
      }
   }

   public synchronized byte[] RPC(int timeout, byte[] request) throws Exception {
      // Caps the response at 268435456 bytes, which is 2^28.
      return this.RPC(timeout, request, 268435456);
   }

   /**
    * Sends pre-serialized bytes behind a length prefix and returns the raw response block, limited
    * to maxLength, without decoding a status. I/O errors reconnect up to iRPCRetries times. A
    * BGM_ERPCException closes the connection before it is rethrown.
    */
   public synchronized byte[] RPC(int timeout, byte[] request, int maxLength) throws Exception {
      Socket socket = null;
      int retries = 0;

      while(true) {
         try {
            if(this.iSocket == null) {
               this.Reconnect();
            }

            socket = this.iSocket;
            // Before each raw send, it first calls "scci" with this client's identification
            // through the map RPC, which re-enters the same lock. Failures of that call are
            // ignored.
            if(this.iIncludeClientIdf) {
               try {
                  this.RPC("scci", new Object[]{this.iClientIdf});
               } catch (Exception e) {
                  ;
               }
            }

            BGM_TSupport.WriteLength(socket, request.length);
            socket.getOutputStream().write(request, 0, request.length);
            socket.getOutputStream().flush();
            if(timeout > 0) {
               try {
                  socket.setSoTimeout(CalcTimeOut(timeout));
               } catch (Exception e) {
                  ;
               }
            }

            return BGM_TSupport.ReadBlock(socket, maxLength);
         } catch (InterruptedIOException e) {
            if(socket == this.iSocket) {
               this.iSocket = null;
            }

            throw e;
         } catch (BGM_ERPCException e) {
            this.ResetConnection();
            throw e;
         } catch (IOException e) {
            // Stream decoding errors are final here too, matching the map RPC.
            if((Object)e instanceof BG_TStreamException) {
               throw e;
            }

            if(retries < this.iRPCRetries) {
               if(sDoRPCRetriesExceptionLogging) {
                  e.printStackTrace();
               }

               ++retries;
               this.Reconnect();
            } else {
               throw e;
            }
         } finally {
            if(timeout > 0) {
               try {
                  socket.setSoTimeout(0);
               } catch (Exception e) {
                  ;
               }
            }

         }
      }
   }

   public void SetSrvDebugLevel(Integer level) throws Exception {
      this.RPC(10000, "SetDebugLevel", new Object[]{level});
   }

   /**
    * Probes by reading one byte with a 1-second timeout. End of stream or an I/O error means
    * disconnected, and a timeout means still open. A byte that does arrive is consumed and lost,
    * as the printed message says. The previous timeout is restored afterwards.
    */
   public boolean IsDisconnected() {
      if(this.iSocket == null) {
         return true;
      } else {
         synchronized(this) {
            int previousTimeout = -1;

            boolean disconnected;
            try {
               try {
                  previousTimeout = this.iSocket.getSoTimeout();
                  this.iSocket.setSoTimeout(1000);
               } catch (Exception e) {
                  ;
               }

               int read = this.iSocket.getInputStream().read();
               if(read >= 0) {
                  System.out.println("BGM_TClient:IsDisconnected test: lost 1 byte:" + read);
                  return false;
               }

               disconnected = true;
            } catch (InterruptedIOException e) {
               return false;
            } catch (IOException e) {
               return true;
            } finally {
               if(previousTimeout != -1) {
                  try {
                     this.iSocket.setSoTimeout(previousTimeout);
                  } catch (Exception e) {
                     ;
                  }
               }

            }

            return disconnected;
         }
      }
   }

   @Override
   public int SetRPCRetries(int retries) {
      int previous = this.iRPCRetries;
      this.iRPCRetries = retries;
      return previous;
   }

   public int GetConnectAttempts() {
      return this.iConnectAttempts;
   }

   /**
    * Returns this so the setting can be chained, as GetBGMDProxy does.
    */
   public BGM_TClient SetConnectAttempts(int attempts) {
      this.iConnectAttempts = attempts;
      return this;
   }

   public int GetConnectInterval() {
      return this.iConnectInterval;
   }

   public BGM_TClient SetConnectInterval(int interval) {
      this.iConnectInterval = interval;
      return this;
   }

   public long getInvocationCount() {
      return this.iInvocationCount;
   }

   public StackTraceElement[] getStackTrace() {
      return this.iStackTrace;
   }

   /**
    * The vector is created on first add and reset to null when the last listener is removed. RPC
    * builds events only while it is non-null.
    */
   public static synchronized void addInvocationListener(BGM_IInvocationListener listener) {
      if(sInvocationListeners == null) {
         sInvocationListeners = new Vector();
      }

      sInvocationListeners.add(listener);
   }

   public static synchronized void removeInvocationListener(BGM_IInvocationListener listener) {
      if(sInvocationListeners != null) {
         sInvocationListeners.remove(listener);
         if(sInvocationListeners.isEmpty()) {
            sInvocationListeners = null;
         }

      }
   }

   /**
    * Discards every registered listener first. It then installs and returns a default listener
    * only when asked, and returns null otherwise.
    */
   static synchronized BGM_IInvocationListener InstallDefaultInvocationListener(boolean install) {
      BGM_TDefaultInvocationListener listener = null;
      sInvocationListeners = null;
      if(install) {
         listener = new BGM_TDefaultInvocationListener(true);
         addInvocationListener(listener);
      }

      return listener;
   }

   /**
    * Produces the local IP text, a colon and the local port. A null socket yields null.
    */
   private static String Socket2Idf(Socket socket) {
      if(socket == null) {
         return null;
      } else {
         StringBuilder idf = new StringBuilder(25);
         idf.append(socket.getLocalAddress().getHostAddress());
         idf.append(":");
         idf.append(socket.getLocalPort());
         return idf.toString();
      }
   }

   public void SetupConnection2(Observer observer, Integer connectionId) throws Exception {
      this.SetupConnection2(observer, connectionId, (String)null);
   }

   /**
    * Opens a second channel to the remote address of the current connection and reads its
    * greeting, ignoring the versions. It identifies as iClientIdf plus "-data", then sends
    * MakeConnectionWith2 with the connection id and, if given, extra. A failed reply closes the
    * channel and throws; on success the observer receives the channel.
    */
   public void SetupConnection2(Observer observer, Integer connectionId, String extra) throws Exception {
      if(this.isTunnelingEnabled()) {
         throw new UnsupportedOperationException("SetupConnection2 is not supported while tunneling");
      } else {
         if(this.iSocket == null) {
            this.Reconnect();
         }

         SocketChannel channel = SocketChannel.open(this.iSocket.getRemoteSocketAddress());
         byte[] greeting = BGM_TSupport.ReadBlock(channel);
         ByteArrayInputStream greetingBytes = new ByteArrayInputStream(greeting);
         BG_TInputStream greetingStream = new BG_TInputStream(greetingBytes);
         ((BG_TUInt16)greetingStream.ReadObject()).intValue();
         ((BG_TUInt16)greetingStream.ReadObject()).intValue();
         String serverName = (String)greetingStream.ReadObject();
         Hashtable message = new Hashtable(4);
         message.put("M", "SetClientIdentification");
         message.put("P1", this.iClientIdf + "-data");
         BGM_TSupport.WriteBlock(channel, this.iBuffer, message);
         byte[] reply = BGM_TSupport.ReadBlock(channel);
         ByteArrayInputStream replyBytes = new ByteArrayInputStream(reply);
         BG_TInputStream replyStream = new BG_TInputStream(replyBytes);
         Boolean ok = Boolean.valueOf(((Boolean)replyStream.ReadObject()).booleanValue());
         Object replyValue = replyStream.ReadObject();
         if(!ok.booleanValue()) {
            channel.close();
            throw BG_TUtils.toResultException(replyValue);
         }
         message.clear();
         message.put("M", "MakeConnectionWith2");
         message.put("P1", connectionId);
         if(extra != null) {
            message.put("P2", extra);
         }

         BGM_TSupport.WriteBlock(channel, this.iBuffer, message);
         byte[] connectReply = BGM_TSupport.ReadBlock(channel);
         ByteArrayInputStream connectReplyBytes = new ByteArrayInputStream(connectReply);
         BG_TInputStream connectReplyStream = new BG_TInputStream(connectReplyBytes);
         ok = Boolean.valueOf(((Boolean)connectReplyStream.ReadObject()).booleanValue());
         replyValue = connectReplyStream.ReadObject();
         if(!ok.booleanValue()) {
            channel.close();
            throw BG_TUtils.toResultException(replyValue);
         }
         observer.update(null, channel);
      }
   }

   @Deprecated
   public void SetupConnection(Observer observer, Integer connectionId) throws Exception {
      if(this.isTunnelingEnabled()) {
         throw new UnsupportedOperationException("SetupConnection is not supported while tunneling");
      } else {
         ServerSocketChannel channel = ServerSocketChannel.open();
         String localHost = System.getenv("bgm.lhost");
         if(localHost != null) {
            channel.socket().bind(new InetSocketAddress(localHost, 0), 3);
         } else {
            channel.socket().bind(new InetSocketAddress(InetAddress.getLocalHost(), 0), 3);
         }

         TAcceptor acceptor = new TAcceptor(channel, observer);
         TAcceptor watcher = new TAcceptor(acceptor);
         acceptor.Start();
         watcher.Start();
         this.RPC(25000, "MakeConnectionWith", new Object[]{channel.socket().getInetAddress().getHostAddress(), Integer.valueOf(channel.socket().getLocalPort()), connectionId});
      }
   }

   /**
    * Callers check for a non-null listener vector first. Listeners run one after another under the
    * class lock, so add and remove wait for them.
    */
   private static synchronized void fireInvocationEvent(BGM_TInvocationEvent event) {
      Iterator iterator = sInvocationListeners.iterator();

      while(iterator.hasNext()) {
         BGM_IInvocationListener listener = (BGM_IInvocationListener)iterator.next();
         listener.methodInvoked(event);
      }

   }

   /**
    * Gets or creates the pool for this identification and host and checks a resource out of it.
    * The resource goes back through ReturnBGMDResource, or through GiveUpBGMDResource after a
    * failure.
    */
   public static TBGMDResource BorrowBGMDResource(String clientIdf, String host) {
      TBGMDResourcePool pool = GetBGMDResourcePool(clientIdf, host);
      return pool.CheckOut();
   }

   public static void ReturnBGMDResource(TBGMDResource resource) {
      if(resource != null) {
         // The pool is found again by the id that the resource carries.
         TBGMDResourcePool pool = sBGMDProxies.get(resource.iPoolId);
         pool.CheckIn(resource);
      }

   }

   private static void GiveUpBGMDResource(TBGMDResource resource) {
      if(resource != null) {
         TBGMDResourcePool pool = sBGMDProxies.get(resource.iPoolId);
         // Removes the resource from the pool, then expires it, which cancels its proxy
         // connection.
         pool.ThrowOut(resource);
         pool.ExpireResource(resource);
      }
   }

   /**
    * Keys the pool by identification plus upper-cased host, with "localhost" replaced by the
    * machine's host name. So "app" and "bgmdhost" give "app-BGMDHOST". The pool dials whichever
    * host string first created it.
    */
   private static TBGMDResourcePool GetBGMDResourcePool(String clientIdf, String host) {
      String poolHost = host;
      if("localhost".equalsIgnoreCase(host)) {
         try {
            String hostName = InetAddress.getLocalHost().getHostName();
            // strip the domain from a plain host name
            if(hostName.indexOf(58) < 0 && !Character.isDigit(hostName.charAt(0))) {
               int dot = hostName.indexOf(46);
               if(dot > 0) {
                  hostName = hostName.substring(0, dot);
               }
            }

            poolHost = hostName;
         } catch (Throwable e) {
            ;
         }
      }

      TBGMDResourcePool pool = null;
      synchronized(sBGMDProxies) {
         String poolId = clientIdf + "-" + poolHost.toUpperCase();
         pool = sBGMDProxies.get(poolId);
         if(pool == null) {
            pool = new TBGMDResourcePool(poolId, clientIdf, host);
            sBGMDProxies.put(poolId, pool);
         }

         return pool;
      }
   }

   /**
    * Sleeps the simulated latency, then length divided by bandwidth/8 in milliseconds.
    * Interruption ends the delay early.
    */
   private static void slowDown(int length) {
      try {
         Thread.sleep((long)sSimulatedLatency);
         Thread.sleep((long)(length / (sSimulatedBandwidth / 8)));
      } catch (InterruptedException e) {
         ;
      }

   }

   public static boolean isHeartbeatRequest(Map<?, ?> request) {
      // A request counts as a heartbeat only when its method entry is "IsKnownListener".
      return "IsKnownListener".equals(request.get("M"));
   }

   /**
    * Unless trust-all is chosen, the certificate must name aHost, the host asked for, also when an
    * address from the BGMD host table is dialled instead.
    */
   private Socket CreateTunnelSocket(String aHost) throws Exception {
      SSLSocket socket = (SSLSocket)getSSLSocketFactory(this.iTrustAll).createSocket();
      if(!this.iTrustAll) {
         SSLParameters parameters = socket.getSSLParameters();
         parameters.setEndpointIdentificationAlgorithm("HTTPS");
         // Literal addresses are not sent as SNI: names containing ':' or made only of digits and
         // dots are skipped.
         if(aHost != null && aHost.indexOf(':') < 0 && !aHost.matches("[0-9.]+")) {
            parameters.setServerNames(Arrays.asList(new SNIHostName(aHost)));
         }
         socket.setSSLParameters(parameters);
      }

      return socket;
   }

   /**
    * Both factories use TLS with default key managers. The trust-all one installs the TrustManager
    * wrapper below, and the other uses the platform's default trust managers.
    */
   private static SSLSocketFactory getSSLSocketFactory(boolean trustAll) throws Exception {
      if(trustAll) {
         if(sSSLSocketFactoryTrustAll == null) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new X509TrustManager[]{new TrustManager()}, null);
            sSSLSocketFactoryTrustAll = context.getSocketFactory();
         }

         return sSSLSocketFactoryTrustAll;
      } else {
         if(sSSLSocketFactory == null) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            sSSLSocketFactory = context.getSocketFactory();
         }

         return sSSLSocketFactory;
      }
   }

   /**
    * A "do" acceptor takes one incoming connection, closes the listening channel and passes the
    * channel to the observer. Its "watcher" partner sleeps 30 s and then calls Cancel on the
    * acceptor. run clears iThread when it finishes, so a late Cancel only reports OK.
    */
   private static class TAcceptor implements Runnable {
      private ServerSocketChannel iSockCh;
      private Observer iObs;
      private boolean iTypeDo;
      private Thread iThread;
      private String iName;
      private TAcceptor iPartner;

      TAcceptor(ServerSocketChannel sockCh, Observer obs) {
         this.iName = "TAcceptor_" + sockCh.socket().getLocalPort();
         this.iSockCh = sockCh;
         this.iTypeDo = true;
         this.iObs = obs;
      }

      TAcceptor(TAcceptor partner) {
         this.iName = partner.iName + "_watcher";
         this.iTypeDo = false;
         this.iPartner = partner;
      }

      void Start() {
         // The thread is created once per acceptor, and Start launches it.
         if(this.iThread == null) {
            this.iThread = new Thread(this, this.iName);
            this.iThread.setDaemon(true);
         }

         this.iThread.start();
      }

      /**
       * Synchronized with the cleanup in run. If the acceptor is still waiting, its channel is
       * closed, which aborts accept, and the observer receives a timeout exception.
       */
      private synchronized void Cancel() throws Exception {
         if(this.iThread == null) {
            System.out.println(Thread.currentThread().getName() + " OK.");
         } else {
            System.out.println(this.iThread.getName() + ":timeout !!");
            if(this.iSockCh != null) {
               this.iSockCh.close();
            }

            if(this.iObs != null) {
               this.iObs.update(null, new Exception("TimeOut."));
            }
         }

      }

      @Override
      public void run() {
         try {
            if(this.iTypeDo) {
               this.RunDo();
            } else {
               this.RunCheck();
            }
         } catch (Throwable e) {
            e.printStackTrace();
         }

         synchronized(this) {
            this.iThread = null;
            this.iSockCh = null;
            this.iObs = null;
         }
      }

      private void RunDo() throws Exception {
         String address = this.iSockCh.socket().getInetAddress().getHostAddress() + ":" + this.iSockCh.socket().getLocalPort();
         System.out.println(this.iThread.getName() + " listening on:" + address);
         // Blocks until a peer connects or Cancel closes the channel. The resulting exception is
         // printed by run.
         SocketChannel channel = this.iSockCh.accept();
         this.iSockCh.close();
         System.out.println(this.iThread.getName() + " MadeConnectionWith:" + address);
         if(channel != null) {
            this.iObs.update(null, channel);
         }

      }

      private void RunCheck() throws Exception {
         System.out.println(this.iThread.getName() + " guarding timeout");

         try {
            Thread.sleep(30000L);
         } catch (Throwable e) {
            ;
         }

         this.iPartner.Cancel();
      }
   }

   /**
    * Initialised with a null key store, the factory uses the JVM default trust store. Every check
    * is passed on to the first X509 trust manager it offers, and construction fails if there is
    * none.
    */
   private static class TrustManager implements X509TrustManager {
      private final X509TrustManager iDefault;

      private TrustManager() throws Exception {
         TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         factory.init((KeyStore)null);
         X509TrustManager found = null;
         for(javax.net.ssl.TrustManager manager : factory.getTrustManagers()) {
            if(manager instanceof X509TrustManager) {
               found = (X509TrustManager)manager;
               break;
            }
         }

         if(found == null) {
            throw new IllegalStateException("No X509TrustManager available");
         }

         this.iDefault = found;
      }

      @Override
      public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
         this.iDefault.checkClientTrusted(certificates, authType);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
         this.iDefault.checkServerTrusted(certificates, authType);
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return this.iDefault.getAcceptedIssuers();
      }
   }

   private static class TBGMDResourcePool extends DB_TResourcePool<BGM_TClient.TBGMDResource> {
      private String iId;
      private String iHost;

      TBGMDResourcePool(String id, String clientIdf, String host) {
         // Pool name, expiration and size are fixed at construction from the static settings of
         // that moment.
         super("TBGMDProxies-" + clientIdf + "-" + host, BGM_TClient.sBGMDProxyPoolExpiriation, BGM_TClient.sBGMDProxyPoolSize, 5);
         this.iId = id;
         this.iHost = host;
      }

      @Override
      public BGM_TClient.TBGMDResource CreateResource() {
         return new BGM_TClient.TBGMDResource(this.iId, this.iHost);
      }

      @Override
      public boolean ValidateResource(BGM_TClient.TBGMDResource resource) {
         // Every resource is accepted as valid. Broken proxies are removed only through
         // GiveUpBGMDResource.
         return true;
      }

      @Override
      public void ExpireResource(BGM_TClient.TBGMDResource resource) {
         try {
            if(resource != null) {
               resource.Free();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Wraps one lazily created BGMD proxy client. After Free, the next GetBGMDProxy builds a new
    * proxy.
    */
   public static class TBGMDResource {
      private String iPoolId;
      private String iHost;
      private BGM_TClient iBGMDProxy;

      TBGMDResource(String poolId, String host) {
         this.iPoolId = poolId;
         this.iHost = host;
      }

      void Free() {
         if(this.iBGMDProxy != null) {
            try {
               this.iBGMDProxy.CancelConnection();
            } catch (Throwable e) {
               ;
            } finally {
               this.iBGMDProxy = null;
            }
         }

      }

      public BGM_TClient GetBGMDProxy() {
         // The proxy uses a single connect attempt so lookups fail fast, dials fixed port 8088,
         // and on creation records the BGMD's name in the host table.
         if(this.iBGMDProxy == null) {
            this.iBGMDProxy = new BGM_TClient();
            this.iBGMDProxy.SetConnectAttempts(1);
            this.iBGMDProxy.SetHostPort(this.iHost, 8088);
            UpdEtcHosts(this.iHost, this.iBGMDProxy);
         }

         return this.iBGMDProxy;
      }

      // When the BGMD is addressed by IP, remember its server name for later lookups.
      private static void UpdEtcHosts(String host, BGM_TClient proxy) {
         try {
            Pattern ipPattern = Pattern.compile("[\\d\\.]*");
            // The pattern accepts only digits and dots, so an IP-addressed BGMD switches the whole
            // process to host-table lookups. The upper-cased name matches GetEtcHosts, and the
            // first mapping for a name is kept.
            if(ipPattern.matcher(host).matches()) {
               BGM_TClient.sIgnoreDNS = true;
               String serverName = ((String)proxy.RPC(15000, "ServerName")).toUpperCase();
               if(BGM_TClient.sEtcHosts.get(serverName) == null) {
                  System.out.println("......... DNS-adding " + serverName + " " + host + " " + BGM_TClient.sClientIdentification);
                  BGM_TClient.sEtcHosts.put(serverName, host);
               }
            }
         } catch (Throwable e) {
            ;
         }

      }

      static String GetEtcHosts(String host) {
         String address = null;

         try {
            // Upper-casing makes the lookup case-insensitive. A null host throws inside the try
            // and yields null.
            address = BGM_TClient.sEtcHosts.get(host.toUpperCase());
         } catch (Throwable e) {
            ;
         }

         return address;
      }
   }
}
