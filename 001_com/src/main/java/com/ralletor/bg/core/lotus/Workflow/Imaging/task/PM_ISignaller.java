/*
 * Declares the callback that receives PixelMachine job events, together with the key and value
 * strings that go into each event. An event arrives as a single string-to-string table passed to
 * signal. The tables are keyed by the first group of constants, and the rest supply values such as
 * statuses, notification levels, progress kinds and resource-usage names.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import java.util.Hashtable;

public interface PM_ISignaller {

    /**
     * The event is a Hashtable, which throws NullPointerException on null keys or values. Callers
     * must therefore leave out absent entries instead of putting null.
     */
    public void signal(Hashtable<String, String> iData);

    public static final String sQueueId = "queueId";
    public static final String sJobId = "jobId";
    public static final String sType = "type";
    public static final String sValue = "value";
    public static final String sMessage = "message";
    public static final String sModuleID = "moduleID";
    public static final String sMessageID = "messageID";
    public static final String sParameter = "parameter";

    /**
     * Status values are matched as exact strings, so use these constants as they are spelled,
     * including "Unkown".
     */
    public static final String sStatusUnkown = "Unkown";
    public static final String sStatusStarted = "JobStarted";
    public static final String sStatusWaiting = "Waiting";
    public static final String sStatusRunning = "Running";
    public static final String sStatusFinished = "JobFinished";
    public static final String sStatusCompleted = "Completed";
    public static final String sStatusRemoved = "Removed";
    public static final String sStatusInterpretationCompleted = "InterpretationCompleted";

    /**
     * The notification levels are lower case, unlike the status values above.
     */
    public static final String sInfoNotification = "info";
    public static final String sWarningNotification = "warning";
    public static final String sErrorNotification = "error";
    public static final String sFailedNotification = "failure";

    /**
     * Progress kinds are the names of progress events; how the matching value is formatted is not
     * defined here.
     */
    public static final String sInterpretingProgress = "InterpretingProgress";
    public static final String sRenderingProgress = "RenderingProgress";
    public static final String sTrappingProgress = "TrappingProgress";
    public static final String sReceivingProgress = "ReceivingProgress";
    public static final String sProcessingProgress = "ProcessingProgress";

    public static final String sJobMaxMemUsage = "JobMaxMemUsage";
    public static final String sJobCPUTimeElapsed = "JobCPUTimeElapsed";
    public static final String sJobTimeElapsed = "JobTimeElapsed";

    public static final String sEvent = "event";

}
