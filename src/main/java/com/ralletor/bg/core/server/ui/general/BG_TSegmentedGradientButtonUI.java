/*
 * Paints a button as one segment of a joined row: a light gradient over the top half, a flat grey
 * bottom half, thin edge lines placed by the "JButton.buttonPosition" client property, and masks
 * for the pressed and disabled states. paint lays down the background and then hands off to
 * BasicButtonUI, which calls back into paintIcon and paintText; each of those draws the edge lines
 * and the pressed mask before its own content.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class BG_TSegmentedGradientButtonUI extends BasicButtonUI {
	private static final Color TOP_COLOR_FROM = new Color(252, 252, 252);
	private static final Color TOP_COLOR_TO	= new Color(243, 243, 243);    
	private static final Color BOTTOM_COLOR	= new Color(230, 230, 230);

	private static final Color INSET_COLOR = new Color(0xFF, 0xFF, 0xFF, 0x80);
	private static final Color BORDER_COLOR = new Color(0, 0, 0, 0x40);

	private static final Color PRESSED_BACKGROUND_MASK_COLOR = new Color(0, 0, 0, 75);
	private static final Color PRESSED_BUTTON_MASK_COLOR = new Color(0, 0, 0, 128);
	private static final Color DISABLED_BUTTON_MASK_COLOR = new Color(255, 255, 255, 128);

	/**
	 * Takes the button out of focus traversal and gives it 10 pixels of side padding with none
	 * above or below.
	 */
	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		b.setFocusable(false);
		b.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
	}

    public void paint(Graphics g, JComponent c) {
		// Rows 0 to h-1 get the gradient, e.g. h = 10 for a 21-pixel button; the background is
		// painted on a copy of g before super.paint, so the icon and text land on top of it.
		int h = c.getHeight() / 2;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(new GradientPaint(0.0f, 0.0f, TOP_COLOR_FROM, 0.0f, h, TOP_COLOR_TO));
		g2.fillRect(0, 0, c.getWidth(), h);
		g2.setColor(BOTTOM_COLOR);
		g2.fillRect(0, h + 1, c.getWidth(), c.getHeight());
		g2.dispose();

		super.paint(g, c);
    }

	protected void paintIcon(Graphics g, JComponent c, Rectangle iconRect) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();
		paintBorderLines(g, c);
		if (model.isArmed()) {
			paintPressedBackground(g, c);
		}

		// The icon is drawn into its own ARGB image, so the SrcAtop mask below tints only the
		// pixels the icon drew and leaves its transparent parts clear.
		BufferedImage image = new BufferedImage(
							iconRect.width,
							iconRect.height,
							BufferedImage.TYPE_INT_ARGB);
		Graphics2D g3 = (Graphics2D) image.getGraphics();

		Icon icon = b.getIcon();
		icon.paintIcon(c, g3, 0, 0);

		g3.setComposite(AlphaComposite.SrcAtop);
		// Disabled takes precedence over armed; the fully transparent colour leaves a normal icon
		// unchanged.
		if (!model.isEnabled()) {
			g3.setColor(DISABLED_BUTTON_MASK_COLOR);
		} else if (model.isArmed()) {
			g3.setColor(PRESSED_BUTTON_MASK_COLOR);
		} else {
			g3.setColor(new Color(0, 0, 0, 0));
		}
		g3.fillRect(0, 0, iconRect.width, iconRect.height);
		g3.dispose();

		g.drawImage(image, iconRect.x, iconRect.y, null);
	}

	protected void paintText(Graphics g, JComponent c, Rectangle iconRect, String text) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();
		paintBorderLines(g, c);
		if (model.isArmed()) {
			paintPressedBackground(g, c);
		}

		Map desktopHints = (Map) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
		if (desktopHints != null) {
			((Graphics2D)g).addRenderingHints(desktopHints);
		}

		FontMetrics fm = b.getFontMetrics(b.getFont());
		Color c1 = b.getForeground();
		// Disabled text keeps its colour at half alpha, e.g. an opaque 255 becomes 127.
		if (!c.isEnabled()) {
			c1 = new Color(c1.getRed(), c1.getGreen(), c1.getBlue(), c1.getAlpha() / 2);
		}
		g.setColor(c1);
		// iconRect is the text rectangle that BasicButtonUI passes; the baseline is its top plus
		// the font ascent, and index -1 underlines no mnemonic.
		BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, -1, iconRect.x, iconRect.y + fm.getAscent());
	}

	/**
	 * A "right" segment puts its dark line at x = 0 and a white inset at x = 1; any other segment
	 * puts the dark line on its last column instead.
	 */
	private void paintBorderLines(Graphics g, JComponent c) {
		if ("right".equals((String) c.getClientProperty("JButton.buttonPosition"))) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(INSET_COLOR);
			g2.fillRect(1, 1, 1, c.getHeight());
			g2.fillRect(c.getWidth() - 1, 0, c.getWidth(), c.getHeight());

			g2.setColor(BORDER_COLOR);
			g2.fillRect(0, 0, 1, c.getHeight());
			g2.dispose();
		} else {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(INSET_COLOR);
			g2.fillRect(0, 0, 1, c.getHeight());
			g2.fillRect(c.getWidth() - 2, 0, c.getWidth() - 1, c.getHeight());

			g2.setColor(BORDER_COLOR);
			g2.fillRect(c.getWidth() - 1, 0, c.getWidth(), c.getHeight());
			g2.dispose();
		}
	}

	/**
	 * Darkens the segment except for the column that holds its dark edge line: x = 0 for "right",
	 * the last column otherwise.
	 */
	private void paintPressedBackground(Graphics g, JComponent c) {
		String position = (String) c.getClientProperty("JButton.buttonPosition");

		g.setColor(PRESSED_BACKGROUND_MASK_COLOR);
		if ("right".equals(position)) {
			g.fillRect(1, 0, c.getWidth(), c.getHeight());
		} else {
			g.fillRect(0, 0, c.getWidth() - 1, c.getHeight());
		}
	}

    public Dimension getPreferredSize(JComponent c) {
        Dimension d = super.getPreferredSize(c);
		// The height is fixed regardless of font; the width still comes from BasicButtonUI.
		d.height = 21;
		return d;
    }
}
