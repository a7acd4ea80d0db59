/*
 * Holds one job's fields as a mutable record that tracks which fields changed, so the changes can
 * be returned as a column-to-value table and the flags then cleared. Setters compare with the
 * current value, shorten or reject strings against per-column limits from a shared static length
 * table, and set a bit in one of two dirty-flag words. Two-way conversions exist for a versioned
 * binary stream, a column-name dictionary and a template-name table. ResolveUnFilled, OverWrite
 * and the two OverRuleWith methods merge fields from another wrapper through the same setters, and
 * identity rests on the JID alone.
 */
package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_EException;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements the binary packing contract through BG_Pack and BG_UnPack and the readable contract
 * through BG_WriteTo; none of its methods are synchronized, so one instance should not be changed
 * from several threads at once.
 */
public class J_TJobWrapper implements BG_IPackable, BG_IHumanReadable {

    /**
     * Stream format versions: BG_Pack always writes version 10, and BG_UnPack compares the version
     * it reads against some of these to decide which trailing field groups are present.
     */
    private static final Short sVersion1 = new Short((short) 1);
    private static final Short sVersion3 = new Short((short) 3);
    private static final Short sVersion4 = new Short((short) 4);
    private static final Short sVersion5 = new Short((short) 5);
    private static final Short sVersion6 = new Short((short) 6);
    private static final Short sVersion7 = new Short((short) 7);
    private static final Short sVersion8 = new Short((short) 8);
    private static final Short sVersion9 = new Short((short) 9);
    private static final Short sVersion10 = new Short((short) 10);

    /**
     * Maximum length per job column, indexed like J_IIF.sJobCols and like the column numbers
     * passed to J_TProxy.JobColumnName in GetColsToUpd (3 is the name, 1 the order id, and so on).
     * Each entry starts at -1, which Truncate and the length checks treat as no limit, until
     * SetLengths installs a real table.
     */
    private static int[] sLengths = new int[J_IIF.sJobCols.length];
    static {
        for (int lIndex = 0 ; lIndex < sLengths.length ; lIndex ++) {
            sLengths[lIndex] = -1;
        }
    }

    /**
     * Replaces the shared table itself rather than copying its values, so later changes to the
     * caller's array are seen by every wrapper; the array must have at least 35 entries because
     * setLocationCategory reads index 34.
     */
    static void SetLengths(int[] pLengths) { sLengths = pLengths; }

    /**
     * Bits of iDirtyFlags1, one per field, set by the matching setter and tested by GetColsToUpd.
     * Bits 0 to 30 are taken and bit 31 is left unused; the remaining change bits live in
     * iDirtyFlags2. The public masks can be passed to ClearDirtyFlag.
     */
    public static final int sFName = 0x00000001;
    public static final int sFOrderId = 0x00000002;
    public static final int sFSubOrderId = 0x00000004;
    public static final int sFCreationDate = 0x00000008;
    public static final int sFDueDate = 0x00000010;
    public static final int sFUrl = 0x00000020;
    public static final int sFDescription = 0x00000040;
    public static final int sFCategory = 0x00000080;
    public static final int sFCustomer = 0x00000100;
    public static final int sFArchived = 0x00000200;
    public static final int sFActor = 0x00000400;
    public static final int sFActorDate = 0x00000800;
    public static final int sFCustomerRef = 0x00001000;
    public static final int sFCategory2 = 0x00002000;
    public static final int sFCategory3 = 0x00004000;
    public static final int sFScopeMode = 0x00008000;
    public static final int sFCSR = 0x00010000;
    public static final int sFCSREMail = 0x00020000;
    public static final int sFCreatedFrom = 0x00040000;
    public static final int sFProjectId = 0x00080000;
    public static final int sFCategory4 = 0x00100000;
    public static final int sFCategory5 = 0x00200000;
    public static final int sFCategory6 = 0x00400000;
    public static final int sFCategory7 = 0x00800000;
    public static final int sFUTemplTic1 = 0x01000000;
    public static final int sFUTemplTic2 = 0x02000000;
    /**
     * The cloud bits are private, so code outside this class cannot name them when calling
     * ClearDirtyFlag.
     */
    private static final int sFCloudId = 0x04000000;
    private static final int sFCloudBy = 0x08000000;
    private static final int sFCloudAt = 0x10000000;
    private static final int sFCloudML = 0x20000000;
    private static final int sFCloudPath = 0x40000000;

    // Flags kept in iDirtyFlags2
    private static final int sFCloudCL = 0x01;
    /**
     * These bits share values with sFName, sFOrderId and sFSubOrderId but live in the second word,
     * which is packed after the cloud path and cleared only by ClearDirtyFlags.
     */
    private static final int sFCloudSync = 0x02;
    private static final int sFLocationCategory = 0x04;

    /**
     * Names under which FillTemplate stores job values in a T_TName and under which DefineTemplate
     * declares them.
     */
    static public final String sTNJobName = "job";
    static public final String sTNJobID = "jobid";
    static public final String sTNJobOrderId = "joborderid";
    static public final String sTNJobSubOrderId = "jobsuborderid";
    static public final String sTNJobDescription = "jobdescription";
    static public final String sTNJobMasterLocation = "jobmasterlocation";
    static public final String sTNJobDueDate = "jobduedate";
    static public final String sTNJobDueTime = "jobduetime";
    static public final String sTNJobCategory = "jobcategory";
    static public final String sTNJobCategory2 = "jobcategory2";
    static public final String sTNJobCategory3 = "jobcategory3";
    static public final String sTNJobCustomer = "jobcustomer";
    static public final String sTNJobCustomerRef = "jobcustomerref";
    static public final String sTNJobCSR = "jobcsr";
    static public final String sTNJobCSREMail = "jobcsremail";
    static public final String sTNJobCustomerName = "jobcustomername";
    static public final String sTNJobCustomerDesc = "jobcustomerdesc";
    static public final String sTNJobCustomerContact1 = "customercontact1";
    static public final String sTNJobCustomerContact2 = "customercontact2";
    static public final String sTNJobCustomerContact3 = "customercontact3";
    static public final String sTNJobCustomerEmail1 = "customeremail1";
    static public final String sTNJobCustomerEmail2 = "customeremail2";
    static public final String sTNJobCustomerEmail3 = "customeremail3";
    static public final String sTNJobCustomerInfo1 = "customerinfo1";
    static public final String sTNJobCustomerInfo2 = "customerinfo2";
    static public final String sTNJobCustomerInfo3 = "customerinfo3";
    static public final String sTNJobCustomerInfo4 = "customerinfo4";
    static public final String sTNJobCustomerInfo5 = "customerinfo5";
    static public final String sTNTaskOwner = "taskowner";
    static public final String sTNJobScopeMode = "jobscopemode";
    static public final String sTNJobProjectId = "jobprojectid";
    static public final String sTNJobCategory4 = "jobcategory4";
    static public final String sTNJobCategory5 = "jobcategory5";
    static public final String sTNJobCategory6 = "jobcategory6";
    static public final String sTNJobCategory7 = "jobcategory7";
    static public final String sTNJobLocationCategory = "joblocationcategory";
    static public final String sTNJobUrl = "joburl";

    /**
     * The sole identity used by equals and hashCode; it is set only through setJID or BG_UnPack,
     * and neither marks a dirty bit.
     */
    private String iJID;
    private String iOrderId;
    private String iSubOrderId;
    private String iName;
    /**
     * Change bits for most fields; BG_Pack writes this word right after the JID and BG_UnPack
     * restores it, so pending changes survive a round trip through the stream.
     */
    private int iDirtyFlags1 = 0;
    /**
     * Change bits for the cloud list, cloud sync date and location category only.
     */
    private int iDirtyFlags2 = 0;
    private BG_TURL iUrl;
    private Date iCreationDate;
    private Date iDueDate;
    private String iDescription;
    private String iCategory;
    private String iCustomer;
    private Date iArchived;
    private String iActor;
    private Date iActorDate;
    private String iCustomerRef;
    private String iCategory2;
    private String iCategory3;
    private String iScopeMode;
    private String iCSR;
    private String iCSREMail;
    private String iCreatedFrom;
    private String iProjectId;
    private String iCategory4;
    private String iCategory5;
    private String iCategory6;
    private String iCategory7;
    private String iLocationCategory;

    private String iUTemplTic1;
    private String iUTemplTic2;

    /**
     * Cloud fields; BG_UnPack reads them only from version 9 streams onward, and nullifyCloudInfo
     * clears all seven together.
     */
    private String iCloudId;
    private String iCloudBy;
    private Date iCloudAt;
    private String iCloudML;
    private String iCloudCL;
    private String iCloudPath;
    private Date iCloudSync;

    /**
     * Two wrappers are equal when this one has a non-null JID equal to the other's; a wrapper
     * whose JID is null equals nothing, not even itself, while its hash code is 0.
     */
    public boolean equals(Object pOther) {
        boolean lSame = false;
        if ((iJID != null) && (pOther != null) && (pOther instanceof J_TJobWrapper)) {
            lSame = iJID.equals(((J_TJobWrapper) pOther).getJID());
        }
        return lSame;
    }

