/*
 * Workflow node that holds a single priority code, one of the one-letter or two-letter constants
 * below. toXML writes the code into a "prio" child of the action element, and fromXML reads it
 * back through setPriority so that listeners are told. getVisibleParams turns the current code
 * into a translated label and value pair, which setPriority sends out as the old and new
 * "visibleParams".
 */
package com.dorviza.wf.ui.plugin.model;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import org.jdom.Element;

/**
 * Model for the Set Priority workflow node.
 * 
 */
public class WFE_TSetPriority extends WFE_TWFNode {

    ///////////
    // Constants
    
    public static final String PRIORITY_WORKFLOW = "wf";
    public static final String PRIORITY_LOW = "l";
    public static final String PRIORITY_NORMAL = "n";
    public static final String PRIORITY_HIGH = "h";
    public static final String PRIORITY_IMMEDIATE = "i";
    
    ///////////
    // Properties
    
    private String iPriority = PRIORITY_WORKFLOW;
    
    ///////////
    // Property accessors
    
    public void setPriority(String iPriority) {
        // The visible params depend on iPriority, so they are computed just before and just after
        // the assignment, and both arrays go to listeners under "visibleParams".
        String[][] oldVisibleParams = getVisibleParams();
        this.iPriority = iPriority;
        String[][] newVisibleParams = getVisibleParams();
        firePropertyChange("visibleParams", oldVisibleParams, newVisibleParams);
    }
    
    public String getPriority() {
        return iPriority;
    }

    ///////////
    // Methods defined by superclasses
    
    public Element toXML(WFE_IResourceManager iResMgr) {
        Element nodeElem = super.toXML(iResMgr);
        // The node-level "iprio" attribute is always "h", whatever priority is chosen; the chosen
        // code goes only into the prio element.
        nodeElem.setAttribute("iprio", "h");
        
        Element actionElem = nodeElem.getChild("action");
        actionElem.setAttribute("class", "bssetprio");
        
        Element prioElem = new Element("prio");
        // The code is written as is, e.g. "n" for normal; fromXML reads this same text back.
        prioElem.setText(iPriority);
        
        actionElem.addContent(prioElem);
        
        return nodeElem;
    }

    public void fromXML(Element iElement, WFE_IResourceManager iResMgr) {
        super.fromXML(iElement, iResMgr);
        
        Element actionElem = iElement.getChild("action");
        // If there is no prio child this is null, and getVisibleParams then builds the key
        // "wfui.setprio.priority.null" by string concatenation.
        String priority = actionElem.getChildText("prio");
        setPriority(priority);
    }

    public String getParamPanelClassName() {
        return "com.dorviza.wf.ui.plugin.param.WFE_TSetPriorityParamPanel";
    }

    public String getIDBase() {
        return "setpriority";
    }
    
    /**
     * Returns one row: column 0 is the translated label and column 1 is the translated value. For
     * iPriority "h" the value key is "wfui.setprio.priority.h".
     */
    public String[][] getVisibleParams() {
        String[][] result = new String[1][2];
        String key = "wfui.setprio.priority";
        result[0][0] = Loc.translate(key);
        result[0][1] = Loc.translate(key + "." + iPriority);
        return result;
    }

}
