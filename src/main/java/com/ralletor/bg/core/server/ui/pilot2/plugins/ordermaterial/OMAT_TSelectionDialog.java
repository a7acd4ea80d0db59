/*
 * Shows a modal picker for choosing one order material from a filtered table. Text in the search
 * field goes to the scope editor, which emits a predicate. The debouncer passes it on after a
 * pause, and the table refreshes with that predicate. Pressing Select or double-clicking stores
 * the single selected row in mSelectedOrderMaterial, and cancel clears it. pickOrderMaterial reads
 * that field after the modal dialog closes. The create button opens the edit dialog and makes the
 * newly created order material the result.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.ordermaterial;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSelectionDialog;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.ordermaterial.clt.OMAT_IIF;
import com.dorviza.server.ordermaterial.clt.OMAT_TOrderMaterialWrapper;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OMAT_TSelectionDialog extends BG_TSelectionDialog {

    static {
        Loc.addDatabase("ordermaterial");
    }

    /**
     * Single-selection table; its selection drives the Select button and the stored result.
     */
    private OMAT_TTable mTable;
    /**
     * Result read by getOrderMaterial; stays null unless yes() or the create action sets it.
     */
    private OMAT_TOrderMaterialWrapper mSelectedOrderMaterial;
    private BG_TScopeEditor mScopeEditor;
    private BG_TPredicateDebouncer mPredicateDebouncer;

    /**
     * Displays the OMAT_TSelectionDialog
     *
     */
    public static OMAT_TOrderMaterialWrapper pickOrderMaterial(Window aParent) {
        OMAT_TSelectionDialog dialog;

        dialog = new OMAT_TSelectionDialog(aParent);
        dialog.pack();
        // A null argument centres the dialog on the screen rather than on aParent.
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);

        // Because the dialog is modal, setVisible(true) returns only after it closes, so this
        // reads the final choice.
        return (dialog.getOrderMaterial());
    }

    private OMAT_TSelectionDialog(Window aParent) {
        super(aParent);

        String[] columnLabels;
        String[] columnIds;

        setModal(true);
        setTitle(Loc.translate("ordermaterial.title.selectordermaterial"));
        setMessage(Loc.translate("ordermaterial.message.selectordermaterial"));

        getSearchField().setVisible(true);

        // - Create table
        mTable = new OMAT_TTable();
        mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Unlike the plug-in, the dialog has no show/hide cycle to resume the table, so it is
        // unsuspended here before the first refresh.
        mTable.setSuspended(false);
        mTable.refresh();

        BG_TScrollPane scrollPane = new BG_TScrollPane(mTable);
        scrollPane.setPreferredWidth(700);

        setSelectionComponent(scrollPane);

        // - Create scope editor
        columnIds = new String[]{OMAT_IIF.OrderMaterialCol.Name.toString(),
                                 OMAT_IIF.OrderMaterialCol.Description.toString()
        };

        // The labels reuse the column ids as they stand, so the scope editor shows the raw column
        // names.
        columnLabels = columnIds;

        mScopeEditor = new BG_TScopeEditor(columnIds, columnLabels);
        mScopeEditor.setSearchField(getSearchField());
        // Predicate changes go to the debouncer, not straight to the table, so a refresh does not
        // run on every keystroke.
        mScopeEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler());

        // - Debouncer
        mPredicateDebouncer = new BG_TPredicateDebouncer();
        mPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());

        // Starts disabled because nothing is selected yet; ListSelectionHandler enables it only
        // when exactly one row is selected.
        getYesButton().setEnabled(false);
        getYesButton().setText(Loc.translate("applications.caption.SELECT"));
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);
        addActionButton(new BG_TButton(new CreateOrderMaterialAction()));

        mTable.addMouseListener(new DoubleClickHandler());
        mTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());

        // - Unbind the ENTER key
        mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "nop");
    }

    /**
     * This is called when the OK button is pressed
     *
     */
    public void yes() {
        int[] selectedIndices;

        selectedIndices = mTable.getSelectedRows();

        // With zero or several rows selected, the field keeps its earlier value, which is null for
        // a fresh dialog, and super.yes() still runs.
        if (selectedIndices.length == 1) {
            mSelectedOrderMaterial = mTable.getOrderMaterialAt(selectedIndices[0]);
        }

        super.yes();
    }

    /**
     * This is called when the cancel button is pressed
     *
     */
    public void cancel() {
        // Clearing here makes a cancelled dialog return null even if a value was stored earlier.
        mSelectedOrderMaterial = null;

        super.cancel();
    }

    /**
     * Returns the selected order material, or null if none was selected.
     *
     */
    public OMAT_TOrderMaterialWrapper getOrderMaterial() {
        return (mSelectedOrderMaterial);
    }

    /**
     * Frees all resources owned by this dialog
     *
     */
    public void dispose() {
        try {
            // Catching the table's failure still lets super.dispose() release the dialog itself.
            mTable.dispose();
        } catch (Exception aException) {
            aException.printStackTrace();
        }

        super.dispose();
    }

    /**
     * This class synchronizes the action buttons with the selection of the table.
     *
     */
    private class ListSelectionHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent aEvent) {
            int[] selectedRows;
            int numSelected;

            // Ignores intermediate events during a mouse drag and reacts once the selection
            // settles.
            if (aEvent.getValueIsAdjusting()) {
                return;
            }

            selectedRows = mTable.getSelectedRows();

            numSelected = selectedRows.length;

            // Example: selecting two rows gives numSelected 2, which disables Select and also
            // blocks the double-click path.
            getYesButton().setEnabled(numSelected == 1);
        }
    }

    /**
     * This class listens to predicate changes on the scope editor directly, and passes
     * them to the predicate debouncer
     *
     */
    private class PredicateChangeHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent aEvent) {
            mPredicateDebouncer.setPredicate((BG_IPredicate) aEvent.getNewValue());
        }
    }

    /**
     * This class performs the refresh after a pause from the Predicate Debouncer
     *
     */
    private class FilterChangeHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent aEvent) {
            BG_IPredicate predicate;

            predicate = (BG_IPredicate) aEvent.getNewValue();

            // The predicate is set before refresh() so the new query already uses the latest
            // filter.
            mTable.setPredicate(predicate);
            mTable.refresh();
        }
    }

    /**
     * Creates a new order material and selects it.
     *
     */
    private class CreateOrderMaterialAction extends AbstractAction {
        public CreateOrderMaterialAction() {
            putValue(Action.NAME, Loc.translate("ordermaterial.button.newordermaterial"));
        }

        public void actionPerformed(ActionEvent aEvent) {
            OMAT_TOrderMaterialWrapper orderMaterialWrapper;

            // Passing null opens the edit dialog for a new order material; a null return means
            // nothing was created.
            orderMaterialWrapper = OMAT_TEditDialog.editOrderMaterial(OMAT_TSelectionDialog.this, null);

            // - Select the newly created order material and close this dialog.
            if (orderMaterialWrapper != null) {
                yes();

                // Runs after yes(), so it replaces whatever table row yes() stored with the newly
                // created wrapper.
                mSelectedOrderMaterial = orderMaterialWrapper;
            }
        }
    }

    /**
     * This class selects the order material when it is double clicked.
     *
     */
    private class DoubleClickHandler extends MouseAdapter {
        public void mouseClicked(MouseEvent aEvent) {
            if (aEvent.getButton() == MouseEvent.BUTTON1) {
                // Checking the Select button reuses its rule, so a double-click accepts only when
                // exactly one row is selected.
                if ((aEvent.getClickCount() == 2) && (getYesButton().isEnabled())) {
                    yes();
                }
            }
        }
    }
}
