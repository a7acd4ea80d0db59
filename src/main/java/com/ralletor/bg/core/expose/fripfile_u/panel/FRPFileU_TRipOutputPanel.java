package com.ralletor.bg.core.expose.fripfile_u.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsModel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOutputPanel;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCompressionComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TResolutionPanel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;

import javax.swing.JPanel;

//
//   Handler for the individual RIP output model settings panel.
//

class FRPFileU_TRipOutputPanel extends FRPGen_TRipOutputPanel
{
	private static final long serialVersionUID = 1L;

	// Implementation data members.
    private FRPFileU_TResolutionPanel iResolutionPanel;

	private TGC_TCompressionComboBox      iCompComboBox;
    private TGC_TLabelFieldCardLayout     iCompPanel;

    //
    // Method:     Constructor
    //
    FRPFileU_TRipOutputPanel(FRPGen_TRipOptionsModel optionsmodel)
    {
        // The resolution panel built below reads getMergeModel() from this model in its
        // constructor.
        super(optionsmodel);

        // Store the global options model.
        iOptionsModel       = optionsmodel;

        // Construct the individual selectable fields.
        iResolutionPanel= new FRPFileU_TResolutionPanel(iOptionsModel);

        // Group with a line.
        BG_TGroup tTGroup;
        tTGroup = new BG_TGroup(TGC_TResolutionPanel.CaptionForLabel());
        tTGroup.add(iResolutionPanel);

        // Construct the compression fields.
        iCompComboBox    = new TGC_TCompressionComboBox(iOptionsModel);
        iCompPanel       = new TGC_TLabelFieldCardLayout(iCompComboBox);

        // Group with a line.
        BG_TGroup iCompGroup;
        iCompGroup = new BG_TGroup(TGC_TCompressionComboBox.CaptionForLabel());
        iCompGroup.add(iCompPanel);

        // Fill the tabpanes.
        JPanel tTab = this;
        
        tTab.setOpaque(false);
        GridBagLayout mgr = new GridBagLayout();
        GridBagConstraints spec = new GridBagConstraints();
        
        tTab.setLayout(mgr);
        spec.gridx = 0;
        spec.gridy = 0;
        spec.anchor = GridBagConstraints.NORTHWEST;
        // The configuration group spans rows 0 to 2 of column 0. It sits beside the resolution
        // group, the compression group and an empty filler in column 1.
        spec.gridheight = 3;
        mgr.setConstraints(iConfigurationGroup, spec);
        tTab.add(iConfigurationGroup);
        
        spec.gridx = 1;
        spec.gridy = 0;
        spec.anchor = GridBagConstraints.NORTHWEST;
        spec.fill = GridBagConstraints.HORIZONTAL;
        spec.gridheight = 1;
        mgr.setConstraints(tTGroup, spec);
        tTab.add(tTGroup);

        spec.gridy = 1;
        mgr.setConstraints(iCompGroup, spec);
        tTab.add(iCompGroup);

        spec.gridy = 2;
        JPanel WestHolder = new JPanel();
        WestHolder.setOpaque(false);
        mgr.setConstraints(WestHolder, spec);
        tTab.add(WestHolder);
        
        // gridy is still 2 and fill is still HORIZONTAL. With weightx 10, this filler in column 2
        // takes the extra width, so the groups stay on the left.
        spec.gridx = 2;
        spec.weightx = 10.0;
        spec.gridheight = 1;
        spec.fill = GridBagConstraints.HORIZONTAL;
        JPanel EastHolder = new JPanel();
        EastHolder.setOpaque(false);
        mgr.setConstraints(EastHolder, spec);
        tTab.add(EastHolder);

        // gridx 2 and weightx 10 carry over. With weighty 10, this filler in row 3 takes the extra
        // height, so the content stays at the top.
        spec.gridy = 3;
        spec.weighty = 10.0;
        spec.gridheight = 1;
        spec.fill = GridBagConstraints.VERTICAL;
        JPanel SouthHolder = new JPanel();
        SouthHolder.setOpaque(false);
        mgr.setConstraints(SouthHolder, spec);
        tTab.add(SouthHolder);

        // Done.
        TGFS_TDBG.Type(2, " FRPFile_s_TRipOutputPanel: Construction done.");
    }

    //
    // Method:     update
    // Task:       Update all dynamic fields in the panel.
    //
    public void update()
    throws TGC_EFripInfoException
    {
        // Start debug updating.
        TGFS_TDBG.Type(2, " FRPFileU_TRipOutputPanel: Update started.");

        super.update();
        // Without a current master, only the base update runs, and the fields below keep their
        // values. The resolution panel is updated first, and a failure there skips the
        // compression, plate size and source updates.
        if(this.iOptionsModel.getCurrMasterName() == null)
            return;

        // Basic model : Start update from here to 'narrow' down all
        // the possible combinations.
        iResolutionPanel.update();

        // Get the selected device.
        String device = iOptionsModel.getDevice();

        // Handle the compression seperately.
        iCompComboBox.update(device);

        // Show or hide the plate size.
        boolean iMerge = ((FRPFileU_TRipOptionsModel)iOptionsModel).mergingEnabled();
        // Plate size is visible only when the device supports merging. The cast relies on the
        // model being a FRPFileU_TRipOptionsModel, as FRPFileU_TRipOptionsPanel supplies.
        iConfigurationGroup.setVisiblePlateSize(iMerge);

        // BASIC MODEL : Even update this from here, no value in looking for
        // specific field changes triggering the update as we can use the
        // dispatcher queue to get the info.
        Hashtable tQueueSet = iOptionsModel.getDispatcherQueueSettings();
        if (tQueueSet.containsKey("Compression"))
        {
            String tCompress = (String)tQueueSet.get("Compression");
            // iDispatcherIcon here is this panel's inherited field. It is separate from the
            // private one that FRPFileU_TResolutionPanel sets.
            iCompPanel.update(iDispatcherIcon ,tCompress);
        }
        else
        {
            // No dispatcher setting, continue anyway.
            iCompPanel.update(TGC_TOptionSource.TICKET, "");
        }

        // End the debug trace.
        TGFS_TDBG.Type(2, " FRPFileU_TRipOutputPanel: Update done.");
    }

	public void launch() 
	{
		// Nothing to launch.
	}
}
