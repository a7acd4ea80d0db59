package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.table.AbstractTableModel;

public class TD_TTableModel extends AbstractTableModel {
	private BG_TEBListener iEventBroker;
	private EventBrokerHandler iEventBrokerHandler;
	/**
	 * Rows shown by the table; after clean() it can hold null entries until the running refresh
	 * delivers the new list.
	 */
	private List<TD_TTodoWrapper> iTodos;
	private PL_TJobElement iJob;
	private boolean iBusy;
	private BG_IPredicate iImplicitPredicate;
	private BG_IPredicate iPredicate;
	/**
	 * While true, broker events are dropped, not queued, so changes made during that time appear
	 * only after a refresh.
	 */
	private boolean iSuspended = false;
	private SQL_TQueryBuilder iQueryBuilder;
	private BG_TPredicateEvaluator<TD_TTodoWrapper> iPredicateEvaluator;
	/**
	 * The only load that may apply its result; refresh cancels the previous one before starting
	 * another.
	 */
	private RefreshWorker iRefreshWorker;
	private PropertyChangeSupport iPropertyChangeSupport;

	public TD_TTableModel() {
		iBusy = false;
		iEventBrokerHandler = new EventBrokerHandler();
		iTodos = new ArrayList<TD_TTodoWrapper>();
		iQueryBuilder = TD_TFilter.getQueryBuilder();
		iPredicateEvaluator = TD_TFilter.getPredicateEvaluator();
		iPropertyChangeSupport = new SwingPropertyChangeSupport(this);
		// Registering here means each instance keeps receiving broker events until dispose is
		// called.
		installEventBrokerHandler();
	}
	
	public boolean isBusy() {
		return iBusy;
	}
	
	public void setSuspended(boolean pSuspended) {
		iSuspended = pSuspended;
	}
	
	public void setJob(PL_TJobElement pJob) {
		iJob = pJob;
	}
	
	public void setImplicitPredicate(BG_IPredicate pImplicitPredicate) {
		iImplicitPredicate = pImplicitPredicate;
	}
	
	public void setPredicate(BG_IPredicate pPredicate) {
		iPredicate = pPredicate;
	}
	
	public Object getValueAt(int rowIndex, int columnIndex) {
		// The column index is ignored: the single column holds the whole wrapper, which a renderer
		// must unpack, and it may be null while a refresh is pending.
		return iTodos.get(rowIndex);
	}
	
	public int getRowCount() {
		return iTodos.size();
	}

	public int getColumnCount() {
		return 1;
	}
	
	public void clear() {
		iTodos.clear();
		fireTableDataChanged();
	}

	public void refresh() throws Exception {
		// Cancelling makes the old worker's done() skip its result, so a slow earlier query cannot
		// overwrite a newer one.
		if (iRefreshWorker != null) {
			iRefreshWorker.cancel(true);
			iRefreshWorker = null;
		}
		// Nulling rows instead of removing them keeps the row count, so the table keeps its size
		// and shows blank rows until the new list arrives.
		clean();
		iRefreshWorker = new RefreshWorker();
		iRefreshWorker.execute();
	}
	
	public void dispose() {
		uninstallEventBrokerHandler();
	}

