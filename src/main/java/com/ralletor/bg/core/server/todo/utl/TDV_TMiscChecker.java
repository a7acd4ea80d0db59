package com.ralletor.bg.core.server.todo.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.todo.todolist.TD_TFilter;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleConverter;
import com.dorviza.core.predicate.BG_TPredicateConverter;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class TDV_TMiscChecker
{
	static
	{
		// Registers the "applications" localization database that the "applications.error.*" keys
		// below are looked up in.
		Loc.addDatabase("applications");
	}

	/**
	 * Created lazily by getInstance; its constructor starts the queue worker.
	 */
	private static TDV_TMiscChecker sInstance = null;

	/**
	 * Keyed by the lists from createTodoCheckerKey; an entry is dropped as soon as its last
	 * listener is removed.
	 */
	private Hashtable<Object, TodoChecker> iTodoCheckers;
	private RedAlertChecker iRedAlertChecker;
	private SimpleQueue iQueue;
	private SimpleQueueExecutorService iQueueExecutorService;
  private BG_TPredicateConverter mPredicateNormalizer = new BG_TPredicateConverter();

	/**
	 * The first call builds the instance, which starts the worker thread and schedules the first
	 * red-alert query.
	 */
	public static TDV_TMiscChecker getInstance()
	{
		if (sInstance == null)
			sInstance = new TDV_TMiscChecker();

		return sInstance;
	}

	/**
	 * Listeners whose receiver, job and normalized predicate text are equal share one checker and
	 * one server query. Adding a listener always schedules a recount, so the new listener gets a
	 * fresh count once the queue runs it.
	 */
	public void addTodoUpdateListener(String receiver, String jobID, BG_IPredicate filter, TDV_ITodoUpdateListener listener)
	{
	  // The normalized form is both the key input and what the new checker turns into its query
	  // filter.
	  filter = normalize(filter);
    Object key = createTodoCheckerKey(receiver, jobID, filter);
		TodoChecker todoChecker = iTodoCheckers.get(key);
		if (todoChecker == null)
		{
			todoChecker = createTodoChecker(receiver, jobID, filter);
			iTodoCheckers.put(key, todoChecker);
		}

		todoChecker.addTodoUpdateListener(listener);
	}

	public void removeTodoUpdateListener(String receiver, String jobID, BG_IPredicate filter, TDV_ITodoUpdateListener listener)
	{
		// Must normalize exactly as addTodoUpdateListener does, otherwise the key differs and the
		// checker is never found.
		Object key = createTodoCheckerKey(receiver, jobID, normalize(filter));
		TodoChecker todoChecker = iTodoCheckers.get(key);
		if (todoChecker != null)
		{
			todoChecker.removeTodoUpdateListener(listener);

			// The last listener is gone, so the checker's event-broker handler is unregistered; a
			// later add builds a new checker and a new query.
			if (!todoChecker.hasTodoUpdateListeners())
			{
				todoChecker.dispose();
				iTodoCheckers.remove(key);
			}
		}
	}

	public void addRedAlertUpdateListener(TDV_IRedAlertUpdateListener listener)
	{
		iRedAlertChecker.addRedAlertUpdateListener(listener);
	}

	public void removeRedAlertUpdateListener(TDV_IRedAlertUpdateListener listener)
	{
		iRedAlertChecker.removeRedAlertUpdateListener(listener);
	}

	private TDV_TMiscChecker()
	{
	  // Normalizers are registered before any listener can be added, because normalize runs on
	  // every add and remove.
	  mPredicateNormalizer.setConverter(BG_IRule.class, new DefaultRuleNormalizer());
    mPredicateNormalizer.setConverter(BG_TStringRule.class, new StringRuleNormalizer());
	  
		iTodoCheckers = new Hashtable<Object, TodoChecker>(5);
		iRedAlertChecker = new RedAlertChecker();
		iQueue = new SimpleQueue(20, 10);
		iQueueExecutorService = new SimpleQueueExecutorService("TDV_TMiscChecker", iQueue);
    try
    {
      iQueueExecutorService.setTodoProxy(new TD_TProxy(Finder.getHost()));
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    
    // The queue has to be set before scheduleCheck, because scheduleCheck does nothing while
    // iQueue is null.
    iRedAlertChecker.setQueue(iQueue);
		iQueue.StartWorking();
		iQueueExecutorService.start();
		// Queued before any listener exists; its result is stored in iRedAlerts and handed to
		// listeners added later.
		iRedAlertChecker.scheduleCheck();
	}
  
	/**
	 * ArrayList equality and hashCode compare the elements, so keys built from equal receiver, job
	 * and predicate text find the same entry; null elements are allowed.
	 */
	private Object createTodoCheckerKey(String receiver, String jobID, BG_IPredicate filter)
  {
    ArrayList key = new ArrayList(2);
    key.add(receiver);
    key.add(jobID);
    key.add(getPredicateKey(filter));
    
    return key;
  }
  
	private TodoChecker createTodoChecker(String receiver, String jobID, BG_IPredicate filter)
  {
    TodoChecker checker = new TodoChecker(receiver, jobID, filter);
    checker.setQueue(iQueue);
    return checker;
  }
  
  /**
   * Predicates are compared by their string form; a null predicate gives a null key element.
   */
  private String getPredicateKey(BG_IPredicate filter)
  {
    if (filter == null)
      return null;
    
    return filter.toString();
  }
  
  /**
   * Null passes through unchanged; otherwise each rule is passed to the converter registered for
   * its class (DefaultRuleNormalizer or StringRuleNormalizer).
   */
  private BG_IPredicate normalize(BG_IPredicate predicate)
	{
    if (predicate == null)
      return null;
      
    return mPredicateNormalizer.convert(predicate);
	}

	private static class RedAlertChecker
	{
		/**
		 * Last known flag; new listeners receive it at once, without waiting for a query.
		 */
		private Boolean iRedAlerts = Boolean.FALSE;
		private EventBrokerHandler iEventBrokerHandler;
		private SimpleQueue iQueue;

		private Vector<TDV_IRedAlertUpdateListener> iRedAlertUpdateListeners;

		/**
		 * Subscribes to "ElemServer" broker events. On failure an error dialog is shown, and the
		 * checker still answers queued queries but gets no live updates.
		 */
		public RedAlertChecker()
		{
			iRedAlertUpdateListeners = new Vector<TDV_IRedAlertUpdateListener>(5);

			try
			{
				iEventBrokerHandler = new EventBrokerHandler();
				Hashtable<String, String> ebFilter = new Hashtable<String, String>();
				ebFilter.put("Type", "ElemServer");

				BG_TEBListener listener = Finder.getEBListener();
				listener.AddFilter(ebFilter);
				listener.AddEBListener(iEventBrokerHandler);
				listener.addConnectionListener(iEventBrokerHandler);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Msg.error((Component) null, Loc.translate("applications.error.REDALERTINIT", ex.getMessage()), ex);
			}
		}

		public void setQueue(SimpleQueue queue)
		{
			iQueue = queue;
		}

		public void addRedAlertUpdateListener(final TDV_IRedAlertUpdateListener listener)
		{
			iRedAlertUpdateListeners.addElement(listener);

			// Posted to the event thread so the listener sees the current flag the same way it
			// sees later updates.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					listener.SetRedAlerts(iRedAlerts);
				}
			});
		}

		public void removeRedAlertUpdateListener(TDV_IRedAlertUpdateListener listener)
		{
			iRedAlertUpdateListeners.removeElement(listener);
		}

		/**
		 * The executor recognizes the queued entry's task with instanceof and calls run(TD_TProxy)
		 * on the worker thread.
		 */
		public void scheduleCheck()
		{
			if (iQueue != null)
				iQueue.AddQueueEntry(new SimpleQueueEntry(RedAlertChecker.this));
		}

		/**
		 * Runs on the worker thread. Any nonzero count means true; on an exception or a null proxy
		 * the count stays 0, so listeners are told false.
		 */
		public void run(TD_TProxy todoProxy)
		{
			int todocnt = 0;
			try
			{
				if (todoProxy != null)
					todocnt = todoProxy.GetRedAlertCount();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Msg.error((Component) null, Loc.translate("applications.error.REDALERT", ex.getMessage()), ex);
			}

			fireRedAlertUpdateLater(todocnt != 0);
		}

		// PROTECTED METHODS
		//////////////////////////////////////////////////////////////////////

		protected void fireRedAlertUpdate(boolean redalerts)
		{
			// Runs on the event thread. A listener that throws ends the loop, so later listeners
			// miss this update.
			try
			{
				for (int i = 0; i < iRedAlertUpdateListeners.size(); i++)
					iRedAlertUpdateListeners.elementAt(i).SetRedAlerts(redalerts);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// PRIVATE METHODS
		//////////////////////////////////////////////////////////////////////

		private void fireRedAlertUpdateLater(final boolean redalerts)
		{
			// The flag is stored before the update is posted, so a listener added in between still
			// gets the new value.
			synchronized (iRedAlerts)
			{
				iRedAlerts = redalerts;
			}

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					fireRedAlertUpdate(redalerts);
				}
			});
		}

		// PRIVATE CLASSES
		//////////////////////////////////////////////////////////////////////

		private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener
		{
			public void HandleEvent(Hashtable<?, ?> table)
			{
				if ("ElemServer".equals(table.get("Type")) && "todo".equals(table.get("ElemType")) && "RedAlert".equals(table.get("TodoType")))
				{
					String op = (String) table.get("Operation");
					if ("Added".equals(op))
					{
						fireRedAlertUpdateLater(true);
					}
					else if ("Removed".equals(op))
					{
						scheduleCheck();
					}
				}
			}

			public void connectionLost(EB_TConnectionEvent evt)
			{
			}

			/**
			 * Events may have been missed while disconnected, so the server is asked again.
			 */
			public void connectionRestored(EB_TConnectionEvent evt)
			{
				scheduleCheck();
			}
		}
	}

	private static class TodoChecker
	{
		private Vector<TDV_ITodoUpdateListener> iTodoUpdateListeners;
		/**
		 * Last stored count, the base for the ±1 event adjustments.
		 */
		private Integer iTodos = Integer.valueOf(0);
		private EventBrokerHandler iEventBrokerHandler;
		private DB_TFilterSet iFilter;
		private String iUser;
    private String iJobID;
    private BG_IPredicate iPredicate;
		private SimpleQueue iQueue;
		private SQL_TQueryBuilder iQueryBuilder = TD_TFilter.getQueryBuilder();
		private BG_TPredicateEvaluator<TD_TTodoWrapper> iPredicateEvaluator = TD_TFilter.getPredicateEvaluator();

		public TodoChecker(String user, String jobID, BG_IPredicate predicate)
		{
			iUser = user;
			iJobID = jobID;
			iPredicate = predicate;
			iTodoUpdateListeners = new Vector<TDV_ITodoUpdateListener>(5);
			iFilter = new DB_TFilterSet();
			// receiver is this user or any user
			iFilter.Add(new DB_TFilter(TD_IIF.sCols[13], " in ", new String[]
								{
										iUser, TD_IIF.sAnyUser.toString2()
								}));
			// state 0 or 1
			iFilter.Add(new DB_TFilter(TD_IIF.sCols[3], " in ", new Short[]
								{
										(short) 0, (short) 1
								}));
			iFilter.AddAnd();
			iFilter.Add(new DB_TFilter(TD_IIF.sCols[1], " != ", new String[]
			{
			  "RedAlert"
			}));
			iFilter.AddAnd();
			if (iJobID != null)
			{
			  iFilter.Add(new DB_TFilter(TD_IIF.sCols[4], " = ", jobID));
	      iFilter.AddAnd();
			}
			if (iPredicate != null)
			{
			  // If the query builder returns null, the query gets no predicate condition, but
			  // shouldConsiderTodo still evaluates iPredicate for events.
			  DB_TFilterSet predicateFilterSet = iQueryBuilder.createFilterSet(iPredicate);
			  if (predicateFilterSet != null)
			  {
			    iFilter.Add(predicateFilterSet);
	        iFilter.AddAnd();
			  }
			}
			
			// Each checker registers its own handler, so dispose must remove it again.
			iEventBrokerHandler = new EventBrokerHandler();
			try
			{
				Hashtable<String, String> ebFilter = new Hashtable<String, String>(2);
				ebFilter.put("Type", "ElemServer");

				BG_TEBListener listener = Finder.getEBListener();
				listener.AddFilter(ebFilter);
				listener.AddEBListener(iEventBrokerHandler);
				listener.addConnectionListener(iEventBrokerHandler);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				Msg.error((Component) null, ex.getMessage(), ex);
			}
		}

		public void setQueue(SimpleQueue queue)
		{
			iQueue = queue;
		}

		public void addTodoUpdateListener(TDV_ITodoUpdateListener listener)
		{
			iTodoUpdateListeners.addElement(listener);

			// Every new listener triggers a recount, and the result goes to all of this checker's
			// listeners.
			scheduleCheck();
		}

		public void removeTodoUpdateListener(TDV_ITodoUpdateListener listener)
		{
			iTodoUpdateListeners.removeElement(listener);
		}

		public boolean hasTodoUpdateListeners()
		{
			return !iTodoUpdateListeners.isEmpty();
		}

		public void scheduleCheck()
		{
			if (iQueue != null)
				iQueue.AddQueueEntry(new SimpleQueueEntry(TodoChecker.this));
		}

		/**
		 * Same flow as the red-alert query; on failure a count of 0 is fired.
		 */
		public void run(TD_TProxy todoProxy)
		{
			int todocnt = 0;
			try
			{
				if (todoProxy != null)
					todocnt = todoProxy.GetTodoCount(iFilter);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Msg.error((Component) null, Loc.translate("applications.error.REDALERT", ex.getMessage()), new Object[0]);
			}

			fireTodoUpdateLater(todocnt);
		}

		public void dispose()
		{
			try
			{
				// Removes this checker's handler from both listener lists so it stops changing the
				// count.
				BG_TEBListener listener = Finder.getEBListener();
				listener.RemoveEBListener(iEventBrokerHandler);
				listener.removeConnectionListener(iEventBrokerHandler);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		protected void fireTodoUpdate(int cnt)
		{
			// Runs on the event thread; a throwing listener stops delivery to the listeners after
			// it.
			try
			{
				for (int i = 0; i < iTodoUpdateListeners.size(); i++)
					iTodoUpdateListeners.elementAt(i).SetTodoCount(cnt);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// PRIVATE METHODS
		//////////////////////////////////////////////////////////////////////

		private void fireTodoUpdateLater(final int todocnt)
		{
			// Stored before posting, because event handlers on other threads read iTodos as the
			// base for their next ±1.
			synchronized (iTodos)
			{
				iTodos = Integer.valueOf(todocnt);
			}

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					fireTodoUpdate(todocnt);
				}
			});
		}

		private boolean shouldConsiderTodo(TD_TTodoWrapper todo)
		{
			if (todo.getType().equals("RedAlert"))
			  return false;

			// first check if the todo belongs to this user
			String receiver = todo.getReceiver().toString2();
			if (!receiver.equalsIgnoreCase(iUser) && !receiver.equalsIgnoreCase(TD_IIF.sAnyUser.toString2()))
				return false;
	
			int state = todo.getState();
			if (state == 2 || state == 3)
				return false;
	
			if (iJobID != null && !iJobID.equals(todo.getJobId()))
			  return false;
			
			if (iPredicate != null && !iPredicateEvaluator.evaluate(todo, iPredicate))
			  return false;
			
			return true;
		}

		// PRIVATE CLASSES
		//////////////////////////////////////////////////////////////////////

		private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener
		{
			public void HandleEvent(Hashtable<?, ?> evts)
			{
				if ("ElemServer".equals(evts.get("Type")) && "todo".equals(evts.get("ElemType")))
				{
					String op = (String) evts.get("Operation");
					if ("Added".equals(op))
					{
						TD_TTodoWrapper newTD = (TD_TTodoWrapper) evts.get("ID");
						if (newTD != null)
						{
							if (shouldConsiderTodo(newTD))
							{
								// The beep is skipped when BG_TSystem.MAC_OS_X is set.
								if (!BG_TSystem.MAC_OS_X)
									Toolkit.getDefaultToolkit().beep();

								int newToDos = iTodos.intValue() + 1;
								fireTodoUpdateLater(newToDos);
							}
						}
						else
							scheduleCheck();
					}
					else if ("Removed".equals(op))
					{
						TD_TTodoWrapper todoToRemove = (TD_TTodoWrapper) evts.get("ID");
						if (todoToRemove != null)
						{
							if (shouldConsiderTodo(todoToRemove))
							{
								int newToDos = iTodos.intValue() - 1;
								fireTodoUpdateLater(newToDos);
							}
						}
						else
							scheduleCheck();
					}
					else if ("Updated".equals(op))
					{
						TD_TTodoWrapper todoToUpdate = (TD_TTodoWrapper) evts.get("ID");
						if (todoToUpdate != null)
						{
							Hashtable<?, ?> old = (Hashtable<?, ?>) evts.get("OldValues");

							TD_TTodoWrapper oldTD = (TD_TTodoWrapper) UTL_TObjectCopier.Copy(todoToUpdate);
							oldTD.takeValues((Hashtable<String, Object>) old);

							boolean oldshouldadd = shouldConsiderTodo(oldTD);
							boolean newshouldadd = shouldConsiderTodo(todoToUpdate);

							if (oldshouldadd && !newshouldadd)
							{
								int newToDos = iTodos.intValue() - 1;
								fireTodoUpdateLater(newToDos);
							}
							else if (newshouldadd && !oldshouldadd)
							{
								int newToDos = iTodos.intValue() + 1;
								fireTodoUpdateLater(newToDos);
							}
						}
					}
				}
			}

			public void connectionLost(EB_TConnectionEvent evt)
			{
			}

			public void connectionRestored(EB_TConnectionEvent evt)
			{
				scheduleCheck();
			}
		}
	}
	
  /**
   * Single worker thread that runs queued checkers one at a time, off the event thread.
   */
  private static class SimpleQueueExecutorService implements Runnable
  {
    private String iName;
    private Thread iThread;
    private SimpleQueue iQueue;
    private TD_TProxy iTDProxy;

    public SimpleQueueExecutorService(String name, SimpleQueue queue)
    {
      iName = name;
      iQueue = queue;
    }
    
    public void setTodoProxy(TD_TProxy proxy)
    {
      iTDProxy = proxy;
    }

    public void start()
    {
      // start has no effect while a thread reference is held.
      if (iThread == null)
      {
        iThread = new Thread(this, iName);
        iThread.setDaemon(true);
        iThread.start();
      }
    }

    // RUNNABLE IMPLEMENTATION
    //////////////////////////////////////////////////////////////////////

    public void run()
    {
      // Ends when the queue reports inactive or throws SimpleQueueNotActiveException. Other
      // exceptions are printed and the loop continues, so one failing task does not stop later
      // ones.
      while (iQueue.IsActive())
      {
        try
        {
          run(iQueue.GetHeadEntry().GetTaskDescription());
        }
        catch (SimpleQueueNotActiveException e)
        {
          break;
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
      // Cleared so that a later start can create a new thread.
      iThread = null;
    }

    // PRIVATE METHODS
    ///////////////////////////////////////////////////////////////////////////

    private void run(Object task)
    {
      // Dispatches on the task's type; any other task object is ignored.
      if (task instanceof TodoChecker)
      {
        TodoChecker checker = (TodoChecker) task;
        checker.run(iTDProxy);
      }
      else if (task instanceof RedAlertChecker)
      {
        RedAlertChecker checker = (RedAlertChecker) task;
        checker.run(iTDProxy);
      }
    }
  }
  

  /**
   * A rule that cannot be evaluated becomes null, so it adds no condition and no text to the
   * predicate key.
   */
  private static class DefaultRuleNormalizer implements BG_IRuleConverter
  {
    public BG_IRule convert(BG_IRule rule, String fieldName)
    {
      //by default, return null (so the field is not included in the filter) if the rule has no value to evaluate
      if (!rule.canEvaluate())
        return null;
      
      return rule;
    }
  }

  /**
   * Rewrites a string rule's text through BG_TStringRule's split and toSearchString helpers, so
   * the normalized predicate holds text produced by that formatting, and that text is what the key
   * compares.
   */
  private static class StringRuleNormalizer implements BG_IRuleConverter
  {
    public BG_IRule convert(BG_IRule rule, String fieldName)
    {
      //by default, return null (so the field is not included in the filter) if the rule has no value to evaluate
      if (!rule.canEvaluate())
        return null;
      
      switch (((BG_TStringRule)rule).getOperator())
      {
        case CONTAINS:
          // split2 returns a two-level list that is copied into a String[][] of the same shape.
          // Example: groups of 3 and 1 strings give result[0] of length 3 and result[1] of length
          // 1.
          ArrayList<ArrayList<String>> andSplitted = BG_TStringRule.split2(((BG_TStringRule)rule).getString());
          String[][] result = new String[andSplitted.size()][];
          for (int i = 0; i < andSplitted.size(); i++)
          {
            String[] orSplitted = new String[andSplitted.get(i).size()];
            (andSplitted.get(i)).toArray(orSplitted);
            result[i] = orSplitted;
          }
          
          return ((BG_TStringRule)rule).withString(BG_TStringRule.toSearchString2(result));
        case BEGINS_WITH:
        case ENDS_WITH:
        // These operators use the single-level split and toSearchString pair.
        case IS:
          ArrayList<String> orSplitted = BG_TStringRule.split(((BG_TStringRule)rule).getString());
          String[] _result = new String[orSplitted.size()];
          orSplitted.toArray(_result);
          return ((BG_TStringRule)rule).withString(BG_TStringRule.toSearchString(_result));
        default:
          // Rules with any other operator are kept unchanged.
          return rule;
      }
    }
  }
}
