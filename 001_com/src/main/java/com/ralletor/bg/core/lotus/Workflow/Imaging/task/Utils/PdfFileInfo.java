package com.ralletor.bg.core.lotus.Workflow.Imaging.task.Utils;

import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_IServer;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Returns a PDF information object containing information of the chosen InputPDF.
 * 
 */

public class PdfFileInfo implements IFileInfo {

	/**
	 * Timeout passed to the full file info query and to the surfaces query.
	 */
	private static final int sLongTimeOut = 300000;
	
	private Hashtable<String, Object> iFileInfo;
	private FS_TProxy iFileServer;
	private BG_TURL iFileUrl;

	public PdfFileInfo(FS_TProxy aFileServer, BG_TURL aPdfFileUrl) throws Exception {

		// iFileInfo must be filled before updateSeparationInfo, which reads the inks from it.
		iFileInfo = aFileServer.Query(sLongTimeOut, aPdfFileUrl, PM_IServer.sAllRequiredFileInfo);
		updateSeparationInfo();
		iFileServer = aFileServer;
		iFileUrl = aPdfFileUrl;
	}

	/**
	 * Get the type of the file.
	 */
	public String getFileType() {
		String retValue = iFileInfo.get("Type").toString(); 
		return retValue; 
	}

	/**
	 * Returns the number of pages in the pdf file.
	 */
	public BG_TUInt32 getNumberOfPages() {
		BG_TUInt32 lNrPages = null;

		Object obj = iFileInfo.get("NrPages");

		if (obj instanceof BG_TUInt32) {
			lNrPages = (BG_TUInt32) obj;
		} else {
			// A missing or differently typed page count is reported as one page.
			lNrPages = new BG_TUInt32(1L);
		}

		return lNrPages;
	}

	/**
	 * Returns a Vector holding the pages in the pdf file.
	 */
	public Vector<BG_TUInt32> getPages() {
		Vector<BG_TUInt32> lPages = new Vector<BG_TUInt32>();

		Object obj = iFileInfo.get("Pages");

		// Yields an empty vector when the key is absent; entries that are not BG_TUInt32 are
		// skipped.
		if (obj != null && obj instanceof Vector) {
			// every page is represented by a BG_TUInt32
			Iterator it = ((Vector)obj).iterator();
			while (it.hasNext()) {
				obj = it.next();
				if (obj instanceof BG_TUInt32) {
					BG_TUInt32 page = (BG_TUInt32) obj;
					lPages.add(page);
				}
			}
		}

		return lPages;
	}

	/**
	 * Returns the horizontal size of the pdf page
	 */
	public double getHSize() {
		// Throws if "HSize" is missing or not a Double; the same holds for the other size, margin
		// and scale getters.
		double retValue = ((Double) iFileInfo.get("HSize")).doubleValue();
		return retValue;
	}

	/**
	 * Returns the vertical size of the pdf page
	 */
	public double getVSize() {
		double retValue = ((Double) iFileInfo.get("VSize")).doubleValue();
		return retValue;
	} 

	/**
	 * Returns the left margin (bleed) of the pdf page
	 */
	public double getLeftMargin() {
		double retValue = ((Double) iFileInfo.get("LeftMargin")).doubleValue();
		return retValue;
	}

	/**
	 * Returns the right margin (bleed) of the pdf page
	 */
	public double getRightMargin() {
		double retValue = ((Double) iFileInfo.get("RightMargin")).doubleValue();
		return retValue;
	}

	/**
	 * Returns the top margin (bleed) of the pdf page
	 */
	public double getTopMargin() {
		double retValue = ((Double) iFileInfo.get("TopMargin")).doubleValue();
		return retValue;
	}

	/**
	 * Returns the bottom margin (bleed) of the pdf page
	 */
	public double getBottomMargin() {
		double retValue = ((Double) iFileInfo.get("BottomMargin")).doubleValue();
		return retValue;
	} 

	/**
	 * Returns the horizontal scale factor of the pdf page
	 */
	public double getHScale() {
		double retValue = ((Double) iFileInfo.get("HScale")).doubleValue();
		return retValue;
	}

