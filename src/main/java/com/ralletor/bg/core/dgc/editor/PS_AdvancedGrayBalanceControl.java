/*
 * Binds three controls (a gray-finder checkbox, a gray feather start/end control and a black aim
 * point control) to the gray settings in a measurement model's calculation options. The
 * constructor reads the current options into the controls, stacks the controls in one column and,
 * only when the model is editable, registers the panel as their listener. Checkbox and aim point
 * clicks arrive in actionPerformed, feather changes arrive in propertyChange, and both end in
 * changeAdvancedFitCalcOption. That method changes the one setting named by the action command,
 * writes all four settings back and asks the model to recalculate curves. updateStatus copies the
 * options back into the controls.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculateOptions;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

class PS_AdvancedGrayBalanceControl extends JPanel implements ActionListener, PropertyChangeListener
{
	/**
	 * These action commands pick which setting changeAdvancedFitCalcOption changes; each must
	 * match the command that the matching control sends, or the event is dropped.
	 */
	static String kActionUseGrayFinder = "Use Gray Finder";
	static String kActionGrayFeatherChanged = "Gray Feather Start End";
	static String kActionBlackAimPoint = "Black Aim Point";

	private PS_GrayFeatherControl 			GrayFeatherControl;
	private PS_BlackAimPoint 				BlackAimPointControl;
	private JCheckBox 						CHK_UseGrayFinder;
	private PS_TMeasurementResultsModel  	mProcessColorsMeasurementsModel;	


	public PS_AdvancedGrayBalanceControl(PS_TMeasurementResultsModel measurementSetModel)
	{
		mProcessColorsMeasurementsModel = measurementSetModel;
		// The panel registers with the model before the read-only check, so it gets model events
		// even when the model is read-only.
		mProcessColorsMeasurementsModel.addPropertyChangeListener(this);
		
		boolean hasGrayFinderPatches = mProcessColorsMeasurementsModel.getGrayMeasurements().hasGrayFinderPacthes();
		boolean setIsReadOnly = mProcessColorsMeasurementsModel.isReadOnly();
		
		PSC_ICalculateOptions calcOptions = mProcessColorsMeasurementsModel.getMeasurement().getCalculateOptions();
	    double grayFeatherStart = calcOptions.getGrayFeatherStart();
	    double grayFeatherEnd = calcOptions.getGrayFeatherEnd();
		PSC_ICalculateOptions.eGrayControlMode grayControlMode  = calcOptions.getGrayControlMode();
		// Without gray-finder patches the mode counts as 0, so the checkbox starts unchecked even
		// if the stored mode is 1.
		int									grayFinderMode		= hasGrayFinderPatches ? calcOptions.getGrayFinderMode() : 0;
		
		// ------------------------------------------------------------------------------------------------------------------
		// init control
		CHK_UseGrayFinder = new JCheckBox(Loc.translate("dgceditor.advGrayBalanceControl.useGrayFinderChk"));
		CHK_UseGrayFinder.setActionCommand(kActionUseGrayFinder);
		CHK_UseGrayFinder.setOpaque(false);
		CHK_UseGrayFinder.setEnabled(hasGrayFinderPatches && !setIsReadOnly);
		CHK_UseGrayFinder.setSelected(grayFinderMode == 1);
		
		// The aim point control starts in its "solid from measured" state only for USECMYSOLID;
		// any other mode starts it off.
		BlackAimPointControl = new PS_BlackAimPoint(grayControlMode == PSC_ICalculateOptions.eGrayControlMode.USECMYSOLID);
		BlackAimPointControl.setEnabled(!setIsReadOnly);

		GrayFeatherControl = new PS_GrayFeatherControl(grayFeatherStart, grayFeatherEnd);
		
		setOpaque(false);
		setLayout(new GridBagLayout());

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		
		// Checkbox - Use Gray Finder
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets.left = 0;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.insets.left = 0;
		add(CHK_UseGrayFinder, gridBagConstraints);

		// Gray Feather Control
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		// One constraints object is reused for all rows, so values carry over: this top inset of 5
		// stays until the next row replaces it with 14.
		gridBagConstraints.insets.top = 5;
		add(GrayFeatherControl, gridBagConstraints);

		// Black Aim Point
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.insets.top = 14;
		gridBagConstraints.insets.bottom = 5;
		// Horizontal fill is set only here, after the first two rows were added, so only the aim
		// point control stretches to the panel's width.
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		add(BlackAimPointControl, gridBagConstraints);

		// -------------------------------------------------------------------------------------------------------------------
		if (setIsReadOnly)
			return;
		// -------------------------------------------------------------------------------------------------------------------
		//add Listener
		BlackAimPointControl.addActionListener(this, kActionBlackAimPoint);
		// This code runs only for an editable model, so a read-only panel never writes calculation
		// options.
		CHK_UseGrayFinder.addActionListener(this);
		// This property name must match the literal that propertyChange checks.
		GrayFeatherControl.addPropertyChangeListener("GRAYFEATHERSTARTEND_CHANGED", this);

	}


	// --------------------------------------------------------------------------------------------------------------------

	public void updateStatus() 
	{
		// Unlike the constructor, this reads the gray-finder mode without checking for patches,
		// and it leaves enabled states unchanged.
		PSC_ICalculateOptions calcOptions = mProcessColorsMeasurementsModel.getMeasurement().getCalculateOptions();
	    double grayFeatherStart = calcOptions.getGrayFeatherStart();
	    double grayFeatherEnd = calcOptions.getGrayFeatherEnd();
		PSC_ICalculateOptions.eGrayControlMode grayControlMode  = calcOptions.getGrayControlMode();
		int	grayFinderMode	= calcOptions.getGrayFinderMode();
		
		GrayFeatherControl.setGrayFeatherStart(grayFeatherStart);
		GrayFeatherControl.setGrayFeatherEnd(grayFeatherEnd);
		
		BlackAimPointControl.setBlackAimPoint(grayControlMode == PSC_ICalculateOptions.eGrayControlMode.USECMYSOLID);
		
		CHK_UseGrayFinder.setSelected(grayFinderMode == 1);
	 }	

	// --------------------------------------------------------------------------------------------------------------------

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		// For a read-only model the child controls keep the state the constructor gave them.
		if(!mProcessColorsMeasurementsModel.isReadOnly())
		{
			GrayFeatherControl.setEnabled(enabled);
			BlackAimPointControl.setEnabled(enabled);
			
			boolean hasGrayFinderPatches = mProcessColorsMeasurementsModel.getGrayMeasurements().hasGrayFinderPacthes();
			// The checkbox is enabled only when patches exist; for example, setEnabled(true)
			// without patches leaves it disabled.
			CHK_UseGrayFinder.setEnabled(hasGrayFinderPatches && enabled);
		}
	}


	// --------------------------------------------------------------------------------------------------------------------

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		// One flag serves both sources: the checkbox's selection, or whether the aim point control
		// is in its "solid from measured" state.
		boolean chechedForGrayFinderOrSolidFromMeasured = false;
		if (e.getSource() instanceof JCheckBox)
		{
			JCheckBox source = (JCheckBox) e.getSource();
			chechedForGrayFinderOrSolidFromMeasured = source.isSelected();
		}
		else if (e.getSource() instanceof PS_BlackAimPoint)
		{
			PS_BlackAimPoint source = (PS_BlackAimPoint) e.getSource();
			chechedForGrayFinderOrSolidFromMeasured = source.isSolidFromMeasured();
		}
		else
		{
			// Events from any other source change nothing.
			return;
		}
		
		// The feather values are passed every time, but changeAdvancedFitCalcOption applies them
		// only for the feather command.
		double grayFeatherStart = GrayFeatherControl.getGrayFeatherStart();
		double grayFeatherEnd = GrayFeatherControl.getGrayFeatherEnd();
		changeAdvancedFitCalcOption(chechedForGrayFinderOrSolidFromMeasured, e.getActionCommand(), grayFeatherStart, grayFeatherEnd);
	}

	// --------------------------------------------------------------------------------------------------------------------

	@Override
	public void propertyChange(PropertyChangeEvent evt) 
	{
		// Model notices about recalculated or desired curves need no work here; any other property
		// name that is not the feather event also does nothing.
		if (evt.getPropertyName().equals(PS_TMeasurementResultsModel.kPropertyReCalculatedCurves))
			return;
		else if (evt.getPropertyName().equals(PS_TMeasurementResultsModel.kPropertyChangesDesiredCurves))
			return;
		else if (evt.getPropertyName().equals("GRAYFEATHERSTARTEND_CHANGED"))
		{
			double grayFeatherStart = GrayFeatherControl.getGrayFeatherStart();
			double grayFeatherEnd = GrayFeatherControl.getGrayFeatherEnd();
			// The flag is unused for the feather command, so false is only a placeholder.
			changeAdvancedFitCalcOption(false, kActionGrayFeatherChanged, grayFeatherStart, grayFeatherEnd);
		}
	}

	// --------------------------------------------------------------------------------------------------------------------

	private void changeAdvancedFitCalcOption(boolean chechedForGrayFinderOrSolidFromMeasured, String actionCommand, 
			double newGrayFeatherStart, double newGrayFeatherEnd)
	{
		// All four current values are read so that the settings this action does not touch are
		// written back unchanged.
		PSC_ICalculateOptions calcOptions = mProcessColorsMeasurementsModel.getMeasurement().getCalculateOptions();

		PSC_ICalculateOptions.eGrayControlMode grayControlMode  = calcOptions.getGrayControlMode();
		double grayFeatherStart = calcOptions.getGrayFeatherStart();
		double grayFeatherEnd = calcOptions.getGrayFeatherEnd();
		int	grayFinderMode	= calcOptions.getGrayFinderMode();

		if (actionCommand.equals(kActionUseGrayFinder))
		{
			// Checked stores mode 1, unchecked stores mode 0.
			grayFinderMode = (chechedForGrayFinderOrSolidFromMeasured) ? 1 : 0;
		}
		else if (actionCommand.equals(kActionBlackAimPoint))
		{
			// Turning the aim point off always sets FEATHER_OFF, not the mode that was there
			// before USECMYSOLID.
			grayControlMode = (chechedForGrayFinderOrSolidFromMeasured) ? PSC_ICalculateOptions.eGrayControlMode.USECMYSOLID : PSC_ICalculateOptions.eGrayControlMode.FEATHER_OFF;
		}
		else if (actionCommand.equals(kActionGrayFeatherChanged))
		{
			grayFeatherStart = newGrayFeatherStart;
			grayFeatherEnd = newGrayFeatherEnd;
		}
		else
		{
			//not valid action command - return without updating
			return;
		}

		// Update curves
		calcOptions.setGrayControlMode(grayControlMode);
		// All four setters run even though only one value changed.
		calcOptions.setGrayFinderMode(grayFinderMode);
		calcOptions.setGrayFeatherStart(grayFeatherStart);
		calcOptions.setGrayFeatherEnd(grayFeatherEnd);
		// Recalculation runs on the updated options, with a translated progress message.
		mProcessColorsMeasurementsModel.getRecalculateCurvesHandler().RecalculatePressSyncCurves(Loc.translate("dgceditor.message.UPDATECURVES"), calcOptions);
	}

	// --------------------------------------------------------------------------------------------------------------------
}
