/*
 * Paints a LineBorder with a dashed one-pixel stroke, which the output cell renderer uses for the
 * focused cell.
 */
package com.ralletor.bg.core.server.todo.checkpointtask.panel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.border.LineBorder;

class DashBorder extends LineBorder {

	private static final long serialVersionUID = 1L;
	/**
	 * A single 1.0 entry gives equal one-pixel dashes and gaps.
	 */
	private static final float dash1[] = { 1.0f };
	private static final BasicStroke dashed = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
														BasicStroke.JOIN_MITER, 1.0f, dash1, 0.0f);

	public DashBorder(Color color) {

		super(color);
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {

		// Paint on a copy so the original Graphics object keeps its stroke.
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setStroke(dashed);
		// LineBorder paints with the dashed stroke set on the copy.
		super.paintBorder(c, g2d, x, y, width, height);
		g2d.dispose();
	}
}
