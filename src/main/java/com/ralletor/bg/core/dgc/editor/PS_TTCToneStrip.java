package com.ralletor.bg.core.dgc.editor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.Format;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * A Strip that represents a tone curve of one ink for a test chart.
 */
class PS_TTCToneStrip extends JComponent {
	/**
	 * Drawn with SrcAtop, this half-transparent white lightens only pixels the strip already
	 * painted.
	 */
	private static final Color DISABLED_MASK_COLOR = new Color(255, 255, 255, 128);

	/**
	 * Total width of the strip
	 */
	private static final int STRIP_WIDTH = 745;
	/**
	 * Total height of the strip
	 */
	private static final int STRIP_HEIGHT = 36;
	/**
	 * The backdrop polygons are this wide
	 */
	private static final int BACKDROP_WIDTH = 50;

	private Color mColor;
	private String mInkName;
	/**
	 * Holds three formatted strings; createImage reads indexes 0 to 2.
	 */
	private ArrayList<String> mDesiredValues;

	/**
	 * Cached rendering of the strip; null means it is rebuilt on the next paint.
	 */
	private BufferedImage mStrip;
	private Format mFormat;

	public PS_TTCToneStrip(Color color, String inkName, Format format) {
		mColor = color;
		// inkName must be non-empty: substring(0, 1) throws on an empty string.
		mInkName = inkName.substring(0, 1).toUpperCase() + inkName.substring(1);
		mFormat = format;
		mDesiredValues = new ArrayList<String>();
		// "--" is shown at each of the three positions until setValues is called.
		mDesiredValues.add("--");
		mDesiredValues.add("--");
		mDesiredValues.add("--");
		setMinimumSize(new Dimension(STRIP_WIDTH, STRIP_HEIGHT));
		setPreferredSize(new Dimension(STRIP_WIDTH, STRIP_HEIGHT));
		setMaximumSize(new Dimension(STRIP_WIDTH, STRIP_HEIGHT));
	}

	/**
	 * Change the desired values of the strip
	 * 
	 * @param values
	 *          a new list with three desired values
	 */
	public void setValues(ArrayList<Number> values) {
		// Invalidate the image to force a redraw
		mStrip = null;
		// values needs at least three entries: createImage reads the first three and throws on
		// fewer. Any further entries are formatted but never drawn.
		mDesiredValues = new ArrayList<String>(values.size());
		for (Number i : values) {
			mDesiredValues.add(mFormat.format(i));
		}
		repaint();
	}

	/**
	 * Executes the painting of the component
	 * {@inheritDoc}
	 */
	@Override
	protected void paintComponent(Graphics g) {
		// Only create the backdrop when needed
		if (mStrip == null) {
			// Only setValues clears the cache; colour, name and size stay fixed after
			// construction.
			mStrip = createImage();
		}

		Graphics2D g2d = (Graphics2D) g.create();

		// Draw the image created before
		g2d.drawImage(mStrip, 0, 0, null);

		// If the component is disabled,
		// draw a transparent overlay over it.
		if (!isEnabled()) {
			g2d.setComposite(AlphaComposite.SrcAtop);
			g2d.setColor(DISABLED_MASK_COLOR);
			g2d.fillRect(0, 0, getWidth(), getHeight());
		}
		g2d.dispose();
		super.paintComponent(g);
	}

