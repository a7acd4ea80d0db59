/*
 * Edits a task node that names a workflow ticket through one option map, iModel. setWFNode copies
 * the node's ticket spec (shown as a short workflow name) and its two launch flags into that map.
 * The bound text field and check boxes read and write the map, and notifyOK writes it back to the
 * node. The first setWFNode call builds the components, so it must come before notifyOK. A
 * parameter manager re-checks the workflow name on every option change and flags it when no
 * matching workflow ticket is found.
 */
package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_IValidator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketPickDialog;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.plugin.model.WFE_TFFBSTask;

import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class WFE_TFFBSTaskParamPanel extends WFE_TBSAbstractParamPanel
{
	private WFE_TFFBSTask			  			 iNode;
    private TGF_TOptionsAdapter		  			 iModel;
    private TGC_TParameterManager 				 iParameterManager;
    /**
     * Guards initialize so the components are built once and then reused for every node the panel
     * shows.
     */
    private boolean               				 iInitialized;
    private TGC_TTemplateTextField 				 iWorkflowName;
    private TGC_TCheckBox         				 iGroupedLaunching;
    private TGC_TCheckBox         				 iUseJobContext;
	
	@Override
	public void setWFNode(WFE_TWFNode node) 
	{
		super.setWFNode(node);
		// Only the first node builds the components; later calls just reload the option map into
		// them.
		if (!iInitialized)
		{
			initialize();
			iInitialized = true;
		}
		iNode = (WFE_TFFBSTask)node;
		// A new map is built for each node and handed to the model in one call.
		Hashtable<String, Object> options = new Hashtable<String, Object>();
		String workflowName = getWorkflowName(iNode.getTicketSpec());
		// Hashtable rejects null values, so a node without a ticket spec gets no WorkflowName
		// entry at all.
		if (workflowName != null)
		{
			options.put("WorkflowName", workflowName);
		}
		options.put("GroupedLaunching", iNode.getGroupedLaunching());
		options.put("UseJobContext", iNode.getUseJobContext());
		iModel.setOptions(options);
		// Refreshes each bound component from the new options and then re-runs validation.
		update();
	}

	@Override
	public boolean notifyOK() {
       // An empty or missing name passes through getTicketSpec unchanged, so the node then gets
       // null or "" rather than a ticket path. The method returns true even when the validator
       // reports the name as unknown.
       iNode.setTicketSpec(getTicketSpec((String)iModel.getOption("WorkflowName")));
       iNode.setGroupedLaunching((String)iModel.getOption("GroupedLaunching"));
       iNode.setUseJobContext((String)iModel.getOption("UseJobContext"));
		return true;
	}

	public boolean notifyCancel() 
	{
		return true;
	}

	public void dispose() 
	{
	}

	private void initialize() 
	{
		// Must exist before any component, because each one is bound to it by option key.
		iModel = new TGF_TOptionsAdapter(new Hashtable());
        SN_TModel sns = null;
        try 
        {
			sns = new SN_TModel(createTemplateNames());
		} 
        catch (Exception e) 
		{
			e.printStackTrace();
		}
        iWorkflowName = new TGC_TTemplateTextField(iModel, "WorkflowName", sns);
        iWorkflowName.setPlaceholderText(Loc.translate("applications.placeholder.REQUIRED"));
        iWorkflowName.setColumns(25);
        JButton selectButton = new JButton(new SelectWorkflowAction());
        selectButton.setUI(new BG_TTextFieldButtonUI());
        BG_TTextPaneScrollPane scrollPane = iWorkflowName.getScrollPane();
        scrollPane.addButton(selectButton);
		iGroupedLaunching = new TGC_TCheckBox(iModel, Loc.translate("wfui.ffbstask.checkbox.groupedlaunching"), "GroupedLaunching");
        // The two check boxes get their string pair in opposite order, so the same on/off state is
        // stored as different strings for the two options.
        iGroupedLaunching.setUseStringValues(new String[] {"1","0"});
        iUseJobContext = new TGC_TCheckBox(iModel, Loc.translate("wfui.ffbstask.checkbox.usejobcontext"), "UseJobContext");
        iUseJobContext.setUseStringValues(new String[] {"0","1"});
        // One group is shared by all three rows below.
        TGC_TParameterGroup pmg = new TGC_TParameterGroup(true);
        TGC_TParameterContainer cont = new TGC_TParameterContainer (pmg, scrollPane, Loc.translate("wfui.ffbstask.label.workflow"), true);
       	setLayout(new BG_TPageBoxLayout());
       	add(cont);
       	add(new TGC_TParameterContainer (pmg, iGroupedLaunching));
       	add(new TGC_TParameterContainer (pmg, iUseJobContext));
		iParameterManager = new TGC_TParameterManager();
		// Attaches the workflow-name check to that row's label, so its result shows on that row.
		iParameterManager.addValidator(cont.getLabel(), new WorkflowValidator());
        iModel.addOptionChangeListener(new OptionChangeHandler());
	}

	/**
	 * The manager runs last, so validation sees the values the components have just shown.
	 */
	private void update()
	{
		iWorkflowName.update();
		iGroupedLaunching.update();
		iUseJobContext.update();
		iParameterManager.update();
	}
	
	private class SelectWorkflowAction extends AbstractAction
	{
		public SelectWorkflowAction()
		{
			super();
			this.putValue(NAME, Loc.translate("applications.caption.SELECT"));
		}

		@Override
		public void actionPerformed(ActionEvent e) 
		{
            Vector v = new Vector();
            v.add("swft");
            // The dialog is limited to the single ticket type "swft" held in v. A null result
            // leaves the option unchanged.
            String selectedPath = TGFS_TTicketPickDialog.PickTicket(SwingUtilities.getWindowAncestor(WFE_TFFBSTaskParamPanel.this), Loc.translate("wfui.ffbstask.title.selectworkflow"), null, null, v, true, true, false, false);
            if (selectedPath != null) 
            {
            	// Only the short name is kept; getTicketSpec rebuilds the full "swft" path on OK.
            	String shortName = TGFS_TTicket.ShortTicketName(selectedPath);
                iModel.setOption("WorkflowName", shortName);
                iWorkflowName.update();
            }
		}
	}

	private class WorkflowValidator implements TGC_IValidator
	{
		@Override
		public boolean isValid() 
		{
			// Empty or missing names pass, and so do names containing templates, which are not
			// looked up. Only a plain name is turned into a full "swft" path and checked for a
			// proxy in the registered ticket monitor.
			String workflowName = (String)iModel.getOption("WorkflowName");
			if (workflowName != null 
			&& !workflowName.isEmpty())
			{
	            if (SmartName.ContainsTemplates(workflowName))
	            {
	            	return true;	
	            }
	            else
	            {
					String ticketPath = TGFS_TTicket.MakeFullTicketName(null, "swft", workflowName);
					TGFS_TTicketMonitor monitor = TGFS_TTicketMonitor.getRegisteredInstance(BG_TResourceContainer.getInstance());
					return (monitor.getTicketProxy(ticketPath) != null);
				}
			}
			return true;
		}

		@Override
		public String getToolTipText() 
		{
			return Loc.translate("wfui.ffbstask.tooltip.workflownotavailable");
		}
	}

    private static String getWorkflowName(String aTicketPath)
    {
        if (aTicketPath == null)
        {
            return null;
        }
        return TGFS_TTicket.ShortTicketName(aTicketPath);
    }

    private static String getTicketSpec(String workflowName)
    {
    	// Example: "" stays "", null stays null, and any other name becomes the full "swft" ticket
    	// name.
    	return workflowName==null || workflowName.isEmpty() ? workflowName : TGFS_TTicket.MakeFullTicketName(null, "swft", workflowName);
    }

	private class OptionChangeHandler implements TGF_IOptionChangeListener
	{
		@Override
		public void optionChange(TGF_TOptionChangeEvent anEvent) 
		{
			// Re-runs validation after each edit, so the workflow check follows typing as well as
			// picks.
			iParameterManager.update();
		}
	}	
}
