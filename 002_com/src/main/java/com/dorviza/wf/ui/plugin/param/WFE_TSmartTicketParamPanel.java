/*
 * Swing panel that edits a workflow node's ticket spec as a task name, a short ticket name and a
 * job flag. setWFNode splits the node's spec into these three values and puts them in a shared
 * options model, which both editing components read and write by key. notifyOK reads the same keys
 * back, builds a full ticket name and stores it on the node only when task and ticket are both
 * non-empty. setWFNode must run before notifyOK, which writes to the node that setWFNode keeps.
 */
package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartTicketName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.plugin.model.WFE_ITicketSpec;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class WFE_TSmartTicketParamPanel extends WFE_TBSAbstractParamPanel
{
    /**
     * Loads the "fork" localization database once, when the class loads, so the "frk." keys below
     * can translate; a failure is only printed.
     */
    static
    {
      try
      {
        Loc.addDatabase("fork");
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // constructor
    public WFE_TSmartTicketParamPanel()
    {
      // Field initializers run before this body, so iTGFModel already exists when build hands it
      // to the components.
      build();
    }

    // overrides
    public void dispose()
    {
    }

    public boolean notifyCancel()
    {
      return true;
    }

    public boolean notifyOK()
    {
      String ticket = createTicketSpec();
      if (ticket != null)
      {
        iCanvasModel.setTicketSpec(ticket);
      }
      // A false result means the node keeps its old spec.
      return (ticket != null);
    }

    public void setWFNode(WFE_TWFNode node)
    {
      super.setWFNode(node);
      // The node must implement WFE_ITicketSpec, or this cast throws.
      iCanvasModel = (WFE_ITicketSpec) node;
      // A template failure is only printed, and the fields are still filled below.
      try
      {
        T_TName tname = CreateTName();
        iSNTaskName.setTemplate(tname);
        iSmartTicketName.setTemplate(tname);
      } catch (Exception e)
      {
        e.printStackTrace();
      }
      String tname = null;
      String task = null;
      int isJob = 0;
      String ticketSpec = iCanvasModel.getTicketSpec();
      if (ticketSpec != null)
      {
        task = TGFS_TTicket.TaskNameFromTicketName(ticketSpec);
        tname = TGFS_TTicket.ShortTicketName(ticketSpec);
        String jname = TGFS_TTicket.JobFolderFromTicketName(ticketSpec);
        // The job flag becomes 1 only when the spec yields a job folder name.
        isJob = (jname != null) ? 1 : 0;
      }
      if (tname == null)
        tname = "";
      // A fixed task name is used only when the spec gave no task.
      if (task == null)
      {
        task = "";
        if (iCanvasModel.hasFixedTaskName())
        {
          task = iCanvasModel.getFixedTaskName();
        }
      }
      iTGFModel.setOption("task", task);
      iTGFModel.setOption("ticket", tname);
      iTGFModel.setOption("job", (isJob != 0) ? Boolean.TRUE : Boolean.FALSE);
      iSNTaskName.update();
      iSmartTicketName.update();
      // With a fixed task name, the task section is hidden and the ticket component loses its
      // border.
      iTaskTypePanel.setVisible(!iCanvasModel.hasFixedTaskName());
      if (iCanvasModel.hasFixedTaskName())
      {
        iSmartTicketName.setBorder(null);
      }
    }

    // implementation
    private void build()
    {
      iSNTaskName = new TGC_TTemplateText(true, iTGFModel, "task");
      JLabel radio = new JLabel(Loc.translate("frk.radio.smartnames"));
      iTaskTypePanel = new JPanel(new GridBagLayout());
      iTaskTypePanel.setBorder(new TitledBorder(Loc.translate("frk.tit.tasktype")));
      GridBagConstraints c = new GridBagConstraints();
      c.weightx = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridy = 0;
      iTaskTypePanel.add(radio, c);
      // Only the task text field gets the 10-pixel right inset.
      c.insets = new Insets(0, 0, 0, 10);
      c.gridy = 1;
      iTaskTypePanel.add(iSNTaskName, c);
      iSmartTicketName = new TGC_TSmartTicketName(iTGFModel, "ticket", "job");
      JPanel mainPanel = new JPanel(new GridBagLayout());
      c = new GridBagConstraints();
      c.insets = new Insets(0, 0, 0, 0);
      c.anchor = GridBagConstraints.NORTHWEST;
      c.weightx = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridy = 0;
      mainPanel.add(iTaskTypePanel, c);
      // GridBagLayout keeps its own copy of the constraints, so this change affects only the
      // ticket component, which gets a 6-pixel top gap and all extra height.
      c.insets.top = 6;
      c.weighty = 1.0;
      c.gridy = 1;
      mainPanel.add(iSmartTicketName, c);
      setLayout(new BorderLayout());
      add(mainPanel, BorderLayout.CENTER);
    }

    private String createTicketSpec()
    {
      String task = (String) iTGFModel.getOption("task");
      String ticket = (String) iTGFModel.getOption("ticket");
      Boolean isJob = (Boolean) iTGFModel.getOption("job");
      // An empty or missing task or ticket shows an error and builds nothing.
      if (task == null || task.length() == 0 || ticket == null || ticket.length() == 0)
      {
        Msg.error(this, Loc.translate("frk.err.select"));
        return null;
      }
      // For example, a true job flag passes "" as the first argument and a false one passes null.
      return TGFS_TTicket.MakeFullTicketName(isJob.booleanValue() ? "" : null, task, ticket);
    }

    // attributes
    private WFE_ITicketSpec iCanvasModel;
    private TGF_IOptions iTGFModel = CreateTGFOptionsModel();
    private TGC_TTemplateText iSNTaskName;
    private TGC_TSmartTicketName iSmartTicketName;
    private JPanel iTaskTypePanel;
}
