package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileSelectorBox;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.dorviza.wf.editor2.WFE_TPopupMenu;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_IContextAction;
import com.dorviza.wf.editor2.model.WFE_IOutput;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import java.awt.Component;
import java.awt.Toolkit;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class TGFS_TSWFTHandler extends WFE_TWorkflowHandler implements BG_IFreeable, TGFS_IWorkflowParameterCreator {
    private TGFS_TSWFTTaskMonitor iTaskMonitor;
    /**
     * Each action is created once per handler and reused across every menu showing.
     */
    private ChangeBackgroundAction iChangeBackgroundAction = new ChangeBackgroundAction();
    private ClearBackgroundAction iClearBackgroundAction = new ClearBackgroundAction();
    private WFE_IContextAction iChangeOutputsAction = new ChangeOutputsAction();
    private WFE_IContextAction iChangeTicketAction = new ChangeTicketAction();
    private WFE_IContextAction iHoldTaskAction = new HoldTaskAction();
    private WFE_IContextAction iReleaseTaskAction = new ReleaseTaskAction();
    private WFE_IContextAction iCancelTaskAction = new CancelTaskAction();
    private SaveTicketAsAction iSaveAsAction = new SaveTicketAsAction();
    private ShowTicketInspectorAction iShowTicketInspectorAction = new ShowTicketInspectorAction();
    private HideTicketInspectorAction iHideTicketInspectorAction = new HideTicketInspectorAction();
    private EditWFNodeParametersAction iEditWFNodeParametersAction = new EditWFNodeParametersAction();
    private PriorityMenu iPriorityMenu = new PriorityMenu();
    private ReleaseTodoHandler iReleaseTodoHandler = new ReleaseTodoHandler();
    private ShowInTasksViewAction2 iShowInTasksViewAction2 = new ShowInTasksViewAction2();
    private OpenTodoAction iOpenTodoAction = new OpenTodoAction();
    private OpenMilestoneAction iOpenMilestoneAction = new OpenMilestoneAction();
    private OpenAttentionAction iOpenAttentionAction = new OpenAttentionAction();
    private OpenDetailsAction2 iOpenDetailsAction2 = new OpenDetailsAction2();
    private OpenLogAction2 iOpenLogAction2 = new OpenLogAction2();
    private RelaunchAction iRelaunchAction = new RelaunchAction();
    private OpenLogAction iOpenLogAction = new OpenLogAction();
    private OpenDetailsAction iOpenDetailsAction = new OpenDetailsAction();
    private OpenTaskAction iOpenTaskAction = new OpenTaskAction();
    private ShowInFilesViewAction iShowInFilesViewAction = new ShowInFilesViewAction();
    private ShowInTasksViewAction iShowInTasksViewAction = new ShowInTasksViewAction();
    private OpenFileAction iOpenFileAction = new OpenFileAction();
    private JMenu iOpenFileWithPopupMenu = BG_TOpenWithMenu.GetOpenWithMenu(new FileSelector());
    private ViewFileAction iViewFileAction = new ViewFileAction();
    private Action iWorkflowParameterValuesAction;

    /**
     * Context menu for the workflow canvas. Its content depends on whether the selection is empty,
     * holds only workflow nodes, or holds only operations.
     */
    private class CanvasPopupMenu extends WFE_TPopupMenu {
        public CanvasPopupMenu() {
            super(TGFS_TSWFTHandler.this);
        }

        public void preShow(final Component aComponent, final int aX, final int aY) {
            boolean operationsSelected;
            // The menu is rebuilt on every showing because the action instances are shared and
            // their enabled states depend on the current selection.
            removeAll();

            Set selection = getSelectedObjects();
            if (selection.isEmpty()) {
                // If we have the privileges to make structural changes in the workflow editor canvas,
                // then show 'Paste' action.
                if (getPrivileges().areWorkflowStructureChangesAllowed()) {
                    // Paste is enabled only when the view's transfer handler can import a flavour
                    // now on the system clipboard. This is checked at each showing because the
                    // clipboard can change in between.
                    getPasteAction().setEnabled(getView().getTransferHandler().canImport(getView(), 
                        Toolkit.getDefaultToolkit().getSystemClipboard().getAvailableDataFlavors()));
                    add(getPasteAction());
                    addSeparator();
                }
                
                add(getHorizontalDistributeSpaceAction());
                add(getVerticalDistributeSpaceAction());
                addSeparator();
                // The align actions appear only when this system property is exactly "1".
                if ("1".equals(System.getProperty("pilot.wfeditor.enableAlign"))) {
                    add(getHorizontalAlignLeftAction());
                    add(getHorizontalAlignRightAction());
                    add(getVerticalAlignTopAction());
                    add(getVerticalAlignBottomAction());
                    addSeparator();
                }
                add(iChangeBackgroundAction);
                if (getPreferences().getBackgroundImage() != null) {
                    add(iClearBackgroundAction);
                }
                addSeparator();
                
                add(getAction("WFHandler/AddStickyNote"));
                addSeparator();
                
                // While monitoring, both ticket inspector toggles are disabled, and only the one
                // matching the current visibility is added.
                iShowTicketInspectorAction.setEnabled(!isMonitoring());
                iHideTicketInspectorAction.setEnabled(!isMonitoring());
                if (isTicketInspectorShown()) {
                    add(iHideTicketInspectorAction);
                } else {
                    add(iShowTicketInspectorAction);
                }
            } else {
                operationsSelected = false;
                Collection operations = getOperations();
                if (!operations.isEmpty()) {
                    // Membership is tested against the canvas collections rather than by type, so
                    // selected objects that are neither operations nor nodes are ignored.
                    for (Iterator it = selection.iterator(); it.hasNext();) {
                        if (operations.contains(it.next())) {
                            operationsSelected = true;
                            break;
                        }
                    }
                }

                boolean wfNodesSelected = false;
                Collection nodes = getNodes();
                if (!nodes.isEmpty()) {
                    for (Iterator it = selection.iterator(); it.hasNext();) {
                        if (nodes.contains(it.next())) {
                            wfNodesSelected = true;
                            break;
                        }
                    }
                }
                
                // A node counts as broken only if it is both in the node collection and a
                // WFE_TWFNode reporting isBroken.
                boolean hasBrokenWfNode = false;
                if (!nodes.isEmpty()) {
                    for (Iterator it = selection.iterator(); it.hasNext();) {
                        Object obj = it.next();
                        if (nodes.contains(obj) && obj instanceof WFE_TWFNode 
                             && ((WFE_TWFNode) obj).isBroken()) {
                            hasBrokenWfNode = true;
                            break;
                        }
                    }
                }

                // A selection that mixes operations and workflow nodes matches neither flag, so
                // only an empty menu is built.
                final boolean onlyOperationsSelected = operationsSelected && !wfNodesSelected;
                final boolean onlyWFNodesSelected = wfNodesSelected && !operationsSelected;

                // Show menu items tied with workflow nodes
                if (onlyWFNodesSelected) {
                    add(iEditWFNodeParametersAction);
                    
                    Collection wfNodes = getSelectedWFNodes();
                    // Editing parameters needs exactly one selected node that is not broken and
                    // either names a parameter panel class or is a BS task node.
                    iEditWFNodeParametersAction.setEnabled(wfNodes.size() == 1 
                        && !((WFE_TWFNode) wfNodes.iterator().next()).isBroken() 
                        && (((WFE_TWFNode) wfNodes.iterator().next()).getParamPanelClassName() != null
                        || (isBSTaskNode(wfNodes.iterator().next()))));
                    if (getPrivileges().areWorkflowStructureChangesAllowed()) {
                    	// Any broken node in the selection disables Change Outputs outright.
                    	// Otherwise it stays enabled only while some selected node has a warning
                    	// output channel or is a BS task node.
                    	iChangeOutputsAction.setEnabled(!hasBrokenWfNode);
                    	if (iChangeOutputsAction.isEnabled()) {
                    		// enable 'Change Outputs' if at least one warning channel is 
                    		// present in the selected WF nodes.
                    		boolean warningOutputChannelPresent = false;
                    		Iterator it = wfNodes.iterator();
                    		while (!warningOutputChannelPresent && it.hasNext()) {
                    			WFE_TWFNode wfNode = (WFE_TWFNode) it.next();
                    			warningOutputChannelPresent = (wfNode.getOutputChannels(WFE_TChannel.Type.WARNING).size() > 0) || (isBSTaskNode(wfNode));
                    		}
                    		iChangeOutputsAction.setEnabled(warningOutputChannelPresent);
                    	}
                        add(iChangeOutputsAction);
                    }

                    addSeparator();
                    if (getPrivileges().areWorkflowStructureChangesAllowed()) add(getCutAction());
                    add(getCopyAction());
                    if (getPrivileges().areWorkflowStructureChangesAllowed()) {
                        getPasteAction().setEnabled(getView().getTransferHandler().canImport(getView(), 
                            Toolkit.getDefaultToolkit().getSystemClipboard().getAvailableDataFlavors()));
                        add(getPasteAction());
                    }
                    if (getPrivileges().areWorkflowStructureChangesAllowed()) add(getDeleteAction());

                    addSeparator();

                    add(getHorizontalDistributeSpaceAction());
                    add(getVerticalDistributeSpaceAction());
                    addSeparator();
                    if ("1".equals(System.getProperty("pilot.wfeditor.enableAlign"))) {
                        add(getHorizontalAlignLeftAction());
                        add(getHorizontalAlignRightAction());
                        add(getVerticalAlignTopAction());
                        add(getVerticalAlignBottomAction());
                        addSeparator();
                    }

                    boolean arePendingHiddenTransitions = false;
                    Iterator it = wfNodes.iterator();
                    while (it.hasNext()) {
                        WFE_TWFNode wfNode = (WFE_TWFNode) it.next();
                        // If any selected node has "transitionsHidden" set to "1", Show
                        // Transitions is offered in place of Hide.
                        if ("1".equals(wfNode.getClientProperty("transitionsHidden"))) {
                            arePendingHiddenTransitions = true;
                            break;
                        }
                    }
                    if (arePendingHiddenTransitions) {
                        add(getShowTransitionsAction());
                    } else {
                        add(getHideTransitionsAction());
                    }
                    
                    addSeparator();

                    if (getPrivileges().areParameterChangedAllowed()) add(iChangeTicketAction);

                    // enable 'Save Ticket As' for a single BS task node without a referenced ticket spec
                    if (selection.size() == 1 && isBSTaskNode(selection.iterator().next())
                        && (!((TGFS_TBSTaskNode) selection.iterator().next()).hasReferencedTicketSpec())) {
                        iSaveAsAction.setEnabled(true);
                    } else {
                        iSaveAsAction.setEnabled(false);
                    }
                    add(iSaveAsAction);
                    
                    addSeparator();
                    if (isTicketInspectorShown()) {
                        add(iHideTicketInspectorAction);
                    } else {
                        add(iShowTicketInspectorAction);
                    }
                    // The ticket inspector toggles are disabled while monitoring. Otherwise they
                    // need several nodes, or one node the inspector accepts.
                    boolean enable = !isMonitoring() & 
                        // selection must contain wf nodes
                        (   // either multiple wf nodes
                            (wfNodes.size() > 1)
                            ||
                            // or single compatible wf node
                            (wfNodes.size() == 1 && TGFS_TSWFTTicketInspector.
                                isCompatibleWFNode((WFE_TWFNode) wfNodes.iterator().next()))
                        );
                    iShowTicketInspectorAction.setEnabled(enable);
                    iHideTicketInspectorAction.setEnabled(enable);
                }
                // Show menu items tied with operations
                if (onlyOperationsSelected) {
                    // Enable "Hold" and "Release" according to the states of the selected tasks
                    boolean holdEnabled = false, releaseEnabled = false;
                    // Hold is enabled if any task has State "2", and Release if any has State "0"
                    // or "1". The scan stops once both are enabled, and tasks without a status are
                    // skipped.
                    for (Iterator it = selection.iterator(); it.hasNext();) {
                        String taskID = ((TGFS_TSWFTOperation) it.next()).getID();
                        TGFS_TTaskStatus status = getTaskStatus(taskID);
                        if (status == null) continue;
                        String state = (String) status.getTaskInfo().get("State");
                        if (state.equals("2")) {
                            holdEnabled = true;
                            if (releaseEnabled) break;
                        } else if (state.equals("0") || state.equals("1")) {
                            releaseEnabled = true;
                            if (holdEnabled) break;
                        }
                    }

                    iHoldTaskAction.setEnabled(holdEnabled);
                    iReleaseTaskAction.setEnabled(releaseEnabled);
                    // Cancel is always enabled, whatever the task states.
                    iCancelTaskAction.setEnabled(true);

                    add(iHoldTaskAction);
                    add(iReleaseTaskAction);
                    add(iCancelTaskAction);

                    addSeparator();
                    add(iPriorityMenu);

                    // Add an item for each output shared by the todos of all selected operations
                    Collection outputs = new Vector();

                    for (Iterator it = selection.iterator(); it.hasNext();) {
                        String taskID = ((TGFS_TSWFTOperation) it.next()).getID();
                        // get the todo linked to the selected operation
                        TD_TTodoWrapper todo = (TD_TTodoWrapper) getTodos().get(taskID);

                        // if no todo available for the selected task ...
                        if (todo != null) {
                            if (outputs.isEmpty()) {
                                outputs.addAll(todo.getOutputs());
                            } else {
                                outputs.retainAll(todo.getOutputs());
                            }
                        } else {
                            // ... do not allow release
                            outputs.clear();
                        }
                        if (outputs.isEmpty()) break;
                    }

                    if (!outputs.isEmpty()) {
                        addSeparator();
                        for (Iterator it = outputs.iterator(); it.hasNext();) {
                            // Each shared output is a Hashtable with "Name" and "Description"
                            // entries. The whole table rides on the item as the "choice" client
                            // property for the release handler.
                            Hashtable choice = (Hashtable) it.next();
                            JMenuItem item = new JMenuItem((String) choice.get("Name"));
                            item.setToolTipText((String) choice.get("Description"));
                            item.putClientProperty("choice", choice);
                            item.addActionListener(iReleaseTodoHandler);
                            add(item);
                        }
                    }

                    if (selection.size() == 1) {
                        String taskID = ((TGFS_TSWFTOperation) selection.iterator().next()).getID();
                        TGFS_TTaskStatus status = getTaskStatus(taskID);
                        boolean separator = true;
                        // The separator flag starts true, so the first single-selection group
                        // always gets a separator. It stays true after this group, so the next
                        // group gets its own separator as well.
                        if (status != null) {
                            if (separator) addSeparator();
                            add(iShowInTasksViewAction2);
                            separator = true;
                        }
                        // get the todo linked to the selected operation
                        TD_TTodoWrapper todo = (TD_TTodoWrapper) getTodos().get(taskID);
                        if (todo != null) {
                            if (separator) {
                                addSeparator();
                                separator = false;
                            }
                            add(iOpenTodoAction);
                        }
                        // The milestone action needs stage "taskmanager.Attention" and task name
                        // "MilestoneTask".
                        if (status != null
                            && "taskmanager.Attention".equals(status.getTaskInfo().get("Stage"))
                            && "MilestoneTask".equals(status.getTaskInfo().get("TaskName"))) {
                            if (separator) {
                                addSeparator();
                                separator = false;
                            }
                            add(iOpenMilestoneAction);
                        }
                        // The attention action needs an attention or hold stage together with a
                        // "wfodystar" or "wfnexus" task name.
                        if (status != null
                            && ("taskmanager.Attention".equals(status.getTaskInfo().get("Stage"))
                                || "Nexus-Hold".equals(status.getTaskInfo().get("Stage")) || "Odystar-Hold"
                                .equals(status.getTaskInfo().get("Stage")))
                            && ("wfodystar".equals(status.getTaskInfo().get("TaskName")) || "wfnexus"
                                .equals(status.getTaskInfo().get("TaskName")))) {
                            if (separator) {
                                addSeparator();
                                separator = false;
                            }
                            add(iOpenAttentionAction);
                        }
                        if (status != null) {
                            if (separator) {
                                addSeparator();
                                separator = false;
                            }
                            add(iOpenLogAction2);
                            add(iOpenDetailsAction2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Context menu for selected outputs. It offers file, relaunch, task and log actions based on
     * the tasks and tokens behind those outputs.
     */
    private class FeedbackPopupMenu extends JPopupMenu {
        private static final long serialVersionUID = 1L;

        @Override
        public void show(Component aComponent, int x, int y) {
            // Items are re-added on every show so their enabled states follow the current output
            // selection.
            removeAll();

            // determine if at least one of the selected outputs has a non-empty URL
            boolean atLeastOneViewableOutput = false;
        	Set outputs = getSelectedOutputs();
        	
        	for (Iterator it = outputs.iterator(); it.hasNext();) {
        	    Object next = it.next();
        	    // Outputs of other types are skipped for the URL check but still take part in the
        	    // token lookup below.
        	    if (!(next instanceof TGFS_TSWFTOutput)) continue;
        	    String outputURL = ((TGFS_TSWFTOutput) next).getURL();
        	    if (outputURL != null && outputURL.length() > 0) {
        	        atLeastOneViewableOutput = true;
        	        break;
        	    }
        	}
        	
            // get the tokens constraining the selected outputs
            Collection restrictingTokens = new HashSet();
            for (Iterator it = outputs.iterator(); it.hasNext();) {
                // The HashSet merges tokens shared by several outputs. A size of one therefore
                // means every selected output belongs to a single token.
                restrictingTokens.add((TGFS_TSWFTToken) getOutputToken((WFE_IOutput) it.next()));
            }
            
            // get the ID of the tasks related to the selected outputs
            Set taskIDs = new HashSet();
            for (Iterator it= restrictingTokens.iterator(); it.hasNext();) {
                String taskId = ((TGFS_TSWFTToken) it.next()).getTaskID();
                // Tokens without a task ID are dropped, so taskIDs may hold fewer entries than
                // there are tokens.
                if (taskId != null) {
                    taskIDs.add(taskId);
                }
            }
            
            // relaunch is possible only when the single monitored task is in state "6"
            boolean canRelaunch = false;
            // Relaunch is possible only when the monitor tracks exactly one task and that task's
            // State is "6".
            if (iTaskMonitor.getTaskIDs().size() == 1) {
                String taskId = (String) iTaskMonitor.getTaskIDs().get(0);
                TGFS_TTaskStatus taskStatus = iTaskMonitor.getTaskStatus(taskId);
                if (taskStatus != null && taskStatus.getTaskInfo().get("State").equals("6")) {
                    canRelaunch = true;
                }
            }            
            
            add(iOpenFileAction).setEnabled(atLeastOneViewableOutput);
            add(iOpenFileWithPopupMenu).setEnabled(atLeastOneViewableOutput);
            // The viewer item appears only with a viewer licence and works on a single output with
            // a URL.
            if(FS_TFileSelectorBox.HasViewerLicense()) add(iViewFileAction).setEnabled(atLeastOneViewableOutput && outputs.size() == 1);
            
            addSeparator();
            // Relaunch additionally requires all selected outputs to share one token.
            add(iRelaunchAction).setEnabled(canRelaunch && restrictingTokens.size() == 1);
            
            addSeparator();
            add(iShowInFilesViewAction).setEnabled(atLeastOneViewableOutput && outputs.size() == 1);
            // Show in Tasks and Open Task need exactly one related task. Log and details accept
            // any number above zero.
            add(iShowInTasksViewAction).setEnabled(taskIDs.size() == 1);
            
            addSeparator();
            // enable viewing log files and task details only if at least one task
            // is related to the selected outputs
            add(iOpenTaskAction).setEnabled(taskIDs.size() == 1);
            add(iOpenLogAction).setEnabled(taskIDs.size() > 0);
            add(iOpenDetailsAction).setEnabled(taskIDs.size() > 0);

            // The parameter values action is optional and only shown once it has been set.
            if (iWorkflowParameterValuesAction != null) {
                addSeparator();
                add(iWorkflowParameterValuesAction);
            }

            // The base show runs last, after the items are in place.
            super.show(aComponent, x, y);
        }
    }
    
    public class TGFS_TSWFTOperation extends WFE_TOperation {
        private String mID;

        public TGFS_TSWFTOperation(String aID) {
            mID = aID;
        }

        public String getID() {
            return mID;
        }
    }
}
