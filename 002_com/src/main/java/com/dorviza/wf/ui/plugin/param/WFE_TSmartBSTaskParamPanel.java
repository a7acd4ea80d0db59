/*
 * Edits a node's ticket spec as three options, "task", "ticket" and "job", held in a TGF options
 * model that both controls are bound to. setWFNode splits the node's spec into those options and
 * refreshes the controls. notifyOK checks them and joins them back with MakeFullTicketName, adding
 * "!!!" after the task name so a later setWFNode can split the spec again. The controls are built
 * once in the constructor and get a fresh template on each setWFNode.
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
import com.dorviza.wf.ui.plugin.model.WFE_TSmartBSTask;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Panel for the WFE_TSmartBSTask node
 */
public class WFE_TSmartBSTaskParamPanel extends WFE_TBSAbstractParamPanel
{
	// Load the localization database 'fork' if it is available; failures are ignored.
	static
	{
		try
		{
			Loc.addDatabase("fork");
		}
		catch (Throwable t)
		{
			// ignore
		}
	}

	private WFE_TSmartBSTask iCanvasModel;
	/**
	 * Shared by both controls; the task field writes "task", and the ticket control writes
	 * "ticket" and "job".
	 */
	private TGF_IOptions	 iTGFModel;
	private TGC_TTemplateText iSNTaskName;
	private TGC_TSmartTicketName iSmartTicketName;

	public WFE_TSmartBSTaskParamPanel()
	{
	    iTGFModel = CreateTGFOptionsModel();
	    Build();
	}

	public void dispose()
	{
		// nothing to do
	}

	public boolean notifyCancel()
	{
		return true;
	}

	public boolean notifyOK()
	{
	    String ticketName = ConstructResult();
	    // A null result means an error message was already shown; the node is left unchanged and
	    // false is returned.
	    if (ticketName != null)
		iCanvasModel.setTicketSpec(ticketName);
	    return (ticketName != null);
	}

	public void setWFNode(WFE_TWFNode theCanvasModel)
	{
		super.setWFNode(theCanvasModel);
		iCanvasModel = (WFE_TSmartBSTask)theCanvasModel;
		// If the template cannot be built, the error is printed and the controls keep their
		// earlier template.
		try
		{
			T_TName tmplName = CreateTName();
			iSNTaskName.setTemplate(tmplName);
			iSmartTicketName.setTemplate(tmplName);
		}
		catch (Throwable error)
		{
			error.printStackTrace();
		}
		String ticketName = null;
		String taskName = null;
		boolean shouldBeJT = false;

		String currentTicket = iCanvasModel.getTicketSpec();
		// A null or empty spec leaves the task and ticket empty and the job flag false.
		if (currentTicket != null && currentTicket.length() > 0)
		{
			String jobFolder = TGFS_TTicket.JobFolderFromTicketName(currentTicket);
			// The job flag is true whenever a job folder can be taken from the spec.
			shouldBeJT = (jobFolder != null);
			int index = currentTicket.indexOf("!!!");
			// Without the "!!!" separator, the TGFS_TTicket helpers split the spec.
			if (index < 0)
			{
				taskName   = TGFS_TTicket.TaskNameFromTicketName(currentTicket);
				ticketName = TGFS_TTicket.ShortTicketName(currentTicket);
			}
			else
			{
				int start = shouldBeJT
					?( "jft://".length()+jobFolder.length()+"/".length())
					:0;
				taskName   = currentTicket.substring(start, index);
				ticketName = currentTicket.substring(index+1+"!!!".length());
			}
		}
		// Empty strings are used so the options never hold null for task or ticket.
		if (ticketName == null)
			ticketName = "";
		if (taskName == null)
			taskName = "";
		iTGFModel.setOption("task", taskName);
		iTGFModel.setOption("ticket", ticketName);
		iTGFModel.setOption("job", shouldBeJT? Boolean.TRUE:Boolean.FALSE);
		iSNTaskName.update();
		iSmartTicketName.update();
	}

	// return null if an error message is displayed to the user because the entry is erroneous.
	private String ConstructResult()
	{
	    // Check input
	    String taskName   = (String)iTGFModel.getOption("task");
	    String ticketName = (String)iTGFModel.getOption("ticket");
	    // This flag picks the folder argument below: an empty string when true and null when
	    // false.
	    Boolean jt        = (Boolean)iTGFModel.getOption("job");
	    // Task and ticket must both be non-empty; either one missing shows the error and returns
	    // null.
	    if (taskName   == null || taskName.length()   == 0 ||
		ticketName == null || ticketName.length() == 0)
	    {
		Msg.error(this, Loc.translate("frk.err.select"), new Object[0]);
		return null;
	    }

	    // Construct result
	    String result = TGFS_TTicket.MakeFullTicketName(
		(jt.booleanValue()? "":null),
		taskName + "!!!",
		ticketName);
	    System.out.println("task/ticket:<"+result+">");
	    return result;
	}

	private void Build()
	{
	    iSNTaskName = new TGC_TTemplateText(true, iTGFModel, "task");
	    JLabel label = new JLabel(Loc.translate("frk.radio.smartnames"));
	    JPanel taskNamePanel = new JPanel(new GridBagLayout()); {
		taskNamePanel.setBorder(new TitledBorder(Loc.translate("frk.tit.tasktype")));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx=1.0;
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.gridy=0;
		taskNamePanel.add(label, gbc);
		// The insets are set after the label is added, so only the task field row gets the
		// 10-pixel right gap.
		gbc.insets = new Insets(0,0,0,10);
		gbc.gridy=1;
		taskNamePanel.add(iSNTaskName, gbc);
	    }
	    iSmartTicketName = new TGC_TSmartTicketName(iTGFModel, "ticket", "job");

	    JPanel left = new JPanel(new GridBagLayout());
	    {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0,0,0,0);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx=0.5;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridy=0;
		left.add(taskNamePanel, gbc);
		// GridBagLayout copies the constraints on add, so raising the top inset only spaces the
		// ticket control and not the task panel above it.
		gbc.insets.top = 6;

		gbc.gridy=1;
		left.add(iSmartTicketName, gbc);
	    }
	    setLayout(new BorderLayout());
	    add(left, BorderLayout.CENTER);
	}
}
