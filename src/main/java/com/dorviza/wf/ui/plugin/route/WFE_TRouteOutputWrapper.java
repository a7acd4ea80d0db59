/*
 * Shows a route rule's output name as the single entry of a combo box held in a horizontal Box,
 * and update() resyncs that entry with the rule.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteRule;

import javax.swing.Box;
import javax.swing.JComboBox;

class WFE_TRouteOutputWrapper
{
	private WFR_TRouteRule mRule = null;
	private Box mBoxLayout = null;
	private JComboBox mOutputDropDown = null;
	
	public WFE_TRouteOutputWrapper(WFR_TRouteRule aRule)
	{
		mRule = aRule;
		String lOutputName = mRule.getOutputName();		
		mOutputDropDown = new JComboBox<Object>();
		mOutputDropDown.addItem(lOutputName);
		mOutputDropDown.setSelectedItem(lOutputName);
		mOutputDropDown.setRenderer(new WFE_TRouteOutputComboBoxRenderer());
		
		mBoxLayout = Box.createHorizontalBox();
		mBoxLayout.add(mOutputDropDown);
	}
	
	public Box getBox()
	{
		return mBoxLayout;
	}

	public void update()
	{
		String lOutputName = mRule.getOutputName();
		// When the rule's name differs from the current selection, the list is replaced by that
		// one name, which becomes selected as the first item added.
		if (!mOutputDropDown.getSelectedItem().equals(lOutputName))
		{
			mOutputDropDown.removeAllItems();
			mOutputDropDown.addItem(lOutputName);
		}
	}
}
