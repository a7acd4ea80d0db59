/*
 * Keeps a registry of hotfolders, mapping each hotfolder URL to a THF that holds one record id
 * shared by two record files: a main record (ID, executer, workingdir, type, element, enabled) and
 * a separate config record. init loads the stored main records at startup, upgrades older ones,
 * and registers them. The add, remove, relocate, enable and config methods then keep the map and
 * both files in step, mostly while holding the map's lock. Executers are built by reflection on
 * first use and receive the proxy provider and a default user. SetProxyProvider has to run before
 * executers are created, alerts are sent or events are broadcast, because those paths dereference
 * iProxyProvider.
 */
package com.ralletor.bg.core.server.hotfolders.server;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt64;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.utl.dbase.BGRecordsFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class contains main server functionality: searching hotfolders, for all hotfolders : find the right event handler, de register hotfolders,
 * translating config data to the new url of the hotfolder etc...
 */
class HF_TMain {
    private static Logger sLogger = Logger.getLogger(HF_TMain.class);
    /**
     * Formats generated IDs down to the millisecond. It is also the lock that makes CalcAnID's
     * read-and-update of sPrevTim atomic.
     */
    private static SimpleDateFormat sDateFormatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    /**
     * The millisecond value behind the most recently issued ID. It is shared by all instances
     * because CalcAnID is static.
     */
    private static BG_TUInt64 sPrevTim = new BG_TUInt64(0L);
    /**
     * Key of a record in the main file that init skips, so it is never registered as a hotfolder.
     */
    private static final String sIDKey = "HFID";
    static final String sWorkingSubFolder = "wait";
    /**
     * Executer class name that init treats as a "Task" hotfolder when an older record has no type.
     */
    private static final String sDefaultHF = "com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder";
    private BGRecordsFile iDBF;
    private BGRecordsFile iDBCfg;
    private int iNbrIdxSlots;
    private int iNbrIdxSlotsCfg;
    /**
     * URL to THF map. Case-sensitive lookups go straight through Hashtable, and GetTHF and
     * UnRegisterTHF fall back to a case-insensitive scan. Methods that change several entries or
     * the files together synchronize on this map.
     */
    private Hashtable<BG_TURL, THF> iURL2ID;
    private HF_TFW iProxyProvider;
    /**
     * Cached result of GetDefaultUser. It stays null while the lookup keeps failing, so the next
     * call retries.
     */
    private BG_TUserInfo iDefaultUser;

    /**
     * Constructor
     * 
     * @param theDBName : the name (with path) of the AttribTab file written and read by this class.
     * @param theSubConfigName : the name (with path) of the configuration data written and read by this class.
     * @param theNbrIdxSlots : number of entries in the index in the (first level) DBFile
     * @throws Exception
     */
    HF_TMain(String theDBName, String theSubConfigName, int theNbrIdxSlots) throws Exception {
    	sLogger.info("Configuration from " + theDBName );
    	sLogger.info("Configuration from " + theSubConfigName );

    	// The map is created before the files are opened, so it exists even if opening a file
    	// throws.
    	iURL2ID = new Hashtable<BG_TURL, THF>(20);
        iNbrIdxSlots = theNbrIdxSlots;
        iNbrIdxSlotsCfg = theNbrIdxSlots;
        // An existing file is reopened read-write. Otherwise a new file is created with the given
        // number of index slots, and the config file uses the same slot count.
        File aF = new File(theDBName);
        if (aF.exists()) {
            iDBF = new BGRecordsFile(theDBName, "rw");
        } else {
            iDBF = new BGRecordsFile(theDBName, iNbrIdxSlots);
        }
        aF = new File(theSubConfigName);
        if (aF.exists()) {
        	iDBCfg = new BGRecordsFile(theSubConfigName, "rw");
        } else {
        	iDBCfg = new BGRecordsFile(theSubConfigName, iNbrIdxSlotsCfg);
        }
    }

    void SetProxyProvider(HF_TFW theProvider) { iProxyProvider = theProvider; }

    /**
     * Either file can be null only if the constructor failed partway, hence the null checks.
     */
    public void CloseDown() throws Exception {
    	sLogger.info("Closing dbase files...");
        if (iDBF != null) iDBF.close();
        if (iDBCfg != null) iDBCfg.close();
    }

    void RegisterTHF(BG_TURL theHotFolder, THF theElement) {
        iURL2ID.put(theHotFolder, theElement);
    }

    /**
     * Tries the exact key first. Only on a miss does it scan for a key whose toString2 matches
     * ignoring case, so an exact match always wins.
     */
    THF UnRegisterTHF(BG_TURL theHotFolder) {
        THF aElement = iURL2ID.remove(theHotFolder);
        // don't be case sensitive
        if (aElement == null) {
            BG_TURL anEquivKey = CalcEquivKey(theHotFolder);
            if (anEquivKey != null) {
                aElement = iURL2ID.remove(anEquivKey);
            }
        }
        return aElement;
    }

