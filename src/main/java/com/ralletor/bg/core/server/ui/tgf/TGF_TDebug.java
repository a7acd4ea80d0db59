/*
 * Offers debug-level and message calls whose bodies perform no work.
 */
package com.ralletor.bg.core.server.ui.tgf;

@Deprecated
class TGF_TDebug {
  private TGF_TDebug() {}
  
  static void setDebug(int i) {
  }
  
  public static void debug(int debugLevel, String debug_message) {
  }
}
