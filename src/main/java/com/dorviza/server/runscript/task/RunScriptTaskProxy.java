package com.dorviza.server.runscript.task;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Map;

/**
 * Client side of the script runner task server ("RunScript"): tells which scripts it can run.
 * getInfo answers a map with "ScriptTypes" (the list of script types) and "ScriptFiles" (for each
 * type, the list of its script files).
 */
public class RunScriptTaskProxy
{
	public static final String sServerName = "RunScript";

	private BGM_TClient iClt;

	public RunScriptTaskProxy(String aHost)
	{
		iClt = new BGM_TClient();
		iClt.SetConnectionAddress(aHost, sServerName);
	}

	/** @param aScriptType the type asked for ("NONE": all types) */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getInfo(String aScriptType) throws Exception
	{
		return (Map<String, Object>) iClt.RPC(30000, "getInfo", new Object[] { aScriptType });
	}

	public void cancelConnection()
	{
		if (iClt != null)
		{
			iClt.CancelConnection();
		}
	}
}
