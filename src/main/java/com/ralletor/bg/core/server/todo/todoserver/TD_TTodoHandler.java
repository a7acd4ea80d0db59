package com.ralletor.bg.core.server.todo.todoserver;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.ELM_TFW;
import com.ralletor.bg.core.server.elm.ms.MS_THandler;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_ENotServicingException;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.utl.Cache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

@SuppressWarnings("squid:S2142")
public class TD_TTodoHandler {
	private static Logger sLogger = Logger.getLogger(TD_TTodoHandler.class);
	/**
	 * 1000 * 60 * 5 = 300000 ms, or five minutes, caps each wait of the auto-release loop, so the
	 * database is queried again at least that often.
	 */
	private static long sMaxSleepTime = 1000 * 60 * 5;

	private HashMap<String, Boolean> mLockMap = new HashMap<String, Boolean>();

	/**
	 * Polls up to 50 times with 100 ms sleeps, which is about 5000 ms in total. The lock is not
	 * reentrant: a second request for an id already held, even from the same thread, waits out the
	 * full time. An interrupt ends the wait early without the lock, and catching
	 * InterruptedException clears the thread's interrupt status.
	 */
	private void requestLock(String inTodoId) {
		int count = 0;
		// Try to get the lock automaticaly waiting up to 5 seconds, after we
		// fail we will continue without the lock;
		while ( count < 50) {
			// The check and the put happen under one monitor, so two threads cannot both claim a
			// free id. The sleep happens outside the monitor so that holders can release in the
			// meantime.
			synchronized ( mLockMap) {
				if (!mLockMap.containsKey(inTodoId)) {
					mLockMap.put(inTodoId, Boolean.TRUE);
					return;
				}
			}
			try {
				Thread.sleep(100);
				++count;
			} catch (InterruptedException e) {
				// Since we have an error still let's return
				return;
			}
		}
	}

	/**
	 * Removes the id no matter which caller put it there, so each requestLock is paired with this
	 * call in a finally block.
	 */
	private void releaseLock(String inTodoId) {
		synchronized ( mLockMap) {
			mLockMap.remove(inTodoId);
		}
	}

	// Todo Cache
	// It is always in sync with the database.
	// The reason for this cache is to allow repetitive write-like operations on
	// todos without hitting the disk each and every time.
	// We cannot however cache everything due to memory constraints.
	// Therefore a maximum capacity is set.
	// This is 10 (can be overwritten by setting system property "todo.cachesize")
	private Cache iTodosCache = new Cache(Integer.getInteger("todo.cachesize", 10).intValue());

	private ELM_TFW iFW;
	private TD_TDB iDB;
	private MS_THandler iMSHandler;
	private TM_TProxy iTMProxy;
	private Logon_TProxy iLogonProxy;
	/**
	 * Formats times such as "3:05 PM" for the parameters of task messages.
	 */
	private SimpleDateFormat iTimeFormat = new SimpleDateFormat("h:mm a");
	/**
	 * Both fields stay null until StartReleasing runs.
	 */
	private TD_TAutoReleaser iAutoReleaser;
	private ExecutorService iThreadService;

	/**
	 * Connects to the logon service on the host named by the "bg.server" system property, which
	 * defaults to "localhost". On any Throwable iLogonProxy stays null, and lookupUser
	 * dereferences it.
	 */
	TD_TTodoHandler() {
		iLogonProxy = null;
		try {
			iLogonProxy = new Logon_TProxy(System.getProperty("bg.server", "localhost"), false);
		}
		//Dirty code but if we cannot open doesn't matter
		catch (Throwable e) {
		}
	}

	void SetFW(ELM_TFW aFW) {
		iFW = aFW;
	}

	void SetDB(TD_TDB aNewDB) {
		iDB = aNewDB;
	}

	void StartReleasing()
	{
		iAutoReleaser = new TD_TAutoReleaser();
		iThreadService = Executors.newCachedThreadPool();
		iThreadService.execute(iAutoReleaser);
	}

	/**
	 * shutdownNow interrupts the releaser thread, and slapItAwake ends any wait in progress, so
	 * the loop sees the interrupt and exits.
	 */
	void StopReleasing()
	{
		iThreadService.shutdownNow();
		iAutoReleaser.mSleeper.slapItAwake();
	}

	void SetMSHandler(MS_THandler inMSHandler) {
		iMSHandler = inMSHandler;
	}
	

