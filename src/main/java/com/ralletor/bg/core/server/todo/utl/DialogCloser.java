package com.ralletor.bg.core.server.todo.utl;

import com.ralletor.bg.core.server.todo.todolist.TD_TDetailPanelModel;

import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**************************
* DialogCloser
**************************/
class DialogCloser implements TD_TDetailPanelModel.TD_IDetailListener {
	private JDialog mDialog = null;
	
	//---------------------------------------------------------
	// c'tor
	//---------------------------------------------------------
	DialogCloser(JDialog inDialog) {
		mDialog = inDialog;
	}
	
	public void todoDetailChanged() {
		mDialog.repaint();
	}

	// Closes the dialog once the todo has been routed
	public void todoDetailRouted() {
		// Dispatching WINDOW_CLOSING runs the dialog's usual close handling, with the enclosing
		// window as event source.
		Window w = SwingUtilities.getWindowAncestor(mDialog);		
		mDialog.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
	}

}
