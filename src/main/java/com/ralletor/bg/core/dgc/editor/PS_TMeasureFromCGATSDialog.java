/*
 * Shows a measurement in two tabs: the strategy summary first and the CGATS input panel second,
 * with the CGATS tab selected on open. The CMS proxy comes from the parent frame's document and is
 * shared by both panels. Requests for automatic measurements are forwarded to the CGATS panel.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_MeasuredDataElement;
import com.ralletor.bg.core.server.Localization.Loc;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * This JPanel shows the used strategy and the CGATS measurement input in tabs.
 */

@SuppressWarnings("serial")
public class PS_TMeasureFromCGATSDialog extends JPanel
{

	public PS_TMeasureFromCGATSDialog(PS_MeasurementFrame pParentFrame, PSC_IMeasurement pMeasurement, PS_ITempFilesContainer pTmpFiles)
	{

		PS_TCMSProxy lCMS = pParentFrame.getParentDoc().getCMSProxy();
		
		setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
		
		mCGATSPanel = new PS_TPSCGATSPanel(pParentFrame, pMeasurement, lCMS, pTmpFiles);

		// open a tab selector
		JTabbedPane lTabbedPane = new JTabbedPane();

		lTabbedPane.addTab(Loc.translate("dgceditor.measure.fromcgats"), new PS_TUsedStrategyPanel(pMeasurement, lCMS, pParentFrame.getParentDoc().flexiblePressSyncEnabled()));
		lTabbedPane.addTab(Loc.translate("dgceditor.measure.cgats"), 	mCGATSPanel);
		
		// Index 1 is the CGATS tab, so that tab is in front when the panel opens.
		lTabbedPane.setSelectedIndex(1);

		add(lTabbedPane);

	}
	

	/**
	 * Passes the requested measurement type straight to the CGATS panel kept in mCGATSPanel.
	 */
	public void starteMeasurementSubItem(PSC_MeasuredDataElement.PS_AutoMeasuredDataTypes pType)
	{
		mCGATSPanel.addAutoMeasurement(pType);
	}
	
	private PS_TPSCGATSPanel mCGATSPanel;
	
}
