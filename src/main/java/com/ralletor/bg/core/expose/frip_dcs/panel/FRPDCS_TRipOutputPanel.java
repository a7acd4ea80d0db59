/*
 * Builds and refreshes the DCS output settings panel: resolution, single-file, anti-aliasing,
 * compression and preview groups placed beside the inherited configuration group. The constructor
 * creates both the T4 and TG resolution panels up front, each wrapped in a label/field card
 * layout. update() then rebuilds the resolution group around one of them, chosen by the model's
 * "DCSType" option. It pushes model values into each control and overlays dispatcher queue
 * settings onto the card layouts, falling back to the TICKET source with empty text when a key is
 * absent. The single-file checkbox writes back to the model through a change listener.
 */
package com.ralletor.bg.core.expose.frip_dcs.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsModel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOutputPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCompressionComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TResolutionPanel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * DCS RipFile Output Configuration Panel.
 * References the options panels for 
 * <UL>
 * <LI> Resolution 
 * <LI> Compression 
 * <LI> Preview 
 * </UL> 
 * And provides the single file and anti-aliasing options. 
 */

class FRPDCS_TRipOutputPanel extends FRPGen_TRipOutputPanel {

	private static final long serialVersionUID = 1L;

	// Option key passed to the T4 resolution panel.
	private String key = "ActualResolution";

	// --- UI Elements ----------------------------------------
	private FRPDCS_TResolutionPanel iResolutionPanel;
	
	/**
	 * Wrapper around iResolutionPanel through which update() shows a resolution text coming from
	 * the dispatcher queue.
	 */
	private TGC_TLabelFieldCardLayout iResolutionPanelForDispatcher;
	
	private TGC_TResolutionPanel iT4ResolutionPanel;

	/**
	 * Wrapper around the T4 panel; update() sends it the same dispatcher text as the TG wrapper,
	 * so whichever one is on screen shows it.
	 */
	private TGC_TLabelFieldCardLayout iT4ResolutionPanelForDispatcher;

	private TGC_TCompressionComboBox iCompComboBox;

	private TGC_TLabelFieldCardLayout iCompPanel;
	
	private FRPDCS_TPreviewspanel iPreview;

	private JCheckBox iSingleFile;
	
	private TGC_TLabelFieldCardLayout iSingleFilePanel;

	private TGC_TComboBox iAntiAlias;
	
	private TGC_TLabelFieldCardLayout iAntiAliasPanel;
	
	/**
	 * Titled group whose children layoutresgroup rebuilds; update() empties it with removeAll
	 * before each rebuild.
	 */
	private BG_TGroup resGrp;
	/**
	 * Creates the DCS output panel.
	 *
	 *@param aMod The options model for this panel
	 */

