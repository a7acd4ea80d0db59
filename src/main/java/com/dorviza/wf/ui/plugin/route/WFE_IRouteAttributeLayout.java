package com.dorviza.wf.ui.plugin.route;

import javax.swing.JPanel;

/**
 * Lays out the panel of one route attribute and gives the layout of its rules.
 */
public interface WFE_IRouteAttributeLayout
{
	/**
	 * @return the attribute's panel, built on the first call
	 */
	public JPanel drawPanel();

	/**
	 * @return the layout of the attribute's rule cells
	 */
	public WFE_IRouteRuleLayout getRuleLayout();
}
