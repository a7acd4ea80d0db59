/*
 * Event whose getUpdatedOptions returns the updated options as a map from String to Object.
 */
package com.ralletor.bg.core.dpc.dfe_api;

import java.util.Map;

public interface DFE_IUpdateEvent extends DFE_IEvent2
{
	public Map<String, Object> getUpdatedOptions();
}
