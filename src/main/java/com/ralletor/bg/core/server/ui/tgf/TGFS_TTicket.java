package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSizeFormatter;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Unchecked warnings are suppressed because the ticket and file-server calls return raw Vector and
 * Hashtable collections, which are cast throughout.
 */
@SuppressWarnings("unchecked")
public abstract class TGFS_TTicket
{
    /**
     * Limit in bytes on the gzip-compressed serialized size from CalculateTicketSize, enforced
     * only by requireTicketSizeLimit.
     */
    public static final long MAXIMUM_TICKET_SIZE = 2000000; //2 Mb
    public static final String sDefaultTicketName = "Default";

    public final static String sJFTicketPrefix = "jft://";

    /**
     * Same layout as the job-folder prefix; RenameTicket and CopyTicket reject names with this
     * prefix, while load, save and delete pass them to the job server like ordinary job tickets.
     */
    public final static String sJFTTicketPrefix = "jftt://"; // template

    /**
     * Names with this prefix never reach a server; they are keys into sCache, built by
     * StoreInternalTicket as this prefix plus a task name.
     */
    static final String sINTTicketPrefix = "int://";

    static final char sTicketNameChars[] = new char[] {'/', ':', ';'};

    static private Map<String, AT_TTicket> sCache;

    /**
     * Maps a task name to the converter that LoadTicket applies to every loaded ticket of that
     * task; filled once by the static initializer below.
     */
    private static Map<String, TGFS_ITicketConverter> sConverters;

    // cloudstate
    public static final String sCloudStatusUnmatched = "";

    /**
     * Values returned by getCloudStatus, comparing the cloud copy's update time with the local
     * ticket time stamp.
     */
    public static final String sCloudStatusSynced = "Synced";
    public static final String sCloudStatusUpdated = "Updated";
    public static final String sCloudStatusOutdated = "Outdated";
    public static final String sCloudStatusNeedsResolving = "NeedsResolving";

    /**
     * Returned when the ticket has no cloud id but still has a local time stamp.
     */
    public static final String sCloudStatusRemoved = "Removed";


    /**
     * Converter classes are loaded by name through TGFS_TClassLoader, so each one registers only
     * if its class can be found and instantiated at class-load time.
     */
    static
    {
        String[] converters =
            new String[]{"com.ralletor.bg.core.server.elm.job.task.panel.JC_TTicketConverter",
                "com.dorviza.server.archive.panel.AR_TRestoreTicketConverter"};

        sConverters = new Hashtable<String, TGFS_ITicketConverter>(10);
        for (String converter : converters)
        {
            try
            {
                // Use reflection to fill a static Map
                TGFS_ITicketConverter ticketConverter =
                    (TGFS_ITicketConverter) TGFS_TClassLoader.LoadClass(converter).newInstance();
                // Keyed by the converter's own task name, so two converters reporting the same
                // task leave only the later one registered.
                sConverters.put(ticketConverter.getTaskName(), ticketConverter);
            }
            catch (Exception e)
            {
                // A converter that fails to load is reported and skipped; tickets of its task are
                // then returned by LoadTicket without conversion.
                e.printStackTrace();
            }
        }
    }

    // --------------------------------------------------------------------------------------------

    private TGFS_TTicket()
    {

    }

    /**
     * Builds the localization key by prefixing "tasks.", so task "pdf" is looked up as
     * "tasks.pdf".
     */
    public static String translateTaskName(String inTaskName)
    {
        return Loc.translate("tasks." + inTaskName);
    }

    public static String ShortTicketName(String inName)
    {
        int lastSlashPos;

        if (inName.endsWith("/"))
        {
            // For a name ending in "/", the search starts before the final slash, so "x/b/" gives
            // "b/" and keeps the trailing slash.
            lastSlashPos = inName.lastIndexOf('/', inName.length() - 2);
        }
        else
        {
            // Example "pdf/<a/>": the last '/' is followed by '>', so LastSlash searches again
            // before the '<' and finds index 3, giving the short name "<a/>".
            lastSlashPos = LastSlash(inName);
        }

        String shortName = inName;

        // A name without any separating slash is returned whole as its own short name.
        if (lastSlashPos != -1)
        {
            shortName = inName.substring(lastSlashPos + 1);
        }

        return shortName;
    }

    /**
     * Returns the task segment of a ticket name: "/pdf/x" and "pdf/x" both give "pdf", and for a
     * prefixed name the segment after the folder is used. If no separating slash follows the task
     * segment, NextSlash returns -1 and substring throws StringIndexOutOfBoundsException.
     */
    public static String TaskNameFromTicketName(String inName)
    {
        //	by default: first part of name
        int i = 0;
        if (inName.startsWith("/"))
        {
            i = 1;
        }
        else if (inName.startsWith(sJFTicketPrefix))
        {
            i = 1 + NextSlash(inName, sJFTicketPrefix.length());
        }
        else if (inName.startsWith(sJFTTicketPrefix))
        {
            i = 1 + NextSlash(inName, sJFTTicketPrefix.length());
        }
        else if (inName.startsWith(sINTTicketPrefix))
        {
            i = 1 + NextSlash(inName, sINTTicketPrefix.length());
        }
        return inName.substring(i, NextSlash(inName, i));
    }

    /**
     * Decides the cloud state from four values: the cloud id, the cloud copy's update time as
     * known in BG, the last update time, and the local time stamp.
     */
    public static String getCloudStatus(String inUId, Date inLastUpdateInBG, Date inLastUpdate, Date inTimeStamp)
    {
        // Without a cloud id the ticket was never matched, or it was matched before and the cloud
        // copy is gone, as shown by a remaining time stamp.
        if (inUId == null)
        {
            if (inTimeStamp == null)
            {
                return sCloudStatusUnmatched;
            }
            else
            {
                return sCloudStatusRemoved;
            }
        }
        try
        {
            // The cloud side counts as changed when its BG-side update time is later than
            // inLastUpdate. If the local time stamp is also later, both sides changed and the
            // ticket needs resolving.
            if ((inLastUpdateInBG != null) && (inLastUpdateInBG.compareTo(inLastUpdate) > 0))
            {
                //	if updated in cloud, check if also updated in BG => resolve
                if (inTimeStamp.compareTo(inLastUpdate) > 0)
                {
                    return sCloudStatusNeedsResolving;
                }
                else
                {
                    return sCloudStatusUpdated;
                }
            }
            else
            {
                // Nothing changed in the cloud: a local time stamp not after inLastUpdate means
                // synced, a later one means the cloud copy is outdated.
                if (inTimeStamp.compareTo(inLastUpdate) <= 0)
                {
                    return sCloudStatusSynced;
                }
                else
                {
                    return sCloudStatusOutdated;
                }
            }
        }
        catch (Exception ex)
        {
            // Date.compareTo throws NullPointerException for a null argument, so a missing
            // inLastUpdate or inTimeStamp ends up here and yields the unmatched status.
            ex.printStackTrace();
        }

        return sCloudStatusUnmatched;
    }

    public static String MakeFullTicketName(String inJobFolder, String inTaskName, String inPart)
    {
        String res = inPart;
        if (inTaskName != null)
        {
            res = inTaskName + '/' + inPart;
        }
        if (inJobFolder != null)
        {
            res = sJFTicketPrefix + inJobFolder + '/' + res;

        }
        return res;
    }

    public static boolean IsDefaultTicketName(String inName)
    {
        return ShortTicketName(inName).equals(sDefaultTicketName);
    }

    static boolean IsInternalTicketName(String inName)
    {
        return inName.startsWith(sINTTicketPrefix);
    }

