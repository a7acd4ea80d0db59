/*
 * Opens the checkpoint to-do that belongs to a monitor task when run. It reuses or creates the
 * to-do proxy kept in the proxy provider, queries for to-dos of type "CheckPoint" whose type ID
 * equals the task's first column value, and shows the first hit in a to-do viewer owned by the
 * component's frame. Any failure is only printed.
 */
package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.todo.utl.TD_TTodoViewer;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Component;
import java.awt.Frame;
import java.util.Vector;

class TD_TTMColAction implements Runnable {

	private TM_TTask iTask;
	private PL_TProxyProvider iProxyProvider;
	private Component iComponent;
	
	/**
	 * All three arguments are kept as given and used only when run() executes.
	 */
	TD_TTMColAction(TM_TTask aTask, PL_TProxyProvider aProvider, Component aComponent) {
		super();
		iTask = aTask;
		iProxyProvider = aProvider;
		iComponent=aComponent;
	}
	
	public void run() {
		System.out.println("Trying to start todolist window...");
		try {
			// The frame found here is the parent passed to the viewer.
			Frame f=BGUtilities.FrameForComponent(iComponent);
			// The proxy is cached in the provider under its class name. It is created and
			// registered only on first use.
			TD_TProxy proxy = (TD_TProxy) iProxyProvider.GetResource("com.ralletor.bg.core.server.todo.todoserver.TD_TProxy");
			if(proxy==null){
				proxy=new TD_TProxy(iProxyProvider.GetHost());
				iProxyProvider.RegisterResource("com.ralletor.bg.core.server.todo.todoserver.TD_TProxy", proxy);
			}

			//check todolist table
			
			DB_TFilterSet filters_tm = new DB_TFilterSet();

			final DB_TFilter filter_ptrt = new DB_TFilter(TD_IIF.sCols[TD_IIF.sColType], " = ", "CheckPoint");
			// Column 0 of the task supplies the value matched against the to-do type ID.
			final DB_TFilter txk_filter = new DB_TFilter(TD_IIF.sCols[TD_IIF.sColTypeID], " = ", iTask.GetDataInColumn(0));

			filters_tm.Add(filter_ptrt);

			filters_tm.Add(txk_filter);
			// AddAnd follows both filters; keep that order when adding conditions.
			filters_tm.AddAnd();
			Vector todos = proxy.QueryTodos(filters_tm, new short[0]);
			TD_TTodoWrapper wr=null;
			// Only the first match is shown. With no match nothing opens.
			if (todos.size() >= 1) {
				wr = (TD_TTodoWrapper) todos.elementAt(0);		
			}

			if(wr!=null){
				// The viewer handler is read from the provider under the viewer handler's class
				// name and passed on as it is.
				FS_IViewerHandler vh = (FS_IViewerHandler) iProxyProvider.GetResource("com.ralletor.bg.core.server.ui.pilot2.fw.PL_TViewerHandler");

				TD_TTodoViewer.ViewToDo(f, wr, iProxyProvider, vh);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	
	}

}
