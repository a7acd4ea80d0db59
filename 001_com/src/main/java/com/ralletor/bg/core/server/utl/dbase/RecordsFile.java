package com.ralletor.bg.core.server.utl.dbase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A file of records, each a byte array stored under a String key.
 * <pre>
 * file header : int magic, int number of records, int number of index slots, long start of the data area, int reserved
 * index       : one slot per record, of fixed length: key (writeUTF, padded), long data pointer, int capacity, int data length
 * data area   : the records' data
 * </pre>
 * The index grows when it is full by moving the records that lie where the new slots go to the end of the file.
 * A deleted record's slot is filled with the last slot; its data space, like the space a grown record leaves, stays
 * unused until Reorganize writes a compact copy of the file.
 */
public class RecordsFile {
	/** the longest key, in bytes of its modified UTF-8 form */
	public static final int MAX_KEY_LENGTH = 256;

	private static final int FILE_MAGIC = 0x42475246;
	private static final int FILE_HEADER_LENGTH = 24;
	private static final int SLOT_LENGTH = 2 + MAX_KEY_LENGTH + 8 + 4 + 4;
	private static final int MIN_GROWTH = 10;

	/** where a record's data lies, and its slot in the index */
	private static class THeader {
		String iKey;
		long iPointer;
		int iCapacity;
		int iCount;
		int iSlot;
	}

	private String iFileName;
	private String iAccess;
	private RandomAccessFile iFile;
	private int iNumIndexSlots;
	private long iDataStart;
	private ArrayList<THeader> iSlots = new ArrayList<THeader>();
	private Hashtable<String, THeader> iIndex = new Hashtable<String, THeader>();

	/**
	 * Creates a new, empty records file.
	 * 
	 * @param aFilename
	 *            Name of the file to create; it must not exist.
	 * @param initialSize
	 *            Number of index slots to reserve (0 or more); the index grows as needed.
	 */
	public RecordsFile(String aFilename, int initialSize) throws IOException, RecordsFileException {
		File lFile = new File(aFilename);
		if (lFile.exists())
			throw new RecordsFileException("Records file already exists: " + aFilename);
		iFileName = aFilename;
		iAccess = "rw";
		iFile = new RandomAccessFile(lFile, iAccess);
		iNumIndexSlots = Math.max(0, initialSize);
		iDataStart = FILE_HEADER_LENGTH + (long) iNumIndexSlots * SLOT_LENGTH;
		iFile.setLength(iDataStart);
		writeFileHeader();
	}

	/**
	 * Opens an existing records file.
	 * 
	 * @param aFilename
	 *            Name of the file to open.
	 * @param accessType
	 *            "r" to read only, "rw" (or "rws", "rwd") to read and write, as for RandomAccessFile.
	 */
	public RecordsFile(String aFilename, String accessType) throws IOException, RecordsFileException {
		File lFile = new File(aFilename);
		if (!lFile.isFile())
			throw new FileNotFoundException("Records file not found: " + aFilename);
		iFileName = aFilename;
		iAccess = accessType;
		iFile = new RandomAccessFile(lFile, accessType);
		try {
			if (iFile.length() < FILE_HEADER_LENGTH)
				throw new RecordsFileException("Not a records file: " + aFilename);
			iFile.seek(0);
			if (iFile.readInt() != FILE_MAGIC)
				throw new RecordsFileException("Not a records file: " + aFilename);
			int lNumRecords = iFile.readInt();
			iNumIndexSlots = iFile.readInt();
			iDataStart = iFile.readLong();
			if (lNumRecords < 0 || lNumRecords > iNumIndexSlots
					|| iDataStart != FILE_HEADER_LENGTH + (long) iNumIndexSlots * SLOT_LENGTH)
				throw new RecordsFileException("Corrupt records file header: " + aFilename);
			for (int i = 0; i < lNumRecords; i++) {
				THeader lHdr = readSlot(i);
				iSlots.add(lHdr);
				iIndex.put(lHdr.iKey, lHdr);
			}
		} catch (RecordsFileException ex) {
			iFile.close();
			throw ex;
		} catch (IOException ex) {
			iFile.close();
			throw ex;
		}
	}

	public synchronized int getNumRecords() {
		return iSlots.size();
	}

	public synchronized int getNumIndexSlots() {
		return iNumIndexSlots;
	}

	public synchronized boolean recordExists(String aKey) {
		return aKey != null && iIndex.containsKey(aKey);
	}

	/**
	 * @return the keys of all records, in index order
	 */
	public synchronized Enumeration enumerateKeys() {
		ArrayList<String> lKeys = new ArrayList<String>(iSlots.size());
		for (THeader lHdr : iSlots)
			lKeys.add(lHdr.iKey);
		return Collections.enumeration(lKeys);
	}