    int GetHotFoldersCount() { return iURL2ID.size(); }

    /**
     * Same exact-then-case-insensitive lookup as UnRegisterTHF. It returns null when neither
     * matches.
     */
    THF GetTHF(BG_TURL theHotFolder) {
        THF aElement = iURL2ID.get(theHotFolder);
        // don't be case sensitive
        if (aElement == null) {
            BG_TURL anEquivKey = CalcEquivKey(theHotFolder);
            if (anEquivKey != null) {
                aElement = iURL2ID.get(anEquivKey);
            }
        }
        return aElement;
    }

    /**
     * Linear scan over the map's keys that returns the first key whose toString2 equals the given
     * URL's string ignoring case. Cost grows with the number of registered hotfolders.
     */
    private BG_TURL CalcEquivKey(BG_TURL theHotFolder) {
        Iterator aKeys;
        String aURL;
        BG_TURL anEquivKey = null;
        aURL = theHotFolder.toString2();
        aKeys = iURL2ID.keySet().iterator();
        while (anEquivKey == null && aKeys.hasNext()) {
            BG_TURL aKey = (BG_TURL) aKeys.next();
            if (aKey.toString2().equalsIgnoreCase(aURL)) {
                anEquivKey = aKey;
            }
        }
        return anEquivKey;
    }

    /**
     * Returns true if the given directory (URL) is a registered hotfolder, false otherwise.
     * 
     * @param theHotFolder : the hotfolder to check.
     * @return boolean
     */
    Boolean IsHotFolder(BG_TURL theHotFolder) { return iURL2ID.containsKey(theHotFolder) ? Boolean.TRUE : Boolean.FALSE; }

    /**
     * Retrieves a hotfolder from the AttribTab database.
     * 
     * @param theHotFolder
     * @throws HF_ENotExistsException if hotfolder not found.
     * @return Hashtable
     */
    Hashtable GetHotFolder(BG_TURL theHotFolder) throws HF_ENotExistsException {
        Hashtable aResult = null;
        THF aElement = GetTHF(theHotFolder);
        try {
            // A missing THF and a missing main record are both routed through the catch, so every
            // failure, including read errors, becomes HF_ENotExistsException.
            if (aElement == null) throw new Exception();
            aResult = aElement.GetConfig1();
            if (aResult == null) throw new Exception();
        } catch (Throwable aT) {
            throw new HF_ENotExistsException("Hotfolder not in Dbase:" + theHotFolder.toString2());
        }
        return aResult;
    }

    /**
     * Handle for one hotfolder. It holds the record id used as the key in both the main and config
     * files, plus the lazily created executer. Each config getter reads the file again rather than
     * caching.
     */
    final class THF {
        String iDBaseId;
        HF_IHotFolderImpl iExecuter;

        THF(String theDBId) {
            iDBaseId = theDBId;
        }

        /**
         * On first call, builds the executer from the "executer" class name in the main record and
         * keeps it for later calls. A missing record or class makes this throw.
         */
        HF_IHotFolderImpl GetExecuter() throws Exception {
            if (iExecuter == null) {
                synchronized (THF.this) {
                    Hashtable aCfg = GetConfig1();
                    iExecuter = CreateExecuter((String) aCfg.get("executer"));
                }
            }
            return iExecuter;
        }

        Hashtable GetConfig1() throws IOException {
            Hashtable aDB1 = null;
            if (iDBaseId != null) {
                aDB1 = (Hashtable) iDBF.GetObject(iDBaseId);
            }
            return aDB1;
        }

        /**
         * Updates the main record if it already exists and inserts it otherwise, so callers need
         * not know whether the record was written before.
         */
        void SetConfig1(Hashtable theHT) throws IOException {
            if (iDBaseId != null) {
                if (iDBF.recordExists(iDBaseId))
                    SyncDB1(theHT);
                else
                    InsertConfig1(theHT);
            }
        }

        void SyncDB1(Hashtable theHT) throws IOException {
            if (iDBaseId != null) {
                iDBF.UpdateObject(iDBaseId, theHT);
            }
        }

        /**
         * A null table is ignored, so no main record is created for it.
         */
        void InsertConfig1(Hashtable theHT) throws IOException {
            if (theHT != null) iDBF.InsertObject(iDBaseId, theHT);
        }

        /**
         * With theRethrow false, a read error is swallowed and null is returned. Callers use this
         * where a missing config is acceptable.
         */
        Hashtable GetConfig2(boolean theRethrow) throws IOException {
            Hashtable aDB2 = null;
            if (iDBaseId != null) {
            	try {
                    aDB2 = (Hashtable) iDBCfg.GetObject(iDBaseId);
            	} catch (IOException aIOE) {
            		if (theRethrow) throw aIOE;
            	}
            }
            return aDB2;
        }
        
