/*
 * Shows milestone state definitions in a sortable table inside a Swing dialog, with add, edit and
 * remove buttons that open SD_TDialog and write the results into SD_TTableModel. The constructor
 * runs initialize and then build, adds either the yes button or close shortcuts, and subscribes to
 * an event broker when one is given. Data is loaded again on each setVisible(true), where the
 * usage value and the license flag decide which columns are hidden and which title is shown.
 * Broker notifications about ms elements are passed to the Swing event thread, applied to the
 * model, and the user's selection is restored. dispose detaches the broker listener and frees the
 * table and the model.
 */
package com.ralletor.bg.core.server.ui.statusdef;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Overview of milestone state definitions
 * 
 */
public class SD_TOverviewDlg extends BG_TOptionDialog {

    /**
     * Used by setVisible, the actions and the event workers; dispose frees it and sets it to null.
     */
    private SD_TTableModel iModel;
    private SD_TTable iTable;
    private Action iEditAction;
    private Action iRemoveAction;
    /**
     * Holds a name passed to setSelectedValue while the dialog is hidden; WindowHandler applies it
     * once the window opens.
     */
    private String iSelectedValue; // Selected milestonestate definition
    /**
     * Starts true; noBSProductsLic clears it, which hides column 6, can change the title, and is
     * passed on to each SD_TDialog opened from here.
     */
    private boolean iHasBSProductsLic = true;
    /**
     * Null means no usage filter; the values 1 and 2 choose the hidden column and the title in
     * setVisible.
     */
    private Short iUsage;

    // Event broker.
    private BG_TEBListener iEventBroker;
    /**
     * Kept so that dispose removes exactly the listener that listenForEvents registered.
     */
    private EventBrokerHandler iEventBrokerHandler;

