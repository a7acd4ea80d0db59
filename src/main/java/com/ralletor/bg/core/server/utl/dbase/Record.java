package com.ralletor.bg.core.server.utl.dbase;

/**
 * Instances of this class represent individual records in the {@link RecordsFile} class.
 */

public class Record {
	/**
	 * The key, the actual data, and the length of that data.
	 */
	private String iKey;
	private byte[] iData;
	private int iDataLength;

	/**
	 * Empty constructor.
	 */
	public Record() {
		iKey = null;
		// A new record starts with null data and length 0.
		setData(null);
	}

	/**
	 * Constructor.
	 * 
	 * @param aKey
	 *            The key for the data to be added to the record.
	 * 
	 * @param aBuffer
	 *            The data to be added.
	 */
	public Record(String aKey, byte[] aBuffer) {
		iKey = aKey;
		setData(aBuffer);
	}

	/**
	 * Constructor.
	 * 
	 * @param aKey
	 *            The key for the data to be added to the record.
	 * 
	 * @param aBuffer
	 *            The data to be added.
	 * 
	 * @param aLength
	 *            The length of the data to be added.
	 */
	public Record(String aKey, byte[] aBuffer, int aLength) {
		iKey = aKey;
		setData(aBuffer, aLength);
	}

	/**
	 * Returns the key for this record.
	 * 
	 * @return the key for this record.
	 */
	public String getKey() {
		return iKey;
	}

	/**
	 * Returns the data for this record.
	 * 
	 * @return the data for this record.
	 */
	public byte[] getData() {
		return iData;
	}

	/**
	 * Returns the length of the data for this record.
	 * 
	 * @return the length of the data for this record.
	 */
	public int getDataLength() {
		return iDataLength;
	}

	/**
	 * Sets the key for this record.
	 * 
	 * @param aKey
	 *            the new key for this record.
	 */
	public void setKey(String aKey) {
		iKey = aKey;
	}

	/**
	 * Sets the data for this record.
	 * 
	 * @param aData
	 *            the new data for this record.
	 */
	public void setData(byte[] aData) {
		iData = aData;
		// Null data means length 0. Otherwise the whole array counts.
		iDataLength = (iData == null) ? 0 : iData.length;
	}

	/**
	 * Sets the data for this record.
	 * 
	 * @param aData
	 *            the new data for this record.
	 * 
	 * @param aLength
	 *            the new data length for this record.
	 */
	public void setData(byte[] aData, int aLength) {
		// If aLength exceeds aData.length, the length left over from the previous data is kept.
		iData = aData;
		setDataLength(aLength);
	}

	/**
	 * Sets the data length for this record; lengths beyond the data buffer are ignored.
	 * 
	 * @param aLength
	 *            the new data length for this record.
	 */
	public void setDataLength(int aLength) {
		// With a 10-byte buffer, 12 is ignored while 4 is accepted. Negative lengths are not
		// rejected.
		if (iData == null)
			iDataLength = 0;
		else if (aLength <= iData.length)
			iDataLength = aLength;
	}
}
