/*
 * Keeps the imaging jobs sent to the device in a list that is mirrored in a records file keyed by
 * job id. The constructor reloads every stored job, or starts a fresh empty file when the file is
 * absent or unreadable. add and remove change the file first and the list second. Lookups by task
 * id scan from index 0, while lookups by job id or queue id start at iLastIndex and wrap around.
 * Only updateStatus writes a change back to the file.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.utl.dbase.BGRecordsFile;
import com.ralletor.bg.core.server.utl.dbase.RecordsFileException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/*
 * This class will keep track of each job that is send to the Pixel Machine
 */
public class ImagingJobs extends Vector<ImagingJob>
{
	private static final long serialVersionUID = 1L;
	/**
	 * Job states shared with ImagingJobsObserver, which turns Completed into Success before
	 * finishing a job and also finishes jobs that are in Success or Failed.
	 */
	static final String sStatusBusy = "Busy";
	static final String sStatusCompleted = "Completed";
	static final String sStatusSuccess = "Success";
	static final String sStatusFailure = "Failed";
	private File iPersistenceFile = null;
	private BGRecordsFile iPersistenceRecords = null;
	/**
	 * Start position of the wrap-around searches; it must stay below size(), so each of those
	 * searches first resets it to 0 when the list has shrunk.
	 */
	private int iLastIndex = 0;
	
	public ImagingJobs(String aPersistenceFile)
	{
		super(30);
		try 
		{
			iPersistenceFile = new File(aPersistenceFile);
			if(iPersistenceFile.exists()) 
			{
				iPersistenceRecords = new BGRecordsFile(aPersistenceFile, "rwd");
				Enumeration lKeys = iPersistenceRecords.enumerateKeys();
				while(lKeys.hasMoreElements())
				{
					String lKey = (String)lKeys.nextElement();
					ImagingJob lImagingJob = (ImagingJob)(iPersistenceRecords.GetObject(lKey));
					super.addElement(lImagingJob);
				}
			} 
			else 
			{
				createEmptyPersistenceFile(aPersistenceFile);
			}
		} 
		catch (RecordsFileException iException ) 
		{
			iException.printStackTrace();
			createEmptyPersistenceFile(aPersistenceFile);
		} 
		catch (IOException iException ) 
		{
			iException.printStackTrace();
			createEmptyPersistenceFile(aPersistenceFile);
		}
	}
	
