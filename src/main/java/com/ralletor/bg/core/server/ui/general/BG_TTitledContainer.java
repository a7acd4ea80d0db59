/*
 * Adds an optional title label and then a component to a BG_TPageBox; a null title adds only the
 * component.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import java.awt.Component;

import javax.swing.JLabel;

public class BG_TTitledContainer extends BG_TPageBox
{

	public BG_TTitledContainer(String s, Component component)
	{
		super(2);
		if (s != null)
			add(new JLabel(s), "Horizontal");
		add(component, "Vertical");
	}
}
