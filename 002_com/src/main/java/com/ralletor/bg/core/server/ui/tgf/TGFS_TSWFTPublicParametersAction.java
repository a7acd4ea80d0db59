/*
 * Swing action that opens the public-parameters dialog and records the result as one undoable
 * edit. First it checks whether any registered publishable has a parameters model and allows
 * public parameters. If none does, it shows an information message and stops. Otherwise it
 * deep-copies the model root before the dialog opens. If the dialog ends with YES, it copies the
 * root again and wraps both snapshots in an edit that is sent through the handler. Undo and redo
 * then set the model root to the matching snapshot.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

class TGFS_TSWFTPublicParametersAction extends AbstractAction {

    private TGFS_TMain mMain;
    private TGFS_TSWFTHandler mHandler;

    public TGFS_TSWFTPublicParametersAction(TGFS_TMain main,
            TGFS_TSWFTHandler handler) {

    	mMain = main;
    	mHandler = handler;

        // The label is the translated title with "..." appended; the edit's presentation name uses
        // the same key without it.
        putValue(NAME, Loc.translate("tgf.tit.ManagePublicParameters") + "...");
    }

    @SuppressWarnings("unchecked")
    public void actionPerformed(ActionEvent e) {

        TGFS_TTicketPublicParametersModel model;
        model = mHandler.getMain().getOptionsModel().getPublicParametersModel();

        // isEmpty stays true unless at least one publishable has a non-null parameters model and
        // also allows public-parameter support; the loop stops at the first one found.
        boolean isEmpty = true;
        for(TGFS_IPublishable publishable: model.getRegisteredPublishables()) {
            if (publishable.getPublicParametersModel() != null) {
                if (publishable.getAllowPublicParameterSupport()) {
                    isEmpty = false;
                    break;
                }
            }
        }
        if (isEmpty) {
            Msg.inf(mHandler.getView(), Loc.translate("tgf.message.NoPublicParametersInWorkflowYet"), Loc.translate("tgf.info.NoPublicParametersInWorkflowYet"));
        } else {
            Object oldRoot;
            // The copy keeps the state from before the dialog apart from any later change to the
            // live root object, so undo can return to it.
            oldRoot = UTL_TObjectCopier.Copy(model.getRoot());

            Window window;
            window = SwingUtilities.getWindowAncestor(mHandler.getView());
            TGFS_TPublicParametersDialog dialog = new TGFS_TPublicParametersDialog(window, mMain, mHandler);
            dialog.setVisible(true);
            // Only a YES result records an edit; any other option sends no event.
            if (BG_TOptionPane.Option.YES.equals(dialog.getOption())) {
	            Object newRoot;
	            // A second copy lets redo restore the state from after the dialog even if the live
	            // root is changed again later.
	            newRoot = UTL_TObjectCopier.Copy(model.getRoot());

	            ManagePublicParametersEdit edit;
	            edit = new ManagePublicParametersEdit(model, oldRoot, newRoot);

	            UndoableEditEvent event;
	            event = new UndoableEditEvent(TGFS_TSWFTPublicParametersAction.this, edit);

	            mHandler.fireUndoableEditEvent(event);
            }
        }
    }

    /**
     * On undo or redo it calls the superclass first, which throws when the edit is not in a state
     * that allows the step. Then it sets the model root to the old or new snapshot. The casts
     * require both copies to be AT_TPublicParameterGroup.
     */
    private static class ManagePublicParametersEdit extends AbstractUndoableEdit {

        private final TGFS_TTicketPublicParametersModel iPublicParametersModel;
        private final Object iOldRoot;
        private final Object iNewRoot;

        private ManagePublicParametersEdit(
                TGFS_TTicketPublicParametersModel aPublicParametersModel,
                Object aOldRoot,
                Object aNewRoot) {

            iPublicParametersModel = aPublicParametersModel;
            iOldRoot = aOldRoot;
            iNewRoot = aNewRoot;
        }

        public String getPresentationName() {
            return Loc.translate("tgf.tit.ManagePublicParameters");
        }

        public void redo() throws CannotRedoException {
        super.redo();
        AT_TPublicParameterGroup root = (AT_TPublicParameterGroup) iNewRoot;
            iPublicParametersModel.setRoot(root);
        }

        public void undo() throws CannotUndoException {
        super.undo();
        AT_TPublicParameterGroup root = (AT_TPublicParameterGroup) iOldRoot;
            iPublicParametersModel.setRoot(root);
        }
    }
}

/* vim :set ts=4 sw=4 sts=4 et: */
