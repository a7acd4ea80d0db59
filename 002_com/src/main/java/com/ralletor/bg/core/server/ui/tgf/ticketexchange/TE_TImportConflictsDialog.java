/*
 * Shows the conflicts reported for an import package in a sortable, filterable table and lets the
 * user acknowledge them or choose which resources to replace. The constructor turns each conflict
 * hashtable into a Conflict row and picks one of two modes. Error mode applies when any entry is
 * marked as not importable: only those rows are shown and canImport returns false. Otherwise all
 * rows are shown, each checked for replacement by default. When the pilot.resolveconflicts
 * property is set, a popup menu toggles the replace flags, and Compare reads the package zip to
 * compare a smart name with the local one. Renames are recorded as undoable edits in a shared
 * UndoManager that the undo and redo shortcuts drive.
 */
package com.ralletor.bg.core.server.ui.tgf.ticketexchange;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.general.BG_IBooleanConverter;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TBooleanComparator;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxCellEditor;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TColumnUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TCompoundComparator;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTableCopyTextTransferHandler;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TOverlayLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames.PL_TSNEditDialog;
import com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames.PL_TSNName;
import com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames.PL_TSNProxy;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class TE_TImportConflictsDialog extends BG_TAlertDialog {

	/**
	 * Indices into the table's column model; the model itself has one column whose value is the
	 * whole Conflict, and each renderer picks the field it shows.
	 */
	private static final int COLUMN_REPLACE = 0;
	private static final int COLUMN_TYPE = 1;
	private static final int COLUMN_VALUE = 2;

	static {
		// Registers the ticketexchange translations once, when the class loads, so every
		// Loc.translate call below can find its keys.
		Loc.addDatabase("ticketexchange");
	}

	/**
	 * Package read again by getSmartName for Compare; when null, no smart name can be loaded and
	 * Compare does nothing.
	 */
	private File iZipFile;
	private BG_TSearchField iSearchField;
	private BG_TListTable<Conflict> iTable;
	private ConflictsTableModel iModel;
	/**
	 * True when at least one conflict has CBI set to Boolean.FALSE; it selects the messages, the
	 * buttons and the rows shown, and it makes canImport return false.
	 */
	private boolean iContainsErrors;
	private ImportResourcesAction iImportResourcesAction;
	private DontImportResourcesAction iDontImportResourcesAction;
	private ImportAllResourcesAction iImportAllResourcesAction;
	private RenameResourcesAction iRenameResourcesAction;
	private CompareResourcesAction iCompareResourcesAction;
	/**
	 * Holds the rename edits added by RenameResourcesAction; UndoAction and RedoAction step
	 * through it.
	 */
	private UndoManager iUndoManager;
	/**
	 * Turns the predicate built by the scope editor into a row filter, using ConflictDictionary to
	 * read fields.
	 */
	private BG_TPredicateEvaluator<Conflict> iPredicateEvaluator;


	/**
	 * Each hashtable may carry CMD (command string), TGT (target), CBI (Boolean can-be-imported,
	 * missing means true) and MSG (error message table); entries without CMD are dropped.
	 */
	public TE_TImportConflictsDialog(Window window, File theZipFile, Vector<Hashtable<String, Object>> theConflicts) {
		super(window);

		setResizable(true);

		setTitle(Loc.translate("te.tit.importwarn"));

		iZipFile = theZipFile;

		// Only the exact string "1" enables resolving; any other value, or no property, hides the
		// replace column and the popup menu.
		final boolean canResolveConflicts = "1".equals(System.getProperty("pilot.resolveconflicts"));

		//--- create actions
		iImportResourcesAction = new ImportResourcesAction();
		iDontImportResourcesAction = new DontImportResourcesAction();
		iImportAllResourcesAction = new ImportAllResourcesAction();
		iRenameResourcesAction = new RenameResourcesAction();
		iCompareResourcesAction = new CompareResourcesAction();

		iUndoManager = new UndoManager();

		//--- construct controller from data
		iContainsErrors = containsErrors(theConflicts);

		// The messages depend on the mode computed just above, so containsErrors must run before
		// getConflicts filters the rows.
		if(iContainsErrors == true) {
			setMessage(Loc.translate("te.import.cannotimport.message"));
			setInfo(Loc.translate("te.import.cannotimport.info"));
		} else {
			setMessage(Loc.translate("te.import.alreadyexistsmultiple.message"));
			setInfo(Loc.translate("te.import.alreadyexistsmultiple.info"));
		}

		//--- construct model from data
		List<Conflict> conflicts = getConflicts(theConflicts, iContainsErrors);

		//--- construct table column data providers
		ConflictReplaceProvider replaceRanker = new ConflictReplaceProvider();

		//--- search field
		iSearchField = new BG_TSearchField();

		// These keys must match the ones ConflictDictionary answers; the same array is given as
		// both constructor arguments.
		String [] domain= {"resource", "name"};
		BG_TScopeEditor scopeEditor = new BG_TScopeEditor(domain, domain);
		scopeEditor.setSearchField(iSearchField);
		// Each new predicate from the search field arrives here and is applied as the table filter
		// by PredicateChangeHandler.
		scopeEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler());

		iPredicateEvaluator = new BG_TPredicateEvaluator<Conflict>();
		iPredicateEvaluator.setDictionary(new ConflictDictionary());

		//--- create table
		iModel = new ConflictsTableModel(conflicts);
		iTable = new BG_TListTable<Conflict>(iModel);
		iTable.setVisibleRowCount(10);
		iTable.setColumnCount(3);
		if (canResolveConflicts) {
			iTable.setComponentPopupMenu(new ConflictsPopupMenu());
		}
		// Copying rows from the table copies each Conflict's displayed name as text.
		iTable.setTransferHandler(new BG_TTableCopyTextTransferHandler(c -> ((Conflict) c).getName()));

		TableColumn replaceColumn = iTable.getColumnModel().getColumn(COLUMN_REPLACE);
		replaceColumn.setHeaderValue(Loc.translate("te.col.import"));
		replaceColumn.setPreferredWidth(40);
		// Renderer, editor and comparator share one converter, so ticking the checkbox writes
		// straight into Conflict.iReplace and sorting reads the same flag.
		replaceColumn.setCellRenderer(new BG_TCheckBoxTableCellRenderer(replaceRanker));
		replaceColumn.setCellEditor(new BG_TCheckBoxCellEditor(replaceRanker));
		iTable.setComparator(COLUMN_REPLACE, new BG_TBooleanComparator(replaceRanker));
		// The column is first sized to its content, then pinned there so it cannot be widened.
		int preferedWidth = iTable.getPreferredColumnWidth(COLUMN_REPLACE);
		replaceColumn.setPreferredWidth(preferedWidth);
		replaceColumn.setMaxWidth(preferedWidth);

		TableColumn typeColumn = iTable.getColumnModel().getColumn(COLUMN_TYPE);
		typeColumn.setHeaderValue(Loc.translate("te.col.resource"));
		typeColumn.setPreferredWidth(40);
		typeColumn.setCellRenderer(new BG_TFormattedTableCellRenderer<Conflict>(c -> c.getResource()));
		// Sorts by resource type first and breaks ties by name, so conflicts of one kind stay
		// together in name order.
		iTable.setComparator(COLUMN_TYPE, new BG_TCompoundComparator(new BG_TTextComparator(c -> ((Conflict) c).getResource()), new BG_TTextComparator(c -> ((Conflict) c).getName())));

		TableColumn valueColumn = iTable.getColumnModel().getColumn(COLUMN_VALUE);
		valueColumn.setHeaderValue(Loc.translate("te.col.nam"));
		valueColumn.setPreferredWidth(300);
		valueColumn.setCellRenderer(new BG_TFormattedTableCellRenderer<Conflict>(c -> c.getName()));
		iTable.setComparator(COLUMN_VALUE, new BG_TTextComparator(c -> ((Conflict) c).getName()));

		iTable.selectColumnHeader(COLUMN_TYPE);

		// With the column hidden, every row keeps the replace flag of true that its constructor
		// set.
		if (!canResolveConflicts) {
			BG_TColumnUtilities.hideColumn(iTable, COLUMN_REPLACE);
		}

		BG_TScrollPane tableScrollPane = new BG_TScrollPane(iTable);

		BG_TLineBox fieldBox = new BG_TLineBox();
		fieldBox.add(Box.createGlue());
		fieldBox.add(iSearchField);

		//--- content
		BG_TPageBox pageBox = new BG_TPageBox(5);
		pageBox.add(fieldBox, "Horizontal");
		pageBox.add(tableScrollPane, "Both");
		setOptionalContent(pageBox);

		// In error mode only the Yes button is shown, as a plain acknowledgement; otherwise it
		// becomes Replace and Cancel is the default button, so pressing Enter does not replace.
		if(iContainsErrors) {
			getYesButton().setVisible(true);
		} else {
			getYesButton().setText(Loc.translate("te.button.replace"));
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			setDefaultButton(getCancelButton());
		}

		// Register the actions and create the accelerator KeyStrokes
		getRootPane().getActionMap().put("undo", new UndoAction());

		getRootPane().getActionMap().put("redo", new RedoAction());

		// The menu shortcut key is Ctrl on most platforms; Shift adds redo to the same Z key.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit()
						.getMenuShortcutKeyMask()), "undo");
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit()
						.getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK), "redo");

		// Windows users also get Ctrl+Y for redo, as a second binding to the same action.
		if (BG_TSystem.WINDOWS) {
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit()
							.getMenuShortcutKeyMask()), "redo");
		}

		// Ctrl/Cmd+F clears the search field before focusing it, which starts a fresh search.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit()
						.getMenuShortcutKeyMask()), "findAction");

		getRootPane().getActionMap().put("findAction", new FindAction());

		// Adding ALT_DOWN_MASK works like a bitwise or here because the two masks use different
		// bits; this binding focuses the field and keeps its text, selected.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit()
						.getMenuShortcutKeyMask() + InputEvent.ALT_DOWN_MASK), "searchAction");

		getRootPane().getActionMap().put("searchAction", new SearchAction());

		// After pack the preferred size is at least 720 by 550, and the minimum size is then fixed
		// to that packed size, so the dialog can grow but not shrink below it.
		pack();
		setMinimumSize(getSize());

		setLocationRelativeTo(null);
	}

	/**
	 * False in error mode whatever button was pressed; otherwise true only when the dialog closed
	 * with the Yes (Replace) option.
	 */
	public boolean canImport() {
		if (iContainsErrors) {
			return false;
		}

		return BG_TOptionPane.Option.YES.equals(getOption());
	}

	@Override
	public Dimension getPreferredSize() {
		// Raises each dimension to its floor and keeps larger values; for example a 600 by 800
		// request becomes 720 by 800.
		Dimension d = super.getPreferredSize();
		d.width = Math.max(720, d.width);
		d.height = Math.max(550, d.height);
		return d;
	}

	/**
	 * Opens the package zip and looks for file entries named importsn_*.cfs, whose first object is
	 * a resource value and whose second object is a tree. It returns the tree of the first entry
	 * whose resource value equals theValue.
	 */
	private BG_TTree getSmartName(String theValue) {
		if (iZipFile == null) {
			return null;
		}

		try(ZipFile zipFile = new ZipFile(iZipFile)) {
			Enumeration<? extends ZipEntry> enu = zipFile.entries();

			while (enu.hasMoreElements()) {
				ZipEntry entry = enu.nextElement();
				// Directory entries and names outside the importsn_ prefix and .cfs suffix are
				// skipped without being read.
				if (entry.isDirectory()) continue;

				String entryName = entry.getName();

				if (entryName == null) {
					continue;
				}

				if (!entryName.startsWith("importsn_")
						|| !entryName.endsWith(".cfs")) {
					continue;
				}

				// A failure reading one entry is printed and the scan moves on to the next entry,
				// so one broken file does not stop the search.
				try {
					//Smartname importsn_*.cfs file format: ResourceValue, tree
					BG_THumanReadableInputStream theInputStream = new BG_THumanReadableInputStream(zipFile.getInputStream(entry));
					Object theResourceValue = theInputStream.ReadObject();
					// The tree is read only once the value matches, and the stream is abandoned
					// for entries that do not match.
					if (!theValue.equals(theResourceValue)) {
						continue;
					}

					BG_TTree theTree = (BG_TTree) theInputStream.ReadObject();
					return theTree;
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when there is no zip file, no entry matches, or opening the zip fails.
		return null;
	}

	private class PredicateChangeHandler implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			BG_IPredicate<Conflict> p = (BG_IPredicate<Conflict>)evt.getNewValue();

			// A predicate the evaluator cannot handle, or a null one, clears the filter, so the
			// table then shows all rows.
			if(p != null && iPredicateEvaluator.canEvaluate(p)) {
				iTable.setFilter(BG_IFilter.filtering(iPredicateEvaluator, p));
			} else {
				iTable.setFilter(null);
			}
		}
	}

	private class UndoAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The canUndo check keeps the shortcut from throwing when there is nothing left to
			// undo.
			if (iUndoManager.canUndo()) {
				iUndoManager.undo();
			}
		}
	}

	private class RedoAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The canRedo check makes the shortcut do nothing when nothing has been undone.
			if (iUndoManager.canRedo()) {
				iUndoManager.redo();
			}
		}
	}

	private class FindAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Clears the search text and focuses the field, so a new search starts from an empty
			// query.
			iSearchField.setText(null);
			iSearchField.requestFocusInWindow();
		}
	}

	private class SearchAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Keeps the current query and selects it, so typing replaces it while arrow keys can
			// edit it.
			iSearchField.requestFocusInWindow();
			iSearchField.selectAll();
		}
	}

	/**
	 * Sets the replace flag on every selected row, using the row indices that getSelectedRows
	 * returns.
	 */
	private class ImportResourcesAction extends AbstractAction {

		public ImportResourcesAction() {
			super("Import");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			int[] rows = iTable.getSelectedRows();
			for (int row : rows) {
				Conflict element = iTable.getElementAt(row);
				element.setReplaced(true);
			}
			// Refreshes the select/deselect-all label, because the flags it depends on have just
			// changed.
			updateEnabledState();
			iTable.repaint();
		}
	}

	private class DontImportResourcesAction extends AbstractAction {

		public DontImportResourcesAction() {
			super("Don't Import");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			int[] rows = iTable.getSelectedRows();
			for (int row : rows) {
				Conflict element = iTable.getElementAt(row);
				element.setReplaced(false);
			}
			updateEnabledState();
			iTable.repaint();
		}
	}

	/**
	 * Toggles every row of the model, including rows the filter hides. If any row is unchecked,
	 * all become checked; if all are checked, all become unchecked. For example, flags
	 * true,false,true become true,true,true, and pressing again gives false,false,false.
	 */
	private class ImportAllResourcesAction extends AbstractAction {

		public ImportAllResourcesAction() {
			putValue(NAME, Loc.translate("te.action.deselectall"));
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			boolean containsDeselectedResources = containsDeselectedResources();

			for (int x = 0; x < iModel.getRowCount(); x++) {
				Conflict element = (Conflict) iModel.getValueAt(x, COLUMN_REPLACE);
				element.setReplaced(containsDeselectedResources);
			}

			updateEnabledState();
			iTable.repaint();
		}

		/**
		 * The label describes what the next press will do: Select all while any row is unchecked,
		 * Deselect all otherwise.
		 */
		public void update() {
			if (containsDeselectedResources()) {
				putValue(NAME, Loc.translate("te.action.selectall"));
			} else {
				putValue(NAME, Loc.translate("te.action.deselectall"));
			}
		}

		private boolean containsDeselectedResources() {
			boolean containsDeselectedResources = false;
			// Stops at the first unchecked row; an empty model returns false.
			for (int x = 0; containsDeselectedResources == false && x < iModel.getRowCount(); x++) {
				Conflict element = (Conflict) iModel.getValueAt(x, COLUMN_REPLACE);
				containsDeselectedResources = element.isReplaced() == false;
			}
			return containsDeselectedResources;
		}

	}

	/**
	 * Renames the selected conflicts, using a one-field dialog for a single row and the
	 * add/replace dialog for several rows. The rename is recorded for undo only when the dialog
	 * closes with Yes.
	 */
	private class RenameResourcesAction extends AbstractAction {

		public RenameResourcesAction() {
			super("Rename...");
		}

		@Override
		public void actionPerformed(ActionEvent theActionEvent) {
			int[] rows = iTable.getSelectedRows();
			if (rows.length == 0) {
				return;
			}

			List<Conflict> conflicts = new ArrayList<>(rows.length);
			for (int row : rows) {
				Conflict element = iTable.getElementAt(row);
				conflicts.add(element);
			}

			Window window = TE_TImportConflictsDialog.this;
			if (conflicts.size() == 1) {
				RenameResourceDialog dialog = new RenameResourceDialog(window, conflicts.get(0));
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);
				BG_TOptionPane.Option option = dialog.getOption();

				if (BG_TOptionPane.Option.YES.equals(option)) {
					iUndoManager.addEdit(dialog.getUndoableEdit());
					iTable.repaint();
				}
			} else {
				RenameResourcesDialog dialog = new RenameResourcesDialog(window, conflicts);
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);
				BG_TOptionPane.Option option = dialog.getOption();

				if (BG_TOptionPane.Option.YES.equals(option)) {
					iUndoManager.addEdit(dialog.getUndoableEdit());
					iTable.repaint();
				}
			}
		}
	}

	@SuppressWarnings("serial")
	private class ConflictsPopupMenu extends BG_TPopupMenu {

		@Override
		public void show(Component invoker, int x, int y) {
			// The menu is rebuilt each time it opens, so it always holds the same actions, in the
			// same order.
			removeAll();
			add(iImportResourcesAction);
			add(iDontImportResourcesAction);

			addSeparator();

			add(iCompareResourcesAction);

			super.show(invoker, x, y);
		}
	}

	/**
	 * Bridges the checkbox renderer and editor to the Conflict replace flag; a null row reads as
	 * checked.
	 */
	private static class ConflictReplaceProvider implements BG_IBooleanConverter<Conflict> {

		private Boolean mNullDefault = Boolean.TRUE;

		@Override
		public Boolean getBoolean(Conflict object) {
			if(object == null) {
				return mNullDefault;
			}

			return object.isReplaced();
		}

		@Override
		public void setBoolean(Conflict object, Boolean value) {
			object.setReplaced(value);
		}
	}

	private void updateEnabledState() {
		// Currently only the select/deselect-all label depends on the flags, so it is the one
		// action refreshed.
		iImportAllResourcesAction.update();
	}

	/**
	 * Exposes one column whose value is the Conflict itself; the table's three visible columns are
	 * drawn from that object by the renderers set up in the constructor.
	 */
	private static class ConflictsTableModel extends AbstractTableModel {

		private List<Conflict> iConflicts;

		public ConflictsTableModel(List<Conflict> theConflicts) {
			// Copies the list, so later changes to the caller's list do not affect the rows.
			iConflicts = new ArrayList<>(theConflicts);
		}

		@Override
		public int getRowCount() {
			return iConflicts.size();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public Object getValueAt(int row, int column) {
			return iConflicts.get(row);
		}
	}

	private static boolean containsErrors(Vector<Hashtable<String, Object>> theConflicts) {
		for (Hashtable<String, Object> conflict : theConflicts) {
			// A missing CBI value counts as importable; only an explicit Boolean.FALSE counts as
			// an error.
			Boolean canBeImported = (Boolean) conflict.get("CBI");

			if (Boolean.FALSE.equals(canBeImported)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * In error mode (cannotImport true) only entries whose CBI is false are kept. For example, CBI
	 * values false,null,true yield one row. Outside error mode, every entry that has a CMD is
	 * kept.
	 */
	private static List<Conflict> getConflicts(Vector<Hashtable<String, Object>> theSource, boolean cannotImport) {
		List<Conflict> target = new ArrayList<>(theSource.size());
		for (Map<String, Object> map : theSource) {
			Boolean canBeImported = (Boolean) map.get("CBI");
			if (canBeImported == null) {
				canBeImported = Boolean.TRUE;
			}

			if (canBeImported && cannotImport) {
				continue;
			}

			String command = (String) map.get("CMD");
			if (command == null) {
				continue;
			}

			Conflict con = new Conflict(map);
			target.add(con);
		}
		return target;
	}

	/**
	 * One row of the table, built from a conflict hashtable. Its name is what the table shows,
	 * copies, filters and renames, and its replace flag backs the checkbox.
	 */
	private static class Conflict {

		private String iCommand;
		private Object iTarget;
		private String iMappedTo;
		private boolean iReplace;
		private String iResource;
		private String iName;

		public Conflict(Map<String, Object> conflictMap) {
			Object tgt = conflictMap.get("TGT");
			String cmd = (String) conflictMap.get("CMD");

			// requireNonNull enforces the CMD precondition that getConflicts already checks before
			// building a row.
			iCommand = Objects.requireNonNull(cmd);
			iReplace = true;
			iTarget = tgt;
			iResource = getTypeFromCommand(iCommand);
			// The name starts as the target's toString, or empty when there is no target.
			iName = (iTarget != null)?iTarget.toString():"";

			// Smart names and tickets show only the last path segment; for example "dir/sub/Foo"
			// becomes "Foo", while getTarget keeps the full value.
			if (iCommand.equals("AddSn")) {
				iName = substringAfterLastSlash(iName);
			} else if (iCommand.equals("AddTicket")) {
				iName = substringAfterLastSlash(iName);
			}


			Boolean canBeImported = (Boolean) conflictMap.get("CBI");
			if (canBeImported == null) {
				canBeImported = Boolean.TRUE;
			}

			// conflicts that cannot be imported show the translated error text as name
			if (!canBeImported) {
				// MSG is itself a table holding a message key under MSG and its arguments under
				// Args, which translate combines into the displayed text.
				Hashtable<String, Object> error = (Hashtable<String, Object>) conflictMap.get("MSG");
				if (error != null) {
					iName = translate(error);
				}
			}
		}

		public Object getTarget() {
			return iTarget;
		}

		public String getCommand() {
			return iCommand;
		}

		public String getResource() {
			return iResource;
		}

		public String getName() {
			return iName;
		}

		public void setName(String theName) {
			iName = theName;
		}

		public void setReplaced(boolean r) {
			iReplace = r;
		}
		public boolean isReplaced() {
			return iReplace;
		}
	}

	private static String translate(Hashtable<String, Object> theErrorMessage) {
		// Formats the translated message key with the Args vector as its arguments.
		String s = Loc.translateV((String) theErrorMessage.get("MSG"), (Vector) theErrorMessage.get("Args"));
		return s;
	}

	/**
	 * Returns the text after the last slash: "a/b/Name" gives "Name" and "a/" gives "". A slash
	 * only at index 0 leaves the input unchanged, so "/Name" stays "/Name".
	 */
	private static String substringAfterLastSlash(String target) {
		String newTarget = target;
		int index = target.lastIndexOf('/');
		if (index > 0 && target.length() > index) {
			newTarget = target.substring(index + 1);
		}
		return newTarget;
	}

	/**
	 * Maps known commands to translated resource type labels; any other command is shown as the
	 * raw command string.
	 */
	private static String getTypeFromCommand(String command) {
		String type = command;
		if (command.equals("AddSn")) {
			type = Loc.translate("te.ow.impsn");
		} else if (command.equals("AddTicket")) {
			type = Loc.translate("te.ow.imptic");
		} else if (command.equals("AddTilingTemplate")) {
			type = Loc.translate("te.ow.imptt");
		} else if (command.equals("AddPrc")) {
			type = Loc.translate("te.ow.impprc");
		} else if (command.equals("AddAAL")) {
			type = Loc.translate("te.ow.impaal");
		} else if (command.equals("AddPAL")) {
			type = Loc.translate("te.ow.imppal");
		} else if (command.equals("AddMark")) {
			type = Loc.translate("te.ow.impmark");
		} else if (command.equals("AddDynamicMark")) {
			type = Loc.translate("te.ow.impdynmark");
		} else if (command.equals("AddCadFile")) {
			type = Loc.translate("te.ow.impcad");
		} else if (command.equals("AddGVFile")) {
			type = Loc.translate("te.ow.impgv");
		} else if (command.equals("AddDFSCuttingWorkflow")) {
			type = Loc.translate("te.ow.impcutwf");
		} else if (command.equals("CopyFile")) {
			type = Loc.translate("te.ow.impfile");
		}
		return type;
	}

	private class CompareResourcesAction extends AbstractAction {

		public CompareResourcesAction() {
			super("Compare");
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			// Comparison needs exactly one selected row, and only smart name conflicts, which have
			// the AddSn command, can be compared.
			int[] selected = iTable.getSelectedRows();

			//only compare 1 selection
			if (selected.length != 1) {
				return;
			}

			int row = selected[0];
			Conflict conflict = iTable.getElementAt(row);

			//only smart name conflicts can be compared
			if (!"AddSn".equals(conflict.getCommand())) {
				return;
			}

			// The proxy reads local smart names and is also handed to the compare dialog.
			PL_TSNProxy proxy = new PL_TSNProxy((PL_TProxyProvider) BG_TResourceContainer.getInstance());

			String name = conflict.getName();

			// The full target is the key used to look up the packaged tree, while the short
			// displayed name, possibly renamed by the user, is used to look up the local smart
			// name.
			String targetName = (String) conflict.getTarget();
			BG_TTree targetTree = getSmartName(targetName);
			// Nothing is shown when the package holds no matching tree.
			if (targetTree == null) {
				return;
			}

			PL_TSNName conflictSnName = toSnName(targetName, targetTree);
			PL_TSNName localSnName = proxy.getSmartName(name);
			PL_TSNEditDialog.compare(TE_TImportConflictsDialog.this, localSnName, conflictSnName, proxy, null);
		}

		/**
		 * Wraps the packaged tree as a global, non-system smart name under its full target name.
		 */
		private PL_TSNName toSnName(String name, BG_TTree tree) {
			String scope = "Global";
			boolean isSystem = false;
			Hashtable<String, Object> data = createHashtable(tree);
			return new PL_TSNName(scope, isSystem, name, data);
		}

		private Hashtable<String, Object> createHashtable(BG_TTree tree) {
			String[] children = tree.GetChildrenList();
			Hashtable<String, Object> hashtable = new Hashtable<>(children.length);
			for (String name : children) {
				Object value = tree.GetDataOfChild(name);
				// Children with null data are skipped, since a Hashtable cannot store null values.
				if (value != null) {
					hashtable.put(name, value);
				}
			}
			return hashtable;
		}
	}

	/**
	 * Stores the conflicts and their old and new names as parallel lists, index by index. Undo
	 * writes back the old names and redo writes back the new ones.
	 */
	private class RenameUndoableEdit extends AbstractUndoableEdit {

		private List<Conflict> iConflicts;
		private List<String> iOldNames;
		private List<String> iNewNames;

		public RenameUndoableEdit(List<Conflict> theConflicts, List<String> theOldNames, List<String> theNewNames) {
			iConflicts = theConflicts;
			iOldNames = theOldNames;
			iNewNames = theNewNames;
		}

		@Override
		public void undo() throws CannotUndoException {
			// super.undo checks and updates the edit's state and throws CannotUndoException when
			// the edit cannot be undone, so the names change only after that check passes.
			super.undo();

			for (int x = 0; x < iConflicts.size(); x++) {
				Conflict conflict = iConflicts.get(x);
				conflict.setName(iOldNames.get(x));
			}
			iTable.repaint();
		}

		@Override
		public void redo() throws CannotUndoException {
			// super.redo performs the matching state check before the new names are applied again.
			super.redo();

			for (int x = 0; x < iConflicts.size(); x++) {
				Conflict conflict = iConflicts.get(x);
				conflict.setName(iNewNames.get(x));
			}
			iTable.repaint();
		}

	}

	private class ConflictDictionary implements BG_IDictionary<Conflict> {
		@Override
		public Object get(Conflict c, String k) {
			// Answers the two keys given to the scope editor; any other key yields null.
			if("resource".equals(k)) return c.getResource();
			if("name".equals(k)) return c.getName();
			return null;
		}
	}

	/**
	 * Modal dialog that renames one conflict. Its Yes handler applies the new name and keeps an
	 * undo edit for the caller to fetch after the dialog closes.
	 */
	private class RenameResourceDialog extends BG_TOptionDialog {

		private Conflict iConflict;
		private BG_TTextField iName;
		private UndoableEdit iUndoableEdit;

		public RenameResourceDialog(Window window, Conflict conflict) {
			super(window);

			setModal(true);
			setTitle("Rename Resource");

			iConflict = conflict;

			iName = new BG_TTextField(20);
			iName.setText(iConflict.getName());

			String infoString = "Enter a new name for the resource " + iConflict.getName() + ":";

			BG_TTitledContainer tc = new BG_TTitledContainer(infoString, iName);

			BG_TPageBox pageBox = new BG_TPageBox();
			pageBox.add(tc, "Horizontal");

			setContent(pageBox);

			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);

			pack();
			setMinimumSize(getPreferredSize());
		}

		public UndoableEdit getUndoableEdit() {
			return iUndoableEdit;
		}

		@Override
		public void yes() {
			// Commits any pending text edit before reading the field, so the name last typed is
			// used.
			BG_TSwingUtilities.commitWindow(this);

			String oldName = iConflict.getName();
			String newName = iName.getText();

			iConflict.setName(newName);

			// Built from the old and new name captured before super.yes closes the dialog; the
			// edit stays null if the dialog is cancelled.
			iUndoableEdit = new RenameUndoableEdit(Collections.singletonList(iConflict), Collections.singletonList(oldName), Collections.singletonList(newName));

			super.yes();
		}

	}

	/**
	 * Modal dialog that renames several conflicts at once, either by adding text before or after
	 * each name or by a find-and-replace. A live example label shows the result on the first
	 * selected name.
	 */
	private class RenameResourcesDialog extends BG_TOptionDialog {

		private List<Conflict> iConflicts;
		private BG_TComboBox<BG_TLocalizedValue<String>> iOperator;
		private BG_TComboBox<BG_TLocalizedValue<String>> iPlace;
		private BG_TTextField iFindTextField;
		private BG_TTextField iReplaceWithTextField;
		private BG_TTextField iAddTextField;
		private BG_TLineBox iAddOptionsPanel;
		private BG_TLineBox iReplaceOptionsPanel;
		private String iExampleFile;
		private BG_TLabel iExample;
		private UndoableEdit iUndoableEdit;

		public RenameResourcesDialog(Window parent, List<Conflict> conflicts) {
			super(parent);

			setModal(true);
			setTitle("Rename Resources");

			iConflicts = conflicts;

			// The example always uses the first selected conflict's name; the caller opens this
			// dialog only for two or more rows, so the list is never empty.
			iExampleFile = conflicts.get(0).getName();

			@SuppressWarnings("unchecked")
			BG_TLocalizedValue [] items = {
					new BG_TLocalizedValue<String>("add", "Add Text"),
					new BG_TLocalizedValue<String>("replace", "Replace Text")
			};
			iOperator = new BG_TComboBox<BG_TLocalizedValue<String>>(items);

			@SuppressWarnings("unchecked")
			BG_TLocalizedValue [] placeItems = {
					new BG_TLocalizedValue<String>("before", "before name"),
					new BG_TLocalizedValue<String>("after", "after name")
			};
			iPlace = new BG_TComboBox<BG_TLocalizedValue<String>>(placeItems);

			iAddTextField = new BG_TTextField(10);
			iAddOptionsPanel = new BG_TLineBox();
			iAddOptionsPanel.add(new JLabel("Add "));
			iAddOptionsPanel.add(iAddTextField);
			iAddOptionsPanel.add(new JLabel(" "));
			iAddOptionsPanel.add(iPlace, "None");

			iFindTextField = new BG_TTextField(10);
			iReplaceWithTextField = new BG_TTextField(10);
			iReplaceOptionsPanel = new BG_TLineBox();
			iReplaceOptionsPanel.add(new JLabel("Find: "));
			iReplaceOptionsPanel.add(iFindTextField);

			iReplaceOptionsPanel.add(Box.createHorizontalStrut(23));
			iReplaceOptionsPanel.add(new JLabel("Replace with: "));
			iReplaceOptionsPanel.add(iReplaceWithTextField);

			iReplaceOptionsPanel.setVisible(false);

			iExample = new BG_TLabel("Example: ");
			iExample.setMinimumWidth(0);
			iExample.setAutoCreateDefaultToolTipText(true);

			// The overlay layout stacks both option panels in one place, and update keeps only the
			// one matching the chosen operator visible.
			JPanel centerPanel = new JPanel(new BG_TOverlayLayout());
			centerPanel.setOpaque(false);
			centerPanel.add(iAddOptionsPanel);
			centerPanel.add(iReplaceOptionsPanel);

			BG_TLineBox operatorPanel = new BG_TLineBox();
			operatorPanel.add(iOperator, "None");

			BG_TPageBox pageBox = new BG_TPageBox(10);
			pageBox.add(operatorPanel, "Horizontal");
			pageBox.add(centerPanel, "Horizontal");
			pageBox.add(iExample, "Horizontal");

			setContent(pageBox);

			getYesButton().setText(Loc.translate("applications.caption.RENAME"));
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);

			ChangeHandler changeHandler = new ChangeHandler();
			iOperator.addActionListener(changeHandler);
			iPlace.addActionListener(changeHandler);
			iAddTextField.getDocument().addDocumentListener(changeHandler);
			iFindTextField.getDocument().addDocumentListener(changeHandler);
			iReplaceWithTextField.getDocument().addDocumentListener(changeHandler);

			pack();
			setMinimumSize(getPreferredSize());
			// Runs once after layout to show the add panel and the first example, before any
			// change event fires.
			update();
		}

		public UndoableEdit getUndoableEdit() {
			return iUndoableEdit;
		}

		@Override
		public void yes() {
			BG_TSwingUtilities.commitWindow(this);

			List<String> nameBeforeList = new ArrayList<>(iConflicts.size());
			List<String> nameAfterList = new ArrayList<>(iConflicts.size());

			// Each rename is applied at once and both names are stored at the same index, which
			// RenameUndoableEdit relies on.
			for (Conflict conflict : iConflicts) {
				String nameBefore = conflict.getName();
				String nameAfter = rename(nameBefore);
				conflict.setName(nameAfter);

				nameBeforeList.add(nameBefore);
				nameAfterList.add(nameAfter);
			}

			iUndoableEdit = new RenameUndoableEdit(iConflicts, nameBeforeList, nameAfterList);
			super.yes();
		}

		private void update() {
			BG_TLocalizedValue<String> selectedItem = (BG_TLocalizedValue<String>) iOperator.getSelectedItem();
			// Exactly one panel is visible, since the operator is always either add or replace.
			iAddOptionsPanel.setVisible("add".equals(selectedItem.get()));
			iReplaceOptionsPanel.setVisible("replace".equals(selectedItem.get()));

			String newName = rename(iExampleFile);
			iExample.setText("Example: " + newName);
		}

		/**
		 * Add mode: "v1" with place before gives "v1Name" and place after gives "Namev1". Replace
		 * mode matches the find text literally and case-insensitively and inserts the replacement
		 * literally, so find "ab" and replace "Z" turn "AbxAB" into "ZxZ". An empty find text
		 * matches between every character, so "ab" with "-" becomes "-a-b-".
		 */
		private String rename(String name) {
			BG_TLocalizedValue<String> selectedItem = (BG_TLocalizedValue<String>) iOperator.getSelectedItem();
			if ("add".equals(selectedItem.get())) {
				BG_TLocalizedValue<String> placeSelectedItem = (BG_TLocalizedValue<String>) iPlace.getSelectedItem();
				String addString = iAddTextField.getText();
				String addedName = name;
				if ("before".equals(placeSelectedItem.get())) {
					addedName = addString + addedName;
				} else if ("after".equals(placeSelectedItem.get())) {
					addedName += addString;
				}
				return addedName;
			} else if ("replace".equals(selectedItem.get())) {
				String findString = iFindTextField.getText();
				String replaceWithString = iReplaceWithTextField.getText();
				return name.replaceAll("(?i)" + Pattern.quote(findString), Matcher.quoteReplacement(replaceWithString));
			}
			return name;
		}

		/**
		 * Every combo change and every text edit recomputes the panel visibility and the example
		 * label.
		 */
		private class ChangeHandler implements ActionListener, DocumentListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				update();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				update();
			}
		}
	}
}
