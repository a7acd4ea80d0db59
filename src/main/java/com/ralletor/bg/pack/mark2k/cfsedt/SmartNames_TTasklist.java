/*
 * Shows a modal dialog listing recent tasks from the task manager server, keeping only those whose
 * element at index 3 is null. Each task is a Vector, and the table model maps the four visible
 * columns to fixed element indices in it. Selecting a row fires a "SELECTEDTASK" property change
 * whose new value is the row Vector; a double-click then hides the dialog. Escape or the menu
 * shortcut with W sends a window-closing event, which hides the dialog because the close operation
 * is HIDE_ON_CLOSE. dispose releases the content pane and nulls the table, model and listener
 * support.
 */
package com.ralletor.bg.pack.mark2k.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

class SmartNames_TTasklist extends JDialog implements BG_IFreeable 
{
	static { Loc.addDatabase("tasks"); }
	/**
	 * Localization keys, translated in getColumnName; their order must match sTaskDefNames and
	 * clmWidths.
	 */
	private final String[] sColumnNames = { "smartnames.list.id", "smartnames.list.jobnam", "smartnames.list.file", "smartnames.list.taskname"};
	/**
	 * Element index inside each task Vector for each column; for example, column 1 shows element
	 * 28 and column 2 shows element 8.
	 */
	private final short[]  sTaskDefNames = { 1, 28, 8, 6 };
	private TTaskListModel iModel;
	private BG_TTable iTable;
	private PropertyChangeSupport iPCS = new PropertyChangeSupport(this);

	SmartNames_TTasklist(java.awt.Frame iParent) {
		// The final true makes the dialog modal, so setVisible(true) blocks its caller until the
		// dialog is hidden.
		super(iParent, Loc.translate("smartnames.caption.example.title"), true);  
		// The task list is fetched once, when the dialog is constructed.
		iModel = new TTaskListModel(FetchLastTasks());
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setResizable(true);
		build();
		setSize(700, 400);
		setLocationRelativeTo(null);
	}

	/**
	 * Frees the dialog's own resources before the JDialog teardown runs.
	 */
	public void dispose() {
		BGFree();
		super.dispose();
	}
	
	public void BGFree() { 
		System.out.println("TTaskList.BGFree");
		BG_TFree.BGFree( getContentPane());
		iTable = null;
		iModel = null;
		iPCS = null;
	}