    public final static String JobFolderFromTicketName(String inName)
    {
        String res = null;
        int pos = -1;
        if (inName.startsWith(sJFTicketPrefix))
        {
            pos = sJFTicketPrefix.length();
        }
        else if (inName.startsWith(sJFTTicketPrefix))
        {
            pos = sJFTTicketPrefix.length();
        }
        // Both prefixes have a positive length, so pos stays -1 only for names without either
        // prefix.
        if (pos > 0)
        {
            res = inName.substring(pos, NextSlash(inName, pos));
        }
        return res;
    }

    /**
     * Builds a job-folder reference for a ticket. It uses the ticket's own JID when present, and
     * otherwise asks the job server which job owns the ticket's folder URL. Returns null when
     * neither works or any call throws.
     */
    static BG_TJFRef JobFolderFromTicket(AT_TTicket inTTK) // JC_ started task?
    {
        BG_TJFRef res = null;
        try
        {
            String jid = inTTK.JID();
            BG_TURL url = inTTK.JobFolderURL();
            if ((jid != null) && (jid.length() > 0))
            {
                // The reference fields are name, URL, type, JID and wrapper; the wrapper slot
                // stays null here because no job wrapper was fetched.
                Object[] fields =
                    new Object[]{inTTK.JobName(), url, BG_TJFRef.sTypeJF, jid, null};
                res = new BG_TJFRef();
                res.SetRef(fields);
            }
            else if (url != null)
            {
                // No JID on the ticket, so the job is found through its folder URL and then loaded
                // to fill every reference field.
                J_TProxy jsp = Finder.getJobServer();
                if (jsp != null)
                {
                    jid = jsp.IsFolderOfJob(url);
                    if (jid != null)
                    {
                        J_TJobWrapper jw = jsp.GetJob(jid);
                        if (jw != null)
                        {
                            res = JW2JFRef(jw);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Fills the same five-field layout as JobFolderFromTicket from a job wrapper and keeps the
     * wrapper itself in the last slot. A null wrapper yields a reference whose fields are all
     * null.
     */
    private static BG_TJFRef JW2JFRef(J_TJobWrapper inJW)
    {
        Object[] data = new Object[5];
        if (inJW != null)
        {
            data[0] = inJW.getName();
            data[1] = inJW.getUrl();
            data[2] = BG_TJFRef.sTypeJF;
            data[3] = inJW.getJID();
            data[4] = inJW;
        }
        return new BG_TJFRef(data);
    }

    /**
     * Returns an array parallel to the ticket's inputs, holding each input's BG_TFileInfo when the
     * file server provides one and the input URL itself otherwise. The file server is asked once
     * for all inputs, and only if that call throws is each input queried separately.
     */
    static Object[] CalcInputsFromTicket(AT_TTicket inTTK)
    {
        Vector inputs = inTTK.Inputs();
        Object[] res = new Object[inputs.size()];
        FS_TProxy fs = Finder.getFileServer();
        Hashtable fsHin = new Hashtable(2);
        // The hint table asks the file server for the "Info" entry, which is read back from each
        // URL's result table below.
        fsHin.put("Info", "");
        Hashtable fsRet = null;
        try
        {
            fsRet = fs.Query(inputs, fsHin, false);
        }
        catch (Exception ex)
        {
            //	fall back to querying the inputs one by one
            ex.printStackTrace();
            fsRet = new Hashtable();
            for (BG_TURL url : (Vector<BG_TURL>) inputs)
            {
                try
                {
                    // The hint table is rebuilt before every single query so each call sees only
                    // the "Info" key; a failing URL is reported and left out of fsRet.
                    fsHin.clear();
                    fsHin.put("Info", "");
                    Hashtable hRet = fs.Query(url, fsHin, false);
                    fsRet.put(url, hRet);
                }
                catch (Exception iex)
                {
                    iex.printStackTrace();
                }
            }
        }

        // Inputs with no result table, or with an Info value of another type, fall back to their
        // URL, so the array never holds null for a URL that was in the inputs.
        for (int i = 0; i < res.length; ++i)
        {
            BG_TURL url = (BG_TURL) inputs.elementAt(i);
            Hashtable fi = (Hashtable) fsRet.get(url);
            if (fi != null)
            {
                Object info = fi.get("Info");
                if (info instanceof BG_TFileInfo)
                {
                    res[i] = info;
                }
                else
                {
                    res[i] = url;
                }
            }
            else
            {
                res[i] = url;
            }
        }
        return res;
    }

    static String StoreInternalTicket(String inTaskName, AT_TTicket inTicket)
    {
        if (sCache == null)
        {
            sCache = new Hashtable<String, AT_TTicket>(5);
        }

        String name = sINTTicketPrefix + inTaskName;

        sCache.put(name, inTicket);

        return name;
    }

    /**
     * Removing an unknown key, or calling before any ticket was stored, has no effect.
     */
    static void FreeInternalTicket(String inRef)
    {
        if (sCache == null)
        {
            return;
        }
        sCache.remove(inRef);
    }

    /**
     * Fetches the stored attribute table of a ticket-server ticket: null for a null name or an
     * empty result, an exception for job tickets or a missing ticket server.
     */
    static Hashtable<String, Object> GetTicketAttributes(final String inName) throws Exception
    {
        Hashtable<String, Object> res = null;
        if (inName == null)
        {
            return res;
        }
        if (JobFolderFromTicketName(inName) != null)
        {
            throw new Exception("Not supported for Job Tickets");
        }
        AT_TProxy tkp = Finder.getTicketServer();
        if (tkp == null)
        {
            throw new Exception("TicketServer null");
        }
        // The short name is escaped because the ticket server matches it as a pattern; without
        // escaping, a name containing '*' or '?' could match other tickets.
        BG_TList bgl = tkp.TicketAttributes(TaskNameFromTicketName(inName), escapeForBG_TStringMatching(ShortTicketName(inName)));
        if ((bgl != null) && !bgl.isEmpty())
        {
            // Only the first matching entry is used.
            res = (Hashtable<String, Object>) bgl.elementAt(0);
        }
        return res;
    }

    /**
     * Copies the editable attributes (public flag, lock, description, tags) from inTKT onto the
     * ticket freshly loaded from its store, stamps time and user, and saves it. Returns the saved
     * ticket rather than inTKT.
     */
    static AT_TTicket SaveTicketAttributes(final AT_TTicket inTKT, final String inTicketName)
        throws Exception
    {
        // Checks run in this order: deprecated or unknown task, public job ticket, then the
        // default name, which only job tickets may use.
        requireNonDeprecatedTask(inTicketName);
        AT_TTicket res;
        final String theJobFolder = JobFolderFromTicketName(inTicketName);
        boolean isJobTicket = (theJobFolder != null);
        if (isJobTicket && inTKT.Public())
        {
            throw new Exception(Loc.translate("tgf.error.JobTicketsCannotBePublic"));
        }
        if (!isJobTicket && IsDefaultTicketName(inTicketName))
        {
            throw new Exception(Loc.translate("tgf.tickedt.msg.DEF_NO_WRITE"));
        }
        res = LoadTicket(inTicketName);
        // A lock without a LockedBy user marks a built-in ticket, which cannot be rewritten; a
        // lock held by a user does not block saving.
        if (res.Locked())
        {
            if (res.LockedBy() == null)
            {
                throw new Exception(Loc.translate("tgf.ticket.msg.BUILT_IN_NO_WRITE"));
            }
        }
        res.SetPublic(inTKT.Public());
        res.SetLocked(inTKT.Locked());
        // LockedBy is kept only when the incoming ticket is locked, so unlocking also clears the
        // lock owner.
        res.SetLockedBy((inTKT.Locked()) ? inTKT.LockedBy() : null);
        res.SetUsrDescription(inTKT.GetUsrDescription());
        res.setTags(inTKT.getTags());
        res.SetCreationTime();
        res.SetUserName(UserInfo.Who());
        // You shouldn't be allowed to remove your own write rights
        if (res.LockedBy() != null)
        {
            // note: this should be 'in memory' stuff; no save should be done here
            res.SetLocked(false);
            res.SetLockedBy(null);
        }

        // SaveTicket applies the name, deprecation, size and default-name rules again before
        // writing.
        SaveTicket(res, inTicketName);

        return res;
    }

    /**
     * Reports whether a ticket named inName exists next to the ticket named inTask. Any failure,
     * including a missing server, counts as not existing.
     */
    static boolean ExistsTicket(String inTask, String inName)
    {
        AT_TTicket tkt = null;
        try
        {
            String theJobFolder = JobFolderFromTicketName(inTask);
            if (theJobFolder != null)
            {
                J_TProxy jsp = Finder.getJobServer();
                if (jsp == null)
                {
                    throw new Exception("JobServer null");
                }
                String theOldName = null;
                final int thePrefix = theJobFolder.length() + 1;

                if (inTask.startsWith(sJFTicketPrefix))
                {
                    theOldName = inTask.substring(thePrefix + sJFTicketPrefix.length());
                    theOldName = theOldName.substring(0, theOldName.lastIndexOf('/') + 1) + inName;
                    tkt = jsp.LoadJobTicket(theJobFolder, theOldName);
                }
            }
            else
            {
                AT_TProxy tkp = Finder.getTicketServer();
                if (tkp == null)
                {
                    throw new Exception("TicketServer null");
                }
                // Outside job folders the name is rebuilt as "<task>/<inName>" from inTask's task
                // segment.
                tkt = tkp.Load(MakeFullTicketName(null, TaskNameFromTicketName(inTask), inName));
            }
        }
        catch (Exception ex)
        {
        }
        return (tkt != null);
    }

    /**
     * Sets or clears the public flag on ticket-server tickets in one call to the server. Every
     * name is validated before anything is changed, so one job ticket, default ticket or
     * deprecated task aborts the whole list with no partial update.
     */
    static void MakePublic(List<String> inList, boolean inFlag) throws Exception
    {
        for (String inName : inList)
        {
            requireNonDeprecatedTask(inName);
            if (JobFolderFromTicketName(inName) != null)
            {
                throw new Exception(Loc.translate("tgf.error.JobTicketsCannotBePublic"));
            }
            if (IsDefaultTicketName(inName))
            {
                throw new Exception(Loc.translate("tgf.tickedt.msg.DEF_NO_WRITE"));
            }
        }

        // One attribute map is shared by every entry, so all tickets get the same flag, time and
        // user.
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("Public", inFlag);
        attributes.put("CreationTime", new Date());
        attributes.put("UserName", UserInfo.Who());

        List attributesList = new ArrayList<>(inList.size());
        for (int i = 0; i < inList.size(); i++)
        {
            attributesList.add(attributes);
        }

        AT_TProxy tkp = Finder.getTicketServer();
        tkp.SetTicketAttributes(inList, attributesList);
    }

    /**
     * Renames a ticket to inPart within its task and returns the new full name. For job tickets
     * the result is null when the job server reports failure. Template names are rejected.
     */
    static String RenameTicket(String inName, String inPart) throws Exception
    {
        String theNewName = null;
        String theJobFolder = JobFolderFromTicketName(inName);
        if (theJobFolder != null)
        {
            J_TProxy jsp = Finder.getJobServer();
            if (jsp == null)
            {
                throw new Exception("JobServer null");
            }
            boolean result;
            if (inName.startsWith(sJFTicketPrefix))
            {
                String theOldName =
                    inName.substring(theJobFolder.length() + 1 + sJFTicketPrefix.length());
                result = jsp.RenameJobTicket(theJobFolder, theOldName, inPart);
                if (result)
                {
                    theNewName =
                        MakeFullTicketName(theJobFolder, TaskNameFromTicketName(inName), inPart);
                }
            }
            else
            { // Template ticket
                throw new Exception("template tickets not supported.");
            }
        }
        else
        {
            AT_TProxy tkp = Finder.getTicketServer();
            if (tkp == null)
            {
                throw new Exception("TicketServer null");
            }

            theNewName = MakeFullTicketName(null, TaskNameFromTicketName(inName), inPart);

            // The server move is skipped when the short name is unchanged, but the rename is still
            // broadcast below.
            if (!ShortTicketName(inName).equals(ShortTicketName(theNewName)))
            {
                tkp.Move(inName, theNewName);
            }

            //	as we have renamed a BG ticket, we have to notify everyone
            Hashtable<String, Object> eb = new Hashtable<String, Object>(3);
            // Listeners see the old name under "ID" and the new one under "NewName"; the "tgfs"
            // type is what the ticket tree listens for.
            eb.put("Operation", "TicketRenamed");
            eb.put("ID", inName);
            eb.put("NewName", theNewName);
            eb.put("Type", "tgfs"); // used by the TTicketTree, doesn't work with the normal listener
            Finder.getEBListener().Broadcast(eb);
        }
        // done
        return theNewName;
    }

    /**
     * Rejects a name whose task has no registered application or whose application is deprecated.
     * Returns the name unchanged so callers can use it inline.
     */
    static String requireNonDeprecatedTask(String inTaskTicketName) throws Exception
    {
        String taskName = TaskNameFromTicketName(inTaskTicketName);
        TGF_TApplication application = TGFS_TActions.GetApplication(taskName);
        if (application == null)
        {
            throw new Exception(Loc.translate("tgf.msg.NOT_AVAILABLE", taskName));
        }
        else if (application.IsDeprecated())
        {
            throw new Exception(Loc.translate("tgf.msg.deprecatedtask",
                application.getLocalizedTaskName()));
        }
        return inTaskTicketName;
    }

    /**
     * The size limit applies only when either FlexInfo flag checked here is set; otherwise any
     * size passes.
     */
    static void requireTicketSizeLimit(AT_TTicket inTicket) throws Exception
    {
        if (BG_TPerm.FlexInfo("aesaas") || BG_TPerm.FlexInfo("aeps2"))
        {
            // The measured size is the compressed serialized size, so a ticket may be larger in
            // memory than the limit it passes.
            final int ticketSize = CalculateTicketSize(inTicket);
            if (ticketSize > MAXIMUM_TICKET_SIZE)
            {
                BG_TSizeFormatter sizeFormatter = new BG_TSizeFormatter();
                throw new TGFS_ETicketSizeLimitExceededException(Loc.translate(
                    "tgf.message.TICKET_SIZE_TOO_BIG",
                    sizeFormatter.getString(Long.valueOf(ticketSize)),
                    sizeFormatter.getString(Long.valueOf(MAXIMUM_TICKET_SIZE))), ticketSize,
                    		MAXIMUM_TICKET_SIZE);
            }
        }
    }

    /**
     * Copies a ticket under the short name inPart, optionally into another job folder, and returns
     * the new full name. The result is null when the job server reports failure. Template names
     * are rejected.
     */
    static String CopyTicket(String inFrom, String inPart, String inDestFolder) throws Exception
    {
        //	TODO inFrom may be "jft://" or "int://" or another TASName! take care of that
        requireNonDeprecatedTask(inFrom);
        String theNewName = null;
        String theJobFolder = JobFolderFromTicketName(inFrom);
        if (theJobFolder != null)
        {
            J_TProxy jsp = Finder.getJobServer();
            if (jsp == null)
            {
                throw new Exception("JobServer null");
            }
            String theOldName = null;
            final int thePrefix = theJobFolder.length() + 1;
            final boolean normal = inFrom.startsWith(sJFTicketPrefix);
            if (normal)
            {
                theOldName = inFrom.substring(thePrefix + sJFTicketPrefix.length());
            }
            else
            {
                //	Template
                theOldName = inFrom.substring(thePrefix + sJFTTicketPrefix.length());
            }
            if (normal)
            {
                if (inDestFolder != null)
                {
                    // The job server copies between folders itself; the new name is built in the
                    // destination folder under the source's task.
                    if (jsp.CopyJobTicket(theJobFolder, theOldName, inDestFolder, inPart))
                    {
                        theNewName =
                            MakeFullTicketName(inDestFolder, TaskNameFromTicketName(inFrom), inPart);
                    }
                }
                else
                {
                    //	same folder, so let's copy the old way
                    AT_TTicket theTicket = LoadTicket(inFrom);

                    // Rename the ticket to the new name
                    String shortName = ReplaceName(inFrom, inPart);

                    // Renaming of a ticket can only give a difference in the base name, for the rest it remains the same
                    SaveTicket(theTicket, shortName);
                    theNewName = shortName;
                }
            }
            else
            { // Template ticket
                throw new Exception("template tickets not supported.");
            }
        }
        else
        {
            AT_TProxy tkp = Finder.getTicketServer();
            if (tkp == null)
            {
                throw new Exception("TicketServer null");
            }

            if (inDestFolder != null)
            {
                AT_TTicket theTicket = LoadTicket(inFrom);
                // Copying a ticket-server ticket into a job folder always produces a private
                // ticket, since job tickets cannot be public.
                theTicket.SetPublic(false); // new ticket is private

                // Rename the ticket to the new name and add the jobfolder
                String shortName = ReplaceName(inFrom, inPart);

                if (!shortName.startsWith("/"))
                {
                    shortName = "/" + shortName;
                }

                theNewName = "jft://" + inDestFolder + shortName;

                SaveTicket(theTicket, theNewName);
            }
            else
            {
                // Create the new name
                theNewName = MakeFullTicketName(null, TaskNameFromTicketName(inFrom), inPart);

                // Within the ticket server the server copies directly, to "<task>/<inPart>".
                tkp.Copy(inFrom, theNewName);
            }
        }
        return theNewName;
    }

    /**
     * Loads a ticket through the store chosen by its name prefix and returns null when the store
     * has none. If a converter is registered for the ticket's task, its non-null result replaces
     * the loaded ticket and is written back under the same name.
     */
    public static AT_TTicket LoadTicket(String inRef) throws Exception
    {
        AT_TProxy tkp = null;
        AT_TTicket tkt = null;
        if (inRef.startsWith(sINTTicketPrefix))
        {
            // Internal names are read from sCache only.
            tkt = sCache.get(inRef);
        }
        else
        {
            String theJobFolder = JobFolderFromTicketName(inRef);
            if (theJobFolder != null)
            {
                J_TProxy jsp = Finder.getJobServer();
                if (jsp == null)
                {
                    throw new Exception("JobServer null");
                }
                String theOldName = null;
                final int thePrefix = theJobFolder.length() + 1;

                if (inRef.startsWith(sJFTicketPrefix))
                {
                    theOldName = inRef.substring(thePrefix + sJFTicketPrefix.length());
                    tkt = jsp.LoadJobTicket(theJobFolder, theOldName);
                }
                else
                {
                    // template ticket
                    theOldName = inRef.substring(thePrefix + sJFTTicketPrefix.length());
                    tkt = jsp.LoadJobTicket(theJobFolder, theOldName);
                }
            }
            else
            {
                tkp = Finder.getTicketServer();
                if (tkp == null)
                {
                    throw new Exception("TicketServer null");
                }
                tkt = tkp.Load(inRef);
            }
        }
        if (tkt != null)
        {
            TGFS_ITicketConverter theConverter = sConverters.get(tkt.TaskName());
            if (theConverter != null)
            {
                AT_TTicket transTicket = theConverter.ConvertTicket(tkt);
                if (transTicket != null)
                {
                    tkt = transTicket;
                    // Saving the converted ticket runs the full SaveTicket checks, so a conversion
                    // can make LoadTicket throw, for example on size.
                    SaveTicket(tkt, inRef);
                }
            }
        }
        return tkt;
    }

    /**
     * Writes a ticket to the store chosen by its name prefix, after the deprecation and size
     * checks. It renames every step to match the name, except for internal names. Returns the
     * ticket server's result for plain names and null for internal and job tickets.
     */
    public static Number SaveTicket(AT_TTicket inTicket, String inFullName) throws Exception
    {
        Object oldRelaunchReport = null;
        try
        {
            // A "swft" ticket's RelaunchReport parameter is taken out for the duration of the
            // save, so it is neither stored nor counted in the size check; the finally block puts
            // it back even when saving fails.
            if (inTicket != null && "swft".equals(inTicket.TaskName()) && inTicket.Parameters().containsKey("RelaunchReport"))
            {
                oldRelaunchReport = inTicket.Parameters().get("RelaunchReport");
                inTicket.Parameters().remove("RelaunchReport");
            }
            requireNonDeprecatedTask(inFullName);
            requireTicketSizeLimit(inTicket);
            // Internal tickets replace the cache entry as they are, without renaming or the
            // default-name check.
            if (inFullName.startsWith(sINTTicketPrefix))
            {
                sCache.put(inFullName, inTicket); // change cache
            }
            else
            {
                final String theJobFolder = JobFolderFromTicketName(inFullName);
                // Make sure that you can't save the default ticket in the database
                // unless it is in the context of a job.
                if (IsDefaultTicketName(inFullName) && (theJobFolder == null))
                {
                    // The default name is refused outside job folders, with a separate message
                    // when the ticket carries chained steps.
                    if (IsChainTicket(inTicket))
                    {
                        throw new Exception(Loc.translate("tgf.tickedt.msg.DEF_NO_CHAIN"));
                    }
                    else
                    {
                        throw new Exception(Loc.translate("tgf.tickedt.msg.DEF_NO_WRITE"));
                    }
                }

                // Renaming happens before the store call, so the saved ticket and every chained
                // step carry names matching inFullName.
                SetTicketName(inTicket, theJobFolder, ShortTicketName(inFullName)); // rename the ticket's main task and children

                if (theJobFolder != null)
                {
                    J_TProxy jsp = Finder.getJobServer();
                    if (jsp == null)
                    {
                        throw new Exception("JobServer null");
                    }
                    String theOldName = null;
                    final int thePrefix = theJobFolder.length() + 1;
                    if (inFullName.startsWith(sJFTicketPrefix))
                    {
                        theOldName = inFullName.substring(thePrefix + sJFTicketPrefix.length());
                        jsp.SaveJobTicket(theJobFolder, theOldName, inTicket);
                    }
                    else
                    {
                        // template ticket
                        theOldName = inFullName.substring(thePrefix + sJFTTicketPrefix.length());
                        jsp.SaveJobTicket(theJobFolder, theOldName, inTicket);
                    }
                }
                else
                {
                    AT_TProxy tkp = Finder.getTicketServer();
                    // The lock owner is cleared on the ticket passed in, so the caller's object no
                    // longer holds that lock after the save.
                    if (inTicket.LockedBy() != null)
                    {
                        // note: this should be 'in memory' stuff; no save should be done here
                        inTicket.SetLocked(false);
                        inTicket.SetLockedBy(null);
                    }
                    return tkp.Save(inFullName, inTicket);
                }
            }
            return null;
        }
        finally
        {
            // The restore runs only when a RelaunchReport value was taken out above.
            if (oldRelaunchReport != null)
            {
                inTicket.Parameters().put("RelaunchReport", oldRelaunchReport);
            }
        }
    }

    /**
     * Deletes a ticket through the store chosen by its prefix. Ticket-server deletions are
     * broadcast to listeners. The default ticket may be deleted only inside a job folder.
     */
    public static void DeleteTicket(String inFullName) throws Exception
    {
        if (IsDefaultTicketName(inFullName) && (JobFolderFromTicketName(inFullName) == null))
        {
            throw new Exception("tgf.message.DEFAULT_TICKET_CANNOT_BE_DELETED");
        }
        if (inFullName.startsWith(sINTTicketPrefix))
        {
            sCache.remove(inFullName);
        }
        else
        {
            String theJobFolder = JobFolderFromTicketName(inFullName);
            if (theJobFolder != null)
            {
                J_TProxy jsp = Finder.getJobServer();
                if (jsp == null)
                {
                    throw new Exception("JobServer null");
                }
                String theOldName = null;
                final int thePrefix = theJobFolder.length() + 1;

                if (inFullName.startsWith(sJFTicketPrefix))
                {
                    theOldName = inFullName.substring(thePrefix + sJFTicketPrefix.length());
                    jsp.DeleteJobTicket(theJobFolder, theOldName);

                }
                else
                {
                    // template ticket

                    theOldName = inFullName.substring(thePrefix + sJFTTicketPrefix.length());
                    jsp.DeleteJobTicket(theJobFolder, theOldName);
                }
            }
            else
            {
                AT_TProxy tkp = Finder.getTicketServer();
                if (tkp == null)
                {
                    throw new Exception("TicketServer null");
                }
                tkp.Delete(inFullName);
                //	as we have deleted a BG ticket, we have to notify everyone
                Hashtable<String, Object> eb = new Hashtable<String, Object>(3);
                eb.put("Operation", "TicketDeleted");
                eb.put("ID", inFullName);
                eb.put("Type", "tgfs");// used by the TTicketTree, doesn't work with the normal listener
                // Only ticket-server deletions are broadcast; removing internal or job tickets
                // sends no event.
                Finder.getEBListener().Broadcast(eb);
            }
        }
    }

    /**
     * Measures a ticket by serializing it through gzip into a stream that only counts bytes, and
     * returns the compressed size in bytes.
     */
    static int CalculateTicketSize(AT_TTicket inTKT) throws IOException
    {
        NopOutputStream nos = new NopOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(nos);
        BG_TOutputStream bgOutputStream = new BG_TOutputStream(gzipOutputStream);
        bgOutputStream.WriteObject(inTKT);
        gzipOutputStream.flush();
        // Closing the gzip stream writes its remaining compressed data and trailer, which must be
        // counted before size() is read.
        gzipOutputStream.close();
        return nos.size();
    }

    static AT_TTicket CleanTicket(final AT_TTicket inTicket)
    {
        return CleanTicket(inTicket, true);
    }

    /**
     * Strips run-specific data from a ticket and all its chained and sequence tickets. With inCopy
     * true it works on the object returned by UTL_TObjectCopier.Copy instead of inTicket; with
     * false it changes inTicket itself.
     */
    static AT_TTicket CleanTicket(final AT_TTicket inTicket, boolean inCopy)
    {
        AT_TTicket tkt = (inCopy) ? (AT_TTicket) UTL_TObjectCopier.Copy(inTicket) : inTicket;
        DoClean(tkt);
        Hashtable chain = tkt.TicketChain();
        if ((chain != null) && (chain.size() > 0))
        {
            for (Enumeration e = chain.elements(); e.hasMoreElements(); )
            {
                AT_TTicket tk2 = (AT_TTicket) e.nextElement();
                // Nested tickets are reached through tkt, so they are cleaned with inCopy false.
                CleanTicket(tk2, false);
            }
        }

        if (tkt.IsSequence())
        {
            Vector seqTickets = tkt.SequenceTickets();
            for (int i = 0; i < seqTickets.size(); i++)
            {
                CleanTicket((AT_TTicket) seqTickets.elementAt(i), false);
            }
        }
        return tkt;
    }

    /**
     * Removes the task-info keys that belong to one execution, such as ids, status, timings and
     * job folder data, and empties the inputs, outputs and results.
     */
    private static void DoClean(final AT_TTicket inTicket)
    {
        Hashtable ti = inTicket.TaskInfo();
        ti.remove("ID");
        ti.remove("LogID");
        ti.remove("WFID");
        ti.remove("ExecutionStatus");
        ti.remove("OutputBaseName");
        ti.remove("Finished");
        ti.remove("Started");
        ti.remove("Ended");
        ti.remove("SourceType");
        ti.remove("JID");
        ti.remove("OrderId");
        ti.remove("JobFolder");
        ti.remove("JobFolderURL");
        ti.remove("JobName");
        ti.remove("Inputfolder");
        ti.remove("ResultsFromPreviousTask");

        // Output name and directory are dropped only when a device name is set; tickets without a
        // device keep their output location.
        String inPrinter = (String) ti.get("DeviceName");
        if (inPrinter != null && inPrinter.length() > 0)
        {
            ti.remove("OutputName");
            ti.remove("OutputName_TE");
            ti.remove("OutputDir");
            ti.remove("OutputDir_TE");
        }

        inTicket.Inputs().removeAllElements();
        inTicket.Outputs().removeAllElements();
        inTicket.Results().clear();
    }

    /**
     * Counts the ticket and every step chained after it, so a single ticket gives 1 and null gives
     * 0.
     */
    private static int CountSteps(final AT_TTicket inTicket)
    {
        int count = 0;
        AT_TTicket tk = inTicket;
        while (tk != null)
        {
            tk = NextStep(tk);
            ++count;
        }
        return count;
    }

    /**
     * True only when the ticket has at least one chained step; a null or empty chain means a
     * single-step ticket.
     */
    static boolean IsChainTicket(AT_TTicket inTicket)
    {
        Hashtable chain = inTicket.TicketChain();
        return (chain != null) ? (chain.size() > 0) : false;
    }

    /**
     * True only when the ticket info holds a non-empty "Notification" list.
     */
    static boolean hasNotifications(AT_TTicket inTK)
    {
        Hashtable ti = inTK.TicketInfo();
        if (ti == null)
        {
            return false;
        }
        BG_TList lst = (BG_TList) ti.get("Notification");
        if (lst != null && (lst.size() > 0))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Finds a step by a name that TGFS_TTicketStepModel splits into a real task name and an
     * occurrence number. It returns the step whose task matches for that occurrence, counted from
     * 0 along the chain, and null when the chain has fewer matches.
     */
    static AT_TTicket FindStep(final AT_TTicket inTicket, String inTaskName)
    {
        if (inTicket == null)
        {
            return null;
        }
        AT_TTicket res = null;
        int nOccur = TGFS_TTicketStepModel.OccurTaskName(inTaskName);
        String rlTaskName = TGFS_TTicketStepModel.RealTaskName(inTaskName);

        int n = -1;
        AT_TTicket childTicket = inTicket;
        while ((res == null) && (childTicket != null))
        {
            if (rlTaskName.equals(childTicket.TaskName()))
            {
                // n starts at -1 and is raised on each match, so occurrence 0 selects the first
                // matching step.
                if (nOccur == ++n)
                {
                    res = childTicket;
                }
            }
            if (res == null)
            {
                childTicket = NextStep(childTicket);
            }
        }
        return res;
    }

    // ---

    static AT_TTicket NextStep(final AT_TTicket inTicket)
    {
        AT_TTicket res = null;
        Hashtable chain = inTicket.TicketChain();
        if (chain == null)
        {
            return res;
        }
        // The chain table is treated as holding at most one next step; with more entries, the one
        // returned depends on Hashtable enumeration order.
        for (Enumeration e = chain.elements(); e.hasMoreElements(); )
        {
            res = (AT_TTicket) e.nextElement();
            break; // only one
        }
        return res;
    }

    /**
     * Lists the step names along the chain from the head. Repeated tasks are given distinct names
     * by TGFS_TTicketStepModel.DuplTaskName, using how often that task appeared earlier; for pdf,
     * ps, pdf the counts passed are 0, 0 and 1.
     */
    static ArrayList<String> ParseChainTicket(final AT_TTicket inTK)
    {
        ArrayList<String> taskNames = new ArrayList<String>(10);
        if (inTK != null)
        {
            for (AT_TTicket tk = inTK; tk != null; tk = NextStep(tk))
            {
                String inTaskName = tk.TaskName();
                taskNames.add(TGFS_TTicketStepModel.DuplTaskName(inTaskName, CountOccur(taskNames,
                    inTaskName)));
            }
        }
        return taskNames;
    }

    /**
     * Entries may already carry a duplicate marker, so each is reduced to its real task name
     * before comparing with inName.
     */
    static int CountOccur(ArrayList<String> inArray, String inName)
    {
        int res = 0;
        for (int i = 0; i < inArray.size(); ++i)
        {
            // Only entries whose real task name is inName are counted.
            if (TGFS_TTicketStepModel.RealTaskName(inArray.get(i)).equals(inName))
            {
                ++res;
            }
        }
        return res;
    }

    /**
     * Searches the chain depth-first below the head, whose own task is never compared. The first
     * step whose task equals inPart's task is replaced, under the same key; the old step's own
     * chain goes with it, so inPart must carry any steps that should follow. Returns whether a
     * step was replaced.
     */
    static boolean ReplaceStep(final AT_TTicket inTicket, final AT_TTicket inPart)
    {
        boolean res = false;
        String taskName = inPart.TaskName();
        Hashtable chain = inTicket.TicketChain();
        if (chain == null)
        {
            return res;
        }
        Enumeration e = chain.keys();
        while ((!res) && e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            AT_TTicket tk = (AT_TTicket) chain.get(key);
            if (taskName.equals(tk.TaskName()))
            {
                res = true;
                chain.put(key, inPart);
            }
            else
            {
                // Recursing into the non-matching step covers the steps further down the chain.
                res = ReplaceStep(tk, inPart);
            }
        }
        return res;
    }

    /**
     * Attaches tobe after the last step of inTK's chain under inKey and returns how many existing
     * steps run tobe's task. n ends as the number of existing steps, which is also tobe's new
     * position with the head counted as 0.
     */
    static int AppendStep(AT_TTicket inTK, final AT_TTicket tobe, String inKey)
    {
        int res = 0;
        AT_TTicket tk = inTK;
        int n = 1;
        while (true)
        {
            if (tk.TaskName().equals(tobe.TaskName()))
            {
                ++res;
            }
            AT_TTicket tk1 = NextStep(tk);
            if (tk1 == null)
            {
                break;
            }
            tk = tk1;
            n++;
        }
        tk.AddChain(inKey, tobe);
        // The public parameters must be rebased after linking, because tobe's constraints move to
        // the head ticket under tobe's new position.
        insertStepPublicParameters(inTK, tobe, n);
        return res;
    }

    /**
     * Moves the public parameter groups of inToBe into inTk's list for a step inserted at chain
     * position inIndex, with the head at 0. Option names address a step as "TicketChain[k]/path",
     * where k is the step's position minus one; an unprefixed name refers to the ticket that owns
     * the parameters.
     */
    private static void insertStepPublicParameters(AT_TTicket inTk, AT_TTicket inToBe, int inIndex)
    {
        Vector publicParameters = inTk.PublicParameters();
        // Only names with an index followed by a slash and a path match; other names count as
        // unprefixed.
        final Pattern PTRN = Pattern.compile("^TicketChain\\[(\\d+)\\]/(.+)");
        int count = CountSteps(inToBe);
        for (AT_TPublicParameterGroup group : (Vector<AT_TPublicParameterGroup>) publicParameters)
        {
            Vector children = group.getChildren();
            if (children == null)
            {
                continue;
            }
            for (AT_TPublicParameter parConstraint : (Vector<AT_TPublicParameter>) children)
            {
                Vector parents = parConstraint.getOptionNames();
                if (parents == null)
                {
                    continue;
                }
                for (int i = 0; i < parents.size(); ++i)
                {
                    String parent = (String) parents.elementAt(i);
                    Matcher m = PTRN.matcher(parent);
                    if (m.matches())
                    {
                        int nStepParent = Integer.parseInt(m.group(1));
                        // References to the insertion position or later are shifted by the number
                        // of inserted steps. Inserting a two-step ticket at position 2 turns
                        // "TicketChain[1]/x" into "TicketChain[3]/x".
                        if (nStepParent >= (inIndex - 1))
                        {
                            final String childPath = m.group(2);
                            if (childPath.startsWith("/"))
                            {
                                // Both branches produce "TicketChain[k]/path" with exactly one
                                // slash after the index.
                                parents.set(i, "TicketChain[" + (nStepParent + count) + "]"
                                    + childPath);
                            }
                            else
                            {
                                parents.set(i, "TicketChain[" + (nStepParent + count) + "]"
                                    + "/" + childPath);
                            }
                        }
                    }

                }
            }
        }
        // The inserted head lands at position inIndex, so its unprefixed names receive this
        // prefix; at inIndex 2, "x" becomes "TicketChain[1]/x".
        String chainPrefix = "TicketChain[" + (inIndex - 1) + "]";
        List toBePublicParameter = inToBe.PublicParameters();
        int j = 0;
        for (AT_TPublicParameterGroup group : (List<AT_TPublicParameterGroup>) toBePublicParameter)
        {
            Vector children = group.getChildren();
            if (children == null)
            {
                continue;
            }
            for (AT_TPublicParameter parConstraint : (Vector<AT_TPublicParameter>) children)
            {
                Vector parents = parConstraint.getOptionNames();
                if (parents == null)
                {
                    continue;
                }
                for (int i = 0; i < parents.size(); ++i)
                {
                    String parent = (String) parents.elementAt(i);
                    Matcher m = PTRN.matcher(parent);
                    if (m.matches())
                    {
                        int nStepParent = Integer.parseInt(m.group(1));
                        final String childPath = m.group(2);
                        if (childPath.startsWith("/"))
                        {
                            // Indexes inside the inserted chain are relative to its own head, so
                            // adding inIndex gives their position in the combined chain.
                            parents.set(i, "TicketChain[" + (nStepParent + inIndex) + "]"
                                + childPath);
                        }
                        else
                        {
                            parents.set(i, "TicketChain[" + (nStepParent + inIndex) + "]" + "/"
                                + childPath);
                        }
                    }
                    else
                    {
                        if (parent.startsWith("/"))
                        {
                            parents.set(i, chainPrefix + parent);
                        }
                        else
                        {
                            parents.set(i, chainPrefix + "/" + parent);
                        }

                    }
                }
            }
            // Groups are inserted starting at index inIndex, in their original order, and appended
            // when that index is past the end of the list.
            if ((inIndex + j) <= publicParameters.size())
            {
                publicParameters.add((inIndex + j), group);
            }
            else
            {
                publicParameters.add(group);
            }
            j++;
        }
        // The moved groups now belong to inTk's list, so the inserted ticket is left without
        // public parameters.
        inToBe.SetPublicParameters(null);
    }

    /**
     * Drops from inTk's list the constraints that point at the step being removed from position
     * inIndex, and renumbers the references to steps after it. Removing position 2 deletes
     * constraints on "TicketChain[1]/..." and turns "TicketChain[3]/y" into "TicketChain[2]/y".
     */
    private static void removeStepPublicParameters(AT_TTicket inTk, AT_TTicket inToBe, int inIndex)
    {
        Vector publicParameters = inTk.PublicParameters();
        final Pattern PTRN = Pattern.compile("^TicketChain\\[(\\d+)\\]/(.+)");
        Set<AT_TPublicParameterGroup> toBeRemoved = new HashSet<AT_TPublicParameterGroup>();
        // Exactly one step is removed, so later indexes always drop by one.
        int delPos = 1;
        for (AT_TPublicParameterGroup group : (Vector<AT_TPublicParameterGroup>) publicParameters)
        {
            Vector children = group.getChildren();
            if (children == null)
            {
                continue;
            }
            Iterator it = children.iterator();
            while (it.hasNext())
            {
                AT_TPublicParameter parConstraint = (AT_TPublicParameter) it.next();
                Vector parents = parConstraint.getOptionNames();
                if (parents == null)
                {
                    continue;
                }
                for (int i = 0; i < parents.size(); ++i)
                {
                    String parent = (String) parents.elementAt(i);
                    Matcher m = PTRN.matcher(parent);
                    if (m.matches())
                    {
                        int nStepParent = Integer.parseInt(m.group(1));
                        // The whole constraint goes when any of its option names points at the
                        // removed step; the break stops checking its other names.
                        if (nStepParent == (inIndex - 1))
                        {
                            it.remove();
                            toBeRemoved.add(group);
                            break; // empty groups are removed after the loop
                        }
                        else if (nStepParent >= inIndex)
                        {
                            final String childPath = m.group(2);
                            // When the head is removed, references to position 1 lose their prefix
                            // because that step becomes the new head: "TicketChain[0]/x" becomes
                            // "x".
                            if (nStepParent >= delPos)
                            {
                                if (childPath.startsWith("/"))
                                {
                                    parents.set(i, "TicketChain[" + (nStepParent - delPos) + "]"
                                        + childPath);
                                }
                                else
                                {
                                    parents.set(i, "TicketChain[" + (nStepParent - delPos) + "]"
                                        + "/" + childPath);
                                }
                            }
                            else
                            {
                                parents.set(i, childPath);
                            }
                        }
                    }
                    else
                    {
                        // there is no parent specification
                        // by default referencing to the the first step
                        // so we need to remove it for the first step
                        // where we will relocate the constraint
                        if (inIndex == 0)
                        {
                            it.remove();
                            toBeRemoved.add(group);
                            break; // empty groups are removed after the loop
                        }
                    }
                }
            }
        }
        // Emptied groups are removed only after iteration, because removing them from
        // publicParameters inside the loop over it would fail; groups that still hold constraints
        // stay.
        for (AT_TPublicParameterGroup group : toBeRemoved)
        {
            if ((group.getChildren() == null) || group.getChildren().isEmpty())
            {
                publicParameters.remove(group);
            }
        }
        if (inIndex == 0)
        {
            // always move the publicParameterConstraints from a removed step 1
            // to the next step 1
            AT_TTicket step1 = NextStep(inTk);
            // When the head is removed, its adjusted list is handed to the second step, which
            // OmitStep returns as the new head.
            step1.SetPublicParameters(publicParameters);
        }
    }

    // return[0]=head ticket of the resulting chain
    // return[1]=number of steps with the same task as tobe
    static Object[] InsertBeforeStep(final AT_TTicket inTK, final AT_TTicket tobe, String inKey,
    		String inBefore, String inKeyTail)
    {
        // Inserts tobe before the step named inBefore, which is split into a real task name and an
        // occurrence as in FindStep. Returns {head of the resulting chain, number of steps visited
        // up to and including the target that run tobe's task}. When the target is not found,
        // nothing is inserted and the count covers the whole chain.
        AT_TTicket tk = inTK;
        int nOccur = TGFS_TTicketStepModel.OccurTaskName(inBefore);
        String rlTaskName = TGFS_TTicketStepModel.RealTaskName(inBefore);

        int n = -1;
        AT_TTicket parent = null;
        AT_TTicket ch = inTK;
        int pPosition = 0;

        int res = 0;
        while (ch != null)
        {
            // The count is taken before the target check, so a target with tobe's task is counted
            // too.
            if (tobe.TaskName().equals(ch.TaskName()))
            {
                res++;
            }
            if (ch.TaskName().equals(rlTaskName))
            {
                if (nOccur == ++n)
                {
                    // For a target after the head, tobe's parameters are inserted at the target's
                    // position, tobe's last step inherits the parent's chain (which holds the
                    // target), and the parent then points only at tobe.
                    if (parent != null)
                    {
                        // previous part contains parent/child relation
                        AT_TTicket lastChild = tobe;
                        AT_TTicket nextChild = null;

                        // find last child in chain of tobe
                        while ((nextChild = NextStep(lastChild)) != null)
                        {
                            lastChild = nextChild;
                        }

                        // based on relation of parent child we add the public constraints from the child to
                        // new public constraint of the parrent
                        insertStepPublicParameters(inTK, tobe, pPosition);
                        // use last step of new tobe
                        lastChild.SetTicketChain(parent.TicketChain());
                        // relation new parent child.
                        parent.SetTicketChain(null);
                        parent.AddChain(inKey, tobe);
                    }
                    else
                    {
                        // we need to replace the // public constraints of child to parent
                        AppendStep(tobe, inTK, inKeyTail);
                        // For the head target, the old head chain is appended after tobe under
                        // inKeyTail, and its parameters are rebased onto tobe, which becomes the
                        // returned head.
                        tk = tobe;
                    }
                    break;
                }
            }
            parent = ch;
            ch = NextStep(ch);
            ++pPosition;
        }
        Object[] res_object = {tk, res};
        return res_object;
    }

    /**
     * Drops every step after inTicket.
     */
    private static void CutChain(final AT_TTicket inTicket)
    {
        inTicket.SetTicketChain(null);
    }

    /**
     * Removes the last step of the chain by cutting the link from the step before it. Returns
     * false for a single-step ticket, which is left unchanged.
     */
    static boolean Trim1(final AT_TTicket inTicket)
    {
        boolean res = false;

        AT_TTicket prev = inTicket;
        for (AT_TTicket rel = NextStep(inTicket); rel != null; rel = NextStep(rel))
        {
            AT_TTicket right = NextStep(rel);
            if (right == null)
            {
                // rel is the last one
                CutChain(prev);
                res = true;
                break;
            }
            prev = rel;
        }
        return res;
    }

    /**
     * Removes the step selected as in FindStep, after dropping and renumbering its public
     * parameter constraints, and returns the head of the resulting chain. When no step matches,
     * the chain is unchanged.
     */
    static AT_TTicket OmitStep(final AT_TTicket inTicket, String inTaskName)
    {
        AT_TTicket res = inTicket;

        int nOccur = TGFS_TTicketStepModel.OccurTaskName(inTaskName);
        String rlTaskName = TGFS_TTicketStepModel.RealTaskName(inTaskName);

        int n = -1;
        AT_TTicket parent = null;
        AT_TTicket ch = inTicket;
        int pPosition = 0;
        while (ch != null)
        {
            if (ch.TaskName().equals(rlTaskName))
            {
                if (nOccur == ++n)
                {

                    // update public constraints.
                    removeStepPublicParameters(inTicket, ch, pPosition);
                    // omit this step
                    if (parent != null)
                    {
                        // The parent takes over the removed step's chain, so the steps after it
                        // stay linked.
                        parent.SetTicketChain(ch.TicketChain());
                    }
                    else
                    {
                        // Removing the head makes the next step the new head;
                        // removeStepPublicParameters has already moved the parameter list onto it.
                        res = NextStep(ch);
                    }
                    break;
                }
            }
            parent = ch;
            ch = NextStep(ch);
            ++pPosition;
        }
        return res;
    }

    /**
     * Joins the parts with commas, writing "*" for each "-": {"a","-","b"} gives "a,*,b", and null
     * gives an empty string.
     */
    static String InputSpecForChain(String[] inParts)
    {
        StringBuffer res = new StringBuffer(80);
        if (inParts != null)
        {
            for (int i = 0; i < inParts.length; ++i)
            {
                if (i > 0)
                {
                    res.append(",");
                }
                if (inParts[i].equals("-"))
                {
                    res.append("*");
                }
                else
                {
                    res.append(inParts[i]);
                }
            }
        }
        return res.toString();
    }

    /**
     * Builds the chain's task names joined by ';', for example "pdf;ps;zip".
     */
    public static String ConstructTaskNameForChain(AT_TTicket inTicket)
    {
        StringBuffer res = new StringBuffer(80);
        res.append(inTicket.TaskName());
        CTNFC(res, inTicket.TicketChain());
        return res.toString();
    }

    /**
     * Follows the first enumerated chain entry at each level, the same step NextStep would return.
     */
    private static void CTNFC(StringBuffer inBuf, Hashtable<String, AT_TTicket> inChain)
    {
        if (inChain != null)
        {
            AT_TTicket tk = null;
            Enumeration<AT_TTicket> e = inChain.elements();
            if (e.hasMoreElements())
            {
                tk = e.nextElement();
                inBuf.append(";");
                inBuf.append(tk.TaskName());
            }

            if (tk != null)
            {
                CTNFC(inBuf, tk.TicketChain());
            }
        }
    }

    /**
     * Keeps everything up to and including the last '/' and appends inPart, so "pdf/a" with "b"
     * gives "pdf/b". Unlike ShortTicketName it ignores angle-bracket groups, and a name without a
     * slash becomes just inPart.
     */
    private static String ReplaceName(String full, String inPart)
    {
        String theBase = full.substring(0, full.lastIndexOf('/') + 1);
        String theNewName = theBase + inPart;
        return theNewName;
    }

    /**
     * Fills outNames with the names whose task is in fltrTaskNames, after clearing it. Names
     * without a job folder are kept when woJob is set. Job names are kept only when fltrJob equals
     * their folder and withJob is set. Template names count as job names because
     * JobFolderFromTicketName also reads their folder.
     */
    static void FilterListWithTaskJob(String[] inNames, ArrayList<String> outNames,
    		ArrayList<String> fltrTaskNames, String fltrJob, boolean withJob, boolean woJob)
    {

        outNames.clear();
        for (int i = 0; i < inNames.length; ++i)
        {
            boolean include = false;
            String jobName = JobFolderFromTicketName(inNames[i]);
            if (fltrTaskNames.contains(TaskNameFromTicketName(inNames[i])))
            {
                // With no job filter, job-folder tickets are never included, whatever withJob
                // says.
                if (fltrJob == null)
                { // all
                    if (jobName == null)
                    {
                        include = woJob;
                    }
                }
                else
                { // tickets related to this job
                    if (jobName == null)
                    {
                        include = woJob;
                    }
                    else if (fltrJob.equals(jobName))
                    {
                        include = withJob;
                    }
                }
                if (include)
                {
                    outNames.add(inNames[i]);
                }
            }
        }
    }

    /**
     * Renames the ticket and its chained steps in memory to match inFullName, without saving.
     */
    static void ChangeTicketName(final AT_TTicket inTicket, String inFullName)
    {
        String theJobFolder = JobFolderFromTicketName(inFullName);
        SetTicketName(inTicket, theJobFolder, ShortTicketName(inFullName));
    }

    private static void SetTicketName(final AT_TTicket inTK, String inJobFolder, String inShortTN)
    {
        inTK.SetName(MakeFullTicketName(inJobFolder, inTK.TaskName(), inShortTN));
        AT_TTicket chd = NextStep(inTK);
        if (chd != null)
        {
            SetTicketName(chd, inJobFolder, inShortTN);
        }
    }

    /**
     * Finds the last separating slash, skipping a slash that directly precedes '>' and lies inside
     * an angle-bracket group, such as the slash in "<a/>". Returns -1 when there is none.
     */
    private static int LastSlash(String inName)
    {
        int res = inName.lastIndexOf('/');

        if (res != -1 && res < (inName.length() - 1) && (inName.charAt(res + 1) == '>'))
        {
            // get the position of the last '<' before the slash
            int openingAngle = inName.lastIndexOf('<', res);
            if (openingAngle != -1)
            {
                // The group counts only when no other slash lies between its '<' and this slash;
                // the search then restarts on the text before the '<'.
                int prevSlash = (res > 0) ? inName.lastIndexOf('/', res - 1) : -1;
                if (prevSlash < openingAngle)
                {
                    // search again, but now start searching earlier
                    res = LastSlash(inName.substring(0, openingAngle));
                }
            }
        }

        return res;
    }

    /**
     * Finds the next separating slash at or after inFromIndex, skipping a slash directly followed
     * by '>' when a '<' occurs before it. For "<a/>/x" from 0 it skips index 2 and returns 4.
     * Returns -1 when there is none.
     */
    private static int NextSlash(String inName, int inFromIndex)
    {
        int indexOfSlash = inName.indexOf('/', inFromIndex);

        if (indexOfSlash != -1 && indexOfSlash < (inName.length() - 1)
            && (inName.charAt(indexOfSlash + 1) == '>'))
        {
            // get the position of the first '<'
            int nextOpeningAngle = inName.indexOf('<', inFromIndex);
            // The '<' is searched from inFromIndex, so any '<' between the search start and the
            // slash counts as opening its group.
            if (nextOpeningAngle != -1 && nextOpeningAngle < indexOfSlash)
            {
                // search again, but now start searching later
                indexOfSlash = NextSlash(inName, indexOfSlash + 1);
            }
        }

        return indexOfSlash;
    }

    /**
     * Escapes the wildcard characters of a filename mask pattern
     * (\ ? * [ ^ ] | ( )) with a backslash.
     */
    private static String escapeForBG_TStringMatching(String pattern)
    {
        return pattern.replaceAll("[" + Pattern.quote("\\?*[^]|()") + "]", "\\\\" + "$0");
    }

    // ---

    private static class NopOutputStream extends OutputStream
    {
        /**
         * Counts the bytes written and discards them, so CalculateTicketSize can measure output
         * without keeping it in memory.
         */
        private int mCount = 0;

        public void write(int b) throws IOException
        {
            mCount++;
        }

        public void write(byte[] b) throws IOException
        {
            mCount += b.length;
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            mCount += len;
        }

        public int size()
        {
            return mCount;
        }
    }
}