	/**
	 * Try with any means to lookup the user in the database.
	 *
	 * @param inUser Any known info from the user, either userid or full name
	 * @return Hopefully a valid user info with all info present from our logon database; null if no user matches.
	 * @throws Exception Something went rather wrong.
	 */
	public BG_TUserInfo lookupUser(BG_TUserInfo inUser) throws Exception {
		// Fetches the full user list on every call and scans it linearly. Because there are two
		// separate passes, a userid match anywhere in the list beats a full-name match. Both
		// comparisons ignore case, and the received userid must not be null.
		Vector<BG_TUserInfo> userList = iLogonProxy.users().toVector();
		String userid = inUser.GetUserId();
		/*
		 * Pass one - match our received userid to the database.
		 */
		for (BG_TUserInfo potential : userList) {
			if (userid.equalsIgnoreCase(potential.GetUserId())) {
				return potential;
			}
		}
		/*
		 * Pass two - Someone forgot something and set the full name as a
		 * userid... match again.
		 */
		for (BG_TUserInfo potential : userList) {
			if (userid.equalsIgnoreCase(potential.GetFullName())) {
				return potential;
			}
		}
		return null;
	}

	@SuppressWarnings("squid:S2696")
	public boolean DoCancelTodo(String inCheckPointId) {
		boolean hasDeleted = false;
		try {
			DB_TFilterSet filters = new DB_TFilterSet();
			filters.Add(new DB_TFilter(TD_IIF.sCols[1], " = ", "CheckPoint"));
			filters.Add(new DB_TFilter(TD_IIF.sCols[2], " = ", inCheckPointId));
			filters.AddAnd();
			
			Iterator<TD_TTodoWrapper> it = iDB.queryAll(filters, null, null).iterator();
			while (it.hasNext()) {
				TD_TTodoWrapper aCurTodo = it.next();
				// There should be only one todo after the filter
				aCurTodo.setState((short) 3);
				hasDeleted = true;
				UpdateTodo(aCurTodo.getTodoId(), aCurTodo.getColsToUpd(), "CheckPoint_CancelHandler");
			}
		} 
		catch (Exception e) {
			sLogger.error("Problem canceling task " + inCheckPointId);
		}
		return hasDeleted;
	}

	public String CreateTodo(TD_TTodoWrapper inWrapper) throws Exception {
		if (inWrapper.getCreationDate() == null) {
			inWrapper.setCreationDate(new Date());
		}

		String aID = iDB.createTodo(inWrapper);

		if (inWrapper.getParameters() != null) {
			int position = 0;
			// Positions follow list order starting at 0, so three parameters get positions 0, 1
			// and 2.
			for (TD_TTodoParameterWrapper parameter : inWrapper.getParameters()) {
				parameter.setTodoId(aID);
				parameter.setPosition(position);
				position++;
			}
			iDB.createTodoParameters(inWrapper.getParameters());
			for (TD_TTodoParameterWrapper parameter : inWrapper.getParameters()) {
				parameter.ClearDirtyFlags();
			}
		}
		requestLock(aID);
		try {
			inWrapper.clearDirtyFlags();
			if (aID != null) {
				iTodosCache.put(aID, inWrapper);
			}
			fireEvent("Added", inWrapper, null);
		
			if (inWrapper.getType().equals("MilestoneAction")) {
				String aMSID = inWrapper.getTypeId();
				if (aMSID != null) {
					try {
						MS_TWrapper aWrapper = iMSHandler.GetInfo(aMSID);
						// States 2 and 3 count as handled, the same pair that UpdateTodo uses when
						// it moves the handled counter, so the action is added on the matching
						// side.
						if ( inWrapper.getState() == 3 || inWrapper.getState() == 2) {
							aWrapper.addAction(true);
						}
						else {
							aWrapper.addAction(false);
						}
						iMSHandler.UpdateMilestone(aMSID, aWrapper.GetColsToUpd(), false);
					}
					catch ( Throwable e) {
						sLogger.error("", e);
					}
				}
			}
		}
		finally {
			releaseLock(aID);
		}
		// The releaser is woken only when this release date comes before the date it is waiting
		// for, or when it knows none. It then sleeps an extra 1500 ms before it queries the next
		// auto-release date again.
		Date aReleaseTime = inWrapper.getAutoReleaseDate(); 
		if (aReleaseTime != null 
			&& ( iAutoReleaser.getNextEvent() == null || iAutoReleaser.getNextEvent().after(aReleaseTime))) {
			synchronized(iAutoReleaser) {
				iAutoReleaser.mSleeper.slapItAwake(1500);
			}
		}
		return aID;
	}

