package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.monitor.application.dialogs.DetailsDialog;
import com.ralletor.bg.core.server.monitor.application.dialogs.LogDialog;
import com.ralletor.bg.core.server.todo.todolist.TD_TPilotPlugin;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.tgf.ticketexchange.TE_TWorker;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.wf.editor2.WFE_IViewOptions;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * Frame that edits a workflow task. mWorkflowPanels, mUndoManagers and mSavedAtIndices are read
 * from their last entry, which is the active one.
 */
public class TGFS_TSWFTTaskFrame extends BG_TFrame implements BG_IFreeable {
    private String mTaskID;
    private TGFS_TNewTaskModel mModel;
    private TGFS_TSWFTPanel mWorkflowPanel;
    private List<TGFS_TSWFTPanel> mWorkflowPanels = new ArrayList<>();

    private List<BG_TUndoManager> mUndoManagers = new ArrayList<>();
    /**
     * The entries pair with mUndoManagers by position. A negative entry means there is no saved
     * position to return to.
     */
    private List<Integer> mSavedAtIndices = new ArrayList<>();
    private BG_TSplitPane mFilesPanelSplitter;
    private TGFS_TTicketFavoritesBar mFavoritesBar;
    private TGFS_TSWFTValidatePanel mValidatePanel;
    private TGFS_TTicketPropertiesPalette mTicketPropertiesDialog;

    private RedoAction mRedoAction = new RedoAction();
    private UndoableEditHandler mUndoableEditHandler = new UndoableEditHandler();

    private class ToggleFilesPanelAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        ToggleFilesPanelAction() {
            putValue("Name", Loc.translate("tgf.menu.hidefiles"));
        }

        public void update() {
            if (TGFS_TSWFTTaskFrame.this.mFilesPanelSplitter.isTopComponentVisible()) {
                putValue("Name", Loc.translate("tgf.menu.hidefiles"));
            } else {
                putValue("Name", Loc.translate("tgf.menu.showfiles"));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The split pane is toggled first, so update() and the stored preference both see the
            // new visibility.
            TGFS_TSWFTTaskFrame.this.mFilesPanelSplitter.setTopComponentVisible(!TGFS_TSWFTTaskFrame.this.mFilesPanelSplitter.isTopComponentVisible());
            update();
            TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getPreferences().setFilesVisible(TGFS_TSWFTTaskFrame.this.mFilesPanelSplitter.isTopComponentVisible());
        }
    }

    private class TogglePropertiesDialogAction extends AbstractAction {

