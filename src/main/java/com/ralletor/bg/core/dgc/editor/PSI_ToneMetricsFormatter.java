/*
 * Declares the kinds of tone patches and the call that supplies a decimal display format for a
 * patch kind and a fixed density channel flag.
 */
package com.ralletor.bg.core.dgc.editor;

import java.text.DecimalFormat;

interface PSI_ToneMetricsFormatter
{
	public enum eTonePatchType
	{
		PATCHTYPE_TONE,
		PATCHTYPE_SOLIDPAPER,
		PATCHTYPE_TONEVALUE,
		PATCHTYPE_SOLIDPAPER_TOLERANCE,
		PATCHTYPE_TONEVALUE_TOLERANCE,
		PATCHTYPE_DELTAE_TOLERANCE
	};
	public DecimalFormat getPatchFormat(eTonePatchType aPatchType, boolean aIsFromFixedDensityChannel);
}
