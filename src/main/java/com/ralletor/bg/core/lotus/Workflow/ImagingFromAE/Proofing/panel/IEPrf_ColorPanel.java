/*
 * Swing panel that edits the color options of a proofing job, all read from and written to one
 * IEPrf_OptionsModel. The constructor builds the rows, stacks them vertically and registers a
 * listener, but the template names are bound to the smart-name model only on the first update()
 * call, which also fills in missing defaults. The EmulationProof option controls the layout: it
 * drives a revealer for the emulation strategy panel, and it changes whether the main strategy
 * panel offers a custom entry and a source profile row. Both strategy panels fill their combos
 * from the model, replace selections that are no longer valid, and show the matching profiles. A
 * single flag on the outer panel stops the two strategy panels from re-entering each other's list
 * rebuilds.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TLabel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;

public class IEPrf_ColorPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Smart-name model shared by the template checkboxes and the profile labels; it starts with an
	 * empty T_TName, and update() binds it to the model's template names.
	 */
	private SN_TModel				iSNModel;
	private T_TName				iSNTemplate;
	/**
	 * Set by the first update() so that template binding and emulation defaults happen only once.
	 */
	private boolean				initialized = false;
	

	protected IEPrf_OptionsModel						iModel;
	private TGC_TCheckBox								iEmulationProofCheckbox;
	private TGC_TTemplateCheckBox						iOutputIntentMismatchCheckbox;
	private TGC_TTemplateCheckBox						iTooManyInksCheckbox;
	
	private TGC_TParameterContainer						iEmulationProofContainer;
	private TGC_TParameterContainer						iOutputIntentMismatchContainer;
	private TGC_TParameterContainer						iTooManyInksContainer;
	
	private TGC_TParameterContainer						iColorManagementContainer;

	protected StrategyPanel								iStrategyPanel;
	private EmulationStrategyPanel						iEmulationStrategyPanel;
	private TGC_TParameterContainer						iEmulationStrategyContainer;
	private TGC_TParameterManager						iParameterManager;
	
	private TGC_TParameterContainer						iAnalogPressLabel;
	private TGC_TParameterContainer						iDigitalPressLabel;
	private TGC_TParameterContainer						iProoferLabel;	
	
	/**
	 * Cleared while updateStrategies forces the strategy to custom, so StrategyPanelListener does
	 * not open the custom details panel for a change the user did not make.
	 */
	private boolean										iUpdate=true;
	/**
	 * Lives on the outer panel, so it is shared by both strategy panels: while either one rebuilds
	 * its list, the setOption calls it makes cannot start a nested rebuild in either panel.
	 */
	private boolean										iColorStrategiesAreUpdating=false;
		
	/**
	 * IEPrf_ColorPanel constructor
	 */
	public IEPrf_ColorPanel(IEPrf_OptionsModel aModel)
	{
		super();

		// The model must be set before initializeComponents, because every control binds to it
		// there.
		iModel=aModel;

		// Initialize all components - initializeComponents()
		initializeComponents();
		
		// Build all components on panel - buildOnPanel()
		buildOnPanel();
		
		// The listener is registered last so that no option change reaches a half-built panel.
		ColorPanelListener listener=new ColorPanelListener();
		iModel.addOptionChangeListener(listener);
	}

	
	private void initializeComponents()
	{
		iSNModel=new SN_TModel();
		iSNTemplate=new T_TName();

		iParameterManager=new TGC_TParameterManager();
		
		// General Group
		TGC_TParameterGroup group=new TGC_TParameterGroup(true);
		// The checkbox edits the Boolean option EmulationProof, and that option switches the panel
		// between its two layouts.
		String label=Loc.translate("ie.color.label.emulationProof");
		iEmulationProofCheckbox=new TGC_TCheckBox(iModel,label,"EmulationProof");
		iEmulationProofCheckbox.setAllowPublicParameterSupport(false);
		iEmulationProofContainer=new TGC_TParameterContainer(group,iEmulationProofCheckbox,"", false);
		
		// Strategy Apply Group
		TGC_TParameterGroup applyGroup=new TGC_TParameterGroup(true);
		// Main strategy panel for the ColorStrategy option, built with its source profile row; it
		// shares applyGroup with the emulation panel.
		iStrategyPanel=new StrategyPanel("ColorStrategy", true,applyGroup);
		iColorManagementContainer=new TGC_TParameterContainer(group,iStrategyPanel, "",true);
		
		// Strategy Emulation Group
		iEmulationStrategyPanel=new EmulationStrategyPanel(applyGroup);
		iEmulationStrategyContainer=new TGC_TParameterContainer(group,iEmulationStrategyPanel, "", true);

		// Press settings labels
		GreyLabelPanel greyLabelPanel=new GreyLabelPanel(Loc.translate("ie.color.label.analogPress"));
		iAnalogPressLabel=new TGC_TParameterContainer(group,greyLabelPanel,"",true);
		greyLabelPanel=new GreyLabelPanel(Loc.translate("ie.color.label.digitalPress"));
		iDigitalPressLabel=new TGC_TParameterContainer(group,greyLabelPanel,"",true);
		greyLabelPanel=new GreyLabelPanel(Loc.translate("ie.color.label.proofer"));
		iProoferLabel=new TGC_TParameterContainer(group,greyLabelPanel,"",true);
		
		// Parameter Revealer for Emulation
		TGC_TParameterRevealer styleRevealer=new TGC_TParameterRevealer(iModel,"EmulationProof",true);
		iParameterManager.addRevealer(iEmulationStrategyPanel,styleRevealer);
		iParameterManager.addRevealer(iDigitalPressLabel,styleRevealer);
		
		// OuputIntent Mismatch 
		String displayName = Loc.translate("ie.color.label.outputIntentMismatchCheck");
		// Template checkboxes store their value as a string option and share iSNModel, so they can
		// hold smart names as well as true or false.
		iOutputIntentMismatchCheckbox=new TGC_TTemplateCheckBox(iModel,"CheckOutputIntentMismatch",displayName,iSNModel);
		iOutputIntentMismatchContainer=new TGC_TParameterContainer(group,iOutputIntentMismatchCheckbox, "", true);
		
		// TooManyInks Check
		displayName = Loc.translate("ie.color.label.tooManyInksCheck");
		iTooManyInksCheckbox = new TGC_TTemplateCheckBox(iModel,"CheckTooManyInks",displayName,iSNModel);
		iTooManyInksCheckbox.setMultiLineToolTipText(Loc.translate("ie.color.label.tooManyInksTooltip"));
		iTooManyInksContainer=new TGC_TParameterContainer(group,iTooManyInksCheckbox, "", true);
	}

	
	private void buildOnPanel()
	{
		// Layout
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10,20,10,20));
		// The rows stack top to bottom in the order they are added below.
		setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));

		// The layout runs: emulation checkbox, separator, analog caption, emulation strategies,
		// digital caption, main strategies, proofer caption, separator, check options. The
		// strategy panels themselves are added, not their containers.
		add(iEmulationProofContainer);
		add(TGC_TParameterSeparator.createGradientSeparator());
		add(iAnalogPressLabel);
		add(iEmulationStrategyPanel);
		add(iDigitalPressLabel);
		add(iStrategyPanel);
		add(iProoferLabel);
		add(TGC_TParameterSeparator.createGradientSeparator());
		add(iOutputIntentMismatchContainer);
		add(iTooManyInksContainer);
		
	}
	
	public void update()
	{
		// On the first call only, the model's template names are pushed into the shared smart-name
		// model and into both strategy combos, and the emulation defaults are filled in.
		if (!initialized) {
			iSNTemplate=iModel.getTemplateNames();
			iSNModel.SetURLAllowed(false);
			iSNModel.SetTName(iSNTemplate);
			iStrategyPanel.setSNTemplate(iSNTemplate);
			iEmulationStrategyPanel.setSNTemplate(iSNTemplate);
			initializeEmulationSettings();
			initialized = true;
		}
		
		Boolean colorEmulation=(Boolean)iModel.getOption("EmulationProof");
		// Unboxing needs EmulationProof to be set; on the first call initializeEmulationSettings
		// has just stored false if it was null.
		iStrategyPanel.showSourceProfile(colorEmulation==false);
		
		//init the check options
		if(StringUtils.isEmpty((String)iModel.getOption("CheckOutputIntentMismatch"))) {
			iModel.setOption("CheckOutputIntentMismatch", "false");
		}
		if(StringUtils.isEmpty((String)iModel.getOption("CheckTooManyInks"))) {
			iModel.setOption("CheckTooManyInks", "false");
		}

		// Refresh order: the emulation panel and the main strategy panel rebuild their lists
		// first, and the parameter manager then applies the revealer to the new option values.
		iEmulationProofCheckbox.update();
		iEmulationStrategyPanel.update();
		iStrategyPanel.update();
		iParameterManager.update();
		
		iOutputIntentMismatchCheckbox.update();
		iTooManyInksCheckbox.update();
		
	}
	
	/**
	 * Fills defaults only for missing values: EmulationProof becomes false when null, and
	 * EmulationColorStrategy becomes "linear" when null or empty.
	 */
	private void initializeEmulationSettings()
	{
		if ((Boolean)iModel.getOption("EmulationProof")==null) {
			iModel.setOption("EmulationProof", false);
		}
		if (StringUtils.isEmpty((String)iModel.getOption("EmulationColorStrategy"))) {
			iModel.setOption("EmulationColorStrategy","linear");
		}
	}
	
	/**
	 * Called when EmulationProof changes. With emulation on, the main panel hides its custom entry
	 * and source row, rebuilds, and the emulation strategy is reset to the first one available.
	 * With emulation off, only the main profiles are recomputed.
	 */
	private void updateEmulationProof()
	{
		Boolean colorEmulation=(Boolean)iModel.getOption("EmulationProof");
		// showCustomStrategy already calls updateStrategies, so the list is rebuilt here before
		// the extra iStrategyPanel.update() in the emulation branch.
		iStrategyPanel.showCustomStrategy(colorEmulation==false);
		iStrategyPanel.showSourceProfile(colorEmulation==false);
		if (colorEmulation) {
			iStrategyPanel.update();
			iEmulationStrategyPanel.initializeEmulationStrategy();
		} else {
			iStrategyPanel.setProfiles();
		}
		// Runs last so that the emulation panel and digital caption show or hide according to the
		// new EmulationProof value.
		iParameterManager.update();
	}

	private class ColorPanelListener implements TGF_IOptionChangeListener 
	{
		public void optionChange(TGF_TOptionChangeEvent aEvent)
		{
			String optionName=aEvent.getOptionName();
			// Only EmulationProof is handled here; each strategy panel listens for its own
			// options.
			if (optionName.equals("EmulationProof")) {
				updateEmulationProof();
			}
		}
	}
	
	/**
	 * Strategy selector bound to the option named iOptionName, with read-only source and
	 * destination profile labels and a custom details row. The details row is revealed when the
	 * option equals CMSUtils.sCustom and is also shown for templated values.
	 */
	protected class StrategyPanel extends ArrowBackgroundPanel
	{
		private static final long serialVersionUID = 1L;
			
		protected String  								iOptionName;
		private boolean									iShowSourceProfile;
		protected boolean								iShowCustomStrategy;
		
		protected TGC_TSmartCombo						iStrategyCombo;
		private TGC_TParameterContainer					iStrategyComboContainer;
		
		private TGC_TParameterContainer					iSourceProfileContainer;
		protected TGC_TParameterContainer				iDestinationProfileContainer;
		private TGC_TParameterContainer					iProfileContainer;
		
		private SN_TLabel								iSourceProfile;
		private SN_TLabel								iDestinationProfile;
		private IEPrf_ColorStrategyDetailsLabel			iCustomStrategyLabel;
		private TGC_TParameterContainer					iCustomStrategyContainer;
		protected TGC_TParameterManager					iColorStrategyManager;
		/**
		 * Strategy value before the latest change; it is passed to the custom details panel as its
		 * starting point when the user picks custom.
		 */
		private String									iLastStrategy;
		
		public StrategyPanel(String aOptionName, boolean showSourceProfile, TGC_TParameterGroup aPublicParameterGroup)
		{
			super();
			iOptionName=aOptionName;
			iShowSourceProfile=showSourceProfile;
			iShowCustomStrategy=true;

			initializeComponents(aPublicParameterGroup);
			buildPanel();			
			addListener();
		}

		/**
		 * The source container is created only when the panel is built with showSourceProfile
		 * true, so it is touched only under the flag.
		 */
		public void setEnabled(boolean enabled)
		{
			super.setEnabled(enabled);
			iStrategyCombo.setEnabled(enabled);
			iStrategyComboContainer.setEnabled(enabled);
			if (iShowSourceProfile) iSourceProfileContainer.setEnabled(enabled);
			iDestinationProfileContainer.setEnabled(enabled);
			iCustomStrategyContainer.setEnabled(enabled);
		}	

		/**
		 * When no custom entry is offered, the custom details row stays hidden even though the
		 * rest of the panel becomes visible.
		 */
		public void setVisible(boolean visible)
		{
			super.setVisible(visible);
			iStrategyComboContainer.setVisible(visible);
			iStrategyCombo.setVisible(visible);
			if (iShowSourceProfile) iSourceProfileContainer.setVisible(visible);
			iDestinationProfileContainer.setVisible(visible);
			if (iShowCustomStrategy) iCustomStrategyContainer.setVisible(visible);
			else iCustomStrategyContainer.setVisible(false);
		}

		/**
		 * Changes only the flag and the container's visibility; the container exists only if the
		 * panel was built with a source row.
		 */
		public void showSourceProfile(boolean showSourceProfile)
		{
			iShowSourceProfile=showSourceProfile;
			iSourceProfileContainer.setVisible(showSourceProfile);
		}
		
		/**
		 * Rebuilds the combo so the custom entry is added or removed. When custom is offered and
		 * the option holds a templated smart name, the details row is shown as well.
		 */
		public void showCustomStrategy(boolean showCustomStrategy)
		{
			iShowCustomStrategy=showCustomStrategy;			
			updateStrategies();
						
			if (iShowCustomStrategy) {
				Object colorStrategyObject=iModel.getOption(iOptionName);
				if (colorStrategyObject instanceof String && SmartName.ContainsTemplates((String)colorStrategyObject)) iCustomStrategyContainer.setVisible(true);
			}
		}
		
		private void initializeComponents(TGC_TParameterGroup aGroup)
		{		
			// Strategy combo
			String label=Loc.translate("ie.color.label.strategy") + ":";
			Vector data=new Vector();
			String[] displayNames=new String[0];
			// The combo starts with no choices; updateStrategies fills them in.
			iStrategyCombo=new TGC_TSmartCombo(iModel,iOptionName, data,displayNames,iSNTemplate);
			iStrategyCombo.setAutoCompleteAllowed(true);
			iStrategyComboContainer=new TGC_TParameterContainer(aGroup,iStrategyCombo, label, true);
			iStrategyComboContainer.getLabel().setLabelFor(iStrategyCombo);	//for accessibility
						
			// Source Profile
			if (iShowSourceProfile) {
	            iSourceProfile=new SN_TLabel(iSNModel);		            
	            iSourceProfileContainer=new TGC_TParameterContainer(aGroup,iSourceProfile, Loc.translate("ie.color.label.sourceprofile") + ":", true);
			}
            
            // Destination Profile            
            iDestinationProfile=new SN_TLabel(iSNModel);
            iDestinationProfileContainer=new TGC_TParameterContainer(aGroup,iDestinationProfile, Loc.translate("ie.color.label.destinationprofile") + ":", true);
			
            // Custom details panel
            iCustomStrategyLabel=new IEPrf_ColorStrategyDetailsLabel(iModel);
            iCustomStrategyContainer=new TGC_TParameterContainer(aGroup, iCustomStrategyLabel, "", false);
            iColorStrategyManager=new TGC_TParameterManager();
    		// Shows the custom details row only while the option equals CMSUtils.sCustom;
    		// iColorStrategyManager.update() applies this.
    		TGC_TParameterRevealer styleRevealer=new TGC_TParameterRevealer(iModel,iOptionName,CMSUtils.sCustom);
    		iColorStrategyManager.addRevealer(iCustomStrategyContainer,styleRevealer);	
		}

		private void buildPanel()
		{
			setOpaque(false);
			setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
			setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			
			// Rows: strategy combo, source profile, destination profile, custom details.
			add(iStrategyComboContainer);
			add(iSourceProfileContainer);
			add(iDestinationProfileContainer);	
			add(iCustomStrategyContainer);
		}
		
		/**
		 * This method is called from the constructor, and EmulationStrategyPanel overrides it, so
		 * each panel registers only its own listener and not StrategyPanelListener.
		 */
		protected void addListener()
		{
			StrategyPanelListener listener=new StrategyPanelListener();
			iModel.addOptionChangeListener(listener);
		}
		
		public void update()
		{
			// Records the current value as the last strategy before the list rebuild, which may
			// replace it.
			iLastStrategy=(String)iModel.getOption(iOptionName);

			iCustomStrategyLabel.update();
			
			updateStrategies();
		}

		public void setSNTemplate(T_TName aTName)
		{
			iStrategyCombo.setSNTemplate(aTName);
		}

		/**
		 * Fills the profile labels in one of three ways. A custom strategy shows the model's
		 * SourceProfile and DestinationProfile. A templated strategy shows "---" in both. Any
		 * other strategy asks the CMS server for its output info.
		 */
		public void setProfiles()
		{
			CMS_TProxy cmsServer=Finder.getCMSServer();
			String strategy=(String)iModel.getOption(iOptionName);
			
			if (CMSUtils.isCustomStrategy(strategy)) {
				String sourceProfile=(String)iModel.getOption("SourceProfile");
				String destinationProfile=(String)iModel.getOption("DestinationProfile");
				iSourceProfile.setText(sourceProfile);
				iDestinationProfile.setText(destinationProfile);
			} else if (SmartName.ContainsTemplates(strategy))  {
				iSourceProfile.setText("---");
				iDestinationProfile.setText("---");
			} else {
				String sourceProfile=new String("---");
				String outputIntentProfile=null;
				try {
	                // Element 0 of the result is read as the source profile and element 4 as the
	                // output intent. Any exception leaves the values read so far, with "---" as
	                // the starting source.
	                Vector profiles=cmsServer.GetOutputInfoForStrategy(strategy);
					if (profiles!=null && !profiles.isEmpty()) {
	                    if (profiles.elementAt(0)!=null) {
	                        sourceProfile=profiles.elementAt(0).toString();
	                    }
	                    if (profiles.elementAt(4)!=null) {
	                        outputIntentProfile=profiles.elementAt(4).toString();
	                    }
	                }
	            } catch (Exception aException) {
	                // no output info for this strategy: keep the defaults
	            }
	            if (CMSUtils.isEmptyProfile(sourceProfile)) {
	                sourceProfile=new String("---");
	            }
				if (iShowSourceProfile) iSourceProfile.setText(sourceProfile);
                
				
                if (CMSUtils.isEmptyProfile(outputIntentProfile)) {
                	// With no output intent, the destination repeats the source: for example, info
                	// with source A and a null element 4 shows A in both labels.
                	iDestinationProfile.setText(sourceProfile);
                } else {
                	iDestinationProfile.setText(outputIntentProfile);
                }
			}
		} 		
		
		/**
		 * Rebuilds the combo choices from model.getColorStrategies() and corrects a selection that
		 * no longer fits. The shared flag makes nested calls return at once.
		 */
		public void updateStrategies()
		{   

			if (iColorStrategiesAreUpdating==false)
			{
				iColorStrategiesAreUpdating=true;

				String selectedColorStrategy=(String)iModel.getOption(iOptionName);
				Vector colorStrategies=iModel.getColorStrategies();
				Vector data=new Vector();
				String[] displayNames;

				if (iShowCustomStrategy) {
					// Two extra slots are reserved for the separator and the custom entry when
					// custom is offered.
					displayNames=new String[colorStrategies.size()+2];
				} else {
					displayNames=new String[colorStrategies.size()];
				}
				int index=0;

				for (String colorStrategy:(Vector<String>)colorStrategies) {
					data.add(colorStrategy);
					displayNames[index++]=colorStrategy;
				}

				if (iShowCustomStrategy) {
					if (!colorStrategies.isEmpty()) {
						// For example, strategies [A, B] give data [A, B, separator, custom] and
						// display names [A, B, null, custom label]; with an empty list no
						// separator is added.
						data.add(TGC_TComboBox.sSeparator);
						displayNames[index++]=null;
					}
					data.add(CMSUtils.sCustom);
					if (CMSUtils.isCustomStrategy(selectedColorStrategy)) {
						// The custom entry's label depends on whether custom is already the
						// current selection.
						displayNames[index++]=Loc.translate("ie.color.option.custom");
					} else {
						if (colorStrategies.isEmpty()) { //no Valid Strategies found
							// A real named strategy was selected but none is available. The option
							// is switched to custom, the profile and intent options get
							// placeholder texts, and iUpdate is false so the listener does not
							// open the custom panel.
							if (   CMSUtils.isEmptyStrategy (selectedColorStrategy)==false 
								&& SmartName.ContainsTemplates  (selectedColorStrategy)==false
								&& CMSUtils.isCustomStrategy    (selectedColorStrategy)==false
							) { //a color strategy was selected but none is available: switch to custom
								iUpdate=false;
								iModel.setOption(iOptionName,CMSUtils.sCustom);
								iLastStrategy="custom";
								iModel.setOption("SourceProfile",Loc.translate("ie.color.option.selectProfile"));
								iModel.setOption("DestinationProfile",Loc.translate("ie.color.option.selectProfile"));
								iModel.setOption("RenderingIntent",Loc.translate("ie.color.option.selectRenderingIntent"));
								iUpdate=true;
								Msg.warning(iStrategyCombo,Loc.translate("ie.color.warning.NoValidStrategyFound"));
							}
						}
						displayNames[index++]=Loc.translate("ie.color.option.createCustom");
					}
				} else {
					// When custom is not offered, a custom selection is replaced by the first
					// available strategy, or by an empty string if there is none, with a warning
					// either way.
					if (CMSUtils.isCustomStrategy(selectedColorStrategy)) {
						String defaultStrategyName="";
						if (colorStrategies.isEmpty()) { //no Valid Strategies found
							Msg.warning(iStrategyCombo,Loc.translate("ie.color.warning.CustomNotValidStrategy_empty"));
						} else {
							defaultStrategyName=(String)(colorStrategies).get(0);
							Msg.warning(iStrategyCombo,Loc.translate("ie.color.warning.CustomNotValidStrategy",defaultStrategyName));
						}
						iModel.setOption(iOptionName, defaultStrategyName);
					}
				}

				// Applies only to a plain named strategy that is not templated and not custom, and
				// only when the list is not empty; selectedColorStrategy still holds the value
				// read at the start.
				if (CMSUtils.isCustomStrategy(selectedColorStrategy)==false
						&& SmartName.ContainsTemplates  (selectedColorStrategy)==false
						&& colorStrategies.isEmpty()==false
				) {
					if (colorStrategies.contains(selectedColorStrategy) == false) { 
						//the selected color strategy is no longer available: fall back to the first one
						String lastStrategyName=(String)colorStrategies.get(0);

						// A former preview strategy falls back to the linear strategy when that is
						// in the list, and otherwise to the first entry.
						if (selectedColorStrategy!=null && selectedColorStrategy.equalsIgnoreCase(CMSUtils.sPreviewColorStrategy)) {
							//preview strategy was selected ==> prefer the linear strategy if available
							if (colorStrategies.contains(CMSUtils.sLinearColorStrategy)) {
								lastStrategyName=CMSUtils.sLinearColorStrategy;
							}
						}

						// The warning is shown only once the model reports it is ready; the option
						// is replaced either way.
						if (iModel.isReadyToShowWarnings()) 
						{
							Msg.warning(iStrategyCombo,Loc.translate("ie.color.warning.NotValidStrategy",selectedColorStrategy,lastStrategyName));
						}
						iModel.setOption(iOptionName, lastStrategyName);

					    // After the strategy changes, the DestinationProfile option is refreshed
					    // from the model.
					    String destinationProfileName=iModel.getDestinationProfile() ;
					    iModel.setOption("DestinationProfile", destinationProfileName);
					}
				}

				// Choices are set before update() so the combo can display the possibly corrected
				// option value.
				iStrategyCombo.setChoices(data,displayNames);
				iStrategyCombo.update();

				setProfiles();
				iColorStrategyManager.update();

				// Templated selections show the details row even though the revealer only matches
				// the custom value.
				if (SmartName.ContainsTemplates(selectedColorStrategy))
				{ 
					iCustomStrategyContainer.setVisible(true);
				}
				// The flag is cleared only at the end, after all setOption calls above have fired
				// their listeners.
				iColorStrategiesAreUpdating=false;
			}
		} 
		
		/**
		 * Reacts to the panel's own option, to profile changes and to file format options.
		 */
		private class StrategyPanelListener implements TGF_IOptionChangeListener
		{
			public void optionChange(TGF_TOptionChangeEvent aEvent)
			{
				String optionName = aEvent.getOptionName();
				if (optionName.equals(iOptionName)) {
					iStrategyCombo.update();
					setProfiles();
					iColorStrategyManager.update();
					
					String colorStrategy=(String)iModel.getOption(iOptionName);
					if (iShowCustomStrategy) {
						// When the user picks custom and iUpdate is true, the popup is closed and
						// the default custom panel opens, seeded with the previous strategy.
						if (CMSUtils.isCustomStrategy(colorStrategy) && iUpdate ==true)
                        {
							iStrategyCombo.getCombo().hidePopup();
							iCustomStrategyLabel.showDefaultPanel(iLastStrategy);
                        }
						else if (SmartName.ContainsTemplates(colorStrategy))
                        {
							iCustomStrategyContainer.setVisible(true);							
							// A templated strategy gets placeholder texts only for profile and
							// intent options that are null or empty, so existing values are kept.
							if (StringUtils.isEmpty((String)iModel.getOption("SourceProfile"))) {
		            			iModel.setOption("SourceProfile",Loc.translate("ie.color.option.selectProfile"));
		            		}
		            		if (StringUtils.isEmpty((String)iModel.getOption("DestinationProfile"))) {
		            			iModel.setOption("DestinationProfile",Loc.translate("ie.color.option.selectProfile"));
		            		}
		            		if (StringUtils.isEmpty((String)iModel.getOption("RenderingIntent"))) {
		            			iModel.setOption("RenderingIntent",Loc.translate("ie.color.option.selectRenderingIntent"));
		            		}
		            		iCustomStrategyLabel.update();							
		            	}					
					}
					// Updated after the branches above, so showDefaultPanel received the strategy
					// that was in effect before this change.
					iLastStrategy=colorStrategy;
				} else if (optionName.equals("SourceProfile")) {
					String sourceProfile=(String)iModel.getOption("SourceProfile");
					// The check reads the ColorStrategy option by name, not iOptionName. A label
					// is updated only for a non-empty profile while that strategy is not
					// templated.
					String strategy=(String)iModel.getOption("ColorStrategy");
					if (CMSUtils.isEmptyProfile(sourceProfile)==false && SmartName.ContainsTemplates(strategy)==false) {
						iSourceProfile.setText(sourceProfile);
					}
				} else if (optionName.equals("DestinationProfile")) {
					String destinationProfile=(String)iModel.getOption("DestinationProfile");
					String strategy=(String)iModel.getOption("ColorStrategy");
					if (CMSUtils.isEmptyProfile(destinationProfile)==false && SmartName.ContainsTemplates(strategy)==false) {
						iDestinationProfile.setText(destinationProfile);
					}
				} else if (optionName.equals("FileType")
						|| optionName.equals("Compression")
						|| optionName.equals("FileAssembly")) {
					// Changes to FileType, Compression or FileAssembly rebuild the list from the
					// model.
					updateStrategies();
				}
			}
		}
	}
	
	/**
	 * Strategy panel for EmulationColorStrategy. It has no custom entry, a relabelled combo and
	 * destination row, and its own list check that runs only while EmulationProof is on.
	 */
	private class EmulationStrategyPanel extends StrategyPanel
	{

		public EmulationStrategyPanel(TGC_TParameterGroup aGroup)
		{
			super("EmulationColorStrategy",true,aGroup);

			// Set after the super constructor has run with true; the list and visibility code
			// reads the flag later.
			iShowCustomStrategy=false;

		    iStrategyCombo.setDisplayName(Loc.translate("ie.color.label.emulationStrategy"));
		    iDestinationProfileContainer.getLabel().setText(Loc.translate("ie.color.label.emulationprofile") + ":");
		}
		
		/**
		 * Replaces the parent's update, so the custom details label and iLastStrategy are not
		 * refreshed for this panel.
		 */
		public void update()
		{
			updateEmulationStrategies();
		}
		
		private void updateEmulationStrategies()
		{			
			if (iColorStrategiesAreUpdating==false) {
				iColorStrategiesAreUpdating=true;
				
				String selectedColorStrategy=(String)iModel.getOption(iOptionName);
				
				// Get the available emulation strategies
				Vector possibleStrategies=updateEmulationStrategiesList();
	
				// If no emulation strategy has been defined then use the first available one
				if (StringUtils.isEmpty(selectedColorStrategy)) {
					// An empty selection silently takes the first available strategy; with none
					// available it stays empty.
					if (!possibleStrategies.isEmpty()) iModel.setOption(iOptionName,possibleStrategies.get(0));
				} 
				// if there is already one
				else {
					// we will check it only if visible !
					if (isEmulationVisible()) {
						// if not smartname
						if (SmartName.ContainsTemplates(selectedColorStrategy)==false) {
							// no possible color strategy set empty string in the model
							//---------------------------------------------------------
							if (possibleStrategies.isEmpty()) {
								Msg.warning(iStrategyCombo,Loc.translate("ie.color.warning.NoValidEmulationStrategyFound"));
								iModel.setOption(iOptionName, "");
							} 
							// check if previous strategy is in the list 
							// if Not -> set the first one and warning
							// otherwise -> nothing to do
							else {
								// A strategy that is missing from the list is replaced by the
								// first one, with a warning that names both.
								if (possibleStrategies.contains(selectedColorStrategy)==false) {
									String strategy=(String)possibleStrategies.get(0);
									Msg.warning(iStrategyCombo,Loc.translate("ie.color.warning.NotValidEmulationStrategy",selectedColorStrategy,strategy));												
									iModel.setOption(iOptionName, strategy);
								}
		
							}
						}
					}
				}
				
				iStrategyCombo.update();
				setProfiles();
				iColorStrategyManager.update();
				
				iColorStrategiesAreUpdating=false;
			}
		}
				
		/**
		 * The strategy names serve as both the values and the display names; the same vector is
		 * returned to the caller.
		 */
		private Vector<String> updateEmulationStrategiesList()
		{		
			Vector possibleStrategies=iModel.getEmulationColorStrategies();	
			Vector data=possibleStrategies;
			String[] displayNames=(String[]) data.toArray(new String[data.size()]);
			iStrategyCombo.setChoices(data,displayNames);
			
			return possibleStrategies;
		}

		private boolean isEmulationVisible()
		{
			boolean isEmulationProofChecked=false;
			Object colorManagementObject=iModel.getOption("EmulationProof");
			// A null or non-Boolean EmulationProof counts as unchecked.
			if (colorManagementObject instanceof Boolean) isEmulationProofChecked=((Boolean)colorManagementObject).booleanValue();
			return isEmulationProofChecked;
		}
		
		/**
		 * Discards any previous emulation choice and selects the first available strategy, or an
		 * empty string when there is none; this runs when EmulationProof is switched on.
		 */
		public void initializeEmulationStrategy()
		{
			Vector possibleStrategies=updateEmulationStrategiesList();
			String colorStrategy="";
			
			if (!possibleStrategies.isEmpty()) colorStrategy=(String)possibleStrategies.get(0);
			
			iModel.setOption(iOptionName,colorStrategy);
			iStrategyCombo.update();
			setProfiles();
		}
		
		protected void addListener()
		{
			EmulationStrategyPanelListener listener=new EmulationStrategyPanelListener();			
			iModel.addOptionChangeListener(listener);
		}
		
		private class EmulationStrategyPanelListener implements TGF_IOptionChangeListener
		{
			public void optionChange(TGF_TOptionChangeEvent aEvent)
			{
				String optionName = aEvent.getOptionName();
				// A change to ColorStrategy while emulation is on re-checks the emulation list; a
				// change to this panel's own option only recomputes the profiles.
				if (optionName.equals("ColorStrategy") && isEmulationVisible()) updateEmulationStrategies();
				else if (optionName.equals(iOptionName)) setProfiles(); 
			}
		}
	}

	/**
	 * Caption bar: white centered text on a grey rounded background, with a vertical strut of
	 * sPadding pixels above and below.
	 */
	private class GreyLabelPanel extends JPanel
	{		
		private int sPadding=3;

		public GreyLabelPanel(String aLabel)
		{
			super();
			setLayout(new BorderLayout());
			setOpaque(true);
			setBackground(new Color(172,172,172));

			JLabel label=createWhiteLabel(aLabel);
			add(Box.createVerticalStrut(sPadding),BorderLayout.NORTH);
			add(label,BorderLayout.CENTER);
			add(Box.createVerticalStrut(sPadding),BorderLayout.SOUTH);
		}

		private JLabel createWhiteLabel(String aLabel)
		{
			JLabel result=new JLabel(aLabel);
			result.setHorizontalAlignment(SwingConstants.CENTER);
			result.setForeground(Color.WHITE);
			return result;
		}

		protected void paintComponent(Graphics graphics)
		{
			int panelWidth=getWidth();
			int panelHeight=getHeight();
			Graphics2D graphics2D=(Graphics2D)graphics;
			graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			int preferredHeight=getPreferredSize().height;
			// Both arc sizes equal the preferred height, so at that height the ends are drawn as
			// half circles.
			Dimension arcs=new Dimension(preferredHeight,preferredHeight);
			graphics2D.setColor(getBackground());
			graphics2D.fillRoundRect(0,0,panelWidth,panelHeight,arcs.width,arcs.height);
			graphics2D.setStroke(new BasicStroke());
		}
	}
	
	/**
	 * Background that draws a vertical column of circle images ending in an arrow at the bottom
	 * center; it draws nothing unless both images load.
	 */
	private class ArrowBackgroundPanel extends JPanel
	{
		private Image iCircle;
		private Image iArrow;
		private int iCircleHeight;
		private boolean iPaintArrow=false;
		
		public ArrowBackgroundPanel()
		{
			super();
			
			// Get the images from gui files
			BG_TImageIcon image = new BG_TImageIcon("flow_circle_grey");
			iCircle=image.getImage();
			iCircleHeight=image.getIconHeight();
			BG_TImageIcon arrowImage=new BG_TImageIcon("flow_arrow_grey");
			iArrow=arrowImage.getImage();
			
			// Paint only if both images are found
			iPaintArrow=image.isFound() && arrowImage.isFound();
		}
		
		/**
		 * With a panel height of 100, a circle height of 10 and an arrow height of 20, the loop
		 * draws circles at 0 to 60 and stops at 70. Since 100 >= 70+10+20-1, one more circle goes
		 * at 70, and the arrow at 80 fills the space to the bottom.
		 */
		protected void paintComponent(Graphics aGraphics)
		{
			super.paintComponent(aGraphics);
			if (iPaintArrow) {
				int panelWidth=getWidth();
				int circleX=panelWidth/2-iCircle.getWidth(null)/2;
				int panelHeight=getHeight();
				int arrowY=0;
				for (;arrowY<(panelHeight-(iArrow.getHeight(null)+iCircleHeight));arrowY+=iCircleHeight) {
					aGraphics.drawImage(iCircle,circleX,arrowY,null);
				}
				// The extra circle is drawn only if it fits above the arrow, with one pixel of
				// tolerance.
				if (panelHeight>=arrowY+iCircleHeight+iArrow.getHeight(null)-1) {
					aGraphics.drawImage(iCircle,circleX,arrowY,null);
				}
				int bottomArrowY=panelHeight-iArrow.getHeight(null);
				int arrowX=panelWidth/2-iArrow.getWidth(null)/2;
				aGraphics.drawImage(iArrow,arrowX,bottomArrowY,null);
			}
		}
	}
}
