package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils;

/**
 * Converts minimum dot sizes. A halftone cell holds (dpi/ruling)^2 pixels: 2400 dpi at ruling 150
 * gives 256.
 */
public class ImagingDotSizeConverter
{
	private static int ONE_INCH_IN_MICRON = 25400;
	private static double EPSILON = 0.0001;

	public static double ConvertPixelsToPercent(int pixels, double dpi, double ruling)
	{
		return convertPixelsToPercent(pixels, dpi, ruling);
	}

	public static int ConvertPercentToPixels(double percent, double dpi, double ruling)
	{
		// For example, 1% at 2400/150 is 2.56 pixels, which gives 2.
		double pixels = convertPercentToPixels(percent, dpi, ruling);

		// cut off to whole pixels, for example: 99,2877897 and 99,0134 give the same number of pixels.
		// A value within EPSILON below the next integer is rounded: for example: 99,99999 will give 100  
		int floorPixels = floorToPixels(pixels);

		// The fractional part exceeds 0.9999, e.g. 99.99995 returns 100.
		if (pixels - (double) floorPixels > 1 - EPSILON)
			return roundToPixels(pixels); // accept this 'rounded' value
		else
			return floorPixels;
	}

	public static double ConvertPixelsToMicron(int pixels, double dpi)
	{
		return convertPixelsToMicron(pixels, dpi);
	}

	public static int ConvertMicronToPixels(double micron, double dpi)
	{
		// For example, 20 µm at 2400 dpi covers about 2.81 pixels and rounds to 3.
		return roundToPixels(convertMicronToPixels(micron, dpi));
	}
	
	/**
	 * Not rounded to whole pixels, e.g. 1% at 2400/150 gives about 19.1 µm.
	 */
	public static double ConvertPercentToMicron(double percent, double dpi, double ruling)
	{
		double pixels = convertPercentToPixels(percent, dpi, ruling);
		return convertPixelsToMicron(pixels, dpi);
	}
	
	/**
	 * For example, 20 µm at 2400 dpi with ruling 150 gives about 1.10%.
	 */
	public static double ConvertMicronToPercent(double micron, double dpi, double ruling)
	{
		double pixels = convertMicronToPixels(micron, dpi);
		return convertPixelsToPercent(pixels, dpi, ruling);
	}

	private static double calculateSurface(double dpi, double ruling)
	{
		return Math.pow(dpi / ruling, 2);
	}

	private static double convertPixelsToPercent(double pixels, double dpi, double ruling)
	{
		return (pixels / calculateSurface(dpi, ruling)) * 100;
	}

	private static double convertPercentToPixels(double percent, double dpi, double ruling)
	{
		return (percent / 100) * calculateSurface(dpi, ruling);
	}

	private static double convertMicronToPixels(double micron, double dpi)
	{
		// the dot is taken as a circle with the given diameter
		double distanceInPixels = micron * (dpi / ONE_INCH_IN_MICRON);
		return Math.PI * Math.pow(distanceInPixels / 2, 2);
	}

	private static double convertPixelsToMicron(double pixels, double dpi)
	{
		// the pixel surface is converted to the diameter of a circle
		double surface = 2 * Math.sqrt(pixels / Math.PI);
		// 25400/2400 gives about 10.58 µm per pixel.
		double micronPerPixel = (ONE_INCH_IN_MICRON / dpi);
		return surface * micronPerPixel;
	}

	private static int floorToPixels(double pixels)
	{
		return Double.valueOf(Math.floor(pixels)).intValue();
	}

	private static int roundToPixels(double pixels)
	{
		return Long.valueOf(Math.round(pixels)).intValue();
	}
}