    static {
		// Registers the localization database when the class loads, so the translate calls in the
		// constructors can use its keys; a failure is only printed.
		try {
		    Loc.addDatabase("statusdef");
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }

    /**
     * Creates a new dialog for editing all milestone states definitions.
     * 
     * @param parent
     *            the parent window of this dialog
     * @param modal
     *            whether this dialog is modal or not
     * @param proxy
     *            the layer for getting the milestone state definitions
     */
    public SD_TOverviewDlg(Window parent, boolean modal, MS_TProxy proxy) {
	// A null broker skips the event subscription.
	this(parent, modal, proxy, null);
    }

    /**
     * Creates a new dialog for editing all milestone states definitions.
     * 
     * @param parent
     *            the parent window of this dialog
     * @param modal
     *            whether this dialog is modal or not
     * @param proxy
     *            the layer for getting the milestone state definitions
     * @param eb
     *            the event broker
     */
    public SD_TOverviewDlg(Window parent, boolean modal, MS_TProxy proxy,
	    BG_TEBListener eb) {
	super(parent, Loc.translate("sd.over.tit"));

	// Basics
	setModal(modal);

	// initialize must come first because build places the table and the actions that it creates.
	initialize(proxy);
	build();

	if (modal) {
	    getYesButton().setVisible(true);
	} else {
	    // Shortcut Ctrl-W for NON modal.
	    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
		    KeyStroke.getKeyStroke(KeyEvent.VK_W, 
			Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
	    // Escape and the platform menu key plus W both map to "close", which posts WINDOW_CLOSING
	    // so that the DISPOSE_ON_CLOSE policy runs.
	    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
		    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
	    getRootPane().getActionMap().put("close",
		    new CloseWindowAction());
	}

	if (eb != null) {
	    listenForEvents(eb);
	}
    }

    /**
     * Set the selected milestone state definition.
     * 
     * @param aName
     *            the milestone state definition
     */
    public void setSelectedValue(String aName) {
	// While hidden, the table is not loaded yet, so the name is stored for windowOpened instead of
	// being selected now.
	if (isVisible()) {
	    int row = iTable.setSelectedValue(aName);
	    // A negative row means the name was not found, so the bounds are checked before scrolling.
	    if (row >= 0 && row < iModel.getRowCount()
		    && !iTable.isRowVisible(row)) {
		iTable.scrollRowToVisible(row);
	    }
	} else {
	    iSelectedValue = aName;
	}
    }

    /**
     * No license for the Barco Projects products license.
     */
    public void noBSProductsLic() {
	iHasBSProductsLic = false;
	iModel.noBSProductsLic();
    }

    /**
     * Get a filtered list.
     * 
     * @param aUsage
     *            either element server (1) or BarcoProject (2)
     */
    public void setUsage(Short aUsage) {
	iUsage = aUsage;
	// Stored for the title, the hidden columns and child dialogs, and also forwarded to the model.
	iModel.setUsage(aUsage);
    }

    public void setVisible(boolean b) {
	try {
	    if (b) {
		// Reloads on every show, so the list matches the current data; any exception skips
		// super.setVisible and shows an error instead.
		iModel.retrieveData();

		if (iModel != iTable.getModel()) {
		    iTable.setModel(iModel);
		}

		// Hide columns and adjust the title depending on the usage
		// and the license.
		if (iUsage != null) {
		    // Example: usage 1 hides column 5 and uses the ms title; usage 2 hides column 6 and
		    // uses the product title. With no usage set, a missing license behaves like usage 1.
		    if (iUsage.shortValue() == 1) {
			iTable.hideColumn(5);
			setTitle(Loc.translate("sd.over.tit.ms"));
		    } else if (iUsage.shortValue() == 2) {
			iTable.hideColumn(6);
			setTitle(Loc.translate("sd.over.tit.prd"));
		    }
		} else if (!iHasBSProductsLic) {
		    iTable.hideColumn(5);
		    setTitle(Loc.translate("sd.over.tit.ms"));
		}

		// Applies whatever the usage is, so usage 1 without the license hides both column 5 and
		// column 6.
		if (!iHasBSProductsLic) {
		    iTable.hideColumn(6);
		}

		iTable.initColumnSizes();
		iTable.addSortableColumn(0, true);
		iTable.addSortableColumn(1, false);
		iTable.addSortableColumn(2, false);
		iTable.addSortableColumn(3, false);
		iTable.addSortableColumn(4, false);
		iTable.addSortableColumn(5, false);
		iTable.addSortableColumn(6, false);

		// Packs after the columns are hidden so the size fits the columns that remain, then
		// centres the dialog on the screen.
		pack();
		setLocationRelativeTo(null);
	    }
	    super.setVisible(b);
	} catch (Exception exception) {
	    exception.printStackTrace();
	    Msg.error(getOwner(), Loc.translate("sd.over.err.getfromdb"),
		    exception);
	}
    }

    public void dispose() {
	super.dispose();

	// Removing the listener stops the broker from calling into the freed table; the null checks
	// make a second dispose skip this work.
	if (iEventBroker != null) {
	    iEventBroker.RemoveEBListener(iEventBrokerHandler);
	    iEventBroker = null;
	}

	if (iTable != null) {
	    iTable.BGFree();
	    iTable = null;
	}
	if (iModel != null) {
	    iModel.BGFree();
	    iModel = null;
	}
    }

    private void initialize(MS_TProxy proxy) {

	// Model table
	iModel = new SD_TTableModel(proxy);

	// Table.
	iTable = new SD_TTable();

	// Actions.
	iEditAction = new EditAction();
	// Both start disabled until rows are selected; ListSelectionHandler switches them.
	iEditAction.setEnabled(false);
	iRemoveAction = new RemoveAction();
	iRemoveAction.setEnabled(false);

	iTable.getSelectionModel().addListSelectionListener(
		new ListSelectionHandler());
	iTable.addMouseListener(new MouseHandler());
	// Closing therefore runs dispose and releases the broker listener.
	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	addWindowListener(new WindowHandler());
    }

    // PRIVATE -----------------------------------------------------------
    private void build() {
	iTable.setVisibleRowCount(25);
	BG_TScrollPane scrollPane = new BG_TScrollPane(iTable);
	scrollPane.setPreferredWidth(800);
	scrollPane.getViewport().setBackground(iTable.getBackground());

	// The add action is created here without a field, since nothing ever disables it.
	BG_TAddRemovePane compound = new BG_TAddRemovePane(scrollPane);
	compound.getAddButton().setAction(new AddAction());
	compound.getRemoveButton().setAction(iRemoveAction);
	compound.getEditButton().setAction(iEditAction);

	compound.getAddButton().setVisible(true);
	compound.getRemoveButton().setVisible(true);
	compound.getEditButton().setVisible(true);

	setContent(compound);
	pack();
    }

    private void listenForEvents(BG_TEBListener eb) {
	// Filter.
	Hashtable<String, String> filter = new Hashtable<String, String>(2);
	// Limits delivery to element server events about ms elements; HandleEvent checks the same keys
	// again.
	filter.put("Type", "ElemServer");
	filter.put("ElemType", "ms");

	try {
	    iEventBrokerHandler = new EventBrokerHandler();
	    eb.AddFilter(filter);
	    eb.AddEBListener(iEventBrokerHandler);
	    // Set only after both calls succeed, so dispose removes a listener only when registration
	    // went through.
	    iEventBroker = eb;

	} catch (Exception exception) {
	    exception.printStackTrace();
	}
    }

    // INNER CLASSES -----------------------------------------------------

    private class CloseWindowAction extends AbstractAction {
	public void actionPerformed(ActionEvent e) {
	    SD_TOverviewDlg.this.dispatchEvent(new WindowEvent(
		    SD_TOverviewDlg.this, WindowEvent.WINDOW_CLOSING));
	}
    }

    private class MouseHandler extends MouseAdapter {
	public void mouseClicked(MouseEvent event) {
	    if (event.getSource() == iTable
		    && event.getButton() == MouseEvent.BUTTON1
		    && event.getClickCount() == 2) {
		// rowAtPoint returns -1 for the empty area below the rows, so only a left double-click on
		// a real row opens the edit dialog.
		if (iTable.rowAtPoint(event.getPoint()) != -1) {
		    iEditAction.actionPerformed(new ActionEvent(iTable,
			    ActionEvent.ACTION_PERFORMED, ""));
		}
	    }
	}
    }

    private class ListSelectionHandler implements ListSelectionListener {
	public void valueChanged(ListSelectionEvent event) {
	    // Example: one selected row enables edit and remove, three rows enable only remove, and
	    // zero rows disable both.
	    int rowCount = iTable.getSelectedRowCount();
	    if (rowCount > 0) {
		if (rowCount == 1) {
		    iEditAction.setEnabled(true);
		} else {
		    iEditAction.setEnabled(false);
		}
		iRemoveAction.setEnabled(true);
	    } else {
		iEditAction.setEnabled(false);
		iRemoveAction.setEnabled(false);
	    }
	}
    }

    private class WindowHandler extends WindowAdapter {
	public void windowOpened(WindowEvent event) {
	    // Applies the selection that setSelectedValue stored while the dialog was hidden.
	    if (iSelectedValue != null) {
		int row = iTable.setSelectedValue(iSelectedValue);
		if (row >= 0 && row < iModel.getRowCount()
			&& !iTable.isRowVisible(row)) {
		    iTable.scrollRowToVisible(row);
		}
	    }
	}
    }

    // ACTIONS -----------------------------------------------------------
    private class AddAction extends AbstractAction {
	public AddAction() {
	    putValue(Action.NAME, Loc.translate("sd.over.act.add"));
	}

	public void actionPerformed(ActionEvent event) {
	    SD_TDialog dialog = new SD_TDialog(SD_TOverviewDlg.this, Loc
		    .translate("sd.over.adddlgtit"), true);
	    dialog.setUsage(iUsage);
	    if (!iHasBSProductsLic) {
		dialog.noBSProductsLic();
	    }
	    showMSDefDialog(dialog);
	}

	private void showMSDefDialog(SD_TDialog aTagStateDefDialog) {
	    // Only a result of 1 stores the definition; any other result discards the dialog's input.
	    if (aTagStateDefDialog.showDialog() == 1) {
		try {
		    MS_TNameWrapper msDef = aTagStateDefDialog
			    .getMilestoneDefinition();
		    iModel.addMilestoneDefinition(msDef);
		    // The model is resorted before the change is fired, so the new row sits in its sorted
		    // place when it is selected by name.
		    iModel.resortMilestoneDefinitions();
		    iModel.fireTableDataChanged();
		    setSelectedValue(msDef.getName());
		} catch (SD_TTableModel.MSDefException msException) {
		    // Type 1: the definition already exists.
		    if (msException.getType() == 1) {
			Msg.error(SD_TOverviewDlg.this,
				"sd.over.err.alreadyexists", new Object[0]);
			showMSDefDialog(aTagStateDefDialog);
		    }
		} catch (Exception exception) {
		    exception.printStackTrace();
		    Msg.error(SD_TOverviewDlg.this, Loc
			    .translate("sd.over.err.addtodb"), exception);
		}
	    }
	}
    }

    private class EditAction extends AbstractAction {
	public EditAction() {
	    putValue(Action.NAME, Loc.translate("sd.over.act.edt"));
	}

	public void actionPerformed(ActionEvent event) {
	    // The edit action is enabled only when exactly one row is selected, and a double-click
	    // selects the row it hits.
	    int row = iTable.getSelectedRow();
	    MS_TNameWrapper tagStateDef = iModel
		    .getMilestoneDefinition(row);
	    SD_TDialog dialog = new SD_TDialog(SD_TOverviewDlg.this, Loc
		    .translate("sd.over.edtdlgtit"), true);
	    try {
		dialog.setMilestoneDefinition(tagStateDef);
		dialog.setUsage(iUsage);
		if (!iHasBSProductsLic) {
		    dialog.noBSProductsLic();
		}
		if (dialog.showDialog() == 1) {
		    try {
			MS_TNameWrapper msDef = dialog.getMilestoneDefinition();
			iModel.updateMilestoneDefinition(msDef);
			iModel.resortMilestoneDefinitions();
			iModel.fireTableDataChanged();
			setSelectedValue(msDef.getName());
		    } catch (Exception exception) {
			exception.printStackTrace();
			Msg.error(SD_TOverviewDlg.this, Loc
				.translate("sd.over.err.updindb"), exception);
		    }
		}
	    } catch (IOException exception) {
		// An IOException from loading the definition into the dialog is only printed, and no
		// dialog is shown.
		exception.printStackTrace();
	    }
	}
    }

    private class RemoveAction extends AbstractAction {
	public RemoveAction() {
	    putValue(Action.NAME, Loc.translate("sd.over.act.rem"));
	}

	public void actionPerformed(ActionEvent event) {

	    // Confirmation.
	    if (Msg.yesno(SD_TOverviewDlg.this, "sd.over.yn.remfromdb", new Object[0]) == Msg.YES) {
		int[] rows;
		rows = iTable.getSelectedRows();
		try {
		    // Remove value(s)
		    Vector vMSToUpdate = iModel.removeMilestoneDefinitions(rows);

		    // Select item(s) that are still in the list.
		    if (vMSToUpdate != null && vMSToUpdate.size() > 0) {
			// Example: one selected and one kept shows remsys, three selected and three kept shows
			// remsysall, and any other mix shows remsyssome.
			if (rows.length == 1 && vMSToUpdate.size() == 1) {
			    Msg.info(SD_TOverviewDlg.this,
				    "sd.over.inf.remsys", new Object[0]);

			} else if (rows.length > 1
				&& rows.length == vMSToUpdate.size()) {
			    Msg.info(SD_TOverviewDlg.this,
				    "sd.over.inf.remsysall", new Object[0]);

			} else {
			    Msg.info(SD_TOverviewDlg.this,
				    "sd.over.inf.remsyssome", new Object[0]);
			}

			iTable.setSelectedValues(vMSToUpdate);
		    }

		} catch (Exception e) {
		    e.printStackTrace();
		    Msg.error(SD_TOverviewDlg.this, Loc
			    .translate("sd.over.err.remfromdb"), e);
		}
	    }
	}
    }

    /**
     * Event broker handler
     */
    private class EventBrokerHandler implements EB_IHandler {
	public void HandleEvent(Hashtable<?, ?> aHashtable) {
	    if ("ElemServer".equals(aHashtable.get("Type"))
		    && "ms".equals(aHashtable.get("ElemType"))) {
		if (aHashtable.containsKey("Operation")
			&& aHashtable.containsKey("ID")) {
		    String operation = (String) aHashtable.get("Operation");
		    Object id = aHashtable.get("ID");
		    // invokeLater runs the model and table updates on the Swing event thread, whichever
		    // thread the broker calls from.
		    SwingUtilities.invokeLater(new EventWorker(operation, id));
		}
	    }
	}
    }

    private class EventWorker implements Runnable {
	private String iOperation;

	private Object iId;

	public EventWorker(String aOperation, Object aId) {
	    iOperation = aOperation;
	    iId = aId;
	}

	public void run() {
	    try {
		// The selection is saved as objects, not row indexes, because adding or removing rows
		// shifts the indexes. It is reapplied only when the model reports a change and something
		// was selected.
		int[] rows = iTable.getSelectedRows();
		Vector<MS_TNameWrapper> selection = new Vector<MS_TNameWrapper>(
			rows.length);
		for (int row : rows) {
		    selection.addElement(iModel.getMilestoneDefinition(row));
		}

		// The ID type must match the operation: a wrapper for created or updated, and a name
		// string for deleted; any other combination is ignored.
		if (iOperation.equals("MSNameCreated")
			&& iId instanceof MS_TNameWrapper) {
		    if (iModel.addMSDefFromEvent((MS_TNameWrapper) iId)) {
			if (selection.size() > 0) {
			    iTable.setSelectedValues(selection);
			}
		    }
		} else if (iOperation.equals("MSNameDeleted")
			&& iId instanceof String) {
		    if (iModel.removeMSDefFromEvent((String) iId)) {
			if (selection.size() > 0) {
			    iTable.setSelectedValues(selection);
			}
		    }
		} else if (iOperation.equals("MSNameUpdated")
			&& iId instanceof MS_TNameWrapper) {
		    if (iModel.updateMSDefFromEvent((MS_TNameWrapper) iId)) {
			if (selection.size() > 0) {
			    iTable.setSelectedValues(selection);
			}
		    }
		}
	    } catch (Exception e) {
		// Failures here are only printed, so the table keeps its state as it was before this
		// event.
		e.printStackTrace();
	    }
	}
    }
}
