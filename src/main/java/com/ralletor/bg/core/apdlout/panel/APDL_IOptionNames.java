package com.ralletor.bg.core.apdlout.panel;

/**
 * Enumeration with all names of options exported from APDL
 *
 */
public interface APDL_IOptionNames {
	
	/**
	 * Interface fields are implicitly public static final. Each value is a key for the options
	 * model's getOption and setOption. APDL_TFontsPanel also compares a key with property change
	 * event names using equals, so a key is case-sensitive and renaming a value breaks every
	 * lookup of the old key.
	 */
	static final String sUseCase = "UseCase";
	static final String sUseCaseType = "UseCaseType";
	
	// Main panel	
	static final String sprinter = "printer";						// see APDL_TPpds class
	static final String sppdtype = "ppdtype";						// see APDL_TPpds class
	static final String sppdname = "ppdname";						// see APDL_TPpds class
	
	// Main panel: output type 
	static final String soutputtype = "outputtype";					// common
	// Main panel: Potential Options per Output Type
	static final String srotation = "rotation";						// PS, PDF, DCS
	static final String spaper = "paper";							// PS
	static final String salignment = "alignment";					// PS
	static final String spagelist = "pagelist";						// PS, PDF, DCS
	static final String sregmarks = "regmarks";						// PS
	static final String sscale = "scale";							// PS
	static final String sscaletofit = "scaletofit";					// PS
	static final String scopies = "copies";							// PS
	/**
	 * The value type depends on the output type: Boolean for PS, an integer for PDF. A reader has
	 * to cast according to the output type, or a ClassCastException follows.
	 */
	static final String stiling = "tiling";							// PS (boolean), PDF (integer)
		/**
		 * sTiling and stiling differ only by case, so they are two distinct keys.
		 */
		static final String sTiling = "Tiling";							// PDF
		static final String sOverlap ="Overlap";						// PDF
	static final String splates = "plates";							// PS
	static final String scolorasgray = "colorasgray";				// PS
	static final String semulsionup = "emulsionup";					// PS
	static final String simage = "image";							// PS
	static final String sscreenproc = "screenproc";					// PS
	static final String svscale = "vscale";							// PS
	static final String shscale = "hscale";							// PS
	/**
	 * PS and PDF use different sub-keys: the split variants below are PDF, the plain ones are PS.
	 */
	static final String spathlimits = "pathlimits";					// PS, PDF
		static final String ssplitcpathlimit = "splitcpathlimit";		// PDF
		static final String ssplitgpathlimit = "splitgpathlimit";		// PDF
		static final String scpathlimit = "cpathlimit";					// PS
		static final String sgpathlimit = "gpathlimit";					// PS
	static final String simagetopaperedge = "imagetopaperedge";		// PS
	static final String saccountformargins = "accountformargins";	// PS
	static final String scolorsteps = "colorsteps";					// PS
	/**
	 * APDL_TFontsPanel casts this to Boolean. For non-PDF output it sets includefonts to 1 when
	 * this or includebg is true.
	 */
	static final String sincludeat1 ="includeat1";					// PS, Brix
	static final String sincludebg = "includebg";					// PS, Brix
	/**
	 * APDL_TFontsPanel casts this to Integer and writes only 0 or 1. Only 1 counts as embedding,
	 * so a stored -1 shows as contourize. PDF and PDFX use sfntincl instead.
	 */
	static final String sincludefonts = "includefonts";				// PS, PDF(boolean), Brix(int -1,0,1)
	static final String sdata = "data";								// PS
	
	static final String sblackmapping = "blackmapping";				// PDF
	static final String sdisableclippingmaskonborder = "disableclippingmaskonborder";	// PDF
	static final String sScaleStrategy = "ScaleStrategy";	// PDF
	static final String slimitfilenamesize = "limitfilenamesize";  // PDF (boolean)
	
	static final String spaperwidth = "paperwidth";					// PDF
	static final String spaperheight = "paperheight";				// PDF
	static final String simagablewidth = "imagablewidth";			// PDF
	static final String simagableheight = "imagableheight";			// PDF
	static final String ssplitpages = "splitpages";					// PDF (multi)
	static final String susecvc = "usecvc";							// PDF (boolean)
	static final String sresocurvedeviation = "resocurvedeviation"; // PDF (integer)
	static final String spantonesuffix = "pantonesuffix";			// PDF (string)

