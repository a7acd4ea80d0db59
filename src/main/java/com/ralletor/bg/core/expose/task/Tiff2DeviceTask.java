package com.ralletor.bg.core.expose.task;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskException;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Task that wraps the TIFF input into a temporary GRS
 * and then launches the expose task on it.
 */

public class Tiff2DeviceTask extends TW_TTask {
	//
	private SimpleDateFormat iDateFormat = null ;
	private int iLogLevel = 0 ;
	private StringBuffer iBuffer ;
	private AT_TTicket iSequenceTicket ;
	private AT_TTicket iPrevTicket ;
	private BG_TURL iInputFile ; // save for later check old fres delete
	protected static final int sLittleLoad = -60 ; //load level given to the expose ticket
	protected final static String sTmpGRSDirectory = "tmpgrs" ;
	private static final String sDefaultCipTaskName = "ipltask" ;
	private Vector          iOutputs ;
	private AT_TTicket      iCipTicket;

	public static void main (String[] args) {
		Initialize (Tiff2DeviceTask.class.getName (), args);
		System.out.println ("done");
	}

	protected static void Initialize (String aClassName, String[] Args) {

		System.out.println (aClassName);
		System.out.println ("init started");
		String[] restArgs = PropertyCatcher.CatchProperties (Args);
		String ServerName = System.getProperty ("bgm.servername");
		System.out.println(ServerName);
		System.out.println(restArgs.length);
		// Worker thread count comes from the system property task.maxthreads, defaulting to 1.
		SetMaxWorkerThreads(java.lang.Integer.getInteger ("task.maxthreads", 1).intValue ());
		Init (restArgs, aClassName, ServerName);
		System.out.println ("init ended");
		//
	}
   //
	protected void Log2 (int aLevel, boolean addTime, String aString, AT_TTicket aTicket) throws Exception {
		//
		if (aLevel> 0)
			return ;
		//
		if ( iDateFormat == null )
			iDateFormat = new SimpleDateFormat ("ddMM'-'HH:mm:ss'::'") ;
		//set up for output
		if ( iBuffer == null )
			iBuffer = new StringBuffer (400);
		// One buffer is reused for every log line, so it is cleared before each line is built.
		iBuffer.setLength (0);
		iBuffer.append (TaskID()).append(":") ;
		if (addTime)
			iBuffer.append (iDateFormat.format(new java.util.Date ())) ;
		iBuffer.append (aString) ;
		iBuffer.append ("\n") ;
		Log (iBuffer.toString ());
		//
		if (aTicket != null)
			Log (BG_THumanReadableOutputStream.AsString(aTicket)+"\n" );
		//
	}
      //
  protected void Log2 (int aLevel, boolean addTime, String aString) throws Exception {
		//
		if (aLevel> iLogLevel)
			return ;
		//
		Log2 (aLevel, addTime, aString, null) ;
		//
	}

/**
 * Convert TIFF to GRS
 */
  private int tiff2GRS (BG_TURL aOutputDir) throws TW_ETaskCanceled, Exception {
	// Level 2 lines pass the iLogLevel filter only when iLogLevel is at least 2; with the default
	// 0 they are dropped.
	Log2 (2, true, "entering tiff2grs") ;
	if (Canceled ())
	  throw new TW_ETaskCanceled (GetTaskName ());

	Log2 (2, true, "calling prepWrapTicket") ;
	// prepWrapTicket also sets iCipTicket, which prepExposeTicket reads later, so this must run
	// before ExposeGRS.
	iPrevTicket = prepWrapTicket (aOutputDir);
	Log2 (2, true, "returned prepWrapTicket") ;

	Log2(2, true, "************************************************************************");
	Log2 (2, true, "Ticket before wrap:"+iPrevTicket.toString ());
	Log2 (2, true, "************************************************************************");
	Log2 (2, true, "Setting progress to 10") ;
	SetProgress (10);

    /**
     * Save incoming TIFF URL to be able to check (at the end) whether the incoming TIFF can be deleted.
     */
    Log2 (2, true, "fetching inputfile") ;
    // Must be read before the subtask call replaces iPrevTicket. ExposeGRS may register this file
    // as temporary.
    iInputFile = iPrevTicket.Inputs ().elementAt (0) ;
	Log2 (2, true, "inputfile fetched") ;

	Log2 (2, true, "calling subtask") ;
	// CallSubTask throws for any status other than 0 or 1, so execution only continues after a
	// successful wrap.
	iPrevTicket = CallSubTask (iPrevTicket, GetTaskName ());
	Log2 (2, true, "returned from subtask") ;
	Log2 (2, true, "************************************************************************");
	Log2 (2, true, "Ticket after wrap:"+iPrevTicket.toString ());
	Log2 (2, true, "************************************************************************");
	//
	SetProgress (30);
    iOutputs = iPrevTicket.Outputs () ;
    // The first wrap output and the per-task output directory are registered as temporary files.
    RegisterTempFile ((BG_TURL)iOutputs.elementAt(0), true);
    RegisterTempFile (aOutputDir, true);

	if (Canceled ())
	  throw new TW_ETaskCanceled (GetTaskName ());
	return iPrevTicket.ExecutionStatus();
  }

