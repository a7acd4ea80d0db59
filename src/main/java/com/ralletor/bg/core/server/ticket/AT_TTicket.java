package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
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

public class AT_TTicket implements Cloneable, Serializable, BG_IPackable, BG_IHumanReadable
    {
    private static final long serialVersionUID = 1L;


    /**
     * ChainFailed, Error, Exception and Canceled all lead to the "Error" context. Async (127)
     * yields no context.
     */
    public static final int Status_Ok = 0;
    public static final int Status_Warning = 1;
    public static final int Status_ChainFailed = 2;
    public static final int Status_Error = 3;
    public static final int Status_Exception = 4;
    public static final int Status_Canceled = 5;
    public static final int Status_Async = 127;

    public final static int Priority_Idle = Byte.MIN_VALUE; //-128
    public final static int Priority_Low = Byte.MIN_VALUE + 78; //-50
    public final static int Priority_Normal = 0;
    public final static int Priority_High = Byte.MAX_VALUE - 77; // 50
    public final static int Priority_Rush = Byte.MAX_VALUE - 1; //126
    public final static int Priority_Immediate = Byte.MAX_VALUE; //127

    private static String sSchedulingOrder = "SchedulingOrder";
    /**
     * Holds the single default context name. It and the OutputContexts map exclude each other.
     */
    private static String sDefault1OutputContext = "DefaultOutputContext";

    private static String sKeyOutputContext = "OutputContexts";
    private static String sKeyOutputContextData = "OutputContextDatas";
    private static String sKeyRoutes = "Routes";
    private static String sKeyOutputContextDefs = "OutputContextsDefs";
    private static String sKeyOutputContextDefInfos = "OutputContextsDefInfos";

    Hashtable<String, Object> iTicketInfo;
    Hashtable<String, Object> iTaskInfo;
    Vector<BG_TURL> iInputs;
    Vector<BG_TURL> iOutputs;
    Hashtable<String, Object> iParameters;
    Hashtable<String, Object> iResults;

    private static Vector<String> sDefaultOutputContextDefinitions = new Vector<String>(4);
    static
    {
        // These names match those from MapExecutionStatus2Name. They are used when a ticket
        // registers no definitions of its own.
        sDefaultOutputContextDefinitions.addElement("OK");
        sDefaultOutputContextDefinitions.addElement("Warning");
        sDefaultOutputContextDefinitions.addElement("Error");
    }

    //transients:
    private transient Object iTrueTypePatterns[][];

    /**
     *  Constructor for the AT_TTicket object
     */
    public AT_TTicket()
        {
        // All six containers start empty and non-null. Version 1, revision 0 and the creation time
        // are set.
        iTicketInfo = new Hashtable<String, Object>();
        iTaskInfo = new Hashtable<String, Object>();
        iInputs = new Vector<BG_TURL>();
        iOutputs = new Vector<BG_TURL>();
        iParameters = new Hashtable<String, Object>();
        iResults = new Hashtable<String, Object>();
        SetVersion(1);
        SetRevision(0);
        SetCreationTime();
        }


    public AT_TTicket (AT_TTicket aTicket, boolean aWithDeepCopy)
        {
        // A deep copy here means Assign, whose clones also go only one level deep.
        if (aWithDeepCopy) Assign(aTicket);
        else // new ticket from master-> user-specific entries copy
            {
            // These are shallow copies. The new ticket gets its own maps, but nested values, such
            // as a Vector inside Parameters, are shared with the master. CreationTime is reset on
            // the copy only, because the map is cloned first.
            this.iTicketInfo = (Hashtable) aTicket.iTicketInfo.clone();
            this.SetCreationTime();
            this.iTaskInfo = (Hashtable) aTicket.iTaskInfo.clone();
            // Identity and status entries are dropped, so the new ticket doesn't carry the
            // master's task id, log id or status. Outputs and results start empty.
            iTaskInfo.remove("ID");
            iTaskInfo.remove("LogID");
            iTaskInfo.remove("ExecutionStatus");
            iTaskInfo.remove("WFStatus");
            this.iInputs = (Vector<BG_TURL>)aTicket.iInputs.clone();
            this.iOutputs = new Vector<BG_TURL>();
            this.iParameters = (Hashtable) aTicket.iParameters.clone(); 
            this.iResults = new Hashtable<String,Object>();
            }
        }

       
    public AT_TTicket Assign (AT_TTicket aTicket)
        {
            // Each clone copies only the container. Objects held inside are shared by both
            // tickets.
            this.iTicketInfo = (Hashtable) aTicket.iTicketInfo.clone();
            this.iTaskInfo = (Hashtable) aTicket.iTaskInfo.clone();
            this.iInputs = (Vector<BG_TURL>)aTicket.iInputs.clone();
            this.iOutputs = (Vector<BG_TURL>)aTicket.iOutputs.clone();
            this.iParameters = (Hashtable) aTicket.iParameters.clone(); 
            this.iResults = (Hashtable) aTicket.iResults.clone();
            return this;
        }


    /**
     *  Constructor for empty Ticket, e.g.. Clone Ticket doesn't need any empty data members.
     */
    private AT_TTicket (boolean a)
        {
        }

    /**
     * Create Clone for this AT_TTicket without time dependent info.
     * Resulting clone can be used as a replacement for the real ticket in some cases.  
     */
    public AT_TTicket withoutTimeDependentEntries ()
        {
        // This constructor leaves every field null, so each one is assigned below.
        AT_TTicket ticket = new AT_TTicket(true);
        
        // Only iTicketInfo is cloned, because CreationTime lives there and is removed. The other
        // containers are the same objects, so changes made through the clone show up in this
        // ticket.
        ticket.iTicketInfo = (Hashtable) this.iTicketInfo.clone();
        ticket.iTaskInfo = this.iTaskInfo;
        ticket.iInputs = this.iInputs;
        ticket.iOutputs = this.iOutputs;
        ticket.iParameters = this.iParameters;
        ticket.iResults = this.iResults;
        // hide time dependent infos for clone
        ticket.removeTimeDependentEntries();
        return ticket;
        }

    public void removeTimeDependentEntries ()
        {
        this.SetCreationTime(null);
        }

    public AT_TTicket SetName(String aName)
        {
        iTicketInfo.put("Name", aName);
        return this;
        }


    /**
     *  Gets the name attribute of the AT_TTicket object
     */
    public String Name()
        {
        String nam = (String)iTicketInfo.get("Name");
        if (null != nam)
            {
            // Only one leading slash is removed.
            if (nam.startsWith("/"))
                {
                return nam.substring(1);
                }
            else
                {
                return nam;
                }
            }
        else
            {
            return "";
            }
        }


    public void setTags(String tags[])
        {
        if ( tags == null || tags.length == 0)
            {
            Vector<String> jvector = new Vector<String>();
            iTicketInfo.put("Tags", jvector);
            }
        else
            {
            Vector<String> jvector = new Vector<String>(Arrays.asList(tags));
            iTicketInfo.put("Tags", jvector);
            }
        }
    public String[] getTags()
        {
        @SuppressWarnings("unchecked")
        Vector<String> v = (Vector<String>) iTicketInfo.get("Tags");
        if (null == v) return new String[0];
        String[] ss = new String[v.size()];
        v.toArray(ss);
        return ss;
        }

    /**
     *  Gets the shortName attribute of the AT_TTicket object
     */
    public String ShortName()
        {
        String name = null;
        String longname = (String)iTicketInfo.get("Name");
        if (null != longname)
            {
            int pos;
            // Examples: "/a/b" gives "b", and "/a/b/" gives "b/" with the trailing slash kept. "b"
            // gives null, because it has no slash.
            if (longname.endsWith("/"))
                {
                pos = longname.lastIndexOf('/', longname.length() - 2);
                }
            else
                {
                pos = longname.lastIndexOf('/');
                }
            if (pos != -1)
                {
                name = longname.substring(pos + 1); //could also be the over end of the string
                }
            }
        return name;
        }


    /**
     *  Sets the transparency attribute of the AT_TTicket object
     *
     *@param  aTransparency  The new transparency value
     *@return                the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetTransparency(boolean aTransparency)
        {
        iTicketInfo.put("Transparency", aTransparency ? Boolean.TRUE : Boolean.FALSE);
        return this;
        }




    /**
     *  Gets the transparency attribute of the AT_TTicket object
     *
     *@return    The transparency value
     */
    public boolean Transparency()
        {
        Boolean bool = (Boolean) iTicketInfo.get("Transparency");
        if (null != bool)
            {
            return bool.booleanValue();
            }
        else
            {
            return false;
            }
        }
    private boolean Transparency2()
        {
        // A forktask with parameter "PCCO" equal to Boolean.TRUE is never treated as transparent,
        // whatever the Transparency flag says.
        if ( "forktask".equals(TaskName()) && Boolean.TRUE .equals(iParameters.get("PCCO")) )
            return false;
        else
            return Transparency();
        }

    /**
     *  Sets the publicTicket attribute of the AT_TTicket object
     *
     *@param  aPublic  The new published flag
     *@return          the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetPublic(boolean aPublic)
        {
        iTicketInfo.put("Public", aPublic ? Boolean.TRUE : Boolean.FALSE);
        return this;
        }


    /**
     *  Gets the publicTicket attribute of the AT_TTicket object
     *
     *@return    The published value
     */
    public boolean Public()
        {
        Boolean bool = (Boolean) iTicketInfo.get("Public");
        if (null != bool)
            {
            return bool.booleanValue();
            }
        else
            {
            return false;
            }
        }


    public AT_TTicket SetLocked(boolean aLocked)
        {
        iTicketInfo.put("Locked", aLocked);
        return this;
        }
    public boolean isBuiltin()
        {
        // Builtin means locked with no LockedBy user.
        return Locked() && LockedBy() == null ? true : false;
        }

    public boolean Locked()
        {
        Boolean bool = (Boolean) iTicketInfo.get("Locked");
        if (null != bool)
            {
            return bool.booleanValue();
            }
        else
            {
            return false;
            }
        }
    
    
    public AT_TTicket SetLockedBy(BG_TUserInfo aUser)
        {
        if (null != aUser)
            {
            iTicketInfo.put("LockedBy", aUser);
            }
        else
            {
            iTicketInfo.remove("LockedBy");
            }
        return this;
        }


    /**
     *  Gets the lockedBy attribute of the AT_TTicket object
     *
     *@return    The lockedBy value
     */
    public BG_TUserInfo LockedBy()
        {
        Object nam = iTicketInfo.get("LockedBy");
        if (nam instanceof BG_TUserInfo)
            {
            return (BG_TUserInfo)nam;
            }
        else
            {
            return null;
            }
        }


    public void SetUsrDescription(String aDescription)
        {
        iTicketInfo.put("UsrDesc", aDescription);
        }


    public String GetUsrDescription()
        {
        String desc = (String)iTicketInfo.get("UsrDesc");
        if (null != desc)
            {
            return desc;
            }
        else
            {
            return "";
            }
        }


    public void SetCanHandleMultipleInput(boolean aValue)
        {
        iTicketInfo.put("CanHandleMultipleInput", aValue ? Boolean.TRUE : Boolean.FALSE);
        }


    /**
     * Resolves the flag either directly or via a "@P" reference to a ticket parameter.
     */
    public boolean CanHandleMultipleInput()
        {
        Boolean result = Boolean.FALSE;
        Object obj = iTicketInfo.get("CanHandleMultipleInput");
        // A String "@Pkey" reads the parameter key, which must hold a Boolean. A missing parameter
        // or any other string gives false.
        if ( obj != null )
            {
            if (obj instanceof Boolean) result = (Boolean) obj;
            else if (obj instanceof String && ((String) obj).startsWith("@P"))
                {
                String refkey = ((String) obj).substring("@P".length());
                if (null != iParameters) result = (Boolean) iParameters.get(refkey);
                if (null == result) result = Boolean.FALSE;
                }
            }
        return result;
        }


    /**
     *  Sets a ShortTaskID attribute of the task in the ticket (the alias) -> so you can reference to certain tasks
     *
     *@param  aTaskID  ID of target client
     *@return    the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetShortTaskID(String aTaskID)
        {
        iTaskInfo.put("ShortID", aTaskID);
        return this;
        }


    /**
     *  Sets the ID attribute of the task in the ticket
     *
     *@param  aTaskID  ID of target client
     *@return    the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetTaskID(String aTaskID)
        {
        iTaskInfo.put("ID", aTaskID);
        return this;
        }


    /**
     *  Gets the ShortTaskID attribute of the AT_TTicket object
     *
     */
    public String ShortTaskID()
    {
    String result = (String) iTaskInfo.get("ShortID");
    // Falls back to the full task id.
    return (result != null) ? result : TaskID();
    }



    /**
     *  Gets the ID attribute of the AT_TTicket object
     *
     *@return    The ID value
     */
    public String TaskID()
        {
        return (String)iTaskInfo.get("ID");
        }



    /**
     *  Sets the LogID attribute of the task in the ticket
     *
     *@param  aLogID  The new LogID
     *@return    the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetLogID(String aLogID)
        {
        iTaskInfo.put("LogID", aLogID);
        return this;
        }


    /**
     *  Gets the logID attribute of the AT_TTicket object
     *
     *@return    The LogID value
     */
    public String LogID()
    {
    String aLogID = (String) iTaskInfo.get("LogID");

        // An empty LogID counts as unset and falls back to TaskID.
        if (aLogID == null || aLogID.length() <= 0)
            return TaskID();

    return aLogID;
    }



    /**
     *  Sets the Name attribute of the AT_TTicket object
     *
     *@param  aName  The new Name value
     *@return          the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetTaskName(String aName)
        {
        iTaskInfo.put("Name", aName);
        return this;
        }


    /**
     *  Gets the Name attribute of the AT_TTicket object
     *
     *@return    The Name value
     */
    public String TaskName()
        {
        return (String)iTaskInfo.get("Name");
        }



    /**
     *  sets the WorkFlow ID attribute of an AT_TTicket
     *
     *@param  aDevice  The new workflowID
     */
    public void SetWFID(String aDevice)
        {
        iTaskInfo.put("WFID", aDevice);
        }


    /**
     *  Gets the workflowId attribute of the AT_TTicket object
     *
     *@return    The workflowId value
     */
    public String GetWFID()
        {
        return (String)iTaskInfo.get("WFID");
        }

public void SetTKID(String tkid)
    {
    if (tkid != null)
        iTaskInfo.put("TKID", tkid);
    else
        iTaskInfo.remove("TKID");
    }

public String ConsumeTKID()
    {
    // Removing the entry makes this a one-time read.
    return (String)iTaskInfo.remove("TKID");
    }




    /**
     *  sets SubWF Task ID (address of the task as it looks from the sub workflow)
     *
     *@param  aDevice  The new SubWF Task ID
     */
    public void SetSWFTID(String aDevice)
        {
        if (aDevice != null)
            iTaskInfo.put("SWFTID", aDevice);
        else
            iTaskInfo.remove("SWFTID");
        }


    /**
     *  Gets the SubWF Task ID of the AT_TTicket object
     *
     *@return    The SubWF Task ID
     */
    public String GetSWFTID()
        {
        return (String)iTaskInfo.get("SWFTID");
        }

    /**
     *  sets the CanvasId  which can be used to re-position the Ticket in the WF
     *
     *@param  aCanvasId the WorkflowCanvas-Id this ticket was started from
     */
    public void SetCanvasId(String aCanvasId)
        {
        if (aCanvasId != null)
            iTaskInfo.put("CanvasId", aCanvasId);
        else
            iTaskInfo.remove("CanvasId");
        }


    /**
     *  Gets the CanvasId attribute of the AT_TTicket object
     *
     *@return    The CanvasId value
     */
    public String GetCanvasId()
        {
        return (String) iTaskInfo.get("CanvasId");
        }


   /**
     *  Set an instruction for the scheduler on how the ticket should be sorted (placed) in the queue.
     *
     *@param  anOrder A String selecting the desired semantics; <code>null</code> removes the instruction.
     */
    public void setSchedulingOrder (String anOrder)
        {
        if (anOrder != null)
            iTaskInfo.put(sSchedulingOrder, anOrder);
        else
            iTaskInfo.remove(sSchedulingOrder);
        }


    /**
     *  extract scheduling order info
     *
     *@return    the encoded scheduling order string
     */
    public String consumeSchedulingOrder ()
        {
        // Removing the entry makes the instruction apply to one scheduling pass only.
        return (String)iTaskInfo.remove(sSchedulingOrder);
        }


    /**
     *  sets the WorkFlow parameters
     *
     *@param  aWFID id of worlkflow
     *@param  aWFP parameters
     */
    public void SetWFParams(String aWFID, Hashtable aWFP)
        {
        // Both values are required. Otherwise any earlier parameters stay untouched.
        if ((aWFID != null) && (aWFP != null))
            {
            iTaskInfo.put("WFPID", aWFID);
            iTaskInfo.put("WFP", aWFP);
            }
        }


    /**
     *  Gets the workflow parameters if they belong to the current workflow ID
     *
     *@return    The workflow parameters or null
     */
    public Hashtable GetWFParams()
        {
        String WFID = GetWFID();
        // Parameters count only when stamped with the current WFID. After the workflow changes
        // they are ignored until VerifyWFParams removes them or re-stamps them.
        if ((WFID != null) && (WFID.equals(iTaskInfo.get("WFPID"))))
            {
            return (Hashtable)iTaskInfo.get("WFP");
            }
        else
            {
            return null;
            }
        }


    /**
     *  Removes the workflow parameters if they don't belong to the current workflow ID
     *  (unless keeping them was requested).
     */
    public void VerifyWFParams()
        {
        final String WFID = GetWFID();
        // With "Keep-WFP", the stored parameters are re-stamped with the current WFID, so
        // GetWFParams returns them in the new workflow. Without a WFID they are left as they are.
        if (Boolean.TRUE .equals(iTaskInfo.get("Keep-WFP"))) //keep worfkflow-parameter setup as requested
            { //keep any parameter setup
            if (WFID != null) iTaskInfo.put("WFPID", WFID); //just declare current ID valid
            }
        else if (WFID == null || !WFID.equals(iTaskInfo.get("WFPID")))
            {
            iTaskInfo.remove("WFPID");
            iTaskInfo.remove("WFP");
            }
        }


    /**
     *  Verify whether ticket-to-workflow-Parameter Mappings are still valid.
     * Remove them, if they should be used in the context of another Workflow.
     *
     */
    public void VerifyT2WFParams()
        {
        final String WFID = GetWFID();
        // Removing WFPID here also makes GetWFParams return null, even though "WFP" itself stays.
        if (WFID == null || !WFID.equals(iTaskInfo.get("WFPID")))
            {
            iTaskInfo.remove("WFPID");
            iTaskInfo.remove("T2WFPMap");
            }
        }


    /**
     *  get the current Ticket-to-workflow property mapping
     * Hashtable if availale; otherwise null.
     */
    public Hashtable GetToken2WorkflowParameterMap()
        {
        return (Hashtable)iTaskInfo.get("T2WFPMap");
        }


    /**
     Set/Update (or clear) the Ticket-to-Workflow Property Map in the ticket.
     */
    public void SetToken2WorkflowParameterMap(Hashtable map)
        {
        if (map == null)
            iTaskInfo.remove("T2WFPMap");
        else
            iTaskInfo.put("T2WFPMap", map);
        }


    // **** iTicketInfo: OutputContextsDefs ***

    /**
     * Sets/Updates the registeired definition for name-of-Output-Contexts to be used in this ticket.
     *
     * @param aDefs The Strings (names) describing Output contexts for which data may be provided.
     * @return The previous definitions, or null if there were none.
     */
    public String[] SetOutputContextDefinitions (String aDefs[])
        {
        // The previous definitions are removed first. A null aDefs therefore clears them, and
        // GetOutputContextDefinitions falls back to OK, Warning and Error.
        Vector str = (Vector) iTicketInfo.remove(sKeyOutputContextDefs);
        if (aDefs != null)
            {
            Vector defs = new Vector(aDefs.length + 1);
            for (int i = 0; i < aDefs.length; ++i)
                {
                defs.addElement(aDefs[i]);
                }
            iTicketInfo.put(sKeyOutputContextDefs, defs);

            }
        String[] strs = null;
        if (str != null)
            {
            strs = new String[str.size()];
            str.toArray(strs);
            }
        return strs;
        }


    /**
     * Gets Output Context(s) valid for this ticket.
     * All names of output-contexts will be returned. Do not check this only for default names,
     * because of the possibility to always provide a completely different "activity path" from any running workflow.
     *
     * @return The current output context(s).
  */
    public String[] GetOutputContextDefinitions ()
        {
        Vector<String> cc = (Vector<String>) iTicketInfo.get(sKeyOutputContextDefs);
        // A fresh array is returned, so callers cannot alter the shared default vector.
        if (cc == null) cc = sDefaultOutputContextDefinitions; //use std default
        String[] ss = new String[cc.size()];
        cc.toArray(ss);
        return ss;
        }


    /**
     * Sets additional information for a specific (still to be registered or already registered) Output Context Definition.
     *
     * @param aCtxId  The Name of the Outputcontext for enumerating them (based on names!).
     * @param aInfo   The (additional) Info to be saved for that ctx. A null value means clear-out.
     */
    public void SetOutputContextDefinitionInfo (String aCtxId, Object aInfo)
        {
        Hashtable id2info = (Hashtable) iTicketInfo.get(sKeyOutputContextDefInfos);
        if (id2info == null)
            {
            id2info = new Hashtable(5);
            iTicketInfo.put(sKeyOutputContextDefInfos, id2info);
            }
        // A null aInfo removes only that context's entry; the map itself remains.
        if (aInfo == null) id2info.remove(aCtxId);
        else id2info.put(aCtxId, aInfo);
        }


    /**
     * Queries additional information for a specific (still to be registered or already registered) Output Context Definition.
     *
     * @param aCtxId  The Name of the Outputcontext for enumerating them (based on names!).
     * @return  The information stored for that ctx, or null.
     */
    public Object GetOutputContextDefinitionInfo (String aCtxId)
        {
        Object inf = null;
        Hashtable id2info = (Hashtable) iTicketInfo.get(sKeyOutputContextDefInfos);
        if (id2info != null)
            {
            inf = id2info.get(aCtxId);
            }
        return inf;
        }


    /**
     * Resolve ctx ID if only name is knwon.
     *
     * @param  aCtxName  Name of a ctx.
     * @return  ID of the first ctx found with a matching name;
     *          if name isn't found, a null value is returned.
     */
    public String GetOutputContextDefinitionIdByName (String aCtxName)
        {
        Hashtable etBl = (Hashtable) iTicketInfo.get(sKeyOutputContextDefInfos);
        if (etBl == null) return null;
        Iterator itor = etBl.keySet().iterator();
        String kk = null;
        // Hashtable order is unspecified, so with several definitions of the same Name any of them
        // may be returned. aCtxName must not be null.
        while (itor.hasNext())
            {
            kk = (String) itor.next();
            Object def2info = etBl.get(kk);
            if (def2info != null && def2info instanceof Map && aCtxName.equals(((Map) def2info).get("Name"))) return kk;
            }
        return null;
        }

    // *** iTaskInfo entries ***
public AT_TTicket SetUserName ( BG_TUserInfo aUserName )
  {
    if ( aUserName == null )
      iTaskInfo.remove("UserName");
    else
      {
      Object value = aUserName;
      // Loss-prone user infos are stored in binary form, which UserName() decodes again. If no
      // binary form is available, the object itself is stored.
      if (aUserName.IsLossProne())
        {
        byte[] bin = aUserName.ToBGBinary();
        if (bin != null) value = new BG_TDataBlock(bin);
        }
      iTaskInfo.put("UserName", value);
      }

    return this;
  }

public void SetUserName ( BG_TDataBlock aUserName )
  {
    if ( aUserName == null )
      iTaskInfo.remove("UserName");
    else
      iTaskInfo.put("UserName", aUserName );
  }

public BG_TUserInfo UserName ()
  {
    BG_TUserInfo un = null;
    Object uni = iTaskInfo.get("UserName");
      
    if (uni instanceof BG_TUserInfo)
      un = (BG_TUserInfo) uni;
    else if (uni instanceof BG_TDataBlock)
      un = BG_TUserInfo.FromBGBinary(((BG_TDataBlock) uni).GetData());
 
    return un;
  }

public void TakeOverUserName (AT_TTicket aFivTicket)
  {
    // The raw entry is copied, so a binary form stays binary.
    Object  uni = aFivTicket.iTaskInfo.get("UserName");
  
    if (uni == null)
      iTaskInfo.remove("UserName");
    else
      iTaskInfo.put("UserName", uni);
  }

public void TakeOverFFIQ (AT_TTicket aFivTicket)
  {
    Object key = aFivTicket.iTicketInfo.get("FFIQ");
  
    if (key == null)
      iTicketInfo.remove("FFIQ");
    else
      {
      iTicketInfo.put("FFIQ", key);
      // A String FFIQ not starting with "@" is also a parameter key. Its value in the source's
      // parameters is copied into this task info under the same key. An absent value leaves any
      // existing entry unchanged.
      if (key instanceof String && !((String) key).startsWith("@"))
        {
        Object value = aFivTicket.Parameters().get(key);
        if (value != null)
          {
          iTaskInfo.put((String) key, value);
          } 
        }
      }
  }

  public void SetJID (String aJID)
    {
    // An empty id removes the entry, and JID() treats an empty value as null too.
    if ( aJID != null && aJID.length() > 0 )
      iTaskInfo.put("JID", aJID);
    else
      iTaskInfo.remove("JID");
    }

  public String JID ()
    {
    String jid = (String) iTaskInfo.get("JID");
    return ((jid == null || jid.length() <= 0) ? null : jid);
    }

  public void SetPPID (String aPPID)
    {
    if ( aPPID != null && aPPID.length() > 0 )
       iTaskInfo.put("PPID", aPPID);
    else
       iTaskInfo.remove("PPID");
    }

  public String ProductPartID ()
    {
    String ppid = (String)iTaskInfo.get("PPID");
    return ((ppid == null || ppid.length() <= 0) ? null : ppid);
    }

  public void SetJobName (String aJobName)
    {
    if ( aJobName == null )
      iTaskInfo.remove("JobName");
    else
      iTaskInfo.put("JobName", aJobName);
    }

  public void SetOrderId (String aOrderId)
    {
    if (aOrderId == null)
      iTaskInfo.remove("OrderId");
    else
      iTaskInfo.put("OrderId", aOrderId);
    }

  public void SetSubOrderId (Object aSubOrderId)
    {
    // Anything that is not a String removes the entry.
    if (aSubOrderId != null && aSubOrderId instanceof String)
      iTaskInfo.put("SubOrderId", aSubOrderId);
    else
      iTaskInfo.remove("SubOrderId");
    }

  public void SetLocationCategory (Object aLocationCategory)
  {
  if (aLocationCategory != null && aLocationCategory instanceof String)
    iTaskInfo.put("LocationCategory", aLocationCategory);
  else
    iTaskInfo.remove("LocationCategory");
  }

  public String JobName ()
    {
    return (String)iTaskInfo.get("JobName");
    }

  public String OrderId ()
    {
    return (String)iTaskInfo.get("OrderId");
    }

  public String SubOrderId ()
    {
    return (String)iTaskInfo.get("SubOrderId");
    }

  public String LocationCategory ()
  {
  return (String)iTaskInfo.get("LocationCategory");
  }

  // copy complete job-related info entries from given ticket:
  public void TakeOverJobInfo (AT_TTicket aTaskTicket)
  {
    // JobFolder is always cleared, and a null ticket changes nothing else. When the source has no
    // JID, all job fields here are cleared. The user name is copied only when this ticket has
    // none.
    SetJobFolder(null);
    if (aTaskTicket != null)
    {
    String jid = aTaskTicket.JID();
    SetJID(jid);
    if (jid == null)
        {
        SetJobFolderURL(null);
        SetJobName(null);
        SetOrderId(null);
        SetSubOrderId(null);
        SetLocationCategory(null);
        }
    else
    {
    SetJobFolderURL((BG_TURL)aTaskTicket.TaskInfo().get("JobFolderURL"));
    SetJobName(aTaskTicket.JobName());
    SetOrderId(aTaskTicket.OrderId());
    SetSubOrderId(aTaskTicket.SubOrderId());
    SetLocationCategory(aTaskTicket.LocationCategory());
    }

    Object uni = aTaskTicket.TaskInfo().get("UserName");
    if (uni != null && iTaskInfo.get("UserName") == null)
      iTaskInfo.put("UserName", uni); //only take over if destination doesn't have own settings
    }
  }

public boolean IsUseJP ()
  {
  Boolean isUseJP = (Boolean) iTaskInfo.get("useJP");
  // An absent flag means true.
  return (isUseJP != null) ? isUseJP.booleanValue() : true;
  }

public void SetUseJP (boolean useJP)
  {
  iTaskInfo.put("useJP", (useJP ? Boolean.TRUE : Boolean.FALSE));
  }


    /**
     *  Sets the CreateOnHold attribute of the AT_TTicket object
     *
     *@param  aCoH  The new CreateOnHold flag
     *@return          the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetCreateOnHold(boolean aCoH)
        {
        iTaskInfo.put("CreateOnHold", aCoH ? Boolean.TRUE : Boolean.FALSE);
        return this;
        }


    /**
     *  Gets the CreateOnHold attribute of the AT_TTicket object
     *
     *@return    The CreateOnHold value
     */
    public boolean CreateOnHold()
        {
        Boolean bool = (Boolean) iTaskInfo.get("CreateOnHold");
        if (null != bool)
            {
            return bool.booleanValue();
            }
        else
            {
            return false;
            }
        }

    /**
     * Release Date/Time as Date, indirection from internal representation of
     * data entry.
     *
     */
    public Date CreateOnHoldUntil()
        {
        // The task-info entry "CreationOnHoldUntil" is not read; "CreateOnHoldUntil" holds the
        // name of a parameter, not the time itself. That parameter may be a Date, used as is, or a
        // Number, taken as milliseconds from now, or a String time spec. If the entry or the
        // parameter is absent, the result is null.
        Object k = null;
        Date cnf = null;
        String key = (String) iTaskInfo.get("CreateOnHoldUntil");
        if (key != null) k = iParameters.get(key);
        if (k == null)
            {
            }
        else if (k instanceof Date) cnf = (Date) k;
        else if (k instanceof Number) cnf = new Date(System.currentTimeMillis() + ((Number) k).longValue());
        else if (k instanceof String)
            {
            Calendar nuw = Calendar.getInstance();
            String spec = (String) k;
            String freitag = " ";
            try
                {
                // A spec without a space is a single relative spec, such as "day+1@06:30": the
                // next day at 06:30. A spec with spaces must read "A AB B" with exactly two
                // spaces. Any other shape fails or leaves no result, and the current time is used.
                int p = spec.indexOf(freitag);
                if (p < 0)
                    {
                    //single,relative timespec:
                    ParseRelativeTimeSpec(spec, nuw);
                    cnf = nuw.getTime();
                    }
                else
                    {
                    int p2 = spec.indexOf(freitag, p + 1);
                    //normally the second is the keyword:
                    String wiknd = spec.substring(p + 1, p2).trim();
                    String spec1 = spec.substring(0, p).trim();
                    Calendar frd = (Calendar) nuw.clone();
                    ParseRelativeTimeSpec(spec1, frd);
                    if ("AB".equals(wiknd))
                        {
                        spec1 = spec.substring(p2 + 1).trim();
                        Calendar saturday = (Calendar) nuw.clone();
                        ParseRelativeTimeSpec(spec1, saturday);
                        // B is moved forward day by day until it is not before A, so B always lies
                        // at or after A.
                        while (saturday.before(frd))
                            {
                            saturday.add(Calendar.DAY_OF_YEAR, 1);
                            }
                        // Example, now Monday 10:00, spec "day+0@18:00 AB day+0@06:00". frd is
                        // Monday 18:00, and saturday moves to Tuesday 06:00. Now is before frd, so
                        // saturday steps back to Monday 06:00. Now is not before that, so the
                        // result is Monday 18:00. At Monday 05:00 or 20:00 the result is the
                        // current time.
                        if (nuw.before(frd))
                            {
                            saturday.add(Calendar.DAY_OF_YEAR, -1);
                            if (nuw.before(saturday))
                                {
                                cnf = nuw.getTime();
                                }
                            else
                                {
                                cnf = frd.getTime();
                                }
                            }
                        else if (nuw.before(saturday))
                            {
                            cnf = nuw.getTime();
                            }
                        else
                            {
                            frd.add(Calendar.DAY_OF_YEAR, 1);
                            cnf = frd.getTime();
                            }
                        }
                    }
                }
            catch (Exception ass)
                {
                // Parse errors are only printed, so a String spec always yields some time.
                ass.printStackTrace();
                }
            //fall back to the current time if nothing could be determined
            if (cnf == null) cnf = nuw.getTime();
            }
        return cnf;
        }


    /**
     * Expects the form "day+N@HH:MM". The prefix is skipped by the length of "day+" only. N of
     * zero or less adds no days. Seconds and milliseconds are kept from the calendar passed in.
     * Example: "day+2@07:15" on Monday at 10:00:30 gives Wednesday at 07:15:30.
     */
    static private void ParseRelativeTimeSpec(String aSpec, Calendar aCal)
        {
        int ad = aSpec.indexOf("@");
        int dp = aSpec.indexOf(":", ad);
        int addDays = Integer.parseInt(aSpec.substring("day+".length(), ad));
        int hh = Integer.parseInt(aSpec.substring(ad + 1, dp));
        int mm = Integer.parseInt(aSpec.substring(dp + 1));
        if (addDays > 0) aCal.add(Calendar.DAY_OF_YEAR, addDays);
        aCal.set(Calendar.HOUR_OF_DAY, hh);
        aCal.set(Calendar.MINUTE, mm);
        }


    /**
     *  Sets the CreationStage attribute of the AT_TTicket object
     *
     *@param  aStamp   The creation stage
     *@return          the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetCreationStage(String aStamp)
        {
        iTaskInfo.put("CreationStage", aStamp);
        return this;
        }


    /**
     *  Gets the CreationStage attribute of the AT_TTicket object
     *
     *@return    The CreationStage value
     */
    public String CreationStage()
        {
        return (String)iTaskInfo.get("CreationStage");
        }

    public AT_TTicket SetVersion(int aVersion)
        {
        // Stored as a Short, so the value is truncated to 16 bits. Version() needs this entry,
        // which the public constructor sets.
        iTicketInfo.put("Version", new Short((short)aVersion));
        return this;
        }


    /**
     *  Gets the version attribute of the AT_TTicket object
     *
     *@return    The version value
     */
    public int Version()
        {
        // Unboxing throws if "Version" is absent, for example after SetTicketInfo with a map
        // lacking it.
        return((Short)iTicketInfo.get("Version")).intValue();
        }


    public AT_TTicket SetRevision(int aRevision)
        {
        iTicketInfo.put("Revision", new Short((short)aRevision));
        return this;
        }


    /**
     *  Gets the revision attribute of the AT_TTicket object
     *
     *@return    The revision value
     */
    public int Revision()
        {
        return((Short)iTicketInfo.get("Revision")).intValue();
        }


    /**
     * Sets the CreationTime attribute of the AT_TTicket object
     * and returns the ticket to enable setter chaining
     *
     *@return          the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetCreationTime()
        {
        iTicketInfo.put("CreationTime", new java.util.Date());
        return this;
        }

    /**
     * Sets the CreationTime attribute of the AT_TTicket object
     * and returns the ticket to enable setter chaining
     * If a null value is specified, the date entry will be completely dropped.
     *
     *@return          the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetCreationTime(Date aTime)
        {
        if (aTime == null)
            {
            iTicketInfo.remove("CreationTime");
            }
        else
            {
            iTicketInfo.put("CreationTime", aTime);
            }
        return this;
        }


    /**
     *  Sets the priority attribute of the AT_TTicket object
     *
     *@param  aPriority  The new priority value
     *@return          the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetPriority(int aPriority)
        {
        // The value is cast to byte, so it must stay within -128..127, the range of the Priority_
        // constants. 200 would be stored as -56.
        iTicketInfo.put("Priority", new java.lang.Byte((byte)aPriority));
        return this;
        }



    public final void SetPriority(Byte aPriority)
        {
        if (null != aPriority) iTicketInfo.put("Priority", aPriority);
        //else remain unchanged...
        }


    /**
     *  Gets the priority attribute of the AT_TTicket object
     *
     *@return    The priority value
     */
    public int Priority()
        {
        Byte intg = (Byte)iTicketInfo.get("Priority");
        int prio = 0;
        if (null != intg)
            {
            prio = intg.intValue();
            }
        return prio;
        }


    public void SetInheritPriority(boolean aValue)
        {
        iTicketInfo.put("InheritPriority", aValue ? Boolean.TRUE : Boolean.FALSE);
        }


    public boolean IsInheritPriority()
        {
        Boolean bool = (Boolean)iTicketInfo.get("InheritPriority");
        // An absent flag means priority is inherited.
        return (bool != null) ? bool.booleanValue() : true;
        }

    public int setAutoCancel(int aHours) 
        {
        // Returns the previous hours, or -1 when none were set.
        Number result = (Number)iTicketInfo.put("Auto-Cancel", aHours);
        return result != null ? result.intValue() : -1;
        }

    public int getAutoCancel() 
        {
        Number result = (Number)iTicketInfo.get("Auto-Cancel");
        return result != null ? result.intValue() : -1;
        }



    public Date CreationTime()
        {
        return (Date)iTicketInfo.get("CreationTime");
        }


    /**
     *  Sets the Device attribute of the AT_TTicket object
     *
     *@param  aDevice  The new Device value
     *@return          the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetDeviceName(String aDevice)
        {
        iTaskInfo.put("DeviceName", aDevice);
        return this;
        }


    /**
     *  Gets the Device attribute of the AT_TTicket object
     *
     *@return    The Device value
     */
    public String DeviceName()
        {
        return (String)iTaskInfo.get("DeviceName");
        }
    public String TaskDestination ()
        {
        // Sequences have no destination. Otherwise the result is the device name, or empty when
        // there is none.
        return IsSequence() ? "" : (DeviceName() != null && DeviceName().length() > 0) ? DeviceName() : "";
        }

    /**
     *  Sets the master name of the AT_TTicket object
     *  which is the name of the job application as a special case of DeviceName.
     *
     *@param  aName  The master name
     *@return          the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetMasterName(String aName)
    {
    if (aName == null)
        iTaskInfo.remove("MasterName");
    else
        iTaskInfo.put("MasterName", aName);
    return this;
    }


    /**
     *  Gets the master name attribute of the AT_TTicket object
     *
     *@return    The MasterName value
     */
    public String MasterName()
    {
        return (String) iTaskInfo.get("MasterName");
    }


    /**
     *  set the executionstatus attribute of the directed task inside the ticket
     *
     *@param  aStatus  The new ExecutionStatus value
     *@return          the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetExecutionStatus(int aStatus)
        {
        iTaskInfo.put("ExecutionStatus", new BG_TUInt32(aStatus));
        return this;
        }


    /**
     *  Gets the ExecutionStatus attribute of the task inside the ticket
     *
     *@return    The ExecutionStatus value, -1 if not set
     */
    public int ExecutionStatus()
        {
        BG_TUInt32 bgtui = (BG_TUInt32)iTaskInfo.get("ExecutionStatus");
        // -1 means unset, and MapExecutionStatus2Name maps it to no context.
        return (bgtui != null) ? bgtui.intValue() : -1;
        }


    /**
     *  set the status available workflow feature from WorkFlowDesigner
     *
     *@param aStatus The Short value, which represents the Status
     */
    public void SetWFStatus(Short aStatus)
        {
        iTaskInfo.put("WFStatus", aStatus);
        }


    /**
     *  Gets the status from Workflow-Feature
     *
     *@return The Short Value of Status
     */
    public Short WFStatus()
        {
        return(Short)iTaskInfo.get("WFStatus");
        }

    public void ClearWFStatus()
        {
        iTaskInfo.remove("WFStatus");
        }

    /**
     *  Sets the loadLevel attribute of the AT_TTicket object
     *
     *@param  aLoadLevel The new loadLevel value
     *@return          the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetLoadLevel(int aLoadLevel)
        {
        iTaskInfo.put("LoadLevel", new Byte((byte)aLoadLevel));
        return this;
        }


    /**
     *  Gets the loadLevel attribute of the AT_TTicket object
     *
     *@return    The loadLevel value, 0 if not set
     */
    public int LoadLevel()
        {
        Byte value = (Byte)iTaskInfo.get("LoadLevel");
        if (value == null)
            return 0;
        return value.intValue();
        }


    /**
     *  Sets the debugLevel attribute of the AT_TTicket object
     *
     *@param  aDebugLevel  The new debugLevel value
     *@return              the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetDebugLevel(long aDebugLevel)
        {
        iTaskInfo.put("DebugLevel", new BG_TUInt32(aDebugLevel));
        return this;
        }


    /**
     *  Gets the debugLevel attribute of the AT_TTicket object
     *
     *@return    The debugLevel value
     */
    public long DebugLevel()
        {
        if (iTaskInfo.containsKey("DebugLevel"))
            {
            BG_TUInt32 bgtui = (BG_TUInt32)iTaskInfo.get("DebugLevel");
            return bgtui.longValue();
            }
        return 0;
        }


    /**
     *  Sets the debugFlags attribute of the AT_TTicket object
     *
     *@param  aDebugFlags  The new debugFlags value
     *@return              the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetDebugFlags(long aDebugFlags)
        {
        iTaskInfo.put("DebugFlags", new BG_TUInt32(aDebugFlags));
        return this;
        }


    /**
     *  Gets the debugFlags attribute of the AT_TTicket object
     *
     *@return    The debugFlags value
     */
    public long DebugFlags()
        {
        if (iTaskInfo.containsKey("DebugFlags"))
            {
            BG_TUInt32 bgtui = (BG_TUInt32)iTaskInfo.get("DebugFlags");
            return bgtui.longValue();
            }
        return 0;
        }


    /**
     *  THIS CAN BE USED IN CASE OF YOU DON'T HAVE A ACTUALLY BG_TUInt32 Object.
     *  NOTE: To change the DebugFlags, use the SetDebugFlags instead. The DebugFlags
     *  should be defined in a BG_TUInt32 Object.
     */
    public AT_TTicket SetDebugFlag(byte aFlag, boolean aOn)
        {
        if (aOn)
            SetDebugFlags(DebugFlags() | (1 << aFlag));
        else
            SetDebugFlags(DebugFlags() & (~(1 << aFlag)));
        return this;
        }


    /**
     *  THIS CAN BE USED IN CASE OF YOU DON'T HAVE A ACTUALLY BG_TUInt32 Object.
     *  NOTE: To reset the DebugFlags, use the SetDebugFlags instead. The DebugFlags
     *  should be defined in a BG_TUInt32 Object.
     */
    public boolean DebugFlag(byte aFlag)
        {
        return ((DebugFlags() & (1 << aFlag)) != 0);
        }


    /**
     * check for all bits defined in $pattern$ true AND if debug level >= $level$ 
     *
     * @param pattern  Bits representing reuired flags for action.
    * @param level    Minimum debug level
     * 
     * @return <CODE>true</CODE> if flag and level condition are fulfilled.
     */
    public boolean CheckDebug(long pattern, long level)
        {
        // Every bit of pattern must be set. A pattern of 0 checks only the level.
        return ((DebugFlags() & pattern) == pattern && DebugLevel() >= level);
        }



    /**
     *  Sets the source_type of the ticket (f.ex. Send_TASK )
     *
     *@param  aSource_Type  The new source_type
     */
    public void setSourceType(String aSource_Type)
        {
        if (aSource_Type!=null)
            iTaskInfo.put("SourceType", aSource_Type);
        else
            iTaskInfo.remove("SourceType");
        }


    public AT_TTicket SetSourceType(String aSource_Type)
        {
        // String.valueOf turns an absent source into "null". So only an existing source string
        // starting with "##" is kept; otherwise Source is cleared while the type is set.
        if (String.valueOf(Source()).startsWith("##"))
            setSourceType(aSource_Type);
        else
            SetSourceType(aSource_Type, null);
        return this;
        }




    public void SetSourceType (String aSource_Type, Object aSource)
        {
        setSourceType(aSource_Type);
        SetSource(aSource);
        }


    /**
     *  Gets the source_type attribute of the AT_TTicket object
     *
     *@return    The source_type value
     */
    public String SourceType()
        {
        String nam = (String)iTaskInfo.get("SourceType");
        if (null != nam)
            {
            return nam;
            }
        else
            {
            return "";
            }
        }


    /**
     *  Sets the source attribute of the AT_TTicket object
     *
     *@param  aSource  The new source
     *@return          the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetSource(Object aSource)
        {
        if (aSource != null)
            iTaskInfo.put("Source", aSource);
        else
            iTaskInfo.remove("Source");
        return this;
        }


    /**
     *  Gets the source attribute of the AT_TTicket object
     *
     *@return    The source value
     */

    public Object Source()
        {
        return iTaskInfo.get("Source");
        }



    /**
     *  Sets the JobFolder attribute of the AT_TTicket object
     *
     *@param  aJobFolder  The new jobFolder
     *@return          the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetJobFolder(String aJobFolder)
        {
        if (aJobFolder == null)
            {
            iTaskInfo.remove("JobFolder");
            }
        else
            {
            iTaskInfo.put("JobFolder", aJobFolder);
            }
        return this;
        }


    /**
     *  Gets the JobFolder attribute of the AT_TTicket object
     *
     *@return    The JobFolder value
     */
    public String JobFolder()
        {
        String nam = (String)iTaskInfo.get("JobFolder");
        if (null != nam)
            {
            return nam;
            }
        else
            {
            return "";
            }
        }
    public AT_TTicket SetJobFolderURL(BG_TURL aJobFolderURL)
    {
    if (aJobFolderURL == null)
        {
        iTaskInfo.remove("JobFolderURL");
        }
    else
        {
        iTaskInfo.put("JobFolderURL", aJobFolderURL);
        }
    return this;
    }
    public BG_TURL JobFolderURL() throws Exception
    {
        BG_TURL nam = (BG_TURL)iTaskInfo.get("JobFolderURL");
        if (null != nam)
        {
        return nam;
        }
    else
        {
            // degeneration case: take from first input
            return  ((iInputs.size() > 0) ? iInputs.elementAt(0).Parent() : null);
        }
    }


    /**
     *  Sets the OutputDir attribute of the AT_TTicket object (empty => same as input)
     *
     *@param  aOD          the new output dir
     *@return              the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetOutputDir(String aOD)
        {
        // aOD must not be null. An empty string removes the entry, so OutputDir falls back to the
        // first input's parent.
        if (aOD.length() > 0)
            {
            iTaskInfo.put("OutputDir", aOD);
            }
        else
            {
            iTaskInfo.remove("OutputDir");
            }
        return this;
        }


    /**
     *  sets a new turl as OutputDir.
     *
     * @param   aOD The new output dir.
     * @return   the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetOutputDir(BG_TURL aOD)
        {
        iTaskInfo.put("OutputDir", aOD);

        return this;
        }
    /**
     *  Gets the OutputDir attribute of the AT_TTicket object
     *
     *@return    The OutputDir value
     */
    public Object OutputDir () throws Exception
        {
        if (iTaskInfo.containsKey("OutputDir"))
            return iTaskInfo.get("OutputDir");
               // degeneration case: take from first input
        return  ((iInputs.size() > 0) ? iInputs.elementAt(0).Parent() : null);
        }

    /**
     *  Sets the OutputBaseName attribute of the AT_TTicket object
     *
     *@param aOBName   the new base name
     *@return          the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetOutputBaseName (String aOBName)
    {
    iTaskInfo.put("OutputBaseName", aOBName);
    return this;
    }

    /**
     *  Gets the OutputBaseName attribute of the AT_TTicket object
     *
     *@return    The OutputBaseName value
     */
    public String OutputBaseName ()
        {
        return (String)iTaskInfo.get("OutputBaseName");
        }

    /**
     *  Sets the OutputName attribute of the AT_TTicket object
     *
     *@param aON          the new output name
     *@return              the AT_TTicket to enable setter chaining
     */
    public AT_TTicket SetOutputName (String aON)
        {
        if (aON.length() > 0)
            {
            iTaskInfo.put("OutputName", aON);
            }
        else
            {
            iTaskInfo.remove("OutputName");
            }
        return this;
        }


    /**
     *  Gets the OutputName attribute of the AT_TTicket object
     *
     *@return    The OutputName value
     */
    public String OutputName()
        {
        String result;
        if (iTaskInfo.containsKey("OutputName"))
            result = (String)iTaskInfo.get("OutputName");
        else
            if (null == (result = OutputBaseName()))
                result = ((iInputs.size() > 0) ? iInputs.elementAt(0).FilePart() : null);

        return result;
        }

    public String OutputNameEx()
        {
        String result;
        if (iTaskInfo.containsKey("OutputName"))
            result = (String)iTaskInfo.get("OutputName");
        else
            result = ((iInputs.size() > 0) ? iInputs.elementAt(0).FilePart() : null);

        return result;
        }

    public Hashtable<String, Object> TicketInfo()
        {
        return iTicketInfo;
        }


    public AT_TTicket SetTicketInfo(Hashtable<String, Object> aTicketInfo)
        {
        iTicketInfo = aTicketInfo;
        return this;
        }


    public Hashtable<String, Object> TaskInfo()
        {
        return iTaskInfo;
        }


    public AT_TTicket SetTaskInfo(Hashtable aTaskInfo)
        {
        iTaskInfo = aTaskInfo;
        return this;
        }


    public Vector<BG_TURL> Inputs()
        {
        return iInputs;
        }




    public AT_TTicket SetInputs(Vector<BG_TURL> aInputs)
        {
        iInputs = aInputs;
        return this;
        }

    public Vector<BG_TURL> SetInputs(List<BG_TURL> aInputs)
       {
       iInputs = new Vector<BG_TURL>(aInputs);
       return iInputs;
       }


    public Vector<BG_TURL> Outputs()
        {
        return iOutputs;
        }


    public AT_TTicket SetOutputs(Vector<BG_TURL> aOutputs)
        {
        iOutputs = aOutputs;
        return this;
        }


    public Hashtable<String, Object> Parameters()
        {
        return iParameters;
        }


    public AT_TTicket SetParameters(Hashtable<String, Object> aParameters)
        {
        iParameters = aParameters;
        return this;
        }



    /**
    *  Gets the workflowParameters attribute of the AT_TTicket object
    *
    *@return    The WorkflowParameters hashtable
    */
   public Hashtable WorkflowParameters ()
       {
       Hashtable     wop         = null;
       wop                       = (Hashtable)Parameters().get("WorkFlowParameters");
       return wop;
       }


   public Vector<AT_TPublicParameterGroup> PublicParameters ()
       {
       @SuppressWarnings({"RedundantCast"})
       Vector<AT_TPublicParameterGroup>  ppg     = (Vector<AT_TPublicParameterGroup>) iTicketInfo.get("PublicParameters");
       // Created and stored on first use, so the returned vector is the live one.
       if (ppg == null)  iTicketInfo.put("PublicParameters", ppg = new Vector<AT_TPublicParameterGroup>());
       return ppg;
       }


   public AT_TTicket SetPublicParameters (Vector<AT_TPublicParameterGroup> aPPG)
       {
       if (aPPG == null) iTicketInfo.remove("PublicParameters");
       else iTicketInfo.put("PublicParameters", aPPG);
       return this;
       }

    public Hashtable<String, Object> Results()
        {
        return iResults;
        }


    public AT_TTicket SetResults(Hashtable<String, Object> aResults)
        {
        iResults = aResults;
        return this;
        }


  public void copyThroughResultsFromPreviousTask()
      {
      Hashtable results = Results();
      Hashtable resultsFromPredecessor = (Hashtable)TaskInfo().get("ResultsFromPreviousTask");
      if (resultsFromPredecessor != null)
          {
          // The predecessor's results are merged over this ticket's. Output-related keys are then
          // dropped, because they index the predecessor's outputs. This also drops this ticket's
          // own entries under those keys.
          results.putAll(resultsFromPredecessor);
          results.remove("OutputsInfo");
          results.remove(sKeyOutputContext);
          results.remove(sKeyOutputContextData);
          }

      }

public void SetReports (Vector aReports)
  {
    if (iResults == null)
      {
      iResults = new Hashtable<String,Object>(5);
      }
    // remove any previouslt set reports:
    iResults.remove("Reports");

    if (null != aReports) iResults.put("Reports", aReports);
  }


public Vector GetReports ()
  {
  if (iResults != null)
    return (Vector) iResults.get("Reports");
  else
    return null;
  }


public void AddReports (Vector anewReports)
  {
  Vector arep = GetReports();
  if (arep == null)
    {
    SetReports(anewReports);
    return;
    }
  else
    {
        // Appends in place to the stored Vector, which may also be held by whoever supplied it.
        arep.addAll(anewReports);
    }
  }


    public boolean IsSequence()
        {
        return iParameters.containsKey("SequenceTickets");
        }


    public Vector<AT_TTicket> SequenceTickets()
        {
        Vector<AT_TTicket> tickets = (Vector<AT_TTicket>)iParameters.get("SequenceTickets");
        if (null == tickets)
            {
            // On a ticket that is not a sequence, this stores an empty list, after which
            // IsSequence() returns true.
            iParameters.put("SequenceTickets", tickets = new Vector());
            }
        return tickets;
        }


    public AT_TTicket SetSequenceTickets(Vector aTickets)
        {
        iParameters.put("SequenceTickets", aTickets);
        return this;
        }

    public Hashtable<String, AT_TTicket> TicketChain()
        {
        return (Hashtable<String, AT_TTicket>)iTicketInfo.get("TicketChain");
        }

    public AT_TTicket SetTicketChain(Hashtable<String, AT_TTicket> aTicketChain)
        {
        if (null != aTicketChain)
            {
            iTicketInfo.put("TicketChain", aTicketChain);
            }
        else
            {
            iTicketInfo.remove("TicketChain");
            }
        return this;
        }

public AT_TTicket RemChain(String aStateName)
    {
    Hashtable ticketChain = (Hashtable<String, AT_TTicket>)iTicketInfo.get("TicketChain");
    if (ticketChain != null)
        {
        ticketChain.remove(aStateName);
        }
    return this;
    }

    public AT_TTicket AddChain(String aStateName, AT_TTicket aTicket)
        {
        Hashtable ticketChain = (Hashtable<String, AT_TTicket>)iTicketInfo.get("TicketChain");
        if (ticketChain == null)
            {
            iTicketInfo.put("TicketChain", ticketChain = new Hashtable(5));
            }
        ticketChain.put(aStateName, aTicket);
        return this;
        }

    /**
     * Get (first) current chain entry matching this name.
     *
     * @deprecated use the static method instead!
     */
    @Deprecated
    public String GetMatchingChainEntry (String pattern)
        {
        Hashtable<String, AT_TTicket> chain   = (Hashtable<String, AT_TTicket>)iTicketInfo.get("TicketChain");
        // Delegates to the static matcher on the chain's keys.
        return (chain != null) ? GetMatchingChainEntry(chain.keySet(), pattern) : null;
        }


    /**
     * Get (first) current chain entry matching this name.
     *
     * @deprecated use the static method instead!
     */
    @Deprecated
    public AT_TTicket GetChain (String pattern)
        {
        String result = null;
        Hashtable<String, AT_TTicket> chain   = (Hashtable<String, AT_TTicket>) iTicketInfo.get("TicketChain");
        if (chain != null)
            {
            result = GetMatchingChainEntry(pattern); //use shared (static) utility method.
            if (result != null) return chain.get(result);
            }
        return null;
        }


    public void BG_Pack(BG_IOutputStream aStream)
            throws IOException
        {
        // The write order must match BG_UnPack exactly; the stream carries no field names.
        aStream.WriteObject(iTicketInfo);
        aStream.WriteObject(iTaskInfo);
        aStream.WriteObject(iInputs);
        aStream.WriteObject(iOutputs);
        aStream.WriteObject(iParameters);
        aStream.WriteObject(iResults);
        }




    @SuppressWarnings("unchecked")
    public void BG_UnPack(BG_IInputStream aStream)
            throws IOException
        {
        // Reads in the same order as BG_Pack. iTrueTypePatterns is not restored and is rebuilt on
        // first use.
        iTicketInfo = (Hashtable<String, Object>)aStream.ReadObject();
        iTaskInfo = (Hashtable<String, Object>) aStream.ReadObject();
        iInputs = (Vector<BG_TURL>)aStream.ReadObject();
        iOutputs = (Vector<BG_TURL>)aStream.ReadObject();
        iParameters = (Hashtable<String, Object>)aStream.ReadObject();
        iResults = (Hashtable<String, Object>)aStream.ReadObject();
        }




    public void BG_WriteTo(PrintWriter aWriter)
            throws IOException
        {
        BG_THumanReadableOutputStream os = new BG_THumanReadableOutputStream(aWriter);
        String i = os.IndentString();
        os.WriteRawln("");
        // These topic names must be the ones BG_ReadFrom accepts.
        os.WriteRaw(i + "[TICKET] = ");
        os.WriteObject(iTicketInfo);
        os.WriteRaw(i + "[TASK] = ");
        os.WriteObject(iTaskInfo);
        os.WriteRaw(i + "[INPUTS] = ");
        os.WriteObject(iInputs);
        os.WriteRaw(i + "[OUTPUTS] = ");
        os.WriteObject(iOutputs);
        os.WriteRaw(i + "[PARAMETERS] = ");
        os.WriteObject(iParameters);
        os.WriteRaw(i + "[RESULTS] = ");
        os.WriteObject(iResults);
        }




    @SuppressWarnings("unchecked")
    public void BG_ReadFrom(StreamTokenizer aTokenizer)
            throws IOException, BG_EHRSyntaxError
        {
        BG_THumanReadableInputStream is = new BG_THumanReadableInputStream(aTokenizer);
        // Sections may come in any order and in any letter case. A missing section keeps the
        // field's current value. Reading stops at the closing '}', which is pushed back for the
        // enclosing reader.
        while (true)
            {
            String tp = BG_EatTopic(aTokenizer);
            if (tp == null) break;
            tp = tp.toUpperCase();
            if ("TICKET".equals(tp))
                {
                iTicketInfo = (Hashtable<String, Object>)is.ReadObject();
                }
            else
                if ("TASK".equals(tp))
                    {
                    iTaskInfo = (Hashtable<String, Object>)is.ReadObject();
                    }
                else if ("INPUTS".equals(tp))
                    {
                    iInputs = (Vector<BG_TURL>)is.ReadObject();
                    }
                else if ("OUTPUTS".equals(tp))
                    {
                    iOutputs = (Vector<BG_TURL>)is.ReadObject();
                    }
                else if ("PARAMETERS".equals(tp))
                    {
                    iParameters = (Hashtable<String, Object>)is.ReadObject();
                    }
                else if ("RESULTS".equals(tp))
                    {
                    iResults = (Hashtable<String, Object>)is.ReadObject();
                    }
                else
                    throw new BG_EHRSyntaxError("AT_TTicket:unexpected:" + tp);
            }
        aTokenizer.pushBack();
        }


    private static String BG_EatTopic(StreamTokenizer aTokenizer)
            throws IOException, BG_EHRSyntaxError
        {
        // Consumes "[NAME] =" and returns NAME. Returns null only when the next token is '}'.
        String r = null;
        String ln = " at line " + String.valueOf(aTokenizer.lineno());
        int tp = aTokenizer.nextToken();
        if (tp == '}') return r;
        if (tp != '[')
            throw new BG_EHRSyntaxError("Missing [ " + ln);
        if ((tp = aTokenizer.nextToken()) != StreamTokenizer.TT_WORD)
            throw new BG_EHRSyntaxError("Unexpected character " + ln);
        r = new String(aTokenizer.sval);
        if ((tp = aTokenizer.nextToken()) != ']')
            throw new BG_EHRSyntaxError("Missing ] " + ln);
        if ((tp = aTokenizer.nextToken()) != '=')
            throw new BG_EHRSyntaxError("Missing = " + ln);
        return r;
        }


    public void SetAsOutputContext (String aResultContextName, Vector aOutput)
        {
        SetAsOutputContext(aResultContextName, aOutput, null);
        }

    /**
     * Writes a Vector of BG_TURLs in Ticket OutputListSets
     * @param  aResultContextName  The name of the output channel to be set for this ticket result
     * @param  aOutput A Vector of BG_TURLs to create a outputListSet
     * @param aData    additional information available for post-processor.
     */
    public void SetAsOutputContext (String aResultContextName, Vector aOutput, Object aData)
        {
        // iOutputs takes the caller's Vector by reference, so later changes to it show up in the
        // ticket.
        iOutputs = aOutput;

        // A null, empty or "file" name is replaced by the name for the execution status: OK,
        // Warning or Error. For an async or unset status this gives null.
        if (aResultContextName == null || aResultContextName.length() <= 0 || aResultContextName.equals("file"))
            {
            aResultContextName = MapExecutionStatus2Name(ExecutionStatus()); //choose default context depeding from status value
            }

        if (iResults == null)
            {
            iResults = new Hashtable<String,Object>();
            }
        else
            {
            iResults.remove(sKeyOutputContext);
            iResults.remove(sKeyOutputContextData);
            }

        // With a null name, any earlier default entry stays in place and aData is dropped.
        if (aResultContextName != null)
            {
            iResults.put(sDefault1OutputContext, aResultContextName);
            if (aData != null)
                {
                Hashtable outputContextDat = new Hashtable(4);
                outputContextDat.put(aResultContextName, aData);
                iResults.put(sKeyOutputContextData, outputContextDat);
                }
            }
        }


    public void SetMultiOutputContext (Hashtable<String, Vector<BG_TURL>> aName2Output)
        {
        Hashtable outputContext  = PrepareOutputContextResult (true);
        Vector    aCurrentOutput = new Vector(10);

        Set entries    = aName2Output.entrySet();
        Iterator itor  = entries.iterator();
        while (itor.hasNext())
            {
            Map.Entry entry = (Map.Entry) itor.next();
            String    cname = (String)  entry.getKey();
            Vector    cout  = (Vector)  entry.getValue();
            int       start = aCurrentOutput.size();
            // Ranges are inclusive "start-end" indexes into the combined output vector. Example:
            // contexts with 3 and then 2 URLs, in iteration order, get "0-2" and "3-4". An empty
            // vector gives something like "5-4", which ExtractOutputs reads as empty. Hashtable
            // iteration order decides which context gets which indexes.
            String    range = (start + "-" + (start + cout.size() - 1)); //create range specification
            aCurrentOutput.addAll(cout);
            outputContext.put(cname, range);
            }
        iOutputs = aCurrentOutput;
        }

    public void SetMultiEmptyOutputContext (List<String> aResultContextNames)
        {
        Hashtable outputContext  = PrepareOutputContextResult (true);
        for (String resultContextName : aResultContextNames)
          outputContext.put(resultContextName, "1-0");
        }


    /**
     * Sets optional data objects per OutputContext.
     *
     * @param aOutputCtx2Object  Should be of Map type for (BG)context=> data mapping.
     *                           The objects described by map's values should be (BG)Serializable.
     *                           Data map will be copied...
     */
    public void SetMultiOutputContextData (Hashtable<String, Object> aOutputCtx2Object)
        {
        if (iResults == null) iResults = new Hashtable<String, Object>();
        Hashtable context2result = (Hashtable) iResults.get(sKeyOutputContextData);
        if (context2result == null)
            {
            context2result = new Hashtable(4);
            iResults.put(sKeyOutputContextData, context2result);
            }
        else
            {
            // All per-context data is replaced. The map entries are copied, but their values are
            // shared.
            context2result.clear();
            }
        context2result.putAll(aOutputCtx2Object);
        }


    /**
     * Adds optional data for a single OutputContext.
     *
     * @param aOutputCtx   Name of the output context.
     * @param aResultData  optional add-on data for post-processors.
     */
    public void addOutputContextData (String aOutputCtx,Object aResultData)
        {
        if (iResults == null) iResults = new Hashtable<String, Object>();
        Hashtable context2result = (Hashtable) iResults.get(sKeyOutputContextData);
        if (context2result == null)
            {
            context2result = new Hashtable(4);
            iResults.put(sKeyOutputContextData, context2result);
            }
        context2result.put(aOutputCtx, aResultData);
        }
    
    /**
     *  define the output context and its optional data.
     *  NOTE: If a null value for the data is provided, any data entry for that context is removed.
     *
     * @param aStartNewCtxList    whether the existing context list is cleared first.
     * @param aResultContextName  Name of the target output context.
     * @param aCtxDefId           Definition stored for that context.
     * @param aOutput             additional information available for post-processor.
     **/
    public void DefineOutputContext (boolean aStartNewCtxList, String aResultContextName, String aCtxDefId, Object aOutput)
        {
        Hashtable outcX = PrepareOutputContextResult(aStartNewCtxList);
        // DoGetOutputsPerContext reads the values of this map as index ranges through
        // ExtractOutputs. A value that doesn't split into two parts at '-' yields no outputs for
        // that context.
        outcX.put(aResultContextName, aCtxDefId);
        Hashtable outcX2ix = (Hashtable) iResults.get(sKeyOutputContextData);
        if (outcX2ix == null) //trigger auto-construct if not present...
            {
            outcX2ix = new Hashtable(10);
            iResults.put(sKeyOutputContextData, outcX2ix);
            }
        // A null aOutput removes that context's data entry.
        if (aOutput != null) outcX2ix.put(aResultContextName, aOutput);
        else outcX2ix.remove(aResultContextName); //cleanup data entry
        }


    private Hashtable PrepareOutputContextResult (boolean aReset)
        {
        // The single default context and the multi-context map exclude each other. Preparing the
        // map drops the default entry, and SetAsOutputContext drops the map.
        if (iResults == null) iResults = new Hashtable<String, Object>();
        else
            { //set default output context not valid anymore:
            iResults.remove(sDefault1OutputContext);
            }
        Hashtable outputContext = (Hashtable) iResults.get(sKeyOutputContext);
        if (outputContext == null)
            {
            outputContext = new Hashtable(4);
            iResults.put(sKeyOutputContext, outputContext);
            }
        else if (aReset)
            {
            outputContext.clear();
            }
        return outputContext;
        }


    /**
     * Get optional data, previously registered for a specific output context.
     *
     * @return Passed data for that context if available, otherwise null.
     */
    public Object getOutputContextData (String aFromCtxList)
        {
        Object data = null;
        if (iResults == null) return data;
        Hashtable outcX = (Hashtable) iResults.get(sKeyOutputContextData);
        if (outcX != null)
            {
            data = outcX.get(aFromCtxList);
            }
        return data;
        }


    private Collection ExtractOutputs (String aRanges)
        {
        // null means no outputs are known. An empty iOutputs gives an empty list without reading
        // aRanges.
        if (iOutputs == null) return null;
        ArrayList list = new ArrayList(1 + iOutputs.size());
        if (iOutputs.size() > 0)
            {
            // Ranges are comma-separated "a-b" pairs, inclusive at both ends. Parts that don't
            // split into exactly two pieces are skipped. An index past the end of iOutputs throws
            // from elementAt. Example: "0-1,3-3" picks elements 0, 1 and 3. A negative index
            // cannot be written, because '-' is the separator.
            String[] maps = aRanges.split(",");
            for (int i = 0; i < maps.length; ++i)
                {
                String[] beginEnd = maps[i].split("-");
                if (beginEnd == null || beginEnd.length != 2)
                    {
                    continue; //skip trivial
                    }
                int[] se = new int[beginEnd.length];
                for (int e = 0; e < se.length; ++e)
                    {
                    se[e] = Integer.parseInt(beginEnd[e]);
                    }
                for (int b = se[0]; b <= se[1]; ++b)
                    {
                    list.add(iOutputs.elementAt(b));
                    }
                }
            }
        return list;
        }


    /**
     * Add output route to internal data...
     * This routing specification takes precedence over output context routing.
     *
     * @param  aChannelName Name of the channel that has been specified in the listener channel table.
     * @param  aCtxName Name of the output context; a null value is stored as an empty name.
     */
    public void AddRoute (String aChannelName, String aCtxName)
        {
        if (iResults == null) iResults = new Hashtable<String, Object>();
        if (aCtxName == null)
            {
            aCtxName = "";
            }
        Vector routes = (Vector) iResults.get(sKeyRoutes);
        if (routes == null)
            {
            routes = new Vector(4);
            iResults.put(sKeyRoutes, routes);
            }
        // Routes are only ever appended. The first route listed for a context wins in
        // GetChannelNameForContextName.
        Hashtable route = new Hashtable(3);
        route.put("Channel", aChannelName);
        route.put("OutputContext", aCtxName);
        routes.addElement(route);
        }


    /**
     *  get route sections for each activity in the defined order. Chennel properties will be replicated into each segment
     *
     *@return    An array of <code>TWFPath</code>.
     */
    public TWFPath[] GetRoutesPerContext ()
        {
        TWFPath[] ctx2out         = GetOutputsPerContext();

        if (ctx2out != null)
            for (int p = 0; p < ctx2out.length; ++p)
                {
                // A route registered by AddRoute takes precedence over the context's own name.
                String chli = GetChannelNameForContextName(ctx2out[p].getName());
                Hashtable curChl = GetCreateChannelByName(chli);
                ctx2out[p].setChannel(curChl);
                }
        return ctx2out;
        }


    /**
     * Create a single transparent context entry holding all inputs as outputs.
     *
     *@return    An array of <code>TWFPath</code>.
     */
    public TWFPath[] GetRouteForTransparent ()
        {
        // The transparent route is always named "Transparent". Its channel lookup falls back to
        // the execution status like any other.
        TWFPath ctx2out[] = new TWFPath[1];
        ctx2out[0] = new TWFPath("Transparent");
        Hashtable curChl  = GetCreateChannelByName(ctx2out[0].getName());
        ctx2out[0].AddAsOutput(iInputs);
        ctx2out[0].setChannel(curChl);
        return ctx2out;
        }


    private Hashtable GetCreateChannelByName (String usch)
        {
        Hashtable curChl  = GetChannelByName(usch);
        // Lookup order: channel by name, then channel by status name. As a last step, and for OK
        // or Warning only, a new channel is built that forwards the whole chain through
        // "@TicketChain". That channel is not stored in the ticket. Failed statuses with no
        // channel get null.
        if (curChl == null) curChl = GetChannelByExecutionStatus(ExecutionStatus());
        if (curChl == null)
            {
            int exs = ExecutionStatus();
            if ( Status_Ok == exs || Status_Warning == exs )
                {
                curChl = new Hashtable(3);
                if (usch != null)
                    curChl.put("Name", usch);
                curChl.put("TicketChain", "@TicketChain"); //"forward" the current chain...by default
                }
            }
        return curChl;
        }


    private Hashtable GetChannelByExecutionStatus (int aStatus)
        {
        String studi = MapExecutionStatus2Name(aStatus);
        Hashtable result = null;
        if (studi != null)
            result = GetChannelByName(studi);
        return result;
        }


    private static String MapExecutionStatus2Name (int aStatus)
        {
        String studi = null;
        // Status_Async and -1 (unset) map to null, as does any code outside 0..5.
        if (Status_Async != aStatus && -1 != aStatus ) // -1: no execution status set
            {
            if (Status_Ok == aStatus)
                studi = "OK";
            else if (Status_Warning == aStatus)
                studi = "Warning";
            else if (
                Status_ChainFailed == aStatus ||
                Status_Error == aStatus ||
                Status_Canceled == aStatus ||
        Status_Exception == aStatus)
                studi = "Error";
            }
        else
            {
            //async processing => no immediate result
            }
        return studi;
        }



    /**
     *  Get a list of all channel names found in internal ticket infos.
     *
     * @return Names of channels or an empty array if none are found.
     */
    public String[] GetChannelNames ()
        {
        ArrayList list = null;
        String[] result;
        Vector chavi = (Vector) iTicketInfo.get("Channels");
        if (chavi != null)
            {
            Iterator itor = chavi.iterator();
            String nam;
            while (itor.hasNext())
                {
                // Channels without a Name are left out. The result is an empty array, never null.
                nam = (String) ((Hashtable) itor.next()).get("Name");
                if (nam != null)
                    {
                    if (list == null)
                        {
                        list = new ArrayList(chavi.size() + 1);
                        }
                    list.add(nam);
                    }
                }
            }
        if (list == null) result = new String[0];
        else
            {
            result = new String[list.size()];
            list.toArray(result);
            }
        return result;
        }


    public Hashtable GetChannelByName (String aChannelName)
        {
        Vector channels = null;
        if (aChannelName != null && (channels = (Vector) iTicketInfo.get("Channels")) != null)
            {
            Iterator itor = channels.iterator();
            Hashtable result = null;
            // The first channel with an equal name wins. A null name gives null.
            while (result == null && itor.hasNext())
                {
                Hashtable cha = (Hashtable) itor.next();
                if (aChannelName.equals(cha.get("Name")))
                    {
                    result = cha;
                    }
                }
            return result;
            }
        return null;
        }


    /**
     * Get Channel-Configured workflow.
     *
     * @param  aChannelName a full channel name (not a prefix).
     * @return Workflow if known, otherwise null.
     */
    public Hashtable GetChannelWFPlan(String aChannelName)
        {
        Hashtable channel = GetChannelByName(aChannelName);
        Hashtable result = ExtractWFPlanFromChannel(channel);
        return result;
        }


    private Hashtable ExtractWFPlanFromChannel (Hashtable aChannel)
        {
        // A channel's TicketChain is either a Hashtable plan or an "@path" string. Other strings
        // and other types give null.
        Object chainPlan = aChannel != null ? aChannel.get("TicketChain") : null;
        Hashtable wfPlan = null;
        if (chainPlan != null)
            {
            if (chainPlan instanceof Hashtable) wfPlan = (Hashtable) chainPlan; //direct workflow spec
            //else => indirection by relative path within this ticket
            else if (chainPlan instanceof String)
                {
                String path = (String) chainPlan;
                if (path.startsWith("@"))
                    {
                    // "@a/b" walks the nested Hashtables of iTicketInfo key by key, so
                    // "@TicketChain" yields this ticket's own chain. A missing key ends in null. A
                    // non-Hashtable value along the path throws ClassCastException.
                    String p[] = path.substring(1).split("/");
                    Hashtable cur = iTicketInfo; //start from top-level
                    for (int x = 0; cur != null && x < p.length; cur = (Hashtable) cur.get(p[x]), ++x);
                    wfPlan = cur;
                    }
                }
            }
        return wfPlan;
        }


    /**
     * Find match for $aStateName$ using pattern matching.
     * $workflowPlan$ holds the keys of a ticket chain.
     * If it contains $aStateName$ directly, that entry is returned.
     * Otherwise comma-separated patterns will be resolved...
     *
     * NOTE: This method shall replace the ticket-instance method.
     *
     * @param workflowPlan the keys of the ticket chain.
     * @param aStateName name of current state/master
     *
     */
    public static String GetMatchingChainEntry (Set<String> workflowPlan, String aStateName)
        {
        String result = null;
        if (workflowPlan != null && workflowPlan.size() > 0)
            {
            //first try direct hit...
            if (workflowPlan.contains(aStateName)) result = aStateName;
            else
                {
                Iterator itor = workflowPlan.iterator();
                //check wildcard matches..
                StringTokenizer tokensz = null;
                String patt = null;
                while (result == null && itor.hasNext())
                    {
                    patt = (String) itor.next();
                    tokensz = new StringTokenizer(patt, ",", false);
                    while (tokensz.hasMoreTokens())
                        {
                        if (Pattern.matches(aStateName, tokensz.nextToken()))
                            {
                            result = patt;
                            break;
                            }
                        }
                    }
                }
            }
        return result;
        }


    private String GetChannelNameForContextName (String aContextName)
        {
        String channel = null;
        Vector rou     = null;
        if (iResults != null) rou = (Vector) iResults.get(sKeyRoutes);
        if (rou != null)
            {
            Iterator itor = rou.iterator();
            while (channel == null && itor.hasNext())
                {
                Hashtable ruh = (Hashtable) itor.next();
                if (aContextName.equals(ruh.get("OutputContext")))
                    {
                    channel = (String) ruh.get("Channel");
                    }
                }
            }
        if (channel == null) channel = aContextName; //no route defined: channel has the context's name
        return channel;
        }


    public TWFPath[] GetOutputsPerContext ()
        {
        return DoGetOutputsPerContext(Transparency2());
        }


    public TWFPath[] GetOutputsPerContextTO (boolean aTransparent)
        {
        return DoGetOutputsPerContext(aTransparent);
        }


    /**
     * Collect the outputs per output context; transparent mode passes the inputs on.
     */
    private TWFPath[] DoGetOutputsPerContext (boolean aTransparent)
        {
        // Precedence: transparent mode hands all inputs to one context; otherwise the
        // multi-context map is used; otherwise the single default context with iOutputs. If none
        // of these produces a path, one fallback path is built below, so the result always has at
        // least one entry.
        ArrayList list = new ArrayList(5);
        if (aTransparent)
            {
            TWFPath path = new TWFPath(CalcBestMatchingOutputContext());
            path.AddAsOutput(iInputs);
            list.add(path);
            }
        else if (iResults != null)
            {
            Hashtable outputContext = (Hashtable) iResults.get(sKeyOutputContext);
            if (outputContext != null)
                {
                Iterator itor = outputContext.entrySet().iterator();
                while (itor.hasNext())
                    {
                    Map.Entry entry = (Map.Entry) itor.next();
                    TWFPath path = new TWFPath((String) entry.getKey());
                    path.AddAsOutput(ExtractOutputs((String) entry.getValue()));
                    list.add(path);
                    }
                }
            else if (iOutputs != null && iOutputs.size() > 0)
                {
                String ctxName = (String) iResults.get(sDefault1OutputContext);
                if (ctxName == null) ctxName = CalcBestMatchingOutputContext();
                TWFPath path = new TWFPath(ctxName);
                path.AddAsOutput(iOutputs);
                list.add(path);
                }
            }
        if (list.size() <= 0)
            {
            int exs = ExecutionStatus();
            String ctxName;
            // Failure statuses go to the best matching error context. Other statuses use the
            // status name only when a channel of that name exists.
            if (Status_ChainFailed == exs || Status_Error == exs || Status_Canceled == exs || Status_Exception == exs)
                {
                ctxName = CalcBestMatchingOutputContext();
                }
            else
                {
                ctxName = MapExecutionStatus2Name(exs);
                if (GetChannelByName(ctxName) == null) ctxName = CalcBestMatchingOutputContext();
                }
            TWFPath path = new TWFPath(ctxName);
            if (iOutputs != null) path.AddAsOutput(iOutputs);
            list.add(path);
            }
        TWFPath[] result = null;
        if (list.size() > 0)
            {
            result = new TWFPath[list.size()];
            list.toArray(result);
            }
        return result;
        }


    private String CalcBestMatchingOutputContext ()
        {
        // Error statuses prefer the last output context definition whose info has Type "Error".
        // Other statuses take the single default context, then the status name. That branch reads
        // iResults, which must be present.
        String statusName = MapExecutionStatus2Name(ExecutionStatus());
        String result;
        if ("Error".equals(statusName))
            {
            result = statusName;
            String def = FindOutputContextDefByType(statusName);
            if (def != null) result = def;
            }
        else
            {
            result = (String) iResults.get(sDefault1OutputContext);
            if (result == null) result = statusName;
            }
        return result;
        }


    /**
     * Find the last registered output context definition whose info has the given "Type".
     */
    private String FindOutputContextDefByType (String aType)
        {
        String result = null;
        Vector defs = (Vector) iTicketInfo.get(sKeyOutputContextDefs);
        if (defs != null)
            {
            // Walking backwards makes the last registered definition win when several share the
            // same Type.
            ListIterator itor = defs.listIterator(defs.size());
            while (result == null && itor.hasPrevious())
                {
                String def = (String) itor.previous();
                Object info = GetOutputContextDefinitionInfo(def);
                if (info instanceof Hashtable && aType.equals(((Hashtable) info).get("Type")))
                    {
                    result = def;
                    }
                }
            }
        return result;
        }


    /**
     * Activity path information on output resulting from the execution of the current task...
     */
    public class TWFPath
        {
        /**
         * Not static: getTicketChain and getOutputs use the enclosing ticket.
         */
        private String    iContext;
        private ArrayList iLOutputs;
        private Hashtable iChannel;

        TWFPath(String aName)
            {
            iContext = aName;
            }


        void AddAsOutput (Collection aRange)
            {
            // null entries are skipped. Any other non-BG_TURL element throws, after the earlier
            // elements have already been added.
            if (aRange != null)
                {
                if (iLOutputs == null)
                    {
                    iLOutputs = new ArrayList(20);
                    }
                Object dat;
                Iterator itor = aRange.iterator();
                while (itor.hasNext())
                    {
                    dat = itor.next();
                    if (dat == null) continue;
                    else if (dat instanceof BG_TURL)
                        {
                        iLOutputs.add(dat);
                        }
                    else
                        {
                        throw new IllegalArgumentException("Unexpected output:" + dat.getClass().getName());
                        }
                    }
                }
            }


        void setChannel (Hashtable aChannel)
            {
            iChannel = aChannel;
            }


        public String getName()
            {
            return iContext;
            }


        public BG_TURL[] getOutputs()
            {
            BG_TURL result[] = null;
            // null means no collection was ever added. An added empty collection gives an empty
            // array.
            if (iLOutputs != null)
                {
                try
                    {
                    result = new BG_TURL[iLOutputs.size()];
                    iLOutputs.toArray(result);
                    }
                catch (Exception any)
                    {
                    System.out.println("Corrupt output data in ticket for " + TaskName() + " / " + ShortTaskID());
                    any.printStackTrace();
                    }
                }
            return result;
            }

        /**
         * @return Workflow-Specification for the current Context.
         */
        public Hashtable getTicketChain()
            {
            return ExtractWFPlanFromChannel(iChannel);
            }
        }


    /**
     * Check whether the outputs of this ticket may be folders according to the true-type patterns.
     *
     * @return 0 = no folder types found, 1 = folder and other types, 2 = only folder types.
     */
    public short mayHaveFolderOutput()
        {
        int result = 0;
        Hashtable outputsInfo = (Hashtable) Results().get("OutputsInfo");
        if (outputsInfo != null)
            {
            Hashtable trueTypedc = (Hashtable) outputsInfo.get("TrueType");
            if (trueTypedc != null)
                {
                Vector patterns = (Vector) trueTypedc.get("Patterns");
                if (patterns != null)
                    {
                    Enumeration walk = patterns.elements();
                    short folder = 0, nonfolder = 0;
                    while (walk.hasMoreElements())
                        {
                        // Patterns is a flat list of pairs: a pattern, then its true type. Only
                        // the second element of each pair is inspected, and an unpaired last
                        // pattern is ignored. Example: [".*pdf", "PDF", ".*", "Folder"] counts one
                        // folder and one other type, giving 1.
                        walk.nextElement();
                        if (!walk.hasMoreElements()) break;
                        String p = (String) walk.nextElement();
                        if ("Folder".equalsIgnoreCase(p) || "JobFolder".equalsIgnoreCase(p)) ++folder;
                        else ++nonfolder;
                        }
                    if (folder > 0)
                        {
                        result = (short) (nonfolder > 0 ? 1 : 2);
                        }
                    // If a Patterns list exists but holds no folder type, 0 is returned.
                    return (short) result;
                    }
                }
            }
        return (short) result;
        }


    /**
     *  Add pattern/trueType pairs for the outputs of this ticket.
     * @param aFilepatternSpecs is a list of pattern/trueType strings. new iResults-entries will be added to current ones.
     */
    public void addOutputFileTypePatterns (List<String> aFilepatternSpecs)
        {
        Hashtable outputsInfo = (Hashtable) Results().get("OutputsInfo");
        if (outputsInfo == null)
            Results().put("OutputsInfo", outputsInfo = new Hashtable(5));
        Hashtable trueTypedc = (Hashtable) outputsInfo.get("TrueType");
        if (trueTypedc == null)
            outputsInfo.put("TrueType", trueTypedc = new Hashtable(5));

        List patterns = (List) trueTypedc.get("Patterns");
        if (patterns == null)
            trueTypedc.put("Patterns", patterns = new Vector(10));
        // Entries are appended as pattern/type pairs, so aFilepatternSpecs needs an even count.
        // The compiled cache iTrueTypePatterns is not cleared here. Once CalcTrueType has run on
        // this instance, pairs added later are not used by it.
        patterns.addAll(aFilepatternSpecs);
        }


    public String CalcTrueType (BG_TURL aElem)
        {
        String returning = null;
        Object compiledPatterns[][] = iTrueTypePatterns;
        // The compiled patterns live in a transient field, so they are rebuilt after
        // deserialization. "No patterns" is cached as an empty array, so extraction runs only
        // once.
        if (compiledPatterns == null)
            {
            compiledPatterns = ExtractTrueTypePatterns();
            if (compiledPatterns == null) compiledPatterns = new Object[0][2];
            iTrueTypePatterns = compiledPatterns;
            }
        for (int t = 0; t < compiledPatterns.length; ++t)
            {
            // The whole file name must match, ignoring case. The first matching pair wins, so more
            // specific patterns must come first. Returns null when nothing matches.
            if (((java.util.regex.Pattern) compiledPatterns[t][0]).matcher(aElem.FileName()).matches())
                {
                returning = (String) compiledPatterns[t][1];
                break;
                }
            }
        return returning;
        }


    private Object[][] ExtractTrueTypePatterns()
        {
        Object[][] result = null;
        Vector patterns = null;
        Hashtable outputsInfo = iResults != null ? (Hashtable) iResults.get("OutputsInfo") : null;
        if (outputsInfo == null) return result;
        try
            {
            Hashtable trueTypedc = (Hashtable) outputsInfo.get("TrueType");
            if (trueTypedc != null) patterns = (Vector) trueTypedc.get("Patterns");
            if (patterns != null)
                {
                // Any failure, such as an odd element count, a non-String element or an invalid
                // regex, discards all patterns and returns null.
                result = new Object[patterns.size() / 2][2];
                Iterator itor = patterns.iterator();
                //Create Patterns:
                for (int np = 0; itor.hasNext(); ++np)
                    {
                    result[np][0] = java.util.regex.Pattern.compile((String)itor.next(), java.util.regex.Pattern.CASE_INSENSITIVE);
                    result[np][1] = (String) itor.next();
                    }
                }
            }
        catch (Exception any)
            {
            result = null;
            }
        return result;
        }


    public ArrayList<Throwable> ApplyPubParams(Hashtable anAllOptions)
        {
        // assume that only pub.ref. keys for $anAllOptions$... no verification!
        ArrayList<Throwable> errlist = null;
        // Each value of anAllOptions must be a Vector holding [path, value]; the keys are not
        // used. Failures are collected per entry and never thrown. null means every entry was
        // applied.
        String whatto = null;
        for (Iterator itor = anAllOptions.values().iterator(); itor.hasNext();)
            {
            try
                {
                Vector ref2prev = (Vector) itor.next();
                // whatto is set before applying, so the error message names the path being
                // resolved.
                whatto = (String) ref2prev.elementAt(0); //do this here to determine the resolution point:
                Apply1PubParam(this, whatto, ref2prev.elementAt(1));
                }
            catch (Throwable oops)
                {
                if (errlist == null) errlist = new ArrayList<Throwable>(10);
                errlist.add(new Exception("Problem resolving option reference " + whatto, oops));
                }
            }
        return errlist;
        }


    private static void Apply1PubParam(AT_TTicket aTicket, String aPPPath, Object aValue)
        {
        if (aPPPath.startsWith("/SequenceTicket["))
            {
            // "/SequenceTicket[n]rest" applies rest to sequence ticket n. A bad index throws, and
            // ApplyPubParams collects the error.
            int p = aPPPath.indexOf(']', "/SequenceTicket[".length());
            int sq = Integer.parseInt(aPPPath.substring("/SequenceTicket[".length(), p));
            AT_TTicket seticket = aTicket.SequenceTickets().elementAt(sq);
            Apply1PubParam(seticket, aPPPath.substring(p + 1), aValue);
            }
        else if (aPPPath.startsWith("/TicketChain["))
            {
            int p = aPPPath.indexOf(']', "/TicketChain[".length());
            int sq = Integer.parseInt(aPPPath.substring("/TicketChain[".length(), p));
            AT_TTicket prevTask = aTicket;
            // Takes n+1 steps, so "[0]" moves one ticket back. Each step takes the first value of
            // that ticket's chain, which is an unspecified one when a chain has several entries. A
            // ticket without a chain throws NullPointerException.
            for (; sq >= 0; --sq)
                {
                //just use first one...
                prevTask = prevTask.TicketChain().values().iterator().next();
                }
            Apply1PubParam(prevTask, aPPPath.substring(p + 1), aValue);
            }
        else
            {
            //remove leading '/'
            while (aPPPath.startsWith("/")) aPPPath = aPPPath.substring(1);
            Hashtable cur = aTicket.Parameters(); //start from top-level
            String rest = aPPPath;
            int p = rest.indexOf('/');
            // Each "name/" segment descends into a nested Hashtable of Parameters. Example:
            // "Opts/Sizes[2]" replaces element 2 of the Vector "Sizes" inside the Hashtable
            // "Opts". Without brackets, the last segment is put directly.
            while (p > 0)
                {
                cur = (Hashtable) cur.get(rest.substring(0, p));
                rest = rest.substring(p + 1);
                p = rest.indexOf('/');
                }
            p = rest.indexOf('[');
            if (p < 0) cur.put(rest, aValue);
            else
                {
                Vector cvi = (Vector) cur.get(rest.substring(0, p));
                int ix = Integer.parseInt(rest.substring(p + 1, rest.indexOf(']', p)));
                cvi.setElementAt(aValue, ix);
                }
            }
        }
 
     /**
      * Insert a compressed representation of the $aData$ into
      * the Results Hashtable of the current ticket.
      *
      * @param anName publication name to distinghuish the particular object in a set of results.
      * @param aData the bytes to be compressed
      * @throws IOException if compression fails for some reason.
      * @return the old data reference if some object has been replaced.
      *         NULL value also the case if the PUT IS the first one...
      * @see getResultUnZipped (String)
      */
     public Object putResultZipped (String anName, byte[] aData) throws IOException
     {
     return putZipped(this.iResults, anName, aData);
     }


     public Object putParameterZipped (String anName, byte[] aData) throws IOException
     {
     return putZipped(this.iParameters, anName, aData);
     }


    /**
     * Extract the compressed representation of the object
     * previousy attached to the TR-ticket.
     * If returned object is null => either there has been no such entry or it has not been valid.
     *
     * @param anName publication name to distinghuish the particular object in a set of results.
     *
     * @see putResultZipped (String)
     */
    public byte[] getResultUnZipped (String anName) throws IOException
        {
        return getUnZipped(this.iResults, anName);
        }


    public byte[] getParameterUnZipped (String anName) throws IOException
        {
        return getUnZipped(this.iParameters, anName);
        }
        
    /**
     * Insert a compressed representation of the $aData$ into a hashtable.
     *
     * @param aTmap  The Hashtable receiving the compressed data.
     * @param anName publication name to distinghuish the particular object in a set of results.
     * @param aData The bytes to be zipped. Results will be overwritten if such a previous entry already exisitng
     * @throws IOException if compression fails for some reason.
     * @return the old data reference if some object has been replaced.
     *         NULL value also the case if the PUT IS the first one...
     */
    public static Object putZipped(Hashtable aTmap, String anName, byte[] aData)
            throws IOException
        {
        Object returning = null;

        // A null name or null data stores nothing and returns null. Otherwise the gzip bytes,
        // wrapped in a BG_TDataBlock, replace any earlier entry under that name.
        if (anName != null)
            {
            if (aData  != null)
                {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
                GZIPOutputStream gzo = new GZIPOutputStream(baos);
                gzo.write(aData, 0, aData.length);
                // finish writes the gzip trailer, so the byte array taken below holds a complete
                // stream.
                gzo.finish();
                gzo.flush();
                gzo.close();
                returning = aTmap.put(anName, new BG_TDataBlock(baos.toByteArray()));
                }
            }

        return returning;
        }


   /**
    * Extract the compressed representation of the object
    * previousy attached to the ticket.
    * If returned object is null => either there has been no such entry or it has not been valid.
    *
    * @param aTmap   The Hashtable containing the previous data.
    * @param anName publication name to distinghuish the particular object in a set of results.
    *
    * @see putResultZipped (String)
    */
    public static byte[] getUnZipped(Hashtable aTmap, String anName)
            throws IOException
        {
        byte[] result = null;
        Object a = aTmap.get(anName);
        // Absent entries, and entries not stored as a BG_TDataBlock, give null. Data that isn't
        // gzip raises IOException.
        if (a != null && a instanceof BG_TDataBlock)
            {
             byte[] bytes = ((BG_TDataBlock) a).GetData();
            int BUF_SIZE = 1024;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(8192);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            GZIPInputStream gunzip = new GZIPInputStream(inputStream);
            try
                {
                byte[] block = new byte[BUF_SIZE];
                while (true)
                    {
                    int len = gunzip.read(block, 0, block.length);
                    // read returns -1 at end of stream. Because the block is never empty, 0 cannot
                    // occur here.
                    if (len <= 0)
                        {
                        break;
                        }
                    else
                        {
                        outputStream.write(block, 0, len);
                        }
                    }
                result = outputStream.toByteArray();
                }
            finally
                {
                gunzip.close();
                }
            }
        return result;
        }
    }
