/*
 * Draws a set of curves as a square chart inside a scroll pane, with an axis ruler in the scroll
 * pane's footer view, another in its row header, and a toggle button in the lower-left corner. The
 * button switches between a normal size that fits the viewport and a fixed, larger zoomed size
 * that can be scrolled and panned. The outer class owns the properties and the zoom flag, and the
 * inner curves panel reads both to size and redraw its cached images. The nested ruler components
 * read the panel's per-axis arrays, where index 0 is x and index 1 is y. Each curve-data change
 * recomputes the axis ranges and scales and redraws the graph, legend and ruler images. Painting
 * only copies those images to the screen; a click draws a coordinate cursor on the overlay image
 * and a drag moves the viewport.
 */
package com.ralletor.bg.core.dgc.editor;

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
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Wraps the curves panel so callers of CAL_ICurveGraphsWithProperties get one component that
 * includes the rulers and the zoom button. The zoom flag kept here decides both the graph's pixel
 * size and whether the view stretches to the viewport.
 */
public class CAL_TZoomableCurvesPanel extends PS_TScrollPane implements CAL_ICurveGraphsWithProperties {
    /**
     * Both borders are empty, and the normal one copies the insets of the zoomed one, so toggling
     * zoom swaps border objects without changing any spacing as built.
     */
    private Border mBorder_Zoomed;
    private Border mBorder_Normal;
    /**
     * Supplies the sizes (NORMAL_GRAPH_SIZE, ZOOMED_GRAPH_SIZE, MAX_NORMAL_GRAPH_SIZE), the axis
     * settings and the label texts. It is replaced as a whole by changeProperties.
     */
    private CAL_TZoomableCurvesPanel_Properties mProperties;
    /**
     * Flipped only inside the button's action listener, so the border, the icon and the graph size
     * always change together; setZoomedIn also goes through the button.
     */
    private boolean mIsZoomed;
    private CAL_TCurvesPanel mCurvesPanel;
    private JButton mZoomInOutBtn;

