/*
 * A task server worker that fans one ticket's input files out to subtasks built from a list of
 * configured tickets. Execute first drops inputs whose true type the file server cannot give. For
 * each enabled ticket entry it then resolves the ticket name, loads that ticket and copies the
 * parent's job, priority, user and input-folder context onto it. It creates one subtask per
 * type-matching input, or one subtask for all matching inputs when the ticket accepts multiple
 * input. Accepted input types per task name are cached in a static table shared by all executions,
 * and the ticket proxy is built lazily once. The exit status is 0, 1 or 2, depending on whether
 * forks were skipped or failed.
 */
package com.ralletor.bg.core.server.gen.forktask.task;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_ENoLic;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.Pattern;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ForkTask
 * Takes all input files and creates subtasks for each configured ticket.
 */
public class FRK_TTask extends TW_TTask {

    /**
     * Prefixes that mark a ticket name as living in a job folder; LoadTicket and the name parsers
     * test for both, while MakeFullTicketName only ever emits the first.
     */
    static final String sJFTicketPrefix = "jft://"; //don't change!
    static final String sJFTTicketPrefix = "jftt://"; //don't change!

    /**
     * Created on first use by GetATProxy and shared by all instances; loads tickets whose names
     * carry neither prefix.
     */
    private static AT_TProxy ATProxy = null;
    /**
     * Maps task name to its accepted input format patterns; filled by GetTaskInputTypes, entries
     * are never removed, and failed lookups are stored as empty arrays.
     */
    private static Hashtable sTaskInputTypes;
    /**
     * Created and reused by Log2; iLogLevel is set per ticket by CalcFlagsFromTicket.
     */
    private SimpleDateFormat iDateFormat = null;
    private int iLogLevel = 0;
    private StringBuffer iBuffer = null;

    public static void main(String args[]) {
        // The worker thread limit comes from task.maxthreads (default 2), and the type cache is
        // created here before Init is called.
        String[] argv = PropertyCatcher.CatchProperties(args);
        String taskServerName = System.getProperty("bgm.servername");
        int maxThreads = (Integer.getInteger("task.maxthreads", 2)).intValue();
        FRK_TTask.SetMaxWorkerThreads(maxThreads);
        sTaskInputTypes = new Hashtable(20);
        Init(argv, FRK_TTask.class.getName(), taskServerName, true, 60000);
    }

