/*
 * Edits a non-negative length whose model value is an integer count of fine units, while the
 * displayed value is the base class's conversion scaled by 0.0001. For example, 25000 stored
 * displays as 2.5. Input is limited to 0 through 10,000,000 stored units and may not be left
 * empty. A null input converts to negative infinity, and saving skips that value, leaving the
 * stored option unchanged.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

//CHECKSTYLE:OFF
public class TGC_TDistance extends TGC_NumericUnitEditField
{
  public TGC_TDistance(TGF_IOptions aOptionsModel, String aOptionName, boolean aCanSelect, boolean aPreferenceListener )
  {
    super(aOptionsModel, aOptionName, null, UNITSET_DIMENSION, "mm", aCanSelect, aPreferenceListener);
    this.setMin(new BG_TUInt32(0L));
    this.setMax(new BG_TUInt32(10000000L));
    iNumEdit.setAllowEmpty(false);
  }

  public TGC_TDistance(TGF_IOptions aOptionsModel, String aOptionName)
  {
    super(aOptionsModel, aOptionName, null, UNITSET_DIMENSION, "mm");
    this.setMin(new BG_TUInt32(0L));
    this.setMax(new BG_TUInt32(10000000L));
    iNumEdit.setAllowEmpty(false);
  }

  protected Number getDisplayValue(Number aValue)
  {
    Number overridden = super.getDisplayValue(aValue);
    return new Double(overridden.doubleValue() * 0.0001);
  }

  protected Number getModelValue(Number aValue)
  {
    if(aValue==null)
    {
      return new Double(Double.NEGATIVE_INFINITY);
    }
    Number overridden = super.getModelValue(aValue);
    Number val;
    // A negative minimum selects a signed Integer, otherwise the unsigned wrapper; the int cast
    // truncates toward zero, so 1.23456 becomes 12345.
    if(iMin.doubleValue()<0)
      val = new Integer((int) (overridden.doubleValue() * 10000.0));
    else
      val = new BG_TUInt32((int) (overridden.doubleValue() * 10000.0));
    return val;
  }
  
  protected void saveValue()
  {      
    try
    {
      if (iModel != null)
      {
        // Skips the negative-infinity value produced from a null input, so such input never
        // overwrites the option; any exception is only printed.
        if (!Double.isInfinite(iValue.doubleValue()))
          iModel.setOption(this.iOptionName, iValue);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }      
  }

  protected TGC_NumericUnitEditField createEditorComponent(TGF_IOptions aOptionsModel, String aOptionsKey)
  {
    final Class cls = this.getClass();
    // A subclass that lacks its own override fails here instead of producing a plain distance
    // field.
    if (!cls.equals(TGC_TDistance.class))
    {
      throw new RuntimeException(
        "Wrong editor component for " + this.getClass().getSimpleName() +
        ". Please override createEditorComponent() for " + this.getClass().getSimpleName()
      );
    }
    return new TGC_TDistance(aOptionsModel, aOptionsKey, this.iCanSelect, this.iPreferenceListener!=null);
  }

  protected AT_TUnitType getUnitType(String aUnit)
  {
    return fromUnit(aUnit);
  }
  
  static AT_TUnitType fromUnit(String aUnit)
  {
    // Returns a Gupi unit type whatever unit string is passed.
    AT_TUnitType.Unit unitType = AT_TUnitType.Unit.Gupi;    
    return new AT_TUnitType(unitType);
  }
  
}
//CHECKSTYLE:ON
