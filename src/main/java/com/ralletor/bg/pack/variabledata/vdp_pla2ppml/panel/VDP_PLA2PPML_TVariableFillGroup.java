/*
 * Swing panel that edits the variable-fill options held in a shared option model: block type with
 * a custom size editor, filling order with a preview icon, a gaps group, and where empty one-ups
 * go. The constructor creates the controls and then nests them in grid-bag panels. update() pulls
 * every value from the model and enables the panel when the grid index is zero or more.
 * propertyChange refreshes only the preview or the enabling for order and block type changes. The
 * radio buttons write their choice back to the model. Static tables shared by all instances map
 * the stored values to localized texts and preview icons, index for index.
 */
package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

public class VDP_PLA2PPML_TVariableFillGroup extends JPanel implements VDP_PLA2PPML_IOptionNames, ActionListener, PropertyChangeListener {
   /**
    * Stored VDP_BLOCK_TYPE values in the order "Job", "Grid", "Custom". Index 2 is the value that
    * enables the custom size editor, so this order must match sBlockSizeText.
    */
   protected static Vector sBlockSizeModel = new Vector(3);
   protected static String[] sBlockSizeText;
   /**
    * Holds Integers 0 to 5 stored under VDP_ORDER. Each value also indexes sFillText and
    * sPreviewIcon, so all three tables must keep the same length and order.
    */
   protected static Vector sFillModel;
   protected static String[] sFillText;
   protected static Icon[] sPreviewIcon;
   /**
    * Shared with the child controls, which are given option keys into it rather than values.
    */
   protected VDP_PLA2PPML_IOptionsEx iModel;
   protected JLabel iBlockSizeLbl;
   protected TGC_TComboBox iBlockSize;
   protected VDP_PLA2PPML_TGapSizeEdit iBlockSizeEdit;
   protected JLabel iOrderLbl;
   protected TGC_TComboBox iOrder;
   protected JLabel iPreviewLbl;
   protected JLabel iPreviewPrintDir;
   protected JLabel iPreviewOrder;
   protected VDP_PLA2PPML_TGapsGroup iGaps;
   protected JPanel iOneUpsPanel;
   protected JLabel iOneUpsLbl;
   protected JRadioButton iOneUpsAtStart;
   protected JRadioButton iOneUpsAtEnd;
   protected ButtonGroup iOneUpsButtonGrp;

   /**
    * BuildControls must run first, because LayoutControls adds the fields it creates.
    */
   public VDP_PLA2PPML_TVariableFillGroup(VDP_PLA2PPML_IOptionsEx aModel) {
      this.iModel = aModel;
      this.BuildControls();
      this.LayoutControls();
   }

   protected void BuildControls() {
      this.iBlockSizeLbl = new JLabel(Loc.translate("vdp_pla2ppml.BlockSize"));
      // Stored values and display texts are passed as parallel lists of equal length.
      this.iBlockSize = new TGC_TComboBox(this.iModel, "VDP_BLOCK_TYPE", sBlockSizeModel, sBlockSizeText);
      this.iBlockSizeEdit = new VDP_PLA2PPML_TGapSizeEdit(this.iModel, "VDP_BLOCK_SIZE", "VDP_BLOCK_UNITS");
      // Enabling events for this key and listening to it lets a block type change reach
      // propertyChange, which redoes the size editor's enabling.
      this.iModel.setFireEvent("VDP_BLOCK_TYPE", true);
      this.iModel.addPropertyChangeListener("VDP_BLOCK_TYPE", this);
      this.iOrderLbl = new JLabel(Loc.translate("vdp_pla2ppml.FillingOrder"));
      this.iOrder = new TGC_TComboBox(this.iModel, "VDP_ORDER", sFillModel, sFillText);
      this.iModel.setFireEvent("VDP_ORDER", true);
      this.iModel.addPropertyChangeListener("VDP_ORDER", this);
      this.iPreviewLbl = new JLabel(Loc.translate("vdp_pla2ppml.Preview"));
      this.iPreviewPrintDir = new JLabel(" " + Loc.translate("vdp_pla2ppml.PrintDir"), new BG_TImageIcon("vdp_printdirarrow"), SwingConstants.TRAILING);
      // This replaces the alignment given in the constructor.
      this.iPreviewPrintDir.setHorizontalAlignment(SwingConstants.CENTER);
      // Shows the order-0 icon until updatePreview reads the model's order.
      this.iPreviewOrder = new JLabel(sPreviewIcon[0]);
      this.iGaps = new VDP_PLA2PPML_TGapsGroup(this.iModel);
      this.iOneUpsPanel = new JPanel();
      this.iOneUpsLbl = new JLabel(Loc.translate("vdp_pla2ppml.PutEmptyOneUps"));
      this.iOneUpsAtStart = new JRadioButton(Loc.translate("vdp_pla2ppml.PutAtStart"));
      // actionPerformed compares these commands to decide between "Start" and "End".
      this.iOneUpsAtStart.setActionCommand("atstart");
      this.iOneUpsAtStart.addActionListener(this);
      this.iOneUpsAtEnd = new JRadioButton(Loc.translate("vdp_pla2ppml.PutAtEnd"));
      this.iOneUpsAtEnd.setActionCommand("atend");
      this.iOneUpsAtEnd.addActionListener(this);
      // Grouping makes the two buttons mutually exclusive.
      this.iOneUpsButtonGrp = new ButtonGroup();
      this.iOneUpsButtonGrp.add(this.iOneUpsAtStart);
      this.iOneUpsButtonGrp.add(this.iOneUpsAtEnd);
   }

