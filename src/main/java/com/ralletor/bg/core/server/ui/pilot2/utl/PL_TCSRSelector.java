package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.dorviza.server.auth.clt.A_TUser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Selects a CSR & allows/inhibits starting email.
 */
public class PL_TCSRSelector extends BG_TPageBox
{
   /**
    * One user list shared by every selector. It is loaded on the first getUsers call and dropped
    * only by the F5 refresh of a plain combo selector.
    */
   static private Vector<BG_TUserInfo> sUsers;
   private JComponent iUser, iEmail;
   private BG_TButton iContact;
   private ActionHandler iActionHandler;
   /**
    * Host used to build every display string.
    */
   private String iHost = Finder.getHost();

   private OptionsModel iOptionsModel = new OptionsModel();

   static
   {
      // Registers the "utl" localization keys once, when the class is loaded.
      Loc.addDatabase("utl");
   }

   /**
    * Constructs a PL_TCSRSelector with an edit-box for the email and email starting enabled.
    * 
    * @param aGroup A parameter-group, part of which the box is, or NULL.
    */
   public PL_TCSRSelector(BG_TParameterGroup aGroup)
   {
      this(aGroup, null, true);
   }

   /**
    * Constructs a PL_TCSRSelector.
    * 
    * @param aGroup A parameter-group, part of which the box is, or NULL.
    * @param aEmailName A T_TName for the CSR-email address, or NULL if no 1st-level editable template string is
    *           required.
    * @param aContact If set to FALSE, starting email is inhibited.
    */
   public PL_TCSRSelector(BG_TParameterGroup aGroup, T_TName aEmailName, boolean aContact)
   {
      // CSR email address:
      if (aEmailName == null)
      {
         BG_TTextField tEmail = new BG_TTextField();
         // Only the plain text field drives the Send button. It is enabled while the text is
         // non-empty.
         if (aContact) tEmail.getDocument().addDocumentListener(new DocumentHandler());
         iEmail = tEmail;
      }
      else
      {
         TGC_TTemplateTextField tEmail = new TGC_TTemplateTextField(iOptionsModel, "email", new SN_TModel(aEmailName));
         tEmail.setColumns(30);
         iEmail = tEmail;
      }

      // Fills all CSRs to be chosen from:
      Vector<BG_TUserInfo> tList = getUsers();
      // aEmailName picks both editors. Null gives a plain combo and text field. Non-null gives
      // template editors that share iOptionsModel under the keys "csr" and "email".
      if (aEmailName == null)
      {
         iActionHandler = new ActionHandler();
         UserComboBox tUser = new UserComboBox();
         tUser.setUsers(tList);
         tUser.addActionListener(iActionHandler);
         iUser = tUser;
      }
      else
      {
         Vector<BG_TUserInfo> tUsers = tList;
         // Display strings run parallel to tList by index.
         String[] tUserStrings = new String[tList.size()];
         for (int tIndex = 0; tIndex < tList.size(); tIndex++)
            tUserStrings[tIndex] = tList.get(tIndex).toUIString(iHost);
         TGC_TSmartCombo tUser = new TGC_TSmartCombo(iOptionsModel, "csr", tUsers, tUserStrings, aEmailName);
         iUser = tUser;
      }

      // Gives button to start email:
      iContact = new BG_TButton(Loc.translate("utl.ac.send"));
      // With aContact false the button gets no listener and is not added to the layout.
      if (aContact)
      {
         iContact.addActionListener(new ActionListener()
         { public void actionPerformed(ActionEvent aEvent)
           {
              String tName = getEMailText();
              try
              {
                 BGUtilities.OpenURL("mailto:" + tName);
              }
              catch (Exception x)
              {
                 x.printStackTrace();
                 String tMessage = x.getMessage();
                 // The exception's toString is used when its message is null or "", so the error
                 // dialog always has text.
                 if ((tMessage == null) || tMessage.equals("")) tMessage = x.toString();
                 Msg.error(PL_TCSRSelector.this, tMessage, x);
              }
           }
         });
         // The button starts disabled until DocumentHandler sees an address.
         iContact.setEnabled(false);
      }

      // Compile the panels:
      Component tEmail;
      // A template field is placed in the layout through its scroll pane.
      if (iEmail instanceof TGC_TTemplateTextField)
         tEmail = ((TGC_TTemplateTextField) iEmail).getScrollPane();
      else tEmail = iEmail;
      if (aContact)
      {
         BG_TParameterBox tBox = new BG_TParameterBox(6);
         tBox.add(tEmail);
         tBox.add(iContact);
         tEmail = tBox;
      }
      add(new BG_TParameterContainer(aGroup, iUser, new JLabel(Loc.translate("utl.lab.csr")), 1));
      add(new BG_TParameterContainer(aGroup, tEmail, new JLabel(Loc.translate("utl.lab.csremail")), 1));

      // Configure Refresh function
      ActionMap tActionMap = getActionMap();
      // F5 works while any component inside this box has focus.
      javax.swing.InputMap tInputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      tInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
      tActionMap.put("refresh", new RefreshAction());
   }

