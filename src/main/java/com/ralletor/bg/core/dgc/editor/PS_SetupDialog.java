/*
 * Edits, or with readOnly just displays, the press-sync setup of a curve set. When no setup is
 * given, only the curve set's annotation and a spot-color panel are shown. Otherwise there are
 * tabs for General, Process Colors, Grey Balance and Spot Colors. Before the tabs are built, the
 * General panel is registered as a property-change listener with the other panels, so edits on one
 * tab reach the others. yes() writes the annotation and user and description back to the curve set
 * and ends the setup. cancel() asks for confirmation only when an existing setup is dirty.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGraySetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class PS_SetupDialog extends BG_TInternalOptionDialog {

  /**
   * Fixed window sizes for the two layouts: 420x540 without a setup and 870x730 with one. They are
   * applied after pack() and override the packed size.
   */
  static final Dimension kPrefSize_NoSetup = new Dimension(420, 540);
  static final Dimension kPrefSize_Setup = new Dimension(870, 730);

  private PS_TDocument mParentDoc;
  private PSC_ISetup mSetup;
  private PS_SetupDialog_GeneralPanel mGeneralPanel;
  private PS_SetupDialog_SpotColorsPanel mSpotColorsPanel;
  private PS_UserAndDescriptionPanel mUserAndDescriptionPanel;

  private JTextArea mAnotationNoSetup;

  public PS_SetupDialog(PS_TDocument parent, Dialog.ModalityType modalityType, String title, PSC_ISetup setup, boolean readOnly) {
    super(parent, modalityType);

    mParentDoc = parent;
    mSetup = setup;


    // Read-only dialogs close straight from the window frame; in edit mode the frame's close
    // request does nothing, leaving the exit to the buttons.
    if (readOnly)
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    else
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    setTitle(title);
    setFrameIcon(new BG_TImageIcon("bg_file_icpro"));


    mUserAndDescriptionPanel = null;
    // Only a read-only view of an existing setup shows its stored user and description; every
    // editable dialog starts with a blank header.
    if (readOnly && mSetup != null) {
      mUserAndDescriptionPanel = new PS_UserAndDescriptionPanel(mSetup.getUser(), mSetup.getDescription());
    } else {
      mUserAndDescriptionPanel = new PS_UserAndDescriptionPanel("", "");
    }

    Dimension d = null;

    if (mSetup == null) {
      // No Setup exists, show "None" setup only

      mSpotColorsPanel = new PS_SetupDialog_SpotColorsPanel(parent, readOnly);
      d = kPrefSize_NoSetup;

      JPanel none = new JPanel(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();

      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.LINE_START;
      c.fill = GridBagConstraints.NONE;
      none.add(new JLabel(Loc.translate("dgceditor.prsync.setup.general.description")), c);

      c.gridx = 0;
      c.gridy++;
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill = GridBagConstraints.BOTH;
      c.insets.top = 5;
      mAnotationNoSetup = new JTextArea();
      mAnotationNoSetup.setRows(3);
      mAnotationNoSetup.setBackground(Color.white);
      mAnotationNoSetup.setMargin(new Insets(0, 2, 0, 0));
      mAnotationNoSetup.setLineWrap(true);
      mAnotationNoSetup.setEnabled(!readOnly);
      // The text area holds a working copy of the curve set's annotation; yes() writes it back in
      // the no-setup case.
      mAnotationNoSetup.setText(parent.getCurveSet().GetAnnotation());
      // Moves the caret to the start so a long annotation is shown from its first line.
      mAnotationNoSetup.setCaretPosition(0);
      none.add(new JScrollPane(mAnotationNoSetup), c);

      c.gridx = 0;
      c.gridy++;
      c.weightx = 1.0;
      c.weighty = 1.0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill = GridBagConstraints.BOTH;
      c.insets.top = 10;
      none.add(mSpotColorsPanel, c);

      none.setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, Color.LIGHT_GRAY), new EmptyBorder(10, 10, 10, 10)));

      JPanel tmp = new JPanel(new BorderLayout(0, 10));
      tmp.add(mUserAndDescriptionPanel, BorderLayout.NORTH);
      tmp.add(none, BorderLayout.CENTER);

      setContent(tmp);

      SwingUtilities.invokeLater(new Runnable() {

        public void run() {
          mSpotColorsPanel.requestFocus();
        }
      });

    } else {
      // Setup exists, show General, Process Colors, Spot Colors and Grey Balance tab
      mGeneralPanel = new PS_SetupDialog_GeneralPanel(parent, mSetup, readOnly);
      mSpotColorsPanel = new PS_SetupDialog_SpotColorsPanel(parent, mSetup, mGeneralPanel, readOnly);

      // All spot-color changes are reported to the General panel.
      mSpotColorsPanel.getSpotColorsListModel().setPropertyChangeListenerAllSpotColors(mGeneralPanel);

      d = kPrefSize_Setup;

      PS_SetupToneValuesClass processColorsPanel = new PS_SetupToneValuesClass(mParentDoc.getCMSProxy(), readOnly, mSetup, mGeneralPanel, 120, 75, mParentDoc.hasPressSyncProMode());
      processColorsPanel.layoutForProcessColors();

      // General panel property changes are forwarded to the target curves of the process-colors
      // tab.
      mGeneralPanel.addPropertyChangeListener(processColorsPanel.getTargetCurvesPanel());

      PSC_IGraySetup gs = mSetup.getGraySetup();

      PS_SetupDialog_GreyBalancePanel greyBalancePanel = new PS_SetupDialog_GreyBalancePanel(mParentDoc.getCMSProxy(), mSetup, gs, readOnly);

      mGeneralPanel.addPropertyChangeListener(greyBalancePanel.getGrayTargetSelection()); // propagate PropertyChangeEvents upwards


      final JTabbedPane tp = new JTabbedPane();
      tp.addTab(Loc.translate("dgceditor.prsync.setup.general"), mGeneralPanel);
      tp.addTab(Loc.translate("dgceditor.prsync.setup.processcolors"), processColorsPanel);
      tp.addTab(Loc.translate("dgceditor.prsync.setup.greybalance"), greyBalancePanel);
      tp.addTab(Loc.translate("dgceditor.prsync.setup.spotcolors"), mSpotColorsPanel);

      JPanel tmp = new JPanel(new BorderLayout(0, 10));
      tmp.add(mUserAndDescriptionPanel, BorderLayout.NORTH);
      tmp.add(tp, BorderLayout.CENTER);

      setContent(tmp);

      // Clears the setup's changed flag once all panels have been built from it.
      mSetup.setSetupChanged(false);

      // Runs after the dialog is shown, so the first tab is selected and focused only once the
      // window can take focus.
      SwingUtilities.invokeLater(new Runnable() {

        public void run() {
          tp.setSelectedIndex(0);
          tp.requestFocusInWindow();
        }
      });

      tp.getSelectedComponent().requestFocusInWindow();

    }

    mUserAndDescriptionPanel.setReadOnly(readOnly);

    // In read-only mode the only button is Cancel relabelled OK, so every button exit goes through
    // cancel().
    if (readOnly) {
      getYesButton().setVisible(false);
      getCancelButton().setText(Loc.translate("dgceditor.label.OK"));
      getCancelButton().setVisible(true);
    } else {
      getYesButton().setText(Loc.translate("dgceditor.label.OK"));
      getCancelButton().setText(Loc.translate("dgceditor.label.CANCEL"));
      getYesButton().setVisible(true);
      getCancelButton().setVisible(true);
    }

    // pack() lays out the components first, and then the window is forced to the fixed size chosen
    // above.
    pack();
    setSize(d);
    setMinimumSize(d);
  }

  /**
   * The no-setup dialog never prompts, because there is no setup whose dirty flag could be
   * checked.
   */
  public void cancel() {
    if ((mSetup != null) && mSetup.isDirty()) {
      int yn = Msg.NO;
      try {
        yn = Msg.yesno(this, "dgceditor.message.CONFIRMCANCEL", "Setup");
      } catch (Exception e) {
      }
      // Only YES goes on to cancel; any other answer, or a failed prompt, shows the dialog
      // again.
      if (yn != Msg.YES) {
        show();
        return;
      }
    }

    super.cancel();
    dispose();
  }

  /**
   * In the no-setup case, the annotation is stored and the current strategy's curves are
   * re-applied with the entered user and description. With a setup, the General panel's annotation
   * and the user and description are stored, and closeSetup is told whether the setup was changed.
   */
  public void yes() {
    PSC_TCurveSet cs = mParentDoc.getCurveSet();
    try {
      if (mSetup == null) {
        // Setup for NONE

        PS_NoneSetupItems nsi = new PS_NoneSetupItems();
        nsi.mAnnotation = mAnotationNoSetup.getText();
        cs.SetAnnotation(nsi.mAnnotation);
        cs.changePressSyncStrategyCurves(cs.getPressyncStrategy(), mUserAndDescriptionPanel.getUser(), mUserAndDescriptionPanel.getDescription());

      } else {
        cs.SetAnnotation(mGeneralPanel.getAnnotation());
        mSetup.setDescription(mUserAndDescriptionPanel.getUser(), mUserAndDescriptionPanel.getDescription());
        cs.closeSetup(mSetup.isDirty());
      }
    } catch (PSC_TCurveSet.CPressSyncCalc_Exception ex) {
      // An error keeps the dialog open; a warning is shown but the dialog still closes as
      // accepted.
      if (ex.isError()) {
        Msg.error(this, ex.getLocalizedMessage());
        return;
      }
      Msg.warning(this, ex.getLocalizedMessage());
    }

    super.yes();
    dispose();
  }

}
