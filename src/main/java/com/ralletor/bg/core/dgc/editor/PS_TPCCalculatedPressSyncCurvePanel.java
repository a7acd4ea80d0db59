/*
 * Renders a press sync curve calculation result from the curve model into one cached image of
 * fixed size. The image holds the ink name as a title, a square graph and the percentage axis
 * labels. The graph shows the old curve in gray, the new curve in black, a grid, the transition
 * zone and the adjusted points. Below the graph go the Std value, an ink color patch and the old
 * and new curve names. updatePanel and setShowToneAndGrayCompensationPoints clear the cache, and
 * paintComponent rebuilds it lazily through createImage, which calls createGraphImage, which in
 * turn calls paintTransitionPoint and paintPoints. The panel registers itself with the model in
 * its constructor and refreshes on option changes.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;

import javax.swing.JComponent;

/**
 * A swing panel which displays the calculation result
 */
class PS_TPCCalculatedPressSyncCurvePanel extends JComponent implements PS_IModelChangedListener {

	// Width and height of the graph
	private int mGraphSize = 300;
	/**
	 * Width in pixels of the ink color patch, drawn at x = 0 inside the left inset.
	 */
	private int mColorPatchWidth = 20;
	/**
	 * Margins around the graph: top for the ink name, left for the y labels and color patch,
	 * bottom for the x labels and curve names.
	 */
	private Insets mInsets = new Insets(20, 55, 40, 20);

	/**
	 * When true, paintPoints draws the tone and gray adjusted points; when false it draws only the
	 * final adjusted points.
	 */
	private boolean mShowToneAndGrayCompensationPoints = false;

	/**
	 * Transition point in unit coordinates, with x as the adjusted tone and y as the gray value;
	 * null unless the model has a valid result and a positive TP tone value.
	 */
	private Point2D mTransitionPoint;

	private PS_TCurveModel mCurveModel;
	/**
	 * Cached image of the whole panel; null means createImage runs on the next paint.
	 */
	private BufferedImage mGraph;


	/**
	 * Constructor
	 *
	 * @param curveModel    reference to the model
	 * @param showToneAndGrayCompensationPoints    display the points calculated during the iterations
	 * @param graphSize    The width and height of the curve
	 */
	public PS_TPCCalculatedPressSyncCurvePanel(PS_TCurveModel curveModel, boolean showToneAndGrayCompensationPoints, int graphSize) {
		mCurveModel = curveModel;
		mGraphSize = graphSize;
		mShowToneAndGrayCompensationPoints = showToneAndGrayCompensationPoints;

		// Register with the model as model option change listener
		mCurveModel.addModelOptionChangeListener(this);

		// With graphSize 300 the size is 300+55+20 = 375 wide and 300+20+40 = 360 high; minimum,
		// preferred and maximum are equal, so layouts keep this fixed size.
		Dimension size = new Dimension(mGraphSize + mInsets.left + mInsets.right, mGraphSize + mInsets.top + mInsets.bottom);
		// The size of the panel
		setMinimumSize(size);
		setPreferredSize(size);
		setMaximumSize(size);

		// Computes the transition point before the first paint.
		updatePanel();
	}



	/**
	 * Drops the cached image and recomputes the transition point from the model's current result.
	 */
	public void updatePanel() {
		mGraph = null;
		mTransitionPoint = null;
		if (mCurveModel.hasValidResult() && mCurveModel.getTPToneValue() > 0) {
			mTransitionPoint = new Point2D.Double(mCurveModel.getAdjustedToneTransitionPoint(), mCurveModel.getGrayValueTransitionPoint());
		}

		repaint();
	}

	public void setShowToneAndGrayCompensationPoints(boolean show) {
		mShowToneAndGrayCompensationPoints = show;
		// Graph needs to be rebuild
		mGraph = null;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// build the graph when necessary
		if (mGraph == null) {
			mGraph = createImage();
		}
		Graphics2D g2 = (Graphics2D) g.create();
		// The cached image is drawn unscaled at the origin, so extra component space stays empty.
		g2.drawImage(mGraph, 0, 0, null);

		g2.dispose();
		super.paintComponent(g2);
	}

