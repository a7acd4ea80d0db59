package com.ralletor.bg.core.dgc.editor;

import javax.swing.Icon;

/**
 * 
 * This node is the abstract implementation for the leaf nodes of the tree.
 * 
 */
public abstract class ICPro_TNode
{
    /**
     * Defaults only; the constructor always overwrites all four.
     */
    protected int iNoChildren = 0;
    protected ICPro_TDgcName iDgcName = null;
    protected String iNodeID = null;
    protected boolean iIsExpanded = true;

    /**
     * The constructor.
     * @param nodeID the id
     * @param noChildren the number of children
     * @param dgcName the associated DGC name
     * @param isExpanded the expand or shrink flag
     * @param isRegistered flag passed to the associated DGC name
     */
    public ICPro_TNode(String nodeID, int noChildren, String dgcName, boolean isExpanded, boolean isRegistered)
    {
        iNodeID = nodeID;
        iNoChildren = noChildren;
        // The last flag is passed on to ICPro_TDgcName only; ICPro_TLpiNode hands its isAbsent
        // argument in here.
        iDgcName = new ICPro_TDgcName(dgcName, isRegistered);
        iIsExpanded = isExpanded;
    }
    
    /**
     * Returns the node id
     * @return String
     */
    public String getNodeID()
    {
        return iNodeID;
    }

    /**
     * Returns number of children
     * @return int
     */
    public int getNoChildren()
    {
        return iNoChildren;
    }

    /**
     * Returns the associated dgc name
     * @return ICPro_TDgcName
     */
    public ICPro_TDgcName getDgcName()
    {
        return iDgcName;
    }

    /**
     * Replaces the name object built in the constructor, flag included; the node keeps no separate
     * copy of it.
     */
    public void setDgcName(ICPro_TDgcName newDgcName)
    {
        iDgcName = newDgcName;
    }
    
    /**
     * Returns state of the expansion flag
     * @return boolean
     */
    public boolean isExpanded()
    {
        return iIsExpanded;
    }
    
    /**
    * Get the icon of this node. The single leafs have different icons.
    * 
    * @return
    *   The icon for the leaf.
    */
    public abstract Icon getIcon();
   
    /**
     * Abstract. Returns the node code that distinguishes the node type
     * @return char
     */
    public abstract char getNodeCode();
}
