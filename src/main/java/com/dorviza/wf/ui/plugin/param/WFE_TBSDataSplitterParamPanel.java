package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TRadioButton;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.general.regex.BG_TRegexBuilderDialog;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.plugin.model.WFE_TBSDataSplitter;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * A parameter panel for the data splitter building step.
 */
public class WFE_TBSDataSplitterParamPanel extends WFE_TBSAbstractParamPanel {

	private boolean mInitialized = false;
	
	private TGF_TOptionsAdapter iModel;
	private SN_TModel iTemplateModel;
	
	private BG_TRadioButton mDontGroup;
	private BG_TRadioButton mGroup;
	private BG_TRadioButton mUseRegex;
	private BG_TRadioButton mUseSmartName;
	private BG_TTextField mRegex;
	private TGC_TTemplateTextField mSmartName;
	
	private BG_TParameterContainer mGroupModeContainer;
	private BG_TParameterContainer mRegexContainer;
	private BG_TParameterContainer mSmartNameContainer;

	private WFE_TBSDataSplitter mSplitter;
	
	private ActionHandler mActionHandler;

	/**
	 * Constructor
	 */
	public WFE_TBSDataSplitterParamPanel() {
		initialize();
	}
	
	/*
	 * @see com.dorviza.wf.ui.plugin.param.WFE_TBSAbstractParamPanel#setWFNode(com.dorviza.wf.editor2.model.WFE_TWFNode)
	 */
	@Override
	public void setWFNode(WFE_TWFNode aWFNode) {
		super.setWFNode(aWFNode);
		
		// Temporarily remove listeners.
		mDontGroup.removeActionListener(mActionHandler);
		mGroup.removeActionListener(mActionHandler);
		mUseRegex.removeActionListener(mActionHandler);
		mUseSmartName.removeActionListener(mActionHandler);
		
		// The template name list is fetched from the config server only on the first node shown
		// and then reused for later nodes. The flag is set even when the fetch throws, so a failed
		// lookup is never retried and the field keeps the empty T_TName.
		if (!mInitialized) {
			try {
				iTemplateModel.SetTName(createTName());
			} catch (Exception e) {
				e.printStackTrace();
			}
			mInitialized = true;
		}
		
		//
		// Initialize GUI parameters based on the data splitter parameters. 
		//
		mSplitter = (WFE_TBSDataSplitter)aWFNode;
		// The enabled state is refreshed explicitly by updateEnabledState below, once every
		// control holds the node's values, so the handler is not needed during this block.
		mDontGroup.setSelected(!mSplitter.isGroupOutputs());
		mGroup.setSelected(mSplitter.isGroupOutputs());
		// A method is selected only when grouping is on and the stored method is exactly "Regexp"
		// or "SmartName". Any other value passes false to both buttons.
		mUseRegex.setSelected(mSplitter.isGroupOutputs() && "Regexp".equals(mSplitter.getGroupMethod()));
		mUseSmartName.setSelected(mSplitter.isGroupOutputs() && "SmartName".equals(mSplitter.getGroupMethod()));
		mRegex.setText(mSplitter.getGroupRegexp());
		// The smart name field reads its text from iModel under the key "SmartName", so update()
		// must follow setOption for the field to show the new value.
		iModel.setOption("SmartName", mSplitter.getGroupSmartName());
		mSmartName.update();
		
		updateEnabledState();
	
		// Restore listeners.
		mDontGroup.addActionListener(mActionHandler);
		mGroup.addActionListener(mActionHandler);
		mUseRegex.addActionListener(mActionHandler);
		mUseSmartName.addActionListener(mActionHandler);
	}

	/*
	 * @see com.dorviza.wf.ui.plugin.param.WFE_TBSAbstractParamPanel#notifyOK()
	 */
	@Override
	public boolean notifyOK() {
		
		// Set data splitter parameters based on the GUI controls.
		mSplitter.setGroupOutputs(mGroup.isSelected());
		if (mUseRegex.isSelected()) {
			mSplitter.setGroupMethod("Regexp");
		} else if (mUseSmartName.isSelected()) {
			mSplitter.setGroupMethod("SmartName");
		}
		// The regex and the smart name are both stored whatever mode is chosen, so switching mode
		// back later keeps the other value.
		mSplitter.setGroupRegexp(mRegex.getText());
		String smartName = (String)iModel.getOption("SmartName");
		mSplitter.setGroupSmartName(smartName);
		return true;
	}