    /**
     * @param tic AT_TTicket
     * @see TW_TTask#Execute
     */
    @Override
    public int Execute(AT_TTicket tic) throws Exception {
        // Holds the first element of each ticket entry, which is either a name string or a
        // three-element vector.
        Object trickObject;

        // A waittask ticket succeeds at once, with no license check and no forks.
        if (tic.TaskName().equals("waittask")) {
            return 0;
        }

        if (!CheckLicense("flworkflow")) {
            throw new TW_ENoLic("forktask");
        }
        // Must run before the first Log2, because Log2 filters on the level set here.
        CalcFlagsFromTicket(tic); //invariant over job and tickets, input etc
        Log2(0, true, tic.TaskName() + " started.");
        Log2(2, false, "ticket:", tic);

        Hashtable tinfo = tic.Parameters();
        Vector ticketnames = (Vector) tinfo.get("Tickets");
        Boolean pcco = (Boolean) tinfo.get("PCCO");
        // Defaults to true when PCCO is absent; only PCCO set to true turns off registering each
        // input's file-name pattern as an output file type.
        boolean doPCct = (pcco != null) ? !pcco.booleanValue() : true;
        BG_TList pdnc = new BG_TList();
        pdnc.addElement(TaskID());
        Vector inputs = tic.Inputs();
        // Reused for every subtask's input list and cleared before each use, since SetInputs is
        // handed the same Vector each time.
        Vector templist = new Vector(inputs.size() + 1);
        int forksCreated = 0;
        int forksNotCreated = 0;
        int forksFailed = 0;
        Object primaryInputfolder = null;
        Hashtable tc = tic.TicketChain();
        // The input folder is only passed on when the ticket has no chain; otherwise PrepareTic
        // removes Inputfolder from each subtask.
        if (tc == null || tc.size() <= 0) {
            primaryInputfolder = tic.TaskInfo().get("Inputfolder");
        }
        /* filter out nonexisting urls */
        Vector uInputs = new Vector(inputs.size() + 1);
        // Indexed by position in the filtered list, not the original one; slots past the last kept
        // input stay null.
        String[] types = new String[inputs.size()];
        FS_TProxy fsp = GetFSProxy();
        for (int i = 0; i < inputs.size(); i++) {
            BG_TURL turl = (BG_TURL) inputs.elementAt(i);
            try {
                // A TrueType exception means the input is treated as missing: it is dropped
                // without counting as a skipped fork.
                String type = fsp.TrueType(turl);
                uInputs.addElement(turl);
                // uInputs.size() - 1 is the index the URL has just been given, which keeps types
                // aligned with the filtered list.
                types[uInputs.size() - 1] = type;
                if (doPCct) this.AddOutputFileTypePattern(turl.FileNameAsPattern(), type);
            } catch (Exception ex) {
                Log2(0, false, "Ignoring non-existing(?) input " + turl.toString2());
            }
        }
        // The original list is kept because the per-input resolution branch counts task inputs in
        // original order and maps them into the filtered list with indexOf.
        Vector allInputs = inputs;
        inputs = uInputs;
        uInputs = null;
        String tname = null;
        for (int t = 0; t < ticketnames.size(); t++) {
            // Cancellation is checked once per ticket entry, not before each subtask.
            if (Canceled()) {
                throw new TW_ETaskCanceled(tic.TaskName());
            }
            // Declared outside the try block so the catch block can decide whether a failure for
            // this entry counts toward forksFailed.
            boolean coSet = true;
            try {

                /* Vector: 1. the ticketname or a vector with 3 elements
                 *              job folder, task name and short ticket name
                 *         2. a boolean to determine if tic is enabled.
                 *         3. Optional boolean; when set, the subtasks get no PDNC entry
                 *            and a failed fork makes the task fail
                 */
                Vector tinf = (Vector) ticketnames.elementAt(t);
                boolean enabled = ((Boolean) tinf.elementAt(1)).booleanValue();
                // Disabled entries change no counter, and the continue also skips the completion
                // log at the end of the loop body.
                if (!enabled) continue;
                coSet = Boolean.TRUE.booleanValue(); //defaults
                if (tinf.size() >= 3) {
                    // A true third element inverts to coSet false, so PrepareTic gets freeat true
                    // and the task's failures count toward exit status 2.
                    coSet = ((Boolean) tinf.elementAt(2)).booleanValue() ? Boolean.FALSE.booleanValue() : Boolean.TRUE.booleanValue();
                }
                trickObject = tinf.elementAt(0);
                Vector trickedName = null;
                if (trickObject instanceof String) {
                    tname = (String) trickObject;
                    // A partly resolved string is split into job folder, task name and short name
                    // so that each part can be resolved separately; a fully resolved string is
                    // used as it stands.
                    if (!T_TName.IsFullyResolved(tname)) {
                        trickedName = new Vector(3);
                        trickedName.addElement(JobFolderFromTicketName(tname));
                        trickedName.addElement(TaskNameFromTicketName(tname));
                        trickedName.addElement(ShortTicketName(tname));
                    }
                } else {
                    trickedName = (Vector) trickObject;
                }
                if (trickedName != null) {
                    String jobfolder = (String) trickedName.elementAt(0);
                    String taskname = (String) trickedName.elementAt(1);
                    String shortsubticketname = (String) trickedName.elementAt(2);

                    T_TName tname_mgr = GetTName();
                    if (inputs.size() > 1) {
                        /* ignore fileinfo categories when there is more than one input */
                        tname_mgr.SetDisabledCategories("fileinfo");
                    }
                    if (jobfolder != null) {
                        // An empty job folder defaults to the job-id template, while a null one
                        // leaves the name without a job-folder prefix.
                        if (jobfolder.length() <= 0)
                            jobfolder = "<jobid/>";
                        jobfolder = tname_mgr.Resolve(jobfolder);
                    }
                    taskname = tname_mgr.Resolve(taskname);
                    shortsubticketname = tname_mgr.Resolve(shortsubticketname);
                    /* restore behaviour */
                    tname_mgr.SetDisabledCategories(null);
                    tname = MakeFullTicketName(jobfolder, taskname, shortsubticketname);
                }

                // If the name is still unresolved it depends on the inputs, so the else branch
                // resolves it once per task input.
                if (T_TName.IsFullyResolved(tname)) { /* name is fully resolved */
                    AT_TTicket ticket = LoadTicket(tname);
                    // One loaded ticket serves every subtask of this entry; only its inputs are
                    // replaced between CreateTask calls.
                    PrepareTic(ticket, tic, !coSet, primaryInputfolder);
                    // An empty type list makes TypeOk reject every input, so every input is then
                    // counted as skipped.
                    String[] taskTypes = GetTaskInputTypes(ticket.TaskName());
                    // Multi-input tickets get a single subtask holding all matching inputs; if
                    // none match, no subtask is created and only the skips are counted.
                    if (ticket.CanHandleMultipleInput()) {
                        templist.removeAllElements();
                        for (int i = 0; i < inputs.size(); i++) {
                            BG_TURL turl = (BG_TURL) inputs.elementAt(i);
                            if (TypeOk(types[i], taskTypes)) {
                                templist.addElement((BG_TURL) inputs.elementAt(i));
                            } else {
                                AddMessage("WARNING", "Skipping {0} for {1} ({2}) because of non-matching input filetype.", tname, turl.toString2(), types[i]);
                                forksNotCreated++;
                            }
                        }
                        if (templist.size() > 0) {
                            ticket.SetInputs(templist);
                            String processedticket = CreateTask(ticket, pdnc, false);
                            forksCreated++;
                            Log2(0, false, "Created subtask " + processedticket + " for " + tname + " for " + templist.size() + " files.");
                        }

                    } else {
                        // Single-input tickets get one subtask per matching input, each with a
                        // one-element input list.
                        for (int i = 0; i < inputs.size(); i++) {
                            BG_TURL turl = (BG_TURL) inputs.elementAt(i);
                            if (TypeOk(types[i], taskTypes)) {
                                templist.removeAllElements();
                                templist.addElement((BG_TURL) inputs.elementAt(i));
                                ticket.SetInputs(templist);
                                String processedticket = CreateTask(ticket, pdnc, false);
                                forksCreated++;
                                Log2(0, false, "Created subtask " + processedticket + " for " + tname + " for " + turl.toString2());
                            } else {
                                AddMessage("WARNING", "Skipping {0} for {1} ({2}) because of non-matching input filetype.", tname, turl.toString2(), types[i]);
                                forksNotCreated++;
                            }
                        }
                    }
                } else { /* name depends on the input: resolve it per task input */

                    for (int i = 0; i < NumberTaskInputs(); i++) {
                        // k is the filtered-list index of the i-th original input; inputs dropped
                        // earlier give -1 and are passed over.
                        int k = inputs.indexOf(allInputs.elementAt(i));
                        if (k < 0) continue;
                        // Called for input i right before the name is resolved, so that resolution
                        // is done for that input.
                        GetTaskInputContext(i);
                        String resolvedName = GetTName().Resolve(tname);
                        if (!T_TName.IsFullyResolved(resolvedName)) {
                            AddMessage("WARNING", "Forking failed for {0} because ticket name not fully resolved.", tname);
                            forksNotCreated++;
                            if (!coSet)
                                forksFailed++;
                            // The first unresolvable name ends this entry's loop and is counted
                            // only once, not once per remaining input.
                            break;
                        }
                        AT_TTicket at = LoadTicket(resolvedName);
                        PrepareTic(at, tic, !coSet, primaryInputfolder);

                        String[] taskTypes = GetTaskInputTypes(at.TaskName());
                        BG_TURL turl = (BG_TURL) inputs.elementAt(k);
                        if (TypeOk(types[k], taskTypes)) {
                            templist.removeAllElements();
                            templist.addElement(turl);
                            at.SetInputs(templist);
                            String processedticket = CreateTask(at, pdnc, false);
                            forksCreated++;
                            Log2(0, false, "Created subtask " + processedticket + " for " + tname + " for " + turl.toString2());
                        } else {
                            AddMessage("WARNING", "Skipping {0} for {1} ({2}) because of non-matching input filetype.", tname, turl.toString2(), types[k]);
                            forksNotCreated++;
                        }
                    }
                }
            } catch (Exception ex) {
                // Every exception in an entry reports this message and counts as one fork not
                // created, plus one failed fork when coSet is false; the stack trace is logged
                // only above level 1.
                AddMessage("WARNING",
                           "Forking failed for {0}. A ticket with that name can not be found. (Mind that names of tickets are case-sensitive)", tname);
                if (iLogLevel > 1)
                    Log(ex);
                forksNotCreated++;
                if (!coSet)
                    forksFailed++;
            }
        if (iLogLevel > 1)
            Log2(2, false, "Completed CreateTask for " + tname);
        }
        int ret;

        // Failures outrank skips: for example 3 created, 1 skipped and 0 failed gives 1, while any
        // failure gives 2.
        if (forksFailed > 0) {
            ret = 2;
        } else if (forksNotCreated > 0) {
            ret = 1;
        } else {
            ret = 0;
        }
        Log2(0, true, tic.TaskName() + " stopped with exitstatus " + ret);
        return ret;
    }

