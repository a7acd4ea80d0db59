package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.taskwrapper.TW_TTask;

import java.sql.Time;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/*
 * This class will keep running forever and make sure that the taskwrapper tasks
 * are completed when a PM_TConnection job has finished printing all the surfaces.
 */
public class ImagingJobsObserver implements Runnable 
{
	private static final Logger sLogger = Logger.getLogger(ImagingJobsObserver.class);
	/**
	 * This is static but is set by the constructor, so a second observer replaces the list for all
	 * instances.
	 */
	private static ImagingJobs sImagingJobs;
	private long iSleepTime;
	Vector<PM_TDevice> devices;
	boolean lastPMWorking = false;
	PM_TConnection lastConnection = null;
	private static long extra;
	private Vector <String> itemsToBeRemoved;
	private Vector <String> itemsToBeFinished;
	private PM_TResourcePool iPMResourcePool;
	private PM_TManager iPMManager;
	
	public ImagingJobsObserver(ImagingJobs aImagingJobs, int aSleepTime, PM_TResourcePool aPMResourcePool, PM_TManager aPMManager)
	{
		sImagingJobs = aImagingJobs;
		// Seconds to milliseconds. For example, 30 gives 30000.
		iSleepTime = aSleepTime * 1000;//time is in seconds
		Time extraTime = new Time(iSleepTime);
		// The Time round trip keeps the millisecond value, so extra equals iSleepTime.
		extra = extraTime.getTime();
		iPMResourcePool = aPMResourcePool;
		iPMManager = aPMManager;
	}
	