	/*
	 * @see com.dorviza.wf.ui.plugin.param.WFE_TBSAbstractParamPanel#notifyCancel()
	 */
	public boolean notifyCancel() {
		return true;
	}

	/*
	 * @see com.dorviza.wf.ui.plugin.param.WFE_TBSAbstractParamPanel#dispose()
	 */
	@Override
	public void dispose() {
	}

	/*
	 * Create the GUI controls.
	 */
	private void initialize() {
		
		iModel = new TGF_TOptionsAdapter(new Hashtable<String, Object>());
		// This is an empty placeholder model; the server template names are set into it on the
		// first setWFNode call.
		iTemplateModel = new SN_TModel(new T_TName());

		//
		// Construct the GUI controls
		//
		
		mDontGroup = new BG_TRadioButton(Loc.translate("wfui.ds.OUTPUT_FILES_ONE_BY_ONE"));
		mGroup = new BG_TRadioButton(Loc.translate("wfui.ds.OUTPUT_FILES_GROUPED"));
		mUseRegex = new BG_TRadioButton(Loc.translate("wfui.ds.GROUP_VIA_REGULAR_EXPRESSION"));
		mUseSmartName = new BG_TRadioButton(Loc.translate("wfui.ds.GROUP_VIA_SMARTNAME"));
		mRegex = new BG_TTextField(5);
		
		// Create the edit button for the regex text field.  It is enabled/disabled together with the regex text field.
		JButton regexButton = new JButton(new EditRegexAction());
		regexButton.setText(Loc.translate("applications.caption.EDIT"));
		regexButton.setUI(new BG_TTextFieldButtonUI());
		
		// We'll create a custom text field pane that will handle enabling its controls.
		TextFieldPane regexPane = new TextFieldPane(mRegex);
		regexPane.addButton(regexButton);
		
		// Use 30 columns for the smart name field.
		mSmartName = new TGC_TTemplateTextField(iModel, "SmartName", iTemplateModel);
		mSmartName.setColumns(30);

		// By default, create one group for each output.
		ButtonGroup outputGroup = new ButtonGroup();
		outputGroup.add(mDontGroup);
		outputGroup.add(mGroup);
		outputGroup.setSelected(mDontGroup.getModel(), true);
		
		// By default, group using a regular expression.
		ButtonGroup groupMethod = new ButtonGroup();
		groupMethod.add(mUseRegex);
		groupMethod.add(mUseSmartName);
		groupMethod.setSelected(mUseRegex.getModel(), true);
		
		//
		// Create the two groups of radio buttons and their parameter containers.
		//

		BG_TParameterBox groupModeBox = new BG_TParameterBox();
		groupModeBox.add(mUseRegex);
		groupModeBox.add(mUseSmartName);

		BG_TParameterGroup pg = new BG_TParameterGroup(true);
		
		BG_TParameterContainer outputFilesContainer = new BG_TParameterContainer(pg, mDontGroup, new JLabel(Loc.translate("wfui.ds.OUTPUT_FILES")));
		BG_TParameterContainer groupedContainer = new BG_TParameterContainer(pg, mGroup);
		groupedContainer.setBorder(BG_TParameterContainer.NO_BORDER);
		
		BG_TInfoPane regexInfoPane = new BG_TInfoPane(regexPane, Loc.translate("wfui.ds.GROUP_VIA_REGULAR_EXPRESSION_INFO"));
		BG_TInfoPane smartNameInfoPane = new BG_TInfoPane(mSmartName.getScrollPane(), Loc.translate("wfui.ds.GROUP_VIA_SMARTNAME_INFO"));
		
		mGroupModeContainer = new BG_TParameterContainer(pg, groupModeBox, new JLabel(Loc.translate("wfui.ds.GROUP_MODE")));
		mRegexContainer = new BG_TParameterContainer(pg, regexInfoPane, new JLabel(Loc.translate("wfui.ds.REGULAR_EXPRESSION")), 1);
		mSmartNameContainer = new BG_TParameterContainer(pg, smartNameInfoPane, new JLabel(Loc.translate("wfui.ds.SMARTNAME")), 1);

		//
		// Construct the panel containing the GUI controls.
		//
		
		setLayout(new BG_TPageBoxLayout());
		setOpaque(false);

		add(outputFilesContainer);
		add(groupedContainer);
		add(BG_TParameterSeparator.createGradientSeparator());
		add(mGroupModeContainer);
		add(mRegexContainer);
		add(mSmartNameContainer);

		// Install the action handler that will ensure that the enabled state of controls is up to date.  
		mActionHandler = new ActionHandler();
		mDontGroup.addActionListener(mActionHandler);
		mGroup.addActionListener(mActionHandler);
		mUseRegex.addActionListener(mActionHandler);
		mUseSmartName.addActionListener(mActionHandler);
	}
	
