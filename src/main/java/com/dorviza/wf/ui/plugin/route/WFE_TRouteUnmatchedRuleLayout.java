/*
 * Supplies the table cell for the route rule that applies when nothing else matches: a fixed
 * translated label in a horizontal box, with no inputs. Editing and rendering build the same
 * layout, and the rule is always reported read-only.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.wf.route.WFR_TRouteRule;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Rule layout for unmatched rules.
 */

class WFE_TRouteUnmatchedRuleLayout implements WFE_IRouteRuleLayout {
        
        /**
         * @see com.dorviza.wf.ui.plugin.route.WFE_IRouteRuleLayout#editTableCell(javax.swing.JTable, com.dorviza.wf.route.WFR_TRouteRule, boolean)
         */
        public Component editTableCell(JTable table, WFR_TRouteRule rule, boolean isSelected) {
            // The rule argument is ignored, so every rule gets the same text.
            Box b = Box.createHorizontalBox();
            // A 5-pixel strut indents the label, and the trailing glue keeps it left-aligned as
            // the box stretches to the column width.
            b.add(Box.createHorizontalStrut(5));
            b.add(new JLabel( Loc.translate("wfui.route.panel.nomatch") ));
            b.add(Box.createHorizontalGlue());
            
            // Passing true, true styles the editor as selected and focused whatever isSelected is.
            WFE_TRouteTableRuleCellRenderer.decorateForRendering(b, table, true, true);
            
            return b;
        }

        /**
         * @see com.dorviza.wf.ui.plugin.route.WFE_IRouteRuleLayout#isReadOnly(com.dorviza.wf.route.WFR_TRouteRule)
         */
        public boolean isReadOnly(WFR_TRouteRule rule) {
            return true;
        }

        /**
         * @see com.dorviza.wf.ui.plugin.route.WFE_IRouteRuleLayout#renderTableCell(javax.swing.JTable, com.dorviza.wf.route.WFR_TRouteRule, boolean, boolean)
         */
        public Component renderTableCell(JTable table, WFR_TRouteRule rule, boolean isSelected, boolean hasFocus) {
            Box b = Box.createHorizontalBox();
            b.add(Box.createHorizontalStrut(5));
            b.add(new JLabel( Loc.translate("wfui.route.panel.nomatch") ));
            b.add(Box.createHorizontalGlue());
            
            // Unlike the editor, selection and focus follow the table's current state.
            WFE_TRouteTableRuleCellRenderer.decorateForRendering(b, table, isSelected, hasFocus);
            
            return b;
        }
}
