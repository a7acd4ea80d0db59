/*
 * A combo box that lists a PL_TJSelectorModel's recent jobs, followed by fixed entries: container
 * mode, an optional overview, and a browse entry, with null items acting as separators. As a model
 * listener, dataChanged rebuilds the whole list, the jobAdded, jobRemoved, jobRenamed and jobMoved
 * methods edit it in place, and selectionChanged moves the combo to the model's current mode or
 * job. User picks go through ActionHandler, which passes job, container and overview entries to
 * the model, opens a PL_TSelectionDialog for browse, and snaps back to the model's selection when
 * a separator is picked. The handler is detached during list edits, so that selection changes made
 * by code do not call back into the model.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatorRendererComponent;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

public class PL_TJSelector extends BG_TComboBox implements BG_IFreeable, PL_IJSelectorModelListener, PL_IJSelectorListener {
	/**
	 * Created on the first dataChanged and reattached after every rebuild. BGFree sets it to null.
	 */
	private ActionHandler iAL;
	private Renderer iRenderer;
	/**
	 * Sizing the combo from this fixed-width text avoids measuring every item.
	 */
	private PrototypeComboItem iPrototype;

	private PL_TJSelectorModel iModel;
	private boolean iOverview = true;
	/**
	 * ContainerComboItem reads this field each time it renders, so setContainerName takes effect
	 * at the next repaint without a rebuild.
	 */
	private String iContainerName = PL_TJSelectorModel.sAll;

	public PL_TJSelector(PL_TJSelectorModel pModel) {
		this(pModel, true);
	}

	/**
	 * The listeners are registered first, then the list is filled from the model's current recent
	 * jobs.
	 */
	public PL_TJSelector(PL_TJSelectorModel pModel, boolean pOverview) {
		super();
		iOverview = pOverview;

		iModel = pModel;
		iModel.addModelListener(this);
		iModel.addSelectionListener(this);

		// Wraps the combo's own renderer so that null items are drawn as separators.
		iRenderer = new Renderer(this.getRenderer());
		setRenderer(iRenderer);

		setFocusable(false);

		iPrototype = new PrototypeComboItem();
		setPrototypeDisplayValue(iPrototype);

		setMaximumRowCount(25);

		dataChanged(pModel.GetRecentJobs());
	}

	public PL_TJSelector(PL_TJSelectorModel pModel, boolean pOverview,
			boolean pDispose_model) {
		this(pModel, pOverview);
	}

	public void setContainerName(String pContainerName) {
		iContainerName = pContainerName;
	}

	@Override
	public void setSelectedItem(Object pAnObject) {
		super.setSelectedItem(pAnObject);
		if (pAnObject instanceof PL_TJSelector.ComboItem) {
			setToolTipText(pAnObject.toString());
		} else {
			setToolTipText("");
		}
	}

	@Override
	public void dataChanged(List<String[]> pJobs) {
		// Removing and adding items changes the combo's selection and fires action events.
		// Detaching the handler keeps those events from selecting a job in the model.
		if (iAL != null) {
			removeActionListener(iAL);
		}

		removeAllItems();
		// add actual jobs
		if (pJobs != null && !pJobs.isEmpty()) {
			Iterator<String[]> jJobI = pJobs.iterator();
			String[] jJobInfo;

			while (jJobI.hasNext()) {
				jJobInfo = jJobI.next();
				// Each array must hold the ID at [0], the name at [1] and the location category at
				// [2].
				addItem(new ComboItem(jJobInfo[0], jJobInfo[1], jJobInfo[2]));
			}
		}

		// add separator
		if (pJobs != null && pJobs.size() > 0) {
			addItem(null);
		}

		//add container mode
		addItem(new ContainerComboItem());

		// add overview stuff
		if (iOverview) {
			addItem(new OverviewComboItem());
		}

		addItem(null);

		addItem(new BrowseComboItem());

		if (iAL == null) {
			iAL = new ActionHandler();
		}
		addActionListener(iAL);
	}

	@Override
	public void jobRemoved(String pJobID) {
		// Only the first matching entry is removed. The handler is detached around the removal, so
		// the resulting selection shift does not reach the model.
		for (int lIndex = 0; lIndex < getItemCount(); lIndex++) {
			Object lItem = getItemAt(lIndex);

			if (lItem instanceof ComboItem && ((ComboItem) lItem).isForJob(pJobID)) {
				if (iAL != null) {
					removeActionListener(iAL);
				}
				removeItem(lItem);
				if (iAL != null) {
					addActionListener(iAL);
				}
				break;
			}
		}
	}

	@Override
	public void jobRenamed(String pJobID, String pOldName, String pNewName) {
		Object lItem;

		for (int lIndex = 0; lIndex < getItemCount(); lIndex++) {
			lItem = getItemAt(lIndex);

			// The entry is changed in place, and the combo's data model is not notified, so
			// validate and repaint are needed to refresh the display.
			if (lItem instanceof ComboItem && ((ComboItem) lItem).isForJob(pJobID)) {
				((ComboItem) lItem).setName(pNewName);
				this.validate();
				repaint();
				break;
			}
		}
	}

	@Override
	public void jobAdded(String pJobID, String pJobName, String pLocationCategory) {
		// A container entry at index 0 means no jobs are listed yet, so a separator is inserted
		// first to keep jobs set apart from the fixed entries. The new job always goes to the top.
		if (getItemAt(0) instanceof ContainerComboItem) {
			insertItemAt(null, 0);
		}
		insertItemAt(new ComboItem(pJobID, pJobName, pLocationCategory), 0);
		repaint();
	}

	@Override
	public void jobMoved(String pJobID, String pJobName, String pLocationCategory,
			int pMovedFromIndex, int pMovedToIndex) {
		Object jComboItem = getItemAt(0);
		// A job that is already first needs no move; otherwise it is removed and then re-added at
		// the top.
		if (jComboItem instanceof ComboItem && ((ComboItem) jComboItem).isForJob(pJobID)) {
			return;
		}

		jobRemoved(pJobID);
		jobAdded(pJobID, pJobName, pLocationCategory);
	}

	@Override
	public void selectionChanged(String pMode, String pJobID) {
		// If no entry matches, the current selection is left as it is.
		int jIndex = indexOf(pMode, pJobID);
		if (jIndex >= 0)
			setSelectedIndex(jIndex);
	}

	@Override
	public void BGFree() {
		// Detaches from the model and drops the renderer, prototype and handler.
		iModel.removeModelListener(this);
		iModel.removeSelectionListener(this);

		iModel = null;
		setRenderer(null);
		iRenderer = null;
		setPrototypeDisplayValue(null);
		iPrototype = null;

		if (iAL != null) {
			removeActionListener(iAL);
			iAL = null;
		}

		super.removeAll();
	}

	/**
	 * OM finds the first overview entry, CM the first container entry, and any other mode the
	 * first ComboItem whose ID equals pJobID. Because isForJob dereferences pJobID, it must be
	 * non-null in that case. Example: in A, B, null, container, overview, null, browse, mode CM
	 * returns 3.
	 */
	private int indexOf(String pMode, String pJobID) {
		int jIndex = -1;
		int jCount = getItemCount();

		if ("OM".equals(pMode)) {
			for (int lIndex = 0; lIndex < jCount; lIndex++) {
				if (getItemAt(lIndex) instanceof OverviewComboItem) {
					jIndex = lIndex;
					break;
				}
			}
		} else if ("CM".equals(pMode)) {
			for (int lIndex = 0; lIndex < jCount; lIndex++) {
				if (getItemAt(lIndex) instanceof ContainerComboItem) {
					jIndex = lIndex;
					break;
				}
			}
		} else {
			for (int lIndex = 0; lIndex < jCount; lIndex++) {
				Object lItem = getItemAt(lIndex);

				if (lItem instanceof ComboItem && ((ComboItem) lItem).isForJob(pJobID)) {
					jIndex = lIndex;
					break;
				}
			}
		}

		return jIndex;
	}

	private class ActionHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent pAE) {
			Object jSelectedItem = getSelectedItem();
			// Picking a separator reselects whatever the model currently holds.
			if (jSelectedItem == null) {
				int jIndex = indexOf(iModel.GetMode(), iModel.GetSelectedJob()[0]);

				if (jIndex != -1)
					setSelectedIndex(jIndex);
			} else if (jSelectedItem instanceof BrowseComboItem) {
				// set back to selected job
				int jIndex = indexOf(iModel.GetMode(), iModel.GetSelectedJob()[0]);

				if (jIndex != -1)
					setSelectedIndex(jIndex);

				setPopupVisible(false);
				Window jParent = SwingUtilities.getWindowAncestor(PL_TJSelector.this);
				PL_TSelectionDialog jChooser = new PL_TSelectionDialog (jParent,
						Loc.translate("pilot2.title.open"));

				jChooser.showDialog();

				PL_TJobElement jJob = jChooser.GetSelectedJob();

				if (jJob != null
						&& !jJob.GetUniqueID().toString().equals(iModel.GetSelectedJob()[0])) {
					iModel.SelectJob(jJob.GetUniqueID().toString(), jJob.getName(), jJob.GetWrapper().getLocationCategory());
				}
			} else if (jSelectedItem instanceof ComboItem) {
				((ComboItem) jSelectedItem).actionPerformed(pAE);
			}
		}
	}

	/**
	 * Handler for rendering the component
	 */
	private class Renderer implements ListCellRenderer {

		/**
		 * The combo's original renderer, which draws every non-null item.
		 */
		private ListCellRenderer mDelegate;
		private BG_TSeparatorRendererComponent mSeparator;

		public Renderer (ListCellRenderer pRenderer) {

			mDelegate = pRenderer;

			mSeparator = new BG_TSeparatorRendererComponent ();

		}

		@Override
		public Component getListCellRendererComponent (
				JList pList,
				Object pObject,
				int pIndex,
				boolean pIsSelceted,
				boolean pCellHasFocus) {

			if (pObject == null) {
				// Copying the list font keeps the separator's metrics in line with the entries
				// around it.
				mSeparator.setFont (pList.getFont());
				return mSeparator;
			} else {

				Component jReturnValue = mDelegate.getListCellRendererComponent (
						pList, pObject, pIndex, pIsSelceted, pCellHasFocus);

				if (pObject instanceof ComboItem) {
				}

				return jReturnValue;
			}
		}
	}

	/**
	 * One combo entry. The delegate renderer displays the text from toString, and picking the
	 * entry asks the model to select the job, with any failure shown to the user.
	 */
	private class ComboItem implements ActionListener {
		private String iJobName;
		private String iJobID;
		private String iLocationCategory;

		public ComboItem(String pJobID, String pJobName, String pLocationCategory) {
			super();

			iJobName = pJobName;
			iJobID = pJobID;
			iLocationCategory = pLocationCategory;
		}

		@Override
		public String toString() {
			return iJobName;
		}

		@Override
		public void actionPerformed(ActionEvent pAE) {
			try {
				iModel.SelectJob(iJobID, iJobName, iLocationCategory);
			} catch (Exception e) {
				Msg.error(PL_TJSelector.this, Loc.translate("p.err.JOPEN", e.toString()), e);
				e.printStackTrace();
			}
		}

		/**
		 * A null pJobID throws here.
		 */
		public boolean isForJob(String pJobID) {
			return pJobID.equals(iJobID);
		}

		public void setName(String pJobName) {
			iJobName = pJobName;
		}
	}

	/**
	 * Only used to size the combo; picking it does nothing.
	 */
	private class PrototypeComboItem extends ComboItem {
		public PrototypeComboItem() {
			super("", "", "");
		}

		@Override
		public String toString() {
			return "MMMMMMMMMMMMMMMMM";
		}

		@Override
		public void actionPerformed(ActionEvent pAE) {
		}
	}

	/**
	 * Its empty ID means it is found by type in indexOf, not by ID.
	 */
	private class OverviewComboItem extends ComboItem {
		public OverviewComboItem() {
			super("", "", "");
		}

		@Override
		public String toString() {
			return PL_TJSelectorModel.sOverview;
		}

		@Override
		public void actionPerformed(ActionEvent pAE) {
			iModel.SelectOverviewMode();
		}
	}

	private class ContainerComboItem extends ComboItem {

		public ContainerComboItem() {
			super("","","");
		}

		@Override
		public String toString() {
			return iContainerName;
		}

		public void actionPerformed(ActionEvent pAE) {
			iModel.SelectContainerMode();
		}
	}

	/**
	 * Its actionPerformed is empty because ActionHandler handles browse entries before it reaches
	 * the general ComboItem branch.
	 */
	private class BrowseComboItem extends ComboItem {
		public BrowseComboItem() {
			super("", "", "");
		}

		@Override
		public String toString() {
			return Loc.translate("pilot2.menuitem.OTHER");
		}

		@Override
		public void actionPerformed(ActionEvent pAE) {
		}
	}
}
