package com.ralletor.bg.core.server.ui.general;

import au.com.bytecode.opencsv.CSVReader;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.dorviza.utl.bom.BOMInputStream;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Pane to generate a CSV Path variable expression. The user can select a line
 * and a field from a CSV file.
 */
public class BG_TCSVPathGeneratorPane extends JPanel {

	/**
	 * Show the pane in a modal option dialog with a yes and a cancel button.
	 * The dialog is centered on the screen.
	 *
	 * @param parent the parent of the dialog.
	 * @param title  the title of the dialog
	 * @return the Option chosen by the user.
	 * @see #showFloater(java.awt.Window, java.lang.String)
	 */
	public BG_TOptionPane.Option showDialog(Window parent, String title) {
		final BG_TOptionDialog dlg = new BG_TOptionDialog(parent);
		dlg.setTitle(title);
		dlg.setModal(true);
		dlg.setContent(this);
		dlg.getYesButton().setVisible(true);
		dlg.getCancelButton().setVisible(true);
		dlg.pack();
		// The minimum size is pinned to the packed size so the dialog cannot be shrunk below its
		// layout.
		dlg.setMinimumSize(dlg.getPreferredSize());
		dlg.setLocationRelativeTo(null);
		// The dialog is modal, so this blocks until it closes, and getOption then holds the user's
		// choice.
		dlg.setVisible(true);
		return dlg.getOption();
	}

