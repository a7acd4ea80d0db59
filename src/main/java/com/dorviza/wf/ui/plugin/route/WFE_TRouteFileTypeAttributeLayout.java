/*
 * Builds and caches the editing panel for a file-type route attribute, which holds only a route
 * table whose model wraps the attribute; rules for this attribute are edited through an enum rule
 * layout created on first request.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteFileTypeAttribute;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WFE_TBSRouteTable;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WFE_TRouteFileTypeAttributeLayout implements WFE_IRouteAttributeLayout {

	private JPanel mPanel;
	private WFR_TRouteFileTypeAttribute mAttribute;
	private WFE_IRouteRuleLayout mRuleLayout;
	private WFE_TRouteLayoutFactory mLayoutFactory;
	
	public WFE_TRouteFileTypeAttributeLayout(WFR_TRouteFileTypeAttribute theAttribute, WFE_TRouteLayoutFactory theLayoutFactory) {
		mAttribute = theAttribute;
		mLayoutFactory = theLayoutFactory;
	}

	/**
	 * The panel is created once and reused on later calls, so the table model is bound to the
	 * attribute a single time.
	 */
	public JPanel drawPanel() {
		if(mPanel == null) {
			mPanel = new JPanel(new BorderLayout());
			mPanel.setOpaque(false);
			mPanel.add(new WFE_TBSRouteTable(new WFE_TBSRouteTableModel(mAttribute, mLayoutFactory)), BorderLayout.CENTER);
			mPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
		}
		return mPanel;
	}

	public WFE_IRouteRuleLayout getRuleLayout() {
		if(mRuleLayout == null) {
			mRuleLayout = new WFE_TRouteEnumRuleLayout();
		}
		return mRuleLayout;
	}
}
