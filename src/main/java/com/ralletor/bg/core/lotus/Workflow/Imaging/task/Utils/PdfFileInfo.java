/*
 * Builds an in-memory description of a print file from a file server query and exposes it through
 * getters. The constructor queries the required keys once with a long timeout. For PDF files it
 * may also fetch extended ink data from a remote PDFFileInfoServer. It then rewrites the ink list
 * (splitting off O-mask inks and attaching screen data) and derives per-page ink names, all in the
 * shared iFileInfo table. Every getter reads that table, except getSurfacesInfo, which queries the
 * file server again using the proxy and URL kept from construction.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task.Utils;

import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_IServer;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ImagingPublicOptionsUpdater;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Holds file info only for what the constructor loaded. Apart from getSurfacesInfo, the getters
 * reflect that single snapshot and do not refresh it.
 */
public class PdfFileInfo implements IFileInfo {
	
	/**
	 * Raw query result, rewritten in place by the constructor's update steps. Keys such as "Inks",
	 * "Inks_OMask" and "InkNamesPerPage" are replaced or added there.
	 */
	private Hashtable<String, Object> iFileInfo;
	/**
	 * Used both for the initial query and for the later surfaces query.
	 */
	private static final int iLongTimeOut = 5000 * 60; // 5 minutes
	private FS_TProxy 		iFileServer;
	private BG_TURL 			iFileUrl;
	
	final String sDotNameKey = "DotName";
	final String sDotshapeKey = "Dotshape";
	final String sFrequencyKey = "Frequency";
	final String sLpiKey = "LPI";
	final String sAngleKey = "Angle";
	final String sColorantKey = "Colorant";
	final String sOriginalNameKey = "OriginalName";
	
	
	//--------------------------------------------------------------------------
	public PdfFileInfo (FS_TProxy fsProxy, String serverName, BG_TURL inpUrl) throws Exception {
		// The query result must contain "Type" and "Inks", because the steps below read both
		// without fallback.
		iFileInfo = fsProxy.Query(iLongTimeOut, inpUrl, PM_IServer.sAllRequiredFileInfo);
		
		if(iFileInfo == null){
			throw new Exception("Could not get file info for input file '" + inpUrl.toString() + "'");
		}
				
		//-----------------------------------------------------
		// Get extended info
		Hashtable<String, Object> extendedInfo = null;
		// The type check here uppercases the type and uses contains. Any type string holding "pdf"
		// in any case qualifies for the extended info request, while updateInkInfo later requires
		// the type to equal "PDF" ignoring case.
		if(serverName != null && iFileInfo.get("Type").toString().toUpperCase().contains("PDF")) {
			try {
				BGM_TClient clt = new BGM_TClient(serverName, "PDFFileInfoServer");
				extendedInfo = (Hashtable<String, Object>) clt.RPC(180000, "GetExtendedInfo", new Object[] {inpUrl});
				clt.CancelConnection();
				clt = null;
			}
			catch(Exception e) {
				// A failed call leaves extendedInfo null. The ink update then falls back to the
				// ScreenSets data, and the per-page ink names are skipped.
				e.printStackTrace();
			}			
		}
	
		
		//overwrite the given info with the updated ink and separation info
		updateInkInfo(extendedInfo);
		// updateInkInfo must run before updateSeparationInfo, because it replaces "Inks" with the
		// list that the dot shape validation then works on.
		updateInksPerPage(extendedInfo);
		updateSeparationInfo();
		
		// kept for querying the surfaces info later on
		iFileServer = fsProxy;
		// Kept so getSurfacesInfo can issue its own query after construction.
		iFileUrl = inpUrl;
	}

	
	//--------------------------------------------------------------------------
	public String getFileType () {
		return iFileInfo.get("Type").toString();
	}

