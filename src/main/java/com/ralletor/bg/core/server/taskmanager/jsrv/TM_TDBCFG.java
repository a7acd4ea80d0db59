/*
 * Configures the task manager's WorkInProgress database through inherited DB_TCFG behavior. It
 * registers a localization database at class load and shows the default tabbed panel without the
 * sync button.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.db.DB_TCFG;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class TM_TDBCFG extends DB_TCFG
{
   private String iSrvName = TM_IIF.sServerName;

   static
   {
      try
      {
         // Failures are only printed, so class loading still succeeds.
         Loc.addDatabase("cfshis");
      } catch (Exception e)
      {
         e.printStackTrace();
      }
   }  

   public TM_TDBCFG()
   {
      super("Servers/TaskManager/Properties/tm.resource.database", "WorkInProgress");
   }

   protected JPanel CreateConfigPanel()
   {
      // this part builds the GUI
      JTabbedPane mainpane = CreateDefaultTabPane();
      JPanel retval = new JPanel(new BorderLayout());
      retval.add(BorderLayout.CENTER, mainpane);
      iSyncBtn.setVisible(false);
		
      return retval;
   }
}
