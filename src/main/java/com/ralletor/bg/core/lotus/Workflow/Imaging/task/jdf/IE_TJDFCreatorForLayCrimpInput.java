/*
 * Builds a JDF whose run lists, layout and inks are supplied by the caller rather than derived
 * from the template. The caller passes run lists through setInputRunList, a layout through
 * setLayout or createUnionLayout, and layout inks through setInks. setJobInks and setInkSet merge
 * those layout inks into the given ink data before delegating to the base handler, so setInks must
 * come first. update appends the stored run lists and installs the stored layout into the
 * imposition, and only then runs the base update.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.cip4.jdflib.core.JDFResourceLink;
import org.cip4.jdflib.datatypes.JDFMatrix;
import org.cip4.jdflib.datatypes.JDFRectangle;
import org.cip4.jdflib.datatypes.JDFXYPair;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.resource.JDFSignature;
import org.cip4.jdflib.resource.process.JDFContentObject;
import org.cip4.jdflib.resource.process.JDFLayout;
import org.cip4.jdflib.resource.process.JDFMedia;
import org.cip4.jdflib.resource.process.JDFRunList;
import org.cip4.jdflib.resource.process.JDFSurface;
import org.cip4.jdflib.resource.process.postpress.JDFSheet;

public class IE_TJDFCreatorForLayCrimpInput extends IE_TJDFHandler {

	/**
	 * Run lists from the "Document" key, appended and linked as Document inputs during update.
	 */
	private Vector<JDFRunList> inputDocumentRunLists = new Vector<JDFRunList>();
	/**
	 * Run lists from the "Marks" key that have child elements, linked as Marks inputs during
	 * update.
	 */
	private Vector<JDFRunList> inputMarksRunLists = new Vector<JDFRunList>();
	private JDFLayout iLayoutFromLayCrimpInput;
	/**
	 * Iterated by setJobInks and setInkSet without a null check, so setInks must be called before
	 * them.
	 */
	private Vector<Hashtable<String, Object>> iLayoutInks;

	public IE_TJDFCreatorForLayCrimpInput(File templateFile) throws Exception {
		super(templateFile);
	}

	/**
	 * Expects a Hashtable from a type key to a Vector of JDFRunList; keys are matched to
	 * "Document" and "Marks" ignoring case, and other keys, non-vector values and non-runlist
	 * elements are skipped. Each call adds to the stored lists without clearing them. Example:
	 * {"marks": [empty rl1, rl2 with children]} stores only rl2.
	 */
	public void setInputRunList(Object obj) {
		if (obj instanceof Hashtable) {
			Hashtable<?, ?> runLists = (Hashtable) obj;
			Enumeration<?> keys = runLists.keys();
			while (keys.hasMoreElements()) {
				Object objKey = keys.nextElement();
				if (objKey != null && objKey instanceof String) {
					String rlType = (String) objKey;
					Object objRl = runLists.get(rlType);
					if (objRl instanceof Vector) {
						Vector<?> lsRunList = (Vector) objRl;
						Iterator<?> it = lsRunList.iterator();
						while (it.hasNext()) {
							Object rl = it.next();
							if (rl instanceof JDFRunList) {
								JDFRunList runList = (JDFRunList) rl;
								if (rlType.equalsIgnoreCase("Document")) {
									inputDocumentRunLists.add(runList);
								} else if (rlType.equalsIgnoreCase("Marks")) {
									if (runList.hasChildElements()) {
										inputMarksRunLists.add(runList);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Arguments that are not a JDFLayout, null included, leave the stored layout unchanged.
	 */
	public void setLayout(Object obj) {
		if (obj instanceof JDFLayout){
			iLayoutFromLayCrimpInput = (JDFLayout)obj;
		}
	}

	/**
	 * Creates a new union layout holding the distinct content objects of all surfaces of the given layout.
	 * @param obj
	 */
	public void createUnionLayout(Object obj) {
		JDFSheet lSheet;
		JDFSignature lSignature;
		JDFSurface lSurface;
		Vector<JDFContentObject> lLVOBjects = new Vector<JDFContentObject>();

		// The argument must be a JDFLayout with at least one media, since it is cast and its first
		// media is read.
		JDFLayout lLayout = (JDFLayout)obj;

		// The new Layout resource replaces any layout given earlier through setLayout.
		iLayoutFromLayCrimpInput = (JDFLayout)iJDFResources.appendParameterResource("Layout", true);

		JDFMedia lMedia = iLayoutFromLayCrimpInput.appendMedia();
		JDFMedia lCuFMedia = null;
		lCuFMedia = lLayout.getMedia(0);
		lMedia.setMediaUnit(lCuFMedia.getMediaUnit());
		lMedia.setDimension(lCuFMedia.getDimension());

		// Each loop stops when the getter returns null, so every signature, sheet and surface is
		// visited, and addObject keeps a repeated content object once.
		for (int i = 0; (lSignature = lLayout.getSignature(i)) != null; i++) {
			for (int j = 0; (lSheet = lSignature.getSheet(j)) != null; j++) {
				for (int q = 0; (lSurface = lSheet.getSurface(q)) != null; q++) {
					Vector<JDFContentObject> jcos = getObjects(lSurface);
					for (JDFContentObject co : jcos) {
						addObject(co, lLVOBjects);
					}
				}
			}
		}
		// All collected objects end up on the front surface of a single sheet in a single
		// signature.
		lSignature = iLayoutFromLayCrimpInput.appendSignature();
		lSheet = lSignature.appendSheet();
		lSurface = lSheet.appendFrontSurface();
		for ( JDFContentObject co : lLVOBjects) {
			JDFContentObject lCO = lSurface.appendContentObject();
			JDFMatrix lCTM = null;
			String lSrcClPh =  "";
			JDFRectangle lClBox = null;
			int lord = 0;
			JDFXYPair lPhaseOrigin = null;

			lCTM = co.getCTM();
			lCO.setCTM(lCTM);
			lSrcClPh = co.getSourceClipPath();
			// CTM and Ord are always copied, while clip path, clip box and halftone phase origin
			// are copied only when present.
			if (!lSrcClPh.isEmpty()){
				lCO.setSourceClipPath(lSrcClPh);
			}
			lClBox = co.getClipBox();
			if (lClBox != null){
				lCO.setClipBox(lClBox);
			}
			lord = co.getOrd();
			lCO.setOrd(lord);
			lPhaseOrigin = co.getHalfTonePhaseOrigin();
			if (lPhaseOrigin != null){
				lCO.setHalfTonePhaseOrigin(lPhaseOrigin);
			}
		}
	}

	private void addObject(JDFContentObject aCO, Vector<JDFContentObject> aLVOBjects){
		boolean bexist = false;
		// Only the first stored object with an equal CTM is compared; the loop breaks there, so
		// later stored objects with that CTM are never checked.
		JDFMatrix lCTM = aCO.getCTM();
		for (JDFContentObject co : aLVOBjects){
			JDFMatrix lCtM = co.getCTM();
			if (lCTM.equals(lCtM)){
				JDFRectangle lClBoxNew = aCO.getClipBox();
				JDFRectangle lClBoxOld = co.getClipBox();
				// A clip box on just one of the two objects counts as different; two missing clip
				// boxes count as equal.
				if (lClBoxNew == null || lClBoxOld == null){
					if (lClBoxNew == null && lClBoxOld == null){
						bexist = true;
					}
				}else{
					if (lClBoxNew.equals(lClBoxOld)){
						bexist = true;
					}
				}
				break;
			}
		}
		if (!bexist){
			aLVOBjects.addElement(aCO);
		}
	}

	private Vector<JDFContentObject> getObjects(JDFSurface aSurface) {
		JDFContentObject lContentObject;
		Vector<JDFContentObject> lCOs = new Vector<JDFContentObject>();
		for (int x = 0; (lContentObject = aSurface.getContentObject(x)) != null; x++) {
			lCOs.add(lContentObject);
		}
		return lCOs;
	}

	/**
	 * Stores the caller's vector itself, so later changes to it are seen by setJobInks and
	 * setInkSet.
	 */
	public void setInks(Vector<Hashtable<String, Object>> aLayoutInks) {
		iLayoutInks = aLayoutInks;
	}

	/**
	 * Set the job inks, a merge of appended inks and the inks from the layout file.
	 */
	@Override
	public void setJobInks(Vector<Hashtable<String, Object>> aInks, boolean aSelected) {
		// Merging runs only when aSelected is false; otherwise the inks go straight to the base
		// handler.
		if (!aSelected) {
			// match every layout ink against the given inks
			for (Hashtable<String, Object> hashtable : iLayoutInks) {
				String inkName = (String) hashtable.get(IE_TJDFHandler.sInkName);
				Hashtable<String, Object> hInk = null;
				// Lookup runs in three passes: exact name, then name ignoring case, then short
				// name exactly or ignoring case. A match found only by short name changes nothing.
				hInk = getInk(aInks, inkName, false, false);
				if (hInk == null) {
					hInk = getInk(aInks, inkName, true, false); // 2nd pass, ignoring case
					if (hInk == null) {
						hInk = getInk(aInks, inkName, true, true); // 3rd pass, short names
						if (hInk == null) {
							// last chance: create a new ink with the layout ink name (including case)
							Hashtable<String, Object> ink = new Hashtable<String, Object>();
							ink.put(IE_TJDFHandler.sInkName, inkName);
							ink.put(IE_TJDFHandler.sInkColorBookEntry, inkName);
							ink.put(IE_TJDFHandler.sInkColorBook, hashtable.get(IE_TJDFHandler.sInkColorBook));
							ink.put(IE_TJDFHandler.sInkSelected, true);
							ink.put(IE_TJDFHandler.sInkDefault, false);
							aInks.add(ink);
						}
					} else{
						//sets the name of layout to JDF
						Hashtable<String, Object> hiAux = (Hashtable<String, Object>) hInk.clone();
						hiAux.put(IE_TJDFHandler.sInkName, inkName);
						aInks.add(hiAux);	
						continue;
					}
				}else{
					// a default ink that is not selected gets selected
					if (!isSelected(hInk) && isDefault(hInk)) {
						hInk.put("selected", true);
					}
				}
			}
		}
		// The base handler receives aInks including every ink added above.
		super.setJobInks(aInks, aSelected);
	}

	/**
	 * Overrides the set InkSet function.
	 * Adds the CMYK layout inks that are not yet in the ink set.
	 */
	@Override
	public void setInkSet(Vector<String> aInksSet) {
		// Appends each CMYK layout ink missing from the caller's vector, changing that vector in
		// place.
		for (Hashtable<String, Object> hi : iLayoutInks){
			String linkname = (String)hi.get(IE_TJDFHandler.sInkName);
			if (isCMYK(hi)){
				if (!aInksSet.contains(linkname)){
					aInksSet.add(linkname);
				}
			}
		}
		super.setInkSet(aInksSet);
	}

	@Override
	/**
	 * Creates the imposition from the input before the update of the handler.
	 */
	public boolean update() throws Exception {
		// Run lists and layout must be in the JDF before the base update runs, so this order is
		// kept.
		createImpositionForLayCrimpInput();
		return super.update();
	}

	/**
	 * This method add the InputRunlists and copies the layout from the input.
	 */
	private void createImpositionForLayCrimpInput() {
		appendAllInputRunLists();
		iJDFImposition.setLayout(iLayoutFromLayCrimpInput);
	}

	/**
	 * This adds all input runlists to the JDF.
	 */
	private void appendAllInputRunLists() {
		for (JDFRunList runList : inputDocumentRunLists) {
			iJDFResources.appendResource(runList, true);
			iJDFResources.linkResource(runList, JDFResourceLink.EnumUsage.Input, JDFNode.EnumProcessUsage.Document);
		}
		for (JDFRunList runList : inputMarksRunLists) {
			iJDFResources.appendResource(runList, true);
			iJDFResources.linkResource(runList, JDFResourceLink.EnumUsage.Input, JDFNode.EnumProcessUsage.Marks);
		}
	}

	/**
	 * Returns the first ink whose name equals aInkName ignoring case, or null; aInkName must not
	 * be null.
	 */
	private Hashtable<String, Object> getInk(Vector<Hashtable<String, Object>> aInks, String aInkName){
		Hashtable<String, Object> aux;
		for (Hashtable<String, Object> aElem : aInks){
			aux = aElem;
			String linkname = (String) aux.get(IE_TJDFHandler.sInkName);
			if (aInkName.equalsIgnoreCase(linkname)){
				return aux;
			}
		}
		return null;
	}

	/**
	 * @param aInks - collection of inks to get from
	 * @param aInkName
	 * @param aUseIgnoreCase
	 * @param aUseNickName
	 * @return
	 */
	private Hashtable<String, Object> getInk(Vector<Hashtable<String, Object>> aInks, String aInkName, boolean aUseIgnoreCase, boolean aUseNickName){
		// Both tests run per element, so with aUseIgnoreCase an earlier case-only match wins: for
		// names ["cyan", "Cyan"], looking up "Cyan" returns "cyan". An element without the key
		// never matches.
		for (Hashtable<String, Object> aElem : aInks) {
			String linkname = null;
			if (aUseNickName) //special case for looking for nick names
			{
				linkname = (String) aElem.get(IE_TJDFHandler.sInkShortName);
			} else {
				linkname = (String) aElem.get(IE_TJDFHandler.sInkName);
			}
			if (aInkName.equals(linkname)) {
				return aElem;
			}
			if (aUseIgnoreCase && aInkName.equalsIgnoreCase(linkname)) {
				return aElem;
			}
		}
		return null;
	}

}
