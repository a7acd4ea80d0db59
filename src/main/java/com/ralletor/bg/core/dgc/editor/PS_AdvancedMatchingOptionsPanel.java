/*
 * Shows a combo box for the curve-fit weighting and a checkbox for the advanced fit, and keeps
 * both in step with the fit-mode bit field in the measurement's calculate options. In that field,
 * bit 0x01 means robust weighting and bit 0x02 means advanced fit. updateStatus copies the stored
 * mode into the two controls while the mCurveIsChanging flag is raised. User changes go through
 * actionPerformed, which builds a new mode from both controls, writes it back and asks the handler
 * to recalculate the press-sync curves.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculateOptions;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A control Panel
 *
 */
class PS_AdvancedMatchingOptionsPanel extends JPanel implements ActionListener {

	//references to Measurement
	private PSC_IMeasurement		mMeasurement;									
	
	//document
	private PS_IPressSyncCurvesRecalculatedHandler 	mCurvesChangedHandler;
	  
	/**
	 * Raised only while updateStatus sets the controls, so that changeAdvancedFitCalcOption
	 * returns early instead of writing the mode back and starting a recalculation for a change
	 * this panel made itself.
	 */
	private boolean						mCurveIsChanging = false;
	
	private JCheckBox					CHK_AdvancedPS;
	private JComboBox<String>                         CMB_Weighting;


	/**
	 * Constructor for AdvancedMatchingopotionPanel
	 */
	public PS_AdvancedMatchingOptionsPanel (PS_MeasurementFrame curvesChangedHandler) 
	{
		mCurveIsChanging = false;
		mCurvesChangedHandler = curvesChangedHandler;

		mMeasurement = curvesChangedHandler.getMeasurement();

		// Index 0 is robust and index 1 is standard; updateStatus and actionPerformed both depend
		// on this order.
		CMB_Weighting = new JComboBox<String>(new String[] {
				Loc.translate("dgceditor.advGrayBalanceControl.PSCurveFit.Robust"),
				Loc.translate("dgceditor.advGrayBalanceControl.PSCurveFit.Standard")});
		// Capping the maximum size at the preferred size stops the line-axis BoxLayout from
		// stretching the combo to fill the row.
		CMB_Weighting.setMaximumSize(CMB_Weighting.getPreferredSize());
		CMB_Weighting.setEnabled(mCurvesChangedHandler  != null);

		CHK_AdvancedPS = new JCheckBox(Loc.translate("dgceditor.advGrayBalanceControl.PSAdvancedChk"));
		CHK_AdvancedPS.setOpaque(false);
		CHK_AdvancedPS.setEnabled(mCurvesChangedHandler  != null);
		// Runs before this panel registers as a listener below, so the first sync from the stored
		// options sends nothing back.
		updateStatus();

		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		add(new JLabel(Loc.translate("dgceditor.advGrayBalanceControl.PSCurveFit")));
		add(Box.createHorizontalStrut(5));
		add(CMB_Weighting);
		// The checkbox is always created and synced, but it is only added to the panel when
		// flexible press sync is enabled; when hidden, its selection still feeds bit 0x02 of the
		// mode rebuilt in actionPerformed.
		if (curvesChangedHandler.getParentDoc().flexiblePressSyncEnabled()) {
			add(Box.createHorizontalStrut(5));
			add(CHK_AdvancedPS);
		}

		if (mCurvesChangedHandler				 != null) {
			CMB_Weighting.addActionListener(this);
			CHK_AdvancedPS.addActionListener(this);
		}
	}
	/**
	 * A Swing container does not pass its enabled state on to its children, so both controls are
	 * switched here as well.
	 */
	@Override
	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		CMB_Weighting.setEnabled(b);
		CHK_AdvancedPS.setEnabled(b);
	}
	public void updateStatus() 
	{
		boolean isRobustFit = false;
		boolean isAdvancedFit = false;
		PSC_ICalculateOptions opt = mMeasurement.getCalculateOptions();
		// Example: mode 3 selects Robust and ticks the box, mode 2 selects Standard and ticks it,
		// mode 0 selects Standard and leaves the box clear.
		int advancedFitMode = opt.getAdvancedFitMode();
		isRobustFit = (advancedFitMode & 0x01) == 0x01;
		isAdvancedFit = (advancedFitMode & 0x02) == 0x02;

		mCurveIsChanging = true;
		CMB_Weighting.setSelectedIndex(isRobustFit ? 0 : 1);
		CHK_AdvancedPS.setSelected(isAdvancedFit);
		mCurveIsChanging = false;
	}

	public void actionPerformed(ActionEvent e) 
	{
		// Both controls share this handler, and any change rebuilds the whole mode from the
		// current state of both controls.
		changeAdvancedFitCalcOption(CHK_AdvancedPS.isSelected(), CMB_Weighting.getSelectedIndex() == 0);
	}

	private void changeAdvancedFitCalcOption(boolean advancedOn, boolean robustOn) 
	{
		if (mCurveIsChanging)
			return;
		PSC_ICalculateOptions opts = mMeasurement.getCalculateOptions();
		// The two bits are distinct, so adding them works like OR; for example, Robust with the
		// box clear gives 1, and Standard with the box ticked gives 2.
		int fitMode = 0;
		
		if (robustOn) {
			fitMode += 0x01;
		}
		if (advancedOn) {
			fitMode += 0x02;
		}
		opts.setAdvancedFitMode(fitMode);

		// The same options object taken from the measurement, now holding the new mode, is passed
		// on together with a translated message text.
		mCurvesChangedHandler.RecalculatePressSyncCurves(Loc.translate("dgceditor.message.UPDATECURVES"), opts);
	}
	
}