    /**
     * Copies the parent ticket's context onto a loaded ticket. ResultsFromPreviousTask and
     * Inputfolder are removed when absent, so a ticket object reused for several subtasks carries
     * no earlier values.
     */
    private void PrepareTic(AT_TTicket ticket, AT_TTicket AT, boolean freeat, Object primaryInfolder) {
        if (!freeat) ticket.TaskInfo().put("PDNC", TaskID());
        String key = "ResultsFromPreviousTask";
        Object inf = AT.TaskInfo().get(key);
        if (inf != null) {
            ticket.TaskInfo().put(key, inf);
        } else {
            ticket.TaskInfo().remove(key);
        }
        ticket.TakeOverJobInfo(AT);
        ticket.SetSourceType("Fork");
        ticket.SetPriority(AT.Priority());
        ticket.SetUserName(AT.UserName());
        if (primaryInfolder != null) {
            ticket.TaskInfo().put("Inputfolder", primaryInfolder);
        } else {
            ticket.TaskInfo().remove("Inputfolder");
        }
        /* overwrite anything necessary from the job info */
        ReconsiderJobParameters(AT.JID(), ticket);
    }

    /**
     * Scans the patterns until the first match and returns false for an empty pattern array.
     */
    private static boolean TypeOk(String type, String[] types) {
        int i = 0;
        boolean ok = false;
        while ((i < types.length && !ok)) {
            ok = Pattern.matches(type, types[i]);
            i++;
        }
        return ok;
    }

