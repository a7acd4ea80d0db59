package com.ralletor.bg.core.server.bgmware;

/**
 * Receives the trace lines of a BGM_TServer (BGM_TServer.SetLogger).
 * The four strings are the parts of one line, to be joined without
 * separator; the object (may be null) is an extra item to print with it.
 */
public interface BGM_ILogger
{
	public void Log(String p1, String p2, String p3, String p4, Object pObject);
}