	//--------------------------------------------------------------------------
	public BG_TUInt32 getNumberOfPages () {
		Object 			pagesObj;
		BG_TUInt32 	nrPages;
		pagesObj = iFileInfo.get("NrPages");
		
		// A missing or differently typed "NrPages" entry is reported as a single page.
		if (pagesObj instanceof BG_TUInt32) {
			nrPages = (BG_TUInt32)pagesObj;
		} else {
			nrPages = new BG_TUInt32 (1L);
		}
	
		return nrPages;
	}
	
	//--------------------------------------------------------------------------
	public Vector<BG_TUInt32> getPages() {
		Vector<BG_TUInt32> 	pages = new Vector<BG_TUInt32>();
		BG_TUInt32 			page;

		Object rt = iFileInfo.get("Pages"); 
		// Only BG_TUInt32 elements are copied, and anything else in the list is dropped. A missing
		// or non-Vector "Pages" yields an empty vector, never null.
		if (rt != null && rt instanceof Vector<?> toBeCheckedVector){
			for(Object toBeCheckedPage: toBeCheckedVector) {
				if (toBeCheckedPage instanceof BG_TUInt32) {
					page = (BG_TUInt32) toBeCheckedPage;
	       			pages.add(page);
				}
			}				
		}
		return pages;
	}

	//--------------------------------------------------------------------------
	public double getHSize(){
		// The dimension getters unbox a Double, so a missing key throws NullPointerException and a
		// differently typed value throws ClassCastException.
		return (Double)iFileInfo.get("HSize");
	}

	//--------------------------------------------------------------------------
	public double getVSize(){
		return (Double)iFileInfo.get("VSize");
	}

	//--------------------------------------------------------------------------
	public double getLeftMargin(){
		return (Double)iFileInfo.get("LeftMargin");
	}

	//--------------------------------------------------------------------------
	public double getRightMargin(){
		return (Double)iFileInfo.get("RightMargin");
	}

	//--------------------------------------------------------------------------
	public double getTopMargin(){
		return (Double)iFileInfo.get("TopMargin");
	}

	//--------------------------------------------------------------------------
	public double getBottomMargin(){
		return (Double)iFileInfo.get("BottomMargin");
	}

	//--------------------------------------------------------------------------
	public double getHScale(){
		return (Double)iFileInfo.get("HScale");
	}

	//--------------------------------------------------------------------------
	public double getVScale(){
		return (Double)iFileInfo.get("VScale");
	}

	//--------------------------------------------------------------------------
	public Vector<Hashtable<String,Object>> getInks() {
		// After construction this holds only non-O-mask inks, each possibly duplicated once per
		// matching screen.
		return (Vector<Hashtable<String,Object>>)iFileInfo.get("Inks");
	}

	//--------------------------------------------------------------------------
	public Vector<Hashtable<String,Object>> getExtraInks() {
		// Filled by updateInkInfo with the inks whose "OMask" flag is true.
		return (Vector<Hashtable<String,Object>>)iFileInfo.get("Inks_OMask");
	}
	

	//--------------------------------------------------------------------------
	public Vector<Vector<String>> getInkNamesPerPage() {
		// Set only when extended info was available and complete. Otherwise it stays whatever the
		// query returned, which may be null.
		return (Vector<Vector<String>>)iFileInfo.get("InkNamesPerPage");
	}

	//--------------------------------------------------------------------------
	public Vector<Hashtable<String, Object>> getLayers() {
		return (Vector<Hashtable<String, Object>>)iFileInfo.get("Layers");
	}

	//--------------------------------------------------------------------------
	public Hashtable<String, Object> getScreenSets() {
		return (Hashtable<String, Object>)iFileInfo.get("ScreenSets");
	}
	
