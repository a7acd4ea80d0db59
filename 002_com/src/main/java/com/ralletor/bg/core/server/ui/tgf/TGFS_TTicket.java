package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members; the private constructor and the abstract modifier keep it from being
 * instantiated.
 */
public abstract class TGFS_TTicket {

    /**
     * Short name of the protected default ticket; IsDefaultTicketName compares against it exactly.
     */
    public static final String    sDefaultTicketName = "Default";
    /**
     * Job-folder prefix; every name this class builds for a job folder, in MakeFullTicketName,
     * SetTicketName and CopyTicket, uses this one.
     */
    public static final String    sJFTicketPrefix = "jft://";
    /**
     * Second job-folder prefix: parsing, loading, saving and deleting accept it, but RenameTicket
     * and CopyTicket throw for it and ExistsTicket reports false.
     */
    public static final String    sJFTTicketPrefix = "jftt://";
    /**
     * Names with this prefix are keys of sCache and are never sent to a server.
     */
    static final String           sINTTicketPrefix = "int://";
    static final char[]           sTicketNameChars = { '/', ':', ';' };
    /**
     * Returned by getCloudStatus when neither side has a ticket or when the dates cannot be
     * compared.
     */
    public static final String    sCloudStatusUnmatched="";
    public static final String    sCloudStatusSynced="Synced";
    public static final String    sCloudStatusUpdated="Updated";
    public static final String    sCloudStatusOutdated="Outdated";
    public static final String    sCloudStatusNeedsResolving="NeedsResolving";
    public static final String    sCloudStatusRemoved="Removed";

    private static Hashtable<String,AT_TTicket> sCache = null;
    /**
     * Keyed by each converter's getTaskName(); LoadTicket looks up the loaded ticket's TaskName()
     * here. A later converter reporting the same task name replaces the earlier one.
     */
    private static Hashtable<String,TGFS_ITicketConverter> sConverters = new Hashtable<String,TGFS_ITicketConverter>(10);
    
    static {
        // Create Converters
        final String[] converterClasses = new String[] {
                "com.ralletor.bg.core.server.elm.job.task.panel.JC_TTicketConverter",
                "com.dorviza.server.archive.panel.AR_TRestoreTicketConverter"
        };
        // Each class is loaded and created through its no-argument constructor. Any Throwable,
        // such as a class that cannot be found, is swallowed, so that task simply gets no
        // converter and class initialization still succeeds.
        for (String className : converterClasses) {
            try {
                Class<?> clz = TGFS_TClassLoader.LoadClass(className);
                TGFS_ITicketConverter converter = (TGFS_ITicketConverter) clz.newInstance();
                sConverters.put(converter.getTaskName(), converter);
            } catch (Throwable e) {
            }
        }
    }

    // ----------------------------------------------------------
    private TGFS_TTicket() {
    }

    // -----------------------------
    public static String translateTaskName(String taskName) {
        
        // Builds the localization key by prefixing "tasks.", so task "T" is looked up as
        // "tasks.T".
        return Loc.translate("tasks." + taskName);
    }
    
    // ----------------------------------------------------------
    public static String ShortTicketName(String ticketName) {
        // For a name ending in '/', the search starts before that trailing slash, so "/T/folder/"
        // yields "folder/" with the slash kept. Otherwise LastSlash skips a '/' that belongs to a
        // "<.../>" tag, so "/T/name<a/>" yields "name<a/>". A name with no slash is returned
        // whole.
        int pos;
        if (ticketName.endsWith("/")) {
            pos = ticketName.lastIndexOf('/', ticketName.length()-2);
        } else {
            pos = LastSlash(ticketName);
        }

        String shortName = ticketName;
        if ( pos != -1 ) {
            shortName = ticketName.substring(pos+1);
        }

        return shortName;
    }

    // ----------------------------------------------------------
    public static String TaskNameFromTicketName(String ticketName) {
        int pos = 0;
        if (ticketName.startsWith("/")) {
            ++pos;
        } else if (ticketName.startsWith(sJFTicketPrefix)) {
            // skip the Job Folder
            pos = 1 + NextSlash(ticketName, sJFTicketPrefix.length());
        } else if (ticketName.startsWith(sJFTTicketPrefix)) {
            // skip the Job Folder
            pos = 1 + NextSlash(ticketName, sJFTTicketPrefix.length());
        } else if (ticketName.startsWith(sINTTicketPrefix)) {
            // skip the Job Folder
            pos = 1 + NextSlash(ticketName, sINTTicketPrefix.length());
        }
        // A slash must follow the task name: if NextSlash returns -1, substring throws
        // StringIndexOutOfBoundsException. NextSlash also steps over a "/>" inside a "<...>" tag,
        // so "/T<a/>/Default" yields "T<a/>".
        int pos2 = NextSlash(ticketName, pos);
        String taskName = ticketName.substring(pos, pos2);

        return taskName;
    }

    /**
     * Compares the local and remote modification dates against modOrigin. If both are newer the
     * result is NeedsResolving, if only local is newer it is Updated, if only remote is newer it
     * is Outdated, and otherwise it is Synced. An equal date counts as not newer.
     */
    public static String getCloudStatus(String localTicketName, Date local, Date modOrigin, Date ticketModifiedRemote) {
        
    	// Without a local ticket the result is Removed when a remote date exists, and unmatched
    	// when neither side has one.
    	if (localTicketName == null) {
    		if (ticketModifiedRemote == null) {
    			return sCloudStatusUnmatched; // neither local nor cloud ticket
    		}
    		return sCloudStatusRemoved; // cloud ticket removed
    	}
        try {
            if(local.compareTo(modOrigin)>0) {
                if(ticketModifiedRemote.compareTo(modOrigin)>0) {
                    return sCloudStatusNeedsResolving;
                }
                return sCloudStatusUpdated;
            }
            if(ticketModifiedRemote.compareTo(modOrigin)> 0) {
                return sCloudStatusOutdated;
            }
            return sCloudStatusSynced;

        } catch (Exception e) {
            // A null local, modOrigin or remote date makes compareTo throw inside the try; the
            // trace is printed and the unmatched status is returned.
            e.printStackTrace();
        }
        return sCloudStatusUnmatched;
    }

    // ----------------------------------------------------------
    public static String MakeFullTicketName(String jobFolderName, String taskName, String shortTicketName) {

        String fullTicketName = shortTicketName;
        if (taskName != null) {
            fullTicketName = taskName + "/" + shortTicketName;
        }

        if (jobFolderName != null) {
            fullTicketName = sJFTicketPrefix + jobFolderName + "/" + fullTicketName;
        }

        return fullTicketName;
    }

    // ----------------------------------------------------------
    public static boolean IsDefaultTicketName(String ticketName) {
         // Compares only the short name, case-sensitively, so it is also true for job-folder
         // tickets. Callers that protect the default ticket pair it with a check that there is no
         // job folder.
         return ShortTicketName(ticketName).equals(sDefaultTicketName);
    }

    // ----------------------------------------------------------
    static boolean IsInternalTicketName(String ticketName) {
        return ticketName.startsWith(sINTTicketPrefix);
    }

