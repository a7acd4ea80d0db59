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
import com.ralletor.bg.core.server.ticket.AT_TTicketUtilities;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.dorviza.wf.editor2.model.WFE_IOutput;
import com.dorviza.wf.ui.WFE_TApplication;
import com.dorviza.wf.ui.WFE_TApplicationHandler;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.his.server.HIS_TProxy;
import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TViewerHandler;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_TTodo;
import com.dorviza.wf.editor2.privileges.WFE_TMonitorPrivileges;
import com.dorviza.wf.swft.srv.WM_TProxy;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Comparator;
import java.util.EventListener;
import java.util.zip.GZIPInputStream;
import javax.swing.JComponent;
import javax.swing.undo.UndoableEdit;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.table.TM_ITaskBrowser;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.EventObject;
import javax.swing.JDialog;
import javax.swing.JFrame;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import java.beans.PropertyChangeEvent;
import java.util.regex.Pattern;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TStatus;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import org.jdom.Attribute;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.Attributes;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.dorviza.wf.editor2.WFE_IWFNodeFactory;
import com.dorviza.wf.editor2.WFE_TDefaultParamPanelFactory;
import com.dorviza.wf.editor2.WFE_TSceneUtils;
import com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel;
import com.dorviza.wf.editor2.widget.WFE_TGridWidget;
import com.dorviza.wf.ui.plugin.param.WFE_TBSAbstractParamPanel;
import java.awt.Dialog;
import java.awt.dnd.DnDConstants;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import javax.swing.UIManager;
import org.jdom.input.DOMBuilder;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileSelectorBox;
import com.dorviza.wf.editor2.WFE_TPopupMenu;
import java.awt.Component;
import java.awt.Toolkit;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TLabel;
import com.dorviza.wf.editor2.model.WFE_IPin;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.Box;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.dorviza.wf.editor2.param.WFE_TParamDialog;
import com.dorviza.wf.ui.plugin.param.WFE_TSmartTicketParamPanel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.monitor.application.dialogs.DetailsDialog;
import com.ralletor.bg.core.server.monitor.application.dialogs.LogDialog;
import com.dorviza.wfs.bs.pilot.WFS_TNexusAttentionDlg;
import java.util.Arrays;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.dorviza.wf.editor2.WFE_ITransitionListener;
import com.dorviza.wf.editor2.WFE_TTransitionEvent;
import com.dorviza.wf.editor2.model.WFE_TTransition;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.dorviza.wf.editor2.loc.WFE_IImageProvider;
import com.dorviza.wf.editor2.loc.WFE_ILocalizer;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Image;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;


/**
 * The workflow visual editor.
 *
 * Workflow handler that opens ticket and referenced-workflow editors for task nodes. It also
 * handles dragging tickets and chains onto the scene.
 *
 * Workflow handler that also builds tokens, outputs and operations from an audit document through
 * AuditContentHandler. It keeps the operation tables across wf elements.
 *
 * Workflow handler that adds task context actions (change ticket, hold, release, cancel, priority,
 * outputs) and feeds proxies to BS parameter panels.
 */
