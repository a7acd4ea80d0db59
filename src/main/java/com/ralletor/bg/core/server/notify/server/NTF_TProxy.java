/*
 * Turns notification-server operations into remote calls over one BGM_TClient, and supplies links
 * that move files to and from that server. Each remote call builds a Hashtable with the operation
 * name under "M" and its arguments under "P1" to "P5", then passes it with a timeout value to RPC,
 * which blocks until a reply object arrives. Transfers use one of three link types. Two of them
 * use a second socket channel that the client hands over through an Observer callback: one for
 * uploads and downloads, one for relayed FTP commands. When the client tunnels, the third link
 * speaks HTTP/1.1 over one reused TLS socket to the client's host. Progress and errors reach a
 * caller-supplied Observer through notifyObserver. The listener list, the mail properties and the
 * upload chunk size are static, so every instance shares them.
 */
package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.bgmware.BGM_IInvocationListener;
import com.ralletor.bg.core.server.bgmware.BGM_TAuthenticator;
import com.ralletor.bg.core.server.bgmware.BGM_TBasicHeader;
import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_THttpHeader;
import com.ralletor.bg.core.server.bgmware.BGM_TInvocationEvent;
import com.ralletor.bg.core.server.bgmware.BGM_TSupport;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.mail.M_IMailSender;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Serves as the M_IMailSender: SendMail is forwarded to the server like every other operation
 * here, and SetDebug has no effect.
 */
public class NTF_TProxy implements M_IMailSender
{
  /**
   * Created by the first addTransferInvocationListener and set back to null when the last listener
   * leaves. The download paths treat null as "nobody listening" and then skip their timing and
   * event work.
   */
  private static Vector<BGM_IInvocationListener> sInvocationListeners;
  public final static String sDefaultMailTemplate="default_mail";
  /**
   * Shared by all instances. SendMail writes a "Subject" entry into this map, so a map passed to
   * SetCBvE is changed in place.
   */
  private static Hashtable<String,Object> sMailProperties;
  /**
   * Counted in mebibytes. The socket upload paths multiply it by 1024 * 1024, so the default 32
   * gives blocks of 33,554,432 bytes.
   */
  private static int sUplChunkSize = 32;

  private BGM_TClient iBGMClient;
  /**
   * Read once per instance. When the system property is unset the value is null, and the HTTPS
   * requests then carry no User-Agent header.
   */
  private String iUserAgent = System.getProperty("bgmware.useragent");
  static
  {
    try
    {
      // Integer.getInteger falls back to 32 when the property is absent or not a decimal integer.
      // Any exception thrown here is swallowed and leaves the field at 32.
      sUplChunkSize = Integer.getInteger("upload.chunksize", 32);
    }
    catch(Exception x) {}
  }
  
  /**
   * Synchronized on the class, like removeTransferInvocationListener and fireInvocationEvent, so
   * the list cannot change while an event is being delivered.
   */
  public static synchronized void addTransferInvocationListener(BGM_IInvocationListener pListener)
  {
    if(sInvocationListeners == null)
      sInvocationListeners = new Vector<BGM_IInvocationListener>();
    sInvocationListeners.add(pListener);
  }
  public static synchronized void removeTransferInvocationListener(BGM_IInvocationListener pListener)
  {
    if(sInvocationListeners == null)
      return;
    sInvocationListeners.remove(pListener);
    // Going back to null, not to an empty Vector, is what turns off the download timing checks
    // that test sInvocationListeners for null.
    if(sInvocationListeners.isEmpty())
      sInvocationListeners = null;
  }
  public static void SetUploadChunkSize(int pUploadChunkSize)
  {
    // Not synchronized. Only transfers that start after this call read the new value.
    sUplChunkSize = pUploadChunkSize;
  }
  
  public static int GetUploadChunkSize()
  {
    return sUplChunkSize;
  } 
  
  public static void SetCBvE(Hashtable<String, Object> pMailProperties)
  {
    // Replaces the map for every instance at once. Passing null makes the next SendMail create a
    // fresh one-entry map.
    sMailProperties = pMailProperties;    
  }
    
  public NTF_TProxy(String pBG_WebPort) throws Exception
  {
    // Same as the two-argument form with fixedName set to true.
    this(pBG_WebPort, true); 
  }
  
  public NTF_TProxy(String pBG_WebPort, boolean fixedName) throws Exception
  {
    // fixedName chooses between passing the address to the client's constructor and building a
    // default client whose address is set afterwards. Both paths pass "JNotify" as the second
    // argument.
    if(fixedName)
      iBGMClient = new BGM_TClient(pBG_WebPort, "JNotify");
    else
    {
      iBGMClient = new BGM_TClient();
      iBGMClient.SetConnectionAddress(pBG_WebPort, "JNotify");
    }
  }
  
  public void setAuthenticator(BGM_TAuthenticator pValue)
  {
    iBGMClient.setAuthenticator(pValue);
  }
  
  public BGM_TAuthenticator getAuthenticator()
  {
    return iBGMClient.getAuthenticator();
  }

  /**
   * close and CancelConnection do the same thing, so closing the proxy ends its RPC connection.
   */
  @Override
  public void close() throws IOException
  {
    CancelConnection();
  }

  /**
   * kills RPC connection ...
   */
  public void CancelConnection()
  {
    iBGMClient.CancelConnection();
  }
  
  public BGM_TClient GetBGMClient()
  {
    return iBGMClient;
  }
  
