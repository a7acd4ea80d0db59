package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.gen.Finder.Finder;

/**
 * This class is used in order to translate ink names
 * returned by the Trapping kernel into names that 
 * are displayed to the user, using the names known
 * to the CMS.
 */

public class T2K_TColorNameTranslator implements T2K_IStringTranslator 
{
	/**
	 * When false, the process ink names (c, m, y, k) are
	 * mapped to their display names before the CMS lookup.
	 */
	boolean iOnlyPMSInks;



	/**
	 * By default the c/m/y/k shortcut is skipped, so even "c" goes to the CMS lookup.
	 */
	public T2K_TColorNameTranslator() {
		iOnlyPMSInks = true;
	}
	
	public T2K_TColorNameTranslator(boolean onlyPMSInks) {
		iOnlyPMSInks = onlyPMSInks;
	}
	
	
	/**
	 * This method is used to identify and update the color names
	 * used by the Trapper into names used by the Color Management System
	 * @param name color name to be translate 
	 * @return updated color name, or the given name if no translation is found
	 */
	@Override
	public String translate(String name) {
		String translatedName = "";
		// A null name throws here, outside the try block. The trimmed, lowercased form is used for
		// matching and lookup, while every fallback returns the untouched original.
		String lowerName = name.toLowerCase().trim();
		//translate the four standard inks;
		if (iOnlyPMSInks == false) {
			if (lowerName.equals("c") || lowerName.equals("cyan"))  return "Cyan";
			if (lowerName.equals("m") || lowerName.equals("magenta")) return "Magenta";
			if (lowerName.equals("y") || lowerName.equals("yellow")) return "Yellow";
			if (lowerName.equals("k") || lowerName.equals("black")) return "Black";
		}
		try {
		//translate legitimate spot names
			Object trans = Finder.getCMSServer().TIDB_BGNameToGUINameOfInk("pms1000c", lowerName);
			// A null or non-String lookup result falls back to the original name.
			if (trans instanceof String == false) return name; 
            translatedName = (String) trans;
			if(translatedName == null || translatedName.equals("")) return name;
			// A result equal to the lowercased input is not a real translation. Falling through
			// keeps the caller's casing, so "Reflex Blue" comes back as given, not as "reflex
			// blue".
			if (!translatedName.equals(lowerName)) return translatedName;
		}catch (Throwable t) {
			// Any Throwable from the lookup is printed to stderr and treated as no translation.
			t.printStackTrace();
		}	
		return name;
	}
}
