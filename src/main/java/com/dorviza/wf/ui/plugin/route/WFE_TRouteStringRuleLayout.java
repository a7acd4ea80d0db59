/*
 * Supplies the table cell component for string route rules and reuses one wrapper component per
 * rule. Rendering and editing both go through renderTableCell, so the editor shows the same cached
 * component as the renderer, with true passed for both decoration flags.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteRule;
import com.dorviza.wf.route.WFR_TRouteStringRule;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JTable;

class WFE_TRouteStringRuleLayout implements WFE_IRouteRuleLayout
{
	/**
	 * Keyed by rule; entries are never removed, so each rule keeps its wrapper for as long as this
	 * layout lives.
	 */
	private Hashtable<WFR_TRouteStringRule, WFE_TStringRuleWrapper> mCache = new Hashtable<WFR_TRouteStringRule, WFE_TStringRuleWrapper>();
	// --------------------------------------------------------------------------
	public boolean isReadOnly(WFR_TRouteRule inRoute)
	{
		return false;
	}
	// --------------------------------------------------------------------------
	public Component editTableCell(JTable inTable, WFR_TRouteRule inRule, boolean isLast)
	{
		return renderTableCell(inTable, inRule, true, true);
	}
	// --------------------------------------------------------------------------
    public Component renderTableCell(JTable inTable, WFR_TRouteRule inRule, boolean isLast, boolean isSelected)
    {
		// A rule that is not a string rule gets no component at all.
		if ( inRule instanceof WFR_TRouteStringRule == false )
			return null;

		WFR_TRouteStringRule lRule = (WFR_TRouteStringRule) inRule;
		WFE_TStringRuleWrapper lWrapper = getWrapperForRule(lRule);
		WFE_TRouteTableRuleCellRenderer.decorateForRendering(lWrapper, inTable, isLast, isSelected);

		return lWrapper;
    }
    // --------------------------------------------------------------------------
    private WFE_TStringRuleWrapper getWrapperForRule(WFR_TRouteStringRule inRule)
    {
	    WFE_TStringRuleWrapper lWrapper = mCache.get(inRule);
	    if ( lWrapper == null )
	    {
		    lWrapper = new WFE_TStringRuleWrapper(inRule);
		    // fillContents runs only when the wrapper is first built, not on later lookups of the
		    // same rule.
		    lWrapper.fillContents();
		    mCache.put(inRule, lWrapper);
	    }
	    return lWrapper;
	}
}
