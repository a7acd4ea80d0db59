/*
 * Holds the settings and status of one record whose columns are named by PR_IIF.PrintRunCol, and
 * tracks which of them have changed. Each tracking setter compares the new value with the old one
 * and, only on a change, stores it and sets one bit in iDirtyFlags or iDirtyFlags2. getDirtyValues
 * turns the set bits into a column-name map and ClearDirtyFlags zeroes both masks, so the usual
 * order is set, read the map, then clear. BG_Pack and BG_UnPack carry every field and both masks
 * through a versioned stream in one fixed order, BG_WriteTo prints a labelled form, and the static
 * helpers map a state number to the operations it allows.
 */
package com.dorviza.server.printrun.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.dorviza.server.printrun.clt.PR_IIF.Anchor;
import com.dorviza.server.printrun.clt.PR_IIF.GamutCheckStatus;
import com.dorviza.server.printrun.clt.PR_IIF.PressTicketType;
import com.dorviza.server.printrun.clt.PR_IIF.ProductionType;
import com.dorviza.server.printrun.clt.PR_IIF.TemplateType;
import com.dorviza.server.printrun.clt.PR_IIF.Transformation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

/**
 * Both masks shadow the fields: a tracked setter writes its field and its bit together, and
 * equals, hashCode and BG_Pack all include the masks as well as the data.
 */
public class PR_TWrapper implements BG_IPackable, BG_IHumanReadable {

    /**
     * Stream format version written by BG_Pack. BG_UnPack accepts any stored value up to this one
     * and reads later-added fields only when they are present. It is boxed as Short because it
     * goes through WriteObject and is cast back to Short on reading.
     */
    private static final Short sVersion = (short) 7;

    /**
     * Each constant is a distinct power of two, so flags can be OR-ed into the mask and tested one
     * at a time; sFName is 1 (bit 0) and sFDueDate is 2 (bit 1).
     */
    private static final int sFName = 1;
    private static final int sFDueDate = 1 << 1;
    private static final int sFDescription = 1 << 2;
    private static final int sFPressMaterial = 1 << 3;
    private static final int sFOrderMaterialID = 1 << 4;
    private static final int sFProductionPlan = 1 << 5;
    private static final int sFDie = 1 << 6;
    private static final int sFRepeatWidth = 1 << 7;
    private static final int sFRepeatLength = 1 << 8;
    private static final int sFLeadIn = 1 << 9;
    private static final int sFLeadOut = 1 << 10;
    private static final int sFRollHeader = 1 << 11;
    private static final int sFRollTrailer = 1 << 12;
    private static final int sFRollLength = 1 << 13;
    private static final int sFFillMode = 1 << 14;
    private static final int sFTaskID = 1 << 15;
    /**
     * The four state constants occupy bits 16 to 19, that is the values 65536, 131072, 262144 and
     * 524288.
     */
    private static final int sFState = 1 << 16;
    private static final int sFState1 = 1 << 17;
    private static final int sFState2 = 1 << 18;
    private static final int sFState3 = 1 << 19;
    private static final int sFStateDetails = 1 << 20;
    private static final int sFNDieRows = 1 << 21;
    private static final int sFDieRepeatMode = 1 << 22;
    private static final int sFDieOffsetH = 1 << 23;
    private static final int sFDieToRepeatAnchor = 1 << 24;
    private static final int sFMarkSet = 1 << 25;
    private static final int sFColorStrategy = 1 << 26;
    private static final int sFInkSet = 1 << 27;
    private static final int sFPressName = 1 << 28;
    private static final int sFPressCategory = 1 << 29;
    /**
     * 1 << 30 is 1073741824, the largest positive single bit an int can hold.
     */
    private static final int sFPressTicket = 1 << 30;
    /**
     * 1 << 31 is Integer.MIN_VALUE, the sign bit, so iDirtyFlags turns negative once the customer
     * ID changes. isDirty tests for a non-zero result, so this bit still reads correctly. It is
     * the last free bit; further flags go in iDirtyFlags2.
     */
    private static final int sFCustomerID = 1 << 31;

    /**
     * One bit per tracked field. The setters set a bit when a value actually changes, and
     * getDirtyValues reads the bits. All 32 bits are in use.
     */
    private int iDirtyFlags = 0;

    // ---------------------- Dirty flags 2

    private static final int sFPressTicketType = 1;
    /**
     * The second mask spells its powers of two as literals: 2 is 1 << 1, and so on up to 1024,
     * which is 1 << 10. These values overlap the first mask's constants, so each of them may only
     * be used with iDirtyFlags2.
     */
    private static final int sFRunLength = 2;
    private static final int sFLaneInfo = 4;
    private static final int sFGamutCheckStatus = 8;
    private static final int sFDieCutTrafo = 16;
    private static final int sFTemplateType = 32;
    private static final int sFProductionType = 64;
    private static final int sFOPID = 128;
    private static final int sFWFID = 256;
    private static final int sFVisible = 512;
    private static final int sFComments = 1024;

    /**
     * Second change mask. Bits 1 through 1024 are used so far, eleven flags in all.
     */
    private int iDirtyFlags2 = 0;

    /**
     * Object fields without an initializer start as null, so their getters return null until a
     * setter or BG_UnPack fills them.
     */
    private String iId;
    private String iJid;
    private java.util.Date iCreationDate;
    private java.util.Date iDueDate;
    private String iName;
    private String iDescription;
    private String iPressMaterial;
    private String iOrderMaterialID;
    private String iProductionPlan;
    private String iDie;
    /**
     * Numeric fields start at zero; BG_UnPack overwrites every one of them, since none of their
     * reads is version-guarded.
     */
    private double iRepeatWidth = 0.0;
    private double iRepeatLength = 0.0;
    private int iLeadIn = 0;
    private int iLeadOut = 0;
    private int iRollHeader = 0;
    private int iRollTrailer = 0;
    private int iRollLength = 0;
    private String iFillMode;
    private String iTaskID;
    /**
     * The initial state 0 is one that isPending counts as pending and that isLaunchAllowed allows.
     */
    private int iState = 0;
    private int iState1 = 0;
    private int iState2 = 0;
    private int iState3 = 0;
    private String iStatusDetails;
    private int iNDieRows = 0;
    private String iDieRepeatMode;
    private double iDieOffsetH = 0.0;
    /**
     * The enum fields start at fixed constants, so a freshly built object holds a non-null value
     * in every enum field that BG_Pack and BG_WriteTo turn into a name.
     */
    private Anchor iDieToRepeatAnchor = Anchor.TLTL;
    private String iMarkSet;
    private String iColorStrategy;
    private String iInkSet;
    private String iPressName;
    private String iPressCategory;
    private String iPressTicket;
    private String iCustomerID;
    /**
     * Starts as DYNAMIC; getDirtyValues and BG_Pack both send it by name.
     */
    private PressTicketType iPressTicketType = PressTicketType.DYNAMIC;
    private double iRunLength = 0.0;
    private String iLaneInfo;
    /**
     * Starts as UNKNOWN, a value that getDirtyValues sends as null once the field is marked.
     */
    private GamutCheckStatus iGamutCheckStatus = GamutCheckStatus.UNKNOWN;
    private Transformation iDieCutTrafo = Transformation.ROTATE0;
    /**
     * BG_UnPack of a version 2 or later stream replaces this default with null when the stored
     * entry is not a string.
     */
    private TemplateType iTemplateType = TemplateType.NONE;
    /**
     * This default is also the value BG_WriteTo prints when the field is null.
     */
    private ProductionType iProductionType = ProductionType.DIGITAL_LABEL_TO_PRESS;
    private String iOPID;
    private String iWFID;
    /**
     * Visible by default; unpacking a stream older than version 6 leaves whatever value is
     * current.
     */
    private boolean iVisible = true;
    private String iComments;

    public String getId() {
        return iId;
    }

    public String getJid() {
        return iJid;
    }

    public String getName() {
        return iName;
    }

    public String getDescription() {
        return iDescription;
    }

    /**
     * Returns the stored Date reference itself; changing that Date in place alters this object
     * without setting any dirty bit.
     */
    public java.util.Date getCreationDate() {
        return iCreationDate;
    }

    /**
     * Same as getCreationDate: the caller gets the stored Date, and changing it in place bypasses
     * sFDueDate.
     */
    public java.util.Date getDueDate() {
        return iDueDate;
    }

