/*
 * Models a workflow node that selects a job and saves its settings as one enabled rule in an "m2j"
 * resource, which fromXML reads back. The name, order id and sub-order id are held in memory as
 * single strings. An "xpath:" or "jsonpath:" prefix on these becomes a pair of "1"/"0" attributes
 * in the XML and is rebuilt from them on load. The filter predicate is stored as text written by
 * BG_THumanReadableOutputStream and parsed by BG_THumanReadableInputStream.
 */
package com.dorviza.wf.ui.plugin.model;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.jdom.Element;

public class WFE_TBSSelectJob extends WFE_TWFNode {

	/**
	 * Text for the select element, saved and loaded as is.
	 */
	private String iMode = "name";
	private String iJobName = "";
	private String iOrderID = "";
	private String iSubOrderID = "";
	/**
	 * Starts as the default predicate and is reset to it when a loaded rule has no filter element.
	 */
	private BG_IPredicate iFilter = getDefaultPredicate();

	/**
	 * Only a Warning output channel is added.
	 */
	public WFE_TBSSelectJob()
	{
		super();
		WFE_TOutputChannel och = new WFE_TOutputChannel();
		och.setID("Warning");
    	och.setName("");
    	och.setType(WFE_TChannel.Type.WARNING);
    	this.addOutputChannel(och);
	}

	public Element toXML(WFE_IResourceManager pMgr)
	{
		Element root = super.toXML(pMgr);
		Element resource = new Element("resource");
		Element m2j = new Element("m2j");
		resource.addContent(m2j);
		Element rules = new Element("rules");
		m2j.addContent(rules);
		Element rule = new Element("rule");
		rule.setAttribute("enabled", "1");
		rules.addContent(rule);
		Element select = new Element("select");
		rule.addContent(select);
		Element name = new Element("name") ;
		rule.addContent(name);
		Element orderid = new Element("orderid");
		rule.addContent(orderid);
		Element suborderid = new Element("suborderid");
		rule.addContent(suborderid);
		Element filter = new Element ("filter");
		rule.addContent(filter);
		select.setText(iMode);
		// "xpath:" is tested before "jsonpath:", and 6 or 9 characters are cut off. Text with
		// neither prefix is written whole with both flags "0". For example, "jsonpath:$.name"
		// gives the text "$.name" with xpath="0" and jsonpath="1". Order and sub-order ids follow
		// the same steps. Each field must be non-null, since startsWith is called on it.
		if (iJobName.startsWith("xpath:"))
		{
			name.setAttribute("xpath", "1");
			name.setAttribute("jsonpath", "0");
			name.setText(iJobName.substring(6));
		}
		else if (iJobName.startsWith("jsonpath:"))
		{
			name.setAttribute("xpath", "0");
			name.setAttribute("jsonpath", "1");
			name.setText(iJobName.substring(9));
		}
		else
		{
			name.setAttribute("xpath", "0");
			name.setAttribute("jsonpath", "0");
			name.setText(iJobName);
			
		}
		if (iOrderID.startsWith("xpath:"))
		{
			orderid.setAttribute("xpath", "1");
			orderid.setAttribute("jsonpath", "0");
			orderid.setText(iOrderID.substring(6));
		}
		else if (iOrderID.startsWith("jsonpath:"))
		{
			orderid.setAttribute("xpath", "0");
			orderid.setAttribute("jsonpath", "1");
			orderid.setText(iOrderID.substring(9));
		}
		else
		{
			orderid.setAttribute("xpath", "0");
			orderid.setAttribute("jsonpath", "0");
			orderid.setText(iOrderID);
		}
		if (iSubOrderID.startsWith("xpath:"))
		{
			suborderid.setAttribute("xpath", "1");
			suborderid.setAttribute("jsonpath", "0");
			suborderid.setText(iSubOrderID.substring(6));
		}
		else if (iSubOrderID.startsWith("jsonpath:"))
		{
			suborderid.setAttribute("xpath", "0");
			suborderid.setAttribute("jsonpath", "1");
			suborderid.setText(iSubOrderID.substring(9));
		}
		else
		{
			suborderid.setAttribute("xpath", "0");
			suborderid.setAttribute("jsonpath", "0");
			suborderid.setText(iSubOrderID);
		}
		// A serialisation failure surfaces as a RuntimeException, which ends toXML before the
		// resource is registered.
		filter.setText(toString(iFilter));
		String id = pMgr.addResource(this, resource);
		Element ac = root.getChild("action");
		ac.setAttribute("class", "m2j"); 
		Element ref = new Element("resourceref");
		ref.setText(id);
		ac.addContent(ref);
		return root;
	}
	
