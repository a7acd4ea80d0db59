/*
 * Draws tooltip text as several lines, one for each piece of the text between delimiter
 * characters. getPreferredSize does the splitting: it clears and refills iLines from the tip text,
 * using the component's own delimiters when it is a BG_TMultiLineToolTip and a newline otherwise,
 * and sizes the box to the widest line plus insets. paint then draws the lines stored there, so it
 * depends on getPreferredSize having run first and draws nothing while the list is empty.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * Implementation of a UI (user interface) that is responsible of creating a simple JToolTip which will show a tooltip with
 * multiple lines of text.  The usual JToolTip (that uses a default UI) is not capable of doing this.
 */
class BG_TMultiLineToolTipUI extends BasicToolTipUI {

    // ****************************************************************
    // Class Members
    // ****************************************************************

    private Insets iInsets = new Insets( 2, 3, 2, 3 );
    /**
     * Filled by getPreferredSize and read by paint; it is shared state between the two calls.
     */
    private ArrayList<String> iLines = new ArrayList<String>();

    // ****************************************************************
    // Overriden methods
    // ****************************************************************

    /*
     * (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicToolTipUI#paint(java.awt.Graphics,
     * javax.swing.JComponent)
     */
    public void paint( final Graphics aG, final JComponent aC ) {
        if ( this.iLines.isEmpty() ) {
            return;
        }

        final Dimension dim = aC.getSize();

        aG.setColor( aC.getBackground() );
        aG.fillRect( 0, 0, dim.width, dim.height );

        final int fontHeight = aG.getFontMetrics().getHeight();
        int y = aG.getFontMetrics().getAscent();

        // Applies the desktop's text anti-aliasing hints when the toolkit supplies them, so
        // tooltip text matches other text on the desktop.
        final Map desktopHints = ( Map )( Toolkit.getDefaultToolkit().getDesktopProperty( "awt.font.desktophints" ) );

        if ( desktopHints != null ) {
            ( ( Graphics2D )aG ).addRenderingHints( desktopHints );
        }

        // Text starts 3 pixels from the left, the same value as the left inset, and the baseline
        // is moved down by the top inset.
        int x = 3;
        y += this.iInsets.top;

        aG.setColor( aC.getForeground() );

        for ( final Iterator<String> i = this.iLines.iterator(); i.hasNext(); ) {

            aG.drawString( i.next(), x, y );
            y += fontHeight;
        }

    }

    /*
     * (non-Javadoc)
     * @see javax.swing.plaf.ComponentUI#getPreferredSize(javax.swing.JComponent)
     */
    public Dimension getPreferredSize( final JComponent aC ) {
        // Clearing first means each size query rebuilds the lines from the current tip text
        // instead of appending to the previous ones.
        this.iLines.clear();

        Dimension sz = new Dimension( 0, 0 );
        final String text = ( ( JToolTip )aC ).getTipText();

        if ( text != null && !text.isEmpty() ) {
            String delimiters = "\n";

            if ( aC instanceof BG_TMultiLineToolTip ) {
                delimiters = ( ( BG_TMultiLineToolTip )aC ).getDelimiters();
            }

            final FontMetrics fm = aC.getFontMetrics( aC.getFont() );
            int maxWidth = 0;

            try {
                // Every character in the delimiter string is a separator, and empty tokens are
                // skipped; for example, a, newline, newline, b gives two lines, a and b.
                final StringTokenizer tokens = new StringTokenizer( text, delimiters, false );

                while ( tokens.hasMoreTokens() ) {
                    String token = tokens.nextToken();

                    this.iLines.add( token );
                    maxWidth = Math.max( maxWidth, SwingUtilities.computeStringWidth( fm, token ) );

                }

            } catch ( final Throwable t ) {
                t.printStackTrace();
            }

            maxWidth += this.iInsets.left + this.iInsets.right;
            // For example, with a font height of 15 and three lines, the height is 45 plus 2 plus
            // 2, which is 49, and the width is the widest line plus 6.
            final int height = fm.getHeight() * this.iLines.size() + this.iInsets.top + this.iInsets.bottom;

            sz = new Dimension( maxWidth, height );
        }

        return sz;
    }
}
