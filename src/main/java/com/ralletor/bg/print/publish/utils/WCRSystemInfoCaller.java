package com.ralletor.bg.print.publish.utils;

import com.dorviza.utl.http.H_TPoster;
import com.dorviza.utl.http.H_TPoster.TConnectionConfigurator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Calls the WebCenter SystemAdminServlet to retrieve the WebCenter version
 */
public class WCRSystemInfoCaller
{
	//#################################### Fields ########################################################################

	private static String sWebCenterVersionTagName = "WebCenterVersion";

	/** The name (only) of the servlet */
	private static String sSystemAdminServlet = "SystemAdminServlet";

	private static final Logger sLogger = Logger.getLogger(WCRSystemInfoCaller.class);


	/** The base URL of the WebCenter Cloud Services Portal API Screens */
	private final String iURL;

	/**
	 * This flag becomes true after the first call() even if it failed. In that case
	 * getVersionInfo() returns null instead of throwing.
	 */
	private boolean iCalled = false;
	private VersionInfo iVersionInfo;
	private TConnectionConfigurator iConnectionConfigurator;
	/** Lock to make sure only one subthread is active at a time */
	private final Object iLock = new Object();

	//#################################### Constructors ##################################################################
	/**
	 * Constructor
	 * @param aURL The base URL of the WebCenter Cloud Services Portal API Screens
	 */
	public WCRSystemInfoCaller(String aURL)
	{
		iURL = aURL;
		iVersionInfo = null;
		iConnectionConfigurator = null;
	}

	//#################################### Public Methods ################################################################
	/**
	 * Indicates if this {@link WCRSystemInfoCaller} has already been called
	 * @return Boolean value when the call has been made
	 */
	public boolean isCalled()
	{
		return iCalled;
	}
	/**
	 * The base URL of the WebCenter Cloud Services Portal API Screens
	 * @return URL
	 */
	public String getURL()
	{
		return iURL;
	}

	public void setConnectionConfigurator(TConnectionConfigurator aConnConfigurator)
	{
		iConnectionConfigurator = aConnConfigurator;
	}
	/**
	 * Method to call the WebCenter servlet
	 * @throws IOException Problem with network connection (or other IO problems)
	 * @throws SAXException Problem with the XML from WebCenter
	 * @throws ParserConfigurationException Problem configuring the XML parser
	 */
	public void call() throws IOException, ParserConfigurationException, SAXException
	{
		synchronized(iLock)
		{
			HttpURLConnection conn = null;
			try
			{
				String url = iURL;
				if (!url.endsWith("/"))
				{
					url += "/";
				}
				url += sSystemAdminServlet;
				sLogger.debug("Connecting to "+url);
				H_TPoster poster = new H_TPoster(new URL(url));

				poster.setConnectionConfigurator(iConnectionConfigurator);

				conn = poster.GetConnForGet(true);

				sLogger.debug("Connected to "+url);
				InputStream is = conn.getInputStream();
				Document doc;
				try
				{
					sLogger.debug("Parsing response from "+url);
					InputSource source = new InputSource(is);
					// A new factory is built on each call, separate from the thread-local builder
					// used by WCRResponseParser.
					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
					// Do not resolve external entities or DTDs from the server response
					documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					documentBuilderFactory.setExpandEntityReferences(false);
					doc = documentBuilderFactory.newDocumentBuilder().parse(source);
				}
				finally
				{
					is.close();
					conn.disconnect();
					// Setting conn to null stops the outer finally from disconnecting a second
					// time.
					conn = null;
				}
				String version;
				//get the response xml
				NodeList nl = doc.getElementsByTagName(sWebCenterVersionTagName);
				if (nl.getLength() == 0)
				{
					// A response without a WebCenterVersion element is treated as version "6.1".
					version = "6.1";
				}
				else
				{
					version = nl.item(0).getTextContent();
				}

				if (version != null)
				{
					version = version.trim();
				}

				// Skips leading non-digits, then reads up to three dot-separated numbers. For
				// example, "WebCenter 16.1.2 build 5" gives 16, 1, 2 and "12" gives 12, 0, 0.
				Pattern pattern = Pattern.compile("[^\\d]*(\\d+)(\\.\\d+)?(\\.\\d+)?.*");
				Matcher matcher = pattern.matcher(version);
				if (matcher.matches())
				{
					String majorStr = matcher.group(1);
					int major = (majorStr==null)?0:Integer.parseInt(majorStr);
					String minorStr = matcher.group(2);
					// The substring(1) removes the leading dot captured with each optional group.
					// A digit run too long for an int makes parseInt throw NumberFormatException.
					int minor = (minorStr==null)?0:Integer.parseInt(minorStr.substring(1));
					String revisionStr = matcher.group(3);
					int revision = (revisionStr==null)?0:Integer.parseInt(revisionStr.substring(1));
					iVersionInfo = new VersionInfo(version, major, minor, revision);
				}
				else
				{
					// Text with no digits at all keeps the raw string but reports version 0.0.0.
					iVersionInfo = new VersionInfo(version, 0, 0, 0);
				}
			}
			finally
			{
				iCalled = true;
				if (conn != null)
				{
					conn.disconnect();
				}
			}
		}
	}
	/**
	 * The {@link VersionInfo} from the servlet
	 * @return VersionInfo
	 */
	public VersionInfo getVersionInfo()
	{
		if (!iCalled)
		{
			throw new IllegalStateException("call method has not been invoked yet");
		}
		return iVersionInfo;
	}

