package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Class to provide zoom functionality to PS_TPreviewPressSyncStrategyGraph
 */
@SuppressWarnings({"serial", "rawtypes"})
class PS_TZoomableCurvesMultiChannels extends PS_TScrollPane
{
	private boolean mIsZoomed;
	private static final int kZoomedGraphSize = 1500;
	private static final int kNormalGraphSize = 240;
	private PS_TPreviewPressSyncStrategyGraph mCurvesGraph;
	private Border mScrollBorder;

	/**
	 * Constructor
	 * @param pIsZoomed true if the graph is initially displayed zoomed
	 * @param pCurveGraphSelector reference to the curve graph selector
     * @param pCMSProxy reference to the Color Management System (CMS) proxy
	 */
	@SuppressWarnings("unchecked")
	public PS_TZoomableCurvesMultiChannels(boolean pIsZoomed, PS_ICurveGraphSelector pCurveGraphSelector, PS_TCMSProxy pCMSProxy)
	{
		super(true);

		// The original border is kept so zooming can restore it.
		mScrollBorder = getBorder();

		mIsZoomed = pIsZoomed;
		if (!mIsZoomed) {
			// An empty border with the same insets keeps the content at the same place and size
			// when the visible border is toggled.
			setBorder(new EmptyBorder(mScrollBorder.getBorderInsets(this)));
		}

		mCurvesGraph = new PS_TPreviewPressSyncStrategyGraph(pCurveGraphSelector, pCMSProxy);
		setViewportView(mCurvesGraph);

		JButton bb = new JButton(new BG_TImageIcon("zoomin_16x16.png"));
		bb.setRolloverEnabled(false);
		bb.setFocusPainted(false);
		bb.setDefaultCapable(false);
		bb.setBorderPainted(false);
		bb.setToolTipText(Loc.translate("dgceditor.prsync.TOOLTIP_ZOOMINOUT"));
		bb.setContentAreaFilled(false);
		bb.setBorder(null);
		bb.setOpaque(true);
		bb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JButton pb = (JButton) e.getSource(); 
				// The flag must flip before resizeGraph runs, because resizeGraph and the
				// Scrollable tracking methods read isZoomed to pick the size.
				mIsZoomed = !mIsZoomed;
				if (mIsZoomed) {
					setBorder(mScrollBorder);
					pb.setIcon(new BG_TImageIcon("zoomout_16x16.png"));
					mCurvesGraph.resizeGraph(getViewport().getSize());
					// Component y grows downward, so a view position of y = graph size scrolls to
					// the bottom-left where the 0%/0% origin sits.
					getViewport().setViewPosition(new Point(0, mCurvesGraph.getGraphSize()));
				} else {
					setBorder(new EmptyBorder(mScrollBorder.getBorderInsets(PS_TZoomableCurvesMultiChannels.this)));
					pb.setIcon(new BG_TImageIcon("zoomin_16x16.png"));
					mCurvesGraph.resizeGraph(getViewport().getSize());
				}
			}
		});

		// As column footer and row header, the axes scroll together with the graph along their own
		// direction.
		setColumnFooterView(mCurvesGraph.getHorizontalAxis());
		setRowHeaderView(mCurvesGraph.getVerticalAxis());
		setCorner(LOWER_LEFT_CORNER, bb);
		
		// making sure scrollbars won't show up when not zoomed
		getViewport().setMinimumSize(this.getPreferredSize());
		
		// The graph recomputes from its own size when the scroll pane is resized.
		addComponentListener(mCurvesGraph);
	}

	
	/**
	 * Sets the background color for all components including columnfooter, rowheader and corner.
	 * @param pColor the desired background color
	 * */
	public void setBackground(Color pColor) {
		// Each part is checked because the viewport, header, footer and corner may not be
		// installed at the time this is called.
		JViewport vp;
		Component c;
		if ((vp = getViewport()) != null)
			vp.setBackground(pColor);
		if ((vp = getColumnFooter()) != null)
			vp.setBackground(pColor);
		if ((vp = getRowHeader()) != null)
			vp.setBackground(pColor);
	     // The corner button is coloured as well so the whole area matches.
	     if ((c = getCorner(PS_TZoomableCurvesMultiChannels.LOWER_LEFT_CORNER)) != null)
	     	c.setBackground(pColor);
	     
	     super.setBackground(pColor);
	}
	
	/**
	 * Returns true if the graph is displayed zoomed
	 * @return true if the graph is displayed zoomed
	 */
	public boolean isZoomed()
	{
		return mIsZoomed;
	}

	/**
	 * Change the curve data to the data contained in a given press sync strategy.
     * @param pCMSProxy reference to the Color Management System (CMS) proxy (not used)
	 * @param pStrategy a press sync strategy providing the curve data
	 */
	public void setCurveData(PS_TCMSProxy/*!*/ pCMSProxy, PSC_TPressSyncStrategy/*!*/ pStrategy)
	{
		mCurvesGraph.changeCurveData(pStrategy);
	}

	PropertyChangeListener/*!*/ getCurveSelectionChangeListener()
	{
		return mCurvesGraph;
	}

	public void updateGraph()
	{
		mCurvesGraph.refreshGraph();
	}

	public Dimension calcSnappedToGridSize(Dimension pBaseDimension) {
		return mCurvesGraph.calcSnappedToGridSize(pBaseDimension);
	}

	/*
	 * Class for graph rendering
	 */
	@SuppressWarnings("unchecked")
	class PS_TPreviewPressSyncStrategyGraph extends JComponent implements MouseListener, MouseMotionListener, Scrollable, PropertyChangeListener, ComponentListener
	{
		private int mSizeGraph;
		private BufferedImage mGraph;
		private BufferedImage mOverlayGraph;

		private boolean mPanning = false;
		private Point mMouseStartPos;
		private Rectangle mViewStartRectangle; 

		private CAxisXY mHorizontalAxis;
		private CAxisXY mVerticalAxis;

		private HashMap<PSC_TInk, Point2D[]> mCurvePointsAllChannels;
		private HashMap<PSC_TInk, CurveLineProperties> mInk2CurveLineProps;
		private PS_ICurveGraphSelector mCurveGraphSelector;
		private PS_TCMSProxy mCMSProxy;

		private class CurveLineProperties {
			private Color mCurveColor;
			private BasicStroke mCurveStroke;
			
			public CurveLineProperties(PSC_TInk pInk) {
				mCurveColor = mCMSProxy.getColor(pInk);
				mCurveStroke = new BasicStroke(1.0f);
			}
			
			public Color getColor() {
				return mCurveColor;
			}
			
			public BasicStroke getStroke() {
				return mCurveStroke;
			}
			
		}

		/** Constructor
		 * @param pCurveGraphSelector reference to the curve graph selector
		 * @param pCMSProxy reference to the CMS proxy
		 */
		public PS_TPreviewPressSyncStrategyGraph(PS_ICurveGraphSelector pCurveGraphSelector, PS_TCMSProxy pCMSProxy)
		{
			setOpaque(true);
     
			mCurveGraphSelector = pCurveGraphSelector;	
			mCMSProxy = pCMSProxy;	
			mCurvePointsAllChannels = null;
			mSizeGraph = 0;
			mGraph = null;
			mOverlayGraph = null;

			addMouseListener(this);
			addMouseMotionListener(this);

			mHorizontalAxis = new CAxisXY(CAxisXY.HORIZONTAL, this);
			mVerticalAxis = new CAxisXY(CAxisXY.VERTICAL, this);

			// The axes rebuild their images whenever the graph is resized.
			addComponentListener(mHorizontalAxis);
			addComponentListener(mVerticalAxis);
		}

		CAxisXY/*!*/ getHorizontalAxis() {
			return mHorizontalAxis;
		}

		CAxisXY/*!*/ getVerticalAxis() {
			return mVerticalAxis;
		}

		
		/**
		 * Return the current inner graph size (without the additional space for the labels).
		 * @return the current inner graph size
		 */
		public int getGraphSize() {
			return mSizeGraph; 
		}


		/**
		 * Return the current total graph size (with the additional space for the labels).
		 * @return the current total graph size
		 */
		public int getTotalGraphSize() {
			return mSizeGraph + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS; 
		}
		
		
		/**
		 * Resize the graph to a given base dimension.
		 * @param pBaseDimension the desired dimension of the graph (the actual dimension will be snapped to a multiple of 10)
		 */
		public void resizeGraph(Dimension pBaseDimension) {
			int lSize;
			if (isZoomed()) {
				lSize = kZoomedGraphSize;
			} else {
				lSize = calcSnappedToGridSize(pBaseDimension).width - CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS;
			}
			// Dropping the old images first lets them be reclaimed while the new ones are
			// allocated; a zoomed 1500x1500 ARGB image takes about 9 MB.
			mGraph = null; 
			mOverlayGraph = null; 
			// createGraphImage sets mSizeGraph, and the overlay and both axes read that size, so
			// they must be built after it in this order.
			mGraph = createGraphImage(lSize); 
			mOverlayGraph = createOverlayGraph(); 
			mHorizontalAxis.createGraph();
			mVerticalAxis.createGraph();
			refreshGraph();
		}


		/**
		 * Refresh the graph image, revalidate the component, and repaint afterwards.
		 */
		public void refreshGraph() {
			updateGraphImage(); 
			revalidate();
			repaint();
		}


		/**
		 * Get an array of metric values on the X axis.
		 * @return array of the x values - first value is 0.0, last value is 1.0
		 */
		public double[]/*!*/ getXValues()
		{
			final int lArraySize = 256;
			double xValue = 0.0;		
			double xValueStep = 1.0/(double) lArraySize;
			double[] xValues = new double[lArraySize+1];
			for (int i=0; i<lArraySize; i++) {
				xValues[i] = xValue;
				xValue += xValueStep;
			}
			// The last value is set explicitly so the curve always ends at exactly 1.0. With 256
			// steps of 1/256 the sum is exact in binary, but it would not be for a size such as
			// 100.
			xValues[lArraySize] = 1.0;
			return xValues;
		}


		/**
		 * Change the curve values for a single ink.
		 * @param pInk the ink
		 * @param pCurve the curve for this ink
		 */
		public void changeCurveData(PSC_TInk pInk, PSC_TPressSyncCurve pCurve)
		{

			// Only inks already present from the last strategy are updated, which keeps this map
			// in step with mInk2CurveLineProps, whose keys are built only in the map-based
			// changeCurveData. Requires a strategy to have been loaded first so the map exists.
			if (!mCurvePointsAllChannels.containsKey(pInk)) {
				return;
			}
			
			/* calculate all the curve points (each x,y pair as separate point) */
			Point2D lPoints[];
			if (pCurve != null && pCurve.isValid()) {
				lPoints = pCurve.getPoints(mCurvesGraph.getXValues());
			} else {
				// A missing or invalid curve is stored as null, and the ink is then skipped when
				// drawing.
				lPoints = null;
			} 

			mCurvePointsAllChannels.put(pInk, lPoints);

			refreshGraph();
		}


		/**
		 * Change the curve data based on a given press sync strategy.
		 * @param pStrategy the press sync strategy providing the curve data
		 */
		public void changeCurveData(PSC_TPressSyncStrategy pStrategy)
		{
			HashMap<PSC_TInk, Point2D[]> lCurvePointsAllChannels = new HashMap<PSC_TInk, Point2D[]>();

			/* calculate all the curve points (each x,y pair as separate point) */
			double[] lXValues = mCurvesGraph.getXValues();
			Point2D lCurvePoints[];
			for (PSC_TInk lInk : pStrategy.getInks()) {
				PSC_TPressSyncCurve lCurve = pStrategy.getPressSyncCurve(lInk);
				if (lCurve != null && lCurve.isValid()) {
					lCurvePoints = lCurve.getPoints(lXValues);
				} else {
					lCurvePoints = null;
				} 
				lCurvePointsAllChannels.put(lInk, lCurvePoints);
			}

			changeCurveData(lCurvePointsAllChannels);
		}


		/**
		 * Change the curve data.
		 * @param pCurvePointsAllChannels the new curve data
		 */
		public void changeCurveData(HashMap<PSC_TInk, Point2D[]> pCurvePointsAllChannels)
		{
			mCurvePointsAllChannels = pCurvePointsAllChannels;
			
			// Line properties are rebuilt for exactly the current keys, so every ink drawn in
			// updateGraphImage has an entry here.
			mInk2CurveLineProps = new HashMap<PSC_TInk, CurveLineProperties>(mCurvePointsAllChannels.size());
			for(PSC_TInk lInk : mCurvePointsAllChannels.keySet()) {
				mInk2CurveLineProps.put(lInk, new CurveLineProperties(lInk));
			}

			refreshGraph();
		}


		/*
		 * Implementation of the super class methods
		 */

		public Dimension getPreferredSize() 
		{
			// add some space for the labels
			return new Dimension(getTotalGraphSize(), getTotalGraphSize());
		}


		public Dimension getPreferredScrollableViewportSize() 
		{
			// add some space for the labels
			return new Dimension(kNormalGraphSize+CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS, kNormalGraphSize+CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS);
		}		
		
		
		/**
		 * Calculate a pleasant size for a given base dimension. <br/> 
		 * When zoomed, the base dimension is returned unchanged.
		 * Otherwise the inner graph size will be an integer multiple of 10.
		 * 
		 * @param pBaseDimension the preferred dimension to calculate the graph size for
		 * @return the calculated graph size including the label space
		 */
		public Dimension/*!*/ calcSnappedToGridSize(Dimension pBaseDimension) 
		{

			if (isZoomed()) {
				return pBaseDimension;
			}
			
			// Worked example: a base of 300x280 gives min(288, 268) = 268, stays above 240, snaps
			// to 260 and returns 272x272. The smallest result is 252x252.
			int lSize = Math.min(pBaseDimension.width - CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS, pBaseDimension.height - CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS);

			/* make sure it is not to small */
			lSize = Math.max(lSize, kNormalGraphSize);

			/* make sure it is a multiple of 10 */
			lSize = lSize / 10 * 10;
			
			/* add some space for the labels */
			lSize += CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS;
			
			return new Dimension(lSize, lSize);
		}


		/*
		 * Painting the graph and the overlay graph.
		 */ 
		protected void paintComponent(Graphics pGraphics) {

			super.paintComponent(pGraphics);

			// Nothing is drawn until the first resize has created the images.
			if (mGraph == null || mOverlayGraph == null) {
				return;
			}

			Graphics2D g = (Graphics2D)pGraphics.create();

			/* set the background color */
			g.setBackground(getBackground());
			g.clearRect(0, 0, (int)Math.ceil(getSize().getWidth()), (int)Math.ceil(getSize().getHeight()));

			/* Make the graph and overlay graph visible (regarding to the additional space for the labels)	*/
			g.drawImage(mGraph, 0, CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS, null);
			g.drawImage(mOverlayGraph, 0, CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS, null);

			g.dispose();

			/* let the ancestors draw their stuff */
			super.paintComponent(g);
		}




		/*
		 * Internal methods
		 */


		/**
		 * Create a transparent buffered image for the grid background graphic in the given resolution.
		 * @param pSize the desired graph size (the same size is used for horizontal and vertical direction)
		 */ 
		private BufferedImage/*!*/ createGraphImage(int pSize)
		{
			mSizeGraph = pSize;
			return new BufferedImage(mSizeGraph, mSizeGraph, BufferedImage.TYPE_INT_ARGB);
		}


		/**
		 * Draw the grid background graphic onto the corresponding buffered image with the current settings.
		 */ 
		private void updateGraphImage()
		{
			if (mGraph == null) {
				return;
			}

			/* get graphics */
			Graphics2D g = mGraph.createGraphics();

			/* create a vertical gradient */
			g.setPaint(new GradientPaint(0.0f, 0.0f, new Color(220, 220, 220), 0.0f, mSizeGraph, Color.WHITE));
			/* set the background color */
			g.fillRect(0, 0, mSizeGraph, mSizeGraph);

			/* calculate the grid properties */
			int lMajorGridStepHorizontal = mSizeGraph / 10;
			int lMajorGridStepVertical = mSizeGraph / 10;
			int lMinorGridStepHorizontal = mSizeGraph / 100;
			int lMinorGridStepVertical = mSizeGraph / 100;
			// The minor grid appears only once its step exceeds 10 pixels, i.e. a size of at least
			// 1100. Zoomed at 1500 this gives minor lines every 15 and major lines every 150
			// pixels; at 240 only major lines every 24 pixels are drawn.
			boolean lDrawMinorGrid = lMinorGridStepHorizontal > 10;

			/* 1. draw the minor grid if wanted */
			if (lDrawMinorGrid) {
				/* draw the grid */
				g.setColor(Color.LIGHT_GRAY);
				g.setStroke(new BasicStroke(1f));
				for (int h = lMinorGridStepHorizontal; h < mSizeGraph; h += lMinorGridStepHorizontal) {
					g.drawLine(h, 0, h, mSizeGraph);
				}
				/* draw the grid */
				for (int v = lMinorGridStepVertical; v < mSizeGraph; v += lMinorGridStepVertical) {                
					// Rows are drawn at size-v-1 so the grid counts upward from the bottom border
					// line at size-1.
					g.drawLine(0, mSizeGraph-v-1, mSizeGraph, mSizeGraph-v-1);
				}
			}

			/* 2. Draw the major grid */
			if (lDrawMinorGrid) {
				g.setColor(Color.LIGHT_GRAY);
				g.setStroke(new BasicStroke(2f));
			} else {
				g.setColor(Color.LIGHT_GRAY);
				g.setStroke(new BasicStroke(1f));
			}

			for (int h = lMajorGridStepHorizontal; h < mSizeGraph; h += lMajorGridStepHorizontal) {
				g.drawLine(h, 0, h, mSizeGraph);
			}

			for (int v = lMajorGridStepVertical; v < mSizeGraph; v += lMajorGridStepVertical) {
				g.drawLine(0, mSizeGraph-v-1, mSizeGraph, mSizeGraph-v-1);
			}

			/* draw the graph border (equivalent to GridStep 0) */
			g.setStroke(new BasicStroke(1f));
			g.setColor(Color.BLACK);
			g.drawLine(0, 0, 0, mSizeGraph);
			g.drawLine(0, mSizeGraph-1, mSizeGraph, mSizeGraph-1);

			/* Render the corresponding curve  */ 

			/* if we don't have any curve data */
			if (mCurvePointsAllChannels == null) {
				/* dispose what we've used */
				g.dispose();
				return;
			}

			for (PSC_TInk ink : mCurvePointsAllChannels.keySet()) {
				/* Continue if that channel shall not be displayed */ 
				if (!mCurveGraphSelector.isInkChecked(ink)) {
					continue;
				}

				/* get the corresponding points array */
				Point2D[] lPoints = mCurvePointsAllChannels.get(ink);
				if (lPoints == null) {
					/* Continue with the next channel if there is no points array */ 
					continue;
				}

				/* translate the storage format into a format the renderer can use */
				GeneralPath path = new GeneralPath();
				// The path always starts at the origin, so the first segment runs from (0, 0) to
				// the first curve point.
				path.moveTo(0, 0);
				for (Point2D lPoint : lPoints) {
					path.lineTo(lPoint.getX(), lPoint.getY());
				}

				/* save current transform and stroke configuration */ 
				AffineTransform lSavedAT = g.getTransform();
				Stroke lSavedStroke = g.getStroke();

				/* set the transformation matrix  */
				AffineTransform lATgraph = new AffineTransform();
				{
					lATgraph.translate((double)0, (double)0);
					lATgraph.scale(mSizeGraph, -mSizeGraph);
					// The transform maps unit-square curve points to image pixels with y pointing
					// up: (x, y) becomes (x*size, (1-y)*size), so with size 240 the point (0.5,
					// 0.25) lands at (120, 180).
					lATgraph.translate(0.0, -1.0);

					g.setTransform(lATgraph);
					g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

					CurveLineProperties lLineProperties = mInk2CurveLineProps.get(ink);
					BasicStroke lBasicStroke = lLineProperties.getStroke();
					// The stroke width is divided by the scale so that after scaling it is still
					// the configured width in pixels; with size 240 a 1.0 width becomes 1/240 in
					// unit space.
					g.setStroke(new BasicStroke((float)(lBasicStroke.getLineWidth() / lATgraph.getScaleX()), 
							lBasicStroke.getEndCap(), lBasicStroke.getLineJoin(), lBasicStroke.getMiterLimit(), 
							lBasicStroke.getDashArray(), lBasicStroke.getDashPhase()));
					g.setColor(lLineProperties.getColor());
				}

				/* draw the data */ 
				g.draw(path);

				/* restore the graphics setting  */ 
				g.setTransform(lSavedAT);
				g.setStroke(lSavedStroke);
			} 

			/* dispose what we've used */
			g.dispose();
		}


		/**
		 * Draw the overlay graphic (axes labels) into a new overlay image.
		 * @return a buffered image containing the overlay graphic.
		 */
		private BufferedImage createOverlayGraph()
		{
			BufferedImage lGraphic = new BufferedImage(mSizeGraph, mSizeGraph, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = lGraphic.createGraphics();
			FontMetrics lFontMetrics = g.getFontMetrics();

			g.setColor(Color.BLACK);
		 	
			/* draw the x axis label */
			String lText = "Job%";
            Rectangle2D lRect = lFontMetrics.getStringBounds(lText,g);
			// The x label goes at the bottom right with a 5 pixel inset.
			g.drawString(lText, mSizeGraph - (int)lRect.getWidth() - 5, mSizeGraph - 5);
			
			/* draw the y axis label */
			lText = "Output%";
            lRect = lFontMetrics.getStringBounds(lText,g);
			g.drawString(lText, 5, 17 + (int)lRect.getHeight() - lFontMetrics.getAscent());
						
			return lGraphic;
		} 


		/**
		 * Display the coordinates at the mouse position on the graph.
		 * @param pEvent the mouse event providing the position inside this component
		 */
		private void showCoordinates(MouseEvent pEvent) 
		{
			int lXPosComp = pEvent.getX();
			int lYPosComp = pEvent.getY() - CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS;
			
			int lXPos = lXPosComp;
			// The y is flipped to the graph's upward axis, after removing the label strip drawn
			// above the image.
			int lYPos = mSizeGraph - lYPosComp - 1;

			// The upper bound is inclusive so that 100% can be reported.
			if (lXPos < 0 || lXPos > mSizeGraph) {
				return;
			}

			if (lYPos < 0 || lYPos > mSizeGraph) {
				return;
			}

			/* calculate the metric values */
			double lXValuePercent = Math.round((double)lXPos*100.0 / (double)mSizeGraph * 2.0) / 2.0;
			int lXPosRounded = (int)Math.round (lXValuePercent * (double)mSizeGraph / 100.0);
			double lYValuePercent = Math.round((double)lYPos*100.0 / (double)mSizeGraph * 2.0) / 2.0;
			int lYPosRounded = (int)Math.round (lYValuePercent * (double)mSizeGraph / 100.0);
			int lCompYPos = mSizeGraph - lYPosRounded - 1;
			
			/* create string for label */
			String lText = String.format("%.1f%%, %.1f%%", lXValuePercent, lYValuePercent);

			/* redraw the overlay graphic */
			mOverlayGraph = createOverlayGraph(); 
			Graphics2D g = mOverlayGraph.createGraphics();
			FontMetrics lFontMetrics = g.getFontMetrics();
			g.setColor(Color.BLACK);
			
			/* Draw the cross */
			final int kCrossSize = 5;
			g.drawLine(lXPosRounded - kCrossSize, lCompYPos, lXPosRounded + kCrossSize, lCompYPos);
			g.drawLine(lXPosRounded, lCompYPos - kCrossSize, lXPosRounded, lCompYPos + kCrossSize);

			/* draw the coordinates label */  
			final int kLabelXPosGap = 6;
			final int kLabelYPosGap = 6;

			/* calculate the label X position (and correct it if outside graph) */ 
            Rectangle2D lRect = lFontMetrics.getStringBounds(lText,g);
			int lLabelXPos = lXPosRounded + kLabelXPosGap;
			int lLabelXPosMin = 0;
			int lLabelXPosMax = mSizeGraph - (int)lRect.getWidth();
			if (lLabelXPos > lLabelXPosMax) {
				lLabelXPos = lLabelXPosMax;
			}
			if (lLabelXPos < lLabelXPosMin) {
				lLabelXPos = lLabelXPosMin;
			}

			/* calculate the label Y position (and correct it if outside graph) */ 
			int lLabelYPos = lCompYPos - kLabelYPosGap - (int)lRect.getHeight();
			int lLabelYPosMin = (int)lRect.getHeight();
			int lLabelYPosMax = mSizeGraph - 1;
			if (lLabelYPos < lLabelYPosMin) {
				lLabelYPos = lLabelYPosMin;
			}
			if (lLabelYPos > lLabelYPosMax) {
				lLabelYPos = lLabelYPosMax;
			}
			
			/* draw the label */
			g.drawString(lText, lLabelXPos, lLabelYPos + lFontMetrics.getAscent());

			/* dispose what we've used */
			g.dispose();

			repaint();
		}



		/**
		 * Start the panning procedure if the panning has not already been started with this mouse event sequence (multiple start events do no harm).
		 * Set the starting position for the following drag operations, and do some more initializations.
		 * @param pMouseEvent the mouse event causing this function call
		 */
		private void startPanning(MouseEvent pMouseEvent) 
		{
			// Repeated presses are ignored until a release or mouse exit ends the pan.
			if (mPanning) {
				return; 
			}

			mPanning = true;
			/* Store the mouse start position and the current view rectangle */
			mMouseStartPos = pMouseEvent.getPoint();
			mViewStartRectangle = getViewport().getViewRect();
		}


		/**
		 * Continue the panning procedure (only if the panning procedure is currently active).
		 * @param pMouseEvent the mouse event causing this function call
		 */
		private void doPanning(MouseEvent pMouseEvent) 
		{
			if (!mPanning) {
				return; 
			}

			/* get the current mouse position */
			int lXPosNew = pMouseEvent.getX();
			int lYPosNew = pMouseEvent.getY(); 

			/* get the differences */
			int lXDiff = mMouseStartPos.x - lXPosNew;
			int lYDiff = mMouseStartPos.y - lYPosNew;

			/* position the view */
			mViewStartRectangle.translate(lXDiff, lYDiff);

			/* calculate the new X view position and check if we're out of the total graph range */
			int lXStart = mViewStartRectangle.x;
			int lYStart = mViewStartRectangle.y;
			// The view is clamped so it never moves past the image plus label strip, nor below 0.
			if (lXStart > mGraph.getWidth() + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS - mViewStartRectangle.width) {
				lXStart = mGraph.getWidth() + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS - mViewStartRectangle.width;
			}
			if (lXStart < 0) {
				lXStart = 0;
			}

			/* calculate the new Y view position and check if we're out of the total graph range */ 
			if (lYStart > mGraph.getHeight() + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS - mViewStartRectangle.height) {
				lYStart = mGraph.getHeight() + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS - mViewStartRectangle.height;
			}
			if (lYStart < 0) {
				lYStart = 0;
			}

			/* set the view to the new position */
			getViewport().setViewPosition(new Point(lXStart, lYStart)); 
		}


		/**
		 * Stop an active panning procedure.
		 */
		private void stopPanning()
		{
			mPanning = false;
		}



		/*
		 * Implementation of the required listener methods
		 */

		public void mouseClicked(MouseEvent pMouseEvent) {
			showCoordinates(pMouseEvent);
		}

		public void mousePressed(MouseEvent pMouseEvent) {
			startPanning(pMouseEvent);

		}

		public void mouseReleased(MouseEvent pMouseEvent) {
			stopPanning();
		}

		public void mouseEntered(MouseEvent pMouseEvent) {
		}

		public void mouseExited(MouseEvent pMouseEvent) {
			stopPanning();
		}

		public void mouseDragged(MouseEvent pMouseEvent) {
			doPanning(pMouseEvent);
		}

		public void mouseMoved(MouseEvent pMouseEvent) {
		}


		public int getScrollableUnitIncrement (Rectangle pVisibleRect, int pOrientation, int pDirection) {
			// One unit is 1% of the graph and one block is 10%: 2 and 24 pixels at size 240, 15
			// and 150 when zoomed.
			return getGraphSize() / 100;
		}

		public int getScrollableBlockIncrement (Rectangle pVisibleRect, int pOrientation, int pDirection) {
			return getGraphSize() / 10;
		}

		public boolean getScrollableTracksViewportWidth () {
			// When not zoomed the graph follows the viewport size, so no scrollbars appear; when
			// zoomed its fixed preferred size makes it scroll.
			return !mIsZoomed;
		}

		public boolean getScrollableTracksViewportHeight () {
			return !mIsZoomed;
		}

		public void propertyChange(PropertyChangeEvent pPropertyChangeEvent) {
			if (pPropertyChangeEvent.getPropertyName().equals("PropType_CurveSelectionChanged")) {
				refreshGraph();
			}
			if (pPropertyChangeEvent.getPropertyName().equals("PropType_CurveParametersChanged")) {
				// For this property the old value carries the ink and the new value carries its
				// curve.
				changeCurveData((PSC_TInk)pPropertyChangeEvent.getOldValue(), (PSC_TPressSyncCurve)pPropertyChangeEvent.getNewValue());
			}
		}
		
		public void componentResized(ComponentEvent e) {
			// Only rebuilds when the snapped size really changes, so small resizes within the same
			// multiple of 10 do nothing. When zoomed at 1512 pixels this yields 1500, which equals
			// the current size, so nothing is rebuilt.
			int lGraphSize = calcSnappedToGridSize(getSize()).width - CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS;

			if (lGraphSize > 0 && lGraphSize != mSizeGraph) {
				mGraph = createGraphImage(lGraphSize);
				updateGraphImage();
				mOverlayGraph = createOverlayGraph();
				repaint();
			}
		}

		public void componentMoved(ComponentEvent e) {}
		public void componentShown(ComponentEvent e) {}
		public void componentHidden(ComponentEvent e) {}
		
	} /* class PS_TPreviewPressSyncStrategyGraph */





	class CAxisXY extends JComponent implements Scrollable, ComponentListener
	{
		/*
		 * Constants
		 */

		public final static int HORIZONTAL = 0;
		public final static int VERTICAL = 1;
		public final static int HEIGHT_HORIZONTAL_RULE = 24;
		public final static int WIDTH_VERTICAL_RULE = 30;
		/** Gap between the ticks and the labels. */
		public final static int OFFSET_LABEL = 2;
		public static final int TICK_MAJOR_LENGTH = 10;
		public static final int TICK_MID_LENGTH = 7;		
		public static final int TICK_MINOR_LENGTH = 4;
		
		/** Extra graph size for the labels. */
		public final static int GRAPH_EXTRA_SIZE_FOR_LABELS = 12;

		private PS_TPreviewPressSyncStrategyGraph mParentGraph; 
		private int mAxis;
		private BufferedImage mAxisImage;

		public CAxisXY(int pAxis, PS_TPreviewPressSyncStrategyGraph pParentGraph) 
		{
			setOpaque(true);
			mParentGraph = pParentGraph;
			mAxis = pAxis;
		}

		public void createGraph()
		{
			mAxisImage = createAxesImage(mParentGraph.getGraphSize());
			setPreferredSize(new Dimension(mAxisImage.getWidth(), mAxisImage.getHeight()));
			revalidate();
			repaint();
		}

		protected void paintComponent(Graphics pGraphics) 
		{
			super.paintComponent(pGraphics);
			Graphics2D g = (Graphics2D)pGraphics.create();
			/* set the background color */
			g.setBackground(getBackground());
			g.clearRect(0, 0, (int)Math.ceil(getSize().getWidth()), (int)Math.ceil(getSize().getHeight()));
			/* make the axes visible */
			g.drawImage(mAxisImage, 0, 0, null);
			g.dispose();

			super.paintComponent(g);
		}

		private BufferedImage createAxesImage(int pGraphSize)
		{
				
			BufferedImage lAxesImage;
			if (mAxis == HORIZONTAL) {
				lAxesImage = new BufferedImage(pGraphSize + GRAPH_EXTRA_SIZE_FOR_LABELS, 
											   HEIGHT_HORIZONTAL_RULE, BufferedImage.TYPE_INT_ARGB);
			} else {
				lAxesImage = new BufferedImage(WIDTH_VERTICAL_RULE, 
											   pGraphSize + GRAPH_EXTRA_SIZE_FOR_LABELS, BufferedImage.TYPE_INT_ARGB);
			}
			Graphics2D g = lAxesImage.createGraphics();
			g.setColor(Color.BLACK);
			g.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			FontMetrics lFontMetrics = g.getFontMetrics();

			/* get the graph resolution */
			int lGraphSize = pGraphSize;

			/* calculate the grid properties */
			int lMajorGridStepHorizontal = lGraphSize / 10;
			int lMinorGridStepHorizontal = lGraphSize / 100;
			int lMidGridStepHorizontal = lGraphSize / 20;
			// Same threshold as the grid in updateGraphImage, so the ticks line up with the drawn
			// grid lines.
			boolean lDrawMinorGrid = lMinorGridStepHorizontal > 10;
			int lGridTickLength = lDrawMinorGrid ? TICK_MAJOR_LENGTH : TICK_MINOR_LENGTH;

			/* draw the labels */
			int lLabelsPoints =  10;
			for (int i=1;i<=lLabelsPoints;i++) {
				String lText = String.valueOf(i*10);
				int lPosX, lPosY;
				Rectangle2D r = lFontMetrics.getStringBounds(lText,g);
				if (mAxis == HORIZONTAL) {
					// Labels 10 to 100 are centred on their tick; 0 has no label.
					lPosX = (i * lGraphSize) / lLabelsPoints - (int)r.getWidth()/2;
					lPosY = lGridTickLength +OFFSET_LABEL +(int)r.getHeight() - lFontMetrics.getDescent();
				}
				else {
					lPosX = WIDTH_VERTICAL_RULE - lGridTickLength - OFFSET_LABEL - (int)r.getWidth();
					// The label is offset by the label strip and flipped so it lines up with the
					// graph image drawn 12 pixels lower.
					lPosY = GRAPH_EXTRA_SIZE_FOR_LABELS + lGraphSize - (i * lGraphSize) / lLabelsPoints + (int)r.getHeight()/2 - lFontMetrics.getDescent() ;
				}
				g.drawString(lText, lPosX, lPosY);
			}

			/* draw the ticks */
			int lGridSteps = lDrawMinorGrid ? lMinorGridStepHorizontal : lMajorGridStepHorizontal;

			// Requires a graph size of at least 10, otherwise the major step is zero. At size 240
			// there is no minor grid, the step is 24 and every tick gets the minor length; at 1500
			// the ticks are every 15 pixels, 10 long every 150, 7 long every 75 and 4 long
			// otherwise.
			for (int h = 0; h <= lGraphSize; h += lGridSteps) {
				/* get the length depending on the position */
				int lCurGridTickLength = lGridTickLength;
				if (h % lMajorGridStepHorizontal == 0) {
					/* potentially higher major ticks */
					lCurGridTickLength = lGridTickLength;
				}
				else if (h % lMidGridStepHorizontal == 0) {
					/* middle ticks */
					lCurGridTickLength = TICK_MID_LENGTH;
				}	
				else {
					/* lowest minor ticks */
					lCurGridTickLength = TICK_MINOR_LENGTH;
				} 

				if (mAxis == HORIZONTAL) {
					int lPosX = h;
					int lPosY = 0;
					g.drawLine(lPosX, lPosY, lPosX, lCurGridTickLength);
				}
				else {
					int lPosX = WIDTH_VERTICAL_RULE - 1 ;
					// Matches the graph's size-v-1 rows, shifted by the label strip above the
					// image.
					int lPosY = GRAPH_EXTRA_SIZE_FOR_LABELS+lGraphSize - h - 1;
					g.drawLine(lPosX, lPosY, lPosX-lCurGridTickLength, lPosY);
				}
			}
			g.dispose();
			return lAxesImage;
		}

		public Dimension getPreferredScrollableViewportSize() 
		{
			// The parent returns a new Dimension on each call, so changing it here does not affect
			// the graph.
			Dimension d = mParentGraph.getPreferredScrollableViewportSize();
			if (mAxis == HORIZONTAL) {
				d.height = HEIGHT_HORIZONTAL_RULE;  
			}
			else {
				d.width = WIDTH_VERTICAL_RULE;  
			}
			return d;
		}

		public int getScrollableUnitIncrement (Rectangle pVisibleRect, int pOrientation, int pDirection) {
			return mParentGraph.getScrollableUnitIncrement(pVisibleRect, pOrientation, pDirection);
		}

		public int getScrollableBlockIncrement (Rectangle pVisibleRect, int pOrientation, int pDirection) {
			return mParentGraph.getScrollableBlockIncrement(pVisibleRect, pOrientation, pDirection);
		}

		public boolean getScrollableTracksViewportWidth () {
			return mParentGraph.getScrollableTracksViewportWidth();
		}

		public boolean getScrollableTracksViewportHeight () {
			return mParentGraph.getScrollableTracksViewportHeight();
		}
		
		public void componentResized(ComponentEvent e) {
			createGraph();
		}

		public void componentMoved(ComponentEvent e) {}
		public void componentShown(ComponentEvent e) {}
		public void componentHidden(ComponentEvent e) {}
	}

} /* class PS_TZoomableCurvesMultiChannels */
