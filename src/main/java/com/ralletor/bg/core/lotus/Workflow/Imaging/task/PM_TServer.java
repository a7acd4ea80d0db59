package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TBGTypes;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class represents a BGM Server to communicate with the Pixel Machine.
 */

public class PM_TServer extends BGM_TServer
{
	protected static String sBasePathStr = null;
	
	private static  Logger sLogger;
	
	/**
	 * Registers both types at class load, before main runs.
	 */
	static
	{
		try
		{
			String pack = "com.ralletor.bg.core.lotus.Workflow.Imaging.task.";
			BG_TBGTypes.RegisterBGType("ImagingJob",pack);
			BG_TBGTypes.RegisterBGType("PM_TConfiguration",pack);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void main(String[] argv)
	{
		try
		{
			PropertyCatcher.CatchProperties(argv);
			// PropertyCatcher sees the full argv first. With no arguments, sBasePathStr stays
			// null.
			if (argv.length>0)
			{
				// the last argument is the base path
				sBasePathStr = argv[argv.length-1];
			}
			
			String servername = System.getProperty("bgm.servername");

			BGM_TClient.SetClientIdentification(servername);
			
			//Initialise log
  			sLogger = Logger.getLogger(PM_TServer.class);
			sLogger.debug("---- Initialisation of the PM Server ----");

			sLogger.debug("Checking if an other PM Server is already started...");
			String host = TW_TTask.BGServerHost();
			BGM_TProxy bgmProxy = new BGM_TProxy(host);
			// A non-zero Trace property skips the duplicate-server check. A non-numeric value
			// throws NumberFormatException, which ends in exit code 3.
			if (Integer.parseInt(System.getProperty("Trace", "0")) == 0)
				if (bgmProxy.IsRunning(servername))
					throw new Exception(servername + ":Server " + servername + " already running.");

			// This proxy is only needed for the check, so it is closed before startup continues.
			bgmProxy.CancelConnection();
			bgmProxy = null;
			
			
			// Initialise Locale
			Properties props = new Properties();
			String locale = System.getProperty("dev.dat.locale");
			// An explicit dev.dat.locale takes precedence; otherwise the client root is computed
			// and set.
			if (locale != null){
				props.setProperty("dev.dat.locale", locale);
			}
			else{
				String root = BG_TUtils.CalcRoot(null);
				props.setProperty("bg.client.root", root);
			}
			Loc.SetContextProperties(props);
			
			//Initialise localization DB
			Loc.addDatabase("Imaging");
			Loc.addDatabase("PixelMachine");
			
			// Must be set before the devices are created below, because they read it.
			PM_TDevice.sBasePathStr = PM_TServer.sBasePathStr;
			sLogger.info("No PixelMachine Server is running, trying to start one...");

			//Instantiate the ResourcePool that handles shared connection for the device components
			PM_TResourcePool resourcePool = new PM_TResourcePool(3);
    		sLogger.debug("PM ResourcePool created");

    		//Instantiate the PM_TManager which contains every PixelMachine on the Server.
			PM_TManager manager = new PM_TManager(resourcePool);
    		sLogger.debug("PM Manager created");
			
    		//Collect the registered tasks from the configuration server for the TaskFactory.
			Hashtable tasks = new Hashtable();

			// Returned in finally, so the proxy goes back to the pool even if a Get throws.
			CFS_TProxy cfsProxy = resourcePool.borrowCFSProxy();
			try
			{
				String nodePath = "Servers/PixelMachineServer/Tasks/";
    			BG_TTree node = (BG_TTree) cfsProxy.Get(nodePath);
    			if(node != null)
    			{
	    			String[] ls = node.GetChildrenList();
	    			if(ls != null && ls.length > 0)
	    			{
						String task = null;
						String full = null;
						for(int i = 0; i < ls.length; i++)
						{
							task = ls[i];
							// Child "X" is read from "Servers/PixelMachineServer/Tasks/X/";
							// children with a null value are left out of the factory map.
							full = nodePath + task + "/";
							String json = (String) cfsProxy.Get(full);
							if(json != null)
								tasks.put(task, json);
						}
	    			}
	    			else
	    				sLogger.warn("No Tasks registered for the PixelMachineServer!");
    			}
    			else
    				sLogger.warn("No Tasks registered for the PixelMachineServer!");
			}
			finally
			{
				resourcePool.returnCFSProxy(cfsProxy);
			}
			
			PM_TTaskFactory fac = new PM_TTaskFactory(resourcePool, manager, tasks);
    		sLogger.debug("PM TaskFactory created");
    		
    		//Instantiate the BGM interface allowing the remoting method call
    		PM_TServerImpl serverIf = new PM_TServerImpl(manager);
    		
    		//Create the imaging job database.
    		ImagingJobs jobs = manager.createImagingDBFile();
    		for (ImagingJob job : jobs)
    		{
    			if(job.iStatus.equals("Busy"))
    				sLogger.info("Device: " + job.iDevice + " Job: " + job.iJobId + " QId: " + job.iQueueId + " Status: " + job.iStatus + "(" + job.iProgress + "%)");
    			else
    				sLogger.info("Device: " + job.iDevice + " Job: " + job.iJobId + " QId: " + job.iQueueId + " Status: " + job.iStatus);
    		}

    		//Set up the communication through the signaller
    		PM_TSignaller signaller = new PM_TSignaller(jobs, manager);
    		// Communication has to be set up before the devices are initialised.
    		manager.initializeCommunication(signaller, sBasePathStr);
    		sLogger.debug("Communication instantiated");
    		
    		//Instantiate each Devices.
			manager.initializeDevicesAndServers();
    		sLogger.debug("PM Devices instantiated");
    		 
    		//Start a simple observer that checks if a job is registered for too long.
    		int timeout = Integer.parseInt(System.getProperty("TimeOut"));
    		Thread worker = new Thread(new ImagingJobsObserver(jobs, timeout, resourcePool, manager));
    		// Daemon thread, so it does not keep the JVM alive on shutdown.
    		worker.setDaemon(true);
    		worker.start();
    		sLogger.debug("Imaging Worker Thread started");
    		
    		// Register the task TaskFactory and interface extension
    		TW_TTask.SetTaskFactory(fac);
    		TW_TTask.SetInterfaceExtension(serverIf);

    		// set shutdown handler for the PM Server
    		TW_TTask.SetShutDownHandler(new PM_TServerShutDownHandler());
    		
    		sLogger.debug("Everything set right, PM Server init...");

    		//Start the Task for this BGM Server and stay listening to instructions...
    		new TaskHandler().start(servername);

		}
		catch (Exception e)
		{
			// Any startup failure exits the process with code 3.
			e.printStackTrace();
			System.exit(3);
		}
	}
}