    // ----------------------------------------------------------
    // if it is not in a job folder, returns null
    // the returned name is the jobName (e.g. "jft://jobName/xyz.sdtfe")
    public static final String JobFolderFromTicketName(String ticketName) {
        String jobFolderName=null;

        int pos = -1;
        if (ticketName.startsWith(sJFTicketPrefix)) {
            // pos after prefix
            pos = sJFTicketPrefix.length();
        } else if (ticketName.startsWith(sJFTTicketPrefix)) {
            // pos after prefix
            pos = sJFTTicketPrefix.length();
        }

        if (pos > 0) {
            int pos2 = NextSlash(ticketName, pos);
            jobFolderName = ticketName.substring(pos, pos2);
        }

        return jobFolderName;
    }
        
    // ----------------------------------------------------------
    static BG_TJFRef JobFolderFromTicket(AT_TTicket ticket) {
        // A ticket carrying a non-empty JID is described directly from its own job name and folder
        // URL without asking the server, and the last array slot, the job wrapper, stays null.
        // Without a JID, the job server is asked whether the folder URL belongs to a job, and that
        // job's wrapper is converted by JW2JFRef. Any exception is printed and null is returned,
        // as it is when neither JID nor URL is set.
        BG_TJFRef jf=null;
        try {
            String jid = ticket.JID();
            BG_TURL url = ticket.JobFolderURL();
            if (jid != null && jid.length () > 0) {
                jf = new BG_TJFRef ();
                jf.SetRef (new Object[] { ticket.JobName(), url, BG_TJFRef.sTypeJF, jid, null });
            } else if (url != null) {
                J_TProxy server = Finder.getJobServer();
                if (server != null) {
                    String currentJID = server.IsFolderOfJob(url);
                    if (currentJID != null) {
                        J_TJobWrapper jw = server.GetJob(currentJID);
                        if (jw != null) {
                            jf = JW2JFRef (jw);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jf;
    }
    
    // ----------------------------------------------------------
    private static BG_TJFRef JW2JFRef (J_TJobWrapper jw) { 
        // Uses the same slot order as the SetRef call in JobFolderFromTicket: name, URL, type,
        // JID, wrapper. A null wrapper yields an all-null array.
        return new BG_TJFRef (new Object[] {
                jw != null ? jw.getName() : null, 
                jw != null ? jw.getUrl () : null, 
                jw != null ? BG_TJFRef.sTypeJF : null,
                jw != null ? jw.getJID() : null, 
                jw });
    }

    // ----------------------------------------------------------
    static Object[] CalcInputsFromTicket(AT_TTicket ticket) {
        // Returns one display value per input URL, in the order of ticket.Inputs(): the "Info"
        // attribute the file server reports for that URL, or the URL itself when the result has no
        // entry for it.
        Vector inputs = ticket.Inputs();
        Object[] inputNames = new Object[inputs.size()];
        
        FS_TProxy fileServer = Finder.getFileServer();

        Hashtable ht = new Hashtable(2);
        // The query table names the single attribute to fetch.
        ht.put("Info", "");
        Hashtable result=null;
        try {
            // One batch query is tried first. If it throws, each URL is queried alone, and a URL
            // whose own query also fails is left out of result, so it falls back to the URL below.
            result = fileServer.Query(inputs, ht, false);
        } catch (Exception e) {
            e.printStackTrace();    
            // Singles
            result = new Hashtable<BG_TURL,Hashtable>();
            for (Enumeration en = inputs.elements(); en.hasMoreElements();) {
                BG_TURL url = (BG_TURL) en.nextElement();
                try {
                    // The same request table is reset before every single query.
                    ht.clear(); ht.put("Info", "");
                    result.put(url, fileServer.Query(url, ht, false));
                } catch (Exception ef) {
                    ef.printStackTrace();
                }
            }
        }

        for (int i = 0; i < inputNames.length; i++) {
            BG_TURL url = (BG_TURL) inputs.elementAt(i);            
            Hashtable h1 = (Hashtable) result.get(url);
            if(h1 != null) {
                // This can be null when the file server's entry has no "Info" key.
                inputNames[i] = h1.get("Info");
            }
            else {
                inputNames[i] = url;                                
            }
        }
        
        return inputNames;
    }
    
    // ----------------------------------------------------------
    static String StoreInternalTicket(String ticketName,AT_TTicket ticket) {
        if (sCache == null) {
            sCache = new Hashtable<String,AT_TTicket>(5);
        }
        ticketName = sINTTicketPrefix + ticketName;
        sCache.put(ticketName, ticket);
        return (ticketName);
    }

    // ----------------------------------------------------------
    static void FreeInternalTicket(String ticketName) {
        if (sCache == null) {
            return;
        }
        sCache.remove(ticketName);
    }

    // ----------------------------------------------------------
    static Hashtable<String,Object> GetTicketAttributes(String ticketName) throws Exception {
        Hashtable<String,Object> ticketInfo = null;

        // A null name yields null rather than an exception.
        if ( ticketName == null ) {
            return ticketInfo;
        }

        String shortName = ShortTicketName(ticketName);
        String jobFolderName = JobFolderFromTicketName(ticketName);

        // Job-folder tickets are rejected; attributes are read only for ticket-server tickets.
        if (jobFolderName != null) {
            throw new Exception("Not supported for Job Tickets");
        } else {
            AT_TProxy server = Finder.getTicketServer();
            if (server == null) {
                throw new Exception("TicketServer null");
            }
            String taskName = TaskNameFromTicketName(ticketName);
            // The short name is escaped so that its special characters are matched literally by
            // the BG_TStringMatching lookup. Only the first returned entry is used, and null is
            // returned when the list is null or empty.
            BG_TList ticketAttributes = server.TicketAttributes(taskName, escapeForBG_TStringMatching(shortName));

            if ( ticketAttributes != null && !ticketAttributes.isEmpty() ) {
                ticketInfo = (Hashtable<String,Object>)ticketAttributes.elementAt(0);
            }
        }
        return ticketInfo;
    }

    // ----------------------------------------------------------
    static AT_TTicket SaveTicketAttributes(AT_TTicket ticketToChange, String ticketName) throws Exception {
        // Only the public flag, lock, lock owner, user description and tags are taken from
        // ticketToChange. They are written onto the ticket loaded from storage, so the stored
        // contents are not replaced by the caller's object.
        requireNonDeprecatedTask(ticketName);
        String jobFolderName = JobFolderFromTicketName(ticketName);


        // Job-folder tickets may not be public, and the default ticket outside a job folder may
        // not be written.
        if (jobFolderName != null && ticketToChange.Public()) {
            throw new Exception(Loc.translate("tgf.error.JobTicketsCannotBePublic"));
        }
        // prevent writing default ticket
        if (jobFolderName == null && IsDefaultTicketName(ticketName)) {
            throw new Exception(Loc.translate("tgf.tickedt.msg.DEF_NO_WRITE"));
        }

        AT_TTicket loadedTicket = LoadTicket(ticketName);
        // A ticket locked without an owner is treated as built-in and rejected; a lock that has an
        // owner does not block the change.
        if(loadedTicket.Locked() && (loadedTicket.LockedBy() == null)) {
            throw new Exception(Loc.translate("tgf.ticket.msg.BUILT_IN_NO_WRITE"));
        }

        loadedTicket.SetPublic(ticketToChange.Public());
        loadedTicket.SetLocked(ticketToChange.Locked());
        // The owner is copied only while the new state is locked, so unlocking also clears the
        // owner.
        loadedTicket.SetLockedBy(ticketToChange.Locked() ? ticketToChange.LockedBy() : null);
        loadedTicket.SetUsrDescription(ticketToChange.GetUsrDescription());
        loadedTicket.setTags (ticketToChange.getTags());

        // An owned lock is then dropped, so only an owner-less lock survives the save. A ticket
        // locked with owner "u" ends up unlocked, while one locked with no owner stays locked and
        // makes later calls fail the built-in check above.
        if (loadedTicket.LockedBy() != null) {
            loadedTicket.SetLocked(false);
            loadedTicket.SetLockedBy(null);
        }
            
        SaveTicket(loadedTicket, ticketName);

        return (loadedTicket);
    }

    // ----------------------------------------------------------
    static boolean ExistsTicket(String ticketName, String desiredName) {
        boolean ret = false;

        AT_TTicket loadedTicket = null;

        try {
            String jobFolderName = JobFolderFromTicketName(ticketName);
            if (jobFolderName != null) {
                J_TProxy server = Finder.getJobServer();
                if (server == null) {
                    throw new Exception("JobServer null");
                }

                int jobNameLen = jobFolderName.length();
                if(ticketName.startsWith(sJFTicketPrefix)) {
                    int pos = jobNameLen + 1 + sJFTicketPrefix.length();
                    String relativePosition = ticketName.substring(pos);
                    int pos2 = relativePosition.lastIndexOf('/');
                    // pos2+1 keeps the trailing slash of the directory part. When there is no
                    // slash, lastIndexOf gives -1, the kept part is empty and desiredName is used
                    // alone.
                    desiredName = relativePosition.substring(0, pos2+1) + desiredName;
                    loadedTicket = server.LoadJobTicket(jobFolderName, desiredName);
                }
            } else {
                AT_TProxy server = Finder.getTicketServer();
                if (server == null) {
                    throw new Exception("TicketServer null");
                }
                String fullDesiredName = TGFS_TTicket.MakeFullTicketName(null, TaskNameFromTicketName(ticketName), desiredName);
                loadedTicket = server.Load(fullDesiredName);
            }
        } catch (Throwable e) {
        }

        if(loadedTicket != null) {
            ret = true;
        }
        return ret;
    }

    /**
     * Validates the name, then loads the ticket, sets its public flag and saves it through
     * SaveTicket, so any converter on load and all of SaveTicket's checks apply.
     */
    @Deprecated
    static AT_TTicket MakePublic(String ticketName, boolean publicFlag) throws Exception {
        requireNonDeprecatedTask(ticketName);
        if (JobFolderFromTicketName(ticketName)!=null) {
            throw new Exception(Loc.translate("tgf.error.JobTicketsCannotBePublic"));
        }
         // prevent writing default ticket
        if (IsDefaultTicketName(ticketName)) {
            throw new Exception(Loc.translate("tgf.tickedt.msg.DEF_NO_WRITE"));
        } else {
            AT_TTicket loadedTicket = LoadTicket(ticketName);
            loadedTicket.SetPublic(publicFlag);
            SaveTicket(loadedTicket, ticketName);
            return loadedTicket;
        }
    }
    
    // -----------------------------
    static void MakePublic(Vector<String> ticketNames, boolean publicFlag) throws Exception {
        // Every name is validated before anything is written, so one bad name throws before any
        // ticket changes.
        for (String ticketName : ticketNames) {
            requireNonDeprecatedTask(ticketName);
            if (JobFolderFromTicketName(ticketName)!=null) {
                throw new Exception(Loc.translate("tgf.error.JobTicketsCannotBePublic"));
            }
             // prevent writing default ticket
            if (IsDefaultTicketName(ticketName)) {
                throw new Exception(Loc.translate("tgf.tickedt.msg.DEF_NO_WRITE"));
            }
        }
        
        // The same single-entry table is added once per name, so one SetTicketAttributes call sets
        // only the "Public" attribute of each ticket. The two vectors line up by index, and an
        // empty name list sends two empty vectors.
        Hashtable<String,Object> ht = new Hashtable<String,Object>();
        ht.put("Public", publicFlag);
        Vector<Hashtable> v = new Vector<Hashtable>(ticketNames.size());
        for (int i=0;i<ticketNames.size();i++) {
            v.add (ht);
        }
        
        AT_TProxy server = Finder.getTicketServer();
        server.SetTicketAttributes(ticketNames, v);
    }

    // ----------------------------------------------------------
    static String RenameTicket(String oldTicketName, String newShortTicketName) throws Exception {
        // Returns the new full name, or null when the job server refuses the rename.
        String jobFolderName = JobFolderFromTicketName(oldTicketName);
        if (jobFolderName != null) {
            J_TProxy server = Finder.getJobServer();
            if (server == null) {
                throw new Exception("JobServer null");
            }

            if (oldTicketName.startsWith(sJFTicketPrefix)) {               
                int pos = jobFolderName.length() + 1 + sJFTicketPrefix.length();
                String shortTicketName = oldTicketName.substring(pos);
                if (server.RenameJobTicket(jobFolderName, shortTicketName, newShortTicketName)) {
                    String fullTaskName = TaskNameFromTicketName(oldTicketName);
                    String newTicketName = TGFS_TTicket.MakeFullTicketName(jobFolderName, fullTaskName, newShortTicketName);
                    return newTicketName;
                } else {
                    return null;
                }
            } else {
                throw new Exception("template tickets not supported.");
            }
        } else {
            AT_TProxy server = Finder.getTicketServer();
            if (server == null) {
                throw new Exception("TicketServer null");
            }
            String fullTaskName = TaskNameFromTicketName(oldTicketName);
            // Server names come out without a leading slash: "/T/old" renamed to "new" becomes
            // "T/new".
            String newTicketName = TGFS_TTicket.MakeFullTicketName(null, fullTaskName, newShortTicketName);

            String eSourceName = ShortTicketName(oldTicketName);
            String eDestinationName = ShortTicketName(newTicketName);
            // The move is skipped when the short names already match, but the rename event below
            // is still broadcast.
            if (!eSourceName.equals(eDestinationName)) {
               server.Move(oldTicketName, newTicketName);
            }

            // Listeners receive the old name as ID and the new one as NewName.
            Hashtable<String,String> eventHT = new Hashtable<String,String>(3);
            eventHT.put("Operation", "TicketRenamed");
            eventHT.put("ID", oldTicketName);
            eventHT.put("NewName", newTicketName);
            eventHT.put("Type", "tgfs");

            // auscommentieren wenn das ueberschreiben nicht mitbenachrichtigt werden soll
            Finder.getEBListener().Broadcast(eventHT);

            return newTicketName;
        }
    }
    
    // ----------------------------------------------------------
    /**
     * @throws Exception if Ticketname is of a Deprecated Task,
     * return the ticketName if not.
     */
    
    static String requireNonDeprecatedTask(String ticketName) throws Exception {
        // The task must be known to TGFS_TActions: an unknown task fails with NOT_AVAILABLE before
        // the deprecation check is reached. SaveTicket and the other write paths call this, but
        // LoadTicket does not, so tickets of such tasks can still be loaded.
        String taskName = TaskNameFromTicketName(ticketName);
        TGF_TApplication app = TGFS_TActions.GetApplication(taskName);
        
        if (app == null) {
            throw new Exception(Loc.translate("tgf.msg.NOT_AVAILABLE", taskName));
        }
        
        if(app.IsDeprecated()) {
            throw new Exception(Loc.translate("tgf.msg.deprecatedtask", app.getLocalizedTaskName()));
        }
        
        return ticketName;
    }
    
    /**
     * Copies a ticket under a new short name, optionally into another job folder.
     */
    static String CopyTicket(String ticketName, String newShortTicketName, String newJobFolderName) throws Exception {

        // Returns the new full name, or null when the job server reports that the copy failed.
        requireNonDeprecatedTask(ticketName);
        
        String jobFolderName = JobFolderFromTicketName(ticketName);
        if (jobFolderName != null) {
            J_TProxy server = Finder.getJobServer();
            if (server == null) {
                throw new Exception("JobServer null");
            }
            String shortTicketName = null;

            int jobNameLen = jobFolderName.length();
            if (ticketName.startsWith(sJFTicketPrefix)) {
                int pos = jobNameLen + 1 + sJFTicketPrefix.length();
                shortTicketName = ticketName.substring(pos);
                if (newJobFolderName != null) {
                    // Copying into another folder is done by the job server; the result name is
                    // built from the new folder, the task and the new short name.
                    if (server.CopyJobTicket(jobFolderName, shortTicketName, newJobFolderName, newShortTicketName)) {
                        String fullTaskName = TaskNameFromTicketName(ticketName);
                        String newTicketName = TGFS_TTicket.MakeFullTicketName(
                                newJobFolderName, fullTaskName, newShortTicketName);
                        return newTicketName;
                    } else {
                        return null;
                    }
                } else {
                    AT_TTicket t1 = LoadTicket(ticketName);
                    String newTicketName = ReplaceName(ticketName, newShortTicketName);
                    SaveTicket(t1, newTicketName);
                    return newTicketName;
                }
            } else {
                throw new Exception("template tickets not supported.");
            }
        } else {
            AT_TProxy server = Finder.getTicketServer();
            if (server == null) {
                throw new Exception("TicketServer null");
            }
            if (newJobFolderName != null) {
                AT_TTicket t1 = LoadTicket(ticketName);
                // The copy is made non-public before it goes into a job folder, matching the rule
                // elsewhere here that job-folder tickets cannot be public.
                t1.SetPublic(false);
                String s2 = ReplaceName(ticketName, newShortTicketName);
                if(!s2.startsWith("/"))
                {
                    s2 = '/' + s2;
                }
                String newTicketName = sJFTicketPrefix + newJobFolderName + s2;

                SaveTicket(t1, newTicketName);
                return newTicketName;
            } else {
                /* Explicitly add the taskname to the new ticketname
                 * f.e. original ticket is ReticulatePDF/Default -> new ticket should not be ReticulatePDF/Western Europe
                 */
                String fullTicketName = TGFS_TTicket.MakeFullTicketName(null, TaskNameFromTicketName(ticketName), newShortTicketName);
                // The ticket server copies the ticket directly; nothing is loaded here, so no
                // converter runs.
                server.Copy(ticketName, fullTicketName);
                return fullTicketName;
            }
        }
    }

    // ----------------------------------------------------------
    public static AT_TTicket LoadTicket(String ticketName) throws Exception {
        AT_TTicket ticket = null;

        if (ticketName.startsWith(sINTTicketPrefix)) {
            ticket = sCache.get(ticketName);
        } else {
            String jobFolderName = JobFolderFromTicketName(ticketName);
            if (jobFolderName != null) {
                J_TProxy server = Finder.getJobServer();
                if (server == null) {
                    throw new Exception("JobServer null");
                }
                int jobNameLen = jobFolderName.length();
                if (ticketName.startsWith(sJFTicketPrefix)) {
                    int pos = jobNameLen + 1 + sJFTicketPrefix.length();
                    ticket = server.LoadJobTicket(jobFolderName, ticketName.substring(pos));
                } else {
                    int pos = jobNameLen + 1 + sJFTTicketPrefix.length();
                    ticket = server.LoadJobTicket(jobFolderName, ticketName.substring(pos));
                }
            } else {
                AT_TProxy server = Finder.getTicketServer();
                if (server == null) {
                    throw new Exception("TicketServer null");
                }
                ticket = server.Load(ticketName);
            }
        }
        
        // Process Converter
        if (ticket != null) {
            // A converter is chosen by the loaded ticket's own task name. When it returns a
            // ticket, that ticket replaces the loaded one and is written back at once under the
            // same name, so a load can write, and can throw anything SaveTicket throws. A null
            // result keeps the original ticket unsaved.
            TGFS_ITicketConverter converter = sConverters.get(ticket.TaskName());
           
            if  (converter != null) {
                AT_TTicket convertedTicket = converter.ConvertTicket(ticket);
            
                // Save back?
                if(convertedTicket != null) {
                    ticket =  convertedTicket;
                    SaveTicket(convertedTicket, ticketName);
                }
            }
        }
        
        return ticket;
    }

    // ----------------------------------------------------------
    public static void SaveTicket(AT_TTicket t, String ticketName) throws Exception {
        // For "swft" tickets the "RelaunchReport" parameter is taken out before writing and put
        // back in the finally block. It is therefore never stored, but stays on the caller's
        // ticket even when the save throws.
        Object lastRptData = null;
        try {
            if(t != null && "swft".equals(t.TaskName()) && 
                    t.Parameters().containsKey("RelaunchReport")) { 
                lastRptData = t.Parameters().get("RelaunchReport");
                t.Parameters().remove("RelaunchReport");
            }
            // Runs after the parameter has been removed, so a failing check still restores it.
            requireNonDeprecatedTask(ticketName);
            if (ticketName.startsWith(sINTTicketPrefix)) {
            
                // Internal tickets only replace their cache entry; no default-ticket, renaming or
                // lock rule applies to them.
                sCache.put(ticketName, t);
            } else {
            
                String jobFolderName = JobFolderFromTicketName(ticketName);
            
                // The default ticket outside a job folder is never written; a chained ticket gets
                // its own message.
                if (IsDefaultTicketName(ticketName) && jobFolderName==null) {
                    if(IsChainTicket(t)) {
                        throw new Exception(Loc.translate("tgf.tickedt.msg.DEF_NO_CHAIN"));
                    }
                    throw new Exception(Loc.translate("tgf.tickedt.msg.DEF_NO_WRITE"));
                } else {
                    SetTicketName(t, jobFolderName, TGFS_TTicket.ShortTicketName(ticketName));
            
                    if (jobFolderName != null) {
                        J_TProxy server = Finder.getJobServer();
                        if (server == null) {
                            throw new Exception("JobServer null");
                        }
                        int jobNameLen = jobFolderName.length();
                        if (ticketName.startsWith(sJFTicketPrefix)) {
                            int pos = jobNameLen + 1 + sJFTicketPrefix.length();
                            server.SaveJobTicket(jobFolderName, ticketName.substring(pos), t);
                        } else {
                            int pos = jobNameLen + 1 + sJFTTicketPrefix.length();
                            server.SaveJobTicket(jobFolderName, ticketName.substring(pos), t);
                        }
                    }
                    else {
                        AT_TProxy server = Finder.getTicketServer();
                        AT_TTicket pT = t;
                        // An owned lock is cleared before a ticket-server save, so only an
                        // owner-less lock is stored; the caller's ticket is changed as well.
                        if (pT.LockedBy() != null) {
                            t.SetLocked(false);
                            t.SetLockedBy(null);
                        }
                        server.Save(ticketName, t);  
                    }
                }
            }
        } finally {
            if(lastRptData != null) {
                t.Parameters().put("RelaunchReport", lastRptData);
            }
        }
    }

    // ----------------------------------------------------------
    public static void DeleteTicket (String ticketName) throws Exception {
        // The default ticket is protected only outside job folders; a Default ticket inside a job
        // folder can be deleted.
        if (IsDefaultTicketName(ticketName) && JobFolderFromTicketName(ticketName) == null) {
            throw new Exception("tgf.message.DEFAULT_TICKET_CANNOT_BE_DELETED");
        }
        if (ticketName.startsWith(sINTTicketPrefix)) {
            sCache.remove(ticketName);
        } else {
            String jobFolderName = JobFolderFromTicketName(ticketName);
                
            if (jobFolderName != null) {
                J_TProxy server = Finder.getJobServer();
                if (server == null) {
                    throw new Exception("JobServer null");
                }
                int jobNameLen = jobFolderName.length();
                if(ticketName.startsWith(sJFTicketPrefix)) {
                    int pos = jobNameLen + 1 + sJFTicketPrefix.length();
                    server.DeleteJobTicket(jobFolderName, ticketName.substring(pos));
                }
                else {
                    int pos = jobNameLen + 1 + sJFTTicketPrefix.length();
                    server.DeleteJobTicket(jobFolderName, ticketName.substring(pos));
                }
            } else {
                AT_TProxy server = Finder.getTicketServer();
                if (server == null) {
                    throw new Exception("TicketServer null");
                }
                // Only ticket-server deletions broadcast a TicketDeleted event; job-folder
                // deletions do not.
                server.Delete(ticketName);
                Hashtable<String,String> eventHT = new Hashtable<String,String>(3);
                eventHT.put("Operation", "TicketDeleted");
                eventHT.put("ID", ticketName);
                eventHT.put("Type", "tgfs");
                // auscommentieren wenn das ueberschreiben nicht mitbenachrichtigt werden soll
                Finder.getEBListener().Broadcast(eventHT);
            }
        }
    }

    // -----------------------------
    static AT_TTicket CleanTicket(AT_TTicket t) {
        // Always works on a copy made by UTL_TObjectCopier, so t itself is not passed to DoClean.
        return(CleanTicket(t, true));
    }
    
    // -----------------------------
    static AT_TTicket CleanTicket(AT_TTicket t, boolean cloneTicket) {
        // Only the top call copies. The chained steps and sequence tickets reached from newTicket
        // are then cleaned in place with cloneTicket false, and each of those calls in turn covers
        // its own chain and sequence.
        AT_TTicket  newTicket = cloneTicket ? (AT_TTicket) UTL_TObjectCopier.Copy(t) : t;

        DoClean(newTicket);

        Hashtable chain = newTicket.TicketChain();
        if(chain!=null && chain.size()>0) {
            Enumeration e = chain.elements();
            while(e.hasMoreElements()) {  
                AT_TTicket tcNext = (AT_TTicket) e.nextElement();
                CleanTicket(tcNext, false);
            }
        }

        // sequences
        if(newTicket.IsSequence()) {
            // Sequence members are cleaned in addition to chain steps.
            Vector tcSequen = newTicket.SequenceTickets();
            for (int i=0;i<tcSequen.size();i++) {
                CleanTicket((AT_TTicket) tcSequen.elementAt(i), false);
            }
        }

        return(newTicket); 
    }
    
    // -----------------------------
    private static void DoClean(AT_TTicket t) {
        // Removes run-specific TaskInfo entries such as IDs, execution status, start and end data
        // and job-folder data, and empties inputs, outputs and results.
        Hashtable taskInfo = t.TaskInfo();
        String deviceName;
        taskInfo.remove("ID");
        taskInfo.remove("LogID");
        taskInfo.remove("WFID");
        taskInfo.remove("ExecutionStatus");
        taskInfo.remove("OutputBaseName");
        taskInfo.remove("Finished");
        taskInfo.remove("Started");
        taskInfo.remove("Ended");
        taskInfo.remove("SourceType");
        taskInfo.remove("JID");
        taskInfo.remove("OrderId");
        taskInfo.remove("JobFolder");
        taskInfo.remove("JobFolderURL");
        taskInfo.remove("JobName");
        taskInfo.remove("Inputfolder"); 
        taskInfo.remove("ResultsFromPreviousTask");
        // The output name and folder keys are removed only when a non-empty DeviceName is set;
        // otherwise they are kept.
        if((deviceName=(String)taskInfo.get("DeviceName"))!=null && deviceName.length()>0) {
            taskInfo.remove("OutputName");
            taskInfo.remove("OutputName_TE");
            taskInfo.remove("OutputDir");
            taskInfo.remove("OutputDir_TE");
        }
        t.Inputs().removeAllElements();
        t.Outputs().removeAllElements();
        t.Results().clear();
    }

    // -----------------------------
    private static int CountSteps(AT_TTicket t) {
        // Counts t and every step after it, so a single ticket gives 1 and null gives 0.
        int ret = 0;
        AT_TTicket pT = t;
        while(pT!=null) {
            pT = NextStep(pT);
            ret ++;
        }
        return(ret);
    }

    // ----------------------------------------------------------
    static boolean IsChainTicket(AT_TTicket t) {
        // True only for a non-null, non-empty chain table.
        Hashtable chain = t.TicketChain();
        return (chain!=null) ? chain.size()>0 : false;
    }

    // ----------------------------------------------------------
    static boolean hasNotifications(AT_TTicket t) {
        // True only when TicketInfo holds a non-empty "Notification" list.
        Hashtable tinf=t.TicketInfo();
    
        if(tinf==null) return(false);
    
        BG_TList notifList=(BG_TList)tinf.get("Notification");
    
        if(notifList!=null && notifList.size()>0) return(true);
    
        return(false);
    }
    
    // -----------------------------
    static AT_TTicket FindStep(AT_TTicket ticketChain0, String stepName) {
        // Walks the chain from the head and returns the step whose task is RealTaskName(stepName)
        // at the zero-based occurrence OccurTaskName(stepName). Occur starts at -1 and is raised
        // on each match, so index 1 in A->B->A picks the third ticket. Returns null when there are
        // fewer occurrences.
        if (ticketChain0 == null) {
            return(null);
        }
        AT_TTicket ret = null;
        int idx = TGFS_TTicketStepModel.OccurTaskName(stepName);
        int occur = -1;
        String taskName = TGFS_TTicketStepModel.RealTaskName(stepName);

        AT_TTicket pT = ticketChain0;
        while(ret==null && pT!=null) {
            if(taskName.equals(pT.TaskName())) {
                occur++;
                if(idx==occur) {
                    ret = pT;
                }
            }
            if(ret==null) {
                pT = NextStep(pT);
            }
        }
        return(ret);
    }

    // -----------------------------
    static AT_TTicket NextStep(AT_TTicket t) {
        // Only the first element the chain table enumerates is taken, so each ticket is treated as
        // having at most one follow-up step. A null or empty chain ends the walk.
        AT_TTicket ret = null;
        Hashtable chain = t.TicketChain();
        if(chain == null) {
            return(ret);
        }
        Enumeration e = chain.elements();
        if(e.hasMoreElements()) {
            ret = (AT_TTicket) e.nextElement();
        }
        return(ret);
    }

    // -----------------------------
    static ArrayList<String> ParseChainTicket(AT_TTicket ticketChain0) {
        // Gives one label per step, from head to tail: for A->B->A the labels are
        // DuplTaskName(A,0), DuplTaskName(B,0) and DuplTaskName(A,1). A null head gives an empty
        // list.
        ArrayList<String> ret = new ArrayList<String>(10);
        if (ticketChain0 != null) {
            AT_TTicket pT = ticketChain0;
            while (pT != null) {
                String taskName = pT.TaskName();
                // CountOccur counts only earlier labels of this same task.
                int occur = CountOccur(ret, taskName);
                ret.add(TGFS_TTicketStepModel.DuplTaskName(taskName, occur));

                pT = NextStep(pT);
            }
        }

        return ret;
    }

    // -----------------------------
    static int CountOccur(ArrayList<String> l, String taskName) {
        int occur = 0;
        for (int i=0;i<l.size();i++) {
            String aStep = (String) l.get(i);
            // Compares RealTaskName of each label, so labels already numbered for repeated
            // occurrences of the task are counted too.
            if(TGFS_TTicketStepModel.RealTaskName(aStep).equals(taskName)) {
                occur++;
            }
        }
        return(occur);
    }

    // -----------------------------
    /**
     * Replace the the step from taskName in the ticketChain from
     * ticketChain0 with ticketChain1-step
     *  
     * @param ticketChain0
     * @param ticketChain1
     * @return true when step is replaced, otherwise false.
     */
    static boolean ReplaceStep(AT_TTicket ticketChain0, AT_TTicket ticketChain1) {
        // Searches depth-first through the chain entries below ticketChain0, never comparing the
        // head itself. It puts ticketChain1 under the key of the first step with the same task
        // name, and the loop stops after that first replacement. The replaced step's own
        // follow-ups go with it, so the chain continues only with whatever ticketChain1 carries.
        boolean ret = false;
        String srcTaskName = ticketChain1.TaskName();
        Hashtable chain0 = ticketChain0.TicketChain();
        if (chain0 == null) {
            return ret;
        }
        for (Enumeration e2 = chain0.keys(); !ret && e2.hasMoreElements();) {
            String key = (String) e2.nextElement();
            AT_TTicket pT1 = (AT_TTicket) chain0.get(key);
            String desTaskName = pT1.TaskName();
            if (srcTaskName.equals(desTaskName)) {
                ret = true;
                chain0.put(key, ticketChain1);
            } else {
                ret = ReplaceStep(pT1, ticketChain1);
            }
        }
        return ret;
    }

    // -----------------------------
    static int AppendStep(AT_TTicket ticketChain0, AT_TTicket ticketChain1, String desstep1taskname) {
        // Walks to the last step of ticketChain0 and hangs ticketChain1 there under
        // desstep1taskname. stepnr ends as the number of steps in ticketChain0, which is the
        // position the appended ticket takes (the head being position 0), and is passed on for
        // renumbering. Returns how many existing steps have ticketChain1's task: appending A to
        // A->B gives stepnr 2 and returns 1.
        int occur = 0;
        int stepnr = 1;
        AT_TTicket pT0 = ticketChain0;
        while (true) {
            String cmpName=pT0.TaskName();
            if (cmpName.equals(ticketChain1.TaskName())) {
                occur++;
            }
            AT_TTicket pT0Tmp = NextStep(pT0);
            if(pT0Tmp==null) {
                pT0.AddChain(desstep1taskname, ticketChain1);
                insertStepPublicParameters(ticketChain0, ticketChain1, stepnr);
                break;
            }
            pT0 = pT0Tmp;
            stepnr++;
        }
        return(occur);
    }

    /**
     * All public parameters are kept on the head ticket. An option name addressing chain position
     * p > 0 reads "TicketChain[p-1]/...", and an unprefixed name addresses the head, so step is
     * the position the inserted ticket takes. Existing names at or beyond the insertion point are
     * shifted first. This must happen before the new groups are added, or their already-converted
     * names would be shifted a second time.
     */
    private static void insertStepPublicParameters(AT_TTicket ticketChain0, AT_TTicket ticketChain1, int step) {
        Vector parameters0 = ticketChain0.PublicParameters();

        Pattern  p = Pattern.compile("^TicketChain\\[(\\d+)\\]/(.+)");
        // t0Step is the number of tickets being inserted: ticketChain1 and all its follow-ups.
        int t0Step = CountSteps(ticketChain1);
        for (int i = 0; i != parameters0.size(); ++i) {
            AT_TPublicParameterGroup grp0 = (AT_TPublicParameterGroup)parameters0.get(i);

            Vector options = grp0.getChildren();
            if (options == null) continue;

            for (int j = 0; j != options.size(); ++j) {
                AT_TPublicParameter p0 = (AT_TPublicParameter)options.get(j);
                Vector optionNames = p0.getOptionNames();
                if (optionNames == null) continue;

                for (int k = 0; k != optionNames.size(); ++k) {
                    String currentName = (String)optionNames.elementAt(k);
                    Matcher m = p.matcher(currentName);
                    if (m.matches()) {
                        int cmpStep = Integer.parseInt(m.group(1));
                        // With step 2 and a one-step insert, "TicketChain[0]/Y" stays and
                        // "TicketChain[1]/X" becomes "TicketChain[2]/X".
                        if (cmpStep < step - 1)   // Steps before the insertion point don't need amendment
                            continue;
                        String restOfName = m.group(2);
                        String newName;
                        // A rest that starts with '/' (a double slash after ']') is rebuilt with a
                        // single slash.
                        if(restOfName.startsWith("/"))
                            newName = "TicketChain[" + Integer.toString(cmpStep+t0Step) + "]" + restOfName;
                        else
                            newName = "TicketChain[" + Integer.toString(cmpStep+t0Step) + "]/" + restOfName;
                        optionNames.set(k, newName);
                    }
                }
            }
        }
        // Unprefixed names of the inserted ticket are its own settings and receive this prefix;
        // with step 2, "Res" becomes "TicketChain[1]/Res".
        String chainOffset = "TicketChain[" + (step - 1) + "]";  // 0 is main ticket.
        Vector parameters1 = ticketChain1.PublicParameters();
        int j = 0;
        for (int i = 0; i != parameters1.size(); ++i) {
            AT_TPublicParameterGroup grp1 = (AT_TPublicParameterGroup)parameters1.get(i);

            Vector options = grp1.getChildren();
            if (options == null) continue;

            for (int k = 0; k != options.size(); ++k) {
                AT_TPublicParameter p1 = (AT_TPublicParameter)options.get(k);
                Vector optionNames = p1.getOptionNames();
                if (optionNames == null) continue;

                for (int l = 0; l != optionNames.size(); ++l) {
                    String optionName = (String)optionNames.elementAt(l);
                    Matcher m = p.matcher(optionName);
                    if (m.matches()) {
                        // The inserted ticket's own chain indices move up by step: with step 2,
                        // "TicketChain[0]/Z" becomes "TicketChain[2]/Z", the position right after
                        // the inserted ticket.
                        int t1Step = Integer.parseInt(m.group(1));
                        String restOfName = m.group(2);
                        String newName;
                        if(restOfName.startsWith("/"))
                            newName = "TicketChain[" + Integer.toString(t1Step+step) + "]" + restOfName;
                        else
                            newName = "TicketChain[" + Integer.toString(t1Step+step) + "]/" + restOfName;
                        optionNames.set(l, newName);
                    } else {
                        String newName;
                        if(optionName.startsWith("/"))
                            newName = chainOffset + optionName;
                        else
                            newName = chainOffset + "/" + optionName;
                        optionNames.set(l, newName);
                    }
                }
            }

            // Groups go in one after another starting at list index step, keeping their order;
            // once that index passes the end of the list they are appended instead.
            if (step + j <= parameters0.size()) {
                parameters0.add(step + j, grp1);
            } else {
                parameters0.add(grp1);
            }
            ++j;
        }
        // The inserted ticket's parameters are cleared, so after merging only the head holds them.
        ticketChain1.SetPublicParameters(null);
    }

    /**
     * Reverses the renumbering for the step at position step, with the head at 0. A parameter with
     * a name addressing that step, "TicketChain[step-1]/...", is removed from its group, and names
     * addressing later positions drop by one. When the head itself is removed (step 0), unprefixed
     * parameters are removed, and names starting "TicketChain[0]/" lose the prefix because that
     * step becomes the new head.
     */
    private static void removeStepPublicParameters(AT_TTicket ticketChain0, AT_TTicket ticketChain1, int step) {
        Vector parameters0 = ticketChain0.PublicParameters();

        Pattern  p = Pattern.compile("^TicketChain\\[(\\d+)\\]/(.+)");
        Set groupsToRemove = new HashSet();
        int t0Step = 1;
        for (int i = 0; i != parameters0.size(); ++i) {
            AT_TPublicParameterGroup grp = (AT_TPublicParameterGroup)parameters0.get(i);

            Vector options = grp.getChildren();
            if (options == null) continue;

            Iterator itr = options.iterator();
            while(itr.hasNext()) {
                AT_TPublicParameter pParam = (AT_TPublicParameter) itr.next();
                Vector optionNames = pParam.getOptionNames();
                if (optionNames == null) continue;

                // The labeled loop stops scanning a parameter's names as soon as the parameter is
                // removed, so the iterator's remove is never called twice for one element.
                loop0: 
                  for (int j = 0; j != optionNames.size(); ++j) {
                    String currentName = (String)optionNames.elementAt(j);
                    Matcher m = p.matcher(currentName);
                    if (m.matches()) {
                        // With step 2, "TicketChain[1]/X" is removed, "TicketChain[3]/X" becomes
                        // "TicketChain[2]/X", and "TicketChain[0]/Y" stays.
                        int cmpStep = Integer.parseInt(m.group(1));
                        if (cmpStep == step - 1) {
                            itr.remove();
                            groupsToRemove.add(grp);
                            break loop0;
                        }
                        if(cmpStep >= step) { // need to decrement offset by 1
                            String restOfName = m.group(2);
                            // A cmpStep below t0Step is reached only when step is 0 and the name
                            // addresses TicketChain[0].
                            if(cmpStep >= t0Step) {
                                String newName;
                                if(restOfName.startsWith("/"))
                                    newName = "TicketChain[" + Integer.toString(cmpStep-t0Step) + "]" + restOfName;
                                else
                                    newName = "TicketChain[" + Integer.toString(cmpStep-t0Step) + "]/" + restOfName;
                                optionNames.set(j, newName);
                            } else { // this is an illegal ticket (might be the cause), but we do not want to produce another problem
                                optionNames.set(j, restOfName);
                            }
                        }
                    } else {
                        if (step == 0) {
                            itr.remove();
                            groupsToRemove.add(grp);
                            break loop0;
                        }
                    }
                }
            }
        }
        // Groups are removed only after the indexed scan, since removing from parameters0 during
        // it would skip entries. A group is dropped only when nothing is left in it, so a group
        // still holding parameters of other steps stays.
        Iterator gitr = groupsToRemove.iterator();
        while(gitr.hasNext()) {
            AT_TPublicParameterGroup ppg = (AT_TPublicParameterGroup) gitr.next();
            if(ppg.getChildren() == null || ppg.getChildren().isEmpty()) {
                parameters0.remove(ppg);
            }
        }
        
        if(step==0) { // move parameters to new mainticket
            // The head's whole parameter list is handed to the next step, which must exist.
            NextStep(ticketChain0).SetPublicParameters(parameters0);
        }
    }
    
    // -----------------------------
    /**
     * Insert the the step from ticketChain1 in the ticketChain from
     * ticketChain0 before the given step.
     *  
     * @param ticketChain0
     * @param ticketChain1
     * @param desstep2taskname chain key of the inserted step
     * @param desstep1taskname name of step
     * @param srcstep1taskname chain key of ticketChain0 when inserting before the first step
     * @return new ticketChain and the occurence number of the inserted step
     */
    static Object[] InsertBeforeStep(AT_TTicket ticketChain0, AT_TTicket ticketChain1, 
            String desstep2taskname, String desstep1taskname, String srcstep1taskname) 
    {
        // Finds the target step the way FindStep does and places ticketChain1, with all its
        // follow-ups, just before it; if the target is not found nothing changes. occursrccommand
        // counts the steps carrying ticketChain1's task up to and including the target, or across
        // the whole chain when no target matches.
        AT_TTicket ret = ticketChain0;
        int idx = TGFS_TTicketStepModel.OccurTaskName(desstep1taskname);
        int occur = -1;
        String taskName = TGFS_TTicketStepModel.RealTaskName(desstep1taskname);
        int occursrccommand = 0;
        int stepnr = 0;

        AT_TTicket pT0 = ticketChain0;
        AT_TTicket pT0before = null;
        while(pT0!=null) {
            if(ticketChain1.TaskName().equals(pT0.TaskName())) {
                occursrccommand++;
            }
            if(pT0.TaskName().equals(taskName)) {
                occur++;
                if(idx==occur) {
                    if(pT0before != null) {
                        // if insert not on first position
                        AT_TTicket tcNext0 = ticketChain1;
                        AT_TTicket pT0Tmp = null;
                        while(true) {
                            pT0Tmp = NextStep(tcNext0);
                            if(pT0Tmp==null) {
                                break;
                            }
                            tcNext0 = pT0Tmp;
                        }
                        // This must run before tcNext0 takes the rest of the chain, because it
                        // counts ticketChain1's steps to know how far to shift the existing names.
                        insertStepPublicParameters(ticketChain0, ticketChain1, stepnr);
                        tcNext0.SetTicketChain(pT0before.TicketChain());
                        pT0before.SetTicketChain(null);
                        pT0before.AddChain(desstep2taskname, ticketChain1);
                    } else {
                        // Before the head, the whole old chain is appended after ticketChain1's
                        // last step under srcstep1taskname. This also moves the old head's
                        // parameters onto ticketChain1, which becomes the returned head.
                        AppendStep(ticketChain1, ticketChain0, srcstep1taskname);
                        ret = ticketChain1;
                    }
                    break;
                }
            }
            pT0before = pT0;
            pT0 = NextStep(pT0);
            stepnr++;
        }

        Object[] retarr = new Object[2];
        retarr[0] = ret;
        retarr[1] = new Integer(occursrccommand);
        return(retarr);
    }

    // ----------------------------------------------------------
    // cut the chain.
    private static void CutChain(AT_TTicket t) {
        t.SetTicketChain(null);
    }

    // ----------------------------------------------------------
    // drop the last step
    // return     true: steps dropped
    //            false: no dropped
    static boolean Trim1(AT_TTicket ticketChain0) {
        // Keeps a pointer one step behind and cuts the chain at the second-to-last step, so
        // A->B->C becomes A->B. A head without a follow-up returns false and is never removed.
        boolean ret = false;
        AT_TTicket pT0before = ticketChain0;
        AT_TTicket pT0 = NextStep(ticketChain0);
        AT_TTicket pT0Tmp = null;
        while(pT0!=null) {
            pT0Tmp = NextStep(pT0);
            if(pT0Tmp==null) {
                CutChain(pT0before);
                ret = true;
                break;
            }
            pT0before = pT0;
            pT0 = pT0Tmp;
        }
        return(ret);
    }

    // ----------------------------------------------------------
    // Dont take the step with the given name
    static AT_TTicket OmitStep(AT_TTicket ticketChain0, String stepName) {
        // Finds the step the way FindStep does; because of short-circuiting, ++occur runs only on
        // task matches. The matched step's parameters are removed first, then its predecessor is
        // linked past it; removing the head returns the next step as the new head. An unmatched
        // name returns the chain unchanged.
        AT_TTicket ret = ticketChain0;
        int idx = TGFS_TTicketStepModel.OccurTaskName(stepName);
        int occur = -1;
        String taskName = TGFS_TTicketStepModel.RealTaskName(stepName);

        AT_TTicket pT0before = null;
        AT_TTicket pT0 = ticketChain0;
        int step = 0;
        while(pT0!=null) {
            if(!pT0.TaskName().equals(taskName) || idx != ++occur) {
                pT0before = pT0;
                pT0 = NextStep(pT0);
                step++;
                continue;
            }
            removeStepPublicParameters(ticketChain0, pT0, step);
            if(pT0before != null) {
                // not the first step?
                pT0before.SetTicketChain(pT0.TicketChain());
            } else {
                // omit the first step
                ret = NextStep(pT0);
            }
            break;
        }
        return(ret);
    }

    // ----------------------------------------------------------
    static String InputSpecForChain(String[] cmdSpecs) {
        // Joins the specs with commas, writing "*" for each "-": {"a","-"} gives "a,*", and a null
        // array gives an empty string.
        StringBuffer sb = new StringBuffer(80);
        if (cmdSpecs != null) {
            for (int i = 0; i < cmdSpecs.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                if(cmdSpecs[i].equals("-")) {
                    sb.append("*");
                } else {
                    sb.append(cmdSpecs[i]);
                }
            }
        }
        return(sb.toString());
    }

    // ----------------------------------------------------------
    public static String ConstructTaskNameForChain(AT_TTicket ticket) {
        // Produces the task names of the head and each following step joined by ';', such as
        // "A;B;C", following the same first-element rule as NextStep.
        StringBuffer chainTaskName = new StringBuffer(80);
        chainTaskName.append(ticket.TaskName());
        CTNFC(chainTaskName, ticket.TicketChain());
        return chainTaskName.toString();
    }

    private static void CTNFC(StringBuffer chainTaskName, Hashtable<String, AT_TTicket> ticketChain) {
        if (ticketChain != null) {
            AT_TTicket tc = null;
            Enumeration e = ticketChain.elements();
            if (e.hasMoreElements()) {
                tc = (AT_TTicket) e.nextElement();
                chainTaskName.append(";");
                chainTaskName.append(tc.TaskName());
            }
            if (tc != null) {
                CTNFC(chainTaskName, tc.TicketChain());
            }
        }
    }

    // ----------------------------------------------------------
    private static String ReplaceName(String oldTicketName, String newShortTicketName) {
        int pos = oldTicketName.lastIndexOf('/');
        String c = oldTicketName.substring(0, pos+1);
        String newTicketName = c + newShortTicketName;

        return newTicketName;
    }

    // -----------------------------
    static void FilterListWithTaskJob(String[] ticketList, ArrayList<String> resultList, ArrayList<String> taskList, 
            String jobName, boolean includeTaskJob, boolean includeTaskNoJob) { 
        
        // Each ticketList entry is a full ticket name, kept only if its task is in taskList.
        // Tickets outside job folders are then kept when includeTaskNoJob is set, and job-folder
        // tickets only when jobName equals their folder and includeTaskJob is set. With a null
        // jobName, every job-folder ticket is dropped.
        resultList.clear();
        for (int i=0;i<ticketList.length;i++) {
            boolean addItem = false;
            String taskName = ticketList[i];
            String jobFolderName = JobFolderFromTicketName(taskName);
            String cmpTaskName = TaskNameFromTicketName(taskName);
            if(taskList.contains(cmpTaskName)) {
                if (jobName == null) {
                    if(jobFolderName == null) { // has no jobfolder
                        addItem = includeTaskNoJob; // included.
                    }
                }
                else {
                    if(jobFolderName == null) { // has no jobfolder
                        addItem = includeTaskNoJob; // included. 
                    } else if(jobName.equals(jobFolderName)) {
                        addItem = includeTaskJob;   // included. 
                    }
                }
                if(addItem) {
                    resultList.add(taskName); 
                }
            }
        }
    }

    // ----------------------------------------------------------
    static void ChangeTicketName(AT_TTicket t, String newName) {
        // Renames t and its chained steps in memory only; nothing is saved.
        SetTicketName(t, JobFolderFromTicketName(newName), TGFS_TTicket.ShortTicketName(newName));
    }
    
    // ----------------------------------------------------------
    private static void SetTicketName(AT_TTicket t, String newJobFolderName, String newShortName) {
        t.SetName(TGFS_TTicket.MakeFullTicketName(newJobFolderName, t.TaskName(), newShortName));
        
        AT_TTicket pT = NextStep(t);
        if(pT!=null) {
            SetTicketName(pT, newJobFolderName, newShortName);
        }
    }
    
    // ----------------------------------------------------------
    private static int LastSlash (String s) {
        // Returns the last '/' unless it starts a "/>" that closes a "<...>" tag with no other
        // slash after its '<'; in that case the search repeats on the text before that '<'. For
        // "/T/name<a/>" the slash at 9 is skipped by way of the '<' at 7, and the result is 2.
        int pos = s.lastIndexOf('/');
        if (pos == -1 || pos >= (s.length()-1) || s.charAt(pos + 1) != '>'){
            return pos;
        }
        int pos2 = s.lastIndexOf('<', pos);
        if (pos2 == -1) {
            return pos;
        }
        int pos3 = pos > 0 ? s.lastIndexOf ('/', pos - 1) : -1;
        if (pos3 >= pos2) {
            return pos;
        }
        // ignore slash inside <>
        s = s.substring (0, pos2);
        return LastSlash (s);
    }
    
    // ----------------------------------------------------------
    private static int NextSlash (String s, int startPos) {
        // A "/>" is skipped only when a '<' appears between startPos and it, and the search then
        // resumes after that slash. For "/T<a/>/Default" searched from 1, the slash at 4 is
        // skipped and 6 is returned.
        int pos = s.indexOf('/', startPos);
        if (pos == -1 || pos >= (s.length()-1) || s.charAt(pos + 1) != '>'){
            return pos;
        }
        int pos2 = s.indexOf('<', startPos);
        if (pos2 != -1 && pos2 < pos) {
            // ignore slash inside <>
            return NextSlash (s, pos + 1);
        }
        return pos;
    }

    // ----------------------------------------------------------
    // escape the special characters of the BG_TStringMatching language 
    // by insert a backslash '\' before every sInvalueChars
    private static final String sInvalueChars = "\\?*[^]|()";
    private static String escapeForBG_TStringMatching (String s) {
        // Each listed character is prefixed with a backslash, so "a*b(1)" becomes "a\*b\(1\)". The
        // replacement "\\$0" writes a literal backslash followed by the whole match.
        String regexp = "[" + Pattern.quote(sInvalueChars) + "]";
        String replacement = "\\\\$0";// $0 refers to the whole matched sub string
        return s.replaceAll (regexp, replacement);
    }

}
