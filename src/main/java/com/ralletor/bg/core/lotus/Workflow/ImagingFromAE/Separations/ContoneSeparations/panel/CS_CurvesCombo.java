package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterValueAction;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.JPopupMenu;

/**
 * ContoneSeparations smart combo to enable removal and editing the smartnames
 */
public class CS_CurvesCombo extends TGC_TSmartCombo 
{
	private static final long serialVersionUID = 1L;
	//Model 
	private CS_OptionsModel iCurvesModel;
	private String iOption;
	// Only retrieve the TemplateNames once, with a local copy
	private T_TName iSNTemplate;
	private boolean iShowPressSyncStrategies = false;
	
	/**
	 * Constructor
	 * @param aModel, the model that holds the properties
	 * @param aOptionName, the option of which the value will be shown in this component
	 * @param aDataValues, the initial data values
	 * @param aViewValues, the initial view values
	 * @param aSNTemplate, the TemplateNames
	 * @param aShowPressSyncStrategies, whether pressSync strategies are included in the choices
	 */
	public CS_CurvesCombo(TGF_IOptions aModel, String aOptionName, Vector<String> aDataValues, String[] aViewValues, T_TName aSNTemplate, boolean aShowPressSyncStrategies) 
	{
		super(aModel, aOptionName, aDataValues, aViewValues, aSNTemplate);
		
		// aModel must be a CS_OptionsModel, or this cast throws ClassCastException.
		iCurvesModel = (CS_OptionsModel)aModel;
		iOption = aOptionName;
		iShowPressSyncStrategies = aShowPressSyncStrategies;

		JPopupMenu lPopup = new JPopupMenu();
		lPopup.insert(new TGFS_TCopyParameterValueAction(iCurvesModel, iOption), 0);
		this.setComponentPopupMenu(lPopup);
		
		//Combo size, prototype value
		this.setColumns(10);
		// A prototype value fixes the combo width regardless of how long the curve names are.
		this.getCombo().setPrototypeDisplayValue("min_width");
	}
	
	/**
	 * SNTemplate setter, also calls "setSNTemplate" in parent class
	 * @param aSNTemplate
	 */
	@Override
	public void setSNTemplate(T_TName aSNTemplate)
	{
		iSNTemplate = aSNTemplate;
		super.setSNTemplate(iSNTemplate);
	}
	
	@SuppressWarnings("unchecked")
	public void update(int aType, int aUnknownIndex, boolean aPlaceholder) 
	{
		String[] lChoices;
		
		//Depending on selected type, another choices component is picked
		
		if (aType == 1)
		{
			//Pick singleCurves
			lChoices = iCurvesModel.getSingleCurves().clone();
		}
		else if (aType == 2)
		{
			//Pick curvestrategies
			lChoices = iCurvesModel.getCurveStrategies(iShowPressSyncStrategies).clone();
		}
		else if (aType == aUnknownIndex)
		{
			//unknown
			lChoices = iCurvesModel.getAllCurves(iShowPressSyncStrategies).clone();
		}
		else
		{
			lChoices = new String[] {};
			
			// Type 0 clears the option. Type 3 with pressSync stores the pressSync curve name.
			if(aType == 3 && aType != aUnknownIndex)
				iCurvesModel.setOption(iOption, CS_ExceptionsPanel.sPressSyncCurve);
			else
				iCurvesModel.setOption(iOption, "");
		}
		
		//create vector of option strings
		Vector<String> lDataValues = new Vector<String>(Arrays.asList(lChoices));
		// Read after any setOption above, so it reflects the cleared or pressSync value.
		String lCurrent = (String) iCurvesModel.getOption(iOption);
		getCombo().SetChoices(lDataValues, lChoices);
		
		//Set the view value if valid
		if (!SmartName.ContainsTemplates(lCurrent))
		{
			//If after setting new choices, viewed value is null 
			if (!CS_SeparationsPanel.comboboxContains(this, lCurrent))
			{
				// An empty value with placeholder enabled stays empty so the placeholder shows.
				// Any other unmatched value is replaced by the first choice.
				if (!lCurrent.isEmpty() || !aPlaceholder)
				{
					String lFirstCurve = (String) getCombo().getItemAt(0);
					// No choices at all keeps the pressSync curve name and clears anything else.
					if (lFirstCurve == null)
					{
						// If current value is the pressSync curve, keep it
						if (lCurrent.equalsIgnoreCase(CS_ExceptionsPanel.sPressSyncCurve))
							lFirstCurve = CS_ExceptionsPanel.sPressSyncCurve;
						else
							lFirstCurve = "";
					}
					else 
					{
						//Warn the user if the current curve is not one of the known curves
						if (!lCurrent.isEmpty())
						{
							Vector<String> lAvailableCurves = new Vector<String>(Arrays.asList(iCurvesModel.getAllCurves(iShowPressSyncStrategies)));
							// A warning appears only for names unknown among all curves. A known
							// curve of another type is switched silently.
							if(!lAvailableCurves.contains(lCurrent))
							{
								Msg.warning(this, Loc.translate("ie.separations.warning.NotValidCurve", lCurrent, lFirstCurve));
							}
						}
					}
					iCurvesModel.setOption(iOption, lFirstCurve);
				}
			}
		}
		// Refreshes the displayed value from the model after the choices and option changed.
		update();
	}
	
	/**
	 * @return a String[] containing all possible curves and strategies
	 */
	public String[] getAllCurvesAndStrategies() 
	{
		return iCurvesModel.getAllCurves(iShowPressSyncStrategies);
	}

	protected TGC_TSmartCombo createEditorComponent(TGF_IOptions aModel, TGC_TSmartCombo aCurrentComponent) 
	{
		//Make sure this method is only called from superclass TGC_TSmartCombo when editor remove/edit is called
		//This method is made protected instead of private so this validation is possible
		if (!getClass().equals(CS_CurvesCombo.class))
		{
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());
		}
		
		String[] choices = ((CS_CurvesCombo) aCurrentComponent).getAllCurvesAndStrategies();
		Vector<String> dataValues = new Vector<String>(Arrays.asList(choices));

		//None view choice is the same as empty option, it replaces none value when editing the ics, but (none) should be used in the combo
		Vector<String> viewValues = new Vector<String>(Arrays.asList(choices));
		// For choices {"a.dgc"}, data becomes {"", "a.dgc"} and view becomes {translated none,
		// "a.dgc"}. Empty data stands for none.
		viewValues.insertElementAt(Loc.translate("ie.separations.option.none"), 0);
		choices = viewValues.toArray(new String[viewValues.size()]);
		//But data values have to be empty
		dataValues.insertElementAt("", 0);
		
		//Create the TSmartCombo with the new SNTemplate to override old value
		TGC_TSmartCombo editorCombo = new TGC_TSmartCombo(aModel, aCurrentComponent.getOptionName(), dataValues, choices, iSNTemplate);
		// The editor keeps the current component's editability.
		editorCombo.setEditable(aCurrentComponent.isEditable());
		return editorCombo;
	}
}
