/*
 * Shows an editable list of product parameters in a one-column table, with a search field whose
 * scope editor publishes a predicate that filters the visible rows. The table model reads the
 * panel's private parameter list directly, so the add, edit and remove handlers change that list
 * and then call refresh to redraw. Selection changes toggle the edit and remove buttons, and
 * double-click and the Delete key go through those buttons, so the same enabled-state rules apply.
 * Callers load data with setParameters, read it back through getParameters, and call BGFree to
 * detach listeners and empty the list.
 */
package com.ralletor.bg.core.server.products.bs.ui.dialogs;

import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class ProductParametersPanel extends BG_TPageBox implements BG_IFreeable
{
    /**
     * Backing store for the table model; setParameters replaces the whole list, so the model
     * always reads this field rather than holding its own reference.
     */
    private ArrayList<ProductParameter> iParameters = new ArrayList<ProductParameter>();
    private BG_TScopeEditor iScopeEditor;
    private BG_TSearchField iSearchField;
    private ParametersListTableModel iParametersListTableModel;
    private ProductParametersListTable iParametersListTable;
    private BG_TAddRemovePane iAddRemovePane;
    /**
     * One evaluator shared by every filter; its dictionary resolves the "name" and "value"
     * properties of each parameter.
     */
    private BG_TPredicateEvaluator<ProductParameter> iPredicateEvaluator;
    /**
     * Single listener instances are kept so that refresh and BGFree remove exactly the objects
     * that were added.
     */
    private ListSelectionHandler iListSelectionHandler = new ListSelectionHandler();
    private ListDoubleClickHandler iListDoubleClickHandler = new ListDoubleClickHandler();

    public ProductParametersPanel()
    {
        iPredicateEvaluator = new BG_TPredicateEvaluator<ProductParameter>();
        iPredicateEvaluator.setDictionary(new ProductParameterDictionary());

        iSearchField = new BG_TSearchField();
        iScopeEditor = new BG_TScopeEditor(new String[]
        { "name", "value" }, new String[]
        { "name", "value" });
        // Linking the search field lets the scope editor fire "predicate" property changes, which
        // PredicateChangeHandler turns into table filters.
        iScopeEditor.setSearchField(iSearchField);

        iParametersListTableModel = new ParametersListTableModel();
        iParametersListTable = new ProductParametersListTable(iParametersListTableModel);
        // Delete is bound to an action that only clicks the remove button, so pressing it with
        // nothing selected does nothing.
        iParametersListTable.getActionMap().put("removeParameters", new RemoveParametersAction());
        iParametersListTable.getInputMap()
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "removeParameters");
        BG_TScrollPane scp = new BG_TScrollPane(iParametersListTable);
        if (BG_TSystem.MAC_OS_X)
        {
            scp.setLowerRightCornerPolicy(1);
            scp.setCorner("LOWER_RIGHT_CORNER", new BG_TResizeGripper());
        }

        iAddRemovePane = new BG_TAddRemovePane(scp);
        iAddRemovePane.getAddButton().setVisible(true);
        iAddRemovePane.getAddButton().setEnabled(true);
        iAddRemovePane.getRemoveButton().setVisible(true);
        // Remove and edit start disabled because nothing is selected yet; updateEnabledState turns
        // them on from selection changes.
        iAddRemovePane.getRemoveButton().setEnabled(false);
        iAddRemovePane.getEditButton().setVisible(true);
        iAddRemovePane.getEditButton().setEnabled(false);

        BG_TLineBox line = new BG_TLineBox();
        line.add(Box.createGlue());
        line.add(iSearchField);

        iAddRemovePane.getAddButton().addActionListener(new AddParameterHandler());
        iAddRemovePane.getRemoveButton().addActionListener(new RemoveParametersHandler());
        iAddRemovePane.getEditButton().addActionListener(new EditParameterHandler());
        iScopeEditor.addPropertyChangeListener("predicate",
                new PredicateChangeHandler());
        setGap(10);
        setBorder(BG_TBorderFactory.createDefaultTabBorder());
        add(line, "Horizontal");
        add(iAddRemovePane, "Vertical");

        // The first refresh removes listeners that were never added, which Swing listener lists
        // ignore, and then attaches them.
        refresh();
    }

    public void setParameters(Collection<ProductParameter> aParameters)
    {
        // Copies the caller's collection, so later edits in the panel leave the caller's
        // collection untouched; a null argument makes the ArrayList constructor throw.
        iParameters = new ArrayList<ProductParameter>(aParameters);
        refresh();
    }

    public Collection<ProductParameter> getParameters()
    {
        // Read-only view backed by the live list, so it reflects later adds and removals.
        return Collections.unmodifiableCollection(iParameters);
    }

    public void refresh()
    {
        // Listeners are detached while the table data changes and reattached afterwards, so any
        // selection change caused by the reload does not run updateEnabledState; callers that need
        // the buttons updated call it themselves.
        iParametersListTable.getSelectionModel().removeListSelectionListener(iListSelectionHandler);
        iParametersListTable.removeMouseListener(iListDoubleClickHandler);
        iParametersListTableModel.fireTableDataChanged();
        iParametersListTable.addMouseListener(iListDoubleClickHandler);
        iParametersListTable.getSelectionModel().addListSelectionListener(iListSelectionHandler);
    }

    @Override
    public void BGFree()
    {
        iParametersListTable.getSelectionModel().removeListSelectionListener(iListSelectionHandler);
        iParametersListTable.removeMouseListener(iListDoubleClickHandler);
        iParameters.clear();
    }

    private void updateEnabledState()
    {
        // Example: one selected row enables both edit and remove, three rows enable only remove,
        // and zero rows disable both.
        boolean editable = iParametersListTable.getSelectedRowCount() == 1;
        boolean removable = iParametersListTable.getSelectedRowCount() > 0;

        iAddRemovePane.getEditButton().setEnabled(editable);
        iAddRemovePane.getRemoveButton().setEnabled(removable);
    }

    private void setSelectedParameter(ProductParameter pa)
    {
        int row = iParametersListTableModel.getRowIndexOf(pa);
        // The model index comes from indexOf, which matches by equals; only a non-negative view
        // index is selected.
        int view = iParametersListTable.convertToView(row);
        if (view >= 0)
        {
            iParametersListTable.getSelectionModel().setSelectionInterval(view, view);
        }
    }

    private ProductParameter getSelectedParameter()
    {
        ProductParameter res = null;

        // getSelectedRow gives a view index, or -1 when nothing is selected, so it is converted to
        // a model index because the filter can hide rows.
        int row = iParametersListTable.getSelectedRow();
        if (row >= 0)
        {
            int model = iParametersListTable.convertToModel(row);
            res = (ProductParameter) iParametersListTableModel.getValueAt(model, 0);
        }
        return res;
    }

    private ProductParameter getProductParameterByName(String name)
    {
        ProductParameter result = null;
        // Linear scan that returns the first exact, case-sensitive name match, or null when none
        // matches.
        for (ProductParameter p : iParameters)
        {
            if (p.getName().equals(name))
            {
                result = p;
                break;
            }
        }
        return result;
    }

    // internal classes
    private class ProductParameterFilter implements BG_IFilter<ProductParameter>
    {
        private BG_IPredicate iPredicate;

        public ProductParameterFilter(BG_IPredicate aPredicate)
        {
            iPredicate = aPredicate;
        }

        @Override
        public boolean include(ProductParameter aParameter)
        {
            // The shared evaluator reads the parameter's properties through
            // ProductParameterDictionary.
            return iPredicateEvaluator.evaluate(aParameter, iPredicate);
        }
    }

    private static class ProductParameterDictionary implements BG_IDictionary<ProductParameter>
    {
        @Override
        public Object get(ProductParameter aObject, String aPropertyName)
        {
            if ("name".equals(aPropertyName))
            {
                return aObject.getName();
            }
            else if ("value".equals(aPropertyName))
            {
                return aObject.getValue();
            }
            else
            {
                // Any property name other than "name" or "value" resolves to null.
                return null;
            }
        }
    }

    /**
     * Single column whose cell value is the whole ProductParameter object; how it is displayed is
     * left to the table.
     */
    private class ParametersListTableModel extends AbstractTableModel
    {
        @Override
        public int getRowCount()
        {
            return iParameters.size();
        }

        @Override
        public int getColumnCount()
        {
            return 1;
        }

        @Override
        public Object getValueAt(int aRowIndex, int aColumnIndex)
        {
            return iParameters.get(aRowIndex);
        }

        public int getRowIndexOf(Object aPa)
        {
            return iParameters.indexOf(aPa);
        }
    }

    private class PredicateChangeHandler implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent aEvent)
        {
            // A null predicate removes the filter so that every parameter is shown again.
            BG_IPredicate p = (BG_IPredicate) aEvent.getNewValue();
            if (p == null)
            {
                iParametersListTable.setFilter(null);
            }
            else
            {
                iParametersListTable.setFilter(new ProductParameterFilter(p));
            }
        }
    }

    private class ListSelectionHandler implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent aE)
        {
            updateEnabledState();
        }
    }

    private class ListDoubleClickHandler extends MouseAdapter
    {
        public void mouseClicked(MouseEvent aEvent)
        {
            // Only a left-button double-click counts, and it goes through the edit button, so it
            // has no effect unless exactly one row is selected.
            if (aEvent.getButton() == MouseEvent.BUTTON1 && aEvent.getClickCount() == 2)
            {
                if (iAddRemovePane.getEditButton().isEnabled())
                {
                    iAddRemovePane.getEditButton().doClick();
                }
            }
        }
    }

    private class AddParameterHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent aE)
        {
            // Passing null as the parameter opens the dialog in add mode; a null result means
            // nothing is added.
            ProductParameter pa = ProductParameterEditDialog.editParameter(
                    SwingUtilities.getWindowAncestor(ProductParametersPanel.this), iParameters, null);
            if (pa != null)
            {
                // Adding a name that already exists replaces the old entry and keeps its id, so
                // each name occurs once. Example: "color" with id 7 is removed, and the new
                // "color" gets id 7 and is appended at the end.
                ProductParameter existing = getProductParameterByName(pa.getName());
                if (existing != null)
                {
                    iParameters.remove(existing);
                    pa.setId(existing.getId());
                }

                iParameters.add(pa);
                refresh();
                setSelectedParameter(pa);
            }
        }
    }

    private class EditParameterHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent aE)
        {
            // Checked again here because the handler can run without the button's enabled state
            // being current.
            if (iParametersListTable.getSelectedRows().length != 1)
            {
                return;
            }

            ProductParameter selected = getSelectedParameter();
            ProductParameter pa = ProductParameterEditDialog.editParameter(
                    SwingUtilities.getWindowAncestor(ProductParametersPanel.this), iParameters,
                    selected);
            if (pa != null)
            {
                if (selected != null)
                {
                    // The edited copy keeps the original id, so it replaces the same stored
                    // parameter rather than creating a new one.
                    pa.setId(selected.getId());
                }

                // Removing and then appending moves the edited parameter to the end of the list.
                iParameters.remove(selected);
                iParameters.add(pa);
                refresh();
                setSelectedParameter(pa);
            }
        }
    }

    private class RemoveParametersHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent aE)
        {
            int[] rows = iParametersListTable.getSelectedRows();
            if (rows.length == 0)
            {
                return;
            }
            // Objects are collected before any removal, because removing by index would shift
            // later indexes. Example: with model rows 1 and 2 selected, removing row 1 first would
            // turn the old row 2 into row 1.
            ArrayList<ProductParameter> pas = new ArrayList<ProductParameter>();
            for (int i : rows)
            {
                int model = iParametersListTable.convertToModel(i);
                pas.add((ProductParameter) iParametersListTableModel.getValueAt(model, 0));
            }

            for (ProductParameter pa : pas)
            {
                iParameters.remove(pa);
            }

            refresh();
            // Called explicitly because refresh detaches the selection listener while the data
            // changes.
            updateEnabledState();
        }
    }

    private class RemoveParametersAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent aE)
        {
            // Going through the button keeps the Delete key subject to the same visibility and
            // enabled checks as a mouse click.
            if (iAddRemovePane.getRemoveButton().isVisible()
                    && iAddRemovePane.getRemoveButton().isEnabled())
            {
                iAddRemovePane.getRemoveButton().doClick();
            }
        }
    }
}
