package com.ralletor.bg.core.server.ui.general;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * A "customized" JMenu object. Differs from JMenu in that it supports {@link BG_TAction} elements.
 * Allows for useful convenience methods for adding and manipulating menus, as well as for
 * properly adding and updating {@link BG_TAction} related menu items.
 */
public class BG_TMenu extends JMenu {

    /**
     * Constructs Menu (with name 'text') object
     * 
     * @param aText menu name
     */
    public BG_TMenu( final String aText ) {
        super( aText );
    }

    /**
     * Populates the menu object using specified array... The array can contain
     * elements of objects such as BG_TAction, BG_TMenu or null (to insert menu separators)
     * 
     * @param aArray array to use for populating the menu
     */
    public void Add( final Object[] aArray ) {

        // null entries become separators. Entries that are neither BG_TAction nor BG_TMenu are
        // skipped without notice.
        for ( int index = 0; index < aArray.length; index++ ) {

            if ( aArray[index] == null ) {
                this.addSeparator();
            } else if ( aArray[index] instanceof BG_TAction ) {
                this.add( ( BG_TAction )aArray[index] );
            } else if ( aArray[index] instanceof BG_TMenu ) {
                this.add( ( BG_TMenu )aArray[index] );
            }

        }

    }

    /**
     * Adds the action elements of specified Action Array 'aActions' to menu object
     * 
     * @param aActions action array used to populate menu
     */
    public void AddActions( final BG_TAction[] aActions ) {

        // null entries are skipped here, not turned into separators as in Add.
        for ( int i = 0; i < aActions.length; i++ ) {
            final BG_TAction action = aActions[i];
            if ( action != null ) {
                this.add( action );
            }
        }

    }

    /**
     * Inserts the action elements of specified Action Array 'aActions' into the menu starting at the given index
     * 
     * @param aActions actions to add to the menu
     * @param aIndex index of first menu item to add
     */
    public void AddActions( final BG_TAction[] aActions, final int aIndex ) {
        // elementIndex advances only for inserted actions, so null entries leave no gap. For
        // example, actions {a, null, b} inserted at 2 land at 2 and 3.
        int elementIndex = aIndex;

        for ( int i = 0; i < aActions.length; i++ ) {
            final BG_TAction action = aActions[i];
            if ( action != null ) {
                elementIndex = this.insert( action, elementIndex );
                elementIndex++;
            }
        }

    }

    /**
     * Add a {@link BG_TAction} element at the end of the menu.
     * @param aAction action to add
     * @return the created menu item.
     */
    public JMenuItem add( final BG_TAction aAction ) {

        JMenuItem item;

        // Toggle actions get a check box item that starts checked. Its state then follows "Toggle"
        // property changes.
        if ( aAction.isToggle() ) {
            item = new JCheckBoxMenuItem( aAction );
            item.setSelected( true );
            this.add( item );
        } else {
            item = this.add( ( Action )aAction );
        }

        // Command, accelerator and tooltip are copied onto the item once. Later changes reach it
        // only through PropertyChangeHandler, and an empty tooltip counts as none.
        if ( aAction.getActionCommand() != null ) {
            item.setActionCommand( aAction.getActionCommand() );
        }

        if ( aAction.getAccelerator() != null ) {
            item.setAccelerator( aAction.getAccelerator() );
        }

        if ( aAction.getTooltip() != null && !aAction.getTooltip().equals( "" ) ) {
            item.setToolTipText( aAction.getTooltip() );
        }

        // listen to changes in menu.
        aAction.addPropertyChangeListener( new PropertyChangeHandler( item ) );

        // do not use icons anymore...
        item.setIcon( null );

        return item;

    }

    /**
     * Insert a {@link BG_TAction} element in a menu at the given position.
     * @param aAction action to insert
     * @param aPosition position (index) for insertion into menu.
     * @return the position the action was inserted at.
     */
    public int insert( final BG_TAction aAction, final int aPosition ) {

        JMenuItem item;

        if ( aAction.isToggle() ) {
            item = new JCheckBoxMenuItem( aAction );
            item.setSelected( true );
            this.insert( item, aPosition );
        } else {
            item = this.insert( ( Action )aAction, aPosition );
        }

        if ( aAction.getActionCommand() != null ) {
            item.setActionCommand( aAction.getActionCommand() );
        }

        if ( aAction.getAccelerator() != null ) {
            item.setAccelerator( aAction.getAccelerator() );
        }

        if ( aAction.getTooltip() != null && !aAction.getTooltip().equals( "" ) ) {
            item.setToolTipText( aAction.getTooltip() );
        }

        // listen to changes in menu.
        aAction.addPropertyChangeListener( new PropertyChangeHandler( item ) );

        // do not use icons anymore...
        item.setIcon( null );

        // Returns the requested position, which AddActions uses to put the next action directly
        // after this one.
        return aPosition;

    }

    // ****************************************************************
    // Action handlers
    // ****************************************************************

    /**
     * Private class handling the events produced by changes of actions.
     */
    private class PropertyChangeHandler implements PropertyChangeListener {

        // Members

        private JMenuItem iItem = null;

        // Constructor & destructor

        public PropertyChangeHandler( final JMenuItem aItem ) {
            this.iItem = aItem;

        }

        // Overridden methods

        /*
         * (non-Javadoc)
         * @see
         * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
         */
        public void propertyChange( final PropertyChangeEvent aEvent ) {
            String property = aEvent.getPropertyName();

            // Only these properties are forwarded. Icon changes always clear the icon, so the
            // items stay text-only.
            if ( property.equals( Action.NAME ) ) {
                this.iItem.setName( ( String )aEvent.getNewValue() );
            } else if ( property.equals( Action.ACTION_COMMAND_KEY ) ) {
                this.iItem.setActionCommand( ( String )aEvent.getNewValue() );
            } else if ( property.equals( Action.SMALL_ICON ) ) {
                this.iItem.setIcon( null );
            } else if ( property.equals( "IconChanged" ) ) {
                this.iItem.setIcon( null );
            } else if ( property.equals( "Toggle" ) ) {
                // The "Toggle" value must be a Boolean. It affects only check box items.
                final boolean toggle = ( ( Boolean )aEvent.getNewValue() ).booleanValue();
                if ( this.iItem instanceof JCheckBoxMenuItem ) {
                    ( ( JCheckBoxMenuItem )this.iItem ).setSelected( toggle );
                }
            } else if ( property.equals( Action.ACCELERATOR_KEY ) ) {
                this.iItem.setAccelerator( ( KeyStroke )aEvent.getNewValue() );
            }
        }
    }

    // ****************************************************************
    // component clean-up handler
    // ****************************************************************

    /**
     * Removes all menu items.
     */
    public void dispose() {
        // Removes the items only. The listeners registered on the actions stay attached.
        this.removeAll();
    }

}