	/**
	 * Create the complete strip, except the transparent overlay for a disabled
	 * component. If desired values change, this image is invalidated and
	 * recreated on the next paint().
	 * 
	 * @return the complete tone curve strip
	 */
	private BufferedImage createImage() {
		BufferedImage image = new BufferedImage(STRIP_WIDTH, STRIP_HEIGHT, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		// Create background image for ink
		final Paint gradientPaint = new GradientPaint(0.0f, 0.0f, Color.WHITE, STRIP_WIDTH, 0.0f,
				mColor);
		g2d.setPaint(gradientPaint);
		g2d.fillRect(0, 0, STRIP_WIDTH, STRIP_HEIGHT);

		// Create hash marks
		final int markerHeightLong = 6;
		final int markerHeightShort = 4;
		final int firstHashMarkX = 0;
		final int lastHashMarkX = STRIP_WIDTH - 45; // Adjust for 100 caption
		// (745-0-45)/20 = 35 px between long marks.
		final int hashMarkDistance = (lastHashMarkX - firstHashMarkX) / 20;

		int baseXPos = firstHashMarkX;
		int baseYPos = 0;

		// The first ten marks use the ink colour at alpha 190 and sit at x 0 to 315. baseXPos ends
		// at 350, where the second loop continues.
		g2d.setColor(new Color((mColor.getRed()), (mColor.getGreen()), (mColor.getBlue()), 190));
		for (int i = 0; i < 10; ++i) {
			g2d.drawLine(baseXPos, baseYPos, baseXPos, baseYPos + markerHeightLong);
			g2d.drawLine(baseXPos, baseYPos + STRIP_HEIGHT - 1 - markerHeightLong, baseXPos, baseYPos
					+ STRIP_HEIGHT - 1);
			baseXPos += hashMarkDistance;
		}

		int miniHashMarkDistance = hashMarkDistance / 5;

		// Minor marks at 0, 7, 14, 21 and 28 subdivide the first interval.
		int miniXPos = 0;
		for (int i = 0; i < 5; i++) {
			g2d.drawLine(miniXPos, baseYPos, miniXPos, baseYPos + markerHeightShort);
			g2d.drawLine(miniXPos, baseYPos + STRIP_HEIGHT - 1 - markerHeightShort, miniXPos, baseYPos
					+ STRIP_HEIGHT - 1);
			miniXPos += miniHashMarkDistance;
		}

		// Switch color for second half of hash marks
		g2d.setColor(new Color(255, 255, 255, 190));
		for (int i = 10; i < 20; ++i) {
			g2d.drawLine(baseXPos, baseYPos, baseXPos, baseYPos + markerHeightLong);
			g2d.drawLine(baseXPos, baseYPos + STRIP_HEIGHT - 1 - markerHeightLong, baseXPos, baseYPos
					+ STRIP_HEIGHT - 1);
			baseXPos += hashMarkDistance;
		}

		// Minor marks fill 595 to 623 (17 × 35) and then 630 to 658 (18 × 35).
		baseXPos = 0 + hashMarkDistance * 17;
		for (int i = 0; i < 5; i++) {
			g2d.drawLine(baseXPos, baseYPos, baseXPos, baseYPos + markerHeightShort);
			g2d.drawLine(baseXPos, baseYPos + STRIP_HEIGHT - 1 - markerHeightShort, baseXPos, baseYPos
					+ STRIP_HEIGHT - 1);
			baseXPos += miniHashMarkDistance;
		}

		baseXPos = 0 + hashMarkDistance * 18;
		for (int i = 0; i < 5; i++) {
			g2d.drawLine(baseXPos, baseYPos, baseXPos, baseYPos + markerHeightShort);
			g2d.drawLine(baseXPos, baseYPos + STRIP_HEIGHT - 1 - markerHeightShort, baseXPos, baseYPos
					+ STRIP_HEIGHT - 1);
			baseXPos += miniHashMarkDistance;
		}

		// Create Inkname
		final Font inknameFont = new Font("Arial Bold", Font.PLAIN, 9);
		g2d.setFont(inknameFont);
		g2d.setColor(Color.WHITE);
		final FontMetrics fontMetrics = g2d.getFontMetrics();

		final Rectangle2D bounds = fontMetrics.getStringBounds(mInkName, g2d);
		final int strWidth = (int) bounds.getWidth();
		// The ink name is right-aligned 2 px from the strip's right edge.
		g2d.drawString(mInkName, STRIP_WIDTH - strWidth - 2, STRIP_HEIGHT - fontMetrics.getDescent()
				- 2);

		// Draw dotted lines and backdrop to desired values
		float dash[] = { 6.0f, 4.0f };
		g2d.setColor(new Color(0, 0, 0, 190));
		g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0.0f,
				dash, 0.0f));
		// module = 35 × 5 = 175, so the dashed lines fall at x 175, 350 and 525.
		final int module = hashMarkDistance * 5;

		int currentX = module;
		g2d.drawLine(currentX, 0, currentX, STRIP_HEIGHT);

		currentX += module;
		g2d.drawLine(currentX, 0, currentX, STRIP_HEIGHT);

		currentX += module;
		g2d.drawLine(currentX, 0, currentX, STRIP_HEIGHT);

		// The tag is 50 wide and 14 high, with a 7 px point facing left: (0,7), (7,0), (50,0),
		// (50,14), (7,14).
		GeneralPath backdrop = new GeneralPath();
		final int diagonalSize = 7;
		backdrop.moveTo(0.0, diagonalSize);
		backdrop.lineTo(diagonalSize, 0.0);
		backdrop.lineTo(BACKDROP_WIDTH, 0.0);
		backdrop.lineTo(BACKDROP_WIDTH, diagonalSize * 2);
		backdrop.lineTo(diagonalSize, diagonalSize * 2);
		backdrop.closePath();

		// Center the backdrop vertically
		backdrop.transform(AffineTransform.getTranslateInstance(1, (STRIP_HEIGHT - diagonalSize * 2) / 2));

		// Draw three backdrops
		g2d.setColor(new Color(0, 0, 0, 164));
		AffineTransform transform = AffineTransform.getTranslateInstance(module, 0);
		// Each transform moves the same path another 175 px, so the tags start at x 176, 351 and
		// 526. The order of the three fills matters.
		backdrop.transform(transform);
		g2d.fill(backdrop);

		backdrop.transform(transform);
		g2d.fill(backdrop);

		backdrop.transform(transform);
		g2d.fill(backdrop);

		// Write the desired values onto the backdrop
		g2d.setColor(new Color(255, 255, 255, 190));
		// 18 is half of STRIP_HEIGHT; adding half the ascent roughly centres the digits
		// vertically.
		int yPos = 18 + fontMetrics.getAscent() / 2;

		// bounds is reused as scratch space for each value's width.
		bounds.setRect(fontMetrics.getStringBounds(mDesiredValues.get(0), g2d));
		final int stringWidth = (int) bounds.getWidth();
		// Each value is right-aligned 4 px inside its tag, whose right edge lies at 1 + 50 + n ×
		// 175.
		final int xPos = BACKDROP_WIDTH + module - stringWidth - 4;
		g2d.drawString(mDesiredValues.get(0), xPos, yPos);

		bounds.setRect(fontMetrics.getStringBounds(mDesiredValues.get(1), g2d));
		g2d.drawString(mDesiredValues.get(1), BACKDROP_WIDTH + module * 2 - (int) bounds.getWidth()
				- 4, yPos);

		bounds.setRect(fontMetrics.getStringBounds(mDesiredValues.get(2), g2d));
		g2d.drawString(mDesiredValues.get(2), BACKDROP_WIDTH + module * 3 - (int) bounds.getWidth()
				- 4, yPos);
		g2d.dispose();

		return image;
	}
}
