package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_TMarkedTokenSelectorParamPanel;
import com.dorviza.wf.ui.plugin.model.WFE_TBSMarkedTokenSelector;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class WFE_TBSMarkedTokenSelectorParamPanel extends WFE_TBSAbstractParamPanel {
	
	static {
		// Loads the "workflowtasks" localization database once at class load, before the
		// constructor's Loc.translate calls.
		Loc.addDatabase("workflowtasks");
	}
	
	private WFE_TBSMarkedTokenSelector iSelector;
	private TGF_IOptions iOptionsModel;
	
	private TGC_TCheckBox iUseFilePattern;
	private TGC_TTemplateText iFilePattern;
	private WFE_TMarkedTokenSelectorParamPanel iMarkPanel;
	private BG_TCheckBox iSearchParentWorkflow;
	
	private ItemHandler iHandler = new ItemHandler();

	public WFE_TBSMarkedTokenSelectorParamPanel() {
		
		iOptionsModel = CreateTGFOptionsModel();
		
		// Reuse the marked token selector panel.  All its controls are removed immediately; only its tag label
		// and tag combo box are placed in this panel.
		iMarkPanel = new WFE_TMarkedTokenSelectorParamPanel();
		// Only the tag label and tag combo are reused here. Node, OK, cancel and dispose calls are
		// still forwarded to iMarkPanel so it keeps managing the tag selection.
		iMarkPanel.removeAll();
		
		// Use a regex.
		iUseFilePattern = new TGC_TCheckBox(iOptionsModel, Loc.translate("selfil.cap.whennammatch"), "usefilepat", false);
		iUseFilePattern.addItemListener(iHandler);
		
		// For now we support regex only.
		iFilePattern = new TGC_TTemplateText(true, iOptionsModel, "filepat");
		TGC_TTemplateTextField snField = iFilePattern.getSNField();
		snField.installRegexEditor();
		// Only the "regex:" scheme is offered in the pattern field.
		snField.setSupportedSchemes(new String[] {"regex:"});
		
		// Do not allow input of multiple lines.
		char[] illegalChars = new char[] {'\n', '\t'};
		iFilePattern.setIllegalCharacterSet(illegalChars);
		
		// Make the pattern field as wide as a text field of 35 columns.
		JTextField dummy = new JTextField(35);
		// Only the width is taken from the 35-column text field; the pattern control keeps its own
		// preferred height.
		Dimension d = iFilePattern.getPreferredSize();
		d.width = dummy.getPreferredSize().width;
		iFilePattern.setPreferredSize(d);
		
		// Also offer the mark tags of parent workflows.
		iSearchParentWorkflow = new BG_TCheckBox(Loc.translate("wfui.select.searchparentwf"));
		iSearchParentWorkflow.addItemListener(iHandler);
		
		BG_TParameterGroup pgr1 = new BG_TParameterGroup(true);
		BG_TParameterGroup pgr2 = new BG_TParameterGroup(true);
		// This blank label serves as the tag combo's label so the combo lines up with the pattern
		// field in the same group.
		JLabel nameSeparator = new JLabel("    "); 
		
		setLayout(new BG_TPageBoxLayout());
		add(new BG_TParameterContainer(pgr1, iMarkPanel.getTagLabel()));
		add(new BG_TParameterContainer(pgr2, iMarkPanel.getTagCombo(), nameSeparator, 1));
		add(new BG_TParameterContainer(pgr1, iUseFilePattern));
		add(new BG_TParameterContainer(pgr2, iFilePattern, null, 1));
		add(new BG_TParameterContainer(pgr1, iSearchParentWorkflow));
	}

	/*
	 * @see com.dorviza.wf.ui.plugin.param.WFE_TBSAbstractParamPanel#setWFNode(com.dorviza.wf.editor2.model.WFE_TWFNode)
	 */
	@Override
	public void setWFNode(WFE_TWFNode aWFNode) {
		super.setWFNode(aWFNode);
		
		iSelector = (WFE_TBSMarkedTokenSelector)aWFNode;
		
		// Include parent workflow mark tags in the tag combo box list?
		updateExtraTags(iSelector.isSearchParentWorkflow());

		iMarkPanel.setWFNode(aWFNode);
		try {
			T_TName tName = CreateTName();
			iFilePattern.setTemplate(tName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Old workflows store a regex file pattern with the suffix "@regex".
		// When this is detected, the suffix is removed and the prefix "regex:" is added to comply to the current
		// regex scheme.
		String filePattern = iSelector.getFilePattern();
		// Converts, for example, "abc.*@regex" to "regex:abc.*". Null values and values already
		// starting with "regex:" are left unchanged. The converted form reaches the node only when
		// OK is pressed.
		if (filePattern != null && filePattern.endsWith("@regex") && !filePattern.startsWith("regex:")) {
			int regexLength = "@regex".length();
			filePattern = "regex:" + filePattern.substring(0, filePattern.length() - regexLength);
		}

		// Update the filename pattern controls based on the model.
		iOptionsModel.setOption("usefilepat", iSelector.getUseFilePattern()? Boolean.TRUE : Boolean.FALSE);
		iOptionsModel.setOption("filepat", filePattern);
		iUseFilePattern.update();
		iFilePattern.update();
		iFilePattern.setEnabled(iSelector.getUseFilePattern());

		// The handler is detached here because setSelected fires an item event, which would
		// rebuild the tag combo a second time.
		iSearchParentWorkflow.removeItemListener(iHandler);
		iSearchParentWorkflow.setSelected(iSelector.isSearchParentWorkflow());
		iSearchParentWorkflow.addItemListener(iHandler);
	}
	
	/*
	 * @see com.dorviza.wf.ui.plugin.param.WFE_TBSAbstractParamPanel#notifyCancel()
	 */
	public boolean notifyCancel() {
		iMarkPanel.notifyCancel();
		return true;
	}

	/*
	 * @see com.dorviza.wf.ui.plugin.param.WFE_TBSAbstractParamPanel#notifyOK()
	 */
	@Override
	public boolean notifyOK() {

		// Update the data selector.
		iMarkPanel.notifyOK();

		// Update the filename pattern parameters.
		iSelector.setUseFilePattern((Boolean)iOptionsModel.getOption("usefilepat"));
		iSelector.setFilePattern((String)iOptionsModel.getOption("filepat"));
		iSelector.setSearchParentWorkflow(iSearchParentWorkflow.isSelected());
		
		return true;
	}

	/*
	 * @see com.dorviza.wf.ui.plugin.param.WFE_TBSAbstractParamPanel#dispose()
	 */
	@Override
	public void dispose() {
		iMarkPanel.dispose();
	}

	/*
	 * Update field "extraTags" of the workflow plugin task as required.
	 *  
	 * @param aSearch
	 */
	private void updateExtraTags(boolean aSearch) {
		if (aSearch) {
			// Make sure tags of ancestor workflows are available.
			iSelector.putClientProperty("extraTags", iSelector.getClientProperty("workflowAncestorMarkTags"));
		} else {
			// Clearing the property leaves the tag combo with the workflow's own mark tags only.
			iSelector.putClientProperty("extraTags", null);
		}
	}
	
	/**
	 * Item handler that enables or disables the filename pattern control and updates the tag list when
	 * searching parent workflows is toggled.
	 */
	private class ItemHandler implements ItemListener {
		
		/*
		 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
		 */
		@Override
		public void itemStateChanged(ItemEvent aEvent) {
			Object source = aEvent.getSource();
			if (iUseFilePattern == source) {
				iFilePattern.setEnabled(aEvent.getStateChange() == ItemEvent.SELECTED);
			} else if (iSearchParentWorkflow == source) {
				updateExtraTags(aEvent.getStateChange() == ItemEvent.SELECTED);
				
				// Remember the current selected tag of the combo box and restore the selection later.
				String oldTagName = (String)iMarkPanel.getTagCombo().getSelectedItem();
				
				// Rebuild the contents of the combo box and restore the selected tag name.
				iMarkPanel.setWFNode(iSelector);
				iMarkPanel.getTagCombo().setSelectedItem(oldTagName);
			}
		}
	}
}
