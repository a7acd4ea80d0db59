package com.ralletor.bg.pack.tools.linkedge.panel;

/**<p>
 * Interface to store tickets options (all different LinkEdge engine options
 * with their name).<br>
 * In each ticket these option names are used as keys in the NVP (Name
 * Value Pairs).<br>
 * Each key is mapped to a value (e.g. <code>Integer</code>, <code>Boolean</code>).
 * <p> 
 */
public interface LinkEdge_IOptionNames
{
	/**<p>Used to store an option: Include Fonts in the document.</p>*/ 
	static public String sIncFonts        = "IncludeFonts";         // BOOL
	/**<p>Used to store an option: Local directory or temporary directory for work.</p>*/
	static public String sUnPackLoc       = "UnpackInLocalDir";
	/**<p>Used to store an option: Mode for unpacking PAF file.</p>*/
	static public String sPafMode         = "PafMode";
	/**<p>Used to store an option: Paf as entry.</p>*/
	static public String sPAF             = "PAF";
	/**<p>Used to store an option: XML as entry.</p>*/
	static public String sXML             = "XML";
	/**<p>Used to store an option: XMP as entry.</p>*/
	static public String sXMLXMP          = "XMP";
	/**<p>Used to store an option: Generate metric information as XML.</p>*/
	static public String sXMLMetric       = "XMLMetric";
	/**<p>Used to store an option: Password provided.</p>*/
	static public String sPassWord        = "UsePassWord";
	/**<p>Used to store an option: Password.</p>*/
	static public String sPassWordString  = "PassWord";
	/**<p>Used to store an option: Force creation of new preview.</p>*/
	static public String sPreview	      = "ForceNewPreview";
	/**<p>Used to store an option: Generate JPEG as entry.</p>*/
	static public String sJPEG	          = "JPEG";
	/**<p>Used to store an option: Number of thumbnail (jpeg) rows.</p>*/
	static public String sJPEGNumberOfRows= "JPEGNumberOfRows";
	/**<p>Used to store an option: Number of thumbnail (jpeg) columns.</p>*/
	static public String sJPEGNumberOfCols= "JPEGNumberOfCols";
	/**<p>Used to store an option: Generate and limit thumbnail (jpeg) by number of rows.</p>*/
	static public String sJPEGLimitNumberOfRows= "JPEGLimitNumberOfRows";
	/**<p>Used to store an option: Generate and limit thumbnail (jpeg) by number of columns.</p>*/
	static public String sJPEGLimitNumberOfCols= "JPEGLimitNumberOfCols";
	/**<p>Used to store an option: Generate and limit thumbnail (jpeg) by thumbnail height.</p>*/
	static public String sJPEGLimitHeight = "JPEGLimitHeight";
	/**<p>Used to store an option: Generate and limit thumbnail (jpeg) by thumbnail width.</p>*/
	static public String sJPEGLimitWidth  = "JPEGLimitWidth";
	/**<p>Used to store an option: Resolution for JPEG thumbnail generation.</p>*/
	static public String sJPEGResolution	      = "JPEGResolution";
	/**<p>Used to store an option: <code>true</code> to generate a fixed thumbnail resolution. <code>false</code> to calculate
		 thumbnail resolution by defining the number of Rows and Cols so the requested thumbnails will fit.</p>*/
	static public String sJPEGResolutionFixed = "JPEGResolutionFixed";
	/**<p>Used to store an option: Compression for JPEG thumbnail generation.</p>*/
	static public String sJPEGCompression	      = "JPEGCompression";
	/**<p>Used to store an option: Anti-aliasing mode for JPEG thumbnail generation.</p>*/
	static public String sJPEGAntiAlias	      = "JPEGAntiAliasing";
	/**<p>Used to store an option: Render varnish.</p>*/
	static public String sJPEGRenderVarnish = "JPEGRenderVarnish";
	/**<p>Used to store an option: <code>True</code> to use margins boundaries instead of page boundaries.</p>*/
	static public String sJPEGAccountForMargins	      = "JPEGAntiAccountForMargins";
	/**<p>Used to store an option: JPEG Page range, list of pages to be thumbnailed.</p>*/
	static public String sJPEGPageRange = "JPEGPageRange";
	/**<p>Used to store an option: Hide all ink channels for opacity mask calculation.</p>*/
	static public String sHideOpacityMaskInks = "HideOpacityMaskInks";
}
