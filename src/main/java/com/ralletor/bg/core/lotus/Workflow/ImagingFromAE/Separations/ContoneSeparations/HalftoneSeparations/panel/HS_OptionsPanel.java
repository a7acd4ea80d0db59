/*
 * Builds the halftone separations options editor on top of the contone options panel. The
 * constructor puts halftone variants of several tab panels into the inherited fields, and they all
 * share one HS_OptionsModel; the tab layout itself waits until the first update call. update lays
 * out the tabs once, refreshes the inherited panels and the model's output and post-RIP defaults,
 * and then updates the post-RIP and printing condition panels only when the model shows them. When
 * dot clean-up is not shown, it also switches DotCleanUp off with a warning. A component listener
 * runs a one-time screen angle direction setup the first time the panel is shown.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel.CS_OptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JPanel;
import javax.swing.JSeparator;

public class HS_OptionsPanel extends CS_OptionsPanel{

	private static final long serialVersionUID = 1L;

	static{
		Loc.addDatabase("IE_FromAE");
	}

	// Sub panels
	private HS_PrintingConditionPanel iPrintingConditionPanel;
	private HS_PostRipPanel iPostRipPanel;
	
	// Simple Properties
	private boolean buildPanel = false;
	private boolean iScreenAngleDirectionInitialized = false;
	
	// Model
	private HS_OptionsModel iModel;
	
	public HS_OptionsPanel() {
		super(new HS_OptionsModel());
		// The cast relies on getModel returning the HS_OptionsModel instance passed to the super
		// constructor.
		iModel = (HS_OptionsModel)super.getModel();				
		iPrintingConditionPanel = new HS_PrintingConditionPanel(iModel);

		// These assignments go into inherited fields, so buildPanel places the halftone variants
		// in the tabs instead of the base ones.
		iOutputPanel = new HS_OutputPanel(iModel);
		iRenderingPanel = new HS_RenderingPanel(iModel);
		iSeparationsPanel = new HS_SeparationsPanel(iModel);
		iExceptionsPanel = new HS_ExceptionsPanel(iModel);		
		
		// iPostRipPanel stays null when showDotCleanUp is false, and every later use is guarded by
		// the same check, so that flag must not turn from false to true after construction.
		if (iModel.showDotCleanUp()){
			iPostRipPanel = new HS_PostRipPanel(iModel);
		}
		
		iSummaryPanel = new HS_SummaryPanel(iModel);
		
		addComponentListener(new HS_ComponentListener());
	}

	/**
	 * Runs only once, guarded by the buildPanel flag in update; a second call would add every tab
	 * again.
	 */
	private void buildPanel() {
		setLayout(new BorderLayout());
		
		if (iModel.showPrintingCondition()) {
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add(BorderLayout.NORTH, new JSeparator());
			panel.add(BorderLayout.CENTER, iPrintingConditionPanel);
			// "First" is the BorderLayout page-start constraint, so the printing condition panel
			// sits above the tabs.
			this.add("First",panel);
		}
		
		add("Center",iTabs);

		iTabs.addTab("general", iGeneralPanel);
		iTabs.addTab("transformations", iTransformationsPanel);
		iTabs.addTab("PDFObjects", iPDFObjectsPanel);
		if (iModel.showProcessingSteps()){
			iTabs.addTab("layers", iLayersPanel);
		}
		iTabs.addTab("documentInks", iDocumentInksPanel);
		iTabs.addTab("fileoutput",iOutputPanel);
		iTabs.addTab("rendering",iRenderingPanel);
		iTabs.addTab("separations",iSeparationsPanel);
		iTabs.addTab("corrections",iCorrectionsPanel);
		// getIndex looks the tab up by name, so the indent can only be set after addTab; it marks
		// corrections and exceptions as sub-tabs.
		iTabs.setTabTitleIndent(iTabs.getIndex("corrections"),sSubTabIndent);		
		iTabs.addTab("exceptions",iExceptionsPanel);
		iTabs.setTabTitleIndent(iTabs.getIndex("exceptions"),sSubTabIndent);		
		
		if (iModel.showDotCleanUp()){
			iTabs.addTab("postrip",iPostRipPanel);
		}

		iTabs.addTab("summary",iSummaryPanel);
	}

	public void update() {
		if (!buildPanel) {
			buildPanel = true;
			buildPanel();
		}
		super.update();
		iModel.updateOutputContextDefinitions();
		iModel.saveDefaultPostRipParameters();
		if (iModel.showDotCleanUp()){
			iPostRipPanel.update();
		}
		else{
			// no license for dot clean-up: switch it off and warn
			Object option = iModel.getOption("DotCleanUp");
			// Only a String value other than "false" (any case) is reset, so the warning appears
			// once per enabled value; null or non-String values are left unchanged.
			if (option instanceof String && !((String)option).equalsIgnoreCase("false")){
				iModel.setOption("DotCleanUp", "false");
				Msg.warn(
					   this,
					   Loc.translate("ie.postrip.warning.NoLicenseForDotCleanUp"),
					   null);
			}
		}
		if (iModel.showPrintingCondition()){
			iPrintingConditionPanel.update();
		}
	}
	
	private class HS_ComponentListener implements ComponentListener{
		public void componentHidden(ComponentEvent e) {
		}

		public void componentMoved(ComponentEvent e) {
		}

		public void componentResized(ComponentEvent e) {
		}

		public void componentShown(ComponentEvent e) {
			// Runs on the first show only. Tab position 5 is a fixed index that counts the
			// optional layers tab, so adding or removing tabs before it changes which tab gets
			// selected.
			if (!iScreenAngleDirectionInitialized){
				if (((HS_SeparationsPanel)iSeparationsPanel).initializeScreenAngleDirection()){
					iTabs.setSelectedIndex(5);
				}
				((HS_SeparationsPanel)iSeparationsPanel).updateAdvancedPanel();				
				iScreenAngleDirectionInitialized = true;
			}
		}
	}
}