	//expose
/**
 * We now have a valid ticket in memory that is meant for submission at the
 * DeviceManager.
 * It will point to the temp grs as inputs.
 * @exception TW_ETaskCanceled
 * @exception Exception
 */
private int ExposeGRS () throws Exception, TW_ETaskCanceled {
	iPrevTicket = prepExposeTicket ();
	System.out.println(iPrevTicket.toString());
	if (iPrevTicket == null) {
		AddMessage ("ERROR", "ticket is Nullpointer, not possible to launch exposetask");
	  return 2 ;
	}
	SetProgress (50);
	SetStage (iPrevTicket.TaskName ());
	// sLittleLoad is the load level given to the expose ticket.
	iPrevTicket.SetLoadLevel (sLittleLoad);

	iPrevTicket.SetDeviceName (iSequenceTicket.DeviceName ());

	if (Canceled ())
	  throw new TW_ETaskCanceled (GetTaskName ());

		// register the input file as temporary when the third sequence ticket asks for it
		try{
			// DeleteInputFile is read from the third sequence ticket of the expose ticket. A
			// missing step, a wrong type or a null value throws inside the try and counts as "not
			// deleting".
			Log2(0,true,"DeleteInputFile: "+((Boolean)((AT_TTicket)((Vector)iPrevTicket.Parameters().get("SequenceTickets")).elementAt(2)).Parameters().get("DeleteInputFile")).toString());
		if ((Boolean)((AT_TTicket)((Vector)iPrevTicket.Parameters().get("SequenceTickets")).elementAt(2)).Parameters().get("DeleteInputFile")){
				RegisterTempFile(iInputFile,true);
				Log2(0,true,"registering inputfile"+iInputFile.toString2()+"as temporary");
			}
			else{
				Log2(0,true,"not deleting inputfile");
			}
		}catch(Exception ex){
			Log2(0,true,"not deleting inputfile");
		}

	// A return of 0 means the expose task was submitted, not that exposing finished.
	String mgrTaskID = CreateTask (iPrevTicket, false);  // don't wait till exposing is ready
	SetProgress (100);
	Log2 (0,true, new String ("Submitted task "+mgrTaskID));
	return 0;
}

/**
 * main execute - creates the tmpgrs directory next to the input,
 * wraps the input and launches the expose task
 * @exception Exception
 */
@Override
public int Execute (AT_TTicket aSequenceTicket) throws Exception {
  // Keeps the highest status returned by the wrap and expose steps.
  int worstStatus = 0 ;
  //
  AddMessage ("INFO","start executing") ;
  Log2 (0,true, "start executing");
  //
  try {
    //
	iSequenceTicket = aSequenceTicket ;
	Log2 (0,true, GetTaskName ()+" started");
	//
	ValidateInputTicket ();
	Log2 (0,true, "sequenceTicket validated");
	//
	BG_TURL OutputDir = SetupOutputDir ();
	//
	// Wrap
	System.out.println("calling tiff2grs");
	int worstWrapStatus = tiff2GRS (OutputDir);
	if (worstWrapStatus > worstStatus)
	   worstStatus = worstWrapStatus;
	//
    if (iPrevTicket.Outputs()==null) {
		System.out.println("The wrapping task exited with an error");
		AddMessage ("ERROR","The wrapping task exited with an error");
        return (2);
	}

	System.out.println("started executing the exposing task");
	Log2 (2,true, "started executing the exposing task");
	//
	// Expose the grs that was made.
	int worstExposeStatus = ExposeGRS ();
	if (worstExposeStatus > worstStatus)
	  worstStatus = worstExposeStatus;
	//
	Log2 (0, true, "Execution done");
  } catch (Exception e) {
	  e.printStackTrace();
	throw e;
  }
    //Finally we see in the current ticket the output to be put in new ticket

    aSequenceTicket.SetOutputs (iOutputs);

       String mergername=null;
    try{
        CFS_TProxy cfs = new CFS_TProxy(BGServerHost());
        // Any failure reading the merge algorithm, including a missing entry, leaves an empty name
        // and selects the generic stage.
        mergername=cfs.Get("Devices/Instances/"+iSequenceTicket.DeviceName()+"/MergeParameters/Algorithm").toString();
    }
    catch(Exception e){
        mergername=new String();
    }

    if(mergername.equals("com.ralletor.bg.core.server.merger.MRG_TMDBMergeAlgorithme"))
        SetStage ("Submit Job to Merger");
    else
        SetStage ("Exposetask launched");

  //
  return Ticket2TaskStatus (worstStatus);
}

