/*
 * Holds the data splitter node's grouping settings: whether outputs are grouped, and whether
 * grouping uses a regexp or a smart name. fromXML first reads saved parameters through the
 * resource manager, and a filter resource on the action then overrides them. toXML writes all
 * parameters back and, only when grouping is on, adds a filter resource that the action references
 * by ID. Plain smart names are wrapped into the "<<name/>>" form on load.
 */
package com.dorviza.wf.ui.plugin.model;

import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TDataSplitter;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.WFE_TApplicationHandler;

import org.jdom.Element;

public class WFE_TBSDataSplitter extends WFE_TWFNode
{
	/**
	 * toXML compares the method against these two values; any other value yields a filter element
	 * with neither a type nor a child.
	 */
	public static final String GROUP_METHOD_REGEXP		= "Regexp";
	public static final String GROUP_METHOD_SMARTNAME	= "SmartName";

	/**
	 * Constructor defaults are: grouping off, regexp method, the first sample regexp from
	 * WFE_TDataSplitter, and an empty smart name.
	 */
	private boolean		mGroupOutputs;
	private String		mGroupMethod;
	private String		mGroupRegexp;
	private String		mGroupSmartName;
	
	public WFE_TBSDataSplitter()
	{
		super();
		
		mGroupOutputs	= false;
		mGroupMethod	= GROUP_METHOD_REGEXP;
		mGroupRegexp	= WFE_TDataSplitter.REGEXP_SAMPLES[0];
		mGroupSmartName	= "";
	}
	
	public String getParamPanelClassName()
	{
		// The panel is named by a string class name, so renaming the panel class requires updating
		// this string.
		return "com.dorviza.wf.ui.plugin.param.WFE_TBSDataSplitterParamPanel";
	}

	public boolean isGroupOutputs()
	{
		return this.mGroupOutputs;
	}
	
	public void setGroupOutputs(boolean doit)
	{
		this.mGroupOutputs = doit;
	}

	public String getGroupMethod()
	{
		return this.mGroupMethod;
	}
	
	public void setGroupMethod(String method)
	{
		this.mGroupMethod = method;
	}
	
	public String getGroupRegexp()
	{
		return this.mGroupRegexp;
	}
	
	public void setGroupRegexp(String regex)
	{
		this.mGroupRegexp = regex;
	}
	
	public String getGroupSmartName()
	{
		return this.mGroupSmartName;
	}
	
	public void setGroupSmartName(String sn)
	{
		this.mGroupSmartName = sn;
	}
	
	@Override
	public void fromXML(Element action, WFE_IResourceManager resMgr)
	{
		// The base node state is loaded before this node's own parameters are read from the
		// resource manager.
		super.fromXML(action, resMgr);
		// A missing parameter (null) keeps the constructor default. Boolean.parseBoolean yields
		// false for anything other than "true", ignoring case.
		String value = resMgr.getParameter(this, "GroupOutputs");
		if (value != null)
			mGroupOutputs = Boolean.parseBoolean(value);
		value = resMgr.getParameter(this, "GroupMethod");
		if (value != null)
			mGroupMethod = value;
		value = resMgr.getParameter(this, "GroupRegexp");
		if (value != null)
			mGroupRegexp = value;
		value = resMgr.getParameter(this, "GroupSmartName");
		// An empty saved smart name keeps the current value instead of clearing it. A plain name
		// is wrapped, so "Customer" becomes "<<Customer/>>", while a value already starting with
		// "<" is kept as is.
		if (value != null )
		{
			if (!value.isEmpty())
			{
				if (!value.startsWith("<"))
					value = "<<" + value + "/>>";
				mGroupSmartName = value;
			}
		}
			
		// A filter resource on the action means the outputs are grouped;
		// its settings prevail over the saved parameters.
		Element filterElement = action.getChild("action").getChild("filter");
		if (filterElement != null) {
            mGroupOutputs = true;
            
			// The resourceref text is resolved as a resource ID, and the type of the resource's
			// filter child selects the method. A type matching neither branch keeps the parameter
			// values but leaves grouping switched on.
			Element res = resMgr.getResource(filterElement.getChild("resourceref").getText());   				
			Element grouper = res.getChild("filter");
			
			if ("groupperregexp".equals(grouper.getAttributeValue("type"))) {
				mGroupMethod = GROUP_METHOD_REGEXP;
				mGroupRegexp = grouper.getChild("regexp").getText();
			} else if ("grouppersn".equals(grouper.getAttributeValue("type"))) {
				mGroupMethod = GROUP_METHOD_SMARTNAME;
				value = grouper.getChild("sn").getText();
				// Uses the same wrapping as the parameter path, except that an empty sn is stored
				// as is and so clears the smart name.
				if (value != null && !(value.isEmpty()) && !value.startsWith("<")) {
					value = "<<" + value + "/>>";
				} 
				mGroupSmartName = value;
			}
		}

	}

	@Override
	public Element toXML(WFE_IResourceManager resMgr)
	{
		// The base class builds the outer element, whose action child receives the class attribute
		// and, when grouping is on, the filter reference.
		Element action = super.toXML(resMgr);
		
		// get the <action> shell
		Element a = action.getChild("action");
		
		// set action class name
		a.setAttribute("class", WFE_TApplicationHandler.TYPE_DATA_SPLITTER);
		
		// save parameters
		resMgr.setParameter(this, "GroupOutputs", String.valueOf(mGroupOutputs));
		// All four parameters are saved even when grouping is off, so fromXML restores the method
		// and values chosen before grouping was disabled.
		resMgr.setParameter(this, "GroupMethod", mGroupMethod);
		resMgr.setParameter(this, "GroupRegexp", mGroupRegexp);
		resMgr.setParameter(this, "GroupSmartName", mGroupSmartName);
		
		// save SN or regEx save in resource section
		if (mGroupOutputs == true)
		{
			// Builds resource/filter with either type groupperregexp plus a regexp child or type
			// grouppersn plus an sn child, which is the shape fromXML reads back.
			Element res = new Element("resource");
			Element grouper = new Element("filter");			
			if (GROUP_METHOD_REGEXP.equals(this.mGroupMethod))
			{
				grouper.setAttribute("type", "groupperregexp");
				Element reg = new Element("regexp");
				reg.setText(this.mGroupRegexp);
				grouper.addContent(reg);
			}
			else if (GROUP_METHOD_SMARTNAME.equals(this.mGroupMethod))
			{
				grouper.setAttribute("type", "grouppersn");
				Element sn = new Element("sn");
				sn.setText(this.mGroupSmartName);
				grouper.addContent(sn);
			}
			res.addContent(grouper);
			// addResource returns the ID written into the action's filter/resourceref; fromXML
			// resolves that same ID through getResource.
			String id = resMgr.addResource(this, res);
			
			Element e = new Element("filter");
			Element f = new Element("resourceref");
			f.setText(id);
			e.addContent(f);
			a.addContent(e);
		}
		return action;
	}
}
