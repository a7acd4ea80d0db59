package com.ralletor.bg.core.server.containerserver.wizard.wizards;

import com.ralletor.bg.core.server.ui.components.wizard.AbstractWizardComponent;

import java.util.Map;

/**
 * Stores the map reference given to SetInfo, so every step shares one map.
 */
abstract class CW_TContainerWizardComponent extends AbstractWizardComponent {
  protected Map<String, Object> iInfo;
  
  public void SetInfo(Map<String, Object> info) {
    this.iInfo = info;
  }

  public Map<String, Object> GetInfo() {
    return this.iInfo;
  }

  /**
   * Takes out of the wizard what this step added to it; a step that added nothing keeps this.
   */
  protected void Remove() {
  }
}
