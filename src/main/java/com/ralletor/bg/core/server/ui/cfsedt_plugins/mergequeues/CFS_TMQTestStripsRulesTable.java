/*
 * Provides a Swing panel for editing an ordered list of rules. Each rule is a Hashtable keyed by
 * the RULE_* constants and is shown in a three-column table with add, edit, remove, move up/down,
 * duplicate and Delete-key actions. Every change goes through RulesTableModel, whose events mark
 * the panel dirty until setRules clears the flag. Add and edit open the modal TestStripRuleDialog,
 * which builds a new rule from the one passed in and returns null on cancel. Callers supply test
 * strip ids, templates and grouping attributes through setters, because warning icons, tooltips
 * and dialog warnings check each rule's test strip id and predicate attributes against them.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.mergequeues;

import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IBooleanConverter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxCellEditor;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTableSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TOverlayLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleConverter;
import com.dorviza.core.predicate.BG_TPredicateConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Stacks a titled container holding the scrolling rule table and its button pane, then an info
 * text area below it.
 */
public class CFS_TMQTestStripsRulesTable extends BG_TPageBox
{

	/**
	 * Keys into each rule Hashtable. RULE_ACTIVE holds a Boolean, RULE_PREDICATE a BG_IPredicate
	 * and the rest Strings, matching the casts made by the renderers and the dialog.
	 */
	public static final String RULE_ACTIVE = "Active";
    public static final String RULE_NAME = "Name";
    public static final String RULE_LABEL = "LblOnPlate";
    public static final String RULE_PREDICATE = "Predicate";
    /**
     * The test strip id and file name are stored as a pair: getTestStripRule puts both or removes
     * both.
     */
    public static final String RULE_TEST_STRIP_ID = "TestStripId";
    public static final String RULE_TEST_STRIP_FILE_NAME = "TestStripFileName";

    /**
     * Selection row indexes from this table are used directly as model indexes, which works only
     * because sorting is switched off on every column.
     */
    private RulesTable iTable;
    private RulesTableModel iTableModel;
    /**
     * May be null; in that case every rule that names a test strip is flagged as not linked.
     */
    private Set<String> iTestStripIds;
    /**
     * Set by every table model event through TableModelHandler and cleared only by setRules or
     * setDirty(false).
     */
    private boolean iDirty;
    private Action iDuplicateAction;
    private JButton iAddButton;
    private JButton iEditButton;
    private JButton iRemoveButton;
    private JButton iMoveUpButton;
    private JButton iMoveDownButton;
    /**
     * Searched by getTemplate to turn a predicate attribute into a display name for tooltips, and
     * handed to each TestStripRuleDialog as the predicate editor's templates.
     */
    private BG_TTemplate[] iTemplates;
    /**
     * Template for new rules. Add copies it with the Hashtable copy constructor, which throws on
     * null, so it must be set before Add is used.
     */
    private Hashtable<String, Object> iDefaultRule;
    // used for validating
    private String[] iGroupingAttributes;

    /**
     * Keeps the move, edit, remove and duplicate controls in step with the current selection.
     */
    private ListSelectionHandler iListSelectionHandler;

    public CFS_TMQTestStripsRulesTable(BG_TTemplate[] aTemplates, Hashtable<String, Object> aDefaultRule)
    {

        // The listener is created before the table so that it can be attached to the table's
        // selection model below.
        super();
        setOpaque(false);
        this.iListSelectionHandler = new ListSelectionHandler();
        iTemplates = aTemplates;
        iDefaultRule = aDefaultRule;

        // The duplicate action is reachable only through this popup menu; ListSelectionHandler
        // enables it once rows are selected.
        iDuplicateAction = new DuplicateAction();
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(iDuplicateAction);

        iTableModel = new RulesTableModel();
        // RulesTable itself sets a visible row count of 10; the call below lowers it to 6 for this
        // panel.
        iTable = new RulesTable(iTableModel, true);
        iTable.getSelectionModel().addListSelectionListener(iListSelectionHandler);
        iTable.addMouseListener(new MouseHandler());
        iTable.setComponentPopupMenu(popupMenu);
        iTable.setVisibleRowCount(6);

        BG_TScrollPane scrollPane = new BG_TScrollPane(iTable);

        // All five buttons are made visible and kept in fields, because ActionHandler tells them
        // apart by comparing the event source with these references.
        final BG_TAddRemovePane buttonPane = new BG_TAddRemovePane(scrollPane);
        buttonPane.getAddButton().setVisible(true);
        buttonPane.getRemoveButton().setVisible(true);
        buttonPane.getEditButton().setVisible(true);
        buttonPane.getMoveUpButton().setVisible(true);
        buttonPane.getMoveDownButton().setVisible(true);
        iAddButton = buttonPane.getAddButton();
        iRemoveButton = buttonPane.getRemoveButton();
        iEditButton = buttonPane.getEditButton();
        iMoveUpButton = buttonPane.getMoveUpButton();
        iMoveDownButton = buttonPane.getMoveDownButton();

        // A single handler serves all five buttons and dispatches on the source button.
        ActionHandler actionHandler = new ActionHandler();
        iAddButton.addActionListener(actionHandler);
        iEditButton.addActionListener(actionHandler);
        iRemoveButton.addActionListener(actionHandler);
        iMoveUpButton.addActionListener(actionHandler);
        iMoveDownButton.addActionListener(actionHandler);
        BG_TTitledContainer rulesContainer = new BG_TTitledContainer(Loc.translate("cfsmergequeues.label.APPLY_RULES_IN_ORDER"), buttonPane);

        // The Delete key runs DeleteRowsAction, which clicks the remove button, so the key gets
        // the same enabled check and confirmation as the button.
        iTable.getActionMap().put("deleteRows", new DeleteRowsAction());
        iTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteRows");

        setGap(3);
        // The "Vertical" and "Horizontal" constraints are passed to BG_TPageBox's layout; the
        // rules container comes first and the info text sits below it.
        add(rulesContainer, "Vertical");
        add(new BG_TInfoTextArea(Loc.translate("cfsmergequeues.info.APPLY_RULES_IN_ORDER")), "Horizontal");

        // Every model event, including row inserts, deletes, moves and whole-table replacement,
        // sets the dirty flag through this handler.
        iTableModel.addTableModelListener(new TableModelHandler());
    }

