/*
 * Supplies a smart combo with the sites returned by a cloud mapping proxy, fetched once and cached
 * on first use. getChoices gives each site's toString as the stored value, and getLocalizedChoices
 * gives "organization/site" labels in the same order. getSite maps a stored value back to its site
 * object. The RPC methods describe a remote listing call by server, method and one false
 * parameter.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.dorviza.server.cloud.map.clt.CM_TProxy;
import com.dorviza.server.cloud.map.clt.CM_TSite;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TGC_TEskoCloudSiteDataProvider extends TGC_TSmartCombo.TAbstractDataProvider
{	
	private CM_TProxy mProxy;
	private List<CM_TSite> mSitesEx;
	
	public TGC_TEskoCloudSiteDataProvider(CM_TProxy proxy)
	{
		mProxy = proxy;
	}
	
	/**
	 * Linear search by toString that returns null when nothing matches; a null name throws, since
	 * equals is called on it.
	 */
	public CM_TSite getSite(String name)
	{
		List<CM_TSite> sites = getSites();
		for (CM_TSite site : sites)
		{
			if (name.equals(site.toString()))
			{
				return site;
			}
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Vector<?> getChoices(boolean pShort)
	{
		List<CM_TSite> l_sites = getSites();
		Vector l_res = new Vector(l_sites.size());
		for (Iterator<CM_TSite> iter = l_sites.iterator(); iter.hasNext();)
		{
			CM_TSite site = iter.next();
			l_res.add(site.toString());
		}
		return l_res;
	}

	@Override
	public String[] getLocalizedChoices(boolean pShort)
	{
		List<CM_TSite> l_sites = getSites();
		Vector l_res = new Vector(l_sites.size());
		for (Iterator<CM_TSite> iter = l_sites.iterator(); iter.hasNext();)
		{
			CM_TSite site = iter.next();
			// Labels follow the same order as getChoices, so index i labels the i-th stored value.
			l_res.add(site.getOrganizationName() + "/" + site.getSiteName());
		}	
		String[] l_res2 = new String[l_res.size()];
		l_res.toArray(l_res2);
		return l_res2;
	}
	
	@Override
	public boolean isLocalized()
	{
		return true;
	}

	@Override
	public boolean isRPC()
	{
		return true;
	}

	@Override
	public String getRPCServer()
	{
		return "CloudMapper";
	}

	@Override
	public String getRPCMethod()
	{
		return "listAllSitesShuttle";
	}

	@Override
	public Hashtable<String, Object> getRPCParameters()
	{
		Hashtable<String, Object> l_res = new Hashtable<String, Object>();
		l_res.put("P1", Boolean.FALSE);
		return l_res;
	}

	/**
	 * Lazy cache: a failed fetch is printed and cached as an empty list, so later calls do not
	 * retry for the lifetime of this provider.
	 */
	private List<CM_TSite> getSites()
	{
		if (mSitesEx == null)
		{
			try
			{
				mSitesEx = mProxy.getAllSitesEx(false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mSitesEx = new ArrayList<CM_TSite>();
			}
		}
		return mSitesEx;
	}
}
