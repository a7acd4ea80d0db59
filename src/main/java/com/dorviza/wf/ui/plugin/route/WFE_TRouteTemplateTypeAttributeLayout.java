/*
 * Shows a template-type route attribute as a panel that holds one route table, built from a table
 * model over the attribute and the layout factory, and gives an enum rule layout for its rules.
 * The panel and the rule layout are each created on first request and then reused.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteTemplateTypeAttribute;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WFE_TBSRouteTable;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WFE_TRouteTemplateTypeAttributeLayout implements WFE_IRouteAttributeLayout {

	private JPanel	mPanel;
	private WFR_TRouteTemplateTypeAttribute	mAttribute;
	private WFE_IRouteRuleLayout	mRuleLayout;
	private WFE_TRouteLayoutFactory	mLayoutFactory;

	public WFE_TRouteTemplateTypeAttributeLayout(WFR_TRouteTemplateTypeAttribute attr, WFE_TRouteLayoutFactory layoutFactory) {
		this.mAttribute = attr;
		this.mLayoutFactory = layoutFactory;
	}
	
	@Override
	public JPanel	drawPanel() {
		// The table is built only on the first call, so repeated calls share one table and its
		// model.
		if (mPanel == null) {
			mPanel = new JPanel(new BorderLayout());
			mPanel.setOpaque(false);
			mPanel.add(new WFE_TBSRouteTable(new WFE_TBSRouteTableModel(mAttribute, mLayoutFactory)), BorderLayout.CENTER);
			mPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
		}
		return mPanel;
	}

	@Override
	public WFE_IRouteRuleLayout	getRuleLayout() {
		if (mRuleLayout == null)
			mRuleLayout = new WFE_TRouteEnumRuleLayout();
		return mRuleLayout;
	}
}
