/*
 * Client stub that forwards each call as an RPC, by method name and arguments, to the "TCPServer"
 * service through a BGM_TClient connected to the given host. Each reply is cast to the declared
 * return type, so a reply of another type throws ClassCastException. The overloads with page and
 * parameter indexes send those extra values as further RPC arguments, in the order shown.
 */
package com.ralletor.bg.pack.trapkernel.tcpserver;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;


public class TCP_TProxy
{
	private BGM_TClient iSrv;

	public TCP_TProxy(String pBGMHostName) throws Exception
	{
		// Every call made by this instance goes through this one client, bound to the service name
		// "TCPServer".
		iSrv = new BGM_TClient(pBGMHostName, "TCPServer");
	}

	public java.util.Vector GetPages(com.ralletor.bg.core.server.bgtypes.BG_TURL pArg0) throws Exception
	{
		return (java.util.Vector)iSrv.RPC("GetPages", pArg0);
	}

	public com.ralletor.bg.core.server.bgtypes.BG_TUInt32 GetVersion(com.ralletor.bg.core.server.bgtypes.BG_TURL pArg0) throws Exception
	{
		return (com.ralletor.bg.core.server.bgtypes.BG_TUInt32)iSrv.RPC("GetVersion", pArg0);
	}

	public java.util.Vector GetParameterNames() throws Exception
	{
		// The remote method name is "GetParameters", not the Java method's name, and no arguments
		// are sent.
		return (java.util.Vector)iSrv.RPC("GetParameters");
	}

	public java.util.Hashtable GetTCPInfo(com.ralletor.bg.core.server.bgtypes.BG_TURL pArg0) throws Exception
	{
		return (java.util.Hashtable)iSrv.RPC("GetTCPInfo", pArg0);
	}

	public java.util.Hashtable GetTCPInfo(com.ralletor.bg.core.server.bgtypes.BG_TURL pArg0, java.lang.Integer pPageIndex) throws Exception
	{
		// The page index is sent as a second argument after the URL; the one-argument overload
		// sends only the URL.
		return (java.util.Hashtable)iSrv.RPC("GetTCPInfo", pArg0,pPageIndex);
	}

	public java.lang.Boolean UpdateParameter(com.ralletor.bg.core.server.bgtypes.BG_TURL pArg0,java.lang.String pArg1,java.lang.Number pArg2) throws Exception
	{
		return (java.lang.Boolean)iSrv.RPC("UpdateParameter", pArg0,pArg1,pArg2);
	}

	public java.lang.Boolean UpdateParameter(com.ralletor.bg.core.server.bgtypes.BG_TURL pArg0,java.lang.String pArg1,java.lang.Number pArg2,java.lang.Integer pPageIndex) throws Exception
	{
		return (java.lang.Boolean)iSrv.RPC("UpdateParameter", pArg0,pArg1,pArg2,pPageIndex);
	}

	public java.lang.Boolean UpdateParameter(com.ralletor.bg.core.server.bgtypes.BG_TURL pArg0,java.lang.String pArg1,java.lang.Number pArg2,java.lang.Integer pPageIndex,java.lang.Integer pParamIndex) throws Exception
	{
		// This overload sends five arguments, with the page index before the parameter index.
		return (java.lang.Boolean)iSrv.RPC("UpdateParameter", pArg0,pArg1,pArg2,pPageIndex,pParamIndex);
	}

	public java.lang.Boolean UpdateDefaultParameter(com.ralletor.bg.core.server.bgtypes.BG_TURL pArg0,java.lang.String pArg1,java.lang.Number pArg2) throws Exception
	{
		return (java.lang.Boolean)iSrv.RPC("UpdateDefaultParameter", pArg0,pArg1,pArg2);
	}

	public java.lang.Boolean UpdateDefaultParameter(com.ralletor.bg.core.server.bgtypes.BG_TURL pArg0,java.lang.String pArg1,java.lang.Number pArg2,java.lang.Integer pPageIndex) throws Exception
	{
		return (java.lang.Boolean)iSrv.RPC("UpdateDefaultParameter", pArg0,pArg1,pArg2,pPageIndex);
	}

	public java.lang.Boolean UpdateParameters(com.ralletor.bg.core.server.bgtypes.BG_TURL pArg0,java.util.Vector pParams) throws Exception
	{
		// The whole parameter Vector is sent as one argument in a single call.
		return (java.lang.Boolean)iSrv.RPC("UpdateParameters", pArg0,pParams);
	}

	public java.lang.Boolean UpdateParameters(com.ralletor.bg.core.server.bgtypes.BG_TURL pArg0,java.util.Vector pParams,java.lang.Integer pPageIndex) throws Exception
	{
		return (java.lang.Boolean)iSrv.RPC("UpdateParameters", pArg0,pParams,pPageIndex);
	}

}
