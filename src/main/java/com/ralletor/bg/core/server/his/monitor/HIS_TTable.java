/*
 * Swing table that shows task history rows from the history table model, with 18 model columns
 * whose view columns are built by hand. The constructor creates a TableColumn with its own
 * renderer and width for each column that IsColVisible marks as shown and keeps it in
 * iTableColumns, leaving null for the rest. initializeTableColumns and getColumns convert between
 * the view and a vector of 18 view positions, where -1 means hidden, so a saved layout can be
 * restored. Header sort events go to the model, which reruns its query, and BGFree releases the
 * shared renderers.
 */
package com.ralletor.bg.core.server.his.monitor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * This is the table that presents the task history records
 */
public class HIS_TTable extends BG_TTable implements BG_TColumnSelectionDialog.BG_IColumnSelectionTable,BG_IFreeable
{
	/**
	 * Number of model columns; the model reports the same count, and the column vectors used by
	 * initializeTableColumns and getColumns have this length.
	 */
	public static final int sAntCols = 18;
	private TableColumn[] iTableColumns;
	
	private HIS_TTableModel iTableModel;
	
	private StringRenderer iStringRenderer = new StringRenderer();
	private TaskNameRenderer iTaskNameRenderer = new TaskNameRenderer();
	private LaunchedRenderer iLaunchedRenderer = new LaunchedRenderer();
	private StateRenderer iStateRenderer = new StateRenderer();
	
	public HIS_TTable(HIS_TTableModel tableModel)
	{
		super();
		iTableModel = tableModel;

		putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
		
		setBackground(Color.WHITE);
		sizeColumnsToFit(JTable.AUTO_RESIZE_ALL_COLUMNS);
		setRowSelectionAllowed(true);	
		setColumnSelectionAllowed(false);		
		
		// Must be switched off before setModel, otherwise JTable would build a default column for
		// every model column next to the hand-built ones below.
		setAutoCreateColumnsFromModel(false);
		setModel(iTableModel);
		
		// Columns can't be dragged; their order changes only through ShowColumn and
		// initializeTableColumns.
		getTableHeader().setReorderingAllowed(false);


		TableColumn iCol;
		// Indexed by model column; only the first sAntCols slots are filled.
		iTableColumns = new TableColumn[38];		
		
		for (int col = 0; col < sAntCols; col++)
		{
			if (IsColVisible(col))
			{
				iCol = new TableColumn(col, getColumnWidth(col), getRenderer(col), null); 
				// The identifier is the model index as a Short.
				iCol.setIdentifier((short)col);
				addColumn(iCol);	
			}
			else
			{
				iCol = null;
			}	
			iTableColumns[col] = iCol;
		}

		// sorting
		addPropertyChangeListener( new ColumnHeaderHandler() );
	}
	
	// Handle column sorting
	// this listens to the selectedColumnHeader and sortOrder properties
	private class ColumnHeaderHandler implements PropertyChangeListener
	{
        /**
         * Any change of the selected header or its sort order causes a full refresh, since
         * sortByColumn reruns the query with the new order.
         */
        public void propertyChange(PropertyChangeEvent evt)
        {
        	if(evt.getPropertyName().equals("selectedColumnHeader") || evt.getPropertyName().equals("sortOrder"))
        	{
        		// sorting
        		int currColumn = getSelectedColumnHeader();  
        		boolean ascending = getSortOrder(currColumn).equals(SortOrder.ASCENDING); 
        				
        		iTableModel.sortByColumn(currColumn, ascending);
        	}
        }
	}
	
    /**
     * Only the model is replaced; the hand-built columns and their model indexes stay as they are.
     */
    public void setHistoryModel(HIS_TTableModel aModel)
    {
    	iTableModel = aModel;
    	setModel(iTableModel);
    }
    
