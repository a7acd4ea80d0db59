/*
 * Builds a tabbed options page that gathers several option sub-panels into one JTabbedPane,
 * binding each to one of the models reached through its FRPBII_TOptionsModel: the export options
 * model, the imposition model returned by getIMP2GRSModel, or the ink selection. The constructor
 * loads localization databases, creates the panels, listens for changes on the imposition model
 * and lays out the tabs. update() refreshes every panel, then adds or removes the merge tab
 * according to whether merging is enabled. launch() saves every panel in a fixed order. A
 * "LayerSelection" change enables or disables the mockup tab. Failures are printed and shown
 * through Msg.error.
 */
package com.ralletor.bg.print.expose.fripbi.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpAdvancedPanel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpGeneralPanel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpSetterGeneralPanel;
import com.ralletor.bg.core.expose.fripbi.panel.FRPBI_TExpOptionsModel;
import com.ralletor.bg.core.expose.fripbi.panel.FRPBI_TExpOutputPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TIMPTilingPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMockUpPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPreRipPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSheetsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class FRPBII_TOptionsPanel extends TGF_TAbstractOptionsPanel implements PropertyChangeListener {

    protected JTabbedPane iTabGroup;

    protected FRPGen_TExpGeneralPanel     iGeneralPanel;
    protected FRPGen_TExpAdvancedPanel    iAdvancedPanel;
    protected TGC_InkPanel                iInksPanel;
    protected TGC_TPreRipPanel            iPreRipPanel;
    protected TGC_TIMPTilingPanel         iTilingPanel;
    protected TGC_TSheetsPanel            iSheetsPanel;
    protected FRPBI_TExpOutputPanel       iOutputPanel;
    protected TGC_TMergePanel             iMergePanel;
    protected TGC_TMockUpPanel            iMockUpPanel;
    /**
     * These initializers run right after super(...) returns and before the constructor body, which
     * relies on both fields already being set.
     */
    private   FRPBII_TOptionsModel        iModel                = (FRPBII_TOptionsModel)getModel();
    private   FRPBI_TExpOptionsModel      iGRSModel             = (FRPBI_TExpOptionsModel)iModel.GetGRSModel();

    public FRPBII_TOptionsPanel() {
        super(new FRPBII_TOptionsModel());
        // Only "LayerSelection" events from this model have an effect; see propertyChange.
        iModel.getIMP2GRSModel().addPropertyChangeListener(this);
        // The databases are added before layoutOnPanel calls Loc.translate for the tab titles.
        Loc.addDatabase("FRPGen");
        Loc.addDatabase("FRPBI");
        Loc.addDatabase("tgc");
        Loc.addDatabase("imposesm");

        iGeneralPanel   = new FRPGen_TExpSetterGeneralPanel(iGRSModel);
        iAdvancedPanel  = new FRPGen_TExpAdvancedPanel(iGRSModel);
        iInksPanel      = new TGC_InkPanel(iModel.getInkSelection(),"InkSelection",true,true,true,false);
        iInksPanel.addPlugin(getModel().GetIMPPlugIn());
        iInksPanel.setInksFromInputs(true);
        iInksPanel.setInkEditable(true);
        iInksPanel.setScreeningEditable(true);
        iInksPanel.setInkTypeEditable(false);
        iInksPanel.setOptionsVisible(true,false,false,true);
        iInksPanel.setHideTechsOptionDefault(true);
        iInksPanel.setMarkChanged(true);
        iInksPanel.setIsLicensed(true);

        // The sheets, mockup and tiling panels edit the imposition model, while the merge, pre-RIP
        // and output panels edit the export options model.
        iSheetsPanel    = new TGC_TSheetsPanel(iModel.getIMP2GRSModel());
        iMockUpPanel    = new TGC_TMockUpPanel(iModel.getIMP2GRSModel());
        iTilingPanel    = new TGC_TIMPTilingPanel(iModel.getIMP2GRSModel());
        iMergePanel     = new TGC_TMergePanel(iGRSModel);
        iPreRipPanel    = new TGC_TPreRipPanel(iGRSModel);

        iOutputPanel    = new FRPBI_TExpOutputPanel(iGRSModel);
        // The tab group must exist before layoutOnPanel, because every addTab call writes into it.
        iTabGroup       = new JTabbedPane();
        layoutOnPanel();
    }

    /** Utility routine to add the given panel to this main options page tabgroup */
    private JPanel addTab(String strTitle, JPanel newWindow)
    {
        // Each panel is wrapped in a transparent frame with a 5-pixel empty border, and that frame
        // is what becomes the tab component. This is why update() re-inserts
        // iMergePanel.getParent() rather than the panel itself.
        JPanel frameWindow = new JPanel(new BorderLayout());
        frameWindow.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        frameWindow.setOpaque(false);
        newWindow.setOpaque(false);
        frameWindow.add(BorderLayout.CENTER, newWindow);
        iTabGroup.addTab(strTitle, frameWindow);

        return frameWindow;
    }

    /**
     * Adds all tabs and lays out this panel.
     */
    private void layoutOnPanel() {
        /*
         * First add all the tabs in this component.
         */
        addTab(Loc.translate("tgc.tab.general"), iGeneralPanel);
        addTab(Loc.translate("tgc.tab.advanced"), iAdvancedPanel);
        addTab(Loc.translate("tgc.tab.inks"), iInksPanel);
        // The add order fixes the tab indexes: general is 0, advanced 1, inks 2 and merge 3.
        // update() re-inserts the merge tab at index 3.
        addTab(iMergePanel.CaptionForTab(),iMergePanel);
        addTab(iSheetsPanel.CaptionForTab(),iSheetsPanel);
        addTab(iMockUpPanel.CaptionForTab(),iMockUpPanel);
        addTab(iTilingPanel.CaptionForTab(),iTilingPanel);
        addTab(iPreRipPanel.CaptionForTab(),iPreRipPanel);
        addTab(Loc.translate("tgc.tab.output"), iOutputPanel);

        setLayout(new BorderLayout());
        add(BorderLayout.CENTER, iTabGroup);
    }

    /**
     * Update GUI for new options.
     */
    public void update() {
        try {
            iGeneralPanel.update();
            iAdvancedPanel.update();
            iInksPanel.update();
            iMergePanel.update();
            iPreRipPanel.update();
            iOutputPanel.update();
            iSheetsPanel.update();
            iTilingPanel.update();
            iMockUpPanel.update();

            // add or remove the merging tab
            boolean mergingOn = iGRSModel.mergingEnabled();
            // indexOfTab matches on the title and returns -1 when no tab has it, so a negative
            // value means the merge tab is currently removed.
            int mergeTabIndex = iTabGroup.indexOfTab(iMergePanel.CaptionForTab());
            if(mergingOn && mergeTabIndex < 0)
                {
                    // The stored wrapper frame goes back at index 3, after the general, advanced
                    // and inks tabs, which update() never removes.
                    iTabGroup.insertTab(iMergePanel.CaptionForTab(), null,
                                        iMergePanel.getParent(), "", 3); // where 3 in our own configuration
                }
            // Removal happens only when the tab is present, so repeated updates with merging off
            // do nothing further.
            if(!mergingOn && mergeTabIndex>=0)
                iTabGroup.removeTabAt(mergeTabIndex);

            // The merging option is used for separate inks mode
            iInksPanel.setSeparateInksEnabled(mergingOn);

            // Distribution from file is switched off on every successful refresh, whatever the
            // panels have loaded.
            iGeneralPanel.enableDistFromFile(false);
        }
        catch (TGC_EDispatcherNotRunning e){
            // Dispatcher and info exceptions are reported with their own mnemonic and details. Any
            // other Throwable falls to the generic handler below.
            e.printStackTrace();
            Msg.error(this,e.getMnemonic(),e.getDispatcherNode(), e.getInfoPort());
        }
        catch(TGC_EFripInfoException e) {
            e.printStackTrace();
            Msg.error(this,e.getMnemonic(),e.getKey(),e.getReason());
        }
        catch (Throwable e) {
            e.printStackTrace();
            Msg.error(this, "FRPBII_TOptionsPanel.update:" + e.toString());
        }
    }

    /**
     * Saves the options of all panels.
     */
    public void launch() {
        // A failure in one panel stops the panels after it from saving; the exception is printed
        // and shown to the user.
        try
        {
            iGeneralPanel.launch();
            iAdvancedPanel.launch();
            // The inks panel is saved through save() rather than launch().
            iInksPanel.save();
            iMergePanel.launch();
            iPreRipPanel.launch();
            iOutputPanel.launch();
            iSheetsPanel.launch();
            iTilingPanel.launch();
            iMockUpPanel.launch();
        } catch(Exception e)
        {
            e.printStackTrace();
            Msg.error(this, "FRPBII_TOptionsPanel.launch:" + e.toString());
        }
    }

    /**
     * Re-checks the mockup tab when the layer selection changes.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
        final String prop = e.getPropertyName();
        try {
            // Every other property name is ignored. Any exception raised while checking is printed
            // and not shown to the user.
            if (prop.equals("LayerSelection"))
                checkOptions();
        } catch(Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Check if the mockup options need to be available or not.
     */
    private void checkOptions()
    {
        // The mockup tab is added in layoutOnPanel and never removed here, so the lookup finds it.
        // The tab stays visible but is enabled only while trim boxes are selected in the
        // imposition model.
        int idx = iTabGroup.indexOfTab(iMockUpPanel.CaptionForTab());
        iTabGroup.setEnabledAt(idx,iModel.getIMP2GRSModel().isTrimBoxesSelected());
    }
}
