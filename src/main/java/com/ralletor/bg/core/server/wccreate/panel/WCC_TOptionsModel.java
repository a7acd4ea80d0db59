/*
 * Keeps the option table for a project-creation panel and tracks the config instance that the
 * chosen site name or site URL resolves to. setOption writes or removes an entry, re-resolves the
 * instance whenever "WebCenterName" changes, and fires a property change. update prepares the
 * table before use: it defaults the smart-password flag, turns a one-shot "WCCSites" URL into a
 * site name, replaces a plain-text password with a data block, and seeds the ticket's "ProjectID"
 * parameter map. Lookups go through a config-server proxy that is created once per proxy provider
 * and then shared through that provider's resource registry.
 */
package com.ralletor.bg.core.server.wccreate.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.print.publish.utils.ConfigInstance;
import com.dorviza.utl.crypto.secdc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

public class WCC_TOptionsModel extends TGF_TAbstractOptionsModel{	
	/**
	 * Config instance for the selected site; it is null when no name is set, the name is not fully
	 * resolved, no site matches, or the lookup failed.
	 */
	private ConfigInstance iCurrentConfigInstance;
	
	@Override
	public Object getOption(String key) {
		// Returns null instead of throwing when the base class has no option table yet.
		return getOptions()==null?null:getOptions().get(key);
	}

	@Override
	public Object setOption(String key, Object value) {
		Hashtable<String, Object> options = getOptions();
		
		if (options==null)
			return null;
		
		Object oldValue;

		// A null value removes the key because Hashtable rejects null values; the removed value is
		// still returned as the old one.
		if (value==null)
			oldValue = options.remove(key);
		else
			oldValue = options.put(key, value);
		
		// Resolved on every write to this key, including removal, where the null name gives a null
		// instance.
		if ("WebCenterName".equals(key))
			iCurrentConfigInstance = findConfigInstanceFromName((String)value);
		// Compares references, so an equal but distinct object still fires an event.
		if (oldValue!=value)
			firePropertyChange(key, oldValue, value);
		return oldValue;
	}

	@Override
	public void update() {
		if(getOption("UseSmartPassword")==null){
			setOption("UseSmartPassword", Boolean.FALSE);
		}
		// The URL entry is consumed, so a second update falls back to the stored name.
		// addWebCenterFromURL writes the matching name straight into the table, which bypasses
		// setOption and fires no event.
		Object siteValue = getOptions().remove("WCCSites");
		if (siteValue!=null){
			iCurrentConfigInstance = addWebCenterFromURL((String) siteValue);
		}else{
			iCurrentConfigInstance = findConfigInstanceFromName((String) getOption("WebCenterName"));
		}		
		//Store the password encrypted; a missing one becomes an empty string.
		Object passValue = "";
		passValue = getOption("Password");
		if (passValue==null)
			setOption("Password", passValue = "");
		// Only a String is encoded; after the first pass the value is a BG_TDataBlock, so repeated
		// update calls don't encode it twice. An empty password is encoded as well.
		if (passValue instanceof String){
			passValue = secdc.encrypt((String)passValue);
			setOption("Password", new BG_TDataBlock((byte[])passValue));
		}
		
		AT_TTicket ticket=(AT_TTicket)M1();
		// The map is seeded only when none exists; its single ProjectID entry matches the one
		// output parameter declared below.
		if (ticket!=null && ticket.GetToken2WorkflowParameterMap()==null){		
			Hashtable<String, String> parameters = new Hashtable<String, String>(1);
	    	parameters.put("ProjectID", "");
	    	ticket.SetToken2WorkflowParameterMap(parameters);
		}		
	}

	@Override
	public boolean IsOutputSectionDisabled() {
		return true;
	}

	@Override
	protected Collection<? extends OutputParameter> getOutputParameters() {
		ArrayList<OutputParameter> result = new ArrayList<OutputParameter>(1);
		result.add(new OutputParameter("ProjectID", 
				Loc.translate("wcc_panel.tokenparameter.ProjectID"),
				Loc.translate("wcc_panel.tokenparameter.description.ProjectID")
				));
    	return result;
	}

	@Override
	public boolean getAllowPublicParameters(){
		return true;
	}
	
	ConfigInstance getCurrentConfigInstance(){
		return iCurrentConfigInstance;
	}
	
	private ConfigInstance findConfigInstanceFromName(String name){
		ConfigInstance configInstance = null;
		if(name==null){
			return configInstance;
		}
		// Names that are not fully resolved are never looked up; a failed lookup is printed and
		// gives null.
		if (T_TName.IsFullyResolved(name)){
			try {
				configInstance = ConfigInstance.readFromCFS(getConfigServerProxy(), name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return configInstance;
	}
	
	private ConfigInstance addWebCenterFromURL(String url){
		try{
			ConfigInstance[] instances=ConfigInstance.getInstances(getConfigServerProxy());
			if (instances!=null) for (ConfigInstance instance : instances) {
				// Each instance's site URL must equal the given URL exactly; the first match wins.
				if(instance.getWebSite().equals(url)){
					getOptions().put("WebCenterName", instance.getName());
					return instance;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	private CFS_TProxy getConfigServerProxy() throws Exception {
		CFS_TProxy mediaServerProxy = null;
		PL_TProxyProvider proxyProvider = GetProxyProvider();

		// Locking on the provider turns the check and the registration into one step for all
		// callers that lock the same provider, so they share one proxy.
		synchronized (proxyProvider) {
			if (null == (mediaServerProxy = (CFS_TProxy)proxyProvider.GetResource(CFS_TProxy.class.getName()))) {
				mediaServerProxy = new CFS_TProxy(GetHost());
				proxyProvider.RegisterResource(CFS_TProxy.class.getName(), mediaServerProxy);
			}
		}

		return mediaServerProxy;
	}
}