    /**
     * Returns the model's own vector, not a copy. addRule and removeRule change that same vector,
     * but moveRuleUp and moveRuleDown swap in a new one, so a vector obtained before a move no
     * longer shows the current order.
     */
    public Vector<Hashtable<String, Object>> getRules()
    {
        return iTableModel.getRules();
    }

    public void setRules(Vector<Hashtable<String, Object>> aRules)
    {
        // The model fires a data-changed event, which sets the dirty flag through
        // TableModelHandler; the flag is cleared on the next line so that loading rules does not
        // count as an edit.
        iTableModel.setRules(aRules);
        iDirty = false;
    }

    /**
     * Stored by reference with no repaint, so table icons and tooltips pick up the new ids at the
     * next repaint and dialogs at the next open.
     */
    public void setTestStripIds(Set<String> aTestStripIds)
    {
        iTestStripIds = aTestStripIds;
    }

    /**
     * Used by the next dialog and by the table's tooltip name lookups.
     */
    public void setTemplates(BG_TTemplate[] aTemplates)
    {
        iTemplates = aTemplates;
    }

    public void setGroupingAttributes(String[] aGroupingAttributes)
    {
        // The repaint makes the test strip column re-run its icon check against the new grouping
        // attributes.
        iGroupingAttributes = aGroupingAttributes;
        iTable.repaint();
    }

    public void setDirty(boolean aDirty)
    {
        iDirty = aDirty;
    }

    public boolean isDirty()
    {
        return iDirty;
    }

    /**
     * Asks for confirmation, naming the rule when only one is selected, then removes the selected
     * rows.
     */
    private void deleteRules()
    {
        int[] rows = iTable.getSelectedRows();
        if(rows.length == 0) {
            return;
        }

        String message;
        if(rows.length == 1) {
            String name = (String)iTableModel.getRule(rows[0]).get(RULE_NAME);
            message = Loc.translate("cfsmergequeues.message.DELETE_RULE", name);
        } else {
            message = Loc.translate("cfsmergequeues.message.DELETE_RULES");
        }

        // Any answer other than YES, including closing the message, leaves the rules unchanged.
        if(Msg.yesc(this, message, null) != Msg.YES) {
            return;
        }

        // getSelectedRows is ascending, so removing from the last row backwards keeps the
        // remaining indexes valid. For selection [1, 3], row 3 goes first; removing row 1 first
        // would shift the old row 3 to index 2.
        for(int i = rows.length - 1; i >= 0; --i) {
            iTableModel.removeRule(rows[i]);
        }
    }

    /**
     * Opens the dialog on the first selected row and writes the returned rule back in place, or
     * leaves the rule as it is when the dialog is cancelled.
     */
    private void editRule()
    {
        try {
	        int currow = iTable.getSelectedRow();
	        if(currow < 0) {
	            return;
	        }
	
	        Hashtable<String, Object> rule = iTableModel.getRule(currow);
	        // The dialog returns a new Hashtable built from a copy of this one, or null on cancel,
	        // so the stored rule is not changed while the dialog is open.
	        rule = TestStripRuleDialog.edit(SwingUtilities.getWindowAncestor(this), iTemplates, rule, iTestStripIds, iGroupingAttributes);
	        if(rule != null) {
	            iTableModel.changedRule(currow, rule);
	        }
	
	        // changedRule fires a full data-changed event, so the edited row is selected again
	        // afterwards.
	        iTable.setRowSelectionInterval(currow, currow);
		} catch (Exception e) {
			// Exceptions from building or showing the dialog are printed and otherwise swallowed,
			// so a failed edit leaves the table as it was.
			e.printStackTrace();
		}
    }

    /**
     * Linear search for the first template whose attribute equals aAttribute; returns null when
     * none matches. aAttribute must be non-null because equals is called on it.
     */
    private static BG_TTemplate getTemplate(String aAttribute, BG_TTemplate[] aTemplates)
    {
        for(BG_TTemplate template : aTemplates) {
            if(aAttribute.equals(template.getAttribute())) {
                return template;
            }
        }

        return null;
    }

    /**
     * Runs a BG_TPredicateConverter over the predicate with the visitor registered for BG_IRule.
     * Each rule reports its attribute, and the result is a new list of distinct names in
     * first-seen order, which callers may change with removeAll.
     */
    private static List<String> getAttributes(BG_IPredicate aPredicate)
    {
        PredicateVisitor visitor = new PredicateVisitor();
        BG_TPredicateConverter converter = new BG_TPredicateConverter();
        converter.setConverter(BG_IRule.class, visitor);
        converter.convert(aPredicate);
        return visitor.getAttributes();
    }

    private static T_TSmartNameMonitor getSmartNameMonitor() throws Exception
    {
		
		// The smart name monitor is looked up in the shared resource container rather than created
		// here.
		T_TSmartNameMonitor monitor = BG_TResourceContainer.getInstance().getResource(T_TSmartNameMonitor.class);
		return monitor; 
    }

    /**
     * Builds the smart-name definitions for the label field by loading "TemplateNames" entries
     * from the config server, global first, then user, under the lowercased server tree name.
     */
    private static T_TName createLabelTName()
    {
        T_TName tName = new T_TName();
        try {

			CFS_TProxy server = Finder.getConfigServer();
			String sServerTree = server.GetServerTreeName().toLowerCase();

			// now read the global definitions via the config server
			T_TSmartNameMonitor smt = getSmartNameMonitor();
			T_TNameUtilities.addAll(tName, smt, server, sServerTree, "TemplateNames", "global", null);

			// and finally read from the server tree the user
			// definitions
			T_TNameUtilities.addAll(tName, smt, server, sServerTree, "TemplateNames", "user", null);
        } catch (Throwable t) {
        	t.printStackTrace();
        }
        return tName;
    }

