/*
 * Formats and parses values with a unit conversion by delegating every operation to an
 * SN_TMeasureFormat built from an internal and an external Unit. The unit names are turned into
 * Unit objects through BG_TMeasureFormatAdapter. Numeric bounds are wrapped as measures in the
 * internal unit before they reach the delegate.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class SN_TUnitFormat extends Format {
    public static final String UNIT_PERCENT = "percent";
    public static final String UNIT_SCALAR = "percent_one";
    
	private SN_TMeasureFormat mDelegate;
	private Unit mInternalUnit;

    public SN_TUnitFormat(
    	String aInternalUnit, 
    	String aExternalUnit,
    	String aBGUnit
    ) {
    	Unit    theCoreInternal = toUnit( aInternalUnit );
    	Unit    theCoreExternal = toUnit( aExternalUnit );
    	mInternalUnit = theCoreInternal;
    	mDelegate = new SN_TMeasureFormat(theCoreInternal, theCoreExternal);
    }

    
    public void setMaximumFractionDigits(int newValue) {
    	mDelegate.setMaximumFractionDigits(newValue);
    }

    public void setMinimumFractionDigits(int newValue) {
    	mDelegate.setMinimumFractionDigits(newValue);
    }
    
    /**
     * A plain number is taken in the internal unit: setMaximumValue(5) hands the delegate a
     * Measure of 5.0 in that unit, and a null argument throws.
     */
    public void setMaximumValue(Number aMax) {
    	mDelegate.setMaximumValue(new Measure(aMax.doubleValue(), mInternalUnit));
    }

    public void setMinimumValue(Number aMin) {
    	mDelegate.setMinimumValue(new Measure(aMin.doubleValue(), mInternalUnit));
    }

    public void setParseIntegerOnly(boolean value) {        
    	mDelegate.setParseIntegerOnly(value);
    }

    @Override
    public StringBuffer format(
    	Object aObject, 
    	StringBuffer aToAppendTo,
		FieldPosition aPos
	) {
    	return mDelegate.format(aObject, aToAppendTo, aPos);
    }

    @Override
    public Object parseObject(
    	String  aText, 
    	ParsePosition   aPos
    ) {
        return mDelegate.parseObject(aText, aPos);
    }
    
    @Override
    public Object clone() {
    	try
    	{
    		// The delegate is cloned too, so a copy can change its digits or bounds without
    		// affecting the original.
    		SN_TUnitFormat theCopy = (SN_TUnitFormat) super.clone();
    		
    		theCopy.mDelegate = (SN_TMeasureFormat) mDelegate.clone();
    		
    		return theCopy;
    	}
    	
    	catch (Exception e)
    	{
    		// Cloning failures surface as an unchecked InternalError.
    		throw new InternalError();
    	}
    }
    
    private static Unit toUnit(
            String aUnit
        ) {
            return BG_TMeasureFormatAdapter.toUnit(aUnit);
    }
}
