/*
 * Assembles the tabbed options editor for contone proofing: one model is created, every tab panel
 * is built on it, and the tabs are laid out lazily on the first update(). Each update() refreshes
 * all tab panels in a fixed order while the model's fully-updated flag is false, then sets it back
 * to true. The processing steps tab is added only when the model asks for it.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.ContoneProofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.panel.SCP_OptionsPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel.IEPrf_ColorPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel.IEPrf_DocumentInksPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_PDFObjectsPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_ProcStepPanel;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;

public class CP_OptionsPanel extends SCP_OptionsPanel
{
   private static final long serialVersionUID = 1L;

   static
   {
      // Registers the localisation database once at class load, before any panel looks up
      // translated labels.
      Loc.addDatabase("IE_FromAE");
   }

   private boolean buildPanel = false;
   /**
    * Same object as the parent's model, kept with its concrete type so the sub-panels can be built
    * on it.
    */
   private CP_OptionsModel iModel;

   private CP_ProoferPanel iProoferPanel;
   private IE_PDFObjectsPanel iPDFObjectsPanel;
   private IEPrf_DocumentInksPanel iDocumentInksPanel;
   private IE_ProcStepPanel iLayersPanel;
   private IEPrf_ColorPanel iColorPanel;
   private CP_OutputPanel iOutputPanel;
   private CP_RenderingPanel iRenderingPanel;
   private CP_SummaryPanel iSummaryPanel;

   public CP_OptionsPanel()
   {
      // The model has to exist before the sub-panels, since each takes it in its constructor.
      super(new CP_OptionsModel());
      iModel = (CP_OptionsModel) getModel();
      initializeComponents();
   }

   private void initializeComponents()
   {
      iProoferPanel = new CP_ProoferPanel(iModel);
      iPDFObjectsPanel = new IE_PDFObjectsPanel(iModel);
      iDocumentInksPanel = new IEPrf_DocumentInksPanel(iModel);
      iLayersPanel = new IE_ProcStepPanel(iModel);
      iColorPanel = new IEPrf_ColorPanel(iModel);
      iOutputPanel = new CP_OutputPanel(iModel);
      iRenderingPanel = new CP_RenderingPanel(iModel);
      iSummaryPanel = new CP_SummaryPanel(iModel);
   }

   private void buildPanel()
   {
      // The tab container and the general and transformations panels come from the parent; this
      // method only fills and orders the tabs.
      this.setLayout(new BorderLayout());
      this.add("Center", iTabs);

      iTabs.addTab("general", iGeneralPanel);
      iTabs.addTab("proofer", iProoferPanel);
      iTabs.addTab("transformations", iTransformationsPanel);
      iTabs.addTab("PDFObjects", iPDFObjectsPanel);
      if (iModel.showProcessingSteps())
      {
         iTabs.addTab("layers", iLayersPanel);
      }
      iTabs.addTab("documentInks", iDocumentInksPanel);
      iTabs.addTab("color", iColorPanel);
      iTabs.addTab("fileoutput", iOutputPanel);
      iTabs.addTab("rendering", iRenderingPanel);
      iTabs.addTab("summary", iSummaryPanel);
   }

   @Override
   public void update()
   {
      // Tabs are built at most once; the flag stops a later update from adding them again.
      if (!buildPanel)
      {
         buildPanel = true;
         buildPanel();
      }
      // The fully-updated flag is cleared before the tab refresh and set only after every tab has
      // finished; if a tab update throws, it stays false.
      iModel.setPanelFullyUpdated(false);
      updateAllTabs();
      iModel.setPanelFullyUpdated(true);
   }

   private void updateAllTabs()
   {
      iGeneralPanel.update();
      iProoferPanel.update();
      iTransformationsPanel.update();
      iPDFObjectsPanel.update();
      iDocumentInksPanel.update();
      iLayersPanel.update();
      iColorPanel.update();
      iOutputPanel.update();
      iRenderingPanel.update();
      iSummaryPanel.update();
   }
}
