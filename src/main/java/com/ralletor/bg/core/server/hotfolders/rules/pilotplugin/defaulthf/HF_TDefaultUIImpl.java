package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin.defaulthf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.hotfolders.rules.pilotplugin.HF_IController;
import com.ralletor.bg.core.server.hotfolders.rules.pilotplugin.HF_IUIImpl;
import com.ralletor.bg.core.server.hotfolders.rules.pilotplugin.HF_THFWrapper;
import com.ralletor.bg.core.server.hotfolders.server.HF_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Default UI for hot folders. It shows a read-only rules table and opens the create and modify
 * dialogs. Changes are saved through the controller, not through return values.
 */
public class HF_TDefaultUIImpl implements HF_IUIImpl
{
   private JPanel iPanel;

   private HF_TRulesTable iRulesTable;

   private PL_TProxyProvider iProxyProvider = null;

   private HF_IController iController;
   
   /**
    * This string contains the class name of the class which is able to execute
    * hot folders of this type.
    */
   private static final String sHFClass = "com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder";

   /**
    * Set the proxy provider.
    * 
    * @param pProxyProvider
    *           A Proxy provider
    */
   public void SetProxyProvider(PL_TProxyProvider pProxyProvider)
   {
      iProxyProvider = pProxyProvider;
   }
   
   public void setController(HF_IController controller)
   {
      iController = controller;
   }

   /**
    * Return the HF proxy. This method creates the proxy if it does not exists
    * yet.
    * 
    * @return An HF proxy
    */
   private HF_TProxy getHFProxy()
   {
      // The proxy is shared through the provider under the key "HF_TProxy", so it is built at most
      // once per provider. SetProxyProvider must have been called first. If construction fails,
      // the stack trace is printed and null is returned.
      HF_TProxy proxy = (HF_TProxy) iProxyProvider.GetResource("HF_TProxy");
      if (proxy == null)
      {
         try
         {
            proxy = new HF_TProxy(iProxyProvider.GetHost());
            iProxyProvider.RegisterResource("HF_TProxy", proxy);
         }
         catch (Throwable ex)
         {
            ex.printStackTrace();
         }
      }
      return proxy;
   }

   /**
    * Return the details of a Hotfolder.
    * 
    * @param pHF
    *           A hotfolder wrapper.
    * @return The details of the given hotfolder.
    */
   public JPanel getDetailsPanel(HF_THFWrapper pHF)
   {
      // The panel and table are built once and reused. Later calls only replace the rules shown.
      if (iPanel == null)
      {
         iPanel = new JPanel();
         iRulesTable = new HF_TRulesTable(false);
         iRulesTable.setBackground(Color.white);
         iRulesTable.setShowGrid(false);
         iRulesTable.setRowSelectionAllowed(false);
         iRulesTable.setColumnSelectionAllowed(false);
         JScrollPane scroller = new BG_TScrollPane();
         scroller.setBorder(new EmptyBorder(0, 0, 0, 0));
         scroller.getViewport().setView(iRulesTable);
         // The viewport takes the table's white background, so the area below the last row matches
         // the rows.
         scroller.getViewport().setBackground(iRulesTable.getBackground());
         iPanel.setLayout(new GridBagLayout());
         GridBagConstraints constraint = new GridBagConstraints();
         constraint.weighty = 1.0;
         constraint.weightx = 1.0;
         constraint.fill = GridBagConstraints.BOTH;
         iPanel.add(scroller, constraint);
      }
      // A null config gives a separate error panel and leaves the cached panel untouched.
      Hashtable config = pHF.GetConfig(getHFProxy());
      if (config != null)
      {
         // "allfiletypes" wins over "actions" and becomes one rule with the pattern "*". If
         // neither key is present, the cached panel still shows the previous rules.
         if (config.containsKey("allfiletypes"))
         {
            Hashtable table = (Hashtable) config.get("allfiletypes");
            HF_TRuleWrapper[] rules = new HF_TRuleWrapper[1];
            rules[0] = new HF_TRuleWrapper(pHF.GetURL(), new String[] { "*" }, table);
            iRulesTable.SetRules(pHF.GetURL(), rules);
         }
         else if (config.containsKey("actions"))
         {
            // DB2Array returns null for an empty actions table, and that null is passed on to
            // SetRules.
            HF_TRuleWrapper[] rules = HF_TRuleWrapper
                  .DB2Array(pHF.GetURL(), (Hashtable) config.get("actions"));
            iRulesTable.SetRules(pHF.GetURL(), rules);
         }
         return iPanel;
      }
      JPanel problemPanel = new JPanel();
      JLabel problem = new JLabel(Loc.translate("hf.illegalconfig"));
      problemPanel.add(problem);
      return problemPanel;
   }

