/*
 * Client-side access to a remote notification service: each public request method puts a server
 * method name under "M" and positional arguments under "P1", "P2"… into a Hashtable. It hands that
 * table, with a timeout in milliseconds, to the BGM_TClient RPC call and then casts or checks the
 * reply. File transfer goes through links instead: GetUploadLink returns an HTTPS link when the
 * client tunnels and a socket-channel link otherwise, and GetFtpLink returns a socket-channel FTP
 * link. The socket links block their creator until the client hands them a channel or an exception
 * through update. All links report progress and errors to an Observer through notifyObserver, as a
 * bare state code or as an array of the state followed by its arguments. Static state is shared by
 * all instances: the upload chunk size, the table sent with each mail, and the listeners that get
 * an invocation event for downloads into a ByteArrayOutputStream.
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

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * A connection to BG, retrieving notification specific data and performing
 * notification specific functionality (e.g. mail handling).
 * 
 */
public class NTF_TProxy implements M_IMailSender {
    /**
     * Created by the first add and set back to null when the last listener is removed, so a
     * non-null value means at least one listener is registered; the download code tests only for
     * null before it starts timing.
     */
    private static Vector<BGM_IInvocationListener> sInvocationListeners;
    public final static String sDefaultMailTemplate = "default_mail";
    /**
     * Shared by every instance and sent as P2 of each SendMail request. SetCBvE stores the
     * caller's table itself, not a copy, so the "Subject" entry SendMail writes also lands in that
     * caller's table.
     */
    private static Hashtable<String, Object> sCBvE;
    /**
     * Counted in megabytes; the socket upload multiplies it by 1024 * 1024, so the default 32
     * gives 33554432 bytes per transfer step. It is read by the upload code in whatever thread
     * runs it.
     */
    private static int sUplChunkSize = 32;

    /** the user agent sent to BG, if any */
    private String iUserAgent = System.getProperty("bgmware.useragent");
    /**
     * Every RPC, the connection setup of the socket links and the source of the invocation events
     * go through this client; a constructor sets it once.
     */
    private BGM_TClient iBGMClient;

    static {
        try {
            // Integer.getInteger reads the system property "upload.chunksize" and falls back to 32
            // when the property is missing or not a number; SetUploadChunkSize can still override
            // the value later.
            sUplChunkSize = Integer.getInteger("upload.chunksize", 32);
        } catch (Exception exc) {
        }
    }

    /**
     * Add a BGM_IInvocationListener to NTF_TProxy instances. It will get
     * notified of the downloads done through the upload links.
     * 
     * @param pInvocationListener the new listener
     */
    public static synchronized void addTransferInvocationListener(
            BGM_IInvocationListener pInvocationListener) {
        // The Vector is created only when needed, so with no listeners the download paths see null
        // and skip their timing work.
        if (sInvocationListeners == null) {
            sInvocationListeners = new Vector<>();
        }
        sInvocationListeners.add(pInvocationListener);
    }

    /**
     * Removes a BGM_IInvocationListener from NTF_TProxy instances.
     * 
     * @param pInvocationListener the former (installed) listener
     */
    public static synchronized void removeTransferInvocationListener(
            BGM_IInvocationListener pInvocationListener) {
        if (sInvocationListeners != null) {
            sInvocationListeners.remove(pInvocationListener);
            // Dropping the empty Vector back to null keeps the "no listeners" test in the download
            // code a single null check.
            if (sInvocationListeners.isEmpty()) {
                sInvocationListeners = null;
            }
        }
    }

    /**
     * Set upload chunk size in megabytes
     */
    public static void SetUploadChunkSize(int pUplChunkSize) {
        // No range check is made; the value is used as given the next time an upload computes its
        // chunk length.
        sUplChunkSize = pUplChunkSize;
    }

    /**
     * Get upload chunk size in megabytes
     */
    public static int GetUploadChunkSize() {
        return sUplChunkSize;
    }

    /**
     * Set the table that is sent along with each SendMail request.
     * 
     * @param pCBvE the table to send
     */
    public static void SetCBvE(Hashtable<String, Object> pCBvE) {
        sCBvE = pCBvE;
    }

    /**
     * Connect to the JNotify service at the given address.
     * 
     * @param connectionString e.g. "user:password@bg.example"
     */
    public NTF_TProxy(String connectionString) throws Exception {
        // Builds the client directly from the address, the same as passing true below.
        this(connectionString, true);
    }

    /**
     * Connect to the JNotify service at the given address.
     * 
     * @param connectionString e.g. "user:password@bg.example"
     * @param pDirect if true the client is built with the address; otherwise
     *                the address is set on a default client afterwards
     */
    public NTF_TProxy(String connectionString, boolean pDirect) throws Exception {
        // Both branches end with a client aimed at the "JNotify" service; they differ only in
        // whether the address goes to the BGM_TClient constructor or to SetConnectionAddress on a
        // default client.
        if (pDirect) {
            iBGMClient = new BGM_TClient(connectionString, "JNotify");
        } else {
            iBGMClient = new BGM_TClient();
            iBGMClient.SetConnectionAddress(connectionString, "JNotify");
        }
    }

    public void CancelConnection() {
        // Passes the cancel straight to the BG client; links already obtained through
        // GetUploadLink or GetFtpLink keep their own cancel flag, which this does not set.
        iBGMClient.CancelConnection();
    }

    /**
     * Gain access to the iBGMClient used by this object.
     */
    public BGM_TClient GetBGMClient() {
        // Hands out the live client, so anything done to it also affects every later request from
        // this proxy.
        return iBGMClient;
    }

    /**
     * Same as Reconfigure(BG_TTree); the second tree is ignored.
     */
    public void Reconfigure(BG_TTree pTree, BG_TTree pParams) throws Exception {
        // Only pTree reaches the server; pParams is dropped.
        Reconfigure(pTree);
    }

