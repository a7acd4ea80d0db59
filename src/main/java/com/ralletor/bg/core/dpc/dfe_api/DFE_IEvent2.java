package com.ralletor.bg.core.dpc.dfe_api;

/**
 * The deprecated getters give one spec per side. DFE_IEvent3 replaces them with collections,
 * because a side can have more than one file.
 */
public interface DFE_IEvent2 extends DFE_IEvent 
{
	/**
	 * @return the cwfs print run id
	 */
	public String getCwfsJobId();
	
	/**
	 * @return the original front side file specification
	 * @deprecated use the method DFE_IEvent3.getOriginalFrontFileSpecs() 
	 */
	@Deprecated
	public String getOriginalFrontFileSpec();
	
	/**
	 * @return the original back side file specification
	 * @deprecated use the method DFE_IEvent3.getOriginalBackFileSpecs()
	 */
	@Deprecated
	public String getOriginalBackFileSpec();
}
