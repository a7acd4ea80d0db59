/*
 * Interface through which a controller reaches the tab group and every sub-panel of the PDF
 * options dialog without depending on the dialog class. The ink panels and the composite and
 * separations tab pages are returned separately, because the pages are swapped in the tab group
 * while the panels are saved and updated.
 */
package com.ralletor.bg.core.pdfout.panel;

import com.ralletor.bg.core.apdlout.panel.APDL_TCMSPanel;
import com.ralletor.bg.core.apdlout.panel.APDL_TUseCasesPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TAdvancedPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TProcessingPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * PDFX panel interface.
 */
public interface PDFXOut_IOptionsPanel
{
	public JTabbedPane getTabGroup();
	public PDFXOut_TOutputPanel getOutputPanel();
	public PDFXOut_TDevicePanel getDevicePanel();
	public APDL_TCMSPanel getColorMgtPanel();
	public PSOut_TProcessingPanel getProcessingPanel();
	public PDFXOut_TCompressionPanel getCompressionPanel();
	public PSOut_TAdvancedPanel getAdvancedPanel();
	public TGC_InkPanel getCompositePanel();
	public TGC_InkPanel getSeparationsPanel();
	public JPanel getSeparationsTab();
	public JPanel getCompositeTab();
	public APDL_TUseCasesPanel getUseCasePanel();
}
