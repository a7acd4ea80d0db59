/*
 * Fills the smart-name templates held by the proxy with values from a task, a job, a ticket, a
 * file, its product and its container, and then resolves requested names on a background worker.
 * refresh() first clears the templates. It then takes values from the task, or from the job and
 * ticket, and then from the file or default file and the job that file sits in. Last, it reapplies
 * user overrides so they win over fetched data. Overrides live in mUserValues and resolved strings
 * in mValues, which ValueResolver fills and reports to an observer. Almost every lookup failure is
 * printed and skipped, so one missing source does not stop the others.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.session.ProductSmartNameHelper;
import com.ralletor.bg.core.server.templatenames.T_EIncompatibleTypeException;
import com.ralletor.bg.core.server.templatenames.T_ENoSuchKeyException;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobParamMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.dorviza.server.auth.clt.A_TUser;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

public class PL_TSNResolver {

    /**
     * Supplies all templates, the template for each scope and each smart-name definition; every
     * fill step writes through these templates.
     */
    private PL_TSNProxy mSNProxy;

    /**
     * Resolved strings by smart-name ID, written by ValueResolver on the executor thread and read
     * by getValue; emptied by clearValues.
     */
    private Map<String, String> mValues;
    
    /**
     * Context for refresh: a task ID takes precedence over the job and ticket IDs, and mFile takes
     * precedence over mDefaultFile.
     */
    private String mJobID;
    private String mTicketID;
    private String mTaskID;
    private BG_TURL mFile;
    private BG_TURL mDefaultFile;
    
    /**
     * User overrides by smart-name ID, kept as raw strings and written back into the templates at
     * the end of every refresh.
     */
    private Map<String, String> mUserValues;
    private NamedExecutor mNamedExecutor;

    public PL_TSNResolver(PL_TSNProxy aSNProxy) {
        // Hashtable gives synchronized access, since mValues is written from the worker thread and
        // read from callers.
        mValues = new Hashtable<String, String>();
        mUserValues = new Hashtable<String, String>();
        mNamedExecutor = new NamedExecutor("SN-Resolver");
        mSNProxy = aSNProxy;
    }

    public void setJobID(String aJobID) {
        mJobID = aJobID;
    }

    public void setTicketID(String aTicketID) {
        mTicketID = aTicketID;
    }

    public void setTaskID(String aTaskID) {
        mTaskID = aTaskID;
    }
    
    public void setFile(BG_TURL aFile) {
        mFile = aFile;
    }
    
    public void setDefaultFile(BG_TURL aFile) {
        mDefaultFile = aFile;
    }
    
    /**
     * IDs with no definition, or whose scope has no template, are silently ignored. A null value
     * undefines the key and defines it again from its definition tree, then drops the override and
     * any cached resolved value. A non-null value is converted by the definition's Type before
     * SetValue: "URL" becomes a BG_TURL and "Number" or "AutoNumber" becomes an Integer. For
     * example, "12" is stored as 12, while "1.5" throws T_EIncompatibleTypeException before either
     * map changes.
     */
    public void setUserValue(String aID, String aValue) throws T_EIncompatibleTypeException {
        PL_TSNName smartName = mSNProxy.getSmartName(aID);
        
        if (smartName != null) {
            T_TName template = mSNProxy.getTemplateForScope(smartName.getScope());
            
            if (template != null) {
                try {
                    if (aValue == null) {
                        template.UnDefine(aID);
                        template.Define(aID, new BG_TTree(smartName.getDefinition()));
                    } else {
                        Object value = aValue;

                        // Any other Type keeps the raw string as the value.
                        Object type = smartName.getDefinition().get("Type");
                        if ("URL".equals(type)) {
                            try {
                                value = new BG_TURL(aValue);
                            } catch (Exception e) {
                                throw new T_EIncompatibleTypeException("Not a valid url");
                            }
                        } else if ("Number".equals(type) || "AutoNumber".equals(type)) {
                            try {
                                value = Integer.parseInt(aValue);
                            } catch (Exception e) {
                                throw new T_EIncompatibleTypeException("Not a valid number");
                            }
                        }
                        
                        template.SetValue(aID, value);
                    }
                    
                    // This bookkeeping runs only after the template write succeeded; a
                    // T_ENoSuchKeyException skips it and leaves both maps unchanged.
                    if (aValue == null) {
                        mUserValues.remove(aID);
                        mValues.remove(aID);
                    } else {
                        mUserValues.put(aID, aValue);
                    }
                } catch (T_ENoSuchKeyException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public void clearUserValues() {
        // Copies the keys because setUserValue(key, null) removes entries from mUserValues, and
        // iterating the live Hashtable key set would fail.
        Set<String> keySet = new HashSet<String>(mUserValues.keySet());
        for (String key : keySet) {
            try {
                setUserValue(key, null);
            } catch (T_EIncompatibleTypeException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The order matters, because later sources overwrite earlier ones. With a task, the job comes
     * from its ticket. Without one, job values are taken from mJobID only when no explicit file is
     * set, and the ticket's workflow parameters follow. A file that lies inside a job then
     * supplies its own job, and user overrides are applied last.
     */
    public void refresh() {
        clearValues();
        
        String jobID = mJobID;
        if (mTaskID != null) {
            jobID = takeValuesFromTask(mTaskID);
        } else {
            if (mFile == null) {
                takeValuesFromJobID(mJobID);
            }
            takeValuesFromTicketID(mTicketID);
        }
        
        // An explicit file wins over the default file.
        BG_TURL file = mFile != null ? mFile : mDefaultFile;

        if (file != null) {
            String ticketJobID = null;
            
            try {
                // As read here, element 0 of the result is a Boolean saying whether the file is
                // inside a job, and element 2 holds that job's ID.
                Vector retVal = Finder.getJobServer().InsideJob(file, true);

                Boolean boolRetVal = (Boolean) retVal.elementAt(0);
                if (Boolean.TRUE.equals(boolRetVal)) {
                    ticketJobID = (String) retVal.elementAt(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // first take values from inside job
            if (ticketJobID != null) {
                // The file's job replaces any job ID from the task or mJobID, and its values
                // overwrite those filled earlier.
                jobID = ticketJobID;
                takeValuesFromJobID(jobID);
            }
            takeValuesFromFile(file, jobID);
            
            // only if no job ID was determined
            if (jobID == null) {
                // For example, with no task, a null mJobID and a file outside any job, joburl and
                // the container names come from the file's parent folder.
                try {
                    takeValuesFromJobURL(file.Parent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Iterates over a copy so setUserValue can write into mUserValues. Running last makes user
        // overrides win over every fetched value.
        for (Map.Entry<String,String> entry : new Hashtable<String, String>(mUserValues).entrySet()) {
            try {
                setUserValue(entry.getKey(), entry.getValue());
            } catch (T_EIncompatibleTypeException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Null until a ValueResolver has stored this ID, and again after clearValues.
     */
    public String getValue(String aID) {
        return mValues.get(aID);
    }
    
    public String getUserValue(String aID) {
        return mUserValues.get(aID);
    }

    /**
     * Resets all templates to an empty context. Passing a null task runs every filler with null
     * sources, so task, job, customer, file, product and container fields are blanked. jp and wfp
     * keys are cleared explicitly because the fillers set only the parameters present in the
     * current job or ticket, so stale parameters would otherwise survive.
     */
    public void clearValues() {
        // make sure the templates are reset
        for (T_TName template : mSNProxy.getTemplates()) {
            template.ClearCaches();
        }

        takeValuesFromTask(null);
        // reset job and workflow parameters
        for (T_TName template : mSNProxy.getTemplates()) {
            for (String key : template.GetAllKeys()) {
                try {
                    String category = template.GetCategory(key);
                    if ("jp".equals(category)
                            || "wfp".equals(category)) {
                        template.SetValue(key, null);
                    }
                } catch (T_ENoSuchKeyException e) {
                    e.printStackTrace();
                } catch (T_EIncompatibleTypeException e) {
                    e.printStackTrace();
                }
            }
        }

        mValues.clear();
    }

    public Future<Void> resolve(PL_TSNName[] aSmartNames, PL_ISNResolverObserver aObserver) {
        // SwingWorker is itself a runnable future, so it runs on the executor's thread. Resolved
        // values reach mValues and the observer asynchronously, and the returned future lets
        // callers wait or cancel.
        return (Future<Void>) mNamedExecutor.submit(new ValueResolver(aSmartNames, aObserver));
    }

    public PL_TSNProxy getSNProxy() {
        return mSNProxy;
    }
    
    /**
     * Loads the task's ticket and fills values from its job, its workflow parameters, its first
     * input file and its job folder URL, then sets the task-specific keys. Returns the ticket's
     * job ID, or null for a null task ID. A null task ID writes null everywhere, which is how
     * clearValues resets. An exception stops the remaining steps, and the job ID found so far is
     * still returned.
     */
    private String takeValuesFromTask(String aTaskID) {
        String jobID = null;

        try {
            AT_TTicket ticket = null;
            if (aTaskID != null) {
                ticket = Finder.getTaskMgrServer().GetTaskTicket(aTaskID);
            }
            
            jobID = (ticket == null) ? null : ticket.JID();
            takeValuesFromJobID(jobID);
            takeValuesFromTicket(ticket);
            
            Vector tickInputs = (ticket == null) ? null : ticket.Inputs();
            // Only the first ticket input is treated as the task's file; no inputs means a null
            // file.
            BG_TURL file = (BG_TURL) ((tickInputs != null && !tickInputs.isEmpty()) ? tickInputs.get(0) : null);
            takeValuesFromFile(file, jobID);
            
            takeValuesFromJobURL((ticket == null) ? null : ticket.JobFolderURL());
            
            String owner = null;
            // Caches the owner's e-mail address across templates, so the authentication server is
            // asked at most once per call, even when the lookup returned null.
            boolean ownerRetrieved = false;

            for (T_TName templ : mSNProxy.getTemplates()) {
                if (templ.IsDefined("shortid")) {
                    templ.SetValue("shortid", (ticket == null) ? null : ticket.ShortTaskID());
                }
                if (templ.IsDefined("id")) {
                    templ.SetValue("id", aTaskID);
                }
                if (templ.IsDefined("wfid")) {
                    templ.SetValue("wfid", (ticket == null) ? null : ticket.GetWFID());
                }
                if (templ.IsDefined("operator")) {
                    templ.SetValue("operator", (ticket == null) ? null : ticket.UserName().GetUserId());
                }
                if (templ.IsDefined("taskowner")) {
                    if (ticket != null) {
                        // look up the owner's e-mail address only once
                        if (!ownerRetrieved) {
                            owner = getEmailAddressOfUser(ticket.UserName());
                            ownerRetrieved = true;
                        }
                        templ.SetValue("taskowner", owner);
                    } else {
                        templ.SetValue("taskowner", null);
                    }
                }
                if (templ.IsDefined("jobfolder")) {
                    templ.SetValue("jobfolder", (ticket == null) ? null : ticket.JobFolder());
                }
                if (templ.IsDefined("jobfolderurl")) {
                    templ.SetValue("jobfolderurl", (ticket == null) ? null : ticket.JobFolderURL());
                }
                if (templ.IsDefined("ticketname")) {
                    String name = (ticket == null) ? null : ticket.ShortName();
                    if (name != null) {
                        name = T_TName.OmitChars(name, "*");
                    }
                    // A name equal to "Default" can only occur when the ticket is non-null, so
                    // TaskInfo() is safe here. In that case the WFLab entry replaces the name when
                    // present.
                    if ("Default".equals(name)) {
                        String wfLab = (String) ticket.TaskInfo().get("WFLab");
                        if (wfLab != null) {
                            name = wfLab;
                        }
                    }
                    templ.SetValue("ticketname", name);
                }
                if (templ.IsDefined("taskname")) {
                    templ.SetValue("taskname", (ticket == null) ? null : ticket.TaskName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jobID;
    }

    /**
     * A null ID uses empty job and customer wrappers, so job and customer fields are still
     * written, while job parameters are left as they are. A failed customer lookup is isolated, so
     * the job's own data, parameters and container values are still applied. The job's URL drives
     * the container lookup.
     */
    private void takeValuesFromJobID(String aJobID) {
        try {
            J_TJobWrapper job = null;
            J_TCustomerWrapper customer = null;
            J_TJobParamWrapper[] jobParams = null;
            
            if (aJobID != null) {
                J_TProxy jobServer = Finder.getJobServer();
                job = jobServer.GetJob(aJobID);
                String customerID = job.getCustomer();
                
                try {
                    customer = jobServer.GetCustomer(customerID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
    
                PL_TJobParamMonitor jobParamMonitor = PL_TJobParamMonitor.getInstance(BG_TResourceContainer.getInstance());
                jobParams = jobParamMonitor.getJobParameters(aJobID);
            }
            
            // An empty wrapper stands in when no job was loaded, so FillTemplate still runs for
            // every template.
            if (job == null) {
                job = new J_TJobWrapper();
            }

            takeValuesFromCustomerWrapper(customer);
            takeValuesFromJobParametersWrapper(jobParams);
            takeValuesFromJobURL(job.getUrl());

            // fill the job details for each template as well
            for (T_TName templ : mSNProxy.getTemplates()) {
                job.FillTemplate(templ);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other fillers, a null ticket ID returns at once without resetting anything.
     */
    private void takeValuesFromTicketID(String aTicketID) {
        if (aTicketID == null) {
            return;
        }

        AT_TTicket ticket = null;
        try {
            ticket = TGFS_TTicket.LoadTicket(aTicketID);
            takeValuesFromTicket(ticket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void takeValuesFromTicket(AT_TTicket aTicket) {
        if (aTicket == null) {
            return;
        }
        
        // The utility merges the ticket's workflow parameters into one name-to-value map.
        Map<String, String> totalParams = PL_TSNTicketUtilities.getWorkflowParameters(aTicket);

        takeValuesFromWorkflowParameters(totalParams);
    }
    
    /**
     * Each parameter becomes the key "wfp." plus its encoded name and is set only in templates
     * that define it. The first exception stops all remaining parameters.
     */
    private void takeValuesFromWorkflowParameters(Map<String, String> aParams) {
        try {
            for (Map.Entry<String, String> param : aParams.entrySet()) {
                String name = "wfp." + T_TName.Encode(param.getKey());
                String value = param.getValue();
                
                for (T_TName templ : mSNProxy.getTemplates()) {
                    if (templ.IsDefined(name)) {
                        templ.SetValue(name, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void takeValuesFromCustomerWrapper(J_TCustomerWrapper aCustomer) {
        if (aCustomer == null) {
            aCustomer = new J_TCustomerWrapper();
        }

        // fill templates with customer data
        for (T_TName templ : mSNProxy.getTemplates()) {
            aCustomer.FillTemplate(templ);
        }
    }

    /**
     * Parameters of type "S" are skipped, and the others become "jp." keys. The try sits around
     * each parameter, so one failure does not stop the rest.
     */
    private void takeValuesFromJobParametersWrapper(J_TJobParamWrapper[] aJobParameters) {
        if (aJobParameters == null) {
            return;
        }

        // fill templates with job parameters
        for (T_TName templ : mSNProxy.getTemplates()) {
            // be robust here, skip missing templates
            if (templ == null) {
                continue;
            }
            for (int i = 0; i < aJobParameters.length; i++) {
                if (!"S".equals(aJobParameters[i].getType())) {
                    try {
                        String name = "jp." + T_TName.Encode(aJobParameters[i].getName());
                        if (templ.IsDefined(name)) {
                            templ.SetValue(name, aJobParameters[i].getValue());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Queries the file server for the file's smart ID and type, then fills product, product
     * parameter and part parameter values, and finally the file keys. When the query succeeds, a
     * missing type becomes "UNKNOWN" and a smart ID that is not a String becomes "0000000000".
     * Both stay null when the file is null or the query fails.
     */
    private void takeValuesFromFile(BG_TURL aFile, String aProductJobID) {
        Object type = null;
        String smartID = null;
        
        if (aFile != null) {
            Hashtable fileInfo = null;
            
            FS_TProxy fileServer = Finder.getFileServer();
            try {
                Hashtable queryFields = new Hashtable(2);

                queryFields.put("SmartID", BG_TAnyNull.sInstance);
                queryFields.put("SmartIDStr", new BG_TUInt32(36L));    // max length for a guid 36 chars
                queryFields.put("Type", BG_TAnyNull.sInstance);

                fileInfo = fileServer.Query(aFile, queryFields);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (fileInfo != null) {
                type = fileInfo.get("Type");
                if (type == null) {
                    type = "UNKNOWN";
                }
            }

            if (fileInfo != null) {
                smartID = "0000000000";
                Object id = fileInfo.get("SmartIDStr");
                if (id instanceof String) {
                    smartID = (String) id;
                }
            }
        }
        
        try {
            if (aFile != null) {
                ProductManager bean = Finder.getProductProxy().createProductManager();
                ProductPart part = bean.getProductPartFromURL(aFile);
                takeValuesFromProductPart(part, aProductJobID);
                if (part != null) {
                    // Product and part parameters are loaded only when the file maps to a product
                    // part.
                    takeValuesFromProductParameters(bean.loadProductParameters(part.getProduct().getId()));
                    takeValuesFromProductPartParameters(bean.loadPartParameters(part.getPart().getId()));
                }
            } else {
                // Without a file the helper still runs with a null part, so product fields are
                // refreshed as well.
                takeValuesFromProductPart(null, aProductJobID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // fill in file information
            for (T_TName templ : mSNProxy.getTemplates()) {
                if (templ.IsDefined("filespec")) {
                    templ.SetValue("filespec", aFile);
                }
                if (templ.IsDefined("fileurl")) {
                    templ.SetValue("fileurl", (aFile == null) ? null : aFile.Parent());
                }
                if (templ.IsDefined("filelocation")) {
                    templ.SetValue("filelocation", (aFile == null) ? null : aFile.Parent());
                }
                if (templ.IsDefined("file")) {
                    templ.SetValue("file", (aFile == null) ? null : aFile.FilePart());
                }
                if (templ.IsDefined("filetype")) {
                    templ.SetValue("filetype", type);
                }
                if (templ.IsDefined("smartid")) {
                    templ.SetValue("smartid", smartID);
                }
                if (templ.IsDefined("file1stfolder")) {
                    // For the path "vol/jobs/x.pdf", index1 is 3 and index2 is 8, giving "jobs". A
                    // path starting with '/' has index1 0 and gives "". A null file throws inside
                    // the try, which also gives "".
                    String firstFolder = "";
                    try {
                        String path = aFile.GetPath();
                        int index1 = path.indexOf('/');
                        if (index1 > 0) {
                            int index2 = path.indexOf('/', index1 + 1);
                            if (index2 > 0) {
                                firstFolder = path.substring(index1 + 1, index2);
                            }
                        }
                    } catch (Exception e) {
                        // ignore, fallback to empty string
                    }
                    
                    templ.SetValue("file1stfolder", firstFolder);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Each template is filled on its own, so a key error in one template does not skip the others.
     */
    private void takeValuesFromProductPart(ProductPart aProductPart, String aProductJob) {
        for (T_TName templ : mSNProxy.getTemplates()) {
            try {
                ProductSmartNameHelper.fillTemplate(templ, aProductPart, aProductJob);
            } catch (T_ENoSuchKeyException e) {
                e.printStackTrace();
            } catch (T_EIncompatibleTypeException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Product parameters use the prefix "pp."; the first exception stops the rest.
     */
    private void takeValuesFromProductParameters(Collection<ProductParameter> aProductParameters) {
        try {
            for (ProductParameter param : aProductParameters) {
                String name = "pp." + T_TName.Encode(param.getName());
                String value = param.getValue();
                
                for (T_TName templ : mSNProxy.getTemplates()) {
                    if (templ.IsDefined(name)) {
                        templ.SetValue(name, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Part parameters use the prefix "ppp."; the first exception stops the rest.
     */
    private void takeValuesFromProductPartParameters(Collection<PartParameter> aPartParameters) {
        try {
            for (PartParameter param : aPartParameters) {
                String name = "ppp." + T_TName.Encode(param.getName());
                String value = param.getValue();
                
                for (T_TName templ : mSNProxy.getTemplates()) {
                    if (templ.IsDefined(name)) {
                        templ.SetValue(name, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets joburl, then the parent container's name and URL in each template that defines either
     * key. Since aJobURL is the same for the whole call, FindParentContainer runs at most once per
     * call.
     */
    private void takeValuesFromJobURL(BG_TURL aJobURL) {
        // caches the parent container lookup per job URL
        Map<BG_TURL, Hashtable> containers = new HashMap<BG_TURL, Hashtable>();
        for (T_TName templ : mSNProxy.getTemplates()) {
            try {
                if (templ.IsDefined("joburl")) {
                    templ.SetValue("joburl", aJobURL);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (templ.IsDefined("containername")
            || templ.IsDefined("containerurl")) {
                String containerName = null;
                BG_TURL containerURL = null;
                
                if (aJobURL != null) {
                    try {
                        Hashtable retVal = containers.get(aJobURL);
                        // The containsKey check caches a null result too, so a URL with no
                        // container is not queried again for later templates.
                        if (retVal == null && !containers.containsKey(aJobURL)) {
                            retVal = Finder.getContainerServer().FindParentContainer(aJobURL);
                            containers.put(aJobURL, retVal);
                        }

                        if (retVal != null) {
                            containerName = (String) retVal.get("Name");
                            containerURL = (BG_TURL) retVal.get("URL");
                        }
                        // A successful lookup with no name gives "". If the lookup throws, or
                        // aJobURL is null, both values stay null.
                        containerName = (containerName != null) ? containerName : "";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    if (templ.IsDefined("containername")) {
                        templ.SetValue("containername", containerName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (templ.IsDefined("containerurl")) {
                        templ.SetValue("containerurl", containerURL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks the user up on the authentication server by the user info's toString2 form. Returns
     * null when the user is unknown or the lookup fails.
     */
    private static String getEmailAddressOfUser(BG_TUserInfo aUserInfo) {
        String email = null;
        try {
            A_TUser user = UserInfo.getAuthenticateServer().getUser(aUserInfo.toString2());
            if (user != null) {
                email = user.getEMail();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return email;
    }

    /**
     * doInBackground runs on the executor thread. process and done run on the Swing event thread,
     * which is where the observer is called.
     */
    private class ValueResolver extends SwingWorker<Void, ResolvedSmartName> {

        private PL_TSNName[] mSmartNames;
        private PL_ISNResolverObserver mObserver;

        public ValueResolver(PL_TSNName[] aSmartNames, PL_ISNResolverObserver aObserver) {
            mSmartNames = aSmartNames;
            mObserver = aObserver;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // The start marker is published only when an observer is present.
            if (mObserver != null) {
                // a null chunk signals the start of resolving
                publish(new ResolvedSmartName[]{null});
            }

            for (PL_TSNName snName : mSmartNames) {
                // Checked between names, so an interrupt takes effect only after the current name
                // finishes. Thread.interrupted also clears the flag.
                if (Thread.interrupted()) {
                    return null;
                }

                String id = snName.getID();
                String scope = snName.getScope();
                // If no template exists for the scope, the Resolve call throws inside the try, and
                // the name is printed and skipped.
                T_TName templ = mSNProxy.getTemplateForScope(scope);

                try {
                    // IDs with this prefix are not resolved, stored or published.
                    if (id.startsWith("ewf.ourl.")) {
                        System.err.println("Skipping smartname: " + id);
                        continue;
                    }
                    System.out.println("Resolving smartname: " + id);

                    // Resolves the ID by wrapping it as an empty tag; for example, "jp.color"
                    // becomes "<jp.color/>".
                    String value = templ.Resolve("<" + id + "/>");
                    // Stored before publishing, so an observer that calls getValue on notification
                    // already sees the value.
                    mValues.put(id, value);

                    if (mObserver != null) {
                        publish(new ResolvedSmartName(id, value));
                    }
                } catch (Exception e) {
                    System.err.println("Problem resolving smartname: " + id);
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void process(List<ResolvedSmartName> aChunks) {
            if (mObserver != null) {
                for (ResolvedSmartName r : aChunks) {
                    if (r == null) {
                        mObserver.resolvingStarted();
                    } else {
                        mObserver.smartNameResolved(r.getId(), r.getValue());
                    }
                }
            }
        }

        @Override
        protected void done() {
            if (mObserver != null) {
                mObserver.resolvingDone();
            }
        }
    }

    /**
     * Immutable pair that carries an ID and its resolved value from the worker thread to process.
     */
    private static class ResolvedSmartName {

        private String mId;
        private String mValue;

        public ResolvedSmartName(String aID, String aValue) {
            mId = aID;
            mValue = aValue;
        }

        public String getId() {
            return mId;
        }

        public String getValue() {
            return mValue;
        }
    }
}
