package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TLabel;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class TGFS_TSWFTHandler extends WFE_TWorkflowHandler implements
        BG_IFreeable, TGFS_IWorkflowParameterCreator {
    /**
     * One action instance is shared by all output channels.
     */
    private OpenFileAction iOpenFileAction = new OpenFileAction();

    private JPopupMenu iFeedbackPopupMenu;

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

    private class ChangeTicketPanel extends WFE_TAbstractParamPanel {
        /**
         * Moves focus to the ticket table each time the panel is added to a shown hierarchy.
         */
        private class FocusGainedHandler implements AncestorListener {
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
    }
}
