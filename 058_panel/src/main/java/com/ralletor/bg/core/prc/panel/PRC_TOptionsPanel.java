package com.ralletor.bg.core.prc.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTabbedPane;

/**
 * <p>
 * This class is a tab-paned Prc options panel.
 * </p>
 */
public class PRC_TOptionsPanel extends TGF_TAbstractOptionsPanel {
    /**
     * The model behind this panel.
     */
    private PRC_TOptionsModel iModel;

    /**
     * The tabbed pane for the options panels.
     */
    protected JTabbedPane iTabs;

    /**
     * The general options panel.
     */
    protected PRC_TGeneralPanel iGeneralPanel;

    /**
     * Constructor : Builds a Prc options panel with its own model.
     */
    public PRC_TOptionsPanel() throws Exception {
        // The model is created here and handed to the base class. The cast below relies on
        // getModel returning it.
        super(new PRC_TOptionsModel());

        // Must run before the tab caption below is translated.
        Loc.addDatabase("prc");

        // create the model
        iModel = (PRC_TOptionsModel) getModel();
        // This listener only reads the property name and has no effect.
        iModel.addPropertyChangeListener(new ModelListener());

        // create the options pane
        iTabs = new JTabbedPane();

        // the general section
        iGeneralPanel = new PRC_TGeneralPanel(iModel);
        iTabs.addTab(Loc.translate("prc.panel.caption.tabname.General"), iGeneralPanel);

        // create the layout
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);

        // add all tabs to in the panel
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(4, 4, 4, 4);
        // As the only component, any positive weights let the tabs fill the whole panel.
        gbc.weightx = 3;
        gbc.weighty = 3;
        gbl.addLayoutComponent(iTabs, gbc);
        add(iTabs);
    }

    /**
     * Update the panel.
     */
    public void update() {
        try {

            // Errors from the general panel are printed and not propagated to the caller.
            iGeneralPanel.update();
        } catch (Exception anException) {
            anException.printStackTrace();
        }
    }

    /**
     * Launch really the panel.
     */
    public void launch() {
        try {

            iGeneralPanel.launch();
        } catch (Exception anException) {
            anException.printStackTrace();
        }
    }

    /**
     * A change listener for the model. It currently takes no action on model changes.
     */
    public class ModelListener implements PropertyChangeListener {

        /**
         * Is called when a property in the model has changed.
         * 
         * @param anEvent
         *            is the event to process.
         */
        public void propertyChange(PropertyChangeEvent anEvent) {
            // The result is discarded.
            anEvent.getPropertyName();
        }
    }
}
