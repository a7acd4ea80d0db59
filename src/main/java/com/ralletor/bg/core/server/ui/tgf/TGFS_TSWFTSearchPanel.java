package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TTA;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TCompoundComparator;
import com.ralletor.bg.core.server.ui.general.BG_TDetailedSectionHeaderListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatedList;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultListCellRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeBar;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IExistsPredicateEvaluator;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IPredicateConverter;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TExistsPredicate;
import com.dorviza.core.predicate.BG_TPredicateConverter;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.wf.editor2.WFE_IWFNodeListener;
import com.dorviza.wf.editor2.WFE_TResourceManager;
import com.dorviza.wf.editor2.WFE_TWFNodeEvent;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.WFE_TApplication;
import com.dorviza.wf.ui.WFE_TApplicationHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * The panel for workflow searching.
 */
public class TGFS_TSWFTSearchPanel extends JPanel
{
    // Whether to refresh the list on the next visualization.
    private boolean mDirty;

    // The predicate editor.
    private BG_TScopeBar mScopeBar;

    // The model containing the search matches.
    private MatchesListModel mMatchesListModel;

    // The list of search matches.
    private MatchesList mMatchesList;

    // The predicate evaluator for nodes.
    private BG_TPredicateEvaluator<WFE_TWFNode> mNodeEvaluator;

    // The current workflow path.
    private String mWorkflowPath;
    // The workflow root handler to the top workflow.
    private TGFS_TSWFTHandler mWorkflowRootHandler;
    // The workflow handler for the current workflow.
    private TGFS_TSWFTHandler mWorkflowHandler;
    private TGFS_ISWFTContext mWorkflowContext;

    // The workflow node change handler.
    private NodeChangeHandler mNodeChangeHandler;

    // Flag to prevent a recursive list selection.
    private boolean mWorkflowIsAdjusting;

    // The predicate debouncer.
    private BG_TPredicateDebouncer mPredicateDebouncer;

    // The predicate converter.
    private BG_TPredicateConverter mPredicateConverter;

    // The default predicate for the predicate editor.
    private BG_IPredicate mDefaultPredicate;

    /**
     * Creates a new search panel i.e. the right half of the view.
     */
    public TGFS_TSWFTSearchPanel()
    {
        // Opaque, so the details pane background is actually painted; the matches list copies it
        // at line 230.
        setOpaque(true);
        setBackground(BG_TDetailsPane.getDefaultBackground(this));

        // Dirty from the start, so the first addNotify runs the search.
        mDirty = true;
        mWorkflowIsAdjusting = false;

        // Create the default predicate.
        mDefaultPredicate =
            new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
                new BG_IPredicate[] {
                new BG_TComparisonPredicate("taskName",
                    BG_IRule.createDefaultRule(BG_TStringRule.class)) });

        // Create the predicate debouncer to debounce the scope bar because the
        // scope bar can change a lot of intermediate predicates during
        // modifications causing a lot of performance issues during searches.
        mPredicateDebouncer = new BG_TPredicateDebouncer();

        // Create the predicate converter to find all the task types
        // that match the configured predicate and change the predicate
        // so that it tests for these specific task types. This avoids
        // partial searching on the task name due to multiple task types
        // having the same prefix. It also allows searching on the human
        // readable ticket task names.
        mPredicateConverter = new BG_TPredicateConverter();
        // Only the "taskName" attribute is converted. Predicates on the other attributes reach the
        // evaluator as the user wrote them.
        mPredicateConverter.setConverter("taskName", new TaskNameConverter());

        // The templates configure the attributes editable in the predicate
        // editor.
        List<BG_TTemplate> templatesList = new ArrayList<>();
        templatesList.add(new BG_TTemplate("taskName",
            Loc.translate("tgf.attribute.TASK_TYPE"), "", BG_TStringRule.class,
            new BG_TStringRuleRenderer(new TaskTypeStringProvider())));
        templatesList.add(new BG_TTemplate("nodeLabel",
            Loc.translate("tgf.attribute.NODE_LABEL"), "", BG_TStringRule.class));
        // parameter.name and parameter.value only resolve inside a "parameter" exists clause,
        // which is what the relationship below limits them to.
        templatesList.add(new BG_TTemplate("parameter.name",
            Loc.translate("tgf.attribute.PARAMETER_NAME"), "", BG_TStringRule.class));
        templatesList.add(new BG_TTemplate("parameter.value",
            Loc.translate("tgf.attribute.PARAMETER_VALUE"), "", BG_TStringRule.class));

        // Restrict the use of a template to the paths specified in the
        // relationships.
        BG_TRelationship[] relationships = {
            new BG_TRelationship("", "parameter",
                Loc.translate("tgf.collection.A_PARAMETER")) };

        // Create the predicate editor.
        BG_TTemplate[] templatesArray = new BG_TTemplate[templatesList.size()];
        templatesList.toArray(templatesArray);
        BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
        predicateEditor.setTemplates(templatesArray);
        predicateEditor.setRelationships(relationships);

        // Create the scope bar.
        mScopeBar = new BG_TScopeBar();
        mScopeBar.setPredicateEditor(predicateEditor);

        // Customise the appearance on macOS versions after Catalina.
        if (BG_TSystem.MAC_OS_X && !BG_TSystem.TIGER && !BG_TSystem.LEOPARD &&
                !BG_TSystem.SNOW_LEOPARD && !BG_TSystem.LION &&
                !BG_TSystem.MOUNTAIN_LION && !BG_TSystem.MAVERICKS &&
                !BG_TSystem.YOSEMITE && !BG_TSystem.EL_CAPITAN &&
                !BG_TSystem.SIERRA && !BG_TSystem.HIGH_SIERRA &&
                !BG_TSystem.MOJAVE && !BG_TSystem.CATALINA)
        {
            // Match the header and row background with the table background.
            mScopeBar.setHeaderBackgroundPaint(new FillBorder(
                UIManager.getColor("Table.background")));
            predicateEditor.setRowBackground(UIManager
                .getColor("Table.background"));
        }

        // The default is an AND over a single taskName comparison with the default string rule.
        // The same instance is restored on cancel.
        predicateEditor.setPredicate(mDefaultPredicate);
        // The owner obtains the scope bar through getScopeBar and decides where and when it is
        // shown.
        mScopeBar.setVisible(false);

        // Create the predicate evaluator.
        mNodeEvaluator = new BG_TPredicateEvaluator<>();
        // Must be a TicketDictionary, because ParameterExistsPredicateEvaluator casts the
        // dictionary it receives to that class.
        mNodeEvaluator.setDictionary(new TicketDictionary());
        // Exists predicates over "parameter" go through the traverser and back into this same
        // evaluator, with parameter.name and parameter.value substituted.
        mNodeEvaluator.setExistsPredicateEvaluator("parameter",
            new ParameterExistsPredicateEvaluator(mNodeEvaluator));

        // Initialize the model and set up the gui.
        mMatchesListModel = new MatchesListModel();
        mMatchesList = new MatchesList();
        mMatchesList.setModel(mMatchesListModel);
        mMatchesList.setBackground(getBackground());
        // Both the selection and mouse handlers act only when exactly one match is selected.
        mMatchesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Create the workflow node change handler.
        mNodeChangeHandler = new NodeChangeHandler();

        // Create the scroll pane.
        BG_TScrollPane scrollPane = new BG_TScrollPane(mMatchesList);
        scrollPane.setBorder(null);

        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        // Create a vertical strut so that the scroll pane starts just
        // below the search field.
        add(Box.createVerticalStrut(3));
        add(scrollPane);

