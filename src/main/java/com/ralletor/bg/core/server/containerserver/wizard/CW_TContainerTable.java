package com.ralletor.bg.core.server.containerserver.wizard;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TCompoundComparator;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TSingletonIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TSizeFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TTableCopyTextTransferHandler;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/** Table that will list all the known containers. */
public class CW_TContainerTable extends BG_TListTable<Hashtable<String, Object>>
{
	/* Column models */
	private final static short COLUMN_NAME = 0;
	/**
	 * These are view column indices in creation order; NUMBER_OF_COLUMNS must stay equal to the
	 * number of columns configured below.
	 */
	private final static short COLUMN_STATE = 1;
	private final static short COLUMN_URL = 2;
	private final static short COLUMN_AVAILABLE = 3;
	private final static short COLUMN_CAPACITY = 4;
	private final static short NUMBER_OF_COLUMNS = 5;

	private ContainerTableModel iTableModel;
	
	/** Constructor. */
	public CW_TContainerTable()
	{
		// first make sure selection is visible, even when focus is lost
		putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
		
		iTableModel = new ContainerTableModel();
		setUserModel(iTableModel);
		// The view gets five columns even though the model reports one; each column picks its own
		// attribute from the same row object.
		setColumnCount(NUMBER_OF_COLUMNS);
		getTableHeader().setReorderingAllowed(true);
		
		// create the necessary formatters
		BG_IFormatter<Hashtable<String, Object>> nameFormatter = object -> (String)object.get("Name");
		BG_TSingletonIconProvider<Hashtable<String, Object>> icon = 
			new BG_TSingletonIconProvider<Hashtable<String, Object>>(BG_TImageIcon.LoadImageFor("f_jobcon_tree"));
		// The URL formatter assumes every container has a "URL" entry.
		BG_IFormatter<Hashtable<String, Object>> urlFormatter = object -> ((BG_TURL)object.get("URL")).toString2();
		
		// create the necessary comperators
		BG_TTextComparator<Hashtable<String, Object>> nameComparator = new BG_TTextComparator<Hashtable<String, Object>>(nameFormatter);
		// Sorts on the raw status code, not on the localized ready/offline text.
		BG_TTextComparator<Hashtable<String, Object>> stateComparator = new BG_TTextComparator<Hashtable<String, Object>>(new BG_IFormatter<Hashtable<String, Object>>() {
			public String getString(Hashtable<String, Object> container)
			{
				return (String)container.get("status");
			}
		});
		
		// create the necessary renders
		BG_TFormattedTableCellRenderer availableRenderer = new BG_TFormattedTableCellRenderer(new SizeFormatter("Available"));
		availableRenderer.setHorizontalAlignment(SwingConstants.TRAILING);
		BG_TFormattedTableCellRenderer capacityRenderer = new BG_TFormattedTableCellRenderer(new SizeFormatter("Capacity"));
		capacityRenderer.setHorizontalAlignment(SwingConstants.TRAILING);

		
		TableColumn name = getColumnModel().getColumn(COLUMN_NAME);
		name.setCellRenderer(new BG_TFormattedTableCellRenderer(nameFormatter, icon));
		name.setPreferredWidth(150);
		name.setHeaderValue(Loc.translate("containerwizard.table.column.name"));
		setComparator(name.getModelIndex(), nameComparator);
		setMatcher(name.getModelIndex(), new BG_TMatcher(nameFormatter));
		
		TableColumn state = getColumnModel().getColumn(COLUMN_STATE);
		state.setCellRenderer(new StateRenderer());
		state.setPreferredWidth(50);
		state.setHeaderValue(Loc.translate("containerwizard.table.column.state"));
		// Rows with equal status are ordered by name.
		setComparator(state.getModelIndex(), new BG_TCompoundComparator<Hashtable<String, Object>>(stateComparator, nameComparator));
		
		TableColumn location = getColumnModel().getColumn(COLUMN_URL);
		location.setCellRenderer(new BG_TFormattedTableCellRenderer(urlFormatter));
		location.setPreferredWidth(250);
		location.setHeaderValue(Loc.translate("containerwizard.table.column.location"));
		setComparator(location.getModelIndex(), new BG_TTextComparator<Hashtable<String, Object>>(urlFormatter));
		setMatcher(location.getModelIndex(), new BG_TMatcher(urlFormatter));
		
		TableColumn available = getColumnModel().getColumn(COLUMN_AVAILABLE);
		available.setCellRenderer(availableRenderer);
		available.setPreferredWidth(20);
		available.setHeaderValue(Loc.translate("containerwizard.table.column.available"));
		// Sorts on the stored numbers rather than the formatted size text.
		setComparator(available.getModelIndex(), new NumberComparator("Available"));
		setColumnHeaderAlignment(available.getModelIndex(), SwingConstants.TRAILING); // also align the header
		
		TableColumn capacity = getColumnModel().getColumn(COLUMN_CAPACITY);
		capacity.setCellRenderer(capacityRenderer);
		capacity.setPreferredWidth(20);
		capacity.setHeaderValue(Loc.translate("containerwizard.table.column.capacity"));
		setComparator(capacity.getModelIndex(), new NumberComparator("Capacity"));
		setColumnHeaderAlignment(capacity.getModelIndex(), SwingConstants.TRAILING); // also align the header
		
		// keep list of columns and sort by name
		TableColumn[] columns = new TableColumn[NUMBER_OF_COLUMNS];
		// Captured while every column is still present, so the selector receives all five in
		// creation order.
		for (int i = 0; i < columns.length; ++i)
			columns[i] = getColumnModel().getColumn(i);
		// The table starts out sorted by name.
		selectColumnHeader(COLUMN_NAME);
		
		// copy selected rows as text to the clipboard
		setTransferHandler(new BG_TTableCopyTextTransferHandler(new BG_IFormatter<Object>()
		{
			public String getString(Object o)
			{
				return o.toString();
			}
		}));
		
		// make column header popup selection
		// all columns, except name, may be removed
		BG_TDefaultColumnSelector columnSelector = new BG_TDefaultColumnSelector(this, columns);
		// The name column can never be hidden from the header popup.
		columnSelector.setColumnHidable(COLUMN_NAME, false);
		BG_TColumnSelectionPopupMenu columnSelectionPopupMenu = new BG_TColumnSelectionPopupMenu(columnSelector);
		BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), columnSelectionPopupMenu);
	}
	
	/** Use this object the set the known list of containers. */
	public void setContainers(List<Hashtable<String, Object>> container)
	{
		iTableModel.setContainers(container);
	}

	/** Call this method to add a new element. */
	public void addElement(Hashtable<String, Object> container)
	{
		iTableModel.addElement(container);
	}
	/** Call this method to update an element. */
	public void updateElement(Hashtable<String, Object> container)
	{
		iTableModel.updateElement(container);
	}
	/** Call this method to remove an element. */
	public void removeElement(Hashtable<String, Object> container)
	{
		iTableModel.removeElement(container);
	}

	
	/** Return the selected container if only one is selected, null otherwise. */
	@SuppressWarnings("unchecked") 
	public Hashtable<String, Object> getSelectedContainer()
	{
		int iSelection = getSelectedRow();
		// The range check returns null for a selection index the model no longer has.
		if((iSelection >= 0) && (iSelection < getModel().getRowCount()))
			return (Hashtable<String, Object>)getModel().getValueAt(iSelection, COLUMN_NAME);
		else
			return null;
	}
	
	/** Return the selection of containers or null. */
	@SuppressWarnings("unchecked") 
	public List<Hashtable<String, Object>> getSelectedContainers()
	{
		int[] selectedRows = this.getSelectedRows();

		// Returns null rather than an empty list when nothing is selected, so callers must check
		// for null.
		if(selectedRows.length == 0)
			return null;

		List<Hashtable<String, Object>> result = new ArrayList<Hashtable<String, Object>>(selectedRows.length);
		for (int row : selectedRows)
			result.add((Hashtable<String, Object>)this.getModel().getValueAt(row, COLUMN_NAME));
			
		return result;
	}	
	
	/** Model that will be used to display all the information. */
	private class ContainerTableModel extends AbstractTableModel
	{
		/** List of known containers. */
		private List<Hashtable<String, Object>> iContainers;
		
		/** Constructor. */
		public ContainerTableModel()
		{
			iContainers = new ArrayList<Hashtable<String, Object>>();
		}
		
		/** Set the list of known containers. */
		public void setContainers(List<Hashtable<String, Object>> container)
		{
			iContainers.clear();
			// The caller's list is copied into the model's own list; the container hashtables
			// themselves are shared.
			iContainers.addAll(container);
			fireTableDataChanged();
		}

		/** Call this method to add a new element. */
		public void addElement(Hashtable<String, Object> container)
		{
			iContainers.add(container);
			
			// A new container is always appended as the last row.
			int row = iContainers.size() - 1;
			fireTableRowsInserted(row, row);
		}
		/** Call this method to update an element. */
		public void updateElement(Hashtable<String, Object> container)
		{
			for (int row = 0; row < iContainers.size(); ++row)
			{
				Hashtable<String, Object> c = iContainers.get(row);
				// Matching is by name, ignoring case. Only "status" is copied into the stored
				// hashtable; other attributes keep their old values. Only the first match is
				// updated, and no match does nothing.
				if (((String)c.get("Name")).equalsIgnoreCase((String)container.get("Name")))
				{
					c.put("status", container.get("status"));
					fireTableRowsUpdated(row, row);
					break;
				}
			}
		}
		/** Call this method to remove an element. */
		public void removeElement(Hashtable<String, Object> container)
		{
			for (int row = 0; row < iContainers.size(); ++row)
			{
				Hashtable<String, Object> c = iContainers.get(row);
				// Removal matches by URL equality and removes only the first matching row.
				if (((BG_TURL)c.get("URL")).equals(container.get("URL")))
				{
					iContainers.remove(row);
					fireTableRowsDeleted(row, row);
					break;
				}
			}
		}
		
		public int getColumnCount()
		{
			// Single model column: getValueAt returns the whole container whatever the column
			// index.
			return 1;
		}
		
		public int getRowCount()
		{
			return iContainers.size();
		}
		
		public Object getValueAt(int row, int col)
		{
			Hashtable<String, Object> container = iContainers.get(row);
			return container;
		}
	}
	
	/** Renderer for the state. Will use the text ready and offline. */
	private class StateRenderer extends BG_TDefaultTableCellRenderer
	{
		/** Cached offline text. */
		private String iLocalizedOffline;
		/** Cached ready text. */
		private String iLocalizedReady;
		
		/** Constructor. */
		public StateRenderer()
		{
			iLocalizedOffline = Loc.translate("containerwizard.state.offline");
			iLocalizedReady = Loc.translate("containerwizard.state.ready");
		}
		
		/** Return the renderer. */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object container, boolean selected, boolean focus, int row, int col)
		{
			// Any value that is not a hashtable is shown as "--".
			String value = "--";
			if (container instanceof Hashtable<?, ?>)
			{
				Hashtable<String, Object> ctr = (Hashtable)container;
				// Every status other than "ACC" is shown as offline.
				if (((String)ctr.get("status")).equals("ACC"))
					value = iLocalizedReady;
				else
					value = iLocalizedOffline;
			}

			super.getTableCellRendererComponent(table, value, selected, focus, row, col);
			
			// Red is applied only to unselected rows, so selected rows keep their selection
			// colors.
			if (!selected)
				if (iLocalizedOffline.equals(value))
					setForeground(Color.RED); // maybe we should use the same color as in bg app
			
			return (this);
		}
	}
	
	/** Comparator that is used for the numeric values. */
	private static class NumberComparator implements Comparator<Hashtable<String, Object>>
	{
		/** Name of the attribute to use for the filter. */
		private String mAttribute;
		
		/** Constructor. */
		public NumberComparator(String attribute)
		{
			mAttribute = attribute;
		}
		
		/** Return a negative, 0 or positive number. */
		@Override
		public int compare(Hashtable<String, Object> container1, Hashtable<String, Object> container2)
		{
			Number n1 = (Number)container1.get(mAttribute);
			Number n2 = (Number)container2.get(mAttribute);
			// This compares references, so two nulls count as equal. Nulls sort before any number.
			if (n1 == n2)
				return 0;
			else if (n1 == null)
				return -1;
			else if (n2 == null)
				return 1;
			else
				return Long.compare(n1.longValue(), n2.longValue());
		}
	}

	/** Formatter for a size field. */
	private static class SizeFormatter implements BG_IFormatter<Hashtable<String, Object>>
	{
		private String mAttribute;
		private BG_TSizeFormatter mDelegate;

		public SizeFormatter(String attribute)
		{
			// A null attribute fails at construction instead of on every render.
			mAttribute = Objects.requireNonNull(attribute);
			mDelegate = new BG_TSizeFormatter();
		}
		
		@Override
		public String getString(Hashtable<String, Object> object)
		{
			Number size = (Number)object.get(mAttribute);
			if (size == null)
				return "--";
			else
				return mDelegate.getString(size);
		}
	}
	
}
