package com.ralletor.bg.core.server.notify.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.notify.rules.NE_TFullPanel;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;

import javax.swing.JPanel;

/**
 * a child PlugIN for CFS
 * having the NE_TFullPanel 
 * for the rules
 **/

public class  CFS_TRules extends  CFS_TDefaultDummyPlugIn 
{
   private NE_TFullPanel iPanel = null;

   /**
    * Registers the "ntrulesed" translations once per class load. A failure is only printed.
    */
   static
   {
      try
      {
         Loc.addDatabase("ntrulesed");
      }
      catch (Exception except )
      {
         except.printStackTrace();
      }
   }

/**
 * returns the licence for this feature.
 */
   public String GetLicense()
   {
      return "flnotif";
   }

/**
 * constructs the rules plugin with its translated caption
 */
   public CFS_TRules()
   {
      // The caption key belongs to the "cfstxtntf" database. CFS_TNotification registers it in its
      // static block before its constructor creates this node.
      super (Loc.translate("cfstxtntf.cap.rules"));
   }

/**
 * Creates the plugin configuration panel
 * init the iPanel if necessary
 * @return JPanel
 */
   public JPanel GetConfigPanel()
   {
      if (iPanel == null) iPanel = new NE_TFullPanel();
      return iPanel;
   }

/**
 * Recalls the recent settings of the plugin.
 */
   public void RecallConfigPanel (JPanel panel)
   {
      // Before the first GetConfigPanel call there is no panel, so there is nothing to refresh.
      if (iPanel != null) iPanel.Recall();
   }

/**
 * Consolidates the recent settings of the plugin.
 */
   public String Consolidate() throws Exception
   {
      // Nothing is saved from here, and the result is always null.
      return null;
   }


}
