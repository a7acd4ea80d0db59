package com.dorviza.wf.editor2;

import java.awt.Component;

import javax.swing.JPopupMenu;

/**
 * Context menu of the workflow canvas. Before it shows, preShow lets a subclass fill it for the
 * current selection.
 */
public class WFE_TPopupMenu extends JPopupMenu
{
	private WFE_TWorkflowHandler iHandler;

	public WFE_TPopupMenu(WFE_TWorkflowHandler aHandler)
	{
		super();
		iHandler = aHandler;
	}

	public WFE_TWorkflowHandler getHandler()
	{
		return iHandler;
	}

	/**
	 * Called before the menu shows at the given place of the component; the default offers the
	 * delete action when something is selected.
	 */
	public void preShow(Component aComponent, int aX, int aY)
	{
		removeAll();
		if (!iHandler.getSelectedObjects().isEmpty() && iHandler.getPrivileges().areWorkflowStructureChangesAllowed())
			add(iHandler.getDeleteAction());
	}

	@Override
	public void show(Component aInvoker, int aX, int aY)
	{
		preShow(aInvoker, aX, aY);
		if (getComponentCount() > 0)
			super.show(aInvoker, aX, aY);
	}
}
