/*
 * Declares string constants for an ink XML prefix and main element name.
 */
package com.ralletor.bg.core.server.ui.jpink;

public interface Ink_IXMLNames
{
	// XML element names
	public static final String	sPrefix							= "egInk:";
	public static final String	sMain								= "eg:InkParam";
}