    /**
     * Expects exactly sAntCols entries, one per model column, each holding the wanted view
     * position or -1 to hide; any other length leaves the table unchanged. The first pass adds or
     * removes columns, the second moves them into place.
     */
    public void initializeTableColumns(Vector<Integer> aShownColumns)
    {
    	if(aShownColumns.size()!=sAntCols)
    		return;
    	
    	int showncols= 0;
    	//set correct visible columns
    	for(int i=0;i<aShownColumns.size();i++)
    	{
    		if(aShownColumns.elementAt(i).intValue() != -1)
    		{
    			showncols++;
    		    if(convertColumnIndexToView(i) == -1)
    		    {
    		    	// add column
    		    	this.addColumn(iTableColumns[i]);
    		    }
    		}
    		else
    		{
    			if(convertColumnIndexToView(i) != -1)
    			{
    				// disappear a column
    				this.removeColumn(iTableColumns[i]);
    			}
    		}
    	}
    	
    	//set the correct column order
    	int[] colorder = new int[showncols]; 
    	// colorder maps view position to model index, so the non -1 entries must be distinct
    	// values from 0 to showncols - 1. Example: model 3 at 0, 6 at 1 and 4 at 2 give colorder
    	// {3, 6, 4}.
    	for(int i=0;i<aShownColumns.size();i++)
    	{
    	   int order = aShownColumns.elementAt(i).intValue();
    	   if(order != -1)
    	   {
    		   colorder[order]= i;
    	   } 
    	}
    	
    	TableColumnModel model= this.getColumnModel();
    	
    	// Positions are filled from left to right. Each column moves left from its current index
    	// to j, which only shifts columns at j or later, so the ones already placed stay put.
    	for(int j=0;j<showncols;j++)
    	{
    		int index = convertColumnIndexToView(colorder[j]);
    		if(index>=0)// -1 means invalid column ==> don't move it.
                model.moveColumn(index,j);
    	}
    }
    /**
     * Method getColumns.
     * @return Vector
     */
    public Vector<Integer> getColumns()
    {
    	// Builds the format that initializeTableColumns reads: the index is the model column and
    	// the value is its view position, or -1 when it isn't shown; columns with no TableColumn
    	// object stay -1.
    	Vector<Integer> shown = null;
    	shown= new Vector<Integer>(sAntCols);
    	for(int i=0;i<sAntCols;i++)
    	{
    	  shown.addElement(-1);	
    	}
    	for(int i=0;i<sAntCols;i++)
    	{
    	   TableColumn col =iTableColumns[i];
    	   if(col!=null) // shows whether it is visible
    	   {
    		  int index= convertColumnIndexToView(col.getModelIndex());
    		  // index is integer that shows whether field i is visible and in what column
    		  if(index!=-1)
    		     shown.setElementAt(index,col.getModelIndex() );
    	   }
    	}
    	return shown;
    }
    
    /**
     * Adds the column at model index aColumn if it isn't shown, then moves it to view position
     * aWidth.
     */
    public void ShowColumn(int aColumn, int aWidth)
    {
    	int currentpos = convertColumnIndexToView(aColumn);
    	if(currentpos == -1)
    	{
    		this.addColumn(iTableColumns[aColumn]);
    		currentpos = convertColumnIndexToView(aColumn);
    	}
    	if(currentpos != aWidth)
    		this.moveColumn(currentpos,aWidth);
    }
    
    public void HideColumn(int aColumn)
    {
    	int currentpos = convertColumnIndexToView(aColumn);
    	if(currentpos != -1)
    	{
    		this.removeColumn(iTableColumns[aColumn]);
    	}
    } 
    
    
    public  TableColumn getTableColumn(int columnIndex)
    {
    	return iTableColumns[columnIndex];
    }
    
    
    /**
     * Default visibility at construction: columns 0, 1, 2, 5 and 12 to 15 are hidden and the rest
     * are shown; any index outside 0 to 17 counts as shown.
     */
    public boolean IsColVisible(int col)
    {
    	boolean result = false;
    	switch (col)
    	{
    		case 0 /*ID*/:              result = false; break;
    		case 1:                     result = false; break;
    		case 2:                     result = false; break;
    		case 3 /*TaskName*/:        result = true; break;
    		case 4 /*TicketName*/:	result = true; break;
    		case 5 /*Ticket Spec*/:  result = false; break;
    		case 6 /*JobFolderName*/:   result = true; break;
    		case 7 /*FileName*/:        result = true; break;
    		case 8 /*Started*/:         result = true; break;
    		case 9 /*Finished*/:	        result = true; break;
    		case 10 /*Operator*/:       result = true; break;
    		case 11 /*Status*/:		result = true; break;
    		case 12:		result = false; break;
    		case 13:		result = false; break;
    		case 14:		result = false; break;
    		case 15:		result = false; break;
    		case 16 /*Order Id*/:		  result = true; break;
    		case 17 /*SubOrder Id*/:		result = true; break;
    		default:		result = true; break;
    	}
    	
    	return result;
    }
	/*
	 * (non-Javadoc)
	 * @see BG_IFreeable#BGFree()
	 */
	public void BGFree() 
	{
		// Each renderer component is passed to BG_TFree.BGFree, and the helper skips null ones.
		free(iStringRenderer);
		free(iLaunchedRenderer);
		free(iStateRenderer);
	}
	
	private void free(JComponent aComp)
	{
		if(aComp != null)
		{
			BG_TFree.BGFree(aComp);
		}
		aComp = null;
	}
	
	/**
	 * Preferred pixel widths for the hand-built columns; column 0 gets only 5, and any column
	 * without a case gets 100.
	 */
	private int getColumnWidth(int aColumn)
	{
		switch(aColumn)
		{
			case 0:
				return 5;
			case 3:
			case 4:
				return 120;
			case 5:
				return 100;
			case 6:
			case 7:
				return 80;
			case 8:
			case 9:
				return 100;
			case 10:
				return 80;
			case 11:
				return 60;
			default:
				return 100;
		}
	}
	
