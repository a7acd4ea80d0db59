package com.ralletor.bg.core.server.todo.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

@SuppressWarnings("serial")
public class TD_TTodoViewer {

	public static final String sStrAborted;
	public static final String sStrFinished;
	public static final String sStrHandling;
	public static final String sStrAdded;
	
	static {
		// The database must be registered before the translate calls below so the state keys
		// resolve; the texts are fixed once, when the class loads.
		Loc.addDatabase("todo_utl");
		sStrAborted = Loc.translate("todo.state.aborted");
		sStrFinished = Loc.translate("todo.state.finished");
		sStrHandling = Loc.translate("todo.state.handling");
		sStrAdded = Loc.translate("todo.state.added");
	}
	
	private TD_TTodoViewer() {
		// static utility class, not to be instantiated
	}
	
	/**
	 * Shows the dialog for the todo, or brings an already open one to front
	 * @param owner owner of the dialog
	 * @param aToDoWrapper todo
	 * @param aProxyProvider proxy provider
	 * @param handler viewer handler
	 */
	public static void ViewCPTask(java.awt.Window owner, TD_TTodoWrapper aToDoWrapper, PL_TProxyProvider aProxyProvider, FS_IViewerHandler handler) {
		TD_TTodoDialog toDoDialog = TD_TTodoDialog.getDialog(owner, aToDoWrapper);
		
		if (toDoDialog != null) {
			// dialog found, bring it to front
			toDoDialog.toFront();
		}
		else {
			TD_TTodoDialog.showDialog(owner, aToDoWrapper, aProxyProvider, handler);
		}
	}

	/**
	 * Opens the dialog for the given todo; does nothing if the todo is null
	 * @param owner owner of the dialog
	 * @param aToDoWrapper todo
	 * @param aProxyProvider proxy provider
	 * @param handler viewer handler
	 */
	public static void ViewToDo(java.awt.Window owner, TD_TTodoWrapper aToDoWrapper, PL_TProxyProvider aProxyProvider, FS_IViewerHandler handler) {
		if (aToDoWrapper == null) {
			return;
		}
		
		ViewCPTask(owner, aToDoWrapper, aProxyProvider, handler);
	}
}
