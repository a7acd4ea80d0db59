/*
 * Base press event that carries only a press id; the status and substrate events extend it.
 */
package com.ralletor.bg.core.dpc.dfe_api;

public interface DFE_IPressEvent
{
	public String getPressId();
}
