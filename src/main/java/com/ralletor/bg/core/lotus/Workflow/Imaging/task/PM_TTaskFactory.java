/*
 * Creates imaging tasks for the task wrapper by looking up the ticket's task name in a
 * name-to-class table and instantiating that class reflectively. Each created task receives the
 * shared resource pool and manager given to the factory.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.taskwrapper.TW_ITaskFactory;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class PM_TTaskFactory implements TW_ITaskFactory
{
	private static Logger		sLogger = Logger.getLogger(PM_TTaskFactory.class);
	
	private PM_TResourcePool	iPMResourcePool;
	private PM_TManager			iPMManager;
	private Hashtable<String, String>	iTaskClasses;
	
	PM_TTaskFactory(PM_TResourcePool aPMResourcePool, PM_TManager aPMManager, Hashtable<String, String> aTaskClasses)
	{
		iPMResourcePool = aPMResourcePool;
		iPMManager = aPMManager;
		iTaskClasses = aTaskClasses;
	}

    /**
     * Returns null when the task name has no mapped class. Reflection failures propagate as
     * exceptions.
     */
    public TW_TTask CreateTask(AT_TTicket aTicket) throws Exception
    {
		ImagingTask	task = null;
		
		String		taskName = aTicket.TaskName();
		
		String		taskClass = iTaskClasses.get(taskName);
		if (taskClass != null)
		{
			sLogger.debug("Creating task for " + taskClass);
			// The mapped class needs a constructor taking (PM_TResourcePool, PM_TManager), and its
			// instances must be ImagingTask.
			task = (ImagingTask) Class.forName(taskClass).getDeclaredConstructor(new Class[] { PM_TResourcePool.class , PM_TManager.class}).newInstance(iPMResourcePool, iPMManager);
		}
		return task;
    }
}
