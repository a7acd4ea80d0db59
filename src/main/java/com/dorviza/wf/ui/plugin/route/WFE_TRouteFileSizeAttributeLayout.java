/*
 * Builds and caches the editing panel for a file-size route attribute: an entire-collection
 * checkbox above a route table whose model wraps the same attribute. Toggling the checkbox writes
 * straight into the attribute. Rules are edited through a numeric rule layout with the memory unit
 * set, created on first request.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.dorviza.wf.route.WFR_TRouteFileSizeAttribute;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WFE_TBSRouteTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WFE_TRouteFileSizeAttributeLayout implements WFE_IRouteAttributeLayout, ActionListener {

	private JPanel mPanel;
	private JCheckBox mEntireCollection;
	private WFR_TRouteFileSizeAttribute mAttribute;
	private WFE_IRouteRuleLayout mRuleLayout;
	private WFE_TRouteLayoutFactory mLayoutFactory;
	
	public WFE_TRouteFileSizeAttributeLayout(WFR_TRouteFileSizeAttribute theAttribute, WFE_TRouteLayoutFactory theLayoutFactory) {
		mAttribute = theAttribute;
		mLayoutFactory = theLayoutFactory;
	}

	/**
	 * Components are built on the first call only and the same panel is returned afterwards, so
	 * the checkbox listener is registered once and the table model is bound to the attribute a
	 * single time.
	 */
	public JPanel drawPanel() {
		if(mPanel == null) {
			mEntireCollection = new JCheckBox(Loc.translate("wfui.route.panel.sizeentirecollection"), mAttribute.getEntireCollection());
			mEntireCollection.addActionListener(this);
			mEntireCollection.setBorder(new EmptyBorder(0, 0, 10, 0));

			mPanel = new JPanel(new BorderLayout());
			mPanel.setOpaque(false);
			mPanel.add(mEntireCollection, BorderLayout.NORTH);
			mPanel.add(new WFE_TBSRouteTable(new WFE_TBSRouteTableModel(mAttribute, mLayoutFactory)), BorderLayout.CENTER);
			mPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
		}
		return mPanel;
	}

	public WFE_IRouteRuleLayout getRuleLayout() {
		if(mRuleLayout == null) {
			mRuleLayout = new WFE_TRouteNumericRuleLayout(TGC_NumericUnitEditField.UNITSET_MEMORY);
		}
		return mRuleLayout;
	}

	/**
	 * The checkbox is the only component registered with this listener, and each click copies its
	 * state into the attribute at once.
	 */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if(source == mEntireCollection) {
			mAttribute.setEntireCollection(mEntireCollection.isSelected());
		}
	}
}
