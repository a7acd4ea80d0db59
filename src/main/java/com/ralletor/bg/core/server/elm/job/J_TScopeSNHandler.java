package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_TScriptHandler;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Resolves the smart names of the ElemServer's scope ("ScopeSN..." methods of the smart-name
 * definitions). P1 is a list of entries "&lt;flag&gt;&lt;key&gt;=&lt;value&gt;" separated by "&amp;@&amp;",
 * flag 1 meaning enabled:
 * <ul>
 * <li>ScopeSNSelJobURL: the enabled job columns (OrderId, SubOrderId, Name, CustomerRef, Customer)
 * filter the jobs, "orderby" sorts them (column names, "-" for descending, comma separated); the
 * answer is the URL of the first job, or null when none matches.</li>
 * <li>ScopeSNScript: "engine" and "script"; the answer is what the script evaluates to.</li>
 * </ul>
 */
final class J_TScopeSNHandler
{
	private static Logger sLogger = Logger.getLogger(J_TScopeSNHandler.class);

	private static final String sSep = "&@&";

	private J_TDB iDB;
	private ELM_TScriptHandler iScriptHandler;

	void SetDB(J_TDB aDB)
	{
		iDB = aDB;
	}

	void InjectScriptHandler(ELM_TScriptHandler aScriptHandler)
	{
		iScriptHandler = aScriptHandler;
	}

	Object Resolve(String aCmd, Hashtable aParams) throws Exception
	{
		Hashtable<String, String> opts = ParseP1((String) aParams.get("P1"));
		if ("ScopeSNScript".equals(aCmd))
		{
			String script = opts.get("script");
			if (script == null)
			{
				throw new Exception(aCmd + ": no script");
			}
			String engine = opts.get("engine");
			return iScriptHandler.EvaluateScript(engine != null ? engine : "JavaScript", script);
		}
		if ("ScopeSNSelJobURL".equals(aCmd))
		{
			return SelJobURL(opts);
		}
		throw new Exception("Unsupported method:" + aCmd);
	}

	private Object SelJobURL(Hashtable<String, String> aOpts) throws Exception
	{
		DB_TFilterSet fs = new DB_TFilterSet();
		int n = 0;
		Vector<Short> orderBy = new Vector<Short>(3);
		for (String key : aOpts.keySet())
		{
			if ("orderby".equals(key))
			{
				for (String c : aOpts.get(key).split(","))
				{
					c = c.trim();
					boolean desc = c.startsWith("-");
					short pos = ColumnPos(desc ? c.substring(1) : c);
					if (pos >= 0)
					{
						orderBy.add(Short.valueOf(desc ? (pos == 0 ? Short.MIN_VALUE : (short) -pos) : pos));
					}
				}
			}
			else if (ColumnPos(key) >= 0)
			{
				fs.Add(new DB_TFilter(key, " = ", aOpts.get(key)));
				if (++n > 1)
				{
					fs.AddAnd();
				}
			}
			else
			{
				sLogger.warn("ScopeSNSelJobURL: unknown job column " + key);
			}
		}
		Vector jobs = iDB.JQueryAll(n > 0 ? fs : null, orderBy, null);
		if (jobs == null || jobs.isEmpty())
		{
			return null;
		}
		BG_TURL url = ((J_TJobWrapper) jobs.elementAt(0)).getUrl();
		return url != null ? url.toString2() : null;
	}

	private static short ColumnPos(String aName)
	{
		for (short i = 0; i < J_IIF.sJobCols.length; i++)
		{
			if (J_IIF.sJobCols[i].equals(aName))
			{
				return i;
			}
		}
		return -1;
	}

	/** The enabled entries of P1 with a value. */
	private static Hashtable<String, String> ParseP1(String aP1)
	{
		Hashtable<String, String> result = new Hashtable<String, String>();
		if (aP1 == null)
		{
			return result;
		}
		for (String t : aP1.split(sSep))
		{
			int pos = t.indexOf('=');
			if (pos > 1 && t.charAt(0) == '1' && pos < t.length() - 1)
			{
				result.put(t.substring(1, pos), t.substring(pos + 1));
			}
		}
		return result;
	}
}
