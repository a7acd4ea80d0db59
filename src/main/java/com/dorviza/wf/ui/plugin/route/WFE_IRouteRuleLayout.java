package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteRule;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Gives the component that shows, and the one that edits, a rule cell of the route table.
 */
public interface WFE_IRouteRuleLayout
{
	/**
	 * @return true when the rule's cell cannot be edited
	 */
	public boolean isReadOnly(WFR_TRouteRule theRule);

	public Component renderTableCell(JTable theTable, WFR_TRouteRule theRule, boolean theSelected, boolean theFocus);

	public Component editTableCell(JTable theTable, WFR_TRouteRule theRule, boolean theSelected);
}
