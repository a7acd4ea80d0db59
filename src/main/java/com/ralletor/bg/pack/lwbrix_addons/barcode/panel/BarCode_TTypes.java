/*
 * Lists the barcode symbologies the panel offers and the subtype and error-correction lists for
 * the matrix codes. It also turns stored option values into display strings and back. Each
 * symbology carries a bit mask that records which settings it accepts, and hasFeature queries it.
 * The size and level lists keep an empty first entry, so an index stored in a ticket can be used
 * directly to pick a display string from a list.
 */
package com.ralletor.bg.pack.lwbrix_addons.barcode.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TUnitFormat;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public interface BarCode_TTypes
{
	/**
	 * Symbology names that the conversion methods below check for subtypes, sizes and error
	 * correction.
	 */
	public final static String sDatamatrix          = "DATAMATRIX";
	public final static String sGS1_Datamatrix      = "GS1_DATAMATRIX";
	public final static String sGS1_QR              = "GS1_QR";
	public final static String sQR                  = "QR";
	public final static String sMicroQR             = "MicroQR";
	public final static String sAztec               = "AZTEC";
	public final static String sPDF417              = "PDF417";
	
	/**
	 * The symbologies offered in the panel; each of them also has a key in sCapabilities.
	 */
	public final static String[] sTypes = 
	{
		"2_OF_5", "AZTEC", "BOBST", "CIP-39", "CLF-8", "CODABAR",
		"CODE-128", "CODE-128-LONG", "CODE-39", "CODE39_EXTENDED", "CODE-93", "DATAMATRIX", 
		"EAN-13" , "EAN-13_ICELAND_FOODS", "EAN-13_SWISSMEDIC", "EAN-8", "EBERLE", "GS1-128", 
		"GS1_DATABAR-EXPANDED", "GS1_DATABAR-EXPANDED_STACKED", 
		"GS1_DATABAR_LIMITED", "GS1_DATABAR-OMNIDIRECTIONAL", "GS1_DATABAR_STACKED", 
		"GS1_DATABAR_STACKED_OMNIDIRECTIONAL", "GS1_DATABAR_TRUNCATED", "GS1_DATAMATRIX", 
		"GS1_QR", "GS1_US-COUPON-INTERIM", "HIBC-128", "HIBC-39", "INT_2_of_5", 
		"ITF-14", "ITF-16", "KLEBRAND", "KURANDT",  
		"LAETUS_PHARMA",  "MARKS_AND_SPENCER", "MS_7", "MSI", 
		"NDC_HRI", "PARAF_ITALY", 
		"PDF417", "MicroPDF417", "PLESSEY", 
		"PZN", "PZN8",  
		"QR",	"MicroQR", "SICK", "UPC-A",
		"UPC-E", "UPC-SCS"
	};
	
	/**
	 * Parallel to sReplaceTypes: GetOptionsDict replaces a Type value found at index j here with
	 * sReplaceTypes[j]. For example, "EAN-128" at index 6 becomes "GS1_128". Both arrays hold 11
	 * entries and must stay the same length and order.
	 */
	public final static String[] sObsoleteTypes = 
	{
		"RSS-14", "RSS-14_EXPANDED", "RSS-14_LIMITED", "RSS-14_STACKED", "RSS-14_STACKED_OMNI",
		"RSS-14_TRUNCATED", "EAN-128", "GS1_DATABAR-14", "GS1_DATABAR-14_STACKED", 
		"GS1_DATABAR-14_STACKED_OMNI", "GS1_DATABAR-14_TRUNCATED"
	};
	
	public final static String[] sReplaceTypes = 
	{
		"GS1_DATABAR-OMNIDIRECTIONAL", "GS1_DATABAR-EXPANDED", "GS1_DATABAR_LIMITED",
		"GS1_DATABAR_STACKED", "GS1_DATABAR_STACKED_OMNIDIRECTIONAL",  "GS1_DATABAR_TRUNCATED",
		"GS1_128", "GS1_DATABAR-OMNIDIRECTIONAL", "GS1_DATABAR_STACKED", 
		"GS1_DATABAR_STACKED_OMNIDIRECTIONAL", "GS1_DATABAR_TRUNCATED"
	};
	
	/**
	 * Index 0 is the empty choice and index 1 is shown through a translated caption.
	 * getDatamatrixSizes displays every other entry with "_by_" turned into " x ", so "8_by_18"
	 * appears as "8 x 18".
	 */
	public final static String[] sDatamatrixSubTypes = 
	{
		"",
		"Best_Fit", 
		"10_by_10", "12_by_12", "14_by_14", 
		"16_by_16", "18_by_18", "20_by_20", "22_by_22", "24_by_24", "26_by_26", 
		"32_by_32", "36_by_36", "40_by_40", "44_by_44", "48_by_48", "52_by_52", 
		"64_by_64", "72_by_72", "80_by_80", "88_by_88", "96_by_96", "104_by_104", 
		"120_by_120", "132_by_132", "144_by_144",
		"8_by_18", "8_by_32", 
		"12_by_26", "12_by_36", 
		"16_by_36", "16_by_48"
	};
	
	/**
	 * Level lists start with an empty entry, so index 0 means no level has been chosen.
	 */
	public final static String[] sQRErrorCorrectionLevels =
	{
		"",
		"L",
		"M",
		"Q",
		"H"
	};
	
	public final static String[] sMicroQRErrorCorrectionLevels =
	{
		"",
		"L",
		"M",
		"Q"
	};
	
	/**
	 * The last entry, index 10, is stored as "-1" and displayed through its caption;
	 * ErrorCorrectionToGUIString and ErrorCorrectionToValue convert between the two forms.
	 */
	public final static String[] sPDF417ErrorCorrectionLevels =
	{
		"",
		"0",
		"1",
		"2",
		"3",
		"4",
		"5",
		"6",
		"7",
		"8",
		"Automatic"             // shown through its translated caption
	};
	/**
	 * Single-bit flags; they are OR-ed together into the masks of sCapabilities.
	 */
	public final static int sComposite = 1;
	public final static int sNarrow = 2;
	public final static int sRatio = 4;
	public final static int sMagnification = 8;
	public final static int sResolution = 16;
	public final static int sCellSize = 32;
	public final static int sErrorCorrection = 64;
	/**
	 * Double-brace initialisation fills an anonymous HashMap subclass. Each mask is a sum of
	 * flags, for example "GS1-128" gets 1|2|16 = 19, and a type with 0 accepts none of the
	 * settings.
	 */
	public final static Map<String, Integer> sCapabilities = new HashMap<String, Integer>()
	{{
		put("2_OF_5",				sNarrow|sRatio);
		put("AZTEC",				sCellSize|sErrorCorrection);
		put("BOBST",				0);
		put("CLF-8",				sNarrow|sRatio);
		put("CIP-39",				sNarrow);
		put("CODABAR",				sNarrow|sRatio);
		put("CODE-128",				sNarrow);
		put("CODE-128-LONG",		sNarrow);
		put("CODE-39",				sNarrow|sRatio);
		put("CODE39_EXTENDED",		sNarrow|sRatio);
		put("CODE-93",				sNarrow);
		put("DATAMATRIX",			sCellSize);
		put("EAN-13",				sMagnification|sResolution);
		put("EAN-13_SWISSMEDIC",	sMagnification|sResolution);
		put("EAN-13_ICELAND_FOODS",	sMagnification|sResolution);
		put("EAN-8",				sMagnification|sResolution);
		put("EBERLE",				sNarrow);
		put("GS1-128",				sComposite|sNarrow|sResolution);
		put("GS1_DATABAR-OMNIDIRECTIONAL",			sComposite|sNarrow|sResolution);
		put("GS1_DATABAR-EXPANDED",					sComposite|sNarrow|sResolution);
		put("GS1_DATABAR-EXPANDED_STACKED",			sComposite|sNarrow|sResolution);
		put("GS1_DATABAR_LIMITED",					sComposite|sNarrow|sResolution);
		put("GS1_DATABAR_STACKED",					sComposite|sNarrow|sResolution);
		put("GS1_DATABAR_STACKED_OMNIDIRECTIONAL",	sComposite|sNarrow|sResolution);
		put("GS1_DATABAR_TRUNCATED",				sComposite|sNarrow|sResolution);
		put("GS1_DATAMATRIX",		sCellSize);
		put("GS1_QR",				sCellSize|sErrorCorrection);
		put("GS1_US-COUPON-INTERIM",sNarrow|sMagnification|sResolution);
		put("HIBC-39",				sNarrow|sRatio);
		put("HIBC-128",				sNarrow);
		put("ITF-14",				sMagnification|sResolution);
		put("ITF-16",				sMagnification|sResolution);
		put("INT_2_of_5",			sNarrow|sRatio);
		put("KLEBRAND",				sNarrow);
		put("KURANDT",				0);
		put("LAETUS_PHARMA",		0);
		put("MS_7",					sMagnification|sResolution);
		put("MSI",					sNarrow|sRatio);
		put("MARKS_AND_SPENCER",	sMagnification|sResolution);
		put("NDC_HRI",				sNarrow|sMagnification|sResolution);
		put("PDF417",				sNarrow|sResolution|sErrorCorrection);
		put("MicroPDF417",			sNarrow|sResolution);
		put("PLESSEY",				sNarrow|sRatio);
		put("PZN",					sNarrow|sRatio);
		put("PZN8",					sNarrow|sRatio);
		put("PARAF_ITALY",			sNarrow);
		put("QR",					sCellSize|sErrorCorrection);
		put("MicroQR",				sCellSize|sErrorCorrection);
		put("SICK",					sNarrow|sRatio);
		put("UPC-A",				sMagnification|sResolution);
		put("UPC-E",				sMagnification|sResolution);
		put("UPC-SCS",				sMagnification|sResolution);
	}};

	/**
	 * Tests one flag against the type's mask. For "GS1-128" with sRatio, 19 & 4 = 0 gives false. A
	 * type missing from sCapabilities, including null, gives true, so every setting is offered for
	 * it.
	 */
	public static boolean hasFeature(String symbolType, int feature)
	{
		Integer iSymbol = sCapabilities.get(symbolType);
		if (iSymbol != null)
			return (iSymbol & feature) != 0;
		else
			return true;
	}

	public static String[] getQRSizes()
	{
		// The QR sizes increase by 4 per step, from 21 to 177.
		int[] sizes = { 21, 25, 29, 33, 37, 41, 45, 49, 53, 57, 61, 65, 69, 73, 77, 81, 85, 89, 93, 97, 101, 105, 109, 113, 117, 121, 125, 129, 133, 137, 141, 145,
				149, 153, 157, 161, 165, 169, 173, 177 };
		// The extra first slot holds the empty entry, so index n in a ticket selects sizes[n-1].
		// For example, "1" gives "21 x 21".
		String[] result = new String[sizes.length + 1];
		result[0] = "";
		for (int i = 0; i < sizes.length; ++i)
		{
			result[i + 1] = sizes[i] + " x " + sizes[i];
		}
		return result;
	}

	public static String[] getMicroQRSizes()
	{
		int[] sizes = { 11, 13, 15, 17 };
		String[] result = new String[sizes.length + 1];
		result[0] = "";
		for (int i = 0; i < sizes.length; ++i)
		{
			result[i + 1] = sizes[i] + " x " + sizes[i];
		}
		return result;
	}

	public static String[] getAztecSizes()
	{
		// Some sizes appear twice, so that both entries of a pair get their own index.
		int[] sizes = { 15, 19, 19, 23, 23, 27, 27, 31, 37, 41, 45, 49, 53, 57, 61, 67, 71, 75, 79, 83, 87, 91, 95, 101, 105, 109, 113, 117, 121, 125, 131, 135, 139, 143,
				147, 151 };
		String[] result = new String[sizes.length + 1];
		result[0] = "";
		// Index i+1 receives the suffix when i is 0, 2, 4 or 6. That gives "15 x 15" plus the
		// caption at index 1, and a plain "19 x 19" at index 2.
		for (int i = 0; i < sizes.length; ++i)
		{
			// the even entries among the first eight are the compact variants
			result[i + 1] = sizes[i] + " x " + sizes[i] + ((i < 8 && (i & 1) == 0) ? (" " + Loc.translate("bc.caption.Aztec.Compact")) : "");
		}
		return result;
	}

	/**
	 * Builds a list of the same length as sDatamatrixSubTypes, so an index into one list picks the
	 * same choice in the other.
	 */
	public static String[] getDatamatrixSizes()
	{
		String[] result = new String[sDatamatrixSubTypes.length];
		for (int i = 0; i < sDatamatrixSubTypes.length; ++i)
		{
			if (i == 1)
			{
				result[1] = Loc.translate("bc.caption.Datamatrix." + sDatamatrixSubTypes[1]);
			}
			else
			{
				result[i] = sDatamatrixSubTypes[i].replaceAll("_by_", " x ");
			}
		}
		return result;
	}
	
	/**
	 * Copies the levels unchanged, except the last one, which is replaced by its translated
	 * caption.
	 */
	public static String[] getPDF417ErrorCorrectionLevels()
	{
		String[] result = new String[sPDF417ErrorCorrectionLevels.length];
		for (int i = 0; i < sPDF417ErrorCorrectionLevels.length; ++i)
		{
			if (i == sPDF417ErrorCorrectionLevels.length - 1)
			{
				result[i] = Loc.translate("bc.caption.PDF417."+sPDF417ErrorCorrectionLevels[i]);
			}
			else
			{
				result[i] = sPDF417ErrorCorrectionLevels[i];
			}
		}
		return result;
	}

	/**
	 * Datamatrix types store a subtype name, and it is looked up in sDatamatrixSubTypes; a name
	 * that is not found is returned unchanged. The other types store a list index, so for QR "2"
	 * returns "25 x 25". Only a non-numeric value falls through unchanged, so a numeric value for
	 * QR, MicroQR or Aztec must lie within its size list.
	 */
	public static String SymbolTypeToGUIString(String symbolType, String symbolTypeNumber)
	{
		if (sDatamatrix.equals(symbolType) || sGS1_Datamatrix.equals(symbolType))
		{
			int i = Arrays.asList(sDatamatrixSubTypes).indexOf(symbolTypeNumber);
			if (i >= 0)
				return getDatamatrixSizes()[i];
			else
				return symbolTypeNumber;
		}
		try
		{
			final int number = Integer.valueOf(symbolTypeNumber);
			if (sQR.equals(symbolType) || sGS1_QR.equals(symbolType))
				return getQRSizes()[number];
			else if (sMicroQR.equals(symbolType))
				return getMicroQRSizes()[number];
			else if (sAztec.equals(symbolType))
				return getAztecSizes()[number];
		}
		catch (NumberFormatException ex)
		{
			// not a size index, shown as is
		}
		return symbolTypeNumber;
	}
	
	/**
	 * For PDF417, "-1" becomes the translated caption of the last level. For Aztec, the value is
	 * parsed as a percentage with multiplier 1 and bounds 5 to 95, and then formatted again. Any
	 * other value, or an Aztec value that cannot be parsed, is returned as given.
	 */
	public static String ErrorCorrectionToGUIString(String symbolType, String value)
	{
		if (sPDF417.equals(symbolType) && value.equals("-1"))
		{
			return Loc.translate("bc.caption.PDF417."+sPDF417ErrorCorrectionLevels[10]);
		}
		if (sAztec.equals(symbolType))
		{
			final BG_TUnitFormat unitFormat = BG_TUnitFormat.getPercentFormat();
			unitFormat.setMultiplier(1);
			unitFormat.setMinimumValue(5.0);
			unitFormat.setMaximumValue(95.0);
			try
			{
				return unitFormat.format(unitFormat.parse(value).doubleValue());
			}
			catch (ParseException ex)
			{
				// unparsable, shown as is
			}
		}
		return value;
	}
	
	/**
	 * Reverses ErrorCorrectionToGUIString for PDF417: only the translated caption of the last
	 * level maps back to "-1".
	 */
	public static String ErrorCorrectionToValue(String symbolType, String value)
	{
		if (sPDF417.equals(symbolType) && value.equals(Loc.translate("bc.caption.PDF417."+sPDF417ErrorCorrectionLevels[10])))
		{
			return "-1";
		}
		return value;
	}
	
	/**
	 * The parsed value is multiplied by 100 before formatting, so a value parsed as 1.5 is
	 * formatted from 150. A value that cannot be parsed is returned unchanged.
	 */
	public static String MagnificationToString(String value)
	{
		if (value != null && !value.isEmpty())
		{
			final BG_TUnitFormat unitFormat = BG_TUnitFormat.getPercentFormat();
			unitFormat.setMultiplier(1);
			unitFormat.setMinimumValue(0.0);
			unitFormat.setMaximumValue(1000.0);
			try
			{
				return unitFormat.format(Double.valueOf(unitFormat.parse(value).doubleValue() * 100.0).doubleValue());
			}
			catch (ParseException ex)
			{
				// unparsable, shown as is
			}
		}
		else
		{
			// A null or empty magnification is displayed as a dash.
			return "-";
		}
		return value;
	}
}
