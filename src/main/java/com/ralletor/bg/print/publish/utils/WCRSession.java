package com.ralletor.bg.print.publish.utils;

import com.ralletor.bg.print.publish.utils.WCRExceptions.LoginFailedException;
import com.ralletor.bg.print.publish.utils.WCRExceptions.MaxOpenSessionsException;
import com.ralletor.bg.print.publish.utils.WCRExceptions.WebCenterException;
import com.dorviza.utl.http.H_TPoster;
import com.dorviza.utl.http.H_TPoster.TConnectionConfigurator;
import com.dorviza.utl.mime.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Representation of an active session in WebCenter
 */
public class WCRSession
{
	//#################################### Fields ########################################################################
	/** The name of the JSP page to open a session in WebCenter */
	private static final String sOpenSession = "OpenSession.jsp";

	/** The name of the JSP page to close a session in WebCenter */
	private static final String sCloseSession = "CloseSession.jsp";

	/** The UTF-8 charset */
	private static final String sUTF8 = "UTF-8";

	/** Logger instance */
	private static final Logger sLogger = Logger.getLogger(WCRSession.class);


	/** The base URL of the WebCenter Cloud Services Portal API Screens */
	private final String iURL;
	/** Username for the session */
	private final String iUserName;

	/** Password for the session */
	private final String iPassword;
	/** Response parser */
	private final WCRResponseParser iParser;
	/** The session ID for this session */
	private String iSessionID;
	/** The User ID with which this session was created. */
	private String iUserID;
	/** The Login ID with which this session was created. */
	private String iLoginID;
	/** Lock to make sure only one subthread is active at a time */
	private final Object iLock = new Object();

	private TConnectionConfigurator iConnectionConfigurator = null;

	//#################################### Constructors ##################################################################
	public WCRSession(String aURL, String aUserName, String aPassword, WCRResponseParser aParser)
	{
		iURL = aURL;
		iUserName = aUserName;
		iPassword = aPassword;
		iParser = aParser;
	}

	//#################################### Public Methods ############# ####################################################
	/** The session ID for this session */
	public String getSessionID()
	{
		return iSessionID;
	}

	/** The User ID with which this session was created. */
	public String getUserID()
	{
		return iUserID;
	}

	/** The Login ID with which this session was created. */
	public String getLoginID()
	{
		return iLoginID;
	}

	public String getURL()
	{
		return iURL;
	}

	public String getUserName()
	{
		return iUserName;
	}

	public String getPassword()
	{
		return iPassword;
	}

	public void setConnectionConfigurator(TConnectionConfigurator aConnConfigurator)
	{
		iConnectionConfigurator = aConnConfigurator;
	}

	public WCRResponseParser getParser()
	{
		return iParser;
	}

	/**
	 * Opens the session
	 * @throws IOException Problem with network connection (or creating request)
	 * @throws LoginFailedException Problem with login (credentials)
	 * @throws MaxOpenSessionsException Too many open sessions
	 * @throws WebCenterException Some problem raised from WebCenter
	 */

