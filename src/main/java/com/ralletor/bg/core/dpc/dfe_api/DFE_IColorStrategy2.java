/*
 * Adds a flag saying whether this strategy's extra output inks can be switched off.
 */
package com.ralletor.bg.core.dpc.dfe_api;

public interface DFE_IColorStrategy2 extends DFE_IColorStrategy
{
	public boolean supportsSwitchingOffExtraOutputInks();
}
