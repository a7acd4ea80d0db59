/*
 * Shows milestones in a Swing table, kept in ascending due-date order by an inner table model that
 * holds the rows plus a map of milestone definitions keyed by name. The outer class passes set,
 * add, remove, update and selection calls on to that model. Dates and owners are drawn by a shared
 * renderer, and names are drawn by a name renderer using the definition wrappers. The confirmed
 * column can be edited through a two-entry combo box, and committing "yes" sends the milestone to
 * the milestone proxy. The proxy provider is read when drawing owner cells and when committing
 * edits, so setProxyProvider has to be called before either happens.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxEditor;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.statusdef.SD_TNameRenderer;

import java.awt.Component;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Table for milestones
 **/

class PL_TMSTable extends BG_TTable implements BG_IFreeable
{
	/**
	 * Loaded once in the static block and shared by every table, it is drawn only in the name
	 * column.
	 */
	private static final BG_TImageIcon sMSIcon;

	static
	{
		sMSIcon = BG_TImageIcon.LoadImageFor("milestone_16x16");
	}


	/** Columns of the table **/
	protected static final int sColName = 0;
	protected static final int sColHandledActions = 1;
	protected static final int sColConfirmed = 2;
	protected static final int sColDueDate = 3;
	protected static final int sColJob = 4;
	protected static final int sColOwner = 5;
	/**
	 * Not a column itself but the number of columns; getColumnCount returns it and
	 * getColumnName/getColumnClass index cNames and cTypes with it, so all three must stay the
	 * same length and in this order.
	 */
	protected static final int sColCount = 6;

	/**
	 * Translated once when the class loads, so a later language change does not affect existing
	 * headers.
	 */
	protected static String[] cNames =
	{ Loc.translate("ms.col.name"),
			Loc.translate("ms.col.handledac"),
			Loc.translate("ms.col.confirmed"),
			Loc.translate("ms.col.duedate"),
			Loc.translate("ms.col.job"),
			Loc.translate("ms.col.owner") };
	/**
	 * JTable picks a default renderer per column class, which is how the constructor's
	 * setDefaultRenderer calls reach each column.
	 */
	protected static Class<?>[] cTypes =
	{ MS_TNameWrapper.class,
			String.class,
			String.class,
			Date.class,
			String.class,
			BG_TUserInfo.class };

	/** The table model **/
	private MilestonesTableModel iTableModel;

	/** Job column stored for showing / hiding **/
	private TableColumn iJobCol;

	/**
	 * Stays null until setProxyProvider is called.
	 */
	private PL_TProxyProvider iProxyProvider;

	/** Sort on the given data **/

	private class DueDateComparator implements Comparator<MS_TWrapper>
	{
		/**
		 * Orders ascending by due date; Collections.sort is stable, so milestones with equal due
		 * dates keep their existing relative order.
		 */
		public int compare (MS_TWrapper m1, MS_TWrapper m2)
		{
			return m1.getDueDate().compareTo(m2.getDueDate());
		}
	}

