/*
 * Lets the user edit an ordered list of conditional coloring rules in a modal dialog and returns
 * the edited list, or null if yes() never ran. Each rule is a Hashtable keyed by RULE_ACTIVE,
 * RULE_NAME, RULE_PREDICATE and RULE_COLOR. The static edit() copies the caller's rules into a
 * RulesTableModel shown by a RulesTable. Button, keyboard, double-click and popup handlers send
 * add, edit, remove, duplicate and reorder requests to that model. Adding and editing open a
 * nested ColoringRuleDialog, which returns a fresh rule copy unless cancelled, and yes() turns the
 * model rows into mRules, which edit() returns.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IBooleanConverter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxCellEditor;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TChoiceButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TColor;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.dorviza.core.predicate.BG_IPredicate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class D_TTimelineColoringRulesDialog extends BG_TOptionDialog {
    // Static fields...
    public static final String RULE_ACTIVE = "Active";
    /**
     * Keys shared by every rule Hashtable this dialog creates or reads. RULE_ACTIVE holds a
     * Boolean for the checkbox column, RULE_PREDICATE a BG_IPredicate, and RULE_COLOR the string
     * form made by D_TColorUtilities.toString.
     */
    public static final String RULE_NAME = "Name";
    public static final String RULE_PREDICATE = "Predicate";
    public static final String RULE_COLOR = "Color";

    // Fields...
    private RulesTable iTable;
    /**
     * The model is the only place yes() reads rows from, so whatever it holds at confirmation
     * becomes the result.
     */
    private RulesTableModel iTableModel;
    private Action iDuplicateAction;
    private JButton iAddButton;
    private JButton iEditButton;
    private JButton iRemoveButton;
    private JButton iMoveUpButton;
    private JButton iMoveDownButton;
    /**
     * Templates and relationships are not used by this dialog directly; they are handed on to each
     * ColoringRuleDialog for its predicate editor.
     */
    private BG_TTemplate[] iTemplates;
    private BG_TRelationship[] iRelationships;
    /**
     * Template for new rules; the add handler copies it every time, so edits to a new rule never
     * change it.
     */
    private Hashtable<String, Object> iDefaultRule;
    private ListSelectionHandler iListSelectionHandler = new ListSelectionHandler();
    /**
     * Result of the dialog; it stays null unless yes() runs, which is how a cancelled dialog
     * reports no change to the caller of edit().
     */
    private Vector<Hashtable<String, Object>> mRules;

    /**
     * Opens the dialog on shallow copies of each rule Hashtable, so in-place changes such as
     * toggling the active checkbox never reach the caller's maps unless the dialog is confirmed.
     * Values inside a rule, such as the predicate object, are still shared. A null rules list
     * starts an empty table. defaultRule must not be null, because the Hashtable copy constructor
     * rejects null. Because the dialog is modal, setVisible blocks, and the return value is read
     * only after it closes.
     */
    public static Vector<Hashtable<String, Object>> edit(Window parent, BG_TTemplate[] templates, BG_TRelationship[] relationships, Hashtable<String, Object> defaultRule, Vector<Hashtable<String, Object>> rules) {
        Vector<Hashtable<String, Object>> rulesCopy;
        if (rules != null) {
            rulesCopy = new Vector<Hashtable<String, Object>>(rules.size());
            for (Hashtable<String, Object> rule : rules) {
                rulesCopy.add(new Hashtable<String, Object>(rule));
            }
        } else {
            rulesCopy = new Vector<Hashtable<String, Object>>();
        }

        Hashtable<String, Object> defaultRuleCopy = new Hashtable<String, Object>(defaultRule);
        D_TTimelineColoringRulesDialog dlg = new D_TTimelineColoringRulesDialog(parent, templates, relationships, defaultRuleCopy, rulesCopy);

        dlg.pack();
        dlg.setLocationRelativeTo(null);
        dlg.setVisible(true);

        // Returns the list built by yes(), or null when the dialog closed any other way.
        return dlg.getConditionalColoring();
    }

    // **************************************************************************
    // Overrides
    // **************************************************************************

    // overrides BG_TOptionDialog
    public void yes() {
        // Rebuilds the result from the model in display order. After a move the model may hold a
        // different Vector than the one passed in, so the result has to come from the model and
        // not from the constructor's list.
        Vector<Hashtable<String, Object>> list = new Vector<Hashtable<String, Object>>();
        for (int i = 0; i < iTableModel.getRowCount(); i++) {
            list.add(iTableModel.getRule(i));
        }
        mRules = list;
        // mRules is assigned before super.yes() so the result is ready once the blocking
        // setVisible in edit() returns.
        super.yes();
    }

    // **************************************************************************
    // Constructor
    // **************************************************************************

    private D_TTimelineColoringRulesDialog(Window parent, BG_TTemplate[] templates, BG_TRelationship[] relationships, Hashtable<String, Object> defaultRule,
            Vector<Hashtable<String, Object>> rules) {
        super(parent);

        // Modal, so edit() waits here until the user closes the dialog.
        setModal(true);
        setTitle(Loc.translate("devices.title.CONDITIONAL_COLORING"));

        iTemplates = templates;
        iRelationships = relationships;
        iDefaultRule = defaultRule;

        // One DuplicateAction instance serves the popup menu and is also enabled by
        // ListSelectionHandler, so both share one enabled state.
        iDuplicateAction = new DuplicateAction();
        JPopupMenu popup = new JPopupMenu();
        popup.add(iDuplicateAction);

        // edit() never passes null, but the model needs a non-null Vector because getRowCount
        // calls size() on it.
        if (rules == null) {
            rules = new Vector<Hashtable<String, Object>>();
        }

        iTableModel = new RulesTableModel(rules);
        iTable = new RulesTable(iTableModel, true);
        // Selection changes drive the enabled state of the edit, remove, move and duplicate
        // controls.
        iTable.getSelectionModel().addListSelectionListener(iListSelectionHandler);
        iTable.addMouseListener(new MouseHandler());
        iTable.setComponentPopupMenu(popup);

        BG_TScrollPane scrollPane = new BG_TScrollPane(iTable);
        BG_TAddRemovePane roomPane = new BG_TAddRemovePane(scrollPane);
        roomPane.getAddButton().setVisible(true);
        roomPane.getRemoveButton().setVisible(true);
        roomPane.getEditButton().setVisible(true);
        roomPane.getMoveUpButton().setVisible(true);
        roomPane.getMoveDownButton().setVisible(true);
        // References are kept so ActionHandler can tell which button fired by comparing the event
        // source against them.
        iAddButton = roomPane.getAddButton();
        iRemoveButton = roomPane.getRemoveButton();
        iEditButton = roomPane.getEditButton();
        iMoveUpButton = roomPane.getMoveUpButton();
        iMoveDownButton = roomPane.getMoveDownButton();

        ActionHandler actionHandler = new ActionHandler();
        iAddButton.addActionListener(actionHandler);
        iEditButton.addActionListener(actionHandler);
        iRemoveButton.addActionListener(actionHandler);
        iMoveUpButton.addActionListener(actionHandler);
        iMoveDownButton.addActionListener(actionHandler);

        BG_TTitledContainer container = new BG_TTitledContainer(Loc.translate("devices.label.APPLY_RULES_IN_ORDER"), roomPane);
        // The DELETE key goes through DeleteRowsAction, which clicks the remove button, so the
        // keyboard path gets the same confirmation and enabled check as the button.
        iTable.getActionMap().put("deleteRows", new DeleteRowsAction());
        iTable.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "deleteRows");

        setContent(container);

        this.getCancelButton().setVisible(true);
        this.getYesButton().setVisible(true);
    }

    private Vector<Hashtable<String, Object>> getConditionalColoring() {
        return mRules;
    }

    /**
     * Removes every selected rule after one confirmation. The message names the rule when one row
     * is selected and uses a generic text otherwise. It does nothing when nothing is selected or
     * the answer is not Msg.YES.
     */
    private void deleteRules() {
        int[] selectedRows = iTable.getSelectedRows();

        if (selectedRows.length == 0) {
            return;
        }

        String message;
        if (selectedRows.length == 1) {
            message = Loc.translate("devices.message.DELETE_RULE", (String) iTableModel.getRule(selectedRows[0]).get(RULE_NAME));
        } else {
            message = Loc.translate("devices.message.DELETE_RULES");
        }

        if (Msg.yesc(this, message, null) != Msg.YES) {
            return;
        }

        // JTable returns selected rows in ascending order, and removal runs from the highest index
        // down because each removal shifts later rows up. For selection {1, 3}, row 3 is removed
        // first and then row 1. Going upward would remove 1 and then hit the rule that moved from
        // 4 to 3.
        for (int i = selectedRows.length - 1; i >= 0; i--) {
            iTableModel.removeRule(selectedRows[i]);
        }
    }

    /**
     * Edits the first selected row in a ColoringRuleDialog. That dialog builds a new Hashtable
     * from the passed rule, so the model's rule stays unchanged when the user cancels and the
     * dialog returns null.
     */
    private void editRule() {
        try {
            int row = iTable.getSelectedRow();
            if (row < 0) {
                return;
            }

            Hashtable<String, Object> rule = iTableModel.getRule(row);
            Hashtable<String, Object> changedRule = ColoringRuleDialog.edit(this, iTemplates, iRelationships, rule);
            if (changedRule != null) {
                // changedRule fires a full data-changed event, which makes JTable clear its
                // selection; the next step selects the edited row again.
                iTableModel.changedRule(row, changedRule);
            }

            iTable.setRowSelectionInterval(row, row);
        } catch (Exception exc) {
            // A failure while building or showing the rule dialog is only printed; the table is
            // left as it was.
            exc.printStackTrace();
        }
    }

    // **************************************************************************
    // Inner classes
    // **************************************************************************
    private class DuplicateAction extends AbstractAction {
        public DuplicateAction() {
            putValue(AbstractAction.NAME, Loc.translate("applications.menuitem.DUPLICATE"));
        }

        /**
         * Appends a copy of each selected rule to the end of the list, with the translated
         * DUPLICATE label put in front of its name. Appending leaves earlier indices unchanged, so
         * the remaining rows in the array still point at the right rules. Copies go through
         * UTL_TObjectCopier instead of the Hashtable constructor.
         */
        public void actionPerformed(ActionEvent e) {
            int[] rows = iTable.getSelectedRows();
            if (rows.length < 0) {
                return;
            }

            int index = -1;
            for (int i = 0; i < rows.length; i++) {
                Hashtable<String, Object> rule = iTableModel.getRule(rows[i]);
                rule = (Hashtable<String, Object>) UTL_TObjectCopier.Copy(rule);

                String name = (String) rule.get(RULE_NAME);
                if (name != null) {
                    StringBuffer sb = new StringBuffer(Loc.translate("applications.menuitem.DUPLICATE"));
                    sb.append(name);
                    rule.put(RULE_NAME, sb.toString());
                }
                index = iTableModel.addRule(rule);
            }

            // index holds the position of the last appended copy; the new row is selected only
            // when a single rule was duplicated.
            if (rows.length == 1 && index != -1) {
                iTable.setRowSelectionInterval(index, index);
            }
        }
    }

    private class DeleteRowsAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {

            // Keeps the DELETE key from deleting while the remove button is hidden or disabled.
            if (iRemoveButton.isVisible() && iRemoveButton.isEnabled()) {
                iRemoveButton.doClick();
            }
        }
    }

    private class ListSelectionHandler implements ListSelectionListener {
        /**
         * With one row selected, Move Up is disabled on the first row and Move Down on the last.
         * With three rules and row 2 selected, only Move Down is disabled. With several rows
         * selected both move buttons are disabled, matching the single-row getSelectedRow used by
         * the move handlers.
         */
        public void valueChanged(ListSelectionEvent e) {
            int[] selectedRows = iTable.getSelectedRows();
            if (selectedRows.length > 0) {
                // Moving is only possible for a single selected row
                if (selectedRows.length == 1) {
                    if (selectedRows[0] == 0) {
                        iMoveUpButton.setEnabled(false);
                    } else {
                        iMoveUpButton.setEnabled(true);
                    }
                    if (selectedRows[0] == iTableModel.getRowCount() - 1) {
                        iMoveDownButton.setEnabled(false);
                    } else {
                        iMoveDownButton.setEnabled(true);
                    }
                } else {
                    iMoveUpButton.setEnabled(false);
                    iMoveDownButton.setEnabled(false);
                }
                iEditButton.setEnabled(true);
                iRemoveButton.setEnabled(true);
                iDuplicateAction.setEnabled(true);
            }
        }
    }

    private class MouseHandler extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // A left-button double click opens the editor for the selected row, which the
            // preceding press has already selected.
            if (e.getButton() == MouseEvent.BUTTON1) {
                if (e.getClickCount() == 2) {
                    editRule();
                }
            }
        }
    }

    private class ActionHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();

            if (source == iAddButton) {
                try {
                    // Starts from a copy of the default rule. A null result means the rule dialog
                    // was cancelled and nothing is added.
                    Hashtable<String, Object> rule = new Hashtable<String, Object>(iDefaultRule);
                    rule = ColoringRuleDialog.edit(D_TTimelineColoringRulesDialog.this, iTemplates, iRelationships, rule);
                    if (rule != null) {
                        // The new rule is appended at the end and selected, so it is applied last
                        // until the user moves it.
                        int index = iTableModel.addRule(rule);
                        iTable.setRowSelectionInterval(index, index);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            } else if (source == iEditButton) {
                editRule();
            } else if (source == iRemoveButton) {
                deleteRules();
            } else if (source == iMoveUpButton) {
                // Selection is set again after the move because the full data-changed event clears
                // it. This also makes the selection follow the rule to its new index.
                int row = iTable.getSelectedRow();
                if (row > 0) {
                    iTableModel.moveRuleUp(row);
                    iTable.setRowSelectionInterval(row - 1, row - 1);
                }
            } else if (source == iMoveDownButton) {
                int row = iTable.getSelectedRow();
                // Move Down needs a selected row that is not the last one; moveRuleDown reads row
                // + 1.
                if (row >= 0 && row != iTableModel.getRowCount() - 1) {
                    iTableModel.moveRuleDown(row);
                    iTable.setRowSelectionInterval(row + 1, row + 1);
                }
            }
        }
    }

    /**
     * The table is set to three view columns. Each column's renderer or editor receives the whole
     * rule Hashtable, which is what the model's getValueAt returns for any column.
     */
    private static class RulesTable extends BG_TListTable<Hashtable<String, Object>> {
        public static final int COLUMN_ACTIVE = 0;
        public static final int COLUMN_NAME = 1;
        public static final int COLUMN_COLOR = 2;

        public RulesTable(RulesTableModel model, boolean clipText) {
            super(model);

            setColumnCount(3);
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            // Four extra pixels per row give the checkbox and color swatch room.
            setRowHeight(getRowHeight() + 4);
            setVisibleRowCount(10);

            // Layout the table
            TableColumn column;

            ActiveStateConverter activeStateConverter = new ActiveStateConverter();

            // Active state column...
            column = getColumnModel().getColumn(COLUMN_ACTIVE);
            column.setCellRenderer(new BG_TCheckBoxTableCellRenderer(activeStateConverter));
            column.setCellEditor(new BG_TCheckBoxCellEditor(activeStateConverter));
            column.setHeaderValue(Loc.translate("devices.column.ACTIVE"));
            // Sorting is turned off on every column so the visible order always matches the order
            // in which rules are applied and returned.
            setSortable(COLUMN_ACTIVE, false);

            // Rule name column...
            column = getColumnModel().getColumn(COLUMN_NAME);
            column.setCellRenderer(new BG_TTextTableRenderer(new NameFormatter()));
            column.setPreferredWidth(300);
            column.setHeaderValue(Loc.translate("devices.column.NAME"));
            setSortable(COLUMN_NAME, false);

            // Color statement column...
            BG_TTextTableRenderer colorRenderer = new BG_TTextTableRenderer(new ColorIconProvider());
            colorRenderer.setHorizontalAlignment(SwingConstants.CENTER);
            column = getColumnModel().getColumn(COLUMN_COLOR);
            column.setCellRenderer(colorRenderer);
            column.setPreferredWidth(300);
            column.setHeaderValue(Loc.translate("devices.column.COLOR"));
            setSortable(COLUMN_COLOR, false);

            // Update column widths...
            int width = BG_TSwingUtilities.getPreferredColumnWidth(this, COLUMN_ACTIVE);
            column = getColumnModel().getColumn(COLUMN_ACTIVE);
            column.setPreferredWidth(width);
            column.setMinWidth(width);
            column.setMaxWidth(width);

            width = BG_TSwingUtilities.getPreferredColumnWidth(this, COLUMN_COLOR);
            column = getColumnModel().getColumn(COLUMN_COLOR);
            column.setPreferredWidth(width);
            column.setMinWidth(width);
            column.setMaxWidth(width);
        }

        /**
         * On a popup trigger over an unselected row, that row is selected first, so Duplicate acts
         * on the clicked rule. Right-clicking inside an existing multi-row selection keeps it.
         * Right-clicking empty space clears the selection.
         */
        public Point getPopupLocation(MouseEvent event) {
            if (event != null) {
                // Select row from popup trigger
                if (event.isPopupTrigger() && event.getSource() == this) {
                    int row = rowAtPoint(event.getPoint());
                    if (row != -1) {
                        if (!getSelectionModel().isSelectedIndex(row)) {
                            getSelectionModel().setSelectionInterval(row, row);
                        }
                    } else {
                        if (!getSelectionModel().isSelectionEmpty()) {
                            getSelectionModel().clearSelection();
                        }
                    }
                }
            }

            return super.getPopupLocation(event);
        }

        // /////////////////////////////////////////////////////////////////////////
        // Inner classes
        // /////////////////////////////////////////////////////////////////////////
        private class ActiveStateConverter implements BG_IBooleanConverter<Hashtable<String, Object>> {
            /**
             * A null rule counts as active. A rule without an RULE_ACTIVE entry yields null.
             */
            public Boolean getBoolean(Hashtable<String, Object> rule) {
                if (rule == null) {
                    return Boolean.TRUE;
                }
                return (Boolean) rule.get(RULE_ACTIVE);
            }

            /**
             * Writes directly into the model's rule Hashtable. These are the copies made by
             * edit(), so the caller's maps are not touched.
             */
            public void setBoolean(Hashtable<String, Object> rule, Boolean isActive) {
                rule.put(RULE_ACTIVE, isActive);
            }
        }

        private class NameFormatter implements BG_IFormatter<Hashtable<String, Object>> {
            public String getString(Hashtable<String, Object> rule) {
                return (String) rule.get(RULE_NAME);
            }
        }

        private class ColorIconProvider implements BG_IIconProvider<Hashtable<String, Object>> {
            public Icon getIcon(Hashtable<String, Object> rule) {
                // The stored color string is parsed again on every paint and turned into a swatch;
                // getPrototypeIcon gives no prototype.
                Color color = D_TColorUtilities.fromString((String) rule.get(RULE_COLOR));
                return new ColorIcon(color);
            }

            public Icon getPrototypeIcon() {
                return null;
            }
        }
    }

    /**
     * Adapts the rule Vector to the table. The constructor keeps the given Vector without copying
     * it, while the move methods replace it with a rebuilt one. Every mutation fires a table event
     * so the view repaints.
     */
    private static class RulesTableModel extends AbstractTableModel {
        // Fields...
        private Vector<Hashtable<String, Object>> mRules;

        public RulesTableModel(Vector<Hashtable<String, Object>> rules) {
            mRules = rules;
        }

        // overrides AbstractTableModel
        public int getRowCount() {
            return mRules.size();
        }

        // overrides AbstractTableModel
        public int getColumnCount() {
            return 1;
        }

        // overrides AbstractTableModel
        public Object getValueAt(int rowIndex, int columnIndex) {
            return mRules.get(rowIndex);
        }

        public Hashtable<String, Object> getRule(int rowIndex) {
            return mRules.get(rowIndex);
        }

        /**
         * Appends the rule and returns its new index, which is the old size. With four rules, the
         * new one gets index 4.
         */
        public int addRule(final Hashtable<String, Object> rule) {
            int ruleAttached = mRules.size();
            mRules.add(rule);
            this.fireTableRowsInserted(ruleAttached, ruleAttached);
            return ruleAttached;
        }

        /**
         * Replaces the rule at row with the edited copy.
         */
        public void changedRule(int row, final Hashtable<String, Object> changedRule) {
            mRules.set(row, changedRule);
            this.fireTableDataChanged();
        }

        public void removeRule(int row) {
            mRules.remove(row);
            this.fireTableDataChanged();
        }

        /**
         * Precondition 1 <= row < size. Rebuilds the list with row and row - 1 swapped. For [A, B,
         * C, D] and row 2 it copies A, then C, then B, then D, giving [A, C, B, D].
         */
        public void moveRuleUp(int row) {
            int i;
            Vector<Hashtable<String, Object>> tmp = new Vector<Hashtable<String, Object>>();
            for (i = 0; i < row - 1; i++) {
                tmp.addElement(mRules.elementAt(i));
            }
            tmp.addElement(mRules.elementAt(row));
            tmp.addElement(mRules.elementAt(row - 1));
            for (i = row + 1; i < mRules.size(); i++) {
                tmp.addElement(mRules.elementAt(i));
            }
            mRules = tmp;
            this.fireTableDataChanged();
        }

        /**
         * Precondition 0 <= row < size - 1. Rebuilds the list with row and row + 1 swapped. For
         * [A, B, C, D] and row 1 it copies A, then C, then B, then D, giving [A, C, B, D].
         */
        public void moveRuleDown(int row) {
            int i;
            Vector<Hashtable<String, Object>> tmp = new Vector<Hashtable<String, Object>>();
            for (i = 0; i < row; i++) {
                tmp.addElement(mRules.elementAt(i));
            }
            tmp.addElement(mRules.elementAt(row + 1));
            tmp.addElement(mRules.elementAt(row));
            for (i = row + 2; i < mRules.size(); i++) {
                tmp.addElement(mRules.elementAt(i));
            }
            mRules = tmp;
            this.fireTableDataChanged();
        }

    }

    /**
     * A fixed palette of eight toggle buttons. The ButtonGroup allows at most one selected color,
     * and mButtons maps each Color to its button for setColor and getColor.
     */
    private static class ColorEditor extends JPanel {
        // Fields...
        private Hashtable<Color, JToggleButton> mButtons = new Hashtable<Color, JToggleButton>();

        // ************************************************************************
        // Constructors
        // ************************************************************************

        public ColorEditor() {
            setOpaque(false);
            setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

            ButtonGroup group = new ButtonGroup();
            Container container;
            // When BG_TSystem.MAC_OS_X is set, the buttons go straight into this panel; otherwise
            // they sit in a non-floatable rollover toolbar.
            if (BG_TSystem.MAC_OS_X) {
                container = this;
            } else {
                JToolBar toolBar = new JToolBar();
                toolBar.setRollover(true);
                toolBar.setFloatable(false);
                toolBar.setOpaque(false);
                container = toolBar;
                add(toolBar);
            }

            addButton(container, group, mButtons, new Color(185, 13, 40));
            addButton(container, group, mButtons, new Color(246, 79, 9));
            addButton(container, group, mButtons, new Color(230, 200, 10));
            addButton(container, group, mButtons, new Color(68, 167, 6));
            addButton(container, group, mButtons, new Color(14, 97, 185));
            addButton(container, group, mButtons, new Color(114, 26, 118));
            addButton(container, group, mButtons, new Color(136, 47, 4));
            addButton(container, group, mButtons, new Color(0, 0, 0));

            // Horizontal glue keeps the palette at the leading edge when the panel is wider than
            // the buttons.
            add(Box.createHorizontalGlue());
        }

        // ************************************************************************
        // Public methods
        // ************************************************************************
        public void setColor(Color color) {
            // Lookup uses Color.equals, which compares RGB and alpha. A color that is not in the
            // palette leaves the current selection unchanged, so a rule with such a color opens
            // with no button selected.
            JToggleButton b = mButtons.get(color);

            if (b != null) {
                b.setSelected(true);
            }
        }

        /**
         * Returns the color of the selected button, or null when none is selected. Iteration order
         * does not matter because the group allows only one selection.
         */
        public Color getColor() {
            Set<Map.Entry<Color, JToggleButton>> ss = mButtons.entrySet();

            for (Map.Entry<Color, JToggleButton> elem : ss) {
                JToggleButton b = elem.getValue();

                if (b.isSelected()) {
                    return elem.getKey();
                }
            }

            return null;
        }

        // ************************************************************************
        // Private methods
        // ************************************************************************
        private JToggleButton createColorButton(Color color) {
            JToggleButton button = new JToggleButton();
            if (BG_TSystem.MAC_OS_X) {
                // When BG_TSystem.MAC_OS_X is set, the button gets BG_TChoiceButtonUI in place of
                // its default UI.
                button.setUI(new BG_TChoiceButtonUI());
            }

            button.setIcon(new ColorIcon(color));

            return button;
        }

        private void addButton(Container container, ButtonGroup group, Hashtable<Color, JToggleButton> map, Color color) {
            JToggleButton button = createColorButton(color);
            group.add(button);
            map.put(color, button);
            container.add(button);
        }
    }

    /**
     * Paints a 15x15 rounded swatch: a darker rounded rectangle with a lighter vertical gradient
     * inset one pixel inside it.
     */
    private static class ColorIcon implements Icon {
        // Fields...
        private Color mColor;

        // ************************************************************************
        // Constructors
        // ************************************************************************
        public ColorIcon(Color color) {
            mColor = color;
        }

        // ************************************************************************
        // Overrides
        // ************************************************************************
        // overrides Icon
        public void paintIcon(Component component, Graphics g, int x, int y) {
            // Works on a copy of the Graphics so the translation and rendering hint do not leak to
            // the caller; it is disposed in the finally block.
            Graphics2D gg = (Graphics2D) g.create();
            try {
                // Shifts drawing by half a pixel when QUARTZ_RENDERING is set.
                if (BG_TSystem.QUARTZ_RENDERING) {
                    gg.translate(-0.5, -0.5);
                }

                gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                int w = this.getIconWidth();
                int h = this.getIconHeight();
                int a = 7;

                // c1 and c2 are lightened versions of the base color used as the gradient ends. e1
                // is lightened by 0.5 and then darkened by 0.3 and is used for the outline.
                Color c1 = BG_TColor.createLighterColor(mColor, 0.6f);
                Color c2 = BG_TColor.createLighterColor(mColor, 0.75f);
                Color e1 = BG_TColor.createLighterColor(mColor, 0.5f);
                e1 = BG_TColor.createDarkerColor(e1, 0.3f);

                GradientPaint gp = new GradientPaint(x, y, c1, x, h, c2);

                gg.setColor(e1);
                gg.fillRoundRect(x, y, w, h, a, a);

                // Insets the inner fill by one pixel on each side and shrinks the corner arc by
                // two. At 15x15 with arc 7, the inner shape is 13x13 at (x+1, y+1) with arc 5, so
                // a one-pixel edge of e1 remains visible.
                x += 1;
                y += 1;
                w -= 2;
                h -= 2;
                a -= 2;

                gg.setPaint(gp);
                gg.fillRoundRect(x, y, w, h, a, a);
            } finally {
                gg.dispose();
            }
        }

        // overrides Icon
        public int getIconWidth() {
            return 15;
        }

        // overrides Icon
        public int getIconHeight() {
            return 15;
        }
    }

    private static class ColoringPredicateEditor extends BG_TPredicateEditor {
        public ColoringPredicateEditor() {
            if (BG_TSystem.MAC_OS_X) {
                Color c = new Color(190, 190, 190);
                // When BG_TSystem.MAC_OS_X is set, the border has no top line; otherwise all four
                // sides are drawn and a 2 px top gap is added.
                setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, c));
            } else {
                Color c = new Color(190, 190, 190);
                setBorder(new CompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, c), BorderFactory.createEmptyBorder(2, 0, 0, 0)));
            }

            // The predicate editor is configured with setAllowEmpty(false).
            setAllowEmpty(false);
        }
    }

    /**
     * A modal editor for one rule, with a name field, a predicate editor and a color palette. The
     * result is a copy of the rule passed in, carrying the edited values.
     */
    private static class ColoringRuleDialog extends BG_TOptionDialog {
        // Fields...
        private BG_TTextField iRuleName = new BG_TTextField(20);
        private BG_TPredicateEditor iPredicateEditor;
        private ColorEditor iColorEditor;
        private Hashtable<String, Object> iOldRule;

        /**
         * Blocks until the modal dialog closes. Returns null if the user cancels, otherwise a new
         * rule Hashtable. Exceptions from building the content reach the caller.
         */
        public static Hashtable<String, Object> edit(final Window parent, BG_TTemplate[] templates, BG_TRelationship[] relationships, Hashtable<String, Object> rule) throws Exception {

            ColoringRuleDialog dlg = new ColoringRuleDialog(parent, templates, relationships, rule);

            dlg.pack();
            dlg.setLocationRelativeTo(null);
            dlg.setVisible(true);

            return dlg.getColoringRule();
        }

        /**
         * Makes the dialog at least 650 px wide so predicate rows have room; the height stays at
         * the content's preferred value.
         */
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            d.width = Math.max(d.width, 650);
            return d;
        }

        private ColoringRuleDialog(final Window parent, BG_TTemplate[] templates, BG_TRelationship[] relationships, Hashtable<String, Object> rule) throws Exception {
            super(parent);
            this.setModal(true);

            iOldRule = rule;
            setTitle(Loc.translate("devices.title.RULE_PROPERTIES"));
            build(templates, relationships, rule);
        }

        /**
         * Only the CANCEL option returns null; any other closing option builds a rule. Starting
         * from a copy of the old rule keeps entries this dialog does not edit, such as
         * RULE_ACTIVE.
         */
        private Hashtable<String, Object> getColoringRule() {
            BG_TOptionPane.Option option = this.getOption();
            if (BG_TOptionPane.Option.CANCEL.equals(option)) {
                return null;
            }

            String name = iRuleName.getText();
            BG_IPredicate predicate = iPredicateEditor.getPredicate();
            Color color = iColorEditor.getColor();

            // clone old rule
            Hashtable<String, Object> rule = new Hashtable<String, Object>(iOldRule);
            rule.put(RULE_NAME, name);
            rule.put(RULE_PREDICATE, predicate);
            // The color is stored as a string, the same form ColorIconProvider and build() read
            // back with D_TColorUtilities.fromString.
            rule.put(RULE_COLOR, D_TColorUtilities.toString(color));

            return rule;
        }

        /**
         * Lays out the name field above a titled panel that holds the condition editor and the
         * color row, then loads the fields from the rule.
         */
        private void build(BG_TTemplate[] templates, BG_TRelationship[] relationships, Hashtable<String, Object> rule) throws Exception {
            iPredicateEditor = new ColoringPredicateEditor();
            iPredicateEditor.setRelationships(relationships);
            iPredicateEditor.setTemplates(templates);

            iColorEditor = new ColorEditor();

            BG_TTitledContainer conditionContainer = new BG_TTitledContainer(Loc.translate("devices.label.RULE_CONDITIONS"), iPredicateEditor);
            BG_TParameterGroup parametersGroup1 = new BG_TParameterGroup(true);
            JPanel panel2 = new JPanel();
            panel2.setLayout(new BG_TPageBoxLayout());
            panel2.setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
            panel2.add(conditionContainer);
            panel2.add(Box.createVerticalStrut(13));
            panel2.add(new BG_TParameterContainer(parametersGroup1, iColorEditor, new JLabel(Loc.translate("devices.label.COLOR"))));
            panel2.add(Box.createGlue());
            JPanel panel3 = new JPanel();
            panel3.setLayout(new BorderLayout());
            panel3.add(panel2, BorderLayout.NORTH);
            BG_TParameterGroup parameterGroup2 = new BG_TParameterGroup(true);

            BG_TParameterContainer nameGroup = new BG_TParameterContainer(parameterGroup2, iRuleName, new JLabel(Loc.translate("devices.label.RULE_NAME")), 1);

            JPanel panel = new JPanel();
            panel.setOpaque(false);
            panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
            panel.setBorder(new EmptyBorder(0, 32, 13, 32));
            panel.add(nameGroup);

            JPanel panel1 = new JPanel();
            panel1.setLayout(new BG_TPageBoxLayout());
            panel1.add(panel);
            panel1.add(panel3);

            setContent(panel1);
            // The listener is registered before the initial values are set, so any predicate
            // change the editor fires during setPredicate also resizes the dialog.
            iPredicateEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler());

            this.getYesButton().setVisible(true);
            this.getCancelButton().setVisible(true);

            // init GUI values...
            String ruleName = (String) rule.get(RULE_NAME);
            BG_IPredicate predicate = (BG_IPredicate) rule.get(RULE_PREDICATE);
            Color color = D_TColorUtilities.fromString((String) rule.get(RULE_COLOR));

            iRuleName.setText(ruleName);
            iPredicateEditor.setPredicate(predicate);
            iColorEditor.setColor(color);
        }

        /**
         * Snaps the dialog height to its preferred height and keeps the current width. For
         * example, at 700x380 with a preferred height of 420 it becomes 700x420. The minimum is
         * set to the preferred size and the maximum height is pinned, so the user can widen the
         * dialog but not change its height.
         */
        private void adjustHeight() {
            Dimension d1 = this.getPreferredSize();
            Dimension d2 = this.getSize();

            if (d2.height != d1.height) {
                setMinimumSize(d1);
                setMaximumSize(new Dimension(Integer.MAX_VALUE, d1.height));
                setSize(new Dimension(d2.width, d1.height));
            }
        }

        private class PredicateChangeHandler implements PropertyChangeListener {
            public void propertyChange(PropertyChangeEvent e) {
                // validate() comes first so the editor's layout, and therefore the preferred size
                // that adjustHeight reads, reflects the changed predicate.
                iPredicateEditor.validate();
                adjustHeight();
            }
        }
    }

}
