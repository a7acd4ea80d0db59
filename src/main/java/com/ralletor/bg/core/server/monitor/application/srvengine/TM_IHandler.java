/*
 * Callback for each request; an exception skips every handler registered after it.
 */
package com.ralletor.bg.core.server.monitor.application.srvengine;

public interface
TM_IHandler
{
public void
	handleRequest(TM_TRequest pReq) throws Exception;
}
