/*
 * Lets the user bind up to two tickets to a job's template usage, each through a checkbox, a task
 * combo and a ticket combo held in a TPan. All controls read and write one shared
 * TGF_TSimpleOptionsModel under option keys ending in "1" or "2", and PCL1 routes every option
 * change to the matching TPan by that suffix. Init and SetTemplateJob load ticket names from a job
 * wrapper into both panels, and Save writes the selected ticket ids back and updates the job
 * through the job proxy. Only the first panel is added to the layout, but the second is still
 * loaded and saved.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobPanelComponent;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTicketComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITicketProxy;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TActions;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGF_TApplication;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PL_TTemplUsage extends PL_TJobPanelComponent implements BG_IFreeable {

  static {
    try {
      // Runs once per class load; any failure while adding the database is swallowed.
      Loc.addDatabase("fork");
    }
    catch(Throwable tr) {
    }
  }

  private TGF_TSimpleOptionsModel iTGFModel;
  private PCL1 iPCL1;
  private TPan iPan1,iPan2;

  public PL_TTemplUsage() {
    setOpaque(false);
    iTGFModel=new TGF_TSimpleOptionsModel();
    iPCL1=new PCL1();
    iTGFModel.addPropertyChangeListener(iPCL1);
    String[] folarr={"Folder","jobfolder"};
    Vector apps=new Vector(20);
    // apps and appsloc are parallel: appsloc holds the localized task name at the same index as
    // each action in apps.
    TGFS_TActions.CalculateAvailableActions(folarr,apps,true,true);
    String[] appsloc=new String[apps.size()];
    int i=0;
    Enumeration enu=apps.elements();
    while(enu.hasMoreElements()) {
      String task=(String)enu.nextElement();
      appsloc[i++]=TGFS_TActions.GetApplication(task).getLocalizedTaskName();
    }
    // build the ticket panels; only the first one is shown
    iPan1=new TPan("enabled1","ticket1","task1");
    JPanel p1=iPan1.Build(apps, appsloc, Loc.translate("p.lab.uttic1"));
    iPan2=new TPan("enabled2","ticket2","task2");
    iPan2.Build(apps, appsloc, Loc.translate("p.lab.uttic2"));
    // setting up layout
    GridBagConstraints gbc = new GridBagConstraints();
    this.setLayout(new GridBagLayout());
    // The bottom inset of 20 applies to every component added with these constraints.
    gbc.insets.bottom += 20;

    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridy = 0;
    add(p1,gbc);
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridy = 3;
    // The glue at gridy 3 has weighty 1, so it takes up the spare vertical space and keeps p1 at
    // the top.
    add(Box.createGlue(), gbc);
  }

  public void BGFree() {
    // Removes the listener so the options model stops forwarding events to the panels.
    iTGFModel.removePropertyChangeListener(iPCL1);
  }

  public String getName() {
    return Loc.translate("pl.name.UTEMPL");
  }

  public void SetTemplateJob(PL_TJobElement i_Job) {
    // A null template job leaves both panels unchanged.
    if(i_Job!=null)
      DoInit(i_Job.GetWrapper());
  }

  protected boolean IsValid() {
    return true;
  }

  public void Init() {
    // Unlike Save(), this assumes GetJob() is not null.
    DoInit(GetJob().GetWrapper());
  }

  private void DoInit(J_TJobWrapper w) {
    // A null wrapper loads both panels with no ticket.
    String tn1 = w!=null ? w.getUTemplTic1() : null;
    String tn2 = w!=null ? w.getUTemplTic2() : null;

    iPan1.DoInit(tn1);
    iPan2.DoInit(tn2);
  }

  public String Save() {
    PL_TJobElement je=GetJob();
    // Returning null is reported as a valid save.
    if(je==null)
      return null; // no elements: like valid
    J_TJobWrapper w = je.GetWrapper();
    if(w.getJID()==null)
      return null; // job without jid is not saved: like valid

    // Each panel returns its ticket id, or null when its checkbox is off.
    String templ1 = iPan1.Save();
    String templ2 = iPan2.Save();
    //save
    try {
      w.setUTemplTic1(templ1);
      w.setUTemplTic2(templ2);
      getProxyProvider().GetJobProxy().UpdateJob(w);
    }
    catch(Exception e) {
      e.printStackTrace();
      // Returns a localized error message that includes the exception text.
      return Loc.translate("pl.err.UPDATE_JOB",e.getMessage());
    }
    return null;
  }

  // inner classes
  private class PCL1 implements PropertyChangeListener {
    PCL1() {}

    public void propertyChange(PropertyChangeEvent i_Ev) {
      String n=i_Ev.getPropertyName();
      if(n==null)
        return;
      // For example, "enabled1", "ticket1" and "task1" reach iPan1, while "task2" or any other key
      // without that suffix reaches iPan2.
      if(n.endsWith("1"))
        iPan1.propertyChange(i_Ev);
      else
        iPan2.propertyChange(i_Ev);
    }
  }


  private class TPan {
    /**
     * Option keys for the enabled flag, the ticket id and the task, in that order.
     */
    private String iOpt1, iOpt2, iOpt3;
    private TGC_TComboBox iTaskCombo;
    private TGC_TTicketComboBox iTicketCombo;
    private TGC_TCheckBox iEnabledCB;
    private JLabel iTaskNameL, iTicketNameL;

    TPan(String i_TFGOpt1, String i_TGFOpt2, String i_TFGOpt3) {
      iOpt1=i_TFGOpt1;
      iOpt2=i_TGFOpt2;
      iOpt3=i_TFGOpt3;
    }

    private void DoInit(String i_TicketName) {
      TGFS_TTicketMonitor m=TGFS_TTicketMonitor.getRegisteredInstance(getProxyProvider());
      // A leading slash is stripped, so "/a/b" is looked up as "a/b".
      if(i_TicketName!=null && i_TicketName.startsWith("/"))
        i_TicketName = i_TicketName.substring(1);
      TGFS_ITicketProxy t=m.getTicketProxy(i_TicketName);
      // A warning is shown only for a non-empty name with no matching ticket proxy; a null or
      // empty name is silent.
      if(t==null && i_TicketName!=null && i_TicketName.length()>0) {
        String msg=TGFS_TTicket.ShortTicketName(i_TicketName);
        String task=TGFS_TTicket.TaskNameFromTicketName(i_TicketName);
        TGF_TApplication app=TGFS_TActions.GetApplication(task);
        String taskname=app==null?task:app.getLocalizedTaskName();
        Msg.warning(PL_TTemplUsage.this,"p.warning.TicketNotFound",new Object[]{msg,taskname});
      }
      // Without a ticket, the task falls back to "swft"; the enabled option then becomes false and
      // the ticket option null.
      String task=t==null?"swft":t.getTask().getID();
      iTicketCombo.start(m,task);
      iTGFModel.setOption(iOpt1,t!=null);
      iTGFModel.setOption(iOpt2,t==null?null:t.getID());
      iTGFModel.setOption(iOpt3,task);
      // The controls are refreshed from the model, and checkOptions then syncs their enabled state
      // with the checkbox.
      iEnabledCB.update();
      iTaskCombo.update();
      iTicketCombo.update();
      checkOptions();
    }

    private void checkOptions() {
      boolean e=iEnabledCB.isSelected();
      // The task and ticket controls and their labels follow the checkbox state.
      iTaskCombo.setEnabled(e);
      iTaskNameL.setEnabled(e);
      iTicketCombo.setEnabled(e);
      iTicketNameL.setEnabled(e);
    }

    // option change forwarded from the options model
    void propertyChange(PropertyChangeEvent i_Ev) {
      String n=i_Ev.getPropertyName();
      if(n==null)
        return;
      if(n.startsWith("task")) {
        // A task change restricts the ticket combo to that task before refreshing it.
        iTicketCombo.setTaskName((String)i_Ev.getNewValue());
        iTicketCombo.update();
      }
      else if(n.startsWith("enabled")) {
        checkOptions();
      }
    }

    // options are created within this function
    private JPanel Build(Vector i_AppTaskNames, String[] i_AppTaskNamesLoc, String i_Title) {
      // one entry
      iTaskNameL = new JLabel(Loc.translate("p.lab.tsk"));
      iTicketNameL = new JLabel(Loc.translate("p.lab.tic"));
      iEnabledCB = new TGC_TCheckBox(iTGFModel, i_Title, iOpt1);
      iTaskCombo = new TGC_TComboBox(iTGFModel, iOpt3, i_AppTaskNames, i_AppTaskNamesLoc);
      iTicketCombo = new TGC_TTicketComboBox(iTGFModel, iOpt2);

      JPanel p = new JPanel(new GridBagLayout());
      p.setOpaque(false);
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets.left+=4;
      gbc.insets.top+=4;
      gbc.anchor=GridBagConstraints.EAST;
      gbc.gridx=0; gbc.gridy=1;
      p.add(iTaskNameL, gbc);
      gbc.gridy=2;
      p.add(iTicketNameL, gbc);
      gbc.insets.right+=4;
      gbc.weightx=1.0;
      gbc.fill=GridBagConstraints.HORIZONTAL;
      gbc.gridx=1;gbc.gridy=1;
      p.add(iTaskCombo, gbc);
      gbc.gridy=2;
      p.add(iTicketCombo, gbc);
      gbc.gridwidth=2;
      gbc.insets.top += 10;
      gbc.insets.bottom += 10;
      gbc.gridy=0; gbc.gridx=0;
      p.add(iEnabledCB, gbc);
      return p;
    }

    private String Save() {
      String ticname = null;
      // The ticket id is returned only when the enabled option is true; otherwise the result is
      // null.
      if((Boolean)iTGFModel.getOption(iOpt1))
        ticname = (String)iTGFModel.getOption(iOpt2);
      return ticname;
    }
  }
}
