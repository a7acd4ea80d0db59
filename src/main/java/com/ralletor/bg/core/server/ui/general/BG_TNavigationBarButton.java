/*
 * Builds a navigation-bar button whose look depends on the BG_TSystem flags. Every constructor
 * ends in initialize, which sets focus behavior and Mac client properties. With the TIGER through
 * MAVERICKS flags, the UI delegate is a BG_TDarkGradientButtonUI. That delegate is installed by
 * updateUI and replaced by setBackButtonPainted, and both pass the stored back-button flag.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * The BG_TNavigationBarButton has an unified look on different OS (Mac, Windows, Linux).
 * 
 * On Mac OS X (Mavericks and below), this button uses a BG_TDarkGradientButtonUI.
 * 
 * On Mac OS X (Yosemite and above), this button sets the segment position to only and overrides its defaults text colors.
 * 
 */
public class BG_TNavigationBarButton extends BG_TButton {
    /**
     * Remembered so that updateUI, which Swing calls again on look-and-feel changes, recreates the
     * gradient UI with the same back-button style.
     */
    private boolean mBackButtonPainted = false;


    public BG_TNavigationBarButton() {
        super();
        initialize();
    }


    public BG_TNavigationBarButton(Action a) {
        super(a);
        initialize();
    }


    public BG_TNavigationBarButton(Icon icon) {
        super(icon);
        initialize();
    }


    public BG_TNavigationBarButton(String text, Icon icon) {
        super(text, icon);
        initialize();
    }


    public BG_TNavigationBarButton(String text) {
        super(text);
        initialize();
    }


    public void setBackButtonPainted(boolean aBackStyled) {
        mBackButtonPainted = aBackStyled;
        
        if (BG_TSystem.MAC_OS_X) {
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
                setUI(new BG_TDarkGradientButtonUI(mBackButtonPainted));
            } else {
                // On the other flags the goback_template icon is set instead of installing a
                // custom UI.
                setIcon(BG_TImageIcon.LoadImageFor("goback_template"));
            }
        } else {
            setIcon(BG_TImageIcon.LoadImageFor("goback_template"));
        }
    }

    
    @Override
    public void updateUI() {
        // Overrides the look-and-feel refresh so that the older Mac flags keep the custom gradient
        // UI instead of the default delegate.
        if (BG_TSystem.MAC_OS_X) {
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
                setUI(new BG_TDarkGradientButtonUI(mBackButtonPainted));
            } else {
                super.updateUI();
            }    
        } else {
            super.updateUI();
        }
    }

    
    private void initialize() {
        if (BG_TSystem.MAC_OS_X) {
            // On Mac the button never takes keyboard focus. The newer flags also get dark gray
            // text and a single-segment textured style through client properties read by the look
            // and feel.
            setFocusable(false);
            
            if (!(BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)) {
                setForeground(new Color(63, 63, 63));
                putClientProperty("JButton.buttonType", "segmentedTextured");
                putClientProperty("JButton.segmentPosition", "only");
            }
        }
    }
}
