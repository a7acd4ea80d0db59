/*
 * Builds the settings panel for a separation-name routing attribute: a case-sensitivity check box
 * above the attribute's route table. The panel is created on the first drawPanel call and reused
 * afterwards. The check box starts from the attribute's setting, and actionPerformed writes each
 * toggle back. Rules of this attribute are edited as string lists.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.wf.route.WFR_TRouteSeparationNameAttribute;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WFE_TBSRouteTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WFE_TRouteSeparationNameAttributeLayout implements WFE_IRouteAttributeLayout, ActionListener {

    private WFR_TRouteSeparationNameAttribute mAttribute;
    private JPanel mPanel;
    private JCheckBox mCaseSensitive;
    private WFE_TRouteLayoutFactory mLayoutFactory;
    private WFE_IRouteRuleLayout mRuleLayout;

    public WFE_TRouteSeparationNameAttributeLayout(WFR_TRouteSeparationNameAttribute attribute, WFE_TRouteLayoutFactory layoutFactory) {
        mAttribute = attribute;
        mLayoutFactory = layoutFactory;
    }

    @Override
    public JPanel drawPanel() {
        if(mPanel == null) {
            // Create components
            mCaseSensitive = new JCheckBox(Loc.translate("wfui.route.panel.casesensitive"), mAttribute.getCaseSensitiveCompare());
            mCaseSensitive.addActionListener(this);
            mCaseSensitive.setBorder(new EmptyBorder(0, 0, 10, 0));

            // Build the layout
            Box hBox = Box.createHorizontalBox();
            hBox.add(mCaseSensitive);
            // Glue after the check box keeps it at the left edge of the row.
            hBox.add(Box.createHorizontalGlue());

            mPanel = new JPanel(new BorderLayout());
            mPanel.setOpaque(false);
            mPanel.add(hBox, BorderLayout.NORTH);
            mPanel.add(new WFE_TBSRouteTable(new WFE_TBSRouteTableModel(mAttribute, mLayoutFactory)), BorderLayout.CENTER);
            mPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
        }

        return mPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == mCaseSensitive) {
            mAttribute.setCaseSensitiveCompare(mCaseSensitive.isSelected());
        }
    }

    @Override
    public WFE_IRouteRuleLayout getRuleLayout() {
        // Created on the first request and shared by later calls.
        if (mRuleLayout == null)
            mRuleLayout = new WFE_TRouteStringListRuleLayout();
        return mRuleLayout;
    }
}
