package com.ralletor.bg.print.stripping.info;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.jdf.srv.JDF_IInfoHandler;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

import org.cip4.jdflib.auto.JDFAutoMedia;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.core.JDFResourceLink;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.core.VString;
import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.datatypes.JDFXYPair;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.pool.JDFResourceLinkPool;
import org.cip4.jdflib.resource.JDFDevice;
import org.cip4.jdflib.resource.JDFResource;
import org.cip4.jdflib.resource.process.JDFMedia;

/**
 * Extracts job information from a JDF file
 */

public class STRIPPING_TInfoHandler implements JDF_IInfoHandler {

	//
	// keywords that are used as search criteria in the JDF file
	//
	private static final String sStrippingParams = "StrippingParams";
	private static final String sAssembly="Assembly";
	private static final String sWorkStyle="WorkStyle";
	private static final String sDefaultWorkStyle="WorkAndBack";
	private static final String sMedia="Media";
	private static final String sDevice="Device";

	//
	// keywords that are used as key for the info in the hashtable
	//
	private static final String sStrippingParamsKey = "StrippingParams";
	private static final String sStrippingGeneralKey = "General";
	private static final String sAssembliesKey = "Assemblies";

	//
	// Stripping parameters
	//
	private static final String sWorkStyleKey = "WorkStyle";
	private static final String sSheetNameKey = "SheetName";
	private static final String sPaperKey = "Paper";
	private static final String sPressKey = "Press";
	private static final String sDeviceIDKey ="DeviceID";
	private static final String sFriendlyNameKey ="FriendlyName";
	private static final String sDescriptiveNameKey = "DescriptiveName";
	private static final String sPaperWidthKey = "PaperWidth";
	private static final String sPaperHeightKey = "PaperHeight";

	// points to millimeters
	private static final double sPT2MM = 0.35277777777777775;

	public Hashtable info(BG_TURL turl) throws Exception {
		JDFParser parser = new JDFParser();

		String fileName = turl.LocalName();
		JDFDoc doc = parser.parseFile(fileName);
		if (doc == null) {
			// The parser's own exception is rethrown when there is one, since it carries the
			// detailed cause.
			if (parser.m_lastExcept != null)
				throw parser.m_lastExcept; // throw exception with detailed
											// information on trouble
			else
				throw new Exception("Invalid JDF file " + fileName);
		}

		JDFNode json = doc.getJDFRoot();

		//
		// Check JDF root exists
		//
		if (json == null) {
			throw new Exception("Invalid JDF file: JDF root does not exist.");
		}

		//
		// Check Stripping node exists
		//
		Vector allStrippingNode = searchStrippingNodes(json);
		int allStrippingNodesSize = allStrippingNode.size();
		if (allStrippingNodesSize <= 0) {
			throw new Exception("JDF file contains no Stripping nodes");
		}

		//
		// Prepare the information to retrieve
		//
		Hashtable jobinfo = new Hashtable(1);
		Vector<Hashtable> nodesInfo = new Vector<Hashtable>(allStrippingNodesSize);
		for(int n=0;n<allStrippingNode.size();n++){
			Hashtable stripIn2Node = getStrippingInfo((JDFNode)allStrippingNode.elementAt(n));
			// nodes without stripping info are skipped
			if(stripIn2Node!=null){
				nodesInfo.addElement(stripIn2Node);
			}
		}
		if(nodesInfo.isEmpty())
			throw new Exception("JDF file contains no Stripping info");
		// The result holds a single key, ProcessNodes, with one Hashtable per Stripping node that
		// has input StrippingParams.
		jobinfo.put("ProcessNodes", nodesInfo);
		return jobinfo;
	}

	/**
	 * search Stripping node in the file
	 */
	private Vector searchStrippingNodes(JDFNode aNode) throws Exception{
		// try to find a node of Type="Stripping"
		Vector allStrippingNode =  aNode.getvJDFNode("Stripping", JDFNode.EnumActivation.Unknown, false);
		if(allStrippingNode.size()<=0){
			Vector allPGNode = aNode.getvJDFNode(JDFNode.EnumType.ProcessGroup.getName(),JDFNode.EnumActivation.Unknown,false);
			allStrippingNode = filterStrippingNodes(allPGNode);
			if(allStrippingNode.size()<=0){
				Vector allCombinedNodes = aNode.getvJDFNode(JDFNode.EnumType.Combined.getName(),JDFNode.EnumActivation.Unknown,false);
				allStrippingNode = filterStrippingNodes(allCombinedNodes);
			}
		}
		return allStrippingNode;
	}

