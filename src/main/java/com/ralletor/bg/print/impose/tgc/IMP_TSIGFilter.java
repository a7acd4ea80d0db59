package com.ralletor.bg.print.impose.tgc;

import com.ralletor.bg.core.server.Localization.Loc;

/**
 * Filter to be used in the Template chooser component.
 *
 */
public class IMP_TSIGFilter extends IMP_TTemplateFilter {


	 ////////////////////////// CONSTRUCTION ///////////////////////////////////////

	private static final String sExtension = "sig";

	/**
	 * Predefined description for this kind of filter.
	 */

	private static String sDescription = null;

	

	 ////////////////////////// INTERFACE: IN TE RESOURCECHOOSER.IMP_TFilter ///////////////

    /**
     * @return The type of file as a lowercase string (=> sig)
     */
    public String getType()
	{
		return "sig";
	}

    public float getMinVersion()
	{
		// Same minimum format version as the ass, imp and pla filters.
		return 6.1f;
	}

         /**
     * @return A short description of the filetype in question, e.g. "Postscript Files"
     */
    public String getDescription()
	{
		// The caption is translated on first use and cached statically, so it does not follow
		// later locale changes.
		if (sDescription == null)
			sDescription = Loc.translate("imptgc.caption.SignatureTemplatesFilter");

		return sDescription;
	}

}
