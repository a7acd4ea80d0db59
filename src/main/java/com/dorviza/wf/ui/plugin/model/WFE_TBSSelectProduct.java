/*
 * Models a workflow node that selects a product by product name, product id or part name, with
 * Warning and Error output channels. toXML writes the mode, two option flags and the three values
 * into an "m2p" resource registered with the resource manager. fromXML rebuilds the fields from
 * the resource named by the action's resourceref. Only an "xpath:" prefix is turned into an
 * attribute, so text starting "jsonpath:" is kept verbatim with xpath="0".
 */
package com.dorviza.wf.ui.plugin.model;

import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import org.jdom.Element;

public class WFE_TBSSelectProduct extends WFE_TWFNode {

	/**
	 * Saved with name() and read with valueOf, so the constant names are the stored form.
	 */
	public enum SelectMode {
		PRODUCTNAME,
		PRODUCTID,
		PARTNAME
	}

	/**
	 * Attribute and element names shared by toXML and fromXML, so both use the same spelling.
	 */
	private static final String WARN_WHEN_NOTHING_SELECTED = "WarnWhenNothingSelected";
	private static final String IGNORE_UNEXISTING_PRODUCTS = "IgnoreUnexistingProducts";
	private static final String PRODUCTNAME = "productname";
	private static final String PRODUCTID = "productid";
	private static final String PARTNAME = "partname";
	private static final String SELECT_MODE = "select";
	
	private SelectMode iSelectMode = SelectMode.PRODUCTID;
	private String iProductName = "";
	private String iProductID = "";
	private String iPartName = "";
	/**
	 * Both options default to true for a new node. fromXML sets either one to false when its
	 * attribute is missing, because only "1" counts.
	 */
	private boolean iWarnWhenNothingSelected = true;
	private boolean iIgnoreUnexistingProducts = true;

	public WFE_TBSSelectProduct()
	{
		super();
		WFE_TOutputChannel och = new WFE_TOutputChannel();
		och.setID("Warning");
    	och.setName("");
    	och.setType(WFE_TChannel.Type.WARNING);
    	this.addOutputChannel(och);
    	och = new WFE_TOutputChannel();
    	och.setID("Error");
    	och.setName("");
    	och.setType(WFE_TChannel.Type.ERROR);
    	this.addOutputChannel(och);
	}

	public Element toXML(WFE_IResourceManager pMgr)
	{
		Element root = super.toXML(pMgr);
		Element resource = new Element("resource");
		Element m2p = new Element("m2p");
		resource.addContent(m2p);
		// Flags are stored as "1" or "0" attributes on m2p itself, not on the child elements.
		m2p.setAttribute(IGNORE_UNEXISTING_PRODUCTS, isIgnoreUnexistingProducts()?"1":"0");
		m2p.setAttribute(WARN_WHEN_NOTHING_SELECTED, isWarnWhenNothingSelected()?"1":"0");
		Element select = new Element(SELECT_MODE);
		m2p.addContent(select);
		Element productname = new Element(PRODUCTNAME);
		m2p.addContent(productname);
		Element productid = new Element(PRODUCTID);
		m2p.addContent(productid);
		Element partname = new Element(PARTNAME);
		m2p.addContent(partname);
		select.setText(iSelectMode.name());
		// For "xpath:/a/b" the element gets xpath="1" and the text "/a/b". Without the prefix, the
		// text is kept whole with xpath="0". The three value fields must be non-null here, since
		// startsWith is called on each.
		if (iProductName.startsWith("xpath:"))
		{
			productname.setAttribute("xpath", "1");
			productname.setText(iProductName.substring(6));
		}
		else
		{
			productname.setAttribute("xpath", "0");
			productname.setText(iProductName);
			
		}
		if (iProductID.startsWith("xpath:"))
		{
			productid.setAttribute("xpath", "1");
			productid.setText(iProductID.substring(6));
		}
		else
		{
			productid.setAttribute("xpath", "0");
			productid.setText(iProductID);
		}
		if (iPartName.startsWith("xpath:"))
		{
			partname.setAttribute("xpath", "1");
			partname.setText(iPartName.substring(6));
		}
		else
		{
			partname.setAttribute("xpath", "0");
			partname.setText(iPartName);
		}
		// The returned id is the only link from the node XML to these settings.
		String id = pMgr.addResource(this, resource);
		Element ac = root.getChild("action");
		ac.setAttribute("class", "m2p"); 
		Element ref = new Element("resourceref");
		ref.setText(id);
		ac.addContent(ref);
		return root;
	}
	
	public void fromXML(Element pElement, WFE_IResourceManager pMgr)
	{
		super.fromXML(pElement, pMgr);
		String id = pElement.getChild("action").getChildText("resourceref");
		Element m2p = pMgr.getResource(id).getChild("m2p");
		iIgnoreUnexistingProducts = "1".equals(m2p.getAttributeValue(IGNORE_UNEXISTING_PRODUCTS));
		iWarnWhenNothingSelected = "1".equals(m2p.getAttributeValue(WARN_WHEN_NOTHING_SELECTED));
		// A select text that names no SelectMode constant throws IllegalArgumentException and
		// stops the load before the values are read.
		iSelectMode = SelectMode.valueOf(m2p.getChild(SELECT_MODE).getText());
		Element productname = m2p.getChild(PRODUCTNAME);
		// The prefix is put back so each getter returns the same form that was saved.
		if ("1".equals(productname.getAttributeValue("xpath")))
		{
			iProductName = "xpath:" + productname.getText();
		}
		else
			iProductName = productname.getText();
		Element productid = m2p.getChild(PRODUCTID);
		if ("1".equals(productid.getAttributeValue("xpath")))
			iProductID = "xpath:" + productid.getText();
		else
			iProductID = productid.getText();
		Element partname = m2p.getChild(PARTNAME);
		if ("1".equals(partname.getAttributeValue("xpath")))
			iPartName = "xpath:" + partname.getText();
		else
			iPartName = partname.getText();
	}
	public boolean isWarnWhenNothingSelected() {
		return iWarnWhenNothingSelected;
	}
	public void setWarnWhenNothingSelected(boolean pWarnWhenNothingSelected) {
		this.iWarnWhenNothingSelected = pWarnWhenNothingSelected;
	}
	public boolean isIgnoreUnexistingProducts() {
		return iIgnoreUnexistingProducts;
	}
	public void setIgnoreUnexistingProducts(boolean pIgnoreUnexistingProducts) {
		this.iIgnoreUnexistingProducts = pIgnoreUnexistingProducts;
	}

	public SelectMode getSelectMode() {
		return iSelectMode;
	}

	public void setSelectMode(SelectMode pSelectMode) {
		this.iSelectMode = pSelectMode;
	}

	public String getProductName() {
		return iProductName;
	}

	public void setProductName(String pProductName) {
		this.iProductName = pProductName;
	}

	public String getProductID() {
		return iProductID;
	}

	public void setProductID(String pProductID) {
		this.iProductID = pProductID;
	}

	public String getPartName() {
		return iPartName;
	}

	public void setPartName(String pPartName) {
		this.iPartName = pPartName;
	}

	@Override
	public String getIDBase() {
		return "m2p";
	}

	@Override
	public String getParamPanelClassName() {
		return "com.dorviza.wf.ui.plugin.param.WFE_TBSSelectProductPanel";
	}

}
