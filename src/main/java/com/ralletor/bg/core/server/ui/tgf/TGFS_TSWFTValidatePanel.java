/*
 * Shows validation warnings for a tree of workflows rooted at the path "swft" in a sectioned list,
 * and lets the user jump to or delete the flagged items. setSWFTHandler records the shown
 * workflow's handler with the validator. While the panel is displayable it listens to that
 * handler's undoable edits, and every edit except a move triggers refresh. refresh validates from
 * the root handler, applies only the difference to the list model, and republishes the warning
 * count through the status property. Selecting or clicking a warning opens its workflow through
 * the context and selects its node; the delete action removes an unreachable node or unused public
 * parameters.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TDetailedSectionHeaderListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatedList;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultListCellRenderer;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TSWFTValidateWarning.WarningType;
import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.WFE_TApplication;
import com.dorviza.wf.ui.WFE_TApplicationHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;

public class TGFS_TSWFTValidatePanel extends JPanel {

    /**
     * Property name passed to firePropertyChange by setStatus, so a listener registered for it
     * receives every new count text produced by updateStatus.
     */
    public static final String STATUS_PROPERTY_NAME = "status";

    /**
     * Set to true only for the span of refresh, while the selection listener is detached and the
     * model is being changed.
     */
    private boolean mBusy;
    private String mStatus;

    /**
     * Set only when setSWFTHandler receives the path "swft". refresh always validates from this
     * handler and name, whichever workflow is currently shown.
     */
    private TGFS_TSWFTHandler mRootWorkflowHandler;
    private String mRootWorkflowName;
    /**
     * Handler and slash-separated path of the workflow currently shown, for example "swft/a/b".
     * openWorkflow and the delete code compare warning paths against this path.
     */
    private TGFS_TSWFTHandler mWorkflowHandler;
    private String mWorkflowPath;
    /**
     * Used to open parent or child workflows. While it is null, openWorkflow does nothing, so
     * selecting a warning only acts on the current handler.
     */
    private TGFS_ISWFTContext mWorkflowContext;

    private DeleteAction mDeleteAction;
    private WarningList mValidateWarningList;
    private WarningListModel mValidateWarningListModel;

    private ListSelectionHandler mListSelectionHandler;
    private UndoableEditHandler mUndoableEditHandler;
    /**
     * Besides producing warnings, the validator maps each workflow path to the handler registered
     * for it. The delete code looks up handlers of workflows other than the shown one through this
     * mapping.
     */
    private TGFS_TSWFTValidator mValidator = new TGFS_TSWFTValidator();

    /**
     * The list selection listener is not attached here; refresh attaches it at its end. Selection
     * changes before the first refresh therefore neither navigate nor update the delete action or
     * the status.
     */
    public TGFS_TSWFTValidatePanel() {

        mUndoableEditHandler = new UndoableEditHandler();

        mListSelectionHandler = new ListSelectionHandler();

        mDeleteAction = new DeleteAction();

        mValidateWarningListModel = new WarningListModel();

        mValidateWarningList = new WarningList();
        mValidateWarningList.setModel(mValidateWarningListModel);
        BG_TScrollPane scrollPane = new BG_TScrollPane(mValidateWarningList);
        scrollPane.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
        // Only on Mac OS X, a resize gripper is placed in the scroll pane's lower right corner.
        if (BG_TSystem.MAC_OS_X) {
            scrollPane.setLowerRightCornerPolicy(1);
            scrollPane.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
        }
        // The popup menu item and both key strokes are bound to the same action instance.
        // Disabling it in updateActions therefore turns off the menu item and the key binding
        // together.
        BG_TPopupMenu popupMenu = new BG_TPopupMenu();
        popupMenu.add(mDeleteAction);
        mValidateWarningList.getActionMap().put("delete", mDeleteAction);
        KeyStroke alternateDeleteKeyStroke = BG_TSwingUtilities.getAlternateDeleteKeyStroke();
        if (alternateDeleteKeyStroke != null) {
            mValidateWarningList.getInputMap().put(alternateDeleteKeyStroke, "delete");
        }
        mValidateWarningList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        mValidateWarningList.setComponentPopupMenu(popupMenu);
        mValidateWarningList.addMouseListener(new MouseHandler());

        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * The handler argument becomes the current handler even when the path is not "swft"; it is
     * kept as the root only for that exact path. The undoable edit listener is moved from the
     * previous handler to the new one, so edits on the old workflow stop triggering refresh.
     */
    public void setSWFTHandler(TGFS_TSWFTHandler rootHandler, String workflowPath, String rootWorkflowName) {
        if ("swft".equals(workflowPath)) {
            mRootWorkflowHandler = rootHandler;
            mRootWorkflowName = rootWorkflowName;
        }
        mValidator.setHandler(workflowPath, rootHandler);

        if (mWorkflowHandler != null) {
            mWorkflowHandler.removeUndoableEditListener(mUndoableEditHandler);
        }
        mWorkflowHandler = rootHandler;
        mWorkflowPath = workflowPath;

        // When the panel is not yet displayable, addNotify registers the listener later.
        // Registering here as well would attach it a second time.
        if (isDisplayable()) {
            mWorkflowHandler.addUndoableEditListener(mUndoableEditHandler);
        }
    }

    public TGFS_TSWFTHandler getSWFTHandler() {
        return mWorkflowHandler;
    }

    public void setSWFTContext(TGFS_ISWFTContext context) {
        mWorkflowContext = context;
    }

    /** true while refresh validates the workflows */
    public boolean isBusy() {
        return mBusy;
    }

    /**
     * firePropertyChange sends no event when the old and new texts are equal and non-null, so
     * repeated identical counts stay silent.
     */
    public void setStatus(String status) {
        String oldStatus = mStatus;
        mStatus = status;
        firePropertyChange(STATUS_PROPERTY_NAME, oldStatus, mStatus);
    }

    public String getStatus() {
        return mStatus;
    }

    /**
     * With no selection, one warning gives the singular message and any other count the count
     * form; with a selection, the selected and total counts.
     */
    private void updateStatus() {
        int count = mValidateWarningListModel.getSize();
        // Example: 3 of 7 warnings selected gives the selected-warnings text with 3 and 7. An
        // empty list with no selection gives the count form with 0.
        int selected = mValidateWarningList.getSelectedIndices().length;
        if (selected == 0) {
            if (count == 1) {
                setStatus(Loc.translate("tgf.bswfedit.valid.onewarning"));
            } else {
                setStatus(Loc.translate("tgf.bswfedit.valid.multiplewarnings", count));
            }
        } else {
            setStatus(Loc.translate("tgf.bswfedit.valid.selectedwarnings", selected, count));
        }
    }

    public void refresh() {
        // The listener is detached so that rows shifting or disappearing during the update neither
        // open workflows nor recompute actions halfway through. It is attached again before mBusy
        // is cleared.
        mValidateWarningList.getSelectionModel().removeListSelectionListener(mListSelectionHandler);
        mBusy = true;

        // The copy is needed because getWarnings returns the model's own list, which
        // removeWarnings changes while the diff is still being applied.
        List<TGFS_TSWFTValidateWarning> oldWarnings = new ArrayList<>(mValidateWarningListModel.getWarnings());
        List<TGFS_TSWFTValidateWarning> newWarnings = mValidator.validateWorkflow(mRootWorkflowHandler, "swft", mRootWorkflowName);

        // The diff relies on the warnings' equals. Example: old [A, B, C] and new [B, C, D] remove
        // only A and append only D, so B and C keep their rows and any selection on them survives.
        List<TGFS_TSWFTValidateWarning> warningsToAdd = new ArrayList<>(newWarnings);
        warningsToAdd.removeAll(oldWarnings);

        List<TGFS_TSWFTValidateWarning> warningsToRemove = new ArrayList<>(oldWarnings);
        warningsToRemove.removeAll(newWarnings);

        mValidateWarningListModel.removeWarnings(warningsToRemove);
        mValidateWarningListModel.addWarnings(warningsToAdd);

        mValidateWarningList.getSelectionModel().addListSelectionListener(mListSelectionHandler);
        mBusy = false;
        updateStatus();
    }

    /**
     * Registers with the current handler on becoming displayable, pairing with the removal in
     * removeNotify.
     */
    @Override
    public void addNotify() {
        if (mWorkflowHandler != null) {
            mWorkflowHandler.addUndoableEditListener(mUndoableEditHandler);
        }
        super.addNotify();
    }

    @Override
    public void removeNotify() {
        if (mWorkflowHandler != null) {
            mWorkflowHandler.removeUndoableEditListener(mUndoableEditHandler);
        }
        // Emptying the model means the first refresh after the panel is shown again adds every
        // warning as new.
        mValidateWarningListModel.setWarnings(new ArrayList<TGFS_TSWFTValidateWarning>());
        mValidator.clearHandlers();
        super.removeNotify();
    }

    /**
     * Returns null unless exactly one row is selected, so a multiple selection never navigates.
     */
    private TGFS_TSWFTValidateWarning getSelectedValidateWarning() {
        TGFS_TSWFTValidateWarning selectedValidateWarning = null;
        List<TGFS_TSWFTValidateWarning> warnings = mValidateWarningList.getSelectedValuesList();
        if (warnings.size() == 1) {
            selectedValidateWarning = warnings.get(0);
        }
        return selectedValidateWarning;
    }

    /**
     * Opens the workflow at destinationPath relative to the one shown. An equal path does nothing,
     * and a descendant is opened as a child by the remainder after the shared prefix. Otherwise
     * the code climbs to the deepest common ancestor and descends from there.
     */
    private void openWorkflow(String destinationPath) {
        if (mWorkflowContext == null) {
            return;
        }
        if (destinationPath.equals(mWorkflowPath)) {
            return;
        }
        // Example: shown "swft/a" and destination "swft/a/b/c" open the child "b/c". The trailing
        // slash keeps "swft/ab" from counting as a descendant of "swft/a".
        if (destinationPath.startsWith(mWorkflowPath + "/")) {
            String subDestinationPath = destinationPath.substring(mWorkflowPath.length() + 1);
            mWorkflowContext.openChildWorkflow(subDestinationPath);
        } else {
            // Element 0 is the root, already in sb, so the loop starts at 1. Example: shown
            // "swft/a/b" and destination "swft/a/x" keep "a" and stop at "b", giving the parent
            // "swft/a". Appending "/" on both sides keeps node ID "a" from matching "ab".
            String[] workflowPathNodeIDs = mWorkflowPath.split("/");
            StringBuilder sb = new StringBuilder("swft");
            for (int i = 1; i < workflowPathNodeIDs.length; i++) {
                if ((destinationPath + "/").startsWith(sb + "/" + workflowPathNodeIDs[i] + "/")) {
                    sb.append("/").append(workflowPathNodeIDs[i]);
                } else {
                    break;
                }
            }
            String parent = sb.toString();
            mWorkflowContext.openParentWorkflow(parent);
            if (!destinationPath.equals(parent)) {
                // This substring reads mWorkflowPath as it stands after openParentWorkflow
                // returns, so the child path is taken relative to whatever path that call leaves
                // set.
                String subDestinationPath = destinationPath.substring(mWorkflowPath.length() + 1);
                mWorkflowContext.openChildWorkflow(subDestinationPath);
            }
        }
    }

    private void deletePublicParameters(List<TGFS_TSWFTValidateWarning> warnings) {
        if (warnings.isEmpty()) {
            return;
        }
        // A single parameter is removed in its own workflow. Once that workflow is opened, the
        // code continues only if the validator's handler for the warning's path is now the current
        // handler, so nothing is removed when opening did not switch to it.
        if (warnings.size() == 1) {
            TGFS_TSWFTValidateWarning warning = warnings.get(0);
            String workflowPath = warning.getWorkflowPath();
            openWorkflow(workflowPath);
            if (mValidator.getHandler(workflowPath) != mWorkflowHandler) {
                return;
            }
            String nodeID = warning.getWFNode().getID();
            TGFS_TBSTaskNode node = mWorkflowHandler.getBSTaskNode(nodeID);
            if (node == null) {
                return;
            }
            mWorkflowHandler.removePublicParameter(node, warning.getPublicParameter(), true);
        } else {
            // Several parameters need a confirmation first. Any answer other than yes, including
            // closing the dialog, cancels the whole deletion.
            int answer = Msg.yesc(this, Loc.translate("wfedit.message.deletemultiplepublicparameters"), Loc.translate("wfedit.info.deletemultiplepublicparameters"));
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
            // start deleting
            List<TGFS_TSWFTValidateWarning> modifiableWarnings = new ArrayList<>(warnings);
            openWorkflow("swft");
            // iterate over each public parameter to be deleted; if its workflow lies on the current path, delete it through the handler,
            // else remove the parameter from the public parameter groups of the node's ticket
            for (TGFS_TSWFTValidateWarning warning : modifiableWarnings) {
                String workflowPath = warning.getWorkflowPath();
                TGFS_TSWFTHandler handler = mValidator.getHandler(workflowPath);
                if (handler == null) {
                    continue;
                }
                String nodeID = warning.getWFNode().getID();
                TGFS_TBSTaskNode node = handler.getBSTaskNode(nodeID);
                if (node == null) {
                    continue;
                }
                // A workflow whose path prefixes the shown path has a live editor, so the handler
                // performs the removal. For any other workflow, the parameter is removed directly
                // from the node ticket's groups.
                if (mWorkflowPath.startsWith(workflowPath)) {
                    handler.removePublicParameter(node, warning.getPublicParameter(), false);
                } else {
                    AT_TTicket sourceTicket = node.getTicket();
                    AT_TPublicParameter oldSourcePublicParameter = warning.getPublicParameter();
                    // Iterator.remove drops groups left empty without breaking the iteration, so a
                    // removed parameter never leaves an empty group behind.
                    Iterator<AT_TPublicParameterGroup> groupIterator = sourceTicket.PublicParameters().iterator();
                    while (groupIterator.hasNext()) {
                        AT_TPublicParameterGroup parameterGroup = groupIterator.next();
                        Vector<AT_TPublicParameter> parameterGroupChildren = parameterGroup.getChildren();
                        parameterGroupChildren.remove(oldSourcePublicParameter);
                        if (parameterGroupChildren.isEmpty()) {
                            groupIterator.remove();
                        }
                    }
                }
            }
            // now update the parent in a bottom up way
            List<String> processedWorkflowPaths = new ArrayList<>();
            for (TGFS_TSWFTValidateWarning warning : modifiableWarnings) {
                String currentWorkflowPath = warning.getWorkflowPath();
                if (processedWorkflowPaths.contains(currentWorkflowPath)) {
                    continue;
                }
                String parentWorkflowPath = currentWorkflowPath;
                while (!mWorkflowPath.startsWith(parentWorkflowPath)) {
                    if (parentWorkflowPath.isEmpty() || processedWorkflowPaths.contains(parentWorkflowPath)) {
                        break;
                    }
                    processedWorkflowPaths.add(parentWorkflowPath);
                    parentWorkflowPath = parentPath(parentWorkflowPath);
                }
            }
            // Longest paths come first, for example "swft/a/b" before "swft/a". A child's
            // definition is then written into its parent before that parent is itself serialized
            // and pushed one level up.
            Collections.sort(processedWorkflowPaths, new Comparator<String>() {
                @Override
                public int compare(String p1, String p2) {
                    return Integer.compare(p2.length(), p1.length());
                }
            });
            for (String parentWorkflowPath : processedWorkflowPaths) {
                TGFS_TSWFTHandler handler = mValidator.getHandler(parentWorkflowPath);
                if (handler != null) {
                    try {
                        // Example: for "swft/a/b", the "bswf" definition from that path's handler
                        // is written into node "b" of the handler for "swft/a". An IOException is
                        // printed, and the loop continues with the next path.
                        String updatedWorkflowDefinition = handler.getWorkflowDefinition("bswf");
                        String parentWorkflowParentPath = parentPath(parentWorkflowPath);
                        String parentNodeID = nodeId(parentWorkflowPath);
                        TGFS_TSWFTHandler parentHandler = mValidator.getHandler(parentWorkflowParentPath);
                        TGFS_TBSTaskNode node = parentHandler.getBSTaskNode(parentNodeID);
                        parentHandler.updateWorkflowDefinition(node, updatedWorkflowDefinition);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // refresh the warnings
            refresh();
            // also fire a mock event to notify the workflow handler that we modified some data
            mWorkflowHandler.fireUndoableEditEvent(new UndoableEditEvent(mWorkflowHandler, new NotUndoabeEdit()));
        }
    }

    /**
     * Finds the type shared by all selected warnings; it is null when types are mixed. Delete is
     * enabled for exactly one unreachable node while the handler's own delete action is enabled.
     * It is also enabled for any number of unused public parameters when parameter changes are
     * allowed. Example: two unused parameters and one unreachable node leave it disabled.
     */
    private void updateActions() {
        boolean singleUnreachableNodeSelection = false;
        boolean singleUnusedPublicParameterSelection = false;
        List<TGFS_TSWFTValidateWarning> selectedValues = mValidateWarningList.getSelectedValuesList();
        if (!selectedValues.isEmpty()) {
            WarningType firstElementType = null;
            for (TGFS_TSWFTValidateWarning selectedValue : selectedValues) {
                WarningType warningType = selectedValue.getWarningType();
                if (firstElementType == null) {
                    firstElementType = warningType;
                } else if (!firstElementType.equals(warningType)) {
                    firstElementType = null;
                    break;
                }
            }
            singleUnreachableNodeSelection = selectedValues.size() == 1 && WarningType.UNREACHABLE_NODE.equals(firstElementType);
            singleUnusedPublicParameterSelection = WarningType.UNUSED_PUBLIC_PARAMETER.equals(firstElementType);
        }
        boolean enableDelete = false;
        if (singleUnreachableNodeSelection && mWorkflowHandler != null && mWorkflowHandler.getDeleteAction().isEnabled()) {
            enableDelete = true;
        } else if (singleUnusedPublicParameterSelection && mWorkflowHandler != null && mWorkflowHandler.getPrivileges().areParameterChangedAllowed()) {
            enableDelete = true;
        }
        mDeleteAction.setEnabled(enableDelete);
        updateStatus();
    }

    /**
     * Requires at least one '/': "swft/a/b" gives "swft/a". A path without a slash makes substring
     * fail with an index of -1.
     */
    private static String parentPath(String workflowPath) {
        return workflowPath.substring(0, workflowPath.lastIndexOf('/'));
    }

    /**
     * "swft/a/b" gives "b"; a path without a slash is returned whole.
     */
    private static String nodeId(String workflowPath) {
        return workflowPath.substring(workflowPath.lastIndexOf('/') + 1);
    }

    /**
     * die() in the constructor leaves the edit unable to undo or redo from the start.
     */
    private static class NotUndoabeEdit extends AbstractUndoableEdit {
        public NotUndoabeEdit() {
            super();
            die();
        }
    }

    /**
     * The first warning's type stands for the whole selection, because updateActions enables the
     * action only for a selection of one type. For an unreachable node it relies on the selection
     * listener having already selected that node in the handler, since the handler's delete acts
     * on its own selection. Other warning types do nothing.
     */
    private class DeleteAction extends AbstractAction {

        public DeleteAction() {
            putValue(Action.NAME, Loc.translate("wfedit.action.delete"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (mWorkflowHandler == null) {
                return;
            }
            List<TGFS_TSWFTValidateWarning> warnings = mValidateWarningList.getSelectedValuesList();
            if (warnings.isEmpty()) {
                return;
            }
            WarningType type = warnings.get(0).getWarningType();
            switch (type) {
                case UNREACHABLE_NODE:
                    mWorkflowHandler.getDeleteAction().actionPerformed(e);
                    break;
                case UNUSED_PUBLIC_PARAMETER:
                    deletePublicParameters(warnings);
                    break;
            }
        }
    }

    /**
     * Runs on every left click, even when the selection is unchanged. A single click asks the
     * editor to draw attention to the node, and a double click opens it for editing.
     * mWorkflowHandler is read after openWorkflow, so it is the handler that opening left current.
     */
    private class MouseHandler extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                TGFS_TSWFTValidateWarning warning = getSelectedValidateWarning();
                if (warning != null) {
                    openWorkflow(warning.getWorkflowPath());

                    WFE_TWFNode node = mWorkflowHandler.getWFNode(warning.getWFNode().getID());
                    mWorkflowHandler.ensureNodeIsVisible(node);
                    mWorkflowHandler.setSelectedObjects(Collections.singleton(node));
                    mWorkflowHandler.validate();
                    mWorkflowHandler.repaint();
                    if (mValidateWarningList.hasFocus()) {
                        mWorkflowHandler.setActive(true);
                    }
                    if (e.getClickCount() == 1) {
                        mWorkflowHandler.requestAttention(node);
                    } else if (e.getClickCount() == 2) {
                        mWorkflowHandler.editNode(node);
                    }
                }
            }
        }
    }

    private class ListSelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Intermediate adjusting events are skipped. updateActions runs for every completed
            // change, including empty and multiple selections.
            if (!e.getValueIsAdjusting()) {
                TGFS_TSWFTValidateWarning warning = getSelectedValidateWarning();
                if (warning != null) {
                    // The workflow is opened only when its path differs; the node is then revealed
                    // and selected in the current handler, which the delete action relies on.
                    if (!mWorkflowPath.equals(warning.getWorkflowPath())) {
                        openWorkflow(warning.getWorkflowPath());
                    }

                    WFE_TWFNode node = mWorkflowHandler.getWFNode(warning.getWFNode().getID());
                    mWorkflowHandler.ensureNodeIsVisible(node);
                    mWorkflowHandler.setSelectedObjects(Collections.singleton(node));
                    mWorkflowHandler.validate();
                    mWorkflowHandler.repaint();
                    if (mValidateWarningList.hasFocus()) {
                        mWorkflowHandler.setActive(true);
                    }
                }
                updateActions();
            }
        }
    }

    /**
     * Edits are recognized by their localized presentation names, captured once when the handler
     * is created. Moves are ignored. Public parameter and ticket edits call doLaunch on the
     * context before refreshing, so setSWFTContext must have been called before such an edit
     * arrives.
     */
    private class UndoableEditHandler implements UndoableEditListener {

        private String mMovePresentationName = WFE_TLoc.translate("wfedit.action.move");
        private String mEditPublicParametersPresentationName = WFE_TLoc.translate("tgf.tit.ManagePublicParameters");
        private String mEditTicketPresentationName = WFE_TLoc.translate("tgf.bswfedit.action.changeParameters");

        public UndoableEditHandler() {
        }

        @Override
        public void undoableEditHappened(UndoableEditEvent e) {
            String presentationName = e.getEdit().getPresentationName();
            if (mMovePresentationName.equals(presentationName)) {
                return;
            }
            if (mEditPublicParametersPresentationName.equals(presentationName) || mEditTicketPresentationName.equals(presentationName)) {
                mWorkflowContext.doLaunch();
            }
            refresh();
        }
    }

    /**
     * Draws the node icon, then a 5-pixel gap, then the parameter icon centered vertically on the
     * node icon. Example: a 16x16 node icon and a 10x10 parameter icon give a width of 31, with
     * the parameter icon drawn 21 pixels right and 3 pixels down. The height is the node icon's
     * alone.
     */
    private static class UnusesPublicParameterIcon implements Icon {

        private Icon mNodeIcon;
        private Icon mParameterIcon;

        public UnusesPublicParameterIcon(Icon nodeIcon, Icon parameterIcon) {
            mNodeIcon = nodeIcon;
            mParameterIcon = parameterIcon;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            int parameterOffsetX = mNodeIcon.getIconWidth() + 5;
            int parameterOffsetY = (mNodeIcon.getIconHeight() - mParameterIcon.getIconHeight()) / 2;

            mNodeIcon.paintIcon(c, g, x, y);
            mParameterIcon.paintIcon(c, g, x + parameterOffsetX, y + parameterOffsetY);
        }

        @Override
        public int getIconWidth() {
            return mNodeIcon.getIconWidth() + mParameterIcon.getIconWidth() + 5;
        }

        @Override
        public int getIconHeight() {
            return mNodeIcon.getIconHeight();
        }
    }

    /**
     * Orders shallower workflow paths first by segment count. At equal depth, parent paths compare
     * in reverse string order: for "a/x" and "b/y", the warning under "b" comes first.
     * Single-segment paths share the parent "" and compare equal.
     */
    private static class WorkflowLevelComparator implements Comparator<TGFS_TSWFTValidateWarning> {
        @Override
        public int compare(TGFS_TSWFTValidateWarning w1, TGFS_TSWFTValidateWarning w2) {
            String path1 = w1.getShortWorkflowPath();
            String path2 = w2.getShortWorkflowPath();
            String[] nodeIDs1 = path1.split("/");
            String[] nodeIDs2 = path2.split("/");
            int result = Integer.compare(nodeIDs1.length, nodeIDs2.length);
            if (result != 0) {
                return result;
            }
            int index1 = path1.lastIndexOf('/');
            int index2 = path2.lastIndexOf('/');
            String parent1 = index1 < 0 ? "" : path1.substring(0, index1);
            String parent2 = index2 < 0 ? "" : path2.substring(0, index2);
            return parent2.compareTo(parent1);
        }
    }

    /**
     * Nodes whose x positions lie within 50 pixels of each other are treated as one column and
     * ordered by y; otherwise they are ordered by x. The long subtraction keeps the difference
     * from overflowing int. Example: (100, 300) and (130, 20) differ by 30 in x, so the second
     * comes first.
     */
    private static class LocationComparator implements Comparator<TGFS_TSWFTValidateWarning> {
        @Override
        public int compare(TGFS_TSWFTValidateWarning w1, TGFS_TSWFTValidateWarning w2) {
            Point location1 = w1.getWFNode().getPreferredLocation();
            Point location2 = w2.getWFNode().getPreferredLocation();
            long diffX = (long) location1.x - (long) location2.x;

            if (diffX < -LOCATION_RANGE || diffX > LOCATION_RANGE) {
                return Integer.compare(location1.x, location2.x);
            }
            return Integer.compare(location1.y, location2.y);
        }

        private static final int LOCATION_RANGE = 50;
    }

    /**
     * Sections are formed by the localized type text. The header renderer shows that text with a
     * count in parentheses, and WarningComparator orders rows within a section.
     */
    private static class WarningList extends BG_TSeparatedList<TGFS_TSWFTValidateWarning> {

        public WarningList() {
            super();
            putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
            setPlaceholderText(Loc.translate("tgf.bswfedit.tooltip.nowarnings"));
            setCellRenderer(new WarningRenderer());
            setAutoResizeVerticalColumn(true);

            BG_TDetailedSectionHeaderListCellRenderer headerRenderer = new BG_TDetailedSectionHeaderListCellRenderer(new WarningTypeFormatter(),
                    new CategoryInfoFormatter());
            headerRenderer.setDividerInsets(3, 3);
            headerRenderer.setDividerAsHeader(false);
            headerRenderer.setOpaque(true);
            headerRenderer.setBackground(getBackground());

            setHeaderRenderer(headerRenderer);
            setSectionHeaderRenderer(headerRenderer);
            setSectionComparator(new BG_TTextComparator(new WarningTypeFormatter()));
            setComparator(new WarningComparator());
            setOpaque(false);
        }

        private class CategoryInfoFormatter implements BG_IFormatter<TGFS_TSWFTValidateWarning> {
            @Override
            public String getString(TGFS_TSWFTValidateWarning warning) {
                // Example: a section holding three warnings shows "(3)".
                return "(" + getSectionElementCount(warning) + ")";
            }
        }

    }

    /**
     * Keeps warnings in insertion order and fires one list event per change. getWarnings exposes
     * the backing list itself.
     */
    private static class WarningListModel extends AbstractListModel<TGFS_TSWFTValidateWarning> {

        private List<TGFS_TSWFTValidateWarning> iWarnings;

        public WarningListModel() {
            super();
            iWarnings = new ArrayList<>();
        }

        public List<TGFS_TSWFTValidateWarning> getWarnings() {
            return iWarnings;
        }

        /**
         * Clearing fires a single removal covering the whole old range. The given warnings are
         * then appended by copying; the argument list itself is not kept.
         */
        public void setWarnings(List<TGFS_TSWFTValidateWarning> warnings) {
            int elementCount = iWarnings.size();
            if (elementCount > 0) {
                iWarnings.clear();
                fireIntervalRemoved(this, 0, elementCount - 1);
            }
            addWarnings(warnings);
        }

        /**
         * Example: a model of 3 receiving 2 warnings fires an addition for indices 3 to 4. An
         * empty argument fires nothing.
         */
        public void addWarnings(List<TGFS_TSWFTValidateWarning> warnings) {
            if (!warnings.isEmpty()) {
                int oldSize = iWarnings.size();
                iWarnings.addAll(warnings);
                fireIntervalAdded(this, oldSize, oldSize + warnings.size() - 1);
            }
        }

        /**
         * Removes the first equal entry for each warning and fires an event at that entry's index
         * at the time of removal. A warning not present is skipped.
         */
        public void removeWarnings(List<TGFS_TSWFTValidateWarning> warnings) {
            for (TGFS_TSWFTValidateWarning warning : warnings) {
                int index = iWarnings.indexOf(warning);
                if (index == -1) {
                    continue;
                }
                iWarnings.remove(index);
                fireIntervalRemoved(this, index, index);
            }
        }

        @Override
        public int getSize() {
            return iWarnings.size();
        }

        @Override
        public TGFS_TSWFTValidateWarning getElementAt(int index) {
            return iWarnings.get(index);
        }
    }

    private static class WarningRenderer extends BG_TFormattedListCellRenderer<TGFS_TSWFTValidateWarning> {

        private Border mBorder;

        public WarningRenderer() {
            super(new WarningFormatter(), new WarningIconProvider(), new WarningDescriptionFormatter());
            // Adds 4 pixels above and below and 3 on the left outside the default border. The
            // border is set after the base call so it is the one in effect when the cell is
            // painted.
            mBorder = new CompoundBorder(new EmptyBorder(4, 3, 4, 0), BG_TDefaultListCellRenderer.DEFAULT_BORDER);
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setBorder(mBorder);
            return this;
        }

    }

    /**
     * Orders by the type's localized text, then by workflow depth, then by node position, using
     * each comparison only when the previous one ties.
     */
    private static class WarningComparator implements Comparator<TGFS_TSWFTValidateWarning> {

        private Comparator<TGFS_TSWFTValidateWarning> mTypeComparator;
        private Comparator<TGFS_TSWFTValidateWarning> mWorkflowLevelComparator;
        private Comparator<TGFS_TSWFTValidateWarning> mLocationComparator;

        public WarningComparator() {
            mTypeComparator = new BG_TTextComparator(new WarningTypeFormatter());
            mWorkflowLevelComparator = new WorkflowLevelComparator();
            mLocationComparator = new LocationComparator();
        }

        @Override
        public int compare(TGFS_TSWFTValidateWarning w1, TGFS_TSWFTValidateWarning w2) {
            int result = mTypeComparator.compare(w1, w2);
            if (result != 0) {
                return result;
            }
            result = mWorkflowLevelComparator.compare(w1, w2);
            if (result != 0) {
                return result;
            }
            return mLocationComparator.compare(w1, w2);
        }

    }

    private static class WarningFormatter implements BG_IFormatter<TGFS_TSWFTValidateWarning> {
        public WarningFormatter() {
        }

        @Override
        public String getString(TGFS_TSWFTValidateWarning warning) {
            // Node-related types show the node's name, and unused parameters show the parameter's
            // display name. Any type outside these cases yields the empty string.
            String text = "";
            WarningType type = warning.getWarningType();
            switch (type) {
                case UNREACHABLE_NODE:
                case BROKEN_TASK_NODE:
                case INCOMPATIBLE_INPUT:
                case OUTDATED_TASK:
                case SOON_OUTDATED_TASK:
                case CLASSIC_TASK:
                    text = warning.getWFNode().getName();
                    break;
                case UNUSED_PUBLIC_PARAMETER:
                    text = warning.getPublicParameter().getDisplayName();
                    break;
            }
            return text;
        }
    }

    private static class WarningIconProvider implements BG_IIconProvider<TGFS_TSWFTValidateWarning> {

        private static final ImageIcon iPrototypeImage;

        static {
            // A blank 20x20 image used whenever no node icon can be found, including behind the
            // parameter icon of an unused-parameter warning.
            iPrototypeImage = new ImageIcon(new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB));
        }

        private TGFS_TPublicParameterIconProvider iPublicParameterIconProvider;

        public WarningIconProvider() {
            iPublicParameterIconProvider = new TGFS_TPublicParameterIconProvider();
        }

        @Override
        public Icon getIcon(TGFS_TSWFTValidateWarning warning) {
            Icon icon = null;
            WarningType type = warning.getWarningType();
            switch (type) {
                case UNREACHABLE_NODE:
                case BROKEN_TASK_NODE:
                case INCOMPATIBLE_INPUT:
                case OUTDATED_TASK:
                case SOON_OUTDATED_TASK:
                case CLASSIC_TASK:
                    icon = getNodeIcon(warning.getWFNode());
                    break;
                case UNUSED_PUBLIC_PARAMETER:
                    Icon nodeIcon = getNodeIcon(warning.getWFNode());
                    if (nodeIcon == null) {
                        nodeIcon = getPrototypeIcon();
                    }
                    Icon parameterIcon = iPublicParameterIconProvider.getIcon(warning.getPublicParameter());
                    icon = new UnusesPublicParameterIcon(nodeIcon, parameterIcon);
                    break;
            }
            if (icon == null) {
                icon = getPrototypeIcon();
            }
            return icon;
        }

        /**
         * Task nodes of this class are resolved to an application by their ID base, and other
         * nodes by their node type. A missing application or a thrown exception yields null, and
         * the exception is printed.
         */
        private Icon getNodeIcon(WFE_TWFNode node) {
            BG_TImageIcon icon = null;
            if (node instanceof TGFS_TBSTaskNode) {
                TGFS_TBSTaskNode bsTaskNode = (TGFS_TBSTaskNode) node;
                TGF_TApplication application = TGFS_TActions.GetApplication(bsTaskNode.getIDBase());
                if (application != null) {
                    try {
                        icon = application.GetSmallIcon();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                WFE_TApplication application = WFE_TApplicationHandler.getApplication(node.getType());
                if (application != null) {
                    try {
                        icon = application.getSmallIcon();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return icon;
        }

        @Override
        public Icon getPrototypeIcon() {
            return iPrototypeImage;
        }
    }

    private static class WarningTypeFormatter implements BG_IFormatter<TGFS_TSWFTValidateWarning> {

        /**
         * Caches the localized text per warning type. Each formatter instance has its own cache,
         * so separate instances each translate once.
         */
        private Map<WarningType, String> mTypes;

        public WarningTypeFormatter() {
            mTypes = new EnumMap<>(WarningType.class);
        }

        @Override
        public String getString(TGFS_TSWFTValidateWarning warning) {
            WarningType type = warning.getWarningType();
            String s = mTypes.get(type);
            if (s == null) {
                // Example: UNUSED_PUBLIC_PARAMETER becomes the key
                // "tgf.bswfedit.valid.unusedpublicparameter".
                s = Loc.translate("tgf.bswfedit.valid." + (type.name().replace("_", "").toLowerCase()));
                mTypes.put(type, s);
            }
            return s;
        }
    }

    private static class WarningDescriptionFormatter implements BG_IFormatter<TGFS_TSWFTValidateWarning> {

        public WarningDescriptionFormatter() {
        }

        @Override
        public String getString(TGFS_TSWFTValidateWarning warning) {
            return warning.getDescription();
        }
    }
}
