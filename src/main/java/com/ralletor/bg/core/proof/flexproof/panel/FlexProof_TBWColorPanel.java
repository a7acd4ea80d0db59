/*
 * A Swing panel lets the user pick composite or separate proof output and an appearance (color,
 * gray or black and white), and stores these choices in the shared options model under
 * "Composite", "Mono" and "BlackAndWhite". The radio buttons write "Composite" into the model. The
 * model reports changes to "Composite", "Mono" and "Conf" back to the inner Changelist, which
 * refreshes the combo labels, mirrors Mono into BlackAndWhite and, when the config changes,
 * reapplies the driver greyscale rule and queries the proof server. update() reconciles the model
 * values, then locks or frees the controls from the dispatcher queue settings and job parameters.
 * An EFI proxy is opened lazily by updateFromXFServer and closed by BGFree or launch.
 */
package com.ralletor.bg.core.proof.flexproof.panel;

import com.ralletor.bg.core.frip.utils.flexproofer.eficonnect.javaproxy.EFIConnect_TProxy;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_IOptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class FlexProof_TBWColorPanel extends JPanel implements BG_IFreeable
{
private static final long serialVersionUID = 1L;

/**
 * Stays null until updateEFIProxy gets a nonzero init result; BGFree and launch end the session
 * and set it back to null, so the next updateFromXFServer starts a new one.
 */
EFIConnect_TProxy iEFIProxy = null;

/**
 * Answers "PROOFSERVER" only when the logon proxy on the device's proof node reports the flex
 * info; any exception leaves "NOPROOFSERVER".
 */
private String getProofMode()
{
	String result = "NOPROOFSERVER";

	try
	{
		Logon_TProxy lProxy = new Logon_TProxy(getDeviceHost());
		
		if(lProxy.FlexInfo("XFServerWin32"))
			result = "PROOFSERVER";
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	
	return result;
}

/**
 * Makes no connection unless a proof server is reported, and reuses an existing proxy. An init
 * result of 0 counts as failure and drops the proxy, so a later call tries again.
 */
private void updateEFIProxy()
{
	String proofMode = getProofMode();
	
	if(proofMode.equals("NOPROOFSERVER") || proofMode.equals("VERIFICATION"))
		return;

	if(iEFIProxy==null)
	{
		try
		{
			// The proxy connects to the Finder host, while the session is opened for the device's
			// proof node.
			iEFIProxy = new EFIConnect_TProxy(Finder.getHost());
			Integer startResult = iEFIProxy.XF_Init(getDeviceHost());
			if(startResult.intValue()==0)
				iEFIProxy=null;
		}
		catch(Exception e)
		{
			iEFIProxy = null;
		}
	}
}

/**
 * Reads the proof node name from a config path built from the model's device; for device "D1" the
 * path is "Devices/Instances/D1/DownLoader/ProofNode/ProofNodeName". Gives "None" without a model
 * and "NONE" when the lookup throws.
 */
private String getDeviceHost()
{
	if (iOptionsModel == null) return ("None");
	String device = iOptionsModel.getDevice();
	CFS_TProxy config = Finder.getConfigServer();
	String nodename = "NONE";
	try
	{
		nodename = (String) config.Get("Devices/Instances/"+device+"/DownLoader/ProofNode/ProofNodeName");
	} catch (Exception e) {}

	return(nodename);
}

public FlexProof_TBWColorPanel(FRPProof_IOptionsModel aAModel)
{
	super();

	// The model is stored first because the combo box, the listeners and the event setup below all
	// use it.
	iOptionsModel = aAModel;
	iEFIProxy=null;
	iColorButton = new JRadioButton(Loc.translate("frpproof.output.caption.COMPOSITE"));
	iBWButton = new JRadioButton(Loc.translate("frpproof.output.caption.SEPARATE"));
	iButtonGroup = new ButtonGroup();
	iButtonGroup.add(iBWButton);
	iButtonGroup.add(iColorButton);

	// Choice values 0 and 1 match the label arrays by index and the Mono values: 0 is Color, 1 is
	// Gray (composite) or BW (separate).
	iChoices = new Vector<Integer>();

	iCompositeOptions = new String[2];
	iCompositeOptions[0] = Loc.translate("frpproof.BWColor.Color");
	iCompositeOptions[1] = Loc.translate("frpproof.BWColor.Gray");

	iSeparateOptions = new String[2];
	iSeparateOptions[0] = Loc.translate("frpproof.BWColor.Color");
	iSeparateOptions[1] = Loc.translate("frpproof.BWColor.BW");

	iChoices.addElement(new Integer(0));
	iChoices.addElement(new Integer(1));

	// The combo box is bound to the model's "Mono" key.
	iAppearance = new TGC_TComboBox(this.iOptionsModel, "Mono", iChoices, iCompositeOptions);

	// The listeners are attached before layoutOnPanel, so the button selection made there already
	// writes into the model.
	iColorButton.addItemListener(new RadioListener());
	iBWButton.addItemListener(new RadioListener());

	Changelist changelist = new Changelist();
	// Event firing is switched on for Composite and Mono before Changelist is registered; "Conf"
	// gets a listener without such a call.
	this.iOptionsModel.setFireEvent("Composite",true);
	this.iOptionsModel.setFireEvent("Mono",true);

	this.iOptionsModel.addPropertyChangeListener("Composite",changelist);
	this.iOptionsModel.addPropertyChangeListener("Mono",changelist);
	this.iOptionsModel.addPropertyChangeListener("Conf",changelist);

	iColorPanel = new TGC_TLabelFieldCardLayout(iColorButton);
	iBWPanel = new TGC_TLabelFieldCardLayout(iBWButton);
	iAppearancePanel = new TGC_TLabelFieldCardLayout(iAppearance);

	layoutOnPanel();

	TGFS_TDBG.Type(2, " FlexProof_TBWColorPanel: Construction done.");
}

/**
 * Lays out a two-column grid: rows 0 and 1 hold the button cards, row 2 the appearance label and
 * combo, and row 3 a blank label with weight 10 that soaks up extra space so the rows stay
 * top-left. One constraints object is reused, so each row keeps fields set earlier unless reset,
 * such as the NORTHWEST anchor.
 */
private void layoutOnPanel()
{
	this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Loc.translate("frpproof.output.caption.OUTPUTMODE")), this.getBorder()));

	GridBagLayout layout1 = new GridBagLayout();
	this.setLayout(layout1);
	this.setOpaque(false);
	GridBagConstraints gc = new GridBagConstraints();

	gc.gridx = 0;
	gc.gridy = 0;
	gc.anchor = GridBagConstraints.NORTHWEST;
	gc.fill = GridBagConstraints.HORIZONTAL;
	layout1.setConstraints(iColorPanel, gc);
	this.add(iColorPanel);
	iColorButton.setSelected(false);

	gc.gridx = 0;
	gc.gridy = 1;
	layout1.setConstraints(iBWPanel, gc);
	this.add(iBWPanel);
	// This selection turns the button on and fires RadioListener, so construction stores Composite
	// 0 in the model.
	iBWButton.setSelected(true);

	gc.gridx = 0;
	gc.gridy = 2;
	javax.swing.JLabel appLabel = new javax.swing.JLabel(Loc.translate("frpproof.output.caption.APPEARANCE"));
	gc.fill = GridBagConstraints.NONE;
	gc.insets = new java.awt.Insets(5,5,5,0);
	layout1.setConstraints(appLabel, gc);
	this.add(appLabel);

	gc.gridx = 1;
	gc.gridy = 2;
	gc.fill = GridBagConstraints.HORIZONTAL;
	gc.insets = new java.awt.Insets(5,5,5,5);
	layout1.setConstraints(iAppearancePanel, gc);
	this.add(iAppearancePanel);
	gc.gridx = 0;
	gc.gridy = 3;
	gc.gridwidth = 2;
	gc.weightx = 10;
	gc.weighty = 10;
	JLabel sp = new JLabel(" ");
	gc.fill = GridBagConstraints.BOTH;
	gc.insets = new java.awt.Insets(0,0,0,0);
	layout1.setConstraints(sp, gc);
	this.add(sp);
}