	public void open() throws IOException, LoginFailedException, MaxOpenSessionsException, WebCenterException
	{
		// The same lock guards open() and close(), so one instance never runs both at once.
		synchronized(iLock)
		{
			Document doc;
			HttpURLConnection conn = null;
			try
			{
				String url = iURL;
				if (!url.endsWith("/"))
				{
					url += "/";
				}
				url += sOpenSession;
				sLogger.debug("Connecting to "+url);
				H_TPoster poster = new H_TPoster(new URL(url));

				poster.setConnectionConfigurator(iConnectionConfigurator);

				conn = poster.GetConnForPost(true, null);

				sLogger.debug("Connected to "+url);

				StringBuffer out = new StringBuffer(80);
				// The password is sent as Base64 of its UTF-8 bytes, then URL-encoded, because
				// Base64 output can contain '+', '/' and '=', which have meaning in a form body.
				String encryptedPW =  Base64.encodeBytes(iPassword.getBytes(sUTF8));
				out.append(URLEncoder.encode("username", sUTF8)).append("=").append(URLEncoder.encode(iUserName,sUTF8));
				out.append("&");
				out.append(URLEncoder.encode("password", sUTF8)).append("=").append(URLEncoder.encode(encryptedPW, sUTF8));

				OutputStream responseOut = conn.getOutputStream();
				responseOut.write(out.toString().getBytes(sUTF8));
				responseOut.flush();
				InputStream is = conn.getInputStream();
				try
				{
					sLogger.debug("Parsing response from "+url);
					doc = iParser.parse(is);
				}
				catch (SAXException e)
				{
					// Malformed XML surfaces as an unchecked exception, not as a declared
					// WebCenter exception.
					throw new RuntimeException(e);
				}
				finally
				{
					is.close();
				}
				WCRError error = iParser.getError(doc);
				if (error != null)
				{
					// Error code "001" maps to LoginFailedException and "006" to
					// MaxOpenSessionsException; any other code becomes a generic
					// WebCenterException.
					if ("001".equals(error.getCode()))
					{
						throw new LoginFailedException(error.getMessage());
					}
					else if ("006".equals(error.getCode()))
					{
						throw new MaxOpenSessionsException(error.getMessage());
					}
					else
					{
						throw new WebCenterException(error.getCode(), error.getMessage());
					}
				}
				//get the response xml
				NodeList sessionNodeList = doc.getElementsByTagName("session");
				// A missing session element fails the open. A missing child element leaves its
				// field unchanged, so a value from an earlier open can remain.
				if (sessionNodeList.getLength()>0)
				{
					Element sessionElement = (Element)sessionNodeList.item(0);

					NodeList sessionIDNodeList = sessionElement.getElementsByTagName("sessionID");
					if (sessionIDNodeList.getLength()>0)
					{
						iSessionID = sessionIDNodeList.item(0).getTextContent();
					}

					NodeList loginIDNodeList = sessionElement.getElementsByTagName("logged_in_loginID");
					if (loginIDNodeList.getLength()>0)
					{
						iLoginID = loginIDNodeList.item(0).getTextContent();
					}

					NodeList userIDNodeList = sessionElement.getElementsByTagName("logged_in_userID");
					if (userIDNodeList.getLength()>0)
					{
						iUserID = userIDNodeList.item(0).getTextContent();
					}
				}
				else
				{
					throw new RuntimeException("No SessionID found");
				}
			}
			finally
			{
				if (conn != null)
				{
					// Runs on success and on every exception path, so each attempt releases its
					// connection.
					conn.disconnect();
				}
			}
		}
	}
	/**
	 * Closes the session
	 * @throws WebCenterException Some problem raised from WebCenter
	 */
	public void close() throws IOException, WebCenterException
	{
		synchronized(iLock)
		{
			HttpURLConnection conn = null;

			try
			{
				StringBuffer url = new StringBuffer(80);
				url.append( iURL);
				if (!iURL.endsWith("/"))
				{
					url.append( "/");
				}
				url.append(sCloseSession);
				url.append(";jsessionid=");
				// Requires a successful open(): if the session ID is still null, URLEncoder.encode
				// throws NullPointerException before any request is made.
				url.append(URLEncoder.encode(iSessionID, sUTF8));

				sLogger.debug("Connecting to "+url.toString());
				H_TPoster poster = new H_TPoster(new URL(url.toString()));

				poster.setConnectionConfigurator(iConnectionConfigurator);

				conn = poster.GetConnForGet(true);

				sLogger.debug("Connected to "+url.toString());

				InputStream is = conn.getInputStream();
				Document doc;
				try
				{
					sLogger.debug("Parsing response from "+url.toString());
					doc = iParser.parse(is);
				}
				catch (SAXException e)
				{
					throw new RuntimeException(e);
				}
				finally
				{
					is.close();
				}

				WCRError error = iParser.getError(doc);
				if (error != null)
				{
					throw new WebCenterException(error.getCode(), error.getMessage());
				}
				// Close tag return --> <session_closed>
				NodeList sessionClosed = doc.getElementsByTagName("session_closed");
				// Session fields are cleared only when the response contains session_closed;
				// otherwise they keep their values.
				if (sessionClosed.getLength()>0)
				{
					iSessionID = null;
					iUserID = null;
					iLoginID = null;
				}
			}
			finally
			{
				if (conn != null)
				{
					conn.disconnect();
				}
			}
		}
	}
}
