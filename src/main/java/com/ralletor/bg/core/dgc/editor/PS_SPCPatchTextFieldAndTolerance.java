package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.border.MatteBorder;

/**
 * A control that consists of two adjacent items: one PS_SPCPatchTextField for the
 * desired value and one PSC_ToleranceField for the tolerance.
 *
 */

class PS_SPCPatchTextFieldAndTolerance extends JComponent
{
	private PS_SPCPatchTextField       mDesiredValue;
	private PSC_ToleranceField        mTolerance;

	/**
	 * @param channel  the current channel.
	 * @param value    the value.
	 * @param tol      the tolerance.
	 * @param param    specifies the desired field.
	 * @param minWidth the preferred witdh of this field.
	 * @param readOnly flag determining if the field is editable.
	 */
	public PS_SPCPatchTextFieldAndTolerance(PSC_IToneSetupChannel channel, double value, double tol,
		PS_TMetricFormat.eTonePatchType param, int minWidth, boolean readOnly)
	{
		// One row with two equal cells, so the value and tolerance fields share the component's
		// width evenly.
		this.setLayout(new GridLayout(1, 2, 0, 0));

		mDesiredValue = new PS_SPCPatchTextField(channel, param, minWidth, readOnly);
		mDesiredValue.setValue(value);
		this.add(mDesiredValue);

		PS_TMetricFormat.eTonePatchType ntol;
		// Solid/paper and tone value patches use their dedicated tolerance formats. Any other
		// patch type formats its tolerance like its value.
		if (param == PS_TMetricFormat.eTonePatchType.PATCHTYPE_SOLIDPAPER) {
			ntol = PS_TMetricFormat.eTonePatchType.PATCHTYPE_SOLIDPAPER_TOLERANCE;
		} else if (param == PS_TMetricFormat.eTonePatchType.PATCHTYPE_TONEVALUE) {
			ntol = PS_TMetricFormat.eTonePatchType.PATCHTYPE_TONEVALUE_TOLERANCE;
		} else {
			ntol = param;
		}
		mTolerance = new PSC_ToleranceField(channel, ntol, minWidth, readOnly);
		mTolerance.setValue(tol);
		Color bcolor = new Color(171, 173, 179);
		// The border has no left edge, so the tolerance field joins the value field's right edge
		// without a doubled line.
		mTolerance.setBorder(new MatteBorder(1, 0, 1, 1, bcolor));
		this.add(mTolerance);
	}

	/**
	 * Enables or disables the desired value field.
	 *
	 * @param enabled defines if the desired value field is enabled or not.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		// Only the desired value field follows this call. The tolerance field keeps the read-only
		// state given at construction.
		mDesiredValue.setEnabled(enabled);
	}

	/**
	 * Updates the values of both fields.
	 *
	 * @param value  the new value.
	 * @param tol    the new tolerance.
	 */
	public void updateValue(double value, double tol)
	{
		mDesiredValue.updateValue(value);
		mTolerance.updateValue(tol, true);
	}

	/**
	 * Returns the PS_SPCPatchTextField component.
	 *
	 * @return the PS_SPCPatchTextField component.
	 */
	public PS_SPCPatchTextField getDesiredValueComponent()
	{
		return mDesiredValue;
	}

	/**
	 * Returns the ToleranceField component.
	 *
	 * @return the ToleranceField component.
	 */
	public PSC_ToleranceField getToleranceComponent()
	{
		return mTolerance;
	}

	/**
	 * Returns the value of the desired value field.
	 *
	 * @return the value of the desired value field.
	 */
	public double getDesiredValue()
	{
		// The field is built with setAllowEmpty(false), and this cast expects a Number here.
		Number num = (Number) mDesiredValue.getValue();
		return num.doubleValue();
	}

	/**
	 * Gets the value of the tolerance field.
	 *
	 * @return the value of the tolerance field.
	 */
	public double getTolerance()
	{
		Number num = (Number) mTolerance.getValue();
		return num.doubleValue();
	}

	/**
	 * Force immediate update of the format of this component's children.
	 */
	void updateFormat()
	{
		mDesiredValue.updateFormat();
		mTolerance.updateFormat();
	}

}
