/*
 * Builds the options panel for a flow-connect task: a synchronised-mode checkbox above two tabs,
 * job parameters and separations, all bound to one shared options model. The constructor first
 * checks the config server for the GMG resource and builds the UI only when that check passes;
 * otherwise it shows an error and the component fields stay null. update and launch forward to the
 * checkbox and both tab panels, but return early if the UI was never built. Toggling the checkbox,
 * or calling update, decides again whether the separations tab may be used.
 */
package com.ralletor.bg.core.proof.flowconnecttask.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JTabbedPane;

public class GMGFlowConnect_TOptionsPanel extends TGF_TAbstractOptionsPanel {
   /**
    * Field initializers run after the super constructor call returns, so getModel is read once
    * super has received the new model and before the constructor body runs.
    */
   private GMGFlowConnect_TOptionsModel iModel = (GMGFlowConnect_TOptionsModel)this.getModel();
   private JTabbedPane iTabbedPane;
   private GMGFlowConnect_TJobParametersOptionsPanel jobParamsPanel;
   private GMGFlowConnect_TSeparationsOptionsPanel separationsPanel;
   private TGC_TCheckBox iSynchronisedModeChk;

   public GMGFlowConnect_TOptionsPanel() {
      super(new GMGFlowConnect_TOptionsModel());
      // Registered before the configuration check because both the error text and the UI labels
      // are translated from this database.
      Loc.addDatabase("flowconnect");
      if (this.isGMGConfigured()) {
         this.initialize();
      } else {
         Msg.error(this, Loc.translate("flowconnect.panel.error"));
      }
   }

   public void initialize() {
      this.setLayout(new BorderLayout());
      this.iSynchronisedModeChk = new TGC_TCheckBox(this.iModel, Loc.translate("flowconnect.panel.sync"), "gmgsynchronisedmode");
      // The listener keeps tab enablement in step with the checkbox as the user clicks it.
      this.iSynchronisedModeChk.addItemListener(new GMGFlowConnect_TOptionsPanel.MultipleSelectionListener());
      this.add(this.iSynchronisedModeChk, "North");
      this.iTabbedPane = new JTabbedPane();
      this.buildTabs();
      this.add(this.iTabbedPane, "Center");
      // Index 0 is the job parameters tab, the first one added in buildTabs.
      this.iTabbedPane.setSelectedIndex(0);
   }

   public void buildTabs() {
      this.jobParamsPanel = new GMGFlowConnect_TJobParametersOptionsPanel(this.iModel);
      this.separationsPanel = new GMGFlowConnect_TSeparationsOptionsPanel(this.iModel);
      this.iTabbedPane.addTab(Loc.translate("flowconnect.panel.jobparamstab"), this.jobParamsPanel);
      this.iTabbedPane.addTab(Loc.translate("flowconnect.panel.separationstab"), this.separationsPanel);
   }

   /**
    * Index 1 is the separations tab. It is enabled only when synchronised mode is off and the
    * model reports that multiple inputs can be combined. Whenever it is disabled while selected,
    * selection falls back to tab 0, so a disabled tab is never left showing.
    */
   protected void updateTabs() {
      if (this.iSynchronisedModeChk.isSelected()) {
         this.iTabbedPane.setEnabledAt(1, false);
         if (this.iTabbedPane.getSelectedIndex() == 1) {
            this.iTabbedPane.setSelectedIndex(0);
         }
      } else {
         if (this.iModel.checkCanEnableCombineMultipleInputs()) {
            this.iTabbedPane.setEnabledAt(1, true);
         } else {
            this.iTabbedPane.setEnabledAt(1, false);
            if (this.iTabbedPane.getSelectedIndex() == 1) {
               this.iTabbedPane.setSelectedIndex(0);
            }
         }

      }
   }

   public void update() {
      // Null means the constructor found no valid GMG configuration and built no components.
      if (this.iSynchronisedModeChk == null) {
         return;
      }
      // The checkbox is refreshed first so that updateTabs reads its current state.
      this.iSynchronisedModeChk.update();
      this.updateTabs();
      this.jobParamsPanel.update();
      this.separationsPanel.update();
   }

   public void launch() {
      if (this.iSynchronisedModeChk == null) {
         return;
      }
      this.iSynchronisedModeChk.launch();
      this.jobParamsPanel.launch();
      this.separationsPanel.launch();
   }

   // The GMG resource must exist on the config server with non-empty configuration, hot folder and report folder entries.
   private boolean isGMGConfigured() {
      // Falls back to localhost when the bg.server system property is unset.
      String strServer = System.getProperty("bg.server", "localhost");
      CFS_TProxy configServerProxy = null;

      try {
         configServerProxy = new CFS_TProxy(strServer);
      } catch (Exception e) {
         return false;
      }

      BG_TTree GMGConfigTree = null;

      try {
         GMGConfigTree = (BG_TTree)configServerProxy.Get("Resources/WFS/GMGFlowConnect");
      } catch (Exception e) {
         return false;
      }

      if (GMGConfigTree == null) {
         return false;
      } else {
         if (GMGConfigTree != null) {
            // The presence of all three children is checked before any of their data is read.
            if (GMGConfigTree.GetChild("Configuration", 47) == null) {
               return false;
            }

            if (GMGConfigTree.GetChild("HotFolder", 47) == null) {
               return false;
            }

            if (GMGConfigTree.GetChild("ReportFolder", 47) == null) {
               return false;
            }

            if (GMGConfigTree.GetDataOfChild("Configuration", 47).equals("")) {
               return false;
            }

            if (GMGConfigTree.GetDataOfChild("HotFolder", 47).equals("")) {
               return false;
            }

            if (GMGConfigTree.GetDataOfChild("ReportFolder", 47).equals("")) {
               return false;
            }
         }

         return true;
      }
   }

   private class MultipleSelectionListener implements ItemListener {
      private MultipleSelectionListener() {
      }

      @Override
      public void itemStateChanged(ItemEvent event) {
         // Runs on both select and deselect, so the separations tab is re-enabled as well as
         // disabled.
         if (event.getItemSelectable() == GMGFlowConnect_TOptionsPanel.this.iSynchronisedModeChk && GMGFlowConnect_TOptionsPanel.this.iSynchronisedModeChk != null) {
            GMGFlowConnect_TOptionsPanel.this.updateTabs();
         }

      }
   }
}
