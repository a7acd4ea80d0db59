/*
 * Holds a fixed table of named paper sizes, built once at class load, and returns width and height
 * in millimetres by case-insensitive name. The names array keeps display order while the map holds
 * the sizes. Unknown names, null and "Custom" all give 0.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils;

import java.util.HashMap;

import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

public class ImagingSubstrates
{
	private static String[] sSubstrateNames;
	private static HashMap<String, MediaSize> sSubstrates;

	static
	{
		// The array length must match the number of entries filled below, so a new size needs both
		// a slot and a map entry.
		sSubstrateNames = new String[17];
		sSubstrates = new HashMap<String, MediaSize>();

		// Custom
		sSubstrateNames[0] = "Custom";
		// "Custom" is stored with zero size, but getSizes never returns it, so its width and
		// height come back as 0 through the same path as an unknown name.
		sSubstrates.put(sSubstrateNames[0], new MediaSize(0.0f ,0.0f, Size2DSyntax.MM));

		// A and B
		sSubstrateNames[1] = "A4";
		sSubstrates.put(sSubstrateNames[1], MediaSize.getMediaSizeForName(MediaSizeName.ISO_A4));
		sSubstrateNames[2] = "A3";
		sSubstrates.put(sSubstrateNames[2], MediaSize.getMediaSizeForName(MediaSizeName.ISO_A3));
		sSubstrateNames[3] = "A2";
		sSubstrates.put(sSubstrateNames[3], MediaSize.getMediaSizeForName(MediaSizeName.ISO_A2));
		sSubstrateNames[4] = "A1";
		sSubstrates.put(sSubstrateNames[4], MediaSize.getMediaSizeForName(MediaSizeName.ISO_A1));
		sSubstrateNames[5] = "A0";
		sSubstrates.put(sSubstrateNames[5], MediaSize.getMediaSizeForName(MediaSizeName.ISO_A0));
		sSubstrateNames[6] = "B4";
		sSubstrates.put(sSubstrateNames[6], MediaSize.getMediaSizeForName(MediaSizeName.ISO_B4));
		sSubstrateNames[7] = "B3";
		sSubstrates.put(sSubstrateNames[7], MediaSize.getMediaSizeForName(MediaSizeName.ISO_B3));
		sSubstrateNames[8] = "B2";
		sSubstrates.put(sSubstrateNames[8], MediaSize.getMediaSizeForName(MediaSizeName.ISO_B2));
		sSubstrateNames[9] = "B1";
		sSubstrates.put(sSubstrateNames[9], MediaSize.getMediaSizeForName(MediaSizeName.ISO_B1));
		sSubstrateNames[10] = "B0";
		sSubstrates.put(sSubstrateNames[10], MediaSize.getMediaSizeForName(MediaSizeName.ISO_B0));

		// SRA
		sSubstrateNames[11] = "SRA4";
		// SRA sizes are given directly in millimetres rather than looked up by MediaSizeName.
		sSubstrates.put(sSubstrateNames[11], new MediaSize(225f, 320f, Size2DSyntax.MM));
		sSubstrateNames[12] = "SRA3";
		sSubstrates.put(sSubstrateNames[12], new MediaSize(320f, 450f, Size2DSyntax.MM));
		sSubstrateNames[13] = "SRA2";
		sSubstrates.put(sSubstrateNames[13], new MediaSize(450f, 640f, Size2DSyntax.MM));

		// NA
		sSubstrateNames[14] = "Letter";
		sSubstrates.put(sSubstrateNames[14], MediaSize.getMediaSizeForName(MediaSizeName.NA_LETTER));
		sSubstrateNames[15] = "Legal";
		sSubstrates.put(sSubstrateNames[15], MediaSize.getMediaSizeForName(MediaSizeName.NA_LEGAL));
		sSubstrateNames[16] = "Tabloid";
		sSubstrates.put(sSubstrateNames[16], MediaSize.getMediaSizeForName(MediaSizeName.TABLOID));
	}

	/**
	 * Returns the shared array itself, so a caller that writes into it changes the list for every
	 * caller.
	 */
	public static String[] getSubstrateNames()
	{
		return sSubstrateNames;
	}

	public static double getWidth(String substratename)
	{
		double widthDouble = 0.0d;
		MediaSize media = getSizes(substratename);
		if (media != null)
		{
			// Passing the float through its string form keeps its short decimal value: Letter
			// width 215.9f widens directly to 215.89999389648438 but comes back here as 215.9.
			widthDouble = Double.valueOf(String.valueOf(media.getX(Size2DSyntax.MM)));
		}
		return widthDouble;
	}
	public static double getHeight(String substratename)
	{
		double heightDouble = 0.0d;
		MediaSize media = getSizes(substratename);
		if (media != null)
		{
			heightDouble = Double.valueOf(String.valueOf(media.getY(Size2DSyntax.MM)));
		}
		return heightDouble;
	}

	/**
	 * Scans every key because HashMap lookup is case-sensitive. Returns null for null, for
	 * "custom" in any case, or when no name matches.
	 */
	private static MediaSize getSizes(String substratename)
	{
		MediaSize media = null;
		if (substratename!= null && !substratename.equalsIgnoreCase("Custom"))
		for (String key : sSubstrates.keySet())
		{
			if (key.equalsIgnoreCase(substratename))
			{
				media = sSubstrates.get(key);
				break;
			}
		}
		return media;
	}

}