	/**
	 * Columns 8 and 9 use the date renderer, 11 the status icon renderer, 2 the translating
	 * renderer and every other column the plain string renderer. One instance of each is shared by
	 * all the columns that use it.
	 */
	private TableCellRenderer getRenderer(int aColumn)
	{
		switch(aColumn)
		{
			case 0:
				return iStringRenderer;
			case 2:
				return iTaskNameRenderer;
			case 3:
				return iStringRenderer;
			case 4:
				return iStringRenderer;
			case 5:
				return iStringRenderer;
			case 6:
			case 7: //File name
				return iStringRenderer;
			case 8:
			case 9:
				return iLaunchedRenderer;
			case 10:
				return iStringRenderer;
			case 11:
				return iStateRenderer;
			case 12:
				return iStringRenderer;
			default:
				return iStringRenderer;
		}
	}
	
	private class StringRenderer extends BG_TDefaultTableCellRenderer
	{
        public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean isSelected, boolean hasFocus, int row, int column) {
            // The value is cast to String and shown as both text and tooltip; null shows as empty.
            super.getTableCellRendererComponent(aTable, aValue, isSelected, hasFocus, row, column);
            String value = "";
            if (aValue != null) 
            {
            	value = (String) aValue;
            }
            setToolTipText(value);
            setText(value);
            return this;
        }
	}
	
	private class TaskNameRenderer  extends BG_TDefaultTableCellRenderer
	{
        public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(aTable, aValue, isSelected, hasFocus, row, column);
            String value = "";
            if (aValue != null) 
            {
            	try
            	{
            		// The cell value is used as a localization key; if translation throws, the raw
            		// value is shown instead.
            		value = Loc.translate((String) aValue);
            	}
            	catch (Exception e)
            	{
            		value = (String) aValue;
            	}
            }

            setText(value);
            setToolTipText(value);
            return this;
        }
	}
	
	private class StateRenderer extends BG_TDefaultTableCellRenderer
	{
        public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(aTable, aValue, isSelected, hasFocus, row, column);
            // A null state clears text and tooltip and sets an icon built from an empty name.
            if (aValue == null) 
            {
                setText("");
                setToolTipText("");
                setIcon(new BG_TImageIcon(""));
            }
            else 
            {
            	// The value is a Short status code compared with the task manager constants, and
            	// error and exception share the failed icon. The status is shown only through icon
            	// and tooltip, so the text is cleared.
            	Short state = ((Short) aValue);
            	if (state.equals(TM_IIF.sTESOK))
                {
                	setToolTipText(Loc.translate("tasks.state.ok"));
                    setIcon(BG_TImageIcon.LoadImageFor("status_successfully_done"));
                }
                else if (state.equals(TM_IIF.sTESWarning))
                {
                    setToolTipText(Loc.translate("tasks.state.warning"));
                    setIcon(BG_TImageIcon.LoadImageFor("status_warning_done"));
                }
                else if (state.equals(TM_IIF.sTESChainFailed))
                {
                    setToolTipText(Loc.translate("tasks.state.chainfailed"));
                    setIcon(BG_TImageIcon.LoadImageFor("status_workflow_failed"));
                }
                else if (state.equals(TM_IIF.sTESError))
                {
                    setToolTipText(Loc.translate("tasks.state.error"));
                    setIcon(BG_TImageIcon.LoadImageFor("status_failed"));
                }
                else if (state.equals(TM_IIF.sTESException))
                {
                    setToolTipText(Loc.translate("tasks.state.exception"));
                    setIcon(BG_TImageIcon.LoadImageFor("status_failed"));
                }
                else if (state.equals(TM_IIF.sTESCanceled))
                {
                    setToolTipText(Loc.translate("tasks.state.canceled"));
                    setIcon(BG_TImageIcon.LoadImageFor("status_cancelled"));
                }
                else if (state.equals(TM_IIF.sTESASync))
                {
                    setToolTipText(Loc.translate("tasks.state.async"));
                    setIcon(BG_TImageIcon.LoadImageFor("status_running"));
                }

            	setText("");
            }


            setHorizontalAlignment(JLabel.CENTER);
            return this;
        }
	}
	
	private class LaunchedRenderer extends BG_TDefaultTableCellRenderer
	{
        /**
         * Each renderer instance keeps one table date format for all the cells it paints.
         */
        private DateFormat iDateFormat = BG_TDateFormats.getTableInstance();
	    public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean isSelected, boolean hasFocus, int row, int column) 
        {
            super.getTableCellRendererComponent(aTable, aValue, isSelected, hasFocus, row, column);
            String value = "";
            if (aValue != null) 
            {
            	// The cell shows the short table format, while the tooltip shows the longer
            	// Date.toString form.
            	Date date = (Date) aValue;
            	value = iDateFormat.format(date);
            	setToolTipText(date.toString());
            }
            else
            {
            	setToolTipText("");
            }

            setText(value);
            return this;
        }	    
	}

}
