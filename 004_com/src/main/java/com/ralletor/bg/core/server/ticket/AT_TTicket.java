package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.utl.Pattern;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
	Base data type defining the content of the parcel being sent around inside grid.
 */
public class AT_TTicket implements Cloneable, Serializable, BG_IPackable, BG_IHumanReadable {
    private static final long serialVersionUID = 1L;
    /**
     Normal completion status code.
     */
    public static final int Status_Ok = 0;
    /**
     Completion status code for finishing a task but with warnings.
     */
    public static final int Status_Warning = 1;
    /**
     Completion status code for unsuccessful finish of a task chain.
    */
    public static final int Status_ChainFailed  = 2;
    public static final int Status_Error = 3;
    public static final int Status_Exception  = 4;
    /**
     Completion status code for a canceled ticket.
    */
    public static final int Status_Canceled  = 5;
    public static final int Status_Async  = 127;
    
    /**
     Lowest priority.
    */
    public static final int Priority_Idle      = -128;
    
    /**
     Priority for running below default.
    */
    public static final int Priority_Low       = -50;
    public static final int Priority_Normal    = 0;
    
    /**
     Priority for running above default.
    */
    public static final int Priority_High      = 50;
    
    /**
     Priority for running ahead of High tasks.
    */
    public static final int Priority_Rush      = 126;
    
    /**
     Priority for running ahead of Rush tasks.
    */
    public static final int Priority_Immediate = 127;
    
    /**
     TaskInfo key for storing scheduling order information of a task.
    */
    private static String sSchedulingOrder            = "SchedulingOrder";
    
    private static String sDefault1OutputContext = "DefaultOutputContext";
    private static String sKeyOutputContext           = "OutputContexts";
    private static String sKeyOutputContextData       = "OutputContextDatas";
    private static String sKeyRoutes                    = "Routes";
    private static String sKeyOutputContextDefs        = "OutputContextsDefs";
    private static String sKeyOutputContextDefInfos    = "OutputContextsDefInfos";
    private static Vector<String> sDefaultOutputContextDefinitions;
    
    static {
        sDefaultOutputContextDefinitions = new Vector<String>(4);
        sDefaultOutputContextDefinitions.addElement("OK");
        sDefaultOutputContextDefinitions.addElement("Warning");
        sDefaultOutputContextDefinitions.addElement("Error");
    }
    
    /**
       Holds miscellaneous information about the ticket as a whole.
     */
    Hashtable<String, Object> iTicketInfo;
    
    /**
       Holds information specific to the given task, such as its name and IDs.
     */
    Hashtable<String, Object> iTaskInfo;
    
    /**
       List of task inputs, of BG_TURL type.
    */
    Vector<BG_TURL> iInputs;
    Vector<BG_TURL> iOutputs;
    Hashtable<String, Object> iParameters;
    Hashtable<String, Object> iResults;
    
    /**
     transient; reconstructed on demand.
    */
    private transient Object[][] iTrueTypePatterns;
    
    /**
       Creates an empty ticket.
    */
    public AT_TTicket() {
        iTicketInfo = new Hashtable<String, Object>();
        iTaskInfo = new Hashtable<String, Object>();
        iInputs = new Vector<BG_TURL>();
        iOutputs = new Vector<BG_TURL>();
        iParameters  = new Hashtable<String, Object>();
        iResults = new Hashtable<String, Object>();
        
        // Version() and Revision() unbox without a null check, so every ticket built here carries
        // both. Unpacked tickets take them from the stream.
        SetVersion(1);
        SetRevision(0);
        SetCreationTime();
    }
    
    /**
       Clones the source ticket- similar to copy constructor. When copyAll is false, a new ticket is prepared
       from the source: task-specific IDs and statuses, outputs and results are not taken over.
    */
    public AT_TTicket(AT_TTicket ticket, boolean copyAll) {
        // With copyAll true the source creation time is kept; only the branch below takes a new
        // one.
        if ( copyAll )
            Assign(ticket);
        else {
            // N.B. TaskInfo has some items which are not meant to be cloned. These are stripped off below..
            // The clones are shallow: inner structures are shared with the source ticket.
            iTicketInfo = (Hashtable<String, Object>)ticket.iTicketInfo.clone();
            SetCreationTime();  // new time since completely new ticket is being created
            
            iTaskInfo = (Hashtable<String, Object>)ticket.iTaskInfo.clone();
            // ID, LogID, ExecutionStatus and WFStatus are dropped from the copy. Other TaskInfo
            // entries, such as Name, JID and UserName, are kept.
            iTaskInfo.remove("ID");
            iTaskInfo.remove("LogID");
            iTaskInfo.remove("ExecutionStatus");
            iTaskInfo.remove("WFStatus");
            
            iInputs = (Vector<BG_TURL>)ticket.iInputs.clone();
            // Outputs and results start empty, while inputs and parameters are carried over.
            iOutputs = new Vector<BG_TURL>();
            iParameters = (Hashtable<String, Object>)ticket.iParameters.clone();
            iResults = new Hashtable<String, Object>();
        }
    }
    
    /**
       Serves as a "virtual copy constructor" which explicitly assigns all the properties from the source. 
       **** All currently assigned values are lost ****; returns pointer back to self.
    */
    public AT_TTicket Assign(AT_TTicket ticket) {
        // Each table is cloned shallowly. The containers are new, but nested tables, vectors and
        // user info are shared with the source, so changing a nested value affects both tickets.
        iTicketInfo = (Hashtable<String, Object>)ticket.iTicketInfo.clone();
        iTaskInfo = (Hashtable<String, Object>)ticket.iTaskInfo.clone();
        iInputs = (Vector<BG_TURL>)ticket.iInputs.clone();
        iOutputs = (Vector<BG_TURL>)ticket.iOutputs.clone();
        iParameters = (Hashtable<String, Object>)ticket.iParameters.clone();
        iResults = (Hashtable<String, Object>)ticket.iResults.clone();
        return this;
    }
    
    /**
       Set "name" of the ticket. The TicketInfo/Name property is not the name of the task, which is located 
       in TaskInfo/Name.
     */
    public AT_TTicket SetName(String name) {
        // Hashtable rejects null values, so name must not be null.
        iTicketInfo.put("Name", name);
        return this;
    }

    /**
       Returns "name" of ticket; a default empty string is returned if not set.
    */
    public String Name() {
        String result = (String)iTicketInfo.get("Name");
        if ( result != null )
            return result;
        else
            return "";
    }
    
    /**
        Set tags on ticket.
     */
    public void setTags(String[] tags) {
        // Null and empty both store an empty Vector. The array's elements are copied, so later
        // changes to the array do not affect the ticket.
        if (tags != null && tags.length != 0) {
            Vector<String> vtags = new Vector<String>(Arrays.asList(tags));
            iTicketInfo.put("Tags", vtags);
        } else {
            Vector<String> vtags = new Vector<String>();
            iTicketInfo.put("Tags", vtags);
        }
    }

    /**
        Returns the tags of the ticket.
     */
    public String[] getTags() {
        Vector<String> vtags = (Vector<String>)iTicketInfo.get("Tags");
        if (vtags == null) 
            return new String[0];
        String[] tags = new String[vtags.size()];
        vtags.toArray(tags);
        return tags;
    }
    
    /**
       See SetName(). Returns the last path segment of the ticket name (a trailing '/' is ignored). Returns null for  
       un-named tickets and for names without a '/'.
     */
    public String ShortName() {
        String result = null;
        String sn = (String)iTicketInfo.get("Name");
        if ( sn != null ) {
            int i = -1;
            // Examples: "jobs/in" gives "in" and "jobs/in/" gives "in/", so the trailing '/' stays
            // in the result. "in" and "in/" give null.
            if ( sn.endsWith("/") )
                i = sn.lastIndexOf('/', sn.length()-2);
            else
                i = sn.lastIndexOf('/');
            if ( i != -1 )
                result = sn.substring(i+1);
        }
        return result;
    }
    
    /**
     Sets the Transparency attribute of the ticket. For transparent tickets the inputs are passed on as outputs
     (see GetOutputsPerContext()).
     */
    public AT_TTicket SetTransparency(boolean b) {
        iTicketInfo.put("Transparency", b ? Boolean.TRUE :  Boolean.FALSE);
        return this;
    }
    
    public boolean Transparency() {
        Boolean b = (Boolean)iTicketInfo.get("Transparency");
        if ( b != null )
            return b.booleanValue();
        else
            return false;
    }

    /**
     See Transparency(). Returns false for a "forktask" task with the PCCO parameter set, Transparency() otherwise.
     */
    private boolean Transparency2() {
        // PCCO must be Boolean.TRUE; the String "true" does not count.
        if ( "forktask".equals(TaskName()) && Boolean.TRUE.equals(iParameters.get("PCCO")) )
            return false;
        else
            return Transparency();
    }

    /**
     Sets the Public visibility attribute of the ticket.
    */
    public AT_TTicket SetPublic(boolean isPublic) {
        iTicketInfo.put("Public", isPublic ? Boolean.TRUE : Boolean.FALSE);
        return this;
    }
    
    /**
       See SetPublic().
    */
   public boolean Public() {
        Boolean b = (Boolean) iTicketInfo.get("Public");
        if (b != null)
            return b.booleanValue();
        else
            return false;
    }
    
    /**
       Sets the user description attribute.
     */
    public void SetUsrDescription(String descr) {
        iTicketInfo.put("UsrDesc", descr);
    }
    
    /**
       See SetUsrDescription().
    */
    public String GetUsrDescription() {
        String result = (String)iTicketInfo.get("UsrDesc");
        if ( result != null )
            return result;
        else
            return "";
    }
    
    /**
    * @param canHandle true when the ticket can handle multiple input.
    * False if ticket can handle single input only (by default false). 
    *
    * In addition to raw boolean values this attribute can be also specified as @P<ParamName>,
    * meaning that its actual value will be determined from the corresponding parameter.
     */
    public void SetCanHandleMultipleInput(boolean canHandle) {
        iTicketInfo.put("CanHandleMultipleInput", canHandle ? Boolean.TRUE : Boolean.FALSE);
    }
    
