/*
 * Builds the Swing panel for one tone channel. The panel holds a tinted tone strip, a row of
 * measured paper, solid and midtone fields, and a row of desired values, all tied to a measurement
 * channel and a setup channel. The constructor lays the rows out on one grid and preloads stored
 * values when the channel is complete. Only after that does it attach the change listeners.
 * Editing paper and solid runs checkPaperOrSolidValid, which stores them, enables the midtone
 * fields and refreshes desired values. Midtone edits reach the channel only once every midtone
 * field has a value. For a relative metric, paper and solid are fixed at 0 and 1, and a separate
 * field takes the absolute measured solid.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneMeasurementChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TToneMeasurements;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTonePatch;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TPackedGridBagLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Tone fields for a single curve.
 */
class PS_TPSToneEntry extends PS_IMeasuredFieldsController {

	/**
	 * the tone measurement channel receiving the measured values
	 */
	private PSC_IToneMeasurementChannel mToneMeasurementChannel;

	/**
	 * desired patch values translated to densities
	 */
	private PSC_TTonePatch[] mPatches;

	/**
	 * the strip
	 */
	private PS_TPSToneStrip mStrip;

	/**
	 * paper and solid tone measured density text fields.
	 */
	private PS_TPSDensityFields mMeasuredDensities;

	/**
	 * paper and solid desired tone density text fields.
	 */
	private PS_TPSDesiredValues mDesiredValues;

	/**
	 * measured solid value field (used for relative metrics)
	 */
	private BG_TFormattedTextField mSolidDensity_forRelMeasurements;

	/**
	 * the tone setup channel providing metric, format and desired paper and solid values
	 */
	
	private PSC_IToneSetupChannel mToneSetupChannel;

