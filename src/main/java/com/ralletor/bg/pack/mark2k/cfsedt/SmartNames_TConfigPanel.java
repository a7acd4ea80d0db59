/*
 * Shows the smart names in a sortable, single-selection table backed by SmartNames_TTableModel,
 * with Add, Edit, Delete and Pick actions on the buttons of an add/remove pane. The actions are
 * TAction objects stored in iActions under their command strings and dispatched in
 * TAction.actionPerformed. Add and Edit open a SmartNames_TNamesEditor and write its result into
 * the model unless the editor was cancelled. The panel listens to its own model: inserts, deletes
 * and name-column changes set iSmartNamesChanged, which CFS_TSmartNames.Consolidate reads and then
 * resets. After BGFree the panel holds no table, model or actions and must not be used again.
 */
package com.ralletor.bg.pack.mark2k.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/* This class is designed as a JPanel to be imported into the server-config. For this,
 * it has to implement BGFree, moreover it must not throw any exceptions from its methods!
 */
class SmartNames_TConfigPanel extends JPanel implements BG_IFreeable, TableModelListener
{
	/**
	 * Read once when the class loads, from the sn.calc setting with default 1; any value above
	 * zero enables calculation in each new table model.
	 */
	private static int sEnableCalc = 1; // default = on

	/**
	 * Action command strings; they are the keys of iActions and are compared in
	 * TAction.actionPerformed, so each must be distinct.
	 */
	private static final String sAcAdd="A", sAcEdt="E", sAcDel="D", sAcPck="P";

	static
	{
		sEnableCalc = BGUtilities.GetInteger("sn.calc", 1);
	}

	private Hashtable<Object,Action> iActions;
	private BG_TTable iTable;
	private SmartNames_TTableModel iModel;
	private SmartNames_TTasklist iListDialog;
	/**
	 * Starts false, so a freshly loaded panel reports no change; only tableChanged sets it.
	 */
	private boolean iSmartNamesChanged = false;

	SmartNames_TConfigPanel()
	{
		setOpaque(false);
		try {
			// Loaded before CreateActions because the action captions are translated there; a
			// failure is only printed and construction continues.
			Loc.addDatabase("smartnames");
			for (int i = 0; i < SmartNames_TCFS.locales.length; i++)
				Loc.addDatabase(SmartNames_TCFS.locales[i]);
		} catch (Exception e) {e.printStackTrace();}

		iActions = new Hashtable<Object,Action>(6);
		// Must run before the buttons are wired and before setEnabled below, since GetAction
		// returns null for an unregistered command and setEnabled dereferences the result.
		CreateActions();

		iModel = new SmartNames_TTableModel();
		// The panel hears its own model's events, which is how edits mark the smart names as
		// changed.
		iModel.addTableModelListener(this);
		iModel.SetCalculationEnabled(sEnableCalc>0);

		ML1 ml1 = new ML1();
		iTable = new BG_TTable(iModel);
		iTable.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE); // paint the selection also when the table is inactive
		
		iTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		iTable.getSelectionModel().addListSelectionListener(ml1);
		iTable.addMouseListener(ml1);
		iTable.setDefaultRenderer(Object.class, new Renderer());

		iTable.selectColumnHeader(0); // force initial selection to name column
		// Preferred widths for view columns 0 to 3; getColumn throws if the model has fewer than
		// four columns.
		final int w[] = new int[] {200, 90, 100, 200};
		for (int i=0; i<w.length; i++)
			iTable.getColumnModel().getColumn(i).setPreferredWidth(w[i]);
				
		// Only marks columns as sortable; the rows are reordered by the model itself when
		// HeaderListener calls sortByColumn.
		for (int i = 0;i < iModel.getColumnCount(); i++)
			iTable.setSortable(i, iModel.sortingAllowed(i));

		BG_TScrollPane scrollpane = new BG_TScrollPane(iTable);
		BG_TAddRemovePane pane = new BG_TAddRemovePane(scrollpane);
		{
			pane.getAddButton().setVisible(true);
			pane.getRemoveButton().setVisible(true);
			pane.getEditButton().setVisible(true);
			pane.getAddButton().setAction(GetAction(sAcAdd));
			pane.getRemoveButton().setAction(GetAction(sAcDel));
			pane.getEditButton().setAction(GetAction(sAcEdt));
			pane.addActionButton(new JButton(GetAction(sAcPck)));
		}

