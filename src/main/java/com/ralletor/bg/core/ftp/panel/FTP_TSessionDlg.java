/*
 * Provides a modal Swing dialog that edits one FTP session held as a Hashtable of string keys. The
 * constructor builds the form, then fills it from the given options or from defaults. On yes, the
 * fields are read back into a new Hashtable that getSession returns; on cancel, or when validation
 * fails, getSession returns null. A radio pair chooses whether the password comes from a masked
 * field or from a smart-name text field, and an inner listener shows only the matching field.
 * Combo box indices map to short codes through the int constants, so caption order in build must
 * match those constants.
 */
package com.ralletor.bg.core.ftp.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPasswordField;
import com.ralletor.bg.core.server.ui.general.BG_TRadioButton;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.UIManager;

class FTP_TSessionDlg
extends BG_TOptionDialog
{

    /**
     * Registers the "ftp" localization database during class initialization, which runs before any
     * constructor, so every Loc.translate call below can resolve its "ftp." keys.
     */
    static
    {
      Loc.addDatabase("ftp");
    }

    /**
     * Creates the modal dialog to edit an FTP session.
     * 
     * @param parent
     *            the owner window
     */
    public FTP_TSessionDlg(Window parent, T_TName name, Hashtable<?, ?> options)
    {
        super(parent);
        setTitle(Loc.translate("ftp.title.editftp"));
        setModal(true);
        setResizable(true);
        // build must run before setOptions, because setOptions writes into the components that
        // build creates. The iRBL field initializer has already run after super(parent), so build
        // can register a non-null listener.
        build(name);
        setOptions(options);
    }

    /**
     * Holds the result of the last yes or cancel: a filled map after a successful yes, and null
     * after cancel or after a rejected yes. It stays null until one of them runs.
     */
    private Hashtable<String, Object> iSession;

    /**
     * Gets the session property (java.util.Hashtable) value.
     * 
     * @return The session property value.
     */
    public Hashtable<String, Object> getSession()
    {
        return iSession;
    }

    private BG_TTextField       iHost;
    private SN_TTextField       iFolder;
    private BG_TNumericTextField  iTimeout;
    private BG_TCheckBox        iSecureFtp;
    private BG_TCheckBox        iUtf8Encoding;
    private SN_TTextField       iUser;

    // smart name text of the password
    private SN_TTextField       iTemplatePassword;
    private TGC_TParameterContainer iTemplatePasswordContainer;

    // the encrypted text of the password
    private BG_TPasswordField   iEncryptedPassword;
    private TGC_TParameterContainer iEncryptedPasswordContainer;

    // the radio buttons to use encrypted password or smart names
    private BG_TRadioButton     iRadioEncrypted;
    private BG_TRadioButton     iRadioSmartnames;

    private BG_TComboBox        iFileTransfer;
    private BG_TComboBox        iFileExists;
    private BG_TComboBox        iConnectionMode;

    /**
     * Transfer-type indices follow the order of caption2 in build: ascii is item 0 and binary is
     * item 1.
     */
    public final static int ASCII = 0;
    public final static int BINARY = 1;

    /**
     * File-exists indices follow the order of the caption array in build. For example, item 2 is
     * the generate-unique caption, which yes stores as "SU".
     */
    public final static int OVERWRITEANDWARN = 0;
    public final static int OVERWRITE = 1;
    public final static int GENERATEUNIQUE = 2;
    public final static int GENERATEERROR = 3;

    /**
     * Connection-mode indices follow the order of caption3 in build.
     */
    public final static int ACTIVE = 0;
    public final static int PASSIVE = 1;

    /**
     * Executes when yes button has been pressed
     */
    public void yes()
    {
      String host = iHost.getText();
      String user = iUser.getModelString();
      String dir = iFolder.getModelString();
      // Only the field for the selected radio button is read, so text left in the hidden password
      // field is ignored.
      String password = null;
      if (iRadioEncrypted.isSelected())
      {
        password = new String(iEncryptedPassword.getPassword());
      }
      else
      {
        password = iTemplatePassword.getModelString();
      }
      // An empty timeout field gives a null value, and the timeout then falls back to 30000
      // milliseconds, the same default that setOptions shows.
      Number n = (Number) (iTimeout.getValue());
      long timeout = 30000;
      if (n != null)
      {
        timeout = n.longValue();
      }

      // Host and user name are required. If either is empty, a warning is shown, iSession is
      // cleared and super.yes() is not called.
      if (host.equals("") || user.equals(""))
      {
        Msg.warning(this, Loc.translate("ftp.message.warning"));
        iSession = null;
      }
      else
      {
        iSession = new Hashtable<String, Object>();
        iSession.put("HOST", host);
        iSession.put("USERNAME", user);
        iSession.put("PASSWORD", password);
        iSession.put("DIR", dir);
        iSession.put("TIMEOUT", timeout);
        iSession.put("SECURE", iSecureFtp.isSelected() ? Boolean.TRUE : Boolean.FALSE);
        iSession.put("UTF8ON", iUtf8Encoding.isSelected() ? Boolean.TRUE : Boolean.FALSE);

        // Each switch has no default branch, so a selected index outside the constants (such as -1
        // for no selection) leaves that key out of the map.
        switch (iFileTransfer.getSelectedIndex())
        {
          case ASCII :
          iSession.put("TYPE", "A");
          break;
          case BINARY :
          iSession.put("TYPE", "I");
          break;
        }
        switch (iFileExists.getSelectedIndex())
        {
          case OVERWRITEANDWARN :
          iSession.put("STORE", "SW");
          break;
          case OVERWRITE :
          iSession.put("STORE", "S");
          break;
          case GENERATEUNIQUE :
          iSession.put("STORE", "SU");
          break;
          case GENERATEERROR :
          iSession.put("STORE", "E");
          break;
        }
        switch (iConnectionMode.getSelectedIndex())
        {
          case ACTIVE :
            iSession.put("MODE", "ACTIVE");
          break;
          case PASSIVE :
            iSession.put("MODE", "PASSIVE");
          break;
        }
        super.yes();
      }
    }

    /**
     * Executes when cancel button has been pressed
     */
    public void cancel()
    {
        iSession = null;
        super.cancel();
    }

    /**
     * Builds the visual components.
     */
    private void build(T_TName name)
    {
        // One SN_TModel is shared by the folder, user and smart-name password fields, so all three
        // resolve smart names against the same name.
        SN_TModel model = new SN_TModel(name);

        iHost = new BG_TTextField();
        iFolder = new SN_TTextField(model);
        iTimeout = new BG_TNumericTextField(12);
        // Raising the maximum to Long.MAX_VALUE lets any positive long timeout be entered, which
        // matches the long value that yes reads.
        iTimeout.SetMax(Long.MAX_VALUE);

        iSecureFtp = new BG_TCheckBox(Loc.translate("ftp.lab.secure"));
        iUtf8Encoding = new BG_TCheckBox(Loc.translate("ftp.lab.utf8on"));

        iUser = new SN_TTextField(model);
        iTemplatePassword = new SN_TTextField(model);
        iEncryptedPassword = new BG_TPasswordField();

        // radio buttons to use encrypted password or smartnames
        iRadioEncrypted = new BG_TRadioButton(Loc.translate("ftp.radio.encrypted"));
        iRadioEncrypted.addActionListener(iRBL);
        iRadioEncrypted.setSelected(true);
        iRadioSmartnames = new BG_TRadioButton(Loc.translate("ftp.radio.smartnames"));
        iRadioSmartnames.addActionListener(iRBL);
        // Adding both buttons to a ButtonGroup makes them mutually exclusive, so exactly one
        // password source is selected once the encrypted button is preselected.
        ButtonGroup bg = new ButtonGroup();
        bg.add(iRadioEncrypted);
        bg.add(iRadioSmartnames);

        String[] caption = new String[] { Loc.translate("ftp.caption.overwriteandwarn"), Loc.translate("ftp.caption.overwrite"), Loc.translate("ftp.caption.generateunique"), Loc.translate("ftp.caption.generateerror") };
        iFileExists = new BG_TComboBox(caption);
        // The prototype string fixes the combo's preferred width by the width of that string
        // rather than by its longest caption.
        iFileExists.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

        String[] caption2 = new String[] { Loc.translate("ftp.caption.ascii"), Loc.translate("ftp.caption.binary") };
        iFileTransfer = new BG_TComboBox(caption2);
        iFileTransfer.setPrototypeDisplayValue("XXXXXXXXXX");

        String[] caption3 = new String[] { Loc.translate("ftp.caption.active"), Loc.translate("ftp.caption.passive") };
        iConnectionMode = new BG_TComboBox(caption3);
        iConnectionMode.setPrototypeDisplayValue("XXXXXXXXXX");

        TGC_TParameterBox b1 = new TGC_TParameterBox();
        b1.add(iTimeout);
        b1.add(new JLabel(Loc.translate("ftp.label.milliseconds")));
        TGC_TParameterBox b2 = new TGC_TParameterBox();
        b2.add(iRadioEncrypted);
        b2.add(iRadioSmartnames);
        TGC_TParameterGroup group = new TGC_TParameterGroup(true);
        // Both password containers use an empty label and sit under the password radio row. Only
        // one of them is shown at a time, and the smart-name one starts hidden to match the
        // preselected encrypted button.
        iEncryptedPasswordContainer = new TGC_TParameterContainer(group, iEncryptedPassword, "", true);
        iTemplatePasswordContainer = new TGC_TParameterContainer(group, iTemplatePassword.getScrollPane(), "", true);
        iTemplatePasswordContainer.setVisible(false);

        BG_TPageBox pb = new BG_TPageBox();
        pb.add(new TGC_TParameterContainer(group, iHost, Loc.translate("ftp.label.host"), true));
        pb.add(new TGC_TParameterContainer(group, iFileTransfer, Loc.translate("ftp.label.filetransfer")));
        pb.add(new TGC_TParameterContainer(group, iConnectionMode, Loc.translate("ftp.label.transfermode")));
        pb.add(new TGC_TParameterContainer(group, iSecureFtp));
        pb.add(new TGC_TParameterContainer(group, iUtf8Encoding));

        pb.add(TGC_TParameterSeparator.createGradientSeparator());
        pb.add(new TGC_TParameterContainer(group, iFolder.getScrollPane(), Loc.translate("ftp.label.directory"), true));
        pb.add(new TGC_TParameterContainer(group, iFileExists, Loc.translate("ftp.label.fileexists")));
        pb.add(new TGC_TParameterContainer(group, b1, Loc.translate("ftp.label.timeout"), true));

        pb.add(TGC_TParameterSeparator.createGradientSeparator());
        pb.add(new TGC_TParameterContainer(group, iUser.getScrollPane(), Loc.translate("ftp.label.username"), true));
        pb.add(new TGC_TParameterContainer(group, b2, Loc.translate("ftp.label.password")));
        pb.add(iEncryptedPasswordContainer);
        pb.add(iTemplatePasswordContainer);

        setContent(pb);
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);
        pack();
        // The packed size becomes the minimum, so the resizable dialog can grow but never shrink
        // below its initial layout.
        setMinimumSize(getSize());
    }

    /**
     * Sets the option property (java.util.Hashtable) value that will be edited in the dialog.
     * 
     * @param aHashtable
     *            The new option property value.
     */
    private void setOptions(Hashtable<?, ?> aHashtable)
    {
        if (aHashtable == null)
        {
            // The null branch leaves the check boxes and radio buttons as build set them: both
            // boxes unchecked and the encrypted password preselected.
            iHost.setText(null);
            iUser.setText(null);
            iEncryptedPassword.setText(null);
            iTemplatePassword.setText(null);
            iFolder.setText(null);
            iTimeout.setValue(new Long(30000));
            iFileExists.setSelectedIndex(OVERWRITEANDWARN);
            // A new session defaults to binary transfer, overwrite-and-warn and active mode.
            iFileTransfer.setSelectedIndex(BINARY);
            iConnectionMode.setSelectedIndex(ACTIVE);
        }
        else
        {
            iHost.setText((String) aHashtable.get("HOST"));
            iUser.setText((String) aHashtable.get("USERNAME"));
            iFolder.setText((String) aHashtable.get("DIR"));
            iSecureFtp.setSelected(Boolean.TRUE.equals(aHashtable.get("SECURE")));
            iUtf8Encoding.setSelected(Boolean.TRUE.equals(aHashtable.get("UTF8ON")));

            // A null password selects the encrypted button and clears both fields. A value such as
            // "<pw>" goes to the smart-name field, and any other value goes to the masked field.
            String passw = (String)aHashtable.get("PASSWORD");
            if (passw == null)
            {
              iTemplatePassword.setText(null);
              iEncryptedPassword.setText(null);
              iRadioEncrypted.setSelected(true);
            }
            // when the password starts with '<' then it is a smartname, otherwise it is an encrypted password
            else if (passw.startsWith("<"))
            {
              iRadioSmartnames.setSelected(true);
              iTemplatePassword.setText(passw);
            }
            else
            {
              iRadioEncrypted.setSelected(true);
              iEncryptedPassword.setText(passw);
            }
            // The container visibility is set here directly, so the form matches the selected
            // button without going through the radio listener.
            iEncryptedPasswordContainer.setVisible(iRadioEncrypted.isSelected());
            iTemplatePasswordContainer.setVisible(iRadioSmartnames.isSelected());

            // The stored timeout goes into the field as it is. If it is absent, the field is empty
            // and yes falls back to 30000.
            iTimeout.setValue(aHashtable.get("TIMEOUT"));
            String type = (String) aHashtable.get("TYPE");
            // Only "A" selects ascii. Any other type code selects binary.
            iFileTransfer.setSelectedIndex(type.equals("A") ? ASCII : BINARY);
            // a missing mode defaults to active
            String mode = (String) aHashtable.get("MODE");
            if (mode == null)
            {
              mode = "ACTIVE";
            }
            // Only "PASSIVE" selects passive mode. Any other string selects active.
            iConnectionMode.setSelectedIndex(mode.equals("PASSIVE") ? PASSIVE : ACTIVE);
            String store = (String) aHashtable.get("STORE");
            // A store code that matches none of the four branches leaves the file-exists combo at
            // its current selection.
            if (store.equals("SW"))
            {
                iFileExists.setSelectedIndex(OVERWRITEANDWARN);
            }
            else
            if (store.equals("S"))
            {
                iFileExists.setSelectedIndex(OVERWRITE);
            }
            else
            if (store.equals("SU"))
            {
                iFileExists.setSelectedIndex(GENERATEUNIQUE);
            }
            else
            if (store.equals("E"))
            {
                iFileExists.setSelectedIndex(GENERATEERROR);
            }
        }
    }

  /**
   * Handle action events from password choice.
   */
  private class EncryptActionHandler implements ActionListener
  {
    /**
     * Runs for both radio buttons. It shows the field that belongs to the selected source and
     * hides the other, so yes reads from the field the user can see.
     */
    public void actionPerformed(ActionEvent e)
    {
      if (iRadioEncrypted.isSelected())
      {
        iEncryptedPasswordContainer.setVisible(true);
        // The background colours come from the look-and-feel keys for active and inactive text
        // fields, so the masked field looks disabled while the smart-name source is chosen.
        iEncryptedPassword.setBackground(UIManager.getColor("TextField.background"));
        iTemplatePasswordContainer.setVisible(false);
      }
      else
      {
        iEncryptedPasswordContainer.setVisible(false);
        iEncryptedPassword.setBackground(UIManager.getColor("TextField.inactiveBackground"));
        iTemplatePasswordContainer.setVisible(true);
      }
    }
  }

  /**
   * One shared handler serves both radio buttons. This field initializer runs before the
   * constructor body calls build, which registers it.
   */
  private EncryptActionHandler iRBL = new EncryptActionHandler();
}
