package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TNumericRange;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TUnitFormat;

/**
 * Static helpers for metric formats and for converting between absolute values and values relative
 * to paper and solid.
 */
abstract class PS_TMetricFormat {
	/**
	 * Kinds of field in the tone setup: the tone of a patch (any or above zero), the desired value
	 * of paper/solid or of a tone, and their tolerances.
	 */
	public enum eTonePatchType
	{
		PATCHTYPE_TONE,
		PATCHTYPE_TONE_NONEZERO,
		PATCHTYPE_SOLIDPAPER,
		PATCHTYPE_TONEVALUE,
		PATCHTYPE_SOLIDPAPER_TOLERANCE,
		PATCHTYPE_TONEVALUE_TOLERANCE,
		PATCHTYPE_DELTA_E_TOLERANCE
	}

	/**
	 * The format of a field of a tone setup channel: tones are percent dot area, paper/solid
	 * values are absolute (density, delta E or CTV) and tone values are in the channel's metric.
	 * Tolerances are positive values in the same unit as their value.
	 */
	public static BG_TDecimalRangeFormat getPatchFormat(PSC_IToneSetupChannel channel, eTonePatchType patchType)
	{
		PSC_TMetric metric = channel.getMetric();
		switch (patchType)
		{
			case PATCHTYPE_TONE:
				return getPercentDotAreaFormat(new PSC_TNumericRange(0.0, 1.0), 3);
			case PATCHTYPE_TONE_NONEZERO:
				return getPercentDotAreaFormat(new PSC_TNumericRange(0.001, 1.0), 3);
			case PATCHTYPE_SOLIDPAPER:
			{
				PSC_TMetric absolute = getAbsoluteMetric(metric);
				return getFormat(absolute, channel.getRange(absolute), channel.getMaximumFractionDigits(absolute), true);
			}
			case PATCHTYPE_SOLIDPAPER_TOLERANCE:
			{
				PSC_TMetric absolute = getAbsoluteMetric(metric);
				return getFormat(absolute, null, channel.getMaximumFractionDigits(absolute), true);
			}
			case PATCHTYPE_TONEVALUE_TOLERANCE:
				return getFormat(metric, null, channel.getMaximumFractionDigits(metric), true);
			case PATCHTYPE_DELTA_E_TOLERANCE:
				return getDeltaEFormat(null, channel.getMaximumFractionDigits(PSC_TMetric.DELTA_E), true);
			case PATCHTYPE_TONEVALUE:
			default:
				return getFormat(metric, channel.getRange(metric), channel.getMaximumFractionDigits(metric), true);
		}
	}

	/**
	 * The name of a metric as shown to the user.
	 */
	public static String getMetricName(PSC_TMetric metric)
	{
		return metric.getMetricName();
	}
	/**
	 * get the corresponding relative metric. If the metric is already a relative, it is returned.
	 * @param metric any metric (relative or absolute)
	 * @return the relative metric to 'metric'
	 */
	public static PSC_TMetric getRelativeMetric(PSC_TMetric metric)
	{
		if (metric.isRelative()) return metric;

		// Only DELTA_E and CTV have special mappings. Any other absolute metric, such as DENSITY,
		// maps to PERCENT_DOT_AREA.
		if (metric == PSC_TMetric.DELTA_E) return PSC_TMetric.PERCENT_DELTA_E;
		if (metric == PSC_TMetric.CTV) return PSC_TMetric.SCTV;
		return PSC_TMetric.PERCENT_DOT_AREA;
	}

	/**
	 * get the corresponding absolute metric. If the metric is already an absolute, it is returned.
	 * @param metric any metric (relative or absolute)
	 * @return the absolute metric to 'metric'
	 */
	public static PSC_TMetric getAbsoluteMetric(PSC_TMetric metric)
	{
		if (metric.isAbsolute()) return metric;

		// Any other relative metric maps to DELTA_E.
		if (metric == PSC_TMetric.PERCENT_DOT_AREA) return PSC_TMetric.DENSITY;
		if (metric == PSC_TMetric.SCTV) return PSC_TMetric.CTV;
		return PSC_TMetric.DELTA_E;
	}