	//--------------------------------------------------------------------------
	private void updateSeparationInfo(){
		Vector<Hashtable<String,Object>> inks = getInks();
		// Validation runs only when "Inks" is present.
		if(inks instanceof Vector && inks != null) {
			Vector<Hashtable<String,Object>> updatedInks = validateDotshapes(inks);
			iFileInfo.put("Inks", updatedInks);
		}
	}
	
	
	//--------------------------------------------------------------------------
	private void updateInkInfo(Hashtable<String, Object> extendedInfo) {
		// Every entry must be a Hashtable, and the list itself must be present, or the loop throws
		// out of the constructor.
		Vector<Hashtable<String, Object>> allInks = (Vector<Hashtable<String, Object>>)iFileInfo.get("Inks");
		Vector<Hashtable<String, Object>> inks = new Vector<Hashtable<String, Object>>();
		Vector<Hashtable<String, Object>> oMaskInks = new Vector<Hashtable<String, Object>>();

		//-----------------------------------------------------
		// Split the inks into regular inks and O-mask inks
		for(Hashtable<String, Object> ink:allInks)
		{
			boolean oMask = false;
			
			Object   oMaskAttr = ink.get("OMask");
			// An ink without an "OMask" attribute is treated as a regular ink.
			if (oMaskAttr != null) oMask = ((Boolean)oMaskAttr).booleanValue();
			
			if(!oMask)
				inks.add(ink);
			else
				oMaskInks.add(ink);
		}
		iFileInfo.put("Inks_OMask", oMaskInks);
		// The cast assumes "Type" is stored as a String.
		String    type = (String)iFileInfo.get("Type");  

		// Only PDF inks have their screening reset and rebuilt. Other types keep their inks
		// unchanged, minus the O-mask ones.
		if(type.equalsIgnoreCase("PDF")) {
			
			// Always first remove the existing screening information, because this is
			// not good enough for our purposes.
			removeScreenInfo(inks);
			
			// Each regular ink expands into one entry per matching screen. For example, an ink
			// whose original name matches two entries in the extended info becomes two cloned inks
			// that differ only in LPI, Angle and Dotshape. An ink with no match is kept once with
			// the cleared screen values.
			if (extendedInfo != null) {
				Vector<Hashtable<String, Object>>inksBasedOnExtendedInfo = new Vector<Hashtable<String, Object>>();

				for(Hashtable<String, Object> ink:inks) {
					Hashtable<String, Object> inkWithScreen;
					// getInkAttribute turns a missing name into an empty string, so the
					// case-insensitive comparison never receives null.
					String colorantFromInk = (String)getInkAttribute(ink, sOriginalNameKey);
					Vector<Hashtable<String, Object>> screens = getScreensFromExtendedInfo(extendedInfo, colorantFromInk);
					if(screens.isEmpty()) {
						inksBasedOnExtendedInfo.add(ink);
					} else {
						for(Hashtable<String, Object> screen:screens) {
							inkWithScreen = getInkWithScreen(ink, screen);
							inksBasedOnExtendedInfo.add(inkWithScreen);
						}
					}
				}
				iFileInfo.put("Inks", inksBasedOnExtendedInfo);
			} else {
				// There is no extended info, so we must deduce screen information
				// from the screen set list. These do not have to correctly
				// correspond.
				Hashtable<String, Object> screenSets = (Hashtable<String, Object>)iFileInfo.get("ScreenSets");
				// With neither extended info nor screen sets, the inks keep the zeroed screen
				// values set by removeScreenInfo.
				if(screenSets == null || screenSets.isEmpty()) {
					iFileInfo.put("Inks", inks);
				} else {
					Vector<Hashtable<String, Object>>inksBasedOnScreenSets = new Vector<Hashtable<String, Object>>();
					for(Hashtable<String, Object> ink:inks) {
						String colorantFromInk = (String)getInkAttribute(ink, sOriginalNameKey);
						Vector<Hashtable<String, Object>> screens = getScreensFromScreenSets(screenSets, colorantFromInk);
						if(screens.isEmpty()) {
							inksBasedOnScreenSets.add(ink);
						} else {
							for(Hashtable<String, Object> screen:screens) {
								Hashtable<String, Object> inkWithScreen = getInkWithScreen(ink, screen);
								inksBasedOnScreenSets.add(inkWithScreen);
							}
						}
					}
					iFileInfo.put("Inks", inksBasedOnScreenSets);
				}
			}
		} else {
			iFileInfo.put("Inks", inks);
		}
		
	}
	
