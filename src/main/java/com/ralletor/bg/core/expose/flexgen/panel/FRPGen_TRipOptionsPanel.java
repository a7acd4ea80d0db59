/*
 * Builds a tabbed options panel over one FRPGen_TRipOptionsModel: the constructor creates general,
 * master-select and master-layout sub-panels that share that model and puts each on its own tab.
 * update() refreshes the sub-panels in the order general, layout, select, and turns any failure
 * into an error message instead of passing it on. launch() calls the sub-panels in the order
 * select, general, layout.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMasterLayoutPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMastersSelectPanel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

    /**
     * Here is where we manage and display one to many options panels.
     * Each option panel has its own special panel and model.
     *
     */
    public class FRPGen_TRipOptionsPanel extends TGF_TAbstractOptionsPanel {

        /** To satisfy Serializable */
        private static final long serialVersionUID = 1L;

        /**
         * Constructor with a model
         * @param model FRPGen_TRipOptionsModel
         */
        public FRPGen_TRipOptionsPanel(FRPGen_TRipOptionsModel model) {
            super(model);
            // Both databases are registered before any sub-panel is built, because the general
            // panel's constructor already calls Loc.translate for its border titles.
            Loc.addDatabase("FRPGen");
            Loc.addDatabase("tgc");
            iTabGroup = new JTabbedPane();

            // one tab for each panel
            iSelectPanel = new TGC_TMastersSelectPanel(model, iTabGroup);            
            // All three sub-panels receive the same model instance, so they read and write one
            // shared set of options.
            iGeneralPanel = new FRPGen_TRipGeneralPanel(model);
            iLayoutPanel = new TGC_TMasterLayoutPanel(model);

            // layout panel on panel
            layoutOnPanel();

            TGFS_TDBG.Type(2, " FRPGen_TRipOptionsPanel: Construction done.");
        }

        /**
         * Default constructor that starts from a fresh, empty model.
         */
        public FRPGen_TRipOptionsPanel() {
            this(new FRPGen_TRipOptionsModel());
        }

        /** Here is where we layout the panels that may appear in the panel 
         * (i.e. each panel has its own tab)
         */
        private void layoutOnPanel() {
            // general tab
            JPanel tab = new JPanel(new BorderLayout());
            tab.setBorder(new EmptyBorder(5, 5, 5, 5));
            tab.setOpaque(false);
            tab.add("Center", iGeneralPanel);
            // Tabs are added in the order general, select, layout, so the general tab comes first.
            iTabGroup.addTab(Loc.translate("tgc.tab.general"), null, tab, "General Options");

            // select tab
            JPanel tab2 = new JPanel(new BorderLayout());
            tab2.setBorder(new EmptyBorder(5, 5, 5, 5));
            tab2.setOpaque(false);
            tab2.add("Center", iSelectPanel);
            iTabGroup.addTab(TGC_TMastersSelectPanel.CaptionForTab(0), tab2);

            // layout tab
            JPanel tab3 = new JPanel(new BorderLayout());
            tab3.setBorder(new EmptyBorder(5, 5, 5, 5));
            tab3.setOpaque(false);
            tab3.add("Center", iLayoutPanel);
            iTabGroup.addTab(TGC_TMasterLayoutPanel.CaptionForTab(), tab3);

            // add the tabbedpane to my own panel
            this.setLayout(new BorderLayout());
            // The tabbed pane fills the whole panel through BorderLayout's center.
            this.add("Center", iTabGroup);
        }

        /**
         * Updates the panel(s).
         */
        public void update() {
            TGFS_TDBG.Type(2, " FRPGen_TRipOptionsPanel: Update started.");
            try {
                // The general panel runs first and is the one that can throw the dispatcher and
                // FastRip exceptions; if it throws, the layout and select updates for this call
                // are skipped.
                iGeneralPanel.update();
                iLayoutPanel.update();              
                iSelectPanel.update();
                
            } catch (TGC_EDispatcherNotRunning dnre) {
                dnre.printStackTrace();
                // The output name and mnemonic form the message text, and the dispatcher node and
                // info port are passed as message arguments.
                Msg.error(this, "Dispatcher " + getModel().getOutputName() + ": " + dnre.getMnemonic(), new Object[]{dnre.getDispatcherNode(), dnre.getInfoPort()});
            } catch (TGC_EFripInfoException fie) {
                fie.printStackTrace();
                // The failing config key and the reason are passed as the message arguments.
                Msg.error(this, fie.getMnemonic(), new Object[]{fie.getKey(), fie.getReason()});
            } catch (Throwable e) {
                e.printStackTrace();
                // Catching Throwable means no error, including runtime ones, escapes update to the
                // caller.
                Msg.error(this, "FRPGen_TRipOptionsPanel.update:" + e.toString(), new Object[0]);
            }

            TGFS_TDBG.Type(2, " FRPGen_TRipOptionsPanel: Update done.");
        }

        /**
         * Launch routine
         */
        public void launch() {
            try {
                // An exception from one launch skips the later ones and is only printed, not shown
                // to the user.
                iSelectPanel.launch();
                iGeneralPanel.launch();
                iLayoutPanel.launch();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Members
        //
        protected TGC_TMastersSelectPanel iSelectPanel;
        protected FRPGen_TRipGeneralPanel iGeneralPanel;
        protected FRPGen_TRipOutputPanel iOutputPanel;
        protected TGC_TMasterLayoutPanel iLayoutPanel;
        protected JTabbedPane iTabGroup; //The TabbedPanel containing everything
    }
