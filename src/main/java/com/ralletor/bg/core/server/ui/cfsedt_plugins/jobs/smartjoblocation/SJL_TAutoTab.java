/*
 * Job variant of the smart location rule table. It supplies the two column titles and a condition
 * renderer built on the cached job template names of SJL_TAutoRuleDialog. It opens
 * SJL_TAutoRuleDialog to create or edit a rule, parented to the Frame or Dialog that contains the
 * tab.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.jobs.smartjoblocation;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.smartlocation.SL_TAutoTab;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellRenderer;
import com.ralletor.bg.core.server.ui.locationselector.SJL_TLocationSelector;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

/**
 This class create a table with all current smart job location rules.
 */
public class SJL_TAutoTab extends SL_TAutoTab
{
   /**
    * Titles are translated once at class load; getColumnName indexes this array directly, so only
    * columns 0 (condition) and 1 (job folder) are valid and any higher index throws.
    */
   private static final String[] sCols = new String[]{Loc.translate("sl.at.col.condition"), Loc.translate("sjl.col.jobfolder")};

   protected SN_TTableCellRenderer getConditionColumnCellRenderer()
   {
      // Passing false reuses the cached bag instead of reloading templates for each renderer.
      SN_TModel lModel = new SN_TModel(SJL_TAutoRuleDialog.GetTName(false));
      return new SN_TTableCellRenderer(lModel);
   }

   protected T_TName getTName(boolean pClean)
   {
      // Template names here come from SJL_TLocationSelector, not from the dialog's cache used by
      // the renderer.
      return SJL_TLocationSelector.GetTName(pClean);
   }

   /**
    return the table model or create a new one,
    */
   protected RulesTableModel getTableModel()
   {
      // A new model is returned without being stored when iTableModel is null.
      if(iTableModel == null)
         return new SJLRulesTableModel();
      else
         return iTableModel;
   }

   protected Hashtable CreateNewRule()
   {
      // If the ancestor is neither a Frame nor a Dialog, including null when the tab is not yet in
      // a window, no dialog is opened and null is returned.
      Window lParent = SwingUtilities.getWindowAncestor(this);
      SJL_TAutoRuleDialog lDialog = null;

      if(lParent instanceof Frame)
         lDialog = new SJL_TAutoRuleDialog((Frame)lParent);
      else if(lParent instanceof Dialog)
         lDialog = new SJL_TAutoRuleDialog((Dialog)lParent);

      if(lDialog != null)
         return lDialog.GetRule();
      return null;
   }

   protected Hashtable EditRule(Hashtable pRule)
   {
      Window lParent = SwingUtilities.getWindowAncestor(this);
      SJL_TAutoRuleDialog lDialog = null;

      // The existing rule is handed to the dialog, and the same parent check applies as in
      // CreateNewRule.
      if(lParent instanceof Frame)
         lDialog = new SJL_TAutoRuleDialog((Frame)lParent, pRule);
      else if(lParent instanceof Dialog)
         lDialog = new SJL_TAutoRuleDialog((Dialog)lParent, pRule);
      if(lDialog != null)
         return lDialog.GetRule();
      return null;
   }

   private class SJLRulesTableModel extends RulesTableModel
   {
      public SJLRulesTableModel()
      {
         super();
      }

      public String getColumnName(int column)
      {
         return sCols[column];
      }
   }
}
