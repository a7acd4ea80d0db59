/*
 * Holds the settings of a workflow node that picks a job either by name or by order id and
 * sub-order id, and saves them as one always-enabled rule in a resource registered with the
 * manager. Each of the three text values may carry an xpath: or jsonpath: prefix; toXML strips it
 * into a pair of 0/1 attributes and fromXML puts it back, so the getters return the same prefixed
 * strings that were set. The two XML methods must agree on element names and on testing xpath
 * before jsonpath.
 */
package com.dorviza.wf.ui.plugin.model;

import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import org.jdom.Element;

public class WFE_TBSSelectJob extends WFE_TWFNode {
	/**
	 * True selects by job name, false by order; written as the select text name or order.
	 */
	private boolean iJobNameUsed;
	private String  iJobName;
	private String iOrderID;
	private String iSubOrderID;

	/**
	 * Defaults to name selection with empty strings and adds one Warning output channel with an
	 * empty name; toXML calls startsWith on the three strings, so they must stay non-null.
	 */
	public WFE_TBSSelectJob() {
		super();
		
		iJobNameUsed = true;
		iJobName = "";
		iOrderID = "";
		iSubOrderID = "";
		
		WFE_TOutputChannel channel = new WFE_TOutputChannel();		
		channel.setID("Warning");
		channel.setName("");
		channel.setType(WFE_TChannel.Type.WARNING);
		addOutputChannel(channel);
		
	}
	
	public Element toXML(WFE_IResourceManager manager)
	{
		Element el = super.toXML(manager);
		
		Element resources = new Element("resource");
		Element m2j = new Element("m2j");
		resources.addContent(m2j);
		
		Element rules = new Element("rules");
		m2j.addContent(rules);
		
		// Only one rule is written, and it is always enabled whatever the settings.
		Element rule = new Element("rule");
		rule.setAttribute("enabled", "1");
		rules.addContent(rule);
		
		Element select = new Element("select");
		rule.addContent(select);
		
		Element name = new Element("name");
		rule.addContent(name);
		
		Element orderID = new Element("orderid");
		rule.addContent(orderID);
		
		Element subOrderID = new Element("suborderid");
		rule.addContent(subOrderID);
		
		if (this.iJobNameUsed)
			select.setText("name");
		else
			select.setText("order");
		
		// Example: "xpath:/job/@name" becomes text "/job/@name" with xpath="1" and jsonpath="0";
		// text with neither prefix is written unchanged with both flags "0".
		if (this.iJobName.startsWith("xpath:"))
		{
			name.setAttribute("xpath", "1");
			name.setAttribute("jsonpath", "0");
			name.setText(this.iJobName.substring(6));
		} else if (this.iJobName.startsWith("jsonpath:"))
		{
			name.setAttribute("xpath", "0");
			name.setAttribute("jsonpath", "1");
			name.setText(this.iJobName.substring(9));
		} else
		{
			name.setAttribute("xpath", "0");
			name.setAttribute("jsonpath", "0");
			name.setText(this.iJobName);
		}
		
		if (this.iOrderID.startsWith("xpath:"))
		{
			orderID.setAttribute("xpath", "1");
			orderID.setAttribute("jsonpath", "0");
			orderID.setText(this.iOrderID.substring(6));
		} else if (this.iOrderID.startsWith("jsonpath:"))
		{
			orderID.setAttribute("xpath", "0");
			orderID.setAttribute("jsonpath", "1");
			orderID.setText(this.iOrderID.substring(9));
		} else
		{
			orderID.setAttribute("xpath", "0");
			orderID.setAttribute("jsonpath", "0");
			orderID.setText(this.iOrderID);
		}
		
		if (this.iSubOrderID.startsWith("xpath:"))
		{
			subOrderID.setAttribute("xpath", "1");
			subOrderID.setAttribute("jsonpath", "0");
			subOrderID.setText(this.iSubOrderID.substring(6));
		}else if (this.iSubOrderID.startsWith("jsonpath:"))
		{
			subOrderID.setAttribute("xpath", "0");
			subOrderID.setAttribute("jsonpath", "1");
			subOrderID.setText(this.iSubOrderID.substring(9));
		} else
		{
			subOrderID.setAttribute("xpath", "0");
			subOrderID.setAttribute("jsonpath", "0");
			subOrderID.setText(this.iSubOrderID);
		}
		
		
		
		// The returned id goes into the action's resourceref so that fromXML can find this
		// resource again.
		String id = manager.addResource(this, resources);
		
		Element action = el.getChild("action");
		action.setAttribute("class", "m2j");
		Element ref = new Element("resourceref");
		ref.setText(id);
		action.addContent(ref);
		
		return el;
	}
	
	/**
	 * Reads the first rule under m2j/rules of the referenced resource and expects the rule and its
	 * select, name, orderid and suborderid children to be present, as toXML always writes them.
	 */
	public void fromXML(Element e, WFE_IResourceManager manager)
	{
		super.fromXML(e, manager);
		
		Element action = e.getChild("action");
		String ref = action.getChildText("resourceref");
		Element resources = manager.getResource(ref);
		Element m2j = resources.getChild("m2j");
		Element rules = m2j.getChild("rules");
		Element rule = rules.getChild("rule");
		
		Element select = rule.getChild("select");
		Element name = rule.getChild("name");
		Element orderID = rule.getChild("orderid");
		Element subOrderID = rule.getChild("suborderid");
		
		//get data
		this.iJobNameUsed = ("name".equals(select.getText()));
		// xpath is tested before jsonpath, matching toXML, which never sets both; the matching
		// prefix is put back in front of the element text.
		if ("1".equals(name.getAttributeValue("xpath"))) {
			this.iJobName = "xpath:"+name.getText();
		} else if ("1".equals(name.getAttributeValue("jsonpath"))) {
			this.iJobName = "jsonpath:"+name.getText();
		} else
			this.iJobName = name.getText();
		if ("1".equals(orderID.getAttributeValue("xpath")))
			this.iOrderID = "xpath:"+orderID.getText();
		else if ("1".equals(orderID.getAttributeValue("jsonpath")))
			this.iOrderID = "jsonpath:"+orderID.getText();
		else
			this.iOrderID = orderID.getText();
		if ("1".equals(subOrderID.getAttributeValue("xpath")))
			this.iSubOrderID = "xpath:"+subOrderID.getText();
		else if ("1".equals(subOrderID.getAttributeValue("jsonpath")))
			this.iSubOrderID = "jsonpath:"+subOrderID.getText();
		else
			this.iSubOrderID = subOrderID.getText();
		
	}
	
	public String getIDBase() {
		return "m2j";
	}

	public String getParamPanelClassName() {
		return "com.dorviza.wf.ui.plugin.param.WFE_TBSSelectJobPanel";
	}

	public boolean isJobNameUsed() {
		return this.iJobNameUsed;
	}
	
	public void setJobNameUsed(boolean v) {
		this.iJobNameUsed = v;
	}
	
	public String getJobName() {
		return this.iJobName;
	}
	
	public void setJobName(String v) {
		this.iJobName = v;
	}
	
	public String getOrderID() {
		return this.iOrderID;
	}
	
	public void setOrderID(String v) {
		this.iOrderID = v;
	}
	
	public String getSubOrderID() {
		return this.iSubOrderID;
	}
	
	public void setSubOrderID(String v) {
		this.iSubOrderID = v;
	}
}
