/*
 * A fixed-size label that paints one of four looks: a colour swatch (32x19), a scaled image, an
 * empty box crossed by a red diagonal, or a box holding a "?" for a missing item. The other three
 * are 32x32. Each setter changes the type and repaints, and paintComponent switches on that type.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

class MyPatch extends JLabel
{
	private static final int SMALL_SIZE = 12;
	private static final int LARGE_SIZE = 32;

	private static final int RECT_WIDTH =		32;
	private static final int RECT_HEIGHT =		19;

	private enum PatchType { EMPTY, IMAGE, RECT, MISSING }

	private ImageIcon iIcon;
	private Color iColor;
	private PatchType iType;

	MyPatch()
	{
		setEmpty();
	}

	MyPatch( Color color )
	{
		setColor( color );
	}

	void setEmpty()
	{
		iType = PatchType.EMPTY;
		repaint();
	}

	void setMissing() {
		iType = PatchType.MISSING;
		repaint();
	}

	/**
	 * Show the image, scaled to the patch width.
	 */
	void setImage( Image image )
	{
		iType = PatchType.IMAGE;
		// Scales the image to 2 pixels less than the patch width, leaving room for the border; the
		// height of -1 keeps the aspect ratio.
		Image scaledImage = image.getScaledInstance( getDim().width-2, -1, Image.SCALE_SMOOTH );
		iIcon = new ImageIcon( scaledImage );

		repaint();
	}

	/**
	 * Fill the patch with the given color.
	 */
	void setColor( Color color )
	{
		iType = PatchType.RECT;
		iColor = color;
		repaint();
	}

	/**
	 * Swing override
	 */
	public Dimension getPreferredSize() { return getDim(); }
	public Dimension getMinimumSize() {  return getDim();  }
	public Dimension getMaximumSize() {  return getDim();  }

	private Dimension getDim()
	{
		// Only colour swatches are rectangular; every other type uses a 32x32 square.
		if (iType == PatchType.RECT) return new Dimension( RECT_WIDTH, RECT_HEIGHT );
		else return new Dimension( LARGE_SIZE, LARGE_SIZE );
	}

	public void paintComponent( Graphics g )
	{
		// The caller's colour is saved so it can be put back once the painting is done.
		Color theColorToRestore = g.getColor();
		if (isOpaque())
		{
			g.setColor( getBackground() );
			g.fillRect( 0, 0, getWidth(), getHeight());
		}
		Dimension dim = getDim();
		if (iType == PatchType.EMPTY)
		{
			//EMPTY
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, dim.width, dim.height);
			g.setColor(Color.RED);
			// Three adjacent one-pixel lines draw a thick red diagonal from the bottom-left to the
			// top-right.
			g.drawLine(0, dim.height-2, dim.width-2, 0);
			g.drawLine(0, dim.height-1, dim.width-1, 0);
			g.drawLine(1, dim.height-1, dim.width-1, 1);
			g.setColor(Color.BLACK);
			g.drawRect(0, 0, dim.width-1, dim.height-1);
		}
		else if (iType == PatchType.MISSING)
		{
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, dim.width, dim.height);

			//MISSING
			g.setColor(Color.BLACK);
			Font font = g.getFont();
			g.setFont( new Font(font.getFamily(), Font.BOLD, 2*font.getSize()));
			FontMetrics fm = getFontMetrics( getFont() );
			int w = fm.stringWidth("?");
			int h = fm.getHeight();
			int padx = 4;
			// The "?" is centred horizontally after a 4-pixel adjustment. Its baseline sits at
			// height minus half the spare space, which places the glyph roughly in the middle
			// vertically.
			g.drawString("?", (dim.width-(w+padx))/2, dim.height-(dim.height-h)/2);

			// a basic patch
			g.setColor(Color.BLACK);
			g.drawRect(0, 0, dim.width-1, dim.height-1);
		}
		else if (iType == PatchType.IMAGE)
		{
			// image patch
			int width = iIcon.getIconWidth();
			int height = iIcon.getIconHeight();

			// Center the picture
			int x = 1 + (dim.width-2-width)/2;
			// The image is centred inside the 1-pixel border. A 30x20 image gives x = 1+(30-30)/2
			// = 1 and y = 1+(30-20)/2 = 6.
			int y = 1 + (dim.height-2-height)/2;

			// white background
			g.setColor(Color.WHITE);
			g.fillRect(x-1,y-1,width+1,height+1);

			// paint the picture
			g.drawImage(iIcon.getImage(), x, y, null);

			// black border
			g.setColor(Color.BLACK);
			// The white fill and the black frame both start one pixel outside the image, framing
			// it tightly rather than the whole patch.
			g.drawRect(x-1,y-1,width+1,height+1);
		}
		else
		{
			// The RECT case: the whole patch is filled with the colour and given a grey outline.
			g.setColor(iColor);
			g.fillRect(0, 0, dim.width, dim.height);
			g.setColor(Color.GRAY);
			g.drawRect(0, 0, dim.width-1, dim.height-1);
		}

		g.setColor(theColorToRestore);
	}

}