	//#################################### Sub Classes ############ ####################################################
	/**
	 * Immutable class with major and minor version numbers
	 */
	public static class VersionInfo implements Comparable<VersionInfo>
	{
		//============================================================================
		private final int iMajor;
		private final int iMinor;
		private final int iRevision;
		private final String iVersion;

		public VersionInfo(int aMajor, int aMinor)
		{
			this(null, aMajor, aMinor, 0);
		}

		public VersionInfo(int aMajor, int aMinor, int aRevision)
		{
			this(null, aMajor, aMinor, aRevision);
		}

		public VersionInfo(String aVersion, int aMajor, int aMinor, int aRevision)
		{
			iVersion = aVersion;
			iMajor = aMajor;
			iMinor = aMinor;
			iRevision = aRevision;
		}
		public int getMajor()
		{
			return iMajor;
		}

		public int getMinor()
		{
			return iMinor;
		}

		public int getRevision()
		{
			return iRevision;
		}

		public String getVersion()
		{
			return iVersion;
		}


		/**
		 * The raw version string is left out of both hashCode and equals, so "16.1" and "v16.1.0"
		 * compare as equal.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + iMajor;
			result = prime * result + iMinor;
			result = prime * result + iRevision;
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			VersionInfo other = (VersionInfo)obj;
			if (iMajor != other.iMajor)
			{
				return false;
			}
			if (iMinor != other.iMinor)
			{
				return false;
			}
			if (iRevision != other.iRevision)
			{
				return false;
			}
			return true;
		}

		@Override
		public int compareTo(VersionInfo ref)
		{
			// Throws on null, as the Comparable contract requires.
			if (ref == null)
			{
				throw new NullPointerException();
			}
			// Versions are ordered by major, then minor, then revision. For example, 16.1.0 sorts
			// below 16.2.0.
			if (ref.getMajor()  > this.iMajor)
			{
				return -1;
			}
			else if (ref.getMajor() < this.iMajor)
			{
				return 1;
			}
			else
			{
				if (ref.getMinor() > this.iMinor)
				{
					return -1;
				}
				else if (ref.getMinor() < this.iMinor)
				{
					return 1;
				}
				else
				{
					if (ref.getRevision() > this.iRevision)
					{
						return -1;
					}
					else if (ref.getRevision() < this.iRevision)
					{
						return 1;
					}
					else
					{
						return 0;
					}
				}
			}
		}

		@Override
		public String toString()
		{
			return "VersionInfo [iMajor=" + iMajor + ", iMinor=" + iMinor + ", iRevision=" + iRevision + ", iVersion=" + iVersion + "]";
		}
	}

}
