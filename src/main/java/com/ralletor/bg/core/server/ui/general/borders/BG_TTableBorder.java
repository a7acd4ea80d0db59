/*
 * Paints a one-pixel opaque frame around a component, with the top edge in one color and the left,
 * bottom and right edges in another. Both colors are chosen once, when the class loads, from the
 * BG_TSystem flags for Quartz rendering and the listed macOS releases; when none of those release
 * flags is set, the top and sides share one color.
 */
package com.ralletor.bg.core.server.ui.general.borders;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

public class BG_TTableBorder implements Border {
	/**
	 * Static and assignable from any code, so a new value shows up on every instance at its next
	 * paint.
	 */
	public static Color TOP_COLOR;
	public static Color COLOR;

	static {
		if (BG_TSystem.QUARTZ_RENDERING) {
			if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD
					|| BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
				TOP_COLOR = new Color(142, 142, 142);
				COLOR = new Color(190, 190, 190);
			} else {
				TOP_COLOR = new Color(184, 184, 184);
				COLOR = new Color(184, 184, 184);
			}
		} else {
			if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD
					|| BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
				TOP_COLOR = new Color(159, 159, 159);
				COLOR = new Color(202, 202, 202);
			} else {
				TOP_COLOR = new Color(197, 197, 197);
				COLOR = new Color(197, 197, 197);
			}
		}
	}

	public Insets getBorderInsets(Component c) {
		return new Insets(1, 1, 1, 1);
	}

	public boolean isBorderOpaque() {
		return true;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		Insets insets = getBorderInsets(c);
		Color prev = g.getColor();

		g.translate(x, y);

		// With w=10 and h=5 the left column covers rows 1-4, the bottom row x 1-9, and the right
		// column rows 0-3. The top-right pixel therefore takes COLOR, while the top row painted
		// next covers x 0-8 including the top-left corner.
		g.setColor(COLOR);
		g.fillRect(0, insets.top, insets.left, h - insets.top);
		g.fillRect(insets.left, h - insets.bottom, w - insets.left, insets.bottom);
		g.fillRect(w - insets.right, 0, insets.right, h - insets.bottom);

		g.setColor(TOP_COLOR);
		g.fillRect(0, 0, w - insets.right, insets.top);

		// Undoes the translation because the Graphics object belongs to the caller.
		g.translate(-x, -y);

		g.setColor(prev);
	}
}
