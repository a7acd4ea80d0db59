/*
 * Builds the column action plug-in for the task monitor table: column 15 gets one and every other
 * column gets null. Set the proxy provider before GetColActionPlugIn, because each plug-in keeps
 * the provider current when it is created.
 */
package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.monitor.application.table.TM_IColActionPlugIn;
import com.ralletor.bg.core.server.monitor.application.table.TM_IColActionPlugInFactory;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

public class TD_TTMColActionPlugInFactory implements TM_IColActionPlugInFactory {

	private PL_TProxyProvider iProxyProvider;
	
	public void SetProxyProvider(PL_TProxyProvider aProxyProvider)
	{
		iProxyProvider = aProxyProvider;
	}
	
	public TM_IColActionPlugIn GetColActionPlugIn(int aCol){
		
		TM_IColActionPlugIn lPlugIn = null;
		
		// only the status indicator column gets an action plug-in
		if(15==aCol)
			lPlugIn = new TD_TTMColActionPlugIn(iProxyProvider);
		
		return lPlugIn;
	}

}
