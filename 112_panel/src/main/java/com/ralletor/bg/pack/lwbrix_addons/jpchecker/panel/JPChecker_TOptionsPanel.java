/*
 * Shows a two-row table for bar codes and inks: column 0 is a checkbox that turns checking of that
 * category on or off, and column 1 is a combo box that picks its action. The table model TM reads
 * and writes through GetCategory, GetAction, SetCheckParam and SetAction, which map each row to
 * option keys in JPChecker_TOptionsModel and translate between the localized action labels and the
 * codes 1 to 3. Property changes from the model call update(), which re-reads and repaints the
 * table. The action cell can only be edited, and only shows a value, while its category is
 * checked.
 */
package com.ralletor.bg.pack.lwbrix_addons.jpchecker.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;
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
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class JPChecker_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
    // Localisation
    // ------------
    static { Loc.addDatabase ("jpchecker"); }
    /**
     * These labels are both the combo items and the lookup keys for the codes. SetAction compares
     * with equals, so the combo must hold exactly these strings.
     */
    private static final String sAutoCorrect = Loc.translate("jpchecker.action.autocorrect");
    private static final String sStrictCorrect = Loc.translate("jpchecker.action.strictcorrect");
    private static final String sError = Loc.translate("jpchecker.action.error");
    /**
     * The index is the table row (0 bar codes, 1 inks), and both checkbox classes index this array
     * by row.
     */
    private static String sCategories[] = {
        Loc.translate("jpchecker.panel.caption.bars"),
        Loc.translate("jpchecker.panel.caption.inks") 
    };
    
    // Table "constants" : column numbers, number of columns and number of rows
    private static final int sColCategory = 0;
    private static final int sColAction = 1;
    private static final int sColCount = 2;
    private static final int sRowCount = 2;
    
    // Members
    // -------
    private JPChecker_TOptionsModel iModel = (JPChecker_TOptionsModel)getModel ();
    private JTable iTable;
    private TM iTM;

    // Constructor
    // -----------
    public JPChecker_TOptionsPanel() throws Exception
    {
        super (new JPChecker_TOptionsModel());
        
        // Only flagged keys fire, so ticking a category triggers a repaint but choosing an action
        // does not.
        iModel.addPropertyChangeListener(new ModelListener());
        
        iTM = new TM ();
        iTable = new JTable (iTM);
        
        // The category checkbox carries the category name as its own text, so no separate label
        // column is needed.
        iTable.getColumnModel().getColumn(sColCategory).setCellEditor(new CheckBoxEditor());
        iTable.getColumnModel().getColumn(sColCategory).setCellRenderer(new CheckBoxRenderer());
        
        iTable.getTableHeader().setDefaultRenderer(new BG_TSortTableHeaderRenderer());
        JScrollPane myScrollPane = new JScrollPane(iTable);
        // Matching the viewport to the table lets the empty space below the two rows blend in.
        myScrollPane.getViewport().setBackground(iTable.getBackground());

        JLabel myCaption = new JLabel (Loc.translate("jpchecker.caption.title"));
        
        // One combo instance serves both rows. myDefaultCellEditor rebuilds its items to suit the
        // row being edited.
        JComboBox myComboBox = new JComboBox ();
        myComboBox.addItem (sAutoCorrect);
        myComboBox.addItem (sStrictCorrect);
        myComboBox.addItem (sError);
        myComboBox.setBorder(null);
        
        iTable.getColumnModel().getColumn(sColAction).setCellEditor(new myDefaultCellEditor (myComboBox));
        iTable.getColumnModel().getColumn(sColAction).setCellRenderer(new Renderer());

        int y = 0;
        this.setLayout (new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints ();
        // The caption sits in grid row 0 at its natural size, and the scroll pane fills grid row 1
        // and takes the extra space.
        c.gridx = 0; c.gridy = y++;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE; c.insets = new Insets (0,0,2,0);
        this.add (myCaption, c);
        
        c.gridy = y++;
        c.weightx = 1.0; c.weighty = 0.6;
        c.fill = GridBagConstraints.BOTH;
        this.add (myScrollPane, c);
    }

    public void update() {
        // Repainting makes the table ask TM again, so cells reflect the current option values.
        iTable.revalidate();
        iTable.repaint();
    }
    
    // Table model
    class TM extends AbstractTableModel {
        public boolean isCellEditable (int row, int col) {
            // The action of an unchecked category is read-only. Column 0 is always editable.
            if (col == sColAction) {
                if (GetCategory (row)) {
                    return true;
                }
                return false;
            }
            return true;
        }
        public String getColumnName (int col) {
            switch (col) {
                case sColCategory: return Loc.translate("jpchecker.caption.category");
                case sColAction: return Loc.translate("jpchecker.caption.action");
            }
            return null;
        }
        
        /**
         * The values come from the editors: a Boolean from CheckBoxEditor and a label String from
         * the combo.
         */
        public void setValueAt (Object value, int row, int col) {
            switch (col) {
                case sColCategory: SetCheckParam (row, (Boolean)value); break;
                case sColAction: SetAction (row, (String)value); break;
            }
        }
        
        public Object getValueAt (int row, int col) {
            switch (col) {
                case sColCategory: return GetCategory (row);
                // An unchecked category yields null, which Renderer draws as an empty cell.
                case sColAction: if (GetCategory (row)) {
                                     return GetAction (row);
                                 }
                                 return null;
            }
            return null;
        }
        
        public int getRowCount () {return sRowCount;}
        public int getColumnCount () {return sColCount;}
    }
    
    private void SetCheckParam (int row, Boolean dothecheck) {
        switch (row) {
            case 0: iModel.setOption ("CheckBarCodes", dothecheck); break;
            case 1: iModel.setOption ("CheckInks", dothecheck); break;
        }
    }
    
    private void SetAction (int row, String action) {
        // A label matching none of the three stays as code 0, which GetAction later turns back
        // into null.
        Integer myAction = new Integer (0);
        if (action.equals(sAutoCorrect)) {myAction = new Integer (1);}
        else if (action.equals(sStrictCorrect)) {myAction = new Integer (2);}
        else if (action.equals(sError)) {myAction = new Integer (3);}
        switch (row) {
            // Bar codes have no strict correction; it maps to auto correction
            case 0: if (action.equals(sStrictCorrect)) {myAction = new Integer (1);}
                    iModel.setOption ("BarCodeAction", myAction);
                    break;
            case 1: iModel.setOption ("InkAction", myAction); break;
        }
    }
    
    private String GetAction (int row) {
        int myActionInt = 0;
        switch (row) {
            // Relies on registerOptions having stored an Integer for each action key. A code
            // outside 1 to 3 maps to no label.
            case 0: myActionInt = ((Integer)iModel.getOption ("BarCodeAction")).intValue(); break;
            case 1: myActionInt = ((Integer)iModel.getOption ("InkAction")).intValue(); break;
        }
        if (myActionInt == 1) return sAutoCorrect;
        else if (myActionInt == 2) return sStrictCorrect;
        else if (myActionInt == 3) return sError;
        return null;
    }
    
    private Boolean GetCategory (int row) {
        switch (row) {
            case 0: return (Boolean)iModel.getOption ("CheckBarCodes");
            case 1: return (Boolean)iModel.getOption ("CheckInks");
        }
        return null;
    }
    
    // Customized tablecellrenderers/editors
    // -------------------------------------
    public class Renderer extends DefaultTableCellRenderer {
        Renderer () {
            setBorder (new CompoundBorder (super.getBorder(), new EmptyBorder (0, 5, 0, 5)));
        }
        
        public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            // Drawing only the text, without calling the superclass, leaves out the selection and
            // focus colouring.
            setText((String)value);
            return this;
        }
    }
    public class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {
        public CheckBoxRenderer () {
            // iTable is already built when the constructor creates this renderer, so its
            // background can be copied.
            this.setBackground (iTable.getBackground());
            setBorder (new CompoundBorder (super.getBorder(), new EmptyBorder (0, 6, 0, 5)));
        }
        public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            this.setText (sCategories[row]);
            this.setSelected (((Boolean)value).booleanValue());
            return this;
        }
    }
    public class CheckBoxEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
        JCheckBox iCheckBox = new JCheckBox ();
        public CheckBoxEditor () {
            iCheckBox.setBackground (iTable.getBackground());
            iCheckBox.setBorder (new CompoundBorder (iCheckBox.getBorder(), new EmptyBorder (0, 6, 0, 5)));
            iCheckBox.addActionListener(this);
        }
        /**
         * Clicking the checkbox ends the edit at once, so TM.setValueAt stores the new flag
         * without waiting for focus to leave.
         */
        public void actionPerformed (ActionEvent e) {
            fireEditingStopped ();
        }
        public Object getCellEditorValue() {
            if (iCheckBox.isSelected ()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        public Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected, int row, int col) {
            iCheckBox.setText(sCategories[row]);
            iCheckBox.setSelected(((Boolean)value).booleanValue());
            return iCheckBox;
        }
    }
    public class myDefaultCellEditor extends DefaultCellEditor implements TableCellEditor {
        myDefaultCellEditor (JComboBox comboBox) {
            super (comboBox);
        }
        public Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected, int row, int col) {
            JComboBox myCombo = (JComboBox) super.getTableCellEditorComponent (table, value, isSelected, row, col);
            // The current item count shows which list the shared combo holds. For example, editing
            // the bar code row after the ink row finds 3 items and cuts them to auto correct and
            // error, without strict correct; the ink row restores all three.
            if (myCombo.getItemCount () == 3 && row == 0) {
                myCombo.removeAllItems();
                myCombo.addItem (sAutoCorrect);
                myCombo.addItem (sError);
            }
            else if (myCombo.getItemCount () == 2 && row == 1) {
                myCombo.removeAllItems();
                myCombo.addItem (sAutoCorrect);
                myCombo.addItem (sStrictCorrect);
                myCombo.addItem (sError);
            }
            // The current label is selected after rebuilding, because removeAllItems clears the
            // selection.
            myCombo.setSelectedItem (value);
            return myCombo;
        }
    }
    
    // Customized property listener
    // ----------------------------
    public class ModelListener implements PropertyChangeListener
    {
        public void propertyChange (PropertyChangeEvent theEvent)
        {
            // Any property change simply triggers a full refresh; the event contents are not
            // inspected.
            update ();
        }
    }
}
