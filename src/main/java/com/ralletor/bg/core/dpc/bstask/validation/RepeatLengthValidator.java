package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler;
import com.dorviza.core.measure.Unit;

import java.util.Map;

public class RepeatLengthValidator extends ParameterValidator<Double> {

    private DFE_IPressHandler iPressHandler;



    /**
     * Object of this class validates the repeat length, which is in mm, against the
     * available repeat length range reported by the press handler (min and max).
     *
     * @param pressHandler
     * @param parameterName
     */
    public RepeatLengthValidator(String parameterName, DFE_IPressHandler pressHandler) {
        super(parameterName);
        iPressHandler = pressHandler;
    }
    /**
     * Function returns the press handler
     *
     * @return
     */
    public DFE_IPressHandler getPressHandler() {
        return iPressHandler;
    }

    /**
     * Function sets the press handler
     *
     * @param iPressHandler
     */
    public void setPressHandler(DFE_IPressHandler iPressHandler) {
        this.iPressHandler = iPressHandler;
    }

    /**
     * returns the range of available length of repeat, in millimeters.
     * @return
     */
    public double[] getAvailableRepeatLengthRange() {
        // Index 0 holds the minimum and index 1 the maximum, both in millimeters. A key missing
        // from the press info leaves that side open: the minimum becomes 0 and the maximum
        // Double.MAX_VALUE.
        double[] range = new double[2];
        Map map = iPressHandler.getPressInfo();
        // Any value stored under these keys must be a Number, or this cast throws
        // ClassCastException.
        Number number = (Number) map.get("pressMinimumRepeatLength");
        if (number == null)
            number = 0d;
        Number number2 = (Number) map.get("pressMaximumRepeatLength");
        if (number2 == null)
            number2 = Double.MAX_VALUE;
        range[0] = number.doubleValue();
        range[1] = number2.doubleValue();
        return range;
    }

    /**
     * Function validates the repeat length for min and max values.
     *
     * @param value
     * @return
     * @throws com.ralletor.bg.core.dpc.bstask.validation.ValidationException.NotADouble
     * @throws com.ralletor.bg.core.dpc.bstask.validation.ValidationException.OutOfBoundsException
     * @throws com.ralletor.bg.core.dpc.bstask.validation.ValidationException.OutOfRangeException
     */
    @Override
    public Double validate(Object value) throws ValidationException.NotADouble, ValidationException.OutOfBoundsException, ValidationException.OutOfRangeException {
        // The range is read from the press handler on every call, so changes in press info take
        // effect without building a new validator.
        double[] availableRepeatLengthRange = getAvailableRepeatLengthRange();
        double min = availableRepeatLengthRange[0];
        double max = availableRepeatLengthRange[1];
        // The actual checks are delegated to a new RangedMeasureValidator in millimeters, built
        // with the current bounds.
        return new RangedMeasureValidator(getParameterName(), Unit.getMillimeterUnit(), min, max).validate(value);
    }
}
