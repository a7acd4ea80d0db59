/*
 * Supplies the table cell component for dimension rules, building one wrapper per rule on first
 * request and handing the same instance back for both rendering and editing. The units array given
 * to the constructor is passed on to every wrapper it builds.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteDimensionRule;
import com.dorviza.wf.route.WFR_TRouteRule;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JTable;

class WFE_TRouteDimensionRuleLayout implements WFE_IRouteRuleLayout {

    private Hashtable<WFR_TRouteDimensionRule, WFE_TDimensionRuleWrapper> mCache = new Hashtable<WFR_TRouteDimensionRule, WFE_TDimensionRuleWrapper>();
    private String[] mUnits;

    public WFE_TRouteDimensionRuleLayout(String[] inUnits) {
        mUnits = inUnits;
    }

    @Override
    public boolean isReadOnly(WFR_TRouteRule rule) {
        return false;
    }

    @Override
    public Component editTableCell(JTable table, WFR_TRouteRule rule, boolean isSelected) {
        // Editing reuses the rendering path with selected and focused forced on, so the editor is
        // the cached wrapper itself.
        return renderTableCell(table, rule, true, true);
    }

    @Override
    public Component renderTableCell(JTable table, WFR_TRouteRule rule, boolean isSelected, boolean hasFocus) {
        if (!(rule instanceof WFR_TRouteDimensionRule))
            return null;

        WFE_TDimensionRuleWrapper wrapper = getWrapperForRule((WFR_TRouteDimensionRule) rule);
        WFE_TRouteTableRuleCellRenderer.decorateForRendering(wrapper, table, isSelected, hasFocus);
        return wrapper;
    }

    private WFE_TDimensionRuleWrapper getWrapperForRule(WFR_TRouteDimensionRule rule) {
        // Keyed by the rule, so repeated calls for one rule return the same wrapper together with
        // its component state.
        WFE_TDimensionRuleWrapper wrapper = mCache.get(rule);
        if (wrapper == null) {
            wrapper = new WFE_TDimensionRuleWrapper(rule, mUnits);
            mCache.put(rule, wrapper);
        }
        return wrapper;
    }
}