    /**
     * Queries plate images filtered on column 9 equal to "TestStrips", requesting column 12, and
     * lists them in a one-column selection dialog. Returns null when the dialog reports no
     * selection and the first selected entry otherwise.
     */
    private static MQ_TQEntryWrapper pickTestStrip(Window aWindow) throws Exception
    {
        DB_TFilter filter = new DB_TFilter(PL_TProxy.MQImgsColumnName((short)9), " = ", "TestStrips");
        DB_TFilterSet filterSet = new DB_TFilterSet(new DB_TFilter[]{filter});
        // Column 12 requested here is the same column AttributeFormatter shows in the "File Name"
        // column.
        MQ_TQEntryWrapper[] entries = getPlatesProxy().QueryMQImgsAll(filterSet, new short[]{12});
        List<MQ_TQEntryWrapper> model = new ArrayList<MQ_TQEntryWrapper>(entries.length);
        model.addAll(Arrays.asList(entries));
        List<String> columns = Arrays.asList(new String[]{"File Name"});
        List<BG_IFormatter> formatters = new ArrayList<BG_IFormatter>();
        formatters.add(new AttributeFormatter());

        final BG_TTableSelectionDialog dialog = new BG_TTableSelectionDialog(aWindow, columns, formatters);
        dialog.setTitle(Loc.translate("applications.title.SELECT"));
        dialog.setMessage(Loc.translate("cfsmergequeues.title.SELECT_TEST_STRIP"));

        dialog.setValues(model);
        dialog.pack();
        // Passing null centres the dialog on the screen rather than on the caller's window.
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        List selection = dialog.getSelectedValues();
        if(selection == null) {
            return null;
        }

        return (MQ_TQEntryWrapper)selection.get(0);
    }

    /**
     * Fetched from the shared resource container each time; a failed lookup goes up to the caller
     * as an exception.
     */
    private static PL_TProxy getPlatesProxy() throws Exception
    {
		return BG_TResourceContainer.getInstance().getResource(PL_TProxy.class);
    }

    /**
     * Lets a left double-click on the table open the rule editor.
     */
    private class MouseHandler extends MouseAdapter
    {

		public void mouseClicked(MouseEvent aEvent)
        {
            if(aEvent.getButton() != MouseEvent.BUTTON1) {
                // this is not the left mouse button
                return;
            }

            if(aEvent.getClickCount() != 2) {
                // this is not a double click.
                return;
            }

            // By the second click the first click has already selected the row under the mouse, so
            // editRule edits that row.
            editRule();
        }
    }

    /**
     * Dispatches the five button clicks by comparing the event source with the cached button
     * references.
     */
    private class ActionHandler implements ActionListener
    {

