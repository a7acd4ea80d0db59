/*
 * Builds the Swing panel of workaround options for an output-options model and picks a variant
 * from the model's output type. Each layer's constructor adds its rows to one GridBagLayout panel
 * inside a scroll pane, and getGridY places new rows below the existing ones: the base row first,
 * then the general rows, then the type-specific rows and a bottom filler. Most controls are
 * TGC_TCheckBox or TGC_TTextField objects built with the model and an option key. update() runs
 * through the class chain to refresh them, then recomputes which controls are enabled from other
 * options. Between updates, property change listeners on the model re-run those enable rules.
 */
package com.ralletor.bg.core.apdlout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;

/**
 * Base layer: holds the model, the shared options panel and the single limitfilenamesize checkbox;
 * subclasses add rows to iOptionsPanel only after this constructor has finished.
 */
public class APDL_TWorkAroundPanel extends JPanel {
    /**
     * Every row uses these margins: 0 top, 5 left, 2 bottom and 1 right pixels.
     */
    private static final Insets DEFAULT_INSETS = new Insets(0, 5, 2, 1);
    /**
     * Shared by the base and every nested panel; each control is created with this model and its
     * own option key.
     */
    protected APDL_TOptionsModel iModel;
    /**
     * Grid panel that every layer adds rows to; it is the scroll pane's view, so a long option
     * list scrolls instead of stretching the titled border.
     */
    protected JPanel iOptionsPanel;
    private TGC_TCheckBox iChB_limitFilenameSize;

    /**
     * Leaves iModel null and builds no children; createPanel uses such an instance only as the
     * enclosing object that the inner EPS, PDF and PS classes require.
     */
    private APDL_TWorkAroundPanel() {
    }

    /**
     * Runs the base initialize before any subclass constructor body, so the limitfilenamesize row
     * is always at grid row 0 when subclasses call getGridY.
     */
    protected APDL_TWorkAroundPanel(APDL_TOptionsModel iModel){
        super();
        this.iModel = iModel;
        // initialize is private, so this call always reaches the base version, even though
        // subclasses declare private methods of the same name.
        this.initialize();
    }

    /**
     * Maps the output type to a panel: "EPS" to EPSWorkAroundPanel, "PDF" or "PDFX" to
     * PDFWorkAroundPanel, "PS" or "Print" to PSWorkAroundPanel. The comparisons are
     * case-sensitive, and any other value, including null, returns null, so callers must check the
     * result.
     */
    public static APDL_TWorkAroundPanel createPanel(APDL_TOptionsModel iModel) {
        String type = iModel.getAPDLOutputType();
        if ("EPS".equals(type)) {
            // The EPS, PDF and PS panels are non-static inner classes and need an outer instance;
            // an empty panel from the private constructor fills that role and is not used for
            // anything else.
            return new APDL_TWorkAroundPanel().new EPSWorkAroundPanel(iModel);
        }
        if ("PDF".equals(type) || "PDFX".equals(type)) {
            return new APDL_TWorkAroundPanel().new PDFWorkAroundPanel(iModel);
        }
        if ("PS".equals(type) || "Print".equals(type)) {
            return new APDL_TWorkAroundPanel().new PSWorkAroundPanel(iModel);
        }
        return null;
    }

