/*
 * Extends the marked token selector with an optional file-name pattern filter, a parent-workflow
 * search flag and an extra Warning output channel. toXML always writes a whennamematches filter
 * resource, with enabled set to "1" or "0", and references it from the action. fromXML reads the
 * flavour attribute and that filter resource back. Only the parent-search setter fires a property
 * change.
 */
package com.dorviza.wf.ui.plugin.model;

import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TMarkedTokenSelector;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;

import org.jdom.Attribute;
import org.jdom.Element;

public class WFE_TBSMarkedTokenSelector extends WFE_TMarkedTokenSelector
{
	private static final String FILTER_ELEMENT_NAME = "filter";  
	private static final String TYPE_WHEN_NAME_MATCHES = "whennamematches";

	/**
	 * The constructor defaults are: pattern filter disabled, pattern "< file/>*", and parent
	 * search off.
	 */
	private boolean iUseFilePattern;
	private String iFilePattern;
	private boolean iSearchParentWorkflow;
	
	public WFE_TBSMarkedTokenSelector()
	{
		super();
		
		iUseFilePattern = false;
		iFilePattern = "< file/>*";
		iSearchParentWorkflow = false;
		
        // The Warning channel is added after super(), so it comes on top of any channels the
        // superclass sets up; its display name is empty.
        WFE_TOutputChannel channel = new WFE_TOutputChannel();
        channel.setID("Warning");
        channel.setName("");
        channel.setType(WFE_TChannel.Type.WARNING);
        addOutputChannel(channel);
	}
	
	@Override
	public Element toXML(WFE_IResourceManager resMgr)
	{
		Element action = super.toXML(resMgr);
		// get the <action> shell
		Element a = action.getChild("action");
		
		// Parent search is stored only as flavour="bs"; fromXML treats a missing or different
		// value as false.
		if (iSearchParentWorkflow)
			a.setAttribute("flavour", "bs");
		
		// save implementation class
		Element uiImpl = new Element("uiImpl");
		// The runtime class name is used, so a subclass records its own name.
		uiImpl.setText(this.getClass().getName());
		a.addContent(uiImpl);
		
		// Save filter
		Element name = new Element("name");
		name.setText(iFilePattern);
		
		// The filter is written even when disabled, with enabled "0", so the pattern survives a
		// save and reload.
		Element filter = new Element(FILTER_ELEMENT_NAME);
		filter.setAttribute("type", TYPE_WHEN_NAME_MATCHES); 
		filter.setAttribute("enabled", iUseFilePattern ? "1" : "0");
		filter.addContent(name);
		
		Element resource = new Element("resource");
		resource.addContent(filter);
		
		String ref = resMgr.addResource(this, resource);
		Element resourceref = new Element("resourceref");
		resourceref.setText(ref);

		Element e = new Element(FILTER_ELEMENT_NAME);
		e.addContent(resourceref);
		
		a.addContent(e);
		
		return action;
	}

	@Override
	public void fromXML(Element action, WFE_IResourceManager resMgr)
	{
		super.fromXML(action, resMgr);
		
		Element a = action.getChild("action");
		// This requires an action child on the given element; otherwise getChild returns null and
		// the next call throws.
		iSearchParentWorkflow = "bs".equals(a.getAttributeValue("flavour"));
		
		// Retrieve filter setup.
		Element filterRef = a.getChild(FILTER_ELEMENT_NAME);
		// This expects a filter element on the action. If the referenced resource is not found,
		// getResource returning null leaves the current settings unchanged.
		Element filterResource = resMgr.getResource(filterRef.getChildText("resourceref"));
		if (filterResource != null)
		{
			Element filter = filterResource.getChild(FILTER_ELEMENT_NAME);
			if (filter != null)
			{
				Attribute type = filter.getAttribute("type");
				if (type != null && TYPE_WHEN_NAME_MATCHES.equals(type.getValue()))
				{
					Attribute enabledAttr = filter.getAttribute("enabled");
					String enabled = enabledAttr != null ?  enabledAttr.getValue() : null;
					// Only the exact value "1" sets the flag; any other value leaves the flag as
					// it was.
					if (enabled != null && enabled.equals("1"))
						iUseFilePattern = true;
					
					Element e = filter.getChild("name");
					if (e != null)
						iFilePattern = e.getText();
				}
			}
			
		}
	}

	
	
	@Override
	public String getParamPanelClassName()
	{
		return "com.dorviza.wf.ui.plugin.param.WFE_TBSMarkedTokenSelectorParamPanel";
	}
	
	

	public boolean getUseFilePattern()
	{
		return iUseFilePattern;
	}
	
	public void setUseFilePattern(boolean aUseFilePattern)
	{
		iUseFilePattern = aUseFilePattern;
	}
	
	public String getFilePattern()
	{
		return iFilePattern;
	}
	
	public void setFilePattern(String aFilePattern)
	{
		iFilePattern = aFilePattern;
	}
	
	public boolean isSearchParentWorkflow()
	{
		return iSearchParentWorkflow;
	}
	
	public void setSearchParentWorkflow(boolean aSearchParentWorkflow)
	{
		// The old value is boxed so it can be passed as an Object to firePropertyChange together
		// with the new one.
		Boolean oldSearchParentWorkflow = iSearchParentWorkflow;
		iSearchParentWorkflow = aSearchParentWorkflow;
		
		firePropertyChange("searchParentWorkflow", oldSearchParentWorkflow, iSearchParentWorkflow);
	}

}
