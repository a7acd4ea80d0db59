/*
 * Shows a number-of-files attribute as a panel that holds only its route table with a 4-pixel top
 * inset. Rules are edited through a numeric rule layout that has no units. Both the panel and the
 * rule layout are built lazily on first use and then reused.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteNbrOfFilesAttribute;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WFE_TBSRouteTable;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WFE_TRouteNbrOfFilesAttributeLayout implements WFE_IRouteAttributeLayout {
    private JPanel mPanel;
    private WFR_TRouteNbrOfFilesAttribute mAttribute;
    private WFE_IRouteRuleLayout mRuleLayout;
    private WFE_TRouteLayoutFactory mLayoutFactory;

    public WFE_TRouteNbrOfFilesAttributeLayout(
            WFR_TRouteNbrOfFilesAttribute theAttribute,
            WFE_TRouteLayoutFactory theLayoutFactory) {
        mAttribute = theAttribute;
        mLayoutFactory = theLayoutFactory;
    }

    @Override
    public JPanel drawPanel() {
        // Built once; later calls return the same panel and do not rebuild the table model.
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

    @Override
    public WFE_IRouteRuleLayout getRuleLayout() {
        // Kept in a field so that the numeric layout's per-rule wrapper cache survives across
        // calls. A null units array is passed straight into each wrapper.
        if (mRuleLayout == null) {
            mRuleLayout = new WFE_TRouteNumericRuleLayout(null);
        }

        return mRuleLayout;
    }
}
