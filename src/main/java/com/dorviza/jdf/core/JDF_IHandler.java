package com.dorviza.jdf.core;

/**
 * Receives the errors found while a JDF handler converts JDF content
 * (set on a job parameter handler with JP_IHandler.setJDFIHandler).
 */
public interface JDF_IHandler
{
	/**
	 * Reports an error.
	 * @param aCode the error code, e.g. "-301"
	 * @param aMessage what went wrong
	 */
	void error(String aCode, String aMessage);
}