	/**
	 *
	 * @param metric The metric (stand / fancy name comes from the metric specific method)
	 * @param setupChannelRange the valid/expected range of input data for comparison
	 * @param precision format number of fraction digits
	 * @param shortSuffix use the short unit suffix where the metric has one
	 * @return the format for the metric, or null for an unknown metric
	 */
	public static BG_TDecimalRangeFormat getFormat(PSC_TMetric metric, PSC_TNumericRange setupChannelRange, int precision, boolean shortSuffix)
	{
		if (metric.equals(PSC_TMetric.DENSITY)) return getDensityFormat(setupChannelRange, precision);
		if (metric.equals(PSC_TMetric.PERCENT_DOT_AREA)) return getPercentDotAreaFormat(setupChannelRange, precision);
		if (metric.equals(PSC_TMetric.DELTA_E)) return getDeltaEFormat(setupChannelRange, precision, shortSuffix);
		if (metric.equals(PSC_TMetric.PERCENT_DELTA_E)) return getPercentDeltaEFormat(setupChannelRange, precision, shortSuffix);
		if (metric.equals(PSC_TMetric.CTV)) return getCTVFormat(setupChannelRange, precision, shortSuffix);
		if (metric.equals(PSC_TMetric.SCTV)) return getSCTVFormat(setupChannelRange, precision, shortSuffix);

		return null;
	}

	public static BG_TDecimalRangeFormat getDensityFormat(PSC_TNumericRange setupChannelRange, int precision)
	{
		BG_TDecimalRangeFormat fmt = new BG_TDecimalRangeFormat();
		fmt.setMaximumFractionDigits(precision);
		if (setupChannelRange != null)
		{
			fmt.setMinimumValue(setupChannelRange.getMinimum());
			fmt.setMaximumValue(setupChannelRange.getMaximum());
		}
		return fmt;
	}

	public static BG_TDecimalRangeFormat getPercentDotAreaFormat(PSC_TNumericRange setupChannelRange, int precision)
	{
		BG_TUnitFormat fmt = new BG_TUnitFormat();
		fmt.setMultiplier(100);
		// Multiplier 100 moves two stored fraction digits into the integer part. With precision 4,
		// 0.1234 shows as "12.34%".
		fmt.setMaximumFractionDigits(Math.max(0, precision - 2)); // represent as percent: 2 digit less
		fmt.setPositiveSuffix("%");
		if (setupChannelRange != null)
		{
			fmt.setMinimumValue(setupChannelRange.getMinimum());
			fmt.setMaximumValue(setupChannelRange.getMaximum());
		}
		return fmt;
	}

	public static BG_TDecimalRangeFormat getDeltaEFormat(PSC_TNumericRange setupChannelRange, int precision, boolean shortSuffix)
	{
		BG_TUnitFormat fmt = new BG_TUnitFormat();
		fmt.setMaximumFractionDigits(precision);
		if (shortSuffix)
			fmt.setPositiveSuffix(Loc.translate("dgceditor.metric.delta_e.short"));
		else
			fmt.setPositiveSuffix(Loc.translate("dgceditor.metric.delta_e"));
		if (setupChannelRange != null)
		{
			fmt.setMinimumValue(setupChannelRange.getMinimum());
			fmt.setMaximumValue(setupChannelRange.getMaximum());
		}
		return fmt;
	}
	public static BG_TDecimalRangeFormat getCTVFormat(PSC_TNumericRange setupChannelRange, int precision, boolean shortSuffix)
	{
		BG_TUnitFormat fmt = new BG_TUnitFormat();
		fmt.setMaximumFractionDigits(precision);
		fmt.setPositiveSuffix(Loc.translate("dgceditor.metric.ctv.short")); // always the short suffix, shortSuffix-parameter is ignored
		if (setupChannelRange != null)
		{
			fmt.setMinimumValue(setupChannelRange.getMinimum());
			fmt.setMaximumValue(setupChannelRange.getMaximum());
		}
		return fmt;
	}

	public static BG_TDecimalRangeFormat getPercentDeltaEFormat(PSC_TNumericRange setupChannelRange, int precision, boolean shortSuffix)
	{
		BG_TUnitFormat fmt = new BG_TUnitFormat();
		fmt.setMultiplier(100);
		fmt.setMaximumFractionDigits(Math.max(0, precision - 2));
		if (shortSuffix)
			fmt.setPositiveSuffix(Loc.translate("dgceditor.metric.percent_delta_e.short"));
		else
			fmt.setPositiveSuffix(Loc.translate("dgceditor.metric.percent_delta_e"));
		if (setupChannelRange != null)
		{
			fmt.setMinimumValue(setupChannelRange.getMinimum());
			fmt.setMaximumValue(setupChannelRange.getMaximum());
		}
		return fmt;
	}

