/*
 * Builds a Swing editor for the presets of one public parameter. It has a field for the user
 * display name and one disclosable panel per preset, which is called a restricted value. Each
 * preset panel has a name field, a remove button and one value row per option. Below the presets
 * sit Add, Move up and Move down buttons and a combo box that picks the default preset.
 * PresetsTableModel presents the parameter's restricted values as rows and its options as columns.
 * Each value row edits one cell of that model through a one-row table, and DefaultPresetModel
 * listens to the same model to keep the parameter's default index in range. setParameter must run
 * before the handlers are used, and PresetsContainer.update rebuilds every preset panel after each
 * structural change.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TIconButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Internal Panel to edit the preset of a public parameter.
 */
class TGFS_TPublicParameterPresetPanel extends BG_TPageBox {

    /**
     * One icon instance is shared by the remove buttons on preset title bars and on value rows.
     */
    private static final BG_TImageIcon REMOVE_ICON = BG_TImageIcon.LoadImageFor("remove-in-grey-circle");
    /**
     * Never shown; only its preferred width is read, as the upper bound on the width of option
     * labels in ValuePanel.
     */
    private static final JLabel PROTOTYPE_LABEL = new JLabel("My prototype parameter label: ");

    /**
     * Searched by findPublishable to resolve option names, and told to refresh after a column is
     * removed.
     */
    private TGFS_TPublishableListModel iPublishables;
    /**
     * Parallel to the parameter's option names: entry i is the publishable for column i, or null
     * when findPublishable found none. It is rebuilt by setParameter, shrunk by removeColumn and
     * read by ValuePanel by column index.
     */
    private List<TGFS_IPublishable> iUsedPublishables;
    /**
     * Receives updateNode after a column is removed, so the parameter's node there reflects the
     * new options.
     */
    private TGFS_TTicketPublicParametersModel iPublicParametersModel;

    /**
     * The PresetPanel instances drawn as selected. After a rebuild setSelectedPresets refills it
     * with the new instances, and after a click it holds just the clicked panel.
     */
    private List<PresetPanel> iSelectedPresetPanels = new ArrayList<PresetPanel>();

    /**
     * Null until setParameter is called. The button, field and row handlers dereference it without
     * a null check.
     */
    private AT_TPublicParameter iParameter;
    /**
     * Single table model shared by every value row and by the default combo box model: one row per
     * restricted value, one column per option name.
     */
    private PresetsTableModel iPresetsTableModel;

    private JLabel iDisplayNameL;
    private BG_TTextField iDisplayName;

    private PresetsContainer iPresetsPanel;

    /**
     * Read when each ValuePanel is built, so it only reaches the popup menus if it is set before
     * setParameter builds the panels.
     */
    private Action iShowPresetParameterInAvailablePublicParametersAction;

    /**
     * Only the display name row and an empty presets container are built here; the preset panels
     * appear when setParameter triggers PresetsContainer.update.
     */
    public TGFS_TPublicParameterPresetPanel(TGFS_TPublishableListModel aPublishables,
            TGFS_TTicketPublicParametersModel aPublicParametersModel) {
        setOpaque(true);
        setBorder(new EmptyBorder(0, 4, 4, 4));

        iPublicParametersModel = aPublicParametersModel;
        iPublishables = aPublishables;
        iPresetsTableModel = new PresetsTableModel();

        iDisplayNameL = new JLabel(Loc.translate("tgf.pubparam.displayname"));
        iDisplayName = new BG_TTextField(40);
        // To avoid lines to be splitted in 2 (and keep the parameters aligned)
        iDisplayName.setMinimumSize(iDisplayName.getPreferredSize());
        // One handler serves both events, so the display name is written to the parameter on Enter
        // and again when focus leaves the field.
        DisplayNameHandler displayNameHandler = new DisplayNameHandler();
        iDisplayName.addActionListener(displayNameHandler);
        iDisplayName.addFocusListener(displayNameHandler);

        iPresetsPanel = new PresetsContainer();

        BG_TParameterGroup group = new BG_TParameterGroup(true);
        // The display name row and the presets row are added with the same BG_TParameterGroup
        // instance.
        add(new BG_TParameterContainer(group, iDisplayName, iDisplayNameL, 1));
        add(new BG_TParameterContainer(group, iPresetsPanel, null, 2));
    }

    public void setShowPresetParameterInAvailablePublicParametersAction(Action aAction) {
        iShowPresetParameterInAvailablePublicParametersAction = aAction;
    }

    /**
     * Set the PublicParameter to present.
     */
    public void setParameter(AT_TPublicParameter aParameter) {
        iParameter = aParameter;
        // Publishables are resolved in option-name order, so index i matches column i of the table
        // model; with no parameter the list is simply empty.
        iUsedPublishables = iParameter == null ? new ArrayList<TGFS_IPublishable>() : getPublishables(iParameter);

        // The previous panels belong to the old parameter, so their selection must not carry over.
        iSelectedPresetPanels.clear();
        // Must precede iPresetsPanel.setParameter: the rebuild reads row and column counts from
        // this model, and ValuePanel reads iUsedPublishables set just above.
        iPresetsTableModel.setParameter(iParameter);

        String displayName = iParameter == null ? null : iParameter.getUserDisplayName();
        // A null user display name shows as an empty field; the placeholder then shows the
        // parameter's own display name.
        iDisplayName.setText(displayName == null ? "" : displayName);
        iDisplayName.setPlaceholderText(iParameter == null ? "" : iParameter.getDisplayName());

        iPresetsPanel.setParameter(iParameter);
    }

    public AT_TPublicParameter getParameter() {
        return iParameter;
    }

    @Override
    public void setEnabled(boolean aIsEnabled) {
        // Propagates the state to the label, the text field and the presets container; how far it
        // goes inside the container depends on that container's setEnabled.
        super.setEnabled(aIsEnabled);

        iDisplayNameL.setEnabled(aIsEnabled);
        iDisplayName.setEnabled(aIsEnabled);

        iPresetsPanel.setEnabled(aIsEnabled);
    }

