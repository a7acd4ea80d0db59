/*
 * Task program registered as "editormonitor". main reads the --offline and MT flags, installs the
 * cancel handler and passes control to TW_TTask.Init. Execute builds an output context that lists
 * each task input file as an output file.
 */
package com.ralletor.bg.pack.backstage.editormonitortask.task;

import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

/**
 * EdMon Task
 *
 */
public class EdMon_TTask 
    extends TW_TTask
{
  private static final String sTaskName = "editormonitor";

  public static void main(String[] args)
  {
    args = PropertyCatcher.CatchProperties(args);

    boolean lRunInternal = false;
    boolean lMultiThreaded = false;
    int lServerPort = 4000;
    int pi = 0;

    while(pi<args.length)
    {
      String lArg = args[pi++];
      // --offline only changes the port to -1 and MT selects multi-threading; every argument,
      // these two included, is still passed to Init.
      if (lArg.compareTo("--offline") == 0)
      {
        lRunInternal = true;
        continue;
      }
      if (lArg.compareTo("MT") == 0) 
      {
        lMultiThreaded = true;
      }
    }

    if (lRunInternal)
      lServerPort = -1;


    // The handler is set before Init so that it is in place when Init runs.
    TW_TTask.SetCancelHandler(new EdMon_TTaskCancelHandler());
    TW_TTask.Init(args, EdMon_TTask.class.getName(), sTaskName, lMultiThreaded, lServerPort);
  }

  public int Execute(AT_TTicket iSeqTicket) throws Exception
  {
    try
    {
      // the output should be one file
      TW_TTaskOutput lOutputContext = new TW_TTaskOutput("file");

      // Default: just add every task input to the output list
      for(int lIndex = 0; lIndex < NumberTaskInputs(); lIndex++)
      {
          lOutputContext.AddOutputFile(GetTaskInputContext(lIndex).InputFile());
      }


      return 127;
    }
    catch(Exception aCSE)
    {
      throw aCSE;
    }
  }
}