	public static BG_TDecimalRangeFormat getSCTVFormat(PSC_TNumericRange setupChannelRange, int precision, boolean shortSuffix)
	{
		BG_TUnitFormat fmt = new BG_TUnitFormat();
		fmt.setMultiplier(100);
		fmt.setMaximumFractionDigits(Math.max(0, precision - 2));
		if (shortSuffix)
			fmt.setPositiveSuffix(Loc.translate("dgceditor.metric.sctv.short"));
		else
			fmt.setPositiveSuffix(Loc.translate("dgceditor.metric.sctv"));
		if (setupChannelRange != null)
		{
			fmt.setMinimumValue(setupChannelRange.getMinimum());
			fmt.setMaximumValue(setupChannelRange.getMaximum());
		}
		return fmt;
	}

	/**
	 * paired methods Density2DotArea() and DotArea2Density() to convert density and dot area values
	 * @param relativeAreaCoverage
	 * @param paper
	 * @param solid
	 * @return density, or -1 for invalid data
	 */
	public static double DotArea2Density(double relativeAreaCoverage, double paper, double solid)
	{
		double returnValue;
		if (solid > paper)
			returnValue = paper - Math.log10(
								1 - (1 - Math.pow(10, paper - solid)) * relativeAreaCoverage);
		else
			returnValue = -1; // invalid data
		return returnValue;
	}

	/**
	 * Converts an absolute value to a fraction of the paper-to-solid span. DELTA_E and CTV share
	 * the linear conversion.
	 */
	public static double AbsoluteToRelative(PSC_TMetric absoluteMetric, double density, double paper, double solid)
	{
		switch (absoluteMetric)
		{
		case DENSITY:
			return Density2DotArea(density, paper, solid);
		case DELTA_E:
		case CTV:
			return DeltaE2pDeltaE(density, paper, solid);
		default:
			return density; // any other metric is returned unchanged
		}
	}

	/**
	 * Cases match AbsoluteToRelative, so each case inverts the conversion used there for the same
	 * constant.
	 */
	public static double RelativeToAbsolute(PSC_TMetric relativeMetric, double relativeAreaCoverage, double paper, double solid)
	{
		switch (relativeMetric)
		{
		case DENSITY:
			return DotArea2Density(relativeAreaCoverage, paper, solid);
		case DELTA_E:
		case CTV:
			return pDeltaE2DeltaE(relativeAreaCoverage, paper, solid);
		default:
			return relativeAreaCoverage; // any other metric is returned unchanged
		}
	}


	/**
	 * convert density values to dot area data
	 * @param density
	 * @return relative area coverage
	 */
	public static double Density2DotArea(double density, double paper, double solid)
	{
		// Density 0.36 with paper 0.1 and solid 1.1 gives (1 - 0.55) / 0.9 = 0.5. The result is 0
		// at paper and 1 at solid.
		double returnValue;
		if (solid > paper)
			returnValue = (1 - Math.pow(10,paper - density)) / (1 - Math.pow(10,paper - solid));
		else
			returnValue = -1; // invalid data
		return returnValue;
	}


	/**
	 * Linear interpolation between paper and solid. With paper 2, solid 12 and 0.3, the result is
	 * 2 + 0.3 * 10 = 5.
	 */
	public static double pDeltaE2DeltaE(double relativeDeltaE, double paperValue, double solidValue)
	{
		double returnValue;
		if (solidValue > paperValue)
			returnValue = paperValue + relativeDeltaE * (solidValue - paperValue);
		else
			returnValue = -1; // invalid data
		return returnValue;
	}

	/**
	 * Inverse of pDeltaE2DeltaE. With paper 2 and solid 12, the value 5 gives 0.3. A -1 result
	 * cannot be told apart from a real -1 ratio.
	 */
	public static double DeltaE2pDeltaE(double absoluteDeltaE, double paperValue, double solidValue)
	{
		double returnValue;
		if (solidValue > paperValue)
			returnValue = (absoluteDeltaE - paperValue) / (solidValue - paperValue);
		else
			returnValue = -1; // invalid data
		return returnValue;
	}
}
