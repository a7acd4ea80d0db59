package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.utl.dbase.BGRecordsFile;
import com.ralletor.bg.core.server.utl.dbase.RecordsFileException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class that maintains an in memory queue for completed imaging jobs. 
 * Status information like progress could be retrieved from this queue and sent to the UI.
 *
 */
public class ImagingJobs extends Vector<ImagingJob>
{
	private static final long serialVersionUID = 1L;

	static final String sStatusBusy = "Busy";
	static final String sStatusCompleted = "Completed";
	static final String sStatusSuccess = "Success";
	static final String sStatusFailure = "Failed";
	/**
	 * This class maintains an ImagingJob object for each completed imaging job. This ImagingJob object contains all data needed for sending back to client after printing.
	 * These ImagingJob object is make persistent on disk using a BGRecordsFile object.
	 */
	private File iPersistenceFile = null;
	private BGRecordsFile iPersistenceRecords = null;
	private int iLastIndex;
	
	/**
	 * Reloads every stored job when the file exists, otherwise starts a new empty store. A
	 * RecordsFileException or IOException while opening or reading also ends in a new empty store,
	 * so a damaged file never stops construction.
	 */
	public ImagingJobs(String aImagingJobsQueueFile) {
		super(30);
		iLastIndex = 0;
		//First try to reload the queue from disk
		Enumeration i;
		try
		{
			iPersistenceFile = new File(aImagingJobsQueueFile);
			if(iPersistenceFile.exists())
			{
				iPersistenceRecords = new BGRecordsFile(aImagingJobsQueueFile,"rwd");
				//Read all stored imaging job records
				for(i = iPersistenceRecords.enumerateKeys(); i.hasMoreElements(); )
				{
					String lJobId = (String)i.nextElement();
					ImagingJob lJob = (ImagingJob)iPersistenceRecords.GetObject(lJobId);
					// A key whose stored object comes back null is skipped and not added to
					// memory.
					if(lJob != null)
						super.addElement(lJob);
				}
			}
			else
			{
				//File does not exist create empty persistence storage
				createEmptyPersistenceFile(aImagingJobsQueueFile);
			}
		}
		catch(RecordsFileException ex)
		{
			//In some cases the stored file can be corrupted. Try to recover from this by deleting the old file.
			ex.printStackTrace();
			createEmptyPersistenceFile(aImagingJobsQueueFile);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			createEmptyPersistenceFile(aImagingJobsQueueFile);
		}
	}
	
