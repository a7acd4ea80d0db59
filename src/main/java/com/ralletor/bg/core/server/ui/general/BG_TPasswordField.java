/*
 * A password field that shows a gray placeholder while it is empty. initialize, called by every
 * constructor, picks the platform behavior. On Mac OS X outside JRE 6 and 7 it makes the field
 * non-opaque and wraps the border in a BorderAdapter, which paintComponent detects so it can fill
 * the background itself. Elsewhere it installs a focus handler that selects all text when focus
 * arrives by keyboard traversal.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import javax.swing.JPasswordField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.Document;

public class BG_TPasswordField extends JPasswordField implements BG_IInsetable
{
    /**
     * Null or empty disables the placeholder.
     */
    private String mPlaceholderText;

    public BG_TPasswordField()
    {
        initialize();
    }

    public BG_TPasswordField(Document document, String text, int columns)
    {
        super(document, text, columns);
        initialize();
    }

    public BG_TPasswordField(int columns)
    {
        super(columns);
        initialize();
    }

    public BG_TPasswordField(String text, int columns)
    {
        super(text, columns);
        initialize();
    }

    public BG_TPasswordField(String text)
    {
        super(text);
        initialize();
    }
    
    public void setPlaceholderText(String placeholderText)
    {
        mPlaceholderText = placeholderText;
        // Repaints so the new placeholder shows at once.
        repaint();
    }

    public String getPlaceholderText()
    {
        return mPlaceholderText;
    }

	public Insets getInsetableMarginInsets()
	{
		// Mac OS X reports 3 pixels of margin on each side; other platforms return null.
		return BG_TSystem.MAC_OS_X ? new Insets(0, 3, 0, 3) : null;
	}

	protected void paintComponent(Graphics graphics)
	{
        Border border = getBorder();
        // Only borders installed by initialize are BorderAdapters, so other fields keep the
        // default background painting.
        if (border instanceof BG_TPasswordField.BorderAdapter)
        {
        	Insets insets = ((BG_TPasswordField.BorderAdapter)border).getOutsideBorder().getBorderInsets(this);
        	int x = insets.left - 2;
        	int y = insets.top - 2;
        	// The fill covers the area inside the outer border, grown by 2 pixels on each side;
        	// for example, a 100-wide field with side insets of 3 gives x of 1 and a width of 98.
        	int width = getWidth() - insets.left - insets.right + 4;
        	int height = getHeight() - insets.top - insets.bottom + 4;
        	
    		if (BG_TSystem.MAC_OS_X)
        	{
    			// At a scale factor of 2, a float rectangle inset by 1.5 on each side is filled
    			// instead of the integer one.
    			if (2 == BG_TSwingUtilities.getScaleFactor(graphics))
    			{
    	        	graphics.setColor(getBackground());
    	    		((Graphics2D)graphics).fill(new Rectangle2D.Float(x + 1.5f, y + 1.5f, width - 3, height - 3));    				
    			}
    			else
    			{
	        		graphics.setColor(getBackground());
	        		graphics.fillRect(x, y, width, height);
    			}
        	}
        	else
        	{
        		graphics.setColor(getBackground());
        		graphics.fillRect(x, y, width, height);
        	}
        }        

		// The background is painted first, then the text, then the placeholder on top.
		super.paintComponent(graphics);
		paintPlaceholderText(graphics);
	}
	
    private void initialize()
    {
		if (BG_TSystem.MAC_OS_X)
	    {
	        // The adapter border and the non-opaque setting apply only outside JRE 6 and 7; on
	        // those runtimes the standard look is kept.
	        if (!BG_TSystem.JRE6 && !BG_TSystem.JRE7)
            {
             	setOpaque(false);
            	// The original border becomes the outer part, and an empty border adds 1 pixel at
            	// top and bottom and 2 at the left.
            	setBorder(new BorderAdapter(getBorder(), new EmptyBorder(1, 2, 1, 0)));
            }
	    }
		else
		{
			addFocusListener(new FocusHandler());
		}    	
    }
    
    private void paintPlaceholderText(Graphics g)
    {
        if ((null == mPlaceholderText) || mPlaceholderText.isEmpty())
        {
            return;
        }

        // The placeholder is drawn only while the field holds no characters.
        char password[] = getPassword();
        if ((null != password) && (password.length != 0))
        {
            return;
        }

        // A copy of the graphics is used so the hints, font, color and clip do not leak to the
        // caller; the copy is disposed at the end.
        Graphics2D g2d = (Graphics2D)g.create();
        // Desktop font hints, when the toolkit provides them, make the placeholder render like
        // ordinary text.
        Map map = (Map)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if (null != map)
        {
            g2d.addRenderingHints(map);
        }
        
        g2d.setFont(getFont());
        g2d.setColor(Color.GRAY);

        int x = 0;
        int y = 0;
        
        Border border = getBorder();
        if (null != border)
        {
            Insets insets = border.getBorderInsets(this);
        
            if (null != insets)
            {
                x += insets.left;
                y += insets.top;
                int width = getWidth() - insets.left - insets.right;
                int height = getHeight() - insets.top - insets.bottom;
                
                g2d.clipRect(insets.left, insets.top, width, height);                
            }
        }
        
        Dimension size = getSize();
        Dimension preferredSize = getPreferredSize();
        // Extra height beyond the preferred height is split evenly; for example, a 30-high field
        // with a preferred height of 22 moves the text down 4.
        if (size.height > preferredSize.height)
        {
            y += (size.height - preferredSize.height) / 2;
        }

        FontMetrics fontMetrics = g2d.getFontMetrics(getFont());
        int ascent = fontMetrics.getAscent();
        
        // drawString takes a baseline, so the ascent is added to the top position.
        g2d.drawString(mPlaceholderText, x, y + ascent);
        g2d.dispose();
    }

    /**
     * Marker type that lets paintComponent recognize, through instanceof, the borders set by
     * initialize.
     */
    private class BorderAdapter extends CompoundBorder
    {
		public BorderAdapter(Border one, Border two)
		{
			super(one, two);
		}
    }

    private class FocusHandler extends FocusAdapter
    {
		public void focusGained(FocusEvent he)
		{
			try
			{
				// getCause is looked up by reflection; if it is absent or fails, the exception is
				// swallowed and nothing is selected.
				Object cause = he.getClass().getMethod("getCause", (Class[])null).invoke(he, (Object[])null);
				// Only focus gained by forward or backward traversal selects all; other causes
				// leave the caret as it is.
				if ("TRAVERSAL_FORWARD".equals(cause.toString()) || "TRAVERSAL_BACKWARD".equals(cause.toString()))
				{
					selectAll();
				}
			}
			catch (Exception e)
			{ /* ignore */ }
		}
	};
}
