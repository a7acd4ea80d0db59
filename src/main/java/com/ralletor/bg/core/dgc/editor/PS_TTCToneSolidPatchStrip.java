/*
 * Paints a fixed 260 by 76 pixel gauge for one ink's solid patch: a grey 75 to 100 scale above a
 * strip filled with the ink colour, tick marks on both strip edges, a white fade over the left
 * end, the capitalised ink name, and a dark circle around the SOLID end. All geometry comes from
 * the three size constants, so changing one moves labels, ticks and circle together. The
 * constructor sets minimum, preferred and maximum size to the same value so layouts cannot stretch
 * it. paintComponent redraws everything on each call from the colour and name stored at
 * construction.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Draws a color strip for solid tone test chart patches.
 * 
 */
class PS_TTCToneSolidPatchStrip extends JComponent {
	/**
	 * Width of the coloured strip itself, excluding the insets.
	 */
	private static final int STRIP_WIDTH = 230;
	private static final int STRIP_HEIGHT = 36;
	/**
	 * The top and bottom insets hold the scale labels and the circle; the right inset lets the
	 * circle extend past the strip.
	 */
	private static final Insets INSETS = new Insets(20, 0, 20, 30);

	private Color mColor;
	private String mName;

	public PS_TTCToneSolidPatchStrip(Color color, String inkName) {
		mColor = color;
		// Capitalises only the first character; inkName must be non-null and non-empty, because
		// substring(0, 1) throws on an empty string.
		mName = inkName.substring(0, 1).toUpperCase() + inkName.substring(1);
		// Gives (230 + 0 + 30) by (36 + 20 + 20), that is 260 by 76 pixels.
		setMinimumSize(new Dimension(STRIP_WIDTH + INSETS.left + INSETS.right, STRIP_HEIGHT + INSETS.top
				+ INSETS.bottom));
		setPreferredSize(new Dimension(STRIP_WIDTH + INSETS.left + INSETS.right, STRIP_HEIGHT + INSETS.top
				+ INSETS.bottom));
		setMaximumSize(new Dimension(STRIP_WIDTH + INSETS.left + INSETS.right, STRIP_HEIGHT + INSETS.top
				+ INSETS.bottom));
	}