    /**
     * Sets up the titled border and the scroll pane, then places the limitfilenamesize checkbox in
     * row 0, spanning both grid columns.
     */
    private void initialize() {
        setLayout(new BorderLayout());
        setBorder(new TitledBorder(Loc.translate("apdlout.caption.workaround.workaround")));

        iOptionsPanel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        iOptionsPanel.setLayout(gridbag);
        iOptionsPanel.setBorder(null);
        
        // Each scroll bar appears only when the options panel is larger than the visible area in
        // that direction.
        JScrollPane iScrolPane = new JScrollPane();
        iScrolPane.setBorder(null);
        iScrolPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        iScrolPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        iScrolPane.setViewportView(iOptionsPanel);
        add(iScrolPane, BorderLayout.CENTER);
        
        int grid_y = 0;
        this.iChB_limitFilenameSize = new TGC_TCheckBox(iModel, Loc.translate("apdlout.ps.caption.workaround.limitfilenamesize"), "limitfilenamesize", false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = DEFAULT_INSETS;
        gbc.gridx = 0;
        gbc.gridy = grid_y;
        gbc.gridwidth = 2;
        // Only this base row gets horizontal weight and fill, so it takes the extra width and
        // stretches the checkbox; later rows keep their preferred size and anchor WEST.
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.iOptionsPanel.add(this.iChB_limitFilenameSize, gbc);
    }
    
    /**
     * Returns the first free row, one more than the largest gridy of any component in
     * iOptionsPanel. With only the base checkbox at row 0 it returns 1. After the general rows,
     * whose last row 5 holds both the suffix checkbox and its text field, it returns 6. On an
     * empty panel the starting value of -1 gives 0.
     */
    protected int getGridY() {
        GridBagLayout layout = (GridBagLayout) this.iOptionsPanel.getLayout();
        int grid_y = -1;
        for (int i = 0; i < this.iOptionsPanel.getComponentCount(); ++i) {
            Component currentComp = this.iOptionsPanel.getComponent(i);
            GridBagConstraints gbc = layout.getConstraints(currentComp);
            grid_y = Math.max(grid_y, gbc.gridy);
        }
        grid_y++;
        return grid_y;
    }

    public void launch() {
    }

    /**
     * Each subclass calls super.update() first, so refreshing starts at this row and moves down
     * through each layer.
     */
    public void update() {
        this.iChB_limitFilenameSize.update();
    }

    /**
     * Adds five general rows used by all three output types: four bound checkboxes and a suffix
     * checkbox paired with a text field. It also keeps two enable rules: resolveblackoverprint
     * follows UseColorManagement, and xfileoptimise is blocked while smartxfileoptimise is on.
     */
    protected static class GenWorkAroundPanel extends APDL_TWorkAroundPanel {
        private TGC_TCheckBox iChB_ignorevarnishes;
        /**
         * Protected so PSWorkAroundPanel can apply its own enable rule to this control after the
         * rule in this class.
         */
        protected TGC_TCheckBox iChB_resolveblackoverprint;
        private TGC_TCheckBox iChB_xfileoptimise;
        private TGC_TCheckBox iChB_smartxfileoptimise;
        /**
         * A plain JCheckBox not bound to any option; its checked state comes from whether the
         * pantonesuffix text is non-empty, and toggling it writes that option through
         * SuffixListener.
         */
        private JCheckBox iChB_pantonesuffix;
        private TGC_TTextField iTF_pantonesuffix;

        public GenWorkAroundPanel(APDL_TOptionsModel iModel) {
            super(iModel);
            // Reacts only to UseColorManagement and smartxfileoptimise changes, re-running the
            // matching enable rule.
            this.iModel.addPropertyChangeListener(new GenChangeListener());
            this.initialize();
        }

        private void initialize() {
            
            // ignore varnishes
            int grid_y = this.getGridY();
            // getGridY returns 1 here because the base constructor has already placed row 0, so
            // these five rows occupy rows 1 to 5.
            this.iChB_ignorevarnishes = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.workaround.ignoreVarnish"), "ignorevarnishes", false);
            GridBagConstraints gbc_ignorevarnishes = new GridBagConstraints();
            gbc_ignorevarnishes.insets = DEFAULT_INSETS;
            gbc_ignorevarnishes.gridx = 0;
            gbc_ignorevarnishes.gridy = grid_y;
            gbc_ignorevarnishes.gridwidth = 2;
            gbc_ignorevarnishes.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_ignorevarnishes, gbc_ignorevarnishes);
            grid_y++;
            
            // Resolve pure black overprint
            this.iChB_resolveblackoverprint = new TGC_TCheckBox(iModel, Loc.translate("apdlout.ps.caption.workaround.resPureblack"), "resolveblackoverprint", false);
            GridBagConstraints gbc_resolveblackoverprint = new GridBagConstraints();
            gbc_resolveblackoverprint.insets = DEFAULT_INSETS;
            gbc_resolveblackoverprint.gridx = 0;
            gbc_resolveblackoverprint.gridy = grid_y;
            gbc_resolveblackoverprint.gridwidth = 2;
            gbc_resolveblackoverprint.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_resolveblackoverprint, gbc_resolveblackoverprint);
            grid_y++;
            
            // xfileoptimise
            this.iChB_xfileoptimise = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.workaround.xfileoptimise"), "xfileoptimise", false);
            GridBagConstraints gbc_xfileoptimise = new GridBagConstraints();
            gbc_xfileoptimise.insets = DEFAULT_INSETS;
            gbc_xfileoptimise.gridx = 0;
            gbc_xfileoptimise.gridy = grid_y;
            gbc_xfileoptimise.gridwidth = 2;
            gbc_xfileoptimise.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_xfileoptimise, gbc_xfileoptimise);
            grid_y++;
            
