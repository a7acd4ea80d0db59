/*
 * Lays out the output tab for the FlexRipT4 dispatcher: the inherited configuration group, a
 * resolution group and a compression group, plus two fillers. update() refreshes both controls for
 * the model's device and shows for each value whether it comes from the dispatcher's queue
 * settings or from the ticket.
 */
package com.ralletor.bg.core.expose.fripfile_s.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsModel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOutputPanel;
import com.ralletor.bg.core.expose.fripcdi.panel.FRPCDI_TRipOptionsModel;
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

/**
 *
 * @short  Output panel.
 *
 */
class FRPFileS_TRipOutputPanel extends FRPGen_TRipOutputPanel {
	private static final long serialVersionUID = 1L;

   	/**
   	 * The option key handed to the resolution panel.
   	 */
   	private String key = "ActualResolution";
  	private TGC_TResolutionPanel iResolutionPanel;
  	private TGC_TLabelFieldCardLayout iResPanel;
   	private TGC_TCompressionComboBox iCompComboBox;
   	private TGC_TLabelFieldCardLayout iCompPanel;

	FRPFileS_TRipOutputPanel(FRPGen_TRipOptionsModel options) {

		super(options);
  		this.iOptionsModel = options;

  		// The resolution panel
  		this.iResolutionPanel = new TGC_TResolutionPanel( key, iOptionsModel);
  		this.iResPanel  = new TGC_TLabelFieldCardLayout(this.iResolutionPanel);
  		BG_TGroup res = new BG_TGroup(TGC_TResolutionPanel.CaptionForLabel());
  		res.add(this.iResPanel);

		// The Compression combo-box
	    this.iCompComboBox = new TGC_TCompressionComboBox(iOptionsModel);
	    this.iCompPanel = new TGC_TLabelFieldCardLayout(iCompComboBox);
	    BG_TGroup comp = new BG_TGroup(TGC_TCompressionComboBox.CaptionForLabel());
	    comp.add(this.iCompPanel);

		setOpaque(false);

		GridBagLayout gridBagLayout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		setLayout(gridBagLayout);

  		// The configuration group occupies column 0 across rows 0 and 1, beside the resolution and
  		// compression groups.
  		c.gridx = 0; c.gridy = 0;
  		c.anchor = GridBagConstraints.NORTHWEST; // Top left component
        c.gridheight = 2; // the configuration group is in the first column 2 rows
  		gridBagLayout.setConstraints(this.iConfigurationGroup, c);
  		this.add(this.iConfigurationGroup);

  		// The Resolution panel
  		c.gridx = 1; c.gridy = 0;
  		c.anchor = GridBagConstraints.NORTHWEST; // Top left component
		c.fill = GridBagConstraints.HORIZONTAL;
  		c.gridheight = 1; // 1 row
  		gridBagLayout.setConstraints(res, c);
  		this.add(res);

  		// Compression Combo box.
  		c.gridheight = 1; // 1 row
  		// Keeps column 1, the northwest anchor and horizontal fill from the resolution group, so
  		// compression sits directly below it.
  		c.gridy=1;
  		gridBagLayout.setConstraints(comp, c);
  		this.add(comp);

  		// Filler at the right
  		c.gridx = 2;
  		// The right filler takes all spare width in row 1, so columns 0 and 1 stay at their
  		// preferred widths.
  		c.weightx = 10;
 		c.gridheight = 1; // 1 row
 		c.fill = GridBagConstraints.HORIZONTAL;
 		JPanel filler = new JPanel();
 		filler.setOpaque(false);
 		gridBagLayout.setConstraints(filler, c);
 		this.add(filler);

 		// Filler at the bottom.
  		c.gridy=2;
  		// Still in column 2 with weightx 10, this filler takes the spare height, which pins the
  		// groups to the top.
  		c.weighty = 10;
 		c.gridheight = 1; // 1 row
 		c.fill = GridBagConstraints.VERTICAL;
 		filler = new JPanel();
 		filler.setOpaque(false);
 		gridBagLayout.setConstraints(filler, c);
 		this.add(filler);

		TGFS_TDBG.Type(2, " FRPFileS_TRipOutputPanel: Construction done.");
	}

	/**
	 * Does nothing; the options panel calls this when the dispatcher type is FlexRipT4.
	 */
	public void launch(){
	}

	@Override
	public void update() throws TGC_EFripInfoException{
		TGFS_TDBG.Type(2, " FRPFileS_TRipOutputPanel: Update started.");
		super.update();

		// With no master selected, the refresh stops here and the controls keep their previous
		// values.
		if( iOptionsModel.getCurrMasterName() == null){
			return;
		}
		String device = iOptionsModel.getDevice();

		iCompComboBox.update(device);
		iResolutionPanel.update(device);
		iResolutionPanel.disableForResubmitPanel();

		// The model must be a FRPCDI_TRipOptionsModel; otherwise the cast throws to the caller.
		boolean isLenSupported = ((FRPCDI_TRipOptionsModel)iOptionsModel).mergingEnabled();
		iConfigurationGroup.setVisiblePlateSize(isLenSupported);

		Hashtable dispatcherOuputOptions = iOptionsModel.getDispatcherQueueSettings();
		// A dispatcher-set resolution is shown with the dispatcher icon and a unit, so "600"
		// displays as "600 ppi". Without one, the ticket is shown as the source with empty text.
		if( dispatcherOuputOptions.containsKey("Resolution")){
			String value = (String) dispatcherOuputOptions.get("Resolution");
			iResPanel.update(iDispatcherIcon, value + " ppi");
		}
		else{
			iResPanel.update(TGC_TOptionSource.TICKET, "");
		}

		// Compression follows the same rule as resolution, but its value is shown without a unit.
		if( dispatcherOuputOptions.containsKey("Compression")){
			String value = (String) dispatcherOuputOptions.get("Compression");
			iCompPanel.update(iDispatcherIcon, value);
		}
		else{
			iCompPanel.update(TGC_TOptionSource.TICKET, "");
		}

 		TGFS_TDBG.Type(2, " FRPFileS_TRipOutputPanel: Update done.");
	}
}
