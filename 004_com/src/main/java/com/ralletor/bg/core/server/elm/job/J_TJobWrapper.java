/*
 * Holds one job record as a set of nullable fields and records which fields changed since the
 * dirty bits were last cleared, so callers can write back only the changed columns. Most setters
 * cut strings to a per-column limit from the shared sLengths table, or reject values that break
 * it, and set a bit in iDirtyFlags1 or iDirtyFlags2 when the value differs. GetColsToUpd turns the
 * set bits into a column-name map, and ToDict and FromDict convert to and from a Hashtable keyed
 * by the same column indexes. BG_Pack and BG_UnPack write and read a versioned binary layout whose
 * field order must stay in step. ResolveUnFilled, OverWrite and OverRuleWith merge values from
 * another job through the setters, while DefineTemplate and FillTemplate publish values as names
 * in a template namespace.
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
 * Implements BG_IPackable through BG_Pack and BG_UnPack, and BG_IHumanReadable through BG_WriteTo
 * and BG_ReadFrom. No instance method synchronizes, so the fields and dirty words are plain
 * members.
 */
public class J_TJobWrapper implements BG_IPackable, BG_IHumanReadable {
    /**
     * Stream layout versions. BG_Pack always writes sVersion9, and BG_UnPack compares the version
     * it reads against these constants to decide which later field groups are present. Any version
     * other than 1 reads the second group, so streams of version 2 and 3 are read alike.
     */
    private static final Short sVersion1  = new Short((short)1);
    private static final Short sVersion3  = new Short((short)3);
    private static final Short sVersion4  = new Short((short)4);
    private static final Short sVersion5  = new Short((short)5);
    private static final Short sVersion6  = new Short((short)6);
    private static final Short sVersion7  = new Short((short)7);
    private static final Short sVersion8  = new Short((short)8);
    private static final Short sVersion9  = new Short((short)9);

    /**
     * Per-column length limits, indexed like J_IIF.sJobCols: for example index 3 is the name and 7
     * the description. Each entry starts at -1. Truncate treats -1 as no limit, and with -1 the
     * order id and cloud id length checks stay off until SetLengths installs real values.
     */
    private static int[] sLengths = new int[J_IIF.sJobCols.length];
    /**
     * Runs once at class load and sets every slot to no limit.
     */
    static 
    {
        for (int lI = 0; lI < sLengths.length; lI++) 
        { 
            sLengths[lI] = -1; 
        }
    }

    /**
     * Installs the given array itself, not a copy, for all instances from then on. The setters
     * read indexes up to 32 (setCloudCL), so a shorter array makes them throw
     * ArrayIndexOutOfBoundsException.
     */
    static void SetLengths(int[] pLengths)
    {
        sLengths = pLengths;
    }
    
    /**
     * Bits of iDirtyFlags1, one per field. The bit positions do not follow the column indexes used
     * in GetColsToUpd: for example sFUrl is bit 5, but the URL column is index 4.
     */
    public final  static int           sFName                              = 1;
    public final  static int           sFOrderId                           = 1 << 1;
    public final  static int           sFSubOrderId                        = 1 << 2;
    public final  static int           sFCreationDate                      = 1 << 3;
    public final  static int           sFDueDate                           = 1 << 4;
    public final  static int           sFUrl                               = 1 << 5;
    public final  static int           sFDescription                       = 1 << 6;
    public final  static int           sFCategory                          = 1 << 7;
    public final  static int           sFCustomer                          = 1 << 8;
    /**
     * Tested by GetColsToUpd, but no setter in this class raises it. setArchived assigns directly,
     * so the bit is set only when a dirty word that already holds it is unpacked.
     */
    public final  static int           sFArchived                          = 1 << 9;
    public final  static int           sFActor                             = 1 << 10;
    public final  static int           sFActorDate                         = 1 << 11;
    public final  static int           sFCustomerRef                       = 1 << 12;
    public final  static int           sFCategory2                         = 1 << 13;
    public final  static int           sFCategory3                         = 1 << 14;
    public final  static int           sFScopeMode                         = 1 << 15;
    public final  static int           sFCSR                               = 1 << 16;
    public final  static int           sFCSREMail                          = 1 << 17;
    public final  static int           sFCreatedFrom                       = 1 << 18;
    public final  static int           sFProjectId                         = 1 << 19;
    public final  static int           sFCategory4                         = 1 << 20;
    public final  static int           sFCategory5                         = 1 << 21;
    public final  static int           sFCategory6                         = 1 << 22;
    public final  static int           sFCategory7                         = 1 << 23;
    public final  static int           sFUTemplTic1                        = 1 << 24;
    public final  static int           sFUTemplTic2                        = 1 << 25;
    /**
     * The cloud bits are private, so code outside this class cannot pass them to ClearDirtyFlag.
     */
    private final static int           sFCloudId                           = 1 << 26;
    private final static int           sFCloudBy                           = 1 << 27;
    private final static int           sFCloudAt                           = 1 << 28;
    private final static int           sFCloudML                           = 1 << 29;
    private final static int           sFCloudPath                         = 1 << 30;

    /**
     * Bits of iDirtyFlags2. They have the same values as sFName and sFOrderId, so they must be
     * tested only against iDirtyFlags2, through IsDirty2.
     */
    private final static int           sFCloudCL                           = 1 << 00;
    private final static int           sFCloudSync                         = 1 << 01;

    // name of the new private variable holding the job name
    public final static String         sTNJobName                          = "job";
    // name of the new private variable holding the job id
    public final static String         sTNJobID                            = "jobid";
    // name of the new private variable holding the job order id
    public final static String         sTNJobOrderId                       = "joborderid";
    // name of the new private variable holding the job sub order id
    public final static String         sTNJobSubOrderId                    = "jobsuborderid";
    // name of the new private variable holding the job description
    public final static String         sTNJobDescription                   = "jobdescription";
    // name of the new private variable holding the job master location
    public final static String         sTNJobMasterLocation                = "jobmasterlocation";
    // name of the new private variable holding the job due date
    public final static String         sTNJobDueDate                       = "jobduedate";
    // name of the new private variable holding the job due time
    public final static String         sTNJobDueTime                       = "jobduetime";
    // name of the new private variable holding the job category
    public final static String         sTNJobCategory                      = "jobcategory";
    // name of the new private variable holding the job category
    public final static String         sTNJobCategory2                     = "jobcategory2";
    // name of the new private variable holding the job category
    public final static String         sTNJobCategory3                     = "jobcategory3";
    // name of the new private variable holding the job customer
    public final static String         sTNJobCustomer                      = "jobcustomer";
    // name of the new private variable holding the job customer reference
    public final static String         sTNJobCustomerRef                   = "jobcustomerref";
    // name of the new private variable holding the job customer service representative
    public final static String         sTNJobCSR                           = "jobcsr";
    // name of the new private variable holding the job customer service representative email
    public final static String         sTNJobCSREMail                      = "jobcsremail";
    // name of the new private variable holding the job customer name
    public final static String         sTNJobCustomerName                  = "jobcustomername";
    // name of the new private variable holding the job customer description
    public final static String         sTNJobCustomerDesc                  = "jobcustomerdesc";
    // name of the new private variable holding the job customer contact
    public final static String         sTNJobCustomerContact1              = "customercontact1";
    // name of the new private variable holding the job customer contact
    public final static String         sTNJobCustomerContact2              = "customercontact2";
    // name of the new private variable holding the job customer contact
    public final static String         sTNJobCustomerContact3              = "customercontact3";
    // name of the new private variable holding the job customer email
    public final static String         sTNJobCustomerEmail1                = "customeremail1";
    // name of the new private variable holding the job customer email
    public final static String         sTNJobCustomerEmail2                = "customeremail2";
    // name of the new private variable holding the job customer email
    public final static String         sTNJobCustomerEmail3                = "customeremail3";
    // name of the new private variable holding the job customer information
    public final static String         sTNJobCustomerInfo1                 = "customerinfo1";
    // name of the new private variable holding the job customer information
    public final static String         sTNJobCustomerInfo2                 = "customerinfo2";
    // name of the new private variable holding the job customer information
    public final static String         sTNJobCustomerInfo3                 = "customerinfo3";
    // name of the new private variable holding the job customer information
    public final static String         sTNJobCustomerInfo4                 = "customerinfo4";
    // name of the new private variable holding the job customer information
    public final static String         sTNJobCustomerInfo5                 = "customerinfo5";
    // name of the new private variable holding the job task owner
    public final static String         sTNTaskOwner                        = "taskowner";
    // name of the new private variable holding the job scope mode
    public final static String         sTNJobScopeMode                     = "jobscopemode";
    // name of the new private variable holding the job project id
    public final static String         sTNJobProjectId                     = "jobprojectid";
    // name of the new private variable holding the job category 4
    public final static String         sTNJobCategory4                     = "jobcategory4";
    // name of the new private variable holding the job category 5
    public final static String         sTNJobCategory5                     = "jobcategory5";
    // name of the new private variable holding the job category 6
    public final static String         sTNJobCategory6                     = "jobcategory6";
    // name of the new private variable holding the job category 7
    public final static String         sTNJobCategory7                     = "jobcategory7";
    // name of the new private variable holding the job url
    public final static String         sTNJobUrl                           = "joburl";

