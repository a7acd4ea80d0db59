package com.ralletor.bg.core.server.ui.tgf;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * One instance paints every row and is reconfigured on each call. The firePropertyChange overloads
 * below are empty, so this reconfiguration sends no property change notifications.
 */
class TGFS_TDynamicTreeCellRenderer extends TGFS_TDynamicTreeCell implements TreeCellRenderer
{
    private TGFS_IDynamicTreeCellRenderer mRenderer;
    
    /**
     * Create a renderer for the dynamic tree
     */
    TGFS_TDynamicTreeCellRenderer(TGFS_IDynamicTreeCellRenderer renderer)
    {
        mRenderer=renderer;
    }
    
    /**
     * Return the component that will perform the rendering. 
     */
    public Component getTreeCellRendererComponent(JTree tree,Object value,boolean selected,boolean expanded,boolean leaf,int row,boolean hasFocus) 
    {
        //We make two component, the 'title' is for the value, the 'represented' is what will be expanded/collapsed
        final Component titleComponent=mRenderer.getTreeCellTitleRendererComponent(tree,value,selected,expanded,leaf,row,hasFocus);
        final Component representedComponent=mRenderer.getTreeCellRendererComponent(tree,value,selected,expanded,leaf,row,hasFocus);
        // The path is built from the node itself, not from the row. value must be a
        // TGFS_TPublicParameterNode, or the cast fails.
        final TreePath path=new TreePath(((TGFS_TPublicParameterNode)value).getPath());
        // The tree must be a TGFS_TDynamicTree.
        setModel((TGFS_TDynamicTree)tree,path,representedComponent);
        setTitle(titleComponent);
        
        //Construct our border
        if (selected)
        {
            //Use tree selectionBackground color as a border
            final Color focusColor = UIManager.getColor("Tree.selectionBackground");
            Border border=new LineBorder(focusColor,2,false);
            //Create some space around the border
            border=BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(3,3,3,3),border);
            // A 3 px gap plus a 2 px line gives 5 px per side, the same as the unselected border,
            // so the content keeps its position whatever the selection.
            setBorder(border);
        }
        else //Not selected, give empty border 
        {
            setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        }
        // The same instance is returned for every row, so what is set here holds only until the
        // next call.
        return this;
    }
	
    /**
     * Override 'firePropertyChange' so that it will not fire the event.
     */ 
    protected void firePropertyChange(String property,Object oldValue,Object newValue) {}
    
    /**
     * Override 'firePropertyChange' so that it will not fire the event.
     */ 
    public void firePropertyChange(String property,byte oldValue,byte newValue) {}
    
    /**
     * Override 'firePropertyChange' so that it will not fire the event.
     */ 
    public void firePropertyChange(String property,char oldValue,char newValue) {}
    
    /**
     * Override 'firePropertyChange' so that it will not fire the event.
     */ 
    public void firePropertyChange(String property,short oldValue,short newValue) {}
    
    /**
     * Override 'firePropertyChange' so that it will not fire the event.
     */ 
    public void firePropertyChange(String property,int oldValue,int newValue) {}
    
    /**
     * Override 'firePropertyChange' so that it will not fire the event.
     */ 
    public void firePropertyChange(String property,long oldValue,long newValue) {}
    
    /**
     * Override 'firePropertyChange' so that it will not fire the event.
     */ 
    public void firePropertyChange(String property,float oldValue,float newValue) {}
    
    /**
     * Override 'firePropertyChange' so that it will not fire the event.
     */ 
    public void firePropertyChange(String property,double oldValue,double newValue) {}
    
    /**
     * Override 'firePropertyChange' so that it will not fire the event.
     */ 
    public void firePropertyChange(String property,boolean oldValue,boolean newValue) {}
}