    /**
       See SetCanHandleMultipleInput().
    */
    public boolean CanHandleMultipleInput() {
        Boolean result = Boolean.FALSE;
        Object o = iTicketInfo.get("CanHandleMultipleInput");
        if (o != null) {
            if (o instanceof Boolean)
                result = (Boolean)o;
            else if ( o instanceof String ) {
                String str = (String)o;
                // Example: "@PMulti" reads the parameter "Multi". The parameter must hold a
                // Boolean, otherwise the cast throws ClassCastException. A missing parameter gives
                // false, as does any String not starting with "@P".
                if (str.startsWith("@P")) {
                    String pname = str.substring(2);
                    if (iParameters !=  null)
                        result = (Boolean)iParameters.get(pname);
                    if (result == null)
                        result = Boolean.FALSE;
                }
            }
        }
        return result;
    }
    
    /**
       Sets up the task ID, short form.
     */
    public AT_TTicket SetShortTaskID(String shortid) {
        iTaskInfo.put("ShortID", shortid);
        return this;
    }
    
    /**
       Sets up the task ID, standard form.
     */
    public AT_TTicket SetTaskID(String taskid) {
        iTaskInfo.put("ID", taskid);
        return this;
    }
    
    /**
       Returns "short" form of the task ID; falls back to TaskID() if not set.
     */
    public String ShortTaskID() {
        String result = (String)iTaskInfo.get("ShortID");
        if ( result != null )
            return result;
        else
            return TaskID();
    }
    
    /**
       Regular form of task ID of a ticket.
     */
    public String TaskID() {
        return (String)iTaskInfo.get("ID");
    }
    
    /**
       Set the log ID of a task.
     */
    public AT_TTicket SetLogID(String WFID) {
        iTaskInfo.put("LogID", WFID);
        return this;
    }
    
    /**
        See SetLogID(). If not initialized or empty, will fall back to regular TaskID.
    */
    public String LogID() {
        String result = (String)iTaskInfo.get("LogID");
        if ( result != null && result.length() > 0 )
            return result;
        else
            return TaskID();
    }

    /**
       Sets up the name of the task.
     */
    public AT_TTicket SetTaskName(String taskname) {
        iTaskInfo.put("Name", taskname);
        return this;
    }
    
    /**
       Returns task name.
     */
    public String TaskName() {
        return (String)iTaskInfo.get("Name");
    }
    
    /**
       Sets up the task's WFID.
    */
    public void SetWFID(String wfid) {
        iTaskInfo.put("WFID", wfid);
    }
    
    /**
       Gets the task's WFID, null if not set.
    */
    public String GetWFID() {
        return (String)iTaskInfo.get("WFID");
    }
    
    public void SetTKID(String tkid) {
        // A null leaves any existing TKID in place rather than removing it.
        if (tkid != null)
            iTaskInfo.put("TKID", tkid);
    }

    public String ConsumeTKID() {
        // The entry is removed, so a second call returns null.
        return (String)iTaskInfo.remove("TKID");
    }

    /**
    * Sets the Sub-WorkFlow Task ID for which this task/ticket is a part; null removes it.
    */
    public void SetSWFTID(String id) {
        if (id != null)
            iTaskInfo.put("SWFTID", id);
        else
            iTaskInfo.remove("SWFTID");
    }
    /**
    * Gets the Sub-WorkFlow Task ID for which this task/ticket is a part.
    * @return can return null if this task is not part of a sub workflow.
    */
    public String GetSWFTID() {
        return (String)iTaskInfo.get("SWFTID");
    }

    
    /**
       Sets the canvas Id of the task; null removes it.
     */
    public void SetCanvasId(String canvasId) {
        if (canvasId != null)
            iTaskInfo.put("CanvasId", canvasId);
        else
            iTaskInfo.remove("CanvasId");
    }
    
    public String GetCanvasId() {
        return (String)iTaskInfo.get("CanvasId");
    }

    public void setSchedulingOrder(String order) {
        if (order != null)
            iTaskInfo.put(sSchedulingOrder, order);
        else
            iTaskInfo.remove(sSchedulingOrder);
    }

    public String consumeSchedulingOrder() {
        // The entry is removed, so a second call returns null.
        return (String)iTaskInfo.remove(sSchedulingOrder);
    }
    
    /**
       Sets the workflow parameters ID and parameters; nothing is set if either is null.
       See also SetWFID.
    */
    public void SetWFParams(String wfpid, Hashtable wfp) {
        if (wfpid != null && wfp != null) {
            iTaskInfo.put("WFPID", wfpid);
            iTaskInfo.put("WFP", wfp);
        }
    }

    /**
       Returns the workflow parameters if their ID matches the task's WFID, null otherwise.
    */
    public Hashtable GetWFParams() {
        String wfid = GetWFID();
        // Parameters count only for the workflow they were stored with. After the WFID changes
        // they stay hidden until SetWFParams is called again.
        if (wfid != null && wfid.equals(iTaskInfo.get("WFPID"))) {
            return (Hashtable)iTaskInfo.get("WFP");
        } else {
            return null;
        }
    }
    
    /**
       Removes the workflow parameters when their ID does not match the task's WFID.
       See SetWFParams, GetWFParams too.
    */
    public void VerifyWFParams() {
        String wfid = GetWFID();
        if (wfid == null || !wfid.equals(iTaskInfo.get("WFPID"))) {
            iTaskInfo.remove("WFPID");
            iTaskInfo.remove("WFP");
        }
    }
    
    /**
       See VerifyWFParams and SetToken2WorkflowParameterMap .
    */
    public void VerifyT2WFParams() {
        String wfid = GetWFID();
        if (wfid == null || !wfid.equals(iTaskInfo.get("WFPID"))) {
            // WFPID is shared with the workflow parameters, so this also makes GetWFParams return
            // null.
            iTaskInfo.remove("WFPID");
            iTaskInfo.remove("T2WFPMap");
        }
    }
    
    /**
       See SetToken2WorkflowParameterMap().
    */
    public Hashtable GetToken2WorkflowParameterMap() {
        return (Hashtable)iTaskInfo.get("T2WFPMap");
    }

    /**
       Sets the map associating workflow tokens with workflow parameters; null removes it.
    */
    public void SetToken2WorkflowParameterMap(Hashtable map) {
        if (map == null)
            iTaskInfo.remove("T2WFPMap");
        else
            iTaskInfo.put("T2WFPMap", map);
    }

    /**
       Sets the output context definitions; null removes them. Returns the previous definitions, or null.
     */
    public String[] SetOutputContextDefinitions(String[] definitions) {
        // Removing first means a null argument leaves no definitions, and
        // GetOutputContextDefinitions then falls back to the defaults.
        Vector oldDefs = (Vector)iTicketInfo.remove(sKeyOutputContextDefs);
        if (definitions != null) {
            // The array is copied into a new Vector, so later changes to the array are not seen.
            Vector<String> dfs = new Vector<String>(definitions.length + 1);
            for ( int i = 0; i < definitions.length; i++ )
                dfs.addElement(definitions[i]);
            iTicketInfo.put(sKeyOutputContextDefs, dfs);
        }
        String[] result = null;
        if (oldDefs != null) {
            result = new String[oldDefs.size()];
            oldDefs.toArray(result);
        }
        return result;
    }
    
    /**
       See SetOutputContextDefinitions(). Falls back to OK, Warning and Error.
     */
    public String[] GetOutputContextDefinitions() {
        Vector defs = (Vector)iTicketInfo.get(sKeyOutputContextDefs);
        if (defs == null )
            defs = sDefaultOutputContextDefinitions;
        // A new array is returned on each call; the shared default Vector itself is never handed
        // out.
        String[] result = new String[defs.size()];
        defs.toArray(result);
        return result;
    }

    /**
       Specifies additional attributes for the given output context definition, in a form of arbitrary 
       object. Null may be passed as value to reset attribute info for the given context.
    */
    public void SetOutputContextDefinitionInfo(String context, Object value) {
        Hashtable info = (Hashtable)iTicketInfo.get(sKeyOutputContextDefInfos);
        if (info == null) {
            info = new Hashtable(5);
            iTicketInfo.put(sKeyOutputContextDefInfos, info);
        }
        
        if (value == null)
            info.remove(context);
        else
            info.put(context, value);
    }
    
    /**
       See SetOutputContextDefinitionInfo().
    */
    public Object GetOutputContextDefinitionInfo(String context) {
        Object result = null;
        Hashtable info = (Hashtable)iTicketInfo.get(sKeyOutputContextDefInfos);
        if (info != null)
            result = info.get(context);
        return result;
    }
    
    
    /**
       Sets the user name. A loss-prone BG_TUserInfo is stored in its binary form as a BG_TDataBlock, 
       otherwise the object itself is stored.
     */
    public AT_TTicket SetUserName(BG_TUserInfo userinf) {
        if ( userinf == null )
            iTaskInfo.remove("UserName");
        else {
            Object o = userinf;
            if ( userinf.IsLossProne() ) {
                byte[] data = userinf.ToBGBinary();
                // When the binary form is null, the object itself is stored after all.
                if ( data != null )
                    o = new BG_TDataBlock(data);                    
            }
            iTaskInfo.put("UserName", o);
        }
        return this;
    }
    
    public void SetUserName(BG_TDataBlock dataBlock) {
        if (dataBlock == null) {
            iTaskInfo.remove("UserName");
        } else {
            iTaskInfo.put("UserName", dataBlock);
        }
        
    }
    /**
       See SetUserName().
     */
    public BG_TUserInfo UserName() {
        BG_TUserInfo result = null;
        Object o = iTaskInfo.get("UserName");
        if ( o instanceof BG_TUserInfo )
            result = (BG_TUserInfo)o;
        else if ( o instanceof BG_TDataBlock )
            result = BG_TUserInfo.FromBGBinary(((BG_TDataBlock)o).GetData());
        
        return result;
    }
    
    /**
     Takes over the user name of the parent ticket.
    */
    public void TakeOverUserName(AT_TTicket parent) {
        // The same user info object is shared, not cloned.
        Object o = parent.iTaskInfo.get("UserName");
        if ( o == null )
            iTaskInfo.remove("UserName");
        else
            iTaskInfo.put("UserName", o);
    }

    /**
     * Takes over FFIQ from the parent ticket and copies the parent's parameter named by FFIQ into this ticket's TaskInfo.
     * @param parent
     */
    public void TakeOverFFIQ(AT_TTicket parent) {
        Object o = parent.iTicketInfo.get("FFIQ"); // propagation from parent ticket, if defined
        if ( o == null )
            iTicketInfo.remove("FFIQ");
        else {
            iTicketInfo.put("FFIQ", o);
            if ( o instanceof String && !((String)o).startsWith("@") ) { // bind parent's variable into tkt's scope
                // Example: FFIQ "Queue" copies the parent parameter Queue into this TaskInfo under
                // the key "Queue". A value starting with '@' is only propagated, not bound.
                Object value = parent.Parameters().get(o);
                if ( value != null )
                    iTaskInfo.put((String)o, value);
            }
        }
    }

