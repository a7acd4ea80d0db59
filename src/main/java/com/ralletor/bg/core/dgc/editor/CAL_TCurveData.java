/*
 * Holds one curve's drawing data: points, visibility, colour, stroke, point marker size and fill,
 * plus an optional transition zone, transition point, end point and tolerance band. Callers such
 * as the legend read it through getters. getCurveColor adjusts the stored colour for contrast
 * against the background, while getToleranceColor lightens the raw stored colour. The transition
 * zone counts as absent unless both sizes are above 0, the transition point unless it is above 0,
 * and the end point unless it is 0 or more.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * Keeps data for drawing a curve
 */

class CAL_TCurveData {
    /**
     * Null when the curve was built without points.
     */
    private Point2D[] mXYPoints;

    private boolean mVisible;
    private Color mCurveColor;
    private String mName;
    private BasicStroke mCurveStroke;
    private double mPointGraphSize;
    private boolean mFillPoints;
    private double mTransitionZoneX = 0; // > 0 -> transitionZone visisble
    /**
     * hasTransitionZone needs both this and mTransitionZoneX above 0.
     */
    private double mTransitionZoneY = 0;
    private Color mTransitionZoneColor;
    private Color mBackgroundColor;


    /**
     * Public and mutable; the constructor builds its own colour with the same components rather
     * than using this field.
     */
    public static Color scDefaultTransitionZoneColor = new Color(254, 213, 213);


    /**
     * Values of 0 or below mean no transition point.
     */
    private double mTransitionPoint;
    private BasicStroke mCurveStrokeAfterTransition;
    /**
     * Negative means no end point; 0 is a valid end point.
     */
    private double mEndPoint;
    private boolean mTolerancePoints = false;
    private Point2D[] mTolerancePointsLower;
    private Point2D[] mTolerancePointsUpper;

    public CAL_TCurveData(String aChannelName, Point2D[] aXYPoints, Color aCurveColor, boolean pointsOnly) {
        mName = aChannelName;
        mBackgroundColor = Color.WHITE;

        // A points-only curve gets no stroke and filled markers of size 4; a line curve gets a
        // 1-pixel stroke and marker size 0.
        if (pointsOnly) {
            mCurveStroke = null;
            setPointsShape(4, true);
        } else {
            mCurveStroke = new BasicStroke(1f);
            setPointsShape(0, true);
        }

        // no color assigned yet?
        if (aCurveColor == null) {
            // A null colour falls back to dark grey.
            aCurveColor = Color.darkGray;
        }

        mCurveColor = aCurveColor;


        // remember curve data
        if (aXYPoints != null && aXYPoints.length > 0) {
            mVisible = true;
            mXYPoints = aXYPoints;
        } else {
            mVisible = false;
            mXYPoints = null;
        }

        // The -1 values and zero zone sizes mark these parts as absent.
        setTransitionPoint(-1);
        setEndPoint(-1);
        setTransitionZone(0, 0, new Color(254, 213, 213));
    }

    public void setBackgroundColor(Color aBackgoundColor) {
        mBackgroundColor = aBackgoundColor;
    }

    public void setTransitionZone(double aTransitionZoneX, double aTransitionZoneY, Color aTransitionZoneColor) {
        mTransitionZoneX = aTransitionZoneX;
        mTransitionZoneY = aTransitionZoneY;
        mTransitionZoneColor = aTransitionZoneColor;
    }

    public boolean hasTransitionZone() {
        return mTransitionZoneX > 0 && mTransitionZoneY > 0;
    }

    public Color getTransitionZoneColor() {
        return mTransitionZoneColor;
    }

    public double getTransitionZoneX() {
        return mTransitionZoneX;
    }

    public double getTransitionZoneY() {
        return mTransitionZoneY;
    }

    public void setTransitionPoint(double aTransitionPoint) {
        // Dash pattern of 4 units drawn and 4 units skipped; the dashed stroke is rebuilt on every
        // call, whatever the point value.
        float dash1[] = {4.0f, 4.0f};

        mTransitionPoint = aTransitionPoint;
        mCurveStrokeAfterTransition = new BasicStroke(1f,
                BasicStroke.CAP_SQUARE,
                BasicStroke.JOIN_MITER,
                10.0f, dash1, 0.0f);
    }

    public boolean hasTransitionPoint() {
        // Strictly above 0, unlike hasEndPoint, which also accepts 0.
        return mTransitionPoint > 0;
    }

    public double getTransitionPoint() {
        return mTransitionPoint;
    }