    /**
     * Job identity. equals compares only this field, and setJID marks no dirty bit, so
     * GetColsToUpd never returns it.
     */
    private String                     iJID;
    private String                     iOrderId;
    private String                     iSubOrderId;
    private String                     iName;
    /**
     * Set of changed fields, using the sF constants for the first word. ClearDirtyFlags resets it.
     * BG_Pack writes it and BG_UnPack restores it, so pending changes travel with the data.
     */
    private int                        iDirtyFlags1                        = 0;
    /**
     * Second set of changed fields, holding only sFCloudCL and sFCloudSync. It is packed after
     * CloudPath and is read back only from version 9 streams; for older streams it keeps its prior
     * value.
     */
    private int                        iDirtyFlags2                        = 0;
    private BG_TURL                    iUrl;
    private Date                       iCreationDate;
    private Date                       iDueDate;
    private String                     iDescription;
    private String                     iCategory;
    private String                     iCustomer;
    private Date                       iArchived;
    private String                     iActor;
    private Date                       iActorDate;
    private String                     iCustomerRef;
    private String                     iCategory2;
    private String                     iCategory3;
    private String                     iScopeMode;
    private String                     iCSR;
    private String                     iCSREMail;
    private String                     iCreatedFrom;
    private String                     iProjectId;
    private String                     iCategory4;
    private String                     iCategory5;
    private String                     iCategory6;
    private String                     iCategory7;
    private String                     iUTemplTic1;
    private String                     iUTemplTic2;
    private String                     iCloudId;
    private String                     iCloudBy;
    private Date                       iCloudAt;
    private String                     iCloudML;
    /**
     * Invitee list stored as one string such as ",a,b,": a comma before each entry and one after
     * the last. Null means no list.
     */
    private String                     iCloudCL;
    private String                     iCloudPath;
    /**
     * May be null; getCloudSync then falls back to iCloudAt.
     */
    private Date                       iCloudSync;

    /**
     * Leaves every field null and both dirty words 0. Unlike BG_UnPack, it applies no default
     * scope mode.
     */
    public J_TJobWrapper()
    {
    }

    /**
     * Two wrappers are equal only when this one has a non-null id and both ids are equal strings.
     * A wrapper with a null id is unequal to every object, itself included.
     */
    @Override
    public boolean equals(Object pObj)
    {
        boolean retval = false;
        if ((iJID != null) && (pObj != null) && (pObj instanceof J_TJobWrapper))
        {
            retval = iJID.equals(((J_TJobWrapper) pObj).getJID());
        }
        return retval;
    }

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
     * Returns the sync time, or the cloud time when no sync time is stored. Either may be null.
     */
    public Date getCloudSync() { return (iCloudSync != null) ? iCloudSync : iCloudAt; }
    /**
     * Tests the entries of the stored list, which has the form ",A,B," as built by
     * cloudCLList2String, so only a whole entry matches. A null list means nobody is invited.
     */
    public boolean isInvited(String pLocation) { List<String> lCL = getCloudCLAsList(); return (lCL != null) ? lCL.contains(pLocation) : false; }
    /**
     * pLocation must not be null. A null master location never matches, and case is ignored, so
     * "Abc" matches "abc".
     */
    public boolean isMasterLocation(String pLocation) {  return pLocation.equalsIgnoreCase(iCloudML); }
    public String getCloudPath() { return iCloudPath; }

