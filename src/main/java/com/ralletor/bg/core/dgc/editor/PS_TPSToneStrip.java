package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Strip of patches tinted with the ink color, one per tone percentage, each labelled with its value
 */

class PS_TPSToneStrip extends JComponent {

	/**
	 * the width of the strip
	 */
	private static final int STRIP_WIDTH = 420;

	/**
	 * Strip height in pixels; patches fill the rows between the top and bottom border lines.
	 */
	private static final int STRIP_HEIGHT = 36;


	/**
	 * the percentages that describe the strip's increments as a list of Double objects
	 * Use these values to draw the strips
	 */
	private ArrayList<Double> mPercentages;
	
	
	/**
	 * color to display on the strip
	 */
	private Color mColor;

	/**
	 * buffered image of strip (tintable)
	 */
	private BufferedImage mStrip;

	/**
	 * Creates the strip for the given color and percentages.
	 */
	public PS_TPSToneStrip(Color color, String colorName, ArrayList<Double> percentages) {
		this.mColor = color;
		// The caller's list is kept by reference.
		this.mPercentages = percentages;
		
		setMinimumSize(new Dimension(STRIP_WIDTH, STRIP_HEIGHT));
        setPreferredSize(new Dimension(STRIP_WIDTH, STRIP_HEIGHT)); 
        setMaximumSize(new Dimension(STRIP_WIDTH, STRIP_HEIGHT));
		
	}
	
	/**
	 * Overridden to paint the component.
	 * @param g the Graphics context
	 */
	@Override
	protected void paintComponent(Graphics g) {
		// The image is built once on first paint and then reused, so later changes to the color or
		// list are not redrawn.
		if (this.mStrip == null) {
			this.mStrip = createImage();
		}

		Graphics2D aG2 = (Graphics2D) g.create();
		
		// draw image
		aG2.drawImage(mStrip, 0, 0, null);

		aG2.dispose();

		super.paintComponent(g);
	}

	private BufferedImage createImage() {

		BufferedImage aStrip = new BufferedImage(STRIP_WIDTH, STRIP_HEIGHT, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2 = aStrip.createGraphics();
		
		g2.setColor(mColor);
		// Patch fills start at row 1 and are STRIP_HEIGHT-2 high, so the top and bottom border
		// lines stay visible.
		g2.drawRect(0, 0, STRIP_WIDTH-1, STRIP_HEIGHT-1); //border

		g2.setFont(new Font("Arial Bold", Font.PLAIN, 9));
		FontMetrics fm = g2.getFontMetrics();
		
		int xStart = 0;
		int yStart = 1;
		int height = STRIP_HEIGHT-2;
		int width = STRIP_WIDTH;
		
		int patches = mPercentages.size();

		for (int i=0; i<mPercentages.size(); i++) {
			// paint strip
			int patchWidth = width / patches;
			
			// Alpha is 255 times the percentage, for example 0.5 gives 127; the percentage must
			// lie in 0..1, otherwise Color throws.
			g2.setColor(new Color(mColor.getRed(), mColor.getGreen(), mColor.getBlue(), (int) (255 * mPercentages.get(i))));
			g2.fillRect(xStart, yStart, patchWidth, height);
		
			double perc = mPercentages.get(i);
			
			//paint label
			if (mPercentages.get(i) < 0.5) {
				g2.setColor(new Color(mColor.getRed(), mColor.getGreen(), mColor.getBlue(), 190));
			}
			else {
				g2.setColor(new Color(255, 255, 255, 190));
			}
			
			// The value is truncated, not rounded; for example, 0.999 is shown as 99.
			String label = String.valueOf((int)(100*perc));
			
			// right-align the label inside the patch
			g2.drawString(label, xStart + patchWidth - (int)fm.getStringBounds(label, g2).getWidth() - 2, fm.getAscent()+2);

			
			//next patch
			xStart += patchWidth;
			width -= patchWidth;
			patches--;
		}
		
		// cleanup
		g2.dispose();
		
		return aStrip;
		
	} //createImage

} // PS_TPSToneStrip
