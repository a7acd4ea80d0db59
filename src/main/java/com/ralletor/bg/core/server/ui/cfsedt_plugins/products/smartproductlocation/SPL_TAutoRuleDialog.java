package com.ralletor.bg.core.server.ui.cfsedt_plugins.products.smartproductlocation;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.smartlocation.SL_TAutoRuleDialog;
import com.ralletor.bg.core.server.ui.locationselector.SL_ENoValidLocation;
import com.ralletor.bg.core.server.ui.locationselector.SL_TLocationSelector;
import com.ralletor.bg.core.server.ui.locationselector.SPL_TLocationSelector;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.Hashtable;

/**
 * 
 * Dialog to edit/create an Automove/Copy rule.
 * 
 */
public class SPL_TAutoRuleDialog extends SL_TAutoRuleDialog
{
  /**
   * One cached T_TName is shared by all dialogs and by GetProductTName.
   */
  static T_TName     sBag      = null;

  /* Field in Hashtable for Filename */
  public static final String sKeyFileName = "filename";


  /**
   * The Constructor.
   * @param aOwner The owner Dialog
   */
  public SPL_TAutoRuleDialog(Dialog aOwner)
  {
    this(aOwner, null);
  }


  /**
   * The Constructor.
   * @param aOwner The owner Dialog
   * @param aRule The rule to be edited
   */
  public SPL_TAutoRuleDialog(Dialog aOwner, Hashtable aRule)
  {
    super(aOwner, aRule);

    // Runs after the superclass constructor and replaces the source field label and its error text
    // with the product-specific ones.
    build();
  }


  /**
   * The Constructor
   * @param aOwner The owner Frame
   */
  public SPL_TAutoRuleDialog(Frame aOwner)
  {
    this(aOwner, null);
  }


  /**
   * The Constructor
   */
  public SPL_TAutoRuleDialog(Frame aOwner, Hashtable aRule)
  {
    super(aOwner, aRule);

    build();
  }


  private void build()
  {
    iSourceFieldErrorMessage = Loc.translate("spl.at.ard.err.productfield");

    iSourceFieldLabel.setText(Loc.translate("spl.at.ard.lab.productfield"));
  }


  /**
   * Returns the T_TName object for the currently active Index or global.
   * @return the T_TName object
   */
  protected T_TName getTName(boolean aForRules)
  {
    return GetProductTName(aForRules);
  }


  /**
   * The location selector panel.
   * 
   * @return The existing selector, or a new one if none is set
   */
  protected SL_TLocationSelector getLocationSelector()
  {
    if (iSelector == null)
      return new SPL_TLocationSelector();
    else
      return iSelector;
  }


  /**
   * Returns the T_TName object for the currently active Index or global.
   * @return the T_TName object
   */
  public static T_TName GetProductTName(boolean aForRules)
  {
    // Rebuilt on every request for rules, otherwise reused. If filling fails, the fresh, possibly
    // partly filled object stays cached, and later calls with aForRules false do not retry.
    if (sBag == null || aForRules)
    {
      sBag = new T_TName();

      try
      {
        CFS_TProxy proxy = Finder.getConfigServer();
        
        // The server tree name is lower-cased before it is used to look up the templates.
        String activeDepartment = proxy.GetServerTreeName().toLowerCase();
        T_TCFS.FillTempl(
          sBag,
          proxy,
          activeDepartment,
          "TemplateNames",
          "global",
          null,
          "product");
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
    }

    return sBag;
  }


  /**
   * Create a hashtable from the selected items.
   * @return A Hashtable with the selected Container, Path and FileName
   */
  protected Hashtable ConstructRule()
  {
    Hashtable res = super.ConstructRule();
    if (res != null)
    {
      // Assumes iSelector is an SPL_TLocationSelector. Without a file name the whole rule is
      // rejected with the location error.
      String filename = ((SPL_TLocationSelector) iSelector).getFileName();
      if (filename == null)
      {
        Msg.error(this, iLocationErrorMessage);
        return null;
      }
      res.put(sKeyFileName, filename);
    }

    return res;
  }


  /**
   * Apply the selections from a given Hashtable.
   * @param aRule Hashtable with the selected values.
   */
  protected void SetRule(Hashtable aRule)
  {
    // Keys absent from the rule leave the matching widgets unchanged. Missing location parts are
    // passed on as null.
    if (aRule.containsKey("sourcefield"))
    {
      String sourceField = (String) aRule.get("sourcefield");
      iCBSourceField.SetSelectedSN(sourceField);
    }

    if (aRule.containsKey("regex"))
    {
      String regEx = (String) aRule.get("regex");
      iTFRegEx.setText(regEx);
    }

    BG_TURL bpc = null;
    String path = null;
    String filename = null;

    if (aRule.containsKey("container"))
    {
      bpc = (BG_TURL) aRule.get("container");
    }

    if (aRule.containsKey("path"))
    {
      path = (String) aRule.get("path");
    }

    if (aRule.containsKey(sKeyFileName))
    {
      filename = (String) aRule.get(sKeyFileName);
    }

    try
    {
      ((SPL_TLocationSelector) iSelector).setLocation(bpc, path, filename);
    }
    catch (SL_ENoValidLocation e)
    {
      Msg.error(
        this,
        Loc.translate("sl.at.ard.err.novalidruleloc", bpc),
        e);
    }
  }
}
