/*
 * Holds an options model and a general panel given at construction. As a PropertyChangeListener,
 * it only prints the name of each changed property to standard output.
 */
package com.ralletor.bg.core.expose.IPL.panel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

//------------------------------------------------------------------------------

public class IPL_TController implements PropertyChangeListener {
  private IPL_TOptionsModel iIMPModel;
  private IPL_TGeneralPanel iPanel;

  /**
   * Package-private, so only code in this package can create it.
   */
  IPL_TController ( IPL_TOptionsModel model, IPL_TGeneralPanel panel ) {
    iPanel = panel;
    iIMPModel = model;
  }

//------------------------------------------------------------------------------
  public void propertyChange ( PropertyChangeEvent oEvent ) {
    String id = oEvent.getPropertyName();
    System.out.println ( "property id=" + id );
  }

}

//------------------------------------------------------------------------------