    public int hashCode() {
        // Consistent with equals, which rests on the JID alone.
        return (iJID != null) ? iJID.hashCode() : 0;
    }

    /**
     * Getters hand out the stored objects themselves, so a returned Date or BG_TURL is the same
     * instance this wrapper keeps.
     */
    public String getJID() { return iJID; }
    public String getName() { return iName; }
    public String getOrderId() { return iOrderId; }
    public String getSubOrderId() { return iSubOrderId; }
    public Date getCreationDate() { return iCreationDate; }
    public Date getDueDate() { return iDueDate; }
    public BG_TURL getUrl() { return iUrl; }
    public String getDescription() { return iDescription; }
    public String getCategory() { return iCategory; }
    public String getCategory2() { return iCategory2; }
    public String getCategory3() { return iCategory3; }
    public String getCategory4() { return iCategory4; }
    public String getCategory5() { return iCategory5; }
    public String getCategory6() { return iCategory6; }
    public String getCategory7() { return iCategory7; }
    public String getLocationCategory() { return iLocationCategory; }
    public String getScopeMode() { return iScopeMode; }
    public String getCustomer() { return iCustomer; }
    public Date getArchivedDate() { return iArchived; }
    public String getActor() { return iActor; }
    public Date getActorDate() { return iActorDate; }
    public String getCustomerRef() { return iCustomerRef; }
    public String getCSR() { return iCSR; }
    public String getCSREMail() { return iCSREMail; }
    public String getCreatedFrom() { return iCreatedFrom; }
    public String getProjectId() { return iProjectId; }
    public String getUTemplTic1() { return iUTemplTic1; }
    public String getUTemplTic2() { return iUTemplTic2; }

    public String getCloudId() { return iCloudId; }
    public String getCloudBy() { return iCloudBy; }
    public String getCloudML() { return iCloudML; }
    public String getCloudCL() { return iCloudCL; }
    public Date getCloudAt() { return iCloudAt; }
    /**
     * Falls back to the cloud-at date when no separate sync date is stored, so it returns null
     * only when both dates are null.
     */
    public Date getCloudSync() { return (iCloudSync != null) ? iCloudSync : iCloudAt; }
    /**
     * Looks for an exact entry in the stored comma-joined list. When no list is stored, nobody is
     * invited.
     */
    public boolean isInvited(String locationId) { List<String> lCL = getCloudCLAsList(); return (lCL != null) ? lCL.contains(locationId) : false; }
    /**
     * Compares case-insensitively with the stored master location; locationId must not be null,
     * while a null stored value simply gives false.
     */
    public boolean isMasterLocation(String locationId) { return locationId.equalsIgnoreCase(iCloudML); }
    public String getCloudPath() { return iCloudPath; }

