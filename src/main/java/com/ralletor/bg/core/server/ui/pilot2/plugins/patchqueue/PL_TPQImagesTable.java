/*
 * Shows patch queue image entries from a PL_TPQImagesTableModel as a Swing table, with a column
 * chooser, header-driven sorting, optional grouping by submit set and unit-aware number
 * formatting. The constructor builds one TableColumn per named model column, hands them all to a
 * ColumnSelector and then shows a fixed subset. The sort is kept in mSortedColumns as one signed
 * model column index, positive for ascending and negative for descending, and is passed with the
 * filter set to the model on every refresh. Header clicks end grouping and re-sort, while the
 * group actions switch policy and restore the earlier sort. The selection is carried across
 * refreshes by unique ID, and dispose must be called to unregister the preference listener.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.patchqueue;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PQ_TQEntryWrapper;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TScrollableTableUtilities;
import com.dorviza.core.measure.Unit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class PL_TPQImagesTable extends BG_TTable {
	private PL_TPQImagesTableModel mTableModel;
	/**
	 * One-element array holding a signed model column index: -4 means column 4 descending, 5 would
	 * mean column 5 ascending.
	 */
	private short[] mSortedColumns;
	/**
	 * Sort in force when grouping began; restoreSortOrderBeforeGroupBySubmit puts it back when
	 * grouping ends.
	 */
	private short[] mSortedColumnsBeforeGroupBySubmit;
	private ColumnSelector mColumnSelector;
	private PL_IPQImagesFilterContext mFilterContext;
	
	/**
	 * Starts at GROUP_NONE so that the constructor's setGroupPolicy(GROUP_BY_SUBMIT) is not
	 * skipped by its early return.
	 */
	private int mGroupPolicy = GROUP_NONE;
	/**
	 * Boxed so that null means the grid flags were never saved; they are only restored after
	 * grouping has hidden the grid.
	 */
	private Boolean mShowHorLines; 
	private Boolean mShowVerLines;
	private HeaderSelectionHandler mHeaderSelectionHandler;
	private PreferenceChangeHandler mPreferenceChangeHandler;
	private java.text.DateFormat mDateFormat;
	private Format mResolutionFormat;
	private BG_TMeasureFormatAdapter mDistanceFormat;
	 
	private Action mAcGroupBySubmitToggle;
	private Action mAcGroupBySubmit;
	private Action mAcGroupNone;
	
	/**
	 * A null ID adds no job filter to the filter set.
	 */
	private String mJobContainerID;
	
	
	
	public final static String sAcGroupBySubmitToggle = "gbsubmit-t";
	public final static String sAcGroupBySubmit = "gbsubmit";
	public final static String sAcGroupNone = "gnone";
	
	public final static int GROUP_NONE = 0;
	public final static int GROUP_BY_SUBMIT = 1;
	
	
	
	public PL_TPQImagesTable(PL_TPQImagesTableModel aTableModel) {
		super();
		
		putClientProperty("paintInactiveSelectionBackground",Boolean.TRUE);
		
		setColumnSelectionAllowed(false);
		// Columns are built by hand below, so automatic creation from the model must stay off or
		// it would replace them.
		setAutoCreateColumnsFromModel(false);
		getTableHeader().setReorderingAllowed(true);
		getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			
		// Default sort is model column 4, descending.
		mSortedColumns = new short[1];
		mSortedColumns[0] = -4;
		
		mTableModel = aTableModel;
		setModel(mTableModel);
		
		mDateFormat = BG_TDateFormats.getTableInstance();
		mResolutionFormat = createResolutionFormat();
		mDistanceFormat = createDistanceFormat();
		
		PL_TPQImagesTable.DefaultRenderer defaultRenderer = new DefaultRenderer(); 
		
		// create column objects in order to provide column selector
		
		TableColumn tbColumns[] = new TableColumn[mTableModel.getColumnCount()];
		mColumnSelector = new ColumnSelector(this, tbColumns);
		
		for (short column=0; column < mTableModel.getColumnCount(); column++){
			// Columns whose model name is empty get no TableColumn and can never be shown.
			if (!mColumnSelector.isColumnShowable(column)) {
				continue;
			}
			
			TableCellRenderer renderer;
			
			switch (column) {
			case 11: // selected proposal
				renderer = new SelectedProposalRenderer();
				break;
			case 12: // state
				renderer = new StateRenderer();
				break;
			default:
				renderer = defaultRenderer;
			}
			
			// No cell editor is given, so these columns are display-only.
			TableColumn tableColumn = new TableColumn(column, getPreferredColumnWidth(column), renderer, null);
			tableColumn.setIdentifier(column);
			
			int preferredWidth = getPreferredColumnWidth(column);
			if (preferredWidth > 0) {
				tableColumn.setPreferredWidth(preferredWidth);
			}
			
			int maximumWidth = getMaximumColumnWidth(column);
			if (maximumWidth > 0) {
				tableColumn.setMaxWidth(maximumWidth);
			}
			
			int minimumWidth = getMinimumColumnWidth(column);
			if (minimumWidth > 0) {
				tableColumn.setMinWidth(minimumWidth);
			}
			
			// The column is added briefly so convertColumnIndexToView can find it for the width
			// measurement below. It is then removed again, and the selector keeps it so it can be
			// shown later.
			addColumn(tableColumn);
			
			// The two icon columns are fixed to their measured width plus the sort icon width plus
			// 10. For example, 40 + 16 + 10 gives 66: the max and preferred widths become 66 and
			// the minimum is capped at 60.
			if (column == 11 || column == 12) {
				int width = BG_TSwingUtilities.getPreferredColumnWidth(this, this.convertColumnIndexToView(column)) +
						(BG_TImageIcon.LoadImageFor("sortIconAscending").getIconWidth()+10);
				tableColumn.setMinWidth(Math.min(width, 60));
				tableColumn.setPreferredWidth(width);
				tableColumn.setMaxWidth(width);
			}
			mColumnSelector.setTableColumn(column, tableColumn);
			removeColumn(tableColumn);
		}
		
		// add non essential columns
		addColumn(mColumnSelector.getTableColumn(3));
		addColumn(mColumnSelector.getTableColumn(1));
		addColumn(mColumnSelector.getTableColumn(11));
		addColumn(mColumnSelector.getTableColumn(5));
		addColumn(mColumnSelector.getTableColumn(4));
		addColumn(mColumnSelector.getTableColumn(12));
		// add additional columns
		addColumn(mColumnSelector.getTableColumn(8));
		addColumn(mColumnSelector.getTableColumn(7));
		
		// The header listener is not attached yet, so selecting and sorting column 4 here triggers
		// no refresh.
		selectColumnHeader(4);
		toggleSortOrder(4);
		setColumnHeaderAlignment(5, SwingConstants.RIGHT);
		setColumnHeaderAlignment(8, SwingConstants.RIGHT);
		setColumnHeaderAlignment(7, SwingConstants.RIGHT);
		setColumnHeaderAlignment(11, SwingConstants.CENTER);
		setColumnHeaderAlignment(12, SwingConstants.CENTER);
		
		// The toggle action carries a visible name, while the other two carry only their command
		// keys; actionPerformed dispatches on that key.
		mAcGroupBySubmitToggle = new DefaultAction(Loc.translate("patchqueue.mi.GROUP_BY_SET"), sAcGroupBySubmitToggle);
		mAcGroupBySubmitToggle.putValue(Action.SELECTED_KEY, Boolean.TRUE);
		mAcGroupBySubmit = new DefaultAction(sAcGroupBySubmit);
		mAcGroupBySubmit.putValue(Action.SELECTED_KEY, Boolean.TRUE);
		mAcGroupNone = new DefaultAction(sAcGroupNone);	
			
		ActionMap am = getActionMap();
		am.put(sAcGroupBySubmitToggle, mAcGroupBySubmitToggle);
		am.put(sAcGroupBySubmit, mAcGroupBySubmit);
		am.put(sAcGroupNone, mAcGroupNone);
		
		// Called while mHeaderSelectionHandler is still null, so the detach and reattach inside it
		// do nothing. It sets the grouped sort and refreshes with a null filter set, because no
		// filter context has been given yet.
		setGroupPolicy(GROUP_BY_SUBMIT);
		mHeaderSelectionHandler = new HeaderSelectionHandler();
		
		BG_TColumnSelectionPopupMenu popupMenu = new BG_TColumnSelectionPopupMenu(mColumnSelector);
		BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), popupMenu);
		
		// Attached only after the initial header setup, so none of the constructor's header
		// changes switch grouping off.
		addPropertyChangeListener(mHeaderSelectionHandler);
	

		mPreferenceChangeHandler = new PreferenceChangeHandler();
		// Registered with the shared preference model; dispose removes it again.
		PL_TPreferenceModel.getInstance().addPreferenceListener(mPreferenceChangeHandler);
	}
	
	public void setSuspended(boolean aBoolean) {
		mTableModel.setSuspended(aBoolean);
	}
	
	public void refresh() {
		// Takes the selection from cached rows only, without loading anything, so that
		// selectImages can reapply it after the model reloads.
		PQ_TQEntryWrapper[] images = (PQ_TQEntryWrapper[]) getSelectedImages(false, false);	
		mTableModel.refresh(getFilterSet(), mSortedColumns);
		selectImages(images);
	}
	
	/**
	 * After this the model reference is null, so methods that use the model must not be called
	 * again.
	 */
	public void dispose() {
		if (mTableModel != null) {
			mTableModel.dispose();
			mTableModel = null;
		}
		PL_TPreferenceModel.getInstance().removePreferenceListener(mPreferenceChangeHandler);
		mPreferenceChangeHandler = null;
	}
	
	public void setFilterContext(PL_IPQImagesFilterContext aFilterContext) {
		mFilterContext = aFilterContext;
		// The context is kept here too, because getFilterSet builds each new filter set from it.
		mTableModel.setFilterContext(aFilterContext);
	}
	
	public void setGroupPolicy(int policy) {
		// Setting the current policy again does nothing: it neither refreshes nor re-saves the
		// grid flags.
		if (policy == mGroupPolicy) {
			return;
		} 
		mGroupPolicy = policy;
		
		mAcGroupBySubmitToggle.putValue(Action.SELECTED_KEY, GROUP_BY_SUBMIT == policy);
		mAcGroupBySubmit.putValue(Action.SELECTED_KEY, GROUP_BY_SUBMIT == policy);
		mAcGroupNone.putValue(Action.SELECTED_KEY, GROUP_NONE == policy);
		
		if (GROUP_BY_SUBMIT == policy) {
			try {
				// toggleSortOrder and selectColumnHeader fire the properties the handler reacts
				// to. Left attached, it would switch straight back to GROUP_NONE and overwrite the
				// grouped sort.
				removePropertyChangeListener(mHeaderSelectionHandler);
				// Grid flags are saved before the grid is hidden; GroupedRenderer draws its own
				// row borders instead.
				mShowHorLines = getShowHorizontalLines();
				mShowVerLines = getShowVerticalLines();
				setShowGrid(false);
				
				SortOrder order = getSortOrder(4);
				if (SortOrder.ASCENDING.equals(order)) {
					toggleSortOrder(4);
				}
				selectColumnHeader(4);
				// The grouped sort is column 6 descending, the same column GroupedRenderer
				// compares between neighbouring rows, so entries of one set end up adjacent.
				mSortedColumnsBeforeGroupBySubmit = mSortedColumns;
				mSortedColumns = new short[1];
				mSortedColumns[0] = -6;
				
				refresh();
			} finally {
				addPropertyChangeListener(mHeaderSelectionHandler);
			}
		} else {
			// Switching to GROUP_NONE only restores the grid here. The caller supplies the sort
			// and the refresh: setGroupNone or HeaderSelectionHandler.
			if (mShowHorLines!=null) { 
				setShowHorizontalLines(mShowHorLines);
			} 
			if (mShowVerLines!=null) {
				setShowVerticalLines(mShowVerLines);
			}
		}
	}
	
	public int getGroupPolicy() {
		return mGroupPolicy;
	}
	
	public Object getSelectedImages(boolean aLoadUncached) {
		return getSelectedImages(aLoadUncached, true);
	}
	
	/**
	 * Returns either a PQ_TQEntryWrapper array or, when aByFilter is set and all of more than one
	 * row are selected, the DB_TFilterSet describing every row. For example, 5 of 5 rows selected
	 * yields the filter set, and that is null when no filter context was set. A single row or a
	 * partial selection yields the array, which is empty when nothing is selected.
	 */
	public Object getSelectedImages(boolean aLoadUncached, boolean aByFilter) {
		Object result      = new PQ_TQEntryWrapper[0];
		int    selRowCount = getSelectedRowCount();
		if (selRowCount==0) {
			return result;
		} 
		
		if (aByFilter && selRowCount==getRowCount() && selRowCount != 1) {
			result = getFilterSet();
		} else {
			// aLoadUncached chooses between fetching every selected object and taking only those
			// already in the model cache.
			if (aLoadUncached) {
				java.util.List list = BG_TScrollableTableUtilities.getSelectedObjects(this);
				result = list.toArray(new PQ_TQEntryWrapper[list.size()]);
			} else {
				java.util.List list = BG_TScrollableTableUtilities.getSelectedObjectsInCache(this);
				result = list.toArray(new PQ_TQEntryWrapper[list.size()]);
			}
		}
		return result;
	}
	
	public String[] getSelectedSubmitGroupsInCache() {
		// The selection comes from the cache only, and the HashSet drops repeated group IDs; the
		// array order is not defined.
		PQ_TQEntryWrapper[]   wrappers = (PQ_TQEntryWrapper[]) getSelectedImages(false, false);
		HashSet             submitSet  = new HashSet();
		for (PQ_TQEntryWrapper wrapper : wrappers) {
			submitSet.add(wrapper.getGroupId());
		}
		return (String[]) submitSet.toArray(new String[submitSet.size()]);
	}
	
	public void setJobContainerID(String aContainerID) {
		// A refresh is needed when the ID changes, including null to non-null or back; equal IDs
		// or two nulls skip it.
		boolean pj = false;
		
		if (this.mJobContainerID==null && aContainerID==null) {
			pj = false;
		} else if (this.mJobContainerID!=null && aContainerID!=null) {
			pj = !this.mJobContainerID.equals(aContainerID);
		} else {
			pj = true;
		}
		this.mJobContainerID = aContainerID;
		
		if (pj) {
			refresh();
		}		
	}
	
	private DB_TFilter getFilterOnJobContainerID() {
		// Matches the plate separations column named by PL_IIF.sPlateSepsCols[2] against the
		// current container ID.
		return (mJobContainerID!=null) ? 
				new DB_TFilter(PL_IIF.sPlateSepsCols[2],
						       " = ",
						       mJobContainerID) :
				null;
	}
	
	/**
	 * Each call builds a fresh set from the filter context, or returns null without one. The job
	 * filter is appended, and AddAnd is added once the set holds two or more filters, for example
	 * one context filter plus the job filter.
	 */
	private DB_TFilterSet getFilterSet() {
		DB_TFilterSet fs = null;
		if (mFilterContext!=null) {
			fs = mFilterContext.createFilterSet();
			DB_TFilter fJob = getFilterOnJobContainerID();
			if (fJob!=null) {
				fs.Add(fJob);
			}
			if (fs.Size() > 1) {
				fs.AddAnd();
			}
		}
		return fs;
	}

	private class ColumnSelector extends BG_TDefaultColumnSelector {
		public ColumnSelector(JTable table, TableColumn[] tbColumns) {
			super(table, tbColumns);
		}
		public boolean isColumnShowable(int column) {
			// A column counts as showable only when its model name is non-empty.
			return !mTableModel.getColumnName(column).isEmpty();
		}
	}
	  
	/**
	 * when new column is selected ( or new sorting order ) the table should always go in non grouping mode
	 */
	private class HeaderSelectionHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			// Any header selection or sort direction change ends grouping and becomes the new
			// sort.
			if ("selectedColumnHeader".equals(evt.getPropertyName()) || "sortOrder".equals(evt.getPropertyName())) {
				// An active cell edit is stopped before the rows are re-sorted and reloaded.
				if (isEditing()) {
					getCellEditor().stopCellEditing();
				}
				setGroupPolicy(GROUP_NONE);
				
				int selectedColumn = getSelectedColumnHeader();
				
				// Encodes the header state as the signed index: header column 5 sorted descending
				// gives -5.
				short aColumnToSort = (short)selectedColumn;
				SortOrder aSortOrder = getSortOrder(selectedColumn);
				if (!aSortOrder.equals(SortOrder.ASCENDING)) {
					aColumnToSort = (short) (-selectedColumn);
				}
				
				mSortedColumns = new short[1];
				mSortedColumns[0] = aColumnToSort;
				
				refresh();
			}
		}
	}
	
	/**
	 * One-shot listener that waits for the model's "QUERY" property change, removes itself and
	 * then reapplies the saved selection.
	 */
	private class SelectAfterModelStateChanged implements PropertyChangeListener {
		private PQ_TQEntryWrapper[] mImages;
		
		public SelectAfterModelStateChanged(PQ_TQEntryWrapper[] aImages) {
			mImages = aImages;
		}
		public void propertyChange(PropertyChangeEvent evt) {
			if ("QUERY".equals(evt.getPropertyName())) {
				mTableModel.removePropertyChangeListener(this);
				selectImages(mImages);
			}
		}
	}
	
	private class DefaultAction extends AbstractAction{
		public DefaultAction(String aActionCommandKey) {
			super();
			putValue(ACTION_COMMAND_KEY, aActionCommandKey);
		}
		public DefaultAction(String aName, String aActionCommandKey) {
			super(aName);
			putValue(ACTION_COMMAND_KEY, aActionCommandKey);
		}
		
		public void actionPerformed(ActionEvent e) {
			String actionCommand = e.getActionCommand();
			// The toggle flips between the two policies, while the other two commands set one
			// policy directly.
			if (sAcGroupBySubmitToggle.equals(actionCommand)) {
				if (GROUP_BY_SUBMIT == getGroupPolicy()) {
					setGroupNone();
				} else {
					setGroupBySubmit();
				}
			} else if (sAcGroupBySubmit.equals(actionCommand)) {
				setGroupBySubmit();
			} else if (sAcGroupNone.equals(actionCommand)) {
				setGroupNone();
			}
		}
		
		private void setGroupBySubmit() {
			setGroupPolicy(GROUP_BY_SUBMIT);
		}
		
		/**
		 * Restores the grid, then the saved sort, then reloads. If the policy is already
		 * GROUP_NONE, setGroupPolicy returns early but the sort is still restored and the table
		 * refreshed.
		 */
		private void setGroupNone() {
			setGroupPolicy(GROUP_NONE);
			restoreSortOrderBeforeGroupBySubmit();
			PL_TPQImagesTable.this.refresh();
		}
		
		private void restoreSortOrderBeforeGroupBySubmit() {
			// Falls back to the default sort, column 4 descending, when nothing usable was saved.
			if (mSortedColumnsBeforeGroupBySubmit==null || 
				mSortedColumnsBeforeGroupBySubmit.length!=1) {
				mSortedColumns = new short[1];
				mSortedColumns[0] = -4;
			} else {
				mSortedColumns = mSortedColumnsBeforeGroupBySubmit;
			}
			
			// the header listener is detached while the header is updated,
			// so that it does not replace the restored sort order
			try {
				PL_TPQImagesTable.this.removePropertyChangeListener(mHeaderSelectionHandler);
				// The sign is stripped to find the header column, which is toggled only when its
				// direction disagrees with the sign. For example, a saved -5 with header 5
				// ascending toggles header 5 to descending.
				short columnToShow = (short)Math.abs(mSortedColumns[0]);
				SortOrder aSortOrder = getSortOrder(columnToShow);
				boolean ascending = aSortOrder.equals(SortOrder.ASCENDING);
				if ( (  ascending && mSortedColumns[0]<0) ||
					 ( !ascending && mSortedColumns[0]>0)  ) {
					toggleSortOrder(columnToShow);
				}
				selectColumnHeader(columnToShow);
				
			} finally {
				PL_TPQImagesTable.this.addPropertyChangeListener(mHeaderSelectionHandler);
			}
		}
	}
	
	/**
	 * The model state decides when the selection is applied. At -3 it waits for the next "QUERY"
	 * change; at -10 or -7 it waits only if rows exist, and otherwise selects nothing. In any
	 * other state each image's unique ID is looked up in the cache, IDs not found (-1) are
	 * skipped, and the view scrolls to the first match.
	 */
	private void selectImages(PQ_TQEntryWrapper[] images) {
		clearSelection();
		if (mTableModel.getState()==-3) {
			mTableModel.addPropertyChangeListener(new SelectAfterModelStateChanged(images));
		} else {
			if (mTableModel.getState()==-10 ||
			    mTableModel.getState()==-7) {
				if (getRowCount()>0) {
					mTableModel.addPropertyChangeListener(new SelectAfterModelStateChanged(images));
				}
			} else {
				java.util.List selList = new ArrayList();
				for (PQ_TQEntryWrapper image : images) {
					int rowTableModel = mTableModel.getRowForUniqueIDInCache(image.GetUniqueID());
					if (rowTableModel!=-1) {
						selList.add(rowTableModel);
					}
				}
				if (!selList.isEmpty()) {
					for (Iterator it = selList.iterator(); it.hasNext();) {
						Integer row = (Integer) it.next();
						getSelectionModel().addSelectionInterval(row, row);
					}
					ensureRowIsVisible((Integer)selList.get(0));
				}
			}
		}	
	}
	
	/**
	 * Every column starts 50 wide. The zero maximum and minimum below fail the > 0 checks in the
	 * constructor, so no limits are set.
	 */
	private int getPreferredColumnWidth(int column) { 
		return 50;
	}
	
	private int getMaximumColumnWidth(int column) {
		return 0;
	}
	
	private int getMinimumColumnWidth(int column) {
		return 0;
	}
	
	/**
	 * Cell Renderer which groups the images by submit set 
	 * and paints a separator line between the groups 
	 */
	private class GroupedRenderer extends BG_TDefaultTableCellRenderer {
		
		private Border mSeparatorLineBorder;
		private Border mGridLineBorder;
		/**
		 * True means the row's bottom border is drawn in the background colour; false draws the
		 * visible separator.
		 */
		private boolean mBottomBorderEmpty = true;
		/**
		 * Last row computed, so the comparison with the next row runs once per row and not once
		 * per cell; this holds because cells of one row are rendered one after another.
		 */
		private int mCurrRow;
		
		
		public GroupedRenderer() {
			Color color = PL_TPQImagesTable.this.getGridColor();
			// On Mac OS X and the Windows 7 look and feel a fixed grey replaces the table grid
			// colour.
			if (BG_TSystem.MAC_OS_X) {
				color = new Color(0xB3B3B3);
			} else if (BG_TSystem.useWindows7LookAndFeel()) {
				color = new Color(0xB3B3B3);
			}
			
			Color bg = PL_TPQImagesTable.this.getBackground();
			// A separator in the background colour would be invisible, so plain gray is used in
			// that case.
			if (!color.equals(bg)) {
				mSeparatorLineBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, color);
			} else {
				mSeparatorLineBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY);
			}	
			// Same one-pixel height as the separator, so row contents do not shift between grouped
			// and ungrouped borders.
			mGridLineBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, bg);
		}
		
		public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) {
			
			super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);
			
			Border baseBorder   = getBorder();
			
			if (mGroupPolicy!=PL_TPQImagesTable.GROUP_NONE) {
				if (aRow != mCurrRow) {
					// The last row always gets the separator line.
					if (aRow==(PL_TPQImagesTable.this.getRowCount()-1)) {
						mBottomBorderEmpty = false;
					} else {
						mBottomBorderEmpty = true;
					}
					
					mCurrRow = aRow;
					
					if (mCurrRow!=(PL_TPQImagesTable.this.getRowCount()-1)) {
			    		// Compares column 6 of this row and the next. "A" then "A" draws no line
			    		// and "A" then "B" draws one. Two nulls draw none, while a null followed
			    		// by a value, or a value followed by null, draws one.
			    		String sSet0 = (String) mTableModel.getValueInCacheAt(mCurrRow, 6);
			    		String sSet1 = (String) mTableModel.getValueInCacheAt(mCurrRow+1, 6);
					    if (sSet0==null && sSet1==null) {
					    	mBottomBorderEmpty = true;
					    } else if (sSet0==null && sSet1!=null) {
					    	mBottomBorderEmpty = false;
					    } else {
					    	mBottomBorderEmpty = (sSet0.equals(sSet1)); 
					    }
					}
				}
				if (mBottomBorderEmpty)	{
					setBorder(BorderFactory.createCompoundBorder(mGridLineBorder, baseBorder));
				} else { 
					setBorder(BorderFactory.createCompoundBorder(mSeparatorLineBorder, baseBorder));
				}
			} else { // NO grouping
				setBorder(BorderFactory.createCompoundBorder(mGridLineBorder, baseBorder));
			}
		
			return this;
			
		}
	}
	
	private class DefaultRenderer extends GroupedRenderer {
		
		/**
		 * Turns the value into text according to its type or model column, then lets
		 * GroupedRenderer draw it with the grouping border.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
			Icon icon = null;
			String txtAux;
			int halign = SwingConstants.LEFT;
			
			if (value==null) {
				txtAux = "";
			} else {
				if (value instanceof Date) {
					txtAux = mDateFormat.format((Date)value);
				} else if (value instanceof BG_TURL) {
					txtAux = ((BG_TURL)value).toString2();
				} else {
					// The model index is used because columns can be reordered or hidden in the
					// view.
					int realColumn = convertColumnIndexToModel(col);
					switch (realColumn) {
						case 5:
							// Resolution (column 5) and distances (columns 7 and 8) use the
							// preference-driven formats and are right-aligned.
							txtAux = mResolutionFormat.format(value);
							halign = SwingConstants.RIGHT;
							break;
						case 7:
						case 8:
							txtAux = mDistanceFormat.format(value);
							halign = SwingConstants.RIGHT;
							break;
						case 10:
							txtAux = value.toString();
							// Strips the prefix, so "swft/abc" shows as "abc".
							if (txtAux.startsWith("swft/")) {
								txtAux = txtAux.substring(5);
							}
							break;
						default:
							txtAux = value.toString();
					}
				}
			}
			
			setHorizontalAlignment(halign);
			super.getTableCellRendererComponent(table, txtAux, isSelected, hasFocus, row, col);
			// Setting a null icon clears any icon left on the shared renderer component by an
			// earlier cell.
			setIcon(icon);
			
			return this;
		}
	}

	
	/**
	 * renderer responsible for selected layout column
	 */
	private class SelectedProposalRenderer extends GroupedRenderer {
		private Font mOriginalFont;
		
		public SelectedProposalRenderer() {
			super();
			mOriginalFont = getFont();
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
			// Empty text is passed, so the cell shows only an icon or the "?" set below.
			super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, col);
			BG_TImageIcon icon = null;
			setHorizontalAlignment(SwingConstants.CENTER);
			// The font is reset on every call, because a bold "?" cell would otherwise leave the
			// shared component bold.
			setFont(mOriginalFont);
			
			// A non-negative number counts as a selected layout, and model column 12 of the same
			// row picks the enabled or disabled icon. Null, non-numbers and negatives show a bold
			// "?".
			if (value instanceof Number && ((Number)value).intValue()>=0) {
				Object typeState = mTableModel.getValueInCacheAt(row, 12);
				if ("PQIMG:CREATINGPATCHES".equals(typeState)) {
					icon = BG_TImageIcon.LoadImageFor("layout_ok_disabled");
					setToolTipText(Loc.translate("patchqueue.state.CREATING_PATCHES"));
				} else {
					icon = BG_TImageIcon.LoadImageFor("layout_ok");
					setToolTipText(Loc.translate("patchqueue.tooltip.LAYOUT_SELECTED"));
				}
			} else {
				setFont(getFont().deriveFont(Font.BOLD));
				setText("?");
				setToolTipText(Loc.translate("patchqueue.tooltip.SELECT_FROM_PROPOSALS"));
			}

			setIcon(icon);
			
			return this;
		}
	}
	
	private class StateRenderer extends GroupedRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
			super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, col);
			setHorizontalAlignment(SwingConstants.CENTER);
			
			Icon icon = getStateIcon(value);
			setIcon(icon);
			// The tooltip is only set when the row's entry is present in the model cache.
			PQ_TQEntryWrapper img = mTableModel.getObjectInCacheAt(row);
			if (img!=null) {
				setToolTipText(getStateToolTipText(img));
			}
			return this;
		}
		
		private BG_TImageIcon getStateIcon(Object aValueState) {
			BG_TImageIcon icon = null;
			if ("PQIMG:CREATINGPATCHES".equals(aValueState)) { 
				icon = BG_TImageIcon.LoadImageFor("status_running");
			} else if ("PQIMG:ERROR".equals(aValueState)) {
				icon = BG_TImageIcon.LoadImageFor("status_failed");
			} else {
				icon = BG_TImageIcon.LoadImageFor("status_waiting");
			}
			return icon;
		}
		
		private String getStateToolTipText(PQ_TQEntryWrapper aImage) {
			String tiptext = null;
			if ("PQIMG:CREATINGPATCHES".equals(aImage.getState())) {
				tiptext = Loc.translate("patchqueue.state.CREATING_PATCHES");
			} else if ("PQIMG:ERROR".equals(aImage.getState())) {
				// For errors, the entry's own error key is used as the localization key.
				tiptext = Loc.translate(aImage.getErrorKey());
			} else {
				tiptext = Loc.translate("patchqueue.state.WAITING");
			}
			return tiptext;
		}
	}
	
	private class PreferenceChangeHandler implements PL_IPreferenceListener {
		public void preferenceChanged(String aKey, Object aOldValue, Object aNewValue) {
			// DIST_PREC feeds both formats, so either one is rebuilt when it changes.
			if ("DIST_UNIT".equals(aKey) ||
				"DIST_PREC".equals(aKey))	{
				mDistanceFormat = createDistanceFormat();
			}
			if ("RESOLUTION_UNIT".equals(aKey) ||
				"DIST_PREC".equals(aKey))	{
				mResolutionFormat = createResolutionFormat();
			}
		}
	}
	
	private BG_TMeasureFormatAdapter createDistanceFormat() {
		String strUnitDistance = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
		// Both preferences are cast directly; a missing DIST_PREC would throw NullPointerException
		// on intValue.
		int    intPrecDistance = ((Integer)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
		Unit unitDistance = BG_TMeasureFormatAdapter.toUnit(strUnitDistance);
		if (unitDistance==null) {
			unitDistance = Unit.getMillimeterUnit();
		}
		 
		// Values are taken as millimetres and shown in the user's unit; an unknown unit falls back
		// to millimetres, which leaves them unconverted.
		BG_TMeasureFormatAdapter result = new BG_TMeasureFormatAdapter(Unit.getMillimeterUnit(), unitDistance);
		result.setMaximumFractionDigits(intPrecDistance);
		return result;
		
	}
	
	private BG_TMeasureFormatAdapter createResolutionFormat() {
		String strResolutionUnit = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");
		int    intPrecResolution = ((Integer)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
		Unit unitResolution = BG_TMeasureFormatAdapter.toUnit(strResolutionUnit);
		if (unitResolution==null) {
			unitResolution = Unit.getPixelsPerInchUnit();
		}
		
		 
		// Values are taken as pixels per inch and converted to the preferred resolution unit,
		// using the distance precision for fraction digits.
		BG_TMeasureFormatAdapter result = new BG_TMeasureFormatAdapter(Unit.getPixelsPerInchUnit(), unitResolution);		
		result.setMaximumFractionDigits(intPrecResolution);
		return result;
		
	}
}
