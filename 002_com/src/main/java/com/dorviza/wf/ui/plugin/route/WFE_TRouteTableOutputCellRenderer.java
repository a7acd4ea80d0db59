/*
 * Renders and edits the output-name column of a routing rule table for one attribute's rules.
 * Rendering uses a cached read-only drop-down per rule that shows only that rule's current output,
 * and when a selected cell has focus it schedules editing of that cell. Editing builds a fresh
 * editable drop-down listing the distinct output names of the attribute's rules, with the error
 * output last. Each selection is written straight into the rule's output name. mRule and
 * mOutputBox hold the cell being edited and are shared by the editor, actionPerformed and
 * getCellEditorValue.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteRule;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class WFE_TRouteTableOutputCellRenderer extends AbstractCellEditor implements TableCellEditor, TableCellRenderer,
        ActionListener {

    /**
     * Holds one render wrapper per rule for the life of this renderer. Creating an entry is also
     * where mListener is registered, so each rule gets it once.
     */
    private Hashtable<WFR_TRouteRule, RouteOutputWrapper> mRenderCache = new Hashtable<WFR_TRouteRule, RouteOutputWrapper>();
    private WFR_TRouteAttribute mAttribute;
    private WFR_TRouteRule mRule;
    private JComboBox<String> mOutputBox;
    private WFR_TRouteRule.WFR_TRouteRuleChanged mListener;

    public WFE_TRouteTableOutputCellRenderer(WFR_TRouteAttribute attribute, WFR_TRouteRule.WFR_TRouteRuleChanged listener) {
        mAttribute = attribute;
        mListener = listener;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        if (!(value instanceof WFR_TRouteRule)) {
            System.out.println("WFE_TRouteTableCellRenderer: We expect rules as values!");
            return null;
        }

        WFR_TRouteRule rule = (WFR_TRouteRule) value;
        // The first paint of a rule creates its wrapper. Later paints only refresh the drop-down
        // when the output name has changed meanwhile.
        RouteOutputWrapper wrapper = mRenderCache.get(rule);
        if (wrapper == null) {
            wrapper = new RouteOutputWrapper(rule);
            rule.registerListener(mListener);
            mRenderCache.put(rule, wrapper);
        } else
            wrapper.update();

        Box renderer = wrapper.getBox();
        WFE_TRouteTableRuleCellRenderer.decorateForRendering(renderer, table, isSelected, hasFocus);

        // If it is selected, we switch to editing directly
        final JTable finalTable = table;
        final int finalRow = row;
        final int finalColumn = column;
        // Deferred so that the edit starts after this renderer call returns, not while the table
        // is still asking for the component.
        if (hasFocus && isSelected)
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                        finalTable.editCellAt(finalRow, finalColumn);
                    }
            });

        return renderer;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        if (!(value instanceof WFR_TRouteRule)) {
            System.out.println("WFE_TRouteTableCellRenderer: We expect rules as values!");
            return null;
        }
        // Remembered for actionPerformed and getCellEditorValue. Each new edit replaces the
        // previous rule and drop-down.
        mRule = (WFR_TRouteRule) value;

        String output = mRule.getOutputName();
        mOutputBox = new JComboBox<String>();
        mOutputBox.removeAllItems();
        // Collects distinct output names in rule order and skips the translated error output so it
        // appears once, at the end. For rules with outputs A, B, A and error, the list becomes A,
        // B, error.
        for (int i = 0; i < mAttribute.getRulesCount(); ++i)
            if (!contains(mOutputBox.getModel(), mAttribute.getRule(i).getOutputName()) && !(mAttribute.getRule(i).getOutputName().equals(Loc.translate("route.outputs.error"))))
                mOutputBox.addItem(mAttribute.getRule(i).getOutputName());

        mOutputBox.addItem(Loc.translate("route.outputs.error"));

        // Editable, so an output name that no rule uses yet can be typed in.
        mOutputBox.setEditable(true);
        // The current output is preselected before this object is added as a listener, so the
        // preselection is not written back into the rule.
        mOutputBox.setSelectedItem(output);
        mOutputBox.setRenderer(new RouteOutputComboBoxRenderer());
        mOutputBox.addActionListener(this);

        Box renderer = Box.createHorizontalBox();
        renderer.add(mOutputBox);
        // Always styled as selected and focused, because this component is only shown while
        // editing.
        WFE_TRouteTableRuleCellRenderer.decorateForRendering(renderer, table, true, true);

        // Set focus to the textfield when editing.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JTextField editor = (JTextField) mOutputBox.getEditor().getEditorComponent();
                editor.requestFocusInWindow();
                // Setting the caret to 0 and then moving it to the end selects the whole text, so
                // typing replaces the current output name.
                editor.setCaretPosition(0);
                if (editor.getText() != null)
                    editor.moveCaretPosition(editor.getText().length());
            }
        });

        return renderer;
    }

    @Override
    public Object getCellEditorValue() {
        // Returns the edited rule itself, since actionPerformed has already written the new output
        // name into it.
        return mRule;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Events from an older drop-down, left over from an earlier edit, fail the source check
        // and are ignored.
        if (mRule != null && event.getSource() == mOutputBox)
            mRule.setOutputName((String) mOutputBox.getSelectedItem());
    }

    /**
     * Scans the model's items linearly with equals. It keeps duplicates out of the editor's list.
     */
    private boolean contains(ComboBoxModel<String> model, Object element) {
        int count = model.getSize();
        for (int i = 0; i < count; ++i)
            if (model.getElementAt(i).equals(element))
                return true;

        return false;
    }

    /**
     * Shows each output name with an icon: the error icon for the translated error output and the
     * ok icon for every other name.
     */
    private static class RouteOutputComboBoxRenderer implements ListCellRenderer<String> {
        private static final Icon ICON_OK_STATE = BG_TImageIcon.LoadImageFor("output_state_ok");
        private static final Icon ICON_ERROR_STATE = BG_TImageIcon.LoadImageFor("output_state_error");
        /**
         * Keeps one label per output name, created on first use and reused. Only its colors are
         * reset on each call.
         */
        private Hashtable<Object, JLabel> mCache = new Hashtable<Object, JLabel>();

        @Override
        public Component getListCellRendererComponent(JList<? extends String> list, String value, int index,
                boolean isSelected, boolean cellHasFocus) {
            JLabel label = mCache.get(value);
            if (label == null) {
                label = new JLabel(value.toString());
                label.setOpaque(true);
                label.setBorder(new EmptyBorder(1, 2, 1, 1));
                label.setFont(list.getFont());

                if (value != null) {
                    if (value.equals(Loc.translate("route.outputs.error")))
                        label.setIcon(ICON_ERROR_STATE);
                    else
                        label.setIcon(ICON_OK_STATE);
                    label.setText(value);
                }

                mCache.put(value, label);
            }

            if (isSelected) {
                label.setBackground(list.getSelectionBackground());
                label.setForeground(list.getSelectionForeground());
            } else {
                label.setBackground(list.getBackground());
                label.setForeground(list.getForeground());
            }

            return label;
        }
    }

    /**
     * Read-only view of one rule's output: a drop-down holding just that name, inside a horizontal
     * box.
     */
    private static class RouteOutputWrapper {
        private Box mBoxLayout;
        private JComboBox<String> mOutputDropDown;
        private WFR_TRouteRule mRule;

        public RouteOutputWrapper(WFR_TRouteRule rule) {
            mRule = rule;
            String output = mRule.getOutputName();

            mOutputDropDown = new JComboBox<String>();
            mOutputDropDown.addItem(output);
            mOutputDropDown.setSelectedItem(output);
            mOutputDropDown.setRenderer(new RouteOutputComboBoxRenderer());

            mBoxLayout = Box.createHorizontalBox();
            mBoxLayout.add(mOutputDropDown);
        }

        public Box getBox() {
            return mBoxLayout;
        }

        /**
         * Called on every repaint after the first. When the name differs, the single item is
         * replaced, and the combo box selects the newly added first item.
         */
        public void update() {
            String theRule = mRule.getOutputName();

            // Refresh the drop-down when the output name of the rule changed.
            if (!mOutputDropDown.getSelectedItem().equals(theRule)) {
                mOutputDropDown.removeAllItems();
                mOutputDropDown.addItem(theRule);
            }
        }
    }
}
