package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringBrowser;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TInkDataProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartInkCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Panel for selecting the cut inks for iCut
 */
public class ICUT_TSmartInkPanel extends BG_TPageBox
{
	// The model on which we work
	private TGF_IOptions iModel;
	/**
	 * This model option holds one comma-separated string that mixes ink names with a "trimbox"
	 * tag. The panel splits it into the adapter options INK_NAMES and USE_TRIM_BOX, and
	 * OptionChangeHandler joins them back.
	 */
	private String iOptionName;

	// The adapter through which we shall talk to the ui
	private TGF_TOptionsAdapter iModelAdapter;

	// Our different GUI components for handling ink names
	private TGC_TTemplateTextField iInkNames;
	private BG_TInfoPane iInkNamesPanel;

	// For the trim box usage
	private TGC_TCheckBox iUseTrimBox;
	private TGC_TRadioGroup2 iUseTrimBoxRadioButtons;
	private JPanel iUseTrimBoxPanel;
	private JPanel iUseTrimBoxPanel2;
	
	// The overall publishable component
	private TGC_TSmartInkCombo iPublishableComponent;

	// Files
	private BG_TFileInfo[] iInputs;
	
	// Cached ink names of the inputs
	private String[] iInputInkNames;
	
	/**
	 * Constructor
	 */
	public ICUT_TSmartInkPanel(TGF_IOptions aModel, String aOption, SN_TModel aTemplate)
	{
	// Design the panel
		setOpaque(false);
		
		// Get the model
		iModel = aModel;
		iOptionName = aOption;

		// Create the publishable component
		iPublishableComponent = new TGC_TSmartInkCombo(iModel, iOptionName, aTemplate.GetTName(), Finder.getCMSServer());
		iPublishableComponent.setAllowPublicParameterSupport(true);


		// Create our adapter holding the ui options
		iModelAdapter = new TGF_TOptionsAdapter(new Hashtable());

		// Create the operator editable part
		iInkNames = new TGC_TTemplateTextField(iModelAdapter, "INK_NAMES", aTemplate);
		iInkNames.getScrollPane().setAlignmentX(Component.LEFT_ALIGNMENT);
		iInkNames.addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(iPublishableComponent.getPublishable(), iInkNames.getPopup()));
		
		// Add the browse action
		JButton lButton = new JButton(new SelectInksAction());
			lButton.setBorderPainted(false);
			lButton.setBorder(BorderFactory.createEmptyBorder());
			lButton.setContentAreaFilled(false);
			lButton.setFocusable(false);
			
		iInkNames.getScrollPane().addButton(lButton);

		// Add the option to the pane
		iInkNamesPanel = new BG_TInfoPane(iInkNames.getScrollPane(), Loc.translate("icut.cutpath.commaseparatedcutinkhint"));
		
		// Create the cut mode parts
		Object[] values = new Object[] { Boolean.TRUE,  Boolean.FALSE };
		String[] captions = new String[] { Loc.translate("icut.radiobutton.cutpathfromtrimbox"), Loc.translate("icut.radiobutton.generateerror") };
		// The radio group and the checkbox are both bound to USE_TRIM_BOX in the same adapter.
		// TRUE maps to the first button, cut path from trim box.
		iUseTrimBoxRadioButtons = new TGC_TRadioGroup2(iModelAdapter, "USE_TRIM_BOX", values, captions);
		
		// The checkbox
		iUseTrimBox = new TGC_TCheckBox(iModelAdapter, Loc.translate("icut.caption.cuttrimbox"), "USE_TRIM_BOX");
		iUseTrimBox.setAllowPublicParameterSupport(false);
		iUseTrimBox.setOpaque(false);

		// The radiobutton panel
		iUseTrimBoxPanel = new BG_TPageBox();
			// This radio panel is not added to this panel. It is shown only where
			// getNoInkFoundPanel places it.
			iUseTrimBoxPanel.add(createLeftAlignContainer(iUseTrimBoxRadioButtons.GetRadioButtons()[0]));
			iUseTrimBoxPanel.add(createLeftAlignContainer(iUseTrimBoxRadioButtons.GetRadioButtons()[1]));

		// The checkbox panel
		iUseTrimBoxPanel2 = createLeftAlignContainer(iUseTrimBox);
		
		// Add to the pane
		add(iInkNamesPanel);
		add(Box.createVerticalStrut(7));
		add(iUseTrimBoxPanel2);
		add(Box.createGlue());
		