/**
 * Ends the XF session and drops the proxy; a failing XF_End is ignored, and the call does nothing
 * without a proxy.
 */
public void BGFree()
{
	if(iEFIProxy!=null)
	{
		try
		{
			iEFIProxy.XF_End(getDeviceHost());
		}
		catch(Exception e) {}
		iEFIProxy = null;
	}
}

/**
 * Pulls default Composite and Mono values for the current config from the proof server's workflow
 * options. It stops quietly at each failed gate: no proxy, workflow ID below 1, workflow type not
 * 0, no options, or an option count of 0. It writes only values that neither the dispatcher queue
 * nor the job parameters fix.
 */
public void updateFromXFServer()
{
	updateEFIProxy();
	String configName = "";
	int choice1 = 9;
	int choice2 = 9;
	int workflowID = -1;
	int workflowType = -1;
	Vector modes = null;

	try
	{
		// Conf is read before the proxy check; if it is missing, the exception is printed by the
		// outer handler and nothing changes.
		configName=iOptionsModel.getOption("Conf").toString();
		
		if(iEFIProxy==null)
			return;
	
		try
		{
			workflowID = iEFIProxy.getXFWorkflowID(getDeviceHost(), configName);
		}
		catch(Exception e)
		{
		}
		
		if(workflowID < 1) 
			return;
	
		try
		{
			workflowType = iEFIProxy.getXFWorkflowType(getDeviceHost(), configName);
		}
		catch(Exception e)
		{
		}
	
		if(workflowType != 0) 
			return;
	
	    modes = null;
    	try
    	{
        	modes = iEFIProxy.getXFOptions(getDeviceHost(), configName);
    	}
    	catch(Exception e)
    	{}
        
    	if(modes == null) 
    		return;
        
        // Element 0 holds the option count as a string; a non-numeric value throws and is caught
        // below.
        int modeCount = (new Integer((String)modes.elementAt(0))).intValue();
    	if(modeCount == 0) 
    		return;
    	
	}
	catch(Exception e)
	{
		e.printStackTrace();
		return;
	}
	
	Hashtable pages = null;
	Hashtable iDispatcherQueueSettings = null;
	
	try
	{
		pages = iOptionsModel.getJobParameters();
		iDispatcherQueueSettings = iOptionsModel.getDispatcherQueueSettings();
	}
	catch (TGC_EFripInfoException e1)
	{
		e1.printStackTrace();
		return;
	}
	catch (Exception e2)
	{
		e2.printStackTrace();
		return;
	}
	
	
	// Only update if the dispatcher queue does not fix the proof output.
	if(!iDispatcherQueueSettings.containsKey("proof_cms_output"))
	{
	    if (!pages.containsKey("Composite"))
	    {   
	    	// More than three entries are required because elements 2 and 3 are read.
	    	if(modes.size()>3)
	    	{
		    	int val2=0;
		        // Example: element 2 "0" gives choice2 1 and stores Composite 1; "5" stores
		        // Composite 0. Composite is stored as BG_TUInt32, matching the casts elsewhere.
		        String res2 = (String)modes.elementAt(2);  
	
		        val2 = new Integer(res2).intValue();
		
				// an XF option value of 0 selects the inverse choice
				if(val2 == 0)
					choice2=1;
				else
					choice2=0;
	
				iOptionsModel.setOption("Composite", new BG_TUInt32(choice2));
	    	}
        }

	    if (!pages.containsKey("BlackAndWhite"))
	    {
	    	if(modes.size()>3)
	    	{
	    		int val3=0;
	    		// Same inverse mapping for Mono, stored as Integer: "0" gives Mono 1, any other
	    		// number gives Mono 0.
	    		String res3 = (String)modes.elementAt(3);  
	
	    		val3 = new Integer(res3).intValue();
	    
	    		if(val3 == 0)
	    			choice1=1;
	    		else
	    			choice1=0;
	    
	    		iOptionsModel.setOption("Mono", new Integer(choice1));
	    	}
	    }

	    updateBWColorControls();
	}
}

