/*
 * Builds a per-ink table of used and new press-sync curves, keeping only inks whose process status
 * matches showProcessInks. The constructor first collects parallel lists of used name, new name,
 * std, colour and ink from the measurement's calculated results. It then lays them out on a grid:
 * headers in row 0, then one row per ink with the colour patch in column 0, the used curve in
 * column 1 and the new curve in column 2. New-curve labels are kept by ink so that setMeasurement
 * can later rewrite their text and warning state. setMeasurement uses the threshold read once by
 * the constructor.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculatedResults;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet.CPressSyncCalc_Exception;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TPackedGridBagLayout;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Shows the used and the new curve per ink, marking a new curve red when its std reaches the setup
 * threshold.
 */
class PS_TMRCurvesResultPanel extends JComponent {

	/**
	 * Filled only by the constructor, one entry per shown ink; setMeasurement reads it and never
	 * adds to it.
	 */
	private HashMap<PSC_TInk, JLabel> mNewCurveLabels;
	/**
	 * Package-private threshold: a new curve whose std is greater than or equal to this value is
	 * shown in red with a tooltip.
	 */
	double mMaximumStdForStatusOk;

	public PS_TMRCurvesResultPanel(PSC_IMeasurement measurement,
			boolean showProcessInks, PS_TCMSProxy cmsProxy) {

		mNewCurveLabels = new HashMap<PSC_TInk, JLabel>();

		try {
			// If reading the setup throws, the threshold keeps its default of 0.0.
			mMaximumStdForStatusOk = measurement.getSetup().
							getMaximumStdStatusOK();
		} catch (CPressSyncCalc_Exception e) {
			e.printStackTrace();
		}

		setBorder(new EmptyBorder(10, 10, 10, 10));

		ArrayList<String> used_curve_names = new ArrayList<String>();
		ArrayList<String> new_curve_names = new ArrayList<String>();
		ArrayList<Double> stds = new ArrayList<Double>();
		ArrayList<Color> colors = new ArrayList<Color>();
		ArrayList<PSC_TInk> inks = new ArrayList<PSC_TInk>();
		PSC_ICalculatedResults[] calculated_results = null;

		try {
			// A warning shows a message and falls through with calculated_results still null,
			// which the check below handles.
			calculated_results = measurement.getCalculatedResults();
		} catch (CPressSyncCalc_Exception e) {
			if (e.isError()) {
				Msg.error(this, e.getLocalizedMessage());
				return;
			}

			Msg.warning(this, e.getLocalizedMessage());
		}

		// An empty array builds a panel with only the two column headers and no ink rows.
		if (calculated_results == null)
			calculated_results = new PSC_ICalculatedResults[0];

		for (PSC_ICalculatedResults result : calculated_results) {
			// Unlike the tone measurements panel, each result has a single ink, so the process
			// test is always on that one ink.
			PSC_TInk ink = result.getInk();

			/* Skip inks that do not match the showProcessInks parameter */
			if (cmsProxy.getCMSInk(ink).isProcessInk() != showProcessInks)
				continue;

			Color color = cmsProxy.getColor(ink);
			
			PSC_TPressSyncCurve used_curve = 
							result.getUsedPressSyncCurve();
			
			// An invalid result yields "--" with a placeholder std of 0.0, keeping the parallel
			// lists the same length.
			PSC_TPressSyncCurve new_curve = null;
			
			if (result.isValid())
				new_curve =	result.getPressSyncCurve();

			// A non-linear curve is named by its family string followed directly by the
			// String.valueOf text of its midpoint, with no separator.
			if (used_curve.isLinear())
				used_curve_names.add(Loc
								.translate("dgceditor.measure.LINEAR"));
			else
				used_curve_names.add(used_curve.getFamily()
								+ String.valueOf(used_curve.getMidpoint()));

			if (new_curve != null) {
				if (new_curve.isLinear())
					new_curve_names.add(Loc
									.translate("dgceditor.measure.LINEAR"));
				else
					new_curve_names.add(new_curve.getFamily()
									+ String.valueOf(new_curve
													.getMidpoint()));

				stds.add(new Double(new_curve.getStd()));
			} else {
				new_curve_names.add("--");
				stds.add(new Double(0.0));
			}

			// The colour and ink are added last, after a name and a std have been added on every
			// path, so all five lists grow by one per kept result.
			colors.add(color);
			inks.add(ink);
		}

		setLayout(new BG_TPackedGridBagLayout(false, true));

		GridBagConstraints gbc = new GridBagConstraints();

		// The headers start at column 1 because column 0 holds the colour patches in the rows
		// below.
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 5, 10);
		gbc.weightx = 1;
		gbc.fill = 10;

		add(new JLabel(
						Loc.translate("dgceditor.results.USED_CURVE")), gbc);

		gbc.insets = new Insets(0, 0, 5, 0);
		gbc.gridx++;

		add(new JLabel(
						Loc.translate("dgceditor.results.NEW_CURVE")), gbc);

		GridBagConstraints gbc1 = new GridBagConstraints();

