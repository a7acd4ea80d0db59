/*
 * Turns imaging status messages, delivered to signal as attribute tables, into per-job stage,
 * progress, log and completion calls on PM_TManager and ImagingJobs. Each message is resolved to a
 * job and a task through ImagingJobs, and it is dropped unless that task is still running. Per-job
 * state is kept in a TRunningTask in iRunningTasks. The entry is created on the job's first
 * accepted message and removed when Completed or Removed arrives. Progress messages drive stage
 * timing through startNewStage and a weighted overall percentage. Failure, warning, info and error
 * messages go through addLocalizedMessage first and fall back to the raw message text.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;

import java.util.Hashtable;
import java.util.Vector;

public class PM_TSignaller implements PM_ISignaller{

	/**
	 * Minimum gap in milliseconds between two progress recalculations for the same job while its
	 * stage stays the same.
	 */
	private long iProgressTimeout = 100; 

    protected ImagingJobs iImagingJobs = null;
   
	private PM_TManager iPMManager = null;
	
	/**
	 * Per-job progress state keyed by jobId; read and updated only inside signal.
	 */
	private Hashtable<String, TRunningTask>	iRunningTasks = new Hashtable<String, TRunningTask>();
	
	/**
	 * Mutable state of one job: the current stage name, per-stage message counts and accumulated
	 * times, the furthest surface and percentage seen per stage, and the overall percentage
	 * already reported.
	 */
	private class TRunningTask
	{
		/**
		 * Time of the last progress recalculation, used with iProgressTimeout to throttle updates
		 * within a stage.
		 */
		public long		iTimer; 
		public String	iStage;
		
		public int		iNrOfSurfaces;
		public int		iNrOfSeparations;
		public int		iLastInterpretingSurface;
		public int		iLastProcessingSurface;
		public int		iLastRenderingSurface;
		public int 		iCurrentSeparation;
		
		public double	iLastInterpretingProgress;
		public double	iLastProcessingProgress;
		public double	iLastRenderingProgress;
		public double	iLastCalculatedInterpretingProgress;
		public double	iLastCalculatedProcessingProgress;
		public double	iLastCalculatedRenderingProgress;
	
		
		public int		iNrOfInterpreting;
		public int		iNrOfProcessing;
		public int		iNrOfRendering;
		public int		iNrOfReceiving;
		public int		iNrOfTrapping;
		
		public long		iTimeInterpreting;
		public long		iTimeProcessing;
		public long		iTimeRendering;
		public long		iTimeReceiving;
		public long		iTimeTrapping;
	
		public long		iStartTimeInterpreting;
		public long		iStartTimeProcessing;
		public long		iStartTimeRendering;
		public long		iStartTimeReceiving;
		public long		iStartTimeTrapping;

		/**
		 * Weights of the three stages in the overall percentage. They add up to 1.0, so three
		 * stages at 100 give exactly 100.
		 */
		public double	iInterpretingDK = 0.15;
		public double	iProcessingDK 	= 0.6;
		public double	iRenderingDK 	= 0.25;
		
		public double	iTotalProgress;
	}
	
	public PM_TSignaller(ImagingJobs aImagingJobs, PM_TManager aPMManager)
	{
		iImagingJobs = aImagingJobs;
		iPMManager = aPMManager;
	}
	
	public void signal(Hashtable<String, String> aMessageAttributes)
	{
		String 	queueId = aMessageAttributes.get("queueId");
		String	type  = aMessageAttributes.get("type");
		String 	message = aMessageAttributes.get("message");
		String 	jobId = aMessageAttributes.get("jobId");
		// A message without a jobId takes it from its queue entry.
		if (jobId == null || jobId.isEmpty())
		{
			jobId = iImagingJobs.getJobIdForQueueEntry(queueId);
		}
		String 	taskId = iImagingJobs.getTaskIdForQueueEntry(queueId);
	
		boolean	isTaskRunning = false;
		// Any exception while looking up the task leaves isTaskRunning false, so the message is
		// ignored.
		try
		{
			Hashtable<String, String> taskInfo = TW_TTask.GetTaskInfo(taskId);
			isTaskRunning = !taskInfo.containsKey("Finished");
		}
		catch (Exception e){};
		
		// Messages are processed only when the task and job are known and the task info has no
		// "Finished" entry.
		if(taskId != null && isTaskRunning && jobId != null)
		{
		    TRunningTask	task = iRunningTasks.get(jobId);
			if (task == null)
			{
				task = new TRunningTask();
				
				task.iCurrentSeparation = 0;
				task.iLastInterpretingSurface = 0;
				task.iLastProcessingSurface = 0;
				task.iLastRenderingSurface = 0;
				
				task.iLastInterpretingProgress = 0.0;
				task.iLastProcessingProgress = 0.0;
				task.iLastRenderingProgress = 0.0;
				
				// Calculate the total number of separations and surfaces:
				int[] nrIntSepAndSurface = iImagingJobs.getTotalNumbers(jobId);
				// getTotalNumbers returns the surface count at index 0 and the separation count at
				// index 1.
				task.iNrOfSurfaces = nrIntSepAndSurface[0];
				task.iNrOfSeparations = nrIntSepAndSurface[1];
				
				
				task.iNrOfInterpreting = 0;
				task.iNrOfProcessing = 0;
				task.iNrOfRendering = 0;
				task.iNrOfReceiving = 0;
				task.iNrOfTrapping = 0;
				
				task.iTimeInterpreting = 0;
				task.iTimeProcessing = 0;
				task.iTimeRendering = 0;
				task.iTimeReceiving = 0;
				task.iTimeTrapping = 0;
			
				task.iStartTimeInterpreting = 0;
				task.iStartTimeProcessing = 0;
				task.iStartTimeRendering = 0;
				task.iStartTimeReceiving = 0;
				task.iStartTimeTrapping = 0;
				
				task.iTotalProgress = 0.0;
				iRunningTasks.put(jobId, task);
			}
			
			
			// All five progress types switch stages and are timed. Only interpreting, processing
			// and rendering feed the overall percentage.
			if (type.equals("InterpretingProgress") || type.equals("RenderingProgress") || type.equals("ReceivingProgress") || type.equals("ProcessingProgress") || type.equals("TrappingProgress"))
			{
				String	parameter = aMessageAttributes.get("parameter0");
				
				long		currentTime	= System.currentTimeMillis();
				
				boolean	stageChanged = false;
				if (task.iStage == null || !task.iStage.equals(type))
				{
					stageChanged = true;
					
					// On the first progress message there is no previous stage whose time could be
					// closed.
					if(task.iStage == null)
					{
						String imagingProgress = startNewStage(task, type, parameter, currentTime);
						// Stage names are pushed to the manager only for jobs with at most two
						// surfaces.
						if(task.iNrOfSurfaces <= 2) iPMManager.setStage(jobId, imagingProgress);
					}
					else
					{
						// Adds the time spent in the stage being left, measured from that stage's
						// recorded start time.
						if (task.iStage.equals("InterpretingProgress"))
						{
							task.iTimeInterpreting += currentTime - task.iStartTimeInterpreting;
						}
						if (task.iStage.equals("RenderingProgress"))
						{
							task.iTimeRendering += currentTime - task.iStartTimeRendering;
						}
						
						if (task.iStage.equals("ProcessingProgress"))
						{
							task.iTimeProcessing += currentTime - task.iStartTimeProcessing;
						}
						
						if (task.iStage.equals("ReceivingProgress"))
						{
							task.iTimeReceiving += currentTime - task.iStartTimeReceiving;
						}
						
						if (task.iStage.equals("TrappingProgress"))
						{
							task.iTimeTrapping += currentTime - task.iStartTimeTrapping;
						}
						
						String imagingProgress = startNewStage(task, type, parameter, currentTime);
						if(task.iNrOfSurfaces <= 2) iPMManager.setStage(jobId, imagingProgress);
					}
						
					// Set after startNewStage, so the percentage code below already sees the new
					// stage.
					task.iStage = type;
				}
				else
				{
					// Same stage as before: just count the progress message
					if (type.equals("InterpretingProgress"))
					{
						task.iNrOfInterpreting++;
					}
					if (type.equals("RenderingProgress"))
					{
						task.iNrOfRendering++;
					}
					if (type.equals("ProcessingProgress"))
					{
						task.iNrOfProcessing++;
					}
					if (type.equals("ReceivingProgress"))
					{
						task.iNrOfReceiving++;
					}
				}
				
				// A changed stage always recalculates; otherwise messages arriving within
				// iProgressTimeout ms are counted but leave the percentages unchanged.
				if (stageChanged || currentTime - task.iTimer > iProgressTimeout)
				{
					task.iTimer = currentTime;

					if (parameter != null)
					{
						// parameter0 holds the zero-based surface index; an index at or beyond
						// iNrOfSurfaces is skipped.
						int surfaceIdx = Integer.parseInt(parameter);
						if (surfaceIdx < task.iNrOfSurfaces)
						{
							// "value" holds that surface's progress within the current stage, in
							// percent.
							Double progress = Double.parseDouble(aMessageAttributes.get("value"));
							
							
							if (task.iStage.equals("InterpretingProgress"))
							{
								// Messages for an earlier surface are ignored, and a stored value
								// is replaced only by a higher one, so each stage percentage only
								// rises.
								if (surfaceIdx >= task.iLastInterpretingSurface)
								{
									task.iLastInterpretingSurface = surfaceIdx;
									
									// The surface part uses integer division: surface 1 of 3 at 50
									// gives 100/3 = 33 plus 50/3 ≈ 16.67, about 49.67.
									double calculatedProgress = ((surfaceIdx * 100) / task.iNrOfSurfaces) + (progress	/ task.iNrOfSurfaces);
									if (calculatedProgress > task.iLastCalculatedInterpretingProgress)
									{
										task.iLastCalculatedInterpretingProgress = calculatedProgress;
										task.iLastInterpretingProgress = progress;
									}
								}
							}
							
							if (task.iStage.equals("RenderingProgress"))
							{
								if (surfaceIdx >= task.iLastRenderingSurface)
								{
									task.iLastRenderingSurface = surfaceIdx;
									
									double calculatedProgress = ((surfaceIdx * 100) / task.iNrOfSurfaces) + (progress	/ task.iNrOfSurfaces);
									if (calculatedProgress > task.iLastCalculatedRenderingProgress)
									{
										task.iLastCalculatedRenderingProgress = calculatedProgress;
										task.iLastRenderingProgress = progress;
									}
								}
							}
							
							if (task.iStage.equals("ProcessingProgress"))
							{
								if (surfaceIdx >= task.iLastProcessingSurface)
								{
									// Check if there is a new separation or not
									if(surfaceIdx == task.iLastProcessingSurface )
									{
										// current surface was already started processing
										// check if the last processing progress is less the currentProgress
										// if so, then there was already used a new Separation:
										if(task.iLastProcessingProgress - progress > 50 && 
												task.iCurrentSeparation < (task.iNrOfSeparations - 1))
										{
											task.iCurrentSeparation++;
										}
									}
									else
									{
										//  reset the calculated progress of the new surface
										task.iLastProcessingSurface = surfaceIdx;
										// A later surface restarts the separation count and clears
										// the stored processing percentage.
										task.iCurrentSeparation = 0;
										task.iLastCalculatedProcessingProgress = 0.;
									}
									
									// calculate the total processing progress by slot
									
									double calculatedProgress = (task.iLastProcessingSurface * 100 + progress) / task.iNrOfSurfaces;
									
									// limit the progress to 100%
									if (calculatedProgress > 100)calculatedProgress = 100.;  
									
									// Example: surface 1 of 4 at 40 gives (100 + 40) / 4 = 35,
									// which is kept only if it exceeds the stored value.
									if (calculatedProgress > task.iLastCalculatedProcessingProgress)
									{
										task.iLastCalculatedProcessingProgress = calculatedProgress;
										task.iLastProcessingProgress = progress;
									}
								}
							}
							
							// Example: interpreting 100, processing 50 and rendering 0 give 15 +
							// 30 + 0 = 45.
							double totalProgress = (task.iInterpretingDK * task.iLastCalculatedInterpretingProgress) + (task.iRenderingDK * task.iLastCalculatedRenderingProgress) + (task.iProcessingDK * task.iLastCalculatedProcessingProgress);
							if (totalProgress > 100)totalProgress = 100;
							// A total below 1 is raised to 1, so the first report after progress
							// has started is never 0.
							if ((int)totalProgress == 0) totalProgress = 1;
							// Only a rise in the whole-number percentage reaches setProgress, so
							// the reported progress never goes down for a job.
							if ((int)totalProgress > task.iTotalProgress)
							{
							    iPMManager.setProgress(jobId, (int)totalProgress);
								task.iTotalProgress = totalProgress;
							}
						}
					}
				}
			}
			else if (type.equals("failure"))
			{
				addLocalizedMessage(jobId, aMessageAttributes);
				iPMManager.log(jobId, message);
				// Storing the failure text as the stage makes the next progress message take the
				// stage-change path.
				task.iStage = message;
			}
			else if (type.equals("warning"))
			{
				// addLocalizedMessage returns true once it has handed a message to the manager.
				// The raw text is logged only when no moduleID and messageID pair was present.
				if (!addLocalizedMessage(jobId, aMessageAttributes) && message != null && !message.isEmpty())
				{
					iPMManager.log(jobId, message);
				}

				// A warning flags the job even when its text was empty.
				iPMManager.setWarning(jobId);
			}
			else if (type.equals("info"))
			{
				if (!addLocalizedMessage(jobId, aMessageAttributes) && message != null && !message.isEmpty())
				{
					iPMManager.log(jobId, message);
				}
			}
			else if (type.equals("error"))
			{
				if (!addLocalizedMessage(jobId, aMessageAttributes) && message != null && !message.isEmpty())
				{
					// Unlike warnings and info, an unlocalized error becomes a job message rather
					// than a log line.
					iPMManager.addMessage(jobId, message);
				}
			}
			else if (type.equals("JobStarted"))
			{
				iPMManager.setStage(jobId, "Imaging.JobStarted");
			}
			else if (type.equals("Completed") || type.equals("Removed"))
			{
				// These are the totals accumulated at stage changes.
				iPMManager.log(jobId, "Time in Interpreting stage: " + task.iTimeInterpreting	+ "ms" + "\n" + 
	                                  "Time in Processing stage: "   + task.iTimeProcessing  	+ "ms" + "\n" +
	                                  "Time in Rendering stage: " 	 + task.iTimeRendering   	+ "ms" + "\n" + 
	                                  "Time in Receiving stage: "	 + task.iTimeReceiving   	+ "ms"); 
				
				// The state is dropped before finish, so a later message for the same jobId starts
				// from fresh state.
				iRunningTasks.remove(jobId);
				
				iPMManager.log(jobId, "Finishing job with status " + type);
			    iPMManager.finish(jobId, true);
			}
			else if (type.equals("Waiting") || type.equals("Running") || type.equals("JobFinished"))
			{
				if(message != null && !message.isEmpty())
				{
					iPMManager.log(jobId, message + " @ " + type);
				}
				
				if (type.equals("JobFinished"))
				{
					String status = aMessageAttributes.get("value");
					// Success only marks the job Completed in ImagingJobs. Any other status
					// reports an error and finishes the job as failed.
					if (status.equals("Success"))
					{
						iPMManager.log(jobId, "Updating job with status " + status);
						iImagingJobs.updateStatus(jobId, "Completed");
					}
					else
					{
					    iPMManager.reportError(jobId);
						iPMManager.log(jobId, "Finished job has status " + status);
					    iPMManager.finish(jobId, false);
					}
				}
			}
			else if (type.equals("event"))
			{
				// An event marks the job Busy and logs its text.
				iImagingJobs.updateStatus(jobId, "Busy");
				if (message != null && !message.isEmpty()) iPMManager.log(jobId, message);
		    }
			else if (type.equals("JobMaxMemUsage")) {
			    String maxUsed = aMessageAttributes.get("value");
                iPMManager.log(jobId, "Maximum Memory Usage: "  + maxUsed +" MB.");
			    
			}
			else if(type.equals("JobCPUTimeElapsed")) {
			    String time =      aMessageAttributes.get("value");
	            iPMManager.log(jobId, "CPU time to rip job: "  + time +" seconds.");
			}
			else if(type.equals("JobTimeElapsed")) {
			    String time =      aMessageAttributes.get("value");
			    iPMManager.log(jobId, "Elapsed time to rip job: "  + time +" seconds.");
			}
			else
			{
				// Any other message type is only logged
				if (message != null && !message.isEmpty()) iPMManager.log(jobId, message);
			}
			
			// Every accepted message, of any type, refreshes the job's time in ImagingJobs.
			iImagingJobs.updateTime(jobId, System.currentTimeMillis());
		}
	}
	
	/**
	 * Records the start time and bumps the counter of the stage being entered. It returns the
	 * manager's stage key, "Imaging." plus the type, or null for any other type.
	 */
	private String startNewStage(TRunningTask aTask, String aType, String aParameter, long aStartTime)
	{
	    String imagingStage = null;
	    
		if (aType.equals("InterpretingProgress"))
		{
			aTask.iStartTimeInterpreting = aStartTime;
			aTask.iNrOfInterpreting++;
			imagingStage = "Imaging.InterpretingProgress";
		}
		if (aType.equals("RenderingProgress"))
		{
			aTask.iStartTimeRendering = aStartTime;
			aTask.iNrOfRendering++;
			imagingStage = "Imaging.RenderingProgress";
		}
		
		if (aType.equals("ProcessingProgress"))
		{
			aTask.iStartTimeProcessing = aStartTime;
			aTask.iNrOfProcessing++;
			imagingStage = "Imaging.ProcessingProgress";
		}
		
		if (aType.equals("ReceivingProgress"))
		{
			aTask.iStartTimeReceiving = aStartTime;
			aTask.iNrOfReceiving++;
			imagingStage = "Imaging.ReceivingProgress";
		}
		
		if (aType.equals("TrappingProgress"))
		{
			aTask.iStartTimeTrapping = aStartTime;
			aTask.iNrOfTrapping++;
			imagingStage = "Imaging.TrappingProgress";
		}
		return imagingStage;
	}
	
	/**
	 * Turns a message carrying moduleID and messageID into a localized job message with its
	 * parameters. It returns true whenever both IDs are present, including when it falls back to
	 * the raw text.
	 */
	private boolean addLocalizedMessage(String aJobId, Hashtable<String, String> aMessageAttributes)
	{
	   Object loc[] = null;
	   boolean rv = false;
	   String moduleId  = aMessageAttributes.get("moduleID");
	   String messageId = aMessageAttributes.get("messageID");
       
        if (moduleId != null && messageId != null)
        {
            Vector<String>  parms = new Vector<String>();
            String  nextParm;
            int     nrOfParms = 0;
            // Collects parameter0, parameter1 and so on, stopping at the first missing index, so a
            // parameter after a gap is never read.
            do
            {
                nextParm = aMessageAttributes.get("parameter" + Integer.toString(nrOfParms));
                if (nextParm != null){
                    parms.add(nextParm);
                    nrOfParms++;
                }
            }
            while (nextParm != null);
            nrOfParms = parms.size();
            String  locKey;
            String  translate;
            //The intent of the loop is test successively for less and less
            //parms until we find a match.
            do
            {
				// Tries keys with fewer and fewer placeholders. With two parameters on module M
				// and message X it tries "M.X{0}{1}", then "M.X{0}", then "M.X". A translation
				// that still contains the messageId counts as no match.
				locKey = moduleId + "." + messageId;
				for (int i=0; i < nrOfParms; i++){
					locKey = locKey + "{" + Integer.toString(i) + "}";
				}
				translate = Loc.translate(locKey, parms.toArray());
			
				nrOfParms--;
            } while (translate.contains(messageId) && nrOfParms >= 0);
            
            // If no key variant matched, the raw message is used, or the messageId when the
            // message is empty.
            if (translate.contains(messageId))
            {
                String msg = aMessageAttributes.get("message");
                if (msg == null || msg.isEmpty()){msg = messageId;}

               iPMManager.addMessage(aJobId, msg);
             }else{
            	 // locKey is the last key tried, which is the one that matched.
            	 iPMManager.addMessage(aJobId, locKey, parms.toArray());
            }
            rv = true;
        }
		return rv;
	}
}
