package com.ralletor.bg.core.pdfout.panel.imp;

import com.ralletor.bg.core.pdfout.panel.PDFXOut_IOptionsPanel;
import com.ralletor.bg.core.pdfout.panel.PDFXOut_TMVController;
import com.ralletor.bg.core.pdfout.panel.PDFXOut_TOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TIMPTilingPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMockUpPanel;

import java.beans.PropertyChangeEvent;
import java.util.Hashtable;

import javax.swing.JTabbedPane;

/**
 * Controller for the IMP to PDF options panel. Ticket data lives in the IMP2PDF model's
 * hashtable, while the ink and use case handling reads the wrapped PDFXOut model (iModel).
 */
class IMP2PDF_TMVController extends PDFXOut_TMVController
{
    private IMP2PDF_TOptionsModel iIMP2PDFModel;

    IMP2PDF_TMVController(IMP2PDF_TOptionsModel aModel, PDFXOut_IOptionsPanel aPanel)
    {
        super((PDFXOut_TOptionsModel) aModel.GetGRSModel(), aPanel);
        iIMP2PDFModel = aModel;
    }

    protected String getTicketName()
    {
        // the ticket info of the IMP2PDF model holds the ticket name
        Hashtable tTicketInfo = iIMP2PDFModel.getTicketInfo();
        return tTicketInfo == null ? null : (String) tTicketInfo.get("Name");
    }

    protected boolean getShowUseCase()
    {
        Hashtable tTicketInfo = iIMP2PDFModel.getTicketInfo();
        return tTicketInfo != null && Boolean.TRUE.equals(tTicketInfo.get(sShowUseCase));
    }

    protected void setShowUseCase(boolean aShowUseCase)
    {
        Hashtable tTicketInfo = iIMP2PDFModel.getTicketInfo();
        if (tTicketInfo != null)
            tTicketInfo.put(sShowUseCase, aShowUseCase ? Boolean.TRUE : Boolean.FALSE);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        super.propertyChange(evt);
        String tName = evt.getPropertyName();
        if ("ImposeProof".equals(tName) || "Tile".equals(tName) || "LayerSelection".equals(tName))
            checkOptions();
    }

    @Override
    public void update()
    {
        super.update();
        checkOptions();
    }

    /**
     * The tiling tab is off while an impose proof is made; the mockup tab is on only while
     * TrimBox inputs are selected.
     */
    private void checkOptions()
    {
        boolean tImposeProof = Boolean.TRUE.equals(iIMP2PDFModel.getIMP2GRSModel().getImposeProofOption("ImposeProof"));
        JTabbedPane tTabGroup = iPanel.getTabGroup();
        int tTiles = tTabGroup.indexOfTab(TGC_TIMPTilingPanel.CaptionForTab());
        if (tTiles >= 0)
            tTabGroup.setEnabledAt(tTiles, !tImposeProof);
        int tMockUp = tTabGroup.indexOfTab(TGC_TMockUpPanel.CaptionForTab());
        if (tMockUp >= 0)
            tTabGroup.setEnabledAt(tMockUp, iIMP2PDFModel.getIMP2GRSModel().isTrimBoxesSelected());
    }
}
