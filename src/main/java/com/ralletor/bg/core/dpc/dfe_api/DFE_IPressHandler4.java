/*
 * Adds an inkGroupType key plus two constants named after it, with the strings regular and
 * foodPackaging.
 */
package com.ralletor.bg.core.dpc.dfe_api;

public interface DFE_IPressHandler4 extends DFE_IPressHandler3
{
	public static final String sInkGroupTypeKey=				"inkGroupType";
	public static final String sInkGroupType_regular=			"regular";
	public static final String sInkGroupType_foodPackaging=		"foodPackaging";
}
