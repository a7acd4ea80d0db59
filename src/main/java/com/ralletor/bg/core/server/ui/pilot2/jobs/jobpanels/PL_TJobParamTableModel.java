/*
 * Holds the parameters of one job as a sorted one-column Swing table and records the edits made to
 * them until they are written back. setJID loads the job's parameters from the job server and
 * clears the pending lists. addRow, updateRow and removeRows change the rows and queue each
 * affected wrapper for addition, update or deletion. commit sends the deletes, then the updates,
 * then the additions for a given job ID, and reloads. setTemplateJID instead queues every current
 * parameter for deletion and every template parameter for addition, so a later commit replaces the
 * job's parameters with the template's.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;

import javax.swing.table.AbstractTableModel;

public class PL_TJobParamTableModel extends AbstractTableModel {

	/**
	 * Rows in display order, kept sorted by iComparator; each row's single cell is the whole
	 * wrapper.
	 */
	private java.util.ArrayList<J_TJobParamWrapper> iContents;
	private String iJID;
	/**
	 * Pending server changes since the last setJID, setTemplateJID or commit; a wrapper queued in
	 * iToAdd is never also put in iToUpd by updateRow.
	 */
	private java.util.ArrayList<J_TJobParamWrapper> iToDel;
	private java.util.ArrayList<J_TJobParamWrapper> iToAdd;
	private java.util.ArrayList<J_TJobParamWrapper> iToUpd;
	/**
	 * Passed unchanged to GetJobParameters whenever parameters are loaded.
	 */
	private Short iMode;
	private PL_TJobParamTableModel.JobParameterComparator iComparator;

	PL_TJobParamTableModel(Short mode) {
		iContents = new java.util.ArrayList<J_TJobParamWrapper>(100);
		iToDel = new java.util.ArrayList<J_TJobParamWrapper>(10);
		iToAdd = new java.util.ArrayList<J_TJobParamWrapper>(10);
		iToUpd = new java.util.ArrayList<J_TJobParamWrapper>(10);
		iComparator = new PL_TJobParamTableModel.JobParameterComparator();
		iMode = mode;
	}

	@Override
	public int getRowCount() {
		return iContents.size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	/**
	 * The column is ignored: every row returns its wrapper object itself.
	 */
	@Override
	public Object getValueAt(int row, int column) {
		return iContents.get(row);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	String getJID() {
		return iJID;
	}

	J_TJobParamWrapper getRawValue(int row) {
		return iContents.get(row);
	}

	/**
	 * Stops at the first exact, case-sensitive name match; the loop header does all the work,
	 * while indexOf matches names ignoring case.
	 */
	boolean isDefined(String name) {
		boolean found = false;

		for (Iterator iterator = iContents.iterator(); !found && iterator.hasNext(); found = ((J_TJobParamWrapper) iterator.next()).getName().equals(name)) {
			;
		}

		return found;
	}

	/**
	 * Returns the first row whose name matches ignoring case, or -1 when none does.
	 */
	int indexOf(String name) {
		for (int i = 0; i < iContents.size(); ++i) {
			if (iContents.get(i).getName().equalsIgnoreCase(name)) {
				return i;
			}
		}

		return -1;
	}

	void removeRows(int[] rows) {
		J_TJobParamWrapper[] removed = new J_TJobParamWrapper[rows.length];
		int count = 0;

		// rows are expected to be contiguous, so each removal shifts the next one onto the first index
		J_TJobParamWrapper wrapper;
		for (int i = 0; i < rows.length; ++i) {
			wrapper = iContents.remove(rows[0]);
			removed[count++] = wrapper;
		}

		// A removed wrapper that is still pending addition only cancels that addition. The first
		// pass matches by identity and drops one entry; if it finds nothing, a second pass drops
		// every entry with an equal ID, and if that also finds nothing, a third pass drops every
		// entry with an equal name.
		for (int i = 0; i < removed.length; ++i) {
			boolean found = false;
			Iterator iterator = iToAdd.iterator();

			while (!found && iterator.hasNext()) {
				wrapper = (J_TJobParamWrapper) iterator.next();
				if (wrapper == removed[i]) {
					found = true;
					iterator.remove();
				}
			}

			J_TJobParamWrapper other;
			if (!found) {
				iterator = iToAdd.iterator();

				while (iterator.hasNext()) {
					other = (J_TJobParamWrapper) iterator.next();
					if (removed[i].getID().equals(other.getID())) {
						found = true;
						iterator.remove();
					}
				}
			}

			if (!found) {
				iterator = iToAdd.iterator();

				while (iterator.hasNext()) {
					other = (J_TJobParamWrapper) iterator.next();
					if (removed[i].getName().equals(other.getName())) {
						found = true;
						iterator.remove();
					}
				}
			}

			// only parameters that were not added in this session must be deleted on the server
			if (!found) {
				iToDel.add(removed[i]);
			}
		}

		// rows must not be empty, since rows[0] is read here and in the removal loop.
		this.fireTableRowsDeleted(rows[0], rows[rows.length - 1]);
	}

	/**
	 * Inserts the wrapper before the first row that sorts after it, or appends it, and returns its
	 * row. Returns -1 with no change for a null or blank name, or when a row compares equal.
	 * Example: with user rows a and c, adding user b compares greater than a (position 1), then
	 * less than c, so it goes in at row 1.
	 */
	int addRow(J_TJobParamWrapper wrapper) {
		int index = -1;
		if (wrapper.getName() != null && wrapper.getName().trim().length() >= 1) {
			int position = 0;
			ListIterator<J_TJobParamWrapper> iterator = iContents.listIterator();

			// Stopping once index is set matters: iContents was changed behind this iterator, and
			// another next call would throw ConcurrentModificationException.
			while (index < 0 && iterator.hasNext()) {
				J_TJobParamWrapper current = iterator.next();
				int result = iComparator.compare(wrapper, current);
				if (result < 0) {
					index = position;
					iContents.add(index, wrapper);
				} else {
					// an equal parameter already exists
					if (result <= 0) {
						return -1;
					}

					++position;
				}
			}

			iToAdd.add(wrapper);
			if (index < 0) {
				index = iContents.size();
				iContents.add(wrapper);
			}

			this.fireTableRowsInserted(index, index);
		}

		return index;
	}

	/**
	 * Only records the change and repaints the row; the wrapper itself is not modified here. A
	 * wrapper already pending addition or update is not queued again.
	 */
	void updateRow(J_TJobParamWrapper wrapper, int row) {
		if (!iToAdd.contains(wrapper) && !iToUpd.contains(wrapper)) {
			iToUpd.add(wrapper);
		}

		this.fireTableRowsUpdated(row, row);
	}

	/**
	 * Discards all pending changes and reloads sorted rows; a null jid leaves an empty table.
	 */
	void setJID(String jid) {
		iJID = jid;
		iContents.clear();
		iToAdd.clear();
		iToDel.clear();
		iToUpd.clear();
		if (jid != null) {
			try {
				J_TJobParamWrapper[] wrappers = Finder.getJobServer().GetJobParameters(jid, iMode);
				if (wrappers != null) {
					Arrays.sort(wrappers, iComparator);
				}

				for (int i = 0; i < wrappers.length; ++i) {
					iContents.add(wrappers[i]);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		this.fireTableDataChanged();
	}

	/**
	 * Keeps iJID. The job's current parameters go straight to the delete list without being shown,
	 * and the table is filled from the template job.
	 */
	void setTemplateJID(String templateJID) {
		iToDel.clear();
		iContents.clear();
		iToAdd.clear();
		iToUpd.clear();
		if (iJID != null) {
			try {
				J_TJobParamWrapper[] wrappers = Finder.getJobServer().GetJobParameters(iJID, iMode);

				for (int i = 0; i < wrappers.length; ++i) {
					iToDel.add(wrappers[i]);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		if (templateJID != null) {
			try {
				J_TJobParamWrapper[] templateWrappers = Finder.getJobServer().GetJobParameters(templateJID, iMode);
				if (templateWrappers != null) {
					Arrays.sort(templateWrappers, iComparator);
				}

				// Template wrappers are both shown and queued for addition, so removing one later
				// only cancels its addition.
				for (int i = 0; i < templateWrappers.length; ++i) {
					iContents.add(templateWrappers[i]);
					iToAdd.add(templateWrappers[i]);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		this.fireTableDataChanged();
	}

	/**
	 * Does nothing for a null jid. If a server call throws, the later calls and the reload are
	 * skipped, and the pending lists stay as they were. On success, setJID reloads from the server
	 * and clears them.
	 */
	void commit(String jid) throws Exception {
		if (jid != null) {
			J_TProxy jobServer = Finder.getJobServer();
			if (iToDel.size() > 0) {
				jobServer.DelJobParameters(this.fillInJID(iToDel, jid));
			}

			if (iToUpd.size() > 0) {
				jobServer.UpdJobParameters(this.fillInJID(iToUpd, jid));
			}

			if (iToAdd.size() > 0) {
				jobServer.AddJobParameters(this.fillInJID(iToAdd, jid));
			}

			this.setJID(jid);
		}
	}

	/**
	 * Returns the live row list itself, not a copy.
	 */
	Object getClipboardData() {
		return iContents;
	}

	/**
	 * Sets jid on each wrapper in place, so the queued wrappers and any matching table rows now
	 * carry it.
	 */
	private J_TJobParamWrapper[] fillInJID(java.util.ArrayList<J_TJobParamWrapper> list, String jid) {
		J_TJobParamWrapper[] wrappers = new J_TJobParamWrapper[list.size()];
		list.toArray(wrappers);

		for (int i = 0; i < wrappers.length; ++i) {
			wrappers[i].setJID(jid);
		}

		return wrappers;
	}

	// user parameters (type "U") sort before all others; system parameters sort by their translated name
	private static class JobParameterComparator implements Comparator<J_TJobParamWrapper> {

		/**
		 * Two user parameters compare by name ignoring case; for a system parameter without a
		 * definition, the raw name is used. addRow treats a result of 0 as a duplicate.
		 */
		public int compare(J_TJobParamWrapper first, J_TJobParamWrapper second) {
			if (first.getType().equals("U")) {
				if (second.getType().equals("U")) {
					return first.getName().compareToIgnoreCase(second.getName());
				} else {
					return -1;
				}
			} else if (second.getType().equals("U")) {
				return 1;
			} else {
				JP_TSys firstDef = JP_TSys.GetJobParamDef(first.getName());
				JP_TSys secondDef = JP_TSys.GetJobParamDef(second.getName());
				String firstName = firstDef != null ? Loc.translate(firstDef.getLoc()) : first.getName();
				String secondName = secondDef != null ? Loc.translate(secondDef.getLoc()) : second.getName();
				return firstName.compareToIgnoreCase(secondName);
			}
		}

		public boolean equals(Object o) {
			return false;
		}
	}
}
