/*
 * Table cell editor and renderer that shows every cell through one smart-name text field, either a
 * file field or a formula field. The cell value is written into a private model under the key
 * dummy and the field is refreshed from it. Reading the editor value saves the field and returns
 * that option. When a smart name is added in the field, afterChange writes the value straight into
 * the cell last opened for editing and opens that cell again.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class QuickStep_TGridEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer
{
    private boolean isFile;
    private QuickStep_TFormulaController iCntrl;

    /**
     * One component serves both rendering and editing, so each call overwrites the dummy option
     * with the current cell's value.
     */
    private TGC_TSmartNameTextField editorComponent;

    /**
     * The cell last passed to getTableCellEditorComponent; afterChange needs these set, so it
     * depends on editing having started.
     */
    private JTable _table;
    private int _row;
    private int _column;

    public QuickStep_TGridEditor(QuickStep_TFormulaController aCntrl, boolean aIsFile)
    {
        this(aCntrl, aIsFile, false); // default is an unlimited smart name bag
    }

    public QuickStep_TGridEditor(QuickStep_TFormulaController aCntrl, boolean aIsFile, boolean aLimitedSNBag)
    {
        iCntrl = aCntrl;
        isFile = aIsFile;
        // Backing model over a fresh empty table, with dummy starting as an empty string.
        QuickStep_TGridLineModel lGridLineModel = new QuickStep_TGridLineModel(new Hashtable<String, Object>());
        lGridLineModel.setOption("dummy", "");

        if (isFile)
        {
            // Both anonymous subclasses hook addSmartName so that inserting a name pushes the
            // value into the table at once.
            editorComponent = new QuickStep_TFileField(aCntrl, lGridLineModel, "dummy", 20)
            {
                @Override
                public void addSmartName(SmartName aName)
                {
                    super.addSmartName(aName);
                    QuickStep_TGridEditor.this.afterChange();
                }
            };
        }
        else
        {
            editorComponent = new QuickStep_TFormulaField(aCntrl, aLimitedSNBag, lGridLineModel, "dummy", 20)
            {
                @Override
                public void addSmartName(SmartName aName)
                {
                    super.addSmartName(aName);
                    QuickStep_TGridEditor.this.afterChange();
                }
            };
        }
        // Two pixels of padding left and right; public parameter support is turned off inside
        // cells.
        editorComponent.setBorder(new EmptyBorder(0, 2, 0, 2));
        editorComponent.setAllowPublicParameterSupport(false);
    }

    public void HintBrowseStartPoint(BG_TURL aPoint)
    {
        // Only the file variant takes a browse start point; a formula editor ignores the hint.
        if (isFile)
            ((QuickStep_TFileField) editorComponent).HintBrowseStartPoint(aPoint);
    }

    @Override
    public Object getCellEditorValue()
    {
        // Saving first makes the model hold the field's current text before the option is read.
        editorComponent.Save();
        return editorComponent.getModel().getOption(editorComponent.getOptionName());
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        ((QuickStep_TGridLineModel) editorComponent.getModel()).setOption("dummy", value);
        editorComponent.update();
        editorComponent.setBackground(table.getBackground());
        editorComponent.setForeground(table.getForeground());

        // remember the edited cell so afterChange() can write the value back
        _row = row;
        _column = column;
        _table = table;

        return editorComponent;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        ((QuickStep_TGridLineModel) editorComponent.getModel()).setOption("dummy", value);
        editorComponent.update();
        editorComponent.setBackground(table.getBackground());
        editorComponent.setForeground(table.getForeground());

        return editorComponent;
    }

    public void afterChange()
    {
        // setValueAt stores the saved value and editCellAt reopens the same cell so editing goes
        // on.
        _table.setValueAt( getCellEditorValue(), _row, _column );
        _table.editCellAt( _row, _column );
    }

}
