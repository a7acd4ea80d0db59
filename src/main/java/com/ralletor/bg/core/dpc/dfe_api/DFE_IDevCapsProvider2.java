package com.ralletor.bg.core.dpc.dfe_api;

import java.util.Collection;
import java.util.Map;

public interface DFE_IDevCapsProvider2 extends DFE_IDevCapsProvider
{
	/**
	 * Keys are ink set names. Each value collects the press ink names offered under that ink set.
	 */
	public Map< String, Collection<String> > getInkSetsAndPressInkNames();
	
	/**
	 * returns the supported color strategies for the given ink set and press ink name
	 * @param inkSet 		ink set name
	 * @param pressInkBook 	press ink book
	 * @return the supported color strategies
	 */
	public Collection<? extends DFE_IColorStrategy2> getColorStrategies(String inkSet, String pressInkBook);
	
	/**
	 * Overloads the inherited no-argument form, which still exists. This one returns
	 * DFE_IColorStrategy2 so that supportsSwitchingOffExtraOutputInks() is available.
	 */
	public Collection<? extends DFE_IColorStrategy2> getAllColorStrategies( String pressInkBook);
	
	/**
	 * returns the possible finishing marks
	 * @param v true for vertical marks
	 * @return the list with implementations of DFE_IFinishingMark .
	 */
	public Collection<? extends DFE_IFinishingMark> getFinishingMarks(boolean v, String inkSetOrJobType);
	
	/**
	 * Like getFinishingMarks(boolean, String), this takes either an ink set name or a job type
	 * name in the same parameter.
	 */
	public Collection<? extends DFE_IFinishingMark> getReinsertionMarks(String inkSetOrJobType);
	
	/**
	 * returns the Step & Repeat templates available for this press
	 * @return the names of the Step & Repeat templates available for this press
	 */
	public Collection<String> getSnRTemplateNames();
	
	/**
	 * returns the properties of a Step & Repeat template
	 * @param templateName - the technical name of the Step & Repeat template
	 * @return the properties of a Step & Repeat template
	 */
	public DFE_ISnRTemplate getSnRTemplateProperties( String templateName );
}
