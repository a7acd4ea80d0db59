/*
 * Draws a pie chart on a transparent panel from a list of BG_TPieChartData. Each item with a
 * nonzero value becomes a wedge sized by its share of the total, running clockwise from the 9
 * o'clock position, and an item with an exceeding part also gets a darker sub-wedge. When the
 * circle is more than 100 px across, each wedge also shows a label and a percentage or formatter
 * string. setDataAnimated starts an inner Animator whose ticks build interpolated lists and pass
 * them to setData, which stores each list and repaints. Legend icons reuse the same darker-frame
 * and lighter-gradient style as the macOS wedges.
 */
package com.ralletor.bg.core.server.ui.general.chart;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TColor;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.animation.BG_TAbstractAnimator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * <p>
 * Component for rendering circle diagrams with the help of the {@link java.awt.geom.Arc2D} class.
 * </p>
 *
 */
public class BG_TPieChart extends JPanel {
	private Animator mAnimator;

	/**
	 * A fixed height shared by the minimum, preferred and maximum sizes; only the width stretches.
	 */
	private int mHeight = 200;
	private BG_IFormatter<BG_TPieChartData> mInfoFormatter;
	private List<BG_TPieChartData> mData;

	public static final Color BROWN = new Color(141, 115, 84);
	public static final Color PURPLE = new Color(69, 35, 75);
	public static final Color RED = new Color(189, 44, 48);
	public static final Color BLUE = new Color(47, 87, 139);
	public static final Color GREY = new Color(126, 126, 126);
	public static final Color ORANGE = new Color(232, 161, 61);
	public static final Color GREEN = new Color(92, 150, 71);
	public static final Color OLIVE = new Color(96, 94, 46);
	public static final Color GRASS = new Color(195, 192, 68);
	public static final Color AZURE = new Color(45, 46, 74);

	/**
	 * Returns a 13×13 swatch styled like a wedge, for use in a legend beside the chart.
	 */
	public Icon createLegendIcon(Color color) {
		return new PieChartLegendIcon(color);
	}

	/**
	 * Constructor.
	 */
	public BG_TPieChart() {
		setOpaque(false);
		setBorder(new EmptyBorder(4, 6, 8, 6));
	}

	/**
	 * Sets info formatter.
	 */
	public void setInfoFormatter(BG_IFormatter<BG_TPieChartData> infoFormatter) {
		mInfoFormatter = infoFormatter;
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(60, mHeight);
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(100, mHeight);
	}

	@Override
	public Dimension getMaximumSize() {
		return new Dimension(Integer.MAX_VALUE, mHeight);
	}

	/**
	 * Sets data to be rendered.
	 */
	public void setData(List<BG_TPieChartData> data) {
		// Keeps the caller's list itself, so changes the caller makes to it appear at the next
		// paint.
		mData = data;
		repaint();
	}

	/**
	 * Sets data to be rendered, animating from the current data.
	 */
	public void setDataAnimated(List<BG_TPieChartData> newData, long duration) {
		// Stops any running animation first, so that two animators never take turns calling
		// setData.
		if (mAnimator != null) {
			mAnimator.stop();
			mAnimator = null;
		}

		// Animator.tick reads newData by the indices of the current data. The current data must
		// therefore be non-null, and newData at least as long. Colors and labels come from the
		// current data throughout.
		mAnimator = new Animator(getData(), newData);
		mAnimator.start(duration);
	}

	/**
	 * @return data currently rendered.
	 */
	public List<BG_TPieChartData> getData() {
		return mData;
	}