	private BufferedImage createImage() {
		BufferedImage image = new BufferedImage(mGraphSize + mInsets.left + mInsets.right,
				mGraphSize + mInsets.top + mInsets.bottom,
																							BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		// Draw the ink name
		String inkName = mCurveModel.getInkName();

		Font inkNameFont = new Font("Arial Bold", Font.BOLD, 13);
		g.setFont(inkNameFont);
		g.setColor(Color.BLACK);

		FontMetrics inkNameFontMetrics = g.getFontMetrics();
		Rectangle2D rectInkName = inkNameFontMetrics.getStringBounds(inkName, g);
		// Centers the name over the graph area; a baseline at the ascent puts the top of the text
		// at y = 0.
		g.drawString(inkName, (int) (mInsets.left + (mGraphSize-rectInkName.getWidth())/2), inkNameFontMetrics.getAscent());

		// Draw the graph
		BufferedImage graph = createGraphImage();
		g.drawImage(graph, mInsets.left, mInsets.top, null);

		// Draw the Std
		Font stdFont = new Font("Arial Bold", Font.PLAIN, 9);
		g.setFont(stdFont);
		FontMetrics stdFontMetric = g.getFontMetrics();

		boolean stdOK = true;
		PSC_TPressSyncCurve newCurve = mCurveModel.getNewPSCurve();
		if (newCurve != null) {
			// With at most two fraction digits, a std of 0.01234 is formatted as about 1.23%.
			NumberFormat percentFormat = NumberFormat.getPercentInstance();
			percentFormat.setMaximumFractionDigits(2);
			double std = newCurve.getStd();
			// A std equal to or above the model's maximum turns the text red and sets stdOK, which
			// later colors the new curve name.
			if (std >= mCurveModel.getMaxStd()) {
				stdOK = false;
				g.setColor(Color.RED);
			} else {
				g.setColor(Color.BLACK);
			}
			String stdText = "Std = " + percentFormat.format(std);
			Rectangle2D rectStdText = stdFontMetric.getStringBounds(stdText, g);
			// Centered horizontally and placed inside the bottom of the graph area, 10 pixels plus
			// the text height above its lower edge.
			g.drawString(stdText, (int)(mInsets.left + (mGraphSize - rectStdText.getWidth())/2), (int) (mInsets.top + (mGraphSize - rectStdText.getHeight() - 10 )));
		}

		// Draw tick and tick labels
		g.setColor(Color.BLACK);
		int tickLength = 4;
		// With graphSize 300 the step is 30, so labels 0% to 100% go at pixel offsets 0, 30 … 300
		// on both axes.
		int dValue = mGraphSize/10;
		int yTicLabel = mInsets.top + mGraphSize + stdFontMetric.getAscent() + tickLength;
		g.setColor(Color.BLACK);
		for (int i=0, value=0; i<=mGraphSize; i+=dValue, value+=10) {
			String valStr = String.valueOf(value) + "%";
			Rectangle2D rectTickValue = stdFontMetric.getStringBounds(valStr, g);
			// Draw x axis ticks
			g.drawString(valStr, mInsets.left + i - (int)(rectTickValue.getWidth()/2), yTicLabel);

			// Draw y axis ticks
			int dy = (int)(rectTickValue.getHeight()/2) - 1;
			// The y label is right-aligned tickLength pixels left of the axis and counted upward
			// from the graph bottom; dy roughly centers it vertically on the grid line.
			g.drawString(valStr, (int)(mInsets.left - rectTickValue.getWidth() - tickLength), mInsets.top + mGraphSize - i + dy);
		}

		// Draw a patch rectangle with the ink color to the left (for color identification)
		g.setColor(mCurveModel.getInkColor());
		// The patch spans the full graph height in the left inset, left of the y labels.
		g.fillRect(0, mInsets.top, mColorPatchWidth, mGraphSize);

		// Basic and advanced values of OLD and NEW curve
		String oldBasic = PS_TCurveModel.getPSCurveBasicName(mCurveModel.getOldPSCurve());
		String oldAdvanced = PS_TCurveModel.getPSCurveAdvancedName(mCurveModel.getOldPSCurve());
		String newBasic = PS_TCurveModel.getPSCurveBasicName(mCurveModel.getNewPSCurve());
		String newAdvanced = PS_TCurveModel.getPSCurveAdvancedName(mCurveModel.getNewPSCurve());
		String tpValue = "TP: " + mCurveModel.getToneValueFormat().format(mCurveModel.getAdjustedToneTransitionPoint());
		// newAdvanced always ends with the "TP: " text, so it is always longer than one character.
		newAdvanced += tpValue;

		// Calculate the width (and for presentation reasons also the height) for each string to be able to center the 4 names
		Font fontBasic = new Font("Arial Bold", Font.BOLD, 18);
		Font fontAdvanced = new Font("Arial", Font.PLAIN, 12);
		g.setFont(fontBasic);
		FontMetrics basicFontMetrics = g.getFontMetrics();
		Rectangle2D rectOldBasic = basicFontMetrics.getStringBounds(oldBasic, g);
		Rectangle2D rectOldSum = (Rectangle2D) rectOldBasic.clone();

		Rectangle2D rectNewBasic = basicFontMetrics.getStringBounds(newBasic, g);
		Rectangle2D rectNewSum = (Rectangle2D) rectNewBasic.clone();

		g.setFont(fontAdvanced);
		FontMetrics advancedFontMetrics = g.getFontMetrics();

		// Advanced text of one character or less is neither measured nor drawn.
		if (oldAdvanced.length() > 1) {
			Rectangle2D rect = advancedFontMetrics.getStringBounds(oldAdvanced, g);
			rectOldSum.setRect(rectOldSum.getX(), rectOldSum.getY(), rectOldSum.getWidth() + rect.getWidth(), rectOldSum.getHeight());
		}

		if (newAdvanced.length() > 1) {
			Rectangle2D rect = advancedFontMetrics.getStringBounds(newAdvanced, g);
			rectNewSum.setRect(rectNewSum.getX(), rectNewSum.getY(), rectNewSum.getWidth() + rect.getWidth(), rectNewSum.getHeight());
		}

		// Old BASIC
		g.setFont(fontBasic);
		FontMetrics basicDescent = g.getFontMetrics();
		// The old name group ends 5 pixels left of the graph center; with graph 300 and a total
		// width of 80, x = 55+150-80-5 = 120.
		int xOldBasic = mInsets.left + (int)(mGraphSize/2 - rectOldSum.getWidth() - 5);
		// Baseline sits on the image's bottom edge, raised by the descent so the letters are not
		// cut off.
		int yBasic = mInsets.top + mGraphSize + mInsets.bottom - basicDescent.getDescent();
		g.setColor(Color.LIGHT_GRAY);
		g.drawString(oldBasic, xOldBasic, yBasic);

		if (oldAdvanced.length() > 1) {
			// Advanced text continues right after the basic name on the same baseline, in the
			// smaller font.
			int xOldAdvanced = xOldBasic + (int) rectOldBasic.getWidth();
			g.setFont(fontAdvanced);
			g.drawString(oldAdvanced, xOldAdvanced, yBasic);
		}

		// New BASIC
		g.setFont(fontBasic);
		FontMetrics newBasicDescent = g.getFontMetrics();
		// The new name group starts 5 pixels right of the graph center, mirroring the old group.
		int xNewBasic = mInsets.left + (mGraphSize/2 + 5);
		g.setColor(Color.BLACK);
		// Color the new curve name RED if its Std reaches the model's maximum
		if (!stdOK) {
			g.setColor(Color.RED);
		}
		g.drawString(newBasic, xNewBasic, yBasic);

		if (newAdvanced.length() > 1) {
			int xNewAdvanced = xNewBasic + (int) rectNewBasic.getWidth();
			g.setFont(fontAdvanced);
			g.drawString(newAdvanced, xNewAdvanced, yBasic);
		}

		g.dispose();

		return image;
	}


	/**
	 * Paints the adjusted points of the calculation into the graph
	 */
	private void paintPoints(Graphics2D g) {
		if (mShowToneAndGrayCompensationPoints) {
			Point2D[] pointsTone = mCurveModel.getAdjustedPointsTone();
			if (pointsTone != null) {
				g.setColor(Color.BLUE);
				for (Point2D p: pointsTone) {
					// Unit coordinates map to pixels as x*size and (1-y)*size, because image y
					// grows downward; the offset of 3 centers the 7-pixel oval, so (0.5, 0.25) at
					// size 300 is drawn at (147, 222).
					g.drawOval((int)(p.getX() * mGraphSize) - 3 , (int) ((1-p.getY()) * mGraphSize) - 3, 7 ,7);
				}
			}

			Point2D[] pointsGray = mCurveModel.getAdjustedPointsGray();
			if (pointsGray != null) {
				g.setColor(Color.DARK_GRAY);
				for (Point2D p: pointsGray) {
					g.drawOval((int)(p.getX() * mGraphSize) - 3 , (int) ((1-p.getY()) * mGraphSize) - 3, 7 ,7);
				}
			}
		} else {
			// Without the compensation points, only the final adjusted points are drawn, in black.
			Point2D[] pointsFinal = mCurveModel.getAdjustedPointsFinal();
			if (pointsFinal != null) {
				g.setColor(Color.BLACK);
				for (Point2D p: pointsFinal) {
					g.drawOval((int)(p.getX() * mGraphSize) - 3 , (int) ((1-p.getY()) * mGraphSize) - 3, 7 ,7);
				}
			}
		}
	}


	/**
	 * Paints the transition point and the transition zone into the graph
	 */
	private void paintTransitionPoint(Graphics2D g) {
		if (mTransitionPoint != null) {
			// Draw blue point in curve
			int pointX = (int)(mTransitionPoint.getX() * mGraphSize);
			int pointY = (int)((1-mTransitionPoint.getY()) * mGraphSize);
			g.setColor(Color.BLUE);
			g.fillOval(pointX - 3, pointY - 3, 7, 7);

			// Draw transition zone
			int x = 0;
			// The zone spans from the left edge to the point's x and from the point's y down to
			// the graph bottom; for (0.4, 0.6) at size 300 it is the rectangle x 0, y 120, width
			// 120, height 180.
			int y = (int) ((1 - mTransitionPoint.getY()) * mGraphSize);
			int width = (int) (mTransitionPoint.getX() * mGraphSize);
			int height = (int) (mTransitionPoint.getY() * mGraphSize);
			g.setColor(CAL_TCurveData.scDefaultTransitionZoneColor);
			g.fillRect(x, y, width, height);
		}
	}

	private BufferedImage createGraphImage() {
		BufferedImage graph = new BufferedImage(mGraphSize, mGraphSize, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graph.createGraphics();
		// Vertical gradient from light gray at the top to white at the bottom.
		g.setPaint(new GradientPaint(0, 0, new Color(220, 220, 220), 0, mGraphSize, Color.WHITE));
		g.fillRect(0, 0, mGraphSize, mGraphSize);

		// Draw Transition zone
		paintTransitionPoint(g);

		// Draw tic and grid cell
		int dxTic = mGraphSize/10;
		int dyTic = mGraphSize/10;
		g.setColor(Color.LIGHT_GRAY);
		// Grid lines sit at multiples of a tenth of the size, skipping both edges where the axes
		// are drawn.
		for (int i=dxTic; i < mGraphSize; i+=dxTic) {
			g.drawLine(i, 0, i, mGraphSize);
		}
		for (int i=dyTic; i < mGraphSize; i+=dyTic) {
			g.drawLine(0, i, mGraphSize, i);
		}

		// Draw axis lines
		g.setColor(Color.BLACK);
		// The x axis uses row mGraphSize-1 because row mGraphSize lies outside the image.
		g.drawLine(0, 0, 0, mGraphSize-1);
		g.drawLine(0, mGraphSize-1, mGraphSize, mGraphSize-1);

		// Sample positions from 0 to 1
		double dX = 1/Double.valueOf(mGraphSize);
		double[] samples = new double[mGraphSize];
		double x = 0;
		for (int i=0; i < mGraphSize; i++, x += dX) {
			samples[i] = x;
		}

		// Calculate OLD curve points
		GeneralPath oldCurvePath = null;
		PSC_TPressSyncCurve oldCurve = mCurveModel.getOldPSCurve();
		if (oldCurve.isValid()) {
			Point2D[] points = oldCurve.getPoints(samples);
			oldCurvePath = new GeneralPath();
			// Each path starts at the origin and then runs through the curve values at the sample
			// positions.
			oldCurvePath.moveTo(0, 0);
			for (Point2D p : points) {
				oldCurvePath.lineTo(p.getX(), p.getY());
			}
		}

		// Calculate New curve points
		GeneralPath newCurvePath = null;
		PSC_TPressSyncCurve newCurve = mCurveModel.getNewPSCurve();
		if (newCurve != null && newCurve.isValid()) {
			newCurvePath = new GeneralPath();
			Point2D[] points = newCurve.getPoints(samples);
			newCurvePath.moveTo(0, 0);
			for (Point2D p : points) {
				newCurvePath.lineTo(p.getX(), p.getY());
			}
		}

		// Set transformation matrix and stroke so the curves can be drawn in coordinates from 0-1
		AffineTransform prevAff = g.getTransform();
		Stroke prevStroke = g.getStroke();
		AffineTransform trafo = new AffineTransform();
		// The transform maps unit coordinates (x, y) to pixels (x*size, (1-y)*size): (0,0) goes to
		// the bottom-left corner and (1,1) to the top-right.
		trafo.scale(mGraphSize, -mGraphSize);
		trafo.translate(0, -1);
		g.setTransform(trafo);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// A width of 1/size in unit coordinates becomes about one pixel after scaling.
		g.setStroke(new BasicStroke((float) (1 / trafo.getScaleX())));

		// Paint curves
		if (oldCurvePath != null) {
			g.setColor(Color.GRAY);
			g.draw(oldCurvePath);
		}
		if (newCurvePath != null) {
			g.setColor(Color.BLACK);
			g.draw(newCurvePath);
		}

		// Restore prev transformation matrix
		g.setTransform(prevAff);
		g.setStroke(prevStroke);

		// Paint the iteration points in the graph
		paintPoints(g);

		g.dispose();
		return graph;
	}


	@Override
	public void modelOptionChanged(String optionID, Object newValue) {
		// Zoom changes leave the panel as it is; any other option triggers updatePanel.
		if (!optionID.equals("PropType_ZoomGraphChanged")) {
			updatePanel();
		}
	}
}
