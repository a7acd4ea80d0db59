/*
 * Builds and caches the editing panel for a layer-name route attribute: a case-sensitivity
 * checkbox above a route table bound to the attribute. Rules are edited through a string-list rule
 * layout created on first request, and checkbox clicks write the flag straight into the attribute.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.wf.route.WFR_TRouteLayerNameAttribute;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WFE_TBSRouteTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WFE_TRouteLayerNameAttributeLayout implements WFE_IRouteAttributeLayout, ActionListener {

	private JPanel mPanel;
	private JCheckBox mCaseSensitive;
	private	WFR_TRouteLayerNameAttribute mAttribute;
	private WFE_IRouteRuleLayout mRuleLayout;
	private WFE_TRouteLayoutFactory mLayoutFactory;

	public WFE_TRouteLayerNameAttributeLayout(WFR_TRouteLayerNameAttribute theAttribute, WFE_TRouteLayoutFactory theLayoutFactory) {
		mAttribute = theAttribute;
		mLayoutFactory = theLayoutFactory;
	}

	/**
	 * Components are created on the first call only, and later calls return the same panel, so the
	 * checkbox listener is registered once.
	 */
	public JPanel drawPanel() {
		if(mPanel == null) {

			mCaseSensitive = new JCheckBox(Loc.translate("wfui.route.panel.casesensitive"), mAttribute.getCaseSensitiveCompare());
			mCaseSensitive.addActionListener(this);
			mCaseSensitive.setBorder(new EmptyBorder(0, 0, 10, 0));

			Box northBox = Box.createHorizontalBox();
			northBox.add(mCaseSensitive);
			northBox.add(Box.createHorizontalGlue());

			mPanel = new JPanel(new BorderLayout());
			mPanel.setOpaque(false);
			mPanel.add(northBox, BorderLayout.NORTH);
			mPanel.add(new WFE_TBSRouteTable(new WFE_TBSRouteTableModel(mAttribute, mLayoutFactory)), BorderLayout.CENTER);
			mPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
		}
		return mPanel;
   }

	/**
	 * The checkbox is the only component registered with this listener, and each click copies its
	 * state into the attribute.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == mCaseSensitive) {
			mAttribute.setCaseSensitiveCompare(mCaseSensitive.isSelected());
		}
	}

	public WFE_IRouteRuleLayout getRuleLayout() {
		if(mRuleLayout == null) {
			mRuleLayout = new WFE_TRouteStringListRuleLayout();
		}
		return mRuleLayout;
	}
}
