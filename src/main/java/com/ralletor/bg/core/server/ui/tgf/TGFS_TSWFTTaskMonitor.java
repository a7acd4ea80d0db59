package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.his.server.HIS_TProxy;
import com.ralletor.bg.core.server.notify.server.NTF_IUploadLink;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.dorviza.wf.swft.srv.WM_TProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Instances are built once with their proxies and one broker listener. The per-workflow tables
 * then grow across monitorTask calls until stopMonitoring clears them.
 */
public class TGFS_TSWFTTaskMonitor
{
	/*
	 * Maximum number of rows fetched from the TM per query
	 */
	private static final int	MAXIMUM_TM_QUERY_COUNT	= 512;

	/**
	 * Required; asked for paused flags when a status is built lazily, and for audit download links
	 * in getAuditZippedFromServer.
	 */
	private WM_TProxy						mWMProxy;
	/**
	 * Required; supplies task info, task tickets and the paged open-task query used by
	 * monitorTask.
	 */
	private TM_TProxy						mTMProxy;
	/**
	 * Optional and may be null; monitorTask consults it only when mTMProxy returns empty task
	 * info.
	 */
	private HIS_TProxy					mHISProxy;
	/**
	 * Optional and may be null; tried only after mHISProxy gave no ticket for a task with empty
	 * task info.
	 */
	private PL_TProxy						mPLProxy;
	private TD_TProxy						mTDProxy;
	/**
	 * Receives both filters and mEventBrokerHandler in startListening; stopListening removes only
	 * the handler.
	 */
	private BG_TEBListener			mEBListener;
	/**
	 * Becomes true only after all three registration calls in startListening succeed, so a failed
	 * registration is retried by the next monitorTask call.
	 */
	private boolean							mIsListening				= false;
	/**
	 * Single-entry filter matching broker events whose Type is WFMgr; filled in the constructor.
	 */
	private Hashtable<String, String>	mWMFilter						= new Hashtable<String, String>( 1 );
	/**
	 * Single-entry filter matching broker events whose Type is TaskManager; filled in the
	 * constructor.
	 */
	private Hashtable<String, String>	mTMFilter						= new Hashtable<String, String>( 1 );
	/**
	 * One instance for the monitor's lifetime, so the very handler that was added can be removed
	 * again.
	 */
	private EventBrokerHandler	mEventBrokerHandler	= new EventBrokerHandler();
	/**
	 * Holds every listener type together as class/listener pairs; each fire method picks out the
	 * entries registered under its own class key.
	 */
	private EventListenerList		mListeners					= new EventListenerList();
	private String							mWorkflowID;
	/**
	 * An ArrayList, so monitoring the same ID twice stores it twice. Its emptiness is what
	 * isMonitoring reports, and the broker handler tests membership to accept WFMgr, QueueSystem
	 * and TaskManager events.
	 */
	private ArrayList<String>				mTaskIDs						= new ArrayList<String>();				// The taskIDs for which this task monitor is responsible (see monitorTask).
	/**
	 * Fed by the audit parse, by token documents of TkProd events and by BSTaskIDs of TkExecReq
	 * events; it only grows until stopMonitoring.
	 */
	private HashSet<String>					mSubTaskIDs					= new HashSet<String>();					// All taskID that can be used as source for the TaskMonitorInfo hashtable of a TGFS_TTaskStatus object
	/**
	 * Written once per monitored task from the audit's wf evnr attribute and read only by
	 * fireTokenProducedEvent.
	 */
	private Hashtable<String, Long>	mTaskEventNumber		= new Hashtable<String, Long>();	// For every TaskID a highest event number to know if an event should be passed to any of the listeners
	/**
	 * Filled only by the ticket and Finished branches of getAuditZipped; the server branch leaves
	 * it untouched.
	 */
	private Hashtable<String, byte[]>	mAuditsZipped				= new Hashtable<String, byte[]>();// zipped auditreports (Hashtable with taskid as key and audit as value)
	/**
	 * Broker handlers create missing entries lazily from mTMProxy, so keys can appear for tasks
	 * monitorTask never loaded.
	 */
	private Hashtable<String, TGFS_TTaskStatus>				mTaskStatus							= new Hashtable<String, TGFS_TTaskStatus>();							// TaskID/TGFS_TTaskStatus (Hashtable of TGFS_TTaskStatus)
	/**
	 * An entry is created on the first WFOpCanceled or BSRouting event that names an operation,
	 * and its state is overwritten by later ones.
	 */
	private Hashtable<String, TGFS_TSWFTOperationStatus>	mOperationStatus				= new Hashtable<String, TGFS_TSWFTOperationStatus>();		// OperationID/TGFS_TSWFTOperationStatus
	private Hashtable<String, TD_TTodoWrapper>						mTodos									= new Hashtable<String, TD_TTodoWrapper>();		// Console Guid/TD_TTodoWrapper
	/**
	 * Cache behind getWorkflowParameters; it also keeps the empty tables left by failed lookups.
	 */
	private Hashtable<String, Hashtable<String, String>>	mWorkflowParameters			= new Hashtable<String, Hashtable<String, String>>();		// TaskID/WorkflowParameters
	/**
	 * Filled silently by monitorTask's open-task scan and, with AttentionEvents, by the SetStage
	 * and Finished handlers.
	 */
	private HashSet<String>				mAttentions					= new HashSet<String>();						// TaskID of tasks that require attention from user
	private boolean								mTodosInitialized		= false;

	/**
	 * mHISProxy and mPLProxy may be null. The other four arguments fail fast with
	 * NullPointerException. The two Type filters are prepared here but handed to the broker only
	 * in startListening.
	 */
	public TGFS_TSWFTTaskMonitor( WM_TProxy inWMProxy, TM_TProxy inTMProxy, HIS_TProxy inHISProxy, PL_TProxy inPLProxy, TD_TProxy inTDProxy,
																BG_TEBListener inEBListener )
	{
		mWMProxy = Objects.requireNonNull( inWMProxy ); 
		mTMProxy = Objects.requireNonNull( inTMProxy );
		mHISProxy = inHISProxy;
		mPLProxy = inPLProxy;
		mTDProxy = Objects.requireNonNull( inTDProxy );
		mEBListener = Objects.requireNonNull( inEBListener );
		mWMFilter.put( "Type", "WFMgr" );
		mTMFilter.put( "Type", "TaskManager" );
	}

