/*
 * Shows a number-of-pages attribute as an entire-collection checkbox above the attribute's route
 * table. Each checkbox action copies the checkbox's selected state into the attribute. Page-count
 * rules are handled by a numeric rule layout without units. The panel and the rule layout are both
 * created once and then reused.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.wf.route.WFR_TRouteNbrOfPagesAttribute;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WFE_TBSRouteTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WFE_TRouteNbrOfPagesAttributeLayout implements WFE_IRouteAttributeLayout,
        ActionListener {
    private JPanel mPanel;
    private WFR_TRouteNbrOfPagesAttribute mAttribute;
    /**
     * Exists only after drawPanel has run; actionPerformed compares event sources against it.
     */
    private JCheckBox mEntireCollection;
    private WFE_IRouteRuleLayout mRuleLayout;
    private WFE_TRouteLayoutFactory mLayoutFactory;

    public WFE_TRouteNbrOfPagesAttributeLayout(WFR_TRouteNbrOfPagesAttribute theAttribute,
                                               WFE_TRouteLayoutFactory theLayoutFactory) {
        mAttribute = theAttribute;
        mLayoutFactory = theLayoutFactory;
    }

    public JPanel drawPanel() {
        if (mPanel == null) {
            // The initial check state comes from the attribute, so the panel reflects the flag
            // that is already stored.
            mEntireCollection = new JCheckBox(
                    Loc.translate("wfui.route.panel.pagesentirecollection"),
                    mAttribute.getEntireCollection());
            mEntireCollection.addActionListener(this);
            // The 10-pixel bottom border separates the checkbox from the table placed below it.
            mEntireCollection.setBorder(new EmptyBorder(0, 0, 10, 0));

            mPanel = new JPanel(new BorderLayout());
            mPanel.setOpaque(false);
            mPanel.add(mEntireCollection, BorderLayout.NORTH);
            mPanel.add(new WFE_TBSRouteTable(
                    new WFE_TBSRouteTableModel(mAttribute, mLayoutFactory)),
                    BorderLayout.CENTER);
            mPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
        }
        return mPanel;
    }

    /**
     * Created lazily with no units and reused afterwards, so cached cell wrappers persist between
     * calls.
     */
    public WFE_IRouteRuleLayout getRuleLayout() {
        if (mRuleLayout == null) {
            mRuleLayout = new WFE_TRouteNumericRuleLayout(null);
        }

        return mRuleLayout;
    }

    /**
     * The value is written on each action event rather than on focus loss, because a checkbox
     * fires an action for every toggle.
     */
    public void actionPerformed(ActionEvent theEvent) {
        if (theEvent.getSource() == mEntireCollection) {
            mAttribute.setEntireCollection(mEntireCollection.isSelected());
        }
    }
}
