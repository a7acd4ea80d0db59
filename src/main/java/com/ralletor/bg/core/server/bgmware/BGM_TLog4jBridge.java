package com.ralletor.bg.core.server.bgmware;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Connects a BGM_TServer to log4j (1.2):
 * <ul>
 * <li>as BGM_ILogger, the server's trace lines go to the log4j logger named
 * after the server, at level DEBUG;</li>
 * <li>as BGM_TServer.ILogConfigurator, the "SetLog4jLvl" RPC sets the level
 * of an existing log4j logger (an empty name or "ROOT" means the root
 * logger).</li>
 * </ul>
 */
public class BGM_TLog4jBridge
						implements BGM_ILogger, BGM_TServer.ILogConfigurator
{
	private Logger		iLogger;

	/**
	 * @param pName
	 * 		name of the log4j logger the trace lines go to, normally the
	 * 		server name; null: the logger of this class
	 */
	public BGM_TLog4jBridge(String pName)
	{
		iLogger = pName != null ? Logger.getLogger(pName)
								: Logger.getLogger(BGM_TLog4jBridge.class);
	}

	// --------- BGM_ILogger interface ---------
	public void Log(String p1, String p2, String p3, String p4, Object pObject)
	{
		if (!iLogger.isDebugEnabled())
		{
			return;
		}

		StringBuilder b = new StringBuilder(80);
		b.append(Thread.currentThread().getName());
		b.append(">");
		Append(b, p1);
		Append(b, p2);
		Append(b, p3);
		Append(b, p4);
		if (pObject != null)
		{
			b.append(" ");
			b.append(pObject);
		}

		if (pObject instanceof Throwable)
		{
			iLogger.debug(b.toString(), (Throwable)pObject);
		}
		else
		{
			iLogger.debug(b.toString());
		}
	}

	private static void Append(StringBuilder b, String s)
	{
		if (s != null)
		{
			b.append(s);
		}
	}

	// --------- BGM_TServer.ILogConfigurator interface ---------
	/**
	 * @param level
	 * 		DEBUG|INFO|WARN|ERROR|FATAL (also TRACE, OFF, ALL),
	 * 		anything else: DEBUG
	 * @param loggerName
	 * 		name of an existing logger; the logger is not created
	 */
	public void setLevel(String level, String loggerName)
	{
		Logger l;
		if (loggerName == null || loggerName.length() == 0
				|| "ROOT".equalsIgnoreCase(loggerName))
		{
			l = Logger.getRootLogger();
		}
		else
		{
			l = LogManager.exists(loggerName);
		}

		if (l == null)
		{
			iLogger.warn("Logger not found for " + loggerName);
			return;
		}

		Level lvl = Level.toLevel(level, Level.DEBUG);
		l.setLevel(lvl);
		iLogger.info("Logger " + l.getName() + " set to " + lvl);
	}
}
