/*
 * Builds the editor panel for a processing-step route attribute: a case-sensitive checkbox above a
 * rule table that shows a translated info text. The panel is made on the first drawPanel call and
 * reused afterwards. Checkbox clicks go through actionPerformed directly into the attribute, and
 * getRuleLayout creates one string-list rule layout on first use and returns that same object from
 * then on.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.wf.route.WFR_TRouteProcessingStepAttribute;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WFE_TBSRouteTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WFE_TRouteProcessingStepAttributeLayout implements WFE_IRouteAttributeLayout, ActionListener 
{
	/**
	 * Stays null until drawPanel first runs; the checkbox is created at the same time.
	 */
	private JPanel 								mPanel;
	private JCheckBox								mCaseSensitive;
	private WFR_TRouteProcessingStepAttribute		mAttribute;
	private WFE_IRouteRuleLayout					mRuleLayout;
	private WFE_TRouteLayoutFactory				mLayoutFactory;

	public WFE_TRouteProcessingStepAttributeLayout(WFR_TRouteProcessingStepAttribute inAttribute, WFE_TRouteLayoutFactory inLayoutFactory)
	{
		mAttribute 	   = inAttribute;
		mLayoutFactory = inLayoutFactory;
	}
	// -------------------------------------------------------------------------
	public JPanel drawPanel()
	{
		if ( mPanel == null )
		{
			mCaseSensitive = new JCheckBox(Loc.translate("wfui.route.panel.casesensitive"), mAttribute.getCaseSensitiveCompare());
			mCaseSensitive.addActionListener(this);
			// The 10-pixel bottom margin keeps the checkbox row apart from the table, and the
			// 4-pixel top margin of the panel is added below.
			mCaseSensitive.setBorder(new EmptyBorder(0,0,10,0));

			Box lCaseSensitiveBox = Box.createHorizontalBox();
			lCaseSensitiveBox.add(mCaseSensitive);
			// The glue takes up the spare width, so the checkbox stays left-aligned.
			lCaseSensitiveBox.add(Box.createHorizontalGlue());

			WFE_TBSRouteTable lTable = new WFE_TBSRouteTable(new WFE_TBSRouteTableModel(mAttribute, mLayoutFactory));
			lTable.addInfoText(Loc.translate("wfui.route.panel.processingstepinfo"));
			
			mPanel = new JPanel(new BorderLayout());
			mPanel.setOpaque(false);
			mPanel.add(lCaseSensitiveBox, BorderLayout.NORTH);
			mPanel.add(lTable, BorderLayout.CENTER);
			mPanel.setBorder(new EmptyBorder(4,0,0,0));
		}
		return mPanel;
	}
	// --------------------------------------------------------------------------
	public void actionPerformed(ActionEvent e)
	{
		if ( e.getSource() == mCaseSensitive )
		{
			mAttribute.setCaseSensitiveCompare(mCaseSensitive.isSelected());
		}
	}
	// --------------------------------------------------------------------------
	public WFE_IRouteRuleLayout getRuleLayout()
	{
        // Nothing clears this field, so the layout is built on first use and returned unchanged
        // afterwards.
        if ( mRuleLayout == null )
		{
			mRuleLayout = new WFE_TRouteStringListRuleLayout();
		}
		return mRuleLayout;
	}
	// --------------------------------------------------------------------------

}
