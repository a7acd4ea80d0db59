package com.dorviza.wfs.bs.pilot;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * Tells the operator that a task of a running workflow waits for attention (the workflow
 * editor's "open attention" action on an operation that requires attention). The task is the
 * task manager's record of the operation.
 */
public final class WFS_TNexusAttentionDlg
{
	private WFS_TNexusAttentionDlg()
	{
	}

	/**
	 * Shows the dialog, modal to the given frame, until the operator closes it.
	 * 
	 * @param aParent -- the frame of the workflow, or null
	 * @param aTask -- the task that requires attention
	 * @param aProxyProvider -- the proxies of the client
	 */
	public static void ShowDialog(Frame aParent, TM_TTask aTask, PL_TProxyProvider aProxyProvider)
	{
		String taskName = null;
		try
		{
			taskName = aTask == null ? null : aTask.toString();
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		String message = Loc.translate("tgf.bswfedit.message.TASK_REQUIRES_ATTENTION",
			taskName == null ? "" : taskName);
		JOptionPane.showMessageDialog(aParent, message,
			Loc.translate("tgf.bswfedit.action.OPEN_ATTENTION"), JOptionPane.INFORMATION_MESSAGE);
	}
}
