/*
 * Edits one value, the job web space address, stored under "Resources/PilotPlus" as child
 * "JobWebSpace". GetConfigPanel lazily builds a smart-name text field whose model uses the names
 * from PL_TTName.CreateJobWebSpaceTName. RecallConfigPanel loads the stored string into the field,
 * and Consolidate writes the field's model string back. The field is created only with the panel,
 * so GetConfigPanel must run first. No license string is reported.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.jobs.jobwebspace;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TTName;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 This class implements the job web space configuration plug in
 */
public class JW_TCFSPlugIn extends CFS_TDefaultDummyPlugIn
{
   /**
    * Loads the "jobs" localization database for the translated caption and labels; a failure is
    * only printed.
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
   private SN_TTextField iAddress;

   public JW_TCFSPlugIn()
   {
      super(Loc.translate("cfsjw.tit.jobwebspace"), new BG_TImageIcon("Config_Jobs"));
   }

   public String GetLicense()
   {
      return null;
   }

   public JPanel GetConfigPanel()
   {
      if(iPanel == null)
         iPanel = createConfigPanel();
      return iPanel;
   }

   public void RecallConfigPanel(JPanel pPanel)
   {
      CFS_TProxy configServer;
      try
      {

         configServer = Finder.getConfigServer();
         // Reads the parent tree and looks up the JobWebSpace child in it instead of fetching the
         // value path directly.
         BG_TTree enabledTree = (BG_TTree)configServer.Get("Resources/PilotPlus");

         if((String)enabledTree.GetDataOfChild("JobWebSpace", 47) != null)
         {
            iAddress.setText((String)enabledTree.GetDataOfChild("JobWebSpace", 47));
         }
         else
         {
            // Clearing the field when nothing is stored keeps an address from an earlier recall
            // from lingering.
            iAddress.setText("");
         }
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }

   public String Consolidate() throws Exception
   {

      String result = null;
      try
      {
         CFS_TProxy configServer = Finder.getConfigServer();

         // Writes the field's model string, not its displayed text, straight to the value path.
         configServer.SetAt("Resources/PilotPlus/JobWebSpace", iAddress.getModelString());
      }
      catch(Exception ex)
      {
         // Errors are printed and passed on to the caller.
         ex.printStackTrace();
         throw ex;
      }

      return result;
   }

   private JPanel createConfigPanel()
   {
      SN_TModel model = new SN_TModel();
      model.SetTName(PL_TTName.CreateJobWebSpaceTName());

      iAddress = new SN_TTextField(model, true);
      // Newline is registered as an illegal character for the address field.
      iAddress.DefineIllegalCharacters(new char[]{'\n'});

      // The field's scroll pane, not the field itself, is wrapped together with the translated
      // description text.
      BG_TInfoPane addrPanel = new BG_TInfoPane(iAddress.getScrollPane(), Loc.translate("cfsjw.lab.description"));


      BG_TParameterGroup group = new BG_TParameterGroup(true);
      BG_TPageBox page = new BG_TPageBox();

      page.add(new BG_TParameterContainer(group, addrPanel, new JLabel(Loc.translate("cfsjw.lab.address")), 1));
      return page;
   }
}