	/**
	 * Builds the job with progress 0 and stores it under aJobId; because the insert comes first, a
	 * failed insert leaves the list unchanged and only prints the stack trace.
	 */
	public void add(String aTaskId, 
			String aJobId,
            String aQueueId,
			String jdf, 
			String returnJdf, 
			String device, 
			String aHost, 
			int aPort,
			long aTime, 
			String aStatus,
			int aNrOfSurfaces,
			int aNrOfSeparations,
			boolean aEndInWarning,
			ImagingPostRIPTask aPostRIPTask)
	{
		ImagingJob lImagingJob = new ImagingJob(aQueueId, aJobId, aTaskId, jdf, returnJdf, device, aHost, aPort, aTime, aStatus, aNrOfSurfaces, aNrOfSeparations, aEndInWarning, aPostRIPTask);
		try 
		{
			iPersistenceRecords.InsertObject(aJobId, lImagingJob);
			super.addElement(lImagingJob);
			// Pointing iLastIndex at the new job makes the next lookup by job id start at the
			// newest entry.
			iLastIndex = super.size() - 1;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the record first and then the list entry found by getJobIndex; any exception is
	 * printed and swallowed.
	 */
	public void remove(String aJobId)
	{
		try {
			iPersistenceRecords.deleteRecord(aJobId);
			super.remove(getJobIndex(aJobId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Keeps iLastIndex valid after the list shrank: removing the last of 3 jobs sets
		// iLastIndex to 2 in getJobIndex, which leaves size 2, so it is reset to 0.
		if(iLastIndex >= super.size())
		{
			iLastIndex = 0;
		}
	}
	
	/*
	 * Find the job id of a job for queue entry aQueueId, searching from the last used index.
	 */
	String getJobIdForQueueEntry(String aQueueId)
	{
		String lJobId = null;
		
		if(iLastIndex >= super.size())
		{
			iLastIndex = 0;
		}
		
		if (super.size() > 0)
		{
			// Circular scan: with 4 jobs and iLastIndex 2 it checks 2, 3, 0, 1 and stops when the
			// index comes back to 2; unlike getJobIndex it leaves iLastIndex where it was.
			int lStartIndex = iLastIndex;
			do
			{		
				final ImagingJob lImagingJob = super.get(lStartIndex);
				if (lImagingJob.iQueueId.equalsIgnoreCase(aQueueId))
				{
					lJobId = lImagingJob.iJobId;
					break;
				}
				
				if(++lStartIndex >= super.size())
				{
					lStartIndex = 0;
				}
			} while(lStartIndex != iLastIndex);
		}
		return lJobId;	
	}
	
	/*
	 * Find the task id of a job for queue entry aQueueId, searching from the last used index.
	 */
	String getTaskIdForQueueEntry(String aQueueId)
	{
		String lTaskId = null;
		
		if(iLastIndex >= super.size())
		{
			iLastIndex = 0;
		}
		
		if (super.size() > 0)
		{
			int lStartIndex = iLastIndex;
			do
			{		
				final ImagingJob lImagingJob = super.get(lStartIndex);
				if (lImagingJob.iQueueId.equalsIgnoreCase(aQueueId))
				{
					lTaskId = lImagingJob.iTaskId;
					break;
				}
				
				if(++lStartIndex >= super.size())
				{
					lStartIndex = 0;
				}
			} while(lStartIndex != iLastIndex);
		}
		return lTaskId;	
	}
	
	/*
	 * Find the TaskId the job with id aJobId belongs to.
	 */
	String getTaskIdForJobId(String aJobId)
	{
		String lTaskId = null;
		int lImagingJobIndex = getJobIndex(aJobId);
		if (lImagingJobIndex >= 0)
		{
			final ImagingJob lImagingJob = super.get(lImagingJobIndex);
			lTaskId = lImagingJob.iTaskId;
		}
		
		return lTaskId;	
	}
	
	/**
	 * Any Failed job of the task wins at once, otherwise any Busy job gives Busy; Completed, no
	 * matching job or a null id all give Success. For example, Success, Busy, Failed gives Failed.
	 */
	public String getStatus(String aTaskId)
	{
		String lStatus = sStatusSuccess;

		if(aTaskId != null)
		{
			for(int lIndex = 0; lIndex < super.size(); lIndex++)
			{
				ImagingJob lImagingJob = (ImagingJob)super.get(lIndex);
				if (lImagingJob.iTaskId.equalsIgnoreCase(aTaskId))
				{
					if(lImagingJob.iStatus.equals(sStatusFailure))
					{
						lStatus = sStatusFailure;
						break;// break for loop
					}
					else if(lImagingJob.iStatus.equals(sStatusBusy))
					{
						lStatus = sStatusBusy;
					}
				}
			}
		}

		return(lStatus);
	}
	
	/**
	 * Collects the JDF of every job of the task in list order and returns null, not an empty
	 * vector, when no job matches; getReturnJdf works the same way.
	 */
	public Vector<String> getJdf(String aTaskId)
	{
		Vector<String> lJdfs = null;
		for(int lIndex = 0; lIndex < super.size(); lIndex++)
		{
			ImagingJob lImagingJob = (ImagingJob)super.get(lIndex);
			if (lImagingJob.iTaskId.equalsIgnoreCase(aTaskId))
			{
				if(lJdfs == null)
				{
					lJdfs = new Vector<String>();
				}
				lJdfs.add(lImagingJob.iJdf);
			}
		}
		return(lJdfs);
	}
	
	public Vector<String> getReturnJdf(String aTaskId)
	{
		Vector<String> lReturnJdfs = null;
		for(int lIndex = 0; lIndex < super.size(); lIndex++)
		{
			ImagingJob lImagingJob = (ImagingJob)super.get(lIndex);
			if (lImagingJob.iTaskId.equalsIgnoreCase(aTaskId))
			{
				if(lReturnJdfs == null)
				{
					lReturnJdfs = new Vector<String>();
				}
				lReturnJdfs.add(lImagingJob.iReturnJdf);
			}
		}
		return(lReturnJdfs);
	}
	
	public String getDeviceName(String aTaskId)
	{
		String lDeviceName = null;
		int lIndex = 0;
		while(lIndex < super.size())
		{
			ImagingJob lImagingJob = (ImagingJob)super.get(lIndex);
			// aTaskId must not be null, since it is the receiver of equalsIgnoreCase; the device
			// of the first matching job is returned, or null.
			if (aTaskId.equalsIgnoreCase(lImagingJob.iTaskId))
			{
				lDeviceName = lImagingJob.iDevice;
				break;
			}
			lIndex++;
		}
		return(lDeviceName);
	}
	
	/**
	 * Changes only the job in the list while the record in the file keeps its stored flag;
	 * setProgress and updateTime behave the same way.
	 */
	public void setWarning(String aJobId)
	{
		int lImagingJobIndex = getJobIndex(aJobId);
		if (lImagingJobIndex >= 0)
		{
			ImagingJob lImagingJob = (ImagingJob)super.get(lImagingJobIndex);
			lImagingJob.iEndInWarning = true;
		}
	}
	
	public void setProgress(String aJobId, int aProgress)
	{
		int lImagingJobIndex = getJobIndex(aJobId);
		if (lImagingJobIndex >= 0)
		{
			ImagingJob lImagingJob = (ImagingJob)super.get(lImagingJobIndex);
			lImagingJob.iProgress = aProgress;
		}
	}
	
	/**
	 * Returns the integer mean of the progress of the task's jobs, so 50 and 75 give 125 / 2 = 62;
	 * it is 0 when the task id is null or has no jobs.
	 */
	public int getProgress(String aTaskId)
	{
		int lProgress = 0;
		
		if(aTaskId != null)
		{
			int lNrOfJobs = 0;
			for(int lIndex = 0; lIndex < super.size(); lIndex++)
			{
				ImagingJob lImagingJob = (ImagingJob)super.get(lIndex);
				if (aTaskId.equalsIgnoreCase(lImagingJob.iTaskId))
				{
					lNrOfJobs++;
					lProgress += lImagingJob.iProgress;
				}
			}
			
			if(lNrOfJobs > 0)
			{
				lProgress /= lNrOfJobs;
			}
		}
		
		return(lProgress);
	}
	
	void updateTime(String aJobId, long aTime)
	{
		int lImagingJobIndex = getJobIndex(aJobId);
		if(lImagingJobIndex >= 0)
		{
			ImagingJob lImagingJob = (ImagingJob)super.get(lImagingJobIndex);
			lImagingJob.iTime = aTime;
		}
	}
  
	/**
	 * Rewrites the stored record with the new status and then sets the same status on the list
	 * entry; a RecordsFileException skips both steps without any output.
	 */
	void updateStatus(String aJobId, String aStatus)
	{
		try 
		{
			ImagingJob lImagingJob = (ImagingJob)(iPersistenceRecords.GetObject(aJobId));
			lImagingJob.iStatus = aStatus;
			iPersistenceRecords.UpdateObject(aJobId, lImagingJob);
			int lImagingJobIndex = getJobIndex(aJobId);
			if (lImagingJobIndex >= 0)
			{
				lImagingJob = (ImagingJob)super.get(lImagingJobIndex);
				lImagingJob.iStatus = aStatus;
			}
		} 
		catch (RecordsFileException e) 
		{
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	public int[] getTotalNumbers(String aJobId)
	{
		int lNumbers[] = new int[2];
		
		try 
		{
			ImagingJob lImagingJob = (ImagingJob)(iPersistenceRecords.GetObject(aJobId));
			lNumbers[0] = lImagingJob.iNrOfSurfaces;
			lNumbers[1] = lImagingJob.iNrOfSeparations;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return(lNumbers);
	}
	
	/**
	 * Closes, deletes and recreates the file under the same path; each step's failure is swallowed
	 * so the next still runs, as in the constructor where no records file is open yet.
	 */
	private void createEmptyPersistenceFile(String aPersistenceFile)
	{
		//: closing database
		try
		{
			iPersistenceRecords.close();
		}
		catch (Exception iERROR) { }
		finally
		{
			iPersistenceRecords = null;
		}
		//: removing file
		try
		{
			iPersistenceFile.delete();
		}
		catch (Exception iInnerERROR) { }
		finally
		{
			iPersistenceFile = null;
		}
		//: creating a new database
		try
		{
			iPersistenceFile = new File(aPersistenceFile);
			iPersistenceRecords = new BGRecordsFile(aPersistenceFile, 0);
		}
		catch (RecordsFileException iException ) 
		{
			iException.printStackTrace();
		}
		catch(IOException iException)
		{
			iException.printStackTrace();
		}
	}
	
	/**
	 * Returns the list index of aJobId, compared ignoring case, or -1; a hit also becomes the new
	 * iLastIndex, so repeated calls for the same job find it on the first check.
	 */
	private int getJobIndex(String aJobId)
	{
		int lIndex = -1;
		
		if(iLastIndex >= super.size())
		{
			iLastIndex = 0;
		}
		
		if (super.size() > 0)
		{
			int lStartIndex = iLastIndex;
			do
			{		
				final ImagingJob lImagingJob = super.get(lStartIndex);
				if (lImagingJob.iJobId.equalsIgnoreCase(aJobId))
				{
					lIndex = lStartIndex;
					iLastIndex = lStartIndex;
					break;
				}
				
				if(++lStartIndex >= super.size())
				{
					lStartIndex = 0;
				}
			} while(lStartIndex != iLastIndex);
		}
		
		return lIndex;
	}	
}
