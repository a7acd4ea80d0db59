/*
 * Shows a page-orientation attribute as a panel that contains only the attribute's route table,
 * with a 4-pixel top inset. Its rules use an enum rule layout. The panel and the rule layout are
 * each created on first request and returned unchanged after that.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRoutePageOrientationAttribute;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WFE_TBSRouteTable;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WFE_TRoutePageOrientationAttributeLayout implements
        WFE_IRouteAttributeLayout {
    private JPanel mPanel;
    private WFR_TRoutePageOrientationAttribute mAttribute;
    private WFE_IRouteRuleLayout mRuleLayout;
    private WFE_TRouteLayoutFactory mLayoutFactory;

    public WFE_TRoutePageOrientationAttributeLayout(
            WFR_TRoutePageOrientationAttribute theAttribute,
            WFE_TRouteLayoutFactory theLayoutFactory) {
        mAttribute = theAttribute;
        mLayoutFactory = theLayoutFactory;
    }

    /**
     * Built on the first call only; a fresh panel requires a new layout, for example after the
     * factory is reset.
     */
    public JPanel drawPanel() {
        if (mPanel == null) {
            mPanel = new JPanel(new BorderLayout());
            mPanel.setOpaque(false);
            WFE_TBSRouteTableModel request = new WFE_TBSRouteTableModel(
                    mAttribute, mLayoutFactory);
            WFE_TBSRouteTable tbs = new WFE_TBSRouteTable(request);
            mPanel.add(tbs, BorderLayout.CENTER);
            mPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
        }
        return mPanel;
    }

    /**
     * Created once and then reused, so each call for this attribute returns the same enum rule
     * layout object.
     */
    public WFE_IRouteRuleLayout getRuleLayout() {
        if (mRuleLayout == null) {
            mRuleLayout = new WFE_TRouteEnumRuleLayout();
        }

        return mRuleLayout;
    }
}
