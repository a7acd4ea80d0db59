package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLogic;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Frame-wide options plus one curve model per added separation, all sharing the frame's read-only
 * flag and logic.
 */
public class PS_TModifyDesiredCurveFrameModel
{
    //--------------------------------------------------------------
    // Now a number of property options are set for this frame
    //--------------------------------------------------------------
    // Contains the printvalue metric
    static public String sPrintValueMetric    = "PRINT_METRIC";
    // Set to true when the curves need to differences with the normal line should be shown
    static public String sShowTVI    = "SHOW_TVI";
    // Transition point property
    static public String sTransitionPoint  = "TRANSITION_POINT";
    // Lightest printable tone value property
    static public String sLightestPoint  = "LIGHTEST_POINT";
    // Darkest printable tone value property
    static public String sDarkestPoint  = "DARKEST_POINT";

    private Hashtable<String, Object> iOptions;
    private PS_TCMSProxy iCMS;
    private Vector<PS_TModifiedCurveModel> iCurves;
    private boolean iReadOnly;
    private PSC_TLogic iLogic;

    public PS_TModifyDesiredCurveFrameModel(PS_TCMSProxy aCMS, PSC_TMetric aPrintvalueMetric, boolean aReadOnly, PSC_ISetup aSetup)
    {
        iReadOnly = aReadOnly;

        iOptions = new Hashtable<String, Object>();
        iOptions.put( sPrintValueMetric, aPrintvalueMetric);
        // getShowTVI unboxes this entry, so it must always be present as a Boolean.
        iOptions.put( sShowTVI, false);

        iCMS = aCMS;
        iCurves = new Vector<PS_TModifiedCurveModel>();
        
        iLogic = aSetup.getLogic();
    }

    /**
     * Add a separation to the modify curve frame model
     * @return the index (iterator)
     */
    public int addSeparation(PSC_IToneSetupChannel aChannel)
    {
        PSC_TInk[] inks = aChannel.getInks();
        String inkName = iCMS.getUIInkName(inks);
        Color inkColor = iCMS.getColor(inks);
        iCurves.add(new PS_TModifiedCurveModel( inkName, inkColor, aChannel, iReadOnly, iLogic));
        // The index is the position in iCurves. It stays valid because curves are only ever
        // appended.
        return iCurves.size()-1;
    }

    public Vector<PS_TModifiedCurveModel> getAllCurves() { return iCurves; }

    public void updateModel(String aChannelName)
    {
        for (PS_TModifiedCurveModel model : iCurves)
        {
            // Every curve whose channel name matches is updated, not only the first.
            if (model.getToneSetupChannel().getChannelName().equals(aChannelName))
                model.updateModel();
        }
        // Takes the metric of the second curve. With fewer than two curves, the option keeps its
        // previous value.
        if( iCurves.size() > 1)
        {   // Copy the metric of the color-channels to the 'Print value axis' option
            iOptions.put( sPrintValueMetric, iCurves.get(1).getPrintMetric());
        }
    }

    public boolean getShowTVI()
    {
        return (Boolean) iOptions.get( sShowTVI);
    }

    public void setShowTVI( boolean aShowTVI)
    {
        // Propagates only on change. Curves with an absolute metric still force false, so the
        // frame option can differ from individual curves.
        boolean b = (Boolean) iOptions.get(sShowTVI);
        if (aShowTVI == b)
            return;
        iOptions.put( sShowTVI, aShowTVI);
        for (PS_TModifiedCurveModel curve : iCurves)
        {
            curve.setShowTVI(aShowTVI);
        }
    }
}
