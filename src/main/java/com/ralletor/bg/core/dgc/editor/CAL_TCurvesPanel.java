/*
 * Renders a square XY chart of curve data into off-screen images and shows them in a Swing
 * component, with CAxisXY as a ruler component for each axis. Sizing fixes the plot side length.
 * recreateGraph then fills per-axis arrays (index 0 for X, 1 for Y) from the properties, derives
 * the Y range from the visible curves and the pixels-per-unit scale, rebuilds both rulers and the
 * legend, and redraws the plot. The plot is drawn in a unit-square coordinate system that an
 * affine transform maps onto pixels with Y pointing up. paintComponent stacks the plot, an overlay
 * with title, axis names and the clicked cursor, and the optional legend, all shifted down by the
 * label margin, while curve data changes arrive through the listener methods and go through
 * refreshGraph, which recomputes the same values without resizing.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JComponent;
import javax.swing.Scrollable;

//---------------------------------------------------------------------------------------------------

//-----------------------------------------------------------------------------------------------
public class CAL_TCurvesPanel extends JComponent implements MouseListener, MouseMotionListener, Scrollable, ComponentListener, CAL_ICurveDataChangeListener {
	protected CAL_TZoomableCurvesPanel_Properties mProperties;				// definition of all properties such as axis
	protected CAL_TCurveData[]						mCurvesData;			// array containing the curve data
	protected CAxisXY								mHorizontalAxis;		// horizontal axis
	protected CAxisXY								mVerticalAxis;			// vertical axis
	/**
	 * Plot image whose side is mCurrentSizeGraph pixels; it stays null until recreateGraph runs,
	 * and until then paintComponent draws nothing.
	 */
	protected BufferedImage							mGraph;					// graph
	protected BufferedImage							mLegendGraph;			// legend graph
	/**
	 * Transparent image drawn over the plot; showCoordinates replaces it on every accepted click,
	 * so only the latest cursor shows.
	 */
	protected BufferedImage							mOverlayGraph;			// overlay for title and cursor
	
	/**
	 * Side length of the square plot in pixels, without the label margin; it is 0 until the first
	 * recreateGraph, and showCoordinates ignores clicks while it is 0.
	 */
	private int										mCurrentSizeGraph;		// current size of graph
	/**
	 * Always the plot side plus CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS in both directions, handed out
	 * only as a copy.
	 */
	private Dimension								mCurrentGraphPrefDim;	// current preferred size of graph panel
	private boolean									mUseLegend = false;		// curves panel uses a legend
		
	// analog to mProperties, but direct access
	private double[]			mAxisMajorGridWidth			= new double[2];
	/**
	 * Every array here holds one entry per axis, index 0 for X and 1 for Y, the same values as
	 * CAxisXY.HORIZONTAL and VERTICAL; staticGraphPropertiesChanged and graphPropertiesChanged
	 * fill them, and both the ruler images and the plot read them, so they must be filled before
	 * either is drawn.
	 */
	private double[]			mAxisMinorGridWidth			= new double[2];
	private double[]			mAxisMinimum				= new double[2];
	/**
	 * Index 1 is not read from the properties but set from getLargestY in graphPropertiesChanged.
	 */
	private double[]			mAxisMaximum				= new double[2];
	/**
	 * Factor applied only to the numbers shown in axis labels and the cursor text; plotting uses
	 * the unscaled values.
	 */
	private double[]			mAxisScale					= new double[2];
	/**
	 * True when minor lines of an axis would be more than 10 pixels apart; it also decides the
	 * tick lengths on the rulers and the scroll unit.
	 */
	private boolean[]			mAxisShowMinorGrid			= new boolean[2];
	/**
	 * Step to which a clicked value is rounded, in unscaled axis units.
	 */
	private double[]			mPrecision_Cursor			= new double[2];
	private int[]				mFractions_Cursor			= new int[2];
	private int[]				mFractions_AxisLbl			= new int[2];
	private String[]			mUnitName_Cursor			= new String[2];
	/**
	 * Pixels per axis unit, derived from the plot side and the axis range.
	 */
	private double[]            mGraphScale                 = new double[2];
	
	/**
	 * When true, the plot takes the fixed ZOOMED_GRAPH_SIZE and the component stops tracking the
	 * viewport, so a surrounding scroll pane scrolls it.
	 */
	private boolean				mIsZoomed					= false;

	//-------------------------------------------------------------------------------------------
	public CAL_TCurvesPanel(CAL_TZoomableCurvesPanel_Properties prop, boolean useLegend) {
		super();
		
		mProperties = prop;
		mUseLegend = useLegend;

		setOpaque(true);
		
		mCurvesData = null;
		mCurrentSizeGraph = 0;
		int normalGraphSize = mProperties.getPropIntValue("NORMAL_GRAPH_SIZE");
		// Preferred size before the first resize; for a NORMAL_GRAPH_SIZE of 400 it is 410 by 410.
		mCurrentGraphPrefDim = new Dimension( normalGraphSize + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS, normalGraphSize + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS);
		
		// set up drawing areas for the axes
		mHorizontalAxis = new CAxisXY( CAxisXY.HORIZONTAL);
		mVerticalAxis = new CAxisXY( CAxisXY.VERTICAL);
		// The rulers listen to resize events of this panel and rebuild their images in their own
		// componentResized.
		addComponentListener(mHorizontalAxis);
		addComponentListener(mVerticalAxis);
	
		// Only clicks are handled; every other mouse callback does nothing.
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
	}
	//-------------------------------------------------------------------------------------------
	BufferedImage getGraph() {
		return mGraph;
	}
	//-------------------------------------------------------------------------------------------
	CAxisXY getHorizontalAxis() {
		return mHorizontalAxis;
	}
	//-------------------------------------------------------------------------------------------
	CAxisXY getVerticalAxis() {
		return mVerticalAxis;
	}

	//-------------------------------------------------------------------------------------------
	boolean isZoomed() {
		return mIsZoomed;
	}
	//-------------------------------------------------------------------------------------------
	void setZoomed(boolean isZoomed) {
		mIsZoomed = isZoomed;
	}
	//-------------------------------------------------------------------------------------------
	public Dimension resizeGraph_noScrollBorders( Dimension viewSize, boolean force) {
		// When zoomed, the requested size is returned unchanged and the plot side comes from the
		// properties; otherwise the size is snapped to a square and the plot side is its width
		// minus the label margin.
		Dimension snappedSize = viewSize;
		
		int newSize = 0;
		if ( isZoomed()) {
			newSize = mProperties.getPropIntValue( "ZOOMED_GRAPH_SIZE");
		} else {
			// For example, a 500 by 420 view with a MAX_NORMAL_GRAPH_SIZE of 600 snaps to 420 by
			// 420, giving a plot side of 410.
			snappedSize = calcSnappedToGridSize( viewSize);
			newSize = snappedSize.width - CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS;
		}
		
		// A side of 0 or less, as when the view is no larger than the margin, leaves the current
		// images and preferred size untouched.
		if ( newSize > 0) { 
			// Rebuilding every image is costly, so it only happens when the side changes or force
			// is set.
			if ( force || ( newSize != getCurrentGraphSize())) {
				// size has changed => recreate all parts
				mCurrentGraphPrefDim = new Dimension( newSize + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS, newSize + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS);
				recreateGraph( newSize);
			}
		} 
			
		// Note: BorderLayout insets not yet available
		
		// preferred size
		// if axis width > graph width =>   final graph size = axis width + space for labels
		// if axis width < graph width =>   final graph size = graph width + space for labels
		//                                  => extra space added by Column/Row header views
		return snappedSize;
	}

	//-------------------------------------------------------------------------------------------
	private int getCurrentGraphSize() {
		return mCurrentSizeGraph;
	}
	//-------------------------------------------------------------------------------------------
	private int getCurrentGraphSize_WithLabels() {
		// Used as the long side of both ruler images, so they span the plot plus the label margin.
		return getCurrentGraphSize() + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS;
	}
	//-------------------------------------------------------------------------------------------
	protected void recreateGraph( int newSize) {
		// The side must be stored first, because createLegend, the ruler images and
		// updateGraphImage all read it through getCurrentGraphSize.
		mCurrentSizeGraph = newSize;
		
		mGraph = new BufferedImage( mCurrentSizeGraph, mCurrentSizeGraph, BufferedImage.TYPE_INT_ARGB);
		mOverlayGraph = createOverlayGraph( mCurrentSizeGraph);
			
		// Runs before the rulers, the legend and the plot are drawn, since all of them read the
		// ranges, scales and minor-grid flags computed here.
		graphPropertiesChanged( mCurrentSizeGraph);  // do this in any case, because parameters also for zoom graph
		mHorizontalAxis.createGraph();
		if ( mUseLegend) {
			mLegendGraph = createLegend();
		} else {
			mLegendGraph = null;
		}
		mVerticalAxis.createGraph();
		// Drawn last, so the plot uses the freshly computed Y range.
		updateGraphImage();
		// inform parent to layout children again, because child sizes have changed
		invalidate();
	}
	//-------------------------------------------------------------------------------------------
	private Dimension calcSnappedToGridSize( Dimension viewSize) {
		// Zoomed views keep their size, since the plot side then comes from ZOOMED_GRAPH_SIZE.
		if ( isZoomed()) {
			return viewSize;
		}
		int xMax = viewSize.width - CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS;
		int yMax = viewSize.height - CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS;
		// The snapped square uses the smaller free side, capped at MAX_NORMAL_GRAPH_SIZE; if
		// either side leaves no room beyond the margin, the size is returned unchanged and the
		// caller's side check skips the rebuild.
		if ( xMax > 0 && yMax > 0) {
			xMax = Math.min( xMax, yMax);
			int maxSize = mProperties.getPropIntValue( "MAX_NORMAL_GRAPH_SIZE");
			xMax = Math.min( xMax, maxSize);
			viewSize = new Dimension( xMax + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS, xMax + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS);
		}
		return viewSize;
	}

	//-------------------------------------------------------------------------------------------
	private void refreshGraph() {
		// Recomputes the scales and axis limits before the redraw, so a changed Y range in new
		// data and the legend show at once, without waiting for a size change.
		if ( mGraph != null) {
			graphPropertiesChanged( mCurrentSizeGraph);
			mHorizontalAxis.createGraph();
			mLegendGraph = mUseLegend ? createLegend() : null;
			mVerticalAxis.createGraph();
		}
		// Before the first recreateGraph mGraph is null, so updateGraphImage returns at once and
		// only the layout and repaint requests take effect.
		updateGraphImage();
		revalidate();
		repaint();
	}
	
	//-------------------------------------------------------------------------------------------
	public void staticGraphPropertiesChanged() {
		// Loads the values that come straight from the properties; the Y maximum is left out
		// because graphPropertiesChanged derives it, and the Y minimum read here is replaced there
		// as well.
		mAxisMajorGridWidth[0]  = mProperties.getPropDoubleValue( "AXIS_X_MAJORGRID_WIDTH");
		mAxisMinorGridWidth[0]  = mProperties.getPropDoubleValue( "AXIS_X_MINORGRID_WIDTH");
		mAxisMinimum[0]         = mProperties.getPropDoubleValue( "AXIS_X_MINIMUM");
		mAxisMaximum[0]         = mProperties.getPropDoubleValue( "AXIS_X_MAXIMUM");
		mAxisScale[0]           = mProperties.getPropDoubleValue( "AXIS_X_SCALE");
		mPrecision_Cursor[0]    = mProperties.getPropDoubleValue( "AXIS_X_PRECISION_CURSOR");
		mFractions_Cursor[0]    = mProperties.getPropIntValue(    "AXIS_X_FRACTIONS_CURSOR");
		mUnitName_Cursor[0]     = mProperties.getPropStringValue( "AXIS_X_UNIT");
		mFractions_AxisLbl[0]   = mProperties.getPropIntValue(    "AXIS_X_FRACTIONS_AXISLBL");
		
		mAxisMajorGridWidth[1]  = mProperties.getPropDoubleValue( "AXIS_Y_MAJORGRID_WIDTH");
		mAxisMinorGridWidth[1]  = mProperties.getPropDoubleValue( "AXIS_Y_MINORGRID_WIDTH");
		mAxisMinimum[1]         = mProperties.getPropDoubleValue( "AXIS_Y_MINIMUM");
		mAxisScale[1]           = mProperties.getPropDoubleValue( "AXIS_Y_SCALE");
		mPrecision_Cursor[1]    = mProperties.getPropDoubleValue( "AXIS_Y_PRECISION_CURSOR");
		mFractions_Cursor[1]    = mProperties.getPropIntValue(    "AXIS_Y_FRACTIONS_CURSOR");
		mUnitName_Cursor[1]     = mProperties.getPropStringValue( "AXIS_Y_UNIT");
		mFractions_AxisLbl[1]   = mProperties.getPropIntValue(    "AXIS_Y_FRACTIONS_AXISLBL");
	} 
	
	//-------------------------------------------------------------------------------------------
	public void graphPropertiesChanged( int newSize) {
		staticGraphPropertiesChanged();
		// calculate ymax dynamically
		mAxisMaximum[1] = getLargestY();
		mAxisMinimum[1] = getSmallestY();
		
		// Example: a 400 pixel side and an X range of 0 to 100 give 4 pixels per unit; a minor
		// step of 5 is then 20 pixels apart and shown, while a step of 2 is 8 pixels apart and
		// hidden.
		for (int xAxis = 0; xAxis <= 1; ++xAxis) {
			// pixels per axis unit
			mGraphScale[xAxis] = (double)newSize / ( mAxisMaximum[xAxis] - mAxisMinimum[xAxis]);
			// does it make sense to show minor grid lines? (10 pixels or less between minor lines means: don't draw them)
			mAxisShowMinorGrid[xAxis] = ( 10 < (mAxisMinorGridWidth[xAxis] * mGraphScale[xAxis]));
		}
	}
	//-------------------------------------------------------------------------------------------
	public double getLargestY() {
		// calculate ymax dynamically
		double maxY = mProperties.getPropDoubleValue( "AXIS_Y_MAXIMUM");
		// A positive configured maximum is a fixed ceiling and is returned as is. Otherwise it is
		// a starting value raised to the largest Y of the visible curves, or returned as is
		// without curve data.
		if ( maxY > 0) return maxY;
		// Without curve data, the configured value, zero or negative, is used as the maximum.
		if ( mCurvesData == null) return maxY;

		for ( CAL_TCurveData curveData : mCurvesData) {
			// Hidden curves do not widen the range, so hiding a curve can shrink the Y axis on the
			// next refresh.
			if ( !curveData.isVisible() ) continue;
	
			Point2D[] p2dArr = curveData.getXYPoints();
			if ( p2dArr != null && p2dArr.length > 0) {
				for ( Point2D point2D : p2dArr) {
					if ( point2D.getY() > maxY) {
						maxY = point2D.getY();
					}
				}
			}
		}
		return maxY;
	}
	//-------------------------------------------------------------------------------------------
	public double getSmallestY() {
		// calculate ymin dynamically
		double minY = mProperties.getPropDoubleValue( "AXIS_Y_MINIMUM");
		  
		// The configured minimum is only ever lowered by curve points, never raised; for a
		// configured 0 and visible points down to -3.5 the result is -3.5, and for points all
		// above 0 it stays 0.
		if ( mCurvesData == null) return minY;
		
		for ( CAL_TCurveData curveData : mCurvesData) {
			if ( !curveData.isVisible() ) continue;
	
			Point2D[] p2dArr = curveData.getXYPoints();
			if ( p2dArr != null && p2dArr.length > 0) {
				for ( Point2D point2D : p2dArr) {
					if ( point2D.getY() < minY) {
						minY = point2D.getY();
					}
				}
			}
		}
		return minY;
	}

	//-------------------------------------------------------------------------------------------
	private Point2D point2graphCoor(Point2D point) {
		double x = point2graphCoorX( point.getX());
		double y = point2graphCoorY( point.getY());
		return new Point2D.Double(x, y);
	}
	//-------------------------------------------------------------------------------------------
	private double point2graphCoorX( double val) {
		// Maps a data X value to the 0 to 1 range between the axis minimum and maximum; with X
		// from -20 to 80, a value of 30 maps to 0.5, and values outside the range map below 0 or
		// above 1.
		return (val - mAxisMinimum[0]) / (mAxisMaximum[0] - mAxisMinimum[0]);
	}
	//-------------------------------------------------------------------------------------------
	private double point2graphCoorY( double val) {
		return (val - mAxisMinimum[1]) / (mAxisMaximum[1] - mAxisMinimum[1]);
	}
	//-------------------------------------------------------------------------------------------
	private void drawXGrid( Graphics2D g, double step) {
		final int xAxis = 0;
		double readX;
		readX = 0.0;
		// Lines start at data value 0, not at the axis minimum, and step outwards both ways; with
		// X from -10 to 35 and a step of 10, the lines fall at 0, 10, 20, 30 and -10.
		while ( readX <= mAxisMaximum[xAxis]) {
			double val = point2graphCoorX( readX);
			Line2D line = new Line2D.Double(val, 0.0, val, 1.0);
			g.draw(line);
			readX += step;
		}
		// Starts one step below zero, so the line at zero is not drawn twice.
		readX = -step;
		while ( readX >= mAxisMinimum[xAxis]) {
			double val = point2graphCoorX( readX);
			Line2D line = new Line2D.Double(val, 0.0, val, 1.0);
			g.draw(line);
			readX -= step;
		}
	}
	//-------------------------------------------------------------------------------------------
	private void drawYGrid( Graphics2D g, double step) {
		final int xAxis = 1;
		// correction because lines are drawn one (unscaled) pixel too high for the same pixel offset
		double pixelRel = 1.0 / g.getTransform().getScaleX();
 		double readY;
 		
		readY = 0.0;
		// Same pattern as drawXGrid, anchored at Y value 0, with each line shifted by one pixel
		// height.
		while ( readY <= mAxisMaximum[xAxis]) {
			double val = point2graphCoorY( readY);
			Line2D line = new Line2D.Double(0.0, val + pixelRel, 1.0, val + pixelRel);
			g.draw(line);
			readY += step;
		}
		
		readY = -step;
		while ( readY >= mAxisMinimum[xAxis]) {
			double val = point2graphCoorY( readY);
			Line2D line = new Line2D.Double(0.0, val + pixelRel, 1.0, val + pixelRel);
			g.draw(line);
			readY -= step;
		}
	}
	//-------------------------------------------------------------------------------------------
	private void drawGridLines(Graphics2D g) {
		g.setColor(Color.LIGHT_GRAY);
		
		// The transform scales the unit square up to the plot side, so its inverse is one pixel in
		// unit coordinates; for a 400 pixel side it is 0.0025.
		double pixelRel = 1.0 / g.getTransform().getScaleX();
		Stroke oldStroke = g.getStroke();
		final int xAxis = 0;
		final int yAxis = 1;
		
		// X Grid
		g.setStroke(new BasicStroke((float) pixelRel));
		// With minor lines shown, major lines are drawn two pixels wide to stand out; without them
		// they stay one pixel wide.
		if (mAxisShowMinorGrid[xAxis]) {
			drawXGrid(g, mAxisMinorGridWidth[xAxis]);
			g.setStroke(new BasicStroke((float) (2.0 * pixelRel)));
		}
		drawXGrid(g, mAxisMajorGridWidth[xAxis]);

		// Y Grid
		g.setStroke(new BasicStroke((float) pixelRel));
		if (mAxisShowMinorGrid[yAxis]) {
			drawYGrid(g, mAxisMinorGridWidth[yAxis]);
			g.setStroke(new BasicStroke((float) (2.0 * pixelRel)));
		}
		drawYGrid(g, mAxisMajorGridWidth[yAxis]);

		// axes
		g.setStroke(new BasicStroke((float) (2.0 * pixelRel)));
		g.setColor(Color.BLACK);
		Line2D line;
		// The axis lines sit on the left and bottom edges, that is at the axis minimums, not at
		// data value 0.
		line = new Line2D.Double(0.0, 0.0, 0.0, 1.0);
		g.draw(line);
		line = new Line2D.Double(0.0, 0.0, 1.0, 0.0);
		g.draw(line);

		g.setStroke(oldStroke);
	}
	//-------------------------------------------------------------------------------------------
	private BufferedImage createLegend() {
		// creates an image with the description of the graph
		BufferedImage image;
		Graphics2D g;
		// Transparent image of the plot's size, painted over the plot at the same offset, so its
		// entries appear in the plot's upper left corner.
		int size = getCurrentGraphSize();
		image = new BufferedImage( size, size, BufferedImage.TYPE_INT_ARGB);
		g = image.createGraphics();
		FontMetrics fm = g.getFontMetrics();
		
		// variables to change the legend appearance
		int columnposition1 = 30;
		int rowposition = 30;
		int rowdistance = 20;		// distance between two rows
		// legend entries are aligned to the right of the shape of corresponding curve
		int legendsymbolsize = 10;
		
		int rowposition2 = 0;  // legend symbols might have different offsets
		int legendsymbolsize2 = rowdistance;
		
		g.setColor(Color.BLACK);
		
		// With no curve data, the legend stays empty but is still returned.
		if ( mCurvesData == null) return image;
		// Only visible, named curves get an entry, and each entry takes one 20 pixel row starting
		// at y 30; a curve gets at most one entry, chosen in the order tolerance band, point
		// symbol, line.
		for ( CAL_TCurveData curveData : mCurvesData) {
			if ( !curveData.isVisible()) continue;
			
			// create legend entry for tolerance area if points and name exist
			if ( curveData.isTolerancePoints() && curveData.getName().length() > 0) {
				// Tolerance entry: a small outlined rectangle in the curve color.
				rowposition2 = rowposition + rowdistance / 2;			// center of row = half of rowsdistance
				g.setColor(curveData.getCurveColor());
				g.drawRect(columnposition1, rowposition2, 8, 4);
				g.setColor(Color.BLACK);
				String name = ": " + curveData.getName();
				
				// The text x is 30 + 20 + 8 = 58 for every entry kind, and its baseline sits the
				// text height below the row top.
				g.drawString(name,	columnposition1 + legendsymbolsize2 + 8,
									(int)(rowposition + fm.getStringBounds(name, g).getHeight()));
				
				// next row
				rowposition += rowdistance;

			} else 
				// create legend entry for solid points and if name exists
				if ( curveData.getGraphPointSize() > 0 && curveData.getName().length() > 0) {
				// With a 20 pixel row and a 10 pixel symbol, the symbol starts 5 pixels into the
				// row, leaving equal space above and below.
				rowposition2 = rowposition + (rowdistance - legendsymbolsize) / 2;						// center of row => dist(symbol,row) is equal for top and bottom
				g.setColor(curveData.getCurveColor());
				if (curveData.doFillPoints()) {
					g.fillOval( columnposition1, rowposition2, legendsymbolsize, legendsymbolsize);
				} else {
					g.drawOval( columnposition1, rowposition2, legendsymbolsize, legendsymbolsize);
				}
				g.setColor(Color.BLACK);
				String name = ": " + curveData.getName();
				
				g.drawString(name,	columnposition1 + legendsymbolsize2 + 8,
									(int)(rowposition + fm.getStringBounds(name, g).getHeight()));
				
				// next row
				rowposition += rowdistance;

			} else 
				// create legend entry for curve
				if ( curveData.getCurveStroke() != null && curveData.getName().length() > 0) {
				// Line entry: a 20 pixel line across the middle of the row, in the curve color but
				// not with its stroke.
				rowposition2 = rowposition + rowdistance / 2;			// center of row => dist(symbol,row) is equal for top and bottom
				g.setColor(curveData.getCurveColor());
				g.drawLine(columnposition1, rowposition2, columnposition1 + rowdistance, rowposition2);
				g.setColor(Color.BLACK);
				String name = ": " + curveData.getName();
				
				g.drawString(name,	columnposition1 + legendsymbolsize2 + 8,
									(int)(rowposition + fm.getStringBounds(name, g).getHeight()));
				
				// next row
				rowposition += rowdistance;
			}

		}
		
		return image;
	}
	//-------------------------------------------------------------------------------------------
	private void drawToleranceBand( Graphics2D g) {
		// Draws, for each visible curve marked as tolerance points, a filled band between its
		// upper and lower point lists in the tolerance color.
		if ( mCurvesData == null) return;
		// width of one pixel in graph coordinates
		double pixelRel = 1.0 / g.getTransform().getScaleX();
		
		for ( CAL_TCurveData curveData : mCurvesData) {
			if ( !curveData.isVisible()) continue;
			
			if ( !curveData.isTolerancePoints()) continue;
			
			Point2D[] p2dArr_lower = curveData.getTolerancePoints_lower();
			Point2D[] p2dArr_upper = curveData.getTolerancePoints_upper();
			if ( p2dArr_lower == null || p2dArr_lower.length <= 0) continue;
			// Both bounds need points; a curve with either list null or empty draws no band.
			if ( p2dArr_upper == null || p2dArr_upper.length <= 0) continue;

			// pure stroke control
			g.setRenderingHint( RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			// turn on anti-aliasing
			g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// The rendering hints set above stay on the Graphics for the layers drawn after this
			// one.
			g.setColor(curveData.getToleranceColor());
			Stroke oldStroke = g.getStroke();
			g.setStroke(new BasicStroke((float) pixelRel));

			// The outline runs along the upper points left to right and back along the lower
			// points in reverse, so the path encloses the band.
			GeneralPath gpath = new GeneralPath();
			Point2D last = point2graphCoor(p2dArr_upper[0]);
			gpath.moveTo(last.getX(), last.getY());

			for (int i = 0; i < p2dArr_upper.length; ++i) {
				Point2D point = point2graphCoor(p2dArr_upper[i]);
				// in any case => graph is always just shorter
				gpath.lineTo(point.getX(), point.getY());
				last = point;
			}
			for (int i = p2dArr_lower.length -1; i >= 0; --i) {
				Point2D point = point2graphCoor(p2dArr_lower[i]);
				gpath.lineTo(point.getX(), point.getY());
			}
			g.draw(gpath);
			// Filling an Area of the path treats it as closed, joining the last lower point back
			// to the first upper one.
			Shape shape = new Area(gpath); 
			g.fill(shape);
			
			g.setStroke(oldStroke);
		}
	}
	//-------------------------------------------------------------------------------------------
	private void drawTransitionZone( Graphics2D g) {
		// Fills, for each visible curve with a transition zone and points, the rectangle between
		// data value 0 on both axes and the curve's transition zone X and Y.
		if ( mCurvesData == null) return;
		// important: draw before point series, regions define background


		for ( CAL_TCurveData curveData : mCurvesData) {
			if ( !curveData.isVisible()) continue;
			
			if ( !curveData.hasTransitionZone()) continue;
			
			Point2D[] p2dArr = curveData.getXYPoints();
			if ( p2dArr == null || p2dArr.length <= 0) continue;

			// pure stroke control
			g.setRenderingHint( RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			// turn on anti-aliasing
			g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			Rectangle2D.Double rect;

			g.setColor(curveData.getTransitionZoneColor());
			Stroke oldStroke = g.getStroke();
			{
				// correction: because draw works outside of rectangle for BasicStroke
				double pixelRel = 1.0 / g.getTransform().getScaleX();
				g.setStroke(new BasicStroke((float) pixelRel));
			}

			// The corners go through the unit-square mapping, so with X from 0 to 100 and a zone X
			// of 25, the rectangle covers the left quarter of the plot horizontally.
			double x0 = point2graphCoorX( 0.0);
			double y0 = point2graphCoorY( 0.0);
			double x1 = point2graphCoorX( curveData.getTransitionZoneX());
			double y1 = point2graphCoorY( curveData.getTransitionZoneY());
		
			rect = new Rectangle2D.Double( x0, y0, x1 - x0, y1 - y0);
			g.fill(rect);
			g.draw(rect);
			
			g.setStroke(oldStroke);
		}
	}
	//-------------------------------------------------------------------------------------------
	private void updateGraphImage() {
		// sanity check
		if (mGraph == null) return;
		
		// Redraws the whole plot image from scratch; the callers repaint or invalidate afterwards.
		Graphics2D g = mGraph.createGraphics();
		int size = getCurrentGraphSize();
		// The gradient is set in pixel coordinates before the transform: light grey at the top
		// edge fading to white at the bottom.
		GradientPaint upTolDown = new GradientPaint(0, 0, new Color(220, 220, 220), 0, size, Color.WHITE);
		g.setPaint(upTolDown);
		g.fillRect(0, 0, size, size);
		// flip y axis and scale to the unit square
		AffineTransform trOld = g.getTransform();
		// The transform maps unit point (x, y) to pixel (x * size, (1 - y) * size); for a 400
		// pixel side, (0.25, 0.75) lands at (100, 100) and (0, 0) at the bottom left corner.
		AffineTransform tr = new AffineTransform();
		// left-down to left-up
		tr.translate(0.0, 0.0);
		tr.scale(size, -size);
		tr.translate(0.0, -1.0);
		g.setTransform(tr);

		// Later layers paint over earlier ones, so zone, band, grid and curves must stay in this
		// order for the grid and curves to remain visible.
		drawTransitionZone(g);
		drawToleranceBand(g);
		drawGridLines(g);

		// Without curve data, only the background and the grid are drawn.
		if (mCurvesData == null) {
			return;
		}
		// pure stroke control
		g.setRenderingHint( RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		// turn on anti-aliasing
		g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// prefer rendering quality
		g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		// width of one pixel in graph coordinates
		double pixelRel = 1.0 / g.getTransform().getScaleX();

		// *********************************
		// * draw for all curves the data
		// *********************************
		BasicStroke curveStroke = null;
		for ( CAL_TCurveData curveData : mCurvesData) {
			if ( !curveData.isVisible()) continue;
			
			// Tolerance curves are drawn only as bands by drawToleranceBand, not as points or
			// lines.
			if ( curveData.isTolerancePoints()) continue;
			
			Point2D[] p2dArr = curveData.getXYPoints();
			if ( p2dArr == null || p2dArr.length <= 0) continue;

			g.setColor(curveData.getCurveColor());
			Stroke oldStroke = g.getStroke();
			
			// *******************************
			// * draw the points
			// *******************************
			if ( curveData.getGraphPointSize() > 0) {
				g.setStroke(new BasicStroke((float) pixelRel));
				double x, y;
				// The point size is in pixels, and relSize converts it to unit coordinates, so a
				// size of 6 on a 400 pixel side is 0.015; subtracting half of it centers the
				// circle on the data point.
				double relSize = pixelRel * curveData.getGraphPointSize();
				for ( Point2D point2D : p2dArr) {
					Point2D p2d = point2graphCoor(point2D);
					x = p2d.getX() - relSize / 2;
					y = p2d.getY() - relSize / 2;
					Shape shape = new Ellipse2D.Double(x, y, relSize, relSize);
					g.draw(shape);
					if (curveData.doFillPoints()) {
						g.fill(shape);
					} else {
						g.draw(shape);
					}
				}
			}
			
			// ********************************
			// * draw the connection line
			// ********************************
			if ( curveData.getCurveStroke() != null) {
				// Stroke width and dash lengths are given in pixels, so each is divided by the
				// scale of the transform; a width of 2 on a 400 pixel side becomes 0.005.
				curveStroke = curveData.getCurveStroke();
				// update the stroke
				BasicStroke basicCurveStroke = curveStroke;
				float scaleX  = (float)tr.getScaleX();
				// resize dash pattern
				float[] dashArray = curveData.getCurveStroke().getDashArray();
				if ( dashArray != null) {
					for (int di = 0; di < dashArray.length; ++di) {
						dashArray[di] /= scaleX;
					}
				}
				float dashPhase = curveData.getCurveStroke().getDashPhase() / scaleX;
				g.setStroke(
						new BasicStroke( 
								(float)(basicCurveStroke.getLineWidth() / tr.getScaleX()),
								basicCurveStroke.getEndCap(), basicCurveStroke.getLineJoin(), 
								basicCurveStroke.getMiterLimit(), dashArray, dashPhase));
			
				GeneralPath gpath = new GeneralPath();
				// For a curve with a transition point, the line is split into two paths with
				// different strokes at the first point whose X reaches the transition; that point
				// ends the first path and starts the second.
				double xTransition = point2graphCoorX( curveData.getTransitionPoint());
				double xEnd = point2graphCoorX( curveData.getEndPoint());
				Point2D last = point2graphCoor(p2dArr[0]);
				gpath.moveTo(last.getX(), last.getY());
				
				int ipointEnd = 0; 
				// Without a transition point the loop runs over all points, leaving ipointEnd
				// equal to the point count, so the second part is skipped.
				for (; ipointEnd < p2dArr.length; ++ipointEnd) {
					Point2D point = point2graphCoor(p2dArr[ipointEnd]);

					// in any case => graph is always just shorter
					gpath.lineTo(point.getX(), point.getY());
					last = point;
					
					if (curveData.hasTransitionPoint()) {
						if (point.getX() >= xTransition) {
							break;
						}
					}
				}
				g.draw(gpath);
				
				// *****************************
				// * draw second part of the line 
				// *****************************
				if ( curveData.hasTransitionPoint() && ipointEnd < p2dArr.length) {
					// update the stroke for the second half
					basicCurveStroke = curveData.getCurveStrokeAfterTransition();
					
					dashArray = curveData.getCurveStrokeAfterTransition().getDashArray();
					if ( dashArray != null) {
						for (int di = 0; di < dashArray.length; ++di) {
							dashArray[di] /= scaleX;
						}
					}
					dashPhase = curveData.getCurveStrokeAfterTransition().getDashPhase() / scaleX;
					g.setStroke(
							new BasicStroke( 
									(float)(basicCurveStroke.getLineWidth() / tr.getScaleX()),
									basicCurveStroke.getEndCap(), basicCurveStroke.getLineJoin(), 
									basicCurveStroke.getMiterLimit(), dashArray, dashPhase));

					// The second path resumes at the crossing point, so the two parts join without
					// a gap.
					gpath = new GeneralPath();
					gpath.moveTo( last.getX(), last.getY());
					for (int i = ipointEnd; i < p2dArr.length; ++i) {
						Point2D point = point2graphCoor(p2dArr[i]);
						// in any case => graph is always just shorter
						gpath.lineTo(point.getX(), point.getY());
						last = point;
						
						// The end point limits only this second part: drawing stops after the
						// first point whose X reaches it, so a curve whose transition point is
						// never crossed is drawn in full.
						if (curveData.hasEndPoint()) {
							if (point.getX() >= xEnd) {
								break;
							}
						}
					}
					g.draw(gpath);
				}
			}
			
			// Restores the stroke, so the next curve starts from the same state.
			g.setStroke(oldStroke);
		}
		
		// back to right-up
		g.setTransform(trOld);
		g.dispose();
	}
	//-------------------------------------------------------------------------------------------
	private BufferedImage createOverlayGraph(int size) {
		BufferedImage image;
		Graphics2D g;
		// Transparent except for the texts, so the plot shows through.
		image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		g = image.createGraphics();
		FontMetrics fm = g.getFontMetrics();
		g.setColor(Color.BLACK);
		// write title
		String title = mProperties.getPropStringValue("TITLE");
		// The title is centered horizontally, with its top 20 pixels below the image top.
		if ( title != null && title != "" ) {
			int xPos = (int)Math.round((size - fm.getStringBounds(title, g).getWidth()) / 2);
			g.drawString(title, xPos, 20 + fm.getAscent());
		}
		// write name of axis
		String nameAxisX = mProperties.getPropStringValue("AXIS_X_NAME");
		// The X axis name sits in the bottom right corner and the Y axis name in the top left,
		// each 5 pixels from the edges.
		g.drawString(nameAxisX, size - (int)fm.getStringBounds(nameAxisX, g).getWidth() - 5, size - 5);
		String nameAxisY = mProperties.getPropStringValue("AXIS_Y_NAME");
		// y name axes
		g.drawString(nameAxisY, 5, fm.getAscent() + 5);
		
		return image;
	}

	//-------------------------------------------------------------------------------------------
	private void showCoordinates( MouseEvent ev) {
		// Converts a click into data values on both axes, formats them as text and draws a cross
		// with that text on a fresh overlay.
		int size = getCurrentGraphSize();
		if ( size <= 0) return;

		int[] pos0 = new int[2];
		pos0[0] = ev.getX();
		// Turns the component's downward Y into an upward plot row, accounting for the label
		// margin above the plot; with a 400 pixel side, a click at y 409 gives row 0 and a click
		// at y 10 gives row 399.
		pos0[1] = size - ev.getY() + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS - 1;
		double value;
		double position;
		float[] position_g2D = new float[2];
		String[] text = new String[2];
		for (int xAxis = 0; xAxis <= 1; ++xAxis) {
			// Clicks outside the plot on either axis are ignored and leave the previous cursor in
			// place.
			if (pos0[xAxis] < 0 || pos0[xAxis] > size) return;
			value  = (double)pos0[xAxis];
			// convert into data coordinates
			value = Math.round(value / mGraphScale[xAxis] / mPrecision_Cursor[xAxis]) * mPrecision_Cursor[xAxis];
			// The shown number adds back the minimum and applies the label scale, while the cross
			// is placed from the rounded value, so it snaps to the precision grid.
			position = (value + mAxisMinimum[xAxis]) * mAxisScale[xAxis];
			// used for position of cursor
			if (xAxis == 0) {
				position_g2D[xAxis] = (int)Math.round(value * mGraphScale[xAxis]);
			} else {
				// Y returns to the overlay's downward orientation; a value of 0 lands on the
				// bottom row.
				position_g2D[xAxis] = size - (int)Math.round(value * mGraphScale[xAxis]) - 1;
			}
			// Builds a format such as "%.2f" from the fraction count. The unit is appended into
			// the format string itself, with any percent sign doubled so it stays literal.
			String format = String.format("%%.%df", mFractions_Cursor[xAxis]);
			// With 2 fractions and a unit of "%", the format becomes "%.2f%%", so 51 prints as
			// "51.00%".
			if ( mUnitName_Cursor[xAxis].length() > 0) {
				format = format.concat( mUnitName_Cursor[xAxis].replace("%", "%%"));
			}
			text[xAxis] = String.format( format, (Double)position);
		}
		String strCursor = String.format("%s, %s", text[0], text[1]);

		// draw cursor onto overlay graph
		mOverlayGraph = createOverlayGraph( size);
		Graphics2D g = mOverlayGraph.createGraphics();
		FontMetrics fm = g.getFontMetrics();
		g.setColor(Color.BLACK);
		// draw cross
		Line2D horizLine = new Line2D.Double( position_g2D[0] - 5, position_g2D[1], position_g2D[0] + 5, position_g2D[1]);
		g.draw(horizLine);
		Line2D vertLine = new Line2D.Double( position_g2D[0], position_g2D[1] - 5, position_g2D[0], position_g2D[1] + 5);
		g.draw(vertLine);
		// calculate position of string
		Rectangle2D stringBounds = fm.getStringBounds( strCursor, g);
		// The text starts 6 pixels right of the cross and is pushed left when it would run past
		// the right edge, but never beyond the left edge.
		float xCursor = position_g2D[0] + 6;
		int maxX = 0;
		int minX = size - (int)stringBounds.getWidth();
		if ( xCursor > minX) xCursor = minX;
		if ( xCursor < maxX) xCursor = maxX;
		// The text normally sits above the cross and is clamped so it stays inside the overlay
		// vertically.
		float yCursor = position_g2D[1] - 6 - (int)stringBounds.getHeight();
		int minY = (int)stringBounds.getHeight();
		int maxY = size - 1;
			if ( yCursor < minY) yCursor = minY;
		if ( yCursor > maxY) yCursor = maxY;
		// draw string
		g.drawString( strCursor, xCursor, yCursor + fm.getAscent());
		g.dispose();

		repaint();		
	}

	//-------------------------------------------------------------------------------------------
	@Override
	public Dimension getPreferredSize() {
		// A copy, so a caller changing the returned Dimension cannot alter the stored preferred
		// size.
		return (Dimension) mCurrentGraphPrefDim.clone();
	}

	//-------------------------------------------------------------------------------------------
	// Implementation of Scrollable interface
	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return (Dimension) mCurrentGraphPrefDim.clone();
	}

	//-------------------------------------------------------------------------------------------
	@Override
	protected void paintComponent( Graphics g) {
		super.paintComponent(g);
		// Nothing is painted until recreateGraph has created the plot and the overlay.
		if (mGraph == null || mOverlayGraph == null) return;

		Graphics2D g2d = (Graphics2D)g.create();

		// clear the whole component
		g2d.setBackground(getBackground());

		// The images are stacked plot, overlay, legend, all at the same offset below the label
		// margin.
		g2d.clearRect(0, 0, (int)Math.ceil(this.getSize().getWidth()), (int)Math.ceil(this.getSize().getHeight()));
		// draw graph image
		// 10 + y both for graph and overlay, because curves  component maybe not bigger than visible part of the viewport       
		g2d.drawImage(mGraph, 0, CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS, null);
		// draw overlay
		g2d.drawImage(mOverlayGraph, 0, CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS, null);

		// draw legend
		if (mLegendGraph != null) {
			g2d.drawImage(mLegendGraph, 0, CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS, null);
		}

		g2d.dispose();

		super.paintComponent(g2d);
	}

	//-------------------------------------------------------------------------------------------
	// Mouse events
	@Override
	public void mouseClicked(MouseEvent ev) {
		showCoordinates( ev);
	}
	//-------------------------------------------------------------------------------------------
	@Override
	public void mousePressed(MouseEvent ev) {
		// do nothing
	}
	//-------------------------------------------------------------------------------------------
	@Override
	public void mouseReleased(MouseEvent ev) {
		// do nothing
	}
	//-------------------------------------------------------------------------------------------
	@Override
	public void mouseEntered(MouseEvent ev) {
		// do nothing
	}
	//-------------------------------------------------------------------------------------------
	@Override
	public void mouseExited(MouseEvent ev) {
		// do nothing
	}
	//-------------------------------------------------------------------------------------------
	@Override
	public void mouseDragged(MouseEvent ev) {
		// do nothing
	}
	//-------------------------------------------------------------------------------------------
	@Override
	public void mouseMoved(MouseEvent ev) {
		// do nothing
	}
	//-------------------------------------------------------------------------------------------
	@Override
	public int getScrollableUnitIncrement( Rectangle visibleRect, int orientation, int direction) {
		// A direction of 1 selects the X grid values and any other direction the Y values; one
		// unit is one minor grid step in pixels when minor lines are shown, else one major step,
		// e.g. a minor step of 5 at 4 pixels per unit gives 20.
		final int axis = (direction == 1) ? CAxisXY.HORIZONTAL: CAxisXY.VERTICAL;
		if ( mAxisShowMinorGrid[axis]) {
			// draw minor grid
			return (int)Math.round( mAxisMinorGridWidth[axis] * mGraphScale[axis]);
		} else {
			// draw only major grid
			return (int)Math.round( mAxisMajorGridWidth[axis] * mGraphScale[axis]);
		}
	}

	//-------------------------------------------------------------------------------------------
	@Override
	public int getScrollableBlockIncrement( Rectangle visibleRect, int orientation, int direction) {
		final int axis = (direction == 1) ? CAxisXY.HORIZONTAL: CAxisXY.VERTICAL;
		// One block is one major grid step in pixels, e.g. 40 for a step of 10 at 4 pixels per
		// unit.
		return (int)Math.round( mAxisMajorGridWidth[axis] * mGraphScale[axis]);
	}
	
	//-------------------------------------------------------------------------------------------
	@Override
	public boolean getScrollableTracksViewportWidth() {
		// When not zoomed, the panel is sized to the viewport; when zoomed, it keeps its own size
		// and scrolls.
		return !isZoomed();
	}
	//-------------------------------------------------------------------------------------------
	@Override
	public boolean getScrollableTracksViewportHeight() {
		return !isZoomed();
	}
	
	//-------------------------------------------------------------------------------------------
	// Implementation of ComponentListener interface
	@Override
	public void componentResized( ComponentEvent ev) {
		// Passes force as false, so the images are rebuilt only when the snapped plot side differs
		// from the current one.
		resizeGraph_noScrollBorders( getSize(), false);
	}
	//-------------------------------------------------------------------------------------------
	@Override
	public void componentMoved( ComponentEvent ev) {
		// do nothing
	}
	//-------------------------------------------------------------------------------------------
	@Override
	public void componentShown( ComponentEvent ev) {
		// do nothing
	}
	//-------------------------------------------------------------------------------------------
	@Override
	public void componentHidden( ComponentEvent ev) {
		// do nothing
	}


	//-------------------------------------------------------------------------------------------
	// implementation of interface for all axis
	//-------------------------------------------------------------------------------------------
	public class CAxisXY extends JComponent implements Scrollable, ComponentListener {
		// Constants
		public static final int HORIZONTAL          = 0;		// axis value
		public static final int VERTICAL          = 1;		// axis value
		public static final int HEIGHT_HORIZONTAL_RULE  = 24;	// we fix the height of the horizontal ruler to 24
		public static final int WIDTH_VERTICAL_RULE = 37;		// we fix the width of the vertical ruler to 37 (extra space can be provided)
		public static final int OFFSET_LABEL = 2;				// offset from tick for drawing label
		public static final int TICK_MAJOR_LENGTH = 10;			// length of major grid tick (in pixels)
		public static final int TICK_MINOR_LENGTH = 4;			// length of minor grid tick (in pixels)
		/**
		 * Label margin: the plot is drawn this many pixels below the top of the panel, and both
		 * ruler images are this much longer than the plot.
		 */
		public static final int GRAPH_EXTRA_SIZE_FOR_LABELS = 10;
		
		// Variables
		private int             mAxis;			// axis property this component takes care of
		/**
		 * Image of this ruler; createGraph creates it, and it is null before that.
		 */
		private BufferedImage   mAxisImage;	
		
		//-------------------------------------------------------------------------------------------
		public CAxisXY( int axis) {
			super();
			
			setOpaque( true);
			
			mAxis = axis;
		}
		//-------------------------------------------------------------------------------------------
		public void createGraph() {
			mAxisImage = createAxesImage();
			// The preferred size follows the image, so revalidate lets the enclosing layout resize
			// the ruler.
			setPreferredSize( new Dimension( mAxisImage.getWidth(), mAxisImage.getHeight()));
			revalidate();
			repaint();
		}
		//-------------------------------------------------------------------------------------------
		@Override
		protected void paintComponent( Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D)g.create();
			// clear the whole component
			g2d.setBackground(getBackground());
			g2d.clearRect(0, 0, (int)Math.ceil(this.getSize().getWidth()), (int)Math.ceil(this.getSize().getHeight()));
			// draw axis image
			g2d.drawImage( mAxisImage, 0, 0, null);

			g2d.dispose();
			super.paintComponent( g2d);
		}
		//-------------------------------------------------------------------------------------------
		private BufferedImage createAxesImage() {
			BufferedImage image;
			int widthV;
			// Scratch width of the vertical ruler; the image is cropped afterwards to the width
			// its labels need.
			final int defaultWidth = 74;
			int xorg = 0;

			if ( mAxis == HORIZONTAL) {
				image = new BufferedImage( 
						getCurrentGraphSize_WithLabels(), 
						HEIGHT_HORIZONTAL_RULE, 
						BufferedImage.TYPE_INT_ARGB);
				// xorg is simply the axis index into the shared per-axis arrays.
				xorg = HORIZONTAL;
			} else {
				image = new BufferedImage( 
						defaultWidth, 
						getCurrentGraphSize_WithLabels(), 
						BufferedImage.TYPE_INT_ARGB);
				xorg = VERTICAL;
			}

			Graphics2D g = image.createGraphics();

			g.setColor( Color.BLACK);

			// turn on text anti-aliasing
			g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			FontMetrics fm = g.getFontMetrics();

			int graphSize = getCurrentGraphSize();

			double ytick = TICK_MINOR_LENGTH;
			// When minor lines are shown, major ticks are 10 pixels long and minor ones 4;
			// otherwise every tick is 4 pixels long.
			if ( mAxisShowMinorGrid[xorg]) ytick = TICK_MAJOR_LENGTH;

			double xLabel = defaultWidth;
			boolean finished = false;
			// Labels start one major step above the minimum, so the minimum itself gets no label,
			// and the last label is placed exactly at the maximum; for 0 to 25 with a step of 10
			// the labels are 10, 20 and 25.
			double val = mAxisMinimum[xorg] + mAxisMajorGridWidth[xorg];
			while ( val <= mAxisMaximum[xorg]) {
				double scaledVal = val * mAxisScale[xorg];
				
				// The number shown is the axis value times mAxisScale, with mFractions_AxisLbl
				// decimals.
				String str = String.format( String.format("%%.%df", mFractions_AxisLbl[xorg]), scaledVal);
				Rectangle2D bounds = fm.getStringBounds( str, g);
				
				double xLbl, yLbl;
				if ( mAxis == HORIZONTAL) {
					// Horizontal labels are centered under their tick, below the tick length plus
					// the label offset.
					xLbl = (val - mAxisMinimum[xorg]) * mGraphScale[xorg] - (int)bounds.getWidth() / 2;
					yLbl = ytick + OFFSET_LABEL + (int)bounds.getHeight() - fm.getDescent();
				} else {
					xLbl = defaultWidth - ytick - OFFSET_LABEL - (int)bounds.getWidth();
					// Vertical labels are right-aligned against the ticks at the right edge and
					// vertically centered on their tick, measured up from the bottom of the image.
					yLbl = graphSize + GRAPH_EXTRA_SIZE_FOR_LABELS - (val - mAxisMinimum[xorg]) * mGraphScale[xorg] + (int)bounds.getHeight() / 2 - fm.getDescent();
				}
				// xLabel keeps the smallest label start, which decides how much of the vertical
				// image is kept.
				if ( xLabel > xLbl) {
					xLabel = xLbl;
				}
				g.drawString( str, (float)xLbl, (float)yLbl);

				if ( finished) break;
				
				val += mAxisMajorGridWidth[xorg];
				// A step landing on or past the maximum is pulled back to the maximum for one
				// final pass.
				if ( val >= mAxisMaximum[xorg]) {
					// calc one more label
					val = mAxisMaximum[xorg];
					finished = true;
				}
			}

			// draw ticks (major and minor)
			finished = false;
			// Ticks start at the minimum and step by the minor width when minor lines are shown,
			// else by the major width, ending with one tick exactly at the maximum; the first tick
			// is always a major one.
			val = mAxisMinimum[xorg];
			double next_major = mAxisMinimum[xorg];
			while ( val <= mAxisMaximum[xorg]) {
				double ytick2;
				// major tick on every major grid step
				if ( val >= next_major) {
					ytick2 = ytick; // major tick
					next_major = val + mAxisMajorGridWidth[xorg]; // previous value + grid width
					// Lowering the next major position slightly lets a running sum of minor steps
					// that comes out just under a major position in floating point still get a
					// major tick, e.g. minor steps of 0.1 toward a major step of 0.5.
					next_major -= 0.00001;
				} else {
					ytick2 = TICK_MINOR_LENGTH;
				}
				
				Line2D line = null;
				if ( mAxis == HORIZONTAL) {
					double x = (val - mAxisMinimum[xorg]) * mGraphScale[xorg];
					double y = 0;
					line = new Line2D.Double( x, y, x, y + ytick2);
				} else {
					double x = defaultWidth - 1;
					// Vertical ticks point left from the right edge, with Y measured up from the
					// bottom of the image.
					double y = graphSize + GRAPH_EXTRA_SIZE_FOR_LABELS - (val - mAxisMinimum[xorg]) * mGraphScale[xorg] - 1;
					line = new Line2D.Double( x, y, x - ytick2, y);
				}
				g.draw( line);

				if ( finished) break;
				
				if ( mAxisShowMinorGrid[xorg]) {
					val += mAxisMinorGridWidth[xorg];
				} else {
					val += mAxisMajorGridWidth[xorg];
				}
				if ( val >= mAxisMaximum[xorg]) {
					// calc one more line
					val = mAxisMaximum[xorg];
					finished = true;
				}
			}

			g.dispose();

			if ( mAxis == VERTICAL) {
				// cut rows in vertical right
				widthV = defaultWidth - (int)xLabel;
				// The vertical image keeps only the columns from the leftmost label to the right
				// edge, at least WIDTH_VERTICAL_RULE wide; a label starting at x 40 gives 34
				// columns, which is raised to 37.
				if ( widthV < WIDTH_VERTICAL_RULE) widthV = WIDTH_VERTICAL_RULE;
				BufferedImage src = image;
				image = new BufferedImage( 
						widthV,
						getCurrentGraphSize_WithLabels(),
						BufferedImage.TYPE_INT_ARGB);                
				// Copies the right-hand part, so the ticks at the right edge are kept and unused
				// space on the left is dropped.
				copySrcIntoDstFrom( src, image, src.getWidth() - image.getWidth(), 0);
			}
			
			return image;
		}
		//-------------------------------------------------------------------------------------------
		private void copySrcIntoDstFrom( BufferedImage src, BufferedImage dst, int xorg, int yorg) {
			int sIdx, dIdx;
			// Works on the raw int pixel arrays, so both images must be of an int-backed type such
			// as TYPE_INT_ARGB.
			final int[] aSrc = ((DataBufferInt)src.getRaster().getDataBuffer()).getData();
			final int[] aDst = ((DataBufferInt)dst.getRaster().getDataBuffer()).getData();
			final int width = src.getWidth();
			final int height = src.getHeight();
			final int width2 = dst.getWidth();
			// For each source row, copies width2 pixels starting at column xorg; xorg plus the
			// destination width must not exceed the source width, and the destination needs as
			// many rows as the source.
			sIdx = 0 + xorg + yorg * width;
			dIdx = 0;
			for ( int y = 0; y < height; y++) {
				System.arraycopy( aSrc, sIdx, aDst, dIdx, width2);
				dIdx += width2;
				sIdx += width;
			}
		}
		//-------------------------------------------------------------------------------------------
		// Implementation of Scrollable interface
		@Override
		public Dimension getPreferredScrollableViewportSize() {
			// Same as the panel's viewport size, with the ruler's thin side fixed to the ruler
			// height or width.
			Dimension dim = CAL_TCurvesPanel.this.getPreferredScrollableViewportSize();
			if ( mAxis == HORIZONTAL) {
				dim.height = HEIGHT_HORIZONTAL_RULE;
			} else {
				dim.width = WIDTH_VERTICAL_RULE;
			}
			return dim;
		}
		
		//-------------------------------------------------------------------------------------------
		@Override
		public int getScrollableUnitIncrement( Rectangle visibleRect, int orientation, int direction) {
			// curve panel does the right job
			return CAL_TCurvesPanel.this.getScrollableUnitIncrement( visibleRect, orientation, direction);
		}

		//-------------------------------------------------------------------------------------------
		@Override
		public int getScrollableBlockIncrement( Rectangle visibleRect, int orientation, int direction) {
			// curve panel does the right job
			return CAL_TCurvesPanel.this.getScrollableBlockIncrement( visibleRect, orientation, direction);
		}
		
		//-------------------------------------------------------------------------------------------
		@Override
		public boolean getScrollableTracksViewportWidth() {
			// curve panel does the right job
			return CAL_TCurvesPanel.this.getScrollableTracksViewportWidth();
		}
		//-------------------------------------------------------------------------------------------
		@Override
		public boolean getScrollableTracksViewportHeight() {
			// curve panel does the right job
			return CAL_TCurvesPanel.this.getScrollableTracksViewportHeight();
		}
		//-------------------------------------------------------------------------------------------
		// Implementation of ComponentListener interface
		@Override
		public void componentResized( ComponentEvent ev) {
			// Rebuilt from the panel's current plot size and shared axis arrays whenever the panel
			// is resized.
			createGraph();
		}
		//-------------------------------------------------------------------------------------------
		@Override
		public void componentMoved( ComponentEvent ev) {
		
		}
		//-------------------------------------------------------------------------------------------
		@Override
		public void componentShown( ComponentEvent ev) {
		
		}
		//-------------------------------------------------------------------------------------------
		@Override
		public void componentHidden( ComponentEvent ev) {
		
		}
	}

	//-------------------------------------------------------------------------------------------
	// implementation of events through interface CAL_ICurveDataChangeListener
	//-------------------------------------------------------------------------------------------
	@Override
	public void repaintCurveData( String curveName, boolean emptyCurves) {
		// the curve name is not evaluated
		refreshGraph();
	}
	//-------------------------------------------------------------------------------------------
	@Override
	public void setCurveData( int index, CAL_TCurveData curveData) {
		// Out-of-range indexes and a missing array are ignored without any refresh.
		if ( mCurvesData == null || mCurvesData.length <= index) return;
		mCurvesData[index] = curveData;
		refreshGraph();
	}
	//-------------------------------------------------------------------------------------------
	@Override
	public void setCurveData( CAL_TCurveData[] curvesData) {
		// The array reference itself is stored, and a null array leaves a plot with only
		// background and grid.
		mCurvesData = curvesData;
		refreshGraph();
	}
	//-------------------------------------------------------------------------------------------
	@Override
	public void setCurveData( int index, Point2D[] p2dArr) {
		// Unlike the other index overload, this one also ignores an empty slot.
		if ( mCurvesData == null || mCurvesData.length <= index || mCurvesData[index] == null) return;
		mCurvesData[index].setXYPoints( p2dArr);
		refreshGraph();
	}
	//-------------------------------------------------------------------------------------------
	@Override
	public void resetCurveData( int index) {
		if ( mCurvesData == null || mCurvesData.length <= index || mCurvesData[index] == null) return;
		// Resetting hides the curve and drops its points, so it no longer affects the Y range, the
		// legend or the plot.
		mCurvesData[index].setVisible( false);
		mCurvesData[index].setXYPoints( null);
		refreshGraph();
	}
	//-------------------------------------------------------------------------------------------
	@Override
	public CAL_TCurveData[] getCurveData() {
		// Returns the stored array itself, so a caller's changes to it show up at the next
		// refresh.
		return mCurvesData;
	}
	//-------------------------------------------------------------------------------------------
	@Override
	public CAL_TCurveData getCurveData( int index) {
		if ( mCurvesData == null || mCurvesData.length <= index) return null;
		return mCurvesData[index];
	}
}