/**
 * Reconciles the model values, syncs the buttons and combo with them, then decides which cards
 * show fixed values and which controls stay enabled.
 */
public void update()
{
	TGFS_TDBG.Type(2, " FRPProof_TExpOutputPanel: Update started.");
	// Converts an older setting: only when both Mono and Composite are absent and BlackAndWhite is
	// present, true gives Mono 1 with Composite 0, and false gives Mono 0 with Composite 1.
	if (iOptionsModel.getOption("Mono") == null && iOptionsModel.getOption("Composite") == null && iOptionsModel.getOption("BlackAndWhite") != null)
	{
		if (((Boolean)iOptionsModel.getOption("BlackAndWhite")).booleanValue())
		{
			iOptionsModel.setOption("Mono", new Integer(1));
			iOptionsModel.setOption("Composite", new BG_TUInt32(0L));
		}
		else
		{
			iOptionsModel.setOption("Mono", new Integer(0));
			iOptionsModel.setOption("Composite", new BG_TUInt32(1L));
		}
	}
	try{
		// Mono falls back to 0 when it is missing or not an Integer, because a failed cast is
		// caught.
		if ((Integer) iOptionsModel.getOption("Mono") == null)
			iOptionsModel.setOption("Mono", new Integer(0));
	}
	catch(Exception e)
	{	iOptionsModel.setOption("Mono", new Integer(0));	}
	try {
		// A config whose driver is greyscale (value 1) forces Mono 1 and locks the combo; missing
		// config info or a missing key is ignored.
		if(((Integer) iOptionsModel.getInfoForConfig(iOptionsModel.getOption("Conf").toString()).get("Driver Greyscale")).intValue()==1) {
			iOptionsModel.setOption("Mono", new Integer(1));
			iOptionsModel.setOption("BlackAndWhite", new Boolean(true));
			iAppearance.setEnabled(false);
		}
	}
	catch(Exception e)
	{}

	try {
		// Composite 1 selects the color button with the composite labels; any other value selects
		// separate. A missing Composite, or one that is not BG_TUInt32, falls to the catch, which
		// defaults to composite. Mono chooses index 0 or 1.
		if(((BG_TUInt32) iOptionsModel.getOption("Composite")).intValue() == 1)
		{
			iColorButton.setSelected(true);
			iBWButton.setSelected(false);
			iOptionsModel.setOption("Composite", new BG_TUInt32(1L));

			if(((Integer) iOptionsModel.getOption("Mono")).intValue() == 1)
			{
				iAppearance.SetChoices(iChoices, iCompositeOptions,1);
			}

			else
			{
				iAppearance.SetChoices(iChoices, iCompositeOptions, 0);
			}
		}
		else
		{
			iColorButton.setSelected(false);
			iBWButton.setSelected(true);
			iOptionsModel.setOption("Composite", new BG_TUInt32(0L));

			if(((Integer) iOptionsModel.getOption("Mono")).intValue() == 1)
			{
				iAppearance.SetChoices(iChoices, iSeparateOptions, 1);
			}

			else
			{
				iAppearance.SetChoices(iChoices, iSeparateOptions, 0);
			}
		}
	}
	catch(Exception e)
	{
		iColorButton.setSelected(true);
		iBWButton.setSelected(false);
		iOptionsModel.setOption("Composite", new BG_TUInt32(1L));

		if(((Integer) iOptionsModel.getOption("Mono")).intValue() == 1)
		{
			iAppearance.SetChoices(iChoices, iCompositeOptions,1);
		}

		else
		{
			iAppearance.SetChoices(iChoices, iCompositeOptions, 0);
		}
	}

	iAppearance.update();

	Hashtable pages = iOptionsModel.getJobParameters();
	// Starts as an empty table, so the containsKey check below still runs if reading the settings
	// throws.
	Hashtable iDispatcherQueueSettings = new Hashtable();
	
	try
    {
		iDispatcherQueueSettings = iOptionsModel.getDispatcherQueueSettings();
    }
    catch (TGC_EFripInfoException e2)
    {e2.printStackTrace();}

    // Show the color / black and white state fixed by the dispatcher queue.
    if(iDispatcherQueueSettings.containsKey("proof_cms_output"))
    {
    	// Matching is case-insensitive. For example, "Composite Greyscale" shows the composite
    	// card in state 1, disables the BW button and shows the Gray label; an unknown mode
    	// changes nothing.
    	String mode = (String)iDispatcherQueueSettings.get("proof_cms_output");
    	
    	if(mode.equalsIgnoreCase("Composite Colored") || mode.equalsIgnoreCase("Composite Greyscale"))
    	{
			iColorPanel.update(1,Loc.translate("frpproof.output.caption.COMPOSITE"));
			iBWPanel.update(0,"");
			iBWButton.setEnabled(false);
    	}
    	if(mode.equalsIgnoreCase("Separate Colored") || mode.equalsIgnoreCase("Separate Black & White"))
    	{
    		iBWPanel.update(1,Loc.translate("frpproof.output.caption.SEPARATE"));
			iColorPanel.update(0,"");
			iColorButton.setEnabled(false);
    	}
    	if(mode.equalsIgnoreCase("Composite Colored") || mode.equalsIgnoreCase("Separate Colored"))
    	{
    		iAppearancePanel.update(1,Loc.translate("frpproof.BWColor.Color"));
    	}
    	if(mode.equalsIgnoreCase("Composite Greyscale"))
    	{
    		iAppearancePanel.update(1,Loc.translate("frpproof.BWColor.Gray"));
    	}
    	if(mode.equalsIgnoreCase("Separate Black & White"))
    	{
    		iAppearancePanel.update(1,Loc.translate("frpproof.BWColor.BW"));
    	}
    }
    else {
    	// Without a queue setting, the job parameters decide. With neither key, all cards go to
    	// state 0 and both buttons are enabled. A Composite key shows its value in state 2 and
    	// disables the other button.
    	if (!pages.containsKey("Composite") && !pages.containsKey("BlackAndWhite")) {
    		iBWPanel.update(0,"");
    		iBWButton.setEnabled(true);
    		iColorPanel.update(0,"");
    		iColorButton.setEnabled(true);
    		iAppearancePanel.update(0,"");
    	}
    	else {
    		if (pages.containsKey("Composite"))
    		{
    			if (((Boolean)pages.get("Composite")).booleanValue()) {
    				iColorPanel.update(2,Loc.translate("frpproof.output.caption.COMPOSITE"));
    				iBWPanel.update(0,"");
    				iBWButton.setEnabled(false);
    			}

    			else {
    				iBWPanel.update(2,Loc.translate("frpproof.output.caption.SEPARATE"));
    				iColorPanel.update(0,"");
    				iColorButton.setEnabled(false);
    			}
    		}

    		else {
    			iBWButton.setEnabled(true);
    			iColorButton.setEnabled(true);

    			iColorPanel.update(0,"");
    			iBWPanel.update(0,"");
    		}
    		if (pages.containsKey("BlackAndWhite"))
    		{
    			if (((Boolean)pages.get("BlackAndWhite")).booleanValue()) {

    				if(((BG_TUInt32) iOptionsModel.getOption("Composite")).intValue() == 1)
    				{
    					iAppearancePanel.update(2, Loc.translate("frpproof.BWColor.BW"));
    				}
    				else
    				{
    					iAppearancePanel.update(2, Loc.translate("frpproof.BWColor.Gray"));
    				}
    			}

    			else {
    				iAppearancePanel.update(2,Loc.translate("frpproof.BWColor.Color"));
    			}
    		}

    		else {
    			iAppearancePanel.update(0,"");
    		}
    	}
    }
    TGFS_TDBG.Type(2, " FRPProof_TExpOutputPanel: Update done.");
    // An "HP Indigo" output type runs last and disables all three controls, overriding any
    // enabling above; lookup errors are ignored.
    try {
        Hashtable hashTable = iOptionsModel.getInfoForConfig(iOptionsModel.getOption("Conf").toString());
        String configType=hashTable.get("OutputType").toString();
        if(configType.equals("HP Indigo")) {
            iBWButton.setEnabled(false);
            iColorButton.setEnabled(false);
            iAppearance.setEnabled(false);
        }
    }
    catch(Exception e) {

    }
}

