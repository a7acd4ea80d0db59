/*
 * Shows a list of users in a combo box, built from UserInfo.getAllUsers() and cached in a static
 * vector that every instance shares. Each model gets its own copy of that cache, sorted by UI
 * string, optionally headed by a " " entry that means no user and that getSelectedItem reports as
 * null. F5, menu-shortcut+R or a failed selection lookup clears the cache and rebuilds this
 * combo's model. Cells are drawn and keys are matched through the formatters.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.dorviza.server.auth.clt.A_TUser;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;

/**
 * Core ISC ComboBox of {@link BG_TUserInfo}-Type.
 */
public class BG_TUserComboBox extends BG_TComboBox<Object> {
  /**
   * Null means not loaded yet; once filled it is reused by every later combo until clearUsers
   * resets it.
   */
  private static Vector<Object> sUsers;

  /**
   * Loads only when the cache is null; on an exception the trace is printed and whatever was added
   * so far stays cached, possibly unsorted, with no retry until the next refresh.
   */
  private static Vector<Object> getUsers(boolean pEmptyAllowed) {
    if (sUsers == null){
      sUsers = new Vector<Object>();

      try {

        List<A_TUser> lUsers = UserInfo.getAllUsers();
        for (A_TUser lUser : lUsers)  {
          BG_TUserInfo lUserInfo = BG_TUserInfo.FromString (lUser.getName());
          // The account name is parsed for user id and domain, while the shown name comes from the
          // display name.
          BG_TUserInfo lUInfo = new BG_TUserInfo (lUserInfo.GetUserId(), lUserInfo.GetDomain (), lUser.getDisplayName (), "");

          sUsers.addElement (lUInfo);
        }
        Collections.sort (sUsers, new UserNameComparator ());
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    // A copy keeps the placeholder insertion out of the shared cache.
    Vector<Object> lUsers = new Vector<Object> (sUsers);
    if (pEmptyAllowed) {
      // Index 0 holds the placeholder, so index 0 means "empty" whenever empty is allowed.
      lUsers.add (0, " ");
    }
    return lUsers;
  }

  private static void clearUsers() {
    sUsers = null;
  }

  /**
   * Constructor that adds a java {@link ListCellRenderer}-Instance for displayed texts.
   * Also a General {@link RefreshAction}-Action is added. The displayed Texts are done by an {@link BG_IFormatter}.
   */
  public BG_TUserComboBox() {
    this (true);
  }

  /**
   * Constructor that adds a java {@link ListCellRenderer}-Instance for displayed texts.
   * Also a General {@link RefreshAction}-Action is added. The displayed Texts are done by an {@link BG_IFormatter}.
   */
  public BG_TUserComboBox(boolean pEmptyAllowed) {
    super(getUsers(pEmptyAllowed));

    iEmptyAllowed = pEmptyAllowed;
    // A prototype value lets the width be computed without measuring every user entry.
    setPrototypeDisplayValue("XXXXXXXXXXXX");
    setRenderer(new FullNameRenderer( getRenderer()));

    // Selects the placeholder when empty is allowed, otherwise the first user in sorted order.
    setSelectedIndex(0);

    ActionMap lActionMap = getActionMap();
    InputMap lInputMap = getInputMap();
    lActionMap.put("Refresh", new RefreshAction());
    lInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "Refresh");
    // The menu shortcut mask gives the platform's usual modifier for this binding.
    lInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "Refresh");

    setKeySelectionManager(new BG_TDefaultKeySelectionManager<Object>(new FullNameFormatter(), new NameFormatter()));
  }

  /**
   * Sets the displayed User.
   * @param pName
   * User to be displayed.
   */
  public void setSelectedUser(String pName) {
    // Matches toString2() ignoring case; a first pass runs on the current model, then after one
    // reload a second pass runs.
    for (int i = 0; i < this.dataModel.getSize(); i++) {
      if (this.dataModel.getElementAt(i) instanceof BG_TUserInfo
          && ((BG_TUserInfo) this.dataModel.getElementAt(i)).toString2().equalsIgnoreCase(pName)) {
        setSelectedIndex(i);
        return;
      }
    }
    // not found: reload the user list and try again
    refresh();

    for (int i = 0; i < this.dataModel.getSize(); i++) {
      if (this.dataModel.getElementAt(i) instanceof BG_TUserInfo
          && ((BG_TUserInfo) this.dataModel.getElementAt(i)).toString2().equalsIgnoreCase(pName)) {
        setSelectedIndex(i);
        return;
      }
    }

    // Unknown even after reloading: falls back to the first entry.
    setSelectedIndex(0);
  }  

