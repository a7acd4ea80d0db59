/*
 * Plug-in panel for the config editor that edits one directory setting, the Velocity template
 * loader path, kept under the Resources/Notification/Velocity/Properties tree on the config
 * server. The constructor calls BranchAt for that path; GetConfigPanel builds the UI once;
 * RecallConfigPanel loads the stored value into the URL field and clears the dirty flag. Edits in
 * the field, or the Reset button loading a factory default, set the flag. Consolidate then asks
 * for confirmation, writes the field's value back and has the notification server reconfigure.
 */
package com.ralletor.bg.core.server.notify.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * <code>CFS_TTemplates</code> provides a panel for "Velocity Templates Properties"
 *
 */
public class CFS_TTemplates extends CFS_TDefaultDummyPlugIn
{
   //===========  Constants  ============================================
   
   private static final String sLocation = "file.resource.loader.path";
   

   //===========  Static Initialization  ================================
   
   static {
      // Registers the localization database holding the "cfstxtntf" keys, including the caption
      // the constructor translates; a failure is only printed and the class still loads.
      try {
         Loc.addDatabase("cfstxtntf");

      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   
   //===========  Class Data  ===========================================
   
   private final static String sTop = "Resources/Notification/Velocity/Properties";
   /**
    * Config path read by the Reset button for the factory-default templates location.
    */
   private final static String sFacDefLocation = "Resources/Notification/FactoryDefaults/TemplatesLocation";


   //===========  Instance Data  ========================================
   
   private JPanel iPanel;
   private BG_TBG_TURL iUrl;

   /**
    * Dirty flag: set by field edits and Reset, cleared by RecallConfigPanel and by a successful
    * save, and Consolidate prompts only while it is true.
    */
   private boolean iChanged = false;


   //----------------------------------------------------------------
   //  GetLicense
   // 
   //!   
   //!   @return        Returns the license key required 
   //!             for this CFSEC_TPlugin.
   //! 
   //----------------------------------------------------------------

   public String GetLicense()
   {
      return "flnotif";
   }

   public CFS_TTemplates()
   {
      super(Loc.translate("cfstxtntf.cap.templates"));
      // BranchAt is called on each level from Resources/Notification down to sTop, parent before
      // child; any failure is printed and the panel is still constructed.
      try {
         CFS_TProxy cfs = Finder.getConfigServer();
         cfs.BranchAt("Resources/Notification");
         cfs.BranchAt("Resources/Notification/Velocity");
         cfs.BranchAt(sTop);

      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   protected void FlagChanged()
   {
      iChanged = true;
   }

   protected void ClearChanged()
   {
      iChanged = false;
   }

   protected boolean IsChanged()
   {
      return iChanged;
   }

   //----------------------------------------------------------------
   //  GetConfigPanel
   // 
   //!   
   //!   @return        Returns the "Configuration" panel to use 
   //!             for this CFSEC_TPlugin.
   //! 
   //----------------------------------------------------------------

   public JPanel GetConfigPanel()
   {
      // Built once and reused; Consolidate also uses this same instance as the parent of its
      // confirmation dialog.
      if (iPanel == null) {
         iPanel = CreateConfigPanel();
      }
      return iPanel;
   }

   private JPanel CreatePan()
   {
      GridBagLayout gbl = new GridBagLayout() ;
      GridBagConstraints gbc = new GridBagConstraints();
      JPanel pan = new JPanel(gbl);
      pan.setOpaque(false);
      pan.setBorder( new EmptyBorder(10,10,0,10));

      JLabel lDir = new JLabel(Loc.translate("cfstxtntf.cap.dir"));
      // The field is created here, so Model2GUI and GUI2Model work only after GetConfigPanel has
      // built the panel.
      iUrl = new BG_TBG_TURL(false);
      iUrl.SetBrowseMode(JFileChooser.DIRECTORIES_ONLY);
      // Any change reported by the field marks the panel as changed.
      iUrl.AddOutputSpecChangeListener(new OL1());
      JPanel pan2 = new JPanel(new BorderLayout(3, 0));
      pan2.setOpaque(false);
      pan2.add("West", lDir);
      pan2.add("Center", iUrl);


      JButton bReset = new JButton(Loc.translate("cfstxtntf.btn.reset"));
      bReset.addActionListener(new AL1());
      
      // Reset
      gbc.insets.bottom += 10;
      gbc.gridx = 0;
      gbc.gridy = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.EAST;
      gbl.setConstraints(bReset, gbc);
      pan.add(bReset);

      // Dir
      gbc.anchor = GridBagConstraints.WEST;
      // The directory row stretches across the width; weightx 1 also stays set for the filler row.
      gbc.weightx = 1;
      gbc.gridy = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbl.setConstraints(pan2, gbc);
      pan.add(pan2);

      // Filler
      gbc.gridy = 2;
      // Glue in row 2 takes the spare vertical space, keeping rows 0 and 1 at the top.
      gbc.weighty = 1;
      gbc.fill = GridBagConstraints.BOTH;
      pan.add(Box.createGlue(), gbc);

      return pan;
   }

   private JPanel CreateConfigPanel()
   {
      JPanel pan = CreatePan();

      JPanel pan2 = new JPanel(new BorderLayout());
      pan2.setOpaque(false);
      pan2.add("Center", pan);
      
      return pan2;
   }


   //----------------------------------------------------------------
   //  Model2GUI
   // 
   //!   This method will flush the model to the GUI's editing components
   //! 
   //!   @param      aUrl      The model to use
   //----------------------------------------------------------------

   private void Model2GUI(BG_TURL aUrl)
   {
      // An empty comment string is passed with the URL.
      iUrl.update(aUrl, "");
   }


   //----------------------------------------------------------------
   //  GUI2Model
   // 
   //!   This method will read editing components and build the model in it
   //----------------------------------------------------------------

   private BG_TURL GUI2Model()
   {
      // Any failure while reading the field gives null, and Consolidate then stores that null.
      BG_TURL bUrl = null;
      try {
         bUrl = iUrl.GetBG_TURL();
      } catch (Throwable e) {
         bUrl = null;
      }
      return bUrl;
   }

   private class AL1 implements ActionListener
   {
      public void actionPerformed( ActionEvent e ) {
         try{
            // Reset only copies the factory default into the field and marks it changed; nothing
            // is stored until Consolidate saves.
            BG_TURL aUrl = (BG_TURL) Finder.getConfigServer().Get(sFacDefLocation);
            Model2GUI(aUrl);
            FlagChanged();
         } catch (Exception e2) {
            e2.printStackTrace();
         }
      }
   }

   private class OL1 implements BG_IBG_TURLChangeListener
   {
      public void OutputSpecChanged(BG_TURL aURL, String aComments) {
         FlagChanged();
      }
   }


   //----------------------------------------------------------------
   //  RecallConfigPanel
   // 
   //!   
   //!   @param   aPanel  A temp panel to be reconfigured. When passed to 
   //!            this method, all that will remain to be used is that to reconfigure 
   //!         the CFSEC_Model
   //----------------------------------------------------------------


   public void RecallConfigPanel( JPanel aPanel )
   {
      try {
         CFS_TProxy cfs = Finder.getConfigServer();
         // Reads the tree at sTop and takes its child named by sLocation, using '/' as the path
         // separator; the value is cast to BG_TURL.
         BG_TURL url = (BG_TURL)((BG_TTree)cfs.Get(sTop)).GetDataOfChild(sLocation, '/');
         Model2GUI(url);
         
      } catch (Exception e) {
         e.printStackTrace();
      }
      // Cleared even when loading failed, so a failed recall by itself does not trigger a save
      // prompt.
      ClearChanged();
   }


   //----------------------------------------------------------------
   //  Consolidate
   // 
   //!   
   //!   @return         An error message or <b>null</b>
   //----------------------------------------------------------------


   public String Consolidate() throws Exception
   {
      String mssg = null;
      // Any answer other than No goes on to save.
      if (IsChanged() && (Msg.yesno(iPanel, Loc.translate("cfsedt.msg.Confirm_save")) != Msg.NO)) {
         try {
            BG_TURL url = GUI2Model();
            CFS_TProxy cfs = Finder.getConfigServer();
            // Stores at sTop + '/' + sLocation, which is the same child that RecallConfigPanel
            // reads.
            cfs.SetAt(sTop+'/'+sLocation, url);
            // After storing, a notification-server proxy for Finder.getHost() is told to
            // reconfigure.
            NTF_TProxy dns = new NTF_TProxy(Finder.getHost());
            dns.Reconfigure();
            // Reached only if the store and the reconfigure both succeed; otherwise the flag stays
            // set, so the next Consolidate prompts again.
            ClearChanged();
         } catch (Exception e) {
            e.printStackTrace();
            throw e;
         }
      }
      // Always null; failures are printed and rethrown, never returned as a message.
      return mssg;
   }

}
