package com.dorviza.wf.ui.plugin.model;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import org.jdom.Element;

/**
 * Plugin to set the priority of a workflow.
 * 
 */
public class WFE_TSetPriority extends WFE_TWFNode {

    /** meta priority */
    public static final String		PRIORITY_WORKFLOW	= "wf"; 
	/** low priority */
    public static final String		PRIORITY_LOW		= "l";
    /** normal priority */
    public static final String		PRIORITY_NORMAL		= "n";
    /** high priority */
    public static final String		PRIORITY_HIGH		= "h";
    /** immediate priority */
    public static final String		PRIORITY_IMMEDIATE	= "i";
	
    /**
     * New nodes start with the workflow priority; the value is expected to be one of the PRIORITY_
     * codes.
     */
    private String					iPriority			= PRIORITY_WORKFLOW; 

	/**
	 * Set priority
	 * @param inPriority priority
	 */
	public void setPriority(String inPriority) {
		// The old texts are taken before the change so listeners receive both the before and after
		// values.
		String[][] oldProps = getVisibleParams();
		this.iPriority = inPriority;
		firePropertyChange( "visibleParams", oldProps, getVisibleParams() );
	}
	
	/**
	 * Get priority
	 * @return priority
	 */
	public String getPriority() {
		return iPriority;
	}
	
	@Override
	public Element toXML( WFE_IResourceManager inResourceManager ) {

		Element root = super.toXML(inResourceManager);
		
		// The node's own "iprio" is always written as "h", whatever priority this node sets.
		root.setAttribute( "iprio", "h" );
		
		Element action = root.getChild( "action" );
		action.setAttribute( "class", "bssetprio" );
		
		Element priority = new Element( "prio" );
		priority.setText( iPriority );
		action.addContent( priority );
		
		return root;
	}

	@Override
	public void fromXML( Element inElement, WFE_IResourceManager inResourceManager ) {
		
		super.fromXML( inElement, inResourceManager );
		
		Element action = inElement.getChild( "action" );
		// A missing "prio" child gives null, which is stored and then translated under the key
		// "wfui.setprio.priority.null".
		String priority = action.getChildText( "prio" );
		
		setPriority( priority );
	}	
	
	@Override
	public String getParamPanelClassName() {
		return "com.dorviza.wf.ui.plugin.param.WFE_TSetPriorityParamPanel";
	}
	
	/**
	 * Get base name for ID 
	 * @return "setpriority"
	 */
    public String getIDBase() {
    	return "setpriority";
    }
 	
	/**
	 * Get translation of the priority.
	 * @return array with phrase to explain the priority
	 */
    public String[][] getVisibleParams() {
    	String[][] result = new String[1][2];
    	result[0][0] = Loc.translate( "wfui.setprio.priority" );
    	// The key is built from the priority code, e.g. "h" gives "wfui.setprio.priority.h".
    	result[0][1] = Loc.translate( "wfui.setprio.priority." + iPriority );
    	return result;
    }   
}
