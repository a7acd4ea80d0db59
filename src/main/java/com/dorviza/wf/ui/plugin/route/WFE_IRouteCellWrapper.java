package com.dorviza.wf.ui.plugin.route;

import java.awt.Component;

/**
 * A rule cell editor made of several fields, that moves the focus through its own fields.
 */
public interface WFE_IRouteCellWrapper
{
	/**
	 * Gives the focus to the first field of the cell.
	 *
	 * @return the component that asked for the focus, or null
	 */
	public Component requestInitialFocus();

	/**
	 * Moves the focus from the given field to the next field of the cell.
	 *
	 * @return the component that got the focus, or null when the given one was the last
	 */
	public Component moveFocusToNextComponent(Component comp);
}
