/*
 * Returns a named value; ParameterResolver uses it for JDF ticket lookups.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import java.io.FileNotFoundException;

public interface JDFSupport {
    Object retrieveValue(String name, Object... args) throws NoLicenseException, FileNotFoundException, InvalidJDFException;
}
