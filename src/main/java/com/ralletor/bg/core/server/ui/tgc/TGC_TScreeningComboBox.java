/*
 * Offers the screening choices a device is licensed for and maps between a stored screening-class
 * string and an older pair of options, a screening type and a boolean flag. getFripInfoObjects
 * builds the list from the device's license table and keeps that frip info. GetValue later reads
 * it to check the highline license when it derives a value from the older options. The static
 * helpers convert a screening-class string to its type or to its flag variant and use no instance
 * state.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Enumeration;
import java.util.Hashtable;

public class TGC_TScreeningComboBox extends TGC_TAbstractFripInfoComboBox {
	private static final long serialVersionUID = 1L;
	public static String sEskoClassic = "Esko Classic (Precalculated)";
	public static String sEskoClassicHighLine = "Esko Classic (Highline for C, E, R, S)";
	public static String sDynaCell = "DynaCell";
	public static String sSeamless = "Seamless";
	public static String sHighline = "HighlineXM";
	public static String sDynaCellXM = "DynaCell HighlineXM";
	public static String sUnscreened = "Unscreened";
	private TGC_IFripInfo iFripInst;

	public static String CaptionForLabel() { return Loc.translate("tgc.caption.Screening"); }

	public TGC_TScreeningComboBox(TGF_IOptions options) {
		this("ScreeningClass",options);
		// iFripInst stays null until getFripInfoObjects runs, and until then GetValue skips the
		// highline-license check.
		iFripInst = null;
	}

	private TGC_TScreeningComboBox(String pOptionName, TGF_IOptions pOptions) { super(pOptionName, pOptions); }

	public Object[] getFripInfoObjects(TGC_IFripInfo fripInfo) throws TGC_EFripInfoException {
		iFripInst = fripInfo;
		Object[] contents = null;
		Hashtable lHashtableLicenses = fripInfo.getLicenses();
		int screeningsToList=0;
		for (Enumeration e = lHashtableLicenses.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if((Boolean)lHashtableLicenses.get(key)) screeningsToList ++;
		}
		// The array has one slot per license set to true, plus one for the base classic entry,
		// which is always present. With the DynaCell and Highline licenses set, for example, the
		// length is 3: the highline classic entry, then the DynaCell entry, then the HighlineXM
		// entry.
		contents = new String[screeningsToList+1];
		int iArrayPointer = 0;
		// first slot is Esko Classic, replaced by Esko Classic Highline when licensed
		contents[iArrayPointer] = sEskoClassic; iArrayPointer++;
		if ((Boolean) lHashtableLicenses.get("DynaCell")){contents[iArrayPointer] = sDynaCell; iArrayPointer++;}
		if ((Boolean) lHashtableLicenses.get("Seamless")){contents[iArrayPointer] = sSeamless; iArrayPointer++;}
		// A highline license also replaces slot 0 with the highline form of the classic entry.
		if ((Boolean) lHashtableLicenses.get("Highline")) {contents[iArrayPointer] = sHighline; contents[0] = sEskoClassicHighLine; iArrayPointer++;}
		if ((Boolean) lHashtableLicenses.get("DynaCellXM")){contents[iArrayPointer] = sDynaCellXM;iArrayPointer++;}
		return contents;
	}

	/**
	 * Maps a screening string to the variant of its family that matches the flag. For example, the
	 * base classic entry with true gives the DynaCell entry, and HighlineXM with true gives
	 * DynaCell HighlineXM. With false, the base classic entry stays as it is and the other
	 * classic-family values become the highline classic entry. Values outside both families pass
	 * through unchanged, and null is treated as the base classic entry.
	 */
	public static String convertWithDynaCell(String oldScreening, boolean dynacell) {
		// converts screening in ScreeningClass.. values
		if (null == oldScreening) oldScreening = sEskoClassic;
		if (oldScreening.equals(sEskoClassic) || oldScreening.equals(sDynaCell) || oldScreening.equals(sEskoClassicHighLine)) {
			if (dynacell) return sDynaCell;
			else {
				if (oldScreening.equals(sEskoClassic)) return sEskoClassic;
				else return sEskoClassicHighLine;
			}
		} else if (oldScreening.equals(sHighline) || oldScreening.equals(sDynaCellXM)) {
			if (dynacell) return sDynaCellXM;
			else return sHighline;
		} else return oldScreening;
	}

	public static boolean isDynacell(String screeningClassOption) {
		if (null == screeningClassOption) return false;
		if (screeningClassOption.equals(sDynaCell) || screeningClassOption.equals(sDynaCellXM)) return true;
		return false;
	}

	/**
	 * Returns null for null input and an empty string for any value outside the three known
	 * families.
	 */
	public static String getType(String oldScreening) {
		// gets screening type from ScreeningClass.. values
		if (null == oldScreening)return null;
		if (oldScreening.equals(sEskoClassic) || oldScreening.equals(sDynaCell) || oldScreening.equals(sEskoClassicHighLine)) return "EskoClassic";
		else if (oldScreening.equals(sSeamless)) return "Seamless";
		else if (oldScreening.equals(sHighline) || oldScreening.equals(sDynaCellXM))return "HighlineXM";
		else return "";
	}

	public Object GetValue() {
		Object lObject = getOptionsModel().getOption("ScreeningClass");
		// With no stored screening class, the value is derived from the type option (default
		// "EskoClassic") and the boolean flag (default false).
		if (lObject == null) {
			String selectedScreening = "";
			// DynaCell cmyk option available
			Object dynaCellObject = getOptionsModel().getOption("DynaCell_GRO");
			Boolean generatedBoolean = new Boolean(false);
			if (dynaCellObject != null) generatedBoolean = (Boolean) dynaCellObject;
		    Object screenTypeObject = getOptionsModel().getOption("ScreeningType");
			String generatedType=new String("EskoClassic");
			if(screenTypeObject!=null){generatedType = (String) screenTypeObject;}
			// Each line tests type and flag together. For example, HighlineXM with the flag set
			// gives the DynaCell HighlineXM entry. Seamless with the flag set, or an unknown type,
			// matches no line and leaves the empty string.
			if(generatedType.equalsIgnoreCase("EskoClassic")){if(!generatedBoolean) selectedScreening=sEskoClassic;}
			if(generatedType.equalsIgnoreCase("EskoClassic")){if(generatedBoolean) selectedScreening=sDynaCell;}
			if(generatedType.equalsIgnoreCase("Seamless")){if(!generatedBoolean) selectedScreening=sSeamless;}
			if(generatedType.equalsIgnoreCase("HighlineXM")){if(!generatedBoolean) selectedScreening=sHighline;}
			if(generatedType.equalsIgnoreCase("HighlineXM")){if(generatedBoolean) selectedScreening=sDynaCellXM;}
			try {
				// Any exception from the license lookup is printed and ignored, which leaves the
				// value chosen above.
				if(iFripInst !=null && (Boolean)iFripInst.getLicenses().get("Highline") && generatedType.equalsIgnoreCase("EskoClassic")&& !generatedBoolean) selectedScreening=sEskoClassicHighLine;
			} catch(Exception e) {e.printStackTrace();}
			lObject = selectedScreening;
		} else if (lObject.equals(sEskoClassic) && containsObject(sEskoClassicHighLine)) {
			lObject = sEskoClassicHighLine; // option may be stored as sEskoClassic while the popup shows sEskoClassicHighLine
		}
		return lObject;
	}

	public void selectItem(String item) { iModel.setSelectedItem(item); }

	/**
	 * Replaces the whole list with the single unscreened entry and selects it.
	 */
	public void replaceItemsForUnscreened() {
		String content[] = new String[1];
		content[0] = sUnscreened;
		iModel.update(content,sUnscreened);
	}

	protected TGC_TAbstractFripInfoComboBox createEditorComponent(String optionName, TGF_IOptions options) {
		if (!(getClass().equals(TGC_TScreeningComboBox.class)))
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for "+ getClass().getSimpleName());
		return new TGC_TScreeningComboBox(optionName, options);
	}
}
