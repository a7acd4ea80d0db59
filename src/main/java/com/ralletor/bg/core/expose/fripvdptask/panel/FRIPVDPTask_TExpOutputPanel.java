/*
 * Lays out and refreshes the output options of the task: a configuration group, an anti-alias
 * choice, a copies panel, a FRIPVDPTask_TIndigoGroup and an info message, all bound to one options
 * model. The constructor builds the widgets once and arranges them. update fills a default
 * anti-alias value, refreshes the widgets, feeds them the dispatcher queue's Antialias and copies
 * settings, sets whether copies can be edited from the merging state, and then rebuilds the
 * layout. launch only reaches the configuration group.
 */
package com.ralletor.bg.core.expose.fripvdptask.panel;

import com.ralletor.bg.core.proof.flexproof.panel.FlexProof_TNumCopiesPanel;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_IUIitems;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_TConfigurationGroup;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Panel that holds all output-related options
 */
public class  FRIPVDPTask_TExpOutputPanel extends JPanel
{
   private static final long serialVersionUID = 1L;

   protected FRPProof_IUIitems            iOptionsModel;
   protected FRPProof_TConfigurationGroup iConfigurationGroup;
   protected TGC_TComboBox                iAntiAlias;
   protected TGC_TLabelFieldCardLayout    iAntiAliasPanel;
   protected FlexProof_TNumCopiesPanel    iNumCopies;
   protected FRIPVDPTask_TIndigoGroup        iIndigoGroup;
   protected JLabel                       iInfoMsg;

   public FRIPVDPTask_TExpOutputPanel(FRPProof_IUIitems inModel)
   {
      iOptionsModel = inModel;
      
      iConfigurationGroup = new FRPProof_TConfigurationGroup(iOptionsModel);
      
      // Values and labels line up by position, eight of each: index 0 pairs 0 with "No", then 2
      // through 8 pair with their own digits, so there is no entry for 1; both lists must change
      // together.
      Vector _AntiAliasVect = new Vector();      
      _AntiAliasVect.addElement(new BG_TUInt32(0L));
      for (int i = 2; i <=8; i++) _AntiAliasVect.addElement(new BG_TUInt32(i));
      String[] _AntiAliasStr = {"No", "2", "3", "4", "5", "6", "7", "8"};
      iAntiAlias = new TGC_TComboBox(iOptionsModel, "Antialias", _AntiAliasVect, _AntiAliasStr);
      iAntiAliasPanel = new TGC_TLabelFieldCardLayout(iAntiAlias);

      iNumCopies = new FlexProof_TNumCopiesPanel(iOptionsModel);
      // The Indigo group needs the task's own model type, so a model that is not a
      // FRIPVDPTask_TExpOptionsModel fails here with a ClassCastException.
      iIndigoGroup = new FRIPVDPTask_TIndigoGroup((FRIPVDPTask_TExpOptionsModel)iOptionsModel);
      
      String _loc = Loc.translate("fripvdptask.output.InfoMsg");
      iInfoMsg = new JLabel(_loc, new BG_TImageIcon("get_info_small"), SwingConstants.LEFT);      

      
      layoutOnPanel();

      TGFS_TDBG.Type(2, " FRIPVDPTask_TExpOutputPanel: Construction done.");
   }

