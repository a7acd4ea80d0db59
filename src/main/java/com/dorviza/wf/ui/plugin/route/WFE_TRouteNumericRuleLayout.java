/*
 * Renders and edits numeric route rules as table cells, giving each rule one wrapper component
 * that is cached and reused. On every render the wrapper is re-decorated for the current selection
 * and focus state. Editing goes through the same render path with selection and focus forced on.
 * Rules of any other type produce no component.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteNumericRule;
import com.dorviza.wf.route.WFR_TRouteRule;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JTable;

class WFE_TRouteNumericRuleLayout implements WFE_IRouteRuleLayout {

    /**
     * Uses the rules' own equals and hashCode, so two rules that compare equal share a wrapper.
     * Entries are never removed and live as long as this layout.
     */
    private Hashtable<WFR_TRouteNumericRule, WFE_TNumericRuleWrapper> mCache;
    /**
     * Passed unchanged to every new wrapper; both shown callers supply null.
     */
    private String[]                                                  mUnits;

    public WFE_TRouteNumericRuleLayout(String[] units) {
        mCache = new Hashtable<WFR_TRouteNumericRule, WFE_TNumericRuleWrapper>();
        mUnits = units;
    }

    @Override
    public boolean isReadOnly(WFR_TRouteRule theRule) {
        return false;
    }

    @Override
    public Component editTableCell(JTable theTable, WFR_TRouteRule theRule,
                                   boolean theSelected) {
        // The caller's theSelected is ignored. The editor always looks selected and focused, and
        // it reuses the cached wrapper the renderer shows.
        return renderTableCell(theTable, theRule, true, true);
    }

    @Override
    public Component renderTableCell(JTable theTable, WFR_TRouteRule theRule,
                                     boolean theSelected, boolean theFocus) {
        if (theRule instanceof WFR_TRouteNumericRule) {
            WFE_TNumericRuleWrapper wrapper = getWrapperForRule((WFR_TRouteNumericRule) theRule);
            // Re-applied on every call, because the same wrapper instance serves rows that differ
            // in selection and focus.
            WFE_TRouteTableRuleCellRenderer.decorateForRendering(wrapper, theTable,
                    theSelected, theFocus);
            return wrapper;
        } else {
            return null;
        }
    }

    /**
     * Looks up the rule in the cache, and on a miss creates a wrapper and stores it. Later calls
     * for the same rule return that same component.
     */
    private WFE_TNumericRuleWrapper getWrapperForRule(
            WFR_TRouteNumericRule theRule) {
        WFE_TNumericRuleWrapper wrapper = mCache.get(theRule);
        if (wrapper == null) {
            wrapper = new WFE_TNumericRuleWrapper(theRule, mUnits);
            mCache.put(theRule, wrapper);
        }
        return wrapper;
    }
}
