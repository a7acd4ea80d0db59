package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TTransactionalOptionsAdapter;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;

/**
 * Button opening a dialog with advanced options used in the HS_SeparationsPanel,
 * such as Yellow Moire settings.
 */
public class HS_AdvancedSettingsButton extends BG_TLineBox
{
	/** base for Advanced dialog option labels */
	private static final String ADVANCED_BASE = "ie.separations.option.";
	
	/** model for storing options */
	private TGF_TTransactionalOptionsAdapter iTransactionalModel;

	private BG_TButton iAdvancedButton;
	private AdvancedSettingsPanel iAdvancedSettingsPanel;
	
	/** smart name template for comboboxes */
	private T_TName iTemplate;

	
	//by default enabled
	private boolean iYellowMoireEnabled = true;
	
	/**
	 * iTemplate must be set before AdvancedSettingsPanel is built, because the panel constructor
	 * hands it to every combo.
	 */
	public HS_AdvancedSettingsButton(HS_OptionsModel aModel, T_TName aTemplate)
	{		
		//initialize transactional adapter
		iTransactionalModel = new TGF_TTransactionalOptionsAdapter(aModel);
		//set template
		iTemplate = aTemplate;
		//create advanced dialog panel
		iAdvancedSettingsPanel = new AdvancedSettingsPanel();
		iAdvancedSettingsPanel.update();
		//set up the Advanced button
		iAdvancedButton = new BG_TButton(Loc.translate("ie.separations.label.AdvancedSettings") + "...");
		iAdvancedButton.addActionListener(new AdvancedButtonActionHandler());
		
		this.add(iAdvancedButton, "None");
	}
	
	/**
	 * Changes the smart name template of the comboboxes in the AdvancedSettingsPanel
	 * @param aNewTemplate
	 */
	public void setSNTemplate(T_TName aNewTemplate)
	{
		// Only stored here; it reaches the combos when the next dialog panel is built.
		iTemplate = aNewTemplate;
	}
	
	/**
	 * Enable or disable the Yellow Moire options
	 * 
	 * @param aEnabled
	 */
	public void setYellowMoireEnabled(boolean aEnabled)
	{
		// Takes effect on the next dialog opened, not on one already showing.
		iYellowMoireEnabled = aEnabled;
	}
	
	public void update()
	{		
		
	}
	
	
	
	////////////////////////
	/// PRIVATE INNER CLASSES
	//////////////////////////	
	
	/**
	 * Action handler for displaying the advanced dialog
	 */
	private class AdvancedButtonActionHandler implements ActionListener
	{
		/**
		 * All edits in the dialog go to iTransactionalModel inside this transaction. They are kept
		 * only if the user presses the set button; any other close rolls them back.
		 */
		public void actionPerformed(ActionEvent aEvent)
		{
			// Null when the button is not inside a window; the dialog then has no owner.
			Window lDialogParent = SwingUtilities.getWindowAncestor(HS_AdvancedSettingsButton.this);
			
			//get a new transaction from model
			iTransactionalModel.beginTransaction();
			//create new instance of the panel
			AdvancedSettingsPanel lPanel = new AdvancedSettingsPanel();
			// Both settings are applied before update(), because update() re-applies the stored
			// Yellow Moire enable state last.
			lPanel.setSNTemplate(iTemplate);
			lPanel.setYellowMoireEnabled(iYellowMoireEnabled);
			//update new panel
			lPanel.update();
			
			BG_TOptionDialog lOptDialog = new BG_TOptionDialog(lDialogParent);
			// Modal, so setVisible(true) below blocks until the dialog closes and getOption() is
			// final when read.
			lOptDialog.setModal(true);
			
			lOptDialog.setTitle(Loc.translate("ie.separations.label.AdvancedSettings"));
			lOptDialog.setContent(lPanel);
			lOptDialog.getHelpButton().addActionListener(new AdvancedScreeningHelpAction());
			lOptDialog.getHelpButton().setVisible(true);
			lOptDialog.getCancelButton().setVisible(true);
			lOptDialog.getYesButton().setText(Loc.translate("ie.overwrite.button.set"));
			lOptDialog.getYesButton().setVisible(true);
			lOptDialog.pack();
			// The minimum size is pinned to the packed size so the dialog cannot shrink below its
			// content.
			lOptDialog.setMinimumSize(lOptDialog.getPreferredSize());
			// Passing null centres the dialog on the screen, not on the parent window.
			lOptDialog.setLocationRelativeTo(null);
			lOptDialog.setVisible(true);
		
			// A dialog closed without a button gives an option that is not YES, so it also rolls
			// back.
			if( BG_TOptionPane.Option.YES.equals(lOptDialog.getOption()) )
			{
				iTransactionalModel.commit();
			}
			else
			{
				iTransactionalModel.rollback();
			}
		}
	}
	
