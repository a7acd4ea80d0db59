package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSingleCurveDGCComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TToggleGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * General options panel of the RIP options.
 */
class FRPGen_TRipGeneralPanel extends JPanel {
  /** to satisfy Serializable */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor declaration
   * @param model FRPGen_RipOptionsModel model
   * 
   */
  FRPGen_TRipGeneralPanel(FRPGen_TRipOptionsModel model) {
    iOptionsModel = model;

    //Compute the preferred size of the DGC combo
    Dimension d = new JComboBox().getPreferredSize();

    //Create the DGC pull-down menu
    iV52DGCCombo = new TGC_TSingleCurveDGCComboBox(iOptionsModel.getMergeModel(), "DGC");
    iV52DGCCombo.setOpaque(false);
    // Width is that of 28 'a' characters in this panel's font; the height stays that of a plain
    // JComboBox.
    d.width = iV52DGCCombo.getFontMetrics(this.getFont()).stringWidth("aaaaaaaaaaaaaaaaaaaaaaaaaaaa");
    iV52DGCCombo.setPreferredSize(d);
    iV52DGCCombo.setRenderer(new FRPGen_TToolTipRenderer());
    //Label-field compound that shows where the DGC value comes from.
    iDGCPanel = new JPanel(new CardLayout());
    // Only card in this CardLayout. update() shows it by the same name, sDGCV52.
    iDGCPanel.add(iV52DGCCombo, sDGCV52);
    iDGCPanelForDispatcher = new TGC_TLabelFieldCardLayout(iDGCPanel);

    //Here is where we create the actual toggle groups.
    iReverseGroup = FRPGen_TUtl.CreateReverseGroup(iOptionsModel.getMergeModel());
    iReadingGroup = FRPGen_TUtl.CreateReadingGroup(iOptionsModel.getMergeModel());

    //Reading group first
    JToggleButton[] toggles = iReadingGroup.getToggleButtons();
    JPanel reading = new JPanel(new GridLayout(1, 2, 0, 0));
    // Assumes the reading group returns at least two buttons, placed as left and right cells.
    reading.add(toggles[0], 0);
    reading.add(toggles[1], 1);
    reading.setOpaque(false);

    //Reverse group
    JToggleButton[] toggles2 = iReverseGroup.getToggleButtons();
    JPanel reversal = new JPanel(new GridLayout(1, 2, 0, 0));
    reversal.add(toggles2[0], 0);
    reversal.add(toggles2[1], 1);
    reversal.setOpaque(false);

    //Set up the panel that contains the two toggle groups, which are packed together.
    JPanel p2 = new JPanel(new GridLayout(1, 2, 10, 0));
    p2.setOpaque(false);
    p2.add(reversal, 0);
    p2.add(reading, 1);
    // Min and max are pinned to the preferred size, so this must come after both groups are added.
    p2.setMinimumSize(p2.getPreferredSize());
    p2.setMaximumSize(p2.getPreferredSize());

    //Here we set up the panel that holds the DGC combo and its label.
    JPanel curve = new JPanel();
    curve.setOpaque(false);
    curve.setBorder(BG_TBorderFactory.createTitledBorder(Loc.translate("frpgen.screening.caption.INTELLICURVEGROUP")));

    JPanel transformations = new JPanel();
    transformations.setOpaque(false);
    transformations.setBorder(BG_TBorderFactory.createTitledBorder(Loc.translate("frpgen.general.caption.transformations")));
    transformations.setLayout((new BorderLayout(3, 10)));
    transformations.add(p2, "Center");

    JLabel one = new JLabel("Single Curve", JLabel.RIGHT);

    GridBagLayout gbl = new GridBagLayout();
    curve.setLayout(gbl);
    GridBagConstraints gbc = new GridBagConstraints();
    //1, dgc label
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.NORTHEAST;
    gbc.insets = new Insets(0, 3, 3, 0);
    gbl.setConstraints(one, gbc);
    curve.add(one);
    //2, dgc list
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.weightx = 1;
    gbc.insets = new Insets(0, 3, 3, 3);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbl.setConstraints(iDGCPanelForDispatcher, gbc);
    curve.add(iDGCPanelForDispatcher);

    // layout
    setOpaque(false);
    GridBagLayout gbl2 = new GridBagLayout();
    setLayout(gbl2);
    GridBagConstraints gbc2 = new GridBagConstraints();

    gbc2.fill = GridBagConstraints.BOTH;
    gbc2.gridy = 0;

    //1, transformations
    gbc2.gridx = 0;
    // Extra horizontal space is split 1:4 between transformations and the curve panel.
    gbc2.weightx = 1;
    gbl2.setConstraints(transformations, gbc2);
    add(transformations);

    //2, curve
    gbc2.weightx = 4;
    gbc2.gridx = 1;
    gbl2.setConstraints(curve, gbc2);
    add(curve);

    //3, Filler
    // Here we add an empty panel so as to use up the remaining space
    // and let everything else be anchored at the top.
    gbc2.gridy = 2;
    gbc2.gridwidth = 3;
    gbc2.weightx = 1;
    gbc2.weighty = 1;
    gbc2.gridx = 0;
    JPanel fillIn = new JPanel();
    fillIn.setOpaque(false);
    gbl2.setConstraints(fillIn, gbc2);
    add(fillIn);

    TGFS_TDBG.Type(2, " FRPGen_RipGeneralPanel: Construction done.");

  }