	public TD_TTodoWrapper GetTodoInfo(String inTodoId) throws Exception {
		boolean aRequestParameters = true;
		TD_TTodoWrapper aWrapper = (TD_TTodoWrapper) iTodosCache.get(inTodoId);
		if (aWrapper == null) {
			aWrapper = iDB.query1Todo(inTodoId);
			if ( aRequestParameters && aWrapper != null && "CheckPoint".equals(aWrapper.getType())) {
				aWrapper.setParameters(iDB.queryTodoParameters(aWrapper.getTodoId()));
			}
			if ( aWrapper != null) {
				iTodosCache.put(inTodoId, aWrapper);
			}
		}
		return aWrapper;
	}

	void ForwardTodos( Vector<String> inTodoIds, String inNewReceiverId, String inForwarder)
		throws Exception
	{
		sLogger.debug("ForwardTodos : " + inTodoIds + " to : " + inNewReceiverId + " by : " + inForwarder);
		for (String aTodoId : inTodoIds) {
			Hashtable changes = new Hashtable(1);
			changes.put( ( Object) TD_IIF.sCols[13], ( Object) inNewReceiverId);
			UpdateTodo( aTodoId, changes, inForwarder);
		}
	}

	/**
	 * Holds the id lock across the lookup and the delete. It returns 1 when the database delete
	 * succeeded, and 0 for an unknown id or a failed delete.
	 */
	@SuppressWarnings("squid:S2142")
	int DeleteTodo(String inId) throws Exception {
		requestLock(inId);
		int aCount = 0;
		try {
			sLogger.debug("DeleteTodo : " + inId);
			TD_TTodoWrapper aWrapper = GetTodoInfo( inId);
			// an unknown id deletes nothing
			aCount = aWrapper == null ? 0 : DeleteTodo(aWrapper);
		}
		finally {
			releaseLock(inId);
		}
		return aCount;
	}

