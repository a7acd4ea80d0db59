/*
 * Provides the shared base for preflight executors. init reads the ticket's preflight parameters
 * once into fields that subclasses read through final getters, passes the engine type's
 * configuration table to the subclass through setInitParams, and registers or clears the ticket's
 * output context definitions depending on whether it has an SWFTID. addOutputFile later follows
 * the same SWFTID test to choose a named output context by status. lock and unlock hold a FileLock
 * in a field between the two calls.
 */
package com.ralletor.bg.print.preflight.server;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements common methods needed to execute a preflight run.
 * 
 */
public abstract class AbstractExecutor implements PreflightExecutor
{
	/**
	 * Possible results of preflight executions.
	 */
	public static enum Status {
		/**
		 * Each value maps to one OutputContextDefinition in addOutputFile; statusTaskError and
		 * statusPreflightError map to different contexts that both have type "Error".
		 */
		statusPreflightOK, statusPreflightWarning, statusPreflightError, statusTaskError
	}

	private boolean isError;
	/**
	 * Holds an int read from the warn-error parameter, not a flag; it defaults to 1.
	 */
	private int isWarning;
	private BG_TURL profileURL;
	private BG_TURL reportURL;
	private BG_TList actionURLs;

	private AT_TTicket ticket;
	private PreflightTask task;
	private FileLock fileLock;

	/* (non-Javadoc)
	 * @see com.ralletor.bg.print.preflight.server.PreflightExecutor#init(com.ralletor.bg.print.preflight.server.PreflightTask, com.ralletor.bg.core.server.ticket.AT_TTicket)
	 */
	public final void init(PreflightTask task, AT_TTicket ticket)
	throws Exception
	{
		Hashtable pars = ticket.Parameters();

		this.task = task;
		this.ticket = ticket;

		getTask().Log("Parameters = " + ticket.Parameters().toString() + "\n");
		getTask().Log("PublicParameters = " + ticket.PublicParameters().toString() + "\n");

		{
			Boolean fError = (Boolean)pars.get(ConfigConstants.TICKET_PARAM_FAIL_ERROR);
			// An absent failError parameter counts as true; a value that is not a Boolean makes
			// the cast throw and fails init.
			isError = fError == null ? true : fError.booleanValue();

			Object warn = pars.get(ConfigConstants.TICKET_PARAM_WARN_ERROR);
			// Only Integer and BG_TUInt32 values are read: an Integer 0 gives 0, while a String
			// "0" or a missing value gives the default 1.
			isWarning = warn instanceof Integer
			? ((Integer)warn).intValue()
					: warn instanceof BG_TUInt32
					? ((BG_TUInt32)warn).intValue()
							: 1;

		}
		{
			profileURL = (BG_TURL)pars.get(ConfigConstants.TICKET_PARAM_PROFILE);
			String serReportURL = (String)pars.get(ConfigConstants.TICKET_PARAM_REPORT);
			if (serReportURL != null)
			{
				try
				{
					// Any resolution failure is swallowed and leaves no report URL, so a bad
					// report path does not stop the run.
					reportURL =
						getTask().GetTName().ResolveAsURL(serReportURL);
				}
				catch (Exception xcp) { reportURL = null; }
			}
			else reportURL = null;

			// A single URL is wrapped in a one-element list, so subclasses only ever see a list or
			// null.
			Object actionObj = pars.get(ConfigConstants.TICKET_PARAM_ACTION);
			if (actionObj instanceof BG_TURL)
			{
				actionURLs = new BG_TList();
				actionURLs.addElement((BG_TURL)actionObj);
			}
			else if (actionObj instanceof BG_TList)
				actionURLs = (BG_TList)actionObj;
			else actionURLs = null;

			// an empty profile URL counts as no profile; profile or action is required
			if ((profileURL != null) &&
					(profileURL.toString().equals("file:///")))
				profileURL = null;
			if ((profileURL == null) && (actionURLs == null))
				throw new Exception ("No profile/action set.");
		}
		{
			String type = (String)pars.get(ConfigConstants.TICKET_PARAM_ENGINE);
			// Uses the same config key that PreflightTask.createExecutor used to pick the executor
			// class; the subclass receives the whole engine-type table.
			Hashtable cfgTypeSpec = (Hashtable)TW_TTask.GetCFSProxy().Get(ConfigConstants.RESOURCE_ENGINE_TYPES + "/" + type);
			setInitParams(cfgTypeSpec);
		}
		{
			// register the output context definitions when an SWFTID is set,
			// otherwise clear them
			if (ticket.GetSWFTID() != null)
				OutputContextDefinition.forceOutputContexts(ticket);
			else
				OutputContextDefinition.clearOutputContexts(ticket);
		}
	}
	public abstract void setInitParams(Hashtable aParamsHT) throws Exception;

	protected final BG_TURL getProfileURL()
	{
		return profileURL;
	}

	protected final BG_TList getActionURLs()
	{
		return actionURLs;
	}

	protected final BG_TURL getReportURL()
	{
		return reportURL;
	}

	protected final boolean isFailedCheckAnError()
	{
		return isError;
	}

	protected final int isWarningAnError()
	{
		return isWarning;
	}

	protected final PreflightTask getTask()
	{
		return task;
	}

	protected final AT_TTicket getTicket()
	{
		return ticket;
	}

	/**
	 * Each file becomes its own task report under the same message key; a null array adds nothing.
	 */
	protected final void addFileContentToLog(BG_TURL[] reportFiles) throws Exception
	{
		if (reportFiles != null)
		{
			Vector reportFileNames = new Vector(reportFiles.length);
			for (int i = 0; i < reportFiles.length; i++)
			{
				getTask().AddReport(new TW_TTask.TW_TTaskReport(
						"preflight.message.report",
						"report",
						null, // pParams
						reportFiles[i]));
				reportFileNames.add(reportFiles[i].FileName());
			}
		}
	}

	protected final void addOutputFile(BG_TURL file, Status status) throws Exception
	{
		String outputContextName = null;

		// Without an SWFTID no context name is chosen, which matches init having cleared the
		// ticket's definitions.
		if (ticket.GetSWFTID() != null)
		{
			switch (status)
			{
			case statusPreflightOK: outputContextName = OutputContextDefinition.PreflightOK.name();
			break;
			case statusPreflightWarning: outputContextName = OutputContextDefinition.PreflightWarning.name();
			break;
			case statusPreflightError: outputContextName = OutputContextDefinition.PreflightError.name();
			break;
			case statusTaskError: outputContextName = OutputContextDefinition.TaskError.name();
			break;
			}
		}

		// With no name, the file goes into an unnamed default output context.
		TW_TTask.TW_TTaskOutput taskOutput = (outputContextName == null)
		? new TW_TTask.TW_TTaskOutput()
		: new TW_TTask.TW_TTaskOutput(outputContextName);

		taskOutput.AddOutputFile(file);
		getTask().AddTaskOutputContext(taskOutput);
	}
	
	@Override
	public void lock(File file) throws Exception
	{
		// Opening a FileOutputStream empties the file, which only serves as a lock target; lock()
		// blocks until no other process holds the lock.
		fileLock = new FileOutputStream(file).getChannel().lock();
	}

	@Override
	public void unlock() throws Exception
	{
		// Requires a prior lock call; the lock is released before its channel is closed.
		fileLock.release();
		fileLock.channel().close();
	}
	
}