	/**
	 * Returns the vertical scale factor of the pdf page
	 */
	public double getVScale() {
		double retValue = ((Double) iFileInfo.get("VScale")).doubleValue();
		return retValue;
	}

	/**
	 * This method gets the vector of inks from the file info.
	 */
	public Vector<Hashtable<String, Object>> getInks() {
		// Returns null when the file info holds no "Inks" entry.
		return (Vector<Hashtable< String , Object>>) iFileInfo.get("Inks");
	}

	/**
	 * This method replaces the dot shape values of the inks that are not valid
	 *
	 */
	private void updateSeparationInfo() {
		Object obj = getInks();

		// Without an ink vector nothing is changed.
		if (obj instanceof Vector) {
			@SuppressWarnings("unchecked")
			Vector<Hashtable<String, Object>> inks = (Vector<Hashtable<String, Object>>) obj;

			inks = validateDotshape(inks);

			// validateDotshape edits the ink tables in place, so this put stores the same vector
			// again.
			iFileInfo.put("Inks", inks);
		}
	}

	/**
	 * This method converts the "SimpleDot" and "None" dot shapes to an empty string.
	 * @param inks
	 * @return
	 */
	private static Vector<Hashtable<String, Object>> validateDotshape(Vector<Hashtable<String, Object>> inks) {
		for (Hashtable<String, Object> hashtable : inks) {
			Object obj = hashtable.get("Dotshape");
			if (obj instanceof String) {
				String inkDotShape = (String) obj;
				// Compared case-insensitively; dot shapes that are not strings are left alone.
				if (inkDotShape.equalsIgnoreCase("SimpleDot") || inkDotShape.equalsIgnoreCase("None")) {
					hashtable.put("Dotshape","");
				}
			}
		}
		return inks;
	}

	/**
	 * This method gets a vector of used Inks.
	 * If the file info does not hold them, they are queried from the file server.
	 */
	public Vector<String> getUsedInks() throws Exception {

		Vector<String> lUsedInks;

		// When absent, the file server is asked again on every call; the result is not stored in
		// iFileInfo.
		if (!iFileInfo.containsKey("UsedInks")) {
			lUsedInks = (Vector<String>) iFileServer.Query(iFileUrl, "UsedInks");
		} else {
			lUsedInks = (Vector<String>) iFileInfo.get("UsedInks");
		}
		return lUsedInks;
	}

	/**
	 * This method gets whether screen registration marks are used or not. False means screen registration marks are not used.
	 */
	public Boolean getScreenReg() {
		Boolean retValue = false;

		Object obj = iFileInfo.get("ScreenReg");

		if (obj instanceof Boolean) {
			retValue = (Boolean) obj;
		}

		return retValue;
	}

	/**
	 * get a vector with all the dependencies for the file.
	 * 
	 * @return
	 * @throws Exception An exception will be thrown if an error occurred.
	 */
	public BG_TList getDependencies() throws Exception {
		// Returns null when the key is absent.
		return (BG_TList) iFileInfo.get("DependenciesEx");
	}

	public Boolean isProxy() {
		Boolean retValue = false;

		Object obj = iFileInfo.get("IsProxy");

		if (obj instanceof Boolean) {
			retValue = (Boolean) obj;
		}

		return retValue;
	}

	public Hashtable getColorSpace() {
		Hashtable retValue = null;
		
		Object obj = iFileInfo.get("ColorSpace");
		if (obj != null && (obj instanceof Hashtable)) {
			retValue = (Hashtable) obj;
		}
		
		return retValue;
	}

	public Vector<Hashtable> getSurfacesInfo() throws Exception{
		Vector<Hashtable> Surfaces = null;
		Object surfobj = null;
		String[] lFileInfo = { "Imp.Surfaces" };

		// sync request to the file server.
		Hashtable fi = iFileServer.Query(sLongTimeOut, iFileUrl, lFileInfo);

		surfobj = fi.get("Imp.Surfaces");
		if (surfobj != null && surfobj instanceof Vector) {
			Surfaces = (Vector<Hashtable>) surfobj;
		}
		return Surfaces;
	}

}
