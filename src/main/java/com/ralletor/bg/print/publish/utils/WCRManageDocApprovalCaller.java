package com.ralletor.bg.print.publish.utils;

import com.dorviza.utl.http.H_TPoster;
import com.dorviza.utl.http.MultiPartFormOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/*====================================================
 * WCR: Stop the Active approval process on a document
 * 
 * This file contains the method calling WebCenter requests to stop an approval process.
 * 
 */

/**
 * Handles a call to the WCR ManageDocApproval servlet in order to stop an active approval process.
 *
 */
public class WCRManageDocApprovalCaller
{
	/* Logger */
	private static Logger sLogger = Logger.getLogger(WCRUploadDocumentCaller.class);

	/* WCR JSP pages used in this file */
	private static String sJSP = "ManageDocApproval.jsp";

	/* Encodings */
	private static String sUTF8 = "UTF-8";
	
	/**
	 * The URL of the WCR server instance
	 */
	private final String iURL;

	/**
	 * The document version identifier of the document whose approval is stopped.
	 */
	private final String iDocVersionID;

	/**
	 * The session identifier to log into the WCR server.
	 */
	private final String iSessionID;

	/**
	 * The parser use to read response from WCR.
	 */
	private final WCRResponseParser iParser;
	
	/**
	 * Lock object to protect access to the methods of this object.
	 */
	private final Object iLock = new Object();

	/**
	 * An optional configurator to set on connections.
	 */
	private H_TPoster.TConnectionConfigurator iConnectionConfigurator;

	/**
	 * Constructs a new object with the given parameters.
	 * 
	 * @param pURL The URL of the WCR server.
	 * @param pDocVersionID The document version identifier whose approval is stopped.
	 * @param pSessionID The session identifier to log into the WCR server instance.
	 * @param pParser The parser that will be used on returned results to raise exceptions on errors.
	 */
	public WCRManageDocApprovalCaller(String pURL, String pDocVersionID, String pSessionID, WCRResponseParser pParser)
	{
		iURL = pURL;
		iParser = pParser;
		iDocVersionID = pDocVersionID;
		iSessionID = pSessionID;
		iConnectionConfigurator = null;
	}
	
	/**
	 * @return The URL of the WCR server instance.
	 */
	public String getURL()
	{
		return iURL;
	}
	
	/**
	 * @return The document version identifier.
	 */
	public String getDocVersionID()
	{
		return iDocVersionID;
	}
	
	/**
	 * @return The session identifier to log into the WCR server.
	 */
	public String getSessionID()
	{
		return iSessionID;
	}
	
	/**
	 * Sets an optional configurator to configure HTTP(s) connections before using them and make them suitable for the current WCR server.
	 * @param pConnectionConfigurator The connection configurator to configure connections with.
	 */
	public void setConnectionConfigurator(H_TPoster.TConnectionConfigurator pConnectionConfigurator)
	{
		iConnectionConfigurator = pConnectionConfigurator;
	}
	
	/**
	 * Calls the WCR to stop the approval process of the document version.
	 * 
	 * @throws IOException if any error occurs while communicating with WCR or parsing the response.
	 * @throws WCRExceptions.WebCenterException if WCR returns any other error. 
	 * @throws WCRExceptions.LoginFailedException if WCR returns an error while trying to login.
	 * @throws WCRExceptions.MaxOpenSessionsException if WCR returns an error indicating that the limit of open session is exceeded with this login.
	 * @throws WCRExceptions.InsufficientPrivileges if WCR returns that the account used for login does not has enough permissions.
	 * @throws WCRExceptions.DocumentNotFound if WCR returns that the document version can't be found.
	 */
	public void call() throws IOException, WCRExceptions.WebCenterException, WCRExceptions.LoginFailedException, WCRExceptions.MaxOpenSessionsException, WCRExceptions.InsufficientPrivileges, WCRExceptions.DocumentNotFound
	{
		synchronized(iLock)
		{
			HttpURLConnection lConnection = null;
			try
			{
				// Build the URL
				StringBuffer lSB = new StringBuffer(80);
				lSB.append(iURL);
				if (!iURL.endsWith("/"))
					lSB.append("/");
				lSB.append(sJSP);
				lSB.append(";jsessionid=");
				lSB.append(URLEncoder.encode(iSessionID, sUTF8));
				String lURL = lSB.toString();

				H_TPoster lPoster = new H_TPoster(new URL(lURL));
				lPoster.setConnectionConfigurator(iConnectionConfigurator);

				String lBoundary = MultiPartFormOutputStream.createBoundary();
				lConnection = lPoster.GetConnForPost(false, MultiPartFormOutputStream.getContentType(lBoundary));

				sLogger.debug("Connecting to " + lURL);
				lConnection.connect();
				sLogger.debug("Connected to " + lURL);

				MultiPartFormOutputStream lOut = new MultiPartFormOutputStream(lConnection.getOutputStream(), lBoundary);
				lOut.writeField("docversionid", iDocVersionID);
				lOut.writeField("action", "stop");

				lOut.close();

				// Read the response
				InputStream lIS = lConnection.getInputStream();
				Document lDocument = null;
				try
				{
					sLogger.debug("Parsing response from " + lURL);
					lDocument = iParser.parse(lIS);
				}
				catch (SAXException e)
				{
					throw new RuntimeException(e);
				}
				finally
				{
					lIS.close();
				}
				
				// Examine response
				WCRError lError = iParser.getError(lDocument);
				if (lError != null)
				{
					if ("001".equals(lError.getCode()))
						throw new WCRExceptions.LoginFailedException(lError.getMessage());
					if ("006".equals(lError.getCode()))
						throw new WCRExceptions.MaxOpenSessionsException(lError.getMessage());
					if ("005".equals(lError.getCode()))
						throw new WCRExceptions.InsufficientPrivileges(lError.getMessage());
					if ("021".equals(lError.getCode()))
						throw new WCRExceptions.DocumentNotFound(lError.getMessage());

					throw new WCRExceptions.WebCenterException(lError.getCode(), lError.getMessage());
				}
			}
			finally
			{
				if (lConnection != null)
					lConnection.disconnect();
			}
		}
	}
}
