package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.LayoutFocusTraversalPolicy;

/**
 * This class implements an action for traversing the focus
 * between all descendant components of a root container.
 */
public class BG_TTraverseFocusAction extends AbstractAction
{
    public enum Direction
    {
        FORWARD,
        BACKWARD
    }

    /**
     * @param root the root container for which all
     *      descendant components should be traversed by this action
     * @param direction
     *      specifies if the focus should be traversed to the next or to the previous component
     *      relative to the currently focused component
     */
    public BG_TTraverseFocusAction(Container root, Direction direction)
    {
        mRoot = root;
        mDirection = direction;
        
        mFocusTraversalPolicy = new LayoutFocusTraversalPolicy();
        // Traversal does not move down into nested focus cycle roots by itself.
        mFocusTraversalPolicy.setImplicitDownCycleTraversal(false);
    }

    public void actionPerformed(ActionEvent e)
    {
        KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // The permanent owner is used, so a temporary focus owner such as a popup does not shift
        // the starting point.
        Component focusOwner = keyboardFocusManager.getPermanentFocusOwner();
        Component newFocusComponent;
        if (Direction.FORWARD.equals(mDirection))
        {
            newFocusComponent = mFocusTraversalPolicy.getComponentAfter(mRoot, focusOwner);
            // Wraps around: after the last component, focus goes back to the first.
            if (newFocusComponent == null)
            {
                newFocusComponent = mFocusTraversalPolicy.getFirstComponent(mRoot);
            }
        }
        else
        {
            // Wraps around backwards: before the first component, focus goes to the last.
            newFocusComponent = mFocusTraversalPolicy.getComponentBefore(mRoot, focusOwner);
            if (newFocusComponent == null)
            {
                newFocusComponent = mFocusTraversalPolicy.getLastComponent(mRoot);
            }
        }

        // Null when the root has no focusable component, and then nothing happens.
        if (newFocusComponent != null)
        {
            newFocusComponent.requestFocusInWindow();
        }
    }

    private Container mRoot;
    private Direction mDirection;
    private LayoutFocusTraversalPolicy mFocusTraversalPolicy;
}