        /**
         * Same update-or-insert choice as SetConfig1, applied to the config file.
         */
        void SetConfig2(Hashtable theHT) throws IOException {
            if (iDBaseId != null) {
                if (iDBCfg.recordExists(iDBaseId))
                    SyncDB2(theHT);
                else
                    InsertConfig2(theHT);
            }
        }

        void SyncDB2(Hashtable theHT) throws IOException {
            if (iDBaseId != null) {
            	iDBCfg.UpdateObject(iDBaseId, theHT);
            }
        }

        /**
         * AddHotFolder relies on this to skip creating a config record when the supplied config is
         * null.
         */
        void InsertConfig2(Hashtable theHT) throws IOException {
            if (theHT != null) iDBCfg.InsertObject(iDBaseId, theHT);
        }

        /**
         * Deletes this id from both files, checking each first, so it also works when only one of
         * the two records exists.
         */
        void RemDB() throws IOException {
            if (iDBF.recordExists(iDBaseId)) iDBF.deleteRecord(iDBaseId);
            if (iDBCfg.recordExists(iDBaseId)) iDBCfg.deleteRecord(iDBaseId);
        }

        void Destroy() {
            if (iExecuter != null) iExecuter.Destroy();
        }
    }

    /**
     * Loads the class by name and instantiates it through its no-arg constructor. It rejects
     * classes that do not implement HF_IHotFolderImpl, then injects the proxy provider under
     * "proxies" and the default user under "user". The whole sequence runs under this object's
     * lock.
     */
    HF_IHotFolderImpl CreateExecuter(String theClassName) throws Exception {
        Class aClass;
        Object anInst;
        HF_IHotFolderImpl aResult = null;
        synchronized (HF_TMain.this) {
            aClass = Class.forName(theClassName);
            anInst = aClass.newInstance();
            if (!(anInst instanceof HF_IHotFolderImpl)) {
                throw new Exception("hotfolders.msg.ERROR_WRONGCLASSNAME" + theClassName);
            }
            aResult = (HF_IHotFolderImpl) anInst;
            // inject proxy-framework into this instance
            aResult.AcceptInjection("proxies", iProxyProvider);
            aResult.AcceptInjection("user", GetDefaultUser());
        }
        return aResult;
    }

    /**
     * Looks up the "hotfolder" user through the logon proxy once and caches it. The logon proxy is
     * freed only when a user was returned. Any failure is logged and null is returned, and null is
     * then what gets injected as "user".
     */
    private BG_TUserInfo GetDefaultUser() {
        if (iDefaultUser == null) {
            try {
                iDefaultUser = iProxyProvider.GetLogonProxy().GetUserFor("hotfolder");
                if (iDefaultUser != null) {
                    iProxyProvider.FreeLogonProxy();
                }
            } catch (Throwable aT) {
            	sLogger.error("", aT);
            }
        }
        return iDefaultUser;
    }

    /**
     * Startup load: for each key in the main file, read the record, upgrade it and register it
     * under its "element" URL. A record that fails anywhere is removed instead of registered.
     */
    void init() throws Exception {
        String aDBId = null;
        THF anElement = null;
        Hashtable aDB1;
        BG_TURL aURL = null;
        synchronized (iURL2ID) {
	        Enumeration aHFEnum = iDBF.enumerateKeys();
	        boolean aXchanged;
	        while (aHFEnum.hasMoreElements()) {
	        	anElement = null;
	        	aURL = null;
	            try {
	                aDBId = (String) aHFEnum.nextElement();
	                // The ID key is not a hotfolder record, so it is skipped before any THF is
	                // created.
	                if (aDBId.equals(sIDKey)) continue;
	
	                aXchanged = false;
	                anElement = new THF(aDBId);
	                aDB1 = anElement.GetConfig1();
	                aURL = (BG_TURL)aDB1.get("element");
	                // A record without a URL gets no working directory here. The null URL then
	                // makes the Hashtable put in RegisterTHF throw NullPointerException, which
	                // sends the record to the removal path below.
	                if (!aDB1.containsKey("workingdir") && aURL!=null) {
	        			// older records may lack a working directory: default to the "wait" subfolder
	        			aDB1.put("workingdir",aURL.Child("wait"));
	        			aXchanged = true;
	                }
	                // older records may have been registered without a type
	                if ((String)aDB1.get("type")==null) {
	                	String anExecuter = (String)aDB1.get("executer");
	                	if (sDefaultHF.equals(anExecuter)) {
	        				aDB1.put("type","Task");
	    	        		aXchanged = true;
	    	        	}
	                }
                    // Moves an embedded "config" table into the config file. "config" is removed
                    // from the main record only if that write succeeded, so a failed move is tried
                    // again on the next start.
                    if (aDB1.containsKey("config")) {
                    	sLogger.info("Converting hotfolder " + aDBId + " so the configuration is stored in separate database");
                    	Object aCfgHT = aDB1.get("config"); 
                        try {
                            anElement.SetConfig2((Hashtable)aCfgHT);
                            aDB1.remove("config");
                            aXchanged = true;
                        } catch (Exception aE) {
                        	sLogger.error("", aE);
                        }
                    }            
	                // The main record is rewritten only when one of the upgrades above changed it.
	                if (aXchanged) anElement.SyncDB1(aDB1);

	                RegisterTHF(aURL,anElement);
	            } catch (Throwable aT) {
	                sLogger.error("Problem (hence removing) with HF under id " + aDBId, aT);
	                // With a known URL, the full RemHotFolder path runs. Without one, only the raw
	                // records are deleted, because nothing could have been registered. Errors
	                // during cleanup are ignored so that loading continues with the next key.
	                try {
	                	if (aURL != null) {
	                		sLogger.warn("Problem while registering hotfolder " + aURL.toString2());
	                		 RemHotFolder(aURL);
	                	} else if (anElement != null) {
	                        anElement.RemDB();
	                        anElement.Destroy();
	                    }
	                } catch (Throwable aTT) {}
	            }
	        }
        }
    }

