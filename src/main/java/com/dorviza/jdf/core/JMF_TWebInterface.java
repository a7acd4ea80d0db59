package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.templatenames.T_TName;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The HTTP side of a JMF controller: a web server (Jetty) whose JMF servlets pass the JMF
 * posted to them (plain or MIME) to the JMF_TController, and whose other contexts serve
 * folders or servlets named in the configuration.
 * <p>
 * Configuration (AddConfigStream), e.g. JDFP2.xml:
 * <pre>
 * &lt;JDFP&gt;
 *   &lt;JMFController&gt;
 *     &lt;Handler Family="Command" Type="ReturnQueueEntry" Class="...F2J_TReturnQEFactory"/&gt;
 *     &lt;Handler Family="Signal" Class="...F2J_TSignalListenerFactory"/&gt;
 *   &lt;/JMFController&gt;
 *   &lt;HttpServer Port="4412"&gt;
 *     &lt;Context Name="JDFP" Path="/JDFP"&gt;
 *       &lt;Servlet Name="JMF" Path="/JMF" Class="JMF"/&gt;
 *     &lt;/Context&gt;
 *     &lt;Context Name="DFS" Path="/DFS" ResourceBase="&amp;lt;dfsroot/&amp;gt;"/&gt;
 *   &lt;/HttpServer&gt;
 * &lt;/JDFP&gt;
 * </pre>
 * Handler: a JMF_IMessageHandlerFactory class, for messages of a family and a type (each
 * optional). Context: served under Path; ResourceBase (smart names of the template resolved)
 * is a folder served as is. Servlet: Class "JMF" is the JMF servlet; else an HttpServlet
 * class. The port set with SetPort (when not 0) wins over Port; 0 takes a free port.
 * Reading an HttpServer section (re)starts the server with it.
 */
public class JMF_TWebInterface
{
	private static Logger sLogger = Logger.getLogger(JMF_TWebInterface.class);
	/** Class name of the JMF servlet in the configuration. */
	public static final String sJMFServlet = "JMF";

	/** Controller the JMF goes to. */
	private JMF_TController iController;
	/** Smart names resolved in the configuration. */
	private T_TName iTemplate;
	/** Port asked for, 0 for the configured one or a free one. */
	private int iPort;
	/** Folder for files of requests. */
	private File iTempDir;
	/** Last HttpServer section read. */
	private Element iHttpConfig;
	/** The web server, null when stopped. */
	private Server iServer;
	/** Contexts: {name, path, servlet name, servlet path} (servlet entries null for the context). */
	private ArrayList<String[]> iAddresses = new ArrayList<String[]>();
	/** Requests served. */
	private int iRequests;

	/**
	 * @param aController the controller the JMF goes to
	 */
	public JMF_TWebInterface(JMF_TController aController)
	{
		iController = aController;
	}

	public JMF_TController GetController()
	{
		return iController;
	}

	public void SetTemplate(T_TName aTemplate)
	{
		iTemplate = aTemplate;
	}

	public T_TName GetTemplate()
	{
		if (iTemplate == null)
			iTemplate = new T_TName();
		return iTemplate;
	}

	public void SetPort(int aPort)
	{
		iPort = aPort;
	}

	public void SetTempDir(File aTempDir)
	{
		iTempDir = aTempDir;
	}

	/**
	 * Reads a whole configuration. Its callers (Frip2JDFTask.MakeJMFWebInterface) declare no
	 * checked exception, so a configuration that cannot be read comes as an IllegalStateException.
	 */
	public void AddConfigStream(InputStream aConfig)
	{
		try
		{
			AddConfigStream(aConfig, null);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Problem reading the web interface configuration", e);
		}
	}

	/**
	 * Reads a configuration.
	 * @param aConfig the configuration
	 * @param aSection the only section to read ("JMFController" or "HttpServer"), null for all
	 */
	public void AddConfigStream(InputStream aConfig, String aSection) throws Exception
	{
		DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
		vFactory.setNamespaceAware(true);
		Document vDoc = vFactory.newDocumentBuilder().parse(aConfig);
		Element vRoot = vDoc.getDocumentElement();
		Element vHttp = null;
		for (Node vChild = vRoot.getFirstChild(); vChild != null; vChild = vChild.getNextSibling())
		{
			if (!(vChild instanceof Element))
				continue;
			String vName = vChild.getLocalName() != null ? vChild.getLocalName() : vChild.getNodeName();
			if (aSection != null && !aSection.equals(vName))
				continue;
			if ("JMFController".equals(vName))
				ReadController((Element) vChild);
			else if ("HttpServer".equals(vName))
				vHttp = (Element) vChild;
		}
		if (vHttp != null)
		{
			iHttpConfig = vHttp;
			Stop();
			Start();
		}
	}

