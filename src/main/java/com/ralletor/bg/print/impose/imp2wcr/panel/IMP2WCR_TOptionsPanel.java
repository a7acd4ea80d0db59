/*
 * Builds a three-tab options panel (Selection, Mockup, Publish) over one IMP2WCR_TOptionsModel,
 * which the superclass receives and this panel listens to. The selection and mockup panels share
 * that model, while the publish panel is given the model's delegate. update refreshes the sub
 * panels in a fixed order and then checks the options, and launch starts the mockup panel before
 * the selection panel. Changes to the layer selection, impose proof, tile and output format
 * options also lead to the options check.
 */
package com.ralletor.bg.print.impose.imp2wcr.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMockUpPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.print.publish.panel.PUB_TPublishPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

/**
 * Main options panel.
 * This class uses
 * <ul>
 * <li><b>Model-Delegate</b> for the options model, where the delegate is used for the publish panel
 * <li><b>Stub</b> for the main. Theoretically, the TGF_IMain should be implemented by the
 * model. However, we don't want to re-implement the TGF_TDefaultOptionsModel.<br>
 * The stub adds functions for getOptions(), getOutputDir(), getInputs().
 * </ul>
 */
public class IMP2WCR_TOptionsPanel extends TGF_TAbstractOptionsPanel
		implements PropertyChangeListener {
	

	public IMP2WCR_TOptionsPanel() {
		super(new IMP2WCR_TOptionsModel());
		
		// The localization databases are registered before any sub panel is created below.
		Loc.addDatabase("imp2wcr");
		Loc.addDatabase("pyr");
		Loc.addDatabase("pub");

		// The cast holds because the constructor handed this exact model type to the superclass.
		IMP2WCR_TOptionsModel aModel =
			(IMP2WCR_TOptionsModel) getModel();

		aModel.addPropertyChangeListener(this);
		
		try {
			// The same model is passed twice, as the book-pages model and as the sheets-options
			// model, since it implements both interfaces.
			iSelectionPanel = new SelectionPanel(
				aModel, aModel
			);
			// The publish panel works on the delegate, whose main is a stub that serves the
			// model's "Pyrout" options table once setMain has run.
			iPublishPanel = new PUB_TPublishPanel(aModel.getDelegate());
			iMockUpPanel = new TGC_TMockUpPanel(aModel);
			iPublishPanel.setShowDownloadPanel(true);
			iPublishPanel.setEnabledInputFiles(false);
			iPublishPanel.setShowPrepareForViewingCheckBox(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each sub panel is wrapped in a transparent panel with the default tab border before
		// becoming a tab.
		JPanel aSelection = new JPanel(new java.awt.BorderLayout());
		aSelection.setOpaque(false);
		aSelection.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		aSelection.add("Center", iSelectionPanel);
		JPanel aMockUp = new JPanel(new java.awt.BorderLayout());
		aMockUp.setOpaque(false);
		aMockUp.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		aMockUp.add("Center", iMockUpPanel);
		JPanel aPublish = new JPanel(new java.awt.BorderLayout());
		aPublish.setOpaque(false);
		aPublish.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		aPublish.add("Center", iPublishPanel);
		
		BG_TTabbedPane aTabbedPane = new BG_TTabbedPane();
		
		aTabbedPane.addTab("Selection", aSelection);
		aTabbedPane.addTab("Mockup", aMockUp);
		aTabbedPane.addTab("Publish", aPublish);
		
		setLayout(new java.awt.BorderLayout());
		add("Center", aTabbedPane);
	}
	
	/**
	 * Updates the sub panels and checks the options.
	*/
	public void update() {
		try {
			// The sub panels are refreshed before the options are checked; any exception is both
			// printed and shown to the user as an error message.
			iSelectionPanel.update();
			iMockUpPanel.update();
			updatePyroutPanel();
			checkOptions();
		} catch (Exception e) {
			e.printStackTrace();
			Msg.error(this,
				"IMP2JDFI_TOptionsPanelPDF.update:" + e.toString(), new Object[0]);
		}
	}
	
	private void updatePyroutPanel() {
		iPublishPanel.update();
	}
	
	/*
	 * Launches the mockup and selection sub panels.
	 */
	public void launch() {
		try {
			iMockUpPanel.launch();
			iSelectionPanel.launch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the four property names below lead to an options check; every other change is ignored.
	 */
	public void propertyChange(PropertyChangeEvent aPropertyChangeEvent) {
		String aPropertyName = aPropertyChangeEvent.getPropertyName();
		try {
			if (aPropertyName.equals("LayerSelection")) {
				checkOptions();
				
			} else if (aPropertyName.equals("ImposeProof")) {
				checkOptions();
				
			} else if (aPropertyName.equals("Tile")) {
				checkOptions();
				
			}  else if (aPropertyName.equals(sOutputFormat)) {
				checkOptions();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks the options; currently nothing is checked.
	 */
	private void checkOptions() {
		IMP2WCR_TOptionsModel aModel =
			(IMP2WCR_TOptionsModel) getModel();
		return;
	}
	
	/**
	 * Property name that propertyChange compares against for the output format option.
	 */
	private static final String sOutputFormat = "OutputFormat";
	
	private SelectionPanel iSelectionPanel;
	private PUB_TPublishPanel iPublishPanel;
	private TGC_TMockUpPanel iMockUpPanel;
	
}