    /**
     * Send a Reconfigure request with the given tree to the server.
     */
    public void Reconfigure(BG_TTree pTree) throws Exception {
        // Optional arguments are left out of the table rather than stored as null, since
        // Hashtable.put throws NullPointerException on a null value.
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "Reconfigure");
        if (pTree != null) {
            lFnv.put("P1", pTree);
        }
        // 60000.0f * .5f gives 30000, so this request waits up to 30 seconds; the float product is
        // cast to int before it goes to RPC.
        iBGMClient.RPC((int) (60000.0f * .5f), lFnv);
    }

    /**
     * Send a ReconfigAH request to the server.
     */
    public void ReconfigAH() throws Exception {
        Hashtable lFnv = new Hashtable(3);
        // Sends only the method name, with the same 30000 ms timeout as Reconfigure(BG_TTree).
        lFnv.put("M", "ReconfigAH");
        iBGMClient.RPC((int) (60000.0f * .5f), lFnv);
    }

    /**
     * Send a Reconfigure request without a tree to the server.
     */
    public void Reconfigure() throws Exception {
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "Reconfigure");
        // 60000.0f * .75f gives 45000 ms, a longer wait than the 30000 ms of the variant that
        // carries a tree.
        iBGMClient.RPC((int) (60000.0f * .75f), lFnv);
    }

    /**
     * Perform a test of the email notifications.
     */
    public void TestEMail(String subject,
            String body,
            String recipients) throws Exception {
        // The recipients string fills the userMail slot, which is sent as P3; no user name and no
        // tree are sent.
        TestEMail(null, subject, body, recipients, null);
    }

    /**
     * Perform a test of the email notifications.
     * 
     * @param userName optional, may be NULL
     * @param subject sent as first parameter
     * @param body optional, may be NULL
     * @param userMail optional, may be NULL
     * @param pTPathNameTree optional, may be NULL
     */
    public void TestEMail(String userName,
            String subject,
            String body,
            String userMail,
            BG_TTree pTPathNameTree) throws Exception {
        Hashtable lFnv = new Hashtable(4);
        // P1 is put unconditionally, so subject must not be null; the other four values are
        // optional and each has a fixed key, P2 to P5, whichever of them are present.
        lFnv.put("M", "TestEMail");
        lFnv.put("P1", subject);
        if (body != null) {
            lFnv.put("P2", body);
        }
        if (userMail != null) {
            lFnv.put("P3", userMail);
        }
        if (userName != null) {
            lFnv.put("P4", userName);
        }
        if (pTPathNameTree != null) {
            lFnv.put("P5", pTPathNameTree);
        }
        // 60000.0f * 1.5f gives 90000 ms, the timeout also used by the XMP and XPath requests.
        iBGMClient.RPC((int) (60000.0f * 1.5f), lFnv);
    }

    /**
     * Obtain the XMP metadata blocks of the given file-URL.
     * 
     * @param pFileURI
     * @return NULL in case the server returned no blocks.
     */
    public String[] GetXMPBlocks(BG_TURL pFileURI) throws Exception {
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "XMPFetch");
        lFnv.put("P1", pFileURI);
        // The reply must be a Vector or null; any other type makes this cast throw
        // ClassCastException.
        Vector lRval = (Vector) iBGMClient.RPC((int) (60000.0f * 1.5f), lFnv);
        String rval[] = null;
        // A null or empty reply both give null, never an empty array.
        if ((lRval != null) && (lRval.size() > 0)) {
            rval = new String[lRval.size()];
            // Vector.toArray into a String[] throws ArrayStoreException if any element is not a
            // String.
            lRval.toArray(rval);
        }
        return rval;
    }

    /**
     * Execute an XPath query on the XMP metadata of the given file-URL.
     * 
     * @param pFileURI
     * @param pQuery
     */
    public String XMPXPath(BG_TURL pFileURI,
            String pQuery) throws Exception {
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "XMPXPath");
        lFnv.put("P1", pFileURI);
        lFnv.put("P2", pQuery);
        // Same 90000 ms timeout; the reply is cast, so it must be a String or null.
        return (String) iBGMClient.RPC((int) (60000.0f * 1.5f), lFnv);
    }

    /**
     * Execute an XPath query on the given file-URL.
     * 
     * @param pFileURI
     * @param pQuery
     */
    public String XPath(BG_TURL pFileURI,
            String pQuery) throws Exception {
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "XPath");
        lFnv.put("P1", pFileURI);
        lFnv.put("P2", pQuery);
        // Same shape as XMPXPath; only the method name "XPath" differs.
        return (String) iBGMClient.RPC((int) (60000.0f * 1.5f), lFnv);
    }

    /**
     * Fetch a (email) template from the stock.
     * 
     * @param pName
     */
    public String FetchTemplate(String pName) throws Exception {
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "FetchTempl");
        lFnv.put("P1", pName);
        // 45000 ms timeout; the template text comes back as the reply, cast to String.
        return (String) iBGMClient.RPC((int) (60000.0f * .75f), lFnv);
    }

    /**
     * Add this template to the stock.
     * 
     * @param pName the template's name
     * @param pQuery an XML representation of the template
     * @return the server's answer
     */
    public boolean AddTemplate(String pName, String pQuery) throws NTF_ETemplParseException, Exception {
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "AddTempl");
        lFnv.put("P1", pName);
        lFnv.put("P2", pQuery);
        // The reply is cast to Boolean and unboxed, so the server must answer with a non-null
        // Boolean.
        return (Boolean) iBGMClient.RPC((int) (60000.0f * .75f), lFnv);
    }

    /**
     * Like AddTemplate, but asks the server to modify the template with the
     * given name.
     * 
     * @param pName the template's name
     * @param pQuery an XML representation of the template
     * @return the server's answer
     */
    public boolean ModifyTemplate(String pName, String pQuery) throws NTF_ETemplParseException, Exception {
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "MdfTempl");
        lFnv.put("P1", pName);
        lFnv.put("P2", pQuery);
        // Same request shape and timeout as AddTemplate, with "MdfTempl" as the method name.
        return (Boolean) iBGMClient.RPC((int) (60000.0f * .75f), lFnv);
    }

    /**
     *  List the names of all templates currently in the stock.
     * @return can not be NULL
     */
    public String[] ListTemplates() throws Exception {
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "ListTemplates");
        // copyInto needs a non-null Vector whose elements are all Strings; the result has exactly
        // its size, so an empty reply gives an empty array.
        Vector ip = (Vector) iBGMClient.RPC((int) (60000.0f * .75f), lFnv);
        String[] ou = new String[ip.size()];
        ip.copyInto(ou);
        return ou;
    }

    /**
     * Delete the template with the given name.
     */
    public boolean DeleteTemplate(String pName) throws Exception {
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "DelTempl");
        lFnv.put("P1", pName);
        // As with the other template requests, the reply must be a non-null Boolean.
        return (Boolean) iBGMClient.RPC((int) (60000.0f * .75f), lFnv);
    }

    /**
     * Full functional interface for sending (emails).
     * 
     * @see com.ralletor.bg.core.server.gen.mail.M_IMailSender
     */
    public void SendMail(M_TMsg pMsg) throws Exception {
        // Creates the shared table on first use when SetCBvE was never called.
        if (sCBvE == null) {
            sCBvE = new Hashtable<>(1);
        }
        // Written on every call, overwriting any "Subject" a caller put into the table through
        // SetCBvE.
        sCBvE.put("Subject", "Send Mail Problem.");
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "SendEMail");
        // The message object goes as P1 with no check; a null pMsg would make Hashtable.put throw.
        lFnv.put("P1", pMsg);
        lFnv.put("P2", sCBvE);
        iBGMClient.RPC((int) (60000.0f * .75f), lFnv);
    }

    public void SetAuthentication(String userId,
            String password) {
        // not used by this proxy
    }

    /**
     * Ask the server to produce an XML notification for the given ticket.
     * 
     * @return the URL returned by the server, or NULL
     */
    public BG_TURL ProduceXMLNotif(AT_TTicket pTicket, String pLocation, String pXmlName) throws Exception {
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "PrXML");
        lFnv.put("P1", pTicket);
        lFnv.put("P2", pLocation);
        lFnv.put("P3", pXmlName);
        // Waits up to 85000 ms; a reply that is not a BG_TURL, including an exception object,
        // yields null instead of an error.
        Object lRval = iBGMClient.RPC(85000, lFnv);
        BG_TURL rval = null;
        if ((lRval != null) && (lRval instanceof BG_TURL)) {
            rval = (BG_TURL) lRval;
        }
        return rval;
    }

    public void SetDebug(int pLevel) {
        // not used by this proxy
    }

    /**
     * Beware, this method returns a vector of Strings (not of folders)! 
     * @param pCurFolder
     * @param pFiles
     */
    public Vector<String> VerifyUploadOverwrite(BG_TURL pCurFolder, File pFiles[])
            throws Exception {
        // Only each file's last path element is sent, so files with equal names in different
        // folders become duplicate entries; for example /a/x.txt and /b/x.txt both send "x.txt".
        Vector<String> lFiles = new Vector<>(pFiles.length);
        int j;
        for (j = 0; j < pFiles.length; j++) {
            lFiles.add(pFiles[j].getName());
        }
        return VerifyOverwrite(pCurFolder, lFiles);
   }

    /**
     * Beware, this method returns a vector of Strings (not of folders)!
     * 
     * @param pCurFolder
     * @param pFolders
     */
    public Vector<String> VerifyOverwrite(BG_TURL pCurFolder, List<String> pFolders)
            throws Exception {
        Hashtable lFnv = new Hashtable(3);
        Vector<String> rval = null;
        lFnv.put("M", "VUOW");
        lFnv.put("P1", pCurFolder);
        lFnv.put("P2", (List) pFolders);
        // Uses the 85000 ms timeout like the other file requests.
        Object lRetVal = iBGMClient.RPC(85000, lFnv);
        // Any reply that is not a Vector gives null; the elements are not checked, so the
        // Vector<String> type is only assumed.
        if (lRetVal instanceof Vector) {
            rval = (Vector<String>) lRetVal;
        }
        return rval;
    }

    /**
     * Obtain a link for uploading to and downloading from the server: over
     * https when tunneling is enabled, otherwise over a socket channel. See
     * {@link NTF_IUploadLink}.
     * 
     * @param pMonitor an observer that will be informed on progress of the
     *                transfers
     */
    public NTF_IUploadLink GetUploadLink(Observer pMonitor) throws Exception {
        if (iBGMClient.isTunnelingEnabled()) {
            // The HTTPS link opens its socket lazily on the first transfer, so it is returned at
            // once and connection errors show up later through the monitor.
            return new THttpsUploadLink(iBGMClient.GetHost(), pMonitor);
        }

        // The link itself is the Observer handed to SetupConnection2; the client later delivers
        // either a SocketChannel or an Exception to its update method.
        TSocketUploadLink rval = new TSocketUploadLink(pMonitor);
        iBGMClient.SetupConnection2(rval, NTF_IIF.sUploadFiles);
        // Blocks until update has flagged the link connected or unconnectable; an unconnectable
        // link is still returned, and its transfers then return 0.
        rval.waitUntilConnected();
        return rval;
    }

    /**
     * Obtain a socket channel based link for fetching FTP files through the
     * server. See {@link NTF_IFtpLink#GetFile GetFile}.
     * 
     * @param pMonitor an observer that will be informed on progress
     */
    public NTF_IFtpLink GetFtpLink(Observer pMonitor) throws Exception {
        // Same setup as the socket upload link, but the client is asked for the
        // NTF_IIF.sUploadFtpFiles connection.
        TFtpLink rval = new TFtpLink(pMonitor);
        iBGMClient.SetupConnection2(rval, NTF_IIF.sUploadFtpFiles);
        rval.waitUntilConnected();
        return rval;
    }

    /**
     * Create a .zip file out of the given (tickets).
     * 
     * @param pContent what the server should zip
     * @param pZipIoFld the local file the .zip is moved to
     * @return the server's result, extended with "Started", "Result" and
     *            "Stopped"
     */
    public Hashtable<String, Object> ZipTickets(Object pContent, File pZipIoFld)
            throws Exception {
        // Collects the timing keys and the server's reply; "Started" is set before the RPC, so a
        // server key of the same name would replace it in the putAll below.
        Hashtable rval = new Hashtable(10);
        rval.put("Started", new Date());
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "ZipT");
        lFnv.put("P1", pContent);
        // 99999999 ms is roughly 27.8 hours. The reply must be a Hashtable that carries the zipped
        // file's BG_TURL under "OutputURL".
        Hashtable lInnerRval = (Hashtable) iBGMClient.RPC(99999999, lFnv);
        rval.putAll(lInnerRval);
        BG_TURL lZippedFile = (BG_TURL) lInnerRval.get("OutputURL");
        // The download lands next to the target under the server's file name; for /out/t.zip and a
        // server file z1.zip it is /out/z1.zip, renamed later. With no parent, File(null, name)
        // resolves the name alone, against the working directory.
        File lTmp = new File(pZipIoFld.getParent(), lZippedFile.FileName());
        TSimpleDownloadMonitor lMonitor = new TSimpleDownloadMonitor();
        NTF_IUploadLink lLink = GetUploadLink(lMonitor);
        // For a socket link, a failed connection reaches the monitor before GetUploadLink returns,
        // so it can be raised here before any download is tried.
        if (lMonitor.getLastException() != null) {
            throw new Exception("Problem establishing a download link.", lMonitor.getLastException());
        }
        // PullFile reports failures to the monitor and returns 0 rather than throwing, so success
        // is judged afterwards by whether the file exists.
        lLink.PullFile(lZippedFile, (File) lTmp.getAbsoluteFile().getParentFile());
        lLink.Close();
        if (!lTmp.exists()) {
            Throwable exc = lMonitor.getLastException();
            String msg = "Problem downloading .zip into " + lTmp;
            if (exc == null) {
                throw new Exception(msg);
            } else {
                throw new Exception(msg, exc);
            }
        }
        // A failed server-side delete is only printed; the zip already downloaded is kept and the
        // method goes on.
        try {
            DeleteFile(lZippedFile);
        } catch (Throwable exc) {
            exc.printStackTrace();
        }
        // The old target is removed first because File.renameTo can fail when the destination
        // already exists.
        if (pZipIoFld.exists()) {
            pZipIoFld.delete();
        }
        if (!lTmp.renameTo(pZipIoFld)) {
            throw new Exception("Problem moving " + lTmp + " towards " + pZipIoFld);
        }
        // "Result" holds the final local path and "Stopped" the end time, added after the server's
        // own keys.
        rval.put("Result", pZipIoFld.toString());
        rval.put("Stopped", new Date());
        return rval;
    }

    /**
     * Delete a file located on BG's server.
     * 
     * @param pFile
     */
    public boolean DeleteFile(BG_TURL pFile) throws Exception {
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "DF");
        lFnv.put("P1", pFile);
        // 85000 ms timeout; any reply other than a Boolean, null included, counts as false.
        Object rval = iBGMClient.RPC(85000, lFnv);
        Boolean lRval = Boolean.FALSE;
        if ((rval != null) && (rval instanceof Boolean)) {
            lRval = (Boolean) rval;
        }
        return lRval.booleanValue();
    }

    /**
     * Ask the server to import the upload folder.
     * 
     * @return the URL returned by the server, or NULL
     */
    public BG_TURL ImportUploadFolder() throws Exception {
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "IUF");
        // 8000 ms, the shortest timeout in this proxy; a non-URL reply yields null.
        Object rval = iBGMClient.RPC(8000, lFnv);
        BG_TURL lRval = null;
        if (rval instanceof BG_TURL) {
            lRval = (BG_TURL) rval;
        }
        return lRval;
    }

    public Vector<String> ListResources(String pIndexFileName) throws Exception {
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "RSCList");
        lFnv.put("P1", pIndexFileName);
        // The reply is cast without any check on its element type, so the Vector<String> type is
        // only assumed.
        return (Vector<String>) iBGMClient.RPC(25000, lFnv);
    }

    /**
     * Save a resource (file, png, svg ...) to the resource repository.
     * This is a <B>binary</B> interface.
     * 
     * @param pIndexFileName
     * @param pRscName
     * @param pData to be sent up to the server.
     */
    public boolean SaveResource(String pIndexFileName,
            String pRscName,
            byte[] pData)
            throws Exception {
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "RSCSave");
        lFnv.put("P1", pIndexFileName);
        lFnv.put("P2", pRscName);
        // The raw bytes travel wrapped in a BG_TDataBlock as P3; a reply that is not a Boolean
        // counts as false.
        lFnv.put("P3", new BG_TDataBlock(pData));
        Object lRval = iBGMClient.RPC(25000, lFnv);
        return (lRval instanceof Boolean) ? ((Boolean) lRval).booleanValue() : false;
    }

    /**
     * Load a resource given by name; it is requested zipped.
     * 
     * @param pRscName the resource's name
     * @return the data of the returned block
     */
    public byte[] LoadResource(String pIndexFileName,
            String pRscName)
            throws Exception {
        Hashtable lFnv = new Hashtable(4);
        lFnv.put("M", "RSCLoad");
        lFnv.put("P1", pIndexFileName);
        lFnv.put("P2", pRscName);
        // Asks for the resource with the "PZIPPED" flag set; this method returns the block's data
        // exactly as GetData gives it.
        lFnv.put("PZIPPED", Boolean.TRUE);
        Object tmp = iBGMClient.RPC(25000, lFnv);
        // The reply must be a non-null BG_TDataBlock, otherwise the cast or the call throws.
        byte rval[] = ((BG_TDataBlock) tmp).GetData();

        return rval;
    }

    /**
     * Remove a resource from the resource repository.
     * 
     * @param pRscName
     * @return true if the server answered TRUE
     */
    public boolean RemoveResource(String pIndexFileName,
            String pRscName)
            throws Exception {
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "RSCDel");
        lFnv.put("P1", pIndexFileName);
        lFnv.put("P2", pRscName);
        Object lRval = iBGMClient.RPC(25000, lFnv);
        // Like SaveResource, anything but a Boolean reply counts as false.
        return (lRval instanceof Boolean) ? ((Boolean) lRval).booleanValue() : false;
    }

    /**
     * Check if a resource exists in the resource repository.
     * 
     * @param pIndexFileName the name of the file that holds the resource-index
     * @param pRscName the resource's name within the index
     * @return true if the resource exists, false if not
     */
    public boolean ExistsResource(String pIndexFileName,
            String pRscName)
            throws Exception {
        Hashtable lFnv = new Hashtable(3);
        lFnv.put("M", "RSCExists");
        lFnv.put("P1", pIndexFileName);
        lFnv.put("P2", pRscName);
        Object lRval = iBGMClient.RPC(25000, lFnv);
        // A missing resource and an odd reply type both come back as false.
        return (lRval instanceof Boolean) ? ((Boolean) lRval).booleanValue() : false;
    }

    /**
     * Send an BGM_TInvocationEvent to all listeners registered with this
     * class.
     * 
     * @param pTte
     */
    private static synchronized void fireInvocationEvent(BGM_TInvocationEvent pTte) {
        // Callers check sInvocationListeners for null before calling. The class lock is the one
        // add and remove take, so those cannot change the list during this loop, and listeners run
        // on the transfer thread.
        Iterator lEnum = sInvocationListeners.iterator();
        while (lEnum.hasNext()) {
            ((BGM_IInvocationListener) lEnum.next()).methodInvoked(pTte);
        }
    }

    /**
     * Send the state and arguments to the Observer (listener) if any was
     * given. Without arguments, or with exactly two NULL arguments, only the
     * state is sent; otherwise an array holding the state followed by the
     * arguments.
     * 
     * @param pObserver the listener to receive the args
     * @param pState the state or error code
     * @param pArgs observer specific args
     * @return true if the observer was present
     */
    private static boolean notifyObserver(Observer pObserver,
            Integer pState,
            Object... pArgs) {
        // Stays true whenever a monitor exists, whatever the arguments are.
        boolean rval = true;

        if (pObserver != null) {
            // For example (sStateClosed, null, null) sends just sStateClosed, while
            // (sErrUploading, file, exc) sends the array [sErrUploading, file, exc]; three nulls
            // still produce an array.
            if ((pArgs == null) || (pArgs.length == 0) || ((pArgs.length == 2) && (pArgs[0] == null) && (pArgs[1] == null))) {
                pObserver.update(null, pState);
            } else {
                // The state takes slot 0 and the arguments shift one place up, so the array is one
                // longer than pArgs.
                Object lArgs[] = new Object[pArgs.length + 1];
                lArgs[0] = pState;
                int j = 0;
                while (j < pArgs.length) {
                    lArgs[j + 1] = pArgs[j];
                    j += 1;
                }
                // The Observable argument is null for every notification sent here.
                pObserver.update(null, (Object) lArgs);
            }
        } else {
            rval = false;
        }
        return rval;
    }

    /**
     * A local class used for observing a download request (fetching a .zip on
     * BG's server to the client-computer).
     *
     */
    private static class TSimpleDownloadMonitor implements Observer {
        /**
         * Holds the latest Throwable seen; it is never cleared, so a single failure stays visible
         * for the rest of the monitor's life.
         */
        private Throwable iLastExc;

        public TSimpleDownloadMonitor() {
            super();
        }

        public void update(Observable pObservable,
                Object pArg) {
            // A bare Throwable is taken as is; the links in this class send errors inside arrays,
            // which the next branch covers.
            if (pArg instanceof Throwable) {
                iLastExc = (Throwable) pArg;
            } else if (pArg instanceof Object[]) {
                Object lArgs[] = (Object[]) pArg;
                int j = 0;
                // The whole array is scanned and a later Throwable replaces an earlier one; for
                // [sErrUnConnectable, null, exc] the stored value is exc.
                while (j < lArgs.length) {
                    if (lArgs[j] instanceof Throwable) {
                        iLastExc = (Throwable) lArgs[j];
                    }
                    j += 1;
                }
            }
        }

        public Throwable getLastException() {
            return iLastExc;
        }

    }

    /**
     * A base implementation that allows communication based on a socket
     * channel, handed over through update() once connected.
     *
     */
    private static class TSocketChannel
            implements Observer {

        /**
         * May be null; then every notification is dropped and some errors are only printed.
         */
        protected Observer iMonitor;
        protected String iUserId;
        /**
         * Created by writeObject on first use, reused for every block written, and dropped by
         * doClose.
         */
        protected BGM_TByteArrayOutputStream iBuf;
        /**
         * Created by DoPullFile with 2048 bytes and kept for later downloads on the same link.
         */
        protected byte[] iInpBuffer;
        /**
         * Set by update on connection; set to null by doClose, or by a failed read or write that
         * finds it disconnected. Null means the link counts as closed.
         */
        protected SocketChannel iSockChannel;
        /**
         * One table reused for every command: each method clears and refills it before writing it,
         * so only one command can be in preparation at a time.
         */
        protected Hashtable<String, Object> iRequest = new Hashtable(4);
        /**
         * iUnConnectable and iConnected are changed under this object's monitor so that
         * waitUntilConnected wakes when either becomes true.
         */
        protected boolean iUnConnectable = false;
        protected boolean iConnected = false;
        /**
         * Once set it stays set; the transfer methods test it before and during their work.
         */
        protected boolean iCanceled = false;

        public TSocketChannel(Observer pMonitor) {
            super();
            iMonitor = pMonitor;
        }

        public Observer GetMonitor() {
            return iMonitor;
        }

        public void SetMonitor(Observer pMonitor) {
            iMonitor = pMonitor;
        }

        public void Cancel() {
            // Only the flag is set; running loops notice it between blocks, and the channel stays
            // open until Close.
            iCanceled = true;
        }

        public void Close() {
            // Close sends the stop command before closing the socket, unlike the doClose(false)
            // used after a broken download.
            if (iSockChannel != null) {
                doClose(true);
            }
        }

        public void update(Observable pMonitoredItem,
                Object pArg) {
            // An exception from connection setup marks the link unconnectable and wakes any
            // waiter; without a monitor the exception is only printed.
            if (pArg instanceof Exception) {
                flagAsUnConnectable();
                Exception exc = (Exception) pArg;
                if (!notifyObserver(NTF_IUploadLink.sErrUnConnectable, null, exc)) {
                    exc.printStackTrace();
                }
            } else {
                try {
                    // Any other argument is taken to be the channel. It is stored before
                    // flagAsConnected, so a thread woken in waitUntilConnected already sees it.
                    iSockChannel = (SocketChannel) pArg;
                    notifyObserver(NTF_IUploadLink.sStateConnected, null, null);
                    flagAsConnected();
                } catch (Exception exc) {
                    exc.printStackTrace();
                    notifyObserver(NTF_IUploadLink.sErrUploading, null, exc);
                }
            }
        }

        public void SetUserId(String pUserId) {
            iUserId = pUserId;
        }

        protected void writeObject(Object pObj) throws Exception {
            // Allocated with 2048 bytes on first write; the same buffer then serves every later
            // block.
            if (iBuf == null) {
                iBuf = new BGM_TByteArrayOutputStream(2048);
            }
            if (iSockChannel != null) {
                try {
                    BGM_TSupport.WriteBlock(iSockChannel.socket(), iBuf, pObj);
                } catch (IOException exc) {
                    if (!iSockChannel.isConnected()) {
                        iSockChannel = null;
                    }
                    throw exc;
                }
            } else {
                throw new IOException("Connection lost.");
            }
        }

        protected Object readObject() throws Exception {
            Object rval = null;
            if (iSockChannel != null) {
                byte bne[] = null;
                try {
                    // Reads one framed block from the socket; a failure that leaves the socket
                    // disconnected clears the channel the same way writeObject does.
                    bne = BGM_TSupport.ReadBlock(iSockChannel.socket());
                } catch (IOException exc) {
                    if (!iSockChannel.isConnected()) {
                        iSockChannel = null;
                    }
                    throw exc;
                }
                ByteArrayInputStream baos = new ByteArrayInputStream(bne);
                // The block's bytes are decoded into one object by BG_TInputStream, so each reply
                // needs exactly one readObject call.
                return new BG_TInputStream(baos).ReadObject();
            } else {
                throw new IOException("Connection lost.");
            }
        }

        /**
         * Closing the channel the "nice way".
         * 
         * @param pSendStop
         *            whether a stop request is sent to the server before the
         *            socket is closed
         */
        protected void doClose(boolean pSendStop) {
            if (iSockChannel != null) {
                try {
                    // Observers see the closing state before the stop request is written, and the
                    // closed state only after the socket has closed.
                    notifyObserver(NTF_IUploadLink.sStateClosing, null, null);
                    if (pSendStop) {
                        // The stop request carries "cmd" "stp" plus the user id when one was set.
                        iRequest.clear();
                        iRequest.put("cmd", "stp");
                        if (iUserId != null) {
                            iRequest.put("uid", iUserId);
                        }
                        writeObject(iRequest);
                    }
                    // Checked again because writeObject sets the channel to null if its write
                    // failed on a disconnected socket.
                    if (iSockChannel != null) {
                        ((SocketChannel) iSockChannel).socket().close();
                    }
                    notifyObserver(NTF_IUploadLink.sStateClosed, null, null);
                } catch (Exception exc) {
                    exc.printStackTrace();
                    notifyObserver(NTF_IUploadLink.sErrClosing, null, exc);
                } finally {
                    // Runs whether the stop request and the close worked or not, so afterwards the
                    // link always counts as closed and disconnected.
                    iSockChannel = null;
                    iBuf = null;
                    iConnected = false;
                }
            } else {
                // Closing an already closed link is reported as an error state, not thrown.
                notifyObserver(NTF_IUploadLink.sErrIsClosed, null, null);
            }
        }

        protected boolean notifyObserver(Integer pState,
                Object... pArgs) {
            // Forwards to the static helper with this link's own monitor.
            return NTF_TProxy.notifyObserver(iMonitor, pState, pArgs);
        }

        synchronized void waitUntilConnected() {
            // The loop guards against spurious wakeups; an interrupt is printed and waiting
            // continues, so this returns only after update has called one of the two flag methods.
            while (!iConnected && !iUnConnectable) {
                try {
                    wait();
                } catch (Throwable exc) {
                    exc.printStackTrace();
                }
            }
        }

        synchronized void flagAsConnected() {
            // notifyAll wakes every thread waiting in waitUntilConnected, not only the first.
            iConnected = true;
            notifyAll();
        }

        synchronized void flagAsUnConnectable() {
            // Also wakes the waiters, which then return with the link still unusable.
            iUnConnectable = true;
            notifyAll();
        }

    }

    private class THttpsUploadLink
            implements NTF_IUploadLink {

        /**
         * Host name used both for the TLS connection and in the Host header and authorization
         * lookup.
         */
        private String iHost;
        private Observer iMonitor;
        /**
         * One socket reused for consecutive HTTP/1.1 requests; null until the first transfer or
         * after resetConnection.
         */
        private SSLSocket iSocket;
        private boolean iCanceled = false;
        /**
         * Milliseconds of inactivity after which getSocket drops the old socket before the next
         * request.
         */
        private int iServerIdleTimeout = 29000;
        /**
         * -1 until the first getSocket call, which makes that call skip the idle check.
         */
        private long iLastInvocationTime = -1;

        public THttpsUploadLink(String pHost
                , Observer pMonitor) {
            super();

            iHost = pHost;
            iMonitor = pMonitor;
        }

        public void SetUserId(String pUserId) {
            // not used over https
        }

        public Observer GetMonitor() {
            return iMonitor;
        }

        public int PushFile(File pPath,
                BG_TURL pDest) {
            // The result is the byte count from uploadFile or the byte sum of a directory, cast to
            // int; it is not a count of files as on the socket link.
            int rval = 0;
            if (iCanceled) {
                return rval;
            }

            rval = (int) uploadFileOrDirectory(pPath, pDest, null);

            return rval;
        }

        public int PushFile(InputStream pSrc,
                long pSize,
                BG_TURL pDest) {
            if (iCanceled) {
                return 0;
            }

            // Sends exactly pSize bytes from the caller's stream and leaves the stream open.
            return (int) uploadStream(pSrc, pSize, pDest);
        }

        public int Push1File(File pPath,
                BG_TURL pDest,
                String pTargetFileName) {
            int rval = 0;
            if (iCanceled) {
                return 0;
            }
            // Missing paths and directories give 0 without any notification.
            if ((pPath.exists()) && (!pPath.isDirectory())) {
                rval = (int) uploadFileOrDirectory(pPath, pDest, pTargetFileName);
            }
            return rval;
        }

        /**
         * Download a file from the server into the given folder.
         * 
         * @return 1 on success, 0 otherwise
         */
        @Override
        public int PullFile(BG_TURL pSrc,
                File pDest) {
            FileOutputStream fos = null;
            int rval = 0;
            try {
                // The result of mkdirs is not used; the exists test below catches a folder that
                // still could not be made.
                if (!pDest.exists()) {
                    pDest.mkdirs();
                }
                if (!pDest.exists()) {
                    throw new Exception("Problem with writing on folder:" + pDest);
                }
                String dfnf = pSrc.FileName();
                // The local file takes the name part of the server URL and replaces any file of
                // that name in pDest.
                File lDfne = new File(pDest, dfnf);
                try {
                    fos = new FileOutputStream(lDfne);
                    // downloadTo returns 1 or throws, so rval stays 0 on every failure path.
                    rval = downloadTo(pSrc, fos);
                } catch (Exception exc) {
                    try {
                        // closed first, so the partial file can be deleted
                        if (fos != null)
                            fos.close();
                        Path phDfne = lDfne.toPath();
                        Files.deleteIfExists(phDfne);
                    } catch (Exception exc2) {
                        exc2.printStackTrace();
                    }
                    throw exc;
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                // After a failed exchange the socket may hold unread response bytes, so it is
                // dropped and the next request opens a new one.
                resetConnection();
                notifyObserver(NTF_IUploadLink.sErrDownloading, pSrc, exc);
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                        fos = null;
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
            return rval;
        }

        @Override
        public int PullFile(BG_TURL pSrc,
                OutputStream pDest) {
            int rval = 0;
            try {
                // Unlike the File variant, the caller owns pDest: it is neither created nor closed
                // here, and partial data already written stays in it.
                rval = downloadTo(pSrc, pDest);
            } catch (Exception exc) {
                exc.printStackTrace();
                resetConnection();
                notifyObserver(NTF_IUploadLink.sErrDownloading, pSrc, exc);
            }
            return rval;
        }

        public void Close() {
            try {
                // Without any transfer there is no socket and nothing is reported.
                if (iSocket != null) {
                    notifyObserver(NTF_IUploadLink.sStateClosing, null, null);
                    iSocket.close();
                    notifyObserver(NTF_IUploadLink.sStateClosed, null, null);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                notifyObserver(NTF_IUploadLink.sErrClosing, null, exc);
            }
        }

        public void Cancel() {
            // Only the flag is set; upload and download loops check it before each 8 KB block and
            // throw CancellationException.
            iCanceled = true;
        }

        private boolean notifyObserver(Integer pState,
                Object... pArgs) {
            return NTF_TProxy.notifyObserver(iMonitor, pState, pArgs);
        }

        private long uploadFileOrDirectory(File pPath, BG_TURL pDest, String pTargetFileName) {
            // Directories recurse through uploadDirectory; everything else is sent as a single
            // POST.
            if (pPath.isDirectory()) {
                return uploadDirectory(pPath, pDest);
            }

            return uploadFile(pPath, pDest, pTargetFileName);
        }

        private boolean createDirectory(BG_TURL pUploadUrl, File pPath) {
            try {
                SSLSocket socket = getSocket();
                // The target path is the server URL made public for iHost and then converted by
                // ToHex, the same path form uploadStream uses.
                String path = BG_TURL.ToHex(BG_TURL.ToPublicURL(pUploadUrl, iHost).GetPath());

                BGM_TBasicHeader authorizationHeader = null;
                // A header is added only if an authenticator instance exists and returns one for
                // this host.
                BGM_TAuthenticator lTauthenticator = BGM_TAuthenticator.getInstance();
                if (lTauthenticator != null) {
                    authorizationHeader = lTauthenticator.getAuthorizationHeader(iHost);
                }

                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                        socket.getOutputStream())));
                // An HTTP PUT with an empty body asks the server to create the folder.
                out.println("PUT /" + path + " " + "HTTP/1.1");
                out.println("Host: " + iHost);
                out.println("Content-Length: " + 0);
                out.println("Content-Type: application/octet-stream");
                if (iUserAgent != null) {
                    out.println("User-Agent: " + iUserAgent);
                }

                if (authorizationHeader != null) {
                    out.println(authorizationHeader.toString());
                }

                out.println();
                out.flush();

                // The response is consumed so the next request on the same socket starts at a
                // fresh response.
                BGM_TSupport.ReadHttpResponse(socket);

                // The empty string fills the slot that carries a size suffix in other success
                // notifications.
                notifyObserver(NTF_IUploadLink.sStateMkdired, pPath, "");
            } catch (Exception exc) {
                exc.printStackTrace();
                notifyObserver(NTF_IUploadLink.sErrUploading, pPath, exc);
                return false;
            }

            return true;
        }

        private long uploadDirectory(File pPath, BG_TURL pUploadUrl) {
            long rval = 0;
            if (iCanceled) {
                return rval;
            }
            int j = 0;
            notifyObserver(NTF_IUploadLink.sStateDirUploading, pPath, null);

            BG_TURL targetUrl;
            try {
                // The remote folder is the upload URL plus the local folder's name; for /in and a
                // local dir docs it is /in/docs.
                targetUrl = new BG_TURL(pUploadUrl, pPath.getName());
            } catch (Exception exc) {
                exc.printStackTrace();
                return 0;
            }

            File[] ffp = pPath.listFiles();
            // Each child goes back through PushFile, so subfolders recurse; a cancel stops the
            // loop before the next child.
            while ((!iCanceled) && (j < ffp.length)) {
                File lAIf = ffp[j];
                rval += PushFile(lAIf, targetUrl);
                j += 1;
            }

            // When nothing was sent, as for an empty folder, the folder is created explicitly so
            // it still exists on the server.
            if (rval <= 0) {
                createDirectory(targetUrl, pPath);
            }

            notifyObserver(NTF_IUploadLink.sStateDirUploaded, pPath, null);
            return rval;
        }

        private long uploadFile(File pPath, BG_TURL pUploadUrl, String pTargetFileName) {
            // POST the file: its contents are streamed straight from the file
            // onto the socket, so big files need not be held in memory.
            try {
                SSLSocket socket = getSocket();

                notifyObserver(NTF_IUploadLink.sStateUploading, pPath, null);

                // The target name is pTargetFileName when given, else the file's own name;
                // getQueryStringFromUrl keeps everything after the host of the public URL.
                String queryString = getQueryStringFromUrl(BG_TURL.ToPublicURL(new BG_TURL(pUploadUrl,
                        (pTargetFileName == null) ? pPath.getName() : pTargetFileName),
                        iHost).toString());
                // Content-Length is fixed from the file length taken here, and upload then sends
                // exactly that many bytes.
                long fileLen = pPath.length();

                BGM_TBasicHeader authorizationHeader = null;
                BGM_TAuthenticator lTauthenticator = BGM_TAuthenticator.getInstance();
                if (lTauthenticator != null) {
                    authorizationHeader = lTauthenticator.getAuthorizationHeader(iHost);
                }

                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                        socket.getOutputStream())));
                out.println("POST /" + queryString + " " + "HTTP/1.1");
                out.println("Host: " + iHost);
                out.println("Content-Length: " + fileLen);
                out.println("Content-Type: application/octet-stream");
                if (iUserAgent != null) {
                    out.println("User-Agent: " + iUserAgent);
                }

                if (authorizationHeader != null) {
                    out.println(authorizationHeader.toString());
                }

                out.println();
                // The headers are flushed from the PrintWriter's buffer before the body is written
                // straight to the socket stream, so they reach the wire first.
                out.flush();

                long rval = 0;
                // try-with-resources closes the file stream even when the upload throws.
                try (InputStream is = Files.newInputStream(pPath.toPath())) {
                    rval = upload(pPath, is, fileLen, socket.getOutputStream());
                }

                // Reading the response keeps the shared socket in step for the next request.
                BGM_TSupport.ReadHttpResponse(socket);

                String fsHdrEtc = " (" + fileLen + " bytes)";
                notifyObserver(NTF_IUploadLink.sStateUploaded, pPath, fsHdrEtc);
                return rval;
            } catch (Exception exc) {
                exc.printStackTrace();
                // Any failure, including a cancel, drops the socket, reports sErrUploading and
                // returns 0 instead of throwing.
                resetConnection();
                notifyObserver(NTF_IUploadLink.sErrUploading, pPath, exc);
                return 0;
            }
        }

        private long uploadStream(InputStream pInputStream, long pSize, BG_TURL pDest) {
            try {
                SSLSocket socket = getSocket();

                // No file is known for a stream, so the notifications carry null where the file
                // paths go.
                notifyObserver(NTF_IUploadLink.sStateUploading, null, null);

                String path = BG_TURL.ToHex(BG_TURL.ToPublicURL(pDest, iHost).GetPath());
                // The caller's size is sent as Content-Length and bounds the read, so the stream
                // must hold at least pSize bytes.
                long fileLen = pSize;

                BGM_TBasicHeader authorizationHeader = null;
                BGM_TAuthenticator lTauthenticator = BGM_TAuthenticator.getInstance();
                if (lTauthenticator != null) {
                    authorizationHeader = lTauthenticator.getAuthorizationHeader(iHost);
                }

                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                        socket.getOutputStream())));
                out.println("POST /" + path + " " + "HTTP/1.1");
                out.println("Host: " + iHost);
                out.println("Content-Length: " + fileLen);
                out.println("Content-Type: application/octet-stream");
                if (iUserAgent != null) {
                    out.println("User-Agent: " + iUserAgent);
                }

                if (authorizationHeader != null) {
                    out.println(authorizationHeader.toString());
                }

                out.println();
                out.flush();

                long rval = upload(null, pInputStream, fileLen, socket.getOutputStream());

                BGM_TSupport.ReadHttpResponse(socket);

                String fsHdrEtc = " (" + fileLen + " bytes)";
                notifyObserver(NTF_IUploadLink.sStateUploaded, null, fsHdrEtc);
                return rval;
            } catch (Exception exc) {
                exc.printStackTrace();
                resetConnection();
                notifyObserver(NTF_IUploadLink.sErrUploading, null, exc);
                return 0;
            }
        }

        private long upload(File pFileName, InputStream pInputStream, long pSize, OutputStream pOutputStream)
                throws Exception {
            // Copies through an 8 KB buffer; pSize 20000 gives blocks of 8192, 8192 and 3616.
            byte[] btArray = new byte[8192];
            long rval = 0;
            long completed = 0;
            while (rval < pSize) {
                // A cancel throws CancellationException, which the calling upload method catches
                // as a failure.
                if (iCanceled) {
                    throw new CancellationException();
                }

                long blockSize = pSize - rval;
                if (blockSize > btArray.length) {
                    blockSize = btArray.length;
                }

                // rval advances by the requested block size, so the loop ends after exactly pSize
                // bytes have been requested.
                BGM_TSupport.ReadBytes(pInputStream, btArray, (int) blockSize);
                rval += blockSize;
                pOutputStream.write(btArray, 0, (int) blockSize);

                completed += blockSize;
                // Progress carries the running byte total, boxed into a Long.
                notifyObserver(NTF_IUploadLink.sStateUploading, pFileName, completed);

            }

            return rval;
        }

        private int downloadTo(BG_TURL pSrc, OutputStream pOutputStream) throws Exception {
            // Timing and the invocation event happen only for in-memory downloads with listeners
            // present, because the event carries the downloaded bytes.
            boolean timing = pOutputStream instanceof ByteArrayOutputStream;
            long btg = 0;
            if ((sInvocationListeners != null) && timing) {
                btg = System.currentTimeMillis();
            }
            try {
                SSLSocket socket = getSocket();

                // Sends four values, [state, pSrc, null, null]; the progress notifications use the
                // same shape with the byte count and total in the last two slots.
                notifyObserver(NTF_IUploadLink.sStateDownloading, pSrc, null, null);

                String queryString = getQueryStringFromUrl(BG_TURL.ToPublicURL(pSrc, iHost).toString());

                BGM_TBasicHeader authorizationHeader = null;
                BGM_TAuthenticator lTauthenticator = BGM_TAuthenticator.getInstance();
                if (lTauthenticator != null) {
                    authorizationHeader = lTauthenticator.getAuthorizationHeader(iHost);
                }

                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                        socket.getOutputStream())));
                // The GET request uses the same host-stripped URL form as uploadFile.
                out.println("GET /" + queryString + " " + "HTTP/1.1");
                out.println("Host: " + iHost);
                if (iUserAgent != null) {
                    out.println("User-Agent: " + iUserAgent);
                }

                if (authorizationHeader != null) {
                    out.println(authorizationHeader.toString());
                }

                out.println();
                out.flush();

                InputStream is = socket.getInputStream();
                BGM_THttpHeader header = BGM_TSupport.ReadHttpHeader(is);

                // Only a 200 status leads to copying the body, with its length taken from the
                // Content-Length header.
                if (header.getStatusCode() == 200) {
                    download(pSrc, socket.getInputStream(), header.getContentLength(), pOutputStream);
                } else {
                    // On any status but 200 the body goes to ReadHttpBody, nothing is written
                    // to pOutputStream, and the download fails.
                    BGM_TSupport.ReadHttpBody(socket, header);
                    throw new IOException("Download failed with HTTP status " + header.getStatusCode());
                }

                // The size suffix uses the header's Content-Length.
                String fsHdrEtc = " (" + header.getContentLength() + " bytes)";
                notifyObserver(NTF_IUploadLink.sStateDownloaded, pSrc, fsHdrEtc);

                if ((sInvocationListeners != null) && timing) {
                    try {
                        btg = System.currentTimeMillis() - btg;
                        // The event table mirrors an RPC request, with "M" set to "Download" and
                        // P1 the source URL, so listeners can treat downloads like other
                        // invocations.
                        Hashtable args = new Hashtable();
                        args.put("M", "Download");
                        args.put("P1", pSrc);
                        // The whole buffer is copied into the event, including any bytes the
                        // caller had already put into pDest.
                        byte bn[] = ((ByteArrayOutputStream) pOutputStream).toByteArray();
                        BG_TDataBlock lResultDb = new BG_TDataBlock(bn);
                        BGM_TInvocationEvent lTte = new BGM_TInvocationEvent(iBGMClient, -1, args,
                                lResultDb, false, btg,
                                -1L, -1L, bn.length, 1);
                        fireInvocationEvent(lTte);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            } catch (Exception exc) {
                // A failure sends an event carrying the exception instead of a result, then the
                // exception is rethrown so PullFile can clean up.
                if ((sInvocationListeners != null) && timing) {
                    try {
                        btg = System.currentTimeMillis() - btg;
                        Hashtable args = new Hashtable();
                        args.put("M", "Download");
                        args.put("P1", pSrc);
                        BGM_TInvocationEvent lTte = new BGM_TInvocationEvent(iBGMClient, -1, args,
                                exc, false, btg,
                                -1L, -1L, 0, 1);
                        fireInvocationEvent(lTte);
                    } catch (Exception exc0) {
                        exc0.printStackTrace();
                    }
                }
                throw exc;
            }
            return 1;
        }

        private void download(BG_TURL pSrc, InputStream pInputStream, long pSize, OutputStream pOutputStream)
                throws Exception {
            // Same stepping as upload; a Content-Length of 0 skips the loop and writes nothing.
            byte[] rawData = new byte[8192];
            long rval = 0;
            long completed = 0;
            while (rval < pSize) {
                if (iCanceled) {
                    throw new CancellationException();
                }

                long blockSize = pSize - rval;
                if (blockSize > rawData.length) {
                    blockSize = rawData.length;
                }

                BGM_TSupport.ReadBytes(pInputStream, rawData, (int) blockSize);
                rval += blockSize;
                pOutputStream.write(rawData, 0, (int) blockSize);

                completed += blockSize;
                // Progress sends the running total and the full size, so an observer can compute a
                // fraction.
                notifyObserver(NTF_IUploadLink.sStateDownloading, pSrc, completed, pSize);
            }
        }

        private SSLSocket getSocket() throws Exception {
            // the server times us out if too much time goes by between
            // invocations ...
            long btg = iLastInvocationTime;
            iLastInvocationTime = System.currentTimeMillis();
            // With the last call at 10000 ms, a call at 40000 ms is 30000 ms later, beyond 29000,
            // so the socket is reset; a call at 38000 ms keeps it.
            if ((iServerIdleTimeout > 0) && (btg >= 0) && ((iLastInvocationTime - btg) > iServerIdleTimeout)) {
                resetConnection();
            }

            if (iSocket == null) {
                // A fresh socket is reported as connected before it is returned to the request
                // code.
                iSocket = createSocket(iHost);
                notifyObserver(NTF_IUploadLink.sStateConnected, null, null);
            }
            return iSocket;
        }

        private void resetConnection() {
            if (iSocket != null) {
                try {
                    iSocket.close();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                // Cleared even if close failed, so the next getSocket always builds a new socket.
                iSocket = null;
            }
        }

        private SSLSocket createSocket(String pHost) throws Exception {
            SSLSocket rval;
            SSLContext context = SSLContext.getInstance("TLS");
            // default trust managers: the server's certificate must be trusted
            context.init(null, null, null);
            rval = (SSLSocket) context.getSocketFactory()
                    .createSocket();
            // TCP_NODELAY keeps small header writes from being held back before the body follows.
            rval.setTcpNoDelay(true);
            // verify that the certificate belongs to the host
            SSLParameters params = rval.getSSLParameters();
            // HTTPS endpoint identification makes the handshake check that the server's
            // certificate matches the host name.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            rval.setSSLParameters(params);
            // The port is fixed at 443; any port inside the host string is not handled here.
            SocketAddress sockaddr = new InetSocketAddress(pHost, 443);
            rval.connect(sockaddr);
            // The handshake runs at once, so TLS failures surface inside getSocket, before any
            // request is written.
            rval.startHandshake();
            return rval;
        }

        private String getQueryStringFromUrl(String pUrl) {
            int offset = pUrl.indexOf("://");
            if (offset == -1) {
                return pUrl;
            }

            offset += 3;
            int offset2 = pUrl.indexOf("/", offset);
            if (offset2 == -1) {
                return pUrl.substring(offset);
            }

            return pUrl.substring(offset2 + 1);
        }
    }

    /**
     * An upload link over a socket channel set up by the BG client.
     *
     */
    private class TSocketUploadLink
            extends TSocketChannel
            implements NTF_IUploadLink {

        public TSocketUploadLink(Observer pMonitor) {
            // Not usable until update delivers a channel; GetUploadLink waits for that before
            // returning the link.
            super(pMonitor);
        }

        /**
         * Handles the connection result the same way TSocketChannel.update does.
         */
        public void update(Observable pMonitoredItem,
                Object pArg) {
            if (pArg instanceof Exception) {
                flagAsUnConnectable();
                Exception exc = (Exception) pArg;
                if (!notifyObserver(NTF_IUploadLink.sErrUnConnectable, null, exc)) {
                    exc.printStackTrace();
                }
            } else {
                try {
                    iSockChannel = (SocketChannel) pArg;
                    notifyObserver(NTF_IUploadLink.sStateConnected, null, null);
                    flagAsConnected();
                } catch (Exception exc) {
                    exc.printStackTrace();
                    notifyObserver(NTF_IUploadLink.sErrUploading, null, exc);
                }
            }
        }

        /**
         * Upload a file or, recursively, a directory.
         * 
         * @param pPath
         * @param pDest
         * @return the number of files uploaded, 0 if anything went wrong
         */
        public int PushFile(File pPath,
                BG_TURL pDest) {
            // Returns 1 for a single file, the file count for a folder, 0 on any failure.
            return DoPushFile(pPath, pDest, null);
        }

        /**
         * Push the stream of a file to the server.
         * <P>
         * The stream will be left open by this method! Do not forget to close it
         * yourself.
         * 
         * @param pSrc the source-stream to be tranfered to the server.
         * @param pSize the size of the will-be-transfered data.
         * @param pDest the destination on the server where this file should be
         *            stored.
         * @return 1 if the method succeeded, 0 if it did not
         */
        public int PushFile(InputStream pSrc,
                long pSize,
                BG_TURL pDest) {
            // The caller keeps ownership of pSrc; it is neither closed nor read beyond pLen bytes.
            if (iCanceled) {
                return 0;
            } else {
                return DoPushStream(pSrc, pSize, pDest);
            }
        }

        /**
         * Upload this file to the given folder under the given target name.
         * 
         * @param pPath must denote a file that exists. Directories will be
         *            ignored.
         * @param pDest
         * @param pTargetFileName the name on the server; NULL keeps the
         *            file's own name
         * @return 0 if anything went wrong
         */
        public int Push1File(File pPath,
                BG_TURL pDest,
                String pTargetFileName) {
            int rval = 0;
            // Missing paths and directories return 0 without any notification.
            if ((pPath.exists()) && (!pPath.isDirectory())) {
                rval = DoPushFile(pPath, pDest, pTargetFileName);
            }
            return rval;
        }

        /**
         * Download a file from the server into the given folder. <BR>
         * This is a <B>plain bytes</B> interface.
         * 
         * @param pSrc
         * @param pDest shall not be NULL
         * @return 1 on success, 0 otherwise
         */
        public int PullFile(BG_TURL pSrc,
                File pDest) {
            FileOutputStream fos = null;
            int rval = 0;
            // A canceled or unconnectable link returns 0 without reporting anything.
            if (iCanceled || iUnConnectable) {
                return rval;
            }
            if (iSockChannel == null) {
                notifyObserver(NTF_IUploadLink.sErrIsClosed, null, null);
            } else {
                try {
                    if (!pDest.exists()) {
                        pDest.mkdirs();
                    }
                    if (!pDest.exists()) {
                        throw new Exception("Problem with writing on folder:" + pDest);
                    }
                    String dfnf = pSrc.FileName();
                    // The local name is the server URL's file name, so a file of the same name in
                    // pDest is replaced.
                    File lDfne = new File(pDest, dfnf);
                    try {
                        fos = new FileOutputStream(lDfne);
                        // DoPullFile may also return 0 without throwing, for example when
                        // canceled, in which case an empty file is left behind.
                        rval = DoPullFile(pSrc, (OutputStream) fos);
                    } catch (Exception exc) {
                        try {
                            // closed first, so the partial file can be deleted
                            if (fos != null)
                                fos.close();
                            Path phDfne = lDfne.toPath();
                            Files.deleteIfExists(phDfne);
                        } catch (Exception exc2) {
                            exc2.printStackTrace();
                        }
                        throw exc;
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                    // Unlike the HTTPS link, the channel is not reset here; only a download
                    // interrupted mid-stream closes it, inside DoPullFile.
                    notifyObserver(NTF_IUploadLink.sErrDownloading, pSrc, exc);
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                            fos = null;
                        }
                    } catch (Exception exc) {
                    }
                }
            }
            return rval;
        }

        /**
         * Download a file from the server. <BR>
         * This is a <B>plain bytes</B> interface.
         * 
         * @param pSrc
         * @param pDest shall not be NULL
         * @return 1 on success, 0 otherwise
         */
        public int PullFile(BG_TURL pSrc,
                OutputStream pDest) {
            int rval = 0;
            try {
                // The caller owns pDest and must close it; on failure any bytes already written
                // stay there.
                rval = DoPullFile(pSrc, pDest);
            } catch (Exception exc) {
                exc.printStackTrace();
                notifyObserver(NTF_IUploadLink.sErrDownloading, pSrc, exc);
            }
            return rval;
        }

        private int DoPushFile(File pPath,
                BG_TURL pDest,
                String pTargetFileName) {
            int rval = 0;
            if (iCanceled || iUnConnectable) {
                return rval;
            }
            // A closed link is reported as sErrIsClosed and gives 0.
            if (iSockChannel == null) {
                notifyObserver(NTF_IUploadLink.sErrIsClosed, null, null);
            } else if (pPath.isDirectory()) {
                rval = DoPush1Dir(pPath, pDest);
            } else {
                rval = DoPush1File(pPath, pDest, pTargetFileName);
            }
            return rval;
        }

        private int DoPush1Dir(File pPath,
                BG_TURL pDest) {
            int rval = 0;
            if (iCanceled) {
                return rval;
            }
            int j = 0;
            notifyObserver(NTF_IUploadLink.sStateDirUploading, pPath, null);
            try {
                // Children go into a server folder named after the local one inside pDest.
                BG_TURL lTarget = new BG_TURL(pDest, pPath.getName());
                File[] ffp = pPath.listFiles();
                while ((!iCanceled) && (j < ffp.length)) {
                    File lAIf = (File) ffp[j];
                    // Each child counts 1 when uploaded, so a folder of three files with one
                    // failing gives 2; subfolders add their own counts.
                    rval += PushFile((File) lAIf, (BG_TURL) lTarget);
                    j += 1;
                }
                // With no file uploaded, as for an empty folder, the folder is created explicitly
                // so it still appears on the server.
                if (rval <= 0) {
                    RemoteMkdir(lTarget, pPath);
                }
            } catch (Throwable exc) {
                exc.printStackTrace();
            }
            notifyObserver(NTF_IUploadLink.sStateDirUploaded, pPath, null);
            return rval;
        }

        private boolean RemoteMkdir(BG_TURL pDest,
                File pPath) {
            boolean rval = false;
            try {
                iRequest.clear();
                // The "md" request names the folder to create; the server answers with a Boolean.
                iRequest.put("cmd", "md");
                iRequest.put("dest", pDest);
                if (iUserId != null) {
                    iRequest.put("uid", iUserId);
                }
                if (iSockChannel == null) {
                    return rval;
                }
                // Locking the channel keeps this request and its reply from interleaving with
                // another thread's exchange on the same link.
                synchronized (iSockChannel) {
                    // Checked again after the lock is taken, because another thread may have
                    // closed or canceled the link meanwhile.
                    if ((iSockChannel == null) || iCanceled) {
                        return rval;
                    }
                    writeObject(iRequest);
                    Object lResult = readObject();
                    if (lResult instanceof Boolean) {
                        if ((rval = ((Boolean) lResult).booleanValue())) {
                            String lSuffix = "";
                            notifyObserver(NTF_IUploadLink.sStateMkdired, pPath, lSuffix);
                        }
                    } else {
                        // Any reply other than a Boolean is passed to the observer as the server's
                        // error.
                        notifyObserver(NTF_IUploadLink.sErrUplSrvExc, pPath, lResult);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                notifyObserver(NTF_IUploadLink.sErrUploading, pPath, exc);
            }
            return rval;
        }

        private int DoPush1File(File pPath,
                BG_TURL pDest,
                String pTargetFileName) {
            int rval = 0;
            if (iCanceled) {
                return rval;
            }
            RandomAccessFile lRaf = null;
            FileChannel lFchnl = null;
            FileLock lFlck = null;
            boolean withoutLocking = false;
            try {
                // Get a file channel for the file
                try {
                    // Write access is needed for an exclusive lock; when the file cannot be opened
                    // that way it is sent unlocked.
                    lRaf = new RandomAccessFile(pPath, "rw");
                } catch (Throwable exc) {
                    System.out.println("Trying uploading without file lock(1) ..." + pPath.getName());
                    lRaf = new RandomAccessFile(pPath, "r");
                    withoutLocking = true;
                }
                lFchnl = lRaf.getChannel();
                // Try to lock the file without blocking.
                if (!withoutLocking) {
                    try {
                        // tryLock returns null when another program holds the lock and throws when
                        // this JVM already holds an overlapping one; the second case falls back to
                        // sending without a lock.
                        lFlck = lFchnl.tryLock();
                    } catch (Exception exc) {
                        System.out.println("Trying uploading without file lock(2) ..." + pPath.getName());
                        withoutLocking = true;
                    }
                }
                if (!withoutLocking) {
                    // tryLock returns null if the file is locked elsewhere
                    if (lFlck == null) {
                        // A file locked elsewhere is skipped with sErrUplNoLock and counts 0.
                        notifyObserver(NTF_IUploadLink.sErrUplNoLock, pPath, null);
                        return rval;
                    }
                }
                // The length is fixed here and sent in the request, so the server expects exactly
                // this many bytes.
                long lLen = lFchnl.size();
                iRequest.clear();
                iRequest.put("cmd", "upl");
                iRequest.put("dest", pDest);
                iRequest.put("file", (pTargetFileName == null)
                        ? pPath.getName()
                        : pTargetFileName);
                iRequest.put("len", new Long(lLen));
                if (iUserId != null) {
                    iRequest.put("uid", iUserId);
                }
                if (iSockChannel == null) {
                    return rval;
                }
                synchronized (iSockChannel) {
                    if ((iSockChannel == null) || iCanceled) {
                        return rval;
                    }
                    notifyObserver(NTF_IUploadLink.sStateUploading, pPath, null);
                    // The request object goes first, then the raw file bytes follow on the same
                    // channel with no framing.
                    writeObject(iRequest);
                    long lChunksize = NTF_TProxy.sUplChunkSize * 1024L * 1024L;
                    long lN = 0;
                    while (lN < lLen) {
                        long lLent = lLen - lN;
                        if (lLent > lChunksize) {
                            lLent = lChunksize;
                        }
                        long lTransferred;
                        // transferTo may move fewer bytes than asked, so lN advances by the actual
                        // count; an 80 MB file with 32 MB chunks needs at least three calls, of
                        // 32, 32 and 16 MB.
                        if ((lTransferred = lFchnl
                                .transferTo(lN, lLent, iSockChannel)) >= 0) {
                            lN += lTransferred;
                            notifyObserver(NTF_IUploadLink.sStateUploading, pPath, Long.valueOf(lN));
                        } else {
                            throw new IOException();
                        }
                    }
                    // A Long reply, shown as the stored byte count, marks success; any other reply
                    // is reported as a server error.
                    Object lResult = readObject();
                    if (lResult instanceof Long) {
                        rval = 1;
                        String lSuffix = " (" + lResult + " bytes)";
                        notifyObserver(NTF_IUploadLink.sStateUploaded, pPath, lSuffix);
                    } else {
                        notifyObserver(NTF_IUploadLink.sErrUplSrvExc, pPath, lResult);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                notifyObserver(NTF_IUploadLink.sErrUploading, pPath, exc);
            } finally {
                // Release the lock
                if (lFlck != null) {
                    try {
                        // The lock is released before the file is closed; closing the channel
                        // would release it too.
                        lFlck.release();
                    } catch (IOException exc) {
                    }
                }
                // Close the file and its channel.
                // Closing the channel also releases the lock!
                if (lRaf != null) {
                    try {
                        lRaf.close();
                    } catch (IOException exc) {
                    }
                }
                lFlck = null;
                lRaf = null;
                lFchnl = null;
            }
            return rval;
        }

        /**
         * Copy pLen bytes of pSrc onto the socket channel.
         * 
         * @param pSrc
         * @param pLen
         * @param pDest
         * @return 0 for failure, 1 for OK
         */
        private int DoPushStream(InputStream pSrc,
                long pLen,
                BG_TURL pDest) {
            int rval = 0;
            try {
                iRequest.clear();
                // Unlike DoPush1File, no "file" entry is sent, so the server gets only the
                // destination and length.
                iRequest.put("cmd", "upl");
                iRequest.put("dest", pDest);
                iRequest.put("len", new Long(pLen));
                if (iUserId != null) {
                    iRequest.put("uid", iUserId);
                }
                if (iSockChannel == null) {
                    return rval;
                }
                synchronized (iSockChannel) {
                    if ((iSockChannel == null) || iCanceled) {
                        return rval;
                    }
                    notifyObserver(NTF_IUploadLink.sStateUploading, null, null);
                    writeObject(iRequest);
                    byte bne[];
                    long lChunksize = NTF_TProxy.sUplChunkSize * 1024L * 1024L;
                    long lN = 0;
                    // The bytes are written on the socket's output stream directly, not through
                    // the framed writeObject path.
                    OutputStream lOut = ((SocketChannel) iSockChannel).socket()
                            .getOutputStream();
                    // Each step is capped both by the chunk size and by this 8 KB buffer; with the
                    // default 32 MB chunk the buffer is the cap that binds.
                    bne = new byte[8 * 1024];
                    while (lN < pLen) {
                        if (iCanceled) {
                            throw new CancellationException();
                        }
                        long lLent = pLen - lN;
                        if (lLent > lChunksize) {
                            lLent = lChunksize;
                        }
                        if (lLent > bne.length) {
                            lLent = bne.length;
                        }
                        // Reads exactly lLent bytes from the caller's stream into the buffer
                        // before they are sent.
                        BGM_TSupport.ReadBytes((InputStream) pSrc, bne, (int) lLent);
                        if (lLent < 0) {
                            throw new IOException("Unexpected end of stream");
                        }
                        lN += lLent;
                        lOut.write(bne, 0, (int) lLent);
                        notifyObserver(NTF_IUploadLink.sStateUploading, pSrc, Long.valueOf(lN));
                    }
                    // Flushed before the reply is read so the server has the whole body.
                    lOut.flush();
                    Object lResult = readObject();
                    if (lResult instanceof Long) {
                        rval = 1;
                        String lSuffix = " (" + lResult + " bytes)";
                        notifyObserver(NTF_IUploadLink.sStateUploaded, null, lSuffix);
                    } else {
                        notifyObserver(NTF_IUploadLink.sErrUplSrvExc, null, lResult);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                notifyObserver(NTF_IUploadLink.sErrUploading, null, exc);
            }
            return rval;
        }

        /**
         * Fetch a file from the server into pDest.
         * 
         * @param pSrc
         * @param pDest
         * @return 1 if the file was fetched, 0 otherwise
         */
        private int DoPullFile(BG_TURL pSrc,
                OutputStream pDest)
                throws Exception {
            int rval = 0;
            if (iCanceled) {
                return rval;
            }
            // As on the HTTPS link, timing and the invocation event only happen for in-memory
            // downloads while listeners exist.
            boolean timing = pDest instanceof ByteArrayOutputStream;
            long btg = 0;
            if ((sInvocationListeners != null) && timing) {
                btg = System.currentTimeMillis();
            }
            iRequest.clear();
            iRequest.put("cmd", "downl");
            iRequest.put("src", pSrc);
            if (iUserId != null) {
                iRequest.put("uid", iUserId);
            }
            try {
                if (iSockChannel == null) {
                    return rval;
                }
                synchronized (iSockChannel) {
                    if ((iSockChannel == null) || iCanceled) {
                        return rval;
                    }
                    notifyObserver(NTF_IUploadLink.sStateDownloading, pSrc, null, null);
                    writeObject(iRequest);
                    Object lResult = readObject();
                    // The server answers with a Hashtable whose "len" entry is a Long, or with an
                    // exception object; any other reply ends the method with 0 and no
                    // notification.
                    if (lResult instanceof Hashtable) {
                        long lLen = ((Long) ((Hashtable) lResult).get("len"))
                                .longValue();
                        if (iInpBuffer == null) {
                            iInpBuffer = new byte[2048];
                        }
                        long loaded = 0;
                        String lSuffix = null;
                        if (!iCanceled && (pDest != null)) {
                            // TRUE tells the server to start sending the bytes; a canceled link or
                            // a null pDest answers FALSE instead, below.
                            writeObject(Boolean.TRUE);
                            long lN = 0;
                            while (!iCanceled && (lN < lLen)) {
                                // Reads in steps of the 2048-byte buffer; "len" 5000 gives 2048,
                                // 2048 and 904.
                                long lLent = lLen - lN;
                                if (lLent > iInpBuffer.length) {
                                    lLent = iInpBuffer.length;
                                }
                                BGM_TSupport.ReadBytes(iSockChannel.socket(), iInpBuffer, (int) lLent);
                                lN += lLent;
                                pDest.write(iInpBuffer, 0, (int) lLent);
                                loaded += lLent;
                                notifyObserver(NTF_IUploadLink.sStateDownloading, pSrc, Long.valueOf(loaded), Long.valueOf(lLen));
                            }
                            if (lN < lLen) {
                                // The unread rest of the file would stay on the channel, so the
                                // channel is closed.
                                doClose(false);
                                throw new CancellationException();
                            }
                            rval = 1;
                            lSuffix = " (" + loaded + " bytes)";
                            if ((sInvocationListeners != null) && timing) {
                                try {
                                    long lElapsed = System.currentTimeMillis() - btg;
                                    Hashtable args = new Hashtable();
                                    args.put("M", "Download");
                                    args.put("P1", pSrc);
                                    byte bn[] = ((ByteArrayOutputStream) pDest).toByteArray();
                                    BG_TDataBlock lResultDb = new BG_TDataBlock(bn);
                                    BGM_TInvocationEvent lTte = new BGM_TInvocationEvent(iBGMClient, -1, args,
                                            lResultDb, false, lElapsed,
                                            -1L, -1L, bn.length, 1);
                                    fireInvocationEvent(lTte);
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                            }
                        } else {
                            // After FALSE nothing is read, the result stays 0, and observers still
                            // get the downloaded state with "Canceled." as its suffix.
                            lSuffix = "Canceled.";
                            writeObject(Boolean.FALSE);
                        }
                        notifyObserver(NTF_IUploadLink.sStateDownloaded, pSrc, lSuffix);
                    } else if (lResult instanceof Exception) {
                        // An exception sent by the server is rethrown here, so it takes the same
                        // failure path as a local error.
                        throw (Exception) lResult;
                    }
                }
            } catch (Exception exc) {
                if ((sInvocationListeners != null) && timing) {
                    try {
                        btg = System.currentTimeMillis() - btg;
                        Hashtable args = new Hashtable();
                        args.put("M", "Download");
                        args.put("P1", pSrc);
                        BGM_TInvocationEvent lTte = new BGM_TInvocationEvent(iBGMClient, -1, args,
                                exc, false, btg,
                                -1L, -1L, 0, 1);
                        fireInvocationEvent(lTte);
                    } catch (Exception exc0) {
                        exc0.printStackTrace();
                    }
                }
                // Rethrown so the PullFile variants can report it and clean up a partial file.
                throw exc;
            }
            return rval;
        }

    }

    /**
     * An FTP link over a socket channel set up by the BG client.
     * 
     * @see NTF_IFtpLink
     *
     */
    private static class TFtpLink
            extends TSocketChannel
            implements NTF_IFtpLink {

        /**
         * GetFile moves the state to sFtpGetting while it runs and to sReady when it ends;
         * sUnInitialized holds only until the first GetFile.
         */
        private static final int sUnInitialized = 0;
        private static final int sReady = 1;
        private static final int sFtpGetting = 2;

        /**
         * Used both as the state holder and as the lock for reading and changing it; the field is
         * never reassigned, so every thread locks the same object.
         */
        private BG_TUInt8 iState = new BG_TUInt8(sUnInitialized);

        public TFtpLink(Observer pMonitor) {
            super(pMonitor);
        }

        public void Close() {
            if (iSockChannel != null) {
                // While GetFile is running, the channel is closed without the stop request, since
                // the server is then mid-exchange.
                doClose(!IsFtpGetting());
            }
        }

        public String ConnectFtp(Hashtable<String, Object> pCmdStruc) {
            String rval = "/";
            String lHost = (String) pCmdStruc.get("HOST");
            boolean ok = false;
            try {
                notifyObserver(NTF_IFtpLink.sStateFtpConnecting, lHost, null);
                iRequest.clear();
                iRequest.put("cmd", "ftpcon");
                // The caller's whole table goes as "dest"; only its "HOST" entry is read here, for
                // the notifications.
                iRequest.put("dest", pCmdStruc);
                if (iUserId != null) {
                    iRequest.put("uid", iUserId);
                }
                if (iSockChannel == null) {
                    return null;
                }
                synchronized (iSockChannel) {
                    if ((iSockChannel == null) || iCanceled) {
                        return null;
                    }
                    writeObject(iRequest);
                    Object lResult = readObject();
                    // A String reply counts as success and is returned; for example "/pub" returns
                    // "/pub", TRUE returns "/", FALSE returns null.
                    if (lResult instanceof String) {
                        rval = (String) lResult;
                        lResult = Boolean.TRUE;
                    }
                    if (lResult instanceof Boolean) {
                        if ((ok = ((Boolean) lResult).booleanValue())) {
                            notifyObserver(NTF_IFtpLink.sStateFtpConnected, lHost, null);
                        }
                    } else {
                        // Any reply that is neither String nor Boolean is reported with the
                        // caller's table and gives null.
                        notifyObserver(NTF_IFtpLink.sErrConnSrvExc, pCmdStruc, lResult);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                notifyObserver(NTF_IFtpLink.sErrConnSrvExc, pCmdStruc, exc);
            }
            return ok
                    ? rval
                    : null;
        }

        public BG_TURL[] GetFile(NTF_TFTPFile pFtpStruc, BG_TURL pDest, boolean pDelAfter, BG_TURL pBuFol) {
            List lRvalv = new ArrayList(50);
            // Only a cancel before the start gives null; every other outcome returns an array,
            // possibly empty.
            if (iCanceled) {
                return null;
            }
            try {
                iRequest.clear();
                pFtpStruc.SetFlag(2);
                iRequest.put("cmd", "ftpget");
                iRequest.put("dest", pDest);
                iRequest.put("file", pFtpStruc);
                // "delfil" always carries a Boolean; "bu" is sent only when a folder is given.
                iRequest.put("delfil", pDelAfter
                        ? Boolean.TRUE
                        : Boolean.FALSE);
                if (pBuFol != null) {
                    iRequest.put("bu", pBuFol);
                }
                if (iUserId != null) {
                    iRequest.put("uid", iUserId);
                }
                if (iSockChannel != null) {
                    synchronized (iSockChannel) {
                        if ((iSockChannel != null) && !iCanceled) {
                            SetState(sFtpGetting);
                            writeObject(iRequest);
                            Object lResult;
                            NTF_TFTPFile lFile = null;
                            while (true) {
                                lResult = readObject();
                                // Each file record from the server means the previous file is
                                // done, so that file's URL is collected before the new one is
                                // tracked.
                                if (lResult instanceof NTF_TFTPFile) {
                                    if (lFile != null) {
                                        lRvalv.add(lFile.GetDownLoadedURL());
                                        notifyObserver(NTF_IFtpLink.sStateFtpGetted, lFile, null);
                                    }
                                    lFile = (NTF_TFTPFile) lResult;
                                    notifyObserver(NTF_IFtpLink.sStateFtpGetting, lFile, null);
                                    // Each record is answered: TRUE when this link has been
                                    // canceled, FALSE otherwise.
                                    writeObject((iCanceled) ? Boolean.TRUE : Boolean.FALSE);
                                } else if (lResult instanceof String) {
                                    // other strings: keep reading
                                    if (lResult.equals("DOWNLOAD_DONE")) {
                                        if (lFile != null) {
                                            lRvalv.add(lFile.GetDownLoadedURL());
                                            notifyObserver(NTF_IFtpLink.sStateFtpGetted, lFile, null);
                                            lFile = null;
                                        }
                                        break;
                                    }
                                } else {
                                    // Any other reply is treated as a server error and ends the
                                    // loop; a file still being tracked is then not added to the
                                    // result.
                                    notifyObserver(NTF_IFtpLink.sErrFtpGetSrvExc, pFtpStruc, lResult);
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                notifyObserver(NTF_IFtpLink.sErrFtpGetting, pFtpStruc, exc);
            } finally {
                // Runs on success and failure alike, so Close afterwards sends the stop request
                // again.
                SetState(sReady);
            }
            // For records F1 and F2 followed by "DOWNLOAD_DONE" the array holds the two downloaded
            // URLs in that order.
            BG_TURL rval[] = new BG_TURL[lRvalv.size()];
            lRvalv.toArray(rval);
            return rval;
        }

        public NTF_TFTPFile[][] List(String pPath, boolean pIncludeFiles) {
            // the stuff we send back ...
            NTF_TFTPFile rval[][] = null;
            if (iCanceled) {
                return rval;
            }
            try {
                iRequest.clear();
                iRequest.put("cmd", "ftpdir");
                iRequest.put("file", pPath);
                // "inclf" tells the server whether files are to be listed as well as folders.
                iRequest.put("inclf", (pIncludeFiles)
                        ? Boolean.TRUE
                        : Boolean.FALSE);
                if (iUserId != null) {
                    iRequest.put("uid", iUserId);
                }
                if (iSockChannel == null) {
                    return rval;
                }
                synchronized (iSockChannel) {
                    if ((iSockChannel == null) || iCanceled) {
                        return rval;
                    }
                    notifyObserver(NTF_IFtpLink.sStateFtpDiring, pPath, null);
                    writeObject(iRequest);
                    Object lResult = readObject();
                    if (lResult instanceof NTF_TFTPFile) {
                        NTF_TFTPFile lFnv = (NTF_TFTPFile) lResult;
                        // Slot 0 holds the folders and slot 1 the files, both taken from the
                        // single record the server sends.
                        rval = new NTF_TFTPFile[2][];
                        rval[0] = lFnv.GetDirs();
                        rval[1] = lFnv.GetFiles();
                        notifyObserver(NTF_IFtpLink.sStateFtpDired, lResult, null);
                    } else {
                        // Any other reply, an exception included, is reported and leaves the
                        // result null.
                        notifyObserver(NTF_IFtpLink.sErrFtpDirSrvExc, pPath, lResult);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                notifyObserver(NTF_IFtpLink.sErrFtpDiring, pPath, exc);
            }
            return rval;
        }

        private boolean IsFtpGetting() {
            boolean rval;
            synchronized (iState) {
                // Read under the same lock SetState uses, so Close sees a state set by the thread
                // running GetFile.
                rval = iState.intValue() == sFtpGetting;
            }
            return rval;
        }

        private void SetState(int pState) {
            synchronized (iState) {
                iState.setValue(pState);
            }
        }

    }

}
