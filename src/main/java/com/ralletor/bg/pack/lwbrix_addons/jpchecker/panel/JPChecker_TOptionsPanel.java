/*
 * Shows a two-row table: row 0 for barcodes and row 1 for inks, with a checkbox in column 0 that
 * turns the check on or off and a combo box in column 1 that picks its action. The table model TM
 * reads and writes straight through to JPChecker_TOptionsModel via the category helpers. These
 * turn action codes 1 to 3 into localized labels and back. Toggling a check fires a model property
 * change, which repaints the table so the action cell blanks out or shows again. One combo box is
 * shared by both rows and refilled with two items for barcodes and three for inks.
 */
package com.ralletor.bg.pack.lwbrix_addons.jpchecker.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Options panel for the barcode and ink checks.
 */
public class JPChecker_TOptionsPanel extends TGF_TAbstractOptionsPanel {

	static {
		// Static initializers run in textual order, so the database is added before the translated
		// strings below are computed.
		Loc.addDatabase("jpchecker");
	}

	private static final String sAutoCorrect = Loc.translate("jpchecker.action.autocorrect");
	private static final String sStrictCorrect = Loc.translate("jpchecker.action.strictcorrect");
	private static final String sError = Loc.translate("jpchecker.action.error");

	/**
	 * Array order fixes row order: index 0 is barcodes and 1 is inks, matching the switch cases in
	 * the category helpers.
	 */
	private static String[] sCategories = {
		Loc.translate("jpchecker.panel.caption.bars"),
		Loc.translate("jpchecker.panel.caption.inks"),
	};

	private static final int sColCategory = 0;
	private static final int sColAction = 1;
	private static final int sColCount = 2;
	/**
	 * A new row here also needs matching cases in each category helper, or its getters return null
	 * and the table model fails on it.
	 */
	private static final int sRowCount = sCategories.length;

	private JPChecker_TOptionsModel iModel;
	private BG_TTable iTable;
	private TM iTM;


	public JPChecker_TOptionsPanel() throws Exception {
		super(new JPChecker_TOptionsModel());

		setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

		// The cast holds because the constructor passed a JPChecker_TOptionsModel to super.
		iModel = (JPChecker_TOptionsModel)getModel();
		// Flagged option changes in the model come back here as a repaint.
		iModel.addPropertyChangeListener(new ModelListener());

		iTM = new TM();
		iTable = new BG_TTable(iTM);
		iTable.getColumnModel().getColumn(sColCategory).setCellEditor(new CheckBoxEditor());
		iTable.getColumnModel().getColumn(sColCategory).setCellRenderer(new CheckBoxRenderer());

		// Sorting is off for every column so the two rows keep their fixed order.
		for( int c=0; c < iTM.getColumnCount(); c++ )
			 iTable.setSortable( c, false );

		BG_TScrollPane sp = new BG_TScrollPane(iTable);
		// Matches the viewport to the table so the space below the two rows does not stand out.
		sp.getViewport().setBackground(iTable.getBackground());

		JLabel lTitle = new JLabel(Loc.translate("jpchecker.caption.title"));

		JComboBox cb = new JComboBox();

		// The order of these three items is of importance,
		// since ItemCount changes below are done depending on it!

		cb.addItem(sAutoCorrect);
		cb.addItem(sStrictCorrect);
		cb.addItem(sError);
		cb.setBorder(null);

	  // The custom editor refills the shared combo per row, because barcodes offer no strict
	  // correction.
	  iTable.getColumnModel().getColumn(sColAction).setCellEditor(new myDefaultCellEditor(cb));
		iTable.getColumnModel().getColumn(sColAction).setCellRenderer(new Renderer());

		setLayout( new GridBagLayout() );
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets = new Insets(0,0,2,0);
		add(lTitle, constraints);

		constraints.gridy = 1;
		constraints.weightx = 1;
		constraints.weighty = 0.6;
		constraints.fill = GridBagConstraints.BOTH;
		add(sp, constraints);
	}


