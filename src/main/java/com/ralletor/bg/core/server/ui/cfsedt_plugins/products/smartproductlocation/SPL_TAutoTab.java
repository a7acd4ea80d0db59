package com.ralletor.bg.core.server.ui.cfsedt_plugins.products.smartproductlocation;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.smartlocation.SL_TAutoTab;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellRenderer;
import com.ralletor.bg.core.server.ui.locationselector.SPL_TLocationSelector;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

/**
 * The Panel to hold the GUI components and do the Automoving/Copying.
 * It also has it's own TableModel and renderer.
 *
 */
public class SPL_TAutoTab
  extends SL_TAutoTab
{
  /**
   * The Constructor
   */
  public SPL_TAutoTab()
  {
  }


  /**
   * Create a new rule.
   * @return Hastable with the new rule or null.
   */
  protected Hashtable CreateNewRule()
  {
    // add a rule.
    Window owner = SwingUtilities.getWindowAncestor(this);

    SPL_TAutoRuleDialog ruleDlg = null;
    // If the owner is neither a Frame nor a Dialog, no dialog is shown and null is returned, the
    // same result as a cancel.
    if (owner instanceof Frame)
      ruleDlg = new SPL_TAutoRuleDialog((Frame) owner);
    else
      if (owner instanceof Dialog)
        ruleDlg = new SPL_TAutoRuleDialog((Dialog) owner);

    if (ruleDlg != null)
      return ruleDlg.GetRule();

    return null;
  }


  /**
   * Edits a rule.
   * @param aRule The Hashtable with the rule properties.
   * @return The new settings or null if user cancelled.
   */
  protected Hashtable EditRule(Hashtable aRule)
  {
    // edit the rule.
    Window owner = SwingUtilities.getWindowAncestor(this);
    SPL_TAutoRuleDialog ruleDlg = null;

    if (owner instanceof Frame)
      ruleDlg = new SPL_TAutoRuleDialog((Frame) owner, aRule);
    else
      if (owner instanceof Dialog)
        ruleDlg = new SPL_TAutoRuleDialog((Dialog) owner, aRule);

    // GetRule returns null if the user cancelled.
    if (ruleDlg != null)
      return ruleDlg.GetRule();

    return null;
  }


  /**
   * Gets the TableCellRenderer used for the table column
   * displaying the SourceField of the rule.
   * @return TableCellRenderer for SourceField column.
   */
  protected SN_TTableCellRenderer getConditionColumnCellRenderer()
  {
    // Passes false so the cached product names are reused instead of being reloaded for rules.
    SN_TModel model = new SN_TModel(SPL_TAutoRuleDialog.GetProductTName(false/*forrules*/));
    return new SN_TTableCellRenderer(model);
  }


  /**
   * Returns TName.
   * @return TName.
   */
  protected T_TName getTName(boolean aForRules)
  {
    // Delegates to the location selector's names, not the rule dialog's product names.
    return SPL_TLocationSelector.GetTName(aForRules);
  }


  /**
   * The table model.
   *
   */
  protected RulesTableModel getTableModel()
  {
    // When no model is set, a new one is returned each time and is not stored here.
    if (iTableModel == null)
    {
      return new SPLRulesTableModel();
    }
    return iTableModel;
  }


  /**
   * The TableModel to manage the displayed rules.
   *
   */
  private class SPLRulesTableModel extends  SL_TAutoTab.RulesTableModel
  {
    /**
     * The Constructor.
     */
    public SPLRulesTableModel()
    {
      super();
    }
    /**
     * Returns the value at a given cell.
     *
     */
    public Object getValueAt(int row, int col)
    {
      if (iRules == null)
        return null;

      Hashtable rule = (Hashtable) iRules.elementAt(row);

      Object fieldValue = null;

      switch (col)
      {
        case 0 :
          return Loc.translate(
            "sl.at.lab.matches",
            rule.get("sourcefield"),
            rule.get("regex"));
        case 1 :
          // Column 1 shows container file name, path and file name joined by '/', for example
          // "Products" + "a" + "b.xml" gives "Products/a/b.xml".
          StringBuffer buf = new StringBuffer(((BG_TURL) rule.get("container")).FileName());
          buf.append('/');
          buf.append((String)rule.get("path"));
          buf.append('/');
          buf.append((String)rule.get(SPL_TAutoRuleDialog.sKeyFileName));
          return buf.toString();
      }

      // Every column other than 0 and 1 yields null.
      return fieldValue;
    }
  }
}
