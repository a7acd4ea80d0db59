/*
 * Holds the minimum dot size and screen ruling for one ink, or the default entry when the ink name
 * is empty. Each value comes in a main and a transitional variant and is tied to a unit. The two
 * public convert methods return the main or transitional minimum dot in another unit through
 * ImagingDotSizeConverter, passing alpharun as its dpi argument. All fields are public and
 * mutable, and clone makes a field-by-field copy.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;

public class DotCleanUp implements Cloneable
{
	/**
	 * The trans and main pairs differ only in transitional entries; isTransitional is true when
	 * transMindot is below mainMindot. The single-value constructors set both pairs equal, so
	 * those entries are not transitional.
	 */
	public double transMindot;
	public double transRuling;
	public double mainMindot;
	public double mainRuling;
	public DCUunit unit;
	public String inkName;
	public String bookName;
	public boolean selected;

	public enum DCUunit
	{
		PROCENT("%"),
		MICRON("\u00B5m"),
		PIXELS("Pixels");

		private String uiString;

		DCUunit(String uistring)
		{
			uiString = uistring;
		}

		/**
		 * The match ignores case; for example "pixels" returns PIXELS. Unknown text throws a plain
		 * Exception.
		 */
		public static DCUunit fromUiString(String uistring) throws Exception
		{
			if (uistring.equalsIgnoreCase(PROCENT.toUiString()))
				return PROCENT;
			if (uistring.equalsIgnoreCase(MICRON.toUiString()))
				return MICRON;
			if (uistring.equalsIgnoreCase(PIXELS.toUiString()))
				return PIXELS;
			else
				throw new Exception("Invalid Unit for Dot Clean Up");
		}

		public String toUiString()
		{
			return uiString;
		}
	}

	/**
	 * The empty ink name makes isDefault return true for this entry.
	 */
	public DotCleanUp(double mindot, double ruling, DCUunit aUnit)
	{
		this.inkName = "";
		this.bookName = "";
		this.transMindot = mindot;
		this.mainMindot = mindot;
		this.transRuling = ruling;
		this.mainRuling = ruling;
		this.unit = aUnit;
		this.selected = true;
	}

	// this constructor is here for convenience
	public DotCleanUp(String inkName, String bookName, double mindot, double ruling, DCUunit aUnit)
	{
		this.inkName = inkName;
		this.bookName = bookName;
		this.transMindot = mindot;
		this.mainMindot = mindot;
		this.transRuling = ruling;
		this.mainRuling = ruling;
		this.unit = aUnit;
		this.selected = true;
	}
	
	public DotCleanUp(String inkName, String bookName, double mainMindot, double mainRuling, double transMindot, double transRuling, DCUunit aUnit)
	{
		// A null name is stored as "", so isDefault treats it as the default entry instead of
		// failing.
		this.inkName = inkName == null ? "" : inkName;
		this.bookName = bookName == null ? "" : bookName;
		
		// These checks run only with assertions enabled: the transitional dot must be smaller and
		// its ruling larger.
		assert (transMindot < mainMindot);
		assert (mainRuling < transRuling);
		
		this.mainMindot = mainMindot;
		this.transMindot = transMindot;
		this.mainRuling = mainRuling;
		this.transRuling = transRuling;
		this.unit = aUnit;
		this.selected = true;
	}

	/**
	 * Numeric fields stay 0, unit stays null, and the entry is inactive.
	 */
	public DotCleanUp(String inkName, String bookName)
	{
		this.inkName = inkName;
		this.bookName = bookName;
		this.selected = false;
	}

	public boolean isActive()
	{
		return selected;
	}

	public boolean isDefault()
	{
		return inkName.isEmpty();
	}
	
	public boolean isTransitional()
	{
		return transMindot < mainMindot;
	}

	public double convertMinDotValue(DCUunit toUnit, double alpharun) throws ImagingException
	{
		return convertMinDotValue(toUnit, alpharun, false);
	}
	
	public double convertTransMinDotValue(DCUunit toUnit, double alpharun) throws ImagingException
	{
		return convertMinDotValue(toUnit, alpharun, true);
	}
	
	public Object clone() throws CloneNotSupportedException 
	{
		return super.clone();
	}
	
	/**
	 * When the units match, the stored value is returned unchanged. Example, PROCENT to PIXELS
	 * with 1 at alpharun 2400 and ruling 150: (2400/150)^2 = 256 pixels per cell, 1% of that is
	 * 2.56, and the converter floors it to 2.
	 */
	private double convertMinDotValue(DCUunit toUnit, double alpharun, boolean transitional) throws ImagingException
	{
		double minDotSize = transitional ? transMindot : mainMindot;
		if (unit != toUnit)
		{
			if (unit == DCUunit.PROCENT)
			{
				if (toUnit == DCUunit.MICRON)
				{
					minDotSize = ImagingDotSizeConverter.ConvertPercentToMicron(transitional ? transMindot : mainMindot, alpharun, transitional ? transRuling : mainRuling);
				}
				else if (toUnit == DCUunit.PIXELS)
				{
					minDotSize = ImagingDotSizeConverter.ConvertPercentToPixels(transitional ? transMindot : mainMindot, alpharun, transitional ? transRuling : mainRuling);
				}
			}
			else if (unit == DCUunit.MICRON)
			{
				if (toUnit == DCUunit.PROCENT)
				{
					minDotSize = ImagingDotSizeConverter.ConvertMicronToPercent(transitional ? transMindot : mainMindot, alpharun, transitional ? transRuling : mainRuling);
				}
				else if (toUnit == DCUunit.PIXELS)
				{
					minDotSize = ImagingDotSizeConverter.ConvertMicronToPixels(transitional ? transMindot : mainMindot, alpharun);
				}
			}
			else if (unit == DCUunit.PIXELS)
			{
				if (toUnit == DCUunit.PROCENT)
				{
					// Pixel values are cast to int, so any fractional part is dropped before
					// converting.
					minDotSize = ImagingDotSizeConverter.ConvertPixelsToPercent((int) (transitional ? transMindot : mainMindot), alpharun, transitional ? transRuling : mainRuling);
				}
				else if (toUnit == DCUunit.MICRON)
				{
					minDotSize = ImagingDotSizeConverter.ConvertPixelsToMicron((int) (transitional ? transMindot : mainMindot), alpharun);
				}
			}
			else
				throw new ImagingException("Imaging.InvalidDCUMinDotSizeUnit", unit.toUiString());
		}
		return minDotSize;
	}

}