	public void add(final String aTaskId, 
					final String aJobId,
					final String aQueueId,
					final String aJdf,
					final String aReturnJdf,
					final String aDevice,
					final String aSourcFile,
					final int aNrOfSurfaces,
					final long aTime,
					final String aColorStrategy,
					final int aNrOfSeparations,
					final int aNrCopies,
					final boolean aIgnoreVerifySize,
					final ImagingPostRIPTask aCaller)
	{
		ImagingJob lJob = new ImagingJob(aQueueId, aJobId, aTaskId, aJdf, aReturnJdf, aDevice, aSourcFile, aNrOfSurfaces, aTime, aColorStrategy, aNrOfSeparations, aNrCopies,	aIgnoreVerifySize, aCaller);
		try {
			// The record is written to disk before the job joins the vector. If the insert throws,
			// the job is not kept in memory either, and the exception is only printed.
			iPersistenceRecords.InsertObject(aJobId,lJob);
			super.addElement(lJob);
			// The next circular lookup starts at the newest job.
			iLastIndex = super.size()-1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void remove(String aJobId)
	{
		int lIndex;
		try {
			// The disk record is deleted first. If that throws, the in-memory entry is left in
			// place.
			iPersistenceRecords.deleteRecord(aJobId);
			lIndex = getJobIndex(aJobId);
			super.remove(lIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Keeps the scan start index inside the vector after it shrank.
		if(iLastIndex >= super.size())
			iLastIndex=0;
	}
	
	/**
	 * Circular scan from iLastIndex with a case-insensitive queue id match. Returns the first
	 * hit's job id, or null when the vector is empty or nothing matches. Unlike getJobIndex, it
	 * never moves iLastIndex.
	 */
	String getJobIdForQueueEntry(String aQueueId)
	{
		ImagingJob lJob;
		int lIndex;
		String lJobId = null;
		if(iLastIndex >= super.size())
			iLastIndex=0;
		if(super.size() > 0)
		{
			lIndex = iLastIndex;
			do
			{
				lJob = super.get(lIndex);
				if(lJob.iQueueId.equalsIgnoreCase(aQueueId))
				{
					lJobId = lJob.iJobId;
					break;
				}
				lIndex++;
				if(lIndex >= super.size())
					lIndex = 0;
			}while(lIndex != iLastIndex);
		}
		return lJobId;
	}
	
	/**
	 * Same circular scan as getJobIdForQueueEntry, but returns the task id.
	 */
	String getTaskIdForQueueEntry(String aQueueId)
	{
		ImagingJob lJob;
		int lIndex;
		String lTaskId = null;
		if(iLastIndex >= super.size())
			iLastIndex=0;
		if(super.size() > 0)
		{
			lIndex = iLastIndex;
			do
			{
				lJob = super.get(lIndex);
				if(lJob.iQueueId.equalsIgnoreCase(aQueueId))
				{
					lTaskId = lJob.iTaskId;
					break;
				}
				lIndex++;
				if(lIndex >= super.size())
					lIndex = 0;
			}while(lIndex != iLastIndex);
		}
		return lTaskId;
	}
	
	/**
	 * Returns null when no job has this id.
	 */
	String getTaskIdForJobId(String aJobId)
	{
		int lIndex;
		String lTaskId = null;
		lIndex = getJobIndex(aJobId);
		if(lIndex >= 0)
		{
			ImagingJob lJob = super.get(lIndex);
			lTaskId = lJob.iTaskId;
		}
		return lTaskId;		
	}
	
	/**
	 * Get overall status for all jobs that belong to the specified task id
	 * @param aTaskId
	 * @return Success = no job in this task is busy or failed,
	 * 		   Busy = at least one job in this task is not finished yet.
	 *         Failed = at least one job in this task was not able to sent back to the client
	 */
	public String getStatus(String aTaskId)
	{
		// Starts at Success, so a null or unknown task id reports Success. A Failed job wins and
		// ends the scan. Busy stays unless a later job is Failed. For Busy, Success, Failed the
		// result is Failed. "Completed" counts like Success.
		String lStatus = sStatusSuccess;
		ImagingJob lJob;
		if(aTaskId != null)
		{
			for(int lIndex = 0; lIndex < super.size(); lIndex++)
			{
				lJob = super.get(lIndex);
				if(lJob.iTaskId.equalsIgnoreCase(aTaskId))
				{
					if(lJob.iStatus.equals(sStatusFailure))
					{
						lStatus = sStatusFailure;
						break;
					}
					else if(lJob.iStatus.equals(sStatusBusy))
						lStatus = sStatusBusy;
				}
			}
		}
		return lStatus;		
	}
	
	public Vector<String> getJdf(String aTaskId)
	{
		ImagingJob lJob;
		// Returns null, not an empty vector, when no job matches the task.
		Vector<String> lJdf = null;
		for(int lIndex = 0; lIndex < super.size(); lIndex++)
		{
			lJob = super.get(lIndex);
			if(lJob.iTaskId.equalsIgnoreCase(aTaskId))
			{
				if(lJdf == null)
					lJdf = new Vector<String>();
				lJdf.add(lJob.iJdf);
			}
		}
		return lJdf;
	}
	
	public Vector<String> getReturnJdf(String aTaskId)
	{
		ImagingJob lJob;
		Vector<String> lReturnJdf = null;
		for(int lIndex = 0; lIndex < super.size(); lIndex++)
		{
			lJob = super.get(lIndex);
			if(lJob.iTaskId.equalsIgnoreCase(aTaskId))
			{
				if(lReturnJdf == null)
					lReturnJdf = new Vector<String>();
				lReturnJdf.add(lJob.iReturnJdf);
			}
		}
		return lReturnJdf;
	}
	
	public String getDeviceName(final String aTaskId)
	{
		ImagingJob lJob;
		String lDeviceName = null;
		for(int lIndex = 0; lIndex < super.size(); lIndex++)
		{
			lJob = super.get(lIndex);
			// aTaskId must not be null here. Only the first matching job's device is returned.
			if(aTaskId.equalsIgnoreCase(lJob.iTaskId))
			{
				lDeviceName = lJob.iDevice;
				break;
			}
		}
		return lDeviceName;
	}
	
	public void setWarning(String aJobId)
	{
		int lIndex = getJobIndex(aJobId);
		if(lIndex >= 0)
		{
			ImagingJob lJob = super.get(lIndex);
			lJob.iEndInWarning = true;
		}
	}
	
	/**
	 * Set the progress for an imaging job in memory. 
	 * This method should only be used after the inflate progress has reached 100%!
	 * @param aJobId
	 * @param aProgress
	 */
	public void setProgress(String aJobId, int aProgress)
	{
		int lIndex = getJobIndex(aJobId);
		if(lIndex >= 0)
		{
			ImagingJob lJob = super.get(lIndex);
			lJob.iProgress = aProgress;
		}
	}
	
	/**
	 * This method returns average progress of all jobs belonging to a task
	 * 
	 * @param aTaskId
	 * @return progress [0, 100]
	 */
	public int getProgress(String aTaskId)
	{
		// Integer average, truncated. Progress 50, 75 and 100 gives 225 / 3 = 75, while 33 and 34
		// gives 67 / 2 = 33. A null or unknown task id gives 0.
		int lProgress = 0;
		if(aTaskId != null)
		{
			ImagingJob lJob;
			int lNrJobs = 0;
			for(int lIndex = 0; lIndex < super.size(); lIndex++)
			{
				lJob = super.get(lIndex);
				if(aTaskId.equalsIgnoreCase(lJob.iTaskId))
				{
					lNrJobs++;
					lProgress += lJob.iProgress;
				}
			}
			if(lNrJobs > 0)
				lProgress /= lNrJobs;
		}	
		return lProgress;
	}
	
	/**
	 * Update time to sent back all images to the client
	 * @param aJobId
	 * @param aTime
	 */
	void updateTime(String aJobId, long aTime)
	{
		// Changes only the in-memory job; the stored record keeps its old time.
		int lIndex = getJobIndex(aJobId);
		if(lIndex >= 0)
		{
			ImagingJob lJob = super.get(lIndex);
			lJob.iTime = aTime;
		}
	}
	
	
	/**
	 * Set a new status for an imaging job. Also updates the job that is stored on disk. 
	 * Every status set will be stored on disk.
	 * @param aJobId
	 * @param aStatus (in imaging jobs consider 'Failed'|'Busy'|'Success')
	 */
	void updateStatus(String aJobId, String aStatus)
	{
		try
		{
			// The stored record and the in-memory job are updated one after the other. A
			// RecordsFileException is swallowed before the in-memory status is touched.
			ImagingJob lJob = (ImagingJob)iPersistenceRecords.GetObject(aJobId);
			lJob.iStatus = aStatus;
			iPersistenceRecords.UpdateObject(aJobId, lJob);
			int lIndex = getJobIndex(aJobId);
			if(lIndex >= 0)
			{
				lJob = super.get(lIndex);
				lJob.iStatus = aStatus;
			}
		}
		catch(RecordsFileException ex)
		{
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Get the total numbers of sepas and surfaces 
	 * @param aJobId
	 * @return array with the number of surfaces and the number of separations
	 */
	public int[] getTotalNumbers(String aJobId)
	{
		// Reads from the persisted record, not the vector. On any failure both numbers stay 0.
		int[] lNumbers = new int[2];
		
		try {
			ImagingJob lJob = (ImagingJob)iPersistenceRecords.GetObject(aJobId);
			lNumbers[0] = lJob.iNrOfSurfaces;
			lNumbers[1] = lJob.iNrOfSeparations;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lNumbers;
	}
	
	private void createEmptyPersistenceFile(String aImagingQueueFilePath)
	{

		try
		{
			// On the first call nothing is open yet, so this close fails and the failure is
			// ignored.
			iPersistenceRecords.close();
		}
		catch(Exception ex)
		{
		}
		finally
		{
			iPersistenceRecords = null;
		}
		try
		{
			// Delete failures are ignored; the store created below takes the same path.
			iPersistenceFile.delete();
		}
		catch(Exception ex)
		{
		}
		finally
		{
			iPersistenceFile = null;
		}
		try
		{
			iPersistenceFile = new File(aImagingQueueFilePath);
			// If creation fails, iPersistenceRecords stays null.
			iPersistenceRecords = new BGRecordsFile(aImagingQueueFilePath, 0/*temporary files*/);
		}
		catch(RecordsFileException ex)
		{
			ex.printStackTrace();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Circular, case-insensitive search that starts at the last hit. A hit moves iLastIndex there,
	 * so repeated lookups for the same job succeed on the first comparison. Returns -1 when not
	 * found or empty.
	 */
	private int getJobIndex(String aJobId)
	{
		ImagingJob lJob;
		int lIndex;
		int lReturnIndex = -1;
		if(iLastIndex >= super.size())
			iLastIndex=0;
		if(super.size() > 0)
		{
			lIndex = iLastIndex;
			do
			{
				lJob = super.get(lIndex);
				if(lJob.iJobId.equalsIgnoreCase(aJobId))
				{
					lReturnIndex = lIndex;
					iLastIndex = lIndex;
					break;
				}
				lIndex++;
				if(lIndex >= super.size())
					lIndex = 0;
			}while(lIndex != iLastIndex);
		}
		return lReturnIndex;
	}
}
