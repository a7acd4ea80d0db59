/*
 * Dialog that edits one rule through a single shared QuickStep_TRuleModel whose keys are bound to
 * two formula fields and two combo boxes. The constructor builds the layout once. Each show call
 * swaps a new or existing options table into that model, refreshes the widgets and makes the
 * dialog visible. OK accepts only when Source and Target are non-empty, and only then does
 * getOptions return the table instead of null. The dialog is modal except on MacOSX, where OK
 * instead asks the parent panel to read the result.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Rule Panel
 */
public class QuickStep_TRulePanel extends JDialog implements ActionListener {

   private QuickStep_TRuleModel       iModel;
   private JButton                    iOk, iCancel;
   private QuickStep_TFormulaController iFormulaController;
   private QuickStep_TFormulaController iLocalFormulaController;
   private QuickStep_TFormulaField    iSource;
   private QuickStep_TFormulaField    iTarget;
   private TGC_TComboBox                 iCmb_Operator, iCmb_Action;
   private JPanel iCondition;

   /**
    * Set true by each show call and cleared only by an accepted OK.
    */
   private boolean iwasCanceled;
   private QuickStep_TVerificationPanel  iParent;

   public QuickStep_TRulePanel(Frame iParentFrame, QuickStep_TFormulaController iFormulaController) {
      // non-modal on MacOSX
      super(iParentFrame, Loc.translate("quickstep.dialog.title.newrule"), !BG_TUtils.RunningOnMacX());

      this.iFormulaController = iFormulaController;
      // On MacOSX the fields keep the caller's controller while a separate instance is placed in
      // the panel and gets the fields registered; elsewhere both references are one object.
      if (BG_TUtils.RunningOnMacX()) {
         // On MacOSX we need a different copy
         iLocalFormulaController = new QuickStep_TFormulaController();
      } else {
         // On other platforms we will use the original controller
         iLocalFormulaController = this.iFormulaController;
      }

      // One model lives as long as the dialog; show later replaces its options table.
      iModel =  new QuickStep_TRuleModel(new Hashtable());

      Container      cp  = getContentPane();
      JPanel  pnl = new JPanel();
      pnl.setLayout(new GridBagLayout());
      pnl.setBorder(new EmptyBorder(new Insets(3, 3, 3, 3)));

      // create GridbagLayout constraints with suitable classvalues
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = new Insets(3, 3, 3, 3);
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weightx = 1.0d;
      gbc.gridwidth = 10;
      gbc.weighty = 1.0d;
      gbc.fill = GridBagConstraints.BOTH;
      iCondition = new JPanel();
      iCondition.setLayout(new GridBagLayout());
      iCondition.setBorder(new TitledBorder(Loc.translate("quickstep.title.condition")));
      // These values replace the ones just set before anything is added; one gbc is reused for
      // every add, so any field not reset carries over.
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 1;
      gbc.weightx = 0d;
      gbc.weighty = 0d;
      gbc.fill = GridBagConstraints.NONE;
      iCondition.add(new JLabel(Loc.translate("quickstep.caption.what") + ": "), gbc);
      iSource = new QuickStep_TFormulaField(iFormulaController, iModel, "Source", 10);
      gbc.gridx = 1;
      gbc.gridwidth = 4;
      gbc.weightx = 1d;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      iCondition.add(iSource.GetScrollPane(), gbc);

      iCmb_Operator = new TGC_TComboBox(iModel, "Oper", QuickStep_TRuleModel.OperatorValues, QuickStep_TRuleModel.OperatorStrings);
      // Keeps gridx 1, width 4 and horizontal fill from the source field, so operator and target
      // stack in rows 1 and 2 below it.
      gbc.gridy = 1;
      iCondition.add(iCmb_Operator, gbc);

      iTarget = new QuickStep_TFormulaField(iFormulaController, iModel, "Target", 10);
      gbc.gridy = 2;
      iCondition.add(iTarget.GetScrollPane(), gbc);

      // Add "Smart Name" button
      addSmartNameButton();

      JPanel pnl2 = new JPanel();
      pnl2.setLayout(new GridBagLayout());
      pnl2.setBorder(new TitledBorder(Loc.translate("quickstep.title.action")));
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 1;
      gbc.weightx = 0d;
      gbc.weighty = 0d;
      gbc.fill = GridBagConstraints.NONE;
      pnl2.add(new JLabel(Loc.translate("quickstep.caption.action") + ": "), gbc);
      iCmb_Action = new TGC_TComboBox(iModel, "Action", QuickStep_TRuleModel.ActionValues, QuickStep_TRuleModel.ActionStrings);
      gbc.gridx = 1;
      gbc.gridwidth = 4;
      gbc.weightx = 1d;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      pnl2.add(iCmb_Action, gbc);

      // An empty filler panel with weighty 1 takes the spare height, keeping the action combo at
      // the top of its box.
      gbc.gridy = 1;
      gbc.gridheight = 2;
      gbc.weighty = 1d;
      gbc.fill = GridBagConstraints.BOTH;
      pnl2.add(new JPanel(), gbc);

      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 3;
      gbc.gridheight = 4;
      gbc.weightx = 1.0d;
      gbc.weighty = 1.0d;
      gbc.fill =  GridBagConstraints.BOTH;
      gbc.anchor = GridBagConstraints.NORTH;
      pnl.add(iCondition, gbc);

      gbc.fill =  GridBagConstraints.BOTH;
      gbc.gridx = 3;
      // The action box reuses the condition box's spans of three columns and four rows, moved to
      // column 3.
      pnl.add(pnl2, gbc);

      iOk = new JButton(Loc.translate("step2k.panel.caption.ok"));
	  iOk.addActionListener(this);
      gbc.gridx = 4;
      gbc.gridy = 5;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 1d;
      gbc.weighty = 0d;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      pnl.add(iOk, gbc);

      iCancel = new JButton(Loc.translate("step2k.panel.caption.cancel"));
      iCancel.addActionListener(this);
      gbc.gridx = 5;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      pnl.add(iCancel, gbc);

	  // The tip text depends on RunningOnMac, a different check from the RunningOnMacX used for
	  // modality.
	  JLabel iLabel = new JLabel(Loc.translate((! BG_TUtils.RunningOnMac()) ? "quickstep.tip.inputfield" : "quickstep.tip.inputfield.mac") ,new BG_TImageIcon("get_info_small"),JLabel.LEFT);
	  gbc.gridy = 4; gbc.gridx = 0;

	  gbc.gridwidth=6;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.WEST;
      pnl.add(iLabel, gbc);

      cp.setLayout(new GridBagLayout());
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 1d;
      gbc.weighty = 1d;
      cp.add(pnl, gbc);

      if (BG_TUtils.RunningOnMacX()) { // MacOSX specific
         // register our fields with the local controller
         iLocalFormulaController.RegisterTextField(iSource);
         iLocalFormulaController.RegisterTextField(iTarget);
      }

      pack();
   }

