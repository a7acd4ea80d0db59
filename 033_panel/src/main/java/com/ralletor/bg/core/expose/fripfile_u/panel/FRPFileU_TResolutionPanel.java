/*
 * Shows the resolution and antialiasing options. The constructor places the resolution monitor on
 * the single card "0" of a CardLayout panel, wraps it in a label-field card layout, and builds an
 * antialias combo bound to the merge model's "AntiAliasing" option. It lays these out with
 * GridBag: the resolution spans two columns on row 0, and the antialias label and combo sit on row
 * 1. update() exits early without a device, requires a kernel version on the config server,
 * refreshes the controls, and then shows the dispatcher queue's Resolution and Antialias values
 * with the dispatcher's icon, or shows an empty ticket-sourced field when a value is absent.
 */
package com.ralletor.bg.core.expose.fripfile_u.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_IOptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TResolutionPanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * <code>FRPFileU_TResolutionPanel</code> contains components that
 * monitors the "Resolution" option of the FRIPGEN.
 *
 */

public class FRPFileU_TResolutionPanel
    extends JPanel {
  private static final long serialVersionUID = 1L;
  private FRPGen_IOptionsModel iOptionsModel;
  private TGC_TOptionSource iDispatcherIcon;
  /**
   * Option key that the resolution monitor watches.
   */
  private String key = "ActualResolution";

  private JPanel iResolutionPanel;
  private TGC_TLabelFieldCardLayout iDispResPanel;
  private TGC_TResolutionPanel iResPanel;

      /** Name of the card in iResolutionPanel. */
  private static final String sZero = "0";
  private static final String sSep = "/";
  private static final String sDevicesInstancesKey = "Devices/Instances/";
  private static final String sFastRip = "Rip/Config/FastRip";
  private static final String sKernelVersion = "KernelVersion";

  private TGC_TComboBox iAntiAlias;
  private TGC_TLabel iAntiAliasLab;
  private TGC_TLabelFieldCardLayout iAntiAliasPanel;
 	/**
 	 * Set by update() and checked only for null.
 	 */
 	private String iKernelVersion;

  public FRPFileU_TResolutionPanel(FRPGen_IOptionsModel model) {
    iOptionsModel = model;


    /************ Components at monitor ************/
    iResPanel = new TGC_TResolutionPanel(key, iOptionsModel.getMergeModel());

    iResolutionPanel = new JPanel(new CardLayout());
    iResolutionPanel.setOpaque(false);

    // The only card is "0", so update() always shows it.
    iResolutionPanel.add(iResPanel, sZero);

    iDispResPanel = new TGC_TLabelFieldCardLayout(iResolutionPanel);


    /************ Other components ************/
    String[] labels = new String[8];
    // vector and labels are parallel, so index i pairs a value with its label; 0 is shown as "No",
    // and values 2 through 8 as digits, with no entry for 1.
    Vector<BG_TUInt32> vector = new Vector<BG_TUInt32>(labels.length);

    vector.addElement(new BG_TUInt32(0L));
    labels[0] = new String("No");

	vector.addElement(new BG_TUInt32(2L));
    labels[1] = new String("2");

	vector.addElement(new BG_TUInt32(3L));
    labels[2] = new String("3");

	vector.addElement(new BG_TUInt32(4L));
    labels[3] = new String("4");

	vector.addElement(new BG_TUInt32(5L));
    labels[4] = new String("5");

	vector.addElement(new BG_TUInt32(6L));
    labels[5] = new String("6");

	vector.addElement(new BG_TUInt32(7L));
    labels[6] = new String("7");

	vector.addElement(new BG_TUInt32(8L));
    labels[7] = new String("8");

    iAntiAlias = new TGC_TComboBox(iOptionsModel.getMergeModel(),
                                   "AntiAliasing",
                                   vector, labels);
    iAntiAliasPanel = new TGC_TLabelFieldCardLayout(iAntiAlias);

    iAntiAliasLab = new TGC_TLabel(
        Loc.translate("frpfile_u.output.caption.AntiAlias"));
    iAntiAliasLab.setLabelFor(iAntiAlias);

    // A single GridBagConstraints is reused, so values carry over between components; the insets
    // and gridwidth of 1 set for the label also apply to the combo.
    JPanel group = this;
    group.setOpaque(false);
    GridBagLayout gridbag = new GridBagLayout();
    group.setLayout(gridbag);
    GridBagConstraints gridbagc = new GridBagConstraints();

    gridbagc.gridy = 0;
    gridbagc.gridx = 0;
    gridbagc.gridwidth = 2;
    gridbag.setConstraints(iDispResPanel, gridbagc);
    group.add(iDispResPanel);

    // Label antialiasing
    gridbagc.gridx = 0;
    gridbagc.gridy = 1;
    gridbagc.gridwidth = 1;
    gridbagc.insets = new Insets(4, 4, 0, 4);
    gridbagc.fill = GridBagConstraints.NONE;
    gridbag.setConstraints(iAntiAliasLab, gridbagc);
    group.add(iAntiAliasLab);

    // antialiasing combobox
    gridbagc.gridx = 1;
    gridbagc.gridy = 1;
    gridbagc.fill = GridBagConstraints.NONE;
    gridbag.setConstraints(iAntiAliasPanel, gridbagc);
    group.add(iAntiAliasPanel);

  }

  public void update() throws TGC_EFripInfoException {
    // The icon is picked from the ticket's "Name" before the device check, so it is updated even
    // when the method returns early.
    iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon(
        (String) iOptionsModel.getTicketInfo().get(
            "Name"));
    String key;
    String device;
    device = (String) iOptionsModel.getDevice();
    // Without a device, the method returns before any config server call and leaves every display
    // unchanged.
    if(device == null) {
      return;
    }
    CFS_TProxy cfs = Finder.getConfigServer();
    // Path of the form "Devices/Instances/<device>/Rip/Config/FastRip".
    String rippath = new StringBuffer(80).append( sDevicesInstancesKey).append(device).append(
        sSep).append(sFastRip).toString();
    try {

      BG_TTree tree = (BG_TTree)cfs.Get(rippath);
      key = sKernelVersion;
      iKernelVersion = (String) tree.GetDataOfChild(key, '/');
      if(iKernelVersion == null) {
        throw new TGC_EFripInfoException(rippath + sSep + key,
            "Could not find item");
      }
    }
    catch(BG_EException e) {
      e.printStackTrace();
      // A dispatcher that is not running is reported with its node name and info port; any other
      // config server error is wrapped with the path.
      if(e.GetSubClassName().equals(
          "CFS_EDispatcherNotRunning")) {
        Hashtable data = (Hashtable) e.GetData();
        String node = (String) data.get(
                          "RipNodeName");
        String port = (String) data.get(
                          "InfoPortNumber");
        throw new TGC_EDispatcherNotRunning(rippath, node,
                                            port);
      }
      else {
        throw new TGC_EFripInfoException(rippath, e.toString());
      }
    }
    catch(TGC_EFripInfoException e) {
      e.printStackTrace();
      // Rethrown unchanged, because the later catch of Exception would otherwise wrap it.
      throw e;
    }
    catch(Exception e) {
      e.printStackTrace();
      throw new TGC_EFripInfoException(rippath, e.toString());
    }


    // Show the resolution card
    String kernel = sZero;
    ((CardLayout)iResolutionPanel.getLayout()).show(iResolutionPanel, kernel);

    /********** AntiAlias **********/
    iAntiAlias.update();

    /************ Monitors *************/
    iResPanel.update(device);

    /************ Dispatcher queue parameters ***********/
    Hashtable parms = iOptionsModel.getDispatcherQueueSettings();
    // A queue value of "2400" is displayed as "2400 ppi" with the dispatcher icon; without a
    // value, the field shows the ticket source and empty text.
    if(parms.containsKey("Resolution")) {
      String res = (String) parms.get("Resolution");
      iDispResPanel.update(iDispatcherIcon, res + " ppi");
    }
    else {
      iDispResPanel.update(TGC_TOptionSource.TICKET, "");
    }

    /*********** Antialias **********/
    if(parms.containsKey("Antialias")) {
      // The antialias value is shown exactly as stored in the queue settings, with no unit added.
      String antialias = (String) parms.get("Antialias");
      iAntiAliasPanel.update(iDispatcherIcon, antialias);
    }
    else {
      iAntiAliasPanel.update(TGC_TOptionSource.TICKET, "");
    }
  }
}
