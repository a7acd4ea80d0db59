package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * The button UI which paints a rounded gradient background.
 */
public class BG_TDarkGradientButtonUI extends BasicButtonUI {
	/**
	 * When true, the left edge is drawn as a point, and the left padding grows from 11 to 15
	 * pixels to clear it.
	 */
	private boolean mLeftArrow;

	public BG_TDarkGradientButtonUI() {
		this(false);
	}

	public BG_TDarkGradientButtonUI(boolean leftArrow) {
		mLeftArrow = leftArrow;
	}
	
    @Override
	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		// Not focusable and not opaque, so the rounded shape is painted over whatever lies behind
		// it.
		b.setFocusable(false);
		b.setRolloverEnabled(true);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setBorder(new EmptyBorder(3, mLeftArrow ? 15 : 11, 5, 11));
		b.setForeground(new Color(255, 255, 255, 240));
		b.setOpaque(false);
	}

    @Override
	public void paint(Graphics g, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		Graphics2D g2 = (Graphics2D) g.create();

        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                             RenderingHints.VALUE_ANTIALIAS_ON );
		
		int w = b.getWidth();
		int h = b.getHeight();

        // Under Quartz rendering the half-pixel shift applies to the shadow fill only. It is
        // undone before any border is stroked.
        if( BG_TSystem.QUARTZ_RENDERING )
            g2.translate( -0.5, -0.5 );

		// Armed means pressed with the pointer still over the button.
		if (b.getModel().isArmed()) {
			/**
			 * The pressed button. It appears with the dark shadow from outside
			 * and hence north and south borders are visible.
			 *
			 * NOTE: the shape of this button smaller than normal button to
			 * produce the cool edged shadow.
			 */
			g2.setPaint(new GradientPaint(0, 0, new Color(
				0, 0, 0, 110), 0, h, new Color(0, 0, 0, 0), false));

			g2.fill(createButtonShape(1, 1, w - 1, h - 3, 4));

            if( BG_TSystem.QUARTZ_RENDERING )
                g2.translate( 0.5, 0.5 );

			Shape oldClip = g2.getClip();
			// A clip starting at y 2 hides the top of the white highlight, so it shows only along
			// the sides and bottom.
			Rectangle newClip = new Rectangle(0, 2, w, h);

			g2.setClip(newClip);
			g2.setColor(new Color(255, 255, 255, 40));
			g2.draw(createButtonShape(0, 1, w - 1, h - 2, 4));
			g2.setClip(oldClip);

			g2.setPaint(new GradientPaint(0, 0, new Color(
				0, 0, 0, 110), 0, h, new Color(0, 0, 0, 80), false));
			g2.draw(createButtonShape(0, 0, w - 1, h - 2, 4));

		} else {
			/** The default button. Most of the image created will be part
			 * of toolbar and hence its north and south borders will be
			 * invisible.
			 *
			 * NOTE: the shape of this button is slightly larger than pressed button
			 * to create a shadow all around.
			 */
			g2.setPaint(new GradientPaint(0, 0, new Color(
				0, 0, 0, 30), 0, h, new Color(0, 0, 0, 0), false));
			g2.fill(createButtonShape(1, 2, w - 1, h - 4, 4));

            if( BG_TSystem.QUARTZ_RENDERING )
                g2.translate( 0.5, 0.5 );

			// Add the inner white border
			g2.setColor(new Color(255, 255, 255, 40));
			g2.draw(createButtonShape(0, 1, w - 1, h - 2, 4));

			// Draw the outer black border
			g2.setPaint(new GradientPaint(0, 0, new Color(
				0, 0, 0, 110), 0, h, new Color(0, 0, 0, 80), false));
			g2.draw(createButtonShape(0, 0, w - 1, h - 2, 4));
		}
		// Only the copy is disposed. super.paint then draws the text and icon with the original
		// graphics.
		g2.dispose();

		/**
		* The above custom paintings are the same for pressed and focused buttons.
		*/
		super.paint(g, c);
	}

	@Override
	protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
		// Desktop text antialiasing hints, when the platform provides them, make the label match
		// system text rendering.
		Map desktopHints = (Map) Toolkit.getDefaultToolkit().
			getDesktopProperty("awt.font.desktophints");

		Graphics2D g2 = (Graphics2D) g.create();
		if (desktopHints != null) {
			g2.addRenderingHints(desktopHints);
		}

		FontMetrics fm = b.getFontMetrics(b.getFont());
		// Draw shadow
		g2.setColor(new Color(
			0, 0, 0, 220));
		// The shadow is drawn 1 pixel above the text. An index of -1 draws no mnemonic underline.
		BasicGraphicsUtils.drawStringUnderlineCharAt(g2, text, -1,
			textRect.x, textRect.y - 1 + fm.getAscent());

		// Draw text over the shadow
		g2.setColor(b.getForeground());
		BasicGraphicsUtils.drawStringUnderlineCharAt(g2, text, -1,
			textRect.x, textRect.y + fm.getAscent());

		g2.dispose();
	}

	/**
	 * Returns the button shape.
	 *
	 * @param xp
	 *            the <code>x</code> coordinate of the upper left corner.
	 * @param yp
	 *            the <code>y</code> coordinate of the upper left corner.
	 * @param widthp
	 *            the button width.
	 * @param heightp
	 *            the button height.
	 * @param radius
	 *            the corner radius.
	 * @return the button shape.
	 */
	private Shape createButtonShape(int xp, int yp, int widthp,
	                                       int heightp, int radius) {
		Shape buttonShape;
		if (mLeftArrow) {
			GeneralPath gp = new GeneralPath();
			// Arrow path: the top and bottom edges start 11 pixels in and meet at a point at
			// mid-height on the left. The right corners curve over radius pixels.
			gp.moveTo(xp + 11, yp);
			gp.lineTo(xp + widthp - radius, yp);
			gp.curveTo(xp + widthp - radius, yp,
			           xp + widthp, yp,
			           xp + widthp, yp + radius);
			gp.lineTo(xp + widthp, yp + heightp - radius);
			gp.curveTo(xp + widthp, yp + heightp - radius,
			           xp + widthp, yp + heightp,
			           xp + widthp - radius, yp + heightp);
			gp.lineTo(xp + 11, yp + heightp);
			gp.lineTo(xp, yp + heightp / 2);
			gp.closePath();
			buttonShape = gp;
		} else {
			// Arc width and height are both radius. For example, 4 gives corners spanning 4
			// pixels, a quarter circle of radius 2.
			buttonShape = new RoundRectangle2D.Float(xp, yp, widthp,
			                                          heightp, radius, radius);
		}

		return buttonShape;
	}
}
