package com.ralletor.bg.core.server.ui.general;

import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * On Mac the textured button is the item; elsewhere it is wrapped in a non-floatable toolbar.
 */
public class BG_TToolbarActionButton extends BG_TToolbarItemContainer {

    private BG_TTexturedButton mButton;
    
    public BG_TToolbarActionButton() {
        this(null, null);
    }
    
    public BG_TToolbarActionButton(JPopupMenu popupMenu) {
        this();
        setPopupMenu(popupMenu);
    }
    
    /**
     * The action is set after the icon and text have been set up by this().
     */
    public BG_TToolbarActionButton(Action a) {
        this();
        mButton.setAction(a);
    }
    
    public BG_TToolbarActionButton(Icon icon) {
        this(null, icon);
    }
    
    public BG_TToolbarActionButton(String text) {
        this(text, null);
    }
    
    /**
     * Constructor for a toolbar-button.
     * Text and icon may be null. On Mac OS X a default icon is always used.
     */
    public BG_TToolbarActionButton(String text, Icon icon) {
        mButton = new BG_TTexturedButton(createAppropriateSizedIcon(icon));
        
        if (BG_TSystem.MAC_OS_X) {
            // on Mac OS the button is the item itself
            setItem(mButton);
        } else {
            // on other platforms the button is put into a toolbar
            JToolBar toolbar = new JToolBar();
            toolbar.setFloatable(false);
            toolbar.setRollover(true);
            toolbar.setOpaque(false);
            toolbar.add(mButton);
            setItem(toolbar);
        }
        setText(text);
    }
    
    public void setArrowPainted(boolean arrowPainted) {
        mButton.setArrowPainted(arrowPainted);
    }
    
    public void setPopupMenu(JPopupMenu popupMenu) {
        mButton.setPopupMenu(popupMenu);
    }
    
    public void setIcon(Icon icon) {
        mButton.setIcon(createAppropriateSizedIcon(icon));
    }
    
    /**
     * Sets the text; on Mac OS X the button itself gets no text.
     */
    public void setText(String text) {
        // The text always goes to the container; the button shows it only outside Mac.
        super.setText(text);
        if (!BG_TSystem.MAC_OS_X) {
        	mButton.setText(text);
        }
    }
     
    /**
     * On Mac the given icon is ignored and a new image is built on every call.
     */
    private Icon createAppropriateSizedIcon(Icon icon) {
        if (BG_TSystem.MAC_OS_X) {
            // create a 16 pixels high image from the default action icon
            BufferedImage im = new BufferedImage(17, 16, BufferedImage.TYPE_INT_ARGB);
            // The source image is drawn 6 pixels up on a 17x16 canvas, so its top 6 rows are cut
            // off and rows 6 to 21 fill the icon.
            im.getGraphics().drawImage(BG_TImageIcon.LoadImageFor("tool_action").getImage(), 0, - 6, null);
            return new ImageIcon(im);
        } else { 
             // on other platforms the given icon is used
            return icon;
        }
    }

}
