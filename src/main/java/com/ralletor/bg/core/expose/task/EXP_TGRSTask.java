/*
 * Runs a sequence ticket as a chain of subtasks that ends in a merge job for one output device.
 * Execute2 checks the device's kernel version, prepares the merge ticket, and builds an ordered
 * subtask list from the sequence tickets, optionally led by an ink-remap ticket and filtered by
 * the marks and pre-rip checks. Every ticket but the last is run through CallSubTask, and each
 * one's outputs become the next one's inputs; the last ticket gets extra flags and goes to
 * CallMergeTask. The need flags and iFlexripOptimize are per-run state: Execute2 resets them, and
 * building the list sets them before the final ticket reads them.
 */
package com.ralletor.bg.core.expose.task;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.prerip.PreRip;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.util.Hashtable;
import java.util.Vector;

public class EXP_TGRSTask extends EXP_TTask
{
    /**
     * Load levels for subtask tickets: the heavy value goes to each ticket run through CallSubTask
     * (CallPreRipSubTask then replaces it with 0), the negative one to the final ticket passed to
     * CallMergeTask.
     */
    static final int sHeavyLoad = 60;
    static final int sLittleLoad = -60;
    
    /**
     * Class name compared with the device's configured merge algorithm; roll merging is considered
     * only on an exact match.
     */
    static final String mergealgo = "com.ralletor.bg.core.server.merger.MRG_TMDBMergeAlgorithme";
    
    /**
     * Lowest accepted kernel version, compared as a case-insensitive string in checkDevice;
     * sBackStageVersion only appears in the resulting error text.
     */
    private static final String sAllowedKernelVersion = "v070";
    private static final String sBackStageVersion = "v4.0";

    /**
     * Per-run flags, cleared at the start of Execute2 and set while getAllSubTasks builds the list
     * (iSpecifyOriginalLoc also by an OriginalLocation parameter); the final ticket receives them
     * as PreRipped, MarkApplied, InksRemapped and as permission to carry OriginalLocation.
     */
    boolean iPreripNeeded;
    boolean iMarkApplied;
    boolean iInkRemapping;
    boolean iSpecifyOriginalLoc;
    /**
     * Mode chosen by NeedPreRip: 1 for ResolveTransparency, 2 for ConvertStrokes, 3 for both; any
     * value not above zero makes getAllSubTasks remove FlexripOptimize from the merge ticket.
     */
    private int iFlexripOptimize = -1;
    
    public static void main( String[] inArguments )
    {
        // The array returned by PropertyCatcher, not the raw arguments, is what TW_TTask.Init
        // receives.
        String[] args = PropertyCatcher.CatchProperties(inArguments);
        
        String serverName = System.getProperty("bgm.servername");
        
        // The worker thread limit comes from the task.maxthreads system property and is 5 when
        // that property is absent or not a valid integer.
        TW_TTask.SetMaxWorkerThreads( Integer.getInteger("task.maxthreads", 5) );
        
        TW_TTask.Init (
                args,
                EXP_TGRSTask.class.getName(),
                serverName,
                true,
                60000
        );
    }

    /**
     * Combines the base result with Execute2: a 2 from the base returns at once without running
     * Execute2, a 2 from Execute2 wins next, a 1 from the base is kept otherwise, and a 0 from
     * Execute2 becomes 1 when GiveWarningAtEnd is true. Base 1 with Execute2 0 gives 1; base 0
     * with Execute2 2 gives 2.
     */
    @Override
    public int Execute(AT_TTicket sequenceTicket) throws Exception
    {
            int retVal = super.Execute(sequenceTicket);
            
            if ( retVal == 2 )
                    return retVal;

            int retVal2 = Execute2(sequenceTicket);
            
            if (retVal == 1 && retVal2 != 2)
                    return 1;
            if (retVal2 == 2)
                    return 2;
            if (( retVal2 == 0 ) && GiveWarningAtEnd())
                    return 1;
            else
                    return 0;
    }

