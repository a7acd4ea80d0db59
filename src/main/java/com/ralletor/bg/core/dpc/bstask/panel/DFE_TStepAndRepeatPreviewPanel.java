/*
 * Shows a titled preview of a step-and-repeat sheet: the available repeat area, the current repeat
 * area with its margins, and the grid of repeated cells, all scaled to fit the canvas.
 * updateValues copies every needed size from the manager into nullable fields; it runs in the
 * constructor and again on each property change, which then repaints the canvas. The inner
 * CanvasPanel reads only those cached fields while painting, so a repaint shows the values from
 * the last refresh. The label's enabled state follows whether step-and-repeat is active.
 */
package com.ralletor.bg.core.dpc.bstask.panel;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class DFE_TStepAndRepeatPreviewPanel extends JPanel implements PropertyChangeListener {
	private static final String sPreviewSheetLab = Loc.translate("dfetaskpanel.label.previewsheet");

	/**
	 * Source of every value shown; it is read only in updateValues and updateGuiState, and in
	 * paint for the active check.
	 */
	private DFE_TStepAndRepeatManager iManager;
	private Double iAvailableRepeatAreaWidth;
	private Double iAvailableRepeatAreaLength;
	/**
	 * After updateValues these hold the manager's current repeat area widened by margins 3 and 4
	 * (width) and 1 and 2 (height), so they cover the full sheet footprint and not only the cells.
	 */
	private Double iCurrentRepeatAreaWidth;
	private Double iCurrentRepeatAreaHeight;
	private Integer repeatHorizontal;
	private Integer repeatVertical;
	private Double gapHorizontal;
	private Double gapVertical;
	/**
	 * Top offset of the first cell row, used as the starting vertical position in the cell loops.
	 */
	private Double margin1;
	/**
	 * Left offset of the first cell column, used as the starting horizontal position in the cell
	 * loops.
	 */
	private Double margin3;
	private Double cellHorizontal;
	private Double cellVertical;
	private JLabel cPreviewSheetLabel;
	/**
	 * Created in layoutOnPanel, so propertyChange relies on the constructor having run
	 * layoutOnPanel first.
	 */
	private JPanel canvas;

	public DFE_TStepAndRepeatPreviewPanel(DFE_TStepAndRepeatManager iManager) {
		this.iManager = iManager;
		// The label must exist before layoutOnPanel sets its text and before updateValues enables
		// or disables it.
		this.cPreviewSheetLabel = new JLabel();

		layoutOnPanel();
		registerListeners();
		updateValues();
	}

	private void registerListeners() {
	}

	// Canvas panel to do all the drawing
	private final class CanvasPanel extends JPanel {
		/**
		 * Paints in the panel's coordinate space: model lengths are multiplied by scale and
		 * shifted by offsetA and offsetB, which selectScale recomputes from the current size on
		 * each paint.
		 */
		private final Color oneUpFillColor = new Color(0xCE, 0xD3, 0xFD);
		private final Color currentRepeatAreaFillColor = Color.WHITE;
		private final Color currentRepeatAreaBorderColor = new Color(0x51, 0x4D, 0xA2);
		private final Color availableRepeatAreaFillColor = new Color(0xE4, 0xE4, 0xE4);
		private final Color availableRepeatAreaBorderColor = new Color(0x8C, 0x8A, 0xBB);
		/**
		 * Pixel margin kept free on each side of the canvas when choosing the scale.
		 */
		private final int gap = 10;
		private double scale;
		private int canvasWidth;
		private int canvasHeight;
		private int offsetA;
		private int offsetB;
		private static final int ANTIALIASING = 2;

		/**
		 * Uses the larger of the available and current extents on each axis so both rectangles
		 * fit, and takes the smaller axis scale so neither overflows. Example: canvas 400x300,
		 * widths 300 and 320, lengths 200 and 180: width scale (400-20)/320 = 1.1875, height scale
		 * (300-20)/200 = 1.4, so scale is 1.1875; offsetA = (400-380)/2 = 10 and offsetB =
		 * (300-237.5)/2 = 31 after truncation.
		 */
		private void selectScale() {
			// change scale depending on calculation and change to double in order to prevent round error
			scale = Math.min(
					computeScale(Math.max(iAvailableRepeatAreaWidth, iCurrentRepeatAreaWidth), canvasWidth, gap),
					computeScale(Math.max(iAvailableRepeatAreaLength, iCurrentRepeatAreaHeight), canvasHeight, gap));
			// change this to double to prevent round error
			offsetA = (int) ((canvasWidth - Math.max(iAvailableRepeatAreaWidth, iCurrentRepeatAreaWidth) * scale) / 2);
			offsetB = (int) ((canvasHeight - Math.max(iAvailableRepeatAreaLength, iCurrentRepeatAreaHeight) * scale) / 2);
		}

		/**
		 * Pixels per model unit that let dimension fill canvasSize minus margin on both sides;
		 * paint's guards keep dimension above zero here.
		 */
		private double computeScale(double dimension, double canvasSize, double margin) {
			return (canvasSize - 2 * margin) / (dimension);
		}

		@Override
		public void paint(Graphics graphics) {
			Graphics2D g = (Graphics2D) graphics;
			Shape clip = g.getClip();
			canvasWidth = getSize().width;
			canvasHeight = getSize().height;

			// Fill with the parent's background color (to paint over data)
			g.setColor(getParent().getBackground());
			// Clears the whole canvas first, so a panel with missing data shows a blank area
			// instead of an old drawing.
			g.fillRect(0, 0, canvasWidth, canvasHeight);

			// do not draw anything if we are missing pieces that we need to calculate
			if (iAvailableRepeatAreaWidth == null || iAvailableRepeatAreaLength == null
					|| iAvailableRepeatAreaWidth <= 0
					|| iAvailableRepeatAreaLength <= 0) {
				return;
			}

			if (iCurrentRepeatAreaWidth == null || iCurrentRepeatAreaHeight == null) {
				return;
			}

			// Choose the scale and the offset
			selectScale();

			// check if we must display the area to be print (the one with the stepAndRepeat)
			Boolean tmp = iManager.isStepAndRepeatActive();
			// A null or false flag leaves only the cleared background; scale and offsets are
			// already updated by then.
			if (tmp == null || tmp == false) {
				return;
			}


			// fill the background
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, canvasWidth, canvasHeight);

			// Fill the ink area with a distinct color (for visibility)
			if (iCurrentRepeatAreaWidth != null && iCurrentRepeatAreaHeight != null) {
				// Fills 0,0 to the current area in pink; the available-area fill drawn later
				// covers the overlap, so pink stays visible only where the current area goes past
				// the available area.
				makeRectDouble(g, 0d, 0d, iCurrentRepeatAreaWidth, iCurrentRepeatAreaHeight, Color.PINK, Color.PINK);
			}

			// place all the printed rectangles calculated with values in mm
			if (iCurrentRepeatAreaWidth != null
					&& iCurrentRepeatAreaHeight != null
					&& margin1 != null
					&& margin3 != null
					&& repeatHorizontal != null
					&& repeatVertical != null
					&& cellHorizontal != null
					&& cellVertical != null
					&& gapVertical != null
					&& gapHorizontal != null) {
				// in order to have the draw step and repeat on a larger scale (for full size drawings) and limit the
				// side pixelization, the printing rectangles are drawn on a 2 times bigger picture, still on the mm scale
				int big_width = getWidth();
				int big_height = getHeight();
				// Cells are drawn into a bitmap twice the panel size without offsets, then
				// smoothly scaled down to the panel size and placed at offsetA, offsetB;
				// makeRectDoubleLimited doubles its coordinates to match.
				BufferedImage tmpPicture = new BufferedImage(2 * big_width, 2 * big_height, BufferedImage.TYPE_INT_ARGB);
				// Rows start at margin1 and columns at margin3, each step adding one cell plus one
				// gap. Example: margin3 5, cell 50, gap 3 and three columns give left edges 5, 58
				// and 111.
				double vStep = margin1;
				for (int iVert = 0; iVert < repeatVertical; iVert++) {
					double hStep = margin3;
					for (int iHoriz = 0; iHoriz < repeatHorizontal; iHoriz++) {
						makeRectDoubleLimited(tmpPicture.getGraphics(), hStep, vStep, cellHorizontal,
								cellVertical, Color.RED, Color.RED);
						hStep += gapHorizontal + cellHorizontal;
					}
					// The horizontal position resets for each row because hStep is declared inside
					// the outer loop.
					vStep += gapVertical + cellVertical;
				}
				//resize tmpPicture to be placed on real hsize panel
				g.drawImage(tmpPicture.getScaledInstance(big_width, big_height, Image.SCALE_SMOOTH), offsetA, offsetB, null);
			}

			// Show the total repeat area (which can be bigger than the portion with ink)
			makeRectDouble(g, 0d, 0d, iAvailableRepeatAreaWidth, iAvailableRepeatAreaLength, availableRepeatAreaBorderColor, availableRepeatAreaFillColor);

			// Indicate the maximum zone for the steps (clip the drawing)
			setClip(g, 0, 0, iAvailableRepeatAreaWidth, iAvailableRepeatAreaLength);

			// Show the current repeat area (the top-left one when repeating)
			if (iCurrentRepeatAreaWidth != null && iCurrentRepeatAreaHeight != null) {
				makeRectDouble(g, 0d, 0d, iCurrentRepeatAreaWidth, iCurrentRepeatAreaHeight, currentRepeatAreaBorderColor, currentRepeatAreaFillColor);
			}

			// draw the one-up cells inside the clipped zone
			if (iCurrentRepeatAreaWidth != null
					&& iCurrentRepeatAreaHeight != null
					&& margin1 != null
					&& margin3 != null
					&& repeatHorizontal != null
					&& repeatVertical != null
					&& cellHorizontal != null
					&& cellVertical != null
					&& gapVertical != null
					&& gapHorizontal != null) {
				// take 2 times bigger rectangle to limit pixelisation on drawing and rescale for next draw on original picture
				int big_width = getWidth();
				int big_height = getHeight();
				// Same doubled-bitmap pass as above, now under the clip, drawing cells in the
				// one-up fill with white borders over the white current area.
				BufferedImage tmpPicture = new BufferedImage(2 * big_width, 2 * big_height, BufferedImage.TYPE_INT_ARGB);
				double vStep = margin1;
				for (int iVert = 0; iVert < repeatVertical; iVert++) {
					double hStep = margin3;
					for (int iHoriz = 0; iHoriz < repeatHorizontal; iHoriz++) {
						makeRectDoubleLimited(tmpPicture.getGraphics(), hStep, vStep, cellHorizontal,
								cellVertical, currentRepeatAreaFillColor, oneUpFillColor);
						hStep += gapHorizontal + cellHorizontal;
					}
					vStep += gapVertical + cellVertical;
				}
				g.drawImage(tmpPicture.getScaledInstance(big_width, big_height, Image.SCALE_SMOOTH), offsetA, offsetB, null);
			}

			// Draw the current repeat area border and restore the clip
			if (iCurrentRepeatAreaWidth != null && iCurrentRepeatAreaHeight != null) {
				// The border is drawn last with no fill so the cells do not hide it.
				makeRectDouble(g, 0d, 0d, iCurrentRepeatAreaWidth, iCurrentRepeatAreaHeight, currentRepeatAreaBorderColor, null);
			}
			g.setClip(clip);

		}

		/**
		 * Converts a model rectangle to panel pixels with the current scale and offsets and sets
		 * it as the clip; it returns the previous clip.
		 */
		private Shape setClip(Graphics g, double aIh, double aIv, double aWidth, double aHeight) {
			int outerClipOx = (int) (aIh * scale) + offsetA;
			int outerClipOy = (int) (aIv * scale) + offsetB;
			int outerClipWidth = (int) (aWidth * scale);
			int outerClipHeight = (int) (aHeight * scale);
			Shape clip = g.getClip();
			g.setClip(outerClipOx, outerClipOy, outerClipWidth, outerClipHeight);
			return clip;
		}

		/**
		 * Truncates each scaled value to int, so small sizes can round down to zero pixels.
		 */
		private void makeRectDouble(Graphics g, double aIh, double aIv, double aWidth, double aHeight, Color aBorderColor, Color aFillColor) {
			int ox = (int) (aIh * scale) + offsetA;
			int oy = (int) (aIv * scale) + offsetB;
			int width = (int) (aWidth * scale);
			int height = (int) (aHeight * scale);
			makeRect(g, ox, oy, width, height, aBorderColor, aFillColor);
		}

		/**
		 * Maps into the doubled bitmap: no offset, coordinates times scale times 2. Width and
		 * height are at least one pixel so tiny cells stay visible; for example 0.2 x 1.1875 x 2 =
		 * 0.475 truncates to 0 and is raised to 1.
		 */
		private void makeRectDoubleLimited(Graphics g, double aIh, double aIv, double aWidth, double aHeight, Color aBorderColor, Color aFillColor) {
			int ox = (int) (aIh * scale * 2);
			int oy = (int) (aIv * scale * 2);
			int width = Math.max(1, (int) (aWidth * scale * 2));
			int height = Math.max(1, (int) (aHeight * scale * 2));
			makeRect(g, ox, oy, width, height, aBorderColor, aFillColor);
		}

		/**
		 * Either colour may be null to skip the fill or the border; the fill is painted first so
		 * the border stays on top.
		 */
		private void makeRect(Graphics g, int ox, int oy, int width, int height, Color aBorderColor, Color aFillColor) {
			if (aFillColor != null) {
				g.setColor(aFillColor);
				fillRect(g, ox, oy, width, height);
			}
			if (aBorderColor != null) {
				g.setColor(aBorderColor);
				drawRect(g, ox, oy, width, height);
			}
		}

		private void drawRect(Graphics g, int ox, int oy, int width, int height) {
			// Draws the outline of the specified rectangle.
			g.drawRect(ox, oy, width, height);
		}

		/**
		 * Inset by one pixel so the fill stays inside the outline drawRect paints at ox and
		 * ox+width; with width 1 the fill is empty and only the border shows.
		 */
		private void fillRect(Graphics g, int ox, int oy, int width, int height) {
			g.fillRect(ox + 1, oy + 1, width - 1, height - 1);
		}
	}

	/**
	 * Refreshes the cached fields from the manager. An exception stops the reads at that point:
	 * fields already assigned keep their new values, the rest keep the old ones, and the label
	 * state is still updated.
	 */
	private void updateValues() {
		try {
			iAvailableRepeatAreaWidth = iManager.getAvailableRepeatAreaWidth(true);
			iAvailableRepeatAreaLength = iManager.getAvailableRepeatAreaLength(true);
			double[] currentRepeatArea = iManager.getCurrentRepeatArea();
			// A null current area or cell size clears both fields, which makes paint skip the
			// parts that need them.
			if (currentRepeatArea == null) {
				iCurrentRepeatAreaWidth = null;
				iCurrentRepeatAreaHeight = null;
			} else {
				iCurrentRepeatAreaWidth = currentRepeatArea[0];
				iCurrentRepeatAreaHeight = currentRepeatArea[1];
			}

			repeatHorizontal = iManager.getRepeatHorizontal();
			repeatVertical = iManager.getRepeatVertical();
			gapHorizontal = iManager.getStepAndRepeatOption("gapHorizontal", Double.class);
			gapVertical = iManager.getStepAndRepeatOption("gapVertical", Double.class);
			double[] currentCellSize = iManager.getCurrentCellSize();
			if (currentCellSize == null) {
				cellHorizontal = null;
				cellVertical = null;
			} else {
				cellHorizontal = currentCellSize[0];
				cellVertical = currentCellSize[1];
			}
			margin1 = iManager.getMargin1();
			margin3 = iManager.getMargin3();
			Double margin2 = iManager.getMargin2();
			Double margin4 = iManager.getMargin4();

			// Margins are added only when all four are present; otherwise the current area stays
			// at the manager's raw size.
			if (iCurrentRepeatAreaWidth != null
					&& iCurrentRepeatAreaHeight != null
					&& margin1 != null
					&& margin2 != null
					&& margin3 != null
					&& margin4 != null) {
				iCurrentRepeatAreaWidth = iCurrentRepeatAreaWidth + margin3 + margin4;
				iCurrentRepeatAreaHeight = iCurrentRepeatAreaHeight + margin1 + margin2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateGuiState();
	}

	/**
	 * Builds an HTML table of the two available-area values; a null value prints as "null".
	 */
	public String getToolTipTextd_disabled(MouseEvent event) {
		String tip = "<html>";
		tip += "<table>";
		tip += "<tr><td>iAvailableRepeatAreaWidth</td><td>" + iAvailableRepeatAreaWidth + "</td></tr>";
		tip += "<tr><td>iAvailableRepeatAreaLength</td><td>" + iAvailableRepeatAreaLength + "</td></tr>";
		tip += "</table>";
		tip += "</html>";
		return tip;
	}

	private void updateGuiState() {
		// Treats a null active flag as inactive, so the label is disabled.
		Boolean tmp = iManager.isStepAndRepeatActive();
		if (tmp == null) {
			tmp = false;
		}
		cPreviewSheetLabel.setEnabled(tmp);
	}

	/**
	 * Puts the label on its own row aligned left, and below it a panel with the scroll-pane border
	 * that takes the extra space; the canvas fills that panel.
	 */
	private void layoutOnPanel() {
		JPanel tmpPanel = new JPanel();
		setLayout(new GridBagLayout());

		cPreviewSheetLabel.setText(sPreviewSheetLab);
		GridBagConstraints tmpCnts = new GridBagConstraints();
		tmpCnts.gridwidth = GridBagConstraints.REMAINDER;
		tmpCnts.anchor = GridBagConstraints.WEST;
		add(cPreviewSheetLabel, tmpCnts);

		tmpPanel.setLayout(new GridBagLayout());
		tmpPanel.setBorder(UIManager.getBorder("ScrollPane.border"));

		tmpCnts = new GridBagConstraints();
		tmpCnts.gridwidth = GridBagConstraints.REMAINDER;
		tmpCnts.fill = GridBagConstraints.BOTH;
		tmpCnts.anchor = GridBagConstraints.NORTHWEST;
		tmpCnts.weightx = 1.0;
		tmpCnts.weighty = 0.8;
		add(tmpPanel, tmpCnts);

		canvas = new CanvasPanel();

		tmpCnts = new GridBagConstraints();
		tmpCnts.fill = GridBagConstraints.BOTH;
		tmpCnts.anchor = GridBagConstraints.NORTHWEST;
		tmpCnts.weightx = 1;
		tmpCnts.weighty = 1;
		tmpPanel.add(canvas, tmpCnts);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		updateValues();
		canvas.repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		// Keeps the preferred width at 150 pixels or more.
		Dimension r = super.getPreferredSize();
		r.width = Math.max(150, r.width);
		return r;
	}
}