	/**
	 * Adds a record; its key must not be in the file yet.
	 */
	public synchronized void insertRecord(Record aRec) throws IOException, RecordsFileException {
		String lKey = aRec.getKey();
		checkKey(lKey);
		if (iIndex.containsKey(lKey))
			throw new RecordsFileException("Key exists: " + lKey);
		ensureIndexSpace(iSlots.size() + 1);
		THeader lHdr = new THeader();
		lHdr.iKey = lKey;
		lHdr.iCount = aRec.getDataLength();
		lHdr.iCapacity = lHdr.iCount;
		lHdr.iPointer = endOfData();
		writeData(lHdr.iPointer, aRec.getData(), lHdr.iCount);
		lHdr.iSlot = iSlots.size();
		iSlots.add(lHdr);
		iIndex.put(lKey, lHdr);
		writeSlot(lHdr);
		writeFileHeader();
	}

	/**
	 * Replaces the data of an existing record: in place when it fits, else at the end of the file.
	 */
	public synchronized void updateRecord(Record aRec) throws IOException, RecordsFileException {
		THeader lHdr = getHeader(aRec.getKey());
		int lCount = aRec.getDataLength();
		if (lCount > lHdr.iCapacity) {
			lHdr.iPointer = endOfData();
			lHdr.iCapacity = lCount;
		}
		writeData(lHdr.iPointer, aRec.getData(), lCount);
		lHdr.iCount = lCount;
		writeSlot(lHdr);
	}

	/**
	 * Reads the data of the record with aRec's key into aRec.
	 */
	public synchronized void readRecord(Record aRec) throws IOException, RecordsFileException {
		THeader lHdr = getHeader(aRec.getKey());
		aRec.setData(readData(lHdr));
	}

	/**
	 * @return a new record with the key and data of the record stored under aKey
	 */
	public synchronized Record readRecord(String aKey) throws IOException, RecordsFileException {
		THeader lHdr = getHeader(aKey);
		return new Record(aKey, readData(lHdr));
	}

	public synchronized void deleteRecord(String aKey) throws IOException, RecordsFileException {
		THeader lHdr = getHeader(aKey);
		iIndex.remove(aKey);
		THeader lLast = iSlots.remove(iSlots.size() - 1);
		if (lLast != lHdr) {
			// the last slot fills the gap
			lLast.iSlot = lHdr.iSlot;
			iSlots.set(lLast.iSlot, lLast);
			writeSlot(lLast);
		}
		if (lHdr.iPointer + lHdr.iCapacity == iFile.length() && lHdr.iPointer >= iDataStart)
			iFile.setLength(lHdr.iPointer);
		writeFileHeader();
	}