    public void setEndPoint(double aEndPoint) {
        mEndPoint = aEndPoint;
    }

    public boolean hasEndPoint() {
        return mEndPoint >= 0;
    }

    public double getEndPoint() {
        return mEndPoint;
    }

    public BasicStroke getCurveStrokeAfterTransition() {
        return mCurveStrokeAfterTransition;
    }

    /**
     * Given the NrOfValues to build a x-coordinates array with NrOfValues + 1 entries,
     * all positioned between 0 and 1.0
     *
     * @param nrOfLevels the number of equal intervals between 0 and 1.0
     * @return the double array of equidistant x-point from 0 to 1.0
     */
    public static double[] createXValues(int nrOfLevels) {
        double Startpos = 0;
        double Endpos = 1.0;
        // Example: nrOfLevels 4 gives step 0.25 and the array [0, 0.25, 0.5, 0.75, 1.0];
        // nrOfLevels 0 gives an infinite step, a skipped loop and the array [1.0].
        double stepSize = (Endpos - Startpos) / nrOfLevels;

        double[] res = new double[nrOfLevels + 1];
        int n = 0;
        while (n < nrOfLevels) {
            res[n] = Startpos;
            Startpos += stepSize;
            ++n;
        }

        // The last entry is set to exactly 1.0, so rounding from the repeated additions cannot
        // leave it just below 1.
        res[nrOfLevels] = 1.0;
        return res;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean Visible) {
        mVisible = Visible;
    }

    public Point2D[] getXYPoints() {
        // The stored array itself is returned; changing its elements changes the curve.
        return mXYPoints;
    }

    public void setXYPoints(Point2D[] aXYPoints) {
        // Unlike the constructor, this leaves the visibility flag unchanged even for null or empty
        // input.
        mXYPoints = aXYPoints;
    }

    /**
     * The stored colour is not changed; the result depends on the background colour, which is
     * white unless setBackgroundColor is called.
     */
    public Color getCurveColor() {
        // make sure to search required contrast
        return PS_TColorTool.searchClosestColorForContrastRatio(mCurveColor, mBackgroundColor, 3.0);
    }

    public void setCurveColor(Color curveColor) {
        mCurveColor = curveColor;
    }

    public BasicStroke getCurveStroke() {
        return mCurveStroke;
    }

    public void setCurveStroke(BasicStroke curveStroke) {
        mCurveStroke = curveStroke;
    }

    public double getGraphPointSize() {
        return mPointGraphSize;
    }

    public boolean doFillPoints() {
        return mFillPoints;
    }

    public void setPointsShape(double pointGraphSize, boolean fillPoints) {
        mPointGraphSize = pointGraphSize;
        mFillPoints = fillPoints;
    }

    public String getName() {
        return mName;
    }

    public void setName(String aName) {
        mName = aName;
    }

    /**
     * Makes the curve a tolerance band: the area between the lower and the upper points is filled
     * in a lighter shade of the curve colour.
     */
    public void setToleranceBand(boolean isToleranceBand, Point2D[] lowerPoints, Point2D[] upperPoints) {
        mTolerancePoints = isToleranceBand;
        mTolerancePointsLower = lowerPoints;
        mTolerancePointsUpper = upperPoints;
    }

    public boolean isTolerancePoints() {
        return mTolerancePoints;
    }

    public Point2D[] getTolerancePoints_lower() {
        return mTolerancePointsLower;
    }

    public Point2D[] getTolerancePoints_upper() {
        return mTolerancePointsUpper;
    }

    /** The fill colour of the tolerance band: the curve colour lightened. */
    public Color getToleranceColor() {
        // Uses the raw stored colour, not the contrast-adjusted one from getCurveColor.
        return makeLighterColor(mCurveColor, 0.75f, 20);
    }

    /**
     * Mixes a colour with white: factor 0 keeps the colour, 1 gives white. Each component is
     * raised by at least minStep (within 255), so that even white-near colours change.
     */
    public static Color makeLighterColor(Color color, float factor, int minStep) {
        // Example with factor 0.75 and minStep 20: red 100 becomes 100 + 155 * 0.75 = 216, and
        // blue 240 gives 251, is raised to 260 by minStep, then capped at 255.
        int[] c = { color.getRed(), color.getGreen(), color.getBlue() };
        for (int i = 0; i < 3; i++) {
            int lighter = (int) (c[i] + (255 - c[i]) * factor);
            c[i] = Math.min(255, Math.max(lighter, c[i] + minStep));
        }
        return new Color(c[0], c[1], c[2]);
    }
}