	/**
	 * Takes no lock of its own: DeleteTodo(String) calls it while holding the id lock, and
	 * DeleteTodos(DB_TFilterSet) calls it without one. The cache entry is evicted even if the
	 * database delete fails. A null type is treated as "CheckPoint" for the task update, but
	 * parameters are deleted only when the type is literally "CheckPoint".
	 */
	@SuppressWarnings("squid:S2259")
	int DeleteTodo(TD_TTodoWrapper aWrapper) throws Exception
	{
		boolean anOK;
		int aCount = 0;
		anOK = iDB.deleteTodo( aWrapper.getTodoId());
		iTodosCache.remove(aWrapper.getTodoId());
		if (anOK) {
			try {
				if ( "CheckPoint".equals(aWrapper.getType())) {
					iDB.deleteTodoParameters(aWrapper.getTodoId());
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (anOK) {
			aCount = 1;
			String aType = aWrapper.getType();
			fireEvent("Removed", aWrapper, null);
			// Now close the tasks for this TODO in taskmanager.
			if ( aType == null) {
				aType = "CheckPoint"; 
			}
			if ( aType.equals("CheckPoint")) {
				sLogger.debug("update the task for the checkpoint todo ... ");
				// Result 5 makes UpdateCheckPointTask log the message with ERROR severity and
				// finish the task without "OK".
				UpdateCheckPointTask("cp.message.deleted", null, aWrapper.getTypeId(), 5, null);
			} 
			else {
				if (aType.equals("MilestoneAction")) {
					String aMSID = aWrapper.getTypeId();
					if (aMSID != null) {
						try {
							MS_TWrapper aWrapper2 = iMSHandler.GetInfo(aMSID);
							if (aWrapper2 != null) {
								// Mirrors CreateTodo: the action is removed as handled for states
								// 2 and 3, and as unhandled otherwise.
								if ( aWrapper.getState() == 3 || aWrapper.getState() == 2) {
									aWrapper2.removeAction(true);
								}
								else {
									aWrapper2.removeAction(false);
								}
								iMSHandler.UpdateMilestone(aMSID, aWrapper2.GetColsToUpd(), false);
							}
						}
						catch (Exception e) {
							sLogger.error("Problem deleting todo record:", e);
						}
					}
				}
			}
		}
		return aCount;
	}

	int DeleteTodos( Vector<String> inTodoIds)
		throws Exception
	{
		sLogger.debug( "DeleteTodos : " + inTodoIds);
		int aCount = 0;
		for ( String aTodoId : inTodoIds) {
			aCount += DeleteTodo( aTodoId);
		}
		return aCount;
	}

	List<TD_TTodoParameterWrapper> QueryTodoParameters(String inId) throws Exception {
		return iDB.queryTodoParameters(inId);
	}

	/**
	 * Deletes matching todo's, each deletion will be broadcasted separately
	 * @param inFilterSet Filtering criteria
	 * @return The number of deleted todo's
	 * @throws Exception
	 */
	public int DeleteTodos(DB_TFilterSet inFilterSet) 
		throws Exception
	{
		sLogger.debug( "DeleteTodos : " + inFilterSet);
		int aCount = 0;
		for (TD_TTodoWrapper aTodo : iDB.queryAll(inFilterSet, null, null)) {
			aCount += DeleteTodo(aTodo);
		}
		return aCount;
	}

	private int UpdateTodo(String inTodoId, Hashtable<String, Object> inModDict, String inModifier)
		throws Exception
	{
		return UpdateTodo(inTodoId, inModDict,null, inModifier);
	}

	int UpdateTodo(String inTodoId, Hashtable<String, Object> inModDict, Hashtable<String, Object> inParameterChanges, String inModifier)
		throws Exception
	{
		// -1 means that no state change was requested.
		short aNewState = -1;
		ArrayList<Hashtable<String, Object>> aBroadcastList = new ArrayList<Hashtable<String, Object>>(4);
		Hashtable<String, Object> aSingleBroadcast = null;
		Object aHandledChange = null;
		
		requestLock(inTodoId);
		int result = 0;

		try {
			TD_TTodoWrapper aTodo = GetTodoInfo(inTodoId);
			if (aTodo == null) {
				return 0;
			}
			
			// Captured before any change so that a forward event can report the previous owner.
			BG_TUserInfo oldReceiver = aTodo.getReceiver();
			
			// sCols[3] is the state column, and its value must be a Short. Any new state other
			// than 0 or 1 stamps the finished date on the cached wrapper once: moving to 4 sets
			// it, and a later move to 5 keeps the first date.
			if (inModDict != null && inModDict.containsKey(TD_IIF.sCols[3])) {
				aNewState = ((Short) inModDict.get(TD_IIF.sCols[3]))
						.shortValue();
				if ( aNewState != 1 && aNewState != 0 && aTodo.getFinishedDate() == null) {
					aTodo.setFinishedDate(new Date());
				}
			}
			String aType = aTodo.getType();
			if ( aType == null) {
				aType = "CheckPoint";
			}

			short aOrigState = -1;
			// Look up the stored state so the new state can be compared against it.
			if (aNewState != -1 && aType.equals("MilestoneAction")) {
				TD_TTodoWrapper actionWrapper = iDB.query1Todo (inTodoId);
				aOrigState = actionWrapper.getState();
			}
			// Evicting here makes the GetTodoInfo call further down reload the updated row from
			// the database, while aTodo still refers to the old wrapper.
			iTodosCache.remove(inTodoId);

			// A CheckPoint that moves to any state except 0 or 1 is deleted instead of updated, so
			// the other columns in inModDict are never written. Parameter changes are applied only
			// to the in-memory wrapper that is sent with the Removed event.
			if (aType.equals("CheckPoint") && aNewState != 1 && aNewState != 0 && aNewState != -1) {
				// in case the state has changed and the checkpoint is cancelled/finished,
				// delete the todo record, and update the task.
				sLogger.debug("delete the todo from database... (it is a checkpoint todo with changed state to " + aNewState + ")");
				boolean anOK = iDB.deleteTodo(inTodoId);
				if ( anOK) {
					iDB.deleteTodoParameters(inTodoId);
					if (inParameterChanges != null && !inParameterChanges.isEmpty()) {
						for (TD_TTodoParameterWrapper parameter : aTodo.getParameters()) {
							if (parameter.getName() == null) {
								continue;
							}
							Object aValue= inParameterChanges.get(parameter.getName());
							if(aValue!= null){
								parameter.setValue(aValue.toString());
							}
						}
					}
					result = 1;
					aBroadcastList.add(createEvent("Removed", aTodo, null));
				}
			} 
			else {
				if (inModDict != null) {
					result = iDB.updateTodo(inTodoId, inModDict);
				}
				// A parameter change counts as success even when inModDict is null or updated no
				// row.
				if( inParameterChanges !=null && !inParameterChanges.isEmpty()){
					iDB.updateTodoParameters(inTodoId,inParameterChanges);
					result = 1;
				}

				if (result == 1) {
					// Make a flat copy of changes for broadcast message...
					Hashtable aChanges = aTodo.toDict(true);
					if (inModDict != null) {
						aChanges.keySet().retainAll(inModDict.keySet());
					}
					else {
						aChanges.clear();
					}
					aTodo = GetTodoInfo(inTodoId);
					aSingleBroadcast = createEvent("Updated", aTodo, aChanges);
					aBroadcastList.add( aSingleBroadcast);
				}
			}
			// Three cases follow for CheckPoints. States 4 and above release the task through an
			// output, states 2 and 3 finish it, and a request with no state change may post a
			// forward message. A change to state 0 or 1 sends nothing to the task manager.
			if ( aType.equals("CheckPoint")) {
				String aTypeId = aTodo.getTypeId();
				if ( inModDict != null && inModDict.containsKey(TD_IIF.sCols[3])) {
					if ( aNewState != 2 && aNewState != 3) {
						if ( aNewState >= 4 && aTodo.getOutputs() != null && !aTodo.getOutputs().isEmpty()) {
							// Output index = state - 4, so state 5 picks the second entry of
							// getOutputs(). Its "Name" goes into the message, its "ID" selects the
							// output, and its "Type" sets the severity.
							String aReleaseOutputName = (String) ((Hashtable)aTodo.getOutputs().get(aNewState - 4)).get("Name");
							String aMessage = "cp.message.taskreleased";
							Vector<String> aParams = new Vector<String>();
							aParams.add(inModifier);
							aParams.add(aReleaseOutputName);
							aParams.add( iTimeFormat.format(new Date()));
							BG_TUserInfo aUser = null;
							try {
								// If the modifier cannot be parsed, aUser stays null and the task
								// is finished without a user.
								aUser = BG_TUserInfo.FromString(inModifier);
							}
							catch ( Throwable e) {
							}
							int anOutputIndex = aNewState - 4;
							String aReleaseOutput = (String) ((Hashtable)aTodo.getOutputs().get(anOutputIndex)).get("ID");
							Vector aFileList = aTodo.getFiles();
							if (aFileList == null) {
								aFileList = new Vector<BG_TURL>();
							}
							String outputType = (String) ((Hashtable)aTodo.getOutputs().get(anOutputIndex)).get("Type");
							Hashtable<String, Object> anOutputParams = new Hashtable<String, Object>();
							List<TD_TTodoParameterWrapper>inParam =aTodo.getParameters();
							if (inParam != null) {
								for (TD_TTodoParameterWrapper parameter : inParam) {
									// Only parameters of type "Workflow" are passed on as output
									// parameters, keyed by their name.
									if ("Workflow".equals(parameter.getType())) {
										anOutputParams.put(parameter.getName(), parameter.getValue());
									}
								}
							}
							updateCheckPointTaskWithOutputs(aMessage, aParams, aTypeId, aReleaseOutput , aFileList, anOutputParams,outputType, aUser);
						}
					} 
					else {
						// Set the correct task state depending on modifier or manual change.
						Object aReleaseOutput = null;
						Vector<String> aParams = null;
						// State 2 maps to task result 0 and state 3 to result 3. The cancel
						// handler's modifier overrides both with result 5 and a message that has
						// no parameters.
						int aState = (aNewState == 2 ? 0 : 3);
						BG_TUserInfo aUser = null;
						String aMessage;
						if ( inModifier.equals("CheckPoint_CancelHandler")) {
							aMessage = "cp.message.taskcanceled";
							aState = 5;
						}
						else {
							aMessage = "cp.message.taskdone";
							aParams = new Vector<String>();
							aParams.add(inModifier);
							if ( aNewState == 3) {
								aParams.add("cp.action.aborted");
							}
							else {
								aParams.add("cp.action.finished");
							}

							aParams.add( iTimeFormat.format(new Date()));
							try {
								aUser = BG_TUserInfo.FromString(inModifier);
							}
							catch (Throwable e) {
							}
						}
						UpdateCheckPointTask(aMessage, aParams, aTypeId, aState, aUser);
					}
				}
				else {
					// Without a state change, only a new receiver in sCols[13] produces a message.
					// aSingleBroadcast is the same map already queued in aBroadcastList, so the
					// Forwarder and PrevOwner entries added here go out with the Updated event.
					try {
						String aMessage = null;
						Vector<String> aParams = null;
						if ( inModDict != null) {
							String aNewReceiverId = (String) inModDict.get(TD_IIF.sCols[13]);
							if (aNewReceiverId != null) {
								aMessage = "cp.message.forwarded";
								aParams = new Vector<String>(2);
								aParams.add(inModifier);
								aParams.add( aNewReceiverId);
								if ( aSingleBroadcast != null) {
									if ( inModifier != null) {
										aSingleBroadcast.put("Forwarder", inModifier);
									}
									if ( oldReceiver != null) {
										aSingleBroadcast.put("PrevOwner", oldReceiver);
									}
								}
							}
						}
						if ( aMessage != null) {
							if ( aParams == null) {
								aParams = new Vector<String>(0);
							}
							Hashtable<String, Object>params = new Hashtable<String, Object>(3);
							params.put("Severity", "INFO");
							params.put("Parameters", aParams);
							params.put("Message", aMessage);
							// Only a message is added here; the task is not finished.
							TM_TProxy aTMProxy = getTMProxy();
							aTMProxy.AddMessage(aTypeId, params);
						}
					}
					catch (Exception e) {
						sLogger.error("Problem add task-message:", e);
					}
				}
			}
			// if it is a milestone action, we should increase/decrease the milestone action counters.
			else if ( aNewState != -1 && aType.equals("MilestoneAction")) {
				String aMSId = aTodo.getTypeId();
				if (aMSId != null) {
					try {
						MS_TWrapper aWrapper = iMSHandler.GetInfo(aMSId);
						if ( (aNewState == 3 || aNewState == 2) && aOrigState != 3 && aOrigState != 2) {
							aWrapper.addHandledAction();
							iMSHandler.UpdateMilestone(aMSId, aWrapper.GetColsToUpd(), false);
						}
						else if ( (aNewState == 0 || aNewState == 1 ) 
							&& aOrigState != 0 && aOrigState != 1){
							aWrapper.removeHandledAction();
							iMSHandler.UpdateMilestone(aMSId, aWrapper.GetColsToUpd(), false);
						}
					}
					catch (Exception e) {
						sLogger.error("Problem updating milestone action:", e);
					}
				}
			}
		}
		finally {
			releaseLock(inTodoId);
		}
		// The events go out after the lock is released, so listeners that call back into the
		// handler do not wait on this id.
		for (Hashtable<String, Object> aBroadcast : aBroadcastList) {
			iFW.BroadcastEvent( aBroadcast);
		}
		return result;
	}

	/**
	 * Returns -1 when the wrapper has no pending changes. Dirty flags are cleared only after a
	 * positive result, so a failed update can be retried with the same wrapper.
	 */
	public int UpdateTodo(TD_TTodoWrapper inTodoWrapper, String inModifier)
		throws Exception
	{
		int aResult = -1;

		Hashtable<String, Object> aDict = inTodoWrapper.getColsToUpd();
		if (aDict != null) {
			aResult = UpdateTodo(inTodoWrapper.getTodoId(), aDict,  inModifier);
			if (aResult > 0) {
				inTodoWrapper.clearDirtyFlags();
			}
		}
		return aResult;
	}

	/**
	 * Wrappers without pending changes, and updates that return 0, are not counted.
	 */
	public int UpdateTodos(ArrayList<TD_TTodoWrapper> inTodoWrappers, String inModifier)
		throws Exception
	{
		int aCount = 0;

		for (TD_TTodoWrapper aWrapper : inTodoWrappers) {
			Hashtable<String, Object> aDict = aWrapper.getColsToUpd();
			if (aDict != null) {
				int result = UpdateTodo(aWrapper.getTodoId(), aDict, inModifier);
				if (result > 0) {
					aWrapper.clearDirtyFlags();
					++aCount;
				}
			}
		}
		return aCount;
	}

	/**
	 * @param inFilterSet
	 * @param inStates
	 * @return Vector 
	 * @throws Exception
	 */
	public Vector<TD_TTodoWrapper> QueryTodos(DB_TFilterSet inFilterSet, short[] inStates) throws Exception {
		return QueryTodos(inFilterSet, inStates, null);
	}

	/**
	 * @param inFilterSet
	 * @param inStates
	 * @param inSortKey Optional key to sort the query on, if null default key is used 
	 * @return Vector
	 * @throws Exception
	 */
	public Vector<TD_TTodoWrapper> QueryTodos(DB_TFilterSet inFilterSet, short[] inStates, String inSortKey) throws Exception {
		boolean aLoadCheckPointParameters = true;
		Vector<TD_TTodoWrapper> aTodos = iDB.queryAll2(inFilterSet, inStates, inSortKey);
		if ( aLoadCheckPointParameters) {
			iDB.hoistTodoParameters(aTodos);
		}
		return aTodos;
	}

	/**
	 * The proxy is created on first use. It is reset to null after TM_ENotServicingException, so
	 * the next call builds a new connection.
	 */
	private TM_TProxy getTMProxy() throws Exception {
		if (iTMProxy == null) {
			iTMProxy = new TM_TProxy(System.getProperty("bg.server", "localhost"));
		}
		return iTMProxy;
	}

	/**
	 * Adds the message before finishing the task. Results 3 and 5 get ERROR severity and finish
	 * without "OK"; any other result gets INFO and "OK". Failures are logged and never reach the
	 * caller.
	 */
	private void UpdateCheckPointTask( String inMessage, Vector<String> inMessageParams, String inTaskID, int inOutputResult, BG_TUserInfo inUser)
	{
		try {
			Vector<String> aParams = inMessageParams;
			if (aParams == null) {
				aParams = new Vector<String>(0);
			}
			TM_TProxy aTMProxy = getTMProxy();
			Hashtable<String, Object> params = new Hashtable<String, Object>(3);

			if ( inOutputResult == 5 || inOutputResult == 3) {
				params.put("Severity", "ERROR");
			}
			else {
				params.put("Severity", "INFO");
			}
			params.put("Parameters", aParams);
			params.put("Message", inMessage);
			aTMProxy.AddMessage(inTaskID, params);
			if ( inOutputResult == 5 || inOutputResult == 3) {
				aTMProxy.FinishTask(inTaskID, inOutputResult, inUser);
			}
			else {
				aTMProxy.FinishTask(inTaskID, inOutputResult, inUser, "OK");
			}
		}
		catch ( TM_ENotServicingException e) {
			sLogger.error("Problem adding task-message:", e);
			iTMProxy = null;
		}
		catch ( Throwable e) {
			sLogger.error("Problem adding task-message:", e);
		}
	}

	/**
	 * Unlike UpdateCheckPointTask, this method finishes the task before adding the message. A null
	 * or empty output id finishes the task with result 3 and ERROR severity. Otherwise the output
	 * type maps "Warning" to 1, "Error" to 3 and anything else to 0.
	 */
	private void updateCheckPointTaskWithOutputs(String inMessage, Vector<String> inMessageParams, String inTaskID, String inOutputResult, Vector<BG_TURL> inFiles, Hashtable<String, Object> inParams, String inSeverity, BG_TUserInfo inUser)
	{
		try {
			TM_TProxy aTMProxy = getTMProxy();
			Vector<String> aParams = inMessageParams;
			if (aParams == null) {
				aParams = new Vector<String>(0);
			}
			Hashtable<String, Object> aMessage = new Hashtable<String, Object>(3);

			if (inOutputResult == null || inOutputResult.isEmpty()) {
				aTMProxy.FinishTask(inTaskID, 3, inUser);
				aMessage.put("Severity", "ERROR");
			}
			else {
				int aSeverity = 0;
				if ("Warning".equals(inSeverity)) {
					aSeverity = 1;
				}
				else if ("Error".equals(inSeverity)) {
					aSeverity = 3;
				}
				Hashtable<String, Vector<BG_TURL>> aFiles = new Hashtable<String, Vector<BG_TURL>>();
				aFiles.put(inOutputResult, inFiles);
				Hashtable<String, Object> aParameters = new Hashtable<String, Object>();
				if (inParams != null) {
					// Files and parameters are keyed by the output id. The parameter map is copied
					// into a new Hashtable before it is handed to the proxy.
					aParameters.put(inOutputResult, new Hashtable<String, Object>(inParams));
				}
				aTMProxy.FinishTask(inTaskID, aSeverity, inUser, aFiles, aParameters);
				aMessage.put("Severity", "INFO");
			}
			aMessage.put("Parameters", aParams);
			aMessage.put("Message", inMessage);
			aTMProxy.AddMessage(inTaskID, aMessage);
		}
		catch ( TM_ENotServicingException e) {
			sLogger.error("Problem adding task-message:", e);
			iTMProxy = null;
		}
		catch ( Throwable e) {
			sLogger.error("Problem adding task-message:", e);
		}
	}

	/**
	 * Broadcasts at once, unlike UpdateTodo, which queues its events. CreateTodo calls it while
	 * holding the id lock, and DeleteTodo(String) holds the lock around it as well.
	 */
	private void fireEvent(String inType, TD_TTodoWrapper inWrapper, Hashtable<String, Object> inChanges) {
		iFW.BroadcastEvent(createEvent( inType, inWrapper, inChanges));
	}

	private Hashtable<String, Object> createEvent(String inType, TD_TTodoWrapper inWrapper, Hashtable<String, Object> inChanges) {
		Hashtable<String, Object> aDict = iFW.CreateEvent(inType, "ID", inWrapper);
		aDict.put("ElemType", "todo");
		aDict.put("TodoType", inWrapper.getType());
		if (inChanges != null) {
			aDict.put("OldValues", inChanges);
		}
		if ( "Added".equals( inType)) {
			String aTodoId = inWrapper.getTodoId();
			if ( aTodoId != null) {
				aDict.put("TodoID", aTodoId);
			}
			String aTypeId = inWrapper.getTypeId();
			if ( aTypeId != null) {
				aDict.put("TypeID", aTypeId);
			}
		}
		return aDict;
	}

	/**
	 * Provides the monitor the releaser waits on. slapItAwake ends a wait early, and its overload
	 * also records an extra sleep that the releaser applies once at the top of its next loop, for
	 * example 1500 ms from CreateTodo.
	 */
	private class TD_TAutoSleeper 
	{
		long iExtraSleep = 0;
		synchronized void waitForTime( long inTime)
		{
			try {
				// Returns on timeout or on notification. An interrupt is restored on the thread so
				// that the run loop can see it and stop.
				wait( inTime);
			}
			catch ( InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		synchronized void slapItAwake()
		{
			notifyAll();
		}

		synchronized void slapItAwake(long inExtraSleep)
		{
			iExtraSleep = inExtraSleep;
			notifyAll();
		}

		/**
		 * Reading and resetting happen under one monitor, so each extra sleep is applied only
		 * once.
		 */
		synchronized long consumeExtraSleep()
		{
			long aResult = iExtraSleep;
			iExtraSleep = 0;
			return aResult;
		}
	}

	private class TD_TAutoReleaser implements Runnable
	{
		private Date mNextEvent;
		public TD_TAutoSleeper mSleeper = new TD_TAutoSleeper();

		Date getNextEvent()
		{
			return mNextEvent;
		}

		void processExpiredOutputs()
		{
			TD_TTodoWrapper aTodo;
			int anOutputIndex;
			short aState;
			Hashtable<String, Object> aChanges;
			try {
				for (TD_TTodoWrapper aTodo1 : iDB.queryExpiredToDos()) {
					aTodo = aTodo1;
					anOutputIndex = aTodo.getReleaseOutputIndex();
					if (anOutputIndex >= 0) {
						aState = ( short) (anOutputIndex + 4);
					} 
					else {
						aState = 3;
					}
					aChanges = new Hashtable<String, Object>(1);
					aChanges.put(TD_IIF.sCols[3], new Short(aState));
					try {
						UpdateTodo(aTodo.getTodoId(), aChanges, aTodo.getSender().toString2());
					}
					catch ( Exception e) {
						sLogger.error("Problem releasing expired todo " + aTodo.getTodoId(), e);
					}
				}
			}
			catch ( Exception e) {
				sLogger.error("Problem processing expired todos:", e);
			}
		}

		public void run()
		{
			sLogger.info("Auto Release Thread Started");
			while (!Thread.interrupted()) {
				try {
					long aSurplusSleep = mSleeper.consumeExtraSleep();
					if (aSurplusSleep > 0) {
						Thread.sleep(aSurplusSleep);
					}
					TD_TTodoWrapper aTodo = iDB.queryNextAutoRelease();
					if (aTodo != null) {
						mNextEvent = aTodo.getAutoReleaseDate();
						// A due date leads to processing followed by a fixed 1 s pause. Otherwise
						// the wait is min(five minutes, remaining time + 1 s): a date 10 s away
						// waits 11 s, while one an hour away waits five minutes and then queries
						// again.
						long aSleepTime = mNextEvent.getTime() - System.currentTimeMillis();
						if (aSleepTime <= 0) {
							mNextEvent = null;
							processExpiredOutputs();
							// Could be we still have expired checkpoints;
							// so do not spin.
							mSleeper.waitForTime(1000);
						}
						else {
							mSleeper.waitForTime(Math.min(sMaxSleepTime, aSleepTime + 1000));
						}
					}
					else {
						mSleeper.waitForTime(sMaxSleepTime);
					}
				}
				catch (Throwable e) {
					// Restoring the interrupt makes the following waitForTime return at once and
					// the loop exit. Any other failure backs off for 10 s before retrying.
					if (e instanceof InterruptedException) {
						Thread.currentThread().interrupt();
					}
					mSleeper.waitForTime(10000);
				}
			}
			sLogger.info("Auto Release Thread Stopped");
		}
	}
}
