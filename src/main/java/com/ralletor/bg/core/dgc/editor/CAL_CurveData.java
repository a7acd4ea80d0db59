package com.ralletor.bg.core.dgc.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * Represents the data for one curve.<br>
 * (curve name, visibility, color, plotting mode ("points only", otherwise as line))
 */
class CAL_CurveData
{
    // ///////////////////////////////////////////////////////////////////////
    // Data members
    // //////////////////////////////////////////////////////////////////////

    /**
     * Name of this curve data item
     */
    private String mName;

    /**
     * Ptr to xy points, null = no data
     */
    private Point2D[] mXYPoints;

    /**
     * The curve color
     */
    private Color mCurveColor;

    /**
     * The curve stroke, null = no line
     */
    private BasicStroke mCurveStroke;

    /**
     * Size for graphical (!) point, 0 = no point
     */
    private double mPointGraphSize;

    /**
     * TRUE if curve should be displayed
     */
    private boolean mVisible;


    // ///////////////////////////////////////////////////////////////////////
    // Constructors
    // //////////////////////////////////////////////////////////////////////

     /**
     * inits this object
     *
     * @param curveName
     *            the curve's name
     * @param xyPoints
     *            the curve's points. If null or empty, the curve is not visible
     * @param curveColor
     *            the curve's color. If null, default (darkGray) is assumed
     * @param bPointsOnly
     *            if true, the curve has points only
     */
    public CAL_CurveData(final String curveName, final Point2D[] xyPoints, final Color curveColor,
        final boolean bPointsOnly )
    {
        mName = curveName;

        // Exactly one drawing style is chosen here. Line mode gets a 1-wide stroke and no point
        // markers. Points-only mode gets no stroke and markers of size 5.
        if ( bPointsOnly == false )
        {
            mCurveStroke = new BasicStroke( 1 );
            mPointGraphSize = 0;
        }
        else
        {
            mCurveStroke = null;
            mPointGraphSize = 5;
        }

        mCurveColor = (curveColor == null ? Color.darkGray : curveColor);

        // A null or empty array is stored as null and the curve starts hidden. So after
        // construction, a visible curve always has at least one point.
        if ( xyPoints == null || xyPoints.length <= 0 )
        {
            mVisible = false;
            mXYPoints = null;
        }
        else
        {
            mVisible = true;
            // The array is stored by reference, so later changes the caller makes to its elements
            // show up in this curve.
            mXYPoints = xyPoints;
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Public methods
    // //////////////////////////////////////////////////////////////////////

    static public double[] createXValues( final int nNumOfValues )
    {
        // the x-values are in the interval [0,1]
        double[] result = new double[nNumOfValues + 1];
        // Returns nNumOfValues + 1 evenly spaced values from 0 to 1. For example, 4 gives 0, 0.25,
        // 0.5, 0.75, 1.0, and 0 gives the single value 1.0. A negative count fails when the array
        // is created or written.
        double dNextValue = 0.0;
        double dDelta = 1.0 / nNumOfValues;

        for ( int i = 0; i < nNumOfValues; i++ )
        {
            result[i] = dNextValue;
            dNextValue += dDelta;
        }

        // The last value is set directly because adding dDelta over and over drifts by rounding.
        // Ten steps of 0.1 do not sum to exactly 1.0.
        result[nNumOfValues] = 1.0;

        return result;
    }

    /**
     * Determines if the curve should be plotted
     *
     * @return true if the curve should be displayed
     */
    public boolean isVisible()
    {
        return mVisible;
    }

    /**
     * Sets the plot visibility
     *
     * @param visible
     *            false = don't plot this item
     */
    public void setVisible( final boolean visible )
    {
        mVisible = visible;
    }


    public Point2D[] getXYPoints()
    {
        return mXYPoints;
    }

    public void setXYPoints( final Point2D[] xyPoints )
    {
        mXYPoints = xyPoints;
    }

    public Color getCurveColor()
    {
        return mCurveColor;
    }

    public void setCurveColor( final Color curveColor )
    {
        mCurveColor = curveColor;
    }

    public BasicStroke getCurveStroke()
    {
        return mCurveStroke;
    }

    public void setCurveStroke( final BasicStroke curveStroke )
    {
        mCurveStroke = curveStroke;
    }

    public double getGraphPointSize()
    {
        return mPointGraphSize;
    }

    /**
     * Sets the size of the graphical points
     *
     * @param dRadius
     *            the point size, 0 = no points
     */
    public void setPointsShape( final double dRadius )
    {
        // A size of 0 turns markers off. The stroke is left alone, so a curve can have both a line
        // and markers.
        mPointGraphSize = dRadius;
    }

    public String getName()
    {
        return mName;
    }

    public void setName( final String sName )
    {
        mName = sName;
    }
}