@SuppressWarnings("serial")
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
    /**
     * Task names matched by the configured patterns, cached across all handler instances.
     */
    private static Set<String> sTasksToUpdateBeforeLaunch; // Tasks to update before launching

	// --------------------------------------------------------------------------------------------
	// Member variables
	// --------------------------------------------------------------------------------------------
   // ***************************************************************************
   //
   //   Class members
   //
   // ***************************************************************************
    private TGFS_TMain iMain;
    private final PL_TProxyProvider iProxyProvider;
    private TGF_TAbstractOptionsModel iSWFTModel;
    private SN_TModel iSmartNameModel;
    /**
     * isBSTaskNode is a membership test on this set, so a node counts as a BS task node only while
     * it is in here.
     */
    private HashSet<TGFS_TBSTaskNode> iBSTaskNodes = new HashSet<TGFS_TBSTaskNode>();
    /**
     * Source of task statuses for token tasks. Tokens and queued tokens only get status and
     * outputs for tasks it returns a status for.
     */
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
    /**
     * One action instance is shared by all output channels.
     */
    private OpenFileAction iOpenFileAction = new OpenFileAction();
    private JMenu iOpenFileWithPopupMenu = BG_TOpenWithMenu.GetOpenWithMenu(new FileSelector());
    private ViewFileAction iViewFileAction = new ViewFileAction();

    private Action iWorkflowParameterValuesAction;

    private JPopupMenu iFeedbackPopupMenu;
    private JPopupMenu iCanvasPopupMenu;

    /**
     * WFNodes organized by type.
     *
     * Index of nodes by type, kept in step by notifyWFNodeAdded and notifyWFNodeRemoved.
     */
    private Hashtable<String, ArrayList<WFE_TWFNode>> iType2WFNodes = new Hashtable<String, ArrayList<WFE_TWFNode>>();

    private WFE_TWFNode iImplicitEndError;

    /**
     * Maps from an operation ID to an operation node.
     *
     * Both operation maps are emptied when monitoring stops.
     *
	 * Kept in step with iOperationToFeedback: an operation is added to and removed from both maps
	 * together.
     *
     * Maps the operation ID as it appears in the audits file to its
     * operation, and the operation to its feedback, as several token
     * elements may reference the same operation.
     *
	 * Every operation in this map also has an entry in iOperationToFeedback. Both entries are
	 * added together and removed together.
     */
    private Hashtable<String, TGFS_TSWFTOperation> iIDToOperation = new Hashtable<String, TGFS_TSWFTOperation>();

    /**
     * Maps from an operation to a feedback area.
     *
     * Handler-wide tables: an operation id resolves to its operation, and the operation to the
     * feedback it was added to. Both entries are removed together on cancel.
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
            // current selection
            for (TGFS_TSWFTOperation operation : (Set<TGFS_TSWFTOperation>) (Set) getSelectedObjects()) {
                // Unlike the priority handler, this casts every selected object without checking
                // it against getOperations.
                TD_TTodoWrapper wrapper = getTodos().get(operation.getID());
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

    private class ChangeOutputsAction extends WFE_IContextAction
    {
        public ChangeOutputsAction()
        {
            putValue(NAME, Loc.translate("tgf.bswfedit.tsk.ctx.co"));
            putValue(ACTION_COMMAND_KEY, "SWFTHandler/ChangeOutputs");
        }

        public void actionPerformed(ActionEvent e)
        {
            Window pw = SwingUtilities.getWindowAncestor(getView());

            Collection wndv = getSelectedWFNodes();
            ChangeOutputsPanel panel = new ChangeOutputsPanel();

            // All selected nodes are passed, since this action supports multiple selection.
            WFE_TWFNode[] nodes = (WFE_TWFNode[]) wndv.toArray(new WFE_TWFNode[wndv.size()]);
            panel.setWFNodes(nodes);
            WFE_TParamDialog dialog = new WFE_TParamDialog(pw);
            dialog.setModal(true);
            dialog.setWFNodeParamPanel(panel);
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        }

        public void itemStateChanged(ItemEvent e)
        {
        }

        public boolean isMultipleSelectionSupported()
        {
            return true;
        }
    }

    private class OpenFileAction extends AbstractAction
    {
        public OpenFileAction()
        {
            putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.openfile"));
        }

        public void actionPerformed(final ActionEvent actionEvent)
        {
            Set<TGFS_TSWFTOutput> oos = (Set<TGFS_TSWFTOutput>) (Set) getSelectedOutputs();
            for (TGFS_TSWFTOutput oo : oos)
            {
                String url = oo.getURL();
                try
                {
                    // Each output is opened on its own. A bad URL or failed open is printed and
                    // the loop moves on to the next output.
                    BGUtilities.OpenURL(BG_TURL.FromString2(url), iProxyProvider.GetFileServerProxy());
                }
                catch (Throwable x)
                {
                    x.printStackTrace();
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
        // The task info's "Source" entry is passed on as the milestone ID.
                TGFS_TTaskStatus taskStatus = getTaskStatus(operation.getID());
                PL_TMSDialog.showDialog((Frame) SwingUtilities.getWindowAncestor(getView()),
                        (String) taskStatus.getTaskInfo().get("Source"), iProxyProvider);
            }
        }
}
  
  private class OpenAttentionAction extends AbstractAction {

    public OpenAttentionAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.action.OPEN_ATTENTION"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      Set<TGFS_TSWFTOperation> cOperations = (Set<TGFS_TSWFTOperation>) (Set) getSelectedObjects();
      
      for (TGFS_TSWFTOperation cOperation : cOperations) {
        // Each selected operation's task info is wrapped in a TM_TTask for the attention dialog.
        TGFS_TTaskStatus cStatus = getTaskStatus(cOperation.getID());
        
        WFS_TNexusAttentionDlg.ShowDialog((Frame) SwingUtilities.getWindowAncestor(getView()), 
            new TM_TTask(cStatus.getTaskInfo()), iProxyProvider);
      }
    }
  }

  private class OpenDetailsAction2 extends AbstractAction {

    public OpenDetailsAction2() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.opendetails"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      Set<Object> cObjects = getSelectedObjects();
      
      Collection<WFE_TOperation> cOperations = getOperations();
      
      ArrayList<String> cTaskIDs = new ArrayList<String>();
      
      for (Object cObject : cObjects) {
        if (!cOperations.contains(cObject)) {
          continue;
        }
        
        TGFS_TSWFTOperation cOperation = (TGFS_TSWFTOperation) cObject;
        
        TGFS_TTaskStatus cStatus = getTaskStatus(cOperation.getID());
        
        if (cStatus == null) {
          continue;
        }
        
        cTaskIDs.add(cOperation.getID());
      }
    
      Frame cParent = (Frame) SwingUtilities.getWindowAncestor(getView());

      for (String taskID : cTaskIDs) {
        try {
          // Unlike OpenDetailsAction, an empty task info is not checked for here and is passed on
          // as is.
          Hashtable<String, Object> cTI = getTMProxy().GetTaskInfo(taskID);
          
          DetailsDialog cExist = DetailsDialog.getDialog(cParent, cTI);
          
          if (cExist == null) {
            DetailsDialog.ShowDialog(cParent, cTI);
          } else {
            cExist.setVisible(true);
            cExist.toFront();
          }
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
  }

    private class OpenTodoAction extends AbstractAction {
        public OpenTodoAction() {
            putValue("Name", Loc.translate("tgf.bswfedit.action.opentodo"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
      // The raw cast is not checked here. A selected object that is not a TGFS_TSWFTOperation
      // throws ClassCastException in the loop below.
            for (TGFS_TSWFTOperation operation : (Set<TGFS_TSWFTOperation>) (Set) getSelectedObjects()) {
                TD_TTodoWrapper wrapper = getTodos().get(operation.getID());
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
			// The inspector needs an owning window, so nothing opens while the view is missing or
			// not yet inside a window.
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

	
	private class ChangeBackgroundAction extends AbstractAction {
		
		public ChangeBackgroundAction() {
			putValue(Action.NAME, Loc.translate("tgf.bswfedit.ctx.changebackground")); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent e) {
			JFileChooser jfc = new JFileChooser();
			jfc.setFileFilter(new Filter());
			if (jfc.showOpenDialog(getView()) == JFileChooser.APPROVE_OPTION) {
				File file = jfc.getSelectedFile();
				try {
					BufferedImage img = ImageIO.read(file);
					// ImageIO.read returns null when no installed reader can decode the file; the
					// background is then left unchanged.
					if (img != null) {
						getPreferences().setBackgroundImage(img);
					}
				} catch (IOException ioe) {
					// A read failure is only printed; the current background stays.
					ioe.printStackTrace();
				}
			}
		}
		
		private class Filter extends FileFilter {

			public String getDescription() {
				return "image file"; //$NON-NLS-1$
			}
			
			@Override
			public boolean accept(File f) {
				// Directories must be accepted so the chooser can navigate into them.
				if (f.isDirectory()) {
					return true;
				}
				String ext = getExtension(f);
				if (ext == null)
					return false;
				if (!ext.equals("png") && !ext.equals("png") && !ext.equals("jpg")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					return false;
				return true;
			}
			
			private String getExtension(File f) {
				String name = f.getName();
				int index = name.lastIndexOf('.');
				// A dot at position 0 or at the end gives no extension. For example, ".png" and
				// "photo." give null, and "photo.JPG" gives "jpg".
				if (index > 0 && index < name.length() - 1) {
					return name.substring(index + 1).toLowerCase();
				}
				return null;
			}
		}
		
	}

    private class ClearBackgroundAction extends AbstractAction {
        public ClearBackgroundAction() {
            putValue("Name", Loc.translate("tgf.bswfedit.ctx.clearbackground"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Setting null clears the stored background image.
			// Null removes the background image.
            getPreferences().setBackgroundImage(null);
        }
}

	// --------------------------------------------------------------------------------------------
	// Class definitions
	// --------------------------------------------------------------------------------------------
    /**
     * An operation node identified by its ID.
     *
     * Operation identified by the id from the audit file. That id is its key in iIDToOperation.
     *
     * An operation carries the task ID that getTaskStatus and the task manager proxy calls use to
     * address the task.
     */
    public class TGFS_TSWFTOperation extends WFE_TOperation {
        private String mID;

        /**
         * Constructor
         *
         * @param id ID of this operation
         */
        public TGFS_TSWFTOperation(String id) {
            mID = id;
        }

        /**
         * Getter
         * @return The ID of this operation
         */
        public String getID() {
            return mID;
        }
}

  
  private class ViewFileAction extends AbstractAction {

    public ViewFileAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.viewfile"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Acts only on a single selected output. Every output is assumed to be a TGFS_TSWFTOutput.
      Set<WFE_IOutput> outputs = getSelectedOutputs();
      if (outputs.size() != 1) {
        return;
      }
      
      for (WFE_IOutput output : outputs) {
        TGFS_TSWFTOutput cOutput = (TGFS_TSWFTOutput) output;
        String url = cOutput.getURL();

        try {
          BG_TURL cURL = BG_TURL.FromString2(url);
          BG_TFileInfo cFileInfo = getFileInfoFromURL(cURL);

          if (cFileInfo != null) {
            BG_TFileInfo[] cFiles = new BG_TFileInfo[] { cFileInfo };
            // Files the viewer cannot display are skipped silently.
            if (!getViewerHandler().IsViewable(cFileInfo)) {
              continue;
            }

            getViewerHandler().View(null, cFiles);
          }
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
    
    /**
     * Returns null for a null URL and for any failed query, so the caller only views a file when
     * the lookup succeeded.
     */
    private BG_TFileInfo getFileInfoFromURL(BG_TURL pURL) {
      BG_TFileInfo cFI = null;
      
      if (pURL == null) {
        return null;
      }
      
      try {
        // Retrieve the BG_TFileInfo for the output file
        Hashtable<String, Object> cQPars = new Hashtable<String, Object>(2);
        // Asks the file server for the "Info" entry. The null placeholder marks the key as
        // requested.
        cQPars.put("Info", BG_TAnyNull.sInstance);

        Object cRPars = iMain.GetProxyProvider().GetFileServerProxy().Query(pURL, cQPars);
        // The query result is expected to be a Hashtable holding a BG_TFileInfo under "Info".
        cFI = (BG_TFileInfo) ((Hashtable<String, Object>) cRPars).get("Info");
      } catch (Throwable t) {
        t.printStackTrace();
      }

      return cFI;
    }
  }
  
  private class RelaunchAction extends AbstractAction {
    
    private static final long serialVersionUID = 1L;

    public RelaunchAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.relaunch"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (iTaskMonitor.getTaskIDs().size() != 1) {
        return;
      }
      
      // This ID is read before launch() runs. The audit replayed below is always fetched for it,
      // whatever launch() does in between.
      String cTaskID = iTaskMonitor.getTaskIDs().get(0); 
      
      launch();

      AT_TTicket cTicket = iMain.getOptionsModel().getTicketCopy();

      Set<WFE_IOutput> outputs = getSelectedOutputs();
      
      Set<String> cTokensSet = new HashSet<String>();
      
      for (WFE_IOutput output : outputs) {
        WFE_TToken cToken = getOutputToken(output); 
        
        // Each selected output adds its token ID once. The set removes duplicates when outputs
        // share a token.
        String[] cTokens = new String[] { cToken.getID() };
        
        cTokensSet.addAll(Arrays.asList(cTokens));
      }

      // When no output is selected, no new task is created, although launch() has already been
      // called.
      if (cTokensSet.isEmpty()) {
        return;
      }

      
      try {
        byte[] cZippedAudit = iTaskMonitor.getAuditZipped(cTaskID);
  
        byte[] cUnZippedAudit = unzip(cZippedAudit);
        
        // Decodes the audit bytes with the platform default charset.
        String cUnZippedAuditS = new String(cUnZippedAudit);
        
        // Joins the token IDs with commas and no trailing separator, e.g. {"t1","t2"} gives
        // "t1,t2". The order follows HashSet iteration, not the order of selection.
        String cTokens = "";
        
        Iterator<String> iter = cTokensSet.iterator();
        while (iter.hasNext()) {
          String cToken = iter.next();
          cTokens += cToken;
          if (iter.hasNext()) {
            cTokens += ",";
          }
        }
        
        cTicket.Parameters().put("RelaunchReport", cUnZippedAuditS);
        cTicket.Parameters().put("RelaunchTokens", cTokens);
        
        // The previous audit travels only as the RelaunchReport parameter. Its Audit and Audit-URI
        // result entries are dropped from the ticket before it is submitted.
        cTicket.Results().remove("Audit");
        cTicket.Results().remove("Audit-URI");
        
        // The event below carries the ID of this newly created task, not the relaunched one.
        String cNewTaskID = getTMProxy().CreateTask(cTicket);      

        // Send the callback
        fireTaskRelaunchedEvent(new TaskRelaunchedEvent(TGFS_TSWFTHandler.this, cNewTaskID));
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }  
  
  private class ShowInFilesViewAction extends AbstractAction {

    public ShowInFilesViewAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.showinfilesview"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (getTMEventConsumer() == null) {
        return;
      }
      
      Set<WFE_IOutput> outputs = getSelectedOutputs();
      
      // Navigation needs both a TM event consumer and exactly one selected output.
      if (outputs.size() != 1) {
        return;
      }
      
      for (WFE_IOutput output : outputs) {
        TGFS_TSWFTOutput cOutput = (TGFS_TSWFTOutput) output;
        String url = cOutput.getURL();

        try {
          BG_TURL cURL = BG_TURL.FromString2(url);
          
          getTMEventConsumer().GoToFile(cURL);
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }    
    }
  }
  
  private class ShowInTasksViewAction extends AbstractAction {

    public ShowInTasksViewAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.showintasksview"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (getTMEventConsumer() == null) {
        return;
      }
      
      Set<WFE_IOutput> outputs = getSelectedOutputs();
      
      // Keep track of the taskIDs
      Set<String> cTaskIDs = new HashSet<String>();
      
      for (WFE_IOutput output : outputs) {
        TGFS_TSWFTToken cToken = (TGFS_TSWFTToken) getOutputToken(output);
        
        String taskID = cToken.getTaskID();
        
        if (taskID != null) {
          cTaskIDs.add(taskID);
        }
      }

      // Navigates only when the selected outputs with a task all belong to exactly one task.
      if (cTaskIDs.size() != 1) {
        return;
      }
    
      String cTaskID = cTaskIDs.iterator().next();
      
      if (cTaskID != null) {
        getTMEventConsumer().GoToTask(cTaskID);
      }
    }
  }
  private class ShowInTasksViewAction2 extends AbstractAction {

    public ShowInTasksViewAction2() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.showintasksview"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (getTMEventConsumer() == null) {
        return;
      }
      
      Set<Object> cObjects = getSelectedObjects();      
      
      if (cObjects.size() != 1) {
        return;
      }

      Object cSelObject = cObjects.iterator().next();
      
      // Only a single selected operation with a known task status is shown. Its operation ID
      // serves as the task ID.
      if (!getOperations().contains(cSelObject)) {
        return;
      }
      
      TGFS_TSWFTOperation cOperation = (TGFS_TSWFTOperation) cSelObject;
      
      TGFS_TTaskStatus cStatus = getTaskStatus(cOperation.getID());
      
      if (cStatus == null) {
        return;
      }
      
      String taskID = cOperation.getID();
      
      if (taskID != null) {
        getTMEventConsumer().GoToTask(taskID);
      }
    }
  }
  
  private class OpenDetailsAction extends AbstractAction {

    public OpenDetailsAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.opendetails"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      Set<WFE_IOutput> outputs = getSelectedOutputs();
      
      // Keep track of the tokens that belong to a task
      HashSet<TGFS_TSWFTToken> cTokensSet = new HashSet<TGFS_TSWFTToken>();
      
      for (WFE_IOutput output : outputs) {
        TGFS_TSWFTToken cToken = (TGFS_TSWFTToken) getOutputToken(output);
        
        if (cToken.getTaskID() != null) {
          cTokensSet.add(cToken);
        }
      }
  
      Frame cParent = (Frame) SwingUtilities.getWindowAncestor(getView());

      for (TGFS_TSWFTToken cToken : cTokensSet) {
        try {
          String cTaskID = cToken.getTaskID();
          
          Hashtable<String, Object> cTI = getTMProxy().GetTaskInfo(cTaskID);
          
          // A missing or empty task info means the task is gone. An alert is shown and the
          // remaining tokens are still processed.
          if (cTI == null || cTI.isEmpty()) {
            BG_TAlertDialog cAlert = new BG_TAlertDialog(cParent);
            cAlert.setMessage(Loc.translate("tgf.message.COULD_NOT_OPEN_DETAILS"));
            cAlert.setInfo(Loc.translate("tgf.info.TASK_NO_LONGER_EXISTS"));
            cAlert.getYesButton().setVisible(true);
            cAlert.pack();
            cAlert.setLocationRelativeTo(null);
            cAlert.setVisible(true);
            continue;
          }
          
          
          // Reuses an existing details dialog for this task info rather than opening a second one.
          DetailsDialog cExist = DetailsDialog.getDialog(cParent, cTI);
          
          if (cExist == null) {
            DetailsDialog.ShowDialog(cParent, cTI);
          } else {
            cExist.setVisible(true);
            cExist.toFront();
          }
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
  }
  
  private class OpenLogAction extends AbstractAction {

    public OpenLogAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.openlog"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      Set<WFE_IOutput> outputs = getSelectedOutputs();
      
      // Keep track of the tokens that belong to a task
      HashSet<TGFS_TSWFTToken> cTokensSet = new HashSet<TGFS_TSWFTToken>();
      
      for (WFE_IOutput output : outputs) {
        TGFS_TSWFTToken cToken = (TGFS_TSWFTToken) getOutputToken(output);
        
        if (cToken.getTaskID() != null) {
          cTokensSet.add(cToken);
        }
      }
  
      Frame cParent = (Frame) SwingUtilities.getWindowAncestor(getView());

      for (TGFS_TSWFTToken cToken : cTokensSet) {
        try {
          WFE_INode cNode = null;
          
          // Find the INode of the selected task
          WFE_IPin cTokenPin = getTokenPin(cToken);
          // Tokens whose pin or node cannot be found are skipped without a message.
          if (cTokenPin != null) {
            cNode = getPinNode(cTokenPin);
          }
          
          if (cNode == null) {
            continue;
          }
          
          String cTaskID = cToken.getTaskID();
          
          // An open log dialog is reused before the server is queried, so it is shown even if the
          // task no longer exists.
          LogDialog cExist = LogDialog.getDialog(cParent, cTaskID);
          
          if (cExist == null) {
            Hashtable<String, Object> cTI = iProxyProvider.GetTMProxy().GetTaskInfo(cTaskID);
          
            if (cTI == null || cTI.isEmpty()) {
              BG_TAlertDialog cAlert = new BG_TAlertDialog(cParent);
              cAlert.setMessage(Loc.translate("tgf.message.COULD_NOT_OPEN_LOG"));
              cAlert.setInfo(Loc.translate("tgf.info.TASK_NO_LONGER_EXISTS"));
              cAlert.getYesButton().setVisible(true);
              cAlert.pack();
              cAlert.setLocationRelativeTo(null);
              cAlert.setVisible(true);
              continue;
            }
            
            LogDialog.ShowLogFile(cParent, cTaskID, (String) cTI.get("TaskName"), (String) cTI.get("TaskNameLoc"), 
                    (String) cTI.get("TicketName"));
          } else {
            cExist.setVisible(true);
            cExist.toFront();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }
  private class OpenLogAction2 extends AbstractAction {

    public OpenLogAction2() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.openlog"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      Set<Object> cObjects = getSelectedObjects();
      
      Collection<WFE_TOperation> cOperations = getOperations();
      
      ArrayList<String> cTaskIDs = new ArrayList<String>();
      
      for (Object cObject : cObjects) {
        if (!cOperations.contains(cObject)) {
          continue;
        }
        
        TGFS_TSWFTOperation cOperation = (TGFS_TSWFTOperation) cObject;
        
        TGFS_TTaskStatus cStatus = getTaskStatus(cOperation.getID());
        
        if (cStatus == null) {
          continue;
        }
        
        // Collects only selected objects that are operations with a known task status. All others
        // are skipped.
        cTaskIDs.add(cOperation.getID());;
      }
    
      Frame cParent = (Frame) SwingUtilities.getWindowAncestor(getView());

      for (String taskID : cTaskIDs) {
        try {
          LogDialog cExist = LogDialog.getDialog(cParent, taskID);
          
          if (cExist == null) {
            // The dialog gets the TM proxy and loads the log itself, so no task info is fetched
            // here.
            LogDialog.ShowDialog(cParent, taskID, iProxyProvider.GetTMProxy());
          } else {
            cExist.setVisible(true);
            cExist.toFront();
          }
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
  }
  
  private class OpenTaskAction extends AbstractAction {

    public OpenTaskAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.opentask"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (getTMEventConsumer() == null) {
        return;
      }
      
      Set<WFE_IOutput> outputs = getSelectedOutputs();
      
      TGFS_TSWFTToken cToken = null;
      
      // Picks the first output whose token belongs to a task. Any further selected outputs are
      // ignored.
      for (WFE_IOutput output : outputs) {
        TGFS_TSWFTToken cCurToken = (TGFS_TSWFTToken) getOutputToken(output);
        
        if (cCurToken.getTaskID() != null) {
          cToken = cCurToken;
          break;
        }
      }

      if (cToken == null) {
        return;
      }
    
      String cTaskID = cToken.getTaskID();
      
      if (cTaskID != null) {
        WFE_IPin cIPin = getTokenPin(cToken);
        WFE_INode cINode = getPinNode(cIPin);
        
        handleEditNode(cINode, cTaskID);
      }
    }
  }  

    /**
     * Supplies the selected outputs as URLs to the open-with menu.
     */
    private class FileSelector implements BG_TOpenWithMenu.BG_IFileSelector
    {
        public BG_TURL[] GetFiles()
        {
            ArrayList files = new ArrayList();

            Set<TGFS_TSWFTOutput> oos = (Set<TGFS_TSWFTOutput>) (Set) getSelectedOutputs();
            for (TGFS_TSWFTOutput oo : oos)
            {
                String url = oo.getURL();
                try
                {
                    // A URL that fails to convert is left out, so the returned array can be
                    // shorter than the selection.
                    files.add(BG_TURL.FromString2(url));
                }
                catch (Throwable x)
                {
                    x.printStackTrace();
                }
            }

            // Returns an empty array when nothing is selected or every conversion fails.
            return (BG_TURL[]) files.toArray(new BG_TURL[files.size()]);
        }
    }
	
  /**
   * Immutable holder for a token parameter's name, value, owning token and icon.
   */
	public class TGFS_TSWFTTokenParameter {
		private final String mName;
		private final String mValue;
		private final Icon mIcon;
		private final TGFS_TSWFTToken mToken;
		
		public TGFS_TSWFTTokenParameter(String name, String value, TGFS_TSWFTToken token,Icon icon ) {
			mName = name;
			mValue = value;
			mToken = token;
			mIcon = icon;
		}
		public String getName() {
			return mName;
		}
		public String getValue() {
			return mValue;
		}
		public TGFS_TSWFTToken getToken() {
			return mToken;
		}
		public Icon getIcon() {
			return mIcon;
		}
}

  private static class SWFTExcludedWarningPanel extends JPanel {

    private static final int VIEWPORT_WIDTH = 400;
    private ArrayList<Object[]> mData;
    private JLabel mCaption;
    private BG_TListTable<Object[]> mTable;

    /**
     * Each row is an Object[] with a step value at index 0 and a TGFS_TBSTaskNode at index 1. The
     * list is kept as given, not copied, and its size is the row count.
     */
    public SWFTExcludedWarningPanel(ArrayList<Object[]> data) {
      super(new BorderLayout());

      mData = data;

      mCaption = new JLabel(Loc.translate("tgf.bswfedit.unchain.excluded"));
      // Asks the look and feel for the small control size.
      mCaption.putClientProperty("JComponent.sizeVariant", "small");

      mTable = new BG_TListTable<>(new MyTableModel());
      mTable.setFocusable(false);
      // Replaces the default model so clicks never select a row.
      mTable.setSelectionModel(new NullSelectionModel());
      mTable.setColumnCount(2);
      mTable.setSortable(0, false);
      mTable.setSortable(1, false);
      mTable.setBorder(BorderFactory.createEmptyBorder());
      mTable.setColumnName(0, "#");
      mTable.setColumnName(1, Loc.translate("tgf.column.Task"));

      BG_TTextTableRenderer intRenderer = new BG_TTextTableRenderer(new MyFormatter(0));
      intRenderer.setHorizontalAlignment(SwingConstants.TRAILING);
      mTable.getColumnModel().getColumn(0).setCellRenderer(intRenderer);
      mTable.getColumnModel().getColumn(1).setCellRenderer(new BG_TTextTableRenderer(new MyFormatter(1)));

      // Viewport height of 6 rows
      mTable.setPreferredScrollableViewportSize(new Dimension(VIEWPORT_WIDTH, 6 * mTable.getRowHeight()));
      mTable.getColumnModel().getColumn(0).setResizable(false);
      // Min, max and preferred widths are pinned to the same value and resizing is off, so the
      // step column keeps its width while column 1 takes the rest.
      mTable.getColumnModel().getColumn(0).setMinWidth(mTable.getPreferredColumnWidth(0));
      mTable.getColumnModel().getColumn(0).setMaxWidth(mTable.getPreferredColumnWidth(0));
      mTable.getColumnModel().getColumn(0).setPreferredWidth(mTable.getPreferredColumnWidth(0));
      mTable.setColumnHeaderAlignment(0, SwingConstants.TRAILING);
      mTable.setColumnHeaderToolTipText(0, Loc.translate("tgf.bswfedit.chainstep"));

      JPanel captionPanel = new JPanel(new BorderLayout());
      // Leaves 5 px between the caption and the table.
      captionPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
      captionPanel.add(mCaption, BorderLayout.CENTER);

      BG_TScrollPane scrollPane = new BG_TScrollPane(mTable);

      add(captionPanel, BorderLayout.PAGE_START);
      add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Renders one element of a row array, chosen by the column index given at construction. Column
     * 1 needs a TGFS_TBSTaskNode at index 1; any other column uses toString() of its element, so
     * that element must not be null.
     */
    private static class MyFormatter implements BG_IFormatter<Object[]> {

      private static String CHAIN_POSTFIX;
      private int mColumn;

      public MyFormatter(int column) {
        mColumn = column;
      }

      /** {@inheritDoc} */
      @Override
      public String getString(Object[] object) {
        switch (mColumn) {
        case 1:
          // Translated on first use only and then shared by every formatter instance, so later
          // calls reuse the first translation.
          if (CHAIN_POSTFIX == null) {
            CHAIN_POSTFIX = " " + Loc.translate("tgf.cap.wf");
          }
          AT_TTicket ticket = ((TGFS_TBSTaskNode) object[mColumn]).getTicket();
          TGF_TApplication app = TGFS_TActions.GetApplication(ticket.TaskName());
          // Chain tickets get the localized workflow caption appended after a space; other tickets
          // show the bare task name.
          if (TGFS_TTicket.IsChainTicket(ticket)) {
            return app.getLocalizedTaskName() + CHAIN_POSTFIX;
          } else {
            return app.getLocalizedTaskName();
          }
        default:
          return object[mColumn].toString();
        }
      }
    }

    @SuppressWarnings("rawtypes")
    private class MyTableModel extends AbstractTableModel {

      /** {@inheritDoc} */
      @Override
      public int getRowCount() {
        return mData.size();
      }

      /** {@inheritDoc} */
      @Override
      public int getColumnCount() {
        // Reports one column although the table is set to two; getValueAt hands the whole row
        // array to every column, and each MyFormatter picks its own element by index.
        return 1;
      }

      /** {@inheritDoc} */
      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
        return mData.get(rowIndex);
      }
    }

    /**
     * Null selection model, disables row selection in SWFT lists of warning dialog.
     */
    private class NullSelectionModel implements ListSelectionModel {

      @Override
      public boolean isSelectionEmpty() {
        return true;
      }

      @Override
      public boolean isSelectedIndex(int index) {
        return false;
      }

      @Override
      public int getMinSelectionIndex() {
        return -1;
      }

      @Override
      public int getMaxSelectionIndex() {
        return -1;
      }

      @Override
      public int getLeadSelectionIndex() {
        return -1;
      }

      @Override
      public int getAnchorSelectionIndex() {
        return -1;
      }

      @Override
      public void setSelectionInterval(int index0, int index1) {
      }

      @Override
      public void setLeadSelectionIndex(int index) {
      }

      @Override
      public void setAnchorSelectionIndex(int index) {
      }

      @Override
      public void addSelectionInterval(int index0, int index1) {
      }

      @Override
      public void insertIndexInterval(int index, int length, boolean before) {
      }

      @Override
      public void clearSelection() {
      }

      @Override
      public void removeSelectionInterval(int index0, int index1) {
      }

      @Override
      public void removeIndexInterval(int index0, int index1) {
      }

      @Override
      public void setSelectionMode(int selectionMode) {
      }

      @Override
      public int getSelectionMode() {
        return ListSelectionModel.SINGLE_SELECTION;
      }

      @Override
      public void addListSelectionListener(ListSelectionListener x) {
      }

      @Override
      public void removeListSelectionListener(ListSelectionListener x) {
      }

      @Override
      public void setValueIsAdjusting(boolean valueIsAdjusting) {
      }

      @Override
      public boolean getValueIsAdjusting() {
        return false;
      }
    }
  }

  /**
   * Each getter loads a fresh image on every call; nothing is cached here.
   */
  private static class ImageProvider implements WFE_IImageProvider {

    /** {@inheritDoc} */
    @Override
    public Image getCloseFeedbackImage() {
      return BG_TImageIcon.LoadImageFor("close_button").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getWarningImage() {
      return BG_TImageIcon.LoadImageFor("warning").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getOperationImage() {
      return BG_TImageIcon.LoadImageFor("task_file").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getOperationOnHoldImage() {
      return BG_TImageIcon.LoadImageFor("task_file_hold").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getOperationOnHoldUntilImage() {
      return BG_TImageIcon.LoadImageFor("task_file_hold_until").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getEditStickyNoteImage() {
      return BG_TImageIcon.LoadImageFor("sticky-note-edit_template").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getEditColorStickyNoteImage() {
      return BG_TImageIcon.LoadImageFor("sticky-note-edit-color_template").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getCloseStickyNoteImage() {
      return BG_TImageIcon.LoadImageFor("sticky-note-close_template").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getDoneEditingStickyNoteImage() {
      return BG_TImageIcon.LoadImageFor("sticky-note-ok_template").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getResizeStickyNoteImage() {
      return BG_TImageIcon.LoadImageFor("sticky-note-resize_template").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Insets getOperationImageInsets() {
      // Insets are top, left, bottom, right: 2 px below and 6 px to the right of the operation
      // image.
      return new Insets(0, 0, 2, 6);
    }

    @Override
    public Cursor getZoomInCursor() {
      // The hotspot sits at (6, 6) in the cursor image, not at its corner; a new cursor is built
      // on every call.
      return Toolkit.getDefaultToolkit().createCustomCursor(BG_TImageIcon.LoadImageFor("cursor_zoom_in").getImage(),
        new Point(6, 6), "zoom in"); //NLS
    }

    @Override
    public Cursor getZoomOutCursor() {
      return Toolkit.getDefaultToolkit().createCustomCursor(BG_TImageIcon.LoadImageFor("cursor_zoom_out").getImage(),
        new Point(6, 6), "zoom in"); //NLS
    }
  }

  /**
   * Passes workflow editor keys straight to the server localization, with or without format
   * parameters.
   */
  private static class Localizer implements WFE_ILocalizer {

    /** {@inheritDoc} */
    @Override
    public String translate(String key) {
      return Loc.translate(key);
    }

    /** {@inheritDoc} */
    @Override
    public String translate(String key, Object... params) {
      return Loc.translate(key, params);
    }
  }
	
	/**
	 * Builds the parameter model and then overlays values cached in the audit ticket of the first
	 * monitored task. Without a task the ticket XML stays null. Any failure is printed, and the
	 * model built so far is returned.
	 */
	public TGFS_TSWFTParametersModel getWorkflowParameters(String wfLocation, String wfId) {
		TGFS_TSWFTParametersModel model = new TGFS_TSWFTParametersModel();
		getWorkflowParameters(null, wfLocation, wfId, false, model);
		
		ArrayList<TGFS_TSWFTParameter> paramsWithCachedValue = new ArrayList<TGFS_TSWFTParameter>();
		Hashtable <String,Object> cachedValues = new Hashtable<String, Object>();
		WorkflowParametersReader reader = new WorkflowParametersReader(model, paramsWithCachedValue, cachedValues);
		try {
			String xml = null;
			String taskId = iTaskMonitor.getTaskIDs().isEmpty() ? null : iTaskMonitor.getTaskIDs().get(0);
			if (taskId != null) {
				byte[] iInputTicketZipped = iTaskMonitor.getAuditZipped(taskId);
				byte[] iInputTicket = unzip(iInputTicketZipped);
				xml = new String(iInputTicket);
			}
			
			String wfdef = getWorkflowDefinition("bswf");
			AT_TTicketUtilities.traverseWorkflowDefinition(wfdef, xml, wfLocation, wfId, reader, new CachedTicketLoader());

			// Update parameters with cached value
			for (TGFS_TSWFTParameter cachedParam : paramsWithCachedValue) {
				TGFS_TSWFTParameter paramToUpdate = model.getCorrespondingParameter(cachedParam);
				if (paramToUpdate == null) {
					continue;
				}
				String cachedValue = cachedParam.getValue();
				// The cache key is the workflow path, then "/", then the name. Path "/A/B" and
				// name "p" give "/A/B/p". Without a cached entry, the value read with the
				// parameter is used.
				String cacheKey = paramToUpdate.getWorkflowPath() + "/" + paramToUpdate.getName();
				if (cachedValues.containsKey(cacheKey)) {
					cachedValue = (String) cachedValues.get(cacheKey);
				}
				model.replaceParameter(paramToUpdate, paramToUpdate.deriveParameter(cachedValue));
			}			
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
			
		return model;
	}

	// get the parameters from the tokens
	public HashMap<String, TGFS_TSWFTTokenParameter> getTokenParameters(Set<WFE_IOutput> outputs) {
		// Parameters are collected only when every output maps to the same token. An empty set or
		// several distinct tokens give an empty map.
		HashMap<String, TGFS_TSWFTTokenParameter> parameters = new HashMap<String, TGFS_TSWFTTokenParameter>();
		// ignore multiple outputs, or outputs with different workflow task ID's or workflow names or ...
		HashSet<WFE_TToken> tokensFromOutputs = new HashSet<WFE_TToken>();
		for (WFE_IOutput out : outputs) {
			tokensFromOutputs.add(getOutputToken(out));
		}

		// get the tokens associated with the outputs
		if (tokensFromOutputs.size() == 1) {

			WFE_TToken token = tokensFromOutputs.iterator().next();

			HashSet<WFE_TToken> alreadyAdded = new HashSet<WFE_TToken>();
			ArrayList<WFE_TToken> parentTokens = new ArrayList<WFE_TToken>();

			// Close all obvious loose ends, all tokens flowing into the output of the selected task
			ArrayList<WFE_TToken> tokensToClose = new ArrayList<WFE_TToken>();
			tokensToClose.add(token);
			// This is a depth-first walk over the token's ancestors, using the list as a stack.
			// The alreadyAdded set ensures a token reached through several paths is read only
			// once.
			while (!tokensToClose.isEmpty()) {
				// take last element in stack
				WFE_TToken wftoken = tokensToClose.remove(tokensToClose.size() - 1);

				// ignore tokens more then once
				if( !alreadyAdded.add(wftoken) )
				{
					continue;
				}

				WFE_TToken actualToken = wftoken;

				// A cloned token takes its parameter data from the token it was cloned from, but
				// its parents are still read from the clone itself. If that token is not found,
				// actualToken is null and no data is read.
				if (wftoken.getCloneID() != null) {
					actualToken =  getToken(wftoken.getCloneID());
				}

				// only SWFT tokens carry parameter data
				if( actualToken instanceof TGFS_TSWFTToken )
				{	
					TGFS_TSWFTToken wfToken = (TGFS_TSWFTToken)actualToken;
					Object data = wfToken.getData();
					if (data instanceof Map<?, ?>) {
						Map<?, ?> map = (Map<?, ?>) data;
						for (Map.Entry<?, ?> entry : map.entrySet()) {
							// values with the same name are ignored, only the first value found for a name is kept
							if (!parameters.containsKey(entry.getKey())) {
								// Only the first value found for a name is kept. The icon comes
								// from the node of the token's pin.
								String entryName = (String) entry.getKey();
								String value = (String) entry.getValue();
								ImageIcon icon = null;

								WFE_INode pinNode = getPinNode(getTokenPin(wfToken));
								if (isBSTaskNode(pinNode)) {
									icon = ((TGFS_TBSTaskNode)pinNode).getSmallImage();
								} else if (isWFNode(pinNode)) {
									WFE_TApplication app = WFE_TApplicationHandler.getApplication(((WFE_TWFNode)pinNode).getType());
									icon = app == null ? null : app.getSmallIcon();
								}

								parameters.put(entryName, new TGFS_TSWFTTokenParameter(entryName, value, wfToken, icon));
							}
						}
					}
				}

				parentTokens.clear();

				// get parents
				String previousTokenIDs[] = wftoken.getPreviousIDs();

				for (int i = 0; i < previousTokenIDs.length; i++) {
					WFE_TToken parentToken = getToken(previousTokenIDs[i]);
					if (parentToken == null) {
						// wfe token not found
						continue;
					}

					// Inserting at the front reverses the previous IDs, so the first one ends up
					// on top of the stack and is visited next. With IDs [a, b, c] the list becomes
					// [c, b, a] and a is popped first, so earlier parents win when names collide.
					parentTokens.add(0, parentToken);
				}

				tokensToClose.addAll(parentTokens);
			}

		}

		return parameters;
	}
	
	// get the workflow parameters of the task that produced the token
	public HashMap<String, String> getWorkflowParameters(Set<WFE_IOutput> outputs) {
		// Same single-token rule, but only the output's own token is checked, with no clone or
		// parent lookup.
		HashMap<String, String> parameters = new HashMap<String, String>();
		// ignore multiple outputs, or outputs with different workflow task ID's or workflow names or ...
		HashSet<WFE_TToken> tokensFromOutputs = new HashSet<WFE_TToken>();
		for (WFE_IOutput out : outputs) {
			tokensFromOutputs.add(getOutputToken(out));
		}

		// get the tokens associated with the outputs
		if (tokensFromOutputs.size() == 1) {

			WFE_TToken token = tokensFromOutputs.iterator().next();

			if( token instanceof TGFS_TSWFTToken )
			{	
				TGFS_TSWFTToken wfToken = (TGFS_TSWFTToken)token;
				String id = wfToken.getWorkflowTaskID();
				if (id != null) {
					parameters.putAll(iTaskMonitor.getWorkflowParameters(id));
				}
			}
		}

		return parameters;
	}
	
	/**
	 * Returns only local parameters whose name is registered as public, in a collection that
	 * cannot be modified.
	 */
	Collection<TGFS_TSWFTParameter> getPublicWorkflowParameters() {
		ArrayList<TGFS_TSWFTParameter> parameters = new ArrayList<TGFS_TSWFTParameter>();
		@SuppressWarnings("unchecked")
		Hashtable<String, String> wfParams = (Hashtable<String, String>)getSWFTModel().getOption("WorkFlowParameters");
		if (wfParams != null) {
			for (Map.Entry<String, String> wfParam : wfParams.entrySet()) {
				TGFS_TPublicParametersModel pm = new TGFS_TPublicParametersModelAdapter(iSWFTModel
						.getPublicParametersModel(), "WorkFlowParameters");
				String name = wfParam.getKey();
				if (pm.getPublicParameter(name) != null) {
					parameters.add(new TGFS_TSWFTParameter("/", "",  name, wfParam.getValue(), null));
				}
			}
		}

		return Collections.unmodifiableCollection(parameters);
	}
	
	public void addWorkflowParameter(TGFS_TSWFTParameter newParam) {
		addWorkflowParameter(newParam, true);
	}
	
	/**
	 * The option table is created on first use. An existing name has its value replaced.
	 * Publishables are registered even when registerPublishables is false.
	 */
	public void addWorkflowParameter(TGFS_TSWFTParameter newParam, boolean registerPublishables) {
		@SuppressWarnings("unchecked")
		Hashtable<String, String> params = (Hashtable<String, String>) getSWFTModel().getOption("WorkFlowParameters");
		if (params == null) {
			params = new Hashtable<String, String>();
			getSWFTModel().setOption("WorkFlowParameters", params);
		}
		String paramName = newParam.getName();
		params.put(paramName, newParam.getValue());
		if (registerPublishables) {
			getPublicParamHandler().onWorkflowParameterAdded(getSWFTModel().getPublicParametersModel(), newParam);
		}
		registerPublishables();
	}
	
	/**
	 * New parameters always live at the root path "/". The undo edit removes the parameter again
	 * through that same path.
	 */
	@Override
	public void createWorkflowParameter(String name, String valuePattern) {
		TGFS_TSWFTParameter newParam = new TGFS_TSWFTParameter("/", "",  name, valuePattern, null);
		addWorkflowParameter(newParam);
		CreateWorkflowParameterEdit edit = new CreateWorkflowParameterEdit(newParam);
		fireUndoableEditEvent(new UndoableEditEvent(this, edit));
	}
	
	
	
	public static Collection<TGFS_TSWFTParameter> getWorkflowParametersFromXml(
			File file, String XPath, String wfLocation, String referencedValue)
			throws ParserConfigurationException, SAXException, IOException,
			XPathExpressionException {
		ArrayList<TGFS_TSWFTParameter> parameters = new ArrayList<TGFS_TSWFTParameter>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities and external DTDs are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		org.w3c.dom.Document doc = builder.parse(file);

		XPathFactory xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();
		XPathExpression expr = null;

		Node rootNode = null;

		if (XPath.isEmpty()) {
		    rootNode = doc.getDocumentElement();
		} else {
			// prefix with '//' to search anywhere in the document if no leading '/' is given
			if (!XPath.startsWith("/")) {
				// For example, "Job/Params" becomes "//Job/Params". An empty XPath uses the
				// document element instead.
				XPath = "//" + XPath;
			}
			expr = xpath.compile(XPath);
			// Only the first matching node is used. No match gives an empty result.
			rootNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
		}

		if (rootNode != null) {
			// This selects all nested elements, not just direct children. A parent's text content
			// includes its children's text, so nested values show up both under the parent's tag
			// and under their own tags. Elements with empty text are skipped.
			expr = xpath.compile("descendant::*");
			NodeList rootChildren = (NodeList) expr.evaluate(rootNode, XPathConstants.NODESET);

			for (int i = 0; i < rootChildren.getLength(); i++) {
				Element element = (Element)rootChildren.item(i);
				String value = element.getTextContent();
				if (value != null && !value.isEmpty()) {
					parameters.add(new TGFS_TSWFTParameter(wfLocation, referencedValue, element.getTagName(), value, null));
				}
			}
		}
		
		return parameters;
	}
	
	public void editWorkflowParameter(String wfLocation, TGFS_TSWFTParameter param) {
		processWorkflowParameter(wfLocation, param, "edit");
	}
	
	/**
	 * Parameters located exactly at wfLocation are edited in the local option table. All others
	 * are written into the workflow definition, which is rewritten even when there are none.
	 */
	public void editWorkflowParameters(String wfLocation, TGFS_TSWFTParameter[] params) throws Throwable {
		ArrayList<TGFS_TSWFTParameter> affectedParams = new ArrayList<TGFS_TSWFTParameter>();
		for (TGFS_TSWFTParameter param : params) {
			if (wfLocation.equals(param.getWorkflowPath())) {
				processWorkflowParameter((Hashtable)iSWFTModel.getOption("WorkFlowParameters"),
						param, "edit");
			} else {
				affectedParams.add(param);
			}
		}

		WorkflowParametersEditor editor = new WorkflowParametersEditor(
				affectedParams.toArray(new TGFS_TSWFTParameter[affectedParams.size()]));
		// A setting of 1, the default, stores the definition gzipped. Any other value stores plain
		// text.
		int useZip = BGUtilities.GetInteger("swft.wfdef.gzip", 1);
		boolean gzip = useZip == 1;
		setWorkflowDefinition(AT_TTicketUtilities.editWorkflowDefinition(getWorkflowDefinition("bswf"), wfLocation, editor, gzip));
	}
	
	public void removeWorkflowParameter(String wfLocation, TGFS_TSWFTParameter param) {
		processWorkflowParameter(wfLocation, param, "remove");
		getPublicParamHandler().onWorkflowParameterRemoved(getSWFTModel().getPublicParametersModel(), param);
		registerPublishables();
	}
	
	void setWorkflowParametersPublic(Collection<TGFS_TSWFTParameter> params, boolean makePublic) {
		if (makePublic) {
			for (TGFS_TSWFTParameter param : params) {
				getPublicParamHandler().onWorkflowParameterAdded(getSWFTModel().getPublicParametersModel(), param);
			}
		} else {
			for (TGFS_TSWFTParameter param : params) {
				getPublicParamHandler().onWorkflowParameterRemoved(getSWFTModel().getPublicParametersModel(), param);
			}
		}
		
		registerPublishables();
	}
	
	void setWorkflowParameterValuesAction(Action action) {
		iWorkflowParameterValuesAction = action;
	}
	
	private void processWorkflowParameter(String wfLocation, TGFS_TSWFTParameter param, String action) {
		// Strip the caller's location and a leading slash to get the node path. For example,
		// wfLocation "/Main" and path "/Main/Sub/Inner" give "Sub/Inner", which resolves node Sub
		// and then node Inner.
		String location = param.getWorkflowPath().replaceFirst(wfLocation, "");
		if (location.startsWith("/")) {
			location = location.replaceFirst("/", "");
		}
		StringTokenizer tokenizer = new StringTokenizer(location, "/");
		ArrayList<TGFS_TSWFTHandler> handlers = new ArrayList<TGFS_TSWFTHandler>();
		ArrayList<TGFS_TBSTaskNode> nodes = new ArrayList<TGFS_TBSTaskNode>();
		TGFS_TSWFTHandler handler = this;
		
		while (tokenizer.hasMoreTokens()) {
			String name = tokenizer.nextToken();
			TGFS_TBSTaskNode node = handler.getBSTaskNode(name);
			if (node == null) {
				return;
			}
			
			TGFS_TSWFTHandler nodeHandler = null;
			// A handler for the inner workflow is only needed while the location is not yet reached
			// and the node copies its ticket spec; it must not be null then.
			if (tokenizer.hasMoreTokens() && node.hasCopiedTicketSpec()) {
				// Only nodes that copy their ticket spec get an inner handler. Once a null handler
				// is stored, the walk stops, and the last node collected receives the change.
				nodeHandler = createInstance(handler.iMain, node);
				if (nodeHandler == null) {
					return;
				}
			}
			handlers.add(nodeHandler);
			nodes.add(node);
			handler = nodeHandler;
						
			if (handler == null) {
				break;
			}
		}
		
		// An empty path means the parameter belongs to this workflow. Only the local option table
		// is changed, and nothing is relaunched.
		if (nodes.isEmpty()) {
			processWorkflowParameter((Hashtable)iSWFTModel.getOption("WorkFlowParameters"), param, action);
		} else {
			TGFS_TBSTaskNode lastNode = nodes.get(nodes.size() - 1);
			if (processWorkflowParameter(lastNode, param, action)) {
				try {
					int useZip = BGUtilities.GetInteger("swft.wfdef.gzip", 1);
					
					// Start at size - 2 because the last node's ticket was already changed by the
					// call above. Walking outward stores each inner definition in its enclosing
					// node before that node's own workflow definition is read.
					for (int i = handlers.size() - 2; i >= 0; i--) {
						// Store the inner workflow definition in the ticket of the enclosing node
						String xml = handlers.get(i).getWorkflowDefinition("bswf");
						// When zipping fails, the definition is stored as plain text instead, so
						// the ticket is never left without it.
						TGFS_TBSTaskNode node = nodes.get(i);
						if (useZip == 1) {
							byte[] bts = xml.getBytes("UTF-8");
							try {
								node.getTicket().putParameterZipped("WorkFlowDefinition", bts);
							}
							catch (Throwable t) {
								t.printStackTrace();
								node.getTicket().Parameters().put("WorkFlowDefinition", xml);
							}
						}
						else {
							node.getTicket().Parameters().put("WorkFlowDefinition", xml);
						}
					}

					launch();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private boolean processWorkflowParameter(TGFS_TBSTaskNode node, TGFS_TSWFTParameter param, String action) {
		if (node.hasCopiedTicketSpec()) {
			// A copied spec keeps its parameters in the node's ticket. A node with neither a
			// copied nor a referenced spec is never changed.
			Hashtable wfParams = (Hashtable)node.getTicket().Parameters().get("WorkFlowParameters");
			return processWorkflowParameter(wfParams, param, action);
		} else if (node.hasReferencedTicketSpec()) {
			if ("edit".equals(action)) {
				// Ensure node always has param in case is different from referenced
				if (!param.getValue().equals(param.getReferencedValue())) {
					// An override is kept only while it differs from the referenced value. Setting
					// it back to the referenced value removes the override. Edits always report
					// true here, even when nothing changed.
					node.addWorkflowParameter(param);
				} else {
					node.removeWorkflowParameter(param);
				}

				// Drop the public parameter entry of this parameter
				if (node.getPublicParams() != null && !node.getPublicParams().isEmpty()) {
					node.getPublicParams().remove("WorkFlowParameters/" + param.getName());
				}
	
				return true;
			} else if ("remove".equals(action)) {
				// A remove reports success only if the node holds the parameter.
				if( node.getWorkflowParameters().contains(param) ) {
					node.removeWorkflowParameter(param);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * An edit only replaces an existing name whose value differs; it never adds a name. A remove
	 * reports true only when the name was present. A null table always gives false.
	 */
	private boolean processWorkflowParameter(Hashtable wfParams, TGFS_TSWFTParameter param, String action) {
		boolean processed = false;
		if ("edit".equals(action)) {
			if (wfParams != null && wfParams.containsKey(param.getName()) && !wfParams.get(param.getName()).equals(param.getValue())) {
				wfParams.put(param.getName(), param.getValue());
				processed = true;
			}
		} else if ("remove".equals(action)) {
			if (wfParams != null) {
				processed = wfParams.remove(param.getName()) != null;
			}
		}
		
		return processed;
	}

	public void setUpdateTicketsBeforeLaunchEnabled(boolean b) {
		iUpdateTicketsBeforeLaunchEnabled = b;
	}	
	
	public void monitorTask(String aTaskID) throws Exception {
		monitorTask(aTaskID, null);
	}
	


	
	/**
	* Undoable edit for creating a workflow parameter
	*
     * An operation that can undo itself and re-create a workflow parameter.
	*/
	private class CreateWorkflowParameterEdit extends AbstractUndoableEdit {
		
		private final TGFS_TSWFTParameter iParameter;
		 
        public CreateWorkflowParameterEdit(TGFS_TSWFTParameter aParameter) {
        	iParameter = aParameter;
        }
        
        @Override
        public void undo() throws CannotUndoException {
        	// super.undo() runs first so the state check throws before the parameter is removed.
            // The base call first throws CannotUndoException when the edit cannot be undone, so
            // the parameter is removed only after a valid state change.
        	super.undo();
        	removeWorkflowParameter(iParameter.getWorkflowPath(), iParameter);
        }
        
        @Override
        public void redo() throws CannotRedoException {
            // Same order as undo: the redo state is checked before the parameter is added back.
        	super.redo();
        	addWorkflowParameter(iParameter);
        }
        
	    @Override
	    public String getPresentationName() {
	    	return Loc.translate("tgf.wfp.wfparam.add");
	    }
}	

	// --------------------------------------------------------------------------------------------
	// Comparator definitions
	// --------------------------------------------------------------------------------------------
    // Orders nodes from top to bottom by their preferred location.
    private class OutCtxDefComparator
        implements Comparator<WFE_TWFNode>
    {
        @Override
        public int compare(WFE_TWFNode aNode1, WFE_TWFNode aNode2)
        {
            // Subtracting the y values puts the smaller y first, so nodes placed higher on the
            // canvas sort earlier.
			// Orders nodes from top to bottom by preferred y location.
            return aNode1.getPreferredLocation().y - aNode2.getPreferredLocation().y;
        }
}
	
	// --------------------------------------------------------------------------------------------
	// Listener definitions
	// --------------------------------------------------------------------------------------------

	private class TokenProducedHandler implements TGFS_TSWFTTaskMonitor.TokenProducedListener {
		public void tokenProduced(TGFS_TSWFTTaskMonitor.TokenProducedEvent event) {
			addTokens(event.getFeedbackReport());
		}
	}
	
	private class TokenStrandedHandler implements TGFS_TSWFTTaskMonitor.TokenStrandedListener {
		public void tokenStranded(TGFS_TSWFTTaskMonitor.TokenStrandedEvent event) {
			// Events for token ids that are not on the canvas are ignored.
			TGFS_TSWFTToken token = (TGFS_TSWFTToken)getToken(event.getTokenID());
			if (token != null) {
				token.setStranded(true);
			}
		}
	}
	
	private class TokenHiddenHandler implements TGFS_TSWFTTaskMonitor.TokenHiddenListener {
		public void tokenHidden(TGFS_TSWFTTaskMonitor.TokenHiddenEvent event) {
			TGFS_TSWFTToken token = (TGFS_TSWFTToken)getToken(event.getTokenID());
			if (token != null) {
				removeToken(token);
			}
		}
	}
	
	private class TokenExecutedHandler implements TGFS_TSWFTTaskMonitor.TokenExecutedListener {
		public void tokenExecuted(TGFS_TSWFTTaskMonitor.TokenExecutedEvent event) {
			TGFS_TSWFTToken token = (TGFS_TSWFTToken)getToken(event.getTokenID());
			if (token != null) {
				// Each task id is recorded once, however many times it is reported.
				for (String id : event.getTaskIDs()) {
					if (!token.getTriggeredTaskIDs().contains(id)) {
						token.getTriggeredTaskIDs().add(id);
					}
				}
				// Status and outputs are set only for tasks the monitor currently knows; unknown
				// ids are skipped.
				for (String id : event.getTaskIDs()) {
					TGFS_TTaskStatus status = iTaskMonitor.getTaskStatus(id);
					if (status != null) {
						token.setTaskStatus(id, status);
						token.setTaskOutputs(id, event.getURLs(id), event.getRejectedURLs());
					}
				}
			}
		}
	}
	

	private class TokenOutputsHandler implements TGFS_TSWFTTaskMonitor.TokenOutputsListener {
		public void outputsChanged(TGFS_TSWFTTaskMonitor.TokenOutputsEvent event) {
			TGFS_TSWFTToken token = (TGFS_TSWFTToken)getToken(event.getTokenID());
			if (token != null) {
				Set acc = event.getAcceptedURLs();
				Set rej = event.getRejectedURLs();
				for (WFE_TOutput out : (ArrayList<WFE_TOutput>)(ArrayList)token.getOutputs()) {
					TGFS_TSWFTOutput swftOut = (TGFS_TSWFTOutput)out;
					// Rejection wins when a URL is in both sets. An output in neither set keeps
					// its current flag.
					if (rej.contains(swftOut.getURL())) {
						swftOut.setRejected(true);
					} else if (acc.contains(swftOut.getURL())) {
						swftOut.setRejected(false);
					}
				}
			}
		}
	}
	
	
	private class TaskStatusChangedHandler implements TGFS_TSWFTTaskMonitor.TaskStatusChangedListener {
		public void statusChanged(TGFS_TSWFTTaskMonitor.TaskStatusChangedEvent event) {
			// A status change for a task with no token is dropped.
			TGFS_TSWFTToken token = getTokenFromTaskID(event.getTaskID());
			if (token != null) {
				token.setTaskStatus(event.getTaskID(), event.getStatus());
			}
		}
	}
	
	
	private class OperationExecutedHandler implements TGFS_TSWFTTaskMonitor.OperationExecutedListener {
		public void operationExecuted(TGFS_TSWFTTaskMonitor.OperationExecutedEvent event) {
			TGFS_TSWFTToken token = (TGFS_TSWFTToken)getToken(event.getTokenID());
			if (token != null) {
				WFE_IPin pin = getTokenPin(token);
				if (pin != null) {
					WFE_TFeedback feedback = getPinFeedback(pin);
					if (feedback != null) {
						String id = event.getOperationID();
						TGFS_TSWFTOperationStatus stat = getOperationStatus(id);
						if (stat != null) {
							String state = stat.getState();
							// An operation is created and registered once per id on "R"; later "R"
							// events for the same id reuse it and only refresh its outputs.
							if ("R".equals(state)) { //$NON-NLS-1$
								TGFS_TSWFTOperation op = iIDToOperation.get(id);
								if (op == null) {
									op = new TGFS_TSWFTOperation(id);
									op.setStatus(new WFE_TStatus());
									feedback.addOperation(op);
									iIDToOperation.put(id, op);
									iOperationToFeedback.put(op, feedback);
								}
								
								// The operation shows its own outputs followed by those of the
								// first previous token. When that token has a clone id, the
								// outputs come from the clone; if the clone is not found, none are
								// added.
								if (token.getPreviousIDs().length > 0) {
									ArrayList<WFE_TOutput> outs = new ArrayList<WFE_TOutput>(op.getOutputs());
									TGFS_TSWFTToken prevToken = (TGFS_TSWFTToken)getToken(token.getPreviousIDs()[0]);
									if (prevToken != null) {
										if (prevToken.getCloneID() != null) {
											prevToken = (TGFS_TSWFTToken)getToken(prevToken.getCloneID());
										}
										if (prevToken != null) {
											outs.addAll(prevToken.getOutputs()); 
										}
									}
									op.setOutputs(outs);
								}
							} else if ("C".equals(state)) { //$NON-NLS-1$
								TGFS_TSWFTOperation op = iIDToOperation.get(id);
								if (op != null) {
									WFE_TFeedback fb = iOperationToFeedback.get(op);
									if (fb != null) {
										fb.removeOperation(op);
										iOperationToFeedback.remove(op);
									}
									iIDToOperation.remove(op.getID());
								}
							}
						}
					} 
				}
			} 
		}
	}
	
	
	private class OperationStatusChangedHandler implements TGFS_TSWFTTaskMonitor.OperationStatusChangedListener {
		public void statusChanged(TGFS_TSWFTTaskMonitor.OperationStatusChangedEvent event) {
			// Only completion ("C") matters here; operations are created in
			// OperationExecutedHandler, so an id seen here first is ignored.
			TGFS_TSWFTOperation op = iIDToOperation.get(event.getOperationID());
			if (op != null && "C".equals(event.getStatus().getState())) { //$NON-NLS-1$
				WFE_TFeedback fb = iOperationToFeedback.get(op);
				if (fb != null) {
					fb.removeOperation(op);
					iOperationToFeedback.remove(op);
				}
				iIDToOperation.remove(op.getID());
			}
		}
	}
	
	
	private class TodoHandler implements TGFS_TSWFTTaskMonitor.TodoListener {
		
		public void todoAdded(TGFS_TSWFTTaskMonitor.TodoEvent event) {
			String tid = event.getTaskID();
			TGFS_TSWFTToken token = getTokenFromTaskID(tid);
			if (token != null) {
				token.addTodo(tid, event.getTodo());
			} else {
				TGFS_TTaskStatus stat = iTaskMonitor.getTaskStatus(tid);
				if (stat != null) {
					Hashtable tinfo = stat.getTaskInfo();
					if (tinfo != null) {
						String pid = (String)tinfo.get("CanvasId"); //$NON-NLS-1$
						// Without a token the item cannot be shown on a token, so it is attached
						// to the feedback of the workflow node derived from the canvas ids
						// instead.
						String cbid = (String)iTaskMonitor.getTaskStatus(
								iTaskMonitor.getTaskIDs().get(0)).getTaskInfo().get("CanvasId"); //$NON-NLS-1$
						// The first task listed by the monitor gives the base canvas id; a task
						// whose canvas id extends it belongs to a nested node, named by the
						// segment up to the next slash. For example, base "root/" and task
						// "root/n12/x" give beg 5, end 8 and node id "n12".
						if (pid.length() > cbid.length() && pid.startsWith(cbid)) {
							int beg = cbid.length();
							int end = pid.indexOf("/", beg); //$NON-NLS-1$
							String id = pid.substring(beg, end); 
							WFE_TWFNode node = getWFNode(id);
							if (node != null) {
								node.getFeedback().addTodo(new TGFS_TSWFTTodo(event.getTaskID(), event.getTodo()));
							}
						}
					}
				}
			}
		}
		
		public void todoRemoved(TGFS_TSWFTTaskMonitor.TodoEvent event) {
			String tid = event.getTaskID();
			TGFS_TSWFTToken token = getTokenFromTaskID(tid);
			if (token != null) {
				token.removeTodo(tid, event.getTodo());
			} else {
				TGFS_TTaskStatus stat = iTaskMonitor.getTaskStatus(tid);
				if (stat != null) {
					Hashtable tinfo = stat.getTaskInfo();
					if (tinfo != null) {
						String pid = (String)tinfo.get("CanvasId"); //$NON-NLS-1$
						String cbid = (String)iTaskMonitor.getTaskStatus(
								iTaskMonitor.getTaskIDs().get(0)).getTaskInfo().get("CanvasId"); //$NON-NLS-1$
						if (pid.length() > cbid.length() && pid.startsWith(cbid)) {
							int beg = cbid.length();
							int end = pid.indexOf("/", beg); //$NON-NLS-1$
							String id = pid.substring(beg, end); 
							WFE_TWFNode node = getWFNode(id);
							if (node != null) {
								WFE_TTodo todo = getTodoFromTaskID(event.getTaskID(), node.getFeedback().getTodos());
								if (todo != null) {
									node.getFeedback().removeTodo(todo);
								}
							}
						}
					}
				}
			}
		}
		
		/**
		 * Updates are ignored; only additions and removals change what is shown.
		 */
		public void todoUpdated(TGFS_TSWFTTaskMonitor.TodoEvent event) {
		}
		
	}
	
	
	private class AttentionHandler implements TGFS_TSWFTTaskMonitor.AttentionListener {
		
		public void attentionAdded(TGFS_TSWFTTaskMonitor.AttentionEvent event) {
			String tid = event.getTaskID();
			TGFS_TSWFTToken token = getTokenFromTaskID(tid);
			if (token != null) {
				token.addTodo(tid, null);
			} else {
				TGFS_TTaskStatus stat = iTaskMonitor.getTaskStatus(tid);
				if (stat != null) {
					Hashtable tinfo = stat.getTaskInfo();
					if (tinfo != null) {
						String pid = (String)tinfo.get("CanvasId"); //$NON-NLS-1$
						String cbid = (String)iTaskMonitor.getTaskStatus(
								iTaskMonitor.getTaskIDs().get(0)).getTaskInfo().get("CanvasId"); //$NON-NLS-1$
						if (pid.length() > cbid.length() && pid.startsWith(cbid)) {
							int beg = cbid.length();
							int end = pid.indexOf("/", beg); //$NON-NLS-1$
							String id = pid.substring(beg, end); 
							WFE_TWFNode node = getWFNode(id);
							if (node != null) {
								node.getFeedback().addTodo(new TGFS_TSWFTTodo(event.getTaskID(), null));
							}
						}
					}
				}
			}
		}
		
		public void attentionRemoved(TGFS_TSWFTTaskMonitor.AttentionEvent event) {
			String tid = event.getTaskID();
			TGFS_TSWFTToken token = getTokenFromTaskID(tid);
			if (token != null) {
				token.removeTodo(tid, null);
			} else {
				TGFS_TTaskStatus stat = iTaskMonitor.getTaskStatus(tid);
				if (stat != null) {
					Hashtable tinfo = stat.getTaskInfo();
					if (tinfo != null) {
						String pid = (String)tinfo.get("CanvasId"); //$NON-NLS-1$
						String cbid = (String)iTaskMonitor.getTaskStatus(
								iTaskMonitor.getTaskIDs().get(0)).getTaskInfo().get("CanvasId"); //$NON-NLS-1$
						if (pid.length() > cbid.length() && pid.startsWith(cbid)) {
							int beg = cbid.length();
							int end = pid.indexOf("/", beg); //$NON-NLS-1$
							String id = pid.substring(beg, end); 
							WFE_TWFNode node = getWFNode(id);
							if (node != null) {
								WFE_TTodo todo = getTodoFromTaskID(event.getTaskID(), node.getFeedback().getTodos());
								if (todo != null) {
									node.getFeedback().removeTodo(todo);
								}
							}
						}
					}
				}
			}
		}
		
	}
    
	/**
	 * Drops both the saved handler and itself from the handler sets once the referenced-workflow
	 * window closes.
	 */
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
			// Closing the referenced workflow window drops both handlers from the sets, so the
			// sets stop holding them.
            iReferencedWorkflowSavedHandlers.remove(mReferencedWorkflowSavedHandler);
            iReferencedWorkflowWindowHandlers.remove(this);
        }
}

	private class BSTaskNodeTicketSavedHandler implements PropertyChangeListener
	{
		private TGFS_TSWFTTicketDialog iTicketDialog;
		private TGFS_TBSTaskNode iBSTaskNode;

		public BSTaskNodeTicketSavedHandler(TGFS_TSWFTTicketDialog aTicketDialog, TGFS_TBSTaskNode aBSTaskNode)
		{
			iBSTaskNode = aBSTaskNode;
			iTicketDialog = aTicketDialog;
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if ("SavePerformed".equals(evt.getPropertyName()))
			{
				// Read before anything below can reset it to 0, so ChangeTicketEdit can restore
				// the original context on undo.
				final int oldTicketSpecContext = iBSTaskNode.getTicketSpecContext();
				final AT_TTicket newTicket = iTicketDialog.GetResult();
				try
				{
					if (TGFS_TSWFTTicketDialog.Mode.EDIT_REFERENCED_TICKET.equals(iTicketDialog.getMode()))
					{
						if (iTicketDialog.isSaveAsCopy())
						{
							// A copy no longer points at the referenced spec, so the context is
							// reset to 0. Otherwise the edited referenced ticket is saved under
							// its own name.
							iBSTaskNode.setTicketSpecContext(0);
						}
						else
						{
							TGFS_TTicket.SaveTicket(newTicket, newTicket.Name());
						}
						if (iBSTaskNode.getPublicParams() != null)
						{
							iBSTaskNode.getPublicParams().clear();
						}

						if (iBSTaskNode.getWorkflowParameters() != null)
						{
							iBSTaskNode.clearWorkflowParameters();
						}
					}

					if (!getPrivileges().areWorkflowStructureChangesAllowed())
					{
					}

					final AT_TTicket oldT = iBSTaskNode.getTicket();
					final AT_TTicket newT = newTicket;

					// Built while the old ticket is still set, so every edge leaving a current
					// channel is captured. ChangeTicketEdit later keeps only the edges whose
					// source channel vanished.
					List<DeleteTransitionEdit> transitions = new ArrayList<DeleteTransitionEdit>();

					for (WFE_IPin bsTaskNodeOutputChannel : iBSTaskNode.getOutputChannels())
					{
						for (WFE_IEdge edge : findPinEdges(bsTaskNodeOutputChannel, true, false))
						{
							WFE_IPin sourcePin = getEdgeSource(edge);
							WFE_IPin targetPin = getEdgeTarget(edge);

							DeleteTransitionEdit deleteTransitionEdit = new DeleteTransitionEdit(
									TGFS_TSWFTHandler.this, edge, sourcePin, targetPin);
							transitions.add(deleteTransitionEdit);
						}
					}

					iBSTaskNode.setTicket(newTicket, false, getPrivileges().areWorkflowStructureChangesAllowed());

					iBSTaskNode.putClientProperty("ticketEdited", Boolean.TRUE);

					// An undo step is recorded only when the comparator sees a real change.
					// Otherwise the node still gets the new ticket and the "ticketEdited" flag,
					// but the view is not notified.
					if (!TGFS_TTicketComparator.equals(oldT, newT))
					{
						final int newTSpecContext = iBSTaskNode.getTicketSpecContext();

						ChangeTicketEdit edit = new ChangeTicketEdit(iBSTaskNode, oldT, newT, oldTicketSpecContext, newTSpecContext, transitions);
						UndoableEditEvent uee = new UndoableEditEvent(iBSTaskNode, edit);
						fireUndoableEditEvent(uee);
						notifyWFNodeUpdated(iBSTaskNode);
					}

				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	private class TransitionHandler implements WFE_ITransitionListener
	{
		@Override
		public void transitionAdded(WFE_TTransitionEvent aEvent)
		{
		}

		@Override
		public void transitionSourceChanged(WFE_TTransitionEvent aEvent)
		{
			update(aEvent.getTransition());
		}

		@Override
		public void transitionTargetChanged(WFE_TTransitionEvent aEvent)
		{
			update(aEvent.getTransition());
		}

		@Override
		public void transitionRemoved(WFE_TTransitionEvent aEvent)
		{
		}

		private void update(WFE_TTransition aTransition)
		{
			// A transition is enabled only when both of its ends are enabled. A missing pin counts
			// as enabled.
			if (!isEnabled(getEdgeSource(aTransition)))
			{
				aTransition.setEnabled(false);
				return;
			}
			if (!isEnabled(getEdgeTarget(aTransition)))
			{
				aTransition.setEnabled(false);
				return;
			}

			aTransition.setEnabled(true);
		}

		private boolean isEnabled(WFE_IPin aPin)
		{
			if (aPin == null)
				return true;

			WFE_INode node = getPinNode(aPin);
			if (isBSTaskNode(node))
			{
				TGFS_TBSTaskNode taskNode = (TGFS_TBSTaskNode)node;
				TGF_TApplication app = TGFS_TActions.GetApplication(taskNode.getTicket().TaskName());
				if ( app == null )
				{
					System.out.println("Unknown task:" + taskNode.getTicket().TaskName());
				}
				// A task whose application is unknown disables its transitions, the same as an
				// outdated application.
				return app == null ? false : !app.IsOutdated();
			}

			return true;
		}
	}

	private class ChangeTicketEdit extends AbstractUndoableEdit
	{
		private TGFS_TBSTaskNode mNode;
		private AT_TTicket mOldTicket;
		private AT_TTicket mNewTicket;
		private int mOldTicketSpecContext;
		private int mNewTicketSpecContext;
		private List<DeleteTransitionEdit> mTransitions;

		public ChangeTicketEdit(TGFS_TBSTaskNode aNode, AT_TTicket aOldTicket, AT_TTicket aNewTicket, int aOldTicketSpecContext, int aNewTicketSpecContext,
				List<DeleteTransitionEdit> aTransitions)
		{
			super();

			mNode = aNode;
			mOldTicket = aOldTicket;
			mNewTicket = aNewTicket;
			mOldTicketSpecContext = aOldTicketSpecContext;
			mNewTicketSpecContext = aNewTicketSpecContext;

			mTransitions = new ArrayList<DeleteTransitionEdit>();

			for (DeleteTransitionEdit dte : aTransitions)
			{
				// Keep only the edits whose source pin is no longer an output channel of the node.
				if (!aNode.getOutputChannels().contains(dte.getSourcePin()))
				{
					mTransitions.add(dte);
				}
			}
		}

		@Override
		public boolean canUndo()
		{
			// Undo and redo are blocked while the node uses a referenced ticket spec.
			if (mNode.hasReferencedTicketSpec())
				return false;
			return super.canUndo();
		}

		@Override
		public boolean canRedo()
		{
			if (mNode.hasReferencedTicketSpec())
				return false;
			return super.canRedo();
		}

		@Override
		public String getPresentationName()
		{
			return Loc.translate("tgf.bswfedit.action.changeParameters");
		}

		@Override
		public void undo() throws CannotUndoException
		{
			// super.undo() throws before any node state changes if the edit cannot be undone.
			super.undo();

			mNode.setTicketSpecContext(mOldTicketSpecContext);
			mNode.setTicket(mOldTicket, false, getPrivileges().areWorkflowStructureChangesAllowed());
			mNode.editUndone();

			// Deleted transitions are restored only after the old ticket is back, so their source
			// channels exist again.
			for (DeleteTransitionEdit deleteEdit : mTransitions)
			{
				deleteEdit.undo();
			}

			validate();
			notifyWFNodeUpdated(mNode);
		}

		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();

			// Runs in the reverse order of undo: transitions are deleted while their source
			// channels still exist, then the new ticket removes those channels.
			for (DeleteTransitionEdit deleteEdit : mTransitions)
			{
				deleteEdit.redo();
			}

			mNode.setTicketSpecContext(mNewTicketSpecContext);
			mNode.setTicket(mNewTicket, false, getPrivileges().areWorkflowStructureChangesAllowed());
			mNode.editRedone();

			validate();
			notifyWFNodeUpdated(mNode);
		}
	}

	public class TGFS_TSWFTToken extends WFE_TToken
	{
		public static final String PROPNAME_STATUS = "status";

		private String mTaskID;
		private String mWorkflowTaskID;
		private List<String> mTriggeredTaskIDs;
		private HashMap<String, TD_TTodoWrapper> mTodos;
		private Object mData;

		public TGFS_TSWFTToken(String aID, String[] aPreviousIDs,
				String aCloneID)
		{
			super(aID, aPreviousIDs, aCloneID);
			mTriggeredTaskIDs = new ArrayList<String>();
			mTodos = new HashMap<String, TD_TTodoWrapper>();

			// Clone tokens (non-null clone ID) are hidden. Only original tokens are shown.
			setVisible(aCloneID == null);
		}

		public void setTaskID(String aTaskID)
		{
			mTaskID = aTaskID;
		}

		public void setWorkflowTaskID(String aTaskID)
		{
			mWorkflowTaskID = aTaskID;
		}

		public void setTriggeredTaskIDs(List<String> aTaskIDs)
		{
			mTriggeredTaskIDs = aTaskIDs;
		}

		public void setTaskStatus(String aTaskID, TGFS_TTaskStatus aTaskStatus)
		{
			WFE_TStatus _status = new WFE_TStatus();
			// State codes: "3" and "4" run, "0" is on hold, "1" is on hold until, "6" removes the operation.
			String _state = (String)aTaskStatus.getTaskInfo()
					.get("State");
			// For any state not listed, the status keeps the default state of a new WFE_TStatus.
			// Progress and stage are read only while running.
			if (_state.equals("3") || _state.equals("4"))
			{
				_status.setState(WFE_TStatus.State.RUNNING);
				BG_TUInt8 _progress = (BG_TUInt8)aTaskStatus.getTaskInfo()
						.get("Progress");
				if (_progress != null)
				{
					_status.setProgress(_progress.intValue());
				}
				String _stage = (String)aTaskStatus.getTaskInfo()
						.get("Stage");
				if (_stage != null)
				{
					_status.setPhase(Loc.translate(_stage));
				}
			}
			else if (_state.equals("0"))
			{
				_status.setState(WFE_TStatus.State.ON_HOLD);
			}
			else if (_state.equals("1"))
			{
				_status.setState(WFE_TStatus.State.ON_HOLD_UNTIL);
			}

			// An operation is created on its first status report, with the hold, release and
			// cancel actions attached. State "6" never creates an operation; it only removes an
			// existing one.
			WFE_TOperation _operation = getOperationFromTaskID(aTaskID);
			if (_operation == null)
			{
				if (!_state.equals("6"))
				{
					_operation = new TGFS_TSWFTOperation(aTaskID);
					_operation.addContextAction(iHoldTaskAction);
					_operation.addContextAction(iReleaseTaskAction);
					_operation.addContextAction(iCancelTaskAction);
					_operation.setStatus(_status);
					addOperation(_operation);
				}
			}
			else
			{
				if (!_state.equals("6"))
				{
					_operation.setStatus(_status);
				}
				else
				{
					removeOperation(_operation);
				}
			}
		}

		public boolean setTaskOutputs(String aTaskID,
				Collection<String> aOutputs, Set<String> aTaskParameterIds)
		{
			WFE_TOperation _operation = getOperationFromTaskID(aTaskID);
			if (_operation == null)
			{
				// An unknown task is not treated as a failure.
				return true;
			}
			if (aOutputs != null && !aOutputs.isEmpty())
			{
				ArrayList<WFE_TOutput> _opOutputs = new ArrayList<WFE_TOutput>();
				for (String _output : aOutputs)
				{
					TGFS_TSWFTOutput _result = new TGFS_TSWFTOutput();
					_result.setURL(_output);
					_opOutputs.add(_result);
				}
				_operation.setOutputs(_opOutputs);
				return true;
			}
			else
			{
				// With no outputs of its own, the operation inherits the outputs of the first
				// previous token. If that token is a clone, its clone ID is followed one level
				// back. URLs that are task parameter IDs are left out.
				String[] _previousIDs = getPreviousIDs();
				if (_previousIDs.length == 0)
				{
					return true;
				}
				String _id = _previousIDs[0];
				TGFS_TSWFTToken _sourceToken = (TGFS_TSWFTToken)getToken(_id);
				if (_sourceToken != null && _sourceToken.getCloneID() != null)
				{
					_sourceToken = (TGFS_TSWFTToken)getToken(_sourceToken.getCloneID());
				}
				if (_sourceToken != null)
				{
					ArrayList<WFE_TOutput> _opOutputs = new ArrayList<WFE_TOutput>();
					if (aTaskParameterIds != null && !aTaskParameterIds.isEmpty())
					{
						for (WFE_TOutput _output : _sourceToken.getOutputs())
						{
							if (!aTaskParameterIds.contains(((TGFS_TSWFTOutput)_output).getURL()))
							{
								_opOutputs.add(_output);
							}
						}
					}
					else
					{
						_opOutputs.addAll(_sourceToken.getOutputs());
					}
					_operation.setOutputs(_opOutputs);
					return true;
				}
			}
			// False only when the source token cannot be found.
			return false;
		}

		public void setData(Object aData)
		{
			mData = aData;
		}

		public void addTodo(String aTaskID, TD_TTodoWrapper aTodo)
		{
			mTodos.put(aTaskID, aTodo);
			if (mTodos.size() == 1)
			{
				setRequiresAttention(true);
			}
		}

		public void removeTodo(String aTaskID, TD_TTodoWrapper aTodo)
		{
			// Only the task ID is used to remove the entry; aTodo is ignored.
			mTodos.remove(aTaskID);
			if (mTodos.isEmpty())
			{
				setRequiresAttention(false);
			}
		}

		public String getTaskID()
		{
			return mTaskID;
		}

		public String getWorkflowTaskID()
		{
			return mWorkflowTaskID;
		}

		public List<String> getTriggeredTaskIDs()
		{
			return mTriggeredTaskIDs;
		}

		public WFE_TOperation getOperationFromTaskID(String aTaskID)
		{
			// Every operation on this token must be a TGFS_TSWFTOperation, or the cast throws.
			for (WFE_TOperation _o : getOperations())
			{
				TGFS_TSWFTOperation _operation = (TGFS_TSWFTOperation)_o;
				if (_operation.getID().equals(aTaskID))
				{
					return _operation;
				}
			}
			return null;
		}

		public Object getData()
		{
			return mData;
		}
	}
    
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

	public class TGFS_TSWFTOutput extends WFE_TOutput
	{
		private String mName;
		private int mCount;
		private String mURL, mBaseURL, mRelativeURL;

		public TGFS_TSWFTOutput()
		{
			super();
			mName = "";
			mCount = 0;
		}

		/**
		 * setURL clears mName, so the name is derived here on first call and cached. Example:
		 * "jobs/out/a.pdf" gives "a.pdf". With the slash at index 0, as in "/a.pdf", the whole
		 * string is kept.
		 */
		public String getName()
		{
			String _result = mName;
			if (mName != null)
			{
				return mName;
			}
			else if (mURL != null)
			{
				int _idx = mURL.lastIndexOf("/");
				if (_idx > 0)
					mName = mURL.substring(_idx + 1);
				else
					mName = mURL;
				return mName;
			}
			else if (mBaseURL != null && mRelativeURL != null)
			{
				int _idx = mRelativeURL.lastIndexOf("/");
				if (_idx > 0)
					mName = mRelativeURL.substring(_idx + 1);
				else
					mName = mRelativeURL;
				return mName;
			}
			return _result;
		}

		public int getCount()
		{
			return mCount;
		}

		public void setURL(String aURL)
		{
			mURL = aURL;
			mCount = 1;
			mName = null;
		}

		public void setURL(String aBaseURL, String aRelativeURL)
		{
			mBaseURL = aBaseURL;
			mRelativeURL = aRelativeURL;
			mCount = 1;
			mName = null;
		}

		public void setPattern(String aPattern, int aCount)
		{
			// Picks the singular or plural message; mCount follows aCount either way.
			if (aCount == 1)
			{
				mName = Loc.translate("tgf.output.filematching", aCount,
						aPattern);
			}
			else
			{
				mName = Loc.translate("tgf.output.filesmatching", aCount,
						aPattern);
			}
			mCount = aCount;
		}

		public void setEmpty()
		{
			mName = Loc.translate("tgf.output.nofiles");
			mCount = 0;
		}

		public String getURL()
		{
			if (mURL != null)
			{
				return mURL;
			}
			else if (mBaseURL != null && mRelativeURL != null)
			{
				// Example: base "jobs/run1" and relative "out/a.pdf" give "jobs/run1/out/a.pdf". A
				// full URL set by setURL(String) takes precedence.
				return mBaseURL + "/" + mRelativeURL;
			}
			return mURL;
		}
	}
	
		
	// --------------------------------------------------------------------------------------------
	// Action definitions
	// --------------------------------------------------------------------------------------------
	
	private class SaveTicketAsAction extends AbstractAction {
		public SaveTicketAsAction() {
			putValue(Action.NAME, Loc.translate("tgf.bswfedit.ctx.saveAs")); //$NON-NLS-1$
		}
		public void actionPerformed(ActionEvent e) {
			Set objs = getSelectedObjects();
			// The action applies only when exactly one object is selected and it is a BS task
			// node.
			if (objs.size() == 1 && isBSTaskNode(objs.iterator().next())) {
				TGFS_TBSTaskNode node = (TGFS_TBSTaskNode)objs.iterator().next();
				AT_TTicket ticket = node.getTicket();
				TGFS_TNewTicketModel model = new TGFS_TNewTicketModel(TGFS_TNewTicketModel.sCtxNT, true, iMain.GetProxyProvider());
				model.set(iMain.GetCurrJobFolder(), ticket, node.getName(), null);
				// The save itself is delegated to the model's "SA" action. The event keeps the
				// original source and id but carries that action's own command key.
				Action saveAction = model.GetAction("SA"); //$NON-NLS-1$
				saveAction.actionPerformed(new ActionEvent(e.getSource(), e.getID(), 
						             (String)saveAction.getValue(Action.ACTION_COMMAND_KEY)));
			}
		}
	}
    
    interface TaskRelaunchedListener
        extends EventListener
    {
    /**
     * Notifies the listener that a task was relaunched.
     */
        void taskRelaunched(TaskRelaunchedEvent aEvent);
}

	/*
	 * Listener for when a workflow node is asking to be edited, but an external listener was registered for it
	 * and can take over the editing of this node. 
	 */
    interface EditWFNodeListener
        extends EventListener
    {
    /**
     * Notifies the listener when a node is going to be edited.
     */
        void editWFNode(EditWFNodeEvent aEvent);
}
	
	@Override
	protected void handleEditNode(WFE_INode node)
	{
		handleEditNode(node, null);
	}
	
	private void handleEditNode(WFE_INode node, String taskId)
	{
		EditWFNodeEvent evt = new EditWFNodeEvent(this, (WFE_TWFNode)node);
		fireEditWFNodeEvent(evt);
		// A listener that consumed the event takes over the editing, so no default editor window
		// is opened.
		if (evt.isConsumed()) return;
		 
		if (isBSTaskNode(node) && !((TGFS_TBSTaskNode)node).hasSmartTicketSpec())
		{
			// Busy mode is switched off in the finally block, so every early return below also
			// clears it.
			BGUtilities.setGlobalBusyOn(getView());
			try
			{
				TGFS_TBSTaskNode bsTaskNode = ((TGFS_TBSTaskNode)node);
				Window win = getVisibleParamWindow(bsTaskNode);
				// Only one parameter window per node. An open one is raised instead of opening a
				// second.
				if (win != null && win.isVisible())
				{
					win.toFront();
					return;
				}
				
				AT_TTicket theTicket = null;
				String launchedTaskID = null;
				if ((bsTaskNode).hasReferencedTicketSpec()) {
					try {
						
						// In monitoring mode the ticket comes from a launched task: the given task
						// ID, else the task IDs triggered by the node's tokens. Outside monitoring
						// the saved referenced ticket is loaded.
						if (isMonitoring()) {
							if (taskId != null) {
								launchedTaskID = taskId;
								theTicket = getTMProxy().GetTaskTicket(taskId);
							}
							else {
								WFE_TToken[] tokens = ((TGFS_TBSTaskNode)node).getFeedback().getTokens();
								ArrayList<String> taskIDs = new ArrayList<String>(tokens.length);
								for (WFE_TToken token : tokens) {
									taskIDs.addAll(((TGFS_TSWFTToken)token).getTriggeredTaskIDs());
								}
								
								if (taskIDs.isEmpty()) {
									// Any answer other than 0 cancels the edit. Otherwise the
									// saved referenced ticket from the current job folder is
									// edited.
									if (Msg.yesc(getView(), Loc.translate("tgf.bswfedit.message.nolaunchedreferencedticket"), Loc.translate("tgf.bswfedit.info.nolaunchedreferencedticket")) != Msg.YES) return;
									theTicket = TGFS_TBSTaskNode.loadTicket(bsTaskNode.getTicket().Name(), iMain.GetCurrJobFolderJID());
								}
								else if (taskIDs.size() == 1) {
									launchedTaskID = taskIDs.get(0);
									theTicket = getTMProxy().GetTaskTicket(launchedTaskID);
								}
								else {
									//More then one selectable taskID's ; launch browser with filter that is shows only current workflow id , with the current node name and with the given taskId's
									String wfID = iTaskMonitor.getWorkflowID();
									String nodeID = bsTaskNode.getFixedTaskName();
									StringBuffer strb = new StringBuffer(); 
									for (String taskID : taskIDs) {
										// Each ID is quoted and followed by ";". For IDs a and b
										// this gives "a";"b"; as one IS value.
										strb.append("\"").append(taskID).append("\"").append(";");
									}
									BG_TCompoundPredicate filter = new BG_TCompoundPredicate(  BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] {
										new BG_TComparisonPredicate(TM_TProxy.ColumnName((short) 28) , new BG_TStringRule(BG_TStringRule.Operator.IS, wfID)),
										new BG_TComparisonPredicate(TM_TProxy.ColumnName((short) 3) , new BG_TStringRule(BG_TStringRule.Operator.IS, nodeID)),
										new BG_TComparisonPredicate(TM_TProxy.ColumnName((short) 0) , new BG_TStringRule(BG_TStringRule.Operator.IS, strb.toString()))
									});
										
									TM_ITaskBrowser browser = iProxyProvider.getResource(TM_ITaskBrowser.class);
									TM_TTask task = browser.pick(SwingUtilities.getWindowAncestor(getView()), filter);
									// Closing the task browser without a pick cancels the edit.
									if (task == null) {
										return;
									}
									else {
										launchedTaskID = (String)task.GetUniqueID();
										theTicket = getTMProxy().GetTaskTicket(launchedTaskID);										
									}
								}
							}
						
							// A task whose ticket cannot be fetched falls back to the saved
							// referenced ticket.
							if (theTicket == null) {
								theTicket = TGFS_TBSTaskNode.loadTicket(bsTaskNode.getTicket().Name(), iMain.GetCurrJobFolderJID());
							}
						}
						else {
							theTicket = TGFS_TBSTaskNode.loadTicket(bsTaskNode.getTicket().Name(), iMain.GetCurrJobFolderJID());
						}
						
						if (theTicket != null) {
							Map<String, Object> publicParams = bsTaskNode.getPublicParams();
							if ((publicParams != null) && !publicParams.isEmpty()) {
								try {
									// Update the public parameter values
									getPublicParamHandler().applyParameterValues(theTicket, publicParams);
								}
								catch (Throwable th) {
									th.printStackTrace();
									Msg.error(getView(), "tgf.error.FailedToApplyPublicParamsForNode", bsTaskNode.getName(), th);
								}
							}
						}
					}
					catch (Throwable th) {
						th.printStackTrace();
					}
				}
				
				// This runs for nodes without a referenced spec and for every failed or empty
				// lookup above.
				if (theTicket == null) theTicket = ((TGFS_TBSTaskNode)node).getTicket();
									
				Window editWindow = null;
				// A swft ticket opens a window only when the node references its ticket. Otherwise
				// editWindow stays null and the method returns at the null check below.
				if ("swft".equals(theTicket.TaskName())) 
				{ //Handle SWFT differently
					if ((bsTaskNode).hasReferencedTicketSpec()) {
						//Only allow when it's also referencing a different workflow
						ReferencedWorkflowSavedHandler handler = null;
						// Inside a task frame the referenced workflow opens as a task frame with
						// the current input data. Elsewhere it opens as a ticket frame.
						if (SwingUtilities.getWindowAncestor(getView()) instanceof TGFS_TSWFTTaskFrame)
						{
							boolean isShuttleEdition =	iMain.isShuttleMode();
							TGFS_TSWFTTaskFrame newWindow = new TGFS_TSWFTTaskFrame(null, true, iProxyProvider, isShuttleEdition);
							newWindow.Set(iMain.GetCurrJobFolder(), (BG_TFileInfo[])iMain.getDataInput().getInputDataCopy(), theTicket.Name(), theTicket);
							handler = new ReferencedWorkflowSavedHandler(newWindow, bsTaskNode);
							newWindow.AddPropertyChangeListener(handler);
							
							ArrayList<String> markTags = new ArrayList<String>();
							markTags.addAll(getAncestorMarkTags());
							markTags.addAll(getMarkTags());
							newWindow.getSWFTPanel().getHandler().setAncestorMarkTags(markTags);
							newWindow.getSWFTPanel().getModel().setSWFTModel(iSWFTModel);
							
							//When a launched task is known, also monitor it
							if (launchedTaskID != null) newWindow.monitorTask(launchedTaskID);
							editWindow = newWindow;
						}
						else
						{
							TGFS_TSWFTTicketFrame newWindow = new TGFS_TSWFTTicketFrame(iProxyProvider);
							newWindow.Set(iMain.GetCurrJobFolder(), theTicket.Name());
							handler = new ReferencedWorkflowSavedHandler(newWindow, bsTaskNode);
							newWindow.AddPropertyChangeListener(handler);
							
							ArrayList<String> markTags = new ArrayList<String>();
							markTags.addAll(getAncestorMarkTags());
							markTags.addAll(getMarkTags());
							newWindow.getSWFTPanel().getHandler().setAncestorMarkTags(markTags);
							newWindow.getSWFTPanel().getModel().setSWFTModel(iSWFTModel);
							editWindow = newWindow;
						}
						
						// The saved handler stays referenced from this set until the window
						// closes. The window handler below then removes both entries.
						iReferencedWorkflowSavedHandlers.add(handler);
						
						ReferencedWorkflowWindowHandler windowHandler = new ReferencedWorkflowWindowHandler(editWindow, handler);
						editWindow.addWindowListener(windowHandler);
						
						iReferencedWorkflowWindowHandlers.add(windowHandler);
					}
				}
				else {
					TGFS_TViewOptionsModel viewOptionsModel = new TGFS_TViewOptionsModel();
					viewOptionsModel.setOutputContextChangesAllowed(getPrivileges().areWorkflowStructureChangesAllowed());
					viewOptionsModel.setPersistedTicket(isPersistedTicket(bsTaskNode));
					viewOptionsModel.setReferencedTicket(((TGFS_TBSTaskNode)node).hasReferencedTicketSpec());
	
					boolean isShuttleEdition =	iMain.isShuttleMode();
					Window ancestorWindow = SwingUtilities.getWindowAncestor(getView());
					TGFS_TSWFTTicketDialog newWindow = new TGFS_TSWFTTicketDialog(ancestorWindow, iProxyProvider, iSWFTModel, viewOptionsModel, isShuttleEdition);
					
					newWindow.setWorkflowParameterCreator(this);
					newWindow.setJobParamsSupported(true);
					// For a referenced ticket the dialog confirms with a Save caption in
					// EDIT_REFERENCED_TICKET mode.
					if ((bsTaskNode).hasReferencedTicketSpec()) {
						newWindow.getYesButton().setText(Loc.translate("tgf.caption.SAVE"));
						newWindow.setMode(TGFS_TSWFTTicketDialog.Mode.EDIT_REFERENCED_TICKET);
					}
					
					BG_TJFRef currentBrowseFolder = iSWFTModel.GetJobFolder();
					BG_TFileInfo[] inputFiles = null;
					try { 
						BG_TFileInfo[] dataInputList = getTaskNodeInputs((TGFS_TBSTaskNode)node);
						if (dataInputList != null)
							inputFiles = dataInputList;
					}
					catch (Throwable th) {
						th.printStackTrace();
					}
					
					newWindow.Set(currentBrowseFolder, theTicket, bsTaskNode.getName(), inputFiles);
					newWindow.pack();
					
					String[] fileTypes = new String[1];
					fileTypes[0] = "*";
					newWindow.SetFileTypes(fileTypes);
					
					newWindow.AddPropertyChangeListner(new BSTaskNodeTicketSavedHandler(newWindow, ((TGFS_TBSTaskNode)node)));
					editWindow = newWindow;
				}
				
				if (editWindow == null) {
					return;
				}
				
				// Only non-swft windows are placed relative to the view.
				if (!"swft".equals(theTicket.TaskName())) {
					BG_TSwingUtilities.setWindowLocationRelativeTo(editWindow, getView());
				}
				
				// Add node name into title
				String ticketWindowTitle = Loc.translate("tgf.bswfedit.editticof") + " " + bsTaskNode.getName();
				if ((bsTaskNode).hasReferencedTicketSpec()) {
					ticketWindowTitle = ticketWindowTitle + " (" + Loc.translate("tgf.bswfedit.refto") + " " + bsTaskNode.getTicket().ShortName() + ")";
				}
				
				// The title is applied only to JDialog and JFrame windows.
				if (editWindow instanceof JDialog) ((JDialog)editWindow).setTitle(ticketWindowTitle);
				else if (editWindow instanceof JFrame) ((JFrame)editWindow).setTitle(ticketWindowTitle);
				
				editWindow.setVisible(true);
				putVisibleParamWindow(bsTaskNode, editWindow);
				
				// Clears the one-window-per-node entry when the window closes, so the next edit
				// opens a fresh window.
				editWindow.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						removeVisibleParamWindow(bsTaskNode);
						
					}
				});
				return;
			}
			finally
			{
				BGUtilities.setGlobalBusyOff(getView());
			}
		}
		else if (isWFNode(node) && "wfconstruct-markedtokenselector".equals(((WFE_TWFNode)node).getType())) {
			//For Marked Tags, pass the ancestor's mark tags in COnfiguration View properties
			node.putClientProperty("workflowAncestorMarkTags", getAncestorMarkTags());
		}
		
		super.handleEditNode(node);
	}
	
	@Override
	protected void fireUndoableEditEvent(UndoableEditEvent evt) {
		super.fireUndoableEditEvent(evt);
	}
	
	protected void fireEditWFNodeEvent(EditWFNodeEvent evt)
	{
		Object[] listeners = mListeners.getListenerList();

		// EventListenerList stores (class, listener) pairs in one flat array. Stepping back by 2
		// from the end notifies listeners in reverse registration order. Consuming the event does
		// not stop the loop, so later listeners are still called.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == EditWFNodeListener.class) {
				((EditWFNodeListener) listeners[i + 1]).editWFNode(evt);
			}
		}
	} 
	
	
	protected void fireTaskRelaunchedEvent(TaskRelaunchedEvent evt)
	{
		Object[] listeners = mListeners.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TaskRelaunchedListener.class) {
				((TaskRelaunchedListener) listeners[i + 1]).taskRelaunched(evt);
			}
		}
	}
	
	protected boolean isDragAcceptable(Transferable transferable, Point dropLocation)
	{
		DataFlavor ticketFlavor = new DataFlavor(AT_TTicket.class,null);
		DataFlavor ticketProxyFlavor = new DataFlavor(TGFS_ITicketProxy.class, null);
		// Both the ticket flavor and the ticket-proxy flavor are required. A transfer offering
		// only one of them is refused.
		if ( !transferable.isDataFlavorSupported(ticketFlavor) || !transferable.isDataFlavorSupported(ticketProxyFlavor))
		{
			return false;
		}
		try 
		{
			TGFS_ITicketProxy[] ticketProxies = (TGFS_ITicketProxy[])transferable.getTransferData(ticketProxyFlavor);
			
			for (TGFS_ITicketProxy ticketProxy : ticketProxies)
			{
				// For a ticket that is not an application and is excluded from SWFT, only a single
				// chain is accepted, and only at the top of the scene.
				if (WFE_TApplicationHandler.getApplication(ticketProxy.getID()) == null && TGFS_TActions.isSWFTExcluded(ticketProxy.getTask().getID()))
				{
					// Dropping of a chain must be on the top of the scene, so that it's not confused with dropping on a node.
					// Only a single chain is accepted in the drop transfer
					if (ticketProxies.length > 1)
					{
						return false;
					}
					else if (!ticketProxy.isChain())
					{
						return false;
					}
					
					Rectangle viewRect = getView().getVisibleRect();
					Point convertLocation = convertSceneToView(dropLocation);
					// The top band is the first 100 pixels of the visible area. For a visible y of
					// 200, only drops with a view y below 300 are accepted.
					boolean isDroppingAtTopOfScene = convertLocation.y < viewRect.y+100;
					if (!isDroppingAtTopOfScene)
					{
						// The chain is still announced as an accepted drag, so the top drop region
						// appears and shows where it may be dropped.
						notifyAcceptDrag(transferable, 0, dropLocation);
						return false;
					}
				}
				BG_TJFRef currentBrowseFolder = iSWFTModel.GetJobFolder();
				String ticketJobFolderJID = TGFS_TTicket.JobFolderFromTicketName(ticketProxy.getID());

				//Drag & drop isn't allowed between different job-folders
				// -> the shuttle can browse multiple job-folders, but the dropping/piping should be done into the same jobfolder
				if ( (currentBrowseFolder != null) && (ticketJobFolderJID != null) && !currentBrowseFolder.GetJID().equals(ticketJobFolderJID))
				{
					return false;
				}
			}
		}
		catch (Throwable t)
		{
			//do not accept the given data
			t.printStackTrace();
			return false;
		}
		return true;
	}

	protected void notifyAcceptDrag(Transferable transferable, int x, Point point)
	{
		//Bring parent window to front
		Window parent = SwingUtilities.getWindowAncestor(getView());
		KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		Window focusedWindow = kfm.getFocusedWindow();
		boolean ownedByActiveWindow = false;
		if (focusedWindow != null){
			Window owner = focusedWindow.getOwner();
			// Walks the owner chain of the focused window. If the parent owns it, for example
			// through an open dialog, the parent is not raised above it. A focused parent itself
			// is still raised.
			while(owner != null && !ownedByActiveWindow) {
				if (owner == parent) {
					ownedByActiveWindow = true;
				}
				owner = owner.getOwner();
			}
		}
		if (!ownedByActiveWindow) parent.toFront();
		
		DataFlavor ticketProxyFlavor = new DataFlavor(TGFS_ITicketProxy.class, null);
		// Whether a chain is being dragged is worked out once per drag and cached. notifyDragExit
		// resets it to null for the next drag.
		if (iDraggingChain == null)
		{
			iDraggingChain = false; 
			if (transferable.isDataFlavorSupported(ticketProxyFlavor))
			{
				try {
					TGFS_ITicketProxy[] ticketProxies = (TGFS_ITicketProxy[])transferable.getTransferData(ticketProxyFlavor);
					// Only a single proxy that is not an application can count as a chain.
					// Anything else, or a failed read, leaves it false.
					if ( (ticketProxies.length == 1) && (WFE_TApplicationHandler.getApplication(ticketProxies[0].getID()) == null) )
					{
						iDraggingChain = ticketProxies[0].isChain();
					}
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		}
		
		//Show drop region on top for chain creation to be graphically visible
		if (iDraggingChain && !iChainConversionDropRegionVisible)
		{
			getView().add(iChainConversionDropRegion);
			getView().revalidate();
			
			Rectangle viewRect = getView().getVisibleRect();
			// The region covers the same 100-pixel top band that isDragAcceptable accepts chains
			// in.
			iChainConversionDropRegion.setBounds(new Rectangle(viewRect.x, viewRect.y, viewRect.width, 100));
			repaint();
			
			iChainConversionDropRegionVisible = true;
		}
	}
	
	protected void notifyAcceptDrop(Transferable transferable, int x, Point point)
	{
	}

	protected void notifyDragExit()
	{
		iDraggingChain = null;
		
		//hide drop region on top of scene for chain creation
		if (iChainConversionDropRegionVisible)
		{
			getView().remove(iChainConversionDropRegion);
			getView().revalidate();
			repaint();
			iChainConversionDropRegionVisible = false;
		}
	}

	protected void notifyDropAccepted(WFE_TWFNode[] nodes)
	{
		//A converted chain was dropped: give the dropped nodes unique names based on the name of the first node
		if ( iChainConverted && nodes.length > 0 )
		{
			String originalName = nodes[0].getName(); 
			// Every dropped node is renamed to ":" first, so that none of them still holds a name
			// that the unique-name lookup in the next loop has to avoid. All names derive from the
			// first node's original name.
			for (WFE_TWFNode node : nodes) node.setName(":"); 
			for (WFE_TWFNode node : nodes) node.setName(getUniqueWFNodeName(originalName)); 
		}
		// Reset after every drop, so later drops keep their names.
		iChainConverted = false;
		
		// Hides the drop region and clears the cached drag state once the drop is done.
		notifyDragExit();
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
                        String workflowCanvasID = (String) iTaskMonitor.getTaskStatus(iTaskMonitor.getTaskIDs().get(0)).getTaskInfo().get("CanvasId");
                        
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
                        String workflowCanvasID = (String) iTaskMonitor.getTaskStatus(iTaskMonitor.getTaskIDs().get(0)).getTaskInfo().get("CanvasId");
                        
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
        return iProxyProvider.getResource(WM_TProxy.class);
    }

    public TM_TProxy getTMProxy() throws Exception
    {
        return iProxyProvider.getResource(TM_TProxy.class);
    }

    public CFS_TProxy getCFSProxy() throws Exception
    {
        return iProxyProvider.getResource(CFS_TProxy.class);
    }

    public J_TProxy getJobProxy() throws Exception
    {
        return iProxyProvider.getResource(J_TProxy.class);
    }

    public TD_TProxy getTDProxy() throws Exception
    {
        return iProxyProvider.getResource(TD_TProxy.class);
    }
    
    public HIS_TProxy getHISProxy() throws Exception
    {
        // Without the history license this returns null instead of a proxy. Callers must handle
        // null.
        if (!sHasHistoryLicense)
        { return null; }
        
        return iProxyProvider.getResource(HIS_TProxy.class);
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
            return iProxyProvider.getResource(TM_IEventConsumer.class);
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
            return iProxyProvider.getResource(PL_TViewerHandler.class);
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
                        if (lSAppl == null || lTAppl == null)
                        {
                            continue;
                        }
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
	
   /**
    * Lets a listener mark an edit request as handled through consume().
    *
   * Announces that a node is about to be edited. A listener calls consume() to claim it; the flag
   * starts false and cannot be cleared.
    */
	public static class EditWFNodeEvent extends EventObject
	{
		private static final long serialVersionUID = 1L;
		private WFE_TWFNode mNode;
		private boolean mConsumed = false;
		
		public EditWFNodeEvent(Object source, WFE_TWFNode node)
		{
			super(source);
			mNode = node;
		}
		
		public WFE_TWFNode getWFNode()
		{
			return mNode;
		}
		
		public boolean isConsumed()
		{
			return mConsumed;
		}
		
		public void consume()
		{
			mConsumed = true;
		}
}

   // ***************************************************************************
   //
   //   Class workflow edit handlers
   //
   // ***************************************************************************

   private class CachedTicketLoader implements AT_TTicketUtilities.TicketLoader
      {
      private SoftReference<Map<String, AT_TTicket>> mLoadedTickets;
      private SoftReference<Map<String, AT_TTicket>> mLoadedTaskTickets;

      public AT_TTicket loadTicket(String pTaskID)
         {
         //The cache itself is held by a SoftReference and
         //can be cleared by the GC at any time.
         Map<String, AT_TTicket> tickets = (mLoadedTickets == null) ? null : mLoadedTickets.get();
         if (tickets == null)
            {
            tickets = new HashMap<String, AT_TTicket>();
            mLoadedTickets = new SoftReference<Map<String, AT_TTicket>>(tickets);
            }

         // A failed load prints the error and returns null without caching. A null ticket is never
         // returned from the cache, so the next call loads again.
         AT_TTicket ticket = tickets.get(pTaskID);
         if (ticket == null)
            {
            try
               {
               ticket = TGFS_TBSTaskNode.loadTicket(pTaskID, iMain.GetCurrJobFolderJID());
               tickets.put(pTaskID, ticket);
               }
            catch (Throwable t)
               {
               t.printStackTrace();
               }
            }
         return ticket;
         }

      public AT_TTicket loadTaskTicket(String[] pTaskFullPath)
         {
         if (pTaskFullPath.length > 0) // non-empty task path, the first entry is used as the task ID
            {
            try
               {
               //The cache itself is held by a SoftReference and
               //can be cleared by the GC at any time.
               Map<String, AT_TTicket> tickets = (mLoadedTaskTickets == null) ? null : mLoadedTaskTickets.get();
               if (tickets == null)
                  {
                  tickets = new HashMap<String, AT_TTicket>();
                  mLoadedTaskTickets = new SoftReference<Map<String, AT_TTicket>>(tickets);
                  }

               String lTaskID = pTaskFullPath[0];
               AT_TTicket ticket = tickets.get(lTaskID);
               if (ticket == null)
                  {
                  ticket = getTMProxy().GetTaskTicket(lTaskID);
                  tickets.put(lTaskID, ticket);
                  }
               return ticket;
               }
            catch (Throwable t)
               {
               t.printStackTrace();
               }
            }
         return null;
         }
      }

   private class WorkflowParametersReader implements AT_TTicketUtilities.Reader
      {
      private TGFS_TSWFTParametersModel mModel;
      private ArrayList<TGFS_TSWFTParameter> mEditedParameters;
      private Hashtable<String, Object> mPublicParameters;

      public WorkflowParametersReader(
         TGFS_TSWFTParametersModel pModel,
         ArrayList<TGFS_TSWFTParameter> pEditedParameters,
         Hashtable<String, Object> pPublicParameters)
         {
         mModel = pModel;
         mEditedParameters = pEditedParameters;
         mPublicParameters = pPublicParameters;
         }

      public void read(AT_TTicketUtilities.WorkflowInfo pInfo)
         {
         // Every workflow carrying "WorkFlowParameters" adds its entries to the model. An absent
         // "WorkFlowParametersFromXML" flag counts as false.
         Hashtable lWorkflowParameters = (Hashtable)pInfo.getTicket().Parameters().get("WorkFlowParameters");
         if (lWorkflowParameters != null)
            {
            Boolean bParamsFromXml = (Boolean)pInfo.getTicket().Parameters().get("WorkFlowParametersFromXML");
            for (Map.Entry<String, String> e : (Set<Map.Entry<String, String>>)lWorkflowParameters.entrySet())
               {
               // The edit value is filled in only inside a referenced workflow or its descendants.
               String editValue = (pInfo.isReference() || pInfo.isDescendantOfReference()) ? e.getValue() : null;
               TGFS_TSWFTParameter param = new TGFS_TSWFTParameter(
                  pInfo.getIDPath(),
                  pInfo.getNamePath(),
                  e.getKey(),
                  e.getValue(),
                  editValue,
                  (bParamsFromXml != null) ? bParamsFromXml.booleanValue() : false);
               mModel.addParameter(param);
               }
            }

         // Edited and public parameters are collected only at the reference itself, not at its
         // descendants.
         if (pInfo.isReference())
            {
            //collect edited parameters
            for (Map pEditedParam : (Collection<Map>)(Collection)pInfo.getEditedParameters())
               {
               String editID = ((String)pEditedParam.get("workflowpath"));
               String editName = (String)pEditedParam.get("workflowname");
               String paramName = (String)pEditedParam.get("name");
               String paramValue = (String)pEditedParam.get("value");

               TGFS_TSWFTParameter param = new TGFS_TSWFTParameter(editID, editName, paramName, paramValue, paramValue);
               mEditedParameters.add(param);
               }
            //find the public parameters that play a role in the launched workflow...
            Set<String> parameterNames = (Set<String>)(Set)pInfo.getPublicParameters().keySet();
            for (String paramName : parameterNames)
               {
               if (paramName.contains("WorkFlowParameters"))
                  {
                  // Maps a public parameter key to an ID path. For example, with ID path "a/b",
                  // the key "SWFTResource[WorkFlowParameters/Foo][AT_TTicket]" becomes "a/b/Foo".
                  String taskID = pInfo.getIDPath() + "/";
                  String newName = paramName.replace("SWFTResource" + "[", "").
                                             replace("][AT_TTicket]", "");
                  newName = newName.replace("WorkFlowParameters" + "/", "");
                  taskID += newName;
                  mPublicParameters.put(taskID, pInfo.getPublicParameters().get(paramName));
                  }
               }
            }
         }
      }

   private class WorkflowParametersEditor implements AT_TTicketUtilities.Editor
      {
      private ArrayList<TGFS_TSWFTParameter> mCopiedWorkflowParameters = new ArrayList<TGFS_TSWFTParameter>();
      private ArrayList<TGFS_TSWFTParameter> mReferencedWorkflowParameters = new ArrayList<TGFS_TSWFTParameter>();

      /**
       * Referenced parameters are kept apart from copied ones. Only copied ones are applied,
       * because referenced workflows are not edited.
       */
      public WorkflowParametersEditor(TGFS_TSWFTParameter[] pParamList)
         {
         for (TGFS_TSWFTParameter param : pParamList)
            {
            if (param.isReferenced())
               {
               mReferencedWorkflowParameters.add(param);
               }
            else
               {
               mCopiedWorkflowParameters.add(param);
               }
            }
         };

      public void editCopiedWorkflow(AT_TTicketUtilities.WorkflowEdit pEdit)
         {
         boolean bTicketDirty = false;
         // Iterates over a snapshot because applied parameters are removed from the field. This
         // also means each parameter is applied to at most one workflow across all edits.
         ArrayList<TGFS_TSWFTParameter> copy = new ArrayList<TGFS_TSWFTParameter>(mCopiedWorkflowParameters);
         for (TGFS_TSWFTParameter param : copy)
            {
            if (pEdit.getIDPath().equals(param.getWorkflowPath()))
               {
               Hashtable lWorkflowParameters = (Hashtable)pEdit.getTicket().Parameters().get("WorkFlowParameters");
               bTicketDirty |= processWorkflowParameter(lWorkflowParameters, param, "edit");

               mCopiedWorkflowParameters.remove(param);
               }
            }
         // The ticket is marked edited only if at least one parameter change reported a
         // modification.
         pEdit.setTicketEdited(bTicketDirty);
         }

      public void editReferencedWorkflow(AT_TTicketUtilities.WorkflowEdit pEdit)
         {
         // referenced workflows are not edited
         }

      public String domDocumentToString(org.w3c.dom.Document pDocument) throws IOException
         {
         // Converts the DOM through JDOM and writes it with the default XMLOutputter format.
         Document jdomDocument = new DOMBuilder().build(pDocument);
         XMLOutputter xmlOut = new XMLOutputter();
         StringWriter outputBuffer = new StringWriter();
         xmlOut.output(jdomDocument, outputBuffer);

         return outputBuffer.toString();
         }
      }

   private class NodeFactory implements WFE_IWFNodeFactory
      {
      public WFE_TWFNode createWFNode(String pType, org.jdom.Element pXML, org.jdom.Element pScratchPadXML, boolean pMultiDocXProxyInput)
         {
         WFE_TWFNode retval = null;

         // Multi-document proxy input yields null for start states, so no extra start node is
         // created.
         if (pMultiDocXProxyInput && "start-state".equals(pType))
            {
            // don't add additional start nodes
            retval = null;
            }
         else
            {
            try
               {
               if ("bstask".equals(pType))
                  {
                  // A "bstask" created this way has no ticket yet, so no context actions or ID
                  // base are set here.
                  retval = createBSTaskNode(null, false);
                  }
               else
                  {
                  WFE_TApplication app = WFE_TApplicationHandler.getApplication(pType);
                  if (app != null)
                     {
                     retval = createWFNode(app);
                     }
                  }
               }
            catch (Throwable t)
               {
               t.printStackTrace();
               }
            }

         return retval;
         }

      public WFE_TWFNode[] createWFNodes(Transferable pTransferable, int pDropAction, Point pLocation)
         {
         // Only a transfer of exactly one proxy is unrolled. Several proxies are left to the
         // ticket-flavor handling.
         DataFlavor swftProxyFlavor = new DataFlavor(TGFS_ITicketProxy.class, null);
         if (pTransferable.isDataFlavorSupported(swftProxyFlavor))
            {
            try
               {
               TGFS_ITicketProxy[] proxies = (TGFS_ITicketProxy[])pTransferable.getTransferData(swftProxyFlavor);
               if (proxies.length == 1)
                  {
                  String taskID = proxies[0].getID();
                  WFE_TApplication app = WFE_TApplicationHandler.getApplication(taskID);
                  Rectangle visibleRect = getView().getVisibleRect();
                  Point viewPoint = convertSceneToView(pLocation);
                  // A drop within 100 pixels of the top of the visible area unrolls a chain into
                  // one node per step. For example, with visibleRect.y = 300, a drop at view y 350
                  // unrolls and one at y 420 does not. Otherwise the drop falls through to the
                  // ticket flavor below.
                  boolean chainTransfer = (viewPoint.y < (visibleRect.y + 100));

                  // A null application means the ID is not an application type, so it is treated
                  // as a task ticket.
                  if ((app == null) && proxies[0].isChain() && chainTransfer)
                     {
                     AT_TTicket ticket = TGFS_TBSTaskNode.loadTicket(taskID, iMain.GetCurrJobFolderJID());
                     Collection<AT_TTicket> tickets = extractTicketsFromChain(ticket);
                     ArrayList<WFE_TWFNode> nodes = new ArrayList<WFE_TWFNode>(tickets.size());
                     ArrayList<Object[]> excludedNodes = new ArrayList<Object[]>(tickets.size());
                     int stepNr = 0;
                     for (AT_TTicket t : tickets)
                        {
                        TGFS_TBSTaskNode node = createBSTaskNode(t, false);
                        if (null != node)
                           {
                           nodes.add(node);

                           if (node.isSWFTExcluded())
                              {
                              // Step numbers shown in the warning are one-based and follow chain
                              // order.
                              excludedNodes.add(new Object[] {stepNr + 1, node});
                              }

                           // Steps are laid out left to right, each shifted by ten grid widths.
                           // With a grid width of 8, step 0 lands at x - 20, step 1 at x + 60 and
                           // step 2 at x + 140, all at y - 20.
                           Point nodePlace = new Point(pLocation.x - 20 + (stepNr * WFE_TGridWidget.GRID_SIZE.width
                              * 10), pLocation.y - 20);
                           if (isSnapToGridEnabled())
                              {
                              nodePlace = WFE_TSceneUtils.snapNodeToGrid(nodePlace);
                              }
                           node.setPreferredLocation(nodePlace);
                           }
                        // Counted for every ticket, so step numbers and offsets keep matching the
                        // ticket's position in the chain.
                        stepNr++;
                        }

                     // Set whenever a chain is unrolled, whether or not any step was excluded.
                     iChainConverted = true;
                     if (excludedNodes.size() > 0)
                        {
                        BG_TAlertDialog unchainDialog;
                        // The alert is owned by the window that holds the view when there is one.
                        // Being modal, it blocks the drop until dismissed.
                        Window win = SwingUtilities.getWindowAncestor(getView());
                        if (win instanceof Frame)
                           {
                           unchainDialog = new BG_TAlertDialog((Frame)win);
                           }
                        else if (win instanceof Dialog)
                           {
                           unchainDialog = new BG_TAlertDialog(win);
                           }
                        else
                           {
                           unchainDialog = new BG_TAlertDialog((Frame)null);
                           }
                        unchainDialog.setIcon(UIManager.getIcon("OptionPane.warningIcon")); //$NON-NLS-1$
                        unchainDialog.setMessage(Loc.translate("tgf.bswfedit.unchain.alertmessage"));
                        unchainDialog.setInfo(Loc.translate("tgf.bswfedit.unchain.alertinfo"));
                        unchainDialog.getYesButton().setVisible(true);
                        unchainDialog.setOptionalContent(new SWFTExcludedWarningPanel(excludedNodes));
                        unchainDialog.pack();
                        unchainDialog.setLocationRelativeTo(null);
                        unchainDialog.setModal(true);
                        unchainDialog.setVisible(true);
                        }

                     // Returning here means a chain drop never also goes through the ticket-flavor
                     // path. Only an exception while unrolling lets it fall through.
                     return nodes.toArray(new TGFS_TBSTaskNode[nodes.size()]);
                     }
                  }
               }
            catch (Throwable t)
               {
               t.printStackTrace();
               }
            }

         List<WFE_TWFNode> nodes = null;

         DataFlavor ticketFlavor = new DataFlavor(AT_TTicket.class, null);
         if (pTransferable.isDataFlavorSupported(ticketFlavor))
            {
            try
               {
               String[] ids = (String[])pTransferable.getTransferData(ticketFlavor);
               nodes = new ArrayList<WFE_TWFNode>(ids.length);
               for (String id : ids)
                  {
                  String type = null;
                  WFE_TWFNode node = null;

                  WFE_TApplication app = WFE_TApplicationHandler.getApplication(id);
                  if (app == null)
                     {
                     type = "bstask";
                     // A link drop (ACTION_LINK) creates the task node with ticket spec context 1,
                     // and any other drop action with 0.
                     node = createBSTaskNode(TGFS_TBSTaskNode.loadTicket(id, iMain.GetCurrJobFolderJID()), pDropAction
                        == DnDConstants.ACTION_LINK);
                     }
                  else
                     {
                     type = id;
                     node = createWFNode(app);
                     }

                  if (node != null)
                     {
                     nodes.add(node);
                     if (("wfconstruct-tokenmarker".equals(type) || ("wfconstruct-markedtokenselector".equals(type))))
                        {
                        // generate and assign  unused tag
                        ArrayList<WFE_TWFNode> tmNodes = getWFNodes("wfconstruct-tokenmarker");
                        ArrayList<WFE_TWFNode> mtNodes = getWFNodes("wfconstruct-markedtokenselector");
                        HashSet<String> mTags = new HashSet<String>(tmNodes.size());
                        HashSet<String> sTags = new HashSet<String>(mtNodes.size());
                        for (WFE_TWFNode tmNode : tmNodes)
                           {
                           mTags.add(tmNode.getTag());
                           }
                        for (WFE_TWFNode mtNode : mtNodes)
                           {
                           sTags.add(mtNode.getTag());
                           }
                        if ("wfconstruct-tokenmarker".equals(type))
                           {
                           // Keeps the tags used by selectors that no marker uses yet. The new
                           // marker takes the alphabetically first of them. For example, markers
                           // {A} and selectors {A, B, C} give the new marker "B".
                           sTags.removeAll(mTags); // so only available tags are left
                           if (sTags.size() > 0)
                              {
                              ArrayList<String> tagList = new ArrayList<String>(sTags);
                              Collections.sort(tagList);
                              node.setTag(tagList.get(0));
                              }
                           else
                              {
                              // No selector is waiting for a marker, so a tag unique among the
                              // existing markers is generated.
                              node.setTag(getUniqueTag(Loc.translate("wfedit.tag"), tmNodes));
                              }
                           }
                        else
                           {
                           // The mirror case: the new selector pairs with the first marker tag
                           // that no selector uses yet.
                           mTags.removeAll(sTags); // so only available tags are left
                           if (mTags.size() > 0)
                              {
                              ArrayList<String> tagList = new ArrayList<String>(mTags);
                              Collections.sort(tagList);
                              node.setTag(tagList.get(0));
                              }
                           else
                              {
                              node.setTag(getUniqueTag(Loc.translate("wfedit.tag"), mtNodes));
                              }
                           }
                        }
                     }
                  }
               }
            catch (Throwable t)
               {
               t.printStackTrace();
               }
            }

         // A missing or unreadable ticket flavor yields an empty array rather than null.
         if (nodes == null)
            {
            nodes = Collections.emptyList();
            }

         for (WFE_TWFNode n : nodes)
            {
            // Every dropped node gets the same spot, 20 pixels up and left of the drop point,
            // snapped to the grid when snapping is on.
            Point nodePlace = new Point(pLocation.x - 20, pLocation.y - 20);
            if (isSnapToGridEnabled())
               {
               nodePlace = WFE_TSceneUtils.snapNodeToGrid(nodePlace);
               }
            n.setPreferredLocation(nodePlace);
            }

         return nodes.toArray(new WFE_TWFNode[nodes.size()]);
         }

      public Point getDefaultPreferredLocation(String pType, Rectangle pVisibleRect, Rectangle pRelLocBox)
         {
         Point loc = new Point();
         // default to centering in the visible rectangle
         loc.x = pVisibleRect.x + pVisibleRect.width / 2 - pRelLocBox.width / 2;
         loc.y = pVisibleRect.y + pVisibleRect.height / 2 - pRelLocBox.height / 2;

         if ("start-state".equals(pType))
            {
            // The start node sits 50 pixels in from the left edge. An end node in the same
            // 800-wide rect with a 100-wide box goes to x = 650.
            loc.x = pVisibleRect.x + 50;
            }
         else if ("end-state".equals(pType))
            {
            loc.x = pVisibleRect.x + pVisibleRect.width - pRelLocBox.width - 50;
            }

         return loc;
         }

      public WFE_TWFNode createImplicitEndError()
         {
         WFE_TWFNode node = null;
         try
            {
            // If "errorcontinue" has no application, createWFNode throws. The error is printed,
            // null is returned and iImplicitEndError keeps its previous value.
            node = createWFNode(WFE_TApplicationHandler.getApplication("errorcontinue"));
            node.setName("");
            iImplicitEndError = node;
            }
         catch (Throwable t)
            {
            t.printStackTrace();
            }

         return node;
         }

      private WFE_TWFNode createWFNode(WFE_TApplication pApp) throws Throwable
         {
         // Prefers a public constructor taking exactly one PL_TProxyProvider and falls back to the
         // no-argument constructor. If neither exists, the exception goes to the caller's catch.
         Class nodeCls = Class.forName(pApp.getWFNodeClassName());
         WFE_TWFNode node = null;

         for (Constructor c : nodeCls.getConstructors())
            {
            Class[] parTypes = c.getParameterTypes();
            if ((parTypes.length == 1) && (parTypes[0].equals(PL_TProxyProvider.class)))
               {
               node = (WFE_TWFNode)c.newInstance(iProxyProvider);
               break;
               }
            }
         if (node == null)
            {
            node = (WFE_TWFNode)nodeCls.newInstance();
            }

         if (node != null)
            {
            node.setType(pApp.getType());
            node.setIDBase(pApp.getType());
            node.setImage(pApp.getIcon().getImage());
            node.setToolTipText(pApp.getLocalizedName());
            node.setName(pApp.getLocalizedName());

            // Every output channel shares the handler's feedback popup menu and open-file action.
            // createBSTaskNode repeats this for task nodes.
            List<WFE_TOutputChannel> ochs = (List<WFE_TOutputChannel>)(List)node.getOutputChannels();
            for (WFE_TOutputChannel och : ochs)
               {
               och.setFeedbackPopupMenu(iFeedbackPopupMenu);
               och.setFeedbackAction(iOpenFileAction);
               }

            setContextActionsFor(node);
            }

         return node;
         }

      private TGFS_TBSTaskNode createBSTaskNode(AT_TTicket pTicket, boolean pTicketSpecContext)
         {
         TGFS_TBSTaskNode node = new TGFS_TBSTaskNode();
         node.setJobContext(iMain.GetCurrJobFolder());
         node.setProxyProvider(iProxyProvider);
         node.setSWFTModel(iSWFTModel);
         if (pTicket != null)
            {
            // Ticket-specific setup, including context actions and the ID base from the task name,
            // only runs when a ticket is given.
            node.setTicketSpecContext(pTicketSpecContext ? 1 : 0);
            node.setTicket(pTicket);
            setContextActionsFor(node);
            node.setIDBase(pTicket.TaskName());
            }

         List<WFE_TOutputChannel> ochs = (List<WFE_TOutputChannel>)(List)node.getOutputChannels();
         for (WFE_TOutputChannel och : ochs)
            {
            och.setFeedbackPopupMenu(iFeedbackPopupMenu);
            och.setFeedbackAction(iOpenFileAction);
            }

         return node;
         }

      /**
       * Walks NextStep until it returns null and collects every step first, before any chain link
       * is cleared. The starting ticket is always included, so it must not be null.
       */
      private Collection<AT_TTicket> extractTicketsFromChain(AT_TTicket pTicket)
         {
         ArrayList<AT_TTicket> result = new ArrayList<AT_TTicket>();
         AT_TTicket sweep = pTicket;
         do
            {
            result.add(sweep);
            sweep = TGFS_TTicket.NextStep(sweep);
            }
         while (sweep != null);

         for (AT_TTicket t : result)
            {
            // If the following step is an "ipltask", that following ticket loses its chain link.
            // Otherwise this ticket's own link is cleared.
            AT_TTicket nt = TGFS_TTicket.NextStep(t);
            if ((nt != null) && "ipltask".equals(nt.TaskName()))
               {
               nt.SetTicketChain(null);
               }
            else
               {
               t.SetTicketChain(null);
               }
            }

         return result;
         }
      }

   private class ParameterPanelFactory extends WFE_TDefaultParamPanelFactory
      {

      @Override
      public WFE_TAbstractParamPanel createParamPanel(WFE_TWFNode pNode)
         {
         // Only business-system panels get the proxy provider, options model and this handler as
         // their parameter creator. Other panels are returned unchanged.
         WFE_TAbstractParamPanel retval = super.createParamPanel(pNode);

            // Only BS parameter panels receive the proxy provider, the SWFT model and this handler
            // as parameter creator. Other panels are returned as the base factory built them.
         if (retval instanceof WFE_TBSAbstractParamPanel)
            {
            WFE_TBSAbstractParamPanel bsppp = (WFE_TBSAbstractParamPanel)retval;
            bsppp.setProxyProvider(iProxyProvider);
            bsppp.setSWFTModel(iSWFTModel);
            bsppp.setWorkflowParameterCreator(TGFS_TSWFTHandler.this);
            }

         return retval;
         }
}
	
   /**
    * Carries the ID of the task that was relaunched.
    *
   * Reports the ID of the task created by a relaunch. The source is the workflow handler.
    *
   * Carries the ID of the relaunched task as given; it is not checked.
    */
	public static class TaskRelaunchedEvent extends EventObject
	{
		private String mTaskID;
		
		public TaskRelaunchedEvent(Object source, String taskID)
		{
			super(source);
			mTaskID = taskID;
		}
		
		public String getTaskID()
		{
			return mTaskID;
		}
}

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
            WFE_TOutputChannel channel = iter.next();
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
                resource = iter.next();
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
            nodes = iType2WFNodes.get(aType);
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
        return compatible.toArray(new WFE_TWFNode[compatible.size()]);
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
    /**
     * Stores a workflow definition in the ticket of a workflow task node, gzipped unless
     * "swft.wfdef.gzip" says otherwise (as the parameter edits above do).
     */
    public void updateWorkflowDefinition(TGFS_TBSTaskNode aNode, String aXML) throws IOException {
        if (BGUtilities.GetInteger("swft.wfdef.gzip", 1) == 1) {
            try {
                aNode.getTicket().putParameterZipped("WorkFlowDefinition", aXML.getBytes("UTF-8"));
                return;
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
        aNode.getTicket().Parameters().put("WorkFlowDefinition", aXML);
    }

    /**
     * Removes a public parameter from the ticket of a task node: the node gets a copy of its ticket
     * without the parameter (a group left empty goes too), so its public parameters are updated
     * as for any ticket change. With aUndoable the change is sent as an undoable ticket edit.
     */
    public void removePublicParameter(TGFS_TBSTaskNode aNode, AT_TPublicParameter aParameter, boolean aUndoable) {
        AT_TTicket oldTicket = aNode.getTicket();
        AT_TTicket newTicket = new AT_TTicket(oldTicket, true);
        Vector<AT_TPublicParameterGroup> groups = new Vector<AT_TPublicParameterGroup>();
        for (AT_TPublicParameterGroup group : oldTicket.PublicParameters()) {
            Vector<?> children = new Vector<Object>(group.getChildren());
            if (!children.remove(aParameter)) {
                groups.add(group);
            } else if (!children.isEmpty()) {
                AT_TPublicParameterGroup newGroup = new AT_TPublicParameterGroup(group.getName(), children);
                newGroup.setVisibleIfPredicate(group.getVisibleIfPredicate());
                newGroup.setEnabledIfPredicate(group.getEnabledIfPredicate());
                groups.add(newGroup);
            }
        }
        newTicket.SetPublicParameters(groups);
        int context = aNode.getTicketSpecContext();
        aNode.setTicket(newTicket, false, getPrivileges().areWorkflowStructureChangesAllowed());
        if (aUndoable) {
            ChangeTicketEdit edit = new ChangeTicketEdit(aNode, oldTicket, newTicket, context, context, new ArrayList<DeleteTransitionEdit>());
            fireUndoableEditEvent(new UndoableEditEvent(aNode, edit));
        }
        notifyWFNodeUpdated(aNode);
    }

    static TGFS_TSWFTHandler createInstance(TGFS_TMain aMain, TGFS_TBSTaskNode aTaskNode) {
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
                    TGFS_TBSTaskNode childNode = iter.next();
                    if (childNode.hasCopiedTicketSpec()) {
                        TGFS_TSWFTHandler childHandler = createInstance(((TGFS_TSWFTHandler)obj[0]).iMain, childNode);
                        if (childHandler != null) {
                            models.add(childHandler);
                            modelIDs.add(obj[1]+"/"+childNode.getID());
                            modelNames.add(obj[2]+"/"+childNode.getName());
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
                        flowModel.newOptions(null);
                        if (!flowModel.OKToLaunch()) {
                            nodes.add(taskNode);
                            // nodes and errors are parallel lists. A null error means OKToLaunch
                            // returned false without an exception.
                            errors.add(null);
                        }
                    }
                    catch (Exception e) {
                        Exception ex = e;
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
                Loc.translate("tgf.bswfedit.valid.unreachable", node.getName())));
        }

        //invalid references and their errors
        nodesIter = taskNodes.iterator();
        while (nodesIter.hasNext()) {
            TGFS_TBSTaskNode node = (TGFS_TBSTaskNode)nodesIter.next();
            String msg = Loc.translate("tgf.bswfedit.valid.broken", node.getName(), TGFS_TTicket.ShortTicketName(node.getBrokenReferenceSpec()));
            aWarningsModel.addWarning(TGFS_TSWFTValidateWarning.createBrokenTaskNodeWarning(aTicketID, aName, node, msg));
        }

        //unlaunchable tasks and their errors
        nodesIter = nodes.iterator();
        while (nodesIter.hasNext()) {
            TGFS_TBSTaskNode node = (TGFS_TBSTaskNode)nodesIter.next();
            String msg = Loc.translate("tgf.bswfedit.valid.unlaunchable", node.getName());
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
            String msg = Loc.translate("tgf.bswfedit.valid.incompatible", tgt.getName(), src.getName());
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
            String msg = Loc.translate("tgf.bswfedit.valid.soonoutdated",taskName);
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
            String msg = Loc.translate("tgf.bswfedit.valid.outdated",taskName);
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

	/**
	 * Walks root/wf/tokens/place/token. If wf or tokens is missing, nothing is added, and places
	 * whose node is unknown are skipped.
	 */
	private void addTokens(Document jdom_doc)
	{
		org.jdom.Element jdom_wf = jdom_doc.getRootElement().getChild("wf");

		if(jdom_wf != null)
		{
			org.jdom.Element jdom_tokens = jdom_wf.getChild("tokens");

			if(jdom_tokens != null)
			{
				for(org.jdom.Element jdom_place : (List <org.jdom.Element >) jdom_tokens.getChildren("place"))
				{
					String node_id = jdom_place.getAttributeValue("node");
					WFE_TWFNode wfe_node = getWFNode(node_id);
					if(wfe_node == null)
					{
						continue;
					}

					String channel_id = jdom_place.getAttributeValue("channel");
					// A channel substitute takes precedence over the channel itself; if the node
					// has neither, the whole place is skipped.
					WFE_TChannel wfe_channel = wfe_node.getChannelSubstitute(channel_id);
					if(wfe_channel == null)
					{
						wfe_channel = wfe_node.getChannel(channel_id);
						if(wfe_channel == null)
						{
							continue;
						}
					}
					
					WFE_TFeedback wfe_feedback = wfe_channel.getFeedback();
					if(wfe_feedback == null)
					{
						// The new feedback stays detached until the block after the token loop
						// attaches it, and only if at least one token survived the filters.
						wfe_feedback = new WFE_TFeedback();
					}

					ArrayList<WFE_TToken> wfe_tokens = new ArrayList<WFE_TToken>();
					for(org.jdom.Element jdom_token : (List <org.jdom.Element >) jdom_place.getChildren("token"))
					{
						// Imported and hidden tokens are dropped before anything else, so they
						// also never register or cancel operations.
						if("1".equals(jdom_token.getAttributeValue("import")))
						{
							continue; //do not show imports
						}
						if("1".equals(jdom_token.getAttributeValue("hide")))
						{
							continue; //do not show hidden ids.
						}

						String token_id = jdom_token.getAttributeValue("id");

						// The "parentid" attribute comes first and "parents/parent" entries
						// follow, so index 0 is the attribute when it is present.
						ArrayList<String> parent_ids = new ArrayList<String>();
						String parent_id_str = jdom_token.getAttributeValue("parentid");
						if(parent_id_str != null)
						{
							parent_ids.add(parent_id_str);
						}
						org.jdom.Element jdom_parent_ids = jdom_token.getChild("parents");
						if(jdom_parent_ids != null)
						{
							for(org.jdom.Element jdom_parent : (List <org.jdom.Element >) jdom_parent_ids.getChildren("parent"))
							{
								String parent_id = jdom_parent.getAttributeValue("id");
								parent_ids.add(parent_id);
							}
						}

						String opID = jdom_token.getAttributeValue("opid");
						if(opID != null)
						{
							// "R" means running: the operation is created once per opid and kept
							// in both maps. Later tokens with the same opid reuse it.
							if("R".equals(jdom_token.getAttributeValue("opstate")))
							{
								TGFS_TSWFTOperation op = iIDToOperation.get(opID);

								if(op == null)
								{
									op = new TGFS_TSWFTOperation(opID);
									WFE_TStatus op_status = new WFE_TStatus();
									op.setStatus(op_status);

									wfe_feedback.addOperation(op);
									iIDToOperation.put(opID, op);
									iOperationToFeedback.put(op, wfe_feedback);
								}

								if(!parent_ids.isEmpty())
								{
									// Outputs are appended on every running token, so an operation
									// reached by several tokens collects all their outputs. The
									// first parent's clone, when set, supplies them instead of the
									// parent.
									ArrayList<WFE_TOutput> outputs = new ArrayList<WFE_TOutput>(op.getOutputs());

									TGFS_TSWFTToken wfe_token = (TGFS_TSWFTToken)getToken(parent_ids.get(0));
									if(wfe_token != null)
									{
										String clone_id = wfe_token.getCloneID();
										if(clone_id != null)
										{
											wfe_token = (TGFS_TSWFTToken)getToken(clone_id);
										}
									}
									if(wfe_token != null)
									{
										outputs.addAll(wfe_token.getOutputs());
									}
									op.setOutputs(outputs);
								}
							}
							else if("C".equals(jdom_token.getAttributeValue("opstate")))
							{
								//cancelled operations are removed from our system.
								TGFS_TSWFTOperation op = iIDToOperation.get(opID);
								if(op != null)
								{
									WFE_TFeedback wfe_operation_feedback = iOperationToFeedback.get(op);
									if(wfe_operation_feedback != null)
									{
										wfe_operation_feedback.removeOperation(op);
										iOperationToFeedback.remove(op);
									}
									iIDToOperation.remove(op.getID());
								}
							}
						}

						ArrayList<String> trigger_ids = new ArrayList<String>();
						for(org.jdom.Element jdom_trigger : (List <org.jdom.Element >) jdom_token.getChildren("trigger"))
						{
							String trigger_id = jdom_trigger.getAttributeValue("id");
							trigger_ids.add(trigger_id);
						}

						HashSet<String> rejectedUrls = null;
						org.jdom.Element jdom_fallback_rejected = jdom_token.getChild("rejected");
						if(jdom_fallback_rejected != null)
						{
							List<?> list_rejected_urls = jdom_fallback_rejected.getChildren("url");
							if(!list_rejected_urls.isEmpty())
							{
								rejectedUrls = new HashSet<String>(list_rejected_urls.size());
								for(org.jdom.Element jdom_url : (List <org.jdom.Element >) list_rejected_urls)
								{
									String url;
									if(jdom_url.getAttribute("dir") != null)
									{
										String dir = jdom_url.getAttributeValue("dir");
										if(dir.equals("abs"))
											url = jdom_url.getText();
										else
											url = jdom_fallback_rejected.getAttributeValue(dir) + "/" + jdom_url.getText();
									}
									else if(jdom_fallback_rejected.getAttributeValue("default") != null)
										url = jdom_fallback_rejected.getAttributeValue("default") + "/" + jdom_url.getText();
									else
										url = jdom_url.getText();
									rejectedUrls.add(url);
								}
							}
						}

						HashMap<String, List<String>> trigger_urls_map = null;
						for (org.jdom.Element jdom_task : (List <org.jdom.Element >) jdom_token.getChildren("bstaskid"))
						{
							String task_id = jdom_task.getAttributeValue("taskid");
							// Task ids from "bstaskid" are added to the same trigger list as the
							// "trigger" ids. Only tasks that list urls get an entry in
							// trigger_urls_map.
							trigger_ids.add(task_id);

							List<?> list_trigger_urls = jdom_task.getChildren("url");
							if(!list_trigger_urls.isEmpty())
							{
								if(trigger_urls_map == null)
									trigger_urls_map = new HashMap<String, List<String>>();
								List<String> output_urls = new ArrayList<String>(list_trigger_urls.size());
								for(org.jdom.Element jdom_url2 : (List <org.jdom.Element >)list_trigger_urls)
								{
									String url;
									if(jdom_url2.getAttribute("dir") != null)
									{
										String dir = jdom_url2.getAttributeValue("dir");
										if(dir.equals("abs"))
											url = jdom_url2.getText();
										else
											url = jdom_task.getAttributeValue(dir) + "/" + jdom_url2.getText();
									}
									else if(jdom_task.getAttributeValue("default") != null)
										url = jdom_task.getAttributeValue("default") + "/" + jdom_url2.getText();
									else
										url = jdom_url2.getText();
									output_urls.add(url);
								}
								trigger_urls_map.put(task_id, output_urls);
							}
						}

						String clone_id = jdom_token.getAttributeValue("cloneid");
						boolean stranded = "1".equals(jdom_token.getAttributeValue("stranded"));

						ArrayList<WFE_TOutput> wfe_outputs = new ArrayList<WFE_TOutput>();
						org.jdom.Element jdom_outputs = jdom_token.getChild("outputs");
						if(jdom_outputs != null)
						{
							for(org.jdom.Element jdom_output : (List <org.jdom.Element >)jdom_outputs.getChildren("output"))
							{
								TGFS_TSWFTOutput output = new TGFS_TSWFTOutput();

								if(jdom_output.getAttribute("matches") != null)
								{
									// A pattern output takes precedence over any dir. A
									// non-numeric "matches" value throws NumberFormatException and
									// ends the whole call.
									output.setPattern(jdom_output.getText(), Integer.parseInt(jdom_output.getAttributeValue("matches")));
								}
								else
								{
									Attribute dir_attr = jdom_output.getAttribute("dir");
									if(dir_attr != null)
									{
										String location_id = dir_attr.getValue();
										if(location_id.equals("abs"))
										{
											//absolute urls:
											output.setURL(jdom_output.getText());
										}
										else
										{
											output.setURL(jdom_outputs.getAttributeValue(location_id), jdom_output.getText());
										}
									}
									else
									{
										//okay we got a missing url now.
										//check if we can find a default
										String default_url = jdom_outputs.getAttributeValue("default");
										if(default_url != null)
										{
											output.setURL(default_url, jdom_output.getText());
										}
										else
										{
											output.setURL(jdom_output.getText());
										}
									}
								}

								// On an output, "2" marks it rejected; at token level the stranded
								// flag is "1".
								if("2".equals(jdom_output.getAttributeValue("stranded")))
								{
									output.setRejected(true);
								}

								wfe_outputs.add(output);
							}
						}

						// Every token gets at least one output; an empty placeholder stands in
						// when none were listed.
						if(wfe_outputs.isEmpty())
						{
							TGFS_TSWFTOutput output = new TGFS_TSWFTOutput();
							output.setEmpty();
							wfe_outputs.add(output);
						}

						String task_id = null;
						// Only the first "bstaskid" becomes the token's task id, although all of
						// them were added to the trigger list.
						org.jdom.Element jdom_task_id = jdom_token.getChild("bstaskid");
						if(jdom_task_id != null)
						{
							task_id = jdom_task_id.getAttributeValue("taskid");
						}

						String parent_ids_array[] = parent_ids.toArray(new String[parent_ids.size()]);
						Object data = null;
						org.jdom.Element jdom_data = jdom_token.getChild("data");
						if(jdom_data != null)
						{
							//read data for tooltips
							BG_THumanReadableInputStream stream = new BG_THumanReadableInputStream(new StringReader(jdom_data.getText()));
							try
							{
								// If the tooltip data cannot be read, it stays null and the token
								// is still built.
								data = stream.ReadObject();
							}
							catch(Throwable hmm)
							{
								hmm.printStackTrace();
							}
						}
						// Every token in this document gets the id of the "wf" element as its
						// workflow task id.
						String workflow_task_id = jdom_wf.getAttributeValue("id");

						TGFS_TSWFTToken wfe_token = new TGFS_TSWFTToken(token_id, parent_ids_array, clone_id);
						wfe_token.setOutputs(wfe_outputs);
						wfe_token.setTaskID(task_id);
						wfe_token.setWorkflowTaskID(workflow_task_id);
						wfe_token.setTriggeredTaskIDs(trigger_ids);
						wfe_token.setStranded(stranded);
						wfe_token.setData(data);

						//set the progress information on the token
						for (String trigger_id : trigger_ids)
						{
							// Task status and task outputs are set only for triggers the task
							// monitor knows; the others are left without progress.
							TGFS_TTaskStatus tts = iTaskMonitor.getTaskStatus(trigger_id);
							if (tts != null)
							{
								wfe_token.setTaskStatus(trigger_id, tts);
								if (trigger_urls_map != null)
									wfe_token.setTaskOutputs(trigger_id, (Collection) trigger_urls_map.get(trigger_id), rejectedUrls);
								else
									wfe_token.setTaskOutputs(trigger_id, null, rejectedUrls);
							}
						}
						
						//okay, with all the data collected, build the token
						wfe_tokens.add(wfe_token);
						addToken(wfe_channel, wfe_token);
						for(WFE_TOutput opw : wfe_outputs)
						{
							addOutput(wfe_token, opw);
						}
					}

					if(!wfe_tokens.isEmpty())
					{
						// The feedback is attached to the channel only the first time. After that
						// it already exists and only receives the new tokens.
						if(wfe_channel.getFeedback() == null)
						{
							addFeedback(wfe_channel, wfe_feedback);
							wfe_channel.setFeedback(wfe_feedback);

							//Add feedback to potential edge targets for instant feedback on the edge target in the edge sourcing channel
							if (wfe_channel.isPotentialEdgeTarget())
							{
								// The pin node shares the same feedback object, so updates show on
								// both.
								WFE_INode wfe_node_pin = this.getPinNode(wfe_channel);
								if (wfe_node_pin != null)
								{
									wfe_node_pin.setFeedback(wfe_feedback);
								}
							}
							
						}
						WFE_TToken[] wfe_tokens_array = new WFE_TToken[wfe_tokens.size()];
						wfe_tokens.toArray(wfe_tokens_array);
						wfe_feedback.addTokens(wfe_tokens_array);
					}
				} //foreach place
			} //jdom_tokens
		} //jdom_wf
	}

	/**
	 * Returns the first token whose triggered task ids contain task_id, or null. Every registered
	 * token must be a TGFS_TSWFTToken or the cast fails.
	 */
	private TGFS_TSWFTToken getTokenFromTaskID(String task_id)
	{
		Collection<?> tokens = getTokens();
		for(Object obj : tokens)
		{
			TGFS_TSWFTToken token = (TGFS_TSWFTToken)obj;
			List<?> list_trigger_IDs = token.getTriggeredTaskIDs();
			if(list_trigger_IDs.contains(task_id))
			{
				return token;
			}
		}
		return null;
	}
	
	private void setContextActionsFor(WFE_TWFNode node)
	{
		// Actions are rebuilt from scratch on each call, so calling this repeatedly does not
		// duplicate them.
		node.clearContextActions();

		//if you get warnings you could potentially mutate the outputs 
		// and then retry once again.
		if(node.getOutputChannels(WFE_TChannel.Type.WARNING).size() > 0 || "bstask".equals(node.getType()))
		{
			node.addContextAction(iChangeOutputsAction);
		}

		if("bstask".equals(node.getType()))
		{
			node.addContextAction(iChangeTicketAction);
		}
		
		//drop a trailing null context action
		WFE_IContextAction[] ictxArr = node.getContextActions();
		if (ictxArr.length > 0)
		{
		    if (ictxArr[ictxArr.length-1] == null) 
		    {
		        node.removeContextAction(ictxArr.length-1);
		    }
		}
	}

	private void closeTicketInspector()
	{
		if(getView() != null)
		{
			Window window = SwingUtilities.getWindowAncestor(getView());
			if(window != null)
			{
				TGFS_TSWFTTicketInspector inspector = TGFS_TSWFTTicketInspector.getSWFTTicketInspector(window);
				if(inspector != null)
				{
					// Posting WINDOW_CLOSING lets the inspector run its own close handling rather
					// than being torn down directly.
					inspector.dispatchEvent(new WindowEvent(inspector, WindowEvent.WINDOW_CLOSING));
				}
			}
		}
	}

	private boolean isTicketInspectorShown()
	{
		if(getView() != null)
		{
			Window window = SwingUtilities.getWindowAncestor(getView());
			if(window != null)
			{
				return TGFS_TSWFTTicketInspector.getSWFTTicketInspector(window) != null;
			}
		}
		return false;
	}

	/**
	 * Results are cached per URL, and a null is cached as well so failed lookups are not
	 * recalculated. The returned array skips nulls, so it can be shorter than url_vector and is
	 * not index-aligned with it.
	 */
	private BG_TFileInfo[] getFileInfos(Vector<BG_TURL> url_vector)
	{
		if(iFileInfoCache == null)
			iFileInfoCache = new HashMap<BG_TURL, BG_TFileInfo>();

		Vector<BG_TURL> cache_misses = new Vector<BG_TURL>(url_vector);
		cache_misses.removeAll(iFileInfoCache.keySet());

		if(!cache_misses.isEmpty())
		{
			Object fileinfo_objects[];
			AT_TTicket ticket = new AT_TTicket();
			ticket.SetInputs(cache_misses);
			// Assumes one result per miss, in the same order as cache_misses, because results are
			// matched back by index.
			fileinfo_objects = TGFS_TTicket.CalcInputsFromTicket(ticket);

			for(int i = 0; i < fileinfo_objects.length; i++)
			{
				Object obj = fileinfo_objects[i];
				if(obj instanceof BG_TFileInfo)
				{
					iFileInfoCache.put(cache_misses.get(i), (BG_TFileInfo)obj);
				}
				else
				{
					iFileInfoCache.put(cache_misses.get(i), null);
				}
			}
		}

		ArrayList<BG_TFileInfo> list_url_infos = new ArrayList<BG_TFileInfo>();
		for(int i = 0; i < url_vector.size(); i++)
		{
			BG_TURL url = url_vector.get(i);
			BG_TFileInfo info = iFileInfoCache.get(url);
			if(info != null)
			{
				list_url_infos.add(info);
			}
		}
		BG_TFileInfo url_infos[] = new BG_TFileInfo[list_url_infos.size()];
		list_url_infos.toArray(url_infos);
		return url_infos;
	}

	/**
	 * Template names are built in a fixed order: global names, then user names, then the current
	 * job's parameters, workflow options, product parameters and PP parameters.
	 */
	private T_TName createTName() throws Exception
	{
		T_TName tname = new T_TName();
		CFS_TProxy config_proxy = iProxyProvider.GetConfigServerProxy();
		// The server tree name is lowercased before it is used for template-name lookup.
		String tree_name = config_proxy.GetServerTreeName().toLowerCase();

		T_TSmartNameMonitor smartname_monitor = getSmartNameMonitor();
		T_TNameUtilities.addAll(tname, smartname_monitor, config_proxy, tree_name, "TemplateNames", "global", null);
		T_TNameUtilities.addAll(tname, smartname_monitor, config_proxy, tree_name, "TemplateNames", "user", null);

		// Only collect jobparams that are directly related to the current job
		String JID = getSWFTModel().GetJID();
		J_TProxy.JP2TName(iProxyProvider.GetJobProxy().GetJobParameters(JID), tname);

		// add workflow options as extra parameters in template name
		TGF_TAbstractOptionsModel.ExtendTNameWithWorkflowParams(tname, iSWFTModel);

		// extend template name with all product (DataSet) parameter values used in the current workflow
		TGF_TAbstractOptionsModel.ExtendWFControlTNameWithProductParams(tname, iSWFTModel);
		TGF_TAbstractOptionsModel.ExtendWFControlTNameWithPPParams(tname, iSWFTModel);

		return tname;
	}

	//nodes that are soon to be outdated
	private Collection<TGFS_TBSTaskNode> getSoonOutdatedTaskNodes()
	{
		ArrayList<TGFS_TBSTaskNode> result = new ArrayList<TGFS_TBSTaskNode>();
		
		for (TGFS_TBSTaskNode node : getBSTaskNodes())
		{
			if (node.isSoonOutdated())
				result.add(node);
		}
		
		return result;
	}
	
	private Collection<TGFS_TBSTaskNode> getOutdatedTaskNodes()
	{
		ArrayList<TGFS_TBSTaskNode> result = new ArrayList<TGFS_TBSTaskNode>();
		
		for (TGFS_TBSTaskNode node : getBSTaskNodes())
		{
			if (node.isOutdated())
				result.add(node);
		}
		
		return result;

	}
	
	private T_TSmartNameMonitor getSmartNameMonitor() throws Exception
	{
		return iProxyProvider.getResource(T_TSmartNameMonitor.class);
	}

	private static WFE_TTodo getTodoFromTaskID(String task_id, ArrayList<WFE_TTodo> todos)
	{
		if(task_id == null)
		{
			return null;
		}

		for(WFE_TTodo wfe_todo : todos)
		{
			String wfe_task_id = ((TGFS_TSWFTTodo)wfe_todo).getTaskID();
			if(task_id.equals(wfe_task_id))
			{
				return wfe_todo;
			}
		}
		return null;
	}

	/**
	 * Reads 1024-byte chunks until read reports no more data; the 8192 is only the initial
	 * capacity of the output buffer. A bad gzip header throws from the constructor, before the
	 * try.
	 */
	private static byte[] unzip(byte[] compressed) throws IOException
	{
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
        ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
        GZIPInputStream zip = new GZIPInputStream(bais);
        try
        {
            final byte[] buf = new byte[1024];
            while(true)
            {
            	final int numRead = zip.read(buf, 0, buf.length);
                if (numRead > 0)
                {
                	baos.write(buf, 0, numRead);
                }
                else
                {
                	break;
                }
            }
            return baos.toByteArray();
        }
        finally
        {
        	zip.close();
        }
	}

    /**
     * A private inner class used to parse the Audit file received
     */
	private class AuditContentHandler extends DefaultHandler
	{
        //workflow members
		private String mWorkflowTaskId;
        // List of operations that were already cancelled when their
        // associated tokens were being parsed.
		private Set<String> mCancelledOperationIds;
        // Maps one operation id to a List of associated token ids
        // that stumbled on the problem of a pending parent token.
		private Map<String, List<String>> mPendingOperationIds;
        // Maps a token id to its rejected URLs, for tokens whose task
        // outputs could not all be set yet.
		private Map<String, Set<String>> mPendingTaskIds;
        //channel members
		private WFE_TChannel mChannel;
		private WFE_TFeedback mChannelFeedback;
		private List<WFE_TToken> mChannelTokens;
        //token members
		private String mTokenId;
		private List<String> mTokenParentTokenIds;
		private String mTokenCloneId;
		private ArrayList<WFE_TOutput> mTokenOutputs;
		private String mTokenFirstTaskID;
		private ArrayList<String> mTokenTriggeredTaskIds;
		private Boolean mTokenIsStranded;
		private Object mTokenData;
		private String mTokenOperationId;
		private String mTokenOpstate;
		private HashSet<String> mTokenRejectedUrlsSet; //for tokens without bstaskid
		private String mTaskTaskId;
		private List<String> mTaskTriggeredUrls;
		private HashMap<String, List<String>> mTokenTriggersUrlsMap; //for tokens with bstaskid list
		private HashMap<String, String> mOutputsAttributes;
        //output members
		private TGFS_TSWFTOutput mOutput;
		private HashMap<String, String> mOutputAttributes;
		private HashMap<String, String> mUrlParentAttributes;
		private StringBuilder mCharacters;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException
        {
            // Per-workflow state lives from here to the wf end tag. Token elements rely on these
            // collections being present.
            if ("wf".equals(qName))
            {
                // Create a new Workflow id
                this.mWorkflowTaskId = atts.getValue("id");
                this.mCancelledOperationIds = new HashSet<String>();
                this.mPendingOperationIds = new HashMap<String, List<String>>();
                this.mPendingTaskIds = new HashMap<String, Set<String>>();
            }
            else if ("place".equals(qName))
            {
                // prepare data structures for tokens
                this.mChannelTokens = new ArrayList<WFE_TToken>();

                // Channel is referred to as a "place". Extract the
                // associated node path and channel id and attempt to
                // get the channel right away. This may fail, but it
                // has to be done at the beginning so that substitutes
                // can be taken into account.
                String nodeName = atts.getValue("node");
                // With an unknown node or channel, mChannel stays null and place end does nothing.
                WFE_TWFNode w = getWFNode(nodeName);
                if (w == null)
                    // skipped in endElement(), for now just leave
                    return;
                String channelName = atts.getValue("channel");
                // A substitute channel takes precedence over the channel of that name.
                WFE_TChannel channel = w.getChannelSubstitute(channelName);
                if (channel == null)
                    channel = w.getChannel(channelName);
                if (channel == null)
                    // skipped in endElement(), for now just leave
                    return;

                this.mChannel = channel;
                WFE_TFeedback feedb = channel.getFeedback();
                // A new feedback is not attached to the channel here. That happens at place end,
                // and only if tokens were found.
                if (feedb == null)
                    feedb = new WFE_TFeedback();
                this.mChannelFeedback = feedb;
            }
            else if ("token".equals(qName))
            {
                //determine whether the current token is hidden
                if ("1".equals(atts.getValue("import"))) return;
                // Imported or hidden tokens are ignored completely. mTokenId stays null, which
                // every child element handler checks.
                if ("1".equals(atts.getValue("hide"))) return;
                if (this.mChannel == null) return;

                // prepare data structures for outputs and debug info
                this.mTokenOutputs = new ArrayList<WFE_TOutput>();
                this.mTokenId = atts.getValue("id");

                this.mTokenParentTokenIds = new ArrayList<String>();
                // A single parent may come as an attribute. More come as nested parent elements.
                // The first entry is the one used for operation outputs.
                String singleTokenParentId = atts.getValue("parentid");
                if (singleTokenParentId != null)
                    this.mTokenParentTokenIds.add(singleTokenParentId);

                // Follow the branches related to this token's
                // operation.
                this.mTokenOperationId = atts.getValue("opid");
                if (this.mTokenOperationId != null)
                {
                    this.mTokenOpstate = atts.getValue("opstate");
                    if ("R".equals(this.mTokenOpstate))
                    {
                        // An operation is created only once per id, and never for an id already
                        // seen as cancelled: a "C" token may come before the "R" token of the same
                        // operation, and without this check the cancelled operation would be
                        // created again.
                        if (iIDToOperation.get(this.mTokenOperationId) == null &&
                                !this.mCancelledOperationIds.contains(this.mTokenOperationId))
                        {
                            // Now create a fully empty operation
                            TGFS_TSWFTOperation operation =
                                    new TGFS_TSWFTOperation(this.mTokenOperationId);
                            WFE_TStatus status = new WFE_TStatus();
                            operation.setStatus(status);
                            // The operation joins the feedback of the place being parsed.
                            // iOperationToFeedback keeps that pairing so a later cancel can remove
                            // it from the right feedback.
                            this.mChannelFeedback.addOperation(operation);

                            // The operation's outputs are completed
                            // later, when the token element ends.
                            iIDToOperation.put(this.mTokenOperationId, operation);
                            iOperationToFeedback.put(operation, this.mChannelFeedback);
                        }
                    }
                    else if ("C".equals(this.mTokenOpstate))
                    {
                        // Locate the operation and cancel it.
                        TGFS_TSWFTOperation operation =
                                iIDToOperation.get(this.mTokenOperationId);
                        if (operation != null)
                        {
                            WFE_TFeedback feedb = iOperationToFeedback.get(operation);
                            if (feedb != null)
                            {
                                // Removal uses the feedback recorded at creation, which may belong
                                // to an earlier place than the current one.
                                feedb.removeOperation(operation);
                                iOperationToFeedback.remove(operation);
                            }
                            // getID() is the audit-file id, the same key used for put.
                            iIDToOperation.remove(operation.getID());
                        }
                        else
                        {
                            // Operation not known yet: remember it
                            // as cancelled so that it is not created
                            // later on.
                            this.mCancelledOperationIds.add(
                                    this.mTokenOperationId);
                        }
                    }
                }

                this.mTokenCloneId = atts.getValue("cloneid");
                // Anything but "1", including a missing attribute, gives false.
                this.mTokenIsStranded = "1".equals(atts.getValue("stranded"));
                this.mTokenTriggeredTaskIds = new ArrayList<String>();
                this.mTokenTriggersUrlsMap = new HashMap<String, List<String>>();
                this.mTokenRejectedUrlsSet = new HashSet<String>();
            }
            else if ("parent".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;
                String parentTokenId = atts.getValue("id");
                this.mTokenParentTokenIds.add(parentTokenId);
            }
            else if ("trigger".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;
                String taskId = atts.getValue("id");
                this.mTokenTriggeredTaskIds.add(taskId);
            }
            else if ("rejected".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;
                // Store all possible global URL parents for this token:
                // default or other directory.
                this.mUrlParentAttributes = new HashMap<String, String>();

                for (int i = 0; i < atts.getLength(); i++)
                {
                    // Don't mess with qualified names vs. local names
                    this.mUrlParentAttributes.put(atts.getQName(i), atts.getValue(i));
                }
            }
            else if ("url".equals(qName))
            {
                // url elements are only read inside rejected or bstaskid of an open token.
                if (this.mUrlParentAttributes == null)
                    // Token has been ignored, then skip the rest.
                    return;
                this.mCharacters = new StringBuilder();

                String dirAttribute = atts.getValue("dir");
                if (dirAttribute != null)
                {
                    if (!"abs".equals(dirAttribute))
                    {
                        String parentURL = this.mUrlParentAttributes.get(dirAttribute);
                        this.mCharacters.append(parentURL);
                        this.mCharacters.append("/");
                    }
                }
                else
                {
                    String parentURL = this.mUrlParentAttributes.get("default");
                    if (parentURL != null)
                    {
                        this.mCharacters.append(parentURL);
                        this.mCharacters.append("/");
                    }

                }
            }
            else if ("bstaskid".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;
                this.mTaskTaskId = atts.getValue("taskid");
                // Only the first bstaskid of a token becomes its task id. It is reset at token
                // end.
                if (this.mTokenFirstTaskID == null)
                {
                    this.mTokenFirstTaskID = this.mTaskTaskId;
                }
                // Store all possible global URL parents for this token:
                // default or other directory.
                this.mUrlParentAttributes = new HashMap<String, String>();

                for (int i = 0; i < atts.getLength(); i++)
                {
                    // Don't mess with qualified names vs. local names
                    this.mUrlParentAttributes.put(atts.getQName(i), atts.getValue(i));
                }
                // A new list per bstaskid element. It is stored under its task id at bstaskid end.
                this.mTaskTriggeredUrls = new ArrayList<String>();

                // Task ids from bstaskid are added to the triggered list too, so they get a status
                // and outputs at token end like plain trigger ids.
                this.mTokenTriggeredTaskIds.add(this.mTaskTaskId);
            }

            else if ("outputs".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;
                this.mOutputsAttributes = new HashMap<String, String>();

                for (int i = 0; i < atts.getLength(); i++)
                {
                    // Don't mess with qualified names vs. local names
                    this.mOutputsAttributes.put(atts.getQName(i), atts.getValue(i));
                }
            }

            else if ("output".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;
                this.mOutput = new TGFS_TSWFTOutput();
                this.mCharacters = new StringBuilder();
                this.mOutputAttributes = new HashMap<String, String>();

                for (int i = 0; i < atts.getLength(); i++)
                {
                    // Don't mess with qualified names vs. local names
                    this.mOutputAttributes.put(atts.getQName(i), atts.getValue(i));
                }
            }
            else if ("data".equals(qName))
            {
                this.mCharacters = new StringBuilder();
            }
        }

        /**
         * Text is collected only while a url, output or data element has set up mCharacters.
         * Content elsewhere is dropped.
         */
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            // Content may arrive in several chunks: accumulate it.
            if (this.mCharacters != null)
                this.mCharacters.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if ("wf".equals(qName))
            {
                // Patch all the operations that still miss their
                // outputs.
                if (!this.mPendingOperationIds.isEmpty())
                {
                    // Operations whose first parent token was not known when the child token
                    // ended. By now all tokens of the workflow are registered. An operation
                    // cancelled in the meantime is no longer in iIDToOperation and is skipped.
                    for (Map.Entry<String, List<String>> e : this.mPendingOperationIds.entrySet())
                    {
                        String opId = e.getKey();
                        List<String> ids = e.getValue();

                        TGFS_TSWFTOperation op = iIDToOperation.get(opId);
                        if (op != null)
                        {
                            for (String id : ids)
                            {
                                TGFS_TSWFTToken t = (TGFS_TSWFTToken)getToken(id);
                                String[] pids = t.getPreviousIDs();
                                if (pids.length == 0)
                                    continue;
                                String pid = pids[0];
                                t = (TGFS_TSWFTToken)getToken(pid);
                                // A clone carries no outputs of its own here: follow the clone id
                                // so the outputs of the cloned token are used. The same rule is
                                // applied at token end.
                                if ((t != null) && (t.getCloneID() != null))
                                {
                                    t = (TGFS_TSWFTToken)getToken(t.getCloneID());
                                }
                                if (t != null)
                                {
                                    ArrayList<WFE_TOutput> outputs = new ArrayList<WFE_TOutput>(op.getOutputs());
                                    outputs.addAll(t.getOutputs());
                                    op.setOutputs(outputs);
                                }
                            }
                        }
                    }
                }

                // Patch all the tokens whose outputs were NOT stored
                // in because of pending task ids.
                if (!this.mPendingTaskIds.isEmpty())
                {
                    // Retry for tokens queued at their own end: every triggered task with a known
                    // status gets setTaskOutputs again, now with a null URL list and the rejected
                    // URLs stored for the token.
                    for (Map.Entry<String, Set<String>> e : this.mPendingTaskIds.entrySet())
                    {
                        String tokId = e.getKey();
                        Set<String> rejected = e.getValue();

                        TGFS_TSWFTToken tok = (TGFS_TSWFTToken)getToken(tokId);
                        if (tok != null)
                        {
                            for (String triggered : tok.getTriggeredTaskIDs())
                            {
                                if (iTaskMonitor.getTaskStatus(triggered) != null)
                                    tok.setTaskOutputs(triggered, null, rejected);
                            }
                        }
                    }
                }

                // Clean up state that is no longer needed.
                this.mWorkflowTaskId = null;
                // Cancelled and pending ids are scoped to one wf element. The operation tables of
                // the outer handler are not cleared here.
                this.mCancelledOperationIds = null;
                this.mPendingOperationIds = null;
                this.mPendingTaskIds = null;
            }
            else if ("place".equals(qName))
            {
                // Nothing special to do if the channel is null.
                if (this.mChannel == null)
                    return;

                // this is the point where we finally know we'll have
                // to set a feedback
                if ((this.mChannelTokens.size() > 0) && (this.mChannel.getFeedback() == null))
                {
                    addFeedback(mChannel, mChannelFeedback);
                    this.mChannel.setFeedback(mChannelFeedback);
                    // A channel that can be an edge target shows its feedback on its pin node as
                    // well, when there is one.
                    if (this.mChannel.isPotentialEdgeTarget())
                    {
                        WFE_INode n = getPinNode(this.mChannel);
                        if (n != null)
                        {
                            //we can set this
                            n.setFeedback(mChannelFeedback);
                        }
                    }
                }
                // Finally, set the tokens. This piece of code has to
                // be taken care of properly in case a feedback
                // already existed.

                WFE_TToken[] tokens = new WFE_TToken[mChannelTokens.size()];
                mChannelTokens.toArray(tokens);
                // Tokens are added in both cases: to a fresh feedback or to one the channel
                // already had.
                this.mChannelFeedback.addTokens(tokens);

                // Reset members corresponding to tags
                this.mChannel = null;
                this.mChannelFeedback = null;
                this.mChannelTokens = null;
            }
            else if ("token".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;

                // Complete outstanding operations

                // The incomplete operations have already been created
                // in startElement() when the "token" element carries
                // an operation id: they are in iIDToOperation (and
                // iOperationToFeedback).
                //
                // Here their outputs are completed from the parent
                // token, or the token is remembered for later if its
                // parent is not known yet.

                if (this.mTokenOperationId != null)
                {
                    if ("R".equals(this.mTokenOpstate))
                    {
                        // Outputs are completed only from the first parent token. They are
                        // appended, so several tokens that name the same operation add up their
                        // parents' outputs.
                        if (!this.mTokenParentTokenIds.isEmpty())
                        {
                            // Take the first parent token only.
                            TGFS_TSWFTOperation operation =
                                    iIDToOperation.get(this.mTokenOperationId);
                            if (operation != null)
                            {
                                TGFS_TSWFTToken t = (TGFS_TSWFTToken)getToken(this.mTokenParentTokenIds.get(0));
                                if ((t != null) && (t.getCloneID() != null))
                                {
                                    t = (TGFS_TSWFTToken)getToken(t.getCloneID());
                                }
                                if (t != null)
                                {
                                    // In this case we can complete
                                    // the operation from the matching
                                    // parent token: its outputs are
                                    // added to the operation's ones.
                                    ArrayList<WFE_TOutput> outputs = new ArrayList<WFE_TOutput>(operation.getOutputs());
                                    outputs.addAll(t.getOutputs());
                                    operation.setOutputs(outputs);
                                }
                                else
                                {
                                    // Parent token is not yet known
                                    // - remember this operation to
                                    // patch it later on.
                                    List<String> ids = this.mPendingOperationIds
                                            .get(this.mTokenOperationId);
                                    if (ids == null)
                                    {
                                        ids = new ArrayList<String>();
                                        this.mPendingOperationIds.put(this.mTokenOperationId, ids);
                                    }
                                    ids.add(this.mTokenId);
                                }
                            }
                        }
                    }
                    else if ("C".equals(this.mTokenOpstate))
                    {
                        // The operation has been cancelled. Just
                        // remove it from the pending ids.
                        this.mPendingOperationIds.remove(this.mTokenOperationId);
                    }
                }


                // A token without outputs gets one empty output
                if (this.mTokenOutputs.isEmpty())
                {
                    TGFS_TSWFTOutput e = new TGFS_TSWFTOutput();
                    e.setEmpty();
                    this.mTokenOutputs.add(e);
                }
                String[] ps = new String[mTokenParentTokenIds.size()];
                ps = mTokenParentTokenIds.toArray(ps);
                TGFS_TSWFTToken token = new TGFS_TSWFTToken(mTokenId, ps, this.mTokenCloneId);
                token.setOutputs(mTokenOutputs);
                token.setTaskID(mTokenFirstTaskID);
                token.setWorkflowTaskID(this.mWorkflowTaskId);
                token.setTriggeredTaskIDs(mTokenTriggeredTaskIds);
                token.setStranded(mTokenIsStranded);
                token.setData(mTokenData);

                boolean ok = true;

                for (String taskId : this.mTokenTriggeredTaskIds)
                {
                    TGFS_TTaskStatus tStatus = iTaskMonitor.getTaskStatus(taskId);

                    if (tStatus != null)
                    {
                        // Make sure the token has a status - independently of
                        // the outputs.
                        token.setTaskStatus(taskId, tStatus);
                        if (ok == true)
                        {
                            // The map is always created at token start, so this branch is taken.
                            // Task ids that came only from trigger elements have no entry and pass
                            // a null URL list.
                            if (this.mTokenTriggersUrlsMap != null)
                            {
                                ok = token.setTaskOutputs(taskId, mTokenTriggersUrlsMap.get(taskId),
                                                          this.mTokenRejectedUrlsSet);
                            }
                            else
                            {
                                ok = token.setTaskOutputs(taskId, null,
                                                          this.mTokenRejectedUrlsSet);
                            }
                        }
                    }
                }
                // The first failed setTaskOutputs sets ok to false. Later tasks still get their
                // status but no further outputs are attempted. The token is then queued with its
                // rejected URLs, and the whole set of task outputs is retried when the wf element
                // ends.
                if (!ok)
                {
                    // Some task outputs could not be set yet. Remember
                    // this token so that it is patched when the workflow
                    // element ends.
                    this.mPendingTaskIds.put(this.mTokenId, this.mTokenRejectedUrlsSet);
                }
                this.mChannelTokens.add(token);
                TGFS_TSWFTHandler.this.addToken(mChannel, token);
                for (WFE_TOutput out : mTokenOutputs)
                {
                    TGFS_TSWFTHandler.this.addOutput(token, out);
                }

                // Reset members corresponding to tags
                this.mTokenId = null;
                this.mTokenParentTokenIds = null;
                this.mTokenCloneId = null;
                this.mTokenOutputs = null;
                this.mTokenFirstTaskID = null;
                this.mTokenTriggeredTaskIds = null;
                this.mTokenIsStranded = null;
                this.mTokenData = null;
                this.mTokenRejectedUrlsSet = null;
                this.mTokenOperationId = null;
                this.mTokenOpstate = null;
                this.mTokenTriggersUrlsMap = null;
            }
            else if ("rejected".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;
                this.mUrlParentAttributes = null;
            }
            else if ("bstaskid".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;
                this.mTokenTriggersUrlsMap.put(this.mTaskTaskId, this.mTaskTriggeredUrls);
                this.mTaskTaskId = null;
                this.mTaskTriggeredUrls = null;
                this.mUrlParentAttributes = null;
            }
            else if ("url".equals(qName))
            {

                // A url inside bstaskid goes to that task's URL list, otherwise to the rejected
                // set. The bstaskid check comes first and mTaskTriggeredUrls is cleared at
                // bstaskid end, so a url in a later rejected element is not taken for the previous
                // task.
                if (this.mTaskTriggeredUrls != null)
                {
                    String u = this.mCharacters.toString();
                    this.mTaskTriggeredUrls.add(u);
                    this.mCharacters = null;
                }
                else if (this.mTokenRejectedUrlsSet != null)
                {
                    String u = this.mCharacters.toString();
                    this.mTokenRejectedUrlsSet.add(u);
                    this.mCharacters = null;
                }

            }
            else if ("outputs".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;

                this.mOutputsAttributes = null;
            }

            else if ("output".equals(qName))
            {

                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;

                String value = this.mCharacters.toString();
                String matchesAttribute = this.mOutputAttributes.get("matches");

                if (matchesAttribute != null)
                {
                    // The text is a pattern with a match count. Integer.parseInt throws
                    // NumberFormatException for a non-numeric count, which ends the parse.
                    int matches = Integer.parseInt(matchesAttribute);
                    this.mOutput.setPattern(value, matches);
                }
                else
                {
                    String dirAttribute = this.mOutputAttributes.get("dir");
                    if (dirAttribute != null)
                    {
                        if (dirAttribute.equals("abs"))
                        {
                            this.mOutput.setURL(value);
                        }
                        else
                        {
                            // The dir value names an attribute of the enclosing outputs element.
                            // setURL receives the parent and the value separately, unlike url
                            // elements, which are joined with "/".
                            String parentURL = this.mOutputsAttributes.get(dirAttribute);
                            this.mOutput.setURL(parentURL, value);
                        }
                    }
                    else
                    {
                        String parentURL = this.mOutputsAttributes.get("default");
                        if (parentURL != null)
                        {
                            this.mOutput.setURL(parentURL, value);
                        }
                        else
                        {
                            this.mOutput.setURL(value);
                        }

                    }
                }
                // On an output, "2" marks it rejected. The stranded flag on the token itself uses
                // "1".
                if ("2".equals(this.mOutputAttributes.get("stranded")))
                {
                    this.mOutput.setRejected(true);
                }

                this.mTokenOutputs.add(mOutput);

                // Reset Output members corresponding to tags
                this.mOutputAttributes = null;
                this.mCharacters = null;
                this.mOutput = null;
            }
            else if ("data".equals(qName))
            {
                String data = this.mCharacters.toString();
                BG_THumanReadableInputStream stream =
                        new BG_THumanReadableInputStream(new StringReader(data));
                try
                {
                    // On any failure the trace is printed and mTokenData keeps its previous value.
                    this.mTokenData = stream.ReadObject();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
                this.mCharacters = null;
            }
        }
}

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
                        TD_TTodoWrapper todo = getTodos().get(taskID);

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
                        TD_TTodoWrapper todo = getTodos().get(taskID);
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
                String taskId = iTaskMonitor.getTaskIDs().get(0);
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

    /**
     * Keeps the workflow in step with node edits: channel lists, ticket and context changes, tags
     * and task names.
     */
    private class WFNodePropertyChangeHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent inEvent) {
            final WFE_TWFNode node = (WFE_TWFNode) inEvent.getSource();
            // A changed channel list gets its context actions again. Every channel, old or new,
            // gets the shared feedback popup and open-file action.
            if ("outputChannels".equals(inEvent.getPropertyName())) { //$NON-NLS-1$
                setContextActionsFor(node);
                for (WFE_TOutputChannel ch : node.getOutputChannels()) {
                    ch.setFeedbackPopupMenu(iFeedbackPopupMenu);
                    ch.setFeedbackAction(iOpenFileAction);
                }
            } else if (isBSTaskNode(node) && "ticket".equals(inEvent.getPropertyName())) { //$NON-NLS-1$
                // update the public parameters of this task when its ticket changes
                final TGFS_TBSTaskNode task = (TGFS_TBSTaskNode) node;
                // Ticket changes leave the public parameters alone while restoring from XML, on a
                // task without ID, or from or to no ticket. Only a swap between two tickets
                // updates them.
                if(task.isRestoringFromXML()){
                    return;
                }
                if (task.getID() == null) {
                    return;
                }
                AT_TTicket oldTic = (AT_TTicket) inEvent.getOldValue();
                AT_TTicket newTic = (AT_TTicket) inEvent.getNewValue();
                if (oldTic == null || newTic == null) {
                    return;
                }
                updatePublicParametersForNode(task.getID(), task.getName(), oldTic, newTic);
            } else if ((isBSTaskNode(node)) && "ticketSpecContext".equals(inEvent.getPropertyName())){ //$NON-NLS-1$
                // remove the public parameters of the task when its context switches to 2
                TGFS_TBSTaskNode task = (TGFS_TBSTaskNode) node;
                if(task.isRestoringFromXML()){
                    return;
                }
                Integer oldCtx = (Integer) inEvent.getOldValue();
                Integer newCtx = (Integer) inEvent.getNewValue();
                // Only the step into context 2 removes the parameters. A change that stays at 2
                // does nothing.
                if(2 == newCtx.intValue() && 2 != oldCtx.intValue()){
                    removePublicParametersForNode(task);
                }
            } else if ("tag".equals(inEvent.getPropertyName())) { //$NON-NLS-1$
                // refresh the tag catalogs of the related nodes
                final String oldTag = (String) inEvent.getOldValue();
                final String newTag = (String) inEvent.getNewValue();
                // Markers and selectors list each other's tags. For any other node type the list
                // stays empty, so this node's catalog is just cleared.
                List<WFE_TWFNode> nodes = Collections.emptyList();
                final String type = node.getType();
                if ("wfconstruct-tokenmarker".equals(type)) { //$NON-NLS-1$
                    nodes = getWFNodes("wfconstruct-markedtokenselector"); //$NON-NLS-1$
                } else if ("wfconstruct-markedtokenselector".equals(type)) { //$NON-NLS-1$
                    nodes = getWFNodes("wfconstruct-tokenmarker"); //$NON-NLS-1$
                }
                // Example: a marker whose tag goes from "A" to "B" removes "A" from each
                // selector's catalog and adds "B". Its own catalog is rebuilt from the selectors'
                // current tags.
                node.getTagCatalog().clear();
                for (WFE_TWFNode n : nodes) {
                    if (oldTag != null) {
                        n.getTagCatalog().remove(oldTag);
                    }
                    if (newTag != null) {
                        n.getTagCatalog().add(newTag);
                    }
                    node.getTagCatalog().add(n.getTag());
                }
            } else if (isBSTaskNode(node) && "name".equals(inEvent.getPropertyName()) && //$NON-NLS-1$
                    2 != ((TGFS_TBSTaskNode)node).getTicketSpecContext()){
                // in case the task is renamed and its context is not 2, we need to rename all its public parameters
                renamePublicParameterGroups((String) inEvent.getOldValue(), (String) inEvent.getNewValue());

            }
        }
    }

    /**
     * Edits warning policy, inputs-at-output and reports-at-output for several nodes at once.
     * Nothing touches the nodes until notifyOK.
     */
    private class ChangeOutputsPanel extends WFE_TAbstractParamPanel {

        private JLabel iLWarningHandling;
        private JRadioButton iOkOnWarning = new JRadioButton(Loc.translate("bswfedit.hw.rb.okonwarning")); //$NON-NLS-1$
        private JRadioButton iErrorOnWarning;
        private JRadioButton iDedicatedWarningHandling;
        private String iWarningPolicy;
        private JCheckBox iCBInputsAtOutput;
        private JCheckBox iCBReportsAtOutput;
        private Boolean iInputsAtOutput;
        private Boolean iReportsAtOutput;
        private WFE_TWFNode[] iWFNodes;

        public ChangeOutputsPanel() {
            iOkOnWarning.setActionCommand("okonwarning"); //$NON-NLS-1$
            iErrorOnWarning = new JRadioButton(Loc.translate("bswfedit.hw.rb.erroronwarning")); //$NON-NLS-1$
            iErrorOnWarning.setActionCommand("erroronwarning"); //$NON-NLS-1$
            iDedicatedWarningHandling = new JRadioButton(Loc.translate("bswfedit.hw.rb.dedicatedhandling")); //$NON-NLS-1$
            iDedicatedWarningHandling.setActionCommand("dedicatedhandling"); //$NON-NLS-1$

            ButtonGroup aBGWarningHandling = new ButtonGroup();
            aBGWarningHandling.add(iOkOnWarning);
            aBGWarningHandling.add(iErrorOnWarning);
            aBGWarningHandling.add(iDedicatedWarningHandling);

            iLWarningHandling = new JLabel(Loc.translate("tgf.bswfedit.co.wh")); //$NON-NLS-1$
            // A one-pixel left inset is added only when the look and feel gives the label no
            // border.
            if (iLWarningHandling.getBorder() == null)
                iLWarningHandling.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));

            iCBInputsAtOutput = new JCheckBox(
                    Loc.translate("tgf.bswfedit.co.io")); //$NON-NLS-1$
            iCBReportsAtOutput = new JCheckBox(
                    Loc.translate("tgf.bswfedit.co.ro")); //$NON-NLS-1$

            JPanel aPanelISO = new JPanel();
            aPanelISO.setLayout(new BoxLayout(aPanelISO, BoxLayout.Y_AXIS));
            aPanelISO.add(iOkOnWarning);
            aPanelISO.add(iErrorOnWarning);
            aPanelISO.add(iDedicatedWarningHandling);

            setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1.0;
            gbc.anchor = GridBagConstraints.LINE_START;
            add(iLWarningHandling, gbc);
            gbc.gridy++;
            // The radio buttons are indented 20 pixels under their label.
            gbc.insets = new Insets(5, 20, 0, 0);
            add(aPanelISO, gbc);
            gbc.gridy++;
            gbc.insets = new Insets(20, 0, 0, 0);
            gbc.anchor = GridBagConstraints.LINE_START;
            add(iCBInputsAtOutput, gbc);
            gbc.gridy++;
            gbc.insets = new Insets(20, 0, 0, 0);
            gbc.anchor = GridBagConstraints.LINE_START;
            add(iCBReportsAtOutput, gbc);
            gbc.gridy++;
            gbc.weighty = 1.0;
            // This filler takes all spare height, keeping the rows at the top.
            add(new JPanel(), gbc);

            WarningPolicyActionListener aActionListener = new WarningPolicyActionListener();
            iOkOnWarning.addActionListener(aActionListener);
            iErrorOnWarning.addActionListener(aActionListener);
            iDedicatedWarningHandling.addActionListener(aActionListener);
            iCBInputsAtOutput.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Any toggle stores a non-null value, which is what makes notifyOK apply it to
                    // the nodes.
                    iInputsAtOutput = e.getStateChange() == ItemEvent.SELECTED;
                }
            });
            iCBReportsAtOutput.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    iReportsAtOutput = e.getStateChange() == ItemEvent.SELECTED;
                }
            });
        }

        public String getHelpContextID() {
            return "swft.configureoutputs"; //$NON-NLS-1$
        }

        /**
         * There is nothing to roll back, since the nodes are only changed in notifyOK.
         */
        public boolean notifyCancel() {
            return true;
        }

        @Override
        public boolean notifyOK() {
            // These arrays are indexed like iWFNodes. setWFNodes must have been called first,
            // since setWFNode is ignored.
            String[] oldWarningPolicies = new String[iWFNodes.length];
            Boolean[] oldInputsAtOutputs = new Boolean[iWFNodes.length];
            Boolean[] oldReportsAtOutputs = new Boolean[iWFNodes.length];

            List<DeleteTransitionEdit>[] deletedTransitions = new List[iWFNodes.length];

            // Edges leaving every output channel are captured before any setting changes. The
            // setters below can hide or drop channels, and their edges could not be found
            // afterwards.
            for (int i = 0; i < iWFNodes.length; i++) {
                WFE_TWFNode node = iWFNodes[i];

                List<DeleteTransitionEdit> dteList = new ArrayList<DeleteTransitionEdit>();
                for (WFE_IPin pin : node.getOutputChannels()) {
                    for (WFE_IEdge edge : findPinEdges(pin, true, false)) {
                        WFE_IPin pinSource = getEdgeSource(edge);
                        WFE_IPin pinTarget = getEdgeTarget(edge);
                        DeleteTransitionEdit dte = new DeleteTransitionEdit(TGFS_TSWFTHandler.this, edge, pinSource, pinTarget);
                        dteList.add(dte);
                    }
                }
                deletedTransitions[i] = dteList;
            }

            // A null setting means the selection had no common value and the user picked none. It
            // is left untouched on every node.
            if (iWarningPolicy != null) {
                for (int i = 0; i < iWFNodes.length; i++) {
                    WFE_TWFNode node = iWFNodes[i];

                    // Only nodes with a warning channel take the policy. The recorded old value is
                    // what undo and redo later use to find them.
                    if (node.getOutputChannels(WFE_TChannel.Type.WARNING).size() > 0) {
                        oldWarningPolicies[i] = node.getWarningPolicy();
                        node.setWarningPolicy(iWarningPolicy);
                    }
                }
            }
            if (iInputsAtOutput != null) {
                for (int i = 0; i < iWFNodes.length; i++) {
                    WFE_TWFNode node = iWFNodes[i];

                    if ("bstask".equals(node.getType()) && node instanceof TGFS_TBSTaskNode) { //$NON-NLS-1$
                        if (!TGFS_TTicket.IsChainTicket(((TGFS_TBSTaskNode) node).getTicket())) {
                            oldInputsAtOutputs[i] = ((TGFS_TBSTaskNode) node).isInputsAtOutput();
                            ((TGFS_TBSTaskNode) node).setInputsAtOutput(iInputsAtOutput);
                        }
                    }
                }
            }
            if (iReportsAtOutput != null) {
                for (int i = 0; i < iWFNodes.length; i++) {
                    WFE_TWFNode node = iWFNodes[i];

                    if ("bstask".equals(node.getType()) && node instanceof TGFS_TBSTaskNode) { //$NON-NLS-1$
                        TGFS_TBSTaskNode tbsTask = (TGFS_TBSTaskNode) node;
                        if(tbsTask.getReportsOutputChannel() != null){
                            oldReportsAtOutputs[i] = tbsTask.isReportsAtOutput();
                            tbsTask.setReportsAtOutput(iReportsAtOutput);
                        }
                    }
                }
            }

            // No edit is fired when all three settings are null. A common value preselected by
            // setWFNodes is non-null, so pressing OK without changes still fires an edit.
            if (iWarningPolicy != null || iInputsAtOutput != null || iReportsAtOutput != null) {
                final ChangeOuputsEdit changeOutputsEdit = new ChangeOuputsEdit(
                        iWFNodes, oldWarningPolicies, iWarningPolicy, oldInputsAtOutputs, iInputsAtOutput, oldReportsAtOutputs, iReportsAtOutput,
                        deletedTransitions);
                UndoableEditEvent undoEvent = new UndoableEditEvent(this, changeOutputsEdit);
                TGFS_TSWFTHandler.this.fireUndoableEditEvent(undoEvent);
            }
            return true;
        }

        @Override
        public void setWFNode(WFE_TWFNode inWFNode) {
            // We have multiple nodes here, it makes no sense to use this
        }

        public void setWFNodes(WFE_TWFNode[] inWFNodes) {
            iWFNodes = inWFNodes;
            final HashSet<String> allWarningPolicies = new HashSet<String>(3);
            int nbNodesWithWarning = 0;
            int nbNodesWithError = 0;

            for (WFE_TWFNode iterNode : inWFNodes) {
                if (iterNode.getOutputChannels(WFE_TChannel.Type.WARNING).size() > 0) {
                    allWarningPolicies.add(iterNode.getWarningPolicy());
                    nbNodesWithWarning++;
                }
                if (iterNode.getOutputChannels(WFE_TChannel.Type.ERROR).size() > 0) {
                    nbNodesWithError++;
                }
            }

            // A policy is preselected only when every node has a warning channel and all share it,
            // e.g. three nodes all on "okonwarning". If no node has one, or some node lacks an
            // error channel, the whole group is hidden. Otherwise it shows with nothing selected,
            // and iWarningPolicy stays null until a button is pressed.
            if (allWarningPolicies.size() == 1 && inWFNodes.length == nbNodesWithWarning) {
                String warningPolicy = allWarningPolicies.iterator().next();
                if ("okonwarning".equals(warningPolicy)) { //$NON-NLS-1$
                    iOkOnWarning.setSelected(true);
                } else
                    if ("erroronwarning".equals(warningPolicy)) { //$NON-NLS-1$
                        iErrorOnWarning.setSelected(true);
                    } else
                        if ("dedicatedhandling".equals(warningPolicy)) { //$NON-NLS-1$
                            iDedicatedWarningHandling.setSelected(true);
                        }
                // the error option is only offered when every node has an error channel
                iErrorOnWarning.setVisible(inWFNodes.length == nbNodesWithError);
                iWarningPolicy = warningPolicy;
            } else
                if (allWarningPolicies.size() == 0 || inWFNodes.length != nbNodesWithError) {
                    // no common warning handling to offer
                    iLWarningHandling.setVisible(false);
                    iOkOnWarning.setVisible(false);
                    iErrorOnWarning.setVisible(false);
                    iDedicatedWarningHandling.setVisible(false);
                }

            HashSet<Boolean> allInputsAtOutputs = new HashSet<Boolean>(2);
            int nbNodesWithInputsAtOutput = 0;
            for (WFE_TWFNode iterNode : inWFNodes) {
                if ("bstask".equals(iterNode.getType()) && iterNode instanceof TGFS_TBSTaskNode) { //$NON-NLS-1$
                    if (!TGFS_TTicket.IsChainTicket(((TGFS_TBSTaskNode) iterNode).getTicket())) {
                        allInputsAtOutputs.add(Boolean.valueOf(((TGFS_TBSTaskNode) iterNode).isInputsAtOutput()));
                        nbNodesWithInputsAtOutput++;
                    }
                }
            }
            // The inputs checkbox follows the same rule, counting only bstask nodes without a
            // chain ticket. The checked state is taken over when all nodes qualify and agree. The
            // box is hidden when none qualify. Otherwise it shows unchecked, and iInputsAtOutput
            // stays null until it is toggled.
            if (allInputsAtOutputs.size() == 1 && inWFNodes.length == nbNodesWithInputsAtOutput) {
                Boolean inputsAtOutput = allInputsAtOutputs.iterator().next();
                iCBInputsAtOutput.setSelected(inputsAtOutput.booleanValue());
                iInputsAtOutput = inputsAtOutput;
            } else
                if (allInputsAtOutputs.size() == 0) {
                    iCBInputsAtOutput.setVisible(false);
                }

            HashSet<Boolean> allReportsAtOutputs = new HashSet<Boolean>(2);
            int nbNodesWithReportsAtOutput = 0;
            for (WFE_TWFNode iterNode : inWFNodes) {
                if ("bstask".equals(iterNode.getType()) && iterNode instanceof TGFS_TBSTaskNode) { //$NON-NLS-1$
                    TGFS_TBSTaskNode tbsTask = (TGFS_TBSTaskNode) iterNode;
                    if(tbsTask.getReportsOutputChannel() != null){
                        allReportsAtOutputs.add(Boolean.valueOf(tbsTask.isReportsAtOutput()));
                        nbNodesWithReportsAtOutput++;
                    }
                }
            }
            // The reports checkbox follows the same rule, counting only bstask nodes that have a
            // reports output channel.
            if (allReportsAtOutputs.size() == 1 && inWFNodes.length == nbNodesWithReportsAtOutput) {
                Boolean reportsAtOutput = allReportsAtOutputs.iterator().next();
                iCBReportsAtOutput.setSelected(reportsAtOutput.booleanValue());
                iReportsAtOutput = reportsAtOutput;
            } else
                if (allReportsAtOutputs.size() == 0) {
                    iCBReportsAtOutput.setVisible(false);
                }
        }

        private class WarningPolicyActionListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent inEvent) {
                // The action command equals the policy string, so it is written to the nodes as
                // is.
                iWarningPolicy = inEvent.getActionCommand();
            }
        }

        @Override
        public void dispose() {
        }
    }

    /**
     * Undo record for one notifyOK call. It holds the per-node old values, the common new values,
     * and the edges the change took away.
     */
    private class ChangeOuputsEdit extends AbstractUndoableEdit {

        private WFE_TWFNode[] mNodes;
        private String[] mOldWarningPolicies;
        private String mNewWarningPolicy;
        private Boolean[] mOldInputsAsOutputs;
        private Boolean mNewInputsAsOutput;
        private Boolean[] mOldReportsAtOutputs;
        private Boolean mNewReportsAtOutput;
        private List<DeleteTransitionEdit>[] mOldTransitions;

        @SuppressWarnings("unchecked")
        public ChangeOuputsEdit(WFE_TWFNode[] inNodes, String[] inOldWarningPolicies, String inNewWarningPolicy, Boolean[] inOldInputsAsOutputs,
                Boolean inNewInputsAsOutput, Boolean[] inOldReportsAtOutputs, Boolean inNewReportsAtOutput,
                List<DeleteTransitionEdit>[] inOldTransitions) {
            mNodes = inNodes;
            mOldWarningPolicies = inOldWarningPolicies;
            mNewWarningPolicy = inNewWarningPolicy;
            mOldInputsAsOutputs = inOldInputsAsOutputs;
            mNewInputsAsOutput = inNewInputsAsOutput;
            mOldReportsAtOutputs = inOldReportsAtOutputs;
            mNewReportsAtOutput = inNewReportsAtOutput;

            // Built after notifyOK has already applied the new settings, so the filter below sees
            // the new channel state. Of the edges captured beforehand, only those whose source pin
            // the change hid or removed are kept, and only those are restored or deleted again.
            mOldTransitions = new List[mNodes.length];
            for (int i = 0; i < mNodes.length; i++) {
                WFE_TWFNode node = mNodes[i];
                List<DeleteTransitionEdit> dteList = new ArrayList<DeleteTransitionEdit>();

                // keep only the transitions whose source pin is hidden or no longer an output channel of the node
                for (DeleteTransitionEdit dte : inOldTransitions[i]) {
                    if (!dte.getSourcePin().isVisible() || !node.getOutputChannels().contains(dte.getSourcePin())) {
                        dteList.add(dte);
                    }
                }
                mOldTransitions[i] = dteList;
            }
        }

        @Override
        public String getPresentationName() {
            return Loc.translate("tgf.bswfedit.action.changeOutputs"); //$NON-NLS-1$
        }

        @Override
        public void undo() throws CannotUndoException {
            // All node settings are put back before any captured edge is re-added, because the
            // edges hang off source pins that those settings hid or removed.
            super.undo();
            for (int i = 0; i < mNodes.length; i++) {
                WFE_TWFNode node = mNodes[i];
                String oldWarningPolicy = mOldWarningPolicies[i];
                Boolean oldInputsAsOutput = mOldInputsAsOutputs[i];
                Boolean oldReportsAtOutput = mOldReportsAtOutputs[i];

                // A null entry marks a node the change skipped: no warning channel, a chain
                // ticket, or no reports channel. Such nodes keep their current value. The casts
                // below hold because input and report entries are recorded only for
                // TGFS_TBSTaskNode nodes.
                if (oldWarningPolicy != null) {
                    node.setWarningPolicy(oldWarningPolicy);
                }
                if (oldInputsAsOutput != null) {
                    ((TGFS_TBSTaskNode) node).setInputsAtOutput(oldInputsAsOutput.booleanValue());
                }
                if (oldReportsAtOutput != null) {
                    ((TGFS_TBSTaskNode) node).setReportsAtOutput(oldReportsAtOutput.booleanValue());
                }
            }
            for (int i = 0; i < mNodes.length; i++) {
                for (DeleteTransitionEdit dte : mOldTransitions[i]) {
                    dte.undo();
                }
            }
            validate();
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            // Unlike undo, this works node by node. The node's captured edges are deleted first,
            // then its new settings are applied.
            for (int i = 0; i < mNodes.length; i++) {
                WFE_TWFNode node = mNodes[i];
                String oldWarningPolicy = mOldWarningPolicies[i];
                Boolean oldInputsAsOutput = mOldInputsAsOutputs[i];
                Boolean oldReportsAtOutput = mOldReportsAtOutputs[i];
                for (DeleteTransitionEdit dte : mOldTransitions[i]) {
                    dte.redo();
                }
                // Only nodes that got a value in notifyOK, marked by a non-null old entry, receive
                // the new one again.
                if (oldWarningPolicy != null && mNewWarningPolicy != null) {
                    node.setWarningPolicy(mNewWarningPolicy);
                }
                if (oldInputsAsOutput != null && mNewInputsAsOutput != null) {
                    ((TGFS_TBSTaskNode) node).setInputsAtOutput(mNewInputsAsOutput.booleanValue());
                }
                if (oldReportsAtOutput != null && mNewReportsAtOutput != null) {
                    ((TGFS_TBSTaskNode) node).setReportsAtOutput(mNewReportsAtOutput.booleanValue());
                }
            }
            validate();
        }
    }

    /**
     * Parameter panel for picking a ticket for a task. iDummyNode holds the ticket spec and
     * context while a smart ticket name is edited.
     */
    private class ChangeTicketPanel extends WFE_TAbstractParamPanel {
        /**
         * Moves focus to the ticket table each time the panel is added to a shown hierarchy.
         */
        private class FocusGainedHandler implements AncestorListener {
			/**
			 * Puts focus on the table when the panel becomes part of a showing hierarchy, so Enter
			 * and the arrow keys work at once.
			 */
            @Override
            public void ancestorAdded(AncestorEvent event) {
                iTicketTable.requestFocusInWindow();
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
            }
}

		/**
		 * Records one ticket change on a node as a single undo step, together with the edges the
		 * change removed.
		 */
		private class ChangeTicketEdit extends AbstractUndoableEdit
		{
			private TGFS_TBSTaskNode	mNode;
			private int mOldTicketSpecContext;
			private int mNewTicketSpecContext;
			private String mOldTicketSpec;
			private String mNewTicketSpec;
			private AT_TTicket mOldTicket;
			private AT_TTicket mNewTicket;
			private String mOldName;
			private String mNewName;
			private boolean mOldBroken;
			private boolean mNewBroken;
			private String mOldBrokenRefSpec;
			private String mNewBrokenRefSpec;
			private ArrayList<DeleteTransitionEdit> mTransitions;

			ChangeTicketEdit (TGFS_TBSTaskNode aNode,
			                  int oldCtx,
			                  int newCtx,
							  String oldTicketSpec,
							  String newTicketSpec,
			                  AT_TTicket oldTicket,
			                  AT_TTicket newTicket,
			                  String oldName,
			                  String newName,
							  boolean oldBroken,
							  boolean newBroken,
							  String oldBrokenRefSpec,
							  String newBrokenRefSpec,
			                  ArrayList<DeleteTransitionEdit> deleteEdits)
			{
				mNode               = aNode;
				mOldTicketSpecContext = oldCtx;
				mNewTicketSpecContext = newCtx;
				mOldTicketSpec        = oldTicketSpec;
				mNewTicketSpec        = newTicketSpec;
				mOldTicket      = oldTicket;
				mNewTicket      = newTicket;
				mOldName        = oldName;
				mNewName        = newName;
				mOldBroken      = oldBroken;
				mNewBroken      = newBroken;
				mOldBrokenRefSpec = oldBrokenRefSpec;
				mNewBrokenRefSpec = newBrokenRefSpec;
				mTransitions    = new ArrayList<DeleteTransitionEdit>();
				// Runs after the ticket change, so the output channels are the new ones. Only
				// edges whose source pin no longer exists are kept; edges on pins that survived
				// are not touched by undo or redo.
				for (DeleteTransitionEdit delEdit : deleteEdits)
				{
					if (! aNode.getOutputChannels().contains(delEdit.getSourcePin()))
					{
						mTransitions.add(delEdit);
					}
				}
			}

			public String getPresentationName()
			{
				return Loc.translate("tgf.bswfedit.action.changeParameters"); /*$NON-NLS-1$*/
			}

			public void undo() throws CannotUndoException
			{
				// The base class throws CannotUndoException when the edit cannot be undone, so
				// nothing below runs in that case.
				super.undo();
				mNode.setTicketSpecContext(mOldTicketSpecContext);
				// For a smart spec only the spec string is restored. Otherwise the ticket object
				// is set again.
				if (mOldTicketSpecContext == 2)
				{
					mNode.setTicketSpec(mOldTicketSpec);
				}
				else
				{
					mNode.setTicket(mOldTicket, false,
							      getPrivileges().areWorkflowStructureChangesAllowed());
				}
				// The name and broken state are set after the ticket, so they override anything
				// setting the ticket may have changed.
				mNode.setName(mOldName);
				mNode.setBrokenReferenceSpec(mOldBrokenRefSpec);
				mNode.setBroken(mOldBroken);
				// Edges are restored only after the old ticket is back, because their source pins
				// exist only once the old ticket's channels are recreated.
				for (DeleteTransitionEdit delEdit : mTransitions)
				{
					delEdit.undo();
				}
				TGFS_TSWFTHandler.this.notifyWFNodeUpdated(mNode);
			}

			public void redo() throws CannotRedoException
			{
				super.redo();
				// Redo reverses that order and deletes the lost edges while their pins still
				// exist, before the new ticket removes them.
				for (DeleteTransitionEdit delEdit : mTransitions)
				{
					delEdit.redo();
				}
				mNode.setTicketSpecContext(mNewTicketSpecContext);
				if (mNewTicketSpecContext == 2)
				{
					mNode.setTicketSpec(mNewTicketSpec);
				}
				else
				{
					mNode.setTicket(mNewTicket, false,
							      getPrivileges().areWorkflowStructureChangesAllowed());
				}
				mNode.setName(mNewName);
				mNode.setBrokenReferenceSpec(mNewBrokenRefSpec);
				mNode.setBroken(mNewBroken);
				TGFS_TSWFTHandler.this.notifyWFNodeUpdated(mNode);
			}
		}

        private SN_TLabel iTicketName;
        private TGFS_TTicketTableModel iTicketTableModel;
        private BG_TListTable<TGFS_ITicketProxy> iTicketTable;
        private BG_TCheckBox iTicketByRef;
        private BG_TSearchField iFilterSearchField;
        private JButton iSmartTicNameBtn;
        private JLabel iSmartTicNameLbl;
        private TGFS_TBSTaskNode iTaskNode;
        private TGFS_TBSTaskNode iDummyNode;
        private AncestorListener iAL;
		// Ticket spec context last used before switching to a smart ticket spec (context 2)
        private int iLatestNonSmartTicSpecCtx = 0;

        public ChangeTicketPanel() {
            super();
            init();
            iAL = new FocusGainedHandler();
            this.addAncestorListener(iAL);
        }

        @Override
        public void dispose() {
            // Fields are nulled after release, so a second dispose does nothing.
            if (iAL != null) {
                this.removeAncestorListener(iAL);
                iAL = null;
            }
            if (iTicketTableModel != null) {
                iTicketTableModel.dispose();
                iTicketTableModel = null;
            }
        }

        public boolean notifyCancel() {
            return true;
        }

		public boolean notifyOK()
		{
			// Collect the outgoing edges, so that the ones lost by the
			// ticket change can be restored on undo.
			int         oldContext   = iTaskNode.getTicketSpecContext();
			String      oldTicketSpec = iTaskNode.getTicketSpec();
			AT_TTicket  oldTicket     = iTaskNode.getTicket();
			String      oldName      = iTaskNode.getName();
			boolean     oldBroken    = iTaskNode.isBroken();
			String oldBrokenRef = iTaskNode.getBrokenReferenceSpec();
			ArrayList<DeleteTransitionEdit> deleteEdits = new ArrayList<DeleteTransitionEdit>();
			// Edges must be collected before the ticket changes, since afterwards the pins they
			// start from may be gone and the edges can no longer be found.
			for (WFE_IPin sourcePin : (List<WFE_IPin>) (List) iTaskNode.getOutputChannels())
			{
				for (WFE_IEdge edge : (Collection<WFE_IEdge>) (Collection) TGFS_TSWFTHandler.this.findPinEdges(sourcePin, true, false))
				{
					WFE_IPin source = TGFS_TSWFTHandler.this.getEdgeSource(edge);
					WFE_IPin target = TGFS_TSWFTHandler.this.getEdgeTarget(edge);
					deleteEdits.add(new DeleteTransitionEdit(TGFS_TSWFTHandler.this, edge, source, target));
				}
			}
			// Change ticket ref
			iTaskNode.setBrokenReferenceSpec(null);
			iTaskNode.setBroken(false);
			// The dummy node carries the context chosen in the dialog through the check box and
			// the table selection.
			iTaskNode.setTicketSpecContext(iDummyNode.getTicketSpecContext());
			// A smart spec is taken over as a spec string and needs no table selection.
			if (iDummyNode.hasSmartTicketSpec())
			{
				iTaskNode.setTicketSpec(iDummyNode.getTicketSpec());
			}
			else
			{
				int selRow = iTicketTable.getSelectedRow();
				// With no selected row the ticket is left unchanged, but the context and broken
				// state set above still apply.
				if (selRow >= 0)
				{
					TGFS_ITicketProxy ticketProxy = (TGFS_ITicketProxy) iTicketTable
							.getModel()
							.getValueAt(selRow, 1);
					try
					{
						AT_TTicket ticket  = TGFS_TBSTaskNode.loadTicket(ticketProxy.getID(),
														    TGFS_TSWFTHandler.this.iMain.GetCurrJobFolderJID());
						if ( ! getPrivileges().areWorkflowStructureChangesAllowed() )
						{
						}
						iTaskNode.setTicket(ticket,
								      true,
								      getPrivileges().areWorkflowStructureChangesAllowed());
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			}
			// The new state is read back from the node rather than from the dialog, so the edit
			// records whatever the node ended up with, including when the load below failed and
			// only the context and broken flag changed.
			int        newContext   = iTaskNode.getTicketSpecContext();
			String     newTicketSpec = iTaskNode.getTicketSpec();
			AT_TTicket newTicket    = iTaskNode.getTicket();
			String     newName      = iTaskNode.getName();
			boolean    newBroken    = iTaskNode.isBroken();
			String newBrokenRef = iTaskNode.getBrokenReferenceSpec();
			ChangeTicketEdit changeTicketEdit = new ChangeTicketEdit(iTaskNode,
													     oldContext, newContext,
											   oldTicketSpec, newTicketSpec,
											   oldTicket, newTicket,
											   oldName, newName,
									       oldBroken, newBroken,
											   oldBrokenRef, newBrokenRef,
													     deleteEdits);
			UndoableEditEvent editEvent = new UndoableEditEvent(iTaskNode, changeTicketEdit);
			TGFS_TSWFTHandler.this.fireUndoableEditEvent(editEvent);

			TGFS_TSWFTHandler.this.notifyWFNodeUpdated(iTaskNode);

			return true;
		}

		public void setWFNode(WFE_TWFNode node)
		{
			iTaskNode  = (TGFS_TBSTaskNode) node;
			// The dummy node is a scratch copy. The dialog edits only its context, so the real
			// node is not touched until OK. The listener is added before the setters, so the check
			// box already follows the initial context.
			iDummyNode = new TGFS_TBSTaskNode();
			iDummyNode.addPropertyChangeListener(new TicketSpecContextChangeHandler());
			iDummyNode.setTicket(iTaskNode.getTicket());
			iDummyNode.setTicketSpec(iTaskNode.getTicketSpec());
			iDummyNode.setTicketSpecContext(iTaskNode.getTicketSpecContext());
			Vector<String> taskNames = new Vector<String>(1);
			// The table lists only tickets of the current ticket's task, so the node must already
			// have a ticket.
			taskNames.add(iTaskNode.getTicket().TaskName());
			iTicketTableModel.setTasks(taskNames, TGFS_TSWFTHandler.this.iSWFTModel.GetJobFolder());
			if( iTaskNode.hasReferencedTicketSpec() )
			{
				String ticketID = iTaskNode.getTicket().Name();
				// Returns false when no row has this ID, and the selection is then left as it was.
				if (! selectTicketRow(ticketID))
				{
					// Retry with a leading '/'
					selectTicketRow("/" + ticketID);
				}
			}
			else if( iTaskNode.hasSmartTicketSpec() )
			{
				try
				{
					String ticketName = TGFS_TTicket.ShortTicketName(iTaskNode.getTicketSpec());
					iTicketName.setModel(TGFS_TSWFTHandler.this.getSmartNameModel());
					iTicketName.setText(ticketName);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
			// OK stays disabled until a row is picked, unless the node already has a smart spec.
			if( iTicketTable.getSelectedRowCount() == 0 
					       && ! iTaskNode.hasSmartTicketSpec() )
			{
				getOKAction()
						.setEnabled(false);
			}
		}

		/**
		 * Linear search over the model rows by the ID of the proxy in column 1. Returns true only
		 * when a row was found and selected.
		 */
		private boolean selectTicketRow(String aTicketID)
		{
			boolean selected = false;
			int idx = 0;
			while (idx < iTicketTable.getModel().getRowCount())
			{
				String ticketID = ((TGFS_ITicketProxy) iTicketTable
						.getModel()
						.getValueAt(idx, 1))
						.getID();
				if (aTicketID.equals(ticketID)) break;
				idx++;
			}
			if (idx < iTicketTable.getModel().getRowCount())
			{
				iTicketTable.getSelectionModel().setSelectionInterval(idx, idx);
				iTicketTable.ensureRowIsVisible(idx);
				selected = true;
			}
			return selected;
		}

		private void init()
		{
			ListSelectionModel selModel;
			iFilterSearchField = new BG_TSearchField();
			iTicketTableModel = new TGFS_TTicketTableModel(TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider));
			iTicketTable = new BG_TListTable<TGFS_ITicketProxy>(iTicketTableModel);
			iTicketTable.setColumnCount(2);
			iTicketTable.selectColumnHeader(0);
			iTicketTable.setBorder(new EmptyBorder(0, 0, 0, 0));
			iTicketTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			iTicketTable.setColumnName(0, Loc.translate("tgf.column.tasktype")); /*$NON-NLS-1$*/
			iTicketTable.setColumnName(1, Loc.translate("tgf.column.TicketGallery"));  /*$NON-NLS-1$*/
			iTicketTable.getColumnModel()
			               .getColumn(0)
			               .setCellRenderer(new BG_TTextTableRenderer(
					               new TGFS_TTicketTaskNameFormatter(),
					               new TGFS_TTicketSmallTaskIconImager()));
			iTicketTable.getColumnModel()
			               .getColumn(1)
			               .setCellRenderer(new BG_TTextTableRenderer(
					               new TGFS_TTicketNameFormatter(),
					               new TGFS_TTicketIconImager()));
			iTicketTable.setMatcher(1, new BG_TMatcher(new TGFS_TTicketNameFormatter()));
			iTicketTable.setRowHeight(iTicketTable.getPreferredRowHeight());
			// The view is 600 pixels wide and 12 rows high, e.g. 192 pixels at a 16-pixel row
			// height.
			iTicketTable.setPreferredScrollableViewportSize(new Dimension(600, 12 * iTicketTable.getRowHeight()));
			iTicketTable.setComparator(0, new BG_TTextComparator(new TGFS_TTicketTaskNameFormatter()));
			iTicketTable.setComparator(1, new BG_TTextComparator(new TGFS_TTicketNameFormatter()));
			iTicketTable.selectColumnHeader(1);
			BG_TScrollPane sp = new BG_TScrollPane(iTicketTable);
			iTicketByRef = new BG_TCheckBox(Loc.translate("bswfedit.loadbyref")); /*$NON-NLS-1$*/
			iSmartTicNameBtn = new JButton(new SmartTicetNameAction());
			iSmartTicNameBtn.setIcon(BG_TImageIcon.LoadImageFor("smartname_button"));
			iSmartTicNameLbl = new JLabel(Loc.translate("bswfedit.ct.lbl.smartticname")); /*$NON-NLS-1$*/
			iTicketName      = new SN_TLabel();
			iTicketName.setAutoCreateDefaultToolTipText(true);
			iTicketName.setTextSelectable(true);
			iTicketName.setMinimumWidth(0);
			iTicketName.setText("-");
			BG_TLineBox topPanel = new BG_TLineBox(4);
			topPanel.add(new JLabel(Loc.translate("bswfedit.ct.lbl.ticname")));
			topPanel.add(iTicketName);
			topPanel.add(Box.createHorizontalGlue());
			topPanel.add(iFilterSearchField);
			BG_TLineBox midPanel = new BG_TLineBox();
			midPanel.add(iTicketByRef);
			midPanel.add(Box.createHorizontalGlue());
			setLayout(new BG_TPageBoxLayout(4));
			add(topPanel);
			add(sp, "Vertical");
			add(midPanel);
			iTicketByRef.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					// In smart mode the box is forced on and disabled, so its changes must not
					// overwrite context 2. Otherwise selected means 1 and deselected means 0.
					if( iDummyNode.hasSmartTicketSpec() )
					{
						return;
					}
					int selState = (e.getStateChange() 
										== ItemEvent.SELECTED)
					                 ? 1
					                 : 0;
					iDummyNode.setTicketSpecContext(selState);
				}
			});
			iFilterSearchField.getDocument().addDocumentListener(new DocumentListener()
			{
				public void changedUpdate(DocumentEvent e)
				{
					updateFilter();
				}

				public void insertUpdate(DocumentEvent e)
				{
					updateFilter();
				}

				public void removeUpdate(DocumentEvent e)
				{
					updateFilter();
				}
			});
			selModel = iTicketTable.getSelectionModel();
			selModel.addListSelectionListener(new ListSelectionListener()
			{
				private TGFS_TTicketIconImager mTicketIconProvider = new TGFS_TTicketIconImager();
				public void valueChanged(ListSelectionEvent e)
				{
					// OK is allowed only while a row is selected.
					getOKAction().setEnabled(iTicketTable.getSelectedRowCount() > 0);
					int row = iTicketTable.getSelectedRow();
					if (row < 0)
					{
						iTicketName.setText("-");
						iTicketName.setIcon(null);
					}
					else
					{
						TGFS_ITicketProxy ticket = (TGFS_ITicketProxy) iTicketTable
								.getModel()
								.getValueAt(row, 1);
						iTicketName.setText(ticket.getName());
						iTicketName.setIcon(mTicketIconProvider.getIcon(ticket));
					}
					// Picking a row leaves smart mode. The last non-smart context is restored, so
					// the by-reference choice from before comes back.
					if( iDummyNode.hasSmartTicketSpec() )
					{
						iDummyNode.setTicketSpecContext(iLatestNonSmartTicSpecCtx);
					}
				}
			});
			iTicketTable.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					// A double click with the left button on a row acts as OK. A double click on
					// empty space below the rows is ignored.
					if (e.getButton() == MouseEvent.BUTTON1
					    && e.getClickCount() == 2
					    && iTicketTable.rowAtPoint(e.getPoint()) != -1)
					{
						getOKAction().actionPerformed(new ActionEvent(iTicketTable, ActionEvent.ACTION_PERFORMED, ""));
					}
				}
			});
			AbstractAction doOK = new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					getOKAction().actionPerformed(e);
				}
			};
			// Enter in the table runs the dialog's OK action instead of the table's default Enter
			// behaviour.
			iTicketTable.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "doOK");
			iTicketTable.getActionMap().put("doOK", doOK);
		}

		/**
		 * The filter is rebuilt from the current text on every insert, remove or change in the
		 * search field.
		 */
		private void updateFilter()
		{
			String ticketFilter = iFilterSearchField.getText();
			iTicketTable.setFilter(new TGFS_TTicketFilter(ticketFilter, null));
		}
		/**
		 * Keeps the check box in line with the dummy node's context. Context 2 forces it on and
		 * disabled, 1 sets it on, and any other value sets it off. Both values must be non-null
		 * Integers.
		 */
		private class TicketSpecContextChangeHandler implements PropertyChangeListener
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				String propName = e.getPropertyName();
				if ("ticketSpecContext".equals(propName))
				{
					int newCtx = (Integer) e.getNewValue();
					int oldCtx = (Integer) e.getOldValue();
					if (oldCtx == newCtx) return;
					// Context 2 is a smart ticket spec, which is always loaded by reference
					if (newCtx == 2)
					{
						iTicketByRef.setSelected(true);
						iTicketByRef.setEnabled(false);
					}
					else if (newCtx == 1)
					{
						iTicketByRef.setSelected(true);
						iTicketByRef.setEnabled(true);
					}
					else
					{
						iTicketByRef.setSelected(false);
						iTicketByRef.setEnabled(true);
					}
					// Only non-smart contexts are remembered, so leaving smart mode can return to
					// 0 or 1.
					if( newCtx != 2 )
					{
						iLatestNonSmartTicSpecCtx = newCtx;
					}
				}
			}
		}

        private class SmartTicetNameAction extends AbstractAction
        {
            public void actionPerformed(final ActionEvent e)
            {
                Window pw = SwingUtilities.getWindowAncestor(ChangeTicketPanel.this);
                WFE_TParamDialog dialog = new WFE_TParamDialog(pw);

                // remember the current context so it can be restored when the dialog is not confirmed
                int oldContext = iDummyNode.getTicketSpecContext();
                // The context is set before the factory call, so the panel is created for a node
                // already in context 2.
                iDummyNode.setTicketSpecContext(2);
                WFE_TSmartTicketParamPanel panel = (WFE_TSmartTicketParamPanel) new ParameterPanelFactory()
                        .createParamPanel(iDummyNode);

                if (dialog != null && panel != null)
                {
                    dialog.setTitle(Loc.translate("bswfedit.ct.smart.tit"));
                    panel.setWFNode(iDummyNode);
                    dialog.setWFNodeParamPanel(panel);
                    dialog.setLocationRelativeTo(null);
                    int result = dialog.showModal();
                    try
                    {
                        // A result of 0 means the dialog was confirmed. Only then does the chosen
                        // ticket replace the table selection.
                        if (result == 0)
                        {
                            // The table selection is cleared so the smart ticket name, not a
                            // listed ticket, is what the OK action applies.
                            iTicketTable.clearSelection();
                            iTicketName.SetModel(TGFS_TSWFTHandler.this.getSmartNameModel());
                            iTicketName.setText(TGFS_TTicket.ShortTicketName(iDummyNode.getTicketSpec()));
                            // The icon depends on the ticket name: when no job folder can be
                            // derived from it, the global icon is used, otherwise the job icon.
                            BG_TImageIcon icon = TGFS_TTicket.JobFolderFromTicketName(iDummyNode.getTicketSpec()) == null
                                    ? BG_TImageIcon.LoadImageFor("show_tickets_global")
                                    : BG_TImageIcon.LoadImageFor("show_tickets_job");
                            iTicketName.setIcon(icon);
                            // OK is enabled here because a valid smart ticket now exists even with
                            // nothing selected in the table.
                            getOKAction().setEnabled(true);
                            iDummyNode.setTicketSpecContext(2);
                        }
                        else
                        {
                            iDummyNode.setTicketSpecContext(oldContext);
                        }
                    }
                    catch (Exception x)
                    {
                        x.printStackTrace();
                    }
                    finally
                    {
                        // The dialog is disposed whether or not the result handling throws.
                        dialog.dispose();
                    }
                }
            }
        }
}

    private class ChangeTicketAction extends WFE_IContextAction
    {
        public ChangeTicketAction()
        {
            putValue(NAME, Loc.translate("bswfedit.tsk.ctx.changeticket") + "...");
            putValue(ACTION_COMMAND_KEY, "SWFTHandler/ChangeTicket");
        }

        public void actionPerformed(final ActionEvent e)
        {
            Window pw = SwingUtilities.getWindowAncestor(getView());
            WFE_TParamDialog dialog = new WFE_TParamDialog(pw);

            if (dialog != null)
            {
                ChangeTicketPanel panel = new ChangeTicketPanel();
                panel.setPrivileges(getPrivileges());

                Collection wndv = getSelectedWFNodes();

                dialog.setTitle(Loc.translate("bswfedit.tsk.ctx.changeticket"));
                dialog.setWFNodeParamPanel(panel);
                dialog.addActionButton(panel.iSmartTicNameBtn);
                dialog.addActionButton(panel.iSmartTicNameLbl);
                // Only the first selected node is edited. This relies on at least one node being
                // selected, and isMultipleSelectionSupported returns false so the action targets a
                // single node.
                panel.setWFNode((WFE_TWFNode) wndv.iterator().next());
                dialog.setLocationRelativeTo(null);
                dialog.setModal(true);
                dialog.setVisible(true);

                // setVisible blocks while the modal dialog is open, so disposal happens only after
                // the user closes it.
                dialog.dispose();
            }
        }

        public void itemStateChanged(final ItemEvent e)
        {
        }

        public boolean isMultipleSelectionSupported()
        {
            return false;
        }
    }

    private class HoldTaskAction extends WFE_IContextAction
    {
        public HoldTaskAction()
        {
            putValue(NAME, Loc.translate("tgf.bswfedit.action.hold"));
            putValue(ACTION_COMMAND_KEY, "SWFTHandler/HoldTask");
        }

        @Override
        public void actionPerformed(final ActionEvent actionEvent)
        {
            // The try wraps the whole loop, so the first exception, including a failed cast of a
            // selected object, stops the remaining tasks.
            try
            {
                Set<TGFS_TSWFTOperation> os = (Set<TGFS_TSWFTOperation>) (Set) getSelectedObjects();
                for (TGFS_TSWFTOperation o : os)
                {
                    String id = o.getID();
                    TGFS_TTaskStatus st = getTaskStatus(id);
                    // Tasks with no known status are skipped.
                    if (st == null) continue;
                    // only tasks in state "2" can be held
                    if (! ( (String) (st.getTaskInfo()).get("State")).equals("2"))
                        continue;
                    // hold the task
                    getTMProxy().HoldTask(id);
                }
            }
            catch (Throwable x)
            {
                x.printStackTrace();
            }
        }

        public boolean isMultipleSelectionSupported()
        {
            return true;
        }

        public void itemStateChanged(final ItemEvent itemEvent)
        {
        }
    }

    private class ReleaseTaskAction extends WFE_IContextAction
    {
        public ReleaseTaskAction()
        {
            putValue(NAME, Loc.translate("tgf.bswfedit.action.release"));
            putValue(ACTION_COMMAND_KEY, "SWFTHandler/ReleaseTask");
        }

        @Override
        public void actionPerformed(final ActionEvent actionEvent)
        {
            // As with hold, any exception ends the loop for all remaining tasks.
            try
            {
                Set<TGFS_TSWFTOperation> os = (Set<TGFS_TSWFTOperation>) (Set) getSelectedObjects();
                for (TGFS_TSWFTOperation o : os)
                {
                    String id = o.getID();
                    TGFS_TTaskStatus st = getTaskStatus(id);
                    if (st == null) continue;
                    String state = (String) (st.getTaskInfo()).get("State");
                    // only tasks in state "0" or "1" can be released
                    if (! (state.equals("0") || state.equals("1")))
                        continue;
                    // release the task
                    getTMProxy().ReleaseTask(id);
                }
            }
            catch (Throwable x)
            {
                x.printStackTrace();
            }
        }

        public boolean isMultipleSelectionSupported()
        {
            return true;
        }

        public void itemStateChanged(final ItemEvent itemEvent)
        {
        }
    }

    private class CancelTaskAction extends WFE_IContextAction
    {
        public CancelTaskAction()
        {
            putValue(NAME, Loc.translate("tgf.bswfedit.action.cancel"));
            putValue(ACTION_COMMAND_KEY, "SWFTHandler/CancelTask");
        }

        @Override
        public void actionPerformed(final ActionEvent actionEvent)
        {
            // As with hold, any exception ends the loop for all remaining tasks.
            try
            {
                Set<TGFS_TSWFTOperation> os = (Set<TGFS_TSWFTOperation>) (Set) getSelectedObjects();
                for (TGFS_TSWFTOperation o : os)
                {
                    String id = o.getID();
                    TGFS_TTaskStatus st = getTaskStatus(id);
                    if (st == null) continue;
                    // tasks in state "6" are skipped
                    if ( ( (String) (st.getTaskInfo()).get("State")).equals("6"))
                        continue;
                    // cancel the task
                    getTMProxy().CancelTask(id);
                }
            }
            catch (Throwable x)
            {
                x.printStackTrace();
            }
        }

        public boolean isMultipleSelectionSupported()
        {
            return true;
        }

        public void itemStateChanged(ItemEvent e)
        {
        }
    }

    /**
     * Priority submenu whose items reflect, and set, the priority of the selected operations each
     * time it opens.
     */
    private class PriorityMenu extends JMenu
    {
        private JCheckBoxMenuItem mImmediatePriority;
        private JCheckBoxMenuItem mLowPriority;
        private JCheckBoxMenuItem mMediumPriority;
        private JCheckBoxMenuItem mHighPriority;
        private Boolean mHasPriorityAccessRights;

        public PriorityMenu()
        {
            super(Loc.translate("tgf.bswfedit.priority"));

            mImmediatePriority = new JCheckBoxMenuItem(Loc.translate("tgf.bswfedit.priority.immediate"));
            mImmediatePriority.addActionListener(mActionHandler);
            mHighPriority = new JCheckBoxMenuItem(Loc.translate("tgf.bswfedit.priority.high"));
            mHighPriority.addActionListener(mActionHandler);
            mMediumPriority = new JCheckBoxMenuItem(Loc.translate("tgf.bswfedit.priority.medium"));
            mMediumPriority.addActionListener(mActionHandler);
            mLowPriority = new JCheckBoxMenuItem(Loc.translate("tgf.bswfedit.priority.low"));
            mLowPriority.addActionListener(mActionHandler);

            addMenuListener(new MenuHandler());
        }

        /**
         * This field initializer runs before the constructor body, so mActionHandler is already
         * non-null when the check box items register it above.
         */
        ActionHandler mActionHandler = new ActionHandler();

        private void update()
        {
            // The menu is emptied and rebuilt every time it opens, reusing the same four items, so
            // visibility always follows the current selection and rights.
            removeAll();

            boolean immediate_checked = false;
            boolean medium_checked = false;
            boolean low_checked = false;
            boolean high_checked = false;
            boolean enabled = false;

            // current selection
            Set selection = TGFS_TSWFTHandler.this.getSelectedObjects();
            Collection operations = getOperations();

            for (Iterator iter = selection.iterator(); iter.hasNext();)
            {
                Object object = iter.next();
                if (operations.contains(object))
                {
                    TGFS_TSWFTOperation operation = (TGFS_TSWFTOperation) object;
                    TGFS_TTaskStatus status = getTaskStatus(operation.getID());


                    if (status != null)
                    {
                        Byte priority = (Byte)status.getTaskInfo().get("Priority");

                        // Thresholds are tested from highest to lowest, so each task checks
                        // exactly one item. With several tasks selected, several items can be
                        // checked at once.
                        if (priority.compareTo(TM_IIF.sTPImmediate) >= 0)
                            immediate_checked = true;
                        else if (priority.compareTo(TM_IIF.sTPHigh) >= 0)
                            high_checked = true;
                        else if (priority.compareTo(TM_IIF.sTPNormal) >= 0)
                            medium_checked = true;
                        else
                            low_checked = true;
                        // Items become enabled only if at least one selected operation has a known
                        // status. With no such task, all four stay disabled.
                        enabled = true;
                    } // if
                } // if
            } // for
            mImmediatePriority.setSelected(immediate_checked);
            mHighPriority.setSelected(high_checked);
            mMediumPriority.setSelected(medium_checked);
            mLowPriority.setSelected(low_checked);

            mImmediatePriority.setEnabled(enabled);
            mHighPriority.setEnabled(enabled);
            mMediumPriority.setEnabled(enabled);
            mLowPriority.setEnabled(enabled);

            // The high item is added only with priority rights, but its checked and enabled state
            // is still computed for every selected task.
            if (hasPriorityAccessRights())
                add(mHighPriority);
            add(mMediumPriority);
            add(mLowPriority);
            // Immediate is offered only with priority rights and exactly one selected object. The
            // size counts every selected object, not just operations.
            if (hasPriorityAccessRights() && (selection.size() == 1))
            {
                addSeparator();
                add(mImmediatePriority);
            }
        } // update

        /**
         * Checks the user privilege for setting high and immediate priorities.
         * 
         * @return TRUE if the logon user is allowed to set high and immediate priorities.
         */
        private boolean hasPriorityAccessRights()
        {
            // The permission is looked up once per menu instance and cached. Later changes to the
            // user's rights are not seen by this menu.
            if (mHasPriorityAccessRights == null)
            {
                if (BG_TPerm.UAR("tgf.priority.high"))
                    mHasPriorityAccessRights = Boolean.TRUE;
                else
                    mHasPriorityAccessRights = Boolean.FALSE;
            } // if
            return mHasPriorityAccessRights;
        } // hasPriorityAccessRights

        private class MenuHandler implements MenuListener
        {
            public void menuCanceled(MenuEvent e)
            {
            }

            public void menuDeselected(MenuEvent e)
            {
            }

            public void menuSelected(MenuEvent e)
            {
                update();
            } // menuSelected
        } // MenuHandler

        private class ActionHandler implements ActionListener
        {
            public void actionPerformed(ActionEvent e)
            {
                Byte new_priority;

                // Any source other than the first three items falls through to low priority.
                if (e.getSource().equals(mImmediatePriority))
                    new_priority = TM_IIF.sTPImmediate;
                else if (e.getSource().equals(mHighPriority))
                    new_priority = TM_IIF.sTPHigh;
                else if (e.getSource().equals(mMediumPriority))
                    new_priority = TM_IIF.sTPNormal;
                else
                    new_priority = TM_IIF.sTPLow;

                // current selection
                Set selection = TGFS_TSWFTHandler.this.getSelectedObjects();
                Collection operations = getOperations();

                for (Iterator iter = selection.iterator(); iter.hasNext();)
                {
                    Object object = iter.next();
                    // Selected objects that are not operations of this workflow are ignored.
                    if (operations.contains(object))
                    {
                        TGFS_TSWFTOperation operation = (TGFS_TSWFTOperation) object;
                        TGFS_TTaskStatus status = getTaskStatus(operation.getID());

                        if (status != null)
                        {
                            // SetPriority is sent only when the priority actually changes. A
                            // failure is printed and the loop continues with the next task.
                            if (!((Byte)status.getTaskInfo().get("Priority")).equals(new_priority))
                            {
                                try
                                {
                                    getTMProxy().SetPriority(operation.getID(), new_priority);
                                } // try
                                catch (Exception x)
                                {
                                    x.printStackTrace();
                                } // catch
                                catch (Throwable x)
                                {
                                    x.printStackTrace();
                                } // catch
                            } // if
                        } // if
                    } // if
                } // for
            } // actionPerformed
        } // ActionHandler
    }

	private class ReferencedWorkflowSavedHandler implements PropertyChangeListener
	{
		private TGFS_TSWFTTicketFrame mTicketFrame;
		private TGFS_TSWFTTaskFrame mTaskFrame;
		private TGFS_TBSTaskNode mNode;

		public ReferencedWorkflowSavedHandler(TGFS_TSWFTTicketFrame aTicketFrame, TGFS_TBSTaskNode aNode)
		{
			mTicketFrame = aTicketFrame;
			mNode = aNode;
		}

		public ReferencedWorkflowSavedHandler(TGFS_TSWFTTaskFrame aTaskFrame, TGFS_TBSTaskNode aNode)
		{
			mTaskFrame = aTaskFrame;
			mNode = aNode;
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Either property name triggers the refresh, so both sources of the save event are
			// handled the same way.
			if ("SavePerformed".equals(evt.getPropertyName())
					|| "SAVED".equals(evt.getPropertyName()))
			{
				AT_TTicket ticket = null;

				// Each constructor sets only one of the two frames. If neither yields a ticket,
				// the event is ignored.
				if (mTicketFrame != null)
				{
					ticket = mTicketFrame.getTicket();
				}
				else if (mTaskFrame != null)
				{
					ticket = mTaskFrame.getTicket();
				}

				if (ticket != null)
				{
					// Captured before setTicket, because setTicket may replace the node's output
					// channels.
					Collection<WFE_TOutputChannel> oldOutputChannels = mNode
							.getOutputChannels();

					// Remember the output channels that have transitions.
					HashSet<WFE_TOutputChannel> set = new HashSet<WFE_TOutputChannel>(
							oldOutputChannels.size());
					for (WFE_TOutputChannel oldChannel : oldOutputChannels)
					{
						if (findPinEdges(oldChannel, true, false).size() > 0)
							set.add(oldChannel);
					}

					// Update node.
					mNode.setTicket(ticket, false,
							getPrivileges().areWorkflowStructureChangesAllowed());

					// Channels that had transitions before the update and no longer exist after
					// it. Those transitions cannot be restored, so the edit fired below refuses
					// both undo and redo.
					set.removeAll(mNode.getOutputChannels());
					if (set.size() > 0)
					{
						AbstractUndoableEdit edit = new AbstractUndoableEdit()
						{

							public boolean canUndo()
							{
								return false;
							}

							public boolean canRedo()
							{
								return false;
							}
						};

						UndoableEditEvent undoableEditEvent = new UndoableEditEvent(mNode, edit);
						fireUndoableEditEvent(undoableEditEvent);
					}

					notifyWFNodeUpdated(mNode); // Update view.
				}
			}

		}

	}
}
