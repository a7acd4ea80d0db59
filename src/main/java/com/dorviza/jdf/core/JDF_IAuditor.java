package com.dorviza.jdf.core;

import java.io.File;

import org.cip4.jdflib.core.JDFDoc;

/**
 * Receives a processed JDF for auditing (for example to publish it).
 */
public interface JDF_IAuditor
{
	/**
	 * Audits a processed JDF.
	 * @param aFile the file the JDF was read from
	 * @param aJDF the parsed JDF
	 */
	void audit(File aFile, JDFDoc aJDF) throws Exception;
}
