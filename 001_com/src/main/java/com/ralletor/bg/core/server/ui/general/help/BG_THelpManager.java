/*
 * Keeps one globally shared help manager; getInstance returns null until setInstance is called.
 */
package com.ralletor.bg.core.server.ui.general.help;

public abstract class BG_THelpManager {

  private static BG_IHelpManager mCurrentHelpManager;

  public static void setInstance(BG_IHelpManager aHelpManager) {
    mCurrentHelpManager = aHelpManager;
  }
  
  public static BG_IHelpManager getInstance() {
    return mCurrentHelpManager;
  }
}
