/*
 * Converts a halftone dot between pixel count, percentage of its screen cell and diameter in
 * microns, treating the dot as a circle. The public methods chain the private double-valued
 * helpers and round only at the end.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils;

public class ImagingDotSizeConverter
{

	private static int ONE_INCH_IN_MICRON = 25400;

	public static double ConvertPixelsToPercent(int pixels, double resolution, double lpi)
	{
		return convertPixelsToPercent(pixels, resolution, lpi);
	}

	/**
	 * Percent-to-pixels floors while micron-to-pixels rounds, so 70.1 pixels gives 70 both ways,
	 * but 70.6 gives 70 here and 71 there.
	 */
	public static int ConvertPercentToPixels(double percentage, double resolution, double lpi)
	{
		return floorToPixels(convertPercentToPixels(percentage, resolution, lpi));
	}

	public static double ConvertPixelsToMicron(int pixels, double resolution)
	{
		return convertPixelsToMicron(pixels, resolution);
	}

	public static int ConvertMicronToPixels(double microns, double resolution)
	{
		return roundToPixels(convertMicronToPixels(microns, resolution));
	}

	public static double ConvertPercentToMicron(double percentage, double resolution, double lpi)
	{
		double pixels = convertPercentToPixels(percentage, resolution, lpi);
		return convertPixelsToMicron(pixels, resolution);
	}

	public static double ConvertMicronToPercent(double microns, double resolution, double lpi)
	{
		double pixels = convertMicronToPixels(microns, resolution);
		return convertPixelsToPercent(pixels, resolution, lpi);
	}


	/**
	 * The cell is resolution/lpi pixels on a side: at 2400 and 150 that is 16, so 256 pixels, and
	 * 50 percent gives 128 pixels. A zero lpi divides by zero in double math and yields infinity
	 * or NaN, not an exception.
	 */
	private static double calculateSurface(double resolution, double lpi)
	{
		//screensize =resolution/lpi
		//Surface is pow(screensize,2)
		return Math.pow(resolution / lpi, 2);
	}

	private static double convertPixelsToPercent(double pixels, double resolution, double lpi)
	{
		double surface = calculateSurface(resolution, lpi);
		return (pixels / surface) * 100;
	}

	private static double convertPercentToPixels(double percentage, double resolution, double lpi)
	{
		double surface = calculateSurface(resolution, lpi);
		return (percentage / 100) * surface;
	}

	/**
	 * Dot area from its diameter: at 2400, one pixel is 25400/2400 ≈ 10.58 microns, so a
	 * 100-micron dot is about 9.45 pixels across and covers about 70.1 pixels.
	 */
	private static double convertMicronToPixels(double microns, double resolution)
	{
		double micronPerPixel = (ONE_INCH_IN_MICRON / resolution);
		double diameter = microns / micronPerPixel;
		double radius = diameter / 2;
		return Math.PI * Math.pow(radius, 2);
	}

	/**
	 * Exact inverse of convertMicronToPixels: area back to radius, then doubled and scaled to
	 * microns.
	 */
	private static double convertPixelsToMicron(double pixels, double resolution)
	{
		double micronPerPixel = (ONE_INCH_IN_MICRON / resolution);
		double surface = pixels / Math.PI;
		double diameter = 2 * Math.sqrt(surface);
		return diameter * micronPerPixel;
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
