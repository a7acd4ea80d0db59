/*
 * Shows a modal dialog that lets the user pick exactly one task from a server-backed task table
 * and returns it. pick builds the dialog and shows it, which refreshes the table and blocks until
 * the dialog closes, then reads the task that yes stored. The table model fetches rows through a
 * scroll data reader and asks the inner FilterContext for an SQL filter set, a per-row test and a
 * sort order. Both the filter set and the row test combine the caller's implicit predicate with
 * the scope bar's predicate. Scope bar changes pass through a debouncer, whose "predicate" event
 * triggers refresh; refresh then reselects the previously selected task by its unique ID.
 */
package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.table.TM_IFilterContext;
import com.ralletor.bg.core.server.monitor.application.table.TM_TScrollDataReader;
import com.ralletor.bg.core.server.monitor.application.table.TM_TTable;
import com.ralletor.bg.core.server.monitor.application.table.TM_TTableModel;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TTableBorder;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TScrollableTableUtilities;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_TTasksMonitor;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.plugins.tasks.PL_TTasksFilter;
import com.ralletor.bg.core.server.ui.pilot2.plugins.tasks.PL_TTasksFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.tasks.PL_TTasksScopeBar;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PL_TTaskBrowser extends BG_TOptionDialog {

	private BG_TSearchField mSearchField;
	private PL_TScopeBar mScopeBar;
	private TM_TTable mTable;
	private TM_TTableModel mTableModel;
	private PL_TTasksFilterProvider mFilterProvider;
	/**
	 * Predicate supplied by the caller, applied before the scope bar predicate in both the SQL
	 * filter and the row test; may be null.
	 */
	private BG_TCompoundPredicate mImplicitPredicate;
	private SQL_TQueryBuilder mQueryBuilder;
    /**
     * Delays scope bar predicate changes before they reach FilterChangeHandler, so editing a
     * filter does not reload the table on every change.
     */
    private BG_TPredicateDebouncer mPredicateDebouncer;
    private BG_TPredicateEvaluator<TM_TTask> mPredicateEvaluator;
	/**
	 * Set only in yes after a single-task check passes, so it stays null when the dialog is
	 * cancelled or closed.
	 */
	private TM_TTask mSelectedTask;
	
	static {
		// Registers the tasksplugin translation database once, when the class loads, before any
		// instance translates its captions.
		Loc.addDatabase("tasksplugin");
	}
	
	/**
	 * Because initialize makes the dialog modal, setVisible blocks here until the dialog closes;
	 * the result is null unless Open or a double-click confirmed a task.
	 */
	public static TM_TTask pick(Window owner, PL_IFrameContext frameContext, BG_TCompoundPredicate src) {
		PL_TTaskBrowser browser = new PL_TTaskBrowser(owner, frameContext, src);
		browser.setVisible(true);
		return browser.getSelectedTask();
	}
	
	public PL_TTaskBrowser(Window parent, PL_IFrameContext frameContext, BG_TCompoundPredicate src) {
		super(parent);
		initialize(frameContext, src);
	}
	
	/**
	 * Sets the columns in the table
	 * 
	 * @param columnSettings The column settings
	 */
	public void setTableColumnSettings(Object columnSettings) {
		mTable.setColumnSettings(columnSettings);
	}
	
	public TM_TTask getSelectedTask() {
		return mSelectedTask;
	}
	
	/**
	 * Keeps the dialog at least 700 pixels wide: a packed width of 520 becomes 700, while 850
	 * stays 850.
	 */
	public Dimension getPreferredSize() {
		Dimension pref = super.getPreferredSize();
		pref.width = Math.max(700, pref.width);
		return pref;
	}

	/**
	 * Reloads the table before every show so that each opening lists current data; for this modal
	 * dialog the super call then blocks.
	 */
	public void setVisible(boolean v) {
		if(v) {
			refresh();
		}
		super.setVisible(v);
	}
	
	/**
	 * Asks the table for the selected tasks using the model's current filter set. A null result or
	 * a list whose size is not 1 shows the same error and keeps the dialog open; otherwise the
	 * single task is stored before the dialog is confirmed.
	 */
	public void yes() {
		Object tasks = mTable.getSelectedTasks(true, ((TM_TTableModel)mTable.getModel()).getFilterSet());
		if(tasks == null) { 
			Msg.error(BGUtilities.WindowForComponent(mTable), Loc.translate("monitor.error.notaskselected"));
			return;
		}
		
		if(tasks instanceof Vector) {
			Vector taskList = (Vector)tasks;
			if(taskList.size() != 1) { 
				Msg.error(BGUtilities.WindowForComponent(mTable), Loc.translate("monitor.error.notaskselected"));
				return;
			}
			mSelectedTask = (TM_TTask)taskList.get(0);
		}
		super.yes();
	}
	
	/**
	 * The model can be null when its construction failed in initialize, hence the check.
	 */
	public void dispose() {
		mFilterProvider.dispose();
		if (mTableModel != null) {
			mTableModel.dispose();
		}
		super.dispose();
	}
	
	/**
	 * Builds all widgets inside one try block; on any exception the panel shows the exception text
	 * instead, and the later null checks on mSearchField and mScopeBar cover that partly built
	 * state.
	 */
	private void initialize(PL_IFrameContext frameContext, BG_TCompoundPredicate src) {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setModal(true);
        setTitle(Loc.translate("applications.caption.OPEN"));

        mImplicitPredicate = src;
        
		JPanel p = new JPanel();
		
		try {
			mFilterProvider = new PL_TTasksFilterProvider();
			mFilterProvider.init(frameContext);
			mQueryBuilder = PL_TTasksFilter.getQueryBuilder(frameContext);
			mPredicateEvaluator = PL_TTasksFilter.getPredicateEvaluator(frameContext);
			
			mSearchField = new BG_TSearchField();
			mScopeBar = new PL_TTasksScopeBar();
			mScopeBar.setSearchField(mSearchField);
			mScopeBar.getPredicateEditor().setTemplates(mFilterProvider.getTemplates());
			mScopeBar.setFilterProvider(mFilterProvider);

	        mPredicateDebouncer = new BG_TPredicateDebouncer();
	        mPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());
	        
			// A failure here is only printed: the table is still created without a model, and
			// refresh and dispose skip the null model.
			try {
				TM_TScrollDataReader dataStreamer = new TM_TScrollDataReader(frameContext.GetProxyProvider());
				mTableModel = new TM_TTableModel(dataStreamer, new FilterContext());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			mTable = new TM_TTable(false);

			mTable.setVisibleRowCount(18);
			
			if (mTableModel != null) {
				mTable.setTableModel(mTableModel);
			}

			mTable.setColumnSettings(PL_TTasksMonitor.getDefaultTableColumnsWithJob());
			mTable.groupWorkflows();

			// disable enter key
			KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
			mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).getParent().remove(enterKey);

			JScrollPane s = new BG_TScrollPane(mTable);
	
			JPanel fieldPanel = new JPanel();
			fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.LINE_AXIS));
	
			fieldPanel.add(Box.createHorizontalGlue());
			fieldPanel.add(mSearchField);
			
			JPanel tablePanel = new JPanel();
			tablePanel.setLayout(new BorderLayout());
			tablePanel.add(mScopeBar, BorderLayout.NORTH);
			tablePanel.add(s, BorderLayout.CENTER);
			
			p.setLayout(new BorderLayout(0, 7));
			p.add(fieldPanel, BorderLayout.NORTH);
			p.add(tablePanel, BorderLayout.CENTER);

			// On macOS the table panel gets top and bottom matte lines and a 7-pixel top content
			// inset that keeps the existing bottom inset; elsewhere the left and right insets of
			// the scope bar header and predicate editor rows are zeroed, each only when the getter
			// returns non-null.
			if (BG_TSystem.MAC_OS_X) {
				Insets ci = getContentInsets();
				
				tablePanel.setBorder(new MatteBorder(1, 0, 1, 0, BG_TTableBorder.TOP_COLOR));
				s.setBorder(BorderFactory.createEmptyBorder());
				fieldPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
				setContentInsets(new Insets(7, 0, ci.bottom, 0));				
			}			
			else {
				mScopeBar.setBorder(new EmptyBorder(0, 0, 0, 0));

				Insets in = mScopeBar.getHeaderInsets();
				if( in != null ){
						in.left = 0;
						in.right = 0;
						mScopeBar.setHeaderInsets(in);
				}
				BG_TPredicateEditor predicateEditor = mScopeBar.getPredicateEditor();
				if( predicateEditor != null ){
					in = predicateEditor.getRowInsets();
					
					if( in != null ){
						in.left = 0;
						in.right = 0;
						predicateEditor.setRowInsets(in);
					}
				}

				
			}
			
			// Scope bar edits go to the debouncer instead of refreshing directly; the debouncer's
			// later "predicate" event is what reloads the table.
			mScopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
			mTable.addMouseListener(new DoubleClickHandler());
			mTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
			
			// Menu shortcut plus F triggers the scope bar's find action; the same keys with Alt
			// added trigger its search action.
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
				put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "find");
			getRootPane().getActionMap().put("find", mScopeBar.getFindAction());
	
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
			put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + KeyEvent.ALT_DOWN_MASK), "search");
			getRootPane().getActionMap().put("search", mScopeBar.getSearchAction());

		}
		catch (Exception e) {
			e.printStackTrace();
			GridBagConstraints c = new GridBagConstraints();
			JLabel jobLabel = new JLabel("Could not create the jobtable due to the following exception: \n" + e.toString());
			p.add(jobLabel, c);
			getContentPane().add(p);
		}

		setContent(p);
		getYesButton().setText(Loc.translate("applications.caption.OPEN"));
		// Open starts disabled; ListSelectionHandler enables it only while exactly one row is
		// selected.
		getYesButton().setEnabled(false);
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		pack();
		setLocationRelativeTo(null);
		if (mSearchField != null) {
			mSearchField.requestFocusInWindow();
		}
		if (mScopeBar != null) {
			// The scope bar starts hidden, but FilterContext still reads its predicate on every
			// query.
			mScopeBar.setVisible(false);
		}
	}
	
	/**
	 * Does nothing without a model. Otherwise it saves the unique ID of the selected task, reloads
	 * the model, and then asks the table utilities to select the row with that ID again.
	 */
	private void refresh() {
		if (mTableModel != null) {
			// remember the selected task so it can be reselected after the refresh
			String uniqueID = null;
			TM_TTask s = mTable.getSelectedTask();
			if (s != null) {				
				uniqueID = (String) s.GetUniqueID();
			}
			
			mTableModel.refreshModel();

			if (uniqueID != null) {
				BG_TScrollableTableUtilities.selectRowForUniqueID(mTable, uniqueID);
			}
		}
	}
	
    /**
     * Supplies the table model with the SQL filter set, the per-task filter test and the sort
     * order, all read from this dialog's current state.
     */
    private class FilterContext implements TM_IFilterContext {
        /**
         * Adds the implicit predicate's SQL filter first, then the scope bar's. AddAnd is appended
         * only after an Add leaves the set with more than one entry, so a lone filter gets no AND.
         * With neither predicate set, the result is an empty filter set.
         */
        public DB_TFilterSet getFilterSet() {

            DB_TFilterSet set = new DB_TFilterSet();
            
            if( mImplicitPredicate != null ){
                set.Add(mQueryBuilder.createFilterSet(mImplicitPredicate));
                
                if( set.Size() > 1 ){
                    set.AddAnd();
                }	
            }
            
            BG_IPredicate scopeBarPredicate = mScopeBar.getPredicate();
            
            if( scopeBarPredicate != null ){
                set.Add(mQueryBuilder.createFilterSet(scopeBarPredicate) );
                
                if( set.Size() > 1 ){
                    set.AddAnd();
                }
            }
            
            return set;
        }
        
        /**
         * Returns true when the object passes both predicates. Non-task objects are rejected, and
         * the implicit predicate is tested first so that a failure skips the scope bar test. A
         * null predicate is skipped, so with neither set every task passes.
         */
        public boolean isFiltered(Object resourceRef) {
            
            boolean matchesFilter = true;
            
            if( ! (resourceRef instanceof TM_TTask)){
                return false; // cant use it
            }
            
            // first delegate to implicit predicate
            if( mImplicitPredicate != null ){
                matchesFilter = mPredicateEvaluator.evaluate(((TM_TTask)resourceRef), mImplicitPredicate); 
                
                if( ! matchesFilter ){
                    return false;
                }
                
            }
            
            BG_IPredicate scopeBarPredicate = mScopeBar.getPredicate();
            
            if( scopeBarPredicate != null ){
                
                matchesFilter = mPredicateEvaluator.evaluate((TM_TTask)resourceRef, scopeBarPredicate);
                if( ! matchesFilter ){
                    return false;
                }
                
            }
            
            return true;
        }

        /**
         * Uses the model's own sort order when it has one, else a fixed three-key default.
         */
        public short[] getSorting() {

            short[] sorting = ((TM_TTableModel)mTable.getModel()).getSortOrder();
            
            // default sort order when the model has none
            if (sorting == null) {
                sorting = new short[3];            
                        
                sorting[0] = -28;
                sorting[1] = -9;
                sorting[2] = -1;
            }
            
        	return sorting;
        }
        
        public boolean showSubTasks() {
        	// Always true, so subtasks are included in the listing.
        	return true;
        }
    }
    
	private class DoubleClickHandler extends MouseAdapter {

		public void mouseClicked(MouseEvent me) {
			// A left double-click goes through yes, so it gets the same single-task check as the
			// Open button.
			if (me.getButton() == MouseEvent.BUTTON1 && me.getClickCount() == 2) {
				yes();
			}
		}
	}

	private class ListSelectionHandler implements ListSelectionListener {
		
		public void valueChanged(ListSelectionEvent lse) {
			// Ignores intermediate events while the selection is still being dragged or extended.
			if (lse.getValueIsAdjusting() == false) {
				int [] rows = mTable.getSelectedRows();
				if (rows.length == 1) {
					getYesButton().setEnabled(true);
				}
				else {
					getYesButton().setEnabled(false);
				}
			}
		}

	}
	
	private class PredicateChangeHandler implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent e) {
			// Forwards each new scope bar predicate to the debouncer, which decides when the
			// change takes effect.
			mPredicateDebouncer.setPredicate((BG_IPredicate)e.getNewValue());
		}
	}

	private class FilterChangeHandler implements PropertyChangeListener {
		
        public void propertyChange(PropertyChangeEvent e) {
            // Runs only after the debouncer reports a settled predicate, so the reload uses the
            // latest filter.
            refresh();
        }
	}}
