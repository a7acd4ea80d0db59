/*
 * Stores merger entries, pools, devices, task housekeeping records and time limits in one
 * BGRecordsFile keyed by strings. Entries, pools, devices and task records pass through a shared
 * object cache. Device keys are MRG_TDevice.sPrefix plus the device id and task keys are "H" plus
 * the id, while entries, pools and time limits use their ids unchanged. The constructor opens or
 * creates the file, hands the existing keys to UniqIdFactory, then builds the caches. A list of
 * device ids and a table of time limits are updated by every insert and delete made through this
 * class.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_TBGTypes;
import com.ralletor.bg.core.server.utl.Cache;
import com.ralletor.bg.core.server.utl.UniqIdFactory;
import com.ralletor.bg.core.server.utl.dbase.BGRecordsFile;
import com.ralletor.bg.core.server.utl.dbase.Record;
import com.ralletor.bg.core.server.utl.dbase.RecordNotFoundException;
import com.ralletor.bg.core.server.utl.dbase.RecordsFileException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Implementation of MRG_IMergeDBImplementation that uses BGRecordsFile files.
 * The BGRecordsFile is created with a fixed number of index slots.
	* @see MRG_IMergeDBImplementation
 */
public class MRG_TDBRecordsFile implements MRG_IMergeDBImplementation {
	/**
	 * Fixed key of the boot blob; GetServerBootObj deletes it after reading, so each saved blob is
	 * returned once.
	 */
	private static final String sServerBootObjId="B1";
	private BGRecordsFile iDBF;
	/**
	 * Slot count used when a new file is created and again as the preferred count in Reorganize.
	 */
	private int iNbrIdxSlots;
	/**
	 * Hits and file reads counted by the cached Get methods; close() prints each as a share of
	 * their sum.
	 */
	private long iCacheHits;
	private long iDBReads;
	/**
	 * Device ids without the key prefix, collected at startup and then updated by UpdateDevice and
	 * DeleteDevice.
	 */
	private Vector iDevicesListCache;
	/**
	 * Time limits keyed by full id; GetTimeLimits hands out this live table rather than a copy.
	 */
	private Hashtable iTimeLimitsCache;
	private Cache iCache;
	static {
		// Registers the stored record classes with BG_TBGTypes when the class loads, before any
		// file is opened; a failure is only printed.
		try {
			String lClass="MRG_TEntry";
			String lPackage = "com.ralletor.bg.core.server.merger.";
			BG_TBGTypes.RegisterBGType(lClass, lPackage);
			lClass="MRG_TPool";
			lPackage = "com.ralletor.bg.core.server.merger.";
			BG_TBGTypes.RegisterBGType(lClass, lPackage);
			lClass="MRG_TDevice";
			lPackage = "com.ralletor.bg.core.server.merger.";
			BG_TBGTypes.RegisterBGType(lClass, lPackage);
			lClass="MRG_TTaskHkp";
			lPackage = "com.ralletor.bg.core.server.merger.";
			BG_TBGTypes.RegisterBGType(lClass, lPackage);
			lClass="MRG_TTimeLimit";
			lPackage = "com.ralletor.bg.core.server.merger.";
			BG_TBGTypes.RegisterBGType(lClass, lPackage);
			lClass="MRG_TDBEvent";
			lPackage = "com.ralletor.bg.core.server.merger.";
			BG_TBGTypes.RegisterBGType(lClass, lPackage);
		} catch (Exception e) {e.printStackTrace();}
	}

public MRG_TDBRecordsFile(String aPath, int aNbrIndexSlots, int aCacheSize) throws IOException, RecordsFileException {
	File lDBFile = new File(aPath);
	iNbrIdxSlots = aNbrIndexSlots;
/*
 * open database
 */
	if (lDBFile.exists()) iDBF = new BGRecordsFile(aPath, "rw");
	else iDBF = new BGRecordsFile(aPath, iNbrIdxSlots);

	// Each call enumerates all keys afresh and hands them to UniqIdFactory with one of the
	// prefixes "E", "P" and "T".
	UniqIdFactory.GenerateUniqId("E", iDBF.enumerateKeys());
	UniqIdFactory.GenerateUniqId("P", iDBF.enumerateKeys());
	UniqIdFactory.GenerateUniqId("T", iDBF.enumerateKeys());
/*
 * Init devices cache, time limits cache and cache
 */
	InitializeCaches(aCacheSize);
}

public void close() throws IOException, RecordsFileException {
	// The cache is cleared and the file closed before the statistics are printed.
	iCache.clear();
	iDBF.close();
	MRG_TDBG.TypeC(0,this,"Database Cache statistics:");
	MRG_TDBG.Type(0,"Cache capacity:" + iCache.Capacity());
	long lTotal=iCacheHits + iDBReads;
	// Avoids division by zero when nothing was read, so both lines print 0 %. With 30 hits and 10
	// reads, the total of 40 gives 75 % and 25 %, using integer division.
	if (lTotal==0) {lTotal=1;}
	MRG_TDBG.Type(0,"Cache hits    :" + iCacheHits + " " + (iCacheHits*100/lTotal) + " %");
	MRG_TDBG.Type(0,"Database reads:" + iDBReads + " " + (iDBReads*100/lTotal) + " %");
}

public void Reorganize() throws Exception {
	int lNbrIndexSlots;
	int lSize=iDBF.getNumRecords();

	// More records than configured slots falls back to 20 slots. For example, 50 slots with 120
	// records uses 20, while 50 slots with 30 records keeps 50.
	if (iNbrIdxSlots<lSize) lNbrIndexSlots=20;
	else lNbrIndexSlots=iNbrIdxSlots;
	// The reorganized file returned replaces the current one.
	iDBF=(BGRecordsFile) iDBF.Reorganize(lNbrIndexSlots,true);
}
/** Dumps the database file content on the given PrintWriter. */
@Override
public void Dump(PrintWriter aOut) throws Exception {
	iDBF.Dump(aOut);
}
/** @return The number of records in the database file. */
public int getNumRecords() {
	return iDBF.getNumRecords();
}
private void InitializeCaches(int aCacheSize) {
	iCache=new Cache(aCacheSize);
	int lCacheSize=40;
	iDevicesListCache=new Vector(lCacheSize);
	iTimeLimitsCache=new Hashtable(200);
	iCacheHits=0;
	iDBReads=0;

	String lIdPrefix=MRG_TDevice.sPrefix;
	char lDevicePrefix=lIdPrefix.charAt(0);
	char lTimeLimitPrefix="T".charAt(0);
	MRG_TTimeLimit lTimeLimit;
	String lDeviceId;
	Enumeration lEnum=iDBF.enumerateKeys();
	String lKey;
	while (lEnum.hasMoreElements()) {
		lKey=(String) lEnum.nextElement();
		// Only the first character is compared. With sPrefix "D", the key "D42" lists device "42".
		if (lKey.charAt(0)==lDevicePrefix) {
			lDeviceId=lKey.substring(lIdPrefix.length());
			iDevicesListCache.addElement(lDeviceId);
		} else if (lKey.charAt(0)==lTimeLimitPrefix) {
			// GetTimeLimit returns null on any read failure, so a bad record is left out instead
			// of stopping startup.
			lTimeLimit=GetTimeLimit(lKey);
			if (lTimeLimit!=null) iTimeLimitsCache.put(lKey,lTimeLimit);
		}
	}
}
@Override
public MRG_TEntry GetEntry(String aIndex) throws IOException {
	MRG_TEntry lEntry=null;
	try {
		// Cache first; on a miss the file is read, cached and counted as a read. A missing record
		// leaves null, skipping the put and the counter, while I/O errors propagate.
		lEntry=(MRG_TEntry)iCache.get(aIndex);
		if (lEntry==null) {
			lEntry=(MRG_TEntry)iDBF.GetObject(aIndex);
			iCache.put(aIndex,lEntry);
			iDBReads++;
		} else {iCacheHits++;}
	} catch (RecordNotFoundException e) {}
	catch (IOException e) {throw e;}
	return lEntry;
}
@Override
public boolean DeleteEntry(String aIndex) throws IOException {
	boolean lDeleted=true;
	try {
		// The cache is cleared before the file delete, so no stale object survives even when the
		// record is missing; false means only RecordNotFoundException.
		iCache.remove(aIndex);
		iDBF.deleteRecord(aIndex);
	} catch (RecordNotFoundException e) {lDeleted=false;}
	catch (IOException e) {throw e;}
	return lDeleted;
}
@Override
public void UpdateEntry(MRG_TEntry aEntry) throws IOException {
	// The cache is updated before the file. If the write throws, the cache still holds the new
	// object.
	iCache.put(aEntry.GetId(),aEntry);
	if (iDBF.recordExists(aEntry.GetId())) {
		iDBF.UpdateObject(aEntry.GetId(),aEntry);
	} else {
		iDBF.InsertObject(aEntry.GetId(),aEntry);
	}
}
@Override
public MRG_TPool GetPool(String aIndex) throws IOException {
	MRG_TPool lPool=null;
	try {
		// Same cache-then-file lookup as GetEntry, for pools.
		lPool=(MRG_TPool)iCache.get(aIndex);
		if (lPool==null) {
			lPool=(MRG_TPool)iDBF.GetObject(aIndex);
			iCache.put(aIndex,lPool);
			iDBReads++;
		} else {iCacheHits++;}
	} catch (RecordNotFoundException e) {}
	catch (IOException e) {throw e;}
	return lPool;
}
@Override
public boolean DeletePool(String aIndex) throws IOException {
	boolean lDeleted=true;
	try {
		iCache.remove(aIndex);
		iDBF.deleteRecord(aIndex);
	} catch (RecordNotFoundException e) {lDeleted=false;}
	catch (IOException e) {throw e;}
	return lDeleted;
}
@Override
public void UpdatePool(MRG_TPool aPool) throws IOException {
	iCache.put(aPool.GetId(),aPool);
	if (iDBF.recordExists(aPool.GetId())) {
		iDBF.UpdateObject(aPool.GetId(),aPool);
	} else {
		iDBF.InsertObject(aPool.GetId(),aPool);
	}
}
@Override
public MRG_TDevice GetDevice(String aIndex) throws IOException {
	MRG_TDevice lDevice=null;

	try {
		// Callers pass the bare device id; only the cache and file use the prefixed key.
		String lIndex=MRG_TDevice.sPrefix + aIndex;
		lDevice=(MRG_TDevice)iCache.get(lIndex);
		if (lDevice==null) {
			lDevice=(MRG_TDevice)iDBF.GetObject(lIndex);
			iCache.put(lIndex,lDevice);
			iDBReads++;
		} else {iCacheHits++;}
	} catch (RecordNotFoundException e) {}
	catch (IOException e) {throw e;}
	return lDevice;
}
@Override
public boolean DeleteDevice(String aIndex) throws IOException {
	boolean lDeleted=true;
	try {
		String lIndex=MRG_TDevice.sPrefix + aIndex;
		iCache.remove(lIndex);
		iDBF.deleteRecord(lIndex);
	} catch (RecordNotFoundException e) {lDeleted=false;}
	catch (IOException e) {throw e;}
	finally {
		// Runs even when the record is missing or the delete fails, so the id always leaves the
		// list.
		iDevicesListCache.removeElement(aIndex);
	}
	return lDeleted;
}
@Override
public void UpdateDevice(MRG_TDevice aDevice) throws IOException {
	String lIndex=MRG_TDevice.sPrefix + aDevice.GetId();
	iCache.put(lIndex,aDevice);
	if (iDBF.recordExists(lIndex)) {
		iDBF.UpdateObject(lIndex,aDevice);
	} else {
		// The id enters the list only on insert, so updating an existing device never duplicates
		// it; the finally adds it even if the insert throws.
		try {iDBF.InsertObject(lIndex,aDevice);}
		finally {
			iDevicesListCache.addElement(aDevice.GetId());
		}
	}
}
@Override
public String[] GetDevices() {
	// Copied into a fresh array, so callers cannot change the cached list.
	String[] lResult=new String[iDevicesListCache.size()];
	for (int i=0;i<lResult.length;i++) lResult[i]=(String)iDevicesListCache.elementAt(i);
	return lResult;
}
@Override
public MRG_TTaskHkp GetTaskHkp(String aIndex) throws IOException {
	MRG_TTaskHkp lTaskHkp=null;
	try {
		// The parameter is replaced by the "H"-prefixed key used for both the cache and the file.
		aIndex="H" + aIndex;
		lTaskHkp=(MRG_TTaskHkp)iCache.get(aIndex);
		if (lTaskHkp==null) {
			lTaskHkp=(MRG_TTaskHkp)iDBF.GetObject(aIndex);
			iCache.put(aIndex,lTaskHkp);
			iDBReads++;
		} else {iCacheHits++;}
	} catch (RecordNotFoundException e) {}
	catch (IOException e) {throw e;}
	return lTaskHkp;
}
@Override
public boolean DeleteTaskHkp(String aIndex) throws IOException {
	boolean lDeleted=true;
	try {
		aIndex="H" + aIndex;
		iCache.remove(aIndex);
		iDBF.deleteRecord(aIndex);
	} catch (RecordNotFoundException e) {lDeleted=false;}
	catch (IOException e) {throw e;}
	return lDeleted;
}
@Override
public void UpdateTaskHkp(MRG_TTaskHkp aTaskHkp) throws IOException {
	String lIndex="H" + aTaskHkp.GetId();
	iCache.put(lIndex,aTaskHkp);
	if (iDBF.recordExists(lIndex)) {
		iDBF.UpdateObject(lIndex,aTaskHkp);
	} else {
		iDBF.InsertObject(lIndex,aTaskHkp);
	}
}
@Override
public void InsertTimeLimit(MRG_TTimeLimit aTimeLimit) throws IOException {
	try {
		// Always inserts without an existence check; the finally still puts the object in the
		// table when the insert throws.
		iDBF.InsertObject(aTimeLimit.GetId(),aTimeLimit);
	} finally {
		iTimeLimitsCache.put(aTimeLimit.GetId(),aTimeLimit);
	}
}
@Override
public boolean DeleteTimeLimit(String aIndex) throws IOException {
	boolean lDeleted=true;
	try {
		// iCache is not touched, since time limits are never placed in it.
		iDBF.deleteRecord(aIndex);
	} catch (RecordNotFoundException e) {lDeleted=false;}
	catch (IOException e) {throw e;}
	finally {iTimeLimitsCache.remove(aIndex);}
	return lDeleted;
}
private MRG_TTimeLimit GetTimeLimit(String aIndex) {
	MRG_TTimeLimit lTimeLimit=null;
	try {
		// Reads the file directly, bypassing the cache and counters; any error other than a
		// missing record is printed and null returned.
		lTimeLimit=(MRG_TTimeLimit)iDBF.GetObject(aIndex);
	} catch (RecordNotFoundException e) {}
	catch (Exception e) {e.printStackTrace();}
	return lTimeLimit;
}
@Override
public Hashtable GetTimeLimits() {
	return iTimeLimitsCache;
}
/** Retrieves and deletes the ServerBootObj from the database. */
public byte[] GetServerBootObj() {
	byte[] lRet=null;
	try {
		// The blob is consumed: read, then deleted. The result is null when it is absent or
		// reading fails.
		Record lRecord = iDBF.readRecord(sServerBootObjId);
		if (lRecord!=null) {
			lRet=(lRecord.getData());
			iDBF.deleteRecord(sServerBootObjId);
		}
	} catch (RecordNotFoundException e) {} 
	catch (Exception e) { e.printStackTrace();}
	return lRet;
}
/** Inserts the ServerBootObj in the database. */
public void SaveServerBootObj(byte aServerBootObj[]) {
	// A null blob is ignored, and any insert failure is only printed.
	if (aServerBootObj==null) return;
	try {
		iDBF.insertRecord(new Record(sServerBootObjId,aServerBootObj));
	} catch (Exception lEx) { lEx.printStackTrace(); }
}
}
