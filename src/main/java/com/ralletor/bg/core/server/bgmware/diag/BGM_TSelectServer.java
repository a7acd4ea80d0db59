/*
 * Modal dialog for choosing or typing a server host, enabling tunnelling and entering credentials.
 * Confirming writes the tunnel choice to the bgm.usetunnel system property, which BGM_TMainPanel
 * reads when configuring mail. With tunnelling on, it requires a user name and password and logs
 * in through an A_TProxy before closing; a failed login logs out, reports the error and keeps the
 * dialog open. Callers read getHost and getLogonProxy afterwards, and cancel sets the host to
 * null.
 */
package com.ralletor.bg.core.server.bgmware.diag;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPasswordField;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.dorviza.server.auth.clt.A_TProxy;

import java.awt.Dimension;
import java.awt.Window;

import javax.swing.ComboBoxModel;
import javax.swing.JLabel;

@SuppressWarnings("serial")
public class BGM_TSelectServer extends BG_TOptionDialog
{

  static
  {
    Loc.addDatabase("bgm");
  }

  private BG_TTextField iUserName;
  private BG_TPasswordField iPassword;
  private BG_TComboBox<String> iHostsComboBox;
  private BG_TCheckBox	iTunnel;
  private String iHost;

  private A_TProxy iProxy;

  public BGM_TSelectServer(Window aWindow, ComboBoxModel<String> aModel)
  {
    super(aWindow);
    setModal(true);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setHeightForWidth(true);


    iUserName = new BG_TTextField(20);
    iPassword = new BG_TPasswordField(20);
    // Editable, so a host missing from the model can be typed in.
    iHostsComboBox = new BG_TComboBox(aModel);
    iHostsComboBox.setEditable(true);
    iTunnel = new BG_TCheckBox(Loc.translate("bgm.checkbox.tunnel"));
    // Starts from the property that yes() writes, so the previous choice carries over within the
    // same JVM.
    boolean usetunbel = "1".equals(System.getProperty("bgm.usetunnel"));
    iTunnel.setSelected(usetunbel);

    BG_TInfoPane tunnelinfo = new BG_TInfoPane(iTunnel, Loc.translate("bgm.info.tunnel"), BG_TInfoPane.ComponentPlacementPolicy.LEADING);

    BG_TParameterGroup parameterGroup = new BG_TParameterGroup(true);
    BG_TPageBox pagebox = new BG_TPageBox();
    pagebox.add(new BG_TParameterContainer(parameterGroup, iHostsComboBox, new JLabel(Loc.translate("bgm.cap.server")),1));
    pagebox.add(BG_TParameterSeparator.createGradientSeparator());
    pagebox.add(new BG_TParameterContainer(parameterGroup, tunnelinfo,null,1));
    pagebox.add(new BG_TParameterContainer(parameterGroup, iUserName, new JLabel(Loc.translate("bgm.cap.username")),1));
    pagebox.add(new BG_TParameterContainer(parameterGroup, iPassword, new JLabel(Loc.translate("bgm.cap.password")),1));

    setContent(pagebox);
    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);
    pack();
  }

  public String getHost()
  {
    return iHost;
  }

  public A_TProxy getLogonProxy()
  {
    return iProxy;
  }

  @Override
  public Dimension getPreferredSize()
  {
    Dimension d;
    d = super.getPreferredSize();
    // Only the width has a floor: a packed width of 380 becomes 450, and 520 stays 520.
    d.width = Math.max(d.width, 450);
    return d;
  }

  @Override
  public void yes()
  {
    // Commits pending edits so the fields below return what the user typed.
    BG_TSwingUtilities.commitWindow(this);

    String username = iUserName.getText();
    char passwd[] = iPassword.getPassword();

    String useserver = (String) iHostsComboBox.getSelectedItem();
    boolean tunnel = iTunnel.isSelected();
    // Written before validation, so a confirm that is rejected below still changes the setting.
    System.setProperty( "bgm.usetunnel", tunnel ? "1" : "0" );
    System.out.println( "Tunneling over https enabled: " + tunnel );

    // Set before the checks, so a rejected confirm leaves iHost holding the typed host.
    iHost = useserver;
    // Credentials are checked only when tunnelling; returning here keeps the dialog open.
    if ( tunnel && ( username.isEmpty() || passwd.length == 0 ) )
    {
      Msg.err(this,
              Loc.translate("bgm.message.autthenticationrequired"),
              Loc.translate("bgm.info.authenticationrequired"));
      return;
    }

    if ( tunnel )
    {
      iProxy = new A_TProxy( iHost );
      try
      {
        iProxy.login( username, passwd );
      }
      catch ( Exception e )
      {
        e.printStackTrace();
        // Cleanup failures are printed and do not replace the login error shown below.
        try
        {
          iProxy.logout();
          iProxy.CancelConnection();
          // iProxy becomes null only when both logout and CancelConnection complete without
          // throwing.
          iProxy = null;
        }
        catch ( Exception e2 )
        {
          e2.printStackTrace();
        }
        Msg.exerr(this,
                  Loc.translate("bgm.message.authenticationfailed"),
                  e.getLocalizedMessage(),
                  e);
        return;
      }
    }

    // Reached only without tunnelling or after a successful login.
    super.yes();
  }

  @Override
  public void cancel()
  {
    iHost = null;
    super.cancel();
  }
}
