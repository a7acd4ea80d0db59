/*
 * Edits the target curve of one ink channel. It keeps the channel's current curve as the modified
 * curve, plus a base copy whose modify points are reset to (0,0), sampled at 256 x values as raw,
 * relative and TVI (relative minus x) points. updateModel must run before the getters are used,
 * and the constructor does this; it briefly installs the base copy on the channel to sample it,
 * then restores the modified curve. Print values in an absolute metric are converted to relative
 * ones, and back, using the solid minus paper difference. The setters write the new modify points
 * to the channel and notify registered listeners.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLogic;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TScreenInfo;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTargetCurve;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTransitionPoint;
import com.ralletor.bg.core.server.ui.general.BG_TUnitFormat;

import java.awt.Color;
import java.awt.geom.Point2D;

import javax.swing.event.EventListenerList;

public class PS_TModifiedCurveModel
{
    private String iSeparation;
    private Color iColor;
    private PSC_TScreenInfo iScreenInfo;
    private PSC_TTargetCurve iBaseTargetCurve;
    /**
     * Same length as iBaseTargetCurvePoints_TV. When the curve metric is relative, it holds the
     * very same point objects as that array.
     */
    private Point2D.Double[] iBaseTargetCurvePoints_Rel;
    /**
     * Holds the y minus x of each relative point, i.e. the deviation from the straight line.
     */
    private Point2D.Double[] iBaseTargetCurvePoints_TVI;
    private Point2D[] iBaseTargetCurvePoints_TV;
    /**
     * The curve object that setModifyPoints changes and writes back to the channel;
     * iBaseTargetCurve is a clone of it.
     */
    private PSC_TTargetCurve iModifiedTargetCurve;
    private PSC_IToneSetupChannel iToneSetupChannel;
    private boolean iShowTVI;
    private boolean iReadOnly;
    private PSC_TLogic iLogic;
    /**
     * Listeners receive option changes through optionChanged, from setShowTVI and setModifyPoints.
     */
    private EventListenerList mListeners = new EventListenerList();

    private PSC_TMetric iCurveMetric;   // The metric used by the curve, the absolute metric is converted to the relative one
    private BG_TUnitFormat iCurveUnitFormat;
    private PSC_TMetric iPrintMetric;   // The metric used in the database
    private BG_TUnitFormat iPrintUnitFormat;

    /**
     * The fields must be set before updateModel, because it reads iToneSetupChannel and may reset
     * iShowTVI.
     */
    public PS_TModifiedCurveModel( String aSeparation, Color aColor, PSC_IToneSetupChannel aChannel, boolean aReadOnly, PSC_TLogic aLogic)
    {
        iReadOnly = aReadOnly;
        iLogic = aLogic;
        iShowTVI = false;
        iSeparation = aSeparation;
        iToneSetupChannel = aChannel;
        iColor = aColor;
        iScreenInfo = aChannel.getScreenInfo();
        updateModel();
    }

    public PSC_IToneSetupChannel getToneSetupChannel()
    {
        return iToneSetupChannel;
    }

    public void updateModel() {
        iModifiedTargetCurve = iToneSetupChannel.getTargetCurve();

        // Must come before the isAbsolute check, since updateMetric is what sets iCurveMetric.
        updateMetric();
        if (iCurveMetric.isAbsolute())
            iShowTVI = false;   // TVI is only done for the relative metric

        // One point at (0,0) is used for both modify points, so the base curve carries no modify
        // points of its own.
        PSC_TTransitionPoint tp = new PSC_TTransitionPoint(0.0, 0.0);
        try
        {
            // A clone is used so that resetting the modify points leaves iModifiedTargetCurve
            // untouched.
            iBaseTargetCurve = iModifiedTargetCurve.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        iBaseTargetCurve.setModifyPoints(tp, tp);
        try
        {
            // The channel only samples the curve it currently holds, so the base curve is
            // installed here and the modified curve is put back at the end of the method; skipping
            // that restore would leave the channel on the base curve.
            iToneSetupChannel.setTargetCurve(iBaseTargetCurve);
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
        {
            e.printStackTrace();
        }
        double[] xValues = CAL_TCurveData.createXValues(256);

        // The flag is false, so the samples are plain tone values, not TVI (compare
        // getModifiedTargetCurvePoints, which passes aTVI here).
        iBaseTargetCurvePoints_TV = iToneSetupChannel.getModifiedTargetCurvePoints(xValues, false);

        // Derived values are calculated for the curve in the database (if the curve-metric is different)
        iBaseTargetCurvePoints_TVI = new Point2D.Double[iBaseTargetCurvePoints_TV.length];
        iBaseTargetCurvePoints_Rel = new Point2D.Double[iBaseTargetCurvePoints_TV.length];
        if (iCurveMetric.isAbsolute())
        {
            // Converting the absolute curve points to relative values
            double[] values = iToneSetupChannel.getDesiredPaperAndSolidValue();
            // DI is the solid value minus the paper value, e.g. paper 0.10 and solid 1.50 give DI
            // = 1.40, and it is passed as the range to the conversion.
            double DI = values[1] - values[0];

            int index = 0;
            for (Point2D point : iBaseTargetCurvePoints_TV)
            {
                iBaseTargetCurvePoints_Rel[index] = new Point2D.Double();
                iBaseTargetCurvePoints_Rel[index].x = point.getX();
                iBaseTargetCurvePoints_Rel[index].y = PS_TMetricFormat.AbsoluteToRelative( iCurveMetric, point.getY(), 0.0, DI);
                ++index;
            }
        } else
        {
            int index = 0;
            for (Point2D point : iBaseTargetCurvePoints_TV)
            {
                // The cast relies on the channel returning Point2D.Double instances; the points
                // are shared, not copied.
                iBaseTargetCurvePoints_Rel[index] = (Point2D.Double) point;
                ++index;
            }
        }
        int index = 0;
        for (Point2D point : iBaseTargetCurvePoints_Rel)
        {
            iBaseTargetCurvePoints_TVI[index] = new Point2D.Double();
            iBaseTargetCurvePoints_TVI[index].x = point.getX();
            // Example: x = 0.50 and relative y = 0.68 give a TVI of 0.18.
            iBaseTargetCurvePoints_TVI[index].y = point.getY() - point.getX();
            ++index;
        }

        try
        {
            iToneSetupChannel.setTargetCurve(iModifiedTargetCurve);
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
        {
            e.printStackTrace();
        }
    }

    public PSC_TLogic getLogic()
    {
        return iLogic;
    }

    public boolean isReadOnly()
    {
        return iReadOnly;
    }

    public PSC_TMetric getCurveMetric()
    {
        return iCurveMetric;
    }

    public PSC_TMetric getPrintMetric()
    {
        return iPrintMetric;
    }

    /**
     * Builds the unit formats. An absolute print metric gets min 0, multiplier 1 and max 10.0 for
     * DENSITY or 200 otherwise; a relative one gets a percent format with two decimals.
     */
    private void updateMetric()
    {
        // Setup unit format calculations
        iPrintMetric = iToneSetupChannel.getMetric();
        if (iPrintMetric.isAbsolute())
        {
            iPrintUnitFormat = new BG_TUnitFormat();
            iPrintUnitFormat.setMinimumValue(0);
            iPrintUnitFormat.setMultiplier(1);
            if (iPrintMetric == PSC_TMetric.DENSITY)
            {
                iPrintUnitFormat.setMaximumValue(10.0);
            } else
            {
                iPrintUnitFormat.setMaximumValue(200);
            }
        } else
        {
            iPrintUnitFormat = BG_TUnitFormat.getPercentFormat();
            iPrintUnitFormat.setMaximumFractionDigits(2);
            iPrintUnitFormat.setMinimumFractionDigits(2);
        }
        
        // For NPD curves: curve metric equals the measure metric
        PSC_TTargetCurve.Type type = iToneSetupChannel.getTargetCurve().getType();
        // NPD curves are edited in the measured metric; all other types use the relative
        // counterpart of the print metric with a percent format.
        if( type == PSC_TTargetCurve.Type.NPD_CMY || type == PSC_TTargetCurve.Type.NPD_K)
        {
            iCurveMetric = iPrintMetric;
            iCurveUnitFormat = iPrintUnitFormat;
        } else
        {
            iCurveMetric = PS_TMetricFormat.getRelativeMetric( iPrintMetric);
            iCurveUnitFormat = BG_TUnitFormat.getPercentFormat();
            iCurveUnitFormat.setMaximumFractionDigits(2);
            iCurveUnitFormat.setMinimumFractionDigits(2);
        }
    }

    /**
     * Both limits are relative fractions (0.4 and 0.3); the Max getters convert them to absolute
     * values when the print metric is absolute.
     */
    static public double kMaxModPointTP = 0.4;
    static public double kMaxModPointLP = 0.3;

    /**
     * The darkest modifiable point is transition point.
     * TP is limited to a relative 40%. This is returned by the method
     */
    public double getModifiedPointMax_TP()
    {
        if ( iPrintMetric.isRelative())
        {
            return kMaxModPointTP;
        } else
        {
            double[] values = iToneSetupChannel.getDesiredPaperAndSolidValue();
            double DI = values[1]-values[0];                    
            // Example: with a relative print metric 0.4 is returned unchanged; otherwise 0.4 is
            // converted with the DI of the channel's paper and solid values.
            return PS_TMetricFormat.RelativeToAbsolute(iToneSetupChannel.getMetric(), kMaxModPointTP, 0 ,DI);
        }
    }

    /**
     * The lightest modifiable point is lightest printable point.
     * LP is limited to a relative 30%. This is returned by the method
     */
    public double getModifiedPointMax_LP()
    {
        if ( iPrintMetric.isRelative()) 
        {
            return kMaxModPointLP;
        } else
        {
            double[] values = iToneSetupChannel.getDesiredPaperAndSolidValue();
            double DI = values[1]-values[0];                    
            return PS_TMetricFormat.RelativeToAbsolute( iToneSetupChannel.getMetric(), kMaxModPointLP, 0 ,DI);
        }
    }

    /**
     * With two modify points the lightest printable is the lightest point; with one, it sits in
     * the transition point slot, which matches how setLightestPrintableDot stores it.
     */
    public PSC_TTransitionPoint getLightestPrintable()
    {
        double x=0,y=0;
        if (hasTwoModPoints())
        {
            x = iModifiedTargetCurve.getLightestPoint().getToneValue();
            y = iModifiedTargetCurve.getLightestPoint().getPrint();
        }
        else
        {
            x = iModifiedTargetCurve.getTransitionPoint().getToneValue();
            y = iModifiedTargetCurve.getTransitionPoint().getPrint();
        }
        return new PSC_TTransitionPoint(x,y);
    }

    /**
     * If the channel metric is absolute, then it returns lightestprintable in absolute format.
     * Else the lightestprintable is still in relative format 
     */
    public PSC_TTransitionPoint getLightestPrintableAbs()
    {
        PSC_TTransitionPoint tp = getLightestPrintable();
        // The branch tests the channel metric, not iCurveMetric, so for a relative channel the
        // relative point is returned as is.
        if (iToneSetupChannel.getMetric().isAbsolute() )
        {
            double[] values = iToneSetupChannel.getDesiredPaperAndSolidValue();
            double DI = values[1]-values[0];     
            double print = PS_TMetricFormat.RelativeToAbsolute(iToneSetupChannel.getMetric(), tp.getPrint(), 0 ,DI);
            return new PSC_TTransitionPoint(tp.getToneValue(), print);
        }
        
        return tp;
    }

    /**
     * The x position is fixed at PSC_TTargetCurve.sLightestModPoint_X, and only the print value is
     * taken from the call.
     */
    public void setLightestPrintableDot(double aToneValue, double aPrint)
    {
        double print = aPrint;

        if( iCurveMetric.isAbsolute())
        {
            double[] values = iToneSetupChannel.getDesiredPaperAndSolidValue();
            double DI = values[1]-values[0]; 
            
            print = PS_TMetricFormat.AbsoluteToRelative( iToneSetupChannel.getMetric(), aPrint, 0, DI);
            // The limit is checked after conversion, e.g. a relative result of 0.35 is stored as
            // 0.3.
            if( print > kMaxModPointLP)
                print = kMaxModPointLP;
        }
        if (hasTwoModPoints())
        {
            PSC_TTransitionPoint tp = iModifiedTargetCurve.getTransitionPoint();
            // With two points, the lightest point goes in the first pair and the current
            // transition point is kept in the second.
            setModifyPoints(PSC_TTargetCurve.sLightestModPoint_X, print, tp.getToneValue(), tp.getPrint());
        }
        else
        {
            // With a single point, the first pair is (0,0) and the lightest point takes the second
            // pair.
            setModifyPoints( 0.0, 0.0, PSC_TTargetCurve.sLightestModPoint_X, print);
        }

    }

    public void setDarkestPrintableDot(double aToneValue, double aPrint)
    {
        // Not implemented
    }


    public String getSeparation() { return iSeparation; }
    
    public Color getColor() { return iColor; }
    
    public PSC_TScreenInfo getScreenInfo() { return iScreenInfo; }

    // Returns the metric format for the curve
    public BG_TUnitFormat getCurveToneValueFormat()
    {
        return iCurveUnitFormat;
    }
    // Returns the metric format of the print value
    public BG_TUnitFormat getPrintToneValueFormat()
    {
        return iPrintUnitFormat;
    }

    public boolean getShowTVI()
    {
        return iShowTVI;
    }

    public void setShowTVI( boolean aShowTVI)
    {
        // An absolute curve metric forces false; listeners are notified only when the stored flag
        // really changes.
        if (iCurveMetric.isAbsolute())
        {
            aShowTVI = false; // TVI is only done for the relative metric
        }
        if (aShowTVI != iShowTVI)
        {
            iShowTVI = aShowTVI;
            optionChanged( PS_TModifyDesiredCurveFrameModel.sShowTVI, aShowTVI);
        }
    }

    // Returns the basename of the target curve
    public String getBaseTargetCurveName()
    {
        return iBaseTargetCurve.getName();
    }

    public boolean hasTwoModPoints()
    {
        return iModifiedTargetCurve.hasTwoModPoints();
    }

    public PSC_TTransitionPoint getTransitionPoint()
    {
        // With only one modify point, that slot holds the lightest printable, so (0,0) stands for
        // "no transition point".
        return hasTwoModPoints() ? iModifiedTargetCurve.getTransitionPoint() : new PSC_TTransitionPoint( 0.0, 0.0) ;
    }

    /**
     * The TP is always in relative format in de database. In certain situations a TP is returned in absolute format 
     * @return TP in absolute format
     */
    public PSC_TTransitionPoint getTransitionPointAbs()
    {
        // Converts only when the curve metric is absolute and a real transition point exists; in
        // every other case it returns the stored relative point or (0,0).
        if (iCurveMetric.isAbsolute() && hasTwoModPoints())
        {
            double toneValue = iModifiedTargetCurve.getTransitionPoint().getToneValue();
            double print = iModifiedTargetCurve.getTransitionPoint().getPrint();
            
            double[] values = iToneSetupChannel.getDesiredPaperAndSolidValue();
            double DI = values[1]-values[0];     
            print = PS_TMetricFormat.RelativeToAbsolute(iToneSetupChannel.getMetric(), print, 0 ,DI);
            
            return new PSC_TTransitionPoint( toneValue, print);
        } 
        return getTransitionPoint();
    }    

    /**
     * The TP is always in relative format in de database. TP can be returned/given in absolute format.
     * The low PP is in relative format
     * @return 0 when the curve could not be set, 1 otherwise
     */
    public int setModifyPoints(double pX1, double pY1, double pX2, double pY2)
    {
        // Set the curve to the last saved state
        PSC_TTransitionPoint pp1 = iModifiedTargetCurve.getLightestPoint();
        PSC_TTransitionPoint tp1 = iModifiedTargetCurve.getTransitionPoint();

        // Exact comparison with the current points skips calls that would change nothing, so
        // repeated identical drags fire no listener events.
        if( tp1.getToneValue() != pX2
            || tp1.getPrint() != pY2
            || pp1.getToneValue() != pX1
            || pp1.getPrint() != pY1)
        {
            PSC_TTransitionPoint pp = new PSC_TTransitionPoint( pX1, pY1);
            PSC_TTransitionPoint tp = new PSC_TTransitionPoint( pX2, pY2);
            iModifiedTargetCurve.setModifyPoints( pp, tp);

            try {
                iToneSetupChannel.setTargetCurve(iModifiedTargetCurve);
            } catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
            {
                // When the channel rejects the curve, 0 is returned and no listener is notified.
                return 0;
            }
            // Listeners get the sLightestPoint name with the second point (the transition point
            // slot) as the value.
            optionChanged( PS_TModifyDesiredCurveFrameModel.sLightestPoint, tp);
        }
        return 1;
    }

    /**
     * The absolute TP is given.
     * @param aX:           the x coordinate of the TP
     * @param aPrintvalue:  the printvalue coordinate of the TP
     */
    public void setTransitionPointAbs( double aX, double aPrintvalue)
    {
        // Convert the print value to a relative value
        double printvalue = aPrintvalue;
        
        // The clamp to kMaxModPointTP applies only to converted absolute input; relative input is
        // passed on unchanged.
        if( iToneSetupChannel.getMetric().isAbsolute())
        {
            double[] values = iToneSetupChannel.getDesiredPaperAndSolidValue();
            double DI = values[1]-values[0]; 
            
            printvalue = PS_TMetricFormat.AbsoluteToRelative( iToneSetupChannel.getMetric(), aPrintvalue, 0, DI);
            if( printvalue > kMaxModPointTP)
                printvalue = kMaxModPointTP;
        }

        PSC_TTransitionPoint pp =  iModifiedTargetCurve.getLightestPoint();
        if (hasTwoModPoints())
        {
            // A positive x and print value set a transition point while keeping the lightest
            // point. Otherwise the transition point is removed: the lightest point moves into the
            // second slot and the first is zeroed.
            if( aX > 0 && printvalue > 0)
            {
                setModifyPoints( pp.getToneValue(), pp.getPrint(), aX, printvalue);
            } else
            {
                setModifyPoints( 0.0, 0.0, pp.getToneValue(), pp.getPrint());
            }
        } else
        {
            PSC_TTransitionPoint tp =  iModifiedTargetCurve.getTransitionPoint();
            // With one point, the stored second-slot point moves into the first slot so the new
            // transition point can take the second slot.
            if( aX > 0 && printvalue > 0)
            {
                setModifyPoints( tp.getToneValue(), tp.getPrint(), aX, printvalue);
            } else
            {
                setModifyPoints( 0.0, 0.0, tp.getToneValue(), tp.getPrint());
            }
        }
    }

    /**
     * The given (aX,aPrintvalue) are relative values
     * @param aX
     * @param aPrintvalue
     */
    public void setTransitionPoint( double aX, double aPrintvalue)
    {
        // Relative counterpart of setTransitionPointAbs. In the single-point case, a non-positive
        // x or print value leaves the curve unchanged instead of calling setModifyPoints.
        PSC_TTransitionPoint pp =  iModifiedTargetCurve.getLightestPoint();
        PSC_TTransitionPoint tp =  iModifiedTargetCurve.getTransitionPoint();
        if (hasTwoModPoints())
        {
            if( aX > 0 && aPrintvalue > 0)
            {
                setModifyPoints( pp.getToneValue(), pp.getPrint(), aX, aPrintvalue);
            } else
            {
                setModifyPoints( 0.0, 0.0, pp.getToneValue(), pp.getPrint());
            }
        } else
        {
            if( aX > 0 && aPrintvalue > 0)
            {
                setModifyPoints( tp.getToneValue(), tp.getPrint(), aX, aPrintvalue);
            } 
        }
    }


    /**
     * Get the base target curve points.
     * @param aShowTVI: return the TVI points
     * @param aShowAbs: return the relative points (when not TVI)
     */
    public Point2D[] getBaseTargetCurvePoints(boolean aShowTVI, boolean aShowAbs)
    {
        // aShowTVI takes precedence. aShowAbs selects the relative array, and when both are false
        // the raw sampled values are returned.
        return aShowTVI ? iBaseTargetCurvePoints_TVI : aShowAbs ? iBaseTargetCurvePoints_Rel : iBaseTargetCurvePoints_TV;
    }

    /**
     * Get the modified desired curve points.
     * Depending on Absolute/relative the points caluculated are TV or TVI
     */
    public Point2D[] getModifiedTargetCurvePoints(boolean aTVI, boolean aAbsolute)
    {
        // Unlike the base points, which are cached by updateModel, these are sampled anew from the
        // channel on each call.
        double[] ctableX = CAL_TCurveData.createXValues( 256 );
        
        // Only for absolute curves
        if( iCurveMetric.isAbsolute() && (aTVI || aAbsolute))
        {
            Point2D[] modified = iToneSetupChannel.getModifiedTargetCurvePoints( ctableX, false);
            // Converting the absolute curve points to relative values
            double[] values = iToneSetupChannel.getDesiredPaperAndSolidValue();
            double DI = values[1] - values[0];
            
            Point2D.Double[] result = new Point2D.Double[modified.length];
            
            int index = 0;
            for (Point2D point : modified)
            {
                result[index] = new Point2D.Double();
                result[index].x = point.getX();
                result[index].y = PS_TMetricFormat.AbsoluteToRelative( iCurveMetric, point.getY(), 0.0, DI);
                if( aTVI)
                    result[index].y -= point.getX();
                ++index;
            }
            return result;
        }
        else
        {
            // Here the channel computes TV or TVI directly; aAbsolute has no effect on this path.
            return iToneSetupChannel.getModifiedTargetCurvePoints( ctableX, aTVI);
        }
    }


    public double getModifiedDesiredValue( double aInputValue)
    {    
        // Asks the channel for the desired value for a control strip measurement at the given
        // input and drops the tolerance part.
        return iToneSetupChannel.getDesiredValueAndTolerance( PSC_IMeasurement.Type.CONTROL_STRIP, false, aInputValue).getDesiredValue();
    }

    public void addOptionChangeListener( PS_TModifyDesiredCurveListener aListener)
    {
        mListeners.add( PS_TModifyDesiredCurveListener.class, aListener);
    }

    private void optionChanged( String aName, Object aValue)
    {

        // EventListenerList stores class and listener in pairs, hence the step of 2 and the class
        // check at the even index.
        Object[] listeners = mListeners.getListenerList();

        // Process the listeners last to first, notifying those that are interested in this event
        for( int i=listeners.length-2; i>=0; i-=2 )
        {
            if( listeners[i] == PS_TModifyDesiredCurveListener.class )
            {
                ((PS_TModifyDesiredCurveListener)listeners[i+1]).optionChange( aName, aValue);
            }
        }
    }
}
