/*
 * Exposes a strategy name plus default and extra output inks, each as nested collections of
 * strings.
 */
package com.ralletor.bg.core.dpc.dfe_api;

import java.util.Collection;

public interface DFE_IColorStrategy
{
	// e.g. Process
	public String getName();
	
	public Collection<? extends Collection<String>> getDefaultInks();
	
	public Collection<? extends Collection<String>> getExtraOutputInks();
}