	private AT_TTicket findCipTicket () {
		//    Look for CipTask in the sequenceTicket, and take the pertinent info.
		   	String defaultCipTaskName = (String)iSequenceTicket.Parameters ().get("CipTask");
			if(defaultCipTaskName==null)
				defaultCipTaskName=sDefaultCipTaskName;
			// Searches the whole ticket chain recursively and returns null if no step has that
			// name.
			return FindStep (iSequenceTicket, defaultCipTaskName);
	}
	/**
	 * accessor to cip ticket
	 */
	protected AT_TTicket getCipTicket () {
		return iCipTicket ;
	}
	/**
	 * accessor to expose ticket
	 */
	private AT_TTicket getExposeTicket () {
		// Sequence ticket 1 is the expose step. ValidateInputTicket only requires one sequence
		// ticket, so this needs at least two.
		return iSequenceTicket.SequenceTickets().elementAt (1) ;
	}
	/**
	 * accessor to wrap ticket
	 */
	private AT_TTicket getWrapTicket () {
		// Sequence ticket 0 is the wrap step.
		return iSequenceTicket.SequenceTickets().elementAt (0) ;
	}
	/**
	 * preparation of expose ticket for subtask call
	 */
	private AT_TTicket prepExposeTicket () throws Exception {
		AT_TTicket ExposeTicket = getExposeTicket ();
		ExposeTicket.SetInputs (iPrevTicket.Outputs ());
		// An empty output dir is given for the expose step.
		ExposeTicket.SetOutputDir ("");
		ExposeTicket.SetUserName (iSequenceTicket.UserName ());
		ExposeTicket.SetJobFolder (jobFolder());
		AT_TTicket cipTicket = getCipTicket () ;
		if (cipTicket != null) {
		    (ExposeTicket.SequenceTickets().elementAt (2)).Parameters ().put (
		    	"CipParameters",cipTicket.Parameters()) ;
        }
		return ExposeTicket ;
	}
	/**
	 * preparation of wrap ticket for subtask call
	 */
	private AT_TTicket prepWrapTicket (BG_TURL anOutputDir) throws Exception {
		AT_TTicket WrapTicket = getWrapTicket ();
		WrapTicket.SetInputs (iSequenceTicket.Inputs ());
		WrapTicket.SetOutputDir (anOutputDir);
		WrapTicket.SetUserName (iSequenceTicket.UserName());
		WrapTicket.SetJobFolder (jobFolder());
		iCipTicket = findCipTicket () ;
		return WrapTicket ;
	}
   //
   /**
    * gives back jobfolder name or null
	*/
	protected String jobFolder() throws Exception {
    	String folder = iSequenceTicket.JobFolder ();
    	// Both a null and an empty folder name give null.
    	if (folder == null)
    	   return folder ;
    	else if (folder.length() <= 0)
    	   return null ;
    	return folder ;
	}
		//gets the job task name for the sequence ticket
	private String GetTaskName () {
		return iSequenceTicket.TaskName ();
	}

		//launch the given ticket as a subtask and check its exit status
	private AT_TTicket CallSubTask (AT_TTicket aTicket, String aChain) throws Exception {
		Log2 (0, true,  "Creating subtask for " + aTicket.TaskName ()) ;
		Log2 (2, false, "ticket:" , aTicket) ;
		AT_TTicket SubTaskExecutedTicket = LaunchSubTask (aTicket);
		int ReturnStatus = SubTaskExecutedTicket.ExecutionStatus ();
		Log2 (0, true,  "Completed LaunchSubTask for " +
									   aTicket.TaskName () + " with exitstatus " +
									   ReturnStatus) ;
		Log2 (2, false, "When subtask ran, ticket is now as follows:",
			  SubTaskExecutedTicket);
		// Statuses 0 and 1 count as success. Status 3 becomes a task exception and status 5 a
		// cancellation of this task. Any other status becomes a generic chain error.
		switch (ReturnStatus) {
		  case 0:
		  case 1:
			return SubTaskExecutedTicket;
		  case 3:
			throw new TW_ETaskException ("Error while calling subtask: " + aTicket.TaskName ());
		  case 5:
			throw new TW_ETaskCanceled (GetTaskName ());
		  default:
			throw new Exception (aChain + ":error in chain at " + aTicket.TaskName ()
										+ " : exit status " + ReturnStatus);
		}
	}