	/**
	 * Starts the web server with the configuration read; nothing when it runs already or no
	 * HttpServer section was read.
	 */
	public synchronized void Start() throws Exception
	{
		if (iServer != null || iHttpConfig == null)
			return;
		int vPort = iPort;
		if (vPort == 0 && iHttpConfig.getAttribute("Port").length() > 0)
			vPort = Integer.parseInt(iHttpConfig.getAttribute("Port").trim());
		Server vServer = new Server();
		ServerConnector vConnector = new ServerConnector(vServer);
		vConnector.setPort(vPort);
		vServer.addConnector(vConnector);
		ContextHandlerCollection vContexts = new ContextHandlerCollection();
		ArrayList<String[]> vAddresses = new ArrayList<String[]>();
		for (Node vChild = iHttpConfig.getFirstChild(); vChild != null; vChild = vChild.getNextSibling())
		{
			if (vChild instanceof Element && "Context".equals(LocalName(vChild)))
				vContexts.addHandler(MakeContext((Element) vChild, vAddresses));
		}
		vServer.setHandler(vContexts);
		vServer.start();
		iServer = vServer;
		iAddresses = vAddresses;
		sLogger.info("JMF web interface listening on port " + vConnector.getLocalPort());
	}

	/**
	 * Stops the web server.
	 */
	public synchronized void Stop()
	{
		if (iServer == null)
			return;
		try
		{
			iServer.stop();
		}
		catch (Exception e)
		{
			sLogger.error("Stopping the web server failed", e);
		}
		iServer = null;
	}

	/**
	 * @return the Jetty server (org.eclipse.jetty.server.Server), null when stopped
	 */
	public Object getHttpServer()
	{
		return iServer;
	}

	/**
	 * @param aContext name of a context, null or "" for the server
	 * @param aServlet name of a servlet in the context, null or "" for the context
	 * @return its address, e.g. http://host:4412/JDFP/JMF; null when the server is stopped or
	 *         has no such context or servlet
	 */
	public URL GetWebAddress(String aContext, String aServlet)
	{
		Server vServer = iServer;
		if (vServer == null)
			return null;
		String vPath = "/";
		if (aContext != null && aContext.length() > 0)
		{
			vPath = null;
			for (String[] vAddr : iAddresses)
			{
				if (aContext.equals(vAddr[0]) &&
					((aServlet == null || aServlet.length() == 0) ? vAddr[2] == null : aServlet.equals(vAddr[2])))
				{
					vPath = vAddr[1] + (vAddr[3] != null ? vAddr[3] : "");
					break;
				}
			}
			if (vPath == null)
				return null;
		}
		try
		{
			int vPort = ((ServerConnector) vServer.getConnectors()[0]).getLocalPort();
			return new URL("http", HostName(), vPort, vPath);
		}
		catch (Exception e)
		{
			sLogger.error("No web address for " + aContext + "/" + aServlet, e);
			return null;
		}
	}

	/**
	 * @return state of the web server and of the controller
	 */
	public Hashtable getDebugInfo()
	{
		Hashtable vInfo = new Hashtable();
		URL vAddr = GetWebAddress(null, null);
		vInfo.put("running", Boolean.valueOf(vAddr != null));
		if (vAddr != null)
			vInfo.put("address", vAddr.toString());
		vInfo.put("requests", Integer.valueOf(iRequests));
		if (iController != null)
			vInfo.put("controller", iController.getDebugInfo());
		return vInfo;
	}

	private void ReadController(Element aConfig) throws Exception
	{
		if (iController == null)
			return;
		for (Node vChild = aConfig.getFirstChild(); vChild != null; vChild = vChild.getNextSibling())
		{
			if (vChild instanceof Element && "Handler".equals(LocalName(vChild)))
			{
				Element vHandler = (Element) vChild;
				String vClass = vHandler.getAttribute("Class").trim();
				JMF_IMessageHandlerFactory vFactory =
					(JMF_IMessageHandlerFactory) Class.forName(vClass).getDeclaredConstructor().newInstance();
				iController.AddFactory(vHandler.getAttribute("Family"), vHandler.getAttribute("Type"), vFactory);
				sLogger.debug("JMF handler " + vClass);
			}
		}
	}

