/*
 * Six named Lab colour-difference formula choices, in declaration order.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public enum PSC_TLabFormula {
    CIELabDE,
    DE94,
    DE2000,
    CMC11,
    CMC21,
    DE2000_211
} ;