    /**
     * Request the panel to stop whatever edit is open.
     */
    public void stopEditing() {
        // Delegates down the tree: container, each PresetPanel, its ValuesContainer, then each
        // ValuePanel's table. Pending cell edits are written into the parameter before rows or
        // columns are changed.
        iPresetsPanel.stopEditing();
    }

    /**
     * Inform the panel that a restricted value has changed
     */
    protected void fireRestrictedValueChanged() {
        // Revalidating the parent lets its layout take in the new height after presets were added,
        // removed or reordered; the parent is assumed to be a JComponent.
        if (getParent() != null) {
            ((JComponent) getParent()).revalidate();
        }
    }

    /**
     * Return the list of publishables linked to the given public parameter
     */
    private List<TGFS_IPublishable> getPublishables(AT_TPublicParameter aParameter) {
        // Returns one entry per option name in the same order. An entry is null when no
        // publishable in iPublishables has that unique parameter name.
        List<TGFS_IPublishable> publishables = new ArrayList<TGFS_IPublishable>();
        // The raw Vector cast lets the option names be iterated as Strings.
        Vector<String> optionNames = (Vector<String>) (Vector) aParameter.getOptionNames();
        for (String optionName : optionNames) {
            publishables.add(findPublishable(iPublishables, optionName));
        }
        return publishables;
    }

    /**
     * A generalisation of putClientProperty(aKey, aValue) to also apply on each child.
     */
    private static void putClientPropertyRecursively(JComponent aContainer, String aKey, Object aValue) {
        // Depth-first: children are handled before the container itself. Children that are not
        // JComponents, and anything below them, are skipped.
        for (Component component : aContainer.getComponents()) {
            if (component instanceof JComponent) {
                putClientPropertyRecursively((JComponent) component, aKey, aValue);
            }
        }
        aContainer.putClientProperty(aKey, aValue);
    }

    /**
     * Return the first publishable of the given model whose unique parameter name equals aUniqueParameterName.
     */
    private static TGFS_IPublishable findPublishable(TGFS_TPublishableListModel aModel, String aUniqueParameterName) {
        // Linear scan in model order. Each publishable's unique name is computed by its own public
        // parameters model from its option name, the first match wins, and null means none
        // matched.
        for (int i = 0; i < aModel.getSize(); i++) {
            TGFS_IPublishable publishable = aModel.getElementAt(i);

            if (publishable.getPublicParametersModel().getUniqueParameterName(publishable.getOptionName())
                    .equals(aUniqueParameterName)) {
                return publishable;
            }
        }
        return null;
    }

    /**
     * For each predefined setting, there is a panel which shows the name of the setting and a value panel.
     */
    private class PresetPanel extends TGFS_TDisclosablePanel implements BG_IInsetable {

        /** value to set to the setting, when this panel is created */
        private AT_TRestrictedValue iRestrictedValue;
        private int iIndex;

        private TitlePanel mTitlePanel;
        private ValuesContainer mValues;

        /** true when panel is selected */
        private boolean mSelected;

        /**
         * @param aIndex index of the restricted value shown by this panel
         */
        public PresetPanel(int aIndex) {
            // Keeps the restricted value object itself; its identity hash code is the key that
            // restores disclosed and selected states across rebuilds.
            iRestrictedValue = iParameter.getRestrictedValues().get(aIndex);
            // Used as the row index for removal. Panels are rebuilt after every add, move and
            // delete, so it always matches the panel's current row.
            iIndex = aIndex;

            mValues = new ValuesContainer(aIndex);
            mSelected = false;

            mTitlePanel = new TitlePanel();
            setTitle(mTitlePanel);
            setContent(mValues);
            // New panels start disclosed; update then restores the previous state of panels whose
            // restricted value was shown before.
            setDisclosed(true);
            updateBorder();
        }

        public void setSelected(boolean aSelected) {
            // Skips the border rebuild when the state does not change.
            if (mSelected == aSelected) {
                return;
            }
            mSelected = aSelected;
            updateBorder();
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void stopEditing() {
            mValues.stopEditing();
        }

        @Override
        public Insets getInsetableMarginInsets() {
            return new Insets(1, 1, 1, 1);
        }

        public JButton getRemoveButton() {
            return mTitlePanel.getRemoveButton();
        }

        /**
         * Both borders are 2 px thick: 2 px of selection color when selected, or 1 px of empty
         * space plus a 1 px outline otherwise. Toggling selection therefore does not shift the
         * content.
         */
        private void updateBorder() {
            if (mSelected) {
                // Uses the look and feel's tree selection color so the highlight matches other
                // selection colors.
                Color borderColor = UIManager.getColor("Tree.selectionBackground");
                setBorder(new LineBorder(borderColor, 2, false));
            } else {
                setBorder(
                        new CompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1),
                                new LineBorder(DEFAULT_OUTLINE, 1, false)));
            }
        }

        private class TitlePanel extends BG_TLineBox {

            private BG_TTextField iName;
            private JButton iRemoveButton;

            public TitlePanel() {
                // Mac OS X gets no vertical padding; other systems get 3 px above and below the
                // title row.
                if (BG_TSystem.MAC_OS_X) {
                    setBorder(new EmptyBorder(0, 0, 0, 0));
                } else {
                    setBorder(new EmptyBorder(3, 0, 3, 0));
                }
                // Despite its variable name this is the text-field handler; it commits the preset
                // name on Enter and on focus loss.
                TextFieldHandler border = new TextFieldHandler();

                iName = new BG_TTextField(4);
                iName.addActionListener(border);
                iName.addFocusListener(border);
                // The field is filled once from the restricted value; later edits flow back only
                // through the handler.
                iName.setText(iRestrictedValue.getName());

                iRemoveButton = new JButton();
                iRemoveButton.setUI(new BG_TIconButtonUI());
                iRemoveButton.setIcon(REMOVE_ICON);
                iRemoveButton.addActionListener(new RemoveRowHandler());

                add(iName, "Horizontal");
                add(Box.createHorizontalStrut(4));
                add(iRemoveButton);
                add(Box.createHorizontalStrut(4));
            }

            public JButton getRemoveButton() {
                return iRemoveButton;
            }

