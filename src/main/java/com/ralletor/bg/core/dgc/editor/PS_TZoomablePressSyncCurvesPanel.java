/*
 * Shows one adjustment curve per ink of a press sync strategy in a zoomable graph, and keeps each
 * curve's visibility in step with the inks checked in the graph selector. setCurveData fills
 * mCurveDataInks, and the position of an ink in that vector is the index of its curve in the
 * change listener. Until setCurveData runs, changeCurveData returns false, and
 * curveSelectionChanged relies on that vector being set. Property change events send selection
 * changes and single-curve parameter changes to those methods.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

@SuppressWarnings("serial")
class PS_TZoomablePressSyncCurvesPanel extends CAL_TZoomableCurvesPanel
                                       implements PropertyChangeListener
{
   PS_ICurveGraphSelector mCurveGraphSelector;
   /**
    * Inks in the same order as the curve array given to the listener, so an ink's index here is
    * its curve's index. Null until setCurveData runs.
    */
   Vector<PSC_TInk>       mCurveDataInks;

   public PS_TZoomablePressSyncCurvesPanel(PS_ICurveGraphSelector graphSelector, int iNormalGraphSize) {
      super(new CAL_TZoomableCurvesPanel_Properties(), false);
      // The graph starts at the caller's size, and the maximum is fixed at 1000.
      getProperties().ChangeProp("NORMAL_GRAPH_SIZE", new Integer(iNormalGraphSize));
      getProperties().ChangeProp("MAX_NORMAL_GRAPH_SIZE", new Integer(1000));
      // Axis names are localized labels with a percent unit appended.
      getProperties().ChangeProp("AXIS_X_NAME", new String(Loc.translate("dgceditor.prsync.graph.AdjustmentCurve.XAxis") + " (%)"));
      getProperties().ChangeProp("AXIS_Y_NAME", new String(Loc.translate("dgceditor.prsync.graph.AdjustmentCurve.YAxis") + " (%)"));

      mCurveGraphSelector = graphSelector;
      mCurveDataInks = null;
   }

   /**
    * Reads the listener's whole curve array, sets each curve visible only when its ink is checked,
    * and hands the array back in one call. Does nothing when there is no selector.
    */
   public void curveSelectionChanged() {
      if (mCurveGraphSelector == null) {
         return;
      }

      CAL_ICurveDataChangeListener inout_curvesChangeListener = getCurveChangeListener();

      final int iNumInks = mCurveDataInks.size();

      CAL_TCurveData[] curveDataArray = inout_curvesChangeListener.getCurveData();
      // Both lengths come from the same setCurveData call, one entry per ink.
      assert (curveDataArray.length == iNumInks);

      // loop through all curves

      for (int i = 0; i < iNumInks; ++i) {
         CAL_TCurveData curveData = curveDataArray[i];
         if (curveData == null) {
            continue;
         }

         // show the curve only if its ink is checked
         PSC_TInk ink = mCurveDataInks.get(i);
         curveData.setVisible(mCurveGraphSelector.isInkChecked(ink));

      }

      inout_curvesChangeListener.setCurveData(curveDataArray);
   }

   /***************************************************************************
    * @pre inout_curvesChangeListener is not NULL;
    **************************************************************************/
   public boolean changeCurveData(PSC_TInk ink, PSC_TPressSyncCurve curve) {
      // Returns false when no curves are set yet or the ink is not among them. Otherwise returns
      // true, even when the curve was reset rather than replaced.
      if (mCurveDataInks == null) {
         return false;
      }
      int index = mCurveDataInks.indexOf(ink);
      if (index < 0) {
         return false;
      }
      CAL_ICurveDataChangeListener inout_curvesChangeListener = getCurveChangeListener();

      if (curve != null && curve.isValid()) {
         CAL_TCurveData curveData = inout_curvesChangeListener.getCurveData(index);
         // Samples the curve at 256 x values, the same count setCurveData uses.
         curveData.setXYPoints(curve.getPoints(CAL_TCurveData.createXValues(256)));
         curveData.setVisible(mCurveGraphSelector.isInkChecked(ink));
         inout_curvesChangeListener.setCurveData(index, curveData);
      }
      else {
         // set the deactivated curve data
         inout_curvesChangeListener.resetCurveData(index);
      }
      return true;
   }

   /**
    * Updates each ink of the strategy in turn. An ink that setCurveData did not register is
    * skipped through the false return.
    */
   public void changeCurveData(PSC_TPressSyncStrategy strategy) {
      for (PSC_TInk ink : strategy.getInks()) {
         PSC_TPressSyncCurve curve = strategy.getPressSyncCurve(ink);
         this.changeCurveData(ink, curve);
      }
   }

   /**
    * Rebuilds both the ink list and the whole curve array from the strategy, taking each ink's
    * color and display name from the CMS proxy.
    */
   public void setCurveData(PS_TCMSProxy cmsProxy, PSC_TPressSyncStrategy strategy) {
      CAL_ICurveDataChangeListener inout_curvesChangeListener = getCurveChangeListener();

      // set the new curve data

      PSC_TInk[] inks = strategy.getInks();
      int iNumCurves = inks.length;
      mCurveDataInks = new Vector<PSC_TInk>(iNumCurves);
      CAL_TCurveData[] curveDataArray = new CAL_TCurveData[iNumCurves];

      int iPoints = 256;
      for (int iCurve = 0; iCurve < iNumCurves; ++iCurve) {
         PSC_TInk ink = inks[iCurve];
         mCurveDataInks.add(ink);
         PSC_TPressSyncCurve curve = strategy.getPressSyncCurve(ink);
         // A null or invalid curve gets deactivated curve data without points, like changeCurveData.
         boolean validCurve = (curve != null && curve.isValid());
         Point2D[] xypoints = validCurve ? curve.getPoints(CAL_TCurveData.createXValues(iPoints)) : null;

         Color color = cmsProxy.getColor(ink);
         String inkName = cmsProxy.getUIInkName(ink);
         curveDataArray[iCurve] = new CAL_TCurveData(inkName, xypoints, color, false);
         // An invalid curve stays hidden even when its ink is checked.
         curveDataArray[iCurve].setVisible(validCurve && mCurveGraphSelector.isInkChecked(ink));
      }

      inout_curvesChangeListener.setCurveData(curveDataArray);
   }

   /***************************************************************************
    * @brief event handler for curve selection and curve parameter changes
    **************************************************************************/
   @Override
   public void propertyChange(PropertyChangeEvent a_prop) {
      // Without a selector, every event is ignored.
      if (mCurveGraphSelector == null) {
         return;
      }
      if (a_prop.getPropertyName().equals("PropType_CurveSelectionChanged")) {
         curveSelectionChanged();
      }
      if (a_prop.getPropertyName().equals("PropType_CurveParametersChanged")) {
         // For parameter changes, the old value carries the ink and the new value carries its
         // curve.
         changeCurveData((PSC_TInk) a_prop.getOldValue(), (PSC_TPressSyncCurve) a_prop.getNewValue());
      }
   }

}
