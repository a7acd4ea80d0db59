/*
 * Builds a tabbed options panel whose output, separations, colour management and merge subpanels
 * all share one FlexProof options model. The constructor loads the localization databases, creates
 * the subpanels and registers a listener for the Composite option, then lays out the tabs. Callers
 * run update to bring the subpanels and the tab visibility into line with the model, and launch to
 * initialize the output, separations and merge panels. The listener adjusts the separate-proof
 * controls of the separations panel each time Composite changes.
 */
package com.ralletor.bg.core.proof.flexproof.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class FlexProof_TExpOptionsPanel extends TGF_TAbstractOptionsPanel {
    protected JTabbedPane iTabGroup;

    protected FlexProof_TOutputPanel iOutputPanel;
    protected FlexProof_TSeparationsPanel  iSeparationsPanel;
    protected FlexProof_TColorManPanel iColorManagement;
    protected TGC_TMergePanel iMergePanel;
    protected FlexProof_TOptionsModel iModel;



    /**  
     * Constructor
     */
    public FlexProof_TExpOptionsPanel() {
        super(new FlexProof_TOptionsModel());
        // The model given to the superclass is read back and cast, so every subpanel receives the
        // concrete options model type.
        iModel=(FlexProof_TOptionsModel)getModel();
        // These databases are registered before layoutOnPanel, which translates the tab captions
        // through Loc.
        Loc.addDatabase("FlexProof");
        Loc.addDatabase("FRPProof");
        Loc.addDatabase("imposesm");


        //create output panel
        iOutputPanel = new FlexProof_TOutputPanel(iModel);

        //create separations panel
        iSeparationsPanel = new FlexProof_TSeparationsPanel(iModel);

        // Create merge panel
        iMergePanel = new TGC_TMergePanel(iModel);

        iColorManagement = new FlexProof_TColorManPanel(iModel);


        // Create Tab Group
        iTabGroup = new JTabbedPane();

        //keeps the separations panel in step with the Composite option
        Changelist mylist = new Changelist();
        // The listener is registered only for changes to the property named Composite.
        iModel.addPropertyChangeListener("Composite", mylist );

        layoutOnPanel();
    } // Constructor


    /**  
     * Layout on the panel
     */
    private void layoutOnPanel() {
        setOpaque(false);
        GridBagLayout gb    = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        this.setLayout(gb);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 10.0;
        gbc.weighty = 10.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;

        // The tab group is the panel's only child and fills it in both directions.
        gb.setConstraints(iTabGroup, gbc);
        add(iTabGroup);

        // add the output tab
        JPanel output = new JPanel();
        output.setOpaque(false);
        GridBagLayout gbout = new GridBagLayout();
        GridBagConstraints gbcout = new GridBagConstraints();
        output.setLayout(gbout);
        gbcout.gridx = 0;
        gbcout.gridy = 0;
        gbcout.gridheight = 2;
        gbcout.weightx = 0.5;
        gbcout.weighty = 0.5;
        // The output panel fills only horizontally and is anchored north-west, so it keeps its
        // preferred height at the top of its tab.
        gbcout.fill = GridBagConstraints.HORIZONTAL;
        gbcout.anchor = GridBagConstraints.NORTHWEST;

        gbout.setConstraints(iOutputPanel, gbcout);
        output.add(iOutputPanel);

        // Tabs are added in a fixed order: output 0, separations 1, colour management 2 and merge
        // 3. The update method relies on the separations tab being at index 1.
        iTabGroup.addTab(Loc.translate("frpproof.output.caption.OUTPUT"), output);
        iTabGroup.addTab(Loc.translate("frpproof.tab.caption.SEPARATIONS"), iSeparationsPanel);
        iTabGroup.addTab(Loc.translate("frpproof.tab.caption.CMS"),  iColorManagement);
        iTabGroup.addTab(Loc.translate("frpproof.tab.caption.MERGE"), iMergePanel);
    } // layoutOnPanel


    /**  
     *    Updates the interface and writes associated options to the model
     */
    public void update () {
        try {
          // Exceptions from the output panel are discarded, so the remaining subpanels still
          // update.
          iOutputPanel.update();
        }
        catch (Exception ignore) {}

        // Colour management is enabled only when Mono reads "0"; any other value disables it.
        if(iModel.getOption("Mono").toString().equals("0")) {
            iColorManagement.setEnabledAll(true);
        } else {
            iColorManagement.setEnabledAll(false);
        }
        iColorManagement.update();
        try {
            iSeparationsPanel.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean showmerge = iModel.mergingEnabled();
        // A negative index means the merge tab is not currently shown.
        int tabindex = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
        if (showmerge && tabindex < 0) {
            // The tab is inserted at index 2, after separations, so index 1 still refers to the
            // separations tab.
            iTabGroup.insertTab("Merge Queue", null, iMergePanel, "", 2);
        }
        if (!showmerge && tabindex >= 0) {
            iTabGroup.removeTabAt(tabindex);
            // Hiding the tab also sets the Merge option to false in the model.
            iModel.setOption("Merge", Boolean.FALSE);
        }

        iMergePanel.update();

        // separations tab is only enabled when there are inputs
        if (iModel.getInputs().length == 0) {
            iTabGroup.setEnabledAt(1, false);
        }
        else {
            iTabGroup.setEnabledAt(1, true);
        }
    } // update

    /**
     * Initial settings and necessary stuff for launch
     */
    public void launch() {
        // Only these three subpanels are launched; the colour management panel is not.
        iOutputPanel.launch() ;
        iSeparationsPanel.launch();
        iMergePanel.launch();
    }

    /**
     * Updates visibility and enabled state of the separate proofs options
     * when the Composite option changes
     */
    private class Changelist implements PropertyChangeListener {
        public void propertyChange (PropertyChangeEvent evt ) {
            if (evt.getPropertyName().equals("Composite")) {
                // The cast assumes Composite holds a BG_TUInt32; any other type throws
                // ClassCastException.
                BG_TUInt32 composite = (BG_TUInt32)iModel.getOption("Composite") ;
                //disable panel elements if necessary
                boolean mergeEnabled = iModel.mergingEnabled() ;

                // The separate-proof controls are visible only while merging is enabled.
                iSeparationsPanel.setVisibleOnSeparateProofs(mergeEnabled) ;
                // For example, Composite 1 disables the controls, while 0 or any other value
                // enables them.
                if (composite.intValue() == 1) {
                    iSeparationsPanel.setEnabledOnSeparateProofs(false) ;
                } else {
                    iSeparationsPanel.setEnabledOnSeparateProofs(true) ;
                }
            }
        }
    }
}
