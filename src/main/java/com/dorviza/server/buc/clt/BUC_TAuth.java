/*
 * Holds one authentication record with five persisted columns (name, protocol, description, user,
 * creation date) and tracks which of them changed. Setters truncate strings to per-column limits
 * from sLengths and set a dirty bit only on a real change. GetColsToUpd turns those bits into a
 * column-to-value map, and ClearDirtyFlags resets them once the caller has written the changes.
 * BG_Pack and BG_UnPack move the record and its dirty bits through a binary stream, while ToDict
 * and TakeInChanges exchange it through a name-keyed map. Four transient OAuth values are kept in
 * memory only, outside packing and the update maps.
 */
package com.dorviza.server.buc.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.Hashtable;

public final class BUC_TAuth implements Cloneable, BG_IPackable,
		BG_IHumanReadable {

	private static final Short sVersion1 = new Short((short) 1);
	/**
	 * Bit masks for iDirtyFlags, one per column; the bit position equals the column index in
	 * BUC_IIF.sUplpAuthCols, e.g. sFUser is 1 << 3 = 8 for index 3.
	 */
	public static final int sFName = (1 << (0));
	public static final int sFProtocol = (1 << (1));
	public static final int sFDescription = (1 << (2));
	public static final int sFUser = (1 << (3));
	public static final int sFCreationDate = (1 << (4));
	/**
	 * Map keys for ToDict and TakeInChanges, taken from the column list at the same indexes as the
	 * dirty bits.
	 */
	public static final String sName = BUC_IIF.sUplpAuthCols[0];
	public static final String sProtocol = BUC_IIF.sUplpAuthCols[1];
	public static final String sDescription = BUC_IIF.sUplpAuthCols[2];
	public static final String sUser = BUC_IIF.sUplpAuthCols[3];
	public static final String sCreationDate = BUC_IIF.sUplpAuthCols[4];
	/**
	 * Maximum length per column index; -1, set for every slot by the static block, disables
	 * truncation for that column.
	 */
	private static int[] sLengths = new int[BUC_IIF.sUplpAuthCols.length];
	static {
		for (int i = 0; i < sLengths.length; i++) {
			sLengths[i] = -1;
		}
	}

	/**
	 * Replaces the limits array for all instances at once; the setters read indexes 0 to 3, so the
	 * array needs at least four entries.
	 */
	public static void SetLengths(int[] aLengths) {
		BUC_TAuth.sLengths = aLengths;
	}
	/**
	 * Bitwise OR of the sF* masks for columns changed since the last clear; it is packed and
	 * unpacked with the record.
	 */
	private int iDirtyFlags = 0;
	private String iName;
	private String iProtocol;
	private String iDescription;
	private String iUser;
	private Date iCreationDate;
	
    /**
     * Transient, so Java serialization skips these, and BG_Pack, GetColsToUpd and ToDict leave
     * them out as well.
     */
    private transient String iTokenData;
    private transient String iClientId;
    private transient String iClientSecret;
    private transient String iRedirectUri;
	/**
	 * Identity is the name alone: other columns are ignored, and a record with a null name equals
	 * nothing, not even itself.
	 */
	@Override
	public boolean equals(Object anObject) {
		boolean _rc = false;
		if (iName != null) {
			if ((anObject != null) && anObject instanceof BUC_TAuth) {
				_rc = iName.equals(((BUC_TAuth) anObject).getName());
			}
		}
		return _rc;
	}

	/**
	 * Object.clone copies field by field, so the copy shares the same Date instance and keeps the
	 * dirty flags and transient values.
	 */
	public BUC_TAuth clone() {
		BUC_TAuth _rc = null;
		try {
			_rc = (BUC_TAuth) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
		return _rc;

	}

	public String getName() {
		return iName;
	}

	public String getProtocol() {
		return iProtocol;
	}

	public String getDescription() {
		return iDescription;
	}

	public String getUser() {
		return iUser;
	}

	public Date getCreationDate() {
		return iCreationDate;
	}

    public String getTokenData() { return iTokenData; }
    public String getClientId() { return iClientId; }
    public String getClientSecret() { return iClientSecret; }
    public String getRedirectUri() { return iRedirectUri; }
    public void setTokenData(String tokenData) { iTokenData = tokenData; }
    public void setClientId(String clientId) { iClientId = clientId; }
    public void setClientSecret(String clientSecret) { iClientSecret = clientSecret; }
    public void setRedirectUri(String redirectUri) { iRedirectUri = redirectUri; }
    
	/**
	 * Truncates first and then compares with the stored value, so a value that differs only past
	 * the limit counts as unchanged, and null to null is skipped too. Example: limit 4, iName
	 * "abcd", setName("abcdef") stores nothing and leaves the sFName bit as it was.
	 */
	public void setName(String aValue) {
		String _value = Truncate(aValue, sLengths[0]);
		boolean _canskip = false;
		if (_value != null) {
			_canskip = _value.equals(iName);
		} else {
			if (iName == null) {
				_canskip = true;
			}
		}
		if (!_canskip) {
			iName = _value;
			iDirtyFlags |= sFName;
		}
	}

	/**
	 * Same skip-if-unchanged rule as setName, with the limit at index 2.
	 */
	public void setDescription(String aValue) {
		String _value = Truncate(aValue, sLengths[2]);
		boolean _canskip = false;
		if (_value != null) {
			_canskip = _value.equals(iDescription);
		} else {
			if (iDescription == null) {
				_canskip = true;
			}
		}
		if (!_canskip) {
			iDescription = _value;
			iDirtyFlags |= sFDescription;
		}
	}

	/**
	 * Same rule as setName, with the limit at index 1.
	 */
	public void setProtocol(String aValue) {
		String _value = Truncate(aValue, sLengths[1]);
		boolean _canskip = false;
		if (_value != null) {
			_canskip = _value.equals(iProtocol);
		} else {
			if (iProtocol == null) {
				_canskip = true;
			}
		}
		if (!_canskip) {
			iProtocol = _value;
			iDirtyFlags |= sFProtocol;
		}
	}

	/**
	 * Same rule as setName, with the limit at index 3.
	 */
	public void setUser(String aValue) {
		String _value = Truncate(aValue, sLengths[3]);
		boolean _canskip = false;
		if (_value != null) {
			_canskip = _value.equals(iUser);
		} else {
			if (iUser == null) {
				_canskip = true;
			}
		}
		if (!_canskip) {
			iUser = _value;
			iDirtyFlags |= sFUser;
		}
	}

	/**
	 * Dates are not truncated; Date.equals compares milliseconds, so an equal but distinct Date is
	 * skipped.
	 */
	public void setCreationDate(Date aValue) {
		boolean _canskip = false;
		if (aValue != null) {
			_canskip = aValue.equals(iCreationDate);
		} else {
			if (iCreationDate == null) {
				_canskip = true;
			}
		}
		if (!_canskip) {
			iCreationDate = aValue;
			iDirtyFlags |= sFCreationDate;
		}
	}


	public BUC_TAuth() {
		super();
	}

	private boolean IsDirty(int aFlag) {
		boolean _d = (iDirtyFlags & aFlag) != 0;
		return _d;
	}

	public void ClearDirtyFlags() {
		iDirtyFlags = 0;
	}

	/**
	 * Clears only the bits in aFlag, e.g. flags 10011 (binary) with sFName gives 10010.
	 */
	public void ClearDirtyFlag(int aFlag) {
		iDirtyFlags = iDirtyFlags & ~aFlag;
	}

	/**
	 * Builds the update set from the dirty bits without clearing them. A dirty field holding null
	 * maps to BG_TAnyNull.sInstance because Hashtable rejects null values. When nothing is dirty
	 * it returns null rather than an empty table.
	 */
	public Hashtable GetColsToUpd() {
		Hashtable _rc = new Hashtable(5);
		if (IsDirty(sFName)) {
			_rc.put(BUC_TProxy.UplpAuthColumnName((short) 0), iName != null ? iName : BG_TAnyNull.sInstance);
		}
		if (IsDirty(sFDescription)) {
			_rc.put(BUC_TProxy.UplpAuthColumnName((short) 2), iDescription != null ? iDescription : BG_TAnyNull.sInstance);
		}
		if (IsDirty(sFCreationDate)) {
			_rc.put(BUC_TProxy.UplpAuthColumnName((short) 4), iCreationDate != null ? iCreationDate : BG_TAnyNull.sInstance);
		}
		if (IsDirty(sFProtocol)) {
			_rc.put(BUC_TProxy.UplpAuthColumnName((short) 1), iProtocol != null ? iProtocol : BG_TAnyNull.sInstance);
		}
		if (IsDirty(sFUser)) {
			Object _v = iUser;
			if (_v == null) {
				_v = BG_TAnyNull.sInstance;
			}
			_rc.put(BUC_TProxy.UplpAuthColumnName((short) 3), _v);
		}
		if (_rc.size() <= 0) {
			_rc = null;
		}
		return _rc;

	}

	/**
	 * Writes the version, the dirty flags, then the five columns; BG_UnPack reads in exactly this
	 * order, so the two must change together.
	 */
	public final void BG_Pack(BG_IOutputStream aStream) throws IOException {
		aStream.WriteObject(sVersion1);
		aStream.PushBG_TInt32(iDirtyFlags);
		aStream.WriteObject(iName);
		aStream.WriteObject(iProtocol);
		aStream.WriteObject(iDescription);
		aStream.WriteObject(iUser);
		aStream.WriteObject(iCreationDate);
	}

	public final void BG_UnPack(BG_IInputStream aStream) throws IOException {
		Short aVersion = null;
		// The version is read to consume it from the stream; the fields then follow BG_Pack's
		// order.
		aVersion = (Short) aStream.ReadObject();
		iDirtyFlags = aStream.PullBG_TInt32();
		iName = (String) aStream.ReadObject();
		iProtocol = (String) aStream.ReadObject();
		iDescription = (String) aStream.ReadObject();
		iUser = (String) aStream.ReadObject();
		iCreationDate = (Date) aStream.ReadObject();
	}

	/**
	 * After a leading blank line, writes each field on an indented line, with the same labels and
	 * order as the packed form.
	 */
	public void BG_WriteTo(PrintWriter aWriter) throws IOException {
		BG_THumanReadableOutputStream writer = new BG_THumanReadableOutputStream(
				aWriter);
		String indent = writer.IndentString();
		writer.WriteRawln("");
		writer.WriteRaw(indent);
		writer.WriteRaw("[ Version ] = ");
		writer.WriteObject(sVersion1);
		writer.WriteRaw(indent);
		writer.WriteRaw("[ DirtyFlags ] = ");
		writer.WriteObject(new Integer(iDirtyFlags));
		writer.WriteRaw(indent);
		writer.WriteRaw("[ Name ] = ");
		writer.WriteObject(iName);
		writer.WriteRaw(indent);
		writer.WriteRaw("[ Protocol ] = ");
		writer.WriteObject(iProtocol);
		writer.WriteRaw(indent);
		writer.WriteRaw("[ Description ] = ");
		writer.WriteObject(iDescription);
		writer.WriteRaw(indent);
		writer.WriteRaw("[ User ] = ");
		writer.WriteObject(iUser);
		writer.WriteRaw(indent);
		writer.WriteRaw("[ CreationDate ] = ");
		writer.WriteObject(iCreationDate);
	}

	public void BG_ReadFrom(StreamTokenizer aTokenizer) throws IOException,
			BG_EHRSyntaxError {
		new BG_THumanReadableInputStream(aTokenizer);
	}
	/**
	 * Adds only non-null columns, so an absent key means null; entries already in aState for null
	 * columns are left as they are.
	 */
	public void ToDict(Hashtable<String, Object> aState) {
		if (iName != null) {
			aState.put(sName, iName);
		}
		if (iProtocol != null) {
			aState.put(sProtocol, iProtocol);
		}
		if (iDescription != null) {
			aState.put(sDescription, iDescription);
		}
		if (iUser != null) {
			aState.put(sUser, iUser);
		}
		if (iCreationDate != null) {
			aState.put(sCreationDate, iCreationDate);
		}
	}

	/**
	 * Applies present, non-null entries through the setters, so truncation and dirty tracking
	 * still apply, and a missing key never clears a column. Values must be String or Date as cast,
	 * or a ClassCastException is thrown.
	 */
	public void TakeInChanges(Hashtable<String, Object> aChanges) {
		String _s = (String) aChanges.get(sName);
		if (_s != null) {
			setName(_s);
		}
		Date _d = (Date) aChanges.get(sCreationDate);
		if (_d != null) {
			setCreationDate(_d);
		}
		_s = (String) aChanges.get(sProtocol);
		if (_s != null) {
			setProtocol(_s);
		}
		_s = (String) aChanges.get(sUser);
		if (_s != null) {
			setUser(_s);
		}
		_s = (String) aChanges.get(sDescription);
		if (_s != null) {
			setDescription(_s);
		}
	}

	/**
	 * Returns the input as is when it is null, the limit is negative, or it is shorter than the
	 * limit; otherwise it keeps the first aLength characters. Example: "abcdef" with limit 4 gives
	 * "abcd".
	 */
	private final static String Truncate(String aString, int aLength) {
		if (aString == null) {
			return aString;
		}
		if (aLength < 0) {
			return aString;
		}
		if (aString.length() < aLength) {
			return aString;
		}
		aString = aString.substring(0, aLength);
		return aString;
	}
}
