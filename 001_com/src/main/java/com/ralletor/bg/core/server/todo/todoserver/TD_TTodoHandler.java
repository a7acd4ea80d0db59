package com.ralletor.bg.core.server.todo.todoserver;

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
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class TD_TTodoHandler
{
	private static Logger sLogger = Logger.getLogger(TD_TTodoHandler.class);
	/**
	 * Upper bound on one wait of the auto-release loop: 5 * 60 * 1000 ms, i.e. five minutes, so
	 * new due dates are picked up at least that often even without a wake-up.
	 */
	private static long sMaxSleepTime = 5 * 60 * 1000;
	private HashMap<String, Boolean> mLockMap = new HashMap<String, Boolean>();

	/**
	 * Polls for the id's entry up to 50 times with 100 ms sleeps, so a contended caller waits
	 * about 5 seconds at most. When the tries run out or the thread is interrupted it returns
	 * without having added the entry, and the caller carries on. The entry is not reentrant, so a
	 * thread requesting an id it already holds waits out all the tries.
	 */
	private void requestLock(String todoId)
	{
		for (int i = 0; i < 50; i++)
		{
			synchronized (mLockMap)
			{
				if (!mLockMap.containsKey(todoId))
				{
					mLockMap.put(todoId, Boolean.TRUE);
					return;
				}
			}

			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/**
	 * Removes the id's entry whoever added it; callers pair it with requestLock in a finally
	 * block.
	 */
	private void releaseLock(String todoId)
	{
		synchronized (mLockMap)
		{
			mLockMap.remove(todoId);
		}
	}

	private Cache iTodosCache = new Cache(Integer.getInteger("todo.cachesize", 10));
	private ELM_TFW iFW;
	private TD_TDB iDB;
	private MS_THandler iMSHandler;
	private TM_TProxy iTMProxy;
	private Logon_TProxy iLogonProxy;
	private SimpleDateFormat iTimeFormat;

	private TD_TAutoReleaser iAutoReleaser;
	private ExecutorService iThreadService;

	/**
	 * Connects the logon proxy to the bg.server host, default localhost; any failure is swallowed
	 * and leaves iLogonProxy null.
	 */
	TD_TTodoHandler()
	{
		iTimeFormat = new SimpleDateFormat("h:mm a");
		try
		{
			iLogonProxy = new Logon_TProxy(System.getProperty("bg.server", "localhost"),
					false);
		}
		catch (Throwable t)
		{
		}
	}

	void SetFW(ELM_TFW aFW)
	{
		iFW = aFW;
	}

	void SetDB(TD_TDB aDB)
	{
		iDB = aDB;
	}

	void StartReleasing()
	{
		iAutoReleaser = new TD_TAutoReleaser();

		iThreadService = Executors.newCachedThreadPool();
		iThreadService.execute(iAutoReleaser);
	}

	/**
	 * shutdownNow interrupts the releaser thread, and the notify ends any wait it is in, so the
	 * loop sees the interrupt and exits.
	 */
	void StopReleasing()
	{
		iThreadService.shutdownNow();
		iAutoReleaser.mSleeper.slapItAwake();
	}

	void SetMSHandler(MS_THandler aMSHandler)
	{
		iMSHandler = aMSHandler;
	}

	/**
	 * Builds the task-manager proxy lazily. Both checkpoint helpers reset iTMProxy to null when
	 * the task manager stops servicing, so the next call here builds a fresh one.
	 */
	private TM_TProxy GetTMProxy() throws Exception
	{
		if (iTMProxy == null)
		{
			iTMProxy = new TM_TProxy(System.getProperty("bg.server", "localhost"));
		}
		return iTMProxy;
	}

	/**
	 * Matches user ids over the whole list first and only then full names, both ignoring case. A
	 * user whose id is "ann" therefore wins over an earlier user whose full name is "Ann". Returns
	 * null when neither matches.
	 */
	public BG_TUserInfo lookupUser(BG_TUserInfo aBuddy) throws Exception
	{
		Vector users = iLogonProxy.users().toVector();
		String buddyId = aBuddy.GetUserId();

		for (Iterator i = users.iterator(); i.hasNext();)
		{
			BG_TUserInfo user = (BG_TUserInfo) i.next();
			if (buddyId.equalsIgnoreCase(user.GetUserId()))
			{
				return user;
			}
		}

		for (Iterator i = users.iterator(); i.hasNext();)
		{
			BG_TUserInfo user = (BG_TUserInfo) i.next();
			if (buddyId.equalsIgnoreCase(user.GetFullName()))
			{
				return user;
			}
		}

		return null;
	}

	public boolean DoCancelTodo(String aCheckpointId)
	{
		boolean result = false;
		try
		{
			DB_TFilterSet filterSet = new DB_TFilterSet();
			filterSet.Add(new DB_TFilter(TD_IIF.sCols[1], " = ", "CheckPoint"));
			filterSet.Add(new DB_TFilter(TD_IIF.sCols[2], " = ", aCheckpointId));
			filterSet.AddAnd();

			for (Iterator i = iDB.queryAll(filterSet, null, null).iterator(); i.hasNext();)
			{
				TD_TTodoWrapper wrapper = (TD_TTodoWrapper) i.next();
				wrapper.setState((short) 3);
				result = true;
				UpdateTodo(wrapper.getTodoId(), wrapper.getColsToUpd(),
						"CheckPoint_CancelHandler");
			}
		}
		catch (Exception eIgnore)
		{
			// no info about canceled task
			sLogger.error("Problem canceling task " + aCheckpointId);
		}
		return result;
	}

	public String CreateTodo(TD_TTodoWrapper todo) throws Exception
	{
		if (todo.getCreationDate() == null)
		{
			todo.setCreationDate(new Date());
		}
		String id = iDB.createTodo(todo);
		requestLock(id);
		try
		{
			todo.clearDirtyFlags();
			if (id != null)
			{
				iTodosCache.put(id, todo);
			}
			FireEvent("Added", todo, null);
			if (todo.getType().equals("MilestoneAction"))
			{
				String dbId = todo.getTypeId();
				if (dbId != null)
				{
					try
					{
						MS_TWrapper wrapper = iMSHandler.GetInfo(dbId);
						if ((todo.getState() == 3)
								|| (todo.getState() == 2))
						{
							wrapper.addAction(true);
						}
						else
						{
							wrapper.addAction(false);
						}
						iMSHandler.UpdateMilestone(dbId, wrapper.GetColsToUpd(), false);
					}
					catch (Throwable t)
					{
						sLogger.error("", t);
					}
				}
			}
		}
		finally
		{
			releaseLock(id);
		}
		Date nextDate = todo.getAutoReleaseDate();
		if (nextDate != null
				&& (iAutoReleaser.getNextEvent() == null || iAutoReleaser.getNextEvent()
						.after(nextDate)))
		{
			synchronized (iAutoReleaser)
			{
				// wake the releaser, delaying its next check by 1.5 seconds
				iAutoReleaser.mSleeper.slapItAwake(1500);
			}
		}
		return id;
	}

	TD_TTodoWrapper GetTodoInfo(String todoId) throws Exception
	{
		TD_TTodoWrapper wrapper = (TD_TTodoWrapper) iTodosCache.get(todoId);
		if (wrapper == null)
		{
			wrapper = iDB.query1Todo(todoId);
			if (wrapper != null)
			{
				iTodosCache.put(todoId, wrapper);
			}
		}
		return wrapper;
	}

	void ForwardTodos(Vector<String> aTodoIds, String aToId, String aFromUser)
			throws Exception
	{
		sLogger.debug("ForwardTodos : " + aTodoIds + " to : " + aToId + " by : "
				+ aFromUser);
		for (Iterator i = aTodoIds.iterator(); i.hasNext();)
		{
			String todoId = (String) i.next();
			// this method must maintain the original sender
			Hashtable<String, Object> values = new Hashtable<String, Object>(1);
			values.put(TD_IIF.sCols[13], aToId);
			UpdateTodo(todoId, values, aFromUser);
		}
	}

	/**
	 * Returns 1 when the database row was deleted and 0 otherwise; the follow-up work runs only
	 * after a successful delete. DeleteTodo(String) wraps this in the id's lock, while
	 * DeleteTodos(DB_TFilterSet) calls it directly.
	 */
	int DeleteTodo(TD_TTodoWrapper todo) throws Exception
	{
		int retVal = 0;

		if (iDB.deleteTodo(todo.getTodoId()))
		{
			retVal = 1;
			iTodosCache.remove(todo.getTodoId());
			String todoType = todo.getType();

			FireEvent("Removed", todo, null);

			if (todoType == null)
			{
				todoType = "CheckPoint";
			}

			// deleted prematurely; cancel the corresponding checkpoint task
			if (todoType.equals("CheckPoint"))
			{
				sLogger
						.debug("update the task for the checkpoint todo ... ");
				// Task state 5 makes UpdateCheckPointTask log the message as ERROR and finish the
				// task without an output.
				UpdateCheckPointTask("The checkpoint item was deleted", todo
						.getTypeId(), 5, null);
			}
			else if (todoType.equals("MilestoneAction"))
			{
				String dbId = todo.getTypeId();
				if (dbId != null)
				{
					try
					{
						MS_TWrapper wrapper = iMSHandler.GetInfo(dbId);
						if (wrapper != null)
						{
							// Uses the same flag CreateTodo passed to addAction, true for states 2
							// and 3, so the milestone's counts stay balanced.
							if ((todo.getState() == 3)
									|| (todo.getState() == 2))
							{
								wrapper.removeAction(true);
							}
							else
							{
								wrapper.removeAction(false);
							}
							iMSHandler.UpdateMilestone(dbId, wrapper.GetColsToUpd(),
									false);
						}
					}
					catch (Exception e)
					{
						sLogger.error("Problem deleting todo record:", e);
					}
				}
			}
		}

		return retVal;
	}

	int DeleteTodo(String todoId) throws Exception
	{
		requestLock(todoId);
		try
		{
			sLogger.debug("DeleteTodo : " + todoId);
			return DeleteTodo(GetTodoInfo(todoId));
		}
		finally
		{
			releaseLock(todoId);
		}
	}

	/**
	 * Sums the per-id results, so the count is the number of rows actually deleted; each id takes
	 * its own lock.
	 */
	int DeleteTodos(Vector<String> aTodoIds) throws Exception
	{
		sLogger.debug("DeleteTodos : " + aTodoIds);

		int retVal = 0;

		for (Iterator i = aTodoIds.iterator(); i.hasNext();)
		{
			retVal += DeleteTodo((String) i.next());
		}

		return retVal;
	}

	public int DeleteTodos(DB_TFilterSet filterSet) throws Exception
	{
		sLogger.debug("DeleteTodos : " + filterSet);
		int retVal = 0;

		for (Iterator i = iDB.queryAll(filterSet, null, null).iterator(); i.hasNext();)
		{
			retVal += DeleteTodo((TD_TTodoWrapper) i.next());
		}

		return retVal;
	}

	int UpdateTodo(String aId, Hashtable<String, Object> aModValues, String aUser)
			throws Exception
	{
		ArrayList<Hashtable> events = new ArrayList<Hashtable>(4);
		Hashtable event = null;
		Object oldReceiver = null;

		requestLock(aId);
		int retVal = 0;
		try
		{
			TD_TTodoWrapper wrapper = GetTodoInfo(aId);
			if (wrapper == null)
			{
				return retVal;
			}

			oldReceiver = wrapper.getReceiver();

			short newState = -1;
			if (aModValues.containsKey(TD_IIF.sCols[3]))
			{
				if (((newState = ((Short) aModValues.get(TD_IIF.sCols[3])).shortValue()) != 1)
						&& (newState != 0) && wrapper.getFinishedDate() == null)
				{
					wrapper.setFinishedDate(new Date());
				}
			}

			String todoType = wrapper.getType();

			if (todoType == null)
			{
				todoType = "CheckPoint";
			}

			short prevState = -1;
			if (newState != -1 && todoType.equals("MilestoneAction"))
			{
				// The previous state is read straight from the database, bypassing the cache,
				// before the update overwrites it; the milestone branch compares it with newState.
				TD_TTodoWrapper prevWrapper = iDB.query1Todo(aId);
				prevState = prevWrapper.getState();
			}

			// Evicting here makes the re-query after the update load the stored row rather than
			// the stale cached wrapper.
			iTodosCache.remove(aId);
			// newState stays -1 when the state column was not changed.
			if (todoType.equals("CheckPoint")
					&& ((newState != 1) && (newState != 0) && (newState != -1)))
			{
				sLogger.debug("delete the todo from database... (it is a checkpoint todo with changed state to "
						+ newState + ")");
				if (iDB.deleteTodo(aId))
				{
					retVal = 1;
					events.add(CreateEvent("Removed", wrapper, null));
				}
			}
			else
			{
				retVal = iDB.updateTodo(aId, aModValues);
				if (retVal == 1)
				{
					// The old values are the wrapper's pre-update fields restricted to the
					// modified keys, so the event carries only what changed.
					Hashtable oldValues = wrapper.toDict(true);
					oldValues.keySet().retainAll(aModValues.keySet());

					// flush wrapper and re-query
					wrapper = GetTodoInfo(aId);

					event = CreateEvent("Updated", wrapper, oldValues);
					events.add(event);
				}
			}

			if (todoType.equals("CheckPoint"))
			{
				// In the delete branch, wrapper is still the pre-delete object, and it still
				// supplies the task id.
				String taskId = wrapper.getTypeId();
				if (aModValues.containsKey(TD_IIF.sCols[3]))
				{
					if ((newState == 2) || (newState == 3))
					{
						StringBuffer msgBuf = new StringBuffer();

						// Finished (2) ends the task with state 0 and aborted (3) with state 3.
						// The cancel user overrides both with state 5 and a fixed message. A user
						// string that BG_TUserInfo.FromString cannot parse leaves userInfo null.
						int taskState = (newState == 2) ? 0 : 3;
						BG_TUserInfo userInfo = null;
						if (aUser.equals("CheckPoint_CancelHandler"))
						{
							msgBuf.append("The task was canceled");
							taskState = 5;
						}
						else
						{

							msgBuf.append("User ");
							msgBuf.append(aUser);
							msgBuf.append((newState == 3) ? " aborted"
									: " finished");
							msgBuf.append(" the task! (");
							msgBuf.append(iTimeFormat.format(new Date()));
							msgBuf.append(")");
							try
							{
								userInfo = BG_TUserInfo.FromString(aUser);
							}
							catch (Throwable t)
							{
							}
						}
						UpdateCheckPointTask(msgBuf.toString(), taskId, taskState,
								userInfo);
					}
					else if (newState >= 4 &&
							 wrapper.getOutputs() != null &&
							 !wrapper.getOutputs().isEmpty())
					{
						// States from 4 up select an output by index newState - 4; state 5, for
						// example, uses the second entry of getOutputs(). Its Name goes into the
						// message, and its ID and Type decide how the task is finished.
						String outputName = (String)((Hashtable)wrapper.getOutputs().get(newState-4)).get("Name");
						BG_TUserInfo userInfo = null;
						StringBuffer msgBuf = new StringBuffer();

						msgBuf.append("User ");
						msgBuf.append(aUser);
						msgBuf.append(" moved the task to ");
						msgBuf.append(outputName);
						msgBuf.append("! (");
						msgBuf.append(iTimeFormat.format(new Date()));
						msgBuf.append(")");
						try
						{
							userInfo = BG_TUserInfo.FromString(aUser);
						}
						catch (Throwable t)
						{
						}

						int outputIdx = newState-4;
						String outputId = (String)((Hashtable)wrapper.getOutputs().get(outputIdx)).get("ID");
						String outputType = (String)((Hashtable)wrapper.getOutputs().get(outputIdx)).get("Type");

						UpdateCheckPointTaskWithOutputs(msgBuf.toString(), taskId, outputId, outputType, userInfo);
					}
				}
				else
				{
					// No state change: a forward (sCols[13] set) is logged on the task as an INFO
					// message. A move to 0 or 1 is logged the same way, and any other change adds
					// no message.
					String msg = null;
					try
					{
						String forwardTo = (String) aModValues.get(TD_IIF.sCols[13]);
						if (forwardTo != null)
						{
							msg = "User " + aUser + " forwarded the task to " + forwardTo;

							// event is non-null only when the database update succeeded, so
							// Forwarder and PrevOwner go only into a real Updated event, which has
							// not been sent yet.
							if (event != null)
							{
								if (aUser != null)
								{
									event.put("Forwarder", aUser);
								}
								if (oldReceiver != null)
								{
									event.put("PrevOwner", oldReceiver);
								}
							}
						}
						else if (aModValues.containsKey(TD_IIF.sCols[3]))
						{
							msg = "User " + aUser
									+ " has changed the status of the task to "
									+ ((newState == 1) ? " 'being handled' "
											: " 'pending' ");
						}

						if (msg != null)
						{
							Hashtable dict = new Hashtable(3);
							dict.put("Severity", "INFO");
							dict.put("Parameters", new Vector(5));
							dict.put("Message", msg);
							GetTMProxy().AddMessage(taskId, dict);
						}
					}
					catch (Exception e)
					{
						sLogger.error("Problem add task-message:", e);
					}
				}
			}
			else if (newState != -1 && todoType.equals("MilestoneAction"))
			{
				String dbId = wrapper.getTypeId();
				if (dbId != null)
				{
					try
					{
						MS_TWrapper mswrapper = iMSHandler.GetInfo(dbId);
						// Only a move between group {0,1} and group {2,3} changes the handled
						// count. A move from 1 to 2 adds one, 2 to 3 changes nothing, and output
						// states from 4 up change nothing.
						if (((newState == 3) || (newState == 2))
								&& (prevState != 3)
								&& (prevState != 2))
						{
							mswrapper.addHandledAction();
							iMSHandler.UpdateMilestone(dbId, mswrapper.GetColsToUpd(),
									false);
						}
						else if (((newState == 0) || (newState == 1))
								&& (prevState != 0) && (prevState != 1))
						{
							mswrapper.removeHandledAction();
							iMSHandler.UpdateMilestone(dbId, mswrapper.GetColsToUpd(),
									false);
						}
					}
					catch (Exception e)
					{
						sLogger.error("Problem updating milestone action:", e);
					}
				}
			}

		}
		finally
		{
			releaseLock(aId);
		}

		// events are sent after releasing the lock
		for (Iterator<Hashtable> it = events.iterator(); it.hasNext();)
		{
			iFW.BroadcastEvent(it.next());
		}

		return retVal;
	}

	public int UpdateTodos(ArrayList<TD_TTodoWrapper> todos, String aUser) throws Exception
	{
		int retVal = 0;

		for (Iterator i = todos.iterator(); i.hasNext();)
		{
			TD_TTodoWrapper todo = (TD_TTodoWrapper) i.next();

			Hashtable dirtyFields = todo.getColsToUpd();
			if (dirtyFields != null && UpdateTodo(todo.getTodoId(), dirtyFields, aUser) > 0)
			{
				todo.clearDirtyFlags();
				retVal++;
			}
		}

		return retVal;
	}

	public Vector<TD_TTodoWrapper> QueryTodos(DB_TFilterSet aFilters, short[] aTodoTypes)
			throws Exception
	{
		return iDB.queryAll2(aFilters, aTodoTypes, null);
	}

	/**
	 * Adds the message first, then finishes the task. States 3 and 5 are reported as ERROR and
	 * finished without an output; other states are reported as INFO with output OK. All errors are
	 * logged and swallowed.
	 */
	private void UpdateCheckPointTask(String aMsg, String aTaskId, int aTaskState, BG_TUserInfo aUserInfo)
	{
		try
		{
			TM_TProxy taskAdm = GetTMProxy();
			Hashtable msgDict = new Hashtable(3);
			if ((aTaskState == 3) || (aTaskState == 5))
			{
				msgDict.put("Severity", "ERROR");
			}
			else
			{
				msgDict.put("Severity", "INFO");
			}
			msgDict.put("Parameters", new Vector(1));
			msgDict.put("Message", aMsg);
			taskAdm.AddMessage(aTaskId, msgDict);
			if ((aTaskState == 3) || (aTaskState == 5))
			{
				taskAdm.FinishTask(aTaskId, aTaskState, aUserInfo);
			}
			else
			{
				taskAdm.FinishTask(aTaskId, aTaskState, aUserInfo, "OK");
			}
		}
		catch (TM_ENotServicingException e)
		{
			sLogger.error("Problem adding task-message:", e);
			iTMProxy = null;
		}
		catch (Throwable t)
		{
			sLogger.error("Problem adding task-message:", t);
		}
	}

	/**
	 * Finishes the task before adding the message. A missing or empty output id finishes it with
	 * state 3 and an ERROR message. Otherwise output type Warning maps to state 1, Error to 3, and
	 * anything else, including null, to 0.
	 */
	private void UpdateCheckPointTaskWithOutputs(String aMsg, String aTaskId, String aOutputId, String aOutputType, BG_TUserInfo aUserInfo)
	{
		try
		{
			TM_TProxy taskAdm = GetTMProxy();
			Hashtable msgDict = new Hashtable(3);

			if (aOutputId == null || aOutputId.isEmpty())
			{
				taskAdm.FinishTask(aTaskId, 3, aUserInfo);
				msgDict.put("Severity", "ERROR");
			}
			else
			{
				int state = 0;
				if ("Warning".equals(aOutputType))
				{
					state = 1;
				}
				else if ("Error".equals(aOutputType))
				{
					state = 3;
				}
				taskAdm.FinishTask(aTaskId, state, aUserInfo, aOutputId);
				msgDict.put("Severity", "INFO");
			}

			msgDict.put("Parameters", new Vector(1));
			msgDict.put("Message", aMsg);
			taskAdm.AddMessage(aTaskId, msgDict);
		}
		catch (TM_ENotServicingException e)
		{
			sLogger.error("Problem adding task-message:", e);
			iTMProxy = null;
		}
		catch (Throwable t)
		{
			sLogger.error("Problem adding task-message:", t);
		}
	}

	private void FireEvent(String aType, TD_TTodoWrapper aWrapper, Hashtable aOldValues)
	{
		iFW.BroadcastEvent(CreateEvent(aType, aWrapper, aOldValues));
	}

	private Hashtable CreateEvent(String aType, TD_TTodoWrapper aWrapper,
			Hashtable aOldValues)
	{
		Hashtable retVal = iFW.CreateEvent(aType, "ID", aWrapper);
		retVal.put("ElemType", "todo");
		retVal.put("TodoType", aWrapper.getType());
		if (aOldValues != null)
		{
			retVal.put("OldValues", aOldValues);
		}
		if ("Added".equals(aType))
		{
			String todoId = aWrapper.getTodoId();
			if (todoId != null)
			{
				retVal.put("TodoID", todoId);
			}

			String typeId = aWrapper.getTypeId();
			if (typeId != null)
			{
				retVal.put("TypeID", typeId);
			}
		}
		return retVal;
	}

	/**
	 * A trivial class that uses the wait/notify-mechanism to provide the autoreleaser-thread with a sleep-functionality
	 * that can be awoken by outside-influence
	 */
	private class TD_TAutoSleeper
	{
		/**
		 * One-shot delay for the next loop iteration, set by slapItAwake(long) and reset by
		 * consumeExtraSleep. A second set before it is consumed overwrites the first.
		 */
		long iExtraSleep = 0;

		/**
		 * Returns on timeout or on either slapItAwake. An interrupt is flagged again, so the run
		 * loop's Thread.interrupted() check ends the thread.
		 */
		synchronized void waitForTime(long aTime)
		{
			try
			{
				wait(aTime);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}

		synchronized void slapItAwake()
		{
			notifyAll();
		}

		synchronized void slapItAwake(long aExtraSleep)
		{
			iExtraSleep = aExtraSleep;
			notifyAll();
		}

		synchronized long consumeExtraSleep()
		{
			long retVal = iExtraSleep;
			iExtraSleep = 0;
			return retVal;
		}
	}

	private class TD_TAutoReleaser implements Runnable
	{
		/**
		 * The auto-release date the loop is currently waiting for, or null after a due batch was
		 * processed; CreateTodo compares new dates against it.
		 */
		private Date mNextEvent;
		public TD_TAutoSleeper mSleeper = new TD_TAutoSleeper();

		Date getNextEvent()
		{
			return mNextEvent;
		}

		void processExpiredOutputs()
		{
			try
			{
				for (Iterator i = iDB.queryExpiredToDos().iterator(); i.hasNext();)
				{
					TD_TTodoWrapper aWrapper = (TD_TTodoWrapper) i.next();
					int release_output = aWrapper.getReleaseOutputIndex();
					int toState = release_output >= 0 ? 4+release_output : 3;
					Hashtable<String, Object> modValues = new Hashtable<String, Object>(1);
					modValues.put(TD_IIF.sCols[3], (new Short((short)toState)));
					try
					{
						UpdateTodo(aWrapper.getTodoId(), modValues, aWrapper.getSender().toString2());
					}
					catch (Exception e)
					{
						sLogger.error("Problem releasing expired todo " + aWrapper.getTodoId(), e);
					}
				}
			}
			catch (Exception e)
			{
				sLogger.error("Problem processing expired todos:", e);
			}
		}

		public void run()
		{
			sLogger.info("Auto Release Thread Started");
			while (!Thread.interrupted())
			{
				try
				{
					// Applies the delay requested by CreateTodo before re-querying.
					long extraSleep = mSleeper.consumeExtraSleep();
					if (extraSleep > 0)
					{
						Thread.sleep(extraSleep);
					}

					TD_TTodoWrapper wrapper = iDB.queryNextAutoRelease();
					if (wrapper != null)
					{
						mNextEvent = wrapper.getAutoReleaseDate();
						// A positive diff waits until one second past the due time, capped at five
						// minutes. A date 30 s away waits 31 s, and one 10 minutes away waits 5
						// minutes. A wake-up ends the wait early, and the loop re-queries.
						long diff = mNextEvent.getTime() - System.currentTimeMillis();
						if (diff <= 0)
						{
							mNextEvent = null;
							processExpiredOutputs();
							mSleeper.waitForTime(1000);
						}
						else
						{
							mSleeper.waitForTime(Math.min(sMaxSleepTime, diff + 1000));
						}
					}
					else
					{
						mSleeper.waitForTime(sMaxSleepTime);
					}
				}
				catch (Throwable t)
				{
					// An interrupt during Thread.sleep is flagged again so the loop exits; other
					// errors back off for 10 seconds.
					if (t instanceof InterruptedException)
					{
						Thread.currentThread().interrupt();
					}
					mSleeper.waitForTime(2 * 5000);
				}
			}
			sLogger.info("Auto Release Thread Stopped");
		}
	}
}