    protected void CalcFlagsFromTicket(AT_TTicket tic) {
        // Keeps the low three bits of the ticket's debug level (0 to 7); task.dbglevel can raise
        // this level but never lower it.
        iLogLevel = (int) (tic.DebugLevel() & 0x07);
        int systemLevel = (Integer.getInteger("task.dbglevel", 0)).intValue();
        if (systemLevel > iLogLevel)
            iLogLevel = systemLevel;
    }

    /**
     * Writes the message when level is at most iLogLevel, optionally after a day-month-time stamp,
     * then dumps the ticket in readable form if one is given.
     */
    protected void Log2(int level, boolean printdate, String message, AT_TTicket tic) throws
            Exception {
        if (level > iLogLevel) return;

        if (iDateFormat == null)
            iDateFormat = new SimpleDateFormat("ddMM'-'HH:mm:ss'::'");
        if (iBuffer == null)
            iBuffer = new StringBuffer(100 * 4);
        // Clears the previous message from the reused buffer.
        iBuffer.setLength(0);
        if (printdate)
            iBuffer.append(iDateFormat.format(new Date()));
        iBuffer.append(message);
        iBuffer.append("\n");
        Log(iBuffer.toString());
        if (tic != null)
            Log(BG_THumanReadableOutputStream.AsString(tic) + "\n");
    }

    protected void Log2(int level, boolean printdate, String message) throws Exception {
        if (level > iLogLevel) return;
        Log2(level, printdate, message, null);
    }

    /**
     * Double-checked lazy creation, synchronized on the class so that concurrent first calls build
     * one proxy.
     */
    private static AT_TProxy GetATProxy() throws Exception {
        if (ATProxy == null) {
            synchronized (FRK_TTask.class) {
                if (ATProxy == null)
                    ATProxy = new AT_TProxy(BGServerHost());
            }
        }
        return ATProxy;
    }

