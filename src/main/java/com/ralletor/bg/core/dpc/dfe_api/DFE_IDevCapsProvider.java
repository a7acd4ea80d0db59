package com.ralletor.bg.core.dpc.dfe_api;

import java.util.Collection;

public interface DFE_IDevCapsProvider 
{
	public Collection<String> getInkSets();
	
	/**
	 * Substrates come back as DFE_ISubstrate objects, while ink sets and finishing marks come back
	 * as plain strings.
	 */
	public Collection<? extends DFE_ISubstrate> getSubstrates();
	
	/**
	 * returns the supported color strategies for the given ink set
	 * @param inkSet 		ink set name
	 */
	public Collection<? extends DFE_IColorStrategy> getColorStrategies(String inkSet);
		
	/**
	 * Unlike getColorStrategies(String), this is not narrowed to a single ink set.
	 */
	public Collection<? extends DFE_IColorStrategy> getAllColorStrategies();
	
	/**
	 * returns the possible finishing marks
	 * @param v true means vertical marks, horizontal marks otherwise
	 * @return collection of String version of finishing marks
	 */
	public Collection<String> getFinishingMarks(boolean v);
}