	/**
	 * Build tone fields.
	 */
	public PS_TPSToneEntry(PSC_IMeasurement measurement, String aChannel, PSC_TInk[] anInks, PS_TCMSProxy aProxy, int hint) {
		setBorder(new EmptyBorder(10, 10, 10, 10));

		mToneMeasurementChannel = null;
		mPatches = null;
		mToneSetupChannel = null;

		// Any error from the calculator ends construction here, leaving only the border; a warning
		// is reported as a warning and also ends construction here.
		try {
			// mPatches fixes how many midtone fields exist and their order, and the index i of a
			// field maps to mPatches[i] throughout.
			mToneMeasurementChannel = measurement.getToneMeasurementChannel(aChannel);
			mPatches = mToneMeasurementChannel.getDesiredValues();

			mToneSetupChannel = measurement.getSetup().getToneSetupChannel(aChannel);
		} catch (PSC_TCurveSet.CPressSyncCalc_Exception exc) {

			if (exc.isError()) {
				Msg.error(this, exc.getLocalizedMessage());
				return;
			}
			// only a warning, but a value needed below is missing
			else {
				Msg.warning(this, exc.getLocalizedMessage());
				return;
			}
		}

		// keep track of original metric
		PSC_TMetric oMetric = mToneSetupChannel.getMetric();

		//
		// 1. compute the format to use for current metric
		BG_TDecimalRangeFormat decRangeFormat = PS_TMetricFormat.getFormat(oMetric,
				mToneSetupChannel.getRange(oMetric), mToneSetupChannel.getMaximumFractionDigits(oMetric), true);

		//
		// 2. the first is the strip
		java.awt.Color color = aProxy.getColor(anInks);
		String colorName = aProxy.getUIInkName(anInks);

		// One entry per patch plus a 0 at the start and a 1.0 at the end. With three patches at
		// 0.25, 0.5 and 0.75, the list becomes [0.0, 0.25, 0.5, 0.75, 1.0], so the strip draws
		// five patches.
		ArrayList<Double> percentages = new ArrayList<Double>(mPatches.length);
		//start with 0%
		percentages.add(Double.valueOf(0.0));
		for (PSC_TTonePatch patch : mPatches) {
			percentages.add(patch.getToneValue());
		}
		//end with 100%
		percentages.add(1.0);

		this.mStrip = new PS_TPSToneStrip(color, colorName, percentages);

		// One midtone field per patch, with the current metric's range format passed for both
		// format arguments.
		mMeasuredDensities = new PS_TPSDensityFields(this.mPatches.length, decRangeFormat, decRangeFormat, hint);

		//3. get desired values
		double[] desiredPS = mToneSetupChannel.getDesiredPaperAndSolidValue();
		
		// 4. add 'paper and solid' measurement line
		this.mSolidDensity_forRelMeasurements = new BG_TFormattedTextField();


		setLayout(new BG_TPackedGridBagLayout(false, true));

		// One constraints object is reused for every row. Each row increments gridy and resets
		// gridx, so its label sits in column 0 and its content in column 1.
		GridBagConstraints oC = new GridBagConstraints();
		oC.gridy = 0;
		oC.gridx = 0;

		oC.anchor = GridBagConstraints.LINE_END;
		oC.insets = new Insets(0, 0, 10, 10);
		add(new JLabel(colorName + ":"), oC);

		oC.anchor = GridBagConstraints.LINE_START;
		oC.gridx++;
		add(this.mStrip, oC);

		//5. for a relative metric, add the measured solid value line
		if (oMetric.isRelative()) {
			
			//get absolute metric
			PSC_TMetric absMetric = PS_TMetricFormat.getAbsoluteMetric(oMetric);
			// Uses the absolute metric's range and fraction digits, because both the measured
			// solid field and its gray desired value show absolute values, not the relative 0 to 1
			// scale.
			Format formatAbs = PS_TMetricFormat.getFormat(absMetric, mToneSetupChannel.getRange(absMetric),
					mToneSetupChannel.getMaximumFractionDigits(absMetric), false);
		
			String metricName = absMetric.getMetricName();
			String condition = absMetric.getMetricInfo(mToneSetupChannel.getCondition(absMetric));
			
			// paper and solid are fixed for relative metrics
			mMeasuredDensities.getPaperTextField().setValue(0.0);
			// Relative values are normalised, so paper is always 0 and solid 1; disabling both
			// fields keeps users from editing them.
			mMeasuredDensities.getPaperTextField().setEnabled(false);
			mMeasuredDensities.getSolidTextField().setValue(1.0);
			mMeasuredDensities.getSolidTextField().setEnabled(false);

			//panel holding the lead labels and the measured solid field
			GridBagLayout solidFieldLayout = new GridBagLayout();
			JPanel solidFieldPanel = new JPanel(solidFieldLayout);
			solidFieldPanel.setOpaque(false);

			GridBagConstraints oC_solid = new GridBagConstraints();
			oC_solid.gridx = 0;
			oC_solid.gridy = 0;
			oC_solid.anchor = GridBagConstraints.CENTER;
			oC_solid.insets = new Insets(0, 0, 0, 0);
			oC_solid.weightx = 1.0;

			//put labels in front of 'measured solid value' fields
			for (int i = 0; i <= this.mPatches.length; i++) { // current count +1 to account for the (empty) 'solid' field!
				oC_solid.gridx++;
				JLabel leadLabel = PS_TPSDesiredValues.createLabel(hint);
				solidFieldPanel.add(leadLabel, oC_solid);
			}
			
			//add solid field 
			this.mSolidDensity_forRelMeasurements.setPreferredSize(new Dimension(hint, this.mSolidDensity_forRelMeasurements.getPreferredSize().height));
			this.mSolidDensity_forRelMeasurements.setMaximumSize(new Dimension(hint, this.mSolidDensity_forRelMeasurements.getPreferredSize().height));
			mSolidDensity_forRelMeasurements.setFormat(formatAbs);
			mSolidDensity_forRelMeasurements.setAllowEmpty(false);
			oC_solid.gridx++;
			solidFieldPanel.add(this.mSolidDensity_forRelMeasurements, oC_solid);
			
			String translatedLabel = Loc.translate("dgceditor.productionsheet.measuredsolidvalue", metricName);

			final JLabel measurementLabel = new JLabel(translatedLabel);
			measurementLabel.setMaximumSize(measurementLabel.getPreferredSize());
			measurementLabel.setToolTipText(condition);
			
			oC.gridy++;
			oC.gridx = 0;
			oC.anchor = GridBagConstraints.LINE_END;
			oC.fill = GridBagConstraints.NONE;
			add(measurementLabel, oC);
			oC.gridx = 1;
			oC.anchor = GridBagConstraints.LINE_START;
			oC.fill = GridBagConstraints.HORIZONTAL;
			add(solidFieldPanel, oC);

			//add desired solid value
			JLabel defaultValF = PS_TPSDesiredValues.createLabel(hint);
			// desiredPS[1] is the desired solid, shown gray in parentheses in column 2 of the
			// measured-solid row, after the panel in column 1.
			defaultValF.setText("(" + formatAbs.format(Double.valueOf(desiredPS[1])) + ")");
			defaultValF.setForeground(Color.GRAY);
			oC.gridx++;
			add(defaultValF, oC);
			
			// For a relative metric, the desired paper and solid are passed as null, since those
			// columns are fixed at 0 and 1.
			this.mDesiredValues = new PS_TPSDesiredValues(this.mPatches.length, decRangeFormat, null, null, hint);	
		}
		else {
			// For an absolute metric, desiredPS[0] is the desired paper and desiredPS[1] the
			// desired solid.
			this.mDesiredValues = new PS_TPSDesiredValues(this.mPatches.length, decRangeFormat, desiredPS[0] , desiredPS[1], hint);
		}
    	
		
    	
	    //6. measured value
		String translatedLabel = Loc.translate("dgceditor.productionsheet.measuredvalue", oMetric.getMetricName());
		// The metric's condition text becomes the tooltip of both the measured and the desired
		// label.
		String condition = oMetric.getMetricInfo(mToneSetupChannel.getCondition(oMetric));
		final JLabel measurementLabel = new JLabel(translatedLabel);
		
		measurementLabel.setMaximumSize(measurementLabel.getPreferredSize());
		measurementLabel.setToolTipText(condition);

		oC.gridy++;
		oC.gridx = 0;
		oC.anchor = GridBagConstraints.LINE_END;
		oC.fill = GridBagConstraints.NONE;
		add(measurementLabel, oC);
		oC.gridx = 1;
		oC.anchor = GridBagConstraints.LINE_START;
		oC.fill = GridBagConstraints.HORIZONTAL;
		add(this.mMeasuredDensities, oC);
		
		//7. desired value
		JLabel desiredLabel = new JLabel();
		desiredLabel.setText(Loc.translate("dgceditor.productionsheet.desiredvalue", oMetric.getMetricName()));
		desiredLabel.setMaximumSize(desiredLabel.getPreferredSize());
		desiredLabel.setToolTipText(condition);
		oC.gridy++;
		oC.gridx = 0;
		oC.anchor = GridBagConstraints.LINE_END;
		oC.fill = GridBagConstraints.NONE;
		add(desiredLabel, oC);
		oC.gridx = 1;
		oC.anchor = GridBagConstraints.LINE_START;
		oC.fill = GridBagConstraints.HORIZONTAL;
		add(this.mDesiredValues, oC);

		// Stored values are loaded only for a complete channel; otherwise all measured fields
		// start empty.
		if (mToneMeasurementChannel.isComplete()) {

			PSC_TToneMeasurements oT = null;
			try {
				oT = mToneMeasurementChannel.getMeasuredValues();
			} catch (PSC_TCurveSet.CPressSyncCalc_Exception exc) {
				// An error returns before the listeners further down are attached. A warning
				// continues with oT still null.
				if (exc.isError()) {
					PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, exc, null, "");
					return;
				} else {
					PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, exc, null, "");
				}
			}

