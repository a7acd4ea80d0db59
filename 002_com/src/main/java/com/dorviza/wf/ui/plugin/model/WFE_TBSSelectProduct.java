/*
 * Holds the settings of a workflow node that picks products in one of three modes (product name,
 * product id or part name), plus two behaviour flags, and saves them into an m2p element inside a
 * resource registered with the manager. toXML writes the flags as 0/1 attributes, the mode as its
 * enum name, and each of the three text values with only an xpath: prefix folded into an xpath
 * attribute; fromXML reverses every step. All three values are written whichever mode is active.
 */
package com.dorviza.wf.ui.plugin.model;

import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import org.jdom.Element;

public class WFE_TBSSelectProduct extends WFE_TWFNode {
	/**
	 * Attribute names on the m2p element for the two flags.
	 */
	private static final String WARN_WHEN_NOTHING_SELECTED = "WarnWhenNothingSelected";
	private static final String IGNORE_UNEXISTING_PRODUCTS = "IgnoreUnexistingProducts";

	/**
	 * Child element names used by both toXML and fromXML; SELECT_MODE holds the same text that
	 * toXML writes as a literal.
	 */
	private static final String PRODUCTNAME = "productname";
	private static final String PRODUCTID = "productid";
	private static final String PARTNAME = "partname";
	private static final String SELECT_MODE = "select";

	/**
	 * Stored and read back by constant name, so renaming a constant stops previously saved XML
	 * from loading.
	 */
	public enum SelectMode {
		PRODUCTNAME, PRODUCTID, PARTNAME
	};

	private SelectMode iSelectMode;
	private String iProductName;
	private String iProductID;
	private String iPartName;
	private boolean iWarnWhenNothingSelected;
	private boolean iIgnoreUnexistingProducts;

	/**
	 * Defaults to id mode with empty strings and both flags on, and adds Warning and Error
	 * channels with empty names; toXML calls startsWith on the strings, so the setters must not be
	 * given null.
	 */
	public WFE_TBSSelectProduct() {
		super();

		// default settings
		iSelectMode = SelectMode.PRODUCTID;
		iProductName = "";
		iProductID = "";
		iPartName = "";
		iWarnWhenNothingSelected = true;
		iIgnoreUnexistingProducts = true;

		WFE_TOutputChannel channel = new WFE_TOutputChannel();
		channel.setID("Warning");
		channel.setName("");
		channel.setType(WFE_TChannel.Type.WARNING);
		addOutputChannel(channel);

		channel = new WFE_TOutputChannel();
		channel.setID("Error");
		channel.setName("");
		channel.setType(WFE_TChannel.Type.ERROR);
		addOutputChannel(channel);
	}

	@Override
	public Element toXML(WFE_IResourceManager manager) {
		Element el = super.toXML(manager);

		Element resources = new Element("resource");
		Element m2p = new Element("m2p");
		resources.addContent(m2p);
		m2p.setAttribute(IGNORE_UNEXISTING_PRODUCTS, this
				.isIgnoreUnexistingProducts() ? "1" : "0");

		m2p.setAttribute(WARN_WHEN_NOTHING_SELECTED, this
				.isWarnWhenNothingSelected() ? "1" : "0");

		Element select = new Element("select");
		m2p.addContent(select);

		Element nameEL = new Element(PRODUCTNAME);
		m2p.addContent(nameEL);

		Element idEL = new Element(PRODUCTID);
		m2p.addContent(idEL);

		Element partnameEL = new Element(PARTNAME);
		m2p.addContent(partnameEL);

		// write data
		select.setText(this.iSelectMode.name());
		// Only xpath: (6 characters) is recognised, and a jsonpath: prefix stays part of the text
		// with xpath="0"; for example "xpath:/p/id" gives text "/p/id" and xpath="1".
		if (this.iProductName.startsWith("xpath:")) {
			nameEL.setAttribute("xpath", "1");
			nameEL.setText(this.iProductName.substring(6));
		} else {
			nameEL.setAttribute("xpath", "0");
			nameEL.setText(this.iProductName);
		}

		if (this.iProductID.startsWith("xpath:")) {
			idEL.setAttribute("xpath", "1");
			idEL.setText(this.iProductID.substring(6));
		} else {
			idEL.setAttribute("xpath", "0");
			idEL.setText(this.iProductID);
		}

		if (this.iPartName.startsWith("xpath:")) {
			partnameEL.setAttribute("xpath", "1");
			partnameEL.setText(this.iPartName.substring(6));
		} else {
			partnameEL.setAttribute("xpath", "0");
			partnameEL.setText(this.iPartName);
		}

		String id = manager.addResource(this, resources);

		Element action = el.getChild("action");
		action.setAttribute("class", "m2p");
		Element ref = new Element("resourceref");
		ref.setText(id);
		action.addContent(ref);

		return el;
	}

