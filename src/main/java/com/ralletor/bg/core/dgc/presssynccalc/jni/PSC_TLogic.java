/*
 * Declares four plain constants, NONE first, with no fields or behaviour.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public enum PSC_TLogic {
	NONE,
	CMYK,
	THREE_C_K,
	THREE_C_CMYK
};
