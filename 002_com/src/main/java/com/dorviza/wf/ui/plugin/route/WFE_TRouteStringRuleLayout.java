/*
 * Supplies the table cell component for string routing rules. A wrapper component is built for
 * each rule, filled once, cached, and then restyled on every paint. Rendering and editing return
 * the same cached wrapper, so edits made in it stay with the rule across repaints.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteRule;
import com.dorviza.wf.route.WFR_TRouteStringRule;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JTable;

class WFE_TRouteStringRuleLayout implements WFE_IRouteRuleLayout {

    // Keeps one wrapper object per rule, holding the data link with the model.
    private Hashtable<WFR_TRouteStringRule, WFE_TStringRuleWrapper> mCache = new Hashtable<WFR_TRouteStringRule, WFE_TStringRuleWrapper>();

    @Override
    public boolean isReadOnly(WFR_TRouteRule rule) {
        return false;
    }

    @Override
    public Component editTableCell(JTable table, WFR_TRouteRule rule, boolean isSelected) {
        // Editing goes through the rendering path with the selected and focused look forced on.
        // The isSelected argument is not used.
        return renderTableCell(table, rule, true, true);
    }

    @Override
    public Component renderTableCell(JTable table, WFR_TRouteRule rule, boolean isSelected, boolean hasFocus) {
        // Any other rule type gets null, so this layout draws nothing for it.
        if (!(rule instanceof WFR_TRouteStringRule))
            return null;

        WFE_TStringRuleWrapper wrapper = getWrapperForRule((WFR_TRouteStringRule) rule);
        WFE_TRouteTableRuleCellRenderer.decorateForRendering(wrapper, table, isSelected, hasFocus);
        return wrapper;
    }

    private WFE_TStringRuleWrapper getWrapperForRule(WFR_TRouteStringRule rule) {
        WFE_TStringRuleWrapper wrapper = mCache.get(rule);
        if (wrapper == null) {
            wrapper = new WFE_TStringRuleWrapper(rule);
            wrapper.fillContents();
            mCache.put(rule, wrapper);
        }
        return wrapper;
    }

}
