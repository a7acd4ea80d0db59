package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import org.jdom.Document;

public class TGFS_TSWFTHandler extends WFE_TWorkflowHandler implements BG_IFreeable, TGFS_IWorkflowParameterCreator {
    /**
     * Task names matched by the configured patterns, cached across all handler instances.
     */
    private static Set<String> sTasksToUpdateBeforeLaunch;
    private TGFS_TMain iMain;
    private final PL_TProxyProvider iProxyProvider;
    private TGF_TAbstractOptionsModel iSWFTModel;
    private HashSet<TGFS_TBSTaskNode> iBSTaskNodes = new HashSet<TGFS_TBSTaskNode>();
    private OpenFileAction iOpenFileAction = new OpenFileAction();
    private JPopupMenu iFeedbackPopupMenu;
    /**
     * Index of nodes by type, kept in step by notifyWFNodeAdded and notifyWFNodeRemoved.
     */
    private Hashtable<String, ArrayList<WFE_TWFNode>> iType2WFNodes = new Hashtable<String, ArrayList<WFE_TWFNode>>();
    private TGFS_TSWFTPublicParamHandler iPublicParamHandler;
    private WFNodePropertyChangeHandler iWFNodePropertyChangeHandler = new WFNodePropertyChangeHandler();

    @Override
    protected void notifyWFNodeRemoved(WFE_TWFNode aNode, boolean aLoadingDefinition) {

        // Token marker and marked token selector tags are listed in each other's tag catalogs.
        // Removing either kind drops its tag from every node of the opposite kind.
        if ("wfconstruct-tokenmarker".equals(aNode.getType())) {
            ArrayList<WFE_TWFNode> nodes = getWFNodes("wfconstruct-markedtokenselector");
            for (int i=0; i<nodes.size(); i++) {
                nodes.get(i).getTagCatalog().remove(aNode.getTag());
            }
        } else if ("wfconstruct-markedtokenselector".equals(aNode.getType())) {
            ArrayList<WFE_TWFNode> nodes = getWFNodes("wfconstruct-tokenmarker");
            for (int i=0; i<nodes.size(); i++) {
                nodes.get(i).getTagCatalog().remove(aNode.getTag());
            }
        }
        
        aNode.removePropertyChangeListener(iWFNodePropertyChangeHandler);

        if (isBSTaskNode(aNode)) {
            iBSTaskNodes.remove(aNode);
            // Public parameters are removed here only when aLoadingDefinition is true.
            if (aLoadingDefinition)
                removePublicParametersForNode((TGFS_TBSTaskNode)aNode);
        }
        // getWFNodes creates an empty list for an unknown type, so this never fails on an unseen
        // type.
        getWFNodes(aNode.getType()).remove(aNode);
        super.notifyWFNodeRemoved(aNode, aLoadingDefinition);
    }
    
