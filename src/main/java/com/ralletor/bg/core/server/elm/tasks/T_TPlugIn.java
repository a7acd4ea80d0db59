package com.ralletor.bg.core.server.elm.tasks;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.elm.ELM_IPlugIn;
import com.ralletor.bg.core.server.elm.ELM_TFW;
import com.ralletor.bg.core.server.elm.job.J_TJobHandler;
import com.ralletor.bg.core.server.elm.job.J_TJobInkHandler;
import com.ralletor.bg.core.server.elm.job.J_TJobParamHandler;
import com.ralletor.bg.core.server.elm.job.task.task.JC_TTask;
import com.ralletor.bg.core.server.elm.job.task.task.JC_TTaskHandler;
import com.ralletor.bg.core.server.elm.ms.MS_THandler;
import com.ralletor.bg.core.server.elm.ms.task.task.MS_TTask;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.taskwrapper.TW_ITaskCancelHandler;
import com.ralletor.bg.core.server.taskwrapper.TW_ITaskFactory;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.todo.checkpointtask.task.CP_TTask;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoHandler;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

// some ElemTask Communication
 public final class T_TPlugIn extends ELM_IPlugIn
{
	private static Logger sLogger = Logger.getLogger(T_TPlugIn.class );

	private TTaskFactory iTaskFactory;
	private TTasksWrapper  iTasksWrapper;
	
	private TLAResourcePool iLAPool;
	
    /**
     * Loading the native library lal is optional: any Throwable, including a link error, is only
     * logged as a warning.
     */
    public T_TPlugIn()
    {
		try
		{
			System.loadLibrary( "lal" );
		}
		catch ( Throwable t )
		{
			sLogger.warn( "lal" );
		}
	} // constructor

    protected String GetElemTyp()
    {
    	return "Tasks";
    } // GetElemTyp
	
	/**
	 * aTree may be null; the factory then gets no configured tasks and no cancel handlers. This
	 * method creates the factory and wrapper that SetCrossInjectable and Stop later use.
	 */
	public void Initialize( BG_TTree aTree )
	{
		BG_TTree aTasksTree  		= null;
		BG_TTree aCancelHandlerTree = null;
		if ( aTree != null )
		{
			aTasksTree  	   = aTree.GetChild( "Tasks" );
			aCancelHandlerTree = aTree.GetChild( "CancelHandlers" );
		}
		
		// The pool passes 4 as both size arguments, and its resources are bound to the host from
		// the bg.server system property.
		iLAPool = new TLAResourcePool( 4 );
		iLAPool.setHost( System.getProperty( "bg.server" ) );

		iTaskFactory = new TTaskFactory( aTasksTree, aCancelHandlerTree, iFW );

		// The pool and plugin go to the factory before any task exists, because CreateTask hands
		// both to each new task.
		iTaskFactory.SetLAPool( iLAPool );
		iTaskFactory.SetElmPlugIn( this );
		
		// The worker thread limit comes from the task.maxthreads system property, defaulting to 8;
		// the same factory serves as both task factory and cancel handler.
		TW_TTask.SetMaxWorkerThreads( Integer.getInteger("task.maxthreads", 8 ).intValue() );
		TW_TTask.SetTaskFactory( iTaskFactory );
		TW_TTask.SetCancelHandler( iTaskFactory );

		// Server startup runs on a daemon thread, so Initialize returns without waiting for it.
		iTasksWrapper = new TTasksWrapper();
		iTasksWrapper.Start();

	} // Initialize

	public void Stop()
	{
		super.Stop();
		iTasksWrapper.Stop();
	} // Stop