    /**
     * Tells whether the stored invitee list matches pCL regardless of order. A null or empty pCL
     * matches a missing or empty stored list; otherwise the sizes must be equal and each stored
     * entry must occur in pCL. For example a stored ",a,b," matches [b, a] but not [a] or [a, b,
     * c].
     */
    public boolean hasInvitees(List<String> pCL) {
        List<String> lInvitees = getCloudCLAsList();
        if (lInvitees == null) {
            return (pCL != null) ? pCL.size() <= 0 : true;
        }
        if (pCL == null) {
            return lInvitees.size() <= 0;
        }
        if (pCL.size() != lInvitees.size()) {
            return false;
        }
        for (String item : lInvitees) {
            if (!pCL.contains(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects long names only when a limit L of at least 146 is installed. Names up to L-10
     * characters pass, a name longer than L throws, and a name in the last ten characters below L
     * passes only when its first slash is at index 1 to 9. With L = 146: 140 characters with '/'
     * at index 5 pass, the same length with '/' at index 12 or with no slash throws, and 147
     * always throws. The value is stored and marked only when it differs.
     */
    public void setName(String pName) {
        if ((pName != null) && (sLengths[3] >= 146) && (pName.length() > (sLengths[3] - 10))) {
            int lIndex = (pName.length() > sLengths[3]) ? -1 : pName.indexOf('/');
            if ((lIndex <= 0) || (lIndex >= 10)) {
                throw new IllegalArgumentException("Name too long: " + pName.length());
            }
        }
        boolean lSameValue = (pName == null) ? iName == null : pName.equals(iName);
        if (!lSameValue) {
            setName_(pName);
        }
    }

    /**
     * Stores the name and sets its bit without any length or equality check, so package code can
     * force the name column into the next GetColsToUpd table.
     */
    void setName_(String pName) {
        iName = pName;
        iDirtyFlags1 |= sFName;
    }

    /**
     * Same rule as setName but on column 1 with a threshold of 138: with limit 138, ids of up to
     * 128 characters pass, 129 to 138 need a slash at index 1 to 9, and 139 or more throw.
     */
    public void setOrderId(String pOrderId) {
        if ((pOrderId != null) && (sLengths[1] >= 138) && (pOrderId.length() > (sLengths[1] - 10))) {
            int lIndex = (pOrderId.length() > sLengths[1]) ? -1 : pOrderId.indexOf('/');
            if ((lIndex <= 0) || (lIndex >= 10)) {
                throw new IllegalArgumentException("OrderId too long: " + pOrderId.length());
            }
        }
        boolean lSameValue = (pOrderId == null) ? iOrderId == null : pOrderId.equals(iOrderId);
        if (!lSameValue) {
            iOrderId = pOrderId;
            iDirtyFlags1 |= sFOrderId;
        }
    }

    /**
     * An empty string is stored as null, so "" and null count as the same value; a non-empty id
     * longer than a positive limit throws instead of being shortened, and a limit of 0 or -1
     * disables the check.
     */
    public void setSubOrderId(String pSubOrderId) {
        String lSubOrderId = pSubOrderId;
        if (pSubOrderId != null) {
            if (pSubOrderId.length() <= 0) {
                lSubOrderId = null;
            }
            else {
                if ((sLengths[2] > 0) && (pSubOrderId.length() > sLengths[2])) {
                    throw new IllegalArgumentException("SubOrderId too long: " + pSubOrderId.length());
                }
            }
        }
        boolean lSameValue = (lSubOrderId == null) ? iSubOrderId == null : lSubOrderId.equals(iSubOrderId);
        if (!lSameValue) {
            iSubOrderId = lSubOrderId;
            iDirtyFlags1 |= sFSubOrderId;
        }
    }

    /**
     * Never throws: Truncate cuts the text to column 7's limit before the comparison, so passing a
     * longer text that shortens to the stored value marks nothing.
     */
    public void setDescription(String pDescription) {
        String lDescription = Truncate(pDescription, sLengths[7]);
        boolean lSameValue = (lDescription == null) ? iDescription == null : lDescription.equals(iDescription);
        if (!lSameValue) {
            iDescription = lDescription;
            iDirtyFlags1 |= sFDescription;
        }
    }

    /**
     * Dates compare by millisecond value through Date.equals. The caller's Date object is stored
     * as passed, so changing that object later changes this wrapper without setting a dirty bit.
     */
    public void setCreationDate(Date pCreationDate) {
        boolean lSameValue = (pCreationDate == null) ? iCreationDate == null : pCreationDate.equals(iCreationDate);
        if (!lSameValue) {
            iCreationDate = pCreationDate;
            iDirtyFlags1 |= sFCreationDate;
        }
    }

    /**
     * Same equality rule as the creation date; null replacing null counts as no change.
     */
    public void setDueDate(Date pDueDate) {
        boolean lSameValue = (pDueDate == null) ? iDueDate == null : pDueDate.equals(iDueDate);
        if (!lSameValue) {
            iDueDate = pDueDate;
            iDirtyFlags1 |= sFDueDate;
        }
    }

    /**
     * The change test uses BG_TURL.equals, and a null URL is reported by GetColsToUpd with the
     * null marker.
     */
    public void setUrl(BG_TURL pUrl) {
        boolean lSameValue = (pUrl == null) ? iUrl == null : pUrl.equals(iUrl);
        if (!lSameValue) {
            iUrl = pUrl;
            iDirtyFlags1 |= sFUrl;
        }
    }

    /**
     * Works like setSubOrderId but checks column 34 and records the change in iDirtyFlags2 instead
     * of iDirtyFlags1.
     */
    public void setLocationCategory(String pLocationCategory) {
        String lLocationCategory = pLocationCategory;
        if (pLocationCategory != null) {
            if (pLocationCategory.length() <= 0) {
                lLocationCategory = null;
            }
            else {
                if ((sLengths[34] > 0) && (pLocationCategory.length() > sLengths[34])) {
                    throw new IllegalArgumentException("LocationCategory too long: " + pLocationCategory.length());
                }
            }
        }
        boolean lSameValue = (lLocationCategory == null) ? iLocationCategory == null : lLocationCategory.equals(iLocationCategory);
        if (!lSameValue) {
            iLocationCategory = lLocationCategory;
            iDirtyFlags2 |= sFLocationCategory;
        }
    }

    /**
     * The category setters all follow one pattern: they shorten the value to their column's limit,
     * compare it, then set their own bit. Categories 1 to 7 use columns 8, 14, 15, 21, 22, 23 and
     * 24.
     */
    public void setCategory(String pCategory) {
        String lCategory = Truncate(pCategory, sLengths[8]);
        boolean lSameValue = (lCategory == null) ? iCategory == null : lCategory.equals(iCategory);
        if (!lSameValue) {
            iCategory = lCategory;
            iDirtyFlags1 |= sFCategory;
        }
    }

    public void setCategory2(String pCategory2) {
        String lCategory2 = Truncate(pCategory2, sLengths[14]);
        boolean lSameValue = (lCategory2 == null) ? iCategory2 == null : lCategory2.equals(iCategory2);
        if (!lSameValue) {
            iCategory2 = lCategory2;
            iDirtyFlags1 |= sFCategory2;
        }
    }

    public void setCategory3(String pCategory3) {
        String lCategory3 = Truncate(pCategory3, sLengths[15]);
        boolean lSameValue = (lCategory3 == null) ? iCategory3 == null : lCategory3.equals(iCategory3);
        if (!lSameValue) {
            iCategory3 = lCategory3;
            iDirtyFlags1 |= sFCategory3;
        }
    }

    public void setCategory4(String pCategory4) {
        String lCategory4 = Truncate(pCategory4, sLengths[21]);
        boolean lSameValue = (lCategory4 == null) ? iCategory4 == null : lCategory4.equals(iCategory4);
        if (!lSameValue) {
            iCategory4 = lCategory4;
            iDirtyFlags1 |= sFCategory4;
        }
    }

    public void setCategory5(String pCategory5) {
        String lCategory5 = Truncate(pCategory5, sLengths[22]);
        boolean lSameValue = (lCategory5 == null) ? iCategory5 == null : lCategory5.equals(iCategory5);
        if (!lSameValue) {
            iCategory5 = lCategory5;
            iDirtyFlags1 |= sFCategory5;
        }
    }

    public void setCategory6(String pCategory6) {
        String lCategory6 = Truncate(pCategory6, sLengths[23]);
        boolean lSameValue = (lCategory6 == null) ? iCategory6 == null : lCategory6.equals(iCategory6);
        if (!lSameValue) {
            iCategory6 = lCategory6;
            iDirtyFlags1 |= sFCategory6;
        }
    }

    public void setCategory7(String pCategory7) {
        String lCategory7 = Truncate(pCategory7, sLengths[24]);
        boolean lSameValue = (lCategory7 == null) ? iCategory7 == null : lCategory7.equals(iCategory7);
        if (!lSameValue) {
            iCategory7 = lCategory7;
            iDirtyFlags1 |= sFCategory7;
        }
    }

    /**
     * The two UTemplTic fields use columns 25 and 26 and the two highest public bits of
     * iDirtyFlags1.
     */
    public void setUTemplTic1(String pUTemplTic1) {
        String lUTemplTic1 = Truncate(pUTemplTic1, sLengths[25]);
        boolean lSameValue = (lUTemplTic1 == null) ? iUTemplTic1 == null : lUTemplTic1.equals(iUTemplTic1);
        if (!lSameValue) {
            iUTemplTic1 = lUTemplTic1;
            iDirtyFlags1 |= sFUTemplTic1;
        }
    }

    public void setUTemplTic2(String pUTemplTic2) {
        String lUTemplTic2 = Truncate(pUTemplTic2, sLengths[26]);
        boolean lSameValue = (lUTemplTic2 == null) ? iUTemplTic2 == null : lUTemplTic2.equals(iUTemplTic2);
        if (!lSameValue) {
            iUTemplTic2 = lUTemplTic2;
            iDirtyFlags1 |= sFUTemplTic2;
        }
    }

    /**
     * Null may be stored here, although BG_UnPack and FillTemplate substitute a default scope mode
     * wherever they meet a null.
     */
    public void setScopeMode(String pScopeMode) {
        String lScopeMode = Truncate(pScopeMode, sLengths[16]);
        boolean lSameValue = (lScopeMode == null) ? iScopeMode == null : lScopeMode.equals(iScopeMode);
        if (!lSameValue) {
            iScopeMode = lScopeMode;
            iDirtyFlags1 |= sFScopeMode;
        }
    }

    public void setCustomer(String pCustomer) {
        String lCustomer = Truncate(pCustomer, sLengths[9]);
        boolean lSameValue = (lCustomer == null) ? iCustomer == null : lCustomer.equals(iCustomer);
        if (!lSameValue) {
            iCustomer = lCustomer;
            iDirtyFlags1 |= sFCustomer;
        }
    }

    public void setCustomerRef(String pCustomerRef) {
        String lCustomerRef = Truncate(pCustomerRef, sLengths[13]);
        boolean lSameValue = (lCustomerRef == null) ? iCustomerRef == null : lCustomerRef.equals(iCustomerRef);
        if (!lSameValue) {
            iCustomerRef = lCustomerRef;
            iDirtyFlags1 |= sFCustomerRef;
        }
    }

    public void setActor(String pActor) {
        String lActor = Truncate(pActor, sLengths[11]);
        boolean lSameValue = (lActor == null) ? iActor == null : lActor.equals(iActor);
        if (!lSameValue) {
            iActor = lActor;
            iDirtyFlags1 |= sFActor;
        }
    }

    /**
     * OverWrite passes the current time here on every merge, so this bit is set unless the stored
     * date equals that exact millisecond.
     */
    public void setActorDate(Date pActorData) {
        boolean lSameValue = (pActorData == null) ? iActorDate == null : pActorData.equals(iActorDate);
        if (!lSameValue) {
            iActorDate = pActorData;
            iDirtyFlags1 |= sFActorDate;
        }
    }

    public void setCSR(String pCSR) {
        String lCSR = Truncate(pCSR, sLengths[17]);
        boolean lSameValue = (lCSR == null) ? iCSR == null : lCSR.equals(iCSR);
        if (!lSameValue) {
            iCSR = lCSR;
            iDirtyFlags1 |= sFCSR;
        }
    }

    public void setCSREMail(String pCSREMail) {
        String lCSREMail = Truncate(pCSREMail, sLengths[18]);
        boolean lSameValue = (lCSREMail == null) ? iCSREMail == null : lCSREMail.equals(iCSREMail);
        if (!lSameValue) {
            iCSREMail = lCSREMail;
            iDirtyFlags1 |= sFCSREMail;
        }
    }

    /**
     * ResolveUnFilled passes the source wrapper's JID here, shortened to column 19's limit.
     */
    public void setCreatedFrom(String pCloudId) {
        String lCloudId = Truncate(pCloudId, sLengths[19]);
        boolean lSameValue = (lCloudId == null) ? iCreatedFrom == null : lCloudId.equals(iCreatedFrom);
        if (!lSameValue) {
            iCreatedFrom = lCloudId;
            iDirtyFlags1 |= sFCreatedFrom;
        }
    }

    public void setProjectId(String pProjectId) {
        String lProjectId = Truncate(pProjectId, sLengths[20]);
        boolean lSameValue = (lProjectId == null) ? iProjectId == null : lProjectId.equals(iProjectId);
        if (!lSameValue) {
            iProjectId = lProjectId;
            iDirtyFlags1 |= sFProjectId;
        }
    }

    /**
     * Clears all seven cloud fields. The five setters that mark without comparing set their bits
     * even when their fields were already null, so GetColsToUpd then lists those columns with the
     * null marker.
     */
    public void nullifyCloudInfo() {
        setCloudId(null);
        setCloudBy(null);
        setCloudAt(null);
        setCloudML(null);
        // The cast picks the String overload; a bare null would be ambiguous between the String
        // and List versions.
        setCloudCL((String) null);
        setCloudPath(null);
        setCloudSync(null);
    }

    /**
     * Throws only when the value is longer than an installed limit of at least 2048; otherwise any
     * value is stored, and the bit is set even when the value is unchanged.
     */
    public void setCloudId(String pCloudId) {
        if ((pCloudId != null) && (sLengths[27] >= 2048) && (pCloudId.length() > sLengths[27])) {
            throw new IllegalArgumentException("CloudId too long: " + pCloudId.length());
        }
        iCloudId = pCloudId;
        iDirtyFlags1 |= sFCloudId;
    }

    /**
     * Shortened to column 28's limit and always marked dirty, with no comparison against the
     * stored value.
     */
    public void setCloudBy(String pCloudBy) {
        iCloudBy = Truncate(pCloudBy, sLengths[28]);
        iDirtyFlags1 |= sFCloudBy;
    }

    public void setCloudAt(Date pCloudAt) {
        boolean lSameValue = (pCloudAt == null) ? iCloudAt == null : pCloudAt.equals(iCloudAt);
        if (!lSameValue) {
            iCloudAt = pCloudAt;
            iDirtyFlags1 |= sFCloudAt;
        }
    }

    /**
     * Shortened to column 30's limit and always marked dirty; isMasterLocation and FillTemplate
     * read this value.
     */
    public void setCloudML(String pCloudML) {
        iCloudML = Truncate(pCloudML, sLengths[30]);
        iDirtyFlags1 |= sFCloudML;
    }

    /**
     * Takes the comma-wrapped form built by cloudCLList2String, shortens it to column 32's limit
     * and marks it in iDirtyFlags2 without comparing.
     */
    public void setCloudCL(String pCloudCL) {
        iCloudCL = Truncate(pCloudCL, sLengths[32]);
        iDirtyFlags2 |= sFCloudCL;
    }

    /**
     * Converts the list first, so a null or empty list stores null.
     */
    public void setCloudCL(List<String> pCloudCL) {
        setCloudCL(cloudCLList2String(pCloudCL));
    }

    /**
     * Puts a comma before each entry and one at the end, so [a, b] becomes ",a,b,"; a null or
     * empty list gives null.
     */
    static String cloudCLList2String(List<String> pCloudCL) {
        String lCloudCL = null;
        if ((pCloudCL != null) && (pCloudCL.size() > 0)) {
            StringBuilder lBuffer = new StringBuilder(256);
            for (String item : pCloudCL) {
                lBuffer.append(",");
                lBuffer.append(item);
            }
            lBuffer.append(",");
            lCloudCL = lBuffer.toString();
        }
        return lCloudCL;
    }

    /**
     * Splits on commas and drops the empty pieces, so ",a,b," gives [a, b] and a stored empty
     * string gives an empty list; only a null stored value yields null. Each call builds a new
     * list, so changing it does not touch the stored string.
     */
    public List<String> getCloudCLAsList() {
        List<String> lCloudCL = null;
        if (iCloudCL != null) {
            String[] lCloudCLS = iCloudCL.split(",");
            lCloudCL = new ArrayList<String>(1 + lCloudCLS.length);
            for (int lCnt = 0 ; lCnt < lCloudCLS.length ; lCnt ++) {
                if (lCloudCLS[lCnt].length() > 0) {
                    lCloudCL.add(lCloudCLS[lCnt]);
                }
            }
        }
        return lCloudCL;
    }

    /**
     * Shortened to column 31's limit and always marked dirty.
     */
    public void setCloudPath(String pCloudPath) {
        iCloudPath = Truncate(pCloudPath, sLengths[31]);
        iDirtyFlags1 |= sFCloudPath;
    }

    /**
     * Tracked in iDirtyFlags2; while this stays null, getCloudSync reports the cloud-at date
     * instead.
     */
    public void setCloudSync(Date pCloudAt) {
        boolean lSameValue = (pCloudAt == null) ? iCloudSync == null : pCloudAt.equals(iCloudSync);
        if (!lSameValue) {
            iCloudSync = pCloudAt;
            iDirtyFlags2 |= sFCloudSync;
        }
    }

    /**
     * Stores the date without touching the dirty flags; the archive column appears in GetColsToUpd
     * only when its bit is already set, for example after BG_UnPack restored it.
     */
    public void setArchived(Date pDate) {
        iArchived = pDate;
    }

    /**
     * Marks no dirty bit, because GetColsToUpd builds no JID column. Changing the JID also changes
     * equals and hashCode, so a wrapper held in a hash-based collection should not have its JID
     * changed while it is there.
     */
    public void setJID(String pJID) {
        iJID = pJID;
    }

    /**
     * Each helper tests a mask against one word only; because bit values repeat across the two
     * words, a mask has to be tested with the helper for its own word.
     */
    private boolean IsDirty1(int pMask) {
        return (iDirtyFlags1 & pMask) != 0;
    }

    private boolean IsDirty2(int pMask) {
        return (iDirtyFlags2 & pMask) != 0;
    }

    /**
     * GetColsToUpd leaves the flags as they are, so this reset is what makes the next call report
     * only later changes.
     */
    public void ClearDirtyFlags() {
        iDirtyFlags1 = 0;
        iDirtyFlags2 = 0;
    }

    /**
     * Clears the given bits in iDirtyFlags1 only; the cloud list, cloud sync and location category
     * bits in iDirtyFlags2 stay set.
     */
    public void ClearDirtyFlag(int pMask) {
        iDirtyFlags1 &= ~pMask;
    }

    /**
     * Builds a table from column name to new value for each field whose dirty bit is set, with
     * names from J_TProxy.JobColumnName and numbers matching the sLengths indices. A field cleared
     * to null is stored as BG_TAnyNull.sInstance, because a Hashtable rejects null values, so the
     * clearing is still reported.
     */
    public Hashtable GetColsToUpd() {
        Hashtable lTable = new Hashtable(5);

        if (IsDirty1(sFOrderId)) {
            Object lOrderId = iOrderId;
            if (lOrderId == null) {
                lOrderId = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 1), lOrderId);
        }

        if (IsDirty1(sFSubOrderId)) {
            Object lValue = iSubOrderId;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 2), lValue);
        }

        // Name, creation date, archived date, actor date and URL cleared to null are sent as the
        // null marker too.
        if (IsDirty1(sFName)) {
            lTable.put(J_TProxy.JobColumnName((short) 3), (iName != null) ? (Object) iName : BG_TAnyNull.sInstance);
        }

        if (IsDirty1(sFCreationDate)) {
            lTable.put(J_TProxy.JobColumnName((short) 5), (iCreationDate != null) ? (Object) iCreationDate : BG_TAnyNull.sInstance);
        }

        if (IsDirty1(sFDueDate)) {
            Object lValue = iDueDate;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 6), lValue);
        }

