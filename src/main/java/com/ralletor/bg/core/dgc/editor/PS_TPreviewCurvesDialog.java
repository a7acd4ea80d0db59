/*
 * Shows an internal option dialog with one calculated curve panel for each calculated result of a
 * measurement whose ink matches the requested kind, process or not, as the CMS proxy reports it.
 * The constructor reads the maximum standard status limit from the measurement setup and passes it
 * with each result into a curve model. It then lays the panels out two per row in a vertically
 * scrolling white pane, packs the dialog and places it. A main method serves as a test entry point
 * that loads a curve set, starts a new control strip measurement and opens the dialog for process
 * inks.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculatedResults;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

@SuppressWarnings("serial")
public class PS_TPreviewCurvesDialog extends BG_TInternalOptionDialog
{
   private PS_TCMSProxy mCMSProxy;
   
   public static void main(String[] args)
   {
      Properties ctxtProps = new Properties();
      // The locale directory is handed to the localization layer before the dgceditor database is
      // registered.
      String localeDirectory = "C://Development//IntelliCurve10.1//prog//dat//locale";
      ctxtProps.put("dev.dat.locale", localeDirectory);
      
      Loc.SetContextProperties(ctxtProps);
      
      Loc.addDatabase("dgceditor");

      try {
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch(Throwable exc) {
          exc.printStackTrace();
      }

      PSC_TCurveSet CurveSetHandle = new PSC_TCurveSet();
      
      PSC_IMeasurement newIMeasurement = null;
     
      try
      {
         CurveSetHandle.loadCurveSet("P_EQ_Press2_IT874.prsync");
         newIMeasurement = CurveSetHandle.startNewMeasurement(PSC_IMeasurement.Type.CONTROL_STRIP, CurveSetHandle.getPressyncStrategy());
      }
      catch(PSC_TCurveSet.CPressSyncCalc_Exception err)
      {
         // An error ends main; after a warning the dialog is still opened with whatever
         // measurement was obtained.
         if (err.isError())
         {
            Msg.error(null, err.getLocalizedMessage());
            return;
         }
         else Msg.warning(null, err.getLocalizedMessage());
      }
     
      PS_TCMSProxy CMSProxy = new PS_TCMSProxy(new Cms_THandle());
      
      PS_TPreviewCurvesDialog dialog = 
            new PS_TPreviewCurvesDialog(null, Dialog.ModalityType.APPLICATION_MODAL, "Curves", newIMeasurement, true, CMSProxy);
      
      dialog.setLocationRelativeTo(null);

      dialog.setVisible(true);
   }
   
   public PS_TPreviewCurvesDialog(PS_MeasurementFrame measurementFrame, Dialog.ModalityType modalityType, String title, PSC_IMeasurement  Measurement, boolean ProcessInk, PS_TCMSProxy CMSProxy)
   {
      super(measurementFrame, modalityType);
      mCMSProxy = CMSProxy;
      setTitle(title);
      setFrameIcon(new BG_TImageIcon("curve1"));
      
      setBackground(Color.WHITE);
      
      PSC_ICalculatedResults[] results = null;
      double max_std_status = 0.0;

      try
      {
         // On an error the dialog is left without content and the constructor returns; on a
         // warning the limit stays 0.0 and construction goes on.
         max_std_status = Measurement.getSetup().getMaximumStdStatusOK();
      }
      catch(PSC_TCurveSet.CPressSyncCalc_Exception err)
      {
         if(err.isError())
         {
            Msg.error(this, err.getLocalizedMessage());
            return;
         }
         else Msg.warning(this, err.getLocalizedMessage());
      }
      // Read after the limit, so a warning on the limit still leaves the results to show.
      results = Measurement.getCalculatedResults();
      
      //Show only the Calculated curves of Process or Spotcolors announced with the "ProcessInk" Parameter
      JPanel previewPanelsContainer = new JPanel();
      previewPanelsContainer.setLayout(new GridBagLayout());
      previewPanelsContainer.setBackground(Color.WHITE);
      previewPanelsContainer.setOpaque(true);
      GridBagConstraints gridConstraints = new GridBagConstraints();
      gridConstraints.gridx   = 0;
      gridConstraints.gridy   = 0;
      gridConstraints.insets = new Insets(10, 10, 10, 10);

      for(PSC_ICalculatedResults result : results)
      {
         // Only results whose ink has a process flag equal to ProcessInk get a panel; the rest are
         // skipped without leaving a gap in the grid.
         if(mCMSProxy.getCMSInk(result.getInk()).isProcessInk() == ProcessInk)
         {
            PS_TPCCalculatedPressSyncCurvePanel CalculatedCurve = new PS_TPCCalculatedPressSyncCurvePanel(new PS_TCurveModel(result.getInk(), mCMSProxy, null, null, null, result, max_std_status, true), false, 300);
            previewPanelsContainer.add(CalculatedCurve, gridConstraints);
            // Panels fill two columns: after a panel is placed at x 1, the next goes to x 0 of a
            // new row, so three matching curves land at (0,0), (1,0) and (0,1).
            if(gridConstraints.gridx == 1)
            {
               gridConstraints.gridx = 0;
               gridConstraints.gridy ++;
            }
            else
            {
               gridConstraints.gridx ++;
            }
         }
      }

      // Horizontal scrolling is off, so the two columns set the packed width and only the height
      // scrolls.
      final JScrollPane PreviewPanelsScrollPane = new JScrollPane(previewPanelsContainer, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      PreviewPanelsScrollPane.setBorder(BorderFactory.createEmptyBorder());
      PreviewPanelsScrollPane.getViewport().setBackground(Color.WHITE);
      PreviewPanelsScrollPane.getVerticalScrollBar().setUnitIncrement(10);
      PreviewPanelsScrollPane.getHorizontalScrollBar().setUnitIncrement(10);
      
      JPanel PreviewContainerPanel = new JPanel();
      PreviewContainerPanel.setBackground(Color.WHITE);
      PreviewContainerPanel.setOpaque(true);
      PreviewContainerPanel.setLayout(new BorderLayout());
      PreviewContainerPanel.add(PreviewPanelsScrollPane, BorderLayout.CENTER);
     
      this.setContent(PreviewContainerPanel);
      // pack runs after setContent so that the size reflects the curve panels; the minimum size
      // set below reads that packed width.
      pack();
      
     
      
      Container MeasFrame = null;
     
      if(measurementFrame != null)
      {
        // The dialog is centered on the measurement frame's parent container, or on the screen
        // when no frame was given.
        MeasFrame = measurementFrame.getParent();
        this.setLocationRelativeTo(MeasFrame);
      }
      else
      {
         this.setLocationRelativeTo(null);
      }
      
      // The packed width becomes the minimum width, and the minimum height is 384.
      this.setMinimumSize(new Dimension(getSize().width, 384));
   }
}
