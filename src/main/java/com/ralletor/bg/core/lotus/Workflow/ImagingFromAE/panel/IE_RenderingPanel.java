/*
 * Builds a vertically stacked Swing panel of rendering options (a resolution field, a centerscan
 * checkbox, an identical one-up combo and advanced settings), each bound to a named option in a
 * shared IE_OptionsModel. The constructor registers a model listener, creates the widgets with
 * empty placeholder templates, then adds them to the panel in a fixed order. The panel reflects
 * the model only after update() is called: it fills missing defaults, on its first call swaps in
 * the model's real template names, and then refreshes the widgets. Model events for "FileType" or
 * a printing-condition change re-run the logic that enables or locks the resolution field.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel.HS_OptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class IE_RenderingPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared options model. Every widget reads and writes its option through it, and the listener
	 * registered in the constructor watches it.
	 */
	private IE_OptionsModel iModel;
	/**
	 * Starts as an empty T_TName so the widgets can be built before update() replaces it with the
	 * model's template names.
	 */
	protected T_TName iSNTemplate ;
	protected T_TName iSNTemplateForFileName ;
	protected SN_TModel iSNModel;
	
	/**
	 * Prefix for the translation keys of combo choices, e.g. "ie.rendering.option.on".
	 */
	protected static String sBaseRenderingOption = "ie.rendering.option.";
	/**
	 * These defaults are overwritten in initializeComponents from the current user's preferences.
	 */
	private String iPreferredResolutionUnit = "ppi";
	private Integer iPreferredPrecision = 3;
	
	private TGC_TFormattedTemplateTextField iResolution;
	protected TGC_TParameterContainer	iResolutionContainer;	
	
	protected TGC_TTemplateCheckBox  iCenterscanCheckBox;
	protected TGC_TParameterContainer iCenterscanContainer;
	
	private TGC_TSmartCombo iIdenticalOneUpCombo;
	protected TGC_TParameterContainer iIdenticalOneUpContainer;
	
	protected IE_AdvancedRenderingSettings iAdvancedSettings;
	protected TGC_TParameterContainer	iAdvancedSettingsContainer;
	
	/**
	 * Guards the one-time setup block in update().
	 */
	private boolean initialized= false;
	protected TGC_TParameterGroup	iLayout;
	
	
	public IE_RenderingPanel(IE_OptionsModel model) 
	{
		iModel = model;
		
		RenderingPanelListener listener = new RenderingPanelListener();
		iModel.addOptionChangeListener(listener);
		
		// initializeComponents must run first, because buildOnPanel adds the containers it
		// creates.
		initializeComponents();
		buildOnPanel();
	}
	
	/**
	 * Merges the value lists of every key into one list with no duplicates, in the order the
	 * Hashtable yields its keys. For example, {A:[x,y], B:[y,z]} gives x, y and z once each. A
	 * null table gives an empty list.
	 */
	protected Vector<String> getValuesForAllKeys(Hashtable<String,Vector<String>> sourceTable) 
	{
		Vector<String> valueList = new Vector<String>();
		
		if(sourceTable != null)
		{
			Iterator<String> keyIterator = sourceTable.keySet().iterator();
			
			while(keyIterator.hasNext())
			{
				Vector<String> vector=sourceTable.get(keyIterator.next());
				
				for (String value : vector)
					if (!valueList.contains(value))
						valueList.add(value);
			}
		}
		return valueList;
	}
	
	/**
	 * Tries the upper-cased key, then the upper-cased key and reverse key joined by a space; e.g.
	 * "cw"/"ccw" tries "CW", then "CW CCW". Returns null for a null table or when neither key is
	 * found; otherwise it returns the table's own vector.
	 */
	protected Vector<String> getValuesForKeys(Hashtable<String,Vector<String>> sourceTable, String key, String reverseKey) 
	{
		Vector<String> valueList = null;
		
		if(sourceTable != null)
		{
			valueList = sourceTable.get(key.toUpperCase());
			
			if (valueList == null)
				valueList = sourceTable.get(key.toUpperCase() + " " + reverseKey.toUpperCase());
		}
		return valueList;
	}
	
	private void initializeComponents() 
	{
		// One group is passed to every container created below, so they share it.
		iLayout = new TGC_TParameterGroup(true);
		
		iSNTemplate = new T_TName() ;
		iSNTemplateForFileName = new T_TName() ;
		iSNModel = new SN_TModel();
		
		PL_TPreferenceModel prefs = PL_TPreferenceModel.getInstance();
		// Precision comes from the "DIST_PREC" preference and the unit from "RESOLUTION_UNIT",
		// both read for the current user.
		iPreferredPrecision = ((Integer)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
		iPreferredResolutionUnit = (String)prefs.GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");
		
		//resolution
		String resolutionLabel = Loc.translate("ie.rendering.label.resolution") + ":" ;
		
		// Values are kept in ppi and shown in the preferred unit, bounded 1 to 25400. With
		// precision 3, a value such as 300.125 is accepted.
		SN_TUnitFormat resolutionFormat = new SN_TUnitFormat("ppi", iPreferredResolutionUnit, Loc.translate("tgc.units." + iPreferredResolutionUnit));
		resolutionFormat.setMinimumValue(1);
		resolutionFormat.setMaximumValue(25400);
		resolutionFormat.setMaximumFractionDigits(iPreferredPrecision);
		
		iResolution = new TGC_TFormattedTemplateTextField(iModel, "Resolution", iSNModel);
		iResolution.setFormat(resolutionFormat);
		iResolution.setAllowEmpty(false);
		
		AT_TUnitType type = new AT_TUnitType(AT_TUnitType.Unit.PPI, true);
		iResolution.setTypeInfo(type);
		
		// The container shows the label beside the field; setLabelFor ties the label to the field
		// itself.
		iResolutionContainer = new TGC_TParameterContainer(iLayout, iResolution, resolutionLabel, true);
		iResolutionContainer.getLabel().setLabelFor(iResolution);
		
		//centerscan
		iCenterscanCheckBox = new TGC_TTemplateCheckBox(iModel, "Centerscan", Loc.translate("ie.rendering.label.centerscan"), iSNModel);
		iCenterscanCheckBox.setMultiLineToolTipText(Loc.translate("ie.rendering.tooltip.centerscan"));
		
		iCenterscanContainer = new TGC_TParameterContainer(iLayout, iCenterscanCheckBox, "", true);
		
		//identical one-up
		String label = Loc.translate("ie.rendering.label.identicalOneUp") + ":";
		
		// The combo starts with no choices; setIdenticalOneUpChoices fills them on every update().
		Vector<String> keys = new Vector<String>();
		String[] labels 	= { };
		
		iIdenticalOneUpCombo = new TGC_TSmartCombo(iModel, "IdenticalOneUp", keys, labels, iSNTemplate);
		// The container holds the info pane, but its label is attached to the combo inside it.
		BG_TInfoPane oneUpInfoPane = new BG_TInfoPane(iIdenticalOneUpCombo, Loc.translate("ie.rendering.info.identicalOneUp"));
		
		iIdenticalOneUpContainer = new TGC_TParameterContainer(iLayout, oneUpInfoPane, label, true);
		iIdenticalOneUpContainer.getLabel().setLabelFor(iIdenticalOneUpCombo);
		
		// Advanced Settings
		iAdvancedSettings = new IE_AdvancedRenderingSettings(iModel, iSNTemplate);
		iAdvancedSettingsContainer = new TGC_TParameterContainer(iLayout, iAdvancedSettings,"",true);
	}
	
	private void buildOnPanel() 
	{
		this.setOpaque(false);
		
		// 10 pixels top and bottom, 20 pixels left and right.
		this.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		
		// PAGE_AXIS stacks the containers top to bottom in add order, with gradient separators
		// between the groups.
		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		this.add(iResolutionContainer);
		this.add(iCenterscanContainer);
		this.add(TGC_TParameterSeparator.createGradientSeparator());
		this.add(iIdenticalOneUpContainer);
		this.add(TGC_TParameterSeparator.createGradientSeparator());
		this.add(iAdvancedSettingsContainer);
	}

	public void update() 
	{
		// Defaults are set on every call and before the first-time block, so the combos never read
		// a missing option.
		setDefaultValues();
		
		if(!initialized)
		{
			// The file-name template is the model's keys plus the imaging resource definition; the
			// plain template is the model's own instance.
			iSNTemplateForFileName = buildTName(true);
			iSNTemplate = buildTName(false);
			// Replaces the empty placeholder created at construction, for the SN model and both
			// combo users below.
			iSNModel.SetTName(iSNTemplate);
			
			iIdenticalOneUpCombo.setSNTemplate(iSNTemplate);
			
			iAdvancedSettings.setSNTemplate(iSNTemplate);
			
			iModel.setCenterScanValue(this);
			
			String inputType = iModel.getInputType();
			
			// JDF input (compared case-insensitively) disables the identical one-up option.
			if ((inputType != null) && inputType.equalsIgnoreCase("JDF"))
				iIdenticalOneUpContainer.setEnabled(false);

			initialized = true;
		}
		
		// Widgets are refreshed from the model on every call, after any first-time setup.
		iCenterscanCheckBox.update();
		iIdenticalOneUpCombo.update();
		
		updateResolution();
	}
	
	private void setDefaultValues() 
	{
		// Only missing options are filled; existing values, including template values, are kept.
		if (iModel.getOption("Centerscan") == null )
			iModel.setOption("Centerscan", "false");
		
		if (iModel.getOption("IdenticalOneUp") == null )
			iModel.setOption("IdenticalOneUp", "off");
		
		setIdenticalOneUpChoices();
	}

	/**
	 * Rebuilds the three choices on/off/useFromFile on each call. For PDF PLA input with a known
	 * screen registration, the useFromFile label gets the on or off label appended in parentheses,
	 * e.g. "<useFromFile> (<on>)".
	 */
	private void setIdenticalOneUpChoices() 
	{
		String onLabel = Loc.translate(sBaseRenderingOption + "on");
		String offLabel = Loc.translate(sBaseRenderingOption + "off");
				
		Vector<String> identicalOneUpKeys = new Vector<String>();
		String[] identicalOneUpLabels 	= new String[3];
		
		identicalOneUpKeys.add("on");
		identicalOneUpLabels[0] = onLabel;
		
		identicalOneUpKeys.add("off");
		identicalOneUpLabels[1] = offLabel;
		
		identicalOneUpKeys.add("useFromFile");
		identicalOneUpLabels[2] = Loc.translate(sBaseRenderingOption + "useFromFile");
		
		if(iModel.isPDFPLA())
		{
			Boolean screenRegistration = iModel.getScreenRegistration();
			
			if(screenRegistration != null)
				identicalOneUpLabels[2] += " (" + (screenRegistration.booleanValue() ? onLabel : offLabel)+ ")";
		}
		
		iIdenticalOneUpCombo.setChoices(identicalOneUpKeys, identicalOneUpLabels);
	}

	private void updateResolution() 
	{
		// When the model reports PrintingCondition valid against sNoPrintingCondition, a plain
		// resolution is locked with a placeholder. A templated resolution is left as it was.
		if(iModel.isValidOption("PrintingCondition", HS_OptionsModel.sNoPrintingCondition, true))
		{
			String resolution = (String) iModel.getOption("Resolution");
			
			if(!SmartName.ContainsTemplates(resolution))
			{
				iResolution.setPlaceholderText(Loc.translate("ie.printingcondition.value"));
				iResolution.setEnabled(false);
			}
		}
		else
		{
			iResolution.setPlaceholderText("");
			iResolution.setEnabled(true);
		}
				

		// Refreshes the field whichever branch ran.
		iResolution.update();
	}
	
	/**
	 * With forFileName true, builds a new name from the model's keys and defines it from the
	 * config server tree "Resources/tname_imaging_v010/". Any exception there is swallowed,
	 * leaving a keys-only name. With false, it returns the model's own instance.
	 */
	private T_TName buildTName(boolean forFileName) 
	{
		T_TName tName = null;
		
		if(forFileName)
		{
			tName = new T_TName();
			tName.ImportKeys(iModel.getTemplateNames());
			
			try
			{
				tName.Define((BG_TTree) iModel.GetProxyProvider().GetConfigServerProxy().Get("Resources/tname_imaging_v010/"));
			}
			catch (Exception e) 
			{
			}
			
		}	
		else
		{
			tName = iModel.getTemplateNames();
		}
		
		return tName;
	}


	/**
	 * Reacts to "FileType" (matched case-sensitively) and to the printing-condition-changed option
	 * (matched case-insensitively). Both recompute the resolution field's state.
	 */
	private class RenderingPanelListener implements TGF_IOptionChangeListener
	{
		public void optionChange(TGF_TOptionChangeEvent event) 
		{
			String option = event.getOptionName();
			
			if(option.equals("FileType"))
				updateResolution();
			else if(option.equalsIgnoreCase(IE_OptionsModel.sPrintingConditionChangedOption))
				updateResolution();
		}
	}
}