	byte[] monitorTask( String inTaskID, AT_TTicket inTaskTicket )
			throws Exception
	{
		// Stays null unless the caller's ticket passes the checks below. It is also reused for a
		// ticket found through mHISProxy or mPLProxy.
		AT_TTicket		lTaskTicket			= null;

		// The given ticket is used only if it describes this same task ID and carries a TES value
		// other than TM_IIF.sTESASync. Any other ticket is ignored, and the data comes from the
		// proxies instead.
		if( (inTaskTicket != null) && inTaskID.equals( inTaskTicket.TaskInfo().get( "ID" ) ) && (inTaskTicket.TaskInfo().get( "TES" ) != null)
				&& !inTaskTicket.TaskInfo().get( "TES" ).equals( TM_IIF.sTESASync ) )
		{
			lTaskTicket = inTaskTicket;
		}

		// Added before listening starts, so broker events for this ID already pass the mTaskIDs
		// checks as soon as the handler is registered.
		mTaskIDs.add( inTaskID );

		if( !isListening() && (lTaskTicket == null) )
		{
			startListening();
		}

		try
		{
			// A status created earlier, by a broker event or by getAuditZipped, is kept and not
			// reloaded.
			if( getTaskStatus( inTaskID ) == null )
			{
				Hashtable			lTaskInfo		= null;
				TGFS_TTaskStatus	lTaskStatus	= null;

				if( lTaskTicket != null )
				{
					lTaskInfo = getTaskInfoFromTicket( lTaskTicket );
					lTaskStatus = new TGFS_TTaskStatus( lTaskInfo, false );
				}
				else
				{
					// Fallback chain when mTMProxy has nothing: mHISProxy ticket first, then
					// mPLProxy ticket, then task info built from whichever ticket was found.
					lTaskInfo = mTMProxy.GetTaskInfo( inTaskID );
					if( lTaskInfo.isEmpty() )
					{
						if( mHISProxy != null )
							lTaskTicket = mHISProxy.GetTicket( inTaskID );

						if( ((lTaskTicket == null) && (mPLProxy != null)) )
							lTaskTicket = mPLProxy.GetTaskTicket( inTaskID );

						if( lTaskTicket != null )
							lTaskInfo = getTaskInfoFromTicket( lTaskTicket );
					}
					// When every source came up empty, the status is built from the empty table
					// mTMProxy returned.
					lTaskStatus = new TGFS_TTaskStatus( lTaskInfo, false );
				}

				mTaskStatus.put( inTaskID, lTaskStatus );

				// The assert runs only when assertions are enabled; without them each new status
				// simply overwrites mWorkflowID with its own WFID.
				String	lWorkflowID	= (String) lTaskStatus.getTaskInfo().get( "WFID" );
				assert (mWorkflowID == null) || (mWorkflowID.equals( lWorkflowID )) : "The tasks to monitor should belong to the same WFID";
				mWorkflowID = lWorkflowID;
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		// Passing lTaskTicket lets a ticket-based audit be read without asking mTMProxy for the
		// ticket again.
		byte[] lAudit = getAuditZipped( inTaskID, lTaskTicket );
		if( lAudit != null )
		{
			try
			{
				// The audit is streamed through SAX instead of being built into a tree; external
				// general and parameter entities are switched off on the factory.
				SAXParserFactory	lSaxFactory	= SAXParserFactory.newInstance();
				lSaxFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				lSaxFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				SAXParser			lSaxParser	= lSaxFactory.newSAXParser();
				// The bytes must be gzip data. GZIPInputStream throws on anything else, the catch
				// below absorbs it, and the paused flag, event number and sub task IDs then stay
				// unrecorded.
				InputSource			lInSrc		= new InputSource( new GZIPInputStream( new ByteArrayInputStream( lAudit ) ) );
				lInSrc.setEncoding( "UTF-8" );
				AuditContentHandler	lHandler	= new AuditContentHandler();
				lSaxParser.parse( lInSrc, lHandler );

				TGFS_TTaskStatus	lTaskStatus	= getTaskStatus( inTaskID );
				if( lTaskStatus != null )
				{
					// The paused flag is true only when the wf element has paused="1".
					lTaskStatus.setWFPaused( lHandler.isPauzed() );
				}

				Set<String>	lTaskIDs		= lHandler.getTaskIds();
				Long		lEventNumber	= lHandler.getEventNumber();

				// Stored so that fireTokenProducedEvent can drop token events already reflected in
				// this audit.
				mTaskEventNumber.put( inTaskID, lEventNumber );
				mSubTaskIDs.addAll( lTaskIDs );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		TGFS_TTaskStatus	lTaskStatus	= getTaskStatus( inTaskID );
		// Runs only for a status that has a State other than "6". A ticket-based status, which
		// always carries "6", or a status without State skips the whole block.
		if( (lTaskStatus != null) && (lTaskStatus.getTaskInfo().get( "State" ) != null) && !lTaskStatus.getTaskInfo().get( "State" ).equals( "6" ) )
		{
			if( !mTodosInitialized && (mWorkflowID != null) )
			{
				try
				{
					// First load all todos for mWorkflowID
					DB_TFilterSet		lFilterSet	= new DB_TFilterSet();
					lFilterSet.Add( new DB_TFilter( TD_IIF.sCols[21], " = ", mWorkflowID ) );
					Vector<TD_TTodoWrapper>	lTodos	= (Vector<TD_TTodoWrapper>) (Vector) mTDProxy.QueryTodos( lFilterSet, null );

					for( TD_TTodoWrapper lTodo : lTodos )
					{
						String	lConsoleGuid	= lTodo.getTypeId();
						if( lConsoleGuid != null )
						{
							// Do not fire events for the initially loaded todos
							mTodos.put( lConsoleGuid, lTodo );
						}
					}

					// Set only after the query and the fill succeed, so a failure is retried on
					// the next monitorTask call.
					mTodosInitialized = true;
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}

			try
			{
				// Load all unfinished tasks of the workflow
				DB_TFilterSet	lFilterSet	= new DB_TFilterSet();
				// Both filters are added first, and AddAnd then combines them.
				lFilterSet.Add( new DB_TFilter( TM_IIF.sWIPCols[18], " != ", "6" ) );
				lFilterSet.Add( new DB_TFilter( TM_IIF.sWIPCols[28], " = ", mWorkflowID ) );
				lFilterSet.AddAnd();

				// One sort entry is passed. QueryTasksOpen returns the number of matching rows
				// that the paging loop below reads.
				short[]	lOrder	= new short[1];
				lOrder[0] = -28;
				int lOpenTasks = mTMProxy.QueryTasksOpen(lFilterSet, lOrder);
				try
				{
					int lFirstRow = 1;
					// Trace for 1000 open rows: the first call is Query(1, 512). Then lFirstRow
					// becomes 513 and lNumberOfRows becomes min(1000, 1024) = 1000, so the second
					// call is Query(513, 1000). Then lFirstRow becomes 1025 and the loop ends.
					// With 0 rows nothing is queried.
					int lNumberOfRows = Math.min(lOpenTasks, MAXIMUM_TM_QUERY_COUNT);

					while( lFirstRow <= lOpenTasks )
					{
						// Row index 0 of each result is never read as task data; the loop below
						// starts at 1.
						Object[][]	lData	= mTMProxy.Query( lFirstRow, lNumberOfRows );
						lFirstRow += MAXIMUM_TM_QUERY_COUNT; 
						lNumberOfRows = Math.min( lOpenTasks, lNumberOfRows + MAXIMUM_TM_QUERY_COUNT); 

						for( int iRow = 1; iRow < lData.length; iRow++ )
						{
							Object[] lRow = lData[iRow];
	
							// The task being monitored is skipped because its status was built
							// above; replacing it here would lose that status.
							String	lRowTaskID	= (String) lRow[0];
							// Just skip the already known task
							if( lRowTaskID.equals( inTaskID ) )
							{
								continue;
							}
	
							// Fixed column positions become task info keys. A null cell leaves its
							// key absent, and columns 4, 9, 18, 23, 25, 26 and 31 are not copied.
							Hashtable<String, Object>	lTaskParams	= new Hashtable<String, Object>();
	
							if( lRow[0] != null )
								lTaskParams.put( "TaskID", lRow[0] );
	
							if( lRow[1] != null )
								lTaskParams.put( "ShortID", lRow[1] );
	
							if( lRow[2] != null )
								lTaskParams.put( "TaskType", lRow[2] );
	
							if( lRow[3] != null )
								lTaskParams.put( "Parents", lRow[3] );
	
							if( lRow[5] != null )
								lTaskParams.put( "TaskName", lRow[5] );
	
							if( lRow[6] != null )
								lTaskParams.put( "TaskNameLoc", lRow[6] );
	

							if( lRow[7] != null )
								lTaskParams.put( "TicketName", lRow[7] );

							if( lRow[8] != null )
								lTaskParams.put( "UserName", lRow[8] );
	
							if( lRow[10] != null )
								lTaskParams.put( "Created", lRow[10] );
	
							if( lRow[11] != null )
								lTaskParams.put( "Started", lRow[11] );
	
							if( lRow[12] != null )
								lTaskParams.put( "Finished", lRow[12] );
	
							if( lRow[13] != null )
								lTaskParams.put( "Ended", lRow[13] );
	
							if( lRow[14] != null )
								lTaskParams.put( "Progress", lRow[14] );
	
							if( lRow[15] != null )
								lTaskParams.put( "Stage", lRow[15] );
	
							if( lRow[16] != null )
								lTaskParams.put( "Annotation", lRow[16] );
	
							if( lRow[17] != null )
								lTaskParams.put( "ExecState", lRow[17] );
	
							if( lRow[19] != null )
								lTaskParams.put( "Queue", lRow[19] );
	
							if( lRow[20] != null )
								lTaskParams.put( "State", lRow[20] );
	
							if( lRow[21] != null )
								lTaskParams.put( "Priority", lRow[21] );
	
							if( lRow[22] != null )
								lTaskParams.put( "HoldUntil", lRow[22] );
	
							if( lRow[24] != null )
								lTaskParams.put( "Source", lRow[24] );
	
							if( lRow[27] != null )
								lTaskParams.put( "JID", lRow[27] );
	
							if( lRow[28] != null )
								lTaskParams.put( "JobName", lRow[28] );
	
							if( lRow[29] != null )
								lTaskParams.put( "OrderId", lRow[29] );
	
							if( lRow[30] != null )
								lTaskParams.put( "WFID", lRow[30] );
	
							// A missing CanvasId only prints a diagnostic line; the status is
							// still created without that key.
							if( lRow[32] != null )
								lTaskParams.put( "CanvasId", lRow[32] );
							else
								System.out.println( "xxxxxxxxxxxxxxxxxxxxxxxxxxxxx canvas id null for" + lRow[1] + " thread name"
																		+ Thread.currentThread().getName() );
	
							// Open tasks found here get a paused flag of false; no mWMProxy call
							// is made for them.
							lTaskStatus = new TGFS_TTaskStatus( lTaskParams, false );
	
							// Overwrites any status already stored for that ID, including one
							// created by an earlier broker event.
							mTaskStatus.put( lRowTaskID, lTaskStatus );
	
							// Same rule as the SetStage handler: the Attention stage marks a task
							// only when its name is one of the three listed. No AttentionEvent is
							// fired for this initial load.
							if( "taskmanager.Attention".equals( lRow[15] ) )
							{
								String	lTaskName	= (String) lRow[5];
	
								if( "MilestoneTask".equals( lTaskName ) || "wfnexus".equals( lTaskName ) || "wfodystar".equals( lTaskName ) )
								{
									mAttentions.add( lRowTaskID );
								}
							}
						}
					}
				}
				finally
				{
					// The query is closed in finally, even when Query or the row handling throws.
					mTMProxy.QueryTasksClose();
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		// Null when the audit could not be found in the cache, a ticket, the server or mTMProxy.
		return lAudit;
	}

	/**
	 * Unregisters the handler and empties every cache. The two filters stay added to mEBListener,
	 * the registered listeners stay in mListeners, and mWorkflowID keeps its value.
	 */
	public void stopMonitoring() 
	{
		// Tested through isMonitoring, not isListening, so the handler removal is attempted
		// whenever a task was registered.
		if( isMonitoring() )
		{
			stopListening();
		}

		mTaskIDs.clear();
		mSubTaskIDs.clear();
		mTaskEventNumber.clear();
		mAuditsZipped.clear();
		mTaskStatus.clear();
		mOperationStatus.clear();
		mTodos.clear();
		mWorkflowParameters.clear();
		mAttentions.clear();
		mTodosInitialized = false;
	}

	public boolean isMonitoring() 
	{
		return !mTaskIDs.isEmpty();
	}

	public String getWorkflowID() 
	{
		return mWorkflowID;
	}

	/**
	 * Returns the live list, so changes made by a caller change which broker events are accepted.
	 */
	public ArrayList<String> getTaskIDs() 
	{
		return mTaskIDs;
	}

	/**
	 * Same lookup as the two-argument form without a ticket; the audit comes from the cache,
	 * mTMProxy or the server.
	 */
	public byte[] getAuditZipped( String inTaskID ) throws Exception 
	{
		return getAuditZipped( inTaskID, null );
	}

	public TGFS_TTaskStatus getTaskStatus( String inTaskID ) 
	{
		return mTaskStatus.get( inTaskID );
	}

	public TGFS_TSWFTOperationStatus getOperationStatus( String inOperationID ) 
	{
		return mOperationStatus.get( inOperationID );
	}

	/**
	 * Returns the live table that the broker handler keeps updating, keyed by console GUID.
	 */
	public Hashtable<String, TD_TTodoWrapper> getTodos() 
	{
		return mTodos;
	}

	/**
	 * Returns the live set that the SetStage and Finished handlers change.
	 */
	public HashSet<String> getAttentions() 
	{
		return mAttentions;
	}

	/**
	 * Looks up a task's workflow parameters once, then answers from mWorkflowParameters.
	 */
	public Hashtable<String, String> getWorkflowParameters( String inTaskID ) 
	{
		Hashtable<String, String>	lWorkflowParameters	= mWorkflowParameters.get( inTaskID );
		if( lWorkflowParameters != null )
		{
			return lWorkflowParameters;
		}

		lWorkflowParameters = new Hashtable<String, String>();
		try
		{
			// A null ticket or any failure lands in the catch, and the empty table is cached
			// anyway, so later calls for the same task return it without asking again.
			Hashtable<String, String>			lTaskWFParams	= mTMProxy.GetTaskTicket( inTaskID ).GetWFParams();
			if( lTaskWFParams != null )
			{
				lWorkflowParameters.putAll( lTaskWFParams );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		// The live XML list is not kept as a workflow parameter
		lWorkflowParameters.remove( "--LiveXMLList--" );

		// Cached even when empty; only stopMonitoring clears it.
		mWorkflowParameters.put( inTaskID, lWorkflowParameters );
		return lWorkflowParameters;
	}

	/**
	 * Each add and remove method stores or drops the listener under its own interface class, which
	 * is the key the matching fire method looks for.
	 */
	public void addTokenProducedListener( TokenProducedListener inListener )
	{
		mListeners.add( TokenProducedListener.class, inListener );
	}

	public void addTokenStrandedListener( TokenStrandedListener inListener )
	{
		mListeners.add( TokenStrandedListener.class, inListener );
	}

	public void addTokenHiddenListener( TokenHiddenListener inListener )
	{
		mListeners.add( TokenHiddenListener.class, inListener );
	}

	public void addTokenExecutedListener( TokenExecutedListener inListener ) 
	{
		mListeners.add( TokenExecutedListener.class, inListener );
	}

	public void addTokenOutputsListener( TokenOutputsListener inListener ) 
	{
		mListeners.add( TokenOutputsListener.class, inListener );
	}

	public void addTaskStatusChangedListener( TaskStatusChangedListener inListener ) 
	{
		mListeners.add( TaskStatusChangedListener.class, inListener );
	}

	public void addOperationExecutedListener( OperationExecutedListener inListener ) 
	{
		mListeners.add( OperationExecutedListener.class, inListener );
	}

	public void addOperationStatusChangedListener( OperationStatusChangedListener inListener )
	{
		mListeners.add( OperationStatusChangedListener.class, inListener );
	}

	public void addTodoListener( TodoListener inListener ) 
	{
		mListeners.add( TodoListener.class, inListener );
	}

	public void addAttentionListener( AttentionListener inListener ) 
	{
		mListeners.add( AttentionListener.class, inListener );
	}

	public void removeTokenExecutedListener( TokenExecutedListener inListener ) 
	{
		mListeners.remove( TokenExecutedListener.class, inListener );
	}

	public void removeTokenStrandedListener( TokenStrandedListener inListener ) 
	{
		mListeners.remove( TokenStrandedListener.class, inListener );
	}

	public void removeTokenProducedListener( TokenProducedListener inListener )
	{
		mListeners.remove( TokenProducedListener.class, inListener );
	}

	public void removeTokenOutputsListener( TokenOutputsListener inListener ) 
	{
		mListeners.remove( TokenOutputsListener.class, inListener );
	}

	public void removeTaskStatusChangedListener( TaskStatusChangedListener inListener )
	{
		mListeners.remove( TaskStatusChangedListener.class, inListener );
	}

	public void removeOperationExecutedListener( OperationExecutedListener inListener ) 
	{
		mListeners.remove( OperationExecutedListener.class, inListener );
	}

	public void removeOperationStatusChangedListener( OperationStatusChangedListener inListener )
	{
		mListeners.remove( OperationStatusChangedListener.class, inListener );
	}

	public void removeTodoListener( TodoListener inListener ) 
	{
		mListeners.remove( TodoListener.class, inListener );
	}

	public void removeAttentionListener( AttentionListener inListener ) 
	{
		mListeners.remove( AttentionListener.class, inListener );
	}

	/**
	 * Token events carry an event number. Example: an audit read with evnr 42 drops an event
	 * numbered 41 but delivers 42 and 43, because only a strictly larger stored number rejects.
	 * Events without a number, or for tasks with no stored number, are always delivered.
	 */
	protected void fireTokenProducedEvent( TokenProducedEvent inEvent )
	{
		if( inEvent.getEventNumber() != null )
		{
			Long	lTaskEventNumber	= mTaskEventNumber.get( inEvent.getTaskID() );
			if( (lTaskEventNumber != null) && lTaskEventNumber.compareTo( inEvent.getEventNumber() ) > 0 )
			{
				// This is an old event, already received in the building of the taskmonitor.
				return;
			}
		}

		// Guaranteed to return a non-null array
		Object[]	lListeners	= mListeners.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for( int i = lListeners.length - 2; i >= 0; i -= 2 )
		{
			// The listener list holds pairs: the class key at even index i and the listener at i +
			// 1. Matching uses == on the class, so only listeners registered under exactly this
			// key are called.
			if( lListeners[i] == TokenProducedListener.class )
			{
				((TokenProducedListener) lListeners[i + 1]).tokenProduced( inEvent );
			}
		}
	}

	protected void fireTokenStrandedEvent( TokenStrandedEvent inEvent ) 
	{
		// Guaranteed to return a non-null array
		Object[]	lListeners	= mListeners.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for( int i = lListeners.length - 2; i >= 0; i -= 2 )
		{
			// Only TokenStrandedListener entries are called; there is no event-number filtering
			// here or in the other fire methods.
			if( lListeners[i] == TokenStrandedListener.class )
			{
				((TokenStrandedListener) lListeners[i + 1]).tokenStranded( inEvent );
			}
		}
	}

	protected void fireTokenHiddenEvent( TokenHiddenEvent inEvent )
	{
		// Guaranteed to return a non-null array
		Object[]	lListeners	= mListeners.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for( int i = lListeners.length - 2; i >= 0; i -= 2 )
		{
			if( lListeners[i] == TokenHiddenListener.class )
			{
				((TokenHiddenListener)lListeners[i+1]).tokenHidden( inEvent );
			}
		}
	}

	protected void fireTokenExecutedEvent( TokenExecutedEvent inEvent )
	{
		// Guaranteed to return a non-null array
		Object[]	lListeners	= mListeners.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for( int i = lListeners.length - 2; i >= 0; i -= 2 )
		{
			// Every TokenExecutedListener gets the same event object, including its shared
			// collections.
			if( lListeners[i] == TokenExecutedListener.class )
			{
				((TokenExecutedListener) lListeners[i + 1]).tokenExecuted( inEvent );
			}
		}
	}

	protected void fireTokenOutputsEvent( TokenOutputsEvent inEvent ) 
	{
		// Guaranteed to return a non-null array
		Object[]	lListeners	= mListeners.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for( int i = lListeners.length - 2; i >= 0; i -= 2 )
		{
			if( lListeners[i] == TokenOutputsListener.class )
			{
				((TokenOutputsListener) lListeners[i + 1]).outputsChanged( inEvent );
			}
		}
	}

	protected void fireTaskStatusChangedEvent( TaskStatusChangedEvent inEvent ) 
	{
		// Guaranteed to return a non-null array
		Object[]	lListeners	= mListeners.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for( int i = lListeners.length - 2; i >= 0; i -= 2 )
		{
			// The event carries the live status object, so a listener sees any change the broker
			// thread made before delivery.
			if( lListeners[i] == TaskStatusChangedListener.class )
			{
				((TaskStatusChangedListener) lListeners[i + 1]).statusChanged( inEvent );
			}
		}
	}

	protected void fireOperationExecutedEvent( OperationExecutedEvent inEvent )
	{
		// Guaranteed to return a non-null array
		Object[]	lListeners	= mListeners.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for( int i = lListeners.length - 2; i >= 0; i -= 2 )
		{
			if( lListeners[i] == OperationExecutedListener.class )
			{
				((OperationExecutedListener) lListeners[i + 1]).operationExecuted( inEvent );
			}
		}
	}

	protected void fireOperationStatusChangedEvent( OperationStatusChangedEvent inEvent ) 
	{
		// Guaranteed to return a non-null array
		Object[]	lListeners	= mListeners.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for( int i = lListeners.length - 2; i >= 0; i -= 2 )
		{
			if( lListeners[i] == OperationStatusChangedListener.class )
			{
				((OperationStatusChangedListener) lListeners[i + 1]).statusChanged( inEvent );
			}
		}
	}

	protected void fireTodoEvent( TodoEvent inEvent ) 
	{
		// Guaranteed to return a non-null array
		Object[]	lListeners	= mListeners.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for( int i = lListeners.length - 2; i >= 0; i -= 2 )
		{
			if( lListeners[i] == TodoListener.class )
			{
				// One listener interface covers all three operations; an operation value other
				// than the three constants calls nothing.
				switch( inEvent.getOperation() )
				{
					case TodoEvent.ADDED:
					{
						((TodoListener) lListeners[i + 1]).todoAdded( inEvent );
						break;
					}
					case TodoEvent.UPDATED:
					{
						((TodoListener) lListeners[i + 1]).todoUpdated( inEvent );
						break;
					}
					case TodoEvent.REMOVED:
					{
						((TodoListener) lListeners[i + 1]).todoRemoved( inEvent );
						break;
					}
				}
			}
		}
	}

	protected void fireAttentionEvent( AttentionEvent inEvent ) 
	{
		// Guaranteed to return a non-null array
		Object[]	lListeners	= mListeners.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for( int i = lListeners.length - 2; i >= 0; i -= 2 )
		{
			if( lListeners[i] == AttentionListener.class )
			{
				// An operation value other than ADDED or REMOVED calls nothing.
				switch( inEvent.getOperation() )
				{
					case AttentionEvent.ADDED:
					{
						((AttentionListener) lListeners[i + 1]).attentionAdded( inEvent );
						break;
					}
					case AttentionEvent.REMOVED:
					{
						((AttentionListener) lListeners[i + 1]).attentionRemoved( inEvent );
						break;
					}
				}
			}
		}
	}

	/**
	 * Each Later method queues the fire call on the Swing event thread and returns at once, so the
	 * broker thread never waits for listeners and the listeners run on the Swing thread.
	 */
	private void fireTokenProducedEventLater( TokenProducedEvent inEvent ) 
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run() 
			{
				fireTokenProducedEvent( inEvent );
			}
		} );
	}

	private void fireTokenStrandedEventLater( TokenStrandedEvent inEvent ) 
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run() 
			{
				fireTokenStrandedEvent( inEvent );
			}
		} );
	}

	private void fireTokenHiddenEventLater( TokenHiddenEvent inEvent ) 
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run() 
			{
				fireTokenHiddenEvent( inEvent );
			}
		} );
	}

	private void fireTokenExecutedEventLater( TokenExecutedEvent inEvent ) 
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run() 
			{
				fireTokenExecutedEvent( inEvent );	
			}
		} );
	}

	private void fireTokenOutputsEventLater( TokenOutputsEvent inEvent ) 
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run() 
			{
				fireTokenOutputsEvent( inEvent );
			}
		} );
	}

	private void fireTaskStatusChangedEventLater( TaskStatusChangedEvent inEvent ) 
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run() 
			{
				fireTaskStatusChangedEvent( inEvent );
			}
		} );
	}

	private void fireOperationExecutedEventLater( OperationExecutedEvent inEvent ) 
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run() 
			{
				fireOperationExecutedEvent( inEvent );
			}
		} );
	}

	private void fireOperationStatusChangedEventLater( OperationStatusChangedEvent inEvent ) 
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run() 
			{
				fireOperationStatusChangedEvent( inEvent );
			}
		} );
	}

	private void fireTodoEventLater( TodoEvent inEvent ) 
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run() 
			{
				fireTodoEvent( inEvent );
			}
		} );
	}

	private void fireAttentionEventLater( AttentionEvent inEvent ) 
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run() 
			{
				fireAttentionEvent( inEvent );
			}
		} );
	}

	private boolean isListening() 
	{
		return mIsListening;
	}

	/**
	 * Filters are added before the handler, so the handler is registered only once both filters
	 * are in place. If a step throws, mIsListening stays false, the filters already added remain,
	 * and the next monitorTask call adds them again.
	 */
	private void startListening() 
	{
		try
		{
			mEBListener.AddFilter( mWMFilter );
			mEBListener.AddFilter( mTMFilter );
			mEBListener.AddEBListener( mEventBrokerHandler );
			mIsListening = true;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only the handler is removed. If the removal throws, mIsListening stays true.
	 */
	private void stopListening() 
	{
		try
		{
			mEBListener.RemoveEBListener( mEventBrokerHandler );
			mIsListening = false;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Resolves a task's zipped audit in this order: cache, the given ticket, the mTMProxy ticket
	 * for a task whose info has Finished, and otherwise the server link with the mTMProxy ticket
	 * as fallback.
	 */
	public byte[] getAuditZipped( String inTaskID, AT_TTicket inTaskTicket )
			throws Exception
	{
		byte[]	lAuditZipped	= mAuditsZipped.get( inTaskID );
		if( lAuditZipped != null )
		{
			return lAuditZipped;
		}

		// A missing status is fetched from mTMProxy with the current paused flag and stored, so
		// this getter also seeds mTaskStatus.
		TGFS_TTaskStatus	lTaskStatus	= getTaskStatus( inTaskID );
		if( lTaskStatus == null )
		{
			Hashtable<String, Object>	lTaskInfo	= mTMProxy.GetTaskInfo( inTaskID );

			lTaskStatus = new TGFS_TTaskStatus( lTaskInfo, mWMProxy.isWFPaused( inTaskID ) );
			mTaskStatus.put( inTaskID, lTaskStatus );
		}

		// A status without task info yields null without any lookup.
		if( lTaskStatus.getTaskInfo() != null )
		{
			// Not cached yet: get it from the given ticket, the TM or the server
			if( inTaskTicket != null )
			{
				// Only a non-null audit is cached, so a ticket without one is looked up again on
				// the next call.
				lAuditZipped = getAuditZippedFromTicket( inTaskTicket );
				if( lAuditZipped != null )
					mAuditsZipped.put( inTaskID, lAuditZipped );
			}
			else if( lTaskStatus.getTaskInfo().containsKey( "Finished" ) )
			{
				// The Finished key is present once the task has completed, either from the
				// open-task scan or from the Finished handler, and the audit is then taken from
				// the task's ticket.
				lAuditZipped = getAuditZippedFromTicket( mTMProxy.GetTaskTicket( inTaskID ) );
				if( lAuditZipped != null )
					mAuditsZipped.put( inTaskID, lAuditZipped );
			}
			else
			{
				// Try get audit report from server
				lAuditZipped = getAuditZippedFromServer( inTaskID );
				// Neither the server result nor this fallback is cached, so each call for an
				// unfinished task downloads the audit again.
				if( lAuditZipped == null )
				{
					lAuditZipped = getAuditZippedFromTicket( mTMProxy.GetTaskTicket( inTaskID ) );
				}
			}
		}

		return lAuditZipped;
	}

	/**
	 * Downloads an audit through an upload link from the resource container's NTF_TProxy and
	 * returns it gzip-compressed. A new link is opened per call and closed in finally.
	 */
	private byte[] getAuditZippedFromUri( String inAuditURI )
			throws Exception  
	{
		BG_TURL			lAuditURI			= new BG_TURL( inAuditURI );

		// A .gzip extension, compared case-insensitively, means the bytes are stored as pulled;
		// any other file is compressed while it is pulled.
		boolean					lMustBeGZipped	= (".gzip".equalsIgnoreCase( lAuditURI.Extension() ));
		NTF_TProxy				lProxy = BG_TResourceContainer.getInstance().getResource( NTF_TProxy.class );
		NTF_IUploadLink			lULink = lProxy.GetUploadLink(null);

		try
		{
			ByteArrayOutputStream	lOut		= new ByteArrayOutputStream();
			int						lStatus;
			if( lMustBeGZipped )
			{
				lStatus = lULink.PullFile( lAuditURI, lOut );
			}
			else
			{
				// Try-with-resources closes the GZIPOutputStream before toByteArray runs, which
				// writes the gzip trailer; reading the buffer earlier would give a truncated
				// stream.
				try(GZIPOutputStream lGZOut = new GZIPOutputStream( lOut ))
				{
					lStatus = lULink.PullFile(lAuditURI, lGZOut);
				}
			}

			// Only a status of 1 counts as success; any other status prints a note and returns
			// null.
			if( lStatus != 1 )
			{
				System.out.println( "Audit report (" + inAuditURI
						+ ") could not be downloaded. In case of a temporary audit document, it could already be removed." );
				return null;
			}
			return lOut.toByteArray();
		}
		finally
		{
			if( lULink != null )
			{
				lULink.Close();
			}
		}
	}

	private byte[] getAuditZippedFromServer( String inTaskID )
			throws Exception 
	{
		// A null link means the server has no report, and the caller then falls back to the task
		// ticket.
		String	lAuditReport	= mWMProxy.GetWFReportDownloadLink( inTaskID, true );
		if( lAuditReport == null )
			return null;

		return getAuditZippedFromUri( lAuditReport );
	}

	/**
	 * Reads the ticket's Results in order: an Audit data block returned as is, an Audit string
	 * gzipped here, then an Audit-URI downloaded. Otherwise it returns null.
	 */
	private byte[] getAuditZippedFromTicket( AT_TTicket inTicket )
			throws Exception 
	{
		Object	lAudit	= inTicket.Results().get( "Audit" );
		if( lAudit instanceof BG_TDataBlock )
		{
			return ((BG_TDataBlock) lAudit).GetData();
		}
		else if( lAudit instanceof String )
		{
			// Encoded as UTF-8 before gzipping, matching the UTF-8 encoding monitorTask sets when
			// it parses the audit.
			return zip( ((String) lAudit).getBytes( StandardCharsets.UTF_8 ) );
		}

		String	lAuditURI	= (String) inTicket.Results().get( "Audit-URI" );
		if( lAuditURI != null )
		{
			return getAuditZippedFromUri( lAuditURI );
		}
		return null;
	}

	/**
	 * Builds task info from a ticket in the key layout the rest of this class reads.
	 * Hashtable.clone is shallow, so the ticket's table is not changed but the values are shared.
	 */
	private Hashtable<String, Object> getTaskInfoFromTicket( AT_TTicket inTicket ) 
	{
		Hashtable<String, Object>	lTaskInfo	= (Hashtable<String, Object>) inTicket.TaskInfo().clone();
		lTaskInfo.put( "State", "6" ); // Don't care about its original TaskInfo's state, the state can not be Not_Active, Waiting, Active, Ready or Started if we can get that TaskInfo from its Ticket.
		// Ticket keys are copied under the names used elsewhere: TES to ExecState, ID to TaskID,
		// Name to TaskName, and the ticket's CreationTime to Created.
		lTaskInfo.put( "ExecState", lTaskInfo.get( "TES" ) );
		lTaskInfo.put( "TaskID", lTaskInfo.get( "ID" ) );
		lTaskInfo.put( "TaskName", lTaskInfo.get( "Name" ) );
		lTaskInfo.put( "Created", inTicket.TicketInfo().get( "CreationTime" ) );

		// ShortID becomes an Integer. A missing or non-numeric value makes Integer.valueOf throw
		// NumberFormatException, which the callers' catch blocks absorb.
		lTaskInfo.put( "ShortID", Integer.valueOf( (String) lTaskInfo.get( "ShortID" ) ) );

		return lTaskInfo;
	}

	/**
	 * Walks root/wf/tokens/place/token in a JDOM document and collects trigger id and bstaskid
	 * taskid attributes, the same IDs AuditContentHandler gathers by streaming.
	 */
	private Collection<String> getSubTaskIDsFromAudit( Document inAudit )
	{
		ArrayList<String>		lSubTaskIDs	= new ArrayList<String>();
		Element	lRootElement	= inAudit.getRootElement();
		Element	lWF				= lRootElement.getChild( "wf" );
		// A document without wf or tokens yields an empty list rather than null.
		if( lWF == null )
			return lSubTaskIDs;

		Element	lTokens	= lWF.getChild( "tokens" );
		if( lTokens == null )
			return lSubTaskIDs;

		for( Iterator<Element>	lPlacesIt	= lTokens.getChildren( "place" ).iterator(); lPlacesIt.hasNext(); )
		{
			Element	lPlace	= lPlacesIt.next();

			for( Iterator<Element>	lTokensIt	= lPlace.getChildren( "token" ).iterator(); lTokensIt.hasNext(); )
			{
				Element	lToken	= lTokensIt.next();

				for( Iterator<Element>	lTriggersIt	= lToken.getChildren( "trigger" ).iterator(); lTriggersIt.hasNext(); )
				{
					Element	lTrigger	= lTriggersIt.next();
					// A missing attribute adds null, and duplicates are kept because the result is
					// a list.
					lSubTaskIDs.add( lTrigger.getAttributeValue( "id" ) );
				}

				for( Iterator<Element>	lBSTaskIDsIt	= lToken.getChildren( "bstaskid" ).iterator(); lBSTaskIDsIt.hasNext(); )
				{
					Element	lBSTaskID	= lBSTaskIDsIt.next();
					lSubTaskIDs.add( lBSTaskID.getAttributeValue( "taskid" ) );
				}
			}
		}

		return lSubTaskIDs;
	}

	/**
	 * Gzips a byte array in memory; the 8192 is only the initial buffer size.
	 */
	private static byte[] zip( byte[] inData )
			throws IOException
	{
		ByteArrayOutputStream	lByteArrayOutputStream	= new ByteArrayOutputStream( 8192 );
		GZIPOutputStream		lGZIPOutputStream		= new GZIPOutputStream( lByteArrayOutputStream );
		lGZIPOutputStream.write( inData, 0, inData.length );
		// Closing the gzip stream writes its trailer and must happen before toByteArray.
		lGZIPOutputStream.close();
		return lByteArrayOutputStream.toByteArray();
	}

	// Inner classes (private or public)
	public static class TokenProducedEvent extends EventObject 
	{
		/**
		 * The parsed token document of a TkProd broker event.
		 */
		private Document		mReport;
		private String			mTaskID;
		/**
		 * May be null, in which case fireTokenProducedEvent delivers the event without comparing
		 * numbers.
		 */
		private Long			mEventNumber;

		public TokenProducedEvent( Object inSource, Document inReport, String inTaskID, Long inEventNumber ) 
		{
			super( inSource );
			mReport = inReport;
			mTaskID = inTaskID;
			mEventNumber = inEventNumber;
		}

		public Document getFeedbackReport() 
		{
			return mReport;
		}

		public String getTaskID()
		{
			return mTaskID;
		}

		public Long getEventNumber() 
		{
			return mEventNumber;
		}
	}

	/**
	 * Package-private, like the other listener interfaces here, so only code in this package can
	 * implement it.
	 */
	interface TokenProducedListener extends EventListener 
	{
		void tokenProduced( TokenProducedEvent inEvent );
	}

	public static class TokenStrandedEvent extends EventObject
	{
		/**
		 * Token ID taken from a TkStranded broker event.
		 */
		private String	mTokenID;

		public TokenStrandedEvent( Object inSource, String inTokenID )
		{
			super( inSource );
			mTokenID = inTokenID;
		}

		public String getTokenID() 
		{
			return mTokenID;
		}
	}

	interface TokenStrandedListener extends EventListener 
	{
		void tokenStranded( TokenStrandedEvent inEvent );
	}

	public static class TokenHiddenEvent extends EventObject
	{
		/**
		 * Token ID taken from a TkHidden broker event.
		 */
		private String	mTokenID;

		public TokenHiddenEvent( Object inSource, String inTokenID )
		{
			super(inSource);
			mTokenID = inTokenID;
		}

		public String getTokenID() 
		{
			return mTokenID;
		}
	}

	interface TokenHiddenListener extends EventListener 
	{
		void tokenHidden( TokenHiddenEvent inEvent );
	}

	public static class TokenExecutedEvent extends EventObject
	{
		private String								mTokenID;
		/**
		 * The BSTaskIDs of a TkExecReq event; position i matches the i-th URL list the handler
		 * turned into mURLs.
		 */
		private Collection<String>					mTaskIDs;
		private Map<String, Collection<String>>		mURLs;
		private Set<String>							mRejectedURLs;

		public TokenExecutedEvent( Object inSource, String inTokenID, Collection<String> inTaskIDs,
									Map<String, Collection<String>> inURLs, Set<String> inRejectedURLs ) 
		{
			super( inSource );
			mTokenID = inTokenID;
			mTaskIDs = inTaskIDs;
			mURLs = inURLs;
			mRejectedURLs = inRejectedURLs;

			// A null map is replaced by an empty one, so getURLs returns null for an unknown task
			// instead of throwing.
			if( mURLs == null )
			{
				mURLs = Collections.emptyMap();
			}
		}

		public String getTokenID() 
		{
			return mTokenID;
		}

		public Collection<String> getTaskIDs() 
		{
			return mTaskIDs;
		}

		public Collection<String> getURLs( String inTaskID ) 
		{
			return mURLs.get( inTaskID );
		}

		public Set<String> getRejectedURLs() 
		{
			return mRejectedURLs;
		}
	}

	interface TokenExecutedListener extends EventListener 
	{
		void tokenExecuted( TokenExecutedEvent inEvent );
	}

	public static class TokenOutputsEvent extends EventObject
	{
		private String			mTokenID;
		/**
		 * Built by the TkDataStranded handler, which always makes one of the two sets empty.
		 */
		private Set<String>		mAcceptedURLs;
		private Set<String>		mRejectedURLs;

		public TokenOutputsEvent( Object inSource, String inTokenID, Set<String> inAcceptedURLs, Set<String> inRejectedURLs )
		{
			super( inSource );
			mTokenID = inTokenID;
			mAcceptedURLs = inAcceptedURLs;
			mRejectedURLs = inRejectedURLs;
		}

		public String getTokenID() 
		{
			return mTokenID;
		}

		public Set<String> getAcceptedURLs() 
		{
			return mAcceptedURLs;
		}

		public Set<String> getRejectedURLs() 
		{
			return mRejectedURLs;
		}
	}

	interface TokenOutputsListener extends EventListener 
	{
		void outputsChanged( TokenOutputsEvent inEvent );
	}

	public static class TaskStatusChangedEvent extends EventObject
	{
		private String	mTaskID;
		/**
		 * The live status object held in mTaskStatus, not a snapshot.
		 */
		private TGFS_TTaskStatus mStatus;

		public TaskStatusChangedEvent( Object inSource, String inTaskID, TGFS_TTaskStatus inStatus ) 
		{
			super( inSource );
			mTaskID = inTaskID;
			mStatus = inStatus;
		}

		public String getTaskID() 
		{
			return mTaskID;
		}

		public TGFS_TTaskStatus getStatus() 
		{
			return mStatus;
		}
	}

	interface TaskStatusChangedListener extends EventListener 
	{
		void statusChanged( TaskStatusChangedEvent inEvent );
	}

	public static class OperationExecutedEvent extends EventObject
	{
		private String	mTokenID;
		/**
		 * Set by the BSRouting handler; the token ID comes from the same broker event.
		 */
		private String	mOperationID;

		public OperationExecutedEvent( Object inSource, String inTokenID, String inOperationID ) 
		{
			super( inSource );
			mTokenID = inTokenID;
			mOperationID = inOperationID;
		}

		public String getTokenID() 
		{
			return mTokenID;
		}

		public String getOperationID() 
		{
			return mOperationID;
		}
	}

	interface OperationExecutedListener extends EventListener 
	{
		void operationExecuted( OperationExecutedEvent inEvent );
	}

	public static class OperationStatusChangedEvent extends EventObject 
	{
		private String	mOperationID;
		/**
		 * The live operation status held in mOperationStatus.
		 */
		private TGFS_TSWFTOperationStatus	mStatus;

		public OperationStatusChangedEvent( Object inSource, String inOperationID, TGFS_TSWFTOperationStatus inStatus )
		{
			super( inSource );
			mOperationID = inOperationID;
			mStatus = inStatus;
		}

		public String getOperationID() 
		{
			return mOperationID;
		}

		public TGFS_TSWFTOperationStatus getStatus()
		{
			return mStatus;
		}
	}

	interface OperationStatusChangedListener extends EventListener 
	{
		void statusChanged( OperationStatusChangedEvent inEvent );
	}

	public static class TodoEvent extends EventObject 
	{
		public static final int	ADDED	= 0;
		public static final int	UPDATED	= 1;
		public static final int	REMOVED	= 2;

		private int				mOperation;
		private TD_TTodoWrapper	mTodo;
		private String			mTaskID;

		public TodoEvent( Object inSource, int inOperation, TD_TTodoWrapper inTodo, String inTaskID ) 
		{
			super( inSource );
			mOperation = inOperation;
			mTodo = inTodo;
			mTaskID = inTaskID;
		}

		public int getOperation( ) 
		{
			return mOperation;
		}

		public TD_TTodoWrapper getTodo() 
		{
			return mTodo;
		}

		public String getTaskID() 
		{
			return mTaskID;
		}
	}

	interface TodoListener extends EventListener 
	{
		void todoAdded( TodoEvent inEvent );
		void todoUpdated( TodoEvent inEvent );
		void todoRemoved( TodoEvent inEvent );
	}

	public static class AttentionEvent extends EventObject 
	{
		/**
		 * These values choose between attentionAdded and attentionRemoved in fireAttentionEvent.
		 */
		public static final int	ADDED	= 0;
		public static final int	REMOVED	= 1;
		private int				mOperation;
		private String			mTaskID;

		public AttentionEvent( Object inSource, int inOperation, String inTaskID ) 
		{
			super( inSource );
			mOperation = inOperation;
			mTaskID = inTaskID;
		}

		public int getOperation() 
		{
			return mOperation;
		}

		public String getTaskID( ) 
		{
			return mTaskID;
		}
	}

	interface AttentionListener extends EventListener 
	{
		void attentionAdded( AttentionEvent inEvent );
		void attentionRemoved( AttentionEvent inEvent );
	}

	/**
	 * SAX handler used by monitorTask to read a gzip audit without building a tree. It collects
	 * sub task IDs and reads the wf element's paused and event-number attributes.
	 */
	private class AuditContentHandler extends DefaultHandler 
	{
		private Set<String>		mTaskIds	= new HashSet<String>();
		private boolean			mPauzed		= false;
		/**
		 * Stays 0 when no wf element is seen.
		 */
		private Long			mEventNumber	= 0l;

		@Override
		public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException 
		{
			// Matching is on qName, so a prefixed element name does not match.
			if( "trigger".equals( qName ) )
			{
				String	lTaskID	= attributes.getValue( "id" );
				// A trigger without an id attribute adds null to the set.
				mTaskIds.add( lTaskID );
			}
			else if( "bstaskid".equals( qName ) )
			{
				String	lTaskID	= attributes.getValue( "taskid" );
				mTaskIds.add( lTaskID );
			}
			else if( "wf".equals( qName ) )
			{
				String	lPauzed		= attributes.getValue( "paused" );
				String	lEventNr	= attributes.getValue( "evnr" );
				mPauzed = "1".equals( lPauzed );
				// A wf element without evnr makes Long.valueOf throw NumberFormatException, which
				// ends the parse and leaves monitorTask's results unrecorded.
				mEventNumber = Long.valueOf( lEventNr );
			}
		}

		public Set<String> getTaskIds()
		{
			return mTaskIds;
		}

		public boolean isPauzed()
		{
			return mPauzed;
		}

		public Long getEventNumber() 
		{
			return mEventNumber;
		}
	}

	/**
	 * Runs on whatever thread mEBListener delivers events on and changes the shared tables there.
	 * Each block tests a different Type value, so at most one block acts on an event.
	 */
	private class EventBrokerHandler implements EB_IHandler
	{
		@Override
		public void HandleEvent( Hashtable<?, ?> inEventParams ) 
		{
			if( "ElemServer".equals( inEventParams.get( "Type" ) ) && (("todo".equals( inEventParams.get( "ElemType" ) ))
					&& "CheckPoint".equals( inEventParams.get( "TodoType" ) )) )
			{
				Object	lOperation	= inEventParams.get( "Operation" );
				if( "Added".equals( lOperation ) )
				{
					Object	lTodoElem	= inEventParams.get( "ID" );
					if( lTodoElem instanceof TD_TTodoWrapper )
					{
						TD_TTodoWrapper	lTodo	= (TD_TTodoWrapper) lTodoElem;
						String			lWFID	= lTodo.getWFID();
						String			lConsGuid	= lTodo.getTypeId();
						if( (lWFID != null) && (lConsGuid != null) && (mWorkflowID.equals( lWFID )) )
						{
							mTodos.put( lConsGuid, lTodo );
							// The event source is this handler object, not the monitor itself.
							fireTodoEventLater( new TodoEvent( this, TodoEvent.ADDED, lTodo, lConsGuid ) );
						}
					}
				}
				else if( "Removed".equals( lOperation ) )
				{
					Object	lTodoElem	= inEventParams.get( "ID" );
					if( lTodoElem instanceof TD_TTodoWrapper )
					{
						TD_TTodoWrapper	lTodo	= (TD_TTodoWrapper) lTodoElem;
						String			lWFID	= lTodo.getWFID();
						String			lConsGuid	= lTodo.getTypeId();
						if( (lWFID != null) && (lConsGuid != null) && (mWorkflowID.equals( lWFID )) )
						{
							mTodos.remove( lConsGuid );
							fireTodoEventLater( new TodoEvent( this, TodoEvent.REMOVED, lTodo, lConsGuid ) );
						}
					}
				}
				else if( "Updated".equals( lOperation ) )
				{
					Object	lTodoElem	= inEventParams.get( "ID" );
					if( lTodoElem instanceof TD_TTodoWrapper )
					{
						TD_TTodoWrapper	lTodo	= (TD_TTodoWrapper) lTodoElem;
						String			lWFID	= lTodo.getWFID();
						String			lConsGuid	= lTodo.getTypeId();
						if( (lWFID != null) && (lConsGuid != null) && (mWorkflowID.equals( lWFID )) )
						{
							mTodos.put( lConsGuid, lTodo );
							fireTodoEventLater( new TodoEvent( this, TodoEvent.UPDATED, lTodo, lConsGuid ) );
						}
					}
				}
			}

			// WFMgr events are accepted only for main task IDs, matched on the swft value.
			if( "WFMgr".equals( inEventParams.get( "Type" ) ) && mTaskIDs.contains( inEventParams.get( "swft" ) ) )
			{
				if( "TkProd".equals( inEventParams.get( "Op" ) ) )
				{
					String					lTaskID				= (String) inEventParams.get( "swft" );
					// The broker is expected to send evnr as a Long; it is passed on for the
					// old-event check.
					Long					lEventNumber		= (Long) inEventParams.get( "evnr" );
					Object					lTaskTokenObject	= inEventParams.get( "Token" );
					if( lTaskTokenObject != null )
					{
						// External entities are switched off before the token string is parsed
						// into a JDOM document.
						SAXBuilder	lSaxBuilder	= new SAXBuilder();
						lSaxBuilder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
						lSaxBuilder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
						try
						{
							Document			lTaskToken	= lSaxBuilder.build( new StringReader( lTaskTokenObject.toString() ) );
							// The token's IDs are added before the event is fired, so later
							// QueueSystem and TaskManager events for those sub tasks are already
							// accepted.
							Collection<String>	lTaskIDs	= getSubTaskIDsFromAudit( lTaskToken );
							mSubTaskIDs.addAll( lTaskIDs );
							fireTokenProducedEventLater( new TokenProducedEvent( this, lTaskToken, lTaskID, lEventNumber ) );
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
					}
				}
				else if( "TkStranded".equals( inEventParams.get( "Op" ) ) )
				{
					String	lTokenID	= (String) inEventParams.get( "TokenID" );
					fireTokenStrandedEventLater( new TokenStrandedEvent( this, lTokenID ) );
				}
				else if( "TkHidden".equals( inEventParams.get( "Op" ) ) )
				{
					String	lTokenID	= (String) inEventParams.get( "TokenID" );
					fireTokenHiddenEventLater( new TokenHiddenEvent( this, lTokenID ) );
				}
				else if( "TkExecReq".equals( inEventParams.get( "Op" ) ) )
				{
					String				lTokenID	= (String) inEventParams.get( "TokenID" );
					// BSTaskIDs and URLs are parallel vectors paired by index.
					Vector<String>		lTaskIDs	= (Vector<String>) inEventParams.get( "BSTaskIDs" );
					Map<String, Collection<String>>	lURLs	= null;
					Vector<Vector<BG_TURL>>	lUrlsVector	= (Vector) inEventParams.get( "URLs" );
					if( lUrlsVector != null )
					{
						lURLs = new HashMap<String, Collection<String>>();
						// Example: BSTaskIDs [A, B] and URLs [[u1], [u2, u3]] give A mapped to
						// [u1] and B mapped to [u2, u3], each URL converted with toString2.
						for( int i = 0; i < lUrlsVector.size(); i++ )
						{
							Vector<BG_TURL>	lUrlVector	= lUrlsVector.get( i );
							ArrayList<String>	lUrls	= new ArrayList<String>( lUrlVector.size() );
							for( BG_TURL lURL : lUrlVector )
							{
								lUrls.add( lURL.toString2() );
							}
							lURLs.put( lTaskIDs.get( i ), lUrls );
						}
					}
					Set<String>	lRejectedURLs	= null;
					Vector<BG_TURL>	lRejectedUrlsVector	= (Vector<BG_TURL>) inEventParams.get( "RejectedURLs" );
					if( lRejectedUrlsVector != null )
					{
						lRejectedURLs = new HashSet<String>();
						for( int i = 0; i < lRejectedUrlsVector.size(); i++ )
						{
							lRejectedURLs.add( lRejectedUrlsVector.get( i ).toString2() );
						}
					}
					// All BSTaskIDs join mSubTaskIDs, so queue and task events for them pass the
					// filters below.
					mSubTaskIDs.addAll( lTaskIDs );
					fireTokenExecutedEventLater( new TokenExecutedEvent( this, lTokenID, lTaskIDs, lURLs, lRejectedURLs ) );
				}
				else if( "TkDataStranded".equals( inEventParams.get( "Op" ) ) )
				{
					String		lTokenID	= (String) inEventParams.get( "TokenID" );
					// Unboxed below, so the event must carry stranded.
					Boolean		lStranded	= (Boolean) inEventParams.get( "stranded" );
					Set<String>	lURLs		= null;
					Vector<BG_TURL>	lUrlVector	= (Vector<BG_TURL>) inEventParams.get( "URLs" );
					if( lUrlVector != null )
					{
						lURLs = new HashSet<String>();
						for( int i = 0; i < lUrlVector.size(); i++ )
						{
							lURLs.add( lUrlVector.get( i ).toString2() );
						}
					}

					Set<String>	lAcceptedURLs	= null;
					Set<String>	lRejectedURLs	= null;
					// Example: stranded true with URLs {u1, u2} gives accepted {} and rejected
					// {u1, u2}; stranded false gives the reverse.
					if( lStranded.booleanValue() )
					{
						lAcceptedURLs = Collections.emptySet();
						lRejectedURLs = lURLs;
					}
					else
					{
						lAcceptedURLs = lURLs;
						lRejectedURLs = Collections.emptySet();
					}

					TokenOutputsEvent	lEvent	= new TokenOutputsEvent( this, lTokenID, lAcceptedURLs, lRejectedURLs );
					fireTokenOutputsEventLater( lEvent );
				}
				else if( "PauseTriggered".equals( inEventParams.get( "Op" ) ) )
				{
					try
					{
						String				lTaskID		= (String) inEventParams.get( "swft" );
						// A missing status is first built with the current paused flag from
						// mWMProxy and is then forced to paused.
						TGFS_TTaskStatus	lTaskStatus	= getTaskStatus( lTaskID );
						if( lTaskStatus == null )
						{
							Hashtable		lTaskInfo	= mTMProxy.GetTaskInfo( lTaskID );
							lTaskStatus = new TGFS_TTaskStatus( lTaskInfo, mWMProxy.isWFPaused( lTaskID ) );
							mTaskStatus.put( lTaskID, lTaskStatus );
						}
						lTaskStatus.setWFPaused( true );

						fireTaskStatusChangedEventLater( new TaskStatusChangedEvent( this, lTaskID, lTaskStatus ) );
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
				else if( "UnPaused".equals( inEventParams.get( "Op" ) ) )
				{
					try
					{
						String				lTaskID		= (String) inEventParams.get( "swft" );
						// Same lazy build as PauseTriggered, then the flag is forced to not paused
						// before listeners are told.
						TGFS_TTaskStatus	lTaskStatus	= getTaskStatus( lTaskID );
						if( lTaskStatus == null )
						{
							Hashtable<String, Object>	lTaskInfo	= mTMProxy.GetTaskInfo( lTaskID );
							lTaskStatus = new TGFS_TTaskStatus( lTaskInfo, mWMProxy.isWFPaused( lTaskID ) );
							mTaskStatus.put( lTaskID, lTaskStatus );
						}
						lTaskStatus.setWFPaused( false );

						fireTaskStatusChangedEventLater( new TaskStatusChangedEvent( this, lTaskID, lTaskStatus ) );
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
				else if( "WFOpCanceled".equals( inEventParams.get( "Op" ) ) )
				{
					try
					{
						String						lOperationID	= (String) inEventParams.get( "OpId" );
						TGFS_TSWFTOperationStatus	lStatus			= mOperationStatus.get( lOperationID );
						if( lStatus == null )
						{
							// A new operation status is built and then set again from the same
							// OpState, so both paths end with the event's state before the change
							// is fired.
							lStatus = new TGFS_TSWFTOperationStatus( (String) inEventParams.get( "OpState" ) );
							mOperationStatus.put( lOperationID, lStatus );
						}
						lStatus.setState( (String) inEventParams.get( "OpState" ) );

						OperationStatusChangedEvent	lEvent	= new OperationStatusChangedEvent( this, lOperationID, lStatus );
						fireOperationStatusChangedEventLater( lEvent );
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
				else if( "BSRouting".equals( inEventParams.get( "Op" ) ) )
				{
					try
					{
						// Updates the operation's state like WFOpCanceled but fires an
						// OperationExecutedEvent that carries the routing token ID instead.
						String	lOperationID	= (String) inEventParams.get( "OpId" );
						String	lOperationState	= (String) inEventParams.get( "OpState" );
						String	lTokenID	= (String) inEventParams.get( "TokenID" );
						TGFS_TSWFTOperationStatus	lStatus	= mOperationStatus.get( lOperationID );
						if( lStatus == null )
						{
							lStatus = new TGFS_TSWFTOperationStatus( lOperationState );
							mOperationStatus.put( lOperationID, lStatus );
						}
						lStatus.setState( lOperationState );

						OperationExecutedEvent	lEvent	= new OperationExecutedEvent( this, lTokenID, lOperationID );
						fireOperationExecutedEventLater( lEvent );
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
			}

			// Queue events are accepted for main and sub task IDs, matched on the Entry value.
			if( "QueueSystem".equals( inEventParams.get( "Type" ) ) && ((mTaskIDs.contains( inEventParams.get( "Entry" ) ))
					|| (mSubTaskIDs.contains( inEventParams.get( "Entry" ) ))) )
			{
				Object	lOperation	= inEventParams.get( "Operation" );
				if( "HoldUntil".equals( lOperation ) )
				{
					try
					{
						String				lTaskID		= (String) inEventParams.get( "Entry" );
						TGFS_TTaskStatus	lTaskStatus	= getTaskStatus( lTaskID );
						if( lTaskStatus == null )
						{
							Hashtable<String, Object>	lTaskInfo	= mTMProxy.GetTaskInfo( lTaskID );
							lTaskStatus = new TGFS_TTaskStatus( lTaskInfo, mWMProxy.isWFPaused( lTaskID ) );
							mTaskStatus.put( lTaskID, lTaskStatus );
						}
						else
						{
							// An existing status gets State "1" and the event's HoldUntil; a newly
							// fetched status is used as mTMProxy returned it.
							lTaskStatus.getTaskInfo().put( "State", "1" );
							lTaskStatus.getTaskInfo().put( "HoldUntil", inEventParams.get( "HoldUntil" ) );
						}

						fireTaskStatusChangedEventLater( new TaskStatusChangedEvent( this, lTaskID, lTaskStatus ) );
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
				else if( "Hold".equals( lOperation ) )
				{
					try
					{
						String				lTaskID		= (String) inEventParams.get( "Entry" );
						TGFS_TTaskStatus	lTaskStatus	= getTaskStatus( lTaskID );
						if( lTaskStatus == null )
						{
							Hashtable<String, Object>	lTaskInfo	= mTMProxy.GetTaskInfo( lTaskID );
							lTaskStatus = new TGFS_TTaskStatus( lTaskInfo, mWMProxy.isWFPaused( lTaskID ) );
							mTaskStatus.put( lTaskID, lTaskStatus );
						}
						else
						{
							// An existing status gets State "0"; a newly fetched one is used as
							// returned.
							lTaskStatus.getTaskInfo().put( "State", "0" );
						}

						fireTaskStatusChangedEventLater( new TaskStatusChangedEvent( this, lTaskID, lTaskStatus ) );
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
				else if( "Release".equals( lOperation ) )
				{
					try
					{
						String				lTaskID		= (String) inEventParams.get( "Entry" );
						TGFS_TTaskStatus	lTaskStatus	= getTaskStatus( lTaskID );
						if( lTaskStatus == null )
						{
							Hashtable<String, Object>	lTaskInfo	= mTMProxy.GetTaskInfo( lTaskID );
							lTaskStatus = new TGFS_TTaskStatus( lTaskInfo, mWMProxy.isWFPaused( lTaskID ) );
							mTaskStatus.put( lTaskID, lTaskStatus );
						}
						else
						{
							// An existing status takes its State from a fresh mTMProxy lookup, one
							// extra round trip per release.
							Hashtable<String, Object>	lTaskInfo	= mTMProxy.GetTaskInfo( lTaskID );
							lTaskStatus.getTaskInfo().put( "State", lTaskInfo.get( "State" ) );
						}

						fireTaskStatusChangedEventLater( new TaskStatusChangedEvent( this, lTaskID, lTaskStatus ) );
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
				else if( "ChangePriority".equals( lOperation ) )
				{
					try
					{
						String				lTaskID		= (String) inEventParams.get( "Entry" );
						TGFS_TTaskStatus	lTaskStatus	= getTaskStatus( lTaskID );
						if( lTaskStatus == null )
						{
							Hashtable<String, Object>	lTaskInfo	= mTMProxy.GetTaskInfo( lTaskID );
							lTaskStatus = new TGFS_TTaskStatus( lTaskInfo, mWMProxy.isWFPaused( lTaskID ) );
							mTaskStatus.put( lTaskID, lTaskStatus );
						}
						else
						{
							// Only Priority changes, and no event is fired; listeners see the new
							// priority with the task's next status event.
							lTaskStatus.getTaskInfo().put( "Priority", inEventParams.get( "Priority" ) );
						}
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
			}

			if( "TaskManager".equals( inEventParams.get( "Type" ) ) )
			{
				// mTaskIDs contains the main tasks, mSubTaskIDs contains all those tasks where content audit or taskinfo were read.
				// There are also many other, not related tasks in this event, which are matched by looking at the workflowID.
				// The mSubTaskIDs condition makes sure the events are fired for all known related tasks, so that
				// listeners can use them for building the subtasks or for refresh.
				boolean	lTKIDOK	= mTaskIDs.contains( inEventParams.get( "TaskID" ) );
				// The paused flag is read from mWMProxy only for main tasks; sub and same-workflow
				// tasks get false.
				boolean	lTKIDOKLev2	= mSubTaskIDs.contains( inEventParams.get( "TaskID" ) );
				String	lWFID		= (String) inEventParams.get( "WFID" );
				// A matching WFID admits tasks of this workflow whose IDs are not yet known, so
				// their statuses are created lazily below.
				if( lTKIDOK || (lTKIDOKLev2) || ( (lWFID != null) && (lWFID.equals( mWorkflowID )) ) )
				{
					Object	lOperation	= inEventParams.get( "Operation" );
					if( "Create".equals( lOperation ) )
					{
						try
						{
							String				lTaskID		= (String) inEventParams.get( "TaskID" );
							TGFS_TTaskStatus	lTaskStatus	= getTaskStatus( lTaskID );
							// An existing status is reused unchanged, but the event is still
							// fired.
							if( lTaskStatus == null )
							{
								String				lSrcTaskID	= (String) inEventParams.get( "TaskID" );
								Date				lHoldUntil	= (Date) inEventParams.get( "HoldUntil" );
								Object				lParents	= inEventParams.get( "Parents" );
								String				lWFID2		= (String) inEventParams.get( "WFID" );
								Hashtable			lSrcTaskMonitorInfo	= (Hashtable) inEventParams.get( "TaskMonitorInfo" );
								// The status is built from a copy of the event's TaskMonitorInfo;
								// a missing table makes the copy throw, and the catch below
								// absorbs it.
								Hashtable			lTaskInfo	= new Hashtable( lSrcTaskMonitorInfo );
								if( lHoldUntil != null )
									lTaskInfo.put( "HoldUntil", lHoldUntil );
								if( lParents != null )
									lTaskInfo.put( "Parents", lParents );
								if( lWFID2 != null )
									lTaskInfo.put( "WFID", lWFID2 );
								lTaskInfo.put( "TaskID", lSrcTaskID );
								// Must still be set to "" 
								lTaskInfo.putIfAbsent( "JID", "" );
								lTaskInfo.putIfAbsent( "JobName", "" );
								lTaskInfo.putIfAbsent( "OrderId", "" );
								lTaskInfo.putIfAbsent( "Stage", "" );
								lTaskInfo.putIfAbsent( "TKID", "" );
								lTaskInfo.putIfAbsent( "CanvasId", "" );
								lTaskInfo.putIfAbsent( "DeviceName", "" );

								lTaskStatus = new TGFS_TTaskStatus( lTaskInfo, (lTKIDOK
										? mWMProxy.isWFPaused( lTaskID ) : false) );
								mTaskStatus.put( lTaskID, lTaskStatus );
							}

							fireTaskStatusChangedEventLater( new TaskStatusChangedEvent( this, lTaskID, lTaskStatus ) );
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
					}
					else if( "Started".equals( lOperation ) )
					{
						try
						{
							String				lTaskID		= (String) inEventParams.get( "TaskID" );
							TGFS_TTaskStatus	lTaskStatus	= getTaskStatus( lTaskID );
							if( lTaskStatus == null )
							{
								String				lWFID2		= (String) inEventParams.get( "WFID" );
								Hashtable			lSrcTaskMonitorInfo	= (Hashtable) inEventParams.get( "TaskMonitorInfo" );
								Hashtable			lTaskInfo	= new Hashtable( lSrcTaskMonitorInfo );
								lTaskInfo.put( "Server", inEventParams.get( "Server" ) );
								lTaskInfo.put( "Host", inEventParams.get( "Host" ) );
								lTaskInfo.put( "Started", inEventParams.get( "Started" ) );
								// Started sets State "3" both for a new status and for an existing
								// one, together with Server, Host and Started.
								lTaskInfo.put( "State", "3" );
								if( lWFID2 != null )
									lTaskInfo.put( "WFID", lWFID2 );
								lTaskInfo.put( "TaskID", lTaskID );
								// Must still be set to ""
								lTaskInfo.putIfAbsent( "JID", "" );
								lTaskInfo.putIfAbsent( "JobName", "" );
								lTaskInfo.putIfAbsent( "OrderId", "" );
								lTaskInfo.putIfAbsent( "Stage", "" );
								lTaskInfo.putIfAbsent( "TKID", "" );
								lTaskInfo.putIfAbsent( "CanvasId", "" );
								lTaskInfo.putIfAbsent( "DeviceName", "" );

								lTaskStatus = new TGFS_TTaskStatus( lTaskInfo, (lTKIDOK
										? mWMProxy.isWFPaused( lTaskID ) : false) );
								mTaskStatus.put( lTaskID, lTaskStatus );
							}
							else
							{
								lTaskStatus.getTaskInfo().put( "Server", inEventParams.get( "Server" ) );
								lTaskStatus.getTaskInfo().put( "Host", inEventParams.get( "Host" ) );
								lTaskStatus.getTaskInfo().put( "Started", inEventParams.get( "Started" ) );
								lTaskStatus.getTaskInfo().put( "State", "3" );
							}

							fireTaskStatusChangedEventLater( new TaskStatusChangedEvent( this, lTaskID, lTaskStatus ) );
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
					}
					else if( "SetProgress".equals( lOperation ) )
					{
						try
						{
							String				lTaskID		= (String) inEventParams.get( "TaskID" );
							TGFS_TTaskStatus	lTaskStatus	= mTaskStatus.get( lTaskID );
							if( lTaskStatus == null )
							{
								Hashtable		lTaskInfo	= mTMProxy.GetTaskInfo( lTaskID );
								lTaskStatus = new TGFS_TTaskStatus( lTaskInfo, (lTKIDOK ? mWMProxy.isWFPaused( lTaskID ) : false) );
								mTaskStatus.put( lTaskID, lTaskStatus );
							}
							else
							{
								// Only Progress is updated on an existing status; a status fetched
								// fresh already has mTMProxy's values.
								lTaskStatus.getTaskInfo().put( "Progress", inEventParams.get( "Progress" ) );
							}

							fireTaskStatusChangedEventLater( new TaskStatusChangedEvent( this, lTaskID, lTaskStatus ) );
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
					}
					else if( "SetStage".equals( lOperation ) )
					{
						try
						{
							String				lTaskID		= (String) inEventParams.get( "TaskID" );
							TGFS_TTaskStatus	lTaskStatus	= mTaskStatus.get( lTaskID );
							if( lTaskStatus == null )
							{
								Hashtable		lTaskInfo	= mTMProxy.GetTaskInfo( lTaskID );
								lTaskStatus = new TGFS_TTaskStatus( lTaskInfo, (lTKIDOK ? mWMProxy.isWFPaused( lTaskID ) : false) );
								mTaskStatus.put( lTaskID, lTaskStatus );
							}
							else
							{
								String	lStage	= (String) inEventParams.get( "Stage" );
								lTaskStatus.getTaskInfo().put( "Stage", lStage );
							}

							fireTaskStatusChangedEventLater( new TaskStatusChangedEvent( this, lTaskID, lTaskStatus ) );
							// The attention check reads the event's Stage even when the status was
							// just fetched from mTMProxy.
							if( "taskmanager.Attention".equals( inEventParams.get( "Stage" ) ) )
							{
								String	lTaskName	= (String) lTaskStatus.getTaskInfo().get( "TaskName" );
								if( "MilestoneTask".equals( lTaskName ) || "wfnexus".equals( lTaskName ) || "wfodystar".equals( lTaskName ) )
								{
									mAttentions.add( lTaskID );
									fireAttentionEventLater( new AttentionEvent( this, AttentionEvent.ADDED, lTaskID ) );
								}
							}
							else if( !mAttentions.isEmpty() && mAttentions.contains( lTaskID ) )
							{
								mAttentions.remove( lTaskID );
								fireAttentionEventLater( new AttentionEvent( this, AttentionEvent.REMOVED, lTaskID ) );
							}
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
					}
					else if( "Finished".equals( lOperation ) )
					{
						try
						{
							String				lTaskID		= (String) inEventParams.get( "TaskID" );
							TGFS_TTaskStatus	lTaskStatus	= mTaskStatus.get( lTaskID );
							if( lTaskStatus == null )
							{
								Hashtable		lTaskInfo	= mTMProxy.GetTaskInfo( lTaskID );
								lTaskStatus = new TGFS_TTaskStatus( lTaskInfo, (lTKIDOK ? mWMProxy.isWFPaused( lTaskID ) : false) );
								mTaskStatus.put( lTaskID, lTaskStatus );
							}
							else
							{
								lTaskStatus.getTaskInfo().put( "Ended", inEventParams.get( "Ended" ) );
								lTaskStatus.getTaskInfo().put( "Finished", inEventParams.get( "Finished" ) );
								// Finished writes State "6", the value monitorTask tests to skip
								// loading, and copies the event's Status into ExecState.
								lTaskStatus.getTaskInfo().put( "State", "6" );
								lTaskStatus.getTaskInfo().put( "ExecState", inEventParams.get( "Status" ) );
							}

							fireTaskStatusChangedEventLater( new TaskStatusChangedEvent( this, lTaskID, lTaskStatus ) );
							// A finished task always loses its attention mark.
							if( !mAttentions.isEmpty() && mAttentions.contains( lTaskID ) )
							{
								mAttentions.remove( lTaskID );
								fireAttentionEventLater( new AttentionEvent( this, AttentionEvent.REMOVED, lTaskID ) );
							}
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
					}
					else if( "ExecutedASync".equals( lOperation ) )
					{
						try
						{
							String				lTaskID		= (String) inEventParams.get( "TaskID" );
							TGFS_TTaskStatus	lTaskStatus	= mTaskStatus.get( lTaskID );
							if( lTaskStatus == null )
							{
								Hashtable		lTaskInfo	= mTMProxy.GetTaskInfo( lTaskID );
								lTaskStatus = new TGFS_TTaskStatus( lTaskInfo, (lTKIDOK ? mWMProxy.isWFPaused( lTaskID ) : false) );
								mTaskStatus.put( lTaskID, lTaskStatus );
							}
							else
							{
								// Only a non-null Source replaces the stored one.
								Object	lSource	= inEventParams.get( "Source" );
								if( lSource != null )
								{
									lTaskStatus.getTaskInfo().put( "Source", lSource );
								}
							}

							fireTaskStatusChangedEventLater( new TaskStatusChangedEvent( this, lTaskID, lTaskStatus ) );
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
