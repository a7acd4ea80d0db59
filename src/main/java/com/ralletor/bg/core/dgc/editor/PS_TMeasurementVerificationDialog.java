/*
 * Builds the measurement verification content: a panel that stacks a process colors tab and a spot
 * colors tab between 5 pixel struts, both built from the same frame, measurement and CMS proxy. In
 * preview mode the constructor also changes the buttons of the owning measurement frame, and in
 * every case it then asks the frame to refresh its header and footer. A main method serves as a
 * test entry point that opens a curve set in an application window and shows its measurement
 * frame.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IHistory_Element;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.indust.bgenv.bgenvjni.BGEnvJni;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

/**
 * Panel showing the process color and spot color tabs of a measurement.
 * In preview mode the frame only offers the OK and the CGATS report buttons.
 */
@SuppressWarnings("serial")
public class PS_TMeasurementVerificationDialog extends JPanel
{
   // Test entry point that opens a curve set and shows its measurement frame
   public static void main(String[] args)
   {
      String sourceFileName = "PEMO_TestVerify.prsync";
      // register the translation database
      Loc.addDatabase("dgceditor");

      try {
         UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch(Throwable exc) {
         exc.printStackTrace();
      }

      ICPro_TFeaturesManager FeatureManager = new ICPro_TFeaturesManager(0x100, false);

      // The native environment is set up after the look and feel is chosen and before the
      // application window is created.
      BGEnvJni.BG_EnvironmentSetupEx(false); // set up the native environment
      ICPro_TApplWindow ICPro_Window = new ICPro_TApplWindow(FeatureManager);
      ICPro_Window.setVisible(true);
      ICPro_Window.Open_PressSyncCurveSet(sourceFileName);
      
      // The cast takes the application window's content pane as a desktop pane holding the
      // internal frames of the open documents.
      JDesktopPane desktopPane = ((JDesktopPane)ICPro_Window.getContentPane()); 
      JInternalFrame[] frames = desktopPane.getAllFrames();
      
      PS_TDocument doc = null;

      if (frames != null) 
      {
         for(int i=0; i<frames.length; i++) 
         {
            String testTitle = frames[i].getTitle();

            // The curve set's internal frame is found by its title, which must equal the opened
            // file name; if no title matches, main ends without showing anything.
            if(testTitle.equals(sourceFileName)) 
            {
               doc = (PS_TDocument)frames[i];
               break;
            }
         }
      }

      if (doc == null) {
         return;
      }

      doc.pack();

      PSC_TCurveSet CurveSetHandle = doc.getCurveSet(); // The acutal curve set the document is editing
      PS_MeasurementFrame verificationDialog = null;
      
      try {
         CurveSetHandle.loadCurveSet("PEMO_TestVerify.prsync");
         PSC_IHistory_Element historyElement = 
            CurveSetHandle.getHistory().getActiveHistoryRecord();
         
         PS_TCMSProxy CMSProxy = new PS_TCMSProxy(new Cms_THandle());
       
         verificationDialog = 
            new PS_MeasurementFrame(doc, historyElement);
      }
      catch(PSC_TCurveSet.CPressSyncCalc_Exception err) {
         // An error ends main; after a warning, execution goes on to show the frame.
         if (err.isError()) {
            Msg.error(null, err.getLocalizedMessage());
            return;
         } else {
            Msg.warning(null, err.getLocalizedMessage());
         }
      }

      verificationDialog.setVisible(true);
   }

   public PS_TMeasurementVerificationDialog(PS_MeasurementFrame MeasureFrame, PSC_IMeasurement Measurement, PS_TCMSProxy CMSProxy, PS_UserAndDescriptionPanel userAndDesc, boolean preview) throws PSC_TCurveSet.CPressSyncCalc_Exception
   {
      setOpaque(false);
      setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
      add(Box.createVerticalStrut(5));

      JTabbedPane tabsPanel = new JTabbedPane();
      tabsPanel.addTab(Loc.translate("dgceditor.measure.processcolors"), new PS_TMVProcessColorsTab(MeasureFrame, Measurement, CMSProxy, preview));
      // The preview flag is passed to both tabs as their read-only flag.
      tabsPanel.addTab(Loc.translate("dgceditor.measure.spotcolors"), new PS_TMVSpotColorsTab(MeasureFrame, Measurement, CMSProxy, preview));
      
      add(tabsPanel);
      add(Box.createVerticalStrut(5));

      if(preview)
      {
         // Preview hides the confirm button, turns Cancel into OK, and relabels Apply as the CGATS
         // report button.
         MeasureFrame.getYesButton().setVisible(false);
         MeasureFrame.getCancelButton().setText("OK");
         MeasureFrame.getCancelButton().setVisible(true);
         MeasureFrame.getApplyButton().setVisible(true);
         MeasureFrame.getApplyButton().setText(Loc.translate("dgceditor.measure.cgats_rportbtn")); 
      }
      
      
      // Update the header and footer of the frame manually
      MeasureFrame.updateHeaderFooter(3);
   }
}