	/**
	 * The five known handler types go to their own factory setters. Any other object is added as a
	 * generic injectable only when the key is non-null, and only configured tasks and cancel
	 * handlers receive those.
	 */
	protected void SetCrossInjectable( String aKey, Object aObj )
	{
		if ( ( aObj != null ) && ( aObj instanceof MS_THandler ) )
		{
			sLogger.info( "receiving IOC:" + aKey );
			iTaskFactory.SetMSHandler( (MS_THandler)aObj );
		}
		else if ( ( aObj != null ) && ( aObj instanceof TD_TTodoHandler ) )
		{
			sLogger.info( "receiving IOC:" + aKey );
			iTaskFactory.SetTodoHandler( (TD_TTodoHandler)aObj );
		}
		else if ( ( aObj != null ) && ( aObj instanceof J_TJobHandler ) )
		{
			sLogger.info( "receiving IOC:" + aKey );
			iTaskFactory.SetJobHandler( (J_TJobHandler)aObj );
		}
		else if ( ( aObj != null ) && ( aObj instanceof J_TJobParamHandler ) )
		{
			sLogger.info( "receiving IOC:" + aKey );
			iTaskFactory.SetJobParamHandler( (J_TJobParamHandler)aObj );
		}
		else if ( ( aObj != null ) && ( aObj instanceof J_TJobInkHandler ) )
		{
			sLogger.info( "receiving IOC:" + aKey );
			iTaskFactory.SetJobInkHandler( (J_TJobInkHandler)aObj );
		}
		else if ( aKey != null )
		{
			sLogger.info( "receiving IOC:" + aKey );
			iTaskFactory.AddCrossInjectable( aObj );
		}
	} // SetCrossInjectable
	
	/**
	 * The method name is under key M, the ticket under P1 and a list of files under P2. The cast
	 * needs CreateTask to return a JC_TTask, which the jobcreation task name provides. Each file
	 * is executed in order and only the last result is returned, which is null for an empty list.
	 * Every other method gets Boolean.TRUE.
	 */
	public Object Process( BGM_TServer aServer, Hashtable aMessage ) throws Exception
	{
		String aMethod = (String)aMessage.get( "M" );
		
		sLogger.debug( aMethod );
		
		if ( "CreaJobFromXML".equals( aMethod ) )
		{
			AT_TTicket aTicket = (AT_TTicket)aMessage.get( "P1" );
			ArrayList  aArgs   = (ArrayList)aMessage.get( "P2" );
			
			JC_TTask aTask = (JC_TTask)iTaskFactory.CreateTask( aTicket );
			Object   aRet  = null;
			for ( java.util.Iterator aIter = aArgs.iterator(); aIter.hasNext(); )
			{
				File aFile = (File)aIter.next();
				aRet = aTask.Execute( aTicket, aFile );
			}
			
			return aRet;
		}
		else
			return Boolean.TRUE;
			
	} // Process

	/**
	 * Runs TW_TTask.Init once on a daemon thread; the thread finishes when Init returns and then
	 * clears its own reference.
	 */
	private static class TTasksWrapper implements Runnable
	{
		private Thread iThread;
		
		TTasksWrapper()
		{
		} // constructor
		
		void Start()
		{
			iThread = new Thread( this, "TasksWrapper" );
			iThread.setDaemon( true );
			iThread.start();
		}

		public void run()
		{
			// An interrupt or any other Throwable during the 3500 ms wait is ignored, and startup
			// continues.
			try 
			{ 
				// sleep some time to get initializing done
				Thread.sleep( 3500 ); 
			} 
			catch ( Throwable t )
			{
			}
			
			sLogger.info( "Starting TaskWrapper server ElemTasks" );
			String[] aParms = new String[1];
			aParms[0] = "--nosetcltidf";
			// The server is registered under the T_TTask class name, and Stop uses the same name
			// to uninitialize it.
			TW_TTask.Init( aParms, T_TTask.class.getName(), "ElemTasks", true, -1 );
			
			iThread = null;
		}
		
		/**
		 * Called from the plugin's Stop after the base class stop.
		 */
		void Stop()
		{
			sLogger.info( "Stopping TaskWrapper server ElemTasks" );
			TW_TTask.UnInit( T_TTask.class.getName() );
		}
	} // TTasksWrapper

	/**
	 * Creates a task for each ticket and handles cancel requests. The handler fields are filled in
	 * by the plugin after construction and passed on to each task when it is created.
	 */
	private static class TTaskFactory implements TW_ITaskFactory, TW_ITaskCancelHandler, Observer
	{
		private MS_THandler		iMSHandler;
		private TD_TTodoHandler iTodoHandler;
		private J_TJobHandler   iJobHandler;
		private J_TJobParamHandler iJobParamHandler;
		private J_TJobInkHandler   iJobInkHandler;
		private ArrayList		iInjectables = new ArrayList( 5 );
		private Hashtable       iDynTasks = new Hashtable( 5 );
		
		private TLAResourcePool iLAPool;
		