	static final String ssubsamplebitmaps = "subsamplebitmaps";		// PS, PDF, DCS
	static final String ssubsamplecontones = "subsamplecontones";	// PS, PDF, DCS
	static final String sbitmaplpi = "bitmaplpi";					// PS, PDF
	static final String simagelpi = "imagelpi";						// PS, PDF
	static final String sbitmaplpiunit = "bitmaplpiunit";			// PS, PDF
	static final String simagelpiunit = "imagelpiunit";				// PS, PDF
	/**
	 * The stored type differs per output type, so casts must follow the output type.
	 */
	static final String smaxbpp = "maxbpp";							// PS (integer), PDF (bool), PDF (str)
	static final String sresolution = "resolution";					// PS, PDF
	static final String sopi = "opi";								// PS, PDF
	static final String sopiextension = "opiextension";				// PDF
	static final String srollwidth = "rollwidth";					// PS
	static final String sformat = "format";							// PS, PDF
	static final String ssourceprofile = "sourceprofile";			// PS, PDF
	static final String sprooferprofile = "prooferprofile";			// PS, PDF
	static final String srenderingintent = "renderingintent";		// PS, PDF
	static final String sbgproclink = "bgproclink";					// PS
	/**
	 * This is a separate key from scmsconversiontype despite the similar name.
	 */
	static final String scmsconverttype="cmsconverttype";
	static final String scmsproduct="cmsproduct";					// PDF (boolean)
	static final String scompression = "compression";				// PDF
	static final String slpcompression = "lpcompression";			// PS
	static final String sctcompression = "ctcompression";			// PS
	static final String sfile = "file";								// PS
	static final String sdownloaded = "downloaded";					        // PS
	static final String sremappedplates = "remappedplates";			// PS
	static final String stocmyk = "tocmyk";							// PS
	static final String shalftone = "halftone";						// PS
	static final String srollgap = "rollgap";			            // PS
	static final String sdgc = "dgc";								// PS
	static final String sscreendgc = "screendgc";					// PS
	static final String sbgdevice = "bgdevice";						// PS
	static final String scdifilename = "cdifilename";				// PS
	static final String scdiperimeter = "cdiperimeter";				// PS
	static final String sappliedmark = "appliedmark";				// PS
	static final String sbatch = "batch";							// PS
	static final String sqrecorder = "qrecorder";					// PS
	static final String smulti = "multi";							// PS, Brix
	static final String sforceblackoverprint = "forceblackoverprint";	// PS, PDF, Brix
	static final String srollfeddevicesenabled = "rollfeddevicesenabled";	// PS
	static final String saccountformediawidth = "accountformediawidth";		// PS
	static final String smediawidth = "mediawidth";					// PS
	static final String sextragap = "extragap";						// PS
	static final String sxfileoptimise = "xfileoptimise";				// PS
	static final String ssmartxfileoptimise = "smartxfileoptimise";		// PS
	static final String scachexfileoptimise = "cachexfileoptimise";		// PS
	static final String sdirectoryxfileoptimise = "directoryxfileoptimise";	// PS
	static final String sxfileoptimisefiletypes = "xfileoptimisefiletypes";	// PS
	static final String sborders = "borders";
	
	static final String shex="hex";
	static final String snetserver="netserver";
	
	static final String sbitmapcomp="bitmapcomp";
	static final String sgrayscalecomp="grayscalecomp";
	static final String scolorcomp="colorcomp";
	
	static final String sRunInEditor = "RunInEditor";				// CD
	static final String sresolverversion="resolverversion";			// IDPS

	// Main panel: options specific for only some output types
	static final String sdcs2 = "dcs2";								// DCS
	
