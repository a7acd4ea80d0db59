/*
 * Edits an ordered list of rule-to-output rows held by a WFE_TBSRouteTableModel, shown as a
 * two-column table with Add, Remove, Up and Down buttons. The buttons, the Delete key and a
 * selection listener all send row changes through the model's add, delete and move methods, using
 * the table's selected indices. The last row is treated as fixed: it can't be removed or moved, no
 * row can move below it, and at least two rows must remain. Monitor mode, set from outside, locks
 * the output column, the buttons and the Delete key while rules stay editable. Tab inside a cell
 * editor first moves between the editor's own components before leaving the cell.
 */
package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.route.WFE_IRouteCellWrapper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A table containing table entries mapping a rule to an output
 */

public class WFE_TBSRouteTable extends JPanel {

// ============================================================================
// INITIALIZATION
// ============================================================================

	private WFE_TBSRouteTableModel mModel;
	/**
	 * Column 0 holds the rule and column 1 the output; renderers and editors for both come from
	 * the model.
	 */
	private BG_TTable mTable;
	private JButton mAddButton;
	private JButton mRemoveButton;
	private JButton mUpButton;
	private JButton mDownButton;
	
	private OutputButtonHandler mOBListener = new OutputButtonHandler();
	private ListSelectionListener mListListener = new OutputListSelectionHandler(); 
	private DeleteAction mDeleteAction = new DeleteAction();
	/**
	 * Read by isCellEditable, the selection listener and both actions, so toggling it changes
	 * behavior without rebuilding anything.
	 */
	private boolean mMonitorMode = false;

	/**
	 * Create a new table representing the data contained by the given model.
	 * 
	 * @param _tableModel	the model underlying this table
	 */
	public WFE_TBSRouteTable(WFE_TBSRouteTableModel _tableModel) {
		super();
		
		mModel = _tableModel;
		
		setOpaque(false);
		setLayout(new GridBagLayout());

		addTable();
		addButtons();

	}

