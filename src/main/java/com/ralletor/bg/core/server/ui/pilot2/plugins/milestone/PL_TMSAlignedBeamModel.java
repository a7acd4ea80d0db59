/*
 * Holds what a beam view plots: a values array with the interval code, today and the visible
 * minimum and maximum, the milestones with their due dates cached alongside, the job's creation
 * date, an end date taken from the last milestone, and a selected index. Setters report changes as
 * "Model", "SelectedIndex" or "Selected" property events, which reach only listeners added
 * beforehand, since the support object is created with the first listener. Each milestone's icon
 * is derived from its state, due date and handled action counts, using a selected variant for the
 * selected index.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Objects;

import javax.swing.event.SwingPropertyChangeSupport;

/**
 * The model holding the data which used for the beam visualization 
 * 
 */
public class PL_TMSAlignedBeamModel {
	/**
	 * Each state has a plain and a "_sel" icon; the beam also uses the pending icon's size for
	 * label placement and hit tests.
	 */
	public static final BG_TImageIcon sMSPending = BG_TImageIcon.LoadImageFor("timeline_milestone_pending");
	public static final BG_TImageIcon sMSPendingSel = BG_TImageIcon.LoadImageFor("timeline_milestone_pending_sel");
	public static final BG_TImageIcon sMSHandling = BG_TImageIcon.LoadImageFor("timeline_milestone_handling");
	public static final BG_TImageIcon sMSHandlingSel = BG_TImageIcon.LoadImageFor("timeline_milestone_handling_sel");
	public static final BG_TImageIcon sMSOverdue = BG_TImageIcon.LoadImageFor("timeline_milestone_overduedate");
	public static final BG_TImageIcon sMSOverdueSel = BG_TImageIcon.LoadImageFor("timeline_milestone_overduedate_sel");
	public static final BG_TImageIcon sMSFinished = BG_TImageIcon.LoadImageFor("timeline_milestone_finished");
	public static final BG_TImageIcon sMSFinishedSel = BG_TImageIcon.LoadImageFor("timeline_milestone_finished_sel");
	public static final BG_TImageIcon sMSConfirmed = BG_TImageIcon.LoadImageFor("timeline_milestone_confirmed");
	public static final BG_TImageIcon sMSConfirmedSel = BG_TImageIcon.LoadImageFor("timeline_milestone_confirmed_sel");

	private SwingPropertyChangeSupport iChangeSupport;
	private MS_TWrapper[] iMilestones;
	/**
	 * Read by the getters below as [0] short interval code, [1] today, [2] minimum, [3] maximum.
	 */
	private Object[] iValues;
	/**
	 * iDates[i] is the due date of iMilestones[i]; both setMilestones forms rebuild it together
	 * with the milestones.
	 */
	private Date[] iDates;

	/**
	 * -1 means no milestone is selected.
	 */
	private int iSelectedIndex = -1;
	private boolean isSelected = false;
	private Date iJobCreationDate;
	private Date iJobDueData;
	private String iJobId;

	/**
	 * The array is stored as given; passing the same non-null array again fires nothing, because
	 * property change support skips events whose old and new values are equal.
	 */
	public void initialize(final Object[] pModel) {
		final Object[] old = iValues;

		iValues = pModel;

		firePropertyChange("Model", old, iValues);
	}

	public Object[] getValues() {
		return iValues;
	}

	/**
	 * Throws NullPointerException while no milestones are set.
	 */
	public int getNumberOfMilestones() {
		return iMilestones.length;
	}

	public Date getDateAtIndex(int pIndex) {
		return iDates[pIndex];
	}

	public MS_TWrapper getMilestoneAtIndex(int pIndex) {
		return iMilestones[pIndex];
	}

	public Date getJobCreationDate() {
		return iJobCreationDate;
	}
	
	public Date getJobEndDate(){
		return iJobDueData;
	}

	public void setMilestones(final MS_TWrapper[] pMilestones, String pJobId, Date pJobCreationDate) {
		// Objects.equals treats two nulls as equal, so a null job id on a fresh model returns
		// before anything is stored.
		if (Objects.equals(iJobId, pJobId)) {
			//skip if model got set for the same job
			return;
		} else {
			iJobId = pJobId;
		}

		iJobCreationDate = pJobCreationDate;

		if (pMilestones == null || pMilestones.length == 0) {
			iJobDueData = null;
		} else {
			// The job end is the last element's due date, wherever that element falls in time.
			iJobDueData = pMilestones[pMilestones.length - 1].getDueDate();
		}
		
		if (pMilestones != null) {
			iMilestones = pMilestones;
			iDates = new Date[pMilestones.length];

			for (int i = 0; i < iMilestones.length; i++) {
				iDates[i] = iMilestones[i].getDueDate();
			}
		} else {
			iMilestones = null;
			iDates = null;
		}

		// Old and new values are the milestone and date arrays, distinct objects, so the event
		// always fires; listeners go by its name.
		firePropertyChange("Model", iMilestones, iDates);
	}