    @Override
    protected void notifyWFNodeAdded(WFE_TWFNode aNode, boolean aLoadingDefinition) {
        getWFNodes(aNode.getType()).add(aNode);
        if (aNode instanceof TGFS_TBSTaskNode)
            iBSTaskNodes.add((TGFS_TBSTaskNode)aNode);
        aNode.addPropertyChangeListener(iWFNodePropertyChangeHandler);
        // Replays the existing tag through the same handler used for later tag changes, as a
        // change from null to the current tag. This makes a node added already tagged behave like
        // one whose tag was just set.
        if (aNode.getTag() != null) {
             PropertyChangeEvent event = new PropertyChangeEvent(aNode, "tag", null, aNode.getTag());
             iWFNodePropertyChangeHandler.propertyChange(event);
        }
        setContextActionsFor(aNode);

        // Every output channel shares the same feedback popup and open-file action.
        Iterator<WFE_TOutputChannel> iter = aNode.getOutputChannels().iterator();
        while (iter.hasNext()) {
            WFE_TOutputChannel channel = (WFE_TOutputChannel) iter.next();
            channel.setFeedbackPopupMenu(iFeedbackPopupMenu);
            channel.setFeedbackAction(iOpenFileAction);
        }
        super.notifyWFNodeAdded(aNode, aLoadingDefinition);

        // While a definition is loading, nothing after this point runs. No public parameters are
        // added and no exclusion check is made.
        if (aLoadingDefinition)
            return;

        if (!isBSTaskNode(aNode))
            return;

        final TGFS_TBSTaskNode taskNode = (TGFS_TBSTaskNode)aNode;
        // Nodes whose ticket spec context is 2 get no public parameters.
        if (2 != taskNode.getTicketSpecContext())
            addPublicParametersForNode(taskNode);

        if(taskNode.isSWFTExcluded())
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    removeWFNode(taskNode,true);
                }
            });
    }

    /**  The node's ticket is persisted only when not monitoring, the persist option
            is set in the SWFT and the ticket has not been edited yet.
    */
    @Deprecated
    boolean isPersistedTicket(TGFS_TBSTaskNode ticketNode) {
        // A missing "ticketEdited" property counts as not edited. Monitoring mode never persists.
        if(!isMonitoring())
            if(getSWFTModel().isPersistedTicket()) {
                Object obj = ticketNode.getClientProperty("ticketEdited");
                if (obj == null)
                    return true;
                else {
                    Boolean bobj = (Boolean)obj;
                    return !bobj.booleanValue(); //persist if not edited
                }
            }
        return false;
    }

    private void removeTicketElementsFrom(Document doc) {
        org.jdom.Element resources = doc.getRootElement().getChild("resources");
        if (resources != null)
        {
            List list = resources.getChildren("resource");
            Object resource = null;
            for (Iterator iter = list.iterator(); iter.hasNext(); ) {
                resource = (Object)iter.next();
                if (resource instanceof org.jdom.Element)
                {
                    ((org.jdom.Element)resource).removeChild("AT_TTICKET");
                }
            }
        }
    }

    /**
     * Numbering starts at " - 1" even when aTag itself is free. If aNodes holds tags "Mark - 1"
     * and "Mark - 2", the result is "Mark - 3". The loop ends because the set of tags is finite.
     */
    private String getUniqueTag(String aTag, ArrayList<WFE_TWFNode> aNodes)
    {
        HashSet<String> tags = new HashSet<String>(aNodes.size());
        for (int i=0; i<aNodes.size(); i++)
            tags.add(aNodes.get(i).getTag());

        String uniqueTag = aTag + " - 1";
        int count = 2;
        boolean isUnique = false;
        do
        {
            isUnique = !tags.contains(uniqueTag);
            if (!isUnique)
                uniqueTag = aTag + " - " + count++;
        }
        while (!isUnique);
        return uniqueTag;
    }

    /**
     * Returns the live list held in the index, so changes to it change the index.
     */
    private ArrayList<WFE_TWFNode> getWFNodes(String aType)
    {
        ArrayList<WFE_TWFNode> nodes = null;
        if (iType2WFNodes.containsKey(aType))
            nodes = (ArrayList<WFE_TWFNode>)iType2WFNodes.get(aType);
        else
        {
            nodes = new ArrayList<WFE_TWFNode>();
            iType2WFNodes.put(aType, nodes);
        }

        return nodes;
    }

    WFE_TWFNode[] getTicketInspectorCompatibles() {
        Collection c = getWFNodes();
        ArrayList<WFE_TWFNode> compatible = new ArrayList<WFE_TWFNode>(c.size());
        for (Iterator i=c.iterator(); i.hasNext(); ) {
            WFE_TWFNode node = (WFE_TWFNode)i.next();
            if (TGFS_TSWFTTicketInspector.isCompatibleWFNode(node))
                compatible.add(node);
        }
        return (WFE_TWFNode[])compatible.toArray(new WFE_TWFNode[compatible.size()]);
    }

    private TGFS_TSWFTPublicParamHandler getPublicParamHandler() {
        // Built once, from the ticket and data input current at the first call, and reused
        // afterwards.
        if (iPublicParamHandler == null) {
            TGFS_TSWFTHelperFactory swftFactory = new TGFS_TSWFTHelperFactory(iProxyProvider);
            TGFS_TMemorySWFTHelperFactory helperFactory = new TGFS_TMemorySWFTHelperFactory(swftFactory, this);
            TGFS_TPublicParameterHelper publicParameterHelper = new TGFS_TPublicParameterHelper(getMain().getOptionsModel().getCurrentTicket(), helperFactory);
            iPublicParamHandler = new TGFS_TSWFTPublicParamHandler(iProxyProvider, publicParameterHelper, (BG_TFileInfo[])getMain().getDataInput().getData());
        }
        return iPublicParamHandler;
    }

    private void addPublicParametersForNode(TGFS_TBSTaskNode ticketNode) {
        TGFS_TSWFTPublicParamHandler publicParamHandler = getPublicParamHandler();
        // Failures are reported to the user and never propagated, so the add or remove that
        // triggered this still completes.
        try {
            publicParamHandler.addPublicParametersForNode(iSWFTModel.getPublicParametersModel(), ticketNode);
            // Publishables are re-registered after every change to the public parameters.
            registerPublishables();
        } catch (Throwable t) {
            t.printStackTrace();
            Msg.error(getView(), "tgf.error.FailedToAddPublicParamsForNode", ticketNode.getName(), t);
        }
    }

    private void removePublicParametersForNode(TGFS_TBSTaskNode ticketNode) {
        TGFS_TSWFTPublicParamHandler publicParamHandler = getPublicParamHandler();
        try {
            publicParamHandler.removePublicParametersForNode(iSWFTModel.getPublicParametersModel(), ticketNode);
            registerPublishables();
        } catch (Throwable t) {
            t.printStackTrace();
            Msg.error(getView(), "tgf.error.FailedToRemovePublicParamsForNode", ticketNode.getName(), t);
        }
    }

    private void updatePublicParametersForNode(String ticketID, String name, AT_TTicket origTicket, AT_TTicket newTicket) {
        TGFS_TSWFTPublicParamHandler publicParamHandler = getPublicParamHandler();
        try {
            publicParamHandler.updatePublicParametersForNode(iSWFTModel.getPublicParametersModel(), ticketID, name, origTicket, newTicket);
            registerPublishables();
        } catch (Throwable t) {
            t.printStackTrace();
            Msg.error(getView(), "tgf.error.FailedToUpdatePublicParamsForNode", name, t);
        }
    }

    private void renamePublicParameterGroups(String oldName, String newName) {
        TGFS_TSWFTPublicParamHandler publicParamHandler = getPublicParamHandler();
        try {
            publicParamHandler.renamePublicParameterGroups(iSWFTModel.getPublicParametersModel(), oldName, newName);
            registerPublishables();
        } catch (Throwable t) {
            t.printStackTrace();
            Msg.error(getView(), "tgf.error.FailedToRenamePublicParameterGroups", t);
        }
    }

    private void registerPublishables() {
        ArrayList<TGFS_TSWFTParameter> publishables = new ArrayList<TGFS_TSWFTParameter>();
        Hashtable parameters = (Hashtable)getSWFTModel().getOption("WorkFlowParameters");
        if (parameters != null) {
            for (Iterator i=parameters.keySet().iterator(); i.hasNext(); ) {
                String param = (String)i.next();
                // Workflow-level parameters are registered under ticket ID "/" with an empty path.
                // The stored value is the default, and the argument value is null.
                publishables.add(new TGFS_TSWFTParameter("/", "", param, (String)parameters.get(param), null));
            }
        }
        getPublicParamHandler().registerPublishables(iSWFTModel.getPublicParametersModel(), getBSTaskNodes(), publishables);
    }

    /**
     * Child workflows are the task nodes whose ticket task name is "swft".
     */
    private static Collection<TGFS_TBSTaskNode> getChildWorkflows(TGFS_TSWFTHandler aHandler) {

        ArrayList<TGFS_TBSTaskNode> nodes = new ArrayList<TGFS_TBSTaskNode>();
        for (TGFS_TBSTaskNode taskNode : aHandler.getBSTaskNodes())
            if ("swft".equals(taskNode.getTicket().TaskName())) {
                nodes.add(taskNode);
            }
        return nodes;

    }

    /**
     * Returns null when the ticket is not "swft", when no definition can be read, or when setting
     * the definition throws. The zipped parameter is preferred, and the plain one is used only
     * when the zipped one is null. Read errors are swallowed and leave workflowXML null.
     */
    private static TGFS_TSWFTHandler createInstance(TGFS_TMain aMain, TGFS_TBSTaskNode aTaskNode) {
        TGFS_TSWFTHandler handler = null;
        if ("swft".equals(aTaskNode.getTicket().TaskName())) {
            String workflowXML = null;
            try {
                byte[] workflowZipped = aTaskNode.getTicket().getParameterUnZipped("WorkFlowDefinition");
                if (workflowZipped == null)//fall back to the plain parameter
                {
                    workflowXML = (String)aTaskNode.getTicket().Parameters().get("WorkFlowDefinition");
                }
                else {
                    workflowXML = new String(workflowZipped, "UTF-8");
                }
            }
            catch (Exception consumed) {consumed.printStackTrace();}
            if (workflowXML != null) {
                handler = new TGFS_TSWFTHandler(aMain);
                try {
                    handler.setWorkflowDefinition(workflowXML);
                } catch (Throwable t) {
                    t.printStackTrace();
                    handler = null;
                }
            }
        }

        return handler;
    }

    /**
     * Only nodes with a copied ticket spec whose task name is in the configured set are updated. A
     * failure on one node is logged and the rest still run.
     */
    private static void updateTicketsBeforeLaunch(TGFS_TSWFTHandler aHandler) {
        Set<String> tasksToUpdate = getTasksToUpdateBeforeLaunch(aHandler);
        if (tasksToUpdate.isEmpty())
            return;
        for (TGFS_TBSTaskNode node : aHandler.getBSTaskNodes())
            if (node.hasCopiedTicketSpec())
                if (tasksToUpdate.contains(node.getTicket().TaskName())) {
                    try {
                        node.updateTicketBeforeLaunch();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
    }

    /**
     * Built on the first call only, using the CFS proxy of whichever handler asks first, and
     * shared by all instances. If the lookup throws, the set stays empty and is never retried,
     * because it is already non-null.
     */
    private static Set<String> getTasksToUpdateBeforeLaunch(TGFS_TSWFTHandler aHandler) {
        if (sTasksToUpdateBeforeLaunch == null) {
            sTasksToUpdateBeforeLaunch = new HashSet<String>();
            try {
                BG_TTree tree = (BG_TTree)aHandler.getCFSProxy().Get("Resources/PilotPlus/SWFT/TasksToUpdateBeforeLaunch");
                String[] taskPatterns = tree.GetChildrenList();
                if (taskPatterns != null) {
                    Vector tasks = new Vector();
                    TGFS_TActions.FillWithAllActions(tasks, false);

                    for (int i=0; i<taskPatterns.length; i++) {
                        Pattern pattern = Pattern.compile(taskPatterns[i]);
                        for (int j=0; j<tasks.size(); j++) {
                            String task = (String)tasks.get(j);
                            // find() matches anywhere in the name, so a pattern "Export" selects
                            // every task whose name contains "Export". Anchor the pattern to
                            // require a full match.
                            if (pattern.matcher(task).find())
                                sTasksToUpdateBeforeLaunch.add(task);
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return sTasksToUpdateBeforeLaunch;
    }

    /**
     * Walks the workflow and its nested "swft" task nodes breadth first. The three lists are
     * parallel queues and must be added to and removed from together. Child IDs and names extend
     * the parent's path, so ticket ID "T" with a child node of ID "4" becomes "T/4". Each child
     * gets a fresh handler built from its ticket.
     */
    private TGFS_TSWFTValidateWarningsModel validateWorkflow(String aTicketID, String aTicketPath) {
        TGFS_TSWFTValidateWarningsModel warningsModel = new TGFS_TSWFTValidateWarningsModel();


        ArrayList<TGFS_TSWFTHandler> models = new ArrayList<TGFS_TSWFTHandler>();
        ArrayList<String> modelIDs = new ArrayList<String>();
        ArrayList<String> modelNames = new ArrayList<String>();

        models.add(this);
        modelIDs.add(aTicketID);
        modelNames.add(aTicketPath);

        // Checked once for this handler's view and then applied to every nested workflow too.
        boolean calledFromTaskFrame = (SwingUtilities.getWindowAncestor(getView()) instanceof TGFS_TSWFTTaskFrame);

        while (!models.isEmpty()) {
            Object[] obj = new Object[3];
            obj[0] = models.get(0);
            models.remove(0);
            obj[1] = modelIDs.get(0);
            modelIDs.remove(0);
            obj[2] = modelNames.get(0);
            modelNames.remove(0);

            validateWorkflow((TGFS_TSWFTHandler)obj[0], (String)obj[1], (String)obj[2], warningsModel, calledFromTaskFrame);

            Collection<TGFS_TBSTaskNode> childWorkflows = getChildWorkflows((TGFS_TSWFTHandler)obj[0]);
            if (!childWorkflows.isEmpty())
            {
                Iterator<TGFS_TBSTaskNode> iter = childWorkflows.iterator();
                while (iter.hasNext()) {
                    TGFS_TBSTaskNode childNode = (TGFS_TBSTaskNode)iter.next();
                    if (childNode.hasCopiedTicketSpec()) {
                        TGFS_TSWFTHandler childHandler = createInstance(((TGFS_TSWFTHandler)obj[0]).iMain, childNode);
                        if (childHandler != null) {
                            models.add(childHandler);
                            modelIDs.add((String)(obj[1]+"/"+childNode.getID()));
                            modelNames.add((String)(obj[2]+"/"+childNode.getName()));
                        }
                    }
                }
            }
        }
        
        return warningsModel;
    }
    
    /**
     * Adds warnings in a fixed order: unreachable, broken, unlaunchable, incompatible transitions,
     * soon outdated, outdated.
     */
    private static void validateWorkflow(TGFS_TSWFTHandler aHandler, String aTicketID, String aName,
        TGFS_TSWFTValidateWarningsModel aWarningsModel, boolean aRunFromTaskFrame) {
        
        Collection wfNodes = aHandler.getUnreachableWFNodes();
        // Start states are never reported as unreachable.
        wfNodes.removeAll(aHandler.getWFNodes("start-state"));

        ArrayList<TGFS_TBSTaskNode> taskNodes = new ArrayList<TGFS_TBSTaskNode>(3);
        Iterator nodesIter = aHandler.getBrokenWFNodes().iterator();

        while (nodesIter.hasNext()) {
            WFE_TWFNode node = (WFE_TWFNode)nodesIter.next();
            if (aHandler.isBSTaskNode(node))
                taskNodes.add((TGFS_TBSTaskNode)node);
        }

        ArrayList nodes = new ArrayList();
        ArrayList errors = new ArrayList();
        // The launch check runs only from a task frame. It skips broken nodes and nested "swft"
        // nodes, which are validated as child workflows instead.
        if (aRunFromTaskFrame)
        {
            for (TGFS_TBSTaskNode taskNode : aHandler.getBSTaskNodes()) {
                if (taskNode.isBroken())
                    continue;	// skip broken nodes
                if ("swft".equals(taskNode.getTicket().TaskName()))
                    continue;
                TGFS_TOptionsPanelPile root = new TGFS_TOptionsPanelPile(aHandler.getMain());
                Hashtable cs = taskNode.getTicket().TicketChain();
                boolean bChainPresent = !(null == cs);
                // An empty chain is treated the same as no chain.
                if (bChainPresent)
                    bChainPresent = (cs.size() > 0 ? true : false);
                TGF_TAbstractOptionsModel optsModel = null;
                TGF_TAbstractOptionsModel[] optsModels = null;
                if (!bChainPresent)
                {
                    optsModel = root.LoadPanelForTicket(taskNode.getTicket());
                    TGFS_TMainForFlowStep.LinkModel(taskNode.getTicket(), optsModel, aHandler.getMain().getDataInput());
                }
                else //ticket got a chain
                {
                    optsModels = root.LoadPanelsForTicket(taskNode.getTicket());
                    TGFS_TMainForFlowStep.LinkModels(taskNode.getTicket(), optsModels, aHandler.getMain().getDataInput());
                }
                TGF_TAbstractOptionsModel[] tModels;
                // A single model is wrapped in a one-element array so both cases share the launch
                // check below.
                if (null != optsModel)
                {
                    tModels = new TGF_TAbstractOptionsModel[1];
                    tModels[0] = optsModel;
                    optsModels = tModels;
                }
                TGFS_TFlowOptionsModel flowModel = new TGFS_TFlowOptionsModel();
                if (optsModels != null) {
                    flowModel.SetAbstractOptionsModel(optsModels);
                    try {
                        for(int idx = 0; idx < optsModels.length; idx++)
                        {
                            if(optsModels[idx] != null)
                                ((TGFS_TMainForFlowStep) optsModels[idx].getMain()).Recall();
                        }
                        flowModel.NewOptions(null);
                        if (!flowModel.OKToLaunch()) {
                            nodes.add(taskNode);
                            // nodes and errors are parallel lists. A null error means OKToLaunch
                            // returned false without an exception.
                            errors.add(null);
                        }
                    }
                    catch (Exception e) {
                        Exception ex = (Exception)e;
                        nodes.add(taskNode);
                        errors.add(ex);
                    }
                }
            }
        }

        ArrayList<WFE_IEdge> iValidateWarningsModel = aHandler.getIncompatibleTransitions();
        Collection soonOutdated = aHandler.getSoonOutdatedTaskNodes();
        Collection outdated = aHandler.getOutdatedTaskNodes();

        //unreachable nodes
        nodesIter = wfNodes.iterator();
        while (nodesIter.hasNext()) {
            WFE_TWFNode node = (WFE_TWFNode)nodesIter.next();
            aWarningsModel.addWarning(TGFS_TSWFTValidateWarning.createUnreachableNodeWarning(aTicketID, aName, node,
                (String)Loc.translate("tgf.bswfedit.valid.unreachable", node.getName())));
        }

        //invalid references and their errors
        nodesIter = taskNodes.iterator();
        while (nodesIter.hasNext()) {
            TGFS_TBSTaskNode node = (TGFS_TBSTaskNode)nodesIter.next();
            String msg = (String)Loc.translate("tgf.bswfedit.valid.broken", node.getName(), TGFS_TTicket.ShortTicketName(node.getBrokenReferenceSpec()));
            aWarningsModel.addWarning(TGFS_TSWFTValidateWarning.createBrokenTaskNodeWarning(aTicketID, aName, node, msg));
        }

        //unlaunchable tasks and their errors
        nodesIter = nodes.iterator();
        while (nodesIter.hasNext()) {
            TGFS_TBSTaskNode node = (TGFS_TBSTaskNode)nodesIter.next();
            String msg = (String)Loc.translate("tgf.bswfedit.valid.unlaunchable", node.getName());
            // indexOf returns the first matching position, which pairs the node with its own error
            // only while each node appears once in nodes.
            Exception e = (Exception)errors.get(nodes.indexOf(node));
            // With no exception or no message, the warning text just ends with a period.
            if ((null == e) || (null == e.getLocalizedMessage()))
                msg += ".";
            else
                msg += ": " + e.getLocalizedMessage();
            aWarningsModel.addWarning(TGFS_TSWFTValidateWarning.createUnlaunchableNodeWarning(aTicketID, aName, node, msg));
        }

        //incompatible transitions
        nodesIter = iValidateWarningsModel.iterator();
        while (nodesIter.hasNext()) {
            WFE_IEdge edge = (WFE_IEdge)nodesIter.next();
            // Both ends of an incompatible transition are cast to task nodes.
            TGFS_TBSTaskNode src = (TGFS_TBSTaskNode)aHandler.getPinNode(aHandler.getEdgeSource(edge));
            TGFS_TBSTaskNode tgt = (TGFS_TBSTaskNode)aHandler.getPinNode(aHandler.getEdgeTarget(edge));
            String msg = (String)Loc.translate("tgf.bswfedit.valid.incompatible", tgt.getName(), src.getName());
            aWarningsModel.addWarning(TGFS_TSWFTValidateWarning.createIncompatibleInputWarning(aTicketID, aName, tgt, msg));
        }

        //outdated, soon outdated.
        Iterator<TGFS_TBSTaskNode> nodeItr = soonOutdated.iterator();
        while(nodeItr.hasNext())
        {
            TGFS_TBSTaskNode node = nodeItr.next();
            String taskName = node.getTicket().TaskName();
            // The localized task name is used when the application is known. Otherwise the raw
            // task name is shown.
            TGF_TApplication taskApploc = TGFS_TActions.GetApplication(taskName);
            if(taskApploc != null)
                taskName = taskApploc.getLocalizedTaskName();
            String msg = (String)Loc.translate("tgf.bswfedit.valid.soonoutdated",taskName);
            aWarningsModel.addWarning(TGFS_TSWFTValidateWarning.createSoonOutdatedTaskWarning( aTicketID, aName, node, msg));

        }
        nodeItr = outdated.iterator();
        while(nodeItr.hasNext())
        {
            TGFS_TBSTaskNode node = nodeItr.next();
            String taskName = node.getTicket().TaskName();

            TGF_TApplication taskApploc = TGFS_TActions.GetApplication(taskName);
            if(taskApploc != null)
                taskName = taskApploc.getLocalizedTaskName();
            String msg = (String)Loc.translate("tgf.bswfedit.valid.outdated",taskName);
            aWarningsModel.addWarning(TGFS_TSWFTValidateWarning.createOutdatedTaskWarning( aTicketID, aName, node, msg));

        }
    }

    /**
     * A null node reads the parameters of this SWFT model, otherwise those of the node's ticket.
     * With asArguments false the value is null, but the default still carries the stored value.
     */
    private void getWorkflowParameters(TGFS_TBSTaskNode aNode, String aTicketID, String aTicketPath, boolean asArguments, TGFS_TSWFTParametersModel aParamsModel)
    {
        Hashtable parameters = (null == aNode ? (Hashtable)getSWFTModel().getOption("WorkFlowParameters") : (Hashtable)(aNode.getTicket().Parameters()).get("WorkFlowParameters"));
        if (parameters != null) {
            for (Iterator i=parameters.keySet().iterator(); i.hasNext(); ) {
                String param = (String)i.next();
                String value = (String)parameters.get(param);
                if (!asArguments)
                    value = null;
                TGFS_TSWFTParameter parameter = new TGFS_TSWFTParameter(aTicketID, aTicketPath, param, (String)parameters.get(param), value);
                aParamsModel.addParameter(parameter);
            }
        }
    }

}
