/*
 * Edits a cloud storage point whose only user-editable value is a folder, stored in the point's
 * opt2. The account row is a label with a button that opens the cloud service configuration
 * editor. The bucket row, and the mapping of the bucket to the point's host, apply only when
 * iBucket is set. setPoint copies a point into the fields, and getPoint writes them back into that
 * same point, creating one on first use.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TManager;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.buc.clt.BUC_TPoint;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class UPLC_TEskoCloudPointSettingsPanel extends UPLC_TAbstractPointSettingsPanel {

  private BUC_TPoint iPoint;

  private BG_TTextField iFolder;
  private BG_TTextField iBucket;
  private JLabel iCloudStorageAccount;

  public UPLC_TEskoCloudPointSettingsPanel(PL_TProxyProvider aProxyProvider, BG_TParameterGroup aParameterGroup) {
    super(aProxyProvider);

    iCloudStorageAccount = new BG_TSoftLabel(Loc.translate("upl.point.eskocloud.lab"));

    BG_TButton configure = new BG_TButton(new ConfigureAction());

    BG_TParameterBox bucketBox = new BG_TParameterBox();
    bucketBox.add(iCloudStorageAccount, "None");
    bucketBox.add(Box.createGlue());
    bucketBox.add(configure);

    iFolder = new BG_TTextField(25);
    BG_TInfoPane folderBox = new BG_TInfoPane(iFolder, Loc.translate("upl.point.eskocloud.folder.info"));

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(new BG_TParameterContainer(aParameterGroup, bucketBox, new JLabel(Loc.translate("upl.point.cloudstorage.account")), 1));
    add(BG_TParameterSeparator.createGradientSeparator());

    // The bucket row is added only when iBucket is set; setPoint and getPoint make the same check.
    if (iBucket != null) {
      add(new BG_TParameterContainer(aParameterGroup, iBucket, new JLabel(Loc.translate("upl.point.cloudstorage.bucket")), 1));
    }
    add(new BG_TParameterContainer(aParameterGroup, folderBox, new JLabel(Loc.translate("upl.point.cloudstorage.folder")), 1));
  }

  public void setPoint(BUC_TPoint aPoint) {
    iPoint = aPoint;

    if (aPoint != null) {
      iFolder.setText(aPoint.getOpt2());

      if (iBucket != null) {
        iBucket.setText(aPoint.getHost());
      }
    } else {
      // A null point clears the folder, and the bucket too when present.
      iFolder.setText(null);

      if (iBucket != null) {
        iBucket.setText(null);
      }
    }
  }

  public BUC_TPoint getPoint() {
    // A new point gets the ECLOUD protocol, the current date and the active flag Y.
    if (iPoint == null) {
      iPoint = new BUC_TPoint();
      iPoint.setProtocol("ECLOUD");
      iPoint.setCreationDate(new Date());
      iPoint.setActive("Y");
    }

    // The user is a fixed name, written on every call whatever the point held before.
    iPoint.setUser("Esko Drive");
    iPoint.setOpt2(iFolder.getText());

    if (iBucket != null) {
      iPoint.setHost(iBucket.getText());
    }

    return iPoint;
  }

  public boolean isValidPoint() {
    // Any input is accepted, including an empty folder.
    return true;
  }

  private class ConfigureAction extends AbstractAction {

    public ConfigureAction() {
      super(Loc.translate("upl.button.configure"));
    }

    public void actionPerformed(ActionEvent e) {
      Window window = SwingUtilities.getWindowAncestor(UPLC_TEskoCloudPointSettingsPanel.this);
      // Opens the cloud service configuration editor over this panel's window. Unlike the mail
      // panel, it passes no selection.
      CFS_TManager.getInstance().openConfig(window, "com.dorviza.server.cloud.map.cfsedt.CFS_TEskoCloudService", null);
    }
  }
}