        // Add the handlers to the matches list, the scope bar, the scope
        // cancel button and the predicate debouncer.
        mMatchesList.getSelectionModel().addListSelectionListener(
            new SelectionHandler());
        mMatchesList.addMouseListener(new MouseHandler());
        mMatchesList.addFocusListener(new FocusHandler());
        // Predicate changes flow from the scope bar to PredicateChangeHandler, then through the
        // debouncer to SearchChangeHandler, which calls refresh.
        mScopeBar.addPropertyChangeListener("predicate",
            new PredicateChangeHandler());
        // Restoring the default predicate fires a predicate change, which runs a new search
        // through the same chain.
        mScopeBar.getCancelButton().addActionListener(
            new SearchCancelledHandler());
        mPredicateDebouncer.addPropertyChangeListener("predicate",
            new SearchChangeHandler());
    }

    /**
     * Sets the workflow handlers for this panel.
     *
     * @param wfHandler
     *            The workflow containing the nodes to search.
     */
    public void setSWFTHandler(TGFS_TSWFTHandler wfHandler, String wfPath,
        String wfLabel)
    {
        // only if it is the top level workflow do you know it points to swft
        // so this is also the root.
        if ("swft".equals(wfPath))
            mWorkflowRootHandler = wfHandler;

        // Make sure we're not listening to changes of any old handler.
        if (mWorkflowHandler != null)
            mWorkflowHandler.removeWFNodeListener(mNodeChangeHandler);

        // Store the new workflow handler.
        mWorkflowPath = wfPath;
        // mWorkflowPath is the prefix NodeChangeHandler uses for match paths of this handler's
        // nodes, so the path and the handler must change together.
        mWorkflowHandler = wfHandler;

        // If this search panel is displayable, start listening immediately.
        if (isDisplayable() && mWorkflowHandler != null)
            mWorkflowHandler.addWFNodeListener(mNodeChangeHandler);

        // Can do the search now?
        if (mDirty && isDisplayable())
        {
            // No, the search is done in addNotify.
        }
    }

    /**
     * Sets the workflow context for this panel.
     *
     * @param wfContext
     *            The workflow context this panel is part of.
     */
    public void setSWFTContext(TGFS_ISWFTContext wfContext)
    {
        mWorkflowContext = wfContext;
    }

    /**
     * Returns the scope bar containing the predicate editor.
     *
     * @return The scope bar containing the predicate editor.
     */
    public BG_TScopeBar getScopeBar()
    {
        return mScopeBar;
    }

    /***************************************************************************
     * Overloads
     **************************************************************************/

    @Override
    public void addNotify()
    {
        super.addNotify();

        // Start listening for node changes.
        if (mWorkflowHandler != null)
            mWorkflowHandler.addWFNodeListener(mNodeChangeHandler);

        // Can do the search now?
        if (mDirty)
        {
            // A refresh happens only when dirty. That is true on first display and after every
            // removeNotify.
            refresh();
        }
    }

    /**
     * While the panel is not displayed, node changes are not followed. mDirty forces a full
     * refresh on the next addNotify to pick them up.
     */
    @Override
    public void removeNotify()
    {
        // Mark for reevaluation.
        mDirty = true;

        // Stop listening for node changes.
        if (mWorkflowHandler != null)
            mWorkflowHandler.removeWFNodeListener(mNodeChangeHandler);

        super.removeNotify();
    }

    /***************************************************************************
     * Commands
     **************************************************************************/

    /**
     * Refreshes the matches when this swingset is visible to the user.
     */
    private void refresh()
    {
        // Make sure the predicate can be evaluated, if not, don't
        // even show the instructions.
        BG_IPredicate predicate = mScopeBar.getPredicate();
        // A predicate that cannot be evaluated is handled like no predicate: the list is emptied
        // and no placeholder text is shown.
        if (!mNodeEvaluator.canEvaluate(predicate))
            predicate = null;

        // Show the placeholder text only if a predicate is configured.
        if (predicate == null)
            mMatchesList.setPlaceholderText(null);
        else
            mMatchesList
                .setPlaceholderText(Loc.translate("tgf.bswfedit.tooltip.nomatches"));
        // Clear the matches.
        mMatchesListModel.setMatches(new ArrayList<Match>());

        // If there is no workflow to search, jump out now.
        if (mWorkflowRootHandler == null)
            return;

        // If the predicate can't be evaluated, jump out now also.
        if (predicate == null)
            return;

        // Convert the predicate to actual task types so there are no problems
        // searching on a task name and all task names are covered for the
        // search.
        predicate = mPredicateConverter.convert(predicate);

        // Evaluate the predicate on all the nodes.
        WorkflowVisitor visitor = new WorkflowVisitor(predicate);
        // The search always walks from the root handler, so paths start at "swft" whichever
        // workflow is currently open.
        mWorkflowRootHandler.accept(visitor);

        // Update the set of matches to display.
        List<Match> matches = visitor.getMatches();
        mMatchesListModel.setMatches(matches);

        // mDirty is cleared only after a complete search. The early returns above leave it set, so
        // the next addNotify tries again.
        mDirty = false;
    }

    /***************************************************************************
     * Helpers
     **************************************************************************/

    /**
     * Opens the workflow with the specified path.
     *
     * @param path
     *            The workflow path to open.
     */
    private void openWorkflow(String path)
    {
        // Make sure the user provided a workflow context.
        if (mWorkflowContext == null)
            return;

        // If the path refers to the currently opened workflow, don't do
        // anything.
        if (mWorkflowPath.equals(path))
            return;

        // If the path refers to a child, open it.
        if (path.startsWith(mWorkflowPath + "/"))
        {
            // The +1 drops the separator. For example, current "swft/a" and target "swft/a/b/c"
            // open child "b/c".
            String startPath =
                path.substring(mWorkflowPath.length() + 1);
            mWorkflowContext.openChildWorkflow(startPath);
        }
        else
        {
            // Split the current path into different sections.
            String[] partsCurrent = mWorkflowPath.split("/");

            // Find the longest parent path of the current path that
            // overlaps with the target path.

            // Skip the first part since the current path always starts
            // with swft/.
            String startPath = "swft";
            // Part 0 is "swft", so matching starts at part 1. For example, current "swft/a/b" and
            // target "swft/a" stop at "swft/a", which equals the target, so only the parent is
            // opened.
            int index = 1;
            while (index < partsCurrent.length &&
                (path + "/").startsWith(startPath + "/" + partsCurrent[index] + "/"))
                startPath += "/" + partsCurrent[index++];

            // Open the parent workflow.
            mWorkflowContext.openParentWorkflow(startPath);

            // If the target path is the parent path, don't do anything more.
            if (!path.equals(startPath))
            {
                // Now open the target path as a child workflow.
                // Only take the relative path into account.
                startPath =
                    path.substring(startPath.length() + 1);
                mWorkflowContext.openChildWorkflow(startPath);
            }
        }
    }

    /***************************************************************************
     * Static Helpers
     **************************************************************************/

    /**
     * Retrieves a workflow node's ticket.
     *
     * @param node
     *            The workflow node.
     * @return the ticket when the node is a task node with a copied ticket
     *         spec, otherwise null
     */
    private static AT_TTicket getTicketFromNode(WFE_TWFNode node)
    {
        // Only a task node with a copied ticket spec yields a ticket. For every other node the
        // exists evaluator falls back to searching the node's XML.
        if (node instanceof TGFS_TBSTaskNode &&
            ((TGFS_TBSTaskNode) node).hasCopiedTicketSpec())
            return ((TGFS_TBSTaskNode) node).getTicket();
        return null;
    }

    /***************************************************************************
     * Helper Classes
     **************************************************************************/

    /**
     * The handler that just registers a change in the predicate.
     */
    private class PredicateChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            // Only the debouncer's later "predicate" event starts a search, not every intermediate
            // edit.
            BG_IPredicate predicate = (BG_IPredicate)event.getNewValue();
            mPredicateDebouncer.setPredicate(predicate);
        }
    }

    /**
     * The handler for changes.
     */
    private class SearchChangeHandler implements PropertyChangeListener
    {
        /**
         * refresh reads the predicate from the scope bar rather than from the event value.
         */
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            // Evaluate the predicate specified for the scope bar.
            refresh();
        }
    }

    /**
     * The handler for selections in the matches list.
     */
    private class SelectionHandler implements ListSelectionListener
    {
        /**
         * NodeChangeHandler sets mWorkflowIsAdjusting while it changes the model, since those
         * changes can alter the list selection.
         */
        @Override
        public void valueChanged(ListSelectionEvent event)
        {
            // Make sure the workflow isn't handling a list selection change
            // caused by the workflow itself.
            if (mWorkflowIsAdjusting)
                return;

            // Wait with handling the event till the last one comes along.
            if (event.getValueIsAdjusting())
                return;

            // Open the workflow containing the corresponding node and select it
            // if possible.
            @SuppressWarnings("unchecked")
            List<Match> matches = mMatchesList.getSelectedValuesList();
            // Single selection mode leaves either one match or none, and nothing is done for none.
            if (matches.size() == 1)
            {
                Match match = matches.get(0);
                String path = match.getPath();
                // A match path is "<workflow path>/<node id>". For example, "swft/3/7" selects
                // node "7" inside workflow "swft/3".
                int pos = path.lastIndexOf('/');
                String nodeId = path.substring(pos + 1);
                String wfPath = path.substring(0, pos);

                // Open the workflow containing the node.
                openWorkflow(wfPath);

                // Retrieve the workflow node and select it.
                WFE_TWFNode node = mWorkflowHandler.getWFNode(nodeId);
                // The node is looked up in whichever handler is current after openWorkflow
                // returns.
                mWorkflowHandler.ensureNodeIsVisible(node);
                mWorkflowHandler.setSelectedObjects(Collections.singleton(node));

                // Perform updates so the workflow repaints the node.
                mWorkflowHandler.validate();
                mWorkflowHandler.repaint();

                // If the matches list has the focus, make the selection
                // in the workflow visible.
                if (mMatchesList.hasFocus())
                    mWorkflowHandler.setActive(true);
            }
        }
    }

    /**
     * The handler for actions make by the user on the matches.
     */
    private class MouseHandler extends MouseAdapter
    {
        /**
         * Only the left button is handled. One click requests attention for the node and two
         * clicks edit it; higher counts only select.
         */
        @Override
        public void mouseClicked(MouseEvent event)
        {
            // Check the left button.
            if (event.getButton() != MouseEvent.BUTTON1)
                return;

            // Open the workflow containing the corresponding node and select it
            // if possible.
            @SuppressWarnings("unchecked")
            List<Match> matches = mMatchesList.getSelectedValuesList();
            // Clicking a match that is already selected fires no selection event, so the open and
            // select are repeated here. openWorkflow returns early when the workflow is already
            // open.
            if (matches.size() == 1)
            {
                Match match = matches.get(0);
                String path = match.getPath();
                int pos = path.lastIndexOf('/');
                String nodeId = path.substring(pos + 1);
                String wfPath = path.substring(0, pos);

                // Open the workflow containing the node.
                openWorkflow(wfPath);

                // Retrieve the workflow node and select it.
                WFE_TWFNode node = mWorkflowHandler.getWFNode(nodeId);
                mWorkflowHandler.ensureNodeIsVisible(node);
                mWorkflowHandler.setSelectedObjects(Collections.singleton(node));

                // Perform updates so the workflow repaints the node.
                mWorkflowHandler.validate();
                mWorkflowHandler.repaint();

                // If the matches list has the focus, make the selection
                // in the workflow visible.
                if (mMatchesList.hasFocus())
                    mWorkflowHandler.setActive(true);

                // Perform single click actions.
                if (event.getClickCount() == 1)
                    mWorkflowHandler.requestAttention(node);
                // Perform double click actions.
                else
                if (event.getClickCount() == 2)
                    mWorkflowHandler.editNode(node);
            }
        }
    }

    /**
     * The handler for focus events on the matches list.
     */
    private class FocusHandler implements FocusListener
    {
        @Override
        public void focusGained(FocusEvent event)
        {
            // Make the node selection more noticeable in the workflow
            // when the user is working in the matches list.
            mWorkflowHandler.setActive(true);
        }

        @Override
        public void focusLost(FocusEvent event)
        {
            // Bring the node selection status in the workflow graph back
            // to normal.
            mWorkflowHandler.setActive(false);
        }
    }

    /**
     * The visitor for traversing the workflow handler hierarchy.
     */
    private class WorkflowVisitor implements TGFS_ISWFTVisitor
    {
        // The current workflow path.
        private String mPath;

        // The search predicate.
        private BG_IPredicate mPredicate;

        // The intermediate set of matches.
        private List<Match> mMatches;

        /**
         * Creates a new visitor with the specified predicate.
         *
         * @param predicate
         *            The predicate to collect matches with.
         */
        public WorkflowVisitor(BG_IPredicate predicate)
        {
            // Starts empty. beginWorkflow with a null child sets "swft" for the root, and the
            // root's endWorkflow resets the path to "".
            this(predicate, "");
        }

        /**
         * Creates a new visitor with the specified predicate and an initial
         * workflow path.
         *
         * @param predicate
         *            The predicate to collect matches with.
         * @param path
         *            The initial workflow path.
         */
        public WorkflowVisitor(BG_IPredicate predicate, String path)
        {
            mPredicate = predicate;
            mPath = path;
            mMatches = new ArrayList<>();
        }

        /**
         * Visits the specified task node.
         */
        @Override
        public void visitTaskNode(TGFS_TBSTaskNode node)
        {
            // Collect the path of the node.
            String path = mPath + "/" + node.getID();
            // The location is captured at search time and used only for ordering; moving the node
            // later does not reorder the list.
            Point location = node.getPreferredLocation();

            // Test whether the node matches the predicate.
            if (mNodeEvaluator.evaluate(node, mPredicate))
            {
                // Collect the intermediate match.
                Match match =
                    new Match(Match.Type.NODE, node.getName(), node,
                        path, location);
                mMatches.add(match);
            }
        }

        /**
         * Visits the specified workflow node.
         */
        @Override
        public void visitWorkflowNode(WFE_TWFNode node)
        {
            // Collect the path of the node.
            String path = mPath + "/" + node.getID();
            Point location = node.getPreferredLocation();

            // Test whether the node matches the predicate.
            if (mNodeEvaluator.evaluate(node, mPredicate))
            {
                // Collect the intermediate match.
                Match match =
                    new Match(Match.Type.NODE, node.getName(), node,
                        path, location);
                mMatches.add(match);
            }
        }

        /**
         * Enter a workflow node.
         *
         * @param parentHandler
         *            The parent workflow containing the specified workflow
         *            node.
         * @param childNode
         *            The workflow node representing the child workflow.
         */
        @Override
        public void beginWorkflow(TGFS_TSWFTHandler parentHandler,
            TGFS_TBSTaskNode childNode)
        {
            // A null node indicates the root.
            if (childNode != null)
                // Add the ID of the child node to the path.
                mPath += "/" + childNode.getID();
            else
                // Set the initial path to the root.
                mPath = "swft";
        }

        /**
         * Leave a workflow node.
         *
         * @param parentHandler
         *            The parent workflow containing the specified workflow
         *            node.
         * @param childNode
         *            The workflow node representing the child workflow.
         */
        @Override
        public void endWorkflow(TGFS_TSWFTHandler parentHandler,
            TGFS_TBSTaskNode childNode)
        {
            // A null node indicates the root.
            if (childNode != null)
            {
                // Remove the suffix.
                int pos = mPath.lastIndexOf('/');
                // Trims the last segment, for example "swft/4/9" becomes "swft/4". This keeps the
                // path balanced with beginWorkflow.
                mPath = mPath.substring(0, pos);
            }
            else
                // Reset the path.
                mPath = "";
        }

        /**
         * Returns the collected matches.
         *
         * @return The collected matches.
         */
        public List<Match> getMatches()
        {
            return mMatches;
        }
    }

    /**
     * Simple border implementation that fills its area with a color.
     */
    private static class FillBorder implements Border
    {
        private Color mFill;

        public FillBorder(Color fill)
        {
            mFill = fill;
        }

        @Override
        public Insets getBorderInsets(Component component)
        {
            // Zero insets let it paint behind the header without taking space.
            return new Insets(0, 0, 0, 0);
        }

        @Override
        public boolean isBorderOpaque()
        {
            return true;
        }

        @Override
        public void paintBorder(Component component, Graphics g, int x,
            int y, int width, int height)
        {
            // A copy of the graphics is used, so the color change does not leak to later painting.
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setColor(mFill);
            g2.fillRect(x, y, width, height);
            g2.dispose();
        }
    }

    /**
     * The model containing the search matches.
     */
    private static class MatchesListModel
        extends AbstractListModel<Match>
    {
        // The set of matches.
        private List<Match> mMatches;

        /**
         * Creates a new empty model.
         */
        public MatchesListModel()
        {
            mMatches = new ArrayList<>();
        }

        /**
         * Replaces the current set of matches with the specified ones.
         *
         * @param matches
         *            The new matches.
         */
        public void setMatches(List<Match> matches)
        {
            int totalMatches = mMatches.size();

            // Update only if it is necessary i.e. there already were any
            // matches.
            if (totalMatches > 0)
            {
                // Remove all the current matches and broadcast the removals.
                mMatches.clear();
                // The removed interval is inclusive, so 5 old matches fire 0..4.
                fireIntervalRemoved(this, 0, totalMatches - 1);

            }

            // Now add the new matches.
            addMatches(matches);
        }

        /**
         * Adds the specified matches.
         *
         * @param matches
         *            The new matches.
         */
        public void addMatches(List<Match> matches)
        {
            // Add the new matches.
            if (!matches.isEmpty())
            {
                int index0 = mMatches.size();
                mMatches.addAll(matches);
                // Appends after the existing rows. For example, 3 existing plus 2 new fire 3..4.
                // An empty list fires nothing, which avoids an interval with index1 below index0.
                fireIntervalAdded(this, index0,
                    index0 + matches.size() - 1);
            }
        }

        /**
         * Removes all matches with the specified prefix.
         *
         * @param prefix
         *            The prefix to remove.
         */
        public void removeMatches(String prefix)
        {
            // Remove all matches with the specified prefix.
            for (int index = mMatches.size() - 1; index >= 0; index--)
            {
                Match match = mMatches.get(index);
                // Iterating backwards keeps the indexes of entries not yet visited stable. The
                // prefix also removes matches inside a child workflow of that node, whose paths
                // extend it.
                if (match.getPath().equals(prefix) ||
                    match.getPath().startsWith(prefix + "/"))
                {
                    // Remove the match and broadcast the event so the
                    // list can update.
                    mMatches.remove(index);
                    fireIntervalRemoved(this, index, index);
                }
            }
        }

        /*
         * ************************************************************************
         * Accessors
         * ***********************************************************************
         */

        @Override
        public int getSize()
        {
            return mMatches.size();
        }

        @Override
        public Match getElementAt(int index)
        {
            return mMatches.get(index);
        }
    }

    /**
     * The matches list with automatic sectioning.
     */
    private static class MatchesList
        extends BG_TSeparatedList<Match>
    {
        /**
         * Creates a new list.
         */
        public MatchesList()
        {
            // Paint the selection background also when the list is inactive.
            putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

            // Enable automatic resizing of this list so that the width
            // can always be used.
            setCellRenderer(new MatchRenderer());
            setAutoResizeVerticalColumn(true);

            // One renderer serves both the list header and the section headers. Sections follow
            // CategoryComparator and rows follow category, then workflow level, then location.
            BG_TDetailedSectionHeaderListCellRenderer headerRenderer =
                new BG_TDetailedSectionHeaderListCellRenderer(
                    new CategoryFormatter(), new CategoryInfoFormatter());
            headerRenderer.setDividerInsets(3, 3);
            headerRenderer.setDividerAsHeader(false);
            headerRenderer.setOpaque(true);
            headerRenderer.setBackground(getBackground());
            setHeaderRenderer(headerRenderer);
            setSectionHeaderRenderer(headerRenderer);
            setSectionComparator(new CategoryComparator());
            setComparator(new BG_TCompoundComparator(
                new BG_TCompoundComparator(new CategoryComparator(),
                    new WorkflowLevelComparator()), new LocationComparator()));
            setOpaque(false);
        }

        /**
         * The formatter for section element count info.
         */
        private class CategoryInfoFormatter
            implements BG_IFormatter<Match>
        {
            @Override
            public String getString(Match match)
            {
                // Shows the section size, for example "(12)".
                return "(" + getSectionElementCount(match) + ")";
            }
        }
    }

    /**
     * Provide an icon for the task or application associated with a workflow
     * node.
     */
    private static class IconProvider
        implements BG_IIconProvider<Match>
    {
        // A prototype image containing the lowest acceptable height of the
        // icon.
        private static final ImageIcon iPrototypeImage = new ImageIcon(
            new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB));

        /*
         * **************************************************************************************
         * Queries
         * *************************************************************************************
         */

        @Override
        public Icon getIcon(Match match)
        {
            return getNodeIcon(match.getWFNode());
        }

        @Override
        public Icon getPrototypeIcon()
        {
            // A blank 20 by 20 prototype sets the lowest row height even when a node has no icon.
            return iPrototypeImage;
        }

        /*
         * **************************************************************************************
         * Helpers
         * *************************************************************************************
         */

        /**
         * Returns the icon associated with the specified node.
         *
         * @param node
         *            The workflow node to get the icon for.
         * @return The icon that is associated to the specified node or
         *         <CODE>null</CODE> if no icon is supplied or set.
         */
        private Icon getNodeIcon(WFE_TWFNode node)
        {
            // Fetch the icon of the task or application.
            BG_TImageIcon icon = null;
            // Task nodes look up their application by getIDBase and other nodes by getType. A
            // failing icon load is printed and yields null.
            if (node instanceof TGFS_TBSTaskNode)
            {
                TGF_TApplication taskOrAppl =
                    TGFS_TActions.GetApplication(((TGFS_TBSTaskNode)node)
                        .getIDBase());
                if (taskOrAppl != null)
                {
                    try
                    {
                        icon = taskOrAppl.GetSmallIcon();
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
            }
            else
            {
                WFE_TApplication taskOrAppl =
                    WFE_TApplicationHandler.getApplication(node.getType());
                if (taskOrAppl != null)
                {
                    try
                    {
                        icon = taskOrAppl.getSmallIcon();
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
            }
            return icon;
        }
    }

    /**
     * Compares the level in the workflow hierarchy.
     */
    private static class WorkflowLevelComparator
        implements Comparator<Match>
    {
        @Override
        public int compare(Match one, Match two)
        {
            String pathOne = one.getPath();
            String pathTwo = two.getPath();
            String[] partsOne = pathOne.split("/");
            String[] partsTwo = pathTwo.split("/");
            // Fewer path segments sort first. For example, "swft/5" (2 parts) comes before
            // "swft/3/8" (3 parts).
            int compare = Integer.compare(partsOne.length, partsTwo.length);
            if (compare != 0)
                return compare;

            // Remove the workflow node ID from the matches.
            int posOne = pathOne.lastIndexOf('/');
            int posTwo = pathTwo.lastIndexOf('/');

            String parentPathOne = pathOne.substring(0, posOne);
            String parentPathTwo = pathTwo.substring(0, posTwo);

            // At equal depth, parent paths are compared in reverse string order, and the same
            // parent gives 0, which leaves the order to LocationComparator.
            return parentPathTwo.compareTo(parentPathOne);
        }
    }

    /**
     * Compares the position of the nodes.
     */
    private static class LocationComparator
        implements Comparator<Match>
    {
        @Override
        public int compare(Match one, Match two)
        {
            Point loc1 = one.getLocation();
            Point loc2 = two.getLocation();

            // Merge nodes that are at roughly the same X position. Otherwise
            // the ordering is too spread out.
            long deltaX = (long)loc1.x - loc2.x;
            if (deltaX < -50 || deltaX > 50)
                return Integer.compare(loc1.x, loc2.x);

            return Integer.compare(loc1.y, loc2.y);
        }
    }

    /**
     * Format the names of nodes.
     */
    private static class NameFormatter
        implements BG_IFormatter<Match>
    {
        @Override
        public String getString(Match match)
        {
            WFE_TWFNode node = match.getWFNode();
            return node.getName();
        }
    }

    /**
     * Paint the matches.
     */
    private static class MatchRenderer
        extends BG_TFormattedListCellRenderer<Match>
    {
        // The border of the matches.
        private Border mBorder = new CompoundBorder(new EmptyBorder(4, 3, 4, 0),
            BG_TDefaultListCellRenderer.DEFAULT_BORDER);

        /**
         * Creates a new renderer.
         */
        public MatchRenderer()
        {
            super(new NameFormatter(), new IconProvider());
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list,
            Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // The border is set after the super call, so it replaces whatever border the
            // superclass configured, on every call.
            super.getListCellRendererComponent(list, value, index, isSelected,
                cellHasFocus);

            // Overload the configured border.
            setBorder(mBorder);
            return this;
        }
    }

    /**
     * The formatter for the names of sections.
     */
    private static class CategoryFormatter
        implements BG_IFormatter<Match>
    {
        private Map<Match.Type, String> mCategories;

        /**
         * Creates a category formatter.
         */
        public CategoryFormatter()
        {
            mCategories = new EnumMap<>(Match.Type.class);
        }

        @Override
        public String getString(Match match)
        {
            Match.Type type = match.getType();
            // Each translation is done once per type and then served from the EnumMap.
            return mCategories.computeIfAbsent(type,
                CategoryFormatter::getCategoryForType);
        }

        private static String getCategoryForType(Match.Type type)
        {
            switch (type)
            {
                case NODE:
                    return Loc.translate("tgf.category.MATCHES");
                // NODE is the only type. Any other type prints a message and shows the enum name.
                default:
                    System.err.println("no localization for the match type: "
                        + type);
                    return type.toString();
            }
        }
    }

    /**
     * Compares the names of sections.
     */
    private static class CategoryComparator
        implements Comparator<Match>
    {
        @Override
        public int compare(Match one, Match two)
        {
            // The match types have a predefined order so the categories have a
            // predefined order and not simply alphabetically.
            return one.getType().compareTo(two.getType());
        }
    }

    /**
     * Represents a match in the user interface.
     */
    private static class Match
    {
        // The category of this match.
        enum Type
        {
            NODE
        };

        // The category of the match.
        private Type mType;
        // The name of the match.
        private String mName;
        // The matching node.
        private WFE_TWFNode mNode;
        // The path to the matching node.
        private String mPath;
        // The location of the node at the time of the search.
        private Point mLocation;

        /**
         * Creates a new match.
         *
         * @param type
         *            The match type.
         * @param name
         *            The name of the match.
         * @param node
         *            The matching node.
         * @param path
         *            The path to the matching node.
         * @param location
         *            The location of the node.
         */
        public Match(Type type, String name, WFE_TWFNode node,
            String path, Point location)
        {
            mType = type;
            mName = name;
            mNode = node;
            mPath = path;
            mLocation = location;
        }

        /*
         * **************************************************************************************
         * Queries
         * *************************************************************************************
         */

        /**
         * Returns the category of this match.
         *
         * @return The match category.
         */
        public Type getType()
        {
            return mType;
        }

        /**
         * Returns the workflow node representing the match.
         *
         * @return The workflow node.
         */
        public WFE_TWFNode getWFNode()
        {
            return mNode;
        }

        /**
         * Returns the path to the workflow node representing the match.
         *
         * @return The path to this match.
         */
        public String getPath()
        {
            return mPath;
        }

        /**
         * The location of the node representing the match at the time of the
         * search.
         *
         * @return The node location.
         */
        public Point getLocation()
        {
            return mLocation;
        }

        @Override
        public String toString()
        {
            StringBuilder buffer =
                new StringBuilder("[type=").append(mType).append(",name=")
                    .append(mName).append(",path=").append(mPath)
                    .append(",location=").append(mLocation).append("]");
            return buffer.toString();
        }
    }

    /**
     * Resolves the node attributes for the predicate evaluation.
     */
    private static class TicketDictionary
        implements BG_IDictionary<WFE_TWFNode>
    {
        // The name of the current parameter.
        private Object mParameterName;

        // The value of the current parameter.
        private Object mParameterValue;

        @Override
        public Object get(WFE_TWFNode object, String attribute)
        {
            // For a "bstask" node the getIDBase value is matched instead of the generic type. This
            // keeps it comparable with the task types produced by TaskNameConverter.
            if ("taskName".equals(attribute))
            {
                String taskName = object.getType();
                // If it is a BSTask, extract the original task name
                // instead of the generic bstask ID.
                if ("bstask".equals(taskName))
                    taskName = object.getIDBase();
                return taskName;
            }

            // Retrieve the node label.
            if ("nodeLabel".equals(attribute))
                return object.getName();

            // parameter.name and parameter.value are not read from the node. They return whatever
            // ParameterTraverser last set, and the single dictionary instance is shared by every
            // node the evaluator visits.
            if ("parameter.name".equals(attribute))
                return mParameterName;

            if ("parameter.value".equals(attribute))
                return mParameterValue;

            // Any other attribute resolves to null.
            return null;
        }

        /**
         * Sets the specified name as the current parameter name.
         *
         * @param parameterName
         *            The name of the current parameter.
         */
        public void setParameterName(Object parameterName)
        {
            mParameterName = parameterName;
        }

        /**
         * Sets the specified value as the current parameter value.
         *
         * @param parameterValue
         *            The value of the current parameter.
         */
        public void setParameterValue(Object parameterValue)
        {
            mParameterValue = parameterValue;
        }
    }

    /**
     * Traverses the possible attribute values of parameters and substitutes the
     * parameter name and value in the ticket resolver.
     */
    private static class ParameterTraverser
    {
        // The delegate predicate evaluator.
        private BG_TPredicateEvaluator<WFE_TWFNode> mEvaluator;
        // The predicate to test for.
        private BG_IPredicate mPredicate;
        // The node to test with.
        private WFE_TWFNode mNode;
        // The dictionary to substitute parameter values in.
        private TicketDictionary mDictionary;

        /**
         * Creates a new traverser to traverse the parameter values of a ticket.
         *
         * @param evaluator
         *            The delegate evaluator.
         * @param node
         *            The node that contains the ticket.
         * @param parameter
         *            The name of the parameter to traverse.
         * @param predicate
         *            The predicate to evaluate.
         * @param dictionary
         *            The ticket resolver interface.
         */
        public ParameterTraverser(BG_TPredicateEvaluator<WFE_TWFNode> evaluator,
            WFE_TWFNode node, String parameter, BG_IPredicate predicate,
            TicketDictionary dictionary)
        {
            mEvaluator = evaluator;
            mPredicate = predicate;
            mNode = node;
            mDictionary = dictionary;
        }

        /**
         * Tests whether the substituted parameter matches the predicate.
         *
         * @param attributeValue
         *            The attribute value of the parameter.
         * @return <CODE>true</CODE> if the predicate matches the substituted
         *         parameter; <CODE>false</CODE> otherwise.
         */
        public boolean accept(Object attributeValue)
        {
            // If there is no value, test the predicate without a
            // parameter name and value.
            if (attributeValue == null)
            {
                // A null value clears both name and value and then tests the predicate once. Dates
                // and unsupported types also end here, which overwrites the name the enclosing map
                // entry just set.
                mDictionary.setParameterName(null);
                mDictionary.setParameterValue(null);
                return mEvaluator.evaluate(mNode, mPredicate);
            }

            // Test the predicate for all the parameters.
            boolean match = false;
            // Any exception thrown while traversing is printed and counts as no match, because
            // match is still false.
            try
            {
                if (attributeValue instanceof Vector)
                    match = matches((Vector<?>)attributeValue);
                else
                if (attributeValue instanceof Map)
                    match = matches((Map<?, ?>)attributeValue);
                else
                if (attributeValue instanceof BG_TList)
                    match = matches((BG_TList<?>)attributeValue);
                else
                if (attributeValue instanceof String)
                    match = matches((String)attributeValue);
                else
                if (attributeValue instanceof AT_TPublicParameterGroup)
                    match = matches((AT_TPublicParameterGroup)attributeValue);
                else
                if (attributeValue instanceof AT_TPublicParameter)
                    match = matches((AT_TPublicParameter)attributeValue);
                else
                if (attributeValue instanceof AT_TRestrictedValue)
                    match =
                        matches((AT_TRestrictedValue)attributeValue);
                else
                if (attributeValue instanceof Element)
                    match = matches((Element)attributeValue);
                else
                if (attributeValue instanceof BG_IPredicate)
                    match = matches((BG_IPredicate)attributeValue);
                else
                if (attributeValue instanceof Boolean)
                    match = matches(attributeValue.toString());
                else
                if (attributeValue instanceof Number)
                    match = matches(attributeValue.toString());
                else
                if (attributeValue instanceof BG_TUserInfo)
                    match = matches(((BG_TUserInfo)attributeValue).toString2());
                else
                if (attributeValue instanceof BG_TURL)
                    match = matches(((BG_TURL)attributeValue).toString2());
                else
                if (attributeValue instanceof Date)
                {
                    // Dates are not compared.
                    match = accept(null);
                }
                else
                if (attributeValue instanceof BG_TAnyNull)
                    match = matches("");
                else
                {
                    System.err.println("Unsupported value type: " +
                        attributeValue.getClass().getName());
                    match = accept(null);
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
            return match;
        }

        /**
         * Tests whether the specified map contains a name and value which
         * matches the predicate.
         *
         * @param values
         *            The map containing the parameter name and value
         *            pairs.
         * @return <CODE>true</CODE> if any name and value matches the
         *         predicate; <CODE>false</CODE> otherwise.
         */
        private boolean matches(Map<?, ?> values)
        {
            // Each entry sets the name to its key before recursing into its value. An Element or
            // Attribute inside replaces the name with its own, and the last name set stays in the
            // dictionary after return.
            for (Map.Entry<?, ?> entry : values.entrySet())
            {
                // Configure the parameter name and value.
                Object name = entry.getKey();
                mDictionary.setParameterName(name);

                // Test the predicate with the substituted values.
                if (accept(entry.getValue()))
                    return true;
            }
            return false;
        }

        /**
         * Tests whether any of the restricted values matches the predicate.
         *
         * @param values
         *            The vector containing the restricted values.
         * @return <CODE>true</CODE> if any restricted value matches the
         *         predicate; <CODE>false</CODE> otherwise.
         */
        private boolean matches(Vector<?> values)
        {
            return matches(values.elements());
        }

        /**
         * Tests whether the supplied enumeration contains a value that matches
         * the predicate.
         *
         * @param e
         *            The enumeration of restricted values.
         * @return <CODE>true</CODE> if any restricted value matches the
         *         predicate; <CODE>false</CODE> otherwise.
         */
        private boolean matches(Enumeration<?> e)
        {
            while (e.hasMoreElements())
            {
                // Retrieve the next value.
                Object value = e.nextElement();

                // Test the predicate with the substituted values.
                if (accept(value))
                    return true;
            }
            return false;
        }

        /**
         * Tests whether any of the restricted values matches the predicate.
         *
         * @param values
         *            The BG_TList containing the restricted values.
         * @return <CODE>true</CODE> if any restricted value matches the
         *         predicate; <CODE>false</CODE> otherwise.
         */
        private boolean matches(BG_TList<?> values)
        {
            return matches(values.elements());
        }

        /**
         * Tests whether any of the children of the group matches the
         * predicate.
         *
         * @param group
         *            The parameter group to test.
         * @return <CODE>true</CODE> if any child matches the
         *         predicate; <CODE>false</CODE> otherwise.
         */
        private boolean matches(AT_TPublicParameterGroup group)
        {
            // Search all the children.
            return matches(group.getChildren());
        }

        /**
         * Tests whether any of the restricted values of the parameter matches
         * the predicate.
         *
         * @param parameter
         *            The parameter to test.
         * @return <CODE>true</CODE> if any restricted value matches the
         *         predicate; <CODE>false</CODE> otherwise.
         */
        private boolean matches(AT_TPublicParameter parameter)
        {
            return matches(parameter.getRestrictedValues());
        }

        /**
         * Tests whether any of the values of the restricted value matches the
         * predicate.
         *
         * @param value
         *            The restricted value to test.
         * @return <CODE>true</CODE> if any value matches the
         *         predicate; <CODE>false</CODE> otherwise.
         */
        private boolean matches(AT_TRestrictedValue value)
        {
            return matches(value.getValues());
        }

        /**
         * Tests whether the attribute matches the predicate.
         *
         * @param attribute
         *            The XML attribute to test.
         * @return <CODE>true</CODE> if the attribute matches the
         *         predicate; <CODE>false</CODE> otherwise.
         */
        private boolean matches(Attribute attribute)
        {
            // Test for the attribute name.
            mDictionary.setParameterName(attribute.getName());
            if (matches(attribute.getValue()))
                return true;

            return false;
        }

        /**
         * Tests whether the element, its attributes or its children match the
         * predicate.
         *
         * @param element
         *            The XML element to test.
         * @return <CODE>true</CODE> if anything matches the
         *         predicate; <CODE>false</CODE> otherwise.
         */
        @SuppressWarnings("unchecked")
        private boolean matches(Element element)
        {
            // Test for the element name.
            mDictionary.setParameterName(element.getName());
            // The element text is tested under the element name first, then each attribute under
            // its own name, then each child element recursively. For example, <a
            // x="1"><b>t</b></a> tests (a, text of a), then (x, "1"), then (b, "t").
            if (matches(element.getText()))
                return true;

            // Test for the attributes.
            for (Attribute attribute : (List<Attribute>)element.getAttributes())
            {
                if (matches(attribute))
                    return true;
            }

            // Recursively test the child elements.
            for (Element child : (List<Element>)element.getChildren())
            {
                if (matches(child))
                    return true;
            }

            return false;
        }

        /**
         * Tests whether any of the rules in the predicate matches the
         * predicate to evaluate.
         *
         * @param predicate
         *            The predicate whose values are tested.
         * @return <CODE>true</CODE> if any value matches the
         *         predicate; <CODE>false</CODE> otherwise.
         */
        private boolean matches(BG_IPredicate predicate)
        {
            // When a parameter value is itself a predicate, each comparison's attribute becomes
            // the name and its string rule's text the value. Compound and exists predicates are
            // walked down to those comparisons. Non-string rules and other predicate types never
            // match.
            if (predicate instanceof BG_TCompoundPredicate)
            {
                BG_TCompoundPredicate compoundPredicate =
                    (BG_TCompoundPredicate)predicate;

                // Recursively search the compound predicates.
                BG_IPredicate[] subs = compoundPredicate.getPredicates();
                for (BG_IPredicate sub : subs)
                {
                    if (matches(sub))
                        return true;
                }

                return false;
            }

            if (predicate instanceof BG_TComparisonPredicate)
            {
                BG_TComparisonPredicate comparisonPredicate =
                    (BG_TComparisonPredicate)predicate;

                // Configure the attribute name.
                mDictionary.setParameterName(comparisonPredicate.getAttribute());

                // Test the rule.
                return matches(comparisonPredicate.getRule());
            }

            if (predicate instanceof BG_TExistsPredicate)
            {
                BG_TExistsPredicate existsPredicate =
                    (BG_TExistsPredicate)predicate;

                // Test the inner predicate.
                return matches(existsPredicate.getPredicate());
            }

            // Unknown predicate type.
            return false;
        }

        /**
         * Tests whether the value of the specified rule matches the
         * predicate.
         *
         * @param rule
         *            The rule on the parameter.
         * @return <CODE>true</CODE> if the rule matches the parameter;
         *         <CODE>false</CODE> otherwise.
         */
        private boolean matches(BG_IRule rule)
        {
            if (rule instanceof BG_TStringRule)
            {
                BG_TStringRule stringRule = (BG_TStringRule)rule;

                // The value is a string, test whether it matches.
                return matches(stringRule.getString());
            }

            // Predicate cannot be evaluated.
            return false;
        }

        /**
         * Tests whether the specified string value matches the predicate.
         *
         * @param value
         *            The string to test for.
         * @return <CODE>true</CODE> if the value matches the string predicate;
         *         <CODE>false</CODE> otherwise.
         */
        private boolean matches(String value)
        {
            // Configure the parameter value.
            mDictionary.setParameterValue(value);

            // Delegate evaluation.
            return mEvaluator.evaluate(mNode, mPredicate);
        }
    }

    /**
     * Performs some minor conversion on a predicate using task names.
     */
    private static class TaskNameConverter
        implements BG_IPredicateConverter
    {
        // The map of current task names.
        private Map<String, String> mTaskTypes;

        @Override
        public BG_IPredicate convert(BG_IPredicate predicate)
        {
            // This converter is registered only for "taskName", whose template uses
            // BG_TStringRule. It therefore assumes a comparison predicate with a string rule.
            BG_TComparisonPredicate comparison =
                (BG_TComparisonPredicate)predicate;

            // Test whether the relationship has only empty values.
            BG_TStringRule rule = (BG_TStringRule)comparison.getRule();
            // An EMPTY rule is passed through unchanged. A rule that cannot evaluate makes the
            // converter return null.
            if (rule.getOperator().equals(BG_TStringRule.Operator.EMPTY))
                return predicate;

            // The rule must be evaluable.
            if (!rule.canEvaluate())
                return null;

            // Collect the matching task types.
            Map<String, String> taskTypes = getTaskTypes();
            // The user's rule is tested against the localized task names, not the type keys, and
            // the matching type keys are collected. If two localized names both contain the typed
            // text, both of their types are collected.
            List<String> matches = new ArrayList<>();

            // Test each task type ticket name to see whether it matches
            // the search predicate.
            for (Map.Entry<String, String> e : taskTypes.entrySet())
            {
                String taskType = e.getKey();

                // The human readable ticket task name.
                String name = e.getValue();

                // If the (human readable) ticket task name matches,
                // include the original task type name in the search.
                if (rule.evaluate(name))
                {
                    // Add the original task type name.
                    matches.add(taskType);
                }
            }

            // When no localized name matches, the user's rule is replaced by an EMPTY rule on the
            // same attribute instead of being kept.
            if (matches.isEmpty())
            {
                // There are no matching task types, replace the rule with
                // an EMPTY rule.
                rule = new BG_TStringRule(BG_TStringRule.Operator.EMPTY, "");
                return new BG_TComparisonPredicate(comparison.getAttribute(),
                    rule);
            }
            else
            {
                // Replace the task name rule with the matching task types.
                // This avoids partial searching on the task name due to
                // multiple task types having the same prefix.
                String[] values = new String[matches.size()];
                matches.toArray(values);
                // IS with every collected type turns a partial name search into exact matches on
                // task types. A prefix shared by unrelated types therefore no longer matches all
                // of them.
                rule =
                    new BG_TStringRule(BG_TStringRule.Operator.IS,
                        BG_TStringRule.toSearchString(values));
                return new BG_TComparisonPredicate(comparison.getAttribute(),
                    rule);
            }
        }

        /**
         * Returns the task type collection for this filter.
         *
         * @return The task types mapped to their localized names.
         */
        private Map<String, String> getTaskTypes()
        {
            // Create the task types if necessary.
            if (mTaskTypes == null)
            {
                // Built once and cached for the converter's lifetime. The panel creates one
                // converter, so task types registered later are not seen by this panel.
                mTaskTypes = new HashMap<>();

                // Get all registered task types.
                Vector<String> types = new Vector<>();
                TGFS_TActions.FillWithAllActions(types, false);
                for (String type : types)
                {
                    String name =
                        TGFS_TTicketSelectionModel.GetLocalizedTaskName(type);
                    // Custom applications are put after the registered actions, so an application
                    // with the same type replaces the action's localized name.
                    mTaskTypes.put(type, name);
                }

                // Append all custom applications.
                WFE_TApplication[] applications =
                    WFE_TApplicationHandler.getApplications(false);
                for (WFE_TApplication application : applications)
                {
                    String type = application.getType();
                    String name = WFE_TApplicationHandler
                        .getApplication(type).getLocalizedName();
                    mTaskTypes.put(type, name);
                }
            }
            return mTaskTypes;
        }
    }

    /**
     * Provides the task type strings for the task type rule.
     */
    private class TaskTypeStringProvider
        implements BG_IStringProvider
    {
        /*
         ***********************************************************************
         * Queries
         **********************************************************************/

        @Override
        public Icon getIcon()
        {
            return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
        }

        @Override
        public String getMessage()
        {
            return Loc.translate("tgf.label.SELECT_ONE_ORE_MORE_TASK_TYPES");
        }

        @Override
        public String getAttributeName()
        {
            return Loc.translate("tgf.column.Task");
        }

        @Override
        public String[] getStrings()
        {
            // Include the localized task names.
            List<String> taskTypes = new ArrayList<>();
            // These are display names, not type keys. TaskNameConverter maps the chosen names back
            // to types, and duplicates from the workflow queue are kept.
            taskTypes.addAll(Arrays.asList(FV_TTA.getLocalizedTaskNames()));

            // Add tasks from the workflow queue.
            TGFS_TTicketMonitor monitor =
                TGFS_TTicketMonitor.getRegisteredInstance(BG_TResourceContainer
                    .getInstance());
            for (TGFS_ITicketProxy workflowTicket : monitor.getWorkflowControls())
                taskTypes.add(workflowTicket.getTask().getName());

            // Convert the list to an array of strings.
            String[] strings = new String[taskTypes.size()];
            taskTypes.toArray(strings);
            return strings;
        }
    }

    /**
     * The handler for workflow node changes.
     */
    private class NodeChangeHandler
        implements WFE_IWFNodeListener
    {
        /**
         * The flag stays set while the model changes, so SelectionHandler ignores selection events
         * caused by adding or removing rows. The finally block clears it on every exit, including
         * the early return.
         */
        @Override
        public void wfNodeAdded(WFE_TWFNodeEvent data)
        {
            // Prevent workflow updates from changing the selection.
            mWorkflowIsAdjusting = true;
            try
            {
                // Refresh the specific workflow node.
                BG_IPredicate predicate = getPredicate();
                if (predicate == null)
                    return;

                // Test whether the specific node matches the predicate.
                WFE_TWFNode node = data.getWFNode();
                WorkflowVisitor visitor =
                    new WorkflowVisitor(predicate, mWorkflowPath);
                // The visitor starts from mWorkflowPath, so the new match paths have the same
                // "<workflow path>/<node id>" form as those built by refresh. A child workflow
                // node extends that path further.
                mWorkflowHandler.accept(node, visitor);

                // If it matches, add it to the matches list.
                List<Match> matches = visitor.getMatches();
                mMatchesListModel.addMatches(matches);
            }
            finally
            {
                mWorkflowIsAdjusting = false;
            }
        }

        @Override
        public void wfNodeUpdated(WFE_TWFNodeEvent data)
        {
            // Refresh the node, to do this we need to remove it and
            // then add it again. If the node no longer matches, it is
            // just removed.

            // Prevent workflow updates from changing the selection.
            mWorkflowIsAdjusting = true;
            try
            {
                // Refresh the specific workflow node.
                BG_IPredicate predicate = getPredicate();
                if (predicate == null)
                    return;

                // Test whether the specific node matches the predicate.
                WFE_TWFNode node = data.getWFNode();
                WorkflowVisitor visitor =
                    new WorkflowVisitor(predicate, mWorkflowPath);
                mWorkflowHandler.accept(node, visitor);

                // Remove the old matches and add the new ones.
                String path = mWorkflowPath + "/" + node.getID();
                // Old matches are removed before the re-evaluated ones are added, so the node
                // never appears twice. A node that no longer matches is simply dropped.
                mMatchesListModel.removeMatches(path);
                List<Match> matches = visitor.getMatches();
                mMatchesListModel.addMatches(matches);
            }
            finally
            {
                mWorkflowIsAdjusting = false;
            }
        }

        @Override
        public void wfNodeRemoved(WFE_TWFNodeEvent data)
        {
            // Prevent workflow updates from changing the selection.
            mWorkflowIsAdjusting = true;
            try
            {

                // Remove the specified node.
                WFE_TWFNode node = data.getWFNode();
                String path = mWorkflowPath + "/" + node.getID();
                // Removal needs no predicate, so it happens even when the current predicate cannot
                // be evaluated.
                mMatchesListModel.removeMatches(path);
            }
            finally
            {
                mWorkflowIsAdjusting = false;
            }
        }

        /**
         * Retrieves the search predicate to test for.
         *
         * @return The search predicate, or <CODE>null</CODE> if the predicate
         *         can't be evaluated.
         */
        private BG_IPredicate getPredicate()
        {
            // Fetch the predicate.
            BG_IPredicate predicate = mScopeBar.getPredicate();

            // Make sure the predicate can be evaluated.
            if (!mNodeEvaluator.canEvaluate(predicate))
                predicate = null;
            // Gated and converted the same way as refresh, so incremental updates use the same
            // matching as a full search.
            if (predicate == null)
                return null;

            // Convert the predicate so that searches on the human readable
            // ticket task names expand to the registered task names.
            return mPredicateConverter.convert(predicate);
        }
    }

    /**
     * The handler for cancelled searches.
     */
    private class SearchCancelledHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Reset the search predicate.
            mScopeBar.getPredicateEditor().setPredicate(mDefaultPredicate);
        }
    }

    /**
     * Evaluates exists predicates on the parameters of a node's ticket or,
     * for nodes without a ticket, on the node's XML.
     */
    private static class ParameterExistsPredicateEvaluator
        implements BG_IExistsPredicateEvaluator<WFE_TWFNode>
    {
        // Delegate to evaluate the predicates of the parameter contents.
        private BG_TPredicateEvaluator<WFE_TWFNode> mDelegate;

        /**
         * Creates a new parameter evaluator.
         *
         * @param delegate
         *            The delegate to evaluate predicates.
         */
        public ParameterExistsPredicateEvaluator(
            BG_TPredicateEvaluator<WFE_TWFNode> delegate)
        {
            mDelegate = delegate;
        }

        /**
         * The parent dictionary is cast to TicketDictionary, so the evaluator this is registered
         * on must use a TicketDictionary (set in the constructor). The traverser writes
         * parameter.name and parameter.value into that same dictionary before each evaluation.
         */
        @Override
        public boolean evaluate(WFE_TWFNode node, String attribute, BG_IPredicate
            predicate, BG_IDictionary<? super WFE_TWFNode> parent)
        {
            // Handle searching parameters in a special way by delegating the
            // evaluation of the predicate to the parameter.
            ParameterTraverser traverser = new ParameterTraverser(mDelegate,
                node, attribute, predicate, (TicketDictionary)parent);

            // Search order is the ticket's global parameters, then its local TaskInfo, then the
            // node XML, stopping at the first match. For a node without a ticket, the two empty
            // Hashtables loop zero times and return false, so only the XML can match.
            AT_TTicket ticket = getTicketFromNode(node);
            // If the node is a Simple Workflow node, do not take the ticket
            // parameters into account.
            if (ticket != null && "swft".equals(ticket.TaskName()))
                return traverser.accept(new Hashtable<>());

            // Delegate the operation to each parameter in the ticket's global
            // parameters.
            if (traverser.accept(ticket == null
                ? new Hashtable<>()
                : ticket.Parameters()))
                return true;

            // Delegate the operation to each parameter in the ticket's local
            // parameters.
            if (traverser.accept(ticket == null
                ? new Hashtable<>()
                : ticket.TaskInfo()))
                return true;

            // Nodes without a ticket are searched through their XML.
            if (ticket == null)
            {
                // The root given to the resource manager is searched as well as the returned
                // element, so anything attached under it is also covered.
                Element root = new Element("resources");
                Element resources =
                    node.toXML(new WFE_TResourceManager(root));
                if (traverser.accept(root))
                    return true;
                if (traverser.accept(resources))
                    return true;
            }
            return false;
        }
    }

}
