/*
 * Builds the editing panel for a route attribute that compares a job parameter: an editable
 * parameter combo, treat-as-numeric and case-sensitive checkboxes, and a route table bound to the
 * attribute. Parameter names come from the job identified by the factory's options model. Edits
 * reach the attribute through actionPerformed and, for typed parameter names, through focusLost.
 * The rule layout is cached but discarded whenever the numeric flag changes, so the next
 * getRuleLayout call builds the numeric or string variant to match.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxCompleter;
import com.ralletor.bg.core.server.ui.general.BG_TTrackingHorizontalStrut;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.dorviza.wf.route.WFR_TRouteJobParamAttribute;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WFE_TBSRouteTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WFE_TRouteJobParamAttributeLayout extends FocusAdapter implements WFE_IRouteAttributeLayout, ActionListener {
	
	private JPanel mPanel;
	private JCheckBox mCaseSensitive;
	private JCheckBox mTreatAsNumeric;
	private BG_TComboBox<String> mJobParameters;
	private WFR_TRouteJobParamAttribute mAttribute;
	private WFE_IRouteRuleLayout mRuleLayout;
	private WFE_TRouteLayoutFactory mLayoutFactory;
	
	public WFE_TRouteJobParamAttributeLayout(WFR_TRouteJobParamAttribute theAttribute, WFE_TRouteLayoutFactory theLayoutFactory) {
		mAttribute = theAttribute;
		mLayoutFactory = theLayoutFactory;
	}
	
	public JPanel drawPanel() {
		if(mPanel == null) {
			
			mJobParameters = new BG_TComboBox<String>(getJobParameterNames());
			mJobParameters.addActionListener(this);
			mJobParameters.addFocusListener(this);
			// Editable so a parameter name missing from the current job can still be typed, which
			// also lets setSelectedItem below accept any stored key.
			mJobParameters.setEditable(true);
			mJobParameters.setSelectedItem(mAttribute.getParameterKey());
			
			// Use the BG_TComboBoxCompleter for mJobParameters
			new BG_TComboBoxCompleter(mJobParameters);

			mCaseSensitive = new JCheckBox(Loc.translate("wfui.route.panel.casesensitive"), mAttribute.getCaseSensitiveCompare());
			mCaseSensitive.setBorder(new EmptyBorder(10, 0, 10, 0));
			mCaseSensitive.addActionListener(this);
			
			mTreatAsNumeric = new JCheckBox(Loc.translate("wfui.route.panel.treatasnumeric"), mAttribute.treatAsNumeric());
			mTreatAsNumeric.addActionListener(this);
			mTreatAsNumeric.setBorder(new EmptyBorder(10, 0, 10, 0));

			BG_TParameterGroup parameterGroup = new BG_TParameterGroup(true);

			BG_TParameterContainer paramContainer = new BG_TParameterContainer(
				parameterGroup,
				mJobParameters,
				new JLabel(Loc.translate("wfui.route.panel.paramkey")),
				1);

			Box southBox = Box.createHorizontalBox();
			southBox.add(mTreatAsNumeric);
			southBox.add(Box.createHorizontalGlue());
			southBox.add(new BG_TTrackingHorizontalStrut(mCaseSensitive,0));
			southBox.add(mCaseSensitive);
			southBox.add(Box.createHorizontalGlue());
			southBox.add(new BG_TTrackingHorizontalStrut(mTreatAsNumeric,0));
			
			JPanel centerPanel = new JPanel(new BorderLayout());
			centerPanel.setOpaque(false);
			centerPanel.add(southBox, BorderLayout.NORTH);
			centerPanel.add(new WFE_TBSRouteTable(new WFE_TBSRouteTableModel(mAttribute, mLayoutFactory)), BorderLayout.CENTER);

			mPanel = new JPanel(new BorderLayout());
			mPanel.setOpaque(false);
			mPanel.add(paramContainer, BorderLayout.NORTH);
			mPanel.add(centerPanel, BorderLayout.CENTER);
			mPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
		}
		return mPanel;
	}
	
	public WFE_IRouteRuleLayout getRuleLayout() {
		if(mRuleLayout == null) {
			// The variant follows the attribute's flag when the layout is created; actionPerformed
			// clears the cache when that flag changes, so this choice is made again.
			if (mAttribute.treatAsNumeric()) {
				// A null unit set is passed for plain numbers, unlike the memory units used for
				// file size.
				mRuleLayout = new WFE_TRouteNumericRuleLayout(null);				
			} else {
				mRuleLayout = new WFE_TRouteStringRuleLayout();
			}
		}
		return mRuleLayout;
	}

	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if(source == mCaseSensitive) {
			mAttribute.setCaseSensitiveCompare(mCaseSensitive.isSelected());
		}
		else if (source == mTreatAsNumeric) {
			// Acts only on a real change, so an event that leaves the flag as it was keeps the
			// cached rule layout.
			if (mTreatAsNumeric.isSelected() != mAttribute.treatAsNumeric()) {
				mAttribute.setTreatAsNumeric(mTreatAsNumeric.isSelected());
				mCaseSensitive.setEnabled(!mTreatAsNumeric.isSelected()); // do not allow case sensitive for numeric compare
				// Dropping the cached layout makes the next getRuleLayout call rebuild it as
				// numeric or string.
				mRuleLayout = null;
				mPanel.repaint();
			}
		}
		else if(source == mJobParameters) {
			mAttribute.setParameterKey((String)mJobParameters.getSelectedItem());
		}
	}
	
	/**
	 * Commits the parameter name when the combo loses focus, so a name typed without pressing
	 * Enter still reaches the attribute; failures are printed and swallowed.
	 */
	public void focusLost(FocusEvent event) {
		try {
			Object source = event.getSource();
			if(source == mJobParameters) {
				mAttribute.setParameterKey((String)mJobParameters.getSelectedItem());
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the job's parameter names sorted, or an empty array when there is no job id or the
	 * lookup fails, so the combo always receives a non-null array.
	 */
	private String[] getJobParameterNames() {
		String[] res = null;
		try {
			TGF_TAbstractOptionsModel sc = mLayoutFactory.getSWFTModel();
			String jid = sc.GetJID();
			if (jid != null) {
				J_TJobParamWrapper[] params = sc.getJobParameterMonitor().getJobParameters(jid, J_TProxy.sJPAllExcBCs);
				res = new String[params.length];
				for (int i = 0; i < params.length; ++i) {
					res[i] = params[i].getName();
				}
				Arrays.sort(res);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (res == null) 
			res = new String[0];
		return res;
	}
}
