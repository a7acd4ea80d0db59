/*
 * Task that creates a WebCenter project from a ticket. Execute checks the license and copies the
 * job parameters plus the order and suborder IDs into one table. It then resolves smart names in a
 * copy of the ticket parameters, finds the site and calls WebCenterInterface.createProject. Each
 * successful response with a project ID adds an output context that forwards the first input file
 * and carries the ID, and any error response sets the result to 2. The field iRetval is shared by
 * Execute and setOutputContextData and is what Execute returns.
 */
package com.ralletor.bg.core.server.wccreate.task;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.taskwrapper.TW_ENoLic;
import com.ralletor.bg.core.server.taskwrapper.TW_ETicketNotDefined;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.wccreate.WCC_TOptionNames;
import com.ralletor.bg.core.server.wccreate.wcrinterface.WebCenterInterface;
import com.ralletor.bg.core.server.wccreate.wcrinterface.WebCenterResponse;
import com.ralletor.bg.print.publish.utils.ConfigInstance;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * The most important method to overwrite
 *  is {@link #Execute(com.ralletor.bg.core.server.ticket.AT_TTicket)}
 */
public class WCC_TTask extends TW_TTask {

  /** wether to include some debug info on start. */
  private static boolean KEYS_DEBUG = false;
  /**
   * Ticket parameters from the most recent Execute call, before smart names are resolved.
   */
  private Hashtable iTicketParameters;
  /** return value as set in execute(). */
  private int iRetval = 0;

  public WCC_TTask(AT_TTicket aTicket) {
    super(aTicket);
  }

  public WCC_TTask() {
  }

  /**
   * Startup of the task.
   * @param args Program arguments, passed on to the taskwrapper
   */
  public static void main(String[] args) {
    // Proxy configuration is loaded before TW_TTask.Init hands control to the task wrapper with
    // this class name.
    BGM_TServer.IniConfigParameters("Resources/Internet/Proxy", BGServerHost());
    TW_TTask.Init(args, WCC_TTask.class.getName(), "WCCProjectTask", false,
                  4000);
  }

  /**
   * Stores the project ID under "ProjectID" and replaces iRetval with the result of
   * calculateOutputContextData, unless iRetval already holds the error value 2.
   */
  private void setOutputContextData(TW_TTask.TW_TTaskOutput aOutput, String aProjectID) throws
      TW_ETicketNotDefined {
    //keep the ProjectID
    Hashtable llhtbl = new Hashtable(1);
    llhtbl.put("ProjectID", aProjectID);
    
    Hashtable llDataToAdd = new Hashtable(1);
    int llRetval = calculateOutputContextData(llhtbl, llDataToAdd);
    // Keeps an earlier error from being masked: with responses [error, success], iRetval becomes 2
    // on the first, and the second's calculated value is discarded.
    if (iRetval != 2) {
      iRetval = llRetval;
    }
    
    aOutput.setData(llDataToAdd);
    
  }

  /**
   * Creates a WebCenter project from the ticket and job parameters.
   * <br>For every created project an output context holding the
   * project ID is added.
   * @param aTicket holds the TGIO
   * @return the RunResult,a ae execution code.
   */
  @Override
  public int Execute(AT_TTicket aTicket) throws TW_ENoLic {
    AddMessage("INFO", "WebCenter Create Project task started");
    // Without the license nothing is read or created; the exception ends Execute at once.
    boolean llHasLic = CheckLicense("ae_createwcrproject");
    if (!llHasLic) {
      throw new TW_ENoLic();
    }
    StringBuffer llsbProcess = new StringBuffer(80);
    llsbProcess.setLength(0);

    iTicketParameters = aTicket.Parameters();

    //Add  Job Parameters

    Hashtable lJobTicketData = new Hashtable();
    if (KEYS_DEBUG)
      keysDebug(iTicketParameters);

    // Job parameters are fetched only for tickets with a job ID.
    if (aTicket.JID() != null) {
      J_TJobParamWrapper[] lJobParam = null;

      try {
        
        lJobParam = TW_TTask.GetJProxy().GetJobParameters(aTicket.JID());

        System.out.println("Order ID " + aTicket.OrderId());
        System.out.println("Suborder ID " + aTicket.SubOrderId());


        // These IDs are added only after GetJobParameters returns, so if that call throws, neither
        // ID nor any parameter is added and the task carries on with an empty table.
        String lsOrderID = aTicket.OrderId();
        String lsSuborderID = aTicket.SubOrderId();
        if (null != lsOrderID) {
          lJobTicketData.put("OrderId", lsOrderID);
        }
        if (null != lsSuborderID) {
          lJobTicketData.put("SubOrderId", lsSuborderID);
        }
        
        if (lJobParam != null && lJobParam.length > 0) {
          for (int i = 0; i < lJobParam.length; i++) {
            System.out.println("Adding job parameter Name: " +
                               lJobParam[i].getName() + "\nValue: " +
                               lJobParam[i].getValue());
            // A job parameter named OrderId or SubOrderId overwrites the ticket's ID; a null name
            // or value makes Hashtable.put throw, and the catch stops adding further parameters.
            lJobTicketData.put(lJobParam[i].getName(), lJobParam[i].getValue());
          }
        }
      } catch (Exception ex) {
        Log(ex);
        AddMessage("INFO", ex.getMessage());
      }
    }
    Log(llsbProcess.append("JOBID: " + aTicket.JID()).append("\n").
        toString());
    llsbProcess.setLength(0);

    String s = null;

    // Resolution works on a copy, so iTicketParameters keeps the unresolved values.
    Hashtable lTDData2Process2 = resolveSmartNames(iTicketParameters);

    // An explicit WCCSites value wins; otherwise the site comes from the configuration entry named
    // by WebCenterName, and if that lookup fails s stays null and is still passed on.
    if (lTDData2Process2.containsKey(WCC_TOptionNames.sWebCenterSite)) {
      s = (String) lTDData2Process2.get(WCC_TOptionNames.sWebCenterSite);
    } else {

    try {
        String lsWebCenterName = (String) lTDData2Process2.get(WCC_TOptionNames.sWebCenterName);
        ConfigInstance lInstance = ConfigInstance.readFromCFS(this.
            GetCFSProxy(), lsWebCenterName);
        if (lInstance != null) {
          s = lInstance.getWebSite();
        } else {
          AddMessage("ERROR",
                     "WebCenter " + lsWebCenterName + " not found in Configure");
        }

      } catch (Exception ex) {
        Log(ex);
        AddMessage("ERROR", ex.getMessage());
      }


    }

    
    WebCenterInterface myWC = new WebCenterInterface(lTDData2Process2,s);

    String lsProjectResponse = null;
    try {
      WebCenterResponse[] lmyReponse = myWC.createProject(lJobTicketData);
      for (int i =0;i<lmyReponse.length;i++) { 
        WebCenterResponse lmyResponse1 =  lmyReponse[i];

         if (lmyResponse1.haserror()) {

           // Expects the error response to hold at least two error entries.
           Log(llsbProcess.append("Error: ").append( lmyResponse1.getErrors()[0] + " " + lmyResponse1.getErrors()[1] ).
               append("\n").
               toString());
           llsbProcess.setLength(0);

           AddMessage("ERROR",
                       "WebCenter server returned an error. Check log for details");
           iRetval = 2;
           
         }

        else {

          // A response with no error but a null project ID adds no output and leaves iRetval as it
          // is.
          lsProjectResponse = lmyReponse[i].getProjectID();

          if (lsProjectResponse != null) {
            AddMessage("INFO", "Project created with ID " + lsProjectResponse);
            TW_TTask.TW_TTaskInput llInput = GetTaskInputContext(0);
  
            //////////    OUTPUT
            TW_TTask.TW_TTaskOutput lOutput = new TW_TTask.TW_TTaskOutput(
                "OK");
            // Forwards the first input context's file as this output's file.
            lOutput.AddOutputFile(llInput.InputFile());
            AddTaskOutputContext(lOutput);
            setOutputContextData(lOutput,
                                 lsProjectResponse);
            
          }
        }
      }
    }
    catch (Exception ex) {
      try {
        Log(ex);
        AddMessage("INFO", ex.getMessage());
      } catch (Exception ex2) {
        ex2.printStackTrace();
      }

      // An exception before any project ID was received counts as failure (2); one after an ID was
      // received gives 1.
      if (lsProjectResponse == null)
        iRetval = 2;
      else
        iRetval = 1;

    }

    try {
      AddMessage("INFO", "WebCenter Create Project task finished");
    } catch (Exception ex3) {
      ex3.printStackTrace();
    }

    return iRetval;
  }

  /**
   * Returns the resolved text, or null when the input is null, resolution was only partial or it
   * threw; the caller then keeps the original value.
   */
  private String resolve(String aSmartName) {
      String lsRes = null;
  
      if (aSmartName == null) {
        return null;
      }
  
      try {
        lsRes = ResolveSmartNames(aSmartName);
  
        if (!WasFullyResolved(lsRes, aSmartName)) {
  
          Log("Failed to resolve " + aSmartName + " completely:" + lsRes);
  
          lsRes = null;
        }
      } catch (Exception ex) {
        try {
          Log("Smartname " + aSmartName + " could not be resolved");
        } catch (Exception ex2) {
          ex2.printStackTrace();
        }
        Log(ex);
        lsRes = null;
      }
  
      return lsRes;
    }

  /**
   * Copies every entry first and overwrites it only when resolve returns non-null, so non-string
   * values and unresolvable names pass through unchanged.
   */
  private Hashtable<String, Object> resolveSmartNames(Hashtable<String, Object> aHtbl) {
    Hashtable htbl = new Hashtable();

    for (Map.Entry<String, Object> entry : aHtbl.entrySet()) { 
      htbl.put(entry.getKey(), entry.getValue());

      if (entry.getValue() instanceof String) {

        String s = resolve((String) entry.getValue());
        if (s != null) {
          htbl.put(entry.getKey(), s);
        }
      }
    }
    return htbl;
  }

  private void keysDebug(Hashtable aHtbl) {
    StringBuffer llsbProcess = new StringBuffer(80);

    Log(llsbProcess.append("KEYS START").append("\n").toString());

    aHtbl.elements();
    Enumeration llKEn = aHtbl.keys();
    String lsKey = "";
    String lsVal = "";

    while (llKEn.hasMoreElements()) {
      lsKey = (llKEn.nextElement()).toString();
      lsVal = (aHtbl.get(lsKey)).toString();

      Log(llsbProcess.append(lsKey + " = " + lsVal).append("\n").toString());
      // Clearing after each entry keeps later log lines from repeating earlier pairs.
      llsbProcess.setLength(0);
    }

    Log(llsbProcess.append("KEYS END").append("\n").toString());
  }

}