    /**
       Sets the Job ID; null or empty removes it.
    */
    public void SetJID(String jid) {
        if (jid != null && jid.length() > 0)
            iTaskInfo.put("JID", jid);
        else
            iTaskInfo.remove("JID");
    }
    
    /**
        Returns the job ID associated with the ticket. Will return null if JID is not specified.
    */
    public String JID() {
        String result = (String)iTaskInfo.get("JID");
        return ( result != null && result.length() > 0 ) ? result : null;
    }
    
    /**
       Set the Product Part ID; null or empty removes it.
    */
    public void SetPPID(String ppid) {
        if (ppid != null && ppid.length() > 0 )
            iTaskInfo.put("PPID", ppid);
        else
            iTaskInfo.remove("PPID");
    }
    
    /**
       Returns the Product Part ID.
    */
    public String ProductPartID() {
        String result = (String)iTaskInfo.get("PPID");
        return ( result != null && result.length() > 0 ) ? result : null;
    }
    
    public void SetJobName(String jobName) {
        if (jobName == null)
            iTaskInfo.remove("JobName");
        else
            iTaskInfo.put("JobName", jobName);
    }
    
    /**
     sets the Order ID associated to the ticket
    */
    public void SetOrderId(String orderId) {
        if (orderId == null)
            iTaskInfo.remove("OrderId");
        else
            iTaskInfo.put("OrderId", orderId);
    }
    
    /**
     sets the Sub Order ID associated to the ticket. Only String values are stored; null, BG_TAnyNull 
     and any other type remove it.
    */
    public void SetSubOrderId(Object subOrderId) {
        if(subOrderId == null)
            iTaskInfo.remove("SubOrderId");
        else if (subOrderId instanceof BG_TAnyNull) {
            iTaskInfo.remove("SubOrderId");
        } else if (subOrderId instanceof String)
            iTaskInfo.put("SubOrderId", subOrderId);
        else
            iTaskInfo.remove("SubOrderId");
    }
    
    /**
     Returns the job name. 
     */
    public String JobName() {
        return (String)iTaskInfo.get("JobName");
    }
    
    /**
       Returns the Order Id
    */
    public String OrderId() {
        return (String)iTaskInfo.get("OrderId");
    }
    
    /**
       Returns sub order Id or null if not defined
    */
    public String SubOrderId() {
        String result = (String)iTaskInfo.get("SubOrderId");
        return result;
    }

    /**
       Takes over the job information (JID, job folder URL, job name, order IDs) from the parent ticket,
       and its user name if this ticket has none.
     */
    public void TakeOverJobInfo(AT_TTicket parentTicket) {
        SetJobFolder(null); // discard old folder

        if (parentTicket != null) {
            String jid = parentTicket.JID();
            SetJID(jid);
            // Without a parent JID all job-related entries are cleared, so nothing from an earlier
            // job survives.
            if ( jid == null ) {
                SetJobFolderURL(null);
                SetJobName(null);
                SetOrderId(null);
                SetSubOrderId(null);
            } else {
                // JobFolderURL is read from TaskInfo directly, so the parent's input-based
                // fallback of JobFolderURL() is not copied.
                SetJobFolderURL((BG_TURL)parentTicket.TaskInfo().get("JobFolderURL"));
                SetJobName(parentTicket.JobName());
                SetOrderId(parentTicket.OrderId());
                SetSubOrderId(parentTicket.SubOrderId());
            }
            
            Object userInfo = parentTicket.TaskInfo().get("UserName");
            // A user name already present on this ticket is kept.
            if (userInfo != null && iTaskInfo.get("UserName") == null) {
                iTaskInfo.put("UserName",userInfo);
            }
        }
    }
    
    public boolean IsUseJP() {
        Boolean result = (Boolean)iTaskInfo.get("useJP");
        return ( result != null ? result.booleanValue() : true ); // defaults to true when absent
    }
    
    /**
     * Sets the use of JP.
     * @param _bUseJP
     */
    public void SetUseJP( boolean _bUseJP ) {
        iTaskInfo.put( "useJP", _bUseJP ? Boolean.TRUE : Boolean.FALSE );
    }
    
    /**
       Sets the flag indicating that the task is to be created on hold.
    */
    public AT_TTicket SetCreateOnHold(boolean b) {
        iTaskInfo.put("CreateOnHold", b ? Boolean.TRUE : Boolean.FALSE);
        return this;
    }
    
    /**
       See SetCreateOnHold().
    */
    public boolean CreateOnHold() {
        Boolean b = (Boolean)iTaskInfo.get("CreateOnHold");
        if ( b != null )
            return b.booleanValue();
        else
            return false;
    }
    
