/*
 * Builds the CIP3 rendering panel: a resolution field stored in ppi but shown in the user's
 * preferred unit and precision, a centerscan checkbox, an anti-aliasing combo and advanced
 * rendering settings, all bound to a CIP3_OptionsModel. The constructor registers a model listener
 * so changes to the "AntiAliasing" option refresh the combo, then creates and lays out the
 * controls. update() writes defaults, including the job size unit from preferences. On its first
 * call it also installs the model's template names and passes the panel to the model's centerscan
 * setter. Then it refreshes the resolution, centerscan and anti-aliasing controls.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.CIP3.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_AdvancedRenderingSettings;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_AntiAliasingCombo;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class CIP3_RenderingPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	private CIP3_OptionsModel iModel;
	private T_TName iSNTemplate;
	private SN_TModel iSNModel;
	/**
	 * Both defaults are replaced from user preferences in initializeComponents().
	 */
	private String iPreferredResolutionUnit="ppi";
	private Integer iPreferredPrecision=3;

	private TGC_TFormattedTemplateTextField  iResolution;
	private TGC_TParameterContainer          iResolutionContainer;
	private TGC_TTemplateCheckBox            iCenterscanCheckBox;
	protected TGC_TParameterContainer        iCenterscanContainer;
	private IE_AntiAliasingCombo			 iAntiAliasingCombo;
	protected IE_AdvancedRenderingSettings	 iAdvancedSettings;
	protected TGC_TParameterContainer        iAdvancedSettingsContainer;
    private boolean initialized = false;

    public CIP3_RenderingPanel(CIP3_OptionsModel anModel)
    {
		super();
		iModel = anModel;
		// The listener is held only by the model and lives as long as that registration.
		iModel.addOptionChangeListener(new RenderingPanelListener());
		initializeComponents();
		buildOnPanel();
	}
    
    private void initializeComponents()
    {
        TGC_TParameterGroup parameterGroup = new TGC_TParameterGroup(true);
        iSNModel=new SN_TModel();
        // Empty placeholder handed to the combo and advanced settings at construction; the first
        // update() replaces it.
        iSNTemplate=new T_TName();
        
	    PL_TPreferenceModel preferenceModel=PL_TPreferenceModel.getInstance();
        // The casts need DIST_PREC stored as an Integer and RESOLUTION_UNIT as a String; any other
        // type throws ClassCastException.
        iPreferredPrecision=(Integer)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");
        iPreferredResolutionUnit=(String)preferenceModel.GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");

        //Resolution
	    String resolutionText = Loc.translate("ie.rendering.label.resolution")+":";
        // Values are kept in ppi and displayed in the preferred unit. The format has limits of 1
        // and 300 and shows at most the preferred number of fraction digits, so a precision of 3
        // shows 72.125.
        SN_TUnitFormat format=new SN_TUnitFormat("ppi",iPreferredResolutionUnit,Loc.translate("tgc.units."+iPreferredResolutionUnit));
        format.setMinimumValue(1);
        format.setMaximumValue(300);
        format.setMaximumFractionDigits(iPreferredPrecision);
        iResolution=new TGC_TFormattedTemplateTextField(iModel, "Resolution", iSNModel);
        iResolution.setFormat(format);
		iResolution.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.PPI,true));
		iResolutionContainer=new TGC_TParameterContainer(parameterGroup, iResolution, resolutionText, true);
		iResolutionContainer.getLabel().setLabelFor(iResolution);

		//Centerscan Checkbox
	    String centerscanCheckBoxText = Loc.translate("ie.rendering.label.centerscan");
        iCenterscanCheckBox=new TGC_TTemplateCheckBox(iModel, "Centerscan", centerscanCheckBoxText, iSNModel);
        iCenterscanCheckBox.setMultiLineToolTipText(Loc.translate("ie.rendering.tooltip.centerscan"));
        // The container label is empty because the checkbox shows its own text.
        iCenterscanContainer=new TGC_TParameterContainer(parameterGroup, iCenterscanCheckBox, "", true);

		//Anti-Aliasing Combo
		iAntiAliasingCombo = new IE_AntiAliasingCombo(iModel,iSNTemplate,parameterGroup,8);
		
		//Advanced Settings
		iAdvancedSettings=new IE_AdvancedRenderingSettings(iModel,iSNTemplate);
        iAdvancedSettingsContainer=new TGC_TParameterContainer(parameterGroup, iAdvancedSettings, "", true);
    }
    
    private void buildOnPanel()
    {
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(10,20,10,20));
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(iResolutionContainer);
        add(iCenterscanContainer);
        // Adds a 10-pixel gap between the centerscan row and the anti-aliasing controls.
        add(Box.createVerticalStrut(10));
        add(iAntiAliasingCombo.getOptionContainer());
        add(TGC_TParameterSeparator.createGradientSeparator());
        add(iAdvancedSettingsContainer);
    }
    
    public void update()
    {
    	// Defaults come first so the refreshed controls read set options.
    	setDefaultValues();
    	if (!initialized)
    	{
            // With false, buildTName just returns the model's template names; the resource
            // template branch is not taken here.
            iSNTemplate = buildTName(false);
            iSNModel.SetTName(iSNTemplate);
            iAntiAliasingCombo.setSNTemplate(iSNTemplate);
            iAdvancedSettings.setSNTemplate(iSNTemplate);
            // Runs once, after the template names are installed, and passes this panel to the
            // model.
            iModel.setCenterScanValue(this);
            initialized = true;
    	}
    	iResolution.update();
    	iCenterscanCheckBox.update();
		iAntiAliasingCombo.update();

    }
    
    private void setDefaultValues()
    {
    	// Centerscan defaults to "false" only when missing, but JobSizeUnit is overwritten on
    	// every call with the user's distance unit preference.
    	if (iModel.getOption("Centerscan")==null)
    	{
    		iModel.setOption("Centerscan","false");
    	}
    	
        PL_TPreferenceModel pModel=PL_TPreferenceModel.getInstance();
        String jobSize_unit = (String)pModel.GetPreference(UserInfo.Who(), "DIST_UNIT");
    	iModel.setOption("JobSizeUnit",jobSize_unit);
    }

    /**
	 * Returns the model's template names; when asked, also defines the imaging resource template on top of them.
	 * @param iUseResourceTemplate whether to load the resource template from the config server
	 * @return T_TName
	 */
    private T_TName buildTName(boolean iUseResourceTemplate)
	{
		// Copies the model's keys into a fresh T_TName and defines the imaging resource tree from
		// the config server on top; any exception falls back to the model's names alone.
		if (iUseResourceTemplate)
		{
			T_TName tName = new T_TName();
			tName.ImportKeys(iModel.getTemplateNames());
			try
			{
				tName.Define((BG_TTree)iModel.GetProxyProvider().GetConfigServerProxy().Get("Resources/tname_imaging_v010/"));
			}
			catch (Exception e)
			{
				return iModel.getTemplateNames();
			}
			return tName;
		}
		else
		{
			return iModel.getTemplateNames();
		}
	}

	/**
	 * RenderingPanelListener to react to option change
	 */
	private class RenderingPanelListener implements TGF_IOptionChangeListener
	{
	    public RenderingPanelListener()
	    {
	    }
	    
	    public void optionChange(TGF_TOptionChangeEvent optionChangeEvent)
	    {
	        // Only changes to "AntiAliasing" refresh the combo; other option changes are ignored.
	        if ( optionChangeEvent.getOptionName().equals( "AntiAliasing" ) )
	        {
	        	iAntiAliasingCombo.update();
	        }
	    }
	}
}
