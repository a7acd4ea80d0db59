/*
 * Builds a white panel that reports the tone measurements of one measurement, for either the
 * process-ink channels or the other channels. The constructor walks the setup's tone channels,
 * keeps those whose ink kind matches showProcessInks, fetches each kept channel's measured values,
 * and fills parallel lists of headers, value rows, ink names, colors and metric names with one
 * entry per kept channel. It then lays these lists out in a grid: a title, an embedded curves view
 * built from the kept channels, and a three-row block per channel. A test-chart measurement lists
 * desired values above measured ones; any other measurement lists measured values first.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneMeasurementChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet.CPressSyncCalc_Exception;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TNumericRange;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TToneMeasurements;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTonePatch;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TPackedGridBagLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class PS_TMRColorMeasurementsPanel extends JPanel {
	/**
	 * showProcessInks selects which channels are listed, and maxLabelWidth is handed unchanged to
	 * every channel label.
	 */
	public PS_TMRColorMeasurementsPanel(PSC_IMeasurement measurement,
			boolean showProcessInks, PS_TCMSProxy cmsProxy, int maxLabelWidth) {
		setOpaque(true);
		setBackground(Color.WHITE);
		setBorder(new EmptyBorder(5, 10, 10, 10));

		ArrayList<ArrayList<String>> headers = new ArrayList<ArrayList<String>>();
		ArrayList<String> inkNames = new ArrayList<String>();
		ArrayList<Color> colors = new ArrayList<Color>();
		ArrayList<String> metricStrings = new ArrayList<String>();
		ArrayList<ArrayList<String>> desiredRows = new ArrayList<ArrayList<String>>();
		ArrayList<ArrayList<String>> measuredRows = new ArrayList<ArrayList<String>>();

		PSC_ISetup setup = null;

		try {
			setup = measurement.getSetup();
		} catch (CPressSyncCalc_Exception e) {
			// Without a setup nothing can be listed, so errors and warnings both abort the
			// constructor, leaving the panel partly built; warnings are shown as warnings.
			if (e.isError()) {
				Msg.error(this, e.getLocalizedMessage());
				return;
			}

			Msg.warning(this, e.getLocalizedMessage());
			return;
		}

		// These two vectors stay index-aligned: a channel is added before its measurements are
		// fetched and is removed again if that fetch only warns.
		Vector<PSC_IToneSetupChannel> tone_channels =
						new Vector<PSC_IToneSetupChannel>();
		
		Vector<PSC_TToneMeasurements> tone_measurements =
						new Vector<PSC_TToneMeasurements>();

		/* Loop over all channels */
		for (String channel_id : setup.getToneSetupChannelNames()) {
			PSC_IToneSetupChannel channel = null;

			try {
				// Unlike the setup lookup, a warning here skips just this channel, while an error
				// still aborts the whole constructor.
				channel = setup.getToneSetupChannel(channel_id);
			} catch (CPressSyncCalc_Exception e) {
				if (e.isError()) {
					Msg.error(this, e.getLocalizedMessage());
					return;
				}

				Msg.warning(this, e.getLocalizedMessage());
				continue;
			}

			PSC_TInk[] inks = channel.getInks();
			PSC_TMetric actual_metric = channel.getMetric();

			/*
			 * Use significant digits from setup curve to format measured and
			 * desired densities
			 */
			DecimalFormat actual_format = PS_TMetricFormat.getFormat(
							actual_metric,
							channel.getRange(actual_metric),
							channel.getMaximumFractionDigits(actual_metric),
							true);

			// Setting the minimum fraction digits to the maximum keeps trailing zeros, so with two
			// digits 0.5 prints as "0.50" and the columns line up.
			actual_format.setMinimumFractionDigits(actual_format
							.getMaximumFractionDigits());

			/* Dot area format for the values found on a test chart */
			DecimalFormat percent_format = PS_TMetricFormat
							.getPercentDotAreaFormat(
											new PSC_TNumericRange(
															0.0,
															1.0),
											0);

			// Test-chart values get the same fixed-digit treatment, over a 0 to 1 dot-area range.
			percent_format
							.setMinimumFractionDigits(percent_format
											.getMaximumFractionDigits());

			/*
			 * Use absolute metric format for displaying the measured paper
			 * and solid values
			 */
			PSC_TMetric absolute_metric = PS_TMetricFormat.getAbsoluteMetric(
							actual_metric);

			// Paper and solid readings use the absolute form of the channel metric, with its own
			// range and digit count.
			DecimalFormat absolute_format = PS_TMetricFormat.getFormat(
							absolute_metric,
							channel.getRange(absolute_metric),
							channel.getMaximumFractionDigits(absolute_metric),
							false);

			absolute_format.setMinimumFractionDigits(absolute_format
							.getMaximumFractionDigits());

			/* Skip ink arrays that do not match the showProcessInks parameter */
			boolean process_curve = false;

			// A channel counts as a process curve when it has anything but exactly one ink, or its
			// single ink is a process ink. With zero inks the short-circuit makes it true without
			// reading inks[0].
			if (inks.length != 1 || cmsProxy.getCMSInk(inks[0])
							.isProcessInk())
				process_curve = true;

			// A channel is kept only when its classification equals showProcessInks, and it enters
			// tone_channels at this point.
			if (process_curve != showProcessInks)
				continue;
			else
				tone_channels.add(channel);

			PSC_IToneMeasurementChannel tone_measurement_channel = null;
			try {
				tone_measurement_channel = measurement
								.getToneMeasurementChannel(channel_id);
			} catch (CPressSyncCalc_Exception e) {
				if (e.isError()) {
					PS_ManageCurveSetsPanel.showErrorOrWarningMessage(
									true, e, null, "");
					return;
				}
				
				PS_ManageCurveSetsPanel.showErrorOrWarningMessage(
								true, e, null, "");
				// This drops the channel added just above, so tone_channels never holds an entry
				// without a matching tone_measurements entry.
				tone_channels.remove(tone_channels.size() - 1);
				continue;
			}

			PSC_TToneMeasurements tone_measurements2 = null;
			
			try {
				tone_measurements2 = tone_measurement_channel.getMeasuredValues();
			} catch (CPressSyncCalc_Exception e) {
				if (e.isError()) {
					PS_ManageCurveSetsPanel.showErrorOrWarningMessage(
									true, e, null, "");
					return;
				}
				
				PS_ManageCurveSetsPanel.showErrorOrWarningMessage(
								true, e, null, "");
				// Same rollback as above, because the measurement for this channel never reached
				// tone_measurements.
				tone_channels.remove(tone_channels.size() - 1);
				continue;
			}
			
			tone_measurements.add(tone_measurements2);
			
			PSC_TTonePatch[] patches = tone_measurements2.getPatchValues();

			double measured_paper = tone_measurements2.getPaper();
			double measured_solid = tone_measurements2.getSolid();

			// The header has patches.length + 2 columns. For example, patches at 0.25 and 0.5 give
			// "Paper", "25%", "50%", "Solid".
			ArrayList<String> headerRow = new ArrayList<String>();
			headerRow.add(Loc.translate("dgceditor.results.PAPER"));

			for (PSC_TTonePatch patch : patches)
				headerRow.add(NumberFormat.getPercentInstance().format(
								patch.getToneValue()));

			headerRow.add(Loc.translate("dgceditor.results.SOLID"));

			inkNames.add(cmsProxy
							.getUIInkName(inks));

			metricStrings.add(PS_TMetricFormat
							.getMetricName(actual_metric));

			colors.add(cmsProxy.getColor(
							inks));

			ArrayList<String> desiredRow = new ArrayList<String>(
							patches.length);
			ArrayList<String> measuredRow = new ArrayList<String>(
							patches.length);

			// Desired cells for paper and solid stay blank; the measured paper and solid appear in
			// parentheses in the absolute format.
			if (tone_measurement_channel.isComplete()) {
				desiredRow.add("");
				measuredRow.add("(" + absolute_format.format(
								measured_paper) + ")");

				for (PSC_TTonePatch patch : patches) {
					desiredRow
									.add(actual_format
													.format(patch
																	.getDesiredValue()));
					// On a test chart, the measured patch value is shown as a dot-area percentage
					// rather than in the channel metric.
					if (measurement.getType() == PSC_IMeasurement.Type
									.TEST_CHART) {
						measuredRow.add(percent_format.format(patch
										.getMeasuredValue()));
					} else
						measuredRow.add(actual_format.format(patch
										.getMeasuredValue()));
				}

				desiredRow.add("");
				measuredRow.add("(" + absolute_format.format(
								measured_solid) + ")");
			} else {
				// An incomplete channel still gets the same column count as its header, filled
				// with "--" placeholders.
				desiredRow.add("");
				measuredRow.add("--");

				for (PSC_TTonePatch patch : patches) {
					desiredRow.add("--");
					measuredRow.add("--");
				}
				desiredRow.add("");
				measuredRow.add("--");
			}

			// Only here does the channel get its entry in all six lists, so index i refers to the
			// same channel in each of them.
			headers.add(headerRow);
			desiredRows.add(desiredRow);
			measuredRows.add(measuredRow);
		}

		JLabel title_label = new JLabel(Loc
						.translate("dgceditor.results.TONE_MEASUREMENTS"));

		// The title is bold and one point larger than the panel font.
		title_label.setFont(getFont().deriveFont(
						Font.BOLD, getFont().getSize() + 1));

		setLayout(new BG_TPackedGridBagLayout(false, true));

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.insets = new Insets(0, 0, 15, 4);

		add(title_label, gbc);

		/* Create and insert zoomable curves panel */
		Frame frame = JOptionPane.getFrameForComponent(this);

		// The curves view receives only the filtered channels and their measurements, and only its
		// content component is embedded, in grid row 1.
		CAL_TZoomableCurvesDialog_GroupCurves curves_dialog =
						new CAL_TZoomableCurvesDialog_GroupCurves(
						frame, cmsProxy, measurement, 
						tone_channels, tone_measurements, false, 
						Color.WHITE, 300);
						
		JComponent curves_panel = (JComponent) curves_dialog.getContent();
		
		GridBagConstraints gbc2 = new GridBagConstraints();
		
		gbc2.gridx = 0;
		gbc2.gridy = 1;
		gbc2.anchor = GridBagConstraints.LINE_START;
		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		gbc2.insets = new Insets(0, 0, 15, 4);

		add(curves_panel, gbc2);
		
		/* Add color patches and labels */
		GridBagConstraints gbc1 = new GridBagConstraints();

		// Each channel occupies three grid rows starting at row 2. Its color patch spans all three
		// and stretches vertically.
		gbc1.insets = new Insets(0, 0, 15, 10);
		gbc1.fill = GridBagConstraints.VERTICAL;
		gbc1.gridx = 0;
		gbc1.gridy = 2;
		gbc1.gridwidth = 1;
		gbc1.gridheight = 3;

		for (int i = 0; i < inkNames.size(); i++) {
			// The last block drops its bottom gap so the panel does not end with empty space.
			if (i == inkNames.size() - 1)
				gbc1.insets = new Insets(0, 0, 0, 10);

			add(new PS_TMRColorPatch(
							colors.get(i)), gbc1);

			gbc1.gridy += gbc1.gridheight;
		}

		GridBagConstraints gbc3 = new GridBagConstraints();

		gbc3.anchor = GridBagConstraints.FIRST_LINE_START;
		gbc3.insets = new Insets(0, 0, 3, 15);
		gbc3.gridx = 1;
		gbc3.gridy = 2;

		// Each channel label sits in column 1 on the first row of its block: rows 2, 5, 8 and so
		// on.
		for (int i = 0; i < inkNames.size(); i++) {
			add(new PS_TMRChannelLabel(
							inkNames.get(i), maxLabelWidth), gbc3);

			gbc3.gridy += 3;
		}

		GridBagConstraints gbc6 = new GridBagConstraints();

		gbc6.anchor = GridBagConstraints.FIRST_LINE_START;
		gbc6.gridx = 1;
		gbc6.gridy = 3;

		// The two row captions fill the second and third rows of each block. For block 0, the
		// first caption goes in row 3, gridy++ moves to row 4, and += 2 moves to row 6 for the
		// next block.
		for (int i = 0; i < inkNames.size(); i++) {
			gbc6.insets = new Insets(0, 0, 3, 15);

			JLabel desired_label = new JLabel(Loc
							.translate("dgceditor.results.DESIRED_DENSITY",
											metricStrings.get(i)));

			desired_label.setForeground(Color.GRAY);

			if (measurement.getType() == PSC_IMeasurement.Type.TEST_CHART) {
				add(desired_label, gbc6);

				// A 15-pixel gap below the second caption separates this block from the next one.
				if (i == inkNames.size() - 1)
					gbc6.insets = new Insets(0, 0, 0, 15);
				else
					gbc6.insets = new Insets(0, 0, 15, 15);

				gbc6.gridy++;

				add(new JLabel(Loc
								.translate("dgceditor.results.FOUND_AT")),
								gbc6);
			} else {
				add(new JLabel(Loc
								.translate("dgceditor.results.MEASURED_DENSITY",
												metricStrings.get(i))), gbc6);

				if (i == inkNames.size() - 1)
					gbc6.insets = new Insets(0, 0, 0, 15);
				else
					gbc6.insets = new Insets(0, 0, 15, 15);

				gbc6.gridy++;

				add(desired_label, gbc6);
			}

			gbc6.gridy += 2;
		}

		/* Add measurement results */
		GridBagConstraints gbc7 = new GridBagConstraints();

		// Column 2 takes all extra width through weightx 1, while fill NONE keeps the rows at
		// their own size.
		gbc7.weightx = 1;
		gbc7.fill = GridBagConstraints.NONE;
		gbc7.anchor = GridBagConstraints.LINE_START;
		gbc7.gridx = 2;
		gbc7.gridy = 2;

		for (int i = 0; i < inkNames.size(); i++) {
			gbc7.insets = new Insets(0, 0, 3, 0);
			// The header goes on the block's first row, and the two value rows follow in the same
			// order as the captions in column 1. For block 0, gridy runs 2, 3, 4 and ends at 5.
			add(new PS_TMRHeader(headers.get(i),
							20, 50), gbc7);
			gbc7.gridy++;

			if (measurement.getType() == PSC_IMeasurement.Type.TEST_CHART) {
				add(new PS_TMRRow(desiredRows.get(i),
								Color.GRAY, 20, 50), gbc7);
				gbc7.gridy++;

				if (i == inkNames.size() - 1)
					gbc7.insets = new Insets(0, 0, 0, 0);
				else
					gbc7.insets = new Insets(0, 0, 15, 0);

				add(new PS_TMRRow(measuredRows.get(i),
								20, 50), gbc7);
			} else {
				add(new PS_TMRRow(measuredRows.get(i),
								20, 50), gbc7);
				gbc7.gridy++;

				if (i == inkNames.size() - 1)
					gbc7.insets = new Insets(0, 0, 0, 0);
				else
					gbc7.insets = new Insets(0, 0, 15, 0);

				add(new PS_TMRRow(
								desiredRows.get(i), Color.GRAY, 20,
								50), gbc7);
			}

			// This final increment moves gridy to the first row of the next block.
			gbc7.gridy++;
		}
	}
}
