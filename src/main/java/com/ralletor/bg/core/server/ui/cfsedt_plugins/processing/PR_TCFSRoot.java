/*
 * Root group of the processing settings pages: it loads the "processing" localization table, then
 * creates its three child pages, adds them to the group, and offers only an empty panel of its
 * own.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.processing;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultGroupPlugIn;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import javax.swing.JPanel;

public class PR_TCFSRoot extends CFS_TDefaultGroupPlugIn {

  static {
    // Runs once when the class loads, before the constructor translates any pr.* key; a failure is
    // printed and loading continues.
    try {
      Loc.addDatabase("processing");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private JPanel iPanel;

  public PR_TCFSRoot() {
    super(Loc.translate("pr.tit.processing"));
    // If one child fails to construct, the error is printed and the children after it are not
    // inserted.
    try {
      insert(new PR_TMaxSizeInternalImages(), 0);
      insert(new PR_TAutoNorm(), 0);
      insert(new PR_TDocumentProfile(), 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public String GetLicense() {
    return "ae_normPDF";
  }

  @Override
  public CFS_IPlugIn.AccessLevel GetAccessLevel() {
    return CFS_IPlugIn.AccessLevel.ADMIN;
  }

  @Override
  public JPanel GetConfigPanel() {
    if (iPanel == null) {
      iPanel = new BG_TPageBox(); // empty panel
    }
    return iPanel;
  }

  @Override
  public void BGFree() {
    iPanel = null;
  }

}
