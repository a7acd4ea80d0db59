/*
 * Converts auto- and manual-arrange requests and results between the MA_T model objects and XML
 * DOM documents, and reads or edits single elements of a plate document in place. Requests are
 * built with toXMLDocument and written pretty-printed. Result documents are parsed back into
 * MA_TImage objects through toImage. The adapt and enrich methods add device, grouping, plate and
 * solvent-saver data to a result document before later steps read it through the getters, which
 * fall back to defaults such as false, -1 or an empty frame when an element is absent. All methods
 * are static and share no state except the caller's Document, which most of them change.
 */
package com.dorviza.dfs.ma;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.dfs.util.UTL_TXML;
import com.dorviza.server.dev.clt.DEV_TDevice;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Every member is static and works on a Document or value that the caller passes in, so callers
 * never create an instance.
 */
public class MA_TUtilities {

	/**
	 * Private so the class cannot be instantiated; it is used only through its static methods.
	 */
	private MA_TUtilities() {
		super();
	}

	/**
	 * Both factory methods pass straight through to UTL_TXML, so every document built or written
	 * here uses the same parser and output settings.
	 */
	public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		return UTL_TXML.newDocumentBuilder();
	}

	public static Transformer newPrettyPrintTransformer() throws TransformerConfigurationException {
		return UTL_TXML.newPrettyPrintTransformer();
	}

	/**
	 * Changes theDocument before writing it, because the whitespace-only text nodes are removed
	 * from the tree itself and not from a copy.
	 */
	public static void transformDocumentPrettyPrint(Document theDocument, StreamResult theResultTarget)
		throws TransformerException {
		// Drops the indentation text that is already in the tree, so the transformer's own
		// indentation does not pile up on top of it and add blank lines on each round trip.
		cleanWhiteSpaceNodes(theDocument);
		newPrettyPrintTransformer().transform(new DOMSource(theDocument), theResultTarget);
	}

	/**
	 * Builds a space-separated "key=value" line that starts with NAME. Values are appended without
	 * encoding, so a value that holds a space or '=' will not come back intact through
	 * toMapFromSpaceSeparatedKeyValuePairs.
	 */
	public static String toXMLTextNodeData(MA_TPlate theInstance) {
		StringBuilder aBuilder = new StringBuilder();
		aBuilder.append("NAME=");
		aBuilder.append(theInstance.getName());
		aBuilder.append(" brand=");
		aBuilder.append(theInstance.getBrand());
		aBuilder.append(" jobtype=");
		aBuilder.append(theInstance.getJobType());
		aBuilder.append(" thickness=");
		aBuilder.append(theInstance.getThickness());
		aBuilder.append(" energy=");
		aBuilder.append(theInstance.getEnergy());
		aBuilder.append(" peri=");
		aBuilder.append(theInstance.getPeri());
		aBuilder.append(" uvm_t=");
		aBuilder.append(theInstance.getUvm_t());
		aBuilder.append(" uvm_e=");
		aBuilder.append(theInstance.getUvm_e());
		aBuilder.append(" uvm1_t=");
		aBuilder.append(theInstance.getUvm1_t());
		aBuilder.append(" uvm1_e=");
		aBuilder.append(theInstance.getUvm1_e());
		aBuilder.append(" uvm1_n=");
		aBuilder.append(theInstance.getUvm1_n());
		aBuilder.append(" uvm2_n=");
		aBuilder.append(theInstance.getUvm2_n());
		aBuilder.append(" base=");
		aBuilder.append(theInstance.getBase());
		aBuilder.append(" ctime=");
		aBuilder.append(theInstance.getCtime());
		aBuilder.append(" mtime=");
		aBuilder.append(theInstance.getMtime());
		return aBuilder.toString();
	}

	/**
	 * Writes the frame as "left,bottom,right,top". For example, left 1, bottom 2, right 3 and top
	 * 4 give "1.0,2.0,3.0,4.0" when the getters return doubles. toFrame and toImage read this text
	 * back by token position.
	 */
	public static String toXMLTextNodeData(MA_TFrame theInstance) {
		StringBuilder aBuilder = new StringBuilder();
		final String aSeparator = ",";
		aBuilder.append(theInstance.getLeft());
		aBuilder.append(aSeparator);
		aBuilder.append(theInstance.getBottom());
		aBuilder.append(aSeparator);
		aBuilder.append(theInstance.getRight());
		aBuilder.append(aSeparator);
		aBuilder.append(theInstance.getTop());
		return aBuilder.toString();
	}

	/**
	 * Joins the values with commas and no trailing separator, so {1.5, 2.0} gives "1.5,2.0" and an
	 * empty array gives "". Each value uses Double's string form, so large values come out in
	 * exponent notation, which Double.parseDouble reads back.
	 */
	public static String toXMLTextNodeData(double[] theValues) {
		StringBuilder aBuilder = new StringBuilder();
		final String aSeparator = ",";
		for (int i = 0; i < theValues.length; ++i) {
			if (i != 0) {
				aBuilder.append(aSeparator);
			}
			aBuilder.append(theValues[i]);
		}
		return aBuilder.toString();
	}

	/**
	 * Builds the AutoMode element with Mode, AllowRotate as "1" or "0", and autoTimeout. The
	 * element is returned without being attached, and toXMLDocument appends it to the root.
	 */
	public static Element toXMLElement(MA_TAutoArrangeMode theInstance, Document theDocument) {
		Element anAutoMode = theDocument.createElement("AutoMode");

		Element aMode = theDocument.createElement("Mode");
		aMode.appendChild(theDocument.createTextNode(String.valueOf(theInstance.getMode())));
		Element allowRotate = theDocument.createElement("AllowRotate");
		allowRotate.appendChild(theDocument.createTextNode(theInstance.isAllowRotate() ? "1" : "0"));
		Element timeout = theDocument.createElement("autoTimeout");
		timeout.appendChild(theDocument.createTextNode(String.valueOf(theInstance.getTimeout())));

		anAutoMode.appendChild(aMode);
		anAutoMode.appendChild(allowRotate);
		anAutoMode.appendChild(timeout);

		return anAutoMode;
	}

	/**
	 * Writes one Image element with the tag names that toImage reads back. Point values are
	 * written as "x,y", Clip as "x,y,width,height", and booleans as "1" or "0". The element is
	 * returned unattached, so the caller chooses where it goes.
	 */
	public static Element toXMLElement(MA_TImage theInstance, Document theDocument) {
		final String aSeparator = ",";

		Element anImage = theDocument.createElement("Image");

		Element aFileName = theDocument.createElement("FileName");
		aFileName.appendChild(theDocument.createTextNode(theInstance.getFileName()));

		Element aPosition = theDocument.createElement("Position");
		aPosition.appendChild(theDocument.createTextNode(theInstance.getPositionX() + aSeparator
			+ theInstance.getPositionY()));

		Element aRotate = theDocument.createElement("Rotate");
		aRotate.appendChild(theDocument.createTextNode(String.valueOf(theInstance.getRotate())));

		Element allowRotate = theDocument.createElement("AllowRotate");
		allowRotate.appendChild(theDocument.createTextNode(theInstance.isAllowRotate() ? "1" : "0"));

		Element forceOut = theDocument.createElement("ForceOut");
		forceOut.appendChild(theDocument.createTextNode(theInstance.isForceOut() ? "1" : "0"));

		Element isTestStripe = theDocument.createElement("IsTestStripe");
		isTestStripe.appendChild(theDocument.createTextNode(theInstance.isTestStrip() ? "1" : "0"));

		Element aClip = theDocument.createElement("Clip");
		aClip.appendChild(theDocument.createTextNode(theInstance.getClipX() + aSeparator + theInstance.getClipY()
			+ aSeparator + theInstance.getClipWidth() + aSeparator + theInstance.getClipHeight()));

		Element aFrame = theDocument.createElement("Frame");
		aFrame.appendChild(theDocument.createTextNode(toXMLTextNodeData(theInstance.getFrame())));

		Element aLabel = theDocument.createElement("Label");
		aLabel.appendChild(theDocument.createTextNode(theInstance.getLabel()));

		Element aLabelPos = theDocument.createElement("LabelPosition");
		aLabelPos.appendChild(theDocument.createTextNode(theInstance.getLabelPositionX() + aSeparator
			+ theInstance.getLabelPositionY()));

		Element aLabelSize = theDocument.createElement("LabelSize");
		aLabelSize.appendChild(theDocument.createTextNode(theInstance.getLabelSizeWidth() + aSeparator
			+ theInstance.getLabelSizeHeight()));

		Element aLabelOrientation = theDocument.createElement("LabelOrientation");
		aLabelOrientation.appendChild(theDocument.createTextNode(theInstance.getLabelOrientation()));

		Element isPositioned = theDocument.createElement("IsPositioned");
		isPositioned.appendChild(theDocument.createTextNode(theInstance.isPositioned() ? "1" : "0"));

		anImage.appendChild(aFileName);
		anImage.appendChild(aPosition);
		anImage.appendChild(aRotate);
		anImage.appendChild(allowRotate);
		anImage.appendChild(forceOut);
		anImage.appendChild(isTestStripe);
		anImage.appendChild(aClip);
		anImage.appendChild(aFrame);
		anImage.appendChild(aLabel);
		anImage.appendChild(aLabelPos);
		anImage.appendChild(aLabelSize);
		anImage.appendChild(aLabelOrientation);
		anImage.appendChild(isPositioned);

		return anImage;
	}

	/**
	 * Creates a new document whose root is Jobinformation. The job fields come first in a fixed
	 * order, then AutoMode, then one Image element for each image in the request's array order.
	 */
	public static Document toXMLDocument(MA_TAutoArrangeRequest theInstance) throws ParserConfigurationException {
		Document aDocument = newDocumentBuilder().newDocument();

		Element aJobInformation = aDocument.createElement("Jobinformation");
		aDocument.appendChild(aJobInformation);

		Element aPartialPlate = aDocument.createElement("PARTIALPLATE");
		aPartialPlate.appendChild(aDocument.createTextNode(theInstance.getPartialPlate() ? "1" : "0"));
		Element aPartialPlateCC = aDocument.createElement("PARTIALPLATECC");
		aPartialPlateCC.appendChild(aDocument.createTextNode(theInstance.getPartialPlateCC() ? "1" : "0"));
		Element aSelectedPlate = aDocument.createElement("SELECTEDPLATE");
		aSelectedPlate.appendChild(aDocument.createTextNode(theInstance.getPlate()));
		Element aDrum = aDocument.createElement("DRUM");
		aDrum.appendChild(aDocument.createTextNode(theInstance.getDrum()));
		Element aOutputType = aDocument.createElement("OUTPUTTYPE");
		aOutputType.appendChild(aDocument.createTextNode(theInstance.getOutputType()));
		Element aXLWorkflow = aDocument.createElement("XL-Workflow");
		aXLWorkflow.appendChild(aDocument.createTextNode(theInstance.getXLWorkflow()));
		Element aJobName = aDocument.createElement("JOBNAME");
		aJobName.appendChild(aDocument.createTextNode(theInstance.getJobName()));
		Element aWorkingDir = aDocument.createElement("workingDir");
		// Adds a trailing separator when one is missing, so "/tmp/job" becomes "/tmp/job/";
		// setWorkingDirectory applies the same rule.
		String workingDirectory = theInstance.getWorkingDirectory().toString();
		if (!workingDirectory.endsWith(File.separator)) {
			workingDirectory += File.separator;
		}
		aWorkingDir.appendChild(aDocument.createTextNode(workingDirectory));
		Element aPlateFrames = aDocument.createElement("PlateFrames");
		aPlateFrames.appendChild(aDocument.createTextNode(toXMLTextNodeData(theInstance.getPlateFrames())));
		Element aPlateBounds = aDocument.createElement("PlateBounds");
		aPlateBounds.appendChild(aDocument.createTextNode(theInstance.getPlateBoundsWidth() + ","
			+ theInstance.getPlateBoundsHeight()));
		Element aCropMarks = aDocument.createElement("CropMarks");
		aCropMarks.appendChild(aDocument.createTextNode(theInstance.isCropMarks() ? "1" : "0"));
		Element aCropMarksMode = aDocument.createElement("CropMarkMode");
		aCropMarksMode.appendChild(aDocument.createTextNode(theInstance.getCropMarkMode()));
		aJobInformation.appendChild(aPartialPlate);
		aJobInformation.appendChild(aPartialPlateCC);
		aJobInformation.appendChild(aSelectedPlate);
		aJobInformation.appendChild(aDrum);
		aJobInformation.appendChild(aOutputType);
		aJobInformation.appendChild(aXLWorkflow);
		aJobInformation.appendChild(aJobName);
		aJobInformation.appendChild(aWorkingDir);
		aJobInformation.appendChild(aPlateFrames);
		aJobInformation.appendChild(aPlateBounds);
		aJobInformation.appendChild(aCropMarks);
		aJobInformation.appendChild(aCropMarksMode);
		// AutoMode is appended after all scalar job fields and before the Image elements, so the
		// Image elements are always last under the root.
		aJobInformation.appendChild(toXMLElement(theInstance.getAutoMode(), aDocument));

		MA_TImage[] anImages = theInstance.getImages();
		for (MA_TImage aImage : anImages) {
			aJobInformation.appendChild(toXMLElement(aImage, aDocument));
		}

		return aDocument;
	}

	/**
	 * Builds the request document and writes it to theFile with indentation. A failure while
	 * building or transforming is passed to the caller unchanged.
	 */
	public static void writeToXMLFile(MA_TAutoArrangeRequest theInstance, File theFile)
		throws ParserConfigurationException, TransformerException {
		writeToXMLFile(toXMLDocument(theInstance), theFile);
	}

	public static void writeToXMLFile(Document theDocument, File theFile) throws TransformerException {
		transformDocumentPrettyPrint(theDocument, new StreamResult(theFile));
	}

	/**
	 * FillRate and each Image are looked up with getElementsByTagName, which searches all
	 * descendants, so the first FillRate and any nested Image count. Each image is built with the
	 * request, so several per-image flags come from the request and not from the XML.
	 */
	public static MA_TAutoArrangeResult toAutoArrangeResult(Document theDocument,
		MA_TAutoArrangeRequest theRequest) {
		Element aRoot = theDocument.getDocumentElement();
		// FillRate must exist and hold a parseable number; if it is missing, item(0) yields null
		// and the chained call throws.
		double aFillRate = Double.parseDouble(aRoot.getElementsByTagName("FillRate").item(0).getTextContent());
		NodeList someNodes = aRoot.getElementsByTagName("Image");
		List<MA_TImage> anImages = new ArrayList<MA_TImage>();
		for (int i = 0; i < someNodes.getLength(); ++i) {
			Node aNode = someNodes.item(i);
			if (aNode.getNodeType() == Node.ELEMENT_NODE) {
				anImages.add(toImage((Element) aNode, theRequest));
			}
		}
		return new MA_TAutoArrangeResult(aFillRate, anImages.toArray(new MA_TImage[anImages.size()]));
	}

	/**
	 * The four values read through getElement and isEmpty are optional and become null when
	 * absent, empty or the literal text "null". Every other value is required.
	 */
	public static MA_TCreateJobResult toCreateJobResult(Document theDocument) {
		Element aRoot = theDocument.getDocumentElement();

		String anACMFile = null;
		Element aNode = getElement(aRoot, "ACMFILE");
		if (!isEmpty(aNode)) {
			anACMFile = aNode.getTextContent();
		}

		String aJDFFile = null;
		aNode = getElement(aRoot, "JDFFILE");
		if (!isEmpty(aNode)) {
			aJDFFile = aNode.getTextContent();
		}

		String aCGFFile = null;
		aNode = getElement(aRoot, "CGFFILE");
		if (!isEmpty(aNode)) {
			aCGFFile = aNode.getTextContent();
		}

		File anIMaskFile = null;
		aNode = getElement(aRoot, "IMaskFile");
		if (!isEmpty(aNode)) {
			anIMaskFile = new File(aNode.getTextContent());
		}

		// Each required tag is taken from its first descendant occurrence. A missing one makes
		// item(0) return null, so the call throws before any result object is created.
		return new MA_TCreateJobResult(aRoot.getElementsByTagName("HostId").item(0).getTextContent(), aRoot
			.getElementsByTagName("JOBNAME").item(0).getTextContent(), new File(aRoot.getElementsByTagName(
			"workingDir").item(0).getTextContent()), aRoot.getElementsByTagName("CDIFILE").item(0).getTextContent(),
			aRoot.getElementsByTagName("PARFILE").item(0).getTextContent(), anACMFile, aJDFFile, aCGFFile, new File(
				aRoot.getElementsByTagName("HTMIMAGES").item(0).getTextContent()), aRoot.getElementsByTagName("HTMFILE")
				.item(0).getTextContent(), aRoot.getElementsByTagName("XMLFILE").item(0).getTextContent(), aRoot
				.getElementsByTagName("XMLREDIRKEY").item(0).getTextContent(), new File(aRoot.getElementsByTagName(
				"PREVIEWIMAGE").item(0).getTextContent()), anIMaskFile);
	}

	/**
	 * Passes a null request to toImage, so every image field comes from the XML. Each item is cast
	 * to Element without a node-type check.
	 */
	public static MA_TManualArrangeResult toManualArrangeResult(Document theDocument) {
		Element aRoot = theDocument.getDocumentElement();
		NodeList someNodes = aRoot.getElementsByTagName("Image");
		List<MA_TImage> anImages = new ArrayList<MA_TImage>();
		for (int i = 0; i < someNodes.getLength(); ++i) {
			anImages.add(toImage((Element) someNodes.item(i), null));
		}
		return new MA_TManualArrangeResult(anImages.toArray(new MA_TImage[anImages.size()]));
	}

	/**
	 * Parses one Image element. Position, Clip, Frame, FileName, Rotate, Label and IsPositioned
	 * must be present, and their numeric parts must parse. The other values fall back to defaults
	 * or to the request when they are missing.
	 */
	private static MA_TImage toImage(Element theElement, MA_TAutoArrangeRequest theRequest) {
		String[] somePositionTokens = theElement.getElementsByTagName("Position").item(0).getTextContent().split(",");
		double[] aPosition = new double[] { Double.parseDouble(somePositionTokens[0]),
			Double.parseDouble(somePositionTokens[1]) };

		String[] someClipTokens = theElement.getElementsByTagName("Clip").item(0).getTextContent().split(",");
		double[] aClip = new double[] { Double.parseDouble(someClipTokens[0]), Double.parseDouble(someClipTokens[1]),
			Double.parseDouble(someClipTokens[2]), Double.parseDouble(someClipTokens[3]) };

		String[] someFrameTokens = theElement.getElementsByTagName("Frame").item(0).getTextContent().split(",");
		// The frame text is split by commas, and tokens 2, 0, 3 and 1 are passed to the
		// constructor in that order. The result is then combined through max with
		// MA_TFrame.getFrame(0), the same frame that toFrame returns for an absent element.
		MA_TFrame aFrame = new MA_TFrame(Double.parseDouble(someFrameTokens[2]),
			Double.parseDouble(someFrameTokens[0]), Double.parseDouble(someFrameTokens[3]), Double
				.parseDouble(someFrameTokens[1])).max(MA_TFrame.getFrame(0));

		String[] someLabelPositionTokens;
		NodeList aNodes = theElement.getElementsByTagName("LabelPosition");
		// Uses the element's text only when exactly one LabelPosition exists below the image. Zero
		// or several matches both give "0.0,0.0", and the same rule applies to LabelSize below.
		if (aNodes.getLength() == 1) {
			someLabelPositionTokens = aNodes.item(0).getTextContent().split(",");
		} else {
			someLabelPositionTokens = new String[] { "0.0", "0.0" };
		}
		double[] aLabelPosition = new double[] { Double.parseDouble(someLabelPositionTokens[0]),
			Double.parseDouble(someLabelPositionTokens[1]) };

		String[] someLabelSizeTokens;
		aNodes = theElement.getElementsByTagName("LabelSize");
		if (aNodes.getLength() == 1) {
			someLabelSizeTokens = aNodes.item(0).getTextContent().split(",");
		} else {
			someLabelSizeTokens = new String[] { "0.0", "0.0" };
		}
		double[] aLabelSize = new double[] { Double.parseDouble(someLabelSizeTokens[0]),
			Double.parseDouble(someLabelSizeTokens[1]) };

		String aFileName = theElement.getElementsByTagName("FileName").item(0).getTextContent();

		String aMergeQueueEntryID;
		Element aNode = getElement(theElement, "MergeQueueEntryID");
		// Without a usable MergeQueueEntryID, the ID is taken from the file name suffix; for
		// example, "photo_123.tif" gives "123" through splitFileNameAndId.
		if (isEmpty(aNode)) {
			aMergeQueueEntryID = MA_TUtilities.splitFileNameAndId(aFileName)[1];
		} else {
			aMergeQueueEntryID = aNode.getTextContent();
		}

		BG_TURL aFolder;
		aNode = getElement(theElement, "Folder");
		// An absent Folder is taken from the request's image with this ID, or left null when no
		// request is given. A Folder that is present but cannot be parsed is rethrown as a
		// RuntimeException that names the text.
		if (isEmpty(aNode)) {
			aFolder = theRequest == null ? null : theRequest.getImage(aMergeQueueEntryID).getFolder();
		} else {
			String aFolderAsString = aNode.getTextContent();
			try {
				aFolder = BG_TURL.FromString2(aFolderAsString);
			} catch (Exception e) {
				throw new RuntimeException("Failed to create BG_TURL object from " + aFolderAsString, e);
			}
		}

		boolean forceOut = false;
		// When a request is given, ForceOut, HD, IsTestStripe, LabelOrientation and the order ID
		// come from the request's image and override the XML. In that case the request must hold
		// an image for aMergeQueueEntryID.
		if (theRequest != null) {
			forceOut = theRequest.getImage(aMergeQueueEntryID).isForceOut();
		} else {
			aNode = getElement(theElement, "ForceOut");
			if (!isEmpty(aNode)) {
				forceOut = aNode.getTextContent().equals("1");
			}
		}

		boolean hd = false;
		if (theRequest != null) {
			hd = theRequest.getImage(aMergeQueueEntryID).hasHD();
		} else {
			aNode = getElement(theElement, "HD");
			if (!isEmpty(aNode)) {
				hd = aNode.getTextContent().equals("1");
			}
		}

		boolean allowRotate = false;
		// AllowRotate always comes from the XML, even when a request is given, and is false unless
		// the text is exactly "1".
		aNode = getElement(theElement, "AllowRotate");
		if (!isEmpty(aNode)) {
			allowRotate = aNode.getTextContent().equals("1");
		}

		boolean isTestStripe = false;
		if (theRequest != null) {
			isTestStripe = theRequest.getImage(aMergeQueueEntryID).isTestStrip();
		} else {
			aNode = getElement(theElement, "IsTestStripe");
			if (!isEmpty(aNode)) {
				isTestStripe = aNode.getTextContent().equals("1");
			}
		}

		String aLabelOrientation = "0";
		if (theRequest != null) {
			aLabelOrientation = theRequest.getImage(aMergeQueueEntryID).getLabelOrientation();
		} else {
			aNode = getElement(theElement, "LabelOrientation");
			if (!isEmpty(aNode)) {
				aLabelOrientation = aNode.getTextContent();
			}
		}

		// The order ID is read only from the request, so a request-less parse always yields ""
		// here.
		String anOrderId = "";
		if (theRequest != null) {
			anOrderId = theRequest.getImage(aMergeQueueEntryID).getOrderId();
		}

		// Rotate must be an integer text; a value such as "90.0" makes Integer.parseInt throw.
		return new MA_TImage(aFileName, aPosition, Integer.parseInt(theElement.getElementsByTagName("Rotate").item(0)
			.getTextContent()), allowRotate, isTestStripe, aClip, aFrame,
			theElement.getElementsByTagName("Label").item(0).getTextContent(), aLabelPosition, aLabelSize,
			aLabelOrientation, theElement.getElementsByTagName("IsPositioned").item(0).getTextContent().equals("1"),
			aMergeQueueEntryID, aFolder, forceOut, hd, anOrderId);
	}

	/**
	 * Prepares an auto-arrange result document for later steps. It overwrites SELECTEDPLATE with
	 * the request's plate string, fills each image's request-side values, and adds device,
	 * grouping, plate maker and queue name to the root. Whitespace nodes are removed first, so the
	 * result holds no indentation text.
	 */
	static void adaptAutoArrangeResultDocument(Document theDocument, MA_TAutoArrangeRequest theRequest,
		String theCDIDeviceID, String theCDIDeviceIP, Map<String, Object> theGroupingValues, String theMQName) {
		cleanWhiteSpaceNodes(theDocument);

		Element aRoot = theDocument.getDocumentElement();

		addOrAdaptElement(aRoot, "SELECTEDPLATE", theRequest.getPlate());

		NodeList someNodes = aRoot.getElementsByTagName("Image");
		Element aNode;
		for (int i = 0; i < someNodes.getLength(); ++i) {
			Node aChildNode = someNodes.item(i);
			if (aChildNode.getNodeType() == Node.ELEMENT_NODE) {
				Element anImageNode = (Element) aChildNode;

				String aMergeQueueEntryID;
				aNode = getElement(anImageNode, "MergeQueueEntryID");
				// A file name such as "photo_123.tif" is split here: FileName becomes "photo.tif"
				// and MergeQueueEntryID "123" is added. The request must hold an image for that
				// ID, because the lines below look it up.
				if (isEmpty(aNode)) {
					String[] someTokens = MA_TUtilities.splitFileNameAndId(anImageNode.getElementsByTagName("FileName")
						.item(0).getTextContent());
					anImageNode.getElementsByTagName("FileName").item(0).setTextContent(someTokens[0]);
					aMergeQueueEntryID = someTokens[1];
					addOrAdaptElement(anImageNode, "MergeQueueEntryID", aMergeQueueEntryID);
				} else {
					aMergeQueueEntryID = aNode.getTextContent();
				}

				// The request image's folder is written through toString2;
				// getImageFilesAndElements and toImage parse it back with BG_TURL.FromString2.
				addOrAdaptElement(anImageNode, "Folder", theRequest.getImage(aMergeQueueEntryID).getFolder()
					.toString2());

				addOrAdaptElement(anImageNode, "IsTestStripe", theRequest.getImage(aMergeQueueEntryID).isTestStrip() ? "1" : "0");
				addOrAdaptElement(anImageNode, "ForceOut", theRequest.getImage(aMergeQueueEntryID).isForceOut() ? "1" : "0");
				addOrAdaptElement(anImageNode, "HD", theRequest.getImage(aMergeQueueEntryID).hasHD() ? "1" : "0");

				addOrAdaptElement(anImageNode, "LabelOrientation", theRequest.getImage(aMergeQueueEntryID)
					.getLabelOrientation());

				addOrAdaptElement(anImageNode, "OrderID", theRequest.getImage(aMergeQueueEntryID).getOrderId());

			}
		}

		Element aChildElement;

		// These root children are appended and not replaced, so a second call on the same document
		// adds second copies of CDIDeviceID, CDIDeviceIP, Grouping and MQName.
		aChildElement = theDocument.createElement("CDIDeviceID");
		aChildElement.appendChild(theDocument.createTextNode(theCDIDeviceID));
		aRoot.appendChild(aChildElement);

		aChildElement = theDocument.createElement("CDIDeviceIP");
		aChildElement.appendChild(theDocument.createTextNode(theCDIDeviceIP));
		aRoot.appendChild(aChildElement);

		Element aGroupingElement = theDocument.createElement("Grouping");
		Element aGroupingValue;
		// Each map key becomes a tag name, so keys must be valid XML names or createElement
		// throws. A null value is written as the text "null", which isEmpty treats as absent.
		for (Map.Entry<String, Object> i : theGroupingValues.entrySet()) {
			aGroupingValue = theDocument.createElement(i.getKey());
			aGroupingValue.appendChild(theDocument.createTextNode(String.valueOf(i.getValue())));
			aGroupingElement.appendChild(aGroupingValue);
		}
		aRoot.appendChild(aGroupingElement);

		// The plate string is parsed as URL-decoded key=value pairs, and its "brand" value becomes
		// PlateManufacturer.
		addOrAdaptElement(aRoot, "PlateManufacturer", toMapFromSpaceSeparatedKeyValuePairs(theRequest.getPlate(), true)
			.get("brand"));

		aChildElement = theDocument.createElement("MQName");
		aChildElement.appendChild(theDocument.createTextNode(theMQName));
		aRoot.appendChild(aChildElement);

		// Blanks XL-Workflow when the request has none. The element must already exist, which it
		// does in documents built by toXMLDocument.
		if (theRequest.getXLWorkflow().isEmpty()) {
			aRoot.getElementsByTagName("XL-Workflow").item(0).setTextContent("");
		}
	}

	/**
	 * Adds an OrderID to each image, sets IsSolventSaver to "0", and writes the solvent-saver
	 * settings to the root. The SolventSaver getters below read these values back.
	 */
	public static void enrichMergeResultDocument(Document theDocument, Vector<Hashtable<String, Object>> theImages,
		Hashtable<String, Object> theSolventSaver) {

		Element aRoot = theDocument.getDocumentElement();

		NodeList someNodes = aRoot.getElementsByTagName("Image");
		Element aNode;
		for (int i = 0; i < someNodes.getLength(); ++i) {
			Node aChildNode = someNodes.item(i);
			if (aChildNode.getNodeType() == Node.ELEMENT_NODE) {
				Element anImageNode = (Element) aChildNode;

				String aMergeQueueEntryID;
				aNode = getElement(anImageNode, "MergeQueueEntryID");
				// Every Image must already carry a MergeQueueEntryID child, since the result of
				// getElement is used without a null check.
				aMergeQueueEntryID = aNode.getTextContent();

				String anOrderId = null;
				Hashtable<String, Object> anImage = getImage(theImages, aMergeQueueEntryID);
				if (anImage != null) {
					anOrderId = (String) anImage.get("OrderId");
				}
				// When no entry in theImages matches the ID, anOrderId stays null and is passed on
				// as is.
				addOrAdaptElement(anImageNode, "OrderID", anOrderId);

				addOrAdaptElement(anImageNode, "IsSolventSaver", "0");
			}
		}

		// Only the exact value "A" turns the flag on; anything else, including a missing key,
		// writes "0".
		addOrAdaptElement(aRoot, "SolventSaver", ("A".equals(theSolventSaver.get("SolventSaver")) ? "1" : "0"));
		// Missing numeric settings are written as "-1.0", the same value the matching getters
		// return when the element is absent. SolSavFill, by contrast, must be a String when
		// present because it is cast.
		addOrAdaptElement(aRoot, "SolventSaverMargin",
			(theSolventSaver.get("SolSavMargin") != null ? String.valueOf(theSolventSaver.get("SolSavMargin"))
				: "-1.0"));
		addOrAdaptElement(aRoot, "SolventSaverFill",
			(theSolventSaver.get("SolSavFill") != null ? (String) theSolventSaver.get("SolSavFill") : ""));
		addOrAdaptElement(aRoot, "SolventSaverCellWidth",
			(theSolventSaver.get("SolSavCellWidth") != null ? String.valueOf(theSolventSaver.get("SolSavCellWidth"))
				: "-1.0"));
		addOrAdaptElement(aRoot, "SolventSaverCellHeight",
			(theSolventSaver.get("SolSavCellHeight") != null ? String.valueOf(theSolventSaver.get("SolSavCellHeight"))
				: "-1.0"));
		addOrAdaptElement(aRoot, "SolventSaverCellGap",
			(theSolventSaver.get("SolSavCellGap") != null ? String.valueOf(theSolventSaver.get("SolSavCellGap"))
				: "-1.0"));
	}

	/**
	 * Returns the first map whose "Id" equals the given ID, or null when none matches. Every map
	 * must hold an "Id" value, because equals is called on it.
	 */
	private static Hashtable<String, Object> getImage(Vector<Hashtable<String, Object>> theImages,
		String theMergeQueueEntryId) {
		for (Hashtable<String, Object> anImage : theImages) {
			if (anImage.get("Id").equals(theMergeQueueEntryId)) {
				return anImage;
			}
		}
		return null;
	}

	/**
	 * Adds device, grouping, plate maker, queue name and cut workflow to a manual-arrange result,
	 * then blanks workingDir. As in the auto-arrange case, the device, Grouping and MQName
	 * elements are appended on each call.
	 */
	public static void adaptManualArrangeResultDocument(Document theDocument, DEV_TDevice theDevice,
		Map<String, Object> theGroupingValues, Map<String, String> thePlateProperties, String theMQName) {

		Element aRoot = theDocument.getDocumentElement();

		String aDeviceID = theDevice.getId();

		Element aChildElement;
		// A device in category "TIFF" gets only TIFFDeviceID. Every other category gets
		// CDIDeviceID plus CDIDeviceIP, where the IP comes from getId2.
		if ("TIFF".equals(theDevice.getCategory())) {
			aChildElement = theDocument.createElement("TIFFDeviceID");
			aChildElement.appendChild(theDocument.createTextNode(aDeviceID));
			aRoot.appendChild(aChildElement);
		} else {
			aChildElement = theDocument.createElement("CDIDeviceID");
			aChildElement.appendChild(theDocument.createTextNode(aDeviceID));
			aRoot.appendChild(aChildElement);

			String aDeviceIP = theDevice.getId2();
			aChildElement = theDocument.createElement("CDIDeviceIP");
			aChildElement.appendChild(theDocument.createTextNode(aDeviceIP));
			aRoot.appendChild(aChildElement);
		}

		Element aGroupingElement = theDocument.createElement("Grouping");
		Element aGroupingValue;
		for (Map.Entry<String, Object> i : theGroupingValues.entrySet()) {
			aGroupingValue = theDocument.createElement(i.getKey());
			aGroupingValue.appendChild(theDocument.createTextNode(String.valueOf(i.getValue())));
			aGroupingElement.appendChild(aGroupingValue);
		}
		aRoot.appendChild(aGroupingElement);

		addOrAdaptElement(aRoot, "PlateManufacturer", thePlateProperties.get("brand"));

		aChildElement = theDocument.createElement("MQName");
		aChildElement.appendChild(theDocument.createTextNode(theMQName));
		aRoot.appendChild(aChildElement);

		// The cut workflow comes from the "CutWF" grouping value, which must be a String or null
		// for this cast.
		addOrAdaptElement(aRoot, "XL-Workflow", (String) theGroupingValues.get("CutWF"));

		// Empties workingDir and does not remove it, so getWorkingDirectory returns null for this
		// document afterwards.
		NodeList someElements = aRoot.getElementsByTagName("workingDir");
		if (someElements.getLength() > 0) {
			Element aWorkingDir = (Element) someElements.item(0);
			aWorkingDir.setTextContent("");
		}
	}

	/**
	 * Joins entries as "key=value" separated by single spaces, in the map's iteration order. A
	 * null value becomes "null". With encoding on, the value's spaces and '=' signs are escaped,
	 * so toMapFromSpaceSeparatedKeyValuePairs can split the text again, though keys are never
	 * encoded.
	 */
	public static String toSpaceSeparatedKeyValuePairs(Map<String, ?> theInstance, boolean theURLEncode) {
		StringBuilder aBuilder = new StringBuilder();
		int i = 0;
		for (Map.Entry<String, ?> iEntry : theInstance.entrySet()) {
			if (i > 0) {
				aBuilder.append(" ");
			}
			aBuilder.append(iEntry.getKey());
			aBuilder.append("=");
			String aValue = String.valueOf(iEntry.getValue());
			if (theURLEncode) {
				try {
					// UTF-8 is a standard charset, so the catch below only satisfies the checked
					// exception of this URLEncoder overload.
					aValue = URLEncoder.encode(aValue, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
			}
			aBuilder.append(aValue);
			++i;
		}
		return aBuilder.toString();
	}

	/**
	 * Splits on single spaces, then on '='. For example, "brand=A%20B size=10" with decoding gives
	 * brand "A B" and size "10". Pairs that do not split into exactly two parts are skipped.
	 */
	public static Map<String, String> toMapFromSpaceSeparatedKeyValuePairs(String theInstance, boolean theURLDecode) {
		Map<String, String> aMap = new HashMap<String, String>();
		String[] aTokens1 = theInstance.split(" ");
		for (String anEntry : aTokens1) {
			String[] aTokens2 = anEntry.split("=");
			// Entries such as "flag", "k=" (split drops the empty trailing part) or "a=b=c" are
			// skipped silently.
			if (aTokens2.length == 2) {
				try {
					if (theURLDecode) {
						aTokens2[1] = URLDecoder.decode(aTokens2[1], "UTF-8");
					}
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
				// A repeated key keeps the value of its last occurrence.
				aMap.put(aTokens2[0], aTokens2[1]);
			}
		}
		return aMap;
	}

	/**
	 * Inserts "_" and the ID before the extension: "photo.tif" with ID "123" gives
	 * "photo_123.tif". Without an extension the result is "photo_123". splitFileNameAndId reverses
	 * this.
	 */
	static String concatFileNameAndId(String theFileName, String theId) {
		StringBuilder aBuilder = new StringBuilder();

		String anExtension = getExtension(theFileName);
		if (anExtension == null) {
			aBuilder.append(theFileName);
			aBuilder.append("_");
			aBuilder.append(theId);
		} else {
			aBuilder.append(theFileName.substring(0, theFileName.length() - anExtension.length() - 1));
			aBuilder.append("_");
			aBuilder.append(theId);
			aBuilder.append(".");
			aBuilder.append(anExtension);
		}

		return aBuilder.toString();
	}

	/**
	 * Returns {name, id}. For example, "photo_123.tif" has extension "tif" and splits at its last
	 * "_" before the dot into {"photo.tif", "123"}. A name with no "_" in that range makes
	 * substring throw.
	 */
	static String[] splitFileNameAndId(String theFileName) {
		String aFileName, anId;

		String anExtension = getExtension(theFileName);
		if (anExtension == null) {
			int aDelimiter = theFileName.lastIndexOf("_");
			aFileName = theFileName.substring(0, aDelimiter);
			anId = theFileName.substring(aDelimiter + 1);
		} else {
			// The search starts just before the dot, at length 13 - 1 - 3 - 1 = 8 for
			// "photo_123.tif", so an underscore inside the extension is ignored.
			int aDelimiter = theFileName.lastIndexOf("_", theFileName.length() - 1 - anExtension.length() - 1);
			aFileName = theFileName.substring(0, aDelimiter) + "." + anExtension;
			anId = theFileName.substring(aDelimiter + 1, theFileName.length() - anExtension.length() - 1);
		}

		return new String[] { aFileName, anId };
	}

	/**
	 * Returns the text after the last dot, or null when there is no dot or the only dot is at
	 * index 0; so ".lock" gives null, "a.b.c" gives "c", and "name." gives "".
	 */
	static String getExtension(String theFileName) {
		String anExtension = null;
		int i = theFileName.lastIndexOf('.');
		if (i > 0) {
			anExtension = theFileName.substring(i + 1);
		}
		return anExtension;
	}

	/**
	 * Deletes files and directory trees depth-first. A directory is removed only after its entries
	 * are gone, and the boolean results of File.delete are not checked, so entries that cannot be
	 * deleted stay and their parents stay with them.
	 */
	static void delete(File theDirectory) {
		if (theDirectory.isDirectory()) {
			if (theDirectory.list().length == 0) {
				theDirectory.delete();
			} else {
				for (String iFile : theDirectory.list()) {
					File anEntry = new File(theDirectory, iFile);
					delete(anEntry);
				}
				// Lists again after the recursion, because a directory can be deleted only once it
				// is empty and some children may have resisted deletion.
				if (theDirectory.list().length == 0) {
					theDirectory.delete();
				}
			}
		} else if (theDirectory.isFile()) {
			theDirectory.delete();
		}
	}

	/**
	 * Removes each subdirectory whose name starts with any of the prefixes. A directory with a
	 * .lock file is skipped while its lock is held or cannot be tested; a directory without one is
	 * deleted directly.
	 */
	static void cleanUpTempDirectories(File theParentDir, List<String> thePrefixes) {
		for (File iDir : theParentDir.listFiles()) {
			if (iDir.isDirectory()) {
				boolean aDeletable = false;
				String aDirName = iDir.getName();
				for (String iPrefix : thePrefixes) {
					if (aDirName.startsWith(iPrefix)) {
						aDeletable = true;
						break;
					}
				}
				if (aDeletable) {
					File aLockFile = new File(iDir, ".lock");
					if (aLockFile.isFile()) {
						// The directory is only deleted when its lock file can be locked,
						// i.e. no other process is using it.
						boolean anInUse = true;
						RandomAccessFile aRandomAccessFile = null;
						try {
							aRandomAccessFile = new RandomAccessFile(aLockFile, "rw");
							FileChannel aFileChannel = aRandomAccessFile.getChannel();
							// tryLock returns null when another process holds the lock. A lock
							// already held within this JVM throws instead, and the catch below
							// leaves anInUse true in that case.
							FileLock aFileLock = aFileChannel.tryLock();
							if (aFileLock != null) {
								anInUse = false;
							}
						} catch (Throwable e) {
							e.printStackTrace();
						} finally {
							// Closing the file also releases the lock taken above, so the
							// directory's lock file can be removed by delete.
							try {
								if (aRandomAccessFile != null)
									aRandomAccessFile.close();
							} catch (Throwable e) {
								// Ignored.
							}
						}
						if (anInUse) {
							continue;
						}
					}
					// Reached for directories without a .lock file and for those whose lock was
					// acquired.
					delete(iDir);
				}
			}
		}
	}

	/**
	 * Returns null when workingDir is absent or empty, for example after
	 * adaptManualArrangeResultDocument has blanked it.
	 */
	static File getWorkingDirectory(Document theDocument) {
		File aWorkingDirectory = null;
		Element aRoot = theDocument.getDocumentElement();
		NodeList someNodes = aRoot.getElementsByTagName("workingDir");
		if (someNodes.getLength() > 0) {
			String aWorkingDirAsString = someNodes.item(0).getTextContent();
			if (aWorkingDirAsString != null && !aWorkingDirAsString.isEmpty()) {
				aWorkingDirectory = new File(aWorkingDirAsString);
			}
		}
		return aWorkingDirectory;
	}

	/**
	 * Adds a trailing separator like toXMLDocument does, then updates the first workingDir element
	 * or appends a new one to the root.
	 */
	static void setWorkingDirectory(Document theDocument, File theWorkingDirectory) {
		String workingDirectory = theWorkingDirectory.toString();
		if (!workingDirectory.endsWith(File.separator)) {
			workingDirectory += File.separator;
		}
		Element aRoot = theDocument.getDocumentElement();
		NodeList someNodes = aRoot.getElementsByTagName("workingDir");
		if (someNodes.getLength() > 0) {
			someNodes.item(0).setTextContent(workingDirectory);
		} else {
			Element aNode = theDocument.createElement("workingDir");
			aNode.appendChild(theDocument.createTextNode(workingDirectory));
			aRoot.appendChild(aNode);
		}
	}

	/**
	 * Returns one map per chosen image with the keys ImageFile, ImageElement and ImageURL. Folder
	 * and FileName must be present, so this must run before adaptCreateJobRequestDocument removes
	 * the Folder elements.
	 */
	static List<Map<String, Object>> getImageFilesAndElements(Document theDocument, boolean theIsPositioned) {
		List<Map<String, Object>> anImages = null;
		Element aRoot = theDocument.getDocumentElement();
		NodeList someImageNodes = aRoot.getElementsByTagName("Image");
		anImages = new ArrayList<Map<String, Object>>(someImageNodes.getLength());
		for (int i = 0; i < someImageNodes.getLength(); ++i) {
			Element anImageElement = (Element) someImageNodes.item(i);
			// With theIsPositioned true, only images whose IsPositioned text is "1" are kept, and
			// that element must then exist. With false, every image is kept.
			if (!theIsPositioned
				|| "1".equals(anImageElement.getElementsByTagName("IsPositioned").item(0).getTextContent())) {
				String aFolderAsString = anImageElement.getElementsByTagName("Folder").item(0).getTextContent();
				String aFile = anImageElement.getElementsByTagName("FileName").item(0).getTextContent();
				try {
					BG_TURL aFolderAsUrl = BG_TURL.FromString2(aFolderAsString);
					BG_TURL anImageUrl = new BG_TURL(aFolderAsUrl, aFile);
					Map<String, Object> anEntry = new HashMap<String, Object>();
					anEntry.put("ImageFile", new File(anImageUrl.LocalName()));
					anEntry.put("ImageElement", anImageElement);
					anEntry.put("ImageURL", anImageUrl);
					anImages.add(anEntry);
				} catch (Throwable e) {
					throw new RuntimeException("Failed to create a File object for image folder URL "
						+ aFolderAsString + " and file name " + aFile, e);
				}
			}
		}
		return anImages;
	}

	/**
	 * Removes the first Folder below each Image. That element must be a direct child of the Image,
	 * or the DOM refuses the removal.
	 */
	static void adaptCreateJobRequestDocument(Document theDocument) {
		Element aRoot = theDocument.getDocumentElement();
		NodeList someImages = aRoot.getElementsByTagName("Image");
		for (int i = 0; i < someImages.getLength(); ++i) {
			Element anImage = (Element) someImages.item(i);
			anImage.removeChild(anImage.getElementsByTagName("Folder").item(0));
		}
	}

	/**
	 * Writes the document with indentation and parses the text again, so the indentation becomes
	 * real text nodes in the returned document. Any failure returns the input, which the write
	 * step may already have stripped of whitespace nodes.
	 */
	static Document toIndentedXMLDocument(Document theDocument) {
		try {
			StringWriter aWriter = new StringWriter();
			transformDocumentPrettyPrint(theDocument, new StreamResult(aWriter));
			String aXMLAsString = aWriter.toString();
			InputSource aSource = new InputSource(new StringReader(aXMLAsString));
			DocumentBuilder aBuilder = newDocumentBuilder();
			return aBuilder.parse(aSource);
		} catch (Exception e) {
			return theDocument;
		}
	}

	/**
	 * Deep-imports only the root element into a new document, so changes to the copy do not reach
	 * the original. Nodes outside the root, such as comments before it, are not copied.
	 */
	static Document copyDocument(Document theDocument) throws ParserConfigurationException {
		Element aRoot = theDocument.getDocumentElement();
		Document aCopy = newDocumentBuilder().newDocument();
		aCopy.appendChild(aCopy.importNode(aRoot, true));
		return aCopy;
	}

	/**
	 * Both device getters need the element to exist; they read the first occurrence at any depth.
	 */
	static String getTIFFDeviceID(Document thePlateJDF) {
		Element aRoot = thePlateJDF.getDocumentElement();
		return aRoot.getElementsByTagName("TIFFDeviceID").item(0).getTextContent();
	}

	static String getCDIDeviceID(Document thePlateJDF) {
		Element aRoot = thePlateJDF.getDocumentElement();
		return aRoot.getElementsByTagName("CDIDeviceID").item(0).getTextContent();
	}

	/**
	 * These setters use getFirstChild, so they require the root element to be the document's first
	 * child.
	 */
	static void setCDIDeviceID(Document thePlateJDF, String theDeviceID) {
		addOrAdaptElement(thePlateJDF.getFirstChild(), "CDIDeviceID", theDeviceID);
	}

	static void setTIFFDeviceID(Document thePlateJDF, String theDeviceID) {
		addOrAdaptElement(thePlateJDF.getFirstChild(), "TIFFDeviceID", theDeviceID);
	}

	static void setCDIDeviceIP(Document thePlateJDF, String theDeviceIP) {
		addOrAdaptElement(thePlateJDF.getFirstChild(), "CDIDeviceIP", theDeviceIP);
	}

	static void setDrum(Document thePlateJDF, String theDrum) {
		addOrAdaptElement(thePlateJDF.getFirstChild(), "DRUM", theDrum);
	}

	/**
	 * Values are URL-encoded here and decoded by getSelectedPlate, so values that contain spaces
	 * survive the round trip.
	 */
	static void setSelectedPlate(Document thePlateJDF, Map<String, String> thePlate) {
		addOrAdaptElement(thePlateJDF.getFirstChild(), "SELECTEDPLATE", toSpaceSeparatedKeyValuePairs(thePlate, true));
	}

	static void setCircumference(Document thePlateJDF, double theCircumference) {
		addOrAdaptElement(thePlateJDF.getFirstChild(), "CIRCUMFERENCE", String.valueOf(theCircumference));
	}

	/**
	 * Written in left,bottom,right,top order; getPlateFrames reads it back through toFrame.
	 */
	static void setPlateFrames(Document thePlateJDF, MA_TFrame thePlateFrames) {
		Element aRoot = thePlateJDF.getDocumentElement();
		addOrAdaptElement(aRoot, "PlateFrames", toXMLTextNodeData(thePlateFrames));
	}

	static MA_TFrame getPlateFrames(Document thePlateJDF) {
		Element aRoot = thePlateJDF.getDocumentElement();
		Element aPlateFramesElement = getElement(aRoot, "PlateFrames");
		return toFrame(aPlateFramesElement);
	}

	/**
	 * An absent or empty XLReservedArea, like an absent XLSafeDistance, yields
	 * MA_TFrame.getFrame(0).
	 */
	static MA_TFrame getXlReservedArea(Document thePlateJDF) {
		Element aRoot = thePlateJDF.getDocumentElement();
		Element anElement;
		anElement = getElement(aRoot, "XLReservedArea");
		return toFrame(anElement);
	}

	static MA_TFrame getXlSafeDistance(Document thePlateJDF) {
		Element aRoot = thePlateJDF.getDocumentElement();
		Element anElement;
		anElement = getElement(aRoot, "XLSafeDistance");
		return toFrame(anElement);
	}

	/**
	 * Maps comma tokens 3, 0, 1 and 2 to the constructor in that order. An absent element, empty
	 * text or "null" yields MA_TFrame.getFrame(0) without parsing.
	 */
	private static MA_TFrame toFrame(Element anElement) {
		if (isEmpty(anElement)) {
			return MA_TFrame.getFrame(0);
		} else {
			String[] someTokens = anElement.getTextContent().split(",");
			return new MA_TFrame(Double.parseDouble(someTokens[3]), Double.parseDouble(someTokens[0]),
				Double.parseDouble(someTokens[1]), Double.parseDouble(someTokens[2]));
		}
	}

	static void setActualCDI(Document thePlateJDF, String theActualCDI) {
		addOrAdaptElement(thePlateJDF.getDocumentElement(), "ACTUALCDI", theActualCDI);
	}

	static void setImageFileName(Element theImage, String theFileName) {
		addOrAdaptElement(theImage, "FileName", theFileName);
	}

	/**
	 * Absence reads as false here, while isPartialPlateCC below requires its element and throws
	 * when it is missing.
	 */
	static boolean isPartialPlate(Document thePlateJDF) {
		Element aRoot = thePlateJDF.getDocumentElement();
		Element aNode = getElement(aRoot, "PARTIALPLATE");
		boolean isPartialPlate = false;
		if (!isEmpty(aNode)) {
			isPartialPlate = aNode.getTextContent().equals("1");
		}
		return isPartialPlate;
	}

	static boolean isPartialPlateCC(Document thePlateJDF) {
		Element aRoot = thePlateJDF.getDocumentElement();
		return aRoot.getElementsByTagName("PARTIALPLATECC").item(0).getTextContent().equals("1");
	}

	/**
	 * Any text other than "0" enables the feature, so both "1" and "A" count, while an absent
	 * element gives false.
	 */
	static boolean isSolventSaverEnabled(Document thePlateJDF) {
		Element aRoot = thePlateJDF.getDocumentElement();
		Element aNode = getElement(aRoot, "SolventSaver");
		boolean isSolventSaverEnabled = false;
		if (!isEmpty(aNode)) {
			isSolventSaverEnabled = !aNode.getTextContent().equals("0");
		}
		return isSolventSaverEnabled;
	}

	/**
	 * Each numeric solvent-saver getter returns -1 when the element is absent, empty or "null",
	 * which matches the "-1.0" written by enrichMergeResultDocument.
	 */
	static double getSolventSaverMargin(Document thePlateJDF) {
		double aSolventSaverMargin = -1;
		Element aRoot = thePlateJDF.getDocumentElement();
		Element aNode = getElement(aRoot, "SolventSaverMargin");
		if (!isEmpty(aNode)) {
			aSolventSaverMargin = Double.parseDouble(aNode.getTextContent());
		}
		return aSolventSaverMargin;
	}

	static String getSolventSaverFill(Document thePlateJDF) {
		String aSolventSaverFill = null;
		Element aRoot = thePlateJDF.getDocumentElement();
		Element aNode = getElement(aRoot, "SolventSaverFill");
		if (!isEmpty(aNode)) {
			aSolventSaverFill = aNode.getTextContent();
		}
		return aSolventSaverFill;
	}

	static double getSolventSaverCellWidth(Document thePlateJDF) {
		double aSolventSaverCellWidth = -1;
		Element aRoot = thePlateJDF.getDocumentElement();
		Element aNode = getElement(aRoot, "SolventSaverCellWidth");
		if (!isEmpty(aNode)) {
			aSolventSaverCellWidth = Double.parseDouble(aNode.getTextContent());
		}
		return aSolventSaverCellWidth;
	}

	static double getSolventSaverCellHeight(Document thePlateJDF) {
		double aSolventSaverCellHeight = -1;
		Element aRoot = thePlateJDF.getDocumentElement();
		Element aNode = getElement(aRoot, "SolventSaverCellHeight");
		if (!isEmpty(aNode)) {
			aSolventSaverCellHeight = Double.parseDouble(aNode.getTextContent());
		}
		return aSolventSaverCellHeight;
	}

	static double getSolventSaverCellGap(Document thePlateJDF) {
		double aSolventSaverCellGap = -1;
		Element aRoot = thePlateJDF.getDocumentElement();
		Element aNode = getElement(aRoot, "SolventSaverCellGap");
		if (!isEmpty(aNode)) {
			aSolventSaverCellGap = Double.parseDouble(aNode.getTextContent());
		}
		return aSolventSaverCellGap;
	}

	/**
	 * Returns true when any two images intersect, checking each pair once, or when any image is
	 * clipped by the usable plate area. The area is the plate bounds reduced on all sides by the
	 * plate frames combined with the XL reserved area.
	 */
	static boolean isOverlayElementNeeded(Document thePlateJDF) {
		MA_TImage[] anImages = getImages(thePlateJDF);

		for (int i = 0; i < anImages.length; ++i) {
			for (int j = i + 1; j < anImages.length; ++j) {
				if (anImages[i].intersects(anImages[j])) {
					return true;
				}
			}
		}

		double aPlateBoundsLeft = 0;
		double aPlateBoundsBottom = 0;

		double[] somePlateBounds = getPlateBounds(thePlateJDF);
		double aPlateBoundsWidth = somePlateBounds[0];
		double aPlateBoundsHeight = somePlateBounds[1];

		// With bounds 1000 by 800 and a combined frame of left 10, bottom 5, right 20 and top 15,
		// the area starts at (10, 5) with width 970 and height 780.
		MA_TFrame aAreaFrame = getPlateFrames(thePlateJDF).add(getXlReservedArea(thePlateJDF));

		double anAreaLeft = aPlateBoundsLeft + aAreaFrame.getLeft();
		double anAreaBottom = aPlateBoundsBottom + aAreaFrame.getBottom();
		double anAreaWidth = aPlateBoundsWidth - (aAreaFrame.getLeft() + aAreaFrame.getRight());
		double anAreaHeight = aPlateBoundsHeight - (aAreaFrame.getBottom() + aAreaFrame.getTop());

		for (MA_TImage i : anImages) {
			if (i.clipped(anAreaLeft, anAreaBottom, anAreaWidth, anAreaHeight)) {
				return true;
			}
		}

		return false;
	}

	static void setOverlay(Document thePlateJDF, boolean theOverlay) {
		Element aRoot = thePlateJDF.getDocumentElement();
		addOrAdaptElement(aRoot, "Overlay", theOverlay ? "1" : "0");
	}

	/**
	 * PlateBounds must already exist; the setter only replaces its text and never creates it.
	 */
	static void setPlateBounds(Document thePlateJDF, double[] thePlateBounds) {
		Element aRoot = thePlateJDF.getDocumentElement();
		Element aNode = (Element) aRoot.getElementsByTagName("PlateBounds").item(0);
		aNode.setTextContent(toXMLTextNodeData(thePlateBounds));
	}

	static double[] getPlateBounds(Document thePlateJDF) {
		Element aRoot = thePlateJDF.getDocumentElement();
		Element aNode = (Element) aRoot.getElementsByTagName("PlateBounds").item(0);
		String[] someTokens = aNode.getTextContent().split(",");
		return new double[] { Double.parseDouble(someTokens[0]), Double.parseDouble(someTokens[1]) };
	}

	/**
	 * Unlike the other setters, this one does not create PlateSize; the element must exist.
	 */
	static void setPlateSize(Document thePlateJDF, double[] thePlateSize) {
		Element aRoot = thePlateJDF.getDocumentElement();
		Element aNode = (Element) aRoot.getElementsByTagName("PlateSize").item(0);
		aNode.setTextContent(toXMLTextNodeData(thePlateSize));
	}

	static double[] getPlateSize(Document thePlateJDF) {
		Element aRoot = thePlateJDF.getDocumentElement();
		Element aNode = getElement(aRoot, "PlateSize");
		final String[] someTokens = aNode.getTextContent().split(",");
		return new double[] { Double.parseDouble(someTokens[0]), Double.parseDouble(someTokens[1]) };
	}

	/**
	 * Returns the width and height reached by positioned images from the origin. An image at (100,
	 * 50) with rotate 0, frame left 2, bottom 3, right 4 and top 5, and clip 200 by 100 reaches
	 * right 306 and top 158. With no positioned images the result is {0, 0}.
	 */
	static double[] calculateLayoutSize(Document thePlateJDF) {
		MA_TImage[] someImages = getImages(thePlateJDF);
		double[] aLayoutSize = new double[] { 0, 0 };
		for (MA_TImage i : someImages) {
			if (i.isPositioned()) {
				double aLeft = i.getPositionX();
				double aBottom = i.getPositionY();
				double aRight, aTop;
				// Only 90 swaps clip width and height and uses the frame rotated clockwise. Every
				// other angle uses the unrotated formula.
				if (i.getRotate() == 90) {
					MA_TFrame aFrame = i.getFrame().rotate("cw");
					aRight = aLeft + (aFrame.getLeft() + i.getClipHeight() + aFrame.getRight());
					aTop = aBottom + (aFrame.getBottom() + i.getClipWidth() + aFrame.getTop());
				} else {
					MA_TFrame aFrame = i.getFrame();
					aRight = aLeft + (aFrame.getLeft() + i.getClipWidth() + aFrame.getRight());
					aTop = aBottom + (aFrame.getBottom() + i.getClipHeight() + aFrame.getTop());
				}
				aLayoutSize[0] = Math.max(aLayoutSize[0], aRight);
				aLayoutSize[1] = Math.max(aLayoutSize[1], aTop);
			}
		}
		return aLayoutSize;
	}

	/**
	 * Parses every Image at any depth without a request, so all values come from the XML and the
	 * order ID is "".
	 */
	static MA_TImage[] getImages(Document thePlateJDF) {
		Element aRoot = thePlateJDF.getDocumentElement();
		NodeList someImages = aRoot.getElementsByTagName("Image");
		List<MA_TImage> anImages = new ArrayList<MA_TImage>();
		Node aNode;
		for (int i = 0; i < someImages.getLength(); ++i) {
			aNode = someImages.item(i);
			if (aNode.getNodeType() == Node.ELEMENT_NODE) {
				anImages.add(toImage((Element) aNode, null));
			}
		}
		return anImages.toArray(new MA_TImage[anImages.size()]);
	}

	/**
	 * Shifts each positioned image by the change in the left and bottom plate frames. A position
	 * of (100, 50) with left going from 10 to 15 and bottom from 5 to 0 becomes (105, 45). Right
	 * and top frames do not affect positions.
	 */
	static void repositionImages(Document thePlateJDF, MA_TFrame theOldPlateFrames, MA_TFrame theNewPlateFrames) {
		Element aRoot = thePlateJDF.getDocumentElement();
		NodeList someImages = aRoot.getElementsByTagName("Image");
		Element anImage;
		for (int i = 0; i < someImages.getLength(); ++i) {
			anImage = (Element) someImages.item(i);
			if ("1".equals(anImage.getElementsByTagName("IsPositioned").item(0).getTextContent())) {
				Element aNode = getElement(anImage, "Position");
				String[] someTokens = aNode.getTextContent().split(",");
				double[] aXYOffsets = new double[] { Double.parseDouble(someTokens[0]),
					Double.parseDouble(someTokens[1]) };
				aXYOffsets[0] = aXYOffsets[0] - theOldPlateFrames.getLeft() + theNewPlateFrames.getLeft();
				aXYOffsets[1] = aXYOffsets[1] - theOldPlateFrames.getBottom() + theNewPlateFrames.getBottom();
				addOrAdaptElement(anImage, "Position", toXMLTextNodeData(aXYOffsets));
			}
		}
	}

	/**
	 * SELECTEDPLATE must exist; the values are URL-decoded, matching what setSelectedPlate writes.
	 */
	static Map<String, String> getSelectedPlate(Document thePlateJDF) {
		Element aRoot = thePlateJDF.getDocumentElement();
		Element aNode = getElement(aRoot, "SELECTEDPLATE");
		return toMapFromSpaceSeparatedKeyValuePairs(aNode.getTextContent(), true);
	}

	/**
	 * Both Grouping and the key's element must exist, or a null element is dereferenced.
	 */
	static String getGroupingValue(Document thePlateJDF, String theKey) {
		Element aRoot = thePlateJDF.getDocumentElement();
		Element aNode = getElement(aRoot, "Grouping");
		return getElement(aNode, theKey).getTextContent();
	}

	/**
	 * Returns true at the first image whose HD is "1" and whose test-strip state equals
	 * theIncludeTestStrip. So true counts only test strips, false counts only other images, and a
	 * missing IsTestStripe reads as not a test strip.
	 */
	static boolean containsImagesWithHDScreens(Document thePlateJDF, boolean theIncludeTestStrip) {
		Element aRoot = thePlateJDF.getDocumentElement();
		NodeList someImages = aRoot.getElementsByTagName("Image");
		Element anImage;
		Element aNode;
		for (int i = 0; i < someImages.getLength(); ++i) {
			anImage = (Element) someImages.item(i);
			aNode = getElement(anImage, "HD");
			if (!isEmpty(aNode) && aNode.getTextContent().equals("1")) {
				boolean isTestStripe = false;
				aNode = getElement(anImage, "IsTestStripe");
				if (!isEmpty(aNode)) {
					isTestStripe = aNode.getTextContent().equals("1");
				}
				// Same as isTestStripe == theIncludeTestStrip.
				if ((theIncludeTestStrip && isTestStripe) || (!theIncludeTestStrip && !isTestStripe)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same rule as containsImagesWithHDScreens, but based on the Crystal element.
	 */
	static boolean containsImagesWithCrystalTechnology(Document thePlateJDF, boolean theIncludeTestStrip) {
		Element aRoot = thePlateJDF.getDocumentElement();
		NodeList someImages = aRoot.getElementsByTagName("Image");
		Element anImage;
		Element aNode;
		for (int i = 0; i < someImages.getLength(); ++i) {
			anImage = (Element) someImages.item(i);
			aNode = getElement(anImage, "Crystal");
			if (!isEmpty(aNode) && aNode.getTextContent().equals("1")) {
				boolean isTestStripe = false;
				aNode = getElement(anImage, "IsTestStripe");
				if (!isEmpty(aNode)) {
					isTestStripe = aNode.getTextContent().equals("1");
				}
				if ((theIncludeTestStrip && isTestStripe) || (!theIncludeTestStrip && !isTestStripe)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tell if the CDI version of a device is older than 14.1. Returns false
	 * when the version cannot be determined.
	 */
	static boolean isCdiVersionPre14_1(DEV_TDevice theDevice) {
		// A device version equal to 14.1, such as "14.1" or "14.1.0", compares as 0 and is not
		// older.
		try {
			if (compareCdiVersions(theDevice, "14.1") >= 0) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Tell if the CDI version of a device is 20.1 or later.
	 */
	static boolean isCdiVersion20_1OrLater(DEV_TDevice theDevice) {
		return isCdiVersionOrLater(theDevice, "20.1");
	}

	/**
	 * Tell if the CDI version of a device is 24.5 or later.
	 */
	static boolean isCdiVersion24_5OrLater(DEV_TDevice theDevice) {
		return isCdiVersionOrLater(theDevice, "24.5");
	}

	/**
	 * An equal version counts as later. Any failure to read or parse the device version gives
	 * false, so an unknown version is neither before 14.1 nor at or after any given version.
	 */
	static boolean isCdiVersionOrLater(DEV_TDevice theDevice, String theVersion) {
		try {
			if (compareCdiVersions(theDevice, theVersion) < 0) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Requires category "CDI" and a version of at least 18.1; any failure reading the version
	 * gives false.
	 */
	static boolean hasCrystalSupport(DEV_TDevice theDevice) {
		try {
			if (!"CDI".equals(theDevice.getCategory())) {
				return false;
			}
			if (compareCdiVersions(theDevice, "18.1") < 0) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Uses the same category and version test as hasCrystalSupport.
	 */
	static boolean hasPlateIdSupport(DEV_TDevice theDevice) {
		try {
			if (!"CDI".equals(theDevice.getCategory())) {
				return false;
			}
			if (compareCdiVersions(theDevice, "18.1") < 0) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Matches only the String "3"; an Integer 3 in the map does not match.
	 */
	static boolean isNestedMerging(Map<String, Object> theSettings) {
		return "3".equals(theSettings.get("AutoplaceMode"));
	}

	/**
	 * Compares the device's dotted version with theCdiVersion number by number, and returns a
	 * negative, zero or positive difference. Missing properties, a missing GRAPHOLAS value or the
	 * value "UNKNOWN" throw IllegalArgumentException, and non-numeric parts throw
	 * NumberFormatException; the callers turn both into false.
	 */
	private static int compareCdiVersions(DEV_TDevice theDevice, String theCdiVersion) {
		Hashtable<String, Object> someProps = theDevice.getProperties();
		if (someProps == null) {
			throw new IllegalArgumentException("Device without properties");
		} else {
			String aLongGrapholasVersion = (String) someProps.get("GRAPHOLAS");
			if (aLongGrapholasVersion == null) {
				throw new IllegalArgumentException("Device without Grapholas version");
			} else if ("UNKNOWN".equals(aLongGrapholasVersion)) {
				throw new IllegalArgumentException("Device with unknown Grapholas version");
			} else {
				// Only the part before the first "/" is compared; for example, "18.2.1/abc" yields
				// the parts 18, 2 and 1.
				String[] someDeviceCdiVersionTokens = aLongGrapholasVersion.split("/")[0].split("\\.");
				String[] someRequestedCdiVersionTokens = theCdiVersion.split("\\.");
				int aMax = Math.max(someDeviceCdiVersionTokens.length, someRequestedCdiVersionTokens.length);

				for (int i = 0; i < aMax; ++i) {
					int aVersionMajor = 0;
					int aRequestedVersionMajor = 0;
					if (i < someDeviceCdiVersionTokens.length) {
						aVersionMajor = Integer.parseInt(someDeviceCdiVersionTokens[i]);
					}
					if (i < someRequestedCdiVersionTokens.length) {
						aRequestedVersionMajor = Integer.parseInt(someRequestedCdiVersionTokens[i]);
					}
					// Missing parts count as 0, so "18.2.1" against "18.1" differs at the second
					// part and returns 2 - 1 = 1, while "14.1.0" against "14.1" returns 0.
					int compare = aVersionMajor - aRequestedVersionMajor;
					if (compare != 0) {
						return compare;
					}
				}

				return 0;
			}
		}
	}

	/**
	 * Only plain text nodes count; CDATA sections and comments are never treated as whitespace.
	 */
	private static boolean isWhiteSpaceNode(Node theNode) {
		short aType = theNode.getNodeType();
		if (aType == Node.TEXT_NODE) {
			String aValue = theNode.getNodeValue();
			return aValue.trim().length() == 0;
		}
		return false;
	}

	/**
	 * Recursively removes whitespace-only text nodes, except under nodes whose children are all
	 * text. This keeps an element whose value is only spaces intact.
	 */
	private static void cleanWhiteSpaceNodes(Node theNode) {
		if (isPureValueNode(theNode)) {
			return;
		}

		NodeList someChildren = theNode.getChildNodes();
		int aSize = someChildren.getLength();
		Node aChild;
		for (int i = 0; i < aSize; ++i) {
			aChild = someChildren.item(i);
			if (isWhiteSpaceNode(aChild)) {
				theNode.removeChild(aChild);
				// The child list is live, so a removal shifts the later children down; the size
				// and index step back to visit the child that took this slot.
				--aSize;
				--i;
			} else {
				cleanWhiteSpaceNodes(aChild);
			}
		}
	}

	/**
	 * True when there are no children or all of them are text nodes; a single comment or element
	 * child makes it false.
	 */
	private static boolean isPureValueNode(Node theNode) {
		NodeList someChildren = theNode.getChildNodes();
		int aSize = someChildren.getLength();
		Node aChild;
		for (int i = 0; i < aSize; ++i) {
			aChild = someChildren.item(i);
			if (aChild.getNodeType() != Node.TEXT_NODE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates or updates the named child through UTL_TXML; every setter and adapt method above
	 * writes through this single method.
	 */
	static void addOrAdaptElement(Node theRoot, String theTagName, String theTextContent) {
		UTL_TXML.addOrAdaptChildElement(theRoot, theTagName, theTextContent);
	}

	private static Element getElement(Node theRoot, String theTagName) {
		return UTL_TXML.getChildElement(theRoot, theTagName);
	}

	/**
	 * Treats a missing element, empty text and the literal text "null" alike. "null" is what
	 * String.valueOf writes for a null value, as in the Grouping entries.
	 */
	private static boolean isEmpty(Element theElement) {
		return (theElement == null || theElement.getTextContent().isEmpty() || "null".equals(theElement
			.getTextContent()));
	}
}