	private void addTable() {
		mTable = new BG_TTable() {
			@Override
			public boolean isCellEditable(int row, int col) {
				// In monitor mode only the output column is locked; rule cells stay editable.
				if (col==1 && mMonitorMode) {
					return false;
				}
				return true;
			}
		};
		// Makes a cell editor stop when focus leaves the table, so a half-typed value is committed
		// instead of left open.
		mTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		mTable.setModel(mModel);
		mTable.getActionMap().put("delete",mDeleteAction);
		// Delete with no modifiers runs mDeleteAction, which runningInMonitorMode removes and
		// restores.
		mTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0),"delete");
		mTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		mTable.getSelectionModel().addListSelectionListener(mListListener);
		mTable.setShowHorizontalLines(false);
		mTable.setShowVerticalLines(false);
		mTable.setRowSelectionAllowed(true);
		mTable.setColumnSelectionAllowed(false);
		mTable.getTableHeader().setReorderingAllowed(false);

		mTable.getColumnModel().getColumn(0).setCellRenderer(mModel.getRuleCellRenderer());
		mTable.getColumnModel().getColumn(0).setCellEditor(mModel.getRuleCellEditor());
		mTable.getColumnModel().getColumn(0).setMaxWidth(2000);

		mTable.getColumnModel().getColumn(1).setCellRenderer(mModel.getOutputCellRenderer());
		mTable.getColumnModel().getColumn(1).setCellEditor(mModel.getOutputCellEditor());
		mTable.getColumnModel().getColumn(1).setMaxWidth(1000);

		// Asks the scroll pane for a viewport about ten rows tall.
		mTable.setPreferredScrollableViewportSize(new Dimension(100, 10 * mTable.getRowHeight()));
		
		// Wraps the standard Tab action so FocusAction can first move focus within a compound cell
		// editor.
		mTable.getActionMap().put("selectNextColumnCell",
			new FocusAction(mTable.getActionMap().get("selectNextColumnCell")));
		
		// Sorting is turned off so view row indices equal model indices, which the delete and move
		// code passes straight to the model.
		mTable.setSortable(0,false);
		mTable.setSortable(1,false);
		
		// Size the rows so that a combo box editor fits
		JComboBox<Object> dummy=new JComboBox<Object>();
		// Rows are made as tall as an empty combo box plus the row margin so a combo editor fits;
		// for example a preferred height of 24 and a margin of 1 gives rows 25 pixels high.
		int height = dummy.getPreferredSize().height + mTable.getRowMargin();
		mTable.setRowHeight(height);

		BG_TScrollPane scrollPane = new BG_TScrollPane(mTable);
		scrollPane.getViewport().setBackground(mTable.getBackground());

		// Only releases that reach the scroll pane, not the table, trigger MouseHandler, so
		// clicking the empty area below the rows clears the selection.
		scrollPane.addMouseListener(new MouseHandler());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		// The table fills a 5 by 5 block of grid cells from the origin; the buttons go in column 5
		// or row 5 beside it.
		constraints.gridheight = 5;
		constraints.gridwidth = 5;

		add(scrollPane, constraints);	
	}
	
	/**
	 * Shows a line of explanation below the table, across its whole width (row 6 of the grid).
	 *
	 * @param _text the text; may be HTML
	 */
	public void addInfoText(String _text) {
		javax.swing.JLabel label = new javax.swing.JLabel(_text);
		label.setFont(label.getFont().deriveFont(java.awt.Font.ITALIC));
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(6, 0, 0, 0);
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 6;
		constraints.gridwidth = 6;
		add(label, constraints);
		revalidate();
	}

	public void runningInMonitorMode(boolean _enabled) {
		mMonitorMode = _enabled;
		if (_enabled) {
			mAddButton.setEnabled(false);
			mRemoveButton.setEnabled(false);
			mUpButton.setEnabled(false);
			mDownButton.setEnabled(false);
			// Putting null removes the Delete key's action, so the key does nothing while
			// monitoring.
			mTable.getActionMap().put("delete", null);
		} else {
			// Recomputes the button states from the current selection; the listener ignores its
			// event, so null is passed.
			mListListener.valueChanged(null);
			mTable.getActionMap().put("delete", mDeleteAction);
		}
	}

	private void addButtons() {
		mAddButton = new JButton(Loc.translate("wfui.route.panel.add"));
		mAddButton.addActionListener(mOBListener);
		mRemoveButton = new JButton(Loc.translate("wfui.route.panel.remove"));
		mRemoveButton.addActionListener(mOBListener);
		mRemoveButton.setEnabled(false);
		mUpButton = new JButton(Loc.translate("wfui.route.panel.up"));
		mUpButton.addActionListener(mOBListener);
		mUpButton.setEnabled(false);
		mDownButton = new JButton(Loc.translate("wfui.route.panel.down"));
		mDownButton.addActionListener(mOBListener);
		mDownButton.setEnabled(false);

		// On macOS, client properties for that look and feel draw the four buttons as one
		// segmented strip of icons below the table; elsewhere they stack as text buttons in column
		// 5 beside it.
		if (BG_TSystem.MAC_OS_X) {
			mAddButton.putClientProperty("JButton.buttonType", "segmentedGradient");
			mAddButton.putClientProperty("JButton.segmentPosition", "middle");
			mAddButton.setIcon(BG_TImageIcon.LoadImageFor("mac_plus"));
			mAddButton.setText(null);

			mRemoveButton.putClientProperty("JButton.buttonType", "segmentedGradient");
			mRemoveButton.putClientProperty("JButton.segmentPosition", "middle");
			mRemoveButton.setIcon(BG_TImageIcon.LoadImageFor("mac_min"));
			mRemoveButton.setText(null);

			mUpButton.putClientProperty("JButton.buttonType", "segmentedGradient");
			mUpButton.putClientProperty("JButton.segmentPosition", "middle");
			mUpButton.setIcon(BG_TImageIcon.LoadImageFor("mac_up"));
			mUpButton.setText(null);
			
			mDownButton.putClientProperty("JButton.buttonType", "segmentedGradient");
			mDownButton.putClientProperty("JButton.segmentPosition", "only");
			mDownButton.setIcon(BG_TImageIcon.LoadImageFor("mac_down"));
			mDownButton.setText(null);

			Box buttonPanel = Box.createHorizontalBox();
			buttonPanel.setBorder(BG_TBorderFactory.createSegmentedGradientBorder());
			buttonPanel.add(mAddButton);
			buttonPanel.add(mRemoveButton);
			buttonPanel.add(mUpButton);
			buttonPanel.add(mDownButton);

			GridBagConstraints constraints = new GridBagConstraints();
			constraints.insets = new Insets(10,0,0,0);
			constraints.gridx = 0;
			constraints.gridy = 5;
			add(buttonPanel, constraints);

		} else {
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.insets = new Insets(0, 10, 6, 0);
			constraints.anchor = GridBagConstraints.NORTH;
			constraints.fill = GridBagConstraints.HORIZONTAL;

			// Column 5 is right of the table's five columns; rows 0 to 3 stack the buttons top to
			// bottom.
			constraints.gridx = 5;
			constraints.gridy = 0;

			add(mAddButton, constraints);

			constraints.gridy = 1;
			add(mRemoveButton, constraints);
			constraints.gridy = 2;
			add(mUpButton, constraints);
			constraints.gridy = 3;
			add(mDownButton, constraints);
		}

	}

	// ============================================================================
	// ACTION SUPPORT
	// ============================================================================

	private class FocusAction extends AbstractAction {
		
		private Action mOldTabAction;
		
		public FocusAction(Action _tabAction){
			mOldTabAction=_tabAction;
		}

		public void actionPerformed(ActionEvent e) {
			if (mTable.isEditing()) {
				Component myEventSource = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				if (myEventSource!=null && (myEventSource.getParent() instanceof WFE_IRouteCellWrapper)) {
					Component nextComp = ((WFE_IRouteCellWrapper)myEventSource.getParent()).moveFocusToNextComponent(myEventSource);
					if (nextComp==null) {
						// A null result means the editor had no further part, so the normal move
						// to the next cell runs.
						mOldTabAction.actionPerformed(e);
					}
				} else if (myEventSource.getParent()!=null && myEventSource.getParent().getParent() instanceof WFE_IRouteCellWrapper) {
					Component nextComp = ((WFE_IRouteCellWrapper)myEventSource.getParent().getParent()).moveFocusToNextComponent(myEventSource);
					if (nextComp==null) {
						mOldTabAction.actionPerformed(e);
					}
				} else {
					mOldTabAction.actionPerformed(e);
				}
			} else {
				// Outside editing, Tab behaves as the table's default.
				mOldTabAction.actionPerformed(e);
			}
		}
	};

	private class OutputListSelectionHandler implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent evt) {
			// In monitor mode the buttons stay disabled as runningInMonitorMode left them.
			if (mMonitorMode) return;

			int[] list = mTable.getSelectedRows();
			mAddButton.setEnabled(true);
			// Up needs exactly one selected row that is neither first nor last; with four rows
			// only rows 1 and 2 qualify.
			mUpButton.setEnabled((list.length == 1) && (list[0] > 0) && (list[0] < mTable.getRowCount() - 1));
			// Down needs one selected row at least two above the end, so nothing moves into or
			// past the last row; with four rows only rows 0 and 1.
			mDownButton.setEnabled((list.length == 1) && (list[0] < mTable.getRowCount() - 2));
			// Remove needs a selection without the last row that leaves at least two rows; with
			// four rows, selecting rows 0 and 1 enables it, rows 0 to 2 do not.
			mRemoveButton.setEnabled((list.length > 0) && (list[list.length - 1] != mTable.getRowCount() - 1)
					&& (list.length < mTable.getRowCount() - 1));
		}
	}

	private class MouseHandler extends MouseAdapter {
		
		@Override
		public void mouseReleased(MouseEvent e) {
			// Clearing the selection also fires the selection listener, which then disables
			// Remove, Up and Down.
			mTable.getSelectionModel().clearSelection();
			mTable.getParent().requestFocus();
			mTable.repaint();
		}
	};

	private class DeleteAction extends AbstractAction {
		
		public void actionPerformed(ActionEvent evt) {
			if (mMonitorMode) return;
			
			int[] list = mTable.getSelectedRows();
			// The Delete key, like the Remove button's enabling rule, never removes a selection
			// that includes the last row.
			if (list.length > 0 && list[list.length - 1] != mTable.getRowCount() - 1) {
				deleteSelectedRows();
			}
		}
	}

	/**
	 * Deletes the selected rows from the table.
	 */
	private void deleteSelectedRows() {
		int[] list = mTable.getSelectedRows();
		// Refuses any deletion that would leave fewer than two rows; with five rows at most three
		// can go.
		if (list.length > mModel.getRowCount() - 2) {
			return;
		}
		mModel.deleteValueAt(list);
	}

	/**
	 * Adds a row below the current selection..
	 */
	private void addRow() {
		int[] list = mTable.getSelectedRows();

		// -1 tells the model there is no selection; the model picks the position and returns the
		// index actually used.
		int newRow = -1;

		// if possible: add line below the selected line
		if (list.length > 0) {
			newRow = list[0] + 1;
		}
		// The returned index is selected afterwards, so the new row is highlighted wherever the
		// model put it.
		newRow = mModel.addValueAt(newRow);
		mTable.getSelectionModel().clearSelection();
		// select the new row
		mTable.changeSelection(newRow, 0, false, false);
		// and put focus to the table
		mTable.requestFocus();
	}

	/**
	 * Move the currently selected row up one position. (if the selection
	 * contains more or less than one entry this does nothing)
	 */
	private void moveSelectedRowUp() {
		int[] list = mTable.getSelectedRows();
		if (list.length == 1) {
			// The selection moves only when the model reports the move succeeded, so a refused
			// move leaves it unchanged.
			if (mModel.moveRowUp(list[0])) {
				ListSelectionModel selModel = mTable.getSelectionModel();
				selModel.clearSelection();
				selModel.addSelectionInterval(list[0] - 1, list[0] - 1);
				// Reinstalls the same selection model, now holding just the row's new position one
				// above.
				mTable.setSelectionModel(selModel);
				// refresh the painting of the selected row
				updateUI();
				}
		}
	}

	/**
	 * Move the currently selected row down one position. (if the selection
	 * contains more or less than one entry this does nothing)
	 */
	private void moveSelectedRowDown() {
		int[] list = mTable.getSelectedRows();
		if (list.length == 1) {
			if (mModel.moveRowDown(list[0])) {
				ListSelectionModel selModel = mTable.getSelectionModel();
				selModel.clearSelection();
				// Mirrors moveSelectedRowUp, selecting the row one index lower after a successful
				// move.
				selModel.addSelectionInterval(list[0] + 1, list[0] + 1);
				mTable.setSelectionModel(selModel);
				// refresh the painting of the selected row
				updateUI();
			}
		}
	}

	private class OutputButtonHandler implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			// in monitor mode buttons are not available
			if (mMonitorMode) return;
			
			// All four buttons share this listener, so the clicked button is identified by
			// comparing the event source.
			Object src = evt.getSource();
			if (src == mAddButton) {
				addRow();
			} else if (src == mRemoveButton) {
				deleteSelectedRows();

			} else if (src == mDownButton) {
				moveSelectedRowDown();
			} else if (src == mUpButton) {
				moveSelectedRowUp();
			}

		}
	}

}