		private ELM_IPlugIn     iElmPlugIn;
		
		private ArrayList<Object> iTaskCancelHandlers = new ArrayList<Object>( 1 );
		
		private JC_TTaskHandler iJCTaskHandler;

		/**
		 * Each child of the tasks tree maps a task name to its data, which GetTaskConstructor
		 * accepts as a class name or a Constructor. Each child name of the cancel tree is stored
		 * as a class name and instantiated on first use in Cancel.
		 */
		private TTaskFactory( BG_TTree aTasksTree, BG_TTree aCancelTree, ELM_TFW aFW )
		{
			if ( aTasksTree != null )
			{
				String[] aChildren = aTasksTree.GetChildrenList();
				for ( int i = 0; i < aChildren.length; i++ )
					iDynTasks.put( aChildren[i], aTasksTree.GetDataOfChild( aChildren[i], 47 ) );
			}
			
			if ( aCancelTree != null )
			{
				String[] aChildren = aCancelTree.GetChildrenList();
				for ( int i = 0; i < aChildren.length; i++ )
				{
					iTaskCancelHandlers.add( aChildren[i] );
				}
			}
			
			iJCTaskHandler = new JC_TTaskHandler( aFW );
			
		} // constructor
		
		void SetLAPool( TLAResourcePool aLAPool )
		{
			iLAPool = aLAPool;
		} // SetLAPool
		
		void SetMSHandler( MS_THandler aMSHandler )
		{
			iMSHandler = aMSHandler;
		} // SetMSHandler

		void SetTodoHandler( TD_TTodoHandler aTDHandler )
		{
			iTodoHandler = aTDHandler;
		} // SetTodoHandler

		void SetJobHandler( J_TJobHandler aJobHandler )
		{
			iJobHandler = aJobHandler;
		} // SetJobHandler

		void SetJobParamHandler( J_TJobParamHandler aJobParamHandler )
		{
			iJobParamHandler = aJobParamHandler;
		} // SetJobParamHandler

		void SetJobInkHandler( J_TJobInkHandler aJobInkHandler )
		{
			iJobInkHandler = aJobInkHandler;
		} // SetJobInkHandler

		void SetElmPlugIn( ELM_IPlugIn aIPlugIn )
		{
			iElmPlugIn = aIPlugIn;
		} // SetElmPlugIn

		void AddCrossInjectable( Object aObj )
		{
			iInjectables.add( aObj );
		} // AddCrossInjectable

		/**
		 * Three built-in names map to fixed classes; any other name is looked up among the
		 * configured tasks and throws if unknown. Every task receives the handler references
		 * current at creation time, so a handler that is still null then stays null in that task.
		 */
		public TW_TTask CreateTask( AT_TTicket aTkt ) throws Exception
		{
			boolean aDyn = false;
			
			T_TTask aTask     = null;
			String  aTaskName = aTkt.TaskName();
			
			if ( aTaskName.equals( "checkpoint" ) )
			{
				aTask = new CP_TTask( aTkt );
			}
			else if (aTaskName.equals("MilestoneTask"))
			{
				aTask = new MS_TTask( aTkt );
			}
			else if ( aTaskName.equals( "jobcreation" ) )
			{
				aTask = new JC_TTask( aTkt, iJCTaskHandler );
			}
			else
			{
				aDyn = true;
			
				Constructor aConstructor = GetTaskConstructor( aTaskName );
							
				Object[] aArgs = new Object[1];
				aArgs[0] = aTkt;
				aTask = (T_TTask)aConstructor.newInstance( aArgs );
			}
			
			aTask.SetMSHandler( iMSHandler );
			aTask.SetTodoHandler( iTodoHandler );
			aTask.SetLAPool( iLAPool );
			aTask.SetElmPlugIn( iElmPlugIn );
			aTask.SetJobHandler( iJobHandler );
			aTask.SetJobParamHandler( iJobParamHandler );
			aTask.SetJobInkHandler( iJobInkHandler );
			
			if ( aDyn ) // only dynamically created tasks get injected the cross injectables
			{
				for ( Iterator aIter = iInjectables.iterator(); aIter.hasNext(); )
				{
					aTask.SetCrossInjectable( aIter.next() );
				}
			}
			
			return aTask;
			
		} // CreateTask