   /**
    * Returns the (preferred) size of the "Send"-button.
    */
   public Dimension getPreferredSizeButton()
   {
      return iContact.getPreferredSize();
   }

   /**
    * Sets the (preferred) size of the "Send"-button.
    * 
    * @param aSize Preferred size.
    */
   public void setPreferredSizeButton(Dimension aSize)
   {
      iContact.setPreferredSize(aSize);
   }

   /**
    * Selects the CSR and sets the email-address.
    * 
    * @param aCSR The new CSR (display-name), or NULL or "" if none.
    * @param aEmail The email-address, if known (manual CSR entry or if not in selector list yet), or NULL.
    */
   public void SetSelectedCSR(String aCSR, String aEmail)
   {
      Vector<BG_TUserInfo> tUsers = getUsers();

      // The listener is detached during programmatic selection, so userSelected cannot overwrite
      // the email set below. It is attached again at the end.
      if (iUser instanceof UserComboBox)
         ((UserComboBox) iUser).removeActionListener(iActionHandler);
      boolean tFound = false;
      for (Iterator<BG_TUserInfo> i = tUsers.iterator(); i.hasNext();)
      {
         BG_TUserInfo tUser = i.next();
         // Matching uses the display string for this host, and the first match wins.
         if (tUser.toUIString(iHost).equals(aCSR))
         {
            setCSR(tUser);
            // For a matched user the email changes only when aEmail is given. In template mode
            // setCSR has already filled it from the server through OptionsModel.
            if (aEmail != null)
               setEMailText(aEmail);
            tFound = true;
            break;
         }
      }
      // An unknown CSR is kept as free text, and the email is set to aEmail even when that is
      // null, which clears the field.
      if (!tFound)
      {
         setCSR(aCSR);
         setEMailText(aEmail);
      }
      if (iUser instanceof UserComboBox)
         ((UserComboBox) iUser).addActionListener(iActionHandler);
   }

   /**
    * Returns the email-address and selected CSR.
    * 
    * @return A 2-string array. Index 0=selected CSR (display-name), or NULL if none. Index 1=email address, or NULL.
    */
   public String[] GetSelectedCSR()
   {
      String[] tCSR = new String[2];
      tCSR[0] = getCSR();
      tCSR[1] = getEMailText();
      return tCSR;
   }

   /**
    * Sets a list of inputs. First and second level editors are updated.
    */
   public void setInputs(BG_TFileInfo[] aInfos)
   {
      if (iUser instanceof TGC_TSmartCombo) ((TGC_TSmartCombo) iUser).setInputs(aInfos);
      if (iEmail instanceof TGC_TTemplateTextField) ((TGC_TTemplateTextField) iEmail).setInputs(aInfos);
   }

   /**
    * Sets the schemes that are used, when an XPATH editor opens.
    */
   public void setSupportedSchemes(String[] aSchemes)
   {
      if (iUser instanceof TGC_TSmartCombo) ((TGC_TSmartCombo) iUser).setSupportedSchemes(aSchemes);
      if (iEmail instanceof TGC_TTemplateTextField) ((TGC_TTemplateTextField) iEmail).setSupportedSchemes(aSchemes);
   }

   /**
    * Allows the integration of an XPath Editor.
    */
   public void installXPathEditor()
   {
      if (iUser instanceof TGC_TSmartCombo) ((TGC_TSmartCombo) iUser).installXPathEditor();
      if (iEmail instanceof TGC_TTemplateTextField) ((TGC_TTemplateTextField) iEmail).installXPathEditor();
   }

   /**
    * Uninstalls the XPATH editor, created with <CODE>installXPathEditor()</CODE>.
    */
   public void uninstallXPathEditor()
   {
      if (iUser instanceof TGC_TSmartCombo) ((TGC_TSmartCombo) iUser).uninstallXPathEditor();
      if (iEmail instanceof TGC_TTemplateTextField) ((TGC_TTemplateTextField) iEmail).uninstallXPathEditor();
   }

   // Sets email according to current user. Aim is to minimize email-entry:
   private void userSelected(Object aUser)
   {
      // A null selection leaves the email as it is. Values that are neither a user nor a String
      // clear it.
      if (aUser == null) return;
      if (aUser instanceof BG_TUserInfo)
         setEMailText(getEmail((BG_TUserInfo) aUser));
      else if (aUser instanceof String)
      {
         String tUser = (String) aUser;
         Vector<BG_TUserInfo> tUsers = getUsers();
         for (BG_TUserInfo tUserInfo : tUsers)
         {
            // Free text matches either the toString2 form or the display string of a user. If
            // nothing matches, the email is left unchanged.
            if (tUserInfo.toString2().equals(tUser) || tUserInfo.toUIString(iHost).equals(tUser))
            {
               setEMailText(getEmail(tUserInfo));
               return;
            }
         }
      }
      else
         setEMailText(null);
   }

