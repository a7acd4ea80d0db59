/*
 * Checks a repeat length in millimetres against the minimum and maximum repeat lengths in the
 * press handler's press info map. The range is read again on every validate call, so a new handler
 * or changed press info takes effect at once. Parsing and the range check are handed to a new
 * RangedMeasureValidator.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler;
import com.dorviza.core.measure.Unit;

import java.util.Map;

public class RepeatLengthValidator extends ParameterValidator<Double> {
    private DFE_IPressHandler iPressHandler;

    public RepeatLengthValidator(String pParameterName, DFE_IPressHandler pPressHandler) {
        super(pParameterName);
        iPressHandler = pPressHandler;
    }

    public DFE_IPressHandler getPressHandler() {
        return iPressHandler;
    }

    public void setPressHandler(DFE_IPressHandler pPressHandler) {
        iPressHandler = pPressHandler;
    }

    /**
     * Returns {min, max}. A missing minimum key becomes 0 and a missing maximum becomes
     * Double.MAX_VALUE, so press info with neither key gives [0, Double.MAX_VALUE]. The handler is
     * called without a null check, so it must be set first.
     */
    public double[] getAvailableRepeatLengthRange() {
        double[] result = new double[2];
        Map<String, Object> pressInfo = iPressHandler.getPressInfo();
        Number min = (Number) pressInfo.get("pressMinimumRepeatLength");
        if (min == null) {
            min = new Double(0.0);
        }
        Number max = (Number) pressInfo.get("pressMaximumRepeatLength");
        if (max == null) {
            max = Double.MAX_VALUE;
        }

        result[0] = min.doubleValue();
        result[1] = max.doubleValue();
        return result;
    }

    public Double validate(Object pValue) throws ValidationException.NotADouble, ValidationException.OutOfBoundsException, ValidationException.OutOfRangeException {
        double[] lenghts = getAvailableRepeatLengthRange();
        double min = lenghts[0];
        double max = lenghts[1];

        return new RangedMeasureValidator(getParameterName(), Unit.getMillimeterUnit(), min, max).validate(pValue);
    }
}
