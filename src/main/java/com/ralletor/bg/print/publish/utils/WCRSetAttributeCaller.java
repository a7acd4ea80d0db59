package com.ralletor.bg.print.publish.utils;

import com.ralletor.bg.print.publish.utils.WCRExceptions.AttributeNotFound;
import com.ralletor.bg.print.publish.utils.WCRExceptions.DocumentNotFound;
import com.ralletor.bg.print.publish.utils.WCRExceptions.InsufficientPrivileges;
import com.ralletor.bg.print.publish.utils.WCRExceptions.LoginFailedException;
import com.ralletor.bg.print.publish.utils.WCRExceptions.MaxOpenSessionsException;
import com.ralletor.bg.print.publish.utils.WCRExceptions.ProjectNotFound;
import com.ralletor.bg.print.publish.utils.WCRExceptions.WebCenterException;
import com.dorviza.utl.http.H_TPoster;
import com.dorviza.utl.http.H_TPoster.TConnectionConfigurator;
import com.dorviza.utl.http.MultiPartFormOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Calls the JSP page to set and attribute in WebCenter
 */
public class WCRSetAttributeCaller
{
	//#################################### Fields ########################################################################
	/** logger instance */
	private static Logger sLogger =  Logger.getLogger(WCRSetAttributeCaller.class);
	/** The name (only) of the JSP page */
	private static String sJSP = "SetAttribute.jsp";
	/** UTF-8 encoding */
	private static String sUTF8 = "UTF-8";

	/** The base URL of the WebCenter Cloud Services Portal API Screens */
	private final String iURL;
	/** The attributes to set */
	private final Map<String, Object> iAttributes;
	/** Response parser */
	private final WCRResponseParser iParser;

	/** The document name (if any) */
	private String iDocumentName = null;
	/** The project name (if any) */
	private String iProjectName = null;
	/** The WebCenter document version ID (if any) */
	private String iDocumentVersionID = null;
	/** The WebCenter session ID */
	private String iSessionID;
	/**
	 * Always true, since no setter exists, so every request sends ignoreifnotexist=true.
	 */
	private boolean iIgnoreIfNotExist = true;
	/** The list of attribute IDs that have been updated */
	private Set<String> iUpdatedAttributeIDs = null;
	/** Lock to make sure only one subthread is active at a time */
	private final Object iLock = new Object();
	private TConnectionConfigurator iConnectionConfigurator = null;

	//#################################### Constructors ##################################################################
	/**
	 * Constructor
	 * @param aURL The base URL of the WebCenter Cloud Services Portal API Screens
	 * @param aAttributes The attributes to set
	 */
	public WCRSetAttributeCaller(String aURL, Map<String, Object> aAttributes,WCRResponseParser aParser)
	{
		iURL = aURL;
		iAttributes = aAttributes;
		iParser = aParser;
	}

	//#################################### Public Methods ################################################################
	/**
	 * The list of attribute IDs that have been updated
	 * Valid after {@link #call()}
	 * @return attribute IDs
	 */
	public Set<String> getUpdatedAttributeIDs()
	{
		// Stays null until a call() completes without an exception.
		return iUpdatedAttributeIDs;
	}

	public String getProjectName()
	{
		return iProjectName;
	}
	public void setProjectName(String aProjectName)
	{
		iProjectName = aProjectName;
	}
	public String getDocumentName()
	{
		return iDocumentName;
	}
	public void setDocumentName(String aDocumentName)
	{
		iDocumentName = aDocumentName;
	}
	public String getSessionID()
	{
		return iSessionID;
	}
	public void setSessionID(String aSessionID)
	{
		iSessionID = aSessionID;
	}
	public String getDocumentVersionID()
	{
		return iDocumentVersionID;
	}
	public void setDocumentVersionID(String aDocumentVersionID)
	{
		iDocumentVersionID = aDocumentVersionID;
	}

