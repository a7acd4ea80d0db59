/*
 * Runs a console loop on standard input that prints the controller's current tasks, then reads one
 * line and either cancels the task with that id or quits. Done and Join let another thread wait
 * until the loop has ended. SetTaskContents and Cancel do nothing here, since the list is fetched
 * from the controller again on every pass.
 */
package com.ralletor.bg.core.server.taskwrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class TW_TTaskPrompt implements Runnable,TW_ITaskPrompt
{
	public static final int sQuit=0;
	public static final int sCancelTask=1;
	public static final int sUnknown=3;

	private TW_TTaskController iController;
	private BufferedReader iInputSource;
	private int iCmd;
	private boolean iDone;

  public TW_TTaskPrompt(TW_TTaskController aController)
  {
    iController=aController;
    // Lines are read from standard input with the platform's default charset.
    iInputSource=new BufferedReader(new InputStreamReader(System.in));
    iDone=false;
  }

  private void ToStdOut(String aStr)
  {
    System.out.println(aStr);
  }

  public void SetTaskContents(String[] aTasks){};
  public void Cancel() {};

  synchronized public void Done()
  {
    iDone = true;
    notify();
  }

  synchronized public void Join()
  {
    while (!iDone)
      try
      {
        wait();
      }
      catch (Exception e)
      {
      }
  }


  public void run()
  {
  	String lCmdStr=null;
  	String lTmpStr=new String("exit");
    while (true)
    {
		//Print list of running tasks to stdout
      ToStdOut("");
      // Every pass prints a fresh task list before prompting, so each handled line is followed by
      // an up-to-date list.
      ToStdOut("Running Tasks:");
      String[] lTasks=iController.ListTasks();
      for(int i=0;i<lTasks.length;i++)
      	ToStdOut(lTasks[i]);
      ToStdOut("");
      ToStdOut("Type a task-id followed by ENTER to cancel that task.");
      ToStdOut("Type ENTER to refresh the tasklist.");
      ToStdOut("Type exit to exit the controller.");
      ToStdOut(">>>");
      //Get input
      try
      {
    		lCmdStr=iInputSource.readLine();
    		// Only the exact, case-sensitive line "exit", or end of input, quits. Every other line, an empty one
    		// included, is trimmed and passed to CancelTask as a task id.
    		if(lCmdStr==null || lCmdStr.compareTo(lTmpStr)==0){
	    			iCmd=sQuit;
    		} else {
	    			iCmd=sCancelTask;
    		}
	    }
    	catch(IOException e) { e.printStackTrace(); }

      //Handle input
      try
      {
	  		switch (iCmd)
	  		{
	    		case sQuit:
	    			// Done is called before returning so threads waiting in Join are released once
	    			// the loop stops.
	    			Done();
	    			return;
	    		case sCancelTask:
	    			String lCancelId=lCmdStr.trim();
	    			iController.CancelTask(lCancelId,null);
	    			break;
	    		default:
	    			ToStdOut("euh ??");
	    	}
		}
		catch(Exception e) { e.printStackTrace();}
    }
  }
}
