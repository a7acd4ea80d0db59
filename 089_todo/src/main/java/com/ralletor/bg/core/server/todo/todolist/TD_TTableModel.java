package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_TFactory;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleConverter;
import com.dorviza.core.predicate.BG_TPredicateConverter;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class TD_TTableModel extends AbstractTableModel
{
	/**
	 * Set by installEventBrokerListeners during construction and cleared again by dispose.
	 */
	private BG_TEBListener iEventBroker = null;
	private EventBrokerHandler iEventBrokerHandler = new EventBrokerHandler();
	/**
	 * Row order is the display order, and each row holds one whole wrapper.
	 */
	private ArrayList<TD_TTodoWrapper> iTodos = new ArrayList<>();
	private PL_TJobElement iJob;
	/**
	 * Both predicates are stored only after iPredicateConverter has converted them, and
	 * getFilterSet and isAccepted both use these converted forms.
	 */
	private BG_IPredicate iImplicitPredicate;
	private BG_IPredicate iPredicate;

	private boolean iSuspended = false;

	private FF_TFactory iFilterSetFactory = null;
	private BG_TPredicateEvaluator<TD_TTodoWrapper> iPredicateEvaluator;
	private BG_TPredicateConverter iPredicateConverter;

	public  TD_TTableModel()
	{
		iFilterSetFactory = new FF_TFactory("TodoTable");

		iPredicateEvaluator = new BG_TPredicateEvaluator<>();
		iPredicateEvaluator.setDictionary(new TodoWrapperDictionary());

		iPredicateConverter = new BG_TPredicateConverter();
		// Only the attribute named by sCols[20] gets the string rule encoding converter.
		iPredicateConverter.setConverter(TD_IIF.sCols[20], new StringRuleEncodingConverter());

		// Registering with the broker here means every model must later be disposed to detach its
		// handler.
		installEventBrokerListeners();
	}

	public void setJob( PL_TJobElement job)
	{
		iJob = job;
	}

	public void setSuspended( boolean suspended)
	{
		this.iSuspended = suspended;
	}

    public void setPredicate(BG_IPredicate predicate)
    {
	    // Setting a predicate does not requery. The caller must call refresh for the existing rows
	    // to reflect it.
	    this.iPredicate = iPredicateConverter.convert(predicate);
    }

    public void setImplicitPredicate(BG_IPredicate predicate)
    {
	    this.iImplicitPredicate = iPredicateConverter.convert(predicate);
    }

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// columnIndex is ignored, because the single column holds the whole wrapper.
		return iTodos.get(rowIndex);
	}

	@Override
	public int getRowCount()
	{
		return iTodos.size();
	}

	@Override
	public int getColumnCount()
	{
		return 1;
	}

	public void clear()
	{
		iTodos.clear();
		fireTableDataChanged();
	}

	public void refresh() throws Exception
	{
		DB_TFilterSet filterSet = getFilterSet();
		// The query returns a raw Vector, and addAll assumes that each element is a
		// TD_TTodoWrapper.
		Vector todos = getTodoProxy().QueryTodos(filterSet, null);

		// The rows are cleared only after the query returns, so a failing query leaves the old
		// rows in place.
		iTodos.clear();
		iTodos.addAll(todos);

		fireTableDataChanged();
	}

	public FF_TFactory getFilterFactory()
	{
		return iFilterSetFactory;
	}

	public void dispose()
	{
		iEventBroker.RemoveEBListener(iEventBrokerHandler);
		iEventBrokerHandler = null;
		iEventBroker = null;
	}

	public int indexOf( String todoId)
	{
		for (int index = 0; index < iTodos.size(); ++index)
			if (todoId.equals(iTodos.get(index).getTodoId()))
				return index;

		return -1;
	}

	// broker

	private void installEventBrokerListeners()
	{
		try
		{
			iEventBroker = Finder.getEBListener();

			// set filters

			Hashtable filterTTQ = new Hashtable(1);
			// The broker receives two filters, "TTQ" true and Type "ElemServer", and HandleEvent
			// narrows the events down further.
			filterTTQ.put("TTQ", Boolean.TRUE);

			Hashtable filterElemServer = new Hashtable(1);
			filterElemServer.put("Type", "ElemServer");

			iEventBroker.AddFilter(filterTTQ);
			iEventBroker.AddFilter(filterElemServer);

			// set ebhandler

			iEventBroker.AddEBListener(iEventBrokerHandler);
		}
		catch (Throwable th)
		{
			// A failed lookup or registration is only printed, and the model is still constructed.
			th.printStackTrace();
		}
	}

	// filter

	private DB_TFilterSet getFilterSet()
	{
		// The default filter always goes in first, so each later filter pushes Size() above 1 and
		// is followed by AddAnd. With a predicate and a job, the set becomes default, predicate,
		// AND, job, AND.
		DB_TFilterSet filters = new DB_TFilterSet();
				
		// default filter
        filters.Add(new DB_TFilter(TD_IIF.sCols[1], " != ", new Object[] { "RedAlert" }));
		
		// specific filter
		if (iPredicate != null)
		{
			DB_TFilterSet filter = iFilterSetFactory.createFilterSet(iPredicate);
			if (filter != null)
			{
				filters.Add(filter);

				if (filters.Size() > 1)
					filters.AddAnd();
			}
		}

		// uniqueid filter
		if (iJob != null)
		{
			// Matches column sCols[4] against the job's unique ID, the same check that isAccepted
			// makes with getJobId.
			filters.Add(new DB_TFilter(TD_IIF.sCols[4], " = ", (Object)iJob.GetUniqueID()));

			if (filters.Size() > 1)
				filters.AddAnd();
		}

		// implicit filter
        if (iImplicitPredicate != null)
		{
			DB_TFilterSet filter = iFilterSetFactory.createFilterSet(iImplicitPredicate);
			if (filter != null)
			{
				filters.Add(filter);

				if (filters.Size() > 1)
					filters.AddAnd();
			}
		}

		return filters;
	}

	private boolean isAccepted( TD_TTodoWrapper todo)
	{
		if ("RedAlert".equals(todo.getType()))
			return false;

		if (iPredicate != null)
			if (!iPredicateEvaluator.evaluate(todo, iPredicate))
				return false;

		if (iJob != null)
			if (!iJob.GetUniqueID().equals(todo.getJobId()))
				return false;

		if (iImplicitPredicate != null)
			if (!iPredicateEvaluator.evaluate(todo, iImplicitPredicate))
				return false;

		return true;
	}

	// private members

	private TD_TProxy getTodoProxy() throws Exception
	{
		// Looked up again on each call from the shared resource container.
		return (TD_TProxy)BG_TResourceContainer.getInstance().getResource(TD_TProxy.class);
	}

	private class HandlerRunnable implements Runnable
	{
		private String mOperation;
		private Object mTodo;

		public HandlerRunnable( String operation, Object todo)
		{
			this.mOperation = operation;
			this.mTodo = todo;
		}

		public void run()
		{
			String todoId = null;
			TD_TTodoWrapper wrapper = null;

			if (mTodo instanceof String)
			{
				wrapper = null;
				todoId = (String)mTodo;
			}
			else if (mTodo instanceof TD_TTodoWrapper)
			{
				wrapper = (TD_TTodoWrapper)mTodo;
				todoId = wrapper.getTodoId();
			}

			if ("Added".equals(mOperation))
			{
				// An add needs the full wrapper so it can be filtered, so an ID-only "Added" event
				// is ignored.
				if (wrapper == null)
					return;

				try
				{
					// check for existance first

					int index = indexOf(todoId);
					if (index >= 0)
						return;

					// add element

					if (isAccepted(wrapper))
					{
						// New rows are appended at the end and are not sorted.
						int rowIndex = iTodos.size();
						iTodos.add(rowIndex, wrapper);
						fireTableRowsInserted(rowIndex, rowIndex);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();

					// If anything fails, the whole list is reloaded from the proxy.
					try
					{
						refresh();
					}
					catch (Exception ex2)
					{
						ex2.printStackTrace();
					}
				}
			}
			else if ("Removed".equals(mOperation))
			{
				int index = indexOf(todoId);
				if (index >= 0)
				{
					iTodos.remove(index);
					fireTableRowsDeleted(index, index);
				}
			}
			else if ("Updated".equals(mOperation))
			{
				try
				{
					boolean existing = false;
					boolean accepted = false;

					existing = indexOf(todoId) >= 0;
					// With an ID-only event, wrapper is null, so isAccepted throws and the catch
					// below reloads the whole list.
					accepted = isAccepted(wrapper);

					// Covers four cases: listed but rejected is removed, unlisted but accepted is
					// appended, listed and accepted is replaced in place, and unlisted and
					// rejected is left alone.
					if (existing && !accepted)
					{
						int index = indexOf(todoId);
						iTodos.remove(index);
						fireTableRowsDeleted(index, index);
					}
					else if (!existing && accepted)
					{
						int rowIndex = iTodos.size();
						iTodos.add(rowIndex, wrapper);
						fireTableRowsInserted(rowIndex, rowIndex);
					}
					else if (existing && accepted)
					{
						int index = indexOf(todoId);
						iTodos.set(index, wrapper);
						fireTableRowsUpdated(index, index);
					}
				}
				catch (Exception ex)
				{
					// Unlike the "Added" branch, the first exception is not printed before the
					// reload.
					try
					{
						refresh();
					}
					catch (Exception ex2)
					{
						ex2.printStackTrace();
					}
				}
			}
		}
	}

	private class EventBrokerHandler implements EB_IHandler
	{
		/**
		 * Only reads the event and queues a HandlerRunnable, so event-driven row changes happen on
		 * the Swing event thread.
		 */
		public void HandleEvent(Hashtable<?, ?> inEvent)
		{
			// server is unavailable

			if (inEvent.containsKey("TTQ"))
			{
				try
				{
					// An error dialog appears only when "TTQ" is Boolean true. A non-Boolean value
					// is swallowed by the empty catch.
					Boolean b = (Boolean)inEvent.get("TTQ");
					if ((b != null) && b.booleanValue())
						Msg.error((Component)null, "TodoServer Unreachable!");
				}
				catch (Throwable ex)
				{
				}
			}

			// check for todo event

			else if (iSuspended == false)
			{
				if (!"ElemServer".equals(inEvent.get("Type")))
					return;

				if (!"todo".equals(inEvent.get("ElemType")))
					return;

				try
				{
					String operation = (String)inEvent.get("Operation");
					if (operation == null)
						return;

					// The "ID" entry may be a string or a wrapper, and HandlerRunnable handles
					// both.
					Object todo = inEvent.get("ID");

					SwingUtilities.invokeLater(new HandlerRunnable(operation, todo));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Gives the predicate evaluator attribute values for a wrapper by mapping each column name to
	 * its column index.
	 */
	private class TodoWrapperDictionary implements BG_IDictionary<TD_TTodoWrapper>
	{
		/**
		 * Maps sCols[i] to i for i from 0 to 21.
		 */
		private HashMap<String, Short> mAttributeToColumnID = new HashMap<String, Short>();

		public TodoWrapperDictionary()
		{
			mAttributeToColumnID.put(TD_IIF.sCols[0], (short) 0);
			mAttributeToColumnID.put(TD_IIF.sCols[1], (short) 1);
			mAttributeToColumnID.put(TD_IIF.sCols[2], (short) 2);
			mAttributeToColumnID.put(TD_IIF.sCols[3], (short) 3);
			mAttributeToColumnID.put(TD_IIF.sCols[4], (short) 4);
			mAttributeToColumnID.put(TD_IIF.sCols[5], (short) 5);
			mAttributeToColumnID.put(TD_IIF.sCols[6], (short) 6);
			mAttributeToColumnID.put(TD_IIF.sCols[7], (short) 7);
			mAttributeToColumnID.put(TD_IIF.sCols[8], (short) 8);
			mAttributeToColumnID.put(TD_IIF.sCols[9], (short) 9);
			mAttributeToColumnID.put(TD_IIF.sCols[10], (short) 10);
			mAttributeToColumnID.put(TD_IIF.sCols[11], (short) 11);
			mAttributeToColumnID.put(TD_IIF.sCols[12], (short) 12);
			mAttributeToColumnID.put(TD_IIF.sCols[13], (short) 13);
			mAttributeToColumnID.put(TD_IIF.sCols[14], (short) 14);
			mAttributeToColumnID.put(TD_IIF.sCols[15], (short) 15);
			mAttributeToColumnID.put(TD_IIF.sCols[16], (short) 16);
			mAttributeToColumnID.put(TD_IIF.sCols[17], (short) 17);
			mAttributeToColumnID.put(TD_IIF.sCols[18], (short) 18);
			mAttributeToColumnID.put(TD_IIF.sCols[19], (short) 19);
			mAttributeToColumnID.put(TD_IIF.sCols[20], (short) 20);
			mAttributeToColumnID.put(TD_IIF.sCols[21], (short) 21);
		}

		@Override
		public Object get(TD_TTodoWrapper source, String attribute)
		{
			// get data

			Object data = source.getDataInColumn(mAttributeToColumnID.get(attribute));

			// convert data

			if (data instanceof BG_TUserInfo)
			{
				// User info is reduced to its toString2 text so that rules compare strings.
				return ((BG_TUserInfo)data).toString2();
			}
			else if (data instanceof Vector)
			{
				// Vectors become one string: [a, b, c] gives "a,b,c".
				return getCommaSeparatedValues((Vector)data);
			}

			return data;
		}

		private String getCommaSeparatedValues( Vector<?> data)
		{
			// An empty or null vector gives null, and a single element gives its own toString with
			// no comma.
			if ((data == null) || data.isEmpty())
			{
				return null;
			}

			if (data.size() == 1)
			{
				return data.get(0).toString();
			}

			StringBuilder builder = new StringBuilder();

			boolean first = true;
			for (Object entry : data)
			{
				if (!first)
				{
					builder.append(",");
				}

				// String.valueOf turns a null entry into "null" and does not throw.
				builder.append(String.valueOf(entry));

				first = false;
			}

			return builder.toString();
		}
	}

	private class StringRuleEncodingConverter implements BG_IRuleConverter
	{
		@Override
		public BG_IRule convert( BG_IRule rule, String attribute)
		{
			// Assumes that every rule on this attribute is a BG_TStringRule, so any other rule
			// type throws ClassCastException.
			BG_TStringRule stringRule = (BG_TStringRule)rule;
			switch (stringRule.getOperator())
			{
			// An EMPTY rule has no text, so it is returned unchanged.
			case EMPTY: return rule;
			case CONTAINS:
				// split2 gives OR groups of AND terms. Each term is hex-encoded with ToHex, the
				// group structure is kept, and toSearchString2 rebuilds the search string.
				ArrayList<ArrayList<String>> orSplits = BG_TStringRule.split2(stringRule.getString());
				String[][] hexOrSplits = new String[orSplits.size()][];

				for (int orSplitIndex = 0; orSplitIndex < orSplits.size(); ++orSplitIndex)
				{
					ArrayList<String> andSplits = orSplits.get(orSplitIndex);
					String[] hexAndSplits = new String[andSplits.size()];

					for (int andSplitIndex = 0; andSplitIndex < andSplits.size(); ++andSplitIndex)
						hexAndSplits[andSplitIndex] = BG_TURL.ToHex(andSplits.get(andSplitIndex));

					hexOrSplits[orSplitIndex] = hexAndSplits;
				}

				return stringRule.withString(BG_TStringRule.toSearchString2(hexOrSplits));
			case BEGINS_WITH:
			case ENDS_WITH:
			case IS:
				// These operators use the one-level split and toSearchString, with each part
				// hex-encoded the same way.
				ArrayList<String> splits = BG_TStringRule.split(stringRule.getString());
				String[] hexSplits = new String[splits.size()];

				for (int splitIndex = 0; splitIndex < splits.size(); ++splitIndex)
					hexSplits[splitIndex] = BG_TURL.ToHex(splits.get(splitIndex));

				return stringRule.withString(BG_TStringRule.toSearchString(hexSplits));
			// Any operator not handled above fails loudly and does not pass unconverted text on.
			default: throw new RuntimeException("unknown string rule operator: " + stringRule.getOperator());
			}
		}
	}
}
