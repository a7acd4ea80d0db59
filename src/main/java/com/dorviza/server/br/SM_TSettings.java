/*
 * Reads and writes the maintenance schedules kept in br/sm.xml under the data root set with
 * setDATAROOT. When the file has a Schedules element, ParseSettingsFile returns a map holding a
 * Vector of schedule maps, one per Schedule element whose action is RebuildIndices. SaveSettings
 * rewrites that element from such a Vector. Both directions share the action check, so other
 * schedule types are dropped with a warning.
 */
package com.dorviza.server.br;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SM_TSettings {

	private static Logger sLogger = Logger.getLogger(SM_TSettings.class);

	// element tags
	public static final String sSchedules = "Schedules";
	public static final String sSchedule = "Schedule";
	public static final String sAEAction = "AEAction";
	
	public static final String sAEActionRebuildIndices = "RebuildIndices";
	
	public static final String sSchType = "SchedulingType";
	public static final String sSchStartTime = "StartTime";
	public static final String sSchFrequency = "Frequency";
	public static final String sSchDays = "SchedulingDays";

	private File iDataRoot;


	public SM_TSettings() {
		
	}

	
	// for the caller to provide DATAROOT -> settings file resides inside DATAROOT	 
	public void setDATAROOT(File iDataRoot) {
		this.iDataRoot = iDataRoot;
	}
	
	// Parse settings file, returns Hash with parsed contents
	public Hashtable<String, Object> ParseSettingsFile() throws Exception {
		Hashtable<String, Object> iSettings = new Hashtable<String, Object>(4);
		// A missing file is created here with an empty maintenance root, so the defaults branch is
		// reached only when no data root is set.
		File theFile = GetCreateSettingsFile(true);
		if (theFile != null) {
			sLogger.info("Using settings file(M): " + theFile);
			Document theDOM = BR_TUtl.GetXMLParser().parse(theFile);
			ParseSettingsDoc(iSettings, theDOM);
		} else {
			sLogger.info("Using Defaults (no settings(M) file found)");
		}
		return iSettings;
	}

	/**
	 * Resolves DATAROOT/br/sm.xml. Returns null when no data root is set, or when the file is
	 * missing and aCreate is false.
	 */
	private File GetCreateSettingsFile(boolean aCreate) throws Exception {
		File theFile = null;
		if (iDataRoot != null) {
			File theBRDir = new File(iDataRoot, "br");
			theFile = new File(theBRDir, "sm.xml");
			if (!theFile.exists()) {
				if (aCreate) {
					theBRDir.mkdirs();
					Document theDoc = BR_TUtl.GetXMLParser().newDocument();
					Element theElt = theDoc.createElement("maintenance");
					theDoc.appendChild(theElt);
					BR_TUtl.Doc2XMLFile(theDoc, theFile);
				} else {
					theFile = null;
				}
			}
		}
		return theFile;
	}
	
	private void ParseSettingsDoc(Hashtable<String, Object> aSettings, Document aDoc) throws Exception {
		Element theElt = aDoc.getDocumentElement();
		// the schedule settings
		theElt = BR_TUtl.GetChildEl(theElt, sSchedules);
		if (theElt != null) {
			Vector<Hashtable> theSchedules = new Vector<Hashtable>(5);
			aSettings.put(sSchedules, theSchedules);
			ParseSchedules(theElt, theSchedules);
		}
	}
	
	/**
	 * A null or empty map returns false. Only the sSchedules key is acted on, and because
	 * AdaptSchedules always reports a change, any map holding that key causes a rewrite.
	 */
	boolean SaveSettings(Hashtable<String, Object> aSettings) throws Exception {
		boolean theChanged = false;
		if (aSettings != null && aSettings.size() > 0) {
			File theFile = GetCreateSettingsFile(true);
			Document theDoc = BR_TUtl.GetXMLParser().parse(theFile);
			Enumeration theKeys = aSettings.keys();
			while (theKeys.hasMoreElements()) {
				String theKey = (String) theKeys.nextElement();
				Object theValue = aSettings.get(theKey);
				if (sSchedules.equals(theKey)) {
					if (AdaptSchedules(theDoc, (Vector<Hashtable>) theValue)) {
						theChanged = true;
					}
				}
			}
			if (theChanged) {
				BR_TUtl.Doc2XMLFile(theDoc, theFile);
			}
		}
		return theChanged;
	}

	private boolean isSupportedScheduledAction(String action) {
		return sAEActionRebuildIndices.equals(action);
	}

	/**
	 * Keeps only direct Schedule children with a supported action, and records that action under
	 * sAEAction, the key AdaptSchedules later reads.
	 */
	private void ParseSchedules(Element aEl, Vector<Hashtable> aSchedules) throws Exception {
		// parse the schedules
		Node theNd = aEl.getFirstChild();
		while (theNd != null) {
			if (theNd.getNodeType() == Node.ELEMENT_NODE) {
				Element theSchEl = (Element) theNd;
				if (sSchedule.equals(theSchEl.getNodeName())) {
					String theAction = BR_TUtl.GetElAttr(theSchEl, "action");
					if (!isSupportedScheduledAction(theAction)) {
						sLogger.warn("ignoring schedule of type "+theAction);
					} else {
						Hashtable theSch = BR_TUtl.El2Hashtable(theSchEl);
						theSch.put(sAEAction, theAction);
						aSchedules.add(theSch);
					}
				}
			}
			theNd = theNd.getNextSibling();
		}
	}


	/**
	 * Drops the existing Schedules element and builds a new one from the Vector: one Schedule
	 * element per supported map, with its action attribute set. An empty Vector yields an empty
	 * Schedules element.
	 */
	boolean AdaptSchedules(Document aDoc, Vector<Hashtable> aSchedules) {
		boolean theChanged = true;	// just restore the entire schedules
		Element theEl = aDoc.getDocumentElement();
		Element theSchEl = BR_TUtl.GetChildEl(theEl, sSchedules, true);
		// remove the old schedules
		if (theSchEl != null) {
			theEl.removeChild(theSchEl);
		}
		// rebuild 
		theSchEl = aDoc.createElement(sSchedules);
		theEl.appendChild(theSchEl);
		// the new schedules 
		for(Hashtable theSch : aSchedules) {
			String theAEAction = (String) theSch.get(sAEAction);
			if (!isSupportedScheduledAction(theAEAction)) {
				sLogger.warn("ignoring schedule of type "+theAEAction);
			} else {
				Element theEl2 = aDoc.createElement(sSchedule);
				theEl2.setAttribute("action", theAEAction);
				BR_TUtl.Hashtable2El(theSch, aDoc, theEl2);
				theSchEl.appendChild(theEl2);
			}
		}
		return theChanged;
	}

}
