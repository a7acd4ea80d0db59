/*
 * Post-RIP tab holding one HS_DotCleanUp sub-panel that is bound to the shared options model. The
 * smart-name model and template start empty, and the model's template names are loaded into the
 * smart-name model on the first update. Every update then refreshes the dot clean-up controls.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;

import javax.swing.BorderFactory;

public class HS_PostRipPanel extends BG_TPageBox{

	// Model
	private HS_OptionsModel iModel;
	private SN_TModel iSNModel;
	private T_TName iSNTemplate;
	
	// Sub-Panels
	private HS_DotCleanUp iDotCleanUp;
	
	// Simple Properties
	private boolean iInitialized = false;
		
	public HS_PostRipPanel(HS_OptionsModel model){
		this.iModel = model;
		initializeComponents();
		buildOnPanel();
	}
	
	private void initializeComponents(){		
		iSNModel = new SN_TModel();
		iSNTemplate = new T_TName();
		
		TGC_TParameterGroup group = new TGC_TParameterGroup(true);
		iDotCleanUp = new HS_DotCleanUp(iModel,iSNModel,iSNTemplate,group);		
	}
	
	private void buildOnPanel(){
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10,20,10,20));
		add(iDotCleanUp);
	}

	public void update(){
		// Smartnames
		if (!iInitialized) {
			iSNTemplate = iModel.getTemplateNames();
			iSNModel.SetTName(iSNTemplate);
			iInitialized = true; 
		}
		iDotCleanUp.update();
	}
}
