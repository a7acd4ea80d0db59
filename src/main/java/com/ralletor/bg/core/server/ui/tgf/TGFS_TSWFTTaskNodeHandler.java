package com.ralletor.bg.core.server.ui.tgf;

import com.dorviza.wf.editor2.WFE_IWFNodeListener;
import com.dorviza.wf.editor2.WFE_TWFNodeEvent;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Handler for task node parameters
 */
public class TGFS_TSWFTTaskNodeHandler implements WFE_IWFNodeListener {
    private TGFS_TSWFTHandler mMainWorkflowHandler;

    public TGFS_TSWFTTaskNodeHandler(final TGFS_TSWFTHandler aMainWorkflowHandler) {
        mMainWorkflowHandler = aMainWorkflowHandler;
    }

    /**
     * When a task node is added by the user in the designer, the workflow parameters
     * of its application that the workflow doesn't have yet are added to the workflow.
     */
    @Override
    public void wfNodeAdded(final WFE_TWFNodeEvent aEvent) {
        // Check should be done only if user adds/appends the task node
        if (!aEvent.isUserOperation()) {
            // Only user operations are handled; other node additions leave the workflow parameters
            // unchanged.
            return;
        }
        if (!(aEvent.getWFNode() instanceof TGFS_TBSTaskNode)) {
            return;
        }

        TGFS_TBSTaskNode taskNode = (TGFS_TBSTaskNode) aEvent.getWFNode();
        // If no application is known for the ticket's task name, nothing is added.
        TGF_TApplication application = TGFS_TActions.GetApplication(taskNode.getTicket().TaskName());
        if (application == null) {
            return;
        }

        List<String> workflowParameters = Arrays.asList(application.getWorkflowParameters());

        // List of workflow parameters to be added
        for (String parameterName : workflowParameters) {
            // if the parameter doesn't exist
            @SuppressWarnings("unchecked")
            Hashtable<String, TGFS_TSWFTParameter> wfParams = (Hashtable<String, TGFS_TSWFTParameter>) mMainWorkflowHandler.getSWFTModel().getOption("WorkFlowParameters");
            // A missing parameter table counts as the parameter being absent.
            if ((wfParams == null) || !wfParams.containsKey(parameterName)) {
                // Only the parameter name is set; the other fields are left empty or null.
                TGFS_TSWFTParameter param = new TGFS_TSWFTParameter("", "", parameterName, "", null);
                mMainWorkflowHandler.addWorkflowParameter(param);
            }
        }
    }

    @Override
    public void wfNodeUpdated(final WFE_TWFNodeEvent aEvent) {
    }

    /**
     * Removing a node leaves the parameters it added in the workflow.
     */
    @Override
    public void wfNodeRemoved(final WFE_TWFNodeEvent aEvent) {
    }
}

/* vim :set ts=4 sw=4 sts=4 et: */