    private static String[] GetTaskInputTypes(String taskname) {
        String[] ret = null;
        Object types;
        // Any non-null cached array counts as a hit, including an empty one stored after a failed
        // lookup.
        ret = (String[]) sTaskInputTypes.get(taskname);
        if (ret == null) {
            try {
                // Any error here, including a cast failure, leaves ret null; finally then
                // substitutes an empty array, which is cached for the life of the process.
                types = GetCFSProxy().Get("Tasks/Instances/" + taskname + "/InputFormats");
                ret = new String[((BG_TList) types).size()];
                int i = 0;
                for (Enumeration en1 = ((BG_TList) types).elements(); en1.hasMoreElements();) {
                    String item = (String) en1.nextElement();
                    ret[i] = item;
                    i++;
                }
            } catch (Throwable th) {
                //ignore!
            } finally {
                if (ret == null)
                    ret = new String[]{};
            }
            sTaskInputTypes.put(taskname, ret);
        }
        return ret;
    }

    private static AT_TTicket LoadTicket(String ticketname) throws Exception {
        AT_TTicket ticket;
        String jobfolder = JobFolderFromTicketName(ticketname);
        if (jobfolder != null) {
            J_TProxy jp = GetJProxy();
                int jobstart = jobfolder.length() + 1;
                if (ticketname.startsWith(sJFTicketPrefix)) {
                    ticket = jp.LoadJobTicket(jobfolder, ticketname.substring(jobstart + sJFTicketPrefix.length()));
                } else {
                    ticket = jp.LoadJobTicket(jobfolder, ticketname.substring(jobstart + sJFTTicketPrefix.length()));
                }
        } else {
            ticket = GetATProxy().Load(ticketname);
        }
        return ticket;
    }

    /**
     * Returns the text between either prefix and the next slash, or null when neither prefix is
     * present.
     */
    private static final String JobFolderFromTicketName(String fullName) {
        int i = -1; //no job ticket prefix -> no job folder
        String jobfolder = null;
        if (fullName.startsWith(sJFTicketPrefix)) {
            i = sJFTicketPrefix.length();
        } else if (fullName.startsWith(sJFTTicketPrefix)) {
            i = sJFTTicketPrefix.length();
        }
        if (i > 0)
            jobfolder = fullName.substring(i, fullName.indexOf('/', i));
        return jobfolder;
    }

    /**
     * A trailing slash is kept in the result: "copy/a/" searches from index 5, finds the slash at
     * 4 and returns "a/".
     */
    private static String ShortTicketName(String fullName) {
        int startOfTN = -1;
        if (fullName.endsWith("/")) {
            startOfTN = fullName.lastIndexOf('/', fullName.length() - 2);
        } else {
            // LastSlash skips tag closers, so "copy/<name/>" yields "<name/>".
            startOfTN = LastSlash(fullName);
        }
        String shortticketname = fullName; /* mandatory at least contain a shortticketname */
        if (startOfTN != -1) {
            shortticketname = fullName.substring(startOfTN + 1);
        }
        return shortticketname;
    }

    private static String TaskNameFromTicketName(String fullName) {
        int i = 0;
        if (fullName.startsWith("/")) {
            i = 1;
        } else if (fullName.startsWith(sJFTicketPrefix)) {
            i = NextSlash(fullName, sJFTicketPrefix.length()) + 1;
        } else if (fullName.startsWith(sJFTTicketPrefix)) {
            i = NextSlash(fullName, sJFTTicketPrefix.length()) + 1;
        }
        return fullName.substring(i, NextSlash(fullName, i));
    }

    private static String MakeFullTicketName(String jobfolder, String taskname, String shortticketname) {
        String fullname = shortticketname;
        if (taskname != null) {
            fullname = taskname + "/" + shortticketname;
        }
        if (jobfolder != null) {
            fullname = sJFTicketPrefix + jobfolder + "/" + fullname;
        }

        return fullname;
    }

    /**
     * A slash directly followed by '>' is part of a "/>" tag closer and is skipped by searching
     * the text before it; the result is -1 if no real slash remains.
     */
    private static int LastSlash(String packageVar) {
        int p = packageVar.lastIndexOf('/');
        if (p >= 0 && (p < packageVar.length() - 1) && packageVar.charAt(p + 1) == '>') {
            p = LastSlash(packageVar.substring(0, p));
        }
        return p;
    }

    /**
     * The forward counterpart of LastSlash: it skips "/>" closers by searching again from just
     * past them.
     */
    private static int NextSlash(String fullName, int i) {
        int p = fullName.indexOf('/', i);
        if (p >= 0 && (p < fullName.length() - 1) && fullName.charAt(p + 1) == '>') {
            p = NextSlash(fullName, p + 1);
        }
        return p;
    }
}
