package com.ralletor.bg.core.server.utl.dbase;

import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * This class extends RecordsFile to add object-getting and -putting functionality.
 */
public class BGRecordsFile extends RecordsFile {

	/**
	 * iRec and the three streams are shared by all calls. Synchronizing on iRec keeps one object
	 * operation at a time per instance.
	 */
	private Record iRec;
	private DbByteArrayOutputStream iStreamer1;
	private BG_TOutputStream iStreamer2;
	private BG_TInputStream iInflater2;

	/**
	 * Constructor for BGRecordsFile.
	 * 
	 * @param aFilename
	 *            Name of the file to open or create.
	 * 
	 * @param accessType
	 *            Type of access to allow for the opened file.
	 * 
	 * @exception java.io.IOException
	 *                Thrown in many I/O error situations.
	 * 
	 * @exception com.ralletor.bg.core.server.utl.dbase.RecordsFileException
	 *                Thrown if the file cannot be read, is corrupted, etc.
	 */
	public BGRecordsFile(String aFilename, int accessType) throws IOException, RecordsFileException{
		super(aFilename, accessType);
		Initialize();
    }
	
	/**
	 * Constructor for BGRecordsFile.
	 * 
	 * @param aFilename
	 *            Name of the file to open or create.
	 * 
	 * @param accessType
	 *            Type of access to allow for the opened file.
	 * 
	 * @exception java.io.IOException
	 *                Thrown in many I/O error situations.
	 * 
	 * @exception com.ralletor.bg.core.server.utl.dbase.RecordsFileException
	 *                Thrown if the file cannot be read, is corrupted, etc.
	 */
	public BGRecordsFile(String aFilename, String accessType) throws IOException, RecordsFileException{
		super(aFilename, accessType);
		Initialize();
    }

	private void Initialize() {
		iRec = new Record();
		iStreamer1 = new DbByteArrayOutputStream(4096);
		iStreamer2 = new BG_TOutputStream(iStreamer1);
		
		// The one-byte stream only lets the reader be constructed. GetObject swaps in each
		// record's data before reading.
		iInflater2 = new BG_TInputStream(new ByteArrayInputStream(new byte[1]));
	}

	/**
	 * Returns an Object stored in a record in the records file.
	 * @param aKey Key for the record to be accessed.
	 */
	public final Object GetObject(String aKey) throws IOException, RecordsFileException{
		Object lResult=null;
		
		synchronized(iRec)
			{
			iRec.setKey(aKey);
			readRecord(iRec);

			iInflater2.SetInputStream(new ByteArrayInputStream(iRec.getData()));
			lResult = iInflater2.ReadObject();
			}
		
		return lResult;
	}

	public final void InsertObject(String aKey, Object aObj) throws IOException, RecordsFileException{
		synchronized(iRec)
			{
			iRec.setKey(aKey);
			// reset is required so the previous object's bytes do not precede the new one.
			iStreamer1.reset();
			iStreamer2.WriteObject(aObj);
			// The record points at the stream's internal array, not a copy. Only the first size()
			// bytes are valid.
			iRec.setData(iStreamer1.GetBuffer(), iStreamer1.size());
			insertRecord(iRec);
			}
	}
	
	public final void UpdateObject(String aKey, Object aObj) throws IOException, RecordsFileException{
		synchronized(iRec)
			{
			iRec.setKey(aKey);
			iStreamer1.reset();
			iStreamer2.WriteObject(aObj);
			iRec.setData(iStreamer1.GetBuffer(), iStreamer1.size());
			updateRecord(iRec);
			}
    }
	
}
