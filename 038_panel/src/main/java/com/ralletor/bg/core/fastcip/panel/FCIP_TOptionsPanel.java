/*
 * Builds a tabbed options panel over one options model and passes refresh and launch calls on to
 * the sub-panels that use that model. The constructor registers two localization databases before
 * it translates the tab titles. It then wraps each sub-panel in a pane with a 5-pixel empty border
 * and adds five tabs in a fixed order. The trim and fold tabs hold plain empty panels, so update
 * and launch reach only the general, advanced and plate panels.
 */
package com.ralletor.bg.core.fastcip.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class FCIP_TOptionsPanel extends TGF_TAbstractOptionsPanel {
    protected JTabbedPane     iTabGroup;
    private FCIP_TGeneralPanel iGeneralPanel;
    private FCIP_TAdvancedPanel iAdvancedPanel;
    private FCIP_TPlatePanel   iPlatePanel;
    private JPanel             iTrimPanel;
    private JPanel             iFoldPanel;

    public FCIP_TOptionsPanel() {
        super(new FCIP_TOptionsModel());
        // Registered before the translate calls below, whose tab keys use both the tgc and fcip
        // prefixes.
        Loc.addDatabase("fcip");
        Loc.addDatabase("tgc");
        // The three sub-panels receive this same model reference from the superclass.
        TGF_TAbstractOptionsModel model = getModel();
        iGeneralPanel = new FCIP_TGeneralPanel(model);
        iAdvancedPanel = new FCIP_TAdvancedPanel(model);
        iPlatePanel = new FCIP_TPlatePanel(model);
        iTrimPanel = new JPanel();
        iFoldPanel = new JPanel();
        iTabGroup = new JTabbedPane();
        JPanel generalPane = new JPanel(new BorderLayout());
        generalPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        generalPane.add("Center", iGeneralPanel);
        iTabGroup.addTab(Loc.translate("tgc.tab.general"), generalPane);
        JPanel advancedPane = new JPanel(new BorderLayout());
        advancedPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        advancedPane.add("Center", iAdvancedPanel);
        iTabGroup.addTab(Loc.translate("fcip.tab.pv"), advancedPane);
        JPanel trimPane = new JPanel(new BorderLayout());
        trimPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        trimPane.add("Center", iTrimPanel);
        iTabGroup.addTab(Loc.translate("fcip.tab.trim"), trimPane);
        JPanel foldPane = new JPanel(new BorderLayout());
        foldPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        foldPane.add("Center", iFoldPanel);
        iTabGroup.addTab(Loc.translate("fcip.tab.fold"), foldPane);
        JPanel platePane = new JPanel(new BorderLayout());
        platePane.setBorder(new EmptyBorder(5, 5, 5, 5));
        platePane.add("Center", iPlatePanel);
        iTabGroup.addTab(Loc.translate("fcip.tab.plate"), platePane);
        setLayout(new BorderLayout());
        add("Center", iTabGroup);
    }

    /**
     * Refreshes the model-backed panels in order; a throwable stops the rest, is printed and
     * reported through Msg.error, and Cancel() is then called.
     */
    public void update() {
        try {
            iGeneralPanel.update();
            iAdvancedPanel.update();
            iPlatePanel.update();
        } catch (Throwable e) {
            e.printStackTrace();
            Msg.error(this, "FCIP_TOptionsPanel.update:" + e.toString());
            Cancel();
        }
    }

    /**
     * Same order as update, but a failure is only printed, and panels after the failing one are
     * skipped.
     */
    public void launch() {
        try {
            iGeneralPanel.launch();
            iAdvancedPanel.launch();
            iPlatePanel.launch();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
