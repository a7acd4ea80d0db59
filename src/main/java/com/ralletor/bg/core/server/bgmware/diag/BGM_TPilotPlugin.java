/*
 * Adapts the diagnostic main panel to the pilot plugin contract. init caches the host from the
 * frame context, and getPanel builds and initialises the panel on first request. show starts the
 * panel; destroy stops it and the mail send manager, then frees the frame's root pane or the
 * panel's parent. The calls must follow that order, because getPanel needs the cached host and
 * show, destroy and getToolMenus work on the panel that getPanel created.
 */
package com.ralletor.bg.core.server.bgmware.diag;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.mail.M_TMailSendMgr;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class BGM_TPilotPlugin extends PL_IPlugin
{

  /**
   * Loads the bgm translations at class load, before any panel text is translated.
   */
  static
  {
    Loc.addDatabase("bgm");
  }

  // =============================================================================== //
  // 				M E M B E R - V A R I A B L E S
  // =============================================================================== //
  private BGM_TMainPanel iMainPanel;

  // -- cached data ------------------------------------------------------- //
  private String iHost;

  // =============================================================================== //
  // 				M A I N		M E T H O D S
  // =============================================================================== //
  @Override
  public void show()
  {
    if (iMainPanel != null)
    {
      // Passes false, so the panel never makes the frame visible from here.
      iMainPanel.start(false);
    }
  }

  @Override
  public void hide()
  {
  }

  @Override
  public void init(PL_IFrameContext aContext)
  {
    iHost = aContext.GetProxyProvider().GetHost();
  }

  @Override
  public JPanel getPanel()
  {
    if (iMainPanel == null)
    {
      iMainPanel = new BGM_TMainPanel(iHost);
      iMainPanel.init();
    }

    return iMainPanel;
  }

  @Override
  public void destroy()
  {
    System.out.println("BGM_TPilotPlugIn:destroy");

    if (iMainPanel != null)
    {
      iMainPanel.Stop();
      M_TMailSendMgr.StopIt();

      JFrame frame = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, iMainPanel);
      if (frame != null)
      {
        BG_TFree.BGFree(frame.getRootPane());
      }
      else
      {
        BG_TFree.BGFree(iMainPanel.getParent());
      }
    }

    // Cleared, so a later getPanel builds a fresh panel.
    iMainPanel = null;
  }

  @Override
  public JMenu[] getToolMenus()
  {
    return iMainPanel.GetJMenus(false);
  }

  @Override
  public boolean usePanelBorder()
  {
    return false;
  }

  @Override
  public Dimension getDialogSize()
  {
    return new Dimension(800, 400);
  }
}
