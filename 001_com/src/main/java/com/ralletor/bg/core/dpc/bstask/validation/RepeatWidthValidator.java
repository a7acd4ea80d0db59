/*
 * Checks a repeat width in millimetres against the narrower of two limits. One is the width of the
 * substrate whose ID matches the configured one, found through the device-capabilities provider.
 * The other is the press's maximum image width from the press handler. Both collaborators come
 * through setters rather than the constructor, so they must be set before validate runs. Limits
 * are recomputed on every call, and the lower bound is fixed at 0.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler;
import com.ralletor.bg.core.dpc.dfe_api.DFE_ISubstrate;
import com.dorviza.core.measure.Unit;

import java.util.Map;

public class RepeatWidthValidator extends ParameterValidator<Double> {
    private String iSubstrateID;
    private DFE_IDevCapsProvider iDevCapsProvider;
    private DFE_IPressHandler iPressHandler;

    public RepeatWidthValidator(String pParameterName, String pSubstrateID) {
        super(pParameterName);
        iSubstrateID = pSubstrateID;
    }

    public String getSubstrateID() {
        return iSubstrateID;
    }

    public void setSubstrateID(String pSubstrateID) {
        iSubstrateID = pSubstrateID;
    }

    public DFE_IPressHandler getPressHandler() {
        return iPressHandler;
    }

    public void setPressHandler(DFE_IPressHandler pPressHandler) {
        iPressHandler = pPressHandler;
    }

    public DFE_IDevCapsProvider getDevCapsProvider() {
        return iDevCapsProvider;
    }

    public void setDevCapsProvider(DFE_IDevCapsProvider pDevCapsProvider) {
        iDevCapsProvider = pDevCapsProvider;
    }

    /**
     * Linear search by ID. It returns null when no substrate matches, and getMaxRepeatWidth treats
     * that as no substrate limit.
     */
    private DFE_ISubstrate getSubstrate() {
        for (DFE_ISubstrate substrate : iDevCapsProvider.getSubstrates()) {
            if (substrate.getID().equals(iSubstrateID)) {
                return substrate;
            }
        }
        return null;
    }

    public Number getMaxImageableWidth() {
        Map<String, Object> pressInfo = null;
        pressInfo = iPressHandler.getPressInfo();
        return (Number) pressInfo.get("pressMaximumImageWidth");
    }

    /**
     * A missing limit counts as Double.MAX_VALUE. For example, substrate width 330 with image
     * width 320 gives 320, and no substrate with no image width gives Double.MAX_VALUE.
     */
    public double getMaxRepeatWidth() {
        DFE_ISubstrate substrate = getSubstrate();
        Number substrateWidth = (substrate == null) ? new Double(Double.MAX_VALUE) : substrate.getWidth();
        Number maxImageableWidth = getMaxImageableWidth();
        if (maxImageableWidth == null) {
            maxImageableWidth = new Double(Double.MAX_VALUE);
        }
        return Math.min(substrateWidth.doubleValue(), maxImageableWidth.doubleValue());
    }

    public Double validate(Object pValue) throws ValidationException.NotADouble, ValidationException.OutOfBoundsException, ValidationException.OutOfRangeException {
        double max = getMaxRepeatWidth();
        return new RangedMeasureValidator(getParameterName(), Unit.getMillimeterUnit(), 0, max).validate(pValue);
    }
}
