package com.ralletor.bg.print.preflight.server;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;

/**
 * Common interface of preflight executors. Currently an execution
 * calls 
 * <pre>
 * init
 *   execute
 *  (interruptExecution)*
 * </pre> 
 * 
 */
public interface PreflightExecutor
{
	/**
	 * Inits the execution. Common information is prepared.
	 * @param task the corresponding task
	 * @param ticket the ticket holding the preflight parameters
	 * @throws Exception if semantically failing method arguments, like missing parameter
	 */
	void init(PreflightTask task, AT_TTicket ticket) throws Exception;

	/**
	 * Probes, if the executor supports multiple files in one task.
	 * @return  true, if multiple files are supported
	 * 
	 */
	boolean supportsMultiFileProcessing();

	/**
	 * Starts the execution.
	 * @param aSrcURLs input files
	 * @return information about the return value
	 * @throws PreflightExecutorException if the execution fails
	 */
	int execute(BG_TURL[] aSrcURLs) throws PreflightExecutorException;

	/**
	 * Member responds true, if it wants to interrupt the execution.
	 * @return true, if the executor wants to interrupt execution otherwise false
	 */
	boolean interruptExecution();
	
	/**
	 * Locks the file for the executor.
	 * @param aLockFile lock File to lock on
	 * @throws Exception throws if lock cannot be gained
	 */
	void lock(File aLockFile) throws Exception;

	/**
	 * Releases the lock on the file.
	 * @throws Exception throws if the lock cannot be released
	 */
	void unlock() throws Exception;
}
