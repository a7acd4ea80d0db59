package com.ralletor.bg.core.dpc.dfe_api;

import java.util.Collection;

/**
 * Counterpart of getPhase(): this reports the internal state name, where getPhase() reports the
 * PrintRunState.
 */
public interface DFE_IEvent3 extends DFE_IEvent2 
{
	/**
	 * @return a PrintRunInternalState name or in case of a print progress event either the name of a print phase like "Printing" or the name of a progress event 
	 */
	public String getInternalPhase();
	
	/**
	 * @return the original front side file specifications
	 */
	public Collection<String> getOriginalFrontFileSpecs();
	
	/**
	 * @return the original back side file specifications
	 */
	public Collection<String> getOriginalBackFileSpecs();
}
