package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import javax.swing.Icon;

/**
 * This enum serves as a indicator for the source of an
 * option related to a model that is able to cope with
 * different types of options.
 * The type of source can be indicated by an icon next to the 
 * component which is published.
 */
public enum TGC_TOptionSource {
    /** no icon supported */
	TICKET(""),
	/** GUI element supported by dispatcher options, 13 x 13 icon */
	DISPATCHER("dispatcher_parameter_13x13"),
	/** GUI element supported by job parameters, 13 x 13 icon */
	JOBPARAMETER("job_parameter_13x13"),
	/** GUI element supported by FP dispatcher options, 13 x 13 icon */
	DISPATCHER_FP("dispatcher_parameter_13x13_fp"),
	/** GUI element supported by IE dispatcher options, 13 x 13 icon */
	DISPATCHER_IE("dispatcher_parameter_13x13_ie")
	;

	/** icon name of icon */
	private final String iIconName;

	/**
	 * private constructor
	 * @param aIconName the icon name
	 */
	private TGC_TOptionSource(String aIconName) {
		// TICKET has an empty icon name; each of the other values names an icon resource.
		iIconName = aIconName;
	}

	/**
	 * Get the icon name
	 * @return the icon name
	 */
	String getIconName() {
		return iIconName;
	}
	
	/**
	 * @return the icon of this source.
	 */
	Icon getIcon() {
		// The icon is loaded again on every call, since nothing is cached here.
		return BG_TImageIcon.LoadImageFor(getIconName());
	}
}
