package com.ralletor.bg.print.impose.tgc;

import com.ralletor.bg.core.server.Localization.Loc;

/**
 * Filter to be used in the Template chooser component.
 *
 */
public class IMP_TIMPFilter extends IMP_TTemplateFilter {


	 ////////////////////////// CONSTRUCTION ///////////////////////////////////////

	private static final String sExtension = "imp";

	/**
	 * Predefined description for this kind of filter.
	 */

	private static String sDescription = null;

	

	 ////////////////////////// INTERFACE: IN TE RESOURCECHOOSER.IMP_TFilter ///////////////

    /**
     * @return The type of file as a lowercase string (=> imp)
     */
    public String getType()
	{
		return "imp";
	}

    public float getMinVersion()
	{
		// Same minimum format version as the ass, pla and sig filters.
		return 6.1f;
	}

         /**
     * @return A short description of the filetype in question, e.g. "Postscript Files"
     */
    public String getDescription()
	{
		// The caption is translated once and cached statically for all instances, so a later
		// locale change is not seen.
		if (sDescription == null)
			sDescription = Loc.translate("imptgc.caption.ImpositionTemplatesFilter");

		return sDescription;
	}

}