		public void actionPerformed(ActionEvent aEvent)
        {
            Object source = aEvent.getSource();
            if(source == iAddButton) {
                try {
                    Window window = SwingUtilities.getWindowAncestor(CFS_TMQTestStripsRulesTable.this);
                    // The default rule is copied so the dialog never writes into iDefaultRule. The
                    // copy is shallow, so values held in it are shared with the default.
                    Hashtable<String, Object> rule = new Hashtable<String, Object>(iDefaultRule);
                    rule = TestStripRuleDialog.edit(window, iTemplates, rule, iTestStripIds, iGroupingAttributes);
                    if(rule != null) {
                        // addRule appends and returns the new index, which equals the old row
                        // count; selecting it makes the new rule the current row.
                        int currow = iTableModel.addRule(rule);
                        iTable.setRowSelectionInterval(currow, currow);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else if(source == iEditButton) {
                editRule();
            } else if(source == iRemoveButton) {
                deleteRules();
            } else if(source == iMoveUpButton) {
                int selectedRow = iTable.getSelectedRow();
                // Row 0 cannot move up, and -1, meaning no selection, is excluded as well. The
                // selection then follows the moved rule to its new index.
                if(selectedRow > 0) {
                    iTableModel.moveRuleUp(selectedRow);
                    iTable.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
                }
            } else if(source == iMoveDownButton) {
                int selectedRow = iTable.getSelectedRow();
                // With 5 rows, indexes 0 to 4 qualify except 4, because the last rule cannot move
                // down.
                if(selectedRow >= 0 && selectedRow < iTableModel.getRowCount() - 1) {
                    iTableModel.moveRuleDown(selectedRow);
                    iTable.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
                }
            }
        }
    }

    /**
     * With one row selected, move up is disabled on the first row and move down on the last. With
     * several rows both are disabled, because moves act on a single row. When the selection
     * becomes empty, no control state is changed here.
     */
    private class ListSelectionHandler implements ListSelectionListener
    {

		public void valueChanged(ListSelectionEvent aEvent)
        {
            int[] rows = iTable.getSelectedRows();
            if(rows.length > 0) {
                if(rows.length == 1) {
                    if(rows[0] == 0) {
                        iMoveUpButton.setEnabled(false);
                    } else {
                        iMoveUpButton.setEnabled(true);
                    }
                    if(rows[0] == iTableModel.getRowCount() - 1) {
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

    private class TableModelHandler implements TableModelListener
    {

		public void tableChanged(TableModelEvent aEvent)
        {
            // Any model change marks the panel dirty; nothing here clears it.
            setDirty(true);
        }
    }

    /**
     * Appends a copy of each selected rule to the end of the list, prefixing its name with the
     * translated duplicate label.
     */
    private class DuplicateAction extends AbstractAction
    {

		public DuplicateAction()
        {
            super();
            putValue(Action.NAME, Loc.translate("applications.menuitem.DUPLICATE"));
        }

        /**
         * Rows are appended after every existing row, so the selected indexes in rows stay valid
         * while the loop adds copies.
         */
        @SuppressWarnings({ "unchecked", "rawtypes" })
		public void actionPerformed(ActionEvent aEvent)
        {
            int[] rows = iTable.getSelectedRows();
            if(rows.length < 0) {
                return;
            }

            // -1 marks that nothing was added; after the loop it holds the index of the last
            // appended rule.
            int lastInsertedKey = -1;
            for (int i = 0; i < rows.length; i++) {
                // The copy comes from UTL_TObjectCopier.Copy, so later changes to the duplicate
                // are made on that returned object.
                Hashtable<String, Object> rule = (Hashtable<String, Object>) UTL_TObjectCopier.Copy(iTableModel.getRule(rows[i]));

	            String sOldName = (String)rule.get(RULE_NAME);
	            if (sOldName != null) {
		            // The label is joined with no separator: a rule named "A" becomes the
		            // translated duplicate label followed directly by "A". Rules without a name
		            // keep no name.
		            StringBuffer sNewName = new StringBuffer(Loc.translate("applications.menuitem.DUPLICATE")); 
		            sNewName.append(sOldName);
	
		            rule.put(RULE_NAME, sNewName.toString());
	            }
	
	            lastInsertedKey = iTableModel.addRule(rule);
            }

            // The selection moves to the new row only when a single rule was duplicated; with
            // several, the original selection stays.
            if(rows.length == 1 && lastInsertedKey != -1) {
                iTable.setRowSelectionInterval(lastInsertedKey, lastInsertedKey);
            }
        }
    }

    /**
     * Routes the Delete key through the remove button, so a hidden or disabled button also turns
     * off the key.
     */
    private class DeleteRowsAction extends AbstractAction
    {

		public void actionPerformed(ActionEvent aEvent)
        {
            if(iRemoveButton.isVisible() && iRemoveButton.isEnabled()) {
                iRemoveButton.doClick();
            }
        }
    }

    /**
     * Holds the rule list. Every cell value is the whole rule Hashtable, and RulesTable's
     * renderers pick the field each column shows.
     */
    private class RulesTableModel extends AbstractTableModel
    {

		private Vector<Hashtable<String, Object>> mRules;

        public RulesTableModel()
        {
            mRules = new Vector<Hashtable<String, Object>>();
        }

        public Vector<Hashtable<String, Object>> getRules()
        {
            return mRules;
        }

        public void setRules(Vector<Hashtable<String, Object>> aRules)
        {
            // The caller's vector is adopted, not copied, and null becomes an empty list so that
            // getRowCount never dereferences null.
            mRules = aRules;
            if(mRules == null) {
                mRules = new Vector<Hashtable<String, Object>>();
            }
            fireTableDataChanged();
        }

        public int getRowCount()
        {
            return mRules.size();
        }

        public int getColumnCount()
        {
            // RulesTable asks for three columns on its own; all of them receive the same Hashtable
            // because getValueAt ignores aCol.
            return 1;
        }

        public Object getValueAt(int aRow, int aCol)
        {
            return mRules.get(aRow);
        }

        public void setValueAt(Object aValue, int aRow, int aCol)
        {
            // The value must be a rule Hashtable; it replaces the whole row, and only that row is
            // reported as updated.
            @SuppressWarnings("unchecked")
			Hashtable<String, Object> rule = (Hashtable<String, Object>)aValue;
            mRules.set(aRow, rule);
            fireTableRowsUpdated(aRow, aRow);
        }

        public Hashtable<String, Object> getRule(int aRow)
        {
            return mRules.get(aRow);
        }

        public int addRule(Hashtable<String, Object> aRule)
        {
            // The new row index is the size before the append; for a list of 3 rules the new rule
            // lands at index 3.
            int row = mRules.size();
            mRules.add(aRule);
            fireTableRowsInserted(row, row);
            return row;
        }

        public void changedRule(int aRow, Hashtable<String, Object> aRule)
        {
            mRules.set(aRow, aRule);
            // Reported as a full data change rather than a single-row update.
            fireTableDataChanged();
        }

        public void removeRule(int aRow)
        {
            mRules.remove(aRow);
            // A full data-changed event follows each removal, so deleteRules fires one event per
            // deleted row.
            fireTableDataChanged();
        }

        /**
         * Rebuilds the list with aRow and aRow - 1 swapped; aRow must be at least 1. For [A, B, C,
         * D] and aRow 2 the result is [A, C, B, D].
         */
        public void moveRuleUp(int aRow)
        {
            Vector<Hashtable<String, Object>> v = new Vector<Hashtable<String, Object>>();
            for(int i = 0; i < aRow - 1; ++i) {
                v.addElement(mRules.elementAt(i));
            }
            v.addElement(mRules.elementAt(aRow));
            v.addElement(mRules.elementAt(aRow - 1));
            for(int i = aRow + 1; i < mRules.size(); ++i) {
                v.addElement(mRules.elementAt(i));
            }
            // The field now refers to a new vector, so any vector returned earlier by getRules is
            // detached from the table.
            mRules = v;
            fireTableDataChanged();
        }

        /**
         * Rebuilds the list with aRow and aRow + 1 swapped; aRow must be below size - 1. For [A,
         * B, C, D] and aRow 1 the result is [A, C, B, D].
         */
        public void moveRuleDown(int aRow)
        {
            Vector<Hashtable<String, Object>> v = new Vector<Hashtable<String, Object>>();
            for(int i = 0; i < aRow; ++i) {
                v.addElement(mRules.elementAt(i));
            }
            v.addElement(mRules.elementAt(aRow + 1));
            v.addElement(mRules.elementAt(aRow));
            for(int i = aRow + 2; i < mRules.size(); ++i) {
                v.addElement(mRules.elementAt(i));
            }
            mRules = v;
            fireTableDataChanged();
        }
    }

    /**
     * Three-column view over RulesTableModel: an editable active checkbox, the rule name, and the
     * test strip file name with a warning icon and tooltip.
     */
    private class RulesTable extends BG_TListTable<Hashtable<String, Object>>
    {

		/**
		 * View column indexes; the model has one column, so these only choose which renderer and
		 * editor each view column uses.
		 */
		public static final int COLUMN_ACTIVE = 0;
        public static final int COLUMN_NAME = 1;
        public static final int COLUMN_TEST_STRIP = 2;

        public RulesTable(RulesTableModel aTableModel, boolean aFilterable)
        {
            super(aTableModel);
            putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

            setColumnCount(3);
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            setRowHeight(getRowHeight() + 4); // increase the row height size to make it easier to select rows.
            // The outer panel later overrides this count with 6.
            setVisibleRowCount(10);

            // add the active column
            ActiveStateConverter activeConverter = new ActiveStateConverter();
            // The checkbox renderer and editor read and write RULE_ACTIVE through
            // ActiveStateConverter.
            TableColumn activeColumn = getColumnModel().getColumn(COLUMN_ACTIVE);
            activeColumn.setCellRenderer(new BG_TCheckBoxTableCellRenderer(activeConverter));
            activeColumn.setCellEditor(new BG_TCheckBoxCellEditor(activeConverter));
            activeColumn.setHeaderValue(Loc.translate("cfsmergequeues.column.ACTIVE"));
            // Sorting is disabled on every column because selection indexes are passed straight to
            // the model, and a sorted view would make edit, move and delete act on the wrong rule.
            setSortable(COLUMN_ACTIVE, false);

            // add the name column
            TableColumn nameColumn = getColumnModel().getColumn(COLUMN_NAME);
            nameColumn.setCellRenderer(new BG_TTextTableRenderer<Hashtable<String, Object>>(new NameFormatter()));
            nameColumn.setPreferredWidth(300);
            nameColumn.setHeaderValue(Loc.translate("cfsmergequeues.column.NAME"));
            setSortable(COLUMN_NAME, false);

            // add the test strip column
            TableColumn testStripColumn = getColumnModel().getColumn(COLUMN_TEST_STRIP);
            testStripColumn.setCellRenderer(new BG_TTextTableRenderer(new TestStripFormatter(),
                    new TestStripIconProvider(), new TestStripToolTipFormatter()));
            testStripColumn.setPreferredWidth(300);
            testStripColumn.setHeaderValue(Loc.translate("cfsmergequeues.column.TEST_STRIP"));
            setSortable(COLUMN_TEST_STRIP, false);

            // The active column is fixed at its preferred width so that resizing only stretches
            // the name and test strip columns.
            int width = BG_TSwingUtilities.getPreferredColumnWidth(this, COLUMN_ACTIVE);
            activeColumn.setPreferredWidth(width);
            activeColumn.setMinWidth(width);
            activeColumn.setMaxWidth(width);
        }

        // for the popup menu to select the 'active' row
        public Point getPopupLocation(MouseEvent aEvent)
        {
            // On a popup trigger from the table itself, a right-click on an unselected row selects
            // only that row, a click inside an existing selection keeps it, and a click below the
            // rows clears the selection. The popup's duplicate action then acts on what was
            // clicked.
            if(aEvent != null && aEvent.isPopupTrigger() && aEvent.getSource() == this) {
                int row = rowAtPoint(aEvent.getPoint());
                if(row != -1) {
                    if(!getSelectionModel().isSelectedIndex(row)) {
                        // select the row of the cell for which the mouse was clicked.
                        getSelectionModel().setSelectionInterval(row, row);
                    }
                } else if(!getSelectionModel().isSelectionEmpty()) {
                    getSelectionModel().clearSelection();
                }
            }

            return super.getPopupLocation(aEvent);
        }

        /**
         * Maps a rule to the Boolean shown in the active checkbox.
         */
        private class ActiveStateConverter implements BG_IBooleanConverter<Hashtable<String, Object>>
        {

            public Boolean getBoolean(Hashtable<String, Object> aObject)
            {
                if(aObject == null) {
                    // A null row object counts as active. Otherwise the stored value is returned
                    // as it is, which is null when the rule has no RULE_ACTIVE entry.
                    return Boolean.TRUE;
                }
                return (Boolean)aObject.get(RULE_ACTIVE);
            }

            public void setBoolean(Hashtable<String, Object> aObject, Boolean aValue)
            {
                // Writes straight into the rule Hashtable held by the model.
                aObject.put(RULE_ACTIVE, aValue);
            }
        }

        private class NameFormatter implements BG_IFormatter<Hashtable<String, Object>>
        {

			public String getString(Hashtable<String, Object> aObject)
            {
                return (String)aObject.get(RULE_NAME);
            }
        }

        private class TestStripFormatter implements BG_IFormatter<Hashtable<String, Object>>
        {

			/**
			 * Shows an empty cell when no test strip is assigned.
			 */
			public String getString(Hashtable<String, Object> aObject)
            {
                String testStripFileName = (String)aObject.get(RULE_TEST_STRIP_FILE_NAME);
                if(testStripFileName == null) {
                    return "";
                }

                return testStripFileName;
            }
        }

        private class TestStripToolTipFormatter implements BG_IFormatter<Hashtable<String, Object>>
        {

			/**
			 * Returns the first problem found: first an unlinked test strip, then predicate
			 * attributes that are not grouping attributes. Returns null, meaning no tooltip, when
			 * there is neither. The checks match TestStripIconProvider, so the tooltip explains
			 * the icon.
			 */
			public String getString(Hashtable<String, Object> aObject)
            {
                String testStripId = (String)aObject.get(RULE_TEST_STRIP_ID);
                if(testStripId != null) {
                    // Ids are unknown, so any assigned test strip counts as not linked.
                    if(iTestStripIds == null) {
                        return Loc.translate("cfsmergequeues.tooltip.TEST_STRIP_NOT_LINKED");
                    }

                    if(!iTestStripIds.contains(testStripId)) {
                        return Loc.translate("cfsmergequeues.tooltip.TEST_STRIP_NOT_LINKED");
                    }
                }

                BG_IPredicate predicate = (BG_IPredicate)aObject.get(RULE_PREDICATE);
                if(predicate != null) {
                    if(iGroupingAttributes == null) {
                        return Loc.translate("cfsmergequeues.tooltip.RULE_BASED_ON_NON_GROUPING_ATTRIBUTES");
                    }

                    List<String> attributes = getAttributes(predicate);
                    // Keeps only attributes that are not grouping attributes; a predicate on [a,
                    // b, c] with grouping [b] leaves [a, c].
                    attributes.removeAll(Arrays.asList(iGroupingAttributes));
                    if(!attributes.isEmpty()) {
                        if(attributes.size() == 1) {
                            return Loc.translate("cfsmergequeues.tooltip.RULE_BASED_ON_NON_GROUPING_ATTRIBUTE",
                                    "\u201c" + getTemplate(attributes.get(0), iTemplates).getName() + "\u201d");
                        } else {
                            // Builds a quoted list with commas and the translated "and" before the
                            // last item: three names X, Y, Z give “X”, “Y” and “Z”, two give “X”
                            // and “Y”.
                            StringBuilder names = new StringBuilder();
                            for(int i = 0; i < attributes.size(); ++i) {
                                String name = getTemplate(attributes.get(i), iTemplates).getName();
                                if(i > 0) {
                                    if(i != attributes.size() - 1) {
                                        names.append(", ");
                                    } else {
                                        names.append(" ");
                                        names.append(Loc.translate("cfsmergequeues.sentence.AND"));
                                        names.append(" ");
                                    }
                                }

                                names.append("\u201c");
                                names.append(name);
                                names.append("\u201d");
                            }

                            return Loc.translate("cfsmergequeues.tooltip.RULE_BASED_ON_NON_GROUPING_ATTRIBUTES", names.toString());
                        }
                    }
                }

                return null;
            }
        }

        /**
         * Shows the warning icon under exactly the conditions for which TestStripToolTipFormatter
         * returns a message, and no icon otherwise.
         */
        private class TestStripIconProvider implements BG_IIconProvider<Hashtable<String, Object>>
        {
            private BG_TImageIcon mWarningIcon;

            public TestStripIconProvider()
            {
                super();
                // The warning image is loaded once per provider and reused for every row.
                mWarningIcon = BG_TImageIcon.LoadImageFor("rule-warning");
            }

            public Icon getIcon(Hashtable<String, Object> aObject)
            {
                String testStripId = (String)aObject.get(RULE_TEST_STRIP_ID);
                if(testStripId != null) {
                    if(iTestStripIds == null) {
                        return mWarningIcon;
                    }

                    if(!iTestStripIds.contains(testStripId)) {
                        return mWarningIcon;
                    }
                }

                BG_IPredicate predicate = (BG_IPredicate)aObject.get(RULE_PREDICATE);
                if(predicate != null) {
                    if(iGroupingAttributes == null) {
                        return mWarningIcon;
                    }

                    List<String> attributes = getAttributes(predicate);
                    attributes.removeAll(Arrays.asList(iGroupingAttributes));
                    if(!attributes.isEmpty()) {
                        return mWarningIcon;
                    }
                }

                return null;
            }

            public Icon getPrototypeIcon()
            {
                // No prototype icon is supplied.
                return null;
            }
        }
    }

    /**
     * Shows column 12 of a plate entry in the test strip picker; String.valueOf prints "null" for
     * a missing value.
     */
    private static class AttributeFormatter implements BG_IFormatter<MQ_TQEntryWrapper>
    {

		public String getString(MQ_TQEntryWrapper aObject)
        {
            return String.valueOf(aObject.GetDataInColumn(12));
        }
    }

    /**
     * Collects the attribute of every rule visited during predicate conversion, with each name
     * kept once.
     */
    private static class PredicateVisitor implements BG_IRuleConverter
    {

		private ArrayList<String> mAttributes = new ArrayList<String>();

        public PredicateVisitor()
        {
            super();
        }

        public BG_IRule convert(BG_IRule aRule, String aAttribute)
        {
            if(!mAttributes.contains(aAttribute)) {
                mAttributes.add(aAttribute);
            }

            // The rule is returned unchanged, so the conversion serves only to walk the predicate.
            return aRule;
        }

        public List<String> getAttributes()
        {
            // Returns the live list. Each getAttributes call uses a new visitor, so callers can
            // modify it safely.
            return mAttributes;
        }
    }

    /**
     * Read-only field showing the chosen test strip file name, with Select and Clear buttons; the
     * id and file name are kept alongside it.
     */
    private static class TestStripSelector extends BG_TParameterBox
    {

		private String iTestStripId;
        private String iTestStripFileName;
        private BG_TTextField iTestStrip;
        private BG_TTextFieldPane iTestStripContainer;

        public TestStripSelector()
        {
            super();

            iTestStrip = new BG_TTextField(20);
            iTestStrip.setEditable(false);

            JButton clearButton = new JButton(Loc.translate("applications.caption.CLEAR"));
            clearButton.setUI(new BG_TTextFieldButtonUI());
            clearButton.addActionListener(new ClearWorkflowHandler());

            JButton selectButton = new JButton(Loc.translate("applications.caption.SELECT"));
            selectButton.setUI(new BG_TTextFieldButtonUI());
            selectButton.addActionListener(new SelectTestStripHandler());

            iTestStripContainer = new BG_TTextFieldPane(iTestStrip);
            iTestStripContainer.addButton(selectButton);
            iTestStripContainer.addButton(clearButton);

            setOpaque(false);
            add(iTestStripContainer);
        }

        public void setTestStrip(String aTestStripId, String aTestStripFileName)
        {
            iTestStripId = aTestStripId;
            iTestStripFileName = aTestStripFileName;
            iTestStrip.setText(aTestStripFileName);
            // The old value is always null, so a "testStrip" event fires on every call, even when
            // the id is unchanged.
            firePropertyChange("testStrip", null, aTestStripId);
        }

        public String getTestStripId()
        {
            return iTestStripId;
        }

        public String getTestStripFileName()
        {
            return iTestStripFileName;
        }

        private class SelectTestStripHandler implements ActionListener
        {
			public void actionPerformed(ActionEvent aEvent)
            {
				try {
	                // A failed query is printed and ignored; a cancelled picker returns null and
	                // leaves the current test strip in place.
	                MQ_TQEntryWrapper testStrip = pickTestStrip(SwingUtilities.getWindowAncestor(TestStripSelector.this));
	                if(testStrip != null) {
	                    setTestStrip(testStrip.getId(), testStrip.getFileName());
	                }
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }

        private class ClearWorkflowHandler implements ActionListener
        {

			public void actionPerformed(ActionEvent aEvent)
            {
                // Clearing both values makes getTestStripRule remove the test strip keys from the
                // rule.
                setTestStrip(null, null);
            }
        }
    }

    private static class TestStripsPredicateEditor extends BG_TPredicateEditor
    {

		public TestStripsPredicateEditor()
        {
            super();
            // The border differs on the macOS flag. Empty predicates are disallowed through
            // setAllowEmpty(false).
            if(BG_TSystem.MAC_OS_X) {
                setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, new Color(0xBEBEBE)));
            } else {
                setBorder(new CompoundBorder(
                        BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0xBEBEBE)),
                        BorderFactory.createEmptyBorder(2, 0, 0, 0)));
            }

            setAllowEmpty(false);
        }
    }

    /**
     * Modal editor for one rule: name, predicate, test strip and label, with live warnings for an
     * unlinked test strip or non-grouping predicate attributes.
     */
    private static class TestStripRuleDialog extends BG_TOptionDialog
    {

		private Set<String> iTestStripIds;
        private String[] iGroupingAttributes;
        private JTextField iRuleName;
        private BG_TPredicateEditor iPredicateEditor;
        private JLabel iPredicateWarning;
        private TestStripSelector iTestStripEditor;
        private JLabel iTestStripLabel;
        private SN_TTextField iLabel;
        private Hashtable<String, Object> iOldRule;

        /**
         * setVisible blocks because the dialog is modal, so the result is read only after the user
         * closes it. Returns null on cancel, otherwise a new rule Hashtable.
         */
        public static Hashtable<String, Object> edit(Window aWindow, BG_TTemplate[] aTemplates, Hashtable<String, Object> aRule, Set<String> aTestStripIds, String[] aGroupingAttributes) throws Exception
        {
            TestStripRuleDialog dialog = new TestStripRuleDialog(aWindow, aTemplates, aRule, aTestStripIds, aGroupingAttributes);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
            return dialog.getTestStripRule();
        }

        /**
         * Keeps the dialog at least 650 pixels wide while letting the height follow the content.
         */
        @Override
		public Dimension getPreferredSize()
        {
            Dimension size = super.getPreferredSize();
            size.width = Math.max(650, size.width);
            return size;
        }

        /**
         * Modality is set before build so that edit blocks on setVisible. aRule is kept as the
         * base for the result.
         */
        @SuppressWarnings("serial")
		private TestStripRuleDialog(Window aWindow, BG_TTemplate[] aTemplates, Hashtable<String, Object> aRule, Set<String> aTestStripIds, String[] aGroupingAttributes) throws Exception
        {
            super(aWindow);
            setModal(true);
            iRuleName = new JTextField(20);
            iOldRule = aRule;
            iTestStripIds = aTestStripIds;
            iGroupingAttributes = aGroupingAttributes;

            setTitle(Loc.translate("cfsmergequeues.title.RULE_PROPERTIES"));
            build(aTemplates, aRule);
        }

        private Hashtable<String, Object> getTestStripRule()
        {
            // Cancel yields null, so callers leave their stored rule untouched.
            if(BG_TOptionPane.Option.CANCEL.equals(getOption())) {
                return null;
            }

            String name = iRuleName.getText();
            BG_IPredicate predicate = iPredicateEditor.getPredicate();
            String testStripId = iTestStripEditor.getTestStripId();
            String testStripFileName = iTestStripEditor.getTestStripFileName();
            String label = iLabel.getModelString();

            // Starting from a copy of the original rule carries over keys this dialog does not
            // edit, such as RULE_ACTIVE, while name, label and predicate are overwritten.
            Hashtable<String, Object> rule = new Hashtable<String, Object>(iOldRule);
            rule.put(RULE_NAME, name);
            rule.put(RULE_LABEL, label);
            rule.put(RULE_PREDICATE, predicate);
            // The test strip is stored only when both id and file name are set; otherwise both
            // keys are removed, so a half-filled pair is never saved.
            if(testStripId != null && testStripFileName != null) {
                rule.put(RULE_TEST_STRIP_ID, testStripId);
                rule.put(RULE_TEST_STRIP_FILE_NAME, testStripFileName);
            } else {
                rule.remove(RULE_TEST_STRIP_ID);
                rule.remove(RULE_TEST_STRIP_FILE_NAME);
            }
            return rule;
        }

        /**
         * Creates and lays out the widgets, registers the predicate listener, loads the rule's
         * values, runs both validations, and only then listens for test strip changes.
         */
        @SuppressWarnings("serial")
		private void build(BG_TTemplate[] aTemplates, Hashtable<String, Object> aRule) throws Exception
        {

            iPredicateEditor = new TestStripsPredicateEditor();
            iPredicateEditor.setTemplates(aTemplates);

            iTestStripEditor = new TestStripSelector();

            T_TName label = createLabelTName();
            iLabel = new SN_TTextField(new SN_TModel(label));

            BG_TTitledContainer rulePane = new BG_TTitledContainer(Loc.translate("cfsmergequeues.label.RULE_CONDITIONS"), iPredicateEditor);

            BG_TParameterGroup rulePropertiesGroup = new BG_TParameterGroup(true);

            iTestStripLabel = new JLabel(Loc.translate("cfsmergequeues.label.TEST_STRIP"));

            // The maximum width is unbounded so the warning label can stretch across the dialog
            // and wrap beside its overlay container.
            iPredicateWarning = new JLabel()
            {
                @Override
                public Dimension getMaximumSize()
                {
                    Dimension size = super.getMaximumSize();
                    size.width = Integer.MAX_VALUE;
                    return size;
                }
            };
            iPredicateWarning.putClientProperty("JComponent.sizeVariant", "small");

            JPanel predicateWarningPane = new JPanel();
            predicateWarningPane.setOpaque(false);
            predicateWarningPane.setLayout(new BG_TOverlayLayout());
            predicateWarningPane.add(iPredicateWarning);


            iPredicateWarning.setIcon(BG_TImageIcon.LoadImageFor("rule-warning"));
            // Hidden until validatePredicate finds a problem.
            iPredicateWarning.setVisible(false);


            JPanel predicatePane = new JPanel();
            predicatePane.setLayout(new BG_TPageBoxLayout());
            predicatePane.setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
            predicatePane.add(rulePane);
            predicatePane.add(Box.createVerticalStrut(2));
            predicatePane.add(predicateWarningPane);
            predicatePane.add(Box.createVerticalStrut(7));
            // The test strip and label rows share rulePropertiesGroup; the rule name row uses its
            // own group.
            predicatePane.add(new BG_TParameterContainer(rulePropertiesGroup, iTestStripEditor, iTestStripLabel, 1));
            predicatePane.add(new BG_TParameterContainer(rulePropertiesGroup, iLabel.getScrollPane(), new JLabel(Loc.translate("cfsmergequeues.label.LABEL")), 1));

            JPanel predicatePaneNorth = new JPanel();
            predicatePaneNorth.setLayout(new BorderLayout());
            predicatePaneNorth.add(predicatePane, BorderLayout.NORTH);


            BG_TParameterContainer ruleNamePane = new BG_TParameterContainer(new BG_TParameterGroup(true), iRuleName, new JLabel(Loc.translate("cfsmergequeues.label.RULE_NAME")), 1);

            JPanel rulePaneNorth = new JPanel();
            rulePaneNorth.setOpaque(false);
            rulePaneNorth.setLayout(new BoxLayout(rulePaneNorth, BoxLayout.PAGE_AXIS));
            rulePaneNorth.setBorder(new EmptyBorder(0, 32, 13, 32));
            rulePaneNorth.add(ruleNamePane);

            JPanel scrollPanePane = new JPanel();
            scrollPanePane.setLayout(new BG_TPageBoxLayout());
            scrollPanePane.add(rulePaneNorth);
            scrollPanePane.add(predicatePaneNorth);

            setContent(scrollPanePane);
            // Registered before the values are loaded, so any predicate event raised by
            // setPredicate below also runs validation and resizing.
            iPredicateEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler());

            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);

            String name = (String)aRule.get(RULE_NAME);
            BG_IPredicate predicate = (BG_IPredicate)aRule.get(RULE_PREDICATE);
            String testStripId = (String)aRule.get(RULE_TEST_STRIP_ID);
            String testStripFileName = (String)aRule.get(RULE_TEST_STRIP_FILE_NAME);
            String labelString = (String)aRule.get(RULE_LABEL);

            iRuleName.setText(name);
            iPredicateEditor.setPredicate(predicate);
            // The test strip listener is not attached yet, so this initial event triggers nothing
            // and validateTestStrip is called directly below.
            iTestStripEditor.setTestStrip(testStripId, testStripFileName);
            iLabel.setModelString(labelString);
            validateTestStrip();
            validatePredicate();

            // The shared parameter group is invalidated after the fields are filled, so its layout
            // is recomputed for the loaded values.
            rulePropertiesGroup.invalidate();

            // Attached last, so only later Select or Clear actions re-run the test strip check.
            iTestStripEditor.addPropertyChangeListener("testStrip", new TestStripChangeHandler());
        }

        /**
         * Flags a non-empty test strip id that is missing from the known ids, or any non-empty id
         * when the ids are null. Otherwise an empty icon the size of the warning keeps the label
         * width steady.
         */
        private void validateTestStrip()
        {
            String testStripId = iTestStripEditor.getTestStripId();
            if(testStripId != null && !testStripId.isEmpty() &&
                    (iTestStripIds == null || !iTestStripIds.contains(testStripId))) {
                iTestStripLabel.setIcon(BG_TImageIcon.LoadImageFor("rule-warning"));
                iTestStripLabel.setToolTipText(Loc.translate("cfsmergequeues.tooltip.TEST_STRIP_NOT_LINKED"));
            } else {
                BG_TImageIcon warningIcon = BG_TImageIcon.LoadImageFor("rule-warning");
                iTestStripLabel.setIcon(BG_TImageIcon.GetEmptyIcon(warningIcon.getIconHeight(), warningIcon.getIconWidth()));
            }
        }

        /**
         * Hides the warning, then shows it with the same messages the table tooltip uses. Names
         * are looked up in the predicate editor's templates rather than the panel's.
         */
        private void validatePredicate()
        {
            iPredicateWarning.setVisible(false);
            BG_IPredicate predicate = iPredicateEditor.getPredicate();
            if(predicate != null) {
	            if(iGroupingAttributes == null) {
	                iPredicateWarning.setText(Loc.translate("cfsmergequeues.tooltip.RULE_BASED_ON_NON_GROUPING_ATTRIBUTES"));
	                iPredicateWarning.setVisible(true);
	            } else {

	            	List<String> attributes = getAttributes(predicate);
	                attributes.removeAll(Arrays.asList(iGroupingAttributes));
	                if(!attributes.isEmpty()) {
	                    if(attributes.size() == 1) {
	                        String name = "\u201c" + getTemplate(attributes.get(0), iPredicateEditor.getTemplates()).getName() + "\u201d";
	                        iPredicateWarning.setText(Loc.translate("cfsmergequeues.tooltip.RULE_BASED_ON_NON_GROUPING_ATTRIBUTE", name));
	                        iPredicateWarning.setVisible(true);
	                    } else {
	                    	
	                        StringBuilder names = new StringBuilder();
	                        for(int i = 0; i < attributes.size(); ++i) {
	                            String name = getTemplate(attributes.get(i), iPredicateEditor.getTemplates()).getName();
	                            if(i > 0) {
	                                if(i != attributes.size() - 1) {
	                                    names.append(", ");
	                                } else {
	                                    names.append(" ");
	                                    names.append(Loc.translate("cfsmergequeues.sentence.AND"));
	                                    names.append(" ");
	                                }
	                            }

	                            names.append("\u201c");
	                            names.append(name);
	                            names.append("\u201d");
	                        }
	                        iPredicateWarning.setText(Loc.translate("cfsmergequeues.tooltip.RULE_BASED_ON_NON_GROUPING_ATTRIBUTES", names.toString()));
	                        iPredicateWarning.setVisible(true);
	                    }                    	
	                }
	            }                                
            }
        }

        /**
         * Resizes the dialog to its preferred height when the predicate editor grows or shrinks,
         * keeping the user's width, and pins the height so it cannot be dragged away from the
         * content.
         */
        private void adjustHeight()
        {
            Dimension prefSize = getPreferredSize();
            Dimension curSize = getSize();

            if(curSize.height != prefSize.height) {
                setMinimumSize(prefSize);
                setMaximumSize(new Dimension(Integer.MAX_VALUE, prefSize.height));
                setSize(new Dimension(curSize.width, prefSize.height));
            }
        }

        private class TestStripChangeHandler implements PropertyChangeListener
        {
			public void propertyChange(PropertyChangeEvent aEvent)
            {
                // Re-checks the test strip after every Select or Clear.
                validateTestStrip();
            }
        }

        private class PredicateChangeHandler implements PropertyChangeListener
        {

			public void propertyChange(PropertyChangeEvent aEvent)
            {
                // The editor is laid out first so that the preferred size read by adjustHeight
                // includes added or removed predicate rows and the warning's new visibility.
                iPredicateEditor.validate();
                validatePredicate();
                adjustHeight();
            }
        }
    }
}
