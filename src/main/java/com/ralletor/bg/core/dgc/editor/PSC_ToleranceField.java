package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;

import java.awt.Dimension;

import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

class PSC_ToleranceField extends PS_TToleranceField
{
	private final PSI_ToneMetricsFormatter mToneMetricsFormatter;
	protected PSI_ToneMetricsFormatter.eTonePatchType mPatchType;
	protected boolean mIsFromFixedDensityChannel;
	protected EventListenerList iChangeListeners = new EventListenerList();

	/**
	 * Tolerance field: like PS_TMetricField/PS_SPCPatchTextField, but only for tolerance.
	 * @param iToneMetricsFormatter provides the format for the patch type
	 * @param aPatchType the patch type whose format is used
	 * @param aIsFromFixedDensityChannel whether the format is for a fixed density channel
	 * @param aWidth fixed width of the field
	 * @param aGreyed if true, the field is not editable
	 */
	public PSC_ToleranceField(PSI_ToneMetricsFormatter iToneMetricsFormatter, PSI_ToneMetricsFormatter.eTonePatchType aPatchType, 
																		 boolean aIsFromFixedDensityChannel, int aWidth, boolean aGreyed)
	{
		mToneMetricsFormatter = iToneMetricsFormatter;
		mPatchType = aPatchType;
		setHorizontalAlignment(JTextField.RIGHT);
		Dimension dim = new Dimension(aWidth, getPreferredSize().height);
		setMinimumSize(dim);
		setPreferredSize(dim);
		setMaximumSize(dim);
		setAllowEmpty(false);
		updateFormat(aIsFromFixedDensityChannel);
		setEditable(!aGreyed);
	}

	public void updateFormat(boolean aIsFromFixedDensityChannel)
	{
		mIsFromFixedDensityChannel = aIsFromFixedDensityChannel;
		setFormat(mToneMetricsFormatter.getPatchFormat(mPatchType, mIsFromFixedDensityChannel));
	}

	/**
	 * Update the value of the field.
	 * If 'asPercentage' is true and the format is a range format, the value is clamped
	 * to the integer part of the format's minimum and maximum before putting it in the field.
	 * @param aNewValue the new value
	 * @param asPercentage whether to clamp the value to the format's range
	 */
	public void updateValue(double aNewValue, boolean asPercentage)
	{
		if (asPercentage && getFormat()instanceof BG_TDecimalRangeFormat)
		{
			BG_TDecimalRangeFormat lFormat = (BG_TDecimalRangeFormat)getFormat();
			if (aNewValue < lFormat.getMinimumValue().intValue())
				aNewValue = lFormat.getMinimumValue().intValue();
			else if (aNewValue > lFormat.getMaximumValue().intValue())
				aNewValue = lFormat.getMaximumValue().intValue();
		}
		setValue(aNewValue);
	}

}
