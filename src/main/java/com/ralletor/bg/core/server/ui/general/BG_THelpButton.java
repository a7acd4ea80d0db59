/*
 * Help button shown in the native help style on Mac OS X and as a borderless, hand-cursor icon
 * button elsewhere. On Mac OS X the constructor picks a vertical paint offset from the BG_TSystem
 * version flags, and paint shifts the graphics by that offset around the normal painting.
 * getInsetableMarginInsets gives margin insets only on Mac OS X.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * Help button: the native help button style on Mac OS X, a help icon elsewhere. Can also be used in dialogs.
 */
public class BG_THelpButton extends JButton implements BG_IInsetable {
	
    /**
     * Pixels to shift painting vertically; -1 draws one pixel higher. Stays 0 off Mac OS X.
     */
    private int mVerticalOffset = 0; 
    
    public BG_THelpButton() {
        super();
        
        if (BG_TSystem.MAC_OS_X) {
            putClientProperty("JButton.buttonType", "help"); //$NON-NLS-1$ //$NON-NLS-2$
            
            // The version flags choose the offset: -1 for the TIGER to MAVERICKS and SIERRA to
            // MOJAVE groups, 0 for every other case.
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD
                    || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
                mVerticalOffset = -1;
            } else if (BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN) {
                mVerticalOffset = 0;
            } else if (BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE) {
                mVerticalOffset = -1;
            } else if (BG_TSystem.CATALINA || BG_TSystem.BIG_SUR || BG_TSystem.MONTEREY || BG_TSystem.VENTURA || BG_TSystem.SONOMA) {
                mVerticalOffset = 0;
            } else {
                mVerticalOffset = 0;
            }
        } else {
            setIcon(BG_TImageIcon.LoadImageFor("help-button"));  //$NON-NLS-1$
            setBorderPainted(false);
            setContentAreaFilled(false);
            setBorder(BorderFactory.createEmptyBorder());
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setFocusable(false);
        }
    }
	
	@Override
	public void paint(Graphics g) {
	    if (mVerticalOffset != 0) {
	        g.translate(0, mVerticalOffset);
	    }
	    
	    super.paint(g);
	    
	    // Undoes the shift so code that paints with the same Graphics afterwards is not offset.
	    if (mVerticalOffset != 0) {
	        g.translate(0, -mVerticalOffset);
	    }
	}
	
    @Override
    public Insets getInsetableMarginInsets() {
        // Returns null off Mac OS X, where no margin insets are given.
        if (BG_TSystem.MAC_OS_X) {
            return new Insets(3, 3, 4, 4);
        } else {
            return null;
        }
    }
}
