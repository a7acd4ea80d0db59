/*
 * Checked exception thrown by the native CmsJni.TCMS_Init, with or without a message.
 */
package com.ralletor.bg.core.color.cms.cmsjni;

public class Cms_TInitializationException extends Exception {

  public Cms_TInitializationException() {
    super();
  }

  public Cms_TInitializationException(String eMsg) {
    super(eMsg);
  }
}
