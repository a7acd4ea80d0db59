/*
 * Builds the settings panel for a page-size routing attribute and keeps the attribute's page box
 * choice in step with a drop-down. The panel is created on the first drawPanel call and reused
 * afterwards. It has a page box selector on top, the attribute's route table in the center and an
 * explanatory label below. Drop-down selections are written into the attribute through
 * actionPerformed. Rules of this attribute are edited with a dimension rule layout.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.dorviza.wf.route.WFR_TRoutePageSizeAttribute;
import com.dorviza.wf.route.WFR_TRoutePageSizeAttribute.PageBoxType;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WFE_TBSRouteTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

public class WFE_TRoutePageSizeAttributeLayout implements WFE_IRouteAttributeLayout, ActionListener {

    private WFR_TRoutePageSizeAttribute mAttribute;
    private JPanel mPanel;
    private JComboBox<PageBoxType> mPageBoxBox;
    private WFE_TRouteLayoutFactory mLayoutFactory;
    private WFE_IRouteRuleLayout mRuleLayout;

    public WFE_TRoutePageSizeAttributeLayout(WFR_TRoutePageSizeAttribute attribute, WFE_TRouteLayoutFactory layoutFactory) {
        mAttribute = attribute;
        mLayoutFactory = layoutFactory;
    }

    @Override
    public JPanel drawPanel() {
        // Built lazily, so later calls return the same panel and its components and listeners
        // exist only once.
        if (mPanel == null) {
            JLabel explainingLabel = new JLabel(Loc.translate("wfui.route.panel.pagesize"));
            explainingLabel.setBorder(new EmptyBorder(10, 0, 0, 0));

            mPageBoxBox = new JComboBox<PageBoxType>();
            // Lists every page box type in enum order. The first item added is the selection until
            // the attribute's value is set below.
            for( PageBoxType type : PageBoxType.values() )
                mPageBoxBox.addItem(type);
            mPageBoxBox.setRenderer(new WFE_TRoutePageBoxBoxRenderer());
            mPageBoxBox.addActionListener(this);
            // The listener is already attached, so setting this initial selection can fire
            // actionPerformed, which writes the attribute's own value back into it.
            mPageBoxBox.setSelectedItem(mAttribute.getPageBoxType());

            Box pageboxLine = Box.createHorizontalBox();
            pageboxLine.add(new JLabel(Loc.translate("wfui.route.panel.pagebox")));
            pageboxLine.add(Box.createHorizontalStrut(5));
            pageboxLine.add(mPageBoxBox);
            pageboxLine.setBorder(new EmptyBorder(0, 0, 10, 0));

            // Build the layout
            mPanel = new JPanel(new BorderLayout());
            mPanel.setOpaque(false);
            mPanel.add(pageboxLine, BorderLayout.NORTH);
            mPanel.add(new WFE_TBSRouteTable(new WFE_TBSRouteTableModel(mAttribute, mLayoutFactory)), BorderLayout.CENTER);
            mPanel.add(explainingLabel, BorderLayout.SOUTH);
            mPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
        }

        return mPanel;
    }

    @Override
    public WFE_IRouteRuleLayout getRuleLayout() {
        // Created on the first request and shared by every later call.
        if (mRuleLayout == null)
            mRuleLayout = new WFE_TRouteDimensionRuleLayout(TGC_NumericUnitEditField.UNITSET_DIMENSION);
        return mRuleLayout;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == mPageBoxBox) {
            mAttribute.setPageBoxType((PageBoxType) mPageBoxBox.getSelectedItem());
        }
    }

    private class WFE_TRoutePageBoxBoxRenderer implements ListCellRenderer<PageBoxType> {
        @Override
        public Component getListCellRendererComponent(JList<? extends PageBoxType> list,
                PageBoxType value, int index, boolean isSelected, boolean cellHasFocus) {

            // The text comes from a translation key built from the lower-cased enum name: a type
            // named X looks up wfui.route.panel.x.
            String boxName = Loc.translate("wfui.route.panel." + value.toString().toLowerCase());
            // A new label is built on every call, with a leading space before the translated name.
            JLabel label = new JLabel(" " + boxName);
            label.setOpaque(true);
            label.setBorder(new EmptyBorder(1, 2, 1, 1));
            if( isSelected ) {
                label.setBackground(list.getSelectionBackground());
                label.setForeground(list.getSelectionForeground());
            } else {
                label.setBackground(list.getBackground());
                label.setForeground(list.getForeground());
            }
            label.setFont(list.getFont());

            return label;
        }
    }
}
