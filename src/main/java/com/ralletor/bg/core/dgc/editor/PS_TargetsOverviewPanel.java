/*
 * Lists the target of every tone setup channel in a white grid. Process ink channels come first
 * under one header, then the gray balance target, then spot color channels. Each channel row shows
 * an ink icon, the target curve text and the metric name in parentheses. updatePanel clears the
 * panel and rebuilds it from the setup, so it can be called again whenever the setup changes. The
 * constructor builds it once and then disables the panel. CInkTargetInfo holds the three labels of
 * one row until the layout adds them.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
class PS_TargetsOverviewPanel extends JPanel
{
   /**
    * Source of the channels and the gray target, read again on every rebuild.
    */
   PSC_ISetup     mSetup;
   /**
    * Supplies each ink's kind, color and display name.
    */
   PS_TCMSProxy   mCmsProxy;
   
   /***************************************************************************
    * @brief icon, target curve and extra info labels of one ink row
    **************************************************************************/
   private class CInkTargetInfo
   {
      private ICPro_TInkIconLabel mInkIconName;
      private JLabel              mTargetCurve;
      private JLabel              mExtraInfo;

      /**
       * Accepts either a single ink or an ink array. updatePanel always passes the channel's
       * array, so the icon shows the combined color and name of all its inks. Any other object
       * leaves the icon label null.
       */
      public CInkTargetInfo(PS_TCMSProxy cmsProxy, Object a_ink, String a_targetCurve, String a_extraInfo) {
         if (a_ink instanceof PSC_TInk) {
            mInkIconName = new ICPro_TInkIconLabel(cmsProxy.getCMSInk((PSC_TInk) a_ink), 12, 12);
         }
         else if (a_ink instanceof PSC_TInk[]) {
            Color a_color = cmsProxy.getColor((PSC_TInk[]) a_ink);
            String a_strName = cmsProxy.getUIInkName((PSC_TInk[]) a_ink);
            mInkIconName = new ICPro_TInkIconLabel(12, 12, a_strName, a_color);

         }
         mTargetCurve = new JLabel(a_targetCurve);
         // The metric name is shown inside parentheses.
         mExtraInfo = new JLabel("(" + a_extraInfo + ")");
      }

      public ICPro_TInkIconLabel getInkIconName() {
         return mInkIconName;
      }

      public JLabel getTargetCurveName() {
         return mTargetCurve;
      }
      
      public JLabel getExtraInfo() {
         return mExtraInfo;
      }
   }

   /***************************************************************************
    * @brief constructor of the targets view
    * @param a_cmsProxy
    * @param a_setup
    **************************************************************************/
   public PS_TargetsOverviewPanel(PS_TCMSProxy a_cmsProxy, PSC_ISetup a_setup) {
      mCmsProxy = a_cmsProxy;
      mSetup = a_setup;
      setBackground(Color.WHITE);
      // The rows are built before the panel is disabled.
      this.updatePanel();
      this.setEnabled(false);
   }

   /***************************************************************************
    * @brief Rebuilds the overview of all targets from the setup.
    **************************************************************************/
   public void updatePanel() {
      // Clearing first makes a repeated call replace the old rows rather than add to them.
      this.removeAll();

      // split channels into process inks and spot colors
      ArrayList<CInkTargetInfo> processInks = new ArrayList<CInkTargetInfo>();
      ArrayList<CInkTargetInfo> spotColors = new ArrayList<CInkTargetInfo>();
      for (String str : mSetup.getToneSetupChannelNames()) {
         PSC_IToneSetupChannel ipsc_iToneSetupChannel = null;
         try {
            ipsc_iToneSetupChannel = mSetup.getToneSetupChannel(str);
         }
         catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
            // An error stops the rebuild and leaves the panel empty, because the children were
            // already removed. A warning is only reported, and that channel is skipped.
            if (e.isError()) {
               Msg.error(this, e.getLocalizedMessage());
               return;
            }
            else {
               Msg.warning(this, e.getLocalizedMessage());
               continue;
            }
         }
        
         // Each channel is expected to have at least one ink, since index 0 is read.
         PSC_TInk ink[] = ipsc_iToneSetupChannel.getInks();
         PSC_TInk spotColorInk = ink[0]; // the first ink decides the channel kind
         boolean bIsProcessInk = mCmsProxy.getCMSInk(spotColorInk).isProcessInk();
         
         String targetCurve = ipsc_iToneSetupChannel.getTargetCurve().toString();
         String extraInfo = ipsc_iToneSetupChannel.getMetric().getMetricName();
         CInkTargetInfo a_inkTargetInfo = null;
         // Both branches build the same row, and only the target list differs. Process ink rows
         // therefore always come before spot color rows, whatever the channel order.
         if (bIsProcessInk){
            a_inkTargetInfo = new CInkTargetInfo(mCmsProxy, ink, targetCurve, extraInfo);
            processInks.add(a_inkTargetInfo);
         }
         else{
            a_inkTargetInfo = new CInkTargetInfo(mCmsProxy, ink, targetCurve, extraInfo);
            spotColors.add(a_inkTargetInfo);
         }
         
      }

      // The gray target is read once, before any layout starts.
      String grayBalance = mSetup.getGraySetup().getGrayTarget().toString();

      // Each header and the gray target span the whole width (REMAINDER), while each channel row
      // uses three cells at gridx 0, 1 and 2. gridy grows by one per row. For example, with two
      // process inks: header at row 0, inks at rows 1 and 2, gray header at row 3, gray target at
      // row 4, spot header at row 5.
      this.setLayout(new GridBagLayout());
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      //
      // Process Inks header
      //
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
      gridBagConstraints.fill = GridBagConstraints.NONE;
      // The first header sits flush left with no top gap.
      gridBagConstraints.insets.left = 0;
      gridBagConstraints.insets.top = 0;
      this.add(new JLabel(Loc.translate("dgceditor.prsync.setup.general.TargetsList_ProcessInks")), gridBagConstraints);
      // Width goes back to 1 so the three cells of a row sit side by side.
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.insets.top = 0;

      for (CInkTargetInfo processInk : processInks) {
         //
         // Process Inks
         //
         gridBagConstraints.gridy++;
         gridBagConstraints.gridx = 0;
         // The left inset of 12 indents rows under their header, and an inset of 6 spaces the
         // cells of a row.
         gridBagConstraints.insets.left = 12;
         this.add(processInk.getInkIconName(), gridBagConstraints);

         gridBagConstraints.gridx++;
         gridBagConstraints.insets.left = 6;
         this.add(processInk.getTargetCurveName(), gridBagConstraints);
         gridBagConstraints.gridx++;
         gridBagConstraints.insets.left = 6;
         this.add(processInk.getExtraInfo(),gridBagConstraints);

      }

      //
      // Gray Balance header
      //
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy++;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
      gridBagConstraints.fill = GridBagConstraints.NONE;
      gridBagConstraints.insets.left = 0;
      // A top inset of 10 separates this section from the one above.
      gridBagConstraints.insets.top = 10;
      this.add(new JLabel(Loc.translate("dgceditor.prsync.setup.general.TargetsList_GrayBalance")), gridBagConstraints);

      // The gray target is a single label spanning the full width.
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.gridy++;
      gridBagConstraints.gridx = 0;
      gridBagConstraints.insets.left = 12;
      // The top gap is cleared again so that only the header gets the section spacing.
      gridBagConstraints.insets.top = 0;
      this.add(new JLabel(grayBalance), gridBagConstraints);

      //
      // Spot Colors header
      //
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy++;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
      gridBagConstraints.fill = GridBagConstraints.NONE;
      gridBagConstraints.insets.left = 0;
      gridBagConstraints.insets.top = 10;
      this.add(new JLabel(Loc.translate("dgceditor.prsync.setup.general.TargetsList_SpotColor")), gridBagConstraints);
      // Back to width 1 for the three-cell spot color rows.
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.insets.top = 0;

      for (CInkTargetInfo spotColor : spotColors) {
         
         //
         // Spot Colors
         //
         gridBagConstraints.gridy++;
         gridBagConstraints.gridx = 0;
         gridBagConstraints.insets.left = 12;
         this.add(spotColor.getInkIconName(), gridBagConstraints);

         gridBagConstraints.gridx++;
         gridBagConstraints.insets.left = 6;
         this.add(spotColor.getTargetCurveName(), gridBagConstraints);
         gridBagConstraints.gridx++;
         gridBagConstraints.insets.left = 6;
         this.add(spotColor.getExtraInfo(),gridBagConstraints);
         
      }
      // Add filler row that takes up the remaining space
      gridBagConstraints.gridy++;
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      // No other component sets a weight, so this label takes all the extra space and keeps the
      // rows packed at the top left.
      gridBagConstraints.weightx = 1;
      gridBagConstraints.weighty = 1;
      this.add(new JLabel(""), gridBagConstraints);

      // Marks the layout as stale and repaints, so the rebuilt children are shown.
      this.invalidate();
      this.repaint();

   }
}
