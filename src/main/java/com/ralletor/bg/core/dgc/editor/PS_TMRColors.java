/*
 * Builds the Swing view for one set of measurement results, covering either process colors or spot
 * colors. The constructor creates every child panel from the shared results model. When the model
 * has no valid measurements, it shows only an error label and stops early. Otherwise it selects
 * the stored gray balance aim, wires the export and aim handlers, and calls layoutView. layoutView
 * arranges the horizontal row for the chosen view mode and then rebuilds the summary column
 * through layoutResultPanel. Picking a new aim in the combo writes it into the calculate options
 * held by the recalculate handler and triggers a curve recalculation.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculateOptions;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLogic;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class PS_TMRColors extends JComponent implements PropertyChangeListener {

	private PS_TMRCurvesSummaryPanel mAdjustmentCurvesSummaryPanel;
	private PS_TMRColorsMeasurements mColorsMeasurements;
	private JComboBox<String> mGrayBalanceAim;
	private PS_AdvancedGrayBalanceControl mAdvGrayBalControl;
	private JPanel mSelectedCurvesResultPanel;
	private PS_TPreviewCurvesPanel mSelectedCurvesGraphsPanel;
	private JPanel mSelectedCurvesResultPanelWithGraphs;
	private ExpandingPanel mAdvancedGBControl;
	private JButton mExportToDGCButton;
	private PS_TMeasurementResultsModel mMeasurementResultsModel;

	/**
	 * mIndex is passed unchanged to the measurements panel and the preview curves panel. For spot
	 * colors, the gray balance combo and the advanced gray balance controls stay null.
	 */
	public PS_TMRColors(PS_TMeasurementResultsModel measurementResultsModel, int mIndex) {

		this.mMeasurementResultsModel = measurementResultsModel;
		mAdjustmentCurvesSummaryPanel = null;
		String[] measurementColorTypes = null;
		
		// The gray balance choices exist only for process colors, and layoutResultPanel adds them
		// only in that case.
		if(this.mMeasurementResultsModel.isProcessColors())
		{
			// Without gray measurements no list is chosen here, so the single-entry fallback below
			// applies.
			if(this.mMeasurementResultsModel.hasGrayMeasurements())
			{
				// This logic gets all four entries, so each combo index equals the aim ordinal
				// directly.
				if(this.mMeasurementResultsModel.getLogic() == PSC_TLogic.THREE_C_CMYK)
				{
					measurementColorTypes =  new String[4];
					measurementColorTypes[0] = Loc.translate("dgceditor.graybalanceaim.NONE");
					measurementColorTypes[1] = Loc.translate("dgceditor.graybalanceaim.HALF");
					measurementColorTypes[2] = Loc.translate("dgceditor.graybalanceaim.FULL");
					measurementColorTypes[3] = Loc.translate("G7");
				}
				else if(this.mMeasurementResultsModel.getLogic() == PSC_TLogic.CMYK)
				{
					measurementColorTypes =  new String[3];
					measurementColorTypes[0] = Loc.translate("dgceditor.graybalanceaim.NONE");
					measurementColorTypes[1] = Loc.translate("dgceditor.graybalanceaim.HALF");
					measurementColorTypes[2] = Loc.translate("dgceditor.graybalanceaim.FULL");
					
				}
				else if(this.mMeasurementResultsModel.getLogic() == PSC_TLogic.THREE_C_K)
				{
					measurementColorTypes =  new String[3];
					measurementColorTypes[0] = Loc.translate("dgceditor.graybalanceaim.NONE");
					measurementColorTypes[1] = Loc.translate("dgceditor.graybalanceaim.HALF");
					measurementColorTypes[2] = Loc.translate("G7");
				}

			}
			
			
			
			// This catches any other logic value and the no-gray-measurements case, leaving only
			// the first entry.
			if(measurementColorTypes == null)
			{
				measurementColorTypes =  new String[1];
				measurementColorTypes[0] = Loc.translate("dgceditor.graybalanceaim.NONE");
			}
			this.mGrayBalanceAim = new JComboBox<String>(measurementColorTypes);
			this.mGrayBalanceAim.setEnabled(!this.mMeasurementResultsModel.isReadOnly());
		
			this.mAdvGrayBalControl = new PS_AdvancedGrayBalanceControl(this.mMeasurementResultsModel);
			// This read-only check can be overridden by the constructor, which later enables the
			// advanced control only when the stored aim is past the first entry.
			this.mAdvGrayBalControl.setEnabled(!this.mMeasurementResultsModel.isReadOnly());
			// The matte border has no top edge, so it sits directly under the ExpandingPanel
			// header.
			this.mAdvGrayBalControl.setBorder(new CompoundBorder(new MatteBorder(0, 1, 1, 1, PS_TEntrySeparator.kSepColor),new EmptyBorder(5, 5, 5, 5)));
			this.mAdvancedGBControl = new ExpandingPanel(Loc.translate("dgceditor.advGrayBalanceControl.title"), this.mAdvGrayBalControl, true, false, true);
			
		}
		
		// The measurements panel is built before the validity check; if that check fails, the
		// field is set back to null.
		mColorsMeasurements = new PS_TMRColorsMeasurements(mMeasurementResultsModel, 100, mIndex);

		// This early return happens before the row panel is created, so a later layoutView call
		// returns at its null check. No model listeners are registered on this path.
		if (!mMeasurementResultsModel.hasValidMeasurements()) {

			setOpaque(true);
			setBorder(new EmptyBorder(10, 10, 10, 10));
			setLayout(new BorderLayout());
			
			if(this.mMeasurementResultsModel.isProcessColors())
				add(new JLabel(Loc.translate("dgceditor.measure.ERRINFO.NoValidProcColor")), BorderLayout.NORTH);
			else
				add(new JLabel(Loc.translate("dgceditor.measure.ERRINFO.NoValidSpotColor")), BorderLayout.NORTH);
			
			mColorsMeasurements = null;
			return;
		}
		
		// Registering this listener keeps the measurements panel in step with model changes.
		mMeasurementResultsModel.addPropertyChangeListener(mColorsMeasurements);

		
		
		mAdjustmentCurvesSummaryPanel = new PS_TMRCurvesSummaryPanel(mMeasurementResultsModel, true);
		// Wraps the panel's own border in a one-pixel gray outline instead of replacing it.
		mAdjustmentCurvesSummaryPanel.setBorder(new CompoundBorder( new MatteBorder(1,1,1,1, Color.GRAY), mAdjustmentCurvesSummaryPanel.getBorder()));
		
		mSelectedCurvesGraphsPanel = new PS_TPreviewCurvesPanel(mMeasurementResultsModel, mIndex);
		mMeasurementResultsModel.addPropertyChangeListener(mSelectedCurvesGraphsPanel);

		mSelectedCurvesResultPanel = new JPanel();
		mSelectedCurvesResultPanelWithGraphs = new JPanel();
		mExportToDGCButton = new JButton(Loc.translate("dgceditor.results.EXPORT_TO_DGC_BTN"));

		// The valid view is transparent, while the error view set above is opaque.
		setOpaque(false);
		setLayout(new BorderLayout(0, 0));

		add(mSelectedCurvesResultPanelWithGraphs, BorderLayout.CENTER);
		
		// The handler returns this same options object again in CalcOptionsChangedHandler, which
		// edits it in place before recalculating.
		PSC_ICalculateOptions calcOptions = mMeasurementResultsModel.getRecalculateCurvesHandler().getCalcOptions();

		if(mMeasurementResultsModel.isProcessColors())
		{
			// The combo item index and the GrayBalanceAim ordinal are treated as the same number
			// here and in CalcOptionsChangedHandler, except that the G7 item of the three-color
			// plus black list maps to the fourth constant. The strings in each list must follow the
			// enum's order. A stored aim beyond the list, as with the single-entry fallback, falls
			// back to the last entry.
			int indexForCurrentAim = calcOptions.getGrayBalanceAim().ordinal();
			if(mMeasurementResultsModel.getLogic() == PSC_TLogic.THREE_C_K && indexForCurrentAim == 3)
				indexForCurrentAim = 2;
			// Example: a stored ordinal of 2 with the single-entry fallback gives min(2, 0) = 0,
			// so the combo shows the first entry.
			indexForCurrentAim = Math.min(indexForCurrentAim, mGrayBalanceAim.getItemCount() - 1);
			// The selection is made before the action listener is added, so setting the initial
			// value does not start a recalculation.
			mGrayBalanceAim.setSelectedIndex(indexForCurrentAim);
			// For editable results, the advanced controls are enabled only when an aim other than
			// the first entry is selected. In read-only mode they stay disabled.
			if(mAdvGrayBalControl != null && measurementResultsModel.isReadOnly() == false)
				mAdvGrayBalControl.setEnabled(indexForCurrentAim > 0);
			mGrayBalanceAim.addActionListener(new CalcOptionsChangedHandler());
		}
		
		// Export goes through the recalculate handler of the same model that supplies the
		// calculate options.
		mExportToDGCButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				PS_TMRColors.this.mMeasurementResultsModel.getRecalculateCurvesHandler().exportCurves();

			}
		});
		
		// The initial arrangement uses the view changer's default; later view changes arrive
		// through propertyChange.
		this.layoutView(mMeasurementResultsModel.getViewChanger().getDefaultView());

	}
	
	/**
	 * Each action event flips a private flag and repaints the outer component.
	 */
	public class ToggleAdvancedAction extends AbstractAction {
		private boolean mAdvancedModeOn = false;
		@Override
		public void actionPerformed(ActionEvent e) {
			mAdvancedModeOn = !mAdvancedModeOn;
			PS_TMRColors.this.repaint();
		}
	}

	/**
	 * The glue added first pushes the row's contents toward the right edge. Adjustment view shows
	 * graphs plus the summary, Measurement view shows measurements plus the summary, and Both
	 * shows all three with vertical separators between them. Any other value leaves only the glue.
	 * The summary column is rebuilt on every call.
	 */
	public void layoutView(PS_TMRViewChanger.EProcColorsView view) {
		// This field is null only after the constructor's invalid-measurements return.
		if (mSelectedCurvesResultPanelWithGraphs == null)
			return;

		Color c = PS_MeasurementFrame.kPanelBorderColor;
		// Clearing first lets repeated view switches re-add the same child panels without
		// duplicating them.
		mSelectedCurvesResultPanelWithGraphs.removeAll();
		mSelectedCurvesResultPanelWithGraphs.setOpaque(false);
		mSelectedCurvesResultPanelWithGraphs.setLayout(new BoxLayout(mSelectedCurvesResultPanelWithGraphs, BoxLayout.X_AXIS));
		mSelectedCurvesResultPanelWithGraphs.add(Box.createHorizontalGlue());

		if (view == PS_TMRViewChanger.EProcColorsView.EProcColorsView_Adjustment) {
			mSelectedCurvesResultPanelWithGraphs.add(mSelectedCurvesGraphsPanel);
			mSelectedCurvesResultPanelWithGraphs.add(Box.createHorizontalStrut(5));
			// Each view builds a new separator, because a component can belong to only one parent
			// at a time.
			JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
			separator.setForeground(c);
			mSelectedCurvesResultPanelWithGraphs.add(separator);
			mSelectedCurvesResultPanelWithGraphs.add(Box.createHorizontalStrut(5));
			mSelectedCurvesResultPanelWithGraphs.add(mSelectedCurvesResultPanel);
				
			
		} else if (view == PS_TMRViewChanger.EProcColorsView.EProcColorsVieww_Measurement) {
			mSelectedCurvesResultPanelWithGraphs.add(mColorsMeasurements);
			mSelectedCurvesResultPanelWithGraphs.add(Box.createHorizontalStrut(5));
			JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
			separator.setForeground(c);
			mSelectedCurvesResultPanelWithGraphs.add(separator);
			mSelectedCurvesResultPanelWithGraphs.add(Box.createHorizontalStrut(5));
			mSelectedCurvesResultPanelWithGraphs.add(mSelectedCurvesResultPanel);
			
			
		} else if (view == PS_TMRViewChanger.EProcColorsView.EProcColorsView_Both) {
			mSelectedCurvesResultPanelWithGraphs.add(mColorsMeasurements);
			mSelectedCurvesResultPanelWithGraphs.add(Box.createHorizontalStrut(5));
			JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
			separator.setForeground(c);
			mSelectedCurvesResultPanelWithGraphs.add(separator);
			mSelectedCurvesResultPanelWithGraphs.add(Box.createHorizontalStrut(5));
			mSelectedCurvesResultPanelWithGraphs.add(mSelectedCurvesGraphsPanel);
		
			mSelectedCurvesResultPanelWithGraphs.add(Box.createHorizontalStrut(5));
			JSeparator separator1 = new JSeparator(SwingConstants.VERTICAL);
			separator1.setForeground(c);
			mSelectedCurvesResultPanelWithGraphs.add(separator1);
			mSelectedCurvesResultPanelWithGraphs.add(Box.createHorizontalStrut(5));
			mSelectedCurvesResultPanelWithGraphs.add(mSelectedCurvesResultPanel);
			
			
		}
		
		layoutResultPanel();
	}

	/**
	 * Lays out a single grid column with gridx fixed at 0; each row increments gridy from the
	 * title row at 0. Because the method starts with removeAll, it can run again on every view
	 * change.
	 */
	private void layoutResultPanel() {
		mSelectedCurvesResultPanel.removeAll();
		Color backgroundColor = Color.WHITE;
		mSelectedCurvesResultPanel.setOpaque(true);
		mSelectedCurvesResultPanel.setBackground(backgroundColor);
		mSelectedCurvesResultPanel.setBorder(new EmptyBorder(0, 0, 0, 5));
				
		mSelectedCurvesResultPanel.setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();


		JLabel title = new JLabel(Loc.translate("dgceditor.results.TitlePanel.Summary"));
		Font origFont = title.getFont();
		title.setFont(origFont.deriveFont(Font.BOLD, origFont.getSize() + 1));

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets.top = 5;
		gbc.insets.bottom = 5;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		mSelectedCurvesResultPanel.add(title, gbc);

		// The question label, the aim combo and the expanding advanced controls are added only for
		// process colors, matching where those fields are created.
		if(this.mMeasurementResultsModel.isProcessColors())
		{
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.insets.top = 5;
			gbc.insets.bottom = 5;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.FIRST_LINE_START;
			mSelectedCurvesResultPanel.add(new JLabel(Loc.translate("dgceditor.results.HOW_IMPORTANT_IS_GRAY_BALANCE")), gbc);
			
			gbc.gridy++;
			gbc.insets.bottom = 10;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			// A weightx of 1.0 lets the combo, and the advanced panel below it, stretch to the
			// column width.
			gbc.weightx = 1.0;
			mSelectedCurvesResultPanel.add(mGrayBalanceAim, gbc);

			gbc.gridy++;
			gbc.insets.bottom = 10;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			mSelectedCurvesResultPanel.add(mAdvancedGBControl, gbc);
		}
		
		gbc.gridy++;
		gbc.insets.top = 0;
		gbc.insets.bottom = 10;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTH;
		// Resetting the weights here stops the summary panel from taking the extra space meant for
		// the filler row.
		gbc.weightx = 0;
		gbc.weighty = 0;
		mSelectedCurvesResultPanel.add(mAdjustmentCurvesSummaryPanel, gbc);

		// The width is fixed at the frame's results width. The height is measured at this point,
		// before the export button and the filler label are added.
		Dimension preferredSize = new Dimension(PS_MeasurementFrame.kPrefWidthResultsPanel, mSelectedCurvesResultPanel.getPreferredSize().height);
		mSelectedCurvesResultPanel.setPreferredSize(preferredSize);

		gbc.gridy++;
		gbc.insets.top = 0;
		gbc.insets.bottom = 0;
		gbc.fill = GridBagConstraints.NONE;
		// The button is centered and is not stretched, unlike the rows above it.
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 0;
		gbc.weighty = 0;
		mSelectedCurvesResultPanel.add(mExportToDGCButton, gbc);

		// empty label to fill the rest and push the stuff on top
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		mSelectedCurvesResultPanel.add(new JLabel(), gbc);

	}
	
	/**
	 * Only view mode changes cause a relayout; recalculated and desired-curve events are ignored
	 * on purpose. The new value is cast to the view enum and passed directly to layoutView.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getPropertyName().equals(PS_TMeasurementResultsModel.kPropertyReCalculatedCurves)) {
			return;
		} else if (event.getPropertyName().equals(PS_TMeasurementResultsModel.kPropertyChangesDesiredCurves)) {
			return;
		} else if (event.getPropertyName().equals(PS_TMRViewChanger.kPropertyChangeViewMode)) {
			layoutView((PS_TMRViewChanger.EProcColorsView) event.getNewValue());
		} 
	}
	
	/**
	 * This listener is attached only for process colors, after the initial selection has been set.
	 */
	class CalcOptionsChangedHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			PSC_ICalculateOptions calcOptions = PS_TMRColors.this.mMeasurementResultsModel.getRecalculateCurvesHandler().getCalcOptions();
			// The source is cast because this handler is attached only to the gray balance combo.
			JComboBox box = (JComboBox) e.getSource();
			int indexForCurrentAim = box.getSelectedIndex();

            // Selecting the first entry disables the advanced controls, and any later entry
            // enables them again.
            if (PS_TMRColors.this.mAdvGrayBalControl != null)
              PS_TMRColors.this.mAdvGrayBalControl.setEnabled(indexForCurrentAim > 0);

            // Item index i selects GrayBalanceAim.values()[i], so index 0 is the first constant
            // and index 2 the third, except the G7 item of the three-color plus black list,
            // which selects the fourth constant as in the four-entry list.
            int aimOrdinal = indexForCurrentAim;
            // Example: in the three-color plus black list, picking index 2 (G7) stores ordinal 3.
            // Index 1 stores 1 unchanged.
            if (PS_TMRColors.this.mMeasurementResultsModel.getLogic() == PSC_TLogic.THREE_C_K && indexForCurrentAim == 2)
              aimOrdinal = 3;
            calcOptions.setGrayBalanceAim(PSC_ICalculateOptions.GrayBalanceAim.values()[aimOrdinal]);
			// recalculate curves with the new gray balance aim
			PS_TMRColors.this.mMeasurementResultsModel.getRecalculateCurvesHandler().RecalculatePressSyncCurves(Loc.translate("dgceditor.message.UPDATECURVES"), calcOptions);
		}
	}

}
