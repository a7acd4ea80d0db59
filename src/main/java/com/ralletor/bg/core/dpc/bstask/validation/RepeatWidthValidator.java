/*
 * Checks a repeat width as a double from 0 up to a maximum that is worked out on each call. That
 * maximum is the smaller of the selected substrate's width and the press's maximum imageable
 * width. Both the dev caps provider and the press handler are dereferenced during validate, so
 * both setters must be called first. The substrate ID can be changed between calls, and the next
 * validate uses the new one.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_ISubstrate;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class RepeatWidthValidator extends
        ParameterValidator<Double>
{
    private String iSubstrateID;
    private DFE_IDevCapsProvider iDevCapsProvider;
    private DFE_IPressHandler iPressHandler;
    
    public RepeatWidthValidator(String parameterName,String substrateID)
    {
        super(parameterName);
        iSubstrateID = substrateID;
    }

    public String getSubstrateID()
    {
        return iSubstrateID;
    }
    
    public void setSubstrateID(String substrateId)
    {
        iSubstrateID = substrateId;
    }
    
    public DFE_IPressHandler getPressHandler()
    {
        return iPressHandler;
    }
    
    public void setPressHandler(DFE_IPressHandler pressHandler)
    {
        iPressHandler = pressHandler;
    }
    
    public DFE_IDevCapsProvider getDevCapsProvider()
    {
        return iDevCapsProvider;
    }
    
    public void setDevCapsProvider(DFE_IDevCapsProvider devCapsProvider)
    {
        iDevCapsProvider = devCapsProvider;
    }

    /**
     * Searches linearly for the first substrate whose ID equals iSubstrateID. It returns null when
     * none matches, and getMaxRepeatWidth then treats the substrate as imposing no limit.
     */
    private DFE_ISubstrate getSubstrate()
    {
        Collection substrates = iDevCapsProvider.getSubstrates();
        for( Iterator iter = substrates.iterator(); 
        iter.hasNext();
        )
        {
            DFE_ISubstrate substrate = (DFE_ISubstrate) iter.next();
            if( substrate.getID().equals(iSubstrateID)) return substrate;
        }
        
        return null;
    }
    
    public Number getMaxImageableWidth()
    {
        Number maxImageableWidth = null;
        // Returns null when the press info map has no such entry. A value that is not a Number
        // fails with ClassCastException.
        Map info = iPressHandler.getPressInfo();
        maxImageableWidth = (Number) info.get(DFE_IPressHandler2.sPressMaxImageWidthKey);
        return maxImageableWidth;
    }
    
    public double getMaxRepeatWidth()
    {
        /*
         * The width of the selected substrate, but no larger than the
         * press's maximum imageable width.
         */

        DFE_ISubstrate substrate = getSubstrate();
        // Either missing value falls back to Double.MAX_VALUE, so only the other limit applies.
        // For example, a substrate width of 1000 and a maximum image width of 900 give 900. When
        // both are missing, the result is Double.MAX_VALUE.
        Number substrateWidth = (substrate==null) ? Double.MAX_VALUE : substrate.getWidth();
        Number maxImageableWidth = getMaxImageableWidth();
        if( maxImageableWidth == null ) maxImageableWidth = Double.MAX_VALUE;
        return Math.min(substrateWidth.doubleValue(),maxImageableWidth.doubleValue());
    }
    
    @Override
    public Double validate(Object o) throws ValidationException.NotADouble,
                                            ValidationException.OutOfBoundsException,
                                            ValidationException.OutOfRangeException
    {
        double max = getMaxRepeatWidth();
        
        // A new validator is built on each call so that its upper limit reflects the current
        // substrate and press info.
        RangedDoubleValidator validator = 
            new RangedDoubleValidator( getParameterName(),0.,max);
        Double d = validator.validate(o);
        
        
        return d;
    }
}