        if (IsDirty1(sFArchived)) {
            lTable.put(J_TProxy.JobColumnName((short) 10), (iArchived != null) ? (Object) iArchived : BG_TAnyNull.sInstance);
        }

        if (IsDirty1(sFActorDate)) {
            lTable.put(J_TProxy.JobColumnName((short) 12), (iActorDate != null) ? (Object) iActorDate : BG_TAnyNull.sInstance);
        }

        if (IsDirty1(sFUrl)) {
            lTable.put(J_TProxy.JobColumnName((short) 4), (iUrl != null) ? (Object) iUrl : BG_TAnyNull.sInstance);
        }

        if (IsDirty1(sFDescription)) {
            Object lValue = iDescription;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 7), lValue);
        }

        if (IsDirty1(sFCategory)) {
            Object lValue = iCategory;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 8), lValue);
        }

        if (IsDirty1(sFCategory2)) {
            Object lValue = iCategory2;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 14), lValue);
        }

        if (IsDirty1(sFCategory3)) {
            Object lValue = iCategory3;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 15), lValue);
        }

        if (IsDirty1(sFCategory4)) {
            Object lValue = iCategory4;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 21), lValue);
        }

        if (IsDirty1(sFCategory5)) {
            Object lValue = iCategory5;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 22), lValue);
        }

        if (IsDirty1(sFCategory6)) {
            Object lValue = iCategory6;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 23), lValue);
        }

        if (IsDirty1(sFCategory7)) {
            Object lValue = iCategory7;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 24), lValue);
        }

        if (IsDirty1(sFUTemplTic1)) {
            Object lValue = iUTemplTic1;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 25), lValue);
        }

        if (IsDirty1(sFUTemplTic2)) {
            Object lValue = iUTemplTic2;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 26), lValue);
        }

        if (IsDirty1(sFScopeMode)) {
            Object lValue = iScopeMode;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 16), lValue);
        }

        if (IsDirty1(sFCustomer)) {
            Object lValue = iCustomer;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 9), lValue);
        }

        if (IsDirty1(sFCustomerRef)) {
            Object lValue = iCustomerRef;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 13), lValue);
        }

        if (IsDirty1(sFActor)) {
            Object lValue = iActor;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 11), lValue);
        }

        if (IsDirty1(sFCSR)) {
            Object lValue = iCSR;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 17), lValue);
        }

        if (IsDirty1(sFCSREMail)) {
            Object lValue = iCSREMail;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 18), lValue);
        }

        if (IsDirty1(sFCreatedFrom)) {
            Object lValue = iCreatedFrom;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 19), lValue);
        }

        if (IsDirty1(sFProjectId)) {
            Object lValue = iProjectId;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 20), lValue);
        }

        if (IsDirty1(sFCloudId)) {
            Object lValue = iCloudId;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 27), lValue);
        }

        if (IsDirty1(sFCloudBy)) {
            Object lValue = iCloudBy;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 28), lValue);
        }

        if (IsDirty1(sFCloudAt)) {
            Object lValue = iCloudAt;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 29), lValue);
        }

        if (IsDirty1(sFCloudML)) {
            Object lValue = iCloudML;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 30), lValue);
        }

        // The cloud list, cloud sync and location category bits come from iDirtyFlags2, so they
        // are tested with IsDirty2; testing them with IsDirty1 would read the name, order id and
        // sub order id bits instead.
        if (IsDirty2(sFCloudCL)) {
            Object lValue = iCloudCL;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 32), lValue);
        }

        if (IsDirty1(sFCloudPath)) {
            Object lValue = iCloudPath;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 31), lValue);
        }

        if (IsDirty2(sFCloudSync)) {
            Object lValue = iCloudSync;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 33), lValue);
        }

        if (IsDirty2(sFLocationCategory)) {
            Object lValue = iLocationCategory;
            if (lValue == null) {
                lValue = BG_TAnyNull.sInstance;
            }
            lTable.put(J_TProxy.JobColumnName((short) 34), lValue);
        }

        // An empty result becomes null, so a caller can test for null to skip an update.
        if (lTable.size() <= 0) {
            lTable = null;
        }
        return lTable;
    }

    /**
     * Fills only the fields of this wrapper that are still null, taking values from pWrapper
     * through the usual setters, so copied text is shortened to this class's limits and sets dirty
     * bits. A null pWrapper changes nothing.
     */
    public void ResolveUnFilled(J_TJobWrapper pWrapper) {
        if (pWrapper != null) {
            // The due date keeps pWrapper's lead time instead of its absolute value. If pWrapper
            // was created at 10:00 and is due at 14:00, a wrapper created at 09:00 gets 13:00, and
            // one with no creation date gets now plus four hours. pWrapper must have a creation
            // date whenever it has a due date.
            if (iDueDate == null) {
                Date lDueDate = pWrapper.getDueDate();
                if (lDueDate != null) {
                    Date lCreationDate = pWrapper.getCreationDate();
                    long lDuration = lDueDate.getTime() - lCreationDate.getTime();
                    Date lThisCreationDate = this.getCreationDate();
                    long lStartTmp = (lThisCreationDate != null) ? lThisCreationDate.getTime() : System.currentTimeMillis();
                    this.setDueDate(new Date(lStartTmp + lDuration));
                }
            }
            if (iDescription == null) {
                this.setDescription(pWrapper.getDescription());
            }
            if (iCustomer == null) {
                this.setCustomer(pWrapper.getCustomer());
            }
            ResolveUnFilledCategories(pWrapper);
            if (iScopeMode == null) {
                this.setScopeMode(pWrapper.getScopeMode());
            }
            if (iCSR == null) {
                this.setCSR(pWrapper.getCSR());
            }
            if (iCSREMail == null) {
                this.setCSREMail(pWrapper.getCSREMail());
            }
            // Created-from records pWrapper's own JID, not pWrapper's created-from value.
            if (iCreatedFrom == null) {
                this.setCreatedFrom(pWrapper.getJID());
            }
            if (iUTemplTic1 == null) {
                this.setUTemplTic1(pWrapper.getUTemplTic1());
            }
            if (iUTemplTic2 == null) {
                this.setUTemplTic2(pWrapper.getUTemplTic2());
            }
            if (iLocationCategory == null) {
                this.setLocationCategory(pWrapper.getLocationCategory());
            }
        }
    }

    /**
     * Copies each of the seven categories that is null here. The first category is not taken over
     * when pWrapper's value is exactly "Template Job" (case-sensitive), so in that case it stays
     * null.
     */
    public void ResolveUnFilledCategories(J_TJobWrapper pWrapper) {
        if (pWrapper != null) {
            if ((iCategory == null) && (!"Template Job".equals(pWrapper.getCategory()))) {
                this.setCategory(pWrapper.getCategory());
            }
            if (iCategory2 == null) {
                this.setCategory2(pWrapper.getCategory2());
            }
            if (iCategory3 == null) {
                this.setCategory3(pWrapper.getCategory3());
            }
            if (iCategory4 == null) {
                this.setCategory4(pWrapper.getCategory4());
            }
            if (iCategory5 == null) {
                this.setCategory5(pWrapper.getCategory5());
            }
            if (iCategory6 == null) {
                this.setCategory6(pWrapper.getCategory6());
            }
            if (iCategory7 == null) {
                this.setCategory7(pWrapper.getCategory7());
            }
        }
    }

    /**
     * Copies every listed field whose value in pWrapper is non-null, replacing what is here; nulls
     * in pWrapper never clear anything. setName can throw part way, leaving the fields before it
     * already changed. The actor date is set to the current time on every call with a non-null
     * pWrapper.
     */
    public void OverWrite(J_TJobWrapper pWrapper) {
        if (pWrapper != null) {
            String lName = pWrapper.getName();
            if (lName != null) {
                this.setName(lName);
            }
            String lDescription = pWrapper.getDescription();
            if (lDescription != null) {
                this.setDescription(lDescription);
            }
            String lProjectId = pWrapper.getProjectId();
            if (lProjectId != null) {
                this.setProjectId(lProjectId);
            }
            String lCategory = pWrapper.getCategory();
            if (lCategory != null) {
                this.setCategory(lCategory);
            }
            String lCategory2 = pWrapper.getCategory2();
            if (lCategory2 != null) {
                this.setCategory2(lCategory2);
            }
            String lCategory3 = pWrapper.getCategory3();
            if (lCategory3 != null) {
                this.setCategory3(lCategory3);
            }
            String lCategory4 = pWrapper.getCategory4();
            if (lCategory4 != null) {
                this.setCategory4(lCategory4);
            }
            String lCategory5 = pWrapper.getCategory5();
            if (lCategory5 != null) {
                this.setCategory5(lCategory5);
            }
            String lCategory6 = pWrapper.getCategory6();
            if (lCategory6 != null) {
                this.setCategory6(lCategory6);
            }
            String lCategory7 = pWrapper.getCategory7();
            if (lCategory7 != null) {
                this.setCategory7(lCategory7);
            }
            String lUTemplTic1 = pWrapper.getUTemplTic1();
            if (lUTemplTic1 != null) {
                this.setUTemplTic1(lUTemplTic1);
            }
            String lUTemplTic2 = pWrapper.getUTemplTic2();
            if (lUTemplTic2 != null) {
                this.setUTemplTic2(lUTemplTic2);
            }
            String lCustomer = pWrapper.getCustomer();
            if (lCustomer != null) {
                this.setCustomer(lCustomer);
            }
            String lCustomerRef = pWrapper.getCustomerRef();
            if (lCustomerRef != null) {
                this.setCustomerRef(lCustomerRef);
            }
            String lCSR = pWrapper.getCSR();
            if (lCSR != null) {
                this.setCSR(lCSR);
            }
            String lCSREMail = pWrapper.getCSREMail();
            if (lCSREMail != null) {
                this.setCSREMail(lCSREMail);
            }
            String lLocationCategory = pWrapper.getLocationCategory();
            if (lLocationCategory != null) {
                this.setLocationCategory(lLocationCategory);
            }
            Date lDueDate = pWrapper.getDueDate();
            if (lDueDate != null) {
                this.setDueDate(lDueDate);
            }
            String lActor = pWrapper.getActor();
            if (lActor != null) {
                this.setActor(lActor);
            }
            this.setActorDate(new Date());
        }
    }

    /**
     * Order id, name and due date are copied only when non-null, but the sub order id and location
     * category are copied even when null, so pWrapper can clear them.
     */
    void OverRuleWith(J_TJobWrapper pWrapper) {
        if (pWrapper != null) {
            String lOrderId = pWrapper.getOrderId();
            if (lOrderId != null) {
                this.setOrderId(lOrderId);
            }
            String lSubOrderId = pWrapper.getSubOrderId();
            this.setSubOrderId(lSubOrderId);
            String lName = pWrapper.getName();
            if (lName != null) {
                this.setName(lName);
            }
            Date lDueDate = pWrapper.getDueDate();
            if (lDueDate != null) {
                this.setDueDate(lDueDate);
            }
            this.setLocationCategory(pWrapper.getLocationCategory());

            // A JID starting with @@ takes over the JID without the prefix and the creation date
            String lJID = pWrapper.getJID();
            // For example a JID of "@@J42" sets this JID to "J42" and copies pWrapper's creation
            // date, even a null one; any other JID leaves both unchanged.
            if ((lJID != null) && (lJID.startsWith("@@"))) {
                this.setJID(lJID.substring(2));
                this.setCreationDate(pWrapper.getCreationDate());
            }
        }
    }

    /**
     * Used for values built from a template: the template order id and one slash after it are
     * removed from the order id, sub order id and name before they are stored. If the template
     * order id is "T7", a sub order id of "T7/2" becomes "2", and "T7" becomes "", which
     * setSubOrderId stores as null.
     */
    public void OverRuleWith(J_TJobWrapper pWrapper, String pTemplateOrderId) {
        if (pWrapper != null) {
            String lOrderId = pWrapper.getOrderId();
            if (lOrderId != null) {
                this.setOrderId(stripOffPrefix(lOrderId, pTemplateOrderId));
            }
            String lSubOrderId = pWrapper.getSubOrderId();
            this.setSubOrderId(stripOffPrefix(lSubOrderId, pTemplateOrderId));
            String lName = pWrapper.getName();
            if (lName != null) {
                this.setName(stripOffPrefix(lName, pTemplateOrderId));
            }
            Date lDueDate = pWrapper.getDueDate();
            if (lDueDate != null) {
                this.setDueDate(lDueDate);
            }
        }
    }

    /**
     * Removes pPrefixString from the front and then one slash right after it, if present: prefix
     * "T7" turns "T7/A" into "A", "T7A" into "A" and "T7" into "". A string that does not start
     * with the prefix, or a null argument, comes back unchanged.
     */
    private static String stripOffPrefix(String pString, String pPrefixString) {
        if ((pString == null) || (pPrefixString == null)) {
            return pString;
        }
        String lNewString = pString;
        if (lNewString.startsWith(pPrefixString)) {
            int lNewLength = pPrefixString.length();
            if ((lNewString.length() > lNewLength) && (lNewString.charAt(lNewLength) == '/')) {
                lNewLength += 1;
            }
            lNewString =lNewString.substring(lNewLength);
        }
        return lNewString;
    }

    /**
     * Writes fields in a fixed order that BG_UnPack reads back: JID, flags word one, four fields,
     * the version number, then the rest, with flags word two between the cloud path and the cloud
     * list. A field appended at the end needs a higher version here and a matching version test in
     * BG_UnPack, as the later groups have.
     */
    public final void BG_Pack(BG_IOutputStream pStream) throws IOException {
        pStream.WriteObject(iJID);
        // Flags word one travels with the data, so the receiver's GetColsToUpd sees the sender's
        // pending changes.
        pStream.PushBG_TInt32(iDirtyFlags1);
        pStream.WriteObject(iName);
        pStream.WriteObject(iUrl);
        pStream.WriteObject(iOrderId);
        pStream.WriteObject(iSubOrderId);
        // Written where version 1 streams hold the creation date; BG_UnPack tells the two layouts
        // apart by the type of this object.
        pStream.WriteObject(sVersion10);
        pStream.WriteObject(iCreationDate);
        pStream.WriteObject(iDueDate);
        pStream.WriteObject(iDescription);
        pStream.WriteObject(iCategory);
        pStream.WriteObject(iCustomer);
        pStream.WriteObject(iArchived);
        pStream.WriteObject(iActor);
        pStream.WriteObject(iActorDate);
        pStream.WriteObject(iCustomerRef);
        pStream.WriteObject(iCategory2);
        pStream.WriteObject(iCategory3);
        pStream.WriteObject(iScopeMode);
        pStream.WriteObject(iCSR);
        pStream.WriteObject(iCSREMail);
        pStream.WriteObject(iCreatedFrom);
        pStream.WriteObject(iProjectId);
        pStream.WriteObject(iCategory4);
        pStream.WriteObject(iCategory5);
        pStream.WriteObject(iCategory6);
        pStream.WriteObject(iCategory7);
        pStream.WriteObject(iUTemplTic1);
        pStream.WriteObject(iUTemplTic2);
        pStream.WriteObject(iCloudId);
        pStream.WriteObject(iCloudBy);
        pStream.WriteObject(iCloudAt);
        pStream.WriteObject(iCloudML);
        pStream.WriteObject(iCloudPath);
        pStream.PushBG_TInt32(iDirtyFlags2);
        pStream.WriteObject(iCloudCL);
        pStream.WriteObject(iCloudSync);
        pStream.WriteObject(iLocationCategory);
    }

    /**
     * Reads fields back in BG_Pack's order. For most fields a value of another type, including
     * null, leaves the field as it was, while the version 9 and 10 fields are cast and assigned
     * directly. Both flag words come from the stream rather than being cleared, and flags word two
     * is read only from version 9 onward.
     */
    public final void BG_UnPack(BG_IInputStream pStream) throws IOException {
        Object lObject = pStream.ReadObject();
        if (lObject instanceof String) {
            iJID = (String) lObject;
        }
        iDirtyFlags1 = pStream.PullBG_TInt32();

        lObject = pStream.ReadObject();
        if (lObject instanceof String) {
            iName = (String) lObject;
        }
        lObject = pStream.ReadObject();
        if (lObject instanceof BG_TURL) {
            iUrl = (BG_TURL) lObject;
        }

        lObject = pStream.ReadObject();
        if (lObject instanceof String) {
            iOrderId = (String) lObject;
        }

        lObject = pStream.ReadObject();
        if (lObject instanceof String) {
            iSubOrderId = (String) lObject;
        }

        // Version 1 streams carry no version number before the creation date
        Short lVersion = sVersion1;
        lObject = pStream.ReadObject();
        if (lObject instanceof Date) {
            iCreationDate = (Date) lObject;
        }
        else {
            // Any object that is not a Date here is taken as the version Short; any other type
            // makes the cast throw ClassCastException.
            lVersion = (Short) lObject;
            iCreationDate = (Date) pStream.ReadObject();
        }

        lObject = pStream.ReadObject();
        if (lObject instanceof Date) {
            iDueDate = (Date) lObject;
        }
        lObject = pStream.ReadObject();
        if (lObject instanceof String) {
            iDescription = (String) lObject;
        }
        lObject = pStream.ReadObject();
        if (lObject instanceof String) {
            iCategory = (String) lObject;
        }
        lObject = pStream.ReadObject();
        if (lObject instanceof String) {
            iCustomer = (String) lObject;
        }
        lObject = pStream.ReadObject();
        if (lObject instanceof Date) {
            iArchived = (Date) lObject;
        }
        lObject = pStream.ReadObject();
        if (lObject instanceof String) {
            iActor = (String) lObject;
        }
        lObject = pStream.ReadObject();
        if (lObject instanceof Date) {
            iActorDate = (Date) lObject;
        }
        lObject = pStream.ReadObject();
        if (lObject instanceof String) {
            iCustomerRef = (String) lObject;
        }
        // A version 1 stream ends after the customer reference; every later version carries these
        // five string fields next.
        if (!lVersion.equals(sVersion1)) {
            lObject = pStream.ReadObject();
            if (lObject instanceof String) {
                iCategory2 = (String) lObject;
            }
            lObject = pStream.ReadObject();
            if (lObject instanceof String) {
                iCategory3 = (String) lObject;
            }

            lObject = pStream.ReadObject();
            if (lObject instanceof String) {
                iScopeMode = (String) lObject;
            }
            lObject = pStream.ReadObject();
            if (lObject instanceof String) {
                iCSR = (String) lObject;
            }
            lObject = pStream.ReadObject();
            if (lObject instanceof String) {
                iCSREMail = (String) lObject;
            }
        }
        // Each version from 4 to 10 adds one group, so a version 6 stream ends after category 7
        // and leaves later fields at their current values; the Short comparisons unbox to numbers.
        if (lVersion >= sVersion4) {
            lObject = pStream.ReadObject();
            if (lObject instanceof String) {
                iCreatedFrom = (String) lObject;
            }
        }
        if (lVersion >= sVersion5) {
            lObject = pStream.ReadObject();
            if (lObject instanceof String) {
                iProjectId = (String) lObject;
            }
        }
        if (lVersion >= sVersion6) {
            lObject = pStream.ReadObject();
            if (lObject instanceof String) {
                iCategory4 = (String) lObject;
            }
            lObject = pStream.ReadObject();
            if (lObject instanceof String) {
                iCategory5 = (String) lObject;
            }
            lObject = pStream.ReadObject();
            if (lObject instanceof String) {
                iCategory6 = (String) lObject;
            }
            lObject = pStream.ReadObject();
            if (lObject instanceof String) {
                iCategory7 = (String) lObject;
            }
        }
        if (lVersion >= sVersion7) {
            lObject = pStream.ReadObject();
            if (lObject instanceof String) {
                iUTemplTic1 = (String) lObject;
            }
        }
        if (lVersion >= sVersion8) {
            lObject = pStream.ReadObject();
            if (lObject instanceof String) {
                iUTemplTic2 = (String) lObject;
            }
        }
        // From version 9 the cloud fields and flags word two follow in exactly BG_Pack's order:
        // cloud id, by, at, master location, path, flags, list, then sync.
        if (lVersion >= sVersion9) {
            iCloudId = (String) pStream.ReadObject();
            iCloudBy = (String) pStream.ReadObject();
            iCloudAt = (Date) pStream.ReadObject();
            iCloudML = (String) pStream.ReadObject();
            iCloudPath = (String) pStream.ReadObject();
            iDirtyFlags2 = pStream.PullBG_TInt32();
            iCloudCL = (String) pStream.ReadObject();
            iCloudSync = (Date) pStream.ReadObject();
        }
        if (lVersion >= sVersion10) {
            iLocationCategory = (String) pStream.ReadObject();
        }

        // Fall back to the default scope mode
        if (iScopeMode == null) {
            // The same default that FillTemplate uses for a null scope mode; it is assigned
            // directly, so no dirty bit is set.
            iScopeMode = "GRS320";
        }
    }

    /**
     * Writes one indented "[ Label ] = value" entry per field after a blank line, for a readable
     * dump; both flag words appear near the top, unlike in the binary layout.
     */
    public void BG_WriteTo(PrintWriter pStream) throws IOException {
        BG_THumanReadableOutputStream lStream = new BG_THumanReadableOutputStream(pStream);
        String lIndAttr = lStream.IndentString();
        lStream.WriteRawln("");
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ JID ] = ");
        lStream.WriteObject(iJID);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ DirtyFlags1 ] = ");
        lStream.WriteObject(new Integer(iDirtyFlags1));
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ DirtyFlags2 ] = ");
        lStream.WriteObject(new Integer(iDirtyFlags2));
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ Name ] = ");
        lStream.WriteObject(iName);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ Url ] = ");
        lStream.WriteObject(iUrl);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ OrderId ] = ");
        lStream.WriteObject(iOrderId);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ SubOrderId ] = ");
        lStream.WriteObject(iSubOrderId);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ Version ] = ");
        lStream.WriteObject(sVersion9);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ CreationDate ] = ");
        lStream.WriteObject(iCreationDate);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ DueDate ] = ");
        lStream.WriteObject(iDueDate);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ Description ] = ");
        lStream.WriteObject(iDescription);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ Category ] = ");
        lStream.WriteObject(iCategory);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ Customer ] = ");
        lStream.WriteObject(iCustomer);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ Archived ] = ");
        lStream.WriteObject(iArchived);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ Actor ] = ");
        lStream.WriteObject(iActor);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ ActorDate ] = ");
        lStream.WriteObject(iActorDate);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ CustomerRef ] = ");
        lStream.WriteObject(iCustomerRef);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ Category2 ] = ");
        lStream.WriteObject(iCategory2);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ Category3 ] = ");
        lStream.WriteObject(iCategory3);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ ScopeMode ] = ");
        lStream.WriteObject(iScopeMode);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ CSR ] = ");
        lStream.WriteObject(iCSR);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ CSREMail ] = ");
        lStream.WriteObject(iCSREMail);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ CreatedFrom ] = ");
        lStream.WriteObject(iCreatedFrom);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ ProjectId ] = ");
        lStream.WriteObject(iProjectId);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ Category4 ] = ");
        lStream.WriteObject(iCategory4);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ Category5 ] = ");
        lStream.WriteObject(iCategory5);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ Category6 ] = ");
        lStream.WriteObject(iCategory6);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ Category7 ] = ");
        lStream.WriteObject(iCategory7);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ UTemplTic1 ] = ");
        lStream.WriteObject(iUTemplTic1);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ UTemplTic2 ] = ");
        lStream.WriteObject(iUTemplTic2);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ CloudId ] = ");
        lStream.WriteObject(iCloudId);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ CloudBy ] = ");
        lStream.WriteObject(iCloudBy);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ CloudAt ] = ");
        lStream.WriteObject(iCloudAt);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ CloudML ] = ");
        lStream.WriteObject(iCloudML);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ CloudPath ] = ");
        lStream.WriteObject(iCloudPath);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ CloudCL ] = ");
        lStream.WriteObject(iCloudCL);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ CloudSync ] = ");
        lStream.WriteObject(iCloudSync);
        lStream.WriteRaw(lIndAttr); lStream.WriteRaw("[ LocationCategory ] = ");
        lStream.WriteObject(iLocationCategory);
    }

    public void BG_ReadFrom(StreamTokenizer pStream) throws IOException, BG_EHRSyntaxError {
        new BG_THumanReadableInputStream(pStream);
    }

    /**
     * Builds a dictionary keyed by the J_IIF.sJobCols names at the same indices as sLengths. Null
     * fields are left out rather than given a null marker, so the result cannot express a cleared
     * field, and dirty flags play no part.
     */
    Hashtable ToDict() {
        String[] lCols = J_IIF.sJobCols;
        Hashtable lDict = new Hashtable(8);
        synchronized(lDict) {
            if (iJID != null) {
                lDict.put(lCols[0], iJID);
            }
            if (iName != null) {
                lDict.put(lCols[3], iName);
            }
            if (iUrl != null) {
                lDict.put(lCols[4], iUrl);
            }
            if (iOrderId != null) {
                lDict.put(lCols[1], iOrderId);
            }
            if (iSubOrderId != null) {
                lDict.put(lCols[2], iSubOrderId);
            }
            if (iCreationDate != null) {
                lDict.put(lCols[5], iCreationDate);
            }
            if (iDueDate != null) {
                lDict.put(lCols[6], iDueDate);
            }
            if (iDescription != null) {
                lDict.put(lCols[7], iDescription);
            }
            if (iCategory != null) {
                lDict.put(lCols[8], iCategory);
            }
            if (iCategory2 != null) {
                lDict.put(lCols[14], iCategory2);
            }
            if (iCategory3 != null) {
                lDict.put(lCols[15], iCategory3);
            }
            if (iCategory4 != null) {
                lDict.put(lCols[21], iCategory4);
            }
            if (iCategory5 != null) {
                lDict.put(lCols[22], iCategory5);
            }
            if (iCategory6 != null) {
                lDict.put(lCols[23], iCategory6);
            }
            if (iCategory7 != null) {
                lDict.put(lCols[24], iCategory7);
            }
            if (iLocationCategory != null) {
                lDict.put(lCols[34], iLocationCategory);
            }
            if (iUTemplTic1 != null) {
                lDict.put(lCols[25], iUTemplTic1);
            }
            if (iUTemplTic2 != null) {
                lDict.put(lCols[26], iUTemplTic2);
            }
            if (iScopeMode != null) {
                lDict.put(lCols[16], iScopeMode);
            }
            if (iCustomer != null) {
                lDict.put(lCols[9], iCustomer);
            }
            if (iCustomerRef != null) {
                lDict.put(lCols[13], iCustomerRef);
            }
            if (iArchived != null) {
                lDict.put(lCols[10], iArchived);
            }
            if (iActor != null) {
                lDict.put(lCols[11], iActor);
            }
            if (iActorDate != null) {
                lDict.put(lCols[12], iActorDate);
            }
            if (iCSR != null) {
                lDict.put(lCols[17], iCSR);
            }
            if (iCSREMail != null) {
                lDict.put(lCols[18], iCSREMail);
            }
            if (iCreatedFrom != null) {
                lDict.put(lCols[19], iCreatedFrom);
            }
            if (iProjectId != null) {
                lDict.put(lCols[20], iProjectId);
            }
            if (iCloudId != null) {
                lDict.put(lCols[27], iCloudId);
            }
            if (iCloudBy != null) {
                lDict.put(lCols[28], iCloudBy);
            }
            if (iCloudAt != null) {
                lDict.put(lCols[29], iCloudAt);
            }
            if (iCloudML != null) {
                lDict.put(lCols[30], iCloudML);
            }
            if (iCloudCL != null) {
                lDict.put(lCols[32], iCloudCL);
            }
            if (iCloudPath != null) {
                lDict.put(lCols[31], iCloudPath);
            }
            if (iCloudSync != null) {
                lDict.put(lCols[33], iCloudSync);
            }
        }
        return lDict;
    }

    /**
     * Applies each entry present in pDict through the normal setters, so strings are shortened or
     * rejected by the length rules, changes set dirty bits, and the JID and archive date are set
     * without marking. Absent keys leave fields untouched. A value of the wrong type makes its
     * cast throw ClassCastException, and holding pDict's lock keeps other code synchronized on
     * that Hashtable from changing it during the read.
     */
    void FromDict(Hashtable pDict) {
        String[] lCols = J_IIF.sJobCols;
        synchronized(pDict) {
            Object lObject;
            if ((lObject = pDict.get(lCols[0])) != null) {
                this.setJID((String) lObject);
            }
            if ((lObject = pDict.get(lCols[3])) != null) {
                this.setName((String) lObject);
            }
            if ((lObject = pDict.get(lCols[4])) != null) {
                this.setUrl((BG_TURL) lObject);
            }
            if ((lObject = pDict.get(lCols[1])) != null) {
                this.setOrderId((String) lObject);
            }
            if ((lObject = pDict.get(lCols[2])) != null) {
                this.setSubOrderId((String) lObject);
            }
            if ((lObject = pDict.get(lCols[5])) != null) {
                this.setCreationDate((Date) lObject);
            }
            if ((lObject = pDict.get(lCols[6])) != null) {
                this.setDueDate((Date) lObject);
            }
            if ((lObject = pDict.get(lCols[7])) != null) {
                this.setDescription((String) lObject);
            }
            if ((lObject = pDict.get(lCols[8])) != null) {
                this.setCategory((String) lObject);
            }
            if ((lObject = pDict.get(lCols[14])) != null) {
                this.setCategory2((String) lObject);
            }
            if ((lObject = pDict.get(lCols[15])) != null) {
                this.setCategory3((String) lObject);
            }
            if ((lObject = pDict.get(lCols[21])) != null) {
                this.setCategory4((String) lObject);
            }
            if ((lObject = pDict.get(lCols[22])) != null) {
                this.setCategory5((String) lObject);
            }
            if ((lObject = pDict.get(lCols[23])) != null) {
                this.setCategory6((String) lObject);
            }
            if ((lObject = pDict.get(lCols[24])) != null) {
                this.setCategory7((String) lObject);
            }
            if ((lObject = pDict.get(lCols[34])) != null) {
                this.setLocationCategory((String) lObject);
            }
            if ((lObject = pDict.get(lCols[25])) != null) {
                this.setUTemplTic1((String) lObject);
            }
            if ((lObject = pDict.get(lCols[26])) != null) {
                this.setUTemplTic2((String) lObject);
            }
            if ((lObject = pDict.get(lCols[16])) != null) {
                this.setScopeMode((String) lObject);
            }
            if ((lObject = pDict.get(lCols[9])) != null) {
                this.setCustomer((String) lObject);
            }
            if ((lObject = pDict.get(lCols[13])) != null) {
                this.setCustomerRef((String) lObject);
            }
            if ((lObject = pDict.get(lCols[10])) != null) {
                this.setArchived((Date) lObject);
            }
            if ((lObject = pDict.get(lCols[11])) != null) {
                this.setActor((String) lObject);
            }
            if ((lObject = pDict.get(lCols[12])) != null) {
                this.setActorDate((Date) lObject);
            }
            if ((lObject = pDict.get(lCols[17])) != null) {
                this.setCSR((String) lObject);
            }
            if ((lObject = pDict.get(lCols[18])) != null) {
                this.setCSREMail((String) lObject);
            }
            if ((lObject = pDict.get(lCols[19])) != null) {
                this.setCreatedFrom((String) lObject);
            }
            if ((lObject = pDict.get(lCols[20])) != null) {
                this.setProjectId((String) lObject);
            }
            if ((lObject = pDict.get(lCols[27])) != null) {
                this.setCloudId((String) lObject);
            }
            if ((lObject = pDict.get(lCols[28])) != null) {
                this.setCloudBy((String) lObject);
            }
            if ((lObject = pDict.get(lCols[29])) != null) {
                this.setCloudAt((Date) lObject);
            }
            if ((lObject = pDict.get(lCols[30])) != null) {
                this.setCloudML((String) lObject);
            }
            if ((lObject = pDict.get(lCols[32])) != null) {
                this.setCloudCL((String) lObject);
            }
            if ((lObject = pDict.get(lCols[31])) != null) {
                this.setCloudPath((String) lObject);
            }
            if ((lObject = pDict.get(lCols[33])) != null) {
                this.setCloudSync((Date) lObject);
            }
        }
    }

    /**
     * Returns null for null, and the string unchanged when the limit is negative or the string is
     * shorter than the limit; otherwise its first pMaxLength characters. With limit 5, "abcdefg"
     * becomes "abcde" and "abcde" comes back as an equal substring; a limit of 0 turns any string
     * into an empty one.
     */
    private static final String Truncate(String pName, int pMaxLength) {
        if (pName == null) {
            return pName;
        }
        if (pMaxLength < 0) {
            return pName;
        }
        if (pName.length() < pMaxLength) {
            return pName;
        }
        return pName.substring(0, pMaxLength);
    }

    /**
     * Fills the template including the JID, name and URL.
     */
    public void FillTemplate(T_TName pTemplate) {
        FillTemplate(pTemplate, true);
    }

    /**
     * Sets each name the template has defined to this job's value; pWithId false skips the JID,
     * name and URL, and the URL is set only when non-null. Most text fields turn null into an
     * empty string and scope mode turns it into its default, while the JID, name, order id and due
     * date go in as they are, possibly null. A T_EException from any call stops the fill there and
     * is swallowed, so names set before it keep their new values.
     */
    public void FillTemplate(T_TName pTemplate, boolean pWithId) {
        try {
            if (pWithId) {
                if (pTemplate.IsDefined(sTNJobID)) {
                    pTemplate.SetValue(sTNJobID, this.getJID());
                }
                if (pTemplate.IsDefined(sTNJobName)) {
                    pTemplate.SetValue(sTNJobName, this.getName());
                }
                if (pTemplate.IsDefined(sTNJobUrl)) {
                    BG_TURL lUrl = this.getUrl();
                    if (lUrl != null) {
                        pTemplate.SetValue(sTNJobUrl, lUrl);
                    }
                }
            }
            if (pTemplate.IsDefined(sTNJobOrderId)) {
                pTemplate.SetValue(sTNJobOrderId, this.getOrderId());
            }
            if (pTemplate.IsDefined(sTNJobSubOrderId)) {
                String lTmp = this.getSubOrderId();
                if (lTmp == null) {
                    lTmp = "";
                }
                pTemplate.SetValue(sTNJobSubOrderId, lTmp);
            }
            if (pTemplate.IsDefined(sTNJobDescription)) {
                String lTmp = this.getDescription();
                if (lTmp == null) {
                    lTmp = "";
                }
                pTemplate.SetValue(sTNJobDescription, lTmp);
            }
            // The master-location name is filled from the cloud master location.
            if (pTemplate.IsDefined(sTNJobMasterLocation)) {
                String lTmp = this.getCloudML();
                if (lTmp == null) {
                    lTmp = "";
                }
                pTemplate.SetValue(sTNJobMasterLocation, lTmp);
            }
            if (pTemplate.IsDefined(sTNJobDueDate)) {
                pTemplate.SetValue(sTNJobDueDate, this.getDueDate());
            }
            // Due date and due time receive the same Date; DefineTemplate gives both the time
            // type.
            if (pTemplate.IsDefined(sTNJobDueTime)) {
                pTemplate.SetValue(sTNJobDueTime, this.getDueDate());
            }
            if (pTemplate.IsDefined(sTNJobCategory)) {
                String lTmp = this.getCategory();
                if (lTmp == null) {
                    lTmp = "";
                }
                pTemplate.SetValue(sTNJobCategory, lTmp);
            }
            if (pTemplate.IsDefined(sTNJobCategory2)) {
                String lTmp = this.getCategory2();
                if (lTmp == null) {
                    lTmp = "";
                }
                pTemplate.SetValue(sTNJobCategory2, lTmp);
            }
            if (pTemplate.IsDefined(sTNJobCategory3)) {
                String lTmp = this.getCategory3();
                if (lTmp == null) {
                    lTmp = "";
                }
                pTemplate.SetValue(sTNJobCategory3, lTmp);
            }
            if (pTemplate.IsDefined(sTNJobCategory4)) {
                String lTmp = this.getCategory4();
                if (lTmp == null) {
                    lTmp = "";
                }
                pTemplate.SetValue(sTNJobCategory4, lTmp);
            }
            if (pTemplate.IsDefined(sTNJobCategory5)) {
                String lTmp = this.getCategory5();
                if (lTmp == null) {
                    lTmp = "";
                }
                pTemplate.SetValue(sTNJobCategory5, lTmp);
            }
            if (pTemplate.IsDefined(sTNJobCategory6)) {
                String lTmp = this.getCategory6();
                if (lTmp == null) {
                    lTmp = "";
                }
                pTemplate.SetValue(sTNJobCategory6, lTmp);
            }
            if (pTemplate.IsDefined(sTNJobCategory7)) {
                String lTmp = this.getCategory7();
                if (lTmp == null) {
                    lTmp = "";
                }
                pTemplate.SetValue(sTNJobCategory7, lTmp);
            }
            if (pTemplate.IsDefined(sTNJobLocationCategory)) {
                String lTmp = this.getLocationCategory();
                if (lTmp == null) {
                    lTmp = "";
                }
                pTemplate.SetValue(sTNJobLocationCategory, lTmp);
            }
            if (pTemplate.IsDefined(sTNJobScopeMode)) {
                String lTmp = this.getScopeMode();
                if (lTmp == null) {
                    // A null scope mode is replaced by the same default that BG_UnPack assigns.
                    lTmp = "GRS320";
                }
                pTemplate.SetValue(sTNJobScopeMode, lTmp);
            }
            if (pTemplate.IsDefined(sTNJobCustomer)) {
                String lTmp = this.getCustomer();
                if (lTmp == null) {
                    lTmp = "";
                }
                pTemplate.SetValue(sTNJobCustomer, lTmp);
            }
            if (pTemplate.IsDefined(sTNJobCustomerRef)) {
                String lTmp = this.getCustomerRef();
                if (lTmp == null) {
                    lTmp = "";
                }
                pTemplate.SetValue(sTNJobCustomerRef, lTmp);
            }
            if (pTemplate.IsDefined(sTNJobCSR)) {
                String lTmp = this.getCSR();
                if (lTmp == null) {
                    lTmp = "";
                }
                pTemplate.SetValue(sTNJobCSR, lTmp);
            }
            if (pTemplate.IsDefined(sTNJobCSREMail)) {
                String lTmp = this.getCSREMail();
                if (lTmp == null) {
                    lTmp = "";
                }
                pTemplate.SetValue(sTNJobCSREMail, lTmp);
            }
            if (pTemplate.IsDefined(sTNJobProjectId)) {
                String lTmp = this.getProjectId();
                if (lTmp == null) {
                    lTmp = "";
                }
                pTemplate.SetValue(sTNJobProjectId, lTmp);
            }
        }
        catch (T_EException e) {
            // Ignore
        }
    }

    /**
     * Declares every name FillTemplate can set, with the due date and due time typed as time and
     * the rest as names, all with the table flag. The URL name is declared only when the template
     * does not define it yet, so an existing URL definition is kept; the other names are declared
     * every time.
     */
    public static void DefineTemplate(T_TName pTemplate) {
        pTemplate.Define(sTNJobID, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobName, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobOrderId, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobSubOrderId, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobDescription, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobMasterLocation, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobDueDate, T_TName.sTime, T_TName.sTable);
        pTemplate.Define(sTNJobDueTime, T_TName.sTime, T_TName.sTable);
        pTemplate.Define(sTNJobCategory, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobCategory2, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobCategory3, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobCategory4, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobCategory5, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobCategory6, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobCategory7, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobLocationCategory, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobScopeMode, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobCustomer, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobCustomerRef, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobCSR, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobCSREMail, T_TName.sName, T_TName.sTable);
        pTemplate.Define(sTNJobProjectId, T_TName.sName, T_TName.sTable);
        if (!pTemplate.IsDefined(sTNJobUrl)) {
            pTemplate.Define(sTNJobUrl, T_TName.sURL, T_TName.sTable);
        }
    }

}
