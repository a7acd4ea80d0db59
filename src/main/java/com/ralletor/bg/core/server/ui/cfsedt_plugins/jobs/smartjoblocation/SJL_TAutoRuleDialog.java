/*
 * Adapts the generic smart location rule dialog to job rules. Each constructor lets the superclass
 * build the dialog, then build() swaps in job-specific labels, error messages and the location
 * border title. Template names come from the config server's "job" templates and are cached in a
 * static bag shared by every instance and by SJL_TAutoTab. A constructed rule also carries its
 * "sourcefield" value under "jobfield".
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.jobs.smartjoblocation;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.smartlocation.SL_TAutoRuleDialog;
import com.ralletor.bg.core.server.ui.locationselector.SJL_TLocationSelector;
import com.ralletor.bg.core.server.ui.locationselector.SL_TLocationSelector;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.Hashtable;

import javax.swing.border.TitledBorder;

/**
 This class creates and edits a dialog where the user can create or edit a
 Smart Location Rule.
 */
public class SJL_TAutoRuleDialog extends SL_TAutoRuleDialog
{
   /**
    * Key under which ConstructRule duplicates the rule's source field value.
    */
   public static final String sKeyJobField = "jobfield";
   /**
    * Cache filled by GetTName; it stays null until the first call and is then shared by all users.
    */
   static T_TName sBag = null;

   public SJL_TAutoRuleDialog(Dialog pParent)
   {
      this(pParent, null);
   }

   public SJL_TAutoRuleDialog(Dialog pParent, Hashtable pRule)
   {
      // build runs after the superclass constructor has set up the label and location panel whose
      // texts it replaces.
      super(pParent, pRule);

      build();
   }

   public SJL_TAutoRuleDialog(Frame pParent)
   {
      this(pParent, null);
   }

   public SJL_TAutoRuleDialog(Frame pParent, Hashtable pRule)
   {
      super(pParent, pRule);

      build();
   }

   private void build()
   {
      iSourceFieldErrorMessage = Loc.translate("sjl.err.jobfield");
      iSourceFieldLabel.setText(Loc.translate("sjl.lab.jobfield"));

      iLocationErrorMessage = Loc.translate("sjl.err.loc");
      iLocationPanel.setBorder(new TitledBorder(Loc.translate("sjl.tit.location")));
   }

   protected T_TName getTName(boolean pClean)
   {
      return GetTName(pClean);
   }

   /**
    return the location selector
    */
   protected SL_TLocationSelector getLocationSelector()
   {
      // When iSelector is null, a new selector is returned without being assigned to iSelector.
      if(iSelector == null)
         return new SJL_TLocationSelector();
      else
         return iSelector;
   }

   static T_TName GetTName(boolean pClean)
   {
      // The bag is rebuilt on first use or when pClean is true; two calls with false return the
      // same object, and a call with true discards it and reloads.
      if(sBag == null || pClean)
      {
         // The new bag is cached before filling, so if the fill throws, the partly filled bag is
         // still returned by later calls until one passes pClean.
         sBag = new T_TName();
         try
         {
            CFS_TProxy lConfigServer = Finder.getConfigServer();
            // The lowercased server tree name is used as the template path.
            String lPath = lConfigServer.GetServerTreeName().toLowerCase();
            T_TCFS.FillTempl(sBag, lConfigServer, lPath, "TemplateNames", "global", null, "job");
            // "jobid" is undefined after filling, so later users of the bag do not see it as a
            // defined name.
            sBag.UnDefine("jobid");
         }
         catch(Throwable e)
         {
            e.printStackTrace();
         }
      }
      return sBag;
   }

   /**
    return the currently defined rule or null if no rule is currently existing
    */
   protected Hashtable ConstructRule()
   {
      // Only a non-null rule containing "sourcefield" gets the copy, and the original key stays,
      // so the rule then holds both keys with the same value.
      Hashtable lResult = super.ConstructRule();
      if(lResult != null && lResult.containsKey("sourcefield"))
         lResult.put(sKeyJobField, lResult.get("sourcefield"));

      return lResult;
   }
}
