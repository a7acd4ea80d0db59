package com.ralletor.bg.pack.step.ticketcontext;

/**
XML nodenames for the step and repeat template settings.
*/
public interface STEP2K_IXMLNames 
{
	/**
	 * Plain node names are used in the settings XML. The eg: name below is the JDF form.
	 */
	static public final String sSRTemplate= "TEMPLATE";

	
	// station mappings
	static public final String sStations= "STATIONMAPPINGS";

	static public final String sStation= "STATIONMAPPING";

	static public final String sTemplateStation= "TEMPLATESTATION";

	static public final String sReplaceStation= "REPLACESTATION";


	static public final String sJDFSRParam= "eg:TemplateSRParam";


}