  /* Update the UI so that it conforms to the data
   * contained in the FRPGen_OptionsModel. 
   */
  void update() throws TGC_EFripInfoException {
    // The icon is refreshed before the master check, so it is set even when update returns early.
    iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon((String) iOptionsModel.getTicketInfo().get("Name"));
    TGFS_TDBG.Type(2, " FRPGen_RipGeneralPanel: Update started.");

    // Returning here leaves the combo, toggle groups and DGC label unchanged.
    if (iOptionsModel.getCurrMasterName() == null) {
      // No master selected, so do not update yet. The GUI
      // will be left disabled.
      return;
    }

    // Verify that the device's FastRip configuration can be read.
    String device = iOptionsModel.getDevice();
    if (device == null) {
      return; // No clue... better get out.
    }
    CFS_TProxy leConfigServer = Finder.getConfigServer();
    // The key is "Devices/Instances/" + device + "/Rip/Config/FastRip", e.g. device "dev1" gives
    // "Devices/Instances/dev1/Rip/Config/FastRip".
    StringBuffer sb = new StringBuffer(80);
    sb.append(sDevicesInstancesKey);
    sb.append(device);
    sb.append(sSep);
    sb.append(sFastRip);
    String ripAttributeOfInterest = sb.toString();
    try {
      BG_TTree treeAtRip = (BG_TTree) leConfigServer.Get(ripAttributeOfInterest);
      String tmp = (String) treeAtRip.GetDataOfChild(sKernelVersion, 47);
      // A missing KernelVersion counts as unreadable FastRip config. The catch below rethrows this
      // exception as is.
      if (tmp == null) {
        throw new TGC_EFripInfoException(ripAttributeOfInterest + sSep + sKernelVersion, "Could not find item");
      }
    }
    catch (BG_EException ee) {
      ee.printStackTrace();
      // A stopped dispatcher becomes TGC_EDispatcherNotRunning, carrying node name and info port.
      // The exception data must be a Hashtable.
      if (ee.GetSubClassName().equals("CFS_EDispatcherNotRunning")) {
        Hashtable attrs = (Hashtable) ee.GetData();
        String ripNodeName = (String) attrs.get("RipNodeName");
        String infoPortNumber = (String) attrs.get("InfoPortNumber");
        throw new TGC_EDispatcherNotRunning(ripAttributeOfInterest, ripNodeName, infoPortNumber);
      }
      else {
        throw new TGC_EFripInfoException(ripAttributeOfInterest, ee.toString());
      }
    }
    catch (TGC_EFripInfoException ripeee) {
      ripeee.printStackTrace();
      throw ripeee;
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new TGC_EFripInfoException(ripAttributeOfInterest, e.toString());
    }

    //Update the DGC list.
    iV52DGCCombo.update();
    //Now update the JPanel and CardLayout - always show the V52 Combo menu.
    CardLayout c = (CardLayout) (iDGCPanel.getLayout());
    c.show(iDGCPanel, sDGCV52);

    // we now have up-to-date ticket info... some of it we need from the getDispatcherQueueSettings
    Hashtable tmp = iOptionsModel.getDispatcherQueueSettings();

    // The if statements check to see if the dispatcher settings actually contain
    // the target option and, if it does, the GUI element's source is set
    // to the dispatcher icon.

    //Reading (left)
    if (tmp.containsKey("Left")) {
      iReadingGroup.setSource(iDispatcherIcon);
    }
    iReadingGroup.update();

    //Reverse 
    if (tmp.containsKey("Reverse")) {
      iReverseGroup.setSource(iDispatcherIcon);
    }
    iReverseGroup.update();

    //DGC
    if (tmp.containsKey("DGC")) {
      String dgcValue = (String) tmp.get("DGC");
      // Assumes the combo uses a DefaultComboBoxModel. An unknown value blocks launch and shows an
      // error, but the label still displays it.
      if (((DefaultComboBoxModel) iV52DGCCombo.getModel()).getIndexOf(dgcValue) < 0) {
        iOptionsModel.notOKToLaunch("DGC");
        Msg.error(this, "The DGC defined in the dispatcher queue settings is not valid for this device. This task cannot be launched.", new Object[0]);
      }
      iDGCPanelForDispatcher.update(iDispatcherIcon, dgcValue);
    }
    else {
      // No DGC in the queue settings: the source falls back to the ticket with empty text.
      iDGCPanelForDispatcher.update(TGC_TOptionSource.TICKET, "");
      CardLayout c_dyn = (CardLayout) (iDGCPanel.getLayout());
      c_dyn.show(iDGCPanel, sDGCV52);
    }

    TGFS_TDBG.Type(2, " FRPGen_RipGeneralPanel: Update done.");
  }

  /* Stub for launching; presently nothing needed.
   */
  void launch() {
  } // end method launch

  /////////////////////////////////////////////////////////////////////
  // Private fields

  private FRPGen_TRipOptionsModel iOptionsModel;
  private TGC_TOptionSource iDispatcherIcon;

  // Big sub-panels

  private TGC_TToggleGroup iReverseGroup;
  private TGC_TToggleGroup iReadingGroup;

  // Other
  private TGC_TSingleCurveDGCComboBox iV52DGCCombo;
  //the panel that lets the Dynamic DGC's be shown
  private JPanel iDGCPanel;
  private TGC_TLabelFieldCardLayout iDGCPanelForDispatcher;

  //  The non-dynamic combo box needs a name for show in the CardLayout
  private final static String sDGCV52 = "1";
  private static final String sSep = "/";
  /**
   * Parts of the config-server key for the device's FastRip settings.
   */
  private static final String sDevicesInstancesKey = "Devices/Instances/";
  private static final String sFastRip = "Rip/Config/FastRip";
  private static final String sKernelVersion = "KernelVersion";

}
