/*
 * Workflow node that holds an ordered list of name/value pairs, each a map keyed by
 * "ParameterName" and "ParameterValue". toXML writes them in list order as parameter elements,
 * each with nam and value children, under resource/tkupd/parameters, registers that resource and
 * stores the reference in the action element. fromXML clears the list and rebuilds it from the
 * resource the reference points to.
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
     * The order of the vector is the order of the parameter elements written to XML.
     */
    private Vector<Hashtable<String, String>> mParameters = new Vector<Hashtable<String, String>>();

    ///////////
    // Methods defined by superclasses
    
    public Element toXML(WFE_IResourceManager iResMgr) {
        Element elem = super.toXML(iResMgr);
        
        Element resource_el = new Element("resource");
        Element tkupd_el = new Element("tkupd");
        Element parameters_el = new Element("parameters");
        
        resource_el.addContent(tkupd_el);
        tkupd_el.addContent(parameters_el);
        
        // A map with no "ParameterName" or "ParameterValue" key gives null from Hashtable.get for
        // that text.
        for (Hashtable<String, String> params : mParameters) {
            Element parameter_el = new Element("parameter");
            Element nam_el = new Element("nam");
            Element value_el = new Element("value");
            
            nam_el.setText(params.get("ParameterName"));
            value_el.setText(params.get("ParameterValue"));
            
            parameter_el.addContent(nam_el);
            parameter_el.addContent(value_el);
            
            parameters_el.addContent(parameter_el);
        }
        
        String resourceRef = iResMgr.addResource(this, resource_el);
        
        Element action_el = elem.getChild("action");
        action_el.setAttribute("class", "tkupd");
        
        Element resourceref_el = new Element("resourceref");
        resourceref_el.setText(resourceRef);
        
        action_el.addContent(resourceref_el);
        
        return elem;
    }

    public void fromXML(Element iElement, WFE_IResourceManager iResMgr) {
        super.fromXML(iElement, iResMgr);
        
        // setParameters stores the caller's vector itself, so this clear and the adds below change
        // that same vector.
        mParameters.clear();
        
       String resourceref = iElement.getChild("action").getChildText("resourceref");
        Element resource_el = iResMgr.getResource(resourceref);
        Element tkupd_el = resource_el.getChild("tkupd");
        Element parameters_el = tkupd_el.getChild("parameters");
        
        // The JDOM list is raw, so each entry is cast to Element below.
        List parameter_list = parameters_el.getChildren("parameter");
        for (Object object : parameter_list) {
            Element parameter_el = (Element)object;
            
            String nam = parameter_el.getChildText("nam");
            String value = parameter_el.getChildText("value");
            
            Hashtable<String, String> params = new Hashtable<String, String>();
            // Hashtable does not accept null values, so a parameter with no nam or value child
            // makes put throw NullPointerException.
            params.put("ParameterName", nam);
            params.put("ParameterValue", value);
            
            mParameters.add(params);
        }
    }

    public String getIDBase() {
        return "tkupd";
    }

    public String getParamPanelClassName() {
        return "com.dorviza.wf.ui.plugin.param.WFE_TTokenUpdaterParamPanel";
    }

    /**
     * @return unmodifiable collection of hashtables containing two elements, ParameterName and
     *         ParameterValue, that represent name and value of state variable to be tokenized
     */
    public Collection<? extends Map<String, String>> getParameters() {
        // This is a read-only view of the current vector: the maps inside can still be changed,
        // and after setParameters the old view still points at the old vector.
        return Collections.unmodifiableCollection(mParameters);
    }

    /**
     * set collection of hashtables containing two elements, ParameterName and ParameterValue, that
     * represent name and value of state variable to be tokenized
     * 
     * @param mParameters
     */
    public void setParameters(Vector<Hashtable<String, String>> mParameters) {
        // Stores the given vector as is, with no copy, so later changes the caller makes show up
        // in this node.
        this.mParameters = mParameters;
    }
}
