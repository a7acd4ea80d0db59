/*
 * Runs a dialog wizard for creating a container, passing one info map from step to step as the
 * user moves forward. On hide it takes the map from the step being left, and on a forward show it
 * hands that map to the new current step, so each step can read what earlier steps stored. The
 * steps after the start panel are fixed in build, using licence flags and a system property.
 */
package com.ralletor.bg.core.server.containerserver.wizard.wizards;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.components.wizard.Wizard;
import com.ralletor.bg.core.server.ui.components.wizard.event.WizardEvent;
import com.ralletor.bg.core.server.ui.components.wizard.event.WizardListener;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;

import java.awt.Component;
import java.awt.Frame;
import java.util.Hashtable;
import java.util.Map;

public class CW_TCreateWizard extends Wizard implements WizardListener {
  private Map<String, Object> iInfo;

  static {
    Loc.addDatabase("containerserver");
  }

  public CW_TCreateWizard(Frame frame) {
    super(frame, Loc.translate("containerwizard.title.createnew"));
    setResizable(false);

    // Must exist before build runs, because build may store JobType in it.
    this.iInfo = new Hashtable<String, Object>();

    addWizardListener(this);

    build();

    pack();

    setLocationRelativeTo(null);
  }

  public void cancel() {
    this.iInfo = null;
    setVisible(false);
  }

  public void finish() {
    this.iInfo = null;
    setVisible(false);
  }

  public void hide(WizardEvent e) {
    this.iInfo = ((CW_TContainerWizardComponent)GetCurrentComponent())
      .GetInfo();
  }

  public void show(WizardEvent e) {
    // Only forward moves pass the map on; going back leaves the earlier step with the map it
    // already holds. After cancel or finish the map is null and is not passed.
    if (e.getPrevShownIndex() < e.getShownIndex()) {
      CW_TContainerWizardComponent comp = 
        ((CW_TContainerWizardComponent)GetCurrentComponent());
      if(iInfo != null)
        comp.SetInfo(iInfo);
    }
  }

  public void setLocationRelativeTo(Component comp) {
    BG_TSwingUtilities.setWindowLocationRelativeTo(this, comp);
  }

  private void build() {
    super.addIconPanel(0, new CW_TStart());

    boolean localJob;
    // Local steps are added only when either flag holds and bgm.usetunnel is exactly "1".
    // Otherwise the job type choice step decides which steps follow.
    if (BG_TPerm.FlexInfo("aesaas") || BG_TPerm.FlexInfo("aeps2")) {
      String tunnel = System.getProperty("bgm.usetunnel");
      if("1".equals(tunnel)){
        localJob = true;
      }else{
        localJob = false;
      }
    } else {
      localJob = false;
    }

    if (localJob) {
      iInfo.put("JobType", "Local");
      super.addComponent(new CW_TLoc1Step());
      super.addComponent(new CW_TLoc2Step());
    } else {
      super.addComponent(new CW_TJobCreateStep());
    }
  }
}
