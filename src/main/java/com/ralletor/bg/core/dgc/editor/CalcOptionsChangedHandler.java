/*
 * Reacts to changes of calculation options in a measurement frame. It writes either the fit mode
 * from a button group or the gray balance aim from a combo box into the measurement's calculate
 * options. It then recalculates the press sync curves and refreshes the results panel and the
 * header and footer. An error from the calculation is shown and stops before the refresh; a
 * warning is shown and the refresh still runs.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculateOptions;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;

class CalcOptionsChangedHandler implements ActionListener {
   private PS_MeasurementFrame  mMeasurementFrame;
   private ButtonGroup          mFitGroup;

   public CalcOptionsChangedHandler(  PS_MeasurementFrame inMeasurementFrame ) {
      mMeasurementFrame = inMeasurementFrame;
      mFitGroup = null;
   }

   /**
    * With a button group, the handler treats events as fit-mode buttons; without one, it treats
    * the event source as the gray balance combo box.
    */
   public CalcOptionsChangedHandler(  PS_MeasurementFrame inMeasurementFrame,  ButtonGroup iFitGroup ) {
      mMeasurementFrame = inMeasurementFrame;
      mFitGroup = iFitGroup;
   }

   @SuppressWarnings( "unchecked" )
   public void actionPerformed(  ActionEvent e ) {

      PSC_ICalculateOptions calcOptions = mMeasurementFrame.getMeasurement().getCalculateOptions();
      if( mFitGroup != null ) {
         // button
         String command = e.getActionCommand();
         // Unknown commands fall back to mode 0, while "Best Fit" maps to 2 and "Advanced" to 1.
         int fitMode = 0;
         if( command.equals( "Best Fit" ) ) {
            fitMode = 2;
         }
         else if( command.equals( "Advanced" ) ) {
            fitMode = 1;
         }
         calcOptions.setAdvancedFitMode( fitMode );
      }
      else {
         // gray balance combo box
         @SuppressWarnings( "rawtypes" )
         int selectedIdx = ((JComboBox) e.getSource()).getSelectedIndex();
         // The combo index is used as an enum ordinal, so the entries must follow the enum
         // constant order. Index -1, with nothing selected, throws.
         calcOptions.setGrayBalanceAim( PSC_ICalculateOptions.GrayBalanceAim.values()[ selectedIdx ] );
      }

      int res = 0;
      try {
         mMeasurementFrame.getMeasurement().calculatePressSyncCurves( calcOptions );
      }
      catch( PSC_TCurveSet.CPressSyncCalc_Exception ex ) {

         //  pressSync errors and warnings are shown through
         //  PS_ManageCurveSetsPanel.showErrorOrWarningMessage together with 'ERR_CALC'

         if( ex.isError() ) {
            String errString = Loc.translate( "dgceditor.prsync.ERR_CALC" );
            PS_ManageCurveSetsPanel.showErrorOrWarningMessage( true,  ex, mMeasurementFrame, errString );
            return;
         }

         else {
            // => is a warning without error
            String warningString = Loc.translate( "dgceditor.prsync.ERR_CALC" );
            PS_ManageCurveSetsPanel.showErrorOrWarningMessage( true,  ex, mMeasurementFrame, warningString );
         }
      }

      if( res != 0 ) {
         Msg.error( mMeasurementFrame,  "dgceditor.prsync.ERR_CALC" );
         return;
      }

      mMeasurementFrame.recalcAndUpdateResultsPanel();
      mMeasurementFrame.updateHeaderFooter( 3 );
   }
}  // Class CalcOptionsChangedHandler
