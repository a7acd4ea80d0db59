/*
 * Runs one ticket as a pipeline. Its "SequenceTickets" (or "Sequence_Tickets") parameter lists
 * parts, and for each part ExecuteSequence loads a named ticket through the shared AT proxy and
 * overrides its name, parameters, output folder and output name. It then launches the ticket as a
 * task that depends on this one, waits for it and gathers its outputs. Each part's input mode
 * decides how many of the current inputs it takes, and once every input is used the gathered
 * outputs become the inputs of the next part. Execute resets the per-run fields, installs the
 * proxies first and maps the outcome to 0, 1 for warnings, or 2 for errors.
 */
package com.ralletor.bg.pack.deskpack.task;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ticket.AT_TTicketContextFactory;
import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * DeskPack task.
 * Passes input files on to a sequence of tickets.
 *
 */
public class DP_TTask extends TW_TTask
{
  private static final String sDPTaskServerName = "DeskPackTask";

  /**
   * Ticket being executed now; SetTicketParameters copies its user name, log ID and job info into
   * each subticket.
   */
  private AT_TTicket iSequenceTicket;
  /**
   * Shared by all instances and created on first use by InstallProxies; main cancels and clears it
   * after Init returns.
   */
  private static AT_TProxy sATProxy;

  private AT_TTicketContextFactory iTCFactory = null;

  // set to true when a warning was encountered
  private boolean iHasWarnings = false;
  /**
   * Set when the last part launched a workflow that was not waited for; this suppresses the
   * Finished message.
   */
  private boolean iLaunchedWorkflowTask = false;

  static final int sInputMode_All     = 0;
  static final int sInputMode_Single  = 1;
  static final int sInputMode_First   = 2;
  static final int sInputMode_Iterate = 3;


  public static void main(String[] args)
  {
    args = PropertyCatcher.CatchProperties(args);
    boolean lRunInternal = false;
    boolean lMultiThreaded = false;
    int lServerPort = 40000;
    int pi = 0;

    while(pi<args.length)
    {
      String lArg = args[pi++];
      // Only --offline and MT are recognised, and all arguments, these included, are still passed
      // to Init.
      if (lArg.compareTo("--offline") == 0) lRunInternal = true;
      else if (lArg.compareTo("MT") == 0) lMultiThreaded = true;
      else continue;
    }
    if(lRunInternal) lServerPort = -1;

    TW_TTask.Init(args, DP_TTask.class.getName(), sDPTaskServerName, lMultiThreaded, lServerPort);

    // Close the connection to the AT server the proxy was installed on.
    if(sATProxy != null)
    {
      sATProxy.CancelConnection();
      sATProxy = null;
    }

  }

  /**
   * Result of the current Execute: 0 for OK, 1 for warnings, 2 for an error.
   */
  int iRetval = 0;

  public int Execute(AT_TTicket aTicket) throws Exception
  {

    try
    {
      // Reset at the start so that values from an earlier Execute on this instance do not carry
      // over.
      iHasWarnings = false;
      iLaunchedWorkflowTask = false;
      iRetval = 0;

      iSequenceTicket = aTicket;
      AddMessage("INFO", "Starting DeskPack " + aTicket.Name() + " Task.");

      Hashtable lParameters = aTicket.Parameters();
      // The second spelling of the key is only tried when the first one is absent.
      Vector lSequenceTickets = (Vector)lParameters.get("SequenceTickets");
      if(lSequenceTickets == null){
        lSequenceTickets = (Vector)lParameters.get("Sequence_Tickets");
      }
      Vector lDataInputs = aTicket.Inputs();

      if(lSequenceTickets == null) throw new Exception(MakeExceptionString("Undefined sequence of tickets"));
      if(lSequenceTickets.size() <= 0) throw new Exception(MakeExceptionString("Empty ticket sequence"));
      if(lDataInputs.size() <= 0) throw new Exception(MakeExceptionString("No input files"));

      // Must run before ExecuteSequence, because LoadTicket reads sATProxy.
      InstallProxies();
      Vector lOutputs = ExecuteSequence(lSequenceTickets, lDataInputs);
      TW_TTask.TW_TTaskOutput lOutputContext = new TW_TTask.TW_TTaskOutput();

      if( lOutputs != null )
      {
        for(int i = 0; i < lOutputs.size(); i++)
        {
          lOutputContext.AddOutputFile((BG_TURL)lOutputs.elementAt(i));
        }
      }
      AddTaskOutputContext( lOutputContext );

      if(!iLaunchedWorkflowTask)
      {
        AddMessage("INFO", "Finished DeskPack " + aTicket.Name() + " Task.");
      }

      // Warnings from a subticket or from a missing output folder turn a 0 result into 1.
      if(iHasWarnings && (iRetval != 2) ) iRetval = 1;

    }
    catch(TW_ETaskCanceled e)
    {
    }
    catch(Exception aException)
    {
      // Failures are logged as ERROR when they carry a message, marked 2 and rethrown to the
      // caller.
      String errormsg = aException.getMessage();
      if(errormsg != null) AddMessage("ERROR", errormsg);
      iRetval = 2;
      throw aException;
    }

    // After a cancel, no output context has been added and the 0 set at the start is returned.
    return iRetval;
  }