	/** action for opening the help */
	private static class AdvancedScreeningHelpAction implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent aEvent)
		{
			// A new manager per click, so the version property is read again each time help is
			// opened.
			AdvancedScreeningHelpManager lHelpManager = new AdvancedScreeningHelpManager();
			lHelpManager.openContextHelp();
		}
	}
	
	/**
	 * Context help manager for showing corresponding help page depending on version & language.
	 */
	private static class AdvancedScreeningHelpManager
	{
		/** The help URL */
		private static final String CONTEXT_HELP_URL_TEMPLATE = "https://help.vendor.example/en/HelpDocuments?language={0}&productname=imagingengine&versionname={1}&docname=userguide&q={0}/common/ie/task/ta_ie_ImgtoScr_AdvancedScreeningSettings.html";
		
		/** url for the current dialog */
		private String iAdvancedScreeningURL;
		
		public AdvancedScreeningHelpManager()
		{
			iAdvancedScreeningURL = CONTEXT_HELP_URL_TEMPLATE;
			// The language fills both {0} places and the version fills {1}, for example "en-us"
			// and "15.1".
			iAdvancedScreeningURL = MessageFormat.format(iAdvancedScreeningURL, new Object[] { getLanguage(), getVersion() } );
		}
		
		public void openContextHelp()
		{
	        // A failure to open the URL is only printed; the user gets no message.
	        try 
	        {
	            BGUtilities.OpenURL(iAdvancedScreeningURL); 
	        } 
	        catch (Exception e) 
	        {
	            e.printStackTrace();
	        }
		}
		
		/**
		 * The language for the URL.
		 * For now this is en-us only.
		 */
		private String getLanguage()
		{
			return "en-us";
		}

		/**
		 * The version (retrieved from the BG_TBuildInfo class): the major version,
		 * followed by the minor version if that is not 0 (ie. 5, 15.1)
		 */
		private String getVersion()
		{
			// Development override
			String lHelpVersion = System.getProperty("pilot.helpversion");

			// A non-empty pilot.helpversion system property replaces the build version.
			if (lHelpVersion != null && !lHelpVersion.isEmpty()) 
			{
				return lHelpVersion;
			} 
			else
			{
				String lVersion;
				// Examples: "15.0" gives "15", "15.1" gives "15.1", "15.1.2" gives "15.1", and "5"
				// gives "5".
				String[] lParts = BG_TBuildInfo.GetMajorVersion().split("\\.");								

				if(lParts.length > 1 && !"0".equals(lParts[1]))
				{
					lVersion = lParts[0] + "." + lParts[1];
				}
				else
				{
					lVersion = lParts[0];
				}
				return lVersion;
			}
		}
		
	}
	
	
	/**
	 * Panel for containing advanced options
	 */
	private class AdvancedSettingsPanel extends BG_TPageBox
	{
		
		/** determines if this panel was initialized */
		private boolean iInitialized;
			
		////////////////////////////////////
		//Yellow M
		///////////////////////////////////
		/** Parameter manager - to handle locking of some options */
		private TGC_TParameterManager iParameterManager;
		/** Yellow Moire controls */
		private TGC_TSmartCombo iYRulingCombo;
		private TGC_TSmartCombo iYValuesCombo;
		
		
		
		/** possible screen angle directions */
		private String[] sScreenAngleDirections = new String[] {"CW", "CCW"};
		
		/** Screening Model options */
		private static final String SCREENING_MODEL_ESKO = "Esko";
		private static final String SCREENING_MODEL_ADOBE = "Adobe";
		
		private TGC_TSmartCombo iScreenAngleDirectionsCombo;
		private TGC_TSmartCombo iScreeningModelCombo;
		
				
		/** containers for Yellow Moire options */
		private TGC_TParameterContainer iYRulingContainer;
		private TGC_TParameterContainer iYValuesContainer;
		
		/** conventional angle options */
		private String[] sConventional = new String[]	{ "-15", "-7", "+7", "+15" };
		
		private BG_TInfoPane iYMInfo;
		private String iYMInfoAvailable = "";
		private String iYMInfoNotAvailable = "";
		private String iLastYellowMoireValue = "no";
		
		/** avoid change listeners from executing code */
		private boolean iForceUpdate = false;
		
		
		/** possible choices for screening model */
		private String sScreeningModels[] = new String[] {"Esko", "Adobe"};
		
		
		//by default
		private boolean iYMEnabled = true;

		public AdvancedSettingsPanel()
		{
			iParameterManager = new TGC_TParameterManager();
			TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);
			//Yellow moire controls
			String lLabel = Loc.translate("ie.separations.label.changeY") + ":";
			
			String[] lNames;
			
			lNames = new String[HS_SeparationsPanel.sYRulingOptions.length];
			Vector lChoices = new Vector();
			
			//build the choices and display names of the Yellow Moire ruling combo
			for(int i = 0 ; i < HS_SeparationsPanel.sYRulingOptions.length ; i++)
			{
				String lRulingOption = HS_SeparationsPanel.sYRulingOptions[i];
				
				lChoices.add(lRulingOption);
				// Model values stay raw; only display names are localized, under ADVANCED_BASE
				// followed by the value.
				lNames[i] = Loc.translate(ADVANCED_BASE + lRulingOption);
			}
			
			iYRulingCombo = new TGC_TSmartCombo(iTransactionalModel, 
					"YellowMoire",  lChoices,
					lNames, iTemplate);
					
			iYRulingContainer = new TGC_TParameterContainer(lGroup, iYRulingCombo, lLabel, true);
			iYRulingContainer.getLabel().setLabelFor(iYRulingCombo);
			
			lLabel = Loc.translate("ie.separations.label.by") + ":";
			lChoices = new Vector();
			// The step combo starts with no choices; updateYellowMoireValues fills them according
			// to the YellowMoire value.
			lNames = new String[] {};
			iYValuesCombo = new TGC_TSmartCombo(iTransactionalModel, 
					"YMSteps",  lChoices,
					lNames, iTemplate);
			iYMInfoAvailable = Loc.translate("ie.separations.label.YMInfo");
			iYMInfoNotAvailable = Loc.translate("ie.separations.label.YMInfoParagon");
			
			iYMInfo = new BG_TInfoPane(iYValuesCombo, iYMInfoNotAvailable);
			//hook up label
			
			iYValuesContainer = new TGC_TParameterContainer(lGroup, iYMInfo, lLabel, true);
			// The label is bound to the combo itself, not to the info pane wrapping it.
			iYValuesContainer.getLabel().setLabelFor(iYValuesCombo);
			
			//correct the display name in the locker group
			iYValuesCombo.setDisplayName(Loc.translate("ie.separations.label.changeY") + " " + Loc.translate("ie.separations.label.by"));
			
			//lock the Y values when Yellow Moire is "no"
			TGC_TParameterLocker lBordersLocker = new TGC_TParameterLocker(iTransactionalModel, "YellowMoire", "no");
			// The combo and its label are locked while YellowMoire equals "no".
			iParameterManager.addLocker(iYValuesCombo, lBordersLocker);
			iParameterManager.addLocker(iYValuesContainer.getLabel(), lBordersLocker);
			
			/////////////////////////////////////
			// Screen angle direction
			/////////////////////////////////////
			
			//put the label above the container
			lLabel = Loc.translate("ie.separations.label.ScreenAngleDirection") + ":";
			//first create a TGC_TSmartCombo
			lChoices = new Vector();
			lNames = new String[sScreenAngleDirections.length];
			
			for(int i = 0 ; i < sScreenAngleDirections.length ;i++)
			{
				String lDirection = sScreenAngleDirections[i];
				lChoices.add(lDirection);
				lNames[i] = Loc.translate(ADVANCED_BASE + lDirection);
			}
			
			iScreenAngleDirectionsCombo = new TGC_TSmartCombo(iTransactionalModel, 
					"ScreenAngleDirection",  lChoices,
					lNames, iTemplate);
			
			TGC_TParameterContainer lPatternDirectionContainer = new TGC_TParameterContainer(lGroup, iScreenAngleDirectionsCombo,
					lLabel, true);
			lPatternDirectionContainer.getLabel().setLabelFor(iScreenAngleDirectionsCombo);
			
			/////////////////////////////////////
			// Screening Model
			/////////////////////////////////////
			lChoices = new Vector();
			lNames = new String[sScreeningModels.length];
			
			for(int i = 0 ; i < sScreeningModels.length ;i++)
			{
				String lModel = sScreeningModels[i];
				lChoices.add(lModel);
				lNames[i] = Loc.translate(ADVANCED_BASE + lModel);
			}
			
			iScreeningModelCombo = new TGC_TSmartCombo(iTransactionalModel, 
					"ScreeningModel", lChoices,
					lNames, iTemplate);
			
			lLabel = Loc.translate("ie.separations.label.ScreeningModel") + ":";
			TGC_TParameterContainer lScreeningModelContainer = new TGC_TParameterContainer(lGroup, iScreeningModelCombo, lLabel, true);
			lScreeningModelContainer.getLabel().setLabelFor(iScreeningModelCombo);
			

			//add everything to this new panel
			add(iYRulingContainer);
			add(iYValuesContainer);
			add(TGC_TParameterSeparator.createGradientSeparator());
			add(lPatternDirectionContainer);
			add(TGC_TParameterSeparator.createGradientSeparator());
			add(lScreeningModelContainer);
			
			// Every AdvancedSettingsPanel adds its own listener to the shared transactional model.
			iTransactionalModel.addOptionChangeListener(new OptionChangeHandler());
		}
		
		/**
		 * Update smart name templates of the combos
		 * 
		 * @param aNewTemplate
		 * 			The new template
		 */
		public void setSNTemplate(T_TName aNewTemplate)
		{
			iYRulingCombo.setSNTemplate(aNewTemplate);
			iYValuesCombo.setSNTemplate(aNewTemplate);
			iScreenAngleDirectionsCombo.setSNTemplate(aNewTemplate);
			iScreeningModelCombo.setSNTemplate(aNewTemplate);
		}
		
		/**
		 * Refreshes all controls of this panel from the model
		 */
		public void update()
		{
			// Clearing the cached ruling makes updateYellowMoireValues rebuild the step choices
			// even if YellowMoire has not changed.
			iLastYellowMoireValue = "";
			
			// A missing ScreeningModel defaults to Adobe. The write goes through the transactional
			// model, so it is committed or rolled back with the dialog.
			if(iTransactionalModel.getOption("ScreeningModel") == null)
			{
				iTransactionalModel.setOption("ScreeningModel", SCREENING_MODEL_ADOBE);
			}
			
			/////////////////////////////////////
			// Yellow Moire options
			if( iInitialized == false)
			{
				iYMInfo.setInfo(iYMInfoAvailable);
				
				iScreenAngleDirectionsCombo.setEditable(false);
				iScreeningModelCombo.setEditable(false);
				
				iInitialized = true;
			}
			
			// While this flag is set, OptionChangeHandler returns at once, so model changes made
			// during the refresh do not rebuild the steps a second time.
			iForceUpdate = true;
			iYRulingCombo.update();
			
			//update choices for yellow values combo and then
			//update the yellow combo itself
			updateYellowMoireValues();

			iScreenAngleDirectionsCombo.update();
			iScreeningModelCombo.update();
			
			iParameterManager.update();
			
			// The enable state is applied after the parameter manager update, so its enable state
			// and info text are the ones left in place.
			setYellowMoireEnabled(iYMEnabled);
			
			iForceUpdate = false;
		}
		
		/**
		 * Enable / disable the yellow moire part of this panel
		 * 
		 * @param aValue
		 */
		public void setYellowMoireEnabled(boolean aValue)
		{
			//change enable state of Y ruling related components
			iYRulingContainer.setEnabled(aValue);
			iYValuesContainer.setEnabled(aValue);
			
			if(aValue == false)
			{
				iYMInfo.setInfo(iYMInfoNotAvailable);
			}
			else
			{
				iYMInfo.setInfo(iYMInfoAvailable);
			}
			
			//re-apply the locks when Yellow Moire is enabled
			if(aValue == true)
			{
				// Locks are re-applied only when enabling; when disabling, both containers are
				// switched off as a whole.
				iParameterManager.update();
			}
			
			iYMEnabled = aValue;
		}
		
		/**
		 * Based on provided model values update the Yellow Value Combo in
		 * case we modified the Yellow Moire combo
		 */
		private void updateYellowMoireValues()
		{
			//look in the model to decide which part is active:
			String lModelRuling = (String) iTransactionalModel.getOption("YellowMoire");
			// Choices are rebuilt only when the ruling is non-empty and differs, ignoring case,
			// from the one they were last built for. A null or empty ruling leaves the current
			// choices in place.
			if( !StringUtils.isEmpty(lModelRuling) && 
					lModelRuling.equalsIgnoreCase(iLastYellowMoireValue) == false )
			{
				//construct choices
				String[] lNames;
				Vector lChoices = new Vector();
				
				if( lModelRuling.equalsIgnoreCase("conventional") )
				{
					// Clone, because the loop below overwrites each entry with its display name;
					// without it sConventional would gain another " %" on every rebuild.
					lNames = sConventional.clone();
				}
				else if(lModelRuling.equalsIgnoreCase("no"))
				{
					lNames = new String[] {};
				}
				else //default to conventional
				{
					lNames = sConventional.clone();
				}
				iLastYellowMoireValue = lModelRuling;
				
				// Values stay as given while display names get a suffix, for example "-7" is shown
				// as "-7 %".
				for(int i = 0 ; i < lNames.length ;i++)
				{
					String lName = lNames[i];
					lChoices.add(lName);
					lNames[i] = lName + " %";
				}
				iYValuesCombo.getCombo().SetChoices(lChoices, lNames);
				// YMSteps is kept if it is a smart name template or one of the new choices.
				// Otherwise it is reset to the first choice, for example "-15" after switching to
				// conventional.
				String lModelSteps = (String)iTransactionalModel.getOption("YMSteps");
				//check if value from model is still valid in this combo
				if( SmartName.ContainsTemplates(lModelSteps)  ||
				           comboboxContains(iYValuesCombo, lModelSteps)	)
				{
					//everything is fine
				}
				else //try to set the first one
				{
					String lNewValue = (String)iYValuesCombo.getCombo().getItemAt(0);
					// With an empty choice list, as for "no", there is no first item and YMSteps
					// is set to "".
					if(lNewValue == null)
					{
						lNewValue = "";
					}
					iTransactionalModel.setOption("YMSteps", lNewValue);
				}
				//update values which are available due to Y M
				iYValuesCombo.update();
			}
		}
		
		
		
		
		////////////////////
		//private classes
		///////////////////
		
		/**
		 * Advanced Settings listener
		 */
		private class  OptionChangeHandler implements TGF_IOptionChangeListener
		{
			public void optionChange( TGF_TOptionChangeEvent event )
			{
				if(iForceUpdate == true)
				{
					return;
				}
				
				// Only a YellowMoire change rebuilds the step choices and re-applies the locks.
				// The option name is compared ignoring case.
				if( event.getOptionName().equalsIgnoreCase("YellowMoire"))
				{
					updateYellowMoireValues();
					iParameterManager.update();
				}
			}
		}
	}
	
	
	/**
	 * Check if the selected value is contained in aCombo
	 * 
	 * @param aCombo
	 * @param aValue
	 * @return true if aValue is one of the combo's choices
	 */
	private static boolean comboboxContains(TGC_TSmartCombo aCombo, String aValue)
	{
		// The first element of GetChoices() is the value Vector given to SetChoices. The match is
		// exact and case-sensitive.
		Vector lChoices = (Vector)aCombo.getCombo().GetChoices()[0];
		return lChoices.contains(aValue);
	}
	
}