/**
 * Syncs the buttons and combo with the model like update(), but writes Composite back only in the
 * fallback, which defaults to composite when Composite is missing or has the wrong type.
 */
public void updateBWColorControls()
{
	try {
		if(((BG_TUInt32) iOptionsModel.getOption("Composite")).intValue() == 1)
		{
			iColorButton.setSelected(true);
			iBWButton.setSelected(false);

			if(((Integer) iOptionsModel.getOption("Mono")).intValue() == 1)
			{
				iAppearance.SetChoices(iChoices, iCompositeOptions,1);
			}

			else
			{
				iAppearance.SetChoices(iChoices, iCompositeOptions, 0);
			}
		}
		else
		{
			iColorButton.setSelected(false);
			iBWButton.setSelected(true);

			if(((Integer) iOptionsModel.getOption("Mono")).intValue() == 1)
			{
				iAppearance.SetChoices(iChoices, iSeparateOptions, 1);
			}

			else
			{
				iAppearance.SetChoices(iChoices, iSeparateOptions, 0);
			}
		}
	}
	catch(Exception e)
	{
		iColorButton.setSelected(true);
		iBWButton.setSelected(false);
		iOptionsModel.setOption("Composite", new BG_TUInt32(1L));

		if(((Integer) iOptionsModel.getOption("Mono")).intValue() == 1)
		{
			iAppearance.SetChoices(iChoices, iCompositeOptions,1);
		}

		else
		{
			iAppearance.SetChoices(iChoices, iCompositeOptions, 0);
		}	
	}
	iAppearance.update();
}


