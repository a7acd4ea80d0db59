/*
 * Creates, updates, looks up and removes jobs on a job server through a J_TProxy opened for one
 * host. CreateJob is the main path: it reads the job folder from the "dir" property, fills a
 * J_TJobWrapper from the property table with FillJW and registers new category values. It then
 * either overwrites an existing job found by IsCreateJobUpdateJob or creates a new one, applying a
 * template job when one is named. The property table also carries results back: CreateJob writes
 * "JobMgmtAc", "TEMPLAPPLIEDJID" and "TEMPLAPPLIEDERROR" into it and removes "UPD_APPLYTEMPL".
 * Free cancels the proxy connections, after which the instance holds no proxy.
 */
package belronix;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TCatWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public final class JobFolderAdmin {
    /**
     * Keys of the property table read by CreateJob and FillJW; values are Strings except "dir" (a
     * String or BG_TURL) and "due" (a Date).
     */
    private static final String sDirKey = "dir";
    private static final String sNamKey = "name";
    private static final String sDesKey = "description";
    private static final String sOrdKey = "orderid";
    private static final String sSubKey = "suborderid";
    private static final String sDueKey = "due";
    private static final String sCatKey = "category";
    private static final String sCat2Key = "category2";
    private static final String sCat3Key = "category3";
    private static final String sCat4Key = "category4";
    private static final String sCat5Key = "category5";
    private static final String sCat6Key = "category6";
    private static final String sCat7Key = "category7";
    private static final String sCusKey = "customer";
    private static final String sCusJRefKey = "customerref";
    private static final String sActorKey = "actor";
    private static final String sCSRKey = "csr";
    private static final String sCSREMailKey = "csremail";
    private static final String sCreatedFromKey = "createdfrom";
    private static final String sProjectIdKey = "projectid";
    private static final String sScopeModeKey = "scopemode";

    private String iHost;

    /**
     * Job server proxy used by every job operation; set by InstallProxies and cleared by Free.
     */
    private J_TProxy iJobProxy;
    private MS_TProxy iMSProxy;

    // util
    private static final boolean[] sCopyAll = new boolean[9];
    static {
        // Sets all nine flags to true once at class load; CreateJF passes this shared array as
        // pCopy, so any change to it would affect every later CreateJF call.
        for (int i = 0; i < sCopyAll.length; i++)
            sCopyAll[i] = true; // copy all on createJob
    }

    public JobFolderAdmin(String pHost) throws Exception {
        iHost = pHost;
        InstallProxies();
    }

    public void Free() {
        // Each connection is cancelled and its field nulled, so a second Free does nothing.
        if (iMSProxy != null) {
            iMSProxy.CancelConnection();
            iMSProxy = null;
        }
        if (iJobProxy != null) {
            iJobProxy.CancelConnection();
            iJobProxy = null;
        }
    }

    private void InstallProxies() throws Exception {
        iJobProxy = new J_TProxy(iHost);
    }

    //*************************************************************************
    // *********************** Job create method **********************************
    //*************************************************************************

    /* Create a job */
    // or update an existing one when the UPD_* flags in pProps select one
    // optionally apply a template job given by pFrom
    // pFrom may be
    // <null>, no template
    // <String> job ID
    // <String> Job Name
    //

    public String CreateJob(Hashtable pProps, String pFrom, boolean[] pCopy) throws Exception {
        // A null table, or one without "dir", returns null without contacting the server.
        String tCreatedJobID = null; // assumed return value
        if (pProps == null)
            return tCreatedJobID;

        Object jd = pProps.get(sDirKey);
        if (jd == null)
            return null; // no job folder URL

        BG_TURL tFolder = null;
        // A BG_TURL is used as is and a String is converted from UNC form; any other type throws
        // ClassCastException.
        if (jd instanceof BG_TURL)
            tFolder = (BG_TURL) jd;
        else
            tFolder = TicketLauncher.UNC2BG_TURL((String) jd);

        // construct a job
        J_TJobWrapper tCreateJob = new J_TJobWrapper();
        // The URL is set before FillJW so that FillJW can take a default name from the folder's
        // file part.
        tCreateJob.setUrl(tFolder);

        //get and verify properties
        FillJW(tCreateJob, pProps); // make a job

        // verify categories
        VerifyCategory("CAT1", tCreateJob.getCategory());
        // With the CAT1 call above, each of the seven category values that is non-empty is looked
        // up on the server and added under its CATn type if missing; errors there are ignored.
        VerifyCategory("CAT2", tCreateJob.getCategory2());
        VerifyCategory("CAT3", tCreateJob.getCategory3());
        VerifyCategory("CAT4", tCreateJob.getCategory4());
        VerifyCategory("CAT5", tCreateJob.getCategory5());
        VerifyCategory("CAT6", tCreateJob.getCategory6());
        VerifyCategory("CAT7", tCreateJob.getCategory7());

        //check uniqueness and update
        J_TJobWrapper tOtherJob = IsCreateJobUpdateJob(pProps, tCreateJob);
        // Written before any server call, so it reports the chosen action even if the update or
        // create then throws.
        pProps.put("JobMgmtAc", tOtherJob != null ? "Update" : "Create");

        // see whether to apply template
        boolean isUpdateAndApplyTempl = false;
        // Removing the flag consumes it; only a Boolean value counts, and a missing flag or any
        // other type means false.
        Object isufo = pProps.remove("UPD_APPLYTEMPL");
        if (isufo instanceof Boolean)
            isUpdateAndApplyTempl = ((Boolean) isufo).booleanValue();

        // reset error and job applied
        pProps.remove("TEMPLAPPLIEDERROR");
        pProps.remove("TEMPLAPPLIEDJID");
        if (tOtherJob != null) {
            // OverWrite copies the new wrapper's values into the found job, which keeps its own
            // JID; UpdateJob stores it and that JID is returned.
            tOtherJob.OverWrite(tCreateJob); // correct for changed attribs
            iJobProxy.UpdateJob(tOtherJob); // update to db
            tCreatedJobID = tOtherJob.getJID();
            // if update and apply template
            if (isUpdateAndApplyTempl && pFrom != null) {
                // get template jobdef
                Object tTempl = GetJobByIDOrName(pFrom);
                String tFromID = null;
                // GetJobByIDOrName returns the String itself when the lookup throws, so only a
                // J_TJobWrapper yields an ID; anything else sets TEMPLAPPLIEDERROR and no template
                // is applied.
                if (tTempl != null)
                    if (tTempl instanceof J_TJobWrapper)
                        tFromID = ((J_TJobWrapper) tTempl).getJID();
                if (tFromID != null) // we did have a template
                {
                    // remember in tracking
                    pProps.put("TEMPLAPPLIEDJID", tFromID);
                    // apply template with possible params
                    iJobProxy.ApplyTemplJob(tCreatedJobID, EncodeTemplJobId(tFromID, pProps), pCopy);
                } else {
                    // remember error in template application
                    pProps.put("TEMPLAPPLIEDERROR", Boolean.TRUE);
                }
            }
        } else
        // original create job
        {
            // For example, pFrom "T1" matching a job with JID "42" records "42", copies that job's
            // scope mode and creates with template "42"; if the lookup throws, tTempl is "T1", the
            // error flag is set and the job is created without a template.
            Object tTempl = GetJobByIDOrName(pFrom);
            String tFromID = null;
            if (tTempl != null)
                if (tTempl instanceof J_TJobWrapper)
                    tFromID = ((J_TJobWrapper) tTempl).getJID();
            // In the else branch a non-null tTempl means an ID was found, so it is a J_TJobWrapper
            // and the cast holds; its scope mode overrides any "scopemode" property.
            if (pFrom != null && tFromID == null) {
                // remember error in template application
                pProps.put("TEMPLAPPLIEDERROR", Boolean.TRUE);
            } else if (tTempl != null)
            // set our scopemode to template scopemode also
            {
                tCreateJob.setScopeMode(((J_TJobWrapper) tTempl).getScopeMode());
            }
            if (tFromID != null)
                pProps.put("TEMPLAPPLIEDJID", tFromID);

            // A null tFromID stays null through EncodeTemplJobId, so the job is created without a
            // template.
            tCreatedJobID = iJobProxy.CreateJob(tCreateJob, true, EncodeTemplJobId(tFromID, pProps), pCopy);
        }

        return tCreatedJobID;
    }

    private static String EncodeTemplJobId(String pJID, Hashtable pProps) {
        // For example, pJID "42" with LAUNCH_WF_OF_TEMPL set to Boolean.FALSE gives "42@#@lwf=0;";
        // a missing key, TRUE or the string "false" leaves the ID unchanged, and a null ID stays
        // null.
        String tRet = pJID;
        // support LAUNCH_WF_OF_TEMPL for FIF
        if (pJID != null && pProps != null && Boolean.FALSE.equals(pProps.get("LAUNCH_WF_OF_TEMPL")))
            tRet += "@#@lwf=0;";
        return tRet;
    }

    /**
     * Only non-null properties are copied, so values already on the wrapper survive for absent
     * keys; creation date, name and due date are filled only when the wrapper has none. Each value
     * is cast to String (due to Date), so a value of another type throws ClassCastException.
     */
    public void FillJW(J_TJobWrapper pJobW, Hashtable pProps) {
        if (pJobW == null)
            return;
        if (pProps == null)
            return;

        if (pJobW.getCreationDate() == null) {
            pJobW.setCreationDate(new Date());
        }

        if (pJobW.getName() == null) {
            // The "name" property wins; without it the name is the file part of the folder URL,
            // and with neither the name stays null.
            String tName = (String) pProps.get(sNamKey);
            if (tName == null) {
                BG_TURL tFolder = pJobW.getUrl();
                if (tFolder != null)
                    tName = tFolder.FilePart();
            }
            if (tName != null)
                pJobW.setName(tName);
        }

        String tStr = null;

        tStr = (String) pProps.get(sOrdKey);
        if (tStr != null)
            pJobW.setOrderId(tStr);
        tStr = (String) pProps.get(sSubKey);
        if (tStr != null)
            pJobW.setSubOrderId(tStr);
        tStr = (String) pProps.get(sDesKey);
        if (tStr != null)
            pJobW.setDescription(tStr);

        tStr = (String) pProps.get(sCatKey);
        if (tStr != null)
            pJobW.setCategory(tStr);
        tStr = (String) pProps.get(sCat2Key);
        if (tStr != null)
            pJobW.setCategory2(tStr);
        tStr = (String) pProps.get(sCat3Key);
        if (tStr != null)
            pJobW.setCategory3(tStr);
        tStr = (String) pProps.get(sCat4Key);
        if (tStr != null)
            pJobW.setCategory4(tStr);
        tStr = (String) pProps.get(sCat5Key);
        if (tStr != null)
            pJobW.setCategory5(tStr);
        tStr = (String) pProps.get(sCat6Key);
        if (tStr != null)
            pJobW.setCategory6(tStr);
        tStr = (String) pProps.get(sCat7Key);
        if (tStr != null)
            pJobW.setCategory7(tStr);

        tStr = (String) pProps.get(sCusKey);
        if (tStr != null)
            pJobW.setCustomer(tStr);
        tStr = (String) pProps.get(sCusJRefKey);
        if (tStr != null)
            pJobW.setCustomerRef(tStr);
        tStr = (String) pProps.get(sActorKey);
        if (tStr != null)
            pJobW.setActor(tStr);
        tStr = (String) pProps.get(sCSRKey);
        if (tStr != null)
            pJobW.setCSR(tStr);
        tStr = (String) pProps.get(sCSREMailKey);
        if (tStr != null)
            pJobW.setCSREMail(tStr);
        tStr = (String) pProps.get(sCreatedFromKey);
        if (tStr != null)
            pJobW.setCreatedFrom(tStr);
        tStr = (String) pProps.get(sProjectIdKey);
        if (tStr != null)
            pJobW.setProjectId(tStr);
        tStr = (String) pProps.get(sScopeModeKey);
        if (tStr != null)
            pJobW.setScopeMode(tStr);

        // The creation date is set at the top of this method, so the calendar always has a start
        // time; for example a job created at 10:00 on one day is due at 10:00 two calendar days
        // later.
        if (pJobW.getDueDate() == null) {
            Date dd = (Date) pProps.get(sDueKey);
            if (dd == null) {
                // default due date: two days after creation
                Calendar cal = Calendar.getInstance();
                cal.setTime(pJobW.getCreationDate());
                cal.add(Calendar.DATE, 2);
                dd = cal.getTime();
            }
            pJobW.setDueDate(dd);
        }
    }

    private void VerifyCategory(String pType, String pCategory) {
        // Null or empty categories are skipped; the category is added only when the lookup returns
        // null, and any Throwable from the lookup or the add is dropped, so category trouble never
        // stops job creation.
        if (pCategory == null || pCategory.length() <= 0)
            return;
        J_TCatWrapper tCat = new J_TCatWrapper();
        tCat.setType(pType);
        tCat.setCatId(pCategory);
        try {
            J_TCatWrapper tCatExists = iJobProxy.GetCategory(pType, pCategory);
            boolean tC = (tCatExists == null);
            if (tC)
                iJobProxy.AddCategory(tCat);
        } catch (Throwable e) {
        }
    }

    //*************************************************************************
    // *********************** Job delete method *********************************
    //*************************************************************************
    /* Delete a job */
    public void DemoteJob(String pPathOrID) throws Exception {
        // A false reply from the proxy becomes an exception with a fixed message.
        if (!iJobProxy.DemoteJob(pPathOrID))
            throw new Exception("Demoting(1) job failed.");
    }

    //*************************************************************************
    // *********************** Job query and helper methods ***********************
    //*************************************************************************

    // Returns null or a job ID.
    public String IsFolderOfJob(String pFolderUNC) throws Exception {
        // Returns the job ID for the folder, or null when the folder belongs to no job.
        BG_TURL tFolder = TicketLauncher.UNC2BG_TURL(pFolderUNC);
        return iJobProxy.IsFolderOfJob(tFolder);
    }

    //*************************************************************************
    // *********************** wrappers *****************************************
    //*************************************************************************
    // relies on CreateJob(Hashtable pProps,String pFrom,boolean[] pCopy) for all other functionality
    public String CreateJF(String pFolderUNC, String pFromPathOrID) throws Exception {
        // Only "dir" is set, so no UPD_* flag is present and CreateJob always takes the create
        // path, naming the job after the folder and copying with all flags true.
        Hashtable tJW1Props = new Hashtable(2);

        tJW1Props.put(sDirKey, pFolderUNC);

        return CreateJob(tJW1Props, pFromPathOrID, sCopyAll);
    }

    public void DemoteJF(String pFolderUNC) throws Exception {
        boolean[] noExit = { false, false };
        // Passes the folder path and two false flags to DeleteJob and throws when it returns
        // false.
        if (!iJobProxy.DeleteJob(pFolderUNC, noExit))
            throw new Exception("Demoting(2) job failed.");
    }

    public boolean IsJF(String pPath) throws Exception {
        // True exactly when the folder maps to a job ID.
        return (IsFolderOfJob(pPath) != null);
    }

    // ********************************************************
    // look up an existing job to update, tried in order:
    // UPD_ORDSUB (order/suborder id), UPD_CUSCUSREF (customer/customer ref), UPD_DIRECTORY (job folder)
    private J_TJobWrapper IsCreateJobUpdateJob(Hashtable pProps, J_TJobWrapper pJobW) {
        // Each later lookup runs only when the earlier ones found nothing, and each needs its flag
        // to be Boolean true; a non-Boolean flag value throws ClassCastException. For example,
        // UPD_ORDSUB true with no order ID finds nothing, so UPD_CUSCUSREF is tried next.
        J_TJobWrapper tFound = null;

        Boolean tRef = (Boolean) pProps.get("UPD_ORDSUB");
        if (tRef != null && tRef.booleanValue()) {
            // try to find job by order ID/subID - sort of the externally imposed internal key
            tFound = GetJobByOrdSubIds(pJobW);
        }

        if (tFound == null) // not found by ord sub
        // try to find job by customer/customer ref
        {
            Boolean tRef2 = (Boolean) pProps.get("UPD_CUSCUSREF");
            if (tRef2 != null && tRef2.booleanValue())
                tFound = GetJobByCusCusRef(pJobW);
        }

        if (tFound == null) {
            Boolean tRef3 = (Boolean) pProps.get("UPD_DIRECTORY");
            if (tRef3 != null && tRef3.booleanValue())
                tFound = GetJobByURL(pJobW);
        }

        return tFound;
    }

    private J_TJobWrapper GetJobByOrdSubIds(J_TJobWrapper pJobW) {
        J_TJobWrapper tFound = null;
        // Needs a non-empty order ID; the sub order ID may be null and is passed as is. A failed
        // lookup is printed and counts as not found, which leads to a new job being created.
        if (pJobW.getOrderId() != null && pJobW.getOrderId().length() > 0) {
            try

            {
                tFound = iJobProxy.GetJobByOrder(pJobW.getOrderId(), pJobW.getSubOrderId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tFound;
    }

    private J_TJobWrapper GetJobByCusCusRef(J_TJobWrapper pJobW) {
        J_TJobWrapper tFound = null;
        // Both customer and customer reference must be non-empty before the server is asked.
        if (pJobW.getCustomer() != null && pJobW.getCustomer().length() > 0 && pJobW.getCustomerRef() != null
                && pJobW.getCustomerRef().length() > 0) {
            try {
                tFound = iJobProxy.GetJobByCustomer(pJobW.getCustomer(), pJobW.getCustomerRef());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tFound;
    }

    private J_TJobWrapper GetJobByURL(J_TJobWrapper pJobW) {
        J_TJobWrapper tFound = null;
        if (pJobW.getUrl() != null) {
            try {
                // Two steps: the folder is mapped to a job ID, then the full job is fetched by
                // that ID.
                String tFolderUriOrNull = iJobProxy.IsFolderOfJob(pJobW.getUrl());
                if (tFolderUriOrNull != null) {
                    tFound = iJobProxy.GetJob(tFolderUriOrNull);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tFound;
    }

    private Object GetJobByIDOrName(String pPathIDorName) {
        // Returns null for a null or empty argument or an unknown job, the wrapper when found, and
        // the argument String itself when the lookup throws; callers tell these apart with
        // instanceof.
        Object tRet = null;
        if (pPathIDorName != null && pPathIDorName.length() > 0) {
            try {
                J_TJobWrapper jw = iJobProxy.GetJobByIDOrName(pPathIDorName);
                if (jw != null)
                    tRet = jw;
            } catch (Exception e) {
                tRet = pPathIDorName;
            }
        }
        return tRet;
    }

    private static abstract class AA extends DB_TResourcePool {
        AA() {
            super(-1L, -1, 10);
        }
    }

    public static void main(String[] Arg) {
        try {
            // Arg[0] is the host, Arg[1] the job folder and Arg[2] the template ID or name; these
            // five flags become pCopy. No UPD_* flag is set, so a new job is always created, and
            // too few arguments throw an exception that is printed below.
            boolean[] tExits = { true, true, false, true, true };

            Hashtable tJW1Props = new Hashtable(10);

            tJW1Props.put(sDirKey, Arg[1]); // required
            tJW1Props.put(sNamKey, "LAPI_job1"); // default will be derived from UNC path
            tJW1Props.put(sDesKey, "made via JobFolderAdmin.Creatjob call"); // optional
            tJW1Props.put(sOrdKey, "2003_000134");
            tJW1Props.put(sSubKey, "001");

            String tOriginalID = new JobFolderAdmin(Arg[0]).CreateJob(tJW1Props, Arg[2], tExits);

            System.out.println("Created job: " + tOriginalID);
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

}