	// Options panel
	static final String snohair = "nohair";							// PS
	static final String snotabular = "notabular";					// PS
	/**
	 * The constant name and its value differ. The key actually used is "mapspot2cmyk".
	 */
	static final String smapspotcolors = "mapspot2cmyk";			// PDF
	static final String snoprocess = "noprocess";					// PS noProcess -> apdl calls it IgnorePrCol, brix this option is generated even in DCS
	static final String signorevarnishes = "ignorevarnishes";		// PS
	static final String scontourizetext = "contourizetext";			// PS
	static final String soverruleppd = "overruleppd";				// PS
	static final String sresolveblackoverprint="resolveblackoverprint";
	static final String sallowtechnical = "allowtechnical";			// PS
	/**
	 * Unlike the other keys, this one contains spaces and capitals and is matched exactly as
	 * written.
	 */
	static final String sTagResPureBlack = "Resolve pure black";	// Brix
		
	// PS Pagemaker filter Options panel
	static final String sdisablepathclipping="disablepathclipping";         // PS
	
	// Brix Options panel
	static final String sresolveoverprint="resolveoverprint";
	static final String straps ="traps";	

	// Imaging Options panel
	static final String santialias="antialias";
	static final String sdeletetranslucency="deletetranslucency";
	static final String sforcevigstoct = "forcevigstoct";
	static final String sforceblendstoct = "forceblendstoct";
	static final String sblendsteps = "blendsteps";
	static final String svignettenoise = "vignettenoise";
	static final String sallowpaintmode = "allowpaintmode";
	static final String sctresolution="ctresolution";
	
	/**
	 * This must hold a Boolean. APDL_TFontsPanel disables its font choices while it is true, and
	 * reacts to change events carrying this key.
	 */
	static final String sbitmapmode = "bitmapmode";
	static final String smergetype = "mergetype";
	static final String sctclustering = "ctclustering";
	static final String sabsclusterarea = "absclusterarea";
	static final String srelclusterarea = "relclusterarea";
	static final String sfastmode = "fastmode";
	
	// Import filters Options panel
	static final String sforcebitmapstoct = "forcebitmapstoct";
	static final String sclipbox = "clipbox";
	static final String sselectiononly = "selectiononly";
	static final String scutcomplex = "cutcomplex";
	static final String sPsoutMode= "PsoutMode";
	static final String sGroVersion = "GroVersion";
	static final String sSaveAllPaints = "SaveAllPaints";
	static final String sBlendToCT = "BlendToCT";
	static final String sSmoothBlend = "SmoothBlend";
	/**
	 * sResolution and sresolution differ only by case and are distinct keys.
	 */
	static final String sResolution = "Resolution";
	
	static final String sResolutionunit = "Resolutionunit";
	
	static final String sAntiAliasing = "AntiAliasing";
	static final String sGroupTransparancy = "GroupTransparancy";
	static final String sVignetteToCT = "VignetteToCT";
	static final String sVignetteNoise = "VignetteNoise";	
	static final String sSaveSelection = "SaveSelection";  // For ShowProgress, SaveSelection, PreRipCTsInOverprint - AI ESP, EPS ORIG, METAFILE, PDSSOURCE, PS, PS2, PS3
	static final String sShowProgress = "ShowProgress"; 
	/**
	 * This is a separate key from sShowProgress and does not follow the naming style of the other
	 * keys.
	 */
	static final String sBrixShowProgress = "BRIX_SHOW_PROGRESS"; // for METAFILE, PDSSOURCE
	static final String sPreRipCTsInOverprint = "PreRipCTsInOverprint"; 
	
	static final String simageresolution = "imageresolution";		// PS
	static final String sbitmapresolution = "bitmapresolution";		// PS
	
	static final String sbitmapresolutionunit = "bitmapresolutionunit";	// PS
	static final String simageresolutionunit = "imageresolutionunit";	// PS
	static final String sepsversion = "epsversion";						// PS
	/**
	 * This has the same value as sdcs2, so both constants read and write one and the same option.
	 */
	static final String sepsoutputtype = "dcs2";						// PS
	static final String spreviewresolution = "previewresolution";		// PS
	static final String spreviewresolutionunit = "previewresolutionunit";	// PS
	
	// Color Management panel
	static final String scmsconversiontype = "cmsconversiontype";		// PS
	static final String sUseColorManagement = "UseColorManagement";		// PDF	
	static final String sdevicecolorprofile = "devicecolorprofile";		// PS
	static final String sDeviceLinkProfile = "DeviceLinkProfile";		// PDF
	
