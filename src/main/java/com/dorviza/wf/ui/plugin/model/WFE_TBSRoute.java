/*
 * Route node model that wraps a WFR_TRouteManager, which is built with a file server proxy from
 * the given provider. publishOutputs derives the node's output channels from the rules of the
 * manager's active attribute and always appends Error last. toXML stores the manager's XML as a
 * resource and references it from the action, together with UI and server implementation class
 * names. fromXML reloads that resource and republishes channels. getRouteManager and
 * setRouteManager copy state through an XML round-trip, so callers never hold the internal
 * manager.
 */
package com.dorviza.wf.ui.plugin.model;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteManager;
import com.dorviza.wf.route.WFR_TRouteOutput;
import com.dorviza.wf.ui.WFE_TApplicationHandler;

import java.util.ArrayList;
import java.util.List;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFE_TBSRoute extends WFE_TWFNode
{
	private WFR_TRouteManager mRouteManager;
	private PL_TProxyProvider mProxyProvider;
	
	/**
	 * Inherited output channels are replaced by a single Error channel with a translated name. The
	 * rule-based outputs only appear once fromXML or setRouteManager calls publishOutputs. If the
	 * proxy lookup fails, the manager is still built, with a null proxy.
	 */
	public WFE_TBSRoute(PL_TProxyProvider aProxyProvider)
	{
		mProxyProvider = aProxyProvider;
		mRouteManager = new WFR_TRouteManager(getFileServerProxy(mProxyProvider));
		clearOutputChannels();
		WFE_TOutputChannel channel = new WFE_TOutputChannel();
        channel.setType(WFE_TChannel.Type.ERROR);
		channel.setName(Loc.translate("route.outputs.error")); //$NON-NLS-1$
		channel.setID("Error");
		addOutputChannel(channel);
	}
	
	public String getIDBase()
	{
		return "genPropertyFilter";
	}
	
	@Override
	public Element toXML(WFE_IResourceManager resMgr)
	{
		Element action = super.toXML(resMgr);
		
		// get the <action> shell
		Element a = action.getChild("action");
		
		// set action class name
		a.setAttribute("class", WFE_TApplicationHandler.TYPE_ROUTE);

		// save implementation class
		Element uiImpl = new Element("uiImpl");
		uiImpl.setText(this.getClass().getName());
		a.addContent(uiImpl);
		
		// save server-side implementation class
		Element srvImpl = new Element("srvImpl");
		// The server-side class is recorded as a string, so it must match the server class name
		// exactly.
		srvImpl.setText("com.dorviza.wf.srv.plugin.bs.task.BS_TGenPropertyFilter");
		a.addContent(srvImpl);
		
		// save sub-resources		
		Element ref = new Element("resourceref");
		a.addContent(ref);
		Element res = new Element("resource");
		// The manager writes into a fresh resource element, and the ID returned by addResource
		// becomes the resourceref text that fromXML reads.
		String id = resMgr.addResource(this, mRouteManager.toXML(res));
		ref.setText(id);
		
		
		return action;
	}

	@Override
	public void fromXML(Element action, WFE_IResourceManager resMgr)
	{
		super.fromXML(action, resMgr);
		
		Element a = action.getChild("action");
		// A DataConversionException is printed and publishOutputs is skipped, so the node keeps
		// its previous channels.
		Element resActivity = resMgr.getResource(a.getChildText("resourceref"));    				
		try {
			mRouteManager.fromXML(resActivity);
			publishOutputs();
		} catch (DataConversionException e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public String getParamPanelClassName()
	{
		return "com.dorviza.wf.ui.plugin.param.WFE_TBSRouteParamPanel";
	}
	
	/**
	 * Returns a copy built by serialising the internal manager and parsing the XML into a new
	 * manager. Edits on the copy do not affect this node until they are passed to setRouteManager.
	 */
	public WFR_TRouteManager getRouteManager()
	{
		Element root = new Element("resource");
		Element routeManagerXML = mRouteManager.toXML(root);
		
		WFR_TRouteManager routeManager = new WFR_TRouteManager(getFileServerProxy(mProxyProvider));
		try
		{
			routeManager.fromXML(routeManagerXML);
		}
		catch (DataConversionException e)
		{
			e.printStackTrace();
		}

		return routeManager;
	}
	
	/**
	 * The given manager's state is copied into the existing internal manager through XML.
	 * publishOutputs runs even if parsing failed.
	 */
	public void setRouteManager(WFR_TRouteManager value)
	{
		Element root = new Element("resource");
		Element templateManagerXML = value.toXML(root);
		try {
			mRouteManager.fromXML(templateManagerXML);
		} catch (DataConversionException e) {
			e.printStackTrace();
		}
		publishOutputs();
	}
	
	/**
	 * Adds one channel per distinct output ID referenced by a rule, in rule order, skipping
	 * "Error" and IDs with no output definition. For example, rules targeting A, B, A, Error give
	 * channels A, B, then Error. The active attribute must be non-null and define an "Error"
	 * output. Route output type names must match WFE_TChannel.Type constants because valueOf maps
	 * them by name.
	 */
	private void publishOutputs()
	{
		List<WFE_TOutputChannel> channels = new ArrayList<WFE_TOutputChannel>();
		WFR_TRouteAttribute attribute = mRouteManager.getActiveAttribute();
		List<String> addedChannels = new ArrayList<String>();
		
		for (int i = 0; i < attribute.getRulesCount(); i++)
		{
			String outputID = attribute.getRule(i).getOutputID();
			if (!outputID.equals("Error") &&
				!addedChannels.contains(outputID))
				{
					WFR_TRouteOutput wfrOutput = attribute.getOutputWithID(outputID);
					if (wfrOutput != null)
					{
						WFE_TOutputChannel channel = new WFE_TOutputChannel();
						channel.setName(wfrOutput.getName());
						channel.setID(wfrOutput.getID());
						channel.setType(WFE_TChannel.Type.valueOf(wfrOutput.getType().toString()));
						channels.add(channel);
						addedChannels.add(outputID);
					}
				}
		}

		// The Error channel is always appended last, whether or not any rule references it.
		WFE_TOutputChannel channel = new WFE_TOutputChannel();
		channel.setName(attribute.getOutputWithID("Error").getName());
		channel.setID(attribute.getOutputWithID("Error").getID());
		channel.setType(WFE_TChannel.Type.valueOf(attribute.getOutputWithID("Error").getType().toString()));
		channels.add(channel);

		setOutputChannels(channels);
	}
	
	private FS_TProxy getFileServerProxy(PL_TProxyProvider proxyProvider)
	{
		FS_TProxy result = null;
		try {
			// Any exception from the provider is printed, and null is returned.
			result = proxyProvider.getResource(FS_TProxy.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
