package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Date;

/**
 * Describes a file or directory entry: its URL, owner, size, times and file
 * type.
 */
public final class BG_TFileInfo implements java.lang.Cloneable,
		java.io.Serializable, BG_IPackable, BG_IHumanReadable {
	private static final String sDirectoryKey = "DIR";

	private static final String sFileKey = "FILE";

	private static final String sOwnerKey = "OWNER";

	/**
	 * File info type for a directory entry.
	 */
	public static final byte sDirectory = (byte) 0x00;

	/**
	 * File info type for a file entry.
	 */
	public static final byte sFile = (byte) 0x01;

	private byte iType;

	private BG_TURL iURL;

	private BG_TUserInfo iOwner;

	private double iSize;

	private Date iAccessTime;

	private Date iModificationTime;

	private Date iCreationTime;

	private String iFileType;

	/**
	 * @return one of sDirectory or sFile values
	 */
	public byte GetType() {
		return iType;
	}

	/**
	 * @return URL  of the described file
	 */
	public BG_TURL GetURL() {
		return iURL;
	}

	/**
	 * @return owner of the described file
	 */
	public BG_TUserInfo GetOwner() {
		return iOwner;
	}

	/**
	 * @return size of the described file
	 */
	public double GetSize() {
		return iSize;
	}

	/**
	 * @return access time of the described file
	 */
	public Date GetAccessTime() {
		return iAccessTime;
	}

	/**
	 * @return time the described file has been modified
	 */
	public Date GetModificationTime() {
		return iModificationTime;
	}

	/**
	 * @return creation time of the described file
	 */
	public Date GetCreationTime() {
		return iCreationTime;
	}

	/**
	 * @return type of the file
	 */
	public String GetFileType() {
		return iFileType;
	}

	/**
	 * Sets the type of the file
	 * @param aFileType the type of the file
	 */
	public void SetFileType(String aFileType) {
		iFileType = aFileType;
	}
	
	/**
	 * @param aType
	 *            type of the described file
	 */
	public void SetType(byte aType) {
		iType = aType;
	}

	/**
	 * @param aOwner
	 *            owner of the described file
	 */
	public void SetOwner( BG_TUserInfo aOwner) {
		iOwner = aOwner;
	}

	/**
	 * @param aURL
	 *            URL of the described file
	 */
	public void SetURL( BG_TURL aURL) {
		iURL = aURL;
	}

	/**
	 * @param aSize
	 *            size of the described file
	 */
	public void SetSize(double aSize) {
		iSize = aSize;
	}

	/**
	 * @param aAccessTime
	 *            access time of the described file
	 */
	public void SetAccessTime( Date aAccessTime) {
		iAccessTime = aAccessTime;
	}

	/**
	 * @param aModificationTime
	 *            modification time of the described file
	 */
	public void SetModificationTime( Date aModificationTime) {
		iModificationTime = aModificationTime;
	}

	/**
	 * @param aCreationTime
	 *            creation time of the described file
	 */
	public void SetCreationTime( Date aCreationTime) {
		iCreationTime = aCreationTime;
	}

	public String toString() {
		return BG_THumanReadableOutputStream.AsString(this);
	}

	/**
	 * A shallow copy made by Object.clone: the copy shares the URL, owner and Date objects with
	 * this one. Returns null only if Object.clone refuses, which the Cloneable interface prevents.
	 */
	public Object clone() {
		Object theClone = null;

		try {
			theClone = super.clone();
		} catch (CloneNotSupportedException e) {
		}

		return theClone;
	}

	/**
	 * Fields are written in a fixed order that BG_UnPack reads back field by field, so any change
	 * here must be made in both methods.
	 */
	public final void BG_Pack( BG_IOutputStream aStream) throws IOException {
		aStream.PushBG_TUInt8(iType);
		aStream.WriteObject(iURL);
		aStream.WriteObject(iOwner);
		aStream.PushBG_TDouble(iSize);
		aStream.WriteObject(iAccessTime);
		aStream.WriteObject(iModificationTime);
		aStream.WriteObject(iCreationTime);
		aStream.WriteObject(iFileType);
	}

	/**
	 * Reads exactly the order BG_Pack writes: type, URL, owner, size, the access, modification and
	 * creation times, then file type.
	 */
	public final void BG_UnPack( BG_IInputStream aStream)
			throws IOException {
		iType = (byte) aStream.PullBG_TUInt8();
		iURL = (BG_TURL) aStream.ReadObject();
		iOwner = (BG_TUserInfo) aStream.ReadObject();
		iSize = aStream.PullBG_TDouble();
		iAccessTime = (Date) aStream.ReadObject();
		iModificationTime = (Date) aStream.ReadObject();
		iCreationTime = (Date) aStream.ReadObject();
		iFileType = (String) aStream.ReadObject();
	}

	public void BG_WriteTo( PrintWriter aWriter)
			throws IOException {
		BG_THumanReadableOutputStream aStream =  new BG_THumanReadableOutputStream(
				aWriter);
		String aTab = aStream.IndentString();

		aStream.WriteRawln("");
		aStream.WriteRaw(aTab);
		// Any type value other than sDirectory is written as FILE, so it reads back as sFile.
		if (GetType() == sDirectory) {
			aStream.WriteRaw(sDirectoryKey + " ");
		} else {
			aStream.WriteRaw(sFileKey + " ");
		}
		aStream.WriteObject(iURL);
		if (iOwner != null) {
			aStream.WriteRaw(aTab + sOwnerKey + " ");
			aStream.WriteObject(iOwner);
		}
		// The size, times and file type are written only when an access time is set. Without one
		// they are dropped from the text, and BG_ReadFrom leaves those fields as they were.
		if (iAccessTime != null) {
			aStream.WriteRaw(aTab + "{");
			aStream.WriteObject(new Double(iSize));
			aStream.WriteRaw(aTab);
			aStream.WriteObject(iAccessTime);
			aStream.WriteRaw(aTab);
			aStream.WriteObject(iModificationTime);
			aStream.WriteRaw(aTab);
			aStream.WriteObject(iCreationTime);
			aStream.WriteRaw(aTab);
			aStream.WriteObject(iFileType);
			aStream.WriteRaw(aTab);
			aStream.WriteRawln("}");
		}
	}

	/**
	 * Parses the text BG_WriteTo produces: a DIR or FILE keyword, the URL, then any number of
	 * OWNER entries and brace blocks in any order, up to the enclosing closing brace. End of input
	 * before that brace is a syntax error.
	 */
	public void BG_ReadFrom( StreamTokenizer theR)
			throws java.io.IOException, BG_EHRSyntaxError {
		boolean haveMoreElems = true;
		BG_THumanReadableInputStream aStream = new BG_THumanReadableInputStream(
				theR);

		switch (theR.nextToken()) {
		case StreamTokenizer.TT_WORD:
			if (theR.sval.compareTo(sDirectoryKey) == 0) {
				iType = BG_TFileInfo.sDirectory;
			} else if (theR.sval.compareTo(sFileKey) == 0) {
				iType = BG_TFileInfo.sFile;
			} else {
				throw new BG_EHRSyntaxError("ParseBG_TFileInfo:"
						+ "UnExpected keyword <" + theR.sval + "> at line "
						+ theR.lineno());
			}
			iURL = (BG_TURL) aStream.ReadObject();

			while (haveMoreElems) {
				switch (theR.nextToken()) {
				case StreamTokenizer.TT_WORD:
					if (theR.sval.compareTo(sOwnerKey) == 0) {
						// If OWNER appears more than once, the last one read is kept.
						iOwner = (BG_TUserInfo) aStream.ReadObject();
					} else {
						throw new BG_EHRSyntaxError("ParseBG_TFileInfo:"
								+ "UnExpected keyword <" + theR.sval
								+ "> at line " + theR.lineno());
					}
					break;
				case '{':
					// The block must hold size, three dates and file type in the order BG_WriteTo
					// writes them, followed by a closing brace.
					iSize = ((Double) aStream.ReadObject()).doubleValue();
					iAccessTime = (Date) aStream.ReadObject();
					iModificationTime = (Date) aStream.ReadObject();
					iCreationTime = (Date) aStream.ReadObject();
					iFileType =(String) aStream.ReadObject();

					if (theR.nextToken() != '}')
						throw new BG_EHRSyntaxError("ParseBG_TFileInfo:"
								+ "UnExpected character <" + theR.ttype
								+ "> at line " + theR.lineno());
					break;
				case '}':
					// End of the enclosing block: leave it for the caller
					theR.pushBack();
					haveMoreElems = false;
					break;
				default:
					throw new BG_EHRSyntaxError("ParseBG_TFileInfo:"
							+ "UnExpected character <" + theR.ttype
							+ "> at line " + theR.lineno());
				}
			}
			break;
		default:
			throw new BG_EHRSyntaxError("ParseBG_TFileInfo:"
					+ "UnExpected character <" + theR.ttype + "> at line "
					+ theR.lineno());
		}
	}
}
