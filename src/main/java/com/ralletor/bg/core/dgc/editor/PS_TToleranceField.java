package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTolerances;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;

import java.awt.Color;

/**
 * Formatted field where zero or negative input means no tolerance. That state is shown as
 * kNoToleranceSymbol, with mValue set to null.
 */
class PS_TToleranceField extends BG_TFormattedTextField
{
	public static Color kToleranceBackColor = new Color(0xDC, 0xFF, 0xDC, 255);

	static final String kNoToleranceSymbol = "- ";

	private Object mValue = null;
	private boolean mIsEditing = false;

	public PS_TToleranceField()
	{
		super();
		this.setBackground(kToleranceBackColor);
	}

	public boolean hasTolerance()
	{
		return mValue != null;
	}

	// override to reformat the string 
	public void commitEdit()
	{
		if (!isDirty()) return; // nothing edited, nothing to commit

		String txt = super.getText();

		double value = PSC_TTolerances.kNoToleranceSet;
		try
		{
			value = Double.parseDouble(txt);
		}
		catch (NumberFormatException e)
		{
			// assume no tolerance is set here
		}

		// Zero and negative entries clear the tolerance. A "value" event fires only if one was set
		// before.
		if (value <= 0)
		{
			// no tolerance set
			super.setText(kNoToleranceSymbol);
			if (mValue != null)
			{
				Object tmp = mValue;
				mValue = null;
				super.firePropertyChange("value", tmp, mValue);
			}
			return;
		}

		// otherwise let the base class commit the value
		mIsEditing = true;
		super.commitEdit();
		mIsEditing = false;
	}

	// remembers the committed value while an edit is being committed
	public void firePropertyChange(String propertyName, Object oldValue, Object newValue)
	{
		if (mIsEditing)
		{
			mValue = newValue;
		}
		super.firePropertyChange(propertyName, oldValue, newValue);
	}

	public void setValue(Object pValue)
	{
		// An equal value, or null replacing null, returns early without an event.
		if (mValue != null && pValue != null && mValue.equals(pValue)) return;
		if (mValue == null && pValue == null) return;

		Object tmp = mValue; // for event firing
		// Non-numbers and non-positive numbers clear the tolerance.
		if (pValue instanceof Number && ((Number) pValue).doubleValue() > 0)
		{
			mValue = pValue;
			super.setValue(pValue);
		}
		else
		{
			mValue = null;
			super.setText(kNoToleranceSymbol);
			//since this should also fire change events here, we must do it explicitly
			if (tmp != null)
				super.firePropertyChange("value", tmp, mValue);
		}
	}

	public Object getValue()
	{
		// Callers receive kNoToleranceSet instead of null.
		if (mValue == null)
		{
			return PSC_TTolerances.kNoToleranceSet;
		}
		return mValue;
	}

	/**
	 * Get the tolerance value
	 *
	 * @return Negative or undefined value means no tolerance is set, a positive value gives the tolerance
	 * for a target value
	 */
	public double getToleranceValue()
	{
		if (mValue == null)
		{
			return PSC_TTolerances.kNoToleranceSet;
		}
		return ((Number) mValue).doubleValue();
	}
}
