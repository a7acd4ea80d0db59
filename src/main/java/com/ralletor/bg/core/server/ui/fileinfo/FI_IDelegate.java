package com.ralletor.bg.core.server.ui.fileinfo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Interface to get access to the User Interface, regardsless whether JFC or
 * SWT is used.
 */

public interface FI_IDelegate {

  /**
   * Get the list of available plugins (construct a list before and cache it).
   *
   * @return A Hashtable with a list of entries: [DisplayName:PluginName,...]
   *         where DisplayName can be used for presentation purposes and
   *         PluginName is the name of the MANIFEST.MF-entry or the class name
   *         to load.
   */
  public Hashtable <String, Vector <String>> getPlugIns () throws FI_EDelegateException;

  /**
   * Get the preferred length/distance unit. This can be one of:
   * 
   * <ul>
   * <li>"Pixel"
   * <li>"MM"
   * <li>"CM"
   * <li>"Inch"
   * <li>"Mil"
   * </ul>
   * 
   * @return The (non-<code>null</code>) preferred length/distance unit to use.
   */
  public String getPreferredDistanceUnit ();

  /**
   * Get the preferred resolution unit. This can be one of:
   * 
   * <ul>
   * <li>"Pixel"
   * <li>"DPMM"
   * <li>"DPCM"
   * <li>"DPI"
   * <li>"Mil"
   * </ul>
   * 
   * @return The (non-<code>null</code>) preferred resolution unit to use.
   */
  public String getPreferredResolutionUnit ();

  /**
   * Get the preferred distance precision, that is the number of digits after the
   * decimal point.
   * 
   * @return The preferred numbers of digits after the decimal point.
   */
  public Integer getPreferredDistancePrecision ();

  /**
   * Warning message
   * @param inParentComponent
   * @param inMessage
   * @param inArguments
   */
  public void error (Component inParentComponent, String inMessage, Object... inArguments);

  /**
   * Takes the same FI_ITab array that FI_IData.GetXMLStreamForPrint accepts. Failures reach the
   * caller as FI_EDelegateException.
   */
  public void print (FI_ITab [] theTabs, FI_IData theData, ActionEvent ae)
  throws FI_EDelegateException;
}
