/*
 * Shows the text as an HTML anchor while the mouse is over it and as plain text otherwise, and
 * turns each mouse click into an ActionEvent for the one listener that is set.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 *  Label shown as a hyperlink that reports clicks to its action listener.
 */

class PS_THyperLinkLabel 
    extends JLabel 
{
    /**
     * Holds at most one listener; while it is null, clicks are ignored.
     */
    private ActionListener mActionListener = null;

    // Event ID
    public final static int kHyperlinkClickedEventID = 1;

    //------------------------------------------------------
    
    public PS_THyperLinkLabel(final String inText) {
        super(inText);
        
        this.setForeground(Color.BLUE.darker());
        this.setCursor(new Cursor(Cursor.HAND_CURSOR));
        this.addMouseListener(new MouseAdapter() {
            
            public void mouseClicked(MouseEvent e) {
                if (mActionListener != null) {
                    ActionEvent event = new ActionEvent(this, kHyperlinkClickedEventID ,"Clicked" );
                    mActionListener.actionPerformed(event);
                }
            }

            public void mouseExited(MouseEvent e) {
                PS_THyperLinkLabel.this.setText(inText);
            }

            public void mouseEntered(MouseEvent e) {
                // The anchor markup exists only while hovering; mouseExited puts back the exact
                // constructor text.
                PS_THyperLinkLabel.this.setText("<html><a href=''>" + inText + "</a></html>");
            }
        });
    }
    
    //------------------------------------------------------
    
    public void setActionListener(ActionListener inActionListener) {
        // Replaces any earlier listener, and null turns click reporting off.
        mActionListener = inActionListener;
    }    
    
}