	private Vector filterStrippingNodes(Vector allNodes){
		Vector allStrippingNodes = new Vector();
		int nSize = allNodes.size();
		for(int i=0;i<nSize;i++){
			JDFNode aNode = (JDFNode)allNodes.elementAt(i);
			// Nodes without a Types attribute never match.
			if(aNode.hasAttribute("Types", "", false)){
				String strTypes = aNode.getAttribute("Types", "", "");
				// This is a substring test, so Stripping matches anywhere in the Types list.
				// ImpositionPreparation matches only as the whole value, ignoring case.
				if(strTypes.indexOf("Stripping")>=0)
					allStrippingNodes.addElement(aNode);
				else if(strTypes.equalsIgnoreCase("ImpositionPreparation"))
					allStrippingNodes.addElement(aNode);
			}
		}
		return allStrippingNodes;
	}

	/**
	 *
	 * @param aRes
	 * @return all child with a node name and a specific attribute
	 */
	VElement getChildrenWithAttribute(JDFResource aRes, String attribute) {
		JDFAttributeMap map = new JDFAttributeMap();
		map.put(attribute, "*");
		// Only StrippingParams children are returned, and only those carrying the attribute; the
		// "*" value accepts any value of it.
		return aRes.getChildElementVector_JDFElement(sStrippingParams, null, map, true, 0, false);
	}

	/**
	 *
	 * @param stripping
	 *            node to search in
	 * @return a hashtable of the filtered information
	 */
	Hashtable getStrippingInfo(JDFNode node) throws Exception {
		Hashtable info = new Hashtable(3);
		JDFResourceLinkPool aRLPool = node.getResourceLinkPool();
		// Find all stripping params
		VElement allStrippingParams = aRLPool.getInOutLinks(JDFResourceLink.EnumUsage.Input, false, sStrippingParams, null);
		if (allStrippingParams.size() <= 0)
			return null; // at least we should find stripping params info
		Vector allTargetParams = new Vector(1);
		if(allStrippingParams.size()>0){
			// Only the first StrippingParams link is read, and from its resource root, so every
			// partition is collected whichever partition the link points at.
			JDFResource inParam = ((JDFResource)allStrippingParams.elementAt(0)).getResourceRoot();
			Vector allSheetsInfo = getStrippingParamsInfo(inParam);
			for(int n=0;n<allSheetsInfo.size();n++){
				allTargetParams.add(allSheetsInfo.elementAt(n));
			}
			// fix for master property!
			calculateMissingMasterProperties(allTargetParams);
		}
		info.put(sStrippingParamsKey, allTargetParams);
		info.put(sAssembliesKey, getAssembliesInfo(aRLPool.getInOutLinks(JDFResourceLink.EnumUsage.Input, false, sAssembly, null)));
		info.put(sStrippingGeneralKey, getStrippingGeneralInfo(node));
		return info;
	}

	/**
	 * Returns the most used value of the given property among the non-master entries.
	 */
	Object mostUsedProperty(Vector allParams,String strAttribute){
		LinkedHashMap allKeys = new LinkedHashMap();
		// Index 0 is always the master entry produced by getSheets, so only the sheet or signature
		// entries vote. Entries lacking the property are not counted.
		for(int n=1;n<allParams.size();n++){ // skip the master at index 0
			Hashtable aTable = (Hashtable)allParams.elementAt(n);
			Object strVal = aTable.get(strAttribute);
			if(strVal!=null){
				Integer integer = (Integer)allKeys.get(strVal);
				if(integer==null){
					integer = new Integer(0);
					allKeys.put(strVal, integer);
				}
				allKeys.put(strVal, new Integer(integer.intValue()+1));
			}
		}
		// loop through the keys and find the highest
		int nHigh = 0;
		Object res = null;
		Set set = allKeys.keySet();
		Iterator iter = set.iterator();
		while(iter.hasNext()){
			Object key = iter.next();
			Integer integer = (Integer)allKeys.get(key);
			// The strict comparison combined with LinkedHashMap insertion order means a tie goes
			// to the value seen first. Counts are keyed by equals(), so two separately built but
			// equal Hashtables share one count.
			if(integer.intValue()>nHigh){
				nHigh = integer;
				res = key;
			}
		}
		// Returns null when no non-master entry has the property.
		return res;
	}

	/**
	 * Loop through stripping params info for master property and set it to the most used attribute value if not specified.
	 */
	void calculateMissingMasterProperties(Vector allParams){
		// With only the master there is nobody to take a majority from.
		if(allParams.size()<2) return;
		// Only properties the master itself lacks are filled in; an explicit master value is never
		// overwritten.
		Hashtable aTable = (Hashtable)allParams.elementAt(0);
		// set paper
		Object param = aTable.get(sPaperKey);
		if(param==null){
			param = mostUsedProperty(allParams,sPaperKey);
			if(param!=null)
				aTable.put(sPaperKey,param);
		}
		// set press
		param = aTable.get(sPressKey);
		if(param==null){
			param = mostUsedProperty(allParams,sPressKey);
			if(param!=null)
				aTable.put(sPressKey,param);
		}
		// set work style
		param = aTable.get(sWorkStyleKey);
		if(param==null){
			param = mostUsedProperty(allParams,sWorkStyleKey);
			if(param!=null)
				aTable.put(sWorkStyleKey,param);
		}
	}