	FRPDCS_TRipOutputPanel(FRPGen_TRipOptionsModel aMod) {
		
		super(aMod);
		
		// The model is stored in the field before the children below are built, because several of
		// them are given iOptionsModel rather than aMod.
		iOptionsModel=aMod;
		//resolution panel for T4
		iT4ResolutionPanel = new TGC_TResolutionPanel(key, aMod);
		iT4ResolutionPanelForDispatcher = new TGC_TLabelFieldCardLayout(iT4ResolutionPanel);
		
		//resolution panel for TG
		iResolutionPanel = new FRPDCS_TResolutionPanel(iOptionsModel);
		iResolutionPanelForDispatcher = new TGC_TLabelFieldCardLayout(iResolutionPanel);

		//single file checkbox		
		iSingleFile = new JCheckBox(Loc.translate("frpdcs.output.caption.singlefile"));
		iSingleFile.addChangeListener(new SingleFileListener());
		iSingleFilePanel = new TGC_TLabelFieldCardLayout(iSingleFile);
		
		//anti-aliasing combobox
		String s[] = new String[8];
		// The choices are two parallel sequences: entry i of v is the stored value and s[i] is its
		// caption. Index 0 stores 0 shown as "No", and index 7 stores 8 shown as "8". A value of 1
		// is not offered.
		Vector v = new Vector();
    	v.addElement(new BG_TUInt32(0L));
    	s[0] = new String("No");
    	v.addElement(new BG_TUInt32(2L));
    	s[1] = new String("2");
    	v.addElement(new BG_TUInt32(3L));
    	s[2] = new String("3");
    	v.addElement(new BG_TUInt32(4L));
    	s[3] = new String("4");
    	v.addElement(new BG_TUInt32(5L));
    	s[4] = new String("5");
    	v.addElement(new BG_TUInt32(6L));
    	s[5] = new String("6");
    	v.addElement(new BG_TUInt32(7L));
    	s[6] = new String("7");
    	v.addElement(new BG_TUInt32(8L));
    	s[7] = new String("8");
		// Binds the combobox to the model's "AntiAliasing" option, using the values and captions
		// built above.
		iAntiAlias = new TGC_TComboBox(aMod, "AntiAliasing", v, s);
		iAntiAliasPanel = new TGC_TLabelFieldCardLayout(iAntiAlias);
		
		resGrp=new BG_TGroup(TGC_TResolutionPanel.CaptionForLabel());
		// Gives the group a T4 layout at construction so it has content before the first update()
		// picks the real type.
		layoutresgroup("t4");


		//Compression panel

		iCompComboBox = new TGC_TCompressionComboBox(iOptionsModel);
		iCompPanel = new TGC_TLabelFieldCardLayout(iCompComboBox);
		BG_TGroup compGrp = new BG_TGroup(TGC_TCompressionComboBox.CaptionForLabel());
		compGrp.add(iCompPanel);
		
		// Preview panel
		iPreview = new FRPDCS_TPreviewspanel((FRPDCS_IOptionsModel) iOptionsModel);
		BG_TGroup previewGrp = new BG_TGroup(Loc.translate("frpdcs.output.caption.preview"));
		previewGrp.add(iPreview);

		

		// Layout the whole panel
		setOpaque(false);

		// Column 0 holds the configuration group spanning three rows. Column 1 stacks the
		// resolution, compression and preview groups, one per row, and fill carries over from row
		// to row.
		GridBagLayout l_GridBagLayout = new GridBagLayout();
		GridBagConstraints l_GridBagConstraints = new GridBagConstraints();
		
		setLayout(l_GridBagLayout);
		
		l_GridBagConstraints.gridx = 0;
		l_GridBagConstraints.gridy = 0;
		l_GridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		l_GridBagConstraints.gridheight = 3;
		l_GridBagLayout.setConstraints(iConfigurationGroup, l_GridBagConstraints);
		add(iConfigurationGroup);
		
		l_GridBagConstraints.gridx = 1;
		l_GridBagConstraints.gridy = 0;
		l_GridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		l_GridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		l_GridBagConstraints.gridheight = 1;
		l_GridBagLayout.setConstraints(resGrp, l_GridBagConstraints);
		add(resGrp);

		l_GridBagConstraints.gridy = 1;
		l_GridBagLayout.setConstraints(compGrp, l_GridBagConstraints);
		add(compGrp);

		l_GridBagConstraints.gridy = 2;
		l_GridBagLayout.setConstraints(previewGrp, l_GridBagConstraints);
		add(previewGrp);

		// outRes sits in column 2 at row 2, because gridy is carried over. Its weightx of 10 takes
		// the spare width, so the groups keep their preferred width at the left.
		l_GridBagConstraints.gridx = 2;
		l_GridBagConstraints.weightx = 10.0;
		l_GridBagConstraints.gridheight = 1;
		l_GridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		JPanel outRes = new JPanel();
		outRes.setOpaque(false);		
		l_GridBagLayout.setConstraints(outRes, l_GridBagConstraints);
		add(outRes);

		// outPre at row 3 gets weighty 10 and absorbs the spare height, which keeps the groups
		// pinned to the top. It also inherits weightx 10 from outRes.
		l_GridBagConstraints.gridy = 3;
		l_GridBagConstraints.weighty = 10.0;
		l_GridBagConstraints.gridheight = 1;
		l_GridBagConstraints.fill = GridBagConstraints.VERTICAL;
		JPanel outPre = new JPanel();
		outPre.setOpaque(false);		
		l_GridBagLayout.setConstraints(outPre, l_GridBagConstraints);
		add(outPre);
		
		
		TGFS_TDBG.Type(2, " FRPFile_s_TRipOutputPanel: Construction done.");
	}

	/**
	 * Lays out the resolution group for the given DCS type.
	 * For "t4" the T4 resolution panel is shown and the anti-aliasing
	 * row stays empty; otherwise the TG resolution panel and the
	 * anti-aliasing combobox are shown.
	 * 
	 * @param dcsType The DCS type ("t4" or "tg").
	 */
	
