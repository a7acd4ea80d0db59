/*
 * Holds one access-point record of 26 columns and tracks which of them changed, so that only
 * edited columns are sent as an update. Each setter truncates its value to the column's limit in
 * sLengths and compares it with the stored value. On a real change it sets that column's bit in
 * iDirtyFlags, and GetColsToUpd later turns the set bits into a table from column name to value.
 * The bits stay set until ClearDirtyFlags or ClearDirtyFlag is called. The record moves between
 * processes through BG_Pack and BG_UnPack, whose version tag lets streams with fewer fields still
 * be read, and through column-keyed dictionaries via ToDict and TakeInChanges. It also serves as a
 * scroll-table cache row, fills upload template names, and checks whether the clock time falls in
 * one of its idle ranges.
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
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_EException;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Column index n is the shared key throughout the class: it is the position in
 * BUC_IIF.sAccessPointsCols, in sLengths and in sCacheIdxs, the argument passed to
 * BUC_TProxy.PColumnName, and the bit 1 << n in iDirtyFlags.
 */
public final class BUC_TPoint
		implements Cloneable, BG_IPackable, BG_IHumanReadable, BG_ICacheData {

	// versions
	
	private static final Short sVersion1 = new Short((short) 1);
	/**
	 * Compared with the stream's version tag in BG_UnPack to decide which trailing field blocks
	 * are present.
	 */
	private static final Short sVersion2 = new Short((short) 2);
	private static final Short sVersion3 = new Short((short) 3);

	/**
	 * Maximum length per column index, where a negative entry means no limit; it is static, so
	 * SetLengths affects every later setter call on every instance.
	 */
	private static int[] sLengths;

	/**
	 * Maps a requested cache column to the column index that GetDataInColumn switches on.
	 */
	private static short[] sCacheIdxs;

	// fields id's

	public static final int sFId = 0x00000001 ;
	/**
	 * Each flag, sFId included, equals 1 << its column index; for example sFOpt3 is 0x4000 = 1 <<
	 * 14 for column 14. No setter sets sFId, and GetColsToUpd does not check it.
	 */
	public static final int sFName = 0x00000002 ;
	public static final int sFActive = 0x00000004 ;
	public static final int sFCreationDate = 0x00000008 ;
	public static final int sFProtocol = 0x00000010 ;
	public static final int sFHost = 0x00000020 ;
	public static final int sFUser = 0x00000040 ;
	public static final int sFPassword = 0x00000080 ;
	public static final int sFOpt1 = 0x00000100 ;
	public static final int sFOpt2 = 0x00000200 ;
	public static final int sFCustomerId = 0x00000400 ;
	public static final int sFAcType = 0x00000800 ;
	public static final int sFAcDest = 0x00001000 ;
	public static final int sFAcDest2 = 0x00002000 ;
	public static final int sFOpt3 = 0x00004000 ;
	public static final int sFOpt4 = 0x00008000 ;
	public static final int sFDescription = 0x00010000 ;
	public static final int sFAc2Type = 0x00020000 ;
	public static final int sFAc2Dest = 0x00040000 ;
	public static final int sFAc2Prio = 0x00080000 ;
	public static final int sFAc2User = 0x00100000 ;
	public static final int sFIdleTimes = 0x00200000 ;
	public static final int sFPollInterval = 0x00400000 ;
	public static final int sFKeepInput = 0x00800000 ;
	public static final int sFSync = 0x01000000 ;
	public static final int sFSyncTimeout = 0x02000000 ;

	// template name keys
	static final String sTNUPName = "UPointName" ;
	/**
	 * Placeholder keys that FillTemplate fills only when the given template defines them.
	 */
	static final String sTNUPHost = "UPointHost" ;
	static final String sTNUPUser = "UPointUser" ;
	static final String sTNUPProtocol = "UPointProtocol" ;
	static final String sTNUPPath = "UPointPath" ;
	static final String sTNUPCust = "UPointCust" ;

	// columns strings
	
	public static final String sId = BUC_IIF.sAccessPointsCols[0];
	/**
	 * Column names taken by position from BUC_IIF.sAccessPointsCols; they key the dictionaries of
	 * ToDict and TakeInChanges, so these positions must stay aligned with the column indexes used
	 * elsewhere.
	 */
	public static final String sName = BUC_IIF.sAccessPointsCols[1];
	public static final String sActive = BUC_IIF.sAccessPointsCols[2];
	public static final String sCreationDate = BUC_IIF.sAccessPointsCols[3];
	public static final String sProtocol = BUC_IIF.sAccessPointsCols[4];
	public static final String sHost = BUC_IIF.sAccessPointsCols[5];
	public static final String sUser = BUC_IIF.sAccessPointsCols[6];
	public static final String sPassword = BUC_IIF.sAccessPointsCols[7];
	public static final String sOpt1 = BUC_IIF.sAccessPointsCols[8];
	public static final String sOpt2 = BUC_IIF.sAccessPointsCols[9];
	public static final String sCustomerId = BUC_IIF.sAccessPointsCols[10];
	public static final String sAcType = BUC_IIF.sAccessPointsCols[11];
	public static final String sAcDest = BUC_IIF.sAccessPointsCols[12];
	public static final String sAcDest2 = BUC_IIF.sAccessPointsCols[13];
	public static final String sOpt3 = BUC_IIF.sAccessPointsCols[14];
	public static final String sOpt4 = BUC_IIF.sAccessPointsCols[15];
	public static final String sDescription = BUC_IIF.sAccessPointsCols[16];
	public static final String sAc2Type = BUC_IIF.sAccessPointsCols[17];
	public static final String sAc2Dest = BUC_IIF.sAccessPointsCols[18];
	public static final String sAc2Prio = BUC_IIF.sAccessPointsCols[19];
	public static final String sAc2User = BUC_IIF.sAccessPointsCols[20];
	public static final String sIdleTimes = BUC_IIF.sAccessPointsCols[21];
	public static final String sPollInterval = BUC_IIF.sAccessPointsCols[22];
	public static final String sKeepInput = BUC_IIF.sAccessPointsCols[23];
	public static final String sSync = BUC_IIF.sAccessPointsCols[24];
	public static final String sSyncTimeout = BUC_IIF.sAccessPointsCols[25];

	// instance vars

	private int iDirtyFlags = 0;
	/**
	 * Every String field may be null; null stays null here and is replaced by
	 * BG_TAnyNull.sInstance only when the update table is built.
	 */
	private String iId;
	private String iName;
	private String iDescription;
	/**
	 * Flag-style columns such as iActive, iKeepInput and iSync count as true only when they hold
	 * exactly "Y"; any other value, including null or "y", reads as false.
	 */
	private String iActive;
	private Date iCreationDate;
	private String iProtocol;
	private String iHost;
	private String iUser;
	private String iPassword;
	private String iOpt1;
	private String iOpt2;
	private String iOpt3;
	private String iOpt4;
	private String iCustomerId;
	private String iAcType;
	private String iAcDest;
	private String iAcDest2;
	private String iAc2Type;
	private String iAc2Dest;
	private String iAc2Prio;
	private String iAc2User;
	private String iIdleTimes;
	/**
	 * Sign-encoded: a positive value counts minutes and a negative one seconds, so 5 means 300
	 * seconds and -90 means 90 seconds; zero means zero either way.
	 */
	private int iPollInterval;
	private String iKeepInput;
	private String iSync;
	private int iSyncTimeout;

	// static initialisation: no length limits, identity column mapping
		
	static {
		// Every column gets -1, so Truncate leaves all values unchanged until SetLengths installs
		// real limits.
		sLengths = new int[BUC_IIF.sAccessPointsCols.length];
		for (int i = 0; i < sLengths.length; i++) {
			sLengths[i] = -1;
		}
		// Identity mapping, so GetDataInColumn(n) returns column n.
		sCacheIdxs = new short[BUC_IIF.sAccessPointsCols.length];
		for (short i = 0; i < sCacheIdxs.length; i++) {
			sCacheIdxs[i] = i;
		}
	}

	/**
	 * Replaces the shared limit array by reference. The setters index it from 1 up to 24, so an
	 * array shorter than 25 makes them throw ArrayIndexOutOfBoundsException, and a negative entry
	 * disables truncation for that column.
	 */
	public static void SetLengths(int[] theLengths) {
		sLengths = theLengths;
	}
	
	/**
	 * Two points are equal only when this point has a non-null id equal to the other point's id. A
	 * point without an id equals nothing, not even itself, and no other field is compared.
	 */
	public boolean equals(Object right) {
		boolean retval = false;
		if(iId != null){
			if(right != null && right instanceof BUC_TPoint){
				retval = iId.equals(((BUC_TPoint)right).getId());
			}
		}
		return retval;
	}

	/**
	 * Shallow copy through Object.clone: the dirty bits and all field references are copied, so
	 * the clone shares the same Date instance for its creation date. The catch cannot fire,
	 * because the class implements Cloneable.
	 */
	public Object clone() {
		Object retval = null;
		try {
			retval = super.clone();
		} catch (CloneNotSupportedException err) {
			// internal error, don't know when this exception should be raised, 
			// so throw it higher
			throw new InternalError();
		}
		return retval;
	}

	// accessors/modifiers

	public String getId(){				return iId;						}
	public String getName(){			return iName;					}
	public String getDescription(){		return iDescription;			}
	public String getActive(){			return iActive;					}
	public Date getCreationDate(){		return iCreationDate;			}
	public String getProtocol(){		return iProtocol;				}
	public String getHost(){			return iHost;					}
	public String getUser(){			return iUser;					}
	public String getPassword(){		return iPassword;				}
	public String getOpt1(){			return iOpt1;					}
	public String getOpt2(){			return iOpt2;					}
	public String getOpt3(){			return iOpt3;					}
	public String getOpt4(){			return iOpt4;					}
	public String getCustomerId(){		return iCustomerId;				}
	public String getAcType(){			return iAcType;					}
	public String getAcDest(){			return iAcDest;					}
	public String getAcDest2(){			return iAcDest2;				}
	public String getAc2Type(){			return iAc2Type;				}
	public String getAc2Dest(){			return iAc2Dest;				}
	public String getAc2Prio(){			return iAc2Prio;				}
	public String getAc2User(){			return iAc2User;				}
	public String getIdleTimes(){		return iIdleTimes;				}
	public String getKeepInput(){		return iKeepInput;				}
	public String getSync()		{		return iSync;					}
	public int getSyncTimeout()	{		return iSyncTimeout;			}
	
	/**
	 * Returns the raw sign-encoded value as stored, unlike getPollInterval and
	 * getPollIntervalSeconds, which convert it.
	 */
	public int getPollIntervalValue()	{		return iPollInterval;	}

	/**
	 * @return the poll interval in minutes
	 */
	public int getPollInterval() {
		// Integer division drops leftover seconds: a stored -90 gives 90 seconds and so 1 minute,
		// and a stored 5 gives 300 seconds and so 5 minutes.
		return getPollIntervalSeconds() / 60;
	}
	
	// returns the poll interval in seconds; negative stored values are seconds, positive ones minutes
	public int getPollIntervalSeconds() {
		// Multiplying a negative value by -1 yields a positive second count; multiplying a
		// positive minute count by 60 converts it to seconds.
		int m = (iPollInterval < 0) ? -1 : 60;
		return iPollInterval * m;
	}

	public boolean isActive() {
		// With the literal first, a null iActive gives false instead of throwing.
		return "Y".equals(iActive);
	}

	public boolean isKeepInput() {
		return "Y".equals(iKeepInput);
	}

	public boolean isSync() {
		return "Y".equals(iSync);
	}

	/**
	 * The id is stored untruncated and without touching iDirtyFlags, so an id change never shows
	 * up in GetColsToUpd.
	 */
	public void setId(String cString) {
		iId = cString;
	}

	/**
	 * Every String setter follows this pattern: truncate to the column limit first, then compare,
	 * so a value that truncates to the stored one marks nothing. Null equals null, and a real
	 * change, including one to or from null, sets the column's bit. For example, with limit 4 and
	 * "abcd" stored, setName("abcdef") does not set the flag.
	 */
	public void setName(String lString) {
		boolean equals = false;
		// Index 1 is the name column; each setter reads its own column's entry in sLengths.
		lString = Truncate(lString, sLengths[1]);
		if (lString != null)
			equals = lString.equals(this.iName);
		else if (this.iName == null)
			equals = true;

		if (! equals) {
			this.iName = lString;
			this.iDirtyFlags |= sFName;
		}
	}

	public void setDescription(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[16]);
		if (lString != null)
			equals = lString.equals(this.iDescription);
		else if (this.iDescription == null)
			equals = true;

		if (! equals) {
			this.iDescription = lString;
			this.iDirtyFlags |= sFDescription;
		}
	}

	public void setActive(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[2]);
		if (lString != null)
			equals = lString.equals(this.iActive);
		else if (this.iActive == null)
			equals = true;

		if (! equals) {
			this.iActive = lString;
			this.iDirtyFlags |= sFActive;
		}
	}

	public void setProtocol(String cString) {
		boolean equals = false;
		cString = Truncate(cString, sLengths[4]);
		if (cString != null)
			equals = cString.equals(this.iProtocol);
		else if (this.iProtocol == null)
			equals = true;

		if (! equals) {
			this.iProtocol = cString;
			this.iDirtyFlags |= sFProtocol;
		}
	}

	public void setHost(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[5]);
		if (lString != null)
			equals = lString.equals(this.iHost);
		else if (this.iHost == null)
			equals = true;

		if (! equals) {
			this.iHost = lString;
			this.iDirtyFlags |= sFHost;
		}
	}

	public void setUser(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[6]);
		if (lString != null)
			equals = lString.equals(this.iUser);
		else if (this.iUser == null)
			equals = true;

		if (! equals) {
			this.iUser = lString;
			this.iDirtyFlags |= sFUser;
		}
	}

	public void setPassword(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[7]);
		if (lString != null)
			equals = lString.equals(this.iPassword);
		else if (this.iPassword == null)
			equals = true;

		if (! equals) {
			this.iPassword = lString;
			this.iDirtyFlags |= sFPassword;
		}
	}

	public void setOpt1(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[8]);
		if (lString != null)
			equals = lString.equals(this.iOpt1);
		else if (this.iOpt1 == null)
			equals = true;

		if (! equals) {
			this.iOpt1 = lString;
			this.iDirtyFlags |= sFOpt1;
		}
	}

	public void setOpt2(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[9]);
		if (lString != null)
			equals = lString.equals(this.iOpt2);
		else if (this.iOpt2 == null)
			equals = true;

		if (! equals) {
			this.iOpt2 = lString;
			this.iDirtyFlags |= sFOpt2;
		}
	}

	public void setOpt3(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[14]);
		if (lString != null)
			equals = lString.equals(this.iOpt3);
		else if (this.iOpt3 == null)
			equals = true;

		if (! equals) {
			this.iOpt3 = lString;
			this.iDirtyFlags |= sFOpt3;
		}
	}

	public void setOpt4(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[15]);
		if (lString != null)
			equals = lString.equals(this.iOpt4);
		else if (this.iOpt4 == null)
			equals = true;

		if (! equals) {
			this.iOpt4 = lString;
			this.iDirtyFlags |= sFOpt4;
		}
	}

	public void setAcType(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[11]);
		if (lString != null)
			equals = lString.equals(this.iAcType);
		else if (this.iAcType == null)
			equals = true;

		if (! equals) {
			this.iAcType = lString;
			this.iDirtyFlags |= sFAcType;
		}
	}

	public void setAcDest(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[12]);
		if (lString != null)
			equals = lString.equals(this.iAcDest);
		else if (this.iAcDest == null)
			equals = true;

		if (! equals) {
			this.iAcDest = lString;
			this.iDirtyFlags |= sFAcDest;
		}
	}

	public void setAcDest2(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[13]);
		if (lString != null)
			equals = lString.equals(this.iAcDest2);
		else if (this.iAcDest2 == null)
			equals = true;

		if (! equals) {
			this.iAcDest2 = lString;
			this.iDirtyFlags |= sFAcDest2;
		}
	}

	public void setAc2Type(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[17]);
		if (lString != null)
			equals = lString.equals(this.iAc2Type);
		else if (this.iAc2Type == null)
			equals = true;

		if (! equals) {
			this.iAc2Type = lString;
			this.iDirtyFlags |= sFAc2Type;
		}
	}

	public void setAc2Dest(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[18]);
		if (lString != null)
			equals = lString.equals(this.iAc2Dest);
		else if (this.iAc2Dest == null)
			equals = true;

		if (! equals) {
			this.iAc2Dest = lString;
			this.iDirtyFlags |= sFAc2Dest;
		}
	}

	public void setAc2Prio(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[19]);
		if (lString != null)
			equals = lString.equals(this.iAc2Prio);
		else if (this.iAc2Prio == null)
			equals = true;

		if (! equals) {
			this.iAc2Prio = lString;
			this.iDirtyFlags |= sFAc2Prio;
		}
	}

	public void setAc2User(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[20]);
		if (lString != null)
			equals = lString.equals(this.iAc2User);
		else if (this.iAc2User == null)
			equals = true;

		if (! equals) {
			this.iAc2User = lString;
			this.iDirtyFlags |= sFAc2User;
		}
	}

	public void setCustomerId(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[10]);
		if (lString != null)
			equals = lString.equals(this.iCustomerId);
		else if (this.iCustomerId == null)
			equals = true;

		if (! equals) {
			this.iCustomerId = lString;
			this.iDirtyFlags |= sFCustomerId;
		}
	}

	/**
	 * Dates are not truncated. Date.equals compares the millisecond instant, so a different Date
	 * object for the same instant is not a change.
	 */
	public void setCreationDate(Date dDate) {
		boolean equals = false;
		if (dDate != null)
			equals = dDate.equals(this.iCreationDate);
		else if (this.iCreationDate == null)
			equals = true;

		if (! equals) {
			this.iCreationDate = dDate;
			this.iDirtyFlags |= sFCreationDate;
		}
	}

	public void setIdleTimes(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[21]);
		if (lString != null)
			equals = lString.equals(this.iIdleTimes);
		else if (this.iIdleTimes == null)
			equals = true;

		if (! equals) {
			this.iIdleTimes = lString;
			this.iDirtyFlags |= sFIdleTimes;
		}
	}

	/**
	 * Stores the sign-encoded value as given; callers pass minutes as positive values and seconds
	 * as negative ones.
	 */
	public void setPollInterval(int lVal) {
		boolean equals = lVal == iPollInterval;

		if (! equals) {
			this.iPollInterval = lVal;
			this.iDirtyFlags |= sFPollInterval;
		}
	}

	// seconds are stored as negative values
	public void setPollIntervalSeconds(int lVal) {
		// Only positive input is negated, so 90 becomes -90. Zero stays zero, and a negative
		// argument passes through unchanged, so getPollIntervalSeconds reads it back as its
		// absolute value.
		if (lVal > 0)
			lVal = lVal * -1;
		setPollInterval(lVal);
	}
	
	public void setKeepInput(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[23]);
		if (lString != null)
			equals = lString.equals(this.iKeepInput);
		else if (this.iKeepInput == null)
			equals = true;

		if (! equals) {
			this.iKeepInput = lString;
			this.iDirtyFlags |= sFKeepInput;
		}
	}

	public void setSync(String lString) {
		boolean equals = false;
		lString = Truncate(lString, sLengths[24]);
		if (lString != null)
			equals = lString.equals(this.iSync);
		else if (this.iSync == null)
			equals = true;

		if (! equals) {
			this.iSync = lString;
			this.iDirtyFlags |= sFSync;
		}
	}
	/**
	 * Like setPollInterval, this is a plain int comparison with no truncation and no null case.
	 */
	public void setSyncTimeout(int lVal) {
		boolean equals = lVal == iSyncTimeout;

		if (! equals) {
			this.iSyncTimeout = lVal;
			this.iDirtyFlags |= sFSyncTimeout;
		}
	}
	
	// flags methods
	
	private boolean isDirty(int flag) {
		// True when any bit of the given mask is set in iDirtyFlags.
		return (iDirtyFlags & flag) != 0;
	}

	/**
	 * Resets every column to clean, so the next GetColsToUpd reports only later edits;
	 * GetColsToUpd itself never clears a bit.
	 */
	public void ClearDirtyFlags() {
		this.iDirtyFlags = 0;
	}

	/**
	 * Clears only the bits in the mask; for example ClearDirtyFlag(sFName | sFHost) leaves every
	 * other column dirty.
	 */
	public void ClearDirtyFlag(int flag) {
		this.iDirtyFlags &= ~flag;
	}

	/**
	 * Maps each dirty column's name, as returned by BUC_TProxy.PColumnName for its index, to the
	 * column's current value. Returns null when no column is dirty.
	 */
	public Hashtable GetColsToUpd() {
		// Hashtable rejects null values, which is why each null field below is put as
		// BG_TAnyNull.sInstance.
		Hashtable retval = new Hashtable(5);

		if (isDirty(sFName))
			retval.put(BUC_TProxy.PColumnName((short) 1), 
				this.iName != null ? (Object)this.iName : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFDescription))
			retval.put(BUC_TProxy.PColumnName((short) 16), 
				this.iDescription != null ? (Object)this.iDescription : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFCreationDate))
			retval.put(BUC_TProxy.PColumnName((short) 3), 
				this.iCreationDate != null ? (Object)this.iCreationDate : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFProtocol))
			retval.put(BUC_TProxy.PColumnName((short) 4), 
				this.iProtocol != null ? (Object)this.iProtocol : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFActive))
			retval.put(BUC_TProxy.PColumnName((short) 2), 
				this.iActive != null ? (Object)this.iActive : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFHost)) {
			Object host = this.iHost != null ? (Object)this.iHost : (Object)BG_TAnyNull.sInstance;
			// For protocol "H_POST" the host is sent with a leading slash, so "upload" goes out as
			// "/upload". The stored iHost is not changed, and the current iProtocol is used
			// whether or not it is itself dirty.
			if (this.iHost != null && "H_POST".equals(iProtocol) && !this.iHost.startsWith("/")) 
				host = "/" + this.iHost;
			retval.put(BUC_TProxy.PColumnName((short) 5), host) ;
		}
		if (isDirty(sFUser))
			retval.put(BUC_TProxy.PColumnName((short) 6), 
				this.iUser != null ? (Object)this.iUser : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFPassword))
			retval.put(BUC_TProxy.PColumnName((short) 7), 
				this.iPassword != null ? (Object)this.iPassword : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFOpt1))
			retval.put(BUC_TProxy.PColumnName((short) 8), 
				this.iOpt1 != null ? (Object)this.iOpt1 : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFOpt2))
			retval.put(BUC_TProxy.PColumnName((short) 9), 
				this.iOpt2 != null ? (Object)this.iOpt2 : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFOpt3))
			retval.put(BUC_TProxy.PColumnName((short) 14),
					this.iOpt3 != null ? (Object) this.iOpt3 : (Object) BG_TAnyNull.sInstance) ;
		if (isDirty(sFOpt4))
			retval.put(BUC_TProxy.PColumnName((short) 15),
					this.iOpt4 != null ? (Object) this.iOpt4 : (Object) BG_TAnyNull.sInstance) ;
		if (isDirty(sFAcType))
			retval.put(BUC_TProxy.PColumnName((short) 11), 
				this.iAcType != null ? (Object)this.iAcType : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFAcDest))
			retval.put(BUC_TProxy.PColumnName((short) 12), 
				this.iAcDest != null ? (Object)this.iAcDest : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFAcDest2))
			retval.put(BUC_TProxy.PColumnName((short) 13), 
				this.iAcDest2 != null ? (Object)this.iAcDest2 : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFCustomerId))
			retval.put(BUC_TProxy.PColumnName((short) 10), 
				this.iCustomerId != null ? (Object)this.iCustomerId : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFAc2Type))
			retval.put(BUC_TProxy.PColumnName((short) 17), 
				this.iAc2Type != null ? (Object)this.iAc2Type : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFAc2Dest))
			retval.put(BUC_TProxy.PColumnName((short) 18), 
				this.iAc2Dest != null ? (Object)this.iAc2Dest : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFAc2Prio))
			retval.put(BUC_TProxy.PColumnName((short) 19), 
				this.iAc2Prio != null ? (Object)this.iAc2Prio : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFAc2User))
			retval.put(BUC_TProxy.PColumnName((short) 20), 
				this.iAc2User != null ? (Object)this.iAc2User : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFIdleTimes))
			retval.put(BUC_TProxy.PColumnName((short) 21), 
				this.iIdleTimes != null ? (Object)this.iIdleTimes : (Object)BG_TAnyNull.sInstance) ;
		// Int columns have no null state, so they are boxed directly.
		if (isDirty(sFPollInterval))
			retval.put(BUC_TProxy.PColumnName((short) 22),
				(Object) Integer.valueOf(iPollInterval));
		if (isDirty(sFKeepInput))
			retval.put(BUC_TProxy.PColumnName((short) 23), 
				this.iKeepInput != null ? (Object)this.iKeepInput : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFSync))
			retval.put(BUC_TProxy.PColumnName((short) 24), 
				this.iSync != null ? (Object)this.iSync : (Object)BG_TAnyNull.sInstance) ;
		if (isDirty(sFSyncTimeout))
			retval.put(BUC_TProxy.PColumnName((short) 25),
				(Object) Integer.valueOf(iSyncTimeout));
		// An empty table becomes null, so callers must check for null rather than for size zero.
		if (retval.size() <= 0)
			retval = null;
		return retval;
	}

	// BG_IPackable methods
	
	public final void BG_Pack(BG_IOutputStream stream) throws IOException {
		// Version 3
		stream.WriteObject(sVersion3);
		// Always writes the version-3 layout, and the writes below must stay in exactly the order
		// that BG_UnPack reads them, since fields carry no names in the stream. The dirty flags
		// travel with the data, so the receiving side can still compute GetColsToUpd.
		stream.PushBG_TInt32(this.iDirtyFlags);
		stream.WriteObject((Object)this.iId);
		stream.WriteObject((Object)this.iName);
		stream.WriteObject((Object)this.iActive);
		stream.WriteObject((Object)this.iCreationDate);
		stream.WriteObject((Object)this.iProtocol);
		stream.WriteObject((Object)this.iHost);
		stream.WriteObject((Object)this.iUser);
		stream.WriteObject((Object)this.iPassword);
		stream.WriteObject((Object)this.iOpt1);
		stream.WriteObject((Object)this.iOpt2);
		stream.WriteObject((Object)this.iCustomerId);
		stream.WriteObject((Object)this.iAcType);
		stream.WriteObject((Object)this.iAcDest);
		stream.WriteObject((Object)this.iAcDest2);
		// v1
		stream.WriteObject((Object)this.iOpt3);
		stream.WriteObject((Object)this.iOpt4);
		// v2
		stream.WriteObject((Object)this.iDescription);
		stream.WriteObject((Object)this.iAc2Type);
		stream.WriteObject((Object)this.iAc2Dest);
		stream.WriteObject((Object)this.iAc2Prio);
		stream.WriteObject((Object)this.iAc2User);
		stream.WriteObject((Object)this.iIdleTimes);
		// Autoboxed to Integer, which BG_UnPack casts back to int.
		stream.WriteObject(iPollInterval);
		stream.WriteObject((Object)this.iKeepInput);	
		// v3
		stream.WriteObject((Object)this.iSync);	
		stream.WriteObject(iSyncTimeout);
	}

	public final void BG_UnPack(BG_IInputStream stream) throws IOException {
		
		// The tag read here decides which later blocks are read. A missing or non-Short first
		// object makes this cast or the comparisons below fail.
		Short version = (Short) stream.ReadObject();
		
		// The fields up to iOpt4 are read for every version.
		this.iDirtyFlags = stream.PullBG_TInt32();
		this.iId = (String)stream.ReadObject();
		this.iName = (String)stream.ReadObject();
		this.iActive = (String)stream.ReadObject();
		this.iCreationDate = (Date)stream.ReadObject();
		this.iProtocol = (String)stream.ReadObject();
		this.iHost = (String)stream.ReadObject();
		this.iUser = (String)stream.ReadObject();
		this.iPassword = (String)stream.ReadObject();
		this.iOpt1 = (String)stream.ReadObject();
		this.iOpt2 = (String)stream.ReadObject();
		this.iCustomerId = (String)stream.ReadObject();
		this.iAcType = (String)stream.ReadObject();
		this.iAcDest = (String)stream.ReadObject();
		this.iAcDest2 = (String)stream.ReadObject();
		// v1
		this.iOpt3 = (String)stream.ReadObject();
		this.iOpt4 = (String)stream.ReadObject();
		
		// Version 2 and later carry the description, second action, idle-time, poll-interval and
		// keep-input block; for a version-1 stream these fields keep whatever this object held
		// before.
		if(version.intValue() >= sVersion2.intValue()) {
			// v2
			this.iDescription = (String)stream.ReadObject();
			this.iAc2Type = (String)stream.ReadObject();
			this.iAc2Dest = (String)stream.ReadObject();
			this.iAc2Prio = (String)stream.ReadObject();
			this.iAc2User = (String)stream.ReadObject();
			this.iIdleTimes = (String)stream.ReadObject();
			this.iPollInterval = ((Integer) stream.ReadObject()).intValue();
			this.iKeepInput = (String)stream.ReadObject();
		}
		
		// The sync block is read only when the tag equals 3 exactly.
		if (version.equals(sVersion3)) {
		  this.iSync = (String)stream.ReadObject();
		  this.iSyncTimeout = ((Integer) stream.ReadObject()).intValue();
		}
	}

	// BG_IHumanReadable methods

	public void BG_WriteTo(PrintWriter out) throws IOException {
		// Writes a labelled, indented dump in the same field order as BG_Pack, always tagged as
		// version 3.
		BG_THumanReadableOutputStream stream = new BG_THumanReadableOutputStream(out);
		String indent = stream.IndentString();

		stream.WriteRawln("");

		stream.WriteRaw(indent);
		stream.WriteRaw("[ Version ] = ");
		stream.WriteObject(sVersion3);

		stream.WriteRaw(indent);
		stream.WriteRaw("[ DirtyFlags ] = ");
		stream.WriteObject(Integer.valueOf(this.iDirtyFlags));
		stream.WriteRaw(indent);
		stream.WriteRaw("[ Id ] = ");
		stream.WriteObject(this.iId);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ Name ] = ");
		stream.WriteObject(this.iName);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ Active ] = ");
		stream.WriteObject(this.iActive);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ CreationDate ] = ");
		stream.WriteObject(this.iCreationDate);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ Protocol ] = ");
		stream.WriteObject(this.iProtocol);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ Host ] = ");
		stream.WriteObject(this.iHost);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ User ] = ");
		stream.WriteObject(this.iUser);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ Password ] = ");
		stream.WriteObject(this.iPassword);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ Opt1 ] = ");
		stream.WriteObject(this.iOpt1);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ Opt2 ] = ");
		stream.WriteObject(this.iOpt2);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ CustomerId ] = ");
		stream.WriteObject(this.iCustomerId);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ AcType ] = ");
		stream.WriteObject(this.iAcType);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ AcDest ] = ");
		stream.WriteObject(this.iAcDest);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ AcDest2 ] = ");
		stream.WriteObject(this.iAcDest2);
		// v1
		stream.WriteRaw(indent);
		stream.WriteRaw("[ Opt3 ] = ");
		stream.WriteObject(this.iOpt3);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ Opt4 ] = ");
		stream.WriteObject(this.iOpt4);
		// v2
		stream.WriteRaw(indent);
		stream.WriteRaw("[ Description ] = ");
		stream.WriteObject(this.iDescription);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ Ac2Type ] = ");
		stream.WriteObject(this.iAc2Type);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ Ac2Dest ] = ");
		stream.WriteObject(this.iAc2Dest);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ Ac2Prio ] = ");
		stream.WriteObject(this.iAc2Prio);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ Ac2User ] = ");
		stream.WriteObject(this.iAc2User);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ IdleTimes ] = ");
		stream.WriteObject(this.iIdleTimes);
		stream.WriteRaw(indent);
		stream.WriteRaw("[ PollInterval ] = ");
		stream.WriteObject(Integer.valueOf(this.iPollInterval));
		stream.WriteRaw(indent);
		stream.WriteRaw("[ KeepInput ] = ");
		stream.WriteObject(this.iKeepInput);		
		// v3
		stream.WriteRaw(indent);
		stream.WriteRaw("[ Sync ] = ");
		stream.WriteObject(this.iSync);				
		stream.WriteRaw(indent);
		stream.WriteRaw("[ SyncTimeout ] = ");
		stream.WriteObject(Integer.valueOf(this.iSyncTimeout));				
	}

	public void BG_ReadFrom(StreamTokenizer in) throws IOException,
			BG_EHRSyntaxError {
		new BG_THumanReadableInputStream(in);
	}

	/**
	 * Builds the template names for upload points. Global, user and file templates come from the
	 * config server under the lowercased server tree name, "jobid" is then removed, and two
	 * optional resource trees are added if they can be read. Any failure is printed and whatever
	 * was filled so far is returned, so the result is never null.
	 */
	public static T_TName GetTName1(CFS_TProxy aData) {
		T_TName retval = new T_TName();
		try {
			String serverTreeName = aData.GetServerTreeName().toLowerCase();
			T_TCFS.FillTempl(retval, aData, serverTreeName, "TemplateNames", "global", (String)null, "date,misc");
			T_TCFS.FillTempl(retval, aData, serverTreeName, "TemplateNames", "user", (String)null);
			T_TCFS.FillTempl(retval, aData, serverTreeName, "TemplateNames", "global", "file", "fileinfo");
			T_TCFS.FillTempl(retval, aData, serverTreeName, "TemplateNames", "global", "fileext", "fileinfo");
			T_TCFS.FillTempl(retval, aData, serverTreeName, "TemplateNames", "global", "filefolder", "fileinfo");
			T_TCFS.FillTempl(retval, aData, serverTreeName, "TemplateNames", "global", "filelocationname", "fileinfo");
			T_TCFS.FillTempl(retval, aData, serverTreeName, "TemplateNames", "global", "file1stfolder", "fileinfo");
			retval.UnDefine("jobid");
			
			BG_TTree tnames = null;
			try {
				// A missing or unreadable resource is swallowed by the empty catch, which leaves
				// tnames null so the Define below is skipped.
				tnames = (BG_TTree) aData.Get("Resources/tname_uploadcenter_v010");
			} catch (Throwable th) {}
			if (tnames != null) {
				retval.Define(tnames);
			}
			
			// Reset so that a failed second lookup cannot define the first tree again.
			tnames = null;
			try {
				tnames = (BG_TTree) aData.Get("Resources/tname_user_uploadcenter");
			} catch (Throwable th) {}
			if (tnames != null) {
				retval.Define(tnames);
			}
		} catch (Throwable t) {
			// Errors, such as a null server tree name, stop filling early but are not passed on to
			// the caller.
			t.printStackTrace();
		}
		return retval;
	}

	/**
	 * A new point has every field null or zero and no dirty bits set.
	 */
	public BUC_TPoint() {
	}

	/**
	 * Copies non-null fields into the dictionary under their column names, because Hashtable
	 * refuses null values, so an absent entry stands for null. The two int columns are always
	 * written as boxed Integers. Entries already present for null fields are left as they were.
	 */
	public void ToDict(Hashtable iDict) {

		if (iId != null)
			iDict.put(sId, iId);
		if (iName != null)
			iDict.put(sName, iName);
		if (iActive != null)
			iDict.put(sActive, iActive);
		if (iCreationDate != null)
			iDict.put(sCreationDate, iCreationDate);
		if (iProtocol != null)
			iDict.put(sProtocol, iProtocol);
		if (iHost != null)
			iDict.put(sHost, iHost);
		if (iUser != null)
			iDict.put(sUser, iUser);
		if (iPassword != null)
			iDict.put(sPassword, iPassword);
		if (iOpt1 != null)
			iDict.put(sOpt1, iOpt1);
		if (iOpt2 != null)
			iDict.put(sOpt2, iOpt2);
		if (iOpt3 != null)
			iDict.put(sOpt3, iOpt3);
		if (iOpt4 != null)
			iDict.put(sOpt4, iOpt4);
		if (iCustomerId != null)
			iDict.put(sCustomerId, iCustomerId);
		if (iAcType != null)
			iDict.put(sAcType, iAcType);
		if (iAcDest != null)
			iDict.put(sAcDest, iAcDest);
		if (iAcDest2 != null)
			iDict.put(sAcDest2, iAcDest2);
		if (iDescription != null)
			iDict.put(sDescription, iDescription);
		if (iAc2Type != null)
			iDict.put(sAc2Type, iAc2Type);
		if (iAc2Dest != null)
			iDict.put(sAc2Dest, iAc2Dest);
		if (iAc2Prio != null)
			iDict.put(sAc2Prio, iAc2Prio);
		if (iAc2User != null)
			iDict.put(sAc2User, iAc2User);
		if (iIdleTimes != null)
			iDict.put(sIdleTimes, iIdleTimes);
		iDict.put(sPollInterval, iPollInterval);
		if (iKeepInput != null)
			iDict.put(sKeepInput, iKeepInput);
		if (iSync != null)
			iDict.put(sSync, iSync);
		iDict.put(sSyncTimeout, iSyncTimeout);
	}

	/**
	 * Applies dictionary entries through the setters, so truncation and dirty flags behave as for
	 * direct calls. A missing or null entry leaves the field unchanged, so this path can never
	 * clear a field to null. A value of the wrong type throws ClassCastException at its cast.
	 */
	public void TakeInChanges(Hashtable iDict) {

		String s;
		Date d;
		Integer i;
		s = (String) iDict.get(sId);
		if (s != null)
			setId(s);

		s = (String) iDict.get(sName);
		if (s != null)
			setName(s);

		s = (String) iDict.get(sActive);
		if (s != null)
			setActive(s);

		d = (Date) iDict.get(sCreationDate);
		if (d != null)
			setCreationDate(d);

		s = (String) iDict.get(sProtocol);
		if (s != null)
			setProtocol(s);

		s = (String) iDict.get(sHost);
		if (s != null)
			setHost(s);

		s = (String) iDict.get(sUser);
		if (s != null)
			setUser(s);

		s = (String) iDict.get(sPassword);
		if (s != null)
			setPassword(s);

		s = (String) iDict.get(sOpt1);
		if (s != null)
			setOpt1(s);

		s = (String) iDict.get(sOpt2);
		if (s != null)
			setOpt2(s);

		s = (String) iDict.get(sOpt3);
		if (s != null)
			setOpt3(s);

		s = (String) iDict.get(sOpt4);
		if (s != null)
			setOpt4(s);

		s = (String) iDict.get(sCustomerId);
		if (s != null)
			setCustomerId(s);

		s = (String) iDict.get(sAcType);
		if (s != null)
			setAcType(s);

		s = (String) iDict.get(sAcDest);
		if (s != null)
			setAcDest(s);

		s = (String) iDict.get(sAcDest2);
		if (s != null)
			setAcDest2(s);

		s = (String) iDict.get(sDescription);
		if (s != null)
			setDescription(s);

		s = (String) iDict.get(sAc2Type);
		if (s != null)
			setAc2Type(s);

		s = (String) iDict.get(sAc2Dest);
		if (s != null)
			setAc2Dest(s);

		s = (String) iDict.get(sAc2Prio);
		if (s != null)
			setAc2Prio(s);

		s = (String) iDict.get(sAc2User);
		if (s != null)
			setAc2User(s);

		s = (String) iDict.get(sIdleTimes);
		if (s != null)
			setIdleTimes(s);

		// Unboxed to int for setPollInterval, so the sign-encoded value is taken as given.
		i = (Integer) iDict.get(sPollInterval);
		if (i != null)
			setPollInterval(i);

		s = (String) iDict.get(sKeepInput);
		if (s != null)
			setKeepInput(s);
		
		s = (String) iDict.get(sSync);
		if (s != null)
			setSync(s);
		
		i = (Integer) iDict.get(sSyncTimeout);
		if (i != null)
			setSyncTimeout(i);
	}

	/**
	 * Cuts s to at most i characters when i is zero or more: ("abcdef", 4) gives "abcd", and a
	 * string of length 4 keeps its content. A negative i or a null s returns s itself.
	 */
	private static final String Truncate(String s, int i) {
		String retval = s;
		if (s != null)
			if (i >= 0)
				if (s.length() >= i)
					retval = s.substring(0, i);
		return retval;
	}

	/**
	 * Cache rows are identified by the id alone, matching equals.
	 */
	public Object GetUniqueID() {
		return iId;
	}

	/**
	 * Returns the column that sCacheIdxs maps aCol to. An aCol outside the array throws, a mapped
	 * index outside 0..25 yields null, and the int columns come back boxed as Integer.
	 */
	public Object GetDataInColumn(int aCol) {
		Object result = null;
		switch (sCacheIdxs[aCol]) {
		case 0:
			result = iId;
			break;
		case 1:
			result = iName;
			break;
		case 2:
			result = iActive;
			break;
		case 3:
			result = iCreationDate;
			break;
		case 4:
			result = iProtocol;
			break;
		case 5:
			result = iHost;
			break;
		case 6:
			result = iUser;
			break;
		case 7:
			result = iPassword;
			break;
		case 8:
			result = iOpt1;
			break;
		case 9:
			result = iOpt2;
			break;
		case 10:
			result = iCustomerId;
			break;
		case 11:
			result = iAcType;
			break;
		case 12:
			result = iAcDest;
			break;
		case 13:
			result = iAcDest2;
			break;
		case 14:
			result = iOpt3;
			break;
		case 15:
			result = iOpt4;
			break;
		case 16:
			result = iDescription;
			break;
		case 17:
			result = iAc2Type;
			break;
		case 18:
			result = iAc2Dest;
			break;
		case 19:
			result = iAc2Prio;
			break;
		case 20:
			result = iAc2User;
			break;
		case 21:
			result = iIdleTimes;
			break;
		case 22:
			result = iPollInterval;
			break;
		case 23:
			result = iKeepInput;
			break;
		case 24:
			result = iSync;
			break;
		case 25:
			result = Integer.valueOf(iSyncTimeout);
			break;
		}
		return result;
	}

	/**
	 * Sets each placeholder that this template defines from the matching field, writing null as an
	 * empty string; placeholders the template does not define are left alone.
	 */
	public void FillTemplate(T_TName t) {
		// A T_EException from any call ends filling silently, which leaves the later placeholders
		// unset.
		try {
			String s;

			if (t.IsDefined(sTNUPName)) {
				s = getName();
				if (s == null)
					s = "";
				t.SetValue(sTNUPName, s);
			}

			if (t.IsDefined(sTNUPHost)) {
				s = getHost();
				if (s == null)
					s = "";
				else {
					// Only the part before the first colon is used, so "host:2121" becomes "host";
					// a host without a colon is used whole.
					int i = s.indexOf(':');
					if (i >= 0) {
						s = s.substring(0, i);
					}
				}
				t.SetValue(sTNUPHost, s);
			}

			if (t.IsDefined(sTNUPUser)) {
				s = getUser();
				if (s == null)
					s = "";
				t.SetValue(sTNUPUser, s);
			}

			if (t.IsDefined(sTNUPProtocol)) {
				s = getProtocol();
				if (s == null)
					s = "";
				t.SetValue(sTNUPProtocol, s);
			}

			if (t.IsDefined(sTNUPPath)) {
				// For protocol "MAIL" the path is fixed to "INBOX"; otherwise Opt2 is used, with
				// its separators converted by FlipFlop.
				s = "MAIL".equals(getProtocol()) ? "INBOX" :
					getOpt2();
				if (s == null)
					s = "";
				else
					s = FlipFlop(s);

				t.SetValue(sTNUPPath, s);
			}

			if (t.IsDefined(sTNUPCust)) {
				s = getCustomerId();
				if (s == null)
					s = "";
				t.SetValue(sTNUPCust, s);
			}
		} catch (T_EException e) {
			// assert false
		}
	}

	// converts foreign path separators to the local one
	private static String FlipFlop(String s) {
		// Where the separator is "/", backslashes become slashes; otherwise slashes become
		// backslashes. For example, "in\data" gives "in/data" where the separator is "/".
		int cfrom = File.separator.equals("/") ? '\\' : '/';
		int cto = File.separator.equals("/") ? '/' : '\\';
		char[] c = new char[s.length()];
		s.getChars(0, c.length, c, 0);
		int nr = 0;
		for (int i = 0; i < c.length; ++i) {
			if (c[i] == cfrom) {
				c[i] = (char) cto;
				nr++;
			}
		}
		// A new String is built only when some character changed; otherwise the argument itself is
		// returned.
		if (nr > 0)
			s = new String(c, 0, c.length);

		return s;
	}
	
	// iIdleTimes holds space separated "hh:mm" start/end pairs
	public boolean isIdle(String now) {

		boolean rc = false;
		// A null or empty iIdleTimes means the point is never idle.
		if(iIdleTimes != null && iIdleTimes.length() > 0) {
			// Splits on single spaces, so a double space yields an empty token, and an odd token
			// count makes times[i+1] throw when the last pair is reached.
			final String[] times = iIdleTimes.split(" ");
			// The loop stops at the first pair that matches.
			for(int i = 0; !rc && i < times.length; i+=2) {
				// Times are compared as text, which orders them correctly only for zero-padded
				// "hh:mm" such as NowAshhmm produces. When start is before end, the range runs
				// from start inclusive to end exclusive, so "08:00 12:00" covers "08:00" through
				// "11:59".
				if (times[i].compareTo(times[i+1]) < 0) {
					if (now.compareTo(times[i]) >= 0 && 
						now.compareTo(times[i+1]) < 0) {
						rc = true;
					}
				} else {
					// Otherwise the range wraps past midnight: "22:00 06:00" is idle from "22:01"
					// through "23:59" and from "00:00" through "06:00". Here the start is
					// exclusive and the end inclusive, and a pair with equal start and end makes
					// every time idle.
					if (now.compareTo(times[i]) > 0 ||
 						now.compareTo(times[i+1]) <= 0) {
						rc = true;
					}
				}
			}
		}
		
		return rc;
	}

	/**
	 * Uses the current time of the default Calendar, so the result depends on the JVM's default
	 * time zone.
	 */
	public boolean isIdle() {
		return isIdle(NowAshhmm(Calendar.getInstance()));
	}
	/**
	 * Zero-pads hour and minute to two digits on the 24-hour clock, so 7:05 in the morning gives
	 * "07:05".
	 */
	public static String NowAshhmm(Calendar gc) {
		String locHour = "" + gc.get(Calendar.HOUR_OF_DAY);
		if (locHour.length() < 2) locHour = "0" + locHour;
		String locMinute = "" + gc.get(Calendar.MINUTE);
		if (locMinute.length() < 2) locMinute = "0" + locMinute;
		return locHour + ":" + locMinute;
	}
	
}