	public void fromXML(Element pElement, WFE_IResourceManager pMgr)
	{
		super.fromXML(pElement, pMgr);
		// Expects an action with a resourceref, and a resource holding m2j/rules/rule with select,
		// name, orderid and suborderid children. Only the first rule element is read.
		String id = pElement.getChild("action").getChildText("resourceref");
		Element m2j = pMgr.getResource(id).getChild("m2j");
		Element rules = m2j.getChild("rules");
		Element rule = rules.getChild("rule");
		Element select = rule.getChild("select");
		Element name = rule.getChild("name");
		Element orderid = rule.getChild("orderid");
		Element suborderid = rule.getChild("suborderid");
		Element filter = rule.getChild("filter");
		iMode = select.getText();
		// If both flags are "1", xpath wins, matching the order toXML checks the prefixes in. The
		// prefix is put back so getJobName returns the string that was saved.
		if ("1".equals(name.getAttributeValue("xpath")))
		{
			iJobName = "xpath:" + name.getText();
		}
		else if ("1".equals(name.getAttributeValue("jsonpath")))
		{
			iJobName = "jsonpath:" + name.getText();
		}
		else
			iJobName = name.getText();
		if ("1".equals(orderid.getAttributeValue("xpath")))
			iOrderID = "xpath:" + orderid.getText();
		else if ("1".equals(orderid.getAttributeValue("jsonpath")))
			iOrderID = "jsonpath:" + orderid.getText();
		else
			iOrderID = orderid.getText();
		if ("1".equals(suborderid.getAttributeValue("xpath")))
			iSubOrderID = "xpath:" + suborderid.getText();
		else if ("1".equals(suborderid.getAttributeValue("jsonpath")))
			iSubOrderID = "jsonpath:" + suborderid.getText();
		else
			iSubOrderID = suborderid.getText();
		if (filter == null)
			iFilter = getDefaultPredicate();
		else
			iFilter = toPredicate(filter.getText());
	}
	@Override
	public String getIDBase() {
		return "m2j";
	}

	@Override
	public String getParamPanelClassName() {
		return "com.dorviza.wf.ui.plugin.param.WFE_TBSSelectJobPanel";
	}

	public String getMode() {
		return iMode;
	}

	public void setMode(String pMode) {
		this.iMode = pMode;
	}

	public String getJobName() {
		return iJobName;
	}

	public void setJobName(String pJobName) {
		this.iJobName = pJobName;
	}

	public String getOrderID() {
		return iOrderID;
	}

	public void setOrderID(String pOrderID) {
		this.iOrderID = pOrderID;
	}

	public String getSubOrderID() {
		return iSubOrderID;
	}

	public void setSubOrderID(String pSubOrderID) {
		this.iSubOrderID = pSubOrderID;
	}

	public BG_IPredicate getFilter() {
		return iFilter;
	}

	public void setFilter(BG_IPredicate filter) {
		iFilter = filter;
	}

	/**
	 * An AND compound with one comparison on "ActorDate" that uses a BG_TDateRule built with
	 * OLDER_THAN. A new instance is made on every call, so nodes do not share it.
	 */
	private static BG_IPredicate getDefaultPredicate()
	{
        return new BG_TCompoundPredicate(
                BG_TCompoundPredicate.Operator.AND,
                new BG_IPredicate[] {
                    new BG_TComparisonPredicate(
                        "ActorDate",
                        new BG_TDateRule(BG_TDateRule.Operator.OLDER_THAN)
                    )
                }
            );
	}

    /**
     * Writes the predicate into an in-memory buffer and turns the bytes into a String with the
     * platform default charset. Any exception is rethrown as a RuntimeException.
     */
    private static String toString(BG_IPredicate pred)
    {
        try
        {
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(ba);
            out.WriteObject(pred);
            return ba.toString();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * The inverse of toString. A parse error, or a read object that is not a BG_IPredicate, is
     * rethrown as a RuntimeException, because the cast is inside the try.
     */
    private static BG_IPredicate toPredicate(String str)
    {
        try
        {
        	BG_THumanReadableInputStream hris = new BG_THumanReadableInputStream(new StringReader(str));
            BG_IPredicate pred = (BG_IPredicate) hris.ReadObject();
            return pred;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
