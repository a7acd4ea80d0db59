/*
 * Layer table with a checkbox selection column whose header shows a checkbox icon that selects or
 * clears every row. init builds the selectable model, adds and sizes the selection column,
 * installs the header icon and a header mouse listener, and registers a model listener. Loading
 * layers, applying the default selection and single-row edits all go through the model and then
 * refresh the header icon. The shared iForcedUpdate flag marks changes made by this class itself,
 * so model events fired during them are not handled as user edits.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.UI.IE_CheckBoxIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPredicateEditor;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class IE_SelectableLayerTable extends IE_LayerTable {

    private static final long serialVersionUID = 1L;
    private IE_CheckBoxIcon iCheckBoxIcon;
    /**
     * True while this class changes the model itself; the model listener ignores events then, and
     * setLayers and setDefaultSelection do nothing if called while it is set.
     */
    private boolean iForcedUpdate = false;
    private TGC_TPredicateEditor iLayerRules;

    /**
     * Constructor passes the options model up the chain
     * 
     * @param aModel
     * @param aRuleEditor
     */
    public IE_SelectableLayerTable(IE_OptionsModel aModel,
            TGC_TPredicateEditor aRuleEditor) {
        super(aModel);
        iLayerRules = aRuleEditor;
    }

    /**
     * @see com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_LayerTable#init()
     */
    protected void init() {

        iLayerTableModel = new IE_SelectableLayerTableModel(iModel);
        // The header text is empty because the header of this column shows the checkbox icon set
        // below.
        iLayerTableModel.addTableColumn(
                IE_SelectableLayerTableModel.sSelected, "");

        // View setup is done in table
        setupColumns();
        setupLayerTable();

        // The index is looked up by column name, and the same index is used for the width,
        // alignment and header icon.
        int selectionColumn = iLayerTableModel
                .getColumnIndex(IE_SelectableLayerTableModel.sSelected);

        TableColumn column = iLayerTable.getColumnModel().getColumn(
                selectionColumn);
        // Keeps the checkbox column at most 33 pixels wide and stops the user from resizing it.
        column.setMaxWidth(33);
        column.setResizable(false);
        iLayerTable.setColumnHeaderAlignment(selectionColumn,
                SwingConstants.CENTER);

        iCheckBoxIcon = new IE_CheckBoxIcon();
        iLayerTable.setColumnHeaderIcon(selectionColumn, iCheckBoxIcon);
        iLayerTable.getTableHeader().addMouseListener(
                new SelectableHeaderListener());
        iLayerTableModel
                .addTableModelListener(new IE_SelectableLayerTableModelListener());

        formatColumns();
    }

    /**
     * init the layer table with a list of layers
     * 
     * @param aLayers
     */
    public void setLayers(Vector<Hashtable<String, Object>> aLayers) {
        if (!iForcedUpdate) {
            iForcedUpdate = true;
            // The rule editor is updated and the header icon refreshed only after the model holds
            // the new layers.
            iLayerTableModel.setLayers(aLayers);
            iLayerRules.update();
            setHeaderSelection();

            iForcedUpdate = false;

            // With no layers the count is raised to 1, so the table still shows room for one row.
            int visibleRowCount = iLayerTableModel.getRowCount();

            if (visibleRowCount < 1) {
                visibleRowCount = 1;
            }
            iLayerTable.setVisibleRowCount(visibleRowCount);
        }
    }

    /**
     * set default selection and update header
     */
    public void setDefaultSelection() {
        if (!iForcedUpdate) {
            iForcedUpdate = true;
            ((IE_SelectableLayerTableModel) iLayerTableModel)
                    .setDefaultSelection();
            iLayerRules.update();
            setHeaderSelection();
            iForcedUpdate = false;
        }
    }

    /**
     * update header icon with correct selection
     */
    private void setHeaderSelection() {

        // The icon is checked only when the model reports all rows selected; updateUI repaints the
        // header.
        boolean allSelected = ((IE_SelectableLayerTableModel) iLayerTableModel)
                .allSelected();

        iCheckBoxIcon.setSelected(allSelected);
        updateUI();
    }

    /**
     * inner class handling selections
     * 
     */
    private class IE_SelectableLayerTableModelListener implements
            TableModelListener {

        /**
         * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
         */
        public void tableChanged(TableModelEvent anEvent) {
            if (!iForcedUpdate) {
                int row = anEvent.getFirstRow();
                IE_SelectableLayerTableModel model = (IE_SelectableLayerTableModel) iLayerTableModel;
                // set forced update so further events are not acted upon
                iForcedUpdate = true;
                // Only the first row of the event is passed on, so a change spanning several rows
                // is applied for its first row alone.
                model.setSelection(row);
                setHeaderSelection();
                iForcedUpdate = false;
            }

        }

    }

    /**
     * handles clicks on the selection column header
     * 
     */
    private class SelectableHeaderListener implements MouseListener {

        /**
         * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
         */
        public void mouseClicked(MouseEvent aEvent) {
            JTableHeader tableHeader = (JTableHeader) aEvent.getSource();
            JTable table = tableHeader.getTable();

            TableColumnModel colModel = table.getColumnModel();

            // Get event column position.

            int vColIndex = colModel.getColumnIndexAtX(aEvent.getX());
            // A click outside any column gives -1 here; the check below acts only on a single
            // click over the leftmost visible column.
            int colIndex = table.convertColumnIndexToModel(vColIndex);

            // Return if not clicked on column header
            if (vColIndex != 0 || aEvent.getClickCount() != 1
                    || colIndex == -1) {
                return;
            }

            IE_SelectableLayerTableModel model = (IE_SelectableLayerTableModel) iLayerTableModel;

            // Toggles: if every row is selected the click clears them all, otherwise it selects
            // all, so with 2 of 3 rows selected all 3 become selected.
            boolean select = !model.allSelected();
            // The flag stops the model listener from handling each row change made by selectAll,
            // and the icon is then set straight from the chosen value.
            iForcedUpdate = true;
            model.selectAll(select);
            iForcedUpdate = false;
            iCheckBoxIcon.setSelected(select);
            updateUI();

        }

        /**
         * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
         */
        public void mouseEntered(MouseEvent arg0) {
        }

        /**
         * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
         */
        public void mouseExited(MouseEvent arg0) {
        }

        /**
         * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
         */
        public void mousePressed(MouseEvent arg0) {
        }

        /**
         * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
         */
        public void mouseReleased(MouseEvent arg0) {
        }

    }

}
