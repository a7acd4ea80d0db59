/*
 * Swing panel for editing one public parameter: a text field for the user display name, a combo
 * that chooses between a freely set value and predefined values, and a section with a name/value
 * table, add/remove/move buttons and a combo for the default entry. The outer setParameter records
 * the parameter and its owning publishable, then passes the parameter to the inner panel. The
 * inner panel feeds the table model and builds a fresh combo model that listens to the table
 * model, so the parameter's default index follows row inserts and deletes. Table edits, mode
 * switches and button actions all change the parameter's restricted-values vector in place.
 * Switching modes fires a "parameter" property change.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

class TGFS_TPublicParameterPanel extends BG_TPageBox {

    /**
     * Scanned by findPublishable when setParameter is given no publishable.
     */
    private TGFS_TPublishableListModel mPublishables;
    /**
     * Publishable owning the shown parameter, or null when none was given or found. It supplies
     * the value column's renderer and editor and the editor value that seeds the first predefined
     * entry.
     */
    private TGFS_IPublishable iPublishable;
    /**
     * Parameter being edited; may be null, in which case the mode handler returns at once and the
     * table shows no rows.
     */
    private AT_TPublicParameter iParameter;
    private JLabel iDisplayNameL;
    private BG_TTextField iDisplayName;
    private BG_TComboBox<String> iValueMode;
    private RestrictedValuesPanel iRestrictedValuesPanel;
    /**
     * Wraps the whole predefined-values section; only its visibility is toggled when the mode or
     * parameter changes.
     */
    private BG_TParameterContainer iRestricedValuesContainer;

    /**
     * Constructor.
     *
     * @param aPublishables a list with all the publishables.
     */
    public TGFS_TPublicParameterPanel(TGFS_TPublishableListModel aPublishables) {
        super();

        setOpaque(true);
        setBorder(new EmptyBorder(0, 4, 4, 4));
        setCacheSizeRequirements(true);

        mPublishables = aPublishables;

        iDisplayNameL = new JLabel(Loc.translate("tgf.pubparam.displayname"));
        iDisplayName = new BG_TTextField(40);
        iDisplayNameL.setLabelFor(iDisplayName);
        // One handler serves both Enter and focus loss, so a typed name is written back either
        // way.
        DisplayNameHandler displayNameHandler = new DisplayNameHandler();
        iDisplayName.addActionListener(displayNameHandler);
        iDisplayName.addFocusListener(displayNameHandler);

        // Index 0 means a free value and index 1 means predefined values; setParameter and
        // ValueModeActionHandler rely on this order.
        String[] choices = {Loc.translate("tgf.pubparam.usercansetthevalue"), Loc.translate("tgf.pubparam.usercanselectpredefinedvalue")};
        iValueMode = new BG_TComboBox<>(choices);
        iValueMode.addActionListener(new ValueModeActionHandler());
        iRestrictedValuesPanel = new RestrictedValuesPanel();
        BG_TParameterGroup group = new BG_TParameterGroup(true);

        // Kept in a field so its visibility can be switched later; it is added last so it sits
        // below the mode combo.
        iRestricedValuesContainer = new BG_TParameterContainer(group, iRestrictedValuesPanel, null, 1);
        this.add(new BG_TParameterContainer(group, iDisplayName, iDisplayNameL, 1));
        this.add(new BG_TParameterContainer(group, iValueMode));
        this.add(iRestricedValuesContainer);
    }

    /**
     * Gets the public parameter currently shown.
     *
     * @return the public parameter currently shown.
     */
    public AT_TPublicParameter getParameter() {
        return iParameter;
    }

    /**
     * Sets the parameter shown in this panel.
     *
     * @param aParameter the AT_TPublicParameter Object.
     */
    public void setParameter(AT_TPublicParameter aParameter) {
        // Passing null makes the two-argument form look up the owning publishable with
        // findPublishable.
        setParameter(aParameter, null);
    }

    /**
     * Sets the parameter shown in this panel.
     *
     * @param aParameter the AT_TPublicParameter Object.
     * @param aPublishable the publishable currently selected.
     */
    public void setParameter(AT_TPublicParameter aParameter, TGFS_IPublishable aPublishable) {
        iParameter = aParameter;

        if (aPublishable != null) {
            iPublishable = aPublishable;
        } else {
            iPublishable = findPublishable(mPublishables, iParameter);
        }

        // Predefined values are offered only when the publishable has a public parameter editor,
        // since seeding and the value column both use it.
        boolean hasPubParamRenderer = iPublishable != null && iPublishable.getPublicParamEditor() != null;
        iValueMode.setVisible(hasPubParamRenderer);
        // The selected mode matches the parameter's current state: index 1 only when restricted
        // values already exist.
        iValueMode.setSelectedIndex(iParameter == null || iParameter.getRestrictedValues().isEmpty() ? 0 : 1);

        String userDisplayName = iParameter == null ? null : iParameter.getUserDisplayName();
        iDisplayName.setText(userDisplayName == null ? "" : userDisplayName);
        // The parameter's own display name appears as placeholder text, so it shows while no user
        // name is entered.
        iDisplayName.setPlaceholderText(iParameter == null ? "" : iParameter.getDisplayName());
        iRestrictedValuesPanel.setParameter(iParameter);
        // The section is shown only when the mode combo is available and predefined values are
        // selected.
        iRestricedValuesContainer.setVisible(hasPubParamRenderer && iValueMode.getSelectedIndex() == 1);
    }

    @Override
    public void setEnabled(boolean f) {
        // Swing does not pass enabled state on to child components, so each child is set
        // explicitly.
        super.setEnabled(f);
        iDisplayNameL.setEnabled(f);
        iDisplayName.setEnabled(f);
        iValueMode.setEnabled(f);
        iRestricedValuesContainer.setEnabled(f);
    }

    /**
     * Stops editing if currently editing.
     */
    public void stopEditing() {
        // Asks the table's active cell editor, if any, to finish, so a pending value reaches the
        // parameter before a caller uses it.
        iRestrictedValuesPanel.stopEditing();
    }

    /**
     * Search of a publishable that contains aParameter.
     *
     * @param aPublishables the list of the publishables.
     * @param aParameter the AT_TPublicParameter object to search for.
     * @return the publishable that contains the AT_TPublicParameter object.
     */
    private static TGFS_IPublishable findPublishable(TGFS_TPublishableListModel aPublishables, AT_TPublicParameter aParameter) {
        // Linear scan. Each publishable's parameters model is asked for its own option name, and
        // the result is compared by identity (==). For example, if only the second of three
        // publishables maps its option name to aParameter, that publishable is returned.
        // Publishables without a parameters model are skipped, and null is returned when nothing
        // matches.
        for (int i = 0; i < aPublishables.getSize(); i++) {
            TGFS_IPublishable publishable = aPublishables.getElementAt(i);
            TGFS_TPublicParametersModel pubParamsModel = publishable.getPublicParametersModel();
            String name = publishable.getOptionName();
            if (pubParamsModel != null && pubParamsModel.getPublicParameter(name) == aParameter) {
                return publishable;
            }
        }

        return null;
    }

    /** Custom renderer for a JComboBox. */
    private class DelegateRenderer<E> implements ListCellRenderer<E> {

        /**
         * Held as a raw type so the formatted String can be passed to a delegate declared for
         * another element type.
         */
        private ListCellRenderer mDelegate;
        private BG_IFormatter<? super E> mFormatter;

        /**
         * Constructor.
         *
         * @param aDelegate the custom renderer.
         * @param aFormatter the formatter for the renderer.
         */
        @SuppressWarnings("unchecked")
        public DelegateRenderer(ListCellRenderer<?> aDelegate, BG_IFormatter<? super E> aFormatter) {
            this.mDelegate = aDelegate;
            this.mFormatter = aFormatter;
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends E> theList, E theValue, int theIndex, boolean isSelected, boolean cellHasFocus) {
            // The item is turned into text by the formatter, and the combo's original renderer
            // then paints that text.
            String s = mFormatter.getString(theValue);
            return this.mDelegate.getListCellRendererComponent(theList, s, theIndex, isSelected, cellHasFocus);
        }
    }

    private class ValueModeActionHandler implements ActionListener {

        ValueModeActionHandler() {
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Without a parameter there is nothing to seed or clear.
            if (iParameter == null) {
                return;
            }
            if (iValueMode.getSelectedIndex() == 1) {
                // Seeding happens only when the list is empty, so choosing predefined mode again
                // never duplicates entries.
                if (iParameter.getRestrictedValues().isEmpty()) {
                    // Only the first type info is consulted; it is null when the parameter has
                    // none.
                    AT_ITypeInfo typeInfo = iParameter.getTypeInfos().isEmpty() ? null : iParameter.getTypeInfos().elementAt(0);
                    if (typeInfo instanceof AT_TPopupType) {
                        AT_TPopupType pt = (AT_TPopupType) typeInfo;
                        // One restricted value per caption, paired with the value at the same
                        // index; getValues() must hold at least as many entries as getCaptions(),
                        // or elementAt throws.
                        int iMax = pt.getCaptions().size();
                        for (int i = 0; i < iMax; i++) {
                            iParameter.getRestrictedValues().add(new AT_TRestrictedValue(pt.getCaptions().elementAt(i), pt.getValues().elementAt(i)));
                        }
                    } else {
                        // For other types a single entry is created, numbered 1 in its localized
                        // name. Its value comes from UTL_TObjectCopier.Copy applied to the
                        // publishable editor's current cell value.
                        iParameter.getRestrictedValues().add(new AT_TRestrictedValue(Loc.translate("tgf.pubparam.predefinedsettingname", 1),
                                UTL_TObjectCopier.Copy(iPublishable.getPublicParamEditor().getCellEditorValue())));
                    }
                    // The default points at the first seeded entry. These additions bypass the
                    // table model, so the default combo model receives no insert events for them.
                    iParameter.setDefault(0);
                }
            } else {
                // Free-value mode discards every predefined entry.
                iParameter.getRestrictedValues().clear();
            }
            // The parent is revalidated so the layout adapts when the section appears or
            // disappears.
            iRestricedValuesContainer.setVisible(iValueMode.isVisible() && iValueMode.getSelectedIndex() == 1);
            if (getParent() != null) {
                ((JComponent) getParent()).revalidate();
            }

            // An old value of null makes Swing fire the event even though the parameter object
            // itself is unchanged.
            firePropertyChange("parameter", null, iParameter);
        }
    }

    private class DisplayNameHandler implements ActionListener, FocusListener {

        DisplayNameHandler() {
        }

        private void update() {
            // The text is stored as typed, so an empty field stores an empty string rather than
            // null.
            iParameter.setUserDisplayName(iDisplayName.getText());
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            update();
        }

        @Override
        public void focusGained(FocusEvent evt) {
        }

        @Override
        public void focusLost(FocusEvent evt) {
            try {
                // A failure during focus loss is printed and swallowed, so it does not escape the
                // focus event dispatch.
                update();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class RestrictedValuesPanel extends BG_TPageBox {

        private BG_TTable iTable;
        private RestrictedValuesTableModel iRestrictedValuesTableModel;
        private BG_TScrollPane iTableScrollPane;
        private BG_TComboBox<AT_TRestrictedValue> iDefault;
        private JButton iAddButton;
        private JButton iRemoveButton;
        private JButton iMoveUpButton;
        private JButton iMoveDownButton;

        private RestrictedValuesPanel() {
            super();
            setOpaque(true);
            setCacheSizeRequirements(true);

            //------------------------- initialize components
            iRestrictedValuesTableModel = new RestrictedValuesTableModel();
            iTable = new BG_TTable(iRestrictedValuesTableModel);
            // The JTable client property ends editing when focus leaves the table, so clicking
            // elsewhere keeps the edit.
            iTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
            iTable.setPreferredScrollableViewportSize(new Dimension(300, 200));
            iTable.getColumnModel().getColumn(0).setCellRenderer(new BG_TDefaultTableCellRenderer());
            // The name cell starts editing only from mouse events; key presses on a selected row
            // return false and do not open the editor.
            iTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(new JTextField()) {

                @Override
                public boolean isCellEditable(EventObject anEvent) {
                    if (!(anEvent instanceof MouseEvent)) {
                        return false;
                    }

                    return super.isCellEditable(anEvent);
                }
            });

            // disable sorting on each column
            for (int column = 0; column < iTable.getModel().getColumnCount(); column++) {
                iTable.setSortable(column, false);
            }

            iTableScrollPane = new BG_TScrollPane(iTable);
            // With the scrollbar always shown, the viewport width stays the same whether or not
            // rows overflow.
            iTableScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            iTableScrollPane.getViewport().setBackground(iTable.getBackground());
            // Dummy text fields 15 and 40 columns wide size the name and value columns, unless the
            // header text is wider.
            initNameColumnSize(new BG_TTextField(15));
            initValueColumnSize(new BG_TTextField(40));

            iDefault = new BG_TComboBox<AT_TRestrictedValue>() {
                @Override
                public Dimension getMinimumSize() {
                    // The preferred height is kept, but the minimum width is fixed at 40 so the
                    // combo can shrink below its content width.
                    Dimension d = super.getPreferredSize();
                    d.width = 40;
                    return d;
                }
            };
            // The combo's own renderer is wrapped so items are shown by name through
            // RestrictedValueFormatter.
            iDefault.setRenderer(new DelegateRenderer<AT_TRestrictedValue>(iDefault.getRenderer(), new RestrictedValueFormatter()));

            iAddButton = new BG_TButton(new AddRestrictedValueAction());
            iRemoveButton = new BG_TButton(new RemoveRestrictedValueAction());

            iMoveUpButton = new BG_TButton(new MoveUpRestrictedValueAction());
            iMoveDownButton = new BG_TButton(new MoveDownRestrictedValueAction());

            //------------------------- add the components to the containers
            BG_TParameterBox buttonsParameterBox = new BG_TParameterBox();
            buttonsParameterBox.add(iAddButton);
            buttonsParameterBox.add(iRemoveButton);
            buttonsParameterBox.add(iMoveUpButton);
            buttonsParameterBox.add(iMoveDownButton);
            buttonsParameterBox.add(Box.createHorizontalGlue());

            BG_TParameterBox defaultParameterBox = new BG_TParameterBox();
            defaultParameterBox.add(new JLabel(Loc.translate("tgf.pubparam.default")));
            defaultParameterBox.add(Box.createHorizontalStrut(4));
            defaultParameterBox.add(iDefault);

            BG_TParameterGroup group = new BG_TParameterGroup(true);

            BG_TParameterContainer tableContainer = new BG_TParameterContainer(group, iTableScrollPane, null, 1);;
            tableContainer.setBorder(BG_TParameterContainer.NO_BORDER);
            this.add(tableContainer);
            this.add(new BG_TParameterContainer(group, buttonsParameterBox, null, 1));
            this.add(new BG_TParameterContainer(group, defaultParameterBox, null, 1));

            // The section cannot shrink below the size it has after construction.
            this.setMinimumSize(getPreferredSize());

            //------------------------- add listeners
            iTable.getSelectionModel().addListSelectionListener(new SelectionChanged());
        }

        public void stopEditing() {
            // Does nothing when no cell is being edited.
            if (!iTable.isEditing()) {
                return;
            }

            iTable.getCellEditor().stopCellEditing();
        }

        /**
         * Sets the parameter to be shown. Resets the column renderers and editors.
         */
        private void setParameter(AT_TPublicParameter aParameter) {
            // discard any active editor before the shown parameter changes
            iTable.removeEditor();
            // The table model fires a full data change, so the table reloads every row.
            iRestrictedValuesTableModel.setParameter(aParameter);

            if (iPublishable != null) {
                TableCellRenderer publicParamRenderer = iPublishable.getPublicParamRenderer();
                if (publicParamRenderer != null) {
                    // Row height is measured from the renderer's component for row 0, column 1
                    // with a null value, plus the row margin.
                    int rowHeight = publicParamRenderer.getTableCellRendererComponent(iTable, null, false, false, 0, 1).getPreferredSize().height + iTable.getRowMargin();
                    // 600 / rowHeight is clamped to 3..5 rows. For example, height 20 gives 30,
                    // clamped to 5; height 150 gives 4; height 250 gives 2, raised to 3.
                    int visibleRows = Math.max(3, Math.min(5, 600 / rowHeight));
                    iTable.setRowHeight(rowHeight);
                    iTable.setVisibleRowCount(visibleRows);
                    setMinimumSize(getPreferredSize());
                }

                TableCellEditor publicParamEditor = iPublishable.getPublicParamEditor();
                TableColumn valueColumn = iTable.getColumnModel().getColumn(1);

                // Both may be null. When no publishable is known, the previous renderer and editor
                // stay on the column.
                valueColumn.setCellRenderer(publicParamRenderer);
                valueColumn.setCellEditor(publicParamEditor);
            }

            // the previous default model must no longer follow the table model
            if (iDefault.getModel() instanceof DefaultRestrictedValueModel) {
                iRestrictedValuesTableModel.removeTableModelListener((DefaultRestrictedValueModel) iDefault.getModel());
            }

            // Reads the outer iParameter, which the outer setParameter assigns before calling
            // here. Each parameter gets a new combo model that is registered as a table listener,
            // so the default follows row changes.
            if (iParameter != null) {
                DefaultRestrictedValueModel defaultValueModel = new DefaultRestrictedValueModel(iParameter);
                iRestrictedValuesTableModel.addTableModelListener(defaultValueModel);
                iDefault.setModel(defaultValueModel);
            } else {
                // With no parameter, the combo model reports size 0 and no selection.
                iDefault.setModel(new DefaultRestrictedValueModel(null));
            }

            // The enabled state of the buttons depends on the new row count.
            updateButtons();
        }

        private void initNameColumnSize(Component aDummy) {
            TableColumn nameColumn = iTable.getColumnModel().getColumn(0);
            // Header width comes from the header's default renderer. The preferred width is the
            // larger of the header and the dummy, and the minimum width is the header width, so
            // the title stays readable.
            int hw = iTable.getTableHeader().getDefaultRenderer()
                    .getTableCellRendererComponent(iTable, nameColumn.getHeaderValue(), false, false, 0, 0).getPreferredSize().width;
            nameColumn.setPreferredWidth(Math.max(hw, aDummy.getPreferredSize().width));
            nameColumn.setMinWidth(hw);
        }

        private void initValueColumnSize(Component aDummy) {
            TableColumn valueColumn = iTable.getColumnModel().getColumn(1);
            int hw = iTable.getTableHeader().getDefaultRenderer()
                    .getTableCellRendererComponent(iTable, valueColumn.getHeaderValue(), false, false, 0, 0).getPreferredSize().width;
            valueColumn.setPreferredWidth(Math.max(hw, aDummy.getPreferredSize().width));
        }

        private void updateButtons() {
            int projectCount = iTable.getSelectedRowCount();
            // Remove is enabled only when there are two or more rows and the selection does not
            // cover all of them, so at least one entry always remains.
            iRemoveButton.setEnabled(iTable.getRowCount() > 1 && projectCount > 0 && projectCount < iTable.getRowCount());
            // Moving needs exactly one selected row that is not already at the end it is moving
            // toward.
            iMoveUpButton.setEnabled(isEnabled() && projectCount == 1 && iTable.getSelectedRow() > 0);
            iMoveDownButton.setEnabled(isEnabled() && projectCount == 1 && iTable.getSelectedRow() < iTable.getRowCount() - 1);
        }

        private class SelectionChanged implements ListSelectionListener {

            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events during a drag selection are ignored; buttons update once the
                // selection settles.
                if (!e.getValueIsAdjusting()) {
                    updateButtons();
                }
            }
        }

        private class AddRestrictedValueAction extends AbstractAction {

            AddRestrictedValueAction() {
                super(Loc.translate("tgf.cap.AddRestrictedValue"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                int currentRow, newRow;
                // The value is taken from the selected row, or from the last row when nothing is
                // selected. For example, with 3 rows and no selection, row 2's value is used and
                // the name is numbered 4.
                currentRow = iTable.getSelectedRow() >= 0 ? iTable.getSelectedRow() : iRestrictedValuesTableModel.getRowCount() - 1;
                AT_TRestrictedValue newRestrictedValue = new AT_TRestrictedValue(Loc.translate("tgf.pubparam.predefinedsettingname",
                        iRestrictedValuesTableModel.getRowCount() + 1),
                        UTL_TObjectCopier.Copy(iRestrictedValuesTableModel.getValueAt(currentRow, 1)));
                // The new entry is always appended at the end. The resulting INSERT event shifts
                // the default only when the default index is at or after the new row.
                iRestrictedValuesTableModel.addElement(newRestrictedValue);
                newRow = iRestrictedValuesTableModel.getRowCount() - 1;
                // The new row is selected and scrolled into view so it can be edited at once.
                iTable.setRowSelectionInterval(newRow, newRow);
                iTable.scrollRectToVisible(iTable.getCellRect(newRow, -1, true));
                iTable.requestFocus();
            }
        }

        private class RemoveRestrictedValueAction extends AbstractAction {

            RemoveRestrictedValueAction() {
                super(Loc.translate("tgf.cap.RemoveRestrictedValue"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                int[] rows = iTable.getSelectedRows();
                if (rows.length == 0) {
                    return;
                }

                // Rows are removed from the highest index down, so earlier removals do not shift
                // indices still to be removed; each removal fires its own DELETE event.
                for (int i = rows.length - 1; i >= 0; i--) {
                    iRestrictedValuesTableModel.removeElementAt(rows[i]);
                }

                if (iRestrictedValuesTableModel.getRowCount() > 0) {
                    // The row now at the first removed position is selected, or the last row if
                    // that position no longer exists. For example, removing rows {1,3} of 5 leaves
                    // 3 rows, and min(1,2)=1 is selected.
                    int idx = Math.min(rows[0], iRestrictedValuesTableModel.getRowCount() - 1);

                    iTable.setRowSelectionInterval(idx, idx);
                    iTable.scrollRectToVisible(iTable.getCellRect(rows[0], -1, true));
                }
                iTable.requestFocus();
            }
        }

        private class MoveUpRestrictedValueAction extends AbstractAction {

            MoveUpRestrictedValueAction() {
                super(Loc.translate("applications.caption.MOVE_UP"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                int[] rows = iTable.getSelectedRows();
                if (rows.length == 1) {
                    int row = rows[0];
                    int newIndex = row - 1;
                    // The button is enabled only when the single selected row is not row 0.
                    iRestrictedValuesTableModel.moveRowTo(row, newIndex);

                    iTable.setRowSelectionInterval(newIndex, newIndex);
                    iTable.ensureRowIsVisible(newIndex, false);
                    iTable.requestFocus();
                }
            }
        }

        private class MoveDownRestrictedValueAction extends AbstractAction {

            MoveDownRestrictedValueAction() {
                super(Loc.translate("applications.caption.MOVE_DOWN"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                int[] rows = iTable.getSelectedRows();
                if (rows.length == 1) {
                    int row = rows[0];
                    int newIndex = row + 1;
                    // The button is enabled only when the single selected row is not the last row.
                    iRestrictedValuesTableModel.moveRowTo(row, newIndex);

                    iTable.setRowSelectionInterval(newIndex, newIndex);
                    iTable.ensureRowIsVisible(newIndex, false);
                    iTable.requestFocus();
                }
            }
        }
    }

    private static class RestrictedValuesTableModel extends AbstractTableModel {

        /**
         * The name column index is also checked by DefaultRestrictedValueModel to decide when
         * names changed.
         */
        public static final int sNameColumnIndex = 0;
        public static final int sValueColumnIndex = 1;
        /**
         * Header captions are translated once, when the class is initialized.
         */
        private static final String[] sCols = {
            Loc.translate("tgf.pubparam.name"),
            Loc.translate("tgf.pubparam.value")
        };
        private AT_TPublicParameter iParameter;

        public void setParameter(AT_TPublicParameter aParameter) {
            iParameter = aParameter;
            fireTableDataChanged();
        }

        public Class<?> getColumnClass(int aColumnIndex) {
            if (aColumnIndex == sNameColumnIndex) {
                return String.class;
            }

            return Object.class;
        }

        public String getColumnName(int aColumnIndex) {
            return sCols[aColumnIndex];
        }

        public int getColumnCount() {
            return 2;
        }

        public int getRowCount() {
            // There are no rows when there is no parameter or no restricted-values list.
            if (iParameter == null || iParameter.getRestrictedValues() == null) {
                return 0;
            }

            return iParameter.getRestrictedValues().size();
        }

        public boolean isCellEditable(int aRowIndex, int aColumnIndex) {
            // Every cell reports editable; the name column's editor further limits editing to
            // mouse events.
            return true;
        }

        public Object getValueAt(int aRowIndex, int aColumnIndex) {
            if (iParameter == null || iParameter.getRestrictedValues() == null) {
                return null;
            }

            AT_TRestrictedValue restrictedValue = iParameter.getRestrictedValues().get(aRowIndex);

            if (aColumnIndex == sNameColumnIndex) {
                return restrictedValue.getName();
            } else {
                // Column 1 maps to index 0 of the entry's values vector, so only its first value
                // is shown and edited.
                return restrictedValue.getValues().elementAt(aColumnIndex - 1);
            }
        }

        public void setValueAt(Object aValue, int aRowIndex, int aColumnIndex) {
            AT_TRestrictedValue restrictedValue = iParameter.getRestrictedValues().get(aRowIndex);

            if (aColumnIndex == sNameColumnIndex) {
                restrictedValue.setName((String) aValue);
            } else {
                restrictedValue.getValues().set(aColumnIndex - 1, aValue);
            }
            // The UPDATE event names the column, so the default combo repaints only for name
            // changes.
            fireTableCellUpdated(aRowIndex, aColumnIndex);
        }

        public void addElement(Object aItem) {
            iParameter.getRestrictedValues().addElement((AT_TRestrictedValue) aItem);
            // The insert event covers only the appended last index.
            fireTableRowsInserted(iParameter.getRestrictedValues().size() - 1, iParameter.getRestrictedValues().size() - 1);
        }

        public void removeElementAt(int aIndex) {
            iParameter.getRestrictedValues().removeElementAt(aIndex);
            fireTableRowsDeleted(aIndex, aIndex);
        }

        private void moveRowTo(int aCurrentIndex, int aNewIndex) {
            AT_TRestrictedValue value = iParameter.getRestrictedValues().remove(aCurrentIndex);
            // After removal, indices past the old position drop by one, so a target more than one
            // step below moves back by one. For example, moving 1 to 4 inserts at 3; moving r to
            // r+1 or r-1 inserts at that index unchanged.
            int newIndex = aCurrentIndex < aNewIndex - 1 ? aNewIndex - 1 : aNewIndex;
            iParameter.getRestrictedValues().insertElementAt(value, newIndex);

            // The default must be fixed here because the full data-changed event below is an
            // UPDATE, which the combo model does not use to shift the default. For example, with
            // default 2, moving row 3 to 2 gives default 3, and moving row 1 to 2 gives default 1.
            int defaultRow = iParameter.getDefault();
            if (aCurrentIndex == defaultRow) {
                iParameter.setDefault(aNewIndex);
            } else if (aCurrentIndex > defaultRow && aNewIndex <= defaultRow) {
                iParameter.setDefault(defaultRow + 1);
            } else if (aCurrentIndex < defaultRow && aNewIndex >= defaultRow) {
                iParameter.setDefault(defaultRow - 1);
            }

            // The whole table is redrawn, and the combo model also refreshes, since this is an
            // all-columns update.
            fireTableDataChanged();
        }
    }
    
    /**
     * Combo model that stores no selection of its own; the selection is always derived from the
     * parameter's default index, so the combo and the parameter cannot disagree.
     */
    private static class DefaultRestrictedValueModel extends AbstractListModel<AT_TRestrictedValue> implements ComboBoxModel<AT_TRestrictedValue>, TableModelListener{
        private static final long serialVersionUID = 1L;
        private AT_TPublicParameter mParameter;
        
        DefaultRestrictedValueModel( AT_TPublicParameter aParameter ){
            mParameter = aParameter;
        }

        public Object getSelectedItem() {
            // Returns null when there is no parameter, no entries, or a default index outside
            // 0..size-1.
            if( mParameter == null || mParameter.getRestrictedValues().isEmpty() )
                return null;
            
            int def = mParameter.getDefault();
            if( def < 0 || def >= mParameter.getRestrictedValues().size())
                return null;
            
            return mParameter.getRestrictedValues().elementAt(def);
        }

        public void setSelectedItem(Object anItem) {
            // indexOf compares with equals. An item not in the list yields -1, which is then
            // stored as the default.
            int idx = mParameter.getRestrictedValues().indexOf(anItem);
            if( idx == mParameter.getDefault())
                return;
            
            mParameter.setDefault(idx);
            // The range -1,-1 is the Swing convention for reporting a combo selection change.
            fireContentsChanged(this, -1, -1);
        }

        public AT_TRestrictedValue getElementAt(int index) {
            return mParameter.getRestrictedValues().elementAt(index);
        }

        public int getSize() {
            return mParameter != null ? mParameter.getRestrictedValues().size() : 0;
        }

        @Override
        public void tableChanged(TableModelEvent e) {
            switch( e.getType()){
                case (TableModelEvent.INSERT):
                    // A default at or after the first inserted row shifts by the number of
                    // inserted rows. For example, default 2 with rows 1..2 inserted becomes 4.
                    int def = mParameter.getDefault();
                    if( def >= e.getFirstRow()){
                        mParameter.setDefault(def + e.getLastRow() - e.getFirstRow() + 1);
                    }
                    fireIntervalAdded(this, e.getFirstRow(), e.getLastRow());
                    break;
                case (TableModelEvent.DELETE):
                    // A default after the deleted range shifts down by the range size. A default
                    // inside the range becomes min(def, size-1), where getSize already reflects
                    // the removal. For example, with 4 rows, default 3 and row 3 deleted, the
                    // default becomes 2.
                    def = mParameter.getDefault();
                    if( def < e.getFirstRow() || def > e.getLastRow()){
                        if( def > e.getLastRow())
                            mParameter.setDefault( def - (e.getLastRow() - e.getFirstRow() + 1));
                    }else{
                        mParameter.setDefault(Math.min(def, getSize() - 1));
                    }
                    fireIntervalRemoved(this, e.getFirstRow(), e.getLastRow());                    
                    break;
                case (TableModelEvent.UPDATE):
                    // The combo shows only names, so value-column updates are ignored.
                    if( e.getColumn() == RestrictedValuesTableModel.sNameColumnIndex || e.getColumn() == TableModelEvent.ALL_COLUMNS)
                        fireContentsChanged(this, e.getFirstRow(), e.getLastRow());
                    break;
            }
        }        
    }
    
    
    private static class RestrictedValueFormatter implements BG_IFormatter<AT_TRestrictedValue>{

        public String getString(AT_TRestrictedValue obj) {
            // Returns null for a null item, such as when the combo has no selection.
            return obj != null ? obj.getName() : null;
        }
    }
}