  // Exception thrown after receiving cancel signal
  private void WhenCanceled() throws Exception
  {
    // Logs a dated WARNING, then throws TW_ETaskCanceled, which unwinds ExecuteSequence and is
    // swallowed in Execute.
    Object[] lArgs = new Object[1];
    lArgs[0] = new Date();
    AddMessage("WARNING", MessageFormat.format("I was canceled  on {0}", lArgs));
    throw(new TW_ETaskCanceled());
  }

  private boolean StatusIsOK(int aResult)
  {
    // Status 0 and 1 count as success, and 1 is also reported as a warning by StatusIsWarning; any
    // other value makes ExecuteSequence fail the sequence.
    if(aResult == 0) return true;
    if(aResult == 1) return true;
    return false;
  }

  private boolean StatusIsWarning(int aResult)
  {
    if(aResult == 1) return true;
    return false;
  }

  private String MakeExceptionString(String aMsg)
  {
    return "DeskPack Task: " + aMsg;
  }

  private int GetInputMode(Hashtable aSequencePart)
  {
    int lInputMode = sInputMode_All;

    // A missing "InputMode" entry means sInputMode_All; an entry of any type other than BG_TUInt32
    // throws ClassCastException.
    BG_TUInt32 lInputModeAsInt = (BG_TUInt32)aSequencePart.get("InputMode");
    if( lInputModeAsInt != null )
    {
      lInputMode = lInputModeAsInt.intValue();
    }

    return lInputMode;
  }

  private String GetStageName(Hashtable aSequencePart)
  {
    return (String)aSequencePart.get("StageName");
  }

  private boolean GetDeleteInputs(Hashtable aSequencePart)
  {
    boolean lDeleteInputs = false;
    BG_TUInt32 lDeleteInputsInfo = (BG_TUInt32)aSequencePart.get("DeleteInputs");
    if( lDeleteInputsInfo != null )
    {
      // Any value above zero counts as true.
      lDeleteInputs = lDeleteInputsInfo.intValue() > 0;
    }

    return lDeleteInputs;
  }

  private AT_TTicket CreateTicket(Hashtable aSequencePart, Vector aInputs, int anInputNr, int anNrOfInputs) throws Exception
  {
    AT_TTicket lTicket = null;

    // Rejects null or empty lists and lists holding a null; an All part that finds no inputs left
    // ends up here.
    if( !ValidInputs(aInputs) ) throw new Exception(MakeExceptionString("Invalid inputs"));

    aSequencePart.get("TaskName");
    String lTicketName = (String)aSequencePart.get("TicketName");
    if(lTicketName == null) throw new Exception(MakeExceptionString("Ticket name undefined"));

    // The ticket is loaded by name, and its fields are then overridden in this order: ticket name,
    // parameters, output folder, output name, inputs.
    lTicket = LoadTicket(lTicketName);
    OverruleTicketNameOfTicket(lTicket, lTicketName);
    Hashtable lTicketParameters = (Hashtable)aSequencePart.get("Parameters");
    if(lTicketParameters != null) OverruleParametersOfTicket(lTicket, lTicketParameters, false);

    BG_TURL lOutputDir = (BG_TURL)aSequencePart.get("OutputDir");
    if(lOutputDir != null)
    {
      OverruleOutputDirOfTicket(lTicket, lOutputDir);
    }
    else
    {
      // Warn when a single-part sequence uses a ticket without an output folder
      if(anNrOfInputs == 1 && lTicket.OutputDir() == null)
      {
        AddMessage("WARNING", "No Output Folder Specified in Ticket " + GetNameOfTicket(lTicketName));
        iHasWarnings = true;
      }
    }

    String lOutputName = (String)aSequencePart.get("OutputName");
    // A blank or whitespace-only name leaves the loaded ticket's output name unchanged.
    if(lOutputName != null && lOutputName.trim().length() > 0)
    {
      OverruleOutputNameOfTicket(lTicket, lOutputName);
    }

    lTicket.SetInputs(aInputs);

    // push replacement stuff
    this.SetTicketParameters(lTicket, false);

    return lTicket;
  }

