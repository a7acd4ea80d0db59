/*
 * Rendering tab for halftone separations, extending the separations rendering panel with an image
 * resampling combo and a resolution info pane, laid out in its own order. update turns LEN into
 * LENX or LLEN just as the output tab does, then runs the inherited update. On the first update it
 * also sets up the resampling combo, giving it the template and disabling it for JDF input. After
 * that it defaults SavePrintSimulations to "false" and refreshes the combo. A listener reruns
 * update on printing-condition-changed events.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel.IESep_RenderingPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_ResampleImagesCombo;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import org.apache.commons.lang.StringUtils;

public class HS_RenderingPanel extends IESep_RenderingPanel{

	private static final long serialVersionUID = 7376648763815971014L;
	
	// model
	private HS_OptionsModel iModel;
	
	// components
	private TGC_TParameterContainer iResolutionInfoContainer;
	private IE_ResampleImagesCombo iImageResamplingCombo;
	
	// simple
	private boolean iInitialized = false;
	
	public HS_RenderingPanel(HS_OptionsModel model){
		super(model);
		this.iModel = model;
		iModel.addOptionChangeListener(new RenderingPanelListener());
		initializeComponents();
		buildOnPanel();
	}

	private void initializeComponents(){
	
		// components
		iImageResamplingCombo = new IE_ResampleImagesCombo(iModel,iSNTemplate,iLayout);
	
		// The resolution info text is attached to the resampling combo rather than standing on its
		// own.
		BG_TInfoPane infoPane1 = new BG_TInfoPane(iImageResamplingCombo, Loc.translate("ie.rendering.info.resolution"));
		iResolutionInfoContainer = new TGC_TParameterContainer(iLayout,infoPane1,"",true);
	}

	private void buildOnPanel(){
		// Drops the base panel's layout so that only the containers below appear, in this order.
		removeAll();
		add(iResolutionContainer);
		add(iResolutionInfoContainer);
		add(iCenterscanContainer);		
		add(iImageResamplingCombo.getOptionContainer());
		
		add(TGC_TParameterSeparator.createGradientSeparator());
		add(iIdenticalOneUpContainer);
		add(TGC_TParameterSeparator.createGradientSeparator());
		add(iAdvancedSettingsContainer);		
	}
		
	@Override
	public void update(){
		// force a correct value for the file type
		String FileType = (String)iModel.getOption("FileType");
		// Example: "Len" becomes "LENX" with crystal screening and "LLEN" without. Both this tab
		// and the output tab apply the rule, so whichever updates first does the conversion.
		if (StringUtils.equalsIgnoreCase(FileType, "LEN")){
			if (iModel.crystalScreenUsed()){
				iModel.setOption("FileType", "LENX");
			}
			else{
				iModel.setOption("FileType", "LLEN");
			}
		}
		super.update();
		// Runs once. Resampling is disabled only when the input type equals "JDF" in any case; a
		// null type leaves it enabled, and nothing here enables it again.
		if (!iInitialized){
			iImageResamplingCombo.setSNTemplate(iSNTemplate);
			String inputType = iModel.getInputType();
			// image resampling is disabled for JDF input
			if (inputType != null && inputType.equalsIgnoreCase("JDF"))
				iImageResamplingCombo.setEnabled(false);
			iInitialized = true;
		}
		// Same default as the output tab, so the value is set whichever tab updates first.
		if (StringUtils.isEmpty((String)iModel.getOption("SavePrintSimulations"))) 
            iModel.setOption("SavePrintSimulations", "false");
		iImageResamplingCombo.update();
	}
	

	private class RenderingPanelListener implements TGF_IOptionChangeListener{
		public void optionChange(TGF_TOptionChangeEvent event) {
			if (event.getOptionName().equalsIgnoreCase(IE_OptionsModel.sPrintingConditionChangedOption))
				update();
		}
	}
}
