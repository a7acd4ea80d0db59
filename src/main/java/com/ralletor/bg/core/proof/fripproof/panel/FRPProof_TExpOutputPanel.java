/*
 * Builds a Swing panel that stacks option subpanels, all created from one shared options model, in
 * a single GridBag column with separators between groups and a localized info message at the
 * bottom. The constructor builds every subpanel, lays them out, then listens on the model so that
 * a "Conf" change re-evaluates whether the copies panel is enabled. update refreshes each
 * subpanel, overrides the antialias and copies values with dispatcher queue settings when present,
 * defaults KeepXFJob to false and rebuilds the layout. launch forwards to each subpanel in
 * top-to-bottom order.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * The output panel of the FRIP Proof options.
 * Contains a configuration group, a black and white or color
 * option, an antialias option, a number of copies option and
 * an output server panel.
 */
public class FRPProof_TExpOutputPanel extends JPanel {
	// constant variables
	private static final long serialVersionUID = 1L;

	// variables
	protected FRPProof_IUIitems iOptionsModel;
	/**
	 * Set in update from the ticket's Name entry and passed as the source whenever an antialias or
	 * copies value comes from the dispatcher queue settings.
	 */
	protected TGC_TOptionSource iDispatcherIcon;
	protected Hashtable<?, ?> iExposeMergeOptions;

	protected FRPProof_TConfigurationGroup iConfigurationGroup;
	protected FRPProof_TBWColorPanel iBWPanel;
	protected FRPProof_TAntialiasPanel iAntialiasPanel;
	protected FRPProof_TNumCopiesPanel iNumCopiesPanel;
	private JSeparator iSep1, iSep2, iSep3; 
	private JLabel iMsg;
	private String iStr;
	protected FRPProof_TExpOutputServerPanel iOutputServerPanel;
	
	// constructing methods
	public FRPProof_TExpOutputPanel(FRPProof_IUIitems iOptionsModel) {
		
		this.iOptionsModel = iOptionsModel;
		iConfigurationGroup = new FRPProof_TConfigurationGroup(iOptionsModel);
		iBWPanel = new FRPProof_TBWColorPanel(iOptionsModel);
		iAntialiasPanel = new FRPProof_TAntialiasPanel(iOptionsModel);
		iNumCopiesPanel = new FRPProof_TNumCopiesPanel(iOptionsModel);
		iOutputServerPanel = new FRPProof_TExpOutputServerPanel(iOptionsModel);
	
		iSep1 = new JSeparator(JSeparator.HORIZONTAL);
		iSep2 = new JSeparator(JSeparator.HORIZONTAL);
		iSep3 = new JSeparator(JSeparator.HORIZONTAL);
		
		iStr = Loc.translate("frpproof.output.caption.OutputMsg");
		iMsg = new JLabel(iStr, new BG_TImageIcon("get_info_small"), SwingConstants.LEFT);
		
		// The listener is registered only after every subpanel field is assigned, so a property
		// change handled through setOptionsEnabled never meets an unset field.
		layoutOnPanel();
		iOptionsModel.addPropertyChangeListener(new ModelListener());
	}
	// lay out components on panel
	protected void layoutOnPanel() {
		// update calls this method again, and each call adds two new filler panels, so clearing
		// first keeps the fillers from piling up.
		removeAll();
		JPanel panel = this;
		panel.setOpaque(false);
		
		GridBagLayout					layout     = new GridBagLayout();
		GridBagConstraints	constraints = new GridBagConstraints();
		
		// set up layout
		panel.setLayout(layout);
		
		// set up constraints
		constraints.insets  = new Insets(2, 5, 2, 5);
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.anchor  = GridBagConstraints.NORTHWEST;
		constraints.fill    = GridBagConstraints.HORIZONTAL;
		
		// layout components
		constraints.gridx = 0; constraints.gridy = 0;
		layout.setConstraints(iConfigurationGroup,constraints);
		panel.add(iConfigurationGroup);
		
		constraints.gridx = 0; constraints.gridy = 1;  
		layout.setConstraints(iBWPanel, constraints);
		panel.add(iBWPanel);
		
		constraints.gridx = 0; constraints.gridy = 2; 
		layout.setConstraints(iAntialiasPanel, constraints);
		panel.add(iAntialiasPanel);

		constraints.gridx = 0; constraints.gridy = 3;
		// The constraints object is reused for every component, so these insets also apply to the
		// copies panel in row 4 until row 6 sets new ones.
		constraints.insets = new Insets(0,0,0,5);
		layout.setConstraints(iSep1,constraints);
		panel.add(iSep1);
		
		constraints.gridx = 0;constraints.gridy = 4;
		layout.setConstraints(iNumCopiesPanel, constraints);
		panel.add(iNumCopiesPanel);
		
		constraints.gridx = 0; constraints.gridy = 5;
		constraints.insets = new Insets(0,0,0,5);
		layout.setConstraints(iSep2,constraints);
		panel.add(iSep2);
		
		constraints.gridx = 0; constraints.gridy = 6;
		constraints.insets = new Insets(0,5,0,5);
		layout.setConstraints(iOutputServerPanel,constraints);
		add(iOutputServerPanel);
		
		constraints.gridx = 0; constraints.gridy = 7;
		constraints.insets = new Insets(0,0,0,5);
		layout.setConstraints(iSep3,constraints);
		panel.add(iSep3);
		
		constraints.gridx = 0; constraints.gridy = 8;
		constraints.insets = new Insets(2,5,0,5);
		layout.setConstraints(iMsg,constraints);
		panel.add(iMsg);
		
		// vertical filler
		constraints.gridx  = 0;
		// Row 20 sits below every used row, and its weight of 1000 against 1.0 makes it take
		// nearly all spare height, which keeps rows 0 to 8 packed at the top.
		constraints.gridy  = 20;
		constraints.weightx = 1.0;
		constraints.weighty = 1000.0;
		JPanel panel2 = new JPanel();
		panel2.setOpaque(false);
		layout.setConstraints(panel2, constraints);
		panel.add(panel2);
		
		// horizontal filler
		constraints.gridx  = 20;
		constraints.gridy = 0;
		// The extra width is split by column weight, about 1 to 1000, so with 1001 spare pixels
		// column 0 gets roughly 1 and this filler the rest.
		constraints.weightx = 1000.0;
		constraints.weighty = 1.0;
		JPanel panel3 = new JPanel();
		panel3.setOpaque(false);
		layout.setConstraints(panel3, constraints);
		panel.add(panel3);
	}
	