    public String getPressMaterial() {
        return iPressMaterial;
    }

    public String getOrderMaterialID() {
        return iOrderMaterialID;
    }

    /**
     * JAXB binds this property under the element name autoFillMode, not productionPlan.
     */
    @XmlElement(name = "autoFillMode")
    public String getProductionPlan() {
        return iProductionPlan;
    }

    public String getDie() {
        return iDie;
    }

    public double getRepeatWidth()
	{
		return iRepeatWidth;
	}

    public double getRepeatLength() {
		return iRepeatLength;
	}

    /**
     * Returns the int boxed, so the result is never null. The same holds for the other Integer
     * getters.
     */
    public Integer getLeadIn()
	{
		return iLeadIn;
	}

    public Integer getLeadOut()
	{
		return iLeadOut;
	}

    public Integer getRollHeader()	{
        return iRollHeader;
    }

    public Integer getRollTrailer()
	{
		return iRollTrailer;
	}

    public Integer getRollLength() {
        return iRollLength;
    }

    public String getFillMode() {
        return iFillMode;
    }

    public String getTaskID() {
        return iTaskID;
    }

    /**
     * Returns the raw state number; isPending and the is...Allowed helpers are static and must be
     * handed this value, since they do not read any instance.
     */
    public int getState() {
        return iState;
    }

    /**
     * State1 through State3 are stored, compared, hashed and packed like State, but nothing in
     * this class interprets their values.
     */
    public int getState1() {
        return iState1;
    }

    public int getState2() {
        return iState2;
    }

    public int getState3() {
        return iState3;
    }

    public String getStatusDetails() {
        return iStatusDetails;
    }

	/**
	 * Run length is tracked by sFRunLength in the second mask, even though this getter sits among
	 * the first-mask fields.
	 */
	public double getRunLength() {
		return iRunLength;
	}

	public String getPressName() {
		return iPressName;
	}

	public void setPressName(String pPressName) {
		// Setters mark a field dirty only when the new value differs, so setting the same value
		// again reports nothing.
		if (!equals(iPressName, pPressName)) {
			iPressName = pPressName;
			// OR-ing keeps the bits already set, and nothing here clears a single bit, so changing
			// a value and then setting it back still leaves the field reported by getDirtyValues
			// until ClearDirtyFlags runs.
			iDirtyFlags |= sFPressName;
		}
	}

	public String getPressCategory() {
		return iPressCategory;
	}

	public void setPressCategory(String pPressCategory) {
		if (!equals(iPressCategory, pPressCategory)) {
			iPressCategory = pPressCategory;
			iDirtyFlags |= sFPressCategory;
		}
	}

	public int getNDieRows() {
		return iNDieRows;
	}

	public void setNDieRows(int pNDieRows) {
		// Compares with a primitive != rather than the boxed helper; for int values both give the
		// same result.
		if (iNDieRows != pNDieRows) {
			iNDieRows = pNDieRows;
			iDirtyFlags |= sFNDieRows;
		}
	}

	public String getDieRepeatMode() {
		return iDieRepeatMode;
	}

	public void setDieRepeatMode(String pDieRepeatMode) {
		if (!equals(iDieRepeatMode, pDieRepeatMode)) {
			iDieRepeatMode = pDieRepeatMode;
			iDirtyFlags |= sFDieRepeatMode;
		}
	}

	public double getDieOffsetH() {
		return iDieOffsetH;
	}

	public void setDieOffsetH(double pDieOffsetH) {
		// This setter compares primitives, unlike setRepeatWidth. Setting -0.0 over 0.0 counts as
		// equal and leaves the flag clear. NaN never equals itself, so setting NaN marks the field
		// dirty every time.
		if (iDieOffsetH != pDieOffsetH) {
			iDieOffsetH = pDieOffsetH;
			iDirtyFlags |= sFDieOffsetH;
		}
	}

	public String getMarkSet() {
		return iMarkSet;
	}

	public void setMarkSet(String pMarkSet) {
		if (!equals(iMarkSet, pMarkSet)) {
			iMarkSet = pMarkSet;
			iDirtyFlags |= sFMarkSet;
		}
	}

	public String getColorStrategy() {
		return iColorStrategy;
	}

	public void setColorStrategy(String pColorStrategy) {
		if (!equals(iColorStrategy, pColorStrategy)) {
			iColorStrategy = pColorStrategy;
			iDirtyFlags |= sFColorStrategy;
		}
	}

	public String getInkSet() {
		return iInkSet;
	}

	public void setInkSet(String pInkSet) {
		if (!equals(iInkSet, pInkSet)) {
			iInkSet = pInkSet;
			iDirtyFlags |= sFInkSet;
		}
	}

    /**
     * ID, JID and creation date have no dirty flag. Their setters always assign, and these fields
     * never appear in getDirtyValues.
     */
    public void setId(String pId) {
        iId = pId;
    }

    public void setJid(String pJid) {
        iJid = pJid;
    }

    public void setCreationDate(java.util.Date pCreationDate) {
        iCreationDate = pCreationDate;
    }

    /**
     * The helper calls String.equals, so a different String object with the same characters counts
     * as no change and leaves sFName clear.
     */
    public void setName(String pName) {
        if (!equals(iName, pName)) {
            iName = pName;
            iDirtyFlags |= sFName;
        }
    }

    public void setDescription(String pDescription) {
        if (!equals(iDescription, pDescription)) {
            iDescription = pDescription;
            iDirtyFlags |= sFDescription;
        }
    }

    /**
     * Date.equals compares the millisecond instant, so a new Date for the same moment is no
     * change; on a change the caller's Date object is stored, not a copy.
     */
    public void setDueDate(java.util.Date pDueDate) {
        if (!equals(iDueDate, pDueDate)) {
            iDueDate = pDueDate;
            iDirtyFlags |= sFDueDate;
        }
    }

    public void setPressMaterial(String pPressMaterial) {
        if (!equals(iPressMaterial, pPressMaterial)) {
            iPressMaterial = pPressMaterial;
            iDirtyFlags |= sFPressMaterial;
        }
    }

    public void setOrderMaterialID(String pOrderMaterialID) {
        if (!equals(iOrderMaterialID, pOrderMaterialID)) {
            iOrderMaterialID = pOrderMaterialID;
            iDirtyFlags |= sFOrderMaterialID;
        }
    }

    /**
     * The getter is bound by JAXB under autoFillMode, while getDirtyValues reports this field
     * under the ProductionPlan column.
     */
    public void setProductionPlan(String pProductionPlan) {
        if (!equals(iProductionPlan, pProductionPlan)) {
            iProductionPlan = pProductionPlan;
            iDirtyFlags |= sFProductionPlan;
        }
    }

    public void setDie(String pDie) {
        if (!equals(iDie, pDie)) {
            iDie = pDie;
            iDirtyFlags |= sFDie;
        }
    }

    /**
     * The doubles are boxed for the helper, so setting -0.0 over 0.0 marks sFRepeatWidth, while
     * setDieOffsetH treats the same pair as equal.
     */
    public void setRepeatWidth(double pRepeatWidth) {
        if (!equals(iRepeatWidth, pRepeatWidth)) {
            iRepeatWidth = pRepeatWidth;
            iDirtyFlags |= sFRepeatWidth;
        }
    }

    public void setRepeatLength(double pRepeatLength) {
        if (!equals(iRepeatLength, pRepeatLength)) {
            iRepeatLength = pRepeatLength;
            iDirtyFlags |= sFRepeatLength;
        }
    }

	/**
	 * This setter writes iDirtyFlags2. sFRunLength is 2, which in iDirtyFlags would be sFDueDate,
	 * so the mask and the constant must stay paired.
	 */
	public void setRunLength(double pRunLength) {
		if (!equals(iRunLength, pRunLength)) {
			iRunLength = pRunLength;
			iDirtyFlags2 |= sFRunLength;
		}
	}

	public void setLeadIn(int pLeadIn)
	{
		// Both ints are boxed to Integer, whose equals compares values, so this behaves like a
		// plain != test.
		if (!equals(iLeadIn, pLeadIn))
		{
			iLeadIn = pLeadIn;
			iDirtyFlags |= sFLeadIn;
		}
	}

	public void setLeadOut(int pLeadOut)
	{
		if (!equals(iLeadOut, pLeadOut))
		{
			iLeadOut = pLeadOut;
			iDirtyFlags |= sFLeadOut;
		}
	}