	/** Renderer for the table cells **/
	private class Renderer extends BG_TDefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column)
		{
			// The superclass sets colours and focus state first; only text and icon are replaced
			// afterwards.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value instanceof Date)
			{
				// Uses the default locale's date-time style, which covers both the due date and
				// the confirmation date shown in the confirmed column.
				this.setText(DateFormat.getDateTimeInstance().format((Date) value));
			}
			else if (value instanceof BG_TUserInfo)
			{
				// Owner text depends on the host from the proxy provider.
				this.setText(((BG_TUserInfo)value).toUIString(iProxyProvider.GetHost()));
			}
			else
			{
				// The remaining values are Strings: handled-actions text such as "3/5", the job
				// name, or sNo for unconfirmed milestones.
				this.setText((String) value);
			}
			// The icon is reset for other columns because one renderer component is reused for
			// every cell.
			if (column == sColName)
			{
				this.setIcon(sMSIcon);
			}
			else
			{
				this.setIcon(null);
			}
			return this;
		}
	}

	/** Editor for the state **/
	private class StateEditor extends DefaultCellEditor
	{
		public StateEditor ()
		{
			// getStates supplies sNo then sYes, so combo index 0 means no and index 1 means yes;
			// getCellEditorValue and getTableCellEditorComponent rely on that order.
			super(new JComboBox(getStates()));
			((JComboBox) super.getComponent()).setEditor(new BG_TComboBoxEditor());
			((JComboBox) super.getComponent()).setRenderer(new BG_TComboBoxRenderer());
			((JComboBox) super.getComponent()).setBorder(null);
		}

		/* these states have to be the same as in the PL_TMSModel class */
		public Object getCellEditorValue ()
		{
			String res = null;

			if (((JComboBox)this.getComponent()).getSelectedIndex() == 0)
			{
				res = PL_TMSModel.sNo;
			}
			else
			{
				res = PL_TMSModel.sYes;
			}
			// Clears the table selection when the edited value is handed back to the table.
			PL_TMSTable.this.clearSelection();
			return res;
		}

		public Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected, int row,
				int column)
		{
			Component comp = super.getTableCellEditorComponent(table, value, isSelected, row, column);
			// Any value other than sYes, including sNo, selects index 0.
			String state = (String) value;

			/* these states have to be the same as in the PL_TMSModel class */
			if (PL_TMSModel.sYes.equals(state))
			{
				((JComboBox)this.getComponent()).setSelectedIndex(1);
			}
			else
			{
				((JComboBox)this.getComponent()).setSelectedIndex(0);
			}

			return comp;
		}
	}

	/** The table model for the milestones */
	private class MilestonesTableModel extends AbstractTableModel
	{
		/** The milestones in the table **/
		private List<MS_TWrapper> iMilestones = new ArrayList<MS_TWrapper>();

		/**
		 * The definitions of the milestones as a map,
		 * keyed by the names of the milestone definitions
		 */
		private Map<String, MS_TNameWrapper> iMilestoneDefinitions = new HashMap<String, MS_TNameWrapper>();

		//==============================================================================================//
		//	PUBLIC METHODS
		//==============================================================================================//

		public void setMilestones (List<MS_TWrapper> aMilestones)
		{
			// The caller's list is copied, so later changes to it do not alter the rows.
			iMilestones.clear();
			Iterator<MS_TWrapper> it = aMilestones.iterator();
			while (it.hasNext())
			{
				iMilestones.add(it.next());
			}

			// Sort ascending on due date.
			Collections.sort(iMilestones, new DueDateComparator());

			this.fireTableDataChanged();
		}

		public void setMilestoneDefinitions (MS_TNameWrapper[] aMilestoneNameWrappers)
		{
			// The map is replaced wholesale; if two wrappers share a name, the later one wins. No
			// table event fires here, so callers must refresh.
			iMilestoneDefinitions.clear();
			for (MS_TNameWrapper nw : aMilestoneNameWrappers)
			{
				iMilestoneDefinitions.put(nw.getName(), nw);
			}
		}

		public void addMilestone (MS_TWrapper aMS)
		{
			iMilestones.add(aMS);
			Collections.sort(iMilestones, new DueDateComparator());
			// After sorting, the new row is found by indexOf, and only that row is reported as
			// inserted. Example: rows due on the 1st and 5th plus a new one due on the 3rd give
			// row 1.
			int iRow = iMilestones.indexOf(aMS);
			this.fireTableRowsInserted(iRow, iRow);
		}

		public void removeMilestone (MS_TWrapper aMS)
		{
			// Matches by MSID, not by object identity, so a different wrapper with the same ID
			// removes the row; an unknown ID does nothing.
			int iRow = this.indexOf(aMS.getMSID());
			if (iRow >= 0)
			{
				iMilestones.remove(iRow);
				this.fireTableRowsDeleted(iRow, iRow);
			}
		}

		public void updateMilestone (MS_TWrapper aMS)
		{
			int iRow = this.indexOf(aMS.getMSID());

			if (iRow >= 0)
			{
				// The old row is removed and the new wrapper is sorted back in, because a changed
				// due date can move it. Separate delete and insert events tell the view both
				// positions.
				iMilestones.remove(iRow);
				this.fireTableRowsDeleted(iRow, iRow);

				iMilestones.add(iRow, aMS);
				Collections.sort(iMilestones, new DueDateComparator());
				iRow = iMilestones.indexOf(aMS);
				this.fireTableRowsInserted(iRow, iRow);

				// Selection follows the updated milestone to its new sorted row.
				PL_TMSTable.this.getSelectionModel().setSelectionInterval(iRow, iRow);
			}
		}

		//==============================================================================================//
		//	Table model methods
		//==============================================================================================//

		public int getColumnCount ()
		{
			return sColCount;
		}

		public int getRowCount ()
		{
			return iMilestones.size();
		}

		public String getColumnName (int aPosition)
		{
			return cNames[aPosition];
		}

		public Class<?> getColumnClass (int columnIndex)
		{
			return cTypes[columnIndex];
		}

		public boolean isCellEditable (int rowIndex, int columnIndex)
		{
			boolean res = false;

			switch (columnIndex)
			{
				case sColConfirmed:
				{
					MS_TWrapper ms = iMilestones.get(rowIndex);
					// Only the confirmed column of a milestone in state 1 can be edited; every
					// other cell is read-only.
					if (ms.getState() == 1)
					{
						res = true;
					}
					break;
				}
			}
			return res;
		}

		public void setValueAt (Object aValue, int aRow, int aColumn)
		{
			switch (aColumn)
			{
				case sColConfirmed:
				{
					MS_TWrapper ms = this.getMilestone(aRow);
					String state = (String) aValue;

					// Only "yes" moves the state to 2; "no" leaves the state as it is, but the
					// update is still sent below.
					if (PL_TMSModel.sYes.equals(state))
					{
						ms.setState((short) 2);
					}

					try
					{
						// The state change above is already applied locally before the proxy call,
						// so a failed update shows an error while the wrapper keeps its new state.
						iProxyProvider.getMilestoneProxy().UpdateMilestone(ms);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						Msg.error(PL_TMSTable.this, Loc.translate("ms.err.UPDATE_MS", ex.toString()), ex);
					}

					break;
				}
			}
		}

		public Object getValueAt (int aRow, int aColumn)
		{
			Object obj;
			MS_TWrapper ms = iMilestones.get(aRow);

			switch (aColumn)
			{
				case sColName:
				{
					// A matching definition wrapper is preferred; an unknown name gets a new
					// wrapper with only its name set, so the name renderer always receives an
					// MS_TNameWrapper.
					if (iMilestoneDefinitions.containsKey(ms.getName()))
					{
						obj = iMilestoneDefinitions.get(ms.getName());
					}
					else
					{
						// Define a MS_TNameWrapper with the global milestone name.
						MS_TNameWrapper defaultNw = new MS_TNameWrapper();
						defaultNw.setName(ms.getName());
						obj = defaultNw;
					}
					break;
				}

				case sColHandledActions:
				{
					StringBuffer actions = new StringBuffer();
					// Builds "handled/total", e.g. 3 handled of 5 actions gives "3/5".
					actions.append(String.valueOf(ms.GetHandledActionCount()));
					actions.append("/");
					actions.append(String.valueOf(ms.GetActionCount()));

					obj = actions.toString();
					break;
				}

				case sColConfirmed:
				{
					// Confirmed milestones show their confirmation date, others show sNo, so this
					// column mixes Date and String values.
					if (ms.isConfirmed())
					{
						obj = ms.getConfirmationDate();
					}
					else
					{
						obj = PL_TMSModel.sNo;
					}
					break;
				}

				case sColDueDate:
				{
					obj = ms.getDueDate();
					break;
				}

				case sColJob:
				{
					obj = ms.getJobName();
					break;
				}

				case sColOwner:
				{
					obj = ms.getOwner();
					break;
				}

				default:
				{
					// Column indices outside the known range yield null.
					obj = null;
				}
			}
			return obj;
		}

		//	===========================================================================================//
		//	OTHERS
		//	===========================================================================================//

		public void refresh ()
		{
			this.fireTableDataChanged();
		}

		/** Return the milestone at the given row **/
		public MS_TWrapper getMilestone (int aRow)
		{
			MS_TWrapper ms = null;

			// Rows out of range return null instead of throwing, which the outer selection getters
			// depend on.
			if (aRow >= 0 && aRow < iMilestones.size())
			{
				ms = iMilestones.get(aRow);
			}
			return ms;
		}

		private int indexOf (String aMSID)
		{
			int iRow = -1;

			for (int i = 0; i < iMilestones.size(); i++)
			{
				MS_TWrapper ms = iMilestones.get(i);
				// Linear search that returns the first row whose MSID matches, or -1 when none
				// does.
				if (ms.getMSID().equals(aMSID))
				{
					iRow = i;
					break;
				}
			}
			return iRow;
		}
	}

	/** Creates a new table **/

	PL_TMSTable ()
	{
		this.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

		// Create model
		iTableModel = new MilestonesTableModel();
		this.setModel(iTableModel);
		Renderer ren = new Renderer();

		// Set renderers and editors
		this.setDefaultRenderer(String.class, ren);
		this.setDefaultRenderer(Date.class, ren);
		this.setDefaultRenderer(BG_TUserInfo.class,ren);
		this.setDefaultRenderer(MS_TNameWrapper.class, new SD_TNameRenderer());
		// The editor is set on the column itself, and its constructor calls getStates on this
		// table.
		this.getColumnModel().getColumn(sColConfirmed).setCellEditor(new StateEditor());

		// Store some stuff

		iJobCol = this.getColumnModel().getColumn(sColJob);

		// Disable column sorting.
		for (int col = 0; col < this.getModel().getColumnCount(); col++)
		{
			// With sorting off, view rows stay in the model's due-date order; the selection
			// methods below pass view row numbers straight to the model.
			this.setSortable(col, false);
		}
	}

	void setProxyProvider (PL_TProxyProvider provider)
	{
		iProxyProvider = provider;
	}

	/** At the moment the whole table is updated **/
	public void refresh ()
	{
		iTableModel.refresh();
	}

	/** Hide or show "job"-column **/

	public void showJobColumn (boolean aShowThis)
	{
		// convertColumnIndexToView returns -1 when the job column is not currently in the column
		// model.
		int iJobColumnView = this.convertColumnIndexToView(sColJob);

		if (iJobColumnView == -1 && aShowThis)
		{
			// Job not shown and it must now be shown: add job column at the end.
			this.addColumn(iJobCol);
		}
		else if (iJobColumnView != -1 && !aShowThis)
		{
			// Job is shown and it must not be shown: remove column.
			this.removeColumn(iJobCol);
		}
	}

	/** Set all milestones to be shown in the table **/

	public void setMilestones (List<MS_TWrapper> aMSList)
	{
		iTableModel.setMilestones(aMSList);
	}

	public void setMilestones (List<MS_TWrapper> aMSList, MS_TNameWrapper[] aMSDefinitionNameWrappers)
	{
		// Definitions are set first, so the data-changed event fired by setMilestones draws names
		// with the new definitions.
		iTableModel.setMilestoneDefinitions(aMSDefinitionNameWrappers);
		iTableModel.setMilestones(aMSList);
	}

	public void setMilestoneDefinitions (MS_TNameWrapper[] aMSDefinitionNameWrappers)
	{
		iTableModel.setMilestoneDefinitions(aMSDefinitionNameWrappers);
		// The model's setMilestoneDefinitions fires no event, so a refresh is needed to redraw the
		// name column.
		iTableModel.refresh();
	}

	/** Set the milestone which has to be selected in the table **/

	public void setSelectedMilestone (MS_TWrapper aMS)
	{
		if (aMS == null)
		{
			this.clearSelection();
		}
		else
		{
			int iRow;
			// Searches view rows by MSID and selects the first match; if none matches, the current
			// selection is left unchanged.
			for (iRow = 0; iRow < this.getRowCount(); iRow++)
			{
				MS_TWrapper ms = iTableModel.getMilestone(iRow);
				if (aMS.getMSID().equals(ms.getMSID()))
				{
					this.getSelectionModel().setSelectionInterval(iRow, iRow);
					break;
				}
			}
		}
	}

	/** Get selected milestone **/
	public MS_TWrapper getSelectedMilestone ()
	{
		int[] selectedRow = this.getSelectedRows();
		MS_TWrapper milestone = null;
		// Only exactly one selected row gives a milestone; no selection or several selected rows
		// return null.
		if (selectedRow.length == 1)
		{
			milestone = iTableModel.getMilestone(selectedRow[0]);
		}
		return milestone;
	}

	public MS_TWrapper[] getSelectedMilestones ()
	{
		int[] selectedRows = this.getSelectedRows();
		MS_TWrapper[] milestones = null;
		// Returns null instead of an empty array when nothing is selected.
		if(selectedRows.length != 0)
		{
			milestones = new MS_TWrapper[selectedRows.length];
			for(int iMS = 0; iMS < selectedRows.length; iMS++)
			{
				milestones[iMS] = iTableModel.getMilestone(selectedRows[iMS]);
			}
		}

		return milestones;
	}

	/** Get milestone at row **/
	public MS_TWrapper getMilestone (int aRow)
	{
		return iTableModel.getMilestone(aRow);
	}

	/** Add given milestone in correct sorted position. */
	public void addMilestone (MS_TWrapper aMilestone)
	{
		iTableModel.addMilestone(aMilestone);
	}

	/** Remove given milestone. */
	public void removeMilestone (MS_TWrapper aMilestone)
	{
		iTableModel.removeMilestone(aMilestone);
	}

	/** Update given milestone and resort. */
	public void updatedMilestone (MS_TWrapper aMilestone)
	{
		iTableModel.updateMilestone(aMilestone);
	}

	//==================================================================================================//
	// Utility methods
	//==================================================================================================//

	/** @return the states that can be active state of the milestone.
	 */

	/* The following states have to be the same as in the StateEditor class
	 */

	private Vector<String> getStates ()
	{
		// Order is sNo then sYes, matching the index mapping in StateEditor.
		Vector<String> states = new Vector<String>();
		states.add(PL_TMSModel.sNo);
		states.add(PL_TMSModel.sYes);
		return states;
	}

	@Override
	public void BGFree ()
	{
		// Only the references are dropped; table methods that reach the model after this will find
		// it null.
		iTableModel = null;
		iJobCol = null;
	}
}