	public void update() throws TGC_EFripInfoException {
			
		// The Name value is cast to String, so a value of any other type throws ClassCastException
		// here.
		iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon((String)iOptionsModel.getTicketInfo().get("Name"));
		iConfigurationGroup.update();
		iBWPanel.update();
		iAntialiasPanel.update();	
		iNumCopiesPanel.update();
		iOutputServerPanel.update();
		// antialias, num of copies for disp queue 
		Hashtable dqsetting = iOptionsModel.getDispatcherQueueSettings();
		if (dqsetting.containsKey("Antialias")) {
			String aa =(String)dqsetting.get("Antialias");
			// a "no" setting is shown as "Off"
			if (aa.toLowerCase().equals("no")){
				 aa="Off";
			}
			// This runs after the plain update above, so a queue value replaces what the
			// ticket-based refresh showed.
			iAntialiasPanel.update(iDispatcherIcon, aa);
		}
		else {
			// Without a queue entry, the ticket is named as the source and the value is empty.
			iAntialiasPanel.update(TGC_TOptionSource.TICKET,"");
		}
		if (dqsetting.containsKey("copies")){
			String nc =(String)dqsetting.get("copies");
			iNumCopiesPanel.update(iDispatcherIcon, nc);
		}
		else{
			iNumCopiesPanel.update(TGC_TOptionSource.TICKET,"");
		}
		// A missing option defaults to false, and an existing value of either kind is kept.
		if (iOptionsModel.getOption("KeepXFJob") == null) {
			iOptionsModel.setOption("KeepXFJob", false);
		}
		setOptionsEnabled();
		layoutOnPanel();
	}
	
	private void setOptionsEnabled() {
		// disable print count if merged
		iNumCopiesPanel.update();
		// Merging takes priority, so the copies panel is disabled whenever the model reports
		// merging enabled.
		if (iOptionsModel.mergingEnabled()) {
			iNumCopiesPanel.setEnabled(false);
		} else {
			iNumCopiesPanel.setEnabled(true);
		}
	}
	
	public void launch() {
		iConfigurationGroup.launch();
		iBWPanel.launch();
		iAntialiasPanel.launch();
		iNumCopiesPanel.launch();
		iOutputServerPanel.launch();
	}

	/**
	 * An inner class, so each listener acts on the panel instance that registered it.
	 */
	public class ModelListener implements PropertyChangeListener {
		
		@Override
		public void propertyChange(PropertyChangeEvent aEvent) {
			String propName = aEvent.getPropertyName();
			try {
				// Only "Conf" triggers work. A null property name throws here, and the catch below
				// prints it rather than letting it reach the model's caller.
				if (propName.equals("Conf")) {
					setOptionsEnabled();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