    /**
       Returns the time until which the task is to be held, taken from the parameter named by TaskInfo/CreateOnHoldUntil.
       The parameter can be a Date, a Number (milliseconds from now) or a String of the form "day+D@H:M" or 
       "day+D@H:M AB day+D@H:M". Returns null if no such parameter is set.
    */
    public Date CreateOnHoldUntil() {
        Date result = null;
        
        Object holdUntilThis = null;
        String varName = (String)iTaskInfo.get("CreateOnHoldUntil");
        if (varName != null) {
            holdUntilThis = iParameters.get(varName);
        }
        
        if (holdUntilThis != null) {
            if (holdUntilThis instanceof Date) {
                result = (Date)holdUntilThis;
            } else if (holdUntilThis instanceof Number) {
                // A Number is an offset in milliseconds from now; 60000 holds for one minute.
                long now = System.currentTimeMillis();
                result = new Date(now + ((Number)holdUntilThis).longValue());
            } else if (holdUntilThis instanceof String) {
                // Every spec is computed relative to this single snapshot of the current time.
                Calendar calendar = Calendar.getInstance();
                String sp = " ";
                try {
                    String spec = (String)holdUntilThis;
                    // One space means the "rh AB lh" form; no space means a single spec.
                    int i = spec.indexOf(sp);
                    if (i < 0)  {
                        ParseRelativeTimeSpec(spec, calendar);
                        result = calendar.getTime();
                    } else {
                        // With only one space j is -1 and substring throws. The catch below then
                        // leaves result null, so the hold ends now.
                        int j = spec.indexOf(sp, i+1);
                        String type = spec.substring(i+1, j).trim();
                        String rh   = spec.substring(0, i).trim();
                        
                        Calendar rhCal = (Calendar)calendar.clone();
                        ParseRelativeTimeSpec(rh, rhCal);
                        
                        // Any type other than "AB" leaves result null, which also falls back to
                        // now.
                        if ("AB".equals(type)) {
                            String lh = spec.substring(j+1).trim();
                            Calendar lhCal = (Calendar)calendar.clone();
                            ParseRelativeTimeSpec(lh, lhCal);
                            
                            // Moves lh forward by whole days until it is not before rh, so lh
                            // never precedes rh.
                            while (lhCal.before(rhCal)) {
                                lhCal.add(Calendar.DAY_OF_YEAR, 1);
                            }
                            
                            // Worked example with rh "day+0@8:00" and lh "day+0@20:00". At 06:00
                            // now is before rh and lh moves back to yesterday 20:00; now is not
                            // before it, so the hold ends today at 08:00. At 10:00 now lies
                            // between rh and lh and is returned unchanged. At 22:00 now is past
                            // lh, so the hold ends tomorrow at 08:00. A time in the lh–rh window
                            // is held until the rh that closes it; any other time is returned as
                            // is.
                            if (calendar.before(rhCal)) {
                                lhCal.add(Calendar.DAY_OF_YEAR, -1);
                                if (calendar.before(lhCal)) {
                                    result = calendar.getTime();
                                } else {
                                    result = rhCal.getTime();
                                }
                            } else {
                                if (calendar.before(lhCal)) {
                                    result = calendar.getTime();
                                } else {
                                    rhCal.add(Calendar.DAY_OF_YEAR, 1);
                                    result = rhCal.getTime();
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                
                // Parse failures and unrecognized forms yield the current time, so a String
                // parameter never gives null.
                if (result == null) {
                    result = calendar.getTime();
                }
            }
        }
        return result;
    }
    
    /**
     * Expects "day+D@H:M", for example "day+1@14:30" for tomorrow at 14:30. The first four
     * characters are skipped without checking what they are. A zero or negative D keeps today.
     * Seconds and milliseconds keep their current values, since only HOUR_OF_DAY and MINUTE are
     * set. A missing '@' or ':' makes substring or parseInt throw.
     */
    private static void ParseRelativeTimeSpec(String spec, Calendar calendar) {
        String sDay = "day+";
        int idx = spec.indexOf("@");
        int idx2 = spec.indexOf(":", idx);
        
        int iDay  = Integer.parseInt(spec.substring(sDay.length(), idx));
        int iH    = Integer.parseInt(spec.substring(idx+1, idx2));
        int iMin  = Integer.parseInt(spec.substring(idx2+1));
        
        if (iDay > 0) {
            calendar.add(Calendar.DAY_OF_YEAR, iDay);
        }
        calendar.set(Calendar.HOUR_OF_DAY, iH);
        calendar.set(Calendar.MINUTE, iMin);
    }
    
    /**
       Sets the creation stage of the task.
     */
    public AT_TTicket SetCreationStage(String phase) {
        iTaskInfo.put("CreationStage", phase);
        return this;
    }
    
    /**
       See SetCreationStage().
     */
    public String CreationStage() {
        return (String)iTaskInfo.get("CreationStage");
    }
    
    /**
    Version number of the ticket.
     */
    public AT_TTicket SetVersion(int ver) {
        // Version() casts to Short, so a table filled elsewhere must use the same type.
        iTicketInfo.put("Version", new Short((short)ver));
        return this;
    }
    
    /**
       See SetVersion().
     */
    public int Version() {
        return ((Short)iTicketInfo.get("Version")).intValue();
    }
    
    /**
       Revision number of the ticket.
     */
    public AT_TTicket SetRevision(int rev) {
        iTicketInfo.put("Revision", new Short((short)rev));
        return this;
    }
    
    /**
       See SetRevision().
     */
    public int Revision() {
        return ((Short)iTicketInfo.get("Revision")).intValue();
    }
    
    /**
       Creation time of the ticket. It is set by constructors, and can be reset using this method.
     */
    public AT_TTicket SetCreationTime() {
        iTicketInfo.put("CreationTime", new Date());
        return this;
    }

    /**
    *  See SetCreationTime().
    */
    public AT_TTicket SetCreationTime(Date creationTime) {
        if (creationTime == null) {
            iTicketInfo.remove("CreationTime");
        } else {
            iTicketInfo.put("CreationTime", creationTime);
        }
        return this;
    }
    
    /**
      * the priority is a signed 8 bit integer value
      */
    public AT_TTicket SetPriority(int iPriority) { 
        // Values outside -128..127 wrap; 200 is stored as -56, which lies below Priority_Low.
        iTicketInfo.put("Priority", new Byte((byte) iPriority));
        return this;
    }

    /**
     * Same as SetPriority(int) except it sets up only when non-null.
     * @param priority
     */
    final public void SetPriority(Byte priority) {
        if ( priority != null )
            iTicketInfo.put("Priority", priority);
    }

    /**
    *   Default value is 0 (Priority_Normal).
    */
    public int Priority() {
        int priority = 0; 
        Byte b = (Byte)iTicketInfo.get("Priority");
        if( b != null ) {
            priority = b.intValue();
        }
        return priority;
    }
    
    /**
    *   Sets whether the priority is to be inherited. Default is true.
    */
    public void SetInheritPriority(boolean state) {
        iTicketInfo.put("InheritPriority", state ? Boolean.TRUE : Boolean.FALSE);
    }
    
    /**
       See SetInheritPriority().
    */
    public boolean IsInheritPriority() {
        Boolean b = (Boolean)iTicketInfo.get("InheritPriority");
        if ( b != null )
            return b.booleanValue();
        else
            return true;
    }
    
    /**
       Creation time of the ticket.
     */
    public Date CreationTime() {
        return (Date)iTicketInfo.get("CreationTime");
    }
    
    /**
       Sets the name of the device the task is to be executed with.
     */
    public AT_TTicket SetDeviceName(String deviceName) {
        iTaskInfo.put("DeviceName", deviceName);
        return this;
    }
    
    /**
       See SetDeviceName().
     */
    public String DeviceName() {
        return (String)iTaskInfo.get("DeviceName");
    }
    
    /**
       Returns the device name, or an empty string for sequences and when no device name is set.
     */
    public String TaskDestination() {
        // A sequence always yields "", even when a device name is set.
        String result = IsSequence() ? null : DeviceName();
        if ( result == null )
            result = "";
        return result;
    }

    /**
       Sets the name of the "master" connected to this ticket; null removes it.
     */
    public AT_TTicket SetMasterName(String masterName) {
        if ( masterName == null )
            iTaskInfo.remove("MasterName");
        else
            iTaskInfo.put("MasterName", masterName);
        return this;
    }
    
    /**
       See SetMasterName.
    */
    public String MasterName() {
        return (String)iTaskInfo.get("MasterName");
    }
    
    /**
       Sets the completion status of the task.
     */
    public AT_TTicket SetExecutionStatus(int status) {
        // ExecutionStatus() casts to BG_TUInt32, so the status has to be stored with that type.
        iTaskInfo.put("ExecutionStatus", new BG_TUInt32(status));
        return this;
    }
    
    /**
     Returns the completion status of the task, or -1 if not set.
     */
    public int ExecutionStatus() {
        BG_TUInt32 status = (BG_TUInt32)iTaskInfo.get("ExecutionStatus");
        if ( status != null )
            return status.intValue();
        else
            return -1;
    }

    /**
     * Sets the WF status - an application protocol status.
     */
    public void SetWFStatus(final Short wfStatus) {
    	iTaskInfo.put("WFStatus", wfStatus);
    }

    public Short WFStatus() {
    	return (Short)iTaskInfo.get("WFStatus");
    }
    
    public void ClearWFStatus() {
    	iTaskInfo.remove("WFStatus");
    }

    /**
       Sets up the load level of the task.
     */
    public AT_TTicket SetLoadLevel(int loadLevel) {
        // The cast keeps the low eight bits, so 300 becomes 44 and 200 becomes -56.
        byte b = (byte)loadLevel;
        iTaskInfo.put("LoadLevel", new Byte(b));
        return this;
    }
    
    /**
     Returns the load level, 0 if not set.
     */
    public int LoadLevel() {
        Byte b = (Byte)iTaskInfo.get("LoadLevel");
        if ( b != null )
            return (int)b.byteValue();
        else
            return 0;
    }
    
    /**
       Sets the debug level.
    */
    public AT_TTicket SetDebugLevel(long level) {
        iTaskInfo.put("DebugLevel", new BG_TUInt32(level));
        return this;
    }
    
    /**
     See SetDebugLevel().
     */
    public long DebugLevel() {
        if ( iTaskInfo.containsKey("DebugLevel") )
            return ((BG_TUInt32)iTaskInfo.get("DebugLevel")).longValue();
        else
            return 0;
    }
    
    /**
    * Task specific Debug Flags (bitmap). See SetDebugLevel.
    */
    public AT_TTicket SetDebugFlags(long flags) {
        iTaskInfo.put("DebugFlags", new BG_TUInt32(flags));
        return this;
    }
    
    /**
       See SetDebugFlags(). The meaning of flags is up to design of individual task implementation.
    */
    public long DebugFlags() {
        if ( iTaskInfo.containsKey("DebugFlags") )
            return ((BG_TUInt32)iTaskInfo.get("DebugFlags")).longValue();
        else
            return 0;
    }

    /** See DebugFlags(). */
    public AT_TTicket SetDebugFlag(byte flagIndex, boolean value) {
        long lFlags = DebugFlags();
        if( value )
            lFlags |= (1<<flagIndex);
        else
            lFlags &= ~(1<<flagIndex);
        SetDebugFlags(lFlags);
        return this;
    }
    
    public boolean DebugFlag(byte flagIndex) {
        return (DebugFlags() & (1<<flagIndex)) != 0;
    }
    
    /**
       Convenience method: returns true if all the given flags are set and the debug level is at least the given level.
    */
    public boolean CheckDebug(long flags, long level) {
        // Example: flags 0x5 requires bits 0 and 2 both set. Flags 0 checks the level only.
        return (DebugFlags() & flags) == flags && DebugLevel() >= level;
    }

    /**
       See also SetSource
       Sets the type of source; the source itself is cleared.
    */
    public AT_TTicket SetSourceType(String sourceType) {
        // The one-argument form always clears the source.
        SetSourceType(sourceType, null);
        return this;
    }
    
    public void SetSourceType(String sourceType, Object source) {
        if ( sourceType != null )
            iTaskInfo.put("SourceType", sourceType);
        else
            iTaskInfo.remove("SourceType");
        
        SetSource(source);
    }
    
    /**
       See SetSourceType().
    */
    public String SourceType() {
        String result = (String)iTaskInfo.get("SourceType");
        if ( result != null )
            return result;
        else
            return "";
    }
    
    /**
       Sets the source of the task; null removes it.
    */
    public AT_TTicket SetSource(Object host) {
        if ( host != null )
            iTaskInfo.put("Source", host);
        else
            iTaskInfo.remove("Source");
        return this;
    }
    
    /**
       See SetSource().
    */
    public Object Source() {
        return iTaskInfo.get("Source");
    }

    public AT_TTicket SetJobFolder(String folderName) {
        if (folderName == null) {
            iTaskInfo.remove("JobFolder");
        } else {
            iTaskInfo.put("JobFolder", folderName);
        }
        return this;
    }

    public String JobFolder() {
        String result = (String)iTaskInfo.get("JobFolder");
        if ( result != null )
            return result;
        else
            return "";
    }
    
    /**
        Job folder as BG_TURL; null removes it.
    */
    public AT_TTicket SetJobFolderURL(BG_TURL jobFolder) {
        if ( jobFolder == null )
            iTaskInfo.remove("JobFolderURL");
        else
            iTaskInfo.put("JobFolderURL", jobFolder);
        return this;
    }
    
    /**
       Returns the job folder URL; falls back to the parent of the first input, or null when there are no inputs.
    */
    public BG_TURL JobFolderURL() throws Exception {
        BG_TURL result = (BG_TURL)iTaskInfo.get("JobFolderURL");
        return ( result != null ) ? result : ( iInputs.size() > 0 ? ((BG_TURL)iInputs.elementAt(0)).Parent() : null );
    }
    
    /**
       Sets the output directory; an empty string removes it.
    */
    public AT_TTicket SetOutputDir(String outputDir) {
        if ( outputDir.length() > 0 )
            iTaskInfo.put("OutputDir", outputDir);
        else
            iTaskInfo.remove("OutputDir");
        return this;
    }
    
    public AT_TTicket SetOutputDir(BG_TURL outputDir) {
        iTaskInfo.put("OutputDir", outputDir);
        return this;
    }
    
    public Object OutputDir() throws Exception {
        // Returns a String or a BG_TURL, depending on which setter was used, or the Parent() of
        // the first input.
        if ( iTaskInfo.containsKey("OutputDir") )
            return iTaskInfo.get("OutputDir");
        else
            return iInputs.size() > 0 ? ((BG_TURL)iInputs.elementAt(0)).Parent() : null;
    }

    public AT_TTicket SetOutputBaseName(String basename) {
        iTaskInfo.put("OutputBaseName", basename);
        return this;
    }
    
    public String OutputBaseName() {
        return (String)iTaskInfo.get("OutputBaseName");
    }
    
    /**
       Sets up the suggested output name; an empty string removes it.
    */
    public AT_TTicket SetOutputName(String name) {
        if (name.length() > 0)
            iTaskInfo.put("OutputName", name);
        else
            iTaskInfo.remove("OutputName");
        return this;
    }

    /**
     see SetOutputName().
     Falls back to the output base name, then to the file part of the first input.
    */
    public String OutputName() {
        String result = null;
        if ( iTaskInfo.containsKey("OutputName") )
            result = (String)iTaskInfo.get("OutputName");
        else  if ( (result = OutputBaseName()) == null )
            result = iInputs.size() > 0 ? ((BG_TURL)iInputs.elementAt(0)).FilePart() : null;
        return result;
    }
    
    /**
       Like OutputName(), but without the fallback to the output base name.
    */
    public String OutputNameEx() {
        String result = null;
        if ( iTaskInfo.containsKey("OutputName") )
            result = (String)iTaskInfo.get("OutputName");
        else
            result = iInputs.size() > 0 ? ((BG_TURL)iInputs.elementAt(0)).FilePart() : null;
        return result;
    }
    
    /**
       Returns the ticket information table.
    */
    public Hashtable<String, Object> TicketInfo() {
        return iTicketInfo;
    }
    
    /**
       See TicketInfo().
    */
    public AT_TTicket SetTicketInfo(Hashtable<String, Object> ti) {
        iTicketInfo = ti;
        return this;
    }
    
    /**
       Returns the task information table.
    */
    public Hashtable<String, Object> TaskInfo() {
        return iTaskInfo;
    }
    
    /**
     See TaskInfo().
     */
    public AT_TTicket SetTaskInfo(Hashtable ti) {
        iTaskInfo = ti;
        return this;
    }
    
    /**
       Returns the task inputs.
     */
    public Vector<BG_TURL> Inputs() {
        return iInputs;
    }
    
    /**
       See Inputs().
    */
    public AT_TTicket SetInputs(Vector<BG_TURL> inputs) {
        iInputs = inputs;
        return this;
    }
    
    /**
     Returns the task outputs.
     */
    public Vector<BG_TURL> Outputs() {
        return iOutputs;
    }
    
    /**
       See Outputs().
    */
    public AT_TTicket SetOutputs(Vector<BG_TURL> outputs) {
        iOutputs = outputs;
        return this;
    }
    
    /**
       Returns the task parameters.
    */
    public Hashtable<String, Object> Parameters() {
        return iParameters;
    }
    
    /**
     See Parameters().
     */
    public AT_TTicket SetParameters(Hashtable<String, Object> parameters) {
        iParameters = parameters;
        return this;
    }

    /**
    *	Gives access to the workflow's parameter hashtable (parameter "WorkFlowParameters").
    *	Returns null if not set.
    */
    public Hashtable WorkflowParameters() {
        return ( Hashtable ) Parameters().get( "WorkFlowParameters" );
    }
    
    public Vector<AT_TPublicParameterGroup> PublicParameters() {
        Vector<AT_TPublicParameterGroup> result = (Vector<AT_TPublicParameterGroup>)iTicketInfo.get("PublicParameters");
        // The empty list is stored before it is returned, so it can be filled in place.
        if (result == null) {
            result = new Vector<AT_TPublicParameterGroup>();
            iTicketInfo.put("PublicParameters", result);
        }
        return result;
    }
    
    public AT_TTicket SetPublicParameters(Vector<AT_TPublicParameterGroup> publicParameters) {
        if (publicParameters == null)
            iTicketInfo.remove("PublicParameters");
        else
            iTicketInfo.put("PublicParameters", publicParameters);
        return this;
    }

    /**
       Returns the task results.
    */
    public Hashtable<String, Object> Results() {
        return iResults;
    }
    
    /**
     See Results().
    */
    public AT_TTicket SetResults(Hashtable<String, Object> results) {
        iResults = results;
        return this;
    }

    /**
     Stores the reports in the results; null removes them.
    */
    public void SetReports(Vector reports) {
        if (iResults == null) {
            iResults = new Hashtable<String, Object>(5);
        }
        iResults.remove("Reports");
        if (reports != null) {
            iResults.put("Reports", reports);
        }
    }
    
    public Vector GetReports() {
        Vector result = null;
        if (iResults != null) {
            result = (Vector)iResults.get("Reports");
        }
        return result;
    }
    
    public void AddReports(Vector addl) {
        Vector result = GetReports();
        if (result == null) {
            // When no reports exist, the given Vector itself becomes the stored one, so later
            // additions also change the caller's Vector.
            SetReports(addl);
        } else {
            result.addAll(addl);
        }
    }

    /**
        Returns true if the ticket has the parameter "SequenceTickets".
     */
    public boolean IsSequence() {
        return iParameters.containsKey("SequenceTickets");
    }
    
    /**
       Returns the tickets of the parameter "SequenceTickets", creating an empty list if absent.
    */
    public Vector<AT_TTicket> SequenceTickets() {
        Vector<AT_TTicket> result = (Vector<AT_TTicket>)iParameters.get("SequenceTickets");
        // This creates the entry, so after one call IsSequence() returns true on any ticket.
        if (result == null) {
            result = new Vector<AT_TTicket>();
            iParameters.put("SequenceTickets", result);
        }
        return result;
    }
    
    public AT_TTicket SetSequenceTickets(Vector tickets) {
        iParameters.put("SequenceTickets", tickets);
        return this;
    }
    
    /**
       Returns the ticket chain (TicketInfo/TicketChain), or null if not set.
    */
    public Hashtable<String, AT_TTicket> TicketChain() {
        return (Hashtable<String, AT_TTicket>)iTicketInfo.get("TicketChain");
    }
    
    public AT_TTicket SetTicketChain(Hashtable<String, AT_TTicket> chains) {
        if (chains != null) {
            iTicketInfo.put("TicketChain", chains);
        } else {
            iTicketInfo.remove("TicketChain");
        }
        return this;
    }
    
    public AT_TTicket RemChain(String chName) {
        Hashtable chains = (Hashtable)iTicketInfo.get("TicketChain");
        if (chains != null) {
            chains.remove(chName);
        }
        return this;
    }
    
    public AT_TTicket AddChain(String chName, AT_TTicket newChain) {
        Hashtable chains = (Hashtable)iTicketInfo.get("TicketChain");
        if (chains == null) {
            chains = new Hashtable(5);
            iTicketInfo.put("TicketChain", chains);
        }
        // An existing chain of the same name is replaced.
        chains.put(chName, newChain);
        return this;
    }
    
    /**
       Returns the key of the ticket chain entry matching the given token. The token is matched by pattern
       against each comma-separated part of the keys, unless it is a key itself.
    */
    public String GetMatchingChainEntry(String token) {
        String result = null;
        Hashtable chains = (Hashtable)iTicketInfo.get("TicketChain");
        if ( chains != null )
            result = GetMatchingChainEntry(chains, token);
        return result;
    }
    
    /**
       See GetMatchingChainEntry(). If not found, returns null.
    */
    public AT_TTicket GetChain(String token) {
        AT_TTicket result = null;
        Hashtable chains = (Hashtable)iTicketInfo.get("TicketChain");
        if ( chains != null ) {
            // Resolution goes through pattern matching, so the token need not be an exact key.
            String realToken = GetMatchingChainEntry(token);
            if ( realToken != null )
                result = (AT_TTicket)chains.get(realToken);
        }
        return result;
    }

    /**
     * Writes the ticket sections to the stream.
     */
  public void BG_Pack(final BG_IOutputStream stream) throws IOException {
    // This write order is the binary format; BG_UnPack reads the six sections in exactly this
    // order.
    stream.WriteObject(iTicketInfo);
    stream.WriteObject(iTaskInfo);
    stream.WriteObject(iInputs);
    stream.WriteObject(iOutputs);
    stream.WriteObject(iParameters);
    stream.WriteObject(iResults);
  }

    public void BG_UnPack(BG_IInputStream stream) throws IOException {
        iTicketInfo  = (Hashtable) stream.ReadObject();
        iTaskInfo    = (Hashtable) stream.ReadObject();
        iInputs      = (Vector) stream.ReadObject();
        iOutputs     = (Vector) stream.ReadObject();
        iParameters  = (Hashtable) stream.ReadObject();
        iResults     = (Hashtable) stream.ReadObject();
    }

    public void BG_WriteTo(PrintWriter out) throws IOException {
      BG_THumanReadableOutputStream stream = new BG_THumanReadableOutputStream( out );
      String s = stream.IndentString();

        stream.WriteRawln("");
        // The section labels must match the topics accepted by BG_ReadFrom.
        stream.WriteRaw(s+"[TICKET] = ");
        stream.WriteObject(iTicketInfo);
        stream.WriteRaw(s+"[TASK] = ");
        stream.WriteObject(iTaskInfo);
        stream.WriteRaw(s+"[INPUTS] = ");
        stream.WriteObject(iInputs);
        stream.WriteRaw(s+"[OUTPUTS] = ");
        stream.WriteObject(iOutputs);
        stream.WriteRaw(s+"[PARAMETERS] = ");
        stream.WriteObject(iParameters);
        stream.WriteRaw(s+"[RESULTS] = ");
        stream.WriteObject(iResults);
    }
    
    public void BG_ReadFrom(StreamTokenizer in) throws IOException, BG_EHRSyntaxError {
        String topic;
        BG_THumanReadableInputStream stream = new BG_THumanReadableInputStream( in );

        // Topics may appear in any order and letter case. An absent topic keeps its current value,
        // and an unknown one throws.
        while ( (topic = BG_EatTopic(in)) != null ) {
          topic = topic.toUpperCase();
            if ("TICKET".equals(topic))
                iTicketInfo  = (Hashtable) stream.ReadObject();
            else if ("TASK".equals(topic))
                iTaskInfo    = (Hashtable) stream.ReadObject();
            else if ("INPUTS".equals(topic))
                iInputs      = (Vector) stream.ReadObject();
            else if ("OUTPUTS".equals(topic))
                iOutputs     = (Vector) stream.ReadObject();
            else if ("PARAMETERS".equals(topic))
                iParameters  = (Hashtable) stream.ReadObject();
            else if ("RESULTS".equals(topic))
                iResults     = (Hashtable) stream.ReadObject();
            else
                throw new BG_EHRSyntaxError( "AT_TTicket:unexpected:"+topic );
        }
        in.pushBack(); // leave the closing '}' of the ticket to the caller
    }
    
    private static String BG_EatTopic(StreamTokenizer in) throws IOException, BG_EHRSyntaxError {
        int tk;
        String topic = null;
        // The line number is taken before reading, so errors report the line where the topic
        // started.
        String cline = " at line " + in.lineno();

        tk = in.nextToken();
        // A '}' ends the ticket and returns null; BG_ReadFrom then pushes it back.
        if ( tk == '}' )
            return topic;

        if ( tk != '[' )  throw new BG_EHRSyntaxError( "Missing [ " + cline );
        tk = in.nextToken();
        if ( tk != in.TT_WORD ) throw new BG_EHRSyntaxError( "Unexpected character " + cline);
        topic = new String( in.sval );
        tk = in.nextToken();
        if ( tk != ']' )  throw new BG_EHRSyntaxError( "Missing ] " + cline);
        tk = in.nextToken();
        // Each header has the form "[NAME] =", and the value follows it.
        if ( tk != '=' )  throw new BG_EHRSyntaxError( "Missing = " + cline);
        return topic;
    }

    //-----------------------------------------------------
    
    /**
     Sets the outputs and registers them under a single default output context. A null, empty or "file" context 
     is replaced by the name mapped from the execution status.
     */
    public void SetAsOutputContext(String rootContext, Vector outputs) {
        SetAsOutputContext(rootContext, outputs, null);
    }
    
    public void SetAsOutputContext(String rootContext, Vector outputs, Object dataBlock) {
        // The Vector is stored, not copied, so later changes by the caller show in the ticket.
        iOutputs = outputs;
        // Example: with status Status_Warning, "file" becomes "Warning". With status -1 or
        // Status_Async the name is null, so no default is recorded and only iOutputs is set.
        if ( rootContext == null || rootContext.length() <= 0 || rootContext.equals("file") )
            rootContext = MapExecutionStatus2Name(ExecutionStatus());
        if ( iResults == null )
            iResults = new Hashtable<String, Object>();
        else {
            // Removing the multi-context entries switches back to single-context mode;
            // OutputContexts would otherwise take precedence in DoGetOutputsPerContext.
            iResults.remove(sKeyOutputContext);
            iResults.remove(sKeyOutputContextData);
        }
        
        if ( rootContext != null ) {
            iResults.put(sDefault1OutputContext, rootContext);
            if ( dataBlock != null ) {
                Hashtable data = new Hashtable(4);
                data.put(rootContext, dataBlock);
                iResults.put(sKeyOutputContextData, data);
            }
        }
    }
    
    /**
     Registers the given URLs per output context: the URLs are concatenated into the outputs, and each context
     is mapped to its "first-last" index range in them.
     */
    public void SetMultiOutputContext(Hashtable<String, Vector<BG_TURL>> urlByContextName) {
        // Passing true discards all contexts defined earlier and the single default context. The
        // concatenated URLs then replace iOutputs entirely.
        Hashtable result = PrepareOutputContextResult(true);
        String vContext;
        Vector vUrls;
        Vector<BG_TURL> queuedOutputs = new Vector<BG_TURL>(10);
        
        for ( Map.Entry<String, Vector<BG_TURL>> entry : urlByContextName.entrySet() ) {
            vContext = entry.getKey();
            vUrls    = entry.getValue();
            
            // Worked example: context A with 2 URLs and B with 3, visited in that order, give
            // A="0-1", B="2-4" and outputs [A0, A1, B0, B1, B2]. Hashtable iteration order decides
            // the concatenation order, but each range always matches where its URLs were appended
            // in this same pass.
            int a = queuedOutputs.size();
            int b = a + vUrls.size() - 1; // an empty list gives an empty range
            // For an empty list at position 5 the range reads "5-4".
            String strRanges = ""+a+"-"+b;
            queuedOutputs.addAll(vUrls);
            result.put(vContext, strRanges);
        }
        iOutputs = queuedOutputs;
    }
    
    /**
     * All previously defined contexts are cleared first and iOutputs is left as is. The listed
     * contexts then resolve to no outputs.
     */
    public void SetMultiEmptyOutputContext(List<String> emptyOutputContexts) {
    	Hashtable result = PrepareOutputContextResult(true);
    	int indexAfterEnd = 1; // yields the empty range "1-0"
    	for (String context : emptyOutputContexts) {
    		result.put(context, indexAfterEnd + "-" + (indexAfterEnd - 1));
    	}
    }
    
    public void SetMultiOutputContextData(Hashtable<String,Object> dataBlockByOutputContext) {
        if ( iResults == null )
            iResults = new Hashtable<String, Object>();
        Hashtable result = (Hashtable)iResults.get(sKeyOutputContextData);
        if ( result == null ) {
            result = new Hashtable(4);
            iResults.put(sKeyOutputContextData, result);
        } else
            result.clear();
        result.putAll(dataBlockByOutputContext);
    }

    /**
    * Register a DataBlock for an OutputContext.
    * If SetMultiOutputContextData is called afterwards, this entry will be overwritten.
    * @param sOutputContext
    * @param oDataBlock
    */
    public void addOutputContextData(String sOutputContext, Object oDataBlock) {
    	if( iResults == null ) {
    		iResults = new Hashtable<String,Object>();
    	}
    	Hashtable result = (Hashtable)iResults.get(sKeyOutputContextData);
    	if( result == null ) {
    		result = new Hashtable( 4 );
    		iResults.put(sKeyOutputContextData, result);
    	}
    	result.put( sOutputContext, oDataBlock );
    }
    
    /**
     * Define an OutputContext = register it with a range of output(s):
     * clear --> at the beginning, erase already set OutputContexts
     * sOutputContext --> output context name
     * sOutputIndexRange --> output index range(s), "first-last", comma separated
     * oDataBlock --> extra result block; null removes it
     */
    public void DefineOutputContext(boolean clear, String sOutputContext, String sOutputIndexRange, Object oDataBlock ) {
    	Hashtable result = PrepareOutputContextResult(clear);
    	
        result.put(sOutputContext, sOutputIndexRange);
        Hashtable data =  (Hashtable)iResults.get(sKeyOutputContextData);
        if( data == null ) {
            data = new Hashtable(10);
            iResults.put(sKeyOutputContextData, data);
        }
        // A null data block removes any earlier one for the same context, so a redefinition never
        // keeps stale data.
        if ( oDataBlock != null )
        	data.put(sOutputContext, oDataBlock);
        else
        	data.remove(sOutputContext);
    }

    /**
       Interior convenience method.
     */
    private Hashtable PrepareOutputContextResult(boolean clear) {
    	Hashtable result;
        if ( iResults == null )
            iResults = new Hashtable<String,Object>();
        else
            iResults.remove(sDefault1OutputContext);
        
        result = (Hashtable)iResults.get(sKeyOutputContext);
        if ( result == null ) {
            result = new Hashtable(4);
            iResults.put(sKeyOutputContext, result);
        } else if ( clear )
            result.clear();
		return result;
	}
    
    /**
     * Returns the data block registered for the given output context, or null.
     * @param context
     * @return
     */
    public Object getOutputContextData(String context) {
        Object ret = null;
        if (iResults == null)
            return ret;
        Hashtable data = (Hashtable)iResults.get(sKeyOutputContextData);
        if (data != null) {
            ret = data.get(context);
        }
        return ret;
    }

    /** 
       Given comma separated "first-last" index ranges, extracts and returns the corresponding outputs.
    */    
    private Collection ExtractOutputs(String sQueueSelector) {
        Collection result;
        if ( iOutputs == null )
            result = null;
        else {
            result = new ArrayList(1+iOutputs.size());
        
            // With no outputs at all the selector is never parsed, so every context gets an empty
            // list, whatever its selector says.
            if ( iOutputs.size() > 0 ) {

                String[] outputRanges = sQueueSelector.split(",");
                for (int i = 0; i < outputRanges.length; i++) {
                    // Only parts of the exact form "first-last" are used. A single number, or a
                    // part with more than one '-', is skipped silently. Non-numeric bounds throw
                    // NumberFormatException.
                    String[] range = outputRanges[i].split("-");
                    if ( range != null && range.length == 2 ) {
                        int a[] = new int[range.length];
                        for ( int j = 0; j < a.length; j++ ) {
                            a[j] = Integer.parseInt(range[j]);
                        }
                        
                        // Both ends are inclusive, so "2-4" adds outputs 2, 3 and 4. A range whose
                        // end is below its start, such as "1-0" or "5-4", adds nothing. An index
                        // past the end of the outputs throws ArrayIndexOutOfBoundsException from
                        // elementAt.
                        for ( int j = a[0]; j <= a[1]; j++ ) {
                            result.add(iOutputs.elementAt(j));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
       Adds a route from the given output context to the given channel. A null output context is stored as "".
    */
    public void AddRoute(String channel, String outputContext) {
        if ( iResults == null )
            iResults = new Hashtable<String, Object>();
        
        if ( outputContext == null )
            outputContext = "";
        
        Vector<Hashtable> routes = (Vector<Hashtable>)iResults.get(sKeyRoutes);
        if ( routes == null ) {
            routes = new Vector<Hashtable>(4);
            iResults.put(sKeyRoutes, routes);
        }
        Hashtable targetDesc = new Hashtable(3);
        targetDesc.put("Channel", channel);
        targetDesc.put("OutputContext", outputContext);
        // Routes accumulate; duplicates are kept.
        routes.addElement(targetDesc);
    }

    public TWFPath[] GetRoutesPerContext() {
        TWFPath[] result = GetOutputsPerContext();
        
        if (result != null) {
            for ( int i = 0; i < result.length; i++ ) {
                // Contexts go through AddRoute entries first; without a route, the context name is
                // used as the channel name.
                Hashtable channel = GetCreateChannelByName(GetChannelNameForContextName(result[i].getName()));
                result[i].setChannel(channel);
            }
        }
        return result;
    }

    public TWFPath[] GetRouteForTransparent() {
		TWFPath[] result = new TWFPath[1];
        result[0] = new TWFPath("Transparent");
        Hashtable channel = GetCreateChannelByName(result[0].getName());
        // The inputs are offered as outputs under the "Transparent" context.
        result[0].AddAsOutput(iInputs);
        result[0].setChannel(channel);
        return result;
	}

    /**
       See GetChannelByExecutionStatus and GetChannelByName. When neither finds a channel and the status is OK or Warning,
       a channel referring to the ticket's own TicketChain is synthesized.
     */
    private Hashtable GetCreateChannelByName(String channelName) {
        Hashtable channel = GetChannelByName(channelName);
        
        // Lookup order: the channel named by the context, then the channel named after the
        // execution status, then a synthesized one.
        if (channel == null)
		    channel = GetChannelByExecutionStatus(ExecutionStatus());
		
        if (channel == null) {
            int status = ExecutionStatus();
            if ( Status_Ok == status || Status_Warning == status ) {
                channel = new Hashtable(3);
            	if( channelName != null )
            		channel.put("Name", channelName);
                // "@TicketChain" is resolved by ExtractWFPlanFromChannel to this ticket's
                // TicketInfo/TicketChain. OK and Warning without a configured channel therefore
                // continue with the ticket's own chain; other statuses get null.
                channel.put( "TicketChain", "@TicketChain" );
            }
        }
        return channel;
	}

    /**
       Returns the channel named after the given execution status, or null.
     */
    private Hashtable GetChannelByExecutionStatus(int status) {
        String name = MapExecutionStatus2Name(status);
        Hashtable channel = null;
        if ( name != null )
            channel = GetChannelByName(name);
		return channel;
	}

    /**
       Maps an execution status to "OK", "Warning" or "Error"; returns null for Status_Async, -1 and unknown codes.
     */
    private static String MapExecutionStatus2Name(int status) {
        String name = null;
        // Example: Status_Canceled (5) maps to "Error". Status_Async (127), -1 and any unknown
        // code give null, which callers treat as having no status channel.
        if ( Status_Async != status && -1 != status )
            if ( Status_Ok == status )
                name = "OK";
            else if ( Status_Warning == status )
                name = "Warning";
            else if ( Status_ChainFailed == status || Status_Error == status 
                    || Status_Canceled == status )
                name = "Error";
            else if ( Status_Exception == status )
                name = "Error";
		return name;
	}

    /**
       Returns the names of the channels defined in TicketInfo/Channels.
    */
    public String[] GetChannelNames() {
        ArrayList<String> names = null;
        Vector channels = (Vector)iTicketInfo.get("Channels");
        if ( channels != null ) {
            for ( Hashtable channel : (Vector<Hashtable>)channels ) {
                String name = (String)channel.get("Name");
                // Channels without a Name are skipped; the result is empty, never null.
                if ( name != null ) {
                    if ( names == null )
                        names = new ArrayList<String>(channels.size() + 1);
                    names.add(name);
                }
            }
        }
        String[] result;
        if ( names == null )
            result = new String[0];
        else {
            result = new String[names.size()];
            names.toArray(result);
        }
        return result;
    }

    /**
       Returns the channel of TicketInfo/Channels with the given name, or null.
    */
    public Hashtable GetChannelByName(String name) {
        Hashtable channel = null;
        if ( name != null ) {
            Vector channels = (Vector)iTicketInfo.get("Channels");
            if ( channels != null ) {
                Iterator it = channels.iterator();
                // The first channel with the name wins.
                while ( channel == null && it.hasNext() ) {
                    Hashtable candidate = (Hashtable)it.next();
                    if ( name.equals(candidate.get("Name")) )
                        channel = candidate;
                }
            }
        }
        return channel;
    }

    public Hashtable GetChannelWFPlan(String name) {
        return ExtractWFPlanFromChannel(GetChannelByName(name));
    }

    /**
       Returns the TicketChain of the channel: either the Hashtable itself, or, for a "@path/to/entry" reference,
       the entry found by following the path from TicketInfo.
    */
    private Hashtable ExtractWFPlanFromChannel(Hashtable channel) {
        Hashtable plan = null;
        if ( channel != null ) {
            Object chain = channel.get("TicketChain");
            if ( chain != null ) {
                if ( chain instanceof Hashtable )
                    plan = (Hashtable)chain;
                else if ( chain instanceof String ) {
                    String ref = (String)chain;
                    if ( ref.startsWith("@") ) {
                        // Example: "@TicketChain" yields TicketInfo/TicketChain, and "@A/B" yields
                        // TicketInfo → A → B. A missing step yields null, and a step that is not a
                        // Hashtable throws ClassCastException. A String without '@' gives null.
                        String[] steps = ref.substring(1).split("/");
                        Hashtable node = iTicketInfo;
                        for ( int i = 0; node != null && i < steps.length; i++ )
                            node = (Hashtable)node.get(steps[i]);
                        plan = node;
                    }
                }
            }
        }
        return plan;
    }

    /**
       Returns the token itself if it is a key of the chains, otherwise the first key having a comma-separated part
       matched by the token pattern; null if none.
    */
    public static String GetMatchingChainEntry(Hashtable chains, String token) {
        String result = null;
        if ( chains != null ) {
            // An exact key wins before any pattern is tried.
            if ( chains.containsKey(token) )
                result = token;
            else {
                Enumeration keys = chains.keys();
                // When several keys match, the first one in Hashtable enumeration order is
                // returned.
                while ( result == null && keys.hasMoreElements() ) {
                    String key = (String)keys.nextElement();
                    // A key such as "A,B" lists alternatives: the token is tried against "A", then
                    // "B".
                    StringTokenizer alternatives = new StringTokenizer(key, ",", false);
                    while ( alternatives.hasMoreTokens() ) {
                        // The token is passed as the pattern and the key part as the subject.
                        if ( Pattern.matches(token, alternatives.nextToken()) ) {
                            result = key;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
       Returns the channel routed from the given output context, or the context name itself if no route exists.
     */
    private String GetChannelNameForContextName(String context) {
        String name = null;
        Vector<Hashtable> routes = null;
        if ( iResults != null )
            routes = (Vector<Hashtable>)iResults.get(sKeyRoutes);
        if ( routes != null ) {
            Iterator aRoutes = routes.iterator();
            // The first route for a context wins. AddRoute appends, so later routes for the same
            // context are not used here.
            while ( name == null && aRoutes.hasNext() ) {
                Hashtable targetDesc = (Hashtable)aRoutes.next();
                if ( context.equals(targetDesc.get("OutputContext")) )
                    name = (String)targetDesc.get("Channel");
            }
        }
        
        if ( name == null )
            name = context;
		return name;
	}

    /**
       Returns the outputs grouped per output context.
     */
	public TWFPath[] GetOutputsPerContext() {
        return DoGetOutputsPerContext(Transparency2());
	}

	public TWFPath[] GetOutputsPerContextTO(boolean bTransparencyOverride) {
        return DoGetOutputsPerContext(bTransparencyOverride);
    }
	
    private TWFPath[] DoGetOutputsPerContext(boolean bTransparencyOverride) {
        ArrayList result = new ArrayList(5);
        
        // Transparent mode ignores outputs and defined contexts; the inputs are offered under one
        // context.
        if ( bTransparencyOverride ) {
            // transparent: inputs are passed on as outputs
            String name = CalcBestMatchingOutputContext();
            TWFPath defaultEntry = new TWFPath(name);
            defaultEntry.AddAsOutput(iInputs);
            result.add(defaultEntry);
        } else {
            if ( iResults != null ) {
                Hashtable oc = (Hashtable)iResults.get(sKeyOutputContext);
                // Multiple contexts take precedence over the single default context.
                // PrepareOutputContextResult and SetAsOutputContext keep the two modes exclusive.
                if ( oc != null ) {
                    Set entries = oc.entrySet();
                    for( Iterator it = entries.iterator(); it.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) it.next();
                        TWFPath occur = new TWFPath((String) entry.getKey());
                        occur.AddAsOutput(ExtractOutputs((String) entry.getValue()));
                        result.add(occur);
                    }
                } else if ( iOutputs != null && iOutputs.size() > 0 ) {
                    // all outputs go to the default context
                    String name = (String)iResults.get(sDefault1OutputContext);
                    if ( name == null )
                        name = CalcBestMatchingOutputContext();
                    TWFPath defaultEntry = new TWFPath(name);
                    defaultEntry.AddAsOutput(iOutputs);
                    result.add(defaultEntry);
                }
            }
        }
        
        // fallback: a single context derived from the execution status
        if ( result.size() <= 0 ) {
            // Reached when neither contexts nor outputs produced an entry. For a non-error status
            // the status name is used only if a channel of that name exists. An unset status (-1)
            // maps to null and also ends in CalcBestMatchingOutputContext.
            int status = ExecutionStatus();
            boolean isg = ( Status_ChainFailed == status || Status_Error == status 
                    || Status_Exception == status || Status_Canceled == status);
            String name;
            if ( !isg ) {
                name = MapExecutionStatus2Name(status);
                if ( GetChannelByName(name) == null )
                    name = CalcBestMatchingOutputContext();
            } else
                name = CalcBestMatchingOutputContext();
            TWFPath consultedTask = new TWFPath(name);
            if ( iOutputs != null )
                consultedTask.AddAsOutput(iOutputs);
            result.add(consultedTask);
        }
        
        TWFPath[] aResult = null;
        // The fallback above always adds an entry, so at this point the list is never empty.
        if (result.size() > 0) {
            aResult = new TWFPath[result.size()];
            result.toArray(aResult);
        }
        return aResult;
	}

    /** For error statuses, the last output context definition of type "Error" if any, else "Error";
        otherwise the default output context, falling back to the status name. */
    private String CalcBestMatchingOutputContext() {
        String name = null, 
            basicName = MapExecutionStatus2Name(ExecutionStatus());
        // Error statuses prefer the last output context definition whose info has Type "Error", so
        // a custom definition replaces the plain "Error" name. Other statuses use the default
        // context recorded by SetAsOutputContext.
        if ( "Error".equals(basicName) ) {
            name = basicName;
            // Search for improved definition
            String betterName = FindOutputContextDefByType(name);
            if (betterName != null) {
                name = betterName;
            }
        } else {
            name = (String)iResults.get(sDefault1OutputContext);
            if ( name == null )
                name = basicName;
        }
        return name;
    }

    /**
       Tries to find an output context definition whose info has the given "Type", scanning from the last definition.
     */
    private String FindOutputContextDefByType(String type) {
        String name = null;
        Vector vContextsAsNames = (Vector)iTicketInfo.get(sKeyOutputContextDefs);
        if ( vContextsAsNames != null ) {
            ListIterator ocnit = vContextsAsNames.listIterator(vContextsAsNames.size());
            while ( name == null && ocnit.hasPrevious() ) {
                String ocname = (String)ocnit.previous();
                Object dinfo = GetOutputContextDefinitionInfo(ocname);
                if ( dinfo != null && dinfo instanceof Hashtable && type.equals(((Hashtable)dinfo).get("Type")) )
                    name = ocname;
            }
        }
		return name;
	}
    
    /**
       An output context together with its outputs and the channel it is routed to.
     */
    public class TWFPath {
        private String iContext;
        private ArrayList iLOutputs;
        private Hashtable iChannel;
        
        TWFPath(String sContext) {
            iContext = sContext;
        }
        
        /**
         * May be called several times; outputs accumulate.
         */
        void AddAsOutput(Collection outputs) {
            if ( outputs != null ) {
                if ( iLOutputs == null )
                    iLOutputs = new ArrayList(20);
                
                Iterator it = outputs.iterator();
                while ( it.hasNext() ) {
                    Object o = it.next();
                    if ( o == null )
                        continue;
                    // Null entries are skipped, and anything other than a BG_TURL throws, so
                    // wrongly typed outputs surface when paths are built.
                    if ( o instanceof BG_TURL )
                        iLOutputs.add(o);
                    else
                        throw new IllegalArgumentException("Unexpected output:" + o.getClass().getName());
                }
            }
        }
        
        void setChannel(Hashtable channel) {
            iChannel = channel;
        }
        
        public String getName() {
            return iContext;
        }
        
        public BG_TURL[] getOutputs() {
            // Null only when AddAsOutput never received a non-null collection; otherwise possibly
            // an empty array.
            BG_TURL result[] = null;
            if ( iLOutputs != null ) {
                try {
                    result = new BG_TURL[iLOutputs.size()];
                    iLOutputs.toArray(result);
                } catch ( Throwable ex ) {
                    System.out.println("Corrupt output data in ticket for " +TaskName() + " / " + ShortTaskID());
                    ex.printStackTrace();
                }
            }
            return result;
        }
        
		/**
		* Returns the workflow plan (TicketChain) of the channel.
		*/
        public Hashtable getTicketChain() {
            return ExtractWFPlanFromChannel(iChannel);
        }
    }

        /**
           Returns 0 if no true type pattern maps to a folder, 1 if some do and others don't, 2 if all do.
        */
        public short mayHaveFolderOutput() {
            int bResult = 0;
            Hashtable pattern = (Hashtable)Results().get("OutputsInfo");
            
            if ( pattern != null ) {
                pattern = (Hashtable)pattern.get("TrueType");
                if ( pattern != null ) {
                    Vector aTypes = (Vector)pattern.get("Patterns");
                    if ( aTypes != null ) {
                        Enumeration eTypes = aTypes.elements();
                        short FolCount = 0, NonFolCount = 0;
                        
                        // entries alternate: pattern, true type
                        while( eTypes.hasMoreElements() ) {
                            eTypes.nextElement(); // pattern
                            // A trailing pattern without a true type is ignored.
                            if ( ! eTypes.hasMoreElements() )
                                break;
                            String trueType = (String)eTypes.nextElement(); // then the matching true type
                            if ( "Folder".equalsIgnoreCase(trueType) || "JobFolder".equalsIgnoreCase(trueType) )
                                ++FolCount;
                            else
                                ++NonFolCount;
                        }
                        // Examples: [p1, "Folder", p2, "PDF"] gives 1, [p1, "JobFolder"] gives 2,
                        // and a list with no folder types gives 0.
                        if ( FolCount > 0 )
                            bResult = NonFolCount > 0 ? 1 : 2;
                    }
                }
            }
            return (short)bResult;
        }

        /**
           Returns the true type of the first pattern matching the file name of the URL, or null. The patterns are
           cached after the first calculation.
        */
        public String CalcTrueType(BG_TURL url) {
            Object[][] patterns = iTrueTypePatterns;
            // Once built, the patterns are kept for the life of this object, and later changes to
            // Results/OutputsInfo are not seen. Because the field is transient, Java
            // deserialization starts without it. An empty array records "no patterns" so the
            // extraction is not repeated.
            if ( patterns == null ) {
                patterns = ExtractTrueTypePatterns();
                if ( patterns == null )
                    patterns = new Object[0][2];
                iTrueTypePatterns = patterns;
            }
            String result = null;
            
            // The first matching pattern wins, so list order is significant.
            for ( int i = 0; i < patterns.length; i++ )
                if ( ((java.util.regex.Pattern)patterns[i][0]).matcher(url.FileName()).matches() ) {
                    result = (String)patterns[i][1];
                    break;
                }
            return result;
        }

        /**
           Compiles the (pattern, true type) pairs of Results/OutputsInfo/TrueType/Patterns; null if absent or invalid.
        */
        private Object[][] ExtractTrueTypePatterns() {
            Object[][] patterns = null;
            Hashtable outputsInfo = iResults != null ? (Hashtable)iResults.get("OutputsInfo") : null;
            if ( outputsInfo == null )
                return patterns;
            try {
                Vector list = null;
                Hashtable trueType = (Hashtable)outputsInfo.get("TrueType");
                if ( trueType != null )
                    list = (Vector)trueType.get("Patterns");
                if ( list != null ) {
                    // The list alternates pattern and true type, so [p1, t1, p2, t2] gives two
                    // rows. With an odd length the last pattern has no row, the index runs past
                    // the array, and the catch turns the whole result into null.
                    patterns = new Object[list.size() / 2][2];
                    Iterator it = list.iterator();
                    int i = 0;
                    while ( it.hasNext() ) {
                        // Compiled case-insensitively. CalcTrueType requires the whole file name
                        // to match.
                        patterns[i][0] = java.util.regex.Pattern.compile((String)it.next(), java.util.regex.Pattern.CASE_INSENSITIVE);
                        patterns[i][1] = (String)it.next();
                        i++;
                    }
                }
            } catch ( Throwable ex ) {
                // An invalid regular expression or a non-String entry also yields null, meaning no
                // true types at all.
                patterns = null;
            }
            return patterns;
        }
        
        public ArrayList<Throwable> ApplyPubParams(Hashtable publicParams) {
            ArrayList<Throwable> result = null;
            String path = null;
            Iterator parmValues = publicParams.values().iterator();
            // Each value is a Vector of (path, new value). A failing entry is recorded and the
            // remaining ones are still applied. Null is returned when all succeed.
            while ( parmValues.hasNext() )
                try {
                    Vector ref_pair = (Vector)parmValues.next();
                    path = (String)ref_pair.elementAt(0);
                    Apply1PubParam(this, path, ref_pair.elementAt(1));
                } catch ( Throwable ex ) {
                    if ( result == null )
                        result = new ArrayList<Throwable>(10);
                    result.add(new Exception("Problem resolving option reference " + path, ex));
                }
            return result;
        }
        private static final String sPfxSeqTic = "/SequenceTicket[";
        private static final String sPfxTicChain = "/TicketChain[";
        
        /**
         * Path forms, resolved from the left. "/SequenceTicket[i]..." continues in sequence ticket
         * i. "/TicketChain[i]..." continues i+1 chain levels down. Anything else is a parameter
         * path. Example: "/TicketChain[0]/Opts/Res" sets Opts → Res in the Parameters of the first
         * chained ticket, and "Opts/List[2]" replaces element 2 of the Vector List.
         */
        private static void Apply1PubParam(AT_TTicket ticket, String path, Object newValue) {
            if ( path.startsWith(sPfxSeqTic) ) {
                int b = path.indexOf(']', sPfxSeqTic.length());
                int i = Integer.parseInt(path.substring(sPfxSeqTic.length(), b));
                // SequenceTickets() creates an empty list when absent. An index into a ticket
                // without sequence tickets therefore throws ArrayIndexOutOfBoundsException and
                // leaves that ticket reporting IsSequence() true.
                Apply1PubParam((AT_TTicket)ticket.SequenceTickets().elementAt(i), path.substring(b+1), newValue);
            } else if ( path.startsWith(sPfxTicChain) ) {
                int b = path.indexOf(']', sPfxTicChain.length());
                int i = Integer.parseInt(path.substring(sPfxTicChain.length(), b));
                AT_TTicket nextTicket = ticket;
                while ( i >= 0 ) { // descends i+1 levels of the ticket chain
                    // Each level contributes the first value of its TicketChain in Hashtable
                    // iteration order. A level without a TicketChain throws NullPointerException.
                    nextTicket = (AT_TTicket)nextTicket.TicketChain().values().iterator().next();
                    --i;
                }
                Apply1PubParam(nextTicket, path.substring(b+1), newValue);
            } else {
                // Leading slashes are dropped so the table walk starts at Parameters.
                while ( path.startsWith("/") )
                    path = path.substring(1);
                
                // follow nested parameter tables along the path
                Hashtable context = ticket.Parameters();
                String remainingRef = path;
                int b = remainingRef.indexOf('/');
                // Each segment before the last must name a nested Hashtable. A missing one leaves
                // context null and the next access throws.
                while ( b > 0 ) {
                    context = (Hashtable)context.get(remainingRef.substring(0, b));
                    remainingRef = remainingRef.substring(b + 1);
                    b = remainingRef.indexOf('/');
                }
                int i = remainingRef.indexOf('[');
                // A plain last segment adds or replaces the entry. Hashtable rejects a null
                // newValue with NullPointerException.
                if ( i < 0 )
                    context.put(remainingRef, newValue);
                else {
                    Vector pieces = (Vector)context.get(remainingRef.substring(0, i));
                    int ix = Integer.parseInt(remainingRef.substring(i+1, remainingRef.indexOf(']',i))); // index between the brackets
                    // setElementAt only replaces an existing slot and never grows the Vector.
                    pieces.setElementAt(newValue, ix);
                }
            }
        }
        public Object putResultZipped(String key, byte[] in) throws IOException{
        	return putZipped(this.iResults, key, in);
        }
        
        public Object putParameterZipped(String key, byte[] in) throws IOException{
        	return putZipped(this.iParameters, key, in);
        }
        
        public byte[] getResultUnZipped(String key) throws IOException{
        	return getUnZipped(this.iResults, key);
        }

        public byte[] getParameterUnZipped(String key) throws IOException{
        	return getUnZipped(this.iParameters, key);
        }
        
        /**
           Puts gzipped bytes in a table; returns the previous value, or null if key or bytes are null.
        */
        public static Object putZipped(Hashtable table, String key, byte[] in) throws IOException{
        	Object out=null;
        	if(key==null) return out;
            if(in==null)  return out;
            
    		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
        	// finish() writes the gzip trailer; the bytes are taken only after close().
        	GZIPOutputStream gzipos = new GZIPOutputStream(baos);  

        	gzipos.write(in, 0, in.length);
        	gzipos.finish();
        	gzipos.flush();
        	gzipos.close();
        	// Stored as BG_TDataBlock, the type that getUnZipped requires.
        	out = table.put(key, new BG_TDataBlock(baos.toByteArray()));

    		return out;
    	}
        
        /**
           Gets gunzipped bytes from a table; null if the value is not a BG_TDataBlock.
        */
        public static byte[] getUnZipped(Hashtable table, String key) throws IOException{
        	byte[] out=null;
        	Object o = table.get(key);
        	// Any other type, or a missing key, gives null.
        	if(o!= null && o instanceof BG_TDataBlock){
        		byte[]dataIn = ((BG_TDataBlock)o).GetData();
        		
        		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
	        	ByteArrayInputStream bais = new ByteArrayInputStream(dataIn);       
	        	// Throws IOException when the block is not gzip data, for example a block not
	        	// written by putZipped.
	        	GZIPInputStream gzipis = new GZIPInputStream(bais);
	        	
	    		byte [] buf = new byte[1024];
	    		int count;
	    		while((count = gzipis.read(buf, 0, buf.length)) > 0)
	    		{
	    			baos.write(buf, 0, count);
	    		}
	    		
	    		out = baos.toByteArray();
	    		gzipis.close();
        	}
    		return out;
    	}
    }