    public void setRollHeader(int pRollHeader)
	{
		if (!equals(iRollHeader, pRollHeader))
		{
			iRollHeader = pRollHeader;
			iDirtyFlags |= sFRollHeader;
		}
	}

    public void setRollTrailer(int pRollTrailer)
	{
		if (!equals(iRollTrailer, pRollTrailer))
		{
			iRollTrailer = pRollTrailer;
			iDirtyFlags |= sFRollTrailer;
		}
	}

    public void setRollLength(int pRollLength) {
        if (!equals(iRollLength, pRollLength)) {
            iRollLength = pRollLength;
            iDirtyFlags |= sFRollLength;
        }
    }

    public void setFillMode(String pFillMode)
	{
		if (!equals(iFillMode, pFillMode))
		{
			iFillMode = pFillMode;
			iDirtyFlags |= sFFillMode;
		}
	}

    public void setTaskID(String pTaskID) {
        if (!equals(iTaskID, pTaskID)) {
            iTaskID = pTaskID;
            iDirtyFlags |= sFTaskID;
        }
    }

    /**
     * Only records the number and marks sFState; the value is not checked against isPending or the
     * other helpers, so any int is accepted.
     */
    public void setState(int pState) {
        if (!equals(iState, pState)) {
            iState = pState;
            iDirtyFlags |= sFState;
        }
    }

    public void setState1(int pState1) {
    	if (!equals(iState1, pState1)) {
        	iState1 = pState1;
        	iDirtyFlags |= sFState1;
    	}
    }

    public void setState2(int pState2) {
    	if (!equals(iState2, pState2)) {
        	iState2 = pState2;
        	iDirtyFlags |= sFState2;
    	}
    }

    public void setState3(int pState3) {
    	if (!equals(iState3, pState3)) {
        	iState3 = pState3;
        	iDirtyFlags |= sFState3;
    	}
    }

    public void setStatusDetails(String pStatusDetails) {
        if (!equals(iStatusDetails, pStatusDetails)) {
            iStatusDetails = pStatusDetails;
            iDirtyFlags |= sFStateDetails;
        }
    }

    public Anchor getDieToRepeatAnchor() {
        return iDieToRepeatAnchor;
    }

    public void setDieToRepeatAnchor(Anchor theDieToRepeatAnchor) {
        // Enum constants are single instances, so equals here amounts to an identity test; null is
        // accepted and stored.
        if (!equals(iDieToRepeatAnchor, theDieToRepeatAnchor)) {
            this.iDieToRepeatAnchor = theDieToRepeatAnchor;
            iDirtyFlags |= sFDieToRepeatAnchor;
        }
    }

    public String getPressTicket() {
        return iPressTicket;
    }

    /**
     * Marks bit 30, the highest positive bit of the first mask.
     */
    public void setPressTicket(String pPressTicket) {
        if (!equals(iPressTicket, pPressTicket)) {
            iPressTicket = pPressTicket;
            iDirtyFlags |= sFPressTicket;
        }
    }

    public String getCustomerID() {
        return iCustomerID;
    }

    /**
     * Sets the sign bit, so with only this change pending iDirtyFlags equals -2147483648.
     */
    public void setCustomerID(String pCustomerID) {
        if (!equals(iCustomerID, pCustomerID)) {
            iCustomerID = pCustomerID;
            iDirtyFlags |= sFCustomerID;
        }
    }


    // ----------------------- Accessors for flag set 2 --------------------------------------

    public PressTicketType getPressTicketType() {
        return iPressTicketType;
    }

    public void setPressTicketType(PressTicketType pPressTicketType) {
        if (!equals(iPressTicketType, pPressTicketType)) {
            iPressTicketType = pPressTicketType;
            iDirtyFlags2 |= sFPressTicketType;
        }
    }

    public String getLaneInfo() {
        return iLaneInfo;
    }

    public void setLaneInfo(String pLaneInfo) {
        // The string is stored as given; it is turned into UTF-8 bytes only when getDirtyValues
        // builds its map.
        if (!equals(iLaneInfo, pLaneInfo)) {
            iLaneInfo = pLaneInfo;
            iDirtyFlags2 |= sFLaneInfo;
        }
    }

    public GamutCheckStatus getGamutCheckStatus() {
        return iGamutCheckStatus;
    }

    public void setGamutCheckStatus(GamutCheckStatus pGamutCheckStatus) {
        // Going from UNKNOWN to null counts as a change and marks the field, yet getDirtyValues
        // reports null for both values.
        if (!equals(iGamutCheckStatus, pGamutCheckStatus)) {
            iGamutCheckStatus = pGamutCheckStatus;
            iDirtyFlags2 |= sFGamutCheckStatus;
        }
    }

    public Transformation getDieCutTrafo() {
        return iDieCutTrafo;
    }

    public void setDieCutTrafo(Transformation pDieCutTransfo) {
        if (!equals(iDieCutTrafo, pDieCutTransfo)) {
            iDieCutTrafo = pDieCutTransfo;
            iDirtyFlags2 |= sFDieCutTrafo;
        }
    }


    public TemplateType getTemplateType() {
        return iTemplateType;
    }

    public void setTemplateType(TemplateType pTemplateType) {
        // Null is accepted here; BG_Pack then writes a null entry and BG_WriteTo prints NONE in
        // its place.
        if (!equals(iTemplateType, pTemplateType)) {
            iTemplateType = pTemplateType;
            iDirtyFlags2 |= sFTemplateType;
        }
    }

    public ProductionType getProductionType() {
        return iProductionType;
    }

    public void setProductionType(ProductionType pProductionType) {
        // As with the template type, null is accepted; BG_Pack writes null and BG_WriteTo prints
        // DIGITAL_LABEL_TO_PRESS instead.
        if (!equals(iProductionType, pProductionType)) {
        	iProductionType = pProductionType;
            iDirtyFlags2 |= sFProductionType;
        }
    }

    public String getOPID() {
        return iOPID;
    }

    public void setOPID(String pOPID) {
        // OPID and WFID are read back by BG_UnPack only from streams of version 4 and 5 or later
        // respectively.
        if (!equals(iOPID, pOPID)) {
            iOPID = pOPID;
            iDirtyFlags2 |= sFOPID;
        }
    }

    public String getWFID() {
        return iWFID;
    }

    public void setWFID(String pWFID) {
        if (!equals(iWFID, pWFID)) {
            iWFID = pWFID;
            iDirtyFlags2 |= sFWFID;
        }
    }
    

    public boolean isVisible() {
        return iVisible;
    }

    public void setVisible(boolean pVisible) {
        // Compares primitives directly; getDirtyValues later puts the value into its map as a
        // Boolean.
        if (iVisible != pVisible) {
            iVisible = pVisible;
            iDirtyFlags2 |= sFVisible;
        }
    }
    
    public String getComments() {
		return iComments;
	}

	public void setComments(String pComments) {
		// Comments are the newest packed field and are read back only from version 7 streams.
		if (!equals(this.iComments, pComments)) {
            this.iComments = pComments;
            iDirtyFlags2 |= sFComments;
        }
	}