    public CAL_TZoomableCurvesPanel(CAL_TZoomableCurvesPanel_Properties properties, boolean useLegend) {
        super(true);
        mProperties = properties;
        mIsZoomed = false;

        // empty borders for both the zoomed and the normal display
        mBorder_Zoomed = BorderFactory.createEmptyBorder();
        mBorder_Normal = new EmptyBorder(mBorder_Zoomed.getBorderInsets(this));
        setBorder(mBorder_Normal);

        // Created after mProperties is assigned, because the panel's constructor reads
        // NORMAL_GRAPH_SIZE from it.
        mCurvesPanel = new CAL_TCurvesPanel(useLegend);

        setViewportView(mCurvesPanel);
        mZoomInOutBtn = new JButton(new BG_TImageIcon("zoomin_16x16.png"));
        mZoomInOutBtn.setFocusPainted(false);
        mZoomInOutBtn.setDefaultCapable(false);
        mZoomInOutBtn.setToolTipText(Loc.translate("dgceditor.prsync.TOOLTIP_ZOOMINOUT"));
        mZoomInOutBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JButton source = (JButton) e.getSource();
                // The flag is flipped before the refresh so that refreshCompleteGraph and the
                // panel's isZoomed checks already see the new mode.
                mIsZoomed = !mIsZoomed;
                if (mIsZoomed) {
                    setBorder(mBorder_Zoomed);
                    source.setIcon(new BG_TImageIcon("zoomout_16x16.png"));
                } else {
                    setBorder(mBorder_Normal);
                    source.setIcon(new BG_TImageIcon("zoomin_16x16.png"));
                }
                // Rebuilds the images at the size for the new mode: a fixed ZOOMED_GRAPH_SIZE when
                // zoomed, otherwise the snapped viewport size.
                refreshCompleteGraph();
            }
        });
        // The two rulers sit in the scroll pane's header and footer views rather than in the graph
        // image, so their labels stay outside the plotted square, and the button fills the corner
        // between them.
        setColumnFooterView(mCurvesPanel.getHorizontalAxis());
        setRowHeaderView(mCurvesPanel.getVerticalAxis());
        setCorner(ScrollPaneConstants.LOWER_LEFT_CORNER, mZoomInOutBtn);
    }

    @Override
    public void setZoomedIn(boolean zoom) {
        // Only switches from normal to zoomed; false, or true while already zoomed, does nothing.
        // doClick runs the same listener as a user click, so the border, icon and refresh all
        // follow.
        if (zoom == true && mIsZoomed == false) {
            mZoomInOutBtn.doClick(); // switch to the zoomed view
        }
    }

    @Override
    public JComponent getGraphComponent() {
        // Returns the scroll pane itself rather than the inner panel, so callers place the rulers
        // and the button along with the graph.
        return this;
    }

    @Override
    public CAL_ICurveDataChangeListener getCurveChangeListener() {
        // Curve updates go straight to the inner panel, which implements the listener interface
        // and redraws on every change.
        return mCurvesPanel;
    }

    @Override
    public CAL_TZoomableCurvesPanel_Properties getProperties() {
        return mProperties;
    }

    @Override
    public void changeProperties(CAL_TZoomableCurvesPanel_Properties properties) {
        // New property values only take effect through the full refresh, because recreateGraph
        // rereads every axis setting and rebuilds the overlay with the new title and axis names.
        mProperties = properties;
        refreshCompleteGraph();
    }

    public void refreshCompleteGraph() {
        // Passing true for onlyExtent forces recreateGraph even when the pixel size is unchanged,
        // so changed properties are always redrawn. In normal mode the extent is first snapped to
        // a square no larger than MAX_NORMAL_GRAPH_SIZE.
        mCurvesPanel.resizeGraph_noScrollBorders(getViewport().getExtentSize(), true);
        // Lays out the viewport and header views right away with the new preferred sizes before
        // any scrolling is attempted.
        doLayout();
        if (mIsZoomed) {
            // scroll the zoomed graph to its bottom left part
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // x of 0 keeps the left edge in view. The y value equals ZOOMED_GRAPH_SIZE,
                    // while the view is that size plus GRAPH_EXTRA_SIZE_FOR_LABELS tall, so it
                    // aims at the bottom of the view, where the axis minimums meet.
                    getViewport().setViewPosition(new Point(0, mProperties.getPropIntValue("ZOOMED_GRAPH_SIZE")));
                }
            });
        }
    }

    /**
     * Overrides the default setBackground to cover the CENTER, the ROW HEADER the COLUMN FOOTER and the corner as
     * well.
     *
     * @param color
     */
    @Override
    public void setBackground(Color color) {
        // Each part is null-checked, so this also works before the viewport, the header views or
        // the corner have been set.
        JViewport viewport = getViewport();
        if (viewport != null) {
            viewport.setBackground(color); // needed for CENTER
        }
        JViewport footer = getColumnFooter();
        if (footer != null) {
            footer.setBackground(color);
        }
        JViewport header = getRowHeader();
        if (header != null) {
            header.setBackground(color);
        }
        Component corner = getCorner(ScrollPaneConstants.LOWER_LEFT_CORNER);
        if (corner != null) {
            corner.setBackground(color);
        }
        // Called last so that the scroll pane itself takes the colour as well as its parts.
        super.setBackground(color);
    }

    /**
     * Delegates with onlyExtent false, so the images are rebuilt only when the snapped pixel size
     * actually changes. It returns the square, capped dimension in normal mode and the unchanged
     * extent in zoomed mode.
     */
    @Override
    protected Dimension calcSnappedToGridSize(Dimension viewportExtentDim) {
        // resize graph for new viewport size. The curves panel calculates the snapped size and recreates the
        // graph if the graph size is changed.
        return mCurvesPanel.resizeGraph_noScrollBorders(viewportExtentDim, false);
    }

    /**
     * Read by the inner classes to choose between the fixed zoomed size and viewport tracking.
     */
    private boolean isZoomed() {
        return mIsZoomed;
    }

    /**
     * Paints three cached square images on top of each other: the graph, a transparent overlay and
     * an optional transparent legend, all shifted down by GRAPH_EXTRA_SIZE_FOR_LABELS. Its
     * preferred size is the graph side plus that margin in both directions.
     */
    public class CAL_TCurvesPanel extends JComponent
                                implements MouseListener, MouseMotionListener, Scrollable, ComponentListener,
                                                   CAL_ICurveDataChangeListener {
        /**
         * Side length in pixels of the square plot images. It stays 0 until the first
         * recreateGraph, and showCoordinates ignores clicks while it is not positive.
         */
        private int mCurrentSizeGraph;
        /**
         * Includes the label margin on both sides. It is replaced whenever the graph is rebuilt,
         * and the Swing size queries return copies of it.
         */
        private Dimension mCurrentGraphPrefDim;
        private boolean mUseLegend = false;
        /**
         * Holds the gradient background, transition zones, grid and curves. The overlay holds the
         * title, the axis names and the click cursor; the legend is null when no legend is used.
         */
        private BufferedImage mGraph;
        private BufferedImage mLegendGraph;
        private BufferedImage mOverlayGraph;
        /**
         * Panning state: the flag is set on a mouse press and cleared on release or exit, and the
         * start point and view rectangle are captured on each press.
         */
        private boolean mPanning = false;
        private Point mMouseStartPos;
        private Rectangle mViewStartRectangle;
        private CAxisXY mHorizontalAxis;
        private CAxisXY mVerticalAxis;
        // class properties will be set in 'graphPropertiesChanged()'
        // static properties will be set in 'staticGraphPropertiesChanged()'
        CAL_TCurveData[] mCurvesData;
        /**
         * These are per-axis arrays: index 0 is x and index 1 is y. Widths, minimums and maximums
         * are in axis data units before mAxisScale is applied.
         */
        private double[] mAxisMajorGridWidth = new double[2];
        private double[] mAxisMinorGridWidth = new double[2];
        private double[] mAxisMinimum = new double[2];
        private double[] mAxisMaximum = new double[2];
        private double[] mAxisScale = new double[2];
        private boolean[] mAxisShowMinorGrid = new boolean[2];

        // cursors are shown on a mouse click
        private double[] mPrecision_Cursor = new double[2];
        /**
         * The cursor values round to mPrecision_Cursor data units and print with this many
         * decimals. mFractions_AxisLbl sets the decimals on the ruler labels.
         */
        private int[] mFractions_Cursor = new int[2];
        private int[] mFractions_AxisLbl = new int[2];
        private String[] mUnitName_Cursor = new String[2];
        /**
         * Pixels per data unit, computed in graphPropertiesChanged. Example: a 400 px graph over
         * an x range of 0..100 gives 4.
         */
        private double[] mGraphScale = new double[2];

        public CAL_TCurvesPanel(boolean useLegend) {
            mUseLegend = useLegend;
            setOpaque(true);
            mCurvesData = null;
            mCurrentSizeGraph = 0;
            // Before the first resize, the preferred size is NORMAL_GRAPH_SIZE plus the label
            // margin; the images themselves only exist after resizeGraph_noScrollBorders.
            int graphSize = mProperties.getPropIntValue("NORMAL_GRAPH_SIZE") + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS;
            mCurrentGraphPrefDim = new Dimension(graphSize, graphSize);

            mHorizontalAxis = new CAxisXY(CAxisXY.HORIZONTAL);
            mVerticalAxis = new CAxisXY(CAxisXY.VERTICAL);
            // The rulers rebuild their own images whenever this panel is resized, reading the
            // panel's current size and scales.
            addComponentListener(mHorizontalAxis); // component will listen to its surroundings
            addComponentListener(mVerticalAxis);

            addMouseListener(this); // used for the cursor display and panning
            addMouseMotionListener(this);
        }

        CAxisXY getHorizontalAxis() {
            return mHorizontalAxis;
        }

        CAxisXY getVerticalAxis() {
            return mVerticalAxis;
        }

        /**
         * Chooses the plot side and rebuilds when needed, then returns the dimension to display.
         * In zoomed mode it uses ZOOMED_GRAPH_SIZE and returns the extent unchanged. Otherwise it
         * snaps. Example: an extent of 500x400 snaps to 400x400, which gives a 382 px plot.
         */
        public Dimension resizeGraph_noScrollBorders(Dimension viewportExtentDim, boolean onlyExtent) {
            Dimension viewDim = viewportExtentDim; // the size to display

            int desiredSize;
            if (isZoomed()) {
                desiredSize = mProperties.getPropIntValue("ZOOMED_GRAPH_SIZE");
            } else {
                viewDim = calcSnappedToGridSize(viewportExtentDim);
                desiredSize = viewDim.width - CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS;
            }
            // A non-positive size, such as a viewport smaller than the label margin, keeps the
            // previous images untouched.
            if (desiredSize > 0) {
                // Rebuilding is skipped when the size is unchanged, unless the caller forces it
                // through onlyExtent.
                if (onlyExtent || desiredSize != getCurrentGraphSize()) {
                    mCurrentGraphPrefDim = new Dimension(desiredSize + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS,
                                    desiredSize + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS);
                    recreateGraph(desiredSize);
                }
            }
            return viewDim;
        }

        private int getCurrentGraphSize() {
            return mCurrentSizeGraph;
        }

        private int getCurrentGraphSize_WithLabels() {
            return getCurrentGraphSize() + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS;
        }

        /**
         * The order matters. graphPropertiesChanged must run before the rulers and
         * updateGraphImage, because they read the scales, ranges and minor-grid flags it sets. The
         * overlay depends only on the size and the properties, so it can be built first.
         */
        private void recreateGraph(int size) {
            mCurrentSizeGraph = size;
            mGraph = new BufferedImage(mCurrentSizeGraph, mCurrentSizeGraph, BufferedImage.TYPE_INT_ARGB);
            mOverlayGraph = createOverlayGraph(mCurrentSizeGraph);
            graphPropertiesChanged(mCurrentSizeGraph);
            mHorizontalAxis.createGraph(); // uses mGraphScale[0]
            if (mUseLegend) {
                mLegendGraph = createLegend();
            } else {
                mLegendGraph = null; // remove previous legend
            }
            mVerticalAxis.createGraph(); // uses mGraphScale[1]
            updateGraphImage();
            // Marks the layout as stale so that the scroll pane reads the new preferred size at
            // its next validation.
            invalidate(); // to update the scollbars
        }

        /**
         * Subtracts the 18 px margin, keeps the plot square and caps it. Example: an extent of
         * 500x400 with MAX_NORMAL_GRAPH_SIZE 1000 gives a remainder of 482 by 382, a plot of 382
         * and a result of 400x400.
         */
        private Dimension calcSnappedToGridSize(Dimension viewportExtentDim) {
            if (isZoomed()) {
                return viewportExtentDim;
            }
            int restSizeW = viewportExtentDim.width - CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS;
            int restSizeH = viewportExtentDim.height - CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS;

            if (restSizeW > 0 && restSizeH > 0) {
                int desiredSize = Math.min(restSizeW, restSizeH); // keep the graph square

                // through preference change the display can be limited.
                int MAX_GRAPH_SIZE = mProperties.getPropIntValue("MAX_NORMAL_GRAPH_SIZE");
                int graphSize = Math.min(desiredSize, MAX_GRAPH_SIZE);

                Dimension graphDim = new Dimension(graphSize + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS,
                                graphSize + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS);
                return graphDim;
            }
            // When either side is no larger than the margin, the extent is returned as is, and the
            // caller then finds no positive plot size.
            return viewportExtentDim;
        }

        /**
         * Runs after data changes and keeps the current pixel size, but recomputes the y range
         * from the new points and rebuilds the rulers and legend. The overlay, with its title and
         * any cursor, is left as it is. Before the first sizing, only the revalidate and repaint
         * take effect.
         */
        private void refreshGraph() {
            if (mGraph != null) {
                graphPropertiesChanged(getCurrentGraphSize());
                mHorizontalAxis.createGraph(); // uses mGraphScale[0]
                mLegendGraph = mUseLegend ? createLegend() : null;
                mVerticalAxis.createGraph(); // uses mGraphScale[1]
            }
            updateGraphImage();
            revalidate();
            repaint();
        }

        // reads the axis properties that do not depend on the curve data
        public void staticGraphPropertiesChanged() {
            // Only the x axis gets both its minimum and maximum from the properties; the y maximum
            // is filled from the curve data in graphPropertiesChanged. mAxisScale only multiplies
            // printed values, never positions.
            mAxisMajorGridWidth[0] = getProperties().getPropDoubleValue("AXIS_X_MAJORGRID_WIDTH");
            mAxisMinorGridWidth[0] = getProperties().getPropDoubleValue("AXIS_X_MINORGRID_WIDTH");
            mAxisMinimum[0] = getProperties().getPropDoubleValue("AXIS_X_MINIMUM");
            mAxisMaximum[0] = getProperties().getPropDoubleValue("AXIS_X_MAXIMUM");
            mAxisScale[0] = getProperties().getPropDoubleValue("AXIS_X_SCALE");
            mPrecision_Cursor[0] = getProperties().getPropDoubleValue("AXIS_X_PRECISION_CURSOR");
            mFractions_Cursor[0] = getProperties().getPropIntValue("AXIS_X_FRACTIONS_CURSOR");
            mUnitName_Cursor[0] = getProperties().getPropStringValue("AXIS_X_UNIT");
            mFractions_AxisLbl[0] = getProperties().getPropIntValue("AXIS_X_FRACTIONS_AXISLBL");

            mAxisMajorGridWidth[1] = getProperties().getPropDoubleValue("AXIS_Y_MAJORGRID_WIDTH");
            mAxisMinorGridWidth[1] = getProperties().getPropDoubleValue("AXIS_Y_MINORGRID_WIDTH");
            mAxisMinimum[1] = getProperties().getPropDoubleValue("AXIS_Y_MINIMUM");
            mAxisScale[1] = getProperties().getPropDoubleValue("AXIS_Y_SCALE");
            mPrecision_Cursor[1] = getProperties().getPropDoubleValue("AXIS_Y_PRECISION_CURSOR");
            mFractions_Cursor[1] = getProperties().getPropIntValue("AXIS_Y_FRACTIONS_CURSOR");
            mUnitName_Cursor[1] = getProperties().getPropStringValue("AXIS_Y_UNIT");
            mFractions_AxisLbl[1] = getProperties().getPropIntValue("AXIS_Y_FRACTIONS_AXISLBL");
        }

        // reset the properties of a graph.
        public void graphPropertiesChanged(int newImageSize) {
            // The static values are read first, and the y range is then widened to cover every
            // visible point.
            staticGraphPropertiesChanged();
            mAxisMaximum[1] = getLargestY();
            mAxisMinimum[1] = getSmallestY();
            for (int a = 0; a <= 1; a++) {
                // Example: a size of 400 over x 0..100 gives a scale of 4. A minor width of 2 is 8
                // px, which hides the minor grid; a minor width of 5 is 20 px, which shows it,
                // because minor lines need more than 10 px of spacing.
                mGraphScale[a] = newImageSize / (mAxisMaximum[a] - mAxisMinimum[a]);
                mAxisShowMinorGrid[a] = mAxisMinorGridWidth[a] * mGraphScale[a] > 10;
            }
        }

        /**
         * Starts from AXIS_Y_MAXIMUM, so the range never shrinks below the configured one.
         * Invisible curves and curves without points are ignored. Example: a property of 10 with
         * visible points y 3 and 12 gives 12.
         */
        public double getLargestY() {
            // at least the Y axis maximum property
            double maxY = mProperties.getPropDoubleValue("AXIS_Y_MAXIMUM");
            if (mCurvesData == null) {
                return maxY;
            }
            for (CAL_TCurveData tCurveData : mCurvesData) {
                if (tCurveData.isVisible()) {
                    Point2D[] points = tCurveData.getXYPoints();

                    if ((points == null) || (points.length <= 0)) {
                        continue;
                    }
                    for (Point2D point : points) {
                        if (point.getY() > maxY) {
                            maxY = point.getY();
                        }
                    }
                }
            }
            return maxY;
        }

        /**
         * Mirrors getLargestY: starts from AXIS_Y_MINIMUM and lowers it to the smallest y of any
         * visible curve that has points.
         */
        public double getSmallestY() {
            double minY = mProperties.getPropDoubleValue("AXIS_Y_MINIMUM");
            if (mCurvesData == null) {
                return minY;
            }
            for (CAL_TCurveData tCurveData : mCurvesData) {
                if (tCurveData.isVisible()) {
                    Point2D[] points = tCurveData.getXYPoints();

                    if ((points == null) || (points.length <= 0)) {
                        continue;
                    }
                    for (Point2D point : points) {
                        if (point.getY() < minY) {
                            minY = point.getY();
                        }
                    }
                }
            }
            return minY;
        }

        /**
         * Lines start at the axis minimum (pixel 0) and repeat every grid width times scale
         * pixels, not at round data values. Vertical lines mark x. Horizontal lines are mirrored
         * to graphSize - v - 1, so v = 0 lands on the bottom row. Example: a scale of 4 with a
         * major width of 10 gives a line every 40 px.
         */
        private void drawGridLines(Graphics2D g2) {
            int graphSize = getCurrentGraphSize();
            g2.setColor(Color.LIGHT_GRAY); // Lighter color for grid lines
            for (int a = 0; a <= 1; a++) { // draw minor gridlines, if major gridlines are to close
                if (mAxisShowMinorGrid[a]) {
                    g2.setStroke(new BasicStroke(1.0f));
                    float axisValue = 0;
                    // The minor lines are drawn first, at 1 px. The major pass that follows uses 2
                    // px when minor lines exist, so the major lines stand out, and 1 px otherwise.
                    while (axisValue < graphSize) {
                        Line2D.Double stroke;
                        if (a == 0) {
                            stroke = new Line2D.Double(axisValue, 0, axisValue, graphSize);
                        } else {
                            stroke = new Line2D.Double(0, graphSize - axisValue - 1, graphSize, graphSize - axisValue - 1);
                        }
                        g2.draw(stroke);
                        axisValue += mAxisMinorGridWidth[a] * mGraphScale[a];
                    }
                    g2.setStroke(new BasicStroke(2.0f));
                } else {
                    g2.setStroke(new BasicStroke(1.0f));
                }
                float axisValue = 0;
                while (axisValue < graphSize) {
                    Line2D.Double stroke;
                    if (a == 0) {
                        stroke = new Line2D.Double(axisValue, 0, axisValue, graphSize);
                    } else {
                        stroke = new Line2D.Double(0, graphSize - axisValue - 1, graphSize, graphSize - axisValue - 1);
                    }
                    g2.draw(stroke);
                    axisValue += mAxisMajorGridWidth[a] * mGraphScale[a];
                }
            }
            // also draw vertical and horizontal minimum
            g2.setStroke(new BasicStroke(1.0f));
            g2.setColor(Color.BLACK);
            // The left column and the bottom row are drawn in black last, so the axis lines stay
            // visible over the grid and the transition zones.
            g2.drawLine(0, 0, 0, graphSize);
            g2.drawLine(0, graphSize-1, graphSize, graphSize-1);
        }

        /*
         * creates a legend with an entry for each visible, named curve.
         */
        private BufferedImage createLegend() {
            // The legend is a transparent image the size of the graph, painted over it. Entries
            // start at (30,30) and each one lies 20 px below the previous. A curve with no name,
            // or with neither point markers nor a line stroke, gets no entry.
            int graphSize = getCurrentGraphSize();

            BufferedImage legendGraph = new BufferedImage(graphSize, graphSize, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = legendGraph.createGraphics();
            FontMetrics fm = g2.getFontMetrics();

            g2.setColor(Color.BLACK);

            int x = 30; // put legend 30 from left corner
            int y = 30; // put legend position 30 from upper corner
            int halfCharHeight = 20; // height of a legend line
            int diameter = 10; // fixed legend list item size
            int xAfterPoint = halfCharHeight;
            if (mCurvesData == null) {
                return legendGraph; // no curves yet
            }
            for (CAL_TCurveData curve : mCurvesData) {
                if (!curve.isVisible()) {
                    continue;
                }
                // Curves drawn with markers show a 10 px disc, filled or outlined to match their
                // points. Curves drawn only as lines show a 20 px line instead. A curve that has
                // both shows the disc.
                if ((curve.getGraphPointSize() > 0) && (curve.getName().length() > 0)) {
                    // fill legend with point / color from curves
                    int xDiscPoint = x;
                    // Centres the disc in the 20 px row: y + (20 - 10) / 2 gives y + 5.
                    int yDiscPoint = y + (halfCharHeight - diameter) / 2;
                    g2.setColor(curve.getCurveColor());
                    if (curve.doFillPoints()) {
                        g2.fillOval(xDiscPoint, yDiscPoint, diameter, diameter);
                    } else {
                        g2.drawOval(xDiscPoint, yDiscPoint, diameter, diameter);
                    }
                    g2.setColor(Color.BLACK);
                    String strLabel = ": " + curve.getName();
                    int xText = xDiscPoint + xAfterPoint + 8; // = 8 seperate text far enough from dot
                    // The baseline is the row top plus the text's bound height, so the label sits
                    // on the same row as its marker; the text starts 28 px right of the marker's
                    // left edge.
                    int yText = y + (int) (fm.getStringBounds(strLabel, g2).getHeight());
                    g2.drawString(strLabel, xText, yText);
                    y += halfCharHeight;
                } else if ((curve.getCurveStroke() != null) && (curve.getName().length() > 0)) {
                    // fill legend with line / color from curves
                    int xDiscPoint = x;
                    int yDiscPoint = y + halfCharHeight / 2;
                    g2.setColor(curve.getCurveColor());
                    g2.drawLine(xDiscPoint, yDiscPoint, xDiscPoint + xAfterPoint, yDiscPoint);
                    g2.setColor(Color.BLACK);
                    String strLabel = ": " + curve.getName();
                    int xText = xDiscPoint + xAfterPoint + 8; // = 8 separate text far enough from line
                    int yText = y + (int) (fm.getStringBounds(strLabel, g2).getHeight());
                    g2.drawString(strLabel, xText, yText);
                    y += halfCharHeight;
                }
            }
            return legendGraph;
        }

        // called when static properties are changed or when curve data changes.
        private void updateGraphImage() {
            // Draws the layers in the order background, transition zones, grid, curves, so each
            // later layer covers the earlier ones. The existing mGraph is reused, and the
            // full-size gradient fill wipes its previous content.
            if (mGraph == null) {
                return; // no graph created yet
            }
            Graphics2D g2 = mGraph.createGraphics();
            int graphSize = getCurrentGraphSize();

            // fill background with a gradient image. Faintly
            g2.setPaint(new GradientPaint(0f, 0f, new Color(220, 220, 220), 0f, graphSize,
                    Color.WHITE));
            // The gradient runs from light grey at the top to white at the bottom over the full
            // square.
            g2.fillRect(0, 0, graphSize, graphSize);

            // draw the contributions for transition (border) zones
            if (mCurvesData != null) {
                for (CAL_TCurveData aCurve : mCurvesData) {
                    if (!aCurve.isVisible()) {
                        continue; // invisible curve can be ignored
                    }
                    if (!aCurve.hasTransitionZone()) {
                        continue; // only draw these
                    }
                    Point2D[] points = aCurve.getXYPoints();
                    if ((points == null) || (points.length <= 0)) {
                        continue; // the curve has not yet any data
                    }
                    // The transform maps the unit square onto the image with y pointing up: (x, y)
                    // becomes (size*x, size*(1 - y)), so (0,0) is the bottom-left and (1,1) the
                    // top-right corner.
                    AffineTransform trAll = g2.getTransform(); // save current transform
                    AffineTransform ft3 = new AffineTransform();
                    ft3.translate(0, 0);
                    ft3.scale(graphSize, -graphSize);
                    ft3.translate(0, -1); // flip the y axis, origin at the bottom left
                    g2.setTransform(ft3);
                    g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(aCurve.getTransitionZoneColor());
                    Stroke savedStroke = g2.getStroke();
                    // Dividing by the scale makes the outline exactly 1 pixel wide after the
                    // transform.
                    g2.setStroke(new BasicStroke((float) (1d / ft3.getScaleX())));
                    // The zone is the rectangle from the data origin (0,0) to (transitionZoneX,
                    // transitionZoneY), as fractions of each axis range. Example: x 0..100 with a
                    // zone x of 25 gives x1 0 and x2 0.25.
                    double x1 = (0 - mAxisMinimum[0]) / (mAxisMaximum[0] - mAxisMinimum[0]);
                    double x2 = (aCurve.getTransitionZoneX() - mAxisMinimum[0]) / (mAxisMaximum[0] - mAxisMinimum[0]);
                    double y1 = (0 - mAxisMinimum[1]) / (mAxisMaximum[1] - mAxisMinimum[1]);
                    double y2 = (aCurve.getTransitionZoneY() - mAxisMinimum[1]) / (mAxisMaximum[1] - mAxisMinimum[1]);
                    Rectangle2D.Double rectangle = new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
                    g2.fill(rectangle);
                    g2.draw(rectangle);
                    g2.setStroke(savedStroke);
                    g2.setTransform(trAll); // restore
                }
            }

            drawGridLines(g2);

            if (mCurvesData == null) {
                return; // no graph curves
            }

            AffineTransform trAll = g2.getTransform(); // save current transform
            AffineTransform ft3 = new AffineTransform();
            ft3.translate(0, 0);
            ft3.scale(graphSize, -graphSize);
            ft3.translate(0, -1); // flip the y axis, origin at the bottom left
            g2.setTransform(ft3);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            for (CAL_TCurveData aCurve : mCurvesData) {
                if (!aCurve.isVisible()) {
                    continue; // invisible curve can be ignored
                }

                Point2D[] points = aCurve.getXYPoints();
                if ((points == null) || (points.length <= 0)) {
                    continue; // the curve has not yet any data
                }
                g2.setColor(aCurve.getCurveColor());
                Stroke savedStroke = g2.getStroke();

                // draw the needed points
                if (aCurve.getGraphPointSize() > 0) {
                    // Markers use a 0..10 coordinate space. Dividing the marker size by the scale
                    // keeps it constant in pixels at any graph size. Example: a size of 400 gives
                    // a scale of 40, so a 6 px marker becomes 0.15 units.
                    trAll = g2.getTransform(); // save current transform
                    AffineTransform ft2 = new AffineTransform();
                    ft2.translate(0, 0);
                    ft2.scale(graphSize / 10d, -graphSize / 10d);
                    ft2.translate(0, -10); // flip the y axis, origin at the bottom left
                    g2.setTransform(ft2);
                    g2.setStroke(new BasicStroke((float) (1d / ft2.getScaleX())));
                    // Each marker's ellipse is centred on its point by offsetting it by half its
                    // size in both directions.
                    double pointSize = aCurve.getGraphPointSize() / ft2.getScaleX();
                    for (Point2D aPoint : points) {
                        double x = 10.0 * (aPoint.getX() - mAxisMinimum[0]) / (mAxisMaximum[0] - mAxisMinimum[0]);
                        double y = 10.0 * (aPoint.getY() - mAxisMinimum[1]) / (mAxisMaximum[1] - mAxisMinimum[1]);
                        Ellipse2D.Double ellipse = new Ellipse2D.Double(x - pointSize / 2.0, y - pointSize / 2.0, pointSize,
                                pointSize);
                        g2.draw(ellipse);
                        if (aCurve.doFillPoints()) {
                            g2.fill(ellipse);
                        } else {
                            g2.draw(ellipse);
                        }
                    }
                }

                // draw the line between the points
                if (aCurve.getCurveStroke() != null) {
                    // Line paths use the unit-square transform, so every point becomes its
                    // fraction of the axis range. The stroke below is rescaled so that its
                    // configured width and dashes stay in pixels.
                    trAll = g2.getTransform(); // save current transform
                    AffineTransform ft2 = new AffineTransform();
                    ft2.translate(0, 0);
                    ft2.scale(graphSize, -graphSize);
                    ft2.translate(0, -1); // flip the y axis, origin at the bottom left
                    g2.setTransform(ft2);

                    BasicStroke aStroke = aCurve.getCurveStroke();
                    // Each dash length and the dash phase are divided by the scale, so that after
                    // the transform they measure the same number of pixels as configured.
                    float dash1[] = aCurve.getCurveStroke().getDashArray();
                    if (dash1 != null) {
                        for (int i = 0; i < dash1.length; i++) {
                            dash1[i] = dash1[i] / (float) ft2.getScaleX(); // transform the dash array to
                        }
                        // graphSize
                    }
                    float dash_phase = aCurve.getCurveStroke().getDashPhase() / (float) ft2.getScaleX();
                    BasicStroke nStroke = new BasicStroke((float) (aStroke.getLineWidth() / ft2.getScaleX()),
                            aStroke.getEndCap(), aStroke.getLineJoin(), aStroke.getMiterLimit(), dash1, dash_phase);
                    g2.setStroke(nStroke);

                    GeneralPath thePath = new GeneralPath();
                    // Both limits are compared with the normalized x fraction (0..1) of each
                    // point, not with raw data values.
                    double transitionPoint = aCurve.getTransitionPoint();	// optional in x axis coordinates
                    double endPoint = aCurve.getEndPoint();	// optional in x axis
                    // find start point
                    double x = (points[0].getX() - mAxisMinimum[0]) / (mAxisMaximum[0] - mAxisMinimum[0]);
                    double y = (points[0].getY() - mAxisMinimum[1]) / (mAxisMaximum[1] - mAxisMinimum[1]);
                    thePath.moveTo(x, y);
                    int i = 0;
                    while (i < points.length) {
                        Point2D point = points[i];
                        x = (point.getX() - mAxisMinimum[0]) / (mAxisMaximum[0] - mAxisMinimum[0]);
                        y = (point.getY() - mAxisMinimum[1]) / (mAxisMaximum[1] - mAxisMinimum[1]);
                        thePath.lineTo(x, y);
                        // The loop stops at the first point whose fraction reaches
                        // transitionPoint, and i still points at it, so the tail below starts at
                        // that same point and the two strokes join. Example: fractions 0.1, 0.3,
                        // 0.6 with a limit of 0.5 stop at the third point, so i is 2.
                        if (aCurve.hasTransitionPoint() && (x >= transitionPoint)) {
                            break; // stop search loop, stop before i is incremented
                        }
                        i++;
                    }
                    g2.draw(thePath);
                    // draw tail for the resume points, if any
                    if (aCurve.hasTransitionPoint() && (i < points.length)) {
                        // The tail is drawn only after a break, when i is still inside the array.
                        // Without a transition point the first loop runs out with i equal to the
                        // length.
                        aStroke = aCurve.getCurveStrokeAfterTransition();
                        dash1 = aCurve.getCurveStrokeAfterTransition().getDashArray();
                        if (dash1 != null) {
                            for (int k = 0; k < dash1.length; k++) {
                                dash1[k] = dash1[k] / (float) ft2.getScaleX(); // transform the dash array to
                                // graphSize
                            }
                        }
                        dash_phase = aCurve.getCurveStrokeAfterTransition().getDashPhase()
                                / (float) ft2.getScaleX();
                        nStroke = new BasicStroke((float) (aStroke.getLineWidth() / ft2.getScaleX()),
                                aStroke.getEndCap(), aStroke.getLineJoin(), aStroke.getMiterLimit(), dash1,
                                dash_phase);
                        g2.setStroke(nStroke);
                        // find start point
                        thePath = new GeneralPath();
                        thePath.moveTo(x, y);
                        while (i < points.length) {
                            Point2D point = points[i];
                            x = (point.getX() - mAxisMinimum[0]) / (mAxisMaximum[0] - mAxisMinimum[0]);
                            y = (point.getY() - mAxisMinimum[1]) / (mAxisMaximum[1] - mAxisMinimum[1]);
                            thePath.lineTo(x, y);
                            // The end point only cuts the tail. Points after the first one that
                            // reaches it are not drawn.
                            if (aCurve.hasEndPoint() && (x >= endPoint)) {
                                break; // stop search loop, stop before i is incremented
                            }
                            i++;
                        }
                        g2.draw(thePath);
                    }
                }
                // Restores the stroke and transform for each curve. Every branch sets its own
                // transform before drawing, so one curve's state never changes how the next is
                // drawn.
                g2.setStroke(savedStroke);
                g2.setTransform(trAll); // restore
            }
            g2.dispose();
        }

        // create axis names and title on a transparent background
        private BufferedImage createOverlayGraph(int size) {
            // Builds a transparent image with the title centred near the top, the x-axis name at
            // the bottom right and the y-axis name at the top left, each 5 px from the edges.
            // showCoordinates rebuilds it on every click to erase the previous cursor.
            BufferedImage buff = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            // initialize a graphics 2d structure for appending overlay
            Graphics2D g2 = buff.createGraphics();
            FontMetrics fm = g2.getFontMetrics();
            g2.setColor(Color.BLACK);
            // draw the textual objects on their place in the graph, according to the properties.
            String titleLabel = getProperties().getPropStringValue("TITLE");
            if ((titleLabel != null) && (titleLabel != "")) {
                int titleSpaceY = 20; // correct for size of font
                g2.drawString(titleLabel,
                                (int) Math.round((size - fm.getStringBounds(titleLabel, g2).getWidth()) / 2),
                                titleSpaceY + fm.getAscent());
            }

            // The x name is right-aligned, so its start is the size minus its width minus 5 px.
            String strAxisName = getProperties().getPropStringValue("AXIS_X_NAME");
            int x = size - (int) fm.getStringBounds(strAxisName, g2).getWidth() - 5;
            g2.drawString(strAxisName, x, size - 5);
            strAxisName = getProperties().getPropStringValue("AXIS_Y_NAME");
            int y = fm.getAscent() + 5;
            g2.drawString(strAxisName, 5, y);

            return buff;
        }

        /**
         * draw overlay image with axis names, title and cursor
         */
        private void showCoordinates(MouseEvent e) {
            // Turns a click into axis values that are snapped to the cursor precision. It then
            // draws a cross and a "x, y" text on a fresh overlay image.
            int graphSize = getCurrentGraphSize();
            if (graphSize <= 0) {
                return;
            }
            int[] xy_exact = new int[2];
            // in graph coordinates referenced from bottom-left
            xy_exact[0] = e.getX();
            // Converts to pixels measured from the bottom-left. The image is drawn 18 px down, so
            // the image row is e.getY - 18. Example: with a size of 400, a click at y = 418 maps
            // to row 400, the row just below the image, which becomes -1 and is rejected below.
            xy_exact[1] = graphSize - e.getY() + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS - 1;
            float[] xyClickPos = new float[2];
            String[] strAxisValue = new String[2];

            // Example for x: with a scale of 4 and a precision of 0.5, pixel 37 is 9.25 units,
            // which rounds to 9.5. The cross is then drawn at pixel 38, and the printed value is
            // (9.5 + minimum) times the axis scale.
            for (int a = 0; a <= 1; a++) {
                // Clicks outside the square, including the label strip above it, leave the current
                // cursor unchanged.
                if ((xy_exact[a] < 0) || (xy_exact[a] > graphSize)) {
                    return;
                }
                // get axis value, according to 'precision cursor' properties
                double axisValue = Math
                                .round(((xy_exact[a] / mGraphScale[a]) / mPrecision_Cursor[a])) * mPrecision_Cursor[a];
                // get axis Value in data space, output label for first or second axis
                double textAxisValue = (axisValue + mAxisMinimum[a]) * mAxisScale[a];
                if (a == 0) {
                    xyClickPos[a] = (int) Math.round(axisValue * mGraphScale[a]);
                } else {
                    // Converts the snapped y back into a top-down image row.
                    xyClickPos[a] = graphSize - (int) Math.round(axisValue * mGraphScale[a]) - 1;
                }
                // Builds a format such as "%.2f" and appends the unit with its percent signs
                // doubled, so a unit of "%" prints literally. Example: 2 decimals and the unit
                // "mm" give "%.2fmm".
                String strAxisFormat = String.format("%%.%df", mFractions_Cursor[a]);
                if (mUnitName_Cursor[a].length() > 0) {
                    strAxisFormat += mUnitName_Cursor[a].replace("%", "%%");
                }
                strAxisValue[a] = String.format(strAxisFormat, textAxisValue);
            }
            String strAxisCoor = String.format("%s, %s", strAxisValue[0], strAxisValue[1]);

            // remove previous cursor display
            mOverlayGraph = createOverlayGraph(graphSize);

            Graphics2D g2 = mOverlayGraph.createGraphics();
            FontMetrics fm = g2.getFontMetrics();
            g2.setColor(Color.BLACK);

            g2.draw(new Line2D.Double(xyClickPos[0] - 5, xyClickPos[1], xyClickPos[0] + 5, xyClickPos[1]));
            g2.draw(new Line2D.Double(xyClickPos[0], xyClickPos[1] - 5, xyClickPos[0], xyClickPos[1] + 5));
            // add the string to mouse position, outside the lines if possible
            Rectangle2D rect = fm.getStringBounds(strAxisCoor, g2);
            // The text starts 6 px right of the cross and is pushed back so it ends inside the
            // image, but never starts left of 0.
            float xText = xyClickPos[0] + 6;
            int maxX = graphSize - (int) rect.getWidth();
            if (xText > maxX) {
                xText = maxX;
            }
            if (xText < 0) {
                xText = 0;
            }
            int maxY = graphSize - 1;
            // The text goes above the cross by 6 px plus its height, and is clamped between one
            // text height and the last row.
            float yText = xyClickPos[1] - 6 - (int) rect.getHeight();
            if (yText < (int) rect.getHeight()) {
                yText = (int) rect.getHeight();
            }
            if (yText > maxY) {
                yText = maxY;
            }
            // yText is the top of the text, so the ascent is added to get the baseline.
            g2.drawString(strAxisCoor, xText, yText + fm.getAscent());
            g2.dispose();
            repaint();
        }

        /*
         * start panning the viewport by dragging the mouse
         */
        private void startPanning(MouseEvent e) {
            // Starts a drag only once per press, capturing the mouse position and the visible
            // rectangle of the viewport.
            if (!mPanning) {
                mPanning = true;
                mMouseStartPos = e.getPoint();
                mViewStartRectangle = getViewport().getViewRect();
            }
        }

        /**
         * Runs only while a press is active. mGraph must exist, because its size bounds the new
         * view position.
         */
        private void doPanning(MouseEvent e) {
            if (mPanning) {
                int mouseEndX = e.getX();
                int mouseEndY = e.getY();
                // The offset is the start minus the current position, so dragging the mouse right
                // moves the view left, and the graph follows the mouse.
                int deltaX = mMouseStartPos.x - mouseEndX;
                int deltaY = mMouseStartPos.y - mouseEndY;
                // shift the viewport rect with the same delta, and set the new position. To the outer limit.
                Rectangle newViewRect = mViewStartRectangle;
                newViewRect.translate(deltaX, deltaY);
                int newViewPosX = newViewRect.x;
                int newViewPosY = newViewRect.y;
                // The view position is clamped to between 0 and the view size (graph plus 18 px)
                // minus the visible width or height.
                if (newViewPosX > mGraph.getWidth() + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS - mViewStartRectangle.width) {
                    newViewPosX = mGraph.getWidth() + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS - mViewStartRectangle.width;
                }
                if (newViewPosX < 0) {
                    newViewPosX = 0;
                }
                if (newViewPosY > mGraph.getHeight() + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS - mViewStartRectangle.height) {
                    newViewPosY = (mGraph.getHeight() + CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS - mViewStartRectangle.height);
                }
                if (newViewPosY < 0) {
                    newViewPosY = 0;
                }
                getViewport().setViewPosition(new Point(newViewPosX, newViewPosY));
            }
        }

        private void stopPanning() {
            mPanning = false;
        }

        // Component
        // ----------------------
        @Override
        public Dimension getPreferredSize() {
            // A copy is returned so callers cannot change the stored size.
            return (Dimension) mCurrentGraphPrefDim.clone();
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return (Dimension) mCurrentGraphPrefDim.clone();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // don't paint before the images exist
            if ((mGraph != null) && (mOverlayGraph != null)) {
                // Nothing is painted until resizeGraph_noScrollBorders has created the images.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setBackground(this.getBackground());
                // Clears the whole component with its background. The images are then drawn 18 px
                // down, which leaves a strip at the top for the labels.
                g2.clearRect(0, 0, (int) Math.ceil(this.getSize().getWidth()), (int) Math.ceil(this.getSize().getHeight()));
                g2.drawImage(mGraph, 0, CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS, null); // make space for top left labels
                g2.drawImage(mOverlayGraph, 0, CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS, null); // make space for top left labels
                if (mLegendGraph != null) {
                    g2.drawImage(mLegendGraph, 0, CAxisXY.GRAPH_EXTRA_SIZE_FOR_LABELS, null); // make space for top left
                    // labels
                }
                g2.dispose();
                super.paintComponent(g2);
            }
        }

        // MouseListener
        // ----------------------------
        @Override
        public void mouseClicked(MouseEvent e) {
            // A single click places the cursor; presses and drags run the panning instead.
            showCoordinates(e);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            startPanning(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            stopPanning();
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Leaving the panel ends a drag, so motion after re-entering does not continue the old
            // pan.
            stopPanning();
        }

        // MouseMotionListener
        // ----------------------------
        @Override
        public void mouseDragged(MouseEvent e) {
            doPanning(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
        }

        // Scrollable
        // --------------------------
        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // The axis index comes from the scroll direction (1 selects the x settings, anything
            // else the y settings), not from orientation. One step is one minor grid spacing in
            // pixels when the minor grid is shown. Example: a width of 5 at a scale of 4 gives 20
            // px.
            int a = (direction == 1) ? 0 : 1;
            if (mAxisShowMinorGrid[a]) {
                return (int) Math.round(mAxisMinorGridWidth[a] * mGraphScale[a]);
            }
            return (int) Math.round(mAxisMajorGridWidth[a] * mGraphScale[a]);
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            int a = (direction == 1) ? 0 : 1;
            return (int) Math.round(mAxisMajorGridWidth[a] * mGraphScale[a]);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // In normal mode the view stretches to the viewport, so no scrollbars appear. When
            // zoomed, it keeps its preferred size and can be scrolled.
            return !isZoomed(); // only the zoomed graph can be scrolled
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return !isZoomed();
        }

        // ComponentListener
        // --------------------------
        @Override
        public void componentResized(ComponentEvent e) {
            // resize graph to the new component size
            resizeGraph_noScrollBorders(getSize(), false);
        }

        @Override
        public void componentMoved(ComponentEvent e) {
        }

        @Override
        public void componentShown(ComponentEvent e) {
        }

        @Override
        public void componentHidden(ComponentEvent e) {
        }

        //----------------- from CAL_ICurveDataChangeListener

        // replace a curve and repaint the graph
        @Override
        public void setCurveData(int index, CAL_TCurveData newCurve) {
            // An index past the end, or a null array, is ignored. Otherwise the curve object is
            // replaced and the full graph is redrawn.
            if (mCurvesData == null || mCurvesData.length <= index) {
                return; // no curves to set data on
            }
            mCurvesData[index] = newCurve;
            refreshGraph();
        }

        @Override
        public void setCurveData(CAL_TCurveData[] newCurves) {
            // The array is stored by reference, so later changes the caller makes to its entries
            // show up at the next refresh.
            mCurvesData = newCurves;
            refreshGraph();
        }

        // only set points, don't change the other CAL_TCurveData settings
        @Override
        public void setCurveData(int index, Point2D[] points) {
            if (mCurvesData == null || mCurvesData.length <= index || mCurvesData[index] == null) {
                return; // no curves to set data on
            }
            // Only the points of the existing curve object change; its colour, strokes and other
            // settings stay the same.
            mCurvesData[index].setXYPoints(points);
            refreshGraph();
        }

        @Override
        public void resetCurveData(int index) {
            if (mCurvesData == null || mCurvesData.length <= index || mCurvesData[index] == null) {
                return; // no curves to set data on
            }
            // Hiding the curve and clearing its points removes it from the legend, the drawing and
            // the y-range calculation.
            mCurvesData[index].setVisible(false);
            mCurvesData[index].setXYPoints(null);
            refreshGraph();
        }

        // the curve data to be drawn in the graph
        @Override
        public CAL_TCurveData[] getCurveData() {
            return mCurvesData;
        }

        @Override
        public CAL_TCurveData getCurveData(int index) {
            if (mCurvesData == null || mCurvesData.length <= index) {
                return null;
            }
            return mCurvesData[index];
        }

        @Override
        public void repaintCurveData(String color, boolean isLegendChanged) {
            // Both arguments are ignored, and a full refresh runs.
            refreshGraph();
        }

        /**
         * Draws one ruler image per axis: the horizontal one is 24 px tall and as wide as the
         * graph plus its margin. The vertical one is as tall as that and trimmed to its label
         * width. It rebuilds whenever the curves panel is resized.
         */
        private class CAxisXY extends JComponent implements Scrollable, ComponentListener {
            public static final int HORIZONTAL = 0;
            public static final int VERTICAL = 1;
            public static final int HEIGHT_HORIZONTAL_RULE = 24;
            public static final int WIDTH_VERTICAL_RULE = 37;
            public static final int OFFSET_LABEL = 2;
            public static final int TICK_MAJOR_LENGTH = 10;
            public static final int TICK_MINOR_LENGTH = 4;
            /**
             * The strip above the plot, in pixels, that holds the top-left labels. It is added to
             * every size and offset that relates the plot image to its component.
             */
            public static final int GRAPH_EXTRA_SIZE_FOR_LABELS = 18;

            private int mAxis;
            private BufferedImage mAxisImage;

            public CAxisXY(int axis) {
                setOpaque(true);
                mAxis = axis;
            }

            /**
             * The preferred size follows the new image, and revalidate lets the header or footer
             * view resize to it.
             */
            public void createGraph() {
                mAxisImage = createAxesImage();
                setPreferredSize(new Dimension(mAxisImage.getWidth(), mAxisImage.getHeight()));

                revalidate();
                repaint();
            }

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();

                g2.setBackground(getBackground());
                g2.clearRect(0, 0, (int) Math.ceil(this.getSize().getWidth()), (int) Math.ceil(this.getSize().getHeight()));
                g2.drawImage(mAxisImage, 0, 0, null);

                g2.dispose();
                super.paintComponent(g2);
            }

            /**
             * Works in two passes: labels at the major grid values, then ticks from the minimum in
             * minor or major steps. The vertical ruler is first drawn 74 px wide and then trimmed
             * to fit its labels.
             */
            private BufferedImage createAxesImage() {
                // width and height of requested graph
                int widthRuler = WIDTH_VERTICAL_RULE * 2; // draw the vertical ruler on twice the minimal width
                int imageWidth = (mAxis == HORIZONTAL) ? getCurrentGraphSize_WithLabels() : widthRuler; // width is
                // fixed for
                // ruler
                int imageHeight = (mAxis == HORIZONTAL) ? HEIGHT_HORIZONTAL_RULE : getCurrentGraphSize_WithLabels();

                BufferedImage axisImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);

                int a = (mAxis == HORIZONTAL) ? 0 : 1; // array index for processing

                Graphics2D g2 = axisImage.createGraphics();
                g2.setColor(Color.BLACK);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                FontMetrics fm = g2.getFontMetrics();
                int graphSize = getCurrentGraphSize();

                // The major tick length: 10 px when minor ticks also exist, so the majors stand
                // out from the 4 px minors, and 4 px otherwise.
                double endTick = TICK_MINOR_LENGTH;
                if (mAxisShowMinorGrid[a]) {
                    endTick = TICK_MAJOR_LENGTH;
                }

                double leftX = widthRuler;
                // Labels start one major step above the minimum, so the origin gets no label. A
                // step past the maximum is clamped to it, and one last label is drawn there.
                // Example: 0..25 with a step of 10 labels 10, 20 and 25.
                double axisValue = mAxisMinimum[a] + mAxisMajorGridWidth[a];
                boolean endFound = false;
                while (axisValue <= mAxisMaximum[a]) {
                    double textValue = axisValue * mAxisScale[a];
                    // The format comes from the label fraction count, for example 1 gives "%.1f".
                    // The printed value is scaled by mAxisScale, while the positions below use the
                    // raw value.
                    String strAxis = String.format(String.format("%%.%df", mFractions_AxisLbl[a]), textValue);
                    Rectangle2D stringBounds = fm.getStringBounds(strAxis, g2);
                    double strokeX;
                    double strokeY;
                    // Horizontal labels are centred on their tick's x and placed below the tick
                    // with a 2 px gap.
                    if (a == 0) {
                        // horizontal: center under vertical line
                        strokeX = (axisValue - mAxisMinimum[a]) * mGraphScale[a] - (int) stringBounds.getWidth() / 2;
                        // horizontal: append label below ticks and center labels to their ticks
                        strokeY = endTick + OFFSET_LABEL + (int) stringBounds.getHeight() - fm.getDescent();
                    } else {
                        // vertical: right-align labels left of the ticks and center them vertically on their ticks
                        strokeX = widthRuler - endTick - (double) OFFSET_LABEL - (int) stringBounds.getWidth();
                        // Vertical labels are right-aligned 2 px left of the ticks and centred on
                        // them. y is counted up from the image bottom, whose height is the plot
                        // size plus 18 px.
                        strokeY = graphSize + GRAPH_EXTRA_SIZE_FOR_LABELS - (axisValue - mAxisMinimum[a])
                                * mGraphScale[a] + (int) stringBounds.getHeight() / 2 - fm.getDescent();
                    }
                    // The leftmost label start decides how much of the 74 px vertical ruler is
                    // kept.
                    if (leftX > strokeX) { // keep track of the most left string
                        leftX = strokeX;
                    }
                    g2.drawString(strAxis, (float) strokeX, (float) strokeY);
                    if (endFound) {
                        break;
                    }
                    axisValue += mAxisMajorGridWidth[a];
                    if (axisValue >= mAxisMaximum[a]) {
                        axisValue = mAxisMaximum[a];
                        endFound = true;
                    }
                }

                axisValue = mAxisMinimum[a];
                // Holds the next value at which a major tick is due. The small epsilon lets minor
                // steps that sum to slightly less than a major value still count. Example: with a
                // major of 10 and a minor of 2, the ticks at 0 and 10 are long and those at 2, 4,
                // 6 and 8 are short.
                double circuitAxisValue = mAxisMinimum[a];
                endFound = false;
                while (axisValue <= mAxisMaximum[a]) {
                    {
                        double tickSize;
                        // Ticks at or past the due value get the major length, and the next major
                        // value is set one major width further on.
                        if (axisValue >= circuitAxisValue) {
                            tickSize = endTick;
                            circuitAxisValue = axisValue + mAxisMajorGridWidth[a] - 0.00001; // avoid floating point rounding
                        } else {
                            tickSize = TICK_MINOR_LENGTH;
                        }

                        Line2D.Double stroke;
                        if (a == 0) {
                            // horizontal: line goes down to label
                            double strokeX = (axisValue - mAxisMinimum[a]) * mGraphScale[a];
                            double strokeY = 0;
                            stroke = new Line2D.Double(strokeX, strokeY, strokeX, strokeY + tickSize);
                        } else {
                            // vertical: line goes left from the right border of the ruler
                            double strokeX = widthRuler - 1;
                            double strokeY = graphSize + GRAPH_EXTRA_SIZE_FOR_LABELS - (axisValue - mAxisMinimum[a])
                                    * mGraphScale[a] - 1; // remove 1, draw within the rule
                            stroke = new Line2D.Double(strokeX, strokeY, strokeX - tickSize, strokeY);
                        }
                        g2.draw(stroke);
                    }
                    if (endFound) {
                        break;
                    }
                    if (mAxisShowMinorGrid[a]) {
                        axisValue += mAxisMinorGridWidth[a];
                    } else {
                        axisValue += mAxisMajorGridWidth[a];
                    }
                    // The final tick is moved onto the maximum, so the last tick always marks the
                    // end of the axis.
                    if (axisValue >= mAxisMaximum[a]) {
                        axisValue = mAxisMaximum[a];
                        endFound = true;
                    }
                }
                g2.dispose();
                // the vertical ruler is cut to the width of its labels
                if (mAxis == VERTICAL) {
                    // Keeps the width from the leftmost label to the right edge, but at least 37
                    // px. Example: a leftX of 40 gives 34, which is raised to 37; a leftX of 20
                    // gives 54.
                    int adaptedWidth = widthRuler - (int) leftX;
                    if (adaptedWidth < WIDTH_VERTICAL_RULE) {
                        adaptedWidth = WIDTH_VERTICAL_RULE; // min with to show - sign, for example
                    }
                    BufferedImage smallerBuffImage = new BufferedImage(adaptedWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
                    // The offset is the full width minus the kept width, so the right part, where
                    // the ticks meet the graph, is kept.
                    copySrcIntoDstFrom(axisImage, smallerBuffImage, axisImage.getWidth() - adaptedWidth, 0); // keep the right part
                    axisImage = smallerBuffImage;
                }
                return axisImage;
            }

            /**
             * Copies the part of the src image starting at the given offset into the dst image, row by row with the
             * width of the dst image. Both images need an int raster and the dst image at least the height of the
             * src image.
             * @param src
             *            the src image
             * @param dst
             *            target image
             * @param offSetX
             *            x position in the src image to start copying
             * @param offSetY
             *            y position in the src image to start copying
             */
            private void copySrcIntoDstFrom(BufferedImage src, BufferedImage dst, int offSetX, int offSetY) {
                // Both rasters hold one int per pixel, row by row. Each row copies dstW ints.
                // Example: a source width of 74, a destination width of 50 and an x offset of 24
                // copy source indices 24 to 73 of each row.
                int[] srcArray = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();
                int[] dstArray = ((DataBufferInt) dst.getRaster().getDataBuffer()).getData();
                int srcW = src.getWidth();
                int srcH = src.getHeight();
                int dstW = dst.getWidth();
                int dstOffset = 0;
                int srcOffset = offSetX + offSetY * srcW;
                for (int y = 0; y < srcH; y++) {
                    System.arraycopy(srcArray, srcOffset, dstArray, dstOffset, dstW);
                    dstOffset += dstW;
                    srcOffset += srcW;
                }
            }

            // Scrollable
            // --------------------------
            @Override
            public Dimension getPreferredScrollableViewportSize() {
                // Starts from the panel's copy of its preferred size and overrides only the cross
                // dimension: 24 px tall for the horizontal ruler and 37 px wide for the vertical
                // one.
                Dimension dim = CAL_TCurvesPanel.this.getPreferredScrollableViewportSize();
                if (mAxis == HORIZONTAL) {
                    dim.height = HEIGHT_HORIZONTAL_RULE;
                } else {
                    dim.width = WIDTH_VERTICAL_RULE;
                }
                return dim;
            }

            @Override
            public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int dir) {
                // Uses the panel's increments, so the rulers scroll in the same grid-sized steps
                // as the graph.
                return CAL_TCurvesPanel.this.getScrollableUnitIncrement(visibleRect, orientation, dir);
            }

            @Override
            public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int dir) {
                return CAL_TCurvesPanel.this.getScrollableBlockIncrement(visibleRect, orientation, dir);
            }

            @Override
            public boolean getScrollableTracksViewportWidth() {
                return CAL_TCurvesPanel.this.getScrollableTracksViewportWidth();
            }

            @Override
            public boolean getScrollableTracksViewportHeight() {
                return CAL_TCurvesPanel.this.getScrollableTracksViewportHeight();
            }

            // ComponentListener
            // --------------------------
            @Override
            public void componentResized(ComponentEvent e) {
                // Rebuilds from the panel's current graph size and scales, which recreateGraph may
                // change during the same resize.
                createGraph();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
            }

            @Override
            public void componentHidden(ComponentEvent e) {
            }
        }
    }
}
