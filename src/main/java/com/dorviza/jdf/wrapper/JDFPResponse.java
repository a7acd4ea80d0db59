package com.dorviza.jdf.wrapper;

import org.cip4.jdflib.jmf.JDFResponse;

/**
 * The response a JMF message handler fills in and returns for a query or a command.
 */
public class JDFPResponse
{
	/** The response element. */
	private JDFResponse iResponse;

	/**
	 * @param aResponse the response element of the answer JMF
	 */
	public JDFPResponse(JDFResponse aResponse)
	{
		iResponse = aResponse;
	}

	/**
	 * @return the response element
	 */
	public JDFResponse getResponse()
	{
		return iResponse;
	}
}
