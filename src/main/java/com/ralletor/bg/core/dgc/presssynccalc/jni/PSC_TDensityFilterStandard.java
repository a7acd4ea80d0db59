/*
 * Ten density filter standards, named after ANSI, DIN, ISO and SCTV.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public enum	PSC_TDensityFilterStandard 
{
	ANSI_A,
	ANSI_T,
	DIN,
	DIN_NB,
	ISO_A,
	ISO_M,
	ISO_T,
	ISO_E,
	ISO_I,
	SCTV;
}