	private void layoutresgroup(String dcsType) {
		
		// Installs a new GridBagLayout on each call. The caller must empty resGrp first, or the
		// panel that was not chosen would stay in the group.
		GridBagLayout l_GridBagLayout = new GridBagLayout();
  		resGrp.setLayout(l_GridBagLayout);
  		GridBagConstraints l_GridBagConstraints = new GridBagConstraints();
  		
  		l_GridBagConstraints.gridx = 0;
  		l_GridBagConstraints.gridy = 0;
  		l_GridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
  		l_GridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
      	// Only the exact string "t4" picks the T4 panel; any other type, including "tg", gets the
      	// TG panel.
      	if (dcsType.equals("t4")){l_GridBagLayout.setConstraints(iT4ResolutionPanelForDispatcher, l_GridBagConstraints);
		resGrp.add(iT4ResolutionPanelForDispatcher);}
      	else{
      		l_GridBagLayout.setConstraints(iResolutionPanelForDispatcher, l_GridBagConstraints);
      		resGrp.add(iResolutionPanelForDispatcher);}
     
      	// Row 1 holds the single-file option for both types.
      	l_GridBagConstraints.gridy = 1;
      	l_GridBagLayout.setConstraints(iSingleFilePanel, l_GridBagConstraints);
		resGrp.add(iSingleFilePanel);
		
		l_GridBagConstraints.gridy = 2;
		// Row 2 is a two-cell sub-panel. For "t4" both cells hold empty labels, so the row keeps
		// its place but shows nothing. Otherwise it shows the caption and the combobox.
		JLabel lab = new JLabel("AntiAliasing");
		JPanel aaPan = new JPanel();
		aaPan.setOpaque(false);
		GridBagLayout aagridBagLayout = new GridBagLayout();
		aaPan.setLayout(aagridBagLayout);
		GridBagConstraints aagridBagConstraint = new GridBagConstraints();
		aagridBagConstraint.gridx = 0;
		aagridBagConstraint.gridy = 0;
		aagridBagConstraint.fill = GridBagConstraints.NONE;
		aagridBagConstraint.anchor = GridBagConstraints.NORTHWEST;
		// Each cell of the anti-aliasing row is indented by 3 pixels on the left.
		aagridBagConstraint.insets = new Insets(0,3,0,0);
		if (dcsType.equals("t4")){
			JLabel lab1 = new JLabel();
			aagridBagLayout.setConstraints(lab1, aagridBagConstraint);
			aaPan.add(lab1);}
		else{ 
			aagridBagLayout.setConstraints(lab, aagridBagConstraint);
			aaPan.add(lab);}
		aagridBagConstraint.gridx = 1;
		if (dcsType.equals("t4")){
			JLabel lab1 = new JLabel();
			aagridBagLayout.setConstraints(lab1, aagridBagConstraint);
			aaPan.add(lab1);}
		else{ 
			aagridBagLayout.setConstraints(iAntiAliasPanel, aagridBagConstraint);
			aaPan.add(iAntiAliasPanel);}
		
		l_GridBagLayout.setConstraints(aaPan, l_GridBagConstraints);
		resGrp.add(aaPan);
	}

