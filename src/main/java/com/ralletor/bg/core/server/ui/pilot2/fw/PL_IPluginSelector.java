package com.ralletor.bg.core.server.ui.pilot2.fw;

/**
 {@link PL_IPluginSelector} 
 This interface is used to provide in a top level visual component (which allows
 to switch between several plugins), a way to select a plugin or component.
 **/

public interface PL_IPluginSelector
{
  /**
   * Select the plugin or workspace to view. 
   * 
   * @param a_pluginName name of the plugin to select
   */
  public void SelectPlugin(String a_pluginName);
}
