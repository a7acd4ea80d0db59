/*
 * A radio button menu item whose selected state follows its action. When an action is attached,
 * setAction registers a property listener on it and removes the one from the previous action.
 * configurePropertiesFromAction copies the action's current selection once. After that,
 * SELECTED_KEY changes update the item. Every non-null action must be an ActionCheck.
 */
package com.ralletor.bg.core.server.products.comps;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

/**
 * A radio button menu item that follows the selected state of its <code>ActionCheck</code>.
 *
 */
public class RadioBtnMenuItem extends JRadioButtonMenuItem
{
    /**
     * Listener on the current action, kept so it can be removed when the action changes.
     */
    private ActionPropertyChangeListener iActPropertyListener;
    // --------------
    // PUBLIC METHODS
    
    /**
     * Constructor.
     * 
     * @param aAction The action which is attached to the menu item.
     */
    public RadioBtnMenuItem(Action aAction)
    {
        // The superclass constructor calls setAction, so the listener is attached before this
        // constructor finishes.
        super(aAction);        
    }
    
    /** {@inheritDoc} */
    protected void configurePropertiesFromAction(Action a)
    {
        super.configurePropertiesFromAction(a);
        if (a instanceof ActionCheck)
        {
            // Initial sync; later changes come through the property listener.
            setSelected(((ActionCheck)a).isSelected());
        }
    }

    /** {@inheritDoc} */
    public void setAction(Action a)
    {
        Action oldAction = getAction();
        // Setting the same action again leaves the existing listener in place and avoids a
        // duplicate registration.
        if (oldAction == null || !oldAction.equals(a))
        {
            if (oldAction != null)
            {
                oldAction.removePropertyChangeListener(iActPropertyListener);
                iActPropertyListener = null;
            }
            if (a != null)
            {
                // Any action that is not an ActionCheck fails with a ClassCastException here.
                iActPropertyListener = new ActionPropertyChangeListener((ActionCheck)a);
                a.addPropertyChangeListener(iActPropertyListener);
            }            
        }
        // The superclass then calls configurePropertiesFromAction, which copies the new action's
        // selected state.
        super.setAction(a);
    }
    
    // -----------------
    // PRIVATE INNER CLASSES
    private class ActionPropertyChangeListener implements PropertyChangeListener
    {
        private ActionCheck iAction;
        
        ActionPropertyChangeListener(ActionCheck aAction)
        {
            iAction = aAction;
        }
        
        /** {@inheritDoc} */
        public void propertyChange(PropertyChangeEvent aEvt)
        {
            String propertyName= aEvt.getPropertyName();
            // Other property changes are left to the superclass's own action listener.
            if (propertyName.equals(ActionCheck.SELECTED_KEY))
            {
                RadioBtnMenuItem.this.setSelected(iAction.isSelected());
            }
        }
        
    }
}
