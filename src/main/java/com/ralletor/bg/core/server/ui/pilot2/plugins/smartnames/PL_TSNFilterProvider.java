/*
 * Supplies filter templates built from a smart-name proxy, caching them as an array until a
 * different proxy is set with setSmartNameProxy.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;

import java.util.List;

public class PL_TSNFilterProvider extends PL_TDefaultFilterProvider
{
	private PL_TSNProxy mProxy;
	private BG_TTemplate[] mTemplates;
	
	public PL_TSNFilterProvider()
	{
		super("smartnames");
	}

	public void setSmartNameProxy(PL_TSNProxy proxy)
	{
		mProxy = proxy;
		mTemplates = null; //Force new generation of templates
	}
	
	@Override
	public BG_TTemplate[] getTemplates()
	{
		// The cache is empty after construction and after each proxy change, so the first call
		// afterwards rebuilds it from whatever mProxy holds then.
		if (mTemplates == null)
		{
			List<BG_TTemplate> templates = PL_TSNFilter.getTemplates(mProxy);
			
			// The array is sized to match the list, so toArray fills it rather than allocating a
			// new one.
			BG_TTemplate[] converted = new BG_TTemplate[templates.size()];
			templates.toArray(converted);
			mTemplates = converted;
		}
		
		return mTemplates;
	}

}
