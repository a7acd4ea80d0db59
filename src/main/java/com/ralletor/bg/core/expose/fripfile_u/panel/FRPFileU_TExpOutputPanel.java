package com.ralletor.bg.core.expose.fripfile_u.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsModel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOutputPanel;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCompressionComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TResolutionPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;

import javax.swing.JPanel;

/**
 * Output panel with the configuration group, a resolution panel and a
 * compression combo box wrapped in a TLabelFieldCardLayout.
 */

public class FRPFileU_TExpOutputPanel extends FRPGen_TExpOutputPanel
{
  private static final long serialVersionUID = 1L;

    /** The resolution panel. */
    private FRPFileU_TResolutionPanel iResolutionPanel;
    /** The compression combo box. */
    private TGC_TCompressionComboBox iCompComboBox;
    /** TLabelFieldCardLayout for the iCompComboBox */
    private TGC_TLabelFieldCardLayout iCompPanel;

    public FRPFileU_TExpOutputPanel(FRPGen_TExpOptionsModel iOptionsModelIn)
    {
	super(iOptionsModelIn);
	
	iResolutionPanel = new FRPFileU_TResolutionPanel(iOptionsModelIn);
	BG_TGroup resolutionGroup = new BG_TGroup(TGC_TResolutionPanel.CaptionForLabel());
	resolutionGroup.add(iResolutionPanel);

	// The compression combo box is bound to the merge model of the options model, not to the
	// options model itself.
	iCompComboBox = new TGC_TCompressionComboBox(iOptionsModelIn.getMergeModel());
	iCompPanel = new TGC_TLabelFieldCardLayout(iCompComboBox);

	BG_TGroup compressionGroup = new BG_TGroup(TGC_TCompressionComboBox.CaptionForLabel());
	compressionGroup.add(iCompPanel);

	setOpaque(false);

	GridBagLayout layout = new GridBagLayout();
	GridBagConstraints c = new GridBagConstraints();
	setLayout(layout);

	// The constraints object is reused, so values carry over between components. The configuration
	// group takes column 0 across rows 0 to 2 with weightx 10.
	c.gridx = 0; c.gridy = 0; c.weightx = 10;
	c.fill = GridBagConstraints.BOTH; c.anchor =  GridBagConstraints.NORTHWEST;
	c.gridheight = 3;
	layout.setConstraints (iConfigurationGroup, c);
	add (iConfigurationGroup);

	// Column 1 keeps weightx 10 and stacks resolution (row 0), compression (row 1) and a filler
	// (row 2).
	c.gridx = 1; c.gridy = 0; c.anchor =  GridBagConstraints.NORTHWEST; c.fill = GridBagConstraints.HORIZONTAL;
	c.gridheight = 1;
	layout.setConstraints (resolutionGroup, c);
	add (resolutionGroup);
	c.gridy++;
	layout.setConstraints (compressionGroup, c);
	add (compressionGroup);
	c.gridy++;
	JPanel horizontalFiller1 = new JPanel(); horizontalFiller1.setOpaque(false);
	layout.setConstraints (horizontalFiller1, c);
	add (horizontalFiller1);

	// Column 2 gets weightx 1, so most extra width goes to columns 0 and 1.
	c.gridx++; c.weightx = 1;  c.gridheight = 1; c.fill =GridBagConstraints.HORIZONTAL;
	JPanel verticalFiller = new JPanel(); verticalFiller.setOpaque(false);
	layout.setConstraints (verticalFiller, c);
	add (verticalFiller);

	// Only this filler at (2,3) has weighty 10. It takes the extra height, so the groups stay at
	// the top.
	c.gridy++; c.weighty = 10;  c.gridheight = 1; c.fill =GridBagConstraints.VERTICAL;
	JPanel horizontalFiller = new JPanel(); horizontalFiller.setOpaque(false);
	layout.setConstraints (horizontalFiller, c);
	add (horizontalFiller);
    }

    /** 
     * Calls super first. If there is no device we return. Updates the resolution
     * panel and the compression combobox, takes the compression from the
     * dispatcher queue settings if present, and shows the plate size only
     * when merging is enabled.
     * @throws TGC_EFripInfoException
     */
    public void update() throws TGC_EFripInfoException
    {
	super.update();

	String dev = iOptionsModel.getDevice();
	// With no device, the resolution, compression and plate size state are left as they were.
	if(dev == null) return;

	iResolutionPanel.update();
	iCompComboBox.update(dev);

	Hashtable DRQ = iOptionsModel.getDispatcherQueueSettings();
 	// A compression set in the dispatcher queue settings wins and is shown with the dispatcher
 	// icon. Otherwise the source is the ticket with an empty value.
 	if(DRQ.containsKey("Compression"))
	    {
		String tempCompression = (String) DRQ.get("Compression");
		iCompPanel.update(iDispatcherIcon, tempCompression);
	    }
 	else
 	    iCompPanel.update(TGC_TOptionSource.TICKET, "");

	// plate size is only visible when merging is enabled
	boolean mergingEnabled = ((FRPFileU_TExpOptionsModel)iOptionsModel).mergingEnabled();
	// The cast relies on the model being an FRPFileU_TExpOptionsModel, as built by
	// FRPFileU_TExpOptionsPanel.
	iConfigurationGroup.setVisiblePlateSize(mergingEnabled);
    }

    /** Call super */
    public void launch()
    {
	super.launch();
    }


}
