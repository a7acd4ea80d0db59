package com.ralletor.bg.pack.mark2k.cfsedt;

/**
 * Manifest constants for SmartNames
 */
public interface SmartNames_TCFS
{
	/**< The filenames of the cfsentries of the user smart templates sections.*/
	static final String cfsentries[] = {
			"Resources/tname_user_v010",
			"Resources/tname_user_smartmarks",
			"Resources/tname_user_quickstep",
			"Resources/tname_user_stripping",
			"Resources/tname_user_impose"
	};

	/**< The scopes associated with the cfsentries.*/
	static final String scopes[] = {"Global", "SmartMarks", "Step and Repeat", "Stripping", "Imposition"};

	/**< The localization keys of the scope captions in the gui.*/
	static final String uiscopes[] = {
			"smartnames.scope.global",
			"smartnames.scope.marks",
			"smartnames.scope.step",
			"smartnames.scope.stripping",
			"smartnames.scope.impose"
	};
	
	/**< The filenames of the cfsentries of the system templates sections.*/
	static final String systemcfsentries[] = {
			"Resources/tname_stripping_v010",
			"Resources/tname_impose_v010",
	};
	
	/**
	 * Parallel to systemcfsentries: entry i is the scope of systemcfsentries[i]. Likewise
	 * cfsentries, scopes and uiscopes must keep the same length and order.
	 */
	static final String systemscopes[] = {"Stripping", "Imposition"};

	/**
	 * Localization databases the config panel loads in addition to "smartnames".
	 */
	static final String locales[] = {
			"templates",
			"stripping",
			"imposesm"
	};
}