		setLayout(new BorderLayout(5, 5));
		add(pane, BorderLayout.CENTER);
		// Enables Add; Edit and Delete stay disabled while no row is selected.
		setEnabled(true);

		iTable.addPropertyChangeListener(new HeaderListener());
	}


	/**
	 * Frees the Swing children first, then disposes the task list dialog and frees the model; the
	 * nulled fields make any later setEnabled call throw NullPointerException.
	 */
	public void BGFree()
	{
		System.out.println("SmartNames_TConfigPanel.BGFree");
		BG_TFree.BGFree(this);

		// The assignment after each if is a separate statement, so the field is cleared whether or
		// not it was set.
		if (iListDialog!=null) iListDialog.dispose();  iListDialog=null;
		if (iModel!=null) iModel.BGFree();  iModel=null;

		iActions = null;
		iTable   = null;
	}

	public boolean GetSmartNamesChanged() {return iSmartNamesChanged;}

	public void SetSmartNamesChanged(boolean status) {iSmartNamesChanged = status;}


	private void CreateActions()
	{
		RegAction(new TAction(Loc.translate("smartnames.caption.add"), sAcAdd));
		RegAction(new TAction(Loc.translate("smartnames.caption.edit"), sAcEdt));
		RegAction(new TAction(Loc.translate("smartnames.caption.delete"), sAcDel));
		RegAction(new TAction(Loc.translate("smartnames.caption.pick")+"...", sAcPck));
	}

	private void RegAction(Action action)
	{
		// Keyed by the action command, so GetAction(sAcAdd) and the others find the action that
		// carries that command.
		iActions.put(action.getValue(Action.ACTION_COMMAND_KEY), action);
	}

	Action GetAction(String s) {return iActions.get(s);}


	/**
	 * Edits the selected row and does nothing when none is selected; the editor opens only if the
	 * row has a definition. The results are read right after setVisible returns and written back
	 * unless the option is CANCEL. Any Throwable is swallowed, and the finally block always
	 * restores the cursor saved by setGlobalBusyOn.
	 */
	private void DosAcEdit(Frame frame) {
		int r = iTable.getSelectedRow();
		if (r >= 0) {
			Cursor cursor = BGUtilities.setGlobalBusyOn(frame);
			try {
				String oldName = (String)iModel.getValueAt(r, 0);
				Hashtable def = (Hashtable) iModel.getDefinitionAt(r);
				String scope = (String) iModel.getScopeAt(r);
				if (def != null) {
					SmartNames_TNamesEditor editor =
						new SmartNames_TNamesEditor(frame, oldName, iModel, r);
					editor.setLocationRelativeTo(null);
					editor.setVisible(true);
					String name = editor.getName();
					def = editor.getDef();
					scope = editor.getScope();
					if (!BG_TOptionPane.Option.CANCEL.equals(editor.getOption()))
						iModel.ModifiedElement(r, name, def, scope);
				}
			} catch (Throwable t) {
			} finally {
				BGUtilities.setGlobalBusyOff(frame, cursor);
			}
		}
	}



	//## *********************** Overrides/Implementations ***

	public void setEnabled(boolean on)
	{
		// Edit and Delete need the panel enabled, a selected row and isUserDefined for that row; a
		// selected row that is not user-defined leaves both disabled while Add stays on.
		iTable.setEnabled(on);
		GetAction(sAcAdd).setEnabled(on);

		int r = iTable.getSelectedRow();
		on = on && r >= 0;
		if (on) on = on && iModel.isUserDefined(r);
		GetAction(sAcEdt).setEnabled(on);
		GetAction(sAcDel).setEnabled(on);
	}


	//## *********************** Subclasses ***

	private class TAction extends AbstractAction
	{
		TAction(String aName, String anActionCommand) {this(aName, anActionCommand, null, null);}
		TAction(String aName, String anActionCommand, Icon anIcon, String aShortDescription)
		{
			super(aName);
			putValue(Action.ACTION_COMMAND_KEY, anActionCommand);
			if (aShortDescription!=null) putValue(Action.SHORT_DESCRIPTION, aShortDescription);
			if (anIcon!=null) putValue(Action.SMALL_ICON, anIcon);
		}
		public void actionPerformed(ActionEvent e)
		{
			String x = e.getActionCommand();
			Frame frame = null;
			// When the source is not a Component, frame stays null and the editors and dialogs get
			// no parent frame.
			if (e.getSource() instanceof java.awt.Component)
				frame = BGUtilities.FrameForComponent((java.awt.Component)e.getSource());

			if (sAcAdd.equals(x))
			{
				SmartNames_TNamesEditor editor =
					new SmartNames_TNamesEditor(frame, "", iModel, -1);
				editor.setLocationRelativeTo(null);
				editor.setVisible(true);
				String name = editor.getName();
				Hashtable def = editor.getDef();
				String scope = editor.getScope();
				if (!BG_TOptionPane.Option.CANCEL.equals(editor.getOption()))
					iModel.AddElement(name, def, scope);
			}
			else if (sAcEdt.equals(x)) {
				DosAcEdit(frame);
			}
			else if (sAcDel.equals(x))
			{
				// Preset to 2, which differs from JOptionPane.YES_OPTION (0), so if the
				// confirmation dialog fails nothing is deleted.
				int choice = 2;
				try {
					choice = Msg.yesc(frame,
							Loc.translate("sn.ac.del.confirm"),
							Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"));
				} catch (Throwable e2) {
					// no confirmation possible, nothing is deleted
				}
				if (choice == javax.swing.JOptionPane.YES_OPTION) {
					// Delete is enabled only with a selected user-defined row, so ix refers to
					// that row.
					int ix = iTable.getSelectedRow();
					SmartNames_TTableModel m = (SmartNames_TTableModel)iTable.getModel();
					m.RemElement(ix);
				}
			}
			else if (sAcPck.equals(x))
			{
				// The task list dialog is created once and reused; the model is registered as its
				// listener only around the setVisible call.
				if (iListDialog==null) iListDialog = new SmartNames_TTasklist(frame);
				iListDialog.setLocationRelativeTo(null);
				iListDialog.AddPropertyChangeListener(iModel);
				iListDialog.setVisible(true);
				iListDialog.RemovePropertyChangeListener(iModel);
			}
		}
	}


	/**
	 * Each selection change re-runs setEnabled(true) to refresh Edit and Delete; a double click
	 * with a selected row edits that row, the same as the Edit button.
	 */
	private class ML1 extends MouseAdapter implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e) {setEnabled(true);}

		public void mouseClicked(MouseEvent e)
		{
			if (e.getClickCount()>1 && iTable.getSelectedRow()>=0)
			{
				Frame frame = BGUtilities.FrameForComponent(e.getComponent());
				DosAcEdit(frame);
			}
		}
	} // ML1



	private class Renderer extends BG_TDefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Converted to the model index so that the rule keeps following model column 3 when
			// view columns are reordered.
			int c = table.convertColumnIndexToModel(column);
			if (c==3 && row>=0) // non-editable cells of model column 3 are greyed out and get a tooltip
			{
				if (iModel.isCellEditable(row, c))
				{
					// Cleared because the one renderer component is reused for every cell and
					// would otherwise keep the last tooltip.
					setToolTipText(null);
				}
				else {
					// Selected cells keep the selection colours; the tooltip shows the cell's full
					// value.
					if (!isSelected) setForeground(Color.lightGray);
					setToolTipText((String)iModel.getValueAt(row, c));
				}
			}
			else setToolTipText(null);

			return this;
		}
	} // Renderer


	/**
	 * When the selected header or the sort order changes, the model is sorted by the selected
	 * column, ascending if the header reports ASCENDING and descending otherwise.
	 */
	private class HeaderListener implements PropertyChangeListener 
	{ 
		public void propertyChange(PropertyChangeEvent pce) 
		{ 
			if (pce.getPropertyName().equals("selectedColumnHeader") || pce.getPropertyName().equals("sortOrder"))
			{	
				int sortByColumn = iTable.getSelectedColumnHeader();

				iModel.sortByColumn(sortByColumn, iTable.getSortOrder(sortByColumn).equals(BG_TTable.SortOrder.ASCENDING));
			}
		} 
	} 


	/**
	 * Updates of other columns do not count; an update of a single cell in column 3 leaves the
	 * flag alone, and so does a whole-row update, whose column is TableModelEvent.ALL_COLUMNS
	 * (-1).
	 */
	public void tableChanged(final TableModelEvent e)
	{
		if (e.getType() == TableModelEvent.INSERT
				|| e.getType() == TableModelEvent.DELETE
				|| e.getColumn() == 0) // a change of the name column also counts

		SetSmartNamesChanged(true);
	}
} // class SmartNames_TConfigPanel
