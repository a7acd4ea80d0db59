/*
 * Products plug-in whose panel, a BSMainPanel, is built on the first getPanel call and kept
 * afterwards. Status text reaches the plug-in first by a direct copy and later through a
 * "statusmessage" property listener. The search handler and the task monitor consumer are read
 * back from the main panel.
 */
package com.ralletor.bg.core.server.products.bs.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.ui.ProductsPLPlugin;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileSelectorBox;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

/**
 * Products plug-in with favorites. With a viewer license the panel also gets
 * the viewer handler and the task monitor event consumer.
 */
public class BSProductsPLPlugin extends ProductsPLPlugin
{
  static
  {
    Loc.addDatabase("bsproducts");
  }


  /**
   * Puts each new "statusmessage" value, cast to String, into the plug-in's status.
   */
  private class StatusMessageHandler implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent aPropertyChangeEvent)
    {
      setStatus((String)aPropertyChangeEvent.getNewValue());
    }
  }


  public synchronized JPanel getPanel()
  {
    // The method is synchronized, so concurrent first calls still build only one panel; later
    // calls return the existing one.
    if (iViewPanel == null) 
    {
      ProductLog.debug("initialization of panel");

      iViewPanel = new BSMainPanel(iContext);
      iViewPanel.initializeFavorites();

      setStatus(iViewPanel.getStatusMessage());

      // The viewer handler and the event consumer are set only with a viewer license. An exception
      // while setting them is logged, and the panel is still returned.
      if (FS_TFileSelectorBox.HasViewerLicense())
      {
        try
        {
          ((BSMainPanel)iViewPanel).setViewerHandler(iContext.GetViewerHandler());
          ((BSMainPanel)iViewPanel).setEventConsumer(iContext.GetTaskMonitorEventConsumer());
        }
        catch (Exception e)
        {
          ProductLog.error(e);
        }
      }

      // The listener is attached after the initial status copy, so it reports only later changes.
      iViewPanel.addPropertyChangeListener("statusmessage", 
            new StatusMessageHandler());  
    }

    return iViewPanel;
  }

  
  public PL_ISearchHandler getSearchHandler()
  {
    // The main panel is cast to BSMainPanel, so any other panel type fails here.
    return ((BSMainPanel)getMainPanel()).getSearchHandler();  
  }


  public TM_IEventConsumer GetTaskMonitorEventConsumer()
  {   
    return ((BSMainPanel)getMainPanel()).getTaskMonitorEventConsumer();
  }
}
