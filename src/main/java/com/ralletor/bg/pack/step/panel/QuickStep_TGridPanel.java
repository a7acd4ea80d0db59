/*
 * Builds a Swing panel that edits grid lines through a JTable backed by a
 * QuickStep_TGridTableModel wrapping the options model, with the add, remove and edit buttons, the
 * shared formula controller, an info label and a multiple-input checkbox underneath. The
 * constructor gives each column its header, renderer and editor, then lays out the controls.
 * Button clicks go through actionPerformed, which changes the table model and then reselects a
 * cell and starts editing it. update() reloads the table from the options model and syncs the
 * checkbox, and RListener writes the checkbox state back into the model's ticket info.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Implements the Grid control panel.
 * Mainly, it acts as a table model controller, a GridProperties (dialog) deployer, and a table factory.
 */
public class QuickStep_TGridPanel extends JPanel implements ActionListener {
    private JTable iTable;                  // table
    private QuickStep_TGridTableModel iTModel;     // table model
    private JButton iPlus, iMinus;          // ui elements
    private JButton iEdit;                  // ui elements
    private QuickStep_TOptionsModel iModel; // options main data model
    /**
     * Renderer and editor pairs for the formula columns: column 1 draws with iCntrl11 and edits
     * with iCntrl21, column 3 uses iCntrl13 and iCntrl23, and every other formula column shares
     * iCntrl12 and iCntrl22.
     */
    private QuickStep_TGridEditor iCntrl11, iCntrl12, iCntrl21, iCntrl22, iCntrl13, iCntrl23; // table
    private JCheckBox iCB_AllowMultipleInputs;
    /**
     * Column index drawn with the head turn and stagger icons instead of a formula editor.
     */
    final int infocolumn = 11;

    /**
     * This class will be used in a TableCellEditor
     */
    class QuickStep_TMaskEditor extends DefaultCellEditor {
        private JComboBox iCombo;
        /**
         * The order of these entries decides which combo index stands for each mask.
         */
        private String[] LocMasks = {Loc.translate("quickstep.mask.none"), Loc.translate("quickstep.mask.borders")};

        public QuickStep_TMaskEditor() {
            this(new JComboBox());
        }

        public QuickStep_TMaskEditor(JComboBox combo) {
            super(combo);
            iCombo = combo;
            for (int i = 0; i < LocMasks.length; i++)
                iCombo.addItem(LocMasks[i]);
            // Reads the outer table's row height, so iTable must already exist when this editor is
            // built.
            iCombo.setBorder(new EmptyBorder(2, 0, iTable.getRowHeight() * 2, 0));
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // DefaultCellEditor hands back the same combo it was built with, after selecting the
            // item that matches the cell value.
            iCombo = (JComboBox) super.getTableCellEditorComponent(table, value, isSelected, row, column);
            return iCombo;
        }
    }

    /**
     * Shows the head turn and stagger icons of a grid line.
     */
    class QuickStep_TStaggerInfoCell extends DefaultCellEditor implements TableCellRenderer {
        private JLabel field1, field2;
        private JPanel p;

        public QuickStep_TStaggerInfoCell() {
            // DefaultCellEditor needs a delegate component, but the component shown for editing is
            // the icon panel.
            super(new JCheckBox());
            field1 = new JLabel();
            field2 = new JLabel();

            p = new JPanel(new GridLayout(1, 2));
            p.add(field1);
            p.add(field2);
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            field1.setIcon(((QuickStep_TGridTableModel) table.getModel()).getHeadTurnIcon(row));
            field2.setIcon(((QuickStep_TGridTableModel) table.getModel()).getStaggerIcon(row));

            // A row without a head turn or stagger icon gets that label hidden rather than left
            // blank.
            field1.setVisible(field1.getIcon() != null);
            field2.setVisible(field2.getIcon() != null);

            // Only the table's normal colours are used, so a selected row looks the same in this
            // column.
            p.setBackground(table.getBackground());
            p.setForeground(table.getForeground());

            return p;
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            field1.setIcon(((QuickStep_TGridTableModel) table.getModel()).getHeadTurnIcon(row));
            field2.setIcon(((QuickStep_TGridTableModel) table.getModel()).getStaggerIcon(row));

            field1.setVisible(field1.getIcon() != null);
            field2.setVisible(field2.getIcon() != null);

            p.setBackground(table.getBackground());
            p.setForeground(table.getForeground());

            return p;
        }
    }