	/**
	 * Writes a compact copy of this file, with aNumIndexSlots index slots (at least the number of records).
	 * 
	 * @param aNumIndexSlots
	 *            index slots of the copy
	 * @param aReplace
	 *            true: the copy replaces this file, which is closed; false: the copy is left beside this file
	 *            (name + ".reorg") and this file stays open
	 * @return the reorganized file, opened with this file's access and of this object's class
	 */
	public synchronized RecordsFile Reorganize(int aNumIndexSlots, boolean aReplace) throws IOException, RecordsFileException {
		File lTmp = new File(iFileName + ".reorg");
		if (lTmp.exists() && !lTmp.delete())
			throw new RecordsFileException("Cannot remove " + lTmp);
		RecordsFile lCopy = new RecordsFile(lTmp.getPath(), Math.max(aNumIndexSlots, iSlots.size()));
		try {
			for (THeader lHdr : iSlots)
				lCopy.insertRecord(new Record(lHdr.iKey, readData(lHdr)));
		} finally {
			lCopy.close();
		}
		if (!aReplace)
			return reopen(lTmp.getPath());
		close();
		Files.move(lTmp.toPath(), new File(iFileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return reopen(iFileName);
	}

	/**
	 * Prints the file header and the index to aOut.
	 */
	public synchronized void Dump(PrintWriter aOut) throws IOException {
		long lLength = iFile.length();
		long lUsed = 0;
		for (THeader lHdr : iSlots)
			lUsed += lHdr.iCount;
		aOut.println("Records file:" + iFileName);
		aOut.println("  records:" + iSlots.size() + " index slots:" + iNumIndexSlots + " data start:" + iDataStart
				+ " file length:" + lLength + " unused data bytes:" + (lLength - iDataStart - lUsed));
		for (THeader lHdr : iSlots)
			aOut.println("  [" + lHdr.iSlot + "] key:" + lHdr.iKey + " pointer:" + lHdr.iPointer + " capacity:"
					+ lHdr.iCapacity + " length:" + lHdr.iCount);
		aOut.flush();
	}

	public synchronized void close() throws IOException, RecordsFileException {
		try {
			iFile.close();
		} finally {
			iSlots.clear();
			iIndex.clear();
		}
	}

	private RecordsFile reopen(String aFilename) throws IOException, RecordsFileException {
		try {
			return getClass().getConstructor(String.class, String.class).newInstance(aFilename, iAccess);
		} catch (InvocationTargetException ex) {
			Throwable t = ex.getTargetException();
			if (t instanceof IOException)
				throw (IOException) t;
			if (t instanceof RecordsFileException)
				throw (RecordsFileException) t;
			throw new RecordsFileException("Cannot open " + aFilename + ": " + t);
		} catch (ReflectiveOperationException ex) {
			throw new RecordsFileException("Cannot open " + aFilename + ": " + ex);
		}
	}

	private THeader getHeader(String aKey) throws RecordNotFoundException {
		THeader lHdr = aKey == null ? null : iIndex.get(aKey);
		if (lHdr == null)
			throw new RecordNotFoundException("Key not found: " + aKey);
		return lHdr;
	}

	private static void checkKey(String aKey) throws RecordsFileException {
		if (aKey == null)
			throw new RecordsFileException("Key is null");
		if (keyBytes(aKey).length > 2 + MAX_KEY_LENGTH)
			throw new RecordsFileException("Key too long (max " + MAX_KEY_LENGTH + " bytes): " + aKey);
	}

	private static byte[] keyBytes(String aKey) {
		ByteArrayOutputStream lBytes = new ByteArrayOutputStream(2 + aKey.length());
		try {
			new DataOutputStream(lBytes).writeUTF(aKey);
		} catch (IOException ex) {
			// too long for writeUTF
			return new byte[3 + MAX_KEY_LENGTH];
		}
		return lBytes.toByteArray();
	}

	/** the first byte after the data area, where new data goes */
	private long endOfData() throws IOException {
		return Math.max(iFile.length(), iDataStart);
	}

	private void ensureIndexSpace(int aSlots) throws IOException {
		if (aSlots <= iNumIndexSlots)
			return;
		int lNewSlots = Math.max(aSlots, Math.max(iNumIndexSlots * 2, MIN_GROWTH));
		long lNewDataStart = FILE_HEADER_LENGTH + (long) lNewSlots * SLOT_LENGTH;
		if (iFile.length() < lNewDataStart)
			iFile.setLength(lNewDataStart);
		// move the data that lies where the new slots go to the end of the file
		for (THeader lHdr : iSlots) {
			if (lHdr.iPointer < lNewDataStart) {
				byte[] lData = readData(lHdr);
				lHdr.iPointer = iFile.length();
				lHdr.iCapacity = lHdr.iCount;
				writeData(lHdr.iPointer, lData, lHdr.iCount);
				writeSlot(lHdr);
			}
		}
		iNumIndexSlots = lNewSlots;
		iDataStart = lNewDataStart;
		writeFileHeader();
	}

	private void writeFileHeader() throws IOException {
		iFile.seek(0);
		iFile.writeInt(FILE_MAGIC);
		iFile.writeInt(iSlots.size());
		iFile.writeInt(iNumIndexSlots);
		iFile.writeLong(iDataStart);
		iFile.writeInt(0);
	}

	private void writeSlot(THeader aHdr) throws IOException {
		ByteArrayOutputStream lBytes = new ByteArrayOutputStream(SLOT_LENGTH);
		DataOutputStream lOut = new DataOutputStream(lBytes);
		lOut.write(keyBytes(aHdr.iKey));
		while (lBytes.size() < 2 + MAX_KEY_LENGTH)
			lOut.write(0);
		lOut.writeLong(aHdr.iPointer);
		lOut.writeInt(aHdr.iCapacity);
		lOut.writeInt(aHdr.iCount);
		iFile.seek(FILE_HEADER_LENGTH + (long) aHdr.iSlot * SLOT_LENGTH);
		iFile.write(lBytes.toByteArray());
	}

	private THeader readSlot(int aSlot) throws IOException {
		THeader lHdr = new THeader();
		long lPos = FILE_HEADER_LENGTH + (long) aSlot * SLOT_LENGTH;
		iFile.seek(lPos);
		lHdr.iKey = iFile.readUTF();
		iFile.seek(lPos + 2 + MAX_KEY_LENGTH);
		lHdr.iPointer = iFile.readLong();
		lHdr.iCapacity = iFile.readInt();
		lHdr.iCount = iFile.readInt();
		lHdr.iSlot = aSlot;
		return lHdr;
	}

	private void writeData(long aPointer, byte[] aData, int aCount) throws IOException {
		iFile.seek(aPointer);
		if (aCount > 0)
			iFile.write(aData, 0, aCount);
	}

	private byte[] readData(THeader aHdr) throws IOException {
		byte[] lData = new byte[aHdr.iCount];
		iFile.seek(aHdr.iPointer);
		iFile.readFully(lData);
		return lData;
	}
}
