package com.ralletor.bg.pack.ui.components;

/** Implements named unit where suffix is chosen based on current locale. */
class TranslatedDecimalUnit extends DecimalUnit {
	public TranslatedDecimalUnit(String nameID, String suffixBase) {
		// Key suffixBase + "0" gives the constructor's suffix. Keys suffixBase + "1", "2" and so
		// on are added as parse suffixes until translate returns null.
		super(Localization.translate(nameID),
			Localization.translate(suffixBase + 0));

		int i = 1;
		String suffix;
		while ((suffix = Localization.translate(suffixBase + i++, null)) != null)
			addParseSuffix(suffix);
	}
}