	/**
	 * Follows the action's resourceref to the m2p element and rebuilds every field from it; the
	 * select element and all three value elements must be present.
	 */
	@Override
	public void fromXML(Element e, WFE_IResourceManager manager) {
		super.fromXML(e, manager);

		Element action = e.getChild("action");
		String ref = action.getChildText("resourceref");
		Element resources = manager.getResource(ref);
		Element m2p = resources.getChild("m2p");

		// parsing m2p section
		this.iIgnoreUnexistingProducts = "1".equals(m2p
				.getAttributeValue(IGNORE_UNEXISTING_PRODUCTS));
		// Each flag is true only for an attribute of exactly "1", so a missing attribute reads as
		// false even though the constructor default is true.
		this.iWarnWhenNothingSelected = "1".equals(m2p
				.getAttributeValue(WARN_WHEN_NOTHING_SELECTED));

		Element select = m2p.getChild(SELECT_MODE);
		// valueOf throws IllegalArgumentException when the text is not one of the three constant
		// names that toXML writes.
		this.iSelectMode = SelectMode.valueOf(select.getText());

		Element name = m2p.getChild(PRODUCTNAME);
		// The xpath: prefix is put back so the getter returns the same string that was set before
		// saving.
		if ("1".equals(name.getAttributeValue("xpath"))) {
			this.iProductName = "xpath:" + name.getText();
		} else
			this.iProductName = name.getText();

		Element id = m2p.getChild(PRODUCTID);
		if ("1".equals(id.getAttributeValue("xpath"))) {
			this.iProductID = "xpath:" + id.getText();
		} else
			this.iProductID = id.getText();

		Element partname = m2p.getChild(PARTNAME);
		if ("1".equals(partname.getAttributeValue("xpath"))) {
			this.iPartName = "xpath:" + partname.getText();
		} else {
			this.iPartName = partname.getText();
		}
	}

	public boolean isWarnWhenNothingSelected() {
		return iWarnWhenNothingSelected;
	}

	public void setWarnWhenNothingSelected(boolean iWarnWhenNothingSelected) {
		this.iWarnWhenNothingSelected = iWarnWhenNothingSelected;
	}

	public boolean isIgnoreUnexistingProducts() {
		return iIgnoreUnexistingProducts;
	}

	public void setIgnoreUnexistingProducts(boolean iIgnoreUnexistingProducts) {
		this.iIgnoreUnexistingProducts = iIgnoreUnexistingProducts;
	}

	public SelectMode getSelectMode() {
		return iSelectMode;
	}

	public void setSelectMode(SelectMode iSelectMode) {
		this.iSelectMode = iSelectMode;
	}

	public String getProductName() {
		return iProductName;
	}

	public void setProductName(String iProductName) {
		this.iProductName = iProductName;
	}

	public String getProductID() {
		return iProductID;
	}

	public void setProductID(String iProductID) {
		this.iProductID = iProductID;
	}

	public String getPartName() {
		return iPartName;
	}

	public void setPartName(String iPartName) {
		this.iPartName = iPartName;
	}

	public String getIDBase() {
		return "m2p";
	}

	public String getParamPanelClassName() {
		return "com.dorviza.wf.ui.plugin.param.WFE_TBSSelectProductPanel";
	}

}
