/*
 * Wizard step that runs the container creation on a background thread and then advances the
 * wizard. Receiving a non-null info map through SetInfo starts the work at once: StartAction marks
 * the dialog busy, disables Next and starts ActionRunner, which calls the container server with
 * values from the map. Its reply, or an error reply built from a caught exception, is handed to
 * Finisher through SwingUtilities.invokeLater, so the map and Swing updates happen on the event
 * thread. Finisher stores Reply and Params in the map, re-enables Next and moves the wizard on.
 */
package com.ralletor.bg.core.server.containerserver.wizard.wizards;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TProgressBar;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class CW_TExecute extends CW_TContainerWizardComponent {
  private CW_TEnd iEndPanel;
  private BG_TProgressBar iProgressBar;
  /**
   * The heading text stays empty until a map arrives in SetInfo.
   */
  private JLabel iLab1 = new JLabel();

  CW_TExecute()
  {
    JLabel progLabel = new JLabel(Loc.translate("cw.exec.prog"));

    this.iProgressBar = new BG_TProgressBar();
    this.iProgressBar.setIndeterminate(true);

    setLayout(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();

    c.insets = new Insets(20, 20, 5, 20);
    c.weightx = 1.0D;
    // gridwidth 2 lets the label span both columns.
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridwidth = 2;
    add(this.iLab1, c);

    // Second row: the label goes in column 0 and the progress bar in column 1, reusing the same
    // constraints with a zero top inset.
    c.insets.top = 0;
    c.gridwidth = 1;
    c.gridy = 1;
    c.weightx = 0.0D;
    c.fill = GridBagConstraints.NONE;

    c.fill = GridBagConstraints.HORIZONTAL;
    // weighty 1 gives this row the spare height, keeping content at the top.
    c.anchor = GridBagConstraints.NORTHWEST;
    c.weighty = 1.0D;
    add(progLabel, c);

    c.weightx = 1.0D;
    c.gridx = 1;
    add(this.iProgressBar, c);
  }

  public void SetInfo(Map<String, Object> info) {
    super.SetInfo(info);

    // A null map leaves the step idle. Any non-null map starts a new run each time it is set.
    if (this.iInfo != null) {
      this.iLab1.setText(Loc.translate("cw.exec.joblab1"));

      StartAction();
    }
  }

  public void showWizardComponent() {
    // Adds the end panel only once; later shows reuse it until Remove clears the field.
    if (this.iEndPanel == null) {
      this.iEndPanel = new CW_TEnd();

      getWizard().addEndPanel(this.iEndPanel);
    }
  }

  public String getDescription() {
    return Loc.translate("cw.exec.desc");
  }

  public String getIconName() {
    return "conf_wizard_banner_logo";
  }

  public String getTitle() {
    return Loc.translate("cw.exec.title");
  }

  protected void StartAction() {
    BGUtilities.setGlobalBusyOn(getWizard().getContentPane());
    getWizard().setNextButtonEnabled(false);

    this.iProgressBar.setIndeterminate(true);

    // A daemon thread, so a server call that is still running does not keep the JVM from exiting.
    Thread t = new Thread(new ActionRunner(this.iInfo));
    t.setDaemon(true);
    t.start();
  }

  /**
   * Drops the end panel added by showWizardComponent, so a later show adds a fresh one.
   */
  protected void Remove() {
    if (this.iEndPanel != null) {
      getWizard().removeComponent(this.iEndPanel);
      this.iEndPanel = null;
    }
  }

  private class Finisher
    implements Runnable
  {
    private Map<String, Object> iReply;
    private Map<String, Object> iParams;

    public Finisher(Map<String, Object> reply, Map<String, Object> params)
    {
      this.iReply = reply;
      this.iParams = params;
    }

    public void run() {
      // Runs on the event thread. The results are stored only while the step still holds a map.
      if (CW_TExecute.this.iInfo != null) {
        CW_TExecute.this.iInfo.put("Reply", this.iReply);
        CW_TExecute.this.iInfo.put("Params", this.iParams);
      }

      CW_TExecute.this.iProgressBar.setIndeterminate(false);
      CW_TExecute.this.iProgressBar.setValue(100);
      CW_TExecute.this.getWizard().setNextButtonEnabled(true);

      BGUtilities.setGlobalBusyOff(CW_TExecute.this.getWizard()
        .getContentPane());
      // Advances only after the reply is stored, so steps that later receive the map find Reply
      // and Params in it.
      CW_TExecute.this.getWizard().next();
    }
  }

  private class ActionRunner
    implements Runnable
  {
    private Map<String, Object> iParams;

    public ActionRunner(Map<String, Object> params)
    {
      this.iParams = params;
    }

    public void run()
    {
      // Fallback reply. It stays in use when a server call throws, because the assignment never
      // happens, and it receives the error entries.
      Map reply = new Hashtable();

      CW_TProxy containerServer = Finder.getContainerServer();
      try
      {
        String jobType = (String)this.iParams.get("JobType");

        // A missing JobType makes equals throw, which the outer catch turns into a reply with
        // Result 24 and MoreInfo but no AddInfo. A missing SelectedDrive ends the same way.
        if (jobType.equals("Local")) {
          String name = (String)this.iParams.get("ContainerName");

          Map drive = (Map)this.iParams.get("SelectedDrive");

          String path = (String)drive.get("DriveLetter");
          String type = (String)drive.get("Type");
          try {
            reply = containerServer.AddLocal(name, path, type);
          }
          catch (Exception ex) {
            ex.printStackTrace();

            // On a server call failure the reply gets Result 24 and AddInfo 32, plus the exception
            // text.
            reply.put("Result", new BG_TUInt32(24L));
            reply.put("AddInfo", new BG_TUInt32(32L));
            reply.put("MoreInfo", ex.toString());
          }
        } else {
          // This branch reads the step's current map rather than the one captured when the thread
          // started.
          String compName = (String)CW_TExecute.this.iInfo.get("ComputerName");
          String container = (String)CW_TExecute.this.iInfo.get("ContainerName");
          String ip = (String)CW_TExecute.this.iInfo.get("SelectedNetwork");
          try {
            reply = containerServer.AddRemJob(compName, container, ip);
          }
          catch (Exception ex) {
            ex.printStackTrace();

            reply.put("Result", new BG_TUInt32(24L));
            reply.put("AddInfo", new BG_TUInt32(32L));
            reply.put("MoreInfo", ex.toString());
          }
        }

      }
      catch (Exception ex)
      {
        ex.printStackTrace();

        reply.put("Result", new BG_TUInt32(24L));
        reply.put("MoreInfo", ex.toString());
      }

      // Reached after success and after any caught exception; Finisher does the rest on the event
      // thread.
      SwingUtilities.invokeLater(new CW_TExecute.Finisher(reply, 
        this.iParams));
    }
  }
}