	//--------------------------------------------------------------------------
	private void removeScreenInfo(Vector<Hashtable<String,Object>> inks){
		for(Hashtable<String,Object> ink:inks){
			removeScreenInfo(ink);
		}
	}
	//--------------------------------------------------------------------------
	private void removeScreenInfo(Hashtable<String,Object> ink) {
        // Mutates the ink hashtables in place. Clones made afterwards by getInkWithScreen start
        // from these cleared values.
        ink.put(sDotshapeKey, "");
        ink.put(sLpiKey, 0.0);
        ink.put(sAngleKey, 0.0);
    }

	//--------------------------------------------------------------------------
	static private Object getInkAttribute(Hashtable<String, Object> ink, String key)
	{
		Object attr = null;
		try {
			attr = ink.get(key);
		} catch (Exception e) {
			// ignored, a missing attribute is returned as an empty string
		}
		// Missing attributes come back as an empty string, never null. Callers can therefore cast
		// to String and compare safely.
		if (attr == null) attr = "";
		return attr;
	}

	//--------------------------------------------------------------------------
	private Vector<Hashtable<String, Object>> getScreensFromExtendedInfo(
			Hashtable<String, Object> extendedInfo, String colorantFromInk) {
		Vector<Hashtable<String, Object>> screens = new Vector<Hashtable<String, Object>>();
		
		// The four vectors are parallel arrays: position i in each describes the same ink.
		// "Ink.OriginalNames" must be present, or the loop below throws out of the constructor.
		Vector<String> originalNames = (Vector<String>)extendedInfo.get("Ink.OriginalNames");
		Vector<String> dotShapes = (Vector<String>)extendedInfo.get("Ink.DotShape");
		Vector<Double> angles = (Vector<Double>)extendedInfo.get("Ink.AnglesD");
		Vector<Double> rulings = (Vector<Double>)extendedInfo.get("Ink.LineaturesD");
	
		// Every position whose original name matches, ignoring case, contributes a screen.
		// Duplicated names therefore yield several screens.
		for(int index = 0; index < originalNames.size(); index++) {
			String originalName = originalNames.get(index);
			if(colorantFromInk.equalsIgnoreCase(originalName)) {
				// found matching ink
				// create screen for the ink
                Hashtable<String, Object> scr = new Hashtable<String, Object>();

                // screen
                try {
	                // Hashtable rejects null values, and get throws on a too-short vector. Either
	                // way, the screen for this position is skipped.
	                scr.put(sDotNameKey, dotShapes.get(index));
	                scr.put(sAngleKey, angles.get(index));
	                scr.put(sFrequencyKey, rulings.get(index));

	                // add the screen
	                screens.add(scr);
                } catch (Exception e) {
                	// incomplete screen data, the screen is skipped
                }
			}
		}

		return screens;
  	}