	private Handler MakeContext(Element aConfig, ArrayList<String[]> aAddresses) throws Exception
	{
		String vName = aConfig.getAttribute("Name");
		String vPath = aConfig.getAttribute("Path");
		if (vPath.length() == 0)
			vPath = "/" + vName;
		ServletContextHandler vContext = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		vContext.setContextPath(vPath);
		aAddresses.add(new String[] {vName, vPath, null, null});
		String vBase = aConfig.getAttribute("ResourceBase");
		if (vBase.length() > 0)
		{
			vBase = Resolve(vBase);
			if (vBase.startsWith("file:"))
				vBase = JDF_TUtl.FileURL2File(vBase).getPath();
			vContext.setResourceBase(vBase);
			ServletHolder vFiles = new ServletHolder("files", DefaultServlet.class);
			vFiles.setInitParameter("dirAllowed", "false");
			vContext.addServlet(vFiles, "/");
		}
		for (Node vChild = aConfig.getFirstChild(); vChild != null; vChild = vChild.getNextSibling())
		{
			if (!(vChild instanceof Element) || !"Servlet".equals(LocalName(vChild)))
				continue;
			Element vServlet = (Element) vChild;
			String vSName = vServlet.getAttribute("Name");
			String vSPath = vServlet.getAttribute("Path");
			if (vSPath.length() == 0)
				vSPath = "/" + vSName;
			String vClass = vServlet.getAttribute("Class").trim();
			Servlet vImpl = sJMFServlet.equals(vClass) || vClass.length() == 0 ?
								new TJMFServlet() :
								(Servlet) Class.forName(vClass).getDeclaredConstructor().newInstance();
			vContext.addServlet(new ServletHolder(vSName, vImpl), vSPath + "/*");
			vContext.addServlet(new ServletHolder(vSName + "_", vImpl), vSPath);
			aAddresses.add(new String[] {vName, vPath, vSName, vSPath});
		}
		return vContext;
	}

	private String Resolve(String aValue)
	{
		try
		{
			String vResolved = GetTemplate().Resolve(aValue);
			return vResolved != null ? vResolved : aValue;
		}
		catch (Throwable e)
		{
			sLogger.error("Cannot resolve " + aValue, e);
			return aValue;
		}
	}

	private static String LocalName(Node aNode)
	{
		return aNode.getLocalName() != null ? aNode.getLocalName() : aNode.getNodeName();
	}

	private static String HostName()
	{
		try
		{
			return InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch (Exception e)
		{
			return "localhost";
		}
	}

	/**
	 * Passes the JMF posted (plain or MIME) to the controller and writes back its answer.
	 */
	private class TJMFServlet extends HttpServlet
	{
		private static final long serialVersionUID = 1L;

		protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException
		{
			iRequests++;
			Hashtable<String, Object> vContext = new Hashtable<String, Object>();
			Put(vContext, "Http.PathInfo", aRequest.getPathInfo());
			Put(vContext, "Http.QueryString", aRequest.getQueryString());
			Put(vContext, "Http.RemoteAddr", aRequest.getRemoteAddr());
			Put(vContext, "Http.RequestURL", aRequest.getRequestURL().toString());
			String vType = aRequest.getContentType();
			JDFDoc vJMF = null;
			Hashtable<String, File> vFiles = new Hashtable<String, File>();
			InputStream vIn = aRequest.getInputStream();
			try
			{
				if (vType != null && vType.toLowerCase().startsWith("multipart/"))
				{
					File vDir = JDF_TUtl.CreaTempDir(iController.GetTempDir(), "mime", true);
					JDF_TMimeHandler vMime = new JDF_TMimeHandler();
					vMime.SetUnPackDir(vDir);
					Object[] vParts = vMime.Parse(vIn, vType);
					for (int i = 0; i < vParts.length; i++)
					{
						Object[] vPart = (Object[]) vParts[i];
						File vFile = (File) vPart[0];
						if (vPart[1] != null)
							vFiles.put((String) vPart[1], vFile);
						if (vJMF == null && i == 0)
							vJMF = JDF_TUtl.File2JDF(vFile);
					}
				}
				else
					vJMF = new JDFParser().parseStream(vIn);
			}
			catch (Exception e)
			{
				sLogger.error("Cannot read the JMF posted", e);
			}
			if (vJMF == null || vJMF.getJMFRoot() == null)
			{
				aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "No JMF");
				return;
			}
			JDFDoc vAnswer = iController.HandleJMF(vJMF, vFiles, vContext);
			aResponse.setStatus(HttpServletResponse.SC_OK);
			if (vAnswer != null)
			{
				aResponse.setContentType("application/vnd.cip4-jmf+xml; charset=UTF-8");
				OutputStream vOut = aResponse.getOutputStream();
				vOut.write(vAnswer.write2String(2).getBytes("UTF-8"));
				vOut.flush();
			}
		}

		private void Put(Hashtable<String, Object> aContext, String aKey, Object aValue)
		{
			if (aValue != null)
				aContext.put(aKey, aValue);
		}
	}
}
