package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;

import java.awt.Dimension;

import javax.swing.SwingConstants;

/**
 * Class which extends the BG_TFormattedTextField
 * and provides a list of methods for Press Sync file specific
 * access to it.
 *
 */

class PS_SPCPatchTextField extends BG_TFormattedTextField
{
	/** the channel associated with the component.
	 */
	private PSC_IToneSetupChannel         mToneSetupChannel;
	private PS_TMetricFormat.eTonePatchType mPatchType;

	public PS_SPCPatchTextField(PSC_IToneSetupChannel channel, PS_TMetricFormat.eTonePatchType patchtype,
	                    int width, boolean readOnly)
	{
		mToneSetupChannel = channel;
		mPatchType        = patchtype;
		setHorizontalAlignment(SwingConstants.RIGHT);
		// Width comes from the caller, and height is the field's own preferred height at this
		// point. Setting min, preferred and max to the same size stops layouts from stretching or
		// shrinking the field.
		Dimension dim = new Dimension(width, this.getPreferredSize().height);
		this.setMinimumSize(dim);
		this.setPreferredSize(dim);
		this.setMaximumSize(dim);
		// null values are never allowed here
		this.setAllowEmpty(false);
		// set the specific format
		updateFormat();
		// editable unless read only
		this.setEnabled(!readOnly);
	}

	public void updateFormat()
	{
		// The format depends on both the channel and the patch type. Call this again after the
		// channel's setup changes.
		setFormat(PS_TMetricFormat.getPatchFormat(mToneSetupChannel, mPatchType));
	}

	public void updateValue(double value)
	{
		setValue(Double.valueOf(value));
	}
}
