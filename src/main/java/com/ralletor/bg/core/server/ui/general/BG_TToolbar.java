/*
 * Toolbar that sizes actions and components to a fixed 29-pixel button size, or, when
 * BG_TUtils.RunningOnMac() is true, gives buttons a borderless style and uses an image separator.
 * Each action button gets a property listener that keeps it icon-only and tracks icon changes; the
 * listener is stored on the button as a client property, so removeAll, dispose and BGFree can
 * detach it from its action. SetVisible and itemStateChanged switch visibility and tell toolbar
 * listeners, passing the index given at construction.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public class BG_TToolbar 
	extends JToolBar
	implements ItemListener, BG_IFreeable {

	/**
	 * Height forced on buttons and components on other platforms; PREF_WIDTH is only a minimum
	 * button width.
	 */
	public final static int PREF_HEIGHT = 29;  
	public final static int PREF_WIDTH = 29;
    /**
     * Loaded once in the static block, and only on Mac; null otherwise.
     */
    public static BG_TImageIcon sMacSep;
    
	private Vector<BG_IToolbarListener> iToolbarListeners;
	
	private static final String PPCL = "PPCL"; // client property key of the button's action property listener
	
	/**
	 * Passed to toolbar listeners; stays -1 when the no-argument constructor is used.
	 */
	private int iIndex = -1;
	
    static {
        if (BG_TUtils.RunningOnMac()) {
            sMacSep = BG_TImageIcon.LoadImageFor("mac_toolbar_separator");
        } else {
            sMacSep = null;
        }
    }
	
	public BG_TToolbar() 
	{
		setOpaque(false);
		this.setFloatable( false );
		// Etched outline with 6 pixels of padding on the right.
		this.setBorder( new CompoundBorder(new EtchedBorder(), new EmptyBorder(0, 0, 0, 6)));
		this.setRollover( true );
		this.iToolbarListeners = new Vector<BG_IToolbarListener>( 2 );
	}
	
	public BG_TToolbar(int aIndex)
	{
		this();
		iIndex = aIndex;	
	}
	
	/**
	 * A null array is ignored, a null entry becomes a separator, and an entry that is neither an
	 * Action nor a Component is skipped.
	 */
	public void AddObjects(Object aObjects[])
	{
		int i;
		
		if(aObjects == null)
			return;
		
		for(i = 0; i < aObjects.length; i++)
		{
			Object o = aObjects[i];
			if(o == null)
			{
				addSeparator();
				continue;
			}
				
			if(o instanceof Action)
				add((Action)o);
			else if(o instanceof Component)
				AddComponent((Component)o);			
		}
	} // AddObjects()

	public void AddActions(Action aActions[])
	{
		int i;
		
		for(i = 0; i < aActions.length; i++)
		{
			add(aActions[i]);
		}
	}
	
	public JButton add(Action aAction)
	{
		JButton button = super.add( aAction );
		
		// set after adding the action
		String ackey = (String)aAction.getValue(Action.ACTION_COMMAND_KEY);
		if (ackey != null) {
			button.setActionCommand(ackey);
		}
		
		// SHORT_DESCRIPTION becomes the tooltip only when it is non-null and non-empty.
		String htext = (String)aAction.getValue(Action.SHORT_DESCRIPTION);
		propertiesButtonForToolbar(button, htext);
		
		// The listener registers itself on the button under PPCL in its constructor; removeAll
		// later finds it there.
		ActionPropertyListener ppcl = new ActionPropertyListener(button, aAction);
		aAction.addPropertyChangeListener( ppcl );
		
		// Not focusable, so clicking a toolbar button does not take focus from the component being
		// edited.
		button.setFocusable(false);
		return button;
	}
	
	public void addSeparator() 
	{
	    // Overrides JToolBar.addSeparator, so null entries in AddObjects and JSeparator components
	    // also get the image label on Mac.
	    if (BG_TUtils.RunningOnMac()) {
	        add(new JLabel(sMacSep));
	    } else {
	        super.addSeparator();
	    }
	}
	
	public JButton AddButton(BG_TImageIcon aIcon, String aTipText)
	{
		JButton button = new JButton( aIcon );
		propertiesButtonForToolbar(button, aTipText);
		super.add(button);
		return button;		
	}
	
	public void AddComponent(Component aComp)
	{
	    // On other platforms a JButton falls through to the JComponent branch below, where only
	    // its height is forced.
	    if (BG_TUtils.RunningOnMac() && aComp instanceof JButton) {
	        JButton b = (JButton)aComp;
	        super.add(b);
	        
	        // adjust the button properties for the toolbar
	        propertiesButtonForToolbar(b, b.getToolTipText());
	        
	    } else if (aComp instanceof JSeparator) {
	        addSeparator();
	    } else if (aComp instanceof JComponent) {
			super.add(aComp);
			if (! BG_TUtils.RunningOnMac()) {
				JComponent jc = (JComponent)aComp;
				Dimension d = jc.getPreferredSize();
				// A preferred size of 80 by 22 becomes 80 by 29 and is set as preferred, minimum
				// and maximum size.
				if(d.height != PREF_HEIGHT)
				{
					d.height = PREF_HEIGHT;
					jc.setPreferredSize(d);
					jc.setMinimumSize(d);
				} // if
				jc.setMaximumSize(d);
			} else {
				// on mac the preferred size is used as maximum size
				JComponent jc = (JComponent)aComp;
				// Maximum is taken from the preferred size, and the preferred size is then set
				// explicitly so it stays fixed.
				jc.setMaximumSize(jc.getPreferredSize());
				jc.setPreferredSize(jc.getPreferredSize());
			}
		} else {
			super.add(aComp);
	    }
	}
	
	private void propertiesButtonForToolbar(AbstractButton b, String aTipText) {
		// A null or empty tip leaves any existing tooltip unchanged.
		if (aTipText != null && !aTipText.equals("")) {
			b.setToolTipText(aTipText);
		}		        
	    
	    if (BG_TUtils.RunningOnMac()) {
	        b.setFocusPainted(false);
	        b.setBorderPainted(false);
	    } else {
	        // Text is cleared so the button shows only its icon.
	        b.setText(null);
	        b.setMargin(new Insets(2, 2, 2, 2));

	        // A preferred size of 20 by 24 becomes 29 by 29, while 40 by 24 becomes 40 by 29; the
	        // result is used as preferred, minimum and maximum size.
	        Dimension d = b.getPreferredSize();
	        if(d.height != PREF_HEIGHT) {
	            d.height = PREF_HEIGHT;
	        }
	        if(d.width < PREF_WIDTH) {
	            d.width = PREF_WIDTH;
	        }
	        b.setPreferredSize(d);
	        b.setMinimumSize(d);
	        b.setMaximumSize(d);	            
	    }
	}
	
	/**
	 * Only this method notifies toolbar listeners; a plain setVisible call changes visibility
	 * without telling them.
	 */
	public void SetVisible(boolean aFlag)
	{
		super.setVisible(aFlag);
		if(aFlag)
			fireToolbarBecameVisible();
		else	
			fireToolbarBecameInvisible();
	} // SetVisible()
	
	// ##########
	// implementation of interface ItemListener
	// to act on the selected menu item
	// ##########
	
	public void itemStateChanged(ItemEvent e)
	{
		// A source that is neither kind of checkbox menu item leaves the flag false, which hides
		// the toolbar.
		boolean f = false;
		Object obj = e.getSource();
		if(obj instanceof JCheckBoxMenuItem)
			f = ((JCheckBoxMenuItem)obj).getState();
		else if(obj instanceof CheckboxMenuItem)
			f = ((CheckboxMenuItem)obj).getState();				
		
		// SetVisible is called only when visibility actually changes, so listeners are not told
		// twice.
		if(f && ! isVisible())
			SetVisible(true);
		else if(! f && isVisible())
			SetVisible(false);
	} // itemStateChanged()
	
	// ##########
	// listener interface
	// ##########
	
	public void AddToolbarListener(BG_IToolbarListener aL)
	{
		iToolbarListeners.addElement(aL);
	} // AddToolbarListener()
	
	
	public void RemoveToolbarListener(BG_IToolbarListener aL)
	{
		iToolbarListeners.removeElement(aL);
	} // RemoveToolbarListener()
	
	protected void fireToolbarBecameInvisible()
	{
		try
		{
			// An exception from one listener ends the loop, so later listeners are not notified.
			for(int i = 0; i < iToolbarListeners.size(); i++)
				iToolbarListeners.elementAt(i).ToolbarBecameInvisible(iIndex);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	} // fireToolbarBecameInvisible()


	protected void fireToolbarBecameVisible()
	{
		try
		{
			for(int i = 0; i < iToolbarListeners.size(); i++)
				iToolbarListeners.elementAt(i).ToolbarBecameVisible(iIndex);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	} // fireToolbarBecameVisible()
		   
	/**
	 * Removes all components and toolbar listeners.
	 */
	public void dispose() 
	{
		// removeAll first detaches every action listener; the listener list is then set to null.
		removeAll();
		if(iToolbarListeners != null)
		{
			iToolbarListeners.removeAllElements();
			iToolbarListeners = null;
		}
	} // dispose()

	// #####################
	// Interface BG_IFreeable
	// #####################
	
	public void BGFree()
	{
		removeAll();
		if(iToolbarListeners != null)
			iToolbarListeners.removeAllElements();
		iToolbarListeners = null;	
	} // BGFree()
	   
	// ######################################
	// Inner class ActionPropertyListener
	// ######################################
	
	private class ActionPropertyListener
		implements java.beans.PropertyChangeListener, BG_IFreeable
	{
		/**
		 * The button and action this listener links, cleared by BGFree.
		 */
		private AbstractButton iButton;
		private Action iAction;
		
		ActionPropertyListener(AbstractButton aButton, Action aAction)
		{
			iButton = aButton;
			iAction = aAction;
			// The back-reference lets removeAll find this listener from the button alone.
			iButton.putClientProperty(PPCL, this);
		}
		
		public void propertyChange(java.beans.PropertyChangeEvent p1)
		{
			String s = p1.getPropertyName();
			
			if(s.equals(Action.NAME))
			{
				// A change of the action's name clears the button text again, so the button stays
				// icon-only.
				iButton.setText(null);
			}
			else if(s.equals(Action.SMALL_ICON))
			{
				Icon icon = (Icon)p1.getNewValue();						
				iButton.setIcon(icon);
			}
		}

		public void BGFree()
		{
			try
			{
				// Breaks the link in both directions: off the action's listener list, and off the
				// button's client property and action.
				if(iAction != null)
				{
					iAction.removePropertyChangeListener(this);
				}
				if(iButton != null)
				{
					iButton.putClientProperty(PPCL, null);
					iButton.setAction(null);
				}
				iAction = null;
				iButton = null;
			}
			catch(Exception ex)
			{   
		    }
		}
		
	} // ActionPropertyListener
	
	/**
	 * 
	 * Returns the button for the given action-command.
	 * Returns null if no button exists with the given command 
	 */
	public JButton getButton(String actionCommand) {
		// Searches only direct children of the toolbar and returns the first JButton whose action
		// command equals the given one.
		JButton button = null;
		Component[] components = getComponents();
		for(int i=0;i<components.length;i++) {
			if(components[i] instanceof JButton) {
				if(actionCommand.equals(((JButton)components[i]).getActionCommand())) {
					button = (JButton)components[i];
					break;
				}
			}
		}
		
		return button;		
	}
	
	
	public void removeAll() {
	    try {
	    // Listeners are freed before super.removeAll, because afterwards getComponents no longer
	    // returns the buttons.
	    Component components[] = getComponents();
	    for(int i=0; i<components.length; i++) {
	    	if(components[i] != null && components[i] instanceof JButton) {
	    		JButton button = (JButton)components[i];
	    		Object obj = button.getClientProperty(PPCL);
	    		if( obj instanceof ActionPropertyListener){
	    			((ActionPropertyListener)obj).BGFree();
	    		}   		
	    	}
	    }
	    } catch(Exception ex) {}
	    super.removeAll();
	}

} // class BG_TToolbar