    /**
     * Assign the values from another object with the same implementation class.
     * @param pOther the other object
     */
    public void assign(PR_TWrapper pOther) {
        // Copies through the setters, so only fields whose value differs get marked dirty. The
        // dirty masks of pOther are not copied. ID, JID and creation date are copied without
        // marking anything.
        setId(pOther.getId());
        setJid(pOther.getJid());
        setCreationDate(pOther.getCreationDate());
        // From here on each copy goes through a tracking setter, so a field already equal to
        // pOther's keeps its bit as it was, set or clear.
        setDueDate(pOther.getDueDate());
        setName(pOther.getName());
        setDescription(pOther.getDescription());
        setPressMaterial(pOther.getPressMaterial());
        setOrderMaterialID(pOther.getOrderMaterialID());
        setProductionPlan(pOther.getProductionPlan());
        setDie(pOther.getDie());
        setRepeatWidth(pOther.getRepeatWidth());
        setRepeatLength(pOther.getRepeatLength());
        // The Integer getters unbox straight back into the int setters; the next four calls work
        // the same way.
        setLeadIn(pOther.getLeadIn());
        setLeadOut(pOther.getLeadOut());
        setRollHeader(pOther.getRollHeader());
        setRollTrailer(pOther.getRollTrailer());
        setRollLength(pOther.getRollLength());
        setFillMode(pOther.getFillMode());
        setTaskID(pOther.getTaskID());
        setState(pOther.getState());
        setState1(pOther.getState1());
        setState2(pOther.getState2());
        setState3(pOther.getState3());
        setStatusDetails(pOther.getStatusDetails());
        setNDieRows(pOther.getNDieRows());
        setDieRepeatMode(pOther.getDieRepeatMode());
        // setDieOffsetH compares primitives, so copying NaN marks the offset dirty even when this
        // object already holds NaN.
        setDieOffsetH(pOther.getDieOffsetH());
        setDieToRepeatAnchor(pOther.getDieToRepeatAnchor());
        setMarkSet(pOther.getMarkSet());
        setColorStrategy(pOther.getColorStrategy());
        setInkSet(pOther.getInkSet());
        setPressName(pOther.getPressName());
        setPressCategory(pOther.getPressCategory());
        setPressTicket(pOther.getPressTicket());
        setCustomerID(pOther.getCustomerID());
        // The remaining calls set bits in iDirtyFlags2; null enum values on pOther are copied as
        // null.
        setPressTicketType(pOther.getPressTicketType());
        setRunLength(pOther.getRunLength());
        setLaneInfo(pOther.getLaneInfo());
        setGamutCheckStatus(pOther.getGamutCheckStatus());
        setDieCutTrafo(pOther.getDieCutTrafo());
        setTemplateType(pOther.getTemplateType());
        setProductionType(pOther.getProductionType());
        setOPID(pOther.getOPID());
        setWFID(pOther.getWFID());
        setVisible(pOther.isVisible());
        // Copying from this object itself marks nothing, except the die offset when it is NaN. A
        // null pOther fails with NullPointerException at the first getter, before any field is
        // written.
        setComments(pOther.getComments());
    }

    /**
     * The dirty masks appear as decimal integers. A negative iDirtyFlags only means the customer
     * ID bit is set.
     */
    public String toString() {
        // Plain concatenation: null fields print as null, Dates through Date.toString and enums
        // through their toString.
        return "PR_TWrapper [iDirtyFlags=" + iDirtyFlags + ", iDirtyFlags2=" + iDirtyFlags2 + ", iId=" + iId
                + ", iJid=" + iJid + ", iCreationDate=" + iCreationDate + ", iDueDate=" + iDueDate + ", iName="
                + iName + ", iDescription=" + iDescription + ", iPressMaterial=" + iPressMaterial
                + ", iOrderMaterialID=" + iOrderMaterialID + ", iProductionPlan=" + iProductionPlan + ", iDie=" + iDie
                + ", iRepeatWidth=" + iRepeatWidth + ", iRepeatLength=" + iRepeatLength + ", iLeadIn=" + iLeadIn
                + ", iLeadOut=" + iLeadOut + ", iRollHeader=" + iRollHeader + ", iRollTrailer=" + iRollTrailer
                + ", iRollLength=" + iRollLength + ", iFillMode=" + iFillMode + ", iTaskID=" + iTaskID + ", iState="
                + iState + ", iState1=" + iState1 + ", iState2=" + iState2 + ", iState3=" + iState3
                + ", iStatusDetails=" + iStatusDetails + ", iNDieRows=" + iNDieRows + ", iDieRepeatMode="
                + iDieRepeatMode + ", iDieOffsetH=" + iDieOffsetH + ", iDieToRepeatAnchor=" + iDieToRepeatAnchor
                + ", iMarkSet=" + iMarkSet + ", iColorStrategy=" + iColorStrategy + ", iInkSet=" + iInkSet
                + ", iPressName=" + iPressName + ", iPressCategory=" + iPressCategory + ", iPressTicket="
                + iPressTicket + ", iCustomerID=" + iCustomerID + ", iPressTicketType=" + iPressTicketType
                + ", iRunLength=" + iRunLength + ", iGamutCheckStatus=" + iGamutCheckStatus + ", iDieCutTrafo="
                + iDieCutTrafo + ", iTemplateType=" + iTemplateType + ", iProductionType=" + iProductionType + ", iOPID="
                + iOPID + ", iWFID=" + iWFID + ", iVisible=" + iVisible + ", iComments=" + iComments
				+ "]";
	}