	/*
	 * @return the template names available for the smart name field
	 * @throws Exception
	 */
	private T_TName createTName() throws Exception {
		T_TName result = new T_TName();
		CFS_TProxy cfsProxy = getProxyProvider().GetConfigServerProxy();
		// The server tree name is lower-cased before being used for the template name lookup.
		String treeName = cfsProxy.GetServerTreeName().toLowerCase();
		T_TNameUtilities.addAll(result, getSmartNameMonitor(), cfsProxy, treeName, "TemplateNames", "user", null, null, T_TName.sFilterSnort);
		return result;
	}
	
	/*
	 * Enable and show the grouping controls according to the selected options.
	 */
	private void updateEnabledState() {
		// Grouping controls are enabled only while "grouped" is selected. A method's input is
		// enabled only when that method is also chosen.
		mGroupModeContainer.setEnabled(mGroup.isSelected());
		mRegexContainer.setEnabled(mGroup.isSelected() && mUseRegex.isSelected());
		mSmartNameContainer.setEnabled(mGroup.isSelected() && mUseSmartName.isSelected());
		
		// Only show the container of the selected group method.
		mRegexContainer.setVisible(mUseRegex.isSelected());
		mSmartNameContainer.setVisible(mUseSmartName.isSelected());
	}
	
	/**
	 * Custom bigreds text field pane that propagates its enabled state to its subcomponents.
	 */
	private class TextFieldPane extends BG_TTextFieldPane {

		/**
		 * Constructor
		 */
		public TextFieldPane(JTextComponent aControl) {
			super(aControl);
		}

		/*
		 * @see javax.swing.JComponent#setEnabled(boolean)
		 */
		@Override
		public void setEnabled(boolean aFlag) {
			// Children are switched before the pane itself, so the edit button added to this pane
			// is enabled and disabled together with the regex field.
			Component[] components = getComponents();
			for (Component component : components) {
				component.setEnabled(aFlag);
			}
			super.setEnabled(aFlag);
		}
	}
	
	/**
	 * The handler class that will update the enabled state when a radio button is activated.
	 */
	private class ActionHandler implements ActionListener {
		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent aEvent) {
			updateEnabledState();
		}
	}
	
	/**
	 * Callback for the edit button next to the regex.
	 */
	private class EditRegexAction extends AbstractAction {
		
		/*
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent aEvent) {
			String regex = mRegex.getText();
			String sampleText = getExampleText();
			Window parentWindow = SwingUtilities.getWindowAncestor(mRegex);
			BG_TRegexBuilderDialog dlg = new BG_TRegexBuilderDialog(parentWindow);
			// The dialog opens in EXTRACT mode, seeded with the current regex and the chain input
			// names as example text.
			dlg.setMode(BG_TRegexBuilderDialog.Mode.EXTRACT);
			dlg.setRegex(regex);
			dlg.setExampleText(sampleText);
			dlg.pack();
			// Passing null centres the dialog on the screen rather than over the parent window.
			dlg.setLocationRelativeTo(null);
			
			// Show the dialog.
			dlg.setVisible(true);
			
			// Only when the result was not cancelled do we update the regex text field.
			if (BG_TOptionPane.Option.YES.equals(dlg.getOption())) {
				// Only a YES result replaces the field text; any other result leaves the regex
				// unchanged.
				regex = dlg.getRegex();
				mRegex.setText(regex);
				mRegex.requestFocusInWindow();
			}
		}
		
		/**
		 * Builds one line per chain input holding the file name without its last extension. For
		 * example, "job.v2.pdf" and "cover" give "job.v2\ncover". A name starting with its only
		 * dot, such as ".pdf", becomes an empty line. With no inputs the result is an empty
		 * string.
		 */
		public String getExampleText() {
			BG_TFileInfo[] inputFiles = getSWFTModel().getChainInputs();
			StringBuilder bldr = new StringBuilder();
			for (BG_TFileInfo fileInfo : inputFiles) {
				if (bldr.length() > 0) {
					bldr.append("\n");
				}
				String fileName = fileInfo.GetURL().FileName();
				int extIndex = fileName.lastIndexOf(".");
				if (extIndex >= 0) {
					fileName = fileName.substring(0, extIndex);
				}
				bldr.append(fileName);
			}
			return bldr.toString();
		}
		
		
	}
}
