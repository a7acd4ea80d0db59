/*
 * Supplies the table cell component for string-list routing rules. One wrapper is built per rule,
 * filled once and cached. Rendering and editing hand out the same cached wrapper, restyled on each
 * call, so contents entered in it stay with the rule across repaints.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteRule;
import com.dorviza.wf.route.WFR_TRouteStringListRule;
import com.dorviza.wf.route.WFR_TRouteStringRule;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JTable;

public class WFE_TRouteStringListRuleLayout implements WFE_IRouteRuleLayout {

    // Keeps one wrapper object per rule, holding the data link with the model.
    private Hashtable<WFR_TRouteStringListRule, WFE_TStringListRuleWrapper> mCache = new Hashtable<WFR_TRouteStringListRule, WFE_TStringListRuleWrapper>();

    @Override
    public boolean isReadOnly(WFR_TRouteRule rule) {
        return false;
    }

    @Override
    public Component editTableCell(JTable table, WFR_TRouteRule rule, boolean isSelected) {
        // Editing goes through rendering with selected and focused forced on. The isSelected
        // argument is not used.
        return renderTableCell(table, rule, true, true);
    }

    @Override
    public Component renderTableCell(JTable table, WFR_TRouteRule rule, boolean isSelected, boolean hasFocus) {
        if (!(rule instanceof WFR_TRouteStringRule))
            return null;

        WFE_TStringListRuleWrapper wrapper = getWrapperForRule((WFR_TRouteStringListRule) rule);
        WFE_TRouteTableRuleCellRenderer.decorateForRendering(wrapper, table, isSelected, hasFocus);
        return wrapper;
    }

    private WFE_TStringListRuleWrapper getWrapperForRule(WFR_TRouteStringListRule rule) {
        // A cache miss creates a wrapper and fills it, so fillContents runs once for each cached
        // rule.
        WFE_TStringListRuleWrapper wrapper = mCache.get(rule);
        if (wrapper == null) {
            wrapper = new WFE_TStringListRuleWrapper(rule);
            wrapper.fillContents();
            mCache.put(rule, wrapper);
        }
        return wrapper;
    }
}
