/*
 * Builds the Basic output group: labelled rows for submit behaviour, resolution, compression and
 * number of beams, with each value component wrapped in a TGC_TLabelFieldCardLayout that is later
 * given an option source and a value text. The first three value components are built on the
 * options model's merge model, while the beams combo is refilled from getBeamsVector on every
 * update. update(aDevice) refreshes the sub-components, refills the beams combo and preselects it
 * from the stored NrOfBeams option, then lets each dispatcher queue setting override its row. An
 * item listener keeps the beams choice as text, and launch writes it back to the model as
 * NrOfBeams.
 */
package com.ralletor.bg.core.expose.fripbi.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCompressionComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TResolutionPanel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Basic group within Output panel.
 */
public class FRPBI_TBasicGroup extends BG_TGroup
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Model shared with the owning output panel; it is read for ticket info, dispatcher settings,
	 * the beams list and NrOfBeams, and written by launch.
	 */
	private FRPBI_IOptionsModel         iOptionsModel; 
    /**
     * Chosen in update from the ticket's Name entry and passed to every card layout whose value
     * comes from the dispatcher queue.
     */
    private TGC_TOptionSource           iDispatcherIcon;
    /**
     * Package-private because FRPBI_TExpOutputPanel.update reads its selected item to decide
     * whether the merging group is enabled.
     */
    FRPBI_TSubmitBehPanel               iSubmitBehPanel;
    TGC_TLabelFieldCardLayout           iSubmitBehCL;
    private TGC_TLabel                  iSubmitBehLabel;
    private TGC_TResolutionPanel        iResolutionPanel;
    private TGC_TLabelFieldCardLayout   iResolutionCL;
    private TGC_TLabel                  iResolutionLabel;
    private TGC_TCompressionComboBox    iCompressionCombo;
    private TGC_TLabelFieldCardLayout   iCompressionCL;
    private TGC_TLabel                  iCompressionLabel;
    private JComboBox                   	iNrOfBeamsCombo;
    private TGC_TLabelFieldCardLayout		iNrOfBeamsPanel;
    private JLabel                 iNrOfBeamsLabel;
    private JSeparator          iSep;

    /**
     * Holds the last beams item reported by BeamsListener; launch maps "Default" to 0 and parses
     * any other text as an integer.
     */
    private String iBeams = new String("Default");          // String value of selected beams
   
    
    /**
     * The state change is ignored, so a deselect event also overwrites iBeams; JComboBox fires the
     * deselect of the old item before the select of the new one, so after a normal selection
     * change iBeams holds the new item.
     */
    class BeamsListener implements ItemListener {
        public void itemStateChanged(ItemEvent ev) {
            iBeams = ev.getItem().toString();
            System.out.println(iBeams);
        }
    }
    
	/**
	 * Constructor of TBasicGroup class.
	 *
	 * @param aOptionsModel Model in which all settings are stored.
	 */
	FRPBI_TBasicGroup(FRPBI_IOptionsModel aOptionsModel)
	{
		super("frpbi.output.caption.Basic");
		iOptionsModel = aOptionsModel;

		// The submit behaviour, resolution and compression components all bind to the same merge
		// model from the options model.
		iSubmitBehPanel       = new FRPBI_TSubmitBehPanel(iOptionsModel.getMergeModel());
		iSubmitBehCL          = new TGC_TLabelFieldCardLayout(iSubmitBehPanel);
		iSubmitBehLabel       = new TGC_TLabel(Loc.translate("frpbi.output.caption.SubmitOutput"), SwingConstants.LEFT);
		iSubmitBehLabel.setLabelFor(iSubmitBehPanel);

		iResolutionPanel      = new TGC_TResolutionPanel(iOptionsModel.getMergeModel());
		iResolutionCL         = new TGC_TLabelFieldCardLayout(iResolutionPanel);
		iResolutionLabel      = new TGC_TLabel(Loc.translate("frpbi.output.caption.Resolution"), SwingConstants.LEFT);
		iResolutionLabel.setLabelFor(iResolutionPanel);

		iCompressionCombo     = new TGC_TCompressionComboBox(iOptionsModel.getMergeModel());
		iCompressionCL        = new TGC_TLabelFieldCardLayout(iCompressionCombo);
		iCompressionLabel     = new TGC_TLabel(Loc.translate("frpbi.output.caption.Compression"), SwingConstants.LEFT);
		iCompressionLabel.setLabelFor(iCompressionCombo);
		
		iNrOfBeamsLabel = new JLabel(Loc.translate("frpbi.output.caption.NrOfBeams"));
	    iSep = new JSeparator();
	    iNrOfBeamsCombo = new JComboBox();
	        
        iNrOfBeamsCombo.addItemListener(new BeamsListener());
        iNrOfBeamsPanel        = new TGC_TLabelFieldCardLayout(iNrOfBeamsCombo);

		
		// The compression combo's preferred size is reused so the submit behaviour and resolution
		// panels get the same size in the value column.
		Dimension lPrefSize = iCompressionCombo.getPreferredSize();

		iSubmitBehPanel.setSize(lPrefSize);
		iSubmitBehPanel.setPreferredSize(lPrefSize);
		iSubmitBehPanel.setMinimumSize(lPrefSize);

		iResolutionPanel.setSize(lPrefSize);
		iResolutionPanel.setPreferredSize(lPrefSize);
		iResolutionPanel.setMinimumSize(lPrefSize);

		// Layout panel
		setLayout(new GridBagLayout());

		// One constraints object is reused for every add; each block changes only some fields, so
		// gridwidth, fill, weightx and insets carry over to later components until reset.
		GridBagConstraints lGridBagCons = new GridBagConstraints();
		lGridBagCons.anchor     = GridBagConstraints.NORTHWEST;

		lGridBagCons.gridx      = 0;
		lGridBagCons.gridy      = 0;
		lGridBagCons.insets     = new Insets(0,  4, 0, 10);
		((GridBagLayout)getLayout()).setConstraints(iSubmitBehLabel, lGridBagCons);
		add(iSubmitBehLabel);

		// The separator under the submit behaviour row spans both columns with horizontal fill;
		// fill and gridwidth are reset in the next block.
		lGridBagCons.gridy      = 1;
		lGridBagCons.gridwidth  = 2;
		lGridBagCons.insets     = new Insets(5,  0, 0,  0);
		lGridBagCons.fill       = GridBagConstraints.HORIZONTAL;
		JSeparator aSeparator = new JSeparator();
		((GridBagLayout)getLayout()).setConstraints(aSeparator, lGridBagCons);
		add(aSeparator);

		lGridBagCons.fill      = GridBagConstraints.NONE;
		lGridBagCons.gridy      = 2;
		lGridBagCons.gridwidth  = 1;
		lGridBagCons.insets     = new Insets(5, 4, 0, 10);
		((GridBagLayout)getLayout()).setConstraints(iResolutionLabel, lGridBagCons);
		add(iResolutionLabel);

		lGridBagCons.gridy      = 3;
		lGridBagCons.insets     = new Insets(3, 4, 0, 10);
		((GridBagLayout)getLayout()).setConstraints(iCompressionLabel, lGridBagCons);
		add(iCompressionLabel);
		
		lGridBagCons.gridy      = 4;
		lGridBagCons.insets     = new Insets(3, 4, 0, 10);
		((GridBagLayout)getLayout()).setConstraints(iNrOfBeamsLabel, lGridBagCons);
		add(iNrOfBeamsLabel);

		// Value column: gridx 1, horizontal fill and weightx 10 let the card layouts take the
		// spare width, on rows 0, 2, 3 and 4 to match the labels.
		lGridBagCons.fill      = GridBagConstraints.HORIZONTAL;
		lGridBagCons.weightx    = 10.0; 
		lGridBagCons.gridx      = 1;
		lGridBagCons.gridy      = 0;
		lGridBagCons.insets     = new Insets(0,  0, 0, 4);
		((GridBagLayout)getLayout()).setConstraints(iSubmitBehCL, lGridBagCons);
		add(iSubmitBehCL);

		lGridBagCons.gridy      = 2;
		lGridBagCons.insets     = new Insets(3, 0, 0, 4);
		((GridBagLayout)getLayout()).setConstraints(iResolutionCL, lGridBagCons);
		add(iResolutionCL);

		lGridBagCons.gridy      = 3;
		lGridBagCons.insets     = new Insets(3, 0, 0, 4);
		((GridBagLayout)getLayout()).setConstraints(iCompressionCL, lGridBagCons);
		add(iCompressionCL);
        
		lGridBagCons.gridy      = 4;
		lGridBagCons.insets     = new Insets(3, 0, 0, 4);
		((GridBagLayout)getLayout()).setConstraints(iNrOfBeamsPanel, lGridBagCons);
		add(iNrOfBeamsPanel);
	}

	/**
	 * Do GUI update. That means filling GUI-components with values depending on the selected
	 * device and available dispatcher settings and ticket settings.
	 *
	 * @throws TGC_EFripInfoException
	 */
	public void update(String aDevice) throws TGC_EFripInfoException
	{
		TGFS_TDBG.Type(2, " FRPBI_TExpOutputPanel: Update started.");

		// The ticket's Name entry selects the icon used below for every value that comes from the
		// dispatcher queue.
		String lFGroupName = (String) iOptionsModel.getTicketInfo().get("Name");
		iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon(lFGroupName);
		iSubmitBehPanel.update(aDevice);
        iResolutionPanel.update(aDevice);
        iCompressionCombo.update(aDevice);
        // Refilling must come before the selection below, because a non-editable JComboBox only
        // selects an item that is already in its list.
        fillCombo();
        
        // NrOfBeams 0 selects "Default" and, for example, 12 selects "12"; a missing option or one
        // that is not a BG_TUInt32 throws on the cast or toString, and the catch selects
        // "Default".
        try {
            BG_TUInt32 nrBeams = (BG_TUInt32)iOptionsModel.getOption("NrOfBeams");
            if (nrBeams.toString().equals("0")) {
                iNrOfBeamsCombo.setSelectedItem("Default");
            } else {
                iNrOfBeamsCombo.setSelectedItem(nrBeams.toString());
            }
        } catch (Exception e) {
            iNrOfBeamsCombo.setSelectedItem("Default");
        }
        
		// Each dispatcher key overrides one row with the dispatcher icon, e.g. Resolution 600
		// shows as "600 ppi"; a missing key sets the row to TICKET with an empty value.
		Hashtable lDispatcherSettings = iOptionsModel.getDispatcherQueueSettings();
		if (lDispatcherSettings.containsKey("bi_submitbehaviour"))
		{
			String lValue = (String) lDispatcherSettings.get("bi_submitbehaviour");
			iSubmitBehCL.update(iDispatcherIcon, lValue);
		}
		else
			iSubmitBehCL.update(TGC_TOptionSource.TICKET, "");

		if (lDispatcherSettings.containsKey("Resolution"))
		{
			String lValue = (String) lDispatcherSettings.get("Resolution");
			iResolutionCL.update(iDispatcherIcon, lValue + " ppi");
		}
		else
			iResolutionCL.update(TGC_TOptionSource.TICKET, "");

		if (lDispatcherSettings.containsKey("Compression"))
		{
			String lValue = (String) lDispatcherSettings.get("Compression");
			iCompressionCL.update(iDispatcherIcon, lValue);
		}
		else
			iCompressionCL.update(TGC_TOptionSource.TICKET, "");

        if(lDispatcherSettings.containsKey("bi_beams"))
        {
            String lValue = (String) lDispatcherSettings.get("bi_beams");
            
            iNrOfBeamsPanel.update(iDispatcherIcon, lValue);
        }
        
        else
            iNrOfBeamsPanel.update(TGC_TOptionSource.TICKET, "");
        
		TGFS_TDBG.Type(2, " FRPCDI_TExpOutputPanel: Update done.");
	}
	
    /*  fillCombo refills iNrOfBeamsCombo with the selectable nr of beams
     * of the options model.
     */
    private void fillCombo(){
        
        // If the model returns null or adding an item throws, the catch adds a single "Default"
        // after whatever was already added.
        Vector beams = iOptionsModel.getBeamsVector();
       
        iNrOfBeamsCombo.removeAllItems();
        
        try {
            for (int i = 0; i < beams.size(); i++) {
                iNrOfBeamsCombo.addItem(beams.elementAt(i));
            }
        } catch (Exception e) {
            iNrOfBeamsCombo.addItem("Default");
        }
    }
    
    /**
     * Toggles the beams combo, its label and iSep; the card layout that holds the combo is not
     * changed here.
     */
    public void setVisibleBeams(boolean aFlag){
        iNrOfBeamsCombo.setVisible(aFlag);
        iNrOfBeamsLabel.setVisible(aFlag);
        
        iSep.setVisible(aFlag);
    }
	/**
	 * For example, "12" stores 12 and "Default" stores 0; text that is not a number makes
	 * Integer.valueOf throw NumberFormatException to the caller.
	 */
	public void launch()
	{
		// store the selected nr of beams, 0 stands for "Default"
	    if(!iBeams.equals("Default")){
	        iOptionsModel.setOption("NrOfBeams", new BG_TUInt32(Integer.valueOf(iBeams).intValue()));
	    } else {
	        iOptionsModel.setOption("NrOfBeams", new BG_TUInt32(0L));
	    }
		
	}
}