   /**
    * Open the dialog which allows to modify the properties of the hotfolder.
    * 
    * @param pParent
    *           Parent window.
    * @param pClass
    *           Job wrapper passed to the dialog.
    * @param pHF
    *           HotFolder to modify.
    * @return Always <code>null</code>; changes are persisted through the controller.
    */
   public HF_THFWrapper open(Window pParent, J_TJobWrapper pClass, final HF_THFWrapper pHF)
   {
      HF_THFDialog newHFD;
      // Any parent that is not a Frame is cast to Dialog, so another Window subtype throws
      // ClassCastException.
      if (pParent instanceof Frame)
      {
         newHFD = new HF_THFDialog(
                                    (Frame) pParent,
                                    Loc.translate("hotfolders.title.modify", pHF.GetName()),
                                    pClass);
      }
      else
      {
         newHFD = new HF_THFDialog(
                                    (Dialog) pParent,
                                    Loc.translate("hotfolders.title.modify", pHF.GetName()),
                                    pClass);
      }
      newHFD.SetProxyProvider(iProxyProvider);
      newHFD.SetHotFolder(pHF);
      // The URL identifies the hot folder being modified, so it cannot be edited here.
      newHFD.SetURLEnabled(false);
      newHFD.setDelegate(new HF_THFDialog.Delegate()
      {
         public void persistHotFolder(HF_THFWrapper hotFolder)
         {
            iController.updateHotFolder(hotFolder);
         }
      });
      newHFD.setVisible(true);

      return null;
   }

   /**
    * Open the dialog which allows to create a new hotfolder.
    * 
    * @param pParent
    *           Parent window.
    * @param pClass
    *           Job wrapper passed to the dialog.
    * @param pURL
    *           Initial URL of the new hotfolder, may be <code>null</code>.
    * @return Always <code>null</code>; the new hotfolder is persisted through the controller.
    */
   public HF_THFWrapper create(Window pParent, J_TJobWrapper pClass, BG_TURL pURL)
   {
      HF_THFDialog newHFD;
      // Without an initial URL, the dialog receives a null hot folder.
      HF_THFWrapper newHF = null;
      if (pURL != null)
      {
         newHF = new HF_THFWrapper();
         newHF.SetURL(pURL);
      }
      if (pParent instanceof Frame)
      {
         newHFD = new HF_THFDialog(
                                    (Frame) pParent,
                                    Loc.translate("hotfolders.title.new"),
                                    pClass);
      }
      else
      {
         newHFD = new HF_THFDialog(
                                    (Dialog) pParent,
                                    Loc.translate("hotfolders.title.new"),
                                    pClass);
      }
      newHFD.SetProxyProvider(iProxyProvider);
      newHFD.SetHotFolder(newHF);
      newHFD.setDelegate(new HF_THFDialog.Delegate()
      {
         public void persistHotFolder(HF_THFWrapper hotFolder)
         {
            // Type and executer are set only on create, so the server runs the folder with
            // sHFClass. A null hot folder still reaches the controller.
            if (hotFolder != null)
            {
               hotFolder.SetType("Task");
               hotFolder.SetExecuter(sHFClass);
            }
            iController.createHotFolder(hotFolder);
         }
      });
      newHFD.setVisible(true);
      return null;
   }
}
