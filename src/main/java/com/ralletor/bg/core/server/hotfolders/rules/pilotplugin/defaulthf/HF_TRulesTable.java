/*
 * Shows hot-folder rule wrappers in a sortable table whose only editable cell is the enabled check
 * box. Rules stay in iRules in insertion order, and MyTableModel keeps myIndexes, a permutation
 * that maps each displayed row to a list position; every cell read, cell write and selection
 * lookup goes through it. When the table is built read-only, the enabled column is dropped: the
 * model reports one column fewer, and most column-based methods add one to the incoming index
 * before matching the sCol constants. Header changes reach sortColumn through HeaderListener, and
 * enabled-flag changes reach HF_IRuleChangeListener instances through fireRuleChanged.
 */
package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin.defaulthf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TMultiLineToolTip;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class HF_TRulesTable extends BG_TTable
{
	/**
	 * Logical column numbers as used in editable mode; in read-only mode view column 0 maps to
	 * sColFileType.
	 */
	protected static final short sColEnabled = 0;
	protected static final short sColFileType = 1;
	protected static final short sColTaskType = 2;
	protected static final short sColDestination = 3;
	/**
	 * Column count in editable mode; read-only tables show sAntCols-1 columns because the enabled
	 * column is left out.
	 */
	protected static final short sAntCols = 4;
 	
	private MyTableModel iModel;
	private ArrayList iRules = new ArrayList();
	private boolean iEditable;
	protected Vector iRuleChangeListeners = new Vector(5);
	
	
	public HF_TRulesTable(boolean allowEdit)
	{
		super();
		iEditable = allowEdit;
		iModel = new MyTableModel();
		setModel(iModel);
		setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		setShowHorizontalLines(true);
		setShowVerticalLines(false);
		
		TableColumnModel colModel = getColumnModel();
		int antCols = colModel.getColumnCount();
		int modelIndex;
		TableColumn col;
		Renderer rend = new Renderer();
		
		// Setup works on logical columns. In read-only mode model index 0 becomes sColFileType, so
		// the first visible column gets the renderer and a width of 100 rather than the fixed 25
		// of the check box.
		for (int i=0; i<antCols; i++)
		{
			col = colModel.getColumn(i);
			modelIndex = col.getModelIndex();
			if (!iEditable)
				modelIndex++;
			switch (modelIndex)
			{
				case sColEnabled:
					col.setPreferredWidth(25);
					col.setMaxWidth(25);
					break;
					
				case sColFileType:
					col.setCellRenderer(rend);
					col.setPreferredWidth(100);
					break;
			
				case sColTaskType:
					col.setCellRenderer(rend);
					col.setPreferredWidth(200);
					break;
			
				case sColDestination:
					col.setCellRenderer(rend);
					col.setPreferredWidth(200);
					break;
			}
		}

		// Select "File Type" header, sort by file type
		selectColumnHeader(iEditable ? sColFileType : sColFileType-1);
		
		// Add header listener
		addPropertyChangeListener(new HeaderListener());
	}

	/**
	 * Supplies the multi-line tool tip component, bound to this table, that shows the tool tip
	 * texts set by Renderer.
	 */
	public JToolTip createToolTip()
	{
		BG_TMultiLineToolTip tip = new BG_TMultiLineToolTip(",...");
		tip.setComponent(this);
		return tip;
	}
	
	//
	// public Interface
	//
	public void SetRules(BG_TURL dir, HF_TRuleWrapper[] pRules)
	{
		// A fresh list is built, so later changes to the caller's array do not reach the table;
		// null leaves the table empty.
		iRules = new ArrayList();
		if (pRules != null)
		{
			for (int j=0; j<pRules.length; j++)
				iRules.add(pRules[j]);
		}
		// initialize must run before sorting, because sort permutes myIndexes and needs exactly
		// one entry per rule.
		iModel.initialize();
		iModel.sortbyColumn(1, true);
		iModel.fireTableDataChanged();
		selectColumnHeader(1);
		clearSelection();
		}
	
	//
	// RuleListener Interface - Implementation
	//	
	public void addRuleChangeListener(HF_IRuleChangeListener s) 
	{
		iRuleChangeListeners.addElement(s);
	}
	
	public void removeRuleChangeListener(HF_IRuleChangeListener s) 
	{
		iRuleChangeListeners.removeElement(s);
	}
	
	/**
	 * Called only from setValueAt after an enabled flag really changes. The try wraps the whole
	 * loop, so an exception from one listener is printed and the listeners after it are not
	 * called.
	 */
	protected void fireRuleChanged(HF_TRuleWrapper wrapper) 
	{
		try
		{
			for (int i = 0; i < iRuleChangeListeners.size(); i++) 
			{
				HF_IRuleChangeListener l = (HF_IRuleChangeListener)iRuleChangeListeners.elementAt(i);
				l.RuleChanged(wrapper);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	void RemoveSelectedRule()
	{		
		// The selected view row is resolved through myIndexes. initialize then rebuilds myIndexes
		// for the shorter list and resets rows to list order, which drops any sort.
		HF_TRuleWrapper rule = GetSelectedRule();
		
		if (rule != null)
		{
			iRules.remove (rule);
			iModel.initialize();
		}
	}
	
	void AddRule(HF_TRuleWrapper wrapper)
	{
		// The rule is appended to the list, and initialize shows rows in list order, so the new
		// rule appears as the last row.
		iRules.add (wrapper);
		iModel.initialize();
	}
	
	void ReplaceRule()
	{
		// Only refreshes cells and leaves iRules and myIndexes untouched, so it suits a rule
		// changed in place but not a change in the number of rules.
		iModel.fireTableDataChanged();
	}
	
	public ArrayList GetRules()
	{
		// Returns null rather than an empty list when there are no rules; otherwise it returns the
		// table's own list, not a copy.
		if (iRules.isEmpty())
			return null;
		return iRules;
	}

	public HF_TRuleWrapper GetSelectedRule ()
	{
		return iModel.GetSelectedRule(getSelectedRow());
	}
	
	private void sortColumn (int columnToSort, boolean sortAscend)
	{
		// A running edit is stopped first, so a pending check-box change is written through
		// setValueAt to the rule in that row before rows move; otherwise it could land on
		// whichever rule moves into the row.
		if (isEditing())
		{
			getCellEditor().stopCellEditing();
		}

		iModel.sortbyColumn (columnToSort, sortAscend);
	}
	
	//
	// Model
	//
	private class MyTableModel extends AbstractTableModel
	{
		/**
		 * Maps each view row to a position in iRules; it stays null until initialize runs and must
		 * be rebuilt whenever the list size changes.
		 */
		public int[] myIndexes;
		
		public MyTableModel()
		{
		}

		public void initialize()
		{
			try
			{
				// Sets the identity order and notifies the table; for example, three rules give
				// {0,1,2}.
				myIndexes = new int[iRules.size()];
				for (int i=0; i<iRules.size(); i++)
					myIndexes[i] = i;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			fireTableDataChanged();
		}		
		
  		public HF_TRuleWrapper GetSelectedRule (int nr)
  		{
  			// nr is -1 when no row is selected
  			if (iRules == null || nr < 0)
  				return null;
  			
  			// The argument is a view row, so it is mapped through myIndexes to find the rule in
  			// the list.
  			return (HF_TRuleWrapper)iRules.get(myIndexes[nr]);
  		}
		
		public boolean isCellEditable(int row, int col)
		{
			// Only the enabled column is editable; in read-only mode col is shifted to at least
			// sColFileType, so no cell is editable.
			if (!iEditable)
				col++;
			if (col == sColEnabled)
				return true;
			 return false;
		}

		public int getColumnCount()
		{
			if (iEditable)
				return sAntCols;
			return sAntCols-1;
		}
		
		public int getRowCount()
		{
			return iRules == null ? 0 : iRules.size();
		}
		
		public Object getValueAt(int row, int col)
		{
			if (!iEditable)
				col++;
			try
			{
				// getRowCount follows iRules directly, while myIndexes changes only in initialize,
				// so rows beyond myIndexes yield null.
				if (row >= myIndexes.length)
					return null;

				HF_TRuleWrapper rule = (HF_TRuleWrapper)iRules.get(myIndexes[row]);
				
				switch (col)
				{
					case sColEnabled:
						return rule.GetEnabled();
					
					case sColFileType:
						return HF_TRuleDialog.ConstructFileTypeString(rule.GetFileTypes());
					
					case sColTaskType:
						return HF_TRuleDialog.ConstructTaskNameForChain(rule.GetTicket());

					case sColDestination:
					{
						String hfPath = rule.GetHFURL().toString2();
						Object pObject = rule.GetDestination();
						// The destination may be a BG_TURL or a plain String.
						String path = pObject instanceof BG_TURL ? 
							((BG_TURL)rule.GetDestination()).toString2() : (String)pObject;

						// A destination inside the hot folder is shown relative to it: hot folder
						// ".../hf" with destination ".../hf/out" reads "/out", keeping the slash.
						// Any other destination is shown in full.
						if(path.indexOf(hfPath) == 0 && path.charAt(hfPath.length()) == '/')
							path = path.substring(hfPath.length(), path.length());

						return path;
					}	
					
					default:
					 	return "";
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return "";
		}		

		
		public void setValueAt(Object value, int row, int col)
		{
			if (!iEditable)
				col++;
			switch (col)
			{
				case sColEnabled:
				{
					try
					{
						if (row >= myIndexes.length)
							return;
						HF_TRuleWrapper rule = (HF_TRuleWrapper)iRules.get(myIndexes[row]);
						
						// Only a real change is stored and reported, so writing back an unchanged
						// value notifies nobody.
						if (rule.GetEnabled().booleanValue() != ((Boolean)value).booleanValue())
						{
							rule.SetEnabled((Boolean)value);
							fireRuleChanged(rule);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		
		public Class getColumnClass(int col)
		{
			if (!iEditable)
				col++;
			// Returning Boolean for the enabled column makes JTable render and edit it as a check
			// box.
			if (col == sColEnabled)
				return Boolean.class;
			return String.class;
		}
		
		synchronized public String getColumnName(int col)
		{
			if (!iEditable)
				col++;
			switch (col)
			{
				case sColEnabled:
					return "";
					
				case sColFileType:
					return Loc.translate("hotfolders.colname.filetype");
				
				case sColTaskType:
					return Loc.translate("hotfolders.colname.tasktype");
			
				case sColDestination:
					return Loc.translate("hotfolders.colname.destination");
			}
			return "";
		}
		
		public void sortbyColumn(int sortCol, boolean sortAscend)
		{
			// If column is hidden, add a correction.
			if (!iEditable)
				sortCol++;
			
			sort (sortCol, sortAscend);
			fireTableDataChanged();
		}
		
		public void sort(int sortCol, boolean sortAscend)
		{
			// Selection sort over myIndexes. For each position i it scans the remaining view rows
			// with compare, then swaps index entries, leaving iRules in its own order. The swap
			// comes after the scan, so the mapping stays fixed while rows are compared.
			int rowCount = getRowCount();

			for (int i=0; i<rowCount-1; i++)
			{
				int index = i;

				for (int j=i+1; j<rowCount; j++)
				{
					if (sortAscend)
					{
						if (compare(sortCol, j, index) > 0)
							index = j;
					}
					else
					{
						if (compare(sortCol, j, index) < 0)
							index = j;
					}
				}

				// swap row(i):row(index)
				int tmp = myIndexes[i];
				myIndexes[i] = myIndexes[index];
				myIndexes[index] = tmp;
			}
		}
		
		/**
		 * Returns a positive value when row one should come before row two. Strings compare
		 * reversed (two against one), so ascending picks the smallest remaining value: "b","a"
		 * becomes "a","b". A false flag counts as before true, and a null cell makes the rows
		 * equal.
		 */
		public int compare(int sortCol, int one, int two)
		{
			if (sortCol == sColEnabled)
			{
				boolean bValue1 = ((Boolean)getValueAt(one, sortCol)).booleanValue();
				boolean bValue2 = ((Boolean)getValueAt(two, sortCol)).booleanValue();
				
				if (!bValue1 && bValue2)
					return 1;
				if (bValue1 && !bValue2)
					return -1;
				return 0;
			}
			else
			{
				String sValue1 = (String )getValueAt(one, sortCol);
				String sValue2 = (String )getValueAt(two, sortCol);

				if (sValue1 == null || sValue2 == null)
					return 0;

				return sValue2.compareTo(sValue1);			
			}
		}
	}
	
	//
	// Renderer
	//
	private class Renderer extends BG_TDefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table,
		Object value, boolean isSelected, boolean hasFocus, int row, int col)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

            if (!iEditable)
            	col++;           
			
			if (value != null)
			{
				if (value instanceof String)
				{
					String sValue = (String)value;
					setText (sValue);

					// File types get a tool tip only when they hold more than one entry, for
					// example "PDF, PS" gives "PDF,PS"; a single entry gets an empty text.
					if (col == sColFileType)
					{
						String sLongStr = sValue.replaceAll(", ",",");
						setToolTipText(sLongStr.indexOf(",") >= 0 ? sLongStr : "");
					}
					else if (col == sColTaskType)
					{
						// Task chains joined by " ... " get the joined text as their tool tip, for
						// example "A ... B" gives "A...B".
						String sLongStr = sValue.replaceAll(" ... ", "...");
						setToolTipText(sLongStr.indexOf("...") >= 0 ? sLongStr : "");
					}
					else
					{
						// For any other string column, null removes the tool tip.
						setToolTipText(null);
					}
				}
				else if (value instanceof BG_TURL)
					setText(((BG_TURL)value).toString2());
				else
					setText(value.toString());
			}
			
			return this;
		}
	}

	//
	// Listener
	//
	private class HeaderListener implements PropertyChangeListener
	{
		public void propertyChange (PropertyChangeEvent e)
		{
			// Sorts on the selected view column, ascending when the table reports ASCENDING for it
			// and descending otherwise.
			if (e.getPropertyName().equals("selectedColumnHeader")			
				|| e.getPropertyName().equals("sortOrder"))
			{
				int nCol = getSelectedColumnHeader();
				sortColumn (nCol, getSortOrder(nCol).equals(SortOrder.ASCENDING));
			}
		}
	}
}