    /**
     * The deletion event for the arrived files is broadcast before the registry lookup, so it goes
     * out even when the hotfolder turns out to be unregistered.
     */
    void NewFilesArrived(BG_TURL theHotFolder, BG_TURL[] theArrivedFiles) throws Exception {
		if (sLogger.isDebugEnabled()) sLogger.debug("NewFilesArrived ( " +	theArrivedFiles.length + ") for hotfolder : " + theHotFolder.toString2());
        		
        SendFileEventDel(theHotFolder, theArrivedFiles);
        THF anElement = GetTHF(theHotFolder);
        if (anElement == null) {
        	// the hotfolder may already have been unregistered while this event was still queued
        	sLogger.error("Ignoring NewFilesArrived event for unregistered hotfolder " + theHotFolder.toString2());
        	return;
        }
        
    	// Config read errors are rethrown here rather than handing the executer a null config for
    	// an existing record.
    	Hashtable aCfgHT = anElement.GetConfig2(true);
        anElement.GetExecuter().NewFilesArrived(theHotFolder, theArrivedFiles, aCfgHT);
    }

    void AddHotFolder(BG_TURL theHotFolder, BG_TURL theWorkingDir, String theExecuterClassName, Hashtable theConfig,
                      String theType) throws Exception {
    	sLogger.info("AddHotFolder " + theHotFolder.toString2());
        // The main record holds "ID", "executer", "element" and, when supplied, "workingdir" and
        // "type". "enabled" is absent until SetAbleHotFolder or UpdateHotfolder writes it.
        Hashtable aDB1 = new Hashtable(6);

        // generate a new ID for the new hotfolder
        String anID = CalcAnID();

        aDB1.put("ID", anID);
        aDB1.put("executer", theExecuterClassName);
        if (theWorkingDir != null) aDB1.put("workingdir", theWorkingDir);
        if (theType != null) aDB1.put("type", theType);
        aDB1.put("element", theHotFolder);
        // Both records are written and the URL registered under the map lock, so other locked
        // operations see either none or all of it.
        synchronized (iURL2ID) {
        	THF anElement = new THF(anID);
        	anElement.InsertConfig1(aDB1);
        	anElement.InsertConfig2(theConfig);
        	RegisterTHF(theHotFolder, anElement);
        }
    }

    /**
     * A URL that is not registered, even ignoring case, is silently ignored. Otherwise the map
     * entry, both records and the executer are removed in that order.
     */
    void RemHotFolder(BG_TURL theHotFolder) throws Exception {
        sLogger.info("RemHotFolder " + theHotFolder.toString2());
        THF anElement;

        synchronized (iURL2ID) {
            anElement = UnRegisterTHF(theHotFolder);
            if (anElement != null) {
                anElement.RemDB();
                anElement.Destroy();
            }
        }
    }

