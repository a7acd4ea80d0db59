/*
 * A check box menu item that keeps its checked state in step with an ActionCheck. setAction
 * registers a listener on the action that copies its selected state whenever the SelectedKey value
 * changes. configurePropertiesFromAction copies the state once when an action is attached.
 */
package com.ralletor.bg.core.server.products.comps;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

@SuppressWarnings("serial")
public class CheckBoxMenuItem extends JCheckBoxMenuItem
{

	private ActionPropertyChangeListener iActPropertyListener;

	public CheckBoxMenuItem(Action aAction)
	{
		super(aAction);
	}

	/**
	 * Updates this check box on New action
	 */
	@Override
	protected void configurePropertiesFromAction(Action aAction)
	{
		super.configurePropertiesFromAction(aAction);
		if (aAction instanceof ActionCheck)
		{
			setSelected(((ActionCheck) aAction).isSelected());
		}
	}

	@Override
	public void setAction(Action aAction)
	{
		Action action = getAction();
		// Setting the same action again keeps the existing listener instead of adding a second
		// one. Any non-null action must be an ActionCheck, or the cast fails.
		if (action == null || !action.equals(aAction))
		{
			if (action != null)
			{
				action.removePropertyChangeListener(iActPropertyListener);
				iActPropertyListener = null;
			}
			if (aAction != null)
			{
				iActPropertyListener = new ActionPropertyChangeListener(
						(ActionCheck) aAction);
				aAction.addPropertyChangeListener(iActPropertyListener);
			}
		}
		super.setAction(aAction);
	}

	private class ActionPropertyChangeListener implements PropertyChangeListener
	{
		private ActionCheck iAction;

		ActionPropertyChangeListener(ActionCheck aAct)
		{
			iAction = aAct;
		}

		@Override
		public void propertyChange(PropertyChangeEvent aPropertyChangeEvent)
		{
			if (aPropertyChangeEvent.getPropertyName().equals(ActionCheck.SELECT_KEY))
			{
				setSelected(iAction.isSelected());
			}
		}
	}
}
