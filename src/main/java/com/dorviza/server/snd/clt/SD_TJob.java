/*
 * Holds one job row as a mutable record and moves it between a column dictionary, a versioned
 * binary stream, a readable text dump and a cached table view. Each setter compares the new value
 * with the stored one, and only on a real change stores it and sets that column's bit in a dirty
 * mask. GetColsToUpd and GetColsToUpd2 later turn the set bits into column-to-value tables until
 * ClearDirtyFlags or ClearDirtyFlag resets them. FromDict builds a job by writing fields directly,
 * so a fresh job starts with no dirty bits, while the TakeInChanges methods route incoming values
 * through the setters so changes are flagged. String columns are cut to per-column limits held in
 * a static table that SetLengths can replace, and that table is shared by every instance.
 */
package com.dorviza.server.snd.clt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;

import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public final class SD_TJob implements Cloneable, BG_IPackable, BG_IHumanReadable, BG_ICacheData {

    /**
     * Object.clone makes a shallow copy, so the clone shares the Date, BG_TURL and contents
     * objects with the original, and it keeps the original's dirty mask.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Stream format tags: BG_Pack always writes the newest one, and BG_UnPack compares the tag it
     * reads with these to decide how many trailing fields to read.
     */
    static private final Short sVersion2 = (short) 2;
    static private final Short sVersion3 = (short) 3;
    static private final Short sVersion4 = (short) 4;
    /**
     * Returned by getPageNr and getPageCount when no value is stored, and put in place of a
     * missing page number or page count by FromDict.
     */
    static private final Short sPage1 = (short) 1; // Always start counting at 1 ...

    /**
     * getRejectedReason puts this in front of a rejection code that lacks it, to build a
     * translation key.
     */
    static private final String sErrRejectedPrefix = "gangruns.err.";

    static public final String sStateHold = "20";
    static public final String sStateWait = "30";
    static public final String sStateRej = "40";

    static public final String sRejectedSizeUnexisting = "SIZE-UNEXISTING";
    static public final String sRejectedSizeNoStock = "SIZE-NOSTOCK";

    /**
     * Rotation values; setRotation stores any string cut to its column limit, so nothing in this
     * class checks a value against this set.
     */
    public static final String sRotationAny = "any";
    public static final String sRotationSub = "sub";

    public static final String sRotation0 = "0";
    public static final String sRotation90 = "90";
    public static final String sRotation180 = "180";
    public static final String sRotation270 = "270";

    /**
     * Maximum length per column index, where -1 means no limit; setters and FromDict read entries
     * by fixed index up to 26, so a replacement array needs at least 27 entries.
     */
    static private int[] sLengths;

    /**
     * Maps a cache column number to a field index for GetDataInColumn; the static block fills it
     * as an identity map.
     */
    static private short[] sCacheIdxs;

    static {
        // Initialy, all columns have unlimited lengths:
        sLengths = new int[SD_IIF.sSnDJobsCols.length];
        for (int i = 0; i < sLengths.length; i++)
            sLengths[i] = -1;
        // The cached-data-columns map one-to-one onto the job columns:
        sCacheIdxs = new short[SD_IIF.sSnDJobsCols.length];
        for (short i = 0; i < sCacheIdxs.length; i++)
            sCacheIdxs[i] = i;
    }

    /**
     * Keeps the caller's array by reference and affects only values set or read from a dictionary
     * afterwards; values already stored are not cut again.
     */
    static public void SetLengths(int[] pLengths) { sLengths = pLengths; }

    /**
     * Equality rests only on the id, so a job whose id is null equals nothing, not even itself.
     */
    public boolean equals(Object obj) {
        boolean rez = false;
        if (iId != null && obj != null && obj instanceof SD_TJob)
            rez = iId.equals(((SD_TJob) obj).getId());
        return rez;
    }

    /**
     * Bit i of the dirty mask belongs to column index i in the shared column-name array, for
     * example sFId is 1<<0 for column 0 and sFRejectedArgs is 1<<26 for column 26.
     */
    static public final int sFId              = 0x00000001;
    static public final int sFSubstrate       = 0x00000002;
    static public final int sFFileName        = 0x00000004;
    static public final int sFFolder          = 0x00000008;
    static public final int sFSubmitDate      = 0x00000010;
    static public final int sFDueDate         = 0x00000020;
    static public final int sFCustomerId      = 0x00000040;
    static public final int sFSubstrateSize   = 0x00000080;
    static public final int sFScale           = 0x00000100;
    static public final int sFQuantity        = 0x00000200;
    static public final int sFQuantityRemaining = 0x00000400;
    static public final int sFContents        = 0x00000800;
    static public final int sFGroupingKey1    = 0x00001000;
    static public final int sFGroupingKey2    = 0x00002000;
    static public final int sFGroupingKey3    = 0x00004000;
    static public final int sFGroupingKey4    = 0x00008000;
    static public final int sFOnHold          = 0x00010000;
    static public final int sFForceOut        = 0x00020000;
    static public final int sFDueDateAlarm    = 0x00040000;
    static public final int sFRejected        = 0x00080000;
    static public final int sFState           = 0x00100000;
    static public final int sFExtId           = 0x00200000;
    static public final int sFPageNr          = 0x00400000;
    static public final int sFPageCount       = 0x00800000;
    static public final int sFRotation        = 0x01000000;
    static public final int sFJID             = 0x02000000;
    static public final int sFRejectedArgs    = 0x04000000;

    /**
     * Column names are taken by position from the shared column array, so these indexes must
     * follow its order, as must the sLengths indexes used by the setters and the cases in
     * GetDataInColumn.
     */
    static public final String sId = SD_IIF.sSnDJobsCols[0];
    static public final String sSubstrate = SD_IIF.sSnDJobsCols[1];
    static public final String sFileName = SD_IIF.sSnDJobsCols[2];
    static public final String sFolder = SD_IIF.sSnDJobsCols[3];
    static public final String sSubmitDate = SD_IIF.sSnDJobsCols[4];
    static public final String sDueDate = SD_IIF.sSnDJobsCols[5];
    static public final String sCustomerId = SD_IIF.sSnDJobsCols[6];
    static public final String sSubstrateSize = SD_IIF.sSnDJobsCols[7];
    static public final String sScale = SD_IIF.sSnDJobsCols[8];
    static public final String sQuantity = SD_IIF.sSnDJobsCols[9];
    static public final String sQuantityRemaining = SD_IIF.sSnDJobsCols[10];
    static public final String sContents = SD_IIF.sSnDJobsCols[11];
    static public final String sGroupingKey1 = SD_IIF.sSnDJobsCols[12];
    static public final String sGroupingKey2 = SD_IIF.sSnDJobsCols[13];
    static public final String sGroupingKey3 = SD_IIF.sSnDJobsCols[14];
    static public final String sGroupingKey4 = SD_IIF.sSnDJobsCols[15];
    static public final String sOnHold = SD_IIF.sSnDJobsCols[16];
    static public final String sForceOut = SD_IIF.sSnDJobsCols[17];
    static public final String sDueDateAlarm = SD_IIF.sSnDJobsCols[18];
    static public final String sRejected = SD_IIF.sSnDJobsCols[19];
    static public final String sState = SD_IIF.sSnDJobsCols[20];
    static public final String sExtId = SD_IIF.sSnDJobsCols[21];
    static public final String sPageNr = SD_IIF.sSnDJobsCols[22];
    static public final String sPageCount = SD_IIF.sSnDJobsCols[23];
    static public final String sRotation = SD_IIF.sSnDJobsCols[24];
    static public final String sJID = SD_IIF.sSnDJobsCols[25];
    static public final String sRejectedArgs = SD_IIF.sSnDJobsCols[26];

    /**
     * OR of the sF* bits for fields changed through setters since the last clear; BG_Pack and
     * BG_UnPack carry it along, so it survives a round trip.
     */
    private int iDirtyFlags;

    private String iId;
    private String iSubstrate;
    private String iFileName;
    private BG_TURL iFolder;
    private Date iSubmitDate;
    private Date iDueDate;
    private Date iDueDateAlarm;
    private String iCustomerId;
    private String iSubstrateSize;
    private Double iScale;
    private Integer iQuantity;
    private Integer iQuantityRemaining;
    private String iGroupingKey1;
    private String iGroupingKey2;
    private String iGroupingKey3;
    private String iGroupingKey4;
    /**
     * Holds either a readable-text string or a Hashtable, as getContentsAsObj shows, or any other
     * object passed to setContents, FromDict or BG_UnPack.
     */
    private Object iContents;
    /**
     * "Y" means set; the setters only ever store "Y" or "N", while null or any other value read
     * from a dictionary or stream counts as not set.
     */
    private String iOnHold;
    private String iForceOut;
    private String iRejected;
    private String iRejectedArgs;
    private String iState;
    private String iExtId;
    private Short iPageNr;
    private Short iPageCount;
    private String iRotation;
    private String iJID;

    /**
     * Customer id and the four grouping keys start as empty strings rather than null, so ToDict
     * writes them even when nothing else sets them; no dirty bit is set here.
     */
    public SD_TJob() {
        iDirtyFlags = 0;
        iCustomerId = "";
        iGroupingKey1 = "";
        iGroupingKey2 = "";
        iGroupingKey3 = "";
        iGroupingKey4 = "";
    }

    public String getId() { return iId; }
    public String getSubstrate() { return iSubstrate; }
    public String getFileName() { return iFileName; }
    public BG_TURL getFolder() { return iFolder; }
    public Date getSubmitDate() { return iSubmitDate; }
    public Date getDueDate() { return iDueDate; }
    public Date getDueDateAlarm() { return iDueDateAlarm; }
    public String getCustomerId() { return iCustomerId; }
    public String getSubstrateSize() { return iSubstrateSize; }
    /**
     * A missing scale reads as -1.0, so setScale(-1.0) on a fresh job changes nothing and sets no
     * bit.
     */
    public double getScale() { return iScale != null ? iScale.doubleValue() : -1.0; }
    /**
     * A missing quantity reads as 0, which is the baseline setQuantity compares against.
     */
    public Integer getQuantity() { return iQuantity != null ? iQuantity : Integer.valueOf(0); }
    public Integer getQuantityRemaining() { return iQuantityRemaining != null ? iQuantityRemaining : Integer.valueOf(0); }
    public String getGroupingKey1() { return iGroupingKey1; }
    public String getGroupingKey2() { return iGroupingKey2; }
    public String getGroupingKey3() { return iGroupingKey3; }
    public String getGroupingKey4() { return iGroupingKey4; }
    public String getRejected() { return iRejected; }
    public String getRejectedArgs() { return iRejectedArgs; }
    public String getState() { return iState; }
    public String getExtId() { return iExtId; }
    public String getRotation() { return iRotation; }
    public String getJID() { return iJID; }
    /**
     * Falls back to page 1 for both getters, because page counting starts at 1.
     */
    public Short getPageNr() { return iPageNr != null ? iPageNr : sPage1; }
    public Short getPageCount() { return iPageCount != null ? iPageCount : sPage1; }

    public boolean isOnHold() { return "Y".equals(iOnHold); }
    public boolean isForceOut() { return "Y".equals(iForceOut); }
    /**
     * An empty string counts as not rejected, although getRejectedReason still builds a key from
     * it.
     */
    public boolean isRejected() { return iRejected != null && iRejected.length() > 0; }
    /**
     * Builds the translation key by adding the error prefix only if it is absent, for example
     * "SIZE-NOSTOCK" becomes "gangruns.err.SIZE-NOSTOCK" and a value that already starts with
     * "gangruns.err." is used as it is. When arguments are present, they are decoded and passed to
     * Loc.translateV for substitution.
     */
    public String getRejectedReason() {
        String rez = null;
        if (iRejected != null) {
            String id = iRejected.startsWith(sErrRejectedPrefix) ? iRejected : (sErrRejectedPrefix + iRejected);
            rez = iRejectedArgs == null ? Loc.translate(id) : Loc.translateV(id, getRejectedArgsVec());
        }
        return rez;
    }
    /**
     * Decodes iRejectedArgs, which is readable text holding a Vector, and returns null when there
     * are no arguments or when decoding fails; a failure prints a stack trace but is not rethrown.
     */
    private Vector<String> getRejectedArgsVec() {
        Vector rez = null;
        if (iRejectedArgs == null)
            return rez;
        try {
            rez = (Vector) new BG_THumanReadableInputStream(new StringReader(iRejectedArgs)).ReadObject();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return rez;
    }

    /**
     * The customer id column counts as a fifth grouping key here, and any other sub-column name
     * gives null.
     */
    public String getGroupingKey(String pSubcolumn) {
        String rez = null;
        if (SD_IIF.sSnDJobsCols[6].equals(pSubcolumn))
            rez = getCustomerId();
        else if (SD_IIF.sSnDJobsCols[12].equals(pSubcolumn))
            rez = getGroupingKey1();
        else if (SD_IIF.sSnDJobsCols[13].equals(pSubcolumn))
            rez = getGroupingKey2();
        else if (SD_IIF.sSnDJobsCols[14].equals(pSubcolumn))
            rez = getGroupingKey3();
        else if (SD_IIF.sSnDJobsCols[15].equals(pSubcolumn))
            rez = getGroupingKey4();
        return rez;
    }

    /**
     * Uses the same five sub-column names as getGroupingKey, and any other name is ignored; each
     * branch goes through a normal setter, so truncation and dirty bits apply.
     */
    public void setGroupingKey(String pSubcolumn, String pValue) {
        if (SD_IIF.sSnDJobsCols[6].equals(pSubcolumn))
            setCustomerId(pValue);
        else if (SD_IIF.sSnDJobsCols[12].equals(pSubcolumn))
            setGroupingKey1(pValue);
        else if (SD_IIF.sSnDJobsCols[13].equals(pSubcolumn))
            setGroupingKey2(pValue);
        else if (SD_IIF.sSnDJobsCols[14].equals(pSubcolumn))
            setGroupingKey3(pValue);
        else if (SD_IIF.sSnDJobsCols[15].equals(pSubcolumn))
            setGroupingKey4(pValue);
    }

    public Object getContents() {
        return iContents;
    }

    /**
     * Readable-text strings are parsed into an object, Hashtables are returned as they are, and
     * null or any other type gives null. Parse errors are passed on to the caller, and ToDict and
     * GetDataInColumn each handle them differently.
     */
    public Object getContentsAsObj() throws Exception {
        Object rez = null;
        if (iContents != null && iContents instanceof String)
            rez = new BG_THumanReadableInputStream(new StringReader((String) iContents)).ReadObject();
        else if (iContents !=null && iContents instanceof Hashtable)
            rez = iContents;
        return rez;
    }

    /**
     * Unlike the other setters this one neither truncates nor sets a dirty bit, so an external-id
     * change never shows up in GetColsToUpd or GetColsToUpd2.
     */
    public void setExtId(String pNew) {
        iExtId = pNew;
    }

    /**
     * Change test shared by most setters: the value counts as unchanged if it equals the stored
     * one or if both are null. Only a change stores the value and sets the bit, so calling again
     * with the same value never marks the job dirty.
     */
    public void setId(String pNew) {
        boolean r = false;
        if (pNew != null)
            r = pNew.equals(iId);
        else if (iId == null)
            r = true;
        if (!r) {
            iId = pNew;
            iDirtyFlags |= sFId;
        }
    }

    public void setState(String pNew) {
        boolean r = false;
        if (pNew != null)
            r = pNew.equals(iState);
        else if (iState == null)
            r = true;
        if (!r) {
            iState = pNew;
            iDirtyFlags |= sFState;
        }
    }

    public void setFileName(String pNew) {
        // Truncation comes before the comparison, so if the stored name is "ABCD" and the limit is
        // 4, passing "ABCDEF" cuts it to "ABCD", finds it equal, and sets no bit.
        pNew = Truncate(pNew, sLengths[2]);
        boolean r = false;
        if (pNew != null)
            r = pNew.equals(iFileName);
        else if (iFileName == null)
            r = true;
        if (!r) {
            iFileName = pNew;
            iDirtyFlags |= sFFileName;
        }
    }

    public void setFolder(BG_TURL pNew) {
        // pNew must be non-null, since toString2 is called on it at once. A stored null folder
        // compares as "", and only the comparison uses the cut text, while the stored folder is
        // pNew itself.
        String s = Truncate(pNew.toString2(), sLengths[3]);
        boolean r = false;
        if (s != null)
            r = s.equals(iFolder != null ? iFolder.toString2() : "");
        else if (iFolder == null)
            r = true;
        if (!r) {
            iFolder = pNew;
            iDirtyFlags |= sFFolder;
        }
    }

    public void setSubstrate(String pNew) {
        pNew = Truncate(pNew, sLengths[1]);
        boolean r = false;
        if (pNew != null)
            r = pNew.equals(iSubstrate);
        else if (iSubstrate == null)
            r = true;
        if (!r) {
            iSubstrate = pNew;
            iDirtyFlags |= sFSubstrate;
        }
    }

    public void setSubstrateSize(String pNew) {
        // An empty size is turned into null first, so "" and null count as the same and
        // GetColsToUpd2 sends it as BG_TAnyNull.
        if ("".equals(pNew))
            pNew = null;
        pNew = Truncate(pNew, sLengths[7]);
        boolean r = false;
        if (pNew != null)
            r = pNew.equals(iSubstrateSize);
        else if (iSubstrateSize == null)
            r = true;
        if (!r) {
            iSubstrateSize = pNew;
            iDirtyFlags |= sFSubstrateSize;
        }
    }

    public void setScale(double pNew) {
        boolean r = false;
        // Differences up to 1e-6 count as no change: with a stored 1.0, setScale(1.0000005) does
        // nothing, while setScale(1.00001) stores the value and flags it.
        if (Math.abs(getScale() - pNew) <= 1e-6)
            r = true;
        if (!r) {
            iScale = new Double(pNew);
            iDirtyFlags |= sFScale;
        }
    }

    public void setQuantity(int pNew) {
        // A null quantity counts as 0 here, so setQuantity(0) on a fresh job leaves the field null
        // and sets no bit; the same rule holds in setQuantityRemaining.
        if (getQuantity() - pNew != 0) {
            iQuantity = Integer.valueOf(pNew);
            iDirtyFlags |= sFQuantity;
        }
    }

    public void setQuantityRemaining(int pNew) {
        if (getQuantityRemaining() - pNew != 0) {
            iQuantityRemaining = Integer.valueOf(pNew);
            iDirtyFlags |= sFQuantityRemaining;
        }
    }

    public void setPageNr(short pNew) {
        // An empty field is always filled and flagged, even with the default 1, because the null
        // check runs before the getter's fallback to page 1.
        if (iPageNr == null || (getPageNr() - pNew != 0)) {
            iPageNr = Short.valueOf(pNew);
            iDirtyFlags |= sFPageNr;
        }
    }

    public void setPageCount(short pNew) {
        if (iPageCount == null || (getPageCount() - pNew != 0)) {
            iPageCount = Short.valueOf(pNew);
            iDirtyFlags |= sFPageCount;
        }
    }

    public void setRotation(String pNew) {
        pNew = Truncate(pNew, sLengths[24]);
        boolean r = false;
        if (pNew != null)
            r = pNew.equals(iRotation);
        else if (iRotation == null)
            r = true;
        if (!r) {
            iRotation = pNew;
            iDirtyFlags |= sFRotation;
        }
    }

    public void setGroupingKey1(String pNew) {
        pNew = Truncate(pNew, sLengths[12]);
        boolean r = false;
        if (pNew != null)
            r = pNew.equals(iGroupingKey1);
        else if (iGroupingKey1 == null)
            r = true;
        if (!r) {
            iGroupingKey1 = pNew;
            iDirtyFlags |= sFGroupingKey1;
        }
    }

    public void setGroupingKey2(String pNew) {
        pNew = Truncate(pNew, sLengths[13]);
        boolean r = false;
        if (pNew != null)
            r = pNew.equals(iGroupingKey2);
        else if (iGroupingKey2 == null)
            r = true;
        if (!r) {
            iGroupingKey2 = pNew;
            iDirtyFlags |= sFGroupingKey2;
        }
    }

    public void setGroupingKey3(String pNew) {
        pNew = Truncate(pNew, sLengths[14]);
        boolean r = false;
        if (pNew != null)
            r = pNew.equals(iGroupingKey3);
        else if (iGroupingKey3 == null)
            r = true;
        if (!r) {
            iGroupingKey3 = pNew;
            iDirtyFlags |= sFGroupingKey3;
        }
    }

    public void setGroupingKey4(String pNew) {
        pNew = Truncate(pNew, sLengths[15]);
        boolean r = false;
        if (pNew != null)
            r = pNew.equals(iGroupingKey4);
        else if (iGroupingKey4 == null)
            r = true;
        if (!r) {
            iGroupingKey4 = pNew;
            iDirtyFlags |= sFGroupingKey4;
        }
    }

    public void setCustomerId(String pNew) {
        pNew = Truncate(pNew, sLengths[6]);
        boolean r = false;
        if (pNew != null)
            r = pNew.equals(iCustomerId);
        else if (iCustomerId == null)
            r = true;
        if (!r) {
            iCustomerId = pNew;
            iDirtyFlags |= sFCustomerId;
        }
    }

    public void setSubmitDate(Date pNew) {
        boolean r = false;
        if (pNew != null)
            r = pNew.equals(iSubmitDate);
        else if (iSubmitDate == null)
            r = true;
        if (!r) {
            iSubmitDate = pNew;
            iDirtyFlags |= sFSubmitDate;
        }
    }

    public void setDueDate(Date pNew) {
        boolean r = false;
        if (pNew != null)
            r = pNew.equals(iDueDate);
        else if (iDueDate == null)
            r = true;
        if (!r) {
            iDueDate = pNew;
            iDirtyFlags |= sFDueDate;
        }
    }

    /**
     * Moves the alarm together with the due date so the gap between them stays the same: with the
     * due date at 10:00 and the alarm at 08:00, a new due date of 15:00 puts the alarm at 13:00.
     * If either date was missing the gap is 0 and the alarm equals the new due date. pNew must be
     * non-null.
     */
    private void setDueDateEx(Date pNew) {
        long dif = 0L;
        if (iDueDate != null && iDueDateAlarm != null)
            dif = iDueDate.getTime() - iDueDateAlarm.getTime();
        setDueDate(pNew);
        setDueDateAlarm(new Date(pNew.getTime() - dif));
    }

    public void setDueDateAlarm(Date pNew) {
        boolean r = false;
        if (pNew != null)
            r = pNew.equals(iDueDateAlarm);
        else if (iDueDateAlarm == null)
            r = true;
        if (!r) {
            iDueDateAlarm = pNew;
            iDirtyFlags |= sFDueDateAlarm;
        }
    }

    public void setRejected(String pNew) {
        pNew = Truncate(pNew, sLengths[19]);
        boolean r = false;
        if (pNew != null)
            r = pNew.equals(iRejected);
        else if (iRejected == null)
            r = true;
        if (!r) {
            iRejected = pNew;
            iDirtyFlags |= sFRejected;
        }
    }

    public void setRejectedArgs(String pNew) {
        pNew = Truncate(pNew, sLengths[26]);
        boolean r = false;
        if (pNew != null)
            r = pNew.equals(iRejectedArgs);
        else if (iRejectedArgs == null)
            r = true;
        if (!r) {
            iRejectedArgs = pNew;
            iDirtyFlags |= sFRejectedArgs;
        }
    }

    public void setJID(String pNew) {
        pNew = Truncate(pNew, sLengths[25]);
        boolean r = false;
        if (pNew != null)
            r = pNew.equals(iJID);
        else if (iJID == null)
            r = true;
        if (!r) {
            iJID = pNew;
            iDirtyFlags |= sFJID;
        }
    }

    /**
     * Always sets the bit, even when the same object is passed again, and no cut is applied.
     */
    public void setContents(Object pNew) {
        iContents = pNew;
        iDirtyFlags |= sFContents;
    }

    public void setOnHold(boolean pNew) {
        // Acts only when the boolean state flips: stored "Y" with false, or anything else with
        // true. So setOnHold(false) on a null field leaves it null and sets no bit; setForceOut
        // uses the same rule.
        if (("Y".equals(iOnHold)) ? !pNew : pNew) {
            iOnHold = pNew ? "Y" : "N";
            iDirtyFlags |= sFOnHold;
        }
    }

    public void setForceOut(boolean pNew) {
        if (("Y".equals(iForceOut)) ? !pNew : pNew) {
            iForceOut = pNew ? "Y" : "N";
            iDirtyFlags |= sFForceOut;
        }
    }

    /**
     * True if any bit of pFlags is set, so a mask of several bits checks for any change among
     * those columns.
     */
    private boolean IsDirty(final int pFlags) {
        return (iDirtyFlags & pFlags) != 0;
    }

    public void ClearDirtyFlags() {
        iDirtyFlags = 0;
    }

    /**
     * Clears only the given bits, for example ClearDirtyFlag(sFScale | sFQuantity) leaves every
     * other pending change in place.
     */
    public void ClearDirtyFlag(final int pFlag) {
        iDirtyFlags &= ~pFlag;
    }

    /**
     * Collects only the quantity-remaining, due date, alarm, hold, force-out and rejection
     * columns, so other dirty fields are not included here. It returns null, not an empty table,
     * when none of those columns is dirty. Dirty bits are not cleared.
     */
    public Hashtable GetColsToUpd() {
        Hashtable rez = new Hashtable(5);
        if (IsDirty(sFQuantityRemaining))
            rez.put(sQuantityRemaining, iQuantityRemaining);
        if (IsDirty(sFDueDate))
            rez.put(sDueDate, iDueDate);
        if (IsDirty(sFDueDateAlarm))
            rez.put(sDueDateAlarm, iDueDateAlarm);
        if (IsDirty(sFOnHold))
            rez.put(sOnHold, iOnHold);
        if (IsDirty(sFForceOut))
            rez.put(sForceOut, iForceOut);
        // Hashtable does not accept null values, so a rejection cleared to null is sent as the
        // BG_TAnyNull marker instead.
        if (IsDirty(sFRejected))
            rez.put(sRejected, iRejected == null ? BG_TAnyNull.sInstance : iRejected);
        if (IsDirty(sFRejectedArgs))
            rez.put(sRejectedArgs, iRejectedArgs == null ? BG_TAnyNull.sInstance : iRejectedArgs);
        if (rez.size() <= 0)
            rez = null;
        return rez;
    }

    /**
     * Wider set than GetColsToUpd, adding id, quantity, substrate, grouping keys, rotation, scale,
     * state and substrate size. Like GetColsToUpd it returns null when nothing it covers is dirty
     * and leaves the bits set.
     */
    public Hashtable<String, Object> GetColsToUpd2() {
        Hashtable rez = new Hashtable(5);
        if (IsDirty(sFId))
            rez.put(sId, iId);
        if (IsDirty(sFQuantity))
            rez.put(sQuantity, iQuantity);
        if (IsDirty(sFQuantityRemaining))
            rez.put(sQuantityRemaining, iQuantityRemaining);
        if (IsDirty(sFDueDate))
            rez.put(sDueDate, iDueDate);
        if (IsDirty(sFDueDateAlarm))
            rez.put(sDueDateAlarm, iDueDateAlarm);
        if (IsDirty(sFSubstrate))
            rez.put(sSubstrate, iSubstrate);
        if (IsDirty(sFGroupingKey1))
            rez.put(sGroupingKey1, iGroupingKey1);
        if (IsDirty(sFGroupingKey2))
            rez.put(sGroupingKey2, iGroupingKey2);
        if (IsDirty(sFGroupingKey3))
            rez.put(sGroupingKey3, iGroupingKey3);
        if (IsDirty(sFGroupingKey4))
            rez.put(sGroupingKey4, iGroupingKey4);
        if (IsDirty(sFRotation))
            rez.put(sRotation, iRotation);
        if (IsDirty(sFScale))
            rez.put(sScale, iScale);
        if (IsDirty(sFState))
            rez.put(sState, iState);
        if (IsDirty(sFSubstrate))
            rez.put(sSubstrate, iSubstrate);
        // Substrate size can be null after setSubstrateSize("") or null, so it also uses the null
        // marker.
        if (IsDirty(sFSubstrateSize))
            rez.put(sSubstrateSize, iSubstrateSize == null ? BG_TAnyNull.sInstance : iSubstrateSize);
        if (IsDirty(sFRejected))
            rez.put(sRejected, iRejected == null ? BG_TAnyNull.sInstance : iRejected);
        if (IsDirty(sFRejectedArgs))
            rez.put(sRejectedArgs, iRejectedArgs == null ? BG_TAnyNull.sInstance : iRejectedArgs);
        if (rez.size() <= 0)
            rez = null;
        return rez;
    }

    /**
     * Writes the newest format tag, then the dirty mask and every field in a fixed order;
     * BG_UnPack reads them in the same order, so any new field must go at the end together with a
     * new version tag.
     */
    public final void BG_Pack(BG_IOutputStream p) throws java.io.IOException {
        p.WriteObject(sVersion4);
        p.PushBG_TInt32(iDirtyFlags);
        p.WriteObject(iId);
        p.WriteObject(iSubstrate);
        p.WriteObject(iFileName);
        p.WriteObject(iFolder);
        p.WriteObject(iSubmitDate);
        p.WriteObject(iDueDate);
        p.WriteObject(iCustomerId);
        p.WriteObject(iSubstrateSize);
        p.WriteObject(iScale);
        p.WriteObject(iQuantity);
        p.WriteObject(iQuantityRemaining);
        p.WriteObject(iGroupingKey1);
        p.WriteObject(iGroupingKey2);
        p.WriteObject(iGroupingKey3);
        p.WriteObject(iGroupingKey4);
        p.WriteObject(iContents);
        p.WriteObject(iOnHold);
        p.WriteObject(iForceOut);
        p.WriteObject(iDueDateAlarm);
        p.WriteObject(iRejected);
        p.WriteObject(iState);
        p.WriteObject(iExtId);
        p.WriteObject(iPageNr);
        p.WriteObject(iPageCount);
        p.WriteObject(iRotation);   // Added in Version2
        p.WriteObject(iJID);        // Added in Version3
        p.WriteObject(iRejectedArgs);// Added in Version4
    }

    /**
     * Reads the tag first, then the fields in the order BG_Pack writes them; fields added in later
     * versions are read only when the tag is high enough.
     */
    public final void BG_UnPack(BG_IInputStream p) throws java.io.IOException {
        Short version = (Short) p.ReadObject();
        iDirtyFlags = p.PullBG_TInt32();
        iId = (String) p.ReadObject();
        iSubstrate = (String) p.ReadObject();
        iFileName = (String) p.ReadObject();
        iFolder = (BG_TURL) p.ReadObject();
        iSubmitDate = (Date) p.ReadObject();
        iDueDate = (Date) p.ReadObject();
        iCustomerId = (String) p.ReadObject();
        iSubstrateSize = (String) p.ReadObject();
        iScale = (Double) p.ReadObject();
        iQuantity = (Integer) p.ReadObject();
        iQuantityRemaining = (Integer) p.ReadObject();
        iGroupingKey1 = (String) p.ReadObject();
        iGroupingKey2 = (String) p.ReadObject();
        iGroupingKey3 = (String) p.ReadObject();
        iGroupingKey4 = (String) p.ReadObject();
        iContents = p.ReadObject();
        iOnHold = (String) p.ReadObject();
        iForceOut = (String) p.ReadObject();
        iDueDateAlarm = (Date) p.ReadObject();
        iRejected = (String) p.ReadObject();
        iState = (String) p.ReadObject();
        iExtId = (String) p.ReadObject();
        iPageNr = (Short) p.ReadObject();
        iPageCount = (Short) p.ReadObject();
        // Nested checks follow the order in which fields were added: a version-2 stream supplies
        // rotation only, so a job read from it keeps whatever JID and rejection arguments it held
        // before.
        if (version.shortValue() >= sVersion2.shortValue()) {
            iRotation = (String) p.ReadObject();
            if (version.shortValue() >= sVersion3.shortValue()) {
                iJID = (String) p.ReadObject();
                if (version.shortValue() >= sVersion4.shortValue()) {
                    iRejectedArgs = (String) p.ReadObject();
                }
            }
        }
    }

    /**
     * Writes a labelled readable dump, one "[ Name ] = value" entry per field, each entry starting
     * with the stream's indent string. Contents are written raw, not decoded.
     */
    public void BG_WriteTo(PrintWriter p) throws java.io.IOException {
        BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(p);
        String s = out.IndentString();
        out.WriteRawln("");
        out.WriteRaw(s);
        out.WriteRaw("[ Version ] = ");
        out.WriteObject(sVersion3);
        out.WriteRaw(s);
        out.WriteRaw("[ DirtyFlags ] = ");
        out.WriteObject(Integer.valueOf(iDirtyFlags));
        out.WriteRaw(s);
        out.WriteRaw("[ Id ] = ");
        out.WriteObject(iId);
        out.WriteRaw(s);
        out.WriteRaw("[ Substrate ] = ");
        out.WriteObject(iSubstrate);
        out.WriteRaw(s);
        out.WriteRaw("[ FileName ] = ");
        out.WriteObject(iFileName);
        out.WriteRaw(s);
        out.WriteRaw("[ Folder ] = ");
        out.WriteObject(iFolder);
        out.WriteRaw(s);
        out.WriteRaw("[ SubmitDate ] = ");
        out.WriteObject(iSubmitDate);
        out.WriteRaw(s);
        out.WriteRaw("[ DueDate ] = ");
        out.WriteObject(iDueDate);
        out.WriteRaw(s);
        out.WriteRaw("[ CustomerId ] = ");
        out.WriteObject(iCustomerId);
        out.WriteRaw(s);
        out.WriteRaw("[ SubstrateSize ] = ");
        out.WriteObject(iSubstrateSize);
        out.WriteRaw(s);
        out.WriteRaw("[ Scale ] = ");
        out.WriteObject(iScale);
        out.WriteRaw(s);
        out.WriteRaw("[ Quantity ] = ");
        out.WriteObject(iQuantity);
        out.WriteRaw(s);
        out.WriteRaw("[ QuantityRemaining ] = ");
        out.WriteObject(iQuantityRemaining);
        out.WriteRaw(s);
        out.WriteRaw("[ GroupingKey1 ] = ");
        out.WriteObject(iGroupingKey1);
        out.WriteRaw(s);
        out.WriteRaw("[ GroupingKey2 ] = ");
        out.WriteObject(iGroupingKey2);
        out.WriteRaw(s);
        out.WriteRaw("[ GroupingKey3 ] = ");
        out.WriteObject(iGroupingKey3);
        out.WriteRaw(s);
        out.WriteRaw("[ GroupingKey4 ] = ");
        out.WriteObject(iGroupingKey4);
        out.WriteRaw(s);
        out.WriteRaw("[ Contents ] = ");
        out.WriteObject(iContents);
        out.WriteRaw(s);
        out.WriteRaw("[ OnHold ] = ");
        out.WriteObject(iOnHold);
        out.WriteRaw(s);
        out.WriteRaw("[ ForceOut ] = ");
        out.WriteObject(iForceOut);
        out.WriteRaw(s);
        out.WriteRaw("[ DueDateAlarm ] = ");
        out.WriteObject(iDueDateAlarm);
        out.WriteRaw(s);
        out.WriteRaw("[ Rejected ] = ");
        out.WriteObject(iRejected);
        out.WriteRaw(s);
        out.WriteRaw("[ RejectedArgs ] = ");
        out.WriteObject(iRejectedArgs);
        out.WriteRaw(s);
        out.WriteRaw("[ State ] = ");
        out.WriteObject(iState);
        out.WriteRaw(s);
        out.WriteRaw("[ ExtId ] = ");
        out.WriteObject(iExtId);
        out.WriteRaw(s);
        out.WriteRaw("[ PageNr ] = ");
        out.WriteObject(iPageNr);
        out.WriteRaw(s);
        out.WriteRaw("[ PageCount ] = ");
        out.WriteObject(iPageCount);
        out.WriteRaw(s);
        out.WriteRaw("[ Rotation ] = ");
        out.WriteObject(iRotation);
        out.WriteRaw(s);
        out.WriteRaw("[ JID ] = ");
        out.WriteObject(iJID);

    }
    public void BG_ReadFrom(StreamTokenizer p) throws java.io.IOException, com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError {
        BG_THumanReadableInputStream in = new BG_THumanReadableInputStream(p);
    }

    /**
     * Fields are assigned directly rather than through setters, so the new job starts with a zero
     * dirty mask. Strings for substrate, file name, customer, size, grouping keys, external id,
     * rotation and JID are cut to their column limits, while id, hold, force-out and rejection
     * values are taken as they are. A key that is missing or holds null leaves the constructor
     * default in place.
     */
    static public SD_TJob FromDict(Hashtable pDict) {
        SD_TJob rez = new SD_TJob();
        // The whole read runs while holding the dictionary's monitor, the same lock Hashtable's
        // own methods use, so other code synchronizing on it cannot change the table partway
        // through.
        synchronized (pDict) {
            String s = (String) pDict.get(sId);
            if (s != null)
                rez.iId = s;

            s = (String) pDict.get(sSubstrate);
            if (s != null)
                rez.iSubstrate = Truncate(s, sLengths[1]);
            s = (String) pDict.get(sFileName);
            if (s != null)
                rez.iFileName = Truncate(s, sLengths[2]);

            BG_TURL t = (BG_TURL) pDict.get(sFolder);
            if (t != null)
                rez.iFolder = t;
            Date d = (Date) pDict.get(sSubmitDate);
            if (d != null)
                rez.iSubmitDate = d;
            d = (Date) pDict.get(sDueDate);
            if (d != null)
                rez.iDueDate = d;
            d = (Date) pDict.get(sDueDateAlarm);
            if (d != null)
                rez.iDueDateAlarm = d;

            s = (String) pDict.get(sCustomerId);
            if (s != null)
                rez.iCustomerId = Truncate(s, sLengths[6]);
            s = (String) pDict.get(sSubstrateSize);
            if (s != null)
                rez.iSubstrateSize = Truncate(s, sLengths[7]);
            // Runs after truncation, so a stored size of exactly "ANY" is replaced by "ANYSIZE"
            // without another cut.
            if ("ANY".equals(rez.iSubstrateSize))
                rez.iSubstrateSize = "ANYSIZE";

            Double dbl = (Double) pDict.get(sScale);
            if (dbl != null)
                rez.iScale = dbl;
            Integer i = (Integer) pDict.get(sQuantity);
            if (i != null)
                rez.iQuantity = i;

            i = (Integer) pDict.get(sQuantityRemaining);
            if (i != null)
                rez.iQuantityRemaining = i;

            s = (String) pDict.get(sGroupingKey1);
            if (s != null)
                rez.iGroupingKey1 = Truncate(s, sLengths[12]);
            s = (String) pDict.get(sGroupingKey2);
            if (s != null)
                rez.iGroupingKey2 = Truncate(s, sLengths[13]);
            s = (String) pDict.get(sGroupingKey3);
            if (s != null)
                rez.iGroupingKey3 = Truncate(s, sLengths[14]);
            s = (String) pDict.get(sGroupingKey4);
            if (s != null)
                rez.iGroupingKey4 = Truncate(s, sLengths[15]);

            // Contents are copied as they are, with no decoding and no null check, so a missing
            // key clears any constructor value.
            rez.iContents = pDict.get(sContents);
            s = (String) pDict.get(sOnHold);
            if (s != null)
                rez.iOnHold = s;
            s = (String) pDict.get(sForceOut);
            if (s != null)
                rez.iForceOut = s;
            s = (String) pDict.get(sRejected);
            if (s != null)
                rez.iRejected = s;
            s = (String) pDict.get(sRejectedArgs);
            if (s != null)
                rez.iRejectedArgs = s;
            s = (String) pDict.get(sExtId);
            if (s != null)
                rez.iExtId = Truncate(s, sLengths[21]);

            // Any Number type is accepted and narrowed to short, and a missing page number or
            // count becomes 1, so jobs built here never hold null page fields.
            Number n = (Number) pDict.get(sPageNr);
            if (n != null)
                rez.iPageNr = n.shortValue();
            else
                rez.iPageNr = sPage1;
            n = (Number) pDict.get(sPageCount);
            if (n != null)
                rez.iPageCount = n.shortValue();
            else
                rez.iPageCount = sPage1;
            s = (String) pDict.get(sRotation);
            if (s != null)
                rez.iRotation = Truncate(s, sLengths[24]);
            s = (String) pDict.get(sJID);
            if (s != null)
                rez.iJID = Truncate(s, sLengths[25]);
        }
        return rez;
    }

    /**
     * Only non-null fields are written, so keys already in pDict for fields that are null here are
     * left as they were. Dirty bits are neither read nor cleared.
     */
    public void ToDict(Hashtable pDict) {
        synchronized (pDict) {
            if (iId != null) pDict.put(sId, iId);
            if (iSubstrate != null) pDict.put(sSubstrate, iSubstrate);
            if (iFileName != null) pDict.put(sFileName, iFileName);
            if (iFolder != null) pDict.put(sFolder, iFolder);
            if (iSubmitDate != null) pDict.put(sSubmitDate, iSubmitDate);
            if (iDueDate != null) pDict.put(sDueDate, iDueDate);
            if (iDueDateAlarm != null) pDict.put(sDueDateAlarm, iDueDateAlarm);
            if (iCustomerId != null) pDict.put(sCustomerId, iCustomerId);
            if (iSubstrateSize != null) pDict.put(sSubstrateSize, iSubstrateSize);
            if (iScale != null) pDict.put(sScale, iScale);
            if (iQuantity != null) pDict.put(sQuantity, iQuantity);
            if (iQuantityRemaining != null) pDict.put(sQuantityRemaining, iQuantityRemaining);
            if (iGroupingKey1 != null) pDict.put(sGroupingKey1, iGroupingKey1);
            if (iGroupingKey2 != null) pDict.put(sGroupingKey2, iGroupingKey2);
            if (iGroupingKey3 != null) pDict.put(sGroupingKey3, iGroupingKey3);
            if (iGroupingKey4 != null) pDict.put(sGroupingKey4, iGroupingKey4);
            if (iOnHold != null) pDict.put(sOnHold, iOnHold);
            if (iForceOut != null) pDict.put(sForceOut, iForceOut);
            if (iRejected != null) pDict.put(sRejected, iRejected);
            if (iRejectedArgs != null) pDict.put(sRejectedArgs, iRejectedArgs);
            if (iExtId != null) pDict.put(sExtId, iExtId);
            if (iPageNr != null) pDict.put(sPageNr, iPageNr);
            if (iPageCount != null) pDict.put(sPageCount, iPageCount);
            if (iRotation != null) pDict.put(sRotation, iRotation);
            if (iJID != null) pDict.put(sJID, iJID);
            // Contents are put in decoded form when possible; if decoding fails, the raw contents
            // are put instead.
            if (iContents != null) {
                try {
                    pDict.put(sContents, getContentsAsObj());
                } catch (Throwable e) {
                    pDict.put(sContents, iContents);
                }
            }
        }
    }

    /**
     * Takes over only id, substrate, rejection and rejection arguments through the setters, so
     * changes are flagged. A missing or null value is skipped, so this cannot clear a field, and a
     * non-String value in those keys throws ClassCastException.
     */
    public void TakeInChanges(Hashtable pChanges) {
        String s = (String) pChanges.get(sId);
        if (s != null)
            setId(s);
        s = (String) pChanges.get(sSubstrate);
        if (s != null)
            setSubstrate(s);
        s = (String) pChanges.get(sRejected);
        if (s != null)
            setRejected(s);
        s = (String) pChanges.get(sRejectedArgs);
        if (s != null)
            setRejectedArgs(s);
    }

    /**
     * Rotation, due date and quantity are applied but never affect the result. Because IsDirty
     * also sees bits set before this call, the result is also true when one of those columns was
     * already dirty and not yet cleared.
     */
    public boolean TakeInChanges2(Map<String, Object> pChanges) {
        // Returns true when the substrate size, a grouping key or the scale actually changed
        boolean rez = false;
        String s = (String) pChanges.get(sRotation);
        if (s != null)
            setRotation(s);
        Date d = (Date) pChanges.get(sDueDate);
        // Uses setDueDateEx, so a new due date moves the alarm by the same amount.
        if (d != null)
            setDueDateEx(d);
        Number n = (Number) pChanges.get(sQuantity);
        if (n != null)
            setQuantity(n.intValue());
        Object o = pChanges.get(sSubstrateSize);
        if (o != null) {
            // Only substrate size can be cleared through this map, by sending the BG_TAnyNull
            // marker; other values are turned into text with toString.
            setSubstrateSize(o instanceof BG_TAnyNull ? null : o.toString());
            if (IsDirty(sFSubstrateSize))
                rez = true;
        }
        s = (String) pChanges.get(sGroupingKey1);
        if (s != null) {
            setGroupingKey1(s);
            if (IsDirty(sFGroupingKey1))
                rez = true;
        }
        s = (String) pChanges.get(sGroupingKey2);
        if (s != null) {
            setGroupingKey2(s);
            if (IsDirty(sFGroupingKey2))
                rez = true;
        }
        s = (String) pChanges.get(sGroupingKey3);
        if (s != null) {
            setGroupingKey3(s);
            if (IsDirty(sFGroupingKey3))
                rez = true;
        }
        s = (String) pChanges.get(sGroupingKey4);
        if (s != null) {
            setGroupingKey4(s);
            if (IsDirty(sFGroupingKey4))
                rez = true;
        }
        n = (Number) pChanges.get(sScale);
        if (n != null) {
            setScale(n.doubleValue());
            if (IsDirty(sFScale))
                rez = true;
        }
        return rez;
    }

    /**
     * Applies the widest set of incoming changes, one setter per key, so each real change gets its
     * own bit. Null or missing values are skipped. Due date again goes through setDueDateEx, and
     * quantities and scale accept any Number.
     */
    public void TakeInChanges3(Map<String, Object> pChanges) {
        String s = (String) pChanges.get(sId);
        if (s != null)
            setId(s);
        s = (String) pChanges.get(sState);
        if (s != null)
            setState(s);
        Number n = (Number) pChanges.get(sQuantityRemaining);
        if (n != null)
            setQuantityRemaining(n.intValue());

        s = (String) pChanges.get(sSubstrate);
        if (s != null)
            setSubstrate(s);
        s = (String) pChanges.get(sRejected);
        if (s != null)
            setRejected(s);
        s = (String) pChanges.get(sRejectedArgs);
        if (s != null)
            setRejectedArgs(s);
        s = (String) pChanges.get(sSubstrateSize);
        if (s != null)
            setSubstrateSize(s);
        s = (String) pChanges.get(sGroupingKey1);
        if (s != null)
            setGroupingKey1(s);
        s = (String) pChanges.get(sGroupingKey2);
        if (s != null)
            setGroupingKey2(s);
        s = (String) pChanges.get(sGroupingKey3);
        if (s != null)
            setGroupingKey3(s);
        s = (String) pChanges.get(sGroupingKey4);
        if (s != null)
            setGroupingKey4(s);

        s = (String) pChanges.get(sRotation);
        if (s != null)
            setRotation(s);

        Date d = (Date) pChanges.get(sDueDate);
        if (d != null)
            setDueDateEx(d);

        n = (Number) pChanges.get(sScale);
        if (n != null)
            setScale(n.doubleValue());
        n = (Number) pChanges.get(sQuantity);
        if (n != null)
            setQuantity(n.intValue());
    }

    /**
     * The id serves as the row key for the cached table, so a job with a null id has no key.
     */
    public Object GetUniqueID() {
        return iId;
    }

    /**
     * pCol is first mapped through sCacheIdxs, which holds 27 entries, so a pCol outside 0 to 26
     * throws ArrayIndexOutOfBoundsException before the switch runs.
     */
    public Object GetDataInColumn(int pCol) {
        switch (sCacheIdxs[pCol]) {
            case 0: return iId;
            case 1: return iSubstrate;
            case 2: return iFileName;
            case 3: return iFolder;
            case 4: return iSubmitDate;
            case 5: return iDueDate;
            case 6: return iCustomerId;
            case 7: return iSubstrateSize;
            case 8: return iScale;
            case 9: return iQuantity;
            case 10: return iQuantityRemaining;
            // Contents are shown in decoded form, and a decoding failure shows as null rather than
            // an error.
            case 11: try { return getContentsAsObj(); } catch (Throwable e) { return null; }
            case 12: return iGroupingKey1;
            case 13: return iGroupingKey2;
            case 14: return iGroupingKey3;
            case 15: return iGroupingKey4;
            case 16: return iOnHold;
            case 17: return iForceOut;
            case 18: return iDueDateAlarm;
            case 19: return iRejected;
            case 20: return iState;
            case 21: return iExtId;
            case 22: return iPageNr;
            case 23: return iPageCount;
            case 24: return iRotation;
            case 25: return iJID;
            case 26: return iRejectedArgs;
            default: return null;
        }
    }

    /**
     * A negative limit means no cut. A string shorter than the limit is returned as it is, and
     * anything else is cut to the limit: with a limit of 4, "ABC" stays "ABC" and "ABCDEF" becomes
     * "ABCD". Null is returned as null.
     */
    private static final String Truncate(String pInput, final int pDesiredLength) {
        String out = pInput;
        if (out != null) {
            if (pDesiredLength < 0)
                return pInput;
            if (out.length() < pDesiredLength)
                return pInput;
            out = out.substring(0, pDesiredLength);
        }
        return out;
    }

}
