/*
 * Shows the curve set files of one directory in a single-selection table and lets the user open,
 * create or delete them through the application window. DirectoryModel reads the directory, keeps
 * the files whose names end with the curve set extension, and sorts them by name or modification
 * time. The header mouse listener and the typed-key listener both act on the shared table and
 * model, and the panel itself listens to the buttons and to table selection. After files change on
 * disk, callers use updateTableOfCurveSets so the model is re-read and the selection is restored
 * by name.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

@SuppressWarnings("serial")
class PS_CurveSetsExplorer extends JPanel implements ActionListener, ListSelectionListener {
	private ICPro_TApplWindow	mApplWindow;
	private JTable				mCurvesTable;
	private DirectoryModel		mCurvesTableModel;

	private JButton				mOpenBTN;
	private JButton				mNewBTN;
	private JButton				mDeleteBTN;

	public PS_CurveSetsExplorer(ICPro_TApplWindow theApp, String currentFilePath) {
		mApplWindow = theApp;

		mOpenBTN = new JButton(Loc.translate("dgceditor.label.prsync.EXPLORER.BTN_OPEN"));
		mNewBTN = new JButton(Loc.translate("dgceditor.label.prsync.EXPLORER.BTN_NEW"));
		mDeleteBTN = new JButton(Loc.translate("dgceditor.label.prsync.EXPLORER.BTN_DELETE"));

		// The buttons must exist before this call, because initTable disables Open and Delete at
		// its end.
		initTable(currentFilePath);

		JPanel titlePanel = new JPanel(new GridLayout(1, 1));
		JLabel title = new JLabel("PressSync Curve Set Explorer");
		title.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		titlePanel.add(title);

		JScrollPane table = new JScrollPane(mCurvesTable);

		JPanel sortButtons = new JPanel(new GridLayout(1, 3, 5, 5));
		mOpenBTN.setDefaultCapable(true);
		mOpenBTN.addActionListener(this);
		sortButtons.add(mOpenBTN);

		mNewBTN.setDefaultCapable(false);
		mNewBTN.addActionListener(this);
		sortButtons.add(mNewBTN);

		mDeleteBTN.setDefaultCapable(false);
		mDeleteBTN.addActionListener(this);
		sortButtons.add(mDeleteBTN);

		mCurvesTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					mOpenBTN.doClick(); // Simulate click event for open button
				}
			}
		});

		JPanel optionsPanel = new JPanel();
		optionsPanel.add(sortButtons);

		setLayout(new BorderLayout(0, 10));
		setBorder(new EmptyBorder(5, 5, 5, 0));

		add(titlePanel, BorderLayout.NORTH);
		add(table, BorderLayout.CENTER);
		add(optionsPanel, BorderLayout.SOUTH);
	}

	private void initTable(String filePath) {
		// The list starts sorted by column 0 (name) in ascending order, which matches the initial
		// arrow that CSortTableColumn puts on the header.
		mCurvesTableModel = new DirectoryModel(new File(filePath), new String[] { ICPro_TApplWindow.sPSCurveSetExtension }, 0, true);
		mCurvesTable = new JTable(mCurvesTableModel);
		mCurvesTable.setShowHorizontalLines(false);
		mCurvesTable.setShowVerticalLines(false);
		mCurvesTable.setIntercellSpacing(new Dimension(2, 2));
		mCurvesTable.setRowHeight(21);
		mCurvesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		mCurvesTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		// Widths are computed from the rendered cell contents, so the model must already hold its
		// rows at this point.
		calcColumnPreferredWiths(mCurvesTable);

		TableCellRenderer original = mCurvesTable.getTableHeader().getDefaultRenderer();
		TableColumnModel tcm = mCurvesTable.getColumnModel();
		tcm.getColumn(0).setHeaderRenderer(new JLabelTableCellRenderer(original));
		TableColumn timeTC = tcm.getColumn(1);
		timeTC.setHeaderRenderer(new JLabelTableCellRenderer(original));
		// The time column is widened by 5 pixels and then pinned by setting its min and max to the
		// same value. With a computed width of 110, it stays at exactly 115 while
		// AUTO_RESIZE_ALL_COLUMNS gives all spare space to the name column.
		timeTC.setPreferredWidth(timeTC.getPreferredWidth() + 5);
		timeTC.setMinWidth(timeTC.getPreferredWidth());
		timeTC.setMaxWidth(timeTC.getPreferredWidth());

		// The viewport is sized only after the column widths are set, so the scroll pane asks for
		// the full width of the table.
		mCurvesTable.setPreferredScrollableViewportSize(mCurvesTable.getPreferredSize());

		// The sort listener is built here because its constructor already reads mCurvesTable and
		// mCurvesTableModel to label the headers.
		mCurvesTable.getTableHeader().addMouseListener(new CSortTableColumn(0, true));
		mCurvesTable.addKeyListener(new CKeySelectionListener(mCurvesTable, 0));
		mCurvesTable.getSelectionModel().addListSelectionListener(this);

		// Set default selection
		setSelectedCurveSet("");
		// Disable buttons
		mOpenBTN.setEnabled(false);
		mDeleteBTN.setEnabled(false);
	}

	/**
	 * Rows are matched by file name, ignoring case. A name that matches no row leaves the current
	 * selection as it is, while null clears the selection.
	 */
	public void setSelectedCurveSet(String name) {
		if (name != null) {
			int idx = mCurvesTableModel.getRowIdx(name);
			if (idx >= 0) {
				mCurvesTable.setRowSelectionInterval(idx, idx);
				Rectangle myRect = mCurvesTable.getCellRect(idx, 0, false);
				mCurvesTable.scrollRectToVisible(myRect);
			}
		} else {
			mCurvesTable.getSelectionModel().clearSelection();
		}
	}

	/**
	 * With a null argument, the selected name is read before the refresh. Row indices can shift
	 * when the directory is re-read, so the selection is restored by name rather than by index.
	 */
	public void updateTableOfCurveSets(String newDoc) {
		String currentName = newDoc;
		if (currentName == null) {
			// get selected element
			int row = mCurvesTable.getSelectedRow();
			if (row >= 0)
				currentName = (String) mCurvesTableModel.getValueAt(row, 0);
		}
		mCurvesTableModel.refreshTable();
		setSelectedCurveSet(currentName);
		calcColumnPreferredWiths(mCurvesTable);
		mCurvesTable.setPreferredScrollableViewportSize(mCurvesTable.getPreferredSize());
	}

	/**
	 * Returns false only when the application window refuses the removal. In every other case it
	 * returns true, whether or not a file was actually deleted. The window is told about the
	 * removal only after a successful delete.
	 */
	public boolean RemoveDocument(String fileName) {
		if (!mApplWindow.CanRemoveDocument(fileName)) {
			Msg.error(this, "dgceditor.prsync.ERR_REMOVECURVESETSTILLACTIVE", fileName);
			return false;
		}

		if (mCurvesTableModel.RemoveFile(fileName)) {
			mApplWindow.updateAfterDocumentRemoval(fileName);
		}
		return true;
	}

	/**
	 * Table model over a filtered directory listing. Its sort column and direction are shared with
	 * PairFileAndDate.compareTo, which reads them while Arrays.sort runs.
	 */
	private class DirectoryModel extends AbstractTableModel {
		final private String[]		mTableColNames	= {
				Loc.translate("dgceditor.label.prsync.HISTORY.tabelCol_CurveName"),
				Loc.translate("dgceditor.label.prsync.HISTORY.tabelCol_DateModified")
				};
		final private Class<?>[]	mTableClasses	= { String.class, String.class };

		private File				mDirectory;
		private String[]			mExtensionsToDisplay;
		private PairFileAndDate[]	mDisplayedChildren;
		private int					mColToSort;
		private boolean				mSortAscending;

		public DirectoryModel(File aDirectory, String[] extensionsOfFilesToDisplay, int colToSortFileList, boolean sortFileListAscendingFirst) {
			super();
			mExtensionsToDisplay = extensionsOfFilesToDisplay;
			mDisplayedChildren = null;
			FileFilter(aDirectory, mExtensionsToDisplay);
			sortByColumn(colToSortFileList, sortFileListAscendingFirst);
		}

		/**
		 * Re-reads the directory and sorts with the current sort settings.
		 */
		public void refreshTable() {
			FileFilter(mDirectory, mExtensionsToDisplay);
			sortByColumn(mColToSort, mSortAscending);
		}

		public int getRowIdx(String name) {
			if (mDisplayedChildren == null) {
				return -1;
			}
			if (name == null) {
				return -1;
			}

			for (int i = 0; i < mDisplayedChildren.length; i++) {
				if (name.equalsIgnoreCase(mDisplayedChildren[i].mFileName)) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * The name is compared against the live directory listing, ignoring case, not against the
		 * displayed rows. The first match found is the only one deleted.
		 */
		public boolean RemoveFile(String fileName) {
			if (mDirectory == null) {
				return false;
			}
			File[] files = mDirectory.listFiles();
			if (files == null)
				return false;
			for (File f : files) {
				if (f.getName().equalsIgnoreCase(fileName)) {
					// Remove file
					return f.delete();
				}
			}
			return false;
		}

		@Override
		public int getRowCount() {
			return mDisplayedChildren != null ? mDisplayedChildren.length : 0;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {

			if (mDirectory == null)
				return null;

			Object ret;
			switch (columnIndex) {
			case 0:
				// Returns null for a row past the end of the snapshot, so a stale row index cannot
				// throw here.
				ret = mDisplayedChildren != null && mDisplayedChildren.length > rowIndex ? mDisplayedChildren[rowIndex].mFileName : null;
				break;

			case 1:
				if (mDisplayedChildren != null && mDisplayedChildren.length > rowIndex) {
					long time = mDisplayedChildren[rowIndex].mTime;
					Date myTime = new Date(time);
					// The modification time is formatted fresh on each call. Sorting uses the raw
					// long value, so the date column orders by time and not by this text.
					SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					ret = f.format(myTime);
				} else
					ret = null;
				break;

			default:
				ret = "";
			}
			return ret;
		}

		@Override
		public int getColumnCount() {
			// Reports zero columns while the model holds no listing, which is the case when the
			// directory is null.
			return mDisplayedChildren != null ? mTableColNames.length : 0;
		}

		@Override
		public String getColumnName(int column) {
			return mTableColNames[column];
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return mTableClasses[columnIndex];
		}

		/**
		 * Sorts the displayed files and notifies the table listeners.
		 */
		private void sortByColumn(int colToSort, boolean sortAscending) {
			// The fields must be set before Arrays.sort, because compareTo reads them to choose
			// the key and the direction.
			mColToSort = colToSort;
			mSortAscending = sortAscending;
			Arrays.sort(mDisplayedChildren);
			fireTableDataChanged();
		}

		private class PairFileAndDate implements Comparable<Object> {
			public String	mFileName;
			public long		mTime;

			public PairFileAndDate(File f) {
				mFileName = f.getName();
				mTime = f.lastModified();
			}

			@Override
			public int compareTo(Object theOther) {
				PairFileAndDate oth = (PairFileAndDate) theOther;
				// Column 0 compares names case-sensitively with String.compareTo. Any other column
				// compares modification times. A descending sort negates the result.
				int ret =
						mColToSort == 0 ? mFileName.compareTo(oth.mFileName)
								: mTime < oth.mTime ? -1 : mTime == oth.mTime ? 0 : 1;
				return mSortAscending ? ret : -ret;
			}

		}

		private void FileFilter(File aDirectory, String[] extensionsOfFilesToAccept) {
			mDirectory = aDirectory;
			mDisplayedChildren = null;
			if (mDirectory == null)
				return;

			// listFiles returns null when the path is not a readable directory. The model then
			// shows an empty table instead of failing.
			File[] allFiles = mDirectory.listFiles();
			if (allFiles == null)
				allFiles = new File[0];
			Vector<PairFileAndDate> filteredfiles = new Vector<PairFileAndDate>();
			for (File f : allFiles)
			{
				for (String extension : extensionsOfFilesToAccept)
				{
					// The extension test is case-sensitive. The break stops a file from being
					// added twice when it matches more than one extension.
					if (f.getName().endsWith(extension))
					{
						filteredfiles.add(new PairFileAndDate(f));
						break;
					}
				}
			}
			mDisplayedChildren = filteredfiles.toArray(new PairFileAndDate[0]);
		}
	}

	/**
	 * Sets each column's preferred width to the widest rendered cell plus the column margin. An
	 * empty table therefore gets a width equal to the margin alone. The renderer and the column
	 * object are looked up by view index, while the values are read by model index.
	 */
	public static void calcColumnPreferredWiths(JTable theTable) {
		if (theTable == null)
			return;

		TableModel tm = theTable.getModel();
		int margin = theTable.getColumnModel().getColumnMargin(); // This is because we need to include the column margin
		for (int col = 0, colCount = tm.getColumnCount(); col < colCount; col++) {
			TableColumn tc = theTable.getColumnModel().getColumn(col);
			int mCol = tc.getModelIndex();
			int width = 0;
			for (int row = 0, rowCount = tm.getRowCount(); row < rowCount; row++) {
				TableCellRenderer renderer = theTable.getCellRenderer(row, col);
				Component comp =
						renderer.getTableCellRendererComponent(
								theTable,
								tm.getValueAt(row, mCol),
								false,
								false,
								row,
								col);
				width =
						Math.max(
								width,
								comp.getPreferredSize().width);
			}
			tc.setPreferredWidth(width + margin);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (!(e.getSource() instanceof JButton))
			return;

		JButton ctl = (JButton) e.getSource();
		if (ctl == mOpenBTN) {
			// get selected element
			int row = mCurvesTable.getSelectedRow();
			if (row >= 0) {
				String selectedName = (String) mCurvesTableModel.getValueAt(row, 0);
				mApplWindow.Open_PressSyncCurveSet(selectedName);
			}
		} else if (ctl == mNewBTN) {
			mApplWindow.NewPressSync();
		}

		else if (ctl == mDeleteBTN) {
			// get selected element
			int row = mCurvesTable.getSelectedRow();
			if (row >= 0) {
				String selectedName = (String) mCurvesTableModel.getValueAt(row, 0);
				// Deletion runs only after the user confirms with Yes. RemoveDocument may still
				// refuse if the application window reports the document as still active.
				if (Msg.yesno(this, Loc.translate("dgceditor.message.explorer.CONFIRMREMOVE", selectedName)) == JOptionPane.YES_OPTION) {
					RemoveDocument(selectedName);
				}
			}
		}

	}

	/**
	 * Header click handler that re-sorts the model and replaces each header value with a JLabel.
	 * Only the sorted column's label carries an arrow icon.
	 */
	class CSortTableColumn extends MouseAdapter {
		private JLabel		mSortedColHeader;
		private boolean		mSortAscending;
		private int			mSortedColumn;

		public CSortTableColumn(int initialColToSort, boolean sortInitialColAscending) {
			super();
			setTabelColHeader(initialColToSort, sortInitialColAscending);
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			TableColumnModel colModel = mCurvesTable.getColumnModel();
			int x = e.getX();
			int clickedCol = mCurvesTable.convertColumnIndexToModel(colModel.getColumnIndexAtX(x));
			// Clicking the already-sorted column flips its direction, and clicking another column
			// starts it ascending. For example, name ascending then a click on name gives name
			// descending, and a following click on the date column gives date ascending.
			boolean ascendingOrder = mSortedColumn == clickedCol ? !mSortAscending : true;
			setTabelColHeader(clickedCol, ascendingOrder);
			mCurvesTableModel.sortByColumn(clickedCol, ascendingOrder);
		}

		private void setTabelColHeader(int theNewSortColumn, boolean ascendingOrder) {
			mSortedColumn = theNewSortColumn;
			mSortAscending = ascendingOrder;
			TableColumnModel colModel = mCurvesTable.getColumnModel();
			int n = colModel.getColumnCount();
			for (int i = 0; i < n; i++) {
				// A new label is built for every column, so the arrow on the previously sorted
				// column disappears.
				mSortedColHeader = new JLabel();
				mSortedColHeader.setHorizontalTextPosition(SwingConstants.LEFT);
				mSortedColHeader.setText(mCurvesTableModel.getColumnName(colModel.getColumn(i).getModelIndex()));
				if (colModel.getColumn(i).getModelIndex() == mSortedColumn) {
					if (mSortAscending)
						mSortedColHeader.setIcon(PS_ManageCurveSetsPanel.kExpandIcon_UpArrow);
					else
						mSortedColHeader.setIcon(PS_ManageCurveSetsPanel.kExpandIcon);
				}
				colModel.getColumn(i).setHeaderValue(mSortedColHeader);
			} // for
		}

	} // class CSortTableColumn

	// jump to files in the table which begins with the typed letters
	// similar to explorer on Windows
	class CKeySelectionListener implements KeyListener {
		JTable	mTable;
		int		mColIdx;
		long	mLastKeyTime;
		String	mPattern;

		public CKeySelectionListener(JTable table, int colIdx) {
			mTable = table;
			mColIdx = colIdx;
			mLastKeyTime = 0;
			mPattern = "";
		}

		@Override
		public void keyPressed(KeyEvent e) {
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}

		@Override
		public void keyTyped(KeyEvent e) {
			TableModel tm = mTable.getModel();
			char ch = e.getKeyChar();
			long currentTime = System.currentTimeMillis();
			// Keys typed less than 500 ms apart extend the search prefix, and a longer pause
			// starts a new one. Typing "a" and then "b" quickly searches for "ab".
			if (currentTime - mLastKeyTime < 500) {
				mPattern += ("" + ch).toLowerCase();
			} else {
				mPattern = ("" + ch).toLowerCase();
			}
			mLastKeyTime = currentTime;

			int idx = mTable.getSelectedRow();
			// The search starts below the current selection and wraps to the top. The selected row
			// itself is not tested. With no selection (idx -1), the first loop covers every row.
			for (int r = idx + 1; r < tm.getRowCount(); r++) {
				String s = tm.getValueAt(r, mColIdx).toString().toLowerCase();
				if (s.startsWith(mPattern)) {
					mTable.setRowSelectionInterval(r, r);
					Rectangle myRect = mTable.getCellRect(r, mColIdx, false);
					mTable.scrollRectToVisible(myRect);
					return;
				}
			}
			for (int r = 0; r < idx; r++) {
				String s = tm.getValueAt(r, mColIdx).toString().toLowerCase();
				if (s.startsWith(mPattern)) {
					mTable.setRowSelectionInterval(r, r);
					Rectangle myRect = mTable.getCellRect(r, mColIdx, false);
					mTable.scrollRectToVisible(myRect);
					return;
				}
			}
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Events in the middle of an adjustment are skipped, so the buttons update once when the
		// selection settles.
		if (e.getValueIsAdjusting())
			return;
		boolean anySelected = !mCurvesTable.getSelectionModel().isSelectionEmpty();
		mOpenBTN.setEnabled(anySelected);
		mDeleteBTN.setEnabled(anySelected);
	}

}