	// PS Referencefile Options panel
	static final String shidetraplayer = "hidetraplayer";

	// PS Client panel
	static final String sversion = "version";							// PS
	static final String sjapanese="japanese";							// PS
	static final String sareatext="areatext";							// PS
	static final String sseparatable="separatable";						// PS	

	// PS Duplex Options panel
	static final String sboostx="boostx";								// PS
	/**
	 * sDuplex (Brix) and sduplex (PS) differ only by case and are distinct keys.
	 */
	static final String sDuplex="Duplex";								// Brix
	static final String sduplex="duplex";								// PS
	static final String sTumble="Tumble";								// Brix
	
	static final String sprintername="printername";					// Brix
	static final String sapplname="applname";							// Brix
	static final String scheckreachprinter="checkreachprinter";			// Brix(bool); IDPS(int)
	static final String skeeppsfileatprinterfailed="keeppsfileatprinterfailed";	// Brix
	
	// PDF
	static final String stxtcomp="txtcomp";								// PDF
	/**
	 * APDL_TFontsPanel reads and writes this as a Boolean for PDF and PDFX output.
	 */
	static final String sfntincl = "fntincl";							// PDF
	static final String slwres="lwres";									// PDF
	static final String sctres = "ctres";								// PDF
	static final String slpres = "lpres";								// PDF
	static final String spdfversion = "pdfversion";						// PDF
	static final String sforviewing="forviewing";						// PDF
	static final String soutputmode="outputmode";						// PDF
	static final String spdfoutputtype="pdfoutputtype";					// PDF
	static final String ssubsamplebitmapresolution= "subsamplebitmapresolution";	// PDF
	static final String ssubsamplecontoneresolution = "subsamplecontoneresolution";	// PDF
	static final String slwresunit="lwresunit";							// PDF
	
	/**
	 * These capitalised keys and the lowercase ones below differ only by case. They are distinct
	 * strings in a case-sensitive lookup.
	 */
	static final String sOpenPassword="OpenPassword";
	static final String sRequireOpenPassword="RequireOpenPassword";
	static final String sSecurityCompatibility="SecurityCompatibility";
	static final String sUsePasswordPermissions="UsePasswordPermissions";
	static final String sPermissionsPassword="PermissionsPassword";
	static final String sPermissionsPrinting="PermissionsPrinting";
	static final String sPermissionsChanges="PermissionsChanges";
	static final String sPermissionsEnableCopying="PermissionsEnableCopying";
	static final String sPermissionsEnableText="PermissionsEnableText";
	static final String sPermissionsPlainText="PermissionsPlainText";
	static final String sopenpassword="openpassword";			
	static final String srequireopenpassword="requireopenpassword";	
	static final String ssecuritycompatibility="securitycompatibility";
	static final String susepasswordpermissions="usepasswordpermissions";
	static final String spermissionspassword="permissionspassword";
	static final String spermissionsprinting="permissionsprinting";
	static final String spermissionschanges="permissionschanges";
	static final String spermissionsenablecopying="permissionsenablecopying";
	static final String spermissionsenabletext="permissionsenabletext";
	static final String spermissionsplaintext="permissionsplaintext";
	
	static final String sincludescreens="includescreens";			// PDF, PS
	static final String scropimages="cropimages";					// PDF
	static final String sUseLinkProfile="UseLinkProfile";			// PDF, IDPS
	static final String susedocumentassourceprofile="usedocumentassourceprofile";			// PDF
	static final String siccbasedcolorspace="iccbasedcolorspace";	// in PS connector it is globaloptions, PDF, IDPS
	static final String soutputintent="outputintent";			// in PS connector it is globaloptions, PDF
	static final String sjpeg2000quality="jpeg2000quality";
	static final String scolorcompGUI="colorcompGUI";
	static final String soptimizelosslesscomp="optimizelosslesscomp";
	/**
	 * The constant name is mixed case but the key is all lowercase.
	 */
	static final String sComputeInkCoverage="computeinkcoverage";
		
	// IDPS specific
	static final String snotes="notes";								// IDPS
	
}