/**
 * Does the same cleanup as BGFree, ending the XF session before the panel's work is handed on.
 */
public void launch()
{
	if(iEFIProxy!=null)
	{
		try
		{
			iEFIProxy.XF_End(getDeviceHost());
		}
		catch(Exception e) {}
		iEFIProxy = null;
	}
}

/**
 * Attached to both buttons, so one switch can fire it twice (deselect and select); each call
 * stores the color button's current state.
 */
private class RadioListener implements ItemListener
{
	public void itemStateChanged(ItemEvent ie)
	{
		if (iColorButton.isSelected()) 
			iOptionsModel.setOption("Composite",new BG_TUInt32(1L));
			else
			iOptionsModel.setOption("Composite",new BG_TUInt32(0L));	
	}
} 

private class Changelist implements PropertyChangeListener
{
	/**
	 * Handles only one property per event: Composite refreshes the labels, Conf reapplies the
	 * config rules, and Mono is mirrored.
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		boolean changedComposite = evt.getPropertyName().equals("Composite");
		boolean changedConfig = evt.getPropertyName().equals("Conf");
		boolean changedMono = evt.getPropertyName().equals("Mono");
		if (changedComposite)
		{

			// Composite is compared through its string form, so "0" means separate. If Mono is
			// missing or not an Integer, the catch shows index 0.
			if(iOptionsModel.getOption("Composite").toString().equals("0"))
			{
				try {
					iAppearance.SetChoices(iChoices, iSeparateOptions, ((Integer) iOptionsModel.getOption("Mono")));	
				}
				catch(Exception E) 
				{iAppearance.SetChoices(iChoices, iSeparateOptions, 0);	}
			}
			else
			{
				try {
					iAppearance.SetChoices(iChoices, iCompositeOptions, ((Integer) iOptionsModel.getOption("Mono")));	
				}
				catch(Exception E) 
				{iAppearance.SetChoices(iChoices, iCompositeOptions, 0);	}
			}
		}

		else if (changedConfig) {	
			try	{
				// Driver Greyscale 1 forces Mono 1 and BlackAndWhite true and disables the combo.
				// Any other value, or a missing key, resets them to 0 and false and re-enables it.
				Hashtable hashTable = iOptionsModel.getInfoForConfig(iOptionsModel.getOption("Conf").toString());
				
				try {
					int IntBW=((Integer) hashTable.get("Driver Greyscale")).intValue();
					
					if(IntBW==1)
					{
						iOptionsModel.setOption("Mono", new Integer(1));
						iOptionsModel.setOption("BlackAndWhite", new Boolean(true));
						iAppearance.SetChoices(iChoices, iCompositeOptions, 0);		
						iAppearance.setSelectedIndex(1);
						iAppearance.setEnabled(false);
					}
					else
					{
						iOptionsModel.setOption("Mono", new Integer(0));
						iOptionsModel.setOption("BlackAndWhite", new Boolean(false));
						iAppearance.SetChoices(iChoices, iCompositeOptions, 1);		
						iAppearance.setSelectedIndex(0);
						iAppearance.setEnabled(true);
					}
				}
				catch(Exception e2)
				{
					iOptionsModel.setOption("Mono", new Integer(0));
					iOptionsModel.setOption("BlackAndWhite", new Boolean(false));
					iAppearance.SetChoices(iChoices, iCompositeOptions, 0);	
					iAppearance.setSelectedIndex(0);
					iAppearance.setEnabled(true);					
				}


				// An HP Indigo config then locks the buttons and the combo; errors here are
				// ignored.
				try {
					String configType=hashTable.get("OutputType").toString();
					if(configType.equals("HP Indigo")) {
						iBWButton.setEnabled(false);
						iColorButton.setEnabled(false);
						iAppearance.setEnabled(false);
					}
				}
				catch(Exception e9){

				}
				// Proof server defaults come after the driver rules, so they can overwrite Mono
				// and Composite unless the queue or job parameters fix them.
				updateFromXFServer();
			} catch (Exception e) { }
		}	

		else if(changedMono){


			// Keeps BlackAndWhite in step with Mono: 1 gives true, any other value gives false.
			if( ((Integer)iOptionsModel.getOption("Mono")).intValue()==1)
			{
				iOptionsModel.setOption("BlackAndWhite",new Boolean(true));
			}
			else
			{
				iOptionsModel.setOption("BlackAndWhite",new Boolean(false));
			}
		}
	}
}

// members

protected FRPProof_IOptionsModel iOptionsModel;

//colorpanel
protected JRadioButton iColorButton;
/**
 * Card wrapper around the color button; update() switches it between the button and a fixed
 * caption.
 */
protected TGC_TLabelFieldCardLayout iColorPanel;

//bwpanel
protected JRadioButton iBWButton;
protected TGC_TLabelFieldCardLayout iBWPanel;

/**
 * Makes the two radio buttons mutually exclusive.
 */
protected ButtonGroup iButtonGroup;

protected RadioListener iButtonListener;

protected TGC_TComboBox iAppearance;
protected TGC_TLabelFieldCardLayout iAppearancePanel;

/**
 * Labels for the combo, indexed by the values in iChoices; composite offers Color and Gray,
 * separate offers Color and BW.
 */
private String[] iCompositeOptions;
private String[] iSeparateOptions;
private Vector<Integer> iChoices;
}
