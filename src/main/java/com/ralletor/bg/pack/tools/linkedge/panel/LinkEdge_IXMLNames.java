package com.ralletor.bg.pack.tools.linkedge.panel;

/**<p>
 * Interface to store ticket opion names in XML format.<br>
 * This is a special XML format in which all parameters are stored also as a String, 
 * not as the proper (original) types (<code>Boolean</code>).<br> 
 *  
 */
public interface LinkEdge_IXMLNames
{
	/** XML representenation of &quot;PAF&quot; */
	static public String sPAF             = "eg:PAF";
	/** XML representenation of &quot;XML&quot; */
	static public String sXML             = "eg:XML";
	/** XML representenation of &quot;XMP&quot; */
	static public String sXMLXMP          = "eg:XMLXMP";
	/** XML representenation of &quot;JPEG&quot; */
	static public String sJPEG            = "eg:JPEG";
	/** XML representenation of &quot;IncludeFonts&quot; */
	static public String sIncFonts        = "eg:IncludeFonts";       // BOOL
	/** XML representenation of &quot;UnpackInLocalDir&quot; */
	static public String sUnPackLoc       = "eg:UnpackInLocalDir";
	/** XML representenation of &quot;UsePassWord&quot; */
	static public String sPassWord        = "eg:UsePassWord" ;
	/** XML representenation of &quot;PassWord&quot; */
	static public String sPassWordString  = "eg:PassWord" ;
	/** XML representenation of &quot;XMLMetric&quot; */
	static public String sXMLMetric       = "eg:XMLMetric";
	/** XML representenation of &quot;JPEGNumberOfRows&quot; */
	static public String sJPEGNumberOfRows= "eg:JPEGNumberOfRows";
	/** XML representenation of &quot;JPEGNumberOfCols&quot; */
	static public String sJPEGNumberOfCols= "eg:JPEGNumberOfCols";
	/** XML representenation of &quot;JPEGResolution&quot; */
	static public String sJPEGResolution	      = "eg:JPEGResolution";
	/** XML representenation of &quot;JPEGResolutionFixed&quot; */
	static public String sJPEGResolutionFixed = "JPEGResolutionFixed";
	/** XML representenation of &quot;JPEGCompression&quot; */
	static public String sJPEGCompression	      = "eg:JPEGCompression";
	/** XML representenation of &quot;JPEGAntiAliasing&quot; */
	static public String sJPEGAntiAlias	      = "eg:JPEGAntiAlias";
	/** XML element holding the LinkEdge parameters as attributes */
	static public String sLinkEdgeParam   = "eg:LinkEdgeParam";
}