			if (oT == null) {
				// no stored values could be read; the measured fields stay empty
			} else if (oMetric.isRelative()) {
				// Paper and solid are reset to 0 and 1, and the stored solid goes to the absolute
				// solid field instead.
				this.mMeasuredDensities.getPaperTextField().setValue(0.0);
				this.mMeasuredDensities.getSolidTextField().setValue(1.0);

				this.mSolidDensity_forRelMeasurements.setValue(oT.getSolid());
			} else {
				this.mMeasuredDensities.getPaperTextField().setValue(oT.getPaper());
				this.mMeasuredDensities.getSolidTextField().setValue(oT.getSolid());
			}

			// Midtones are enabled for any complete channel, even when oT is null.
			this.mMeasuredDensities.setMidtoneTextFieldsEnabled(true);

			PSC_TTonePatch[] oDesiredValues = null;
			try {
				oDesiredValues = this.mToneMeasurementChannel.getDesiredValues();
			} catch (PSC_TCurveSet.CPressSyncCalc_Exception exc) {
				if (exc.isError()) {
					PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, exc, this, "");
					return; 
				} else {
					PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, exc, this, "");
					// On a warning, the patches read at construction serve as the desired values
					// instead.
					oDesiredValues = this.mPatches;
				}									
			}

			Number[] oDesired = new Number[oDesiredValues.length];

			for (int i = 0; i < oDesiredValues.length; i++) {
				oDesired[i] = oDesiredValues[i].getDesiredValue();
			}
			this.mDesiredValues.setDesiredValues(oDesired);

			// Each loop step reads oPatches[i] for every index of mPatches, so the stored patch
			// array must be at least as long. mPatches is updated too, so MidToneChangeHandler
			// later starts from the stored values.
			PSC_TTonePatch[] oPatches = (oT != null) ? oT.getPatchValues() : null;
			for (int i = 0; oPatches != null && i < this.mPatches.length; i++) {
				double measuredValue = oPatches[i].getMeasuredValue();
				this.mMeasuredDensities.getMidToneTextFields().get(i).setValue(measuredValue);

				this.mPatches[i].setMeasuredValue(measuredValue);
			}
		} 

		// Listeners are attached only after the preloading above, so those setValue calls do not
		// run the handlers or write back to the channel.
		final PS_TPSToneEntry.PaperAndSolidChangeHandler handler = new PaperAndSolidChangeHandler();
		final PS_TPSToneEntry.MidToneChangeHandler handler2 = new MidToneChangeHandler();

		if (oMetric.isRelative()) {
			// For a relative metric, only the absolute solid field can change paper or solid,
			// because the other two are disabled.
			this.mSolidDensity_forRelMeasurements.addPropertyChangeListener("value", handler);
		}
		else {
			this.mMeasuredDensities.getPaperTextField().addPropertyChangeListener("value", handler);
			this.mMeasuredDensities.getSolidTextField().addPropertyChangeListener("value", handler);
		}
		for (BG_TFormattedTextField field : this.mMeasuredDensities.getMidToneTextFields()) {
			field.addPropertyChangeListener("value", handler2);
		}

		// The listener is registered with the application-wide focus manager, so it receives focus
		// changes from every window, not only this panel.
		PS_MakeFocusedComponentVisibleListener listener = new PS_MakeFocusedComponentVisibleListener(this);
		KeyboardFocusManager keyManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		keyManager.addPropertyChangeListener(listener);
		
	}

	@Override
	public boolean isPaperOrSolidComponent(Component component) {
		
		// For a relative metric, the disabled paper and solid fields do not count; only the
		// absolute solid field does.
		if (mToneSetupChannel.getMetric().isRelative()) {
			if (component == this.mSolidDensity_forRelMeasurements) return true;
		} 
		else {
			if (component == this.mMeasuredDensities.getSolidTextField()) return true;
			if (component == this.mMeasuredDensities.getPaperTextField()) return true;
		}
		return false;
	}

	@Override
	public boolean isPaperOrSolidValid() {

		// Validity only checks that the text is non-empty, not that it parses to a value.
		if (mToneSetupChannel.getMetric().isRelative()) {
			if (this.mSolidDensity_forRelMeasurements.getText().length() == 0)
				return false; 
		}
		else {
			if (this.mMeasuredDensities.getPaperTextField().getText().length() == 0)
				return false; 

			if (this.mMeasuredDensities.getSolidTextField().getText().length() == 0)
				return false; 
		}

		return true;
	}

	/**
	 * Transfers paper and solid density values to Measurement Channel object if valid and setup midtone density value entry fields
	 * @return true if paper and solid valid, false otherwise
	 */
	public boolean checkPaperOrSolidValid() {

		if (isPaperOrSolidValid()) {

			Number oP, oS;
			
			if (mToneSetupChannel.getMetric().isRelative()) {
				// For a relative metric, paper is sent as 0, and solid is the absolute measured
				// solid, not the fixed 1 shown in the solid field.
				oP = 0;
				oS = (Number)this.mSolidDensity_forRelMeasurements.getValue();
			}
			else {
				oP = (Number) this.mMeasuredDensities.getPaperTextField().getValue();
				oS = (Number) this.mMeasuredDensities.getSolidTextField().getValue();
			}

			// Paper and solid are stored before desired values are read back, so the refreshed
			// desired row is read after the new paper and solid values are in place.
			mToneMeasurementChannel.setMeasuredPaperAndSolidValue(oP.doubleValue(), oS.doubleValue());

			this.mMeasuredDensities.setMidtoneTextFieldsEnabled(true);

			PSC_TTonePatch[] oDesiredValues = null;
			try {
				oDesiredValues = this.mToneMeasurementChannel.getDesiredValues();
			} catch (PSC_TCurveSet.CPressSyncCalc_Exception exc) {
				if (exc.isError()) {
					PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, exc, this, "");
					return false; 
				} else {
					// A warning still counts as valid, so focus moves on, but the desired values
					// are left unchanged.
					PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, exc, this, "");
					return true;
				}									
			}            

			Number[] oDesired = new Number[oDesiredValues.length];

			for (int i = 0; i < oDesiredValues.length; i++) {
				oDesired[i] = oDesiredValues[i].getDesiredValue();
			}

			this.mDesiredValues.setDesiredValues(oDesired);

			return true;
		}
		else {
			// Invalid paper or solid disables the midtones, so no midtone can be entered before
			// both ends are known.
			this.mMeasuredDensities.setMidtoneTextFieldsEnabled(false);
			return false;
		}
	}

	/**
	 * A PropertyChangeListener that checks the paper and solid fields and moves the focus to the first density field when valid.
	 */
	private class PaperAndSolidChangeHandler implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			// Focus moves to the first density field only when paper and solid were valid and
			// stored.
			if (checkPaperOrSolidValid()) {
				mMeasuredDensities.getFirstDensityField().requestFocusInWindow();
			}
		}
	}

	/**
	 * A PropertyChangeListener that transfers the mid tone density fields to the measurement channel.
	 */
	private class MidToneChangeHandler implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent e) {

			// Patches are updated in order until an empty field is found. With three fields and
			// the second empty, mPatches[0] gets the new value, and then the method returns
			// without calling setMeasuredValues.
			for (int i = 0; i < mPatches.length; i++) {
				Number result = (Number) mMeasuredDensities.getMidToneTextFields().get(i).getValue();

				if (result == null) {
					// not all mid tone fields have a value yet
					return;
				}

				mPatches[i].setMeasuredValue(result.doubleValue());
			}

			// pass the measured values to the channel
			mToneMeasurementChannel.setMeasuredValues(mPatches);

		}
	}

} // PS_TPSToneEntry
