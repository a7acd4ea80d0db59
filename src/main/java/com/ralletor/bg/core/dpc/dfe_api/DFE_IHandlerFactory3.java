package com.ralletor.bg.core.dpc.dfe_api;

import java.util.Map;

/**
 * getAllPrintRunInfosExt() has the same map shape as getAllPrintRunInfos() but carries the
 * extended parameter set.
 */
public interface DFE_IHandlerFactory3 extends DFE_IHandlerFactory2
{
	/**
	 * returns the list of all available parameters for all the print runs, this method extended the method getAllPrintRunInfos()
	 * @return the list of all available parameters
	 */
	public Map<String, ? extends Map<String, Object>> getAllPrintRunInfosExt();
}