   // Function that allows to run private parts from inner classes:
   private void setCSR(Object tSelectedItem)
   {
      if (iUser instanceof TGC_TSmartCombo)
      {
         iOptionsModel.setOption("csr", tSelectedItem);
         ((TGC_TSmartCombo) iUser).update();
      }
      else
         ((UserComboBox) iUser).setSelectedItem(tSelectedItem);
   }

   // Function that allows to run private parts from inner classes:
   private String getCSR()
   {
      String tCSR = null;
      Object tCSRObject = null;
      if (iUser instanceof TGC_TSmartCombo)
         tCSRObject = iOptionsModel.getOption("csr");
      else
         tCSRObject = ((UserComboBox) iUser).getSelectedItem();
      if (tCSRObject != null)
      {
         // An empty String counts as no CSR, so null is returned.
         if (tCSRObject instanceof BG_TUserInfo)
            tCSR = ((BG_TUserInfo) tCSRObject).toUIString(iHost);
         else if (tCSRObject instanceof String && !((String) tCSRObject).equals(""))
            tCSR = (String) tCSRObject;
      }
      return tCSR;
   }

   // Function that allows to run private parts from inner classes:
   private void setEMailText(String aEMail)
   {
      if (iEmail instanceof TGC_TTemplateTextField)
      {
         iOptionsModel.setOption("email", aEMail);
         ((TGC_TTemplateTextField) iEmail).update();
      }
      else
         ((JTextField) iEmail).setText(aEMail);
   }

   // Function that allows to run private parts from inner classes:
   private String getEMailText()
   {
      String tEMailText = null;
      if (iEmail instanceof TGC_TTemplateTextField)
         tEMailText = (String) iOptionsModel.getOption("email");
      else
         tEMailText = ((JTextField) iEmail).getText();
      return tEMailText;
   }

   // Returns the e-mail of that user:
   private static String getEmail(BG_TUserInfo aUserInfo)
   {
      try
      {
         String tUser = aUserInfo.toString2();
         // The address is fetched from the authentication server on every call. Null is returned
         // for an unknown user or on any exception.
         A_TUser tUserObj = UserInfo.getAuthenticateServer().getUser(tUser);
         if (tUserObj == null) return null;
         return tUserObj.getEMail();
      }
      catch (Exception x)
      {
         x.printStackTrace();
         return null;
      }
   }

   // Function that allows to run private parts from inner classes:
   private static Vector<BG_TUserInfo> getUsers()
   {
      // The empty list is cached before loading. If loading fails, the empty or partial list stays
      // until the next refresh.
      if (sUsers == null)
      {
         sUsers = new Vector<BG_TUserInfo>();
         try
         {
            List<A_TUser> tInput = (List<A_TUser>) (List) UserInfo.getAllUsers();
            for (A_TUser tInfo: tInput)
            {
               String tUserName = tInfo.getName();
               BG_TUserInfo tUserName2 = BG_TUserInfo.FromString(tUserName);
               // The display name comes from the server. The domain and id are parsed from the
               // login name.
               BG_TUserInfo tNew = new BG_TUserInfo(tUserName2.GetUserId(), tUserName2.GetDomain(), tInfo.getDisplayName(), "");
               sUsers.add(tNew);
            }
         }
         catch (Exception x)
         {
            x.printStackTrace();
         }
         String tHost = Finder.getHost();
         // Sorted case-insensitively by display string for this host.
         Collections.sort(sUsers, new UserInfoComparator(tHost));
      }
      return sUsers;
   }

   // Enables the send button only while an email address is entered:
   private class DocumentHandler implements DocumentListener
   {
      public void changedUpdate(DocumentEvent aEvent)
      {
         update();
      }

      public void insertUpdate(DocumentEvent aEvent)
      {
         update();
      }

      public void removeUpdate(DocumentEvent aEvent)
      {
         update();
      }

      private void update()
      {
         String tEMail = getEMailText();
         boolean tEnabled = tEMail != null && !tEMail.equals("");
         iContact.setEnabled(tEnabled);
      }
   }

   // Action handler for the combo boxes:
   private class ActionHandler implements ActionListener
   {
      public void actionPerformed(ActionEvent aEvent)
      {
         Object tSelectedItem = ((JComboBox) aEvent.getSource()).getSelectedItem();
         userSelected(tSelectedItem);
      }
   }

   // Refresh users info
   private class RefreshAction extends AbstractAction
   {
      public void actionPerformed(ActionEvent aEvent)
      {
         Refresh();
      }

