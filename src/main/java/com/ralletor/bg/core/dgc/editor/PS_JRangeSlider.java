package com.ralletor.bg.core.dgc.editor;

import javax.swing.JSlider;

/**
 * Slider that selects a range: the lower value is the slider's value and the upper value is the
 * value plus the extent of its range model.
 */
class PS_JRangeSlider extends JSlider
{
    public PS_JRangeSlider(int aMinimum, int aMaximum)
    {
        super(aMinimum, aMaximum);
    }

    /** Sets the lower value; the upper value stays where it is. */
    @Override
    public void setValue(int aValue)
    {
        int oldValue = getValue();
        if (oldValue == aValue)
            return;
        int upper = getUpperValue();
        int newValue = Math.max(getMinimum(), Math.min(aValue, upper));
        getModel().setRangeProperties(newValue, upper - newValue, getMinimum(), getMaximum(), getValueIsAdjusting());
    }

    public int getUpperValue()
    {
        return getValue() + getExtent();
    }

    /** Sets the upper value; the lower value stays where it is. */
    public void setUpperValue(int aValue)
    {
        int upper = Math.min(Math.max(getValue(), aValue), getMaximum());
        setExtent(upper - getValue());
    }

    /** Sets both values in one change. */
    public void setValueAndUpperValue(int aValue, int aUpperValue)
    {
        int lower = Math.max(getMinimum(), Math.min(aValue, aUpperValue));
        int upper = Math.min(getMaximum(), Math.max(aValue, aUpperValue));
        getModel().setRangeProperties(lower, upper - lower, getMinimum(), getMaximum(), getValueIsAdjusting());
    }
}
