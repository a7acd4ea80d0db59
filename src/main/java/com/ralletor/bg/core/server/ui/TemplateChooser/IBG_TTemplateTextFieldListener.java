/*
 * Callback pair for template selection and URL-permission changes; either may throw.
 */
package com.ralletor.bg.core.server.ui.TemplateChooser;

public interface IBG_TTemplateTextFieldListener{
  void TemplateSelected(Template i_template) throws Exception ;
  void URLAllowed(boolean i_allowed)  throws Exception;

}