	Vector getAssembliesInfo(VElement allAssemblies) {
		Vector assembliesInfo = new Vector();
		for (int a = 0; a < allAssemblies.size(); a++) {
			JDFResource aAssembly = (JDFResource) allAssemblies.elementAt(a);
			Hashtable aAssemblyInfo = getAssemblyInfo(aAssembly);
			assembliesInfo.add(aAssemblyInfo);
		}
		return assembliesInfo;
	}

	Hashtable getAssemblyInfo(JDFResource allAssemblies) {
		Hashtable assemblyInfo = new Hashtable();
		// Order defaults to Gathering when the attribute is absent.
		String order = allAssemblies.getAttribute("Order", "", "Gathering");
		assemblyInfo.put("Order", order);
		return assemblyInfo;
	}

	Hashtable getStrippingGeneralInfo(JDFNode aNode) {
		Hashtable aGeneralInfo = new Hashtable(2);
		String strDescriptiveName = aNode.getDescriptiveName();
		aGeneralInfo.put(sDescriptiveNameKey, strDescriptiveName);
		return aGeneralInfo;
	}

	/**
	 * Get all sheets/signatures
	 * 1, no SignatureName in the resource
	 * 		return the resource itself
	 * 2, SignatureName exist but no sheet name
	 * 		return all the Stripping Params that are children of this resource
	 * 3, both SignatureName and SheetName exist
	 * 		return all the Stripping Params that are children of this resources, which are also children of the Stripping Resource
	 */
	VElement getSheets(JDFResource allStripping) {
		VElement allSheets = new VElement();
		// Add the node itself
		allSheets.add(allStripping);
		// Check if the node has a signature
		VString aKeys = allStripping.getPartIDKeys();
		int count = 0;
		// The part ID keys are order-sensitive here. SignatureName counts only as the first key,
		// and SheetName only directly after it, or first when there is no signature level.
		boolean bSignature = count < aKeys.size() && aKeys.elementAt(count).equals("SignatureName");
		if (bSignature)
			count++;
		boolean bSheet = count < aKeys.size() && aKeys.elementAt(count).equals("SheetName");
		// if signature parameters are here
		if (bSignature) {
			// Find all signatures
			VElement allSignatures = getChildrenWithAttribute(allStripping, "SignatureName");
			for (int nSign = 0; nSign < allSignatures.size(); nSign++) {
				JDFResource aSignature = (JDFResource) allSignatures.elementAt(nSign);
				if (bSheet) {
					// Find sheets
					VElement allSheetsPerSign = getChildrenWithAttribute(aSignature, "SheetName");
					allSheets.addAll(allSheetsPerSign);
				} else {
					allSheets.add(aSignature);
				}
			}
		} else if (bSheet) {
			VElement allSheetsPerSign = getChildrenWithAttribute(allStripping, "SheetName");
			allSheets.addAll(allSheetsPerSign);
		}
		return allSheets;
	}

	// general
	Vector getStrippingParamsInfo(JDFResource strippingParams) {
		VElement allSheets = getSheets(strippingParams);
		int nCount = allSheets.size();
		Vector strippingParamsInfo = new Vector(nCount);
		for (int s = 0; s < nCount; s++) {
			JDFResource sheetParams = (JDFResource) allSheets.elementAt(s);
			Hashtable sheetInfo = getSheetInfo(sheetParams);
			strippingParamsInfo.addElement(sheetInfo);
		}
		return strippingParamsInfo;
	}