    public QuickStep_TGridPanel(QuickStep_TOptionsModel model) {
        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(new Insets(3, 3, 3, 3)));

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.gridwidth = 10;
        c.weighty = 1.0;//this row gets all the space when we resize the div
        c.fill = GridBagConstraints.BOTH;

        iModel = model;
        // The table model and the formula editors all read from the same options model and formula
        // controller.
        iTModel = new QuickStep_TGridTableModel(model);
        iTable = new JTable(iTModel);
        QuickStep_TFormulaController formulaCont = iModel.getFormulaController();

        iCntrl11 = new QuickStep_TGridEditor(formulaCont, true);
        iCntrl12 = new QuickStep_TGridEditor(formulaCont, false);

        iCntrl21 = new QuickStep_TGridEditor(formulaCont, true);
        iCntrl22 = new QuickStep_TGridEditor(formulaCont, false);
        iCntrl13 = new QuickStep_TGridEditor(formulaCont, false, true);
        iCntrl23 = new QuickStep_TGridEditor(formulaCont, false, true);

        iTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // preset column size, add header renderer, put it into the scrollpane
        TableColumn col;

        // Each column gets its preferred width and header from the table model; its renderer and
        // editor are picked by its index.
        for (int i = 0; i < iTModel.getColumnCount(); i++) {
            col = iTable.getColumnModel().getColumn(i);
            col.setPreferredWidth(iTModel.getColumnWidth(i));
            // add header renderer
            final int index = i;
            col.setHeaderRenderer(new DefaultTableCellRenderer() {
                // The header value is ignored: an empty icon name gives a blank header, a found
                // image shows as an icon, and otherwise the name is used as a translation key for
                // the text.
                public void setValue(Object value) {
                    String IconName = iTModel.getColumnIconName(index);
                    if (IconName.equals("")) setText("");
                    else {
                        BG_TImageIcon icon = new BG_TImageIcon(IconName);
                        if (icon.isFound()) setIcon(icon);
                        else setText(Loc.translate(IconName));
                    }

                    setHorizontalAlignment(SwingConstants.CENTER);
                    setBackground(SystemColor.controlHighlight);
                    setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
                }
            });

            // the mask column is a special column, so it needs a special cell editor
            if (i == 2) {
                // Column 2 edits its value through a combo holding the translated mask names.
                String[] LocMasks = {Loc.translate("quickstep.mask.none"), Loc.translate("quickstep.mask.borders")};
                JComboBox combo = new JComboBox();
                for (int j = 0; j < LocMasks.length; j++)
                    combo.addItem(LocMasks[j]);
                // The row height is read here before it is tripled below, so the bottom border is
                // two original rows tall; with a 16 pixel row the row becomes 48 pixels and the
                // combo keeps about 14 pixels at the top.
                combo.setBorder(new EmptyBorder(2, 0, iTable.getRowHeight() * 2, 0));

                col.setCellEditor(new DefaultCellEditor(combo));
            }

            // Column 11 gets the icon cell, columns 1, 3 and all others except 0 and 2 get formula
            // editors, and 0 and 2 fall through to plain labels; column 2 still keeps its combo
            // editor.
            if (i == infocolumn) {
                col.setCellRenderer(new QuickStep_TStaggerInfoCell());
            }
            else if ((i != 0) && (i != 2)) {
                if (i == 1) {
                    col.setCellRenderer(iCntrl11);
                    col.setCellEditor(iCntrl21);
                } else {
                    if (i == 3) {
                        col.setCellRenderer(iCntrl13);
                        col.setCellEditor(iCntrl23);
                    } else {
                        col.setCellRenderer(iCntrl12);
                        col.setCellEditor(iCntrl22);
                    }
                }
            }
            // columns 0 and 2: top-aligned plain labels
            else {
                col.setCellRenderer(new DefaultTableCellRenderer() {
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        // The selection highlight is drawn only in column 0, so a selected row is
                        // marked by its first cell alone.
                        Component comp = super.getTableCellRendererComponent(table, value, (isSelected && column == 0), hasFocus, row, column);
                        ((JLabel) comp).setVerticalAlignment(SwingConstants.TOP);
                        ((JLabel) comp).setBorder(new EmptyBorder(4, 1, 3, 1));
                        return comp;
                    }
                });
            }
        }

        // enlarge row size (to allow for the formula display)
        iTable.setRowHeight(iTable.getRowHeight() * 3);
        // The scroll pane sits in row 0 with weighty 1, so it takes all extra height when the
        // panel grows.
        add(new JScrollPane(iTable), c);

        // prepare ui elements here
        iPlus = new JButton(Loc.translate("quickstep.caption.addrow"));
        iPlus.addActionListener(this);

        // The buttons share row 1 at grid columns 0, 2 and 4, below the table that spans ten
        // columns.
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 2;//2 columns
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        add(iPlus, c);

        iMinus = new JButton(Loc.translate("quickstep.caption.remrow"));
        iMinus.addActionListener(this);
        c.gridx = 2;
        c.fill = GridBagConstraints.NONE;

        add(iMinus, c);

        iEdit = new JButton(Loc.translate("quickstep.caption.edit"));
        iEdit.addActionListener(this);
        c.gridx = 4;
        c.fill = GridBagConstraints.NONE;

        add(iEdit, c);

        // The formula controller fills the last three grid columns of the button row.
        c.gridx = 7;
        c.gridwidth = 3;
        final QuickStep_TFormulaController fc = model.getFormulaController();
        add(fc, c);


        // info Text
        // -------------------------------
        final JLabel info = new JLabel(Loc.translate(BG_TUtils.RunningOnMac() ? "quickstep.tip.tablecell.mac" : "quickstep.tip.tablecell"),
                new BG_TImageIcon("get_info_small"), SwingConstants.LEFT);

        // The tip text key has a separate Mac variant; the label spans the full width in row 2.
        c.gridy = 2;
        c.gridx = 0;
        c.gridwidth = 10;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;

        add(info, c);

        // Remove and edit need a selected row, so they start disabled until the selection listener
        // turns them on.
        iMinus.setEnabled(false);
        iEdit.setEnabled(false);

        // Selection mode is single, so one selected row is enough to enable both buttons.
        iTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                ListSelectionModel lsm = (ListSelectionModel) e.getSource();

                //Remove button is enabled only if there is at least one row selected.
                iMinus.setEnabled(!lsm.isSelectionEmpty());
                iEdit.setEnabled(!lsm.isSelectionEmpty());
            }
        });

        RListener rListener = new RListener();

        // The checkbox goes in row 3 and reports its changes to RListener.
        iCB_AllowMultipleInputs = new JCheckBox(Loc.translate("quickstep.panel.caption.allowmultipleinput"));
        iCB_AllowMultipleInputs.addActionListener(rListener);

        c.gridy = 3;
        c.gridx = 0;
        c.gridwidth = 10;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        add(iCB_AllowMultipleInputs, c);

    }

    /**
     * Any open cell editor is committed first so that text typed before the reload is not lost or
     * written into changed rows.
     */
    public void update() {
        // need to stop cell editing (since the data model changes => text supplied might become obsolete)
        stopCellEditing();

        iTModel.update();

        // These only set the table's editing row and column to 1; no editor is started here.
        iTable.setEditingRow(1);
        iTable.setEditingColumn(1); // on the second cell (the name)

        iTModel.fireTableDataChanged();    // hard reset of the table data
        // -------------------------------
        // disable multiple inputs button
        // -------------------------------
        BG_TFileInfo[] InputFiles = iModel.getChainInputs();
        // When the chain has at least one input file, the checkbox is removed and the field
        // nulled, so later calls skip the checkbox sync.
        if (InputFiles != null) {
            if (InputFiles.length > 0) {
                System.out.println("inputs length " + InputFiles.length);
                if (iCB_AllowMultipleInputs != null)
                    remove(iCB_AllowMultipleInputs);
                iCB_AllowMultipleInputs = null;
            }
        }
        // ----------------------------------
        // update multiple inputs check box
        // ----------------------------------
        if (iCB_AllowMultipleInputs != null) {
            Hashtable ticketinfo = iModel.getTicketInfo();
            if (ticketinfo.containsKey("CanHandleMultipleInput")) {
                // The stored value must be a Boolean, as RListener puts it, or the cast fails.
                boolean selected = (Boolean) ticketinfo.get("CanHandleMultipleInput");
                iCB_AllowMultipleInputs.setSelected(selected);
            }
        }
    }

    public void launch() {
        // when the panel was open, we need to make sure to close editing cells
        stopCellEditing();
    }

    /**
     * stops editing on a still activated cell (so we can reuse the result)
     */
    private void stopCellEditing() {
        // Uses the selected cell, not the editing one; with no selection nothing is committed.
        int row = iTable.getSelectedRow();
        int column = iTable.getSelectedColumn();

        if ((row >= 0) && (column >= 0))
            iTable.getCellEditor(row, column).stopCellEditing();
    }

    /**
     * Puts the shared formula controller back in the button row; a Swing component has one parent,
     * so adding it here takes it back from any container it was placed in meanwhile, now anchored
     * east without fill.
     */
    public void onTabClicked() {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.gridy = 1;
        c.gridx = 7;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        add(iModel.getFormulaController(), c);
    }

    /**
     * This is an action listener action, either for the plus, minus, or edit button.
     */
    public void actionPerformed(ActionEvent event) {
        // Row and column are read before the selection is cleared, since clearing loses them.
        int row = iTable.getSelectedRow();
        int column = iTable.getSelectedColumn();

        try {
            iTable.getSelectionModel().clearSelection();

            if (event.getSource() == iPlus) {
                // A selected cell's pending edit is committed before the new line is added.
                if (column >= 0)
                    iTable.getCellEditor(row, column).stopCellEditing();

                iTModel.addNewGridLine();
                // The new last row becomes the cell edited after the action.
                row = iTModel.getRowCount() - 1; // enforce to edit this field
                iTModel.fireTableDataChanged();
            } else if (event.getSource() == iMinus) {
                if (row >= 0) {
                    iMinus.setEnabled(false);
                    // Editing is cancelled, not stopped, so a pending edit is not written into the
                    // rows that shift after the removal.
                    if (iTable.isEditing())
                        iTable.getCellEditor().cancelCellEditing();
                    iTModel.removeGridLineAt(row);
                    int last = iTModel.getRowCount() - 1;
                    // Keeps the selection in range: removing the last of five rows moves row from
                    // 4 to 3, and removing the only row leaves -1.
                    if (row > last)
                        row = last;
                }
            } else if (event.getSource() == iEdit) {
                if (row >= 0) {
                    // first stop whatever editing there is
                    if (iTable.isEditing())
                        iTable.getCellEditor().stopCellEditing();

                    Hashtable gridline = iTModel.getGridLineAt(row);
                    // Hashtable.clone is shallow, so the copy holds the same value objects; it is
                    // put back when the dialog is cancelled.
                    Hashtable glclone = (Hashtable) gridline.clone();
                    QuickStep_TGridProperties gp = null;

                    // find parent window
                    Window win = BGUtilities.WindowForComponent(this);
                    // The properties dialog is built on whichever kind of window owns this panel
                    // and gets the 1-based line number.
                    if (win instanceof Dialog)
                        gp = new QuickStep_TGridProperties((Dialog) win, gridline, iModel.getFormulaController(), row + 1, (String) iModel.getOption("Origin"));
                    else if (win instanceof Frame)
                        gp = new QuickStep_TGridProperties((Frame) win, gridline, iModel.getFormulaController(), row + 1, (String) iModel.getOption("Origin"));

                    // center the dialog on the screen
                    Dimension screenSize = getToolkit().getScreenSize();
                    Dimension size = gp.getSize();
                    // Centers the dialog, e.g. a 400x300 dialog on a 1920x1080 screen is placed at
                    // 760, 390.
                    gp.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);

                    gp.showDialog();

                    if (gp.wasCanceled())
                        iTModel.setGridLineAt(row, glclone);

                    gp.dispose();
                    // Re-attaches the formula controller and refreshes the layout after the dialog
                    // that received it is disposed.
                    onTabClicked();
                    repaint();
                    validate();
                }
            }
        } catch (Exception e) {
            // Any failure is only printed; the reselection below still runs.
            e.printStackTrace();
        }

        // With no column selected or column 0, editing moves to column 1, so a plus click with
        // nothing selected edits the new row's column 1.
        if (column <= 0)
            column = 1;

        // With row -1, as after removing the only line, JTable starts no editor.
        iTable.editCellAt(row, column);
        // no row left to select after the last line was removed
        if (row >= 0) {
            iTable.setRowSelectionInterval(row, row);
            iTable.setColumnSelectionInterval(column, column);
        }

        iTModel.fireTableDataChanged();

        // When an editor was started, it gets keyboard focus so typing goes straight into the
        // cell.
        JComponent comp = (JComponent) iTable.getEditorComponent();
        if (comp != null)
            comp.grabFocus();

    }

    // -------------------------------
    // Inner classes
    // -------------------------------

    /**
     * Helper Action Listener for the CHeckBoxes
     */
    private class RListener implements ActionListener {
        /**
         * @see ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            // The state is stored as a Boolean under the key that update() reads back into the
            // checkbox.
            boolean selected = false;
            if (iCB_AllowMultipleInputs.isSelected())
                selected = true;

            iModel.getTicketInfo().put("CanHandleMultipleInput", selected);
        }
    }
}
