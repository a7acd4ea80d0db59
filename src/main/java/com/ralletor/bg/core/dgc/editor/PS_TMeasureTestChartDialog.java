/*
 * Shows one measurement in four tabs: strategy, process colors, gray balance and spot colors,
 * opening on process colors. Unlike the production sheet view, it receives the CMS proxy as a
 * parameter and does not take it from the parent document; it still asks the parent document
 * whether flexible sync is enabled. The measurement is kept for later retrieval.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.server.Localization.Loc;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * This JPanel shows the used strategy, process colors, gray balance and spot colors of a test chart measurement in tabs.
 */

@SuppressWarnings("serial")
public class PS_TMeasureTestChartDialog extends JPanel
{

	public PS_TMeasureTestChartDialog(PS_MeasurementFrame pParentFrame, PSC_IMeasurement pMeasurement, PS_TCMSProxy pCMS)
	{

		mMeasurement = pMeasurement;
		// The proxy given by the caller, passed to the strategy tab and both color tabs.
		mCMS = pCMS;

		setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
		
		// open a tab selector
		JTabbedPane lTabbedPane = new JTabbedPane();

		lTabbedPane.addTab(Loc.translate("dgceditor.measure.testchart"), new PS_TUsedStrategyPanel(pMeasurement, mCMS, pParentFrame.getParentDoc().flexiblePressSyncEnabled()));
		lTabbedPane.addTab(Loc.translate("dgceditor.measure.processcolors"), new PS_TTCColorsPanel(pMeasurement, true, mCMS));
		lTabbedPane.addTab(Loc.translate("dgceditor.measure.graybalance"), new PS_TTCGrayBalancePanel(pMeasurement));
		// The same panel class as the process colors tab, switched to spot colors by the false
		// flag.
		lTabbedPane.addTab(Loc.translate("dgceditor.measure.spotcolors"), new PS_TTCColorsPanel(pMeasurement, false, mCMS));
		
		// Left alignment controls where the tab pane sits within this panel's vertical BoxLayout.
		lTabbedPane.setAlignmentX(JTabbedPane.LEFT_ALIGNMENT);
		
		// Index 1 opens the view on the process colors tab.
		lTabbedPane.setSelectedIndex(1);

		add(lTabbedPane);

	}
	
	public PSC_IMeasurement getMeasurement()
	{
		return mMeasurement;
	}
	
	private PSC_IMeasurement mMeasurement;
	private PS_TCMSProxy mCMS;
	
}
