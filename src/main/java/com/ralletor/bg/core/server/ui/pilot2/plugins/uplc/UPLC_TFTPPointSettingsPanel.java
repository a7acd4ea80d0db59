/*
 * Edits an FTP point: server, credentials, folder, advanced options, customer and a set of
 * connection flags. The flags are packed into the point's opt1 as a fixed-position string built on
 * the template FI0001. Index 1 holds the file transfer mode, and indexes 2, 3 and 4 hold the
 * passive, secure and UTF-8 flags as '0' or '1'. setPoint unpacks opt1 through the four reading
 * helpers, getPoint packs it again with getOpt1, and isValidPoint checks the required fields in
 * order.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TPasswordField;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.buc.clt.BUC_TPoint;
import com.dorviza.utl.ftp.F_TSrvInfo;

import java.util.Date;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

public class UPLC_TFTPPointSettingsPanel extends UPLC_TAbstractPointSettingsPanel {
  
  private BUC_TPoint iPoint;
  /**
   * Holds F_TSrvInfo.sFileTrfModeVal in order, while the combo shows sFileTrfModeLoc. The two are
   * matched by index, so both arrays must have the same length and order.
   */
  private final Vector<String> iFileTransferModes = new Vector<String>();
  
  private BG_TCheckBox iSecureMode;
  private BG_TCheckBox iPassiveMode;
  private BG_TCheckBox iUtf8Encoded;
  private BG_TTextField iAdvancedOptions;
  private BG_TComboBox<String> iFileTransferMode;
  private BG_TTextField iFolder;
  private BG_TTextField iServer;
  private BG_TTextField iUserName;
  private BG_TPasswordField iPassword;

  public UPLC_TFTPPointSettingsPanel(PL_TProxyProvider aProxyProvider, BG_TParameterGroup aParameterGroup) {
    super(aProxyProvider);
    // Filled before build, so every combo index maps to a value from the start.
    for (int i = 0; i < F_TSrvInfo.sFileTrfModeVal.length; i++) {
      iFileTransferModes.add(F_TSrvInfo.sFileTrfModeVal[i]);
    }
    
    build(aParameterGroup);
  }

  public void setPoint(BUC_TPoint aPoint) {
    iPoint = aPoint;
    
    if (aPoint != null) {
      // first retrieve all the values from opt1 of the Connection Info
      String filetransfermode= getFileTransferMode(aPoint);
      boolean isPassiveMode= isPassiveMode(aPoint);
      boolean isSecureMode= isSecureMode(aPoint);
      boolean isUtf8Encoded= isUtf8Encoded(aPoint);
      
      // now fill in the values in the UI
      iServer.setText(aPoint.getHost());
      // indexOf compares whole strings, so the stored one-character mode is found only if a value
      // equals it exactly; otherwise the index passed is -1.
      iFileTransferMode.setSelectedIndex(iFileTransferModes.indexOf(filetransfermode));
      iPassiveMode.setSelected(isPassiveMode);
      iSecureMode.setSelected(isSecureMode);
      iUtf8Encoded.setSelected(isUtf8Encoded);
      iAdvancedOptions.setText(aPoint.getOpt3());
      iUserName.setText(aPoint.getUser());
      iPassword.setText(aPoint.getPassword());
      iFolder.setText(aPoint.getOpt2());
      getCustomerSelector().setSelectedCustomer(aPoint.getCustomerId());
    } else {
      // first retrieve the default values
      String filetransfermode= getFileTransferMode(null);
      boolean isPassiveMode= isPassiveMode(null);
      boolean isSecureMode= isSecureMode(null);
      boolean isUtf8Encoded= isUtf8Encoded(null);
      
      // now fill in the default values now in the ui (empty text fields and correct defaults for combo/checkbox)
      iServer.setText(null);
      iFileTransferMode.setSelectedIndex(iFileTransferModes.indexOf(filetransfermode));
      iPassiveMode.setSelected(isPassiveMode);
      iSecureMode.setSelected(isSecureMode);
      iUtf8Encoded.setSelected(isUtf8Encoded);
      iAdvancedOptions.setText(null);
      iUserName.setText(null);
      iPassword.setText(null);
      iFolder.setText(null);
      getCustomerSelector().setSelectedCustomer(null);
    }
  }

  public BUC_TPoint getPoint() {
    if (iPoint == null) {
      iPoint = new BUC_TPoint();
      iPoint.setProtocol("FTP");
      iPoint.setCreationDate(new Date());
      iPoint.setActive("Y");
    }
    
    iPoint.setHost(iServer.getText());
    iPoint.setUser(iUserName.getText());
    // The password is copied from the field's char array into a String on the point.
    iPoint.setPassword(new String(iPassword.getPassword()));
    iPoint.setCustomerId(getCustomerSelector().getSelectedCustomer());
    // Rebuilt from the current combo and checkboxes on each call, so every other character of a
    // previously stored opt1 is replaced by the template's.
    iPoint.setOpt1(getOpt1()); // Connectioninfo
    iPoint.setOpt2(iFolder.getText()); // Folder
    iPoint.setOpt3(iAdvancedOptions.getText()); // AdditionalInfo
    
    return iPoint;
  }

  public boolean isValidPoint() {
    // Checks server, user name, password and folder in that order and stops at the first empty
    // one, showing a warning and focusing that field. Advanced options and customer are optional.
    boolean isValid = true;
    if (iServer.getText() != null && !iServer.getText().isEmpty()) {
      if (iUserName.getText() != null && !iUserName.getText().isEmpty()) {
        if (iPassword.getPassword() != null && !(iPassword.getPassword().length == 0)) {
          if (iFolder.getText() != null && !iFolder.getText().isEmpty()) {
            // all conditions fulfilled : return true
          } else {
            Msg.warning(this, "upl.point.ftp.folder.notfilledin.message");
            iFolder.requestFocusInWindow();
            isValid = false;
          }
        } else {
          Msg.warning(this, "upl.point.ftp.password.notfilledin.message");
          iPassword.requestFocusInWindow();
          isValid = false;
        }
      } else {
        Msg.warning(this, "upl.point.ftp.username.notfilledin.message");
        iUserName.requestFocusInWindow();
        isValid = false;
      }
    } else {
      Msg.warning(this, "upl.point.ftp.server.notfilledin.message");
      iServer.requestFocusInWindow();
      isValid = false;
    }
    return isValid;
  }

  private void build(BG_TParameterGroup aParameterGroup) {
    iServer = new BG_TTextField(25);
    
    iFileTransferMode = new BG_TComboBox<String>();
    // Items are added in array order, so each combo index matches the same index in
    // iFileTransferModes.
    for (int i = 0; i < F_TSrvInfo.sFileTrfModeLoc.length; i++) {
      iFileTransferMode.addItem(F_TSrvInfo.sFileTrfModeLoc[i]);
    }
    
    iPassiveMode = new BG_TCheckBox(Loc.translate("upl.point.ftp.connectionmode.passive"));
    iPassiveMode.setOpaque(false);
    iSecureMode = new BG_TCheckBox(Loc.translate("upl.point.ftp.connectionmode.secure"));
    iSecureMode.setOpaque(false);
    iUtf8Encoded = new BG_TCheckBox(Loc.translate("upl.point.ftp.connectionmode.utf8"));
    iUtf8Encoded.setOpaque(false);
    iAdvancedOptions = new BG_TTextField(25);
    iUserName = new BG_TTextField(25);
    iPassword = new BG_TPasswordField(25);
    iFolder = new BG_TTextField(25);
   
    // Help texts shown in their own unlabeled rows below the advanced options and folder fields.
    BG_TInfoTextArea folder= new BG_TInfoTextArea(Loc.translate("upl.point.ftp.folder.info"));
    BG_TInfoTextArea advancedOptions= new BG_TInfoTextArea(Loc.translate("upl.point.ftp.advancedoptions.info"));
    
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(new BG_TParameterContainer(aParameterGroup, iServer, new JLabel(Loc.translate("upl.point.ftp.server")), 1));
    add(new BG_TParameterContainer(aParameterGroup, iFileTransferMode, new JLabel(Loc.translate("upl.point.ftp.filetransfer"))));
    add(new BG_TParameterContainer(aParameterGroup, iPassiveMode, new JLabel(Loc.translate("upl.point.ftp.connectionmode"))));
    add(new BG_TParameterContainer(aParameterGroup, iSecureMode));
    add(new BG_TParameterContainer(aParameterGroup, iUtf8Encoded));
    add(new BG_TParameterContainer(aParameterGroup, iAdvancedOptions, new JLabel(Loc.translate("upl.point.ftp.advancedoptions")), 1));
    add(new BG_TParameterContainer(aParameterGroup, advancedOptions, null, 1));
    add(BG_TParameterSeparator.createGradientSeparator());
    add(new BG_TParameterContainer(aParameterGroup, iUserName, new JLabel(Loc.translate("upl.point.ftp.username")), 1));
    add(new BG_TParameterContainer(aParameterGroup, iPassword, new JLabel(Loc.translate("upl.point.ftp.password")), 1));
    add(new BG_TParameterContainer(aParameterGroup, iFolder, new JLabel(Loc.translate("upl.point.ftp.folder")), 1));
    add(new BG_TParameterContainer(aParameterGroup, folder, null, 1));
    add(BG_TParameterSeparator.createGradientSeparator());
    add(new BG_TParameterContainer(aParameterGroup, getCustomerSelector(), new JLabel(Loc.translate("upl.point.ftp.customer")), 1));
  }

  private String getFileTransferMode(BUC_TPoint aPoint) {
    String connectionInfo = (aPoint != null && aPoint.getOpt1() !=null) ? aPoint.getOpt1() : "FI0001";
    return connectionInfo.substring(1, 2);
  }

  private boolean isPassiveMode(BUC_TPoint aPoint) {
    String connectionInfo = (aPoint != null && aPoint.getOpt1() !=null) ? aPoint.getOpt1() : "FI0001";
    char passiveMode = connectionInfo.charAt(2);
    // Any character other than '0' counts as set, and the template gives false. opt1 must hold at
    // least three characters here.
    return (passiveMode == '0')?Boolean.FALSE:Boolean.TRUE;
  }
  
  private boolean isSecureMode(BUC_TPoint aPoint) {
    String connectionInfo = (aPoint != null && aPoint.getOpt1() !=null) ? aPoint.getOpt1() : "FI0001";
    char secureMode = connectionInfo.charAt(3);
    return (secureMode == '0')?Boolean.FALSE:Boolean.TRUE;
  }  

  private boolean isUtf8Encoded(BUC_TPoint aPoint) {
    String connectionInfo = (aPoint != null && aPoint.getOpt1() !=null) ? aPoint.getOpt1() : "FI0001";
    int len= connectionInfo.length();
    // Unlike the other helpers, this one tolerates a short opt1: with FI01, length 4, the template
    // is used and the result is false.
    if (4 >= len){ // too short to hold the UTF-8 flag: fall back to the default
      connectionInfo = "FI0001";
    }
    char utf8Encoded = connectionInfo.charAt(4);
    return (utf8Encoded == '0')?Boolean.FALSE:Boolean.TRUE;
  }  

  /** @return the opt1 connection info built from the current settings */
  private String getOpt1() {
    String connectionInfo = "FI0001";
    char[] cArray = connectionInfo.toCharArray();
    // Only the first character of the selected mode value is stored. A valid selected index is
    // required, since get(-1) throws.
    cArray[1] = iFileTransferModes.get(iFileTransferMode.getSelectedIndex()).charAt(0);
    cArray[2] = iPassiveMode.isSelected() ?'1' : '0';
    cArray[3] = iSecureMode.isSelected() ?'1' : '0';
    cArray[4] = iUtf8Encoded.isSelected() ?'1' : '0';
    // With a mode value starting with X, passive and UTF-8 on and secure off, the result is
    // FX1011. The last character always stays as in the template.
    return new String(cArray);
  }

}