	/**
	 * Update the entire panel and its components.
	 * 
	 * @throws TGC_EFripInfoException
	 *             If the operation is interrupted by an exception.
	 */
	@Override
	public void update() throws TGC_EFripInfoException {

		TGFS_TDBG.Type(2, " FRPDCS_TRipOutputPanel: Update started.");
		
		// The superclass refreshes its own parts first. The checks below may return early, and
		// they skip only the DCS-specific refresh.
		super.update();

		// chances are the panel has not received any input, the printer
		// unknown,
		if (iOptionsModel.getCurrMasterName() == null) {
			return;
		}
		
		// No printer selected.
		String device = iOptionsModel.getDevice();
		if (device == null) {
			// With no master name or no device, every control keeps the state from the last update
			// or from the constructor.
			return;
		}
	
		//layout resolution group based on T4 or TG
		if (iOptionsModel.getOption("DCSType").toString().equals("tg")){
			// Only an exact "tg" selects the TG layout, and any other value falls back to T4.
			// toString() fails if the "DCSType" option is null.
			resGrp.removeAll();
			layoutresgroup("tg");
			
		}
		else {
			resGrp.removeAll();
			layoutresgroup("t4");
		}
		
		//Set selected single file state
		if((Boolean) iOptionsModel.getOption("SingleFile"))
			iSingleFile.setSelected(true);
		else 
			iSingleFile.setSelected(false);
		
		//update anti-aliasing combobox
		iAntiAlias.update();
		
		// update resolution panel
		if (iOptionsModel.getOption("DCSType").toString().equals("tg")){
			// The TG panel reads everything from the model, while the T4 panel and the compression
			// box are told the device explicitly.
			iResolutionPanel.update();
			iResolutionPanel.disableForResubmitPanel();
		}	
		else {
		// update resolution panel
		iT4ResolutionPanel.update(device);
		iT4ResolutionPanel.disableForResubmitPanel();
		}
		
		//Update the comp panel from the print options
		iCompComboBox.update(device);
		
		// update the preview panel
		iPreview.update();
		
		// The cast requires the model to be an FRPDCS_TRipOptionsModel. The plate size in the
		// configuration group is visible only while merging is enabled.
		boolean mergingEnabled = ((FRPDCS_TRipOptionsModel)iOptionsModel).mergingEnabled();
		iConfigurationGroup.setVisiblePlateSize(mergingEnabled);

		//get and update the dispatcher labels 
		Hashtable dispatcherQueueSettings = iOptionsModel.getDispatcherQueueSettings();
		// A dispatcher value overrides what the ticket shows. For example, "600" is shown as "600
		// ppi" on both resolution wrappers.
		if(dispatcherQueueSettings.containsKey("Resolution")){
			String val = (String)dispatcherQueueSettings.get("Resolution");
			iResolutionPanelForDispatcher.update(iDispatcherIcon, val + " ppi");
			iT4ResolutionPanelForDispatcher.update(iDispatcherIcon, val + " ppi");
		}
		else{
			iResolutionPanelForDispatcher.update(TGC_TOptionSource.TICKET, "");
			iT4ResolutionPanelForDispatcher.update(TGC_TOptionSource.TICKET, "");
		}
		if(dispatcherQueueSettings.containsKey("Compression")){
			String val = (String)dispatcherQueueSettings.get("Compression");
			iCompPanel.update(iDispatcherIcon, val);
		}
		else{
			iCompPanel.update(TGC_TOptionSource.TICKET, "");
		}
		// The match ignores case, so "single" or "MULTI" also work. A value that is neither leaves
		// the single-file wrapper exactly as the previous update set it.
		if(dispatcherQueueSettings.containsKey("SingleMulti")){
			String val = (String)dispatcherQueueSettings.get("SingleMulti");
			if(val.equalsIgnoreCase("Single"))
				iSingleFilePanel.update(iDispatcherIcon, "Single File DCS");
			if(val.equalsIgnoreCase("Multi"))
				iSingleFilePanel.update(iDispatcherIcon, "Multi File DCS");
		}
		else{
			iSingleFilePanel.update(TGC_TOptionSource.TICKET, "");
		}
		// The anti-aliasing text is shown as stored, with no unit added.
		if(dispatcherQueueSettings.containsKey("Antialias")){
			String val = (String)dispatcherQueueSettings.get("Antialias");
			iAntiAliasPanel.update(iDispatcherIcon, val);
		}
		else{
			iAntiAliasPanel.update(TGC_TOptionSource.TICKET, "");
		}
		
		TGFS_TDBG.Type(2, " FRPDCS_TRipOutputPanel: Update done.");
	}

	@Override
	public void launch() {
		// Adds nothing to the superclass launch.
		super.launch();

	}//launch


	/**
	 * Set state of single file option in the model
	 * 
	 * @param aSingle - single file enable or disable. 
	 */

	private void setSingle(boolean aSingle) {	
		// Stores the flag under "SingleFile", the same key that update() reads to set the
		// checkbox.
		Boolean s = new Boolean(aSingle);
		iOptionsModel.setOption("SingleFile", s);
		
	}//setSingle
	
	/**
	 * Writes the state of the single file checkbox to the options model.
	 */

	class SingleFileListener implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent e) {
			// A button's ChangeListener fires on every model change, including press, rollover and
			// the setSelected calls in update(). Each call writes the current selection, so
			// repeated writes carry the same value.
			if (iSingleFile.isSelected())
				setSingle(true);				
			else setSingle(false);
		}
	}
}
