/*
 * Sends one multipart POST to the UploadDocument.jsp page under a fixed base URL and turns the
 * reply into a document version ID or a typed exception. The constructor fixes the base URL, data
 * file path, views location, LAN mode and response parser, and setters fill the project, document,
 * BOM, approval and session values that call() sends. On the same LAN only the data file path is
 * sent; otherwise the file bytes themselves are streamed in the body. call() holds a private lock
 * for the whole exchange, but setters and getters write and read fields without it.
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
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Call UploadDocument.jsp
 * This class uses the session ID to upload the document to WebCenter.
 * Suppose that the method call(..) is called serially from different thread (no interleaving between two threads). 
 * 
 * @Thread-safe the method call(..) is synchronized: 1 thread only at the time.
 * 
 */

public class WCRUploadDocumentCaller
{
	private static Logger sLogger = LoggerFactory.getLogger(WCRUploadDocumentCaller.class);
    
    private static String sUploadDocument = "UploadDocument.jsp";
    private static String sUTF8 = "UTF-8";
    
    /**
     * Read timeout for same-LAN calls, read once at class load from the system property
     * pub.inlan.readtimeout; -1 (property absent or not an integer) means the connection's own
     * timeout is left as it is.
     */
    private static int sInLanReadTimeout = Integer.getInteger("pub.inlan.readtimeout", -1);
    /**
     * Same rule as the in-LAN timeout, used when iSameLAN is false.
     */
    private static int sOutsideLanReadTimeout = Integer.getInteger("pub.outsidelan.readtimeout", -1);

    //fixed
    private final String iURL;
    
    //ReadAt method execution
    private String iSessionID;
    private String iProjectName;
    private String iProjectFolder;
    private String iProjectTemplate;
    private String iDocumentName;
    private String iDocumentDescription;
    
    //Input
    private final String iDataFileUNC;
    private final String iViewFilesUNC;
    
    /**
     * Picks three things in call(): whether the data file is sent as a path or as bytes, whether
     * chunked streaming is set, and which read timeout applies.
     */
    private final boolean iSameLAN;
    
    private final WCRResponseParser iParser;
    
    
    /**
     * Private monitor, so only call() can hold it; two threads sharing one instance run their
     * uploads one after the other.
     */
    private final Object iLock = new Object();
    
    /**
     * Optional form values: sourceid and BOMCount are sent only when non-null.
     */
    private String iSourceID = null; 
    private Number iBOMCount = null;
    private boolean iAddToBOM = false;
    private boolean iPDFForProofing = false;
    
    //Output
    private String iDocumentVersionID;
    
    //approval stuff
    private boolean iStartApproval;
    /**
     * Sent as milliseconds since the epoch, and only when non-null.
     */
    private Date iApprovalDueDate = null;
    
    /**
     * documentPath and viewsFile may be null; call() then leaves out the data file and the
     * viewslocation field.
     */
    public WCRUploadDocumentCaller(String url, String documentPath, String viewsFile, boolean sameLAN, WCRResponseParser parser)
    {
        iURL = url;
        iDataFileUNC = documentPath;
        iViewFilesUNC = viewsFile;
        iSameLAN = sameLAN;
        iParser = parser;
        iStartApproval = false;
    }
 
    public void setSessionID(String sessionID)
    {
        iSessionID = sessionID;
    }
    
    public String getDocumentName()
	{
		return iDocumentName;
	}

	public void setDocumentName(String iDocumentName)
	{
		this.iDocumentName = iDocumentName;
	}

	public String getDocumentDescription()
	{
		return iDocumentDescription;
	}

	public void setDocumentDescription(String iDocumentDescription)
	{
		this.iDocumentDescription = iDocumentDescription;
	}

	public String getDataFileUNC()
	{
		return iDataFileUNC;
	}
    
	public void setProjectName(String iProjectName)
	{
		this.iProjectName = iProjectName;
	}

	public void setProjectFolder(String iProjectFolder)
	{
		this.iProjectFolder = iProjectFolder;
	}
    
    public void setProjectTemplate(String template)
    {
        iProjectTemplate = template;
    }
    
    public Number getBOMCount() {
		return iBOMCount;
	}

	public void setBOMCount(Number iBOMCount) {
		this.iBOMCount = iBOMCount;
	}

	public boolean isAddToBOM() {
		return iAddToBOM;
	}

	public void setAddToBOM(boolean iAddToBOM) {
		this.iAddToBOM = iAddToBOM;
	}

	public String getSourceID() {
		return iSourceID;
	}

	public void setSourceID(String iSourceID) {
		this.iSourceID = iSourceID;
	}

	
	
	public boolean isPDFForProofing() {
		return iPDFForProofing;
	}

	public void setPDFForProofing(boolean iPDFForProofing) {
		this.iPDFForProofing = iPDFForProofing;
	}

