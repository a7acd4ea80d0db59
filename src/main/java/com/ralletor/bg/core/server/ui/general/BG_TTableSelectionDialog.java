package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Implementation of {@link BG_TSelectionDialog} which shows a table with all
 * available values. The columns can be sorted and matched, and search can be
 * done through the scope editor.
 * 
 * @param <T> Type of value in the selection table.
 */
public class BG_TTableSelectionDialog<T> extends BG_TSelectionDialog {

	private BG_TListTable<T> mTable;
	private SelectionTableModel mTableModel;
	private List<T> mSelectedValues;
	private int mColumnCount;
	private BG_TPredicateEvaluator<T> mPredicateEvaluator;
	private BG_TScopeEditor mScopeEditor;
	private PredicateChangeHandler mPredicateChangeHandler;

	public BG_TTableSelectionDialog(Window parent, String header, BG_IFormatter<? super T> formatter) {
		this(parent, Collections.singletonList(header), Collections.singletonList(formatter));
	}

	/**
	 * When formatters is given it must have as many entries as headers. It may be null and set
	 * later through setColumnFormatters. The number of headers fixes the column count.
	 */
	public BG_TTableSelectionDialog(Window parent, List<String> headers, List<? extends BG_IFormatter<? super T>> formatters) {
		super(parent);

		if (formatters != null && headers.size() != formatters.size()) {
			throw new IllegalArgumentException("The number of column names (" + headers.size() + ") should be equal to the number of column formatters (" + formatters.size() + ")");
		}

		mColumnCount = headers.size();

		mTableModel = new SelectionTableModel();
		mTable = new BG_TListTable<>(mTableModel);
		mTable.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

		mTable.setRowHeight(mTable.getRowHeight() + 2);
		mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mTable.setColumnCount(mColumnCount);
		for (int i = 0; i < headers.size(); i++) {
			mTable.setColumnName(i, headers.get(i));
		}
		// The viewport is 570 pixels wide and 16 rows high. For example, an 18 pixel row height
		// gives 288 pixels.
		mTable.setPreferredScrollableViewportSize(new Dimension(570, 16 * mTable.getRowHeight()));

		if (mColumnCount > 0) {
			mTable.selectColumnHeader(0);
		}

		if (formatters != null) {
			setColumnFormatters(formatters);
		}

		setSelectionComponent(new BG_TScrollPane(mTable));
		getSearchField().setVisible(true);
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		// Packing comes after the selection component and buttons are set up, so the size includes
		// them. A null argument centers the dialog on the screen.
		pack();
		setLocationRelativeTo(null);

		mTable.addMouseListener(new DoubleClickHandler());
		// Replaces the table's own Enter binding, which moves to the next row, so Enter no longer
		// changes the selection.
		mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "nop");
	}

	/**
	 * Returns the underlying table used as selection component. You can manually
	 * change the selection of the table, but probably it would be better to use the
	 * {@link #setSelectedValues(List)} method.
	 *
	 * @return The underlying selection table.
	 */
	public BG_TListTable<T> getTable() {
		return mTable;
	}

	/**
	 * One formatter per column drives the renderer, the sort comparator and the matcher, so shown,
	 * sorted and matched text agree. The number of formatters must equal the column count. The
	 * predicate evaluator and scope editor are rebuilt on each call.
	 */
	public void setColumnFormatters(List<? extends BG_IFormatter<? super T>> formatters) {
		if (mColumnCount != formatters.size()) {
			throw new IllegalArgumentException("The number of columns (" + mColumnCount + ") should be equal to the number of column formatters (" + formatters.size() + ")");
		}
		for (int i = 0; i < formatters.size(); i++) {
			BG_IFormatter formatter = formatters.get(i);
			mTable.getColumnModel().getColumn(i).setCellRenderer(new BG_TTextTableRenderer<>(formatter));
			mTable.setComparator(i, new BG_TTextComparator<>(formatter));
			mTable.setMatcher(i, new BG_TMatcher<>(formatter));
		}
		mPredicateEvaluator = new BG_TPredicateEvaluator<>();
		mPredicateEvaluator.setDictionary(new Dictionary(formatters));

		if (mScopeEditor != null) {
			// Detaches the handler from the previous scope editor so it can no longer change the
			// filter.
			if (mPredicateChangeHandler != null) {
				mScopeEditor.removePropertyChangeListener("predicate", mPredicateChangeHandler);
			}
		}

		// Scope keys are column indices as strings. Two columns give "0" and "1", the same keys
		// Dictionary uses.
		String[] scope = new String[formatters.size()];
		for (int i = 0; i < scope.length; i++) {
			scope[i] = String.valueOf(i);
		}

		mPredicateChangeHandler = new PredicateChangeHandler();
		mScopeEditor = new BG_TScopeEditor(scope, scope);
		mScopeEditor.setSearchField(getSearchField());

		mScopeEditor.addPropertyChangeListener("predicate", mPredicateChangeHandler);
	}

	/**
	 * Sets the list of values that are available in the selection table. Note that
	 * the values shown might also be filtered by the search predicate.
	 *
	 * @param values The list of values to show in the selection table.
	 */
	public void setValues(List<T> values) {
		mTableModel.setValues(values);
	}

	/**
	 * Sets the selected values that should be checked in the selection table. Note
	 * that you can only select a single value, and therefore the list of values
	 * should contain a single value for the selection table. For this to work, the
	 * values need to be added in the selection table.
	 *
	 * @param values The list of values to check in the selection table.
	 */
	public void setSelectedValues(List<T> values) {
		mTable.clearSelection();
		// MAX_VALUE means nothing was selected, so nothing is scrolled into view.
		int firstSelectedRow = Integer.MAX_VALUE;

		for (T value : values) {
			// Values that are null or not in the model are skipped.
			int index = mTableModel.indexOf(value);
			if (index == -1) {
				continue;
			}

			// Converts to a view row. Values filtered out of the view give -1 and stay unselected.
			index = mTable.convertToView(index);
			if (index == -1) {
				continue;
			}
			firstSelectedRow = Math.min(firstSelectedRow, index);
			mTable.getSelectionModel().addSelectionInterval(index, index);
		}

		if (firstSelectedRow != Integer.MAX_VALUE) {
			mTable.ensureRowIsVisible(firstSelectedRow);
		}
	}

	/**
	 * Returns the list of selected objects. Will return <code>null</code> when
	 * the dialog was cancelled. Otherwise this is an empty list or a list with a
	 * single object in it, because only single selection is allowed.
	 *
	 * @return The selected objects.
	 */
	public List<T> getSelectedValues() {
		return mSelectedValues;
	}

	@Override
	public void yes() {
		// Always stores a list, empty when nothing is selected. Only cancel leaves null.
		final int[] rows = mTable.getSelectedRows();
		if (rows.length >= 0) {
			mSelectedValues = new ArrayList<>(rows.length);
			for (int i = 0; i < rows.length; i++) {
				T value = (T) mTable.getModel().getValueAt(rows[i], 0);
				mSelectedValues.add(value);
			}
		} else {
			mSelectedValues = null;
		}
		super.yes();
	}

	@Override
	public void cancel() {
		// Null marks the dialog as cancelled for getSelectedValues.
		mSelectedValues = null;
		super.cancel();
	}

	/**
	 * {@link AbstractTableModel} that only has one column with all values in it.
	 */
	private class SelectionTableModel extends AbstractTableModel {

		/**
		 * Holds the caller's list by reference; setValues does not copy it.
		 */
		private List<T> mValues;

		public SelectionTableModel() {
			mValues = new ArrayList<>();
		}

		@Override
		public int getRowCount() {
			return mValues.size();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		/**
		 * The column index is ignored. Every column gets the whole value, and the column renderers
		 * turn it into text.
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return mValues.get(rowIndex);
		}

		public void setValues(List<T> values) {
			mValues = values;
			fireTableDataChanged();
		}

		/**
		 * Linear search by equals, and the first match wins. Null never matches.
		 */
		public int indexOf(T value) {
			if (value == null) {
				return -1;
			}
			for (int i = 0; i < mValues.size(); i++) {
				if (value.equals(mValues.get(i))) {
					return i;
				}
			}
			return -1;
		}

	}

	private class Filter implements BG_IFilter<T> {

		private BG_IPredicate mPredicate;

		public Filter(BG_IPredicate predicate) {
			mPredicate = predicate;
		}

		@Override
		public boolean include(T entry) {
			// A null predicate or a missing evaluator keeps every row.
			if ((mPredicate == null) || (mPredicateEvaluator == null)) {
				return true;
			}
			return mPredicateEvaluator.evaluate(entry, mPredicate);
		}
	}

	private class Dictionary implements BG_IDictionary<T> {

		private HashMap<String, BG_IFormatter<? super T>> mFormatters = new HashMap<>();

		public Dictionary(List<? extends BG_IFormatter<? super T>> formatters) {
			for (int i = 0; i < formatters.size(); i++) {
				mFormatters.put(String.valueOf(i), formatters.get(i));
			}
		}

		@Override
		public Object get(T object, String value) {
			// A key that is not a column index string gives a NullPointerException.
			return mFormatters.get(value).getString(object);
		}
	}

	private class PredicateChangeHandler implements PropertyChangeListener {

		public PredicateChangeHandler() {
		}

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// Reads the predicate from the editor, not from the event. Null removes all filtering.
			BG_IPredicate newValue = mScopeEditor.getPredicate();
			if (newValue == null) {
				mTable.setFilter(null);
			} else {
				mTable.setFilter(new Filter(newValue));
			}
		}
	}

	private class DoubleClickHandler extends MouseAdapter {

		public DoubleClickHandler() {
		}

		@Override
		public void mouseClicked(MouseEvent event) {
			// Only a left double-click confirms, and only while the Yes button is enabled.
			if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2 && getYesButton().isEnabled()) {
				yes();
			}
		}
	}
}
