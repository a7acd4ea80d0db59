package com.ralletor.bg.core.dpc.dfe_api;

/**
 * The ink variant (ink book) of an inkset or printing ink, e.g. CMYK, DIC or HKS.
 * A press supports at least CMYK.
 */
public enum DFE_EInkVariant
{
	CMYK,
	DIC,
	HKS
}