	public String getURL()
    {
        return iURL;
    }
    
    public String getSessionID()
    {
        return iSessionID;
    }

    public String getProjectName()
    {
        return iProjectName;
    }
    
    public String getProjectFolder()
    {
        return iProjectFolder;
    }
    
    public String getProjectTemplate()
    {
        return iProjectTemplate;
    }
    
    /**
     * Null until a call succeeds; a later failing call does not clear it, so it can still hold the
     * result of an earlier upload.
     */
    public String getDocumentVersionID()
    {
        return iDocumentVersionID;
    }
    
	public boolean isStartApproval() {
		return iStartApproval;
	}

	public void setStartApproval(boolean iStartApproval) {
		this.iStartApproval = iStartApproval;
	}

	 public Date getApprovalDueDate()
	 {
	        return iApprovalDueDate;
	 }

	public void setApprovalDueDate(Date iApprovalDueDate) {
		this.iApprovalDueDate = iApprovalDueDate;
	}

    /** Protects you from the simultaneous call of more than 1 thread 
     * It checks for the interruption of the current thread before sending the data file
     * and before reading the response. 
     * 
     * Use *H_TPoster* for POST
     *
     * @throws IOException
     * @throws InterruptedException
     * @throws WCRExceptions.MaxOpenSessionsException 
     * @throws WCRExceptions.LoginFailedException 
     * @throws WCRExceptions.ProjectNameEqualsTemplateName 
     * @throws WCRExceptions.CannoteCreateProject 
     * @throws WCRExceptions.NoPermissionToCreateFolder 
     * @throws WCRExceptions.NoPermissionToUploadDocument 
     * */
    public void call() throws IOException, InterruptedException, SAXException, WCRExceptions.LoginFailedException, WCRExceptions.MaxOpenSessionsException, WCRExceptions.WebCenterException, WCRExceptions.DocumentNotAccessibleException, WCRExceptions.NoPermissionToUploadDocument, WCRExceptions.NoPermissionToCreateFolder, WCRExceptions.ProjectNameEqualsTemplateName, WCRExceptions.CannoteCreateProject
    {
        // The lock spans URL building, sending, parsing and the disconnect in finally, so no two
        // uploads on this instance overlap.
        synchronized (iLock)
        {
            HttpURLConnection myConn = null;
            try
            {
                StringBuilder sBuilder = new StringBuilder(80);
                sBuilder.append(iURL);
                if(!iURL.endsWith("/"))
                    sBuilder.append("/");
                
                sBuilder.append(sUploadDocument);
                sBuilder.append(";jsessionid=");
                // The session ID must be set before call(); it goes through URLEncoder.encode,
                // which rejects null.
                sBuilder.append(URLEncoder.encode(iSessionID, sUTF8));
                
                String url = sBuilder.toString();
                H_TPoster H_poster = new H_TPoster(new URL(url));
                // Chunked streaming is turned on only outside the LAN, the one case in which file
                // bytes go into the body.
                H_poster.setChunkedStreaming(!iSameLAN);

                // The same boundary must appear in the Content-Type header and in the body stream,
                // or the server cannot split the parts.
                String boundary = MultiPartFormOutputStream.createBoundary();
                myConn = H_poster.GetConnForPost(false, MultiPartFormOutputStream.getContentType(boundary));
                // -1 means no timeout was configured for this LAN mode, so setReadTimeout is
                // skipped.
                if(iSameLAN && sInLanReadTimeout != -1)
                    myConn.setReadTimeout(sInLanReadTimeout);
                else if(!iSameLAN && sOutsideLanReadTimeout != -1)
                    myConn.setReadTimeout(sOutsideLanReadTimeout);


                sLogger.debug("Connecting to {}", url);
                // The connection is opened before its output stream is taken for the form body.
                myConn.connect();
                sLogger.debug("Connected to {}", url);
                
                MultiPartFormOutputStream out = new MultiPartFormOutputStream(myConn.getOutputStream(), boundary);

                // These five fields are written on every call, whatever values the setters left.
                out.writeField("projectname", iProjectName);
                out.writeField("projecttemplate", iProjectTemplate);
                out.writeField("folder", iProjectFolder);
                out.writeField("documentname", iDocumentName);
                out.writeField("docdescription", iDocumentDescription);
				if (iSourceID != null) {
					out.writeField("sourceid", iSourceID);
				}
				// Both flags are always sent, so the server receives an explicit false.
				out.writeField("ispdfforproofing", iPDFForProofing);
				out.writeField("addToBOM", iAddToBOM);
				if (iBOMCount != null) {
					out.writeField("BOMCount", iBOMCount);
				}
                
                // The approval flag is sent only when true; false is expressed by leaving the
                // field out.
                if(iStartApproval)
                    out.writeField("startapprovalcycle", iStartApproval);
                if(iApprovalDueDate != null)
                    out.writeField("approvalduedate", Long.toString(iApprovalDueDate.getTime()));

                if(iDataFileUNC != null) {
                    // Thread.interrupted() also clears the flag; checked here before the file
                    // work, which may be long.
                    if(Thread.interrupted())
                        throw new InterruptedException();
                    
                    // On the same LAN the server reads the file itself; otherwise it is uploaded
                    if(iSameLAN) {
                        out.writeField("datafileUNC", iDataFileUNC);
                    }
                    else {
                        // The MIME type comes from the text after the last dot, e.g.
                        // "\\srv\jobs\a.PDF" gives "application/pdf"; with no dot, or a dot at
                        // index 0, it is just "application/".
                        int posDot = iDataFileUNC.lastIndexOf(".");
                        String suff = "";
                        if(posDot > 0)
                            suff = iDataFileUNC.substring(posDot + 1, iDataFileUNC.length());
    
                        out.writeFile("datafile", "application/" + suff.toLowerCase(), new File(iDataFileUNC));
                    }
                }
                
                if(iViewFilesUNC != null)
                    out.writeField("viewslocation", iViewFilesUNC);
                
                // The body must be complete before the response is read.
                out.close();
                
                //if interrupted...
                if(Thread.interrupted())
                    throw new InterruptedException();
                
                // The response body is held in memory so it can be parsed, read as text, or logged
                // on failure.
                byte[] result = H_poster.ReadResponse(myConn);

                String responseType = myConn.getContentType();
                Document resDOM = null;
                // Matched by prefix, so "text/xml; charset=UTF-8" also takes this branch; a
                // missing content type falls through to the IOException.
                if(responseType != null && responseType.startsWith("text/xml"))
                {
                	// Parsing reads the buffered result bytes, not iStream; the stream is opened
                	// only inside try-with-resources so it is closed on exit.
                	try (InputStream iStream = myConn.getInputStream()) 
                	{
	                	sLogger.debug("Parsing response from {}", url);
	                	resDOM = iParser.parse(new ByteArrayInputStream(result));
                	}
	                catch(IOException | SAXException e) 
                	{
	                	// The raw reply is logged as UTF-8 before the original exception is
	                	// rethrown unchanged.
	                	sLogger.error("Failed to parse response as XML:{}", new String(result, StandardCharsets.UTF_8));
	                	throw e;
                	}
                }
                else if(responseType != null && responseType.startsWith("text/plain"))
                {
                	// A plain-text reply is the version ID itself, decoded with the platform
                	// default charset; resDOM stays null, so the error checks below are skipped.
                	iDocumentVersionID = new String(result).trim();
                }
                else
                {
                	if(sLogger.isErrorEnabled())
                		sLogger.error(new String(result, StandardCharsets.UTF_8));
                	// Any other content type is an error; the body is logged first so its content
                	// is not lost.
                	throw new IOException("Received unsupported response from WebCenter:" + responseType);
                }

                if(resDOM != null)
                {
                	// Known server codes map to specific exceptions; any other code becomes a
                	// generic WebCenterException that keeps the code and message.
                	WCRError error = iParser.getError(resDOM);
                	if (error != null)
                	{	
                		if("001".equals(error.getCode()))
                			throw new WCRExceptions.LoginFailedException(error.getMessage());
                		if("006".equals(error.getCode()))
                			throw new WCRExceptions.MaxOpenSessionsException(error.getMessage());
                		else if ("013".equals(error.getCode()))
                			throw new WCRExceptions.CannoteCreateProject(error.getMessage());
                		else if("023".equals(error.getCode()))
                			throw new WCRExceptions.DocumentNotAccessibleException(error.getMessage());
                		else if("028".equals(error.getCode()))
                			throw new WCRExceptions.NoPermissionToUploadDocument(error.getMessage());
                		else if("092".equals(error.getCode()))
                			throw new WCRExceptions.NoPermissionToCreateFolder(error.getMessage());
                		else if("015".equals(error.getCode()))
                			throw new WCRExceptions.ProjectNameEqualsTemplateName(error.getMessage());
                		else
                			throw new WCRExceptions.WebCenterException(error.getCode(), error.getMessage());
                	}
	
					// Only the first docversionid element is used; if there is none an unchecked
					// RuntimeException is thrown, which is not in the throws clause.
					NodeList nodes = resDOM.getElementsByTagName("docversionid");
					if (nodes.getLength() > 0) {
						iDocumentVersionID = nodes.item(0).getTextContent();
				    }
				    else
				    {
				    	throw new RuntimeException("No docversionid found in response");
				    } 
                }

            }
            finally
            {
                // Runs on success and on every exception; myConn is still null if the failure came
                // before GetConnForPost returned.
                if(myConn != null)
                    myConn.disconnect();
            }
        }
    }
}
