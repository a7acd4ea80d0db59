package com.ralletor.bg.print.preflight.server;

/**
 * Exception for Preflight Executors, which gives additional information for log / error analysis.
 * 
 */
public class PreflightExecutorException extends Exception
{
	public PreflightExecutorException(String aMessage)
	{
		super(aMessage);
	}
	/**
	 * Keeps the underlying cause for log and error analysis.
	 */
	public PreflightExecutorException(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}
}
