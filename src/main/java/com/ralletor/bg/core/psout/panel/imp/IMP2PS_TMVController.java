package com.ralletor.bg.core.psout.panel.imp;

import com.ralletor.bg.core.psout.panel.PSOut_IOptionsPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TMVController;
import com.ralletor.bg.core.psout.panel.PSOut_TOptionsModel;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_TIMPTilingPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMockUpPanel;

import java.beans.PropertyChangeEvent;
import java.util.Hashtable;

import javax.swing.JTabbedPane;

/**
 * Controller for the IMP to PostScript options panel. Ticket data lives in the IMP2PS model's
 * hashtable, while option checks read the wrapped PSOut model (iGRSModel) and the IMP2GRS model.
 */
class IMP2PS_TMVController extends PSOut_TMVController
{
    private IMP2PS_TOptionsModel iIMP2PSModel;
    private boolean iInside = false;
    
    IMP2PS_TMVController(IMP2PS_TOptionsModel aModel, PSOut_IOptionsPanel aPanel)
    {
        // The base class receives the wrapped PSOut model, so inherited iGRSModel is that model,
        // not aModel.
        super((PSOut_TOptionsModel) aModel.GetGRSModel(), aPanel);
        iIMP2PSModel = aModel;
    }

    protected String getTicketName()
    {
        // the ticket info holds the model name
        String tName = null;
        Hashtable tTicketInfo = iIMP2PSModel.getTicketInfo();
        if (tTicketInfo != null)
            tName = (String) tTicketInfo.get("Name");
        return tName;
    }
    
    protected boolean getShowUseCase()
    {
        // the ticket display flag is stored in the IMP2PS hashtable rather than in
        // the model associated with the output plugin
        boolean tShowUseCase = false;
        Hashtable tTicketInfo = iIMP2PSModel.getTicketInfo();
        if (tTicketInfo != null)
        {
            // A missing entry counts as false.
            Boolean tOdd = (Boolean) tTicketInfo.get(sShowUseCase);
            if (tOdd == null)
                tOdd = Boolean.FALSE;
            tShowUseCase = tOdd.booleanValue();
        }
        
        return tShowUseCase;
    }

    protected void setShowUseCase(boolean aShowUseCase)
    {
        Hashtable tTicketInfo = iIMP2PSModel.getTicketInfo();
        // Without ticket info the flag is not stored, and getShowUseCase then reports false.
        if (tTicketInfo != null)
        {
            tTicketInfo.put(sShowUseCase, aShowUseCase?Boolean.TRUE:Boolean.FALSE);
        }
    }
 
    
    
    /**
     * This method gets called when a bound property is changed.
     * @param evt A PropertyChangeEvent object describing the event source 
     *   and the property that has changed.
     */
    @Override
    public void propertyChange (PropertyChangeEvent evt)
    {
        super.propertyChange(evt);
        // checkOptions can set "scale" and update the output panel. Events raised meanwhile skip
        // the checks below but still reach the base handling above.
        if (iInside)
        {
            return;
        }
        iInside = true;
        String tName = evt.getPropertyName();
        try {
            if (tName.equals("ImposeProof"))
                checkOptions();
            else if (tName.equals("paper"))
                checkOptions();
            else if (tName.equals("scale"))
                checkOptions();
            else if (tName.equals("Tile"))
                checkOptions();
            else if (tName.equals("LayerSelection"))
                checkOptions();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Cleared in finally so an exception cannot leave later events ignored.
            iInside = false;
        }
  }
 
    /**
     * Check the option for compatibility.
     */
    private void checkOptions ()
    {
        // disable rotation when ImposeProof active
        Boolean tImposeProof = (Boolean) iIMP2PSModel.getIMP2GRSModel().getImposeProofOption("ImposeProof");
        if (tImposeProof == null)
            tImposeProof = Boolean.FALSE;
        // Expects ImposeProof to hold a Boolean.
        iPanel.getOutputPanel().setEnabledRotation (!tImposeProof.booleanValue());
        
        // disable tile tab when ImposeProof active
        JTabbedPane tTabGroup = iPanel.getTabGroup();
        // indexOfTab gives -1 when no tab has this caption.
        int tTiles = tTabGroup.indexOfTab(TGC_TIMPTilingPanel.CaptionForTab());
        if (tTiles >= 0)
            tTabGroup.setEnabledAt(tTiles, !tImposeProof.booleanValue());
        
        // disable tile tab when Paper == job also
        String tPaper = (String) iGRSModel.getOption("paper");
        // Runs after the ImposeProof step, so "job" paper keeps the tile tab disabled either way.
        if (tPaper.equals("job") && tTiles >= 0)
            tTabGroup.setEnabledAt(tTiles, false);

        // disable alignment when job is used as paper or ImposeProof active
        iPanel.getOutputPanel().setEnabledAlignment (!tPaper.equals("job") && !tImposeProof.booleanValue());
        
        if (tPaper.equals("job") || tImposeProof.booleanValue() || iIMP2PSModel.getIMP2GRSModel().getTilingActive())
        {
            // scale to fit is not allowed in this case
            Object tScale = iGRSModel.getOption("scale");
            // A null or 0 scale means scale to fit; it becomes 1.0.
            if (tScale == null || ((Double)tScale).doubleValue() == 0)
            {
                // right the situation with a dialog box
                Msg.info(iPanel.getOutputPanel(), "apdlout.imp.info.ScaleToFitNotAllowed");
                iGRSModel.setOption("scale", new Double(1.0));
                iPanel.getOutputPanel().update();
            }
        }
        
        // disable mockup tab if no TrimBox inputs are present
        int tMockUp = tTabGroup.indexOfTab(TGC_TMockUpPanel.CaptionForTab());
        // The mockup tab is enabled only while TrimBox inputs are selected.
        if (tMockUp >= 0)
            tTabGroup.setEnabledAt(tMockUp, iIMP2PSModel.getIMP2GRSModel().isTrimBoxesSelected());        
    }
}
