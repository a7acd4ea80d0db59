package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * A tabbed pane that customizes to the active system.
 */
public class BG_TTabbedPane extends JTabbedPane {

    // the gap and spacing between the tabs, depending on the platform
    private int mGap;
    /**
     * Both values are set by initialize, which every constructor calls.
     */
    private int mSpacing;
    
    /** Creates a tabbed pane. */
    public BG_TTabbedPane() {
        super();
        initialize();
    }
    
    /** Creates a tabbed pane. */
    public BG_TTabbedPane(int tabPlacement, int tabLayoutPolicy) {
        super(tabPlacement, tabLayoutPolicy);
        initialize();
    }

    /** Creates a tabbed pane. */
    public BG_TTabbedPane(int tabPlacement) {
        super(tabPlacement);
        initialize();
    }

    /**
     * Overwritten to ensure that the preferred size is wide enough to show all tabs.
     * This prevents dropping hidden tabs to a next line.
     */
    @Override
    public Dimension getPreferredSize() {

    	// getGraphics is null until the pane is displayable, so super's size is returned
    	// unchanged.
    	Dimension preferredSize = super.getPreferredSize();
        Graphics g = this.getGraphics();
        if (g == null) {
        	return preferredSize;
        }

    	FontMetrics fm = g.getFontMetrics();
    	int minimumTabAreaWidth = 0;

    	// Only title text widths are summed; icons and tab components are not counted. Example on
    	// Mac with titles 40, 50 and 60 px wide: 150+2*32+30=244.
    	for ( int index = 0;index < this.getTabCount();index++ ) {
    		minimumTabAreaWidth += fm.getStringBounds( this.getTitleAt(index), g ).getWidth();
    	}

    	if (this.getTabCount() > 1) {
    		minimumTabAreaWidth += mGap*(this.getTabCount()-1);
        }

    	minimumTabAreaWidth += mSpacing;

        preferredSize.width = Math.max(preferredSize.width, minimumTabAreaWidth);
    	return preferredSize;
    }

    //******************************** PRIVATE ********************************
    
    private void initialize() {
    	
    	if (BG_TSystem.MAC_OS_X) {
    		
    		mGap = 32;
    		mSpacing = 30;
    		
    		setBorder(new EmptyBorder(-1,-8,-11,-8));
    		
    		// ... adapt tab color to active status
            if (!BG_TSystem.TIGER && !BG_TSystem.LEOPARD && !BG_TSystem.SNOW_LEOPARD && !BG_TSystem.LION && 
            		!BG_TSystem.MOUNTAIN_LION && !BG_TSystem.MAVERICKS) {
                // The flags cover Mac OS X versions through Mavericks, so the listener is added
                // only on later versions.
                addPropertyChangeListener("Frame.active", new PropertyChangeHandler());
            }
    	} else {
    		mGap = 14;
    		mSpacing = 0;
    	}
    }
    
    /** 
    Updates the tab color for inactive frames. 
    */
    private class PropertyChangeHandler implements PropertyChangeListener {
        
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            
            String propName = evt.getPropertyName();
            if ("Frame.active".equals(propName)) {  
                Boolean isActive = (Boolean)evt.getNewValue();
                // An inactive frame gets an explicit copy of the UI foreground color. An active
                // frame, or a null value, clears the color again with setForeground(null).
                if (isActive != null && Boolean.FALSE.equals(isActive)) {
                    Color fgColor = UIManager.getColor("TabbedPane.foreground");
                    Color lightColor = new Color(fgColor.getRed(), fgColor.getGreen(), fgColor.getBlue(), fgColor.getAlpha());
                    BG_TTabbedPane.this.setForeground(lightColor);
                } else {
                    BG_TTabbedPane.this.setForeground(null);
                }
            }
        }
    }
}
