/*
 * Holds one plate-separation row as nullable boxed fields and tracks which of them have changed.
 * Each setter normalises its input first: strings are cut to the per-column limit in sLengths,
 * doubles are compared within 1e-6, and unset counters read as 0. A setter writes the field and
 * sets a bit in one of three dirty-flag words only when the value really differs. GetColsToUpd
 * turns the set bits into a column-name map, and ClearDirtyFlags or the ClearDirtyFlag variants
 * reset them. BG_Pack and BG_UnPack move every field through a stream in one fixed, version-gated
 * order. ToDict and GetDataInColumn expose the values by their index in PL_IIF.sPlateSepsCols, and
 * identity rests on iId alone.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public final class PL_TPlateSepWrapper implements Cloneable, BG_IPackable, BG_IHumanReadable, BG_ICacheData
{

    /**
     * isTestStrip compares iMediaType with a literal equal to sMediaTypeTestStrip, so a change to
     * this value must be made in both places or test strips stop being detected.
     */
    public static final String sMediaTypePlate = "Plate";
    public static final String sMediaTypeSleeve = "Sleeve";
    public static final String sMediaTypeTestStrip = "TestStrip";
    /**
     * BG_Pack always writes sVersion8, and BG_UnPack checks the incoming number against each of
     * these constants to decide which trailing fields the stream holds. Adding a field therefore
     * needs four changes: a new constant, a write at the end of BG_Pack, a new gated block at the
     * end of BG_UnPack, and the version written by BG_Pack and BG_WriteTo.
     */
    private static final Short sVersion3 = new Short((short)3);
    private static final Short sVersion4 = new Short((short)4);
    private static final Short sVersion5 = new Short((short)5);
    private static final Short sVersion6 = new Short((short)6);
    private static final Short sVersion7 = new Short((short)7);
    private static final Short sVersion8 = new Short((short)8);
    /**
     * Holds the maximum string length per column, indexed like PL_IIF.sPlateSepsCols. The static
     * initialiser fills it with -1, which Truncate treats as "no limit". The array is shared by
     * every instance, and SetLengths can replace it.
     */
    private static int sLengths[];
    /**
     * Maps the index that GetDataInColumn receives to the column number its switch selects on. The
     * static initialiser sets it to the identity mapping, and no code in this class changes it
     * afterwards.
     */
    private static short sCacheIdxs[];
    /**
     * Bits of iDirtyFlags. Each value is a distinct power of two, so the values can be ORed into a
     * mask; for example, sFJobId | sFOrderId gives 12, which covers both fields.
     */
    public static final int sFId = 1;
    public static final int sFGroupId = 2;
    public static final int sFJobId = 4;
    public static final int sFOrderId = 8;
    public static final int sFJobDesc = 16;
    public static final int sFCustomerId = 32;
    public static final int sFCustomerName = 64;
    public static final int sFRequestDate = 128;
    public static final int sFDueDate = 256;
    public static final int sFPriority = 512;
    public static final int sFManufacturer = 1024;
    public static final int sFMediaType = 2048;
    public static final int sFBrand = 4096;
    public static final int sFThickness = 8192;
    public static final int sFInk = 16384;
    public static final int sFFolder = 32768;
    public static final int sFFile = 65536;
    public static final int sFCreator = 131072;
    public static final int sFImages = 262144;
    public static final int sFFlexoId = 524288;
    public static final int sFUsedArea = 0x100000;
    public static final int sFWaste = 0x200000;
    public static final int sFImagesDone = 0x400000;
    public static final int sFImagesErr = 0x800000;
    public static final int sFImagesCan = 0x1000000;
    public static final int sFDevice = 0x2000000;
    public static final int sFIdOnPlate = 0x4000000;
    public static final int sFGroupIdTS = 0x8000000;
    public static final int sFSizeV = 0x10000000;
    public static final int sFSizeH = 0x20000000;
    public static final int sFMergerPreviewF = 0x40000000;
    /**
     * Bits of iDirtyFlags2. These numbers reuse those of the first group (sFResolution and sFId
     * are both 1), so a mask from this group must go to the matching word's helper, such as
     * ClearDirtyFlag2. Passing it to ClearDirtyFlag would clear unrelated first-word bits.
     */
    public static final int sFResolution = 1;
    public static final int sFGroupingKey1 = 2;
    public static final int sFGroupingKey2 = 4;
    public static final int sFGroupingKey3 = 8;
    public static final int sFGroupingKey4 = 16;
    public static final int sFGroupingKey5 = 32;
    public static final int sFPosX = 64;
    public static final int sFPosY = 128;
    public static final int sFRotate = 256;
    public static final int sFImgTechn = 512;
    public static final int sFCutWF = 1024;
    public static final int sFWastePct = 2048;
    public static final int sFUsedAreaPct = 4096;
    public static final int sFQueuedOnCDITS = 8192;
    public static final int sFCutState = 16384;
    public static final int sFCutFinished = 32768;
    public static final int sFImagesCutDone = 65536;
    public static final int sFImagesCutErr = 131072;
    public static final int sFRotation = 262144;
    public static final int sFImagesPM = 0x80000;
    public static final int sFImagesOWF = 0x100000;
    public static final int sFImagesCDIQ = 0x200000;
    public static final int sFMergedPlates = 0x400000;
    public static final int sFTaskIdOWF = 0x800000;
    public static final int sFExpState = 0x1000000;
    public static final int sFExpFinished = 0x2000000;
    public static final int sFGlbState = 0x4000000;
    public static final int sFGlbFinished = 0x8000000;
    public static final int sFImagesExp = 0x10000000;
    public static final int sFHD = 0x20000000;
    public static final int sFLblOnPlate = 0x40000000;
    /**
     * This bit is the int sign bit, so the constant is negative. The |= and & tests still treat it
     * as an ordinary single bit.
     */
    public static final int sFLblPosition = 0x80000000;
    /**
     * Bits of iDirtyFlags3, again reusing small numbers. sFImagesCutCan and sFId are both 1, yet
     * they refer to different words.
     */
    public static final int sFImagesCutCan = 1;
    public static final int sFRotId = 2;
    public static final int sFStaggeredCut = 4;
    public static final int sFLblTxtAlignment = 8;
    public static final int sFLblPlateIdEnabled = 16;
    public static final int sFMQName = 32;
    /**
     * The static initialiser fills these with column names taken from PL_IIF.sPlateSepsCols.
     * TakeInChanges uses them as lookup keys and GetColsToUpd uses them as result keys, so each
     * key is exactly the string at that column index.
     */
    public static final String sJID;
    public static final String sFile;
    public static final String sFlexoId;
    public static final String sDevice;
    public static final String sUsedArea;
    public static final String sWaste;
    public static final String sUsedAreaPct;
    public static final String sWastePct;
    public static final String sImages;
    public static final String sImagesDone;
    public static final String sImagesErr;
    public static final String sImagesCan;
    public static final String sImagesCutDone;
    public static final String sImagesCutErr;
    public static final String sImagesCutCan;
    public static final String sRequestDate;
    public static final String sDueDate;
    public static final String sManufacturer;
    public static final String sMediaType;
    public static final String sBrand;
    public static final String sPriority;
    public static final String sThickness;
    public static final String sCreator;
    public static final String sPosX;
    public static final String sPosY;
    public static final String sRotate;
    public static final String sQueuedOnCDITS;
    public static final String sCutState;
    public static final String sCutFinished;
    public static final String sRotation;
    public static final String sImagesPM;
    public static final String sImagesOWF;
    public static final String sImagesCDIQ;
    public static final String sMergedPlates;
    public static final String sTaskIdOWF;
    public static final String sExpState;
    public static final String sExpFinished;
    public static final String sGlbState;
    public static final String sGlbFinished;
    public static final String sImagesExp;
    public static final String sHD;
    public static final String sMergerPreviewF;
    public static final String sRotId;
    public static final String sStaggeredCut;
    public static final String sMQName;
    /**
     * A null field means "unset". Most getters map null to a default such as 0, 0.0, 1 or -1, but
     * the pack, dictionary and column-access methods pass the null through.
     */
    private String iId;
    private String iGroupId;
    private String iRotId;
    private String iGroupIdTS;
    private String iJobId;
    private String iOrderId;
    private String iJobDesc;
    private String iCustomerId;
    private String iCustomerName;
    private Date iRequestDate;
    private Date iDueDate;
    private String iPriority;
    private String iManufacturer;
    private String iMediaType;
    private String iBrand;
    private Double iThickness;
    private String iInk;
    private Double iSizeV;
    private Double iSizeH;
    private String iCreator;
    private String iFolder;
    private String iFile;
    private Double iUsedArea;
    private Double iWaste;
    private Double iUsedAreaPct;
    private Double iWastePct;
    private Short iMergedPlates;
    private Short iImages;
    private Short iImagesPM;
    private Short iImagesOWF;
    private Short iImagesCDIQ;
    private Short iImagesExp;
    private Short iImagesDone;
    private Short iImagesErr;
    private Short iImagesCan;
    private Short iImagesCutDone;
    private Short iImagesCutErr;
    private Short iImagesCutCan;
    private String iFlexoId;
    private String iDevice;
    private String iIdOnPlate;
    private String iLblOnPlate;
    private String iLblPosition;
    /**
     * iModF is carried through packing, ToDict and GetDataInColumn but has no dirty bit. setModF
     * stores its value as given, without truncation.
     */
    private String iModF;
    private Integer iResolution;
    private String iGroupingKey1;
    private String iGroupingKey2;
    private String iGroupingKey3;
    private String iGroupingKey4;
    private String iGroupingKey5;
    /**
     * The setters set these three bit words, GetColsToUpd reads them, and the ClearDirtyFlag
     * methods reset them. BG_Pack and BG_UnPack also carry them, so the changed state of the
     * fields travels with the values.
     */
    private int iDirtyFlags;
    private int iDirtyFlags2;
    private int iDirtyFlags3;
    private Double iPosX;
    private Double iPosY;
    private Short iRotate;
    private String iImgTechn;
    private String iCutWF;
    private String iCutState;
    private Date iCutFinished;
    private String iQueuedOnCDITS;
    private String iRotation;
    private String iTaskIdOWF;
    private String iExpState;
    private Date iExpFinished;
    private String iGlbState;
    private Date iGlbFinished;
    private String iHD;
    private String iMergerPreviewF;
    /**
     * The constructor gives this field a non-null 0, because setStaggeredCut and getStaggeredCut
     * unbox it without checking for null.
     */
    private Short iStaggeredCut;
    private String iLblTxtAlignment;
    private String iLblPlateIdEnabled;
    private String iMQName;

    /**
     * Stores the caller's array reference itself, so the new limits apply to every instance at
     * once. The array needs an entry for each index the setters read, up to 69; a -1 entry leaves
     * that column untruncated.
     */
    static void SetLengths(int aLengths[])
    {
        sLengths = aLengths;
    }

    /**
     * Compares iId only, so two wrappers with the same id but different contents are equal. A
     * wrapper whose id is null equals nothing, not even itself. This matches hashCode, which also
     * uses only the id.
     */
    public boolean equals(Object aOb)
    {
        boolean lRes = false;
        if(iId != null && aOb != null && (aOb instanceof PL_TPlateSepWrapper))
            lRes = iId.equals(((PL_TPlateSepWrapper)aOb).getId());
        return lRes;
    }

    /**
     * Returns 0 for a null id, so hashing stays consistent with equals, under which such a wrapper
     * equals nothing.
     */
    public int hashCode()
    {
        return iId != null ? iId.hashCode() : 0;
    }

    /**
     * Object.clone makes a shallow copy. The Date fields are then shared between both copies,
     * while the boxed numbers and strings are immutable. The dirty-flag words are copied as they
     * are, so the clone reports the same pending changes.
     */
    public Object clone()
        throws CloneNotSupportedException
    {
        return super.clone();
    }

    public String getId()
    {
        return iId;
    }

    public String getGroupId()
    {
        return iGroupId;
    }

    /**
     * Falls back to iId while iRotId is unset. The constructor leaves iRotId null, so a new
     * wrapper reports its own id here.
     */
    public String getRotId()
    {
        return iRotId != null ? iRotId : iId;
    }

    public String getGroupIdTS()
    {
        return iGroupIdTS;
    }

    public String getJobId()
    {
        return iJobId;
    }

    public String getOrderId()
    {
        return iOrderId;
    }

    public String getTaskIdOWF()
    {
        return iTaskIdOWF;
    }

    public String getJobDesc()
    {
        return iJobDesc;
    }

    public String getCustomerId()
    {
        return iCustomerId;
    }

    public String getCustomerName()
    {
        return iCustomerName;
    }

    public Date getRequestDate()
    {
        return iRequestDate;
    }

    public Date getDueDate()
    {
        return iDueDate;
    }

    public Date getCutFinished()
    {
        return iCutFinished;
    }

    public String getManufacturer()
    {
        return iManufacturer;
    }

    public String getBrand()
    {
        return iBrand;
    }

    public String getMediaType()
    {
        return iMediaType;
    }

    public String getInk()
    {
        return iInk;
    }

    public String getCreator()
    {
        return iCreator;
    }

    public String getPriority()
    {
        return iPriority;
    }

    public String getCutState()
    {
        return iCutState;
    }

    public String getFlexoId()
    {
        return iFlexoId;
    }

    public String getDevice()
    {
        return iDevice;
    }

    public String getIdOnPlate()
    {
        return iIdOnPlate;
    }

    public String getLblOnPlate()
    {
        return iLblOnPlate;
    }

    public String getLblPosition()
    {
        return iLblPosition;
    }

    public String getModF()
    {
        return iModF;
    }

    /**
     * Each counter getter returns 0 while its field is unset, so callers cannot tell "unset" from
     * an explicit 0.
     */
    public short getMergedPlates()
    {
        return iMergedPlates != null ? iMergedPlates.shortValue() : 0;
    }

    /**
     * The image count reads as 1 when unset, unlike the other counters. setImages still treats an
     * unset field as different from every value, so setImages(1) on a new wrapper stores 1 and
     * marks the field dirty.
     */
    public short getImages()
    {
        return iImages != null ? iImages.shortValue() : 1;
    }

    public short getImagesPM()
    {
        return iImagesPM != null ? iImagesPM.shortValue() : 0;
    }

    public short getImagesOWF()
    {
        return iImagesOWF != null ? iImagesOWF.shortValue() : 0;
    }

    public short getImagesCDIQ()
    {
        return iImagesCDIQ != null ? iImagesCDIQ.shortValue() : 0;
    }

    public short getImagesExp()
    {
        return iImagesExp != null ? iImagesExp.shortValue() : 0;
    }

    public short getImagesDone()
    {
        return iImagesDone != null ? iImagesDone.shortValue() : 0;
    }

    public short getImagesErr()
    {
        return iImagesErr != null ? iImagesErr.shortValue() : 0;
    }

    public short getImagesCan()
    {
        return iImagesCan != null ? iImagesCan.shortValue() : 0;
    }

    public short getImagesCutDone()
    {
        return iImagesCutDone != null ? iImagesCutDone.shortValue() : 0;
    }

    public short getImagesCutErr()
    {
        return iImagesCutErr != null ? iImagesCutErr.shortValue() : 0;
    }

    public short getImagesCutCan()
    {
        return iImagesCutCan != null ? iImagesCutCan.shortValue() : 0;
    }

    /**
     * The double getters return 0.0 when unset, and the matching setters compare against this
     * value. That is why setting 0.0 on an unset field changes nothing.
     */
    public double getThickness()
    {
        return iThickness != null ? iThickness.doubleValue() : 0.0D;
    }

    public double getUsedArea()
    {
        return iUsedArea != null ? iUsedArea.doubleValue() : 0.0D;
    }

    public double getWaste()
    {
        return iWaste != null ? iWaste.doubleValue() : 0.0D;
    }

    public double getUsedAreaPct()
    {
        return iUsedAreaPct != null ? iUsedAreaPct.doubleValue() : 0.0D;
    }

    public double getWastePct()
    {
        return iWastePct != null ? iWastePct.doubleValue() : 0.0D;
    }

    public String getGroupingKey1()
    {
        return iGroupingKey1;
    }

    public String getGroupingKey2()
    {
        return iGroupingKey2;
    }

    public String getGroupingKey3()
    {
        return iGroupingKey3;
    }

    public String getGroupingKey4()
    {
        return iGroupingKey4;
    }

    public String getGroupingKey5()
    {
        return iGroupingKey5;
    }

    public String getImgTechn()
    {
        return iImgTechn;
    }

    public String getCutWF()
    {
        return iCutWF;
    }

    public String getQueuedOnCDITS()
    {
        return iQueuedOnCDITS;
    }

    public String getRotation()
    {
        return iRotation;
    }

    public String getExpState()
    {
        return iExpState;
    }

    public Date getExpFinished()
    {
        return iExpFinished;
    }

    public String getGlbState()
    {
        return iGlbState;
    }

    public Date getGlbFinished()
    {
        return iGlbFinished;
    }

    public String getHD()
    {
        return iHD;
    }

    public String getMergerPreviewF()
    {
        return iMergerPreviewF;
    }

    /**
     * Unboxes without a null check, relying on the constructor's 0 and on BG_UnPack only ever
     * replacing the field with a Short.
     */
    public short getStaggeredCut()
    {
        return iStaggeredCut.shortValue();
    }

    public String getLblTxtAlignment()
    {
        return iLblTxtAlignment;
    }

    public String getLblPlateIdEnabled()
    {
        return iLblPlateIdEnabled;
    }

    public String getMQName()
    {
        return iMQName;
    }

    public double getSizeV()
    {
        return iSizeV != null ? iSizeV.doubleValue() : 0.0D;
    }

    public double getSizeH()
    {
        return iSizeH != null ? iSizeH.doubleValue() : 0.0D;
    }

    /**
     * Width is the horizontal size and height is the vertical size; both read 0.0 while unset.
     */
    public double getWidth()
    {
        return getSizeH();
    }

    public double getHeight()
    {
        return getSizeV();
    }

    /**
     * Calling equals on the literal makes a null media type simply return false.
     */
    public boolean isTestStrip()
    {
        return "TestStrip".equals(iMediaType);
    }

    /**
     * Returns true only for a non-null, non-empty cut workflow name. An empty string counts the
     * same as unset.
     */
    public boolean needsCutting()
    {
        return iCutWF != null && iCutWF.length() > 0;
    }

    /**
     * Only the exact string "Y" counts as true; null, "N" and lowercase "y" all give false.
     */
    public boolean hasHD()
    {
        return "Y".equals(iHD);
    }

    public boolean isLblPlateIdEnabled()
    {
        return "Y".equals(iLblPlateIdEnabled);
    }

    /**
     * Maps a numeric key to a value: keys 1 to 5 give the grouping keys, 99 the customer id, 100
     * the resolution as text, 101 the imaging technique, 102 the cut workflow, 501 the rotation
     * and 502 the device. Any other number returns null. For example, key 100 returns "600" when
     * the resolution is 600 and "-1" when it is unset.
     */
    public String getGroupingKey(int aKey)
    {
        String lRes = null;
        if(aKey == 1)
            lRes = iGroupingKey1;
        else
        if(aKey == 2)
            lRes = iGroupingKey2;
        else
        if(aKey == 3)
            lRes = iGroupingKey3;
        else
        if(aKey == 4)
            lRes = iGroupingKey4;
        else
        if(aKey == 5)
            lRes = iGroupingKey5;
        else
        if(aKey == 99)
            lRes = getCustomerId();
        else
        if(aKey == 100)
            lRes = getResolutionS();
        else
        if(aKey == 101)
            lRes = iImgTechn;
        else
        if(aKey == 102)
            lRes = iCutWF;
        else
        if(aKey == 501)
            lRes = iRotation;
        else
        if(aKey == 502)
            lRes = iDevice;
        return lRes;
    }

    /**
     * Covers the same keys as getGroupingKey except 501 and 502, which can be read but not written
     * here; those keys and unknown ones are ignored. Each branch goes through the normal setter,
     * so truncation and dirty marking still apply. Key 100 parses its text through setResolutionS.
     */
    void setGroupingKey(int aKey, String aValue)
    {
        if(aKey == 1)
            setGroupingKey1(aValue);
        else
        if(aKey == 2)
            setGroupingKey2(aValue);
        else
        if(aKey == 3)
            setGroupingKey3(aValue);
        else
        if(aKey == 4)
            setGroupingKey4(aValue);
        else
        if(aKey == 5)
            setGroupingKey5(aValue);
        else
        if(aKey == 99)
            setCustomerId(aValue);
        else
        if(aKey == 100)
            setResolutionS(aValue);
        else
        if(aKey == 101)
            setImgTechn(aValue);
        else
        if(aKey == 102)
            setCutWF(aValue);
    }

    /**
     * Uses -1 as the sentinel for unset. setResolution compares against this value, so
     * setResolution(-1) on an unset field leaves it null and clean.
     */
    public int getResolution()
    {
        return iResolution != null ? iResolution.intValue() : -1;
    }

    /**
     * Gives the text form of getResolution, including "-1" when unset, so getGroupingKey(100)
     * never returns null.
     */
    private String getResolutionS()
    {
        return iResolution != null ? iResolution.toString() : "-1";
    }

    public double getPosX()
    {
        return iPosX != null ? iPosX.doubleValue() : 0.0D;
    }

    public double getPosY()
    {
        return iPosY != null ? iPosY.doubleValue() : 0.0D;
    }

    /**
     * Returns -1 when unset. setRotate does not use this value for its comparison; on an unset
     * field it stores any value, including 0 or -1.
     */
    public short getRotate()
    {
        return iRotate != null ? iRotate.shortValue() : -1;
    }

    public String getFolderStr()
    {
        return iFolder;
    }

    public String getFileName()
    {
        return iFile;
    }

    /**
     * Exceptions raised while parsing iFolder propagate to the caller. ToDict swallows them and
     * simply leaves the folder entry out.
     */
    public BG_TURL getFolderUrl()
        throws Exception
    {
        BG_TURL lRes = BG_TURL.FromString2(iFolder);
        return lRes;
    }

    /**
     * Joins the file name onto the parsed folder. With no file name the folder URL itself is
     * returned. Folder parsing errors propagate unchanged.
     */
    public BG_TURL getFileUrl()
        throws Exception
    {
        BG_TURL lFolder = getFolderUrl();
        BG_TURL lRes = iFile != null ? new BG_TURL(lFolder, iFile) : lFolder;
        return lRes;
    }

    /**
     * Stores the id without truncation or a dirty bit, so the id never appears in GetColsToUpd.
     * Changing it after the wrapper is placed in a hash-based collection changes its hashCode.
     */
    void setId(String aId)
    {
        iId = aId;
    }

    /**
     * This is the pattern shared by the string setters: truncate with this column's limit, then
     * compare, with null matching null, and write and flag only on a difference. With a limit of
     * 4, "GRP12345" is stored as "GRP1", and a later "GRP1" leaves the flags untouched.
     * GetColsToUpd has no entry for the group-id bit.
     */
    void setGroupId(String aGroupId)
    {
        boolean same = false;
        aGroupId = Truncate(aGroupId, sLengths[1]);
        if(aGroupId != null)
            same = aGroupId.equals(iGroupId);
        else
        if(iGroupId == null)
            same = true;
        if(!same)
        {
            iGroupId = aGroupId;
            iDirtyFlags |= 2;
        }
    }

    /**
     * Uses limit index 65 and bit sFRotId in the third word. Storing null makes getRotId fall back
     * to the id again.
     */
    void setRotId(String aRotId)
    {
        boolean same = false;
        aRotId = Truncate(aRotId, sLengths[65]);
        if(aRotId != null)
            same = aRotId.equals(iRotId);
        else
        if(iRotId == null)
            same = true;
        if(!same)
        {
            iRotId = aRotId;
            iDirtyFlags3 |= 2;
        }
    }

    /**
     * Compares against the unboxed current value, which the constructor guarantees is present. A
     * change sets sFStaggeredCut in the third word, and GetColsToUpd reports it.
     */
    void setStaggeredCut(short aStaggeredCut)
    {
        if(aStaggeredCut != iStaggeredCut.shortValue())
        {
            iStaggeredCut = new Short(aStaggeredCut);
            iDirtyFlags3 |= 4;
        }
    }

    /**
     * Uses limit index 46 and the sFGroupIdTS bit in the first word. GetColsToUpd has no column
     * entry for this bit.
     */
    void setGroupIdTS(String aGroupIdTS)
    {
        boolean same = false;
        aGroupIdTS = Truncate(aGroupIdTS, sLengths[46]);
        if(aGroupIdTS != null)
            same = aGroupIdTS.equals(iGroupIdTS);
        else
        if(iGroupIdTS == null)
            same = true;
        if(!same)
        {
            iGroupIdTS = aGroupIdTS;
            iDirtyFlags |= 0x8000000;
        }
    }

    /**
     * Uses limit index 2, the same column as sJID. The sFJobId bit it sets is not read by
     * GetColsToUpd.
     */
    void setJobId(String aJobId)
    {
        boolean same = false;
        aJobId = Truncate(aJobId, sLengths[2]);
        if(aJobId != null)
            same = aJobId.equals(iJobId);
        else
        if(iJobId == null)
            same = true;
        if(!same)
        {
            iJobId = aJobId;
            iDirtyFlags |= 4;
        }
    }

    /**
     * Uses limit index 52 and sets sFTaskIdOWF in the second word, which GetColsToUpd reads.
     */
    void setTaskIdOWF(String aTaskIdOWF)
    {
        boolean same = false;
        aTaskIdOWF = Truncate(aTaskIdOWF, sLengths[52]);
        if(aTaskIdOWF != null)
            same = aTaskIdOWF.equals(iTaskIdOWF);
        else
        if(iTaskIdOWF == null)
            same = true;
        if(!same)
        {
            iTaskIdOWF = aTaskIdOWF;
            iDirtyFlags2 |= 0x800000;
        }
    }

    void setOrderId(String aOrderId)
    {
        boolean same = false;
        aOrderId = Truncate(aOrderId, sLengths[3]);
        if(aOrderId != null)
            same = aOrderId.equals(iOrderId);
        else
        if(iOrderId == null)
            same = true;
        if(!same)
        {
            iOrderId = aOrderId;
            iDirtyFlags |= 8;
        }
    }

    void setJobDesc(String aJobDesc)
    {
        boolean same = false;
        aJobDesc = Truncate(aJobDesc, sLengths[4]);
        if(aJobDesc != null)
            same = aJobDesc.equals(iJobDesc);
        else
        if(iJobDesc == null)
            same = true;
        if(!same)
        {
            iJobDesc = aJobDesc;
            iDirtyFlags |= 0x10;
        }
    }

    void setCustomerId(String aCustomerId)
    {
        boolean same = false;
        aCustomerId = Truncate(aCustomerId, sLengths[5]);
        if(aCustomerId != null)
            same = aCustomerId.equals(iCustomerId);
        else
        if(iCustomerId == null)
            same = true;
        if(!same)
        {
            iCustomerId = aCustomerId;
            iDirtyFlags |= 0x20;
        }
    }

    void setCustomerName(String aCustomerName)
    {
        boolean same = false;
        aCustomerName = Truncate(aCustomerName, sLengths[6]);
        if(aCustomerName != null)
            same = aCustomerName.equals(iCustomerName);
        else
        if(iCustomerName == null)
            same = true;
        if(!same)
        {
            iCustomerName = aCustomerName;
            iDirtyFlags |= 0x40;
        }
    }

    /**
     * Dates are not truncated. Date.equals compares the millisecond instant, so a different Date
     * object holding the same time marks nothing. The caller's Date object is stored by reference,
     * so changing it later alters this field without setting a bit.
     */
    void setRequestDate(Date aRequestDate)
    {
        boolean same = false;
        if(aRequestDate != null)
            same = aRequestDate.equals(iRequestDate);
        else
        if(iRequestDate == null)
            same = true;
        if(!same)
        {
            iRequestDate = aRequestDate;
            iDirtyFlags |= 0x80;
        }
    }

    /**
     * Public, unlike most setters, but it follows the same compare-then-flag rule with the
     * sFDueDate bit.
     */
    public void setDueDate(Date aDueDate)
    {
        boolean same = false;
        if(aDueDate != null)
            same = aDueDate.equals(iDueDate);
        else
        if(iDueDate == null)
            same = true;
        if(!same)
        {
            iDueDate = aDueDate;
            iDirtyFlags |= 0x100;
        }
    }

    /**
     * Uses limit index 16 and the sFFolder bit. GetColsToUpd has no folder entry, and ToDict
     * publishes this value as a parsed URL rather than the raw string.
     */
    void setFolder(String aFolder)
    {
        boolean same = false;
        aFolder = Truncate(aFolder, sLengths[16]);
        if(aFolder != null)
            same = aFolder.equals(iFolder);
        else
        if(iFolder == null)
            same = true;
        if(!same)
        {
            iFolder = aFolder;
            iDirtyFlags |= 0x8000;
        }
    }

    /**
     * Uses limit index 17 with the sFFile bit, which GetColsToUpd reports under sFile.
     */
    void setFile(String aFile)
    {
        boolean same = false;
        aFile = Truncate(aFile, sLengths[17]);
        if(aFile != null)
            same = aFile.equals(iFile);
        else
        if(iFile == null)
            same = true;
        if(!same)
        {
            iFile = aFile;
            iDirtyFlags |= 0x10000;
        }
    }

    void setManufacturer(String aManufacturer)
    {
        boolean same = false;
        aManufacturer = Truncate(aManufacturer, sLengths[10]);
        if(aManufacturer != null)
            same = aManufacturer.equals(iManufacturer);
        else
        if(iManufacturer == null)
            same = true;
        if(!same)
        {
            iManufacturer = aManufacturer;
            iDirtyFlags |= 0x400;
        }
    }

    void setMediaType(String aMediaType)
    {
        boolean same = false;
        aMediaType = Truncate(aMediaType, sLengths[11]);
        if(aMediaType != null)
            same = aMediaType.equals(iMediaType);
        else
        if(iMediaType == null)
            same = true;
        if(!same)
        {
            iMediaType = aMediaType;
            iDirtyFlags |= 0x800;
        }
    }

    void setBrand(String aBrand)
    {
        boolean same = false;
        aBrand = Truncate(aBrand, sLengths[12]);
        if(aBrand != null)
            same = aBrand.equals(iBrand);
        else
        if(iBrand == null)
            same = true;
        if(!same)
        {
            iBrand = aBrand;
            iDirtyFlags |= 0x1000;
        }
    }

    /**
     * Treats values within 1e-6 as equal. If the current value is 1.14, then
     * setThickness(1.1400005) differs by 5e-7 and keeps the old value with no dirty bit. An unset
     * thickness reads as 0.0, so setThickness(0.0) leaves it null.
     */
    void setThickness(double aThickness)
    {
        boolean same = Math.abs(getThickness() - aThickness) <= 1.0000000000000001E-006D;
        if(!same)
        {
            iThickness = new Double(aThickness);
            iDirtyFlags |= 0x2000;
        }
    }

    void setInk(String aInk)
    {
        boolean same = false;
        aInk = Truncate(aInk, sLengths[14]);
        if(aInk != null)
            same = aInk.equals(iInk);
        else
        if(iInk == null)
            same = true;
        if(!same)
        {
            iInk = aInk;
            iDirtyFlags |= 0x4000;
        }
    }

    void setPriority(String aPriority)
    {
        boolean same = false;
        aPriority = Truncate(aPriority, sLengths[9]);
        if(aPriority != null)
            same = aPriority.equals(iPriority);
        else
        if(iPriority == null)
            same = true;
        if(!same)
        {
            iPriority = aPriority;
            iDirtyFlags |= 0x200;
        }
    }

    /**
     * The vertical size uses the same 1e-6 comparison and sets the sFSizeV bit in the first word.
     * That bit is absent from GetColsToUpd.
     */
    void setSizeV(double aSizeV)
    {
        boolean same = Math.abs(getSizeV() - aSizeV) <= 1.0000000000000001E-006D;
        if(!same)
        {
            iSizeV = new Double(aSizeV);
            iDirtyFlags |= 0x10000000;
        }
    }

    /**
     * The horizontal size likewise sets sFSizeH, which GetColsToUpd does not read.
     */
    void setSizeH(double aSizeH)
    {
        boolean same = Math.abs(getSizeH() - aSizeH) <= 1.0000000000000001E-006D;
        if(!same)
        {
            iSizeH = new Double(aSizeH);
            iDirtyFlags |= 0x20000000;
        }
    }

    void setCreator(String aCreator)
    {
        boolean same = false;
        aCreator = Truncate(aCreator, sLengths[15]);
        if(aCreator != null)
            same = aCreator.equals(iCreator);
        else
        if(iCreator == null)
            same = true;
        if(!same)
        {
            iCreator = aCreator;
            iDirtyFlags |= 0x20000;
        }
    }

    /**
     * Uses limit index 69, the last column in the mapping, and the sFMQName bit of the third word.
     */
    void setMQName(String aMQName)
    {
        boolean same = false;
        aMQName = Truncate(aMQName, sLengths[69]);
        if(aMQName != null)
            same = aMQName.equals(iMQName);
        else
        if(iMQName == null)
            same = true;
        if(!same)
        {
            iMQName = aMQName;
            iDirtyFlags3 |= sFMQName;
        }
    }

    /**
     * Uses limit index 53 and sFExpState in the second word, which GetColsToUpd reports.
     */
    void setExpState(String aExpState)
    {
        boolean same = false;
        aExpState = Truncate(aExpState, sLengths[53]);
        if(aExpState != null)
            same = aExpState.equals(iExpState);
        else
        if(iExpState == null)
            same = true;
        if(!same)
        {
            iExpState = aExpState;
            iDirtyFlags2 |= 0x1000000;
        }
    }

    /**
     * Compares as the other date setters do and sets sFExpFinished in the second word.
     */
    void setExpFinished(Date aExpFinished)
    {
        boolean same = false;
        if(aExpFinished != null)
            same = aExpFinished.equals(iExpFinished);
        else
        if(iExpFinished == null)
            same = true;
        if(!same)
        {
            iExpFinished = aExpFinished;
            iDirtyFlags2 |= 0x2000000;
        }
    }

    /**
     * Uses limit index 55 and sFGlbState in the second word.
     */
    void setGlbState(String aGlbState)
    {
        boolean same = false;
        aGlbState = Truncate(aGlbState, sLengths[55]);
        if(aGlbState != null)
            same = aGlbState.equals(iGlbState);
        else
        if(iGlbState == null)
            same = true;
        if(!same)
        {
            iGlbState = aGlbState;
            iDirtyFlags2 |= 0x4000000;
        }
    }

    void setGlbFinished(Date aGlbFinished)
    {
        boolean same = false;
        if(aGlbFinished != null)
            same = aGlbFinished.equals(iGlbFinished);
        else
        if(iGlbFinished == null)
            same = true;
        if(!same)
        {
            iGlbFinished = aGlbFinished;
            iDirtyFlags2 |= 0x8000000;
        }
    }

    void setMergedPlates(short aMergedPlates)
    {
        // An unset count compares as 0, so storing 0 into an unset field leaves it null and not
        // dirty. The other short counters below, except the image count, behave the same way.
        boolean same = (iMergedPlates != null ? iMergedPlates.shortValue() : 0) - aMergedPlates == 0;
        if(!same)
        {
            iMergedPlates = new Short(aMergedPlates);
            iDirtyFlags2 |= 0x400000;
        }
    }

    /**
     * Unlike the other counters, an unset count never compares as equal to anything. For example,
     * setImages(0) on an unset field stores 0 and sets sFImages, and getImages then returns 0
     * instead of its default of 1.
     */
    void setImages(short aImages)
    {
        boolean same = iImages != null ? iImages.shortValue() - aImages == 0 : false;
        if(!same)
        {
            iImages = new Short(aImages);
            iDirtyFlags |= 0x40000;
        }
    }

    void setImagesPM(short aImagesPM)
    {
        boolean same = (iImagesPM != null ? iImagesPM.shortValue() : 0) - aImagesPM == 0;
        if(!same)
        {
            iImagesPM = new Short(aImagesPM);
            iDirtyFlags2 |= 0x80000;
        }
    }

    void setImagesOWF(short aImagesOWF)
    {
        boolean same = (iImagesOWF != null ? iImagesOWF.shortValue() : 0) - aImagesOWF == 0;
        if(!same)
        {
            iImagesOWF = new Short(aImagesOWF);
            iDirtyFlags2 |= 0x100000;
        }
    }

    void setImagesCDIQ(short aImagesCDIQ)
    {
        boolean same = (iImagesCDIQ != null ? iImagesCDIQ.shortValue() : 0) - aImagesCDIQ == 0;
        if(!same)
        {
            iImagesCDIQ = new Short(aImagesCDIQ);
            iDirtyFlags2 |= 0x200000;
        }
    }

    void setImagesExp(short aImagesExp)
    {
        boolean same = (iImagesExp != null ? iImagesExp.shortValue() : 0) - aImagesExp == 0;
        if(!same)
        {
            iImagesExp = new Short(aImagesExp);
            iDirtyFlags2 |= 0x10000000;
        }
    }

    /**
     * Uses the sFImagesDone bit of the first word; the cut counters below use the second and third
     * words.
     */
    void setImagesDone(short aImagesDone)
    {
        boolean same = (iImagesDone != null ? iImagesDone.shortValue() : 0) - aImagesDone == 0;
        if(!same)
        {
            iImagesDone = new Short(aImagesDone);
            iDirtyFlags |= 0x400000;
        }
    }

    void setImagesErr(short aImagesErr)
    {
        boolean same = (iImagesErr != null ? iImagesErr.shortValue() : 0) - aImagesErr == 0;
        if(!same)
        {
            iImagesErr = new Short(aImagesErr);
            iDirtyFlags |= 0x800000;
        }
    }

    void setImagesCutDone(short aImagesCutDone)
    {
        boolean same = (iImagesCutDone != null ? iImagesCutDone.shortValue() : 0) - aImagesCutDone == 0;
        if(!same)
        {
            iImagesCutDone = new Short(aImagesCutDone);
            iDirtyFlags2 |= 0x10000;
        }
    }

    void setImagesCutErr(short aImagesCutErr)
    {
        boolean same = (iImagesCutErr != null ? iImagesCutErr.shortValue() : 0) - aImagesCutErr == 0;
        if(!same)
        {
            iImagesCutErr = new Short(aImagesCutErr);
            iDirtyFlags2 |= 0x20000;
        }
    }

    /**
     * The cancelled-cut count uses bit sFImagesCutCan in the third word, while its done and error
     * siblings use the second. It must therefore be cleared with ClearDirtyFlag3.
     */
    void setImagesCutCan(short aImagesCutCan)
    {
        boolean same = (iImagesCutCan != null ? iImagesCutCan.shortValue() : 0) - aImagesCutCan == 0;
        if(!same)
        {
            iImagesCutCan = new Short(aImagesCutCan);
            iDirtyFlags3 |= sFImagesCutCan;
        }
    }

    /**
     * Sets sFImagesCan in the first word, alongside the done and error counts.
     */
    void setImagesCan(short aImagesCan)
    {
        boolean same = (iImagesCan != null ? iImagesCan.shortValue() : 0) - aImagesCan == 0;
        if(!same)
        {
            iImagesCan = new Short(aImagesCan);
            iDirtyFlags |= 0x1000000;
        }
    }

    /**
     * Uses limit index 19 and the sFFlexoId bit, which GetColsToUpd reports.
     */
    void setFlexoId(String aFlexoId)
    {
        boolean same = false;
        aFlexoId = Truncate(aFlexoId, sLengths[19]);
        if(aFlexoId != null)
            same = aFlexoId.equals(iFlexoId);
        else
        if(iFlexoId == null)
            same = true;
        if(!same)
        {
            iFlexoId = aFlexoId;
            iDirtyFlags |= 0x80000;
        }
    }

    /**
     * Public, with limit index 25 and the sFDevice bit. getGroupingKey(502) also reads this field.
     */
    public void setDevice(String aDevice)
    {
        boolean same = false;
        aDevice = Truncate(aDevice, sLengths[25]);
        if(aDevice != null)
            same = aDevice.equals(iDevice);
        else
        if(iDevice == null)
            same = true;
        if(!same)
        {
            iDevice = aDevice;
            iDirtyFlags |= 0x2000000;
        }
    }

    /**
     * Uses limit index 26 with the sFIdOnPlate bit. GetColsToUpd has no entry for it.
     */
    void setIdOnPlate(String aIdOnPlate)
    {
        boolean same = false;
        aIdOnPlate = Truncate(aIdOnPlate, sLengths[26]);
        if(aIdOnPlate != null)
            same = aIdOnPlate.equals(iIdOnPlate);
        else
        if(iIdOnPlate == null)
            same = true;
        if(!same)
        {
            iIdOnPlate = aIdOnPlate;
            iDirtyFlags |= 0x4000000;
        }
    }

    /**
     * Uses limit index 61 and the sFLblOnPlate bit of the second word. No label field appears in
     * GetColsToUpd.
     */
    void setLblOnPlate(String aLblOnPlate)
    {
        boolean same = false;
        aLblOnPlate = Truncate(aLblOnPlate, sLengths[61]);
        if(aLblOnPlate != null)
            same = aLblOnPlate.equals(iLblOnPlate);
        else
        if(iLblOnPlate == null)
            same = true;
        if(!same)
        {
            iLblOnPlate = aLblOnPlate;
            iDirtyFlags2 |= 0x40000000;
        }
    }

    /**
     * Sets sFLblPosition, the sign bit of the second word, after truncating to limit index 62.
     */
    void setLblPosition(String aLblPosition)
    {
        boolean same = false;
        aLblPosition = Truncate(aLblPosition, sLengths[62]);
        if(aLblPosition != null)
            same = aLblPosition.equals(iLblPosition);
        else
        if(iLblPosition == null)
            same = true;
        if(!same)
        {
            iLblPosition = aLblPosition;
            iDirtyFlags2 |= 0x80000000;
        }
    }

    /**
     * Uses limit index 67 and sets sFLblTxtAlignment in the third word.
     */
    void setLblTxtAlignment(String aLblTxtAlignment)
    {
        boolean same = false;
        aLblTxtAlignment = Truncate(aLblTxtAlignment, sLengths[67]);
        if(aLblTxtAlignment != null)
            same = aLblTxtAlignment.equals(iLblTxtAlignment);
        else
        if(iLblTxtAlignment == null)
            same = true;
        if(!same)
        {
            iLblTxtAlignment = aLblTxtAlignment;
            iDirtyFlags3 |= sFLblTxtAlignment;
        }
    }

    /**
     * A null field reads as false, so setting false on an unset field leaves it null and clean.
     * Setting true stores "Y", and a later false stores "N".
     */
    void setLblPlateIdEnabled(boolean aLblPlateIdEnabled)
    {
        boolean same = "Y".equals(iLblPlateIdEnabled) == aLblPlateIdEnabled;
        if(!same)
        {
            iLblPlateIdEnabled = aLblPlateIdEnabled ? "Y" : "N";
            iDirtyFlags3 |= sFLblPlateIdEnabled;
        }
    }

    /**
     * The used area uses the 1e-6 comparison with the sFUsedArea bit. Its percentage counterpart
     * uses the second word.
     */
    void setUsedArea(double aUsedArea)
    {
        boolean same = Math.abs(getUsedArea() - aUsedArea) <= 1.0000000000000001E-006D;
        if(!same)
        {
            iUsedArea = new Double(aUsedArea);
            iDirtyFlags |= 0x100000;
        }
    }

    void setUsedAreaPct(double aUsedAreaPct)
    {
        boolean same = Math.abs(getUsedAreaPct() - aUsedAreaPct) <= 1.0000000000000001E-006D;
        if(!same)
        {
            iUsedAreaPct = new Double(aUsedAreaPct);
            iDirtyFlags2 |= 0x1000;
        }
    }

    void setWaste(double aWaste)
    {
        boolean same = Math.abs(getWaste() - aWaste) <= 1.0000000000000001E-006D;
        if(!same)
        {
            iWaste = new Double(aWaste);
            iDirtyFlags |= 0x200000;
        }
    }

    /**
     * The waste percentage sets sFWastePct in the second word, while the absolute waste uses
     * sFWaste in the first.
     */
    void setWastePct(double aWastePct)
    {
        boolean same = Math.abs(getWastePct() - aWastePct) <= 1.0000000000000001E-006D;
        if(!same)
        {
            iWastePct = new Double(aWastePct);
            iDirtyFlags2 |= 0x800;
        }
    }

    /**
     * Stores the value as given, with no truncation, comparison or dirty bit.
     */
    void setModF(String aModF)
    {
        iModF = aModF;
    }

    /**
     * Uses the same Y/N logic as setLblPlateIdEnabled with the sFHD bit, but GetColsToUpd has no
     * HD entry.
     */
    public void setHD(boolean aHD)
    {
        boolean same = "Y".equals(iHD) == aHD;
        if(!same)
        {
            iHD = aHD ? "Y" : "N";
            iDirtyFlags2 |= 0x20000000;
        }
    }

    /**
     * Compares against getResolution, which is -1 while unset, so only a value other than -1 marks
     * the field dirty on a new wrapper.
     */
    public void setResolution(int aResolution)
    {
        boolean same = aResolution == getResolution();
        if(!same)
        {
            iResolution = new Integer(aResolution);
            iDirtyFlags2 |= 1;
        }
    }

    /**
     * Parses the text as a decimal integer. For example, "600" goes through setResolution(600).
     * Null or unparsable text such as "12a" throws, and the catch then sets the field to null
     * directly, without touching the dirty bits.
     */
    private void setResolutionS(String aResolution)
    {
        try
        {
            setResolution((new Integer(aResolution)).intValue());
        }
        catch(Throwable t)
        {
            iResolution = null;
        }
    }

    /**
     * Uses limit index 37 with sFImgTechn in the second word. getGroupingKey(101) also reads this
     * field.
     */
    public void setImgTechn(String aImgTechn)
    {
        boolean same = false;
        aImgTechn = Truncate(aImgTechn, sLengths[37]);
        if(aImgTechn != null)
            same = aImgTechn.equals(iImgTechn);
        else
        if(iImgTechn == null)
            same = true;
        if(!same)
        {
            iImgTechn = aImgTechn;
            iDirtyFlags2 |= 0x200;
        }
    }

    /**
     * Uses limit index 38 and sFCutWF in the second word. needsCutting depends on whether this
     * value is empty.
     */
    public void setCutWF(String aCutWF)
    {
        boolean same = false;
        aCutWF = Truncate(aCutWF, sLengths[38]);
        if(aCutWF != null)
            same = aCutWF.equals(iCutWF);
        else
        if(iCutWF == null)
            same = true;
        if(!same)
        {
            iCutWF = aCutWF;
            iDirtyFlags2 |= 0x400;
        }
    }

    /**
     * Uses limit index 42 and sFCutState in the second word, which GetColsToUpd reports.
     */
    public void setCutState(String aCutState)
    {
        boolean same = false;
        aCutState = Truncate(aCutState, sLengths[42]);
        if(aCutState != null)
            same = aCutState.equals(iCutState);
        else
        if(iCutState == null)
            same = true;
        if(!same)
        {
            iCutState = aCutState;
            iDirtyFlags2 |= 0x4000;
        }
    }

    void setCutFinished(Date aCutFinished)
    {
        boolean same = false;
        if(aCutFinished != null)
            same = aCutFinished.equals(iCutFinished);
        else
        if(iCutFinished == null)
            same = true;
        if(!same)
        {
            iCutFinished = aCutFinished;
            iDirtyFlags2 |= 0x8000;
        }
    }

    /**
     * Builds "A" followed by the request date as 14 fixed-width digits in the JVM's default time
     * zone, then passes the result through the normal setter, which applies truncation and dirty
     * marking. Because the digits are fixed-width, two such values sort as strings in time order.
     * Without a request date, nothing changes.
     */
    void setDefaultQueuedOnCDITS()
    {
        if(iRequestDate != null)
        {
            SimpleDateFormat lFmt = new SimpleDateFormat("yyyyMMddHHmmss");
            setQueuedOnCDITS("A" + lFmt.format(iRequestDate));
        }
    }

    /**
     * Uses limit index 41. A limit shorter than 15 cuts the timestamp that setDefaultQueuedOnCDITS
     * builds.
     */
    public void setQueuedOnCDITS(String aQueuedOnCDITS)
    {
        boolean same = false;
        aQueuedOnCDITS = Truncate(aQueuedOnCDITS, sLengths[41]);
        if(aQueuedOnCDITS != null)
            same = aQueuedOnCDITS.equals(iQueuedOnCDITS);
        else
        if(iQueuedOnCDITS == null)
            same = true;
        if(!same)
        {
            iQueuedOnCDITS = aQueuedOnCDITS;
            iDirtyFlags2 |= 0x2000;
        }
    }

    /**
     * Uses limit index 47 with sFRotation in the second word. getGroupingKey(501) reads this
     * value.
     */
    public void setRotation(String aRotation)
    {
        boolean same = false;
        aRotation = Truncate(aRotation, sLengths[47]);
        if(aRotation != null)
            same = aRotation.equals(iRotation);
        else
        if(iRotation == null)
            same = true;
        if(!same)
        {
            iRotation = aRotation;
            iDirtyFlags2 |= 0x40000;
        }
    }

    /**
     * The five grouping-key setters use limit indexes 29 to 33 and bits sFGroupingKey1 to
     * sFGroupingKey5 in the second word. None of those bits is read by GetColsToUpd.
     */
    public void setGroupingKey1(String aGroupingKey1)
    {
        boolean same = false;
        aGroupingKey1 = Truncate(aGroupingKey1, sLengths[29]);
        if(aGroupingKey1 != null)
            same = aGroupingKey1.equals(iGroupingKey1);
        else
        if(iGroupingKey1 == null)
            same = true;
        if(!same)
        {
            iGroupingKey1 = aGroupingKey1;
            iDirtyFlags2 |= 2;
        }
    }

    public void setGroupingKey2(String aGroupingKey2)
    {
        boolean same = false;
        aGroupingKey2 = Truncate(aGroupingKey2, sLengths[30]);
        if(aGroupingKey2 != null)
            same = aGroupingKey2.equals(iGroupingKey2);
        else
        if(iGroupingKey2 == null)
            same = true;
        if(!same)
        {
            iGroupingKey2 = aGroupingKey2;
            iDirtyFlags2 |= 4;
        }
    }

    public void setGroupingKey3(String aGroupingKey3)
    {
        boolean same = false;
        aGroupingKey3 = Truncate(aGroupingKey3, sLengths[31]);
        if(aGroupingKey3 != null)
            same = aGroupingKey3.equals(iGroupingKey3);
        else
        if(iGroupingKey3 == null)
            same = true;
        if(!same)
        {
            iGroupingKey3 = aGroupingKey3;
            iDirtyFlags2 |= 8;
        }
    }

    public void setGroupingKey4(String aGroupingKey4)
    {
        boolean same = false;
        aGroupingKey4 = Truncate(aGroupingKey4, sLengths[32]);
        if(aGroupingKey4 != null)
            same = aGroupingKey4.equals(iGroupingKey4);
        else
        if(iGroupingKey4 == null)
            same = true;
        if(!same)
        {
            iGroupingKey4 = aGroupingKey4;
            iDirtyFlags2 |= 0x10;
        }
    }

    public void setGroupingKey5(String aGroupingKey5)
    {
        boolean same = false;
        aGroupingKey5 = Truncate(aGroupingKey5, sLengths[33]);
        if(aGroupingKey5 != null)
            same = aGroupingKey5.equals(iGroupingKey5);
        else
        if(iGroupingKey5 == null)
            same = true;
        if(!same)
        {
            iGroupingKey5 = aGroupingKey5;
            iDirtyFlags2 |= 0x20;
        }
    }

    /**
     * An unset position never compares as equal, so the first call always stores its value and
     * sets sFPosX, even for 0.0. Later calls use the 1e-6 comparison.
     */
    void setPosX(double aPosX)
    {
        double lX = iPosX != null ? iPosX.doubleValue() : 0.0D;
        boolean same = iPosX != null ? Math.abs(lX - aPosX) <= 1.0000000000000001E-006D : false;
        if(!same)
        {
            iPosX = new Double(aPosX);
            iDirtyFlags2 |= 0x40;
        }
    }

    /**
     * The Y position follows the same rule with the sFPosY bit.
     */
    void setPosY(double aPosY)
    {
        double lY = iPosY != null ? iPosY.doubleValue() : 0.0D;
        boolean same = iPosY != null ? Math.abs(lY - aPosY) <= 1.0000000000000001E-006D : false;
        if(!same)
        {
            iPosY = new Double(aPosY);
            iDirtyFlags2 |= 0x80;
        }
    }

    /**
     * An unset rotate never compares as equal, so the first call always stores and flags. The lRot
     * value of 0 is only used once the field is set.
     */
    void setRotate(short aRotate)
    {
        short lRot = iRotate != null ? iRotate.shortValue() : 0;
        boolean same = iRotate != null ? lRot - aRotate == 0 : false;
        if(!same)
        {
            iRotate = new Short(aRotate);
            iDirtyFlags2 |= 0x100;
        }
    }

    /**
     * Uses limit index 63 and the sFMergerPreviewF bit of the first word.
     */
    public void setMergerPreviewF(String aMergerPreviewF)
    {
        boolean same = false;
        aMergerPreviewF = Truncate(aMergerPreviewF, sLengths[63]);
        if(aMergerPreviewF != null)
            same = aMergerPreviewF.equals(iMergerPreviewF);
        else
        if(iMergerPreviewF == null)
            same = true;
        if(!same)
        {
            iMergerPreviewF = aMergerPreviewF;
            iDirtyFlags |= 0x40000000;
        }
    }

    /**
     * These three tests check for any overlap between the mask and one word. A multi-bit mask is
     * true if any one of its bits is set.
     */
    private boolean IsDirty(int aFlag)
    {
        return (iDirtyFlags & aFlag) != 0;
    }

    private boolean IsDirty2(int aFlag)
    {
        return (iDirtyFlags2 & aFlag) != 0;
    }

    private boolean IsDirty3(int aFlag)
    {
        return (iDirtyFlags3 & aFlag) != 0;
    }

    /**
     * Resets all three words. Until a setter changes a value again, GetColsToUpd then returns
     * null.
     */
    void ClearDirtyFlags()
    {
        iDirtyFlags = 0;
        iDirtyFlags2 = 0;
        iDirtyFlags3 = 0;
    }

    /**
     * Clears only the given bits of the first word. For example, with iDirtyFlags at 0x300000
     * (used area and waste), ClearDirtyFlag(sFWaste) leaves 0x100000.
     */
    public void ClearDirtyFlag(int aFlag)
    {
        iDirtyFlags &= ~aFlag;
    }

    public void ClearDirtyFlag2(int aFlag)
    {
        iDirtyFlags2 &= ~aFlag;
    }

    public void ClearDirtyFlag3(int aFlag)
    {
        iDirtyFlags3 &= ~aFlag;
    }

    /**
     * Writes the version, then the values in a fixed order, with each dirty word placed in front
     * of its block of fields: the first word before the id, the second before ImgTechn and the
     * third before ImagesCutCan. BG_UnPack reads in exactly this order, so any reordering here
     * breaks reading.
     */
    public final void BG_Pack(BG_IOutputStream aOut)
        throws IOException
    {
        aOut.WriteObject(sVersion8);
        aOut.PushBG_TInt32(iDirtyFlags);
        aOut.WriteObject(iId);
        aOut.WriteObject(iGroupId);
        aOut.WriteObject(iJobId);
        aOut.WriteObject(iOrderId);
        aOut.WriteObject(iJobDesc);
        aOut.WriteObject(iCustomerId);
        aOut.WriteObject(iCustomerName);
        aOut.WriteObject(iRequestDate);
        aOut.WriteObject(iDueDate);
        aOut.WriteObject(iPriority);
        aOut.WriteObject(iManufacturer);
        aOut.WriteObject(iBrand);
        aOut.WriteObject(iThickness);
        aOut.WriteObject(iInk);
        aOut.WriteObject(iFolder);
        aOut.WriteObject(iFile);
        aOut.WriteObject(iCreator);
        aOut.WriteObject(iImages);
        aOut.WriteObject(iFlexoId);
        aOut.WriteObject(iUsedArea);
        aOut.WriteObject(iWaste);
        aOut.WriteObject(iImagesDone);
        aOut.WriteObject(iImagesErr);
        aOut.WriteObject(iImagesCan);
        aOut.WriteObject(iDevice);
        aOut.WriteObject(iIdOnPlate);
        aOut.WriteObject(iModF);
        aOut.WriteObject(iResolution);
        aOut.WriteObject(iGroupingKey1);
        aOut.WriteObject(iGroupingKey2);
        aOut.WriteObject(iGroupingKey3);
        aOut.WriteObject(iGroupingKey4);
        aOut.WriteObject(iGroupingKey5);
        aOut.WriteObject(iPosX);
        aOut.WriteObject(iPosY);
        aOut.WriteObject(iRotate);
        aOut.PushBG_TInt32(iDirtyFlags2);
        aOut.WriteObject(iImgTechn);
        aOut.WriteObject(iCutWF);
        aOut.WriteObject(iUsedAreaPct);
        aOut.WriteObject(iWastePct);
        aOut.WriteObject(iQueuedOnCDITS);
        aOut.WriteObject(iCutState);
        aOut.WriteObject(iCutFinished);
        aOut.WriteObject(iImagesCutDone);
        aOut.WriteObject(iImagesCutErr);
        aOut.WriteObject(iGroupIdTS);
        aOut.WriteObject(iRotation);
        aOut.WriteObject(iImagesPM);
        aOut.WriteObject(iImagesOWF);
        aOut.WriteObject(iImagesCDIQ);
        aOut.WriteObject(iMergedPlates);
        aOut.WriteObject(iTaskIdOWF);
        aOut.WriteObject(iMediaType);
        aOut.WriteObject(iExpState);
        aOut.WriteObject(iExpFinished);
        aOut.WriteObject(iGlbState);
        aOut.WriteObject(iGlbFinished);
        aOut.WriteObject(iImagesExp);
        aOut.WriteObject(iHD);
        aOut.WriteObject(iSizeV);
        aOut.WriteObject(iSizeH);
        aOut.WriteObject(iLblOnPlate);
        aOut.WriteObject(iLblPosition);
        aOut.WriteObject(iMergerPreviewF);
        aOut.PushBG_TInt32(iDirtyFlags3);
        aOut.WriteObject(iImagesCutCan);
        aOut.WriteObject(iRotId);
        aOut.WriteObject(iStaggeredCut);
        aOut.WriteObject(iLblTxtAlignment);
        aOut.WriteObject(iLblPlateIdEnabled);
        aOut.WriteObject(iMQName);
    }

    public final void BG_UnPack(BG_IInputStream aIn)
        throws IOException
    {
        // The version object must be a Short, otherwise the cast throws before any field is
        // touched.
        Short lVersion = (Short)aIn.ReadObject();
        // A stream older than version 3 reads nothing more, so every field keeps its current
        // value.
        if(lVersion.intValue() >= sVersion3.intValue())
        {
            iDirtyFlags = aIn.PullBG_TInt32();
            // The id, group id, dates, priority and creator are cast directly, so a null from the
            // stream is stored as null. The instanceof-guarded reads instead keep the previous
            // value when the stream yields null or another type.
            iId = (String)aIn.ReadObject();
            iGroupId = (String)aIn.ReadObject();
            Object lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iJobId = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iOrderId = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iJobDesc = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iCustomerId = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iCustomerName = (String)lOb;
            iRequestDate = (Date)aIn.ReadObject();
            iDueDate = (Date)aIn.ReadObject();
            iPriority = (String)aIn.ReadObject();
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iManufacturer = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iBrand = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Double)
                iThickness = (Double)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iInk = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iFolder = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iFile = (String)lOb;
            iCreator = (String)aIn.ReadObject();
            lOb = aIn.ReadObject();
            if(lOb instanceof Short)
                iImages = (Short)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iFlexoId = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Double)
                iUsedArea = (Double)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Double)
                iWaste = (Double)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Short)
                iImagesDone = (Short)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Short)
                iImagesErr = (Short)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Short)
                iImagesCan = (Short)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iDevice = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iIdOnPlate = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iModF = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Integer)
                iResolution = (Integer)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iGroupingKey1 = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iGroupingKey2 = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iGroupingKey3 = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iGroupingKey4 = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iGroupingKey5 = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Double)
                iPosX = (Double)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Double)
                iPosY = (Double)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Short)
                iRotate = (Short)lOb;
            iDirtyFlags2 = aIn.PullBG_TInt32();
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iImgTechn = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iCutWF = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Double)
                iUsedAreaPct = (Double)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Double)
                iWastePct = (Double)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iQueuedOnCDITS = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iCutState = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Date)
                iCutFinished = (Date)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Short)
                iImagesCutDone = (Short)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Short)
                iImagesCutErr = (Short)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iGroupIdTS = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iRotation = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Short)
                iImagesPM = (Short)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Short)
                iImagesOWF = (Short)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Short)
                iImagesCDIQ = (Short)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Short)
                iMergedPlates = (Short)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iTaskIdOWF = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iMediaType = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iExpState = (String)lOb;
            iExpFinished = (Date)aIn.ReadObject();
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iGlbState = (String)lOb;
            iGlbFinished = (Date)aIn.ReadObject();
            lOb = aIn.ReadObject();
            if(lOb instanceof Short)
                iImagesExp = (Short)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iHD = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Double)
                iSizeV = (Double)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof Double)
                iSizeH = (Double)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iLblOnPlate = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iLblPosition = (String)lOb;
        }
        // Each later block is read only when the stream version is at least that block's number,
        // which matches the trailing groups that BG_Pack appends. Fields missing from older
        // streams keep their current values.
        if(lVersion.intValue() >= sVersion4.intValue())
        {
            Object lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iMergerPreviewF = (String)lOb;
        }
        if(lVersion.intValue() >= sVersion5.intValue())
        {
            // The third dirty word exists only from version 5 on. For older streams, iDirtyFlags3
            // keeps whatever value it had before.
            iDirtyFlags3 = aIn.PullBG_TInt32();
            Object lOb = aIn.ReadObject();
            if(lOb instanceof Short)
                iImagesCutCan = (Short)lOb;
        }
        if(lVersion.intValue() >= sVersion6.intValue())
        {
            Object lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iRotId = (String)lOb;
            lOb = aIn.ReadObject();
            // Replaces the field only with a Short, so it never becomes null and keeps the
            // constructor's 0 otherwise.
            if(lOb instanceof Short)
                iStaggeredCut = (Short)lOb;
        }
        if(lVersion.intValue() >= sVersion7.intValue())
        {
            Object lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iLblTxtAlignment = (String)lOb;
            lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iLblPlateIdEnabled = (String)lOb;
        }
        if(lVersion.intValue() >= sVersion8.intValue())
        {
            Object lOb = aIn.ReadObject();
            if(lOb instanceof String)
                iMQName = (String)lOb;
        }
    }

    /**
     * Prints each field on a new line as the indent, a bracketed label and the value. The version
     * printed is always 8. The order mostly follows BG_Pack, but ImagesCutCan is printed right
     * after ImagesCutErr, and the dirty words are printed as plain integers.
     */
    public void BG_WriteTo(PrintWriter aOut)
        throws IOException
    {
        // The indent is taken once from the new stream and reused for every line.
        BG_THumanReadableOutputStream lOut = new BG_THumanReadableOutputStream(aOut);
        String lIndent = lOut.IndentString();
        lOut.WriteRawln("");
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ Version ] = ");
        lOut.WriteObject(sVersion8);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ DirtyFlags ] = ");
        lOut.WriteObject(new Integer(iDirtyFlags));
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ Id ] = ");
        lOut.WriteObject(iId);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ GroupId ] = ");
        lOut.WriteObject(iGroupId);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ JobId ] = ");
        lOut.WriteObject(iJobId);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ OrderId ] = ");
        lOut.WriteObject(iOrderId);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ JobDesc ] = ");
        lOut.WriteObject(iJobDesc);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ CustomerId ] = ");
        lOut.WriteObject(iCustomerId);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ CustomerName ] = ");
        lOut.WriteObject(iCustomerName);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ RequestDate ] = ");
        lOut.WriteObject(iRequestDate);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ DueDate ] = ");
        lOut.WriteObject(iDueDate);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ Priority ] = ");
        lOut.WriteObject(iPriority);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ Manufacturer ] = ");
        lOut.WriteObject(iManufacturer);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ Brand ] = ");
        lOut.WriteObject(iBrand);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ Thickness ] = ");
        lOut.WriteObject(iThickness);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ Ink ] = ");
        lOut.WriteObject(iInk);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ Folder ] = ");
        lOut.WriteObject(iFolder);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ File ] = ");
        lOut.WriteObject(iFile);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ Creator ] = ");
        lOut.WriteObject(iCreator);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ Images ] = ");
        lOut.WriteObject(iImages);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ FlexoId ] = ");
        lOut.WriteObject(iFlexoId);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ UsedArea ] = ");
        lOut.WriteObject(iUsedArea);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ Waste ] = ");
        lOut.WriteObject(iWaste);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ ImagesDone ] = ");
        lOut.WriteObject(iImagesDone);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ ImagesErr ] = ");
        lOut.WriteObject(iImagesErr);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ ImagesCan ] = ");
        lOut.WriteObject(iImagesCan);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ Device ] = ");
        lOut.WriteObject(iDevice);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ IdOnPlate ] = ");
        lOut.WriteObject(iIdOnPlate);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ ModF ] = ");
        lOut.WriteObject(iModF);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ Resolution ] = ");
        lOut.WriteObject(iResolution);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ GroupingKey1 ] = ");
        lOut.WriteObject(iGroupingKey1);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ GroupingKey2 ] = ");
        lOut.WriteObject(iGroupingKey2);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ GroupingKey3 ] = ");
        lOut.WriteObject(iGroupingKey3);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ GroupingKey4 ] = ");
        lOut.WriteObject(iGroupingKey4);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ GroupingKey5 ] = ");
        lOut.WriteObject(iGroupingKey5);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ PosX ] = ");
        lOut.WriteObject(iPosX);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ PoxY ] = ");
        lOut.WriteObject(iPosY);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ Rotate ] = ");
        lOut.WriteObject(iRotate);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ DirtyFlags2 ] = ");
        lOut.WriteObject(new Integer(iDirtyFlags2));
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ ImgTechn ] = ");
        lOut.WriteObject(iImgTechn);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ CutWF ] = ");
        lOut.WriteObject(iCutWF);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ UsedAreaPct ] = ");
        lOut.WriteObject(iUsedAreaPct);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ WastePct ] = ");
        lOut.WriteObject(iWastePct);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ QueuedOnCDITS ] = ");
        lOut.WriteObject(iQueuedOnCDITS);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ CutState ] = ");
        lOut.WriteObject(iCutState);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ CutFinished ] = ");
        lOut.WriteObject(iCutFinished);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ ImagesCutDone ] = ");
        lOut.WriteObject(iImagesCutDone);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ ImagesCutErr ] = ");
        lOut.WriteObject(iImagesCutErr);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ ImagesCutCan ] = ");
        lOut.WriteObject(iImagesCutCan);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ GroupIdTS ] = ");
        lOut.WriteObject(iGroupIdTS);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ Rotation ] = ");
        lOut.WriteObject(iRotation);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ ImagesPM ] = ");
        lOut.WriteObject(iImagesPM);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ ImagesOWF ] = ");
        lOut.WriteObject(iImagesOWF);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ ImagesCDIQ ] = ");
        lOut.WriteObject(iImagesCDIQ);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ MergedPlates ] = ");
        lOut.WriteObject(iMergedPlates);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ TaskIdOWF ] = ");
        lOut.WriteObject(iTaskIdOWF);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ MediaType ] = ");
        lOut.WriteObject(iMediaType);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ ExpState ] = ");
        lOut.WriteObject(iExpState);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ ExpFinished ] = ");
        lOut.WriteObject(iExpFinished);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ GlbState ] = ");
        lOut.WriteObject(iGlbState);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ GlbFinished ] = ");
        lOut.WriteObject(iGlbFinished);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ ImagesExp ] = ");
        lOut.WriteObject(iImagesExp);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ HD ] = ");
        lOut.WriteObject(iHD);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ SizeV ] = ");
        lOut.WriteObject(iSizeV);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ SizeH ] = ");
        lOut.WriteObject(iSizeH);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ LblOnPlate ] = ");
        lOut.WriteObject(iLblOnPlate);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ LblPosition ] = ");
        lOut.WriteObject(iLblPosition);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ MergerPreviewF ] = ");
        lOut.WriteObject(iMergerPreviewF);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ RotId ] = ");
        lOut.WriteObject(iRotId);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ StaggeredCut ] = ");
        lOut.WriteObject(iStaggeredCut);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ LblTxtAlignment ] = ");
        lOut.WriteObject(iLblTxtAlignment);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ LblPlateIdEnabled ] = ");
        lOut.WriteObject(iLblPlateIdEnabled);
        lOut.WriteRaw(lIndent);
        lOut.WriteRaw("[ MQName ] = ");
        lOut.WriteObject(iMQName);
    }

    public void BG_ReadFrom(StreamTokenizer aIn)
        throws IOException, BG_EHRSyntaxError
    {
    }

    /**
     * Performs all lookups first and then applies each non-null value through its setter, so
     * truncation and dirty marking work as for direct calls. Absent or null entries leave fields
     * alone, which means no field can be cleared to null here. Each value must have exactly the
     * cast type, or a ClassCastException stops the method before any setter runs. For example, a
     * map holding only sUsedArea to 12.5 changes one field.
     */
    public void TakeInChanges(Map aDict)
    {
        String lExpState = (String)aDict.get(sExpState);
        String lGlbState = (String)aDict.get(sGlbState);
        String lFlexoId = (String)aDict.get(sFlexoId);
        String lDevice = (String)aDict.get(sDevice);
        Double lUsedArea = (Double)aDict.get(sUsedArea);
        Double lWaste = (Double)aDict.get(sWaste);
        Double lUsedAreaPct = (Double)aDict.get(sUsedAreaPct);
        Double lWastePct = (Double)aDict.get(sWastePct);
        Short lImages = (Short)aDict.get(sImages);
        Short lMergedPlates = (Short)aDict.get(sMergedPlates);
        Short lImagesPM = (Short)aDict.get(sImagesPM);
        Short lImagesOWF = (Short)aDict.get(sImagesOWF);
        Short lImagesCDIQ = (Short)aDict.get(sImagesCDIQ);
        Short lImagesExp = (Short)aDict.get(sImagesExp);
        Short lImagesDone = (Short)aDict.get(sImagesDone);
        Short lImagesErr = (Short)aDict.get(sImagesErr);
        Short lImagesCan = (Short)aDict.get(sImagesCan);
        Short lRotate = (Short)aDict.get(sRotate);
        Double lPosX = (Double)aDict.get(sPosX);
        Double lPosY = (Double)aDict.get(sPosY);
        String lCutState = (String)aDict.get(sCutState);
        Date lCutFinished = (Date)aDict.get(sCutFinished);
        Short lImagesCutDone = (Short)aDict.get(sImagesCutDone);
        Short lImagesCutErr = (Short)aDict.get(sImagesCutErr);
        Short lImagesCutCan = (Short)aDict.get(sImagesCutCan);
        String lTaskIdOWF = (String)aDict.get(sTaskIdOWF);
        String lMergerPreviewF = (String)aDict.get(sMergerPreviewF);
        String lRotId = (String)aDict.get(sRotId);
        if(lExpState != null)
            setExpState(lExpState);
        if(lGlbState != null)
            setGlbState(lGlbState);
        if(lFlexoId != null)
            setFlexoId(lFlexoId);
        if(lDevice != null)
            setDevice(lDevice);
        if(lUsedArea != null)
            setUsedArea(lUsedArea.doubleValue());
        if(lWaste != null)
            setWaste(lWaste.doubleValue());
        if(lUsedAreaPct != null)
            setUsedAreaPct(lUsedAreaPct.doubleValue());
        if(lWastePct != null)
            setWastePct(lWastePct.doubleValue());
        if(lMergedPlates != null)
            setMergedPlates(lMergedPlates.shortValue());
        if(lImages != null)
            setImages(lImages.shortValue());
        if(lImagesPM != null)
            setImagesPM(lImagesPM.shortValue());
        if(lImagesOWF != null)
            setImagesOWF(lImagesOWF.shortValue());
        if(lImagesCDIQ != null)
            setImagesCDIQ(lImagesCDIQ.shortValue());
        if(lImagesExp != null)
            setImagesExp(lImagesExp.shortValue());
        if(lImagesDone != null)
            setImagesDone(lImagesDone.shortValue());
        if(lImagesErr != null)
            setImagesErr(lImagesErr.shortValue());
        if(lImagesCan != null)
            setImagesCan(lImagesCan.shortValue());
        if(lPosX != null)
            setPosX(lPosX.doubleValue());
        if(lPosY != null)
            setPosY(lPosY.doubleValue());
        if(lRotate != null)
            setRotate(lRotate.shortValue());
        if(lImagesCutDone != null)
            setImagesCutDone(lImagesCutDone.shortValue());
        if(lImagesCutErr != null)
            setImagesCutErr(lImagesCutErr.shortValue());
        if(lImagesCutCan != null)
            setImagesCutCan(lImagesCutCan.shortValue());
        if(lCutState != null)
            setCutState(lCutState);
        if(lCutFinished != null)
            setCutFinished(lCutFinished);
        if(lTaskIdOWF != null)
            setTaskIdOWF(lTaskIdOWF);
        if(lMergerPreviewF != null)
            setMergerPreviewF(lMergerPreviewF);
        if(lRotId != null)
            setRotId(lRotId);
    }

    /**
     * Locks the table so that all the puts form one block with respect to other code that
     * synchronizes on it. Null fields are skipped because Hashtable rejects null values. Entries
     * already present for those columns are neither removed nor overwritten.
     */
    public void ToDict(Hashtable<String, Object> aDict)
    {
        synchronized(aDict)
        {
            if(iId != null)
                aDict.put(PL_IIF.sPlateSepsCols[0], iId);
            if(iGroupId != null)
                aDict.put(PL_IIF.sPlateSepsCols[1], iGroupId);
            if(iGroupIdTS != null)
                aDict.put(PL_IIF.sPlateSepsCols[46], iGroupIdTS);
            if(iJobId != null)
                aDict.put(PL_IIF.sPlateSepsCols[2], iJobId);
            if(iOrderId != null)
                aDict.put(PL_IIF.sPlateSepsCols[3], iOrderId);
            if(iTaskIdOWF != null)
                aDict.put(PL_IIF.sPlateSepsCols[52], iTaskIdOWF);
            if(iJobDesc != null)
                aDict.put(PL_IIF.sPlateSepsCols[4], iJobDesc);
            if(iCustomerId != null)
                aDict.put(PL_IIF.sPlateSepsCols[5], iCustomerId);
            if(iCustomerName != null)
                aDict.put(PL_IIF.sPlateSepsCols[6], iCustomerName);
            if(iRequestDate != null)
                aDict.put(PL_IIF.sPlateSepsCols[7], iRequestDate);
            if(iDueDate != null)
                aDict.put(PL_IIF.sPlateSepsCols[8], iDueDate);
            if(iPriority != null)
                aDict.put(PL_IIF.sPlateSepsCols[9], iPriority);
            if(iManufacturer != null)
                aDict.put(PL_IIF.sPlateSepsCols[10], iManufacturer);
            if(iMediaType != null)
                aDict.put(PL_IIF.sPlateSepsCols[11], iMediaType);
            if(iBrand != null)
                aDict.put(PL_IIF.sPlateSepsCols[12], iBrand);
            if(iThickness != null)
                aDict.put(PL_IIF.sPlateSepsCols[13], iThickness);
            if(iInk != null)
                aDict.put(PL_IIF.sPlateSepsCols[14], iInk);
            if(iSizeV != null)
                aDict.put(PL_IIF.sPlateSepsCols[59], iSizeV);
            if(iSizeH != null)
                aDict.put(PL_IIF.sPlateSepsCols[60], iSizeH);
            if(iCreator != null)
                aDict.put(PL_IIF.sPlateSepsCols[15], iCreator);
            if(iFile != null)
                aDict.put(PL_IIF.sPlateSepsCols[17], iFile);
            if(iExpState != null)
                aDict.put(PL_IIF.sPlateSepsCols[53], iExpState);
            if(iExpFinished != null)
                aDict.put(PL_IIF.sPlateSepsCols[54], iExpFinished);
            if(iGlbState != null)
                aDict.put(PL_IIF.sPlateSepsCols[55], iGlbState);
            if(iGlbFinished != null)
                aDict.put(PL_IIF.sPlateSepsCols[56], iGlbFinished);
            if(iUsedArea != null)
                aDict.put(PL_IIF.sPlateSepsCols[20], iUsedArea);
            if(iWaste != null)
                aDict.put(PL_IIF.sPlateSepsCols[21], iWaste);
            if(iUsedAreaPct != null)
                aDict.put(PL_IIF.sPlateSepsCols[39], iUsedAreaPct);
            if(iWastePct != null)
                aDict.put(PL_IIF.sPlateSepsCols[40], iWastePct);
            if(iImages != null)
                aDict.put(PL_IIF.sPlateSepsCols[18], iImages);
            if(iMergedPlates != null)
                aDict.put(PL_IIF.sPlateSepsCols[51], iMergedPlates);
            if(iImagesPM != null)
                aDict.put(PL_IIF.sPlateSepsCols[48], iImagesPM);
            if(iImagesOWF != null)
                aDict.put(PL_IIF.sPlateSepsCols[49], iImagesOWF);
            if(iImagesCDIQ != null)
                aDict.put(PL_IIF.sPlateSepsCols[50], iImagesCDIQ);
            if(iImagesExp != null)
                aDict.put(PL_IIF.sPlateSepsCols[57], iImagesExp);
            if(iImagesDone != null)
                aDict.put(PL_IIF.sPlateSepsCols[22], iImagesDone);
            if(iImagesErr != null)
                aDict.put(PL_IIF.sPlateSepsCols[23], iImagesErr);
            if(iImagesCan != null)
                aDict.put(PL_IIF.sPlateSepsCols[24], iImagesCan);
            if(iFlexoId != null)
                aDict.put(PL_IIF.sPlateSepsCols[19], iFlexoId);
            if(iDevice != null)
                aDict.put(PL_IIF.sPlateSepsCols[25], iDevice);
            if(iIdOnPlate != null)
                aDict.put(PL_IIF.sPlateSepsCols[26], iIdOnPlate);
            if(iModF != null)
                aDict.put(PL_IIF.sPlateSepsCols[27], iModF);
            if(iResolution != null)
                aDict.put(PL_IIF.sPlateSepsCols[28], iResolution);
            if(iGroupingKey1 != null)
                aDict.put(PL_IIF.sPlateSepsCols[29], iGroupingKey1);
            if(iGroupingKey2 != null)
                aDict.put(PL_IIF.sPlateSepsCols[30], iGroupingKey2);
            if(iGroupingKey3 != null)
                aDict.put(PL_IIF.sPlateSepsCols[31], iGroupingKey3);
            if(iGroupingKey4 != null)
                aDict.put(PL_IIF.sPlateSepsCols[32], iGroupingKey4);
            if(iGroupingKey5 != null)
                aDict.put(PL_IIF.sPlateSepsCols[33], iGroupingKey5);
            if(iPosX != null)
                aDict.put(PL_IIF.sPlateSepsCols[34], iPosX);
            if(iPosY != null)
                aDict.put(PL_IIF.sPlateSepsCols[35], iPosY);
            if(iRotate != null)
                aDict.put(PL_IIF.sPlateSepsCols[36], iRotate);
            if(iImgTechn != null)
                aDict.put(PL_IIF.sPlateSepsCols[37], iImgTechn);
            if(iCutWF != null)
                aDict.put(PL_IIF.sPlateSepsCols[38], iCutWF);
            if(iQueuedOnCDITS != null)
                aDict.put(PL_IIF.sPlateSepsCols[41], iQueuedOnCDITS);
            if(iCutState != null)
                aDict.put(PL_IIF.sPlateSepsCols[42], iCutState);
            if(iCutFinished != null)
                aDict.put(PL_IIF.sPlateSepsCols[43], iCutFinished);
            if(iImagesCutDone != null)
                aDict.put(PL_IIF.sPlateSepsCols[44], iImagesCutDone);
            if(iImagesCutErr != null)
                aDict.put(PL_IIF.sPlateSepsCols[45], iImagesCutErr);
            if(iImagesCutCan != null)
                aDict.put(PL_IIF.sPlateSepsCols[64], iImagesCutCan);
            if(iRotation != null)
                aDict.put(PL_IIF.sPlateSepsCols[47], iRotation);
            if(iHD != null)
                aDict.put(PL_IIF.sPlateSepsCols[58], iHD);
            if(iLblOnPlate != null)
                aDict.put(PL_IIF.sPlateSepsCols[61], iLblOnPlate);
            if(iLblPosition != null)
                aDict.put(PL_IIF.sPlateSepsCols[62], iLblPosition);
            if(iMergerPreviewF != null)
                aDict.put(PL_IIF.sPlateSepsCols[63], iMergerPreviewF);
            if(iLblTxtAlignment != null)
                aDict.put(PL_IIF.sPlateSepsCols[67], iLblTxtAlignment);
            if(iLblPlateIdEnabled != null)
                aDict.put(PL_IIF.sPlateSepsCols[68], iLblPlateIdEnabled);
            // The folder is published as a parsed URL. If parsing fails, the exception is
            // swallowed and no folder entry is added.
            if(iFolder != null)
                try
                {
                    aDict.put(PL_IIF.sPlateSepsCols[16], getFolderUrl());
                }
                catch(Throwable t) { }
            if(iRotId != null)
                aDict.put(PL_IIF.sPlateSepsCols[65], iRotId);
            if(iStaggeredCut != null)
                aDict.put(PL_IIF.sPlateSepsCols[66], iStaggeredCut);
            if(iMQName != null)
                aDict.put(PL_IIF.sPlateSepsCols[69], iMQName);
        }
    }

    /**
     * Collects a column-name to value pair for each dirty field it knows, with nulls replaced by
     * the cnv marker because Hashtable rejects null values. Bits for fields not listed here, such
     * as group id, grouping keys, resolution, HD or the label fields, produce no entry. The dirty
     * bits stay set after this call. For example, after setWaste(3.0) alone on a clean wrapper,
     * the result is {sWaste: 3.0}.
     */
    public Hashtable<String, Object> GetColsToUpd()
    {
        Hashtable<String, Object> lRes = new Hashtable<String, Object>(5);
        if(IsDirty(128))
            lRes.put(sRequestDate, cnv(iRequestDate));
        if(IsDirty(256))
            lRes.put(sDueDate, cnv(iDueDate));
        if(IsDirty(512))
            lRes.put(sPriority, cnv(iPriority));
        if(IsDirty(1024))
            lRes.put(sManufacturer, cnv(iManufacturer));
        if(IsDirty(2048))
            lRes.put(sMediaType, cnv(iMediaType));
        if(IsDirty(4096))
            lRes.put(sBrand, cnv(iBrand));
        if(IsDirty(8192))
            lRes.put(sThickness, cnv(iThickness));
        if(IsDirty(131072))
            lRes.put(sCreator, cnv(iCreator));
        if(IsDirty2(0x1000000))
            lRes.put(sExpState, cnv(iExpState));
        if(IsDirty2(0x2000000))
            lRes.put(sExpFinished, cnv(iExpFinished));
        if(IsDirty2(0x4000000))
            lRes.put(sGlbState, cnv(iGlbState));
        if(IsDirty2(0x8000000))
            lRes.put(sGlbFinished, cnv(iGlbFinished));
        if(IsDirty(65536))
            lRes.put(sFile, cnv(iFile));
        if(IsDirty(524288))
            lRes.put(sFlexoId, cnv(iFlexoId));
        if(IsDirty(0x100000))
            lRes.put(sUsedArea, cnv(iUsedArea));
        if(IsDirty(0x200000))
            lRes.put(sWaste, cnv(iWaste));
        if(IsDirty2(4096))
            lRes.put(sUsedAreaPct, cnv(iUsedAreaPct));
        if(IsDirty2(2048))
            lRes.put(sWastePct, cnv(iWastePct));
        if(IsDirty2(0x400000))
            lRes.put(sMergedPlates, cnv(iMergedPlates));
        if(IsDirty(262144))
            lRes.put(sImages, cnv(iImages));
        if(IsDirty2(0x80000))
            lRes.put(sImagesPM, cnv(iImagesPM));
        if(IsDirty2(0x100000))
            lRes.put(sImagesOWF, cnv(iImagesOWF));
        if(IsDirty2(0x200000))
            lRes.put(sImagesCDIQ, cnv(iImagesCDIQ));
        if(IsDirty2(0x10000000))
            lRes.put(sImagesExp, cnv(iImagesExp));
        if(IsDirty(0x400000))
            lRes.put(sImagesDone, cnv(iImagesDone));
        if(IsDirty(0x800000))
            lRes.put(sImagesErr, cnv(iImagesErr));
        if(IsDirty(0x1000000))
            lRes.put(sImagesCan, cnv(iImagesCan));
        if(IsDirty(0x2000000))
            lRes.put(sDevice, cnv(iDevice));
        if(IsDirty2(64))
            lRes.put(sPosX, cnv(iPosX));
        if(IsDirty2(128))
            lRes.put(sPosY, cnv(iPosY));
        if(IsDirty2(256))
            lRes.put(sRotate, cnv(iRotate));
        if(IsDirty2(8192))
            lRes.put(sQueuedOnCDITS, cnv(iQueuedOnCDITS));
        if(IsDirty2(16384))
            lRes.put(sCutState, cnv(iCutState));
        if(IsDirty2(32768))
            lRes.put(sCutFinished, cnv(iCutFinished));
        if(IsDirty2(65536))
            lRes.put(sImagesCutDone, cnv(iImagesCutDone));
        if(IsDirty2(131072))
            lRes.put(sImagesCutErr, cnv(iImagesCutErr));
        if(IsDirty3(sFImagesCutCan))
            lRes.put(sImagesCutCan, cnv(iImagesCutCan));
        if(IsDirty2(262144))
            lRes.put(sRotation, cnv(iRotation));
        if(IsDirty2(0x800000))
            lRes.put(sTaskIdOWF, cnv(iTaskIdOWF));
        if(IsDirty(0x40000000))
            lRes.put(sMergerPreviewF, cnv(iMergerPreviewF));
        if(IsDirty3(sFRotId))
            lRes.put(sRotId, cnv(iRotId));
        if(IsDirty3(sFStaggeredCut))
            lRes.put(sStaggeredCut, cnv(iStaggeredCut));
        if(IsDirty3(sFMQName))
            lRes.put(sMQName, cnv(iMQName));
        // Returns null rather than an empty map, so callers can detect "nothing changed" with a
        // null check.
        if(lRes.size() <= 0)
            lRes = null;
        return lRes;
    }

    /**
     * Uses the same id that equals and hashCode rely on.
     */
    public Object GetUniqueID()
    {
        return iId;
    }

    /**
     * Returns the raw field for the mapped column, including null for unset fields. The folder
     * comes back as its string here, whereas ToDict gives a parsed URL. An index beyond sCacheIdxs
     * throws, and a mapped value outside 0 to 69 gives null.
     */
    public Object GetDataInColumn(int aIdx)
    {
        Object lRes = null;
        switch(sCacheIdxs[aIdx])
        {
        case 0:
            lRes = iId;
            break;

        case 1:
            lRes = iGroupId;
            break;

        case 2:
            lRes = iJobId;
            break;

        case 3:
            lRes = iOrderId;
            break;

        case 4:
            lRes = iJobDesc;
            break;

        case 5:
            lRes = iCustomerId;
            break;

        case 6:
            lRes = iCustomerName;
            break;

        case 7:
            lRes = iRequestDate;
            break;

        case 8:
            lRes = iDueDate;
            break;

        case 9:
            lRes = iPriority;
            break;

        case 10:
            lRes = iManufacturer;
            break;

        case 11:
            lRes = iMediaType;
            break;

        case 12:
            lRes = iBrand;
            break;

        case 13:
            lRes = iThickness;
            break;

        case 14:
            lRes = iInk;
            break;

        case 15:
            lRes = iCreator;
            break;

        case 16:
            lRes = iFolder;
            break;

        case 17:
            lRes = iFile;
            break;

        case 18:
            lRes = iImages;
            break;

        case 19:
            lRes = iFlexoId;
            break;

        case 20:
            lRes = iUsedArea;
            break;

        case 21:
            lRes = iWaste;
            break;

        case 22:
            lRes = iImagesDone;
            break;

        case 23:
            lRes = iImagesErr;
            break;

        case 24:
            lRes = iImagesCan;
            break;

        case 25:
            lRes = iDevice;
            break;

        case 26:
            lRes = iIdOnPlate;
            break;

        case 27:
            lRes = iModF;
            break;

        case 28:
            lRes = iResolution;
            break;

        case 29:
            lRes = iGroupingKey1;
            break;

        case 30:
            lRes = iGroupingKey2;
            break;

        case 31:
            lRes = iGroupingKey3;
            break;

        case 32:
            lRes = iGroupingKey4;
            break;

        case 33:
            lRes = iGroupingKey5;
            break;

        case 34:
            lRes = iPosX;
            break;

        case 35:
            lRes = iPosY;
            break;

        case 36:
            lRes = iRotate;
            break;

        case 37:
            lRes = iImgTechn;
            break;

        case 38:
            lRes = iCutWF;
            break;

        case 39:
            lRes = iUsedAreaPct;
            break;

        case 40:
            lRes = iWastePct;
            break;

        case 41:
            lRes = iQueuedOnCDITS;
            break;

        case 42:
            lRes = iCutState;
            break;

        case 43:
            lRes = iCutFinished;
            break;

        case 44:
            lRes = iImagesCutDone;
            break;

        case 45:
            lRes = iImagesCutErr;
            break;

        case 46:
            lRes = iGroupIdTS;
            break;

        case 47:
            lRes = iRotation;
            break;

        case 48:
            lRes = iImagesPM;
            break;

        case 49:
            lRes = iImagesOWF;
            break;

        case 50:
            lRes = iImagesCDIQ;
            break;

        case 51:
            lRes = iMergedPlates;
            break;

        case 52:
            lRes = iTaskIdOWF;
            break;

        case 53:
            lRes = iExpState;
            break;

        case 54:
            lRes = iExpFinished;
            break;

        case 55:
            lRes = iGlbState;
            break;

        case 56:
            lRes = iGlbFinished;
            break;

        case 57:
            lRes = iImagesExp;
            break;

        case 58:
            lRes = iHD;
            break;

        case 59:
            lRes = iSizeV;
            break;

        case 60:
            lRes = iSizeH;
            break;

        case 61:
            lRes = iLblOnPlate;
            break;

        case 62:
            lRes = iLblPosition;
            break;

        case 63:
            lRes = iMergerPreviewF;
            break;

        case 64:
            lRes = iImagesCutCan;
            break;

        case 65:
            lRes = iRotId;
            break;

        case 66:
            lRes = iStaggeredCut;
            break;

        case 67:
            lRes = iLblTxtAlignment;
            break;

        case 68:
            lRes = iLblPlateIdEnabled;
            break;

        case 69:
            lRes = iMQName;
            break;
        }
        return lRes;
    }

    /**
     * Rounds both sizes to whole numbers; for example, 1030.4, 800.5 and "mm" give "1030 x 801
     * mm". The vertical size comes first.
     */
    static String fmtSize(double aSizeV, double aSizeH, String aUnit)
    {
        String lRes = RoundD(aSizeV) + " x " + RoundD(aSizeH) + " " + aUnit;
        return lRes;
    }

    /**
     * Math.round rounds half up towards positive infinity, so 2.5 gives "3" and -2.5 gives "-2".
     * NaN gives "0".
     */
    private static String RoundD(double aD)
    {
        String lRes = "?";
        try
        {
            long l = Math.round(aD);
            lRes = String.valueOf(l);
        }
        catch(Throwable t) { }
        return lRes;
    }

    /**
     * Replaces null with the shared BG_TAnyNull instance, so a field set back to null can still be
     * stored in the Hashtable of updates.
     */
    private static Object cnv(Object aObject)
    {
        Object lRes = aObject != null ? aObject : BG_TAnyNull.sInstance;
        return lRes;
    }

    /**
     * Returns null unchanged, and ignores any negative limit, such as the default -1. With a limit
     * of 5, "ABCDEFG" becomes "ABCDE" while "ABC" is returned as is. A limit of 0 turns any string
     * into "".
     */
    private static final String Truncate(String aStr, int aMaxLen)
    {
        String lRes = aStr;
        if(aStr == null)
            return lRes;
        if(aMaxLen < 0)
            return lRes;
        if(aStr.length() < aMaxLen)
            return lRes;
        else
            return aStr.substring(0, aMaxLen);
    }

    /**
     * The other fields start as null. iStaggeredCut starts at 0, which its getter and setter rely
     * on.
     */
    public PL_TPlateSepWrapper()
    {
        iRotId = null;
        iStaggeredCut = new Short((short)0);
    }

    /**
     * Sizes both tables to the column count of PL_IIF.sPlateSepsCols. Limits start at -1, meaning
     * no truncation until SetLengths is called, and the cache indexes start as the identity
     * mapping. This must run before any setter reads sLengths.
     */
    static 
    {
        sLengths = new int[PL_IIF.sPlateSepsCols.length];
        for(int i = 0; i < sLengths.length; i++)
            sLengths[i] = -1;

        sCacheIdxs = new short[PL_IIF.sPlateSepsCols.length];
        for(int i = 0; i < sCacheIdxs.length; i++)
            sCacheIdxs[i] = (short)i;

        // sJID and sJobId-style access share column 2, and each key below is just the name at the
        // index its setter truncates with.
        sJID = PL_IIF.sPlateSepsCols[2];
        sFile = PL_IIF.sPlateSepsCols[17];
        sFlexoId = PL_IIF.sPlateSepsCols[19];
        sDevice = PL_IIF.sPlateSepsCols[25];
        sUsedArea = PL_IIF.sPlateSepsCols[20];
        sWaste = PL_IIF.sPlateSepsCols[21];
        sUsedAreaPct = PL_IIF.sPlateSepsCols[39];
        sWastePct = PL_IIF.sPlateSepsCols[40];
        sImages = PL_IIF.sPlateSepsCols[18];
        sImagesDone = PL_IIF.sPlateSepsCols[22];
        sImagesErr = PL_IIF.sPlateSepsCols[23];
        sImagesCan = PL_IIF.sPlateSepsCols[24];
        sImagesCutDone = PL_IIF.sPlateSepsCols[44];
        sImagesCutErr = PL_IIF.sPlateSepsCols[45];
        sImagesCutCan = PL_IIF.sPlateSepsCols[64];
        sRequestDate = PL_IIF.sPlateSepsCols[7];
        sDueDate = PL_IIF.sPlateSepsCols[8];
        sManufacturer = PL_IIF.sPlateSepsCols[10];
        sMediaType = PL_IIF.sPlateSepsCols[11];
        sBrand = PL_IIF.sPlateSepsCols[12];
        sPriority = PL_IIF.sPlateSepsCols[9];
        sThickness = PL_IIF.sPlateSepsCols[13];
        sCreator = PL_IIF.sPlateSepsCols[15];
        sPosX = PL_IIF.sPlateSepsCols[34];
        sPosY = PL_IIF.sPlateSepsCols[35];
        sRotate = PL_IIF.sPlateSepsCols[36];
        sQueuedOnCDITS = PL_IIF.sPlateSepsCols[41];
        sCutState = PL_IIF.sPlateSepsCols[42];
        sCutFinished = PL_IIF.sPlateSepsCols[43];
        sRotation = PL_IIF.sPlateSepsCols[47];
        sImagesPM = PL_IIF.sPlateSepsCols[48];
        sImagesOWF = PL_IIF.sPlateSepsCols[49];
        sImagesCDIQ = PL_IIF.sPlateSepsCols[50];
        sMergedPlates = PL_IIF.sPlateSepsCols[51];
        sTaskIdOWF = PL_IIF.sPlateSepsCols[52];
        sExpState = PL_IIF.sPlateSepsCols[53];
        sExpFinished = PL_IIF.sPlateSepsCols[54];
        sGlbState = PL_IIF.sPlateSepsCols[55];
        sGlbFinished = PL_IIF.sPlateSepsCols[56];
        sImagesExp = PL_IIF.sPlateSepsCols[57];
        sHD = PL_IIF.sPlateSepsCols[58];
        sMergerPreviewF = PL_IIF.sPlateSepsCols[63];
        sRotId = PL_IIF.sPlateSepsCols[65];
        sStaggeredCut = PL_IIF.sPlateSepsCols[66];
        sMQName = PL_IIF.sPlateSepsCols[69];
    }
}
