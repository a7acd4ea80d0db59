/*
 * Configuration panel for the element server's job database. It adds a maintenance tab, with a
 * remove jobs group, to the default tab pane of DB_TCFG. One listener handles two buttons. "sync"
 * consolidates and restarts the server with a sanity check. "cdj" asks for confirmation, then
 * sends a "job"/"cdj" request and reports how many entries came back.
 */
package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TCFG;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class ELM_TDBCFG extends DB_TCFG
{
  /**
   * Runs once when the class loads. A failure is only printed and does not stop the class from
   * loading.
   */
  static
  {
    try
    {
      Loc.addDatabase("cfshis");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }


  public ELM_TDBCFG()
  {
    super("Servers/ElemServer/Properties/elm.resource.database", "Jobs");
  }


  protected JPanel CreateConfigPanel()
  {
    // The maintenance tab is appended after the default tabs.
    JTabbedPane tabs = CreateDefaultTabPane();

    JPanel maint = CreateMaintenancePanel();
    tabs.addTab(Loc.translate("cfshis.tab.mnt"), null, maint);

    JPanel pnl = new JPanel(new BorderLayout());
    pnl.setOpaque(false);
    pnl.add("Center", tabs);

    // BindButtons
    AL1 sAL1 = new AL1();
    // iDropBtn is created in CreateMaintenancePanel, so that call must come before this binding or
    // addActionListener would hit a null.
    iSyncBtn.addActionListener(sAL1);
    iSyncBtn.setActionCommand("sync");
    iDropBtn.addActionListener(sAL1);
    iDropBtn.setActionCommand("cdj");

    return pnl;
  }


  private JPanel CreateMaintenancePanel()
  {
    BG_TGroup jobDel = new BG_TGroup("cfsjob.cap.dj");

    JLabel desc1 = new JLabel(Loc.translate("cfsjob.cap.desc1"));
    iDropBtn = new JButton(Loc.translate("cfsjob.cap.rem"));

    jobDel.setLayout(new GridBagLayout());
    GridBagConstraints sGBC = new GridBagConstraints();

    // One constraints object is reused. The button at gridy 1 gets only the insets. weightx, fill
    // and anchor are set afterwards for the label at gridy 0, so the label spans the row above the
    // button.
    sGBC.insets.bottom += 10;
    sGBC.insets.left += 5;

    sGBC.gridy = 1;
    jobDel.add(iDropBtn, sGBC);

    sGBC.weightx = 1.0;
    sGBC.fill = GridBagConstraints.HORIZONTAL;
    sGBC.anchor = GridBagConstraints.WEST;

    sGBC.gridy = 0;
    jobDel.add(desc1, sGBC);

    // A fresh constraints object keeps the earlier insets and anchor out of the outer layout.
    GridBagLayout sGBL = new GridBagLayout();
    sGBC = new GridBagConstraints();
    JPanel maint = new JPanel(sGBL);
    maint.setOpaque(false);
    maint.setBorder(new EmptyBorder(10, 10, 10, 10));

    sGBC.gridx = 0;
    sGBC.gridy = 0;
    sGBC.weightx = 1.0;
    sGBC.fill = GridBagConstraints.HORIZONTAL;
    sGBL.setConstraints(jobDel, sGBC);
    maint.add(jobDel);

    // Glue to keep the group at the top of the panel
    sGBC.gridy = 1;
    sGBC.weighty = 1.0;
    sGBC.fill = GridBagConstraints.BOTH;
    maint.add(Box.createGlue(), sGBC);
    return maint;
  }


  private class AL1 implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      String action = e.getActionCommand();

      try
      {
        // Busy is switched off in the finally block, so the indicator is cleared even if
        // Consolidate or the request throws.
        BGUtilities.setGlobalBusyOn(iPanel);
        Consolidate();

        // Any command other than "sync" or "cdj" does nothing beyond Consolidate.
        if (action.equals("sync"))
          RestartServer(iSrvName, ELM_IIF.sStopIt, ELM_IIF.sSanityCheck);
        else if (action.equals("cdj"))
          if (Msg.yesno(iDropBtn, "cfsjob.cap.cleanconfirm", null, 1) == Msg.YES)
          {
            try
            {
              // A new client is opened for each clean request rather than reusing a stored one.
              BGM_TClient srv = new BGM_TClient(Finder.getHost(), iSrvName);
              Hashtable param = new Hashtable(4);
              param.put(ELM_IIF.sElemTypKey, "job");
              param.put(ELM_IIF.sMeth, "cdj");
              Vector result = (Vector) srv.RPC(0, param);
              // The size of the returned Vector is the count shown in the success message.
              Msg.info(iDropBtn, Loc.translate("cfsjob.cap.cdjok", "" + result.size()));
            }
            catch (Exception e2)
            {
              String err = e2.getMessage();
              // Falls back to toString when the exception has no message, so the error dialog
              // always has text.
              if (err == null) err = e2.toString();
              e2.printStackTrace();
              Msg.error(iDropBtn, "cfsjob.exc.cdj", err);
            }
          }
      }
      catch (Exception e2)
      {
        // Exceptions from Consolidate or RestartServer are only printed; the user sees no dialog
        // for them.
        e2.printStackTrace();
      }
      finally
      {
        BGUtilities.setGlobalBusyOff(iPanel);
      }
    }
  }

  /**
   * Used both for RestartServer and for the client in the clean request.
   */
  private String           iSrvName = ELM_IIF.sServerName;

  private JButton          iDropBtn;
}