  private void SetTicketParameters(AT_TTicket aTicket, boolean forChild)
  {
    // Identity and job info come from the sequence ticket; recursion passes forChild so that only
    // the top ticket gets a new creation time.
    aTicket.SetUserName(iSequenceTicket.UserName());
    aTicket.SetLogID(iSequenceTicket.LogID());
    aTicket.TakeOverJobInfo(iSequenceTicket);
    
    if(!forChild)
    {
      aTicket.SetCreationTime(new Date());
    }

    // A chained ticket passes the same settings to each child; priority 127 is set only on a
    // top-level ticket that has no chain.
    Hashtable lChain = aTicket.TicketChain();
    if(lChain != null)
    {
      Enumeration elements = lChain.elements();
      while(elements.hasMoreElements())
      {
        AT_TTicket lChild = (AT_TTicket)elements.nextElement();
        SetTicketParameters(lChild, true);
      }
    }
    else
    {
      if(!forChild)
      {
        aTicket.SetPriority(127);
      }
    }    
  }

  private boolean ValidInputs(Vector aInputs)
  {
    if(aInputs == null) return false;
    if(aInputs.size() <= 0) return false;

    for(int i = 0; i < aInputs.size(); i++)
    {
      if(aInputs.elementAt(i) == null) return false;
    }

    return true;
  }

  private String LaunchTicket(AT_TTicket aTicket) throws Exception
  {
    if( aTicket.TicketChain() != null )
    {
      AddMessage("INFO", "Launching Workflow Ticket...");
    }

    // The new task gets a list holding this task's ID as its depending task IDs, and the returned
    // string is the new task's ID, which WaitForTask uses.
    BG_TList lDependingTaskIds = new BG_TList();
    lDependingTaskIds.insertElement(TaskID());
    return CreateTask(aTicket, lDependingTaskIds, false);

  }

  private AT_TTicket LoadTicket(String aName) throws Exception
  {
    AT_TTicket lTicket = null;

    lTicket = sATProxy.Load(aName);

    return lTicket;
  }

  private AT_ITicketContext GetTicketContext(String aTaskName)
  {
    // The factory is created lazily with a double check; NewInstance then gives a context for the
    // task name, and null is returned when no factory could be obtained.
    if(iTCFactory == null)
    {
      synchronized(this)
      {
        if(iTCFactory == null)
        {
          iTCFactory = AT_TTicketContextFactory.GetInstance();
        }
      }
    }

    // Create an instance in case we know how to handle this Ticket
    if(iTCFactory != null)
    {
      return iTCFactory.NewInstance(aTaskName);
    }
    // No factory available
    return null;
  }

  private void OverruleOutputDirOfTicket(AT_TTicket aTicket, BG_TURL aOutputDir)
  {
    if(aOutputDir == null) return;

    Hashtable lTaskInfo = aTicket.TaskInfo();
    lTaskInfo.remove("OutputDir_TE");
    aTicket.SetOutputDir(aOutputDir);
  }

  private void OverruleTicketNameOfTicket(AT_TTicket aTicket, String aTicketName) throws Exception
  {
    if(aTicketName == null) return;

    Hashtable lTicketParameters = aTicket.Parameters();
    lTicketParameters.put("TicketName", aTicketName);
  }

  private void OverruleOutputNameOfTicket(AT_TTicket aTicket, String aOutputName) throws Exception
  {
    if(aOutputName == null) return;

    aTicket.TaskInfo().remove("OutputName_TE");
    aTicket.SetOutputName(aOutputName);
  }

