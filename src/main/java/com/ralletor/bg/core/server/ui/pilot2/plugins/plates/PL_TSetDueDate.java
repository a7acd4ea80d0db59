/*
 * Shows a modal dialog that picks a due date for one plate separation. The constructor prefills
 * the selector from the plate, yes() stores the selection, and the caller reads it afterwards
 * through getResultDate.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.plates;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Window;
import java.util.Date;

import javax.swing.JLabel;

public class PL_TSetDueDate extends BG_TOptionDialog {
    private PL_TPlateSepWrapper mPlate;
    private DateSelectorPanel mDateSelector;
    /**
     * Only yes() sets this field, so it stays null when the dialog is cancelled.
     */
    private Date mResult;

    public PL_TSetDueDate(Window inParent,PL_TPlateSepWrapper inPlate) {
        super(inParent);
        setModal(true);
        setTitle(Loc.translate("devices.title.SET_DUE_DATE"));
        setResizable(false);
        mPlate = inPlate;


		mDateSelector = new DateSelectorPanel();
		BG_TParameterGroup lParmGroup = new BG_TParameterGroup(true);
		setContent(new BG_TParameterContainer(lParmGroup, mDateSelector, new JLabel(Loc.translate("devices.title.DUE_DATE")), 1));

        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        // A plate without a due date leaves the selector at its default. Any exception while
        // reading the date is printed, and the dialog still opens.
        try {
			Date lDate = mPlate.getDueDate();
			if (lDate != null)
				mDateSelector.setDate(lDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
        pack();
        // Passing null to setLocationRelativeTo centres the dialog on the screen.
        setLocationRelativeTo(null);
    }

    @Override
    public void yes() {
        try {
			// The date is read before super.yes() runs. If getDate throws, mResult keeps its
			// earlier value (null on first use) and the confirmation still goes through.
			mResult = mDateSelector.getDate();
		} catch (Exception e) {
			e.printStackTrace();
		}
        super.yes();
    }

	/**
	 * Returns null if the dialog was cancelled or if reading the date failed.
	 */
	public Date getResultDate() {
		return mResult;
	}
}