	    /**
	     * A class-name entry is resolved on first use and then replaced in the map by its
	     * Constructor, so later tickets skip the reflection lookup. The class needs a public
	     * constructor taking one AT_TTicket, and lookup failures propagate to the caller. An entry
	     * that is neither a String nor a Constructor yields null.
	     */
	    private Constructor GetTaskConstructor( String aTaskName ) throws Exception
	    {
	        Constructor aCons = null;
	        
	        Object aObj = iDynTasks.get( aTaskName );
	        if ( aObj == null )
	        {
	            throw new Exception( "Unsupported task:" + aTaskName );
	        }
	        if ( aObj instanceof Constructor )
	        {
	            aCons = (Constructor)aObj;
	        }
	        else if ( aObj instanceof String )
	        {
	            Class[] aCl = new Class[1];
	            aCl[0] = com.ralletor.bg.core.server.ticket.AT_TTicket.class;
	            aCons = Class.forName( (String)aObj ).getConstructor( aCl );
	            
	            iDynTasks.put( aTaskName, aCons );
	        }
	        
	        return aCons;
	    } // GetTaskConstructor
	
		public boolean Cancel( String aTDID )
		{
			boolean aDone = false;
			
			if ( ! aDone ) aDone = iTodoHandler.DoCancelTodo( aTDID );

			if ( ! aDone ) aDone = iMSHandler.DoCancelMS( aTDID );

			if ( ! aDone )
			{
				for ( int i = 0; ! aDone && ( i < iTaskCancelHandlers.size() ); i++ )
				{
					Object aObj = iTaskCancelHandlers.get( i );
					
					if ( aObj instanceof String )
					{
						// The handler class is built through its no-argument constructor and given
						// every generic injectable. The result replaces the class name in the
						// list, so it is built once. If creation fails, null is cached and that
						// entry is skipped on every later cancel.
						T_TTaskCancelHandler aTCH = null;
						try
						{
							aTCH = (T_TTaskCancelHandler)Class.forName( (String)aObj ).newInstance();
							
							for ( java.util.Iterator aIter = iInjectables.iterator(); aIter.hasNext(); )
							{
							    aTCH.SetCrossInjectable( aIter.next() );
							}
						}
						catch ( Throwable t )
						{
							sLogger.error( "Creating configured TaskCancelHandler failed:" + aObj, t );
						}
						
						// cache
						iTaskCancelHandlers.set( i, aTCH );
						
						aObj = aTCH;
					}
					
					if ( aObj instanceof T_TTaskCancelHandler )
					{
						aDone = ((T_TTaskCancelHandler)aObj).cancel( aTDID );
					}
				}
			}
			
			return ! aDone;
		}

		/**
		 * When notified with a server, it calls AddTrustedForConn with a null first argument and
		 * the name TaskManager; other notifications are ignored.
		 */
		public void   update( Observable aObs, Object aObj )
		{
			if ( aObj instanceof BGM_TServer )
			{
				sLogger.info( "adding trusted conn: TaskManager" );
				((BGM_TServer)aObj).AddTrustedForConn( null, "TaskManager" );
			}
		} // update

	} // TTaskFactory

	/**
	 * This non-static inner pool creates a T_TLAResource for the configured host on demand.
	 * ValidateResource accepts every resource.
	 */
	private class TLAResourcePool extends DB_TResourcePool
	{
		private String iHost;
		
		TLAResourcePool( int aMaxConnections )
		{
			// one hour
			super( "TLAResourcePool", (1000l*60l*60l), aMaxConnections, aMaxConnections );
		} // constructor
		
		/**
		 * This must be set before the first CreateResource, since each resource copies the host
		 * when it is created.
		 */
		void setHost( String aHost )
		{
			iHost = aHost;
		}
		public Object CreateResource()
		{
			return new T_TLAResource( iHost );
		} // CreateResource
		
		public boolean ValidateResource( Object aResource )
		{
			return true;
		}
		
		/**
		 * Frees the resource's clients; any Exception thrown by Free is discarded, so expiry does
		 * not fail.
		 */
		public void ExpireResource( Object aResource )
		{
		    try
		    {
                if ( aResource != null )
                {
                    ((T_TLAResource)aResource).Free();
                }
		    }
		    catch ( Exception e ) {}
		}
		
	} // TLAResourcePool
	
} // T_TPlugIn