   // Utility procedure (factored out of constructor and show below)
   private void addSmartNameButton() {
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = new Insets(3,3,3,3);
      gbc.gridx = 2;
      gbc.gridy = 3;
      gbc.weightx = 1d;
      gbc.gridwidth = 3;
      gbc.weighty = 1d;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      // In Swing, adding a component that already has a parent removes it from that parent first,
      // so a repeat call from show moves the controller instead of duplicating it.
      iCondition.add(iLocalFormulaController, gbc);
   }

  /**
   * Shows the dialog for a new rule (options == null) or for modifying the given rule options.
   */
   public void show(Hashtable options, QuickStep_TVerificationPanel iParent) {
	  this.iParent = iParent;
      if (options == null) {
         setTitle(Loc.translate("quickstep.dialog.title.newrule"));
         options       = new Hashtable(5);
      } else {
         setTitle(Loc.translate("quickstep.dialog.title.modifyrule"));
      }

      // Reset before showing, so Cancel or closing the window leaves getOptions returning null.
      iwasCanceled = true;
      // The model takes the given table itself, so modifying a rule edits the caller's table; the
      // four widgets are then refreshed from it.
      iModel.setOptions(options);
	  iTarget.update();
	  iSource.update();
      iCmb_Operator.update();
      iCmb_Action.update();
	  // re-attach the formula controller to the condition panel
	  addSmartNameButton();
	  BGUtilities.centerWindow(this);
      setVisible(true);
   }

   public Hashtable getOptions() {
      if(!iwasCanceled && iModel != null) {
         // This is the table given to show, or the new one made there, with defaults filled in.
         return iModel.getOptions();
      }
      return null;
   }


   //====================================================================
   // Action Listener
   //====================================================================
   /**
   *  ActionListener, called upon button-press.
   */
   public void actionPerformed(ActionEvent ae) {
	     try {
            if (ae.getSource() == iOk) {
               // Both keys exist because setOptions defaults them to empty strings; if either is
               // empty, an error is shown and the dialog stays open.
               if (((String) iModel.getOption("Source")).equals("") || ((String) iModel.getOption("Target")).equals("")) {
                  Msg.error(this, "Incomplete rule syntax, rule cannot not be added.");
               } else {
                  iwasCanceled = false;
                  setVisible(false);
                  // A modal setVisible(true) in show blocks until the dialog hides, so the caller
                  // reads getOptions afterwards; a non-modal one returns at once, so the parent is
                  // asked to read the result here.
                  if (!isModal()) {
                      iParent.ReadOptionsFromDialog();
                  }
               }
            } else if (ae.getSource() == iCancel) {
               iwasCanceled = true;
               setVisible(false);
            }
	     } catch (Exception e) {
        	e.printStackTrace();
	     }
	}

}
