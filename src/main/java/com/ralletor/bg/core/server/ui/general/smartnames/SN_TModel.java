/*
 * Holds the smart names of one T_TName and tells registered listeners when the T_TName changes,
 * when a smart name is selected or inserted, and when URL smart names are allowed. SetTName
 * registers the localization files, drops the cached list and marks the actions stale.
 * GetSmartNames then rebuilds the list lazily from the T_TName keys, and GetSmartNameActions
 * groups one Swing action per smart name under its translated category. An insert, from an action
 * or InsertSN, reaches listeners with the id of the active text field; callers draw ids from
 * GetNextTxfID and mark one active with SetActiveTextField.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_ENoSuchKeyException;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class SN_TModel
{

  private T_TName                            iTName;
  /**
   * Stays -1 until SetActiveTextField is called; fireSNInserted passes it to every listener.
   */
  private int                                iActiveTxfID    = -1;
  /**
   * Counter behind GetNextTxfID, starting at 0.
   */
  private int                                iID             = 0;
  private ArrayList<SN_IModelListener>       iModelListeners = new ArrayList<SN_IModelListener>(5);
  /**
   * True when iSNActions must be rebuilt on the next GetSmartNameActions call; set by SetTName and
   * initialize.
   */
  private boolean                            iUpdateActions  = false;
  // created lazily by GetSmartNames()
  private Vector<SmartName>                  iSmartNames;
  /**
   * Translated category mapped to its actions; null until GetSmartNameActions first builds it.
   */
  private Hashtable<String, Action[]>        iSNActions;
  private boolean                            iURLAllowed     = true;
  /**
   * When true, CreateSmartNames keeps keys whose visibility is "0", and isEditingAllowed returns
   * false.
   */
  private boolean                            iHiddenSmartNamesAllowed = false;

  /**
   * Swing action labelled with the smart name's localized text; performing it inserts that smart
   * name through the model.
   */
  private class SNAction extends AbstractAction
  {
    private SmartName iSmartName;

    public SNAction(SmartName aSmartName)
    {
      super(aSmartName.getLoc());
      iSmartName = aSmartName;
      // Reads the model's current flag, so actions built after a SetURLAllowed call already match
      // it.
      SetURLAllowed(iURLAllowed);
    }

    public void actionPerformed(ActionEvent ae)
    {
      InsertSN(iSmartName);
    }

    public void SetURLAllowed(boolean aAllow)
    {
      // Disabled only when URLs are barred and the type string equals SmartName.sURL; every other
      // type stays enabled.
      setEnabled(aAllow || !iSmartName.getStrType().equals(SmartName.sURL));
    }
  }

  public SN_TModel()
  {
  }

  public SN_TModel(T_TName aTName)
  {
    SetTName(aTName);
  }

  public boolean IsURLAllowed()
  {
    return iURLAllowed;
  }

  public boolean isEditingAllowed()
  {
    return !iHiddenSmartNamesAllowed;
  }

  public void SetTName(T_TName aTName)
  {
    SetTName(aTName, iHiddenSmartNamesAllowed);
  }

  public void SetTName(T_TName aTName, boolean aHiddenSmartNamesAllowed)
  {
    // aTName must not be null, because its localization files are read right away; only the
    // default constructor leaves iTName null.
    iTName = aTName;
    iHiddenSmartNamesAllowed = aHiddenSmartNamesAllowed;
    String[] locs = aTName.GetLocalizationFiles();
    for (int i = 0; i < locs.length; i++)
    {
      Loc.addDatabase(locs[i]);
    }
    // Clearing the cache makes the next GetSmartNames rebuild from the new T_TName; listeners are
    // told only after the state is updated.
    iSmartNames = null;
    iUpdateActions = true;
    fireTNameChanged(aTName);
  }

  public T_TName GetTName()
  {
    return iTName;
  }

  public Vector<SmartName> GetSmartNames()
  {
    if (iSmartNames == null)
    {
      initialize();
    }
    return iSmartNames;
  }

  public Hashtable<String, Action[]> GetSmartNameActions()
  {
    // Builds only when marked stale; otherwise the same map is returned. Each smart name adds one
    // action, and arrays keep the sorted list order.
    if (iUpdateActions)
    {
      Vector SNs = GetSmartNames();
      if (SNs != null)
      {
        iSNActions = new Hashtable<String, Action[]>();
        Enumeration e = SNs.elements();
        while (e.hasMoreElements())
        {
          SmartName sn = (SmartName) e.nextElement();
          String category = sn.getCategory();
          if (category == null)
          {
            // Smart names without a category go under "misc", so two such names both land under
            // the translation of "templates.categories.misc".
            category = "misc";
          }
          // Grouping uses the translated text, so two categories that translate to the same text
          // share one array.
          category = Loc.translate("templates.categories." + category);
          if (iSNActions.containsKey(category))
          {
            Action[] old_acs = iSNActions.get(category);
            // Each extra action copies the array into one a slot longer: a category with two
            // actions becomes three.
            Action[] new_acs = new Action[old_acs.length + 1];
            System.arraycopy(old_acs, 0, new_acs, 0, old_acs.length);
            new_acs[old_acs.length] = new SNAction(sn);

            iSNActions.put(category, new_acs);
          } else
          {
            Action[] new_acs = { new SNAction(sn) };
            iSNActions.put(category, new_acs);
          }
        }
      } else
      {
        iSNActions = new Hashtable<String, Action[]>(0);
      }
      iUpdateActions = false;
    }
    return iSNActions;
  }

  public void SelectSN(SmartName aSmartName)
  {
    fireSNSelected(aSmartName);
  }

  public void InsertSN(SmartName aSmartName)
  {
    fireSNInserted(aSmartName);
  }

  public void SetURLAllowed(boolean aAllow)
  {
    iURLAllowed = aAllow;
    fireURLAllowed(aAllow);
    // Existing actions are switched here; ones created later read iURLAllowed in their
    // constructor.
    if (iSNActions != null)
    {
      Action[] actions;
      for (Enumeration<Action[]> e = iSNActions.elements(); e.hasMoreElements();)
      {
        actions = e.nextElement();
        for (int i = 0; i < actions.length; i++)
        {
          Action a = actions[i];
          if (a instanceof SNAction)
          {
            ((SNAction) a).SetURLAllowed(aAllow);
          }
        }
      }
    }
  }

  public void SetActiveTextField(int aTxfID)
  {
    iActiveTxfID = aTxfID;
  }

  public int GetActiveTextField()
  {
    return iActiveTxfID;
  }

  public int GetNextTxfID()
  {
    // Returns the current value, then increments it: 0 on the first call, 1 on the second.
    return iID++;
  }

  public SmartName RetrieveSmartName(String aRefID)
  {
    // Returns null for an undefined key; otherwise it builds a fresh SmartName rather than
    // returning one from the cached list.
    if (!GetTName().IsDefined(aRefID))
      return null;
    else
      return convertToSmartName(aRefID);
  }

  public void addSNModelListener(SN_IModelListener aListener)
  {
    // A listener already registered is not added a second time.
    if (!iModelListeners.contains(aListener))
    {
      iModelListeners.add(aListener);
    }
  }

  public void copyListeners(SN_TModel aModel)
  {
    // Adds aModel's listeners in their order, skipping any this model already has.
    for (SN_IModelListener listener : aModel.getSNModelListeners())
    {
      addSNModelListener(listener);
    }
  }

  public void removeSNModelListener(SN_IModelListener aListener)
  {
    if (iModelListeners.contains(aListener))
    {
      iModelListeners.remove(aListener);
    }
  }

  protected void fireURLAllowed(boolean aAllow)
  {
    for (SN_IModelListener listener : iModelListeners)
    {
      listener.URLAllowed(aAllow);
    }
  }

  protected void fireSNSelected(SmartName aSmartName)
  {
    for (SN_IModelListener listener : iModelListeners)
    {
      listener.SmartNameSelected(aSmartName);
    }
  }

  protected void fireSNInserted(SmartName aSmartName)
  {
    for (SN_IModelListener listener : iModelListeners)
    {
      // The active text field id lets each listener tell which field should receive the insert.
      listener.SmartNameInserted(aSmartName, iActiveTxfID);
    }
  }

  protected void fireTNameChanged(T_TName aTName)
  {
    for (SN_IModelListener listener : iModelListeners)
    {
      listener.TNameChanged(aTName);
    }
  }

  private ArrayList<SN_IModelListener> getSNModelListeners()
  {
    return iModelListeners;
  }

  private synchronized void initialize()
  {
    // Checked again under the lock, so two threads that both saw a null list build it only once;
    // the actions are marked stale to follow the new list.
    if (iSmartNames == null)
    {
      iUpdateActions = true;
      CreateSmartNames(iHiddenSmartNamesAllowed);
    }
  }

  private void CreateSmartNames(boolean aHiddenSmartNamesAllowed)
  {
    // Without a T_TName the list is empty, not null.
    if (iTName == null)
    {
      iSmartNames = new Vector<SmartName>();
      return;
    }
    String[] keys = iTName.GetAllKeys();
    iSmartNames = new Vector<SmartName>(keys.length);
    for (int i = 0; i < keys.length; i++)
    {
      String key = keys[i];
      try
      {
        String category = iTName.GetCategory(key);
        // Obsolete keys are always skipped; keys with visibility "0" are skipped unless hidden
        // smart names are allowed.
        if ("obsolete".equals(category))
        {
          continue;
        }
        if (!aHiddenSmartNamesAllowed)
        {
          String visibility = iTName.GetVisibility(key);
          if ("0".equals(visibility))
          {
            continue;
          }
        }
      } catch (T_ENoSuchKeyException e)
      {
        e.printStackTrace();
        continue;
      }
      SmartName sn = convertToSmartName(key);
      iSmartNames.addElement(sn);
    }
    // Sorted case-insensitively, which also fixes the action order inside each category.
    Collections.sort(iSmartNames, SmartName.CASE_INSENSITIVE_ORDER);
  }

  private SmartName convertToSmartName(String key)
  {
    // default values
    String strCategory = "";
    try
    {
      strCategory = iTName.GetCategory(key);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    String[] strTags = null;
    try
    {
      strTags = iTName.GetTags(key);
    }
    catch (T_ENoSuchKeyException e)
    {
      e.printStackTrace();
    }

    Byte strType = T_TName.sTable;
    try
    {
      strType = iTName.GetType(key);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // A non-null UI type overrides the type read above.
    Byte uiType = iTName.GetTypeUI(key);
    if (uiType != null)
    {
      strType = uiType;
    }

    String strFormat = null;
    try
    {
      strFormat = iTName.GetFormat(key);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (strFormat == null)
      {
        strFormat = "";
      }
    }

    String strLocalised = null;
    try
    {
      // Label order: the stored localised text, then the user info, then a translation of the
      // localization key, then the key itself.
      strLocalised = iTName.GetLocalised(key);
      if (strLocalised == null)
      {
        String userInfo = iTName.GetUserInfo(key);
        if (userInfo != null)
        {
          strLocalised = userInfo;
        }
      }

      if (strLocalised == null)
      {
        String description = iTName.GetLocalization(key);
        if (description != null  && !description.equals("null") && !description.equals(""))
        {
          strLocalised = Loc.translate(description);
          // The translation is cached in the T_TName, so the next call for this key takes it from
          // GetLocalised.
          iTName.SetLocalised(key, strLocalised);
        }
        else
        {
          strLocalised = key;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Covers an exception thrown before a label was chosen, so the label falls back to the key.
      if (strLocalised == null)
      {
        strLocalised = key;
      }
    }

    String strLocDescription = null;
    try
    {
      // A user description is used untranslated; otherwise the description is translated, and an
      // absent one or any exception gives "".
      String userDescription = iTName.GetUserDescription(key);
      if (userDescription != null)
      {
        strLocDescription = userDescription;
      }
      else
      {
        String description = iTName.GetDescription(key);
        if (description != null)
        {
          strLocDescription = Loc.translate(description);
        }
        else
        {
          strLocDescription = "";
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      strLocDescription = "";
    }
    return new SmartName(key, strCategory, strType, strLocalised, strFormat, strLocDescription, strTags);
  }
}
