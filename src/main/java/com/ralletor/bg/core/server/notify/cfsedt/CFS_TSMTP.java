package com.ralletor.bg.core.server.notify.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.mail.M_TAddressValidator;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPasswordField;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringBrowser;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;
import com.dorviza.utl.crypto.secdc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The plugin to configure the mail server.
 */
public class CFS_TSMTP extends CFS_TDefaultDummyPlugIn {

  /**
   * The key of the SMTP configuration in the config server.
   */
  private static final String CFS_KEY = "Resources/Notification/SMTP";

  /**
   * The pattern that separates two E-mail addresses in a list.
   */
  private static final Pattern ADDRESS_LIST_SEPARATOR = Pattern.compile("[;]+");

  /**
   * The reference to the internal JPanel.
   */
  private ConfigPanel iPanel;

  static {
    try {
      Loc.addDatabase("cfssmtp");
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Default constructor.
   */
  public CFS_TSMTP() {
    super(Loc.translate("cfssmtp.caption.SMTPConfig"));
  }

  @Override
  public String GetLicense() {
    return null;
  }

  /**
   * Returns ADMIN.
   *
   * @return The access level for the plugin. Only users with admin rights
   * should be able to configure the SMTP server.
   */
  @Override
  public CFS_IPlugIn.AccessLevel GetAccessLevel() {
    return CFS_IPlugIn.AccessLevel.ADMIN;
  }

  /**
   * Lazily creates and returns the JPanel with all the configuration
   * components for this CFS.
   *
   * @return An instance of a JPanel to perform the configuration of this CFS.
   */
  @Override
  public JPanel GetConfigPanel() {

    if (iPanel == null) {
      iPanel = new ConfigPanel();
    }
    return iPanel;
  }

  /**
   * Reads all relevant configuration data into the fields of the JPanel.
   *
   * @param p An instance of a JPanel to perform the configuration of this CFS.
   */
  @Override
  public void RecallConfigPanel(JPanel p) {
    ConfigPanel panel = (ConfigPanel) p;
    // recall
    CFS_TProxy cfp;
    try {
      cfp = Finder.getConfigServer();
      panel.load((BG_TTree) cfp.Get(CFS_KEY));
    } catch (Exception e) {
      e.printStackTrace();
    }
    panel.setChanged(false);
  }

  /**
   * Asks whether the changed parameters should be saved and saves them if
   * confirmed.
   *
   * @return Always <code>null</code>.
   * @throws Exception if something went wrong.
   */
  @Override
  public String Consolidate() throws Exception {

    String s = null;
    if (iPanel != null && iPanel.isChanged()) {
      if (Msg.yesno(iPanel, Loc.translate("cfsedt.msg.Confirm_save")) != Msg.NO) {
        this.save();
      }
    }
    return s;
  }

  private void save() throws Exception {
    CFS_TProxy cfp;
    try {
      cfp = Finder.getConfigServer();
      BG_TTree tree = new BG_TTree();
      iPanel.save(tree);
      cfp.SetAt(CFS_KEY, tree);
      // Reconfigure the notification server immediately.
      NTF_TProxy proxy = new NTF_TProxy(Finder.getHost());
      try {
        proxy.Reconfigure(tree);
      } finally {
        proxy.CancelConnection();
        proxy = null;
      }
      iPanel.setChanged(false);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Checks whether an E-mail address is valid.
   *
   * @param s E-mail address to check.
   * @return True if the E-mail address is valid, false if not.
   */
  private static boolean isValidAddress(String s) {
    return M_TAddressValidator.isValidAddress(s);
  }

  /**
   * A panel for submitting the user stuff.
   */
  private class ConfigPanel extends JPanel {

    // Admin Box
    //
    // Caption:   cfssmtp.caption.Admin
    // Contents:  iAdmin TextField
    // Append:    iAddSender
    private BG_TTextField iAdmin;
    // SMTP Box
    //
    // Caption:   cfssmtp.caption.Server
    // Contents:  iHost Label ":" iPort
    // Append:    iSecure
    private BG_TTextField iHost;
    private BG_TNumericTextField iPort;
    private BG_TTextField iSmtpUsr;
    // Authorisation Box
    //
    // Caption:   title of out-line box(Security)
    // Contents:  Checkbox Caption: iAuthEnabled
    //            Label caption    iAuthUsr
    //                             iAutPw
    private BG_TTextField iAuthUsr;
    private BG_TPasswordField iAuthPw;
    private BG_TCheckBox iAuthEnabled;
    // Other Box
    //
    // Append to Server Box:
    private BG_TCheckBox iSecureConn;
    // Append to the Admin Box:
    private BG_TCheckBox iAddSender;
    private List<Component> iAuthenticationComponents;
    private BG_TTree iProperties;
    // whether the data in the panel has changed
    private boolean iChanged = false;

    /**
     * Default constructor.
     */
    public ConfigPanel() {
      build();
    }

    /**
     * Loads the user configuration tree into the fields of this CFS.
     *
     * @param cfs The tree containing all the user data that is to be updated
     * into the fields of this CFS.
     */
    public void load(BG_TTree cfs) {
      //load
      iProperties = cfs.GetChild("Properties");
      iAdmin.setText((String) cfs.GetDataOfChild("SystemAddress", 47));
      iHost.setText((String) cfs.GetDataOfChild("Host", 47));
      iPort.setValue(cfs.GetDataOfChild("Port", 47));
      iSmtpUsr.setText((String) cfs.GetDataOfChild("SystemUser", 47));

      Boolean enabled;
      Object obj;
      enabled = (Boolean) cfs.GetDataOfChild("AuthEnabled", 47);
      String usr = (String) cfs.GetDataOfChild("AuthUser", 47);
      obj = cfs.GetDataOfChild("AuthPw", 47);
      String pw = "";
      if (obj instanceof BG_TDataBlock) {
        BG_TDataBlock db = (BG_TDataBlock) obj;
        pw = secdc.decrypt(db.GetData(), 98345L);
      } else if (obj instanceof String) {
        pw = (String) obj;
      }

      obj = cfs.GetDataOfChild("Secure", 47);
      iSecureConn.setSelected(Boolean.TRUE.equals(obj));
      obj = cfs.GetDataOfChild("AddSender", 47);
      iAddSender.setSelected(Boolean.TRUE.equals(obj));

      if (usr == null) {
        usr = "";
      }
      enabled = enabled != null && enabled;

      iAuthUsr.setText(usr);
      iAuthPw.setText(pw);
      iAuthEnabled.setSelected(enabled);

      RecallAuthGrp();
    }

    /**
     * Writes all relevant fields of this CFS into the specified configuration.
     *
     * @param oTree The resulting configuration tree representing all the user
     * data in the fields of this CFS.
     */
    public void save(BG_TTree oTree) {

      Number number = (Number) iPort.getValue();
      String pw = iAuthPw.getText();
      // NOTE: NO check !
      BG_TDataBlock db = new BG_TDataBlock(secdc.encrypt(pw, 98345L));
      //save
      oTree.Add("SystemAddress", new BG_TTree(iAdmin.getText()));
      oTree.Add("Host", new BG_TTree(iHost.getText()));
      oTree.Add("Port", new BG_TTree(new BG_TUInt16(number.intValue())));
      oTree.Add("SystemUser", new BG_TTree(iSmtpUsr.getText()));
      oTree.Add("AuthUser", new BG_TTree(iAuthUsr.getText()));
      oTree.Add("AuthPw", new BG_TTree(db));
      oTree.Add("AuthEnabled", new BG_TTree(Boolean.valueOf(iAuthEnabled.isSelected())));
      oTree.Add("Secure", new BG_TTree(Boolean.valueOf(iSecureConn.isSelected())));
      oTree.Add("AddSender", new BG_TTree(Boolean.valueOf(iAddSender.isSelected())));

      if (iProperties != null) {
        oTree.Add("Properties", iProperties);
      }
    }

    /**
     * Returns a flag indicating whether data on this CFS has been changed.
     *
     * @return Returns <code>true</code> if data on this CFS has been changed,
     * <code>false</code> otherwise.
     */
    public boolean isChanged() {
      return iChanged;
    }

    /**
     * Sets the changed flag indicating whether data on this CFS has changed or
     * not.
     *
     * @param changed A flag indicating whether data on this CFS is changed or
     * not.
     */
    public void setChanged(boolean changed) {
      iChanged = changed;
    }


    /**
     * Creates and initializes all components in the panel.
     */
    private void build() {

      setOpaque(false);

      // Sender
      iSmtpUsr = new BG_TTextField();

      // Admin Box
      iAdmin = new BG_TTextField();
      // ( 1.)set focus Listener -> Warning on invalid address
      iAdmin.addFocusListener(new FocusHandler());

      // SMTP Box
      iHost = new BG_TTextField();
      iPort = new PortTextField();
      iSecureConn = new BG_TCheckBox(Loc.translate("cfssmtp.cap.secure"));
      iSecureConn.setOpaque(false);
      iSecureConn.addActionListener(new ActionHandler(false));


      // Other Box
      iAddSender = new BG_TCheckBox(Loc.translate("cfssmtp.cap.addsender"));
      iAddSender.setOpaque(false);
      iAddSender.addActionListener(new ActionHandler(false));

      // Authorisation Box
      iAuthEnabled = new BG_TCheckBox(Loc.translate("cfssmtp.cap.authenb"));
      iAuthEnabled.setOpaque(false);
      iAuthUsr = new BG_TTextField("");
      iAuthPw = new BG_TPasswordField("");
      // ( 1.)set action listener:
      //        (I have to recall the authorisation group components,
      //         if the check box changes)
      iAuthEnabled.addActionListener(new ActionHandler(true));
      // ( 2.)set document listener -> will be called if the Inhalt of
      //          the text fields changes (also for changes done by
      //          loading parameters)
      DocumentHandler lDocumentHandler = new DocumentHandler();
      iHost.getDocument().addDocumentListener(lDocumentHandler);
      iSmtpUsr.getDocument().addDocumentListener(lDocumentHandler);
      iAdmin.getDocument().addDocumentListener(lDocumentHandler);
      iPort.getDocument().addDocumentListener(lDocumentHandler);
      iAuthUsr.getDocument().addDocumentListener(lDocumentHandler);
      iAuthPw.getDocument().addDocumentListener(lDocumentHandler);

      // This panel shows 2 buttons in the lower right corner to edit the
      // advanced properties and to test the SMTP settings.
      BG_TButton advancedButton = new BG_TButton(Loc.translate("cfssmtp.cap.advanced"));
      advancedButton.addActionListener(new AdvancedButtonActionHandler());

      BG_TButton testButton = new BG_TButton(Loc.translate("cfssmtp.cap.tst"));
      testButton.addActionListener(new TestButtonActionHandler());

      // These buttons are put in a button bar at the bottom of the panel.
      BG_TParameterBox lButtonPanel = new BG_TParameterBox();
      lButtonPanel.add(Box.createHorizontalGlue());
      lButtonPanel.add(advancedButton);
      if (BG_TSystem.WINDOWS) {
        lButtonPanel.add(Box.createHorizontalStrut(5));
      }
      lButtonPanel.add(testButton);

      // The host name and the port are put in a parameter box.
      BG_TParameterBox lServerInputPanel = new BG_TParameterBox();
      lServerInputPanel.add(iHost);
      lServerInputPanel.add(new JLabel(" : "));
      lServerInputPanel.add(iPort);

      // And to put the components on one line a parameter grop is required
      BG_TParameterGroup lGroup = new BG_TParameterGroup(true);
      // Create the containers
      BG_TParameterContainer usrComponent = new BG_TParameterContainer(lGroup,
        iAuthUsr, new JLabel(Loc.translate("cfssmtp.cap.usr")),
        1);
      BG_TParameterContainer pwComponent = new BG_TParameterContainer(lGroup,
        iAuthPw, new JLabel(Loc.translate("cfssmtp.cap.pw")),
        1);

      // Now lay out the components.
      setLayout(new BG_TPageBoxLayout());

      // Admin Box
      add(new BG_TParameterContainer(lGroup, iAdmin,
        new JLabel(Loc.translate("cfssmtp.caption.Admin")), 1));
      add(new BG_TParameterContainer(lGroup, iAddSender));

      add(BG_TParameterSeparator.createGradientSeparator());

      // SMTP Box
      add(new BG_TParameterContainer(lGroup, lServerInputPanel,
        new JLabel(Loc.translate("cfssmtp.caption.Server")), 1));
      add(new BG_TParameterContainer(lGroup, iSecureConn));

      add(BG_TParameterSeparator.createGradientSeparator());

      // Authoristation Box
      add(new BG_TParameterContainer(lGroup, iAuthEnabled));
      add(usrComponent);
      add(pwComponent);

      add(Box.createVerticalStrut(23));

      add(lButtonPanel);

      iAuthenticationComponents = new Vector<>();
      iAuthenticationComponents.add(usrComponent);
      iAuthenticationComponents.add(pwComponent);

    }

    /**
     * Enables or disables the authentication container fields according to
     * whether authentication is enabled or not.
     */
    private void RecallAuthGrp() {
      for (Component lComponent : iAuthenticationComponents) {
        lComponent.setEnabled(iAuthEnabled.isSelected());
      }
    }

    /**
     * Little help class to display a port number as an integer between 1 and
     * 65535.
     */
    private class PortTextField extends BG_TNumericTextField {

      /**
       * Creates and initializes the text field.
       */
      public PortTextField() {
        // Make the field 5 char wide
        super(5);
        // support only positive ints
        setFormat(new DecimalFormat() {
          @Override
          public boolean isGroupingUsed() {
            return false;
          }
        });
        setFloat(false);
        // set default value
        setValue(25);
        // set min 1
        setMin(1);
        // set max 65535
        setMax(65535);
      }

      @Override
      public Dimension getMinimumSize() {
        return getPreferredSize();
      }

      @Override
      public Dimension getMaximumSize() {
        return getPreferredSize();
      }
    }

    /**
     * If a change happens in the internal JPanel, it sets changed indicator
     * to true.
     */
    private class DocumentHandler implements DocumentListener {

      @Override
      public void changedUpdate(DocumentEvent e) {
        update(e);
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        update(e);
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        update(e);
      }

      private void update(DocumentEvent e) {
        setChanged(true);
      }
    }

    /**
     * Focus memo --> Warning on invalid E-mail address
     */
    private class FocusHandler implements FocusListener {

      @Override
      public void focusGained(FocusEvent fe) {
      }

      @Override
      public void focusLost(FocusEvent fe) {
        JTextField source = (JTextField) fe.getSource();
        String lAddress = source.getText();
        if (!lAddress.isEmpty()) {
          if (!isValidAddress(lAddress)) {
            Msg.warn(ConfigPanel.this, Loc.translate("cfssmtp.test.warning.invalidaddress.message"),
              Loc.translate("cfssmtp.test.warning.invalidaddress.info", source.getText()));
          }
        }
      }
    }

    /**
     * The action handler receives events from the checkboxes.
     * Changed flag and the recall of the authenticator group and ports.
     */
    //---------------------------------------------------------------------------
    private class ActionHandler implements ActionListener {

      /**
       * If true the authorisation group will be recall.
       */
      private boolean iRecall;

      ActionHandler(boolean pRecall) {
        iRecall = pRecall;
      }

      @Override
      public void actionPerformed(ActionEvent ae) {
        // 1. recall if needed
        if (iRecall) {
          iPanel.RecallAuthGrp();
        }
        // 2. set changed state
        iPanel.setChanged(true);
      }
    }

    /**
     * Displays a dialog for inspecting and editing the properties of the
     * mail server. This allows a user to enter extra properties. When the
     * dialog is shown, a modal dialog is displayed that shows the properties.
     * The user may then add properties or remove properties.
     */
    private class AdvancedDialog extends BG_TOptionDialog {

      private TGF_TOptionsAdapter iPropertiesModel;
      private TGC_TListTable iPropertiesTable;

      /**
       * Creates and initializes the dialog.
       *
       * @param window The window to show the modal dialog in.
       */
      public AdvancedDialog(Window window) {
        super(window);
        setModal(true);
        setTitle(Loc.translate("cfssmtp.advanced.dialog.title"));

        iPropertiesModel = new TGF_TOptionsAdapter(new Hashtable<String, Object>());
        iPropertiesTable = new TGC_TListTable(iPropertiesModel, "Properties");
        iPropertiesTable.setColumnCount(2);
        iPropertiesTable.setDuplicatesAllowed(false);
        iPropertiesTable.setEqualityComparator(new PropertyEqualityComparator());
        iPropertiesTable.setVisibleRowCount(10);
        iPropertiesTable.setCellRenderer(0, new BG_TTextTableRenderer(new PropertyKeyFormatter()));
        iPropertiesTable.setColumnName(0, Loc.translate("cfssmtp.advanced.header.key"));
        iPropertiesTable.setCellRenderer(1, new BG_TTextTableRenderer(new PropertyValueFormatter()));
        iPropertiesTable.setColumnName(1, Loc.translate("cfssmtp.advanced.header.value"));
        iPropertiesTable.setEditor(new PropertyEditor());
        setContent(iPropertiesTable);

        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        pack();

        setMinimumSize(getPreferredSize());

        // center window
        setLocationRelativeTo(null);
      }

      /**
       * Sets the properties selectable in the table.
       *
       * @param tree A tree containing the properties as a list of trees.
       */
      public void setProperties(BG_TTree tree) {
        Vector<Hashtable<String, Object>> properties = new Vector<>();
        if (tree != null) {
          for (String child1 : tree.GetChildrenList()) {
            Object data = tree.GetDataOfChild(child1);
            Hashtable<String, Object> property = new Hashtable<>();
            property.put("Key", child1);
            property.put("Value", data);
            properties.add(property);
          }
        }
        iPropertiesModel.setOption("Properties", properties);
        iPropertiesTable.update();
      }

      /**
       * Returns a tree containing the list of properties.
       *
       * @return The list of properties in a tree.
       */
      public BG_TTree getProperties() {
        Vector<Hashtable<String, Object>> properties =
          (Vector<Hashtable<String, Object>>) iPropertiesModel.getOption("Properties");
        BG_TTree tree = new BG_TTree();
        for (Hashtable<String, Object> property : properties) {
          String key = (String) property.get("Key");
          Object value = property.get("Value");
          tree.Add(key, new BG_TTree(value));
        }

        return tree;
      }

      /**
       * Formats a key in the property table.
       */
      private class PropertyKeyFormatter implements BG_IFormatter<Hashtable<String, Object>> {

        /**
         * Returns a textual representation for the key belonging to the given
         * row in the table.
         *
         * @param data The hash table containing the key and optionally the
         * value.
         * @return The textual representation for the key belonging to the given
         * row in the table.
         */
        @Override
        public String getString(Hashtable<String, Object> data) {
          return (String) data.get("Key");
        }
      }

      /**
       * Formats a value in the property table.
       */
      private class PropertyValueFormatter implements BG_IFormatter<Hashtable<String, Object>> {

        /**
         * Returns a textual representation for the value belonging to the given
         * row in the table.
         *
         * @param data The hash table containing the value and optionally the
         * key.
         * @return The textual representation for the value belonging to the
         * given row in the table.
         */
        @Override
        public String getString(Hashtable<String, Object> data) {
          return (String) data.get("Value");
        }
      }

      /**
       * Returns true if both hashtables contain the same key.
       */
      private class PropertyEqualityComparator implements TGC_TListTable.EqualityComparator {

        /**
         * Returns true if both hashtables contain the same key.
         *
         * @param a The first hash table.
         * @param b The second hash table.
         * @return True if both hashtables contain the same key.
         */
        @Override
        public boolean equals(Hashtable<String, Object> a, Hashtable<String, Object> b) {
          return a.get("Key").equals(b.get("Key"));
        }
      }

      /**
       * Displays a modal dialog for editing a property.
       */
      private class PropertyEditor implements TGC_TListTable.Editor {

        /**
         * Shows a modal dialog for editing a property.
         *
         * @param window The owner window of the dialog.
         * @param oldValue The value to edit.
         * @return The edited value or null if the edit was canceled.
         */
        @Override
        public Hashtable<String, Object> editValue(Window window, Hashtable<String, Object> oldValue) {
          PropertyDialog dialog = new PropertyDialog(window, oldValue);
          dialog.setVisible(true);
          Hashtable<String, Object> newValue = dialog.getValue();
          return newValue;
        }
      }

      /**
       * Dialog to add or edit a property of the mail server.
       */
      private class PropertyDialog extends BG_TOptionDialog {

        private Hashtable<String, Object> iValue;
        private BG_TTextField iKeyTextField;
        private BG_TTextField iValueTextField;

        /**
         * Creates and initialises the dialog.
         *
         * @param window The window to show the dialog in.
         * @param value The value to show in the field. The value may be null
         * to add a new value.
         */
        public PropertyDialog(Window window, Hashtable<String, Object> value) {
          super(window);
          setModal(true);
          setTitle(Loc.translate("cfssmtp.property.dialog.title"));

          iValue = value;
          iKeyTextField = new BG_TTextField(25);
          iValueTextField = new BG_TTextField(25);

          BG_TParameterGroup group = new BG_TParameterGroup(true);
          BG_TPageBox box = new BG_TPageBox();
          box.add(new BG_TParameterContainer(group, iKeyTextField,
            new JLabel(Loc.translate("cfssmtp.property.label.key")),
            1));
          box.add(new BG_TParameterContainer(group, iValueTextField,
            new JLabel(Loc.translate("cfssmtp.property.label.value")),
            1));

          if (iValue != null) {
            iKeyTextField.setText((String) iValue.get("Key"));
            iValueTextField.setText((String) iValue.get("Value"));
          }

          setContent(box);

          getYesButton().setVisible(true);
          getCancelButton().setVisible(true);

          pack();

          setMinimumSize(getPreferredSize());

          // center window
          setLocationRelativeTo(null);
        }

        @Override
        public void yes() {
          BG_TSwingUtilities.commitWindow(this);
          if (iValue == null) {
            iValue = new Hashtable<>();
          }
          iValue.put("Key", iKeyTextField.getText());
          iValue.put("Value", iValueTextField.getText());
          super.yes();
        }

        @Override
        public void cancel() {
          iValue = null;
          super.cancel();
        }

        /**
         * Returns the new value or null if editing was canceled.
         *
         * @return The new value or null if editing was canceled.
         */
        public Hashtable<String, Object> getValue() {
          return iValue;
        }
      }
    }

    /**
     * Callback method to display the advanced dialog.
     */
    private class AdvancedButtonActionHandler implements ActionListener {

      /**
       * Invoked when an action occurs of whatever kind. Opens the options
       * dialog to allow the user to change some SMTP options.
       *
       * @param e The event which triggered this action.
       */
      @Override
      public void actionPerformed(ActionEvent e) {
        Window window = SwingUtilities.getWindowAncestor(ConfigPanel.this);
        AdvancedDialog advanceDialog = new AdvancedDialog(window);
        advanceDialog.setProperties(iProperties);
        advanceDialog.setVisible(true);
        if (BG_TOptionPane.Option.YES.equals(advanceDialog.getOption())) {
          iProperties = advanceDialog.getProperties();
          setChanged(true);
        }
      }
    }

    /**
     * When shown a dialog is shown to add all necessary info for an E-mail
     * and try to send it. This dialog looks like the following:<br>
     * <br>
     * From: [____________________________]<br>
     * To:   [____________________________]<br>
     * Sub:  [____________________________]<br>
     * Message: [_________________________]<br>
     * [_________________________________]<br>
     * [_________________________________]<br>
     * [_________________________________]<br>
     * <br>
     * To enable the Send button, all fields must be filled in.
     */
    private class TestDialog extends BG_TOptionDialog {

      private BG_TTextField iFrom;
      private JButton iFromAddressList;
      private BG_TTextField iTo;
      private BG_TTextField iSubject;
      private JTextArea iMessage;
      private String iDefaultFrom;
      private AddressList iAddressList;

      /**
       * Creates and initialises the dialog.
       *
       * @param window The window to center the dialog in.
       */
      public TestDialog(Window window) {
        super(window);
        setModal(true);

        iDefaultFrom = iAdmin.getText();
        iFrom = new BG_TTextField();
        iFrom.setPlaceholderText(iDefaultFrom);
        // the button to show the address list
        iAddressList = new AddressList();
        iFromAddressList = new JButton(iAddressList.getIcon());
        iFromAddressList.setBorderPainted(false);
        iFromAddressList.setBorder(BorderFactory.createEmptyBorder());
        iFromAddressList.setContentAreaFilled(false);
        iFromAddressList.setFocusable(false);
        iFromAddressList.addActionListener(new AddressListHandler(iAddressList));
        // add the text field with the button
        BG_TTextFieldPane iFromPane = new BG_TTextFieldPane(iFrom);
        iFromPane.addButton(iFromAddressList);
        // add ctrl+space to the from text field that opens
        // the list of addresses
        InputMap inputMap = iFrom.getInputMap(JComponent.WHEN_FOCUSED);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK),
          "open address list");
        ActionMap actionMap = iFrom.getActionMap();
        actionMap.put("open address list", new AbstractAction() {

          @Override
          public void actionPerformed(ActionEvent e) {
            iFromAddressList.doClick();
          }
        });

        iTo = new BG_TTextField();
        try {
          iTo.setText(iAddressList.getAddress(UserInfo.Who()));
        } catch (Exception e) {
          e.printStackTrace();
        }
        iSubject = new BG_TTextField(30);
        iSubject.setText(Loc.translate("cfssmtp.test.subject"));
        iMessage = new JTextArea();
        iMessage.setLineWrap(true);
        iMessage.setWrapStyleWord(true);
        iMessage.setRows(5);
        iMessage.setText(Loc.translate("cfssmtp.test.message"));
        DocumentHandler documentHandler = new DocumentHandler();
        iFrom.getDocument().addDocumentListener(documentHandler);
        iTo.getDocument().addDocumentListener(documentHandler);
        iSubject.getDocument().addDocumentListener(documentHandler);
        // The layout constraints for the components in the dialog
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.insets.top = 5;
        labelConstraints.insets.bottom = 5;
        labelConstraints.insets.right = 5;
        labelConstraints.anchor = GridBagConstraints.BASELINE_TRAILING;
        labelConstraints.gridwidth = GridBagConstraints.RELATIVE;

        GridBagConstraints inputConstraints = new GridBagConstraints();
        inputConstraints.insets.bottom = 5;
        inputConstraints.gridwidth = GridBagConstraints.REMAINDER;
        inputConstraints.fill = GridBagConstraints.HORIZONTAL;
        inputConstraints.anchor = GridBagConstraints.BASELINE;
        inputConstraints.weightx = 1;

        GridBagConstraints messageConstraints =
          (GridBagConstraints) inputConstraints.clone();
        messageConstraints.fill = GridBagConstraints.BOTH;
        messageConstraints.weighty = 1;

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        panel.add(new JLabel(Loc.translate("cfssmtp.test.label.from")), labelConstraints);
        panel.add(iFromPane, inputConstraints);

        panel.add(new JLabel(Loc.translate("cfssmtp.test.label.to")), labelConstraints);
        panel.add(iTo, inputConstraints);

        panel.add(new JLabel(Loc.translate("cfssmtp.test.label.subject")), labelConstraints);
        panel.add(iSubject, inputConstraints);

        labelConstraints.insets.bottom = 0;
        messageConstraints.insets.bottom = 0;

        panel.add(new JLabel(Loc.translate("cfssmtp.test.label.message")), labelConstraints);
        panel.add(new BG_TTextAreaScrollPane(iMessage), messageConstraints);

        setContent(panel);

        setTitle(Loc.translate("cfssmtp.test.dialog.title"));
        getYesButton().setText(Loc.translate("cfssmtp.test.button.send"));
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        // enable or disable the Send button according to the field contents
        update();

        pack();

        setMinimumSize(getPreferredSize());

        // center window
        setLocationRelativeTo(null);
      }

      /**
       * Returns the from address. This may be the default from address if the
       * user did not supply one.
       *
       * @return the from address.
       */
      public String getFrom() {
        String result = iFrom.getText();
        if (result.isEmpty()) {
          result = iDefaultFrom;
        }
        return result;
      }

      /**
       * Returns the to address.
       *
       * @return the to address.
       */
      public String getTo() {
        return iTo.getText();
      }

      /**
       * Returns the subject.
       *
       * @return the subject.
       */
      public String getSubject() {
        return iSubject.getText();
      }

      /**
       * Returns the message.
       *
       * @return the message.
       */
      public String getMessage() {
        return iMessage.getText();
      }

      @Override
      public void yes() {
        if (sendMail()) {
          super.yes();
        }
      }

      /**
       * Enables or disables the Send button if all fields are filled in.
       */
      private void update() {
        boolean enabled = true;
        if (getTo().isEmpty()
          || getFrom().isEmpty()
          || getSubject().isEmpty()) {
          enabled = false;
        }
        getYesButton().setEnabled(enabled);
      }

      private class DocumentHandler implements DocumentListener {

        @Override
        public void changedUpdate(DocumentEvent e) {
          update();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
          update();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
          update();
        }
      }

      /**
       * Tries to send the mail using the field input.
       *
       * @return Flag indicating whether the send succeeded or not.
       */
      private boolean sendMail() {
        boolean sendSucceeded = false;
        boolean aborted = false;
        String invalidAddress = findInvalidAddress(getTo());
        if (invalidAddress != null) {
          aborted = Msg.yesc(this, Loc.translate("cfssmtp.test.warning.invalidaddress.message"),
            Loc.translate("cfssmtp.test.warning.invalidaddress.info", invalidAddress),
            Loc.translate("cfssmtp.test.warning.sendanyway")) != Msg.YES;
        }
        if (!aborted) {
          if (!CFS_TSMTP.isValidAddress(getFrom())) {
            aborted = Msg.yesc(this, Loc.translate("cfssmtp.test.warning.invalidaddress.message"),
              Loc.translate("cfssmtp.test.warning.invalidaddress.info", getFrom()),
              Loc.translate("cfssmtp.test.warning.sendanyway")) != Msg.YES;
          }
        }
        if (!aborted) {
          NTF_TProxy proxy = null;
          BGUtilities.setGlobalBusyOn(TestDialog.this);
          try {
            // save the settings temporarily to the tree
            BG_TTree smtpTree = new BG_TTree();
            ConfigPanel.this.save(smtpTree);
            // create a proxy object to call the remote mail object
            proxy = new NTF_TProxy(Finder.getHost());
            // call the remote mail object with the specified settings
            // and addresses
            proxy.TestEMail(getFrom(), getTo(), getSubject(), getMessage(), smtpTree);
            // confirm the success to the user
            Msg.inf(TestDialog.this, Loc.translate("cfssmtp.test.mailok.message"),
              Loc.translate("cfssmtp.test.mailok.info", getTo()));
            // if we get here, the mail has been sent and confirmed
            sendSucceeded = true;
          } catch (Exception e) {
            // if the sending of the mail failed, show the error to
            // the user
            Msg.exerr(TestDialog.this, Loc.translate("cfssmtp.test.error.couldnotsend.message",
              iHost.getText()),
              Loc.translate("cfssmtp.test.error.couldnotsend.info"), e);
          } finally {
            // finally always reset the proxy and busy cursor
            if (proxy != null) {
              proxy.CancelConnection();
              proxy = null;
            }
            BGUtilities.setGlobalBusyOff(TestDialog.this);
          }
        }
        return sendSucceeded;
      }

      /**
       * Finds an invalid E-mail address in the specified E-mail list. The
       * list is a semicolon separated list of E-mail addresses. The first
       * E-mail address encountered that is invalid is returned by this method.
       *
       * @param list The semicolon separated list of E-mail addresses.
       * @return An invalid E-mail address or null if no invalid address was
       * found.
       */
      private String findInvalidAddress(String list) {
        String result = null;
        String[] addresses = ADDRESS_LIST_SEPARATOR.split(list);
        for (String address : addresses) {
          if (!M_TAddressValidator.isValidAddress(address)) {
            result = address;
            break;
          }
        }

        return result;
      }

      /**
       * This class represents a list of E-mail addresses taken from the user
       * configuration in the config server. It provides the strings for the
       * string browser so the address list can be shown in a dialog.
       */
      private class AddressList implements BG_IStringProvider {

        // The user info.
        BG_TTree iUserInfo = null;

        /**
         * Creates and returns the icon for the button.
         */
        @Override
        public Icon getIcon() {
          return (BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"));
        }

        /**
         * Returns the message to shown when the list is opened.
         */
        @Override
        public String getMessage() {
          return Loc.translate("cfssmtp.test.addresslist.message");
        }

        /**
         * Returns the attribute name (table column header).
         */
        @Override
        public String getAttributeName() {
          return Loc.translate("cfssmtp.test.addresslist.emailaddress");
        }

        /**
         * Returns the strings from which to choose.
         */
        @Override
        public String[] getStrings() {
          cacheUserInfo();
          // Create a sorted set of the addresses
          TreeSet addressList = new TreeSet();
          try {
            if (iUserInfo != null) {
              // Get list of all children
              for (String lUser : iUserInfo.GetChildrenList()) {
                // Get info for child
                String email = (String) iUserInfo.GetChild(lUser, 47).GetDataOfChild("EMail", 47);
                if (email != null && email.length() > 0) {
                  addressList.add(email);
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }

          return (String[]) addressList.toArray(new String[0]);
        }

        /**
         * Returns the E-mail address for the specified user or null on error.
         *
         * @param user The user for which to get the E-mail address.
         * @return The E-mail address for the specified user or null on error.
         */
        public String getAddress(BG_TUserInfo user) {
          String result = null;
          cacheUserInfo();
          if (iUserInfo != null) {
            try {
              // Look up the user by its lowercase name
              String name = user.toString2().toLowerCase();
              result = (String) iUserInfo.GetChild(name).GetDataOfChild("EMail", 47);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          return result;
        }

        /**
         * Reads the user info from the config server if not read yet.
         */
        private void cacheUserInfo() {
          // Try to get user names via configserver
          if (iUserInfo == null) {
            try {
              iUserInfo = (BG_TTree) Finder.getConfigServer().Get("Users");
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }

      /**
       * Handles clicks on the address list button.
       */
      private class AddressListHandler implements ActionListener {

        AddressList iAddressList;

        /**
         * Creates and initialises the action listener.
         *
         * @param addressList The addres list to use.
         */
        AddressListHandler(AddressList addressList) {
          iAddressList = addressList;
        }

        /**
         * Shows the address list a modal dialog.
         *
         * @param event The action event.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
          BG_TStringBrowser browser = new BG_TStringBrowser(TestDialog.this, iAddressList.getMessage(),
            iAddressList.getAttributeName(), iAddressList.getStrings());
          browser.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
          browser.setLocationRelativeTo(null); //center on screen
          browser.setVisible(true);
          String[] values = browser.getStrings();
          if (values != null && values.length > 0) {
            iFrom.setText(values[0]);
          }
        }
      }
    }

    /**
     * Callback method to display the test dialog to try the new settings.
     */
    private class TestButtonActionHandler implements ActionListener {

      /**
       * Invoked when an action occurs of whatever kind. Opens a test dialog to
       * test the current input for this SMTP configuration.
       *
       * @param e The event that triggered this action.
       */
      @Override
      public void actionPerformed(ActionEvent e) {
        Window window = SwingUtilities.getWindowAncestor(ConfigPanel.this);
        TestDialog testDialog = new TestDialog(window);
        testDialog.setVisible(true);
      }
    }
  }

}
