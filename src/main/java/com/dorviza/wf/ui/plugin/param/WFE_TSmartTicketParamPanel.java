/*
 * Edits the ticket spec of any WFE_ITicketSpec node as a task name and a ticket, held in iTGFModel
 * under "task", "ticket" and "job". setWFNode splits the spec with TGFS_TTicket helpers, and
 * createTicketSpec joins the parts again on OK, passing the task without extra text. When the node
 * has a fixed task name, that name fills an empty task and the task-type panel is hidden, so the
 * user only chooses the ticket.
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
    private WFE_ITicketSpec 		iCanvasModel;
    private TGF_IOptions    		iTGFModel;
    private TGC_TTemplateText    	iSNTaskName;
    private TGC_TSmartTicketName 	iSmartTicketName;
    private JPanel 	       		 	iTaskTypePanel;

    public WFE_TSmartTicketParamPanel()
    {
        iTGFModel = createOptionsModel();
        build();
    }

    static 
    {
        try 
        {
            // Registers the "wfeditor" text database when the class loads; an Exception is printed
            // and otherwise ignored.
            Loc.addDatabase("wfeditor");
        } 
        catch(Exception e) 
        {
        	e.printStackTrace();
        }
    }


    /// Called when the editor widget is closed.
    public void dispose()
    {
    }

    /// Called when the editor widget is closed by pressing the cancel button.
    public boolean notifyCancel()
    {
        return true;
    }

    /// Called when the editor widget is closed by pressing the ok button.
    public boolean notifyOK()
    {
        String lSelection = createTicketSpec();
        // When the result is null, the node keeps its previous spec and OK is refused.
        if(lSelection != null)
        {
        	iCanvasModel.setTicketSpec(lSelection);
        }
        return lSelection == null ? false : true;
    }

    /// Called when the iCanvasModel is set on the editor widget.
    public void setWFNode(WFE_TWFNode n)
    {
    	super.setWFNode(n);
        iCanvasModel = (WFE_ITicketSpec)n;

        // Populate the fields of 'iTGFModel'.
        try
        {
        	// Template names are reloaded for every node. On failure the stack trace is printed
        	// and the parsing below still runs.
        	T_TName lTNames = createTemplateNames();
        	iSNTaskName.setTemplate(lTNames);
        	iSmartTicketName.setTemplate(lTNames);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }

        // Split 'iCanvasModel's ticketspec into task name and ticket.
        String lTicket        = null;
        String lTask          = null;
        boolean lSelectedJob = false;
        String lTicketSpec    = iCanvasModel.getTicketSpec();
        // Only null is skipped here; an empty spec still goes through the helpers.
        if(lTicketSpec != null)
        {
           	lTask = TGFS_TTicket.TaskNameFromTicketName(lTicketSpec);
            lTicket = TGFS_TTicket.ShortTicketName(lTicketSpec);
            // A spec counts as a job ticket whenever a job folder can be read from it.
            lSelectedJob = TGFS_TTicket.JobFolderFromTicketName(lTicketSpec) != null;
        }
        if(lTicket == null)
        {
        	lTicket = "";
        }
        if(lTask == null)
        {
        	lTask = "";
        	// The fixed name is used only when the spec yields no task; a task parsed from the
        	// spec takes precedence.
        	if (iCanvasModel.hasFixedTaskName())
        	{
        		lTask = iCanvasModel.getFixedTaskName();
        	}
        }

        // Initialize 'iTGFModel'.
        iTGFModel.setOption("task", lTask);
        iTGFModel.setOption("ticket", lTicket);
        iTGFModel.setOption("job", lSelectedJob ? Boolean.TRUE : Boolean.FALSE);

        // Show the current contents of 'iTGFModel'.
        iSNTaskName.update();
        iSmartTicketName.update();
        
		// Hidden for a fixed task name, so the user cannot edit the task there.
		iTaskTypePanel.setVisible(!iCanvasModel.hasFixedTaskName());
		
		if (iCanvasModel.hasFixedTaskName())
		{
			// Removes the chooser's border when it is the only visible part.
			iSmartTicketName.setBorder(null);
		}
    }

    private void build()
    {
        iSNTaskName = new TGC_TTemplateText(true, iTGFModel, "task");
        JLabel lLbl = new JLabel(Loc.translate("wfeditor.radio.smartnames"));

        iTaskTypePanel = new JPanel(new GridBagLayout());
        iTaskTypePanel.setBorder(new TitledBorder(Loc.translate("wfeditor.tit.tasktype")));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1.0;
        gbc.fill= GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;
        iTaskTypePanel.add(lLbl, gbc);
        gbc.insets = new Insets(0, 0, 0, 10);
        gbc.gridy = 1;
        iTaskTypePanel.add(iSNTaskName, gbc);

        iSmartTicketName = new TGC_TSmartTicketName(iTGFModel, "ticket", "job");

        JPanel probePanel = new JPanel(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;
        probePanel.add(iTaskTypePanel, gbc);
        gbc.insets.top = 6;
        // Only the ticket chooser gets vertical weight, so it takes all spare height and the task
        // panel stays at the top.
        gbc.weighty = 1.0;
        gbc.gridy = 1;
        probePanel.add(iSmartTicketName, gbc);

        setLayout(new BorderLayout());
        add(probePanel, BorderLayout.CENTER);
    }

    private String createTicketSpec()
    {
        String lTask   = (String)iTGFModel.getOption("task");
        String lTicket = (String)iTGFModel.getOption("ticket");
        Boolean tmp    = (Boolean)iTGFModel.getOption("job");
        
        // Check critical variables.
        if(    lTask   == null || lTask.length()   == 0
            || lTicket == null || lTicket.length() == 0)
        {
            Msg.error(this, Loc.translate("wfeditor.err.select"));
            return null;
        }
        // Construct the resulting task/ticket name.
        String lNameSpec = null;
        // A job ticket gets an empty name spec; otherwise null, which is passed on for a server
        // ticket.
        if(tmp.booleanValue())
        {
            lNameSpec = "";
        }
        String lRet = TGFS_TTicket.MakeFullTicketName(lNameSpec, lTask, lTicket);
        return lRet;
    }

}