		// Listen to option changes of our adapter to update the model
		iModelAdapter.addOptionChangeListener(new OptionChangeHandler());
	}

	/**
	 * Update the panel with the current options
	 */
	public void update()
	{
		// Get all inkname options
		String lInkNames = (String)iModel.getOption(iOptionName);
		if (lInkNames == null)
		{
			lInkNames = "";
		}
		
		// Unify the separators
		lInkNames = lInkNames.replace(";", ",");

		// Loop over all inknames
		StringBuilder lInkNamesResult = new StringBuilder();
		boolean lTrimBox = false;
		
		// Parse ink names
		String[] lInkNamesSplit = lInkNames.split(",");
		boolean lIsFirst = true;

		// Move old values to new fields
		for (String lInkName : lInkNamesSplit)
		{
			// Empty tokens, from ",," or a separator at either end, are dropped. Tokens are not
			// trimmed.
			if (lInkName.isEmpty())
			{
				continue;
			}

			boolean isTrimBoxTag = false;

			// The tag match is exact and case-sensitive. Both spellings are read, but
			// OptionChangeHandler writes back only "trimbox".
			isTrimBoxTag |= "trimbox".equals(lInkName);
			isTrimBoxTag |= "trim box".equals(lInkName);

			if (isTrimBoxTag)
			{
				lTrimBox = true;
			}
			else
			{
				if (lIsFirst)
				{
					lIsFirst = false;
				}
				else
				{
					lInkNamesResult.append(",");
				}

				lInkNamesResult.append(lInkName);
			}
		}

		// Update the adapter
		iModelAdapter.setOption("USE_TRIM_BOX", lTrimBox);
		iModelAdapter.setOption("INK_NAMES", lInkNamesResult.toString());

		// Update components
		iInkNames.update();
		iUseTrimBox.update();
		iUseTrimBoxRadioButtons.update();
	}

	/**
	 * Set the name to show
	 */
	public void setDisplayName(String aName)
	{
		iPublishableComponent.setDisplayName(aName);
	}

	/**
	 * Set the input files
	 */
	public void setInputs(BG_TFileInfo[] aInputs)
	{
		iInputs = aInputs;
	}

	/**
	 * Get the component to show
	 */
	public JPanel getInkNamesPanel()
	{
		return iInkNamesPanel;
	}

	/**
	 * Get notification for found inknames and trimbox usage
	 */
	public JPanel getNoInkFoundPanel()
	{
		return iUseTrimBoxPanel;
	}

	/**
	 * Get the checkbox panel
	 */
	public JPanel getNoInkFoundPanel2()
	{
		return iUseTrimBoxPanel2;
	}

	/**
	 * Get the input ink names
	 */
	private String[] getInputInkNames()
	{
		// Computed on the first call and cached. Calling setInputs afterwards does not change the
		// cached list.
		if (iInputInkNames == null)
		{
			// Add a result vector
			Vector lInkNames = new Vector<String>();
			// "ANY SPOTCOLOR" is always the first choice, even with no inputs.
			lInkNames.add("ANY SPOTCOLOR");

			// Set the result if we have inputs
			if (iInputs != null)
			{
				// We can generate the inknames
				TGC_TInkDataProvider lProvider = new TGC_TInkDataProvider();
				lProvider.setInputs(iInputs);

				// Add the generated inknames to the result
				lInkNames.addAll(lProvider.getChoices(true));
			}

			// Copy to array
			iInputInkNames = new String[lInkNames.size()];
			lInkNames.toArray(iInputInkNames);
		}

		// Done
		return iInputInkNames;
	}

	/**
	 * Helper method for creating nice parameterbox
	 */
	private JPanel createLeftAlignContainer(Component aContainer)
	{
		BG_TParameterBox lReturnValue = new BG_TParameterBox();
		
		lReturnValue.add(aContainer);
		lReturnValue.add(Box.createHorizontalGlue());
		
		return lReturnValue;
	}

	/**
	 * Our custom select inks action
	 */
	private class SelectInksAction extends AbstractAction
	{
		public SelectInksAction()
		{
			putValue(Action.SMALL_ICON, BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"));
		}

		/**
		 * Show the dialog and add the inknames
		 */
		public void actionPerformed(ActionEvent aEvent)
		{
			// Get a reference to the window
			Window lParent = SwingUtilities.getWindowAncestor(iInkNamesPanel);
			BG_TSwingUtilities.commitWindow(lParent);

			// Create a dialog
			BG_TStringBrowser lDialog = new BG_TStringBrowser(lParent, Loc.translate("icut.label.selectinknames"), Loc.translate("icut.column.inkname"), getInputInkNames());
			// Allow selecting multiple inks
			lDialog.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

			lDialog.pack();
			lDialog.setLocationRelativeTo(null);
			lDialog.setVisible(true);
			
			if (BG_TOptionPane.Option.YES.equals(lDialog.getOption()))
			{
				// Get strings and check
				String[] lStrings = lDialog.getStrings();
				// A cancelled dialog, or an empty selection, leaves INK_NAMES unchanged.
				if (lStrings == null || lStrings.length == 0)
				{
					return;
				}
				
				// Get the current options and append
				String lInknames = (String)iModelAdapter.getOption("INK_NAMES");
				// Selections are appended to the current names, not used to replace them, and
				// duplicates are kept. For example, "Black" plus a selection of Cyan and Black
				// gives "Black,Cyan,Black".
				if (lInknames == null)
				{
					lInknames = "";
				}
				
				// Loop and add
				for (String lInkname : lStrings)
				{
					if (!lInknames.isEmpty())
					{
						lInknames += ",";
					}
					
					lInknames += lInkname;
				}
				
				// Store
				iModelAdapter.setOption("INK_NAMES", lInknames);
				
				// Done
				update();
			}
		}
	}

	/**
	 * Writes the ink names and the trim box usage back to the model
	 */
	private class OptionChangeHandler implements TGF_IOptionChangeListener
	{
		public void optionChange(TGF_TOptionChangeEvent aEvent)
		{
			// Get all inkname options
			String lInkNames = (String)iModelAdapter.getOption("INK_NAMES");
			// On any change, the whole option is rebuilt from both adapter values, whichever one
			// changed.
			if (lInkNames == null)
			{
				lInkNames = "";
			}

			// Unify the separators
			lInkNames = lInkNames.replace(";", ",");

			// Check for trimbox
			Boolean lUseTrimBox = (Boolean)iModelAdapter.getOption("USE_TRIM_BOX");
			if (lUseTrimBox == null)
			{
				lUseTrimBox = Boolean.FALSE;
			}

			// Add?
			if (Boolean.TRUE.equals(lUseTrimBox))
			{
				// Add comma?
				if (!lInkNames.isEmpty())
				{
					lInkNames += ",";
				}

				lInkNames += "trimbox";
			}
			
			// Store back
			iModel.setOption(iOptionName, lInkNames);
		}
	}
}
