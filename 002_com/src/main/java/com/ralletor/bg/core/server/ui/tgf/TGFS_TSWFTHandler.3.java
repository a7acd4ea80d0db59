package com.ralletor.bg.core.server.ui.tgf;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.his.server.HIS_TProxy;
import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TViewerHandler;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TTodo;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.privileges.WFE_TMonitorPrivileges;
import com.dorviza.wf.swft.srv.WM_TProxy;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.EventListenerList;
import javax.swing.undo.UndoableEdit;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.jdom.Document;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

public class TGFS_TSWFTHandler extends WFE_TWorkflowHandler
    implements BG_IFreeable, TGFS_IWorkflowParameterCreator
{
    private static boolean     sHasHistoryLicense;
    private static TGFS_TSWFTPreferences iPreferences;

    private TGFS_TMain            iMain;
    private final PL_TProxyProvider   iProxyProvider;

    private TGF_TAbstractOptionsModel iSWFTModel;

    /**
     * isBSTaskNode is a membership test on this set, so a node counts as a BS task node only while
     * it is in here.
     */
    private HashSet<TGFS_TBSTaskNode>    iBSTaskNodes = new HashSet<TGFS_TBSTaskNode>();

    private TGFS_TSWFTTaskMonitor iTaskMonitor;

    private JPopupMenu         iCanvasPopupMenu;

    private WFE_TWFNode iImplicitEndError;
    
    /**
     * Both operation maps are emptied when monitoring stops.
     */
    private Hashtable<String, TGFS_TSWFTOperation> iIDToOperation = new Hashtable<String, TGFS_TSWFTOperation>();
    private Hashtable<TGFS_TSWFTOperation, WFE_TFeedback> iOperationToFeedback = new Hashtable<TGFS_TSWFTOperation, WFE_TFeedback>();

    // Orders nodes from top to bottom by their preferred location.
    private class OutCtxDefComparator
        implements Comparator<WFE_TWFNode>
    {
        @Override
        public int compare(WFE_TWFNode aNode1, WFE_TWFNode aNode2)
        {
            // Subtracting the y values puts the smaller y first, so nodes placed higher on the
            // canvas sort earlier.
            return aNode1.getPreferredLocation().y - aNode2.getPreferredLocation().y;
        }
    }
    
    private EventListenerList            mListeners = new EventListenerList();
    
    private Document iWFDefSnapshot;
    
    private class ReferencedWorkflowWindowHandler extends WindowAdapter
    {
        private Window mWorkflowWindow;
        private ReferencedWorkflowSavedHandler mReferencedWorkflowSavedHandler;
        
        public ReferencedWorkflowWindowHandler(Window aWorkflowWindow, ReferencedWorkflowSavedHandler aReferencedWorkflowSavedHandler)
        {
            mWorkflowWindow = aWorkflowWindow;
            mReferencedWorkflowSavedHandler = aReferencedWorkflowSavedHandler;
        }
        
        @Override
        public void windowClosed(WindowEvent event)
        {
            // Closing the window drops this handler and its paired saved handler from tracking, so
            // BGFree does not touch them again.
            iReferencedWorkflowSavedHandlers.remove(mReferencedWorkflowSavedHandler);
            iReferencedWorkflowWindowHandlers.remove(this);
        }
    }
    
    private HashSet<ReferencedWorkflowSavedHandler> iReferencedWorkflowSavedHandlers = new HashSet<ReferencedWorkflowSavedHandler>();
    private HashSet<ReferencedWorkflowWindowHandler> iReferencedWorkflowWindowHandlers = new HashSet<ReferencedWorkflowWindowHandler>();

    private boolean iUpdateTicketsBeforeLaunchEnabled = true;
    
    /**
     * Todo attached to a workflow node, remembering the task it belongs to.
     */
    public class TGFS_TSWFTTodo extends WFE_TTodo
    {
        private String mTaskID; 
        private TD_TTodoWrapper mTodoWrapper;
        
        public TGFS_TSWFTTodo(String aTaskID, TD_TTodoWrapper aTodoWrapper)
        {
            mTaskID = aTaskID;
            mTodoWrapper = aTodoWrapper;
        }

        
        public String      getTaskID()
        {
            return mTaskID;
        }
        
        public TD_TTodoWrapper getTodoWrapper()
        {
            return mTodoWrapper;
        }
        
    }
    
    interface TaskRelaunchedListener
        extends EventListener
    {
        void taskRelaunched(TaskRelaunchedEvent aEvent);
    }

    interface EditWFNodeListener
        extends EventListener
    {
        void editWFNode(EditWFNodeEvent aEvent);
    }
    
    public void monitorTask(String aTaskID, AT_TTicket aValidationTicket)
        throws Exception
    {
        // The ticket inspector is closed and monitor privileges are set before any monitor data is
        // loaded.
        closeTicketInspector();
        
        setPrivileges(new WFE_TMonitorPrivileges());
        AuditContentHandler aAuditContentHandler = new AuditContentHandler();

        byte[] resourceData = iTaskMonitor.monitorTask(aTaskID, aValidationTicket);
        
        if (resourceData != null)
        {
            try
            {
                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                // External general and parameter entities are switched off, so the parser neither
                // fetches nor expands entity content declared outside the audit data itself.
                saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser saxParser = saxParserFactory.newSAXParser();
                // The monitor returns the audit as gzip-compressed bytes. They are inflated here
                // and read as UTF-8 before the content handler sees them.
                GZIPInputStream gzipIS = new GZIPInputStream(new ByteArrayInputStream(resourceData));
                InputSource inputSource = new InputSource(gzipIS);
                inputSource.setEncoding("UTF-8");
                saxParser.parse(inputSource, aAuditContentHandler);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        
        Iterator<Map.Entry<String,TD_TTodoWrapper>> todoIterator = iTaskMonitor.getTodos().entrySet().iterator();
        
        while (todoIterator.hasNext())
        {
            Map.Entry<String,TD_TTodoWrapper> entry = todoIterator.next();
            String taskID = entry.getKey();
            TGFS_TSWFTToken aToken = getTokenFromTaskID(taskID);
            if (aToken != null)
            {                
                aToken.addTodo(taskID, entry.getValue());
            }
            else
            {
                TGFS_TTaskStatus aTaskStatus = iTaskMonitor.getTaskStatus(taskID);
                if (aTaskStatus != null)
                {
                    Hashtable info = aTaskStatus.getTaskInfo();
                    if (info != null)
                    {
                        String operationTaskCanvasID = (String)info.get("CanvasId");
                        // The workflow's own canvas ID is read from the first task ID the monitor
                        // lists.
                        String workflowCanvasID = (String) iTaskMonitor.getTaskStatus((String) iTaskMonitor.getTaskIDs().get(0)).getTaskInfo().get("CanvasId");
                        
                        // The node ID is the part of the task canvas ID between the workflow
                        // prefix and the next "/". For a workflow ID "W/" (length 2) and a task ID
                        // "W/n7/t", indexOf("/", 2) is 4 and substring(2, 4) gives "n7".
                        if (operationTaskCanvasID.length() > workflowCanvasID.length())
                        {
                            if (operationTaskCanvasID.startsWith(workflowCanvasID))
                            {
                                int idIndex = workflowCanvasID.length();
                                int lastNameIndex = operationTaskCanvasID.indexOf("/", idIndex);
                                String toDoNodeID = operationTaskCanvasID.substring(idIndex, lastNameIndex);
                                WFE_TWFNode aNode = getWFNode(toDoNodeID);
                                if (aNode != null)
                                {
                                    aNode.getFeedback().addTodo(new TGFS_TSWFTTodo(taskID,entry.getValue()));
                                }
                            }
                        }
                    }
                }
            }
        }
        
        Iterator<String> attentionIterator = iTaskMonitor.getAttentions().iterator();
        
        while (attentionIterator.hasNext())
        {
            String taskID = attentionIterator.next();
            TGFS_TSWFTToken aToken = getTokenFromTaskID(taskID);
            if (aToken != null)
            {                
                aToken.addTodo(taskID, null);
            }
            else
            {
                TGFS_TTaskStatus aTaskStatus = iTaskMonitor.getTaskStatus(taskID);
                if (aTaskStatus != null)
                {
                    Hashtable info = aTaskStatus.getTaskInfo();
                    if (info != null)
                    {
                        String operationTaskCanvasID = (String)info.get("CanvasId");
                        String workflowCanvasID = (String) iTaskMonitor.getTaskStatus((String) iTaskMonitor.getTaskIDs().get(0)).getTaskInfo().get("CanvasId");
                        
                        if (operationTaskCanvasID.length() > workflowCanvasID.length())
                        {
                            if (operationTaskCanvasID.startsWith(workflowCanvasID))
                            {
                                int idIndex = workflowCanvasID.length();
                                int lastNameIndex = operationTaskCanvasID.indexOf("/", idIndex);
                                String toDoNodeID = operationTaskCanvasID.substring(idIndex, lastNameIndex);
                                WFE_TWFNode aNode = getWFNode(toDoNodeID);
                                if (aNode != null)
                                {
                                    aNode.getFeedback().addTodo(new TGFS_TSWFTTodo(taskID,null));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The monitor is stopped first. Then feedback, privileges and the operation lookup maps are
     * reset.
     */
    public void stopMonitoring()
    {
        iTaskMonitor.stopMonitoring();
        clearFeedback();
        setPrivileges(null);
        iIDToOperation.clear();
        iOperationToFeedback.clear();
    }
    
    public boolean isMonitoring() { return iTaskMonitor.isMonitoring(); }
    
    public WM_TProxy getWMProxy() throws Exception
    {
        return (WM_TProxy)iProxyProvider.getResource(WM_TProxy.class);
    }

    public TM_TProxy getTMProxy() throws Exception
    {
        return (TM_TProxy)iProxyProvider.getResource(TM_TProxy.class);
    }

    public CFS_TProxy getCFSProxy() throws Exception
    {
        return (CFS_TProxy)iProxyProvider.getResource(CFS_TProxy.class);
    }

    public J_TProxy getJobProxy() throws Exception
    {
        return (J_TProxy)iProxyProvider.getResource(J_TProxy.class);
    }

    public TD_TProxy getTDProxy() throws Exception
    {
        return (TD_TProxy)iProxyProvider.getResource(TD_TProxy.class);
    }
    
    public HIS_TProxy getHISProxy() throws Exception
    {
        // Without the history license this returns null instead of a proxy. Callers must handle
        // null.
        if (!sHasHistoryLicense)
        { return null; }
        
        return (HIS_TProxy)iProxyProvider.getResource(HIS_TProxy.class);
    }

    public BG_TEBListener getEBListener() throws Exception
    {
        return BG_TEBListener.GetInstance();
    }

    public TM_IEventConsumer getTMEventConsumer()
    {
        try
        {
            // Any failure to obtain the consumer yields null instead of an exception.
            return (TM_IEventConsumer)iProxyProvider.getResource(TM_IEventConsumer.class);
        }
        catch (Exception ex)
        {
            return null;
        }
    }
    
    public PL_TViewerHandler getViewerHandler()
    {
        try
        {
            // Any failure to obtain the viewer handler yields null instead of an exception.
            return (PL_TViewerHandler)iProxyProvider.getResource(PL_TViewerHandler.class);
        }
        catch (Exception ex)
        {
            return null;
        }
    }
    
    public TGFS_TSWFTPreferences getPreferences()
    {
        // Preferences are static and shared by all handlers, and they are built once. When the job
        // proxy cannot be obtained, the proxy-less preferences returned here are not cached, so
        // the next call tries again.
        if (iPreferences == null)
        {
            J_TProxy jp = null;
            try
            {
                jp = getJobProxy();
            }
            catch(Throwable ex)
            {
                ex.printStackTrace();
                return new TGFS_TSWFTPreferences(null, UserInfo.Who().GetUserId());
            }
            iPreferences = new TGFS_TSWFTPreferences(jp, UserInfo.Who().GetUserId());
        }
        return iPreferences;
    }
    
    public HashSet<TGFS_TBSTaskNode> getBSTaskNodes()
    {
        return iBSTaskNodes;
    }
    
    @Override
    public Collection<WFE_TWFNode> getWFNodes()
    {
        return super.getWFNodes();
    }
    
    public TGFS_TBSTaskNode getBSTaskNode(String aID)
    {
        TGFS_TBSTaskNode bsNode = null;
        WFE_TWFNode node = getWFNode(aID);
        if (node instanceof TGFS_TBSTaskNode)
        {
            bsNode = (TGFS_TBSTaskNode)node;
        }
        return bsNode;
    }
    
    public Collection<TGFS_TBSTaskNode> getChildWorkflows()
    {
        return getChildWorkflows(this);
    }
    
    public ArrayList<WFE_IEdge> getIncompatibleTransitions()
    {
        ArrayList<WFE_IEdge> iIncompatibleTransitions = new ArrayList<WFE_IEdge>();
            // Only edges whose source and target are both BS task nodes are checked. All other
            // edges are never reported.
            for (WFE_IEdge lEdge : (Collection<WFE_IEdge>)(Collection)getEdges())
            {
                WFE_INode lSource = getPinNode(getEdgeSource(lEdge));
                WFE_INode lTarget = getPinNode(getEdgeTarget(lEdge));
                if (isBSTaskNode(lSource))
                {
                    if (isBSTaskNode(lTarget))
                    {
                        TGFS_TBSTaskNode lBSSource = (TGFS_TBSTaskNode)lSource;
                        TGFS_TBSTaskNode lBSTarget = (TGFS_TBSTaskNode)lTarget;

                        TGF_TApplication lSAppl = TGFS_TActions.GetApplication(lBSSource.getTicket().TaskName());
                        TGF_TApplication lTAppl = TGFS_TActions.GetApplication(lBSTarget.getTicket().TaskName());
                        boolean lCompatible = false;

                        // An application with no output types, or a target with no input types,
                        // counts as compatible. Otherwise at least one output type must be
                        // accepted by the target.
                        if (lSAppl.getOutputTypes().length == 0 ||
                            lTAppl.getInputTypes().length == 0)
                        {
                            lCompatible = true;
                        }

                        for (String outType : lSAppl.getOutputTypes())
                        {
                            if (lTAppl.accepts(outType))
                            {
                                lCompatible = true;
                                break;
                            }
                        }
                        if (!lCompatible)
                        {
                            iIncompatibleTransitions.add(lEdge);
                        }
                    }
                }
            }
        return iIncompatibleTransitions;
    }
    
    @Override
    public WFE_TWFNode getWFNode(String aID)
    {
        return super.getWFNode(aID);
    }

    public String[] getOutputContextDefinitions()
    {
        // Output context order is end states, then warnings, then error-continues, each group
        // sorted top to bottom. This order becomes the model's output context definition order at
        // launch.
        ArrayList<WFE_TWFNode> lEndStates = new ArrayList<WFE_TWFNode>(getWFNodes("end-state"));
        ArrayList<WFE_TWFNode> lWarnings = new ArrayList<WFE_TWFNode>(getWFNodes("warning"));
        ArrayList<WFE_TWFNode> lErrorContinues = new ArrayList<WFE_TWFNode>(getWFNodes("errorcontinue"));

        Collections.sort(lEndStates, new OutCtxDefComparator());
        Collections.sort(lWarnings, new OutCtxDefComparator());
        Collections.sort(lErrorContinues, new OutCtxDefComparator());

        // The implicit end error, when present, always comes last, after the sorted error-continue
        // nodes.
        if (iImplicitEndError != null)
        {
            lErrorContinues.add(iImplicitEndError);
        }

        ArrayList<String> outputContextDefs = new ArrayList<String>(
                lEndStates.size() + lWarnings.size() + lErrorContinues.size());

        for (WFE_TWFNode node : lEndStates)
        {
            outputContextDefs.add(node.getID());
        }

        for (WFE_TWFNode node : lWarnings)
        {
            outputContextDefs.add(node.getID());
        }

        for (WFE_TWFNode node : lErrorContinues)
        {
            outputContextDefs.add(node.getID());
        }

        return outputContextDefs.toArray(new String[outputContextDefs.size()]);
    }

    public Hashtable<String, String> getOutputContextDefinitionInfo(String aID)
    {
        Hashtable<String, String> result = null;

        WFE_TWFNode node = getWFNode(aID);
        // The implicit end error cannot be found through getWFNode, so it is matched by ID here
        // instead.
        if (node == null && iImplicitEndError != null && aID.equals(iImplicitEndError.getID()))
        {
            node = iImplicitEndError;
        }

        if (node != null)
        {
            result = new Hashtable<String, String>();
            result.put("Name", node.getName());
            result.put("Description", "");
            // "errorcontinue" and the implicit end error map to "Error", and "warning" maps to
            // "Warning". Every other node type, including end states, maps to "OK". An unknown ID
            // returns null.
            String nodeType = node.getType();
            String nodeTypeStr;
            if("errorcontinue".equals(nodeType))
            {
                nodeTypeStr = "Error";
            }
            else if("warning".equals(nodeType))
            {
                nodeTypeStr = "Warning";
            }
            else if (node == iImplicitEndError)
            {
                nodeTypeStr = "Error";
            }
            else
            {
                nodeTypeStr = "OK";
            }
            result.put("Type", nodeTypeStr);
        }

        return result;
    }

    public boolean isBSTaskNode(Object aObject)
    {
        return iBSTaskNodes.contains(aObject);
    }

    public TGFS_TTaskStatus getTaskStatus(String aAtomicTaskID)
    {
        return iTaskMonitor.getTaskStatus(aAtomicTaskID);
    }

    public TGFS_TSWFTOperationStatus getOperationStatus(String aOperationID)
    {
        return iTaskMonitor.getOperationStatus(aOperationID);
    }

    public Hashtable<String, TD_TTodoWrapper> getTodos()
    { return iTaskMonitor.getTodos(); }

    public UndoableEdit createChangeTicketEdit(
        TGFS_TBSTaskNode aNode,
        AT_TTicket aTicketBefore,
        AT_TTicket aTicketAfter,
        int aRetryCountBefore, int aRetryCountAfter,
        ArrayList<UndoableEdit> aInTransitions)
    {
        // Every element must be a DeleteTransitionEdit. Any other edit makes the whole call throw
        // before a ChangeTicketEdit is built.
        ArrayList<WFE_TWorkflowHandler.DeleteTransitionEdit> inTransitions = new ArrayList<WFE_TWorkflowHandler.DeleteTransitionEdit>(aInTransitions.size());
        for (UndoableEdit lEdit : aInTransitions)
        {
            if (lEdit instanceof WFE_TWorkflowHandler.DeleteTransitionEdit)
            {
                inTransitions.add((WFE_TWorkflowHandler.DeleteTransitionEdit)lEdit);
            }
            else
            {
                throw new IllegalArgumentException("The elements of inTransitions should be created by createDeleteTransitionEdit(...)");
            }
        }
        return new ChangeTicketEdit(aNode, aTicketBefore, aTicketAfter, aRetryCountBefore, aRetryCountAfter, inTransitions);
    }

    @Override
    public JComponent createView()
    {
        JComponent result = super.createView();
        result.setComponentPopupMenu(iCanvasPopupMenu);
        return result;
    }

    public void launch()
    {
        try
        {
            // Launch order: snapshot the definition, store it as XML text in the model, then
            // register every output context definition together with its info.
            iWFDefSnapshot = getWorkflowDefinitionDocument("bswf");

            XMLOutputter xmlOut = new XMLOutputter();
            StringWriter writer = new StringWriter();
            xmlOut.output(iWFDefSnapshot, writer);
            String lWFDefString = writer.toString();
            iSWFTModel.setOption("WorkFlowDefinition", lWFDefString);

            String[] outputContextDefinitions = getOutputContextDefinitions();
            iSWFTModel.SetOutputContextDefinitions(outputContextDefinitions);
            for (String outputContextDefinition : outputContextDefinitions)
            {
                Hashtable<String, String> outputContextDefinitionInfo = getOutputContextDefinitionInfo(outputContextDefinition);
                iSWFTModel.SetOutputContextDefinitionInfo(outputContextDefinition, outputContextDefinitionInfo);
            }
            
            // Ticket elements are stripped from the snapshot only after it has been serialized.
            // The stored WorkFlowDefinition option therefore still contains them.
            TGFS_TSWFTHandler.this.removeTicketElementsFrom(iWFDefSnapshot);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public void update()
    {
        String lWFDef = (String)iSWFTModel.getOption("WorkFlowDefinition");
        try
        {
            // The snapshot is replaced only if parsing succeeds. Any failure is printed, and the
            // previous snapshot is kept.
            iWFDefSnapshot = setWorkflowDefinition(lWFDef);
            TGFS_TSWFTHandler.this.removeTicketElementsFrom(iWFDefSnapshot);
            TGFS_TSWFTHandler.this.registerPublishables();
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }
    
    public void updateTicketsBeforeLaunch()
    {
        // The flag starts true. When it is disabled, tickets are left untouched before launch.
        if (this.iUpdateTicketsBeforeLaunchEnabled)
        {
            TGFS_TSWFTHandler.this.updateTicketsBeforeLaunch(this);
        }
    }
    
    public void addEditWFNodeListener(EditWFNodeListener aLsn)
    { mListeners.add(EditWFNodeListener.class,aLsn); }
    
    public void addTokenExecutedListener(TGFS_TSWFTTaskMonitor.TokenExecutedListener aLsn)
    { iTaskMonitor.addTokenExecutedListener(aLsn); }
    
    public void addStatusChangedListener(TGFS_TSWFTTaskMonitor.TaskStatusChangedListener aLsn)
    { iTaskMonitor.addTaskStatusChangedListener(aLsn); }
    
    public void addTodoListener(TGFS_TSWFTTaskMonitor.TodoListener aLsn)
    { iTaskMonitor.addTodoListener(aLsn); }
    
    public void addTaskRelaunchedHandler(TaskRelaunchedListener aLsn)
    { mListeners.add(TaskRelaunchedListener.class, aLsn); }    
    
    public void removeTokenExecutedListener(TGFS_TSWFTTaskMonitor.TokenExecutedListener aLsn)
    { iTaskMonitor.removeTokenExecutedListener(aLsn); }
    
    public void removeStatusChangedListener(TGFS_TSWFTTaskMonitor.TaskStatusChangedListener aLsn)
    { iTaskMonitor.removeTaskStatusChangedListener(aLsn); }
    
    public void removeTodoListener(TGFS_TSWFTTaskMonitor.TodoListener aLsn)
    { iTaskMonitor.removeTodoListener(aLsn); }
    
    public void removeEditWFNodeListener(EditWFNodeListener aLsn)
    { mListeners.remove(EditWFNodeListener.class, aLsn); }
    
    public void removeTaskRelaunchedListener(TaskRelaunchedListener aLsn)
    { mListeners.remove(TaskRelaunchedListener.class, aLsn); }
    
    public void accept(TGFS_ISWFTVisitor aVisitor)
    { accept(null, aVisitor); }


    public void accept(WFE_INode aNode, TGFS_ISWFTVisitor aVisitor)
    {
        if (aNode == null)
        {
            // A null node means walking this whole workflow, bracketed by beginWorkflow and
            // endWorkflow with no operation node.
            traverseWorkflow(null, aVisitor);
        }
        else if (aNode instanceof TGFS_TBSTaskNode)
        {
            TGFS_TBSTaskNode bsNode = (TGFS_TBSTaskNode)aNode;
            aVisitor.visitTaskNode(bsNode);
            // A nested "swft" task with a copied ticket spec gets its own handler. Its workflow is
            // traversed with the same visitor, and the task node is passed as the operation node.
            // The task node itself is visited first.
            if ("swft".equals(bsNode.getTicket().TaskName()) && bsNode.hasCopiedTicketSpec())
            {
                TGFS_TSWFTHandler swftHandler = createInstance(this.iMain, bsNode);
                swftHandler.traverseWorkflow(bsNode, aVisitor);
            }
        }
        else if (aNode instanceof WFE_TWFNode)
        {
            // Nodes that are neither BS task nodes nor workflow nodes are not visited.
            aVisitor.visitWorkflowNode((WFE_TWFNode)aNode);
        }
    }
    
    private void traverseWorkflow(TGFS_TBSTaskNode operationNode, TGFS_ISWFTVisitor aVisitor)
    {
        aVisitor.beginWorkflow(this, operationNode);
        
        for (WFE_INode selectedNode: (Collection<WFE_INode>)(Collection)getNodes())
        {
            accept(selectedNode, aVisitor);
        }

        aVisitor.endWorkflow(this, operationNode);
    }
    
    @Override
    public void BGFree()
    {
        // Property listeners are detached from whichever frames are set before the set is cleared.
        // Window listeners are then detached the same way.
        for (ReferencedWorkflowSavedHandler handler : iReferencedWorkflowSavedHandlers)
        {
            if (handler.mTaskFrame != null)
            {
                handler.mTaskFrame.RemovePropertyChangeListener(handler);
            }
            if (handler.mTicketFrame != null)
            {
                handler.mTicketFrame.RemovePropertyChangeListener(handler);
            }
        }
        iReferencedWorkflowSavedHandlers.clear();

        for (ReferencedWorkflowWindowHandler handler : iReferencedWorkflowWindowHandlers)
        {
            handler.mWorkflowWindow.removeWindowListener(handler);
        }
        iReferencedWorkflowWindowHandlers.clear();
    }
    
}
