/*
 * Assembles the measurement results view. A process-color and a spot-color
 * PS_TMeasurementResultsModel each feed their own PS_TMRColors tab, and an ink solids tab is added
 * first only when it has valid data. The frame's view changer notifies the frame and both color
 * tabs of view mode changes, and its component sits beside the advanced matching options above the
 * tabs. Callers save modified points through updateModifiedPointsAllDesiredCurves and refresh both
 * models after a recalculation through updateDataAfterPSRecalc.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class PS_TMeasurementResultsDialog extends JPanel implements PropertyChangeListener  {

	PS_MeasurementFrame mMeasurementFrame;
	PS_TMRColors mProcTab;
	PS_TMRColors mSpotTab;
	private PS_TMRSolidInksTab mInkSolidsTab;
	private JTabbedPane mMainTabsPanel;
	private JComponent mViewModeComponent; // obtained from the view changer
	private PS_TMeasurementResultsModel mProcessColorsMeasurementsModel;
	private PS_TMeasurementResultsModel mSpotColorsMeasurementsModel;
	private PS_AdvancedMatchingOptionsPanel mAdvancedFitModePanel;
	
	/**
	 * Graph size handed to both color tabs when they are created, so a later change affects only
	 * panels built afterwards.
	 */
	static int sGraphSize = 320;

	// main constructor
	public PS_TMeasurementResultsDialog(PS_MeasurementFrame aMeasureFrame, PS_TCMSProxy aCMS, PS_UserAndDescriptionPanel aUserPanel, boolean aAfterPCCMRecalculation) {
		mMeasurementFrame = aMeasureFrame;
		mMeasurementFrame.getViewerChanger().addPropertyChangeListener( PS_TMRViewChanger.kPropertyChangeViewMode, mMeasurementFrame ); // measurement frame follows view mode changes
		
		mProcessColorsMeasurementsModel = new PS_TMeasurementResultsModel(aMeasureFrame, true /** for proc colors */, true /** includeION */);
		
		mProcTab = new PS_TMRColors(mProcessColorsMeasurementsModel, sGraphSize);
		// Each color tab listens both to its own model and to view mode changes, so it is updated
		// from two sources.
		mProcessColorsMeasurementsModel.addPropertyChangeListener(mProcTab); // will be updated on data changes
		mMeasurementFrame.getViewerChanger().addPropertyChangeListener( PS_TMRViewChanger.kPropertyChangeViewMode, mProcTab );

		mSpotColorsMeasurementsModel = new PS_TMeasurementResultsModel(aMeasureFrame, false /** not for proc colors. so SPOT */, true /** includeION */);
		mSpotTab = new PS_TMRColors(mSpotColorsMeasurementsModel, sGraphSize);
		mSpotColorsMeasurementsModel.addPropertyChangeListener(mSpotTab);
		mMeasurementFrame.getViewerChanger().addPropertyChangeListener( PS_TMRViewChanger.kPropertyChangeViewMode, mSpotTab );
		
		mInkSolidsTab = new PS_TMRSolidInksTab(mMeasurementFrame.getParentDoc(), mMeasurementFrame.getMeasurement(), aAfterPCCMRecalculation);
		// A null reference stands for "no ink solids tab", and the code below checks for null
		// before adding the tab or choosing the selected tab.
		if (!mInkSolidsTab.hasValidData()) mInkSolidsTab = null;
		
		
		mMainTabsPanel = new JTabbedPane();
		
		// add tabs into main panel of dialog
		int lMainPanelSelectIndex = 0;
		if (mInkSolidsTab != null) {
			mMainTabsPanel.addTab( Loc.translate("dgceditor.inksolidspanel.title"), mInkSolidsTab);
			// mark the ink solids tab with a warning icon; it stays selected unless in adjustment mode
			if (mInkSolidsTab.checkIsOutOfTolerance()) {
				BG_TImageIcon lErrorIcon = new BG_TImageIcon("Rule-warning");
				// The tab header is replaced by a label that carries the title and the warning
				// icon, with the text placed to the left of the icon.
				JLabel lTabHeading = new JLabel(mMainTabsPanel.getTitleAt(0), lErrorIcon, SwingConstants.LEFT );
				lTabHeading.setIconTextGap(5);
				lTabHeading.setHorizontalTextPosition( SwingConstants.LEFT);
				mMainTabsPanel.setTabComponentAt(0, lTabHeading);
				// Used only as a flag: it becomes 1 only when the solids are out of tolerance
				// outside adjustment mode. In that case the ink solids tab ends up selected once
				// the color tabs are added.
				if (mMeasurementFrame.getViewerChanger().getViewMode() != PS_TMRViewChanger.EProcColorsView.EProcColorsView_Adjustment) lMainPanelSelectIndex = 1;
				mMainTabsPanel.setSelectedIndex(0);
			}
		}
		
		mMainTabsPanel.addTab( Loc.translate("dgceditor.measure.processcolors"), mProcTab);
		mMainTabsPanel.addTab( Loc.translate("dgceditor.measure.spotcolors"), mSpotTab);
		
		// With the ink tab present, the indices are 0 ink solids, 1 process and 2 spot. The
		// process tab is selected unless the flag is set. Without the ink tab, index 0 is the
		// process tab.
		if (mInkSolidsTab != null && lMainPanelSelectIndex == 0) mMainTabsPanel.setSelectedIndex(1);
		else mMainTabsPanel.setSelectedIndex(0);
		
		mViewModeComponent = mMeasurementFrame.getViewerChanger().getViewModeComponent();
		
		// The Cancel button is relabeled as OK, and the Apply button is shown with the report
		// label.
		if (aAfterPCCMRecalculation) {// special mode: OK button instead of yes/cancel
			mMeasurementFrame.getYesButton().setVisible(false);
			mMeasurementFrame.getCancelButton().setText(Loc.translate("dgceditor.label.OK"));
			mMeasurementFrame.getCancelButton().setVisible(true);
			mMeasurementFrame.getApplyButton().setVisible(true);
			mMeasurementFrame.getApplyButton().setText(Loc.translate("dgceditor.measure.cgats_rportbtn"));
		}
		
		mAdvancedFitModePanel = null;
		mAdvancedFitModePanel = new PS_AdvancedMatchingOptionsPanel(aMeasureFrame);
		
		mAdvancedFitModePanel.setEnabled(!aMeasureFrame.isReadOnly()); // disabled in read-only mode
		
		
		
		layoutPanel();
	}

	/**
	 * removeAll rebuilds the layout from scratch, so repeated calls do not duplicate children. The
	 * maximum sizes are capped at the preferred sizes so that BoxLayout does not stretch them, and
	 * the glue pushes the matching options to the right edge.
	 */
	private void layoutPanel( )
	{
		removeAll();
		setOpaque( false );
		
		setLayout( new BoxLayout(this, BoxLayout.Y_AXIS ));
		
		mAdvancedFitModePanel.setMaximumSize(mAdvancedFitModePanel.getPreferredSize());
		mViewModeComponent.setMaximumSize(mViewModeComponent.getPreferredSize());
		
		// view modes and matching options in one panel
		JPanel lViewModes = new JPanel();
		lViewModes.setOpaque(false);
		lViewModes.setLayout( new BoxLayout(lViewModes, BoxLayout.X_AXIS)); // left to right
		lViewModes.add(mViewModeComponent);
		lViewModes.add(Box.createHorizontalGlue());
		lViewModes.add(mAdvancedFitModePanel);
		add( lViewModes ); // add it into panel!
		
		add(Box.createVerticalStrut(5));
		add( mMainTabsPanel );
	}

	// save changes into desired curves (if possible)
	public boolean updateModifiedPointsAllDesiredCurves(boolean aWithRecal) {
		// Both models are always asked, with no short-circuit, so spot colors are saved even when
		// process colors already succeeded. The result is true if either model reported an update.
		boolean lCouldUpdateData = false;
		
		if (mProcessColorsMeasurementsModel.updateModifiedPointsAllDesiredCurves(aWithRecal)) 
			lCouldUpdateData = true; // for items (process color) with data modification
		if (mSpotColorsMeasurementsModel.updateModifiedPointsAllDesiredCurves(aWithRecal))
			lCouldUpdateData = true; // same for spot colors
		
		return lCouldUpdateData;
	}

	public PS_TMeasurementResultsModel getDataModel(boolean aProcColors) {
		// true selects the process-color model and false the spot-color model.
		return aProcColors ? mProcessColorsMeasurementsModel : mSpotColorsMeasurementsModel;
	}
	
	
	// updated PS Data IF could be changed
	public void updateDataAfterPSRecalc() {

		// Both models are refreshed first, so the options panel's status update and the repaint
		// see the recalculated data.
		mProcessColorsMeasurementsModel.updateModelsAfterPSRecalc(true);
		mSpotColorsMeasurementsModel.updateModelsAfterPSRecalc(true);
		mAdvancedFitModePanel.updateStatus(); // just in case .. something has changed
		
		repaint();
	}

	
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		String lPropName = evt.getPropertyName();
		// Only view mode changes are handled, and the view changer's component is simply repainted
		// to show the new mode.
		if (lPropName.equals(PS_TMRViewChanger.kPropertyChangeViewMode)) {
			mViewModeComponent.repaint(); 
		}
	}

}
