package com.ralletor.bg.core.lotus.Workflow.Imaging.monitor;

import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_ISignaller;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;

import java.util.Hashtable;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * Receives the imaging server's broadcasts (filter "alert"), writes each one in the monitor's
 * message list and updates the row of its queue entry in the queue table.
 */
class myBroadCastListener implements EB_IHandler
{
	private DefaultListModel iMessageModel;
	private JList iMessageList;
	private PM_TServerMonitor iMonitor;
	private PM_TProxy iPMServer;

	myBroadCastListener(DefaultListModel aMessageModel, JList aMessageList, PM_TServerMonitor aMonitor, PM_TProxy aPMServer)
	{
		iMessageModel = aMessageModel;
		iMessageList = aMessageList;
		iMonitor = aMonitor;
		iPMServer = aPMServer;
	}

	public void HandleEvent(Hashtable<?, ?> aEventTable)
	{
		final String lLine = mySignaller.FormatMessage(aEventTable);
		final Object lQueueId = aEventTable.get(PM_ISignaller.sQueueId);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				iMessageModel.addElement(lLine);
				iMessageList.ensureIndexIsVisible(iMessageModel.size() - 1);
				if (lQueueId != null && iPMServer != null)
					iMonitor.refreshQETable(lQueueId.toString());
			}
		});
	}
}
