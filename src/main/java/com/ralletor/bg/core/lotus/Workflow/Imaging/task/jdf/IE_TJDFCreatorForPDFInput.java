/*
 * Builds the imposition for a PDF job before the inherited update runs. It creates an input
 * RunList naming the job file, plus an optional background file, links it as input, and builds a
 * Layout with one sheet per selected page. The size, clip box and CTM held by the shared
 * imposition object are first rounded to the device pixel grid, so createLayout calls
 * adjustDimension before it reads the media size. Content objects point at RunList pages through
 * their Ord, and for one-colorant output each job page also gets a halftone phase origin worked
 * out from the page centre, the bleed margins and the rotation.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.io.File;
import java.util.Vector;

import org.cip4.jdflib.auto.JDFAutoMedia;
import org.cip4.jdflib.auto.JDFAutoPart;
import org.cip4.jdflib.core.ElementName;
import org.cip4.jdflib.core.JDFResourceLink;
import org.cip4.jdflib.core.VString;
import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.datatypes.JDFIntegerRangeList;
import org.cip4.jdflib.datatypes.JDFMatrix;
import org.cip4.jdflib.datatypes.JDFRectangle;
import org.cip4.jdflib.datatypes.JDFXYPair;
import org.cip4.jdflib.resource.JDFResource;
import org.cip4.jdflib.resource.JDFSignature;
import org.cip4.jdflib.resource.process.JDFContentObject;
import org.cip4.jdflib.resource.process.JDFFileSpec;
import org.cip4.jdflib.resource.process.JDFLayout;
import org.cip4.jdflib.resource.process.JDFMedia;
import org.cip4.jdflib.resource.process.JDFRunList;
import org.cip4.jdflib.resource.process.JDFSurface;

public class IE_TJDFCreatorForPDFInput extends IE_TJDFHandler {
	/**
	 * Fraction of a pixel below which getAdjustedValue rounds a size or offset down instead of up.
	 */
	final static double PIXEL_TOLERANCE = 0.4;

	public IE_TJDFCreatorForPDFInput(File jdfFile) throws Exception {
		super(jdfFile);
	}

	@Override
	public boolean update() throws Exception {
		// Runs before the inherited update so that the RunList and Layout already exist when that
		// update is called.
		createImpositionForPDFInput();
		return super.update();
	}

	private void createImpositionForPDFInput() {
		iInputRunList = createInputRunList();
		iJDFResources.linkResource(iInputRunList, JDFResourceLink.EnumUsage.Input);
		iJDFImposition.setLayout(createLayout());
	}

	/*
	 * Without a background file a single RunList holds the job pages; otherwise
	 * partition Run0 holds the background and partition Run1 the job pages.
	 */
	private JDFRunList createInputRunList() {
		JDFRunList inputRunList = (JDFRunList) iJDFResources.appendElement(ElementName.RUNLIST);
		inputRunList.setResStatus(JDFResource.EnumResStatus.Available, true);

		Vector<BG_TUInt32> pages = iJDFImposition.getPages();

		String bgFile = iJDFImposition.getBackgroundFile();
		String jobURL = iJobURL;
		if (bgFile == null) {
			// Create non-partitioned RunList
			JDFIntegerRangeList pageRange = new JDFIntegerRangeList();
			for (BG_TUInt32 pageNumber : pages) {
				// Page numbers arrive 1-based and RunList pages are 0-based, so pages 1 and 3
				// become 0 and 2.
				pageRange.append(pageNumber.intValue() - 1);
			}
			inputRunList.setPages(pageRange);
			JDFFileSpec fileSpec = inputRunList.appendLayoutElement().appendFileSpec();
			fileSpec.setURL(jobURL);
		} else {
			// Partition Run0 carries only the background file, with no page list; Run1 carries the
			// job file and its pages.
			createPartition(inputRunList, bgFile, null, 0);
			createPartition(inputRunList, jobURL, pages, 1);
		}
		return inputRunList;
	}

	private void createPartition(JDFRunList inputRunList, String url, Vector<BG_TUInt32> pages, int runValue) {
		JDFAttributeMap map = new JDFAttributeMap();
		map.put(JDFResource.EnumPartIDKey.Run.getName(), "Run" + runValue);
		// Gets or creates the partition keyed by Run, for example Run=Run1.
		JDFRunList partition = (JDFRunList) inputRunList.getCreatePartition(map, new VString());
		if (pages != null) {
			JDFIntegerRangeList pageRange = new JDFIntegerRangeList();
			for (BG_TUInt32 pageNumber : iJDFImposition.getPages()) {
				pageRange.append(pageNumber.intValue() - 1);
			}
			partition.setPages(pageRange);
		}
		partition.appendLayoutElement().appendFileSpec().setURL(url);
	}

	private JDFLayout createLayout() {
		JDFLayout layout = (JDFLayout) iJDFResources.appendParameterResource(ElementName.LAYOUT, true);
		
		JDFMedia media = layout.appendMedia();
		media.setMediaUnit(JDFAutoMedia.EnumMediaUnit.Roll);

		// Rewrites the size, clip box and CTM on the imposition in place, so the media dimension
		// set next already uses the snapped size.
		adjustDimension();
		
		media.setDimension(new JDFXYPair(iJDFImposition.getSizeX(), iJDFImposition.getSizeY()));
		
		JDFSignature signature = layout.appendSignature();
		Vector<BG_TUInt32> pages = iJDFImposition.getPages();
		// Adds one sheet with a front surface per selected page; i counts the selected pages, not
		// their page numbers.
		for (int i =0; i < pages.size(); ++i) {
			//creating surface on front side
			JDFSurface surface = signature.appendSheet().appendFrontSurface();
			surface.setSide(JDFAutoPart.EnumSide.Front);
			JDFRectangle clipBox = iJDFImposition.getClipBox();
			if (iJDFImposition.getBackgroundFile() != null) {
				// if we have background -> we use the partitioned RunList
				double[] bgSizes = iJDFImposition.getBackgroundSizes();
				// Scales the background to the media size in each axis; for example, media 600 pt
				// wide over a background 300 pt wide gives a factor of 2.
				double matrixA = iJDFImposition.getSizeX()/bgSizes[0];
				double matrixD = iJDFImposition.getSizeY()/bgSizes[1];
				JDFMatrix bgMatrix = new JDFMatrix(matrixA, 0, 0, matrixD, 0, 0);
				// first element contains only background, second element contains actual page
				appendObject (surface, 0, bgMatrix, clipBox, false);
				appendObject (surface, i+1, iJDFImposition.getCtm(), clipBox, 1 == iColorantDepth);
			} else {
				appendObject (surface, i, iJDFImposition.getCtm(), clipBox, 1 == iColorantDepth);
			}
		}

		return layout;
	}
	
	private void appendObject (JDFSurface surface, int ordNumber, JDFMatrix matrix, JDFRectangle clipBox, boolean createHPHAtribute) {
		JDFContentObject contentObject = surface.appendContentObject();
		contentObject.setCTM(matrix, 8);
		contentObject.setClipBox(clipBox);
		contentObject.setOrd(ordNumber);
		// Set only when the caller asks for it, which createLayout does for one-colorant output on
		// job pages and never for the background.
		if (createHPHAtribute) {
			double[] halftonePhaseOrigin = calculateHalftonePhaseOrigin();
			contentObject.setHalfTonePhaseOrigin(new JDFXYPair(halftonePhaseOrigin[0], halftonePhaseOrigin[1]));
		}
	}

	private void adjustDimension() {
		double pageSizeX = iJDFImposition.getSizeX();
		double pageSizeY = iJDFImposition.getSizeY();
		double pageResX = iJDFImposition.getResX();
		double pageResY = iJDFImposition.getResY();
		// Anti-aliasing factors of 2 or more raise the effective resolution; for example, 300 dpi
		// with factor 4 rounds against a 1200 dpi grid.
		if (iAntiAliasing.intValue() >= 2) {
			pageResX *= iAntiAliasing.intValue();
			pageResY *= iAntiAliasing.intValue();
		}

		iJDFImposition.setSizeX(getAdjustedValue (pageSizeX, pageResX, true));
		iJDFImposition.setSizeY(getAdjustedValue (pageSizeY, pageResY, true));

		JDFRectangle clipBox = iJDFImposition.getClipBox();
		// Width and height are rounded while the lower-left corner stays put, so the box grows or
		// shrinks only on its upper-right side.
		double newClipBoxWidth = getAdjustedValue(clipBox.getUrx() - clipBox.getLlx(), pageResX, true);
		double newClipBoxHeight = getAdjustedValue(clipBox.getUry() - clipBox.getLly(), pageResY, true);
		iJDFImposition.setClipBox(new JDFRectangle(clipBox.getLlx(), clipBox.getLly(), newClipBoxWidth + clipBox.getLlx(),
				newClipBoxHeight + clipBox.getLly()));

		// The CTM object is changed in place and then stored back; translations use the offset
		// rounding, not the size rounding.
		JDFMatrix ctm = iJDFImposition.getCtm();
		ctm.setTx(getAdjustedValue(ctm.getTx(), pageResX, false));
		ctm.setTy(getAdjustedValue(ctm.getTy(), pageResY, false));
		iJDFImposition.setCtm(ctm);
	}

	/**
	 * Converts points to pixels at 72 points per inch, rounds up to a whole pixel and converts
	 * back to points. Sizes and clip extents end up half a pixel below that whole pixel, nonzero
	 * offsets end up a quarter pixel below it, and zero offsets stay zero.
	 */
	private static double getAdjustedValue(double value, double res, boolean isSizeOrClip) {
		value = (value / 72) * res;
		double fraction = value - Math.floor(value);
		// A fraction under the tolerance is treated as noise and rounded down. For example, 72.05
		// pt at 300 dpi is 300.208 px; minus 0.4 gives 299.808, ceil gives 300, minus 0.5 gives
		// 299.5, which is 71.88 pt.
		if (fraction > 0.0 && fraction < PIXEL_TOLERANCE) {
			value -= PIXEL_TOLERANCE;
		}
		double result = Math.ceil(value);
		if (isSizeOrClip) {
			result -= 0.5;
		} else if (Math.abs(result) > 1e-8) {
			result -= 0.25;
		}
		return result * 72 / res;
	}
	
	// Calculating of Halftone phase origin
	private double[] calculateHalftonePhaseOrigin() {
		double bleedTopMargin = 0;
		double bleedLeftMargin = 0;
		
		double pageWidth = iJDFImposition.getSizeX();
		double pageHeight = iJDFImposition.getSizeY();
		if (!iJDFImposition.isOnlyTrimBox()) {
			bleedLeftMargin = iJDFImposition.getLeftMarginForHPO();
			bleedTopMargin = iJDFImposition.getTopMarginForHPO();
		}
		// Without rotation the origin is the page centre shifted by the bleed margins. For
		// example, a 600 by 800 pt page with left margin 10 and top margin 20 gives (310, 380);
		// only-trim-box pages use zero margins.
		double posX = pageWidth/2 + bleedLeftMargin;
		double posY = pageHeight/2 - bleedTopMargin;

		int rotation = iJDFImposition.getRotationForHPO();
		// Only 90, 180 and 270 change the origin, and any other rotation keeps the unrotated
		// value; at 90 degrees the same page gives (320, -390).
		if (rotation == 90) {
			posX = pageWidth / 2 + bleedTopMargin;
			posY = pageHeight / 2 - pageHeight + bleedLeftMargin;
		} else if (rotation == 180) {
			posX = pageWidth / 2 + pageWidth - bleedLeftMargin;
			posY = pageHeight / 2 - pageHeight + bleedTopMargin;
		} else if (rotation == 270) {
			posX = pageWidth / 2 + pageWidth - bleedTopMargin;
			posY = pageHeight / 2 - bleedLeftMargin;
		}
		return new double [] {posX, posY};
	}
}
