/*
 * Shows the validation warnings of a workflow handler in a single-selection table and keeps that
 * list, the handler's node selection and its indicated nodes in step. refresh() compares the
 * panel's own warnings model with the model fetched from the handler for the current path and
 * name, and fires row deletions, insertions and updates so that the table and the status text
 * follow. Selecting a row either opens the warning's workflow through the context or selects and
 * indicates its node in the handler. Going the other way, undoable edits other than moves trigger
 * refresh, and handler node selections select the matching warning. setSWFTHandler must run before
 * refresh or any row selection, because both use the handler and workflow path without null
 * checks.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TCompoundComparator;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.WFE_TApplication;
import com.dorviza.wf.ui.WFE_TApplicationHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Publishes a bound "status" property with a summary of the warning count and the current
 * selection, rebuilt on every table model event and on every selection change that has settled.
 */
public class TGFS_TSWFTValidatePanel extends JPanel {

    public static final String STATUS_PROPERTY_NAME = "status";
    
    /**
     * Preferred viewport width in pixels. With the row count below and a row height of 20, the
     * table asks for a 640 by 160 viewport.
     */
    private static final int VALIDATE_PANEL_WIDTH = 640;
    private static final int VALIDATE_PANEL_ROWS = 8;
    
    /**
     * Supplies the warnings, nodes, selection and indication; the panel's undo and property
     * listeners are registered on it.
     */
    private TGFS_TSWFTHandler iSWFTHandler;
    /**
     * refresh keeps warnings from other paths unless this path equals "swft", and openWorkflow
     * cuts child paths relative to it.
     */
    private String iWorkflowPath;
    private String iWorkflowName;
    /**
     * May stay null, in which case openWorkflow does nothing.
     */
    private TGFS_ISWFTContext iSWFTContext;
    
    /**
     * True only while openWorkflow is opening another workflow and refreshing.
     */
    private boolean iBusy;
    
    private String iStatus;
    
    /**
     * Backs every table row. refresh edits it in place rather than replacing it, so the table
     * receives row-level events instead of a full reload.
     */
    private TGFS_TSWFTValidateWarningsModel iValidateWarningsModel = new TGFS_TSWFTValidateWarningsModel();
    private ValidateWarningListTable iValidateWarningListTable;
    private ValidateWarningListTableModel iValidateWarningListTableModel;
    /**
     * The listener instances are created once in build, so the same objects can be removed and
     * added again around programmatic changes.
     */
    private ListSelectionHandler iListSelectionHandler;
    private UndoableEditHandler iUndoableEditHandler;
    private PropertyChangeHandler iPropertyChangeHandler;
    
    public TGFS_TSWFTValidatePanel() {
        build();
    }
    
    /**
     * Listeners are detached from any previous handler first, so the old handler stops driving
     * this panel. pSWFTHandler is dereferenced and must not be null.
     */
    public void setSWFTHandler(TGFS_TSWFTHandler pSWFTHandler, String pWorkflowPath, String pWorkflowName) {
        if(iSWFTHandler != null) {
            iSWFTHandler.removeUndoableEditListener(iUndoableEditHandler);
            iSWFTHandler.removePropertyChangeListener(iPropertyChangeHandler);
        }
        iSWFTHandler = pSWFTHandler;
        iWorkflowPath = pWorkflowPath;
        iWorkflowName = pWorkflowName;
        pSWFTHandler.addUndoableEditListener(iUndoableEditHandler);
        pSWFTHandler.addPropertyChangeListener(iPropertyChangeHandler);
    }
    
    public TGFS_TSWFTHandler getSWFTHandler() {
        return iSWFTHandler;
    }
    
    public void setSWFTContext(TGFS_ISWFTContext pSWFTContext) {
        iSWFTContext = pSWFTContext;
    }
    
    public boolean isBusy() {
        return iBusy;
    }
    
    /**
     * Component.firePropertyChange sends nothing when the old and new texts are both non-null and
     * equal.
     */
    public void setStatus(String pStatus) {
        String oldStatus = iStatus;
        iStatus = pStatus;
        firePropertyChange(STATUS_PROPERTY_NAME, oldStatus, iStatus);
    }
    
    public String getStatus() {
        return iStatus;
    }
    
