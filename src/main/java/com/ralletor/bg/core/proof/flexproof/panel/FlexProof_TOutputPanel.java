/*
 * Builds the output tab of a proof dialog on top of a shared options model. The tab holds a
 * configuration group, a scale box with fit-on-paper and scale radios, a BW colour panel and a job
 * options panel. User edits flow through the listeners into the model's HScale, VScale and Fit
 * options, while update and ConfListener copy model values back into the widgets. When the device
 * reports an XF server, updateFromXFServer opens one EFIConnect proxy, reads the workflow options
 * for the current Conf and may override scale and fit. The proxy session stays open until BGFree
 * or launch ends it.
 */
package com.ralletor.bg.core.proof.flexproof.panel;

import com.ralletor.bg.core.lotus.EFIConnect.javaproxy32.EFIConnect32_TProxy;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_IOptionsModel;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_TConfigurationGroup;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FlexProof_TOutputPanel extends JPanel implements BG_IFreeable
{
  private static final long serialVersionUID = 1L;
  
  // EFIConnect proxy to the XF server
  EFIConnect32_TProxy iEFIProxy = null;

	/**
	 * Asks the logon server on the device's proof node whether an XF server is available; any
	 * exception leaves the answer at NOPROOFSERVER.
	 */
	private String getProofMode()
  {
  	String modus = "NOPROOFSERVER";
  	try {
  		Logon_TProxy logonserv = new Logon_TProxy(getDeviceHost());
  		if ( logonserv.FlexInfo("XFServerWin32")) modus = "PROOFSERVER";
  	} catch (Exception ex) {
  		ex.printStackTrace();
  	}
  	return modus;
  }
  
  /**
   * Opens the XF session lazily: nothing happens without a proof server, and an existing proxy is
   * reused, so repeated calls create at most one session.
   */
  private void updateEFIProxy()
  {
  	String modus = getProofMode();
  	if (modus.equals("NOPROOFSERVER") || modus.equals("VERIFICATION")) return;
  	
  	// detect & create the EFI Proxy
    if ( iEFIProxy == null) {
      try {
        iEFIProxy = new EFIConnect32_TProxy( Finder.getHost());
        Integer iserror = null;
        // XF_Init gets the proof node host; a result of 0 counts as failure, so the proxy is
        // dropped and the user warned, just as when the call throws.
        iserror = iEFIProxy.XF_Init(getDeviceHost());
        if ( iserror.intValue() == 0) {
          iEFIProxy = null;
          Msg.warning((Component)null, Loc.translate("frpproof.general.eficonnectionfailed"));
        }
        
      } catch (Exception ex) {
        iEFIProxy = null;
        Msg.warning((Component)null, Loc.translate("frpproof.general.eficonnectionfailed"));
      }
    }
  }
  
	/**
	 * Looks up the proof node host in the device configuration on every call, so each proxy call
	 * re-queries the config server. Without a model it returns None; if the lookup throws it
	 * returns NONE.
	 */
	private String getDeviceHost()
	{
		if (iOptionsModel == null) return "None";
		String deviceName = iOptionsModel.getDevice();
		
  	CFS_TProxy configsrv = Finder.getConfigServer();
  	String hostName = "NONE";
  	String path		  = null;
  	
    try	{
    	path     = "Devices/Instances/" + deviceName + "/DownLoader/ProofNode/ProofNodeName";
    	hostName = (String) configsrv.Get(path);
    } catch(Exception e) {}
  	
		return hostName;
	}
  
  protected FlexProof_TOptionsModel iOptionsModel;
  
  protected BG_TNumericTextField     iScale;
  protected JRadioButton             iFitOnPaper;
  protected JRadioButton             iScaleButton;
  protected JButton                  iInfoButton;
	protected FlexProof_TBWColorPanel  iBWColorPanel;
	protected FlexProof_TJobOptionsPanel iJobOptions;
  
  private FRPProof_TConfigurationGroup iConfigurationGroup;

  public FlexProof_TOutputPanel( FlexProof_TOptionsModel aModel)
  {
  	iEFIProxy = null;
    iOptionsModel = aModel;
    
    // The configuration group works on the same options model as this panel.
    iConfigurationGroup = new FRPProof_TConfigurationGroup( iOptionsModel, false);
    iConfigurationGroup.setEFIWarningLevel(3);
    
    DecimalFormat dform = new DecimalFormat();
    dform.applyPattern("###0.0####");
    iScale = new BG_TNumericTextField(dform);
    iScale.setFloat(true); // must be before setmin and setmax
    iScale.setMin( 0.0);
    iScale.addChangeListener(new ScaleListener());
  
    iFitOnPaper = new JRadioButton( Loc.translate("frpproof.output.caption.FIT"));
    iFitOnPaper.setOpaque(false);
    iScaleButton = new JRadioButton( Loc.translate("frpproof.output.caption.SCALE"));
    iScaleButton.setOpaque(false);
  
    // The group makes the two radios mutually exclusive; both get a RadioListener that derives Fit
    // from the fit radio alone.
    ButtonGroup group = new ButtonGroup();
    group.add( iFitOnPaper);
    group.add( iScaleButton);
    iFitOnPaper.addItemListener( new RadioListener());
    iScaleButton.addItemListener( new RadioListener());
  
    BG_TImageIcon imageIcon = new BG_TImageIcon("get_info_small");
    iInfoButton = new JButton( imageIcon);
    iInfoButton.addActionListener( new InfoListener());
  
    // Any change of the model's Conf option refreshes the whole panel, including a new XF lookup.
    iOptionsModel.addPropertyChangeListener( "Conf", new ConfListener());
		iBWColorPanel = new FlexProof_TBWColorPanel( iOptionsModel);
		iJobOptions = new FlexProof_TJobOptionsPanel( iOptionsModel);
    
    // Layout runs last because it adds the components created above.
    layoutOnPanel();
  }
  
  @Override
  public void BGFree()
  {
  	if ( iEFIProxy != null)
  	{
  	  try {
  	  	iEFIProxy.XF_End(getDeviceHost());
  	  } catch (Exception ex) {}
  	  iEFIProxy = null;
  	}
  }

  private void layoutOnPanel()
  {
    // create main gridbag on panel
    GridBagLayout gbl = new GridBagLayout();
    this.setLayout( gbl);
    this.setOpaque( false);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.gridheight = 1;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets( 15, 3, 3, 10);

    // configurationgroup
    gbc.gridx = 0;
    gbc.gridy = 0;
    // Row 0 holds the configuration group, spanning the three columns used by row 1.
    gbc.gridwidth = 3;
    gbc.gridheight = 1;
    gbc.weightx = 10;
    gbc.insets = new Insets( 4, 4, 4, 4);
    gbl.setConstraints( iConfigurationGroup, gbc);
    this.add( iConfigurationGroup);
    // scaleGroup
    JPanel scaleGroup = new JPanel();
    scaleGroup.setOpaque(false);
    GridBagLayout scgbl = new GridBagLayout();
    scaleGroup.setLayout( scgbl);
    GridBagConstraints gbce = new GridBagConstraints();
    // Inside the scale box the fit radio takes row 0 across four columns; row 1 holds the scale
    // radio, numeric field, % label and info button.
    gbce.gridx = 0;
    gbce.gridy = 0;
    gbce.gridwidth = 4;
    gbce.fill = GridBagConstraints.HORIZONTAL;
    scgbl.setConstraints( iFitOnPaper, gbce);
    scaleGroup.add( iFitOnPaper);
    gbce.gridx = 0;
    gbce.gridy = 1;
    gbce.gridwidth = 1;
    gbce.fill = GridBagConstraints.NONE;
    scgbl.setConstraints( iScaleButton, gbce);
    scaleGroup.add( iScaleButton);
    gbce.gridx = 1;
    gbce.gridy = 1;
    gbce.fill = GridBagConstraints.HORIZONTAL;
    scgbl.setConstraints( iScale, gbce);
    scaleGroup.add( iScale);
    gbce.gridx = 2;
    gbce.gridy = 1;
    JLabel percent = new JLabel( "%");
    gbce.fill = GridBagConstraints.NONE;
    scgbl.setConstraints( percent, gbce);
    scaleGroup.add( percent);
    gbce.gridx = 3;
    gbce.gridy = 1;
    gbce.fill = GridBagConstraints.NONE;
    gbce.insets = new Insets(0,4,0,4);
    scgbl.setConstraints( iInfoButton, gbce);
    scaleGroup.add( iInfoButton);
    gbce.gridx = 4;
    gbce.gridy = 2;
    // The empty filler at column 4, row 2 takes all spare space through its weights, so the real
    // controls stay packed at the top left.
    JLabel filler = new JLabel("");
    gbce.weightx = 10;
    gbce.weighty = 10;
    gbce.fill = GridBagConstraints.BOTH;
    scgbl.setConstraints( filler, gbce);
    scaleGroup.add( filler);
    // apply border
    scaleGroup.setBorder( BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Loc.translate("frpproof.output.caption.SCALE")),scaleGroup.getBorder()));
    // add to main gridbag        
    gbc.gridx = 0;
    // Row 1 places the scale box, BW colour panel and job options side by side; they keep the
    // weightx 10, horizontal fill and 4-pixel insets set for row 0.
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbl.setConstraints( scaleGroup, gbc);
    this.add( scaleGroup);
    
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbl.setConstraints( iBWColorPanel, gbc);
    this.add( iBWColorPanel);

    gbc.gridx = 2;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbl.setConstraints( iJobOptions, gbc);
    this.add( iJobOptions);
    iJobOptions.setBorder( BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Loc.translate("frpproof.output.caption.JOBOPTIONS")),iJobOptions.getBorder()));
    
    // glue panel to normal size
    Dimension d = new Dimension(); d.height = 200; d.width = 80; 
    scaleGroup.setSize( d);
    scaleGroup.setPreferredSize( d);
    scaleGroup.setMaximumSize( d);
    scaleGroup.setMinimumSize( d);
    
    Dimension b = new Dimension(); b.height = 200; b.width = 150; 
    iBWColorPanel.setSize( b);
    iBWColorPanel.setPreferredSize( b);
    iBWColorPanel.setMaximumSize( b);
    iBWColorPanel.setMinimumSize( b);
    
    Dimension c = new Dimension(); c.height = 200; c.width = 220; 
    iJobOptions.setSize( c);
    iJobOptions.setPreferredSize( c);
    iJobOptions.setMaximumSize( c);
    iJobOptions.setMinimumSize( c);
  }
  
  /**
   * Applies the XF workflow's scale and fit settings to the model and widgets. It changes nothing
   * unless a proxy exists, the Conf has a workflow id of at least 1, the workflow type is 0, the
   * options vector is read and its version entry is non-zero.
   */
  public void updateFromXFServer()
  {
	updateEFIProxy();
		  	
	Vector Options;
  	try 
  	{ 
  		String conf = iOptionsModel.getOption("Conf").toString();
	  	if (iEFIProxy == null) return; // don't do anything if connection to efiserver was not successful
	  	int wfid = -1;
	  	// A failing lookup leaves -1, so an error stops here just like an id below 1.
	  	try { wfid = iEFIProxy.getXFWorkflowID( getDeviceHost(), conf); } catch (Exception ex) {}
	  	if (wfid < 1) return; 
	  	
	  	int xftype = -1;
	  	// Only workflow type 0 is handled; a failed lookup leaves -1 and stops.
	  	try { xftype = iEFIProxy.getXFWorkflowType( getDeviceHost(), conf); } catch (Exception ex) {}
	  	if (xftype != 0) return;
	  	
	  	Options = null;
	  	try { Options = iEFIProxy.getXFOptions( getDeviceHost(), conf); } catch (Exception ex) {}
	  	if (Options == null) return; // don't do anything if error occurred
	  	// Element 0 is a version string; a non-numeric value throws, and the outer catch prints it
	  	// and ends the method.
	  	int version = (Integer.valueOf((String)Options.elementAt(0))).intValue();
	  	if (version == 0) return; // version not present
  	} catch (Exception ex) { ex.printStackTrace(); return; }  

	// we do support XF

    	Hashtable job_params, dispatcher_que;
	try { 
		// These two tables decide below which XF values may apply: keys already present in them
		// take precedence over XF.
		job_params = iOptionsModel.getJobParameters(); 
		dispatcher_que = iOptionsModel.getDispatcherQueueSettings();
	} catch (TGC_EFripInfoException tgc) { tgc.printStackTrace(); return; } catch (Exception ex) {ex.printStackTrace(); return; }

	// apply the XF options
	if (Options.size() > 11) // version, #image, page#,#conf,conf#,#output,out#,media,marks,scale0,scale1,fit
	{
		// Element 11, the paper mode, drives both sections below, which is why the vector needs at
		// least 12 entries.
		Integer iPaperMode = Integer.valueOf((String) Options.elementAt(11));
		// XF scaling applies only when neither the dispatcher queue nor the job parameters already
		// set HScale.
		if (!dispatcher_que.containsKey("HScale") && !job_params.containsKey("HScale"))
		{
			String strScale = (String)Options.elementAt(9);
			Double dScale = Double.valueOf(strScale);
			Integer iScaleValue = Integer.valueOf(strScale);
			Integer iScaleType = Integer.valueOf( (String)Options.elementAt(10));
			// XF scales instead of fitting on paper
			if (iPaperMode.intValue() == 0 && ( iScaleValue.intValue() != 0)) {
				iOptionsModel.setOption("Fit", false);
				iFitOnPaper.setSelected(false);
				iScaleButton.setSelected(true);
				// Type 1 gives the scale in hundredths of a percent: 5000 becomes HScale and
				// VScale 0.5 and shows 50.0 in the % field.
				if (iScaleType.intValue() == 1){
					// Scale %
					iOptionsModel.setOption("HScale", dScale/10000.0);
					iOptionsModel.setOption("VScale", dScale/10000.0);
					iScale.setValue( dScale/100.0);
				}
				else {
					// Size: let's figure out the correct scaling factor
					FS_TProxy fileserver = Finder.getFileServer();
					BG_TFileInfo[] URLInfos = null;
					Hashtable FileInfos = null;

					try
					{
						// Only the first input's size and margins are queried; an empty input
						// array throws here and is handled like a failed query.
						URLInfos = iOptionsModel.getInputs();
						Hashtable headers = new Hashtable(6);
						headers.put("VSize", BG_TAnyNull.sInstance);
						headers.put("TopMargin", BG_TAnyNull.sInstance);
						headers.put("BottomMargin", BG_TAnyNull.sInstance);
						headers.put("HSize", BG_TAnyNull.sInstance);
						headers.put("LeftMargin", BG_TAnyNull.sInstance);
						headers.put("RightMargin", BG_TAnyNull.sInstance);

						FileInfos = fileserver.Query(URLInfos[0].GetURL(), headers);
					}
					catch (Exception e)
					{
						FileInfos = null;
						URLInfos = null;
					}

					// make sure only 1 file is considered.
					// At this moment the media file is unknown! 
					// no scaling.
					if ((FileInfos != null) && (URLInfos != null) && (URLInfos.length == 1))
					{
						// The scale is the XF size over the input's total width (size plus both
						// margins, times 100), rounded half up to four decimals: XF size 21000
						// with HSize 200 and margins of 5 gives width 21000 and scale 1.0, shown
						// as 100.0.
						double inputWidth = ((Double) FileInfos.get("HSize")).doubleValue()*100.0 +
					            ((Double) FileInfos.get("LeftMargin")).doubleValue()*100.0 +
					            ((Double) FileInfos.get("RightMargin")).doubleValue()*100.0;
						// A zero or negative width leaves the previous scale unchanged.
						if (inputWidth > 0 ){
							iOptionsModel.setOption("HScale", ((int)(0.5 + 10000.0*dScale/inputWidth))/10000.0);
							iOptionsModel.setOption("VScale", ((int)(0.5 + 10000.0*dScale/inputWidth))/10000.0);
							iScale.setValue( ((int)(0.5 + 10000.0*dScale/inputWidth))/ 100.0);
						}
					}
				}
			}
		}
		// Fit is taken from XF only when the dispatcher queue does not already set Fit_On_Paper.
		if (!dispatcher_que.containsKey("Fit_On_Paper"))
		{
			Hashtable configInfo;
			try {
				configInfo = ((FRPProof_IOptionsModel)iOptionsModel).getInfoForConfig();
			} catch (Exception e) {
				configInfo = new Hashtable();
			}
			// The condition reduces to: merging is on, or the configuration's paper format is job
			// in any letter case. Then an XF fit request is not applied and the user is only
			// warned.
			if ( iOptionsModel.mergingEnabled() ||
			     ( !iOptionsModel.mergingEnabled()&&
			       ( (configInfo != null) &&
			         (configInfo.get("Paper Format").toString().toLowerCase().equals("job"))
			       )
			     )
			   )
			{
				if (iPaperMode.intValue() > 0){
					Msg.warning(this,Loc.translate("frpproof.general.fitToPageFromXFNotOverruling"));
				}
			}
			else
			{
				// Fit on paper was selected
				if (iPaperMode.intValue() > 0){
					// Enabling the radio restores it in case it was disabled earlier; selecting it
					// also fires RadioListener, which sets Fit to true again.
					iOptionsModel.setOption("Fit", true);
					iFitOnPaper.setEnabled( true);
					iFitOnPaper.setSelected( true);
					iScaleButton.setSelected( false);
				}			
			}
		}
	}
  }

  /**
   * Copies the current model state into the widgets; ConfListener calls it before
   * updateFromXFServer, so XF values can override what it sets.
   */
  public void update()
  {
  	// default values
  	boolean getFitOnPaper = false;
  	
    Hashtable configSettings = null;
    try {
    	// configurationgroup
    	iConfigurationGroup.update( );

    	configSettings = iOptionsModel.getInfoForConfig();
    	// A non-empty Outdir in the configuration disables the group's output path; otherwise the
    	// path stays editable.
    	String outDir = configSettings.get("Outdir").toString();
    	if (outDir != null && !outDir.equals(""))
    	{
    	 	iConfigurationGroup.enableOutputPath(false);
    	}
    	else
    	{
    		iConfigurationGroup.enableOutputPath(true);
    	}   
    	
    	// The info button is shown only when the configuration's output type is windows printer,
    	// compared case-insensitively.
    	String outputName = configSettings.get("OutputType").toString().toLowerCase();
    	if (!outputName.equals("windows printer"))
    	    iInfoButton.setVisible(false);
    	else 
    		iInfoButton.setVisible(true);
    } catch (Exception ex) { 
    	// Any failure reading the configuration falls back to an enabled output path and a hidden
    	// info button.
    	ex.printStackTrace();
    	iConfigurationGroup.enableOutputPath(true);
    	iInfoButton.setVisible(false);
    }   
    // HScale is copied into VScale so both axes match, and the field shows it as a percentage: 0.5
    // appears as 50.
    Double scaleValue = ((Double) iOptionsModel.getOption("HScale")).doubleValue();
    iOptionsModel.setOption("HScale", scaleValue.doubleValue());
    iOptionsModel.setOption("VScale", scaleValue.doubleValue());
    // scalebutton
    iScale.setValue( scaleValue.doubleValue() * 100);
    // fit
    try {
    	// A missing or non-Boolean Fit option leaves the default false, which selects the scale
    	// radio.
    	getFitOnPaper = ((Boolean) iOptionsModel.getOption("Fit")).booleanValue();
    } catch (Exception ex) {}
    // Selecting a radio fires RadioListener, which writes the same Fit value back to the model.
    if (getFitOnPaper)
    {
    	iFitOnPaper.setSelected( true);
    	iScaleButton.setSelected( false);
    }
    else
    {
    	iFitOnPaper.setSelected( false);
    	iScaleButton.setSelected( true);
    }
    //should we disabled fit to page option?
    setFitOnPaperEnabled();
    iBWColorPanel.update();
	iJobOptions.update();
  }

  /**
   * sets fit on paper radiobutton enabled based on device selection settings
   */
  public void setFitOnPaperEnabled()
  {
  	// Only merging disables the fit radio and forces the scale radio; the job paper format branch
  	// and every other case just enable it. A failed config lookup counts as not job.
  	Hashtable configInfo;
    try {
    	configInfo = iOptionsModel.getInfoForConfig();
    } catch (Exception e) {
    	configInfo = null;
    }
    if ( iOptionsModel.mergingEnabled() ||
         ( !iOptionsModel.mergingEnabled()&&
           ( (configInfo != null) &&
             (configInfo.get("Paper Format").toString().toLowerCase().equals("job"))
           )
         ) 
       )
    {
    	// Disable this option when merging is on
    	if (iOptionsModel.mergingEnabled()){
    		iFitOnPaper.setEnabled( false);
    		iFitOnPaper.setSelected( false);
    		iScaleButton.setSelected( true);
    	} else {
    		iFitOnPaper.setEnabled( true);
    	}
    }
    else
    {
    	iFitOnPaper.setEnabled( true);
    }
  }

  //[ Listeners.

  private class ScaleListener implements ChangeListener
  {
    @Override
	public void stateChanged(ChangeEvent e)
    {
      // Turns the field's percentage into a fraction for both axes, e.g. 75 becomes 0.75 for
      // HScale and VScale.
      Double scale = (Double)(((Number)iScale.getValue()).doubleValue() / 100.0);
      iOptionsModel.setOption("HScale", scale);
      iOptionsModel.setOption("VScale", scale);
    }
  }

  private class InfoListener implements ActionListener
  {
    @Override
	public void actionPerformed(ActionEvent e)
    {
    	// Only shows the translated scale warning; the model is left unchanged.
    	Msg.warning(FlexProof_TOutputPanel.this, Loc.translate("frpproof.warning.caption.SCALE"));
    }
  }

  private class RadioListener implements ItemListener
  {
    @Override
	public void itemStateChanged(ItemEvent e)
    {
      // Reads the fit radio's state rather than the event, so every event from either radio,
      // deselections included, sets Fit to whether fit is currently selected.
      if (iFitOnPaper.isSelected())
      {
        iOptionsModel.setOption("Fit", true);
      }
      else
      {
        iOptionsModel.setOption("Fit", false);
      }
    }
  }

  // get notified by change in CONF
  private class ConfListener implements PropertyChangeListener
  {
    @Override
	public void propertyChange(PropertyChangeEvent evt)
    {
		    // Refreshes from the model, lets XF override, then refreshes the two sub-panels again
		    // so they reflect any XF changes; an exception anywhere silently stops the rest.
		    try {
		      update();
		      updateFromXFServer();
		      iBWColorPanel.update();
		     	iJobOptions.update();
		    } catch (Exception exc) {}
    }
  }
  
  /**
   * Launches the configuration group, then ends any open XF session as BGFree does, so a later
   * updateFromXFServer opens a new one.
   */
  public void launch()
  {
    iConfigurationGroup.launch(); 
  	if ( iEFIProxy != null)
  	{
  	  try {
  	  	iEFIProxy.XF_End(getDeviceHost());
  	  } catch (Exception ex) {}
  	  iEFIProxy = null;
  	}
  }
}
