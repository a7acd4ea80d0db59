/*
 * Gives each enum rule a cached wrapper component that the route table uses both for display and
 * for editing; rules of other types get null.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteEnumRule;
import com.dorviza.wf.route.WFR_TRouteRule;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JTable;

public class WFE_TRouteEnumRuleLayout implements WFE_IRouteRuleLayout {

    protected Hashtable<WFR_TRouteEnumRule, WFE_TEnumRuleWrapper> mCache = new Hashtable<WFR_TRouteEnumRule, WFE_TEnumRuleWrapper>();

    @Override
    public boolean isReadOnly(WFR_TRouteRule rule) {
        return false;
    }

    @Override
    public Component editTableCell(JTable table, WFR_TRouteRule rule, boolean isSelected) {
        // Edit mode draws the cached wrapper as selected and focused.
        return renderTableCell(table, rule, true, true);
    }

    @Override
    public Component renderTableCell(JTable table, WFR_TRouteRule rule, boolean isSelected, boolean hasFocus) {
        if (!(rule instanceof WFR_TRouteEnumRule))
            return null;

        WFE_TEnumRuleWrapper wrapper = getWrapperForRule((WFR_TRouteEnumRule) rule);
        WFE_TRouteTableRuleCellRenderer.decorateForRendering(wrapper, table, isSelected, hasFocus);
        return wrapper;
    }

    /**
     * Creates a wrapper the first time a rule is seen and returns that same one afterwards, so
     * edits and focus stay on one component per rule.
     */
    protected WFE_TEnumRuleWrapper getWrapperForRule(WFR_TRouteEnumRule rule) {
        WFE_TEnumRuleWrapper wrapper = mCache.get(rule);
        if (wrapper == null) {
            wrapper = new WFE_TEnumRuleWrapper(rule);
            mCache.put(rule, wrapper);
        }
        return wrapper;
    }
}