		//validate the inputticket
	  //
	  protected boolean ValidateInputTicket () throws Exception {
		if (iSequenceTicket==null)
			throw new Exception (":null ticket");
		//
		Vector Inputs = iSequenceTicket.Inputs ();
		// Exactly one input is accepted. SetupOutputDir and tiff2GRS both use element 0.
		if (Inputs.size ()!= 1)
			throw new Exception (GetTaskName ()+":Inputs size ?");
		//
		BG_TURL filespec = (BG_TURL) Inputs.elementAt (0);
		if (filespec == null)
			throw new Exception (GetTaskName ()+":FileSpec null");
		//
		if (iSequenceTicket.Parameters ()== null)
		  throw new Exception (GetTaskName ()+":Parameters null");
		Object tickets = iSequenceTicket.SequenceTickets ();
		if (tickets == null)
		  throw new Exception (GetTaskName ()+":Parameters-Tickets null");
		if (!(tickets instanceof Vector))
		  throw new Exception (GetTaskName ()+":Parameters-SequenceTickets-type");
		if (((Vector)tickets).size () <= 0)
		  throw new Exception (GetTaskName ()+":Parameters-SequenceTickets-count");
		//
		return true;
		//
	  }
	  //
	  /**
	   * sets up the tmpgrs/<taskID> output directory
	   * next to the input file and returns its URL
	   */
	protected BG_TURL SetupOutputDir () throws Exception {
		//
		BG_TURL workDir = iSequenceTicket.Inputs().elementAt(0).Parent ();
		String tmpGRSDir = sTmpGRSDirectory;
		java.io.File jobDir = new java.io.File (workDir.LocalName ());
		//
		if (!jobDir.exists ())
			    throw new Exception (GetTaskName ()+":jobdir non existing") ;
		if (!jobDir.canRead ())
			    throw new Exception (GetTaskName ()+":jobdir-cannot read") ;
		if (!jobDir.canWrite ())
			    throw new Exception (GetTaskName ()+":jobdir-cannot write") ;
		//
		java.io.File tmpGRSDirLocal = new java.io.File (jobDir, tmpGRSDir) ;
		// tmpgrs is shared by all tasks on the same input folder. The per-task subdirectory below
		// keeps them apart. For example, input /jobs/a/in.tif gives /jobs/a/tmpgrs/<TaskID>.
		if (!tmpGRSDirLocal.exists ()) {
		//	make it ?
			Log2 (1, true, "about to make "+tmpGRSDirLocal.getName ());
			// mkdir, not mkdirs, is enough because jobDir was checked to exist above.
			if (!tmpGRSDirLocal.mkdir ())
			    throw new Exception (GetTaskName ()+":tmpdir "+tmpGRSDirLocal.getAbsolutePath() + ":creation failed") ;
		}

		BG_TURL tmpGRSDirURL = new BG_TURL (workDir,tmpGRSDir);
		// See whether there is a subdir called <sequenceTicket.ID> for this task
		// and make it if it is not present
		java.io.File taskDirLocal= new java.io.File (tmpGRSDirLocal,iSequenceTicket.TaskID()) ;

		if (!taskDirLocal.exists ()) {
			Log2 (1, true, "about to make "+taskDirLocal.getName ());
			if (!taskDirLocal.mkdir ())
				throw new Exception (GetTaskName ()+":tmpdir "+taskDirLocal.getAbsolutePath () + ":creation failed") ;
		}
		return new BG_TURL (tmpGRSDirURL,iSequenceTicket.TaskID());
	}
	//
	/**
	* This method returns null if the name is not found
	*/
	protected AT_TTicket FindStep (AT_TTicket aTicket, String aName) {
		AT_TTicket found = null;
		//
		Hashtable Chain = aTicket.TicketChain ();
		if (Chain == null)
			return (null);
		//
		for (Enumeration e = Chain.elements () ; e.hasMoreElements () && found == null ;) {
			AT_TTicket Step = (AT_TTicket)e.nextElement();
			if (aName.equals(Step.TaskName()))
				found = Step;
			else
				found = FindStep (Step, aName);
		}
		return found;
	}

}
