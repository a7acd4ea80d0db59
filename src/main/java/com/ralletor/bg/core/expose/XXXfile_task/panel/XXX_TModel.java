package com.ralletor.bg.core.expose.XXXfile_task.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

/**
 * An empty model for your options panel.
 */
public class XXX_TModel extends TGF_TAbstractOptionsModel
{
  /**
   * Null until update runs, so update must come before setOption or getOption.
   */
  Hashtable iParameters;  //you can use this variable to store the parameters...

  /**
   * When set to true the output section of the options panel will not be shown.
   * The content and view part will be drawn by the output module type that is used together with
   * the options module.
   * @return true if custom output section is supported
   */
  public boolean IsOutputSectionDisabled()
  {
    // False keeps the standard output section shown.
    return false;
  }

  /**
   * Sets a specific option
   * @param pOptionName The name of the option
   * @param pOptionValue The value of the option
   */
  public Object setOption(String pOptionName, Object pOptionValue)
  {
    // Returns the value previously stored under this name, or null. Hashtable throws
    // NullPointerException on a null name or value.
    return iParameters.put(pOptionName, pOptionValue);
  }

  /**
   * Retrieves a specific option
   * @param pOptionName The name of the option
   */
  public Object getOption(String pOptionName)
  {
    return iParameters.get(pOptionName);
  }

  /**
   * Updates the model to read all current options
   */
  public void update()
  {
    // Replaces the whole map rather than merging into it.
    iParameters = getOptions();
  }

  /**
   * Starts the model; does nothing here.
   */
  public void launch()
  {
  }
}