	//--------------------------------------------------------------------------
	private void updateInksPerPage(Hashtable<String, Object> extendedInfo) {
		if(extendedInfo != null) {
			try {
				// "Ink.Names" and "Ink.OriginalNames" are parallel lists indexed by the 1-based
				// ink numbers in "Page.Inks".
				Vector<String> inkNames = (Vector<String>)extendedInfo.get("Ink.Names");
				Vector<String> inkOriginalNames = (Vector<String>)extendedInfo.get("Ink.OriginalNames");
	
				Object inksPerPageObject = extendedInfo.get("Page.Inks");
				Object pageStartObject = extendedInfo.get("Page.Start");
				Object pageEndObject = extendedInfo.get("Page.End");
				Object pageRangesObject = extendedInfo.get("Page.Ranges");
				
				// All four page entries must be present with the expected types. Otherwise
				// "InkNamesPerPage" is left untouched.
				if(inksPerPageObject != null && inksPerPageObject instanceof Vector) {
					if(pageStartObject != null && pageStartObject instanceof Vector) {
						if(pageEndObject != null && pageEndObject instanceof Vector) {
							if(pageRangesObject != null && pageRangesObject instanceof BG_TUInt32) {
								Vector<Vector<BG_TUInt32>> inksPerPage = (Vector<Vector<BG_TUInt32>>)inksPerPageObject;
								Vector<BG_TUInt32> pageStart = (Vector<BG_TUInt32>)pageStartObject;
								Vector<BG_TUInt32> pageEnd = (Vector<BG_TUInt32>)pageEndObject;
								// The range count drives the loop, so "Page.Inks", "Page.Start"
								// and "Page.End" must each hold at least this many entries, or the
								// catch below ends the update.
								int pageRanges =((BG_TUInt32)pageRangesObject).intValue();
								Vector<Vector<String>> inkNamesPerPage = new Vector<Vector<String>>();
				
								for(int index = 0; index < pageRanges; index++) {
									Vector<BG_TUInt32> inksOfPage = inksPerPage.get(index);
									Vector<String> inkNamesOfPage = new Vector<String>();
									for(BG_TUInt32 inkIndex:inksOfPage) {
										// Ink numbers are 1-based. Ink number 2, for example,
										// reads position 1 of both name lists.
										String inkName = inkNames.get(inkIndex.intValue() - 1);
										String inkOriginalName = inkOriginalNames.get(inkIndex.intValue() - 1);
										// The longer of the two names is kept. With the name "Spot
										// 1" and the original name "Spot 1 Gloss", the page lists
										// "Spot 1 Gloss".
										inkNamesOfPage.add(inkOriginalName.length() > inkName.length()? inkOriginalName : inkName);
									}
									int startPage = pageStart.get(index).intValue();
									int endPage = pageEnd.get(index).intValue();
				
									// Each page from start to end, inclusive, shares the same name
									// list object.
									for(int i =startPage; i <= endPage; i++){
										// Insertion at position i needs the vector to already hold
										// at least i entries. The ranges must therefore continue
										// the pages in order from the current size, or the insert
										// throws and nothing is stored.
										inkNamesPerPage.add(i, inkNamesOfPage);							
									}
								}
				
								iFileInfo.put("InkNamesPerPage", inkNamesPerPage);
							}
						}
					}
				}
			}catch(Exception e) {
				// ignored, the ink names per page are then not available
			}
		}
	}

	//--------------------------------------------------------------------------
	private Vector<Hashtable<String,Object>> getScreensFromScreenSets(Hashtable<String,Object> screenSets, String colorantFromInk) {
	// set up a vector that contains all screens for the visual screens
	  Vector<Hashtable<String,Object>> screens = new Vector<Hashtable<String,Object>>();
	
		// Searches every screen set. A colorant found in two sets therefore yields two screens,
		// and the result order follows the Hashtable's iteration order.
		Iterator<?> scrit = screenSets.values().iterator();
		while(scrit.hasNext()) {
			// Each value must be a BG_TList of Hashtable screens, or the cast throws out of the
			// constructor.
			BG_TList scrSet = (BG_TList)scrit.next();
			if((!scrSet.isEmpty())){
				for (int index = 0; index < scrSet.size(); index++){
					Hashtable<String,Object> scr = (Hashtable<String,Object>) scrSet.elementAt(index);			
					String colorant = (String)getInkAttribute(scr, sColorantKey);
					if(colorantFromInk.equalsIgnoreCase(colorant)) { // Comparing in case insensitive manner
						screens.add(scr);
					}
				}
			}
		}
	return screens;
}

