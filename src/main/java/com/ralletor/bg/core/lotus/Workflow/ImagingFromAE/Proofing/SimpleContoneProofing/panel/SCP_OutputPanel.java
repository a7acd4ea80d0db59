/*
 * Reuses the generic output panel, but on the first update only it removes the printingunit smart
 * name from the file name template and hands the template back to the file name browser.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OutputPanel;

public class SCP_OutputPanel extends IE_OutputPanel {
	private static final long serialVersionUID = 1L;
	private SCP_OptionsModel iModel;
	private boolean initialized = false;
	
	public SCP_OutputPanel(SCP_OptionsModel aModel) {
		super(aModel);
		iModel = aModel;
	}
	
	public void update() {
		super.update();	
		
		if (initialized == false) {
		
			// remove the printing unit smart name from the file name template
			iSNTemplateForFileName.UnDefine("printingunit");
			// Resetting the template makes the browser use the reduced set of smart names.
			iFileNameBrowser.setTemplate(iSNTemplateForFileName);
			
			initialized = true;
		}		
	}
}
