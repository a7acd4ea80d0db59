package com.dorviza.wf.editor2.model;

import javax.swing.Action;
import javax.swing.JPopupMenu;

/**
 * An output channel: transitions start at it. While monitoring, its feedback list offers a popup
 * menu and an action for a double click on an output.
 */
public class WFE_TOutputChannel extends WFE_TChannel
{
	private JPopupMenu iFeedbackPopupMenu;
	private Action iFeedbackAction;

	public JPopupMenu getFeedbackPopupMenu()
	{
		return iFeedbackPopupMenu;
	}

	public void setFeedbackPopupMenu(JPopupMenu aMenu)
	{
		iFeedbackPopupMenu = aMenu;
	}

	public Action getFeedbackAction()
	{
		return iFeedbackAction;
	}

	public void setFeedbackAction(Action aAction)
	{
		iFeedbackAction = aAction;
	}
}
