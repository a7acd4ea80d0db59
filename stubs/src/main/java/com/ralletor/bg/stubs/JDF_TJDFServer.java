// Stand-in for the JDF server "JDFServer" (JDF_IIF, not in the Java code), as JDF_TProxy calls it for the
// user configurations only: each topic's settings are kept in the config tree under
// Servers/JDFServer/UserConfig/<topic>.
package com.ralletor.bg.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.dorviza.jdf.srv.JDF_IIF;

import java.util.Date;
import java.util.Hashtable;

/**
 * Stands in for the JDF server "JDFServer" (JDF_IIF), which is not in the Java code, for the
 * calls of its user configurations, the settings its clients keep per topic (the JDF defaults of
 * the config editor and Pilot: topic "JC"; the products' JDF setup: its topic). Each topic is kept
 * in the config tree (the config server on bg.server) as the data of
 * Servers/JDFServer/UserConfig/&lt;topic&gt;.
 * <p>
 * Calls served, as JDF_TProxy makes them:
 * <ul>
 * <li>gucfg (topic): the settings stored for the topic; an empty table for one never stored.</li>
 * <li>sucfg (topic, settings): stores them for the topic, replacing what was stored.</li>
 * </ul>
 * Any other call (JDF processing, job creation, JMF) is refused: no JDF is processed here.
 * Start: {@code bin/stubs start JDFServer}, or {@code bin/run com.ralletor.bg.stubs.JDF_TJDFServer}
 * with the BGMD replacement running; it registers as "JDFServer".
 */
public class JDF_TJDFServer extends BGM_TServer implements BGM_IHandler
{
	public static final String	sServerName = JDF_IIF.sServerName;
	private static final String	sKey = "Servers/JDFServer/UserConfig/";

	public JDF_TJDFServer()
	{
		super();
		SetHandler(this);
	}

	public Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String)request.get(JDF_IIF.sMeth);
		Object topic = request.get(JDF_IIF.sP1);
		Print(m + " " + topic);
		if (!(topic instanceof String) || ((String)topic).isEmpty() || ((String)topic).contains("/"))
		{
			throw new Exception("JDFServer: " + m + ": no topic " + topic);
		}
		CFS_TProxy cfs = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
		try
		{
			if (JDF_IIF.sGetUsrCfg.equals(m))
			{
				try
				{
					return cfs.Get(sKey + topic);
				}
				catch (CFS_TProxy.CFS_EIllegalPath | CFS_TProxy.CFS_EValueNotSet e)
				{
					return new Hashtable<String, Object>();
				}
			}
			else if (JDF_IIF.sSetUsrCfg.equals(m))
			{
				cfs.SetAt(sKey + topic, request.get(JDF_IIF.sP2));
				return null;
			}
		}
		finally
		{
			cfs.CancelConnection();
		}
		throw new Exception("JDFServer: " + m + " is not served here (no JDF is processed)");
	}

	static void Print(String s)
	{
		System.out.println(new Date() + " JDFServer: " + s);
	}

	/** Starts the server and registers it with the BGMD on this machine. */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		try
		{
			JDF_TJDFServer s = new JDF_TJDFServer();
			CFS_TConfigServer.Serve(s, sServerName, "", JDF_TJDFServer::Print);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(3);
		}
	}
}