	public void setConnectionConfigurator(TConnectionConfigurator aConnConfigurator)
	{
		iConnectionConfigurator = aConnConfigurator;
	}
	/**
	 * Method to call the JSP page
	 * @throws IOException Problem with network connection (or other IO problems)
	 * @throws WebCenterException Some problem raised from WebCenter
	 */
	public void call() throws IOException, WebCenterException,LoginFailedException,MaxOpenSessionsException,InsufficientPrivileges,ProjectNotFound,DocumentNotFound,AttributeNotFound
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
				url.append(sJSP);
				url.append(";jsessionid=");
				// The session ID must be set before call(): URLEncoder.encode throws
				// NullPointerException on null.
				url.append(URLEncoder.encode(iSessionID, sUTF8));
				H_TPoster poster = new H_TPoster(new URL(url.toString()));

				poster.setConnectionConfigurator(iConnectionConfigurator);

				String boundary = MultiPartFormOutputStream.createBoundary();

				conn = poster.GetConnForPost(false, MultiPartFormOutputStream.getContentType(boundary));

				sLogger.debug("Connecting to "+url.toString());
				// The multipart content type with this boundary is fixed before connecting, so the
				// same boundary must be used to write the body.
				conn.connect();
				sLogger.debug("Connected to "+url.toString());

				MultiPartFormOutputStream out = new MultiPartFormOutputStream(conn.getOutputStream(), boundary);
				if (iProjectName != null)
				{
					out.writeField("projectname", iProjectName);
				}
				if (iDocumentName != null)
				{
					out.writeField("documentname", iDocumentName);
				}
				if (iDocumentVersionID != null)
				{
					out.writeField("docversionid", iDocumentVersionID);
				}
				out.writeField("ignoreifnotexist", iIgnoreIfNotExist);

				// Each attribute is written as an attributename field followed at once by its
				// newvalue field, so names and values stay paired by position. The order follows
				// the map's iteration order.
				for(Map.Entry<String,Object> entry: iAttributes.entrySet())
				{
					out.writeField("attributename", entry.getKey());
					out.writeField("newvalue", entry.getValue());
				}
				// The request body must be complete before the response is read below.
				out.close();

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
					// Error codes map to specific exceptions: 001 login, 006 session limit, 005
					// privileges, 011 project, 021 document, 041 attribute. Any other code becomes
					// WebCenterException.
					if ("001".equals(error.getCode()))
					{
						throw new LoginFailedException(error.getMessage());
					}
					else if ("006".equals(error.getCode()))
					{
						throw new MaxOpenSessionsException(error.getMessage());
					}
					else if ("005".equals(error.getCode()))
					{
						throw new InsufficientPrivileges(error.getMessage());
					}
					else if ("011".equals(error.getCode()))
					{
						throw new ProjectNotFound(error.getMessage());
					}
					else if ("021".equals(error.getCode()))
					{
						throw new DocumentNotFound(error.getMessage());
					}
					else if ("041".equals(error.getCode()))
					{
						throw new AttributeNotFound(error.getMessage());
					}
					else
					{
						throw new WebCenterException(error.getCode(), error.getMessage());
					}
				}
				//get the response xml
				NodeList nl = doc.getElementsByTagName("result");
				if (nl.getLength()>0)
				{
					Element result = (Element)nl.item(0);
					NodeList nl1 = result.getElementsByTagName("attributeID");

					// A HashSet keeps only one copy of any attribute ID returned more than once.
					iUpdatedAttributeIDs = new HashSet<>(nl1.getLength());

					for (int i=0; i<nl1.getLength(); i++)
					{
						Node node = nl1.item(i);
						iUpdatedAttributeIDs.add(node.getTextContent());
					}
				}
				else
				{
					iUpdatedAttributeIDs = new HashSet<>(1);
					// By the DOM standard, getTextContent on a Document node returns null, so in
					// this branch the set holds a single null entry.
					iUpdatedAttributeIDs.add(doc.getTextContent());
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
