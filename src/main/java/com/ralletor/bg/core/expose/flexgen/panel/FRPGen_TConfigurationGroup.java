/*
 * Builds a form group with a label and a configuration combo box on the top row, and the device
 * and output groups below. update() first checks that the device's FastRip kernel version can be
 * read from the config server. It then refreshes the combo box for that device and writes the
 * "Conf" and "OutputPath" options back to the model. Next it refreshes the output group and the
 * device group with the resulting selection. Last, it marks where the configuration value came
 * from: dispatcher queue, ticket or job parameters.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Class FRPGen_TConfigurationGroup.
 */
public class FRPGen_TConfigurationGroup extends BG_TGroup
{
  /** Provides serialization for this class.*/
  private static final long serialVersionUID = 1L; // Prevents compiler warning.

  /** The i options model. */
  protected FRPGen_IOptionsModel iOptionsModel;
  /**
   * Chosen in update from the ticket's "Name" entry, and used only when the dispatcher queue
   * settings contain a "Conf".
   */
  protected TGC_TOptionSource iDispatcherIcon;
  /** The i confs. */
  private FRPGen_TConfigurationsComboBox iConfs;
  /**
   * Card panel whose only card, named sZero, holds the combo box; it is shown through
   * iCLConfsPanel, which the grid adds instead of this panel.
   */
  private JPanel iConfsPanel;
  private TGC_TLabelFieldCardLayout iCLConfsPanel;
  /** The i device group. */
  protected FRPGen_TDeviceGroup iDeviceGroup;
  /** The i output group. */
  protected FRPGen_TOutputGroup iOutputGroup;
  /** The b is output group visible. */
  private boolean bIsOutputGroupVisible = true;
  /**
   * Selection captured in update and passed to the output group's refresh.
   */
  private String iConf;
  /**
   * Read from the config server on every update; a missing value makes update fail before any
   * option is touched.
   */
  private String iKernelVersion; 

  static final private String sZero           = "0";
  static final private String sSep            = "/";
  /**
   * Together these build the config path; device "D1" gives
   * "Devices/Instances/D1/Rip/Config/FastRip", and sKernelVersion is the child read under it.
   */
  static final private String sDevicesInstancesKey = "Devices/Instances/";
  static final private String sFastRip        = "Rip/Config/FastRip";
  static final private String sKernelVersion  = "KernelVersion";


