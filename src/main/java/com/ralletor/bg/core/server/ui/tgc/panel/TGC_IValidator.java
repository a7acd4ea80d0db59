package com.ralletor.bg.core.server.ui.tgc.panel;

/**
 * TGC_IValidator is used by the TGC_TParameterManager to determine if an element is valid or not. It is used in
 * specific windows to complete advanced synchronisation between different components.
 * 
 */
public interface TGC_IValidator
{
  /**
   * Return whether the parameter is valid or not.
   * @return true if the parameter is valid.
   */
  boolean isValid();


  /**
   * Return the "why not valid" string description.
   * @return the "why not valid" string description.
   */
  String getToolTipText();
}
