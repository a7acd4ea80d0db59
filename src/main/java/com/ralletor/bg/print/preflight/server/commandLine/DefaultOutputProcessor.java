/*
 * Logs each line of a process's standard output and error to the preflight task, prefixed by
 * stream and ended with a newline; subclasses reach the task through getTask.
 */
package com.ralletor.bg.print.preflight.server.commandLine;

import com.ralletor.bg.print.preflight.server.PreflightTask;

public class DefaultOutputProcessor implements OutputProcessor {
	
  protected static final String EXEC_OUT_PREFIX="Exec_out:";
  protected static final String EXEC_ERR_PREFIX="Exec_err:";

  private PreflightTask task;

  public DefaultOutputProcessor(PreflightTask atask) {
		task = atask;
	}
	
  protected final PreflightTask getTask() {
  	return task;
  }

	public void processStandardError(String line) {
		// Logging failures are dropped so the stream reader keeps reading.
		try {
			task.Log(EXEC_ERR_PREFIX+line+"\n");
		} catch (Exception e) {
			// ignore exceptions
		}
	}

	public void processStandardOutput(String line){
		try {
			task.Log(EXEC_OUT_PREFIX+line+"\n");
		} catch (Exception e) {
			// ignore exceptions
		}
	}

}