	/**
	 * Covers every field and both dirty masks. The hash changes whenever a setter marks a field or
	 * ClearDirtyFlags runs, so an instance held in a hash-based collection must not be changed
	 * while it is there.
	 */
	@Override
	public int hashCode() {
		// Each step multiplies the running result by 31 and adds the next field's hash, so the
		// order of steps matters and int overflow simply wraps around.
		final int prime = 31;
		// Starting at 1 rather than 0 means the number of leading null fields still changes the
		// result.
		int result = 1;
		result = prime * result + ((iColorStrategy == null) ? 0 : iColorStrategy.hashCode());
		result = prime * result + ((iComments == null) ? 0 : iComments.hashCode());
		result = prime * result + ((iCreationDate == null) ? 0 : iCreationDate.hashCode());
		result = prime * result + ((iCustomerID == null) ? 0 : iCustomerID.hashCode());
		result = prime * result + ((iDescription == null) ? 0 : iDescription.hashCode());
		result = prime * result + ((iDie == null) ? 0 : iDie.hashCode());
		result = prime * result + ((iDieCutTrafo == null) ? 0 : iDieCutTrafo.hashCode());
		// temp is reused for each of the four double fields.
		long temp;
		temp = Double.doubleToLongBits(iDieOffsetH);
		// Folds the 64-bit pattern into 32 bits the same way Double.hashCode does.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((iDieRepeatMode == null) ? 0 : iDieRepeatMode.hashCode());
		result = prime * result + ((iDieToRepeatAnchor == null) ? 0 : iDieToRepeatAnchor.hashCode());
		result = prime * result + iDirtyFlags;
		result = prime * result + iDirtyFlags2;
		result = prime * result + ((iDueDate == null) ? 0 : iDueDate.hashCode());
		result = prime * result + ((iFillMode == null) ? 0 : iFillMode.hashCode());
		result = prime * result + ((iGamutCheckStatus == null) ? 0 : iGamutCheckStatus.hashCode());
		result = prime * result + ((iId == null) ? 0 : iId.hashCode());
		result = prime * result + ((iInkSet == null) ? 0 : iInkSet.hashCode());
		result = prime * result + ((iJid == null) ? 0 : iJid.hashCode());
		result = prime * result + ((iLaneInfo == null) ? 0 : iLaneInfo.hashCode());
		// int fields add their value directly; for example, an iLeadIn of 5 adds 5 at this step.
		result = prime * result + iLeadIn;
		result = prime * result + iLeadOut;
		result = prime * result + ((iMarkSet == null) ? 0 : iMarkSet.hashCode());
		result = prime * result + iNDieRows;
		result = prime * result + ((iName == null) ? 0 : iName.hashCode());
		result = prime * result + ((iOPID == null) ? 0 : iOPID.hashCode());
		result = prime * result + ((iOrderMaterialID == null) ? 0 : iOrderMaterialID.hashCode());
		result = prime * result + ((iPressCategory == null) ? 0 : iPressCategory.hashCode());
		result = prime * result + ((iPressMaterial == null) ? 0 : iPressMaterial.hashCode());
		result = prime * result + ((iPressName == null) ? 0 : iPressName.hashCode());
		result = prime * result + ((iPressTicket == null) ? 0 : iPressTicket.hashCode());
		result = prime * result + ((iPressTicketType == null) ? 0 : iPressTicketType.hashCode());
		result = prime * result + ((iProductionPlan == null) ? 0 : iProductionPlan.hashCode());
		result = prime * result + ((iProductionType == null) ? 0 : iProductionType.hashCode());
		temp = Double.doubleToLongBits(iRepeatLength);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(iRepeatWidth);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + iRollHeader;
		result = prime * result + iRollLength;
		result = prime * result + iRollTrailer;
		temp = Double.doubleToLongBits(iRunLength);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + iState;
		result = prime * result + iState1;
		result = prime * result + iState2;
		result = prime * result + iState3;
		result = prime * result + ((iStatusDetails == null) ? 0 : iStatusDetails.hashCode());
		result = prime * result + ((iTaskID == null) ? 0 : iTaskID.hashCode());
		result = prime * result + ((iTemplateType == null) ? 0 : iTemplateType.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = prime * result + (iVisible ? 1231 : 1237);
		result = prime * result + ((iWFID == null) ? 0 : iWFID.hashCode());
		return result;
	}

	/**
	 * Field-by-field equality that also compares both dirty masks. Two wrappers with the same data
	 * are therefore unequal while only one of them has pending changes. Doubles compare by bit
	 * pattern, so NaN equals NaN and 0.0 differs from -0.0.
	 */
	@Override
	public boolean equals(Object obj) {
		// The same instance is equal without any field being compared.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is used rather than instanceof, so an instance of a subclass never equals a
		// plain PR_TWrapper and the relation stays symmetric.
		if (getClass() != obj.getClass())
			return false;
		// The cast cannot fail, because the classes were just found to match.
		PR_TWrapper other = (PR_TWrapper) obj;
		// Each object field follows the same pattern: null equals only null, and otherwise the
		// field's own equals decides.
		if (iColorStrategy == null) {
			if (other.iColorStrategy != null)
				return false;
		} else if (!iColorStrategy.equals(other.iColorStrategy))
			return false;
		if (iComments == null) {
			if (other.iComments != null)
				return false;
		} else if (!iComments.equals(other.iComments))
			return false;
		if (iCreationDate == null) {
			if (other.iCreationDate != null)
				return false;
		} else if (!iCreationDate.equals(other.iCreationDate))
			return false;
		if (iCustomerID == null) {
			if (other.iCustomerID != null)
				return false;
		} else if (!iCustomerID.equals(other.iCustomerID))
			return false;
		if (iDescription == null) {
			if (other.iDescription != null)
				return false;
		} else if (!iDescription.equals(other.iDescription))
			return false;
		if (iDie == null) {
			if (other.iDie != null)
				return false;
		} else if (!iDie.equals(other.iDie))
			return false;
		// Enum fields compare by identity, which matches equals for enum constants; null equals
		// only null.
		if (iDieCutTrafo != other.iDieCutTrafo)
			return false;
		// The bit-pattern comparison matches the doubleToLongBits folding in hashCode, so two
		// objects equal here also produce the same hash.
		if (Double.doubleToLongBits(iDieOffsetH) != Double.doubleToLongBits(other.iDieOffsetH))
			return false;
		if (iDieRepeatMode == null) {
			if (other.iDieRepeatMode != null)
				return false;
		} else if (!iDieRepeatMode.equals(other.iDieRepeatMode))
			return false;
		if (iDieToRepeatAnchor != other.iDieToRepeatAnchor)
			return false;
		if (iDirtyFlags != other.iDirtyFlags)
			return false;
		if (iDirtyFlags2 != other.iDirtyFlags2)
			return false;
		// Date fields compare by the instant they hold, as in the setters.
		if (iDueDate == null) {
			if (other.iDueDate != null)
				return false;
		} else if (!iDueDate.equals(other.iDueDate))
			return false;
		if (iFillMode == null) {
			if (other.iFillMode != null)
				return false;
		} else if (!iFillMode.equals(other.iFillMode))
			return false;
		if (iGamutCheckStatus != other.iGamutCheckStatus)
			return false;
		if (iId == null) {
			if (other.iId != null)
				return false;
		} else if (!iId.equals(other.iId))
			return false;
		if (iInkSet == null) {
			if (other.iInkSet != null)
				return false;
		} else if (!iInkSet.equals(other.iInkSet))
			return false;
		if (iJid == null) {
			if (other.iJid != null)
				return false;
		} else if (!iJid.equals(other.iJid))
			return false;
		if (iLaneInfo == null) {
			if (other.iLaneInfo != null)
				return false;
		} else if (!iLaneInfo.equals(other.iLaneInfo))
			return false;
		if (iLeadIn != other.iLeadIn)
			return false;
		if (iLeadOut != other.iLeadOut)
			return false;
		if (iMarkSet == null) {
			if (other.iMarkSet != null)
				return false;
		} else if (!iMarkSet.equals(other.iMarkSet))
			return false;
		if (iNDieRows != other.iNDieRows)
			return false;
		if (iName == null) {
			if (other.iName != null)
				return false;
		} else if (!iName.equals(other.iName))
			return false;
		if (iOPID == null) {
			if (other.iOPID != null)
				return false;
		} else if (!iOPID.equals(other.iOPID))
			return false;
		if (iOrderMaterialID == null) {
			if (other.iOrderMaterialID != null)
				return false;
		} else if (!iOrderMaterialID.equals(other.iOrderMaterialID))
			return false;
		if (iPressCategory == null) {
			if (other.iPressCategory != null)
				return false;
		} else if (!iPressCategory.equals(other.iPressCategory))
			return false;
		if (iPressMaterial == null) {
			if (other.iPressMaterial != null)
				return false;
		} else if (!iPressMaterial.equals(other.iPressMaterial))
			return false;
		if (iPressName == null) {
			if (other.iPressName != null)
				return false;
		} else if (!iPressName.equals(other.iPressName))
			return false;
		if (iPressTicket == null) {
			if (other.iPressTicket != null)
				return false;
		} else if (!iPressTicket.equals(other.iPressTicket))
			return false;
		if (iPressTicketType != other.iPressTicketType)
			return false;
		if (iProductionPlan == null) {
			if (other.iProductionPlan != null)
				return false;
		} else if (!iProductionPlan.equals(other.iProductionPlan))
			return false;
		if (iProductionType != other.iProductionType)
			return false;
		if (Double.doubleToLongBits(iRepeatLength) != Double.doubleToLongBits(other.iRepeatLength))
			return false;
		if (Double.doubleToLongBits(iRepeatWidth) != Double.doubleToLongBits(other.iRepeatWidth))
			return false;
		if (iRollHeader != other.iRollHeader)
			return false;
		if (iRollLength != other.iRollLength)
			return false;
		if (iRollTrailer != other.iRollTrailer)
			return false;
		if (Double.doubleToLongBits(iRunLength) != Double.doubleToLongBits(other.iRunLength))
			return false;
		if (iState != other.iState)
			return false;
		if (iState1 != other.iState1)
			return false;
		if (iState2 != other.iState2)
			return false;
		if (iState3 != other.iState3)
			return false;
		if (iStatusDetails == null) {
			if (other.iStatusDetails != null)
				return false;
		} else if (!iStatusDetails.equals(other.iStatusDetails))
			return false;
		if (iTaskID == null) {
			if (other.iTaskID != null)
				return false;
		} else if (!iTaskID.equals(other.iTaskID))
			return false;
		if (iTemplateType != other.iTemplateType)
			return false;
		if (iVisible != other.iVisible)
			return false;
		if (iWFID == null) {
			if (other.iWFID != null)
				return false;
		} else if (!iWFID.equals(other.iWFID))
			return false;
		// Reached only when every field and both masks match.
		return true;
	}

	/**
	 * Tests one bit of the first mask; given a constant with several bits it would report true
	 * when any one of them is set, so callers pass one constant at a time.
	 */
	private boolean isDirty(int pFlag) {
        return (iDirtyFlags & pFlag) != 0;
    }

    /**
     * Must be given a second-mask constant: passing sFRunLength to isDirty would test sFDueDate
     * instead.
     */
    private boolean isDirty2(int pFlag) {
        return (iDirtyFlags2 & pFlag) != 0;
    }

    /**
     * Clears both masks, so getDirtyValues returns an empty map until a setter changes a value.
     * This also changes the hash code.
     */
    public void ClearDirtyFlags() {
        iDirtyFlags = 0;
        iDirtyFlags2 = 0;
    }

    /**
     * Builds a column-to-value map of the fields changed since the last ClearDirtyFlags; it does
     * not clear the flags. A key is present even when the new value is null, so a field reset to
     * null is still reported. Enum fields are stored by name(), never as enum objects.
     */
    public Map<String, Object> getDirtyValues() {
        // A new HashMap is built on each call, so the caller owns it and may change it; HashMap
        // keeps no insertion order.
        Map<String, Object> result = new HashMap<String, Object>();
        if (isDirty(sFName)) {
            // Keys are the toString() of PrintRunCol constants, and values are the current fields,
            // not the values held before the change.
            result.put(PR_IIF.PrintRunCol.Name.toString(), iName);
        }
        if (isDirty(sFDescription)) {
            result.put(PR_IIF.PrintRunCol.Description.toString(), iDescription);
        }
        if (isDirty(sFDueDate)) {
            result.put(PR_IIF.PrintRunCol.DueDate.toString(), iDueDate);
        }
        if (isDirty(sFPressMaterial)) {
            result.put(PR_IIF.PrintRunCol.PressMaterial.toString(), iPressMaterial);
        }
        if (isDirty(sFOrderMaterialID)) {
            result.put(PR_IIF.PrintRunCol.OrderMaterialID.toString(), iOrderMaterialID);
        }
        if (isDirty(sFProductionPlan)) {
            result.put(PR_IIF.PrintRunCol.ProductionPlan.toString(), iProductionPlan);
        }
        if (isDirty(sFDie)) {
            result.put(PR_IIF.PrintRunCol.Die.toString(), iDie);
        }
        if (isDirty(sFRepeatWidth)) {
            // Repeat width and length are reported under the RepeatHSize and RepeatVSize columns.
            result.put(PR_IIF.PrintRunCol.RepeatHSize.toString(), iRepeatWidth);
        }
        if (isDirty(sFRepeatLength)) {
            result.put(PR_IIF.PrintRunCol.RepeatVSize.toString(), iRepeatLength);
        }
        if (isDirty(sFLeadIn)) {
        	// int fields are autoboxed to Integer and double fields to Double as they go into the
        	// map.
        	result.put(PR_IIF.PrintRunCol.LeadIn.toString(), iLeadIn);
        }
        if (isDirty(sFLeadOut)) {
	        result.put(PR_IIF.PrintRunCol.LeadOut.toString(), iLeadOut);
        }
        if (isDirty(sFRollHeader)) {
        	result.put(PR_IIF.PrintRunCol.RollHeader.toString(), iRollHeader);
        }
        if (isDirty(sFRollTrailer)) {
        	result.put(PR_IIF.PrintRunCol.RollTrailer.toString(), iRollTrailer);
        }
        if (isDirty(sFRollLength)) {
            result.put(PR_IIF.PrintRunCol.RollLength.toString(), iRollLength);
        }
        if (isDirty(sFFillMode)) {
        	result.put(PR_IIF.PrintRunCol.FillMode.toString(), iFillMode);
        }
        if (isDirty(sFTaskID)) {
        	result.put(PR_IIF.PrintRunCol.TaskID.toString(), iTaskID);
        }
        if (isDirty(sFState)) {
        	// State values go in as Integer, with no mapping of the number.
        	result.put(PR_IIF.PrintRunCol.State.toString(), iState);
        }
        if (isDirty(sFState1)) {
        	result.put(PR_IIF.PrintRunCol.State1.toString(), iState1);
        }
        if (isDirty(sFState2)) {
        	result.put(PR_IIF.PrintRunCol.State2.toString(), iState2);
        }
        if (isDirty(sFState3)) {
        	result.put(PR_IIF.PrintRunCol.State3.toString(), iState3);
        }
        if (isDirty(sFStateDetails)) {
        	// Reported under the StatusDetails column, guarded by the sFStateDetails bit.
        	result.put(PR_IIF.PrintRunCol.StatusDetails.toString(), iStatusDetails);
        }
        if (isDirty(sFNDieRows)) {
        	result.put(PR_IIF.PrintRunCol.NDieRows.toString(), iNDieRows);
        }
        if (isDirty(sFDieRepeatMode)) {
        	result.put(PR_IIF.PrintRunCol.DieRepeatMode.toString(), iDieRepeatMode);
        }
        if (isDirty(sFDieOffsetH)) {
        	// Because setDieOffsetH treats -0.0 and 0.0 as equal, a switch between those two never
        	// sets this bit and is not reported.
        	result.put(PR_IIF.PrintRunCol.DieOffsetH.toString(), iDieOffsetH);
        }
        if (isDirty(sFDieToRepeatAnchor)) {
        	// A null anchor maps to null instead of calling name().
        	result.put(PR_IIF.PrintRunCol.DieToRepeatAnchor.toString(), iDieToRepeatAnchor == null ? null : iDieToRepeatAnchor.name());
        }
        // Colour strategy is checked before mark set, unlike the bit order; with a HashMap the
        // order of puts has no effect on the result.
        if (isDirty(sFColorStrategy)) {
        	result.put(PR_IIF.PrintRunCol.ColorStrategy.toString(), iColorStrategy);
        }
        if (isDirty(sFMarkSet)) {
        	result.put(PR_IIF.PrintRunCol.MarkSet.toString(), iMarkSet);
        }
        if (isDirty(sFInkSet)) {
        	result.put(PR_IIF.PrintRunCol.InkSet.toString(), iInkSet);
        }
        if (isDirty(sFPressName)) {
        	result.put(PR_IIF.PrintRunCol.PressName.toString(), iPressName);
        }
        if (isDirty(sFPressCategory)) {
        	result.put(PR_IIF.PrintRunCol.PressCategory.toString(), iPressCategory);
        }
        if (isDirty(sFPressTicket)) {
        	result.put(PR_IIF.PrintRunCol.PressTicket.toString(), iPressTicket);
        }
        if (isDirty(sFCustomerID)) {
        	result.put(PR_IIF.PrintRunCol.CustomerID.toString(), iCustomerID);
        }

        if (isDirty2(sFPressTicketType)) {
            // Second-mask entries start here, each tested through isDirty2; like the anchor, this
            // enum is sent by name or as null.
            result.put(PR_IIF.PrintRunCol.PressTicketType.toString(), iPressTicketType == null ? null : iPressTicketType.name());
        }
        if (isDirty2(sFRunLength)) {
        	result.put(PR_IIF.PrintRunCol.RunLength.toString(), iRunLength);
        }
        if (isDirty2(sFLaneInfo))
        {
        	// UTF-8 is a charset every Java platform must support, so getBytes is not expected to
        	// throw the checked UnsupportedEncodingException here.
        	try
        	{
        		// Lane info is sent as its UTF-8 bytes in a data block under LaneInfoData, not as
        		// a string, and null stays null. For example, "ab" becomes the two bytes 0x61
        		// 0x62.
        		result.put
	        	(
					PR_IIF.PrintRunCol.LaneInfoData.toString(),
					iLaneInfo == null ? null : new BG_TDataBlock(iLaneInfo.getBytes("UTF-8"))
				);
        	}
        	catch (UnsupportedEncodingException e)
        	{
        	}
        }
        if (isDirty2(sFGamutCheckStatus)) {
        	// UNKNOWN is reported as null, the same as an absent status.
        	result.put(PR_IIF.PrintRunCol.GamutCheckStatus.toString(), iGamutCheckStatus == null || GamutCheckStatus.UNKNOWN == iGamutCheckStatus ? null : iGamutCheckStatus.name());
        }
        if (isDirty2(sFDieCutTrafo)) {
            result.put(PR_IIF.PrintRunCol.DieCutTrafo.toString(), iDieCutTrafo == null ? null : iDieCutTrafo.name());
        }
        if (isDirty2(sFTemplateType)) {
            result.put(PR_IIF.PrintRunCol.TemplateType.toString(), iTemplateType == null ? null : iTemplateType.name());
        }
        if (isDirty2(sFProductionType)) {
            result.put(PR_IIF.PrintRunCol.ProductionType.toString(), iProductionType == null ? null : iProductionType.name());
        }
        if (isDirty2(sFOPID)) {
            result.put(PR_IIF.PrintRunCol.OPID.toString(), iOPID);
        }
        if (isDirty2(sFWFID)) {
            result.put(PR_IIF.PrintRunCol.WFID.toString(), iWFID);
        }
        if (isDirty2(sFVisible)) {
            // Visible goes into the map as a Boolean.
            result.put(PR_IIF.PrintRunCol.Visible.toString(), iVisible);
        }
        if (isDirty2(sFComments)) {
            result.put(PR_IIF.PrintRunCol.Comments.toString(), iComments);
        }
        // Empty when no bit is set, as on a fresh object or right after ClearDirtyFlags.
        return result;
    }

    /**
     * Writes the format version first, then every field in a fixed order that BG_UnPack mirrors. A
     * new field must be appended at the end, with sVersion raised and a matching version-guarded
     * read added, or older streams will be misread.
     */
    public final void BG_Pack(BG_IOutputStream bp) throws IOException {
        bp.WriteObject(sVersion);

        // Both masks are written as raw 32-bit ints right after the version, so a set sign bit
        // travels as a negative number.
        bp.PushBG_TInt32(iDirtyFlags);
        bp.PushBG_TInt32(iDirtyFlags2);
        // Object-typed fields go through WriteObject, which is also given nulls here; ints,
        // doubles and the visible flag use typed pushes.
        bp.WriteObject(iId);
        bp.WriteObject(iJid);
        bp.WriteObject(iName);
        bp.WriteObject(iDescription);
        bp.WriteObject(iCreationDate);
        bp.WriteObject(iDueDate);
        bp.WriteObject(iPressMaterial);
        bp.WriteObject(iOrderMaterialID);
        bp.WriteObject(iProductionPlan);
        bp.WriteObject(iDie);
        // Written as doubles and read back with PullBG_TDouble at the same position.
        bp.PushBG_TDouble(iRepeatWidth);
        bp.PushBG_TDouble(iRepeatLength);
        bp.PushBG_TInt32(iLeadIn);
        bp.PushBG_TInt32(iLeadOut);
        bp.PushBG_TInt32(iRollHeader);
        bp.PushBG_TInt32(iRollTrailer);
        bp.PushBG_TInt32(iRollLength);
        
        bp.WriteObject(iFillMode);
        bp.WriteObject(iTaskID);
        
        bp.PushBG_TInt32(iState);
        bp.PushBG_TInt32(iState1);
        bp.PushBG_TInt32(iState2);
        bp.PushBG_TInt32(iState3);
        
        bp.WriteObject(iStatusDetails);
        bp.PushBG_TInt32(iNDieRows);
        bp.WriteObject(iDieRepeatMode);
        // The offset is written as a double between the repeat mode string and the anchor name.
        bp.PushBG_TDouble(iDieOffsetH);
        // name() needs a non-null anchor here. Press ticket type, gamut status and die cut
        // transformation below are written the same way. Template type and production type may be
        // null and are then written as null.
        bp.WriteObject(iDieToRepeatAnchor.name());
        bp.WriteObject(iMarkSet);
        bp.WriteObject(iColorStrategy);
        bp.WriteObject(iInkSet);
        bp.WriteObject(iPressName);
        bp.WriteObject(iPressCategory);
        bp.WriteObject(iPressTicket);
        bp.WriteObject(iCustomerID);

        // Same non-null rule as the anchor above; a fresh object holds DYNAMIC here.
        bp.WriteObject(iPressTicketType.name());
        bp.PushBG_TDouble(iRunLength);
        // Packed here as a plain string, unlike the byte block that getDirtyValues produces.
        bp.WriteObject(iLaneInfo);
        bp.WriteObject(iGamutCheckStatus.name());
        
        // Last field of a version 1 stream; everything after it is read back only under a version
        // guard.
        bp.WriteObject(iDieCutTrafo.name());

        // Template type
        bp.WriteObject(iTemplateType == null ? null : iTemplateType.name());

		// Written as a name or null; BG_UnPack reads it when the stored version is 3 or higher.
		bp.WriteObject(iProductionType == null ? null : iProductionType.name());
        bp.WriteObject(iOPID);
        bp.WriteObject(iWFID);
        // The only boolean in the stream, read back with PullBG_TBool for version 6 or later.
        bp.PushBG_TBool(iVisible);

        bp.WriteObject(iComments);
    }

    /**
     * Reads the fields in exactly the order BG_Pack writes them. An older stream stops early: each
     * trailing field is read only when the stored version is at least the one that added it.
     * Fields that are not read keep whatever value this object already held; they are not reset to
     * defaults. A stored version above sVersion is rejected with a RuntimeException. The dirty
     * masks are read back from the stream, so pending changes survive a pack and unpack.
     */
    public final void BG_UnPack(BG_IInputStream bp) throws IOException {
        Short lVersion = (Short) bp.ReadObject();
        // Unboxes the stored Short. A stream that does not start with a Short fails with
        // ClassCastException on the cast above.
        if (lVersion > sVersion) {
            // Thrown before any field is read, so a rejected stream leaves this object unchanged.
            throw new RuntimeException("Cannot unpack PR_TWrapper of version " + lVersion);
        }
        // The masks are replaced, not merged, so bits set locally before the call are lost.
        iDirtyFlags = bp.PullBG_TInt32();
        iDirtyFlags2 = bp.PullBG_TInt32();
        // Each cast must match the type BG_Pack wrote at this position; a mismatch throws
        // ClassCastException, and the fields read before it stay overwritten.
        iId = (String)bp.ReadObject();
        iJid = (String)bp.ReadObject();
        iName = (String)bp.ReadObject();
        iDescription = (String)bp.ReadObject();
        iCreationDate = (java.util.Date)bp.ReadObject();
        iDueDate = (java.util.Date)bp.ReadObject();
        iPressMaterial = (String)bp.ReadObject();
        iOrderMaterialID = (String)bp.ReadObject();
        iProductionPlan = (String)bp.ReadObject();
        iDie = (String)bp.ReadObject();
        // Reads follow the write order exactly; swapping two pulls of the same type would not fail
        // but would exchange the two values.
        iRepeatWidth = bp.PullBG_TDouble();
        iRepeatLength = bp.PullBG_TDouble();
        iLeadIn = bp.PullBG_TInt32();
        iLeadOut = bp.PullBG_TInt32();
        iRollHeader = bp.PullBG_TInt32();
        iRollTrailer = bp.PullBG_TInt32();
        iRollLength = bp.PullBG_TInt32();
        
        iFillMode = (String)bp.ReadObject();
        iTaskID = (String)bp.ReadObject();
        
        iState = bp.PullBG_TInt32();
        iState1 = bp.PullBG_TInt32();
        iState2 = bp.PullBG_TInt32();
        iState3 = bp.PullBG_TInt32();
        
        iStatusDetails = (String)bp.ReadObject();
        iNDieRows = bp.PullBG_TInt32();
        iDieRepeatMode = (String)bp.ReadObject();
        iDieOffsetH = bp.PullBG_TDouble();
        // valueOf throws on a null or unknown name, so the stream must carry a valid Anchor name.
        // The press ticket type, gamut status and die cut transformation reads below follow the
        // same rule.
        iDieToRepeatAnchor = Anchor.valueOf((String)bp.ReadObject());
        iMarkSet = (String)bp.ReadObject();
        iColorStrategy = (String)bp.ReadObject();
        iInkSet = (String)bp.ReadObject();
        iPressName = (String)bp.ReadObject();
        iPressCategory = (String)bp.ReadObject();
        iPressTicket = (String)bp.ReadObject();
        iCustomerID = (String)bp.ReadObject();

        // Version 1 streams already carry these enum names, so these reads are unguarded.
        iPressTicketType = PressTicketType.valueOf((String)bp.ReadObject());
        iRunLength = bp.PullBG_TDouble();
        // Lane info comes back as the plain string that BG_Pack wrote.
        iLaneInfo = (String)bp.ReadObject();
        iGamutCheckStatus = GamutCheckStatus.valueOf((String)bp.ReadObject());
        iDieCutTrafo = Transformation.valueOf((String)bp.ReadObject());
        // A version 1 stream ends after the die cut transformation. Each later version adds one
        // trailing field: 2 template type, 3 production type, 4 OPID, 5 WFID, 6 visible, 7
        // comments.
        if (lVersion >= 2)
        {
            // Template type
            Object lTemplateType = bp.ReadObject();
            // Anything other than a string, such as a stored null, leaves the template type null
            // rather than NONE.
            iTemplateType = lTemplateType instanceof String ? TemplateType.valueOf((String) lTemplateType) : null;
        }
		// Same pattern for the production type, added in version 3.
		if (lVersion >= 3)
		{
			Object lProductionType = bp.ReadObject();
			// A non-string value leaves the production type null rather than its field default.
			iProductionType = lProductionType instanceof String ? ProductionType.valueOf((String) lProductionType) : null;
		}
		if (lVersion >= 4)
		{
			// Cast to String, so a stored null gives null.
			iOPID = (String) bp.ReadObject();
		}
		if (lVersion >= 5)
		{
			iWFID = (String) bp.ReadObject();
		}
        if (lVersion >= 6)
        {
            // Streams older than version 6 keep the current visibility, which is true on a freshly
            // built object.
            iVisible = bp.PullBG_TBool();
        }
        // For a version 5 stream both this read and the visible read are skipped, so iVisible and
        // iComments keep their prior values, true and null on a fresh object.
        if (lVersion >= 7)
        {
        	iComments = (String) bp.ReadObject();
        }
    }

    public void BG_WriteTo(java.io.PrintWriter lOS) throws java.io.IOException
    {
        // Writes labelled fields one level further indented. The dirty masks are not printed.
        BG_THumanReadableOutputStream lBuf = new BG_THumanReadableOutputStream(lOS);
        // The string returned by IncrementIndent is the prefix placed before each label;
        // DecrementIndent at the end undoes the step.
        String idt = lBuf.IncrementIndent();
        // Starts the block on a new line, so the first label does not follow the caller's text
        // directly.
        lBuf.WriteRawln(""); //insert a linebreak

        // Each entry is a raw label followed by WriteObject of the value.
        lBuf.WriteRaw(idt+"ID = "); lBuf.WriteObject(iId);
        lBuf.WriteRaw(idt+"JID = "); lBuf.WriteObject(iJid);
        lBuf.WriteRaw(idt+"Name = "); lBuf.WriteObject(iName);
        lBuf.WriteRaw(idt+"Description = "); lBuf.WriteObject(iDescription);
        lBuf.WriteRaw(idt+"CreationDate = "); lBuf.WriteObject(iCreationDate);
        lBuf.WriteRaw(idt+"DueDate = "); lBuf.WriteObject(iDueDate);
        lBuf.WriteRaw(idt+"PressMaterial = "); lBuf.WriteObject(iPressMaterial);
        lBuf.WriteRaw(idt+"OrderMaterialID = "); lBuf.WriteObject(iOrderMaterialID);
        lBuf.WriteRaw(idt+"ProductionPlan = "); lBuf.WriteObject(iProductionPlan);
        lBuf.WriteRaw(idt+"Die = "); lBuf.WriteObject(iDie);
        // Primitive fields are autoboxed as they are passed to WriteObject.
        lBuf.WriteRaw(idt+"RepeatWidth = "); lBuf.WriteObject(iRepeatWidth);
        lBuf.WriteRaw(idt+"RepeatLength = "); lBuf.WriteObject(iRepeatLength);
        lBuf.WriteRaw(idt+"LeadIn = "); lBuf.WriteObject(iLeadIn);
        lBuf.WriteRaw(idt+"LeadOut = "); lBuf.WriteObject(iLeadOut);
        lBuf.WriteRaw(idt+"RollHeader = "); lBuf.WriteObject(iRollHeader);
        lBuf.WriteRaw(idt+"RollTrailer = "); lBuf.WriteObject(iRollTrailer);
        lBuf.WriteRaw(idt+"FillMode = "); lBuf.WriteObject(iFillMode);
        lBuf.WriteRaw(idt+"TaskID = "); lBuf.WriteObject(iTaskID);        
        // States print as their raw numbers, not through isPending or the other helpers.
        lBuf.WriteRaw(idt+"State = "); lBuf.WriteObject(iState);
        lBuf.WriteRaw(idt+"State1 = "); lBuf.WriteObject(iState1);
        lBuf.WriteRaw(idt+"State2 = "); lBuf.WriteObject(iState2);
        lBuf.WriteRaw(idt+"State3 = "); lBuf.WriteObject(iState3);
        
        lBuf.WriteRaw(idt+"StatusDetails = "); lBuf.WriteObject(iStatusDetails);
        lBuf.WriteRaw(idt+"NDieRows = "); lBuf.WriteObject(iNDieRows);
        lBuf.WriteRaw(idt+"DieRepeatMode = "); lBuf.WriteObject(iDieRepeatMode);
        lBuf.WriteRaw(idt+"DieOffsetH = "); lBuf.WriteObject(iDieOffsetH);
        // Uses name() directly, as BG_Pack does.
        lBuf.WriteRaw(idt+"DieToRepeatAnchor = "); lBuf.WriteObject(iDieToRepeatAnchor.name());
        lBuf.WriteRaw(idt+"MarkSet = "); lBuf.WriteObject(iMarkSet);
        lBuf.WriteRaw(idt+"ColorStrategy = "); lBuf.WriteObject(iColorStrategy);
        lBuf.WriteRaw(idt+"InkSet = "); lBuf.WriteObject(iInkSet);
        lBuf.WriteRaw(idt+"PressName = "); lBuf.WriteObject(iPressName);
        lBuf.WriteRaw(idt+"PressCategory = "); lBuf.WriteObject(iPressCategory);
        lBuf.WriteRaw(idt+"PressTicket = "); lBuf.WriteObject(iPressTicket);
        lBuf.WriteRaw(idt+"CustomerID = "); lBuf.WriteObject(iCustomerID);
        // Printed by name, like the anchor above.
        lBuf.WriteRaw(idt+"PressTicketType = "); lBuf.WriteObject(iPressTicketType.name());
        lBuf.WriteRaw(idt+"RunLength = "); lBuf.WriteObject(iRunLength);
        lBuf.WriteRaw(idt+"LaneInfo = "); lBuf.WriteObject(iLaneInfo);
        lBuf.WriteRaw(idt+"GamutCheckStatus = "); lBuf.WriteObject(iGamutCheckStatus.name());
        lBuf.WriteRaw(idt+"DieCutTrafo = "); lBuf.WriteObject(iDieCutTrafo.name());
        // A null template type or production type prints as its default constant.
        lBuf.WriteRaw(idt+"TemplateType = "); lBuf.WriteObject(iTemplateType == null ? TemplateType.NONE : iTemplateType.name());
		lBuf.WriteRaw(idt + "ProductionType = "); lBuf.WriteObject(iProductionType == null ? ProductionType.DIGITAL_LABEL_TO_PRESS : iProductionType.name());
        lBuf.WriteRaw(idt+"OPID = "); lBuf.WriteObject(iOPID);
        lBuf.WriteRaw(idt+"WFID = "); lBuf.WriteObject(iWFID);
        lBuf.WriteRaw(idt+"Visible = "); lBuf.WriteObject(iVisible);
        lBuf.WriteRaw(idt+"Comments = "); lBuf.WriteObject(iComments);

        lBuf.DecrementIndent();

    }

    public void BG_ReadFrom(java.io.StreamTokenizer lIS) throws java.io.IOException, BG_EHRSyntaxError
    {
    }

    /**
     * Methods to check the allowed operation on a print run, based on its state.
     */
    public static boolean isPending(int pState) {
        // States 0, 1, 2 and 7 count as pending. Every other value, including negatives, does not.
        switch (pState) {
        // Cases fall through to one return; isPending(1) is true and isPending(3) is false.
        case 0:
        case 1:
        case 2:
        case 7:
            return true;
        }
        return false;
    }

    /**
     * Only states 2 and 7 are refused, and any other value is allowed. So 0 and 1 are both pending
     * and launchable.
     */
    public static boolean isLaunchAllowed(int pState) {
        // For example, isLaunchAllowed(0) is true, isLaunchAllowed(2) is false and
        // isLaunchAllowed(99) is true.
        switch (pState) {
        case 2:
        case 7:
            return false;
        }
        return true;
    }

    /**
     * Cancel is allowed exactly for the pending states 0, 1, 2 and 7.
     */
    public static boolean isCancelAllowed(int pState) {
        // Delegates, so any change to isPending also changes cancel permission; state 3 gives
        // false from both.
        return isPending(pState);
    }

    /**
     * Same rule as isLaunchAllowed: only 2 and 7 are refused.
     */
    public static boolean isRemoveAllowed(int pState) {
        // Duplicates the switch in isLaunchAllowed instead of calling it, so the two rules can be
        // changed separately.
        switch (pState) {
        case 2:
        case 7:
            return false;
        }
        return true;
    }

    /**
     * Null-tolerant comparison used by the setters: two nulls are equal, and a null and a non-null
     * are not. Primitive arguments are boxed, so doubles compare as Double.equals does: 0.0 and
     * -0.0 differ, and NaN equals NaN.
     */
    private static boolean equals (Object o1, Object o2) {
        // o1 == o2 covers both-null and same-instance; otherwise a non-null o1 decides, and the
        // library types passed here return false for a null argument. Being static with two
        // parameters, this overloads equals(Object) rather than overriding it, and the setters'
        // two-argument calls resolve here.
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }
}
