/*
 * Reads and writes the backup-and-restore settings kept in br/br.xml under a data root, which the
 * caller must set first with setDATAROOT. ParseSettingsFile turns the XML into a map. The map
 * holds the destination and cleanup texts and a Vector of schedule maps. SaveSettings goes the
 * other way: it creates the file if missing, updates the parts for the keys it knows, and writes
 * the file back only when something changed. Both directions use the same action check, so
 * unsupported schedules are neither loaded nor saved.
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

public class BR_TSettings {

	private static Logger sLogger = Logger.getLogger(BR_TSettings.class);
	
	// element tags
	public static final String sBackupDestination = "BackupDestination";
	public static final String sBackupCleanup = "BackupCleanup";
	public static final String sSchedules = "Schedules";
	public static final String sSchedule = "Schedule";
	public static final String sAEAction = "AEAction";
	public static final String sAEArg = "AEArg";

	// attribute values
	public static final String sAEActionBackup = "Backup";
	public static final String sAEActionBackupWithResources = "BackupWithResources";
	public static final String sAEActionRestorePoint = "FullBackup";
	
	public static final String sSchCleanup = "Cleanup";
	
	public static final String sSchType = "SchedulingType";
	public static final String sSchStartTime = "StartTime";
	public static final String sSchFrequency = "Frequency";
	public static final String sSchDays = "SchedulingDays";


	/**
	 * While this is null no file is located, so parsing returns an empty map.
	 */
	private File iDataRoot;


	public BR_TSettings() {
		
	}

	
	// for the caller to provide DATAROOT -> settings file resides inside DATAROOT	 
	public void setDATAROOT(File iDataRoot) {
		this.iDataRoot = iDataRoot;
	}
	
	// Parse settings file, returns Hash with parsed contents
	public Hashtable<String, Object> ParseSettingsFile() throws Exception {
		Hashtable<String, Object> iSettings = new Hashtable<String, Object>(4);
		File theFile = GetCreateSettingsFile(false);
		if (theFile != null) {
			sLogger.info("Using settings file:" + theFile);
			Document theDOM = BR_TUtl.GetXMLParser().parse(theFile);
			ParseSettingsDoc(iSettings, theDOM);
		} else {
			sLogger.info("Using Defaults (no settings file found)");
		}
		return iSettings;
	}

	/**
	 * Resolves DATAROOT/br/br.xml. When aCreate is true, a missing file is written with an empty
	 * backuprestore root (making directories as needed) and returned. When aCreate is false, a
	 * missing file gives null, as does an unset data root.
	 */
	private File GetCreateSettingsFile(boolean aCreate) throws Exception {
		File theFile = null;
		if (iDataRoot != null) {
			File theBRDir = new File(iDataRoot, "br");
			theFile = new File(theBRDir, "br.xml");
			if (!theFile.exists()) {
				if (aCreate) {
					theBRDir.mkdirs();
					Document theDoc = BR_TUtl.GetXMLParser().newDocument();
					Element theElt = theDoc.createElement("backuprestore");
					theDoc.appendChild(theElt);
					BR_TUtl.Doc2XMLFile(theDoc, theFile);
				} else {
					theFile = null;
				}
			}
		}
		return theFile;
	}
	
	/**
	 * A null action gives false because each constant is the receiver of equals.
	 */
	private boolean isSupportedScheduledAction(String action) {
		return sAEActionBackup.equals(action) || sAEActionBackupWithResources.equals(action) || sAEActionRestorePoint.equals(action);
	}
	/**
	 * Absent elements leave no key. A Schedules element, even an empty one, puts its Vector in the
	 * map before the children fill it.
	 */
	private void ParseSettingsDoc(Hashtable<String, Object> aSettings, Document aDoc) throws Exception {
		Element theElt = aDoc.getDocumentElement();
		// the backup destination
		String theDest = BR_TUtl.GetTextOfChild(theElt, sBackupDestination);
		if (theDest != null) {
			aSettings.put(sBackupDestination, theDest);
		}
		String theCleanup = BR_TUtl.GetTextOfChild(theElt, sBackupCleanup);
		if (theCleanup != null) {
			aSettings.put(sBackupCleanup, theCleanup);
		}
		// the schedule settings
		theElt = BR_TUtl.GetChildEl(theElt, sSchedules);
		if (theElt != null) {
			Vector<Hashtable> theSchedules = new Vector<Hashtable>(5);
			aSettings.put(sSchedules, theSchedules);
			ParseSchedules(theElt, theSchedules);
		}
	}
	
	/**
	 * A null or empty map returns false before any file is touched. Unknown keys are skipped, and
	 * the file is rewritten once at the end only if some update reported a change.
	 */
	boolean SaveSettings(Hashtable aSettings) throws Exception {
		boolean theChanged = false;
		if (aSettings != null && aSettings.size() > 0) {
			File theFile = GetCreateSettingsFile(true);
			Document theDoc = BR_TUtl.GetXMLParser().parse(theFile);
			Enumeration theKeys = aSettings.keys();
			while (theKeys.hasMoreElements()) {
				String theKey = (String) theKeys.nextElement();
				Object theValue = aSettings.get(theKey);
				if (sBackupDestination.equals(theKey)) {
					if (BR_TUtl.AdaptTextEl(theDoc, theKey, (String) theValue)) {
						theChanged = true;
					}
				} else if (sBackupCleanup.equals(theKey)) {
					if (BR_TUtl.AdaptTextEl(theDoc, theKey, (String) theValue)) {
						theChanged = true;
					}
				} else if (sSchedules.equals(theKey)) {
					// Any Schedules entry counts as a change, because AdaptSchedules always
					// returns true.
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

	/**
	 * Walks direct children only, skipping text nodes and elements not named Schedule. The action
	 * attribute is stored again under sAEAction, which is the key AdaptSchedules reads when the
	 * map is saved.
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
	 * Replaces the whole Schedules element instead of comparing it. Each supported map becomes a
	 * Schedule element with the action attribute taken from sAEAction. Unsupported maps are
	 * dropped with a warning and so disappear from the file; an empty Vector leaves an empty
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
