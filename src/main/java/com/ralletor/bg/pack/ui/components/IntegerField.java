/*
 * Integer-valued field whose parsing forces each entry into a fixed inclusive range.
 */
package com.ralletor.bg.pack.ui.components;

public class IntegerField extends FormattedField<Integer> {
  private int iMinValue;
  private int iMaxValue;
  
  public Integer parseText() {
    try {
      int iVal = Integer.parseInt(getText());
      // Out-of-range input is clamped rather than rejected: with a range of 1 to 10, typing 25
      // yields 10.
      if (iVal < iMinValue)
        iVal = iMinValue;
      else if (iVal > iMaxValue)
        iVal = iMaxValue;
      
      // Parsing also sets the internal value and rewrites the text, so the verifier and the Enter
      // check both change the field's state.
      setIntegerValue(iVal);
      return new Integer(iVal);
    } catch (NumberFormatException e) {
      return null;
    }
  }
  
  public void setIntegerValue(int value) {
    setInternalValue(new Integer(value));
    setText(Integer.toString(value));
  }
  
  public int getIntegerValue() {
    return commitAndGetValue().intValue();
  }
  
  public IntegerField(int columns, int min, int max, int initial_value) {
    super(columns, new Integer(initial_value));
    
    iMinValue = min;
    iMaxValue = max;
  }
}
