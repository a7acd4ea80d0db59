/*
 * Builds the settings panel for a file-name route attribute: two check boxes above a route table
 * built from the attribute and the layout factory. The panel is created on the first drawPanel
 * call and reused after that. The check boxes write their state straight into the attribute
 * through actionPerformed, and rules of this attribute are edited with a string rule layout
 * created on first request.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.wf.route.WFR_TRouteFileNameAttribute;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WFE_TBSRouteTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WFE_TRouteFileNameAttributeLayout implements WFE_IRouteAttributeLayout, ActionListener {

    private JPanel mPanel;
    private JCheckBox mCaseSensitive, mIncludeExtension;
    private WFR_TRouteFileNameAttribute mFileNameAttribute;
    private WFE_IRouteRuleLayout mRuleLayout;
    private WFE_TRouteLayoutFactory mLayoutFactory;

    public WFE_TRouteFileNameAttributeLayout(WFR_TRouteFileNameAttribute inFileNameAttribute,
            WFE_TRouteLayoutFactory factory) {
        super();
        mFileNameAttribute = inFileNameAttribute;
        mLayoutFactory = factory;
    }

    @Override
    public JPanel drawPanel() {
        // The check boxes start from the attribute's current flags; this instance listens to both
        // and tells them apart by event source in actionPerformed.
        if (mPanel == null) {
            mCaseSensitive = new JCheckBox(Loc.translate("wfui.route.panel.casesensitive"),
                    mFileNameAttribute.getCaseSensitiveCompare());
            mCaseSensitive.addActionListener(this);
            // The 10-pixel bottom border keeps the check boxes apart from the table below.
            mCaseSensitive.setBorder(new EmptyBorder(0, 0, 10, 0));
            mIncludeExtension = new JCheckBox(Loc.translate("wfui.route.panel.ignoreextension"),
                    mFileNameAttribute.getIncludeExtension());
            mIncludeExtension.addActionListener(this);
            mIncludeExtension.setBorder(new EmptyBorder(0, 0, 10, 0));
            Box box = Box.createHorizontalBox();
            box.add(mCaseSensitive);
            box.add(Box.createHorizontalGlue()); // avoid that they are centered and wide
            box.add(mIncludeExtension);
            box.add(Box.createHorizontalGlue()); // avoid that they are centered and wide

            mPanel = new JPanel(new BorderLayout());
            mPanel.setOpaque(false);
            mPanel.add(box, BorderLayout.NORTH);
            mPanel.add(new WFE_TBSRouteTable(new WFE_TBSRouteTableModel(mFileNameAttribute, mLayoutFactory)),
                    BorderLayout.CENTER);
            // A 4-pixel top inset separates the panel from whatever sits above it.
            mPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
        }
        return mPanel;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Each click copies the box's new state into the attribute at once; events from any other
        // source are ignored.
        if (evt.getSource() == mCaseSensitive) {
            mFileNameAttribute.setCaseSensitiveCompare(mCaseSensitive.isSelected());
        } else if (evt.getSource() == mIncludeExtension) {
            mFileNameAttribute.setIncludeExtension(mIncludeExtension.isSelected());
        }
    }

    @Override
    public WFE_IRouteRuleLayout getRuleLayout() {
        // Created once and shared by every rule of this attribute; the layout factory is not
        // consulted here.
        if (mRuleLayout == null) {
            mRuleLayout = new WFE_TRouteStringRuleLayout();
        }
        return mRuleLayout;
    }
}
