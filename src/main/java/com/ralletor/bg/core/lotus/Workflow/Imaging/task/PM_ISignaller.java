/*
 * Defines one callback, signal, which reports job events as a string-to-string Hashtable. The
 * constants name its keys and the status, notification and progress values placed under them.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import java.util.Hashtable;

/** 
 * This interface represents eventual signalling 
 * a)   Start:     job id, process id
 * b)   Stop:      job id, process id
 * c)   Progress:  job id, stage (ProgressType), pageno, percent
 **/

public interface PM_ISignaller 
{
	/**
	 * indexes for the hashtable
	 */
    public final static String sQueueId     = "queueId";
    /**
     * These are the keys of the map passed to signal. Hashtable rejects null values, so a field
     * with no value must be left out rather than stored as null.
     */
    public final static String sJobId       = "jobId";
	public final static String sType        = "type";
	public final static String sValue       = "value";
	public final static String sMessage     = "message";
	public final static String sModuleID    = "moduleID";
	public final static String sMessageID   = "messageID";
	public final static String sParameter   = "parameter";
	
	/**
	 * types 
	 */
	public final static String sStatusUnkown = "Unkown";

	/**
	 * The unknown status string is spelled "Unkown" and must be matched exactly as written.
	 */
	public final static String sStatusStarted    = "JobStarted";
	public final static String sStatusWaiting    = "Waiting";
	public final static String sStatusRunning    = "Running";
	public final static String sStatusFinished   = "JobFinished";
	public final static String sStatusCompleted  = "Completed";
	public final static String sStatusRemoved    = "Removed";
	public final static String sStatusInterpretationCompleted  = "InterpretationCompleted";

	public final static String sInfoNotification = "info";
	public final static String sWarningNotification = "warning";
	public final static String sErrorNotification = "error";
	public final static String sFailedNotification = "failure";
	
	public final static String sImageResamplingProgress = "ImageResamplingProgress";
	public final static String sInterpretingProgress = "InterpretingProgress";
	public final static String sRenderingProgress = "RenderingProgress";
	public final static String sTrappingProgress = "TrappingProgress";
	public final static String sReceivingProgress = "ReceivingProgress";
	public final static String sProcessingProgress = "ProcessingProgress";
	
	/**
	 * These resource-usage names are carried as strings, like every other value in the map.
	 */
	public final static String sJobMaxMemUsage = "JobMaxMemUsage";
	public final static String sJobCPUTimeElapsed = "JobCPUTimeElapsed";
	public final static String sJobTimeElapsed = "JobTimeElapsed";
	
	/**
	 * extension , do not sent, but add to the module...
	 */	
	public final static String sEvent = "event";
	
    /**
     * All data arrives as strings, so numbers such as a percent or a memory figure must be
     * formatted by the sender and parsed by the receiver.
     */
    public void signal(Hashtable<String, String> h);
}
