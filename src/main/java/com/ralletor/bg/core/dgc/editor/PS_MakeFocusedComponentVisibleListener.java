package com.ralletor.bg.core.dgc.editor;

import java.awt.Component;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JViewport;

/**
 * Scrolls the innermost enclosing JViewport so that the whole parent component comes into view,
 * not just the focused child.
 */
class PS_MakeFocusedComponentVisibleListener implements PropertyChangeListener
{
    private JComponent mComponentParent;

    /** 
     * Constructor. 
     * @param ipComponent the parent component. All moved components should be children of it
     *                    and all viewport scrolling will be scrolled to fit the content of it.
     */
    public PS_MakeFocusedComponentVisibleListener(JComponent ipComponent)
    {
        mComponentParent = ipComponent;        
    }

    /** React on focus changed. If the new focus owner is inside this component, 
     * the enclosing JViewport is scrolled to make it visible.
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Only focus-owner changes matter. A null new owner fails the instanceof test and is
        // ignored.
        if ("focusOwner".equals(evt.getPropertyName()))
        {
            Component newFocusOwner = (Component)evt.getNewValue();
            if (newFocusOwner instanceof JComponent)
            {
                MakeComponentVisibleInOwnerViewport((JComponent)newFocusOwner);
            }
        }
    }
    
    /** 
     * @param ipComponent JComponent which should be made visible. It should be child of mComponentParent.
     * @return true if a JViewport of the given component is found and scrolled to make new component visible.
     */
    public boolean MakeComponentVisibleInOwnerViewport(JComponent ipComponent)
    {
        if (mComponentParent.isAncestorOf(ipComponent))
        {
            // Bounds start relative to the parent's own container. Each ancestor below the
            // viewport adds its offset: a parent at x=10 inside a panel at x=30 gives x=40.
            Rectangle lToolBarBounds = mComponentParent.getBounds();
            Component lParentOfToolBar = mComponentParent.getParent();
            while (lParentOfToolBar != null)
            {
                // The search stops at the first JViewport found going outward.
                if (lParentOfToolBar instanceof JViewport)
                {
                    JViewport lViewport = (JViewport)lParentOfToolBar;
                    lViewport.scrollRectToVisible(lToolBarBounds); 
                    return true;
                }
                else
                {
                    lToolBarBounds.x += lParentOfToolBar.getBounds().x;
                    lToolBarBounds.y += lParentOfToolBar.getBounds().y;
                }
                lParentOfToolBar = lParentOfToolBar.getParent();
            } // while (lParentOfToolBar != null)
        }
        // This is also reached when the component lies outside the parent or when no viewport
        // encloses the parent.
        return false;
    }
    
    
    
} // class PS_MakeFocusedComponentVisibleListener
