/*
 * Shows one measurement in four tabs: strategy, process colors, gray balance and spot colors,
 * opening on process colors. The CMS proxy is taken from the parent frame's document and passed to
 * the strategy tab and both color tabs. The measurement is kept so that callers can retrieve it
 * later.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.server.Localization.Loc;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * This JPanel shows the used strategy, process colors, gray balance and spot colors of a production sheet measurement in tabs.
 */

@SuppressWarnings("serial")
public class PS_TMeasureProductionSheetDialog extends JPanel
{

	public PS_TMeasureProductionSheetDialog(PS_MeasurementFrame pParentFrame, PSC_IMeasurement pMeasurement)
	{

		mMeasurement = pMeasurement;
		
		PS_TCMSProxy lCMS = pParentFrame.getParentDoc().getCMSProxy();
		
		setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
		
		// open a tab selector
		JTabbedPane lTabbedPane = new JTabbedPane();

		lTabbedPane.addTab(Loc.translate("dgceditor.measure.productionsheet"), new PS_TUsedStrategyPanel(pMeasurement, lCMS, pParentFrame.getParentDoc().flexiblePressSyncEnabled()));
		lTabbedPane.addTab(Loc.translate("dgceditor.measure.processcolors"), new PS_TPSColorsPanel(pMeasurement, true, lCMS));
		lTabbedPane.addTab(Loc.translate("dgceditor.measure.graybalance"), new PS_TPSGrayBalancePanel(pMeasurement));
		// Spot colors use the same panel class as process colors, switched by the false flag.
		lTabbedPane.addTab(Loc.translate("dgceditor.measure.spotcolors"), new PS_TPSColorsPanel(pMeasurement, false, lCMS));
		// Index 1 is the process colors tab, which is in front when the panel opens.
		lTabbedPane.setSelectedIndex(1);

		add(lTabbedPane);

	}
	
	/**
	 * Returns the measurement given at construction.
	 */
	public PSC_IMeasurement getMeasurement()
	{
		return mMeasurement;
	}
	
	private PSC_IMeasurement mMeasurement;
}
