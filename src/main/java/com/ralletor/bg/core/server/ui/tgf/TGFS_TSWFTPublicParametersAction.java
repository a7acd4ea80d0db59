/*
 * Action that opens the public-parameters dialog and records the outcome as an undoable edit. It
 * first checks for support: either a registered publishable has a public-parameters model and
 * allows support, or the ticket already has public parameters. Without either, it shows an
 * information message instead. It takes deep copies of the model's root before and after the
 * dialog. When the dialog returns YES, it fires an edit holding both copies through the handler,
 * and undo or redo swaps the matching copy back in as the root.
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
import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

class TGFS_TSWFTPublicParametersAction extends AbstractAction {

	private TGFS_TMain			mMain			= null;
	private TGFS_TSWFTHandler	mHandler	= null;

	public TGFS_TSWFTPublicParametersAction(TGFS_TMain theMain, TGFS_TSWFTHandler theHandler) {
		mMain = theMain;
		mHandler = theHandler;
		putValue( Action.NAME, Loc.translate( "tgf.tit.ManagePublicParameters" ) + "..." );
	}

	@Override
	public void actionPerformed(ActionEvent theE) {
		TGFS_TTicketPublicParametersModel theModel = mHandler.getMain().getOptionsModel()
				.getPublicParametersModel();

		boolean publicParameterSupport = false;
		// The loop stops at the first publishable that has a model and allows support.
		for( TGFS_IPublishable component : theModel.getRegisteredPublishables() ) {
			if( component.getPublicParametersModel() != null && component.getAllowPublicParameterSupport() ) {
				publicParameterSupport = true;
				break;
			}
		}

		// Public parameters already on the ticket also count as support, so the dialog still opens
		// to manage them when no publishable qualifies.
		if( !publicParameterSupport && !theModel.getTicket().PublicParameters().isEmpty() ) {
			publicParameterSupport = true;
		}

		if( !publicParameterSupport ) {
			Msg.inf( mHandler.getView(), Loc.translate( "tgf.message.NoPublicParametersInWorkflowYet" ),
					Loc.translate( "tgf.info.NoPublicParametersInWorkflowYet" ) );
		} else {

			// A deep copy, so later changes to the live root cannot alter this snapshot.
			Object oldRoot = UTL_TObjectCopier.Copy( theModel.getRoot() );

			Window parentWindow = SwingUtilities.getWindowAncestor( mHandler.getView() );
			TGFS_TPublicParametersDialog lDialog = new TGFS_TPublicParametersDialog( parentWindow, mMain,
					mHandler );
			lDialog.setVisible( true );

			// Only YES records an undoable edit. Any other option leaves the undo history
			// untouched.
			if( BG_TOptionPane.Option.YES.equals( lDialog.getOption() ) ) {
				// A second copy is taken after the dialog, so the edit keeps its own state,
				// separate from later changes to the live root.
				Object newRoot = UTL_TObjectCopier.Copy( theModel.getRoot() );
				ManagePublicParametersEdit edit = new ManagePublicParametersEdit( theModel, oldRoot, newRoot );
				UndoableEditEvent undoEvent = new UndoableEditEvent( this, edit );
				mHandler.fireUndoableEditEvent( undoEvent );
			}
		}
	}

	private static class ManagePublicParametersEdit extends AbstractUndoableEdit {

		private final TGFS_TTicketPublicParametersModel iPublicParametersModel;
		private final Object iOldRoot;
		private final Object iNewRoot;

		private ManagePublicParametersEdit(TGFS_TTicketPublicParametersModel iPublicParametersModel,
				Object theOldRoot, Object theNewRoot) {
			this.iPublicParametersModel = iPublicParametersModel;
			iOldRoot = theOldRoot;
			iNewRoot = theNewRoot;
		}

		@Override
		public String getPresentationName() {
			return Loc.translate( "tgf.tit.ManagePublicParameters" );
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void redo() throws CannotRedoException {
			// The superclass call checks that a redo is allowed and throws CannotRedoException
			// otherwise. Because it comes first, the root changes only after that check passes.
			super.redo();

			// Both snapshots are cast back to AT_TPublicParameterGroup, so the copier must return
			// the same type it was given.
			iPublicParametersModel.setRoot( (AT_TPublicParameterGroup) iNewRoot );
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void undo() throws CannotUndoException {
			// As with redo, the superclass state check must pass before the old root is restored.
			super.undo();

			iPublicParametersModel.setRoot( (AT_TPublicParameterGroup) iOldRoot );
		}

	}
}
