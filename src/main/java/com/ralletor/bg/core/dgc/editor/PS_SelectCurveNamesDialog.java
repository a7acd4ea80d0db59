/*
 * Lets the user pick the curves of the document's press-sync strategy, with a user-and-description
 * header and a live preview, before the result is accepted. The constructor reads the strategy
 * from the document's curve set and hands it to a strategy panel. The preview is given both that
 * panel's strategy and the panel itself. On OK, yes() checks the edited strategy and refuses to
 * close while it is invalid. Callers then read getChangedStrategy and the user fields, while
 * cancel() asks for confirmation whenever the dialog is marked dirty.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Color;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class PS_SelectCurveNamesDialog extends BG_TOptionDialog {

  private PS_TDocument mParentDoc;

  private PS_TStrategyPanel mStrategyPanel;
  private PS_TPreviewPressSyncStrategyPanel mPSStrategyPreview;
  private PS_UserAndDescriptionPanel mUserAndDescriptionPanel;


  public PS_SelectCurveNamesDialog(PS_TDocument parent) {
    super(JOptionPane.getFrameForComponent(parent));
    mParentDoc = parent;
    setBackground(Color.WHITE);

    setTitle(Loc.translate("dgceditor.prsync.selectcurvenames.title", mParentDoc.getTitle()));
    // The dialog is marked dirty from the start, so cancel() asks for confirmation unless
    // something clears the flag later.
    setDirty(true);
    // Closing the window from its frame does nothing by itself, so leaving the dialog goes through
    // the OK and Cancel handling.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    setDefaultButton(null);
    // The header starts blank, so getUserName and getUserInfo return only what the user types.
    mUserAndDescriptionPanel = new PS_UserAndDescriptionPanel("", "");


    // ps stays null whenever reading the strategy throws; on a warning the constructor goes on and
    // builds the panel with this null strategy.
    PSC_TPressSyncStrategy ps = null;
    try {
      ps = mParentDoc.getCurveSet().getPressyncStrategy();
    } catch (PSC_TCurveSet.CPressSyncCalc_Exception ex) {
      String s = Loc.translate("dgceditor.prsync.ERR_INVALIDPSCURVE", ex.getLocalizedMessage());
      // On an error the constructor returns here, before any panel or content is set, so
      // mStrategyPanel stays null and yes() and getChangedStrategy must tolerate that.
      if (ex.isError()) {
        Msg.error(this, s);
        return;
      }
      Msg.warning(this, s);
    }

    mStrategyPanel = new PS_TStrategyPanel(mParentDoc.getCMSProxy(), ps, mParentDoc.flexiblePressSyncEnabled(), true, Color.WHITE);
    mStrategyPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    mStrategyPanel.setAllowCurveChange(true);
    mStrategyPanel.setMinimumSize(mStrategyPanel.getPreferredSize());
    mStrategyPanel.setAlignmentY(0.0F);
    mStrategyPanel.setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, PS_ManageCurveSetsPanel.kBorderSubPanelColor), new EmptyBorder(10, 10, 10, 10)));
    // Dialog is not shown yet, so setup a runnable that will bring
    // the focus to the strategy panel when the dialog has been shown.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        mStrategyPanel.requestFocus();
      }
    });

    mPSStrategyPreview = new PS_TPreviewPressSyncStrategyPanel(mParentDoc, mStrategyPanel.getStrategy(), null, mStrategyPanel, true, false, false, 340);
    mPSStrategyPreview.setBackground(Color.WHITE);
    mPSStrategyPreview.setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, PS_ManageCurveSetsPanel.kBorderSubPanelColor), new MatteBorder(10, 10, 10, 10, Color.WHITE)));

    JPanel main = new JPanel();
    main.setLayout(new BoxLayout(main, BoxLayout.PAGE_AXIS));
    main.add(mUserAndDescriptionPanel);
    main.add(Box.createVerticalStrut(10));
    main.add(mStrategyPanel);
    main.add(Box.createVerticalStrut(10));
    main.add(mPSStrategyPreview);

    setContent(main);

    getYesButton().setText(Loc.translate("dgceditor.label.OK"));
    getCancelButton().setText(Loc.translate("dgceditor.label.CANCEL"));
    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);

    pack();
    setMinimumSize(getPreferredSize());
  }

  public String getUserName() {
    return mUserAndDescriptionPanel.getUser();
  }

  public String getUserInfo() {
    return mUserAndDescriptionPanel.getDescription();
  }


  /**
   * A non-null message from the strategy means it is invalid, and the dialog stays open after the
   * error is shown. When there is no strategy panel at all, the check is skipped.
   */
  public void yes() {
    if (mStrategyPanel != null) {
      String inValidMessage = mStrategyPanel.getStrategy().getInValidMessage(mParentDoc.getCMSProxy());
      if (inValidMessage != null) {
        Msg.error(this, "dgceditor.prsync.ERR_INVALIDPSCURVE", inValidMessage);
        return;
      }
    }

    super.yes();
    dispose();
  }

  public void cancel() {
    if (this.isDirty()) {
      // Defaults to NO, so if the prompt throws, the dialog stays open.
      int yn = Msg.NO;
      try {
        yn = Msg.yesno(this, "dgceditor.message.CONFIRMCANCEL", "Curve changes");
      } catch (Exception e) {
      }

      // Only YES goes on to cancel; any other answer shows the dialog again.
      if (yn != Msg.YES) {
        show();
        return;
      }
    }

    // Only a confirmed or non-dirty cancel reaches the base handling and then disposes the dialog.
    super.cancel();
    dispose();
  }

  /**
   * Returns null when the constructor stopped early because the strategy could not be read.
   */
  public PSC_TPressSyncStrategy getChangedStrategy() {
    if (this.mStrategyPanel != null) {
      return this.mStrategyPanel.getStrategy();
    }
    return null;
  }
}