	/**
	 * Called on each model property change; repainting makes TM re-read every cell from the
	 * options.
	 */
	public void update() {

		iTable.revalidate();
		iTable.repaint();
	}

	/**
	 * Row indexes other than 0 and 1 are ignored.
	 */
	private void setCategoryActive( int rowIndex, Boolean active ) {
		switch( rowIndex ) {
			case 0:
				iModel.setOption( JPChecker_IOptionNames.sBars, active );
				break;
			case 1:
				iModel.setOption( JPChecker_IOptionNames.sInks, active );
				break;
		}
	}

	/**
	 * Label to code: auto correct 1, strict correct 2, error 3, and 0 for any other text.
	 */
	private void setCategoryAction( int rowIndex, String sActionName ) {
		Integer action = 0;
		if ( sActionName.equals(sAutoCorrect) ) {
			action = 1;
		} else if ( sActionName.equals(sStrictCorrect) ) {
			action = 2;
		} else if ( sActionName.equals(sError) ) {
			action = 3;
		}
		// Example: choosing strict correct on row 0 stores 1 under BarCodeAction, while on row 1
		// it stores 2 under InkAction.
		switch( rowIndex ) {
			case 0:
				// barcodes have no strict correction; fall back to auto correct
				if ( sActionName.equals(sStrictCorrect) ) {
					action = 1;
				}
				iModel.setOption( JPChecker_IOptionNames.sBarAction, action );
				break;
			case 1:
				iModel.setOption( JPChecker_IOptionNames.sInkAction, action );
				break;
		}
	}

	/**
	 * Expects the action option to hold an Integer, as registered by the model's defaults; a code
	 * other than 1 to 3 gives null, so the cell shows no label.
	 */
	private String getCategoryAction( int rowIndex ) {
		int iAction = 0;
		switch( rowIndex ) {
			case 0:
				iAction = ((Integer) iModel.getOption( JPChecker_IOptionNames.sBarAction)).intValue();
				break;
			case 1:
				iAction = ((Integer) iModel.getOption( JPChecker_IOptionNames.sInkAction)).intValue();
				break;
		}

		if ( iAction == 1 ) {
			return sAutoCorrect;
		} else if ( iAction == 2 ) {
			return sStrictCorrect;
		} else if ( iAction == 3 ) {
			return sError;
		}
		return null;
	}

	/**
	 * Returns null for any other row; the TM methods call booleanValue on the result, so only rows
	 * 0 and 1 are usable.
	 */
	private Boolean isCategoryActive( int rowIndex ) {
		switch( rowIndex ) {
			case 0:
				return (Boolean) iModel.getOption( JPChecker_IOptionNames.sBars);
			case 1:
				return (Boolean) iModel.getOption( JPChecker_IOptionNames.sInks);
		}
		return null;
	}

