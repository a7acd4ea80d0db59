package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IHistory;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IHistory_Element;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The History Table. Show history information and allow to select records or set to active.
 */
class PS_HistoryTable extends JTable
{

	// Annotation added when a measurement is adjusted
	public static String kAnnotationAdjustMeasurement = "Adjust Measurement";
	
	// PressSync Calc error codes for removing the active record or the active setup.
	static int kERR_PSCALCLIB_REMOVEACTIVERECORD = -808;
	/**
	 * These codes are compared with the library error number in removeHistoryRecordButton.
	 */
	static int kERR_PSCALCLIB_REMOVEACTIVESETUP  = -809;	

	/** The document */
	private PS_TDocument mParentDoc;
	
	/** The history table model */
	private PS_HistoryTableModel mTableModel;
	
	/** True once a library message has been shown while painting the table */
	private boolean mErrorShown = false;
		
    /**
     * Constructor
     */
    public PS_HistoryTable( PS_TDocument doc )
    {
    	// The document must be set before initTable, which reads the curve set through it.
    	mParentDoc = doc;
    	initTable();
    }
    
    
    /**
     * Calculate column width for fully localized history action string
     */
    static int getLargestHistoryActionStringWidth()
    {
		// Width is the largest preferred width of the five translated action strings plus 5
		// pixels. It is measured in a fresh label's default font.
		int defaultWidth = 0;
    	JLabel label = new JLabel();
		label.setText( Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.action.measurement_testchart") );
	    if( defaultWidth < label.getPreferredSize().width )
	    	defaultWidth = label.getPreferredSize().width;
		label.setText( Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.action.measurement_controlstrip") );
	    if( defaultWidth  < label.getPreferredSize().width )
	    	defaultWidth = label.getPreferredSize().width;
		label.setText( Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.action.measurement_CGATS") );
	    if( defaultWidth  < label.getPreferredSize().width )
	    	defaultWidth = label.getPreferredSize().width;
		label.setText( Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.action.setupchange") );
	    if( defaultWidth  < label.getPreferredSize().width )
	    	defaultWidth = label.getPreferredSize().width;
		label.setText( Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.action.strategychange") );
	    if( defaultWidth < label.getPreferredSize().width )
	    	defaultWidth = label.getPreferredSize().width;
		defaultWidth += 5;
		return defaultWidth;
    }
    

    /**
     * Calculate column width for history action string
     */
    static  int getDefaultHistoryActionStringWidth()
    {
		// Width is the largest preferred width of the three shorter action strings plus 5 pixels.
		int defaultWidth = 0;
    	JLabel label = new JLabel();
		label.setText( Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.action.measurement_CGATS") );
	    if( defaultWidth < label.getPreferredSize().width )
	    	defaultWidth = label.getPreferredSize().width;
		label.setText( Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.action.setupchange") );
	    if( defaultWidth  < label.getPreferredSize().width )
	    	defaultWidth = label.getPreferredSize().width;
		label.setText( Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.action.strategychange") );
	    if( defaultWidth < label.getPreferredSize().width )
	    	defaultWidth = label.getPreferredSize().width;
		defaultWidth += 5;
		return defaultWidth;
    }
    
    /**
     * Calculate column width for history date and time format
     */
    static int getDefaultDateTimeStringWidth()
    {
		// Width is that of a sample timestamp string with a trailing space, in the default label
		// font.
		int defaultWidth = 0;
		JLabel label = new JLabel();
		label.setText( "2017-02-01T11:11:11+12 ");
	    if( defaultWidth  < label.getPreferredSize().width )
	    	defaultWidth = label.getPreferredSize().width;
		return defaultWidth;
	}
	
	
	/**
	 * Get the history table model
	 * @return PS_HistoryTableModel
	 */
	public PS_HistoryTableModel getHistoryTabelModel() { return mTableModel; }
	
	

	/**
     * The user clicks on the Active button.
     */
    public void setActiveButtonSelected()
    {
    	int row = getSelectedRow();
    	if (row < 0) return;
    	PSC_IHistory_Element record = (PSC_IHistory_Element) mTableModel.getValueAt(row, 0);

    	// Reset to history record
    	try 
    	{
    		mParentDoc.getCurveSet().restoreCurveSetFromHistory(record, true);
    	} 
    	catch( PSC_TCurveSet.CPressSyncCalc_Exception e ) 
    	{
    		// An error aborts the action. A warning is shown and the action continues.
    		if( e.isError() )
    		{
    			Msg.error(PS_HistoryTable.this, e.getLocalizedMessage());
    			return;
    		}
    		else
    			Msg.warning( PS_HistoryTable.this, e.getLocalizedMessage() );
    	}

    	// Update the Table data
    	UpdateData();
    	// UpdateData replaces the model and fires a full data change, which clears the selection.
    	// This reselects the same row index.
    	changeSelection(row,0,false,false);
    }
    
    /**
     * Edit the measurement selected in the history table
     */
    public void  editButtonSelected()
    {
    	int row = getSelectedRow();
    	if (row < 0) return;
    	PSC_IHistory_Element record = (PSC_IHistory_Element) mTableModel.getValueAt(row, 0);

        // Check if record has measurements associated with it
        if(record.getHistoryActionType() != PSC_IHistory_Element.HistoryAction.MEASUREMENT)
        	return;
        
        // Modify the measurement.
        PSC_IMeasurement meas = mParentDoc.getCurveSet().modifyMeasurementFromHistory(record, false);
        // Null means there is no measurement to edit.
        if(meas==null)
        	return;
        if (mParentDoc.GetDocumentType() == ICPro_TAbstractDocument.sPressSyncDoc)
        	mParentDoc.EditItem(meas, record);
    }
    
    
    
    /**
     * Shows the measurement belonging to a given history record
     */
    public void showInfoButtonSelected()
    {
    	int row = getSelectedRow();
    	if (row < 0) return;
    	// Any column index returns the same record.
    	PSC_IHistory_Element record = (PSC_IHistory_Element) getModel().getValueAt(row, 0);
    	
    	PSC_IHistory history = null;
    	try 
    	{
			history = mParentDoc.getCurveSet().getHistory();
		} 
    	catch( PSC_TCurveSet.CPressSyncCalc_Exception e ) {
    		if( e.isError() ) {
    			Msg.error( PS_HistoryTable.this, e.getLocalizedMessage() );
    			return;
			}
			else {
				Msg.warning( PS_HistoryTable.this, e.getLocalizedMessage() );
				return;
    		}
		}
    		
        // Handle info button on measurement
        if(record.getHistoryActionType() == PSC_IHistory_Element.HistoryAction.MEASUREMENT)
        {
            if(history.getMeasurement(record) != null)
            {
            	PS_MeasurementFrame measFrame = null;
            	try 
            	{
					measFrame = new PS_MeasurementFrame(mParentDoc,record);
				}  
            	catch( PSC_TCurveSet.CPressSyncCalc_Exception e ) {
        			if( e.isError() )
        			{
        				Msg.error( PS_HistoryTable.this, e.getLocalizedMessage() );
        				return;
        			}
        			else
        			{
        				Msg.warning( PS_HistoryTable.this, e.getLocalizedMessage() );
        				return;
        			}
				}
                measFrame.setLocationRelativeTo(mParentDoc);
                measFrame.setVisible(true);
            } 
        }
        // Handle info button on setup change
        else if(record.getHistoryActionType() == PSC_IHistory_Element.HistoryAction.SETUP_CHANGE)
        {
            PSC_ISetup setup = history.getSetup(record);
            if(setup != null)
            {
                String title = mParentDoc.getTitle() + " History: " + record.getDateTimeDisplay();
                PS_SetupDialog setupDialog = new PS_SetupDialog(mParentDoc,Dialog.ModalityType.DOCUMENT_MODAL, 
                		title, setup, true);
                setupDialog.setLocationRelativeTo(mParentDoc);
                setupDialog.setVisible(true);
            }
        } else if(record.getHistoryActionType() == PSC_IHistory_Element.HistoryAction.STRATEGY_CHANGE) {
        	
        	PS_TPreviewPressSyncStrategyDialog previewPressSyncStrategyDialog = 
        			new PS_TPreviewPressSyncStrategyDialog(mParentDoc, Dialog.ModalityType.DOCUMENT_MODAL, record, null);
        	previewPressSyncStrategyDialog.setLocationRelativeTo(mParentDoc);
        	previewPressSyncStrategyDialog.setVisible(true);
        }
    }
    
    
    /**
     *  Removes the selected history record from the table
     */
    public void removeHistoryRecordButton()
    {
    	int row = getSelectedRow();
    	if (row < 0) return;
    	PSC_IHistory_Element historyElement = (PSC_IHistory_Element) getModel().getValueAt(row, 0);
    	try 
    	{
			mParentDoc.getCurveSet().removeHistoryRecord(historyElement);
		} 
    	catch( PSC_TCurveSet.CPressSyncCalc_Exception e ) 
    	{
    		// The two known library codes map to specific messages. Any other code gets the
    		// generic removal error.
    		final int errorCode = e.getErrorNr();
    		if (errorCode==kERR_PSCALCLIB_REMOVEACTIVERECORD)
    			Msg.error(PS_HistoryTable.this, "dgceditor.prsync.ERR_REMOVEACTIVERECORD" );
    		else if (errorCode==kERR_PSCALCLIB_REMOVEACTIVESETUP)
    			Msg.error(PS_HistoryTable.this, "dgceditor.prsync.ERR_REMOVEACTIVESETUP" );
    		else
    			Msg.error(PS_HistoryTable.this, "dgceditor.prsync.ERR_REMOVERRORUNKNOWN" );
    	}
    	// The table is refreshed even when removal failed.
    	UpdateData();
    }
    
    
    /**
     * Update the Table with data from the currentCurveSet
     */
    public void UpdateData() 
    {
    	PSC_IHistory_Element[] historyElements = null;
    	try 
    	{
			historyElements = mParentDoc.getCurveSet().getHistory().getHistoryElements(true);
		}
    	catch( PSC_TCurveSet.CPressSyncCalc_Exception e ) 
    	{
    		// Unlike the other handlers, a failure here is only printed and not shown to the user.
    		e.printStackTrace();
    		historyElements = new PSC_IHistory_Element[0];
		}

    	mTableModel.setModel(historyElements);
        mTableModel.fireTableDataChanged();
    }
    

    /**
     * Init the table with content
     */
    public void initTable()
    {
    	// Init Model
		PSC_IHistory_Element[] historyElements = null;
		try 
		{
			historyElements = mParentDoc.getCurveSet().getHistory().getHistoryElements(true);
		} 
		catch( PSC_TCurveSet.CPressSyncCalc_Exception e ) 
		{
			// An error aborts table setup. A warning is shown and setup continues.
			if( e.isError() )
			{
				Msg.error( PS_HistoryTable.this, e.getLocalizedMessage() );
				return;
			}
			else
			{
				Msg.warning( PS_HistoryTable.this, e.getLocalizedMessage() );
				historyElements = new PSC_IHistory_Element[0];
			}
		}
        // The model must be set before the columns are configured, because the column model is
        // created from the model's column count.
        mTableModel = new PS_HistoryTableModel(historyElements);
        setModel(mTableModel);

        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setShowGrid(true);
        setGridColor( new Color(230,230,230) );
        setRowHeight(21);
        
        TableCellRenderer headerRenderer = this.getTableHeader().getDefaultRenderer();
                
        // Column state      
        TableColumnModel colModel = this.getColumnModel();   
        TableColumn column = colModel.getColumn(0);
        column.setHeaderRenderer( new JLabelTableCellRenderer(headerRenderer) );
        JLabel lab = new JLabel( new BG_TImageIcon("flag_white.png") ); // Set icon picture for state records 
        lab.setToolTipText( Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.state_tooltip") );
        column.setHeaderValue(lab);        
        column.setCellRenderer(new HistoryCellRenderer());
        // The state column holds only an icon and is fixed at 30 pixels.
        final int kDefaultWidth = 30;
        column.setMinWidth(kDefaultWidth);
        column.setPreferredWidth(kDefaultWidth);
        column.setMaxWidth(kDefaultWidth);
        column.setResizable(false);

        
        // Column actions
        // This column has a minimum width that is used when table View is sized less than minimum, showing 
        // a horizontal scroll bar
        // Maximum width is set to the width of a fully localized string of a Measurement action. This keeps the column from becoming
        // very big when the window is resized.
        column = colModel.getColumn(1);
        column.setHeaderRenderer( new JLabelTableCellRenderer(headerRenderer) );
        lab = new JLabel(mTableModel.getColumnName(1));    
        lab.setToolTipText( Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.action_tooltip") );
        column.setHeaderValue(lab);
        column.setCellRenderer(new HistoryCellRenderer());
        // Minimum and preferred widths fit the three shorter action strings. The maximum fits all
        // five, including the measurement labels, so the column stops growing at the widest
        // translated action.
        int defaultWidth = getDefaultHistoryActionStringWidth();
        column.setMinWidth(defaultWidth);
        column.setPreferredWidth(defaultWidth);
        defaultWidth = getLargestHistoryActionStringWidth();
        column.setMaxWidth(defaultWidth);        
        
        // Column curves
        column = colModel.getColumn(2);
        column.setHeaderRenderer( new JLabelTableCellRenderer(headerRenderer) );
        lab = new JLabel(mTableModel.getColumnName(2));
        lab.setToolTipText( Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.curves_tooltip") );
        column.setHeaderValue(lab);
        column.setCellRenderer(new HistoryCellCurvesRenderer());
        // Using the calculateColumnWidth to set the colum
        // This is a heavy loop, rendering each cell. A better solution should be used.
        defaultWidth = calculateColumnWidth(PS_HistoryTable.this,2);
        column.setMinWidth(defaultWidth);
        column.setPreferredWidth(defaultWidth);
        column.setResizable(true);
                
        // Column date-time
        column = colModel.getColumn(3);
        column.setHeaderRenderer( new JLabelTableCellRenderer(headerRenderer) );
        lab = new JLabel(mTableModel.getColumnName(3));
        lab.setToolTipText( Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.date_tooltip") );
        column.setHeaderValue(lab);
        column.setCellRenderer(new HistoryCellRenderer());
        // The date column is fixed at its preferred width as its maximum, so a display string
        // longer than the sample is clipped.
        defaultWidth = getDefaultDateTimeStringWidth();
        column.setPreferredWidth(defaultWidth);
        column.setMaxWidth(defaultWidth);
        
        // Allow horizontal scrollbars
        setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    }
    

	/**
	 * Calculates the largest preferred width of the rendered cells in a column.
	 * @param table
	 * @param column
	 * @return the largest preferred cell width
	 */
	public static int calculateColumnWidth( JTable table, int column )
	{
		int defaultWidth = 0;
		int numRows = table.getRowCount();
		for ( int row = 0; row < numRows; row++) 
		{
		    int rowWidth = table.getCellRenderer(row, column).getTableCellRendererComponent(table, table.getValueAt(row, column), false, false, row, column).getPreferredSize().width;
		    if (rowWidth>defaultWidth) defaultWidth = rowWidth;
		}
		return defaultWidth;
	}
    
    /**
     *  History Table Model for PS_HistoryTable
     */
    class PS_HistoryTableModel extends AbstractTableModel 
    {
    	/** The History Elements delivered from the PressSync Calc Library */
    	private PSC_IHistory_Element[] mHistoryElements;
    	
        private String[] columnNames = { Loc.translate(""),
				Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.action"),
				Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.curves"),
				Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.date") };

        private PSC_ISetup mActiveSetup;
        private PSC_IHistory_Element mActiveRecord;

        /**
         * Constructor, base the model on the given history elements
         */
        PS_HistoryTableModel(PSC_IHistory_Element[] pHistoryElements) 
        {        	
        	setModel(pHistoryElements);
        }
        
        
        /**
         * Set the History Element to show
         * @param pHistoryElements
         */
        void setModel( PSC_IHistory_Element[] pHistoryElements )
        {
        	mHistoryElements = pHistoryElements;
        	mActiveRecord = null;

        	// Keep the active Setup
        	try 
        	{
        		// If this fails, the new elements are already in place and the previous active
        		// setup is kept.
        		mActiveRecord = mParentDoc.getCurveSet().getHistory().getActiveHistoryRecord();
        		mActiveSetup = mParentDoc.getCurveSet().getHistory().getSetup(mActiveRecord);
        	} 
        	catch( PSC_TCurveSet.CPressSyncCalc_Exception e ) 
        	{
        		if( e.isError() )
        			Msg.error( PS_HistoryTable.this, e.getLocalizedMessage() );
        		else
        			Msg.warning( PS_HistoryTable.this, e.getLocalizedMessage() );
        		return;
        	}
        }
        
        
        /**
         * Checks if a given row is the current setup
         */
        public boolean isCurrentSetup(int row)
        {
            // True only for setup-change rows whose setup equals the active setup.
            if(mTableModel.hasActiveSetup(row) && mHistoryElements[row].getHistoryActionType() == PSC_IHistory_Element.HistoryAction.SETUP_CHANGE)
            	return true;
            return false;
        }
        
        
        /**
         * Checks if a given record is the active one.
         */
        public boolean isActiveRecord(int row)
        {
        	boolean isActive = false;
            if(row < 0 || row >= mHistoryElements.length) // Should never happen
            	return false;
        	try 
        	{
        		isActive = mParentDoc.getCurveSet().getHistory().isActiveHistoryRecord(mHistoryElements[row]);
        	} 
        	catch(PSC_TCurveSet.CPressSyncCalc_Exception e ) 
			{
        		// A library failure is treated as not active.
        		isActive = false;
			}
        	return isActive;
        }
        
        
        /**
         * Checks if a given record is Measurement type
         */
        public boolean isMeasurementRecord(int row)
        {
            if(row < 0 || row >= mHistoryElements.length) // Should never happen
            	return false;
            return (mHistoryElements[row].getHistoryActionType() == PSC_IHistory_Element.HistoryAction.MEASUREMENT);
        }
        
        
        /**
         * Get the last measurement record in the History table.
         * @return  PSC_IHistory_Element
         */
        public PSC_IHistory_Element getLastMeasurementRecord()
        {
            // Returns the first measurement in array order, so it is the last one only if the
            // elements are ordered newest first.
            for(PSC_IHistory_Element record : mHistoryElements)
            	if(record.getHistoryActionType() == PSC_IHistory_Element.HistoryAction.MEASUREMENT)
            		return record;
            return null;
        }
        
        
        /**
         * Checks if a given row has same Setup as the active Setup
         */
        public boolean hasActiveSetup(int row)
        {
            // Without an active setup every row counts as matching, so all actions are drawn in
            // black.
            if(mActiveSetup == null) // Should never happen
            	return true;
            if(row < 0 || row >= mHistoryElements.length) // Should never happen
            	return false;
            
            PSC_ISetup setup = null;
            try 
            {
				setup = mParentDoc.getCurveSet().getHistory().getSetup(mHistoryElements[row]);
			} 
            catch( PSC_TCurveSet.CPressSyncCalc_Exception e ) 
            {
    			// Called while painting every cell, so the message is shown only once.
    			if( !mErrorShown )
    			{
    				mErrorShown = true;
    				if( e.isError() )
    					Msg.error( PS_HistoryTable.this, e.getLocalizedMessage() );
    				else
    					Msg.warning( PS_HistoryTable.this, e.getLocalizedMessage() );
    			}

			}
            // Compares the row's setup with the active setup.
            return mActiveSetup.equals(setup);
        }
        
        
        /**
         * Get number of table columns
         */
        public int getColumnCount() {
            return columnNames.length;
        }
        
        
        /**
         * Get number of table rows
         */
        public int getRowCount() {
        	return mHistoryElements.length;
        }

        
        /** 
         * Get name of a table column
         */
        public String getColumnName(int col) {
            return columnNames[col];
        }
        
        
        /**
         * Get value at table row,column
         */
        public Object getValueAt(int row, int col) {
        	// Every column returns the whole history record. The renderers pick the field to show
        	// by column index.
        	return mHistoryElements[row];
        }
    }
    
    
    /**
     * Table Cell Renderer for History Table
     */
    class HistoryCellRenderer extends JLabel implements TableCellRenderer 
    {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) 
        {
        	this.setBorder( new EmptyBorder(4, 4, 4, 4) );
        	PSC_IHistory_Element record = (PSC_IHistory_Element)value;        	

        	setHorizontalAlignment(SwingConstants.LEFT);
        	// The renderer is one shared label for all cells, so icon and text are cleared first.
        	// Otherwise a cell with no icon, such as an inactive completed row, would keep the
        	// previous cell's icon.
        	this.setIcon(null);
        	setText("");
        	// Actions whose setup differs from the active setup are drawn in gray.
        	boolean currentSetup = mTableModel.hasActiveSetup(row);        	
        	try
        	{
            	switch (col)
            	{
            		case 0: // Row state
            		{
            			// An incomplete measurement has no curve set yet. The icons are: active
            			// and incomplete gives a red pencil flag, active gives a green flag,
            			// inactive and incomplete gives a pencil, inactive and complete gives no
            			// icon.
            			boolean noCurveSet = (record.getHistoryActionType() == PSC_IHistory_Element.HistoryAction.MEASUREMENT && !record.isCompletedMeasurement()); // No curve set on measurements
            			if(mParentDoc.getCurveSet().getHistory().isActiveHistoryRecord(record)) // Active State
            			{
            				if (noCurveSet)
            					setIcon( new BG_TImageIcon("flag_red_pencil.png"));
            				else
            					setIcon( new BG_TImageIcon("flag_green.png"));
            			}
            			else if (noCurveSet)
            			{
            				setIcon( new BG_TImageIcon("pencil_small.png"));
            			}
            			
            		} break;
        		
            		// Action column
            		case 1:
            		{
            			String action;
            			action = historyActionToString(record);
            			setText(action);
            			if (currentSetup)
            				setForeground( Color.BLACK );
            			else
            				setForeground( Color.GRAY );
            		} break;
        		

            		// Date Time
            		case 3:
            		{
            			String dateTime = record.getDateTimeDisplay();
            			setText(dateTime);
            		} break;
            	}
        	}
        	catch( PSC_TCurveSet.CPressSyncCalc_Exception e ) 
        	{
    			// Painting repeats for every cell, so the message is shown only once.
    			if( !mErrorShown )
    			{
    				mErrorShown = true;
    				if( e.isError() )
    					Msg.error( PS_HistoryTable.this, e.getLocalizedMessage() );
    				else
    					Msg.warning( PS_HistoryTable.this, e.getLocalizedMessage() );
    			}

			}
        	
            // Selected cells paint their own gray background, so they must be opaque. Unselected
            // cells are transparent and let the table background show.
            if (isSelected) {
                setOpaque(true);
                setBackground(new Color(200,200,200));
            } else {
                setOpaque(false);
                setBackground(Color.white);
            }
            return this;
        }
        
        /**
         * Returns the action string from a given History Record   
         * @param record
         * @return
         */
		private String historyActionToString(PSC_IHistory_Element record)
		{
			String action;
			if (record.getHistoryActionType() == PSC_IHistory_Element.HistoryAction.MEASUREMENT) // Measurement
			{
				PSC_IMeasurement meas = null;
				try 
				{
					meas = mParentDoc.getCurveSet().getHistory().getMeasurement(record);
				}
				catch( PSC_TCurveSet.CPressSyncCalc_Exception e ) 
				{
	    			// Called while painting, so the message is shown only once.
	    			boolean showMessage = !mErrorShown;
	    			mErrorShown = true;
	    			if( e.isError() )
	    			{
	    				if( showMessage )
	    					Msg.error( PS_HistoryTable.this, e.getLocalizedMessage() );
	    				// On a library error the action text is null, so the cell shows no text.
	    				return null;
	    			}
	    			else if( showMessage )
	    				Msg.warning( PS_HistoryTable.this, e.getLocalizedMessage() );
				}
				if (meas!=null )
				{
					// in case a measurement got modified add additional text to record action
					if (meas.getDescription().contains(PS_HistoryTable.kAnnotationAdjustMeasurement))
						action = Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.action.measurementAdjusted");
					else if(meas.getType() == PSC_IMeasurement.Type.TEST_CHART)
						action = Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.action.measurement_testchart");
					else if(meas.getType() == PSC_IMeasurement.Type.CONTROL_STRIP)
						action = Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.action.measurement_controlstrip");
					else if(meas.getType() == PSC_IMeasurement.Type.FROM_CGATS)
						action = Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.action.measurement_CGATS");
					else
						action = "Invalid Measurement Type";
				} 
				else
				{
					// A measurement record without a measurement shows an empty action.
					action = "";
				}
			} 
			else if (record.getHistoryActionType() == PSC_IHistory_Element.HistoryAction.SETUP_CHANGE) // Setup
			{
				action = Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.action.setupchange");
			} 
			else if (record.getHistoryActionType() == PSC_IHistory_Element.HistoryAction.STRATEGY_CHANGE) // Strategy
			{
				action = Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.action.strategychange");
			} 
			else // Invalid record
			{
				action = "Invalid Action";
			}
			return action;
		}
    }
    
    
    /**
     * Get label component for the newly created curve for the "ink" and specify the min/max width.
     * @param aCurve "Pressync curve for label"
     * @param ink "Cms_TInk cyan"
     * @param minWidth Minimum width of label
     * @param maxWidth Maxim um width of label including the ink icon
     * @param fullName "use the full name for label"
     * @returns JLabel
     */
    public JLabel getCurveNameLabelForInk(PSC_TPressSyncCurve aCurve, Cms_TInk ink, int minWidth, int maxWidth, boolean fullName)
    {
    	// First show the Ink color icon
		ICPro_TInkIcon icon = new ICPro_TInkIcon(ink, 5, 12);
		// HTML lets part of the label be bold.
		String COMMENT="<html><b>";
		String NOLINEARCOMMENT="</b>";
		String _curveEnd="</html>";
    		
    	String curveName;

    	// Linear curves show a fixed "LIN" tag. Other curves show the basic label in bold followed
    	// by the extra parameters in plain text.
    	if (aCurve.isLinear())
    	{
    		curveName = COMMENT+"LIN"+NOLINEARCOMMENT+_curveEnd;
    	}
    	else 
    	{
    		curveName = COMMENT+aCurve.getBasicPressSyncCurveLabelNoMinMax()+NOLINEARCOMMENT + aCurve.getPressSyncCurveLabelExtraParams()+_curveEnd; 
    	}

    	JLabel curveNameLabel = new JLabel();
		curveNameLabel.setIcon(icon);
		curveNameLabel.setText(curveName);
		curveNameLabel.setIconTextGap(1);
		
        Dimension preferredLabelWidth = curveNameLabel.getPreferredSize();
        Dimension labelDim =curveNameLabel.getPreferredSize();
        int finalWidth;
        // The label is sized to the larger of minWidth and maxWidth, so a max below the min never
        // shrinks it.
        if (maxWidth>minWidth)
        	finalWidth = maxWidth;
        else
        	finalWidth = minWidth;
        // When the label with its extra parameters is wider than the final width, it is shortened.
        // With fullName only the basic label plus an ellipsis is kept; otherwise only an ellipsis.
        if (preferredLabelWidth.width>finalWidth) // Is label bigger than the final width then force BasicPressSyncCurveLabelNoMinMax
        {
        	if(fullName)
        	{
        		curveName = aCurve.getBasicPressSyncCurveLabelNoMinMax();
        		curveName = COMMENT+curveName+NOLINEARCOMMENT+"...</html>";
        		curveNameLabel.setText(curveName);
        	}
        	else
        	{
        		curveName = "<html>...</html>";
        		curveNameLabel.setText(curveName);
        		curveNameLabel = new JLabel();
        	}
        }
    		
    	// Set min and max to specified value
        labelDim.width = minWidth;
        curveNameLabel.setMinimumSize(labelDim);
        labelDim.width = finalWidth;
        curveNameLabel.setPreferredSize(labelDim);
        curveNameLabel.setMaximumSize(labelDim);

        return curveNameLabel;
    }
    
    /**
     * Table Cell Curves Renderer for History Table
     */
    class HistoryCellCurvesRenderer extends JPanel implements TableCellRenderer 
    {

		public Component getTableCellRendererComponent(JTable table,Object value, boolean isSelected, 
				boolean hasFocus,	int row, int col) 
		{			
			// This renderer is installed only on the curves column. Any other column gets null.
			if(col != 2) // Only care for Curves
			{
				return null;
			}
			
			PSC_IHistory_Element record = (PSC_IHistory_Element) value;
			PSC_TInk[] inks = record.getPSStrategy().getInks();
			int numInks = inks.length;

			// Use JPanel with a BoxLayout because that will ensure
			// the components do not change size
			this.removeAll();
			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
			setBorder(new EmptyBorder(4, 4, 4, 4));
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			panel.setOpaque(false);
			
			// Usable width is the current column width minus the intercell spacing and the 4+4
			// pixel border insets. Example: a 200-pixel column with 1 pixel spacing leaves 200 - 1
			// - 8 = 191.
			int columnWidth =(int) (table.getColumnModel().getColumn(col).getWidth() - table.getIntercellSpacing().getWidth());
			Insets colPadding = getBorder().getBorderInsets(this);
			columnWidth -= (colPadding.left + colPadding.right);
						
			// Getting the count of non "other" inks.
			int nonOtherNumInks = 0;
			// Only inks that are not "other" inks get a label, so they alone divide the column
			// width. Example: six inks with two "other" inks give four shares.
			for(int i = 0; i < numInks; i++) 
			{
				PSC_TInk inkId = inks[i];
				Cms_TInk ink = mParentDoc.getCMSProxy().getCMSInk(inkId);
				if(!ink.isOtherInks())
				{
					nonOtherNumInks++;
				}
			}
			int maxLabelWidth = 30; // minimum label width
			int processInkSeparator = 6; // Extra space between process inks and extra inks
			int normalInkSeparator = 4;	
			Vector<JLabel> labels = new  Vector<JLabel>();
			int secondSectionStart =-1;
			boolean fullName = false;
			if(nonOtherNumInks > 0) {
				// found the second section and put the labels in the vector(easier to reuse the layout
				for(int i = 0; i < numInks; i++) 
				{
					PSC_TInk inkId = inks[i];
					Cms_TInk ink = mParentDoc.getCMSProxy().getCMSInk(inkId);
					if(!ink.isOtherInks()) 
					{
	
						// The index of the first non-process ink marks where the wider separator
						// goes. From then on every later ink uses the second-section sizing, even
						// if it is a process ink.
						if(secondSectionStart<0 && !ink.isProcessInk()) {
							secondSectionStart=labels.size();
						}
						// get the curve label component for this ink
						PSC_TPressSyncCurve aCurve = record.getPSStrategy().getPressSyncCurve(inkId);
						JLabel label = null;
						if(secondSectionStart >=0)
						{
							// Each second-section label gets an equal share of the column, but
							// never less than 30 pixels. When the share is clamped to 30, fullName
							// is false, so an oversized label shows only an ellipsis.
							int maxWidth =columnWidth/nonOtherNumInks; 
							if (maxWidth<maxLabelWidth)
							{
								fullName = false;
								maxWidth = maxLabelWidth;
							}
							else
								fullName = true;
							label =getCurveNameLabelForInk(aCurve, ink, maxLabelWidth, maxWidth, fullName);
						} else {
							// First section (process inks)all have same width except the ones that didn't fit the names.
							// Use the theoretical max width for 4 inks to calculate the width to use for non-process inks
							int maxWidth =columnWidth/nonOtherNumInks; 
							if (maxWidth<maxLabelWidth)
							{
								// Example: with a column of 150 pixels and six inks, 150/6 = 25 is
								// under 30, so the width becomes (150 - (6+4)*(6-4))/4 = 32. This
								// gives the process inks a share as if only four inks were shown,
								// minus room for the separators of the remaining inks.
								maxWidth = (columnWidth - (processInkSeparator+normalInkSeparator)*(nonOtherNumInks-4))/4;
							}
							
							label =getCurveNameLabelForInk(aCurve, ink, maxLabelWidth, maxWidth, true);
						}
						labels.add(label);
						
					}
				}
			}			

			// With no non-process ink among the shown inks, every label counts as first section
			// and only normal separators are added.
			if(secondSectionStart <0)
				// first section is only processinks or the first section has no names
				secondSectionStart = labels.size(); // No extra inks
			
			boolean displayedSecondSeparator = false;
			// Separators: 4 pixels between labels of the first section, 6 before the first label
			// of the second section, then 4 again. Example: C, M, Y, K, Spot1, Spot2 gives 4,4,4
			// between the process inks, 6 before Spot1 and 4 before Spot2. If the very first ink
			// is non-process, the row starts with a 6-pixel strut.
			for(int i = 0;i<labels.size();i++)
			{
				JLabel label = labels.get(i);
				if (i<secondSectionStart)
				{
					if (i>0)
						panel.add(Box.createHorizontalStrut(normalInkSeparator));
				}
				else if (!displayedSecondSeparator)
				{
					displayedSecondSeparator = true;
					panel.add(Box.createHorizontalStrut(processInkSeparator));
				}
				else
				{
					panel.add(Box.createHorizontalStrut(normalInkSeparator));
				}

				panel.add(label);
			}

			this.add(panel);
			// This will ensure that the width of the label components are not changed when the 
			// column width is changed. Instead the extra space will show at the end of the row
			this.add(Box.createHorizontalGlue());
            if (isSelected) {
                setOpaque(true);
                setBackground(new Color(200,200,200));
            } else {
                setOpaque(false);
                setBackground(Color.white);
            }
			
			return this;
		}
        
    }
    

}
