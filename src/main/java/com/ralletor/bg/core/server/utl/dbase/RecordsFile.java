package com.ralletor.bg.core.server.utl.dbase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * A file of records, each a key (String) with a block of bytes, read and written one record at a
 * time without loading the whole file. Servers keep their persistent state in it (hot folders,
 * merger database, imaging jobs); BGRecordsFile stores BG objects in the records.
 * <p>
 * Layout of the file: a header (magic, version, number of index slots, number of records, start
 * of the data area), then the index, one fixed-size slot per record (the key, and where the
 * record's data is, how much room it has and how many bytes it uses), then the data area. The
 * used slots are always the first ones. When the index is full it grows; records in the way are
 * moved to the end of the file. Room freed by deleted or moved records is reused for new data;
 * Reorganize writes the file anew without any free room.
 * <p>
 * The index is also held in memory, so lookups do not read the file.
 */
public class RecordsFile
{
  private static final int sMagic = 0x42475246; // "BGRF"
  private static final int sVersion = 1;
  /** magic, version, slots, records, data start */
  private static final int sHeaderLength = 4 + 4 + 4 + 4 + 8;
  /** the key's modified UTF-8 with its 2-byte length */
  private static final int sMaxKeyLength = 256;
  /** key, data pointer, data capacity, data length */
  private static final int sSlotLength = sMaxKeyLength + 8 + 4 + 4;
  private static final int sNumRecordsPos = 12;

  private String iFileName;
  private RandomAccessFile iFile;
  private boolean iReadOnly;
  private int iNumIndexSlots;
  private long iDataStart;
  /** key -> where the record is */
  private HashMap<String, TEntry> iIndex = new HashMap<String, TEntry>();
  /** slot number -> entry; the first iIndex.size() slots are used */
  private ArrayList<TEntry> iSlots = new ArrayList<TEntry>();

  private static final class TEntry
  {
    String iKey;
    int iSlot;
    long iPointer;
    int iCapacity;
    int iLength;
  }

  /**
   * Creates a new, empty records file; an existing file of that name is replaced.
   *
   * @param aFileName         the file
   * @param aInitialIndexSize the number of records the index has room for at first; it grows
   *                          when needed
   */
  public RecordsFile(String aFileName, int aInitialIndexSize) throws IOException, RecordsFileException
  {
    iFileName = aFileName;
    File lFile = new File(aFileName);
    if (lFile.exists() && !lFile.delete())
      throw new RecordsFileException("Cannot replace existing file " + aFileName);
    iFile = new RandomAccessFile(lFile, "rw");
    iReadOnly = false;
    Initialize(Math.max(aInitialIndexSize, 0));
  }

  /**
   * Opens an existing records file.
   *
   * @param aFileName   the file
   * @param aAccessMode "r" to read only, "rw" to read and write, "rws" or "rwd" to write
   *                    through to the device at once (see RandomAccessFile)
   */
  public RecordsFile(String aFileName, String aAccessMode) throws IOException, RecordsFileException
  {
    iFileName = aFileName;
    File lFile = new File(aFileName);
    iReadOnly = "r".equals(aAccessMode);
    if (iReadOnly && !lFile.exists())
      throw new FileNotFoundException("Records file not found: " + aFileName);
    iFile = new RandomAccessFile(lFile, aAccessMode);
    if (iFile.length() == 0 && !iReadOnly)
      Initialize(0);
    else
      ReadIndex();
  }

  private void Initialize(int aSlots) throws IOException
  {
    iFile.setLength(0);
    iNumIndexSlots = aSlots;
    iDataStart = sHeaderLength + (long) aSlots * sSlotLength;
    iIndex.clear();
    iSlots.clear();
    iFile.setLength(iDataStart);
    WriteHeader();
  }

  private void WriteHeader() throws IOException
  {
    iFile.seek(0);
    iFile.writeInt(sMagic);
    iFile.writeInt(sVersion);
    iFile.writeInt(iNumIndexSlots);
    iFile.writeInt(iIndex.size());
    iFile.writeLong(iDataStart);
  }

  private void WriteNumRecords() throws IOException
  {
    iFile.seek(sNumRecordsPos);
    iFile.writeInt(iIndex.size());
  }

  private void ReadIndex() throws IOException
  {
    if (iFile.length() < sHeaderLength)
      throw new RecordsFileException("Not a records file: " + iFileName);
    iFile.seek(0);
    if (iFile.readInt() != sMagic)
      throw new RecordsFileException("Not a records file: " + iFileName);
    int lVersion = iFile.readInt();
    if (lVersion != sVersion)
      throw new RecordsFileException("Unsupported records file version " + lVersion + ": " + iFileName);
    iNumIndexSlots = iFile.readInt();
    int lNumRecords = iFile.readInt();
    iDataStart = iFile.readLong();
    if (iNumIndexSlots < 0 || lNumRecords < 0 || lNumRecords > iNumIndexSlots
        || iDataStart != sHeaderLength + (long) iNumIndexSlots * sSlotLength || iDataStart > iFile.length())
      throw new RecordsFileException("Corrupt records file header: " + iFileName);

    byte[] lSlots = new byte[lNumRecords * sSlotLength];
    iFile.seek(sHeaderLength);
    iFile.readFully(lSlots);
    DataInputStream lIn = new DataInputStream(new ByteArrayInputStream(lSlots));
    for (int i = 0; i < lNumRecords; i++)
    {
      TEntry lEntry = new TEntry();
      byte[] lKey = new byte[sMaxKeyLength];
      lIn.readFully(lKey);
      lEntry.iKey = new DataInputStream(new ByteArrayInputStream(lKey)).readUTF();
      lEntry.iPointer = lIn.readLong();
      lEntry.iCapacity = lIn.readInt();
      lEntry.iLength = lIn.readInt();
      lEntry.iSlot = i;
      if (lEntry.iPointer < iDataStart || lEntry.iLength < 0 || lEntry.iLength > lEntry.iCapacity
          || lEntry.iPointer + lEntry.iCapacity > iFile.length() || iIndex.containsKey(lEntry.iKey))
        throw new RecordsFileException("Corrupt index entry " + i + " in " + iFileName);
      iIndex.put(lEntry.iKey, lEntry);
      iSlots.add(lEntry);
    }
  }

  private static byte[] EncodeKey(String aKey) throws IOException
  {
    if (aKey == null)
      throw new RecordsFileException("Record key is null");
    ByteArrayOutputStream lBytes = new ByteArrayOutputStream(sMaxKeyLength);
    new DataOutputStream(lBytes).writeUTF(aKey);
    if (lBytes.size() > sMaxKeyLength)
      throw new RecordsFileException("Record key is too long: " + aKey);
    byte[] lKey = new byte[sMaxKeyLength];
    System.arraycopy(lBytes.toByteArray(), 0, lKey, 0, lBytes.size());
    return lKey;
  }

  private void WriteSlot(TEntry aEntry) throws IOException
  {
    iFile.seek(sHeaderLength + (long) aEntry.iSlot * sSlotLength);
    iFile.write(EncodeKey(aEntry.iKey));
    iFile.writeLong(aEntry.iPointer);
    iFile.writeInt(aEntry.iCapacity);
    iFile.writeInt(aEntry.iLength);
  }

  private void CheckWritable() throws IOException
  {
    CheckOpen();
    if (iReadOnly)
      throw new RecordsFileException("Records file is opened read only: " + iFileName);
  }

  private void CheckOpen() throws IOException
  {
    if (iFile == null)
      throw new RecordsFileException("Records file is closed: " + iFileName);
  }

  private TEntry GetEntry(String aKey) throws RecordNotFoundException
  {
    TEntry lEntry = iIndex.get(aKey);
    if (lEntry == null)
      throw new RecordNotFoundException("Key not found: " + aKey);
    return lEntry;
  }

  /**
   * The data entries ordered by their place in the file.
   */
  private List<TEntry> ByPointer()
  {
    ArrayList<TEntry> lList = new ArrayList<TEntry>(iSlots);
    Collections.sort(lList, new Comparator<TEntry>()
    {
      public int compare(TEntry a, TEntry b)
      {
        return Long.compare(a.iPointer, b.iPointer);
      }
    });
    return lList;
  }

  /**
   * Finds room for aLength bytes: the first gap between records that is large enough, else the
   * end of the file.
   */
  private long Allocate(int aLength, TEntry aIgnore) throws IOException
  {
    long lPos = iDataStart;
    for (TEntry lEntry : ByPointer())
    {
      if (lEntry == aIgnore)
        continue;
      if (lEntry.iPointer - lPos >= aLength)
        return lPos;
      lPos = Math.max(lPos, lEntry.iPointer + lEntry.iCapacity);
    }
    return Math.max(lPos, iDataStart);
  }

  /**
   * Makes room in the index for at least one more record: the data area is moved up, and
   * records that are in the way go to the end of the file.
   */
  private void GrowIndex() throws IOException
  {
    int lNewSlots = Math.max(iNumIndexSlots * 2, iNumIndexSlots + 8);
    long lNewDataStart = sHeaderLength + (long) lNewSlots * sSlotLength;
    long lEnd = Math.max(FileEnd(), lNewDataStart);
    for (TEntry lEntry : ByPointer())
    {
      if (lEntry.iPointer >= lNewDataStart)
        continue;
      byte[] lData = ReadData(lEntry);
      lEntry.iPointer = lEnd;
      lEntry.iCapacity = lEntry.iLength;
      iFile.seek(lEnd);
      iFile.write(lData);
      lEnd += lData.length;
      WriteSlot(lEntry);
    }
    if (iFile.length() < lNewDataStart)
      iFile.setLength(lNewDataStart);
    iNumIndexSlots = lNewSlots;
    iDataStart = lNewDataStart;
    WriteHeader();
  }

  /**
   * The end of the last record's room, or of the index when there are no records.
   */
  private long FileEnd()
  {
    long lEnd = iDataStart;
    for (TEntry lEntry : iSlots)
      lEnd = Math.max(lEnd, lEntry.iPointer + lEntry.iCapacity);
    return lEnd;
  }

  private byte[] ReadData(TEntry aEntry) throws IOException
  {
    byte[] lData = new byte[aEntry.iLength];
    iFile.seek(aEntry.iPointer);
    iFile.readFully(lData);
    return lData;
  }

  /**
   * Cuts off the room after the last record, left when the last record was deleted or moved.
   */
  private void TrimEnd() throws IOException
  {
    long lEnd = FileEnd();
    if (iFile.length() > lEnd)
      iFile.setLength(lEnd);
  }

  /**
   * Adds a record.
   *
   * @throws RecordsFileException when a record with that key exists already
   */
  public synchronized void insertRecord(Record aRecord) throws IOException, RecordsFileException
  {
    CheckWritable();
    String lKey = aRecord.getKey();
    EncodeKey(lKey);
    if (iIndex.containsKey(lKey))
      throw new RecordsFileException("Key exists: " + lKey);
    if (iIndex.size() >= iNumIndexSlots)
      GrowIndex();

    int lLength = aRecord.getDataLength();
    TEntry lEntry = new TEntry();
    lEntry.iKey = lKey;
    lEntry.iSlot = iSlots.size();
    lEntry.iPointer = Allocate(lLength, null);
    lEntry.iCapacity = lLength;
    lEntry.iLength = lLength;
    if (lLength > 0)
    {
      iFile.seek(lEntry.iPointer);
      iFile.write(aRecord.getData(), 0, lLength);
    }
    WriteSlot(lEntry);
    iIndex.put(lKey, lEntry);
    iSlots.add(lEntry);
    WriteNumRecords();
  }

  /**
   * Replaces the data of an existing record.
   *
   * @throws RecordNotFoundException when there is no record with that key
   */
  public synchronized void updateRecord(Record aRecord) throws IOException, RecordsFileException
  {
    CheckWritable();
    TEntry lEntry = GetEntry(aRecord.getKey());
    int lLength = aRecord.getDataLength();
    if (lLength > lEntry.iCapacity)
    {
      // does not fit in its room: the record moves
      lEntry.iPointer = Allocate(lLength, lEntry);
      lEntry.iCapacity = lLength;
    }
    if (lLength > 0)
    {
      iFile.seek(lEntry.iPointer);
      iFile.write(aRecord.getData(), 0, lLength);
    }
    lEntry.iLength = lLength;
    WriteSlot(lEntry);
    TrimEnd();
  }

  /**
   * Fills aRecord, whose key is set, with the record's data.
   *
   * @throws RecordNotFoundException when there is no record with that key
   */
  public synchronized void readRecord(Record aRecord) throws IOException, RecordsFileException
  {
    CheckOpen();
    TEntry lEntry = GetEntry(aRecord.getKey());
    aRecord.setData(ReadData(lEntry));
  }

  /**
   * @return a new record with the data stored under aKey
   * @throws RecordNotFoundException when there is no record with that key
   */
  public synchronized Record readRecord(String aKey) throws IOException, RecordsFileException
  {
    Record lRecord = new Record();
    lRecord.setKey(aKey);
    readRecord(lRecord);
    return lRecord;
  }

  /**
   * @throws RecordNotFoundException when there is no record with that key
   */
  public synchronized void deleteRecord(String aKey) throws IOException, RecordsFileException
  {
    CheckWritable();
    TEntry lEntry = GetEntry(aKey);
    // the last used slot takes the place of the deleted one, so the used slots stay together
    TEntry lLast = iSlots.remove(iSlots.size() - 1);
    if (lLast != lEntry)
    {
      lLast.iSlot = lEntry.iSlot;
      iSlots.set(lLast.iSlot, lLast);
      WriteSlot(lLast);
    }
    iIndex.remove(aKey);
    WriteNumRecords();
    TrimEnd();
  }

  public synchronized boolean recordExists(String aKey)
  {
    return iIndex.containsKey(aKey);
  }

  public synchronized int getNumRecords()
  {
    return iIndex.size();
  }

  public synchronized int getNumIndexSlots()
  {
    return iNumIndexSlots;
  }

  public String getFileName()
  {
    return iFileName;
  }

  /**
   * @return the keys of all records, as they are at the time of the call
   */
  public synchronized Enumeration<String> enumerateKeys()
  {
    ArrayList<String> lKeys = new ArrayList<String>(iSlots.size());
    for (TEntry lEntry : iSlots)
      lKeys.add(lEntry.iKey);
    return Collections.enumeration(lKeys);
  }

  public synchronized void close() throws IOException, RecordsFileException
  {
    if (iFile == null)
      return;
    try
    {
      iFile.close();
    }
    finally
    {
      iFile = null;
      iIndex.clear();
      iSlots.clear();
    }
  }

  /**
   * Writes the file anew with room for aNumIndexSlots records (at least the number of records)
   * and the records packed one after the other.
   *
   * @param aNumIndexSlots the index size of the new file
   * @param aReplace       true: the new file replaces this one and this object goes on with it;
   *                       false: the new file is left beside this one, with ".reorg" added to
   *                       its name, and this object is not changed
   * @return the records file to use from now on: this object when aReplace is true, else the new
   *         file opened read-write
   */
  public synchronized RecordsFile Reorganize(int aNumIndexSlots, boolean aReplace) throws IOException, RecordsFileException
  {
    CheckWritable();
    String lTmpName = iFileName + ".reorg";
    RecordsFile lNew = new RecordsFile(lTmpName, Math.max(aNumIndexSlots, iIndex.size()));
    for (TEntry lEntry : iSlots)
      lNew.insertRecord(new Record(lEntry.iKey, ReadData(lEntry)));
    lNew.close();
    if (!aReplace)
      return new RecordsFile(lTmpName, "rw");

    String lMode = "rw";
    close();
    File lOld = new File(iFileName);
    File lTmp = new File(lTmpName);
    if (!lOld.delete() || !lTmp.renameTo(lOld))
      throw new RecordsFileException("Cannot replace " + iFileName + " by " + lTmpName);
    iFile = new RandomAccessFile(lOld, lMode);
    ReadIndex();
    return this;
  }

  /**
   * Prints the header and the index, one line per record, for diagnosis.
   */
  public synchronized void Dump(PrintWriter aOut) throws IOException
  {
    aOut.println("Records file: " + iFileName + (iFile == null ? " (closed)" : ""));
    if (iFile != null)
    {
      aOut.println("  file length:  " + iFile.length());
      aOut.println("  index slots:  " + iNumIndexSlots);
      aOut.println("  records:      " + iIndex.size());
      aOut.println("  data start:   " + iDataStart);
      for (TEntry lEntry : iSlots)
      {
        aOut.println("  " + lEntry.iSlot + ": key=" + lEntry.iKey + " pointer=" + lEntry.iPointer
                     + " capacity=" + lEntry.iCapacity + " length=" + lEntry.iLength);
      }
    }
    aOut.flush();
  }
}
