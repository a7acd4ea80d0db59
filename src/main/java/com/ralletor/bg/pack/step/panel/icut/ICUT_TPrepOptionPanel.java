/*
 * Option panel for the prep step, made of front and back tabs that share one
 * ICUT_TPrepOptionsModel and one SN_TModel built from the model's template names. The tabs are
 * built lazily on the first update. After that, update and launch forward to both tab panels in
 * the same order, front then back.
 */
package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;

public class ICUT_TPrepOptionPanel extends TGF_TAbstractOptionsPanel
{
    private boolean iInitialized=false;
    static {Loc.addDatabase("icut");}
    private SN_TModel iSNModel;
    private ICUT_TSubmitFrontOptionPanel iFrontPanel;
    private ICUT_TSubmitBackOptionPanel iBackPanel;
    private ICUT_TPrepOptionsModel iModel;

    public ICUT_TPrepOptionPanel()
    {
        super(new ICUT_TPrepOptionsModel());
        iModel=(ICUT_TPrepOptionsModel)getModel();
    }

    public void launch()
    {
        // If update has not run yet, the tab panels are null. The resulting exception is caught
        // and printed, so neither panel launches.
        try {
            iFrontPanel.launch();
            iBackPanel.launch();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void update()
    {
        // Building happens once, on the first update. The flag is set only after initialize
        // returns.
        if(!iInitialized)  {
            initialize();
            iInitialized=true;
        }
        try {
            iFrontPanel.update();
            iBackPanel.update();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPackable()
    {
        return true;
    }

    /**
     * Creates the shared SN_TModel before the panels, because both panel constructors take it.
     */
    private void initialize()
    {
        iSNModel = new SN_TModel(iModel.getTemplateNames());

        iFrontPanel = new ICUT_TSubmitFrontOptionPanel(iModel, iSNModel, true, false);
        iBackPanel = new ICUT_TSubmitBackOptionPanel(iModel, iSNModel);

        setLayout(new GridBagLayout());
        BG_TTabbedPane tabbedPane = new BG_TTabbedPane();
        tabbedPane.add(Loc.translate("icut.tabname.front"), iFrontPanel);
        tabbedPane.add(Loc.translate("icut.tabname.back"), iBackPanel);
        setLayout(new BorderLayout());
        add(tabbedPane, BorderLayout.CENTER);
    }
}
