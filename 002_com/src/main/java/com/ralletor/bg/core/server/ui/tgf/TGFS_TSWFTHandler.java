package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.todo.utl.TD_TTodoViewer;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.milestone.PL_TMSDialog;
import com.dorviza.wf.editor2.WFE_TDefaultWidgetFactory;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_IContextAction;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TInputChannel;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TOutput;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import org.jdom.Document;

/**
 * The workflow visual editor.
 */
public class TGFS_TSWFTHandler extends WFE_TWorkflowHandler implements BG_IFreeable,
        TGFS_IWorkflowParameterCreator {

    // Predefined options
    public static final String OPTION_KEY_WF_DEF           = "WorkFlowDefinition";
    public static final String OPTION_KEY_WF_PARAMS        = "WorkFlowParameters";
    public static final String OPTION_KEY_WF_PARAMS_FROM_XML = "WorkFlowParametersFromXML";
    public static final String OPTION_KEY_WF_PARAMS_XML      = "WorkFlowParametersXML";
    // Action keys
    public static final String ACTION_MODIFY_PPVALUES   = "SWFTHandler/ModifyPPValues";
    public static final String ACTION_MANAGE_PP         = "SWFTHandler/ManagePP";

    private static final String ACTION_CHANGE_OUTPUTS     = "SWFTHandler/ChangeOutputs";
    private static final String ACTION_CHANGE_TICKET      = "SWFTHandler/ChangeTicket";
    private static final String ACTION_HOLD_TASK          = "SWFTHandler/HoldTask";
    private static final String ACTION_RELEASE_TASK       = "SWFTHandler/ReleaseTask";
    private static final String ACTION_CANCEL_TASK        = "SWFTHandler/CancelTask";

    private static boolean sTaskLocLoaded;
    private static boolean sHasHistoryLicense;
    private static TGFS_TSWFTPreferences iPreferences;
    private static Set<String> sTasksToUpdateBeforeLaunch; // Tasks to update before launching

    private TGFS_TMain iMain;
    private final PL_TProxyProvider iProxyProvider;
    private TGF_TAbstractOptionsModel iSWFTModel;
    private SN_TModel iSmartNameModel;
    private HashSet<TGFS_TBSTaskNode> iBSTaskNodes = new HashSet<TGFS_TBSTaskNode>();
    private TGFS_TSWFTTaskMonitor iTaskMonitor;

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

    private JPopupMenu iFeedbackPopupMenu;
    private JPopupMenu iCanvasPopupMenu;

    /**
     * WFNodes organized by type.
     */
    private Hashtable<String, ArrayList<WFE_TWFNode>> iType2WFNodes = new Hashtable<String, ArrayList<WFE_TWFNode>>();

    private WFE_TWFNode iImplicitEndError;

    /**
     * Maps from an operation ID to an operation node.
     */
    private Hashtable<String, TGFS_TSWFTOperation> iIDToOperation = new Hashtable<String, TGFS_TSWFTOperation>();

    /**
     * Maps from an operation to a feedback area.
     */
    private Hashtable<TGFS_TSWFTOperation, WFE_TFeedback> iOperationToFeedback = new Hashtable<TGFS_TSWFTOperation, WFE_TFeedback>();

    private HashMap<BG_TURL, BG_TFileInfo> iFileInfoCache;

    private TGFS_TSWFTPublicParamHandler iPublicParamHandler;

    private EventListenerList mListeners = new EventListenerList();

    private Document iWFDefSnapshot;

    private Boolean iDraggingChain;
    /** Whether region for chain conversion is visible */
    private boolean iChainConversionDropRegionVisible = false;
    /** Region on chain for dropping node for conversion to chain. */
    private JPanel iChainConversionDropRegion;
    private boolean iChainConverted = false;

    private WFNodePropertyChangeHandler iWFNodePropertyChangeHandler = new WFNodePropertyChangeHandler();
    /** For listening to the saved event of an open referenced workflow. */
    private HashSet<ReferencedWorkflowSavedHandler> iReferencedWorkflowSavedHandlers = new HashSet<ReferencedWorkflowSavedHandler>();
    /** For listening to the parent window of an open referenced workflow. */
    private HashSet<ReferencedWorkflowWindowHandler> iReferencedWorkflowWindowHandlers = new HashSet<ReferencedWorkflowWindowHandler>();

    /**
     * IDs of tokenmarkers nodes for which ancestor tokens are marked.
     */
    private List<String> iAncestorMarkTags = Collections.emptyList();

    /** Whether tickets are updated before launch. */
    private boolean iUpdateTicketsBeforeLaunchEnabled = true;

    static {
        // Failures are printed, not rethrown, so that an error here does not abort class
        // initialization and leave the handler unusable.
        try {
            Loc.addDatabase("wfeditor");
            setLocalizer(new Localizer());
            setImageProvider(new ImageProvider());
        } catch (Throwable x) {
            x.printStackTrace();
        }
        sTaskLocLoaded = false;
        // The license is checked once per class load, so later license changes are not seen.
        sHasHistoryLicense = BG_TPerm.FlexInfo("fljobhistory");
    }

    /**
     * Creates an instance
     *
     *@param main handle to the main instance
     */
    public TGFS_TSWFTHandler(TGFS_TMain main) {
        super(new WFE_TDefaultWidgetFactory());
        iMain = main;
        // main must be non-null. The proxy provider is taken once and kept for the handler's
        // lifetime.
        iProxyProvider = main.GetProxyProvider();
        setWFNodeFactory(new NodeFactory());
        setParamPanelFactory(new ParameterPanelFactory());
        // If creating the monitor fails, the error is printed and construction goes on with
        // iTaskMonitor left null. A failure while adding listeners leaves only the earlier ones
        // attached.
        try {
            iTaskMonitor =
                    new TGFS_TSWFTTaskMonitor(getWMProxy(), getTMProxy(), getHISProxy(),
                            null, getTDProxy(), getEBListener());

            iTaskMonitor.addTokenProducedListener(new TokenProducedHandler());
            iTaskMonitor.addTokenStrandedListener(new TokenStrandedHandler());
            iTaskMonitor.addTokenHiddenListener(new TokenHiddenHandler());
            iTaskMonitor.addTokenExecutedListener(new TokenExecutedHandler());
            iTaskMonitor.addTokenOutputsListener(new TokenOutputsHandler());
            iTaskMonitor.addTaskStatusChangedListener(new TaskStatusChangedHandler());
            iTaskMonitor.addOperationExecutedListener(new OperationExecutedHandler());
            iTaskMonitor.addOperationStatusChangedListener(new OperationStatusChangedHandler());
            iTaskMonitor.addTodoListener(new TodoHandler());
            iTaskMonitor.addAttentionListener(new AttentionHandler());
        } catch (Throwable x) {
            x.printStackTrace();
        }
        iFeedbackPopupMenu = new FeedbackPopupMenu();
        iCanvasPopupMenu = new CanvasPopupMenu();

        putAction(ACTION_MODIFY_PPVALUES,
                new TGFS_TModifyPublicParameterValuesAction(this, iProxyProvider, iMain.getDataInput()));
        putAction(ACTION_MANAGE_PP, new TGFS_TSWFTPublicParametersAction(iMain, this));

        addContextAction(iChangeOutputsAction);
        addContextAction(iChangeTicketAction);
        addContextAction(iHoldTaskAction);
        addContextAction(iReleaseTaskAction);
        addContextAction(iCancelTaskAction);

        // Load the task localization databases once.
        if (sTaskLocLoaded == false) {
            // The flag is static, so the task databases are added once for all handlers. It is set
            // only after the whole list is processed, so if anything throws, the next handler
            // instance tries again. A null child list still counts as loaded.
            try {
                BG_TTree tree = (BG_TTree) getCFSProxy().Get(
                        "Resources/Localization/tm");
                String[] list = tree.GetChildrenList();
                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        Loc.addDatabase(list[i]);
                    }
                }
                sTaskLocLoaded = true;
            } catch (Throwable x) {
                x.printStackTrace();
            }
        }

        // Drop region for chain conversion: a single-cell layout centres the bold 14-point white
        // label on black at 30% opacity, so the canvas stays visible underneath.
        iChainConversionDropRegion = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        JLabel label = new JLabel(Loc.translate("tgf.bswfedit.unchain.drop"));
        label.setForeground(Color.WHITE);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 14));
        iChainConversionDropRegion.add(label, gbc);
        iChainConversionDropRegion.setBackground(new Color(0f, 0f, 0f, 0.3f));

        addTransitionListener(new TransitionHandler());
    }

    /**
     * Hand out the main.
     *
     * @return the main.
     */
    TGFS_TMain getMain() {
        return iMain;
    }

    /**
     * Returns the IDs of the nodes for which ancestor ICs of the
     * token's outputs are marked.
     *
     * @return the token marking tags
     */
    public Collection<String> getAncestorMarkTags() {
        // Callers get a read-only view. setAncestorMarkTags replaces the list rather than changing
        // it in place.
        return Collections.unmodifiableList(iAncestorMarkTags);
    }

    /**
     * Set the list of IDs of the nodes for which ancestor ICs of the
     * token's outputs are marked.
     *
     * @param tags the token marking tags
     */
    public void setAncestorMarkTags(Collection<String> tags) {
        // The tags are copied, so later changes to the caller's collection do not affect marking.
        // Order and duplicates are kept.
        iAncestorMarkTags = new ArrayList<String>(tags);
    }

    /**
     * Gets the list of tags of the tokenmarker tasks in the workflow, or the empty list if there aren't any.
     *
     * @return the tag list
     */
    public Collection<String> getMarkTags() {
        ArrayList<WFE_TWFNode> markers = getWFNodes("wfconstruct-tokenmarker");
        Collection<String> tags = new ArrayList<String>(markers.size());
        for (WFE_TWFNode marker : markers) {
            tags.add(marker.getTag());
        }
        return tags;
    }

    /**
     * Returns the inputs of the selected task/operation/marker node.
     * 
     * @return the inputs
     * @throws Throwable if an error occurs retrieving the information
     */
    public BG_TFileInfo[] getSelectedTaskNodeInputs()
            throws Throwable {
        // Get selected task/operation/marker/wfnode
        WFE_TWFNode node = null;
        // Inputs are defined only for a single selected node. No selection, or several selected
        // nodes, gives null.
        Collection selected = getSelectedWFNodes();
        if (selected.size() == 1) {
            node = (WFE_TWFNode) selected.iterator().next();
        }

        if (node == null) {
            return null;
        } else {
            return getTaskNodeInputs(node);
        }
    }

    /**
     * Returns the inputs of a task node.
     * 
     * @param iNode a task node
     * @return the inputs
     * @throws Throwable if an error occurs retrieving the information
     */
    public BG_TFileInfo[] getTaskNodeInputs(WFE_TWFNode iNode)
            throws Throwable {
        if (iNode == null) {
            return null;
        }

        if (isMonitoring()) {
            // When monitoring use the inputs of this node, whose file urls are on the preceding tokens.
            // But try to make a subselection based on what's highlighted or selected.

            Set selectedTokens = getHighlightedTokens(); // tokens that are inputs of this node
            Set selectedOutputs = getSelectedOutputs(); // outputs that were produced by preceding tokens

            // Two levels of selection narrow the result. With no highlighted token and no selected
            // output, the URLs of all consumed tokens are gathered. The first highlighted token
            // discards what was gathered so far, and from then on only highlighted tokens count.
            // The first selected output does the same for outputs and then overrides token
            // filtering.
            boolean explicitTokenSelection = false;
            boolean explicitOutputSelection = false;
            Vector<BG_TURL> inputURLs = new Vector<BG_TURL>();

            Collection<WFE_TInputChannel> inputChannels = iNode.getInputChannels();
            for (WFE_TInputChannel input : inputChannels) {
                Collection tokens = getPinTokens(input);
                if (tokens == null) {
                    continue; // The task did not consume any tokens
                }

                for (Iterator iter = tokens.iterator(); iter.hasNext();) {
                    WFE_TToken token = (WFE_TToken) iter.next();

                    // Token filtering applies only until a selected output has been found. After
                    // that every token is walked, so selected outputs reached through any token
                    // are included.
                    if (!explicitOutputSelection) {
                        boolean tokenSelected = (selectedTokens != null && selectedTokens.contains(token));
                        if (explicitTokenSelection) {
                            if (!tokenSelected) {
                                continue;
                            }
                        }
                        else if (tokenSelected) {
                            // URLs gathered before the first highlighted token came from
                            // unhighlighted tokens, so they are dropped.
                            inputURLs.clear();
                            explicitTokenSelection = true;
                        }
                    }

                    // The source of this token determines the file.
                    String[] previousIDs = token.getPreviousIDs();
                    for (int i = 0; previousIDs != null && i < previousIDs.length; i++) {
                        TGFS_TSWFTToken sourceToken = (TGFS_TSWFTToken) getToken(previousIDs[i]);
                        if (sourceToken == null) {
                            continue;
                        }
                        // For a cloned token, the outputs are read from the token it was cloned
                        // from. The second null check covers a clone ID that does not resolve to a
                        // token.
                        if (sourceToken.getCloneID() != null) {
                            sourceToken = (TGFS_TSWFTToken) getToken(sourceToken.getCloneID());
                        }
                        if (sourceToken == null) {
                            continue;
                        }
                        for (Object object : sourceToken.getOutputs()) {
                            WFE_TOutput output = (WFE_TOutput) object;

                            boolean outputSelected = (selectedOutputs != null && selectedOutputs.contains(output));
                            if (explicitOutputSelection)
                            {
                                if (!outputSelected)
                                {
                                    continue;
                                }
                            }
                            else if (outputSelected) {
                                // As with tokens, outputs gathered before the first selected
                                // output are dropped.
                                inputURLs.clear();
                                explicitOutputSelection = true;
                            }

                            String string;
                            // Outputs with a null or empty URL contribute nothing.
                            if ((string = ((TGFS_TSWFTOutput) output).getURL()) != null && string.length() > 0) {
                                BG_TURL inputURL = BG_TURL.FromString2(string);
                                // The same file can reach this node through several tokens or
                                // channels. Each URL is kept once, in order of first appearance.
                                if (!inputURLs.contains(inputURL)) {
                                    inputURLs.add(inputURL);
                                }
                            }
                        }
                    }
                }
            }
            // An empty result gives null, not an empty array, so callers see a single "no inputs"
            // value.
            if (inputURLs.size() > 0) {
                return getFileInfos(inputURLs);
            }
            else {
                return null;
            }
        }
        else if (isBSTaskNode(iNode)) {
            TGFS_TBSTaskNode node = (TGFS_TBSTaskNode) iNode;

            // Outside monitoring, the chain inputs are offered only if the ticket's application
            // accepts every one of them. One unaccepted file type yields null for the whole set. A
            // null input array is returned as is, and an unknown application also yields null.
            TGF_TApplication application = TGFS_TActions.GetApplication(node.getTicket().TaskName());
            if (application != null) {
                BG_TFileInfo[] inputs = iSWFTModel.getChainInputs();
                if (inputs != null) {
                    for (BG_TFileInfo input : inputs) {
                        if (!application.accepts(input.GetFileType())) {
                            return null;
                        }
                    }
                }
                return inputs;
            }
        }
        return null;
    }

    public TGF_TAbstractOptionsModel getSWFTModel() {
        return iSWFTModel;
    }

    public void setSWFTModel(TGF_TAbstractOptionsModel model) {
        iSWFTModel = model;
    }

    /**
     * Gives the Smart Name model of this workflow.
     *
     * @return the Smart Name model. Not <code>null</code>
     */
    public SN_TModel getSmartNameModel() throws Exception {
        // Created on first request. If createTName throws, the field stays null and the next call
        // tries again.
        if (iSmartNameModel == null) {
            iSmartNameModel = new SN_TModel(createTName());
        }
        return iSmartNameModel;
    }

    public TGFS_TSWFTValidateWarningsModel getValidateWarningsModel(String first, String second) {
        return validateWorkflow(first, second);
    }

    /**
     * Releases the todos of the selected operations with the chosen output.
     */
    private class ReleaseTodoHandler implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            // The acting user is resolved once and recorded on every update.
            String user = UserInfo.Who().toString2();
            Hashtable choice = (Hashtable) ((JMenuItem) event.getSource()).getClientProperty("choice");
            // Every selected object must be a TGFS_TSWFTOperation, or the loop fails on the cast.
            for (TGFS_TSWFTOperation operation : (Set<TGFS_TSWFTOperation>) (Set) getSelectedObjects()) {
                TD_TTodoWrapper wrapper = (TD_TTodoWrapper) getTodos().get(operation.getID());
                if (wrapper != null) {
                    // The state is derived from the index of the chosen output, offset by 4.
                    wrapper.setState((short) (wrapper.getOutputs().indexOf(choice) + 4));
                    try {
                        // A failed update is printed, and the remaining operations are still
                        // processed.
                        getTDProxy().UpdateTodo(wrapper, user);
                    } catch (Throwable x) {
                        x.printStackTrace();
                    }
                }
            }
        }
    }

    private class OpenMilestoneAction extends AbstractAction {
        public OpenMilestoneAction() {
            putValue("Name", Loc.translate("tgf.bswfedit.action.OPEN_MILESTONE"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            for (TGFS_TSWFTOperation operation : (Set<TGFS_TSWFTOperation>) (Set) getSelectedObjects()) {
                // One milestone dialog opens per selected operation, each for the "Source" entry
                // of that operation's task info. The view's window ancestor must be a Frame for
                // the cast to hold.
                TGFS_TTaskStatus taskStatus = getTaskStatus(operation.getID());
                PL_TMSDialog.ShowDialog((Frame) SwingUtilities.getWindowAncestor(getView()),
                        (String) taskStatus.getTaskInfo().get("Source"), iProxyProvider);
            }
        }
    }

    private class OpenTodoAction extends AbstractAction {
        public OpenTodoAction() {
            putValue("Name", Loc.translate("tgf.bswfedit.action.opentodo"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            for (TGFS_TSWFTOperation operation : (Set<TGFS_TSWFTOperation>) (Set) getSelectedObjects()) {
                TD_TTodoWrapper wrapper = (TD_TTodoWrapper) getTodos().get(operation.getID());
                if (wrapper != null) {
                    TD_TTodoViewer.ViewToDo(SwingUtilities.getWindowAncestor(getView()), wrapper,
                            iMain.GetProxyProvider(), getViewerHandler());
                }
            }
        }
    }

    private class EditWFNodeParametersAction extends AbstractAction {
        public EditWFNodeParametersAction() {
            putValue("Name", Loc.translate("tgf.bswfedit.ctx.edittic"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            Collection selected = getSelectedWFNodes();
            // Parameters are edited only when exactly one node is selected.
            if (selected.size() == 1) {
                handleEditNode((WFE_INode) selected.iterator().next());
            }
        }
    }

    private class ShowTicketInspectorAction extends AbstractAction {
        public ShowTicketInspectorAction() {
            putValue("Name", Loc.translate("tgf.bswfedit.ctx.showticinspector"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Without a view, or with a view not yet placed in a window, the inspector has no
            // owner and is not shown.
            if (getView() != null) {
                Window window = SwingUtilities.getWindowAncestor(getView());
                if (window != null) {
                    TGFS_TSWFTTicketInspector.showSWFTTicketInspector(window, TGFS_TSWFTHandler.this);
                }
            }
        }
    }

    private class HideTicketInspectorAction extends AbstractAction {
        public HideTicketInspectorAction() {
            putValue("Name", Loc.translate("tgf.bswfedit.ctx.hideticinspector"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            closeTicketInspector();
        }
    }

    private class ClearBackgroundAction extends AbstractAction {
        public ClearBackgroundAction() {
            putValue("Name", Loc.translate("tgf.bswfedit.ctx.clearbackground"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Setting null clears the stored background image.
            getPreferences().setBackgroundImage(null);
        }
    }

    /**
     * An operation node identified by its ID.
     */
    public class TGFS_TSWFTOperation extends WFE_TOperation {
        private String mID;

        public TGFS_TSWFTOperation(String id) {
            mID = id;
        }

        public String getID() {
            return mID;
        }
    }

}