   /**
    * Stacks settings, preview, and gaps beside the one-ups choice in one column, then adds a
    * stretching filler. Existing children are removed first, so the method can run again without
    * duplicating content.
    */
   protected void LayoutControls() {
      JPanel settingsPnl = new JPanel(new GridBagLayout());
      GridBagConstraints gbs = new GridBagConstraints();
      gbs.gridy = 0;
      gbs.gridx = 0;
      gbs.gridwidth = 1;
      gbs.weightx = 0.0D;
      gbs.weighty = 1.0D;
      gbs.insets = new Insets(2, 2, 2, 2);
      gbs.anchor = GridBagConstraints.WEST;
      gbs.fill = GridBagConstraints.HORIZONTAL;
      settingsPnl.add(this.iBlockSizeLbl, gbs);
      ++gbs.gridx;
      gbs.weightx = 1.0D;
      settingsPnl.add(this.iBlockSize, gbs);
      // gridx stays 1, so the size editor sits below the block type combo in the value column.
      ++gbs.gridy;
      settingsPnl.add(this.iBlockSizeEdit, gbs);
      ++gbs.gridy;
      gbs.gridx = 0;
      gbs.weightx = 0.0D;
      settingsPnl.add(this.iOrderLbl, gbs);
      ++gbs.gridx;
      gbs.weightx = 1.0D;
      settingsPnl.add(this.iOrder, gbs);
      JPanel previewPnl = new JPanel(new GridBagLayout());
      GridBagConstraints gbp = new GridBagConstraints();
      JPanel previewSubpnl = new JPanel();
      // This stacks the print-direction arrow above the order icon.
      previewSubpnl.setLayout(new BoxLayout(previewSubpnl, BoxLayout.Y_AXIS));
      // Centring both labels keeps the arrow directly above the order icon in the vertical box.
      this.iPreviewPrintDir.setAlignmentX(0.5F);
      this.iPreviewOrder.setAlignmentX(0.5F);
      previewSubpnl.add(this.iPreviewPrintDir);
      previewSubpnl.add(this.iPreviewOrder);
      gbp.gridy = 0;
      gbp.gridx = 0;
      gbp.gridwidth = 1;
      gbp.weightx = 0.0D;
      gbp.weighty = 1.0D;
      gbp.insets = new Insets(6, 2, 2, 2);
      gbp.anchor = GridBagConstraints.NORTHWEST;
      gbp.fill = GridBagConstraints.NONE;
      previewPnl.add(this.iPreviewLbl, gbp);
      ++gbp.gridx;
      // The 22-pixel left inset indents the preview away from its label.
      gbp.insets = new Insets(6, 22, 6, 2);
      gbp.weightx = 1.0D;
      previewPnl.add(previewSubpnl, gbp);
      this.iOneUpsPanel.setLayout(new GridBagLayout());
      GridBagConstraints gbm = new GridBagConstraints();
      gbm.gridy = 0;
      gbm.gridx = 0;
      gbm.insets = new Insets(0, 0, 4, 0);
      gbm.anchor = GridBagConstraints.NORTHWEST;
      gbm.fill = GridBagConstraints.NONE;
      gbm.weightx = 1.0D;
      this.iOneUpsPanel.add(this.iOneUpsLbl, gbm);
      ++gbm.gridy;
      gbm.insets = new Insets(0, 8, 0, 0);
      this.iOneUpsPanel.add(this.iOneUpsAtStart, gbm);
      ++gbm.gridy;
      this.iOneUpsPanel.add(this.iOneUpsAtEnd, gbm);
      JPanel gapsPanelPnl = new JPanel(new GridBagLayout());
      GridBagConstraints gbgp = new GridBagConstraints();
      gbgp.gridy = 0;
      gbgp.gridx = 0;
      gbgp.insets = new Insets(0, 0, 0, 0);
      gbgp.anchor = GridBagConstraints.NORTHWEST;
      gbgp.fill = GridBagConstraints.NONE;
      gbgp.weightx = 1.0D;
      gapsPanelPnl.add(this.iGaps, gbgp);
      ++gbgp.gridx;
      gbgp.insets = new Insets(0, 4, 0, 0);
      gapsPanelPnl.add(this.iOneUpsPanel, gbgp);
      JPanel mainPanel = new JPanel(new GridBagLayout());
      GridBagConstraints gbm1 = new GridBagConstraints();
      gbm1.gridy = 0;
      gbm1.gridx = 0;
      gbm1.insets = new Insets(2, 2, 2, 2);
      gbm1.anchor = GridBagConstraints.NORTHWEST;
      gbm1.fill = GridBagConstraints.HORIZONTAL;
      gbm1.weightx = 0.0D;
      mainPanel.add(settingsPnl, gbm1);
      ++gbm1.gridy;
      mainPanel.add(previewPnl, gbm1);
      ++gbm1.gridy;
      mainPanel.add(gapsPanelPnl, gbm1);
      ++gbm1.gridy;
      // Stepping both row and column puts the filler below and to the right of the content. It
      // takes all spare width and height, which keeps the three panels packed at the top left.
      ++gbm1.gridx;
      gbm1.fill = GridBagConstraints.BOTH;
      gbm1.weightx = 1.0D;
      gbm1.weighty = 1.0D;
      mainPanel.add(new JPanel(), gbm1);
      this.removeAll();
      this.setLayout(new BorderLayout());
      // The titled border wraps whatever border the panel already has instead of replacing it.
      this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Loc.translate("vdp_pla2ppml.ContentFillVariable")), this.getBorder()));
      this.add(mainPanel);
   }

   /**
    * A negative grid index only disables the controls and leaves their values unchanged. The block
    * type defaults to the first stored value, "Job", and empty one-ups default to "End".
    */
   public void update() {
      if (this.iModel.getGridIdx() >= 0) {
         this.setEnabled(true);
         String blockType = (String)this.iModel.getOptionDefault("VDP_BLOCK_TYPE", (String)sBlockSizeModel.elementAt(0));
         this.iBlockSize.update();
         this.iBlockSizeEdit.update();
         this.iOrder.update();
         this.updatePreview();
         this.iGaps.update();
         String dups = (String)this.iModel.getOptionDefault("VDP_ORDER_EMPTY_1UPS", "End");
         this.iOneUpsAtStart.setSelected(dups.equals("Start"));
         this.iOneUpsAtEnd.setSelected(dups.equals("End"));
         // Runs last because it reads isEnabled(), which setEnabled(true) above has just set, and
         // narrows the size editor that call enabled.
         this.updateEnabling(blockType);
      } else {
         this.setEnabled(false);
      }

   }

   /**
    * The stored order must be an Integer from 0 to 5 because it indexes the icon table directly;
    * for example, 3 shows the "vdp_order_colsblockreversed" icon.
    */
   protected void updatePreview() {
      Integer order = (Integer)this.iModel.getOption("VDP_ORDER");
      this.iPreviewOrder.setIcon(sPreviewIcon[order]);
   }

   /**
    * The size editor is on only when the panel is enabled and the type is "Custom", so "Grid" or
    * "Job" turns it off. The gaps group always receives the type, and the type must not be null
    * because equals is called on it.
    */
   protected void updateEnabling(String aBlockType) {
      boolean enabled = this.isEnabled();
      this.iBlockSizeEdit.setEnabled(enabled && aBlockType.equals(sBlockSizeModel.elementAt(2)));
      this.iGaps.setBlockType(aBlockType);
   }

   /**
    * Passes the state to each input control but not to the labels. Enabling turns on the size
    * editor for any block type, so updateEnabling must follow it, as update does.
    */
   public void setEnabled(boolean aEnabled) {
      this.iBlockSize.setEnabled(aEnabled);
      this.iBlockSizeEdit.setEnabled(aEnabled);
      this.iOrder.setEnabled(aEnabled);
      this.iGaps.setEnabled(aEnabled);
      this.iOneUpsAtStart.setEnabled(aEnabled);
      this.iOneUpsAtEnd.setEnabled(aEnabled);
      super.setEnabled(aEnabled);
   }

   public void actionPerformed(ActionEvent aEvent) {
      // Only the two one-ups buttons are acted on: "atstart" stores "Start" and any other command
      // stores "End".
      if (aEvent.getSource() == this.iOneUpsAtStart || aEvent.getSource() == this.iOneUpsAtEnd) {
         boolean atStart = aEvent.getActionCommand().equals("atstart");
         this.iModel.setOption("VDP_ORDER_EMPTY_1UPS", atStart ? "Start" : "End");
      }

   }

   /**
    * A GridIdx event refreshes everything, an order change only the icon, and a block type change
    * only the enabling. The last case uses the event's new value rather than reading the model,
    * and other keys are ignored.
    */
   public void propertyChange(PropertyChangeEvent aEvent) {
      if (aEvent.getPropertyName().equals("GridIdx")) {
         this.update();
      } else if (aEvent.getPropertyName().equals("VDP_ORDER")) {
         this.updatePreview();
      } else if (aEvent.getPropertyName().equals("VDP_BLOCK_TYPE")) {
         this.updateEnabling((String)aEvent.getNewValue());
      }

   }

   static {
      // Runs once at class load, so the texts are translated in the language active at that moment
      // and are shared by every panel.
      sBlockSizeModel.addElement("Job");
      sBlockSizeModel.addElement("Grid");
      sBlockSizeModel.addElement("Custom");
      sBlockSizeText = new String[3];
      sBlockSizeText[0] = Loc.translate("vdp_pla2ppml.blocktype.Job");
      sBlockSizeText[1] = Loc.translate("vdp_pla2ppml.blocktype.Grid");
      sBlockSizeText[2] = Loc.translate("vdp_pla2ppml.blocktype.Custom");
      sFillModel = new Vector(6);

      // Boxes orders 0 through 5, matching the six texts and six icons below.
      for(int i = 0; i < 6; ++i) {
         sFillModel.addElement(new Integer(i));
      }

      sFillText = new String[6];
      sFillText[0] = Loc.translate("vdp_pla2ppml.filltype.Rows");
      sFillText[1] = Loc.translate("vdp_pla2ppml.filltype.RowsZigZag");
      sFillText[2] = Loc.translate("vdp_pla2ppml.filltype.ColsPerBlock");
      sFillText[3] = Loc.translate("vdp_pla2ppml.filltype.ColsPerBlockR");
      sFillText[4] = Loc.translate("vdp_pla2ppml.filltype.ColsPerJob");
      sFillText[5] = Loc.translate("vdp_pla2ppml.filltype.ColsPerJobR");
      sPreviewIcon = new Icon[6];
      sPreviewIcon[0] = new BG_TImageIcon("vdp_order_rows");
      sPreviewIcon[1] = new BG_TImageIcon("vdp_order_rowszigzag");
      sPreviewIcon[2] = new BG_TImageIcon("vdp_order_colsblock");
      sPreviewIcon[3] = new BG_TImageIcon("vdp_order_colsblockreversed");
      sPreviewIcon[4] = new BG_TImageIcon("vdp_order_colsjob");
      sPreviewIcon[5] = new BG_TImageIcon("vdp_order_colsjobreversed");
   }
}
