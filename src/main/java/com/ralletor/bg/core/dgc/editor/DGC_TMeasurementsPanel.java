/*
 * Shows the measured value pairs of a DGC handle as a two-column editable table, plus two fields
 * for entering a new point. SetMeasuredValues fills the table model from iDgc, formatted with two
 * decimals in the current density or percent mode. A committed cell edit goes through
 * DgcTableModel.setValueAt to iDgc.ChangeMeasuredValue, and the document then refreshes itself.
 * The document's selected measurement index is shared state: the table writes it whenever an
 * editor is fetched, and Update reads it to reopen editing in that row. Arrow and tab bindings
 * move the editor between cells only while isCurrentValueOK accepts the field's text.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTableHeaderRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class DGC_TMeasurementsPanel extends JPanel
{
	/**
	 * Shared by all panels to format cell text and to parse edited text back, so display and
	 * parsing use the same two-decimal pattern set in the static block.
	 */
	private static final DecimalFormat sDecimalFormat = (DecimalFormat) DecimalFormat.getInstance();
	private DGC_THandle iDgc;
	private DGC_TDocument iDocParent;
	private ICPro_TApplWindow iApplParent;
	private BG_TNumericTextField iXEdit, iYEdit;
	private JLabel iXUnitsLab, iYUnitsLab;
	private DgcTable iMeasuredValues;
	private DgcTableModel iModel;
	private JTableHeader iHeader;
	private BG_TNumericTextField iDgcNumericEdit;
	private DefaultCellEditor iCellEditor;
	/**
	 * Column that Update reopens for editing; startEditInTableCell stores it even when the row or
	 * column is negative.
	 */
	private int iLastEditingColumn;
	/**
	 * Gates the header double click and the document refresh after a new point; it is only read in
	 * this class.
	 */
	private boolean iIsActive = true;

	static
	{
		sDecimalFormat.setMaximumFractionDigits(2);
	}

	/**
	 * Order matters here: the unit labels, table and columns must exist before LayoutOnPanel and
	 * Update, because Update sets the label text and the column headers. An exception from Update
	 * is printed and rethrown, so construction fails.
	 */
	DGC_TMeasurementsPanel(DGC_THandle aDgc, DGC_TDocument aDocument, ICPro_TApplWindow aParent) throws Exception
	{
		super(new GridBagLayout());
		iDgc = aDgc;
		iDocParent = aDocument;
		iApplParent = aParent;
		iLastEditingColumn = 0;
		
		GeneralFocusListener gfl = new GeneralFocusListener();
		NewPointListener npl = new NewPointListener();
		
		// X and Y accept values from 0 to 100 and may be left empty; X parses with the locale
		// NumberFormat and Y with the field's default format.
		iXEdit = new BG_TNumericTextField((DecimalFormat)NumberFormat.getInstance());
		iXEdit.setColumns(5);
		iXEdit.setMinimumSize(iXEdit.getPreferredSize());
		iXEdit.setAllowEmpty(true);
		iXEdit.setValue(0.0);
		iXEdit.setMin(0.0);
		iXEdit.setMax(100.0);
		iXEdit.setMargin(new Insets(0,2,0,0));
		
		iYEdit = new BG_TNumericTextField();
		iYEdit.setColumns(5);
		iYEdit.setMinimumSize(iYEdit.getPreferredSize());
		iYEdit.setAllowEmpty(true);
		iYEdit.setValue(0.0);
		iYEdit.setMin(0.0);
		iYEdit.setMax(100.0);
		iYEdit.setMargin(new Insets(0,2,0,0));
		
		// The same listener serves both fields: a committed X value moves focus to Y, and a
		// committed Y value adds the point.
		iXEdit.addChangeListener(npl);
		iXEdit.addFocusListener(npl);
		iXEdit.addFocusListener(gfl);

		iYEdit.addChangeListener(npl);
		iYEdit.addFocusListener(npl);
		iYEdit.addFocusListener(gfl);
		
		iXUnitsLab = new JLabel("%");
		iYUnitsLab = new JLabel("%");
		
		// The model starts with no rows; Update replaces these header texts with names taken from
		// iDgc.
		Vector v = new Vector();
		Vector names = new Vector(2);
		names.addElement(Loc.translate("dgceditor.label.dgc.FILM") + "%");
		names.addElement(Loc.translate("dgceditor.label.dgc.PRINT") + "%");
		iModel = new DgcTableModel(v,names);
		
		iMeasuredValues = new DgcTable(iModel);
		iMeasuredValues.setRowSelectionAllowed(false);
		iMeasuredValues.setAutoscrolls(true);
		iMeasuredValues.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		setTabTraversalTable();

		iMeasuredValues.addMouseListener(new ML(1));
		iMeasuredValues.addFocusListener(gfl);
		
		iDgcNumericEdit = new BG_TNumericTextField((DecimalFormat)NumberFormat.getInstance());
		iDgcNumericEdit.setColumns(5);
		iDgcNumericEdit.setMargin(new Insets(0,0,0,3));
		iDgcNumericEdit.addFocusListener(
			new FocusListener() 
			{
				public void focusGained(FocusEvent ev) { ((BG_TNumericTextField)ev.getSource()).selectAll(); }
				public void focusLost(FocusEvent ev) {}
			}
		);
		iCellEditor = new DefaultCellEditor(iDgcNumericEdit);
		iCellEditor.setClickCountToStart(1);
		
		// Each column gets its own renderer instance, separate from the default renderer
		// registered for StringBuffer cells.
		iMeasuredValues.setDefaultRenderer(StringBuffer.class, new MarginizedTableCellRenderer());
		iMeasuredValues.setDefaultEditor(StringBuffer.class, iCellEditor);
		TableColumn col0 = iMeasuredValues.getColumnModel().getColumn(0);
		TableColumn col1 = iMeasuredValues.getColumnModel().getColumn(1);
		MarginizedTableCellRenderer renderer = new MarginizedTableCellRenderer();
		col0.setCellRenderer(renderer);
		col1.setCellRenderer(renderer);

		// Enter is ignored while the entered text is not accepted by the field
		iDgcNumericEdit = new BG_TNumericTextField((DecimalFormat)NumberFormat.getInstance())
		{
			protected void processKeyEvent(KeyEvent ev)
			{
				if(!(ev.getKeyCode() == KeyEvent.VK_ENTER && !isCurrentValueOK(this)))
					super.processKeyEvent(ev);
			}
		};
		iDgcNumericEdit.setColumns(5);
		iDgcNumericEdit.setHorizontalAlignment(SwingConstants.TRAILING);
		iDgcNumericEdit.setBorder(new EmptyBorder(0,0,0,2));
		iDgcNumericEdit.setMin(0.0);
		iDgcNumericEdit.setMax(100.0);
		iCellEditor = new DefaultCellEditor(iDgcNumericEdit);
		iCellEditor.setClickCountToStart(1);
		// JTable uses a column's own editor before any class default, so every edit in either
		// column goes through this field with its 0 to 100 range and its Enter filter.
		col0.setCellEditor(iCellEditor);
		col1.setCellEditor(iCellEditor);
		
		TableCellRenderer headerRenderer;
		headerRenderer = new BG_TTableHeaderRenderer();
		col0.setHeaderRenderer(headerRenderer);
		col1.setHeaderRenderer(headerRenderer);
		
    	// Reordering is turned off because the view column index is passed straight to iDgc as the
    	// measurement side, 0 or 1.
    	iHeader = iMeasuredValues.getTableHeader();
		iHeader.addMouseListener(new ML(2));
		iHeader.setToolTipText(Loc.translate("dgceditor.dgc.TOOLTIP_DOUBLECLICK"));
		iHeader.setReorderingAllowed(false);
		
		//optimal fit for columns
		for (int i=0;i<iMeasuredValues.getColumnCount();i++)
			packColumn(iMeasuredValues,i,2);

		LayoutOnPanel();

		try
		{
			Update();
		}
		catch (Exception exc)
		{
			System.out.println("Error while updating measurements");
			throw exc;
		}
	}

	private void LayoutOnPanel()
	{
		GridBagConstraints c = new GridBagConstraints();

		// The width stays at the preferred size while the height is fixed at 250. The viewport
		// takes the table's background so the empty area below the rows blends in.
		JScrollPane sp = new JScrollPane(iMeasuredValues);
		Dimension d = sp.getPreferredSize();
		d.height = 250;
		sp.setPreferredSize(d);
		sp.getViewport().setBackground(iMeasuredValues.getBackground());
		c.gridx = 0;
		c.gridy = 0;
		c.weighty = 100;
		c.weightx = 100;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0,0,5,0);
		add(sp,c);

		// Label across four cells, then X field, unit, Y field, unit; only the two fields get
		// weight, so they share any extra width.
		JPanel newPointPanel = new JPanel();
		newPointPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 4;
		gbc.weightx = 0;
		gbc.insets = new Insets(0,0,2,0);
		gbc.anchor = GridBagConstraints.WEST;
		newPointPanel.add(new JLabel(Loc.translate("dgceditor.label.NEW_POINT")),gbc);
	
		gbc.gridy++;
		gbc.weightx = 1;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0,0,0,0);
		newPointPanel.add(iXEdit,gbc);
		gbc.gridx++;
		gbc.weightx = 0;
		gbc.insets = new Insets(0,2,0,3);
		newPointPanel.add(iXUnitsLab,gbc);
		
		gbc.gridx++;
		gbc.weightx = 1;
		gbc.insets = new Insets(0,0,0,0);
		newPointPanel.add(iYEdit,gbc);
		gbc.gridx++;
		gbc.weightx = 0;
		gbc.insets = new Insets(0,2,0,0);
		newPointPanel.add(iYUnitsLab,gbc);

		// The second row has weighty 0, so the table above gets all the vertical space.
		c.gridx = 0;
		c.gridy++;
		c.weighty = 0;
		c.insets = new Insets(0,0,0,0);
		c.fill = GridBagConstraints.HORIZONTAL;
		add(newPointPanel,c);
	}

	/**
	 * Editing is ended first so SetMeasuredValues can drop every row without an open editor still
	 * bound to one of them.
	 */
	public void Update() throws Exception
	{
		RemoveFocusFromTable();
		
		//set measured names
		String appendix;
		Boolean useDensities = (Boolean) iApplParent.GetPreferencesManager().getPreference(ICPro_TPreferencesManager.sDensityMode);
		// In density mode the Y label and the column 1 header show " (D)"; column 0 always shows
		// "%".
		if (useDensities.booleanValue())
		{
			appendix = new String(" (D)");
			iYUnitsLab.setText("D");
		}
		else
		{
			appendix = new String("%");
			iYUnitsLab.setText("%");
		}
		iMeasuredValues.getColumnModel().getColumn(0).setHeaderValue(iDgc.GetLeftMeasuredName()+"%");
		iMeasuredValues.getColumnModel().getColumn(1).setHeaderValue(iDgc.GetRightMeasuredName()+appendix);
		iMeasuredValues.getTableHeader().repaint();

		SetMeasuredValues();
		
		// Reopens the editor in the document's selected row, for example row 3 in
		// iLastEditingColumn. A negative index, such as after a new point, leaves focus where it
		// is.
		int selectRow = iDocParent.getIndexSelectedMeasurement();
		if (selectRow >= 0 && iMeasuredValues.getEditingRow() != selectRow) {
			iMeasuredValues.setRowSelectionInterval(selectRow, selectRow);
			startEditInTableCell(selectRow, iLastEditingColumn);
		}
	}
	
	/**
	 * Commits text still in the editor to the model through stopCellEditing, so a value typed but
	 * not yet confirmed is included.
	 */
	public void prepareToSave() 
	{
		if (iMeasuredValues.getEditingRow()>-1 &&
			iMeasuredValues.getEditingColumn() > -1)
		{
			CellEditor c = iMeasuredValues.getCellEditor();
			c.stopCellEditing();
	  	}
	}

	/**
	 * Its preferred viewport is 20 rows high. Every editor lookup also records the row as the
	 * document's selected measurement, which is how cell editing drives selection.
	 */
	class DgcTable extends JTable
	{
	  	public DgcTable(DgcTableModel aModel)
		{ 
			super(aModel); 
		}
		public Dimension getPreferredScrollableViewportSize() { return new Dimension((int)getPreferredSize().getWidth(),20*getRowHeight()); }
		public TableCellEditor getCellEditor(int row, int col){
		    iDocParent.setIndexSelectedMeasurement(row);
			return super.getCellEditor(row, col);
		}
	}
    
	/**
	 * Width is the widest preferred size among the header renderer and every row's cell renderer,
	 * plus the margin on both sides. For example, a header of 60, widest cell of 40 and margin 2
	 * give 64.
	 */
	public void packColumn(JTable table,int vColIndex, int margin) 
	{
	    DefaultTableColumnModel colModel = (DefaultTableColumnModel)table.getColumnModel();
	    TableColumn col = colModel.getColumn(vColIndex);
	    int width = 0;
	    // Get width of column header
	    TableCellRenderer renderer = col.getHeaderRenderer();
	    if (renderer == null) 
	        renderer = table.getTableHeader().getDefaultRenderer();
	    Component comp = renderer.getTableCellRendererComponent(table,col.getHeaderValue(),false,false,0,0);
	    width = comp.getPreferredSize().width;
	    // Get maximum width of column data
	    for (int r=0; r<table.getRowCount(); r++) 
	   	{
	        renderer = table.getCellRenderer(r, vColIndex);
	        comp = renderer.getTableCellRendererComponent(table,table.getValueAt(r,vColIndex),false,false,r,vColIndex);
	        width = Math.max(width, comp.getPreferredSize().width);
	    }
	    // Add margin
	    width += 2*margin;
	    col.setPreferredWidth(width);
	}
	
	class DgcTableModel extends DefaultTableModel
	{
	 	public DgcTableModel(Vector data, Vector fieldNames) { super(data,fieldNames); }

	  	/**
	  	 * The value is not stored in the model itself. The text is parsed and handed to iDgc, and
	  	 * iDocParent.Update refreshes the table from there.
	  	 */
	  	public void setValueAt(Object object, int row, int column)
	  	{
			double newValue=0.0;
			// Unparsable text leaves newValue at 0.0.
			try { newValue = sDecimalFormat.parse((String)object).doubleValue(); } catch (ParseException e) {}
			Boolean useDensities = (Boolean) iApplParent.GetPreferencesManager().getPreference(ICPro_TPreferencesManager.sDensityMode);

			try {
				// The index returned by iDgc becomes the selected measurement. If the call throws,
				// the selection is left as it was, and Update still runs.
				iDocParent.setIndexSelectedMeasurement(iDgc.ChangeMeasuredValue(column,row,newValue,useDensities.booleanValue()) );
			} catch(Exception e) {}
			iDocParent.Update();
	  	}
	}

	/**
	 * Rebuilds every row from iDgc in the current mode: row i holds side 0 and side 1 of
	 * measurement i, each formatted with at most two fraction digits, so 33.333 shows as 33.33.
	 */
	public void SetMeasuredValues()
	{
		Boolean useDensities = (Boolean) iApplParent.GetPreferencesManager().getPreference(ICPro_TPreferencesManager.sDensityMode);

		iModel.setNumRows(0);
		for (int i=0;i<iDgc.GetNumberMeasuredValues();i++)
		{  		
			Vector v = new Vector();
			v.addElement( sDecimalFormat.format( iDgc.GetMeasuredValue(0,i,useDensities.booleanValue()) ) );
			v.addElement( sDecimalFormat.format( iDgc.GetMeasuredValue(1,i,useDensities.booleanValue()) ) );
			iModel.addRow(v);
		}
	}

  	public void DeleteMeasuredValue()
  	{
		// The selected row is read before RemoveFocusFromTable clears the selection; it only
		// decides whether anything is deleted, and the document removes its own selected
		// measurement.
		int selectedRow = iMeasuredValues.getSelectedRow();
		RemoveFocusFromTable();
		if (selectedRow==-1) return;
		
		iDocParent.DeleteSelectedMeasurement();
  	}

	/**
	 * Drops the editor component and clears the selection so no cell stays highlighted after a
	 * refresh or a change of focus.
	 */
	public void RemoveFocusFromTable()
	{
		//unselect the old cell
		iMeasuredValues.removeEditor();
		iCellEditor.stopCellEditing();
		
		iMeasuredValues.clearSelection();
	}

 	/**
 	 * Only command 2, used for the header, reacts, and only to a double click.
 	 */
 	class ML implements MouseListener
	{
		int iCmd = 0;
		public ML(int aCmd) { iCmd = aCmd; }
		public void mousePressed(MouseEvent ev) {}
		public void mouseReleased(MouseEvent ev) {}
		public void mouseEntered(MouseEvent ev) {}
		public void mouseExited(MouseEvent ev) {}
		public void mouseClicked(MouseEvent ev)
		{
			switch (iCmd)
			{
				case 2:
					if (ev.getClickCount()==2)
						TableHeaderDubbleClicked(ev);
					break;
			}
		}
	}

	private class GeneralFocusListener implements FocusListener
	{
		/**
		 * Focus reaching the X or Y field ends table editing, so the table and the new-point
		 * fields are never active together.
		 */
		public void focusGained(FocusEvent ev)
		{
			//unselect the old cell when another component gets the focus
			if (ev.getSource() != iMeasuredValues)
			{
				iMeasuredValues.removeEditor();
				iCellEditor.stopCellEditing();
				
				iMeasuredValues.clearSelection();
			}
		}
		public void focusLost(FocusEvent ev) {}
	}

	/**
	 * Asks iDgc for the next measured name for the clicked column. The suffix follows the same
	 * rule as Update, " (D)" only for column 1 in density mode. Any failure is only printed, and
	 * editing still ends.
	 */
	private void TableHeaderDubbleClicked(MouseEvent ev)
	{
		if (!iIsActive) return;
		int col = iHeader.columnAtPoint(ev.getPoint());
		try
		{
			Boolean useDensities = (Boolean) iApplParent.GetPreferencesManager().getPreference(ICPro_TPreferencesManager.sDensityMode);
			String appendix;
			if (col == 1 && useDensities.booleanValue())  appendix = new String(" (D)");
			else appendix = new String("%");
			
			String measuredName = iDgc.GetNextMeasuredName((short)col);
			iMeasuredValues.getColumnModel().getColumn(col).setHeaderValue(measuredName+appendix);
		} catch (Exception e)
		{
			System.out.println("Resetting header of measured values column failed");
		}

		RemoveFocusFromTable();
		iHeader.updateUI();
	}

	/**
	 * editCellAt must run before getEditorComponent, which otherwise has no component. The cast
	 * relies on the column editors built around BG_TNumericTextField.
	 */
	private void startEditInTableCell(int row, int col) {
		iLastEditingColumn = col;		
		if (row < 0 || col < 0) return;
		
		iMeasuredValues.editCellAt(row, col);
		
		iMeasuredValues.setRowSelectionInterval(row, row);
		iMeasuredValues.setColumnSelectionInterval(col, col);
		
		BG_TNumericTextField comp = (BG_TNumericTextField) iMeasuredValues.getEditorComponent();
		comp.requestFocus();
		comp.selectAll();
		Rectangle cellBounds = iMeasuredValues.getCellRect(row, col, true);
		iMeasuredValues.scrollRectToVisible(cellBounds);
	}

	/**
	 * Moves right and wraps to the next row, and from the last cell back to the first. With 3
	 * rows, (0,1) goes to (1,0) and (2,1) goes to (0,0).
	 */
	private void goToNextCellInTable()
	{
		int row = iMeasuredValues.getSelectedRow();
		int col = iMeasuredValues.getSelectedColumn();
		
		if (col+1 < iMeasuredValues.getColumnCount())
			col++;
		else {
			// keine Spalte mehr frei -> jump to the next row
			col = 0;
			if (row+1 < iMeasuredValues.getRowCount())
				row++;
			else	// nicht ins Nirwana gehen...
				row = 0;
		}

		// jetzt das neue Cell editieren
		startEditInTableCell(row, col);
	}
  	
	/**
	 * Mirror of the forward move: with 3 rows, (1,0) goes to (0,1) and (0,0) wraps to (2,1).
	 */
	private void goToPreviousCellInTable()
	{
		int row = iMeasuredValues.getSelectedRow();
		int col = iMeasuredValues.getSelectedColumn();

		if (col-1 >= 0)
			col--;
		else {
			// keine Spalte mehr frei -> jump to the previous row
			col = iMeasuredValues.getColumnCount()-1;
			if (row-1 >= 0)
				row--;
			else	// nicht ins Nirwana gehen...
				row	= iMeasuredValues.getRowCount()-1;
		}

		// jetzt das neue Cell editieren
		startEditInTableCell(row, col);
	}

	/**
	 * Unlike the horizontal moves, up and down stop at the table edge instead of wrapping.
	 */
	private void goToUpperCellInTable()
	{
		int row = iMeasuredValues.getSelectedRow();
		int col = iMeasuredValues.getSelectedColumn();

		if (row-1 >= 0)
			row--;
		else 	// nicht ins Nirwana gehen...
			return;

		// jetzt das neue Cell editieren
		startEditInTableCell(row, col);
	}

	private void goToLowerCellInTable()
	{
		int row = iMeasuredValues.getSelectedRow();
		int col = iMeasuredValues.getSelectedColumn();

		if (row+1 < iMeasuredValues.getRowCount())
			row++;
		else 	// nicht ins Nirwana gehen...
			return;

		// jetzt das neue Cell editieren
		startEditInTableCell(row, col);
	}

	private class NewPointListener implements FocusListener, ChangeListener
	{
		/**
		 * If either value cannot be read as a Number, nothing is added. Otherwise the point goes
		 * to iDgc in the current mode and both fields reset to 0.
		 */
		private void addNewPoint()
		{
			double xVal,yVal;
			
			try {
				xVal = ((Number)iXEdit.getValue()).doubleValue();
			} catch (Exception exc)
			{ 
				System.out.println("Could not retrieve the x value from the edit field");
				return; 
			}
			
			try {
				yVal = ((Number)iYEdit.getValue()).doubleValue();
			} catch (Exception exc)
			{ 
				System.out.println("Could not retrieve the y value from the edit field"); 
				return; 
			}
			
			Boolean useDensities = (Boolean) iApplParent.GetPreferencesManager().getPreference(ICPro_TPreferencesManager.sDensityMode);
			iDocParent.setIndexSelectedMeasurement(iDgc.AddMeasuredValue(xVal,yVal,useDensities));
			iXEdit.setValue(0.0);
			iYEdit.setValue(0.0);
		}
		
		public void focusGained(FocusEvent ev)
		{ ((BG_TNumericTextField)ev.getSource()).selectAll(); }
		
		public void focusLost(FocusEvent ev) {}
		
		/**
		 * A Y commit adds the point, then clears the selected index so the following Update opens
		 * no table editor and focus can return to X for the next point.
		 */
		public void stateChanged(ChangeEvent ev)
		{
			BG_TNumericTextField tf = (BG_TNumericTextField)ev.getSource();
			if (tf != null)
			{
				if (tf == iYEdit)
				{
					addNewPoint();
					iDocParent.setIndexSelectedMeasurement(-1);
					if (iIsActive) iDocParent.Update();
					iXEdit.requestFocus();
				}
				else if (tf == iXEdit)
					iYEdit.requestFocus();
			}
		}
	}
	
	// Checks whether the text in the document of the edit field matches the text
	// reported by the field itself; only then the entered value is accepted.
	private boolean isCurrentValueOK(BG_TNumericTextField aEditField)
	{
		if (aEditField == null) return true;
		Document doc = aEditField.getDocument();
		String enteredText;
		
		try
		{
			enteredText = doc.getText(0,doc.getLength());
		}
		catch (BadLocationException ex) { 
			enteredText = null; 
		}
		
		if (enteredText == null)
			return false; // not formally correct
		
		if (!aEditField.getText().equalsIgnoreCase(enteredText)) {
			return false;
		}	
			
		return true;
	}
	
	// makes the cells navigable with arrows and tabs
	private void setTabTraversalTable() 
	{
		iMeasuredValues.registerKeyboardAction(new AbstractAction() {
		
			public void actionPerformed(ActionEvent e) {
				if (isCurrentValueOK((BG_TNumericTextField) iMeasuredValues.getEditorComponent())) {
					goToNextCellInTable();
				}	
			}
			
		},KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		iMeasuredValues.registerKeyboardAction(new AbstractAction() {
		
			public void actionPerformed(ActionEvent e) {
				if (isCurrentValueOK((BG_TNumericTextField) iMeasuredValues.getEditorComponent())) {
					goToNextCellInTable();
				}	
			}
			
		},KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		// Enter has no acceptance check here; it reopens the selected cell, and the editor field
		// itself drops Enter while its text is not accepted.
		iMeasuredValues.registerKeyboardAction(new AbstractAction() { 
		
			public void actionPerformed(ActionEvent e) {
				// start editing the selected cell again
				int row = iMeasuredValues.getSelectedRow();
				int col = iMeasuredValues.getSelectedColumn();

				startEditInTableCell(row, col);
			}			
		},KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		iMeasuredValues.registerKeyboardAction(new AbstractAction() { 
		
			public void actionPerformed(ActionEvent e) {
				if (isCurrentValueOK((BG_TNumericTextField) iMeasuredValues.getEditorComponent())) {
					goToLowerCellInTable();
				}
			}
			
		},KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,0),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
						
		iMeasuredValues.registerKeyboardAction(new AbstractAction() { 
		
			public void actionPerformed(ActionEvent e) {
				if (isCurrentValueOK((BG_TNumericTextField) iMeasuredValues.getEditorComponent())) {
					goToUpperCellInTable();
				}
			}
			
		},KeyStroke.getKeyStroke(KeyEvent.VK_UP,0),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		iMeasuredValues.registerKeyboardAction(new AbstractAction() { 
		
			public void actionPerformed(ActionEvent e) {
				if (isCurrentValueOK((BG_TNumericTextField) iMeasuredValues.getEditorComponent())) {
					goToPreviousCellInTable();
				}
			}
			
		},KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		iMeasuredValues.registerKeyboardAction(new AbstractAction() { 
		
			public void actionPerformed(ActionEvent e) {
				if (isCurrentValueOK((BG_TNumericTextField) iMeasuredValues.getEditorComponent())) {
					goToPreviousCellInTable();
				}
			}
			
		},KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,0),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
	}  	
 }
