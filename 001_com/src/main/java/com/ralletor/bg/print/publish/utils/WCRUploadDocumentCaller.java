/*
 * Uploads a document to a server by posting a multipart form to UploadDocument.jsp under a session
 * id, then keeps the document version id the server returns. Callers set the session, project,
 * document and option values through setters, then run call(). call() builds the URL, opens the
 * connection and writes the form fields. For the data file it sends either its path or its
 * contents, depending on whether the server shares the LAN. The injected WCRResponseParser reads
 * the reply, whose error codes become specific exceptions; otherwise the docversionid element, or
 * a non-XML body, is kept for getDocumentVersionID().
 */
package com.ralletor.bg.print.publish.utils;

import com.dorviza.utl.http.H_TPoster;
import com.dorviza.utl.http.MultiPartFormOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WCRUploadDocumentCaller {

    private static Logger sLogger = Logger.getLogger(WCRUploadDocumentCaller.class);

    private static String sUploadDocument = "UploadDocument.jsp";

    private static String sUTF8 = "UTF-8";

    /**
     * Read timeout in milliseconds from the system property pub.inlan.readtimeout.
     * Integer.getInteger falls back to -1 when the property is unset or not an integer, and -1
     * leaves the connection's own timeout untouched.
     */
    private static int sInLanReadTimeout = Integer.getInteger("pub.inlan.readtimeout", -1);

    /**
     * Same as the in-LAN timeout, but read from pub.outsidelan.readtimeout and applied only when
     * iSameLAN is false.
     */
    private static int sOutsideLanReadTimeout = Integer.getInteger("pub.outsidelan.readtimeout", -1);

    private final String iURL;
    private String iSessionID;
    private String iProjectName;
    private String iProjectFolder;
    private String iProjectTemplate;
    private String iDocumentName;
    private String iDocumentDescription;
    private final String iDataFileUNC;
    private final String iViewFilesUNC;
    /**
     * When true, the server is sent only the data file path, as the datafileUNC field. When false,
     * the file's bytes are uploaded and the request uses chunked streaming.
     */
    private final boolean iSameLAN;
    private final WCRResponseParser iParser;
    /**
     * Private lock so that concurrent call() runs on one instance happen one at a time.
     */
    private final Object iLock = new Object();
    private String iSourceID = null;
    private Number iBOMCount = null;
    private boolean iAddToBOM = false;
    private boolean iPDFForProofing = false;

    // Output
    private String iDocumentVersionID;
    /**
     * Sent as startapprovalcycle only when true; false means the field is left out of the form.
     */
    private boolean iStartApproval;
    /**
     * Sent as approvalduedate in epoch milliseconds; null leaves the field out.
     */
    private Date iApprovalDueDate = null;


    public WCRUploadDocumentCaller(String aURL, String aDataFileUNC, String aViewFilesUNC, boolean aSameLAN, WCRResponseParser aParser) {
        iURL = aURL;
        iDataFileUNC = aDataFileUNC;
        iViewFilesUNC = aViewFilesUNC;
        iSameLAN = aSameLAN;
        iParser = aParser;
        this.iStartApproval = false;
    }

    public void setSessionID(String aSessionID) {
        iSessionID = aSessionID;
    }

    public String getDocumentName() {
        return iDocumentName;
    }

    public void setDocumentName(String aDocumentName) {
        iDocumentName = aDocumentName;
    }

    public String getDocumentDescription() {
        return iDocumentDescription;
    }

    public void setDocumentDescription(String aDocumentDescription) {
        iDocumentDescription = aDocumentDescription;
    }

    public String getDataFileUNC() {
        return iDataFileUNC;
    }

    public void setProjectName(String aProjectName) {
        iProjectName = aProjectName;
    }

    public void setProjectFolder(String aProjectFolder) {
        iProjectFolder = aProjectFolder;
    }

    public void setProjectTemplate(String aProjectTemplate) {
        iProjectTemplate = aProjectTemplate;
    }

    public Number getBOMCount() {
        return iBOMCount;
    }

    public void setBOMCount(Number aBOMCount) {
        iBOMCount = aBOMCount;
    }

    public boolean isAddToBOM() {
        return iAddToBOM;
    }

    public void setAddToBOM(boolean aAddToBOM) {
        iAddToBOM = aAddToBOM;
    }

    public String getSourceID() {
        return iSourceID;
    }

    public void setSourceID(String aSourceID) {
        iSourceID = aSourceID;
    }

    public boolean isPDFForProofing() {
        return iPDFForProofing;
    }

    public void setPDFForProofing(boolean aPDFForProofing) {
        iPDFForProofing = aPDFForProofing;
    }

    public String getURL() {
        return iURL;
    }

    public String getSessionID() {
        return iSessionID;
    }

    public String getProjectName() {
        return iProjectName;
    }

    public String getProjectFolder() {
        return iProjectFolder;
    }

    public String getProjectTemplate() {
        return iProjectTemplate;
    }

    public String getDocumentVersionID() {
        return iDocumentVersionID;
    }

    public boolean isStartApproval() {
        return iStartApproval;
    }

    public void setStartApproval(boolean aStartApproval) {
        iStartApproval = aStartApproval;
    }

    public Date getApprovalDueDate() {
        return iApprovalDueDate;
    }

    public void setApprovalDueDate(Date aApprovalDueDate) {
        iApprovalDueDate = aApprovalDueDate;
    }

    /**
     * Runs one upload and stores the server's version id in iDocumentVersionID. If an exception is
     * thrown first, the previous value stays. iSessionID must be non-null, because
     * URLEncoder.encode throws NullPointerException on null.
     */
    public void call() throws IOException, WCRExceptions.DocumentNotAccessibleException, WCRExceptions.NoPermissionToUploadDocument, WCRExceptions.NoPermissionToCreateFolder, WCRExceptions.WebCenterException, WCRExceptions.ProjectNameEqualsTemplateName,
            WCRExceptions.LoginFailedException, WCRExceptions.MaxOpenSessionsException, InterruptedException {
        synchronized (iLock) {
            HttpURLConnection conn = null;
            try {
                StringBuffer lURL = new StringBuffer(80);
                lURL.append(iURL);

                // Adds a slash only when one is missing, so the URL never gets a double slash.
                if (!iURL.endsWith("/")) {
                    lURL.append("/");
                }
                lURL.append(sUploadDocument);

                //append the jsessionid at the end of the jsp
                lURL.append(";jsessionid=").append(URLEncoder.encode(iSessionID, sUTF8));

                String lURLStr = lURL.toString();

                //Create the poster; use chunked streaming when outside the LAN
                H_TPoster lTPoster = new H_TPoster(new URL(lURLStr));
                // Chunked streaming is turned on only outside the LAN, the only case where the
                // body carries the file's contents.
                lTPoster.setChunkedStreaming(!iSameLAN);

                // The same boundary string goes into both the Content-Type header and the form
                // writer, so the server can split the parts.
                String boundary = MultiPartFormOutputStream.createBoundary();
                String contentType = MultiPartFormOutputStream
                        .getContentType(boundary);
                conn = lTPoster.GetConnForPost(false, contentType);
                // A timeout applies only when the property for the current case is set. Example:
                // same LAN with pub.inlan.readtimeout=30000 gives a 30-second read timeout, and
                // pub.outsidelan.readtimeout is then ignored.
                if (iSameLAN && sInLanReadTimeout != -1) {
                    conn.setReadTimeout(sInLanReadTimeout);
                } else if (!iSameLAN && sOutsideLanReadTimeout != -1) {
                    conn.setReadTimeout(sOutsideLanReadTimeout);

                }
                sLogger.debug("Connecting to " + lURLStr);
                conn.connect();
                sLogger.debug("Connected to " + lURLStr);

                try {
                    MultiPartFormOutputStream lMPFOS = new MultiPartFormOutputStream(conn.getOutputStream(), boundary);
                    lMPFOS.writeField("projectname", iProjectName);
                    lMPFOS.writeField("projecttemplate", iProjectTemplate);
                    lMPFOS.writeField("folder", iProjectFolder);
                    lMPFOS.writeField("documentname", iDocumentName);
                    lMPFOS.writeField("docdescription", iDocumentDescription);
                    // sourceid and BOMCount are left out when null, while ispdfforproofing and
                    // addToBOM are always sent.
                    if (iSourceID != null) {
                        lMPFOS.writeField("sourceid", iSourceID);
                    }
                    lMPFOS.writeField("ispdfforproofing", Boolean.valueOf(iPDFForProofing));
                    lMPFOS.writeField("addToBOM", Boolean.valueOf(iAddToBOM));
                    if (iBOMCount != null) {
                        lMPFOS.writeField("BOMCount", iBOMCount);
                    }
                    if (iStartApproval) {
                        lMPFOS.writeField("startapprovalcycle", Boolean.valueOf(iStartApproval));
                    }
                    if (iApprovalDueDate != null) {
                        lMPFOS.writeField("approvalduedate", Long.toString(iApprovalDueDate.getTime()));
                    }
                    if (iDataFileUNC != null) {
                        // Checks for interruption before the file step, which can be the longest
                        // part of the upload. Thread.interrupted clears the flag, so the thrown
                        // InterruptedException carries the interruption instead.
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }

                        if (iSameLAN) {
                            lMPFOS.writeField("datafileUNC", iDataFileUNC);
                        } else {
                            // Takes the extension after the last dot for the content type.
                            // Example: "C:\jobs\label.PDF" gives "pdf", so the type is
                            // "application/pdf". With no dot, or a dot only at index 0, the
                            // extension is empty and the type is "application/".
                            int lPointPos = iDataFileUNC.lastIndexOf(".");
                            String lExt = "";
                            if (lPointPos > 0) {
                                lExt = iDataFileUNC.substring(lPointPos + 1, iDataFileUNC.length());
                            }
                            lExt = lExt.toLowerCase();

                            lMPFOS.writeFile("datafile", "application/" + lExt, new File(iDataFileUNC));
                        }
                    }
                    if (iViewFilesUNC != null) {
                        lMPFOS.writeField("viewslocation", iViewFilesUNC);
                    }

                    // The form stream is closed before the reply is read, so the request body is
                    // complete first.
                    lMPFOS.close();

                    // A second interruption check, after the upload and before waiting for the
                    // server's reply.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    // The whole reply is read into bytes so it can be parsed as XML and, if that
                    // fails, reused as plain text.
                    byte[] lBuf = lTPoster.ReadResponse(conn);

                    InputStream lInput = conn.getInputStream();
                    Document lDOM = null;
                    try {
                        sLogger.debug("Parsing response from " + lURLStr);
                        // If parsing throws SAXException, the trimmed body becomes the version id,
                        // decoded with the platform default charset. lDOM then stays null, so the
                        // error checks below are skipped.
                        lDOM = iParser.parse(new ByteArrayInputStream(lBuf));
                    } catch (SAXException sax) {
                        // The response is not XML: the plain body is taken as the docversionid
                        iDocumentVersionID = new String(lBuf).trim();
                    } finally {
                        lInput.close();
                    }
                    if (lDOM != null) {
                        // Error codes are matched as exact strings, so "1" does not match "001".
                        // Any code not listed becomes a generic WebCenterException that carries
                        // the code.
                        WCRError lError = iParser.getError(lDOM);
                        if (lError != null) {
                            if ("001".equals(lError.getCode())) {
                                throw new WCRExceptions.LoginFailedException(lError.getMessage());
                            }
                            if ("006".equals(lError.getCode())) {
                                throw new WCRExceptions.MaxOpenSessionsException(lError.getMessage());
                            }
                            if ("023".equals(lError.getCode())) {
                                throw new WCRExceptions.DocumentNotAccessibleException(lError.getMessage());
                            }
                            if ("028".equals(lError.getCode())) {
                                throw new WCRExceptions.NoPermissionToUploadDocument(lError.getMessage());
                            }
                            if ("092".equals(lError.getCode())) {
                                throw new WCRExceptions.NoPermissionToCreateFolder(lError.getMessage());
                            }
                            if ("015".equals(lError.getCode())) {
                                throw new WCRExceptions.ProjectNameEqualsTemplateName(lError.getMessage());
                            }
                            throw new WCRExceptions.WebCenterException(lError.getCode(), lError.getMessage());
                        }

                        // Only the first docversionid element's text is used. A reply with none
                        // throws an unchecked RuntimeException, which is not one of the declared
                        // exceptions.
                        NodeList lNodes = lDOM.getElementsByTagName("docversionid");
                        if (lNodes.getLength() <= 0) {
                            throw new RuntimeException("No docversionid found in response");
                        }
                        iDocumentVersionID = lNodes.item(0).getTextContent();
                    }
                } catch (IOException e) {
                    // IOException is rethrown unchanged; the outer finally still disconnects.
                    throw e;
                }
            } finally {
                // Disconnects after success and after every exception. conn is null only if the
                // failure happened before GetConnForPost returned.
                if (conn != null) conn.disconnect();
            }
        }
    }
}
