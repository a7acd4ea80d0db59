package com.ralletor.bg.core.lotus.Workflow.Imaging.monitor;

import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_ISignaller;

import java.util.Hashtable;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * Signaller of the monitor: every signal is written as one line in the message list, which is
 * scrolled to show it.
 */
class mySignaller implements PM_ISignaller
{
	private DefaultListModel iMessageModel;
	private JList iMessageList;

	mySignaller(DefaultListModel aMessageModel, JList aMessageList)
	{
		iMessageModel = aMessageModel;
		iMessageList = aMessageList;
	}

	public void signal(Hashtable<String, String> h)
	{
		final String lLine = FormatMessage(h);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				iMessageModel.addElement(lLine);
				iMessageList.ensureIndexIsVisible(iMessageModel.size() - 1);
			}
		});
	}

	/**
	 * One line for a signal or event: its type, queue entry and job, then the message and value
	 * when the table holds them.
	 */
	static String FormatMessage(Hashtable<?, ?> h)
	{
		StringBuilder lLine = new StringBuilder();
		Object lType = h.get(sType);
		lLine.append(lType != null ? lType : sStatusUnkown);
		Object lQueueId = h.get(sQueueId);
		if (lQueueId != null)
			lLine.append(" - QueueId: ").append(lQueueId);
		Object lJobId = h.get(sJobId);
		if (lJobId != null)
			lLine.append(" - JobId: ").append(lJobId);
		Object lMessage = h.get(sMessage);
		if (lMessage != null)
			lLine.append(" - ").append(lMessage);
		Object lValue = h.get(sValue);
		if (lValue != null)
			lLine.append(" (").append(lValue).append(")");
		return lLine.toString();
	}
}
