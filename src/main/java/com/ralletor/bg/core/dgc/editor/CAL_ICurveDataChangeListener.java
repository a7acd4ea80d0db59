/*
 * Declares operations on an indexed set of curves: setting, resetting or reading curve data per
 * curve number or as an array, and repainting one named channel.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.geom.Point2D;

interface CAL_ICurveDataChangeListener {
    void setCurveData(int curveNr, Point2D[] curveData);
    void setCurveData(int curveNr, CAL_TCurveData curveData);
    void resetCurveData  (int curveNr);
    void setCurveData(CAL_TCurveData[] curveData);
    CAL_TCurveData[] getCurveData();
    CAL_TCurveData getCurveData(int curveNr);
    void repaintCurveData(final String ChannelName, boolean selected);

}
