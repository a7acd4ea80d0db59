package com.ralletor.bg.print.impose.tgc;

import com.ralletor.bg.core.server.Localization.Loc;

/**
 * Filter to be used in the Template chooser component in case of assembly templates.
 *
 */
public class IMP_TASSFilter extends IMP_TTemplateFilter {


	 ////////////////////////// CONSTRUCTION ///////////////////////////////////////

	private static final String sExtension = "ass";

	/**
	 * Predefined description for this kind of filter.
	 */

	private static String sDescription = null;

	

	 ////////////////////////// INTERFACE: IN TE RESOURCECHOOSER.IMP_TFilter ///////////////

    /**
     * @return The type of file as a lowercase string (=> ass)
     */
    public String getType()
	{
		return "ass";
	}

    public float getMinVersion()
	{
		// Same minimum format version as the imp, pla and sig filters.
		return 6.1f;
	}

         /**
     * @return A short description of the filetype in question, e.g. "Postscript Files"
     */
    public String getDescription()
	{
		// The caption is translated once and kept in a static field shared by all instances. A
		// later locale change is not picked up.
		if (sDescription == null)
			sDescription = Loc.translate("imptgc.caption.AssemblyTemplatesFilter");

		return sDescription;
	}

}
