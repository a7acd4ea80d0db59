package com.ralletor.bg.core.dpc.dfe_api;

import java.util.Collection;

/**
 * Ink limitation sets are asked for per inkset, not per press.
 */
public interface DFE_IDevCapsProvider4 extends DFE_IDevCapsProvider3
{
	/**
	 * returns the available ink limitation sets of the given inkset
	 * 
	 * @param inkSet	an inkset, never null
	 * @return the available ink limitation sets of the given inkset
	 */
	public Collection<DFE_IInkLimitationSet> getInkLimitationSets( DFE_IInkset inkSet );
}
