/*
 * Declares only string constants, each a distinct upper-case tag; with no methods, any class can
 * implement the interface to use the tags unqualified.
 */
package com.ralletor.bg.core.server.monitor.application;

public interface TM_IIS {
	/**
	 * QUEUE_ tags concern a queue as a whole, while QUEUETASK_ tags concern a task's place in a
	 * queue.
	 */
	public static final String sQueueAdded = "QUEUE_ADDED";
	public static final String sQueueRemoved = "QUEUE_REMOVED";
	public static final String sQueueOnHold = "QUEUE_ONHOLD";
	public static final String sQueueReleased = "QUEUE_RELEASED";
	public static final String sQueueTaskAdded = "QUEUETASK_ADDED";
	public static final String sQueueTaskRemoved = "QUEUETASK_REMOVED";
	public static final String sQueueTaskOnHold = "QUEUETASK_ONHOLD";
	public static final String sQueueTaskOnHoldUntil = "QUEUETASK_ONHOLDUNTIL";
	public static final String sQueueTaskReleased = "QUEUETASK_RELEASED";
	public static final String sQueueTaskChangedPriority = "QUEUETASK_CHANGEDPRIORITY";
	public static final String sTaskManagerConnBroken = "TASKMANAGER_CONNBROKEN";
	/**
	 * TASK_ tags cover one task: adding, removal, messages, progress, stage, annotation, start,
	 * execution and finish.
	 */
	public static final String sTaskAdded = "TASK_ADDED";
	public static final String sTaskRemoved = "TASK_REMOVED";
	public static final String sTaskMessageAdded = "TASK_MESSAGEADDED";
	public static final String sTaskProgressChanged = "TASK_PROGRESSCHANGED";
	public static final String sTaskStageChanged = "TASK_STAGECHANGED";
	public static final String sTaskAnnotationChanged = "TASK_ANNOTATIONCHANGED";
	public static final String sTaskStarted = "TASK_STARTED";
	public static final String sTaskExecuted = "TASK_EXECUTED";
	public static final String sTaskFinished = "TASK_FINISHED";
	
	/**
	 * These last three tags are worded as actions rather than as past changes like the tags above.
	 */
	public static final String sQueueStop = "STOP_QUEUE";
	public static final String sQueueStart = "START_QUEUE";
	public static final String sTaskForceDelete = "FORCE_DELETE";
}
