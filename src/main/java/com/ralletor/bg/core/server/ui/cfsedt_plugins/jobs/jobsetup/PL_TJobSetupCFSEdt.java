/*
 * Edits six job category names that are stored as children "Cat2" to "Cat7" of the config-server
 * tree at CFS_PATH. GetConfigPanel lazily creates the text fields and the page. RecallConfigPanel
 * copies stored names into the fields. Consolidate writes a fresh tree of the non-blank names back
 * over the old one. The fields are only created in createConfigPanel, so GetConfigPanel must run
 * before recall or consolidate.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.jobs.jobsetup;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 This class implements the job setup for the pilot plus project
 */
public class PL_TJobSetupCFSEdt extends CFS_TDefaultDummyPlugIn
{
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

   private final static String CFS_PATH = "/Resources/PilotPlus/JobSetup";

   private JPanel iPanel;

   /**
    * Field i edits key "Cat" + (i + 2) but is labelled with number i + 1, so the first field is
    * shown as category 1 and stored as Cat2.
    */
   private BG_TTextField[] iCategories = new BG_TTextField[6];

   public PL_TJobSetupCFSEdt()
   {
      super(Loc.translate("jobsetup.cap.preferences"), new BG_TImageIcon("Config_Jobs"));
   }

   public JPanel GetConfigPanel()
   {
      if(iPanel == null)
         iPanel = createConfigPanel();
      return iPanel;
   }

   public void RecallConfigPanel(JPanel pPanel)
   {
      CFS_TProxy configServer = Finder.getConfigServer();
      try
      {
         BG_TTree jobSetup = (BG_TTree)configServer.Get(CFS_PATH);
         String category;
         // The index runs from 2 to 7 so it matches the key suffix, and i - 2 selects the field;
         // for example, i = 2 reads "Cat2" into field 0. A missing child leaves that field's
         // current text untouched.
         for(int i = 2; i < iCategories.length + 2; i++)
         {
            category = (String)jobSetup.GetDataOfChild("Cat" + (i), 47);
            if(category != null)
               iCategories[i - 2].setText(category);
         }
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }

   public String Consolidate() throws Exception
   {
      CFS_TProxy configServer = Finder.getConfigServer();

      // A new tree is built instead of editing the stored one, so a category blanked in the UI
      // disappears from the server entirely.
      BG_TTree jobSetup = new BG_TTree(8);
      String str;
      for(int i = 0; i < iCategories.length; i++)
      {
         str = iCategories[i].getText();
         // Blank fields are skipped; if only fields 0 and 3 hold text, the stored keys are Cat2
         // and Cat5.
         if(str != null && !str.equals(""))
            jobSetup.Add("Cat" + (i+2), new BG_TTree(str));
      }

      // Any failure from SetAt propagates to the caller; null is returned only after a successful
      // write.
      configServer.SetAt(CFS_PATH, jobSetup);

      return null;
   }

   /**
    Creates a panel to edit the job categories
    @return A complete panel of the fill
    */
   private JPanel createConfigPanel()
   {
      // The fields must exist before RecallConfigPanel and Consolidate touch them.
      for(int i = 0; i < iCategories.length; i++)
         iCategories[i] = new BG_TTextField(30);

      BG_TTextArea info = new BG_TTextArea();
      info.setOpaque(false);
      info.setText(Loc.translate("jobsetup.lab.gen"));
      info.setEditable(false);
      info.setBorder(null);
      info.setWrapStyleWord(true);
      info.setLineWrap(true);

      BG_TParameterGroup group = new BG_TParameterGroup(true);
      BG_TPageBox page = new BG_TPageBox();

      page.add(info, "Horizontal");
      page.add(Box.createVerticalStrut(23));

      BG_TTextField field;
      JLabel label;
      for(int i = 0; i < iCategories.length; i++)
      {
         field = iCategories[i];
         label = new JLabel(Loc.translate("jobsetup.lab.cat", i + 1));
         page.add(new BG_TParameterContainer(group, field, label, 1));
      }

      return page;
   }
}
