// Stand-in for a WebCenter site (an outside web server, not in the Java code), as WebCenterSDKCaller calls
// it: its JSPs answer the site's users, project templates, statuses and customer companies from a small
// data file (stubs/webcenter/site.xml) and create projects.
package com.ralletor.bg.stubs;

import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for a WebCenter site, the outside web server that the WebCenter create-project task
 * (WCC_TTask) and its options panel (WCC_TOptionsPanel) ask, at the site's Website
 * (Remote Approval Sites/Instances/&lt;site&gt;/Website in the config tree, here
 * http://localhost:4490/WebCenter). What the site holds is read from its data file
 * (webcenter.data, else stubs/webcenter/site.xml): users (name, password), project templates,
 * the statuses a new project can get, customer companies with their locations.
 * <p>
 * Calls served, as WebCenterSDKCaller makes them (&lt;site&gt;/&lt;jsp&gt;?username=..&amp;password=..,
 * the password Base64 encoded); each answers an XML document, an &lt;error&gt; with &lt;code&gt; and
 * &lt;message&gt; when the user is not known or the password is wrong, or the call can't be done:
 * <ul>
 * <li>GetTemplateList.jsp: the &lt;template&gt;s.</li>
 * <li>GetProjectCreationInfo.jsp (action=LoadProject[&amp;projectname=template]): the &lt;status&gt;es
 * a project of that template can get; a template the site doesn't have is an error.</li>
 * <li>GetUserVisibleObjects.jsp (askedusername, locations=1): the &lt;company&gt;s the asked user
 * sees, with their &lt;location&gt;s; a user the site doesn't have is an error.</li>
 * <li>CreateProject.jsp (POST, multipart form: ProjectName, ProjectTemplateName,
 * customercompanyname, customerlocationname, newprojectstatus, ...): makes the project and answers
 * its &lt;projectid&gt;; a missing or taken name, or a template, company, location or status the site
 * doesn't have, is an error. Projects are kept while the site runs.</li>
 * </ul>
 * Start: {@code bin/stubs start WebCenter}, or
 * {@code bin/run com.ralletor.bg.stubs.WC_TWebCenterSite [-Dwebcenter.port=4490]}.
 */
public class WC_TWebCenterSite implements AutoCloseable
{
	public static final int				sPort = 4490;

	private static final Set<String>	sJSPs = Set.of("GetTemplateList.jsp", "GetProjectCreationInfo.jsp"
			, "GetUserVisibleObjects.jsp", "CreateProject.jsp");

	private final Element				iSite;
	private final Map<String, String>	iProjects = new LinkedHashMap<>();
	private HttpServer					iHttp;

	public WC_TWebCenterSite(File data) throws Exception
	{
		iSite = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
	}

	/** The site of the data file (webcenter.data, else stubs/webcenter/site.xml), answering on its port. */
	public static WC_TWebCenterSite Start(int port) throws Exception
	{
		WC_TWebCenterSite site = new WC_TWebCenterSite(new File(System.getProperty("webcenter.data"
				, new File(new File(CFS_TConfigServer.StubsDir(), "webcenter"), "site.xml").getPath())));
		site.iHttp = HttpServer.create(new InetSocketAddress(port), 0);
		site.iHttp.createContext("/", site::Answer);
		site.iHttp.start();
		Print("listening on port " + port);
		return site;
	}

	@Override
	public void close()
	{
		iHttp.stop(0);
	}

	static void Print(String s)
	{
		System.out.println(new Date() + " WebCenter: " + s);
	}

	private void Answer(HttpExchange x) throws IOException
	{
		String path = x.getRequestURI().getPath();
		String jsp = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> q = Query(x.getRequestURI().getRawQuery());
		String answer;
		try
		{
			// the caller sends a body (a multipart form, or only its end) with every call
			answer = Call(jsp, q, Form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		catch (WC_EError e)
		{
			answer = "<error><code>" + e.iCode + "</code><message>" + Xml(e.getMessage()) + "</message></error>";
		}
		Print(jsp + " " + q.get("username") + ": " + answer);
		byte[] b = (answer == null ? "" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + answer).getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		x.sendResponseHeaders(answer == null ? 404 : 200, b.length == 0 ? -1 : b.length);
		try (OutputStream o = x.getResponseBody())
		{
			o.write(b);
		}
	}

	/** The answer of a JSP, null for one the site doesn't have. */
	private synchronized String Call(String jsp, Map<String, String> q, Map<String, String> form)
	{
		if (!sJSPs.contains(jsp))
		{
			return null;
		}
		Element user = Named(iSite, "user", q.get("username"));
		String password;
		try
		{
			password = new String(Base64.getDecoder().decode(q.getOrDefault("password", "")), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			password = null;
		}
		if (user == null || !user.getAttribute("password").equals(password))
		{
			throw new WC_EError("LOGIN_FAILED", "wrong user name or password");
		}
		switch (jsp)
		{
		case "GetTemplateList.jsp":
			return "<templates>" + Names(iSite, "template") + "</templates>";
		case "GetProjectCreationInfo.jsp":
			String template = q.get("projectname");
			if (template != null && Named(iSite, "template", template) == null)
			{
				throw new WC_EError("UNKNOWN_TEMPLATE", "no project template " + template);
			}
			return "<projectcreationinfo>" + Names(iSite, "status") + "</projectcreationinfo>";
		case "GetUserVisibleObjects.jsp":
			if (Named(iSite, "user", q.get("askedusername")) == null)
			{
				throw new WC_EError("UNKNOWN_USER", "no user " + q.get("askedusername"));
			}
			StringBuilder b = new StringBuilder("<uservisibleobjects>");
			for (Element c : Children(iSite, "company"))
			{
				b.append("<company><name>").append(Xml(c.getAttribute("name"))).append("</name>")
					.append("1".equals(q.get("locations")) ? Names(c, "location") : "").append("</company>");
			}
			return b.append("</uservisibleobjects>").toString();
		case "CreateProject.jsp":
			String name = form.getOrDefault("ProjectName", "");
			if (name.isEmpty() || iProjects.containsKey(name))
			{
				throw new WC_EError("INVALID_NAME", "no project name, or a project " + name + " exists");
			}
			Element company = Check(iSite, "company", form.get("customercompanyname"));
			Check(iSite, "template", form.get("ProjectTemplateName"));
			Check(iSite, "status", form.get("newprojectstatus"));
			if (form.get("customerlocationname") != null)
			{
				Check(company == null ? iSite : company, "location", form.get("customerlocationname"));
			}
			String id = String.format("00001_%010d", iProjects.size() + 1);
			iProjects.put(name, id);
			return "<createproject><projectid>" + id + "</projectid></createproject>";
		default:
			return null;
		}
	}

	/** The element of that kind and name; one the site doesn't have is an error. */
	private static Element Check(Element in, String kind, String name)
	{
		Element e = name == null ? null : Named(in, kind, name);
		if (name != null && e == null)
		{
			throw new WC_EError("UNKNOWN_" + kind.toUpperCase(), "no " + kind + " " + name);
		}
		return e;
	}

	private static List<Element> Children(Element in, String kind)
	{
		List<Element> r = new ArrayList<>();
		NodeList l = in.getChildNodes();
		for (int i = 0; i < l.getLength(); i++)
		{
			if (l.item(i) instanceof Element && ((Element) l.item(i)).getTagName().equals(kind))
			{
				r.add((Element) l.item(i));
			}
		}
		return r;
	}

	private static Element Named(Element in, String kind, String name)
	{
		for (Element e : Children(in, kind))
		{
			if (e.getAttribute("name").equals(name))
			{
				return e;
			}
		}
		return null;
	}

	/** &lt;kind&gt;name&lt;/kind&gt; for each child of that kind. */
	private static String Names(Element in, String kind)
	{
		StringBuilder b = new StringBuilder();
		for (Element e : Children(in, kind))
		{
			b.append('<').append(kind).append('>').append(Xml(e.getAttribute("name"))).append("</").append(kind).append('>');
		}
		return b.toString();
	}

	private static String Xml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> Query(String raw)
	{
		Map<String, String> q = new HashMap<>();
		for (String p : raw == null ? new String[0] : raw.split("&"))
		{
			if (p.contains("="))
			{
				q.put(URLDecoder.decode(p.substring(0, p.indexOf('=')), StandardCharsets.UTF_8)
						, URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	/** The fields of a multipart form (name="x", a blank line, the value). */
	private static Map<String, String> Form(String body)
	{
		Map<String, String> f = new HashMap<>();
		for (String part : body.split("\r\n--"))
		{
			int n = part.indexOf("name=\""), v = part.indexOf("\r\n\r\n");
			if (n >= 0 && v > n)
			{
				f.put(part.substring(n + 6, part.indexOf('"', n + 6)), part.substring(v + 4));
			}
		}
		return f;
	}

	/** An answer of the site that is an error: its code and message. */
	private static class WC_EError extends RuntimeException
	{
		private final String	iCode;

		WC_EError(String code, String message)
		{
			super(message);
			iCode = code;
		}
	}

	public static void main(String[] args) throws Exception
	{
		PropertyCatcher.CatchProperties(args);
		Start(Integer.getInteger("webcenter.port", sPort));
	}
}
