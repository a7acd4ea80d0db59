/*
 * Declares one lookup returning the value an XPath string addresses, with checked exceptions for
 * its failure cases.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import java.io.FileNotFoundException;

public interface JDFSupport {
	
	public abstract Object retrieveValue(String aXPath)
		throws NoLicenseException, Resolver.ResolveException, 
			FileNotFoundException, InvalidJDFException;
}