	/**
	 * Executes the painting of the component
	 * {@inheritDoc}
	 */
	@Override
	protected void paintComponent(Graphics g) {
		// Paints on a copy so the font, stroke, hints and paint set below do not leak into the
		// caller's context.
		Graphics2D g2d = (Graphics2D) g.create();

		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		// Hash marks
		final int hashMarksSpace = 10;
		final Font hashFont = new Font("Arial Bold", Font.PLAIN, 9);
		g2d.setFont(hashFont);
		g2d.setColor(new Color(128, 128, 128));

		FontMetrics metrics = g2d.getFontMetrics();
		// With these constants first = 10, last = 230 - 10 - 35 = 185 and spacing = 175 / 5 = 35,
		// so the six labels sit at x = 10, 45, 80, 115, 150 and 185.
		final int firstHashMarkX = INSETS.left + hashMarksSpace;
		final int lastHashMarkX = STRIP_WIDTH - hashMarksSpace - 35; // Adjust for SOLID caption
		final int hashMarkDistance = (lastHashMarkX - firstHashMarkX) / 5;

		int baseCharXPos = firstHashMarkX;
		// Places the baseline one descent above the strip's top edge, so the labels sit inside the
		// 20-pixel top inset.
		final int baseCharYPos = INSETS.top - metrics.getDescent();
		String num = "75";
		// Subtracts half the string width so each label is centred on its tick.
		int strWidth = (int) (metrics.getStringBounds(num, g2d).getWidth() / 2);
		g2d.drawString(num, baseCharXPos - strWidth, baseCharYPos);
		baseCharXPos += hashMarkDistance;
		num = "80";
		strWidth = (int) (metrics.getStringBounds(num, g2d).getWidth() / 2);
		g2d.drawString(num, baseCharXPos - strWidth, baseCharYPos);
		baseCharXPos += hashMarkDistance;
		num = "85";
		strWidth = (int) (metrics.getStringBounds(num, g2d).getWidth() / 2);
		g2d.drawString(num, baseCharXPos - strWidth, baseCharYPos);
		baseCharXPos += hashMarkDistance;
		num = "90";
		strWidth = (int) (metrics.getStringBounds(num, g2d).getWidth() / 2);
		g2d.drawString(num, baseCharXPos - strWidth, baseCharYPos);
		baseCharXPos += hashMarkDistance;
		num = "95";
		strWidth = (int) (metrics.getStringBounds(num, g2d).getWidth() / 2);
		g2d.drawString(num, baseCharXPos - strWidth, baseCharYPos);
		baseCharXPos += hashMarkDistance;
		num = "100";
		strWidth = (int) (metrics.getStringBounds(num, g2d).getWidth() / 2);
		g2d.drawString(num, baseCharXPos - strWidth, baseCharYPos);
		baseCharXPos += hashMarkDistance;
		num = "SOLID";
		// Uses the full width, so SOLID ends flush with the strip's right edge at x = 230 instead
		// of being centred.
		strWidth = (int) (metrics.getStringBounds(num, g2d).getWidth());
		g2d.drawString(num, INSETS.left + STRIP_WIDTH - strWidth, baseCharYPos);

		// Background image
		g2d.setColor(mColor);
		g2d.fillRect(INSETS.left, INSETS.top, STRIP_WIDTH, STRIP_HEIGHT);

		// Create stripe markers
		final int markerHeightLong = 6;
		final int markerHeightShort = 4;
		g2d.setColor(new Color(255, 255, 255, 190));

		int baseXPos = firstHashMarkX;
		int baseYPos = INSETS.top;

		// Six long ticks at the label positions 10 to 185, on the top and bottom edges; the bottom
		// tick ends at STRIP_HEIGHT - 1 so it stays inside the filled rectangle.
		for (int i = 0; i < 6; ++i) {
			g2d.drawLine(baseXPos, baseYPos, baseXPos, baseYPos + markerHeightLong);
			g2d.drawLine(baseXPos, baseYPos + STRIP_HEIGHT - 1 - markerHeightLong, baseXPos, baseYPos
					+ STRIP_HEIGHT - 1);
			baseXPos += hashMarkDistance;
		}

		// 35 / 5 = 7, so the two fine scales add ticks at 115, 122, 129, 136, 143 (from the 90
		// mark) and at 150 to 178 (from the 95 mark).
		int miniHashMarkDistance = hashMarkDistance / 5;

		baseXPos = firstHashMarkX + hashMarkDistance * 3;
		baseYPos = INSETS.top;
		for (int i = 0; i < 5; i++) {
			g2d.drawLine(baseXPos, baseYPos, baseXPos, baseYPos + markerHeightShort);
			g2d.drawLine(baseXPos, baseYPos + STRIP_HEIGHT - 1 - markerHeightShort, baseXPos, baseYPos
					+ STRIP_HEIGHT - 1);
			baseXPos += miniHashMarkDistance;
		}

		baseXPos = firstHashMarkX + hashMarkDistance * 4;
		baseYPos = INSETS.top;
		for (int i = 0; i < 5; i++) {
			g2d.drawLine(baseXPos, baseYPos, baseXPos, baseYPos + markerHeightShort);
			g2d.drawLine(baseXPos, baseYPos + STRIP_HEIGHT - 1 - markerHeightShort, baseXPos, baseYPos
					+ STRIP_HEIGHT - 1);
			baseXPos += miniHashMarkDistance;
		}

		// Fade out the left part of the strip
		final Paint overlayPaint = new GradientPaint(0.0f, 0.0f, new Color(255, 255, 255, 190),
				76.0f, 0.0f, new Color(255, 255, 255, 0));
		// The gradient runs from x = 0 to x = 76 and is acyclic, so pixels from 76 up to the
		// 115-pixel fill width receive the fully transparent end colour and stay unchanged.
		g2d.setPaint(overlayPaint);
		g2d.fillRect(0, 0, 115, getHeight());

		// Write strip name
		g2d.setColor(Color.WHITE);

		// Right-aligns the name 2 pixels inside the strip's bottom-right corner.
		strWidth = (int) metrics.getStringBounds(mName, g2d).getWidth();
		g2d.drawString(mName, INSETS.left + STRIP_WIDTH - strWidth - 2, INSETS.top + STRIP_HEIGHT
				- metrics.getDescent() - 2);

		// Draw a circle to indicate the solid patch.
		int circleSize = STRIP_HEIGHT + INSETS.top + INSETS.bottom - 4;
		g2d.setColor(Color.DARK_GRAY);
		g2d.setStroke(new BasicStroke(2.0f));
		// Turns on pure stroke control and antialiasing only here, so they apply to the oval
		// alone.
		g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// circleSize = 36 + 20 + 20 - 4 = 72, so the oval spans x = 178 to 250 and y = 2 to 74,
		// enclosing the 100 tick and the SOLID caption.
		g2d.drawOval(INSETS.left + STRIP_WIDTH + INSETS.right - circleSize - 10, 2, circleSize,
				circleSize);

		g2d.dispose();
		super.paintComponent(g2d);
	}
}