	//--------------------------------------------------------------------------
	private Hashtable<String, Object> getInkWithScreen(Hashtable<String, Object> ink, Hashtable<String, Object> screen) {
		// The clone is shallow. The three keys replaced below are independent per copy, but
		// mutable values such as nested tables stay shared with the source ink.
		Hashtable<String, Object> inkWithScreen = (Hashtable<String, Object>)ink.clone();
		// Maps screen keys onto ink keys: Frequency to LPI, Angle to Angle, and DotName to
		// Dotshape. A missing screen value becomes an empty string.
		inkWithScreen.put(sLpiKey, getInkAttribute(screen, sFrequencyKey));
		inkWithScreen.put(sAngleKey, getInkAttribute(screen, sAngleKey));
		inkWithScreen.put(sDotshapeKey, getInkAttribute(screen, sDotNameKey));
		return inkWithScreen;
	}

	//--------------------------------------------------------------------------
	private static Vector<Hashtable<String,Object>> validateDotshapes(Vector<Hashtable<String,Object>> inks) {
		for(Hashtable<String,Object> ink:inks){
			Object dotshape = ink.get("Dotshape");
			
			// Only String dot shapes are passed through
			// ImagingPublicOptionsUpdater.validateDotshape. The ink tables are updated in place,
			// and the same vector is returned.
			if(dotshape instanceof String){
				ink.put("Dotshape", ImagingPublicOptionsUpdater.validateDotshape((String)dotshape));
			}

		}
		return inks;
	}

	
	//--------------------------------------------------------------------------
	public Vector<String> getUsedInks() throws Exception{
		//not implemented
		return null;
	}
	//--------------------------------------------------------------------------
	public BG_TList getDependencies() throws Exception{
		// Returns null when the query gave no "DependenciesEx" entry.
		return (BG_TList)iFileInfo.get("DependenciesEx"); 
	}

	//--------------------------------------------------------------------------
	public Boolean getScreenReg() {
		// Missing or non-Boolean values read as false. isProxy and isTrapped follow the same rule.
		Boolean screenRegistration = false;
		Object screenReg = iFileInfo.get("ScreenReg");
		
		if (screenReg instanceof Boolean) {
			screenRegistration = (Boolean)screenReg;
		}
		
		return screenRegistration;
	}
	//--------------------------------------------------------------------------
	public Boolean isProxy() {
		Boolean proxy = false;
		Object isProxyPdf = iFileInfo.get("IsProxy");
		
		if (isProxyPdf instanceof Boolean) {
			proxy = (Boolean)isProxyPdf;
		}
		
		return proxy;
	}
	//--------------------------------------------------------------------------
	public Hashtable getColorSpace() {
		Hashtable<String,Object> colorSpace = null;

		Object rt =iFileInfo.get("ColorSpace"); 
		// Returns null unless the entry is a Hashtable.
		if (rt != null && rt instanceof Hashtable){
			colorSpace = (Hashtable<String,Object>) rt ; 
		}
		return colorSpace;	
	}	
	
	//--------------------------------------------------------------------------
	
	public Vector<Hashtable> getSurfacesInfo() throws Exception {
		Vector<Hashtable> result = null;
		Hashtable<String, Object>fsInfo = null;
		String[] recInfo;
		
		String sSurfaces = "Imp.Surfaces";
			recInfo = new String[] {sSurfaces};
			// A fresh query on every call, using the long timeout. Results are not cached in
			// iFileInfo.
			fsInfo = iFileServer.Query(iLongTimeOut, iFileUrl, recInfo);
			Object rt = fsInfo.get(sSurfaces);
			// Returns null when the server gives no "Imp.Surfaces" entry or a non-Vector value.
			if (rt != null && rt instanceof Vector){
				result = (Vector<Hashtable>) rt ; 
				
			} 
					
		return result;
	}
	
	//---------------------------------------------------------------------------
	public Boolean isTrapped(){
		Boolean trapped = false;
		Object isTrapped = iFileInfo.get("IsTrapped");
		
		if (isTrapped instanceof Boolean) {
			trapped= (Boolean)isTrapped;
		}
		
		return trapped;
	}


}
