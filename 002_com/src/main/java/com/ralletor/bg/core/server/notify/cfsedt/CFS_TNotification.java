/*
 * Groups the notification plug-ins under one translated caption. The rules plug-in comes first and
 * the text notification plug-in second. Its own panel shows only an icon, built on the first
 * request and dropped by BGFree, so a later request builds it again.
 */
package com.ralletor.bg.core.server.notify.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultGroupPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * PlugIn to configure the notifications.
 */
public class CFS_TNotification extends CFS_TDefaultGroupPlugIn
{
  private JPanel iPanel;

  /**
   * Loads the localization database before the constructor translates its caption; a failure is
   * only printed, so the class still loads.
   */
  static
  {
    try
    {
      Loc.addDatabase("cfstxtntf");
    }
    catch(Exception ignored)
    {
      ignored.printStackTrace();
    }
  }

  public CFS_TNotification()
  {
    super(Loc.translate("cfstxtntf.cap.notif"));

    // Positions 0 and 1 fix the order of the two child plug-ins within the group.
    insert(new CFS_TRules(),      0);
    insert(new CFS_TTextNotif(), 1);
  }

  @Override
  public String GetLicense()
  {
    return "flnotif";
  }
  
  public CFS_IPlugIn.AccessLevel GetAccessLevel()
  {
    return AccessLevel.ADMIN;
  }

  /**
   * Return a reference to the panel.
   * @return the config panel of this plug-in
   */
  public JPanel GetConfigPanel()
  {
    if (iPanel == null)
      iPanel = createConfigPanel();
    return iPanel;
  }

  @Override
  public void BGFree()
  {
    iPanel = null;
  }

  /**
   * Builds the contents of the panel.
   *
   * @return the config panel
   */
  private JPanel createConfigPanel()
  {
    JPanel pesPlaces = new JPanel(new BorderLayout());
    pesPlaces.setOpaque(false);

    BG_TImageIcon icon = new BG_TImageIcon("notification");
    pesPlaces.add("Center", new JLabel(icon));

    return pesPlaces;
  }
}