	/**
	 * Instantiates a new FRPGen_TConfigurationGroup.
	 *
	 * @param iOptionsModel
	 *            the i options model
	 */
	FRPGen_TConfigurationGroup(FRPGen_IOptionsModel iOptionsModel) {
    super("frpgen.output.caption.CONFIGURATION_SET");

    this.iOptionsModel = iOptionsModel;

    // Combo box
    this.iConfs = new FRPGen_TConfigurationsComboBox("Conf", iOptionsModel, false);
    // The configuration field itself never offers public parameters; the output group gets its own
    // setting through setAllowPublicParametersOutputGroup.
    this.iConfs.setAllowPublicParameterSupport(false);
    this.iConfsPanel = new JPanel(new java.awt.CardLayout());
    this.iConfsPanel.setOpaque(false);
    iConfsPanel.add(iConfs,sZero);
    ((CardLayout)iConfsPanel.getLayout()).show(iConfsPanel, sZero);
    // The preferred size is fixed: the height comes from an empty JComboBox and the width from a
    // fixed run of 'a' characters in this group's font, so the field width does not follow the
    // configuration names loaded later.
    Dimension d = iConfsPanel.getPreferredSize();
    // JComboBox box to force size
    JComboBox box = new JComboBox();
    box.setOpaque(false);
    Dimension d2 = box.getPreferredSize();
    FontMetrics metrics = box.getFontMetrics(this.getFont());
    d.height = d2.height;
    d.width = metrics.stringWidth("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
    iConfsPanel.setSize(d);
    iConfsPanel.setPreferredSize(d);
    // Groups
    this.iDeviceGroup = new FRPGen_TDeviceGroup(iOptionsModel);
    this.iDeviceGroup.setOpaque(false);
    this.iOutputGroup = new FRPGen_TOutputGroup(iOptionsModel);
    this.iOutputGroup.setOpaque(false);
    // Layout
    iCLConfsPanel= new TGC_TLabelFieldCardLayout(iConfsPanel);
    JLabel label = new JLabel(Loc.translate("frpgen.output.caption.CONFIGURATION_NAME"), JLabel.CENTER);
    JPanel panel = this;
    GridBagLayout layout = new GridBagLayout();
    panel.setLayout(layout);
    GridBagConstraints constraints = new GridBagConstraints();

    // row 0, col 0, 3x1
    constraints.gridy = 0;
    constraints.gridx = 0;
    constraints.weightx = 3;
    constraints.insets = new Insets(0, 6, 3, 6);
    constraints.anchor = GridBagConstraints.CENTER;
    layout.setConstraints(label, constraints);
    panel.add(label);

    // row 0, col 1, 10x1
    constraints.gridx = 1;
    constraints.insets = new Insets(0, 3, 3, 0);
    constraints.weightx = 10;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    layout.setConstraints(iCLConfsPanel, constraints);
    panel.add(iCLConfsPanel);

    //row 0, col 2, 10x1
    constraints.gridx = 2;
    constraints.weightx = 10;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    JPanel p = new JPanel();
    p.setOpaque(false);
    layout.setConstraints(p, constraints);
    panel.add(p);

    // row 1, col 0, filling 3x1
    constraints.gridy = 1;
    constraints.gridx = 0;
    // The gridwidth of 3 is never reset, so rows 2 and 3 also span all three columns.
    constraints.gridwidth = 3;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.insets = new Insets(0, 0, 0, 0);
    layout.setConstraints(iDeviceGroup, constraints);
    panel.add(iDeviceGroup);

    // row 2, col 0, filling 3x1
    constraints.gridy = 2;
    constraints.gridx = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    layout.setConstraints(iOutputGroup, constraints);
    panel.add(iOutputGroup);

    // row 3, col 0, vertical filling
    constraints.gridy = 3;
    // Only this empty filler row has vertical weight, so extra height collects below the groups
    // and they stay at the top.
    constraints.weighty = 10;
    JPanel panel2 = new JPanel();
    panel2.setOpaque(false);
    layout.setConstraints(panel2, constraints);
    panel.add(panel2);

    TGFS_TDBG.Type(2, " FRPGen_TConfigurationGroup: Construction done.");
  }

  /**
	 * Update.
	 * 
	 * @throws TGC_EFripInfoException
	 *             the TGC_ E frip info exception
	 */
  public void update() throws TGC_EFripInfoException
  {
    TGFS_TDBG.Type(2, " FRPGen_TConfigurationGroup: Update started.");
    // Run before the device check, so the icon is refreshed even when there is no device.
    iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon ( (String) iOptionsModel.getTicketInfo().get("Name"));
    String device   = iOptionsModel.getDevice();
    // Without a device, update returns before reading config or changing any option or child
    // group.
    if ( device == null ) return;
    CFS_TProxy config = Finder.getConfigServer();
    String path = new StringBuffer( 80 ).append( sDevicesInstancesKey).append( device )
        .append(sSep).append(sFastRip ).toString();
    try 
    {
      BG_TTree t = (BG_TTree)config.Get( path );
      
      // A null result becomes a TGC_EFripInfoException naming the full item path, for example
      // ".../FastRip/KernelVersion".
      iKernelVersion = (String)t.GetDataOfChild( sKernelVersion, 47 );
      if (iKernelVersion == null )
        throw new TGC_EFripInfoException(path + sSep + sKernelVersion, "Could not find item");
      
    }
    catch(BG_EException e) 
    {
      e.printStackTrace();
      // A dispatcher-not-running error is rethrown as TGC_EDispatcherNotRunning, carrying the node
      // name and info port from the exception's data table. Any other BG_EException is wrapped
      // with the path.
      if ( e.GetSubClassName().equals("CFS_EDispatcherNotRunning")) {
        Hashtable hash = (Hashtable)e.GetData();
        String nodeName = (String)hash.get("RipNodeName");
        String port = (String)hash.get("InfoPortNumber");
        throw new TGC_EDispatcherNotRunning(path, nodeName, port);
      } else {
        throw new TGC_EFripInfoException( path, e.toString());
      }
    }
    catch( TGC_EFripInfoException e) 
    {
      e.printStackTrace();
      // Rethrown unchanged so that the catch-all below does not wrap it a second time.
      throw e;
    }
    catch( Exception e) 
    {
      e.printStackTrace();
      throw new TGC_EFripInfoException(path, e.toString());
    }    
    ((CardLayout)iConfsPanel.getLayout()).show(iConfsPanel, sZero);
    // Both options are read before the combo box is refreshed, so the earlier values can be
    // restored below.
    String confName = (String)iOptionsModel.getOption("Conf");
    String outputPath = (String)iOptionsModel.getOption("OutputPath");
    
    
    // specialupdate returns the first listed configuration when the previous selection is missing
    // from the device's list. For example, a selection of "A" with a list of [B, C] sets Conf to
    // "B". Otherwise the earlier Conf is kept, with null stored as "".
    if((iConfs.specialupdate(device).compareTo(""))!=0){
                   iOptionsModel.setOption("Conf", iConfs.GetFirstConf());
           }
    else{
        
    if ( confName == null )
      iOptionsModel.setOption("Conf", "");
    else
      iOptionsModel.setOption("Conf", confName);
    }
    // A null output path is stored as "", so the option is always set after update.
    if ( outputPath == null )
      iOptionsModel.setOption("OutputPath", "");
    else
      iOptionsModel.setOption("OutputPath", outputPath);
    iConf = (String) iConfs.getSelectedItem(); 
		// The visibility flag only ever turns false, so once the output group has been hidden,
		// update stops refreshing it.
		if (bIsOutputGroupVisible) {
    iOutputGroup.update2( false, iConf , iConfs.iNextTime);
    // iNextTime is consumed by one output refresh. It is set again only when
    // SelectConfigurationWithEmptyOutputPath runs, which moves the selection to the first
    // configuration whose output directory is empty.
    iConfs.iNextTime = false;
    if ( iOutputGroup.iResetConfiguration)
      iConfs.SelectConfigurationWithEmptyOutputPath();
    iOptionsModel.setOption("Conf", iConfs.getSelectedItem());
		} else {
      iOptionsModel.setOption("Conf", iConfs.getSelectedItem());
		}
    // The device group is refreshed last, using the final combo selection.
    iDeviceGroup.update2((String) iConfs.getSelectedItem(), false);
    TGFS_TDBG.Type(2, " FRPGen_TConfigurationGroup: Update done.");
    // The source marker defaults to the dispatcher icon when the queue settings carry a "Conf",
    // and to TICKET otherwise. The job-parameter update, when present, is applied last.
    Hashtable dispatcherQueueSettings = iOptionsModel.getDispatcherQueueSettings();
    if ( dispatcherQueueSettings.containsKey("Conf")){
      String dispatcherConf = (String)dispatcherQueueSettings.get("Conf");
      iCLConfsPanel.update(iDispatcherIcon, dispatcherConf );
     }
     else{
      iCLConfsPanel.update(TGC_TOptionSource.TICKET, "" );
     }
     Hashtable jobParameters = iOptionsModel.getJobParameters();
   	 if ( jobParameters.containsKey("Conf")){
   	 	String jobConf = (String)jobParameters.get("Conf");
   	 	iCLConfsPanel.update(TGC_TOptionSource.JOBPARAMETER, jobConf );
   	 }
  }

  /**
   * Keeps the Plate Size group visible; the argument is ignored.
   */
  public void setVisiblePlateSize(boolean aValue) {
    iDeviceGroup.setVisible(true);
  }  
  
  
  /**
   * Shows or hides the output group.
   */
  public void setVisibleOutputGroup(boolean aValue) {
    iOutputGroup.setVisible(aValue);
    // Hiding clears the flag for good; showing again does not restore it.
    if (aValue == false) {
      bIsOutputGroupVisible = false;
    }
  }

  /**
   * Allows the use of public parameters on selected actions.
   */
  public void setAllowPublicParametersOutputGroup(boolean value){
  	iOutputGroup.setAllowPublicParameterSupport(value);
  }
  
  
  /**
	 * Disable for resubmit panel.
	 */
	public void disableForResubmitPanel() {
    // Resubmission locks the configuration choice and lets each child group disable its own
    // fields.
    iConfs.setEnabled( false );
    iDeviceGroup.disableForResubmitPanel();
    iOutputGroup.disableForResubmitPanel();
  }

  /**
	 * Sets the conf.
	 * 
	 * @param aConfiguration
	 *            the new conf
	 */
	public void setConf(String aConfiguration) {
    iConfs.setConf(aConfiguration);
  }

  /**
	 * Enable conf.
	 * 
	 * @param aState
	 *            the state
	 */
	public void enableConf(boolean aState) {
    iConfs.setEnabled(aState);
  }

  /**
	 * Sets the output path.
	 * 
	 * @param aPath
	 *            the new output path
	 */
	public void setOutputPath(String aPath) {
    iOutputGroup.setOutputPath(aPath);
  }

  /**
	 * Enable output path.
	 * 
	 * @param aState
	 *            the state
	 */
	public void enableOutputPath(boolean aState) {
    iOutputGroup.enableOutputPath(aState);
  }

  /**
	 * Sets the file name.
	 * 
	 * @param aFileName
	 *            the new file name
	 */
	public void setFileName(String aFileName) {
    iOutputGroup.setFileName(aFileName);
  }

  /**
	 * Enable file name.
	 * 
	 * @param aState
	 *            the state
	 */
	public void enableFileName(boolean aState) {
    iOutputGroup.enableFileName(aState);
  }
}