  private int OverruleParametersOfTicket(AT_TTicket aTicket, Hashtable aParameters, boolean forChild)
  {
    int lChanges = 0;
    // When a ticket context exists for the task name, every key goes through SetParam, and the
    // number of entries it returns is counted as changes.
    AT_ITicketContext tc = this.GetTicketContext(aTicket.TaskName());
    if(tc != null) tc.SetTicket(aTicket);

    Enumeration lEnum = aParameters.keys();
    while(lEnum.hasMoreElements())
    {
      String lKey = (String)lEnum.nextElement();
      Object lObj = aParameters.get(lKey);

      // Check ticket context for existing setup
      //
      if(tc != null)
      {
        Hashtable lOverRules = tc.SetParam(lKey, lObj);
        if( lOverRules != null ) lChanges += lOverRules.size();
      }
      else if(lKey.equals("PSOptions")){
        Hashtable lOpts = (Hashtable)aParameters.get(lKey);

        Hashtable lParams = aTicket.Parameters();
        Hashtable lTicketOpts = null;

        if (lOpts != null) {
          for (Enumeration lEnum2 = lOpts.keys(); lEnum2.hasMoreElements(); ) {
            lKey = (String) lEnum2.nextElement();
            lObj = lOpts.get(lKey);
            if(lObj != null)
            {
              String s = lObj.toString();
              if (s.equals("<none>") || s.equals("<None>"))
              {
                lOpts.put(lKey, BG_TAnyNull.sInstance);
              }
            }
          }
        }

        if(lParams != null) {
          lTicketOpts = (Hashtable) lParams.get("PSOptions");
          if(lTicketOpts == null) {
            lTicketOpts = new Hashtable();
            lParams.put("PSOptions",lTicketOpts);
          }
        }

        if (lOpts != null && lTicketOpts != null)
        {
          for (Enumeration lEnum2 = lOpts.keys(); lEnum2.hasMoreElements(); ) {
            lKey = (String) lEnum2.nextElement();
            lObj = lOpts.get(lKey);
            lTicketOpts.put(lKey,lObj);
          }
        }
      }
      else
      {
        // Other keys are replaced through UTL_TTicketContext.ReplaceParam; a key it does not
        // replace is added directly only when it is InkSelection.
        if( UTL_TTicketContext.ReplaceParam( aTicket.Parameters(), lKey, forChild, lObj) )
        {
          lChanges++;
        }
        else {
          if(lKey.equals("InkSelection")) {
            aTicket.Parameters().put(lKey, lObj);
            lChanges++;
          }
        }
      }
      
      // OverruledParameters is always stored on the ticket, either replaced or added, and counts
      // as one change.
      if(lKey.equals("OverruledParameters"))
      {
        Hashtable lTicketParameters = aTicket.Parameters();
        if( UTL_TTicketContext.ReplaceParam( lTicketParameters, lKey, forChild, lObj) )
        {
          lChanges++;
        }
        else {
          // to save the history...
          lTicketParameters.put(lKey, lObj);
          lChanges++;
        }
      }

      aTicket.TicketChain();
    }

    return lChanges;
  }

  private void RegisterTemporaryFiles(Vector anInputs) throws Exception
  {
     if( anInputs == null ) return;

     for(int i = 0; i < anInputs.size(); i++)
     {
       // Each input is registered through RegisterTempFile with the flag true; a null list does
       // nothing.
       RegisterTempFile((BG_TURL)anInputs.elementAt(i),true);
     }

     return;
  }

