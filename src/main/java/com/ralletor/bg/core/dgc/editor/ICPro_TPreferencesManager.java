/*
 * Keeps the application's preferences in one string-keyed table, filled at construction from an
 * XML file in the user's home directory and written back there by savePreferences. The constructor
 * tries to load the file, and if reading or parsing fails it falls back to factory defaults.
 * Loading, saving and resetting each handle the general preferences first and then call a
 * PressSync helper that works on the same table and the same DOM document. The public static
 * strings are the keys callers pass to getPreference and setPreference. Separate private names are
 * used for the XML elements. A missing or unparsable value is replaced by its default, so after a
 * normal load every known key has a value.
 */
package com.ralletor.bg.core.dgc.editor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class ICPro_TPreferencesManager {

	// main general preferences
	public static String sDensityMode = "DensityMode";
	/**
	 * Each key below is paired with a default value further down and with a private XML element
	 * name. Only the element names appear in the file.
	 */
	public static String sNoOfShownCompVals = "NoOfShownCompVals";
	public static String sDecimalSepTextFile = "DecimalSepTextFile";
	public static String sLastUsedImportDir = "LastUsedImportDir";
	public static String sLastUsedExportDir = "LastUsedExportDir";
	public static String sLastUsedPackDir = "LastUsedPackDir";
	public static String sLastUsedUnpackDir = "LastUsedUnpackDir";

	// special preferences for PressSync
	public static String sDeltaEFormulaCMYK = "DeltaEFormulaCMYK";
	public static String sDeltaEToleranceCMYK = "DeltaEToleranceCMYK";
	public static String sDeltaEFormulaOTHER = "DeltaEFormulaOTHER";
	public static String sDeltaEToleranceOTHER = "DeltaEToleranceOTHER";
	public static String sDensityFilterStandard = "DensityFilterStandard";
	public static String sDensityPaperRelative = "DensityPaperRelative";
	public static String sDensityTolerance = "DensityTolerance";
	public static String sFlexiblePressSync = "FlexiblePressSync";

	
	// special constants
	public static Character sComma = new Character(',');
	/**
	 * Candidate decimal separators for text files. The stored preference is a Character, so
	 * callers compare against these instances' values.
	 */
	public static Character sPoint = new Character('.');

	
	// default values
	//   general preferences
	public static Boolean sDensityModeDef = new Boolean(false);
	/**
	 * The decimal separator default shares the sPoint instance rather than creating a new
	 * Character.
	 */
	public static Integer sNoOfShownCompValsDef = new Integer(256);
	public static Character sDecimalSepTextFileDef = sPoint; // (default = point)
	/**
	 * All four last-used directories share this empty default. An empty directory is saved as an
	 * element with empty text; on reload that element has no text child, so it falls back to this
	 * default.
	 */
	public static String sLastUsedDirDef = "";

	// special defaults for PressSync
	public static Integer sDeltaEFormulaDefCMYK = new Integer(0);
	/**
	 * CMYK and OTHER each have their own formula code and tolerance. Formula codes are parsed back
	 * with Integer.valueOf and tolerances with Double.valueOf, so stored values must keep those
	 * types to round-trip.
	 */
	public static Double sDeltaEToleranceDefCMYK = new Double(5.0);
	public static Integer sDeltaEFormulaDefOTHER = new Integer(2);
	public static Double sDeltaEToleranceDefOTHER = new Double(2.0);
	public static Integer sDensityFilterStandardDef = new Integer(0);
	public static Boolean sDensityPaperRelativeDef = new Boolean(true);
	public static Double sDensityToleranceDef = new Double(0.5);
	public static Integer sFlexiblePressSyncDef = new Integer(0);
	


	// file name and version
	private static String sPreferencesFileName = "intellicurve_preferences.cfg";
	/**
	 * Written on save as preferencesVersion/value; the loader never reads it back.
	 */
	private static String sVersion = "1.0";
	
	// XML element names
	private static String sIntelliCurvePreferencesElemName = "intelliCurvePreferences";
	private static String sVersionElemName = "preferencesVersion";
	private static String sValueElemName = "value";
	private static String sPreferencesElemName = "preferences";
	private static String sDensityModeElemName = "densityMode";
    
	private static String sCompensationValuesElemName = "compensationValues";
	private static String sNumberElemName = "number";
    
	private static String sTextFileFormatElemName = "textFileFormat";
	private static String sDecimalSeparatorElemName = "decimalSeparator";
    
	private static String sPathsElemName = "paths";
	private static String sLastUsedImportDirElemName = "lastUsedImportDir";
	private static String sLastUsedExportDirElemName = "lastUsedExportDir";
	private static String sLastUsedPackDirElemName = "lastUsedPackDir";
	private static String sLastUsedUnpackDirElemName = "lastUsedUnpackDir";

	/**
	 * Parent element of all PressSync values, placed inside the preferences element when saving.
	 */
	private static String sPressSyncPreferences = "PressSyncPreferences" ;
	private static String sDeltaEFormulaNameCMYK = "deltaEFormulaCMYK" ;
	private static String sDeltaEToleranceElemNameCMYK = "deltaEToleranceCMYK" ;
	private static String sDeltaEFormulaNameOTHER = "deltaEFormulaOTHER" ;
	private static String sDeltaEToleranceElemNameOTHER = "deltaEToleranceOTHER" ;
	private static String sDensityFilterStandardElemName = "densityFilterStandard" ;
	private static String sDensityPaperRelativeName = "densityPaperRelative" ;
	private static String sDensityToleranceElemName = "DensityTolerance" ;
	private static String sFlexiblePressSyncModeName = "FlexiblePressSyncMode" ;

		
	/**
	 * Single table shared by every load, save, reset, get and set call. Hashtable rejects null
	 * keys and values, so no preference can hold null.
	 */
	private Hashtable<String,Object> iPreferences;
	
	
	/**
	 * The initial capacity of 10 grows automatically to hold the fifteen default keys. Only a
	 * failure to read or parse the file reaches the catch block, and resetFactoryDefaults then
	 * replaces whatever the table holds.
	 */
	public ICPro_TPreferencesManager(){
		iPreferences= new Hashtable<String,Object>(10);

		try{
			loadPreferencesFromFile();
		} catch (ICPro_TCannotReadPreferencesFileException e){
			e.printStackTrace();
			System.out.println("Resetting application preferences to factory defaults...");
			resetFactoryDefaults();
		}
	}

	/**
	 * Returns the stored object, typed Boolean, Integer, Character, String or Double depending on
	 * the key, so callers must cast. Returns null for a key never set.
	 */
	public Object getPreference(String prefKey){
		if (iPreferences.containsKey(prefKey))
			return iPreferences.get(prefKey);
		else 
			return null;
	}

	
	/**
	 * Returns the previous value, or null if the key was new; a null key or value throws
	 * NullPointerException. Nothing is written to disk until savePreferences is called. On reload
	 * the text is parsed as the key's usual type.
	 */
	public Object setPreference(String prefKey, Object prefValue){
		return iPreferences.put(prefKey, prefValue);
	}
	
	
	/**
	 * Overwrites only the eight PressSync keys and does not clear the table; resetFactoryDefaults
	 * calls it after the general keys.
	 */
	private void resetFactoryDefaults_PressSync(){
		iPreferences.put(sDeltaEFormulaCMYK, sDeltaEFormulaDefCMYK);
		iPreferences.put(sDeltaEToleranceCMYK, sDeltaEToleranceDefCMYK);
		iPreferences.put(sDeltaEFormulaOTHER, sDeltaEFormulaDefOTHER);
		iPreferences.put(sDeltaEToleranceOTHER, sDeltaEToleranceDefOTHER);
		iPreferences.put(sDensityFilterStandard, sDensityFilterStandardDef);
		iPreferences.put(sDensityPaperRelative, sDensityPaperRelativeDef);
		iPreferences.put(sDensityTolerance, sDensityToleranceDef);
		iPreferences.put(sFlexiblePressSync, sFlexiblePressSyncDef);
	}
	
	
	/**
	 * Adds one child per PressSync key under a new PressSyncPreferences element, using each
	 * value's toString. Each key must already be in the table, or the get(...).toString() call
	 * throws NullPointerException.
	 */
	private void makeDOMDocFromPreferences_PressSync(
		Document doc,
		Element preferencesElem)
	{
		// creates elements and places them in the doc tree (underneath 'preferencesElem')
		// it also assigns propery values to those elements
		Element elem = doc.createElement(sPressSyncPreferences);
		preferencesElem.appendChild(elem);
		Element prefChildElem;
		prefChildElem = doc.createElement(sDeltaEFormulaNameCMYK);
		elem.appendChild(prefChildElem);
		prefChildElem.appendChild(
			doc.createTextNode(iPreferences.get(sDeltaEFormulaCMYK).toString()));
		prefChildElem = doc.createElement(sDeltaEToleranceElemNameCMYK);
		elem.appendChild(prefChildElem);
		prefChildElem.appendChild(
			doc.createTextNode(iPreferences.get(sDeltaEToleranceCMYK).toString()));
		prefChildElem = doc.createElement(sDeltaEFormulaNameOTHER);
		elem.appendChild(prefChildElem);
		prefChildElem.appendChild(
			doc.createTextNode(iPreferences.get(sDeltaEFormulaOTHER).toString()));
		prefChildElem = doc.createElement(sDeltaEToleranceElemNameOTHER);
		elem.appendChild(prefChildElem);
		prefChildElem.appendChild(
			doc.createTextNode(iPreferences.get(sDeltaEToleranceOTHER).toString()));
		prefChildElem = doc.createElement(sDensityFilterStandardElemName);
		elem.appendChild(prefChildElem);
		prefChildElem.appendChild(
			doc.createTextNode(iPreferences.get(sDensityFilterStandard).toString()));
		prefChildElem = doc.createElement(sDensityPaperRelativeName);
		elem.appendChild(prefChildElem);
		prefChildElem.appendChild(
			doc.createTextNode(iPreferences.get(sDensityPaperRelative).toString()));
		prefChildElem = doc.createElement(sDensityToleranceElemName);
		elem.appendChild(prefChildElem);
		prefChildElem.appendChild(
			doc.createTextNode(iPreferences.get(sDensityTolerance).toString()));
		prefChildElem = doc.createElement(sFlexiblePressSyncModeName);
		elem.appendChild(prefChildElem);
		prefChildElem.appendChild(
			doc.createTextNode(iPreferences.get(sFlexiblePressSync).toString()));
	}

	
	private void extractPreferencesFromDOMDoc_PressSync
		(Document doc)
	{
		// retrieve tags and parse their values
		NodeList prefsInDoc;
		String currentPrefVal;

		// Typecast fields as Objects, they will be needed for parsing the values read from the DOM document
		Object parsedPrefVal_DeltaEFormulaCMYK = null, 
			   parsedPrefVal_DeltaEToleranceCMYK = null,
			   parsedPrefVal_DeltaEFormulaOTHER = null, 
			   parsedPrefVal_DeltaEToleranceOTHER = null,
			   parsedPrefVal_DensityFilterStandard = null,
			   parsedPrefVal_DensityPaperRelative = null,
			   parsedPrefVal_DensityTolerance = null,
			   parsedPrefVal_FlexiblePressSync = null;

	
		// deltaEFormulaCMYK
		parsedPrefVal_DeltaEFormulaCMYK = sDeltaEFormulaDefCMYK;
		// Every block below follows the same pattern. It starts from the default and takes the
		// first element with the tag anywhere in the document; item(0) is null when none exists,
		// so the default stays. The first child is cast to Text, so the element is expected to
		// hold only text.
		prefsInDoc = doc.getElementsByTagName(sDeltaEFormulaNameCMYK);
		if (null != prefsInDoc){
			Element prefValElem = (Element) prefsInDoc.item(0);
			if (null != prefValElem && null != prefValElem.getFirstChild()){
				Text textNode = (Text) prefValElem.getFirstChild();
				currentPrefVal = textNode.getData().trim();
				try{
					// Example: " 3 " trims to "3" and gives 3, while "3.0" throws
					// NumberFormatException and leaves the default 0.
					parsedPrefVal_DeltaEFormulaCMYK = Integer.valueOf(currentPrefVal);
				} catch (NumberFormatException e) {
					parsedPrefVal_DeltaEFormulaCMYK = sDeltaEFormulaDefCMYK;
				}
			}
		}
		iPreferences.put(sDeltaEFormulaCMYK, parsedPrefVal_DeltaEFormulaCMYK);
		
		// deltaEToleranceCMYK
		parsedPrefVal_DeltaEToleranceCMYK = sDeltaEToleranceDefCMYK;
		prefsInDoc = doc.getElementsByTagName(sDeltaEToleranceElemNameCMYK);
		if (null != prefsInDoc){
			Element prefValElem = (Element) prefsInDoc.item(0);
			if (null != prefValElem && null != prefValElem.getFirstChild()){
				Text textNode = (Text) prefValElem.getFirstChild();
				currentPrefVal = textNode.getData().trim();
				try{
					// Example: "2.5" gives 2.5 and "abc" falls back to 5.0.
					parsedPrefVal_DeltaEToleranceCMYK = Double.valueOf(currentPrefVal);
				} catch (NumberFormatException e) {
					parsedPrefVal_DeltaEToleranceCMYK = sDeltaEToleranceDefCMYK;
				}
			}
		}
		iPreferences.put(sDeltaEToleranceCMYK, parsedPrefVal_DeltaEToleranceCMYK);
		
		
		// deltaEFormulaOTHER
		parsedPrefVal_DeltaEFormulaOTHER = sDeltaEFormulaDefOTHER;
		prefsInDoc = doc.getElementsByTagName(sDeltaEFormulaNameOTHER);
		if (null != prefsInDoc){
			Element prefValElem = (Element) prefsInDoc.item(0);
			if (null != prefValElem && null != prefValElem.getFirstChild()){
				Text textNode = (Text) prefValElem.getFirstChild();
				currentPrefVal = textNode.getData().trim();
				try{
					parsedPrefVal_DeltaEFormulaOTHER = Integer.valueOf(currentPrefVal);
				} catch (NumberFormatException e) {
					parsedPrefVal_DeltaEFormulaOTHER = sDeltaEFormulaDefOTHER;
				}
			}
		}
		iPreferences.put(sDeltaEFormulaOTHER, parsedPrefVal_DeltaEFormulaOTHER);
		
		// deltaEToleranceOTHER
		parsedPrefVal_DeltaEToleranceOTHER = sDeltaEToleranceDefOTHER;
		prefsInDoc = doc.getElementsByTagName(sDeltaEToleranceElemNameOTHER);
		if (null != prefsInDoc){
			Element prefValElem = (Element) prefsInDoc.item(0);
			if (null != prefValElem && null != prefValElem.getFirstChild()){
				Text textNode = (Text) prefValElem.getFirstChild();
				currentPrefVal = textNode.getData().trim();
				try{
					parsedPrefVal_DeltaEToleranceOTHER = Double.valueOf(currentPrefVal);
				} catch (NumberFormatException e) {
					parsedPrefVal_DeltaEToleranceOTHER = sDeltaEToleranceDefOTHER;
				}
			}
		}
		iPreferences.put(sDeltaEToleranceOTHER, parsedPrefVal_DeltaEToleranceOTHER);
	
		// densityFilterStandard
		parsedPrefVal_DensityFilterStandard = sDensityFilterStandardDef;
		prefsInDoc = doc.getElementsByTagName(sDensityFilterStandardElemName);
		if (null != prefsInDoc){
			Element prefValElem = (Element) prefsInDoc.item(0);
			if (null != prefValElem && null != prefValElem.getFirstChild()){
				Text textNode = (Text) prefValElem.getFirstChild();
				currentPrefVal = textNode.getData().trim();
				try{
					parsedPrefVal_DensityFilterStandard = Integer.valueOf(currentPrefVal);
				} catch (NumberFormatException e) {
					parsedPrefVal_DensityFilterStandard = sDensityFilterStandardDef;
				}
			}
		}
		iPreferences.put(sDensityFilterStandard, parsedPrefVal_DensityFilterStandard);
	
		// densityPaperRelative
		parsedPrefVal_DensityPaperRelative = sDensityPaperRelativeDef;
		prefsInDoc = doc.getElementsByTagName(sDensityPaperRelativeName);
		if (null != prefsInDoc){
			Element prefValElem = (Element) prefsInDoc.item(0);
			if (null != prefValElem && null != prefValElem.getFirstChild()){
				Text textNode = (Text) prefValElem.getFirstChild();
				currentPrefVal = textNode.getData().trim();
				try{
					// Boolean.valueOf never throws. It gives true only for "true" in any letter
					// case, so any other text, such as "yes", becomes false rather than the
					// default true.
					parsedPrefVal_DensityPaperRelative = Boolean.valueOf(currentPrefVal);
				} catch (NumberFormatException e) {
					parsedPrefVal_DensityPaperRelative = sDensityPaperRelativeDef;
				}
			}
		}
		iPreferences.put(sDensityPaperRelative, parsedPrefVal_DensityPaperRelative);
	
		// densityTolerance
		parsedPrefVal_DensityTolerance = sDensityToleranceDef;
		prefsInDoc = doc.getElementsByTagName(sDensityToleranceElemName);
		if (null != prefsInDoc){
			Element prefValElem = (Element) prefsInDoc.item(0);
			if (null != prefValElem && null != prefValElem.getFirstChild()){
				Text textNode = (Text) prefValElem.getFirstChild();
				currentPrefVal = textNode.getData().trim();
				try{
					parsedPrefVal_DensityTolerance = Double.valueOf(currentPrefVal);
				} catch (NumberFormatException e) {
					parsedPrefVal_DensityTolerance = sDensityToleranceDef;
				}
			}
		}
		iPreferences.put(sDensityTolerance, parsedPrefVal_DensityTolerance);
		
		
		// flexibleMode
		parsedPrefVal_FlexiblePressSync = sFlexiblePressSyncDef;
		prefsInDoc = doc.getElementsByTagName(sFlexiblePressSyncModeName);
		if (null != prefsInDoc){
			Element prefValElem = (Element) prefsInDoc.item(0);
			if (null != prefValElem && null != prefValElem.getFirstChild()){
				Text textNode = (Text) prefValElem.getFirstChild();
				currentPrefVal = textNode.getData().trim();
				try{
					parsedPrefVal_FlexiblePressSync = Integer.valueOf(currentPrefVal);
				} catch (NumberFormatException e) {
					parsedPrefVal_FlexiblePressSync = sFlexiblePressSyncDef;
				}
			}
		}
		iPreferences.put(sFlexiblePressSync, parsedPrefVal_FlexiblePressSync);
	}
	
	
	/**
	 * Clearing first also drops any extra keys added through setPreference, leaving exactly the
	 * seven general keys plus the eight PressSync keys.
	 */
	private void resetFactoryDefaults(){
		iPreferences.clear();
		iPreferences.put(sDensityMode, sDensityModeDef);
		iPreferences.put(sNoOfShownCompVals, sNoOfShownCompValsDef);
		iPreferences.put(sDecimalSepTextFile, sDecimalSepTextFileDef);
		iPreferences.put(sLastUsedImportDir, sLastUsedDirDef);
		iPreferences.put(sLastUsedExportDir, sLastUsedDirDef);
		iPreferences.put(sLastUsedPackDir, sLastUsedDirDef);
		iPreferences.put(sLastUsedUnpackDir, sLastUsedDirDef);
		resetFactoryDefaults_PressSync();
	}

	
	
	
	/**
	 * Reads intellicurve_preferences.cfg from the user.home directory. A missing file raises
	 * FileNotFoundException, an IOException, so a first run ends in the constructor's defaults
	 * path. All three failure types are wrapped in the checked exception the constructor catches.
	 */
	private void loadPreferencesFromFile()
	throws ICPro_TCannotReadPreferencesFileException
	{
		try{
			File prefFile = new File(System.getProperty("user.home"), sPreferencesFileName);
			// set up a DOM Document
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// reject DTDs so that no external entities are resolved
			domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
			// With DOCTYPE declarations disallowed, a file containing one fails here with
			// SAXException and triggers the defaults path.
			Document prefXMLDoc = domBuilder.parse(prefFile);
			extractPreferencesFromDOMDoc(prefXMLDoc);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new ICPro_TCannotReadPreferencesFileException("Could not read preferences file: error while parsing");
		} catch (SAXException e)     {
			e.printStackTrace();
			throw new ICPro_TCannotReadPreferencesFileException("Could not read preferences file");
		} catch (IOException e)      {
			e.printStackTrace();
			throw new ICPro_TCannotReadPreferencesFileException("Could not read preferences");
		}
	}

	
	/**
	 * Builds this tree: intelliCurvePreferences holds preferencesVersion/value and preferences.
	 * Preferences holds densityMode, compensationValues/number, textFileFormat/decimalSeparator,
	 * paths with the four directories, and then the PressSync block. These element names must
	 * match the tags the extract methods look up, or values revert to defaults on the next load.
	 */
	private void makeDOMDocFromPreferences
		(Document doc)
	{
		// creates elements and places them in the doc tree (underneath rootElem)
		// it also assigns propery values to those elements
		Element rootElem = doc.createElement(sIntelliCurvePreferencesElemName);
		doc.appendChild(rootElem);
		Element densityModeElem,
		        compensationValuesElem, 
		        	preferencesElem, prefChildElem, 
		        		lastUsedExportDirElem, lastUsedUnpackDirElem, lastUsedPackDirElem,
		        textFileFormatElem;

		
		// version
		Element versionElem = doc.createElement(sVersionElemName);
		rootElem.appendChild(versionElem);
		Element versionChildElem = doc.createElement(sValueElemName);
		versionElem.appendChild(versionChildElem);
		versionChildElem.appendChild(doc.createTextNode(sVersion));

		// main preferences
		preferencesElem = doc.createElement(sPreferencesElemName);
		rootElem.appendChild(preferencesElem);
		//    density mode
		densityModeElem = doc.createElement(sDensityModeElemName);
		preferencesElem.appendChild(densityModeElem);
		// Boolean.toString writes "true" or "false", which Boolean.valueOf reads back unchanged.
		densityModeElem.appendChild(doc.createTextNode(
					iPreferences.get(sDensityMode).toString()));
		//    compensations
		compensationValuesElem = doc.createElement(sCompensationValuesElemName);
		preferencesElem.appendChild(compensationValuesElem);
		Element numberElem = doc.createElement(sNumberElemName);
		compensationValuesElem.appendChild(numberElem);
		numberElem.appendChild(doc.createTextNode(
					iPreferences.get(sNoOfShownCompVals).toString()));
		//    text file format
		textFileFormatElem = doc.createElement(sTextFileFormatElemName);
		preferencesElem.appendChild(textFileFormatElem);
		Element DecimalSeparatorElem = doc.createElement(sDecimalSeparatorElemName);
		textFileFormatElem.appendChild(DecimalSeparatorElem);
		// A Character's toString is a single character, and the loader keeps only the first
		// character of the trimmed text. A space separator saved as " " therefore trims to empty
		// and reloads as the point default.
		DecimalSeparatorElem.appendChild(doc.createTextNode(
					iPreferences.get(sDecimalSepTextFile).toString()));

		//    paths
		Element PathsElem = doc.createElement(sPathsElemName);
		preferencesElem.appendChild(PathsElem);
		prefChildElem = doc.createElement(sLastUsedImportDirElemName);
		PathsElem.appendChild(prefChildElem);
		prefChildElem.appendChild(doc.createTextNode(
			iPreferences.get(sLastUsedImportDir).toString()));
		lastUsedExportDirElem = doc.createElement(sLastUsedExportDirElemName);
		PathsElem.appendChild(lastUsedExportDirElem);
		lastUsedExportDirElem.appendChild(doc.createTextNode(
			iPreferences.get(sLastUsedExportDir).toString()));
		lastUsedPackDirElem = doc.createElement(sLastUsedPackDirElemName);
		PathsElem.appendChild(lastUsedPackDirElem);
		lastUsedPackDirElem.appendChild(doc.createTextNode(
			iPreferences.get(sLastUsedPackDir).toString()));
		lastUsedUnpackDirElem = doc.createElement(sLastUsedUnpackDirElemName);
		PathsElem.appendChild(lastUsedUnpackDirElem);
		lastUsedUnpackDirElem.appendChild(doc.createTextNode(
			iPreferences.get(sLastUsedUnpackDir).toString()));
		makeDOMDocFromPreferences_PressSync(doc, preferencesElem);
	}
	
	
	/**
	 * The DOM is built before the file is opened, so a failure while building it leaves the
	 * existing file unchanged. The whole file is then overwritten. Errors are only printed and are
	 * not reported to the caller.
	 */
	public void savePreferences(){
		try{
			File prefFile = new File(System.getProperty("user.home"), sPreferencesFileName);
			Document prefDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			makeDOMDocFromPreferences(prefDoc);
			Transformer trf = TransformerFactory.newInstance().newTransformer();
			// Try-with-resources closes the stream even if transform throws, though a partly
			// written file may remain.
			try (FileOutputStream prefOut = new FileOutputStream(prefFile)) {
				trf.transform(new DOMSource(prefDoc), new StreamResult(prefOut));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Could not write preferences file");
		}
	}
	
	
	/**
	 * Reads the seven general preferences, each from the first element with its tag anywhere in
	 * the document, not only under its usual parent. A missing element, missing text or unparsable
	 * number leaves that key at its default. The PressSync values are read last.
	 */
	private void extractPreferencesFromDOMDoc
		(Document doc)
	{
		// retrieve tags and parse their values
		NodeList prefsInDoc;
		String currentPrefVal;

		// Typecast fields as Objects, they will be needed for parsing the values read from the DOM document
		Object parsedPrefVal_DensityMode = null, 
		       parsedPrefVal_NoOfShownCompValues = null, 
		       parsedPrefVal_DecimalSepTextFile = null,
		       parsedPrefVal_LastUsedImportDir = null,
		       parsedPrefVal_LastUsedExportDir = null,
		       parsedPrefVal_LastUsedPackDir = null,
		       parsedPrefVal_LastUsedUnpackDir = null;

		// densityMode
		prefsInDoc = doc.getElementsByTagName(sDensityModeElemName);
		// Checking getLength first matters because item(0) returns null on an empty list, and
		// calling getFirstChild on it would throw.
		if (null != prefsInDoc && prefsInDoc.getLength() > 0 && null != prefsInDoc.item(0).getFirstChild()){
			Element prefValElem = (Element) prefsInDoc.item(0);
			Text textNode = (Text) prefValElem.getFirstChild();
			currentPrefVal = textNode.getData().trim();
			// Any text other than "true" (ignoring case) becomes false, which matches the false
			// default.
			parsedPrefVal_DensityMode = Boolean.valueOf(currentPrefVal);
			iPreferences.put(sDensityMode, parsedPrefVal_DensityMode);
		} else {
			iPreferences.put(sDensityMode, sDensityModeDef);
		}
		
		// noOfShownCompValues
		prefsInDoc = doc.getElementsByTagName(sNumberElemName);
		if (null != prefsInDoc && prefsInDoc.getLength() > 0 && null != prefsInDoc.item(0).getFirstChild()){
			Element prefValElem = (Element) prefsInDoc.item(0);
			Text textNode = (Text) prefValElem.getFirstChild();
			currentPrefVal = textNode.getData().trim();
			try{
				// Example: "128" gives 128; "12a" throws NumberFormatException and gives the
				// default 256.
				parsedPrefVal_NoOfShownCompValues = Integer.valueOf(currentPrefVal);
			} catch (NumberFormatException e) {
				parsedPrefVal_NoOfShownCompValues = sNoOfShownCompValsDef;
			}
			iPreferences.put(sNoOfShownCompVals, parsedPrefVal_NoOfShownCompValues);
		} else {
			iPreferences.put(sNoOfShownCompVals, sNoOfShownCompValsDef);
		}
	
		// sDecimalSepTextFile
		prefsInDoc = doc.getElementsByTagName(sDecimalSeparatorElemName);
		if (null != prefsInDoc && prefsInDoc.getLength() > 0 && null != prefsInDoc.item(0).getFirstChild()){
			Element prefValElem = (Element) prefsInDoc.item(0);
			Text textNode = (Text) prefValElem.getFirstChild();
			currentPrefVal = textNode.getData().trim();
			// Example: "," gives ','. Whitespace-only text trims to empty and gives the point
			// default.
			parsedPrefVal_DecimalSepTextFile = currentPrefVal.length() > 0
				? new Character(currentPrefVal.charAt(0)) : sDecimalSepTextFileDef;
			iPreferences.put(sDecimalSepTextFile, parsedPrefVal_DecimalSepTextFile);
		} else {
			iPreferences.put(sDecimalSepTextFile, sDecimalSepTextFileDef);
		}

		// LastUsedImportDir
		prefsInDoc = doc.getElementsByTagName(sLastUsedImportDirElemName);
		// Unlike the blocks above, the text-child check is nested, so an empty element also gets
		// the empty default. Paths are trimmed, so leading or trailing spaces in a directory name
		// are lost.
		if (null != prefsInDoc && prefsInDoc.getLength() > 0){
			Element prefValElem = (Element) prefsInDoc.item(0);
			Text textNode = (Text) prefValElem.getFirstChild();
			if (null != textNode){
				currentPrefVal = textNode.getData().trim();
				parsedPrefVal_LastUsedImportDir = currentPrefVal.toString();
				iPreferences.put(sLastUsedImportDir, parsedPrefVal_LastUsedImportDir);
			} else {
				iPreferences.put(sLastUsedImportDir, sLastUsedDirDef);
			}
		} else {
			iPreferences.put(sLastUsedImportDir, sLastUsedDirDef);
		}

		// LastUsedExportDir
		prefsInDoc = doc.getElementsByTagName(sLastUsedExportDirElemName);
		if (null != prefsInDoc && prefsInDoc.getLength() > 0){
			Element prefValElem = (Element) prefsInDoc.item(0);
			Text textNode = (Text) prefValElem.getFirstChild();
			if (null != textNode){
				currentPrefVal = textNode.getData().trim();
				parsedPrefVal_LastUsedExportDir = currentPrefVal.toString();
				iPreferences.put(sLastUsedExportDir, parsedPrefVal_LastUsedExportDir);
			} else {
				iPreferences.put(sLastUsedExportDir, sLastUsedDirDef);
			}
		} else {
			iPreferences.put(sLastUsedExportDir, sLastUsedDirDef);
		}

		// LastUsedPackDir
		prefsInDoc = doc.getElementsByTagName(sLastUsedPackDirElemName);
		if (null != prefsInDoc && prefsInDoc.getLength() > 0){
			Element prefValElem = (Element) prefsInDoc.item(0);
			Text textNode = (Text) prefValElem.getFirstChild();
			if (null != textNode){
				currentPrefVal = textNode.getData().trim();
				parsedPrefVal_LastUsedPackDir = currentPrefVal.toString();
				iPreferences.put(sLastUsedPackDir, parsedPrefVal_LastUsedPackDir);
			} else {
				iPreferences.put(sLastUsedPackDir, sLastUsedDirDef);
			}
		} else {
			iPreferences.put(sLastUsedPackDir, sLastUsedDirDef);
		}


		// LastUsedUnpackDir
		prefsInDoc = doc.getElementsByTagName(sLastUsedUnpackDirElemName);
		if (null != prefsInDoc && prefsInDoc.getLength() > 0){
			Element prefValElem = (Element) prefsInDoc.item(0);
			Text textNode = (Text) prefValElem.getFirstChild();
			if (null != textNode){
				currentPrefVal = textNode.getData().trim();
				parsedPrefVal_LastUsedUnpackDir = currentPrefVal.toString();
				iPreferences.put(sLastUsedUnpackDir, parsedPrefVal_LastUsedUnpackDir);
			} else {
				iPreferences.put(sLastUsedUnpackDir, sLastUsedDirDef);
			}
		} else {
			iPreferences.put(sLastUsedUnpackDir, sLastUsedDirDef);
		}

		extractPreferencesFromDOMDoc_PressSync(doc);
	}


	/**
	 * Non-static inner class, so an instance needs an enclosing manager. It is thrown only by
	 * loadPreferencesFromFile and caught in the constructor.
	 */
	public class ICPro_TCannotReadPreferencesFileException extends Exception{
		public ICPro_TCannotReadPreferencesFileException(){
		}

		public ICPro_TCannotReadPreferencesFileException(String message){
			super(message);
		}
	}

}//end ICPro_TPreferencesManager
