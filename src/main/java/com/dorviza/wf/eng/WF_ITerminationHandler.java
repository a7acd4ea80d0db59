package com.dorviza.wf.eng;

/**
 * Told when a workflow has ended, with the task that runs it and its end status (TW_TTask status:
 * 0 ok, 1 warning, 2 error).
 */
public interface WF_ITerminationHandler
{
	void WFEnded(String aWFId, String aTaskId, int aStatus);
}
