/*
 * Converts a parameter value to an Integer by parsing strings and casting other objects, reporting
 * either failure as NotAnInteger.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

/** Validates an integer. */
public class IntegerValidator extends ParameterValidator<Integer> {

	public IntegerValidator(String aName) {
		super(aName);
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.dpc.bstask.validation.ParameterValidator#validate(java.lang.Object)
	 */
	@Override
	public Integer validate(Object aValue) throws ValidationException.NotAnInteger {
		Integer result = null;
		
		try {
			// "42" parses to 42, while "4x" raises NumberFormatException. Null is not a String, so
			// the cast passes it through and null is returned.
			if (aValue instanceof String) {
				result = Integer.valueOf((String) aValue);
			}
			else {
				result = (Integer) aValue;
			}
		}
		catch (NumberFormatException e) {
			throw new ValidationException.NotAnInteger(aValue, getParameterName(), e);
		}
		catch (ClassCastException e) {
			throw new ValidationException.NotAnInteger(aValue, getParameterName(), e);
		}
		
		return result;
	}

}
