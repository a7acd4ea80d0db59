/*
 * Edits an ordered list of auto-move rules, each held as a Hashtable with at least "Name" and
 * "Enabled" entries, in a RulesTable backed by a RulesTableModel that also tracks a dirty flag.
 * Add, edit, remove, move-up and move-down buttons and a popup duplicate action change the model.
 * The selection listener decides which of them are enabled. Double-click, the Delete key and the
 * restore-defaults button route into the same paths. AutoMove loads the list through
 * setAutoMoveSettings, reads it back through getAutoMoveSettings, and uses isDirty/setDirty. The
 * model's "dirty" property changes are re-fired as property changes of this panel.
 */
package com.ralletor.bg.core.server.monitor.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AutoMovePanel extends BG_TPageBox
{
    /**
     * One shared 500x400 instance set in the static block and returned by getPreferredSize for
     * every panel.
     */
    private static Dimension sStartUpsize;
    /**
     * Static and overwritten by each constructor, so the license result of the most recently built
     * panel is what every panel passes to AutoMoveRuleDialog.
     */
    private static boolean sLic;
    private PL_TProxyProvider iProxyProvider;
    private RulesTable iTable;
    private RulesTableModel iTableModel;
    private Action iDuplicateAction;
    private JButton iAddButton;
    private JButton iEditButton;
    private JButton iRemoveButton;
    private JButton iMoveUpButton;
    private JButton iMoveDownButton;

    /**
     * Created at field initialization so it already exists when build() registers it on the
     * selection model.
     */
    private ListSelectionHandler iListSelectionHandler = new ListSelectionHandler();

    //--------------------------------------------------------------
    static
    {
        try
        {
            Loc.addDatabase("cfsautomove");
            Loc.addDatabase("filter");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        sStartUpsize = new Dimension(500, 400);
    }

    //--------------------------------------------------------------
    public AutoMovePanel(PL_TProxyProvider aProxyProvider) throws Exception
    {
        super();

        // Set before build() so the dialogs opened from this panel see the current license result.
        sLic = BG_TPerm.FlexInfo("fljobhistory");
        this.iProxyProvider = aProxyProvider;
        this.setOpaque(false);
        build();
    }

    //--------------------------------------------------------------
    public Dimension getPreferredSize()
    {
        return sStartUpsize;
    }

    //--------------------------------------------------------------
    public void setAutoMoveSettings(Vector<Hashtable<String, Object>> aData)
    {
        // After the rows are replaced, the selection-dependent controls go back to their
        // no-selection state; Add stays enabled.
        iTableModel.setData(aData);
        setDisabled();
    }

    //--------------------------------------------------------------
    public Vector<Hashtable<String, Object>> getAutoMoveSettings()
    {
        return iTableModel.getData();
    }

    //--------------------------------------------------------------
    public boolean isDirty()
    {
        return iTableModel.isDirty();
    }

    //--------------------------------------------------------------
    public void setDirty(boolean flag)
    {
        iTableModel.setDirty(flag);
    }

    //--------------------------------------------------------------
    private void build() throws Exception
    {
        // Created first because setDisabled() at the end of build() and the selection listener
        // both toggle this action.
        this.iDuplicateAction = new DuplicateAction();

        // Create popup menu for table        
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(this.iDuplicateAction);

        // Create the table
        this.iTableModel = new RulesTableModel();
        this.iTable = new RulesTable(this.iTableModel, true);
        // Button and action enabling is driven from selection changes, handled by
        // ListSelectionHandler.
        this.iTable.getSelectionModel().addListSelectionListener(this.iListSelectionHandler);
        this.iTable.addMouseListener(new MouseHandler());
        this.iTable.setComponentPopupMenu(popupMenu);

        BG_TScrollPane scrollPane = new BG_TScrollPane(this.iTable);
        BG_TAddRemovePane addRemovePane = new BG_TAddRemovePane(scrollPane);
        addRemovePane.getAddButton().setVisible(true);
        addRemovePane.getRemoveButton().setVisible(true);
        addRemovePane.getEditButton().setVisible(true);
        addRemovePane.getMoveUpButton().setVisible(true);
        addRemovePane.getMoveDownButton().setVisible(true);

        // The pane's own buttons are kept so ActionHandler can tell them apart by identity and the
        // selection listener can enable them.
        this.iAddButton = addRemovePane.getAddButton();
        this.iRemoveButton = addRemovePane.getRemoveButton();
        this.iEditButton = addRemovePane.getEditButton();
        this.iMoveUpButton = addRemovePane.getMoveUpButton();
        this.iMoveDownButton = addRemovePane.getMoveDownButton();

        // Button
        BG_TButton restoreDefaults = new BG_TButton(
            new RestoreDefaultsAction());
        // The leading horizontal glue pushes the restore-defaults button to the right edge of the
        // row.
        Box box = new Box(BoxLayout.LINE_AXIS);
        box.add(Box.createHorizontalGlue());
        box.add(restoreDefaults);

        // Attach button actions
        ActionHandler handler = new ActionHandler();
        this.iAddButton.addActionListener(handler);
        this.iEditButton.addActionListener(handler);
        this.iRemoveButton.addActionListener(handler);
        this.iMoveUpButton.addActionListener(handler);
        this.iMoveDownButton.addActionListener(handler);

        BG_TTitledContainer container = new BG_TTitledContainer(
            Loc.translate("automove.lab.apply"), addRemovePane);
        this.setGap(5);
        this.add(container, "Vertical");
        this.add(box, "Horizontal");
        // Starts with only Add enabled, because no row is selected yet.
        setDisabled();

        // Delete is bound to an action that clicks the Remove button, so the key obeys the same
        // enabled state and confirmation as the button.
        this.iTable.getActionMap().put("deleteRows", new DeleteRowsAction());
        this.iTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteRows");

        // Forward dirty changes of the table model
        this.iTableModel.addPropertyChangeListener(new PropertyChangeHandler());
    }

    //--------------------------------------------------------------
    private void setDisabled()
    {
        // Add is deliberately not touched, since adding needs no selection.
        this.iEditButton.setEnabled(false);
        this.iRemoveButton.setEnabled(false);
        this.iMoveUpButton.setEnabled(false);
        this.iMoveDownButton.setEnabled(false);
        this.iDuplicateAction.setEnabled(false);
    }

    //--------------------------------------------------------------
    private void deleteRules()
    {
        // A single selected rule is named in the confirmation; several selected rules get a
        // generic message.
        int[] indices = this.iTable.getSelectedRows();
        if (indices.length == 0)
        {
            return;
        }

        String message;
        if (indices.length == 1)
        {
            Hashtable table = this.iTableModel.getRule(indices[0]);
            String name = (String) table.get("Name");
            message = Loc.translate("automove.message.DELETE_RULE", name);
        }
        else
        {
            message = Loc.translate("automove.message.DELETE_RULES");
        }
        // Rows are removed only when the dialog returns 0; any other answer cancels.
        int confirm = Msg.yesc(this, message, null);
        if (confirm != 0)
        {
            return;
        }

        // Removal runs from the highest index down because getSelectedRows is ascending. Example:
        // with rows {1, 3} selected, row 3 goes first and row 1 is unaffected. Removing 1 first
        // would shift the old row 3 to 2, and the second call would hit the wrong rule.
        for (int i = indices.length - 1; i >= 0; i--)
        {
            this.iTableModel.removeRule(indices[i]);
        }
    }

    //--------------------------------------------------------------
    private void editRule()
    {
        try
        {
            // With several rows selected, only the first selected row is edited.
            int row = this.iTable.getSelectedRow();
            if (row < 0)
            {
                return;
            }

            Hashtable original = this.iTableModel.getRule(row);

            // The rule's current Enabled value is saved here and written into the dialog result,
            // so editing never changes whether a rule is enabled.
            Boolean enabled = (Boolean) original.get("Enabled");

            Hashtable edited = AutoMoveRuleDialog.edit(SwingUtilities.getWindowAncestor(this),
                original, sLic, this.iProxyProvider);
            // A null result from the dialog leaves the row unchanged.
            if (edited != null)
            {
                edited.put("Enabled", enabled);
                this.iTableModel.changedRule(row, edited);
            }

            // The edited row is reselected whether or not the dialog returned a change, which
            // re-runs the selection logic for that row.
            this.iTable.setRowSelectionInterval(row, row);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //==============================================================
    private class ListSelectionHandler implements ListSelectionListener
    {
        //----------------------------------------------------------
        public void valueChanged(ListSelectionEvent aEvent)
        {
            // Move buttons are enabled only for a single selection not at the matching end.
            // Example: with 5 rows and row 4 selected, up is enabled and down disabled. Edit,
            // remove and duplicate are enabled for any non-empty selection.
            int[] selectedRows = iTable.getSelectedRows();
            if (selectedRows.length <= 0)
            {
                setDisabled();
            }
            else
            {
                if (selectedRows.length == 1)
                {
                    if (selectedRows[0] == 0)
                    {
                        iMoveUpButton.setEnabled(false);
                    }
                    else
                    {
                        iMoveUpButton.setEnabled(true);
                    }

                    if (selectedRows[0] == iTableModel.getRowCount() - 1)
                    {
                        iMoveDownButton.setEnabled(false);
                    }
                    else
                    {
                        iMoveDownButton.setEnabled(true);
                    }
                }
                else
                {
                    // Moving several rows at once is not supported, so both move buttons are off
                    // for multi-selection.
                    iMoveUpButton.setEnabled(false);
                    iMoveDownButton.setEnabled(false);
                }
                iEditButton.setEnabled(true);
                iRemoveButton.setEnabled(true);
                iDuplicateAction.setEnabled(true);
            }
        }
    }

    //==============================================================
    private class ActionHandler implements ActionListener
    {
        //----------------------------------------------------------
        public void actionPerformed(ActionEvent aEvent)
        {
            Object source = aEvent.getSource();

            if (source == AutoMovePanel.this.iAddButton)
            {
                try
                {
                    // Passing null as the rule opens the dialog for a new rule rather than an
                    // edit.
                    Hashtable addRule = AutoMoveRuleDialog.edit(
                        SwingUtilities.getWindowAncestor(AutoMovePanel.this),
                        null, sLic, AutoMovePanel.this.iProxyProvider);
                    if (addRule != null)
                    {
                        // New rules always start enabled; addRule returns the new row index, which
                        // is then selected.
                        addRule.put("Enabled", true);
                        int row = AutoMovePanel.this.iTableModel.addRule(addRule);
                        AutoMovePanel.this.iTable.setRowSelectionInterval(row, row);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if (source == AutoMovePanel.this.iEditButton)
            {
                editRule();
            }
            else if (source == AutoMovePanel.this.iRemoveButton)
            {
                deleteRules();
            }
            else if (source == AutoMovePanel.this.iMoveUpButton)
            {
                int index = AutoMovePanel.this.iTable.getSelectedRow();

                if (index == 0)
                {
                    String msg = Loc.translate("automove.error.alreadyattop");
                    Msg.error(AutoMovePanel.this, msg);
                }
                else
                {
                    // The selection follows the moved rule to its new position, index - 1.
                    AutoMovePanel.this.iTableModel.moveRuleUp(index);
                    AutoMovePanel.this.iTable.setRowSelectionInterval(index - 1, index - 1);
                }
            }
            else if (source == AutoMovePanel.this.iMoveDownButton)
            {
                int index = AutoMovePanel.this.iTable.getSelectedRow();

                if (index == iTableModel.getRowCount())
                {
                    String msg = Loc.translate("automove.error.alreadyatbottom");
                    Msg.error(AutoMovePanel.this, msg);
                }
                else
                {
                    // As with move up, the selection follows the rule to index + 1.
                    AutoMovePanel.this.iTableModel.moveRuleDown(index);
                    AutoMovePanel.this.iTable.setRowSelectionInterval(index + 1, index + 1);
                }
            }
        }
    }

    //==============================================================
    private class MouseHandler extends MouseAdapter
    {
        //----------------------------------------------------------
        public void mouseClicked(MouseEvent aEvent)
        {
            if (aEvent.getButton() == MouseEvent.BUTTON1)
            {
                // The first click of a double-click has already selected the row, so editRule
                // works on that row.
                if (aEvent.getClickCount() == 2)
                {
                    editRule();
                }
            }
        }
    }

    //==============================================================
    private class PropertyChangeHandler implements PropertyChangeListener
    {
        //----------------------------------------------------------
        public void propertyChange(PropertyChangeEvent aEvent)
        {
            // Only the model's "dirty" property is forwarded; other property changes from the
            // model are ignored.
            if ("dirty".equals(aEvent.getPropertyName()))
            {
                // propagate event from iTableModel to our own listeners
                AutoMovePanel.this.firePropertyChange(
                    aEvent.getPropertyName(),
                    aEvent.getOldValue(),
                    aEvent.getNewValue());
            }
        }
    }

    //==============================================================
    private class DeleteRowsAction extends AbstractAction
    {
        //----------------------------------------------------------
        public void actionPerformed(ActionEvent aE)
        {
            // The Remove button is enabled only while rows are selected, so the Delete key does
            // nothing on an empty selection.
            if (AutoMovePanel.this.iRemoveButton.isVisible()
                && AutoMovePanel.this.iRemoveButton.isEnabled())
            {
                AutoMovePanel.this.iRemoveButton.doClick();
            }
        }
    }

    //==============================================================
    private class RestoreDefaultsAction extends AbstractAction
    {
        //----------------------------------------------------------
        public RestoreDefaultsAction()
        {
            putValue(Action.NAME, Loc.translate("automove.button.restoredefaults"));
        }

        //----------------------------------------------------------
        public void actionPerformed(ActionEvent aE)
        {
            try
            {
                // Use proxy to get to server :
                Vector defaults = AutoMovePanel.this.iProxyProvider.GetTMProxy().GetDefaultAutoMoveSettings();
                // Loading the defaults goes through setAutoMoveSettings, so the buttons reset as
                // for a server load. If fetching throws, the table is left as it was.
                setAutoMoveSettings(defaults);
                // Let the user know that data is dirty :
                setDirty(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    //==============================================================
    private class DuplicateAction extends AbstractAction
    {
        //----------------------------------------------------------
        public DuplicateAction()
        {
            putValue(Action.NAME, Loc.translate("automove.button.copy"));
        }

        //----------------------------------------------------------
        public void actionPerformed(ActionEvent aE)
        {
            // Each selected rule is duplicated in selection order and appended through addRule.
            int[] selected = AutoMovePanel.this.iTable.getSelectedRows();
            if (selected.length < 0)
            {
                return;
            }

            int lastAdded = -1;
            for (int i = 0; i < selected.length; i++)
            {
                // The name is changed on the table returned by UTL_TObjectCopier.Copy, not on the
                // row's own table. Example: a rule named "X" yields a new row named with the
                // translated copy caption followed by "X".
                Hashtable table = (Hashtable) AutoMovePanel.this.iTableModel.getRule(selected[i]);
                table = (Hashtable) UTL_TObjectCopier.Copy(table);

                String val = (String) table.get("Name");
                // A rule without a name is duplicated with no name.
                if (val != null)
                {
                    StringBuffer newval = new StringBuffer(
                        Loc.translate("automove.caption.copy"));
                    newval.append(val);
                    table.put("Name", newval.toString());
                }
                lastAdded = AutoMovePanel.this.iTableModel.addRule(table);
            }

            // The new row is selected only when exactly one rule was duplicated; with several, the
            // selection is left as it was.
            if (selected.length == 1 && lastAdded != -1)
            {
                AutoMovePanel.this.iTable.setRowSelectionInterval(lastAdded, lastAdded);
            }
        }
    }
}