    /**
     * A non-null new URL moves the registration to that URL. A null one marks the hotfolder
     * disabled. Either way the main record is written back. All errors are only logged, and this
     * method does not take the map lock.
     */
    void UpdateHotfolder(BG_TURL theHotFolder, BG_TURL theNewTurl) {
        sLogger.info("UpdHotFolder " + theHotFolder.toString2() + " : url changed to " + theNewTurl);
        try {
            THF anInfo = GetTHF(theHotFolder);
            if (anInfo != null) {
                Hashtable anHT = anInfo.GetConfig1();
                if (theNewTurl != null) {
                    // a URL change
                    anHT.put("element", theNewTurl);
                    // remove under old url and add under new url
                    UnRegisterTHF(theHotFolder);
                    RegisterTHF(theNewTurl, anInfo);
                } else {
                    // a hotfolder now unavailable...
                    anHT.put("enabled", Boolean.FALSE);
                }
                anInfo.SyncDB1(anHT);
            } else {
                sLogger.warn("No recod found for " + theHotFolder);
            }
        } catch (Throwable aT) {
        	sLogger.error("", aT);
        }
    }

    /**
     * Copies the keys into an array while holding the map lock, giving callers a snapshot they can
     * iterate without the lock.
     */
    BG_TURL[] GetCurrentHFUrls() {
        BG_TURL[] aHFs = null;
        int i = 0;
        synchronized (iURL2ID) {
            aHFs = new BG_TURL[iURL2ID.size()];
            Iterator aKeys = iURL2ID.keySet().iterator();
            while (aKeys.hasNext()) {
                aHFs[i++] = (BG_TURL) aKeys.next();
            }
        }
        return aHFs;
    }

    /**
     * A method that generates a unique ID.
     * 
     * @return String The unique ID.
     */
    private static String CalcAnID() {
        String aResult = null;
        Date aTim;
        long aCurr;
        synchronized (sDateFormatter) {
            aCurr = System.currentTimeMillis();
            // The loop body runs at most once: after the assignment the difference is exactly 11
            // and the condition fails.
            while (aCurr - sPrevTim.longValue() < 11) {
                aCurr = sPrevTim.longValue() + 11; // keep consecutive IDs at least 11 milliseconds apart
            }
            sPrevTim.setValue(aCurr);
            aTim = new Date(aCurr);
            aResult = sDateFormatter.format(aTim);
        }
        return aResult;
    }

    /**
     * Dumps every key in the main file, including the ID key and records that are not registered.
     * A record that cannot be read is stored as its exception message instead.
     */
    Hashtable GetFullDB() throws Exception {
        Hashtable aDBFull = new Hashtable();
        Object aDBEntry;
        Enumeration aHFEnum = iDBF.enumerateKeys();
        String aDBId;
        while (aHFEnum.hasMoreElements()) {
            aDBId = (String) aHFEnum.nextElement();
            // refetch the HF record from the dbase; on a problem store the error message instead
            try {
                aDBEntry = iDBF.GetObject(aDBId);
                aDBFull.put(aDBId, aDBEntry);
            } catch (Exception aE) {
            	sLogger.error("", aE);
                aDBFull.put(aDBId, aE.getMessage());
            }
        }
        return aDBFull;
    }

    Vector GetHotFolders(String theType) throws Exception { return GetHotFoldersInfo(theType, 1); }

    Vector GetHotFoldersSimple(String theType) throws Exception { return GetHotFoldersInfo(theType, 0); }

    Vector GetHotFoldersFull(String theType) throws Exception { return GetHotFoldersInfo(theType, 2); }

    /**
     * Generic implementation for functions GetHotFolders(), GetHotFoldersSimple(), GetHotFoldersFull(). Collects the registered hotfolders
     * of the given theType (all hotfolders if theType is null).
     * <p>
     * Format of return Vector is determined by theFormat:<br>
     * 0 : return Hashtable list : (for each hotfolder a (sub)Hashtable)<br>
     * 1 : return URL list (for each hotfolder its URL)<br>
     * 2 : return Hashtable list (for each hotfolder a (sub)Hashtable including its config data)<br>
     * 
     * @param theType
     * @param theFormat
     * @return
     * @throws Exception
     */
    private Vector GetHotFoldersInfo(String theType, int theFormat) throws Exception {
        // Example: theType "Task" with theFormat 1 yields the "element" URLs of registered
        // hotfolders whose "type" is "Task". Records without a "type" match only a null theType.
        Vector aResult = new Vector(iURL2ID.size());
        Collection<THF> aTHFs = iURL2ID.values();
        Iterator<THF> aTHFe = aTHFs.iterator();
        THF aTHF;
        Hashtable aDB1;
        boolean aHit;

        while (aTHFe.hasNext()) {
            aTHF = aTHFe.next();
            // The main record is read for every hotfolder even when its type will not match.
            aDB1 = aTHF.GetConfig1();

            aHit = false;
            if (theType != null) {
                if (theType.equals(aDB1.get("type"))) {
                    aHit = true;
                }
            } else {
                aHit = true;
            }
            if (aHit) {
                if (theFormat == 0) {
                    aResult.addElement(aDB1);
                } else if (theFormat == 1) {
                    aResult.addElement(aDB1.get("element"));
                } else if (theFormat == 2) {
                	Hashtable aCfg = null;
                	try {
                		// Config read errors are logged and skipped, so format 2 still lists the
                		// hotfolder, just without a "config" entry.
                		aCfg = aTHF.GetConfig2(false);
                	} catch (Throwable aT) {
                		sLogger.error("",aT);
                	}
                	if (aCfg!=null) aDB1.put("config",aCfg);
                	aResult.addElement(aDB1);
                }
            }
        }
        return aResult;
    }

