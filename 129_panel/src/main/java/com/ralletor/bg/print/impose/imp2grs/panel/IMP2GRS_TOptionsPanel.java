/*
 * Builds a tabbed options panel whose sheets, mock-up and tiling sub-panels all share one
 * IMP2GRS_TOptionsModel. The panel listens to that model, and when the layer-selection,
 * impose-proof or tile property changes it recomputes which tabs are enabled. update and launch
 * pass straight through to the three sub-panels in turn.
 */
package com.ralletor.bg.print.impose.imp2grs.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TIMPTilingPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TImposeProofOptionsPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMockUpPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSheetsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class IMP2GRS_TOptionsPanel extends TGF_TAbstractOptionsPanel implements PropertyChangeListener
{
    protected JTabbedPane iTabGroup;
    protected TGC_TImposeProofOptionsPanel iSheetsPanel;
    protected TGC_TIMPTilingPanel          iTilingPanel;
    protected TGC_TMockUpPanel             iMockUpPanel;

    private IMP2GRS_TOptionsModel iModel = (IMP2GRS_TOptionsModel) getModel();
    
    public IMP2GRS_TOptionsPanel()
    {
        super(new IMP2GRS_TOptionsModel());
        // Registered before the sub-panels exist; tab states are first set only when a watched
        // property fires, since the constructor never calls checkOptions.
        iModel.addPropertyChangeListener(this);

        Loc.addDatabase("tgc");

        // The same model is passed in all three model roles.
        iSheetsPanel = new TGC_TImposeProofOptionsPanel(iModel, iModel, iModel, true);
        iMockUpPanel = new TGC_TMockUpPanel(iModel);
        iTilingPanel = new TGC_TIMPTilingPanel(iModel);
        iTabGroup = new JTabbedPane();
        layoutOnPanel();
    }

    private void layoutOnPanel()
    {
        JPanel sheetsTab = new JPanel(new BorderLayout());
        sheetsTab.setBorder(new EmptyBorder(5, 5, 5, 5));
        sheetsTab.add(BorderLayout.CENTER, iSheetsPanel);
        // Tabs are added in the order sheets, mock-up, tiling; checkOptions finds them again by
        // caption.
        iTabGroup.addTab(TGC_TSheetsPanel.CaptionForTab(), sheetsTab);

        JPanel mockUpTab = new JPanel(new BorderLayout());
        mockUpTab.setBorder(new EmptyBorder(5, 5, 5, 5));
        mockUpTab.add(BorderLayout.CENTER, iMockUpPanel);
        iTabGroup.addTab(TGC_TMockUpPanel.CaptionForTab(), mockUpTab);

        JPanel tilingTab = new JPanel(new BorderLayout());
        tilingTab.setBorder(new EmptyBorder(5, 5, 5, 5));
        tilingTab.add(BorderLayout.CENTER, iTilingPanel);
        iTabGroup.addTab(TGC_TIMPTilingPanel.CaptionForTab(), tilingTab);

        setLayout(new BorderLayout());
        add(BorderLayout.CENTER, iTabGroup);
    }

    /**
     * Refreshes sheets, tiling, then mock-up; a throw from one skips the rest and is only printed.
     */
    public void update()
    {
        // update the panels
        try
        {
            iSheetsPanel.update();
            iTilingPanel.update();
            iMockUpPanel.update();
            
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same order as update, but only Exception is caught here, so an Error propagates.
     */
    public void launch()
    {
        // launch the panels
        try
        {
            iSheetsPanel.launch();
            iTilingPanel.launch();
            iMockUpPanel.launch();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        String propertyName = event.getPropertyName();
        try
        {
            // All three watched names run the same check; any other name is ignored.
            if (propertyName.equals("LayerSelection") == true)
            {
                checkOptions();
                return;
            }
            if (propertyName.equals("ImposeProof") == true)
            {
                checkOptions();
                return;
            }
            if (propertyName.equals("Tile") == true)
            {
               checkOptions();
                return;
            }

        }
        catch (Exception e)
        {
            // Also catches a failed cast or bad tab index inside checkOptions.
            e.printStackTrace();
        }
    }

    private void checkOptions()
    {
        // Mock-up
        int mockUpIndex = iTabGroup.indexOfTab(TGC_TMockUpPanel.CaptionForTab());
        // The mock-up tab is usable only while the model reports trim boxes selected.
        iTabGroup.setEnabledAt(mockUpIndex, iModel.isTrimBoxesSelected());

        // Tiling
        Boolean imposeProofOption = (Boolean) iModel.getImposeProofOption("ImposeProof");
        if (imposeProofOption == null)
        {
            // A missing option counts as false, so the tiling tab stays enabled.
            imposeProofOption = Boolean.FALSE;
        }
        int tilingIndex = iTabGroup.indexOfTab(TGC_TIMPTilingPanel.CaptionForTab());
        // Tiling is enabled exactly when impose proof is off, e.g. TRUE disables it.
        iTabGroup.setEnabledAt(tilingIndex, !imposeProofOption);
    }
}