    /**
     * Returns 2 when the device check or merge-ticket preparation fails and 0 once the whole chain
     * has run; failures inside the chain are thrown rather than returned.
     */
    protected int Execute2( AT_TTicket sequenceTicket ) throws Exception
    {
        // These flags are instance fields that survive between executions, so each run clears them
        // before getAllSubTasks and NeedPreRip set them again.
        setNeedForPreripping(false);
        setNeedForMarks(false);
        setNeedForInkRemapping(false);
        setNeedForSpecifyOriginalLoc(false);
        iFlexripOptimize = -1;

        BG_TURL tempDir = null;

        AT_TTicket cipseqticket = null; 
        
        // checkDevice has already posted its own error message, so none is added here.
        if ( checkDevice(sequenceTicket) != 0 )
        {
                return 2;
        }
                
        try 
        {
            CalcFlagsFromTicket(sequenceTicket);
            
            Log2(0, true, sequenceTicket.TaskName() + " started.");
            Log2(2, false, "ticket:", sequenceTicket);
            
            ValidateInputTicket(sequenceTicket); 
            Log2(1, true, "sequenceTicket validated");
            
            Hashtable params = sequenceTicket.Parameters();
            
            // GetInputs can be overridden, while keepInputFilesOrNot, GetMainJobName and
            // GetBasePath read the ticket's inputs directly.
            Vector inputs = GetInputs(sequenceTicket);
            
            Vector  seqTickets = sequenceTicket.SequenceTickets();
            
            String  DeviceName = sequenceTicket.DeviceName();
            
            String mainJobName = GetMainJobName(sequenceTicket);
            
            // A copy, so clearing it for a pre-rip result leaves the vector from GetInputs
            // untouched.
            Vector input = new Vector(inputs.size());
            for (int i = 0; i < inputs.size(); i++)
            {
                    input.addElement(inputs.elementAt(i));
            }

            String JobFolder = sequenceTicket.JobFolder();

            // An empty job folder reaches the subtasks as null.
            if (JobFolder.length() <= 0)
                    JobFolder = null;


            // An explicit OriginalLocation parameter wins and forces the final ticket to carry it;
            // otherwise the base path comes from the first input and is passed on only if a later
            // step sets the flag.
            BG_TURL BasePath = (BG_TURL) params.get("OriginalLocation");
            
            if (BasePath == null)
                BasePath = GetBasePath(sequenceTicket);
            else
                setNeedForSpecifyOriginalLoc(true);

            keepInputFilesOrNot(sequenceTicket);

            int retVal;
            
            // Runs before getAllSubTasks, so the merge ticket already has its FileType and device
            // size when the subtask list is built; only a result of 2 stops here.
            retVal = prepareMergeTicket(sequenceTicket, input);
            if (retVal == 2)
               return retVal;
            
            
            // The CIP step named by CipTask (default ipltask) is looked up only to attach its
            // parameters to the final ticket; if it is not found cipseqticket stays null and that
            // is skipped.
            String cipTask = (String) sequenceTicket.Parameters().get("CipTask");
            if (cipTask == null) cipTask = "ipltask";
            cipseqticket = FindStep(sequenceTicket, cipTask);
            
            // Also sets the need flags that the final ticket reads later in this loop.
            Vector	tickets = getAllSubTasks(sequenceTicket);

            for(int i=0;i<tickets.size();i++)
            {
                // Cancellation is checked once per ticket before it starts, so a subtask already
                // running is not interrupted here.
                if ( Canceled() )
                {
                        throw new TW_ETaskCanceled(sequenceTicket.TaskName());
                }

                // A shared temporary output directory is used only when there are two or more
                // tickets; it comes from TempDirForSubTasks or else from SetupOutputDir, which is
                // called again on each pass. With a single ticket tempDir stays null and the
                // ticket keeps its own output directory.
                Object tempSubDir = params.get("TempDirForSubTasks");
                if (tickets.size() > 1 && tempSubDir != null) 
                    tempDir = (BG_TURL) tempSubDir;
                else if (tickets.size() > 1)
                    tempDir = SetupOutputDir(sequenceTicket);

                boolean updateInputOutput = false;

                // Only the last ticket in the list takes the merge route; all earlier ones run as
                // chained subtasks.
                if (i == tickets.size()-1) 
                    updateInputOutput = true;

                AT_TTicket ticket = (AT_TTicket)tickets.elementAt(i);

                Hashtable ticketParams = ticket.Parameters();
                ticketParams.put("MainJobName" , mainJobName);

                ticket.SetInputs(input);
                ticket.SetUserName(sequenceTicket.UserName());
                ticket.SetJobFolder(JobFolder);
                if (tempDir != null)
                    ticket.SetOutputDir(tempDir);

                SetStage(ticket.TaskName());
                if (!updateInputOutput)
                {
                	ticket.SetLoadLevel(sHeavyLoad);
                	AT_TTicket newticket = CallSubTask(ticket, sequenceTicket.TaskName());

                    try
                    {
                        // Puts the returned ticket into the sequence list in place of the entry
                        // with the same task name; a failure while doing so is only logged.
                        for (int idx=0; idx < seqTickets.size(); idx++)
                        {
                            if (newticket.TaskName().equals(((AT_TTicket)seqTickets.elementAt(idx)).TaskName()) )
                            {
                                seqTickets.setElementAt(newticket, idx);
                                break;
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        Log(ex);
                    }
                    
                    Vector outputs = newticket.Outputs();
                    // Pre-rip collapses the chain to one file: it must return at least as many
                    // outputs as there were inputs, and only its first output is carried forward.
                    // With inputs a,b and outputs p,q the next step receives only p.
                    if (newticket.TaskName().equals("batchbrix.prerip"))
                    {
                    	if (input.size()>outputs.size())
                    	{
                            String err = sequenceTicket.TaskName() + ":broken chain (number of inputs is bigger than number of outputs for " + newticket.TaskName() + ")";
                            AddMessage("ERROR", err);
                            throw new Exception(err);
                    	}
						BG_TURL inputURL = (BG_TURL) input.elementAt(0);
						BG_TURL outputURL = (BG_TURL) outputs.elementAt(0);
						// An output different from its input is registered as a temp file; an
						// output equal to its input is not.
						if (!inputURL.equals(outputURL))
                    		RegisterTempFile(outputURL, true);
                    	input.clear();
                    	input.addElement(outputs.elementAt(0));
                    }
                    else
                    {
	                    // Other subtasks must map inputs one to one, and their whole output vector
	                    // becomes the next step's input.
	                    if ( input.size() != outputs.size() )
	                    {
                            String err = sequenceTicket.TaskName() + ":broken chain (number of inputs and outputs is not equal for " + newticket.TaskName() + ")";
                            AddMessage("ERROR", err);
                            throw new Exception(err);
	                    }
	                
	                    for (int idx = 0; idx < outputs.size(); idx++ )
	                    {
							BG_TURL inputURL = (BG_TURL) input.elementAt(idx);
							BG_TURL outputURL = (BG_TURL) outputs.elementAt(idx);

	                    	if (!inputURL.equals(outputURL))
	                        		RegisterTempFile(outputURL, true);
	                    }
	                    input = outputs;
                    }
                    
                    // tempDir is non-null here because this branch runs only when the list holds
                    // two or more tickets; it is registered only when its file name equals the
                    // short task ID.
                    if (tickets.size() > 1 && tempDir.FileName().equals(sequenceTicket.ShortTaskID()))
                    {
                        RegisterTempFile(tempDir, true);
                        Log2(0, true, "RegisterTempFile for " + tempDir.toString());
                    }

                    // The ink-remap step must return an InkSelection result, which is copied onto
                    // the merge ticket together with InksCMYKFirst set to false; a missing result
                    // aborts the run.
                    if (newticket.TaskName().equals(getInkRemapTaskName(sequenceTicket)))
                    {
                    	Object remappedInkSelection = newticket.Results().get("InkSelection");
                    	if ( remappedInkSelection == null ) {
                                String err = newticket.TaskName() + ":result empty";
                                AddMessage("ERROR", err);
                                throw new Exception(err);
                    	}
                    	Hashtable mergeParams  = getMergeTicket(seqTickets).Parameters();
                    	mergeParams.put("RemappedInkSelection", remappedInkSelection);
                    	mergeParams.put("InksCMYKFirst", new Boolean(false));
                    }
                }
                else
                {
                    ticketParams.put("MainTaskId", TaskID()); 
                    ticketParams.put("DeviceName", DeviceName);
                    
                    // RipPrio is 0 unless the sequence ticket inherits priority, and an existing
                    // RipPrio parameter is never overwritten.
                    Integer RipPrio = new Integer(0);
                    if (sequenceTicket.IsInheritPriority())
                        RipPrio = new Integer(sequenceTicket.Priority());
                    
                    if (ticketParams.get("RipPrio") == null)
                            ticketParams.put("RipPrio" , RipPrio);

                    // Tells the final ticket which optional steps getAllSubTasks scheduled before
                    // it.
                    ticketParams.put("PreRipped", getNeedForPreripping() ? Boolean.TRUE : Boolean.FALSE);
                    ticketParams.put("MarkApplied", getNeedForMarks() ? Boolean.TRUE : Boolean.FALSE);
                    ticketParams.put("InksRemapped", getNeedForInkRemapping() ? Boolean.TRUE : Boolean.FALSE);
                    if (BasePath != null && getNeedForSpecifyOriginalLoc())
                        ticketParams.put("OriginalLocation", BasePath);

                    ticket.SetLoadLevel(sLittleLoad);
                    
                    Log2(0, true, "Creating subtask for " + ticket.TaskName());
                    Log2(2, false, "ticket:", ticket);
                    
                    if (cipseqticket!=null)
                            ticket.Parameters().put("CipParameters",cipseqticket.Parameters());
                    
                    
                    try
                    {
                    	
                    	// Reads the device's configured merge algorithm; any failure in this block
                    	// is reported as an error message and logged but does not stop the merge.
                    	CFS_TProxy proxy = GetCFSProxy();
                    	
                    	String test=new String("Devices/Instances/"+DeviceName+"/MergeParameters/Algorithm");
                    	
                    	Log(test+"\n");
                    			
                    	test=proxy.Get("Devices/Instances/"+DeviceName+"/MergeParameters/Algorithm").toString();
                    	
                    	Log(test+"\n");
                    	
                    	if (mergealgo.equals(test))
                    	
                    	{
                    		// getRollMerging returns false in this class, so the swap below
                    		// happens only when an override answers true.
                    		if(getRollMerging(proxy,DeviceName))
                    		{
                    			// roll merging: swap horizontal and vertical values and rotate by 90 degrees
                    			int VSize,WidthM;
                    			String Rotate;
                                Double VDistortion;
                                
                                VSize=((BG_TUInt32)ticket.Parameters().get("DeviceVSize")).intValue();
                    			ticket.Parameters().put("DeviceVSize",new BG_TUInt32(((BG_TUInt32)ticket.Parameters().get("DeviceHSize")).intValue()));
                    			ticket.Parameters().put("DeviceHSize",new BG_TUInt32(VSize));
                    			WidthM=((BG_TUInt32)ticket.Parameters().get("WidthM")).intValue();
                    			ticket.Parameters().put("WidthM",new BG_TUInt32(((BG_TUInt32)ticket.Parameters().get("HeightM")).intValue()));
                    			ticket.Parameters().put("HeightM",new BG_TUInt32(WidthM));
                    		// Rotation advances by 90 degrees and the old value is saved in
                    		// RotationBeforeTransponate for the restore after the merge: Rotate
                    		// 270 becomes 0 with 270 saved. Auto stays Auto, and any other value
                    		// leaves Rotate unchanged and saves nothing.
                    		Rotate=ticket.Parameters().get("Rotate").toString();
                    				if(Rotate.equals("0"))
                    					{
                    					ticket.Parameters().put("Rotate","90");
                    					ticket.Parameters().put("RotationBeforeTransponate", 0);
                    					} 
                    			else
                    				if(Rotate.equals("90"))
                    					{
                    					ticket.Parameters().put("Rotate","180");
                    					ticket.Parameters().put("RotationBeforeTransponate", 90);
                    					}
                    			else
                    				if(Rotate.equals("180"))
                    					{
                    					ticket.Parameters().put("Rotate","270");
                    					ticket.Parameters().put("RotationBeforeTransponate", 180);
                    					}
                    				else
                    					if(Rotate.equals("270"))
                    						{
                    						ticket.Parameters().put("Rotate","0");
                    						ticket.Parameters().put("RotationBeforeTransponate", 270);
                    						}
                    					else
                    					if(Rotate.equalsIgnoreCase("Auto"))
                    					{
                    						ticket.Parameters().put("Rotate", "Auto");
                    						ticket.Parameters().put("RotationBeforeTransponate", "Auto");
                    					}
                    			VDistortion=(Double)ticket.Parameters().get("VDistortion");
                    			ticket.Parameters().put("VDistortion",ticket.Parameters().get("HDistortion"));
                    			ticket.Parameters().put("HDistortion",VDistortion);
                    			// Transponated set to 1 signals the block after CallMergeTask to
                    			// swap the values back.
                    			ticket.Parameters().put("Transponated",new Integer(1));
                    			}
                    		
                    		}
                    	}
                		catch (Exception ex)
                		{
                			AddMessage("ERROR", "MergeAlgorithm could not be found");
                			Log(ex);
                		}

                    // Fixed priority for the merge ticket; the sequence priority travels
                    // separately as RipPrio.
                    ticket.SetPriority(127);

                    CallMergeTask(ticket);
                   
                    
                    // Swaps back what roll merging changed once the merge job is created: sizes,
                    // WidthM and HeightM, and distortions are exchanged again, Rotate is restored
                    // from RotationBeforeTransponate and Transponated goes to 0. Failures are
                    // logged and reported, not rethrown.
                    try
                	{if (ticket.Parameters()!=null&&ticket.Parameters().get("Transponated")!=null&&ticket.Parameters().get("Transponated").toString()!=null){
                		if ((ticket.Parameters().get("Transponated").toString()).equals("1"))

                			{

                			int VSize,WidthM;

                			Double HDistortion;

                            VSize=((BG_TUInt32)ticket.Parameters().get("DeviceVSize")).intValue();

                			ticket.Parameters().put("DeviceVSize",new BG_TUInt32(((BG_TUInt32)ticket.Parameters().get("DeviceHSize")).intValue()));

                			ticket.Parameters().put("DeviceHSize",new BG_TUInt32(VSize));

                			WidthM=((BG_TUInt32)ticket.Parameters().get("WidthM")).intValue();

                		ticket.Parameters().put("WidthM",new BG_TUInt32(((BG_TUInt32)ticket.Parameters().get("HeightM")).intValue()));

                		ticket.Parameters().put("HeightM",new BG_TUInt32(WidthM));

                		ticket.Parameters().put("Rotate", ticket.Parameters().get("RotationBeforeTransponate").toString());

                		HDistortion=(Double)ticket.Parameters().get("VDistortion");

                		ticket.Parameters().put("VDistortion",ticket.Parameters().get("HDistortion"));

                		ticket.Parameters().put("HDistortion",HDistortion);

                		ticket.Parameters().put("Transponated",new Integer(0));

                			}

                		}

                	}

                	catch (Exception ex)

                	{



                		AddMessage("ERROR", "could not transponate values back");

                		Log(ex);

                	}

                    Log2(2, true, "Completed CreateTask for "	+ ticket.TaskName());
                    
                }

                // The log uses (i+1) while the value set uses i, so with three tickets the log
                // shows 33, 66, 100 and progress is set to 0, 33, 66.
                Log2(2, true, "Setting progress to " + (i+1)*100/tickets.size());
                SetProgress(i*100/tickets.size());
            }
            
            SetStage("Waiting for output of media"); 
                        
            Log2(2, true, "When EXP_TGRSTask ran, sequenceticket is now as follows:", sequenceTicket);
        }
        catch(Exception ex)
        {
                throw ex;
        }


        Log2(0, true, sequenceTicket.TaskName() + " stopped.");


        return 0;
    }

    /**
     * Decides whether roll merging applies once the configured algorithm matches mergealgo; this
     * version always answers false.
     */
    protected boolean getRollMerging(CFS_TProxy proxy,String DeviceName) throws Exception
    	{
    	return false;
    	}
    
    /**
     * Returns 0 when the device's kernel version string sorts at or after v070 ignoring case, and
     * 2 with an error message otherwise. For example v070 and V080 pass, v060 is rejected.
     */
    private int checkDevice( AT_TTicket sequenceTicket ) throws Exception
    {
        String dispatcherName = null;
        
        try
        {
            dispatcherName = GetCFSProxy().Get("Devices/Instances/" + sequenceTicket.DeviceName() + "/Rip/Config/FastRip/KernelVersion").toString();
            if ( dispatcherName.toLowerCase().compareToIgnoreCase(sAllowedKernelVersion) >= 0 )
                return 0;
            
            AddMessage("ERROR", "FlexRip " + dispatcherName.toLowerCase() + " is not longer supported in BackStage " + sBackStageVersion + ", minimal version is FlexRip v7.0");
            return 2;
        }
        catch(Exception ex)
        {
            // When the error names CFS_EIllegalPath the device entry itself is read; a null or
            // failing read is reported as a removed device, while an existing device drops through
            // to the generic error below.
            if ( ex.getMessage().lastIndexOf("CFS_EIllegalPath") >= 0 )
            {
                CFS_TProxy proxy = GetCFSProxy();
                try
                {
                    Object device = proxy.Get("Devices/Instances/" + sequenceTicket.DeviceName() );
                    if ( device == null )
                    {
                        AddMessage("ERROR", "The device, " + sequenceTicket.DeviceName() + " does not exist anymore");
                        return 2;
                    }
                }
                catch (Exception ex2)
                {
                    AddMessage("ERROR", "The device, " + sequenceTicket.DeviceName() + " does not exist anymore");
                    return 2;
                }
            }
            else if ( ex.getMessage().lastIndexOf("CFS_EDispatcherNotRunning") >= 0 )
            {
                AddMessage("ERROR", "The dispatcher for device, " + sequenceTicket.DeviceName() + " is not running, please start the dispatcher");
                return 2;
            }

            Log(ex);
            AddMessage("ERROR", ex.toString());
            return 2;
        }
    }
    
    /**
     * Registers each input of the sequence ticket as a temp file and resets IsInputShortTerm to
     * false when that flag is true and the SourceType rule below allows it; a missing flag counts
     * as false.
     */
    private void keepInputFilesOrNot(AT_TTicket sequenceTicket) throws Exception
    {
        Hashtable params = sequenceTicket.Parameters();
        Vector inputs = sequenceTicket.Inputs();
        Boolean delinp = (Boolean) params.get("IsInputShortTerm");
        boolean delinputs = (delinp == null) ? false : delinp.booleanValue(); 
        Object sourceTypePar = sequenceTicket.TaskInfo().get("SourceType");
        if ( sourceTypePar != null )
        {
            String sourceType = sourceTypePar.toString();
            // With a SourceType present, inputs are only deleted for "belronix.ticketlauncher".
            // Without SourceType the flag is used as given.
            if ( delinputs && !sourceType.toLowerCase().equals("belronix.ticketlauncher") )
                delinputs = false;
        }
                
        if (delinputs)
        {
            params.put("IsInputShortTerm",new Boolean(false)); 

            for (int idx = 0; idx < inputs.size(); idx++)
                RegisterTempFile((BG_TURL)inputs.elementAt(idx), true);
        }
    }

    /**
     * Applies changeMergeTicket, sets the device size unless the task name contains fripproof,
     * runs TransFormChainTicket, then classifies the inputs by extension. Returns 2 when the size
     * step fails and 0 after classifying.
     */
    private int prepareMergeTicket(AT_TTicket sequenceTicket, Vector inputs) throws Exception
    {
        AT_TTicket mergeTicket = getMergeTicket(sequenceTicket.SequenceTickets());
        
        int retVal = changeMergeTicket(mergeTicket);
        // Any nonzero value from changeMergeTicket is returned as is.
        if (retVal != 0)
           return retVal;            

        try
        {
            if ( sequenceTicket.TaskName().indexOf("fripproof")<0 )
                if( EXP_TUtl.setDeviceSizeInTicket(this, mergeTicket, sequenceTicket.DeviceName()) <= 0 )
                    return 2;    
        }
        catch(Exception ex)
        {
            Log(ex);
            AddMessage("ERROR", ex.toString());
            return 2;
        }

        TransFormChainTicket.Transform(sequenceTicket, mergeTicket);

        BG_TURL input;
        String filetype = "";

        // Only the first input's extension decides the class; a different extension on a later
        // input is logged but accepted.
        for ( int i=0; i < inputs.size(); i++ )
        {
                input = (BG_TURL)inputs.elementAt(i);
                String tmp = ""+input;

                if ( i==0 )
                {
                        // Text after the last dot; a name with no dot gives lastIndexOf -1, so the
                        // whole string is used.
                        filetype = tmp.substring( tmp.lastIndexOf(".")+1, tmp.length() );
                }
                else
                {
                        String compendwith = tmp.substring( tmp.lastIndexOf(".")+1, tmp.length() );

                        if ( ! compendwith.equals(filetype) )
                              Log2(0, true, "Different file types (" + filetype + " and " + compendwith + ") detected in input");
                }
        }

        Hashtable merge_params = mergeTicket.Parameters();

        // Case-insensitive substring match: job.PDF gives PDF, which contains pdf, so PDF-class;
        // job.ps, or no inputs at all (empty filetype), gives GRO-class.
        if( filetype.toLowerCase().lastIndexOf("pdf") >= 0 )
        {
                Log2(0, true, " File is of PDF class ("+ filetype +")" );

                merge_params.put("FileType", "PDF-class");
        }
        else
        {
                Log2(0, true, " File is of GRO class ("+ filetype +")" );

                merge_params.put("FileType", "GRO-class");
        }
        
        return 0;        
    }
    
    /**
     * Returns an optional ink-remap ticket followed by the sequence tickets in their own order,
     * leaving out a marks ticket without a usable GMF and a pre-rip ticket that is not needed. On
     * the way it sets the need flags and copies a page selection string onto every non-merge
     * sequence ticket.
     */
    private Vector getAllSubTasks(AT_TTicket sequenceTicket) throws Exception
    {
        Vector seqTickets = sequenceTicket.SequenceTickets();

        String DeviceName = sequenceTicket.DeviceName();

        Vector inputs = GetInputs(sequenceTicket);
        
        Vector tickets = new Vector(seqTickets.size() + 1);

        AT_TTicket mergeTicket = getMergeTicket(seqTickets);
        Hashtable mergeParams = mergeTicket.Parameters();

        BG_TUInt32 firstpage = null;
        BG_TUInt32 lastpage = null;

        String pageSelection = "";

        // PageSelection must be present on the merge ticket, as the string * or as a vector of
        // two-element vectors holding first and last page.
        if (mergeParams.get("PageSelection").toString().equals("*"))
        {
                pageSelection = "*";
        }
        else
        {
                Vector pageselection = (Vector)mergeParams.get("PageSelection");
                for (int i=0; i<pageselection.size(); i++)
                {
                        Vector page = (Vector)pageselection.elementAt(i);
                        firstpage = (BG_TUInt32)page.elementAt(0);
                        lastpage = (BG_TUInt32)page.elementAt(1);

                        // Compares object identity, so a page is written alone only when both
                        // entries are the same object, otherwise as a range such as 3-3. Pairs
                        // (1,1) sharing one object and (3,5) give 1,3-5, with the trailing comma
                        // kept.
                        if ( firstpage == lastpage )
                        {
                                pageSelection += firstpage.toString() + ",";
                        }
                        else
                        {
                                pageSelection += firstpage.toString() + "-" + lastpage.toString() + ",";
                        }
                }
        }

        // The merge ticket receives the original inputs as OriginalInput before CalcRemap examines
        // it; a non-null result goes first in the list so ink remapping runs before every other
        // step.
        AT_TTicket inkTicketRemap = getMergeTicket(seqTickets);
        inkTicketRemap.Parameters().put("OriginalInput", sequenceTicket.Inputs());
        AT_TTicket ticketRemap = CalcRemap(inkTicketRemap, getInkRemapTaskName(sequenceTicket) );
        if( ticketRemap != null )
        {             
            setNeedForInkRemapping(true);
            setNeedForSpecifyOriginalLoc(true);
            tickets.addElement(ticketRemap);
            Log2(0, true, "added ticket for inkRemap subtask");
        }

        for (int i = 0; i < seqTickets.size(); i++)
        {
                AT_TTicket ticket = (AT_TTicket)seqTickets.elementAt(i);

                if ( !ticket.TaskName().equals("merge") )
                        ticket.Parameters().put("PageSelection", pageSelection);

                if ( ticket.TaskName().equals("merge") )
                {
                	// Values that are not Doubles, missing ones included, get defaults:
                	// HDistortion becomes 1.0, and HTopDistortion and HDownDistortion fall back to
                	// the HDistortion value.
                	Object percent = ticket.Parameters().get("HDistortion");
                	Object VertDistortion = ticket.Parameters().get("HTopDistortion");
                    Object VertBottomDistortion = ticket.Parameters().get("HDownDistortion"); 

                	try
                	{
                		((Double)percent).doubleValue();
                	}
                	catch (Exception ex)
                	{
                            percent = new Double(1.0);
	                        ticket.Parameters().put("HDistortion", percent);
                	}


                	try
                	{
                		((Double)VertDistortion).doubleValue();
                	}
                	catch (Exception ex)
                	{
                            ticket.Parameters().put("HTopDistortion", percent);
                	}


                	try
                	{
                            ((Double)VertBottomDistortion).doubleValue();
                	}
                	catch (Exception ex)
                	{
                            ticket.Parameters().put("HDownDistortion", percent);
                	}
                	
                	if (ticket.Parameters().get("CTResampling") == null) {
                		ticket.Parameters().put("CTResampling", "not");
                	}
                	
                	// iFlexripOptimize is set by NeedPreRip when this loop reaches the pre-rip
                	// ticket, so merge receives it only if pre-rip comes earlier in the sequence;
                	// otherwise the -1 from the reset in Execute2 removes the key.
                	if (iFlexripOptimize > 0)
                            ticket.Parameters().put("FlexripOptimize", iFlexripOptimize);
                        else
                            ticket.Parameters().remove("FlexripOptimize");
                }

                // A marks ticket is kept only when GMF is a non-blank string or a BG_TURL, and
                // then also receives the merge ticket itself as RIP_Ticket.
                if ( "batchbrix.marks".compareTo(ticket.TaskName()) == 0 )
                {
                    Object gmf = ticket.Parameters().get("GMF");
                    if ( gmf ==  null )
                        continue;
                    if ( gmf instanceof String )
                    {
                        String val = (String) gmf; 
                        if ( val.trim().length() <= 0 )
                            continue;
                    }
                    else if ( gmf instanceof BG_TURL )
                    {
                        // a URL is always accepted
                    }
                    else
                        continue;
                    
                    setNeedForMarks(true);
                    setNeedForSpecifyOriginalLoc(true);
                    ticket.Parameters().put("RIP_Ticket", mergeTicket);
                }
                else if ( "batchbrix.prerip".compareTo(ticket.TaskName()) == 0 )
                {
                    // A pre-rip ticket is left out unless NeedPreRip says it is needed.
                    if ( NeedPreRip(ticket, inputs, DeviceName) )
                    {
                        setNeedForPreripping(true);
                        setNeedForSpecifyOriginalLoc(true);
                    }    
                    else
                        continue;
                }
                 
                // Every other ticket, merge included, is added in sequence order.
                tickets.addElement(ticket);
                Log2(0, true, "added ticket for " + ticket.TaskName() + " subtask");
        }
        
        return tickets;
    }
    
    private void setNeedForSpecifyOriginalLoc(boolean val)
    {
        iSpecifyOriginalLoc = val;
    }
    private boolean getNeedForSpecifyOriginalLoc()
    {
        return iSpecifyOriginalLoc;
    }

    private void setNeedForMarks(boolean val)
    {
        iMarkApplied = val;
    }
    private boolean getNeedForMarks()
    {
        return iMarkApplied;
    }

    private void setNeedForPreripping(boolean val)
    {
        iPreripNeeded = val;
    }
    private boolean getNeedForPreripping()
    {
        return iPreripNeeded;
    }
    private void setNeedForInkRemapping(boolean val)
    {
        iInkRemapping = val;
    }
    private boolean getNeedForInkRemapping()
    {
        return iInkRemapping;
    }

    /**
     * Ink-remap task name from InkRemapTaskName, groinkremap when absent; used to build the remap
     * ticket and to recognise its result in Execute2.
     */
    private String getInkRemapTaskName(AT_TTicket sequenceTicket)
    {
        String taskname = (String) sequenceTicket.Parameters().get("InkRemapTaskName");
        if ( taskname ==  null )
            taskname = "groinkremap";
        return taskname;
    }
    /**
     * Routes by task name: groinkremap, batchbrix.prerip and batchbrix.marks go to their own
     * overridable methods, and any other name is logged and passed to the base class. An ink-remap
     * step renamed through InkRemapTaskName takes that last path.
     */
    @Override
    protected AT_TTicket CallSubTask(AT_TTicket ticket, String caller) throws Exception 
    {
        if (ticket.TaskName().equals("groinkremap"))
        {
            return CallInkRemapSubTask(ticket, caller);
        }
        if (ticket.TaskName().equals("batchbrix.prerip"))
        {
            return CallPreRipSubTask(ticket, caller); 
        }
        else if (ticket.TaskName().equals("batchbrix.marks"))
        {
            return CallMarksSubTask(ticket, caller);
        }
        
        Log2(0, true, "DOH! the name was" + ticket.TaskName() + " ...");
        return super.CallSubTask(ticket, caller);
    }
    protected AT_TTicket CallInkRemapSubTask(AT_TTicket ticket, String caller) throws Exception
    {
        return super.CallSubTask(ticket, caller);
    }
    protected AT_TTicket CallPreRipSubTask(AT_TTicket ticket, String caller) throws Exception
    {
        // Replaces the heavy load level that Execute2 set just before the call.
        ticket.SetLoadLevel(0);
        return super.CallSubTask(ticket, caller);
    }

    protected AT_TTicket CallMarksSubTask(AT_TTicket ticket, String caller) throws Exception
    {
        return super.CallSubTask(ticket, caller);
    }
    
    /**
     * Called from prepareMergeTicket, which returns a nonzero result as is; Execute2 stops only
     * when it is 2.
     */
    protected int changeMergeTicket(AT_TTicket ticket) 
    {
        return 0;
    }
    /**
     * The merge step is found by the task name merge.
     */
    protected AT_TTicket getMergeTicket(Vector seqTickets)
    {
        return FindSeqStep(seqTickets, "merge");
    }
    
    /**
     * Execute2 ignores the string returned by CreateTask.
     */
    protected String CallMergeTask(AT_TTicket mergeTicket) throws Exception
    {
        return CreateTask( mergeTicket, false );
    }
    
    protected Vector GetInputs(AT_TTicket ticket) throws Exception
    {
        return ticket.Inputs();
    }
    
    /**
     * Uses the file name of the first input, so the ticket needs at least one input.
     */
    protected String GetMainJobName(AT_TTicket ticket)
    {
        return ticket.Inputs().elementAt(0).FileName();
    }

    /**
     * Parent of the first input, or the input itself if Parent throws anything.
     */
    protected BG_TURL GetBasePath(AT_TTicket ticket)
    {
        BG_TURL basePath = ticket.Inputs().elementAt(0);
        try
        {
            return basePath.Parent();
        }
        catch (Throwable ex)
        {
            return basePath;
        }
    }
    
    /**
     * Asks PreRip whether the first input needs pre-ripping for the device, then forces the answer
     * to true when ResolveTransparency or ConvertStrokes is Boolean true; preripParams is filled
     * by that call but only logged here.
     */
    protected boolean NeedPreRip(AT_TTicket ticket, Vector inputs, String DeviceName) throws Exception
    {
        BG_TURL filename = (BG_TURL) inputs.elementAt(0);
        Hashtable preripParams = new Hashtable();
        boolean needPreRip = PreRip.NeedPreRip( TW_TTask.BGServerHost(), filename, DeviceName, preripParams );
        
        Log2(1, true, "Examined need for preripping " + filename + " for " + DeviceName );
        Log2(1, false, "Result : " + ( needPreRip ? "true": "false" ) );
        Log2(1, false, "Result:  preripParams = " + preripParams.toString() );
        
        Hashtable params = ticket.Parameters();
        boolean resolveFlag = false, strokesFlag = false;
        
        
        Object attribute = params.get("ResolveTransparency");
        if ( ( attribute instanceof Boolean ) && ((Boolean)attribute).booleanValue() )
        {
            params.put("FlexripOptimize", new Integer(1));
            resolveFlag = true;
            needPreRip = true;
            iFlexripOptimize = 1;
        }

        
        attribute = params.get("ConvertStrokes");
        if ( ( attribute instanceof Boolean ) && ((Boolean)attribute).booleanValue() )
        {
            params.put("FlexripOptimize", new Integer(2));
            strokesFlag = true;
            needPreRip = true;
            iFlexripOptimize = 2;
        }

        // With both options, 1 was written first, 2 replaced it, and 3 replaces that; the value is
        // stored on the pre-rip ticket and in iFlexripOptimize for the merge ticket.
        if ( resolveFlag && strokesFlag )
        {
            params.put("FlexripOptimize", new Integer(3));
            iFlexripOptimize = 3;
        }
         
        return needPreRip;
    }
}
