/*
 * Edits a node's ticket spec as two parts, a task name and a ticket, held in iTGFModel under
 * "task", "ticket" and "job". setWFNode splits the node's spec into those options, using the "!!!"
 * delimiter when it is present. ConstructResult joins the parts again with the task followed by
 * "!!!", so specs written here split back the same way. notifyOK writes the joined spec only when
 * both parts are filled in. The constructor creates the options model and then calls Build, so the
 * components exist before setWFNode.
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

public class WFE_TSmartBSTaskParamPanel extends WFE_TBSAbstractParamPanel 
{
    private WFE_TSmartBSTask 	 	iCanvasModel;
    private TGF_IOptions     		iTGFModel;
    private TGC_TTemplateText    	iSNTaskName;
    private TGC_TSmartTicketName 	iSmartTicketName;

    public WFE_TSmartBSTaskParamPanel()
    {
        // Created before Build, since every component binds to it.
        iTGFModel = createOptionsModel();
        Build();
    }

    static 
    {
        try 
        {
            // Registers the "wfeditor" text database once, when the class loads; any Throwable is
            // ignored.
            Loc.addDatabase("wfeditor");
        } 
        catch(Throwable e) 
        {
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
        // Return false if OK is not allowed currently.
        String lSelection = ConstructResult();
        if(lSelection != null)
        {
        	// When the result is null, the node keeps its previous spec.
        	iCanvasModel.setTicketSpec(lSelection);
        }
        return lSelection == null ? false : true;
    }

    /// Called when the iCanvasModel is set on the editor widget.
    public void setWFNode(WFE_TWFNode n)
    {
    	super.setWFNode(n);
        iCanvasModel = (WFE_TSmartBSTask)n;
        
        // Populate the fields of 'iTGFModel'.
        try
        {
        	// Template names are reloaded for every node. On failure the stack trace is printed
        	// and the parsing below still runs.
        	T_TName lTNames = createTemplateNames();
        	iSNTaskName.setTemplate(lTNames);
        	iSmartTicketName.setTemplate(lTNames);
        }
        catch(Throwable lT)
        {
        	lT.printStackTrace();
        }

        // Split 'iCanvasModel's ticketspec into task name and ticket.
        String lTicket        = null;
        String lTask          = null;
        boolean lSelectedJob = false;
        String lTicketSpec    = iCanvasModel.getTicketSpec();
        // A null or empty spec leaves task and ticket empty and the job flag false.
        if(lTicketSpec != null && lTicketSpec.length() > 0)
        {
            String lJobFolder = TGFS_TTicket.JobFolderFromTicketName(lTicketSpec);
            // A spec counts as a job ticket whenever a job folder can be read from it.
            lSelectedJob = lJobFolder != null;

            int lIndex = lTicketSpec.indexOf("!!!");
            if(lIndex < 0)
            {
            	// No private task specified.
            	lTask   = TGFS_TTicket.TaskNameFromTicketName(lTicketSpec);
                lTicket = TGFS_TTicket.ShortTicketName(lTicketSpec);
            }
            else
            {
            	// For a job ticket, strip off the "jft://<jobfolder>/" prefix;
            	// the task name ends at the "!!!" delimiter.
            	int lIndex2 = lSelectedJob ? "jft://".length() + lJobFolder.length() + "/".length() : 0;
                // With a 5-character job folder, lIndex2 is 6 + 5 + 1 = 12, so the task runs from
                // index 12 up to the "!!!".
                lTask   = lTicketSpec.substring(lIndex2, lIndex);
                // The ticket starts one character past the three-character delimiter: for "!!!" at
                // index 20, it begins at 24.
                lTicket = lTicketSpec.substring(lIndex + "!!!".length() + 1);
            }
        }
        // Nulls become "" so the bound components always receive strings.
        if(lTicket == null)
        {
        	lTicket = "";
        }
        if(lTask == null)
        {
        	lTask = "";
        }

        // Initialize 'iTGFModel'.
        iTGFModel.setOption("task", lTask);
        iTGFModel.setOption("ticket", lTicket);
        iTGFModel.setOption("job", lSelectedJob ? Boolean.TRUE : Boolean.FALSE);

        // Show the current contents of 'iTGFModel'.
        iSNTaskName.update();
        iSmartTicketName.update();
    }

    private String ConstructResult()
    {
        String lTask   = (String)iTGFModel.getOption("task");
        String lTicket = (String)iTGFModel.getOption("ticket");
        Boolean tmp = (Boolean)iTGFModel.getOption("job");
        
        // Check critical variables.
        if(    lTask   == null || lTask.length()   == 0
            || lTicket == null || lTicket.length() == 0)
        {
            Msg.error(this, Loc.translate("wfeditor.err.select"));
            return null;
        }
        // Construct the resulting task/ticket name.
        String lNameSpec = "";
        // A job ticket gets an empty name spec and a server ticket gets null. MakeFullTicketName
        // receives them as given.
        if(tmp.booleanValue())
        {
            lNameSpec = "";
        }
        else
        {
            // Server ticket.
            lNameSpec = null;
        }
        // Appending "!!!" to the task puts the delimiter into the result, so setWFNode can split
        // it again.
        String lRet = TGFS_TTicket.MakeFullTicketName(lNameSpec, lTask + "!!!", lTicket);
        // Prints the built spec to standard output on every successful OK.
        System.out.println("task/ticket:<" + lRet + ">");
        return lRet;
    }

    private void Build()
    {
        iSNTaskName = new TGC_TTemplateText(true, iTGFModel, "task");
        JLabel lLbl = new JLabel(Loc.translate("wfeditor.radio.smartnames"));

        JPanel lLeftPanel = new JPanel(new GridBagLayout());
        lLeftPanel.setBorder(new TitledBorder(Loc.translate("wfeditor.tit.tasktype")));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1.0;
        gbc.fill= GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;
        lLeftPanel.add(lLbl, gbc);
        // Gives the task text a 10-pixel gap on its right; the label row above has no inset.
        gbc.insets = new Insets(0, 0, 0, 10);
        gbc.gridy = 1;
        lLeftPanel.add(iSNTaskName, gbc);

        iSmartTicketName = new TGC_TSmartTicketName(iTGFModel, "ticket", "job");

        JPanel probePanel = new JPanel(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 0.5;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridy = 0;
        probePanel.add(lLeftPanel, gbc);
        // Changing the insets after the first add leaves that row as it was, because GridBagLayout
        // keeps its own copy of the constraints. The ticket chooser sits 6 pixels below the task
        // panel.
        gbc.insets.top = 6;
        gbc.gridy = 1;
        probePanel.add(iSmartTicketName, gbc);

        setLayout(new BorderLayout());
        add(probePanel, BorderLayout.CENTER);
    }

}
