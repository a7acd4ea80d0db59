/*
 * A JButton that shows one icon normally and a second icon while the Alt key is held down in its
 * window, and records that state for callers through isAltDown. Window-wide key bindings flip the
 * flag and the icon together, and disabling the button puts it back to the normal icon with the
 * flag cleared.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

class JButtonAlt extends JButton {

	private Icon iIconAltUp;
	private Icon iIconAltDown;
	
	private boolean iAltDown;

	public JButtonAlt( Icon iconAltUp, Icon iconAltDown )
	{
		super( iconAltUp );
		iIconAltDown = iconAltDown;
		iIconAltUp = iconAltUp;
		listenToAltKey();
	}


	/**
	 * Associate the alt key press/release.
	 * Note : the focus must stand over the window.
	 */
	private void listenToAltKey()
	{
		// The press binding carries ALT_MASK because a pressed Alt key reports itself as a
		// modifier. The release binding has no mask, since the modifier is already gone by then.
		// Both bindings use WHEN_IN_FOCUSED_WINDOW, so they fire whatever component in the window
		// has focus.
		getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put(
				KeyStroke.getKeyStroke( KeyEvent.VK_ALT, InputEvent.ALT_MASK, false ),
				"alt_pressed"
			);
		getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put(KeyStroke.getKeyStroke("released ALT"),"alt_released");

		getActionMap().put("alt_pressed", new AbstractAction() {
				public void actionPerformed( ActionEvent event ) {
					iAltDown = true;
					setIcon( iIconAltDown );
				}
			});

		getActionMap().put("alt_released", new AbstractAction() {
				public void actionPerformed( ActionEvent event ) {
					iAltDown = false;
					setIcon( iIconAltUp );
				}
			});

	}

	public void setEnabled( boolean enabled )
	{
		if ( ! enabled )
		{
			// Clearing the flag here means a disabled button never shows or reports the alt icon,
			// even if Alt was still held.
			iAltDown = false;
			setIcon( iIconAltUp );
		}
		super.setEnabled( enabled );
	}

	public boolean isAltDown()
	{
		return iAltDown;
	}
}
