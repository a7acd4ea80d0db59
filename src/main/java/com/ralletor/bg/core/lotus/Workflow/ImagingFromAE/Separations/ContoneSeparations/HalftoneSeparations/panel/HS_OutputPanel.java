/*
 * Output tab for halftone separations, extending the separations output panel with a
 * SavePrintSimulations checkbox and laying out its containers in its own order. update first turns
 * a plain LEN file type into LENX or LLEN, depending on whether crystal screening is used, then
 * runs the inherited update, then defaults SavePrintSimulations to "false". A model listener
 * reruns update whenever the printing-condition-changed option fires.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel.IESep_OutputPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import javax.swing.Box;

import org.apache.commons.lang.StringUtils;

public class HS_OutputPanel extends IESep_OutputPanel {

	private static final long serialVersionUID = 7376648763815971014L;
	
	// model
	private HS_OptionsModel iModel;
	
	// sub panels
	private TGC_TTemplateCheckBox iSavePrintSimulations;
	private TGC_TParameterContainer iSavePrintSimulationsContainer;

	
	public HS_OutputPanel(HS_OptionsModel model){
		super(model);		
		this.iModel = model;
		iModel.addOptionChangeListener(new OutputPanelListener());
		initializeComponents();
		buildOnPanel();
	}

	
	private void initializeComponents(){
		iSavePrintSimulations = new TGC_TTemplateCheckBox(iModel, "SavePrintSimulations", Loc.translate("ie.output.label.savePrintSimulations"), iSNModel);
		iSavePrintSimulationsContainer = new TGC_TParameterContainer(iLayout,iSavePrintSimulations, "", true);
	}

	private void buildOnPanel(){
		// Clears whatever the base constructor added, so that only the containers listed below
		// appear, in this order.
		removeAll();
		add(iFileNameContainer);
		add(iFolderContainer);
		add(iOverwriteContainer);
		add(Box.createVerticalStrut(5));
		add(iFileTypeContainer);
		add(iFileAssemblyContainer);
		add(iOutputTypeContainer);
		add(iCompressionContainer);
		add(iSavePrintSimulationsContainer);
		add(iPrepareForViewingContainer);
	}
	
	public void update(){
		// replace the plain LEN file type depending on crystal screening
		if (StringUtils.equalsIgnoreCase((String)iModel.getOption("FileType"), "LEN")){
			if (iModel.crystalScreenUsed()){
				iModel.setOption("FileType", "LENX");
			}
			else{
				iModel.setOption("FileType", "LLEN");
			}
		}
		super.update();
		// A null or empty value becomes "false" so the checkbox update always finds a boolean
		// string; a non-String value would fail the cast.
		if (StringUtils.isEmpty((String)iModel.getOption("SavePrintSimulations"))) 
	            iModel.setOption("SavePrintSimulations", "false");	
		iSavePrintSimulations.update();
	}
	
	private class OutputPanelListener implements TGF_IOptionChangeListener{
		public void optionChange(TGF_TOptionChangeEvent event) {
			// The option name is compared without regard to case.
			if (event.getOptionName().equalsIgnoreCase(IE_OptionsModel.sPrintingConditionChangedOption))
				update();
		}
	}
}
