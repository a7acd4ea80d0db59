package com.ralletor.bg.core.lotus.Workflow.Imaging.task.Utils;

import com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf.IE_TJDFHandler;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf.LayCrimpHandler;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This dummy JdfFileInfo object is used only for files of type JDF.
 * Returns a JDF information object containing information of the chosen InputPDF/JDF.
 */

public class JdfFileInfo implements IFileInfo {

	// The handler of the input JDF
	private LayCrimpHandler iInputJDF;
	/**
	 * Static, so every JdfFileInfo shares it. It keeps the proxy of the first instance built, and
	 * later proxies are not used for dependency lookups.
	 */
	private static FileInfoFactory iFileInfoFactory = null;
	
	public JdfFileInfo(FS_TProxy aFsProxy, BG_TURL aJdfURL) throws Exception {
		if (iFileInfoFactory == null) {
			iFileInfoFactory = new FileInfoFactory(aFsProxy);
		}

		// Reading the creator needs the parsed JDF, so the handler is built before the check.
		iInputJDF = new LayCrimpHandler(aJdfURL);
		String creator = iInputJDF.getCreator();
		// A null creator is rejected. Any creator other than the three names, compared
		// case-insensitively, also makes the constructor throw.
		if (       (creator == null)
				|| (!creator.equalsIgnoreCase("Plato") && !creator.equalsIgnoreCase("BRIXSDB") && !creator.equalsIgnoreCase("ArtPro"))) {
			throw new Exception("only JDF from ArtPro, Plato or JDFExportTask is supported");
		}
	}

	/**
	 * Get the type of the file.
	 */
	public String getFileType() {
		return "JDF";
	}

	/**
	 * Returns the number of pages, always one for a JDF file.
	 */
	public BG_TUInt32 getNumberOfPages() {
		return new BG_TUInt32(1L);
	}

	/**
	 * Pages are not available for a JDF file, so this always throws.
	 */
	public Vector<BG_TUInt32> getPages() throws Exception {
		throw new Exception("Missing Pages");
	}

	/**
	 * Returns the horizontal size of the media in mm
	 */
	public double getHSize() throws Exception {
		double hsize;
		// JDF Xml unit is pt
		hsize = iInputJDF.getMediaSize().get("Width").doubleValue();
		// convert pt to mm
		hsize =  hsize * 25.4 / 72.0;
		return hsize;
	}

	/**
	 * Returns the vertical size of the media in mm
	 */
	public double getVSize() throws Exception {
		double vsize;
		// JDF Xml unit is pt
		vsize = iInputJDF.getMediaSize().get("Height").doubleValue();
		// convert pt to mm
		vsize = vsize * 25.4 / 72.0;
		return vsize;
	}

	/**
	 * Returns the left margin (bleed) of the page in mm
	 */
	public double getLeftMargin() {
		double retValue = (double) 0;
		return retValue;
	}

	/**
	 * Returns the right margin (bleed) of the page in mm
	 */
	public double getRightMargin() {
		double retValue = (double) 0; 
		return retValue;
	}

	/**
	 * Returns the top margin (bleed) of the page in mm
	 */
	public double getTopMargin() {
		double retValue = (double) 0;
		return retValue;
	}

	/**
	 * Returns the bottom margin (bleed) of the page in mm
	 */
	public double getBottomMargin() {
		double retValue = (double) 0;
		return retValue;
	}

	/**
	 * Returns the horizontal scale factor of the page
	 */
	public double getHScale() {
		double retValue = (double) 1;
		return retValue;
	}

	/**
	 * Returns the vertical scale factor of the page
	 */
	public double getVScale() {
		double retValue = (double) 1;
		return retValue;
	}

	/**
	 * This method gets a vector of all Inks derived from all the dependency files, restricted to the used inks.
	 */
	public Vector<Hashtable<String, Object>> getInks(){
		Vector<Hashtable<String, Object>> lALLInks = new Vector<Hashtable<String, Object>>();

		Vector<String> lUsedInks = null;
		try{
			// If the used inks cannot be read, lUsedInks stays null and no ink is filtered out.
			lUsedInks = getUsedInks();
		}catch (Exception ex) {}

		try {
			// The first failure in this block ends the walk, and the inks gathered so far are
			// still returned.
			Enumeration enu = getDependencies().elements();

			// loop over all dependencies
			while (enu.hasMoreElements()) {
				// get the current file info
				Hashtable hidep = (Hashtable) enu.nextElement();
				// A dependency that is itself JDF builds a JdfFileInfo, whose getInks walks its
				// own dependencies in turn.
				IFileInfo lFileInfo = iFileInfoFactory.getFileInfo((BG_TURL) hidep.get("URL"));

				// walk around all inks in all the files
				for (Object obj : lFileInfo.getInks()) {

					if (obj instanceof Hashtable) {
						// Hashtable equality compares all entries, so an ink repeated across files
						// with identical data is kept once.
						if (!lALLInks.contains(obj)){
							Hashtable lInk = (Hashtable) obj;
							String lInkName = (String) lInk.get("OriginalName");
							// if the ink is one of the inks used.
							if ((lUsedInks == null) || lUsedInks.contains(lInkName)) {
								//add the ink if is not already included in the vector 
								lALLInks.add(lInk);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return lALLInks;
	}

	/**
	 * This method gets the inks used in the file.
	 */
	public Vector<String> getUsedInks() throws Exception {

		Vector<String> lUinkst = new Vector<String>();

		Vector<Hashtable<String, Object>> layoutInks = iInputJDF.getInksFromJDF();

		for (Hashtable curto : layoutInks) {
			Hashtable<String, Object> ink = new Hashtable<String, Object>();
			String lInkName = (String) curto.get(IE_TJDFHandler.sInkName);
			// A layout ink without a name entry adds null to the list.
			lUinkst.add(lInkName);
		}
		return lUinkst;
	}

	/**
	 * This method gets whether screen registration marks are used or not. False means screen registration marks are not used.
	 */
	public Boolean getScreenReg() {
		return false;
	}

	/**
	 * 
	 * get a vector with all the dependencies for the file.
	 * 
	 * @return
	 * @throws Exception An exception will be thrown if an error occurred.
	 */
	public BG_TList getDependencies() throws Exception {
		Vector<String> deps = iInputJDF.getExternalReferences(true);
		BG_TList list = new BG_TList();
		for (String string : deps) {
			Hashtable dp = new Hashtable();
			// Stored under "URL" because getInks reads each dependency by that key.
			dp.put("URL", new BG_TURL(string));
			list.addElement(dp);
		}
		return list;
	}

	public Boolean isProxy() {
		return false;
	}
	
	@Override
	public Hashtable getColorSpace() throws Exception {
		return null;
	}

	@Override
	public Vector<Hashtable> getSurfacesInfo() throws Exception {
		return null;
	}
}
