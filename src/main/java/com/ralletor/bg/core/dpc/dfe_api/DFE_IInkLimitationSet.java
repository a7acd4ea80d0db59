package com.ralletor.bg.core.dpc.dfe_api;

/**
 * The name alone identifies the set; no other properties are exposed.
 */
public interface DFE_IInkLimitationSet
{
	/**
	 * @return a unique name of the ink limitation set
	 */
	public String getName();
}
