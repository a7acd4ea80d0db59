/*
 * Gives access to the tab group of an options window and to the panels and tabs shown in it:
 * output, processing, compression, device, advanced, inks, separations and use cases.
 */
package com.ralletor.bg.core.psout.panel;

import com.ralletor.bg.core.apdlout.panel.APDL_TUseCasesPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public interface PSOut_IOptionsPanel {
  JTabbedPane getTabGroup();
  PSOut_TOutputPanel getOutputPanel();
  PSOut_TProcessingPanel getProcessingPanel();
  PSOut_TCompressionPanel getCompressionPanel();
  PSOut_TDevicePanel getDevicePanel();
  PSOut_TAdvancedPanel getAdvancedPanel();
  TGC_InkPanel getInksPanel();
  JPanel getInksTab();
  TGC_InkPanel getSeparationsPanel();
  JPanel getSeparationsTab();
  APDL_TUseCasesPanel getUseCasePanel();
}
