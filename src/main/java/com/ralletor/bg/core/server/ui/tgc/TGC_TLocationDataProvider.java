/*
 * Supplies location names for a smart combo by asking the CM_TProxy resource from the shared
 * resource container. Any exception while fetching them is printed, and an empty list of choices
 * is returned instead.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.util.List;
import java.util.Vector;

public class TGC_TLocationDataProvider extends TGC_TSmartCombo.TAbstractDataProvider
{
	@SuppressWarnings("unchecked")
	public Vector<?> getChoices(boolean enforceRefresh)
	{
		try
		{
			List<String> locations = getCloudProxy().getLocationNames(false);
			return new Vector<String>(locations);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new Vector<String>();
		}
	}
	
	private CM_TProxy getCloudProxy() throws Exception
	{
		return BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
	}
}