	/**
	 * Linear scan that skips null rows; with ids [a, b], searching b returns 1, and an unknown id
	 * returns -1.
	 */
	public int indexOf(String pTodoId) {
		for (int row = 0; row < iTodos.size(); row++) {
			TD_TTodoWrapper aTodo = iTodos.get(row);
			if (aTodo != null) {
				if (pTodoId.equals(aTodo.getTodoId()))
					return row;
			}
		}
		return -1;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener pListener) {
		iPropertyChangeSupport.addPropertyChangeListener(pListener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener pListener) {
		iPropertyChangeSupport.removePropertyChangeListener(pListener);
	}
	
	private void clean() {
		for (int row = 0; row < iTodos.size(); row++) {
			iTodos.set(row, null);
		}
		fireTableDataChanged();
	}
	
	private void installEventBrokerHandler() {
		try {
			iEventBroker = Finder.getEBListener();

			Hashtable<String, String> aFilter = new Hashtable<String, String>(1);
			aFilter.put("Type", "ElemServer");

			iEventBroker.AddFilter(aFilter);
			// HandleEvent checks Type again itself, so it does not depend on this filter.
			iEventBroker.AddEBListener(iEventBrokerHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void uninstallEventBrokerHandler() {
		iEventBroker.RemoveEBListener(iEventBrokerHandler);
		iEventBrokerHandler = null;
		iEventBroker = null;
	}
	
	private void setTodos(List<TD_TTodoWrapper> pTodos) {
		// UI-thread
		iTodos.clear();
		// Replaces the contents in place, so the list object held by the model stays the same.
		iTodos.addAll(pTodos);
		fireTableDataChanged();
	}
	
	private DB_TFilterSet getFilterSet() {
		// Conditions are appended in a fixed order, each followed by AddAnd once the set holds
		// more than one entry. With a predicate and a job the sequence is: exclusion, predicate
		// set, AND, job filter, AND.
		DB_TFilterSet aFilterSet = new DB_TFilterSet();
		// Keeps the same exclusion that isAccepted applies to the type of events.
		aFilterSet.Add(new DB_TFilter(TD_IIF.sCols[1], " != ", new Object[] {
				"RedAlert" }));
		if (iPredicate != null) {
			DB_TFilterSet aSet = iQueryBuilder.createFilterSet(iPredicate);
			if (aSet != null) {
				aFilterSet.Add(aSet);
				if (aFilterSet.Size() > 1) {
					aFilterSet.AddAnd();
				}
			}
		}
		if (iJob != null) {
			aFilterSet.Add(new DB_TFilter(TD_IIF.sCols[4], " = ",
					iJob.GetUniqueID()));
			if (aFilterSet.Size() > 1) {
				aFilterSet.AddAnd();
			}
		}
		if (iImplicitPredicate != null) {
			DB_TFilterSet aSet = iQueryBuilder
					.createFilterSet(iImplicitPredicate);
			if (aSet != null) {
				aFilterSet.Add(aSet);
				if (aFilterSet.Size() > 1) {
					aFilterSet.AddAnd();
				}
			}
		}

		return aFilterSet;
	}

	/**
	 * Must stay in step with getFilterSet, so that rows added from events match what a full
	 * refresh would return.
	 */
	private boolean isAccepted(TD_TTodoWrapper pTodo) {
		if ("RedAlert".equals(pTodo.getType()))
			return false;

		if (iPredicate != null) {
			if (!iPredicateEvaluator.evaluate(pTodo, iPredicate))
				return false;
		}

		if (iJob != null) {
			if (!iJob.GetUniqueID().equals(pTodo.getJobId()))
				return false;
		}

		if (iImplicitPredicate != null) {
			if (!iPredicateEvaluator.evaluate(pTodo, iImplicitPredicate))
				return false;
		}

		return true;
	}
	
	private TD_TProxy getTodoProxy() throws Exception {
		return BG_TResourceContainer.getInstance().getResource(
				TD_TProxy.class);
	}
	
	private void setBusy(boolean pBusy) {
		boolean aOldBusy = iBusy;
		iBusy = pBusy;
		// PropertyChangeSupport does not fire when old and new values are equal, so repeated calls
		// with the same flag are silent.
		iPropertyChangeSupport.firePropertyChange("busy", aOldBusy, iBusy);
	}
	
	private class RefreshWorker extends SwingWorker<List<TD_TTodoWrapper>, Void> {
		public RefreshWorker() {
			// Runs on the thread calling refresh, so busy is set before execute starts the query.
			setBusy(true);
		}
		
		protected List<TD_TTodoWrapper> doInBackground() throws Exception {
			// Runs off the UI thread and reads the filter fields as they are at that moment.
			DB_TFilterSet aFilterSet = getFilterSet();

			// Get todo proxy
			TD_TProxy aProxy = getTodoProxy();

			// Query server
			return aProxy.QueryTodos(aFilterSet, null);
		}

		/**
		 * Runs on the event dispatch thread. If get() fails, the blanked rows stay in place, but
		 * busy is cleared in every case.
		 */
		protected void done() {
			try {
				if (isCancelled())
					return;
				try {
					List<TD_TTodoWrapper> aNewTodos = get();
					setTodos(aNewTodos);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {
				setBusy(false);
			}
			super.done();
		}
	}

	private class EventHandler implements Runnable {
		private String mOperation;
		private Object mTodo;

		public EventHandler(String pOperation, Object pTodo) {
			mOperation = pOperation;
			mTodo = pTodo;
		}

		public void run() {
			String aTodoId = null;
			if (mTodo instanceof String) {
				aTodoId = (String) mTodo;
			} else if (mTodo instanceof TD_TTodoWrapper) {
				aTodoId = ((TD_TTodoWrapper) mTodo).getTodoId();
			}

			TD_TTodoWrapper aTodo = null;
			if (mTodo instanceof TD_TTodoWrapper) {
				aTodo = (TD_TTodoWrapper) mTodo;
			}

			if ("Added".equals(mOperation)) {
				// Adding needs the full wrapper because isAccepted inspects it; an id alone gives
				// nothing to insert.
				if (aTodo == null)
					return; // This should not happen
				try {
					// An id that is already present is ignored, so a repeated Added event never
					// creates a duplicate row. New rows are appended at the end.
					if (indexOf(aTodoId) < 0) {
						if (isAccepted(aTodo)) {
							int aIndex = iTodos.size();
							iTodos.add(aIndex, aTodo);
							fireTableRowsInserted(aIndex, aIndex);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// Something went wrong, reload all
					try {
						refresh();
					} catch (Exception ex2) {
						ex2.printStackTrace();
					}
				}
			} else if ("Removed".equals(mOperation)) {
				// Removal needs only the id; an id not in the table is ignored.
				int aIndex = indexOf(aTodoId);
				if (aIndex >= 0) {
					iTodos.remove(aIndex);
					fireTableRowsDeleted(aIndex, aIndex);
				}
			} else if ("Updated".equals(mOperation)) {
				try {
					boolean aContains = false;
					int aIndex = indexOf(aTodoId);
					if (aIndex >= 0)
						aContains = true;
					boolean aAccepted = isAccepted(aTodo);
					// Contained and rejected removes the row; absent and accepted appends it;
					// contained and accepted replaces it in place. Absent and rejected does
					// nothing.
					if (aContains && !aAccepted) {
						iTodos.remove(aIndex);
						fireTableRowsDeleted(aIndex, aIndex);
					} else if (!aContains && aAccepted) {
						aIndex = iTodos.size();
						iTodos.add(aIndex, aTodo);
						fireTableRowsInserted(aIndex, aIndex);
					} else if (aContains && aAccepted) {
						iTodos.set(aIndex, aTodo);
						fireTableRowsUpdated(aIndex, aIndex);
					}
				} catch (Exception ex) {
					// Something went wrong, reload all
					try {
						refresh();
					} catch (Exception ex2) {
						ex2.printStackTrace();
					}
				}
			}
		}
	}
	
	private class EventBrokerHandler implements EB_IHandler {
		/**
		 * Called on the broker's thread, so it touches no rows itself and only queues an
		 * EventHandler on the UI thread.
		 */
		public void HandleEvent(Hashtable<?, ?> pEvent) {
			if (iSuspended)
				return;
			if (!"ElemServer".equals((pEvent.get("Type"))))
				return;
			if (!"todo"
					.equals((pEvent.get("ElemType")))) {
				return;
			}
			try {
				String aOperation = (String) pEvent.get("Operation");
				if (aOperation != null) {
					// Other operation names are ignored.
					if ("Added".equals(aOperation)
							|| "Removed".equals(aOperation)
							|| "Updated".equals(aOperation)) {
						Object aTodo = pEvent.get("ID");
						SwingUtilities.invokeLater(new EventHandler(
								aOperation, aTodo));
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
