/*
 * Groups the job configuration editors under one branch. The constructor inserts four child
 * plug-ins at fixed indices: the job setup editor, the web space editor, the smart job location
 * editor and JDF_TCFSEdt. The branch's own page is an empty page box. It reports the license
 * string "fljobenabled" and the admin access level.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultGroupPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.jobs.jdfsetup.JDF_TCFSEdt;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.jobs.jobsetup.PL_TJobSetupCFSEdt;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.jobs.jobwebspace.JW_TCFSPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.jobs.smartjoblocation.SJL_TCFSEdt;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import javax.swing.JPanel;

/**
 This class implements the jobs main branch
 */
public class CFS_TJobs extends CFS_TDefaultGroupPlugIn
{
   /**
    * Loads the "jobs" localization database before the constructor translates its caption; if
    * loading fails, the error is printed and class loading continues.
    */
   static
   {
      try
      {
         Loc.addDatabase("jobs");
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }

   private JPanel iPanel;

   public CFS_TJobs()
   {
      super(Loc.translate("cfsjobs.cap.jobs"), new BG_TImageIcon("Config_Jobs"));

      // Explicit indices 0 to 3 keep the children in this order.
      insert(new PL_TJobSetupCFSEdt(), 0);
      insert(new JDF_TCFSEdt(), 1);
      insert(new JW_TCFSPlugIn(), 2);
      insert(new SJL_TCFSEdt(), 3);
   }

   public String GetLicense()
   {
      return "fljobenabled";
   }

   public CFS_IPlugIn.AccessLevel GetAccessLevel()
   {
      return CFS_IPlugIn.AccessLevel.ADMIN;
   }

   public JPanel GetConfigPanel()
   {
      // The page is built on first request and then reused until BGFree clears the reference,
      // after which the next call builds a new one.
      if(iPanel == null)
         iPanel = new BG_TPageBox();
      return iPanel;
   }

   public void BGFree()
   {
      iPanel = null;
   }
}
