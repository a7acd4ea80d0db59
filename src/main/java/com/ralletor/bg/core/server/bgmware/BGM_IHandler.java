package com.ralletor.bg.core.server.bgmware;

import java.util.Hashtable;

/**
 * Serves the RPCs that a BGM_TServer receives.
 * <p>
 * The server answers its own methods (GetServerVersion, DumpThreads, ...)
 * itself and hands every other request to the handler set with
 * BGM_TServer.SetHandler. The same handler serves the requests arriving on
 * async data connections (BGM_TAsyncServerImpl).
 * </p>
 */
public interface BGM_IHandler
{
	/**
	 * @param pServer
	 * 		the server that received the request
	 * @param pRequest
	 * 		"M": the method name, "P1".."Pn": the arguments; the server adds
	 * 		"BGM_ASYNC" (see BGM_TServer.ClientConnectionOf, HandleAsync)
	 * @return
	 * 		the reply sent to the caller; null is sent as BG_TAnyNull.
	 * 		A BGM_TRPCResult sends its result either as reply or as exception.
	 * @throws Exception
	 * 		sent to the caller as BG_EException
	 */
	public Object Process(BGM_TServer pServer, Hashtable pRequest)
														throws Exception;
}