	/**
	 * Sets all milestones which will be drawn at their corresponding position
	 * 
	 * @param pMilestones
	 *            {@link MS_TWrapper}
	 */
	public void setMilestones(final MS_TWrapper[] pMilestones) {

		// Same as the job form but without the job id check, and the creation date is left
		// unchanged.
		if (pMilestones == null || pMilestones.length == 0) {
			iJobDueData = null;
		} else {
			iJobDueData = pMilestones[pMilestones.length - 1].getDueDate();
		}

		if (pMilestones != null) {

			iMilestones = pMilestones;
			iDates = new Date[pMilestones.length];

			for (int i = 0; i < iMilestones.length; i++) {
				iDates[i] = iMilestones[i].getDueDate();
			}
		} else {
			iMilestones = null;
			iDates = null;
		}

		firePropertyChange("Model", iMilestones, iDates);
	}

	public short getInterval() {
		if (iValues == null) {
			return -1;
		} else {
			// Unboxes through Short, so a value of another type throws ClassCastException.
			return (short) iValues[0];
		}
	}

	public Date getMinimum() {
		if (iValues == null) {
			return null;
		} else {
			return (Date) iValues[2];
		}
	}

	public Date getMaximum() {
		if (iValues == null) {
			return null;
		} else {
			return (Date) iValues[3];
		}
	}

	public Date getToday() {
		if (iValues == null) {
			return null;
		} else {
			return (Date) iValues[1];
		}
	}

	public String getJobId() {
		return iJobId;
	}

	/**
	 * Allows to select a milestone from any other outside component so that it gets highlighted
	 * 
	 * @param pMSID
	 *            {@link String} The milestone id to be selected
	 */
	public void setSelectedMilestone(final String pMSID) {
		// Null clears the selection; an id that matches no milestone leaves the selection
		// unchanged.
		if (pMSID == null) {
			setSelectedIndex(-1);
			return;
		}

		if (iMilestones == null) {
			return;
		}
		for (int i = 0; i < iMilestones.length; i++) {
			if (iMilestones[i].getMSID().equals(pMSID)) {
				setSelectedIndex(i);
				return;
			}
		}
	}

	/**
	 * Method to set the selected index
	 * 
	 * @param pIndex
	 *            int The index to be selected
	 */
	public void setSelectedIndex(final int pIndex) {
		// Repeating the current index fires nothing, so listeners see only real changes.
		if (pIndex == iSelectedIndex) {
			return;
		}

		final int old = iSelectedIndex;
		iSelectedIndex = pIndex;

		firePropertyChange("SelectedIndex", old, iSelectedIndex);
	}

	/**
	 * Gets the list of milestones
	 * 
	 * @return {@link MS_TWrapper}[] The milestone list to get painted
	 */
	public MS_TWrapper[] getMilestones() {
		return iMilestones;
	}

	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * Allows fetching the image for the milestone which is about to be painted to use the correct icon
	 * 
	 * @param pIndex
	 *            int The index to be fetched
	 * @return {@link BG_TImageIcon} The icon for the index
	 */
	public BG_TImageIcon getIconFor(final int pIndex) {

		// Only indexes at or past the end give null; the index must not be negative.
		if (pIndex >= iMilestones.length) {
			return null;
		}

		boolean jobSelected = pIndex == iSelectedIndex;
		MS_TWrapper milestone = iMilestones[pIndex];

		// state 2: confirmed
		if (milestone.getState() == 2) {
			return jobSelected ? sMSConfirmedSel : sMSConfirmed;
		} else if (new Date().after(milestone.getDueDate())) {
			return jobSelected ? sMSOverdueSel : sMSOverdue;
		} else {
			final int actionCount = milestone.GetActionCount();
			final int actionHandledCount = milestone.GetHandledActionCount();

			// With 0 of 0 actions handled the icon is pending, 3 of 3 gives finished, 1 of 3 gives
			// handling.
			if (actionHandledCount == 0) {
				return jobSelected ? sMSPendingSel : sMSPending;
			} else if (actionCount == actionHandledCount) {
				return jobSelected ? sMSFinishedSel : sMSFinished;
			} else {
				return jobSelected ? sMSHandlingSel : sMSHandling;
			}
		}
	}

	public int getSelectedIndex() {
		return iSelectedIndex;
	}

	public void setSelected(final boolean pSelected) {
		if (pSelected == isSelected) {
			return;
		}

		isSelected = pSelected;
		// A null old value makes the event fire whenever the state actually flips.
		firePropertyChange("Selected", null, isSelected ? Boolean.TRUE : Boolean.FALSE);
	}

	public synchronized void addPropertyChangeListener(final PropertyChangeListener pListener) {
		// Created with the first listener; until then firePropertyChange drops every event.
		if (iChangeSupport == null) {
			iChangeSupport = new SwingPropertyChangeSupport(this);
		}

		iChangeSupport.addPropertyChangeListener(pListener);
	}

	public synchronized void removePropertyChangeListener(final PropertyChangeListener pListener) {
		if (iChangeSupport != null) {
			iChangeSupport.removePropertyChangeListener(pListener);
		}
	}

	private void firePropertyChange(final String pProperty, final Object pOld, final Object pNew) {
		if (iChangeSupport != null) {
			iChangeSupport.firePropertyChange(pProperty, pOld, pNew);
		}
	}
}
