/*
 * Shows curves in a fixed-size square plot with a ruler on the left and one below, laid out by the
 * outer panel in a GridBagLayout. The inner plot component copies axis settings from a properties
 * object into two-slot arrays indexed by HORIZONTAL and VERTICAL, then renders background, grid
 * and curves into one off-screen image and title, axis names and a click readout into a second,
 * transparent overlay image. Property changes go through recreateGraph, which reallocates both
 * images, re-reads the cached axis values, rebuilds both rulers and repaints. Curve data changes
 * go through refreshGraph, which only redraws the plot image. The outer panel forwards curve and
 * property calls to the inner component.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class CAL_TNoneZoomableCurvesPanel extends JPanel implements CAL_ICurveGraphsWithProperties {

	private CAL_TStaticCurvesPanel	mCurvesPanel;

	//----------------------------------------------------------------------------------------------------------------------------
	public CAL_TNoneZoomableCurvesPanel(CAL_TZoomableCurvesPanel_Properties aProperties) {
		// The wrapper paints no background of its own, so the parent shows through any gap left
		// around the three children.
		setOpaque(false);

		// Built before the layout below because its constructor creates the two rulers that are
		// fetched for the grid cells.
		mCurvesPanel = new CAL_TStaticCurvesPanel(aProperties);

		setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		// Vertical ruler goes in cell (0,0), plot in (1,0) and horizontal ruler in (1,1), so the
		// bottom ruler starts at the plot's left edge. FIRST_LINE_START pins each child to its
		// cell's top-left corner, which keeps ruler ticks lined up with the plot when a cell is
		// larger than its child.
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		add(mCurvesPanel.getVerticalAxis(), gbc);

		gbc.gridx++;
		add(mCurvesPanel, gbc);

		gbc.gridy++;
		add(mCurvesPanel.getHorizontalAxis(), gbc);
	}

	//----------------------------------------------------------------------------------------------------------------------------
	@Override
	public CAL_ICurveDataChangeListener getCurveChangeListener() {
		// Callers push curve data straight into the inner plot component, which redraws itself on
		// each change.
		return mCurvesPanel;
	}

	//----------------------------------------------------------------------------------------------------------------------------
	@Override
	public void setZoomedIn(boolean aZoomedIn) {
	}

	//----------------------------------------------------------------------------------------------------------------------------
	@Override
	public CAL_TZoomableCurvesPanel_Properties getProperties() {
		// The enclosing class can read the inner class's private field directly.
		return mCurvesPanel.mProperties;
	}

	@Override
	public void changeProperties(CAL_TZoomableCurvesPanel_Properties aNewProperties) {
		// Leads to a full rebuild of the images, cached axis values and both rulers.
		mCurvesPanel.changeProperties(aNewProperties);
	}

	//----------------------------------------------------------------------------------------------------------------------------
	@Override
	public JComponent getGraphComponent() {
		// The wrapper is returned rather than the plot alone, so an embedding container gets the
		// rulers too.
		return this;
	}

	public void refreshCompleteGraph() {
		mCurvesPanel.recreateGraph();
	}


	//===============================================================================================================================
	//Curves Panel Base Layer

	public class CAL_TStaticCurvesPanel extends JComponent implements MouseListener, CAL_ICurveDataChangeListener {

		/**
		 * Square plot image, NORMAL_GRAPH_SIZE pixels a side, holding the gradient background,
		 * grid lines and curves.
		 */
		private CAL_TZoomableCurvesPanel_Properties		mProperties;
		private BufferedImage				mGraph;
		/**
		 * Transparent image of the same size, drawn over mGraph; holds title, axis names and the
		 * last click's cross and readout.
		 */
		private BufferedImage				mOverlayGraph;
		private CAxisXY					mHorizontalAxis;
		private CAxisXY					mVerticalAxis;

		// Curve data
		CAL_TCurveData[]				mCurvesData;

		// Cached properties
		private double[]				mAxisMajorGridWidth	= new double[2];
		/**
		 * Each cached array is indexed by CAxisXY.HORIZONTAL (0) or CAxisXY.VERTICAL (1) and is
		 * refilled by graphPropertiesChanged.
		 */
		private double[]				mAxisMinorGridWidth	= new double[2];
		private double[]				mAxisMinimum		= new double[2];
		private double[]				mAxisMaximum		= new double[2];
		private double[]				mAxisScale			= new double[2];
		private boolean[] 				mAxisShowMinorGrid	= new boolean[2];

		/**
		 * Step in axis units to which a clicked position is rounded before it is shown.
		 */
		private double[]				mPrecision_Cursor	= new double[2];
		private int[]					mFractions_Cursor	= new int[2];
		/**
		 * Decimal places for ruler labels; mFractions_Cursor is the same for the click readout.
		 */
		private int[]					mFractions_AxisLbl	= new int[2];
		/**
		 * Unit text appended to the click readout.
		 */
		private String[]				mUnitName_Cursor	= new String[2];

		/**
		 * Pixels per axis unit, e.g. a 400-pixel graph over an axis from 0 to 100 gives 4.0.
		 */
		private double[]				mGraphScale			= new double[2];

		//------------------------------------------------------------------------------------------------------------------------
		private class CAxisXY extends JComponent {

			/**
			 * These two values also serve as the indices into every cached per-axis array.
			 */
			public static final int HORIZONTAL = 0;
			public static final int VERTICAL   = 1;

			/**
			 * Fixed height of the bottom ruler image.
			 */
			public static final int HEIGHT_HORIZONTAL_RULE = 24;
			/**
			 * Lower bound for the left ruler's width after it is cropped to its labels.
			 */
			public static final int WIDTH_VERTICAL_RULE = 37;

			public static final int OFFSET_LABEL = 2;
			public static final int TICK_MAJOR_LENGTH = 10;
			/**
			 * Major ticks use TICK_MAJOR_LENGTH only when the minor grid is shown; otherwise every
			 * tick uses this length.
			 */
			public static final int TICK_MINOR_LENGTH = 4;

			/**
			 * Extra length given to the plot component and both rulers so labels at the axis ends
			 * fit; the plot image is drawn this many pixels down from the component's top.
			 */
			public static final int GRAPH_EXTRA_SIZE_FOR_LABELS = 10;

			private int mAxis;
			private BufferedImage mAxisImage;

			public CAxisXY(int aAxis) {
				setOpaque(true);
				// Selects which cached axis values this ruler draws.
				mAxis = aAxis;
			}

			/**
			 * Must run after graphPropertiesChanged, since the ruler image is built from the
			 * cached axis arrays. The preferred size is taken from the image so the layout gives
			 * the ruler exactly that space; revalidate lets the layout pick up the new size.
			 */
			public void createGraph() {
				mAxisImage = createAxesImage();

				setPreferredSize(new Dimension(mAxisImage.getWidth(),mAxisImage.getHeight()));
				revalidate();
				repaint();
			}

			@Override
			protected void paintComponent(Graphics graphics) {
				super.paintComponent(graphics);

				// Works on a copy so the colour and background set here do not leak to the
				// caller's Graphics.
				Graphics2D g = (Graphics2D) graphics.create();

				g.setBackground(getBackground());
				// The ruler image is ARGB with transparent areas, so the component is first filled
				// with its background colour.
				g.clearRect(0, 0, (int)Math.ceil(getSize().getWidth()), (int)Math.ceil(getSize().getHeight()));

				g.drawImage(mAxisImage,0,0,null);

				g.dispose();
				super.paintComponent(g);
			}

			/**
			 * Draws labels and ticks for one axis. The left ruler is drawn right-aligned into a
			 * 74-pixel-wide image while the leftmost label position is tracked, then cropped to
			 * that width; the bottom ruler is drawn once at its final size.
			 */
			private BufferedImage createAxesImage() {

				// Initial width of the vertical rule image; cropped to the labels afterwards
				int more_space_needed_x = 70+4;

				int axis;
				BufferedImage aAxisImage;

				// The bottom ruler is as wide as the plot component including its label margin.
				if ( mAxis == HORIZONTAL ) {
					aAxisImage = new BufferedImage(getCurrentGraphSize_WithLabels(), HEIGHT_HORIZONTAL_RULE, BufferedImage.TYPE_INT_ARGB);
					axis = HORIZONTAL;
				} else {
					aAxisImage = new BufferedImage(more_space_needed_x, getCurrentGraphSize_WithLabels(), BufferedImage.TYPE_INT_ARGB);
					axis = VERTICAL;
				}


				Graphics2D g = aAxisImage.createGraphics();
				g.setColor(Color.BLACK);

				// Enable anti-aliased text
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

				// Metrics of the image's default font, used to measure each label for centring and
				// alignment.
				FontMetrics metrics = g.getFontMetrics();

				int graphSize = getCurrentGraphSize();

				//-----------------------------------------------------------------------------

				//Calculate tick length
				double tickLength = TICK_MINOR_LENGTH;
				// Major ticks only get the longer length when minor ticks are also drawn, so they
				// can be told apart.
				if (mAxisShowMinorGrid[axis])
					tickLength = TICK_MAJOR_LENGTH;

				//-----------------------------------------------------------------------------

				double lMinimumOffset = more_space_needed_x;

				//-----------------------------------------------------------------------------
				//Write text for Major Grids

				double gridValue = mAxisMajorGridWidth[axis]+mAxisMinimum[axis];

				// Labels start one major step above the minimum, so the axis corner has none. The
				// last step is clamped to the maximum and flagged so that value is labelled once
				// and the loop ends: minimum 0, major step 20, maximum 90 labels 20, 40, 60, 80
				// and then 90.
				boolean isLast = false;

				while ( gridValue <= mAxisMaximum[axis] ) {

					double realValue = gridValue;
					realValue = realValue * mAxisScale[axis];

					// Builds the pattern first, e.g. 2 fractions gives "%.2f", then formats the
					// value scaled by the axis scale factor into display units.
					String valStr = String.format("%%.%df", mFractions_AxisLbl[axis]);
					valStr = String.format(valStr,realValue);

					Rectangle2D bounds = metrics.getStringBounds(valStr, g);

					double orgX;
					double orgY;

					if ( axis == HORIZONTAL ) {

						// Pixel offset of the value from the ruler's left edge; the label is
						// centred under that point, below the tick, with its baseline placed by
						// subtracting the descent.
						double xPosition = (gridValue - mAxisMinimum[axis]) * mGraphScale[axis];

						orgX = xPosition - (int) bounds.getWidth() / 2;
						orgY = tickLength + OFFSET_LABEL + (int) bounds.getHeight() - metrics.getDescent();

					} else {

						double yPosition = (gridValue - mAxisMinimum[axis]) * mGraphScale[axis];

						// Labels end tickLength + OFFSET_LABEL pixels left of the ruler's right
						// edge, so their left edge depends on text width.
						orgX = more_space_needed_x - tickLength - OFFSET_LABEL - (int) bounds.getWidth();
						// Rows count down from the ruler's top, which is as tall as the plot
						// component, so the value's row is graphSize + 10 minus its pixel offset;
						// the label is centred vertically on it.
						orgY = graphSize + GRAPH_EXTRA_SIZE_FOR_LABELS - yPosition + (int) bounds.getHeight() / 2 - metrics.getDescent();
					}

					// Remembers the leftmost label start; the crop below keeps only the width from
					// there to the right edge.
					if ( lMinimumOffset > orgX )
						lMinimumOffset = orgX;

					g.drawString(valStr, (float)orgX, (float)orgY);

					if ( isLast )
						break;

					gridValue += mAxisMajorGridWidth[axis];

					if ( gridValue >= mAxisMaximum[axis] ) {
						gridValue = mAxisMaximum[axis];
						isLast = true;
					}
				}

				//-----------------------------------------------------------------------------
				//Write ticks

				double i = mAxisMinimum[axis];
				// Threshold the running tick value must reach for a tick to be major; it starts at
				// the minimum so the first tick is major.
				double aFirstNextMajorTick = mAxisMinimum[axis];

				isLast = false;

				while ( i <= mAxisMaximum[axis] ) {

					double tickLengthC;

					if ( i >= aFirstNextMajorTick ) {
						tickLengthC = tickLength;
						// The small tolerance lets accumulated minor steps count as reaching the
						// next major value despite floating-point drift; e.g. minimum 0, major 10,
						// minor 2 gives a major tick at 0, minor ones at 2 to 8, and a major one
						// at 10.
						aFirstNextMajorTick = i + mAxisMajorGridWidth[axis] - 0.00001;
					} else {
						tickLengthC = TICK_MINOR_LENGTH;
					}

					Line2D.Double aLine;

					if (axis == HORIZONTAL) {

						double xPosition = (i - mAxisMinimum[axis]) * mGraphScale[axis];

						// Bottom-ruler ticks hang down from the ruler's top edge, i.e. just below
						// the plot.
						aLine = new Line2D.Double(xPosition, 0,
								xPosition, +tickLengthC);
					} else {
						// Left-ruler ticks use the same row mapping as the labels, one row higher,
						// and extend left from the ruler's right edge.
						double firstY = graphSize + GRAPH_EXTRA_SIZE_FOR_LABELS - (i - mAxisMinimum[axis]) * mGraphScale[axis] - 1;
						aLine = new Line2D.Double(more_space_needed_x - 1, firstY,
								more_space_needed_x - 1 - tickLengthC, firstY);
					}

					g.draw(aLine);

					if ( isLast )
						break;

					// Ticks step by the minor width only when the minor grid is shown; otherwise
					// only major ticks are drawn.
					if ( mAxisShowMinorGrid[axis] )
						i += mAxisMinorGridWidth[axis];
					else
						i += mAxisMajorGridWidth[axis];

					// Clamping to the maximum and flagging the last pass puts a final tick exactly
					// at the axis end.
					if ( i >= mAxisMaximum[axis] ) {
						i = mAxisMaximum[axis];
						isLast = true;
					}
				}

				//-----------------------------------------------------------------------------


				g.dispose();

				//-----------------------------------------------------------------------------
				if ( mAxis == VERTICAL ) {
					// Crop width is 74 minus the leftmost label x, raised to at least 37; e.g. a
					// leftmost label at x = 40 gives 34, which becomes 37.
					int lMinimumNewOffset = more_space_needed_x - (int)lMinimumOffset;
					if ( lMinimumNewOffset < WIDTH_VERTICAL_RULE )
						lMinimumNewOffset = WIDTH_VERTICAL_RULE;

					final BufferedImage aAxisImageNew = new BufferedImage(lMinimumNewOffset, getCurrentGraphSize_WithLabels(), BufferedImage.TYPE_INT_ARGB);

					// Copies the right-hand strip of the wide image, where the labels and ticks
					// are, so the ticks stay against the plot.
					int aSrc_RelativeStartOffset_X = aAxisImage.getWidth()  - aAxisImageNew.getWidth();
					int aSrc_RelativeStartOffset_Y = 0;

					copySrcIntoDstFrom(aAxisImage, aAxisImageNew, aSrc_RelativeStartOffset_X, aSrc_RelativeStartOffset_Y);
					aAxisImage = aAxisImageNew;
				}

				return aAxisImage;
			}

			/**
			 * Copies rows straight between the int pixel arrays, so both images must be
			 * TYPE_INT_ARGB, equal in height, with srcX + dest width no more than the source
			 * width. Each row copies dest-width pixels starting srcX pixels in.
			 */
			private void copySrcIntoDstFrom(BufferedImage src, BufferedImage dest, int srcX, int srcY) {
				int[] srcData = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();
				int[] destData = ((DataBufferInt) dest.getRaster().getDataBuffer()).getData();

				int srcWidth = src.getWidth();
				int srcHeight = src.getHeight();
				int destWidth = dest.getWidth();

				int srcOffset = srcX + (srcY * srcWidth);
				int destOffset = 0;
				for (int y = 0; y < srcHeight; y++) {
					System.arraycopy(srcData, srcOffset, destData, destOffset, destWidth);
					destOffset += destWidth;
					srcOffset += srcWidth;
				}
			}
		}

		//------------------------------------------------------------------------------------------------------------------------
		public CAL_TStaticCurvesPanel(CAL_TZoomableCurvesPanel_Properties aProperties) {
			setOpaque(true);

			mProperties 		= aProperties;
			// With no curve array, only the background and grid are drawn until setCurveData
			// supplies one.
			mCurvesData			= null;

			// The rulers must exist before recreateGraph, which rebuilds both of them.
			mHorizontalAxis		= new CAxisXY(CAxisXY.HORIZONTAL);
			mVerticalAxis		= new CAxisXY(CAxisXY.VERTICAL);

			recreateGraph();

			// The component listens to its own clicks to show the clicked coordinates.
			addMouseListener(this);
		}

		//------------------------------------------------------------------------------------------------------------------------
		public CAL_TZoomableCurvesPanel_Properties getProperties() {
			return mProperties;
		}

		public void changeProperties(CAL_TZoomableCurvesPanel_Properties aNewProperties) {
			// Replacing the properties object rebuilds everything that depends on it.
			mProperties = aNewProperties;
			recreateGraph();
		}

		//------------------------------------------------------------------------------------------------------------------------
		CAxisXY getHorizontalAxis() {
			return mHorizontalAxis;
		}

		CAxisXY getVerticalAxis() {
			return mVerticalAxis;
		}

		//------------------------------------------------------------------------------------------------------------------------
		private int getCurrentGraphSize() {
			// The plot is square, so this one value sets both its width and height in pixels.
			return mProperties.getPropIntValue("NORMAL_GRAPH_SIZE");
		}

		@Override
		public Dimension getPreferredSize() {
			// Adds the label margin in both directions, matching the rulers' lengths.
			return new Dimension(getCurrentGraphSize()+CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS, getCurrentGraphSize()+CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS);
		}

		//------------------------------------------------------------------------------------------------------------------------
		private int getCurrentGraphSize_WithLabels() {
			return getCurrentGraphSize()+CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS;
		}

		//------------------------------------------------------------------------------------------------------------------------
		private void recreateGraph() {

			mGraph = null;
			mOverlayGraph = null;

			int graphSize = getCurrentGraphSize();

			mGraph = new BufferedImage(graphSize, graphSize, BufferedImage.TYPE_INT_ARGB);
			// Rebuilding the overlay also drops any earlier click cursor.
			mOverlayGraph = createOverlayGraph(graphSize);

			// Must come before the ruler rebuild and the image redraw, since both read the cached
			// axis values and scales set here.
			graphPropertiesChanged(graphSize);

			mHorizontalAxis.createGraph();
			mVerticalAxis.createGraph();

			updateGraphImage();

			revalidate();
			repaint();
		}

		//------------------------------------------------------------------------------------------------------------------------
		private void refreshGraph() {
			updateGraphImage();
			revalidate();
			repaint();
		}

		//------------------------------------------------------------------------------------------------------------------------
		public void graphPropertiesChanged(int aGraphSize) {

			mAxisMajorGridWidth[CAxisXY.HORIZONTAL] = mProperties.getPropDoubleValue("AXIS_X_MAJORGRID_WIDTH");
			mAxisMinorGridWidth[CAxisXY.HORIZONTAL] = mProperties.getPropDoubleValue("AXIS_X_MINORGRID_WIDTH");
			mAxisMinimum[CAxisXY.HORIZONTAL]        = mProperties.getPropDoubleValue("AXIS_X_MINIMUM");
			mAxisMaximum[CAxisXY.HORIZONTAL]        = mProperties.getPropDoubleValue("AXIS_X_MAXIMUM");
			mAxisScale[CAxisXY.HORIZONTAL]          = mProperties.getPropDoubleValue("AXIS_X_SCALE");

			mPrecision_Cursor[CAxisXY.HORIZONTAL]	= getProperties().getPropDoubleValue("AXIS_X_PRECISION_CURSOR");
			mFractions_Cursor[CAxisXY.HORIZONTAL]	= getProperties().getPropIntValue   ("AXIS_X_FRACTIONS_CURSOR");
			mUnitName_Cursor [CAxisXY.HORIZONTAL]	= getProperties().getPropStringValue("AXIS_X_UNIT");
			mFractions_AxisLbl[CAxisXY.HORIZONTAL]	= getProperties().getPropIntValue   ("AXIS_X_FRACTIONS_AXISLBL");

			mAxisMajorGridWidth[CAxisXY.VERTICAL]   = mProperties.getPropDoubleValue("AXIS_Y_MAJORGRID_WIDTH");
			mAxisMinorGridWidth[CAxisXY.VERTICAL]   = mProperties.getPropDoubleValue("AXIS_Y_MINORGRID_WIDTH");
			mAxisMinimum[CAxisXY.VERTICAL]          = mProperties.getPropDoubleValue("AXIS_Y_MINIMUM");
			// The vertical maximum is the larger of the configured maximum and the highest visible
			// curve point.
			mAxisMaximum[CAxisXY.VERTICAL]          = getLargestY();
			mAxisScale[CAxisXY.VERTICAL]            = mProperties.getPropDoubleValue("AXIS_Y_SCALE");

			mPrecision_Cursor[CAxisXY.VERTICAL]     = getProperties().getPropDoubleValue("AXIS_Y_PRECISION_CURSOR");
			mFractions_Cursor[CAxisXY.VERTICAL]     = getProperties().getPropIntValue   ("AXIS_Y_FRACTIONS_CURSOR");
			mUnitName_Cursor [CAxisXY.VERTICAL]     = getProperties().getPropStringValue("AXIS_Y_UNIT");
			mFractions_AxisLbl[CAxisXY.VERTICAL]    = getProperties().getPropIntValue   ("AXIS_Y_FRACTIONS_AXISLBL");

			for (int axis = CAxisXY.HORIZONTAL; axis <= CAxisXY.VERTICAL; axis ++) {

				// Pixels per axis unit; e.g. 400 pixels over 0 to 100 gives 4.0.
				mGraphScale[axis] = (double) aGraphSize / (mAxisMaximum[axis] - mAxisMinimum[axis]);
				// Minor grid lines and ticks appear only when their spacing exceeds
				// TICK_MAJOR_LENGTH pixels: minor width 2 at scale 4 gives 8 pixels and hides
				// them, minor width 5 gives 20 and shows them.
				mAxisShowMinorGrid[axis] = (mAxisMinorGridWidth[axis] * mGraphScale[axis]) > (double) CAxisXY.TICK_MAJOR_LENGTH;
			}
		}

		//------------------------------------------------------------------------------------------------------------------------
		public double getLargestY() {

			// Starts from the configured maximum and raises it to any higher Y among the points of
			// visible curves; null slots, hidden curves and null or empty point arrays are
			// skipped.
			double aPropAxisY = mProperties.getPropDoubleValue("AXIS_Y_MAXIMUM");
			if (mCurvesData != null) {

				for (CAL_TCurveData aCurveData : mCurvesData) {
					if (aCurveData == null || !aCurveData.isVisible())
						continue;

					final Point2D[] aCurvePoints = aCurveData.getXYPoints();
					if (aCurvePoints != null && aCurvePoints.length > 0) {

						for (Point2D aPoint : aCurvePoints) {
							if (aPoint.getY() > aPropAxisY)
								aPropAxisY = aPoint.getY();
						}
					}
				}
			}

			return aPropAxisY;
		}

		//------------------------------------------------------------------------------------------------------------------------
		//Grid Lines

		private void drawGridLines(Graphics2D g) {

			// Grid lines are placed from the axis minimum in steps of the grid width times the
			// scale, so they align with the minimum, not with round values. Vertical-axis
			// positions are flipped so offset 0 is the bottom row.
			int graphSize = getCurrentGraphSize();

			g.setColor(Color.LIGHT_GRAY);

			for (int axis = CAxisXY.HORIZONTAL; axis <= CAxisXY.VERTICAL; axis ++) {

				float firstX;

				//Draw Minor Grid Lines
				if ( mAxisShowMinorGrid[axis] ) {

					// When minor lines are shown, major lines are drawn over them at 2 pixels
					// wide; otherwise major lines stay 1 pixel wide.
					g.setStroke(new BasicStroke(1f));

					firstX = 0;
					while (firstX < graphSize) {
						Line2D.Double aLine;

						if (axis == CAxisXY.HORIZONTAL) {
							aLine = new Line2D.Double(firstX, 0,
									firstX, (float)graphSize);
						} else {
							// graphSize - offset - 1 turns a bottom-based offset into a row from
							// the top; offset 0 becomes the last row.
							aLine = new Line2D.Double(0, graphSize-firstX-1,
									(float)graphSize, graphSize-firstX-1);
						}

						g.draw(aLine);
						firstX = (float)(firstX + mAxisMinorGridWidth[axis] * mGraphScale[axis]);
					}

					g.setStroke(new BasicStroke(2f));
				} else {
					g.setStroke(new BasicStroke(1f));
				}

				//Draw Major Grid Lines
				firstX = 0;
				while (firstX < graphSize) {
					Line2D.Double aLine;

					if (axis == CAxisXY.HORIZONTAL) {
						aLine = new Line2D.Double(firstX, 0,
							firstX, (float)graphSize);
					} else {
						aLine = new Line2D.Double(0, graphSize-firstX-1,
							(float)graphSize, graphSize-firstX-1);
					}

					g.draw(aLine);
					firstX = (float)(firstX + mAxisMajorGridWidth[axis] * mGraphScale[axis]);
				}
			}

			g.setStroke(new BasicStroke(1f));

			g.setColor(Color.BLACK);

			// The black axis lines along the left column and bottom row are drawn last so the grid
			// does not cover them.
			g.drawLine(0, 0, 0, graphSize);
			g.drawLine(0, graphSize-1, graphSize, graphSize-1);
		}

		//------------------------------------------------------------------------------------------------------------------------
		//Graph creation

		private void updateGraphImage() {

			// Nothing is drawn before recreateGraph has allocated the image.
			if ( mGraph == null )
				return;

			Graphics2D g = mGraph.createGraphics();
			int graphSize = getCurrentGraphSize();

			// Background runs from light grey at the top to white at the bottom.
			g.setPaint(new GradientPaint(0, 0, new Color(220,220,220), 0, graphSize, Color.WHITE));
			g.fillRect(0, 0, graphSize, graphSize);

			drawGridLines(g);

			//---------------------------------------------------------------

			if ( mCurvesData == null ) {
				return;
			}

			//---------------------------------------------------------------

			for (CAL_TCurveData aCurveData : mCurvesData) {

				if ( aCurveData == null || ! aCurveData.isVisible() )
					continue;

				Point2D[] aCurvePoints = aCurveData.getXYPoints();
				if ( aCurvePoints != null && aCurvePoints.length > 0 ) {

					// ---------------------------------------------------------------
					// Scale & Move coordinate system so that we can paint the curve
					// from 0.0 -> 1.0

					AffineTransform  original_state = g.getTransform();

					// Maps the unit square onto the image with Y pointing up: (u, v) goes to (u *
					// size, (1 - v) * size), so with size 400 the point (0.25, 0.5) lands at (100,
					// 200).
					AffineTransform temp = new AffineTransform();
					temp.translate(0,0);
					temp.scale(graphSize,-graphSize);
					temp.translate(0,-1);
					g.setTransform(temp);

					// ---------------------------------------------------------------
					g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,  RenderingHints.VALUE_STROKE_PURE);
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

					g.setColor(aCurveData.getCurveColor());
					Stroke original_stroke = g.getStroke();

					// ---------------------------------------------------------------
					// Draw points?

					if ( aCurveData.getGraphPointSize() > 0 ) {

						// Line widths are divided by the scale so they come out in pixels after
						// the transform; here 1 pixel.
						g.setStroke(new BasicStroke((float) (1/temp.getScaleX())));

						// Ellipse size in unit coordinates, making each point marker
						// getGraphPointSize pixels wide, centred on the point.
						double radius = aCurveData.getGraphPointSize() / temp.getScaleX();

						for (Point2D aPoint : aCurvePoints) {
							// Normalises the data value to 0..1 along the axis, e.g. x = 25 on an
							// axis from 0 to 100 gives 0.25.
							double lConvertedX = (aPoint.getX() - mAxisMinimum[CAxisXY.HORIZONTAL]) / (mAxisMaximum[CAxisXY.HORIZONTAL] - mAxisMinimum[CAxisXY.HORIZONTAL]);
							double lConvertedY = (aPoint.getY() - mAxisMinimum[CAxisXY.VERTICAL])   / (mAxisMaximum[CAxisXY.VERTICAL]   - mAxisMinimum[CAxisXY.VERTICAL]);

							Ellipse2D.Double aEllipse = new Ellipse2D.Double(
									lConvertedX - radius/2, lConvertedY - radius/2,
									radius, radius);

							g.draw(aEllipse);
						}
					}

					// ---------------------------------------------------------------
					// Curve line
					// Supports 1 transition point (in form of x)

					if ( aCurveData.getCurveStroke() != null ) {

						BasicStroke aSrc = aCurveData.getCurveStroke();
						// Dash lengths and phase are scaled into unit space the same way as the
						// width, so dashes keep their pixel lengths.
						float[] aDashArray = aCurveData.getCurveStroke().getDashArray();
						if ( aDashArray != null ) {
							for (int i=0; i<aDashArray.length; i++)
								aDashArray[i] /= (float)temp.getScaleX();
						}
						float aDashPhase = aCurveData.getCurveStroke().getDashPhase() / (float)temp.getScaleX();

						g.setStroke(new BasicStroke(   (float)(aSrc.getLineWidth() / temp.getScaleX()),
								aSrc.getEndCap(),
								aSrc.getLineJoin(),
								aSrc.getMiterLimit(),
								aDashArray, aDashPhase));

						// ---------------------------------------------------------------
						GeneralPath aPath = new GeneralPath();
						int aPointIndex;
						double curveTransitionPoint = aCurveData.getTransitionPoint();
						double curveEndPoint        = aCurveData.getEndPoint();

						double  x = (aCurvePoints[0].getX() - mAxisMinimum[CAxisXY.HORIZONTAL]) / (mAxisMaximum[CAxisXY.HORIZONTAL] - mAxisMinimum[CAxisXY.HORIZONTAL]);
						double  y = (aCurvePoints[0].getY() - mAxisMinimum[CAxisXY.VERTICAL])   / (mAxisMaximum[CAxisXY.VERTICAL]   - mAxisMinimum[CAxisXY.VERTICAL]);

						// The path starts at the first point, and the loop begins at index 0, so
						// that point is also its first lineTo target.
						aPath.moveTo(x, y);

						for (aPointIndex = 0; aPointIndex < aCurvePoints.length; aPointIndex++) {

							Point2D aPoint = aCurvePoints[aPointIndex];

							x = (aPoint.getX() - mAxisMinimum[CAxisXY.HORIZONTAL]) / (mAxisMaximum[CAxisXY.HORIZONTAL] - mAxisMinimum[CAxisXY.HORIZONTAL]);
							y = (aPoint.getY() - mAxisMinimum[CAxisXY.VERTICAL])   / (mAxisMaximum[CAxisXY.VERTICAL]   - mAxisMinimum[CAxisXY.VERTICAL]);

							aPath.lineTo(x, y);

							// The transition point is compared with the normalised x, so it is a
							// fraction of the axis width. aPointIndex stays on the point that
							// crossed it.
							if ( aCurveData.hasTransitionPoint() && x >= curveTransitionPoint )
								break;
						}

						g.draw(aPath);

						// ---------------------------------------------------------------
						// Draw second part of the curve (if available)

						if ( aCurveData.hasTransitionPoint() && aPointIndex < aCurvePoints.length ) {

							BasicStroke aSrc_After = aCurveData.getCurveStrokeAfterTransition();
							float[] aDashArray_After = aCurveData.getCurveStrokeAfterTransition().getDashArray();
							if ( aDashArray_After != null ) {
								for (int i=0; i<aDashArray_After.length; i++)
									aDashArray_After[i] /= (float)temp.getScaleX();
							}
							float aDashPhase_After = aCurveData.getCurveStrokeAfterTransition().getDashPhase() / (float)temp.getScaleX();


							g.setStroke(new BasicStroke(   (float)(aSrc_After.getLineWidth() / temp.getScaleX()),
									aSrc_After.getEndCap(),
									aSrc_After.getLineJoin(),
									aSrc_After.getMiterLimit(),
									aDashArray_After, aDashPhase_After));


							aPath.reset();
							// The second part starts at the point where the first stopped, so the
							// two parts join without a gap.
							aPath.moveTo(x, y);

							for (; aPointIndex < aCurvePoints.length; aPointIndex++) {

								Point2D aPoint = aCurvePoints[aPointIndex];

								x = (aPoint.getX() - mAxisMinimum[CAxisXY.HORIZONTAL]) / (mAxisMaximum[CAxisXY.HORIZONTAL] - mAxisMinimum[CAxisXY.HORIZONTAL]);
								y = (aPoint.getY() - mAxisMinimum[CAxisXY.VERTICAL])   / (mAxisMaximum[CAxisXY.VERTICAL]   - mAxisMinimum[CAxisXY.VERTICAL]);

								aPath.lineTo(x, y);

								// The end point is also a fraction of the axis width; drawing
								// stops after the first point at or beyond it.
								if ( aCurveData.hasEndPoint() && x >= curveEndPoint )
									break;
							}

							g.draw(aPath);
						}
					}

					// Restores stroke and transform before the next curve, since each curve
					// changes both.
					g.setStroke(original_stroke);

					g.setTransform(original_state);
				}
			}

			g.dispose();
		}

		//------------------------------------------------------------------------------------------------------------------------
		//Overlay (Title + Axis names)

		private BufferedImage createOverlayGraph(int aGraphSize) {

			// Transparent, same size as the plot, so only the text and cursor cover it.
			BufferedImage aImage = new BufferedImage(aGraphSize, aGraphSize, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = aImage.createGraphics();
			FontMetrics fm = g.getFontMetrics();

			g.setColor(Color.BLACK);

			String aTitle = getProperties().getPropStringValue("TITLE");
			if ( aTitle != null && aTitle != "") {
				// Title is centred horizontally with its top 20 pixels below the image's top edge.
				g.drawString(aTitle, (int)Math.round((aGraphSize - fm.getStringBounds(aTitle, g).getWidth()) / 2), 20 + fm.getAscent());
			}

			String aLabelStr_X = getProperties().getPropStringValue("AXIS_X_NAME");
			// X axis name sits in the bottom-right corner, 5 pixels in from both edges; the Y axis
			// name below sits 5 pixels in from the top-left.
			g.drawString(aLabelStr_X, aGraphSize - (int)fm.getStringBounds(aLabelStr_X, g).getWidth() - 5, aGraphSize-5);

			String aLabelStr_Y = getProperties().getPropStringValue("AXIS_Y_NAME");
			g.drawString(aLabelStr_Y, 5, fm.getAscent()+5);

			return aImage;
		}

		//------------------------------------------------------------------------------------------------------------------------
		//Cursor

		private void showCoordinates(MouseEvent e) {

			// The plot's side length in pixels.
			int mGraphSize = getCurrentGraphSize();

			if (mGraphSize <= 0)
				return;

			int[] aMousePt = new int[2];

			aMousePt[CAxisXY.HORIZONTAL] = e.getX();
			// Turns the click into a pixel offset from the bottom of the plot: the plot is drawn
			// 10 pixels down, so with a 400-pixel plot a click at y = 409 gives 0 and one at y =
			// 10 gives 399.
			aMousePt[CAxisXY.VERTICAL]   = mGraphSize - e.getY() + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS - 1;

			float[] aRealMouseCoordinates= new float[2];
			String[] aValStr			= new String[2];

			for (int axis = CAxisXY.HORIZONTAL; axis <= CAxisXY.VERTICAL; axis ++) {

				// A click outside the plot on either axis returns before the overlay is touched,
				// so the previous readout stays.
				if (aMousePt[axis] < 0 || aMousePt[axis] > mGraphSize)
					return;

				// Converts pixels to axis units from the minimum and rounds to a multiple of the
				// cursor precision: scale 4, pixel 101 and precision 0.5 give 25.25, then 50.5
				// rounded to 51, then 25.5.
				double rounded_pixel_coord = aMousePt[axis] / mGraphScale[axis];
				rounded_pixel_coord = Math.round(rounded_pixel_coord / mPrecision_Cursor[axis]);
				rounded_pixel_coord = rounded_pixel_coord * mPrecision_Cursor[axis];

				double realValue = rounded_pixel_coord + mAxisMinimum[axis];
				realValue = realValue * mAxisScale[axis];

				if (axis == CAxisXY.HORIZONTAL) {
					// The cross is drawn at the snapped value, not the raw click, converted back
					// to overlay pixels; the vertical case flips back to a row from the top.
					aRealMouseCoordinates[axis] = (int)(Math.round(rounded_pixel_coord * mGraphScale[axis]));
				} else {
					aRealMouseCoordinates[axis] = mGraphSize - (int)Math.round(rounded_pixel_coord * mGraphScale[axis])-1;
				}

				//--------------------------------------------------------------------------------

				String valStr = String.format("%%.%df",mFractions_Cursor[axis]);
				// The unit's % signs are doubled so format prints them literally: 1 fraction and
				// unit "%" give "%.1f%%", e.g. "12.5%".
				if ( mUnitName_Cursor[axis].length() > 0 )
					valStr += mUnitName_Cursor[axis].replace("%", "%%");

				aValStr[axis] = String.format(valStr,realValue);
			}

			String aCursorCoordinate = String.format("%s, %s",aValStr[CAxisXY.HORIZONTAL], aValStr[CAxisXY.VERTICAL]);

			//--------------------------------------------------------------------------------

			mOverlayGraph = createOverlayGraph(mGraphSize);

			Graphics2D g  = mOverlayGraph.createGraphics();
			FontMetrics fm= g.getFontMetrics();

			g.setColor(Color.BLACK);

			// Draws an 11-pixel cross at the snapped position.
			g.draw(new Line2D.Double(aRealMouseCoordinates[CAxisXY.HORIZONTAL]-5,aRealMouseCoordinates[CAxisXY.VERTICAL],aRealMouseCoordinates[CAxisXY.HORIZONTAL]+5,aRealMouseCoordinates[CAxisXY.VERTICAL]));
			g.draw(new Line2D.Double(aRealMouseCoordinates[CAxisXY.HORIZONTAL],aRealMouseCoordinates[CAxisXY.VERTICAL]-5,aRealMouseCoordinates[CAxisXY.HORIZONTAL],aRealMouseCoordinates[CAxisXY.VERTICAL]+5));

			Rectangle2D bounds = fm.getStringBounds(aCursorCoordinate, g);

			// The readout starts 6 pixels right of the cross and is pulled back so it stays inside
			// the plot width.
			float aBoxOrigin_X = aRealMouseCoordinates[CAxisXY.HORIZONTAL]+6;
			int minX = 0;
			int maxX = mGraphSize - (int)bounds.getWidth();

			if ( aBoxOrigin_X > maxX ) { aBoxOrigin_X = maxX; }
			if ( aBoxOrigin_X < minX ) { aBoxOrigin_X = minX; }

			// The readout's top sits 6 pixels above the cross and is kept between one text height
			// and the bottom row; the baseline is its top plus the ascent.
			float aBoxOrigin_Y = aRealMouseCoordinates[CAxisXY.VERTICAL]-6-(int) bounds.getHeight();
			int minY = (int) bounds.getHeight();
			int maxY = mGraphSize - 1;

			if ( aBoxOrigin_Y < minY ) { aBoxOrigin_Y = minY; }
			if ( aBoxOrigin_Y > maxY ) { aBoxOrigin_Y = maxY; }

			g.drawString(aCursorCoordinate, aBoxOrigin_X, aBoxOrigin_Y + fm.getAscent());

			g.dispose();

			repaint();
		}

		//------------------------------------------------------------------------------------------------------------------------
		@Override protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);

			// Nothing is painted until recreateGraph has allocated both images.
			if ( mGraph == null || mOverlayGraph == null )
				return;

			// ---------------------------------------------------------------
			// Graph

			Graphics2D g = (Graphics2D) graphics.create();

			g.setBackground(getBackground());
			// Clears the whole component first, including the 10-pixel margin above the plot
			// image.
			g.clearRect(0, 0, (int)Math.ceil(getSize().getWidth()), (int)Math.ceil(getSize().getHeight()));

			g.drawImage(mGraph,
					 0,
					 CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS,
					 null);

			// ---------------------------------------------------------------
			// Overlay images

			g.drawImage(mOverlayGraph, 0, CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS, null);

			// Only the copy made above is disposed; the caller's Graphics stays usable.
			g.dispose();

			super.paintComponent(g);
		}

		//------------------------------------------------------------------------------------------------------------------------
		@Override public void mouseClicked(MouseEvent e) {
			// Only clicks update the cursor readout; the other listener methods are required by
			// MouseListener and do nothing.
			showCoordinates(e);
		}

		//------------------------------------------------------------------------------------------------------------------------
		@Override public void mousePressed(MouseEvent e) {}

		@Override public void mouseReleased(MouseEvent e) {}

		@Override public void mouseEntered(MouseEvent e) {}

		@Override public void mouseExited(MouseEvent e) {}

		//------------------------------------------------------------------------------------------------------------------------
		//Curve data accessors
		@Override
		public void setCurveData(int aCurveIndex, CAL_TCurveData aCurveData) {
			// An index past the end, or no array yet, is ignored.
			if ( mCurvesData == null || mCurvesData.length <= aCurveIndex )
				return;

			// Replaces the slot and redraws only the plot image.
			mCurvesData[aCurveIndex] = aCurveData;
			refreshGraph();
		}

		@Override
		public void setCurveData(CAL_TCurveData[] aCurvesData) {
			// Keeps the caller's array itself, so its contents are what the next redraw shows.
			mCurvesData = aCurvesData;
			refreshGraph();
		}

		@Override
		public void setCurveData(int aCurveIndex, Point2D[] aPoints) {
			// Skipped when the slot is empty, since points can only go into an existing curve
			// object.
			if ( mCurvesData == null || mCurvesData.length <= aCurveIndex || mCurvesData[aCurveIndex] == null)
				return;

			mCurvesData[aCurveIndex].setXYPoints(aPoints);

			refreshGraph();
		}

		@Override
		public void resetCurveData(int aCurveIndex) {
			if ( mCurvesData == null || mCurvesData.length <= aCurveIndex || mCurvesData[aCurveIndex] == null)
				return;

			// The curve is hidden and its points dropped, but the object stays in its slot for
			// later reuse.
			mCurvesData[aCurveIndex].setVisible(false);
			mCurvesData[aCurveIndex].setXYPoints(null);

			refreshGraph();
		}

		@Override
		public CAL_TCurveData[] getCurveData() {
			// Hands out the internal array itself, the same one set by setCurveData.
			return mCurvesData;
		}

		@Override
		public CAL_TCurveData getCurveData(int aCurveIndex) {
			// Returns null both for an index past the end and when no array has been set.
			if ( mCurvesData == null || mCurvesData.length <= aCurveIndex )
				return null;
			else
				return mCurvesData[aCurveIndex];
		}

		//------------------------------------------------------------------------------------------------------------------------
		@Override
		public void repaintCurveData(String aCoreDeviceid, boolean aIsCurrent) {
			// Both arguments are ignored; every call redraws the plot image.
			refreshGraph();	
		}
	}

}
