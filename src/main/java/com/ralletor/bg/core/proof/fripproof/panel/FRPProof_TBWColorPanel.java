/*
 * Builds a Swing panel with two combo boxes, output type (separate or composite) and output color,
 * bound through the options model to its "Composite" and "Mono" options. It keeps them consistent
 * with job parameters, dispatcher queue settings, the selected configuration and workflow defaults
 * fetched over iEFIProxy. A property listener reacts to changes of "Composite", "Mono" and "Conf":
 * composite changes relabel the color choices, configuration changes reapply driver greyscale
 * limits and then pull workflow defaults, and mono changes are copied into the boolean
 * "BlackAndWhite" option. update() recomputes selections and shows where each value came from, and
 * BGFree() or launch() ends the proxy session that updateEFIProxy() opens.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.lotus.EFIConnect.javaproxy32.EFIConnect32_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class FRPProof_TBWColorPanel extends JPanel implements BG_IFreeable
{
    private static final long serialVersionUID = 1L;

    /**
     * Source and sink of every option shown here; set once by the constructor, though
     * getDeviceHost() still tolerates it being null.
     */
    protected FRPProof_IOptionsModel iOptionsModel;
    
    /**
     * Proxy session for workflow defaults; null when no session was started, when initialisation
     * returned 0 or failed, or after BGFree() or launch() ended it.
     */
    protected EFIConnect32_TProxy iEFIProxy = null; 
    /**
     * Proof node passed to XF_Init and XF_End for the current session; compared with
     * getDeviceHost() to detect a changed node.
     */
    protected String         iEFIProxyHost = "";
    
    // displayed objects
    protected TGC_TOptionSource iDispatcherIcon;
    /**
     * Selects value 0 (separate) or 1 (composite) of the "Composite" option.
     */
    protected TGC_TComboBox iOutputType;
    protected TGC_TLabelFieldCardLayout iOutputTypePanel;
    /**
     * Selects value 0 or 1 of the "Mono" option; its captions switch between iCompositeOptions and
     * iSeparateOptions depending on the output type.
     */
    protected TGC_TComboBox iOutputColor;
    protected TGC_TLabelFieldCardLayout iOutputColorPanel;
    protected TGC_TLabel iOutputTypeLabel;
    protected TGC_TLabel iOutputColorLabel;

    // options
    private String[] iOutputTypeOptions;
    /**
     * Captions for entries 0 and 1 of the color combo in composite mode, where 1 means gray.
     */
    private String[]   iCompositeOptions;
    /**
     * Captions in separate mode, where entry 1 means black and white instead of gray.
     */
    private String[]   iSeparateOptions;
    /**
     * Values are BG_TUInt32 because the "Composite" option is stored as that type, and the casts
     * in update() rely on it.
     */
    private Vector<BG_TUInt32> iChoicesOutputType;
    /**
     * Plain Integers because the "Mono" option is stored and cast as Integer throughout.
     */
    private Vector<Integer> iChoicesOutputColor;
    
    /**
     * Picks translated or fixed English captions for the two labels in the constructor.
     */
    private boolean useLoc = true;

    /**
     * Returns the dispatcher queue's "proofserver_mode" value, or "NOPROOFSERVER" when the key is
     * missing or reading the settings fails; only TGC_EFripInfoException is printed, other
     * exceptions are dropped silently.
     */
    private String getProofMode()
    {
    	String lResult = "NOPROOFSERVER";
        Hashtable dispatch_settings = new Hashtable();

    	try
    	{

            dispatch_settings = iOptionsModel.getDispatcherQueueSettings();            

            if (dispatch_settings.containsKey("proofserver_mode"))
            {
            	lResult =(String) dispatch_settings.get("proofserver_mode");
            }
    	}
    	catch ( TGC_EFripInfoException e)
    	{
            e.printStackTrace();
    	}
    	catch ( Exception e)
    	{
        }    	
		return lResult;
    }

    /**
     * Makes iEFIProxy match the current proof node: in the two modes without workflow options it
     * leaves the proxy untouched, if the node changed it ends the old session and drops the proxy,
     * and if no proxy remains it opens a new one. Example: node changes from "a" to "b", so
     * XF_End("a") runs, then a new proxy calls XF_Init("b").
     */
    private void updateEFIProxy()
    {
        String lCurrentProofMode = this.getProofMode();
        if ((lCurrentProofMode.equals("NOPROOFSERVER")) ||
        	(lCurrentProofMode.equals("VERIFICATION")))
        {
        	return; // no EFI workflow options in these modes
        }
        
        // Objects.equals also copes with a null node name from the model.
        if(!Objects.equals(getDeviceHost(), iEFIProxyHost))
        {
            try
            	{
                // Any failure here is ignored because the proxy is discarded right after.
                iEFIProxy.XF_End(iEFIProxyHost);
                }
            catch(Exception e)
                {
                }
            iEFIProxy = null;
        }
    
        if(iEFIProxy == null)
        {
            // Recorded before initialisation; if init fails the proxy stays null and the next call
            // retries with this node.
            iEFIProxyHost = getDeviceHost();
            
            try
            {
            	
                // The proxy connects through the host from Finder, while the proof node is passed
                // separately to XF_Init.
                iEFIProxy = new EFIConnect32_TProxy(Finder.getHost());
                // A result of 0 from XF_Init counts as failure, so callers see no proxy.
                if(iEFIProxy.XF_Init(iEFIProxyHost).intValue() == 0)
                    {
                    iEFIProxy = null;
                    }
            }
            catch(Exception e)
            {
                iEFIProxy = null; 
            }
        }
    }

    /**
     * Returns the proof node name, "None" when there is no model, or "" when the model throws.
     */
    private String getDeviceHost()
    {
        if(iOptionsModel == null)
        {
            return "None";
        }
    
        String host = "";
        try
        {
            host = iOptionsModel.getProofNodeName();
        }
        catch(Exception e)
        {
            // catch it and return empty string instead
        }
        return host;
    }

    /**
     * Order matters: the combos must exist before their card layouts and labels wrap them and
     * before the listener that uses them is registered, and layout and sizing come last because
     * they add and size the finished components.
     */
    public FRPProof_TBWColorPanel( FRPProof_IOptionsModel options_model )
    {
        super();

        iOptionsModel = options_model;        
        iEFIProxy = null;
        
        iOutputTypeOptions = new String[2];
	    iOutputTypeOptions[0]= Loc.translate("frpproof.output.caption.SEPARATE");
	    iOutputTypeOptions[1]= Loc.translate("frpproof.output.caption.COMPOSITE");
	    
		iChoicesOutputType = new Vector<BG_TUInt32>();
	    iChoicesOutputType.addElement(new BG_TUInt32(0));
	    iChoicesOutputType.addElement(new BG_TUInt32(1));
	    
		// Binds the combo to the model's "Composite" option; entry 0 shows the separate caption
		// and entry 1 the composite caption.
		iOutputType = new TGC_TComboBox(iOptionsModel.getMergeModel(), "Composite", iChoicesOutputType, iOutputTypeOptions);
        
        iCompositeOptions = new String[2];
        iCompositeOptions[0] = Loc.translate("frpproof.BWColor.Color");
        iCompositeOptions[1] = Loc.translate("frpproof.BWColor.Gray");
        
        iSeparateOptions = new String[2];
        iSeparateOptions[0] = Loc.translate("frpproof.BWColor.Color");
        iSeparateOptions[1] = Loc.translate("frpproof.BWColor.BW");
       
       iChoicesOutputColor = new Vector<Integer>();
       iChoicesOutputColor.addElement(0);
       iChoicesOutputColor.addElement(1);
       
       // Starts with the composite captions; the listener and update() switch to the separate ones
       // when "Composite" is 0.
       iOutputColor = new TGC_TComboBox(iOptionsModel.getMergeModel(), "Mono", iChoicesOutputColor, iCompositeOptions);
       iOutputColor.setDisplayName(Loc.translate("frpproof.output.displayName.outputColor"));
       
        Changelist listener=new Changelist();
        // Turns on change events for the two options this panel edits, so a selection in either
        // combo reaches the listener registered below.
        iOptionsModel.setFireEvent("Composite",true);
       iOptionsModel.setFireEvent("Mono",true);
        iOptionsModel.addPropertyChangeListener("Composite",listener);
       iOptionsModel.addPropertyChangeListener("Mono",listener);
        // Configuration changes are also listened to, so driver greyscale limits and workflow
        // defaults are reapplied when the configuration switches.
        iOptionsModel.addPropertyChangeListener("Conf",listener);

        iOutputTypePanel = new TGC_TLabelFieldCardLayout(iOutputType);
        iOutputColorPanel = new TGC_TLabelFieldCardLayout(iOutputColor);
        
        //check to allow to use proper label        
        if (useLoc)
        {
	        iOutputTypeLabel = new TGC_TLabel(Loc.translate("frpproof.output.caption.OUTPUT_TYPE"));
	        iOutputColorLabel = new TGC_TLabel(Loc.translate("frpproof.output.caption.OUTPUT_COLOR"));
        }
        else
        {
	        iOutputTypeLabel = new TGC_TLabel("Output Type:");
	        iOutputColorLabel = new TGC_TLabel("Output Color:");
	    }
        // setLabelFor ties each label to its combo for accessibility and mnemonics.
        iOutputTypeLabel.setLabelFor(iOutputType);
        iOutputColorLabel.setLabelFor(iOutputColor);
        layoutOnPanel();
        setSizesObjs();
    }

    /**
     * Ends the proxy session if one is open; a second call does nothing because the proxy is then
     * null.
     */
    public void BGFree()
    {
        if(iEFIProxy != null)
        {
            try
            	{
                iEFIProxy.XF_End(iEFIProxyHost);
                }
            catch(Exception e)
            {
                // ignored, the proxy is dropped anyway
            }
            iEFIProxy = null;
        }
    }

    /**
     * Places both label and combo pairs in grid row 0, columns 0 to 3, and adds two transparent
     * fillers: one at column 4 with weightx 100 that takes spare width, and one in row 1 with
     * weighty 100 that takes spare height, keeping the controls in the top-left corner.
     */
    private void layoutOnPanel()
    {
        GridBagLayout gridbag = new GridBagLayout();
        this.setLayout(gridbag);
        
        // panel will be made transparant because the pane on this jpanel has
        // been made transparant
        this.setOpaque(false);

        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        
        gridbagconstraints.anchor = GridBagConstraints.NORTHWEST;
        gridbagconstraints.fill = GridBagConstraints.NONE;
        gridbagconstraints.insets= new Insets(0,0,0,0);
        
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 0;
        // Replaces the zero insets set just above; the constraints object is reused, so any field
        // not reset carries over to the next component.
        gridbagconstraints.insets= new Insets(0,5,0,5);
        gridbag.setConstraints(iOutputTypeLabel, gridbagconstraints);
        this.add(iOutputTypeLabel);
        
        gridbagconstraints.gridx = 1;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.insets= new Insets(0,2,0,5);
        gridbag.setConstraints(iOutputTypePanel, gridbagconstraints);
        this.add(iOutputTypePanel);
        
        gridbagconstraints.gridx = 2;
        gridbagconstraints.gridy = 0;
        // Top inset of the color label: 3 pixels, or 5 on macOS; the other cells in this row have
        // a top inset of 0.
        int valueBetweenPanels=3;
        
        if (BG_TUtils.RunningOnMacX())
            valueBetweenPanels=5;
        
        gridbagconstraints.insets= new Insets(valueBetweenPanels,5,0,5);
        
        gridbag.setConstraints(iOutputColorLabel, gridbagconstraints);
        this.add(iOutputColorLabel);
        
        gridbagconstraints.gridx = 3;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.insets= new Insets(0,2,0,5);
        
        gridbag.setConstraints(iOutputColorPanel, gridbagconstraints);
        this.add(iOutputColorPanel);
        
        // filler (set out of this based on panel size)
        
        
        JPanel lPanel = new JPanel();
        // panel will be made transparant because the pane on this jpanel has
        // been made transparant
        lPanel.setOpaque(false);
        
        // avoid being too wide...        
        gridbagconstraints.gridx = 4;
        gridbagconstraints.gridy = 0;
        // This filler keeps the insets (0,2,0,5) from the previous cell since they are not reset.
        gridbagconstraints.weightx=100;
        gridbagconstraints.weighty = 1;
        gridbagconstraints.fill = GridBagConstraints.BOTH;
        gridbag.setConstraints(lPanel, gridbagconstraints);
        this.add(lPanel);
        
        JPanel lPanel2 = new JPanel();
        lPanel2.setOpaque(false);
        
            // filler (set out of this based on panel size)
        gridbagconstraints.gridx = 0;
        // fill is still BOTH from the previous filler; with weightx 1 here against 100 at column
        // 4, column 0 receives about 1/101 of the spare width and column 4 the rest.
        gridbagconstraints.gridy = 1;
        gridbagconstraints.weightx = 1;
        gridbagconstraints.weighty = 100;
        gridbagconstraints.fill = GridBagConstraints.BOTH;
        gridbag.setConstraints(lPanel2, gridbagconstraints);
        this.add(lPanel2);
        
        
    }
    
    /**
     * Fixes sizes: height is the preferred height of a fresh empty JComboBox, the output type
     * label is 100 pixels wide (115 on macOS), and on other platforms both combo panels are also
     * fixed at 100 pixels; the output color label keeps its natural size.
     */
    private void setSizesObjs()
    {
    	JComboBox<String> lBox = new JComboBox<String>();
        Dimension d1=new Dimension();
        d1.height=lBox.getPreferredSize().height;
        
        d1.width=100;
        if (BG_TUtils.RunningOnMacX())
        {
        	d1.width=100+15;
        }
        iOutputTypeLabel.setSize(d1);
        iOutputTypeLabel.setPreferredSize(d1);
        iOutputTypeLabel.setMaximumSize(d1);
        iOutputTypeLabel.setMinimumSize(d1);
        
        if (!BG_TUtils.RunningOnMacX())
        {
	        d1.width=100;// fixed width, independent of the translated texts
	        iOutputTypePanel.setSize(d1);
	        iOutputTypePanel.setPreferredSize(d1);
	        iOutputTypePanel.setMaximumSize(d1);
	        iOutputTypePanel.setMinimumSize(d1);
	        iOutputColorPanel.setSize(d1);
	        iOutputColorPanel.setPreferredSize(d1);
	        iOutputColorPanel.setMaximumSize(d1);
	        iOutputColorPanel.setMinimumSize(d1);
	    }
    }

    /**
     * Pulls composite and mono defaults from the workflow the proxy reports for the current
     * configuration. Each guard ends the call silently: no proxy, a workflow id below 1, a
     * workflow type other than 0, no options, or a first option that parses to 0. A dispatcher
     * "proof_cms_output" entry also blocks it, and values given as job parameters are not
     * overwritten.
     */
    public void updateFromXFServer()
    {
        int wfid;
	    int wftype;
	    Vector wfopts;

	    updateEFIProxy();
	    try
	    {
            // A missing "Conf" option throws here and ends the call through the outer catch, even
            // when no proxy exists.
            String config = iOptionsModel.getOption("Conf").toString();
            if(iEFIProxy == null)
            {
                return;
            }
        
            // retrieve composite default for this config
        
            try
            {
                wfid = iEFIProxy.getXFWorkflowID(iEFIProxyHost, config);
            }
            catch(Exception e)
            {
                // -1 fails the check below, so an exception acts like an unknown workflow.
                wfid = -1;
            }
            if(wfid < 1)
            {
                return;
            }
        
            try
            {
                wftype = iEFIProxy.getXFWorkflowType(iEFIProxyHost, config);
            }
            catch(Exception e)
            {
                wftype = -1;
            }
            if(wftype != 0)
            {
                return;
            }
        
            wfopts = null;
            try
            {
                wfopts = iEFIProxy.getXFOptions(iEFIProxyHost, config);
            }
            catch(Exception e)
            {
            }
            if(wfopts == null)
            {
                return;
            }
        
            // Element 0 must be a decimal string; a value of 0 ends the call, and a non-numeric
            // one ends it through the outer catch.
            String scolor =(String)wfopts.elementAt(0);
            Integer vcolor = Integer.valueOf(scolor);
            if(vcolor.intValue() == 0)
            {
                return;
            }

	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	        return;
	    }

        Hashtable job_param;
        Hashtable dispatch_settings=new Hashtable();


        try
        {       	
	            // Both lookups must succeed; a failure in either skips all workflow defaults.
	            job_param = iOptionsModel.getJobParameters();

            dispatch_settings = iOptionsModel.getDispatcherQueueSettings();            
        }
        catch ( TGC_EFripInfoException e)
        {
        	e.printStackTrace();
        	return;
        }
        catch ( Exception e)
        {
        	e.printStackTrace();
        	return;
        }

        // if a complete dispatch queue entry is available, we will ignore
        // all settings from the EFI server ....
        
        if (!dispatch_settings.containsKey("proof_cms_output"))
        {

      
            // Requires more than 3 elements so indices 2 and 3 both exist. Example: options
            // {"1","x","0","1"} give Composite 1 and, below, Mono 0.
            if(job_param.containsKey("Composite") == false && wfopts.size() > 3)
            {
                    int composite = 0;
                 // a workflow option 2 of '0' selects composite output
                
                 if((Integer.valueOf((String)wfopts.elementAt(2)).intValue()) == 0)
                 {
                    composite = 1;
                 }
                  iOptionsModel.setOption("Composite", new BG_TUInt32(composite));
            }
        
        
            if(job_param.containsKey("BlackAndWhite") == false)
            {
                int bw;
    
                if(wfopts.size() > 3)
                {
               
                    bw = 0;
                    // a workflow option 3 of '0' selects mono output
    
                    if((Integer.valueOf((String)wfopts.elementAt(3)).intValue()) == 0)
                    {
                        bw = 1;
                    }
                    // "Mono" is stored as a plain Integer, unlike "Composite", which uses
                    // BG_TUInt32.
                    iOptionsModel.setOption("Mono", bw);
                }
            }
        
    
            // Refreshes both combos so they show the values just written.
            updateBWColorControls();
        }
    }



    /**
     * Recomputes the panel from the model in a fixed order: derive "Mono" and "Composite" from
     * "BlackAndWhite" when both are unset, default "Mono" to 0, apply the configuration's driver
     * greyscale flag, choose the color captions for the output type, refresh both combos, then
     * show each value's source and disable controls for one output type.
     */
    public void update()
    {
    	
        iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon((String)iOptionsModel.getTicketInfo().get("Name"));       
    
        // If initially, BlackAndWhite TRUE, mono is on and composite is off. If initially, BlackAndWhite FALSE, mono is off and composite is on.
        if(	(iOptionsModel.getOption("Mono") == null) &&
        	(iOptionsModel.getOption("Composite") == null) &&
        	(iOptionsModel.getOption("BlackAndWhite") != null))
        {
 
            // Example: BlackAndWhite true with neither option set yields Mono 1 and Composite 0,
            // i.e. separate black and white.
            if((Boolean) (iOptionsModel.getOption("BlackAndWhite")) == true)
            {
                iOptionsModel.setOption("Mono", 1);
                iOptionsModel.setOption("Composite", new BG_TUInt32(0));
            }
            else
            {
                iOptionsModel.setOption("Mono", 0);
                iOptionsModel.setOption("Composite", new BG_TUInt32(1));
            }
        }
        
        
        // 0 is indicator for not grey
    	try
    	{
        
	        // A "Mono" value that is not an Integer makes the cast throw, and the catch resets it
	        // to 0 as well.
	        if((iOptionsModel.getOption("Mono") == null) || (( (Integer) (iOptionsModel.getOption("Mono"))) == null ))
	        {
	        	iOptionsModel.setOption("Mono", 0);              
	        }
        }
        catch(Exception e)
        {
	        iOptionsModel.setOption("Mono", 0);              
        }
          
     try
     {
        Hashtable config_transfered = iOptionsModel.getInfoForConfig(iOptionsModel.getOption("Conf").toString());
        
        // A configuration whose "Driver Greyscale" is 1 forces mono and locks the color combo; a
        // missing entry throws and is ignored, leaving the controls as they are.
        if (((Integer) config_transfered.get("Driver Greyscale")).intValue() == 1)
        {

            iOptionsModel.setOption("Mono", 1);
            iOptionsModel.setOption("BlackAndWhite", true);     //added to ensure control is set.
            iOutputColor.setEnabled(false);
            iOutputColorLabel.setEnabled(false);
        }
      } 
     catch (Exception e)
     {
         // no driver greyscale information
     }
    
        // "Mono" is non-null here because of the defaulting above.
        int sel = (Integer) iOptionsModel.getOption("Mono");
        int CompSel=1;
        try
        {
            // If "Composite" is null or not a BG_TUInt32, the catch stores CompSel, still its
            // initial 1, so composite output becomes the default.
            CompSel = ((BG_TUInt32) iOptionsModel.getOption("Composite")).intValue();
            if(CompSel == 1)
            {
            	iOutputColor.SetChoices(iChoicesOutputColor, iCompositeOptions, sel);
            }
            else
            {
            	iOutputColor.SetChoices(iChoicesOutputColor, iSeparateOptions, sel);
            }
        }
        catch(Exception e)
        {
            iOptionsModel.setOption("Composite", new BG_TUInt32(CompSel));
            iOutputColor.SetChoices(iChoicesOutputColor, iCompositeOptions, sel);
        }

        iOutputType.update();
        iOutputColor.update();      
        Hashtable job_param = iOptionsModel.getJobParameters();
        Hashtable dispatch_settings = new Hashtable();

        try
        {
            dispatch_settings = iOptionsModel.getDispatcherQueueSettings();            
        }
        catch ( TGC_EFripInfoException e)
        {
        	e.printStackTrace();
        }
        
        // Source order for the indicators: a dispatcher "proof_cms_output" entry wins, then job
        // parameters, else the ticket. Only the four listed strings change the indicators; any
        // other string leaves them as they were.
        if (dispatch_settings.containsKey("proof_cms_output"))
        {
        	String lSpecified = (String)dispatch_settings.get("proof_cms_output");
        	
        	if (lSpecified.equalsIgnoreCase("Composite Colored") ||
        			lSpecified.equalsIgnoreCase("Composite Greyscale"))
        	{
	            iOutputTypePanel.update(iDispatcherIcon, Loc.translate("frpproof.output.caption.COMPOSITE"));
	            
        	}
        	if (lSpecified.equalsIgnoreCase("Separate Colored") ||
        			lSpecified.equalsIgnoreCase("Separate Black & White"))
        	{
	            iOutputTypePanel.update(iDispatcherIcon, Loc.translate("frpproof.output.caption.SEPARATE"));
	        }
        	
        	if (lSpecified.equalsIgnoreCase("Composite Colored") ||
        			lSpecified.equalsIgnoreCase("Separate Colored"))
        	{
	            iOutputColorPanel.update(iDispatcherIcon, Loc.translate("frpproof.BWColor.Color"));
	        }
        	
        	if (lSpecified.equalsIgnoreCase("Composite Greyscale"))
        	{
        		iOutputColorPanel.update(iDispatcherIcon, Loc.translate("frpproof.BWColor.Gray"));
        	}
        	
        	if (lSpecified.equalsIgnoreCase("Separate Black & White"))
        	{
        		iOutputColorPanel.update(iDispatcherIcon, Loc.translate("frpproof.BWColor.BW"));
        	}
        }
        else
        	if ((!job_param.containsKey("Composite"))&&
                (!job_param.containsKey("BlackAndWhite")))
	    {
	        iOutputTypePanel.update(TGC_TOptionSource.TICKET, "");
	        iOutputColorPanel.update(TGC_TOptionSource.TICKET, "");
	    }
	    else 
	    {
	        if(job_param.containsKey("Composite"))
	        {
	            // Job parameter values are Booleans, while the matching model options are numeric.
	            if((Boolean) job_param.get("Composite"))
	            {
	                iOutputTypePanel.update(TGC_TOptionSource.JOBPARAMETER, Loc.translate("frpproof.output.caption.COMPOSITE"));
	            }
	            else
	            {
	                iOutputTypePanel.update(TGC_TOptionSource.JOBPARAMETER, Loc.translate("frpproof.output.caption.SEPARATE"));
	            }
	        }
	        else
	        {
	            iOutputTypePanel.update(TGC_TOptionSource.TICKET, "");
	        }
	    
	        // note: there is a distinction , between black and greyscale, where composite is true/false.
	        // whether a mono printer should print in greyscale or black seems to depend on composite.

	        if(job_param.containsKey("BlackAndWhite"))
	        {    
	            // The mono caption depends on the current "Composite" option: 1 shows gray,
	            // anything else black and white.
	            if((Boolean) job_param.get("BlackAndWhite"))
	            {
	                if (((BG_TUInt32)iOptionsModel.getOption("Composite")).intValue() == 1)
	                {
	                    iOutputColorPanel.update(
	                    	TGC_TOptionSource.JOBPARAMETER, Loc.translate("frpproof.BWColor.Gray"));
	                }
	                else
	                {
	                    iOutputColorPanel.update(
	                    	TGC_TOptionSource.JOBPARAMETER, Loc.translate("frpproof.BWColor.BW"));
	                }

	            }
	            else
	            {
	                iOutputColorPanel.update(
	                	TGC_TOptionSource.JOBPARAMETER, Loc.translate("frpproof.BWColor.Color"));
	            }
	        }
	        else
	        {
	            iOutputColorPanel.update(TGC_TOptionSource.TICKET, "");
	        }
	    
	    }    	    
    
        try
        {
     
            String config = iOptionsModel.getOption("Conf").toString();
        
            Hashtable conInfo = iOptionsModel.getInfoForConfig(config);
            // When "OutputType" equals the listed name, both combos and both labels are disabled;
            // a configuration without that entry throws and the controls are left alone.
            String rip_name=conInfo.get("OutputType").toString();
            
            if(rip_name.equals("HP Indigo"))
            {
            	iOutputType.setEnabled(false);
            	iOutputTypeLabel.setEnabled(false);
            	iOutputColor.setEnabled(false);
            	iOutputColorLabel.setEnabled(false);

            }
        }
        catch(Exception e)
        {
            // might happen -- no problem
        }
        
        // Reapplies the fixed sizes after captions and enabled states may have changed.
        setSizesObjs();
    }

    /**
     * Re-reads both combos from the model without touching captions or enabled state.
     */
    public void updateBWColorControls()
    {
        iOutputType.update();
        iOutputColor.update();
    }

    /**
     * Ends the proxy session the same way BGFree() does; a later updateEFIProxy() opens a new one.
     */
    public void launch()
    {
        if(iEFIProxy != null)
         {
            try
            {
                iEFIProxy.XF_End(iEFIProxyHost);
            }
            catch(Exception e)
            {
                // ignored, the proxy is dropped anyway
            }
            iEFIProxy = null;
        }
    }

    /**
     * Only the two composite strings, compared ignoring case, select composite with Mono 0; every
     * other string, unknown ones included, selects separate with Mono 1. Example: "separate
     * colored" yields Composite 0 and Mono 1.
     */
    public void selectOutput(String target)
    {
        if(target.equalsIgnoreCase("Composite Colored") ||
           target.equalsIgnoreCase("Composite Greyscale"))
        {
            iOptionsModel.setOption("Composite", new BG_TUInt32(1));
            iOptionsModel.setOption("Mono", 0);
        }
        else 
        {
            iOptionsModel.setOption("Composite", new BG_TUInt32(0));
            iOptionsModel.setOption("Mono", 1);

        }
        iOutputType.update();
    	iOutputColor.update();
    }	
    
    /**
     * Enables or disables both combos and their labels together.
     */
    public void enableOutput(boolean enabled)
    {
        iOutputType.setEnabled(enabled);
        iOutputTypeLabel.setEnabled(enabled);
        iOutputColor.setEnabled(enabled);
        iOutputColorLabel.setEnabled(enabled);
    }
    
    /**
     * Keeps dependent options and captions consistent with the option that changed; it handles
     * "Composite", "Conf" and "Mono" and ignores other property names.
     */
    private class Changelist implements PropertyChangeListener
    {
      @Override
      public void propertyChange(PropertyChangeEvent event)
      {

        if(event.getPropertyName().equals("Composite"))
        {
      	  // Compares the string form, so any stored value that prints as "0" counts as separate.
      	  if(iOptionsModel.getOption("Composite").toString().equals("0")) // separate
          {
		  	  try
		  	  {
	 	  	  	  // A null or non-Integer "Mono" throws and falls back to selecting entry 0.
	 	  	  	  iOutputColor.SetChoices(iChoicesOutputColor, iSeparateOptions, ((Integer) (iOptionsModel.getOption("Mono"))).intValue());

		  	  }
		  	  catch (Exception e)
		  	  {
	 	  	  	iOutputColor.SetChoices(iChoicesOutputColor, iSeparateOptions, 0); // in case nothing is set
		  	  }
          }
          else // composite
          {
		  	  try
		  	  {
	 	  	  	  iOutputColor.SetChoices(iChoicesOutputColor, iCompositeOptions, ((Integer) (iOptionsModel.getOption("Mono"))).intValue());
		  	  }
		  	  catch (Exception e)
		  	  {
	 	  	  	iOutputColor.SetChoices(iChoicesOutputColor, iCompositeOptions, 0); // in case nothing is set
		  	  }
          }
	      iOutputColor.update();
        }
        else if(event.getPropertyName().equals("Conf"))
        {
          try
          {
            // Any failure to read the configuration skips this whole branch silently.
            Hashtable config_transfered = iOptionsModel.getInfoForConfig(iOptionsModel.getOption("Conf").toString());

	   		    try
			    {
		            //  configuration drivers are greyscale only
		            if (((Integer) config_transfered.get("Driver Greyscale")).intValue() == 1)
		            {
		                iOptionsModel.setOption("Mono", 1);
		                iOptionsModel.setOption("BlackAndWhite", true);
		                // Captions are reset to the composite set because "Composite" is forced to
		                // 1 below; the explicit index then selects gray.
		                iOutputColor.SetChoices(iChoicesOutputColor, iCompositeOptions, 0);
		                iOutputColor.setSelectedIndex(1); // gray
		                iOutputColor.setEnabled(false);
		                iOutputColorLabel.setEnabled(false);
		            }
		            else
		            {
		            	iOptionsModel.setOption("Mono", 0);
		            	iOptionsModel.setOption("BlackAndWhite", false);
		                iOutputColor.SetChoices(iChoicesOutputColor, iCompositeOptions, 1);
		                iOutputColor.setSelectedIndex(0); // Print color
			            iOutputColor.setEnabled(true);
			            iOutputColorLabel.setEnabled(true);

		            }
  		        }
  		        catch (Exception e)
  		        {
	            	iOptionsModel.setOption("Mono", 0);
	            	iOptionsModel.setOption("BlackAndWhite", false);
	                iOutputColor.SetChoices(iChoicesOutputColor, iCompositeOptions, 0);
	                iOutputColor.setSelectedIndex(0); // Print color
			        iOutputColor.setEnabled(true);
			        iOutputColorLabel.setEnabled(true);

		        }
	       		// Every configuration change resets the output type to composite before workflow
	       		// defaults are applied.
	       		iOptionsModel.setOption("Composite", new BG_TUInt32(1)); //composite
		            try
		            {  
		                
		                String rip_name=config_transfered.get("OutputType").toString();
	                    
		                if(rip_name.equals("HP Indigo"))
		                {
		                	iOutputType.setEnabled(false);
		                	iOutputTypeLabel.setEnabled(false);
		                	iOutputColor.setEnabled(false);
		                	iOutputColorLabel.setEnabled(false);

		                }
		            }
		            catch(Exception e)
		            {
		                // might happen -- no problem
		            }

	                iOutputType.update();
                   iOutputColor.update();
	                // Runs last so workflow defaults, when available, override the values set
	                // above.
	                updateFromXFServer();

            }
            catch(Exception e)
            {
            }
         }
         else if(event.getPropertyName().equals("Mono"))
         {
        	// Copies "Mono" into "BlackAndWhite": 1 becomes true, any other value false.
        	if(((Integer) iOptionsModel.getOption("Mono")).intValue()==1)
        	{
        	iOptionsModel.setOption("BlackAndWhite", true);
        	} 
        	else
        	{
        		iOptionsModel.setOption("BlackAndWhite", false);
        	}
        } 
    }
  }
}
