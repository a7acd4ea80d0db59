/*
 * A JLabel that behaves like a hyperlink: a hand cursor, and on hover the text turns purple and is
 * underlined, then goes back to grey and the plain caption when the mouse leaves.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

class LinkLabel extends JLabel
{
    String iCaption;

    public LinkLabel(String text)
    {
        super(text);
        makeLink();
    }

    public LinkLabel(String text, ImageIcon icon)
    {
        super(text, icon, JLabel.LEADING);
        makeLink();
    }

    public LinkLabel(ImageIcon icon)
    {
        super(icon);
        makeLink();
    }

    void makeLink()
    {
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter()
                         {
                             public void mouseEntered(MouseEvent event)
                             {
                                 // The plain text is saved before it is wrapped, so on exit the
                                 // label gets back "Help" rather than "<html><u>Help</u></html>".
                                 // For an icon-only label the text is null, so only the colour
                                 // changes.
                                 iCaption = getText();
                                 setForeground(new Color(146, 76, 148));
                                 if (iCaption != null) setText("<html><u>" + iCaption + "</u></html>");
                             }

                             public void mouseExited(MouseEvent event)
                             {
                                 setForeground(new Color(55, 66, 70));
                                 setText(iCaption);
                             }
                         }
        );
    }
}
