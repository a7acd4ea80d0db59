/*
 * Wraps a delegate Action and passes clicks through to it. The name comes only from the
 * constructor. Enabled state, icon, descriptions and action command are copied from the delegate
 * when it is set, and later changes reach this adapter through a listener registered on the
 * delegate. In the constructor, the name is put first, then setDelegate copies the delegate's
 * values, and then a non-null icon or description argument overwrites the copied one.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * Action that forwards to a delegate action and mirrors the delegate's
 * property changes, except for its name and small icon.
 */
public class BG_TActionAdapter extends AbstractAction {
//--------------------------- Attributes -----------------------------------
        private Action mDelegate;
        /**
         * One handler instance is kept so that setDelegate can remove exactly the listener it
         * added earlier; a new instance would not match on removal.
         */
        private DelegatePropertyChangeHandler mDelegatePropertyChangeHandler =
                new DelegatePropertyChangeHandler();

//---------------------------- Constructors --------------------------------
        public BG_TActionAdapter(final Action aDelegate, final String aName) {
                this(aDelegate, aName,null,null);
        }
        
        public BG_TActionAdapter(final Action aDelegate, final String aName, final Icon aIcon) {
                this(aDelegate,aName,aIcon,null);
        }
    
        public BG_TActionAdapter(final Action aDelegate, final String aName, 
        						final Icon aIcon, final String aDescription) {
            if (aName != null) {
                    putValue(AbstractAction.NAME, aName);
            }
            // This runs after NAME is set but before the icon and description arguments, so those
            // arguments take priority over the delegate's copied values.
            setDelegate(aDelegate);
            if (aIcon != null) {
                    putValue(AbstractAction.SMALL_ICON, aIcon);
            }
            if (aDescription != null) {
                    putValue(AbstractAction.SHORT_DESCRIPTION, aDescription);
            }
        }

//------------------------------- Methods ----------------------------------

        public void setDelegate(final Action aDelegate) {
            // Detaching from the old delegate stops its later changes from overwriting this
            // adapter's values.
            if (mDelegate != null) {
                    mDelegate.removePropertyChangeListener(
                                    mDelegatePropertyChangeHandler);
            }
            mDelegate = aDelegate;

            if (mDelegate != null) {
                    this.setEnabled(mDelegate.isEnabled());
                    // The icon is copied once here, but the handler ignores later SMALL_ICON
                    // changes, so a delegate icon change after this point does not show.
                    putValue(Action.SMALL_ICON, aDelegate.getValue(Action.SMALL_ICON));
                    putValue(Action.SHORT_DESCRIPTION, aDelegate.getValue(Action.SHORT_DESCRIPTION));
                    putValue(Action.LONG_DESCRIPTION, aDelegate.getValue(Action.LONG_DESCRIPTION));
                    putValue(Action.ACTION_COMMAND_KEY, aDelegate.getValue(Action.ACTION_COMMAND_KEY));
            } else {
                    // With no delegate the adapter is disabled and has no command; its icon and
                    // descriptions keep their previous values.
                    this.setEnabled(false);
                    putValue(Action.ACTION_COMMAND_KEY, null);
            }

            if (mDelegate != null) {
                    mDelegate.addPropertyChangeListener(mDelegatePropertyChangeHandler);
            }
        }

        public void actionPerformed(final ActionEvent aActionEvent) {
                mDelegate.actionPerformed(aActionEvent);
        }

//----------------------------- Nested Classes -----------------------------
        private class DelegatePropertyChangeHandler implements PropertyChangeListener {
                @SuppressWarnings("boxing")
                public void propertyChange(final PropertyChangeEvent aPropertyChangeEvent) {
                        final String prop = aPropertyChangeEvent.getPropertyName();
                        // Any change except icon and name, for example a new SHORT_DESCRIPTION, is
                        // copied through putValue, which fires this adapter's own change event for
                        // its bound components.
                        if (!Action.SMALL_ICON.equals(prop) && !Action.NAME.equals(prop)) {
                                BG_TActionAdapter.this.putValue(prop, aPropertyChangeEvent.getNewValue());
                        }
                }
        }

}
