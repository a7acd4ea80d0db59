/*
 * Adds one option key string, inkLimitationSet, to the inherited DFE_IPressHandler4 constants.
 */
package com.ralletor.bg.core.dpc.dfe_api;

public interface DFE_IPressHandler5 extends DFE_IPressHandler4
{
	public static final String sInkLimitationSetKey =	"inkLimitationSet";
}
