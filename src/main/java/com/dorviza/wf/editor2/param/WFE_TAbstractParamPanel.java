package com.dorviza.wf.editor2.param;

import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.privileges.WFE_IPrivileges;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;

/**
 * A panel that edits the parameters of a node. The editor hands it the node (setWFNode), and tells
 * it when the user confirms (notifyOK: the panel writes its values into the node) or cancels
 * (notifyCancel). Without structure privileges the panel is shown disabled.
 */
public abstract class WFE_TAbstractParamPanel extends JPanel
{
	private WFE_TWFNode iWFNode;
	private WFE_IPrivileges iPrivileges;
	private ActionListener iOKHandler;
	private Action iOKAction = new AbstractAction("OK")
	{
		public void actionPerformed(ActionEvent aEvent)
		{
			if (iOKHandler != null)
				iOKHandler.actionPerformed(aEvent);
		}
	};

	protected WFE_TAbstractParamPanel()
	{
		super();
		setOpaque(false);
	}

	public WFE_TWFNode getWFNode()
	{
		return iWFNode;
	}

	public void setWFNode(WFE_TWFNode aWFNode)
	{
		iWFNode = aWFNode;
	}

	public WFE_IPrivileges getPrivileges()
	{
		return iPrivileges;
	}

	public void setPrivileges(WFE_IPrivileges aPrivileges)
	{
		iPrivileges = aPrivileges;
	}

	/**
	 * @return the action that confirms the dialog the panel is in; the panel may disable it
	 *         while its values are not complete
	 */
	public Action getOKAction()
	{
		return iOKAction;
	}

	/**
	 * The dialog showing the panel tells what its OK does.
	 */
	void setOKHandler(ActionListener aHandler)
	{
		iOKHandler = aHandler;
	}

	/**
	 * @return true when the panel wants the system's insets around it
	 */
	public boolean useSystemInsets()
	{
		return true;
	}

	/**
	 * Writes the panel's values into the node.
	 *
	 * @return false when a value is not valid; the panel stays open
	 */
	public boolean notifyOK()
	{
		return true;
	}

	/**
	 * Drops the panel's changes.
	 *
	 * @return false when the panel cannot be closed now
	 */
	public boolean notifyCancel()
	{
		return true;
	}

	/**
	 * @return the help topic of the panel, or null
	 */
	public String getHelpContextID()
	{
		return null;
	}

	/**
	 * Frees what the panel holds; it is not used afterwards.
	 */
	public void dispose()
	{
	}
}