        public TogglePropertiesDialogAction() {
            putValue("Name", Loc.translate("tgf.menu.showproperties"));
            // 73 is KeyEvent.VK_I, combined with the platform menu shortcut modifier.
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(73, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }

        private void update() {
            if (TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog != null && TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog.isVisible()) {
                putValue("Name", Loc.translate("tgf.menu.hideproperties"));
            } else {
                putValue("Name", Loc.translate("tgf.menu.showproperties"));
            }

        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The palette is created on first use and reused after that. It shares the frame's
            // undoable edit handler, so its edits join the same undo history.
            if (TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog == null) {
                TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog = new TGFS_TTicketPropertiesPalette(TGFS_TSWFTTaskFrame.this);
                TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog.setProxyProvider(mModel.iMain.GetProxyProvider());
                TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog.setTicket(mModel.iMain.getOptionsModel().getCurrentTicket());
                TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog.addUndoableEditListener(TGFS_TSWFTTaskFrame.this.mUndoableEditHandler);
                // Keeps the menu label right when the palette is hidden by a path other than this
                // action.
                TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentHidden(ComponentEvent e) {
                        TGFS_TSWFTTaskFrame.TogglePropertiesDialogAction.this.update();
                    }
                });
            }
            TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog.setVisible(!TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog.isVisible());
            update();
        }
    }

    private class ToggleFavoritesBarAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        ToggleFavoritesBarAction() {
            putValue("Name", Loc.translate("tgf.menu.showfavorites"));
        }

        public void update() {
            if (TGFS_TSWFTTaskFrame.this.mFavoritesBar.isVisible()) {
                putValue("Name", Loc.translate("tgf.menu.hidefavorites"));
            } else {
                putValue("Name", Loc.translate("tgf.menu.showfavorites"));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Visibility flips before update(), so the label and the preference match the new
            // state.
            TGFS_TSWFTTaskFrame.this.mFavoritesBar.setVisible(!TGFS_TSWFTTaskFrame.this.mFavoritesBar.isVisible());
            update();
            TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getPreferences().setFavoritesVisible(TGFS_TSWFTTaskFrame.this.mFavoritesBar.isVisible());
        }
    }

    private class ToggleQueueVisibilityAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        ToggleQueueVisibilityAction() {
            putValue("Name", Loc.translate("tgf.menu.collapsequeue"));
        }

        public void update() {
            if (TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getViewOptions().isOperationQueueCollapsed()) {
                putValue("Name", Loc.translate("tgf.menu.decollapsequeue"));
            } else {
                putValue("Name", Loc.translate("tgf.menu.collapsequeue"));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The new state is computed once, before the loop, so every panel gets the same fixed
            // value. It must be final to be captured by the anonymous view options.
            final boolean collapsed = !TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getViewOptions().isOperationQueueCollapsed();
            for (TGFS_TSWFTPanel panel : TGFS_TSWFTTaskFrame.this.mWorkflowPanels) {
                panel.getHandler().setViewOptions(new WFE_IViewOptions() {
                    @Override
                    public boolean isOperationQueueCollapsed() {
                        return collapsed;
                    }
                });
            }
            update();
            TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getPreferences().setQueueCollapsed(collapsed);
        }
    }

    private class ToggleStickyNotesAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public ToggleStickyNotesAction() {
            putValue("Name", Loc.translate("tgf.menu.hidestickynotes"));
        }

        public void update() {
            if (TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().areStickyNotesVisible()) {
                putValue("Name", Loc.translate("tgf.menu.hidestickynotes"));
            } else {
                putValue("Name", Loc.translate("tgf.menu.showstickynotes"));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The new value is the inverse of mWorkflowPanel's state, but it is applied to the
            // last panel in mWorkflowPanels. The preference afterwards records mWorkflowPanel's
            // state.
            TGFS_TSWFTTaskFrame.this.mWorkflowPanels.get(TGFS_TSWFTTaskFrame.this.mWorkflowPanels.size() - 1).getHandler().setStickyNotesVisible(!TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().areStickyNotesVisible());
            update();
            TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getPreferences().setStickyNotesVisible(TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().areStickyNotesVisible());
        }
    }

    private class ToggleGridAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public ToggleGridAction() {
            putValue("Name", Loc.translate("tgf.menu.hidegrid"));
            // 222 is KeyEvent.VK_QUOTE with the menu shortcut modifier.
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(222, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }

        public void update() {
            if (TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().isGridVisible()) {
                putValue("Name", Loc.translate("tgf.menu.hidegrid"));
            } else {
                putValue("Name", Loc.translate("tgf.menu.showgrid"));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Same pattern as sticky notes: the state is read from mWorkflowPanel and written to
            // the last panel in mWorkflowPanels.
            TGFS_TSWFTTaskFrame.this.mWorkflowPanels.get(TGFS_TSWFTTaskFrame.this.mWorkflowPanels.size() - 1).getHandler().setGridVisible(!TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().isGridVisible());
            update();
            TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getPreferences().setGridVisible(TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().isGridVisible());
        }
    }

    private class SnapToGridAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public SnapToGridAction() {
            putValue("Name", Loc.translate("tgf.menu.snaptogrid"));
            // Same key as the grid toggle; 64 adds SHIFT_DOWN_MASK.
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(222, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | 64));
            // Setting SwingSelectedKey makes menu items built from this action show a check state.
            putValue("SwingSelectedKey", Boolean.FALSE);
        }

        public void update() {
            if (TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().isSnapToGridEnabled()) {
                putValue("SwingSelectedKey", Boolean.TRUE);
            } else {
                putValue("SwingSelectedKey", Boolean.FALSE);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Same pattern as the grid toggle: the state is read from mWorkflowPanel and written
            // to the last panel in mWorkflowPanels.
            TGFS_TSWFTTaskFrame.this.mWorkflowPanels.get(TGFS_TSWFTTaskFrame.this.mWorkflowPanels.size() - 1).getHandler().setSnapToGridEnabled(!TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().isSnapToGridEnabled());
            update();
            TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getPreferences().setSnapToGridEnabled(TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().isSnapToGridEnabled());
        }
    }

    private class ShowTodoDialogAction extends AbstractAction {
        public ShowTodoDialogAction() {
            putValue("Name", Loc.translate("tgf.bswfedit.action.todo"));
            putValue("SmallIcon", BG_TImageIcon.LoadImageFor("notifications_no"));
        }

        public void setTodos(Map<String, TD_TTodoWrapper> todoWrappers) {
            // An empty map shows the plain icon. Otherwise the count is drawn as a badge on the
            // same base image. A null map throws.
            if (todoWrappers.isEmpty()) {
                putValue("SmallIcon", BG_TImageIcon.LoadImageFor("notifications_no"));
            } else {
                Image baseImage = BG_TImageIcon.LoadImageFor("notifications_no").getImage();
                Image overlayImage = TGFS_TSWFTBadgeSetter.applyBadge(baseImage, todoWrappers.size());

                ImageIcon imageIcon = new ImageIcon(overlayImage);
                putValue("SmallIcon", imageIcon);
            }
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            Loc.addDatabase("todolist");
            if (TGFS_TSWFTTaskFrame.this.mTaskID != null) {
                // Assumes the task info holds WFID as a String; any other type fails the cast.
                BG_IPredicate wfidPredicate = createWorkflowIDPredicate((String) TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getTaskStatus(TGFS_TSWFTTaskFrame.this.mTaskID).getTaskInfo().get("WFID"));
                TD_TPilotPlugin.showToDoList(TGFS_TSWFTTaskFrame.this.mModel.iMain.GetProxyProvider(), TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getViewerHandler(), wfidPredicate, TGFS_TSWFTTaskFrame.this.getTitle(), Loc.translate("todolist.note.wf", TGFS_TSWFTTaskFrame.this.getTitle()));

                TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getViewerHandler();
            }
        }
    }

    private class OpenDetailsAction extends AbstractAction {
        public OpenDetailsAction() {
            putValue("Name", Loc.translate("tgf.bswfedit.action.details"));
            // 68 is KeyEvent.VK_D with the menu shortcut modifier.
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(68, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Any failure while fetching task info or opening the dialog is only printed, and
                // no dialog appears.
                Hashtable ht = TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getTMProxy().GetTaskInfo(TGFS_TSWFTTaskFrame.this.mTaskID);
                DetailsDialog d = DetailsDialog.getDialog(TGFS_TSWFTTaskFrame.this, ht);
                // An existing details dialog for this frame is reused and brought to front instead
                // of opening a second one.
                if (d == null) {
                    // Create and show the detail dialog.
                    DetailsDialog.ShowDialog(TGFS_TSWFTTaskFrame.this, ht);
                } else {
                    d.setVisible(true);
                    d.toFront();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private class OpenLogAction extends AbstractAction {
        public OpenLogAction() {
            putValue("Name", Loc.translate("tgf.bswfedit.action.log") + "...");
            // 76 is KeyEvent.VK_L; 512 adds ALT_DOWN_MASK.
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(76, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | 512));
            // Starts disabled; it has no effect until enabled.
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Reuses an open log dialog for this task; otherwise a new one opens with the task
                // manager proxy.
                LogDialog d = LogDialog.getDialog(TGFS_TSWFTTaskFrame.this, TGFS_TSWFTTaskFrame.this.mTaskID);
                if (d != null) {
                    d.setVisible(true);
                    d.toFront();
                } else {
                    LogDialog.ShowDialog(TGFS_TSWFTTaskFrame.this, TGFS_TSWFTTaskFrame.this.mTaskID, mModel.iMain.GetProxyProvider().GetTMProxy());
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private class ExportTicketAction extends AbstractAction {
        public ExportTicketAction() {
            putValue("Name", Loc.translate("tgf.men.exporttic"));
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            // The finally block clears the busy state even if launching or exporting throws.
            BGUtilities.setGlobalBusyOn(TGFS_TSWFTTaskFrame.this);
            try {
                // Both launch steps run before getTicket, so the exported ticket is read after
                // them.
                TGFS_TSWFTTaskFrame.this.doLaunch();
                TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().launch();
                TE_TWorker.ExportTicket(TGFS_TSWFTTaskFrame.this, TGFS_TSWFTTaskFrame.this.getTicket(), mModel.iMain.GetProxyProvider());
            } finally {
                BGUtilities.setGlobalBusyOff(TGFS_TSWFTTaskFrame.this);
            }
        }
    }

    private class UndoAction extends AbstractAction {
        public UndoAction() {
            // The label comes from the Look and Feel. The action stays disabled until an edit can
            // be undone.
            super(UIManager.getString("AbstractUndoableEdit.undoText"));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Undo always acts on the last manager in mUndoManagers, so the list must not be
            // empty. A CannotUndoException is only printed, and the state updates below still run.
            UndoManager us = TGFS_TSWFTTaskFrame.this.mUndoManagers.get(TGFS_TSWFTTaskFrame.this.mUndoManagers.size() - 1);
            try {
                us.undo();
            } catch (CannotUndoException exc) {
                exc.printStackTrace();
            }
            // Undo and redo availability are refreshed after every undo so menu states follow the
            // active manager.
            updateUndoState();
            TGFS_TSWFTTaskFrame.this.mRedoAction.updateRedoState();

            // Back at the last saved position means the workflow is clean again
            Integer savedAtIndex = TGFS_TSWFTTaskFrame.this.mSavedAtIndices.get(TGFS_TSWFTTaskFrame.this.mSavedAtIndices.size() - 1);
            // The workflow counts as clean only when the active undo manager's next-add index
            // equals the saved index for that level. For example, saved at 3, two edits (index 5),
            // two undos: back to 3, so clean. A negative saved index never matches, so undo cannot
            // make the workflow clean. In monitoring mode the dirty flag is never raised here.
            if ((savedAtIndex.intValue() >= 0) && (savedAtIndex.equals(TGFS_TSWFTTaskFrame.this.mUndoManagers.get(TGFS_TSWFTTaskFrame.this.mUndoManagers.size() - 1).getIndexOffNextAdd()))) {
                TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().setDirty(false);
            } else if (!TGFS_TSWFTTaskFrame.this.isMonitoring()) {
                TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().setDirty(true);
            }

            // Open parameter dialogs are refreshed so they show the undone values.
            TGFS_TSWFTParametersDialog paramDlg = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(TGFS_TSWFTTaskFrame.this);
            if (paramDlg != null && paramDlg.isVisible()) {
                paramDlg.refresh();
            }

            TGFS_TSWFTParameterValuesDialog paramValDlg = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(TGFS_TSWFTTaskFrame.this);
            if (paramValDlg != null && paramValDlg.isVisible()) {
                paramValDlg.refresh();
            }

            // The validate panel is refreshed only while it is displayable. doLaunch runs first,
            // ahead of the refresh.
            if ((TGFS_TSWFTTaskFrame.this.mValidatePanel != null) && (TGFS_TSWFTTaskFrame.this.mValidatePanel.isDisplayable())) {
                TGFS_TSWFTTaskFrame.this.doLaunch();
                TGFS_TSWFTTaskFrame.this.mValidatePanel.refresh();
            }
        }

        protected void updateUndoState() {
            // Reads the last manager, which is the same one actionPerformed undid.
            UndoManager us = TGFS_TSWFTTaskFrame.this.mUndoManagers.get(TGFS_TSWFTTaskFrame.this.mUndoManagers.size() - 1);
            if (us.canUndo()) {
                setEnabled(true);
                putValue("Name", us.getUndoPresentationName());
            } else {
                setEnabled(false);
                putValue("Name", "Undo");
            }
        }
    }

}
