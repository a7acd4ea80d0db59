/*
 * Holds the imposition parameters the creator fills in: media size, resolution, pages, CTM, clip
 * box, background file and halftone phase data. In update it post-processes the Layout handed over
 * by setLayout, then appends it to the resources. update fails unless a Layout was set; it marks
 * surfaces and content objects for step-and-repeat reuse according to the two Ord lists and snaps
 * the reused objects to the pixel grid. For incoming Experfect2 jobs it also rewrites the input
 * RunLists and the innermost nested Layout and appends an extra signature. Getters return the
 * stored objects themselves, so a caller that changes a returned CTM or rectangle changes this
 * state.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.util.Collection;
import java.util.Vector;

import org.cip4.jdflib.auto.JDFAutoFileSpec;
import org.cip4.jdflib.auto.JDFAutoLayout;
import org.cip4.jdflib.core.ElementName;
import org.cip4.jdflib.core.JDFResourceLink;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.datatypes.JDFIntegerRangeList;
import org.cip4.jdflib.datatypes.JDFMatrix;
import org.cip4.jdflib.datatypes.JDFRectangle;
import org.cip4.jdflib.datatypes.JDFXYPair;
import org.cip4.jdflib.resource.JDFResource;
import org.cip4.jdflib.resource.JDFSignature;
import org.cip4.jdflib.resource.process.JDFContentObject;
import org.cip4.jdflib.resource.process.JDFFileSpec;
import org.cip4.jdflib.resource.process.JDFLayout;
import org.cip4.jdflib.resource.process.JDFLayoutElement;
import org.cip4.jdflib.resource.process.JDFRunList;
import org.cip4.jdflib.resource.process.JDFSurface;
import org.cip4.jdflib.resource.process.postpress.JDFSheet;

public class IE_TJDFImposition {
	/**
	 * Attribute names written onto surfaces and content objects during update.
	 */
	private static String sADBECachePlacedObject = "ADBE:CachePlacedObject";      	
  private static String sADBEIgnoreClipForReuse = "ADBE:IgnoreClipForReuse"; 
	private static String sADBEStepAndRepeat = "ADBE:StepAndRepeat";
	private static String sUseDLForReuse = "eg:UseDLForReuse";
	private double iSizeX;
	private double iSizeY;
	private double iResX;
	private double iResY;
	private Vector<BG_TUInt32> iPages;
	private JDFMatrix iCtm;
	/**
	 * Rotation in degrees, used only for the halftone phase origin; the creator handles only 90,
	 * 180 and 270.
	 */
	private int iRotationForHPO = 0;
	private double iLeftMarginForHPO = 0;
	private double iTopMarginForHPO = 0;
	private JDFRectangle iClipBox;
	private boolean iOnlyTrimBox = false;
	private String iBackgroundFile = null;
	private double[] iBackgroundSizes;
	/**
	 * Ord values of the content objects to reuse. Surfaces test these lists for emptiness, while
	 * content objects test them only for null.
	 */
	private Vector<Integer> iCacheableRepeatedObjects = null;
	private Vector<Integer> iNonCacheableRepeatedObjects = null;
	private boolean iIgnoreClipForReuse = false;
	private IE_TJDFResources iResources;
	private JDFLayout iLayout = null;
	
	/**
	 * Small offset added past the pixel centre when snapping; it is separate from the creator's
	 * tolerance of the same name.
	 */
	final static double PIXEL_TOLERANCE = 1e-3;

	public IE_TJDFImposition (IE_TJDFResources jdfResources) {
		iResources = jdfResources;
	}

	public void setLayout(JDFLayout layout) {
		iLayout = layout;
	}
	
	/**
	 * The clip flag takes effect only for objects in the cacheable list.
	 */
	public void setCacheableRepeatedObjects(Vector<Integer> cacheableRepeatedObjects, boolean ignoreClipForReuse) {
		iCacheableRepeatedObjects = cacheableRepeatedObjects;
		iIgnoreClipForReuse = ignoreClipForReuse;
	}

	public void setNonCacheableRepeatedObjects(Vector<Integer> nonCacheableRepeatedObjects) {
		iNonCacheableRepeatedObjects = nonCacheableRepeatedObjects;
	}

	public double getSizeX() {
		return iSizeX;
	}

	public void setSizeX(double sizeX) {
		this.iSizeX = sizeX;
	}

	public double getSizeY() {
		return iSizeY;
	}

	public void setSizeY(double sizeY) {
		this.iSizeY = sizeY;
	}

	public double getResX() {
		return iResX;
	}

	public void setResX(double resX) {
		this.iResX = resX;
	}

	public double getResY() {
		return iResY;
	}

	public void setResY(double resY) {
		this.iResY = resY;
	}

	public Vector<BG_TUInt32> getPages() {
		return iPages;
	}

	public void setPages(Vector<BG_TUInt32> pages) {
		this.iPages = pages;
	}

	public JDFMatrix getCtm() {
		return iCtm;
	}

	public void setCtm(JDFMatrix ctm) {
		this.iCtm = ctm;
	}
	
	public int getRotationForHPO() {
		return iRotationForHPO;
	}

	public void setRotationForHPO(int rotationForHPO) {
		this.iRotationForHPO = rotationForHPO;
	}
	
	public double getLeftMarginForHPO() {
		return (iLeftMarginForHPO);
	}

	public void setLeftMarginForHPO(double leftMargin) {
		this.iLeftMarginForHPO = leftMargin;
	}

	public double getTopMarginForHPO() {
		return (iTopMarginForHPO);
	}

	public void setTopMarginForHPO(double topMargin) {
		this.iTopMarginForHPO = topMargin;
	}

	public JDFRectangle getClipBox() {
		return iClipBox;
	}

	public void setClipBox(JDFRectangle clipBox) {
		this.iClipBox = clipBox;
	}

	public boolean isOnlyTrimBox() {
		return iOnlyTrimBox;
	}

	public void setOnlyTrimBox(boolean onlyTrimBox) {
		this.iOnlyTrimBox = onlyTrimBox;
	}

	public String getBackgroundFile() {
		return iBackgroundFile;
	}

	public void setBackgroundFile(String backgroundFile) {
		this.iBackgroundFile = backgroundFile;
	}

	public double[] getBackgroundSizes() {
		return iBackgroundSizes;
	}

	public void setBackgroundSizes(double[] backgroundSizes) {
		this.iBackgroundSizes = backgroundSizes;
	}

	/**
	 * isIncomingExperfect2 selects the extra RunList and nested Layout rewrite, which runs after
	 * the Layout has been appended.
	 */
	public void update(boolean isIncomingExperfect2) throws Exception {
		if (null == iLayout) {
			throw new Exception("No Layout set for the JDF");
		}
		
		Collection<JDFSignature> signatures = iLayout.getAllSignature();
		if (null != signatures) {
			// Pixels per point in each axis; for example, 300 dpi gives 4.1667.
			double gridX = iResX / 72;
			double gridY = iResY / 72;
			
			for (JDFSignature signature : signatures) {
				for (KElement sheet : signature.getSheetVector()) {
					if (sheet instanceof JDFSheet) {
						for (KElement surface : ((JDFSheet) sheet).getSurfaceVector()) {
							if (surface instanceof JDFSurface) {
								JDFSurface surfaceElem = (JDFSurface) surface;
								// A surface is flagged for step-and-repeat when either list is
								// non-empty, and gets eg:UseDLForReuse only when the non-cacheable
								// list is non-empty.
								if (isValid(iCacheableRepeatedObjects) || isValid(iNonCacheableRepeatedObjects)) {
									surfaceElem.setAttribute(sADBEStepAndRepeat, "true");
									if (isValid(iNonCacheableRepeatedObjects)) {
										surfaceElem.setAttribute(sUseDLForReuse, "true");
									}
								}
								for(JDFContentObject contentObject : surfaceElem.getAllContentObject()) {
									// TrimCTM is removed from every content object, whether or not
									// it is reused.
									if (contentObject.hasAttribute("TrimCTM")) {
										contentObject.removeAttribute("TrimCTM");
									}
									Integer ord = contentObject.getOrd();
									boolean isSnapToGrid = false;
									// An Ord in either list marks the object as a cached placed
									// object and snaps it to the grid; only cacheable objects can
									// also ignore the clip on reuse.
									if ((iCacheableRepeatedObjects != null) && (iCacheableRepeatedObjects.contains(ord))) {
										isSnapToGrid = true;
										contentObject.setAttribute(sADBECachePlacedObject, "true");
										if (iIgnoreClipForReuse) {
										  contentObject.setAttribute(sADBEIgnoreClipForReuse, "true");
										}
									}
									if (iNonCacheableRepeatedObjects != null && iNonCacheableRepeatedObjects.contains(ord)) {
										isSnapToGrid = true;
										contentObject.setAttribute(sADBECachePlacedObject, "true");
									}
									if (isSnapToGrid) {
										snapObjectToGrid(contentObject, gridX, gridY);
									}
								}		
							}
						}
					}
				}	
			}
		}
		// Appended after the surface changes but before the Experfect2 rewrite below, which goes
		// on editing the same iLayout object.
		iResources.appendResource(iLayout, true);
		if (isIncomingExperfect2) {
			Vector<JDFResource> runLists = getAllInputRunLists();
			for (JDFResource runList : runLists) {
				// Each input RunList resource is expected to hold a RunList child; a resource
				// whose child is missing or of another type is skipped.
				KElement runListElem = runList.getElement(ElementName.RUNLIST);
				if (runListElem instanceof JDFRunList) {
					JDFRunList rl = (JDFRunList) runListElem;
					// DocCopies is a range list holding 1; it is set on the child and also, as
					// plain strings, on the parent resource.
					JDFIntegerRangeList range = new JDFIntegerRangeList();
					range.append(1);
					rl.setIsPage(true);
					rl.setDocCopies(range);
					rl.setPageCopies(1);
					runList.setAttribute("IsPage", "true");
					runList.setAttribute("DocCopies", "1");
					runList.setAttribute("PageCopies", "1");
					// The existing FileSpec gets Retain disposition, and the parent resource gets
					// a new LayoutElement whose FileSpec is also Retain.
					JDFFileSpec fs = rl.getLayoutElement().getFileSpec();
					fs.setDisposition(JDFAutoFileSpec.EnumDisposition.Retain);
					JDFFileSpec fs1 = ((JDFLayoutElement) runList.appendElement(ElementName.LAYOUTELEMENT))
							.appendFileSpec();
					fs1.setDisposition(JDFAutoFileSpec.EnumDisposition.Retain);
				}
			}

			iLayout.setBaseOrdReset(JDFAutoLayout.EnumBaseOrdReset.PagePool);
			iLayout.setTemplateType(JDFAutoLayout.EnumTemplateType.Normal);

			// Only a Layout nested exactly three levels deep is changed; if any level is missing,
			// nothing below it is touched.
			KElement layout1 = iLayout.getElement("Layout");
			if (null != layout1) {
				KElement layout2 = layout1.getElement("Layout");
				if (null != layout2) {
					KElement layout3 = layout2.getElement("Layout");
					if (layout3 instanceof JDFLayout) {
						JDFLayout layout = (JDFLayout) layout3;
						layout.setBaseOrdReset(JDFAutoLayout.EnumBaseOrdReset.PagePool);
						layout.setTemplateType(JDFAutoLayout.EnumTemplateType.Normal);
						int i = 0;
						// Walks the content objects by index until the lookup returns null, so a
						// layout with none exits at once.
						while (true) {
							JDFContentObject co = layout.getContentObject(i);
							if (null == co) {
								break;
							}
							// Each content object gets a halftone phase origin of 0,0, and when no
							// cacheable list was set, both reuse attributes are written as false.
							co.setHalfTonePhaseOrigin(new JDFXYPair(0, 0));
							if (iCacheableRepeatedObjects == null) {
								co.setAttribute(sADBECachePlacedObject, "false");
								co.setAttribute(sADBEIgnoreClipForReuse, "false");
							}
							++i;
						}
					}
				}
			}
			// A new signature is appended to the outer Layout as the last step.
			iLayout.appendSignature();
		}
	}
	
	private static boolean isValid(Vector<Integer> vector) {
		return vector != null && !vector.isEmpty();
	}

	/**
	 * Moves the object's translation onto the grid and shifts its clip box so the lower-left
	 * corner is snapped while width and height stay the same.
	 */
	private void snapObjectToGrid(JDFContentObject co, double gridX, double gridY) {
		JDFMatrix ctm = co.getCTM();
		double x = snapValueToGrid(ctm.getTx(), gridX);
		double y = snapValueToGrid(ctm.getTy(), gridY);
		ctm.setTx(x);
		ctm.setTy(y);
		co.setCTM(ctm, 8);
		JDFRectangle clipBox = co.getClipBox();
		if (null != clipBox) {
			double w = clipBox.getWidth();
			double h = clipBox.getHeight();

			double llx = snapValueToGrid(clipBox.getLlx(), gridX);
			double lly = snapValueToGrid(clipBox.getLly(), gridY);

			clipBox.setLlx(llx);
			clipBox.setLly(lly);
			clipBox.setUrx(llx + w);
			clipBox.setUry(lly + h);
			co.setClipBox(clipBox);
		}
	}
	
	private double snapValueToGrid(double value, double res) {
		// Floors to a whole pixel and places the value just past that pixel's centre. For example,
		// 10 pt at 4.1667 px per point is 41.667 px, floor gives 41, plus 0.501 gives 41.501,
		// which converts back to 9.9602 pt.
		return (Math.floor(value * res) + 0.5 + PIXEL_TOLERANCE) / res;
	}
	
	/**
	 * Fetches RunList resources by index until the first null, then keeps those whose usage name
	 * matches Input, ignoring case.
	 */
	private Vector<JDFResource> getAllInputRunLists() {
		Vector<JDFResource> result = new Vector<JDFResource>();
		Vector<JDFResource> allRunLists = new Vector<JDFResource>();
		int i = 0;
    	while (true) {
    	  JDFResource runList = iResources.getResource(ElementName.RUNLIST, i);
    	  if (runList != null) {
    		  allRunLists.add(runList);
    	  } else {
  			break;
    	  }
    	  i++;
    	}
    	
		for (int j = 0; j < allRunLists.size(); j++) {
			JDFResourceLink.EnumUsage usage = iResources.getResourceUsage(allRunLists.get(j));
			if (usage.getName().equalsIgnoreCase(JDFResourceLink.EnumUsage.Input.getName())) {
				result.add(allRunLists.get(j));
			}
		}
		
		return result;
	}
}