      private void Refresh()
      {
         if (iUser instanceof UserComboBox)
         { // Making sure only the combo box will be effected
            // Dropping the cache forces a reload. Template combos of other selectors keep the user
            // list they were built with.
            sUsers = null;
            Vector<BG_TUserInfo> tUser = getUsers();
            UserComboBox tUserCombo = (UserComboBox) iUser;
            tUserCombo.removeActionListener(iActionHandler);
            tUserCombo.setUsers(tUser);
            tUserCombo.addActionListener(iActionHandler);
         }
      }
   }

   // Adds some non-text functionality to a combo-box for displaying/editing users:
   private class UserComboBox extends BG_TComboBox<BG_TUserInfo>
   {
      /**
       * Constructs the combo-box above.
       */
      public UserComboBox()
      {
         setEditable(true);
         setRenderer(new UserInfoRenderer());
         setEditor(new UserInfoEditor());
      }

      /**
       * Fills the combo-box with users.
       * 
       * @param aUsers List of users. They must be given as BG_TUserInfo.
       */
      public void setUsers(Vector<BG_TUserInfo> aUsers)
      {
         removeAllItems();
         for (BG_TUserInfo tUserInfo: aUsers)
         {
            addItem(tUserInfo);
         }
         // After refilling, the selection is cleared to "", so no user is preselected.
         setSelectedItem("");
      }
   }

   // ListCellRenderer that shows users:
   private class UserInfoRenderer extends DefaultListCellRenderer
   {
      /**
       * Redefined to display more useful content.
       */
      public Component getListCellRendererComponent(JList<?> aList, Object aValue, int aIndex, boolean aSelected, boolean aFocus)
      {
         // Applies default behavior:
         super.getListCellRendererComponent(aList, aValue, aIndex, aSelected, aFocus);
         // Shows users by their UI string:
         if (aValue instanceof BG_TUserInfo)
         {
            setText(((BG_TUserInfo) aValue).toUIString(iHost));
         }
         else if (aValue instanceof String)
         {
            setText((String) aValue);
         }
         else
            setText("");
         return this;
      }
   }

   // Combo-box editor for users and free text:
   private class UserInfoEditor extends JTextField implements ComboBoxEditor
   {
      /**
       * Constructs a UserInfoEditor.
       */
      public UserInfoEditor()
      {
         super(15);
         setMargin(new Insets(0, 2, 0, 0));
         // On Mac the look-and-feel border is kept.
         if (!BG_TUtils.RunningOnMac()) setBorder(new EmptyBorder(0, 2, 0, 0));
      }

      //--- ComboBoxEditor ----------------------------------------------------

      public Component getEditorComponent()
      {
         return this;
      }

      public Object getItem()
      {
         // Returns the typed text, so after manual editing the selected item is a String.
         // userSelected resolves that String by name.
         return super.getText();
      }

      public void setItem(Object aItem)
      {
         if (aItem == null)
         { // Empty user
            super.setText("");
         }
         else if (aItem instanceof BG_TUserInfo)
         {
            super.setText(((BG_TUserInfo) aItem).toUIString(iHost));
         }
         else
         { // Modify free-text
            super.setText(aItem.toString());
         }
      }
   }

   // Service class that takes care of variables:
   private class OptionsModel implements TGF_IOptions
   {
      private Hashtable<String, Object> iModel = new Hashtable<String, Object>(4);

      /**
       * Returns the value to the key.
       */
      public Object getOption(String aKey)
      {
         return iModel.get(aKey);
      }

      /**
       * Stores a value and returns an earlier stored value.
       */
      public Object setOption(String aKey, Object aValue)
      {
         Object tEarlier = null;
         // A null value removes the key, because Hashtable rejects null values. getOption then
         // returns null.
         if (aValue != null)
            tEarlier = iModel.put(aKey, aValue);
         else
            tEarlier = iModel.remove(aKey);
         // Every write to "csr", including one from setCSR, also updates the email through
         // userSelected.
         if (aKey.equals("csr")) userSelected(aValue);
         return tEarlier;
      }

      public TGFS_TPublicParametersModel getPublicParametersModel()
      {
         return null;
      }
   }

   private static class UserInfoComparator implements Comparator<BG_TUserInfo>
   {
      private String iHost;

      public UserInfoComparator(String aHost)
      {
         iHost = aHost;
      }

      public int compare(BG_TUserInfo aUser1, BG_TUserInfo aUser2)
      {
         // Null users sort before all others.
         if (aUser1 == null && aUser2 == null) return 0;
         if (aUser1 == null) return -1;
         if (aUser2 == null) return 1;
         return aUser1.toUIString(iHost).compareToIgnoreCase(aUser2.toUIString(iHost));
      }
   }
}