            // smartxfileoptimise
            this.iChB_smartxfileoptimise = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.workaround.smartxfileoptimise"), "smartxfileoptimise", false);
            GridBagConstraints gbc_smartxfileoptimise = new GridBagConstraints();
            gbc_smartxfileoptimise.insets = DEFAULT_INSETS;
            gbc_smartxfileoptimise.gridx = 0;
            gbc_smartxfileoptimise.gridy = grid_y;
            gbc_smartxfileoptimise.gridwidth = 2;
            gbc_smartxfileoptimise.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_smartxfileoptimise, gbc_smartxfileoptimise);
            grid_y++;

            // pantonesuffix
            this.iChB_pantonesuffix = new JCheckBox();
            this.iChB_pantonesuffix.setText(Loc.translate("apdlout.ps.caption.workaround.pantonesuffix"));
            this.iChB_pantonesuffix.addActionListener(new SuffixListener());
            GridBagConstraints gbc_pantonesuffix = new GridBagConstraints();
            gbc_pantonesuffix.insets = DEFAULT_INSETS;
            gbc_pantonesuffix.gridx = 0;
            gbc_pantonesuffix.gridy = grid_y;
            gbc_pantonesuffix.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_pantonesuffix, gbc_pantonesuffix);
            // Bound to the pantonesuffix option; it sits in column 1 of the same row as the
            // checkbox, which unlike the other rows does not span both columns.
            this.iTF_pantonesuffix = new TGC_TTextField(this.iModel, "pantonesuffix");
            this.iTF_pantonesuffix.setColumns(5);
            String name = this.iChB_pantonesuffix.getText();
            // The field's display name is the checkbox caption with its last character removed; a
            // caption with no characters would make substring throw.
            this.iTF_pantonesuffix.setDisplayName(name.substring(0, name.length() - 1));
            GridBagConstraints gbc_pantonesuffixTF = new GridBagConstraints();
            gbc_pantonesuffixTF.insets = DEFAULT_INSETS;
            gbc_pantonesuffixTF.gridx = 1;
            gbc_pantonesuffixTF.gridy = grid_y;
            gbc_pantonesuffixTF.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iTF_pantonesuffix, gbc_pantonesuffixTF);
            grid_y++;
        }

        @Override
        public void update() {
            // Order matters: the base row refreshes first, then the general controls, and the
            // suffix checkbox can be derived only after the text field has refreshed.
            super.update();
            this.iChB_ignorevarnishes.update();
            this.iChB_xfileoptimise.update();
            this.iChB_smartxfileoptimise.update();
            this.iTF_pantonesuffix.update();
            String value = this.iTF_pantonesuffix.getText();
            // The checkbox is checked only when the suffix text is non-null and non-empty; for
            // example, "" leaves it unchecked and the field disabled.
            this.iChB_pantonesuffix.setSelected(value != null && value.length() > 0);
            this.iTF_pantonesuffix.setEnabled(this.iChB_pantonesuffix.isSelected());
            // The enable rules run last, so they act on controls that have already been refreshed.
            this.updateResolverOptions();
            this.setOptionOptimise();
        }

        private void updateResolverOptions() {
            // Enabled only when UseColorManagement holds Boolean true; a null option disables it.
            // The control is refreshed after its enabled state is set.
            Boolean bolAux = (Boolean) this.iModel.getOption("UseColorManagement");
            this.iChB_resolveblackoverprint.setEnabled(bolAux != null && bolAux.booleanValue());
            this.iChB_resolveblackoverprint.update();
        }
        
        private void setOptionOptimise() {
            Boolean bolAux = (Boolean) this.iModel.getOption("smartxfileoptimise");
            // Enabled unless smartxfileoptimise is Boolean true; a null value counts as off, so
            // xfileoptimise stays usable.
            this.iChB_xfileoptimise.setEnabled(bolAux == null || !bolAux.booleanValue());
        }

        private class SuffixListener implements ActionListener {
            /**
             * Enables the text field to match the checkbox, then writes the field's text to
             * pantonesuffix. When the box is unchecked or the text is null it writes "", so
             * unchecking clears the option.
             */
            public void actionPerformed(ActionEvent e) {
                GenWorkAroundPanel.this.iTF_pantonesuffix.setEnabled(GenWorkAroundPanel.this.iChB_pantonesuffix.isSelected());
                String name = GenWorkAroundPanel.this.iTF_pantonesuffix.getText();
                if (name == null || !GenWorkAroundPanel.this.iChB_pantonesuffix.isSelected()) {
                    name = "";
                }
                GenWorkAroundPanel.this.iModel.setOption("pantonesuffix", name);
            }
        }

        private class GenChangeListener implements PropertyChangeListener {

			public void propertyChange(PropertyChangeEvent event) {
				String name = event.getPropertyName();
				// Other property names are ignored here; the subclass listeners on the same model
				// handle their own options.
				if ("UseColorManagement".equals(name)) {
                    GenWorkAroundPanel.this.updateResolverOptions();
                } else if ("smartxfileoptimise".equals(name)) {
                    GenWorkAroundPanel.this.setOptionOptimise();
                }
			}
        }
    }

    /**
     * Adds the nohair and allowtechnical rows below the general rows, then a vertical filler; it
     * has no enable rules of its own.
     */
    public class EPSWorkAroundPanel extends APDL_TWorkAroundPanel.GenWorkAroundPanel {
        private TGC_TCheckBox iChB_suppressHairlines;
        private TGC_TCheckBox iChB_allowtechnical;

        public EPSWorkAroundPanel(APDL_TOptionsModel iModel) {
            super(iModel);
            // Runs after the base and general initializers, so getGridY returns 6 and the rows
            // land at 6 and 7, with the filler at 8.
            this.initialize();
        }

        private void initialize() {
            
            // nohair
            int grid_y = this.getGridY();
            this.iChB_suppressHairlines = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.workaround.suppressHairlines"), "nohair", false);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = DEFAULT_INSETS;
            gbc.gridx = 0;
            gbc.gridy = grid_y;
            gbc.gridwidth = 2;
            gbc.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_suppressHairlines, gbc);
            grid_y++;
            
            // allowtechnical
            this.iChB_allowtechnical = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.workaround.allowtechnicalinks"), "allowtechnical", false);
            GridBagConstraints gbc_allowtechnical = new GridBagConstraints();
            gbc_allowtechnical.insets = DEFAULT_INSETS;
            gbc_allowtechnical.gridx = 0;
            gbc_allowtechnical.gridy = grid_y;
            gbc_allowtechnical.gridwidth = 2;
            gbc_allowtechnical.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_allowtechnical, gbc_allowtechnical);
            grid_y++;
            
            // gluelayer
            GridBagConstraints gbc_filler_panel = new GridBagConstraints();
            gbc_filler_panel.gridx = 0;
            gbc_filler_panel.gridy = grid_y;
            // The empty filler panel in the last row takes all extra vertical space, keeping the
            // option rows packed at the top of the scroll view.
            gbc_filler_panel.weighty = 1.0;
            this.iOptionsPanel.add(new JPanel(), gbc_filler_panel);
        }

        @Override
        public void update() {
            // Refreshes both layers above first, then this class's two checkboxes.
            super.update();
            this.iChB_suppressHairlines.update();
            this.iChB_allowtechnical.update();
        }
    }

    /**
     * Adds the splitpages, includescreens and computeinkcoverage rows and a filler. It keeps two
     * enable rules: splitpages follows whether pagelist is set, and includescreens follows
     * pdfversion, dgc and screendgc.
     */
    public class PDFWorkAroundPanel extends APDL_TWorkAroundPanel.GenWorkAroundPanel {
        private TGC_TCheckBox iChB_splitpages;
        private TGC_TCheckBox iChB_screens;
        private TGC_TCheckBox iChB_computeInkCoverage;

        public PDFWorkAroundPanel(APDL_TOptionsModel iModel) {
            super(iModel);
            // A second listener on the same model, alongside the GenChangeListener registered by
            // the superclass constructor; the two handle different property names.
            this.iModel.addPropertyChangeListener(new PDFChangeListener());
            initialize();
        }

        private void initialize() {
        	
            // split pages
            int grid_y = this.getGridY();
            // getGridY returns 6 here, so the three rows occupy 6 to 8 and the filler takes row 9.
            this.iChB_splitpages = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.workaround.splitpages"), "splitpages", false);
            GridBagConstraints gdb_splitpages = new GridBagConstraints();
            gdb_splitpages.insets = DEFAULT_INSETS;
            gdb_splitpages.gridx = 0;
            gdb_splitpages.gridy = grid_y;
            gdb_splitpages.gridwidth = 2;
            gdb_splitpages.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_splitpages, gdb_splitpages);
            grid_y++;
            
            // Include Screens
            this.iChB_screens = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.pdf.caption.general.includescreens"), "includescreens", false);
            GridBagConstraints gbc_screens = new GridBagConstraints();
            gbc_screens.insets = DEFAULT_INSETS;
            gbc_screens.gridx = 0;
            gbc_screens.gridy = grid_y;
            gbc_screens.gridwidth = 2;
            gbc_screens.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_screens, gbc_screens);
            grid_y++;

            // compute ink coverage
            this.iChB_computeInkCoverage = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.workaround.computeinkcoverage"), "computeinkcoverage", false);
            GridBagConstraints gbc_computeInkCoverage = new GridBagConstraints();
            gbc_computeInkCoverage.insets = DEFAULT_INSETS;
            gbc_computeInkCoverage.gridx = 0;
            gbc_computeInkCoverage.gridy = grid_y;
            gbc_computeInkCoverage.gridwidth = 2;
            gbc_computeInkCoverage.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_computeInkCoverage, gbc_computeInkCoverage);
            grid_y++;

            GridBagConstraints gbc_filler_panel = new GridBagConstraints();
            gbc_filler_panel.gridx = 0;
            gbc_filler_panel.gridy = grid_y;
            gbc_filler_panel.weighty = 1.0;
            this.iOptionsPanel.add(new JPanel(), gbc_filler_panel);
        }

        @Override
        public void update() {
            super.update();
            this.iChB_splitpages.update();
            updateIncludeScreens();
            this.iChB_computeInkCoverage.update();
            // setOptionsEnabled runs after the refresh, so the enabled state of splitpages matches
            // the current pagelist option.
            this.setOptionsEnabled();
        }
        
        /**
         * Decides whether includescreens is usable: pdfversion must be present and not 10, and the
         * user must not have set screendgc or dgc. A string counts as set when it is non-null,
         * non-empty and not "<None>". For example, pdfversion 10 disables the box whatever the
         * strings hold, while any other pdfversion with dgc "<None>" and screendgc nil enables it.
         */
        private void updateIncludeScreens() {
            String screenDgc = null;
            // Nil options are skipped before reading, so the String cast applies only to options
            // that hold a value.
            if (!this.iModel.isOptionNil("screendgc")) {
                screenDgc = (String) this.iModel.getOption("screendgc");
            }
            boolean screenDgcIsSetByUser = screenDgc != null && screenDgc.length() > 0 && screenDgc.compareTo("<None>") != 0;

            String dgc = null;
            if (!this.iModel.isOptionNil("dgc")) {
                dgc = (String) this.iModel.getOption("dgc");
            }
            boolean dgcIsSetByUser = dgc != null && dgc.length() > 0 && dgc.compareTo("<None>") != 0;
            
            // Read without a nil check; a null result disables the checkbox through
            // isVersionValidForOption.
            BG_TUInt32 pdfVersion = (BG_TUInt32) this.iModel.getOption("pdfversion");
            boolean isVersionValidForOption = (pdfVersion != null && pdfVersion.intValue() != 10);
            
            this.iChB_screens.setEnabled(isVersionValidForOption && !screenDgcIsSetByUser && !dgcIsSetByUser);
            this.iChB_screens.update();
        }

        protected void setOptionsEnabled() {
            // splitpages is enabled only while pagelist is nil.
            boolean bolAux = this.iModel.isOptionNil("pagelist"); // only when not set by user
            this.iChB_splitpages.setEnabled(bolAux);
        }

        public class PDFChangeListener implements PropertyChangeListener {
			public void propertyChange(PropertyChangeEvent event) {

				String name = event.getPropertyName();

				// A pagelist change re-runs the splitpages rule; a pdfversion, dgc or screendgc
				// change re-runs the includescreens rule; any other name is ignored here.
				if ("pagelist".equals(
				        name)) {
					setOptionsEnabled();
				} else if ("pdfversion".equals(name) || "dgc".equals(name) || "screendgc".equals(name)){
					updateIncludeScreens();
				}
			}
        }
    }

    /**
     * Adds nine rows, from nohair to forceblackoverprint, and then a filler. Its enable rules are
     * driven by outputtype, bitmapmode and pagelist.
     */
    public class PSWorkAroundPanel extends APDL_TWorkAroundPanel.GenWorkAroundPanel {
        private TGC_TCheckBox iChB_suppressHairlines;
        private TGC_TCheckBox iChB_splitpages;
        private TGC_TCheckBox iChB_imageToPaperEdge;
        private TGC_TCheckBox iChB_avoidTab;
        private TGC_TCheckBox iChB_pathClipping;
        private TGC_TCheckBox iChB_mapSpot;
        private TGC_TCheckBox iChB_omitProcess;
        private TGC_TCheckBox iChB_multi;
        private TGC_TCheckBox iChB_forceBlackOverprint;

        public PSWorkAroundPanel(APDL_TOptionsModel iModel) {
            super(iModel);
            // This listener handles only outputtype; changes to bitmapmode or pagelist reach these
            // controls at the next update().
            this.iModel.addPropertyChangeListener(new PSChangeListener());
            this.initialize();
        }

        private void initialize() {
            
            // nohair
            int grid_y = getGridY();
            // getGridY returns 6 here, so the nine rows occupy 6 to 14 and the filler takes row
            // 15.
            this.iChB_suppressHairlines = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.workaround.suppressHairlines"), "nohair", false);
            GridBagConstraints gbc_nohair = new GridBagConstraints();
            gbc_nohair.insets = DEFAULT_INSETS;
            gbc_nohair.gridx = 0;
            gbc_nohair.gridy = grid_y;
            gbc_nohair.gridwidth = 2;
            gbc_nohair.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_suppressHairlines, gbc_nohair);
            grid_y++;
            
            // splitpages
            this.iChB_splitpages = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.workaround.splitpages"), "splitpages", false);
            GridBagConstraints gdb_splitpages = new GridBagConstraints();
            gdb_splitpages.insets = DEFAULT_INSETS;
            gdb_splitpages.gridx = 0;
            gdb_splitpages.gridy = grid_y;
            gdb_splitpages.gridwidth = 2;
            gdb_splitpages.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_splitpages, gdb_splitpages);
            grid_y++;
            
            // image to paperedge
            this.iChB_imageToPaperEdge = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.other.imageToPaperEdge"), "imagetopaperedge", false);
            GridBagConstraints gdb_imageToPaperEdge = new GridBagConstraints();
            gdb_imageToPaperEdge.insets = DEFAULT_INSETS;
            gdb_imageToPaperEdge.gridx = 0;
            gdb_imageToPaperEdge.gridy = grid_y;
            gdb_imageToPaperEdge.gridwidth = 2;
            gdb_imageToPaperEdge.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_imageToPaperEdge, gdb_imageToPaperEdge);
            grid_y++;
            
            // avoid tabular number problem
            this.iChB_avoidTab = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.workaround.avoidTabularNumberProblem"), "notabular", false);
            GridBagConstraints gdb_avoidTab = new GridBagConstraints();
            gdb_avoidTab.insets = DEFAULT_INSETS;
            gdb_avoidTab.gridx = 0;
            gdb_avoidTab.gridy = grid_y;
            gdb_avoidTab.gridwidth = 2;
            gdb_avoidTab.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_avoidTab, gdb_avoidTab);
            grid_y++;
            
            // Disable path clipping
            this.iChB_pathClipping = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.workaround.disablePathClipping"), "disablepathclipping", false);
            GridBagConstraints gdb_pathClipping = new GridBagConstraints();
            gdb_pathClipping.insets = DEFAULT_INSETS;
            gdb_pathClipping.gridx = 0;
            gdb_pathClipping.gridy = grid_y;
            gdb_pathClipping.gridwidth = 2;
            gdb_pathClipping.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_pathClipping, gdb_pathClipping);
            grid_y++;
            
            // MapSpotColorsToCMYK
            this.iChB_mapSpot = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.workaround.mapSpotColorToCMYK"), "mapspot2cmyk", false);
            GridBagConstraints gbc_iChB_mapSpot = new GridBagConstraints();
            gbc_iChB_mapSpot.insets = DEFAULT_INSETS;
            gbc_iChB_mapSpot.gridx = 0;
            gbc_iChB_mapSpot.gridy = grid_y;
            gbc_iChB_mapSpot.gridwidth = 2;
            gbc_iChB_mapSpot.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_mapSpot, gbc_iChB_mapSpot);
            grid_y++;
            
            // omit process colorants
            this.iChB_omitProcess = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.workaround.omitProcessForCMYK"), "noprocess", false);
            GridBagConstraints gbc_iChB_omitProcess = new GridBagConstraints();
            gbc_iChB_omitProcess.insets = DEFAULT_INSETS;
            gbc_iChB_omitProcess.gridx = 0;
            gbc_iChB_omitProcess.gridy = grid_y;
            gbc_iChB_omitProcess.gridwidth = 2;
            gbc_iChB_omitProcess.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_omitProcess, gbc_iChB_omitProcess);
            grid_y++;
            
            // multi
            this.iChB_multi = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.workaround.multi"), "multi", false);
            GridBagConstraints gbc_multi = new GridBagConstraints();
            gbc_multi.insets = DEFAULT_INSETS;
            gbc_multi.gridx = 0;
            gbc_multi.gridy = grid_y;
            gbc_multi.gridwidth = 2;
            gbc_multi.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_multi, gbc_multi);
            grid_y++;
            
            // force black overprint
            this.iChB_forceBlackOverprint = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.ps.caption.workaround.forceBlackOverprint"), "forceblackoverprint", false);
            GridBagConstraints gbc_forceblackoverprint = new GridBagConstraints();
            gbc_forceblackoverprint.insets = DEFAULT_INSETS;
            gbc_forceblackoverprint.gridx = 0;
            gbc_forceblackoverprint.gridy = grid_y;
            gbc_forceblackoverprint.gridwidth = 2;
            gbc_forceblackoverprint.anchor = GridBagConstraints.WEST;
            this.iOptionsPanel.add(this.iChB_forceBlackOverprint, gbc_forceblackoverprint);
            grid_y++;
            
            // gluelayer
            GridBagConstraints gbc_filler_panel = new GridBagConstraints();
            gbc_filler_panel.gridx = 0;
            gbc_filler_panel.gridy = grid_y;
            gbc_filler_panel.weighty = 1.0;
            this.iOptionsPanel.add(new JPanel(), gbc_filler_panel);
        }

        @Override
        public void update() {
            super.update();
            this.iChB_suppressHairlines.update();
            this.iChB_splitpages.update();
            this.iChB_imageToPaperEdge.update();
            this.iChB_avoidTab.update();
            this.iChB_pathClipping.update();
            this.iChB_mapSpot.update();
            this.iChB_omitProcess.update();
            this.iChB_multi.update();
            this.iChB_forceBlackOverprint.update();
            // Runs after super.update, so its rule for resolveblackoverprint replaces the
            // UseColorManagement rule that the general layer has just applied.
            this.setOptionsEnabled();
        }

        protected void setOptionsEnabled() {
            Object outputType = this.iModel.getOption("outputtype");
            // The mapspot2cmyk and noprocess rows are disabled when outputtype is nil or equals
            // "deviceN", and enabled for any other value.
            boolean bolAux = (this.iModel.isOptionNil("outputtype") || "deviceN".equals(outputType));
            this.iChB_mapSpot.setEnabled(!bolAux);
            
            this.iChB_omitProcess.setEnabled(!bolAux);
            
            // Enabled for any outputtype except "sep", including a missing one, since
            // "sep".equals(null) is false. A later UseColorManagement change re-applies the
            // general rule through GenChangeListener.
            this.iChB_resolveblackoverprint.setEnabled(!"sep".equals(this.iModel.getOption("outputtype")));
            Boolean bitmapMode = (Boolean) this.iModel.getOption("bitmapmode");
            // Enabled unless bitmapmode is Boolean true; a null value leaves the
            // disablepathclipping checkbox enabled.
            this.iChB_pathClipping.setEnabled(bitmapMode == null || !bitmapMode.booleanValue());
            bolAux = this.iModel.isOptionNil("pagelist"); // only when not set by user
            this.iChB_splitpages.setEnabled(bolAux);
        }

        public class PSChangeListener implements PropertyChangeListener {
            public void propertyChange(PropertyChangeEvent event) {

                String name = event.getPropertyName();

                // Only outputtype is handled here; GenChangeListener on the same model handles
                // UseColorManagement and smartxfileoptimise.
                if ("outputtype".equals(
                        name )) {
                    setOptionsEnabled();
                }
            }
        }
    }
}