  @Override
  public void setSelectedItem(Object pItem) {
    // Null selects the placeholder only if one exists; otherwise the call leaves the selection as
    // it is.
    if (pItem == null) {
      if (iEmptyAllowed) {
        setSelectedIndex(0);
      }
    } else {
      super.setSelectedItem (pItem);

      Object lItem = super.getSelectedItem ();
      // The model ignores items it does not contain, so a mismatch triggers one reload and one
      // retry.
      if (lItem == null || !lItem.equals (pItem)) {
        refresh();

        super.setSelectedItem (pItem);
      }
    }
  }
  
  @Override
  public Object getSelectedItem() {
    Object lItem = super.getSelectedItem ();
    // The placeholder entry is reported as null, so callers never receive the " " string.
    if(lItem instanceof String && lItem.equals (" ")) {
      return null;
    }
    return lItem;
  }
  
  private void refresh () {
    // Clearing the static cache makes getUsers reload for this combo and for combos created later;
    // existing combos keep their old models.
    clearUsers ();
    setModel(new DefaultComboBoxModel<Object> (getUsers(iEmptyAllowed)));
  }

  private class FullNameFormatter implements BG_IFormatter<Object> {
    public FullNameFormatter() {
    }

    /**
     * Gets the text representation of the {@link BG_TUserInfo}-Object.
     */
    public String getString(Object pObj) {
      // Null stays null, and objects of other types show as a single space.
      String lResult = null;

      if (pObj != null) {
        if (pObj instanceof BG_TUserInfo) {
          lResult = ((BG_TUserInfo)pObj).toUIString(Finder.getHost ());
        } else if (pObj instanceof String) {
          lResult = (String)pObj;
        } else {
          lResult = " ";
        }
      }
      return lResult;
    }
  }

  private class NameFormatter implements BG_IFormatter<Object> {

    public NameFormatter() {
    }

    public String getString(Object pObj) {
      String lResult = null;

      if (pObj != null) {
        if (pObj instanceof BG_TUserInfo) {
          // The user id is the text offered to key selection besides the full UI name.
          lResult = ((BG_TUserInfo)pObj).GetUserId();

          System.out.println(lResult);

        } else if (pObj instanceof String) {
          lResult = (String) pObj;
        } else {
          lResult = " ";
        }
      }
      return lResult;
    }
  }


  private class FullNameRenderer  implements ListCellRenderer<Object> {

    private ListCellRenderer<Object> mDelegate;
    private FullNameFormatter mFormatter;

    public FullNameRenderer(ListCellRenderer<Object> pDelegate) {
      mDelegate = pDelegate;
      mFormatter = new FullNameFormatter();
    }

    public Component getListCellRendererComponent(JList<? extends Object> pList, Object pValue, int pIndex, boolean pSelected, boolean pCellHasFocus) {
      // The formatted text goes to the wrapped renderer, so cells keep the normal look.
      String s = mFormatter.getString(pValue);
      return mDelegate.getListCellRendererComponent(pList, s, pIndex, pSelected, pCellHasFocus);
    }
  }

  private static class UserNameComparator implements Comparator<Object> {
    public int compare(Object pO1, Object pO2) {
      if (pO1 instanceof BG_TUserInfo && pO2 instanceof BG_TUserInfo) {
        // Users are ordered by UI string ignoring case, and non-user entries sort before users.
        return ((BG_TUserInfo)pO1).toUIString(Finder.getHost ()).compareToIgnoreCase(((BG_TUserInfo)pO2).toUIString(Finder.getHost ()));
      } else if (!(pO1 instanceof BG_TUserInfo)) {
        return -1;
      } else {
        return 1;
      }
    } // end compare
  }

  private class RefreshAction extends AbstractAction {
    /**
     * Reloads the elements of the combobox
     */
    public void actionPerformed(ActionEvent pEvent) {
      refresh();
    }
  }

  /**
   * Kept so refresh rebuilds with the same placeholder choice and setSelectedItem(null) knows
   * whether index 0 is the placeholder.
   */
  private boolean iEmptyAllowed;

} // end BG_TUserComboBox
