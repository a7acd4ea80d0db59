/*
 * Builds a modal dialog that lists the stored filters of a default filter provider in a sortable,
 * searchable table, and lets the user edit, add, delete or mark them for the views bar. The table
 * model and the inner handlers all share the provider field and go back to it for changes. Each
 * change reads the provider's filter table, edits it by filter ID, stores the whole table again
 * and then refreshes the model. Typing in the search field swaps the table's row filter. Selection
 * changes enable the edit and remove buttons. Double click and the Delete key go through those
 * buttons, so the same enablement rules apply.
 */
package com.ralletor.bg.core.server.ui.pilot2.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IBooleanConverter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxCellEditor;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class PL_TFilterManagerDialog extends BG_TOptionDialog
{
    /**
     * Each document change in this field rebuilds the table's row filter from its full text.
     */
    private BG_TSearchField mSearchField;
    /**
     * Reloaded through refresh() after every edit, add or delete, so the table reflects what the
     * provider stored.
     */
    private PL_TFilterTableModel mModel;
    private BG_TListTable<PL_TFilter> mTable;
    private BG_TAddRemovePane mAddRemovePane;

    /**
     * Shared by the table model, the favorite converter and every action handler.
     */
    private PL_TDefaultFilterProvider mFilterProvider;

    /**
     * Shows the favorite column by default.
     */
    public PL_TFilterManagerDialog(Window window, PL_TDefaultFilterProvider filterProvider)
    {
        this(window, filterProvider, true);
    }

    /**
     * The flag decides whether the table gets a third, editable check box column.
     */
    public PL_TFilterManagerDialog(Window window, PL_TDefaultFilterProvider filterProvider, boolean showFavoriteColumn)
    {
        super(window);
        this.initialize(filterProvider, showFavoriteColumn);
    }

    /**
     * Creates the widgets, lays them out, packs the dialog and only then installs listeners. The
     * column setup below assumes the column count set just before it, and the viewport height
     * assumes the row height set first.
     */
    private void initialize(PL_TDefaultFilterProvider filterProvider, boolean showFavoriteColumn)
    {
        this.setModal(true);
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.setTitle(Loc.translate("p.title.MANAGE_FILTERS"));

        // Store the filter provider.
        mFilterProvider = filterProvider;

        // Create the top search panel
        mSearchField = new BG_TSearchField();

        // The leading horizontal glue pushes the search field to the right edge.
        JPanel searchPanel = new JPanel();
        searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.LINE_AXIS));
        searchPanel.add(Box.createHorizontalGlue());
        searchPanel.add(mSearchField);

        // Create the table of filters.
        mModel = new PL_TFilterTableModel(mFilterProvider);
        mTable = new BG_TListTable<>(mModel);
        mTable.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
        // Column index 2 is configured below only when this count is 3.
        mTable.setColumnCount(showFavoriteColumn ? 3 : 2);

        // Setup the first column (i.e. filter name).
        BG_IFormatter<PL_TFilter> formatter = new PL_TFilterNameFormatter();
        BG_TTextTableRenderer textRenderer = new BG_TTextTableRenderer(formatter);
        textRenderer.setPrototypeText("name");

        // The name and scope columns both get a renderer and a comparator built from the same
        // formatter, so rows sort by the text that is shown.
        TableColumn column = mTable.getColumnModel().getColumn(0);
        column.setHeaderValue(Loc.translate("p.header.NAME"));
        column.setCellRenderer(textRenderer);

        mTable.setComparator(0, new BG_TTextComparator(formatter));

        // Setup the second column (i.e. scope).
        formatter = new PL_TFilterScopeFormatter();

        column = mTable.getColumnModel().getColumn(1);
        column.setHeaderValue(Loc.translate("p.header.SCOPE"));
        column.setCellRenderer(new BG_TTextTableRenderer(formatter));

        mTable.setComparator(1, new BG_TTextComparator(formatter));

        // The third column (i.e. in views bar) exists only when favorites are shown.
        if (showFavoriteColumn)
        {
            // The renderer, the editor and the comparator all read the flag through this
            // converter, so ticking a cell goes through its setBoolean.
            BG_IBooleanConverter<PL_TFilter> converter = new FavoriteConverter();

            column = mTable.getColumnModel().getColumn(2);
            column.setHeaderValue(Loc.translate("p.header.IN_VIEWS_BAR"));
            column.setCellRenderer(new BG_TCheckBoxTableCellRenderer(converter));
            column.setCellEditor(new BG_TCheckBoxCellEditor(converter));

            mTable.setComparator(2, new BG_TBooleanComparator<>(converter));

            // Setting the minimum, maximum and preferred width to the same value pins the check
            // box column to its preferred size when the table is resized.
            int width = mTable.getPreferredColumnWidth(2);
            column.setMinWidth(width);
            column.setMaxWidth(width);
            column.setPreferredWidth(width);
        }

        // The table is in the center of this modal dialog.
        mTable.setRowHeight(mTable.getPreferredRowHeight());
        // Sized for 13 rows at 570 pixels wide; with a row height of 20 this gives a 260 pixel
        // high viewport.
        mTable.setPreferredScrollableViewportSize(new Dimension(570, 13 * mTable.getRowHeight()));
        mTable.selectColumnHeader(0); // Start sorted by name.

        BG_TScrollPane centerPanel = new BG_TScrollPane(mTable);

        // The pane wraps the scroll pane and owns the add, edit and remove buttons.
        mAddRemovePane = new BG_TAddRemovePane(centerPanel);
        // Disabled until the selection handler sees at least one selected row.
        mAddRemovePane.getRemoveButton().setEnabled(false);
        mAddRemovePane.getRemoveButton().setVisible(true);

        // Only if templates are provided, we create a new filter.
        if (mFilterProvider.getTemplates() != null)
        {
            // Add and edit buttons are shown only with templates; edit starts disabled until
            // exactly one row is selected.
            mAddRemovePane.getAddButton().setVisible(true);
            mAddRemovePane.getEditButton().setVisible(true);
            mAddRemovePane.getEditButton().setEnabled(false);
        }

        // Build the content of this modal dialog.
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout(0, 10));
        contentPanel.add(searchPanel, BorderLayout.NORTH);
        contentPanel.add(mAddRemovePane, BorderLayout.CENTER);

        // Packing after setting the content sizes the dialog to the table's preferred viewport.
        this.setContent(contentPanel);
        this.getYesButton().setVisible(true);
        this.pack();
        this.setLocationRelativeTo(null);

        // Install listeners here.
        mSearchField.getDocument().addDocumentListener(new SearchStringChangeHandler());
        mAddRemovePane.getAddButton().addActionListener(new AddFilterHandler());
        mAddRemovePane.getRemoveButton().addActionListener(new DeleteFilterHandler());
        mAddRemovePane.getEditButton().addActionListener(new EditFilterHandler());

        // Pressing Enter triggers the edit action of selected rows. However this should not happen.
        mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "nop");
        // Double click and Delete are both routed through the pane buttons below rather than
        // calling the handlers directly.
        mTable.addMouseListener(new DoubleClickHandler());
        mTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());

        mTable.getActionMap().put("deleteRows", new DeleteFilterAction());
        // Bound in the table's default input map, which reacts only while the table itself has
        // focus.
        mTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteRows");
    }

    /**
     * Reads and writes the favorite flag of a table row. A write also persists the flag through
     * the provider.
     */
    private class FavoriteConverter implements BG_IBooleanConverter<PL_TFilter>
    {
        @Override
        public Boolean getBoolean(PL_TFilter object)
        {
            // A null row yields null rather than false.
            Boolean value = null;
            if (object != null)
            {
                value = object.isFavorite();
            }
            return value;
        }

        @Override
        public void setBoolean(PL_TFilter object, Boolean value)
        {
            // Propagate the favorite change to the filter.
            if (object != null && object.isFavorite() != value)
            {
                // Update the filter of the table model.
                object.setFavorite(value);

                // The flag is set on the row object first and then on the stored copy looked up by
                // ID, and the whole table is stored. An exception is printed and not rethrown.
                try
                {
                    // Update the filter in the list of stored filters.
                    Hashtable<String, PL_TFilter> filters = mFilterProvider.getFilters();
                    PL_TFilter filter = filters.get(object.getID());
                    filter.setFavorite(value);
                    mFilterProvider.storeFilters(filters);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * All three document events rebuild the filter in the same way.
     */
    private class SearchStringChangeHandler implements DocumentListener
    {
        @Override
        public void insertUpdate(DocumentEvent event)
        {
            this.update();
        }

        @Override
        public void removeUpdate(DocumentEvent event)
        {
            this.update();
        }

        @Override
        public void changedUpdate(DocumentEvent event)
        {
            this.update();
        }

        /**
         * Empty text removes the row filter so every row shows. Any other text installs a
         * contains-rule on filter names, which includes every row when the rule cannot be
         * evaluated.
         */
        private void update()
        {
            if (mSearchField.getText().length() == 0)
            {
                mTable.setFilter(null);
            }
            else
            {
                mTable.setFilter(new PL_TFilterTableFilter(mSearchField.getText()));
            }
        }
    }

    /**
     * Keeps button enablement in step with the selection: 0 rows disables both, 1 row enables
     * both, 2 or more rows enable only remove.
     */
    private class ListSelectionHandler implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent event)
        {
            // Only edit exactly one row.
            mAddRemovePane.getEditButton().setEnabled(mTable.getSelectedRowCount() == 1);
            // At least one row must be selected for removal.
            mAddRemovePane.getRemoveButton().setEnabled(mTable.getSelectedRowCount() > 0);
        }
    }

    /**
     * A left double click opens the editor by clicking the edit button, so it does nothing unless
     * exactly one row is selected.
     */
    private class DoubleClickHandler extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent mouseEvent)
        {
            if (mouseEvent.getButton() == MouseEvent.BUTTON1 && mouseEvent.getClickCount() == 2)
            {
                // When the edit filter button is enabled trigger its click action!
                if (mAddRemovePane.getEditButton().isEnabled())
                {
                    mAddRemovePane.getEditButton().doClick();
                }
            }
        }
    }

    /**
     * Opens the edit dialog for the single selected row and, after a change, selects that filter's
     * row again.
     */
    private class EditFilterHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent actionEvent)
        {
            int[] rows = mTable.getSelectedRows();

            // Guards against a call without exactly one selected row, because the button can also
            // be clicked programmatically.
            if (rows.length != 1)
            {
                return;
            }

            PL_TFilter filter = (PL_TFilter) mTable.getModel().getValueAt(rows[0], 0);
            // A null result leaves the table untouched.
            filter = PL_TFilterEditDialog.edit(PL_TFilterManagerDialog.this, mFilterProvider, filter);

            // The filter has been modified; hence select the new filter to ensure the user see the selected filter.
            if (filter != null)
            {
                mModel.refresh();

                // The row is found again by filter ID, because refresh() rebuilds the rows and the
                // old row index may no longer match.
                int index = mModel.getRowOf(filter.getID());

                if (index >= 0)
                {
                    // The model row is mapped to its position in the sorted and searched view. A
                    // negative index in either step skips the selection, for example when the
                    // search text hides the filter.
                    index = mTable.convertToView(index);

                    if (index >= 0)
                    {
                        mTable.setRowSelectionInterval(index, index);
                        mTable.ensureRowIsVisible(index);
                    }
                }
            }
        }
    }

    /**
     * Same as editing, but the edit dialog gets null as its filter, and the result is selected in
     * the table.
     */
    private class AddFilterHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent actionEvent)
        {
            PL_TFilter filter = PL_TFilterEditDialog.edit(PL_TFilterManagerDialog.this, mFilterProvider, null);

            if (filter != null)
            {
                mModel.refresh();

                int index = mModel.getRowOf(filter.getID());

                if (index >= 0)
                {
                    index = mTable.convertToView(index);

                    if (index >= 0)
                    {
                        mTable.setRowSelectionInterval(index, index);
                        mTable.ensureRowIsVisible(index);
                    }
                }
            }
        }
    }

    /**
     * Asks for confirmation, then removes every selected filter by ID from the provider's table.
     * It stores that table once and refreshes the model.
     */
    private class DeleteFilterHandler extends AbstractAction
    {
        @Override
        public void actionPerformed(ActionEvent actionEvent)
        {
            int[] rows = mTable.getSelectedRows();

            if (rows.length == 0)
            {
                return;
            }

            // Get confirmation of user
            int option;

            // One selected row names the filter in the message. Two or more rows use a generic
            // message.
            if (rows.length == 1)
            {
                String name = ((PL_TFilter) (mTable.getModel().getValueAt(rows[0], 0))).getName();
                option = Msg.yesc(PL_TFilterManagerDialog.this, Loc.translate("pilot2.deletefilter.MESSAGE", name), Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc.translate("applications.caption.DELETE"));
            }
            else
            {
                option = Msg.yesc(PL_TFilterManagerDialog.this, Loc.translate("pilot2.deletefilters.MESSAGE"), Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc.translate("applications.caption.DELETE"));
            }

            // Anything but 0 means the user did not confirm.
            if (option != 0)
            {
                return;
            }

            // Delete the selected filters from the stored list
            try
            {
                // All removals go into one table, so the provider stores once no matter how many
                // rows are selected. An exception is printed and skips the refresh.
                Hashtable<String, PL_TFilter> filters = mFilterProvider.getFilters();

                for (int row : rows)
                {
                    PL_TFilter filter = (PL_TFilter) mTable.getModel().getValueAt(row, 0);
                    filters.remove(filter.getID());
                }

                // The list of filters must be stored.
                mFilterProvider.storeFilters(filters);
                // Refreshing the model drops the deleted rows.
                mModel.refresh();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bound to the Delete key. It clicks the remove button only when that button is visible and
     * enabled, so the key follows the same selection rule and confirmation as the button.
     */
    private class DeleteFilterAction extends AbstractAction
    {
        @Override
        public void actionPerformed(ActionEvent actionEvent)
        {
            if (mAddRemovePane.getRemoveButton().isVisible() && mAddRemovePane.getRemoveButton().isEnabled())
            {
                mAddRemovePane.getRemoveButton().doClick();
            }
        }
    }
}