		gbc1.insets = new Insets(0, 0, 15, 10);
		gbc1.fill = GridBagConstraints.VERTICAL;
		gbc1.gridx = 0;
		gbc1.gridy = 1;

		// All five lists have the same length, so indexing colours here and names below refers to
		// the same ink.
		for (int i = 0; i < colors.size(); i++) {
			if (i == colors.size() - 1)
				gbc1.insets = new Insets(0, 0, 0, 10);

			add(new PS_TMRColorPatch(
							colors.get(i)), gbc1);

			// gridheight is left at its default of 1, so each ink takes one grid row.
			gbc1.gridy += gbc1.gridheight;
		}

		GridBagConstraints gbc2 = new GridBagConstraints();

		gbc2.weightx = 1;
		gbc2.fill = 10;
		gbc2.gridx = 1;
		gbc2.gridy = 1;

		// The used-curve labels start at row 1, so label i shares a grid row with colour patch i.
		for (int i = 0; i < used_curve_names.size(); i++) {
			if (i == used_curve_names.size() - 1)
				gbc2.insets = new Insets(0, 0, 0, 0);
			else
				gbc2.insets = new Insets(0, 0, 15, 0);

			add(new PS_TMRUsedCurveLabel(used_curve_names
							.get(i)), gbc2);

			gbc2.gridy++;
		}

		GridBagConstraints gbc3 = new GridBagConstraints();

		gbc3.weightx = 1;
		gbc3.fill = 10;
		gbc3.gridx = 2;
		gbc3.gridy = 1;

		for (int i = 0; i < new_curve_names.size(); i++) {
			if (i == new_curve_names.size() - 1)
				gbc3.insets = new Insets(0, 0, 0, 0);
			else
				gbc3.insets = new Insets(0, 0, 15, 0);

			PS_TMRNewCurveLabel label = new PS_TMRNewCurveLabel(new_curve_names
							.get(i));

			// The test is >=, so a std equal to the threshold already warns; the percent format
			// shows 0.0125 as "1.25%".
			if (stds.get(i) >= mMaximumStdForStatusOk) {
				NumberFormat percent_format = NumberFormat.getPercentInstance();
				percent_format.setMaximumFractionDigits(2);

				double std = stds.get(i);

				label.setForeground(Color.RED);

				label.setToolTipText(Loc.translate(
								"dgceditor.results.WARNINGSTD",
								percent_format.format(std),
								percent_format.format(
								mMaximumStdForStatusOk)));
			}

			add(label, gbc3);
			gbc3.gridy++;

			// Labels are keyed by ink so setMeasurement can update them; inks not present here are
			// never shown later.
			mNewCurveLabels.put(inks.get(i), label);
		}
	}

	/**
	 * Refreshes only the new-curve labels already created; rows are not added and the used-curve
	 * column is left unchanged.
	 */
	public void setMeasurement(PSC_IMeasurement measurement) {

		PSC_ICalculatedResults[] calculated_results = null;

		try {
			// Same handling as in the constructor: an error aborts, while a warning continues with
			// null results.
			calculated_results = measurement.getCalculatedResults();
		} catch (CPressSyncCalc_Exception e) {
			if (e.isError()) {
				Msg.error(this, e.getLocalizedMessage());
				return;
			}

			Msg.warning(this, e.getLocalizedMessage());
		}
		
		// Returning on null leaves every label exactly as it was.
		if (calculated_results == null)
			return;

		for (PSC_ICalculatedResults result : calculated_results) {
			// The lookup relies on PSC_TInk's equals and hashCode, and results whose ink has no
			// label are skipped.
			JLabel label = mNewCurveLabels.get(result.getInk());

			if (label != null) {
				PSC_TPressSyncCurve new_curve = null;
			
				if (result.isValid())
					new_curve =	result.getPressSyncCurve();

				String new_curve_name;
				// An invalid result keeps std at 0. If the setup read failed in the constructor
				// and left the threshold at 0.0, then 0 >= 0 holds and even a "--" label turns
				// red.
				double std = 0;

				if (new_curve != null) {
					if (new_curve.isLinear())
						new_curve_name = Loc
										.translate("dgceditor.measure.LINEAR");
					else
						new_curve_name = new_curve.getFamily()
										+ String.valueOf(new_curve
														.getMidpoint());

					std = new_curve.getStd();
				} else
					new_curve_name = "--";

				label.setText(new_curve_name);

				if (std >= mMaximumStdForStatusOk) {
					NumberFormat percent_format = NumberFormat
									.getPercentInstance();
					percent_format.setMaximumFractionDigits(2);

					label.setForeground(Color.RED);

					label.setToolTipText(Loc.translate(
									"dgceditor.results.WARNINGSTD",
									percent_format.format(std),
									percent_format.format(
									mMaximumStdForStatusOk)));
				} else {
					// Resets to the look-and-feel label colour, not the black set by
					// PS_TMRNewCurveLabel.
					label.setForeground(UIManager.getColor("Label.foreground"));
					// The tooltip is cleared so that a warning from an earlier call does not
					// remain once the std is below the threshold.
					label.setToolTipText("");
				}
			}
		}
	}
}
