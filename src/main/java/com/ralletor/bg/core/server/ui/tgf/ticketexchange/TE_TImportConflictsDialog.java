/*
 * Shows the import commands that clash with existing local data and lets the user decide, row by
 * row, which of them to import. Each command status map (keys CMD, TGT, CBI, MSG) becomes a
 * mutable Conflict row, and the table model, checkbox column, popup actions, rename dialogs and
 * undo edits all read and change those same objects. If any status has CBI false, only those rows
 * are listed, the dialog offers no Replace choice, and canImport returns false. A search field
 * builds a predicate that ConflictDictionary answers, and the predicate filters the rows. After
 * the dialog closes, the caller reads canImport and getIgnoredResources, which reports the
 * unchecked rows.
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
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;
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
import java.io.InputStream;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * Dialog listing the import commands that are in conflict with the existing local data.
 */
public class TE_TImportConflictsDialog extends BG_TAlertDialog {

	static {
		// Runs once when the class loads, so the ticketexchange entries are registered before any
		// instance translates its te.* keys.
		Loc.addDatabase("ticketexchange");
	}

	/**
	 * View column indices. The model reports one column whose cell is the whole Conflict, and each
	 * view column's renderer and comparator pull a different field out of it.
	 */
	private static final int COLUMN_REPLACE = 0;
	private static final int COLUMN_TYPE = 1;
	private static final int COLUMN_VALUE = 2;

	private File iZipFile;
	private BG_TSearchField iSearchField;
	private BG_TListTable<Conflict> iTable;
	private ConflictsTableModel iModel;
	/**
	 * True when any command status has CBI set to false. It decides which rows appear, the message
	 * text, which buttons are shown, and that canImport returns false.
	 */
	private boolean iContainsErrors;
	private ImportResourcesAction iImportResourcesAction;
	private DontImportResourcesAction iDontImportResourcesAction;
	private ImportAllResourcesAction iImportAllResourcesAction;
	private RenameResourcesAction iRenameResourcesAction;
	private CompareResourcesAction iCompareResourcesAction;
	private UndoManager iUndoManager;
	/**
	 * Gets a ConflictDictionary below, so predicates built from the search field can look up a
	 * row's resource and name.
	 */
	private BG_TPredicateEvaluator<Conflict> iPredicateEvaluator;

	public TE_TImportConflictsDialog(Window pParent, File pZipFile, Vector<Hashtable<String, Object>> pCmdStatusList) {
		super(pParent);
		setResizable(true);
		setTitle(Loc.translate("te.tit.importwarn"));

		iZipFile = pZipFile;
		iImportResourcesAction = new ImportResourcesAction();
		iDontImportResourcesAction = new DontImportResourcesAction();
		iImportAllResourcesAction = new ImportAllResourcesAction();
		iRenameResourcesAction = new RenameResourcesAction();
		iCompareResourcesAction = new CompareResourcesAction();
		iUndoManager = new UndoManager();

		// Must be worked out before getConflicts, because it turns on errors-only mode there.
		iContainsErrors = containsErrors(pCmdStatusList);

		// Set message and info
		String message;
		String info;
		if (iContainsErrors) {
			message = Loc.translate("te.import.cannotimport.message");
			info = Loc.translate("te.import.cannotimport.info");
		} else {
			message = Loc.translate("te.import.alreadyexistsmultiple.message");
			info = Loc.translate("te.import.alreadyexistsmultiple.info");
		}

		setMessage(message);
		setInfo(info);

		// For example, with statuses whose CBI is true, false and missing, iContainsErrors is true
		// and only the false one becomes a row. With no false CBI, every status that has a CMD
		// becomes a row.
		List<Conflict> conflicts = TE_TImportConflictsDialog.getConflicts(pCmdStatusList, iContainsErrors);
		ConflictReplaceProvider replaceProvider = new ConflictReplaceProvider();

		// Initialize search field
		iSearchField = new BG_TSearchField();
		// These are the only two keys ConflictDictionary answers. Any other key evaluates to null.
		String[] properties = { "resource", "name" };
		BG_TScopeEditor scopeEditor = new BG_TScopeEditor(properties, properties);
		scopeEditor.setSearchField(iSearchField);
		scopeEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler());
		iPredicateEvaluator = new BG_TPredicateEvaluator<Conflict>();
		iPredicateEvaluator.setDictionary(new ConflictDictionary());