    /**
     * The selection listener is detached for the whole method, so that rows shifting through
     * deletions and insertions do not open workflows or move the handler's selection; it is
     * attached again at the end.
     */
    public void refresh() {
        iValidateWarningListTable.getSelectionModel().removeListSelectionListener(iListSelectionHandler);

        TGFS_TSWFTValidateWarningsModel validateWarningsModel = iSWFTHandler.getValidateWarningsModel(iWorkflowPath, iWorkflowName);
        
        // Starts as every fetched warning; each warning that is already listed is taken out of it,
        // so only new ones remain.
        List<TGFS_TSWFTValidateWarning> addedWarnings = new ArrayList<TGFS_TSWFTValidateWarning>(validateWarningsModel.getWarnings());
        
        // Remove warnings that are no longer found from the list, and remove the remaining found warnings from the addedWarnings list,
        // thereby preserving exclusively new warnings in the list
        
        int removedWarnings = 0;
        // The index advances only when a warning stays, because a removal shifts the later rows
        // down. With [A, B, C] and B gone, B is removed, the index stays at 1, and C is checked
        // next at that index.
        int warningIndex = 0;
        
        while(warningIndex < iValidateWarningsModel.getWarnings().size()) {
            
            TGFS_TSWFTValidateWarning existingWarning = iValidateWarningsModel.getWarning(warningIndex);
            
            if(validateWarningsModel.getWarnings().contains(existingWarning)) {
                
                // The existing warning has also been found again
                addedWarnings.remove(existingWarning);
                
                warningIndex++;
                continue;
            }
            
            // Only remove the warning when it belongs to the current workflow, or when all warnings are requested
            
            if(!(existingWarning.getWorkflowPath().equals(iWorkflowPath) || iWorkflowPath.equals("swft"))) {
                warningIndex++;
                continue;
            }
            
            // This warning is no longer reported
            
            iValidateWarningsModel.removeWarning(existingWarning);
            
            removedWarnings++;
            
            // Fired after the removal, using the index the deleted row had.
            iValidateWarningListTableModel.fireTableRowsDeleted(warningIndex, warningIndex);
        }
        
        // Use the remaining warnings of the fetched model as new warnings added to the list
        
        int addedWarningCount = 0;
        
        if(!addedWarnings.isEmpty()) {
            
            // New warnings are appended at the end. With 3 warnings kept and 2 added, the inserted
            // rows are 3 to 4.
            int firstAddedWarningIndex = iValidateWarningsModel.getWarnings().size();
            int lastAddedWarningIndex = firstAddedWarningIndex + addedWarnings.size() - 1;
            
            iValidateWarningsModel.addWarnings(addedWarnings);
            
            addedWarningCount += addedWarnings.size();
            
            iValidateWarningListTableModel.fireTableRowsInserted(firstAddedWarningIndex, lastAddedWarningIndex);
        }
        
        // Replace changed warnings with those of the fetched model
        
        int replacedWarningCount = 0;
        
        // Every row gets an update event whether or not it was replaced, and each event also
        // reruns updateStatus through TableModelHandler.
        for(int index = 0; index < iValidateWarningsModel.getWarnings().size(); index++) {
            
            TGFS_TSWFTValidateWarning existingWarning = iValidateWarningsModel.getWarning(index);
            TGFS_TSWFTValidateWarning replacingWarning = validateWarningsModel.getCorrespondingWarning(existingWarning);
            
            if(replacingWarning != null) {
                
                // The warning has been found again
                iValidateWarningsModel.replaceWarning(existingWarning, replacingWarning);
                
                replacedWarningCount++;
            }
            
            // Updating the status message takes place handling table update event
                
            iValidateWarningListTableModel.fireTableRowsUpdated(index, index);
        }
        
        // Prints the three counts of this reconciliation to the console.
        System.out.println(removedWarnings + " warning(s) removed, " + addedWarningCount + " warning(s) added, " + replacedWarningCount + " warning(s) updated.");
                
        // Indicate and select the emphasized warning again
        
        TGFS_TSWFTValidateWarning selectedValidateWarning = getSelectedValidateWarning();
        
        selectWFNodeForWarning(selectedValidateWarning);
        indicateWFNodeForWarning(selectedValidateWarning);
        
        iValidateWarningListTable.getSelectionModel().addListSelectionListener(iListSelectionHandler);
    }
    