  // Return: Vector of resulting output files
  // throws Exception on problem
  private Vector ExecuteSequence(Vector aSequence, Vector someNamesAndURLs) throws Exception
  {
       int lSequenceSize = aSequence.size();
       // Index of the first input no part has taken yet; the next part reads someNamesAndURLs from
       // here on.
       int lNrInputsUsedUp  = 0;
       Vector lOutputs = new Vector();
       for (int ti=0; ti<lSequenceSize; ti++)
       {
         // catch cancel signal
         if (this.Canceled()) this.WhenCanceled();
         
         boolean lLastSequencePart = (ti == lSequenceSize - 1);
         
         Hashtable lSequencePart = (Hashtable)aSequence.elementAt(ti);
         if(lSequencePart == null) throw new Exception(MakeExceptionString("Undefined sequence ticket"));
         // An empty part is skipped without a progress update or an input swap.
         if(lSequencePart.size() == 0) continue;

         Vector lTicketInputs = null;
         int lInputMode = GetInputMode(lSequencePart);
         int lNrOfTasks = 1;
         switch(lInputMode)
         {
           // All takes every input not yet used and marks them all as used; if none are left,
           // lTicketInputs stays null and CreateTicket rejects it.
           case sInputMode_All:
             if(lNrInputsUsedUp == 0)
             {
               lTicketInputs = new Vector(someNamesAndURLs);
             }
             else
             {
               int lCount = someNamesAndURLs.size() - lNrInputsUsedUp;
               if(lCount > 0)
               {
                 lTicketInputs = new Vector(lCount);
                 lTicketInputs.setSize(lCount);

                 for(int i = 0; i < lTicketInputs.size(); i++)
                 {
                   lTicketInputs.setElementAt(someNamesAndURLs.elementAt(i + lNrInputsUsedUp), i);
                 }
               }
             }

             lNrInputsUsedUp = someNamesAndURLs.size();
           break;

           // Single takes only the next unused input; elementAt throws when none is left.
           case sInputMode_Single:
             lTicketInputs = new Vector(1);
             lTicketInputs.setSize(1);
             lTicketInputs.setElementAt(someNamesAndURLs.elementAt(lNrInputsUsedUp), 0);
             lNrInputsUsedUp++;
           break;

           // First takes the next unused input and marks the rest as used, so the rest are
           // dropped.
           case sInputMode_First:
             lTicketInputs = new Vector(1);
             lTicketInputs.setSize(1);
             lTicketInputs.setElementAt(someNamesAndURLs.elementAt(lNrInputsUsedUp), 0);
             lNrInputsUsedUp = someNamesAndURLs.size();
           break;

           // Iterate runs one task per input, each with one input, no matter what earlier parts
           // used; element 0 is set here and the loop below supplies the rest.
           case sInputMode_Iterate:
             lNrOfTasks = someNamesAndURLs.size();
             lTicketInputs = new Vector(1);
             lTicketInputs.setSize(1);
             lTicketInputs.setElementAt(someNamesAndURLs.elementAt(0), 0);
             lNrInputsUsedUp = someNamesAndURLs.size();
           break;

           default:
           throw new Exception(MakeExceptionString("Unknown input mode"));
         }

         // Example with inputs A, B, C: a Single part takes A and leaves two unused, so the next
         // part still sees the original list; an All part then takes B and C, and only after it do
         // the outputs of both parts become the next inputs.
         for(int lTicketNr = 0; lTicketNr < lNrOfTasks; lTicketNr++)
         {
           if(lTicketNr > 0)
           {
             lTicketInputs = new Vector(1);
             lTicketInputs.setSize(1);
             lTicketInputs.setElementAt(someNamesAndURLs.elementAt(lTicketNr), 0);
           }

           String lStageName = GetStageName(lSequencePart);
           if(lStageName != null) SetStage(lStageName);

           boolean lDeleteInputs = GetDeleteInputs(lSequencePart);
           if(lDeleteInputs)
           {
             RegisterTemporaryFiles(lTicketInputs);
           }

           // The sequence size is passed as the last argument, so the missing-output-folder
           // warning in CreateTicket fires only for one-part sequences.
           AT_TTicket lTicket = CreateTicket(lSequencePart, lTicketInputs, lTicketNr, lSequenceSize);
           if( lTicket != null )
           {
             String lTaskId = LaunchTicket(lTicket);
             Hashtable lWorkflow = lTicket.TicketChain();

             // if we have a workflows as our last item in the sequence then just quickly exit and
             // report that we have launched the workflow so that the workflow will return our
             // output.
             if(lLastSequencePart && lNrOfTasks == 1 && lWorkflow != null)
             {
               // Progress is set to the middle of this part, e.g. the third of three parts gives
               // (2.5*100)/3 = 83; an empty list is returned because the workflow delivers the
               // output.
               iLaunchedWorkflowTask = true;
               SetProgress(((int)(((double)ti + 0.5)*100.0))/lSequenceSize);
               return (new Vector());
             }

             // WaitForTask is called with -1 before the status is read; any status other than 0 or
             // 1 aborts the sequence with an exception, and 1 only records a warning.
             WaitForTask(lTaskId, -1);
             AT_TTicket lResultTicket = GetTaskticket(lTaskId);
             int lResult = lResultTicket.ExecutionStatus();

             if( !StatusIsOK(lResult) ) throw new Exception(MakeExceptionString("Error while executing subtask"));
             if( StatusIsWarning(lResult) ) iHasWarnings = true;

             Vector lTicketOutputs = GetTaskOutputs(lResultTicket, lTaskId);

             // A task with no outputs passes its own inputs on, except in the last part, where
             // nothing is added.
             if(lTicketOutputs.size() <= 0)
             {
               if(!lLastSequencePart) lOutputs.addAll(lTicketInputs);
             }
             else
             {
               lOutputs.addAll(lTicketOutputs);
             }
           }

         } // for(int lTicketNr = 0; lTicketNr < lNrOfTasks; lTicketNr++)

         // all inputs are used up: the outputs become the inputs of the next part
         if(lNrInputsUsedUp >= someNamesAndURLs.size() && !lLastSequencePart)
         {
           someNamesAndURLs = lOutputs;
           lOutputs = new Vector();
           lNrInputsUsedUp = 0;
         }
         // Integer percent after each part, e.g. three parts give 33, 66, 100.
         SetProgress(((ti+1)*100)/lSequenceSize);
       }

       return lOutputs;
  }

