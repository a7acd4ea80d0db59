/*
 * Builds the options panel. It creates the options model, registers a listener on it, allows
 * public parameters, and lays out a tabbed pane with General and Borders tabs. Each tab holds a
 * sub-panel built on the same model instance. update() refreshes the two sub-panels, and print()
 * dumps the model's options.
 */
package com.ralletor.bg.core.psfix.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class PSFix_TOptionsPanel extends TGF_TAbstractOptionsPanel {
    public PSFix_TOptionsPanel() throws Exception {
        super(new PSFix_TOptionsModel());
        System.out.println("PSFix : PSFix_TOptionsPanel");

        // The cast expects the base panel to return the model created in the super call; both
        // sub-panels receive this reference.
        iPSFix_TOptionsModel = (PSFix_TOptionsModel) getModel();
        // The listener ignores every event it receives.
        iPSFix_TOptionsModel.addPropertyChangeListener(new ModelListener());
        iPSFix_TOptionsModel.setAllowPublicParameters(true);

        setLayout(new BorderLayout(5, 5));

        // Tabbed pane.
        //
        iTabbedPane = new BG_TTabbedPane();

        add(iTabbedPane, BorderLayout.CENTER);

        // General options.
        //
        JPanel lPanel = new JPanel();
        // Each tab is a transparent panel with 10-pixel padding. Its sub-panel sits in NORTH, so
        // it keeps its preferred height instead of stretching.
        lPanel.setOpaque(false);
        lPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        lPanel.setLayout(new BorderLayout(2, 2));
        iTabbedPane.addTab(Loc.translate("psfix.caption.general"), lPanel);
        iPSFix_TGeneralPanel = new PSFix_TGeneralPanel(iPSFix_TOptionsModel);
        lPanel.add(iPSFix_TGeneralPanel, BorderLayout.NORTH);

        // Borders options.
        //
        lPanel = new JPanel();
        lPanel.setOpaque(false);
        lPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        lPanel.setLayout(new BorderLayout(2, 2));
        iTabbedPane.addTab(Loc.translate("psfix.caption.borders"), lPanel);
        iPSFix_TBordersPanel = new PSFix_TBordersPanel(iPSFix_TOptionsModel);
        lPanel.add(iPSFix_TBordersPanel, BorderLayout.NORTH);
    }

    public void print() {
        iPSFix_TOptionsModel.print();
    }

    /**
     * Refreshes the General tab and then the Borders tab. This method does not call the model's
     * update.
     */
    public void update() {
        iPSFix_TGeneralPanel.update();
        iPSFix_TBordersPanel.update();
    }

    public void launch() {
    }

    public class ModelListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent aEvent) {
        }
    }

    JTabbedPane iTabbedPane;
    PSFix_TGeneralPanel iPSFix_TGeneralPanel;
    PSFix_TBordersPanel iPSFix_TBordersPanel;
    PSFix_TOptionsModel iPSFix_TOptionsModel;

    static {
        Loc.addDatabase("psfix");
    }
}