   protected void layoutOnPanel()
   {
      // PANEL Layout     
      removeAll();
      
      JPanel _middlePane = new JPanel();
      
      GridBagLayout       _middleLayout = new GridBagLayout();
      GridBagConstraints  _middleConstraints  = new GridBagConstraints();
      _middlePane.setLayout(_middleLayout);

      // Row 0 of the job options holds the caption, the anti-alias field at weight 1 and an empty
      // label at weight 10, so the spacer takes 10/11 of any spare width and the field stays
      // narrow.
      JLabel _label = new JLabel(Loc.translate("frpproof.output.caption.AntiAlias"));
      _middleConstraints.gridx      = 0;
      _middleConstraints.gridy      = 0;
      _middleConstraints.weightx    = 0;
      _middleConstraints.gridwidth  = 1;     
      _middleConstraints.insets     = new Insets(5, 5, 5, 5);
      _middleConstraints.fill       = GridBagConstraints.NONE;
      _middleLayout.setConstraints(_label, _middleConstraints);
      _middlePane.add(_label);
      _middleConstraints.gridx      = 1;
      _middleConstraints.weightx    = 1;
      _middleConstraints.fill = GridBagConstraints.HORIZONTAL;
      _middleLayout.setConstraints(iAntiAliasPanel, _middleConstraints);
      _middlePane.add(iAntiAliasPanel);
      
      
      JLabel _empty = new JLabel("");
      _middleConstraints.gridx      = 2;
      _middleConstraints.weightx    = 10;
      _middleConstraints.fill = GridBagConstraints.HORIZONTAL;
      _middleLayout.setConstraints(_empty, _middleConstraints);
      _middlePane.add(_empty);     
         
      // Row 1 holds the copies panel, spanning all three columns of row 0.
      _middleConstraints.gridx      = 0;
      _middleConstraints.gridy      = 1;
      _middleConstraints.weightx    = 10;
      _middleConstraints.gridwidth  = 3;     
      _middleConstraints.insets = new Insets(5, 5, 5, 5);
      _middleConstraints.fill = GridBagConstraints.HORIZONTAL;
      _middleLayout.setConstraints(iNumCopies, _middleConstraints);
      _middlePane.add(iNumCopies);
      
      
      // The titled border is compounded with whatever border the pane already has instead of
      // replacing it.
      _middlePane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Loc.translate("frpproof.output.caption.JobOptions")), _middlePane.getBorder()));
      
      
      
      // Job options and the Indigo group sit side by side, with spare width split 0.2 to 0.8; both
      // fill their cells and grow vertically.
      JPanel _panel = new JPanel();
      _panel.setLayout(new GridBagLayout());
      GridBagConstraints  _Constraints  = new GridBagConstraints();
      _Constraints.gridx      = 0;
      _Constraints.gridy      = 0;
      _Constraints.weightx    = 0.2;
      _Constraints.weighty    = 1.0;
      _Constraints.insets     = new Insets(0, 0, 0, 0);
      _Constraints.anchor     = GridBagConstraints.NORTHWEST;
      _Constraints.fill       = GridBagConstraints.BOTH;
      _panel.add(_middlePane, _Constraints);
      _Constraints.gridx++;
      _Constraints.weightx    = 0.8;
      _panel.add(iIndigoGroup, _Constraints);
      
      
      // The panel itself has four rows: configuration group, the side-by-side row, a filler and
      // the info message. gridwidth stays REMAINDER for every row because it is set only once, and
      // the 5-pixel insets apply throughout.
      JPanel _pane = this;
      GridBagLayout _layout       = new GridBagLayout();
      GridBagConstraints _constraints  = new GridBagConstraints();      
      _pane.setLayout(_layout);
      _constraints.insets = new Insets(5, 5, 5, 5);
      _constraints.gridx      = 0;
      _constraints.gridy      = 0;
      _constraints.weightx    = 0;
      _constraints.weighty    = 0;
      _constraints.gridwidth  = GridBagConstraints.REMAINDER;
      _constraints.anchor     = GridBagConstraints.NORTHWEST;      
      _constraints.fill       = GridBagConstraints.NONE;
      _layout.setConstraints(iConfigurationGroup, _constraints);
      _pane.add(iConfigurationGroup);
      
      _constraints.gridx      = 0;
      _constraints.gridy      = 1;
      _constraints.weightx    = 1.0;
      _constraints.weighty    = 0.0;
      _constraints.fill       = GridBagConstraints.HORIZONTAL;
      _layout.setConstraints(_panel, _constraints);
      _pane.add(_panel);
 
      // Filler that takes up the remaining vertical space
      JPanel _shillingPane = new JPanel();
      // Only this row has vertical weight, so it takes all spare height and pins the info message
      // to the bottom.
      _constraints.gridx      = 0;
      _constraints.gridy      = 2;
      _constraints.weightx    = 0;
      _constraints.weighty    = 1;
      _constraints.fill       = GridBagConstraints.VERTICAL;
      _layout.setConstraints(_shillingPane, _constraints);
      _pane.add(_shillingPane);
      
      _constraints.gridx      = 0;
      _constraints.gridy      = 3;
      _constraints.weightx    = 1;
      _constraints.weighty    = 0;
      _constraints.fill       = GridBagConstraints.HORIZONTAL;
      _pane.add(iInfoMsg, _constraints);

      
   }

   public void update() throws TGC_EFripInfoException
   {
      TGFS_TDBG.Type(2," FRIPVDPTask_TExpOutputPanel: Update started.");

      // With no AntiAlias option yet, the model gets 0 and the combo shows index 0, the "No"
      // entry.
      if(iOptionsModel.getOption("AntiAlias") == null) {
         iOptionsModel.setOption("AntiAlias", new BG_TUInt32(0L));
         iAntiAlias.setSelectedIndex(0);
      }
      iConfigurationGroup.update();
      iAntiAlias.update();
      iIndigoGroup.update();
      
      
      // Queue settings are passed on as display values: the first argument is 1 when the queue
      // supplies a value, and 0 with an empty string otherwise. An Antialias of "no" in any letter
      // case, such as "NO", is shown as "Off", while a value like "4" passes through unchanged.
      Hashtable _hash =  iOptionsModel.getDispatcherQueueSettings();
      if(_hash.containsKey("Antialias")) {
         String _Antialias = (String) _hash.get("Antialias");         
         if (_Antialias.toLowerCase().equals("no"))  _Antialias = "Off";
         iAntiAliasPanel.update(1, _Antialias);
      }
      else
         iAntiAliasPanel.update(0, "");
      
      if(_hash.containsKey("copies")) {
         String _Copies = (String) _hash.get("copies");
         iNumCopies.update(1, _Copies);
      }
      else
         iNumCopies.update(0, "");

      
      // The copies panel is refreshed from the model after the queue value is set, and it is
      // disabled while merging is enabled.
      iNumCopies.update();
      if (iOptionsModel.mergingEnabled()) {
         iNumCopies.setEnabled(false);
      }
      else
         iNumCopies.setEnabled(true);
      
      // Rebuilds the whole layout on every update, relying on the removeAll at its start.
      layoutOnPanel();
      
      TGFS_TDBG.Type(2," FRIPVDPTask_TExpOutputPanel: Update done.");
   }
   
   /**
    * Only the configuration group is launched.
    */
   public void launch() {
      iConfigurationGroup.launch();
   }

}