	@Override
	public void run() 
	{
		while(true)
		{
			try 
			{	
				// Job ids are only collected during the scan and acted on afterwards, so the list
				// is not changed while it is walked by index.
				itemsToBeRemoved = new Vector<String>();
				itemsToBeFinished = new Vector<String>();
				devices = iPMManager.getRealDevices();
				
				long lCurrentTime = System.currentTimeMillis();
				for(int lIndex = 0; lIndex < sImagingJobs.size(); lIndex++)
				{
					
					ImagingJob lImagingJob = sImagingJobs.get(lIndex);
					String lStatus = lImagingJob.iStatus;
					if(lStatus.equals(ImagingJobs.sStatusBusy))//rip busy
					{ 
						// A busy job is only checked again once its time stamp is older than one
						// sleep period. Refreshing iTime below postpones the next check.
						if(lImagingJob.iTime + extra < lCurrentTime) //this job was not checked for longer than the sleep time
						{
							//check if there is still a connection for this job
							PM_TConnection lPixelMachine = null;
						
							//check if job is still a valid job (host, port and device name match with available ones)
							for(int devIndex = 0; devIndex < devices.size(); devIndex++)
							{
								if(devices.get(devIndex).getName().equalsIgnoreCase(lImagingJob.iDevice))
								{
									lPixelMachine = devices.get(devIndex).getPixelMachine();
									String lHost = lPixelMachine.getHost();
									int lPort = lPixelMachine.getPort();
									if(!lHost.equalsIgnoreCase(lImagingJob.iHost) || (lPort != lImagingJob.iPort))
									{
										lPixelMachine = null;
									}
								}
							}
							
							if(lPixelMachine != null)
							{
								//check if the queue indicated by a queue entry id has a unique id, => only have to check for jobs that are not yet checked
								if(queueIDIsUnique(lImagingJob, lIndex))
								{
									try
									{
										String lQueueEntry = lPixelMachine.getQueueEntryStatus(lImagingJob.iQueueId);
										// An empty status string means the queue entry is gone. If
										// the call throws, iTime is left as it is, so the job is
										// retried next pass.
										if(lQueueEntry.isEmpty())
										{
											//there was no entry => we have to finish the job, a new entry will be created if required
											sLogger.debug("No queue entry for job " + lImagingJob.iJobId + "(queueId: " + lImagingJob.iQueueId + ") on " + lImagingJob.iDevice);
											itemsToBeFinished.add(lImagingJob.iJobId);
										}	
										else
										{
											//there is still a job that is being handled correctly
											lImagingJob.iTime = lCurrentTime;
										}
									}
									catch(Exception e)
									{
										sLogger.debug("No info on job " + lImagingJob.iJobId + "(queueId: " + lImagingJob.iQueueId + ") on " + lImagingJob.iDevice);
									}
								}
								else
								{
									//it is not unique so we can remove the job
									sLogger.debug("Remove job " + lImagingJob.iJobId + "(queueId: " + lImagingJob.iQueueId + ") on " + lImagingJob.iDevice);
									itemsToBeRemoved.add(lImagingJob.iJobId);
								}
							}
							else
							{
								sLogger.debug("Missing job " + lImagingJob.iJobId + "(queueId: " + lImagingJob.iQueueId + ") on " + lImagingJob.iDevice);
								//there was no device => finish the task
								try
								{
									// Finishes the task with code 5 only if it is not already
									// marked Finished. Errors are ignored, and the job is removed
									// either way.
									Hashtable lTaskProperties = TW_TTask.GetTaskInfo(lImagingJob.iTaskId);
									if(!lTaskProperties.containsKey("Finished"))
									{
										TW_TTask.FinishTask(lImagingJob.iTaskId, 5);
									}
								}
								catch(Exception e) { }
		
								//remove the job from the list
								itemsToBeRemoved.add(lImagingJob.iJobId);
							} 
						}
					}
					else if(lStatus.equals(ImagingJobs.sStatusCompleted))
					{
						// Completed becomes Success in both the list and the file before the job
						// is finished.
						sImagingJobs.updateStatus(lImagingJob.iJobId, ImagingJobs.sStatusSuccess);
						itemsToBeFinished.add(lImagingJob.iJobId);
					}
					else//success or failure
					{
						// Success and Failed jobs are handed to finish on every pass while they
						// stay listed.
						itemsToBeFinished.add(lImagingJob.iJobId);
					}
				}
				
				//finish the jobs that need to be finished
				for(int lIndex = 0; lIndex < itemsToBeFinished.size(); lIndex++)
				{
					String lJobId = itemsToBeFinished.get(lIndex);
					sLogger.info("Finishing job " + lJobId);
					iPMManager.finish(lJobId, true);
				}
				itemsToBeFinished = null;
				//remove the jobs that are no longer valid
				for(int lIndex = 0; lIndex < itemsToBeRemoved.size(); lIndex++)
				{
					sImagingJobs.remove(itemsToBeRemoved.get(lIndex));
				}
				itemsToBeRemoved = null;
	
				// Exceptions are caught so the loop never ends. One thrown before this sleep
				// is followed by the same sleep in its catch, and an interrupt does not stop the thread.
				Thread.sleep(iSleepTime);
			} 
			catch (InterruptedException lInterruptedException) 
			{
				lInterruptedException.printStackTrace();
			}
			catch (Exception lException) 
			{
				lException.printStackTrace();
				try
				{
					Thread.sleep(iSleepTime);
				}
				catch (InterruptedException lInterruptedException)
				{
					lInterruptedException.printStackTrace();
				}
			} 
		}
	}
	
	/*
	 * Check that no later job in the list has the same host, port and queue id
	 * while belonging to another task.
	 */
	private boolean queueIDIsUnique(ImagingJob aImagingJob, int aStartIndex)
	{
		//now we know that there was a connection for this job
		boolean lIsUnique = true;
		
		// Only later entries are compared, so among duplicates the last one in the list counts as
		// unique. An entry with the same task id is not a conflict.
		for(int lIndex = aStartIndex + 1; lIndex < sImagingJobs.size(); lIndex++)
		{
			ImagingJob lImagingJob = sImagingJobs.get(lIndex);
			if(lImagingJob.iHost.equalsIgnoreCase(aImagingJob.iHost) && 
				(lImagingJob.iPort == aImagingJob.iPort) && 
				lImagingJob.iQueueId.equalsIgnoreCase(aImagingJob.iQueueId) &&
				 !lImagingJob.iTaskId.equalsIgnoreCase(aImagingJob.iTaskId))
			{
				lIsUnique = false;
				break;
			}
		}
		
		return lIsUnique;
	}
}
