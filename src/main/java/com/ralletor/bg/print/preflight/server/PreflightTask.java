/*
 * Runs preflight as a framework task: main registers the class with TW_TTask, and Execute handles
 * one ticket at a time per instance. Execute checks the licence, makes sure a Preflight folder and
 * lock file exist under DATAROOT, and creates the executor named by the engine type's
 * configuration. It then locks, initializes and runs that executor, and always unlocks it. Any
 * exception on that path becomes a TaskError output that carries the first input, with return code
 * 2.
 */
package com.ralletor.bg.print.preflight.server;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs a preflight on the ticket inputs with the executor configured for the
 * ticket's engine type.
 * 
 */
public class PreflightTask extends TW_TTask
{
	private static final String TASK_NAME_PREFLIGHT = "PreflightTask";

	/**
	 * Starts the framework
	 * @param args arguments
	 */
	public static void main(String[] args)
	{
		System.out.println("PreflightTask.main started");
		TW_TTask.Init(args, PreflightTask.class.getName(), TASK_NAME_PREFLIGHT, false, 60000);
		System.out.println("PreflightTask.main returned");
	}

	public synchronized final int Execute(AT_TTicket aTicket) throws Exception
	{
		if (!CheckLicense("flpreflight"))
		{
			AddMessage ("ERROR", "preflight.error.nolicense");
			// Returns 2, the same code that the exception path returns.
			return 2;
		}
		
		// DATAROOT must be set; it is read before the try, so a missing value is not turned into a
		// TaskError output.
		File dataRoot = new File(System.getProperty("DATAROOT"));
		File jobRoot = new File(dataRoot, "Preflight");

		if (!jobRoot.exists())
		{
			Log("Creating Preflight folder " + jobRoot.toString() + "\n");
			jobRoot.mkdirs();
		}
		// Every task process that uses the same DATAROOT shares this file, so their executors run
		// one after another.
		File lock = new File(jobRoot, "task.lck");
		if (!lock.exists())
		{
			Log ("Creating Preflight lock file " + lock.toString() + "\n");
			lock.createNewFile();
		}

		StringBuffer buf = new StringBuffer(80);

		int ret;
		AddMessage ("INFO", "preflight.message.started");
		buf.setLength(0);
		Log (buf.append("task:").append(TaskID()).
			append(" ran on ").append(new Date()).
			append("\n").toString());
		PrepareOutputDirectory();
		try
		{
			PreflightExecutor exec = createExecutor((String)aTicket.Parameters().get(
				ConfigConstants.TICKET_PARAM_ENGINE));

			// The lock is taken before init, so parameter reading and execution both happen under
			// it; the finally covers only the steps after a successful lock.
			exec.lock(lock);
			
			try
			{
				exec.init(this, aTicket);
				
				Vector v = aTicket.Inputs();
									
				BG_TURL[] inputArray = (BG_TURL[]) v.toArray(new BG_TURL[v.size()]);
				
				// The executor's return value becomes the task result unchanged.
				ret = exec.execute(inputArray);
	
				Log("Result = " + ret);
			}

			finally
			{
				// Runs even when init or execute throws; the exception then still reaches the
				// outer catch.
				exec.unlock();
			}
		}
		catch (Exception ex)
		{
			AddMessage ("ERROR", "Exception occured");
			TW_TTask.TW_TTaskOutput out = new TW_TTask.TW_TTaskOutput(OutputContextDefinition.TaskError.name());
			out.AddOutputFile(aTicket.Inputs().firstElement());
			AddTaskOutputContext(out);

			ret = 2;
		}

		return ret;
	}

	/**
	 * Four checks run in turn, each logging and throwing: a missing engine type, a type with no
	 * config, a config without ExecutorClass, and a class that is not a PreflightExecutor. For
	 * example, engine "X" is looked up as "Resources/Tasks/Preflight/EngineTypes/X".
	 */
	PreflightExecutor createExecutor(String aEngineType) throws Exception
	{
		if (aEngineType == null)
		{
			Log("Error: Bad Ticket - doesn't include Engine type.");
			throw new Exception("Bad ticket");
		}
		Hashtable cfgTypeSpec = (Hashtable)GetCFSProxy().Get(ConfigConstants.RESOURCE_ENGINE_TYPES + "/" + aEngineType);
		if (cfgTypeSpec == null)
		{
			Log("Error: Bad Ticket - Engine type " + aEngineType + " isn't defined");
			throw new Exception("Bad ticket, defined engine not defined.");
		}
		String className = (String)cfgTypeSpec.get(ConfigConstants.PROP_EXECUTOR_CLASS);
		if (className == null)
		{
			Log("Error: Bad Ticket - Engine type " + aEngineType + " inconsitent.");
			throw new Exception("Bad ticket, defined engine inconsistent.");
		}
		// The class needs an accessible no-argument constructor; loading or instantiation errors
		// propagate to Execute's catch.
		Object o = Class.forName(className).newInstance();
		if (!(o instanceof PreflightExecutor))
		{
			Log("Error: Bad Ticket - Engine type " + aEngineType + " doesn't provide Executor.");
			throw new Exception("Engine type doesn't provide executor.");
		}
		return (PreflightExecutor)o;
	}
}