  private Vector GetTaskOutputs(AT_TTicket aTicket, String aTaskId)
  {
    Vector lOutputs = null;
    // For a chained ticket the outputs are gathered from the task tree by task ID; a plain ticket
    // reports its own Outputs.
    Hashtable lTicketChain = aTicket.TicketChain();
    if(null != lTicketChain)
    {
      lOutputs = CollectChainOutputs(aTaskId);
    }
    else lOutputs = aTicket.Outputs();

    return lOutputs;
  }

  // Collects the outputs of a task and, recursively, of its subtasks
  private Vector CollectChainOutputs(String aTaskId)
  {
    Vector lResult = null;
    try
    {
      Hashtable lTaskInfo = GetTaskInfo(aTaskId);

      // A task without a Subtasks list is a leaf and contributes its ticket's outputs; otherwise
      // the subtask outputs are appended in list order.
      BG_TList lSubTasks = (BG_TList)lTaskInfo.get("Subtasks");
      if(lSubTasks == null)
      {
        AT_TTicket lTicket = GetTaskticket(aTaskId);
        lResult = lTicket.Outputs();
      }
      else
      {
        lResult = new Vector();
        Enumeration eList = lSubTasks.elements();
        while(eList.hasMoreElements())
        {
          String lSubTaskId = (String)eList.nextElement();
          Vector lSubOutputs = CollectChainOutputs(lSubTaskId);
          lResult.addAll(lSubOutputs);
        }
      }
    }
    catch(Exception anException)
    {
      // A failure gives an empty list for this task only, because each recursive call catches its
      // own exceptions and the parent keeps the other subtasks' outputs.
      lResult = new Vector();
    }

    return lResult;
  }

  private String GetNameOfTicket(String aURL) throws Exception
  {
    String lName = "";

    // Returns the text after the second '/', e.g. "a/b/c/d" gives "c/d"; with fewer than two
    // slashes the result is an empty string.
    int lSlashIndex = aURL.indexOf('/');
    if( lSlashIndex >= 0) lSlashIndex = aURL.indexOf('/', lSlashIndex + 1);
    if( lSlashIndex >= 0 ) lName = aURL.substring(lSlashIndex + 1);

    return lName;
  }

  private static synchronized void InstallProxies() throws Exception
  {
    // Static and synchronized, so concurrent Execute calls share one AT proxy created on first
    // use; the CFS cache setup likewise runs only while JP_TSys is not yet initialized.
    if (sATProxy == null)
      sATProxy =
         new AT_TProxy(BGServerHost());

    // Initialize server side cfs cache
    if( !JP_TSys.IsInitialized() )
    {
      JP_TSys.Initialize(GetCFSProxy());
    }
  }
}