    Vector GetHotSubFolders(BG_TURL theHotFolder) throws Exception { return GetHotSubFoldersInfo(theHotFolder, 1, true); }

    Vector GetHotSubFolderNames(BG_TURL theHotFolder) throws Exception { return GetHotSubFoldersInfo(theHotFolder, 3, false); }

    Vector GetHotSubFoldersLimitedInfo(BG_TURL theHotFolder) throws Exception { return GetHotSubFoldersInfo(theHotFolder, 0, true); }

    Vector GetHotSubFoldersAllInfo(BG_TURL theHotFolder) throws Exception { return GetHotSubFoldersInfo(theHotFolder, 2, true); }

    /**
     * Formats: 0 main records, 1 URLs, 2 main records with "config", 3 file names. theRec decides
     * between descendants at any depth and direct children only.
     */
    private Vector GetHotSubFoldersInfo(BG_TURL theHotFolder, int theFormat, boolean theRec) throws Exception {
        Vector aResult = new Vector(iURL2ID.size());
        Set<BG_TURL> aTURLs = iURL2ID.keySet();
        Iterator<BG_TURL> aTURLe = aTURLs.iterator();
        BG_TURL aTURL;
        BG_TURL aParent;
        boolean aHit;
        boolean aRec;

        while (aTURLe.hasNext()) {
            aTURL = aTURLe.next();

            aHit = false;

            // walk up the parents (only the direct parent unless theRec) looking for theHotFolder
            if (theFormat == 3 || !aTURL.equals(theHotFolder)) {
                aRec = true;
                aParent = aTURL;
                while (aRec) {
                    aRec = theRec;
                    try {
                        // An exception from Parent() ends the walk without a hit.
                        aParent = aParent.Parent();
                        if (aParent.equals(theHotFolder)) {
                            aHit = true;
                            aRec = false;
                        }
                    } catch (Exception aE) {
                        aRec = false;
                    }
                }
            } else {
                aHit = true;
            }

            if (aHit) {
                if (theFormat == 3) {
                    aResult.addElement(aTURL.FileName());
                } else if (theFormat == 1) {
                    aResult.addElement(aTURL);
                } else {
                    // The key comes from the map itself, so the exact lookup normally succeeds.
                    // The continue only guards against a concurrent removal, since this loop does
                    // not hold the map lock.
                    THF aTHF = GetTHF(aTURL);
                    if (aTHF == null) continue;
                    Hashtable aDB1 = aTHF.GetConfig1();
                    if (theFormat == 0) {
                        aResult.addElement(aDB1);
                    } else if (theFormat == 2) {
                    	Hashtable aCfg = null;
                    	try {
                    		aCfg = aTHF.GetConfig2(false);
                    	} catch (Throwable aT) {
                    		sLogger.error("",aT);
                    	}
                    	if (aCfg!=null) aDB1.put("config",aCfg);
                    	aResult.addElement(aDB1);
                    }
                }
            }
        }
        return aResult;
    }

    /**
     * The translated config is taken while the THF is still registered under the old URL. The main
     * record is then rewritten with the new "element" and without "workingdir", and the
     * registration is moved. An unregistered old URL makes this throw NullPointerException.
     */
    void RelocateHotFolder(BG_TURL theHotFolder, BG_TURL theNewUrl) throws Exception {
        sLogger.info("Relocating HF " + theHotFolder.toString2() + " to " + theNewUrl.toString2());
        synchronized (iURL2ID) {
        	// first take a translated snapshot of the configdata of the hotfolder
        	Hashtable aHTCfg = GetTranslatedConfig(theHotFolder, theNewUrl);
        	THF anInfo = GetTHF(theHotFolder);
            Hashtable anHT = anInfo.GetConfig1();
        	anHT.put("element", theNewUrl);
        	anHT.remove("workingdir");
            anInfo.SyncDB1(anHT);
            if (aHTCfg != null) anInfo.SyncDB2(aHTCfg);
            UnRegisterTHF(theHotFolder);
            RegisterTHF(theNewUrl, anInfo);
        }
    }

    /**
     * Returns true only if the stored state actually changed.
     */
    boolean DisableHotFolder(BG_TURL theHotFolder) throws Exception {
    	sLogger.info("Disabling hotfolder " + theHotFolder.toString2());
        return SetAbleHotFolder(theHotFolder, Boolean.FALSE);
    }

