package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel.HS_OptionsModel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * CurvePanel contains a curve type combobox, a curve choices combobox and optionally the pressSync parameters
 */
public class CS_CurvePanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	//Model
	private CS_OptionsModel iModel;
	
	//Option represented by this panel
	private String iOption;
	
	//SN Model
	private SN_TModel iSNModel;
	
	//TemplateNames
	private T_TName iSNTemplate;

	//Type combo
	private BG_TComboBox iTypeCombo;
	
	//Curves combo
	private CS_CurvesCombo iChoicesCombo;

	//Pressync parameters
	private CS_PressSyncCurve iPressSyncCurve;

	//Type options
	private static String[] sTypeOptionsPlate = {"none", "singleCurve", "curveStrategy"};
	/**
	 * Type index order matters: 0 none, 1 singleCurve, 2 curveStrategy, 3 pressSync. update(),
	 * updateCurveChoices and CS_CurvesCombo.update select by these indices.
	 */
	private static String[] sTypeOptionsPress = {"none", "singleCurve", "curveStrategy", "pressSync"};

	//Choices for view combobox
	private Vector<String> iTypeViewOptions;
	/**
	 * Same entries plus a trailing "unknown", used only while the value contains templates.
	 */
	private Vector<String> iTypeSNViewOptions;
	
	//To prevent circular dependencies
	private boolean iIsUpdating = false;
	
	//Last selected type, for switching between them
	private int iLastTypeIndex = 0;
	/**
	 * Last value handled by the listener. Repeats of it, compared case-insensitively, are skipped.
	 */
	private String iLastChoice = "";

	private int iIndexOfUnknown = 0;

	//Show pressSync option
	private boolean iShowPressSync;
	
	//Panel containing the value cards: none, curve choices and pressSync parameters
	private JPanel iValuePanel;
	
	//Layout for the value panel
	private CardLayout iLayout;

	//Card names
	private static String sNone = "0";
	/**
	 * Card names of iValuePanel.
	 */
	private static String sCurve = "1";
	private static String sPressSync = "2";
	
	/**
	 * Constructor.
	 * 
	 * @param aModel, the model that holds the properties
	 * @param aOption, the option represented by this panel
	 * @param aSNModel, the SN model
	 * @param aSNTemplate, the TemplateNames
	 * @param aShowPressSync, whether the pressSync type is offered
	 */
	public CS_CurvePanel(CS_OptionsModel aModel, String aOption, SN_TModel aSNModel, T_TName aSNTemplate, boolean aShowPressSync)
	{
		iModel = aModel;
		iOption = aOption;
		iSNModel = aSNModel;
		iSNTemplate = aSNTemplate;
		iShowPressSync = aShowPressSync;
		
		initializeComponents();
		buildOnPanel();
		
		// Registered after the components exist, because the listener calls update().
		iModel.addOptionChangeListener(new CurvesPanelListener());
	}
	
	
	
	
	/**
	 * Initializes all the components
	 */
	private void initializeComponents()
	{
		
		//Layout
		iLayout = new CardLayout();
		
		//Type combo
		iTypeViewOptions = new Vector<String>();
		iTypeSNViewOptions = new Vector<String>();

		String[] lTypes = sTypeOptionsPlate;
		if(iShowPressSync) lTypes = sTypeOptionsPress;

		for (String lOption : lTypes) 
		{
			iTypeViewOptions.add(Loc.translate(CS_SeparationsPanel.sSeparationsBase + lOption));
			iTypeSNViewOptions.add(Loc.translate(CS_SeparationsPanel.sSeparationsBase + lOption));
		}
		iTypeSNViewOptions.add(Loc.translate(CS_SeparationsPanel.sSeparationsBase + "unknown"));
		// 3 without pressSync, 4 with it. Without pressSync, index 3 is therefore "unknown" and
		// not pressSync.
		iIndexOfUnknown = iTypeSNViewOptions.size()-1;
		iTypeCombo = new BG_TComboBox(iTypeViewOptions);
		//Maximum size to prevent too big tgcs
		iTypeCombo.setMaximumSize(iTypeCombo.getPreferredSize());
		
		iTypeCombo.addActionListener(new ActionListener() 
		{			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// update() changes the model and selection itself, which fires action events. The
				// flag stops those from rewriting the curve choices.
				if (!iIsUpdating)
					updateCurveChoices();
				
			}
		});
		
		//Curve choices combo, initially without choices
		iChoicesCombo = new CS_CurvesCombo(iModel, iOption, new Vector<String>(), new String[] {}, iSNTemplate, iShowPressSync);
		iChoicesCombo.setPlaceholderText(Loc.translate("ie.printingcondition.value"));
		iChoicesCombo.setVisible(false);
		
		if(iShowPressSync)
		{
			//PressSync curve parameters
			iPressSyncCurve = new CS_PressSyncCurve(iModel, iSNModel, iSNTemplate);
			iPressSyncCurve.setVisible(false);
		}
		
	}
	
	
	
	
	/**
	 * Builds the components on this panel
	 */
	private void buildOnPanel()
	{
		this.setOpaque(false);
		this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		JPanel lNullPanel = new JPanel();
		lNullPanel.setOpaque(false);
		
		iValuePanel = new JPanel();
		iValuePanel.setOpaque(false);
		iValuePanel.setLayout(iLayout);
		
		//None value
		iValuePanel.add(lNullPanel, sNone);
		iValuePanel.add(iChoicesCombo, sCurve);
		
		if(iShowPressSync)
			iValuePanel.add(iPressSyncCurve, sPressSync);
		
		this.add(iTypeCombo);
		this.add(Box.createHorizontalStrut(10));
		this.add(iValuePanel);
		// Starts on the empty card until update() reads the option.
		iLayout.show(iValuePanel, sNone);
	}

	
	/**
	 * Setting the displayname of the combocontainer is needed for referencing templates correctly
	 * @param aDisplayName
	 */
	public void setDisplayName(String aDisplayName)
	{
		iChoicesCombo.setDisplayName(aDisplayName);
	}
	
	/**
	 * Setter for SNTemplate
	 * @param aSNTemplate
	 */
	public void setSNTemplate(T_TName aSNTemplate)
	{
		iSNTemplate = aSNTemplate;
		iChoicesCombo.setSNTemplate(iSNTemplate);
		// Reloads the choices so they reflect the new template names.
		iChoicesCombo.update();
		if(iShowPressSync)
			iPressSyncCurve.setSNTemplate(iSNTemplate);
	}

	
	/**
	 * Setter for enabled
	 * @param aEnable
	 */
	@Override
	public void setEnabled(boolean aEnable)
	{
		iTypeCombo.setEnabled(aEnable);
		iChoicesCombo.setEnabled(aEnable);
		if(iShowPressSync)
			iPressSyncCurve.setEnabled(aEnable);
	}
	
	
	

	public boolean isPressSyncUsed()
	{
		boolean lPressSyncUsed = false;
		
		// Visibility of the pressSync card marks pressSync as the active type. Without pressSync
		// this is always false.
		if(iShowPressSync)
			lPressSyncUsed = iPressSyncCurve.isVisible();
		
		return lPressSyncUsed;
	}
	
	/**
	 * Update method
	 */
	public void update()
	{
		// The guard blocks re-entry from the listeners and the type combo's action events while
		// the selection is changed here.
		if (!iIsUpdating)
		{
			iIsUpdating = true;
			
			Object lOptionValue = iModel.getOption(iOption);
			
			if (lOptionValue instanceof String)
			{
				boolean lIsPressSyncCurve = false;
				boolean lPlaceholderEnabled = iModel.showPlaceholder(iOption);
				String lValue = (String) lOptionValue;
				
			
				// Template values cannot be typed by extension. The combo switches to the model
				// with "unknown" and shows the choices.
				if (SmartName.ContainsTemplates(lValue))
				{
					//The option contains templates: view the combobox
					
					//Set the combobox model to the one with unknown in it
					iTypeCombo.setModel(new DefaultComboBoxModel<String>(iTypeSNViewOptions));
					iTypeCombo.setSelectedIndex(iIndexOfUnknown);		
					iLayout.show(iValuePanel, sCurve);
					iLastTypeIndex = iIndexOfUnknown;
				}
				else
				{
					//The option does not contain templates: normal procedure
					iTypeCombo.setModel(new DefaultComboBoxModel<String>(iTypeViewOptions));
					
					// An empty value shows curveStrategy with the choices card when a placeholder
					// is allowed. Otherwise it shows none.
					if (lValue.equalsIgnoreCase(""))
					{
						if (lPlaceholderEnabled)
						{
							iTypeCombo.setSelectedIndex(2);
							iLastTypeIndex = 2;
							iLayout.show(iValuePanel, sCurve);
						}
						else
						{
							iTypeCombo.setSelectedIndex(0);
							iLastTypeIndex = 0;
							iLayout.show(iValuePanel, sNone);
						}
						
					}
					else
					{
						// The last dot part decides the type. "x.dgc" gives singleCurve (1), and
						// "x.other" gives curveStrategy (2). A value without a dot is none unless
						// it is "PressSyncCurve" and pressSync is offered.
						String[] lValueParts = lValue.split("\\.");
						if (lValueParts.length > 1)
						{
							//if dgc: index 1, otherwise index 2
							if (lValueParts[lValueParts.length-1].equalsIgnoreCase("dgc"))
							{
								iTypeCombo.setSelectedIndex(1);
								iLastTypeIndex = 1;
							}
							else
							{
								iTypeCombo.setSelectedIndex(2);
								iLastTypeIndex = 2;
							}
							iLayout.show(iValuePanel, sCurve);
						}
						else
						{
							//If pressSync and option is pressSyncCurve: index 3
							if (iShowPressSync && lValue.equalsIgnoreCase("PressSyncCurve"))
							{
								iTypeCombo.setSelectedIndex(3);
								iLastTypeIndex = 3;
								lIsPressSyncCurve = true;
							}
							else
							{
								//If none of these cases: set none
								iTypeCombo.setSelectedIndex(0);
								iLastTypeIndex = 0;
								iLayout.show(iValuePanel, sNone);
							}
							
						}
					}
				}
				
				if(lIsPressSyncCurve)
				{
					iLayout.show(iValuePanel, sPressSync);
					iPressSyncCurve.update();
				}
				else
				{
					//Only update choices if pressSync isn't visible
					iChoicesCombo.update(iLastTypeIndex, iIndexOfUnknown, lPlaceholderEnabled);
					
					// A value missing from the choices is forced only when the isValidOption check
					// passes. It becomes the value itself if overrule defaults are enabled,
					// otherwise empty.
					if (CS_SeparationsPanel.comboboxContains(iChoicesCombo, lValue))
					{			
						iChoicesCombo.getCombo().setSelectedItem(lValue);
					}
					else if (iModel.isValidOption("PrintingCondition", HS_OptionsModel.sNoPrintingCondition, true))
					{
						//take overrule value as default value
						if (Boolean.valueOf(iModel.overruleDefaultsEnabled(iOption)))
						{
							iChoicesCombo.getCombo().setSelectedItem(lValue);
						}
						else
						{
							iChoicesCombo.getCombo().setSelectedItem("");
						}
					}
				}
			}
			else
			{
				//Option not found
				iTypeCombo.setSelectedIndex(0);
				iLastTypeIndex = 0;
				iLayout.show(iValuePanel, sNone);
			}
			
			iIsUpdating = false;
		}
	}
	
	/*-----------------------------------------------------------------------------------
	 * 	LISTENER METHODS
	 * ---------------------------------------------------------------------------------*/
	
	/**
	 * Updates the curve choices combobox when another type is selected
	 */
	private void updateCurveChoices()
	{
		if(!iIsUpdating)
		{
			iIsUpdating = true;
			int lType = iTypeCombo.getSelectedIndex();
			
			// Reselecting the current type does nothing, so the chosen curve is kept.
			if (lType!=iLastTypeIndex)
			{
				// Leaving "unknown" swaps back to the model without it. The same index stays valid
				// because the leading entries are identical.
				if (lType != iIndexOfUnknown)
				{
					iTypeCombo.setModel(new DefaultComboBoxModel<String>(iTypeViewOptions));
					iTypeCombo.setSelectedIndex(lType);
				}
				
				// Placeholder is off here. For type 0 or pressSync, the combo rewrites the option
				// to "" or the pressSync curve.
				iChoicesCombo.update(lType, iIndexOfUnknown, false);
				
				if ((lType == 0))
				{
					iLayout.show(iValuePanel, sNone);
				}
				else if((lType == 3) && iShowPressSync)
				{
					iLayout.show(iValuePanel, sPressSync);
				}
				else
				{
					iLayout.show(iValuePanel, sCurve);
				}
				
				iLastTypeIndex = lType;
			}
			
			iIsUpdating = false;
		}
	}
	
	
	
	
	/*-----------------------------------------------------------------------------------
	 * 	INNER CLASSES
	 * ---------------------------------------------------------------------------------*/
	
	
	/**
	 * Listener to all option changes
	 */
	private class CurvesPanelListener implements TGF_IOptionChangeListener
	{
		public void optionChange(TGF_TOptionChangeEvent aOptionChangeEvent) 
		{	
			if(!iIsUpdating)
			{
				String lOptionName = aOptionChangeEvent.getOptionName();
				if (lOptionName.equalsIgnoreCase(iOption))
				{
					//"Value" changed
					String lNewValue = (String) iModel.getOption(iOption);
					
					if(lNewValue==null)
						lNewValue="";
					
					// Empty values and repeats of the last value are ignored.
					if (!lNewValue.equalsIgnoreCase(iLastChoice) && !lNewValue.equalsIgnoreCase(""))
					{
						update();
						iLastChoice = lNewValue;
						// After a none type, the remembered value is cleared so selecting the same
						// curve again still triggers update().
						if (iLastTypeIndex == 0)
							iLastChoice = "";
					}
				}
				else if (lOptionName.equalsIgnoreCase(IE_OptionsModel.sPrintingConditionChangedOption))
				{
					// A printing condition change refreshes the panel whatever the current value.
					update();
				}
			}
		}
	}
}