    /**
     * Treats the stored invitees and pInvitees as equal when their sizes match and each stored
     * entry is contained in pInvitees. Order does not matter, matching is case-sensitive, and null
     * counts the same as empty. Example: stored ",a,b," against [b, a] gives true, and against [a,
     * c] gives false because b is not found. Only one direction is checked, so stored [a, a]
     * against [a, b] also gives true.
     */
    public boolean hasInvitees(List<String> pInvitees)
    {
        boolean retval;
        List<String> lItemsInviteeList = getCloudCLAsList();
        if (lItemsInviteeList == null)
        {
            // No stored list: true only when pInvitees is null or empty.
            retval = (pInvitees != null) ? (pInvitees.size() <= 0) : true;
        }
        else if (pInvitees == null)
        {
            // No invitees passed: true only when the stored list is empty, as with a stored value
            // made only of commas.
            retval = (lItemsInviteeList.size() <= 0);
        }
        else
        {
            // Sizes are compared first, so the containment loop runs only for lists of equal
            // length.
            retval = (pInvitees.size() == lItemsInviteeList.size());
            if (retval)
            {
                for (String lInvitee : lItemsInviteeList)
                {
                    if (!pInvitees.contains(lInvitee))
                    {
                        retval = false;
                        break;
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Cuts the name to the limit at index 3, then stores it and sets sFName only if it differs
     * from the current name. Null to null changes nothing. Example: with a limit of 5, "Printing"
     * is stored as "Print", and a later call with "Printing" again compares equal to "Print" and
     * marks nothing.
     */
    public void setName(String pName)
    {
        pName = Truncate(pName, sLengths[3]);
        boolean lEq = false;
        if (pName != null) { lEq = pName.equals(iName); }
        else if (iName == null) { lEq = true; }
        if (!lEq)
        {
            iName = pName;
            iDirtyFlags1 = iDirtyFlags1 | sFName;
        }
    }

    /**
     * Checks the length only when the order id limit at index 1 is at least 138; below that,
     * including the default -1, any length passes. An id longer than the limit minus 10 must still
     * fit the limit and have its first '/' at index 1 to 9, or IllegalArgumentException is thrown.
     * Example with a limit of 150: a 145-character id with '/' at index 4 is kept whole; the same
     * id with '/' at 12, or with no '/', throws; any 151-character id throws. The id is never
     * truncated.
     */
    public void setOrderId(String pOrderId)
    {
        if (pOrderId != null)
        {
            if ((sLengths[1] >= 138) && (pOrderId.length() > (sLengths[1] - 10)))
            {
                // long order ids are only accepted with a short prefix before a '/'
                int lSlash = (pOrderId.length() <= sLengths[1]) ? pOrderId.indexOf('/') : -1;
                // lSlash is -1 when no '/' exists or when the id exceeds the limit, and 0 for a
                // leading slash. Both fail here, as does a slash at index 10 or beyond.
                if ((lSlash <= 0) || (lSlash >= 10))
                {
                    throw new IllegalArgumentException("OrderId too long: " + pOrderId.length());
                }
            }
        }
        // An id that got past the check reaches the usual change test. A thrown exception leaves
        // the current id and the flags unchanged.
        boolean lEq = false;
        if (pOrderId != null) { lEq = pOrderId.equals(iOrderId); }
        else if (iOrderId == null) { lEq = true; }

        if (!lEq)
        {
            iOrderId = pOrderId;
            iDirtyFlags1 = iDirtyFlags1 | sFOrderId;
        }
    }

    /**
     * An empty string is stored as null, so "" and null count as the same value, and clearing an
     * id that is already null sets no bit. A non-empty id longer than a positive limit at index 2
     * throws IllegalArgumentException instead of being cut.
     */
    public void setSubOrderId(String pSubOrderId)
    {
        String lSubOrderId = pSubOrderId;
        if (pSubOrderId != null)
        {
            if (pSubOrderId.length() <= 0)
            {
                lSubOrderId = null;
            }
            else
            {
                if ((sLengths[2] > 0) && (pSubOrderId.length() > sLengths[2]))
                {
                    throw new IllegalArgumentException("SubOrderId too long: " + pSubOrderId.length());
                }
            }
        }
        boolean lEq = false;
        if (lSubOrderId != null) { lEq = lSubOrderId.equals(iSubOrderId); }
        else if (iSubOrderId == null) { lEq = true; }

        if (!lEq)
        {
            iSubOrderId = lSubOrderId;
            iDirtyFlags1 = iDirtyFlags1 | sFSubOrderId;
        }
    }

    /**
     * Cuts the text to the limit at index 7 before the change test. A longer text whose first part
     * equals the stored description therefore marks nothing.
     */
    public void setDescription(String pDescription)
    {
        pDescription = Truncate(pDescription, sLengths[7]);
        boolean lEq = false;
        if (pDescription != null) { lEq = pDescription.equals(iDescription); }
        else if (iDescription == null) { lEq = true; }
        if (!lEq)
        {
            iDescription = pDescription;
            iDirtyFlags1 = iDirtyFlags1 | sFDescription;
        }
    }

    /**
     * Dates are compared with Date.equals, which compares millisecond values, so a new Date for
     * the same instant sets no bit. The given object itself is stored, not a copy.
     */
    public void setCreationDate(Date pCreationDate)
    {
        boolean lEq = false;
        if (pCreationDate != null) { lEq = pCreationDate.equals(iCreationDate); }
        else if (iCreationDate == null) { lEq = true; }
        if (!lEq)
        {
            iCreationDate = pCreationDate;
            iDirtyFlags1 = iDirtyFlags1 | sFCreationDate;
        }
    }

    /**
     * Same change test as setCreationDate. ResolveUnFilled, OverWrite and OverRuleWith all pass
     * due dates through here, so sFDueDate is set only on a real change.
     */
    public void setDueDate(Date pDate)
    {
        boolean lEq = false;
        if (pDate != null) { lEq = pDate.equals(iDueDate); }
        else if (iDueDate == null) { lEq = true; }
        if (!lEq)
        {
            iDueDate = pDate;
            iDirtyFlags1 = iDirtyFlags1 | sFDueDate;
        }
    }

    /**
     * The change test uses BG_TURL.equals, and no length limit is applied.
     */
    public void setUrl(BG_TURL pUrl)
    {
        boolean lEq = false;
        if (pUrl != null) { lEq = pUrl.equals(iUrl); }
        else if (iUrl == null) { lEq = true; }
        if (!lEq)
        {
            iUrl = pUrl;
            iDirtyFlags1 = iDirtyFlags1 | sFUrl;
        }
    }

    /**
     * Limit index 8. ResolveUnFilledCategories calls this only when the current category is null
     * and the source category is not the template label.
     */
    public void setCategory(String pCategory)
    {
        pCategory = Truncate(pCategory, sLengths[8]);
        boolean lEq = false;
        if (pCategory != null) { lEq = pCategory.equals(iCategory); }
        else if (iCategory == null) { lEq = true; }
        if (!lEq)
        {
            iCategory = pCategory;
            iDirtyFlags1 = iDirtyFlags1 | sFCategory;
        }
    }

    /**
     * Limit index 14. The category columns are not consecutive: Category2 is 14, Category3 is 15,
     * and Category4 to Category7 are 21 to 24.
     */
    public void setCategory2(String pCategory)
    {
        pCategory = Truncate(pCategory, sLengths[14]);
        boolean lEq = false;
        if (pCategory != null) { lEq = pCategory.equals(iCategory2); }
        else if (iCategory2 == null) { lEq = true; }
        if (!lEq)
        {
            iCategory2 = pCategory;
            iDirtyFlags1 = iDirtyFlags1 | sFCategory2;
        }
    }

    /**
     * Limit index 15, the column after Category2's.
     */
    public void setCategory3(String pCategory)
    {
        pCategory = Truncate(pCategory, sLengths[15]);
        boolean lEq = false;
        if (pCategory != null) { lEq = pCategory.equals(iCategory3); }
        else if (iCategory3 == null) { lEq = true; }
        if (!lEq)
        {
            iCategory3 = pCategory;
            iDirtyFlags1 = iDirtyFlags1 | sFCategory3;
        }
    }

    /**
     * Limit index 21, the first of the four consecutive category columns 21 to 24.
     */
    public void setCategory4(String pCategory)
    {
        pCategory = Truncate(pCategory, sLengths[21]);
        boolean lEq = false;
        if (pCategory != null) { lEq = pCategory.equals(iCategory4); }
        else if (iCategory4 == null) { lEq = true; }
        if (!lEq)
        {
            iCategory4 = pCategory;
            iDirtyFlags1 = iDirtyFlags1 | sFCategory4;
        }
    }

    /**
     * Limit index 22; same change test as the other category setters.
     */
    public void setCategory5(String pCategory)
    {
        pCategory = Truncate(pCategory, sLengths[22]);
        boolean lEq = false;
        if (pCategory != null) { lEq = pCategory.equals(iCategory5); }
        else if (iCategory5 == null) { lEq = true; }
        if (!lEq)
        {
            iCategory5 = pCategory;
            iDirtyFlags1 = iDirtyFlags1 | sFCategory5;
        }
    }

    /**
     * Limit index 23; same change test as the other category setters.
     */
    public void setCategory6(String pCategory)
    {
        pCategory = Truncate(pCategory, sLengths[23]);
        boolean lEq = false;
        if (pCategory != null) { lEq = pCategory.equals(iCategory6); }
        else if (iCategory6 == null) { lEq = true; }
        if (!lEq)
        {
            iCategory6 = pCategory;
            iDirtyFlags1 = iDirtyFlags1 | sFCategory6;
        }
    }

    /**
     * Limit index 24, the last category column.
     */
    public void setCategory7(String pCategory)
    {
        pCategory = Truncate(pCategory, sLengths[24]);
        boolean lEq = false;
        if (pCategory != null) { lEq = pCategory.equals(iCategory7); }
        else if (iCategory7 == null) { lEq = true; }
        if (!lEq)
        {
            iCategory7 = pCategory;
            iDirtyFlags1 = iDirtyFlags1 | sFCategory7;
        }
    }

    /**
     * Limit index 25. ResolveUnFilled copies this value when it is unset, and OverWrite copies it
     * when the source has one.
     */
    public void setUTemplTic1(String pTid)
    {
        pTid = Truncate(pTid, sLengths[25]);
        boolean lEq = false;
        if (pTid != null) { lEq = pTid.equals(iUTemplTic1); }
        else if (iUTemplTic1 == null) { lEq = true; }
        if (!lEq)
        {
            iUTemplTic1 = pTid;
            iDirtyFlags1 = iDirtyFlags1 | sFUTemplTic1;
        }
    }

    /**
     * Limit index 26, the column after UTemplTic1.
     */
    public void setUTemplTic2(String pTid)
    {
        pTid = Truncate(pTid, sLengths[26]);
        boolean lEq = false;
        if (pTid != null) { lEq = pTid.equals(iUTemplTic2); }
        else if (iUTemplTic2 == null) { lEq = true; }
        if (!lEq)
        {
            iUTemplTic2 = pTid;
            iDirtyFlags1 = iDirtyFlags1 | sFUTemplTic2;
        }
    }

    /**
     * Limit index 16. Null may be stored here, but BG_UnPack and FillTemplate both put a fixed
     * default scope mode in place of null.
     */
    public void setScopeMode(String pScopeMode)
    {
        pScopeMode = Truncate(pScopeMode, sLengths[16]);
        boolean lEq = false;
        if (pScopeMode != null) { lEq = pScopeMode.equals(iScopeMode); }
        else if (iScopeMode == null) { lEq = true; }
        if (!lEq)
        {
            iScopeMode = pScopeMode;
            iDirtyFlags1 = iDirtyFlags1 | sFScopeMode;
        }
    }

    /**
     * Limit index 9. A null argument clears a stored customer and marks it dirty, and GetColsToUpd
     * then sends the null marker for that column.
     */
    public void setCustomer(String pCustomer)
    {
        pCustomer = Truncate(pCustomer, sLengths[9]);
        boolean lEq = false;
        if (pCustomer != null) { lEq = pCustomer.equals(iCustomer); }
        else if (iCustomer == null) { lEq = true; }
        if (!lEq)
        {
            iCustomer = pCustomer;
            iDirtyFlags1 = iDirtyFlags1 | sFCustomer;
        }
    }

    /**
     * Limit index 13; same change test as the other string setters.
     */
    public void setCustomerRef(String pCustomerRef)
    {
        pCustomerRef = Truncate(pCustomerRef, sLengths[13]);
        boolean lEq = false;
        if (pCustomerRef != null) { lEq = pCustomerRef.equals(iCustomerRef); }
        else if (iCustomerRef == null) { lEq = true; }
        if (!lEq)
        {
            iCustomerRef = pCustomerRef;
            iDirtyFlags1 = iDirtyFlags1 | sFCustomerRef;
        }
    }

    /**
     * Limit index 11. The actor date is set separately, so setting the actor does not stamp a
     * date.
     */
    public void setActor(String pActor)
    {
        pActor = Truncate(pActor, sLengths[11]);
        boolean lEq = false;
        if (pActor != null) { lEq = pActor.equals(iActor); }
        else if (iActor == null) { lEq = true; }
        if (!lEq)
        {
            iActor = pActor;
            iDirtyFlags1 = iDirtyFlags1 | sFActor;
        }
    }

    /**
     * Same change test as the other date setters; the column index is 12.
     */
    public void setActorDate(Date pActorDate)
    {
        boolean lEq = false;
        if (pActorDate != null) { lEq = pActorDate.equals(iActorDate); }
        else if (iActorDate == null) { lEq = true; }
        if (!lEq)
        {
            iActorDate = pActorDate;
            iDirtyFlags1 = iDirtyFlags1 | sFActorDate;
        }
    }

    /**
     * Limit index 17; same change test as the other string setters.
     */
    public void setCSR(String pCSR)
    {
        pCSR = Truncate(pCSR, sLengths[17]);
        boolean lEq = false;
        if (pCSR != null) { lEq = pCSR.equals(iCSR); }
        else if (iCSR == null) { lEq = true; }
        if (!lEq)
        {
            iCSR = pCSR;
            iDirtyFlags1 = iDirtyFlags1 | sFCSR;
        }
    }

    /**
     * Limit index 18; same change test as the other string setters.
     */
    public void setCSREMail(String pCSREMail)
    {
        pCSREMail = Truncate(pCSREMail, sLengths[18]);
        boolean lEq = false;
        if (pCSREMail != null) { lEq = pCSREMail.equals(iCSREMail); }
        else if (iCSREMail == null) { lEq = true; }
        if (!lEq)
        {
            iCSREMail = pCSREMail;
            iDirtyFlags1 = iDirtyFlags1 | sFCSREMail;
        }
    }

    /**
     * Limit index 19. ResolveUnFilled fills this with the source job's id when it is unset.
     */
    public void setCreatedFrom(String pCreatedFrom)
    {
        pCreatedFrom = Truncate(pCreatedFrom, sLengths[19]);
        boolean lEq = false;
        if (pCreatedFrom != null) { lEq = pCreatedFrom.equals(iCreatedFrom); }
        else if (iCreatedFrom == null) { lEq = true; }
        if (!lEq)
        {
            iCreatedFrom = pCreatedFrom;
            iDirtyFlags1 = iDirtyFlags1 | sFCreatedFrom;
        }
    }

    /**
     * Limit index 20; same change test as the other string setters.
     */
    public void setProjectId(String pProjectId)
    {
        pProjectId = Truncate(pProjectId, sLengths[20]);
        boolean lEq = false;
        if (pProjectId != null) { lEq = pProjectId.equals(iProjectId); }
        else if (iProjectId == null) { lEq = true; }
        if (!lEq)
        {
            iProjectId = pProjectId;
            iDirtyFlags1 = iDirtyFlags1 | sFProjectId;
        }
    }

    /**
     * Clears all seven cloud fields. The cast picks the String overload of setCloudCL, because a
     * bare null would match both overloads. CloudId, CloudBy, CloudML, CloudCL and CloudPath are
     * marked dirty even if they were already null; CloudAt and CloudSync are marked only if they
     * held a value.
     */
    public void nullifyCloudInfo()
    {
        setCloudId(null);
        setCloudBy(null);
        setCloudAt(null);
        setCloudML(null);
        setCloudCL((String)null);
        setCloudPath(null);
        setCloudSync(null);
    }

    /**
     * No change test: every accepted call stores the value and sets sFCloudId. The length is
     * checked only once the limit at index 27 is at least 2048; a longer id then throws
     * IllegalArgumentException and is never truncated.
     */
    public void setCloudId(String pCloudId)
    {
        if (pCloudId != null)
        {
            if ((sLengths[27] >= 2048) && (pCloudId.length() > sLengths[27]))
            {
                throw new IllegalArgumentException("CloudId too long: " + pCloudId.length());
            }
        }
        iCloudId = pCloudId;
        iDirtyFlags1 = iDirtyFlags1 | sFCloudId;
    }

    /**
     * Truncated to index 28 and marked dirty on every call, even when the value is unchanged, so
     * GetColsToUpd then includes the column.
     */
    public void setCloudBy(String pCloudBy)
    {
        pCloudBy = Truncate(pCloudBy, sLengths[28]);
        iCloudBy = pCloudBy;
        iDirtyFlags1 = iDirtyFlags1 | sFCloudBy;
    }

    /**
     * Unlike the other cloud string setters, this one has the usual change test, so an equal date
     * sets no bit.
     */
    public void setCloudAt(Date pCloudAt)
    {
        boolean lEq = false;
        if (pCloudAt != null) { lEq = pCloudAt.equals(iCloudAt); }
        else if (iCloudAt == null) { lEq = true; }
        if (!lEq)
        {
            iCloudAt = pCloudAt;
            iDirtyFlags1 = iDirtyFlags1 | sFCloudAt;
        }
    }

    /**
     * Truncated to index 30 and marked dirty on every call. isMasterLocation compares against this
     * value, ignoring case.
     */
    public void setCloudML(String pCloudLocation)
    {
        pCloudLocation = Truncate(pCloudLocation, sLengths[30]);
        iCloudML = pCloudLocation;
        iDirtyFlags1 = iDirtyFlags1 | sFCloudML;
    }

    /**
     * Takes the stored comma form directly. Truncation to the limit at index 32 works on the whole
     * string, not on entries, and the bit goes into iDirtyFlags2.
     */
    public void setCloudCL(String pCloudInvitee)
    {
        pCloudInvitee = Truncate(pCloudInvitee, sLengths[32]);
        iCloudCL = pCloudInvitee;
        iDirtyFlags2 = iDirtyFlags2 | sFCloudCL;
    }

    /**
     * Converts the list to the comma form first. A null or empty list stores null, so
     * getCloudCLAsList then returns null rather than an empty list.
     */
    public void setCloudCL(List<String> pCloudInviteeList)
    {
        setCloudCL(cloudCLList2String(pCloudInviteeList));
    }

    /**
     * Builds ",a,b," from [a, b] and returns null for a null or empty list. Entries must not
     * contain commas, because getCloudCLAsList splits on them. An empty entry produces ",," and
     * disappears when read back.
     */
    static String cloudCLList2String(List<String> pCloudInviteeList)
    {
        String retval = null;
        if ((pCloudInviteeList != null) && (pCloudInviteeList.size() > 0))
        {
            StringBuilder lCloudInvitee = new StringBuilder(256);
            for (String lInd : pCloudInviteeList)
            {
                lCloudInvitee.append(",");
                lCloudInvitee.append(lInd);
            }
            lCloudInvitee.append(",");
            retval = lCloudInvitee.toString();
        }
        return retval;
    }

    /**
     * Splits on commas and drops empty pieces: ",a,b," splits into "", "a" and "b" (String.split
     * drops the trailing empty piece), which yields [a, b]. Returns null when nothing is stored,
     * and an empty list when the stored value is only commas. A new list is built on every call,
     * so changing it does not touch the job.
     */
    public List<String> getCloudCLAsList()
    {
        List<String> retval = null;
        if (iCloudCL != null)
        {
            String [] lVal = iCloudCL.split(",");
            retval = new ArrayList<String>(lVal.length + 1);
            for (int lI = 0; lI < lVal.length; lI++)
            {
                if (lVal[lI].length() > 0) { retval.add(lVal[lI]); }
            }
        }
        return retval;
    }

    /**
     * Truncated to index 31 and marked dirty on every call, with no change test.
     */
    public void setCloudPath(String pCloudPath)
    {
        pCloudPath = Truncate(pCloudPath, sLengths[31]);
        iCloudPath = pCloudPath;
        iDirtyFlags1 = iDirtyFlags1 | sFCloudPath;
    }

    /**
     * Date change test as in the other date setters, but the bit lives in iDirtyFlags2.
     */
    public void setCloudSync(Date pCloudTS)
    {
        boolean lEq = false;
        if (pCloudTS != null) { lEq = pCloudTS.equals(iCloudSync); }
        else if (iCloudSync == null) { lEq = true; }
        if (!lEq)
        {
            iCloudSync = pCloudTS;
            iDirtyFlags2 = iDirtyFlags2 | sFCloudSync;
        }
    }

    /**
     * Package-private direct assignment with no change test and no dirty bit. An archive date set
     * here shows in ToDict and BG_Pack, but GetColsToUpd returns it only while sFArchived is
     * already set.
     */
    void setArchived(Date pDate)  { iArchived = pDate; }

    /**
     * Direct assignment with no dirty bit; the id is never among the columns GetColsToUpd returns.
     */
    public void setJID(String pJID) { iJID = pJID; }

    /**
     * Each tests one bit in one word. Testing a second-word constant against the first word checks
     * an unrelated field, since sFCloudCL equals sFName.
     */
    private boolean IsDirty1(int pFlag) { return ((iDirtyFlags1 & pFlag) != 0); }
    private boolean IsDirty2(int pFlag) { return ((iDirtyFlags2 & pFlag) != 0); }

    /**
     * ClearDirtyFlags resets both words. ClearDirtyFlag clears a bit in the first word only, so it
     * cannot clear sFCloudCL or sFCloudSync.
     */
    public void ClearDirtyFlags() { iDirtyFlags1 = 0; iDirtyFlags2 = 0; }
    public void ClearDirtyFlag(int pFlag) { iDirtyFlags1 = iDirtyFlags1 & ~pFlag; }

    /**
     * Maps the column name of each dirty field to its value, naming the column with
     * J_TProxy.JobColumnName and the field's column index. Hashtable rejects null values, so a
     * field cleared to null is sent as BG_TAnyNull.sInstance. Returns null instead of an empty
     * table when nothing is dirty, and does not clear any flags. Example: after
     * setDescription("x") and setCustomer(null) on a job that had a customer, it holds the column
     * for index 7 mapped to "x" and the column for index 9 mapped to the null marker.
     */
    public Hashtable GetColsToUpd()
    {
        Hashtable lRetval = new Hashtable(5);
        if (IsDirty1(sFOrderId))
        {
            Object lVal = (iOrderId != null) ? iOrderId : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 1), lVal);
        }
        if (IsDirty1(sFSubOrderId))
        {
            Object lVal = (iSubOrderId != null) ? iSubOrderId : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 2), lVal);
        }
        if (IsDirty1(sFName))
        {
            // A dirty Name that is null is sent as the null marker. The same holds for
            // CreationDate, Archived, ActorDate and Url below.
            lRetval.put(J_TProxy.JobColumnName((short) 3), (iName != null) ? (Object) iName : BG_TAnyNull.sInstance);
        }
        if (IsDirty1(sFCreationDate))
        {
            lRetval.put(J_TProxy.JobColumnName((short) 5), (iCreationDate != null) ? (Object) iCreationDate : BG_TAnyNull.sInstance);
        }
        if (IsDirty1(sFDueDate))
        {
            Object lVal = (iDueDate != null) ? iDueDate : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 6), lVal);
        }
        if (IsDirty1(sFArchived))
        {
            lRetval.put(J_TProxy.JobColumnName((short) 10), (iArchived != null) ? (Object) iArchived : BG_TAnyNull.sInstance);
        }
        if (IsDirty1(sFActorDate))
        {
            lRetval.put(J_TProxy.JobColumnName((short) 12), (iActorDate != null) ? (Object) iActorDate : BG_TAnyNull.sInstance);
        }
        if (IsDirty1(sFUrl))
        {
            lRetval.put(J_TProxy.JobColumnName((short) 4), (iUrl != null) ? (Object) iUrl : BG_TAnyNull.sInstance);
        }
        if (IsDirty1(sFDescription))
        {
            Object lVal = (iDescription != null) ? iDescription : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 7), lVal);
        }
        if (IsDirty1(sFCategory))
        {
            Object lVal = (iCategory != null) ? iCategory : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 8), lVal);
        }
        if (IsDirty1(sFCategory2))
        {
            Object lVal = (iCategory2 != null) ? iCategory2 : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 14), lVal);
        }
        if (IsDirty1(sFCategory3))
        {
            Object lVal = (iCategory3 != null) ? iCategory3 : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 15), lVal);
        }
        if (IsDirty1(sFCategory4))
        {
            Object lVal = (iCategory4 != null) ? iCategory4 : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 21), lVal);
        }
        if (IsDirty1(sFCategory5))
        {
            Object lVal = (iCategory5 != null) ? iCategory5 : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 22), lVal);
        }
        if (IsDirty1(sFCategory6))
        {
            Object lVal = (iCategory6 != null) ? iCategory6 : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 23), lVal);
        }
        if (IsDirty1(sFCategory7))
        {
            Object lVal = (iCategory7 != null) ? iCategory7 : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 24), lVal);
        }
        if (IsDirty1(sFUTemplTic1))
        {
            Object lVal = (iUTemplTic1 != null) ? iUTemplTic1 : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 25), lVal);
        }
        if (IsDirty1(sFUTemplTic2))
        {
            Object lVal = (iUTemplTic2 != null) ? iUTemplTic2 : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 26), lVal);
        }
        if (IsDirty1(sFScopeMode))
        {
            Object lVal = (iScopeMode != null) ? iScopeMode : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 16), lVal);
        }
        if (IsDirty1(sFCustomer))
        {
            Object lVal = (iCustomer != null) ? iCustomer : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 9), lVal);
        }
        if (IsDirty1(sFCustomerRef))
        {
            Object lVal = (iCustomerRef != null) ? iCustomerRef : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 13), lVal);
        }
        if (IsDirty1(sFActor))
        {
            Object lVal = (iActor != null) ? iActor : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 11), lVal);
        }
        if (IsDirty1(sFCSR))
        {
            Object lVal = (iCSR != null) ? iCSR : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 17), lVal);
        }
        if (IsDirty1(sFCSREMail))
        {
            Object lVal = (iCSREMail != null) ? iCSREMail : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 18), lVal);
        }
        if (IsDirty1(sFCreatedFrom))
        {
            Object lVal = (iCreatedFrom != null) ? iCreatedFrom : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 19), lVal);
        }
        if (IsDirty1(sFProjectId))
        {
            Object lVal = (iProjectId != null) ? iProjectId : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 20), lVal);
        }
        // The cloud columns use indexes 27 to 33; CloudPath is 31 and CloudCL is 32, so their
        // order here differs from the bit order.
        if (IsDirty1(sFCloudId))
        {
            Object lVal = (iCloudId != null) ? iCloudId : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 27), lVal);
        }
        if (IsDirty1(sFCloudBy))
        {
            Object lVal = (iCloudBy != null) ? iCloudBy : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 28), lVal);
        }
        if (IsDirty1(sFCloudAt))
        {
            Object lVal = (iCloudAt != null) ? iCloudAt : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 29), lVal);
        }
        if (IsDirty1(sFCloudML))
        {
            Object lVal = (iCloudML != null) ? iCloudML : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 30), lVal);
        }
        if (IsDirty2(sFCloudCL))
        {
            Object lVal = (iCloudCL != null) ? iCloudCL : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 32), lVal);
        }
        if (IsDirty1(sFCloudPath))
        {
            Object lVal = (iCloudPath != null) ? iCloudPath : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 31), lVal);
        }
        if (IsDirty2(sFCloudSync))
        {
            Object lVal = (iCloudSync != null) ? iCloudSync : BG_TAnyNull.sInstance;
            lRetval.put(J_TProxy.JobColumnName((short) 33), lVal);
        }
        if (lRetval.size() <= 0) lRetval = null;
        return lRetval;
    }

    /**
     * Fills only fields that are still null, taking values from pJob through the setters, so
     * limits apply and a dirty bit is set only where a value actually arrives; if both sides are
     * null the field stays clean. CreatedFrom takes pJob's id, not pJob's own CreatedFrom. Name,
     * order ids, URL, customer reference, project id, the actor fields and the cloud data are not
     * copied. A null pJob does nothing.
     */
    public void ResolveUnFilled(J_TJobWrapper pJob)
    {
        if (pJob != null)
        {
            if (iDueDate == null) setDueDate(pJob.getDueDate());
            if (iDescription == null) setDescription(pJob.getDescription());
            if (iCustomer == null) setCustomer(pJob.getCustomer());
            // Categories go through their own method so the template label can be skipped.
            ResolveUnFilledCategories(pJob);
            if (iScopeMode == null) setScopeMode(pJob.getScopeMode());
            if (iCSR == null) setCSR(pJob.getCSR());
            if (iCSREMail == null) setCSREMail(pJob.getCSREMail());
            if (iCreatedFrom == null) setCreatedFrom(pJob.getJID());
            if (iUTemplTic1 == null) setUTemplTic1(pJob.getUTemplTic1());
            if (iUTemplTic2 == null) setUTemplTic2(pJob.getUTemplTic2());
        }
    }

    /**
     * Copies each category that is still null from pJob. Category stays null when pJob's category
     * is exactly "Template Job" (case-sensitive), so that label is not inherited. A null pJob does
     * nothing.
     */
    public void ResolveUnFilledCategories(J_TJobWrapper pJob)
    {
        if (pJob != null)
        {
            if (iCategory == null) 
            {
                String lCat = pJob.getCategory();
                if (!"Template Job".equals(lCat))
                {
                    setCategory(pJob.getCategory());
                }
            }
            if (iCategory2 == null) setCategory2(pJob.getCategory2());
            if (iCategory3 == null) setCategory3(pJob.getCategory3());
            if (iCategory4 == null) setCategory4(pJob.getCategory4());
            if (iCategory5 == null) setCategory5(pJob.getCategory5());
            if (iCategory6 == null) setCategory6(pJob.getCategory6());
            if (iCategory7 == null) setCategory7(pJob.getCategory7());
        }
    }

    /**
     * Copies each field handled below from pJob whenever pJob's value is non-null, so a null in
     * pJob never clears a value here. Values pass through the setters, so they are truncated and
     * marked dirty only when they differ. Order ids, URL, scope mode, creation date, the actor
     * fields, CreatedFrom and the cloud data are left as they are.
     */
    public void OverWrite(J_TJobWrapper pJob)
    {
        if (pJob != null)
        {
            String lVal = pJob.getName();
            if (lVal != null)
            {
                setName(lVal);
            }
            lVal = pJob.getDescription();
            if (lVal != null)
            {
                setDescription(lVal);
            }
            lVal = pJob.getProjectId();
            if (lVal != null)
            {
                setProjectId(lVal);
            }
            lVal = pJob.getCategory();
            if (lVal != null)
            {
                setCategory(lVal);
            }
            lVal = pJob.getCategory2();
            if (lVal != null)
            {
                setCategory2(lVal);
            }
            lVal = pJob.getCategory3();
            if (lVal != null)
            {
                setCategory3(lVal);
            }
            lVal = pJob.getCategory4();
            if (lVal != null)
            {
                setCategory4(lVal);
            }
            lVal = pJob.getCategory5();
            if (lVal != null)
            {
                setCategory5(lVal);
            }
            lVal = pJob.getCategory6();
            if (lVal != null)
            {
                setCategory6(lVal);
            }
            lVal = pJob.getCategory7();
            if (lVal != null)
            {
                setCategory7(lVal);
            }
            lVal = pJob.getUTemplTic1();
            if (lVal != null)
            {
                setUTemplTic1(lVal);
            }
            lVal = pJob.getUTemplTic2();
            if (lVal != null)
            {
                setUTemplTic2(lVal);
            }
            lVal = pJob.getCustomer();
            if (lVal != null)
            {
                setCustomer(lVal);
            }
            lVal = pJob.getCustomerRef();
            if (lVal != null)
            {
                setCustomerRef(lVal);
            }
            lVal = pJob.getCSR();
            if (lVal != null)
            {
                setCSR(lVal);
            }
            lVal = pJob.getCSREMail();
            if (lVal != null)
            {
                setCSREMail(lVal);
            }
            Date lDate = pJob.getDueDate();
            if (lDate != null)
            {
                setDueDate(lDate);
            }
        }
    }

    /**
     * Applies pJob's order id, name and due date only when they are non-null, but always applies
     * its sub order id, so a null or empty sub order id in pJob clears this job's. setOrderId can
     * throw IllegalArgumentException, which stops the method before the sub order id, name and due
     * date are applied.
     */
    void OverRuleWith(J_TJobWrapper pJob)
    {
        if (pJob != null)
        {
            String lVal = pJob.getOrderId();
            if (lVal != null)
            {
                setOrderId(lVal);
            }
            setSubOrderId(pJob.getSubOrderId());
            lVal = pJob.getName();
            if (lVal != null)
            {
                setName(lVal);
            }
            Date lDueDate = pJob.getDueDate();
            if (lDueDate != null)
            {
                setDueDate(lDueDate);
            }
        }
    }

    /**
     * Writes the fields in a fixed order that BG_UnPack reads back by position. A field added here
     * needs a read at the same position in BG_UnPack, guarded by a new version number, or later
     * values would land in the wrong fields.
     */
    public final void BG_Pack(BG_IOutputStream pStream) throws IOException
    {
        pStream.WriteObject(iJID);
        pStream.PushBG_TInt32(iDirtyFlags1);
        pStream.WriteObject(iName);
        pStream.WriteObject(iUrl);
        pStream.WriteObject(iOrderId);
        pStream.WriteObject(iSubOrderId);
        // Version marker. It sits right after the sub order id, where unversioned streams hold the
        // creation date, and that position is how BG_UnPack tells the two layouts apart.
        pStream.WriteObject(sVersion9);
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
        // The second dirty word sits between CloudPath and CloudCL, matching the order of the
        // version 9 read.
        pStream.PushBG_TInt32(iDirtyFlags2);
        pStream.WriteObject(iCloudCL);
        pStream.WriteObject(iCloudSync);
    }

    /**
     * Reads the fields in BG_Pack's order. Most reads keep the current value when the object read
     * is not of the expected type, null included, so unpacking into an instance that already has
     * values can leave some of them in place. The version 9 group uses plain casts instead, so
     * null is stored there and a wrong type throws ClassCastException.
     */
    public final void BG_UnPack(BG_IInputStream pStream) throws IOException
    {
        Object lObj = pStream.ReadObject();
        if (lObj instanceof String)
        {
            iJID = (String) lObj;
        }
        // The dirty bits come back with the data, so changes that were pending when the job was
        // packed are still pending afterwards.
        iDirtyFlags1 = pStream.PullBG_TInt32();
        lObj = pStream.ReadObject();
        if (lObj instanceof String) { iName = (String) lObj; }
        lObj = pStream.ReadObject();
        if (lObj instanceof BG_TURL)
        {
            iUrl = (BG_TURL) lObj;
        }
        lObj = pStream.ReadObject();
        if (lObj instanceof String) { iOrderId = (String) lObj; }
        lObj = pStream.ReadObject();
        if (lObj instanceof String) { iSubOrderId = (String) lObj; }
        // streams without a version number hold a creation date here
        Short lVersion = sVersion1;
        lObj = pStream.ReadObject();
        // A Date here means a version 1 stream: lVersion stays 1, and nothing after CustomerRef is
        // read.
        if (lObj instanceof Date) { iCreationDate = (Date) lObj; }
        else 
        {
            // Otherwise the object is the version marker and the creation date follows. The casts
            // throw ClassCastException if either object has another type.
            lVersion = (Short) lObj;
            iCreationDate = (Date) pStream.ReadObject();
        }
        lObj = pStream.ReadObject();
        if (lObj instanceof Date) { iDueDate = (Date) lObj; }
        lObj = pStream.ReadObject();
        if (lObj instanceof String) { iDescription = (String) lObj; }
        lObj = pStream.ReadObject();
        if (lObj instanceof String) { iCategory = (String) lObj; }
        lObj = pStream.ReadObject();
        if (lObj instanceof String) { iCustomer = (String) lObj; }
        lObj = pStream.ReadObject();
        if (lObj instanceof Date) { iArchived = (Date) lObj; }
        lObj = pStream.ReadObject();
        if (lObj instanceof String) { iActor = (String) lObj; }
        lObj = pStream.ReadObject();
        if (lObj instanceof Date) { iActorDate = (Date) lObj; }
        lObj = pStream.ReadObject();
        if (lObj instanceof String) { iCustomerRef = (String) lObj; }

        // Any version other than 1 carries Category2, Category3, ScopeMode, CSR and CSREMail.
        if (!lVersion.equals(sVersion1))
        {
            lObj = pStream.ReadObject();
            if (lObj instanceof String) { iCategory2 = (String) lObj; }
            lObj = pStream.ReadObject();
            if (lObj instanceof String) { iCategory3 = (String) lObj; }
            lObj = pStream.ReadObject();
            if (lObj instanceof String) { iScopeMode = (String) lObj; }
            lObj = pStream.ReadObject();
            if (lObj instanceof String) { iCSR = (String) lObj; }
            lObj = pStream.ReadObject();
            if (lObj instanceof String) { iCSREMail = (String) lObj; }
        }
        // Each later threshold adds one group: 4 adds CreatedFrom, 5 ProjectId, 6 Category4 to
        // Category7, 7 UTemplTic1 and 8 UTemplTic2. Example: a version 6 stream is read up to
        // Category7, and both template fields are left untouched.
        if (lVersion.intValue() >= sVersion4.intValue())
        {
            lObj = pStream.ReadObject();
            if (lObj instanceof String) { iCreatedFrom = (String) lObj; }
        }
        if (lVersion.intValue() >= sVersion5.intValue())
        {
            lObj = pStream.ReadObject();
            if (lObj instanceof String) { iProjectId = (String) lObj; }
        }
        if (lVersion.intValue() >= sVersion6.intValue())
        {
            lObj = pStream.ReadObject();
            if (lObj instanceof String) { iCategory4 = (String) lObj; }
            lObj = pStream.ReadObject();
            if (lObj instanceof String) { iCategory5 = (String) lObj; }
            lObj = pStream.ReadObject();
            if (lObj instanceof String) { iCategory6 = (String) lObj; }
            lObj = pStream.ReadObject();
            if (lObj instanceof String) { iCategory7 = (String) lObj; }
        }
        if (lVersion.intValue() >= sVersion7.intValue())
        {
            lObj = pStream.ReadObject();
            if (lObj instanceof String) { iUTemplTic1 = (String) lObj; }
        }
        if (lVersion.intValue() >= sVersion8.intValue())
        {
            lObj = pStream.ReadObject();
            if (lObj instanceof String) { iUTemplTic2 = (String) lObj; }
        }
        // Version 9 adds the cloud fields and the second dirty word, in the same order BG_Pack
        // writes them.
        if (lVersion.intValue() >= sVersion9.intValue())
        {
            String lVal = (String) pStream.ReadObject();    
            iCloudId = lVal;
            lVal = (String) pStream.ReadObject();
            iCloudBy = lVal;
            lObj = pStream.ReadObject();
            iCloudAt = (Date) lObj;
            lVal = (String) pStream.ReadObject();
            iCloudML = lVal;
            lVal = (String) pStream.ReadObject();
            iCloudPath = lVal;
            iDirtyFlags2 = pStream.PullBG_TInt32();
            lObj = pStream.ReadObject();
            iCloudCL = (String) lObj;
            lObj = pStream.ReadObject();
            iCloudSync = (Date) lObj;
        }
        // A missing scope mode gets the same fixed default FillTemplate uses, for every stream
        // version. This assignment sets no dirty bit.
        if (iScopeMode == null) 
        { 
            iScopeMode = "GRS320"; 
        }
    }

    /**
     * Writes a readable dump, starting with an empty line. Each field is written as the stream's
     * indent, a bracketed label and the value through BG_THumanReadableOutputStream. Both dirty
     * words are written as integers, placed near the top, ahead of the field values.
     */
    public void BG_WriteTo(PrintWriter pPrnWrtr) throws IOException
    {
        BG_THumanReadableOutputStream lStream = new BG_THumanReadableOutputStream(pPrnWrtr);
        String lIndent = lStream.IndentString();
        lStream.WriteRawln("");
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ JID ] = ");
        lStream.WriteObject(iJID);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ DirtyFlags1 ] = ");
        lStream.WriteObject(new Integer(iDirtyFlags1));
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ DirtyFlags2 ] = ");
        lStream.WriteObject(new Integer(iDirtyFlags2));
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ Name ] = ");
        lStream.WriteObject(iName);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ Url ] = ");
        lStream.WriteObject(iUrl);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ OrderId ] = ");
        lStream.WriteObject(iOrderId);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ SubOrderId ] = ");
        lStream.WriteObject(iSubOrderId);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ Version8 ] = ");
        lStream.WriteObject(sVersion8);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ CreationDate ] = ");
        lStream.WriteObject(iCreationDate);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ DueDate ] = ");
        lStream.WriteObject(iDueDate);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ Description ] = ");
        lStream.WriteObject(iDescription);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ Category ] = ");
        lStream.WriteObject(iCategory);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ Customer ] = ");
        lStream.WriteObject(iCustomer);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ Archived ] = ");
        lStream.WriteObject(iArchived);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ Actor ] = ");
        lStream.WriteObject(iActor);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ ActorDate ] = ");
        lStream.WriteObject(iActorDate);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ CustomerRef ] = ");
        lStream.WriteObject(iCustomerRef);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ Category2 ] = ");
        lStream.WriteObject(iCategory2);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ Category3 ] = ");
        lStream.WriteObject(iCategory3);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ ScopeMode ] = ");
        lStream.WriteObject(iScopeMode);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ CSR ] = ");
        lStream.WriteObject(iCSR);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ CSREMail ] = ");
        lStream.WriteObject(iCSREMail);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ CreatedFrom ] = ");
        lStream.WriteObject(iCreatedFrom);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ ProjectId ] = ");
        lStream.WriteObject(iProjectId);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ Category4 ] = ");
        lStream.WriteObject(iCategory4);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ Category5 ] = ");
        lStream.WriteObject(iCategory5);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ Category6 ] = ");
        lStream.WriteObject(iCategory6);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ Category7 ] = ");
        lStream.WriteObject(iCategory7);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ UTemplTic1 ] = ");
        lStream.WriteObject(iUTemplTic1);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ UTemplTic2 ] = ");
        lStream.WriteObject(iUTemplTic2);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ CloudId ] = ");
        lStream.WriteObject(iCloudId);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ CloudBy ] = ");
        lStream.WriteObject(iCloudBy);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ CloudAt ] = ");
        lStream.WriteObject(iCloudAt);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ CloudML ] = ");
        lStream.WriteObject(iCloudML);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ CloudPath ] = ");
        lStream.WriteObject(iCloudPath);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ CloudCL ] = ");
        lStream.WriteObject(iCloudCL);
        lStream.WriteRaw(lIndent);
        lStream.WriteRaw("[ CloudSync ] = ");
        lStream.WriteObject(iCloudSync);
    }

    public void BG_ReadFrom(StreamTokenizer pSTzr) throws IOException, BG_EHRSyntaxError
    {
        BG_THumanReadableInputStream lStream = new BG_THumanReadableInputStream(pSTzr);
    }

    /**
     * Builds a table keyed by J_IIF.sJobCols with one entry per non-null field, including the id
     * at index 0. Null fields are left out because Hashtable rejects null values. The indexes are
     * the same ones used for the setters' limits and by GetColsToUpd. Dirty bits are not included,
     * and FromDict reads the same keys back.
     */
    Hashtable ToDict()
    {
        final String [] sJobCols = J_IIF.sJobCols;
        Hashtable lRetval = new Hashtable(8);
        synchronized(lRetval)
        {
            if (iJID != null)
            {
                lRetval.put(sJobCols[0], iJID);
            }
            if (iName != null)
            {
                lRetval.put(sJobCols[3], iName);
            }
            if (iUrl != null)
            {
                lRetval.put(sJobCols[4], iUrl);
            }
            if (iOrderId != null)
            {
                lRetval.put(sJobCols[1], iOrderId);
            }
            if (iSubOrderId != null)
            {
                lRetval.put(sJobCols[2], iSubOrderId);
            }
            if (iCreationDate != null)
            {
                lRetval.put(sJobCols[5], iCreationDate);
            }
            if (iDueDate != null)
            {
                lRetval.put(sJobCols[6], iDueDate);
            }
            if (iDescription != null)
            {
                lRetval.put(sJobCols[7], iDescription);
            }
            if (iCategory != null)
            {
                lRetval.put(sJobCols[8], iCategory);
            }
            if (iCategory2 != null)
            {
                lRetval.put(sJobCols[14], iCategory2);
            }
            if (iCategory3 != null)
            {
                lRetval.put(sJobCols[15], iCategory3);
            }
            if (iCategory4 != null)
            {
                lRetval.put(sJobCols[21], iCategory4);
            }
            if (iCategory5 != null)
            {
                lRetval.put(sJobCols[22], iCategory5);
            }
            if (iCategory6 != null)
            {
                lRetval.put(sJobCols[23], iCategory6);
            }
            if (iCategory7 != null)
            {
                lRetval.put(sJobCols[24], iCategory7);
            }
            if (iUTemplTic1 != null)
            {
                lRetval.put(sJobCols[25], iUTemplTic1);
            }
            if (iUTemplTic2 != null)
            {
                lRetval.put(sJobCols[26], iUTemplTic2);
            }
            if (iScopeMode != null)
            {
                lRetval.put(sJobCols[16], iScopeMode);
            }
            if (iCustomer != null)
            {
                lRetval.put(sJobCols[9], iCustomer);
            }
            if (iCustomerRef != null)
            {
                lRetval.put(sJobCols[13], iCustomerRef);
            }
            if (iArchived != null)
            {
                lRetval.put(sJobCols[10], iArchived);
            }
            if (iActor != null)
            {
                lRetval.put(sJobCols[11], iActor);
            }
            if (iActorDate != null)
            {
                lRetval.put(sJobCols[12], iActorDate);
            }
            if (iCSR != null)
            {
                lRetval.put(sJobCols[17], iCSR);
            }
            if (iCSREMail != null)
            {
                lRetval.put(sJobCols[18], iCSREMail);
            }
            if (iCreatedFrom != null)
            {
                lRetval.put(sJobCols[19], iCreatedFrom);
            }
            if (iProjectId != null)
            {
                lRetval.put(sJobCols[20], iProjectId);
            }
            if (iCloudId != null)
            {
                lRetval.put(sJobCols[27], iCloudId);
            }
            if (iCloudBy != null)
            {
                lRetval.put(sJobCols[28], iCloudBy);
            }
            if (iCloudAt != null)
            {
                lRetval.put(sJobCols[29], iCloudAt);
            }
            if (iCloudML != null)
            {
                lRetval.put(sJobCols[30], iCloudML);
            }
            if (iCloudCL != null)
            {
                lRetval.put(sJobCols[32], iCloudCL);
            }
            if (iCloudPath != null)
            {
                lRetval.put(sJobCols[31], iCloudPath);
            }
            if (iCloudSync != null)
            {
                lRetval.put(sJobCols[33], iCloudSync);
            }
        }
        return lRetval;
    }

    /**
     * Sets each field whose key is present in pDict, going through the setters. Strings are
     * therefore truncated, the order id, sub order id and cloud id may throw
     * IllegalArgumentException, and changed fields get dirty bits; absent keys leave their fields
     * as they are. Each value must have its field's type, or the cast throws ClassCastException.
     * The id and archive date are assigned without dirty bits.
     */
    void FromDict(Hashtable pDict)
    {
        final String [] lJobCols = J_IIF.sJobCols;
        // Holds pDict's monitor for the whole read. Hashtable's own methods lock the same monitor,
        // so puts from other threads wait until every field has been read.
        synchronized(pDict)
        {
            Object lTmp = pDict.get(lJobCols[0]);
            if (lTmp != null)
            {
                setJID((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[3]);
            if (lTmp != null)
            {
                setName((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[4]);
            if (lTmp != null)
            {
                setUrl((BG_TURL) lTmp);
            }
            lTmp = pDict.get(lJobCols[1]);
            if (lTmp != null)
            {
                setOrderId((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[2]);
            if (lTmp != null)
            {
                // An empty sub order id in the table is stored as null by the setter.
                setSubOrderId((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[5]);
            if (lTmp != null)
            {
                setCreationDate((Date) lTmp);
            }
            lTmp = pDict.get(lJobCols[6]);
            if (lTmp != null)
            {
                setDueDate((Date) lTmp);
            }
            lTmp = pDict.get(lJobCols[7]);
            if (lTmp != null)
            {
                setDescription((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[8]);
            if (lTmp != null)
            {
                setCategory((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[14]);
            if (lTmp != null)
            {
                setCategory2((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[15]);
            if (lTmp != null)
            {
                setCategory3((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[21]);
            if (lTmp != null)
            {
                setCategory4((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[22]);
            if (lTmp != null)
            {
                setCategory5((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[23]);
            if (lTmp != null)
            {
                setCategory6((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[24]);
            if (lTmp != null)
            {
                setCategory7((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[25]);
            if (lTmp != null)
            {
                setUTemplTic1((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[26]);
            if (lTmp != null)
            {
                setUTemplTic2((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[16]);
            if (lTmp != null)
            {
                setScopeMode((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[9]);
            if (lTmp != null)
            {
                setCustomer((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[13]);
            if (lTmp != null)
            {
                setCustomerRef((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[10]);
            if (lTmp != null)
            {
                setArchived((Date) lTmp);
            }
            lTmp = pDict.get(lJobCols[11]);
            if (lTmp != null)
            {
                setActor((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[12]);
            if (lTmp != null)
            {
                setActorDate((Date) lTmp);
            }
            lTmp = pDict.get(lJobCols[17]);
            if (lTmp != null)
            {
                setCSR((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[18]);
            if (lTmp != null)
            {
                setCSREMail((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[19]);
            if (lTmp != null)
            {
                setCreatedFrom((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[20]);
            if (lTmp != null)
            {
                setProjectId((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[27]);
            if (lTmp != null)
            {
                // The cloud setters mark their fields dirty even when the value equals the current
                // one, except those for CloudAt and CloudSync.
                setCloudId((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[28]);
            if (lTmp != null)
            {
                setCloudBy((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[29]);
            if (lTmp != null)
            {
                setCloudAt((Date) lTmp);
            }
            lTmp = pDict.get(lJobCols[30]);
            if (lTmp != null)
            {
                setCloudML((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[32]);
            if (lTmp != null)
            {
                setCloudCL((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[31]);
            if (lTmp != null)
            {
                setCloudPath((String) lTmp);
            }
            lTmp = pDict.get(lJobCols[33]);
            if (lTmp != null)
            {
                setCloudSync((Date) lTmp);
            }
        }
    }

    /**
     * Returns pValue unchanged when it is null, when the limit is negative (the -1 default), or
     * when it is shorter than the limit; otherwise keeps the first pMaxLength chars. Example:
     * ("Printing", 5) gives "Print", ("Print", 5) gives an equal string, and a limit of 0 turns
     * any non-null value into "".
     */
    private final static String Truncate(String pValue, int pMaxLength)
    {
        if (pValue == null) { return pValue; }
        if (pMaxLength < 0) { return pValue; }
        if (pValue.length() < pMaxLength) { return pValue; }
        return pValue.substring(0, pMaxLength);
    }

    /**
     * Fills every defined name, including the identity names for id, name and URL.
     */
    public void FillTemplate(T_TName pNameSpace)
    {
        FillTemplate(pNameSpace, true);
    }

    /**
     * Sets each job name the namespace already defines; DefineTemplate defines them. Null strings
     * become "", a null scope mode becomes the default BG_UnPack also uses, and the URL is set
     * only when it is non-null; the id, name, order id and due date are passed as they are, null
     * included. With pIncludeIdentity false, the id, name and URL are skipped. A T_EException from
     * any call ends the method silently, so names after the failing one keep their earlier values.
     */
    public void FillTemplate(T_TName pNameSpace, boolean pIncludeIdentity)
    {
        try
        {
            // first set all job values in table job
            if (pIncludeIdentity)
            {
                if (pNameSpace.IsDefined(sTNJobID)) pNameSpace.SetValue(sTNJobID, getJID());
                if (pNameSpace.IsDefined(sTNJobName)) pNameSpace.SetValue(sTNJobName, getName());
                if (pNameSpace.IsDefined(sTNJobUrl))
                {
                    BG_TURL lUrl = getUrl();
                    if (lUrl != null) { pNameSpace.SetValue(sTNJobUrl, lUrl); }
                }
            }
            if (pNameSpace.IsDefined(sTNJobOrderId)) pNameSpace.SetValue(sTNJobOrderId, getOrderId());
            if (pNameSpace.IsDefined(sTNJobSubOrderId))
            {
                String lSubOrderId = getSubOrderId();
                if (lSubOrderId == null) lSubOrderId = "";
                pNameSpace.SetValue(sTNJobSubOrderId, lSubOrderId);
            }
            if (pNameSpace.IsDefined(sTNJobDescription))
            {
                String lDescription = getDescription();
                if (lDescription == null) lDescription = "";
                pNameSpace.SetValue(sTNJobDescription, lDescription);
            }
            // The master location name is filled from CloudML.
            if (pNameSpace.IsDefined(sTNJobMasterLocation))
            {
                String lValue = getCloudML();
                if (lValue == null) lValue = "";
                pNameSpace.SetValue(sTNJobMasterLocation, lValue);
            }
            // Both the due date name and the due time name receive the whole due Date value.
            if (pNameSpace.IsDefined(sTNJobDueDate)) pNameSpace.SetValue(sTNJobDueDate, getDueDate());
            if (pNameSpace.IsDefined(sTNJobDueTime)) pNameSpace.SetValue(sTNJobDueTime, getDueDate());
            if (pNameSpace.IsDefined(sTNJobCategory))
            {
                String lCategory = getCategory();
                if (lCategory == null) lCategory = "";
                pNameSpace.SetValue(sTNJobCategory, lCategory);
            }
            if (pNameSpace.IsDefined(sTNJobCategory2))
            {
                String lCategory = getCategory2();
                if (lCategory == null) lCategory = "";
                pNameSpace.SetValue(sTNJobCategory2, lCategory);
            }
            if (pNameSpace.IsDefined(sTNJobCategory3))
            {
                String lCategory = getCategory3();
                if (lCategory == null) lCategory = "";
                pNameSpace.SetValue(sTNJobCategory3, lCategory);
            }
            if (pNameSpace.IsDefined(sTNJobCategory4))
            {
                String lCategory = getCategory4();
                if (lCategory == null) lCategory = "";
                pNameSpace.SetValue(sTNJobCategory4, lCategory);
            }
            if (pNameSpace.IsDefined(sTNJobCategory5))
            {
                String lCategory = getCategory5();
                if (lCategory == null) lCategory = "";
                pNameSpace.SetValue(sTNJobCategory5, lCategory);
            }
            if (pNameSpace.IsDefined(sTNJobCategory6))
            {
                String lCategory = getCategory6();
                if (lCategory == null) lCategory = "";
                pNameSpace.SetValue(sTNJobCategory6, lCategory);
            }
            if (pNameSpace.IsDefined(sTNJobCategory7))
            {
                String lCategory = getCategory7();
                if (lCategory == null) lCategory = "";
                pNameSpace.SetValue(sTNJobCategory7, lCategory);
            }
            if (pNameSpace.IsDefined(sTNJobScopeMode))
            {
                String lScopeMode = getScopeMode();
                if (lScopeMode == null) lScopeMode = "GRS320";
                pNameSpace.SetValue(sTNJobScopeMode, lScopeMode);
            }
            if (pNameSpace.IsDefined(sTNJobCustomer))
            {
                String lCustomer = getCustomer();
                if (lCustomer == null) lCustomer = "";
                pNameSpace.SetValue(sTNJobCustomer, lCustomer);
            }
            if (pNameSpace.IsDefined(sTNJobCustomerRef))
            {
                String lCustomerRef = getCustomerRef();
                if (lCustomerRef == null) lCustomerRef = "";
                pNameSpace.SetValue(sTNJobCustomerRef, lCustomerRef);
            }
            if (pNameSpace.IsDefined(sTNJobCSR))
            {
                String lCSR = getCSR();
                if (lCSR == null) lCSR = "";
                pNameSpace.SetValue(sTNJobCSR, lCSR);
            }
            if (pNameSpace.IsDefined(sTNJobCSREMail))
            {
                String lCSREMail = getCSREMail();
                if (lCSREMail == null) lCSREMail = "";
                pNameSpace.SetValue(sTNJobCSREMail, lCSREMail);
            }
            if (pNameSpace.IsDefined(sTNJobProjectId))
            {
                String lProjectId = getProjectId();
                if (lProjectId == null) lProjectId = "";
                pNameSpace.SetValue(sTNJobProjectId, lProjectId);
            }
        }
        catch(T_EException pExc)
        {
        }
    }

    /**
     * Defines each job name with T_TName.sTable as its third argument. The due date and due time
     * names get T_TName.sTime, the URL gets T_TName.sURL, and the rest get T_TName.sName. The URL
     * name is defined only when it is absent, so an existing definition is left untouched.
     */
    public static void DefineTemplate(T_TName pNameSpace)
    {
        pNameSpace.Define(sTNJobID, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobName, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobOrderId, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobSubOrderId, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobDescription, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobMasterLocation, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobDueDate, T_TName.sTime, T_TName.sTable);
        pNameSpace.Define(sTNJobDueTime, T_TName.sTime, T_TName.sTable);
        pNameSpace.Define(sTNJobCategory, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobCategory2, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobCategory3, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobCategory4, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobCategory5, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobCategory6, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobCategory7, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobScopeMode, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobCustomer, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobCustomerRef, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobCSR, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobCSREMail, T_TName.sName, T_TName.sTable);
        pNameSpace.Define(sTNJobProjectId, T_TName.sName, T_TName.sTable);
        if (!pNameSpace.IsDefined(sTNJobUrl))
        {
            pNameSpace.Define(sTNJobUrl, T_TName.sURL, T_TName.sTable);
        }
    }

}