	/**
	 * Show the pane in a small floater dialog at the top right of the screen.
	 * The caller is responsible for adding the update functionality on the
	 * returned dialog. Escape or the menu shortcut + W cancels the floater.
	 *
	 * @param parent the parent of the dialog.
	 * @param title  the title of the dialog
	 * @return the dialog used to show the floater.
	 * @see #showDialog(java.awt.Window, java.lang.String)
	 */
	public BG_TOptionDialog showFloater(Window parent, String title) {
		final BG_TOptionDialog dlg = new BG_TOptionDialog(parent);
		dlg.setTitle(title);
		dlg.getRootPane().putClientProperty("Window.style", "small");

		// Map the escape key and shortcut + W to cancel the dialog
		final int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		dlg.getRootPane().getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
				KeyEvent.VK_ESCAPE, 0), "closeAction");
		dlg.getRootPane().getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
				KeyEvent.VK_W, shortcutMask), "closeAction");
		dlg.getRootPane().getActionMap().put("closeAction", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dlg.cancel();
			}
		});

		dlg.setContent(this);
		dlg.pack();
		dlg.setMinimumSize(dlg.getPreferredSize());
		// Placed at the top right of the screen; x is clamped to 0 when the dialog is wider than
		// the screen.
		dlg.setLocation(Math.max(0, getToolkit().getScreenSize().width - dlg.getSize().width), 0);
		dlg.setVisible(true);

		return dlg;
	}
	private BG_TFormattedTextField mLine;
	private BG_TFormattedTextField mField;
	private BG_TTable mCsvTable;
	private JLabel mCsvTableEmptyLabel;
	private JLabel mCsvTableNotEmptyLabel;
	private int mIgnoreLines = 0;
	private Object mCsv;
	private String mEncoding;
	private String mSeparator;
	private String mQuote;
	private boolean mIgnoreNewlines;
	private boolean mFirstLineContainsFieldNames;

	/**
	 * Creates a new pane.
	 */
	public BG_TCSVPathGeneratorPane() {
		super(new BorderLayout());
		initialize();
	}

	/**
	 * Set the csv source.
	 *
	 * @param csv                         the CSV source: {@link java.io.File}
	 *                                    or a {@link java.lang.String} with the
	 *                                    content of the CSV file.
	 * @param separator                   the CSV separator
	 * @param quote                       the CSV quote
	 * @param ignoreNewlines              true if newlines within a field value
	 *                                    should be ignored
	 * @param firstLineContainsFieldNames true if the first line contains the
	 *                                    field names
	 * @throws Exception
	 */
	public void setCSV(Object csv, String separator, String quote, boolean ignoreNewlines,
					   boolean firstLineContainsFieldNames) throws Exception {
		setCSV(csv, null, separator, quote, ignoreNewlines, firstLineContainsFieldNames);
	}

	/**
	 * Set the csv source.
	 *
	 * @param csv                         the CSV source: {@link java.io.File}
	 *                                    or a {@link java.lang.String} with the
	 *                                    content of the CSV file.
	 * @param encoding                    the CSV encoding. If null or empty,
	 *                                    the default charset of the JVM is
	 *                                    used. A BOM in the file overrules
	 *                                    this setting.
	 * @param separator                   the CSV separator
	 * @param quote                       the CSV quote
	 * @param ignoreNewlines              true if newlines within a field value
	 *                                    should be ignored
	 * @param firstLineContainsFieldNames true if the first line contains the
	 *                                    field names
	 * @throws Exception
	 */
	public void setCSV(Object csv, String encoding, String separator, String quote, boolean ignoreNewlines,
					   boolean firstLineContainsFieldNames) throws Exception {
		// The line can only be chosen when newlines are not ignored.
		mLine.setEnabled(!ignoreNewlines);
		mField.setEnabled(true);

		// Remember the current field column widths so they can be reused for
		// the new csv source.
		int[] initialWidths = new int[mCsvTable.getColumnCount()];
		for (int i = 0; i < mCsvTable.getColumnCount(); i++) {
			initialWidths[i] = mCsvTable.getColumnModel().getColumn(i).getWidth();
		}

		// Set the new CSV source.
		((CsvTableModel) mCsvTable.getModel()).setCSV(csv, encoding, separator, quote, ignoreNewlines,
				firstLineContainsFieldNames);

		// Store the new csv data
		mCsv = csv;
		mEncoding = encoding;
		mSeparator = separator;
		mQuote = quote;
		mIgnoreNewlines = ignoreNewlines;
		mFirstLineContainsFieldNames = firstLineContainsFieldNames;

		// Keep field columns widths
		if (mCsvTable.getColumnCount() == initialWidths.length) {
			for (int i = 0; i < mCsvTable.getColumnCount(); i++) {
				mCsvTable.getColumnModel().getColumn(i).setPreferredWidth(initialWidths[i]);
			}
		} else {
			updateFieldSizes();
		}

		// Without a source, lock the fields.
		if (csv == null) {
			mLine.setEnabled(false);
			mField.setEnabled(false);
		}

		// Show the drop hint for an empty table, otherwise the selection hint
		if (mCsvTable.getRowCount() > 0) {
			((CardLayout) mCsvTableNotEmptyLabel.getParent().getLayout()).show(mCsvTableNotEmptyLabel.getParent(),
					"CSVTableNotEmpty");
		} else {
			((CardLayout) mCsvTableEmptyLabel.getParent().getLayout()).show(mCsvTableEmptyLabel.getParent(),
					"CSVTableEmpty");
		}
	}

	/**
	 * Returns the csv source.
	 * <p/>
	 * @return the CSV source of type {@link java.io.File} or the CSV content
	 * {@link java.lang.String}.
	 */
	public Object getCSVSource() {
		return mCsv;
	}

	/**
	 * @return The selected line of the csv table or -1.
	 */
	public int getSelectedLine() {
		// An empty line field gives -1.
		return (mLine.getValue() == null
				? -1
				: ((Number) mLine.getValue()).intValue());
	}

	/**
	 * @return The selected field of the csv table or -1.
	 */
	public int getSelectedField() {
		return (mField.getValue() == null
				? -1
				: ((Number) mField.getValue()).intValue());
	}

	/**
	 * Sets the selected line in the pane. The table selection takes the
	 * number of ignored lines into account.
	 *
	 * @param line the line to select
	 */
	public void setSelectedLine(int line) {
		mLine.setValue(line);
		if (mCsvTable.isDisplayable()) {
			// The table selection is only changed once it is displayable; AncestorHandler applies
			// it when the table is added, if a field is also set.
			mCsvTable.changeSelection(line - mIgnoreLines - 1,
									  mCsvTable.getSelectedColumn(),
									  false,
									  false);
		}
	}

	/**
	 * Sets the selected field in the pane.
	 *
	 * @param field the field to select
	 */
	public void setSelectedField(int field) {
		mField.setValue(field);
		if (mCsvTable.isDisplayable()) {
			mCsvTable.changeSelection(mCsvTable.getSelectedRow(),
									  field - 1,
									  false,
									  false);
		}
	}

	@Override
	public void addNotify() {
		// The handler is installed before super.addNotify; a failure is only printed, so the pane
		// is still shown.
		try {
			installTransferHandler();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.addNotify();
	}

	private void installTransferHandler() {
		// Drag and drop to the root pane of the dialog/frame is possible.
		Window w = SwingUtilities.getWindowAncestor(this);
		JRootPane root = null;
		// Only JDialog and JFrame roots get the handler; in any other window, drop and paste work
		// only on the table.
		if (w instanceof JDialog) {
			root = ((JDialog) w).getRootPane();
		} else if (w instanceof JFrame) {
			root = ((JFrame) w).getRootPane();
		}
		if (root != null) {
			// Install a paste handler
			int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
			// The root pane gets its own import handler, so a drop or paste anywhere in the window
			// loads a new source.
			root.setTransferHandler(new CsvSourceImportHandler());
			root.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
					KeyEvent.VK_V, shortcutMask), "paste");
			root.getActionMap().put("paste", TransferHandler.getPasteAction());
		}
	}

	/**
	 * Update all the field sizes.
	 */
	private void updateFieldSizes() {
		int width;
		final int cMAX_COLUMN_WIDTH = 200;

		// Column width are of max 200 pixels.
		for (int j = 0; j < mCsvTable.getColumnCount(); j++) {
			width = BG_TSwingUtilities.getPreferredColumnWidth(mCsvTable, j);
			// A column whose content needs 350 pixels gets 200.
			width = Math.min(cMAX_COLUMN_WIDTH, width);
			mCsvTable.getColumnModel().getColumn(j).setPreferredWidth(width);
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initialize() {

		BG_TDecimalRangeFormat formatLine = new BG_TDecimalRangeFormat();
		// Lines and fields are whole numbers starting at 1.
		formatLine.setMinimumValue(1);
		formatLine.setParseIntegerOnly(true);
		BG_TDecimalRangeFormat formatField = new BG_TDecimalRangeFormat();
		formatField.setMinimumValue(1);
		formatField.setParseIntegerOnly(true);
		mLine = new BG_TFormattedTextField(4,
										   formatLine);
		mField = new BG_TFormattedTextField(4,
											formatField);
		// Pinned to the preferred size so BoxLayout does not stretch them across the row.
		mLine.setMaximumSize(mLine.getPreferredSize());
		mField.setMaximumSize(mField.getPreferredSize());
		JPanel northPanel = new JPanel();
		northPanel.setBorder(BorderFactory.createEmptyBorder(18,
															 0,
															 0,
															 0));
		northPanel.setLayout(new BoxLayout(northPanel,
										   BoxLayout.LINE_AXIS));
		northPanel.add(Box.createHorizontalGlue());
		northPanel.add(new JLabel(Loc.translate("applications.label.EXTRACT_FROM_FIELD")));
		northPanel.add(Box.createHorizontalStrut(5));
		northPanel.add(mField);
		northPanel.add(Box.createHorizontalStrut(5));
		northPanel.add(new JLabel(Loc.translate("applications.label.ON_LINE")));
		northPanel.add(Box.createHorizontalStrut(5));
		northPanel.add(mLine);
		northPanel.add(Box.createHorizontalGlue());

		final int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		mCsvTable = new BG_TTable(new CsvTableModel());
		mCsvTable.putClientProperty("paintInactiveSelectionBackground",
									Boolean.TRUE);
		mCsvTable.setDefaultRenderer(Object.class,
									 new BG_TDefaultTableCellRenderer());
		mCsvTable.setVisibleRowCount(10);
		// Auto resize is off so set column widths are kept and wide content scrolls horizontally.
		mCsvTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		mCsvTable.setCellSelectionEnabled(true);
		mCsvTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Shadows the table's own paste binding for the menu shortcut, leaving the paste to the
		// root pane binding set in installTransferHandler.
		mCsvTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(
				KeyEvent.VK_V,
				shortcutMask),
																				 "nop");
		mCsvTable.setTransferHandler(new CsvSourceImportHandler());
		BG_TScrollPane csvScrollPane = new BG_TScrollPane(mCsvTable);
		mCsvTableEmptyLabel = new JLabel(Loc.translate("applications.label.DROP_HERE"));
		mCsvTableEmptyLabel.putClientProperty("JComponent.sizeVariant",
											  "small");
		mCsvTableNotEmptyLabel = new JLabel(Loc.translate("applications.label.SELECT_FIELD"));
		mCsvTableNotEmptyLabel.putClientProperty("JComponent.sizeVariant",
												 "small");
		JPanel mCsvTableLabelPanel = new JPanel(new CardLayout());
		mCsvTableLabelPanel.add(mCsvTableEmptyLabel,
								"CSVTableEmpty");
		mCsvTableLabelPanel.add(mCsvTableNotEmptyLabel,
								"CSVTableNotEmpty");
		mCsvTableLabelPanel.setBorder(BorderFactory.createEmptyBorder(5,
																	  0,
																	  0,
																	  0));
		JLabel titleLabel = new JLabel(Loc.translate("applications.label.EXAMPLE_CSV_CONTENT"));
		titleLabel.setBorder(BorderFactory.createEmptyBorder(0,
															 0,
															 5,
															 0));
		JPanel csvPanel = new JPanel(new BorderLayout());
		csvPanel.add(titleLabel,
					 BorderLayout.PAGE_START);
		csvPanel.add(csvScrollPane,
					 BorderLayout.CENTER);
		csvPanel.add(mCsvTableLabelPanel,
					 BorderLayout.PAGE_END);

		this.add(csvPanel,
				 BorderLayout.CENTER);
		this.add(northPanel,
				 BorderLayout.PAGE_END);

		// Set the listeners.
		final SyncLineFieldHandler syncLineFieldHandler = new SyncLineFieldHandler();
		mLine.addFocusListener(syncLineFieldHandler);
		mField.addFocusListener(syncLineFieldHandler);
		mLine.getInputMap().put(KeyStroke.getKeyStroke(
				KeyEvent.VK_ENTER, 0),
								"syncLine");
		mLine.getActionMap().put("syncLine",
								 syncLineFieldHandler);
		mField.getInputMap().put(KeyStroke.getKeyStroke(
				KeyEvent.VK_ENTER, 0),
								 "syncField");
		mField.getActionMap().put("syncField",
								  syncLineFieldHandler);
		mCsvTable.getSelectionModel().addListSelectionListener(syncLineFieldHandler);
		mCsvTable.getColumnModel().getSelectionModel().addListSelectionListener(syncLineFieldHandler);
		mCsvTable.getModel().addTableModelListener(new TableModelHandler());
		mCsvTable.addAncestorListener(new AncestorHandler());
		mCsvTable.addMouseListener(new MouseHandler());
	}

	/**
	 * Synchronize the line and field with the table cell selection.
	 */
	private class SyncLineFieldHandler extends AbstractAction implements FocusListener,
																		ListSelectionListener {

		@Override
		public void focusGained(FocusEvent fe) {
			// NOP
		}

		@Override
		public void focusLost(FocusEvent fe) {
			try {
				// Exceptions while leaving a field are printed, so the focus change still
				// completes.
				update(fe);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			update(ae);
		}

		@Override
		public void valueChanged(ListSelectionEvent lse) {
			update(lse);
		}

		private void update(EventObject eo) {
			// Update fields
			if (eo.getSource() == mLine) {
				if (mLine.getValue() == null) {
					mCsvTable.clearSelection();
				} else {
					// Table rows are 0-based and exclude ignored lines, so line n maps to row n -
					// mIgnoreLines - 1; with no ignored lines, line 3 is row 2. When the first
					// line holds field names it is not a row, so line 1 is the first data record.
					mCsvTable.changeSelection(((Number) mLine.getValue()).intValue() - mIgnoreLines - 1,
											  mCsvTable.getSelectedColumn(),
											  false,
											  false);
				}
			} else if (eo.getSource() == mField) {
				if (mField.getValue() == null) {
					mCsvTable.clearSelection();
				} else {
					mCsvTable.changeSelection(mCsvTable.getSelectedRow(),
											  ((Number) mField.getValue()).intValue() - 1,
											  false,
											  false);
				}
			} else if (eo.getSource() == mCsvTable.getSelectionModel() || eo.getSource() == mCsvTable.getColumnModel().
					getSelectionModel()) {
				// A cleared table selection empties the text fields. These setValue calls do not
				// re-enter this handler, which only listens to focus loss, Enter and the table
				// selection.
				if (mCsvTable.getSelectedRow() < 0) {
					mLine.setValue(null);
				} else {
					// Inverse of the line mapping: row 0 becomes line mIgnoreLines + 1.
					mLine.setValue(mCsvTable.getSelectedRow() + mIgnoreLines + 1);
				}
				if (mCsvTable.getSelectedColumn() < 0) {
					mField.setValue(null);
				} else {
					// Fields are 1-based: column 0 is field 1.
					mField.setValue(mCsvTable.getSelectedColumn() + 1);
				}
			}
			// Fire on the pane, not on this action.
			BG_TCSVPathGeneratorPane.this.firePropertyChange("selectedLine",
							   Integer.MIN_VALUE,
							   getSelectedLine());
			BG_TCSVPathGeneratorPane.this.firePropertyChange("selectedField",
							   Integer.MIN_VALUE,
							   getSelectedField());
		}
	}

	/**
	 * Handle model structure changes.
	 */
	private class TableModelHandler implements TableModelListener {

		@Override
		public void tableChanged(TableModelEvent e) {
			// This is the event shape that fireTableStructureChanged sends.
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW && e.getColumn() == TableModelEvent.ALL_COLUMNS && e.
					getType() == TableModelEvent.UPDATE) {
				// When the table structure changes, disable sorting on all columns.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// This runs later so the table has already recreated its columns for the
						// new structure.
						int count = mCsvTable.getModel().getColumnCount();
						for (int i = 0; i < count; i++) {
							mCsvTable.setSortable(i,
												  false);
						}
					}
				});
			}
		}
	}

	private class AncestorHandler implements AncestorListener {

		@Override
		public void ancestorAdded(AncestorEvent event) {
			// Reapply the selection once the csv table is added, since a
			// selection made before that may be lost.
			if (event.getSource() == mCsvTable) {
				// The selection is reapplied only when both line and field have a value.
				if (mLine.getValue() != null && mField.getValue() != null) {
					mCsvTable.changeSelection(((Number) mLine.getValue()).intValue() - mIgnoreLines - 1,
											  ((Number) mField.getValue()).intValue() - 1,
											  false,
											  false);
				}
			}
		}

		@Override
		public void ancestorRemoved(AncestorEvent event) {
			// NOP
		}

		@Override
		public void ancestorMoved(AncestorEvent event) {
			// NOP
		}
	}

	/**
	 * Press the yes button of the option dialog on a double click on a table
	 * cell.
	 */
	private class MouseHandler extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent evt) {
			if (evt.getSource() == mCsvTable) {

				// A left double click presses the yes button of an enclosing BG_TOptionDialog,
				// which showFloater also creates.
				if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 2) {
					// Only when shown in an option dialog.
					Window w = SwingUtilities.getWindowAncestor(mCsvTable);
					if (w instanceof BG_TOptionDialog) {
						((BG_TOptionDialog) w).getYesButton().doClick();
					}
				}
			}
		}
	}

	/**
	 * Handle importing CSV data through paste, drag and drop or clipboard
	 * import.
	 */
	private class CsvSourceImportHandler extends TransferHandler {

		@Override
		public boolean canImport(TransferHandler.TransferSupport support) {
			if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && !support.isDataFlavorSupported(
					DataFlavor.stringFlavor)) {
				return false;
			}
			// A drop is accepted only if the source offers copy, and it is then forced to copy.
			if ((support.getSourceDropActions() & TransferHandler.COPY) != TransferHandler.COPY) {
				// Only copy is supported.
				return false;
			}
			support.setDropAction(TransferHandler.COPY);
			return true;
		}

		@Override
		public boolean importData(TransferHandler.TransferSupport support) {
			Transferable t = support.getTransferable();
			Object data = null;
			if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				List files;
				try {
					files = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
				} catch (Exception ex) {
					return false;
				}
				// From a file list only the first file is used; an empty list imports nothing but
				// still reports success.
				if (!files.isEmpty()) {
					data = files.get(0);
				}
			} else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				try {
					data = t.getTransferData(DataFlavor.stringFlavor);
				} catch (Exception ex) {
					return false;
				}
			}
			if (data != null) {
				// Keep the selection in tact.
				int line = getSelectedLine();
				int column = getSelectedField();

				// Import the source.
				try {
					// The import keeps the current encoding, separator, quote and flags; only the
					// source changes.
					setCSV(data, mEncoding, mSeparator, mQuote, mIgnoreNewlines, mFirstLineContainsFieldNames);
					if (line != -1 && column != -1) {
						setSelectedLine(line);
						setSelectedField(column);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return true;
		}
	}

	/**
	 * Model to interface with a csv file.
	 */
	private static class CsvTableModel extends AbstractTableModel {

		private ArrayList<String[]> mRecords;
		private ArrayList<String> mFieldNames;
		private String mColumnNamePrefix = Loc.translate("applications.col.FIELD");
		private int mColumnCount = 0;

		/**
		 * Constructor.
		 */
		public CsvTableModel() {
			super();
			mRecords = new ArrayList<String[]>();
			mFieldNames = new ArrayList<String>();
		}

		@Override
		public int getRowCount() {
			return mRecords.size();
		}

		@Override
		public int getColumnCount() {
			return mColumnCount;
		}

		@Override
		public Object getValueAt(int row, int column) {
			String[] record = mRecords.get(row);
			// Records shorter than the column count show "" in the missing columns.
			return (column < record.length
					? record[column]
					: "");
		}

		@Override
		public String getColumnName(int column) {
			// Named columns come first; the rest get the prefix and a 1-based number. With two
			// field names, column index 2 shows the prefix followed by 3.
			if (column < mFieldNames.size()) {
				return mFieldNames.get(column);
			}

			if (mColumnNamePrefix.isEmpty()) {
				return "" + (column + 1);
			}
			return mColumnNamePrefix + " " + (column + 1);
		}

		/**
		 * Set the CSV source to read records from.
		 *
		 * @param csv                         the CSV source: {@link java.io.File}
		 *                                    or a {@link java.lang.String} with
		 *                                    the content of the CSV file.
		 * @param encoding                    the CSV encoding.
		 * @param separator                   the CSV separator
		 * @param quote                       the CSV quote
		 * @param ignoreNewlines              true if newlines within a field
		 *                                    value should be ignored
		 * @param firstLineContainsFieldNames true if the first line contains the
		 *                                    field names
		 * @throws Exception
		 */
		private void setCSV(Object csv, String encoding, String separator, String quote, boolean ignoreNewlines,
							boolean firstLineContainsFieldNames) throws Exception {
			mRecords.clear();
			mFieldNames.clear();
			mColumnCount = 0;

			// Read the csv file from the supported sources.
			final Reader reader;
			if (csv instanceof String) {
				reader = new StringReader((String) csv);
			} else if (csv instanceof File) {
				// Check if there is any BOM
				final BOMInputStream in = new BOMInputStream(new FileInputStream((File) csv));
				// Probing for a BOM may consume bytes, so without a BOM the stream is closed and
				// the file is reopened from its start.
				if (in.getBOM() == null) {
					// No BOM has been found, use the encoding as supplied or
					// the JVM default.
					in.close();
					if (encoding == null || encoding.isEmpty()) {
						reader = new InputStreamReader(new FileInputStream((File) csv), Charset.defaultCharset());
					} else {
						reader = new InputStreamReader(new FileInputStream((File) csv), encoding);
					}
				} else {
					// A BOM has been found, use the BOMs decoder.
					reader = new InputStreamReader(in, in.getBOM().getCharsetName());
				}
			} else {
				// Any other source, including null, leaves the model with no rows and no columns.
				fireTableStructureChanged();
				return;
			}
			// Only the first character of the separator is used, so it must not be empty. An empty
			// quote turns off both quoting and the backslash escape by passing '\0'; the trailing
			// 0 skips no lines.
			CSVReader csvReader = new CSVReader(
					// Stream
					reader,
					// Separator char
					separator.charAt(0),
					// Quote char
					(quote.isEmpty()
					? '\0'
					: quote.charAt(0)),
					// Escape char
					(quote.isEmpty()
					 ? '\0'
					 : '\\'), 0);
			List<String[]> allData = csvReader.readAll();
			csvReader.close();

			// With ignoreNewlines the whole file becomes a single record and the field names
			// setting is not applied.
			if (ignoreNewlines) {
				mRecords.add(concat(allData));
			} else {
				mRecords.addAll(allData);
				if (firstLineContainsFieldNames) {
					// First line contains FIELD names.
					if (!mRecords.isEmpty()) {
						// Register the field names
						mFieldNames.addAll(Arrays.asList(mRecords.remove(0)));
					}
				}
			}

			// Determine the column count
			mColumnCount = mFieldNames.size();
			// The column count is the larger of the number of field names and the longest record.
			for (String[] record : mRecords) {
				mColumnCount = Math.max(mColumnCount, record.length);
			}

			// Redraw everything
			fireTableStructureChanged();
		}

		/**
		 * Flattens all records into one, joining the last field of each record to the first field
		 * of the next with nothing in between, so the line break is dropped. For [a,b], [c,d] the
		 * result is [a, bc, d].
		 */
		private String[] concat(List<String[]> records) {
			ArrayList<String> result = new ArrayList<String>();
			List<String[]> copy = new ArrayList(records);

			// Ignore newlines while reading the file.
			for (int i = 0; i < copy.size(); i++) {
				// Join the last field of each record with the first field of
				// the next record, and collect all fields in one record.
				String[] row = copy.get(i);
				// Empty records add nothing to the result.
				if (row.length > 0) {
					if (i + 1 < copy.size()) {
						// There are lines remaining to be read
						String[] nextRow = copy.get(i + 1);
						if (nextRow.length > 0) {
							// The first field of the next record continues
							// the last field of this record
							row[row.length - 1] += nextRow[0];
							// The remainder of the next record replaces it.
							String[] rem = new String[nextRow.length - 1];
							if (rem.length > 0) {
								System.arraycopy(nextRow, 1, rem, 0, rem.length);
							}
							// When the next record has one field, it is fully consumed and left
							// empty, so it is skipped and the record after it is not joined to
							// this one. For [a,b], [c], [d] the result is [a, bc, d].
							copy.set(i + 1, rem);
						}
					}

					// Register the row
					result.addAll(Arrays.asList(row));
				}
			}

			return result.toArray(new String[result.size()]);
		}
	}

}