  /**
   * 
   * @param pDummy sent as P1, the SMTP tree; without it the server rereads its whole configuration
   * @param pTemplate sent as P2, the tree of mail destinations
   * @deprecated Use newer version (1 parameter)
   * @throws Exception
   */
  @Deprecated
  public void Reconfigure(BG_TTree pDummy, BG_TTree pTemplate) throws Exception
  {
    // Each tree is put only when non-null, because Hashtable rejects null values. With both trees
    // null the request carries only "M".
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "Reconfigure");
    if(pDummy != null)
      lHH.put("P1", pDummy);
    if(pTemplate != null)
      lHH.put("P2", pTemplate);
    iBGMClient.RPC(30000, lHH);
   }
  
  /**
   * Unlike the deprecated overload, the template travels under P1, not P2, so the server receives
   * it in a different slot.
   */
  public void Reconfigure(BG_TTree pTemplate) throws Exception
  {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "Reconfigure");
    if(pTemplate != null)
      lHH.put("P1", pTemplate);
    iBGMClient.RPC(30000, lHH);
   }
  
  /**
   * Sends only the operation name, with the same 30000 timeout as the tree-based forms.
   */
  public void ReconfigAH() throws Exception
  {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "ReconfigAH");
    iBGMClient.RPC(30000, lHH);
  }

  /**
   * Sends no trees at all and uses a longer timeout, 45000, than the forms that carry them.
   */
  public void Reconfigure() throws Exception
  {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "Reconfigure");
    iBGMClient.RPC(45000, lHH);
   }
  
  
  public void TestEMail(String pRName, String pSubject, String pText) throws Exception
  {
    // Leaves out the sender and the template, so only P1 to P3 can be sent.
    TestEMail(null,  pRName, pSubject, pText, null);
   }
  
  /**
   * 
   * @param pRTemplate
   * @throws Exception
   */
  public void TestEMail(String pSender, String pRName, String pSubject, String pText, BG_TTree pRTemplate) throws Exception
  {
    // P1 is always put, and Hashtable.put throws NullPointerException on a null value, so pRName
    // must not be null. The other four arguments are optional and are added only when non-null.
    Hashtable lHH = new Hashtable(4);
    lHH.put("M", "TestEMail");
    lHH.put("P1", pRName);
    if(pSubject != null)
      lHH.put("P2", pSubject);
    if(pText!= null)
      lHH.put("P3", pText);
    if(pSender!= null)
     lHH.put("P4", pSender);
    if(pRTemplate != null)
      lHH.put("P5", pRTemplate);
    // Uses the 90000 timeout, which is also used by the XMP and XPath calls.
    iBGMClient.RPC(90000, lHH);
   }

  /**
   * 
   * @param pURL
   * @return xmp blocks
   * @throws Exception
   */
  public String [] GetXMPBlocks(BG_TURL pURL) throws Exception
  {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "XMPFetch");
    // A null pURL makes Hashtable.put throw before any request is sent. The same holds for every
    // required argument put without a null check in this class.
    lHH.put("P1", pURL);
    Vector pVResult = (Vector)iBGMClient.RPC(90000, lHH);
    String[] lResult= null;
    // A null or empty reply yields null, not an empty array, so callers must test for null.
    if(pVResult != null && pVResult.size() > 0)
    {
      lResult= new String[pVResult.size()]; 
      // Copies into an array of exactly the reply's size. An element that is not a String would
      // raise ArrayStoreException.
      pVResult.toArray(lResult);
    }
    return lResult;
  }

  public String XMPXPath(BG_TURL pURL, String pXPath) throws Exception
  {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "XMPXPath");
    lHH.put("P1", pURL);
    lHH.put("P2", pXPath);
    // A reply that is not a String throws ClassCastException. A null reply comes back as null.
    String pResult= (String)iBGMClient.RPC(90000, lHH);
    return pResult;
  }
  
 public String XPath(BG_TURL pURL, String pXPath) throws Exception
 {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "XPath");
    lHH.put("P1", pURL);
    lHH.put("P2", pXPath);
    // Same request shape as XMPXPath; only the operation name differs.
    String pResult= (String)iBGMClient.RPC(90000, lHH);
    return pResult;
  }
  
  public String FetchTemplate(String pName) throws Exception
  {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "FetchTempl");
    lHH.put("P1", pName);
    // Whatever the server returns is cast to String. A null reply passes through as null.
    return  (String)iBGMClient.RPC(45000, lHH);
  }

  public boolean AddTemplate(String pName, String pTemplate) throws NTF_ETemplParseException, Exception
  {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "AddTempl");
    lHH.put("P1", pName);
    lHH.put("P2", pTemplate);
    // The cast result is unboxed to boolean, so a null reply throws NullPointerException instead
    // of returning false.
    return  (Boolean)iBGMClient.RPC(45000, lHH);
  }
  
  public boolean ModifyTemplate(String pName, String pTemplate) throws NTF_ETemplParseException, Exception
  {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "MdfTempl");
    lHH.put("P1", pName);
    lHH.put("P2", pTemplate);
    // Same reply handling as AddTemplate: a null reply fails on unboxing.
    return  (Boolean)iBGMClient.RPC(45000, lHH);
  }
  
  public String[] ListTemplates() throws Exception
  {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "ListTemplates");
     // No null check: a null reply throws NullPointerException at size().
     Vector lVRLs= (Vector)iBGMClient.RPC(45000, lHH);
    String[] pResult= new String[lVRLs.size()];
    // copyInto needs every element to be a String; any other element type raises
    // ArrayStoreException.
    lVRLs.copyInto(pResult);
    return pResult;   
  }
  
  public boolean DeleteTemplate(String pName) throws Exception
  {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "DelTempl");
    lHH.put("P1", pName);
    // Unboxed like AddTemplate, so it fails on a null reply.
    return  (Boolean)iBGMClient.RPC(45000, lHH);
  }

  @Override
  public void SendMail(M_TMsg pMsg) throws Exception
  {
    // Lazily creates a one-entry map when SetCBvE was never called. This check-then-create is not
    // synchronized.
    if(sMailProperties == null)
      sMailProperties = new Hashtable<String, Object>(1);
    // Overwrites "Subject" on every call, also in a map the caller supplied.
    sMailProperties.put("Subject", "Send Mail Problem.");
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "SendEMail");
    lHH.put("P1", pMsg);
    lHH.put("P2", sMailProperties);
    iBGMClient.RPC(45000, lHH);
  }

  public BG_TURL ProduceXMLNotif(AT_TTicket pTicket, String pTemplateName, String pXMLNotificationString) throws Exception
  {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "PrXML");
    lHH.put("P1", pTicket);
    lHH.put("P2", pTemplateName);
    lHH.put("P3", pXMLNotificationString);
    // Uses the 85000 timeout, which is also used by VerifyOverwrite and DeleteFile.
    Object lResult= iBGMClient.RPC(85000, lHH);
    BG_TURL lTUrl= null;
    // The instanceof test already rejects null. Any reply that is not a BG_TURL gives null.
    if(lResult != null && lResult instanceof BG_TURL)
       lTUrl= (BG_TURL)lResult;
    return lTUrl;
  }

  /**
   * The debug level is ignored; the method body is empty.
   */
  @Override
  public void SetDebug(int pLevel)
  {
    
  }
  
  public Vector<String> VerifyUploadOverwrite(BG_TURL pDest, File[] pFiles) throws Exception
  {
    // Only the files' last name components are sent, so two files with the same name from
    // different folders become duplicate entries.
    Vector<String> lVResult = new Vector<String>(pFiles.length);
    for(int x=0; x<pFiles.length; x++)
      lVResult.add(pFiles[x].getName());
    return  VerifyOverwrite(pDest, lVResult);
  }
  
  
  public Vector<String> VerifyOverwrite(BG_TURL pDest, List<String> lVResult) throws Exception
  {
   Hashtable lHH = new Hashtable(3);
   lHH.put("M", "VUOW");
   lHH.put("P1", pDest);
   lHH.put("P2", lVResult);
   Object lResponse= iBGMClient.RPC(85000, lHH);
   Vector pVResult = null;
   // Any reply that is not a Vector, including null, gives null, so callers cannot tell "nothing
   // would be overwritten" from a failed reply this way.
   if(lResponse instanceof Vector)
     pVResult = (Vector) lResponse;
   return  pVResult;
  }

  /**
   * Pull me from remote host.
   * @param pNotifier
   * @return download link
   */
  public NTF_IUploadLink GetUploadLink(Observer pNotifier) throws Exception
  {
    // With tunneling, an HTTPS link to the client's host is returned at once, and its socket opens
    // only on the first transfer. Otherwise the link is registered as the observer for a new
    // channel, and this thread blocks in waitUntilConnected until the link's update method marks
    // it connected or unconnectable. That wait has no timeout.
    if(iBGMClient.isTunnelingEnabled())
      return new THttpsUploadLink(iBGMClient.GetHost(), pNotifier);
    else
    {
      TSocketUploadLink lLink = new TSocketUploadLink(pNotifier);
      // SetupConnection2 receives the link as the callback target. The link's update method stores
      // the SocketChannel it is handed, or an Exception.
      iBGMClient.SetupConnection2(lLink, NTF_IIF.sUploadFiles);
      lLink.waitUntilConnected();
      return lLink;
    }
  }

  public NTF_IFtpLink GetFtpLink(Observer pNotifier) throws Exception
  {
      // Same handshake as the socket upload link, but it asks for the FTP service and always uses
      // a socket channel, even when the client tunnels.
      TFtpLink lLink = new TFtpLink(pNotifier);
      iBGMClient.SetupConnection2(lLink, NTF_IIF.sUploadFtpFiles);
      lLink.waitUntilConnected();
      return lLink;
  }

  /**
   * Zip a bunch of tickets and pull the resulting archive down.
   * @param pTickets tickets to zip
   * @param pOutputFolder File the downloaded zip is moved to.
   * @return Result hashtable containing stats on various steps.
   * @throws Exception
   */
  public Hashtable<String, Object> ZipTickets(Object pTickets, File pOutputFolder) throws Exception
  {
    Hashtable<String, Object> lResult = new Hashtable<String, Object>(10);
    // Recorded before the zip request, so the Started/Stopped pair spans the remote zipping, the
    // download and the rename.
    lResult.put("Started", new Date()); // Date must be in the initial phase ...
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "ZipT");
    lHH.put("P1", pTickets);
    // The largest timeout passed to RPC in this class, because remote zipping can take long. A
    // null reply makes putAll throw NullPointerException.
    Hashtable lZipStats = (Hashtable)iBGMClient.RPC( 99999999, lHH);
    lResult.putAll(lZipStats);
    BG_TURL lZipUrl = (BG_TURL)lZipStats.get("OutputURL");
    // The download lands beside the target, under the remote file's name, and is renamed
    // afterwards. For example, pOutputFolder /tmp/out/t.zip with a remote name z1.zip downloads to
    // /tmp/out/z1.zip, then moves to /tmp/out/t.zip.
    File lOutputPath = new File(pOutputFolder.getParent(), lZipUrl.FileName());
    // Zip archive is now in place.  need to pull it down.
    TSimpleDownloadMonitor lMonitor = new TSimpleDownloadMonitor();
    // The monitor's only job is to catch the last Throwable reported while the link connects or
    // pulls, so the errors below can carry it as their cause.
    NTF_IUploadLink lLink = GetUploadLink(lMonitor);
    // For a socket link the connection attempt has already finished here. An HTTPS link has not
    // yet connected, so this check only sees its earlier errors.
    if(lMonitor.getLastException() != null)
      throw new Exception("Problem establishing a download link.", lMonitor.getLastException());
    // PullFile's int result is ignored. Success is judged by the file's existence, which works
    // because both PullFile versions delete a partial file when they fail.
    lLink.PullFile(lZipUrl,lOutputPath.getParentFile());
    lLink.Close();
    if(!lOutputPath.exists())
    {
      Throwable lProblem = lMonitor.getLastException();
      String lErrMsg = "Problem downloading .zip into " + lOutputPath;
      if(lProblem == null)
        throw new Exception(lErrMsg);
      else
        throw new Exception(lErrMsg, lProblem);
    }
    // remove file on server side now that we have the file downloaded.
    try {
      // Runs only after the archive is safely on local disk. Its failure is printed and does not
      // fail the call.
      DeleteFile(lZipUrl);
    }
    catch (Throwable pTh) //try hard to remove remote file, but not critical operation
    {
      pTh.printStackTrace();
    }

    // ensure file gets in place.
    if(pOutputFolder.exists())
      pOutputFolder.delete();
    // The old target is deleted first because File.renameTo can fail when the target exists on
    // some platforms. The delete's own result is not checked; a failed rename throws.
    boolean lSuccess = lOutputPath.renameTo(pOutputFolder); 
    if(!lSuccess)
      throw new Exception("Problem moving " + lOutputPath + " towards " + pOutputFolder);

    lResult.put("Result", pOutputFolder.toString());
    lResult.put("Stopped", new Date());
    return lResult;
  }

   public boolean DeleteFile(BG_TURL pBgURL) throws Exception
  {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "DF");
    lHH.put("P1", pBgURL);
    // Uses the 85000 timeout, the same as VerifyOverwrite.
    Object lResponse= iBGMClient.RPC(85000, lHH);
    Boolean pDelResult = Boolean.FALSE;
    // A null or non-Boolean reply counts as false.
    if(lResponse != null && lResponse instanceof Boolean)
       pDelResult = (Boolean) lResponse;
    return pDelResult;
  }
   /**
    * Import upload folder tree on Server side.
    * @return import url
    * @throws Exception
    */
  public BG_TURL ImportUploadFolder() throws Exception
  {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "IUF");
    // 8000, the shortest timeout in this class. Any reply that is not a BG_TURL yields null.
    Object lResponse= iBGMClient.RPC(8000, lHH);
    BG_TURL lImportUrl = null;
    if(lResponse instanceof BG_TURL)
       lImportUrl = (BG_TURL) lResponse;
    return lImportUrl;
  }

  public Vector<String> ListResources(String pNameFilter) throws Exception
  {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "RSCList");
    lHH.put("P1", pNameFilter);
    // Unchecked cast: the Vector's element types are not verified.
    return  (Vector<String>)iBGMClient.RPC(25000, lHH);
  }

  public boolean SaveResource(String pRscName, String pNameFilter,  byte[] pAllBlocks) throws Exception
  {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "RSCSave");
    lHH.put("P1", pRscName);
    lHH.put("P2", pNameFilter);
    // The raw bytes are wrapped in a BG_TDataBlock before they are sent.
    lHH.put("P3", new BG_TDataBlock(pAllBlocks));
    // Boolean.TRUE.equals turns a null or non-Boolean reply into false instead of throwing.
    return  Boolean.TRUE.equals(iBGMClient.RPC(25000, lHH));
  }

  public byte[] LoadResource(String pRscName, String pNameFilter) throws Exception
  {
    Hashtable lHH = new Hashtable(4);
    lHH.put("M", "RSCLoad");
    lHH.put("P1", pRscName);
    lHH.put("P2", pNameFilter);
    // Adds a fourth entry, PZIPPED set to TRUE, which is why the table is sized 4.
    lHH.put("PZIPPED", Boolean.TRUE);
    // A null reply, or one that is not a BG_TDataBlock, throws here.
    return  ((BG_TDataBlock)iBGMClient.RPC(25000, lHH)).GetData();
  }

  public boolean RemoveResource(String pRscName, String pNameFilter) throws Exception
  {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "RSCDel");
    lHH.put("P1", pRscName);
    lHH.put("P2", pNameFilter);
    return  Boolean.TRUE.equals(iBGMClient.RPC(25000, lHH));
  }
  public boolean ExistsResource(String pRscName, String pNameFilter) throws Exception
  {
    Hashtable lHH = new Hashtable(3);
    lHH.put("M", "RSCExists");
    lHH.put("P1", pRscName);
    lHH.put("P2", pNameFilter);
    // Like SaveResource and RemoveResource, anything other than Boolean.TRUE means false.
    return  Boolean.TRUE.equals(iBGMClient.RPC(25000, lHH));
  }
  /**
   * Holds the class lock, like add/remove, so listeners run one at a time and the list stays
   * stable during the loop. A listener that throws stops delivery to the rest.
   */
  private static synchronized void fireInvocationEvent(BGM_TInvocationEvent pEvent)
  {
    for(BGM_IInvocationListener lListener : sInvocationListeners)
      lListener.methodInvoked(pEvent);
  }
  /**
   * Packs a state and its extras into one update argument. With no extras, or exactly two nulls,
   * the observer gets the bare Integer. Otherwise it gets an array that starts with the state: (5,
   * file, 100L) becomes {5, file, 100L}, and (5, src, null, null) becomes {5, src, null, null}.
   * Returns false only when there is no observer, so callers can print an error that nobody would
   * see.
   */
  private static boolean notifyObserver(Observer pObserver, Integer pState, Object ... pErrs)
  {
    boolean lIsNotified = true;
    if(pObserver != null)
    {
      // The "two nulls" case matches the common notifyObserver(state, null, null) calls, which
      // pass exactly two null extras.
      if(pErrs == null || pErrs.length == 0 || pErrs.length == 2 && pErrs[0] == null && pErrs[1] == null)
        pObserver.update(null, pState);
      else
      {
        Object lArgs[] = new Object[1 + pErrs.length];
        lArgs[0] = pState;
        for(int x = 0; x < pErrs.length; x++)
          lArgs[x + 1] = pErrs[x];
        pObserver.update(null, lArgs);
      }
    }
    else
      lIsNotified = false;
    return lIsNotified;
  }
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private static class TSimpleDownloadMonitor implements Observer
  {
    /**
     * Keeps only the most recent Throwable. A later error overwrites an earlier one.
     */
    private Throwable iLastExc;
    public void update(Observable pObservable, Object pState)
    {
      // Errors arrive either as the whole state object or as one element of the array that
      // notifyObserver builds, so both forms are checked.
      if(pState instanceof Throwable)
        iLastExc = (Throwable) pState;
      if(pState instanceof Object[])
      {
        Object lArgs[] = (Object[]) pState;
        for(int x = 0; x < lArgs.length; x++)
        {
          if(lArgs[x] instanceof Throwable)
            iLastExc = (Throwable) lArgs[x];
        }
      }
    }

    public Throwable getLastException()
    {
      return iLastExc;
    }
  }
  /**
   * Base for the two socket-channel links. It owns the channel handed over by the client and
   * frames every request and reply as one object block. It also keeps the connect handshake that
   * waitUntilConnected blocks on.
   */
  private static class TSocketChannel implements Observer
  {
    protected Observer            iMonitor;
    protected String              iUserId;
    /**
     * Scratch buffer for writeObject. It is created on first use and dropped by doClose.
     */
    protected BGM_TByteArrayOutputStream iBuf;
    /**
     * 2048-byte receive buffer, allocated on the first download and kept for later ones.
     */
    protected byte                iInpBuffer[];
    protected SocketChannel iSocketChannel;
    /**
     * One map reused by every command. Each command clears and refills it before writing, so an
     * earlier command's keys never leak into the next.
     */
    protected Hashtable<String,Object>   iRequest = new Hashtable<String,Object>(4);
    /**
     * Set once by a failed connect and never reset. Afterwards waitUntilConnected returns at once
     * and the transfer methods refuse to run.
     */
    protected boolean             iUnConnectable = false;
    protected boolean             iConnected = false;
    /**
     * Volatile so that a Cancel from another thread is seen by transfer loops that are already
     * running.
     */
    protected volatile boolean    iCanceled = false;

    public TSocketChannel(Observer pMonitor)
    {
      iMonitor = pMonitor;
    }

    public Observer GetMonitor()
    {
      return iMonitor;
    }

    public void SetMonitor(Observer pMonitor)
    {
      iMonitor = pMonitor;
    }

    public void Cancel()
    {
      iCanceled= true;
    }

    /**
     * Sends the stop command before closing. A link that is already closed is left alone.
     */
    public void Close()
    {
      if(iSocketChannel != null)
        doClose(true);
    }

    @Override
    public void update(Observable pSender, Object pMsg)
    {
      // An Exception from connection setup marks the link unconnectable, which releases
      // waitUntilConnected. The error is printed when there is no observer to receive it.
      if(pMsg instanceof Exception)
      {
        flagAsUnConnectable();
        Exception pProblem= (Exception)pMsg;
        if(!notifyObserver(NTF_IUploadLink.sErrUnConnectable, null, pProblem))
          pProblem.printStackTrace();
      }
      else
      {
        try
        {
          // Any other value must be the SocketChannel. The Connected notice goes out before the
          // waiter is released.
          iSocketChannel = (SocketChannel)pMsg;
          notifyObserver(NTF_IUploadLink.sStateConnected, null, null);
          flagAsConnected();
        }
        catch(Exception pProblem)
        {
          pProblem.printStackTrace();
          notifyObserver(NTF_IUploadLink.sErrUploading, null, pProblem);
        }
      }
    }

    public void SetUserId(String pValue)
    {
      iUserId = pValue;
    }

    /**
     * Serializes one object as a block on the channel. After an IOException the channel is dropped
     * only when it is no longer connected, so a transient error leaves it usable. A null channel
     * fails with "Connection lost."
     */
    protected void writeObject(Object pHohoto) throws Exception
    {
      if(iBuf == null)
        iBuf = new BGM_TByteArrayOutputStream(2048);
      if(iSocketChannel != null)
      {
        try
        {
          BGM_TSupport.WriteBlock(iSocketChannel, iBuf, pHohoto);
        }
        catch(IOException pProblem)
        {
          if(!iSocketChannel.isConnected())
            iSocketChannel = null;
          throw pProblem;
        }
      }
      else
        throw new IOException("Connection lost.");
    }

    /**
     * Reads one framed block, then decodes it with BG_TInputStream. The channel handling on
     * failure matches writeObject.
     */
    protected Object readObject() throws Exception
    {
      byte lData[];
      Object lResult = null;
      if(iSocketChannel != null)
      {
        lData = null;
        try
        {
          lData = BGM_TSupport.ReadBlock(iSocketChannel);
        }
        catch(IOException pI)
        {
          if(!iSocketChannel.isConnected())
            iSocketChannel = null;
          throw pI;
        }
        ByteArrayInputStream lBIS = new ByteArrayInputStream(lData);
        lResult = new BG_TInputStream(lBIS).ReadObject();
      }
      else
        throw new IOException("Connection lost.");
      return lResult;
    }


    /**
     * pSendStop decides whether a stop command goes out first; callers skip it when the channel
     * holds data that has not been read. The finally block resets the channel, the buffer and
     * iConnected even on failure, so a closed link cannot be used again.
     */
    protected void doClose(boolean pSendStop)
    {
      if(iSocketChannel != null)
      {
        try
        {
          notifyObserver(NTF_IUploadLink.sStateClosing, null, null);
          if(pSendStop)
          {
            iRequest.clear();
            iRequest.put("cmd", "stp");
            if(iUserId != null)
              iRequest.put("uid", iUserId);
            writeObject(iRequest);
          }
          // Rechecked because a failed writeObject may already have set the channel to null.
          if(iSocketChannel != null)
            iSocketChannel.close();
          notifyObserver(NTF_IUploadLink.sStateClosed, null, null);
        }
        catch(Exception pProblem)
        {
          pProblem.printStackTrace();
          notifyObserver(NTF_IUploadLink.sErrClosing, null, pProblem);
        }
        finally
        {
          iSocketChannel = null;
          iBuf = null;
          iConnected = false;
        }
      }
      else
        notifyObserver(NTF_IUploadLink.sErrIsClosed, null, null);
    }

    protected boolean notifyObserver(Integer pState, Object ... pErrs)
    {
      return NTF_TProxy.notifyObserver(iMonitor, pState, pErrs);
    }

    /**
     * A guarded wait loop: spurious wakeups and interrupts only print and wait again. The loop
     * ends only when flagAsConnected or flagAsUnConnectable runs.
     */
    synchronized void waitUntilConnected()
    {
      while(!(iConnected || iUnConnectable))
      {
        try
        {
          this.wait();
        }
        catch(Throwable pT)
        {
          pT.printStackTrace();
        }
      }
    }
    /**
     * Synchronized so that notifyAll holds the monitor that waitUntilConnected waits on.
     */
    synchronized void flagAsConnected()
    {
      iConnected = true;
      this.notifyAll();
    }

    synchronized void flagAsUnConnectable()
    {
      iUnConnectable = true;
      this.notifyAll();
    }
  }
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  /**
   * This type takes care of all implementation details for uploading and downloading over a raw socket
   * channel set up by the server connection. <p/>
   */
  private class TSocketUploadLink extends TSocketChannel implements NTF_IUploadLink
  {

    public TSocketUploadLink(Observer pMonitor)
    {
      super(pMonitor);
    }

    /**
     * Handles the connect callback exactly as TSocketChannel.update does.
     */
    @Override
    public void update(Observable pSender, Object pMsg)
    {
      if(pMsg instanceof Exception)
      {
        flagAsUnConnectable();
        Exception pProblem= (Exception)pMsg;
        if(!notifyObserver(NTF_IUploadLink.sErrUnConnectable, null, pProblem))
          pProblem.printStackTrace();
      }
      else
      {
        try
        {
          iSocketChannel = (SocketChannel)pMsg;
          notifyObserver(NTF_IUploadLink.sStateConnected, null, null);
          flagAsConnected();
        }
        catch(Exception pProblem)
        {
          pProblem.printStackTrace();
          notifyObserver(NTF_IUploadLink.sErrUploading, null, pProblem);
        }
      }
    }

    public int PushFile(File pFile, BG_TURL pDest)
    {
      // Does not check iCanceled itself; DoPushFile does.
      return DoPushFile(pFile, pDest, null);
    }

    public int PushFile(InputStream pData, long pLength, BG_TURL pDest)
    {
      // Returns 0 without any notification when the link was cancelled.
      if(iCanceled)
        return 0;
      return DoPushStream(pData, pLength, pDest);
    }

    public int Push1File(File pFile, BG_TURL pDest, String pServersideFileName)
    {
      // A missing path or a directory returns 0 without any notification.
      if(pFile.exists() && !pFile.isDirectory())
        return DoPushFile(pFile, pDest, pServersideFileName);
      else
        return 0;
    }

    /**
     * Writes into pDest under the source URL's file name, creating pDest when missing. Returns 1
     * on success and 0 when cancelled, closed or failed. A failed or cancelled transfer deletes the
     * partial file, so callers can judge by the file's existence.
     */
    public int PullFile(BG_TURL pSource, File pDest)
    {
      int lTo;
      // proto
      //   to=0;
      //   cmd="downl"
      //   src=
      //   -->len
      //   <--data
      if(iCanceled || iUnConnectable)
        return 0;
      // Unlike cancellation, a closed link is reported to the observer.
      if(iSocketChannel == null)
      {
        notifyObserver(NTF_IUploadLink.sErrIsClosed, null, null);
        return 0;
      }
      FileOutputStream lFOS = null;
      try
      {
        // Creates the target folder with its parents. The second exists() check catches a mkdirs
        // that failed.
        if(!pDest.exists())
          pDest.mkdirs();
        if(!pDest.exists())
          throw new Exception("Problem with writing on folder:"+pDest);
        String lName = pSource.FileName(); 
        // The local name is the remote file name, so an existing file of that name is overwritten.
        File lFile = new File(pDest, lName);
        try
        {
          lFOS = new FileOutputStream(lFile);
          lTo = DoPullFile(pSource, lFOS);
          // A cancel or an unexpected reply returns 0; the empty file must not count as a download.
          if(lTo == 0)
            throw new IOException("Download of " + pSource + " did not complete.");
        }
        catch(Exception x)
        {
          try
          {
            if(lFOS != null)
              lFOS.close();
            lFOS = null;
            Files.deleteIfExists(lFile.toPath());
          }
          catch(Exception lSideEffect)
          {
            lSideEffect.printStackTrace();
          }
          // Rethrown after cleanup so the outer handler reports sErrDownloading and returns 0.
          throw x;
        }
      }
      catch(Exception pProblem)
      {
        pProblem.printStackTrace();
        notifyObserver(NTF_IUploadLink.sErrDownloading, pSource, pProblem);
        return 0;
      }
      finally
      {
        try
        {
          if(lFOS != null)
            lFOS.close();
          lFOS = null;
        }
        catch(Throwable pT)
        {
        }
      }
      // Reaches here only with lTo equal to 1.
      return lTo;
    }

    /**
     * No connection check of its own. On a closed link, or after an unexpected reply, DoPullFile
     * returns 0 without any notification, and bytes already written to pDest stay there.
     */
    public int PullFile(BG_TURL pSource, OutputStream pDest)
    {
      int lTo= 0;
      try
      {
        lTo = DoPullFile(pSource, pDest);
      }
      catch(Exception pProblem)
      {
        pProblem.printStackTrace();
        notifyObserver(NTF_IUploadLink.sErrDownloading, pSource, pProblem);
      }
      return lTo;
    }

    private int DoPushFile(File pFile, BG_TURL pDest, String pServersideFileName)
    {
      // Counts files, not bytes: 1 for each file the server confirmed.
      int lWritten = 0;
      // 1. proto
      //    cmd="upl"
      //    len=
      //    dest
      //    -->status
      //    <--data
      if(iCanceled || iUnConnectable)
        return lWritten;
      if(iSocketChannel == null)
      {
        notifyObserver(NTF_IUploadLink.sErrIsClosed, null, null);
        return lWritten;
      }
      // A directory is walked recursively through PushFile. A file goes out under
      // pServersideFileName when that is given, otherwise under its own name.
      if(pFile.isDirectory())
        lWritten = DoPush1Dir(pFile, pDest);
      else
        lWritten = DoPush1File(pFile, pDest, pServersideFileName);
      return lWritten;
    }

    /**
     * Returns how many files below this folder were uploaded. For example, a folder of three files
     * where one fails returns 2. When nothing was uploaded, including when every child failed, an
     * empty remote folder is created so the folder still appears on the server.
     */
    private int DoPush1Dir(File pFile, BG_TURL pDest)
    {
      File lChildFiles[];
      BG_TURL lDest;
      int lWritten = 0;
      if(iCanceled)
        return lWritten;
      notifyObserver(NTF_IUploadLink.sStateDirUploading, pFile, null);
      try
      {
        // Child items go into a remote folder named after this local folder, inside pDest.
        lDest= new BG_TURL(pDest, pFile.getName());
        // File.listFiles returns null on an I/O error. The loop then throws NullPointerException,
        // which the catch prints before DirUploaded is still reported.
        lChildFiles = pFile.listFiles();
        for(int x = 0; !iCanceled && x < lChildFiles.length; x++)
          lWritten += PushFile(lChildFiles[x], lDest);
        if( lWritten <= 0)
        {
          //create empty folder on upload server.
          RemoteMkdir(lDest, pFile);
        }
      }
      catch(Throwable pT)
      {
        pT.printStackTrace();
      }
      notifyObserver(NTF_IUploadLink.sStateDirUploaded, pFile, null);
      return lWritten;
    }

    /**
     * Every exchange on this link locks the channel object and checks it again inside the lock, so
     * one request/reply pair finishes before another starts. A Boolean reply is the server's
     * verdict; anything else is reported as a server-side error.
     */
    private boolean RemoteMkdir(BG_TURL pDir, File lSrc)
    {
      boolean lToDo =false;
      Object lR;

      try
      {
        iRequest.clear();
        iRequest.put("cmd", "md");
        iRequest.put("dest", pDir);
        if(iUserId != null)
          iRequest.put("uid", iUserId);
        if(iSocketChannel != null)
        {
          synchronized(iSocketChannel)
          {
            if(iSocketChannel != null && !iCanceled)
            {
              writeObject(iRequest);
              lR = readObject();
              if(lR instanceof Boolean)
              {
                lToDo = ((Boolean)lR).booleanValue();
                if(lToDo)
                  notifyObserver(NTF_IUploadLink.sStateMkdired, lSrc, "");
              }
              else
              {
                notifyObserver(NTF_IUploadLink.sErrUplSrvExc, lSrc, lR);
              }
            }
          }
        }
      }
      catch(Exception pProblem)
      {
        pProblem.printStackTrace();
        notifyObserver(NTF_IUploadLink.sErrUploading, lSrc, pProblem);
      }
      return lToDo;
    }

    /**
     * Opens the file read-write so that an exclusive tryLock can be taken. A read-only file falls
     * back to mode "r" and is sent without a lock. tryLock returns null when another program holds
     * a lock, and that case is reported as sErrUplNoLock instead of being sent.
     */
    private int DoPush1File(File pFile, BG_TURL pDest, String pServersideFileName)
    {
      FileLock lFL = null;
      RandomAccessFile lRaf = null;
      FileChannel lInpCh = null;
      long lTo, lWritten, lInBlock, lBlockSize, lTransferred;
      Object lR;
      int lWritten2 = 0;
      boolean lForceNoRead = false;

      if(iCanceled)
        return lWritten2;
      try
      {
        try
        {
          lRaf = new RandomAccessFile(pFile, "rw");
        }
        catch (Throwable pTy) // failing because file is readonly, retry without lock
        {
          System.out.println("Trying uploading without file lock(1) ..." + pFile.getName());
          lRaf = new RandomAccessFile(pFile, "r");
          lForceNoRead=true;
        }
        lInpCh = lRaf.getChannel();
        if(lForceNoRead == false)
        {
          try
          {
            // When this JVM already holds an overlapping lock, tryLock throws, and that also
            // switches to unlocked sending.
            lFL = lInpCh.tryLock();
          }
          catch (Exception pException)
          {
            System.out.println("Trying uploading without file lock(2) ..." + pFile.getName());
            lForceNoRead=true;
          }
        }
        if(lForceNoRead || lFL != null)// only when we have a lock or we think we've one
        {
          // The size is read once and sent as "len", and exactly that many bytes follow the
          // request.
          lTo = lInpCh.size();
          iRequest.clear();
          iRequest.put("cmd", "upl");
          iRequest.put("dest", pDest);
          iRequest.put("file", pServersideFileName == null ? pFile.getName() : pServersideFileName);
          iRequest.put("len", Long.valueOf(lTo));
          if(iUserId != null)
            iRequest.put("uid", iUserId);
          if(iSocketChannel != null)
          {
            synchronized(iSocketChannel)
            {
              if(iSocketChannel != null && !iCanceled)
              {
                notifyObserver(NTF_IUploadLink.sStateUploading, pFile, null);
                writeObject(iRequest);
                // For example, a 100 MiB file with the default of 32 goes out in blocks of at most
                // 32, 32, 32 and 4 MiB. transferTo may move fewer bytes than asked, and the loop
                // then continues from the new offset.
                lBlockSize = sUplChunkSize * 1024L * 1024L; //to chop file up into portions
                lWritten = 0;
                while(lWritten < lTo)
                {
                  lInBlock = lTo - lWritten;
                  if(lInBlock > lBlockSize)
                    lInBlock = lBlockSize;
                  lTransferred = lInpCh.transferTo(lWritten, lInBlock, iSocketChannel);
                  if(lTransferred < 0)
                    throw new IOException();
                  lWritten += lTransferred;
                  notifyObserver(NTF_IUploadLink.sStateUploading, pFile, Long.valueOf(lWritten));
                }
                // The server answers a completed upload with a Long. Anything else is passed on to
                // the observer as a server-side error.
                lR = readObject();
                if(lR instanceof Long)
                {
                  // Counts the file, not its bytes; the byte figure appears only in the status
                  // message.
                  lWritten2 = 1;
                  String lSatMesg = " (" + lR + " bytes)";
                  notifyObserver(NTF_IUploadLink.sStateUploaded, pFile, lSatMesg);
                }
                else
                {
                  notifyObserver(NTF_IUploadLink.sErrUplSrvExc, pFile, lR);
                }
              }
            }
          }
        }
        else
        {
          notifyObserver(NTF_IUploadLink.sErrUplNoLock, pFile, null);
        }
      }
      catch(Exception pProblem)
      {
        pProblem.printStackTrace();
        notifyObserver(NTF_IUploadLink.sErrUploading, pFile, pProblem);
      }
      finally
      {
        // The lock is released before the file is closed, and both steps ignore their own errors.
        if(lFL != null)
        {
          try
          {
            lFL.release();
          }
          catch(IOException pY)
          {
          }
          lFL = null;
        }
        if(lRaf != null)
        {
          try
          {
            lRaf.close();
          }
          catch(IOException pY)
          {
          }
          lRaf = null;
        }
        lR = null;
        lInpCh = null;
        lRaf = null;
      }
      return lWritten2;
    }

    /**
     * Same request as DoPush1File but without a "file" key, so the server gets only the
     * destination. Data goes through an 8 KiB buffer, which is always smaller than a block for a
     * positive chunk size. For example, pLength 20000 is sent as 8192, 8192 and 3616 bytes.
     * Returns 1 when the server replies with a Long, and 0 otherwise.
     */
    private int DoPushStream(InputStream pData, long pLength, BG_TURL pDest)
    {
      long lWritten, lInBlock;
      int lWritten2 = 0;
      Object lR;
      long lBlockSize;
      byte[] lBlock;
      final int lBufSize = 8 * 1024;

      try
      {
        iRequest.clear();
        iRequest.put("cmd", "upl");
        iRequest.put("dest", pDest);
        iRequest.put("len", Long.valueOf(pLength));
        if(iUserId != null)
          iRequest.put("uid", iUserId);
        if(iSocketChannel != null)
        {
          synchronized(iSocketChannel)
          {
            if(iSocketChannel != null && !iCanceled)
            {
              notifyObserver(NTF_IUploadLink.sStateUploading, null, null);
              writeObject(iRequest);
              lBlockSize = sUplChunkSize * 1024L * 1024L; //to chop file up into portions
              lBlock = new byte[lBufSize];
              lWritten = 0;
              while(lWritten < pLength)
              {
                // Cancelling mid-stream throws, and the catch below reports it as sErrUploading.
                if (iCanceled)
                  throw new CancellationException();
                lInBlock = pLength - lWritten;
                if(lInBlock > lBlockSize)
                  lInBlock = lBlockSize;
                if(lInBlock > lBlock.length)
                  lInBlock = lBlock.length;
                BGM_TSupport.ReadBytes(pData, lBlock, (int)lInBlock);
                iSocketChannel.write(ByteBuffer.wrap(lBlock, 0, (int)lInBlock));
                if(lInBlock < 0)
                  throw new IOException("Unexpected end of stream");
                lWritten += lInBlock;
                // The stream object itself is passed as the notification subject, because there is
                // no File to name.
                notifyObserver(NTF_IUploadLink.sStateUploading, pData, Long.valueOf(lWritten));
              }
              lR = readObject();
              if(lR instanceof Long)
              {
                lWritten2 = 1;
                String lSatMesg = " (" + lR + " bytes)";
                notifyObserver(NTF_IUploadLink.sStateUploaded, null, lSatMesg);
              }
              else
              {
                notifyObserver(NTF_IUploadLink.sErrUplSrvExc, null, lR);
              }
            }
          }
        }
      }
      catch(Exception pProblem)
      {
        pProblem.printStackTrace();
        notifyObserver(NTF_IUploadLink.sErrUploading, null, pProblem);
      }
      return lWritten2;
    }

    /**
     * After the request, the server replies with a Hashtable whose "len" gives the size. The
     * client answers TRUE to receive the data or FALSE to decline, then reads exactly len bytes in
     * 2048-byte pieces; 5000 bytes arrive as 2048, 2048 and 904. Returns 1 on a full transfer. An
     * Exception reply is rethrown; any other reply, a cancelled or closed link, or a declined
     * transfer returns 0. Events are timed only when listeners exist and pDest is a
     * ByteArrayOutputStream.
     */
    private int DoPullFile(BG_TURL pSource, OutputStream pDest) throws Exception
    {
      int lTo = 0;
      String lSatMesg = null;
      // 1. proto
      //    cmd="downl"
      //    src=
      //    <--len
      //    -->to
      //    <--data

      long lToRead, lTotRead, lRead, pStartTime = 0;
      boolean pbaos = pDest instanceof ByteArrayOutputStream;
      if(iCanceled)
        return lTo;
      if(sInvocationListeners != null && pbaos)
        pStartTime = System.currentTimeMillis();
      iRequest.clear();
      iRequest.put("cmd", "downl");
      iRequest.put("src", pSource);
      if(iUserId != null)
        iRequest.put("uid", iUserId);
      try
      {
        if(iSocketChannel != null)
        {
          synchronized(iSocketChannel)
          {
            if(iSocketChannel != null && !iCanceled)
            {
              notifyObserver(NTF_IUploadLink.sStateDownloading, pSource, null, null);
              writeObject(iRequest);
              Object lR = readObject();

              if(lR instanceof Hashtable)
              {
                // A reply table without a Long under "len" throws here, and the failure is
                // reported to listeners.
                lToRead = ((Long)((Hashtable)lR).get("len")).longValue();
                if(iInpBuffer == null)
                  iInpBuffer = new byte[2048];
                lTotRead = 0;
                // A transfer declined because of cancellation or a null pDest still ends with
                // sStateDownloaded, carrying the message "Canceled.".
                if(iCanceled || pDest == null)
                {
                  lSatMesg = "Canceled.";
                  writeObject(Boolean.FALSE);
                }
                else
                {
                  writeObject(Boolean.TRUE);
                  while(!iCanceled && lTotRead < lToRead)
                  {
                    lRead = lToRead - lTotRead;
                    if(lRead > iInpBuffer.length)
                      lRead = iInpBuffer.length;
                    BGM_TSupport.ReadBytes(iSocketChannel, iInpBuffer, (int)lRead);
                    lTotRead += lRead;
                    pDest.write(iInpBuffer, 0, (int)lRead);
                    notifyObserver(NTF_IUploadLink.sStateDownloading, pSource, Long.valueOf(lTotRead), Long.valueOf(lToRead));
                  }
                  // A cancelled download leaves the rest of the file on the channel, so it is closed.
                  if(lTotRead < lToRead)
                  {
                    doClose(false);
                    throw new CancellationException();
                  }
                  lTo = 1;
                  lSatMesg = " (" + lTotRead + " bytes)";
                  if(sInvocationListeners != null && pbaos)
                  {
                    try
                    {
                      long lStopTime = System.currentTimeMillis();
                      Hashtable lInputParameters = new Hashtable();
                      lInputParameters.put("M", "Download");
                      lInputParameters.put("P1", pSource);
                      byte[] lByteArray = ((ByteArrayOutputStream)pDest).toByteArray();
                      // The event carries the whole downloaded content and the elapsed time,
                      // measured from before the request was sent.
                      fireInvocationEvent(new BGM_TInvocationEvent(iBGMClient, -1, lInputParameters, new BG_TDataBlock(lByteArray), false, lStopTime - pStartTime, -1L, -1L, lByteArray.length, 1));
                    }
                    catch(Exception pX)
                    {
                      pX.printStackTrace();
                    }
                  }
                }
                notifyObserver(NTF_IUploadLink.sStateDownloaded, pSource, lSatMesg);
              }
              else if(lR instanceof Exception)
                throw (Exception)lR;
            }
          }
        }
      }
      catch(Exception pProblem)
      {
        if(sInvocationListeners != null && pbaos)
        {
          try
          {
            long lStopTime = System.currentTimeMillis();
            Hashtable lInputParameters = new Hashtable();
            lInputParameters.put("M", "Download");
            lInputParameters.put("P1", pSource);
            // Failures are reported with the exception in place of data and a size of 0, then
            // rethrown to the caller.
            fireInvocationEvent(new BGM_TInvocationEvent(iBGMClient, -1, lInputParameters, pProblem, false, lStopTime - pStartTime, -1L, -1L, 0, 1));
          }
          catch(Exception pX)
          {
            pX.printStackTrace();
          }
        }
        throw pProblem;
      }
      return lTo;
    }
  }
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  /**
   * This type takes care of the ftp connect, list and get requests relayed over the server's socket channel. <p/>
   */
  private static class TFtpLink extends TSocketChannel implements NTF_IFtpLink
  {
    /**
     * Values stored in iState. Only Close reads them, to decide whether a stop command may be
     * sent.
     */
    private static final int sUnInitialized=0;
    private static final int sReady=1;
    private static final int sFtpGetting=2;

    /**
     * The BG_TUInt8 object is both the state holder and the lock that guards it.
     */
    private BG_TUInt8 iState = new BG_TUInt8(sUnInitialized); // 0=UnInit, 1=Ready, 2=FtpGetting

    public TFtpLink(Observer pMonitor)
    {
      super(pMonitor);
    }

    public void Close()
    {
      if(iSocketChannel != null)
      {
        // Called from another thread during GetFile, the stop command is skipped, because replies
        // that have not been read may still be on the channel.
        doClose(IsFtpGetting() ? false : true); // no stop command while an ftp get is in progress
      }
    }

    /**
     * A String reply means success and gives the current directory. A Boolean reply is taken as
     * the result, keeping "/" as the directory; anything else is reported. Returns null on
     * failure. The "HOST" entry is read only for notifications.
     */
    public String ConnectFtp(Hashtable<String,Object> pFtpDest)
    {
      // Return current dir if sucessfully connected.
      boolean lSuccess = false;
      Object lR;
      String lCurDir = "/";
      String lHost = (String)pFtpDest.get("HOST");
      try
      {
        notifyObserver(NTF_IFtpLink.sStateFtpConnecting, lHost, null);
        iRequest.clear();
        iRequest.put("cmd", "ftpcon");
        iRequest.put("dest", pFtpDest);
        if(iUserId != null)
          iRequest.put("uid", iUserId);
        if(iSocketChannel != null)
        {
          synchronized(iSocketChannel)
          {
            if(iSocketChannel != null && !iCanceled)
            {
              writeObject(iRequest);
              lR = readObject();
              if(lR instanceof String) // the current dir
              {
                lCurDir = (String)lR;
                lR = Boolean.TRUE;
              }
              if(lR instanceof Boolean)
              {
                lSuccess = ((Boolean)lR).booleanValue();
                if(lSuccess)
                  notifyObserver(NTF_IFtpLink.sStateFtpConnected, lHost, null);
              }
              else
              {
                notifyObserver(NTF_IFtpLink.sErrConnSrvExc, pFtpDest, lR);
              }
            }
          }
        }
      }
      catch(Exception pProblem)
      {
        pProblem.printStackTrace();
        notifyObserver(NTF_IFtpLink.sErrConnSrvExc, pFtpDest, pProblem);
      }
      return lSuccess ? lCurDir : null;
    }

    /**
     * The server sends one NTF_TFTPFile record per file, and each is answered with TRUE to stop or
     * FALSE to go on. A file counts as fetched only when the next record or "DOWNLOAD_DONE"
     * arrives. For example, records A and B followed by DOWNLOAD_DONE give [url of A, url of B].
     * Returns null only when cancelled on entry; otherwise an array, possibly empty.
     */
    public BG_TURL[] GetFile(NTF_TFTPFile pFtpFile, BG_TURL pDest, boolean pDeleteOnFtp, BG_TURL pBackupTo)
    {
      Object lR;
      final List<BG_TURL> lResponse = new ArrayList<BG_TURL>(50);
      if(iCanceled)
        return null;

      try
      {
        iRequest.clear();
        pFtpFile.SetFlag(sFtpGetting);
        iRequest.put("cmd", "ftpget");
        iRequest.put("dest", pDest);
        iRequest.put("file", pFtpFile);
        iRequest.put("delfil", pDeleteOnFtp ? Boolean.TRUE : Boolean.FALSE);
        if(pBackupTo != null)
          iRequest.put("bu", pBackupTo);
        if(iUserId != null)
          iRequest.put("uid", iUserId);
        if(iSocketChannel != null)
        {
          synchronized(iSocketChannel)
          {
            if(iSocketChannel != null && !iCanceled)
            {
              // Marks the link busy before writing, so a Close from another thread skips the stop
              // command. The finally block always marks it ready again.
              SetState(sFtpGetting);
              writeObject(iRequest);
              NTF_TFTPFile lFtpFile = null;
              while (true)
              {
                lR = readObject();
                if(lR instanceof NTF_TFTPFile)
                {
                  if(lFtpFile != null)
                  {
                    lResponse.add(lFtpFile.GetDownLoadedURL());
                    notifyObserver(NTF_IFtpLink.sStateFtpGetted, lFtpFile, null);
                  }
                  lFtpFile = (NTF_TFTPFile) lR;
                  notifyObserver(NTF_IFtpLink.sStateFtpGetting, lFtpFile, null);
                  // The answer is inverted: TRUE asks the server to stop, FALSE to continue.
                  writeObject(iCanceled ? Boolean.TRUE : Boolean.FALSE);
                }
                else if (lR instanceof String)// Done.
                {
                  if(String.valueOf(lR).equals("DOWNLOAD_DONE"))
                  {
                    if(lFtpFile != null)
                    {
                      lResponse.add(lFtpFile.GetDownLoadedURL());
                      notifyObserver(NTF_IFtpLink.sStateFtpGetted, lFtpFile, null);
                      lFtpFile = null;
                    }
                    break;
                  }
                } else
                {
                  notifyObserver(NTF_IFtpLink.sErrFtpGetSrvExc, pFtpFile, lR);
                  break;
                }
              }
            }
          }
        }
      }
      catch(Exception pProblem)
      {
        pProblem.printStackTrace();
        notifyObserver(NTF_IFtpLink.sErrFtpGetting, pFtpFile, pProblem);
      }
      finally
      {
        SetState(sReady);
      }
      BG_TURL[] lResult = new BG_TURL[lResponse.size()];
      lResponse.toArray(lResult);
      return lResult;
    }

    /**
     * One NTF_TFTPFile reply carries both lists. The result is {dirs, files}, or null on
     * cancellation, failure or an unexpected reply. pTree travels as "inclf".
     */
    public NTF_TFTPFile[][] List(String pPath, boolean pTree)
    {
      Object lR;
      NTF_TFTPFile [] lDirs;
      NTF_TFTPFile [] lFiles;
      NTF_TFTPFile [][] lResponse = null;
      if(iCanceled)
        return lResponse;
      try
      {
        iRequest.clear();
        iRequest.put("cmd", "ftpdir");
        iRequest.put("file", pPath);
        iRequest.put("inclf", pTree ? Boolean.TRUE : Boolean.FALSE);
        if(iUserId != null)
          iRequest.put("uid", iUserId);
        if(iSocketChannel != null)
        {
          synchronized(iSocketChannel)
          {
            if(iSocketChannel != null && !iCanceled)
            {
              notifyObserver(NTF_IFtpLink.sStateFtpDiring, pPath, null);
              writeObject(iRequest);
              lR = readObject();
              if(lR instanceof NTF_TFTPFile)
              {
                lDirs = ((NTF_TFTPFile) lR).GetDirs();
                lFiles = ((NTF_TFTPFile) lR).GetFiles();
                lResponse = new NTF_TFTPFile[2][];
                lResponse[0] = lDirs;
                lResponse[1] = lFiles;

                notifyObserver(NTF_IFtpLink.sStateFtpDired, lR, null);
              }
              else
              {
                notifyObserver(NTF_IFtpLink.sErrFtpDirSrvExc, pPath, lR);
              }
            }
          }
        }
      }
      catch(Exception pProblem)
      {
        pProblem.printStackTrace();
        notifyObserver(NTF_IFtpLink.sErrFtpDiring, pPath, pProblem);
      }
      return lResponse;
    }

    private boolean IsFtpGetting()
    {
        synchronized (iState)
        {
            // Read under the same lock that SetState writes under.
            return iState.intValue() == sFtpGetting ? true : false;
        }
    }

    private void SetState(int pValue)
    {
      synchronized (iState)
      {
        iState.setValue(pValue);
      }
    }
  }
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  /**
   * Upload link that tunnels uploads and downloads over plain HTTPS requests to the server host. <p/>
   */

  private class THttpsUploadLink implements NTF_IUploadLink
  {

    /**
     * Used as the TLS target, as the Host header, and for building public URLs from BG_TURLs.
     */
    private String iHost;
    private Observer iMonitor;

    /**
     * A single socket reused across requests. It is opened lazily by getSocket and dropped by
     * resetConnection after any failed transfer.
     */
    private SSLSocket iSocket;

    private volatile boolean iCanceled = false;

    /**
     * If more than 29000 ms pass between two getSocket calls, the old socket is discarded and a
     * new one opened. A value of 0 or less turns this check off.
     */
    private int iServerIdleTimeout = 29000;

    /**
     * -1 means no request has been made yet, which skips the idle check on the first call.
     */
    private long iLastInvocationTime = -1L;

    public THttpsUploadLink(String pHost, Observer pMonitor)
    {
      iHost = pHost;
      iMonitor = pMonitor;
    }

    /**
     * Ignored: no request on this link carries a user id.
     */
    public void SetUserId(String pValue)
    {
    }

    public Observer GetMonitor()
    {
      return iMonitor;
    }

    public int PushFile(File pFile, BG_TURL pDest)
    {
      if(iCanceled)
        return 0;
      // The result is a byte count from uploadFile, or a sum of such counts for a folder, narrowed
      // to int.
      return (int)uploadFileOrDirectory(pFile, pDest, null);
    }

    public int PushFile(InputStream pData, long pLength, BG_TURL pDest)
    {
      if(iCanceled)
        return 0;
      return (int)uploadStream(pData, pLength, pDest);
    }

    public int Push1File(File pFile, BG_TURL pDest, String pServersideFileName)
    {
      if(iCanceled)
        return 0;
      // Same filter as the socket link: only existing regular files, otherwise 0 without any
      // notification.
      if(pFile.exists() && !pFile.isDirectory())
        return (int)uploadFileOrDirectory(pFile, pDest, pServersideFileName);
      else
        return 0;
    }

    public int PullFile(BG_TURL pSource, File pDest)
    {
      int lTo = 0;
      FileOutputStream lFOS = null;
      try
      {
        if(!pDest.exists())
          pDest.mkdirs();
        if(!pDest.exists())
          throw new Exception("Problem with writing on folder:" + pDest);
        String lName = pSource.FileName();
        File lFile = new File(pDest, lName);
        try
        {
          lFOS = new FileOutputStream(lFile);
          // downloadTo returns 1 or throws, so a failed or cancelled download always reaches the
          // cleanup below.
          lTo = downloadTo(pSource, lFOS);
        } catch(Exception x)
        {
          try
          {
            if(lFOS != null)
              lFOS.close();
            lFOS = null;
            Files.deleteIfExists(lFile.toPath());
          }
          catch(Exception lSideEffect)
          {
            lSideEffect.printStackTrace();
          }
          throw x;
        }
      }
      catch(Exception pProblem)
      {
        pProblem.printStackTrace();
        // The socket may still hold part of a response, so it is dropped and the next request
        // starts on a fresh connection.
        resetConnection(); // we close the connection to start a new one next time
        notifyObserver(NTF_IUploadLink.sErrDownloading, pSource, pProblem);
        return 0;
      }
      finally
      {
        try
        {
          if(lFOS != null)
            lFOS.close();
          lFOS = null;
        }
        catch(Exception pX)
        {
          pX.printStackTrace();
        }
      }
      return lTo;
    }

    public int PullFile(BG_TURL pSource, OutputStream pDest)
    {
      int lTo = 0;
      try
      {
        // Bytes written to pDest before a failure stay there.
        lTo = downloadTo(pSource, pDest);
      }
      catch(Exception pProblem)
      {
        pProblem.printStackTrace();
        resetConnection(); // we close the connection to start a new one next time
        notifyObserver(NTF_IUploadLink.sErrDownloading, pSource, pProblem);
      }
      return lTo;
    }

    public void Close()
    {
      try
      {
        // Closes the current socket and reports closing and closed, or a closing error.
        if(iSocket != null)
        {
          notifyObserver(NTF_IUploadLink.sStateClosing, null, null);
          iSocket.close();
          notifyObserver(NTF_IUploadLink.sStateClosed, null, null);
        }
      }
      catch(Exception pProblem)
      {
        pProblem.printStackTrace();
        notifyObserver(NTF_IUploadLink.sErrClosing, null, pProblem);
      }
    }

    public void Cancel()
    {
      // Seen by the push entry points and by the chunk loops in upload and download, which throw
      // CancellationException.
      iCanceled = true;
    }

    private boolean notifyObserver(Integer pState, Object ... pErrs)
    {
      return NTF_TProxy.notifyObserver(iMonitor, pState, pErrs);
    }

    private long uploadFileOrDirectory(File pFile, BG_TURL pDest, String pServersideFileName)
    {
      if(pFile.isDirectory())
        return uploadDirectory(pFile, pDest);
      else
        return uploadFile(pFile, pDest, pServersideFileName);
    }

    /**
     * Sends an empty PUT to the hex-encoded path of the public URL. Returns true once
     * ReadHttpResponse returns without throwing, and false after any exception.
     */
    private boolean createDirectory(BG_TURL pDir, File lSrc)
    {
      try
      {
        SSLSocket lSocket = getSocket();
        String lPath = BG_TURL.ToPublicURL(pDir, iHost).GetPath();
        lPath = BG_TURL.ToHex(lPath);
        // send header
        String lContentType = "application/octet-stream";
        // The client's own authenticator is preferred, and the default instance is the fallback.
        // Without either, no Authorization line is sent.
        BGM_TAuthenticator l401Handler = iBGMClient.getAuthenticator();
        BGM_TBasicHeader l401Request = null;
        if(l401Handler == null)
          l401Handler = BGM_TAuthenticator.getInstance();
        if(l401Handler != null)
          l401Request = l401Handler.getAuthorizationHeader(iHost);
        String lCRLF = "\r\n";
        // Flushed but never closed: closing it would close the socket's output stream, and with it
        // the socket that later requests reuse.
        PrintStream pPout = new PrintStream(new BufferedOutputStream(lSocket.getOutputStream()), false, StandardCharsets.UTF_8.toString());
        pPout.print("PUT /" + lPath + " HTTP/1.1");
        pPout.print(lCRLF);
        pPout.print("Host: " + iHost);
        pPout.print(lCRLF);
        pPout.print("Content-Length: 0");
        pPout.print(lCRLF);
        pPout.print("Content-Type: " + lContentType);
        pPout.print(lCRLF);
        if(iUserAgent != null)
        {
          pPout.print("User-Agent: " + iUserAgent);
          pPout.print(lCRLF);
        }
        if(l401Request != null)
        {
          pPout.print(l401Request.toString());
          pPout.print(lCRLF);
        }
        // The empty line ends the header block, as HTTP requires.
        pPout.print(lCRLF);
        pPout.flush();
        // The response is read fully so the kept-alive socket is at a clean boundary for the next
        // request.
        BGM_TSupport.ReadHttpResponse(lSocket);
        notifyObserver(NTF_IUploadLink.sStateMkdired, lSrc, "");
        return true;
      }
      catch(Exception pProblem)
      {
        pProblem.printStackTrace();
        notifyObserver(NTF_IUploadLink.sErrUploading, lSrc, pProblem);
      }
      return false;
    }

    /**
     * Sums the children's PushFile results, which are byte counts for files. A folder holding only
     * empty files therefore also sums to 0 and triggers createDirectory. A BG_TURL that cannot be
     * built returns 0 with no DirUploaded notice.
     */
    private long uploadDirectory(File pFile, BG_TURL pDest)
    {
      File lChildFiles[];
      BG_TURL lDest;
      long lTo = 0;
      if(iCanceled)
        return lTo;
      notifyObserver(NTF_IUploadLink.sStateDirUploading, pFile, null);
      try
      {
        lDest = new BG_TURL(pDest, pFile.getName());
      }
      catch(Exception pProblem)
      {
        pProblem.printStackTrace();
        return 0;
      }
      // File.listFiles returns null on an I/O error, and nothing here catches the resulting
      // NullPointerException.
      lChildFiles = pFile.listFiles();
      for(int x = 0; !iCanceled && x < lChildFiles.length; x++)
      {
        long lTo2 = (long)PushFile(lChildFiles[x], lDest);
        lTo += lTo2;
      }
      if(lTo <= 0)
      {
        //create empty folder on upload server.
        createDirectory(lDest, pFile);
      }
      notifyObserver(NTF_IUploadLink.sStateDirUploaded, pFile, null);
      return lTo;
    }

    /**
     * POSTs the file body with its length taken from File.length(). Returns the bytes written, or
     * 0 after any failure. A failure also drops the socket, because a request whose body was cut
     * off leaves the connection out of step.
     */
    private long uploadFile(File pFile, BG_TURL pDest, String pServersideFileName)
    {
      long lTo = 0;
      long lWritten = 0;

      try
      {
        SSLSocket lSocket = getSocket();
        notifyObserver(NTF_IUploadLink.sStateUploading, pFile, null);
        // Targets pDest plus the server-side name, or the local name. Scheme and host are stripped
        // from the public URL string, unlike the hex-encoded paths used by createDirectory and
        // uploadStream.
        String lPath = getQueryStringFromUrl(BG_TURL.ToPublicURL(new BG_TURL(pDest, pServersideFileName == null ? pFile.getName() : pServersideFileName), iHost).toString());
        lTo = pFile.length();
        // send header
        BGM_TAuthenticator l401Handler = iBGMClient.getAuthenticator();
        BGM_TBasicHeader l401Request = null;
        if(l401Handler == null)
          l401Handler = BGM_TAuthenticator.getInstance();
        if(l401Handler != null)
          l401Request = l401Handler.getAuthorizationHeader(iHost);
        String lCRLF = "\r\n";
        PrintStream pPout = new PrintStream(new BufferedOutputStream(lSocket.getOutputStream()), false, StandardCharsets.UTF_8.toString());
        pPout.print("POST /" + lPath + " HTTP/1.1");
        pPout.print(lCRLF);
        pPout.print("Host: " + iHost);
        pPout.print(lCRLF);
        pPout.print("Content-Length: " + lTo);
        pPout.print(lCRLF);
        pPout.print("Content-Type: " + "application/octet-stream");
        pPout.print(lCRLF);
        if(iUserAgent != null)
        {
          pPout.print("User-Agent: " + iUserAgent);
          pPout.print(lCRLF);
        }
        if(l401Request != null)
        {
          pPout.print(l401Request.toString());
          pPout.print(lCRLF);
        }
        pPout.print(lCRLF);
        pPout.flush();
        // upload file
        try (InputStream pIn = Files.newInputStream(pFile.toPath()))
        {
          // The file stream is closed before the response is read.
          lWritten = upload(pFile, pIn, lTo, lSocket.getOutputStream());
        }
        BGM_TSupport.ReadHttpResponse(lSocket);
        String lSatMesg = " (" + lTo + " bytes)";
        notifyObserver(NTF_IUploadLink.sStateUploaded, pFile, lSatMesg);
      }
      catch(Exception pProblem)
      {
        pProblem.printStackTrace();
        resetConnection();
        notifyObserver(NTF_IUploadLink.sErrUploading, pFile, pProblem);
        return 0;
      }
      return lWritten;
    }

    /**
     * Posts to pDest itself, with no file name appended, using the hex-encoded public path. The
     * caller supplies the length, and upload reads exactly that many bytes from pData.
     */
    private long uploadStream(InputStream pData, long pLength, BG_TURL pDest)
    {
      long lWritten = 0;
      long lTo2 = 0;
      long lTo = 0;
      try
      {
        SSLSocket lSocket = getSocket();
        notifyObserver(NTF_IUploadLink.sStateUploading, null, null);
        String lPath = BG_TURL.ToPublicURL(pDest, iHost).GetPath();
        lPath = BG_TURL.ToHex(lPath);
        lTo = pLength;
        // send header
        String lContentType = "application/octet-stream";
        BGM_TAuthenticator l401Handler = iBGMClient.getAuthenticator();
        BGM_TBasicHeader l401Request = null;
        if(l401Handler == null)
          l401Handler = BGM_TAuthenticator.getInstance();
        if(l401Handler != null)
          l401Request = l401Handler.getAuthorizationHeader(iHost);
        String lCRLF = "\r\n";
        PrintStream pPout = new PrintStream(new BufferedOutputStream(lSocket.getOutputStream()), false, StandardCharsets.UTF_8.toString());
        pPout.print("POST /" + lPath + " HTTP/1.1");
        pPout.print(lCRLF);
        pPout.print("Host: " + iHost);
        pPout.print(lCRLF);
        pPout.print("Content-Length: " + lTo);
        pPout.print(lCRLF);
        pPout.print("Content-Type: " + lContentType);
        pPout.print(lCRLF);
        if(iUserAgent != null)
        {
          pPout.print("User-Agent: " + iUserAgent);
          pPout.print(lCRLF);
        }
        if(l401Request != null)
        {
          pPout.print(l401Request.toString());
          pPout.print(lCRLF);
        }
        pPout.print(lCRLF);
        pPout.flush();
        // upload stream
        lTo2 = upload(null, pData, lTo, lSocket.getOutputStream());
        lWritten += lTo2;
        BGM_TSupport.ReadHttpResponse(lSocket);
        String lSatMesg = " (" + lTo + " bytes)";
        notifyObserver(NTF_IUploadLink.sStateUploaded, null, lSatMesg);
      }
      catch(Exception pProblem)
      {
        pProblem.printStackTrace();
        resetConnection();
        notifyObserver(NTF_IUploadLink.sErrUploading, null, pProblem);
        return 0;
      }
      return lWritten;
    }

    /**
     * Copies exactly pLength bytes in 8 KiB chunks; 20000 bytes go as 8192, 8192 and 3616. pFile
     * serves only as the notification subject and is null for streams. Returns pLength once the
     * loop completes.
     */
    private long upload(File pFile, InputStream pData, long pLength, OutputStream pStream) throws Exception
    {
      final int CHUNK_SIZE = 8 * 1024;
      long lWritten = 0;
      long lTo = 0;
      byte[] lChunk;
      long lInBlock;
      lChunk = new byte[CHUNK_SIZE];
      while(lTo < pLength)
      {
        if(iCanceled)
          throw new CancellationException();
        lInBlock = pLength - lTo;
        if(lInBlock > lChunk.length)
          lInBlock = lChunk.length;
        BGM_TSupport.ReadBytes(pData, lChunk, (int)lInBlock);
        lTo += lInBlock;
        pStream.write(lChunk, 0, (int)lInBlock);
        lWritten += lInBlock;
        notifyObserver(NTF_IUploadLink.sStateUploading, pFile, lWritten);
      }
      return lTo;
    }

    /**
     * Sends a GET built like the upload requests, then parses the response header. Returns 1 when
     * the body has been copied and throws otherwise. Listeners are told of both outcomes when
     * pDest is a ByteArrayOutputStream.
     */
    private int downloadTo(BG_TURL pSource, OutputStream pDest) throws Exception
    {
      String lSatMesg = null;
      long pStartTime = 0;
      boolean pbaos = pDest instanceof ByteArrayOutputStream;

      if(sInvocationListeners != null && pbaos)
        pStartTime = System.currentTimeMillis();
      try
      {
        SSLSocket lSocket = getSocket();
        notifyObserver(NTF_IUploadLink.sStateDownloading, pSource, null, null);
        String lPath = getQueryStringFromUrl(BG_TURL.ToPublicURL(pSource, iHost).toString());
        BGM_TAuthenticator l401Handler = iBGMClient.getAuthenticator();
        BGM_TBasicHeader l401Request = null;
        if(l401Handler == null)
          l401Handler = BGM_TAuthenticator.getInstance();
        if(l401Handler != null)
          l401Request = l401Handler.getAuthorizationHeader(iHost);
        String lCRLF = "\r\n";
        PrintStream pPout = new PrintStream(new BufferedOutputStream(lSocket.getOutputStream()), false, StandardCharsets.UTF_8.toString());
        pPout.print("GET /" + lPath + " HTTP/1.1");
        pPout.print(lCRLF);
        pPout.print("Host: " + iHost);
        pPout.print(lCRLF);
        if(iUserAgent != null)
        {
          pPout.print("User-Agent: " + iUserAgent);
          pPout.print(lCRLF);
        }
        if(l401Request != null)
        {
          pPout.print(l401Request.toString());
          pPout.print(lCRLF);
        }
        pPout.print(lCRLF);
        pPout.flush();
        BGM_THttpHeader lResponse = BGM_TSupport.ReadHttpHeader(lSocket.getInputStream());
        // Only a 200 body is copied to pDest. Any other status has its body read and dropped, so
        // the socket stays in step for the next request, and the download fails.
        if(lResponse.getStatusCode() == 200)
          download(pSource, lSocket.getInputStream(), lResponse.getContentLength(), pDest);
        else
        {
          BGM_TSupport.ReadHttpBody(lSocket, lResponse);
          throw new IOException("Download failed with HTTP status " + lResponse.getStatusCode());
        }
        // The size reported is the Content-Length from the header, which is also the number of
        // bytes download copied.
        lSatMesg = " (" + lResponse.getContentLength() + " bytes)";
        notifyObserver(NTF_IUploadLink.sStateDownloaded, pSource, lSatMesg);
        if(sInvocationListeners != null && pbaos)
        {
          try
          {
            long pStopTime = System.currentTimeMillis();
            Hashtable lInputParameters = new Hashtable();
            lInputParameters.put("M", "Download");
            lInputParameters.put("P1", pSource);
            byte[] lByteArray = ((ByteArrayOutputStream)pDest).toByteArray();
            fireInvocationEvent(new BGM_TInvocationEvent(iBGMClient, -1, lInputParameters, new BG_TDataBlock(lByteArray), false, pStopTime - pStartTime, -1L, -1L, lByteArray.length, 1));
          }
          catch(Exception pX)
          {
            pX.printStackTrace();
          }
        }
        return 1;
      }
      catch(Exception pProblem)
      {
        if(sInvocationListeners != null && pbaos)
        {
          try
          {
            long pStopTime = System.currentTimeMillis();
            Hashtable lInputParameters = new Hashtable();
            lInputParameters.put("M", "Download");
            lInputParameters.put("P1", pSource);
            fireInvocationEvent(new BGM_TInvocationEvent(iBGMClient, -1, lInputParameters, pProblem, false, pStopTime - pStartTime, -1L, -1L, 0, 1));
          }
          catch(Exception pX)
          {
            pX.printStackTrace();
          }
        }
        throw pProblem;
      }
    }

    /**
     * Reads exactly pLength bytes, the header's Content-Length, in 8 KiB chunks. Each chunk
     * reports the bytes so far and the total.
     */
    private void download(BG_TURL pSource, InputStream pData, long pLength, OutputStream pStream) throws Exception
    {
      final int CHUNK_SIZE = 8 * 1024;
      byte[] lChunk;
      long lTotRead = 0;
      long lRead = 0;
      long lInBlock;
      lChunk = new byte[CHUNK_SIZE];
      while(lTotRead < pLength)
      {
        if(iCanceled)
          throw new CancellationException();
        lInBlock = pLength - lTotRead;
        if(lInBlock > lChunk.length)
          lInBlock = lChunk.length;
        BGM_TSupport.ReadBytes(pData, lChunk, (int)lInBlock);
        lTotRead += lInBlock;
        pStream.write(lChunk, 0, (int)lInBlock);
        lRead += lInBlock;
        notifyObserver(NTF_IUploadLink.sStateDownloading, pSource, lRead, pLength);
      }
    }

    /**
     * Updates the timestamp on every call, not only on reconnects. For example, a previous call at
     * 10,000 ms and this one at 45,000 ms differ by 35,000, which exceeds 29,000, so the socket is
     * replaced.
     */
    private SSLSocket getSocket() throws Exception
    {
      long lLastInvocationTime = iLastInvocationTime;
      iLastInvocationTime = System.currentTimeMillis();
      if(iServerIdleTimeout > 0 && lLastInvocationTime >= 0)
      {
        if((iLastInvocationTime - lLastInvocationTime) > iServerIdleTimeout)
          resetConnection();
      }
      if(iSocket == null)
      {
        iSocket = createSocket(iHost);
        // Connected is reported each time a new socket is opened, including after an idle or error
        // reset.
        notifyObserver(NTF_IUploadLink.sStateConnected, null, null);
      }
      return iSocket;
    }

    private void resetConnection()
    {
      if(iSocket != null)
      {
        try
        {
          iSocket.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        // Setting the field to null makes the next getSocket open a new socket.
        iSocket = null;
      }
    }
    
    /**
     * Opens a TLS connection to port 443 of the given host, verifying its certificate and host name.
     */
    private SSLSocket createSocket(String pHost) throws Exception
    {
      // Passing null to init uses the platform's default key managers, trust managers and random
      // source.
      SSLContext sc = SSLContext.getInstance("TLS");
      sc.init(null, null, null);
      SSLSocket lSSLSocket = (SSLSocket) sc.getSocketFactory().createSocket();
      SSLParameters lParams = lSSLSocket.getSSLParameters();
      // The "HTTPS" endpoint identification algorithm makes the handshake check that the
      // certificate matches the host name.
      lParams.setEndpointIdentificationAlgorithm("HTTPS");
      lSSLSocket.setSSLParameters(lParams);
      // Turns off Nagle's algorithm so small header writes are sent without delay.
      lSSLSocket.setTcpNoDelay(true);
      // connect is called with no timeout, so it blocks until the operating system gives up. The
      // explicit handshake makes TLS failures show up here instead of on the first write.
      lSSLSocket.connect(new InetSocketAddress(pHost, 443));
      lSSLSocket.startHandshake();
      return lSSLSocket;
    }

    private String getQueryStringFromUrl(String pUrl)
    {
      int lIndexProtocolSeparator = pUrl.indexOf("://");
      if(lIndexProtocolSeparator == -1)
        return pUrl;
      else
      {
        int lPathStartIndex = lIndexProtocolSeparator + "://".length();
        int lIndexPathSeparator = pUrl.indexOf("/", lPathStartIndex);
        if(lIndexPathSeparator == -1)
          return pUrl.substring(lPathStartIndex);
        else
          return pUrl.substring(lIndexPathSeparator + "/".length());
      }
    }
  }
}
