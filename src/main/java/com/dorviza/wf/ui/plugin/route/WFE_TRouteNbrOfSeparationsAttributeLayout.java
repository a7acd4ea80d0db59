/*
 * Shows a number-of-separations attribute as an entire-collection checkbox above that attribute's
 * route table. Toggling the checkbox copies its state into the attribute's entire-collection flag.
 * Separation-count rules are shown through a numeric rule layout without units. The panel and the
 * rule layout are built once each and then cached in their fields.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.wf.route.WFR_TRouteNbrOfSeparationsAttribute;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WFE_TBSRouteTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WFE_TRouteNbrOfSeparationsAttributeLayout implements
        WFE_IRouteAttributeLayout, ActionListener {
    private JPanel mPanel;
    private WFR_TRouteNbrOfSeparationsAttribute mAttribute;
    /**
     * Exists only once drawPanel has run; actionPerformed uses it as the identity check on event
     * sources.
     */
    private JCheckBox mEntireCollection;
    private WFE_IRouteRuleLayout mRuleLayout;
    private WFE_TRouteLayoutFactory mLayoutFactory;

    public WFE_TRouteNbrOfSeparationsAttributeLayout(
            WFR_TRouteNbrOfSeparationsAttribute theAttribute,
            WFE_TRouteLayoutFactory theLayoutFactory) {
        mAttribute = theAttribute;
        mLayoutFactory = theLayoutFactory;
    }

    public JPanel drawPanel() {
        if (mPanel == null) {
            // Uses its own translation key but otherwise matches the pages layout. The initial
            // state is read from the attribute.
            mEntireCollection = new JCheckBox(
                    Loc.translate("wfui.route.panel.sepsentirecollection"),
                    mAttribute.getEntireCollection());
            mEntireCollection.addActionListener(this);
            // A 10-pixel gap below the checkbox keeps it apart from the table in the centre.
            mEntireCollection.setBorder(new EmptyBorder(0, 0, 10, 0));

            mPanel = new JPanel(new BorderLayout());
            mPanel.setOpaque(false);
            mPanel.add(mEntireCollection, BorderLayout.NORTH);
            WFE_TBSRouteTableModel request = new WFE_TBSRouteTableModel(
                    mAttribute, mLayoutFactory);
            WFE_TBSRouteTable tbs = new WFE_TBSRouteTable(request);
            mPanel.add(tbs, BorderLayout.CENTER);
            mPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
        }
        return mPanel;
    }

    /**
     * Reused once built, so the numeric layout keeps one wrapper per rule across repaints. The
     * units passed are null.
     */
    public WFE_IRouteRuleLayout getRuleLayout() {
        if (mRuleLayout == null) {
            mRuleLayout = new WFE_TRouteNumericRuleLayout(null);
        }

        return mRuleLayout;
    }

    /**
     * Writes the flag on every toggle; only events from this checkbox are handled.
     */
    public void actionPerformed(ActionEvent theEvent) {
        if (theEvent.getSource() == mEntireCollection) {
            mAttribute.setEntireCollection(mEntireCollection.isSelected());
        }
    }
}
