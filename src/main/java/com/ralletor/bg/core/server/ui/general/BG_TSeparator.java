/*
 * A JSeparator whose look is chosen by the "BG_TSeparator.separatorType" client property:
 * "gradient" (set by createGradientSeparator), "lightLine", or unset. On Mac OS X it draws every
 * case itself as one or two one-pixel rows. Elsewhere it draws only the gradient type and hands
 * every other case, including all cases under the Windows classic theme, to JSeparator's own
 * painting. getPreferredSize and paintComponent branch on the same flags, so a new type needs
 * handling in both.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.geom.AffineTransform;

import javax.swing.JSeparator;

public class BG_TSeparator extends JSeparator {

	/**
	 * Colour of the plain one-pixel Mac line: alpha 100 when one of the listed OS flags is set,
	 * alpha 28 otherwise.
	 */
	private static Color DEFAULT_COLOR;

	static {
		if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD ||
				BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
			DEFAULT_COLOR = new Color(0, 0, 0, 100);
		} else {
			DEFAULT_COLOR = new Color(0, 0, 0, 28);
		}
	}

	/**
	 * LIGHT_COLOR is the darker upper row of a two-row line, and EMPHASIS_COLOR is the white row
	 * below it.
	 */
	private static final Color LIGHT_COLOR = new Color(0, 0, 0, 48);
	private static final Color EMPHASIS_COLOR = new Color(255, 255, 255, 86);

	private static final String SEPARATOR_TYPE_PROPERTY = "BG_TSeparator.separatorType";

	public static BG_TSeparator createGradientSeparator() {
		BG_TSeparator separator = new BG_TSeparator();
		separator.putClientProperty(SEPARATOR_TYPE_PROPERTY, "gradient");
		return separator;
	}

	public BG_TSeparator() {
		this(JSeparator.HORIZONTAL);
	}

	public BG_TSeparator(int orientation) {
		super(orientation);
	}

	/**
	 * Keeps layouts from shrinking the separator below its preferred thickness.
	 */
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public Dimension getPreferredSize() {
		Dimension d = null;

		if (BG_TSystem.MAC_OS_X) {
			Object separatorTypeProp = getClientProperty(SEPARATOR_TYPE_PROPERTY);
			int thickness = "gradient".equals(separatorTypeProp) || "lightLine".equals(separatorTypeProp) ? 2 : 1;
			if (getOrientation() == HORIZONTAL) {
				d = new Dimension(0, thickness);

			} else {
				d = new Dimension(thickness, 0);
			}
			if (getBorder() != null) {
				Insets insets = getBorder().getBorderInsets(this);
				d.width += insets.left + insets.right;
				d.height += insets.top + insets.bottom;
			}
			// Returns here because the border insets have already been added; falling through
			// would add them a second time.
			return d;

		} else if (BG_TTheme.WINDOWS_CLASSIC) {
			d = super.getPreferredSize();

		} else {
			boolean colored = "gradient".equals(getClientProperty(SEPARATOR_TYPE_PROPERTY));
			if (colored) {
				int thickness = 2;
				if (getOrientation() == HORIZONTAL) {
					d = new Dimension(0, thickness);
				} else {
					d = new Dimension(thickness, 0);
				}
			} else {
				d = super.getPreferredSize();
			}
		}
		if (getBorder() != null) {
			Insets insets = getBorder().getBorderInsets(this);
			d.width += insets.left + insets.right;
			d.height += insets.top + insets.bottom;
		}
		return d;
	}

	/**
	 * Unbounded along the separator's length; the cross size is JSeparator's own preferred size,
	 * not the one computed above.
	 */
	public Dimension getMaximumSize() {
		Dimension d = super.getPreferredSize();
		if (getOrientation() == HORIZONTAL) {
			d.width = Integer.MAX_VALUE;
		} else {
			d.height = Integer.MAX_VALUE;
		}
		return d;
	}

	protected void paintComponent(Graphics g) {
		if (BG_TSystem.MAC_OS_X) {
			Insets insets = getInsets();
			boolean vertical = getOrientation() == VERTICAL;
			int left = vertical ? insets.top : insets.left;
			int top = vertical ? insets.left : insets.top;
			// The coordinates are written for a horizontal line. For a vertical one the insets and
			// length are swapped here, and the transform below maps (x, y) to (y, x), so the same
			// fills draw from top to bottom.
			int w = vertical ? getHeight() - insets.top - insets.bottom : getWidth() - insets.left - insets.right;
			int h = 1;

			Graphics2D g2 = (Graphics2D) g.create();
			if (vertical) {
				g2.transform(new AffineTransform(0, 1, 1, 0, 0, 0));
			}
			Object separatorTypeProp = getClientProperty(SEPARATOR_TYPE_PROPERTY);
			boolean colored = "gradient".equals(separatorTypeProp);
			boolean lightLine = "lightLine".equals(separatorTypeProp);
			if (colored) {
			 	Color tranparentFromColor = new Color(0x00, 0x00, 0x00, 0x00);
				// Each gradient row fades from transparent at both ends to full colour at its
				// midpoint; e.g. a 200-pixel line with no insets peaks at x = 100. The second row
				// is a white highlight one pixel lower.
				g2.setPaint(new LinearGradientPaint(0, 0, w, 0, new float[] {0, 0.5f, 1.0f}, new Color[] {tranparentFromColor, LIGHT_COLOR, tranparentFromColor}, MultipleGradientPaint.CycleMethod.NO_CYCLE));
				g2.fillRect(left, top, w, h);
				top += 1;
			 	Color tranparentToColor = new Color(0xFF, 0xFF, 0xFF, 0x00);
				g2.setPaint(new LinearGradientPaint(0, 0, w, 0, new float[] {0, 0.5f, 1.0f}, new Color[] {tranparentToColor, EMPHASIS_COLOR, tranparentToColor}, MultipleGradientPaint.CycleMethod.NO_CYCLE));
				g2.fillRect(left, top, w, h);
			} else if (lightLine) {
				// The same two rows as the gradient, in solid colour.
				g2.setPaint(LIGHT_COLOR);
				g2.fillRect(left, top, w, h);
				top += 1;
				g2.setPaint(EMPHASIS_COLOR);
				g2.fillRect(left, top, w, h);
			} else {
				g2.setColor(DEFAULT_COLOR);
				g2.fillRect(left, top, w, h);
			}
			g2.dispose();
		} else {
			Insets insets = getInsets();

			Dimension d = super.getPreferredSize();

			boolean colored;
			Object separatorTypeProp = getClientProperty(SEPARATOR_TYPE_PROPERTY);
			// The classic Windows theme always uses the look-and-feel separator, even for the
			// gradient type.
			if (BG_TTheme.WINDOWS_CLASSIC) {
				colored = false;
			} else {
				colored = "gradient".equals(separatorTypeProp);
			}

			if (colored) {
				boolean vertical = getOrientation() == VERTICAL;
				int left = vertical ? insets.top : insets.left;
				int top = vertical ? insets.left : insets.top;
				int w = vertical ? getHeight() - insets.top - insets.bottom : getWidth() - insets.left - insets.right;
				int h = 1;

				Graphics2D g2 = (Graphics2D) g.create();
				if (vertical) {
					g2.transform(new AffineTransform(0, 1, 1, 0, 0, 0));
				}

				Color tranparentFromColor = new Color(0x00, 0x00, 0x00, 0x00);
				g2.setPaint(new LinearGradientPaint(0, 0, w, 0, new float[] {0, 0.5f, 1.0f}, new Color[] {tranparentFromColor, LIGHT_COLOR, tranparentFromColor}, MultipleGradientPaint.CycleMethod.NO_CYCLE));
				g2.fillRect(left, top, w, h);
				top += 1;
				Color tranparentToColor = new Color(0xFF, 0xFF, 0xFF, 0x00);
				g2.setPaint(new LinearGradientPaint(0, 0, w, 0, new float[] {0, 0.5f, 1.0f}, new Color[] {tranparentToColor, EMPHASIS_COLOR, tranparentToColor}, MultipleGradientPaint.CycleMethod.NO_CYCLE));
				g2.fillRect(left, top, w, h);

				g2.dispose();
			} else {
				if (getOrientation() == HORIZONTAL) {
					// Clips to the area inside the insets and moves the origin so JSeparator's
					// preferred thickness is centred; e.g. a height of 10 with no insets and a
					// thickness of 2 gives an offset of 4.
					g.clipRect(insets.left, 0, getWidth() - insets.left - insets.right, getHeight());
					g.translate(0, insets.top + (getHeight() - d.height - insets.top - insets.bottom) / 2);
				} else {
					g.clipRect(0, insets.top, getWidth(), getHeight() - insets.top - insets.bottom);
					g.translate(insets.left + (getWidth() - d.width - insets.left - insets.right) / 2, 0);
				}

				super.paintComponent(g);
 			}
		}
	}
}
