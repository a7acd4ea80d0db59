/*
 * Config-editor page that selects the default CMYK ICC profile for PDF+ documents from the
 * profiles the CMS server offers, and stores its name in the config server. GetConfigPanel must
 * run before RecallConfigPanel, which loads the stored name into the "DocumentProfile" option and
 * refreshes the combo box bound to it. An action listener marks the page dirty, and Consolidate
 * writes the option back only when dirty and the user does not answer no. BGFree releases the
 * widgets so the panel is rebuilt on next use.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.processing;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessDataProvider;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

class PR_TDocumentProfile extends CFS_TDefaultDummyPlugIn {

  private static final String CFS_KEY_DOCUMENT_PROFILE = "Resources/PDF+/DefaultDocumentProfile";

  private JPanel iPanel;

  private TGF_TSimpleOptionsModel iOptions = new TGF_TSimpleOptionsModel();

  private TGC_TComboBox iDefaultCMYKColorProfile;

  private boolean iDirty;

  PR_TDocumentProfile() {
    super(Loc.translate("pr.tit.pdfplus"));
  }

  @Override
  public JPanel GetConfigPanel() {
    if (iPanel == null) {
      iPanel = createConfigPanel();
    }
    return iPanel;
  }

  @Override
  public void RecallConfigPanel(JPanel panel) {
    String documentProfile = null;
    try {
      CFS_TProxy cfs = Finder.getConfigServer();
      try {
        documentProfile = (String) cfs.Get(CFS_KEY_DOCUMENT_PROFILE);
      } catch (CFS_TProxy.CFS_EValueNotSet notSet) {
        documentProfile = "ISOcoated_v2_300_eci.icc";
        System.out.println("Setting default value: " + documentProfile + " for DocumentProfile");
        cfs.SetAt(CFS_KEY_DOCUMENT_PROFILE, documentProfile);
      }
      iOptions.setOption("DocumentProfile", documentProfile);
      iDefaultCMYKColorProfile.update();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Cleared after the update, even when loading failed, so a load is not counted as a user edit.
    setDirty(false);
  }

  @Override
  public String Consolidate() throws Exception {
    String msg = null;

    // every answer except 1 saves the changes
    if (isDirty() && Msg.yesno(iPanel, Loc.translate("cfsedt.msg.Confirm_save"), new Object[0]) != Msg.NO) {
      try {
        String documentProfile = (String) iOptions.getOption("DocumentProfile");
        final CFS_TProxy cfs = Finder.getConfigServer();
        // Null means no selection; the stored name is then kept.
        if (documentProfile != null) {
          cfs.SetAt(CFS_KEY_DOCUMENT_PROFILE, documentProfile);
        }
        setDirty(false);
      } catch (Throwable e) {
        // Printed only; the page stays dirty and asks again on the next Consolidate.
        e.printStackTrace();
      }
    }

    return msg;
  }

  @Override
  public void BGFree() {
    // Both references are cleared so GetConfigPanel builds a new combo box and panel on its next
    // call.
    if (iDefaultCMYKColorProfile != null) {
      iDefaultCMYKColorProfile.BGFree();
    }
    iDefaultCMYKColorProfile = null;

    if (iPanel != null) {
      BG_TFree.BGFree(iPanel);
    }
    iPanel = null;
  }

  private void setDirty(boolean dirty) {
    iDirty = dirty;
  }

  private boolean isDirty() {
    return iDirty;
  }

  private JPanel createConfigPanel() {
    TGC_TComboBox comboBox;
    final CMS_TProxy cmsProxy = Finder.getCMSServer();
    // Asks the CMS server for CMYK process profiles of the ICC creator type; the stored values and
    // their display texts both come from this provider.
    final TGC_TProcessDataProvider pddp = new TGC_TProcessDataProvider(cmsProxy, TGC_TProcessDataProvider.ProcessType.CMYK);
    pddp.setProfileCreatorType("ICC");
    Vector choices = pddp.getChoices(true);
    String[] localizedDisplayChoices = pddp.getLocalizedChoices(true);
    // Without localized texts, each choice is shown as its own string form and the any-null entry
    // as an empty string, e.g. [any-null, "A.icc"] gives ["", "A.icc"]; the order is kept, so
    // display text i belongs to choice i.
    if (localizedDisplayChoices == null) {
      localizedDisplayChoices = new String[choices.size()];
      for (int i = 0; i < choices.size(); i++) {
        Object c = choices.get(i);
        localizedDisplayChoices[i] = BG_TAnyNull.sInstance.equals(c) ? "" : String.valueOf(c);
      }
    }
    comboBox = new TGC_TComboBox(iOptions, "DocumentProfile", choices, localizedDisplayChoices, null);
    // Not editable, so only profiles listed by the CMS server can be chosen.
    comboBox.setEditable(false);

    iDefaultCMYKColorProfile = comboBox;
    iDefaultCMYKColorProfile.addActionListener(new ActionHandler());

    TGC_TParameterGroup pg = new TGC_TParameterGroup(true);

    BG_TParameterBox box = new BG_TParameterBox();
    box.setLayout(new BG_TPageBoxLayout());

    box.add(new JLabel(Loc.translate("pr.cap.pdfplus")), "Horizontal");
    box.add(Box.createVerticalStrut(13));
    box.add(new TGC_TParameterContainer(pg, iDefaultCMYKColorProfile, Loc.translate("pr.cap.documentprofile")));

    return box;
  }

  private class ActionHandler implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
      setDirty(true);
    }
  }
}
