/*
 * A Swing action that keeps a checked state under the SelectedKey value, and each actionPerformed
 * flips it. Because putValue fires a property change, a component bound to the action, such as
 * CheckBoxMenuItem, can follow the state.
 */
package com.ralletor.bg.core.server.products.comps;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

@SuppressWarnings("serial")
public class ActionCheck extends AbstractAction
{

	public static final String SELECT_KEY = "SelectedKey";

	public ActionCheck()
	{
		super();
	}

	public ActionCheck(
			String text, String command, Icon icon, String tooltip,
			Boolean state)
	{
		this();
		if (text != null)
			putValue(Action.NAME, text);
		putValue(Action.ACTION_COMMAND_KEY, command);
		if (tooltip != null)
		{
			putValue(Action.SHORT_DESCRIPTION, tooltip);
		}
		if (icon != null)
		{
			putValue(Action.SMALL_ICON, icon);
		}
		if(state!=null) putValue(SELECT_KEY, state);
	}
	
	public void setSelected(boolean selected)
	{		
		putValue(SELECT_KEY, selected);		
	}
	
	public boolean isSelected()
	{		
		// A missing or non-Boolean value counts as unselected, so an action built with a null
		// state starts out false.
		return Boolean.TRUE.equals(getValue(SELECT_KEY));
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		setSelected(!isSelected());		
	}
}