    /**
     * Registers the listeners again when the panel becomes displayable with a handler already set.
     */
    @Override
    public void addNotify() {
        if(iSWFTHandler != null) {
            iSWFTHandler.addUndoableEditListener(iUndoableEditHandler);
            iSWFTHandler.addPropertyChangeListener(iPropertyChangeHandler);
        }
        super.addNotify();
    }
    
    @Override
    public void removeNotify() {
        // Detaches the listeners and clears the indicated nodes, so no node stays highlighted
        // after the panel leaves the hierarchy.
        if(iSWFTHandler != null) {
            iSWFTHandler.removeUndoableEditListener(iUndoableEditHandler);
            iSWFTHandler.removePropertyChangeListener(iPropertyChangeHandler);
            indicateWFNodeForWarning(null);
        }
        super.removeNotify();
    }
    
    private void build() {
        iUndoableEditHandler = new UndoableEditHandler();
        iPropertyChangeHandler = new PropertyChangeHandler();
        iListSelectionHandler = new ListSelectionHandler();
        
        // Build the list
        
        iValidateWarningListTableModel = new ValidateWarningListTableModel();
        // Attached before the table exists, so updateStatus runs for every model event from the
        // start.
        iValidateWarningListTableModel.addTableModelListener(new TableModelHandler());
        
        iValidateWarningListTable = new ValidateWarningListTable(iValidateWarningListTableModel);
        
        BG_TScrollPane listScrollPane = new BG_TScrollPane(iValidateWarningListTable);
        listScrollPane.setBorder(new EmptyBorder(new Insets(0,0,0,0)));
        // On Mac OS X a resize gripper fills the lower-right corner of the scroll pane.
        if(BG_TSystem.MAC_OS_X) {
            listScrollPane.setLowerRightCornerPolicy(1);
            listScrollPane.setCorner(JScrollPane.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
        }
        
        setLayout(new BorderLayout());
        add(listScrollPane, BorderLayout.CENTER);
    }
    
    /**
     * Programmatic selection in response to a handler node selection. The listener is detached so
     * the change is not echoed back into node selection or workflow opening. A warning that is not
     * listed gives model row -1, and the row is selected only when the converted view row is
     * non-negative.
     */
    private void setSelectedValidateWarning(TGFS_TSWFTValidateWarning pValidateWarning) {
        iValidateWarningListTable.getSelectionModel().removeListSelectionListener(iListSelectionHandler);
        
        int rowInModel = iValidateWarningListTableModel.getRowIndexOf(pValidateWarning);
        int rowInTable = iValidateWarningListTable.convertToView(rowInModel);
        
        if(rowInTable >= 0) {
            iValidateWarningListTable.getSelectionModel().setSelectionInterval(rowInTable, rowInTable);
        }
        
        iValidateWarningListTable.getSelectionModel().addListSelectionListener(iListSelectionHandler);
    }
    
    /**
     * The selected view row is converted to a model row because the table can be sorted. Column 0
     * of the model holds the whole warning object. Returns null when no row is selected.
     */
    private TGFS_TSWFTValidateWarning getSelectedValidateWarning() {
        TGFS_TSWFTValidateWarning validateWarning = null;
        
        int rowInTable = iValidateWarningListTable.getSelectedRow();
        
        if(rowInTable >= 0) {
            int rowInModel = iValidateWarningListTable.convertToModel(rowInTable);
            validateWarning = (TGFS_TSWFTValidateWarning)iValidateWarningListTableModel.getValueAt(rowInModel, 0);
        }
        
        return validateWarning;
    }
    
    /**
     * Nothing changes when the node has no warning.
     */
    private void setSelectedValidateWarningForWFNode(WFE_TWFNode pWFNode) {
        TGFS_TSWFTValidateWarning validateWarning = iValidateWarningsModel.getWarningForNode(pWFNode);
        
        if(validateWarning != null) {
            setSelectedValidateWarning(validateWarning);
        }
    }
    
    /**
     * Acts only when the warning's node is still among the handler's nodes. The property listener
     * is removed around setSelectedObjects so the resulting selection event does not come back and
     * reselect the warning. A null warning does nothing.
     */
    private void selectWFNodeForWarning(TGFS_TSWFTValidateWarning pValidateWarning) {
        if(pValidateWarning != null) {
            WFE_TWFNode wfNode = pValidateWarning.getWFNode();
            if(iSWFTHandler.getNodes().contains(wfNode)) {
                iSWFTHandler.removePropertyChangeListener(iPropertyChangeHandler);
                iSWFTHandler.setSelectedObjects(Collections.singleton(wfNode));
                iSWFTHandler.validate();
                iSWFTHandler.repaint();
                iSWFTHandler.addPropertyChangeListener(iPropertyChangeHandler);
            }
        }
    }
    
    /**
     * null clears the indication with an empty set. A node that the handler no longer contains is
     * skipped, which leaves the previous indication in place.
     */
    private void indicateWFNodeForWarning(TGFS_TSWFTValidateWarning pValidateWarning) {
        if(pValidateWarning == null) {
            Set<WFE_TWFNode> indicatedNodes = Collections.emptySet();
            iSWFTHandler.setIndicatedNodes(indicatedNodes);
        }
        else {
            WFE_TWFNode wfNode = pValidateWarning.getWFNode();
            if(iSWFTHandler.getNodes().contains(wfNode)) {
                iSWFTHandler.setIndicatedNodes(Collections.singleton(wfNode));
                iSWFTHandler.ensureNodeIsVisible(wfNode); 
            }
        }
    }
    
    /**
     * Opens the workflow of a warning from another path and then refreshes. A path below the
     * current one is opened as a child: from "swft/a", the target "swft/a/b/c" opens child "b/c".
     */
    private void openWorkflow(String pWorkflowPath) {
        
            if(iSWFTContext != null) {
            iBusy = true;
            // The trailing "/" stops "swft/ab" from counting as lying below "swft/a".
            if(pWorkflowPath.startsWith(iWorkflowPath + "/")) {
                String relativeWorkflowPath = pWorkflowPath.substring(iWorkflowPath.length() + 1);
                iSWFTContext.openChildWorkflow(relativeWorkflowPath);
            }
            else {
                // Builds the longest prefix shared with the target, segment by segment, starting
                // after segment 0. From "swft/a/b" to "swft/a/c", "swft/a/" matches and
                // "swft/a/b/" does not, giving "swft/a".
                String[] workflowSegments = iWorkflowPath.split("/");
                
                // Collect the segments of the current workflow path that the workflow to be opened starts with
                
                String currentWorkflowPath = "swft";
                for(int segmentIndex = 1; segmentIndex < workflowSegments.length; segmentIndex++) {
                    if((pWorkflowPath + "/").startsWith(currentWorkflowPath + "/" + workflowSegments[segmentIndex] + "/")) {
                        currentWorkflowPath = currentWorkflowPath + "/" + workflowSegments[segmentIndex];
                    }
                }
                
                iSWFTContext.openParentWorkflow(currentWorkflowPath);
                
                // Open the child node that leads further to the workflow that has to be opened

                if(!pWorkflowPath.equals(currentWorkflowPath)) {
                    // The child path is cut from the target at the length of iWorkflowPath plus
                    // the separator, where iWorkflowPath is read after openParentWorkflow has run.
                    String relativeWorkflowPath = pWorkflowPath.substring(iWorkflowPath.length() + 1);
                    iSWFTContext.openChildWorkflow(relativeWorkflowPath);
                }
            }
            
            refresh();

            iBusy = false;
        }
    }
    
    /**
     * With no selection, exactly 1 row uses the single-warning text; any other count, including 0,
     * uses the multiple-warnings text with the row count. With a selection, both the selected
     * count and the total count are passed.
     */
    private void updateStatus() {
        if(iValidateWarningListTable.getSelectedRowCount() == 0) {
            if(iValidateWarningListTableModel.getRowCount() == 1) {
                setStatus(Loc.translate("tgf.bswfedit.valid.onewarning"));
            }
            else {
                setStatus(Loc.translate("tgf.bswfedit.valid.multiplewarnings",
                                        iValidateWarningListTableModel.getRowCount()));
            }
        }
        else {
            setStatus(Loc.translate("tgf.bswfedit.valid.selectedwarnings",
                                    iValidateWarningListTable.getSelectedRowCount(),
                                    iValidateWarningListTableModel.getRowCount()));
        }
    }
    
    /**
     * Keeps the status text current after every model event, including each per-row event that
     * refresh fires.
     */
    private class TableModelHandler implements TableModelListener {
        
        public void tableChanged(TableModelEvent pTableModelEvent) {
            updateStatus();
        }
    }
    
    private class ListSelectionHandler implements ListSelectionListener {
        
        /**
         * Adjusting events are ignored, so a drag selection acts only once. The status is updated
         * first. Indication is always applied, and a null warning clears it.
         */
        public void valueChanged(ListSelectionEvent pListSelectionEvent) {
            if(!pListSelectionEvent.getValueIsAdjusting()) {
                updateStatus();
                
                TGFS_TSWFTValidateWarning selectedValidateWarning = getSelectedValidateWarning();
                if(selectedValidateWarning != null) {
                    if(!iWorkflowPath.equals(selectedValidateWarning.getWorkflowPath())) {
                        openWorkflow(selectedValidateWarning.getWorkflowPath());
                    }
                    else {
                        selectWFNodeForWarning(selectedValidateWarning);
                    }
                }
                indicateWFNodeForWarning(selectedValidateWarning);
            }
        }
    }
    
    private class UndoableEditHandler implements UndoableEditListener {
        
        /**
         * Refreshes after every undoable edit except those whose presentation name equals the
         * translated move action text. The comparison uses the localized string.
         */
        public void undoableEditHappened(UndoableEditEvent pUndoableEditEvent) {
            System.out.println("Undoable edit happened: " + pUndoableEditEvent.getEdit().getPresentationName());
            if(!pUndoableEditEvent.getEdit().getPresentationName().equals(WFE_TLoc.translate("wfedit.action.move"))) {
                refresh();
            }
        }
    }
    
    private class PropertyChangeHandler implements PropertyChangeListener {
        
        /**
         * Ignores events while the panel is hidden. Only "WFHandler/Selection" events whose new
         * value is a non-empty set whose first iterated element is a WFE_TWFNode are handled, and
         * only that first element is used.
         */
        public void propertyChange(PropertyChangeEvent pPropertyChangeEvent) {
            if(!TGFS_TSWFTValidatePanel.this.isVisible()) {
                return;
            }
            
            if("WFHandler/Selection".equals(pPropertyChangeEvent.getPropertyName())) {
                final Set<?> selectedObjects = (Set<?>)pPropertyChangeEvent.getNewValue();
                if(!selectedObjects.isEmpty() && selectedObjects.iterator().next() instanceof WFE_TWFNode) {
                    WFE_TWFNode selectedNode = (WFE_TWFNode)selectedObjects.iterator().next();
                    setSelectedValidateWarningForWFNode(selectedNode);
                }
            }
        }
    }
    
    /**
     * Shows four view columns, all derived through formatters from the single warning object that
     * the model returns per row.
     */
    private class ValidateWarningListTable extends BG_TListTable {
        
        public ValidateWarningListTable(TableModel pTableModel) {
            super(pTableModel);
            
            setColumnCount(4);
            selectColumnHeader(0);

            setBorder(new EmptyBorder(0, 0, 0, 0));

            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            
            setColumn(0, Loc.translate("tgf.bswfedit.valid.column.warningtype"), new ValidateWarningTypeFormatter());
            setColumn(1, Loc.translate("tgf.bswfedit.valid.column.workflownode"), new ValidateWorkflowNodeFormatter(), new ValidateWorkflowNodeIconProvider());
            setColumn(2, Loc.translate("tgf.bswfedit.valid.column.workflowname"), new ValidateWorkflowNameFormatter());
            setColumn(3, Loc.translate("tgf.bswfedit.valid.column.description"), new ValidateDescriptionFormatter());
            
            // Replace the default comparators with custom comparators
            
            setComparator(0, new BG_TCompoundComparator(
                    new BG_TTextComparator(new ValidateWarningTypeFormatter()),
                    new BG_TTextComparator(new ValidateWorkflowNodeFormatter())));
            // Columns 0 and 2 get a compound comparator that is passed the node-name comparator
            // second, after the column's own text comparator.
            setComparator(2, new BG_TCompoundComparator(
                    new BG_TTextComparator(new ValidateWorkflowNameFormatter()),
                    new BG_TTextComparator(new ValidateWorkflowNodeFormatter())));

            // The row height is set before the viewport size, because that size is computed from
            // getRowHeight.
            setRowHeight(getPreferredRowHeight());
        
            // Override preferred scrollable viewport size with a fixed width and row count
            
            setPreferredScrollableViewportSize(new Dimension(VALIDATE_PANEL_WIDTH, VALIDATE_PANEL_ROWS * getRowHeight()));
            
            setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        }
        
        private void setColumn(int pColumnIndex, String pName, BG_IFormatter<TGFS_TSWFTValidateWarning> pFormatter) {
            setColumn(pColumnIndex, pName, pFormatter, null);
        }
        
        /**
         * One formatter drives rendering, sorting and matching for the column, so the displayed
         * text and the sort order agree.
         */
        private void setColumn(int pColumnIndex, String pName, BG_IFormatter<TGFS_TSWFTValidateWarning> pFormatter,
                BG_IIconProvider<TGFS_TSWFTValidateWarning> pIconProvider) {
            setColumnName(pColumnIndex, pName);
            getColumnModel().getColumn(pColumnIndex).setCellRenderer(new BG_TTextTableRenderer(pFormatter, pIconProvider));
            setComparator(pColumnIndex, new BG_TTextComparator(pFormatter));
            setMatcher(pColumnIndex, new BG_TMatcher(pFormatter));
        }

    }
    
    /**
     * Exposes one column. getValueAt ignores the column index and returns the warning at that row.
     */
    private class ValidateWarningListTableModel extends AbstractTableModel {
        
        public int getRowCount() {
            return iValidateWarningsModel.getWarnings().size();
        }
        
        public int getColumnCount() {
            return 1;
        }
        
        public Object getValueAt(int pRowIndex, int pColumnIndex) {
            return iValidateWarningsModel.getWarnings().get(pRowIndex);
        }
        
        /**
         * Returns -1 when the value is not listed, following List.indexOf.
         */
        public int getRowIndexOf(Object pRowValue) {
            return iValidateWarningsModel.getWarnings().indexOf(pRowValue);
        }
        
    }
    
    private static class ValidateWarningTypeFormatter implements BG_IFormatter<TGFS_TSWFTValidateWarning> {

        public String getString(TGFS_TSWFTValidateWarning pValueObject) {
            // The translation key comes from the enum constant name with underscores removed and
            // lowercased; a constant NO_OUTPUT would give "tgf.bswfedit.valid.nooutput".
            return Loc.translate("tgf.bswfedit.valid." + pValueObject.getWarningType().name().replace("_", "").toLowerCase());
        }
    }
    
    private static class ValidateWorkflowNodeFormatter implements BG_IFormatter<TGFS_TSWFTValidateWarning> {
        
        public String getString(TGFS_TSWFTValidateWarning pValueObject) {
            return pValueObject.getWFNode().getName();
        }
    }
    
    private static class ValidateWorkflowNodeIconProvider implements BG_IIconProvider<TGFS_TSWFTValidateWarning> {
        
        /**
         * A blank 20 by 20 ARGB image, shared by all instances and returned as the prototype icon.
         */
        private static final ImageIcon iPrototypeImage = new ImageIcon(new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB));
        
        public Icon getIcon(TGFS_TSWFTValidateWarning pValueObject) {
            BG_TImageIcon icon = null;
            
            // Task nodes look up their application by id base, and other nodes look it up by node
            // type. The icon stays null when no application is found or when the lookup throws; in
            // that case the stack trace is printed.
            if(pValueObject.getWFNode() instanceof TGFS_TBSTaskNode) {
                TGF_TApplication application = TGFS_TActions.GetApplication(((TGFS_TBSTaskNode)pValueObject.getWFNode()).getIDBase());
                if(application != null) {
                    try {
                        icon = application.GetSmallIcon();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                WFE_TApplication application = WFE_TApplicationHandler.getApplication(pValueObject.getWFNode().getType());
                if(application != null) {
                    try {
                        icon = application.getSmallIcon();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            return icon;
        }
        
        public Icon getPrototypeIcon() {
            return iPrototypeImage;
        }
    }
    
    private static class ValidateWorkflowNameFormatter implements BG_IFormatter<TGFS_TSWFTValidateWarning> {
        
        public String getString(TGFS_TSWFTValidateWarning pValueObject) {
            // Shows the warning's short workflow name rather than the full path.
            return pValueObject.getShortWorkflowName();
        }
    }
    
    private static class ValidateDescriptionFormatter implements BG_IFormatter<TGFS_TSWFTValidateWarning> {
        
        /**
         * Shows the warning's description text unchanged.
         */
        public String getString(TGFS_TSWFTValidateWarning pValueObject) {
            return pValueObject.getDescription();
        }
    }
}