            private class RemoveRowHandler implements ActionListener {
                @Override
                public void actionPerformed(ActionEvent aEvent) {
                    TGFS_TPublicParameterPresetPanel.this.stopEditing();
                    // Stopping the edit first commits pending values before the row goes away.
                    // removeRow then fires a DELETE event, which rebuilds the panels and adjusts
                    // the default index.
                    iPresetsTableModel.removeRow(iIndex);
                }
            }

            private class TextFieldHandler implements ActionListener, FocusListener {
                @Override
                public void actionPerformed(ActionEvent aEvent) {
                    update();
                }

                @Override
                public void focusGained(FocusEvent aEvent) {
                    // We'll do nothing.
                }

                @Override
                public void focusLost(FocusEvent aEvent) {
                    update();
                }

                private void update() {
                    // Writes the name straight into the restricted value without a table event.
                    // The repaint is what refreshes the default combo box, whose renderer shows
                    // preset names.
                    iRestrictedValue.setName(iName.getText());
                    TGFS_TPublicParameterPresetPanel.this.repaint();
                }
            }
        }
    }

    private class PresetsTableModel extends AbstractTableModel {

        /**
         * Shadows the outer iParameter; the outer setParameter sets both to the same object.
         */
        private AT_TPublicParameter iParameter;

        public PresetsTableModel() {
        }

        public void setParameter(AT_TPublicParameter aParameter) {
            iParameter = aParameter;
            // Value-row models forward this header event, so their tables rebuild their view of
            // the columns.
            fireTableStructureChanged();
        }

        @Override
        public int getColumnCount() {
            // One column per option name, or none without a parameter.
            return iParameter != null ? iParameter.getOptionNames().size() : 0;
        }

        @Override
        public int getRowCount() {
            // Zero rows when there is no parameter or it has no restricted values.
            return iParameter != null && iParameter.getRestrictedValues() != null
                    ? iParameter.getRestrictedValues().size() : 0;
        }

        @Override
        public void setValueAt(Object aValue, int aRowIndex, int aColumnIndex) {
            // Writes into the row's values Vector at the column index. The cell-updated event
            // reaches the value row showing that row and the default combo model.
            iParameter.getRestrictedValues().get(aRowIndex).getValues().set(aColumnIndex, aValue);
            fireTableCellUpdated(aRowIndex, aColumnIndex);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Reads the row's values Vector by column, or null when there is no parameter or it
            // has no restricted values.
            return iParameter != null && iParameter.getRestrictedValues() != null
                    ? iParameter.getRestrictedValues().get(rowIndex).getValues()
                            .elementAt(columnIndex) : null;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Every cell is editable; the editor actually used comes from the publishable of the
            // column in ValuePanel.
            return true;
        }

        public void addRow(AT_TRestrictedValue aValue) {
            // The new row goes at the end, so its index is the old size. For example, with 3
            // presets the event covers rows 3 to 3, value rows 0 to 2 ignore it, and the default
            // index is unchanged.
            int newRow = iParameter.getRestrictedValues().size();
            iParameter.getRestrictedValues().add(aValue);
            fireTableRowsInserted(newRow, newRow);
        }

        public void removeRow(int aIndex) {
            // The last remaining preset is never removed; updateLayout also disables the remove
            // buttons when only one row exists.
            if (getRowCount() > 1) {
                iParameter.getRestrictedValues().remove(aIndex);
                fireTableRowsDeleted(aIndex, aIndex);
            }
        }

        public void removeColumn(int aIndex) {
            // Both values are captured before removal. The display name is reused below when the
            // first column is removed.
            String formerOptionName = iParameter.getOptionNames().get(aIndex);
            String secondDisplayName = iParameter.getDisplayNames().get(aIndex);

            // Option names, display names, type infos, each restricted value's values and
            // iUsedPublishables are all indexed by column. Each drops the same index to stay
            // aligned.
            iParameter.getOptionNames().remove(aIndex);
            iParameter.getDisplayNames().remove(aIndex);
            iParameter.getTypeInfos().remove(aIndex);
            for (AT_TRestrictedValue value : (Vector<AT_TRestrictedValue>) (Vector) iParameter.getRestrictedValues()) {
                value.getValues().remove(aIndex);
            }
            iUsedPublishables.remove(aIndex);

            // Removing the first column keeps the removed display name at position 0. For example,
            // display names [A, B, C] become [B, C] and then [A, C].
            if (aIndex == 0 && !iParameter.getDisplayNames().isEmpty()) {
                iParameter.getDisplayNames().set(0, secondDisplayName);
            }

            // Uses HEADER_ROW as the row range and DELETE as the type. Value-row models forward it
            // because it is a header event, TableModelHandler rebuilds on DELETE, and
            // DefaultPresetModel ignores it because HEADER_ROW is -1.
            fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW, TableModelEvent.HEADER_ROW, aIndex,
                    TableModelEvent.DELETE));
            iPublicParametersModel.updateNode(iParameter);
            iPublishables.fireTableDataChanged();

            if (aIndex == 0) {
                String newOptionName = null;
                if (!iParameter.getOptionNames().isEmpty()) {
                    newOptionName = iParameter.getOptionNames().get(0);
                }
                // Resolves to the enclosing panel's firePropertyChange, because AbstractTableModel
                // has none. The new value is null when no option names remain.
                firePropertyChange("optionName", formerOptionName, newOptionName); // Tell the listeners that the public parameter's optionName has changed.
            }
        }
    }

    private class PresetsContainer extends BG_TPageBox {

        /**
         * Its model is replaced on each setParameter; the selected item is the parameter's default
         * preset.
         */
        private BG_TComboBox<AT_TRestrictedValue> iDefault;
        private TableModelHandler iHandler;

        private MoveUpAction iMoveUpAction;
        private MoveDownAction iMoveDownAction;

        public PresetsContainer() {
            setOpaque(true);

            iHandler = new TableModelHandler();

            iDefault = new BG_TComboBox<AT_TRestrictedValue>() {
                @Override
                public Dimension getMinimumSize() {
                    // Keeps the preferred height but allows the width to shrink to 40 px, so a
                    // narrow layout squeezes the combo box rather than the rows around it.
                    Dimension dim = super.getPreferredSize();
                    dim.width = 40;
                    return dim;
                }
            };
            // The formatter turns each restricted value into its name, and the original renderer
            // draws that string.
            iDefault.setRenderer(new DelegateRenderer<AT_TRestrictedValue>(iDefault.getRenderer(),
                    new RestrictedValueFormatter()));
        }

        public void stopEditing() {
            // Only PresetPanel children hold editors; struts and button rows are skipped.
            for (Component component : getComponents()) {
                if (component instanceof PresetPanel) {
                    ((PresetPanel) component).stopEditing();
                }
            }
        }

        private void updateActions() {
            // Requires updateLayout to have created the actions. Indices count only PresetPanels,
            // so they equal row indices.
            List<Integer> indexes = getSelectedIndices();
            // Move actions need exactly one selected preset. With 3 presets and index 2 selected,
            // Move up is enabled and Move down is not, since 2 < 2 is false.
            iMoveUpAction.setEnabled(indexes.size() == 1 && indexes.get(0) > 0);
            iMoveDownAction.setEnabled(
                    indexes.size() == 1 && indexes.get(0) < iParameter.getRestrictedValues().size() - 1);

        }

        private void updateLayout() {
            // New actions are created on every rebuild, so updateActions must run afterwards to
            // set their enabled state.
            iMoveUpAction = new MoveUpAction();
            iMoveDownAction = new MoveDownAction();

            JButton addRowButton = new BG_TButton(new AddAction());
            addRowButton.putClientProperty("JComponent.sizeVariant", "small");

            JButton moveUpRowButton = new BG_TButton(iMoveUpAction);
            moveUpRowButton.putClientProperty("JComponent.sizeVariant", "small");

            JButton moveDownRowButton = new BG_TButton(iMoveDownAction);
            moveDownRowButton.putClientProperty("JComponent.sizeVariant", "small");

            BG_TParameterBox buttonPanel = new BG_TParameterBox();
            buttonPanel.add(addRowButton);
            buttonPanel.add(moveUpRowButton);
            buttonPanel.add(moveDownRowButton);
            buttonPanel.add(Box.createHorizontalGlue());

            BG_TParameterBox defaultPanel = new BG_TParameterBox();
            defaultPanel.add(new JLabel(Loc.translate("tgf.pubparam.default")));
            defaultPanel.add(Box.createHorizontalStrut(4));
            defaultPanel.add(iDefault);

            // Children go in this order: each preset panel followed by a 4 px strut, then the
            // button row, a strut and the default row. Adding panels in row order makes child
            // order match row order.
            for (int i = 0; i < iPresetsTableModel.getRowCount(); i++) {
                PresetPanel openFieldPanel = new PresetPanel(i);
                // Mirrors removeRow, which refuses to remove the only row.
                openFieldPanel.getRemoveButton().setEnabled(iPresetsTableModel.getRowCount() != 1);
                openFieldPanel.addMouseListener(new PresetPanelSelectionHandler());
                add(openFieldPanel);
                add(Box.createVerticalStrut(4));
            }
            add(buttonPanel);
            add(Box.createVerticalStrut(4));
            add(defaultPanel);

            // Runs after every child is added, so each descendant gets the small size variant.
            putClientPropertyRecursively(this, "JComponent.sizeVariant", "small");
            // Fixing the minimum at the preferred size stops the enclosing layout from squeezing
            // the preset list.
            setMinimumSize(getPreferredSize());
        }

        /**
         * Set the parameter to edit, remove all the panels, and rebuild them.
         */
        private void setParameter(AT_TPublicParameter aParameter) {
            // The previous default model must not keep following the table model of another parameter
            if (iDefault.getModel() instanceof DefaultPresetModel) {
                iPresetsTableModel.removeTableModelListener((DefaultPresetModel) iDefault.getModel());
            }
            // With no parameter the combo box gets an empty model, so no default is shown.
            if (aParameter != null) {
                // Each parameter gets a fresh model registered as a table listener, so it can
                // shift the default index as rows are inserted or deleted.
                DefaultPresetModel defaultModel = new DefaultPresetModel(aParameter);
                iPresetsTableModel.addTableModelListener(defaultModel);
                iDefault.setModel(defaultModel);
            } else {
                iDefault.setModel(new DefaultPresetModel(null));
            }
            // Rebuilds the panels for the new parameter.
            update();
        }

        /**
         * Return the map of AT_TRestrictedValue object (represented by their identity hash code) with whether the panel
         * is disclosed
         */
        private Map<Integer, Boolean> getDisclosedStates() {
            // Keys are identity hash codes of restricted value objects, so a state follows its
            // object even after reordering. Values absent from the map keep the default disclosed
            // state.
            Map<Integer, Boolean> states = new HashMap<Integer, Boolean>();
            for (Component component : getComponents()) {
                if (component instanceof PresetPanel) {
                    PresetPanel presetPanel = (PresetPanel) component;
                    states.put(System.identityHashCode(presetPanel.iRestrictedValue),
                            presetPanel.isDisclosed());
                }
            }
            return states;
        }

        /**
         * Set the disclosed state of each preset panel from a map of AT_TRestrictedValue object (represented by their
         * identity hash code) with whether the panel is disclosed
         */
        private void setDisclosedStates(Map<Integer, Boolean> aStates) {
            for (Component component : getComponents()) {
                if (component instanceof PresetPanel) {
                    PresetPanel presetPanel = (PresetPanel) component;
                    // A null result means the value was not shown before the rebuild; that panel
                    // keeps its new default.
                    Boolean disclosed = aStates.get(System.identityHashCode(presetPanel.iRestrictedValue));
                    if (disclosed != null) {
                        presetPanel.setDisclosed(disclosed);
                    }
                }
            }
        }

        private List<Integer> getSelectedIndices() {
            // The counter advances only on PresetPanels, so each index is a row index rather than
            // a child index.
            List<Integer> indices = new ArrayList<Integer>();
            int index = 0;
            for (Component component : getComponents()) {
                if (component instanceof PresetPanel) {
                    if (((PresetPanel) component).isSelected()) {
                        indices.add(index);
                    }
                    index++;
                }
            }
            return indices;
        }

        /**
         * Return the list of AT_TRestrictedValue object (represented by their identity hash code) with whether the
         * panel is selected
         */
        private List<Integer> getSelectedPresets() {
            // Holds the identity hash codes of the selected panels' restricted values; order
            // follows panel order.
            List<Integer> presets = new ArrayList<Integer>();
            for (Component component : getComponents()) {
                if (component instanceof PresetPanel) {
                    PresetPanel presetPanel = (PresetPanel) component;
                    if (presetPanel.isSelected()) {
                        presets.add(System.identityHashCode(presetPanel.iRestrictedValue));
                    }
                }
            }
            return presets;
        }

        /**
         * Extract from the given list of AT_TRestrictedValue object (represented by their identity hash code) the ones
         * that need to be selected, and then set them in the list of panel this JPanel contains.
         */
        private void setSelectedPresets(List<Integer> aSelectedPresets) {
            // The list is rebuilt so it points at the new panel instances rather than those
            // discarded by removeAll.
            iSelectedPresetPanels.clear();
            for (Component component : getComponents()) {
                if (component instanceof PresetPanel) {
                    PresetPanel presetPanel = (PresetPanel) component;
                    // A panel is selected when the identity hash code of its value is in the list;
                    // panels not listed are explicitly deselected.
                    boolean isSelected = aSelectedPresets.indexOf(
                            System.identityHashCode(presetPanel.iRestrictedValue)) != -1;
                    presetPanel.setSelected(isSelected);
                    if (isSelected) {
                        iSelectedPresetPanels.add(presetPanel);
                    }
                }
            }
        }

        /**
         * Update the UI with the most recent values of the restricted values of the public parameter. The code in ths
         * method makes sure that each panel keeps its former disclosed and selected state, whatever their order is.
         */
        private void update() {
            // Removing before adding keeps exactly one registration of the handler however often
            // update runs.
            iPresetsTableModel.removeTableModelListener(iHandler);
            iPresetsTableModel.addTableModelListener(iHandler);

            // States are captured from the old panels before removeAll discards them.
            Map<Integer, Boolean> disclosedStates = getDisclosedStates();
            List<Integer> selectedPresets = getSelectedPresets();
            removeAll();
            updateLayout();
            setDisclosedStates(disclosedStates);
            setSelectedPresets(selectedPresets);
            revalidate();
            repaint();
            // The presets may have grown or shrunk, so the outer panel's parent is told to lay out
            // again.
            TGFS_TPublicParameterPresetPanel.this.fireRestrictedValueChanged();
            // Runs last because the enabled state of the move actions depends on the selection
            // restored above.
            updateActions();
        }

        private class AddAction extends AbstractAction {
            public AddAction() {
                super(Loc.translate("applications.caption.ADD"));
            }

            @Override
            public void actionPerformed(ActionEvent aEvent) {
                // Commits pending edits so the new preset copies current values.
                stopEditing();

                // New presets start from the last preset's values, so at least one preset must
                // exist; removeRow always keeps one.
                Vector lastRowValues = (iParameter.getRestrictedValues()
                        .get(iParameter.getRestrictedValues().size() - 1)).getValues();
                AT_TRestrictedValue newRestrictedValues = new AT_TRestrictedValue();
                // The name embeds the new preset's position. For example, with 2 presets the
                // number passed is 3.
                newRestrictedValues.setName(Loc.translate("tgf.pubparam.predefinedsettingname",
                        iParameter.getRestrictedValues().size() + 1));
                // Vector.clone is shallow: the new Vector holds the same element objects as the
                // last row.
                newRestrictedValues.setValues((Vector) lastRowValues.clone());
                // addRow fires an INSERT event that DefaultPresetModel handles. The explicit
                // update is needed because TableModelHandler reacts only to DELETE.
                iPresetsTableModel.addRow(newRestrictedValues);
                update();
            }
        }

        private class MoveUpAction extends AbstractAction {
            public MoveUpAction() {
                super(Loc.translate("applications.caption.MOVE_UP"));
            }

            @Override
            public void actionPerformed(ActionEvent aEvent) {
                stopEditing();

                List<Integer> indices = getSelectedIndices();
                if (indices.size() == 1) {
                    int index = indices.get(0);
                    // Swaps the selected preset with the one above it. updateActions enables this
                    // action only when the index is above 0.
                    AT_TRestrictedValue value = iParameter.getRestrictedValues().remove(index);
                    iParameter.getRestrictedValues().add(index - 1, value);
                    int defaultIndex = iParameter.getDefault();
                    // The default index follows the default preset. If the moved row was the
                    // default, the default moves up one. If the row just above was the default, it
                    // is pushed down: for example, default 2 and moving row 3 up gives default 3.
                    if (index == defaultIndex) {
                        iParameter.setDefault(defaultIndex - 1);
                    } else if (index == defaultIndex + 1) {
                        iParameter.setDefault(defaultIndex + 1);
                    }
                    // No table event is fired for the move, so the rebuild is what lets the value
                    // rows read the new order.
                    update();
                }
            }
        }

        private class MoveDownAction extends AbstractAction {
            public MoveDownAction() {
                super(Loc.translate("applications.caption.MOVE_DOWN"));
            }

            @Override
            public void actionPerformed(ActionEvent aEvent) {
                stopEditing();

                List<Integer> indices = getSelectedIndices();
                if (indices.size() == 1) {
                    int index = indices.get(0);
                    // Swaps the selected preset with the one below it. updateActions enables this
                    // action only when the index is before the last row.
                    AT_TRestrictedValue value = iParameter.getRestrictedValues().remove(index);
                    iParameter.getRestrictedValues().add(index + 1, value);
                    int defaultIndex = iParameter.getDefault();
                    // If the moved row was the default, the default moves down one. If the row
                    // just below was the default, it is pushed up: for example, default 2 and
                    // moving row 1 down gives default 1.
                    if (index == defaultIndex) {
                        iParameter.setDefault(defaultIndex + 1);
                    } else if (index == defaultIndex - 1) {
                        iParameter.setDefault(defaultIndex - 1);
                    }
                    update();
                }
            }
        }

        private class TableModelHandler implements TableModelListener {
            @Override
            public void tableChanged(TableModelEvent aEvent) {
                // Only DELETE events rebuild. These come from both removeRow and removeColumn;
                // inserts and moves call update themselves.
                switch (aEvent.getType()) {
                    case TableModelEvent.DELETE:
                        update();
                        break;
                }
            }
        }

        private class DelegateRenderer<E> implements ListCellRenderer<E> {
            /**
             * Kept raw so it can be handed a String instead of an E.
             */
            private ListCellRenderer mDelegate;
            private BG_IFormatter<? super E> mFormatter;

            public DelegateRenderer(ListCellRenderer<?> aDelegate, BG_IFormatter<? super E> aFormatter) {
                mDelegate = aDelegate;
                mFormatter = aFormatter;
            }

            @Override
            public Component getListCellRendererComponent(JList<? extends E> aList, E aValue, int aIndex,
                    boolean aIsSelected, boolean aCellHasFocus) {
                // The formatter maps a null value to null, which is passed on when the combo box
                // has no selection.
                String str = mFormatter.getString(aValue);
                return mDelegate.getListCellRendererComponent(aList, str, aIndex, aIsSelected, aCellHasFocus);
            }
        }
    }

    /**
     * For each column, there is a label with the option name and a value panel.
     */
    private class ValuePanel extends JPanel {

        private JTable mSingleRowTable;
        private int mColumnIndex;

        /**
         * @param aRowIndex the index of the restricted value to show
         * @param aColumnIndex the index of the option to show
         */
        public ValuePanel(int aRowIndex, int aColumnIndex) {
            // Kept for RemoveColumnHandler, which removes this column from the model.
            mColumnIndex = aColumnIndex;

            // The column index must be valid in iUsedPublishables, which setParameter and
            // removeColumn keep parallel to the columns.
            TGFS_IPublishable publishable = iUsedPublishables.get(aColumnIndex); // Retrieve the publishable linked with the option

            // Create a table with 1 cell with the panel's type
            TableCellRenderer cellRenderer = publishable.getPublicParamRenderer();

            mSingleRowTable = new JTable();
            mSingleRowTable.setAutoCreateColumnsFromModel(false);
            // With automatic column creation off, this table shows only this one model column,
            // using the publishable's renderer and editor.
            mSingleRowTable.addColumn(
                    new TableColumn(aColumnIndex, 100, cellRenderer, publishable.getPublicParamEditor()));
            mSingleRowTable.setBorder(null);
            mSingleRowTable.setBackground(null);
            mSingleRowTable.setShowGrid(false);
            mSingleRowTable.setCellSelectionEnabled(false);
            mSingleRowTable.setRowSelectionAllowed(false);
            mSingleRowTable.setColumnSelectionAllowed(false);
            mSingleRowTable.setOpaque(false);
            // The model is set after the column is added; automatic column creation is off, so
            // setModel does not replace that column.
            mSingleRowTable.setModel(new RowTableModel(iPresetsTableModel, aRowIndex));
            // Swing's standard JTable property: editing ends when focus leaves the table.
            mSingleRowTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
            mSingleRowTable.setInheritsPopupMenu(true); // Disable the popup of the table so the one of ValuePanel is used instead

            // Create the label
            JComponent valuePanel = (JComponent) cellRenderer.getTableCellRendererComponent(mSingleRowTable, null,
                    false, false, 0, aColumnIndex);
            BG_TLabel label = null;
            // A checkbox carries its own text, so only other editors get a separate label.
            if (!(valuePanel instanceof TGC_TCheckBox)) {
                String text = publishable.getDisplayName();
                // Falls back to the option name when the display name is null or empty.
                if (text == null || text.length() == 0) {
                    text = publishable.getOptionName();
                }
                text += ": ";
                label = new BG_TLabel() {
                    @Override
                    public Dimension getPreferredSize() {
                        Dimension size = super.getPreferredSize();
                        // Limit the size to the prototype label preferred size
                        int prototypeWidth = PROTOTYPE_LABEL.getPreferredSize().width;
                        // Width is capped at the prototype label's width so long option names
                        // cannot push the value column aside.
                        size.width = Math.min(size.width, prototypeWidth);
                        return size;
                    }
                };
                label.setTextTruncateMode(SwingConstants.RIGHT);
                label.setText(text);

            }

            // The row height is the renderer height plus twice the row margin, so the component is
            // not clipped.
            mSingleRowTable
                    .setRowHeight(valuePanel.getPreferredSize().height + mSingleRowTable.getRowMargin() * 2);

            JButton removeButton = new JButton();
            removeButton.setUI(new BG_TIconButtonUI());
            removeButton.setIcon(REMOVE_ICON);
            removeButton.addActionListener(new RemoveColumnHandler());

            setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));
            setLayout(new BorderLayout(5, 0));
            if (label != null) {
                add(label, BorderLayout.WEST);
            }
            add(mSingleRowTable, BorderLayout.CENTER);
            add(removeButton, BorderLayout.EAST);

            // The popup exists only when the action was set before this panel was built. The
            // publishable is stored on the popup under the key "publishable".
            if (iShowPresetParameterInAvailablePublicParametersAction != null) {
                JPopupMenu popupMenu = new JPopupMenu();
                popupMenu.putClientProperty("publishable", publishable);
                popupMenu.add(new JMenuItem(iShowPresetParameterInAvailablePublicParametersAction));
                setComponentPopupMenu(popupMenu);
            }
        }

        public void stopEditing() {
            // stopCellEditing writes the editor's value through RowTableModel.setValueAt into the
            // shared model.
            if (mSingleRowTable.isEditing()) {
                mSingleRowTable.getCellEditor().stopCellEditing();
            }
        }

        /**
         * Maps its single row 0 onto row mRowIndex of the shared model, and tracks that row as
         * rows are inserted or deleted above it.
         */
        private class RowTableModel extends AbstractTableModel implements TableModelListener {

            private TableModel mModel;
            private int mRowIndex;

            public RowTableModel(TableModel aModel, int aRowIndex) {
                mModel = aModel;
                // Registers itself on the shared model, so index tracking starts at construction.
                mModel.addTableModelListener(this);
                mRowIndex = aRowIndex;
            }

            @Override
            public Class<?> getColumnClass(int aColumnIndex) {
                return mModel != null ? mModel.getColumnClass(aColumnIndex) : null;
            }

            @Override
            public int getColumnCount() {
                return mModel != null ? mModel.getColumnCount() : 0;
            }

            @Override
            public String getColumnName(int aColumnIndex) {
                return mModel != null ? mModel.getColumnName(aColumnIndex) : null;
            }

            @Override
            public int getRowCount() {
                return 1;
            }

            @Override
            public void setValueAt(Object aAaValue, int aRowIndex, int aColumnIndex) {
                // Only row 0 exists; any other row index, or a detached model, is ignored.
                if (aRowIndex == 0 && mModel != null) {
                    mModel.setValueAt(aAaValue, mRowIndex, aColumnIndex);
                }
            }

            @Override
            public Object getValueAt(int aRowIndex, int aColumnIndex) {
                return (aRowIndex == 0 && mModel != null) ? mModel.getValueAt(mRowIndex, aColumnIndex) : null;
            }

            @Override
            public boolean isCellEditable(int aRowIndex, int aColumnIndex) {
                // Edits are refused once the model is detached.
                return aRowIndex == 0 && mModel != null ? mModel.isCellEditable(mRowIndex, aColumnIndex) : false;
            }

            @Override
            public void tableChanged(TableModelEvent e) {
                // If no current model, don't forward the event
                if (mModel == null) {
                    return;
                }
                // If table structure has changed, forward the event
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    fireTableChanged(e);
                    return;
                }
                // If the event concerns a row after mRow, ignore it
                if (e.getFirstRow() > mRowIndex) {
                    // Events starting after the shown row cannot shift or change it.
                    return;
                }
                // If the row we are showing is affected, forward the event
                switch (e.getType()) {
                    case TableModelEvent.DELETE:
                        // A delete range reaching mRowIndex includes it, because the range starts
                        // at or before it.
                        if (e.getLastRow() >= mRowIndex) {
                            // If the row we are showing is deleted, stop all actions.
                            if (mModel != null) {
                                mModel.removeTableModelListener(this);
                                mModel = null;
                            }
                        } else {
                            // If one of the rows before mRowIndex is deleted, update our index accordingly.
                            mRowIndex -= (e.getLastRow() - e.getFirstRow() + 1);
                        }
                        break;
                    case TableModelEvent.INSERT:
                        // If one of the rows before mRowIndex is inserted, update our index accordingly.
                        mRowIndex += (e.getLastRow() - e.getFirstRow() + 1);
                        break;
                    case TableModelEvent.UPDATE:
                        // The range starts at or before mRowIndex, so reaching it means the shown
                        // row is included.
                        if (e.getLastRow() >= mRowIndex) {
                            // Forward a new event based on the current one but for the same column and one row only
                            fireTableChanged(
                                    new TableModelEvent(mModel, 0, 0, e.getColumn(),
                                            e.getType()));
                        }
                }
            }
        }

        private class RemoveColumnHandler implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent aEvent) {
                TGFS_TPublicParameterPresetPanel.this.stopEditing();
                // Edits are committed first; the DELETE event from removeColumn then rebuilds all
                // panels.
                iPresetsTableModel.removeColumn(mColumnIndex);
            }
        }
    }

    private class DisplayNameHandler implements ActionListener, FocusListener {
        @Override
        public void actionPerformed(ActionEvent aEvent) {
            update();
        }

        @Override
        public void focusGained(FocusEvent aEvent) {
        }

        @Override
        public void focusLost(FocusEvent aEvent) {
            update();
        }

        private void update() {
            // The field text is written as is, so clearing the field stores an empty string.
            iParameter.setUserDisplayName(iDisplayName.getText());
        }
    }

    /**
     * The combo box selection is not stored here; it is always read from and written to the
     * parameter's default index.
     */
    private static class DefaultPresetModel extends AbstractListModel<AT_TRestrictedValue>
            implements ComboBoxModel<AT_TRestrictedValue>, TableModelListener {

        private AT_TPublicParameter mParameter;

        public DefaultPresetModel(AT_TPublicParameter aParameter) {
            mParameter = aParameter;
        }

        @Override
        public Object getSelectedItem() {
            // No selection when there is no parameter, no presets or the index is out of range,
            // for example -1.
            if (mParameter == null || mParameter.getRestrictedValues().isEmpty()) {
                return null;
            }
            int defaultIndex = mParameter.getDefault();
            if (defaultIndex < 0 || defaultIndex >= mParameter.getRestrictedValues().size()) {
                return null;
            }
            return mParameter.getRestrictedValues().elementAt(defaultIndex);
        }

        @Override
        public void setSelectedItem(Object aAnItem) {
            // An item not among the presets gives -1, which getSelectedItem then shows as no
            // selection.
            int defaultIndex = mParameter.getRestrictedValues().indexOf(aAnItem);
            if (defaultIndex != mParameter.getDefault()) {
                mParameter.setDefault(defaultIndex);
                // The range -1 to -1 tells the combo box that the selection changed.
                fireContentsChanged(this, -1, -1);
            }
        }

        @Override
        public AT_TRestrictedValue getElementAt(int aIndex) {
            return mParameter.getRestrictedValues().elementAt(aIndex);
        }

        @Override
        public int getSize() {
            // Zero without a parameter. getElementAt has no such check and is only reached when
            // the size is positive.
            return mParameter != null ? mParameter.getRestrictedValues().size() : 0;
        }

        @Override
        public void tableChanged(TableModelEvent aEvent) {
            switch (aEvent.getType()) {
                case TableModelEvent.UPDATE:
                    // Header events carry -1 as first row and are ignored in each case.
                    if (aEvent.getFirstRow() != -1) {
                        fireContentsChanged(this, aEvent.getFirstRow(), aEvent.getLastRow());
                    }
                    break;
                case TableModelEvent.INSERT:
                    if (aEvent.getFirstRow() != -1) {
                        // If a row inserted was before the default once, add insertion length to the default index.
                        int defaultIndex = mParameter.getDefault();
                        // An insert at or before the default shifts it. For example, default 2 and
                        // rows 1 to 1 inserted gives 3.
                        if (defaultIndex >= aEvent.getFirstRow()) {
                            mParameter
                                    .setDefault(defaultIndex + (aEvent.getLastRow() - aEvent.getFirstRow() + 1));
                        }
                        fireIntervalAdded(this, aEvent.getFirstRow(), aEvent.getLastRow());
                    }
                    break;
                case TableModelEvent.DELETE:
                    if (aEvent.getFirstRow() != -1) {
                        // If rows deleted were before the default one, remove deletion length from the default index.
                        int defaultIndex = mParameter.getDefault();
                        // If the default was deleted, it stays at the same index, clamped to the
                        // new last row, since getSize reads the post-delete count. For example, 3
                        // presets with default 2 and row 2 deleted gives default 1.
                        if (defaultIndex >= aEvent.getFirstRow() && defaultIndex <= aEvent.getLastRow()) {
                            mParameter.setDefault(Math.min(defaultIndex, getSize() - 1));
                        } else if (defaultIndex > aEvent.getLastRow()) {
                            // A default after the deleted range moves up by its length. For
                            // example, default 3 and rows 1 to 1 deleted gives 2.
                            mParameter.setDefault(
                                    defaultIndex - (aEvent.getLastRow() - aEvent.getFirstRow() + 1));
                        }
                        fireIntervalRemoved(this, aEvent.getFirstRow(), aEvent.getLastRow());
                    }
                    break;
            }
        }
    }

    private class PresetPanelSelectionHandler extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent aEvent) {
            // Only the primary button changes the selection.
            if (aEvent.getButton() != MouseEvent.BUTTON1) {
                return;
            }
            PresetPanel clickedPresetPanel = null;

            // The listener is attached to each PresetPanel. When the source is a child instead,
            // the enclosing PresetPanel is looked up.
            if (aEvent.getComponent() instanceof PresetPanel) {
                clickedPresetPanel = (PresetPanel) aEvent.getComponent();
            } else {
                clickedPresetPanel = (PresetPanel) SwingUtilities.getAncestorOfClass(PresetPanel.class,
                        aEvent.getComponent());
            }

            updatePresetPanelSelection(clickedPresetPanel);
        }

        private void updatePresetPanelSelection(PresetPanel aPanel) {
            // Other selected panels commit their edits before being deselected.
            for (PresetPanel selectedPanel : iSelectedPresetPanels) {
                if (selectedPanel != aPanel) {
                    selectedPanel.stopEditing();
                    selectedPanel.setSelected(false);
                }
            }
            if (aPanel != null) {
                aPanel.setSelected(true);
                // Selection is single: after a click the list holds only the clicked panel.
                iSelectedPresetPanels.clear();
                iSelectedPresetPanels.add(aPanel);
            }
            // Enables or disables Move up and Move down for the new selection.
            iPresetsPanel.updateActions();
        }
    }

    private static class OnePixelLineSeparator extends JSeparator {

        public OnePixelLineSeparator() {
            this(JSeparator.HORIZONTAL);
        }

        public OnePixelLineSeparator(int aOrientation) {
            super(aOrientation);
        }

        @Override
        public Dimension getMinimumSize() {
            // The minimum equals the preferred 1 px thickness, so the line never collapses.
            return getPreferredSize();
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension dim;
            if (getOrientation() == HORIZONTAL) {
                dim = new Dimension(0, 1);
            } else {
                dim = new Dimension(1, 0);
            }
            return dim;
        }

        @Override
        public Dimension getMaximumSize() {
            // Starts from JSeparator's own preferred size for the cross axis and stretches without
            // limit along the separator's orientation.
            Dimension dim = super.getPreferredSize();
            if (getOrientation() == HORIZONTAL) {
                dim.width = Integer.MAX_VALUE;
            } else {
                dim.height = Integer.MAX_VALUE;
            }
            return dim;
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(UIManager.getColor("Separator.foreground"));
            // Fills the whole bounds with the look and feel's separator color instead of the
            // default separator painting.
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    private static class RestrictedValueFormatter implements BG_IFormatter<AT_TRestrictedValue> {
        @Override
        public String getString(AT_TRestrictedValue aT) {
            if (aT == null) {
                // A null value yields null text.
                return null;
            }
            return aT.getName();
        }
    }

    private class ValuesContainer extends JPanel {
        /**
         * Holds only the value rows, not the separators, so stopEditing can reach each row's
         * table.
         */
        private List<ValuePanel> mPanels = new ArrayList<ValuePanel>();

        public ValuesContainer(int aRowIndex) {
            // Without columns nothing but the hint label is added, using JPanel's default layout.
            if (iPresetsTableModel.getColumnCount() > 0) {
                setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

                // Separators go between and after value rows. For example, 3 columns give row,
                // separator, row, separator, row, separator, then the hint.
                int columnIndex = 0;
                ValuePanel panel = new ValuePanel(aRowIndex, columnIndex++);
                mPanels.add(panel);
                add(panel);

                for (; columnIndex < iPresetsTableModel.getColumnCount(); columnIndex++) {
                    // Mac OS X uses BG_TSeparator; other systems use the 1 px line separator.
                    if (BG_TSystem.MAC_OS_X) {
                        add(new BG_TSeparator());
                    } else {
                        add(new OnePixelLineSeparator());
                    }
                    panel = new ValuePanel(aRowIndex, columnIndex);
                    mPanels.add(panel);
                    add(panel);
                }
                if (BG_TSystem.MAC_OS_X) {
                    add(new BG_TSeparator());
                } else {
                    add(new OnePixelLineSeparator());
                }
            }
            final String hint = Loc.translate("tgf.pubparam.DragPresetParametersHere");
            JLabel dragParametersHereLabel = new JLabel(hint, SwingConstants.CENTER);
            // Bold 12 pt, derived from the look and feel's viewport font.
            dragParametersHereLabel.setFont(UIManager.getFont("Viewport.font").deriveFont(Font.BOLD, 12));
            dragParametersHereLabel.setForeground(Color.GRAY);
            dragParametersHereLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            add(dragParametersHereLabel);
        }

        public void stopEditing() {
            // Commits any open cell edit in each of this preset's value rows.
            for (ValuePanel valuePanel : mPanels) {
                valuePanel.stopEditing();
            }
        }
    }
}