    boolean EnableHotFolder(BG_TURL theHotFolder) throws Exception {
    	sLogger.info("Enabling hotfolder " + theHotFolder.toString2());
        return SetAbleHotFolder(theHotFolder, Boolean.TRUE);
    }

    /**
     * The record is written only when "enabled" differs from theState. A missing "enabled" counts
     * as different, so the first call always writes. An unknown hotfolder returns false.
     */
    private boolean SetAbleHotFolder(BG_TURL theHotFolder, Boolean theState) throws Exception {
        boolean aSyncd = false;
        synchronized (iURL2ID) {
            THF anInfo = GetTHF(theHotFolder);
			if (anInfo != null) {
	            Hashtable anHT = anInfo.GetConfig1();
	            if (!theState.equals(anHT.get("enabled"))) {
	            	anHT.put("enabled", theState);
	            	anInfo.SyncDB1(anHT);
	            	aSyncd = true;
	            }
			}
        }
        return aSyncd;
    }

    /**
     * An unknown hotfolder makes the GetConfig2 call throw NullPointerException, which, like a
     * read error, is reported as HF_ENotExistsException.
     */
    Hashtable GetConfigHotFolder(BG_TURL theHotFolder) throws HF_ENotExistsException {
        Hashtable aResult = null;
        THF anInfo = GetTHF(theHotFolder);
        try {
            aResult = anInfo.GetConfig2(true);
        } catch (Throwable aT) {
            throw new HF_ENotExistsException("CFG not found for " + theHotFolder.toString2());
        }
        return aResult;
    }

    void SetConfigHotFolder(BG_TURL theHotFolder, Hashtable theCfg) throws Exception {
        THF anInfo = GetTHF(theHotFolder);
        if (anInfo != null) {
        	anInfo.SetConfig2(theCfg);
        } else {
            throw new HF_ENotExistsException("Hotfolder not found:" + theHotFolder.toString2());
        }
    }

    /**
     * Reading rethrows errors only when a config record exists, so a missing record gives null and
     * theValues becomes the whole config. Otherwise the given values overwrite matching keys and
     * everything is written back.
     */
    void Add2Config(BG_TURL theHotFolder, Hashtable theValues) throws Exception {
        THF anInfo = GetTHF(theHotFolder);
        if (anInfo != null) {
            Hashtable aCfgHT = anInfo.GetConfig2(iDBCfg.recordExists(anInfo.iDBaseId));
            if (aCfgHT == null) {
            	aCfgHT = theValues;
            } else {
            	aCfgHT.putAll(theValues);
            }
            anInfo.SetConfig2(aCfgHT);
        } else {
            throw new HF_ENotExistsException("Hotfolder not found:" + theHotFolder.toString2());
        }
    }

    /**
     * Reads the old hotfolder's config, optionally lets the old hotfolder's executer translate it,
     * sets "Enabled" with a capital E, and stores it under the new hotfolder. Both URLs must be
     * registered. Nothing is written when the old one has no config.
     */
    void CopyConfig(BG_TURL theOld, BG_TURL theNew, boolean theTranslate, boolean theEnabled) throws Exception {
        THF anInfo = GetTHF(theOld);
    	Hashtable aCfgHT = anInfo.GetConfig2(false);
    	if (aCfgHT != null) {
    		if (theTranslate) aCfgHT = anInfo.GetExecuter().translate(aCfgHT, theOld, theNew);
    		aCfgHT.put("Enabled",theEnabled?Boolean.TRUE:Boolean.FALSE);
    		anInfo = GetTHF(theNew);
    		anInfo.SetConfig2(aCfgHT);
    	}
    }

    /**
     * Takes the config-data of the hotfolder at theOld and lets its executer translate it to config-data for the new location theNew.
     * 
     * @param theOld
     * @param theNew
     * @return the translated config-data, or null if there is none
     * @throws Exception
     */
    Hashtable GetTranslatedConfig(BG_TURL theOld, BG_TURL theNew) throws Exception {
        Hashtable aResult = null;
        Hashtable aHTCfg = null;
        THF anInfo = GetTHF(theOld);
        try {
        	// A read error is logged and leads to a null result instead of an exception.
        	aHTCfg = anInfo.GetConfig2(true);
        } catch (IOException aE) {
        	sLogger.error("", aE);
        }
        if (aHTCfg != null)
            aResult = anInfo.GetExecuter().translate(aHTCfg, theOld, theNew);
        return aResult;
    }

    /**
     * Unlike GetTranslatedConfig, the translation uses the executer of the hotfolder at theNew,
     * which must already be registered.
     */
    void SetTranslatedConfig(Hashtable theCfgHT, BG_TURL theOld, BG_TURL theNew) throws Exception {
        THF anInfo = GetTHF(theNew);
        theCfgHT = anInfo.GetExecuter().translate(theCfgHT, theOld, theNew);
        anInfo.SetConfig2(theCfgHT);
    }

