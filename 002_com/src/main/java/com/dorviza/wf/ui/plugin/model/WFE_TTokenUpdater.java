/*
 * Models a token-updater node whose settings are a list of name/value parameter pairs, each held
 * as a map with the keys ParameterName and ParameterValue. toXML writes the list into a tkupd
 * resource registered with the resource manager and points the action element at it by id. fromXML
 * follows that id back and rebuilds the list in document order.
 */
package com.dorviza.wf.ui.plugin.model;

import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jdom.Element;

public class WFE_TTokenUpdater extends WFE_TWFNode {

	/**
	 * Each entry must carry both keys, the only two toXML reads.
	 */
	private Vector<Hashtable<String,String>> mParameters = new Vector<Hashtable<String,String>>();
	
	@Override
	public Element toXML(WFE_IResourceManager inResMgr) {
		Element node = super.toXML(inResMgr);
		
		// Create resource
		Element resource = new Element("resource");
		Element tkupd = new Element("tkupd");
		Element tkupdParams = new Element("parameters");
		resource.addContent(tkupd);
		tkupd.addContent(tkupdParams);
		
		for(Hashtable<String,String> entries : mParameters) {
			Element param = new Element("parameter");
			Element paramName = new Element("nam");
			Element paramValue = new Element("value");
			
			paramName.setText(entries.get("ParameterName"));
			paramValue.setText(entries.get("ParameterValue"));
			
			param.addContent(paramName);
			param.addContent(paramValue);
			tkupdParams.addContent(param);
		}
		
		String resID = inResMgr.addResource(this, resource);
		
		// Reference the resource from the action
		Element procns = node.getChild("action");
		procns.setAttribute("class", "tkupd");
		Element resref = new Element("resourceref");
		resref.setText(resID);
		procns.addContent(resref);
		
		return node;
	}
	
	@Override
	public void fromXML(Element inNode, WFE_IResourceManager inResMgr) {
		super.fromXML(inNode, inResMgr);
		
		// Clearing first keeps a repeated load from appending to the parameters of an earlier one.
		mParameters.clear();
		
		Element procns = inNode.getChild("action");
		Element resource = inResMgr.getResource(procns.getChildText("resourceref"));
		Element tkupd = resource.getChild("tkupd");
		Element tkupdParameters = tkupd.getChild("parameters");
		
		List<Element>nodeList = tkupdParameters.getChildren("parameter");
		for(Element p : nodeList) {
			String name = p.getChildText("nam");
			String value = p.getChildText("value");
			Hashtable<String, String>record = new Hashtable<String,String>();
			record.put("ParameterName", name);
			// Hashtable rejects null values, so each parameter element needs both a nam and a
			// value child.
			record.put("ParameterValue", value);
			mParameters.add(record);
		}
	}
	
	public String getIDBase() {
		return "tkupd"; //$NON-NLS-1$
	}
	
	@Override
	public String getParamPanelClassName() {
		return "com.dorviza.wf.ui.plugin.param.WFE_TTokenUpdaterParamPanel"; //$NON-NLS-1$
	}

	public Collection<? extends Map<String, String>> getParameters() {
		// Returns a read-only view over the current vector, so callers see later fromXML changes
		// to it but can't edit it.
		return Collections.unmodifiableCollection(mParameters);
	}
	
	public void setParameters(Vector<Hashtable<String,String>> parameters) {
		// Stores the given vector itself, so what the caller puts in it afterwards is what toXML
		// writes.
		mParameters = parameters;
	}
	
}