		// Initialize table
		iModel = new ConflictsTableModel(conflicts);
		iTable = new BG_TListTable<Conflict>(iModel);
		iTable.setVisibleRowCount(10);
		iTable.setColumnCount(3);
		iTable.setComponentPopupMenu(new ConflictsPopupMenu());
		// Copying rows puts the displayed name text, not the whole command data, on the clipboard.
		iTable.setTransferHandler(new BG_TTableCopyTextTransferHandler(pElement -> ((Conflict)pElement).getName()));

		TableColumn replaceColumn = iTable.getColumnModel().getColumn(COLUMN_REPLACE);
		replaceColumn.setHeaderValue(Loc.translate("te.col.import"));
		replaceColumn.setCellRenderer(new BG_TCheckBoxTableCellRenderer(replaceProvider));
		replaceColumn.setCellEditor(new BG_TCheckBoxCellEditor(replaceProvider));
		// Sorting the import column reads the same replace flag that the checkbox shows.
		iTable.setComparator(COLUMN_REPLACE, new BG_TBooleanComparator(replaceProvider));

		// Pins the checkbox column to its preferred width, so widening the dialog never widens it.
		int checkWidth = iTable.getPreferredColumnWidth(COLUMN_REPLACE);
		replaceColumn.setMaxWidth(checkWidth);
		replaceColumn.setWidth(checkWidth);

		TableColumn typeColumn = iTable.getColumnModel().getColumn(COLUMN_TYPE);
		typeColumn.setHeaderValue(Loc.translate("te.col.resource"));
		typeColumn.setCellRenderer(new BG_TFormattedTableCellRenderer(x -> ((Conflict)x).getResource()));
		typeColumn.setWidth(iTable.getPreferredColumnWidth(COLUMN_TYPE));
		// Rows with the same resource type are ordered by name as a tiebreaker.
		iTable.setComparator(COLUMN_TYPE,
				new BG_TCompoundComparator(new BG_TTextComparator(x -> ((Conflict)x).getResource()), new BG_TTextComparator(x -> ((Conflict)x).getName())));

		TableColumn targetColumn = iTable.getColumnModel().getColumn(COLUMN_VALUE);
		targetColumn.setHeaderValue(Loc.translate("te.col.nam"));
		targetColumn.setPreferredWidth(400);
		targetColumn.setCellRenderer(new BG_TFormattedTableCellRenderer(x -> ((Conflict)x).getName()));
		iTable.setComparator(COLUMN_VALUE, new BG_TTextComparator(x -> ((Conflict)x).getName()));

		iTable.selectColumnHeader(COLUMN_TYPE);
		iTable.getTableHeader().setResizingColumn(targetColumn);

		Dimension d = iTable.getPreferredScrollableViewportSize();
		// Widens the viewport by half its preferred width, for example from 600 to 900 pixels.
		d.width += d.width / 2;
		iTable.setPreferredScrollableViewportSize(d);

		BG_TScrollPane scrollPane = new BG_TScrollPane(iTable);

		BG_TLineBox lineBox = new BG_TLineBox();
		lineBox.add(Box.createGlue());
		lineBox.add(iSearchField);

		BG_TPageBox optionalContent = new BG_TPageBox(5);
		optionalContent.add(lineBox, "Horizontal");
		optionalContent.add(scrollPane, "Both");

		setOptionalContent(optionalContent);

		// In error mode only the Yes button is shown. Otherwise Yes is relabelled Replace, and
		// Cancel becomes the default button, so the default choice replaces nothing.
		if (iContainsErrors) {
			getYesButton().setVisible(true);
		} else {
			getYesButton().setText(Loc.translate("te.button.replace"));
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			setDefaultButton(getCancelButton());
		}

		getHelpButton().addActionListener(new HelpAction());
		getHelpButton().setVisible(true);

		iTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());

		// Register undo-redo actions
		getRootPane().getActionMap().put("undo", new UndoAction());
		getRootPane().getActionMap().put("redo", new RedoAction());

		// The menu shortcut mask is the platform's usual command modifier. Shortcut+Z undoes,
		// Shortcut+Shift+Z redoes, and on Windows Shortcut+Y also redoes.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "undo");
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK), "redo");
		if (BG_TSystem.WINDOWS) {
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "redo");
		}

		// Find & search by category
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
			"findAction");

		getRootPane().getActionMap().put("findAction", new FindAction());
		// The masks are separate bits, so adding them with + gives the same result as OR.
		// Shortcut+Alt+F keeps the search text and selects it, while plain Shortcut+F clears it.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.ALT_DOWN_MASK),
			"searchAction");
		getRootPane().getActionMap().put("searchAction", new SearchAction());

		// Must come after the actions and the table exist. It sets their first enabled states and
		// the Select All or Deselect All label.
		updateEnabledState();

		// pack uses getPreferredSize, which enforces at least 720x550. That packed size then
		// becomes the minimum, so the dialog can grow but not shrink.
		pack();
		setMinimumSize(getSize());
		setLocationRelativeTo(null);
	}

	/**
	 * Returns whether the resources can be imported, ignoring any conflicting resources that user chose to not import.
	 */
	public boolean canImport() {
		// Error mode can never import. Otherwise only the Yes (Replace) button counts as consent;
		// closing or Cancel does not.
		if (iContainsErrors) {
			return false;
		}

		return BG_TOptionPane.Option.YES.equals(getOption());
	}

	/**
	 * Returns the command data of the resources that the user chose to ignore; i.e. to not import.
	 */
	public List<Map<String, Object>> getIgnoredResources() {
		// Walks the model, not the filtered view, so rows hidden by the search still count. Each
		// entry is the original status map that was passed to Conflict.
		List<Map<String, Object>> ignoredResources = new ArrayList<>();
		int count = iModel.getRowCount();
		for (int i = 0; i < count; i++) {
			// The model ignores the column index and returns the Conflict for the row.
			Conflict conflict = (Conflict)iModel.getValueAt(i, 0);
			if (conflict.isReplaced()) {
				continue;
			}

			ignoredResources.add(conflict.getData());
		}

		return ignoredResources;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();

		d.width = Math.max(720, d.width);
		d.height = Math.max(550, d.height);

		return d;
	}

	private static boolean containsErrors(Vector<Hashtable<String, Object>> pCmdStatusList) {
		for (Hashtable<String, Object> commandStatus : pCmdStatusList) {
			// A missing CBI is not an error here, because only an explicit FALSE counts. A value
			// of any other type fails the cast.
			Boolean canBeImported = (Boolean)commandStatus.get("CBI");
			if (Boolean.FALSE.equals(canBeImported)) {
				return true;
			}
		}

		return false;
	}

	private static List<Conflict> getConflicts(Vector<Hashtable<String, Object>> pCmdStatusList, boolean pErrorsOnly) {
		List<Conflict> conflicts = new ArrayList<>(pCmdStatusList.size());

		for (Hashtable<String, Object> commandStatus : pCmdStatusList) {
			Boolean canBeImported = (Boolean)commandStatus.get("CBI");
			// A missing CBI is treated as importable, matching containsErrors.
			if (canBeImported == null) {
				canBeImported = true;
			}

			// In errors-only mode, importable commands are skipped, leaving only the ones that
			// cannot be imported.
			if (canBeImported && pErrorsOnly) {
				continue;
			}

			String command = (String)commandStatus.get("CMD");
			// Statuses without a command are dropped here, because the Conflict constructor
			// rejects a null CMD.
			if (command == null) {
				continue;
			}

			Conflict conflict = new Conflict(commandStatus);
			conflicts.add(conflict);
		}

		return conflicts;
	}

	private static String translate(Hashtable<String, Object> pData) {
		// The map's MSG entry is the key to translate and Args holds its arguments. Both casts are
		// unchecked.
		return Loc.translateV((String)pData.get("MSG"), (Vector<String>)pData.get("Args"));
	}

	private static String substringAfterLastSlash(String pString) {
		String result = pString;

		// For example, "a/b/c" gives "c". "/x" stays "/x" because a slash at index 0 is ignored.
		// "a/" gives an empty string. A string with no slash is returned as it is.
		int pos = pString.lastIndexOf('/');
		if (pos > 0 && pString.length() > pos) {
			result = pString.substring(pos + 1);
		}

		return result;
	}

	private static String getTypeFromCommand(String pCommand) {
		if (pCommand.equals("AddSn")) {
			return Loc.translate("te.ow.impsn");
		} else if (pCommand.equals("AddTicket")) {
			return Loc.translate("te.ow.imptic");
		} else if (pCommand.equals("AddTilingTemplate")) {
			return Loc.translate("te.ow.imptt");
		} else if (pCommand.equals("AddPrc")) {
			return Loc.translate("te.ow.impprc");
		} else if (pCommand.equals("AddAAL")) {
			return Loc.translate("te.ow.impaal");
		} else if (pCommand.equals("AddPAL")) {
			return Loc.translate("te.ow.imppal");
		} else if (pCommand.equals("AddMark")) {
			return Loc.translate("te.ow.impmark");
		} else if (pCommand.equals("AddDynamicMark")) {
			return Loc.translate("te.ow.impdynmark");
		} else if (pCommand.equals("AddCadFile")) {
			return Loc.translate("te.ow.impcad");
		} else if (pCommand.equals("AddGVFile")) {
			return Loc.translate("te.ow.impgv");
		} else if (pCommand.equals("AddDFSCuttingWorkflow")) {
			return Loc.translate("te.ow.impflexoresource");
		} else if (pCommand.equals("CopyFile")) {
			return Loc.translate("te.ow.impfile");
		} else {
			return pCommand;
		}
	}

	private static String decodeSmartName(String pName) {
		// The escapes are replaced in this order with %25 last, so "%2520" becomes the literal
		// text "%20" rather than a space.
		return pName.replace("%20", " ")
			.replace("%3C", "<")
			.replace("%3E", ">")
			.replace("%2F", "/")
			.replace("%25", "%");
	}

	/**
	 * Opens the zip again on every call and scans each entry named importsn_*.cfs. Each such
	 * stream starts with a filename object. The first entry whose filename equals pName has its
	 * next object returned as the tree. A failing entry is printed and the scan moves on, and null
	 * means no zip was given or nothing matched.
	 */
	private BG_TTree getSmartName(String pName) {
		if (iZipFile == null) {
			return null;
		}

		try (ZipFile zipFile = new ZipFile(iZipFile)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}

				String entryName = entry.getName();
				if (entryName == null || !entryName.startsWith("importsn_") || !entryName.endsWith(".cfs")) {
					continue;
				}

				try {
					InputStream is = zipFile.getInputStream(entry);
					BG_THumanReadableInputStream stream = new BG_THumanReadableInputStream(is);

					Object filename = stream.ReadObject();
					// pName is the full target path, not the shortened display name, and it must
					// match the stored filename exactly.
					if (!pName.equals(filename)) {
						continue;
					}

					return (BG_TTree)stream.ReadObject();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Selected rows are view indices, which getElementAt maps through sorting and filtering. For
	 * example, selecting one checked row and one unchecked row enables both Import and Don't
	 * Import, while Compare needs exactly one selected AddSn row.
	 */
	private void updateEnabledState() {
		boolean hasSelectedReplaced = false;
		boolean hasSelectedNotReplaced = false;
		boolean hasSelectedSmartName = false;

		int[] selectedRows = iTable.getSelectedRows();
		for (int row : selectedRows) {
			Conflict conflict = iTable.getElementAt(row);
			if (conflict.isReplaced()) {
				hasSelectedReplaced = true;
			} else {
				hasSelectedNotReplaced = true;
			}

			if ("AddSn".equals(conflict.getCommand())) {
				hasSelectedSmartName = true;
			}
		}

		iImportResourcesAction.setEnabled(hasSelectedNotReplaced);
		iDontImportResourcesAction.setEnabled(hasSelectedReplaced);
		iCompareResourcesAction.setEnabled(hasSelectedSmartName && selectedRows.length == 1);
		// Refreshes the Select All or Deselect All label from every model row, not just the
		// selection.
		iImportAllResourcesAction.update();
	}

	private class HelpAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent pEvent) {
			BG_THelpManager.getInstance().openContextHelp("ImportTickets");
		}
	}

	private class ImportResourcesAction extends AbstractAction {

		public ImportResourcesAction() {
			super(Loc.translate("te.menuitem.import"));
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			int[] indices = iTable.getSelectedRows();
			for (int idx : indices) {
				Conflict conflict = iTable.getElementAt(idx);
				// Changes to the replace flag are not recorded in iUndoManager; only renames are.
				conflict.setReplaced(true);
			}

			updateEnabledState();
			// The flag lives in Conflict and the model fires no change event, so the table has to
			// be repainted to show the new checkbox state.
			iTable.repaint();
		}
	}

	private class ImportAllResourcesAction extends AbstractAction {

		public ImportAllResourcesAction() {
			// Starts as Deselect All because every Conflict starts checked; update() recomputes
			// the label later.
			putValue(NAME, Loc.translate("te.action.deselectall"));
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			// If any model row is unchecked, all rows are checked; otherwise all are unchecked.
			// Rows hidden by the filter are included.
			boolean selectAll = containsDeselectedResources();
			for (int row = 0; row < iModel.getRowCount(); row++) {
				Conflict conflict = (Conflict)iModel.getValueAt(row, 0);
				conflict.setReplaced(selectAll);
			}

			updateEnabledState();
			iTable.repaint();
		}

		public void update() {
			if (containsDeselectedResources()) {
				putValue(NAME, Loc.translate("te.action.selectall"));
			} else {
				putValue(NAME, Loc.translate("te.action.deselectall"));
			}
		}

		/**
		 * Stops at the first unchecked row. An empty model returns false, so its label reads
		 * Deselect All.
		 */
		private boolean containsDeselectedResources() {
			boolean result = false;
			for (int row = 0; row < iModel.getRowCount(); row++) {
				Conflict conflict = (Conflict)iModel.getValueAt(row, 0);
				boolean deselectedRow = !conflict.isReplaced();
				if (deselectedRow) {
					result = true;
					break;
				}
			}

			return result;
		}
	}

	private class DontImportResourcesAction extends AbstractAction {

		public DontImportResourcesAction() {
			super(Loc.translate("te.menuitem.dontimport"));
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			int[] indices = iTable.getSelectedRows();
			for (int idx : indices) {
				Conflict conflict = iTable.getElementAt(idx);
				conflict.setReplaced(false);
			}

			updateEnabledState();
			iTable.repaint();
		}
	}

	private class CompareResourcesAction extends AbstractAction {

		public CompareResourcesAction() {
			super(Loc.translate("te.menuitem.compare"));
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			int[] indices = iTable.getSelectedRows();
			if (indices.length != 1) {
				return;
			}

			int idx = indices[0];
			Conflict conflict = iTable.getElementAt(idx);
			if (!("AddSn".equals(conflict.getCommand()))) {
				return;
			}

			// Assumes the shared resource container is a PL_TProxyProvider; the cast fails
			// otherwise.
			PL_TSNProxy proxy = new PL_TSNProxy((PL_TProxyProvider)BG_TResourceContainer.getInstance());

			// The local smart name is looked up by the last path segment, left un-decoded. The zip
			// search and the imported name use the full target.
			String name = (String)conflict.getTarget();
			name = substringAfterLastSlash(name);

			BG_TTree extracted = getSmartName((String)conflict.getTarget());
			if (extracted == null) {
				return;
			}
			PL_TSNName smartName1 = toSnName((String)conflict.getTarget(), extracted);
			PL_TSNName smartName2 = proxy.getSmartName(name);
			// The local smart name is passed before the one taken from the import file.
			PL_TSNEditDialog.compare(TE_TImportConflictsDialog.this, smartName2, smartName1, proxy, null);
		}

		private PL_TSNName toSnName(String pDpath, BG_TTree pTree) {
			// The imported name is given the Global category and a false flag, with its data
			// copied from the tree's children.
			String pCatID = "Global";
			String pName = pDpath;
			Hashtable<String, Object> pObjectTable = createHashtable(pTree);

			PL_TSNName smartName = new PL_TSNName(pCatID, false, pName, pObjectTable);
			return smartName;
		}

		private Hashtable<String, Object> createHashtable(BG_TTree pTree) {
			// Children with null data are left out, since a Hashtable cannot hold null values.
			String[] childrenList = pTree.GetChildrenList();
			Hashtable<String, Object> result = new Hashtable<>(childrenList.length);
			for (String item : childrenList) {
				String childName = item;
				Object data = pTree.GetDataOfChild(childName);
				if (data != null) {
					result.put(childName, data);
				}
			}

			return result;
		}
	}

	private class RenameResourcesAction extends AbstractAction {

		public RenameResourcesAction() {
			super("Rename...");
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			// With one row selected, it opens the single-name dialog; with two or more, the batch
			// dialog. With nothing selected, it does nothing.
			int[] indices = iTable.getSelectedRows();
			if (indices.length == 0) {
				return;
			}

			List<Conflict> conflicts = new ArrayList<>(indices.length);
			for (int idx : indices) {
				conflicts.add(iTable.getElementAt(idx));
			}

			TE_TImportConflictsDialog owner = TE_TImportConflictsDialog.this;
			if (conflicts.size() == 1) {
				RenameResourceDialog dialog = new RenameResourceDialog(owner, conflicts.get(0));
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);

				BG_TOptionPane.Option option = dialog.getOption();
				if (BG_TOptionPane.Option.YES.equals(option)) {
					// The dialog has already renamed the rows in its yes(). Only a confirmed
					// rename records an edit, so Cancel leaves names and undo history alone.
					iUndoManager.addEdit(dialog.getUndoableEdit());
					iTable.repaint();
				}
			} else {
				RenameResourcesDialog dialog = new RenameResourcesDialog(owner, conflicts);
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

	private class RenameResourceDialog extends BG_TOptionDialog {
		private Conflict iConflict;
		private BG_TTextField iName;
		private UndoableEdit iUndoableEdit;

		public RenameResourceDialog(Window pParent, Conflict pConflict) {
			super(pParent);
			setModal(true);
			setTitle("Rename Resource");

			iConflict = pConflict;

			iName = new BG_TTextField(20);
			iName.setText(iConflict.getName());

			String message = "Enter a new name for the resource " + iConflict.getName() + ":";
			BG_TTitledContainer titledContainer = new BG_TTitledContainer(message, iName);

			BG_TPageBox content = new BG_TPageBox();
			content.add(titledContainer, "Horizontal");
			setContent(content);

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
			// Called before the field text is read, so whatever commitWindow applies to the
			// window's fields is included.
			BG_TSwingUtilities.commitWindow(this);

			String oldName = iConflict.getName();
			String newName = iName.getText();
			// Any text is accepted, including an empty string.
			iConflict.setName(newName);

			iUndoableEdit = new RenameUndoableEdit(Collections.singletonList(iConflict), Collections.singletonList(oldName), Collections.singletonList(newName));

			super.yes();
		}
	}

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

		public RenameResourcesDialog(Window pParent, List<Conflict> pConflicts) {
			super(pParent);
			setModal(true);
			setTitle("Rename Resources");

			iConflicts = pConflicts;
			// The first conflict's name drives the live example. The constructor needs a non-empty
			// list, which the caller ensures by opening this dialog only for two or more rows.
			iExampleFile = pConflicts.get(0).getName();

			BG_TLocalizedValue<String>[] operatorItems = new BG_TLocalizedValue[] {
				new BG_TLocalizedValue<>("add", "Add Text"),
				new BG_TLocalizedValue<>("replace", "Replace Text"),
			};
			iOperator = new BG_TComboBox<>(operatorItems);

			BG_TLocalizedValue<String>[] placeItems = new BG_TLocalizedValue[] {
				new BG_TLocalizedValue<>("before", "before name"),
				new BG_TLocalizedValue<>("after", "after name"),
			};
			iPlace = new BG_TComboBox<>(placeItems);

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

			// The overlay layout puts both option panels in the same place. update() makes only
			// the one matching the operator visible.
			JPanel optionsPanel = new JPanel(new BG_TOverlayLayout());
			optionsPanel.setOpaque(false);
			optionsPanel.add(iAddOptionsPanel);
			optionsPanel.add(iReplaceOptionsPanel);

			BG_TLineBox comboBox = new BG_TLineBox();
			comboBox.add(iOperator, "None");

			BG_TPageBox pageBox = new BG_TPageBox(10);
			pageBox.add(comboBox, "Horizontal");
			pageBox.add(optionsPanel, "Horizontal");
			pageBox.add(iExample, "Horizontal");

			setContent(pageBox);

			getYesButton().setText(Loc.translate("applications.caption.RENAME"));
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);

			// Any change to the operator, the position or any of the three text fields re-runs
			// update(), so the example always reflects the current settings.
			ChangeHandler changeHandler = new ChangeHandler();
			iOperator.addActionListener(changeHandler);
			iPlace.addActionListener(changeHandler);
			iAddTextField.getDocument().addDocumentListener(changeHandler);
			iFindTextField.getDocument().addDocumentListener(changeHandler);
			iReplaceWithTextField.getDocument().addDocumentListener(changeHandler);

			pack();
			setMinimumSize(getPreferredSize());

			// Runs after pack so the example label shows a real preview from the start.
			update();
		}

		public UndoableEdit getUndoableEdit() {
			return iUndoableEdit;
		}

		@Override
		public void yes() {
			BG_TSwingUtilities.commitWindow(this);

			List<String> oldNames = new ArrayList<>(iConflicts.size());
			List<String> newNames = new ArrayList<>(iConflicts.size());

			// Old and new names are collected in the same order as iConflicts, since
			// RenameUndoableEdit pairs them by index.
			for (Conflict conflict : iConflicts) {
				String oldName = conflict.getName();
				String newName = rename(oldName);
				conflict.setName(newName);

				oldNames.add(oldName);
				newNames.add(newName);
			}

			iUndoableEdit = new RenameUndoableEdit(iConflicts, oldNames, newNames);

			super.yes();
		}

		private void update() {
			BG_TLocalizedValue<String> operator = (BG_TLocalizedValue<String>)iOperator.getSelectedItem();

			iAddOptionsPanel.setVisible("add".equals(operator.get()));
			iReplaceOptionsPanel.setVisible("replace".equals(operator.get()));

			String example = rename(iExampleFile);
			iExample.setText("Example: " + example);
		}

		/**
		 * Add mode with "v2_" before the name turns "ticket" into "v2_ticket". Replace mode
		 * matches the find text literally and ignores case, and the replacement is also literal,
		 * so find "OLD" with "new" turns "old_Old" into "new_new". An empty find text matches
		 * between every character, so "ab" with "-" becomes "-a-b-".
		 */
		private String rename(String pText) {
			BG_TLocalizedValue<String> item = (BG_TLocalizedValue<String>)iOperator.getSelectedItem();
			if ("add".equals(item.get())) {
				BG_TLocalizedValue<String> whereItem = (BG_TLocalizedValue<String>)iPlace.getSelectedItem();
				String str = iAddTextField.getText();
				String result = pText;
				if ("before".equals(whereItem.get())) {
					result = str + result;
				} else if ("after".equals(whereItem.get())) {
					result = result + str;
				}

				return result;

			} else if ("replace".equals(item.get())) {
				String replaceStr = iFindTextField.getText();
				String toReplaceStr = iReplaceWithTextField.getText();
				return pText.replaceAll("(?i)" + Pattern.quote(replaceStr), Matcher.quoteReplacement(toReplaceStr));
			}

			return pText;
		}

		private class ChangeHandler implements ActionListener, DocumentListener {

			@Override
			public void actionPerformed(ActionEvent pEvent) {
				update();
			}

			@Override
			public void insertUpdate(DocumentEvent pEvent) {
				update();
			}

			@Override
			public void removeUpdate(DocumentEvent pEvent) {
				update();
			}

			@Override
			public void changedUpdate(DocumentEvent pEvent) {
				update();
			}
		}
	}

	/**
	 * {@link AbstractUndoableEdit} used for renaming one or multiple conflicts.
	 */
	private class RenameUndoableEdit extends AbstractUndoableEdit {
		/**
		 * The three lists are parallel: index i of each refers to the same conflict.
		 */
		private List<Conflict> iConflicts;
		private List<String> iOldNames;
		private List<String> iNewNames;

		public RenameUndoableEdit(List<Conflict> pConflicts, List<String> pOldNames, List<String> pNewNames) {
			iConflicts = pConflicts;
			iOldNames = pOldNames;
			iNewNames = pNewNames;
		}

		@Override
		public void undo() throws CannotUndoException {
			// The base class throws if this edit cannot be undone now, so names change only when
			// undo is allowed.
			super.undo();

			for (int i = 0; i < iConflicts.size(); i++) {
				Conflict conflict = iConflicts.get(i);
				conflict.setName(iOldNames.get(i));
			}

			// Conflict names fire no events, so a repaint is what shows the restored names.
			iTable.repaint();
		}

		@Override
		public void redo() throws CannotUndoException {
			super.redo();

			for (int i = 0; i < iConflicts.size(); i++) {
				Conflict conflict = iConflicts.get(i);
				conflict.setName(iNewNames.get(i));
			}

			iTable.repaint();
		}
	}

	/**
	 * {@link BG_IDictionary} implementation for the {@link Conflict} model class.
	 */
	private class ConflictDictionary implements BG_IDictionary<Conflict> {

		@Override
		public Object get(Conflict pObject, String pKey) {
			// These keys match the properties given to the scope editor in the constructor.
			if ("resource".equals(pKey)) {
				return pObject.getResource();
			} else if ("name".equals(pKey)) {
				return pObject.getName();
			}

			return null;
		}
	}

	private class ConflictsPopupMenu extends BG_TPopupMenu {

		@Override
		public void show(Component pInvoker, int pX, int pY) {
			// Rebuilt on each show from the shared action objects, so the enabled states set by
			// updateEnabledState appear in the menu.
			removeAll();
			add(iImportResourcesAction);
			add(iDontImportResourcesAction);
			addSeparator();
			add(iCompareResourcesAction);

			super.show(pInvoker, pX, pY);
		}
	}

	private class ListSelectionHandler  implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent pEvent) {
			updateEnabledState();
		}

	}

	private class PredicateChangeHandler implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent pEvent) {
			BG_IPredicate predicate = (BG_IPredicate)pEvent.getNewValue();
			// A missing predicate, or one the evaluator cannot handle, removes the filter and
			// shows every row.
			if (predicate == null || !iPredicateEvaluator.canEvaluate(predicate)) {
				iTable.setFilter(null);
			} else {
				iTable.setFilter(BG_IFilter.filtering(iPredicateEvaluator, predicate));
			}
		}
	}

	private class UndoAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent pEvent) {
			// Checking first avoids the exception UndoManager throws when there is nothing to
			// undo.
			if (iUndoManager.canUndo()) {
				iUndoManager.undo();
			}
		}
	}

	private class RedoAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent pEvent) {
			if (iUndoManager.canRedo()) {
				iUndoManager.redo();
			}
		}
	}

	private class FindAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent pEvent) {
			// Find starts a fresh search by clearing the text; SearchAction keeps the text and
			// selects it.
			iSearchField.setText(null);
			iSearchField.requestFocusInWindow();
		}
	}

	private class SearchAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent pE) {
			iSearchField.requestFocusInWindow();
			iSearchField.selectAll();
		}
	}

	private static class ConflictReplaceProvider implements BG_IBooleanConverter<Conflict> {
		/**
		 * A null element shows as checked.
		 */
		private Boolean mNullDefault = Boolean.TRUE;

		@Override
		public Boolean getBoolean(Conflict pElement) {
			if (pElement == null) {
				return mNullDefault;
			}

			return pElement.isReplaced();
		}

		@Override
		public void setBoolean(Conflict pElement, Boolean pValue) {
			pElement.setReplaced(pValue);
		}
	}

	private static class ConflictsTableModel extends AbstractTableModel {
		private List<Conflict> iConflicts;

		public ConflictsTableModel(List<Conflict> pConflicts) {
			// Copies the list, so the row order belongs to the model, but the Conflict objects are
			// shared with everyone who holds them.
			iConflicts = new ArrayList<>(pConflicts);
		}

		@Override
		public int getRowCount() {
			return iConflicts.size();
		}

		@Override
		public int getColumnCount() {
			// A single column holds the whole Conflict. The table is told to show three columns,
			// and their renderers pull out the fields.
			return 1;
		}

		@Override
		public Object getValueAt(int pRowIndex, int pColumnIndex) {
			Conflict conflict = iConflicts.get(pRowIndex);
			return conflict;
		}
	}

	/**
	 * Adapter for conflict data.
	 */
	private static class Conflict {
		private String iCommand;
		private Object iTarget;
		private String iMappedTo;
		private boolean iReplace;
		private String iResource;
		private String iName;
		private Map<String, Object> iData;

		public Conflict(Map<String, Object> pCommandStatus) {
			// Keeps the original map, which getIgnoredResources hands back as it is.
			iData = pCommandStatus;

			Object target = pCommandStatus.get("TGT");

			String command = (String)pCommandStatus.get("CMD");
			iCommand = Objects.requireNonNull(command);
			// Every conflict starts checked, meaning it will replace the local data unless the
			// user unchecks it.
			iReplace = true;
			iTarget = target;
			iResource = getTypeFromCommand(command);
			// For example, AddSn with target "sn/My%20Name" shows "My Name", and AddTicket with
			// "tickets/a.tkt" shows "a.tkt". Other commands show the full target, and a null
			// target shows an empty string.
			iName = iTarget != null ? iTarget.toString() : "";

			if (command.equals("AddSn")) {
				iName = substringAfterLastSlash(iName);
				iName = decodeSmartName(iName);
			} else if (command.equals("AddTicket")) {
				iName = substringAfterLastSlash(iName);
			}

			Boolean canBeImported = (Boolean)pCommandStatus.get("CBI");
			if (canBeImported == null) {
				canBeImported = true;
			}

			// For a command that cannot be imported, the name column shows the translated reason
			// from the nested MSG map instead of the target. Renaming and copying then work on
			// that text.
			if (!canBeImported) {
				Hashtable<String, Object> translatedResult = (Hashtable<String, Object>)pCommandStatus.get("MSG");
				if (translatedResult != null) {
					iName = TE_TImportConflictsDialog.translate(translatedResult);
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

		public void setName(String pName) {
			iName = pName;
		}

		public void setReplaced(boolean pReplace) {
			iReplace = pReplace;
		}

		public boolean isReplaced() {
			return iReplace;
		}

		public Map<String, Object> getData() {
			return iData;
		}
	}
}