	Hashtable getSheetInfo(JDFResource sheet) {
		Hashtable sheetInfo = new Hashtable(4);
		boolean hasSignature = sheet.hasAttribute(JDFResource.EnumPartIDKey.SignatureName.getName(), "", false);
		boolean hasSheet = sheet.hasAttribute(JDFResource.EnumPartIDKey.SheetName.getName(), "", false);
		String strPartID = "";
		if (hasSignature) {
			strPartID = sheet.getAttribute(JDFResource.EnumPartIDKey.SignatureName.getName(), "", "");
		} else if (hasSheet) {
			strPartID = sheet.getAttribute(JDFResource.EnumPartIDKey.SheetName.getName(), "", "");
		} else {
			// Only the root partition lacks both partition attributes, so it is labelled "Master".
			strPartID = "Master";
		}
		sheetInfo.put(sSheetNameKey, strPartID);
		// Get workstyle of this sheet
		String strWorkStyle = getWorkStyle(sheet);
		// A sheet's own WorkStyle wins. A signature without one borrows it from its first
		// StrippingParams child, or defaults to WorkAndBack when it has no such child.
		if(strWorkStyle.length()<=0){
			// if current is Master, the Signature could contain it, work style is not mandatory
			if(hasSignature){
				JDFResource aChild = (JDFResource)getFirstStrippingChild(sheet);
				// If a signature does not contain a Stripping Node, probably the sheet does not have the work style
				if(aChild==null)
					strWorkStyle = sDefaultWorkStyle;
				else
					strWorkStyle = getWorkStyle(aChild);
			}
		}
		if (strWorkStyle.length() > 0)
			sheetInfo.put(sWorkStyleKey, strWorkStyle);
		else{
			// The master is left without a WorkStyle so calculateMissingMasterProperties can fill
			// it from the majority; every other entry gets WorkAndBack.
			if(!strPartID.equals("Master"))
				sheetInfo.put(sWorkStyleKey, sDefaultWorkStyle);
		}
		// end WorkStyle
		// Get paper
		Hashtable paperInfo = getPaperInfo(sheet);
		// Paper and press follow the same fallback as WorkStyle: a signature without its own value
		// takes it from its first StrippingParams child.
		if(paperInfo==null && hasSignature){
			KElement child = getFirstStrippingChild(sheet);
			if(child!=null)
				paperInfo = getPaperInfo((JDFResource)child);
		}
		if (paperInfo != null)
			sheetInfo.put(sPaperKey, paperInfo);
		// end Paper
		// Get press
		Hashtable pressInfo = getPressInfo(sheet);
		if(pressInfo==null && hasSignature){
			KElement child = getFirstStrippingChild(sheet);
			if(child!=null)
				pressInfo = getPressInfo((JDFResource)child);
		}
		if (pressInfo != null)
			sheetInfo.put(sPressKey, pressInfo);
		// end Press
		return sheetInfo;
	}

	KElement getFirstStrippingChild(JDFResource sheet){
		KElement aChild = sheet.getFirstChildElement();
		while(aChild!=null){
			String strNodeName = aChild.getNodeName();
			// Only direct children are inspected, and the first one in document order wins.
			if(strNodeName.equals(sStrippingParams))
				return aChild;
			// next child
			aChild = aChild.getNextSiblingElement();
		}
		return null;
	}

	String getWorkStyle(JDFResource sheet){
		return sheet.getAttribute("WorkStyle", "", "");
	}

	JDFMedia getPaper(JDFResource sheet){
		int nCount = sheet.numChildElements(sMedia,"");
		for(int n=0;n<nCount;n++){
			JDFMedia medias = (JDFMedia) sheet.getElement(sMedia,"",n);
			if(medias==null)
				return medias;
			JDFAutoMedia.EnumMediaType aMediaType = medias.getMediaType();
			// Media without a MediaType, or of another type, are skipped; the first Paper medium
			// is used.
			if(aMediaType != null && aMediaType == JDFAutoMedia.EnumMediaType.Paper)
				return medias;
		}
		return null;
	}

	Hashtable getPaperInfo(JDFResource sheet) {
		Hashtable paperInfo = null;
		JDFMedia aMedia = getPaper(sheet);
		if (aMedia != null) {
			paperInfo = new Hashtable(3);
			String strDescriptiveName = aMedia.getDescriptiveName();
			paperInfo.put(sDescriptiveNameKey, strDescriptiveName);
			JDFXYPair aPaperSize = aMedia.getDimension();
			if(aPaperSize!=null){
				// JDF dimensions are in points, at 25.4/72 mm each; 595.276 x 841.89 pt gives
				// about 210 x 297 mm.
				paperInfo.put(sPaperWidthKey, new Double(aPaperSize.getX()*sPT2MM));
				paperInfo.put(sPaperHeightKey, new Double(aPaperSize.getY()*sPT2MM));
			}
		}
		return paperInfo;
	}

	JDFDevice getPress(JDFResource aStripping){
		// Only the first Device child is used.
		return (JDFDevice)aStripping.getElement(sDevice,"",0);
	}

	Hashtable getPressInfo(JDFResource aStripping) {
		Hashtable press = null;
		JDFDevice aDevice = getPress(aStripping);
		if (aDevice != null) {
			press = new Hashtable(3);
			String strDescriptiveName = aDevice.getDescriptiveName();
			press.put(sDescriptiveNameKey, strDescriptiveName);
			press.put(sDeviceIDKey, aDevice.getDeviceID());
			press.put(sFriendlyNameKey, aDevice.getFriendlyName());
		}
		return press;
	}

	// For debug only
	public static void main(String[] args) {
		STRIPPING_TInfoHandler Converter = new STRIPPING_TInfoHandler();

		try {
			Hashtable info = Converter.info(new BG_TURL("file://fileserver.example/MyContainer/stripping/printplus/magazine.xml"));

			System.out.println("Info:");
			System.out.println(info);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