	/**
	 * A list whose values are all zero or negative, or an empty list, counts as empty. In that
	 * case nothing is drawn, which also avoids dividing by a zero sum.
	 */
	private boolean isEmpty(List<BG_TPieChartData> data) {
		for (BG_TPieChartData item : data) {
			if (item.getValue() > 0.0) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		if ((mData == null) || (isEmpty(mData))) {
			return;
		}

		Graphics2D g2d = (Graphics2D) g.create();
		try {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			Map hints = (Map) (Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints"));
			if (hints != null) {
				g2d.addRenderingHints(hints);
			}

			/*
			 * Transform by 0.5 in order to ensure crisp lines rendering on the mac.
			 */
			if (BG_TSystem.QUARTZ_RENDERING) {
				g2d.translate(-0.5, 0.5);
			}

			Insets insets = getInsets();
			int finalWidth = getWidth() - insets.left - insets.right;
			int finalHeight = getHeight() - insets.top - insets.bottom;
			// Subtracting 1 keeps the outline inside the area. With the default 4/6/8/6 border on
			// a 100×200 panel, the content is 88×188, the diameter is 87, x is 6 and y is 4 + 50 =
			// 54.
			int diameter = Math.min(finalWidth, finalHeight) - 1;
			int x = insets.left + (finalWidth - diameter) / 2;
			int y = insets.top + (finalHeight - diameter) / 2;

			/*
			 * Paint shadow.
			 */
			if (BG_TSystem.MAC_OS_X) {
				// Draws eight concentric ovals, each 1 px smaller per side than the last, with
				// opacity rising from 0 to 0.042 so the overlap darkens toward the centre. The
				// oval is centred 2 px below the pie because the y offset is 4 and the x offset is
				// 6.
				int w = diameter + 12;
				int h = diameter + 12;
				int shadowX = x - 6;
				int shadowY = y - 4;

				int x1 = 0;
				int y1 = 0;
				int w1 = w;
				int h1 = h;

				for (int i = 0; i < 8; ++i) {
					float opacity = 0.005f * (1.2f * i);
					g2d.setPaint(new Color(0.0f, 0.0f, 0.0f, opacity));
					g2d.fillOval(shadowX + x1, shadowY + y1, w1, h1);

					x1 += 1;
					y1 += 1;
					w1 -= 1 * 2;
					h1 -= 1 * 2;
				}
			}

			/*
			 * Aggregate the sum of all segments in order to compute the angle of each segment.
			 */
			double sum = 0.0;
			for (BG_TPieChartData item : mData) {
				sum += item.getValue();
			}

			/*
			 * Draw segments.
			 */
			double start = 180.0;
			for (BG_TPieChartData item : mData) {
				// Zero-valued items are skipped, so they draw neither a wedge nor an outline.
				if (item.getValue() == 0.0) {
					continue;
				}

				if (BG_TSystem.MAC_OS_X) {
					g2d.setPaint(new GradientPaint(x, y,
							BG_TColor.createLighterColor(item.getColor(), 0.2f),
							x, y + diameter, item.getColor()));
				} else {
					g2d.setColor(item.getColor());
				}

				// A negative extent turns clockwise. For values 1 and 3 (sum 4) the extents are
				// -90 and -270, so the first wedge runs from 9 o'clock up to 12 o'clock.
				double extent = -(360.0 * item.getValue() / sum);
				Arc2D arc = new Arc2D.Double(x, y, diameter, diameter, start, +extent, Arc2D.PIE);
				g2d.fill(arc);

				if (item.getExceedingValue() > 0.0) {
					if (BG_TSystem.MAC_OS_X) {
						g2d.setPaint(new GradientPaint(x, y, item.getColor(),
								x, y + diameter, BG_TColor.createDarkerColor(item.getColor(), 0.1f)));
					} else {
						g2d.setColor(BG_TColor.createDarkerColor(item.getColor(), 0.1f));
					}

					// The darker part fills the end of the wedge. For an extent of -90 with value
					// 10 and exceeding 4, it spans -36 degrees starting at start - 54.
					double extentExceeding = extent * item.getExceedingValue() / item.getValue();
					arc = new Arc2D.Double(x, y, diameter, diameter,
							start + (extent - extentExceeding), +extentExceeding, Arc2D.PIE);
					g2d.fill(arc);
				}

				// The OPEN arc outlines only the curved rim of the wedge, in the same darker shade
				// used for the exceeding part.
				g2d.setColor(BG_TColor.createDarkerColor(item.getColor(), 0.1f));
				if (BG_TSystem.QUARTZ_RENDERING) {
					g2d.draw(new Arc2D.Double(x - 0.5, y - 0.5, diameter, diameter, start, +extent, Arc2D.OPEN));
				} else {
					g2d.draw(new Arc2D.Double(x, y, diameter, diameter, start, +extent, Arc2D.OPEN));
				}

				start += extent;
			}

			/*
			 * Paint text.
			 */
			FontMetrics fm = g2d.getFontMetrics();
			if (diameter > 100) {
				// Starting at 0 and negating the cosine reflects the angles across the vertical
				// axis. Each label therefore lands at the middle of its wedge as drawn from 180: a
				// first wedge of 90 degrees gets its label up and to the left of the centre, at
				// 135.
				start = 0.0;
				for (BG_TPieChartData item : mData) {
					if (item.getValue() == 0.0) {
						continue;
					}

					g2d.setFont(UIManager.getFont("Label.font").deriveFont(11.0f));

					/*
					 * Paint title.
					 */
					double extent = 360.0 * item.getValue() / sum;

					// Places the label point at diameter / 3.5 from the centre, which is about 57%
					// of the radius.
					double fraction = diameter / 3.5;
					double labelX = (diameter / 2.0);
					double labelY = (diameter / 2.0);
					double textX = x + labelX - fraction * Math.cos(Math.toRadians(start - extent / 2.0));
					double textY = y + labelY + fraction * Math.sin(Math.toRadians(start - extent / 2.0));

					String label = item.getLabel();

					Rectangle2D bounds = fm.getStringBounds(label, g2d);
					// Centres the label horizontally on the computed point; textY serves as the
					// baseline.
					float _textX = (float) (textX - bounds.getWidth() / 2.0);
					float _textY = (float) textY;

					// A translucent black copy 1 px lower acts as a drop shadow under the white
					// text.
					g2d.setColor(new Color(0, 0, 0, 110));
					g2d.drawString(label, _textX, _textY + 1);
					g2d.setColor(Color.WHITE);
					g2d.drawString(label, _textX, _textY);

					/*
					 * Paint info.
					 */
					int infoPercent = (int) (100.0 * item.getValue() / sum);
					String info = "";
					if (mInfoFormatter != null) {
						info = mInfoFormatter.getString(item);
					} else {
						info = String.valueOf(infoPercent) + "%";

						if (item.getExceedingValue() > 0.0) {
							// When an item has an exceeding part, the percentage shows value over
							// (value - exceeding): value 120 with exceeding 20 gives 120%.
							infoPercent = (int) (100.0 * item.getValue() / (item.getValue() - item.getExceedingValue()));
							info = String.valueOf(infoPercent) + "%";
						}
					}

					g2d.setFont(UIManager.getFont("Label.font").deriveFont(9.0f));

					Rectangle2D infoBounds = fm.getStringBounds(info, g2d);
					// Moves the info line below the label by the label height minus 3 and centres
					// it under the label.
					_textY = (float) (_textY + (bounds.getHeight() - 3));
					_textX = _textX + (float) ((bounds.getWidth() - infoBounds.getWidth()) / 2.0);

					g2d.setColor(new Color(0, 0, 0, 110));
					g2d.drawString(info, _textX, _textY + 1);
					g2d.setColor(Color.WHITE);
					g2d.drawString(info, _textX, _textY);

					start += -extent;
				}
			}
		} finally {
			// Disposes the copy in finally, so an exception while drawing still releases it.
			g2d.dispose();
		}
	}

	/**
	 * <p>
	 * Animates the chart data from one data set to another.
	 * </p>
	 *
	 */
	private class Animator extends BG_TAbstractAnimator {
		private List<BG_TPieChartData> mBeginData;
		private List<BG_TPieChartData> mEndData;

		public Animator(List<BG_TPieChartData> beginData, List<BG_TPieChartData> endData) {
			mBeginData = beginData;
			mEndData = endData;
		}

		@Override
		protected void tick() {
			List<BG_TPieChartData> data = new ArrayList<>();

			for (int i = 0; i < mBeginData.size(); i++) {
				BG_TPieChartData begin = mBeginData.get(i);
				BG_TPieChartData end = mEndData.get(i);

				// Moves linearly from begin (progress 0) to end (progress 1). For example, begin
				// 10, end 30 and progress 0.25 give 30 - 20 × 0.75 = 15.
				double value = end.getValue() - ((end.getValue() - begin.getValue()) * (1.0 - getProgress()));
				double exceedingValue = end.getExceedingValue()
						- ((end.getExceedingValue() - begin.getExceedingValue()) * (1.0 - getProgress()));
				data.add(new BG_TPieChartData(begin.getColor(), begin.getLabel(), value, exceedingValue));
			}

			// Each tick installs a new list through setData, so getData returns the interpolated
			// state. A setDataAnimated call made mid-animation therefore starts from where the
			// chart currently is.
			BG_TPieChart.this.setData(data);
		}
	}

	/**
	 * <p>
	 * Icon which serves as a representation of a piece of pie diagram.
	 * </p>
	 *
	 */
	private static class PieChartLegendIcon implements Icon {
		private Color mColor;

		public PieChartLegendIcon(Color color) {
			mColor = color;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2d = (Graphics2D) g.create();
			try {
				// Fills the whole swatch in the darker shade, then paints the gradient 1 px inside
				// it, leaving a one-pixel frame.
				g2d.setColor(BG_TColor.createDarkerColor(mColor, 0.1f));
				g2d.fillRect(x, y, getIconWidth(), getIconHeight());

				g2d.setPaint(new GradientPaint(x, y, BG_TColor.createLighterColor(mColor, 0.2f),
						x, y + getIconHeight(), mColor));
				g2d.fillRect(x + 1, y + 1, getIconWidth() - 2, getIconHeight() - 2);
			} finally {
				g2d.dispose();
			}
		}

		@Override
		public int getIconWidth() {
			return 13;
		}

		@Override
		public int getIconHeight() {
			return 13;
		}
	}
}