	private void build() {
		ML1 ml1 = new ML1();
		// Preferred widths, indexed in step with sColumnNames.
		int clmWidths[] = { 100,500,500,500 };


		iTable = new BG_TTable(iModel);
		iTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		BG_TDefaultTableCellRenderer renderer = new BG_TDefaultTableCellRenderer();
		TableColumn clm;
		for ( int i = 0; i < sColumnNames.length; i++ ) {
			clm = iTable.getColumnModel().getColumn(i);
			clm.setPreferredWidth(clmWidths[i]);
			// The ID column gets a right-aligned header and its own right-aligned renderer; the
			// other columns share one renderer.
			if ( i == 0 ) {
				iTable.setColumnHeaderAlignment(0, SwingConstants.RIGHT);
				BG_TDefaultTableCellRenderer rightRenderer = new BG_TDefaultTableCellRenderer();
				rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
				clm.setCellRenderer(rightRenderer);
			} else
				clm.setCellRenderer(renderer);
			// With sorting off, a view row index is also the model row index, which ML1 relies on
			// when it passes the selected row to getRowAt.
			iTable.setSortable(i,false);
		} // for

		BG_TScrollPane scrollPane  = new BG_TScrollPane(iTable);
		scrollPane.setBorder( BorderFactory.createEmptyBorder());
		// On macOS a resize gripper fills the lower-right corner when any scrollbar is visible.
		if ( BG_TSystem.MAC_OS_X ) {
			scrollPane.setLowerRightCornerPolicy( BG_TScrollPane.LOWER_RIGHT_CORNER_WHEN_ANY_SCROllBAR_VISIBLE);
			scrollPane.setCorner( "LOWER_RIGHT_CORNER", new BG_TResizeGripper());
		}

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		// One ML1 instance handles both selection changes and mouse clicks.
		iTable.getSelectionModel().addListSelectionListener(ml1);
		iTable.addMouseListener(ml1);

		/* CMD-W and Escape to close */
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put( KeyStroke.getKeyStroke( KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
		// Both keystrokes map to the same "close" action key.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "close");
		getRootPane().getActionMap().put( "close", new CloseWindowAction());
	}

	void AddPropertyChangeListener( PropertyChangeListener aListener) { iPCS.addPropertyChangeListener(aListener); }
	void RemovePropertyChangeListener( PropertyChangeListener aListener) { iPCS.removePropertyChangeListener(aListener); }

	/**
	 * Returns an empty Vector if the server call throws; the exception is printed and the table
	 * shows no rows.
	 */
	private static Vector FetchLastTasks() {
		// Room for the 50 requested tasks plus a margin of 5.
		Vector tasks = new Vector(50+5);
		try {
			Vector vct = Finder.getTaskMgrServer().GetLastTasks(50);
			// .GetLastTasks returns a Vector whose elements are Vectors
			// The first element is skipped; only tasks without a value in column 3 are kept
			for ( int i = 1; i < vct.size(); i++ ) {
				Vector task = (Vector) vct.elementAt(i);
				if ( task.elementAt(3) == null ) tasks.addElement(task);
			}

		}catch (Exception e) { 	e.printStackTrace(); }
		return tasks;
	}
	
	private class TTaskListModel extends AbstractTableModel {
		private Vector iTasks;

		TTaskListModel( java.util.Vector aTasks) { 
			super();
			iTasks = aTasks;
		}

		public int getColumnCount() { return sColumnNames.length; }
		public int getRowCount() { return iTasks == null? 0 : iTasks.size(); }
		public String getColumnName(int col) { return Loc.translate(sColumnNames[col]); }
		public Class getColumnClass(int c) { return getValueAt(0, c).getClass(); }
		public boolean isCellEditable(int row, int col) { return false; }
		/**
		 * The view column is mapped through sTaskDefNames, so column 3 reads element 6 of the row
		 * Vector.
		 */
		public Object getValueAt(int row, int col) { return ((Vector)(iTasks.elementAt(row))).elementAt(sTaskDefNames[col]); }
		Vector getRowAt(int row) { return (Vector)(iTasks.elementAt(row)); }
	}

	private class CloseWindowAction extends AbstractAction {
		public void actionPerformed( ActionEvent evt) {
			// Dispatching WINDOW_CLOSING goes through the default close operation, so the dialog
			// is hidden, not disposed.
			dispatchEvent(  new WindowEvent( SmartNames_TTasklist.this, WindowEvent.WINDOW_CLOSING));
		}
	}

	private class ML1 extends MouseAdapter implements ListSelectionListener {
		public void valueChanged( ListSelectionEvent evt) {
			// Skips the intermediate events sent while a selection is still changing.
			if ( !evt.getValueIsAdjusting() ) {
				int row = iTable.getSelectedRow();
				if ( row >= 0 ) {
					Vector vct = iModel.getRowAt(row);
					// The old value false never equals the row Vector, so the event fires on every
					// settled selection.
					iPCS.firePropertyChange( "SELECTEDTASK", false, vct);
				}
			}
		}
		public void mouseClicked(MouseEvent evt) {
			// A double-click only hides the dialog, returning control to the caller of setVisible;
			// the row has already been reported by valueChanged.
			if ( evt.getClickCount() > 1 ) {
				int sel_row = iTable.getSelectedRow();
				if ( sel_row >= 0 ) {
					setVisible(false);
				}
			}
		} 
	}
}
