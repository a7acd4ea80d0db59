/*
 * Holds one MQ_Images row as a mutable value object and moves it between several forms:
 * column-keyed Hashtables (TakeInChanges reads one, ToDict fills one), a versioned binary stream
 * (BG_Pack and BG_UnPack), a labelled text dump (BG_WriteTo) and a scroll-table cache read by
 * column index (GetDataInColumn). Each column is tied to one index into PL_IIF.sMQImgsCols, and
 * the same index picks its length limit in the shared static sLengths array. Setters truncate
 * strings to that limit, store a value only when it differs from the current one, and then set one
 * bit in one of two dirty-flag words, which callers read back and clear through the ClearDirtyFlag
 * methods. Grouping-key lookups by column name or by number feed getPartition and fillAsPartition,
 * which build a "/"-joined partition string or a partition dictionary from the queue name and the
 * grouping values.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

public final class MQ_TQEntryWrapper implements Cloneable, BG_IPackable, BG_IHumanReadable, BG_ICacheData {

	/**
	 * Contains the max allowed length per column of the MQ_Images table
	 * (-1 means no limit). The String arguments of the setXXX()-functions
	 * will be truncated to the length specified in this array
	 */

	private static int sLengths[] = new int[PL_IIF.sMQImgsCols.length];

	static {
		// Every column starts with no limit (-1), so Truncate leaves strings unchanged until
		// SetLengths installs real limits.
		for (int i = 0; i < sLengths.length; i++) {
			sLengths[i] = -1;

		}
	}

	/**
	 * To define the lengths in MQ_TQEntry
	 */

	public static void SetLengths(int i_lengths[]) {
		// The array is stored as given, not copied, so later writes by the caller change the
		// limits seen by every instance; it must have an entry at each index the setters read, the
		// highest being 40.
		sLengths = i_lengths;
	}

	// Most columns get a corresponding flag for it's value
	public static final int sFId = 1 << 0;
	/**
	 * First flag set, bits 0 to 29, ORed into iDirtyFlags1 by the setters and cleared with
	 * ClearDirtyFlag; the bit number matches the column index (sFJobId is bit 1, column 1).
	 */
	public final static int sFJobId = 1 << 1;
	public final static int sFCreator = 1 << 2;
	public final static int sFOnHold = 1 << 3;
	public final static int sFForceOut = 1 << 4;
	public final static int sFOrderId = 1 << 5;
	public final static int sFJobDesc = 1 << 6;
	public final static int sFCustomerId = 1 << 7;
	public final static int sFCustomerName = 1 << 8;
	public final static int sFMQName = 1 << 9;
	public final static int sFInk = 1 << 10;
	public final static int sFFolder = 1 << 11;
	public final static int sFFile = 1 << 12;
	public final static int sFState = 1 << 13;
	public final static int sFIdOnPlate = 1 << 14;
	public final static int sFGroupingKey1 = 1 << 15;
	public final static int sFGroupingKey2 = 1 << 16;
	public final static int sFGroupingKey3 = 1 << 17;
	public final static int sFGroupingKey4 = 1 << 18;
	public final static int sFGroupingKey5 = 1 << 19;
	public final static int sFSubmitDate = 1 << 20;
	public final static int sFDueDate = 1 << 21;
	public final static int sFDueDateAlarm = 1 << 22;
	public final static int sFResolution = 1 << 23;
	public final static int sFImgTechn = 1 << 24;
	public final static int sFCutWF = 1 << 25;
	public final static int sFRotation = 1 << 26;
	public final static int sFHD = 1 << 27;
	public final static int sFSizeV = 1 << 28;
	public final static int sFSizeH = 1 << 29;

	/**
	 * Second flag set for iDirtyFlags2; its bit values overlap the first set (sFRejected and sFId
	 * are both 1), so a flag only has meaning together with the word it is used on, and
	 * ClearDirtyFlag2 must be used to clear these.
	 */
	public final static int sFRejected = 1 << 0;
	public final static int sFRejReasonKey = 1 << 1;
	public final static int sFRejReasonArgs = 1 << 2;
	public final static int sFLblOnPlate = 1 << 3;
	public final static int sFLblPosition = 1 << 4;
	public final static int sFDevice = 1 << 5;
	public final static int sFGroupId = 1 << 6;
	public final static int sFRotId = 1 << 7;
	public final static int sFOptions = 1 << 8;
	public final static int sFCrystal = 1 << 9;
	public final static int sFLblTxtAlignment = 1 << 10;
	public final static int sFLblPlateIdEnabled = 1 << 11;

	/**
	 * Queue name that isTestStrip compares iMQName against.
	 */
	public final static String sMQTestStrips = "TestStrips";

	/**
	 * The only field used by equals, hashCode and GetUniqueID; setId writes it without truncation
	 * or a dirty bit.
	 */
	private String iId;

	private String iJobId;

	/**
	 * Null means the size was never set; getSizeV and getSizeH then report 0, and ToDict leaves
	 * the column out.
	 */
	private Double iSizeV;

	private Double iSizeH;

	// Identifies the user that created this entry
	private String iCreator;

	// This order was put on hold
	private String iOnHold;

	// Plates belonging to this order are forced to go out right away
	private String iForceOut;

	// Identifies the originating orderId
	private String iOrderId;

	// Job description
	private String iJobDesc;

	// Identifies the customer this order is for.
	private String iCustomerId;

	private String iCustomerName;

	// Method queue where this order must be put into
	private String iMQName;

	// Ink when this order must be put onto plate using this ink
	private String iInk;

	// Point to location of images
	private BG_TURL iFolder;

	// filename of images
	private String iFile;

	// State of this MQ_Image entry
	private String iState;

	// Id label
	private String iIdOnPlate;

	private String iLblOnPlate;

	private String iLblPosition;

	private String iGroupingKey1;

	private String iGroupingKey2;

	private String iGroupingKey3;

	private String iGroupingKey4;

	private String iGroupingKey5;

	private Date iSubmitDate;
	private Date iDueDate;
	private Date iDueDateAlarm;

	private Integer iResolution;
	private String iImgTechn;
	private String iCutWF;

	private String iRotation;

	/**
	 * Bit masks of the columns changed since the last clear; only the setters raise bits, while
	 * BG_UnPack and ClearDirtyFlags overwrite the whole word.
	 */
	private int iDirtyFlags1 = 0;
	private int iDirtyFlags2 = 0;

	/**
	 * Cached product of the two sizes for getSurface; null means it must be recomputed.
	 */
	private Double iSurface;

	/**
	 * These flag columns hold "Y" or "N" as strings; null means never set, and every is/has
	 * accessor treats null the same as "N".
	 */
	private String iHD;
	private String iCrystal;
	private String iRejected;
	private String iRejReasonKey;
	private String iRejReasonArgs;

	private String iDevice;

	/**
	 * When null, getGroupId and getRotId return iId instead, so an entry without its own group or
	 * rotation id forms a group of one.
	 */
	private String iGroupId;
	private String iRotId;
	private String iOptions;
	private String iLblTxtAlignment;
	private String iLblPlateIdEnabled;

	@Override
	public boolean equals(Object obj) {
		// Equality depends only on iId, so two entries with different contents but the same id are
		// equal, and two entries whose ids are both null are equal as well.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MQ_TQEntryWrapper))
			return false;
		return Objects.equals(iId, ((MQ_TQEntryWrapper) obj).getId());
	}

	@Override
	public int hashCode() {
		// Hashes iId alone to stay consistent with equals; changing the id of an entry held in a
		// hashed collection makes it unreachable there.
		final int prime = 31;
		int result = 1;
		result = prime * result + Objects.hashCode(iId);
		return result;
	}

	/**
	 * Object.clone gives a shallow copy: dirty flags and cached surface are copied, while the Date
	 * and BG_TURL objects are shared with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Just copy us
		return super.clone();
	}

	public String getId() {
		return iId;
	}

	public String getGroupId() {
		// Falls back to iId when no group id is set.
		return iGroupId != null ? iGroupId : iId;
	}

	public String getRotId() {
		return iRotId != null ? iRotId : iId;
	}

	public String getJobId() {
		return iJobId;
	}

	public String getOrderId() {
		return iOrderId;
	}

	public String getJobDesc() {
		return iJobDesc;
	}

	public String getCustomerId() {
		return iCustomerId;
	}

	public String getCustomerName() {
		return iCustomerName;
	}

	public String getMQName() {
		return iMQName;
	}

	public String getInk() {
		return iInk;
	}

	public String getCreator() {
		return iCreator;
	}

	public String getState() {
		return iState;
	}

	public String getIdOnPlate() {
		return iIdOnPlate;
	}

	public String getLblOnPlate() {
		return iLblOnPlate;
	}

	public String getLblPosition() {
		return iLblPosition;
	}

	public String getGroupingKey1() {
		return iGroupingKey1;
	}

	public String getGroupingKey2() {
		return iGroupingKey2;
	}

	public String getGroupingKey3() {
		return iGroupingKey3;
	}

	public String getGroupingKey4() {
		return iGroupingKey4;
	}

	public String getGroupingKey5() {
		return iGroupingKey5;
	}

	public String getFileName() {
		return iFile;
	}

	public BG_TURL getFolder() {
		return iFolder;
	}

	public BG_TURL getFile() throws Exception {
		// With a file name the URL is built from folder plus file; without one the folder itself
		// is returned, which may be null. Any exception from the BG_TURL constructor reaches the
		// caller.
		return iFile != null ? new BG_TURL(iFolder, iFile) : iFolder;
	}

	public Date getSubmitDate() {
		return iSubmitDate;
	}

	public Date getDueDate() {
		return iDueDate;
	}

	public Date getDueDateAlarm() {
		return iDueDateAlarm;
	}

	public int getResolution() {
		// An unset resolution is reported as -1 here and as "-1" by getResolutionS, so grouping
		// sees "-1" rather than null.
		return iResolution != null ? iResolution : -1;
	}

	private String getResolutionS() {
		return iResolution != null ? iResolution.toString() : "-1";

	}

	public double getSizeV() {
		// Unboxes the stored size and returns 0 when it is unset; the size setters compare against
		// this value.
		return iSizeV != null ? iSizeV : 0;
	}

	public double getSizeH() {
		return iSizeH != null ? iSizeH : 0;
	}

	public String getImgTechn() {
		return iImgTechn;
	}

	public String getCutWF() {
		return iCutWF;
	}

	public String getRotation() {
		return iRotation;
	}

	public String getHD() {
		return iHD;
	}

	public String getCrystal() {
		return iCrystal;
	}

	public String getRejReasonKey() {
		return iRejReasonKey;
	}

	public String getRejReasonArgs() {
		return iRejReasonArgs;
	}

	public String getDevice() {
		return iDevice;
	}

	public String getOptions() {
		return iOptions;
	}

	public String getLblTxtAlignment() {
		return iLblTxtAlignment;
	}

	public String getLblPlateIdEnabled() {
		return iLblPlateIdEnabled;
	}

	public boolean isOnHold() {
		// Only the exact string "Y" counts as true; "N", any other text and null are all false.
		return "Y".equals(iOnHold);
	}

	public boolean isForceOut() {
		return "Y".equals(iForceOut);
	}

	public boolean isRejected() {
		return "Y".equals(iRejected);
	}

	public boolean isLblPlateIdEnabled() {
		return "Y".equals(iLblPlateIdEnabled);
	}

	public boolean hasHD() {
		return "Y".equals(iHD);
	}

	public boolean hasCrystal() {
		return "Y".equals(iCrystal);
	}

	public boolean isTestStrip() {
		// Compared as sMQTestStrips.equals(iMQName), so a null queue name gives false without an
		// exception.
		return MQ_TQEntryWrapper.sMQTestStrips.equals(iMQName);
	}

	// If the user has set the order to be done on time,
	// then the first character of the iOptions field is 1
	public boolean isFollowJobDue() {
		// A null or empty options string counts as not following the job due date.
		return iOptions != null && iOptions.length() >= 1 ? '1' == iOptions.charAt(0) : false;
	}

	/**
	 * Held in memory only: it is not packed, not written to the dictionary, not in the text dump,
	 * and it sets no dirty bit.
	 */
	private boolean iHasStaggeredCut = false;

	public boolean hasStaggeredCut() {
		return iHasStaggeredCut;
	}

	public void setHasStaggeredCut(boolean i_v) {

		iHasStaggeredCut = i_v;

	}

	public String getRejReason() {
		// Returns null when no reject reason key is set; otherwise the key is translated, with its
		// arguments when iRejReasonArgs is present.
		String r = null;

		if (iRejReasonKey != null) {
			if ("mergequeues.rejreason.MULTIPLE_REASONS".equals(iRejReasonKey)) {
				// Multiple reasons - the args is a vector containing multiple
				// reasons. Every rej-reason "arg" is a key-string with it's
				// params;
				// the params can contain the String "\n" which splits
				// the multiple reasons.
				r = Loc.translate(iRejReasonKey);
				// For the multiple-reasons key the parsed argument vector is a flat run of groups,
				// each a key followed by its parameters and ended by a "\n" element; a failed
				// parse gives null here and only the translated header is returned.
				Vector<String> argsVector = getRejReasonArgsVec();
				if (argsVector != null) {
					Vector<String> terms = new Vector<String>();
					for (int i = 0; i < argsVector.size(); i++) {
						// Each separator closes a group: for ["k1","a","\n","k2","\n"] the result
						// is the translated header, then " " plus translateV("k1",["a"]), then " "
						// plus translateV("k2",[]). Terms after the last separator are not added,
						// and an empty group is skipped.
						if ("\n".equals(argsVector.get(i))) {
							if (terms.size() > 0) {
								String key = terms.get(0);
								terms.remove(0);
								String reason = Loc.translateV(key, terms);
								r = r + " " + reason;
							}
							terms.clear();
						} else {
							terms.add(argsVector.get(i));
						}
					}
				}
			} else {
				// A single reason: the argument string, when present, is parsed into a vector and
				// passed to translateV as the key's parameters.
				r = iRejReasonArgs == null ? Loc.translate(iRejReasonKey)
						: Loc.translateV(iRejReasonKey, getRejReasonArgsVec());
			}
		}
		return r;
	}

	private Vector<String> getRejReasonArgsVec() {
		// Parses the stored argument string with the human-readable input stream and expects a
		// Vector of Strings; any error is printed and null is returned, so callers must handle
		// null.
		Vector<String> r = null;
		if (iRejReasonArgs == null) {
			return r;
		}
		try {
			BG_THumanReadableInputStream istr = new BG_THumanReadableInputStream(new StringReader(iRejReasonArgs));
			r = (Vector<String>) istr.ReadObject();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return r;
	}

	public String getGroupingKey(String i_column) {

		String rv = null;
		// Maps a column name to its grouping value; only the resolution, image technique, cut
		// workflow, customer id and the five grouping-key columns are recognised, and every other
		// name, null included, gives null.
		if (PL_IIF.sMQImgsCols[23].equals(i_column)) {
			rv = getResolutionS();
		} else if (PL_IIF.sMQImgsCols[24].equals(i_column)) {
			rv = getImgTechn();
		} else if (PL_IIF.sMQImgsCols[25].equals(i_column)) {
			rv = getCutWF();
		} else if (PL_IIF.sMQImgsCols[7].equals(i_column)) {
			rv = getCustomerId();
		} else if (PL_IIF.sMQImgsCols[15].equals(i_column)) {
			rv = getGroupingKey1();
		} else if (PL_IIF.sMQImgsCols[16].equals(i_column)) {
			rv = getGroupingKey2();
		} else if (PL_IIF.sMQImgsCols[17].equals(i_column)) {
			rv = getGroupingKey3();
		} else if (PL_IIF.sMQImgsCols[18].equals(i_column)) {
			rv = getGroupingKey4();
		} else if (PL_IIF.sMQImgsCols[19].equals(i_column)) {
			rv = getGroupingKey5();
		}
		return rv;
	}

	String getGroupingKey(int i_sortedIdx) {

		String rv = null;
		// Numbers 1 to 5 pick the five grouping keys directly; the second chain covers 99 to 102,
		// and since the ranges do not overlap at most one branch assigns. Any other number gives
		// null.
		if (i_sortedIdx == 1) {
			rv = iGroupingKey1;
		} else if (i_sortedIdx == 2) {
			rv = iGroupingKey2;
		} else if (i_sortedIdx == 3) {
			rv = iGroupingKey3;
		} else if (i_sortedIdx == 4) {
			rv = iGroupingKey4;
		} else if (i_sortedIdx == 5) {
			rv = iGroupingKey5;
		}
		// Number 100 returns the resolution as text, so an unset resolution reads as "-1".
		if (i_sortedIdx == 99) {
			rv = getCustomerId();
		} else if (i_sortedIdx == 100) {
			rv = getResolutionS();
		} else if (i_sortedIdx == 101) {
			rv = iImgTechn;
		} else if (i_sortedIdx == 102) {
			rv = iCutWF;
		}
		return rv;
	}

	public void setGroupingKey(String i_column, String i_data) {

		// The write side of getGroupingKey(String) for the same column names; resolution goes
		// through setResolutionS, which parses the text, and unknown names are ignored.
		if (PL_IIF.sMQImgsCols[23].equals(i_column)) {
			setResolutionS(i_data);
		} else if (PL_IIF.sMQImgsCols[24].equals(i_column)) {
			setImgTechn(i_data);
		} else if (PL_IIF.sMQImgsCols[25].equals(i_column)) {
			setCutWF(i_data);
		} else if (PL_IIF.sMQImgsCols[7].equals(i_column)) {
			setCustomerId(i_data);
		} else if (PL_IIF.sMQImgsCols[15].equals(i_column)) {
			setGroupingKey1(i_data);
		} else if (PL_IIF.sMQImgsCols[16].equals(i_column)) {
			setGroupingKey2(i_data);
		} else if (PL_IIF.sMQImgsCols[17].equals(i_column)) {
			setGroupingKey3(i_data);
		} else if (PL_IIF.sMQImgsCols[18].equals(i_column)) {
			setGroupingKey4(i_data);
		} else if (PL_IIF.sMQImgsCols[19].equals(i_column)) {
			setGroupingKey5(i_data);
		}

	}

	public String getPartition(List<String> i_groupingKeysColumns) {
		// MQ name followed by the grouping key values, separated by "/"
		StringBuffer rv = new StringBuffer(100);

		String slash = "/";
		// A null queue name or grouping value is appended as the text "null"; for a queue "Q" and
		// grouping values "A" and null the result is "Q/A/null", so the partition string keeps one
		// slot per grouping column.
		rv.append(iMQName);

		for (int i_index = 0; i_index < PL_IIF.sGroupingKeys2.length; i_index++) {
			rv.append(slash);
			rv.append(getGroupingKey(PL_IIF.sGroupingKeys2[i_index]));
		}
		// add custom col
		if (i_groupingKeysColumns != null && i_groupingKeysColumns.size() > 0) {

			// Custom columns follow the standard ones in list order; a name not recognised by
			// getGroupingKey adds a "/null" slot.
			for (String name : i_groupingKeysColumns) {
				rv.append(slash);
				rv.append(getGroupingKey(name));
			}
		}
		return rv.toString();
	}

	public void fillAsPartition(Hashtable<String, Object> i_dict, List<String> i_groupingKeysColumns) {
		// puts the non-null grouping key values into the dictionary
		for (int i_index = 0; i_index < PL_IIF.sGroupingKeys2.length; i_index++) {
			// Unlike getPartition, null values are left out, so any entry the dictionary already
			// has under that column name stays in place.
			String key = getGroupingKey(PL_IIF.sGroupingKeys2[i_index]);
			if (key != null) {
				i_dict.put(PL_IIF.sGroupingKeys2[i_index], key);
			}
		}
		// add custom col
		if (i_groupingKeysColumns != null && i_groupingKeysColumns.size() > 0) {
			for (String name : i_groupingKeysColumns) {
				String key = getGroupingKey(name);
				if (key != null) {
					i_dict.put(name, key);
				}
			}
		}

	}

	public void setId(String iId) {
		// used as a unique key: not truncated and not marked dirty
		this.iId = iId;
	}

	public void setJobId(String aVal) {
		// Every string setter follows this pattern: truncate to the column's limit, compare with
		// the stored value, and on change store the value and raise the column's dirty bit.
		aVal = Truncate(aVal, sLengths[1]);

		// b is true when nothing changes, null to null included; because the truncated value is
		// compared, a longer input whose first characters equal the stored value leaves the field
		// and its flag alone.
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iJobId);
		else if (iJobId == null)
			b = true;

		if (!b) {
			iJobId = aVal;
			iDirtyFlags1 |= sFJobId;
		}
	}

	public void setOrderId(String aVal) {
		aVal = Truncate(aVal, sLengths[5]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iOrderId);
		else if (iOrderId == null)
			b = true;

		if (!b) {
			iOrderId = aVal;
			iDirtyFlags1 |= sFOrderId;
		}
	}

	public void setJobDesc(String aVal) {
		aVal = Truncate(aVal, sLengths[6]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iJobDesc);
		else if (iJobDesc == null)
			b = true;

		if (!b) {
			iJobDesc = aVal;
			iDirtyFlags1 |= sFJobDesc;
		}
	}

	public void setCustomerId(String aVal) {
		aVal = Truncate(aVal, sLengths[7]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iCustomerId);
		else if (iCustomerId == null)
			b = true;

		if (!b) {
			iCustomerId = aVal;
			iDirtyFlags1 |= sFCustomerId;
		}
	}

	public void setCustomerName(String aVal) {
		aVal = Truncate(aVal, sLengths[8]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iCustomerName);
		else if (iCustomerName == null)
			b = true;

		if (!b) {
			iCustomerName = aVal;
			iDirtyFlags1 |= sFCustomerName;
		}
	}

	public void setSubmitDate(Date aVal) {
		// Date setters do not truncate; Date.equals compares the millisecond value, so an equal
		// date in a new object is not stored and raises no flag.
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iSubmitDate);
		else if (iSubmitDate == null)
			b = true;

		if (!b) {
			iSubmitDate = aVal;
			iDirtyFlags1 |= sFSubmitDate;
		}
	}

	public void setDueDate(Date aVal) {
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iDueDate);
		else if (iDueDate == null)
			b = true;

		if (!b) {
			iDueDate = aVal;
			iDirtyFlags1 |= sFDueDate;
		}
	}

	public void setDueDateAlarm(Date aVal) {
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iDueDateAlarm);
		else if (iDueDateAlarm == null)
			b = true;

		if (!b) {
			iDueDateAlarm = aVal;
			iDirtyFlags1 |= sFDueDateAlarm;
		}
	}

	public void setFolder(BG_TURL aVal) {
		// The truncated text is used only for the comparison, and a current folder of null
		// compares as ""; the BG_TURL is stored as given. aVal itself must not be null, since
		// toString2 is called on it.
		String s = Truncate(aVal.toString2(), sLengths[11]);
		boolean b = false;
		if (s != null)
			b = s.equals(iFolder != null ? iFolder.toString2() : "");
		else if (iFolder == null)
			b = true;
		if (!b) {
			iFolder = aVal;
			iDirtyFlags1 |= sFFolder;
		}
	}

	public void setFile(String aVal) {
		aVal = Truncate(aVal, sLengths[12]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iFile);
		else if (iFile == null)
			b = true;

		if (!b) {
			iFile = aVal;
			iDirtyFlags1 |= sFFile;
		}
	}

	public void setMQName(String aVal) {
		aVal = Truncate(aVal, sLengths[9]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iMQName);
		else if (iMQName == null)
			b = true;

		if (!b) {
			iMQName = aVal;
			iDirtyFlags1 |= sFMQName;
		}
	}

	public void setInk(String aVal) {
		aVal = Truncate(aVal, sLengths[10]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iInk);
		else if (iInk == null)
			b = true;

		if (!b) {
			iInk = aVal;
			iDirtyFlags1 |= sFInk;
		}
	}

	public void setSizeV(double aVal) {
		// Sizes equal within 0.000001 count as unchanged; because an unset size reads as 0,
		// setting 0 on an unset size leaves it null. A real change also drops the cached surface.
		boolean b = Math.abs(getSizeV() - aVal) <= 0.000001;
		if (!b) {
			iSizeV = aVal;
			iSurface = null;
			iDirtyFlags1 |= sFSizeV;
		}
	}

	public void setSizeH(double aVal) {
		boolean b = Math.abs(getSizeH() - aVal) <= 0.000001;
		if (!b) {
			iSizeH = aVal;
			iSurface = null;
			iDirtyFlags1 |= sFSizeH;
		}
	}

	public double getSurface(String i_surfaceUnit) {

		int f = 0;
		// The divisors treat the size product as square millimetres: sizes 1000 and 500 give
		// 500000, which is 5000 in "cm2" and 0.5 in "m2". Any other unit, null included, leaves f
		// at 0.
		if ("m2".equals(i_surfaceUnit)) {
			f = 1000 * 1000;
		} else if ("cm2".equals(i_surfaceUnit)) {
			f = 100;
		} else if ("mm2".equals(i_surfaceUnit)) {
			f = 1;
		}

		if (iSurface == null) {
			try {
				// The product is computed once and cached in iSurface. The size setters and
				// BG_UnPack clear this cache.
				iSurface = (Double)(getSizeH() * getSizeV());
			} catch (Throwable t) {
			}
		}

		// Returns 0 for an unknown unit rather than dividing by zero; unset sizes also give 0,
		// since they read as 0.
		return iSurface != null && f != 0 ? iSurface / f : 0;
	}

	public void setCreator(String aVal) {
		aVal = Truncate(aVal, sLengths[2]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iCreator);
		else if (iCreator == null)
			b = true;

		if (!b) {
			iCreator = aVal;
			iDirtyFlags1 |= sFCreator;
		}
	}

	public void setState(String aVal) {
		aVal = Truncate(aVal, sLengths[13]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iState);
		else if (iState == null)
			b = true;

		if (!b) {
			iState = aVal;
			iDirtyFlags1 |= sFState;
		}
	}

	public void setOnHold(boolean aVal) {
		// b is true only when the value changes: current "Y" with false, or a current value other
		// than "Y" with true; a null field set to false therefore stays null and raises no flag.
		boolean b = "Y".equals(iOnHold) ? !aVal : aVal;
		if (b) {
			iOnHold = aVal ? "Y" : "N";
			iDirtyFlags1 |= sFOnHold;
		}
	}

	public void setForceOut(boolean aVal) {
		boolean b = "Y".equals(iForceOut) ? !aVal : aVal;
		if (b) {
			iForceOut = aVal ? "Y" : "N";
			iDirtyFlags1 |= sFForceOut;
		}
	}

	public void setHD(boolean aVal) {
		boolean b = "Y".equals(iHD) ? !aVal : aVal;
		if (b) {
			iHD = aVal ? "Y" : "N";
			iDirtyFlags1 |= sFHD;
		}
	}

	public void setCrystal(boolean aVal) {
		boolean b = "Y".equals(iCrystal) ? !aVal : aVal;
		if (b) {
			iCrystal = aVal ? "Y" : "N";
			// Crystal's bit belongs to the second flag set, so it goes into iDirtyFlags2 even
			// though HD above uses iDirtyFlags1.
			iDirtyFlags2 |= sFCrystal;
		}
	}

	public void setIdOnPlate(String aVal) {
		aVal = Truncate(aVal, sLengths[14]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iIdOnPlate);
		else if (iIdOnPlate == null)
			b = true;

		if (!b) {
			iIdOnPlate = aVal;
			iDirtyFlags1 |= sFIdOnPlate;
		}
	}

	public void setLblOnPlate(String aVal) {
		// Label, device, group, rotation id, options and rejection columns read limits at indexes
		// 29 to 40 and mark changes in iDirtyFlags2.
		aVal = Truncate(aVal, sLengths[33]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iLblOnPlate);
		else if (iLblOnPlate == null)
			b = true;

		if (!b) {
			iLblOnPlate = aVal;
			iDirtyFlags2 |= MQ_TQEntryWrapper.sFLblOnPlate;
		}
	}

	public void setLblPosition(String aVal) {
		aVal = Truncate(aVal, sLengths[34]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iLblPosition);
		else if (iLblPosition == null)
			b = true;

		if (!b) {
			iLblPosition = aVal;
			iDirtyFlags2 |= MQ_TQEntryWrapper.sFLblPosition;
		}
	}

	public void setLblTxtAlignment(String aVal) {
		aVal = Truncate(aVal, sLengths[40]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iLblTxtAlignment);
		else if (iLblTxtAlignment == null)
			b = true;

		if (!b) {
			iLblTxtAlignment = aVal;
			iDirtyFlags2 |= MQ_TQEntryWrapper.sFLblTxtAlignment;
		}
	}

	public void setLblPlateIdEnabled(boolean aVal) {
		boolean b = "Y".equals(iLblPlateIdEnabled) ? !aVal : aVal;
		if (b) {
			iLblPlateIdEnabled = aVal ? "Y" : "N";
			iDirtyFlags2 |= MQ_TQEntryWrapper.sFLblPlateIdEnabled;
		}
	}

	public void setResolution(int aVal) {
		// Compared against getResolution, so setting -1 on an unset resolution is not a change and
		// it stays null.
		boolean b = aVal == getResolution();
		if (!b) {
			iResolution = aVal;
			iDirtyFlags1 |= sFResolution;
		}
	}

	private void setResolutionS(String i_data) {
		try {
			// Text that is not an integer, null included, makes Integer.valueOf throw; the
			// resolution is then set to null directly, bypassing the change check and the dirty
			// bit, and getResolution reports -1.
			this.setResolution(Integer.valueOf(i_data));
		} catch (Throwable t) {
			iResolution = null;
		}

	}

	public void setImgTechn(String aVal) {
		aVal = Truncate(aVal, sLengths[24]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iImgTechn);
		else if (iImgTechn == null)
			b = true;

		if (!b) {
			iImgTechn = aVal;
			iDirtyFlags1 |= sFImgTechn;
		}
	}

	public void setCutWF(String aVal) {
		aVal = Truncate(aVal, sLengths[25]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iCutWF);
		else if (iCutWF == null)
			b = true;

		if (!b) {
			iCutWF = aVal;
			iDirtyFlags1 |= sFCutWF;
		}
	}

	public void setRotation(String aVal) {
		aVal = Truncate(aVal, sLengths[26]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iRotation);
		else if (iRotation == null)
			b = true;

		if (!b) {
			iRotation = aVal;
			iDirtyFlags1 |= sFRotation;
		}
	}

	public void setGroupingKey1(String aVal) {
		aVal = Truncate(aVal, sLengths[15]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iGroupingKey1);
		else if (iGroupingKey1 == null)
			b = true;

		if (!b) {
			iGroupingKey1 = aVal;
			iDirtyFlags1 |= sFGroupingKey1;
		}
	}

	public void setGroupingKey2(String aVal) {
		aVal = Truncate(aVal, sLengths[16]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iGroupingKey2);
		else if (iGroupingKey2 == null)
			b = true;

		if (!b) {
			iGroupingKey2 = aVal;
			iDirtyFlags1 |= sFGroupingKey2;
		}
	}

	public void setGroupingKey3(String aVal) {
		aVal = Truncate(aVal, sLengths[17]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iGroupingKey3);
		else if (iGroupingKey3 == null)
			b = true;

		if (!b) {
			iGroupingKey3 = aVal;
			iDirtyFlags1 |= sFGroupingKey3;
		}
	}

	public void setGroupingKey4(String aVal) {
		aVal = Truncate(aVal, sLengths[18]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iGroupingKey4);
		else if (iGroupingKey4 == null)
			b = true;

		if (!b) {
			iGroupingKey4 = aVal;
			iDirtyFlags1 |= sFGroupingKey4;
		}
	}

	public void setGroupingKey5(String aVal) {
		aVal = Truncate(aVal, sLengths[19]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iGroupingKey5);
		else if (iGroupingKey5 == null)
			b = true;

		if (!b) {
			iGroupingKey5 = aVal;
			iDirtyFlags1 |= sFGroupingKey5;
		}
	}

	public void setRejected(boolean aVal) {
		boolean b = "Y".equals(iRejected) ? !aVal : aVal;
		if (b) {
			iRejected = aVal ? "Y" : "N";
			iDirtyFlags2 |= sFRejected;
		}
	}

	public void setRejReasonKey(String aVal) {
		aVal = Truncate(aVal, sLengths[29]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iRejReasonKey);
		else if (iRejReasonKey == null)
			b = true;

		if (!b) {
			iRejReasonKey = aVal;
			iDirtyFlags2 |= sFRejReasonKey;
		}
	}

	public void setRejReasonArgs(String aVal) {
		aVal = Truncate(aVal, sLengths[30]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iRejReasonArgs);
		else if (iRejReasonArgs == null)
			b = true;

		if (!b) {
			iRejReasonArgs = aVal;
			iDirtyFlags2 |= sFRejReasonArgs;
		}
	}

	public void setDevice(String aVal) {
		aVal = Truncate(aVal, sLengths[35]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iDevice);
		else if (iDevice == null)
			b = true;

		if (!b) {
			iDevice = aVal;
			iDirtyFlags2 |= sFDevice;
		}
	}

	public void setGroupId(String aVal) {
		aVal = Truncate(aVal, sLengths[36]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iGroupId);
		else if (iGroupId == null)
			b = true;

		if (!b) {
			iGroupId = aVal;
			iDirtyFlags2 |= sFGroupId;
		}
	}

	public void setRotId(String aVal) {
		aVal = Truncate(aVal, sLengths[37]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iRotId);
		else if (iRotId == null)
			b = true;

		if (!b) {
			iRotId = aVal;
			iDirtyFlags2 |= sFRotId;
		}
	}

	public void setOptions(String aVal) {
		aVal = Truncate(aVal, sLengths[38]);
		boolean b = false;
		if (aVal != null)
			b = aVal.equals(iOptions);
		else if (iOptions == null)
			b = true;

		if (!b) {
			iOptions = aVal;
			iDirtyFlags2 |= sFOptions;
		}
	}

	public void ClearDirtyFlags() {
		// Clears both words at once; the two single-flag methods below each clear only their own
		// word.
		iDirtyFlags1 = 0;
		iDirtyFlags2 = 0;
	}

	public void ClearDirtyFlag(int aFlag) {
		// Clears only the given bits of the first word, e.g. ClearDirtyFlag(sFJobId | sFOrderId)
		// clears bits 1 and 5 and keeps the rest.
		iDirtyFlags1 &= ~aFlag;
	}

	public void ClearDirtyFlag2(int aFlag) {
		iDirtyFlags2 &= ~aFlag;
	}

	// =====================================================================================

	private static final Short sVersion2 = (short) 2;
	/**
	 * Stream format versions; BG_Pack always writes the newest, and BG_UnPack reads a field group
	 * only when the stored version is at least the one that added it.
	 */
	private static final Short sVersion3 = (short) 3;
	private static final Short sVersion4 = (short) 4;
	private static final Short sVersion5 = (short) 5;

	// =====================================================================================
	// BG_IPackable

	public final void BG_Pack(BG_IOutputStream stream) throws IOException {
		// Backwards compatible: see BG_UnPack for check on version
		stream.WriteObject(sVersion5);
		// After the version come both dirty words and then every field in a fixed order that
		// BG_UnPack reads back one to one; a field added or moved here must be mirrored there and
		// put behind a new version check.
		stream.PushBG_TInt32(iDirtyFlags1);
		stream.PushBG_TInt32(iDirtyFlags2);
		stream.WriteObject(iId);
		stream.WriteObject(iJobId);
		stream.WriteObject(iCreator);
		stream.WriteObject(iOnHold);
		stream.WriteObject(iForceOut);
		stream.WriteObject(iOrderId);
		stream.WriteObject(iJobDesc);
		stream.WriteObject(iCustomerId);
		stream.WriteObject(iCustomerName);
		stream.WriteObject(iMQName);
		stream.WriteObject(iInk);
		stream.WriteObject(iFolder);
		stream.WriteObject(iFile);
		stream.WriteObject(iState);
		stream.WriteObject(iIdOnPlate);
		stream.WriteObject(iGroupingKey1);
		stream.WriteObject(iGroupingKey2);
		stream.WriteObject(iGroupingKey3);
		stream.WriteObject(iGroupingKey4);
		stream.WriteObject(iGroupingKey5);
		stream.WriteObject(iSubmitDate);
		stream.WriteObject(iDueDate);
		stream.WriteObject(iDueDateAlarm);
		stream.WriteObject(iResolution);
		stream.WriteObject(iImgTechn);
		stream.WriteObject(iCutWF);
		stream.WriteObject(iRotation);
		stream.WriteObject(iHD);
		stream.WriteObject(iRejected);
		stream.WriteObject(iRejReasonKey);
		stream.WriteObject(iRejReasonArgs);

		// Sizes follow the rejection fields and precede the label fields, matching the read order
		// in BG_UnPack.
		stream.WriteObject(iSizeV);
		stream.WriteObject(iSizeH);

		stream.WriteObject(iLblOnPlate);
		stream.WriteObject(iLblPosition);

		// Fields from version 2 onward come last, so an older reader that stops after the label
		// fields still finds every field it knows in place.
		stream.WriteObject(iDevice);

		stream.WriteObject(iGroupId);

		stream.WriteObject(iRotId);
		stream.WriteObject(iOptions);

		stream.WriteObject(iCrystal);

		stream.WriteObject(iLblTxtAlignment);
		stream.WriteObject(iLblPlateIdEnabled);

	}

	public final void BG_UnPack(BG_IInputStream stream) throws IOException {
		// The version is read first and then compared with the constants below; a version below 2
		// means the stream ends after the label position.
		Short version = (Short) stream.ReadObject();

		Object obj;
		iDirtyFlags1 = stream.PullBG_TInt32();
		iDirtyFlags2 = stream.PullBG_TInt32();
		// Fields read with a direct cast are always overwritten, with null if the stream holds
		// null, and a value of another type throws ClassCastException.
		iId = (String) stream.ReadObject();

		// Fields read through an instanceof check keep their previous value when the stream holds
		// null or a value of another type, because null is not an instance of any class.
		obj = stream.ReadObject();
		if (obj instanceof String)
			iJobId = (String) obj;

		iCreator = (String) stream.ReadObject();
		iOnHold = (String) stream.ReadObject();
		iForceOut = (String) stream.ReadObject();

		obj = stream.ReadObject();
		if (obj instanceof String)
			iOrderId = (String) obj;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iJobDesc = (String) obj;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iCustomerId = (String) obj;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iCustomerName = (String) obj;

		iMQName = (String) stream.ReadObject();

		obj = stream.ReadObject();
		if (obj instanceof String)
			iInk = (String) obj;

		iFolder = (BG_TURL) stream.ReadObject();

		iFile = (String) stream.ReadObject();

		obj = stream.ReadObject(); // State
		if (obj instanceof String)
			iState = (String) obj;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iIdOnPlate = (String) obj;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iGroupingKey1 = (String) obj;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iGroupingKey2 = (String) obj;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iGroupingKey3 = (String) obj;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iGroupingKey4 = (String) obj;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iGroupingKey5 = (String) obj;

		iSubmitDate = (Date) stream.ReadObject();

		obj = stream.ReadObject();
		if (obj instanceof Date) {
			iDueDate = (Date) obj;
		}

		obj = stream.ReadObject();
		if (obj instanceof Date)
			iDueDateAlarm = (Date) obj;

		obj = stream.ReadObject();
		if (obj instanceof Integer)
			iResolution = (Integer) obj;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iImgTechn = (String) obj;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iCutWF = (String) obj;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iRotation = (String) obj;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iHD = (String) obj;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iRejected = (String) obj;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iRejReasonKey = (String) obj;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iRejReasonArgs = (String) obj;

		obj = stream.ReadObject();
		if (obj instanceof Double)
			iSizeV = (Double) obj;

		obj = stream.ReadObject();
		if (obj instanceof Double)
			iSizeH = (Double) obj;

		iSurface = null;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iLblOnPlate = (String) obj;

		obj = stream.ReadObject();
		if (obj instanceof String)
			iLblPosition = (String) obj;

		// Backwards compatible: newer fields are only read
		// when the packed version contains them
		if (sVersion2.shortValue() <= version.shortValue()) {
			// Version 2 added device and group id, version 3 rotation id and options, version 4
			// crystal, and version 5 the label text alignment and plate-id flag; in an older
			// stream these fields keep their current values.
			obj = stream.ReadObject();
			if (obj instanceof String)
				iDevice = (String) obj;

			obj = stream.ReadObject();
			if (obj instanceof String)
				iGroupId = (String) obj;
		}
		if (sVersion3.shortValue() <= version.shortValue()) {
			obj = stream.ReadObject();
			if (obj instanceof String)
				iRotId = (String) obj;

			obj = stream.ReadObject();
			if (obj instanceof String)
				iOptions = (String) obj;
		}
		if (sVersion4.shortValue() <= version.shortValue()) {
			obj = stream.ReadObject();
			if (obj instanceof String)
				iCrystal = (String) obj;
		}
		if (sVersion5.shortValue() <= version.shortValue()) {
			obj = stream.ReadObject();
			if (obj instanceof String) {
				iLblTxtAlignment = (String) obj;
			}
			obj = stream.ReadObject();
			if (obj instanceof String) {
				iLblPlateIdEnabled = (String) obj;
			}
		}

	}

	// =====================================================================================
	// BG_IHumanReadable

	public void BG_WriteTo(PrintWriter aPW) throws IOException {
		// Writes each field as an indented "[ Name ] = value" entry in the same order as BG_Pack,
		// starting on a fresh line.
		BG_THumanReadableOutputStream str = new BG_THumanReadableOutputStream(aPW);

		String indent = str.IndentString();
		str.WriteRawln(""); // Linebreak

		str.WriteRaw(indent);
		str.WriteRaw("[ Version ] = ");
		str.WriteObject(sVersion5);

		str.WriteRaw(indent);
		str.WriteRaw("[ DirtyFlags ] = ");
		// Only iDirtyFlags1 is written under this label; the second word does not appear in the
		// text form.
		str.WriteObject(Integer.valueOf(iDirtyFlags1));

		str.WriteRaw(indent);
		str.WriteRaw("[ Id ] = ");
		str.WriteObject(iId);

		str.WriteRaw(indent);
		str.WriteRaw("[ JobId ] = ");
		str.WriteObject(iJobId);

		str.WriteRaw(indent);
		str.WriteRaw("[ Creator ] = ");
		str.WriteObject(iCreator);

		str.WriteRaw(indent);
		str.WriteRaw("[ OnHold ] = ");
		str.WriteObject(iOnHold);

		str.WriteRaw(indent);
		str.WriteRaw("[ ForceOut ] = ");
		str.WriteObject(iForceOut);

		str.WriteRaw(indent);
		str.WriteRaw("[ OrderId ] = ");
		str.WriteObject(iOrderId);

		str.WriteRaw(indent);
		str.WriteRaw("[ JobDesc ] = ");
		str.WriteObject(iJobDesc);

		str.WriteRaw(indent);
		str.WriteRaw("[ CustomerId ] = ");
		str.WriteObject(iCustomerId);

		str.WriteRaw(indent);
		str.WriteRaw("[ CustomerName ] = ");
		str.WriteObject(iCustomerName);

		str.WriteRaw(indent);
		str.WriteRaw("[ MQName ] = ");
		str.WriteObject(iMQName);

		str.WriteRaw(indent);
		str.WriteRaw("[ Ink ] = ");
		str.WriteObject(iInk);

		str.WriteRaw(indent);
		str.WriteRaw("[ Folder ] = ");
		str.WriteObject(iFolder);

		str.WriteRaw(indent);
		str.WriteRaw("[ File ] = ");
		str.WriteObject(iFile);

		str.WriteRaw(indent);
		str.WriteRaw("[ State ] = ");
		str.WriteObject(iState);

		str.WriteRaw(indent);
		str.WriteRaw("[ IdOnPlate ] = ");
		str.WriteObject(iIdOnPlate);

		str.WriteRaw(indent);
		str.WriteRaw("[ GroupingKey1 ] = ");
		str.WriteObject(iGroupingKey1);

		str.WriteRaw(indent);
		str.WriteRaw("[ GroupingKey2 ] = ");
		str.WriteObject(iGroupingKey2);

		str.WriteRaw(indent);
		str.WriteRaw("[ GroupingKey3 ] = ");
		str.WriteObject(iGroupingKey3);

		str.WriteRaw(indent);
		str.WriteRaw("[ GroupingKey4 ] = ");
		str.WriteObject(iGroupingKey4);

		str.WriteRaw(indent);
		str.WriteRaw("[ GroupingKey5 ] = ");
		str.WriteObject(iGroupingKey5);

		str.WriteRaw(indent);
		str.WriteRaw("[ SubmitDate ] = ");
		str.WriteObject(iSubmitDate);

		str.WriteRaw(indent);
		str.WriteRaw("[ DueDate ] = ");
		str.WriteObject(iDueDate);

		str.WriteRaw(indent);
		str.WriteRaw("[ DueDateAlarm ] = ");
		str.WriteObject(iDueDateAlarm);

		str.WriteRaw(indent);
		str.WriteRaw("[ Resolution ] = ");
		str.WriteObject(iResolution);

		str.WriteRaw(indent);
		str.WriteRaw("[ ImgTechn ] = ");
		str.WriteObject(iImgTechn);

		str.WriteRaw(indent);
		str.WriteRaw("[ CutWF ] = ");
		str.WriteObject(iCutWF);

		str.WriteRaw(indent);
		str.WriteRaw("[ Rotation ] = ");
		str.WriteObject(iRotation);

		str.WriteRaw(indent);
		str.WriteRaw("[ HD ] = ");
		str.WriteObject(iHD);

		str.WriteRaw(indent);
		str.WriteRaw("[ Rejected ] = ");
		str.WriteObject(iRejected);

		str.WriteRaw(indent);
		str.WriteRaw("[ RejReasonKey ] = ");
		str.WriteObject(iRejReasonKey);

		str.WriteRaw(indent);
		str.WriteRaw("[ RejReasonArgs ] = ");
		str.WriteObject(iRejReasonArgs);

		str.WriteRaw(indent);
		str.WriteRaw("[ SizeV ] = ");
		str.WriteObject(iSizeV);

		str.WriteRaw(indent);
		str.WriteRaw("[ SizeH ] = ");
		str.WriteObject(iSizeH);

		str.WriteRaw(indent);
		str.WriteRaw("[ LblOnPlate ] = ");
		str.WriteObject(iLblOnPlate);

		str.WriteRaw(indent);
		str.WriteRaw("[ LblPosition ] = ");
		str.WriteObject(iLblPosition);

		str.WriteRaw(indent);
		str.WriteRaw("[ Device ] = ");
		str.WriteObject(iDevice);

		str.WriteRaw(indent);
		str.WriteRaw("[ GroupId ] = ");
		str.WriteObject(iGroupId);

		str.WriteRaw(indent);
		str.WriteRaw("[ RotId ] = ");
		str.WriteObject(iRotId);

		str.WriteRaw(indent);
		str.WriteRaw("[ Options ] = ");
		str.WriteObject(iOptions);

		str.WriteRaw(indent);
		str.WriteRaw("[ Crystal ] = ");
		str.WriteObject(iCrystal);

		str.WriteRaw(indent);
		str.WriteRaw("[ LblTxtAlignment ] = ");
		str.WriteObject(iLblTxtAlignment);

		str.WriteRaw(indent);
		str.WriteRaw("[ LblPlateIdEnabled ] = ");
		str.WriteObject(iLblPlateIdEnabled);

	}

	public void BG_ReadFrom(StreamTokenizer aStok) throws IOException, BG_EHRSyntaxError {
	}

	// ==============================================================================================
	//
	// Takes over the values of the MQ_Images columns found in the given
	// dictionary; columns that are missing (null) are left unchanged, except
	// for OnHold and ForceOut which are reset when not "Y".

	public void TakeInChanges(Hashtable<String, Object> source) {
		// Values are cast to the type each column is expected to hold (String, Double, Date,
		// BG_TURL, Integer); a dictionary value of another type makes the cast throw
		// ClassCastException.
		String sval = null;
		Date dval = null;

		// The id is copied straight in, with no truncation and no dirty bit.
		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[0])) != null)
			setId(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[1])) != null)
			setJobId(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[2])) != null)
			setCreator(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[5])) != null)
			setOrderId(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[6])) != null)
			setJobDesc(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[7])) != null)
			setCustomerId(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[8])) != null)
			setCustomerName(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[10])) != null)
			setInk(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[14])) != null)
			setIdOnPlate(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[15])) != null)
			setGroupingKey1(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[16])) != null)
			setGroupingKey2(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[17])) != null)
			setGroupingKey3(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[18])) != null)
			setGroupingKey4(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[19])) != null)
			setGroupingKey5(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[12])) != null)
			setFile(sval);

		// Sizes are read as Double objects and unboxed into the size setters, which also drop the
		// cached surface when they change.
		Double dv = ((Double) source.get(PL_IIF.sMQImgsCols[31]));
		if (dv != null)
			setSizeV(dv);

		Double dh = ((Double) source.get(PL_IIF.sMQImgsCols[32]));
		if (dh != null)
			setSizeH(dh);

		// The raw value is compared with "Y", so only that exact string turns the flag on; a
		// Boolean, as ToDict stores under this column, or a missing entry sets it off.
		if ("Y".equals((source.get(PL_IIF.sMQImgsCols[3]))))
			setOnHold(true);
		else
			setOnHold(false);

		if ("Y".equals((source.get(PL_IIF.sMQImgsCols[4]))))
			setForceOut(true);
		else
			setForceOut(false);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[9])) != null)
			setMQName(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[13])) != null)
			setState(sval);

		BG_TURL turl;
		if ((turl = (BG_TURL) source.get(PL_IIF.sMQImgsCols[11])) != null)
			setFolder(turl);

		if ((dval = (Date) source.get(PL_IIF.sMQImgsCols[20])) != null)
			setSubmitDate(dval);

		if ((dval = (Date) source.get(PL_IIF.sMQImgsCols[21])) != null)
			setDueDate(dval);

		if ((dval = (Date) source.get(PL_IIF.sMQImgsCols[22])) != null)
			setDueDateAlarm(dval);

		Integer ival;
		if ((ival = (Integer) source.get(PL_IIF.sMQImgsCols[23])) != null)
			setResolution(ival);

		// Runs after the MQ_Images submit date has been taken in, so the Plate table's value at
		// sPlateSepsCols[7] is used only when the entry still has no submit date.
		if (getSubmitDate() == null) { // fall back to the submit date
			// of the Plate table
			dval = (Date) source.get(PL_IIF.sPlateSepsCols[7]);
			if (dval != null)
				setSubmitDate(dval);
		}

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[24])) != null)
			setImgTechn(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[25])) != null)
			setCutWF(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[26])) != null)
			setRotation(sval);

		// A value other than "Y" sets the flag off, while a missing column leaves it unchanged;
		// this differs from OnHold and ForceOut above.
		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[27])) != null)
			setHD(sval.equals("Y"));

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[39])) != null)
			setCrystal(sval.equals("Y"));

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[28])) != null)
			setRejected(sval.equals("Y"));

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[29])) != null)
			setRejReasonKey(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[30])) != null)
			setRejReasonArgs(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[33])) != null)
			setLblOnPlate(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[34])) != null)
			setLblPosition(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[35])) != null)
			setDevice(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[36])) != null)
			setGroupId(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[37])) != null)
			setRotId(sval);
		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[38])) != null)
			setOptions(sval);

		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[40])) != null) {
			setLblTxtAlignment(sval);
		}
		if ((sval = (String) source.get(PL_IIF.sMQImgsCols[41])) != null) {
			setLblPlateIdEnabled(sval.equals("Y"));
		}
	}

	// Fill a dict, typically a table row cache dictionary of some kind, using
	// the data in this object.
	// Contains the columns of the MQ_Images table
	public void ToDict(Hashtable<String, Object> a_dict) {
		// The dictionary is locked for the whole fill so other code synchronising on it never sees
		// a half-filled row.
		synchronized (a_dict) {

			// Null fields are skipped rather than removed, so entries the dictionary already holds
			// for those columns remain.
			if (iId != null)
				a_dict.put(PL_IIF.sMQImgsCols[0], iId);

			if (iJobId != null)
				a_dict.put(PL_IIF.sMQImgsCols[1], iJobId);

			if (iSizeV != null)
				a_dict.put(PL_IIF.sMQImgsCols[31], iSizeV);

			if (iSizeH != null)
				a_dict.put(PL_IIF.sMQImgsCols[32], iSizeH);

			if (iCreator != null)
				a_dict.put(PL_IIF.sMQImgsCols[2], iCreator);

			if (iOrderId != null)
				a_dict.put(PL_IIF.sMQImgsCols[5], iOrderId);

			if (iJobDesc != null)
				a_dict.put(PL_IIF.sMQImgsCols[6], iJobDesc);

			if (iCustomerId != null)
				a_dict.put(PL_IIF.sMQImgsCols[7], iCustomerId);

			if (iCustomerName != null)
				a_dict.put(PL_IIF.sMQImgsCols[8], iCustomerName);

			if (iMQName != null)
				a_dict.put(PL_IIF.sMQImgsCols[9], iMQName);

			if (iInk != null)
				a_dict.put(PL_IIF.sMQImgsCols[10], iInk);

			if (iFolder != null)
				a_dict.put(PL_IIF.sMQImgsCols[11], iFolder);

			if (iFile != null)
				a_dict.put(PL_IIF.sMQImgsCols[12], iFile);

			if (iState != null)
				a_dict.put(PL_IIF.sMQImgsCols[13], iState);

			if (iIdOnPlate != null)
				a_dict.put(PL_IIF.sMQImgsCols[14], iIdOnPlate);

			if (iGroupingKey1 != null)
				a_dict.put(PL_IIF.sMQImgsCols[15], iGroupingKey1);

			if (iGroupingKey2 != null)
				a_dict.put(PL_IIF.sMQImgsCols[16], iGroupingKey2);

			if (iGroupingKey3 != null)
				a_dict.put(PL_IIF.sMQImgsCols[17], iGroupingKey3);

			if (iGroupingKey4 != null)
				a_dict.put(PL_IIF.sMQImgsCols[18], iGroupingKey4);

			if (iGroupingKey5 != null)
				a_dict.put(PL_IIF.sMQImgsCols[19], iGroupingKey5);

			if (iSubmitDate != null)
				a_dict.put(PL_IIF.sMQImgsCols[20], iSubmitDate);

			if (iDueDate != null)
				a_dict.put(PL_IIF.sMQImgsCols[21], iDueDate);

			if (iDueDateAlarm != null)
				a_dict.put(PL_IIF.sMQImgsCols[22], iDueDateAlarm);

			if (iResolution != null)
				a_dict.put(PL_IIF.sMQImgsCols[23], iResolution);

			if (iImgTechn != null)
				a_dict.put(PL_IIF.sMQImgsCols[24], iImgTechn);

			if (iCutWF != null)
				a_dict.put(PL_IIF.sMQImgsCols[25], iCutWF);

			if (iRotation != null)
				a_dict.put(PL_IIF.sMQImgsCols[26], iRotation);

			if (iHD != null)
				a_dict.put(PL_IIF.sMQImgsCols[27], iHD);

			if (iCrystal != null)
				a_dict.put(PL_IIF.sMQImgsCols[39], iCrystal);

			if (iRejected != null)
				a_dict.put(PL_IIF.sMQImgsCols[28], iRejected);

			if (iRejReasonKey != null)
				a_dict.put(PL_IIF.sMQImgsCols[29], iRejReasonKey);

			if (iRejReasonArgs != null)
				a_dict.put(PL_IIF.sMQImgsCols[30], iRejReasonArgs);

			if (iLblOnPlate != null)
				a_dict.put(PL_IIF.sMQImgsCols[33], iLblOnPlate);

			if (iLblPosition != null)
				a_dict.put(PL_IIF.sMQImgsCols[34], iLblPosition);

			if (iDevice != null)
				a_dict.put(PL_IIF.sMQImgsCols[35], iDevice);

			if (iGroupId != null)
				a_dict.put(PL_IIF.sMQImgsCols[36], iGroupId);

			if (iRotId != null)
				a_dict.put(PL_IIF.sMQImgsCols[37], iRotId);

			if (iOptions != null)
				a_dict.put(PL_IIF.sMQImgsCols[38], iOptions);

			if (iLblTxtAlignment != null)
				a_dict.put(PL_IIF.sMQImgsCols[40], iLblTxtAlignment);

			if (iLblPlateIdEnabled != null)
				a_dict.put(PL_IIF.sMQImgsCols[41], iLblPlateIdEnabled);

			// OnHold and ForceOut are always written, as Boolean values from isOnHold and
			// isForceOut, not as the "Y"/"N" strings GetDataInColumn returns.
			a_dict.put(PL_IIF.sMQImgsCols[3], isOnHold());

			a_dict.put(PL_IIF.sMQImgsCols[4], isForceOut());
		}
	}

	// =====================================================================================
	// BG_ICacheData
	private static short sCacheIdxs[] = new short[PL_IIF.sMQImgsCols.length];
	static {
		// Identity mapping, so the cache column number equals the sMQImgsCols index.
		for (short i = 0; i < sCacheIdxs.length; i++) {
			sCacheIdxs[i] = i;
		}
	}

	public Object GetUniqueID() {
		return iId;
	}

	public Object GetDataInColumn(int a_col) {
		// a_col must be within the column array or the lookup throws
		// ArrayIndexOutOfBoundsException; an index with no case below returns null. Values are the
		// stored fields, so flags come back as "Y", "N" or null.
		int i_index = sCacheIdxs[a_col];

		Object rv = null;
		switch (i_index) {
			case 0 -> rv = iId;
			case 1 -> rv = iJobId;
			case 2 -> rv = iCreator;
			case 3 -> rv = iOnHold;
			case 4 -> rv = iForceOut;
			case 5 -> rv = iOrderId;
			case 6 -> rv = iJobDesc;
			case 7 -> rv = iCustomerId;
			case 8 -> rv = iCustomerName;
			case 9 -> rv = iMQName;
			case 10 -> rv = iInk;
			case 11 -> rv = iFolder;
			case 12 -> rv = iFile;
			case 13 -> rv = iState;
			case 14 -> rv = iIdOnPlate;
			case 15 -> rv = iGroupingKey1;
			case 16 -> rv = iGroupingKey2;
			case 17 -> rv = iGroupingKey3;
			case 18 -> rv = iGroupingKey4;
			case 19 -> rv = iGroupingKey5;
			case 20 -> rv = iSubmitDate;
			case 21 -> rv = iDueDate;
			case 22 -> rv = iDueDateAlarm;
			case 23 -> rv = iResolution;
			case 24 -> rv = iImgTechn;
			case 25 -> rv = iCutWF;
			case 26 -> rv = iRotation;
			case 27 -> rv = iHD;
			case 28 -> rv = iRejected;
			case 29 -> rv = iRejReasonKey;
			case 30 -> rv = iRejReasonArgs;
			case 31 -> rv = iSizeV;
			case 32 -> rv = iSizeH;
			case 33 -> rv = iLblOnPlate;
			case 34 -> rv = iLblPosition;
			case 35 -> rv = iDevice;
			case 36 -> rv = iGroupId;
			case 37 -> rv = iRotId;
			case 38 -> rv = iOptions;
			case 39 -> rv = iCrystal;
			case 40 -> rv = iLblTxtAlignment;
			case 41 -> rv = iLblPlateIdEnabled;
		}
		return rv;

	}

	// Cuts aSource to at most aMaxLength characters; a negative length means no limit
	private final static String Truncate(String aSource, int aMaxLength) {
		// Returns null for null input and the input itself for a negative limit (-1 means no
		// limit).
		if (aSource == null)
			return aSource;

		if (aMaxLength < 0)
			return aSource;

		// Strings shorter than the limit are returned as they are; otherwise the first aMaxLength
		// characters are kept, so "ABCDEFGHIJ" with limit 8 becomes "ABCDEFGH" and a limit of 0
		// gives "".
		if (aSource.length() < aMaxLength)
			return aSource;

		return aSource.substring(0,aMaxLength);
	}

}