    /**
     * Translates the given config-data from theOld to theNew using a temporary instance of the given executer class.
     * 
     * @param theOld
     * @param theNew
     * @param theExecuterClassName
     * @param theCfgHT
     * @return the translated config-data
     * @throws Exception
     */
    Hashtable TranslateConfig(BG_TURL theOld, BG_TURL theNew, String theExecuterClassName, Hashtable theCfgHT) throws Exception {
        return translate(theExecuterClassName, theCfgHT, theOld, theNew);
    }

    /**
     * Builds a throwaway executer of the named class, with injections, just to translate, then
     * destroys it once the translation has returned.
     */
    private Hashtable translate(String theExecuterClassName, Hashtable theCfgHT, BG_TURL theOld, BG_TURL theNew) throws Exception {
        HF_IHotFolderImpl anExec = CreateExecuter(theExecuterClassName);
        Hashtable aResult = anExec.translate(theCfgHT, theOld, theNew);
        anExec.Destroy();
        return aResult;
    }

    /**
     * Collects, for every hotfolder in the jobcontainer, its dbase record including its config data.
     * 
     * @return Hashtable
     * @throws Exception
     */
    Hashtable StoreCriticalData() throws Exception {
    	// The result maps each stored hotfolder's URL to its main record, with its config placed
    	// under "config" when one exists. The main-file ID key is not part of the map, so it is
    	// never included.
    	sLogger.info("StoreCriticalData started");
        Hashtable aHT = new Hashtable();
        Set<BG_TURL> aHFs = iURL2ID.keySet();
        Iterator<BG_TURL> aHFe = aHFs.iterator();
        BG_TURL aHF;
        THF aTHF;
        Hashtable aCfg1HT;
        Hashtable aCfg2HT;
        while (aHFe.hasNext()) {
        	aHF =  aHFe.next();
        	sLogger.debug("StoreCriticalData for " + aHF.toString2());
        	// template hotfolders are not in the jobcontainer and are not stored
        	if (iProxyProvider.GetContainerProxy().InJobContainer(aHF)) {
	        	aTHF = GetTHF(aHF);
	        	aCfg1HT = aTHF.GetConfig1();
	        	aCfg2HT = aTHF.GetConfig2(false);
	        	if (aCfg2HT != null) aCfg1HT.put("config",aCfg2HT);
	        	aHT.put(aHF,aCfg1HT);
        	} else {
            	sLogger.debug("StoreCritcalData: hotfolder NOT in jobcontainer --> don't store (template hotfolders)");
        	}
        }
        return aHT;
    }

    /**
     * The alert is always logged locally first, so it is still recorded if sending through the EB
     * sender fails. Send failures are only logged.
     */
    void SendAlert(String theType, String theSubj, Vector theFileList, String theAlert, Vector theInfoList, Exception theExc) {
    	sLogger.info("ALERT =================");
    	if (theAlert != null) sLogger.info(theAlert);
    	if (theInfoList != null) sLogger.info(BG_THumanReadableOutputStream.AsString(theInfoList));
    	if (theExc != null) sLogger.info(theExc);
    	sLogger.info("=======================");

        String aSubj = theSubj!=null?theSubj:"Hotfolder problem";
        try {
            String aSubject = aSubj;
            String aMsg;
            if (theExc == null) {
                aMsg = theAlert;
            } else {
                // With an exception present, the alert text and the exception are combined into
                // one message. Without one, the alert text is sent as is.
                aMsg = BG_TStreamException.MessageFrom(theAlert,theExc);
            }
            iProxyProvider.GetEBSender().Alert(theType, aSubject, theFileList, aMsg, theInfoList);
        } catch (Throwable aT) {
        	sLogger.error("SendAlert error: ", aT);
        }
    }

    /**
     * Broadcasts one event of the form {FILEEVENT: TRUE, Operation: "DELETED", Files: {hotfolder
     * URL: vector of file names}}. Null or empty file arrays send nothing.
     */
    void SendFileEventDel(BG_TURL theHF, BG_TURL[] theFiles) {
        Hashtable aTMP;
        if (theFiles != null && theFiles.length > 0) {
            Vector aFiles = new Vector(theFiles.length);
            synchronized (aFiles) {
                for (int i = 0; i < theFiles.length; i++) {
                    aFiles.addElement(theFiles[i].FileName());
                }
            }
            aTMP = new Hashtable(2);
            aTMP.put(theHF, aFiles);
            Hashtable aX = new Hashtable(5);
            aX.put("FILEEVENT", Boolean.TRUE);
            aX.put("Operation", "DELETED");
            aX.put("Files", aTMP);
            iProxyProvider.Broadcast(aX);
        }
    }

}
