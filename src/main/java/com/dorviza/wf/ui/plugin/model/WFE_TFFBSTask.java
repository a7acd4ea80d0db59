/*
 * Workflow node model with three string settings that it saves outside the node element. On save,
 * toXML wraps them in a "fireforget" element, registers it with the resource manager as a separate
 * resource, and puts only the returned reference into the node's "action" element. On load,
 * fromXML follows that reference back to the resource and reads the settings out of it. The
 * constructor replaces the inherited output channels with exactly one OK and one Error channel.
 */
package com.dorviza.wf.ui.plugin.model;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import org.jdom.Element;

public class WFE_TFFBSTask extends WFE_TWFNode {

    ///////////
    // Properties
    
    private String iTicketSpec = "";
    /**
     * Kept as text with default "1" and written verbatim under "Grouped"; fromXML reads it with no
     * fallback, so it becomes null when that child is missing.
     */
    private String iGroupedLaunching = "1";
    /**
     * Default "0", which is also the fallback fromXML uses, so a document with no UseJobContext
     * loads the same value a new node starts with.
     */
    private String iUseJobContext = "0";
    
    ///////////
    // Constructors
    
    public WFE_TFFBSTask() {
        WFE_TOutputChannel outOK = new WFE_TOutputChannel();
        outOK.setID("OK");
        outOK.setName(Loc.translate("bswfedit.oc.OK"));
        WFE_TOutputChannel outError = new WFE_TOutputChannel();
        outError.setID("Error");
        outError.setName(Loc.translate("bswfedit.oc.Error"));
        // Only the Error channel gets the ERROR type; OK keeps the default type a new channel has.
        outError.setType(WFE_TChannel.Type.ERROR);
        // Clearing first means the node ends up with just these two channels, whatever the
        // superclass constructor set up.
        clearOutputChannels();
        addOutputChannel(outOK);
        addOutputChannel(outError);
    }
    
    ///////////
    // Methods defined by superclasses
    
    public Element toXML(WFE_IResourceManager iResMgr) {
        // The superclass must produce an "action" child, because the resource reference is
        // appended to it below.
        Element elem = super.toXML(iResMgr);
        
        Element fireforget_el = new Element("fireforget");
        fireforget_el.addContent(createElement("AT_TTICKETREF", iTicketSpec));
        fireforget_el.addContent(createElement("Grouped", iGroupedLaunching));
        fireforget_el.addContent(createElement("UseJobContext", iUseJobContext));
        
        Element resource_el = new Element("resource");
        resource_el.addContent(fireforget_el);
        // Only the reference string returned here goes into the node XML; the settings themselves
        // live in the registered resource.
        String resourceRef = iResMgr.addResource(this, resource_el);
        
        Element action_el = elem.getChild("action");
        action_el.setAttribute("class", "ffbstask");
        action_el.addContent(createElement("resourceref", resourceRef));
        
        return elem;
    }

    public void fromXML(Element iElement, WFE_IResourceManager iResMgr) {
        super.fromXML(iElement, iResMgr);
        
        // This reverses toXML: read the reference from the action element, then resolve it to the
        // stored resource element.
        String resourceref = iElement.getChild("action").getChildText("resourceref");
        Element resource_el = iResMgr.getResource(resourceref);
        Element fireforget_el = resource_el.getChild("fireforget");
        iTicketSpec = fireforget_el.getChildText("AT_TTICKETREF");
        iGroupedLaunching = fireforget_el.getChildText("Grouped");
        iUseJobContext = getChildElementText(fireforget_el, "UseJobContext", "0");
    }

    public String getParamPanelClassName() {
        return "com.dorviza.wf.ui.plugin.param.WFE_TFFBSTaskParamPanel";
    }

    public String getTicketSpec() {
        return iTicketSpec;
    }

    public void setTicketSpec(String iTicketSpec) {
        this.iTicketSpec = iTicketSpec;
    }

    public String getGroupedLaunching() {
        return iGroupedLaunching;
    }

    public void setGroupedLaunching(String iGroupedLaunching) {
        this.iGroupedLaunching = iGroupedLaunching;
    }

    public String getUseJobContext() {
        return iUseJobContext;
    }

    public void setUseJobContext(String iUseJobContext) {
        this.iUseJobContext = iUseJobContext;
    }

    /**
     * Returns the default only when no such child exists; an empty child yields "" and not the
     * default.
     */
    private static String getChildElementText(Element iRootEl, String iChildName, String iDefaultValue) {
        String v = iRootEl.getChildText(iChildName);
        if (v == null)
            return iDefaultValue;
        else
            return v;
    }
    
    /**
     * Builds a leaf element whose text is the given value, e.g. ("Grouped", "1") gives a Grouped
     * element with text 1.
     */
    private static Element createElement(String iName, String iValue) {
        Element el = new Element(iName);
        el.setText(iValue);
        return el;
    }

}
