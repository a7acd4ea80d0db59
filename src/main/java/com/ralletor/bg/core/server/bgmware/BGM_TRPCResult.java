/*
 * Pairs an RPC reply value with a flag telling whether that value is an exception or a normal
 * result.
 */
package com.ralletor.bg.core.server.bgmware;

public class BGM_TRPCResult 
{		
	private boolean iException = false;
	private Object iResult;
	
	public BGM_TRPCResult(boolean aException, Object aResult)
	{
		iException = aException;
		iResult = aResult;
	}
	boolean isException()
	{
		return iException;
	}
	Object getResult()
	{
		return iResult;
	}
}