	private class ModelListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent e) {
			update();
		}
	}

	private class TM extends AbstractTableModel {

		public String getColumnName(int column) {

			switch(column) {
				case sColCategory: {
					return Loc.translate("jpchecker.caption.category");
				}
				case sColAction: {
					return Loc.translate("jpchecker.caption.action");
				}
			}
			return null;
		}

		public int getRowCount()  { return sRowCount;}
		public int getColumnCount()  { return sColCount; }

		/**
		 * aValue is a Boolean from CheckBoxEditor in column 0 and a label String from the combo
		 * editor in column 1.
		 */
		public void setValueAt(Object aValue, int aRowIndex, int aColumnIndex) {

			switch( aColumnIndex ) {
				case sColCategory: {
					setCategoryActive( aRowIndex, (Boolean) aValue );
					break;
				}
				case sColAction: {
					setCategoryAction( aRowIndex, (String) aValue );
					break;
				}
			}
		}

		/**
		 * While a category is inactive its action reads as null, so the cell is blank.
		 */
		public Object getValueAt(int aRowIndex, int aColumnIndex)  {

			switch( aColumnIndex ) {
				case sColCategory: {
					return isCategoryActive( aRowIndex );
				}
				case sColAction: {
					Boolean active = isCategoryActive( aRowIndex );
					if ( active.booleanValue() ) {
						return getCategoryAction( aRowIndex );
					}
					else {
						return null;
					}
				}
			}
			return null;
		}

		/**
		 * The action can be edited only while its category is active; the checkbox column can
		 * always be edited.
		 */
		public boolean isCellEditable(int aRowIndex, int aColumnIndex)  {

			if ( aColumnIndex == 1 ) { // Action
				if ( isCategoryActive(aRowIndex).booleanValue() ) { // while Category = Active !
					return true;
				}
				else {
					return false;
				}
		  }
		  else {
				return true;
			}
		}
	}

	private class Renderer extends DefaultTableCellRenderer {
		Renderer()  {
			setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 5, 0, 5)));
		}
		/**
		 * Sets only the text and skips the superclass, so selection and focus colors are not
		 * applied.
		 */
		public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aIsFocussed, int aRow, int aColumn ) {
			setText((String) aValue);
			return this;
		}
	}

	private class CheckBoxEditor extends AbstractCellEditor
	                             implements TableCellEditor, ActionListener {
		/**
		 * One checkbox is reused for whichever row is being edited.
		 */
		JCheckBox iCheckBox = new JCheckBox();

		public CheckBoxEditor() {
			iCheckBox.setBackground(iTable.getBackground());
			iCheckBox.setBorder(new CompoundBorder(iCheckBox.getBorder(), new EmptyBorder(0, 6, 0, 5)));
			iCheckBox.addActionListener(this);
		}

		/**
		 * Stops editing on each click, so the table reads getCellEditorValue and commits it
		 * through setValueAt at once.
		 */
		public void actionPerformed(ActionEvent e) {
			fireEditingStopped();
		}

		public Object getCellEditorValue() {
			return iCheckBox.isSelected() ? Boolean.TRUE : Boolean.FALSE;
		}

		public Component getTableCellEditorComponent(
			JTable aTable,
			Object aValue,
			boolean aIsSelected,
			int aRowIndex,
			int aColumnIndex) {
			// Shows the category name while editing, matching CheckBoxRenderer.
			iCheckBox.setText(sCategories[aRowIndex]);
			iCheckBox.setSelected(((Boolean) aValue).booleanValue());
			return iCheckBox;
		}
	}

	private class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {

		public CheckBoxRenderer() {
			setBackground(iTable.getBackground());
			setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 6, 0, 5)));
		}

		public Component getTableCellRendererComponent(
			JTable aTable,
			Object aValue,
			boolean aIsSelected,
			boolean aHasFocus,
			int aRowIndex,
			int aColumnIndex) {
			// The column's value is only a Boolean, so the text comes from the row's category
			// label.
			setText(sCategories[aRowIndex]);
			setSelected(((Boolean) aValue).booleanValue());
			return this;
		}
	}

	// Replaces default JComboBox, which depends on row selection
	private class myDefaultCellEditor extends DefaultCellEditor implements TableCellEditor {

		myDefaultCellEditor(JComboBox comboBox)	{
			super(comboBox);
		}

		/**
		 * Refills the shared combo box for the row being edited; the item count shows which list
		 * it last held.
		 */
		public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column ) {

			JComboBox cb = (JComboBox) super.getTableCellEditorComponent(table,value,isSelected,row,column);

			// Example: after editing inks the combo holds 3 items, so opening row 0 drops strict
			// correct and leaves 2; opening row 1 later sees 2 items and restores all 3.
			if ( (cb.getItemCount() == 3) && (row == 0)  ) {
				cb.removeAllItems();
				cb.addItem(sAutoCorrect);
				cb.addItem(sError);
			}
			else
			if ( (cb.getItemCount() == 2) && (row == 1) ) {
				cb.removeAllItems();
				cb.addItem(sAutoCorrect);
				cb.addItem(sStrictCorrect);
				cb.addItem(sError);
			}
			// The selection is set after any refill, since removeAllItems clears it; value is the
			// label from getValueAt.
			cb.setSelectedItem(value);

			return cb;
		}
	}

}
