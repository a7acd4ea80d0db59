/*
 * Holds a single ticket specification string for a workflow node and saves it in a resource
 * registered with the manager. The constructor replaces the base output channels with localized
 * OK, Warning and Error channels and sets the warning policy. toXML tags the action with a fixed
 * class and the runtime class name and links the resource, and fromXML reads the text back.
 */
package com.dorviza.wf.ui.plugin.model;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import org.jdom.Element;

public class WFE_TSmartBSTask extends WFE_TWFNode
{

    /**
     * Clears the base class's channels first, so the node ends up with exactly these three
     * channels in this order.
     */
    public WFE_TSmartBSTask()
    {
        clearOutputChannels();
        WFE_TOutputChannel channel = new WFE_TOutputChannel();
        channel.setID("OK");
        channel.setName(Loc.translate("bswfedit.oc.OK"));
        addOutputChannel(channel);
        channel = new WFE_TOutputChannel();
        channel.setID("Warning");
        channel.setName(Loc.translate("bswfedit.oc.Warning"));
        channel.setType(WFE_TChannel.Type.WARNING);
        addOutputChannel(channel);
        channel = new WFE_TOutputChannel();
        channel.setID("Error");
        channel.setName(Loc.translate("bswfedit.oc.Error"));
        channel.setType(WFE_TChannel.Type.ERROR);
        addOutputChannel(channel);
        setWarningPolicy("okonwarning");
    }

    public Element toXML(WFE_IResourceManager manager)
    { 
        Element el = super.toXML(manager);
        Element action = el.getChild("action");
        action.setAttribute("class", "smartbstask");
        Element uiImpl = new Element("uiImpl");
        // Records the runtime class, so a subclass saves its own name rather than this one.
        uiImpl.setText(getClass().getName());
        action.addContent(uiImpl);
        // The resourceref element is attached now and its text is filled in from addResource at
        // the end.
        Element aref = new Element("resourceref");
        action.addContent(aref);
        Element rsrc = new Element("resource");
        Element ticketref = new Element("AT_TTICKETREF");
        ticketref.setText(iTicketSpec);
        // The terminator text matches sTaskTerminator and the element name matches sRscEl.
        ticketref.setAttribute("taskTerminator", "!!!");
        rsrc.addContent(ticketref);
        aref.setText(manager.addResource(this, rsrc));
        return el;
    }

    public void fromXML(Element e, WFE_IResourceManager manager)
    {
        super.fromXML(e, manager);
        Element action = e.getChild("action");
        String rref = action.getChildText("resourceref");
        Element rsrc = manager.getResource(rref);
        Element ticketref = rsrc.getChild("AT_TTICKETREF");
        // A resource without the ticket element leaves the current iTicketSpec unchanged.
        if(ticketref != null)
            iTicketSpec = ticketref.getText();
    }

    public String getParamPanelClassName()
    {
        return "com.dorviza.wf.ui.plugin.param.WFE_TSmartBSTaskParamPanel";
    }

    public String getTicketSpec()
    {
        return iTicketSpec;
    }

    public void setTicketSpec(String ticketSpec)
    {
        iTicketSpec = ticketSpec;
    }

    private static final String sRscEl = "AT_TTICKETREF";
    public static final String sTaskTerminator = "!!!";
    /**
     * Null until setTicketSpec or fromXML assigns it.
     */
    private String iTicketSpec;
}
