/*
 * Shows a milestone attribute as a labelled combo box of milestone definitions, fetched through
 * the factory's milestone proxy and placed above the route table for that attribute. The chosen
 * milestone name is written back to the attribute both on combo actions and when the combo loses
 * focus. The panel and the enum-style rule layout are each built on first request and then reused.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.ui.statusdef.SD_TComboBox;
import com.dorviza.wf.route.WFR_TRouteMilestoneAttribute;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WFE_TBSRouteTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WFE_TRouteMilestoneAttributeLayout extends FocusAdapter implements
        WFE_IRouteAttributeLayout, ActionListener {
    /**
     * Created on the first drawPanel call and returned unchanged afterwards, so the definition
     * list is fetched only once per layout instance.
     */
    private JPanel mPanel;
    private WFR_TRouteMilestoneAttribute mAttribute;
    private WFE_IRouteRuleLayout mRuleLayout;
    private SD_TComboBox mMilestone;
    private WFE_TRouteLayoutFactory mLayoutFactory;

    public WFE_TRouteMilestoneAttributeLayout(WFR_TRouteMilestoneAttribute theAttribute,
                                              WFE_TRouteLayoutFactory theLayoutFactory) {
        mAttribute = theAttribute;
        mLayoutFactory = theLayoutFactory;
    }

    /**
     * Lays out the label, a 5-pixel strut and the combo in a horizontal box. The box gets 10
     * pixels of empty space below it, sits north of the route table, and the whole panel gets a
     * 4-pixel top inset.
     */
    public JPanel drawPanel() {
        if (mPanel == null) {
            MS_TProxy milestoneProxy = mLayoutFactory.getProxyProvider()
                    .getMilestoneProxy();
            MS_TNameWrapper[] allDefinitions = getMilestoneDefinitions(milestoneProxy);

            mMilestone = new SD_TComboBox(allDefinitions);
            mMilestone.addActionListener(this);
            mMilestone.addFocusListener(this);
            // Preselects the milestone name stored on the attribute, so reopening the panel shows
            // the current value.
            mMilestone.setSelectedName(mAttribute.getMilestone());

            Box theBox = Box.createHorizontalBox();
            theBox.add(new JLabel(Loc.translate("wfui.route.panel.milestone")));
            theBox.add(Box.createHorizontalStrut(5));
            theBox.add(mMilestone);
            theBox.setBorder(new EmptyBorder(0, 0, 10, 0));

            mPanel = new JPanel(new BorderLayout());
            mPanel.setOpaque(false);
            mPanel.add(theBox, BorderLayout.NORTH);
            mPanel.add(new WFE_TBSRouteTable(
                    new WFE_TBSRouteTableModel(mAttribute, mLayoutFactory)),
                    BorderLayout.CENTER);
            mPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
        }
        return mPanel;
    }

    public WFE_IRouteRuleLayout getRuleLayout() {
        if (mRuleLayout == null) {
            mRuleLayout = new WFE_TRouteEnumRuleLayout();
        }

        return mRuleLayout;
    }

    /**
     * Filters on the source so that only events from the milestone combo update the attribute.
     */
    public void actionPerformed(ActionEvent theEvent) {
        if (theEvent.getSource() == mMilestone) {
            mAttribute.setMilestone(mMilestone.getSelectedName());
        }
    }

    /**
     * Repeats the write from actionPerformed on focus loss. Any exception is printed and
     * swallowed, so it cannot propagate out of the focus event handling.
     */
    public void focusLost(FocusEvent theEvent) {
        try {
            if (theEvent.getSource() == mMilestone) {
                mAttribute.setMilestone(mMilestone.getSelectedName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Never returns null; falls back to an empty array on failure.
    private static MS_TNameWrapper[] getMilestoneDefinitions(MS_TProxy proxy) {
        // Starts as an empty array, so the catch branch returns an empty list when the proxy call
        // throws.
        MS_TNameWrapper[] allDefinitions = new MS_TNameWrapper[0];
        try {
            allDefinitions = proxy
                    .GetMilestoneDefinitions((short) 1);
        } catch (Exception e) {
            e.printStackTrace();
            return allDefinitions;
        } finally {
            // Covers a proxy that returns null instead of throwing. The reassignment takes effect
            // because the final return reads the variable after this block has run.
            if (allDefinitions == null) {
                allDefinitions = new MS_TNameWrapper[0];
            }
        }
        return allDefinitions;
    }
}
